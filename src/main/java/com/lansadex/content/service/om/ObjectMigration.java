package com.lansadex.content.service.om;

import java.util.List;

/**
 * Object Migration
 */


public interface ObjectMigration {

    /** List sections. */
    public List getSections() throws MigrationException;

    /** Export. */
    public String exportItems(List items) throws MigrationException;

    /** Check export. */
    public List checkItems(String exportId) throws MigrationException;

    /** Import. */
    public void importItems(String exportId, List items, boolean wfUUIDExists) throws MigrationException;

}
