/*
 * Generates output for the template held in a context map, using the same extraction loop as
 * HpsTemplateExpander: read serialized objects, skip those that cannot be loaded or cast, and keep
 * the first TemplateRep. Unlike the expander, the recompile notice goes to the context's log and
 * the rep generates straight from the map.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.AbstractTemplateInterpreter;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.Template;
import com.lansadex.content.template.TemplateRep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.util.Map;

public class HpsTemplateInterpreter extends AbstractTemplateInterpreter
{

	/**
	 * Constructor for HpsTemplateInterpreter.
	 */
	public HpsTemplateInterpreter()
	{

		super();
	}

	public void interpret(Map context)
	{
		// The template is looked up in the map by its class; the InternalTemplate cast that
		// follows sits outside the try, so a mismatch is not wrapped.
		Template t = (Template) ContextHelper.getTypedSafe(context, templateClass());
		InternalTemplate it = (InternalTemplate)t;
		
		// This look really like the same code from HpsTemplateExpander

		TemplateRep tpl = null;

		try {
			byte templateData[] = it.getTemplateData();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(templateData));
			// End of stream with nothing usable leaves tpl null and ends in the "no TemplateRep"
			// exception.
			while (true) {
				try {
					tpl = (TemplateRep) ois.readObject();
				} catch (EOFException eofe) {
					// end of stream
				} catch ( java.lang.ClassNotFoundException ncde) {
					continue;
				} catch (java.lang.ClassCastException cce) {
					continue;
				} catch (Exception ex) {
					ContextHelper.getLog(context).println("Detected template which needs recompiling for latest release.\n"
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
		
		// The whole map is passed on, not an evaluation environment.
		tpl.generate(context);
	}

// utility methods
//
	static Class templateClass;
	/**
	 * Synchronized so the lazily loaded class is cached once across threads.
	 */
	static synchronized Class templateClass() {
		if (null == templateClass) templateClass = classForName("com.lansadex.content.data.Template");
		return templateClass;
	}

	/**
	forName throws ClassNotFoundException, a checked exception.  We don't know how to do anything clever with this at the
	moment, so just rethrow it as an NoClassDefFoundError.
	*/
    static Class classForName(String className) {
        try {
			Class result = Class.forName(className);
			return result;
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
