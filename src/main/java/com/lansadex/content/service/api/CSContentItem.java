package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Encapsulates a content item and the associated properties.
 * 
 */
public class CSContentItem extends CSObject implements Serializable
{
	private String _publishingUrl;

	private String _previewUrl;
	private String _editorUrl;
	private boolean _publishable;
	/**
	 * The list keeps insertion order and holds each property once, while the map holds its value.
	 */
	private ArrayList _propList = new ArrayList();
	private HashMap _propValMap = new HashMap();
	private String _detUUID;
	
	private int _portletId;

	public boolean isPublishable()
	{
		return _publishable;
	}

	public void setIsPublishable( boolean publishable )
	{
		_publishable = publishable;
	}

	public void setPublishingUrl( String url )
	{
		// Calling toString on the argument means a null url throws NullPointerException here,
		// unlike the other URL setters.
		_publishingUrl = url.toString();
	}

	public String getPublishingUrl()
	{
		return _publishingUrl;
	}

	public void setPreviewUrl( String url )
	{
		_previewUrl = url;
	}

	public String getPreviewUrl()
	{
		return _previewUrl;
	}

	public void setEditorUrl( String url )
	{
		_editorUrl = url;
	}

	public String getEditorUrl()
	{
		return _editorUrl;
	}

	public void setDataEntryTemplateUUID( String det )
	{
		_detUUID = det;
	}

	public String getDataEntryTemplateUUID()
	{
		return _detUUID;
	}

	public List getProperties()
	{
		// The live list is returned, so callers that change it bypass addPropertyValue and can
		// leave it out of step with the value map.
		return _propList;
	}

	public Object getValueForProperty(CSProperty prop) {
	    return _propValMap.get(prop);
	}
	
	/**
	 * Adding a property that equals one already present replaces its value and keeps its original
	 * list position.
	 */
	public void addPropertyValue( CSProperty prop, Object value )
	{
		// The duplicate check uses CSProperty.equals, so a property with a matching name and type
		// counts as already present.
		if( !_propList.contains( prop ) )
		{
			_propList.add( prop );
		}
		_propValMap.put(prop, value);
	}
	
	/**
	 * The portlet id of the UDC associated with this content item. Only applies
	 * if this content item is in a folder associated with a UDC. 0 indicates
	 * that this content item is not displayed in a UDC. 
	 * 
	 */
	public int getAssociatedPortletId()
	{
		return _portletId;
	}

	public void setAssociatedPortletId(int id)
	{
		_portletId = id;
	}

}
