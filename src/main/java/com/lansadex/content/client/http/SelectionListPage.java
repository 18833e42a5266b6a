/*
 * Holds the values that SelectionListClient.updatePage computes for rendering a selection list,
 * exposed through read-only getters.
 */
package com.lansadex.content.client.http;

public class SelectionListPage extends EditorPage {

    SelectionListPage(String message) {
        super(message);
    }

    SelectionListPage(SelectionListClient client) {
        super(client);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getAddItems() {
        return addItems;
    }

    public boolean permitHidden() {
        return permitHidden;
    }

    /**
     * path and addItems hold JavaScript call strings, not plain text. Each starts with a newline
     * when filled.
     */
    String path = "";
    String name = "";
    String id = "";
    String addItems = "";
    boolean permitHidden = false;

    public static final int MAX_SELECTION_LIST_NAME = 30;
}
