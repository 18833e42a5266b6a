package com.lansadex.content.data.util;

import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.data.Site;
import com.lansadex.remote.prc.Alignment;
import com.lansadex.remote.prc.IObjectManager;
import com.lansadex.remote.prc.IObjectQuery;
import com.lansadex.remote.prc.IObjectQueryRow;
import com.lansadex.remote.prc.IPortlet;
import com.lansadex.remote.prc.IPortletManager;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.ObjectClass;
import com.lansadex.remote.prc.PortalException;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
**	PortletGenerator is responsible for creating a portlet of several types.
**/
public class PortletGenerator
{
	/**
	 * These integer codes are the values accepted by getPortletTemplate and getPortletName. NONE
	 * maps to no template and no name.
	 */
	public static final class ContentPortletType
	{
		/** none */
		public static final int NONE = 0;
		/** directory */
		public static final int DIRECTORY = 1;
		/** list */
		public static final int LIST = 2;
		/** text */
		public static final int TEXT = 3;
	}

	private static final Log LOG = LogFactory.getLog( PortletGenerator.class );

//***************
//*** Methods ***
//***************

	/**
	**	Maps a portlet type to a content portlet type; no mapping is defined, so this is always null.
	*/
	public static String getContentPortletType( int portletType )
	{
		String contentPortletType = null;
		return contentPortletType;
	}

	/**
	**	Public interface for Portal to create a portlet.
	*/
	public static Object createContentPortlet( int contentPortletType, int templateID, Site site, String portletName )
	{
		throw new NotImplementedYetException( "ABC: Fix this" );
	}

	/**
	**	Find a portlet template in the portal repository by name, based on the portlet type.
	*/
	public static IObjectQueryRow getPortletTemplate( int contentPortletType, IRemoteSession portalSession )
		throws MalformedURLException, PortalException, RemoteException
	{
		String portletTemplateName = null;
		
		// Unknown types, including NONE, leave the name null, and the method then returns null
		// without touching the portal session.
		switch( contentPortletType )
		{
			case ContentPortletType.DIRECTORY:
				portletTemplateName = "Directory Portlet";
				break;
			case ContentPortletType.LIST:
				portletTemplateName = "News Portlet";
				break;
			case ContentPortletType.TEXT:
				portletTemplateName = "Announcement Portlet";
				break;
		}

		if ( portletTemplateName == null )
		{
			return null;
		}
		
		IObjectManager portletTemplateObjMgr = portalSession.getObjectManager( ObjectClass.PortletTemplate );
		IObjectQuery portletTemplateList = portletTemplateObjMgr.queryObjects();

		// Returns null when no template name matches.
		for ( int index = 0; index < portletTemplateList.getRowCount(); index++ )
		{
			IObjectQueryRow portletTemplateRow = portletTemplateList.getRow( index );
			
			LOG.debug( "existing portletTemplate = " + portletTemplateRow.getName() );

			// A substring match is used, so a template whose name only contains the target, for
			// example "My News Portlet", also matches. The first such row in query order wins.
			if( portletTemplateRow.getName().lastIndexOf( portletTemplateName ) != -1 )
			{
				 LOG.debug( "portletTemplate = " + portletTemplateRow.getName() );
				 LOG.debug( "parent folder id = " + portletTemplateRow.getParentFolderID() );
				return portletTemplateRow;
			}
		}

		return null;
	}

	
	/**
	**	Determine what to call the portlet based on the portlet type.
	*/
	public static String getPortletName( int contentPortletType )
	{
		String name = null;

		// Unknown types, including NONE, return null, so callers must handle a null name.
		switch( contentPortletType )
		{
			case ContentPortletType.DIRECTORY:
				name = "Directory";
				break;
			case ContentPortletType.LIST:
				name = "News";
				break;
			case ContentPortletType.TEXT:
				name = "Text";
				break;
		}

		return name;
	}

	/**
	**	Create a new portal portlet based on a template with the specified data.
	*/
	public static IPortlet createPortalPortlet( int parentFolderID, int templateID, String portletName, 
											   String portletDescription, IPortletManager portletMgr ) 
		throws MalformedURLException, PortalException, RemoteException
	{
		// The instance is created from the template before the name, description and alignment are
		// set. None of these values persist until save() is called.
		IPortlet portlet = portletMgr.createPortletInstance( parentFolderID, templateID );
		
		
		portlet.setName( portletName );
		portlet.setDescription( portletDescription );
		portlet.setAlignment( Alignment.Narrow );
		
		LOG.debug( "creating a portlet " );
		LOG.debug( "portlet name = " + portlet.getName() );
		LOG.debug( "portlet description = " + portlet.getDescription() );
		
		// Without this call the name, description and alignment set above are not persisted.
		portlet.save();
		
		return portlet;
	}
	
	
}
