/*
 * Static helpers for the content gadget's HTTP requests. They get the content Session for the
 * current portal user, look up portlet names and content type ids, hide a knowledge-base item, and
 * create a directory folder. hideArticleItem and createDirectoryFolder both get their Site from
 * getSession and then resolve ids through a DataAccessHelper on that site. Failures are turned
 * into Result or CreateFolderResult objects that carry a localized message and flags instead of
 * being thrown, so callers check hasError, hasMessage and hasSecurityError. The content session id
 * is cached in the HTTP session under the attribute "sid" and reused on later requests.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.error.DataEditPermissionDeniedWorkflowException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.error.DataPublishDeniedWorkflowException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentGadgetTools {

    private static final Log LOG = LogFactory.getLog(ContentGadgetTools.class);

    /**
     * Outcome of a gadget action, returned instead of an exception. An empty message means there
     * is nothing to report, and hasError is set separately from whether a message exists.
     */
    public static class Result {
        public String message = "";
        public boolean hasError = false;

        public Result(){
        }

        public Result(String message, boolean hasError) {
            this.message = message;
            this.hasError = hasError;
        }

        public String getMessage(){
            return message;
        }

        public boolean hasError(){
            return hasError;
        }

        /**
         * Depends on message being non-null; the field default and the no-argument constructor
         * keep it as "".
         */
        public boolean hasMessage(){
            return ! message.equals("");
        }
    }

    /**
     * Adds a comma-separated list of index item ids to publish, and a flag for permission failures
     * that createDirectoryFolder sets without setting hasError.
     */
    public static class CreateFolderResult extends Result {
        public String publishList = "";
        public boolean hasSecurityError = false;

        public String getPublishList(){
            return publishList;
        }

        public boolean hasSecurityError(){
            return hasSecurityError;
        }        
    }

    /**
     * Joins the names of all portlets linked to the item or folder with ", ". For example,
     * portlets named News and Links give "News, Links". The result is "" when no portlets are
     * linked.
     */
    public static String getGadgetName(Folderable itemOrFolder) throws DataException {
        String name = "";
        Collection portlets = itemOrFolder.getAssociatedPortlets();
        if (! portlets.isEmpty()) {
            StringBuffer nameBuf = new StringBuffer(256);
            Iterator iter = portlets.iterator();            
            while (iter.hasNext()) {
                PortletConfig c = (PortletConfig) iter.next();
                nameBuf.append(c.getPortletName());
                // Checking hasNext before adding the separator keeps a trailing ", " off the last
                // name.
                if (iter.hasNext()) {
                    nameBuf.append(", ");
                }
            }
            name = nameBuf.toString();
        }
        return name;
    }
    /**
     * Same side effects as getSession, so it may log the user in and store a new "sid" in the HTTP
     * session.
     */
    public static String getSessionId(HttpServletRequest request, HttpServletResponse response) throws ContentException {
        return getSession(request, response).getId();
    }

    /**
     * Starts the content system and initializes the page before any site access, then returns the
     * content Session for the portal user of this request.
     */
    public static Session getSession(HttpServletRequest request, HttpServletResponse response) throws ContentException {

        //
        // Start up the content system if necessary
        ContentSystem.startup();

        //
        // Do some basic portal.HttpClient initialization
        HttpClient.initializePage(request, response);

        //
        // Create portlet context and get user name.
        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);

        //
        // Reuse the content session id stored in the HTTP session; log in only when there is
        // no valid session yet.
        String userName = portletContext.getUser().getUserName();        
        Session session = null;
        String sessionId = null;
        // The portal user id is compared below with the portal object id of the cached session's
        // account.
        int userId = portletContext.getUser().getUserID();
        // The cached id is trusted only if Session.get still finds it and its account matches
        // userId; otherwise the user is logged in again.
        sessionId = (String)request.getSession().getAttribute("sid");
        if (sessionId != null) {
            try {
                session = Session.get(sessionId);
                // The cached session is only reused when it belongs to the current portal user.
                if (session.getUser().getAccount().getPortalObjectId() != userId) {
                    session = null;
                }
            } catch (DoesNotExistException e) {
                sessionId = null;
            }
        }
        // Reached with no cached id, with a stale id, or with a session that belongs to a
        // different portal user.
        if (session == null) {
            session = User.login(userId, userName);
            request.getSession().setAttribute("sid", session.getId());
        }

        return session;
    }

    /**
     * Resolves the folder through getObjectByUIdOrUUID, finds the content type named typeName
     * relative to that folder, and returns the type's unique id string. If the session, folder or
     * type cannot be found, the error is logged and "" is returned.
     */
    public static String getCtid(String sessionId, String folderId, String typeName) {
        String ctid = "";
        try {
            Site site = Session.get(sessionId).getSite();            
            DataAccessHelper helper = new DataAccessHelper(site);            
            Folder folder = (Folder)helper.getObjectByUIdOrUUID(folderId);
            ContentType type = (ContentType)folder.getObjectByPath(typeName, ContentType.class);
            ctid = type.getUniqueId().uniqueString();
        } catch ( DoesNotExistException dnee ) {
            LOG.error("Failed to get ContentType by name: ", dnee);
        } catch (DataException e) {
            LOG.error("Failed to get ContentType by name: ", e);
        }
        return ctid;
    }

    /**
     * Hide a content item (kb article).
     *
     * @param request
     * @param response
     * @return {@link ContentGadgetTools.Result}
     */
    public static Result hideArticleItem(HttpServletRequest request, HttpServletResponse response) {

        // The item id comes from the "ciid" parameter; if it is null or empty, the method skips to
        // the missing-parameter result at the end.
        String itemId =  request.getParameter("ciid");
        Result retval = null;

        if ( itemId != null && ! itemId.equals("") ) {

            // Collects notes from the auto-insert and publish steps; a non-empty message at the
            // end makes the Result an error.
            String message = "";

            //
            // Call the server to update the item.
            Site site = null;
            ContentItem item = null;
            DataEditor editor = null;

            // In the first stage, any failure returns at once, so the auto-insert cleanup and the
            // publish step are skipped.
            try {
                // Get item so we can set hidden flag
                site = getSession(request, response).getSite();
                DataAccessHelper helper = new DataAccessHelper(site);
                // If this lookup throws DataNotFoundException, item stays null; the catch below
                // uses that to tell a missing item from a missing property.
                item = (ContentItem)helper.getObjectByUIdOrUUID(itemId);

                // Modify hidden prop
                editor = new DataEditor(item);
                // The localized property name is tried first; if the item has no such property,
                // the literal "hidden" property is used instead.
                try {
                    String hide_this = StringResource.get("CGPropHideThis");
                    item.setPropertyValue(hide_this, Boolean.TRUE);
                } catch (DataNotFoundException dnfe) {
                    // Fall back to old prop name
                    item.setPropertyValue("hidden", Boolean.TRUE);
                }
                // Saving here means the hidden flag is kept even if the later cleanup or publish
                // fails.
                editor.save();

            }  catch (DataNotFoundException e) {
                // Either property or item does not exist
                return retval = item == null
                                ? new Result(StringResource.get("CGTHideKbItemDoesNotExist"), true)
                                : new Result(StringResource.get("CGTHideKbItemPropertyDoesNotExist", "hidden"), true);

            } catch (DataEditPermissionDeniedWorkflowException e) {

                // The workflow denial names the item and the user it is assigned to.
                Object[] params = { e.getItemName(), e.getAssignedName() };
                return retval = new Result(StringResource.get("CGTHideKbItemEditDeniedWorkflow", params), true);

            } catch (DataLockedException e) {

                // message is still "" at this point, so the result text starts with "<br>".
                return retval = new Result(message + "<br>" + StringResource.get("CGTHideKbItemLocked"), true);

            } catch (ContentException e) {

                // A user-facing message is shown as it is; any other error is logged and replaced
                // by a generic localized message.
                if (e.hasUserMessage()) {
                    message = e.getLocalizedMessage();
                } else {
                    LOG.error("Unknown error occured ContentGadgetTools.hideArticleItem:", e);
                    message = StringResource.get("CGTHideKbItemGeneralError");
                }
                return retval = new Result(message, true);

            } finally {

                // Runs on every way out of the try, including the early returns from the catch
                // blocks above.
                if (editor != null)
                    editor.close();

            }

            // Remove the item from the auto insert list (in a separate try so a failure
            // here doesn't stop the publish below)
            try {
                ContentType type = item.getContentType();
                ContentItem ai = type.getAutoInsertItem();
                if (ai != null) {

                    StructuredType.Property prop = type.getAutoInsertProperty();
                    // The property index is looked up by UUID on the auto-insert item's own type.
                    // The item is then reloaded through the site of the "System" data access API,
                    // not the user's site.
                    int index = ((ContentType)ai.getType()).getPropertyIndex( prop.getUUID() );                    
                    Site api = DataAccess.getApi("System").getSite("");
                    ai = (ContentItem)api.getUniqueObject(ai.getUniqueId());
                    try {
                        editor = new DataEditor(ai);
                        Collection v = (Collection)ai.getPropertyValue(index);
                        // Working on a copy lets the loop remove matching entries with
                        // Iterator.remove and then write the whole list back with
                        // setPropertyValue.
                        ArrayList values = new ArrayList(v);
                        // Iterate and remove kb item to hide
                        for (Iterator iter = values.iterator(); iter.hasNext(); ) {
                            ContentItem entry = (ContentItem) iter.next();
                            if (entry.equalIds(item)) {
                                iter.remove();
                            }
                        }
                        ai.setPropertyValue(index, values);
                        editor.save();
                    } catch (DataException e) {
                        // A DataException here only sets message, which later marks the Result as
                        // an error; publishing still goes ahead.
                        if (e.hasUserMessage()) {
                            message = e.getLocalizedMessage();
                        } else {
                            LOG.error("Error: ContentGadgetTools.hideArticleItem:", e);
                            message = StringResource.get("CGTHideKbItemGeneralError");
                        }
                    } finally {
                        editor.close();
                    }
                }
            } catch (Exception e) {
                // Ignored
            }

            // Try to publish
            try {
                // In the third stage, failures add a "<br>"-separated line to message instead of
                // returning.
                item.publish();

            } catch (DataPublishDeniedWorkflowException e) {
                Object[] params = { e.getItemName(), e.getStageName() };
                // Escaped with HtmlText before it is added, because message joins its parts with
                // <br> markup.
                message += "<br>" + HtmlText.escape(StringResource.get("CGTHideKbItemPublishDeniedWorkflow", params));

            } catch (ContentException e) {
                LOG.warn("Publish failed", e);
                if (e.hasUserMessage()) {
                    message += "<br>" + e.getMessage();
                } else {
                    message += "<br>" + StringResource.get("CGTHideKbItemPublishFailed");
                }

            } catch (ContentRuntimeException cre) {
                LOG.warn("Publish failed", cre);
                if (cre.hasUserMessage()) {
                    message += "<br>" + cre.getMessage();
                } else {
                    message += "<br>" + StringResource.get("CGTHideKbItemPublishFailed");
                }
            }

            // The error flag follows the message. A clean save and publish leaves message "" and
            // hasError false. A denied publish gives "<br>" plus the localized text and hasError
            // true.
            retval = new Result(message, ! message.equals(""));
        } else {
            // Reached only when "ciid" is missing or empty.
            retval = new Result(StringResource.get("ContentGadgetToolsHideKbItemMissingParam"), true);
        }

        return retval;
    }

    /**
     * Create a new directory folder.
     * 
     * @param request
     * @param response
     * @return {@link CreateFolderResult}, or null if no folder name was given
     */
    public static CreateFolderResult createDirectoryFolder(HttpServletRequest request, HttpServletResponse response) {
        
        // A ContentException sets message and hasError; a ContentSecurityException sets message
        // and hasSecurityError only.
        CreateFolderResult result = new CreateFolderResult();
        
        try {

            Session session = getSession(request, response);        
            String folderId = request.getParameter("fid");
            // The folder name is read from the "name" parameter and decoded as UTF-8.
            String name = PortalClient.getStringParameter(request, "name", "UTF-8");
    
            Site site = session.getSite();

            DataAccessHelper helper = new DataAccessHelper(site);
            Folder destFolder = (Folder)helper.getObjectByUIdOrUUID(folderId);

            // The FOLDERS permission on the destination is checked before the name, so a user
            // without it gets the security result even when no name was given.
            session.getUser().checkPermission(destFolder, Permission.FOLDERS);
            if (name == null || name.equals("")) {
                // Returning here skips the instance-setting update at the end of the method.
                return null;
            }
            // The folder is saved under the destination first. The finally then calls cancel, and
            // any DataException it throws is ignored.
            Folder newFolder = site.createFolder();
            try {
                newFolder.setContainer(destFolder);
                newFolder.setName(name);
                newFolder.save();
            } finally {
                if (newFolder != null) {
                    try       { newFolder.cancel(); }
                    catch (DataException e) {}
                }
            }    
            // Need to be sure these exist before copy
            if (newFolder != null) {
                // The "Images" subfolder is created inside the new folder and saved and cancelled
                // the same way.
                Folder imagesFolder = site.createFolder();
                try {
                    imagesFolder.setContainer(newFolder);
                    imagesFolder.setName("Images");
                    imagesFolder.save();
                } finally {
                    if (imagesFolder != null) {
                        try       { imagesFolder.cancel(); }
                        catch (DataException e) {}
                    }
                }
            }
            
            //
            // Find the index item to copy into the new folder.
            Publishable baseIndexItem = null;
            // The "indexId" parameter takes precedence; otherwise the "index" parameter is used as
            // a path name inside the destination folder.
            String indexId = request.getParameter("indexId");
            if (indexId != null && !indexId.equals("")) {
                baseIndexItem = (Publishable)helper.getObjectByUIdOrUUID(indexId);    
            } else {
                String indexName = PortalClient.getStringParameter(request, "index", "UTF-8");                    
                baseIndexItem = (Publishable)destFolder.getObjectByPath(indexName, ContentItem.class);
            }
            // The copy is placed in the new folder; its name is used below to find matching index
            // items in the ancestor folders.
            Publishable indexItem = (Publishable)newFolder.copyItem((Folderable)baseIndexItem);

            //
            // Write out the index items to publish (up to 3 levels).
            String indexName = indexItem.getName();                
            Folder folder = newFolder;
            StringBuffer toPublish = new StringBuffer(33);
            int i = 0;
            // Records up to three ids: the copy, then the item with the same name in the parent,
            // then the one in the grandparent. It stops at the first ancestor without such an
            // item. For example, if only the parent has one, publishList is "copyId,parentId".
            while (i < 3) {
                if (i > 0) { toPublish.append(','); }
                toPublish.append( indexItem.getUniqueId().uniqueString() );
                folder = folder.getContainer();

                // Move to next
                try {
                    indexItem = (Publishable)folder.getObjectByPath(indexName, Publishable.class);
                    i++;
                } catch (DataNotFoundException e) {
                    LOG.debug("No more index items... " + folder.getName());
                    break;
                }
            }
            result.publishList = toPublish.toString();
        } catch (ContentException e) {
            if (e.hasUserMessage()) {
                result.message = e.getMessage();
                LOG.warn("Error: ", e);
            } else {
                LOG.error("Exception without user message: ", e);
                result.message = StringResource.get("CGTCreateKbFolderFailed");
            }
            result.hasError = true;
        } catch (ContentSecurityException e) {
            //
            // Display a message about this.  We could put some special code in here to allow
            // the user to take action to fix this, but for now, we just display message
            System.out.println(e.getClass().toString());
            // Only the security flag is set here; hasError stays false.
            result.message = e.getMessage();
            result.hasSecurityError = true;
        }

        LOG.debug("Finished");

        // Set the action into the instance settings
        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
        IPortletResponse portletResponse = portletContext.getResponse();
        // Runs after success and after a caught failure alike. It stores the current time in
        // milliseconds as the portlet setting "CGT_CREATE_FOLDER", so each completed attempt
        // writes a new value.
        portletResponse.setSettingValue(SettingType.Portlet, "CGT_CREATE_FOLDER", Long.toString(System.currentTimeMillis()));

        return result;
    }
}
