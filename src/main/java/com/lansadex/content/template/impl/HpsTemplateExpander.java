/*
 * Expands a template for one publishable: the compiled TemplateRep is deserialized from the
 * template's internal data, an HpsEvaluationEnvironment is built over the item, template and URL
 * generator, and the rep generates into the writer. Property references recorded by each
 * environment pile up in one set across expansions until resetReferencedProperties swaps in a
 * fresh set; callers only ever get copies of it.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.base.TemplateExpander;
import com.lansadex.content.publish.base.UrlGenerator;
import com.lansadex.content.template.EvaluationEnvironment;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.content.template.TokenException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HpsTemplateExpander implements TemplateExpander
{
	/**
	 * Replaced rather than cleared on reset, so copies handed out earlier stay unchanged.
	 */
	private Set referencedProperties;
	
	/**
	 * Constructor for HpsTemplateExpander.
	 */
	public HpsTemplateExpander()
	{
		super();
		// Set up here so the first expand can addAll without a null check.
		this.resetReferencedProperties();
	}

	public void expand(Publishable p, Template t, UrlGenerator urlGen, Writer writer, Writer err)
	{
		this.expand(p, t, urlGen, null, writer, err);
	}

	/**
	 * 
	 * @see com.lansadex.content.publish.base.TemplateExpander#expand(Publishable, Template, UrlGenerator, Locale, Writer, Writer)
	 */
	public void expand(Publishable p, Template t, UrlGenerator urlGen, Locale l, Writer writer, Writer err)
	{
		// Accepts a ContentItem, or a template published as itself; in that case ci is null and
		// the environment takes its base URL from the template instead.
		if (!(p instanceof ContentItem) && p != t) throw new ContentRuntimeException("HpsTemplateExpander.expand: can only expand ContentItems and templates published as themselves");
		ContentItem ci = p instanceof ContentItem ? (ContentItem) p : null;
		TemplateRep tpl = this.extractTemplateRep(t);
		EvaluationEnvironment ee = this.getEvaluationEnvironment(ci, t, urlGen);
		tpl.generate(ee, writer, err);
		try
		{
			// Read only after generate, because references are recorded during generation; a
			// TokenException is only logged, so output already written stands.
			this.referencedProperties.addAll(ee.getReferencedProperties());
		}
		catch (TokenException e)
		{
			e.printStackTrace(ContentSystem.err);
		}
	}

	/**
	 * 
	 * @see com.lansadex.content.publish.base.TemplateExpander#expand(Map)
	 */
	public void expand(Map map)
	{
		throw new NotImplementedYetException("DummyTemplateExpander.expand(Map)");

	}

	public Collection getReferencedProperties()
	{
		// return a copy, not the actual set
		return new HashSet(this.referencedProperties);
	}
	
	/**
	 * @see com.lansadex.content.publish.base.TemplateExpander#resetReferencedProperties()
	 */
	public void resetReferencedProperties()
	{
		this.referencedProperties = new HashSet();
	}
	
	/**
	 * Protected hook so a subclass can supply a different environment.
	 */
	protected EvaluationEnvironment getEvaluationEnvironment(ContentItem ci, Template t, UrlGenerator urlGen)
	{
		return new HpsEvaluationEnvironment(ci, t, urlGen, this);
	}
	
	private TemplateRep extractTemplateRep(Template t)
	{
		// A template that is not an InternalTemplate fails here with a ClassCastException, before
		// the try, so it is not wrapped.
		InternalTemplate it = (InternalTemplate)t;
		TemplateRep tpl = null;
		try
		{
			byte templateData[] = it.getTemplateData();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(templateData));
			// Skips any object whose class cannot be loaded or that is not a TemplateRep, and
			// keeps the first that is; reaching end of stream leaves tpl null, which the check
			// below rejects.
			while (true)
			{
				try
				{
					tpl = (TemplateRep) ois.readObject();
				}
				catch (EOFException eofe)
				{
					// end of stream
				}
				catch ( java.lang.ClassNotFoundException ncde)
				{
					continue;
				}
				catch (java.lang.ClassCastException cce)
				{
					continue;
				}
				catch (Exception ex)
				{
					// Any other read failure is taken to mean an outdated serialized form; after
					// the notice it is rethrown and wrapped below.
					ContentSystem.out.println("Detected template which needs recompiling for latest release.\n"
								+ "  Template: '" + t.getName() + "' in folder '" + t.getPath("/") + "'\n"
								+ "  Edit this template and click 'Validate' or call your Hablador representative for help.\n");
					throw ex;
				}

				if (null == tpl) throw new Exception("no TemplateRep found in template internal data");
                break;
			}
		} catch(Exception e) {
			throw new ContentRuntimeException("could not extract TemplateRep", e);
		}
		return tpl;
	}

}
