/*
 * Expands a ContentItem or Template by building a fresh context map and passing it to one shared
 * StandardItemInterpreter. The map holds the output and log writers, the locale, the item, the
 * template, the shared template and item interpreters, the global evaluator, the template's site,
 * a location generator wrapping the URL generator, and a template-finder policy. Every expand call
 * on one instance puts the same referenced-property set into its context until
 * resetReferencedProperties replaces it. Class objects used as typed context keys are loaded by
 * name on first use and cached in static fields. Both writers are flushed after interpretation,
 * even when it fails.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.ItemInterpreter;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateInterpreter;
import com.lansadex.content.publish.base.LegacyLocationGenerator;
import com.lansadex.content.publish.base.TemplateExpander;
import com.lansadex.content.publish.base.TemplateFinder;
import com.lansadex.content.publish.base.UrlGenerator;
import com.lansadex.content.template.TemplateRep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PrototypeTemplateExpander implements TemplateExpander {
	public PrototypeTemplateExpander() {
		// The set must exist before any expand call, because expand stores this field in the
		// context and getReferencedProperties copies it; without it both would see null.
		resetReferencedProperties();
	}

	public void expand(Publishable item, Template template, UrlGenerator urlGenerator, Writer output, Writer log) {
		// Passes a null locale, which the six-argument overload replaces with the system-wide
		// default.
		expand(item, template, urlGenerator, null, output, log);
	}

	public void expand(Publishable item, Template template, UrlGenerator urlGenerator, Locale locale, Writer output, Writer log) {
		// Any other Publishable is rejected before any context is built; the empty branch only
		// lets the two accepted kinds through.
		if(item instanceof ContentItem || item instanceof Template) {
			// continue
		} else {
			throw new ContentRuntimeException("MultipleTemplateExpander.expand: can only expand ContentItems and Templates");
		}

		// set up the output Writers, logging Writers, and add them to context
		Map baseContext = new HashMap();
		baseContext.put(ContextKeys.OUTPUT, output);
		baseContext.put(ContextKeys.LOG, log);

		//locale should not be null. still, we have to check for it.
		if (locale == null) {
			// A null locale is filled from the "Locale" entry of ContentSystem, so callers may
			// omit it.
			locale = (Locale) ContentSystem.getInstance().get("Locale");
		}
		// Each typed key follows the same pattern: the static field is null on first use,
		// classForName loads and caches the class, and later calls reuse it; a missing class
		// surfaces as NoClassDefFoundError.
		ContextHelper.putTypedSafe(baseContext, localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass, locale);

		ContextHelper.putTypedSafe(baseContext, publishableClass == null ? (publishableClass = classForName("com.lansadex.content.data.Publishable")) : publishableClass, item);
		ContextHelper.putTypedSafe(baseContext, templateClass == null ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass, template);
		ContextHelper.putTypedSafe(baseContext, templateInterpreterClass == null ? (templateInterpreterClass = classForName("com.lansadex.content.data.TemplateInterpreter")) : templateInterpreterClass, theTemplateInterpreter);
		ContextHelper.putTypedSafe(baseContext, itemInterpreterClass == null ? (itemInterpreterClass = classForName("com.lansadex.content.data.ItemInterpreter")) : itemInterpreterClass, theItemInterpreter);
		ContextHelper.putTypedSafe(baseContext, evaluatorClass == null ? (evaluatorClass = classForName("com.lansadex.util.evaluator.Evaluator")) : evaluatorClass, GlobalEvaluator.getInstance());
		ContextHelper.putTypedSafe(baseContext, siteClass == null ? (siteClass = classForName("com.lansadex.content.data.Site")) : siteClass, template.getSite());
		// LegacyLocationGenerator adapts the caller's UrlGenerator so it can be stored under the
		// LocationGenerator key.
		ContextHelper.putTypedSafe(baseContext, locationGeneratorClass == null ? (locationGeneratorClass = classForName("com.lansadex.content.publish.base.LocationGenerator")) : locationGeneratorClass, new LegacyLocationGenerator(urlGenerator));
		try {
			// The TemplateFinder is looked up on every call; if none is configured, the checked
			// exception is wrapped in a ContentRuntimeException with the cause kept.
			TemplateFinder templateFinder = (TemplateFinder)ImplementationManager.getImplementationFor(templateFinderClass == null ? (templateFinderClass = classForName("com.lansadex.content.publish.base.TemplateFinder")) : templateFinderClass);
			ContextHelper.putTypedSafe(baseContext, templateFinderPolicyClass == null ? (templateFinderPolicyClass = classForName("com.lansadex.content.publish.base.TemplateFinderPolicy")) : templateFinderPolicyClass, new LegacyTemplateFinderPolicy(templateFinder));
		} catch(ImplementationManager.NotConfiguredException cex) {
			throw new ContentRuntimeException("TemplateFinder not configured: ", cex);
		}

		// The live set is stored, not a copy, so additions made through the context land in this
		// instance's set and show up in later getReferencedProperties results.
		baseContext.put(ContextKeys.REFERENCED_PROPERTIES, referencedProperties);

		try {
			// Only the item interpreter is called; it picks the template and evaluator and then
			// hands the context on to the template interpreter.
			theItemInterpreter.interpret(baseContext);
		} finally {
			try {
				// The log is flushed before the output; if the log flush throws, the output is not
				// flushed. The IOException is only printed, so it never replaces an exception
				// thrown by interpret.
				log.flush();
				output.flush();
			} catch (IOException e1) {
				ContentSystem.err.println("error flushing output or log"+ e1);
			}
		}
	}

	/**
	 * The context-only overload is not supported and always throws.
	 */
	public void expand(Map context) {
		// can't expand to this
		throw new ContentRuntimeException("should not happen");
	}

	public Collection getReferencedProperties() {
		// Returns a copy, so callers cannot change the live set and later expansions do not alter
		// the returned collection.
		return new HashSet(referencedProperties);
	}

	public void resetReferencedProperties() {
		// Replaces the set rather than clearing it, so copies already returned and contexts
		// already built keep the old set.
		referencedProperties = new HashSet();
	}

	// ==========================================================================
	// == private/helper methods
	// ==========================================================================
	private TemplateRep extractTemplateRep(Template source) {
		// Reads objects from the template's serialized data until one is a TemplateRep.
		// ClassNotFoundException and ClassCastException skip that object and read the next. EOF
		// ends the loop with rep still null, which raises "no TemplateRep found". Any other
		// failure prints a recompile notice and is rethrown, then wrapped in a
		// ContentRuntimeException. The cast of source here sits outside the try, so a non-internal
		// template throws ClassCastException unwrapped.
		InternalTemplate template  = (InternalTemplate) source;
		TemplateRep rep = null;
		try {
			byte[] data = template.getTemplateData();

			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			while(true) {
				try {
					rep = (TemplateRep) ois.readObject();
				} catch(EOFException ex) {
					break;
				} catch(ClassNotFoundException ex) {
					continue;
				} catch (ClassCastException ex) {
					continue;
				} catch(Exception x) {
					ContentSystem.out.println(
							"Detected template which needs recompiling for latest release.\n" +
							"  Template: '" + source.getName() + "' in folder '" + source.getPath("/") + "'\n" +
							"  Edit this template and click 'Validate' or call your Examplesoft representative for help.\n"
							);
					throw x;
				}
				// Stops after the first object read successfully.
				break;
			}
			if(null == rep) {
				throw new Exception("no TemplateRep found in template internal data");
			}
		} catch(Exception x) {
			throw new ContentRuntimeException("could not extract TemplateRep", x);
		}

		return rep;
	}

	// ==========================================================================
	// == Private/Protected Fields
	// ==========================================================================
	private Set referencedProperties;

	/**
	 * Static, so every expander instance shares these two interpreter objects.
	 */
	private static TemplateInterpreter theTemplateInterpreter = new ArchTemplateInterpreter();
	private static ItemInterpreter theItemInterpreter = new StandardItemInterpreter();

	/**
	 * Package-private caches for the typed context keys; each stays null until classForName first
	 * fills it.
	 */
	static Class localeClass;
	static Class publishableClass;
	static Class templateClass;
	static Class templateInterpreterClass;
	static Class itemInterpreterClass;
	static Class evaluatorClass;
	static Class siteClass;
	static Class locationGeneratorClass;
	static Class templateFinderClass;
	static Class templateFinderPolicyClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy key
	 * lookups need no try blocks.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
