/*
 * Renders the crawler's starting-point page as an SCI folder tree of the content server site,
 * rooted at the site's root folder. getContent builds a TreeIterator over the session and hands it
 * to a SciTreeElement along with the saved path and the REPOST resource. The tree control drives
 * the iterator through moveTo, moveToRoot, moveToParent and children, each of which moves or reads
 * a single current node. TreeIteratorNode wraps one Folder and supplies its name, icon and UUID.
 * Without a session, the page shows only a connection-failed label.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.ContentException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.service.cws.CWSUtil;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.crawler.CrawlerConstants;
import com.lansadex.remote.sci.ITreeIterator;
import com.lansadex.remote.sci.ITreeIteratorNode;
import com.lansadex.remote.sci.SciLabelElement;
import com.lansadex.remote.sci.SciPage;
import com.lansadex.remote.sci.SciTreeElement;
import com.lansadex.remote.sci.TypeStyle;
import com.lansadex.remote.util.NamedValueMap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrawlerStartingPointPage extends ContentServerAdminPage {

    /**
     * Session passed in from the crawler editor. It is null when connecting failed.
     */
    Session csSession;

    public CrawlerStartingPointPage(String title, String instructions, String helpURI, Locale locale, Session csSession) {
        super(title, instructions, helpURI, null, locale);
        this.csSession = csSession;
    }

    /**
     * Returns a string containing the SCI markup of the starting point page:
     * a folder tree of the content server site.
     */
    public String getContent(int errorCode, NamedValueMap pageResources) throws ServiceException {
        String rootFolderId = null, rootDisplayName = null;

        SciPage sciPage = new SciPage();
        // No tree can be built without a session, so the page shows only an important-style
        // connection-failed label.
        if ( csSession == null ) {
        	SciLabelElement errorMsg = new SciLabelElement(StringResource.get("sci.crawler.error.ConnectionFailed"), TypeStyle.STYLE_IMPORTANT);
        	sciPage.add(errorMsg);
        	return sciPage.toString();
        }

        ITreeIterator ti = new TreeIterator(csSession, locale);

        try {
            // initializeIterator does nothing for this iterator, but any exception it threw would
            // be reported as a ServiceException.
            ti.initializeIterator(pageResources);
        } catch (Exception e) {
            throw new ServiceException("can not initialize tree iterator.");
        }


        try {
            Folder crawlerPointFolder = null;
            // The tree root is the site's root folder. It is identified by its UUID and shown
            // under a localized root name rather than the folder's own name.
            crawlerPointFolder = csSession.getSite().getRootFolder();
            rootFolderId = crawlerPointFolder.getUUID();
            rootDisplayName = StringResource.get("sci.crawler.contentserver.rootName");
        } catch (DataException ex) {
            log.error("CrawlerStartingPoint.getContent", ex);
            throw new ServiceException(ex);
        }

        // The TAG_PATH and REPOST values are passed through CWSUtil.nonNull before reaching the
        // tree control, since either may be absent from the page resources.
        SciTreeElement treeControl = new SciTreeElement(ti, CrawlerConstants.TAG_PATH,
            CWSUtil.nonNull(pageResources.get(CrawlerConstants.TAG_PATH)), CWSUtil.nonNull(pageResources.get(
                    "REPOST")), rootFolderId, rootDisplayName, false, "lansadex/portal/public/img/icon_folder.gif",
            StringResource.get("sci.crawler.startingpoint.noNodesMessage", locale),
            StringResource.get("sci.crawler.startingpoint.noSelMessage", locale), 3);

        try {
            // Closing does nothing for this iterator. A failure here is printed and does not stop
            // the page from rendering.
            ti.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        sciPage.add(treeControl);

        return sciPage.toString();
    }
    /**
     * Cached Class object for the logger below. It is resolved by name the first time the logger
     * is initialized.
     */
    static Class crawlerStartingPointPageClass;
    private static final Log log = LogFactory.getLog(crawlerStartingPointPageClass == null ? (crawlerStartingPointPageClass = classForName("com.lansadex.content.service.cws.sci.CrawlerStartingPointPage")) : crawlerStartingPointPageClass);

    /**
     * Loads a class by its fully qualified name. A ClassNotFoundException becomes a
     * NoClassDefFoundError carrying its message, so a missing class fails static initialization.
     */
    static Class classForName(String className) {
        try {
            Class classDefinition = Class.forName(className);
            return classDefinition;
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    /**
     * Tree node for one folder. Data access failures in its getters are logged and rethrown
     * unchecked, because these methods declare no checked exceptions.
     */
    class TreeIteratorNode implements ITreeIteratorNode {

        Folder folder;

        public TreeIteratorNode(Folder folder) {
            this.folder = folder;
        }

        /**
         * encapsulates the logic to retrieve an element's name
         */
        public String getDisplayName() {
            try {
                return folder.getName();
            } catch (DataException ex) {
                CrawlerStartingPointPage.log.error(folder + ":getDisplayName", ex);
                throw new RuntimeException(ex);
            }
        }

        /**
         * returns the image path of the folder icon
         */
        public String getImageName() {
            return "lansadex/portal/public/img/icon_folder.gif";
        }

        /**
         * returns the UUID of the folder
         */
        public String getLocation() {
            try {
                return folder.getUUID();
            } catch (DataException ex) {
                CrawlerStartingPointPage.log.error(folder + ":getLocation", ex);
                throw new RuntimeException(ex);
            }
        }

        /**
         * returns a node for the parent of this folder
         */
        public TreeIteratorNode getParentNode() {
            // Wraps the folder's container. TreeIterator.moveToParent checks for the root before
            // calling this.
            try {
                Folder parent = folder.getContainer();
                return new TreeIteratorNode(parent);
            } catch (DataException ex) {
                CrawlerStartingPointPage.log.error(folder + ":getParentNode", ex);
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Iterator that the tree control walks. currentNode is null after construction, so moveTo or
     * moveToRoot must run before children, isAtRoot, moveToParent, getLocationName or
     * getCurrentLocation.
     */
    class TreeIterator implements ITreeIterator {

        Session csSession;
        Locale locale;
        TreeIteratorNode currentNode;

        /**
         * @param csSession -
         *            Connection object for manipulate repository
         * @param locale -
         *            Information about how the UI is localized
         */
        public TreeIterator(Session csSession, Locale locale) {
            super();
            this.csSession = csSession;
            this.locale = locale;
        }

        public void initializeIterator(NamedValueMap pageResources) throws Exception {
        }

        public ITreeIteratorNode[] children() throws Exception {
            ArrayList theChildrenList=new ArrayList();
        	Iterator childrenIter;
            // Selects only Folder contents. The Folder class is resolved by name on first use and
            // cached in the static folderClass field.
            FolderElementSelectorByClass selector = new FolderElementSelectorByClass(CrawlerStartingPointPage.folderClass == null ? (CrawlerStartingPointPage.folderClass = CrawlerStartingPointPage.classForName("com.lansadex.content.data.Folder")) : CrawlerStartingPointPage.folderClass);
            
        	try {
        		childrenIter = currentNode.folder.getContentsSelected(selector);
        		while ( childrenIter.hasNext() ) {
        			Folder subFolder = (Folder) childrenIter.next();
        			try {
						// Subfolders that fail the publish permission check are left out: a
						// ContentSecurityException skips that folder without an error.
						CWSUtil.checkPublishPermission(csSession.getSite(), subFolder);
					} catch (ContentSecurityException cse) {
						continue;
					}
					TreeIteratorNode theNode = new TreeIteratorNode(subFolder);
                    theChildrenList.add(theNode);
        		}
			} catch (ContentException de) {
				CrawlerStartingPointPage.log.error("TreeIterator.children for folder "+ currentNode.folder, de);
				// Any other content error while listing is logged and aborts the whole listing.
				throw new ServiceException(de);
			}

            // Copies the list into an array, then sorts it by display name. An empty folder gives
            // an empty array.
            ITreeIteratorNode theChildrenNodes[] = new ITreeIteratorNode[theChildrenList.size()];
            for (int i = 0; i < theChildrenNodes.length; i++)
                theChildrenNodes[i] = (ITreeIteratorNode) theChildrenList.get(i);
            return sort(theChildrenNodes);
        }

        private ITreeIteratorNode[] sort(ITreeIteratorNode[] nodes) {
            Arrays.sort(nodes, new TreeNodeComparator());
            return nodes;
        }

        class TreeNodeComparator implements Comparator {

            // orders nodes by display name, using the iterator's locale
            public int compare(Object a, Object b) {
                TreeIteratorNode iti = (TreeIteratorNode) a;
                TreeIteratorNode itj = (TreeIteratorNode) b;
                String diti = iti.getDisplayName();
                String ditj = itj.getDisplayName();

                // Tertiary strength counts case and accent differences, so "Docs" and "docs"
                // compare unequal. A new collator is obtained for every comparison.
                Collator collator = Collator.getInstance(locale);
                collator.setStrength(Collator.TERTIARY);
                return collator.compare(diti, ditj);
            }
        }

        public void moveToParent() {
            try {
                // At the root the iterator stays put, so repeated moveToParent calls stop there.
                if (currentNode.folder.isRoot())
                    return;
            } catch (DataException ex) {
                CrawlerStartingPointPage.log.error(currentNode.folder + ":moveToParent", ex);
                throw new RuntimeException(ex);
            }
            currentNode = currentNode.getParentNode();
        }

        public void moveToRoot() {
            Folder rootFolder = null;
            try {
                // The root folder is fetched from the session each time rather than cached.
                rootFolder = csSession.getSite().getRootFolder();
            } catch (DataException ex) {
            	CrawlerStartingPointPage.log.error(currentNode.folder + ":moveToRoot", ex);
                throw new RuntimeException(ex);
            }
            currentNode = new TreeIteratorNode(rootFolder);
        }

        public void moveTo(String szLoc) {
            // An empty location stands for the root. Any other value is looked up as a unique
            // object id and cast to Folder, so the id of a non-folder throws ClassCastException.
            if (szLoc.equals("")) {
                moveToRoot();
                return;
            }
            Site site = csSession.getSite();
            try {
                Folder folder = (Folder) site.getUniqueObject(szLoc);
                currentNode = new TreeIteratorNode(folder);
                return;
            } catch (DataException ex) {
            	CrawlerStartingPointPage.log.error(currentNode.folder + ":moveTo "+szLoc, ex);
                throw new RuntimeException(ex);
            }
        }

        public boolean isAtRoot() {
            try {
                return currentNode.folder.isRoot();
            } catch (DataException ex) {
            	CrawlerStartingPointPage.log.error(currentNode.folder + ":isAtRoot", ex);
                throw new RuntimeException(ex);
            }
        }

        public String getLocationName() {
            return currentNode.getDisplayName();
        }

        public String getCurrentLocation() {
            return currentNode.getLocation();
        }

        public Locale getLocale() {
            return locale;
        }

        public void close() throws Exception {
        }
    }
    /**
     * Cache for the Folder class used by the children selector. It is filled on the first call to
     * children.
     */
    static Class folderClass;
}
