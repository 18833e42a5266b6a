package com.lansadex.content.template;

import com.lansadex.content.data.ContentItem;

import java.util.Map;

/* 
 Evaluates the specified item, updating its property values based on the template.
 Errors in evaluation may throw exceptions, or may simply be reported in the log.
 */
public interface ItemEvaluator
{
	/**
	 * May report errors by throwing or only by writing them to the log.
	 */
	public void evaluateItem (ContentItem item, Map context);
}
