package com.lansadex.content.data;

import java.io.Serializable;

/**
 * A family of objects.
 */

public
interface Family
	extends Serializable
{
	/**
	 * Gets the family name. Values returned by this
	 * method uniquely identify the family.
	 *
	 * @return The family's name.
	 */

	public
	String getFamilyName ();

	/**
	 * Redeclared so implementations compare by family rather than identity; hashCode must agree.
	 */
	public
	boolean equals (Object other);

	public
	int hashCode ();
}
