package com.lansadex.content.template.impl;

/**
A primitive failure signals that the current try failed.  No choice information is included in this object.
*/
class PrimitiveFailureException extends ExpressionFailureException {

	public PrimitiveFailureException(String missingThing) {
		// Carries only the name of the missing thing, with no choice information.
		super(missingThing);
	}
}
