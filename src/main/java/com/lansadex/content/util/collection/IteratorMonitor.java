/*
 * Wraps an Iterator so that each remove call tells the listener, with the stored monitor and
 * argument, after the wrapped iterator has removed the element.
 */
package com.lansadex.content.util.collection;

import java.util.Iterator;

public class IteratorMonitor extends IteratorDelegate {
    
    private final UpdateMonitor monitor;
    private final UpdateListener listener;
    private final Object        argument;
    
    public IteratorMonitor(UpdateMonitor monitor,
                           UpdateListener listener,
                           Object         argument,
                           Iterator       iterator) {
        super(iterator);
        this.monitor = monitor;
        this.listener = listener;
        this.argument = argument;
    }
    
    public void remove() {
        // If the wrapped remove throws, the listener is not called.
        iterator.remove();
        listener.updated(monitor, argument);
    }
}
