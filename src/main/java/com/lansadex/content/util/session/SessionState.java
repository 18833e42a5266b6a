package com.lansadex.content.util.session;

import com.lansadex.content.util.ToString;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copy of a session's state, sent between cluster members. Elapsed time is kept instead of a
 * timestamp so the state can be restored on another clock.
 */
class SessionState implements Serializable {
    private static final long serialVersionUID = 3517384312846306731L;

    String id;
    int version;
    int acquired;
    boolean ended;
    boolean expired;
    Set lookupKeys;
    /**
     * The values, listeners and lookup keys must all be Serializable, or sending the state fails.
     */
    Map values;
    List listeners;
    long timeout;
    long elapsed;

    public String toString() {
        return ToString.toString(this, getClass(), Object.class);
    }
}
