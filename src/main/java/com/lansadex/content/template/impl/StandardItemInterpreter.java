/*
 * Interprets one publishable item inside a ContextLayer over the incoming context. It takes the
 * item, chooses a template only if none is present, stacks an item-specific evaluator over the
 * existing one, and passes the layered context to the TemplateInterpreter found there. Every entry
 * it adds is put into the layered map rather than straight into the caller's map. The static Class
 * fields cache typed context keys loaded by name on first use, in the same way as in the expander.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.AbstractItemInterpreter;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateInterpreter;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.publish.TemplateChooser;
import com.lansadex.content.publish.base.TemplateFinderPolicy;
import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.ImpliedTargetEvaluator;
import com.lansadex.util.evaluator.LinkedEvaluator;

import java.util.Map;

public class StandardItemInterpreter extends AbstractItemInterpreter {

	public void interpret(Map context) {
		// get our ContentItem (or whatever)
		Publishable item = (Publishable) ContextHelper.getTypedSafe(context, publishableClass == null ? (publishableClass = classForName("com.lansadex.content.data.Publishable")) : publishableClass);
		// work in a layer over the given context
		Map scopedContext = new ContextLayer(context);


		// When a Template is already present, selection is skipped entirely and that template is
		// used.
		if(!ContextHelper.hasTyped(scopedContext, templateClass == null ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass)) {
			// get our template to use
			TemplateChooser templateChooser = (TemplateChooser) ContextHelper.getTyped(scopedContext, templateChooserClass == null ? (templateChooserClass = classForName("com.lansadex.content.publish.TemplateChooser")) : templateChooserClass);
			Template template;
			// getTyped, unlike getTypedSafe, is tested against null here, so a missing chooser
			// falls back to the finder policy.
			if(null != templateChooser) {
				// TemplateChooser present, use it
				template = templateChooser.findTemplate(scopedContext);
			} else {
				// use TemplateFinderPolicy
				TemplateFinderPolicy finder = (TemplateFinderPolicy) ContextHelper.getTypedSafe(scopedContext, templateFinderPolicyClass == null ? (templateFinderPolicyClass = classForName("com.lansadex.content.publish.base.TemplateFinderPolicy")) : templateFinderPolicyClass);

				try {
					// A DataNotFoundException only logs the item's name (or "UnknownItem") and
					// returns, so the item produces no output and no error; any other
					// DataException is wrapped and thrown.
					template = finder.findTemplate(scopedContext);
				} catch(DataNotFoundException ex) {
					//special handling...output a message regarding this to the log
					ContextHelper.getLog(scopedContext).println("Tried to interpret content item which has no template: " + item.getName("UnknownItem"));
					return;
				} catch (DataException dex) {
					throw new ContentRuntimeException("while trying to interpret content item", dex);
				}
			}
			// store the chosen template; a TemplateChooser takes precedence over the TemplateFinderPolicy
			ContextHelper.putTypedSafe(scopedContext, templateClass == null ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass, template);
		}

		// stack an item-specific Evaluator on top of the current one
		Evaluator evaluator = (Evaluator)ContextHelper.getTypedSafe(scopedContext, evaluatorClass == null ? (evaluatorClass = classForName("com.lansadex.util.evaluator.Evaluator")) : evaluatorClass);
		// The previous evaluator is read before it is replaced, so the new stage chains to it. A
		// ContentItem gets a ContentItemEvaluatorStage; any other publishable, such as a Template,
		// gets a LinkedEvaluator whose ImpliedTargetEvaluator targets the item, with the previous
		// evaluator behind it.
		if(item instanceof ContentItem) {
			ContextHelper.putTypedSafe(scopedContext, evaluatorClass == null ? (evaluatorClass = classForName("com.lansadex.util.evaluator.Evaluator")) : evaluatorClass, new ContentItemEvaluatorStage((ContentItem) item, evaluator));
		} else {
			ContextHelper.putTypedSafe(scopedContext, evaluatorClass == null ? (evaluatorClass = classForName("com.lansadex.util.evaluator.Evaluator")) : evaluatorClass, new LinkedEvaluator(new ImpliedTargetEvaluator(item, evaluator), evaluator));
		}

		// pass to TemplateInterpreter in this context
		TemplateInterpreter ti = (TemplateInterpreter) ContextHelper.getTypedSafe(scopedContext, templateInterpreterClass == null ? (templateInterpreterClass = classForName("com.lansadex.content.data.TemplateInterpreter")) : templateInterpreterClass);

		// The template interpreter receives the layered context, so it sees the chosen template
		// and the stacked evaluator.
		ti.interpret(scopedContext);
	}

	/**
	 * A separate set of lazily filled key caches, independent of the expander's fields of the same
	 * names.
	 */
	static Class publishableClass;
	static Class templateClass;
	static Class templateChooserClass;
	static Class templateFinderPolicyClass;
	static Class evaluatorClass;
	static Class templateInterpreterClass;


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
