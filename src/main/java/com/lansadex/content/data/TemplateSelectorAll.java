/*
 * Accepts every template, so the selector-based toolbox methods list all of them.
 */
package com.lansadex.content.data;

public class TemplateSelectorAll implements TemplateSelector {
    public boolean accepts(Template candidate) {
        return true;
    }
}
