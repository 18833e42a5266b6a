/*
 * Schedules one expiry task at a time for the session manager, aimed at the first and
 * soonest-expiring session in the manager's queue. update reschedules only when that session would
 * expire more than 100 ms before the pending task fires. run clears the task, lets the manager
 * expire sessions, and reschedules. State changes happen under the manager's lock; disabling
 * cancels the daemon Timer, which is recreated when a task is next scheduled.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.ToString;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SessionTimer {
    private static final Log log = LogFactory.getLog(loadClass(SessionTimer.class.getName()));

    final AbstractSessionManager manager;

    boolean enabled = true;
    Timer timer;
    /**
     * The pending task was scheduled at timestamp to fire after delay ms; with no task pending,
     * both fields are Long.MAX_VALUE.
     */
    long timestamp;
    long delay;
    TimerTask task;

    SessionTimer(AbstractSessionManager manager) {
        this.manager = manager;
        reset();
    }

    Timer newTimer() {
        // A daemon thread, so the timer does not keep the JVM alive.
        return new Timer(true);
    }

    TimerTask newTask() {
        return new SessionTimerTask(this);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    void setEnabled(boolean enabled) {
        synchronized (manager) {
            if (log.isDebugEnabled()) log.debug("Session timer " + (enabled ? "enabled" : "disabled"));
            this.enabled = enabled;
            if (enabled) update();
            else if (timer != null) {
                reset();
                timer.cancel();
                timer = null;
            }
        }
    }

    boolean isEnabled() {
        synchronized (manager) {
            return enabled;
        }
    }

    /**
     * The task is cleared before expiring so the following update always schedules afresh, and
     * update runs in finally so a failing expire still gets a new task.
     */
    void run() {
        log.debug("Session timer task fired");
        synchronized (manager) {
            reset();
        }
        try {
            manager.expire();
        } finally {
            update();
        }
    }

    void update() {
        synchronized (manager) {
            if (!enabled) return;
            AbstractSession session = manager.queue.getFirst();
            if (session == null) return;
            synchronized (session.monitor) {
                long time = now();
                long remaining = session.getRemaining(time);
                // A task set 4000 ms ago with delay 10000 fires in 6000 ms: a first session with
                // 5000 ms left gets a new task, while one with 5950 ms left falls within the 100
                // ms margin and is skipped. With no task pending, delay(time) stays near
                // Long.MAX_VALUE, so a task is scheduled.
                if (remaining > delay(time) - 100) {
                    if (log.isDebugEnabled()) log.debug("Skipping session timer update: remaining=" + remaining + ", delay(now)=" + delay(time));
                    return;
                }
                update(newTask(), time, remaining);
            }
        }
    }

    /**
     * Time left before the pending task fires, never below zero.
     */
    private long delay(long time) {
        return Math.max(0, delay - Math.max(0, time - timestamp));
    }

    private void reset() {
        update(null, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * The old task is cancelled before it is replaced; a null task only records the timestamp and
     * delay.
     */
    private void update(TimerTask newTask, long newTimestamp, long newDelay) {
        if (task != null) task.cancel();
        task = newTask;
        timestamp = newTimestamp;
        delay = newDelay;
        if (task != null) {
            if (timer == null) timer = newTimer();
            timer.schedule(task, delay);
        }
        if (log.isDebugEnabled()) log.debug("Updated session timer=" + this);
    }

    /**
     * Stops the timer thread if this object is collected while a timer still exists.
     */
    protected void finalize() {
        if (timer != null) {
            log.debug("Session timer canceled in finalizer");
            timer.cancel();
        }
    }

    public String toString() {
        return new ToString(this, SessionTimer.class) {
            protected String formatValue(Field field, Object value) {
                String name = field.getName();
                if (value == null) return super.formatValue(field, value);
                // The manager and timer are printed by identity rather than by their contents.
                if (name.equals("manager") || name.equals("timer")) return formatIdentity(value);
                return super.formatValue(field, value);
            }
        }.toString();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
