package com.lansadex.content.rdbms;

/**
 * Abstract Class for an object containing a Content item and a version.
 * Usage rules:
 *   All data members public.
 *   May be subclassed to define additional data members.
 */
public abstract class DbVersion extends DbObject
{
				/**
	 * Distinguished version numbers.
	 */
	public static final int
		INVALID = -1, // invalid version #
		ACTIVE = 0;	// active version #

	/**
	 * Never null after either constructor unless null is passed; validate() rejects a null
	 * content.
	 */
	public DbDirectoryItem content; // content object.
	
	/**
	 * Default constructor, content is a new default-initialized directory item.
	 */
	DbVersion()
	{
		content = new DbDirectoryItem();
	}
	
	/**
	 * Fully initializing constructor.
	 * @param t content
	 */
	DbVersion(DbDirectoryItem t)
	{
		content = t;
	}

	/**
	 * Tests "this" for validity.
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate()
	{
		if (!VALIDATE) return;
		if (content == null) throw new IllegalArgumentException("content == null: this=" + this);
		content.validate();
	}

				/**
	 * Tests a passed DbObject for equality with "this".
	 * @param o to compare with "this"
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate(DbObject o) throws IllegalArgumentException
	{
		super.validate(o);
		DbVersion t = (DbVersion) o;
		// content is not null-checked here, so a null content throws NullPointerException.
		content.validate(t.content);
	}

				/**
	 * Tests a passed version number for validity.
	 * @param version version number to test
	 */
	public static boolean validVersion(int version)
	{
		// Only positive numbers count; ACTIVE (0) and INVALID (-1) are rejected.
		return version > ACTIVE;
	}

	/**
	 * Tests a passed version number for validity including the distinguished
	 * ACTIVE value.
	 * @param version version number to test
	 */
	public static boolean validOrActiveVersion(int version)
	{
		// Accepts 0 and above, so ACTIVE passes and every negative number fails.
		return version == ACTIVE || version > ACTIVE;
	}

	/**
	 * Tests a passed version number for validity, including the distinguished
	 * ACTIVE or INVALID values.
	 * @param version version number to test
	 */
	public static boolean validActiveOrNullVersion(int version)
	{
		// Accepts -1 and above, so -1, 0 and 5 pass while -2 fails.
		return version == ACTIVE || version == INVALID || version > ACTIVE;
	}
}
