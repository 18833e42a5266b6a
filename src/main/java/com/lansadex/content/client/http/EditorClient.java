/*
 * Base for clients that edit through an Editor, tracking between requests whether the item is new,
 * saved, changed and being edited. updatePage copies these flags onto an EditorPage, then clears
 * saved and message and reloads isNew and wasEditing for the next request.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.Editor;

public abstract class EditorClient extends PortalClient
{
    protected EditorClient(Editor editor)
    {
        // Uses the shared default timeout of 5 * 60 * 1000 = 300000 ms, five minutes.
        this(editor, timeoutMillis);
    }

    protected EditorClient(Editor editor, long timeoutMillis)
    {
        super(editor, timeoutMillis);
        this.editor = editor;
        initEditorVars();
    }

    protected void initEditorVars()
    {
        isNew = editor.editingNew();
        saved = false;
        changed = false;
        wasEditing = editor.amEditing();
    }

    protected boolean updatePage(EditorPage page)
    {
        if(! super.updatePage(page))
            return false;
        message = "";
        messageType = 1;
        page.editing = editor.amEditing();
        page.created = isNew;
        page.saved = saved;
        page.changed = changed;

        isNew = editor.editingNew();
        saved = false;
        wasEditing = page.editing;

        return true;
    }

    /**
     * Cancels the editor's edit and sets wasEditing to false.
     */
    public void cancelLocks()
    {
        editor.cancel();
        wasEditing = false;
    }
    
    protected Editor  editor; 
    protected boolean saved;
    protected boolean changed; 
    protected boolean isNew;
    protected boolean notFound = false; 
    protected boolean wasEditing; 

    private static  long timeoutMillis = 5 * 60 * 1000;
}
