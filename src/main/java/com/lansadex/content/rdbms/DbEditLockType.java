/*
 * Fixed set of four edit-lock kinds, each with a name and a number. The private constructor
 * registers each instance under its uppercase name, its decimal string and its Integer value.
 * getType uses these maps to find the single shared instance.
 */
package com.lansadex.content.rdbms;

import com.lansadex.util.DeeplyCloneable;

import java.util.HashMap;
import java.util.Map;

public final class DbEditLockType implements DeeplyCloneable
{
	/**
	 * The maps must be declared before the constants, because static initializers run in text
	 * order and the constructors write into them.
	 */
	private final static Map names = new HashMap();
	private final static Map values = new HashMap();

	private final String name;
	private final int value;

	public final static DbEditLockType
		REFERENCE = new DbEditLockType("REFERENCE",0),
		READ = new DbEditLockType("READ",1),
		EDIT = new DbEditLockType("EDIT",2),
		DELETE = new DbEditLockType("DELETE",3);

	private DbEditLockType(String t_name, int t_value)
	{
		name = t_name;
		value = t_value;

		// Because of this key, getType("2") also returns EDIT.
		names. put(name.toUpperCase(),          this);
		names. put(Integer. toString(value),    this);
		values.put(new Integer(value),          this);
	}
	
	public String getName()
	{ return name; }

	public int getValue()
	{ return value; }

	/**
	 * Identity comparison is enough because only the four constants can exist.
	 */
	public boolean equals(Object o)
	{ return (o == this); }

	public int hashCode()
	{ return (value); }

	public Object clone() // ALL objects are immutable.
	{ return(this); }

	public String toString()
	{ return(name); }

	public static DbEditLockType getType(String name)
		throws IllegalArgumentException
	{
		// The lookup ignores case, so "edit" finds EDIT; a null name throws NullPointerException.
		DbEditLockType type = (DbEditLockType)names.get(name.toUpperCase());
		if (type == null)
			throw (new IllegalArgumentException
				("Invalid name: "+name));
		else
			return (type);
	}

	public static DbEditLockType getType(int value)
		throws IllegalArgumentException
	{
		DbEditLockType type = (DbEditLockType)values.get(new Integer(value));
		if (type == null)
			throw (new IllegalArgumentException
				("Invalid value: "+value));
		else
			return (type);
	}
}
