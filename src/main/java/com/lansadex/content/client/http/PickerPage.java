/*
 * Carries one picker page's data from PickerClient.updatePage to the view: folder rows, the
 * selection, selection flags and callback arguments. The getters give the selection as a
 * preference string in multi-select mode, or as the single first entry otherwise.
 * getCallbackArguments renders the arguments as a JavaScript array fragment.
 */
package com.lansadex.content.client.http;

import java.util.ArrayList;
import java.util.List;

public class PickerPage extends PortalPage
{
    static final String ADD_ITEM_ARGS      = "addItemArguments";
    static final String ITEM_SHOW_CATEGORY = "showItemCategory";
    static final String ROOT_IS_CHECKABLE  = "rootIsCheckable";
    static final String ITEM_ID_FILTER     = "hide"; // id of item not to be displayed
    static final String ITEM_TYPE_FILTER   = "filter";
    /**
     * Indexed per form row as isCheckedItem<i> and itemId<i>. Single-select reads
     * ITEM_ID_ID_PREFIX without an index.
     */
    static final String CHECKBOX_ID_PREFIX = "isCheckedItem";
    static final String ITEM_ID_ID_PREFIX  = "itemId";
    static final String TOTAL_FORM_COUNT_ID  = "totalItemCount";
    static final String ITEM_PUBLISHABLE_FILTER = "publishableOnly";
    static final String IS_MULTI_SELECT = "isMultiSelect";
    static final String IS_RECURSIVE = "isRecursive";
    static final String MIN_ROLE_ID = "minRoleId";
    static final String HIDE_PARENT_FOLDERS = "hideParentFolders";
    static final String FOLDER_DISPLAY_NAME = "fdn";
    PickerPage(String message) {
        super(message);
    }
    PickerPage(PickerClient client) {
        super(client);
    }

    public List getFolderList() { return folderList; }

    public boolean wasItemChecked(String id) { return checkedItemIds.contains(id);}

    /**
     * Multi-select joins every id with arrayToPreferenceString; single-select returns the first
     * id, or "" when nothing is checked.
     */
    public String getCheckedItemIds() {
      String[] checkedIds = (String[])checkedItemIds.toArray(new String[0]);
      if(isMultiSelect) { return PortalClient.arrayToPreferenceString(checkedIds);}
      if(checkedIds.length == 0) { return "";}
      return checkedIds[0];
    }

    public String getCheckedItemNames() {
       String[] checkedNames = (String[])checkedItemNames.toArray(new String[0]);
       if(isMultiSelect) { return PortalClient.arrayToPreferenceString(checkedNames);}
       if(checkedNames.length == 0) { return "";}
       return checkedNames[0];
     }

    /**
     * Returns "" when no arguments were built. Otherwise each value is quoted and encoded, and the
     * leading comma lets it be appended to an argument list. Example: [n, u] gives ", new
     * Array('n', 'u')".
     */
    public String getCallbackArguments() {
        if(this.callbackArgs == null) {
            return "";
        }
        String argStr = ", new Array(";
        for(int i = 0; i < this.callbackArgs.size(); ++i) {
            argStr += "'" + JavaScript.encode((String)callbackArgs.get(i)) + "'";
            if(i < this.callbackArgs.size() - 1) {
                argStr += ", ";
            }
        }
        argStr += ")";
        return argStr;
    }

    public boolean hasChanged() { return changed;}

    public boolean rootIsCheckable() { return rootIsCheckable; }

    public boolean isMultiSelect() { return this.isMultiSelect; }

    public boolean isRecursive() { return this.isRecursive; }

	/**
	 * Stays null on pages built from a message alone.
	 */
	List folderList = null;
	/**
	 * Assigned the client's own list by updatePage rather than a copy.
	 */
	List checkedItemIds = null;
	List checkedItemNames = new ArrayList();
	boolean changed = false;
    List callbackArgs = null;
    boolean rootIsCheckable = false;
    boolean isMultiSelect = false;
    boolean isRecursive = false;
    public static final int MAX_ITEM_NAME = 30;
}
