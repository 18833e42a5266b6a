/*
 * Builds each problem as a new TemplateProblemImpl from the unchanged key, span and severity;
 * ParsenodeFactoryImpl inherits this method.
 */
package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.template.impl.TemplateProblemImpl;
import com.lansadex.util.Span;

/**
 * Default ProblemFactory implementation.
 *
  */
public class ProblemFactoryImpl implements ProblemFactory {

  public TemplateProblem makeProblem(String key, Span span, int severity) {
    return new TemplateProblemImpl(key, span, severity);
  }
}
