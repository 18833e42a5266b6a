package com.lansadex.content.template.impl;

/**
 * Exception class which indicates a generic failure in the evaluation process.
 */
class ExpressionFailureException extends TemplateEvaluationException {
    /**
     * Standard constructor.
     *
     * @param message the message for the created exception.
     */
    public ExpressionFailureException(String message) {
        super(message);
    }
}
