package com.lansadex.content.template.impl;

import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.publish.base.TemplateFinder;
import com.lansadex.content.publish.base.TemplateFinderPolicy;

import java.util.Collection;
import java.util.Map;

/**
A template finder policy that delegates to a TemplateFinder and uses the first template it finds.
*/
public class LegacyTemplateFinderPolicy implements TemplateFinderPolicy {

	/**
	 * Package-private, so only classes in this package can create the policy.
	 */
	LegacyTemplateFinderPolicy(TemplateFinder templateFinder) {
		this.templateFinder = templateFinder;
	}

	/**
	Find a single template to be used to publish the given item.  Return that template; throw either
	a DataNotFoundException, a DataException or a RuntimeException to indicate that no template could
	be chosen.
	
	@param context Map describes what is available.  The Publishable entry
		gives us the publishable in question, other keys may be added by implementations.
	@return com.lansadex.content.data.Template answers a template which will be used to publish the given item.
	@exception DataNotFoundException when no item or property being searched for could be found
	@exception DataException when some problem occurred in the underlying data source
	@exception RuntimeException for some other kind of problem, but there should not be any
	*/
	public Template findTemplate(Map context) throws DataException {

		Template result = null;
		Collection coll = findAllTemplates(context);

		// An empty result is reported as DataNotFoundException("template") rather than returning
		// null.
		if (coll.size() > 0) {
			// Takes the first in iteration order. Since the finder lists templates in order of
			// user preference, the most preferred wins.
			result = (Template) coll.iterator().next();
		}
		else {
			throw new DataNotFoundException("template");
		}

		return result;
	}

	/**
	Find all templates that can be used to publish the given item.  (Equivalent of TemplateFinder.findTemplates)
	
	@param context Map describes what is available.  The Publishable entry
		gives us the publishable in question, other keys may be added by implementations.
	@return a Collection of com.lansadex.content.data.Template answer the templates which may be used to publish
		the given item, in order of user preference.
	*/
	public Collection findAllTemplates(Map context) {

		// The context entry is found by the Publishable class but cast to ContentItem. A
		// Publishable that is not a ContentItem throws ClassCastException.
		return templateFinder.findTemplates((ContentItem) ContextHelper.getTypedSafe(context, publishableClass()));
	}

	private TemplateFinder templateFinder;

/**
Return the Class for com.lansadex.content.data.Publishable.  This is a real, low-level helper.
*/
	static Class publishableClass;

	/**
	 * Resolved once and cached. Synchronized so concurrent first calls see a single assignment.
	 */
	static synchronized Class publishableClass() {
		if (null == publishableClass) publishableClass = classForName("com.lansadex.content.data.Publishable");
		return publishableClass;
	}

/**
classForName String
Return the answer from Class.forName, rethrowing ClassNotFoundException as NoClassDefFoundError.
*/
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
