/*
 * Entry point for creating sessions, finding them by id or lookup key, and registering interface
 * implementations.
 */
package com.lansadex.content.util.session;

public interface SessionManager {
    ContentSession newSession();

    ContentSession getSession(String id);
    ContentSession findSession(Object key);

    void registerInterface(Class interfaceClass, Object implementation);
}
