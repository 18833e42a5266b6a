package com.lansadex.content.template.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;

/**
 * A little caching object so that display results can be rendered with file-specific
 * meta-data.
 */
public class FilePropertyValueDossier {

    /**
     * Constructs the dossier and holds the context.
     *
     * @param value The value.
     * @param item The originator of the value.
     * @param index Index of the item in the collection being rendered.
     */
    public FilePropertyValueDossier(FilePropertyValue value, ContentItem item, int index) {
        // The fields are public and mutable; the index is the value's position within the
        // collection being rendered.
        this.value = value;
        this.item = item;
        this.index = index;
    }

    /**
     * The value.
     */
    public FilePropertyValue value;

    /**
     * The value needs to be properly associated with the Item that
     * it came from.
     */
    public ContentItem item;

    /**
     * The index into the current rendering, carried along with the value.
     */
    public int index;
}
