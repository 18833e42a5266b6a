/*
 * Portal group read from a PortalGroupDAO, identified by its numeric id for hashing and equality.
 * validate checks the id and UUID on their own, and validate(other) compares every field against
 * an expected group.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.PortalGroupDAO;

public class DbPortalGroup
	extends DbObject
{
	public int id;
	public String uuid;
	public String name;
	public String description;

	public DbPortalGroup()
	{
		this(-1);
	}

	public DbPortalGroup(int id)
	{
		this.id = id;
	}

	public int hashCode()
	{
		return this.id;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof DbPortalGroup)) return false;
		DbPortalGroup other = (DbPortalGroup)o;
		return other.id == this.id;
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		PortalGroupDAO dao = (PortalGroupDAO)daoO;
		this.id = dao.getId();
		this.uuid = dao.getUUID();
		// Strips one pair of braces from the UUID, e.g. "{abc}" becomes "abc"; without both
		// braces, the value is kept as read.
		int oBraceIndex = this.uuid.indexOf("{");
		int cBraceIndex = this.uuid.indexOf("}");
		if (oBraceIndex != -1 && cBraceIndex != -1)
			this.uuid = this.uuid.substring(oBraceIndex + 1, cBraceIndex);
		this.name = dao.getName();
		this.description = dao.getDescription();
	}

	public void validate()
		throws IllegalArgumentException
	{
		// With validation switched off, nothing is checked.
		if (!VALIDATE) return;
		if (!validId(this.id))
		{
			throw new IllegalArgumentException("Invalid id: this=" + this);
		}
        if (!validUuid(this.uuid))
        {
			throw new IllegalArgumentException("Invalid uuid: this=" + this);
        }
	}

	public void validate(DbObject other)
		throws IllegalArgumentException
    {
		// Both groups must pass validate before their fields are compared, and other must be a
		// DbPortalGroup or the cast throws.
		super.validate(other);
        DbPortalGroup o = (DbPortalGroup)other;

		if (this.id != o.id)
		{
			throw new IllegalArgumentException("id != expected.id: this=" + this + ", expected=" + o);
		}
		if (!equal(uuid, o.uuid))
		{
			throw new IllegalArgumentException("uuid != expected.uuid: this=" + this + ", expected=" + o);
		}
		if (!equal(name, o.name))
		{
			throw new IllegalArgumentException("name != expected.name: this=" + this + ", expected=" + o);
		}
		if (!equal(description, o.description))
		{
			throw new IllegalArgumentException("description != expected.description: this=" + this + ", expected=" + o);
		}
	}
}
