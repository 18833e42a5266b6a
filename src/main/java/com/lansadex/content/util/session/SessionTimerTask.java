/*
 * Adapts a SessionTimer to java.util.TimerTask so that a java.util.Timer can schedule it, and
 * forwards each run to the timer's own run method. Its toString builds a field-by-field
 * description through a ToString subclass and caches the Class object for this type in a static
 * field on first use.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.ToString;

import java.lang.reflect.Field;
import java.util.TimerTask;

class SessionTimerTask extends TimerTask {

    final SessionTimer timer;

    /**Instantiates a new instance of <code>SessionTimerTask</code>.
      * @param timer The session timer*/
    SessionTimerTask(SessionTimer timer) {
        this.timer = timer;
    }

    public void run() {
        timer.run();
    }

    public String toString() {
        return new ToString(this, sessionTimerTaskClass == null ? (sessionTimerTaskClass = loadClass("com.lansadex.content.util.session.SessionTimerTask")) : sessionTimerTaskClass) {
            protected String formatValue(Field field, Object value) {
                String name = field.getName();
                if(value == null)
                    return super.formatValue(field, value);
                // The timer is shown by identity only to avoid formatting it recursively
                if(name.equals("timer"))
                    return formatIdentity(value);
                else
                    return super.formatValue(field, value);
            }
        }.toString();
    }

    /**
     * Filled lazily by toString without synchronization; a race can only assign the same Class
     * object twice.
     */
    static Class sessionTimerTaskClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classNotFoundException) {
            // A missing class is rethrown as an Error, so toString needs no checked-exception
            // handling.
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
