package com.lansadex.content.service.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a Data Entry Template object and the associated Data. A Data
 * Entry Template is a template used for creating a Content Item and is attached
 * to a Presentation Template.
 * 
 */
public class CSDataEntryTemplate extends CSObject implements Serializable
{
	private boolean _publishable;

	/**
	 * Properties keep insertion order, and duplicates are allowed because addProperty does no
	 * check.
	 */
	private List _propertyList = new ArrayList();

	private String _templateUUID;

	private String _instructions;

	public boolean isPublishable()
	{
		return _publishable;
	}

	public void setIsPublishable( boolean publishable )
	{
		_publishable = publishable;
	}

	public List getProperties()
	{
		// The live list is returned, so changes by the caller change this template.
		return _propertyList;
	}

	public void addProperty( CSProperty csProp )
	{
		_propertyList.add( csProp );
	}

	public String getAttachedPresentationTemplateUUID()
	{
		return _templateUUID;
	}

	public void setAttachedPresentationTemplateUUID( String uuid )
	{
		_templateUUID = uuid;
	}

	public String getInstructions()
	{
		return _instructions;
	}

	public void setInstructions( String instructions )
	{
		_instructions = instructions;
	}

}
