package com.lansadex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an intermediate layer for containing a stack
 * of Objects.
 *  - <code>pop()</code> raises an exception on empty stack
 *  - additional methods for typecast convenience
 */
public class ObjectStack {
    /** Push an object onto the stack */
    public void push(Object obj) {
        // The top of the stack is index 0, so each push shifts every element in the list.
        list.add(0, obj);
	}
    /** Remove the top object from the stack */
    public Object pop() {
        return list.remove(0);
    }
    /** Pop an array of several objects off the stack; 
     * raises an exception on underflow */
    public Object[] popSeveral(int n) {
    	if (n > size())
    		throw new IndexOutOfBoundsException("ObjectStack.popSeveral("+n+"): only "+
    			size()+" values on stack");
    	Object[] result = new Object[n];
    	// Filled from the end, so result[0] holds the deepest of the n popped values and the last
    	// element holds the former top.
    	for (int i = n-1; i >= 0; i--) {
    		result[i] = pop();
    	}
    	return result;
    }
    /** Return an object from the stack without removing it; 
     * index is counted from 0 to size()-1 (top to bottom of stack) */
    public Object peek(int i) {
    	return list.get(i);
    }
    /** Pop a number off the stack, as a double; NaN if not a number */
    public double popDouble() {
	    // Tries Number, then a numeric String, then Boolean (true gives 1, false gives 0).
	    // Anything else yields NaN, and the value is still popped.
	    double result = Double.NaN;
	    Object obj = pop();
	    try {
	        result = ((Number)obj).doubleValue();
	    }
	    catch (ClassCastException ce) {
	        try {
	            result = Double.parseDouble((String)obj);
	        }
	        catch (Exception e) {
	            try {
	                result = ((Boolean)obj).booleanValue() ? 1 : 0;
	            }
	            catch (ClassCastException cce) {
	            }
	        }
	    }
	    return result;
	}
	/** Pop a string off the stack; stringifies (as Java does) if necessary */
    public String popString() {
        Object obj = pop();
        String result;
    	try {
    		// convert integer-valued numbers to integer strings
	        long ln = ((Number)obj).longValue();
	        // Integral values print without a fraction, so 3.0 gives "3" and 3.5 gives "3.5".
	        if (ln == ((Number)obj).doubleValue())
				result = Long.toString(ln);
			else
	        	result = obj.toString();
	    }
	    catch (ClassCastException ce) {
	    	result = obj.toString();
	    }
	    return result;
	}
    /** Returns the number of values on the stack */
    public int size() {
        return list.size();
    }
    /** Returns the number of values on the stack */
    public int getDepth() {
        return list.size();
    }
    /** Restore stack to specified depth */
    public void restoreDepth(int depth) {
        // Removes entries from the top until depth remain. A depth larger than size() makes the
        // range negative and throws.
        list.subList(0, list.size()-depth).clear();
    }
    
    /** Return a string representing the entire stack */
    public String toString() { return list.toString(); }
    
    List list = new ArrayList(30);
    
}
