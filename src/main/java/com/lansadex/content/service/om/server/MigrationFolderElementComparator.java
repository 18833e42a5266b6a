/*
 * Orders folder elements for export. Elements with the same type string are sorted by translated
 * name. Otherwise folders come first, then templates, selection lists, content types and content
 * items. Any other pair falls back to comparing type strings, and any exception makes the pair
 * compare as equal.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.Names;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparator;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Template;

public class MigrationFolderElementComparator implements FolderElementComparator {
    public MigrationFolderElementComparator() {
    }

    public int compare(Object element1, Object element2) {
        try {
           String type1 = ((Nameable)element1).getTypeString();
           String type2 = ((Nameable)element2).getTypeString();
            // For example, two folders named b and a compare by translated names, so a sorts
            // first.
            if (type1.equals(type2)) {
                String name1 = Names.translate(((Nameable)element1).getName());
                String name2 = Names.translate(((Nameable)element2).getName());
                return name1.compareTo(name2);
            }
            else {
                // The first matching kind wins; a Template against a ContentItem returns -1 at the
                // Template check.
                if (element1 instanceof Folder)
                    return -1;
                if (element2 instanceof Folder)
                    return 1;

                if (element1 instanceof Template)
                    return -1;
                if (element2 instanceof Template)
                    return 1;

                if (element1 instanceof SelectionList)
                    return -1;
                if (element2 instanceof SelectionList)
                    return 1;

                if (element1 instanceof ContentType)
                    return -1;
                if (element2 instanceof ContentType)
                    return 1;

                if (element1 instanceof ContentItem)
                    return -1;
                if (element2 instanceof ContentItem)
                    return 1;
                return type1.compareTo(type2);
            }   
        }
        catch(Throwable x)
        {
            // Elements that fail, such as ones that are not Nameable, are treated as equal.
            return 0;
        }
    }    
}
