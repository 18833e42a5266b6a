/*
 * Keeps one manager's live sessions in a map by id, maps lookup keys to session ids, and tracks
 * each session's acquire count, version and ended flag. A queue orders the sessions for expiry.
 * Sessions come from newSession, getSession or findSession; the last two try the live map first
 * and then fall back to a stored state, which acquire(SessionState) turns into a live session.
 * Acquire, release, touch and end change session fields while holding the manager lock and then
 * the session monitor, taken in that order whenever both are held. Listener callbacks run outside
 * those blocks, and releasing or ending a session can be vetoed by any listener.
 */
package com.lansadex.content.util.session;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import EDU.oswego.cs.dl.util.concurrent.SyncList;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import com.lansadex.content.util.ToString;
import com.lansadex.content.util.UUID;
import com.lansadex.content.util.collection.ListMonitor;
import com.lansadex.content.util.collection.MapMonitor;
import com.lansadex.content.util.collection.UpdateListener;
import com.lansadex.content.util.collection.UpdateMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply newInstance and may override the factory methods and the getState, findState
 * and updated hooks, which here return null or do nothing.
 */
abstract class AbstractSessionManager implements SessionManager
{
    /**
     * The class is resolved by name once, through loadClass, and cached in a static field.
     */
    private static final Log log =
      LogFactory.getLog( AbstractSessionManager.abstractSessionManagerClass == null
                       ? (abstractSessionManagerClass = loadClass("com.lansadex.content.util.session.AbstractSessionManager"))
                       : AbstractSessionManager.abstractSessionManagerClass);

    /**
     * Orders sessions for expire, which reads only its first entry. attach is called when the
     * count reaches 1, when it falls to 0, and on touch; detach is called on end.
     */
    final SessionQueue queue;
    /**
     * Maps each id to its live session. It is a plain HashMap, so every read and write below
     * happens inside synchronized (this).
     */
    final Map sessions;
    /**
     * Maps each lookup key to the id of the session that owns it, under the manager lock. A
     * session's keys are removed here when it ends.
     */
    final Map lookupMap;
    /**
     * Maps each interface class to its implementation. A concurrent reader map lets
     * registerInterface and getInterface run without the manager lock.
     */
    final Map interfaceObjects;
    /**
     * Shared by every session's listener list and values map, so their changes all come back
     * through one listener.
     */
    final SessionUpdateListener updateListener;

    static Class abstractSessionManagerClass;

    /**
     * The factories run inside this constructor, before any subclass constructor body, so
     * overrides must not rely on subclass fields.
     */
    AbstractSessionManager()
    {
        queue = newQueue();
        sessions = newSessions();
        lookupMap = newLookupMap();
        interfaceObjects = newInterfaceObjects();
        updateListener = newUpdateListener();
    }

    SessionQueue newQueue()
    {
        return new SessionQueue(this);
    }

    Map newSessions()
    {
        return new HashMap();
    }

    Map newLookupMap()
    {
        return new HashMap();
    }

    Map newInterfaceObjects()
    {
        return new ConcurrentReaderHashMap();
    }

    SessionUpdateListener newUpdateListener()
    {
        return new SessionUpdateListener();
    }

    String newId()
    {
        return UUID.generate();
    }

    /**
     * Builds a session object for the id without registering it; callers put it into sessions
     * themselves.
     */
    abstract AbstractSession newInstance(String id);

    /**
     * Returns the stored state for an id, or null when there is none. Returning null here means
     * getSession finds only live sessions.
     */
    SessionState getState(String id)
    {
        return null;
    }

    /**
     * Like getState, but looks the state up by a lookup key. A null result makes findSession
     * return null.
     */
    SessionState findState(Object key)
    {
        return null;
    }

    /**
     * Hook called after each change, outside the locks.
     */
    void updated(AbstractSession session)
    {
    }

    static long now()
    {
        return System.currentTimeMillis();
    }

    Set newLookupKeys(AbstractSession session)
    {
        return new SessionLookupKeys(session);
    }

    /**
     * Boolean.TRUE is the argument SessionUpdateListener checks to drop the cached listener array,
     * so any change to this list refreshes the snapshot.
     */
    List newListeners(AbstractSession session)
    {
        return new ListMonitor(session, updateListener, Boolean.TRUE,
            new SyncList(new ArrayList(), new WriterPreferenceReadWriteLock()));
    }

    /**
     * The null argument means a change to the values map notifies listeners but keeps the cached
     * listener array.
     */
    Map newValues(AbstractSession session)
    {
        return new MapMonitor(session, updateListener, null,
            new ConcurrentReaderHashMap());
    }

    /**
     * Creates the key set on first use while holding the session monitor, so concurrent first
     * callers share one instance. getListeners and getValues follow the same pattern.
     */
    Set getLookupKeys(AbstractSession session)
    {
        synchronized (session.monitor)
        {
            if (session.lookupKeys == null)
                session.lookupKeys = newLookupKeys(session);
        }

        return session.lookupKeys;
    }

    List getListeners(AbstractSession session)
    {
        synchronized (session.monitor)
        {
            if (session.listeners == null)
                session.listeners = newListeners(session);
        }

        return session.listeners;
    }

    Map getValues(AbstractSession session)
    {
        synchronized (session.monitor)
        {
            if (session.values == null)
                session.values = newValues(session);
        }

        return session.values;
    }

    public void setTimerEnabled(boolean value)
    {
        queue.timer.setEnabled(value);
    }

    public boolean isTimerEnabled()
    {
        return queue.timer.isEnabled();
    }

    /**
     * The new session is registered under the manager lock and then goes through acquire like any
     * looked-up session, which attaches it to the queue.
     */
    public ContentSession newSession()
    {
        AbstractSession result;

        synchronized (this)
        {
            result = newInstance(newId());
            sessions.put(result.id, result);
        }

        return acquire(result);
    }

    public ContentSession getSession(String id)
    {
        // Runs expiry first, so a session that has passed its timeout is ended here rather than
        // returned.
        expire();

        AbstractSession result;

        synchronized (this)
        {
            result = (AbstractSession) sessions.get(id);
        }

        if (result != null)
            return acquire(result);

        // Not live: falls back to a stored state. acquire returns null when getState finds none.
        return acquire(getState(id));
    }

    /**
     * A key found in lookupMap resolves through getSession, which also runs expiry. Otherwise the
     * key is passed to findState.
     */
    public ContentSession findSession(Object key)
    {
        String id;

        synchronized (this)
        {
            id = (String) lookupMap.get(key);
        }

        if (id != null)
            return getSession(id);

        return acquire(findState(key));
    }

    /**
     * Turns a state into an acquired live session, or returns null for a null or ended state. If a
     * live session with that id already exists, that session is acquired and the state is ignored.
     */
    AbstractSession acquire(SessionState state)
    {
        if (state == null || state.ended)
            return null;

        AbstractSession result;

        synchronized (this)
        {
            result = (AbstractSession) sessions.get(state.id);
        }

        if (result != null)
            return acquire(result);

        AbstractSession existing;

        // The map is checked again under the same lock that guards the put, so two threads
        // restoring the same id cannot both register an instance; the loser acquires the winner's
        // session.
        synchronized (this)
        {
            existing = (AbstractSession) sessions.get(state.id);

            if (existing == null)
            {
                result = newInstance(state.id);

                sessions.put(result.id, result);

                synchronized (result.monitor)
                {
                    result.setState(state);
                    queue.updated(result);
                }
            }
        }

        if (existing != null)
            return acquire(existing);

        // initiator is false here, and true in update.
        notifyReplicated(result, false);
        return acquire(result);
    }

    /**
     * Raises the acquire count, or returns null if the session has ended. Only the move from 0 to
     * 1 bumps the version, re-attaches the session to the queue and notifies sessionAcquired. For
     * example, a count of 0 becomes 1 with a notification, while 1 becomes 2 without one. The
     * updated hook runs on every successful call.
     */
    AbstractSession acquire(AbstractSession session)
    {
        boolean acquired = false;

        synchronized (this)
        {
            synchronized (session.monitor)
            {
                if (session.ended)
                    return null;

                session.acquired++;

                if (session.acquired == 1)
                {
                    acquired = true;
                    session.version++;
                    queue.attach(session);
                }
            }
        }

        if (log.isDebugEnabled())
            log.debug("session acquired: " + session);

        if (acquired)
            notifyAcquired(session);

        updated(session);
        return session;
    }

    /**
     * Listeners may veto only the last release, when the count is 1. The count is then lowered,
     * and reaching 0 bumps the version, re-attaches the session and notifies sessionReleased. An
     * ended session is left unchanged.
     */
    void release(AbstractSession session)
    {
        boolean notify;

        synchronized (session.monitor)
        {
            if (session.ended)
                return;

            notify = (session.acquired == 1);
        }

        if (notify && notifyReleasing(session))
            return;

        // The flag is reused to mean that the count reached zero.
        notify = false;

        synchronized (this)
        {
            synchronized (session.monitor)
            {
                // The ended flag is checked again because the releasing listeners ran without any
                // lock.
                if (session.ended)
                    return;

                session.acquired--;

                if (session.acquired == 0)
                {
                    notify = true;
                    session.version++;
                    queue.attach(session);
                }
            }
        }

        if (log.isDebugEnabled())
            log.debug("session released: " + session);

        if (notify)
            notifyReleased(session);

        updated(session);
    }

    /**
     * Applies a replicated state to an existing live session; the cast means the sessions here
     * must be ClusteredSession instances. It returns null when the id is unknown or the session
     * has already ended. If applying the state ends the session, the session and its keys are
     * removed before the notifications run.
     */
    AbstractSession update(SessionState state)
    {
        if (log.isDebugEnabled())
            log.debug("Session updated: state=" + state);

        ClusteredSession result;

        synchronized (this)
        {
            result = (ClusteredSession) sessions.get(state.id);

            if (result == null)
            {
                if (log.isDebugEnabled())
                    log.debug("Session not found: state=" + state);

                return null;
            }

            synchronized (result.monitor)
            {
                if (result.ended)
                {
                    if (log.isDebugEnabled())
                        log.debug("Session ended: state=" + state + " session="
                            + result);

                    return null;
                }

                result.setState(state);
                queue.updated(result);

                if (result.ended)
                {
                    sessions.remove(result.id);

                    if (result.lookupKeys != null)
                        lookupMap.keySet().removeAll(result.lookupKeys);
                }
            }
        }

        notifyReplicated(result, true);

        if (result.ended)
            notifyEnded(result);

        return result;
    }

    /**
     * Ends the session on request unless a listener vetoes. The ended flag is checked again under
     * both locks, because the listeners ran without them.
     */
    void end(AbstractSession session)
    {
        synchronized (session.monitor)
        {
            if (session.ended)
                return;
        }

        if (notifyEnding(session, false))
            return;

        synchronized (this)
        {
            synchronized (session.monitor)
            {
                if (session.ended)
                    return;

                end(session, false);
            }
        }

        notifyEnded(session);
        updated(session);
    }

    /**
     * Callers must hold the manager lock and the session monitor. The session's keys leave
     * lookupMap but stay in its own key set.
     */
    void end(AbstractSession session, boolean expired)
    {
        session.ended = true;
        session.expired = expired;
        session.acquired = 0;
        session.version++;
        queue.detach(session);
        sessions.remove(session.id);

        if (session.lookupKeys != null)
            lookupMap.keySet().removeAll(session.lookupKeys);
    }

    /**
     * A negative value throws after the locks are taken, and the old timeout is kept. touch
     * notifies only idle sessions, so an acquired session that is not ended is notified here
     * instead, which gives one notification either way.
     */
    void setTimeout(AbstractSession session, long value)
    {
        synchronized (this)
        {
            synchronized (session.monitor)
            {
                if (value < 0)
                    throw new IllegalArgumentException("timeout=" + value);

                session.timeout = value;
            }
        }

        if (!touch(session) && !session.ended)
        {
            notifyUpdated(session);
            updated(session);
        }
    }

    /**
     * Only an idle session, with a count of 0 and not ended, is re-attached to the queue, which
     * restarts its place in expiry order. Otherwise it returns false and notifies no one.
     */
    boolean touch(AbstractSession session)
    {
        synchronized (this)
        {
            synchronized (session.monitor)
            {
                if (session.acquired > 0 || session.ended)
                    return false;

                queue.attach(session);
            }
        }

        notifyUpdated(session);
        updated(session);
        return true;
    }

    /**
     * Ends expired sessions in queue order and stops at the first that has not expired. A vetoed
     * ending touches the session, which restarts its idle time, so the loop goes on with the next
     * one and does not spin.
     */
    void expire()
    {
        while (true)
        {
            AbstractSession result;

            synchronized (this)
            {
                result = queue.getFirst();

                if (result == null)
                    return;

                synchronized (result.monitor)
                {
                    if (!result.isExpired(now()))
                        return;
                }
            }

            // expiring is true here, so notifyEnding also aborts if the session stops being
            // expired while the listeners run.
            if (notifyEnding(result, true))
            {
                touch(result);
                continue;
            }

            // Re-check under the lock, since listeners ran without it
            synchronized (this)
            {
                // A different head means another thread touched or ended this session; the loop
                // starts over with the new head.
                if (queue.getFirst() != result)
                    continue;

                synchronized (result.monitor)
                {
                    if (!result.isExpired(now()))
                        return;

                    end(result, true);
                }
            }

            notifyEnded(result);
            updated(result);
        }
    }

    /**
     * Returns false if another session already owns the key. For example, with "k" mapped to "A",
     * session "B" adding "k" gets "A" back from put, restores it and returns false. The same
     * happens if "B" already owns "k". An ended session only records the key in its own set.
     */
    boolean addLookupKey(SessionLookupKeys keys, Object key)
    {
        synchronized (this)
        {
            synchronized (keys.session.monitor)
            {
                if (keys.session.ended)
                    return keys.set.add(key);

                Object previousId = lookupMap.put(key, keys.session.id);

                // Key already belongs to another session: restore its mapping
                if (previousId != null)
                {
                    lookupMap.put(key, previousId);
                    return false;
                }

                keys.set.add(key);

                // While updating is above zero, notifications are left out, so a batch of changes
                // does not fire one notification per key.
                if (keys.session.updating > 0)
                    return true;
            }
        }

        notifyUpdated(keys.session);
        updated(keys.session);
        return true;
    }
    
    /**
     * A non-null iterator means the caller is removing through the set's iterator, which already
     * points at key, so the result is true. For an ended session lookupMap is left alone, since
     * end already cleared its keys.
     */
    boolean removeLookupKey(SessionLookupKeys keys, Object key,
            Iterator iterator)
    {
        boolean result;

        synchronized (this)
        {
            synchronized (keys.session.monitor)
            {
                if (iterator == null)
                    result = keys.set.remove(key);
                else
                {
                    iterator.remove();
                    result = true;
                }

                if (keys.session.ended)
                    return result;

                if (result)
                    lookupMap.remove(key);

                if (keys.session.updating > 0)
                    return result;
            }
        }

        if (result)
        {
            notifyUpdated(keys.session);
            updated(keys.session);
        }

        return result;
    }

    /**
     * Each listener runs in its own try, so a throwing listener is logged and the rest are still
     * called. The other notify methods below follow the same pattern.
     */
    void notifyUpdated(AbstractSession session)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; ++i)
        {
            try
            {
                listeners[i].sessionUpdated(session);
            }
            catch (Throwable t)
            {
                log.error("Session updated listener exception", t);
            }
        }
    }

    void notifyAcquired(AbstractSession session)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; ++i)
        {
            try
            {
                listeners[i].sessionAcquired(session);
            }
            catch (Throwable t)
            {
                log.error("Session acquired listener exception", t);
            }
        }
    }

    /**
     * Returns true when the release is vetoed, either by a listener or because the session ended
     * or was acquired again meanwhile. An exception is logged and is not a veto. Because i is
     * incremented before the abort check, the vetoing listener also gets the abort call. For
     * example, with 3 listeners and index 1 vetoing, the loop exits with i = 2, listeners 0 and 1
     * are told, and listener 2 is never called.
     */
    boolean notifyReleasing(AbstractSession session)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return false;

        boolean abort = false;
        int i;

        for (i = 0; i < listeners.length; ++i)
        {
            if (abort)
                break;

            try
            {
                abort = listeners[i].sessionReleasing(session, false);

                synchronized (session.monitor)
                {
                    if (session.ended || session.acquired > 1)
                        abort = true;
                }
            }
            catch (Throwable t)
            {
                log.error("Session releasing listener exception", t);
            }
        }

        if (!abort)
            return false;

        if (log.isDebugEnabled())
            log.debug("Session release aborted: " + session);

        // Tell the listeners notified so far that the release was aborted
        for (int j = 0; j < i; ++j)
        {
            try
            {
                listeners[j].sessionReleasing(session, true);
            }
            catch (Throwable t)
            {
                log.error("Session abort release listener exception", t);
            }
        }

        return true;
    }

    void notifyReleased(AbstractSession session)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; ++i)
        {
            try
            {
                listeners[i].sessionReleased(session);
            }
            catch (Throwable t)
            {
                log.error("Session released listener exception", t);
            }
        }
    }

    /**
     * Same veto protocol as notifyReleasing. When expiring, a session that is no longer expired
     * counts as a veto, so expire does not end a session that a listener touched.
     */
    boolean notifyEnding(AbstractSession session, boolean expiring)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return false;

        boolean abort = false;
        int i;

        for (i = 0; i < listeners.length; ++i)
        {
            if (abort)
                break;

            try
            {
                abort = listeners[i].sessionEnding(session, expiring, false);

                synchronized (session.monitor)
                {
                    if (expiring && !session.isExpired(now()))
                        abort = true;
                }
            }
            catch (Throwable t)
            {
                log.error("Session ending listener exception", t);
            }
        }

        if (!abort)
            return false;

        if (log.isDebugEnabled())
            log.debug("Session end aborted: " + session);

        // Tell the listeners notified so far that the end was aborted
        for (int j = 0; j < i; ++j)
        {
            try
            {
                listeners[j].sessionEnding(session, expiring, true);
            }
            catch (Throwable t)
            {
                log.error("Session abort end listener exception", t);
            }
        }

        return true;
    }

    void notifyEnded(AbstractSession session)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; ++i)
        {
            try
            {
                listeners[i].sessionEnded(session);
            }
            catch (Throwable t)
            {
                log.error("Session ended listener exception", t);
            }
        }
    }

    /**
     * initiator is true when the state came in through update, and false when a stored state was
     * restored in acquire.
     */
    void notifyReplicated(AbstractSession session, boolean initiator)
    {
        SessionListener[] listeners = getListenerArray(session);

        if (listeners == null)
            return;

        for (int i = 0; i < listeners.length; ++i)
        {
            try
            {
                listeners[i].sessionReplicated(session, initiator);
            }
            catch (Throwable t)
            {
                log.error("Session replicated listener exception", t);
            }
        }
    }

    /**
     * Returns a cached snapshot of the listener list, or null when there are no listeners. Callers
     * iterate over the snapshot, so listeners may change the list while being notified.
     */
    SessionListener[] getListenerArray(AbstractSession session)
    {
        synchronized (session.monitor)
        {
            if (session.listenerArray != null)
                return session.listenerArray;

            if (session.listeners == null || session.listeners.size() == 0)
                return null;

            session.listenerArray = new SessionListener[session.listeners
                .size()];

            session.listeners.toArray(session.listenerArray);
            return session.listenerArray;
        }
    }

    /**
     * Receives changes from each session's listener list and values map. It forwards them as
     * session updates unless the session has ended or is inside an update batch.
     */
    class SessionUpdateListener implements UpdateListener
    {
        public void updated(UpdateMonitor monitor, Object argument)
        {
            AbstractSession session = (AbstractSession) monitor;

            synchronized (session.monitor)
            {
                // Listener list changed: drop the cached array
                if (argument == Boolean.TRUE)
                    session.listenerArray = null;

                if (session.ended || session.updating > 0)
                    return;
            }

            notifyUpdated(session);
            AbstractSessionManager.this.updated(session);
        }
    }

    /**
     * A later registration for the same interface replaces the earlier one. All sessions of this
     * manager share the registered object.
     */
    public void registerInterface(Class interfaceClass, Object implementation)
    {
        if (interfaceClass == null)
            throw new NullPointerException("interfaceClass is null");

        if (implementation == null)
            throw new NullPointerException("implementation is null");

        if (!interfaceClass.isInterface())
            throw new IllegalArgumentException(interfaceClass
                + " is not an interface");

        if (!interfaceClass.isInstance(implementation))
            throw new IllegalArgumentException(implementation.getClass()
                + " is not an instance of " + interfaceClass);

        interfaceObjects.put(interfaceClass, implementation);
    }

    /**
     * Returns null when nothing is registered for the interface.
     */
    Object getInterface(AbstractSession session, Class interfaceClass)
    {
        if (interfaceClass == null)
            throw new NullPointerException();

        if (!interfaceClass.isInterface())
            throw new IllegalArgumentException(interfaceClass
                + " is not an interface");

        return interfaceObjects.get(interfaceClass);
    }

    public String toString()
    {
        return ToString.toString(this, getClass(),
            objectClass == null
                ? (objectClass = loadClass("java.lang.Object"))
                : objectClass);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the static fields that call it
     * need no checked-exception handling.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class objectClass;
}
