/*
 * Serializable session state exchanged between cluster members, extended with a member list.
 */
package com.lansadex.content.util.session;

import java.util.List;

class ClusteredSessionState extends SessionState {
    private static final long serialVersionUID = -4460046077242442709L;
    List members;
}
