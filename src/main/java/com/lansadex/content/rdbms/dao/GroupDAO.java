package com.lansadex.content.rdbms.dao;

import com.lansadex.content.rdbms.DbDirectoryItem;

/**
 * A group account (item type 6).
 */
public class GroupDAO extends AccountDAO {

    public GroupDAO(int id) {
        // The type is fixed, so a group is made from its id alone.
        super(id, DbDirectoryItem.Types.ACCOUNT_GROUP);
    }
}
