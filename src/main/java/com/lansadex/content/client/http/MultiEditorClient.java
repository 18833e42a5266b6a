/*
 * Base for portal clients whose application edits several items at once. The constructor sizes a
 * DataState array to the editor's item count and seeds it from the editor. Each updatePage copies
 * the stored per-item flags into the page's arrays before refreshing isNew and wasEditing and
 * clearing saved. As a result, a page reports created, saved and changed as they stood since the
 * previous update, while editing reflects the editor now. Subclasses extend updatePage to fill
 * their own page fields after this one succeeds.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.MultiEditor;

public abstract class MultiEditorClient extends PortalClient {

    protected MultiEditor editor;

    /**
     * Per-item flags held between requests; row x of dataState matches item x of the editor.
     */
    protected static class DataState {
        public boolean saved;
        public boolean changed;
        public boolean isNew;
        public boolean wasEditing;
    }
    protected DataState[] dataState = null;

    // ------------------------------------------------------------------------
    protected MultiEditorClient(MultiEditor app) {
        // Uses the class default timeout of 300000 ms.
        this(app, timeoutMillis);
    }

    protected MultiEditorClient(MultiEditor app, long timeout) {
        super(app, timeout);
        editor = app;
        initMultiEditorVars();
    }

    protected void initMultiEditorVars() {
        int itemCnt = editor.getItemCount();
        // The array length is fixed here, so dataState and the page arrays assume the editor's
        // item count does not change afterwards.
        dataState = new DataState[itemCnt];
        for (int x = 0; x < itemCnt; x++) {
            dataState[x] = new DataState();
            dataState[x].isNew = editor.editingNew(x);
            dataState[x].saved = false;
            dataState[x].changed = false;
            dataState[x].wasEditing = editor.amEditing(x);
        }
    }
    // ---------------------------------------------------------------------------------------//

    protected boolean updatePage(MultiEditorPage page) {
        if (!super.updatePage(page)) {
            return false;
        }

        // The message and messageType are reset only after super.updatePage has succeeded.
        message = "";
        messageType = 1;

        // populate the page so that derived client's updatePage can get access
        page.editing = new boolean[dataState.length];
        page.created = new boolean[dataState.length];
        page.saved = new boolean[dataState.length];
        page.changed = new boolean[dataState.length];
        for (int x = 0; x < dataState.length; x++) {
            page.editing[x] = editor.amEditing(x);
            // created, saved and changed are copied before the reset below, so the page sees the
            // values from the previous cycle.
            page.created[x] = dataState[x].isNew;
            page.saved[x] = dataState[x].saved;
            page.changed[x] = dataState[x].changed;
            // changed is never reset here, so once set it stays set across later updates.
            dataState[x].isNew = editor.editingNew(x);
            dataState[x].saved = false;
            dataState[x].wasEditing = page.editing[x];
        }

        return true;
    }

    /**
     * Cancels the editor's locks and clears the editing state of all items.
     */
    public void cancelLocks() {
        editor.cancel();
        // Only wasEditing is cleared. The other flags keep their values until the next updatePage.
        for (int x = 0; x < dataState.length; x++) {
            dataState[x].wasEditing = false;
        }
    }

    //---------------------------------------------------------------------------
    private static long timeoutMillis = 300000; // 5 minutes

}
