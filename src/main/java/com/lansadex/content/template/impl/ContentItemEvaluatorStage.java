package com.lansadex.content.template.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.ImpliedTargetEvaluator;
import com.lansadex.util.evaluator.LinkedEvaluator;

/**
 * Some stage that implies Target (ContentItem)
 */
public class ContentItemEvaluatorStage extends LinkedEvaluator {

	/**
	 * @param item the implied target
	 * @param next the next evaluator in the chain
	 */
	ContentItemEvaluatorStage(ContentItem item, Evaluator next) {
		// The item is wrapped as the implied target in front of the next evaluator, and next is
		// also passed on as the chain's successor.
		super(new ImpliedTargetEvaluator(item, next) , next);
	}

}
