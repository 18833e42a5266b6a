package com.lansadex.content.rdbms;

/**
 * Holds parameters for an archival request: the id of the content item to
 * archive and some comments.
 */
public class DbArchiveRequest extends DbObject {
    /**
     * Builds a request with test left false.
     */
    public DbArchiveRequest(int id, String comments) {
        this.id = id;
        this.comments = comments;
    }

    /**
     * Must pass validId in validate; the comments may be null.
     */
    public int id;
    public String comments;

    public boolean test = false;
    /**
     * Same as the two-argument form but also sets the test flag.
     */
    public DbArchiveRequest(int id, String comments, boolean test) {
        this.id = id;
        this.comments = comments;
        this.test = test;
    }

    public void validate() throws IllegalArgumentException {
        if (!VALIDATE) {
            return;
        }

        // id
        if (!validId(id)) {
            throw new IllegalArgumentException("Invalid id: this=" + this);
        }
    }
}
