/*
 * Portal user read from a PortalUserDAO, carrying id, UUID, name, description and login name.
 * Hashing and equality use only the id, and an object of another type is unequal through the
 * caught ClassCastException. validate checks the id and UUID when validation is on, and
 * validate(other) then requires every field to match an expected user.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.PortalUserDAO;

public class DbPortalUser
	extends DbObject
{
	public int id;
	public String uuid;
	public String name;
	public String description;
	public String loginName;

	public DbPortalUser()
	{
		this(-1);
	}

	public DbPortalUser(int id)
	{
		this.id = id;
	}

	public int hashCode()
	{
		return this.id;
	}

	public boolean equals(Object o)
	{
		try
		{
			DbPortalUser other = (DbPortalUser)o;
			return other.id == this.id;
		}
		catch(ClassCastException e)
		{
			return false;
		}
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		PortalUserDAO dao = (PortalUserDAO)daoO;
		this.id = dao.getId();
		this.uuid = dao.getUUID();
		// Keeps only the text between the first '{' and the first '}', e.g. "{abc}" becomes "abc";
		// a UUID lacking either brace is stored unchanged.
		int oBraceIndex = uuid.indexOf("{");
		int cBraceIndex = uuid.indexOf("}");
		if (oBraceIndex != -1 && cBraceIndex != -1)
			uuid = uuid.substring(oBraceIndex + 1, cBraceIndex);
		this.name = dao.getName();
		this.description = dao.getDescription();
		this.loginName = dao.getLoginName();
	}

	public void validate()
		throws IllegalArgumentException
	{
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
		// Both users are validated first, so a bad id or UUID fails before any field comparison.
		super.validate(other);
        DbPortalUser o = (DbPortalUser)other;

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
		// The login name must match as well, in addition to the fields the group check compares.
		if (!equal(loginName, o.loginName))
		{
			throw new IllegalArgumentException("loginName != expected.loginName: this=" + this + ", expected=" + o);
		}
	}
}
