package com.lansadex.content.util.transaction;

//Resource

public interface Resource {
    // Commit
    public abstract void commit() throws Exception;

    // Rollback
    public abstract void rollback() throws Exception;
}
