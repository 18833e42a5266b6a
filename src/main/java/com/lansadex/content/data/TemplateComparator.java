/*
 * Marks comparators for ordering templates, which TemplateToolbox's sorted listings accept;
 * compare is redeclared from Comparator unchanged.
 */
package com.lansadex.content.data;

import java.util.Comparator;

public interface TemplateComparator extends Comparator {
    int compare(Object first, Object second);
}
