/*
 * Rewrites a piece of text using a Map of context values and returns the result.
 */
package com.lansadex.content.publish;

import java.util.Map;

public abstract interface TextFixer
{
  public abstract String fixUpText(String text, Map context);
}
