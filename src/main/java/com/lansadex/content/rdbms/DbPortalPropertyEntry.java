/*
 * Describes one portal property by id, type, name and language. Equality compares only id and
 * type, so entries that differ just in name or lang are equal.
 */
package com.lansadex.content.rdbms;

public class DbPortalPropertyEntry
	extends DbObject
{
	public int id;
	public int type;
	public String name;
	public String lang;

	public DbPortalPropertyEntry(int id, int type, String name, String lang)
	{
		this.id = id;
		this.type = type;
		this.name = name;
		this.lang = lang;
	}

	public boolean equals(Object o)
	{
		try
		{
			DbPortalPropertyEntry other = (DbPortalPropertyEntry)o;
			return other.id == this.id && other.type == this.type;
		}
		catch(ClassCastException e)
		{
			return false;
		}
	}
}
