package com.lansadex.content.template.hpslang.parse;

import com.lansadex.content.template.TemplateProblem;
import com.lansadex.util.Span;

/**
 * Factory for Problem records.
 *
  */
public interface ProblemFactory {
  /**
   * Make a Problem object.
   * @param key        problem key
   * @param span       text-span of problem
   * @param severity   problem severity
   * @return           problem object
   */
  TemplateProblem makeProblem(
          String key,
          Span span,
          int severity
  );
}
