package com.lansadex.content.client.http;

/**
 * Carries per-row editing flags that MultiEditorClient.updatePage fills in. Each accessor indexes
 * its array directly, so the row must be within the editor's item count, and the arrays must have
 * been set.
 */
public class MultiEditorPage extends PortalPage {


    MultiEditorPage(String input) {
        super(input);
    }

    MultiEditorPage(HttpClient client) {
        super(client);
    }

    // -------------------------------------------------------------------------

    boolean[] editing;
    boolean[] created;
    boolean[] saved;
    boolean[] changed;

    public boolean amEditing(int row) {
        return editing[row];
    }

    public boolean isNew(int row) {
        return created[row];
    }

    public boolean wasSaved(int row) {
        return saved[row];
    }

    public boolean hasChanged(int row) {
        return changed[row];
    }

}
