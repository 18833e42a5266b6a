/*
 * Public view of a session: identity and lookup keys, lifecycle flags and counters, acquire,
 * release and end operations, listeners, the value map, timeout control and access to interfaces
 * served for the session.
 */
package com.lansadex.content.util.session;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ContentSession {
    SessionManager getManager();

    String getId();

    Set getLookupKeys();

    boolean isNew();
    boolean isOrigin();
    boolean isAcquired();
    boolean isEnded();
    boolean isExpired();

    int getAcquiredCount();
    int getAcquiredVersion();

    void acquire();
    void release();
    void end();

    List getListeners();

    Map getValues();

    long getTimeout();
    void setTimeout(long newTimeout);
    void touch();

    Object getInterface(Class interfaceClass);
}
