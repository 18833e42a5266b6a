package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulates a Presentation Template object.
 * 
 */
public class CSPresentationTemplate extends CSObject implements Serializable
{
	private String _extension;
	/**
	 * Can this template be used to create a publishable page
	 * rather than just a logical item ?
	 */
	private boolean _isPublishablePage;
	/**
	 * Despite the field name, this holds the attached data entry template UUID.
	 */
	private String _typeUUID;
	private boolean _isSearchable;
	private String _templateText;
	/**
	 * A value of 0 means no UDC is associated.
	 */
	private int _portletId;
	private String _publishingUrl;
	private String _previewUrl;
	private Date _lastPublishedDate;
	private int _lastPublishedUserId;
	/**
	 * Expired is stored as given; isCurrentlyPublished reads it but there is no published setter.
	 */
	private boolean _isExpired;;
	private boolean _isPublished;;

	public void setIsPublishablePage( boolean flag )
	{
		_isPublishablePage = flag;
	}

	public boolean isPublishablePage()
	{
		return _isPublishablePage;
	}
	
	
	public void setIsSearchable( boolean flag )
	{
		_isSearchable = flag;
	}

	public boolean isSearchable()
	{
		return _isSearchable;
	}

	public void setExtension( String ext )
	{
		_extension = ext;
	}

	public String getExtension()
	{
		return _extension;
	}

	public void setDataEntryTemplateUUID(String uuid)
	{
		_typeUUID = uuid;
	}

	public String getDataEntryTemplateUUID()
	{
		return _typeUUID;
	}

	public String getTemplateText()
	{
		return _templateText;
	}

	public void setTemplateText( String text )
	{
		_templateText = text;
	}

	/**
	 * The portlet id of the UDC associated with this presentation template. Only applies
	 * if this template is in a folder associated with a UDC. Will return 0 if this 
	 * presentation template is not in a folder associated with a UDC.
	 * 
	 */
	public int getAssociatedPortletId() {
		return _portletId;
	}

	public void setAssociatedPortletId(int id) {
		_portletId = id; 
	}

	public String getPreviewUrl()
	{
	    return _previewUrl;
	}
	
	public void setPreviewUrl( String url )
	{
		_previewUrl = url;
	}

	public String getPublishingUrl()
	{
	    return _publishingUrl;
	}
	
	public void setPublishingUrl( String url )
	{
		_publishingUrl = url;
	}

	public Date getLastPublishedDate()
	{
		return _lastPublishedDate;
	}

	public void setLastPublishedDate( Date lastPublished )
	{
		_lastPublishedDate = lastPublished;
	}

	public int getLastPublishedUserId()
	{
		return _lastPublishedUserId;
	}

	public void setLastPublishedUserId( int userid )
	{
		_lastPublishedUserId = userid;
	}
	
	/**
	 * Derived, not stored: true only if there is a last-published date and the expired flag is
	 * false, e.g. a date with expired true gives false.
	 */
	public boolean isCurrentlyPublished()
	{
		if( _lastPublishedDate != null && _isExpired == false)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
	public boolean isExpired()
	{
		return _isExpired;
	}
	
	public void setIsExpired( boolean expire )
	{
		_isExpired = expire;
	}	
}
