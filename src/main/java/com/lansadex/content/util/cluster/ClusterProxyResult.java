/*
 * Carries the outcome of one remote proxy call back to the caller as a serializable object. It
 * holds either a non-OK status with no value or exception, or status OK with the method's return
 * value and any exception it raised. The caller and addressee members travel with it, and toString
 * renders the status through the static toString(byte) lookup.
 */
package com.lansadex.content.util.cluster;

import java.io.Serializable;

/**
 * Represents the results of a remote proxy invocation.  This is sent over the
 * wire from participating proxy servers.  Either getValue() or getException()
 * is returned to the caller.
 *
 */
public class ClusterProxyResult implements Serializable
{
    private static final long serialVersionUID = 7860975102468557603L;

    /**
     * Status codes for a result. The four-argument constructor always sets OK, so any other code
     * can only come from the three-argument constructor.
     */
    static final byte OK                 = 0;
    static final byte DISPATCHER_CLOSED  = 1;
    static final byte WRONG_ADDRESS      = 2;
    static final byte MANAGER_NOT_FOUND  = 3;
    static final byte SERVER_NOT_FOUND   = 4;

    private final ClusterMember caller;
    private final ClusterMember addressee;
    private final byte status;
    private final Object value;
    private final Throwable exception;

    /**
     * Builds a delivery-failure report: value and exception stay null and only the status says
     * what went wrong.
     */
    ClusterProxyResult(final ClusterMember caller,
                       final ClusterMember addressee,
                       final byte status)
    {
        this.caller = caller;
        this.addressee = addressee;
        this.status = status;
        this.value = null;
        this.exception = null;
    }

    /**
     * Status is fixed at OK even when exception is non-null, because a target method that threw
     * still counts as a delivered and handled call.
     */
    ClusterProxyResult(final ClusterMember caller,
                       final ClusterMember addressee,
                       final Object value,
                       final Throwable exception)
    {
        this.caller = caller;
        this.addressee = addressee;
        this.status = OK;
        this.value = value;
        this.exception = exception;
    }

    ClusterMember getCaller()
    {
        return this.caller;
    }

    byte getStatus()
    {
        return this.status;
    }

    /**
     * Returns the member that handled the proxy invocation.
     */
    public ClusterMember getAddressee()
    {
        return this.addressee;
    }

    public Object getValue()
    {
        return this.value;
    }

    public Throwable getException()
    {
        return this.exception;
    }

    public String toString()
    {
        return new StringBuffer()
            .append("caller=")
            .append(this.caller)
            .append(", addressee=")
            .append(this.addressee)
            .append(", status=")
            .append(toString(this.status))
            .append(", value=")
            .append(this.value)
            .append(", exception=")
            .append(this.exception)
            .toString();
    }

    /**
     * Codes outside the known set fall through to their decimal text, so a status of 7 prints as
     * "7".
     */
    static String toString(byte status)
    {
        switch (status) {
        case OK:                 return "OK";
        case DISPATCHER_CLOSED:  return "DISPATCHER_CLOSED";
        case WRONG_ADDRESS:      return "WRONG_ADDRESS";
        case MANAGER_NOT_FOUND:  return "MANAGER_NOT_FOUND";
        case SERVER_NOT_FOUND:   return "SERVER_NOT_FOUND";
        default:                 return String.valueOf(status);
        }
    }
}
