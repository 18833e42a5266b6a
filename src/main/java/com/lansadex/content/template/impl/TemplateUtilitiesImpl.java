package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.template.CompilationEnvironment;
import com.lansadex.content.template.TemplateLanguage;
import com.lansadex.content.template.TemplateRep;
import com.lansadex.content.template.TemplateUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of template compilers, each findable by its Integer code or by its key.
 */
public class TemplateUtilitiesImpl implements TemplateUtilities {

	public TemplateUtilitiesImpl() {
		knownLanguages = new HashMap();

		CompilerBase newLanguage;
		newLanguage = new DummyCompiler();
		knownLanguages.put(new Integer(newLanguage.getCode()), newLanguage);
		knownLanguages.put(newLanguage.getKey(), newLanguage);
		
		newLanguage = new EchoCompiler();
		knownLanguages.put(new Integer(newLanguage.getCode()), newLanguage);
		knownLanguages.put(newLanguage.getKey(), newLanguage);
		
		newLanguage = new HpsCompiler();
		knownLanguages.put(new Integer(newLanguage.getCode()), newLanguage);
		knownLanguages.put(newLanguage.getKey(), newLanguage);
		// Templates with no language set are compiled with the last compiler registered.
		missingLanguageCompiler = newLanguage; // (default is the last one registered)
	}

	/**
	 * Never throws for unreadable data. Problems come from the first TemplateRep read; without one
	 * the result is an empty list.
	 */
	public Collection getProblems(InternalTemplate template, int minSeverity) {
		// if anything goes wrong, just return an empty Collection
		Collection result = null;

		// should never throw an exception
		try {
			// walk through template's TemplateRep objects, build up Collection
			byte[] data = template.getTemplateData();
			// Null or empty data means nothing was compiled yet, so there are no problems.
			if(null == data || 0 >= data.length) {
				// no templateData -> no TemplateRep -> no problems
			} else {
				// read TemplateRep(s) from template.getTemplateData()
				// (should only ever be one)
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
				while(true) {
					try {
						TemplateRep rep = (TemplateRep) ois.readObject();
						result = rep.getProblems(minSeverity); 
					} catch(EOFException ex) {
						// EOF
						break;
					} catch(ClassNotFoundException ex) {
						// this implies an old TemplateRep class was found which cannot be deserialized, continue
					    continue;
					} catch (ClassCastException ex) {
						// this implies a TemplateRep object was not found, continue
					    continue;
					} catch (Exception ex) {
						ContentSystem.out.println(
								"Detected template which needs recompiling for latest release.\n" +
								"  Template: '" + template.getName() + "' in folder '" + template.getPath("/") + "'\n" +
								"  Edit this template and click 'Validate' or call your Examplesoft representative for help.\n"
								);
						ContentSystem.err.println("TemplateUtilitiesImpl.getProblems(): reading data from template "+template+" threw " + ex);
					}
					// Any read other than a skipped one ends the loop, so at most one TemplateRep
					// is consulted.
					break;
				}
			}
		} catch (IOException ex) {
			ContentSystem.err.println("TemplateUtilitiesImpl.getProblems(): opening data from template "+template+" threw " + ex);
		} catch (DataException ex) {
			ContentSystem.err.println("TemplateUtilitiesImpl.getProblems(): opening data from template "+template+" threw " + ex);
		}
		if(null == result)
			result = new ArrayList();
		return result;
	}

	public Iterator getAllLanguages() {
		// The set removes duplicates, since each compiler sits in the map under two keys.
		Collection allLanguages = new HashSet(knownLanguages.values());
		return allLanguages.iterator();
	}

	public TemplateLanguage getLanguageByCode(int code) {
		TemplateLanguage result = (TemplateLanguage) knownLanguages.get(new Integer(code));
		if(null == result) {
			throw new IllegalArgumentException("unknown language code: " + code);
		}
		return result;
	}
	
	/**
	 * Recompiles the template text and replaces its stored data with the serialized TemplateRep. A
	 * null text compiles as empty.
	 */
	public void refreshTemplate(InternalTemplate template) throws DataException {
		// get to know which compiler to use, remember that the language may not be set at all 
		TemplateLanguage lang = template.getLanguage();
		CompilerBase compiler;
		if(null == lang) {
			compiler = missingLanguageCompiler;
		} else {
			// Assumes every TemplateLanguage a template reports is a CompilerBase from this
			// registry.
			compiler = (CompilerBase)lang;
		}
		CompilationEnvironment cenv = new DefaultEnvironment();

		//compile the template
		String sourceText = template.getText();
		if (sourceText == null) sourceText = "";
		TemplateRep newRep = compiler.compile(sourceText, cenv);
		//write into a stream
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bs);
			oos.writeObject(newRep);
			oos.flush();
		} catch (Exception e) {
			throw new ContentRuntimeException("TemplateUtilitiesImpl.refreshTemplate(): caught "+e);
		}
		//write back into the template
		template.setTemplateData(bs.toByteArray());
	}
	
	private Map knownLanguages;
	private CompilerBase missingLanguageCompiler;
}
