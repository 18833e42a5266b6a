package com.lansadex.content.rdbms.dao;

/**
 * A group account (item type 6).
 */
public class GroupDAO extends AccountDAO {

    public GroupDAO(int id) {
        super(id, 6);
    }
}
