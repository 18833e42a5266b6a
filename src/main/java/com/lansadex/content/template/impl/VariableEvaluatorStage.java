/*
 * Evaluator stage built from a LookupEvaluator over the given variable map and the chained
 * evaluator, passed to LinkedEvaluator in that order; its constructor is package-private.
 */
package com.lansadex.content.template.impl;

import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.LinkedEvaluator;
import com.lansadex.util.evaluator.LookupEvaluator;

import java.util.Map;

public class VariableEvaluatorStage extends LinkedEvaluator {

	VariableEvaluatorStage(Map variableMap, Evaluator chain) {
		super(new LookupEvaluator(variableMap), chain);
	}
}
