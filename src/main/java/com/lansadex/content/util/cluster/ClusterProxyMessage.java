package com.lansadex.content.util.cluster;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

/**
 * A proxy invocation sent over the wire: which manager and interface, which method with which
 * arguments, from which caller to which addressees.
 */
class ClusterProxyMessage implements Serializable {
    private static final long serialVersionUID = -6327059417290893156L;

    String managerId;
    Locale locale;
    ClusterMember caller;
    Set addressees;
    Class interfaceClass;
    /**
     * The method is named by declaring class, name and parameter types, since
     * java.lang.reflect.Method is not Serializable.
     */
    Class declaringClass;
    String methodName;
    Class[] parameterTypes;
    Object[] args;
}
