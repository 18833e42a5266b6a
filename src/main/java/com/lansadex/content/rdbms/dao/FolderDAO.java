package com.lansadex.content.rdbms.dao;

/**
 * A folder (item type 0): a content with no state beyond its directory item.
 */
public class FolderDAO extends DirectoryContentDAO {

    /**
     * The id goes to DirectoryContentDAO unchanged. This class adds nothing.
     */
    public FolderDAO(int id) {
        super(id);
    }
}
