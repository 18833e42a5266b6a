/*
 * A session with an id, acquire count, version, end and expiry flags, lookup keys, values,
 * listeners and an idle timeout, linked into its manager's queue. Its public operations delegate
 * to the manager, and its getters read fields under the monitor lock. getState and setState copy
 * the session to and from a SessionState, storing elapsed idle time rather than a timestamp so the
 * countdown resumes from the same point.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.ToString;
import com.lansadex.content.util.UUID;
import com.lansadex.content.util.collection.UpdateMonitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AbstractSession implements ContentSession, UpdateMonitor
{
    final AbstractSessionManager manager;
    final String id;

    /**
     * Lock for the public getters of the fields below.
     */
    final Object monitor = new Object();
    int updating;
    int version;
    int acquired;
    boolean ended;
    boolean expired;
    Set lookupKeys;
    Map values;
    List listeners;
    SessionListener[] listenerArray;

    long timeout;
    long timestamp;

    /**
     * Ring links start pointing at this session, which is how getNext and getPrevious tell that it
     * is not linked.
     */
    AbstractSession next = this;
    AbstractSession prev = this;

    AbstractSession(AbstractSessionManager manager)
    {
        this.manager = manager;
        id = UUID.generate();
    }

    AbstractSession(AbstractSessionManager manager, String id)
    {
        this.manager = manager;
        this.id = id;
    }

    static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * The idle clock runs only while the session is not ended, not acquired and has a non-zero
     * timeout.
     */
    boolean isTicking()
    {
        return !ended && acquired <= 0 && timeout != 0;
    }

    /**
     * Expired once no time remains; a session that is not ticking has Long.MAX_VALUE remaining and
     * never expires here.
     */
    boolean isExpired(long now)
    {
        return getRemaining(now) == 0;
    }

    /**
     * Clamped at zero so a timestamp later than now does not give negative elapsed time.
     */
    long getElapsed(long now)
    {
        return Math.max(0, now-timestamp);
    }

    /**
     * Example: timeout 30000, timestamp 1000, now 21000 gives elapsed 20000 and remaining 10000;
     * at now 40000 remaining clamps to 0.
     */
    long getRemaining(long now)
    {
        return isTicking() ? Math.max(0, timeout-getElapsed(now)) : Long.MAX_VALUE;
    }

    /**
     * Returns null both when unlinked and when the next node is the queue's head, so iteration
     * stops at the end of the queue.
     */
    AbstractSession getNext()
    {
        if (next == this || next == manager.queue.head)
            return null;
        return next;
    }

    AbstractSession getPrevious()
    {
        if (prev == this || prev == manager.queue.head)
            return null;
        return prev;
    }

    public SessionManager getManager()
    {
        return manager;
    }

    public String getId()
    {
        return id;
    }

    public Set getLookupKeys()
    {
        return manager.getLookupKeys(this);
    }

    /**
     * Version 1 marks a session that is new.
     */
    public boolean isNew()
    {
        synchronized (monitor) { return version == 1; }
    }

    public boolean isOrigin()
    {
        return true;
    }

    public boolean isAcquired()
    {
        synchronized (monitor) { return acquired > 0; }
    }

    public boolean isEnded()
    {
        synchronized (monitor) { return ended; }
    }

    public boolean isExpired()
    {
        synchronized (monitor) { return expired; }
    }

    public int getAcquiredCount()
    {
        synchronized (monitor) { return acquired; }
    }

    public int getAcquiredVersion()
    {
        synchronized (monitor) { return version; }
    }

    public void acquire()
    {
        manager.acquire(this);
    }

    public void release()
    {
        manager.release(this);
    }

    public void end()
    {
        manager.end(this);
    }

    public List getListeners()
    {
        return manager.getListeners(this);
    }

    public Map getValues()
    {
        return manager.getValues(this);
    }

    public long getTimeout()
    {
        synchronized (monitor) { return timeout; }
    }

    public void setTimeout(long timeout)
    {
        manager.setTimeout(this, timeout);
    }

    public void touch()
    {
        manager.touch(this);
    }

    public Object getInterface(Class clazz)
    {
        return manager.getInterface(this, clazz);
    }

    SessionState newState()
    {
        return new SessionState();
    }

    SessionState getState()
    {
        SessionState state = newState();

        state.id = id;
        state.version = version;
        state.acquired = acquired;
        state.ended = ended;
        state.expired = expired;
        state.lookupKeys = new HashSet(getLookupKeys());
        state.values = new HashMap(getValues());
        state.listeners = new ArrayList(getListeners());

        state.timeout = timeout;
        // A session that is not ticking saves 0 elapsed, so its clock restarts from zero when
        // restored.
        state.elapsed = isTicking() ? getElapsed(now()) : 0;

        return state;
    }

    /**
     * Clears and refills the collections the manager returns rather than replacing them; updating
     * stays raised for the whole restore and is lowered in finally even if a step throws.
     */
    void setState(SessionState state)
    {
        updating++;
        try
        {
            version = state.version;
            acquired = state.acquired;
            ended = state.ended;
            expired = state.expired;

            Set lookupKeys = getLookupKeys();
            lookupKeys.clear();
            lookupKeys.addAll(state.lookupKeys);

            Map values = getValues();
            values.clear();
            values.putAll(state.values);

            List listeners = getListeners();
            listeners.clear();
            listeners.addAll(state.listeners);

            timeout = state.timeout;
            // Back-dates the timestamp by the saved elapsed time, e.g. elapsed 5000 at now 100000
            // gives timestamp 95000.
            timestamp = Math.max(0, now()-state.elapsed);
        }
        finally
        {
            updating--;
        }
    }

    public boolean equals(Object object)
    {
        return object instanceof AbstractSession && id.equals(((AbstractSession)object).id);
    }

    /**
     * Adding a constant class hash keeps this consistent with equals, which compares ids only.
     */
    public int hashCode()
    {
        return sessionClass.hashCode() + id.hashCode();
    }

    public String toString()
    {
        return new ToString(this, getClass(), objectClass) {

            protected String formatValue(Field field, Object object)
            {
                String name = field.getName();

                if (object==null) return super.formatValue(field, object);

                // The manager is shown by identity and the queue neighbours by id only, so
                // printing does not expand the manager or walk around the ring.
                if (name.equals("manager"))
                    return formatIdentity(object);
                else if (name.equals("listeners"))
                    return new ArrayList(listeners).toString();
                else if (name.equals("next") || name.equals("prev"))
                    return "{id="+((AbstractSession)object).getId()+"}";
                else
                    return super.formatValue(field, object);
            }

        }.toString();
    }

    private static Class sessionClass = classForName("com.lansadex.content.util.session.AbstractSession");
    private static Class objectClass = classForName("java.lang.Object");

    /**
     * A missing class is rethrown as NoClassDefFoundError, so failure surfaces while the class is
     * being initialised.
     */
    private static Class classForName(String name)
    {
        try { return Class.forName(name); }
        catch (ClassNotFoundException x) { throw new NoClassDefFoundError(x.getMessage()); }
    }

}
