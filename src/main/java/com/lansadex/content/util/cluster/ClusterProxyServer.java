/*
 * Runs an incoming remote proxy call against a local implementation object by reflection and wraps
 * the outcome in a ClusterProxyResult. While invoke runs, the caller member sits in a ThreadLocal
 * and the content system locale is switched to the message's locale. Both are restored in a
 * finally block, so getCaller and isLocalCall only see a caller on the thread that is running
 * invoke. Exceptions raised by the target are unwrapped, converted through
 * ClusterProxyException.getException and returned inside the result rather than thrown.
 */
package com.lansadex.content.util.cluster;

import com.lansadex.content.ContentSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server side implementation of remote proxy invocations.
 *
 */
public class ClusterProxyServer
{
    /**
     * Holds the class object used to name the logger. It is filled lazily by the log initializer
     * below.
     */
    static Class clusterProxyServerClass;

	/** Log */
    private static final Log log = LogFactory.getLog(clusterProxyServerClass == null ? 
    								(clusterProxyServerClass = classForName("com.lansadex.content.util.cluster.ClusterProxyServer")) : clusterProxyServerClass);
	
    private final ClusterProxyManager manager;
    private final Class interfaceClass;
    private final Object implementation;
    /**
     * Kept per thread, so concurrent invocations on the same server each see their own caller.
     */
    private final ThreadLocal threadCaller = new ThreadLocal();

    ClusterProxyServer(final ClusterProxyManager manager, 
                       final Class interfaceClass, 
                       final Object implementation)
    {
        this.manager = manager;
        this.interfaceClass = interfaceClass;
        this.implementation = implementation;
    }

    public ClusterProxyManager getManager()
    {
        return this.manager;
    }

    public Class getInterface()
    {
        return interfaceClass;
    }

    public Object getImplementation()
    {
        return this.implementation;
    }

    /**
     * Returns the cluster address of the member that initiated the current call, or 
     * null if not being called in the context of a remote proxy invocation.
     */
    public ClusterMember getCaller()
    {
        return (ClusterMember)this.threadCaller.get();
    }

    /**
     * Returns true if the current remote call was initiated locally.
     * @see #getCaller()
     */
    public boolean isLocalCall()
    {
        // With no invocation running on this thread, caller is null and the answer is false.
        final ClusterMember caller = getCaller();
        final ClusterMember local = getManager().getLocalMember();

        return (caller != null &&
                caller.equals(local));
    }

    ClusterProxyResult invoke(final ClusterMember caller, 
                              final ClusterMember addressee,
                              final ClusterProxyMessage message) 
        throws Throwable
    {
        // Saves this thread's locale so the finally block can put it back. The target runs under
        // the sender's locale.
        final Locale locale = ContentSystem.getLocale();
        ContentSystem.setLocale(message.locale);
        this.threadCaller.set(caller);

        try {
            // Look up the method on its declaring class and make it
            // accessible for reflective invocation.
            final Method method = message.
                declaringClass.
                getDeclaredMethod(message.methodName, message.parameterTypes);

            method.setAccessible(true);

            Object value = null;
            Throwable exception = null;

            try {
                value = method.invoke(this.implementation,
                                      message.args);
            }
            // Unwrap the exception so that it directly matches
            // the throws definition on the interface.
            catch (final InvocationTargetException e) {
                // The cause is what the target method actually threw.
                exception = ClusterProxyException.getException(e.getCause());
            }
            catch (final ExceptionInInitializerError e) {
                // A static initializer failed during the call, so its cause is reported instead of
                // the error wrapper.
                exception = ClusterProxyException.getException(e.getCause());
            }
            catch (final Throwable e) {
                // Failures of the reflective call itself, such as bad arguments or access errors,
                // are reported through the same conversion.
                exception = ClusterProxyException.getException(e);
            }

            final ClusterProxyResult result = 
                new ClusterProxyResult(caller,
                                       addressee,
                                       value,
                                       exception);

            // When there is an exception, it is passed to the logger separately so that its stack
            // trace is logged.
            if (log.isDebugEnabled()) {
                if (exception == null) {
                    log.debug(new StringBuffer()
                              .append("Proxy result=")
                              .append(string(result))
                              .toString());
                }
                else {
                    log.debug(new StringBuffer()
                              .append("Proxy result=")
                              .append(string(result))
                              .toString(),
                              exception);
                }
            }

            return result;
        }
        finally {
            // Cleared so that a thread reused later does not report a stale caller.
            this.threadCaller.set(null);
            ContentSystem.setLocale(locale);
        }
    }

    /**
     * String.valueOf runs the object's own toString, which may throw. A failure there is rendered
     * as text so that debug logging cannot break the call.
     */
    private static String string(final Object value)
    {
        try {
            return String.valueOf(value);
        }
        catch (final Throwable t) {
            return new StringBuffer()
                .append("<inaccessible:")
                .append(t)
                .append(">")
                .toString();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so this can be called from
     * static field initializers.
     */
    static Class classForName(final String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(final ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
