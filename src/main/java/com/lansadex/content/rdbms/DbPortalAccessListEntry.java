/*
 * Value object for one portal access list entry. Equality requires id, classId and accessLevel to
 * all match, and an object of another type compares unequal through the caught ClassCastException.
 */
package com.lansadex.content.rdbms;

public class DbPortalAccessListEntry 
extends DbObject {
	public int id;
	public int classId;
	public int accessLevel;

	public DbPortalAccessListEntry(int id, int classId, int accessLevel)
	{
		this.id = id;
		this.classId = classId;
		this.accessLevel = accessLevel;
	}
	public boolean equals(Object obj)
	{
		try
		{
			DbPortalAccessListEntry other = (DbPortalAccessListEntry)obj;
			return (other.id == this.id && other.classId == this.classId && other.accessLevel == this.accessLevel);
		}
		catch(ClassCastException e)
		{
			return false;
		}
	}
}
