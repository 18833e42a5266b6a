package com.lansadex.content.rdbms.dao;

import javax.jdo.JDOOptimisticVerificationException;

/**
 * A DAO read twice in one operation had changed in between: the read is stale, the stored object
 * is not.
 */
public class DAOOptimisticReadVerificationException extends JDOOptimisticVerificationException {

    /**
     * The failed object is the DAO whose read went stale, as DAOSupport.load passes it.
     */
    public DAOOptimisticReadVerificationException(String msg, Object failed) {
        super(msg, failed);
    }
}
