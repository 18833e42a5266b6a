package com.lansadex.content.template;

import com.lansadex.content.data.Template;

import java.util.Map;

/*
 Evaluates the specified template with the given context.
 Errors in evaluation may throw exceptions, or may simply be reported in the log.
 */
public interface TemplateEvaluator
{
	/**
	 * Like ItemEvaluator, errors may be thrown or only logged.
	 */
	public void evaluateTemplate (Template template, Map context);
}
