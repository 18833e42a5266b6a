/*
 * Cloneable type whose clone is public and throws no checked exception.
 */
package com.lansadex.util;

public interface PubliclyCloneable extends Cloneable {
	Object clone();
}
