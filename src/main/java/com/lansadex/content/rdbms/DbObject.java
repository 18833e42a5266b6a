/*
 * Base for the database value objects. It defines the DAO assignment hooks, which throw
 * UnsupportedOperationException unless a subclass overrides them. It also provides validation and
 * the id, UUID and equality helpers the subclasses use. Cloning and toString both work through
 * shared utilities, scoped to the fields declared from the runtime class up to DbObject.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.rdbms.impl.RdbmsBase;
import com.lansadex.content.rdbms.impl.RdbmsOperation;
import com.lansadex.content.rdbms.types.Type;
import com.lansadex.content.util.CloneAgent;
import com.lansadex.content.util.ToString;
import com.lansadex.content.util.UUID;
import com.lansadex.util.DeeplyCloneable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DbObject
	implements
		DeeplyCloneable
{
	/**
	 * Copied from Rdbms.VALIDATE; subclasses return early from validate when it is false.
	 */
	public final static boolean VALIDATE = Rdbms.VALIDATE;

	public DbObject()
	{
	}

	public void assignToDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public void assignFromDAOA(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public Object clone()
	{
		try
		{
			// Object.clone makes a shallow copy first, then the shared clone agent processes the
			// fields declared from the runtime class up to DbObject.
			return cloneAgent.cloneFields(this, super.clone(), this.getClass(), dbObjectClass == null ? (dbObjectClass = loadClass("com.lansadex.content.rdbms.DbObject")) : dbObjectClass);
		}
		catch (CloneNotSupportedException cnse)
		{
			throw new ContentRuntimeException(cnse);
		}
	}

	public String toString()
	{
		return ToString.toString(this, this.getClass(), dbObjectClass == null ? (dbObjectClass = loadClass("com.lansadex.content.rdbms.DbObject")) : dbObjectClass);
	}

	public void validate()
		throws IllegalArgumentException
    {
    }

	/**
	 * Checks this object and then the other one; subclasses call this before comparing field by
	 * field.
	 */
	public void validate(DbObject other)
		throws IllegalArgumentException
    {
		this.validate();
        other.validate();
	}

	public static boolean validId(int id)
	{
		return id > 0;
	}

	public static boolean validUuid(String uuid)
	{
		return UUID.isValid(UUID.normalize(uuid));
	}

	/**
	 * Works like validId but also accepts -1 for an unset id: 5 and -1 pass, while 0 and -2 fail.
	 */
	public static boolean validOrNullId(int id)
	{
		return id > 0 || id == -1;
	}

	/**
	 * A null collection fails, an empty one passes, and any element that is not a positive Integer
	 * fails.
	 */
	public static boolean validIds(Collection ids)
	{
		if (ids == null) return false;
		Iterator it = ids.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if (!(obj instanceof Integer)) return false;
			Integer directoryId = (Integer)obj;
			if (!DbObject.validId(directoryId))	return false;
		}
		return true;
	}

	/**
	 * Both the keys and the values must be positive Integer ids.
	 */
	public static boolean validIds(Map ids)
	{
		if (ids == null) return false;
		if (!validIds(ids.keySet())) return false;
		if (!validIds(ids.values())) return false;
		return true;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equal(Object o1, Object o2)
	{
		if (o1 == null) return o2 == null;
		return o1.equals(o2);
	}

	public static boolean equal(byte[] o1, byte[] o2)
	{
		if (o1 == null) return o2 == null;
		return Arrays.equals(o1, o2);
	}

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	/**
	 * Represents the context in which DAO <=> DbObject
	 * assignment occurs.
	 */
	public interface DAOContext
	{
		RdbmsBase getBase();
		Type getType();
		RdbmsOperation getOperation();
	}

	protected final static CloneAgent cloneAgent = new CloneAgent();
    static Class dbObjectClass;
}
