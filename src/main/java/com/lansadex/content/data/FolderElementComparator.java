/*
 * Marks a Comparator meant for ordering folder contents; it restates compare without adding
 * methods.
 */
package com.lansadex.content.data;

import java.util.Comparator;

public
interface FolderElementComparator
	extends Comparator
{
	public
	int compare (Object o1, Object o2);
}
