/*
 * Checked exception with no message or state; only its type carries meaning.
 */
package com.lansadex.content.template.impl;

class UnpublishableException extends Exception {
	// empty
}
