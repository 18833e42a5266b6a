/*
 * Creates or edits a selection list through a SelectionListEditor, using form fields from HTTP
 * requests. The nested factory builds the client from the request: "lid" loads an existing list,
 * otherwise "fid" names the folder that will hold a new one. updateState copies the posted name
 * and item fields into a SelectionListEdits and hands it to the editor. executeActions maps the
 * action id to an editor call and updates the inherited changed, saved and message state.
 * updatePage turns the editor's path and items into JavaScript call strings on a
 * SelectionListPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.SelectionListEditor;
import com.lansadex.content.app.SelectionListEdits;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectionListClient extends EditorClient {

    /**
     * Used by the factory when no "lid" parameter is given; the editor starts a new list inside
     * the given folder.
     */
    private SelectionListClient(Session session, Folder container) throws DataException, ContentSecurityException {
        super(new SelectionListEditor(session, container));
    }

    /**
     * Used by the factory for an existing list named by "lid".
     */
    private SelectionListClient(Session session, SelectionList list) throws DataException, DoesNotExistException, ContentSecurityException {
        super(new SelectionListEditor(session, list));
    }

    /**
     * The shared factory's createHttpPage returns a SelectionListPage, which makes the cast hold
     * for pages built by that factory.
     */
    public static SelectionListPage getSelectionListPage(HttpServletRequest request, HttpServletResponse response) {
        return (SelectionListPage) PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * Returns false only when the base update fails. When the editor is not editing now and was
     * not editing before, it returns true without reading any form fields.
     */
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
        if (!super.updateState(request, response)) {
            return false;
        }
        if (!editor.amEditing() && !wasEditing) {
            return true;
        }

        SelectionListEdits edits = new SelectionListEdits();

        edits.name = PortalClient.getStringParameter(request, "name");

        // The editor's current item count decides which fields are read. For example, a count of 3
        // reads pname0, pname1 and pname2, and any higher-numbered fields are ignored.
        int count = ((SelectionListEditor) editor).getItemCount();
        edits.itemList = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            edits.itemList.add(PortalClient.getStringParameter(request, "pname" + i));
        }
        ((SelectionListEditor) editor).updateEdits(edits);

        // Only the exact value "true" sets changed. A missing parameter or any other value clears
        // it.
        String changed_string = request.getParameter("changed");
        changed = changed_string == null ? false : changed_string.equals("true");

        return true;
    }

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        int actionId = HttpClient.getActionId(request);
        try {
            // Confirming runs before every action, including the default case passed to the base
            // class.
            if (wasEditing) {
                editor.confirmEditing();
            }
            switch (actionId) {
                case ACTION_SAVE_AND_CLOSE:
                case ACTION_SAVE: {
                    ((SelectionListEditor) editor).saveEdits();
                    saved = true;
                    changed = false;

                    // Save-and-close reuses the save path and closes only after saveEdits has
                    // returned without throwing.
                    if (actionId == ACTION_SAVE_AND_CLOSE) {
                        close();
                    }

                    return true;
                }
                case ACTION_CANCEL: {
                    ((SelectionListEditor) editor).cancelEdits();
                    changed = false;
                    return true;
                }
                case ACTION_ADD_ITEMS: {
                    ((SelectionListEditor) editor).addExtraItems();
                    return true;
                }
                // Each move and single-delete action reads its item index from the "ppos"
                // parameter.
                case ACTION_MOVE_ITEM_UP: {
                    ((SelectionListEditor) editor).moveItemUp(getItemPosition(request));
                    changed = true;
                    break;
                }
                case ACTION_MOVE_ITEM_TOP: {
                    ((SelectionListEditor) editor).moveItemTop(getItemPosition(request));
                    changed = true;
                    break;
                }
                case ACTION_MOVE_ITEM_DOWN: {
                    ((SelectionListEditor) editor).moveItemDown(getItemPosition(request));
                    changed = true;
                    break;
                }
                case ACTION_MOVE_ITEM_BOTTOM: {
                    ((SelectionListEditor) editor).moveItemBottom(getItemPosition(request));
                    changed = true;
                    break;
                }
                case ACTION_DELETE_ITEM: {
                    ((SelectionListEditor) editor).deleteItem(getItemPosition(request));
                    changed = true;
                    break;
                }
                case ACTION_DELETE_ITEMS: {
                    // Each "selectprop" value is parsed as an integer position. For example,
                    // ["0","2"] becomes [0, 2] for deleteItems. With no values nothing is deleted
                    // and changed is left as it was. A non-numeric value throws
                    // NumberFormatException, which reaches the generic catch below.
                    String[] positions = request.getParameterValues("selectprop");
                    if (positions != null) {
                        int len = positions.length;
                        ArrayList posList = new ArrayList(len);
                        for (int i = 0; i < len; i++) {
                            posList.add(new Integer(positions[i]));
                        }
                        ((SelectionListEditor) editor).deleteItems(posList);
                        changed = true;
                    }
                    break;
                }
                // Action ids this class does not handle go to the base implementation, still
                // inside the try block.
                default: {
                    return super.executeActions(request, response);
                }
            }
        }
        catch (DataException de) {
            // The user-facing message from the exception is shown only when it has one; otherwise
            // a generic failure text is used.
            ContentSystem.debug.println(de);
            if (de.hasUserMessage()) {
                message = de.getMessage();
            }
            else {
                message = StringResource.get("SelectionListGeneralFailure");
            }
        }
        catch (DoesNotExistException dnee) {
            // Shows a message keyed to a deleted folder.
            message = StringResource.get("SelectionListFolderDeleted");
        }
        catch (Exception e) {
            message = StringResource.get("SelectionListGeneralFailure");
            e.printStackTrace(ContentSystem.err);
        }

        // Reached after a move or delete action or after any caught failure, so failures are
        // reported through message rather than through the return value.
        return true;
    }

    protected boolean updatePage() {
        SelectionListPage page = new SelectionListPage(this);

        if (!super.updatePage(page)) {
            return false;
        }

        // The message is cleared only after super.updatePage(page) has run, so that call still
        // sees the message set during this request.
        message = "";
        messageType = 1;

        try {
            // Builds one AddPath call per folder, with an increasing level. For example, folders
            // "Root" then "Docs" give AddPath("Root",0);AddPath("Docs",1);. Names are escaped for
            // use inside JavaScript string literals.
            page.path = "\n";

            Collection path = ((SelectionListEditor) editor).getPath();
            int level = 0;
            for (Iterator it = path.iterator(); it.hasNext(); ) {
                Folder folder = (Folder) it.next();
                page.path += "AddPath(\"" + JavaScript.escape(folder.getName()) + "\"," + (level++) + ");";
            }
        }
        catch (DataException de) {
            // A failure to read the path is not shown to the user; it is rethrown as an unchecked
            // ContentRuntimeException.
            de.printStackTrace(ContentSystem.debug);
            throw new ContentRuntimeException(
                "com.lansadex.content.client.http.SelectionListClient.updatePage(): " +
                    "Unexpected exception: " + de);
        }

        SelectionListEdits edits = ((SelectionListEditor) editor).getEdits();
        page.name = edits.name;

        page.id = editor.getId();

        // Items become AddItem calls in list order. For example, "Red" and "Blue" give
        // AddItem(0,"Red");AddItem(1,"Blue");.
        page.addItems = "\n";
        int position = 0;

        for (Iterator it = edits.itemList.iterator(); it.hasNext(); ) {
            page.addItems +=
                "AddItem(" + (position++) + "," +
                "\"" + JavaScript.escape((String) it.next()) + "\"" +
                ");";
        }

        // Stays false if the permission check throws a DataException, which is swallowed.
        page.permitHidden = false;
        try {
            page.permitHidden = getSession().getUser().hasPermission(((SelectionListEditor) editor).getContainer(), Permission.HIDDEN_FOLDERS);
        }
        catch (DataException de) {
        }

        this.page = page;
        return true;
    }

    /**
     * A missing or non-numeric "ppos" throws NumberFormatException, which executeActions turns
     * into the general failure message.
     */
    private int getItemPosition(HttpServletRequest request) {
        return Integer.parseInt(request.getParameter("ppos"));
    }

    /**
     * Supplies the pages and clients for selection list requests.
     */
    protected static class SelectionListClientFactory extends PortalClient.PortalClientFactory {

        public HttpPage createHttpPage(String message) {
            return new SelectionListPage(message);
        }

        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException {

            SelectionListClient client = null;
            Session session = getSession(request, response);
            Site site = session.getSite();

            String selectionListId = request.getParameter("lid");
            if (selectionListId != null) {
                // Old selection list
                SelectionList selectionList = (SelectionList) site.getUniqueObject(site.makeUniqueId(selectionListId));
                client = new SelectionListClient(session, selectionList);
                // For a list that cannot be edited, sets messageType 3 and picks the message by
                // reason code: 0 uses the editor's own text, 1 uses the permission-denied text,
                // and any other code uses a generic not-editing text.
                if (!client.editor.amEditing()) {
                    client.message = "";
                    client.messageType = 3;
                    switch (client.editor.getNotEditingReason()) {
                        case 0:
                            client.message = client.editor.getNotEditingMessage();
                            break;
                        case 1:
                            client.message = StringResource.get("SelectionListPermissionDenied");
                            break;
                        default:
                            client.message = StringResource.get("ContentTypeNotEditing");
                            break;
                    }
                }
            }
            else {
                // New selection list
                String containerId = request.getParameter("fid");
                Folder container = (Folder) site.getUniqueObject(site.makeUniqueId(containerId));
                client = new SelectionListClient(session, container);
            }
            return client;
        }

        public boolean forceRefresh() {
            return true;
        }
    }

    /**
     * One factory instance is shared by every call to getSelectionListPage.
     */
    private static final SelectionListClientFactory factory = new SelectionListClientFactory();

    /**
     * Action ids 100 to 109 are compared with the value from HttpClient.getActionId in
     * executeActions.
     */
    public static final int ACTION_SAVE = 100;
    public static final int ACTION_CANCEL = 101;
    public static final int ACTION_MOVE_ITEM_UP = 102;
    public static final int ACTION_MOVE_ITEM_DOWN = 103;
    public static final int ACTION_DELETE_ITEM = 104;
    public static final int ACTION_ADD_ITEMS = 105;
    public static final int ACTION_SAVE_AND_CLOSE = 106;
    public static final int ACTION_MOVE_ITEM_TOP = 107;
    public static final int ACTION_MOVE_ITEM_BOTTOM = 108;
    public static final int ACTION_DELETE_ITEMS = 109;
}
