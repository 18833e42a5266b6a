/*
 * Serves a folder navigator page that also carries an action and a chosen item. The nested factory
 * reads the folder id from the "fid" parameter and builds the client with showCategory set. Its
 * initialize then fills in the action name, the item id and a display name for the item. On each
 * rebuild, updatePage lets the navigator base class fill a new FolderNavJrPage and then copies
 * these three fields onto it.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FolderNavJrClient extends NavigatorJrClient {

    /**
     * Private, so instances come only from the nested factory.
     */
    private FolderNavJrClient(Session session, String startFolderId, NavigatorPrefs prefs) throws DataException {
        super(session, startFolderId, prefs);
    }

    /**
     * The cast holds only if the page produced for this factory is a FolderNavJrPage, which both
     * client pages and createHttpPage here supply.
     */
    public static FolderNavJrPage getFolderNavJrPage(HttpServletRequest request, HttpServletResponse response) {
        return (FolderNavJrPage)PortalClient.getHttpPage(new FolderNavJrFactory(), request, response);
    }

    protected boolean updatePage() {
        FolderNavJrPage page = new FolderNavJrPage(this);
        // When the base class reports failure, the new page gets no item fields and is not stored
        // in this.page, and false is passed back.
        if (!super.updatePage(page))
            return false;
        page.actionName = actionName;
        page.itemId = itemId;
        page.itemName = itemName;
        this.page = page;
        return true;
    }

    /**
     * Set by the factory's initialize from the "an" and "iid" parameters and a name lookup, then
     * copied onto each page by updatePage.
     */
    protected String actionName;
    protected String itemId;
    protected String itemName;
    protected static class FolderNavJrFactory extends NavigatorJrClientFactory {
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            String folderId = request.getParameter("fid");
            NavigatorPrefs prefs = new NavigatorPrefs();
            // Fixed for this navigator rather than read from the request.
            prefs.showCategory = 1;
            NavigatorJrClient client = new FolderNavJrClient(getSession(request, response), folderId, prefs);
            // Runs before the client is returned, so the item fields hold request values by the
            // time a page is built.
            initialize(client, request);
            return client;
        }

        public void initialize(NavigatorJrClient client, HttpServletRequest request) throws DataException {
            super.initialize(client, request);
            FolderNavJrClient jrClient = (FolderNavJrClient)client;
            jrClient.itemId = HttpClient.getParameter(request, "iid");
            jrClient.actionName = request.getParameter("an");
            Site site = jrClient.getSession().getSite();
            // A comma-separated id list stands for several selected items
            if(jrClient.itemId.indexOf(',') != -1) {
                int count = 1;
                int last = -1;
                // Counts commas from a start of 1, giving the number of items. For "a,b,c" the
                // searches find commas at 1 and 3 and then -1, so the count is 3. The
                // pre-increment starts each search one past the last comma, and starts the first
                // search at 0.
                while((last = jrClient.itemId.indexOf(',', ++last)) != -1)
                    ++count;
                jrClient.itemName = StringResource.get("FolderNavJrMultipleItems", Integer.toString(count));
            } else {
                // A single id is made into a unique id and resolved through the site; the object
                // must implement Nameable for the cast to succeed.
                jrClient.itemName = ((Nameable)site.getUniqueObject(site.makeUniqueId(jrClient.itemId))).getName();
            }
        }

        public HttpPage createHttpPage(String message) {
            // Carries only a message; action, item id and item name stay at the page's empty
            // defaults.
            return new FolderNavJrPage(message);
        }

    }

}
