/*
 * Package-private unchecked ContentRuntimeException that carries only a message and no cause.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;

class TemplateEvaluationException extends ContentRuntimeException {
	public TemplateEvaluationException(String message) {
		super(message);
	}
}
