/*
 * Maps an object to one of five integer categories, whose order DirectoryComparator uses to group
 * items, folders first.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.client.http.NavigatorUiHelper;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Template;

public class DirectoryCategory {
    /**
     * Values double as sort keys: lower numbers sort first.
     */
    public static final int FOLDER = 0;
    public static final int TEMPLATE = 1;
    public static final int CONTENT_TYPE = 2;
    public static final int CONTENT_ITEM = 3;
    public static final int SELECTION_LIST = 4;

    /**
     * Wrappers and UI items report their own category; backend objects are matched by type,
     * ContentItem before ContentType, and anything else raises ContentRuntimeException.
     */
    public static int getCategory(Object object) {
        if (object instanceof DirectoryItem) {
            return ((DirectoryItem)object).getCategory();
        } else if (object instanceof NavigatorUiHelper.FolderableUiItem) {
            return ((NavigatorUiHelper.FolderableUiItem)object).getCategory();
        } else if (object instanceof Folder) {
            return FOLDER;
        } else if (object instanceof ContentItem) {
            return CONTENT_ITEM;
        } else if (object instanceof ContentType) {
            return CONTENT_TYPE;
        } else if (object instanceof Template) {
            return TEMPLATE;
        } else if (object instanceof SelectionList) {
            return SELECTION_LIST;
        } else {
            throw new ContentRuntimeException("DirectoryCategory.getCategory(Object): invalid object\n" + object);
        }
    }
}
