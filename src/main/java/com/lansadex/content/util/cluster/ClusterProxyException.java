package com.lansadex.content.util.cluster;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Failure of the cluster itself or of a remote proxy invocation.
 */
public class ClusterProxyException extends RuntimeException {
    private static final long serialVersionUID = -2978130530745711286L;

    public ClusterProxyException(String message) {
        super(message);
    }

    public ClusterProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Unwraps reflection wrappers down to the exception the implementation threw, which then
     * matches the throws clause of the interface. A failure of the reflective call itself, a
     * checked exception the interface does not declare, is wrapped in a ClusterProxyException.
     */
    static Throwable getException(Throwable exception) {
        // Loops because wrappers can nest, such as an InvocationTargetException around an
        // UndeclaredThrowableException. A wrapper without a cause stops the loop and is returned
        // itself.
        while ((exception instanceof InvocationTargetException || exception instanceof UndeclaredThrowableException ||
                exception instanceof ExceptionInInitializerError) && exception.getCause() != null)
            exception = exception.getCause();
        // Reached only when the argument was null, since the loop never moves to a null cause.
        if (exception == null)
            return new ClusterProxyException("Proxy invocation failed");
        if (exception instanceof ReflectiveOperationException)
            return new ClusterProxyException("Proxy invocation failed", exception);
        return exception;
    }
}
