/*
 * Failure whose message names the missing symbol; for symbol x the message reads "Symbol 'x' is
 * not defined."
 */
package com.lansadex.content.template.impl;

class UndefinedPrimitiveSymbolException extends PrimitiveFailureException {
	public UndefinedPrimitiveSymbolException(String symbol) {
		super("Symbol '"+symbol+"' is not defined.");
	}
}
