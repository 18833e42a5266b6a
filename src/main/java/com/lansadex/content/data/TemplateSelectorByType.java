/*
 * Accepts only templates whose structured type has the same id as the type given at construction.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public class TemplateSelectorByType implements TemplateSelector {
    private StructuredType type;

    public TemplateSelectorByType(StructuredType aType) {
        this.type = aType;
    }

    public boolean accepts(Template candidate) {
        boolean result = false;

        try {
            StructuredType candidateType = candidate.getType();
            // Types are matched by id through equalIds, not by reference; a DataException from
            // either call counts as no match.
            result = candidateType.equalIds(this.type);
        } catch (DataException e) {
            result = false;
        }

        return result;
    }

    public StructuredType getType() {
        return this.type;
    }
}
