package com.lansadex.content.rdbms.dao;

/**
 * Flags of DAOSupport.load(int).
 */
public final class DAOInitialize {

    /** Load this DAO's own state only, not the DAO that owns its row (e.g. a content's directory item). */
    public static final int DONT_FORWARD_TO_LOAD_OWNER = 0x01;

    /** Load a DAO even when it is marked deleted. */
    public static final int DONT_CHECK_MARKED_DELETED = 0x02;

    /**
     * Constants only. The flags combine with |, so 0x03 sets both.
     */
    private DAOInitialize() {
    }
}
