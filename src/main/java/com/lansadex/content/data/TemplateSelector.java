/*
 * Filter predicate for templates, which TemplateToolbox's selected listings accept.
 */
package com.lansadex.content.data;

public interface TemplateSelector {
    boolean accepts(Template candidate);
}
