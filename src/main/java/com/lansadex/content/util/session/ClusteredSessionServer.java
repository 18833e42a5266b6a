/*
 * Calls one member makes on another to fetch or push session state.
 */
package com.lansadex.content.util.session;

interface ClusteredSessionServer {
    ClusteredSessionState get(String id);
    ClusteredSessionState find(Object key);
    void updated(ClusteredSessionState state);
}
