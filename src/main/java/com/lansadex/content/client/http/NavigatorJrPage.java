/*
 * Holds one rendered navigator snapshot that NavigatorJrClient.updatePage fills through
 * package-private fields, and exposes it through read-only accessors. Working path and item list
 * are ready-made JavaScript call text. A page constructed from an input string keeps the field
 * defaults, including every permission flag set to true, unless something assigns them.
 */
package com.lansadex.content.client.http;

public class NavigatorJrPage extends PortalPage {

    NavigatorJrPage(String input) {
        super(input);
    }

    NavigatorJrPage(NavigatorJrClient client) {
        super(client);
    }
    // =========== accessors ======================================================

    public String getWorkingFolderId() {
        return workingFolderId;
    }

    public String getWorkingFolderName() {
        return workingFolderName;
    }

    public int getWorkingFolderLevel() {
        return workingFolderLevel;
    }

    public String getWorkingFolderRelativePath() {
        return workingFolderRelativePath;
    }

    /**
     * Newline-separated AddPath(...) calls, one for each folder on the working path.
     */
    public String getWorkingPath() {
        return workingPath;
    }

    /**
     * Newline-separated AddItem(...) calls for the items on the current page only.
     */
    public String getItemList() {
        return itemList;
    }

    public String getStartFolderId() {
        return startFolderId;
    }

    public boolean permitTemplates() {
        return permitTemplates;
    }

    public boolean permitDefinitions() {
        return permitDefinitions;
    }

    public boolean permitContent() {
        return permitContent;
    }

    public boolean permitFolders() {
        return permitFolders;
    }

    /**
     * True only on the first page built after a delete action.
     */
    public boolean hasChanged() {
        return changed;
    }

    public int getPagingIndex() {
        return pagingIndex;
    }

    public int getPagingSize() {
        return pagingSize;
    }

    /**
     * Holds the paginator's size() as the client recorded it.
     */
    public int getPagingLastIndex() {
        return pagingLastIndex;
    }

    // ------------------------------------------------------------------------
    String workingFolderId = "";
    String startFolderId = "";
    String workingFolderName = "";
    String workingFolderRelativePath = "";
    int workingFolderLevel = 0;
    String workingPath = "";
    String itemList = "";
    boolean changed = false;
    /**
     * These default to true and are overwritten from the user's role on each client update.
     */
    boolean permitTemplates = true;
    boolean permitDefinitions = true;
    boolean permitContent = true;
    boolean permitFolders = true;

    int pagingIndex = 0;
    int pagingSize = 0;
    int pagingLastIndex = 0;

    // ---------------------------------------------------------------------------
    public static final int MAX_FOLDER_NAME = 33;
    public static final int MAX_ITEM_NAME = 33;
    public static final int MAX_TYPE_NAME = 25;
}
