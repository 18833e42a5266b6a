/*
 * Identifies a portal object by a class id and an object id, and converts to and from a uuid
 * through the site's portal toolbox. The uuid is the portable form: exportDocument writes it as an
 * XML attribute, importDocument resolves it back, and Java serialization carries it beside the
 * ints so that a deserialized id is re-resolved against current data. Equality and hashing use
 * only the two ints, and createPortalId chooses a typed subclass for three class ids.
 */
package com.lansadex.content.util.portal;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

public class PortalId implements Serializable
{
	public int classId = 0;
	public int objectId = 0;

	// only set while serializing, so the id can be resolved again by uuid
	private String uuid = null;

	public PortalId()
	{
	}

    public PortalId(int classId, int objectId)
    {
		this.classId = classId;
		this.objectId = objectId;
    }

    public String getUUID() throws DataException
    {
        return DataAccess.getSite().getPortalToolbox().getPortalUUID(this);
    }

	public static PortalId getPortalId(String uuid) throws DataException
    {
        return DataAccess.getSite().getPortalToolbox().getPortalId(uuid);
    }
	
    public static PortalId parsePortalId(int classId, String objectId)
    {
		try
		{
			return new PortalId(classId, Integer.parseInt(objectId));
		}
		catch (NumberFormatException x)
		{
			// Non-numeric or null text gives objectId 0 while keeping the given classId.
			return new PortalId(classId, 0);
		}
    }
    
	public Document exportDocument() throws DataException
	{
		Document document = DocumentFactory.getInstance().createDocument();
		document.addElement("object").addAttribute("uuid", getUUID());
		return document;
	}
	public static PortalId importDocument(Document document) throws DataException
	{
		return getPortalId(document.getRootElement().attributeValue("uuid"));
	}

	/**
	 * The uuid is looked up just before the default write so the stream carries it. A failed
	 * lookup writes null and only the ints, and the finally block clears the field so the live
	 * object never keeps it.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		try
		{
			uuid = getUUID();
		}
		catch (Exception x)
		{
			uuid = null;
		}
		try
		{
			s.defaultWriteObject();
		}
		finally
		{
			uuid = null;
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		try
		{
			s.defaultReadObject();
			// A null uuid, written when the lookup failed at write time, keeps the serialized ints
			// unchanged.
			if (uuid != null)
			{
				try
				{
					// If the lookup fails, the exception is swallowed and the serialized ints
					// stand; the subclass of this object is never changed.
					PortalId portalId = getPortalId(uuid);
					classId = portalId.classId;
					objectId = portalId.objectId;
				}
				catch (Exception e)
				{
				}
			}
		}
		finally
		{
			uuid = null;
		}
	}

	static final long serialVersionUID = -6139821528199619332L; 

	/**
	 * The runtime class is ignored, so CommunityId(200) equals PortalId(512, 200). A null argument
	 * throws a NullPointerException and a non-PortalId throws a ClassCastException, and both are
	 * caught to return false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			PortalId id = (PortalId)o;
			return (id.classId == this.classId) && (id.objectId == this.objectId);
		}
		catch (Throwable x)
		{
			return false;
		}
	}

	public int hashCode()
	{
		// Consistent with equals because it uses the same two ints; for example, classId 512 and
		// objectId 200 give 33554432 + 200 = 33554632.
		return (classId << 16) + objectId;
	}

	public String toString()
	{
		return new StringBuffer().append("{classId=").append(classId).append(", objectId=").append(objectId).append('}').toString();
	}

    public static PortalId createPortalId(int classId, int objectId)
    {
		PortalId id;
		// 43, 61 and 512 produce typed subclasses, while every other class id produces a plain
		// PortalId with the same two ints.
		switch (classId)
		{
            case PT_CLASSIDS.PT_GADGET_ID:
	            id = new PortletId(objectId);
				break;
            case PT_CLASSIDS.PT_GADGETTEMPLATE_ID:
	            id = new PortletTemplateId(objectId);
				break;
            case PT_CLASSIDS.PT_COMMUNITY_ID:
	            id = new CommunityId(objectId);
				break;
			default:
		        id = new PortalId(classId, objectId);
		        break;
		}
		return id;
    }

	public static void main(String[] args) throws Exception
	{
   		ContentSystem.startup();
   		
   		PortalId id = new PortalId(PT_CLASSIDS.PT_USER_ID, 1);
   		ContentSystem.out.println(id);

   		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   		ObjectOutputStream stream = new ObjectOutputStream(bytes);
   		stream.writeObject(id);
   		stream.flush();
   		stream.close();
   		
   		ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
   		ObjectInputStream is = new ObjectInputStream(input);
   		id = (PortalId)is.readObject();
   		is.close();
   		
   		ContentSystem.out.println(id);
	}
	
}
