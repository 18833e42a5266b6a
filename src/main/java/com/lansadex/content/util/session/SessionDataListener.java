/*
 * Keeps the edit lock of one Editable session value in step with the session's lifecycle. Every
 * listener event calls update, which releases the lock when the session ends, resumes editing with
 * the saved lock id while the session is acquired, and otherwise cancels editing but keeps the
 * lock id for later. The session field is transient and only sessionReplicated sets it again, so a
 * deserialized listener needs that event before update can run.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.data.Editable;
import com.lansadex.content.data.error.DataException;

import java.io.Serializable;

public class SessionDataListener extends AbstractSessionListener implements Serializable {
	private static final long serialVersionUID = 9174712001358254699L;

	private transient ContentSession session;
    private Object key;
    /**
     * -1 means no lock is held or remembered.
     */
    private int lockId = -1;

    public SessionDataListener(ContentSession session, Object key) throws DataException {
        this.session = session;
        this.key = key;
        update();
    }

    public synchronized ContentSession getSession() {
        return session;
    }

    private synchronized void setSession(ContentSession session) {
        this.session = session;
    }

    public synchronized Object getKey() {
        return key;
    }

    protected synchronized void setKey(Object key) {
        this.key = key;
    }

    protected synchronized int getLockId() {
        return lockId;
    }

    protected synchronized void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public void sessionUpdated(ContentSession session) throws Throwable {
        update();
    }

    public void sessionAcquired(ContentSession session) throws Throwable {
        update();
    }

    public void sessionReleased(ContentSession session) throws Throwable {
        update();
    }

    public void sessionEnded(ContentSession session) throws Throwable {
        update();
    }

    public synchronized void sessionReplicated(ContentSession session, boolean updated) throws Throwable {
        setSession(session);
        update();
    }

    /**
     * On the first call that finds data, an existing lock id is adopted. Ended: editing is
     * cancelled or the lock released, then the id is forgotten. Acquired: editing resumes with the
     * saved id, and the id is dropped if edit throws or leaves no edit active. Otherwise an active
     * edit is cancelled with cancel(false), and its returned value is kept as the lock id to
     * resume with later.
     */
    public synchronized void update() throws DataException {
        Editable data = getData();
        if (data == null) {
            lockId = -1;
        } else {
            if (lockId == -1) lockId = data.getLockId();
            if (session.isEnded()) {
                if (data.amEditing()) data.cancel();
                else if (lockId != -1) data.unlock();
                lockId = -1;
            } else if (session.isAcquired()) {
                if (lockId != -1 && !data.amEditing()) try {
                    data.edit(lockId);
                } finally {
                    if (!data.amEditing()) lockId = -1;
                }
            } else if (data.amEditing()) {
                lockId = data.cancel(false);
            }
        }
    }

    /**
     * Null when no key is set or the value under it is not Editable, which makes update clear the
     * lock id.
     */
    protected synchronized Editable getData() {
        if (key == null) return null;
        Object value = session.getValues().get(key);
        if (!(value instanceof Editable)) return null;
        return (Editable)value;
    }
}
