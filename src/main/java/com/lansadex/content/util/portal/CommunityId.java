/*
 * Portal id fixed to the community class id, with uuid lookup, parsing and XML export that mirror
 * PortalId's. Serialization goes through PortalId's writeObject and readObject, and main exercises
 * that round trip, pausing between write and read so the stored row can be edited.
 */
package com.lansadex.content.util.portal;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

public class CommunityId extends PortalId implements Serializable
{
    static final long serialVersionUID = -5371075567005226202L; 
	public CommunityId()
	{
		// objectId keeps PortalId's default of 0.
		this.classId = PT_CLASSIDS.PT_COMMUNITY_ID;
	}
    public CommunityId(int objectId)
    {
        super(PT_CLASSIDS.PT_COMMUNITY_ID, objectId);
    }
    
    public static CommunityId getCommunityId(String uuid) throws DataException
    {
        // Only objectId is taken from the looked-up id, so the result is a community id even if
        // the uuid resolves to another class.
        return new CommunityId(DataAccess.getSite().getPortalToolbox().getPortalId(uuid).objectId);
    }
    public static CommunityId parseCommunityId(String communityId)
    {
		try
		{
			return new CommunityId(Integer.parseInt(communityId));
		}
		catch (NumberFormatException x)
		{
			// Non-numeric or null text, e.g. "abc", gives objectId 0 rather than an exception.
			return new CommunityId();
		}
    }

    public Document exportDocument() throws DataException
    {
		Document document = DocumentFactory.getInstance().createDocument();
		// The root element is "community", but importDocument reads only the uuid attribute of
		// whatever root it receives.
		document.addElement("community").addAttribute("uuid", getUUID());
		return document;
    }
	public static PortalId importDocument(Document document) throws DataException
	{
		return getCommunityId(document.getRootElement().attributeValue("uuid"));
	}

	public static void main(String[] args) throws Exception
	{
   		ContentSystem.startup();
   		
   		CommunityId id = new CommunityId(200);
   		ContentSystem.out.println(id);

   		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   		ObjectOutputStream stream = new ObjectOutputStream(bytes);
   		stream.writeObject(id);
   		stream.flush();
   		stream.close();
   		
   		ContentSystem.out.println("Change the community id in PTMIGRATION where CLASSID=" + id.classId + " and OBJECTID=" + id.objectId + " and press enter...");
   		System.in.read();

   		ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
   		ObjectInputStream is = new ObjectInputStream(input);
   		// PortalId.readObject may have replaced the ids by resolving the stored uuid, so this
   		// print can differ from the first one.
   		id = (CommunityId)is.readObject();
   		is.close();
   		
   		ContentSystem.out.println(id);
	}
	
}
