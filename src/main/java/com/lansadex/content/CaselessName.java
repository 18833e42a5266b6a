package com.lansadex.content;

/**
 * Defines a name which is case insensitive.
 */
public final class CaselessName extends AbstractName {

	public CaselessName(String literal) {
		super(literal);
	}

	public CaselessName(Name name) {
		super(name);
	}

	public byte getCode() {
		return 1;
	}

	protected boolean equalValues(Name n) {
		// Case is ignored here, yet hashCode still uses the exact text, so "A" and "a" are equal
		// but may hash differently.
		return n.toString().equalsIgnoreCase(toString());
	}

	protected int compareValues(Name n) {
		return n.toString().compareToIgnoreCase(toString());
	}
}
