package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

/**
 * NOTE: Methods of a <code>VersionPolicy</code> implementation should not
 * prevent further operations on the <code>Revision</code> object until
 * the operation has been committed or rolled back. Otherwise, there may
 * be a concurrency problem.
 */
public interface VersionPolicy {

    /**
     * Each operation works through tools handed in by the caller; see the concurrency rule above
     * about not blocking the Revision before commit or rollback.
     */
    public void edit(final EditableTools tools, final int action) throws DataException;

    public int cancel(final EditableTools tools, final boolean allowRedlines) throws DataException;

    public void unlock(final EditableTools tools) throws DataException;

    public Object save(final EditableTools tools) throws DataException;

    public void delete(final EditableTools tools) throws DataException;

    /**
     * revive is passed through to the policy unchanged.
     */
    public void checkout(final ActiveVersionTools tools, final boolean revive) throws DataException;

    public void checkin(final ActiveVersionTools tools, final String comment) throws DataException;

    public void uncheckout(final ActiveVersionTools tools) throws DataException;
}
