package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.ContentRuntimeException;

import java.lang.reflect.Constructor;

/**
 * A very simple, low-level object generation class: it picks a declared
 * constructor of the given class that accepts the given arguments and
 * invokes it on every call to generate().
 */
class Generator {
	/**
	 * The first declared constructor whose parameter types accept the runtime classes of parms is
	 * chosen, in the order getDeclaredConstructors returns them. A null entry in parms throws
	 * NullPointerException, and a constructor with a primitive parameter never matches, because
	 * isAssignableFrom is false for a primitive type and a wrapper class.
	 */
	public Generator(Class cls, Object[] parms) {
		Constructor[] constructors = cls.getDeclaredConstructors();
		Class[] parmClasses = new Class[parms.length];
		for (int i = 0; i < parms.length; i++) {
			parmClasses[i] = parms[i].getClass();
		}
		for (int i = 0; i < constructors.length; i++) {
			Constructor cons = constructors[i];
			Class[] consClasses = cons.getParameterTypes();
			if (consClasses.length != parmClasses.length) {
				continue;
			}
			
			boolean matches = true;
			for (int icls = 0; icls < consClasses.length; icls++) {
				if (!consClasses[icls].isAssignableFrom(parmClasses[icls])) {
					matches = false;
					break;
				}
			}
			if (!matches) {
				continue;
			}
			
			constructor = cons;
			break;
		}
		if (null == constructor) {
			throw new IllegalArgumentException(
				"Generator: No suitable constructors found");
		}
		// The array is cloned so later changes by the caller to its own array do not change what
		// generate passes; the elements themselves are shared.
		this.parms = parms.clone();
	}
	
	public Generator(Class cls) {
	    this(cls, new Object[0]);
	}
	
	Object generate() {
	    try {
	        // All reflection failures, including an exception thrown by the constructor itself,
	        // come back wrapped in ContentRuntimeException.
	        return constructor.newInstance(parms);
	    }
	    catch (Exception e) {
	        throw new ContentRuntimeException(
	                "generator failure", e);
	    }
	}
	
	private Constructor constructor;
	private Object[] parms;
}
