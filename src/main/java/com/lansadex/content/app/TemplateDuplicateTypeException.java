package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Template;

/**
 * Carries the template involved so a handler can report which template had the duplicate type.
 */
public class TemplateDuplicateTypeException
	extends ContentException
{
	
	private Template template;

	/**
	Constructs an exception with the given error message and template.
	*/
	public TemplateDuplicateTypeException(String message, Template template)
	{
		super(message);
		this.template = template;
	}
	
	/**
	Returns the template this exception was constructed with.
	*/
	public Template getTemplate()
	{
		return this.template;
	}
	
}
