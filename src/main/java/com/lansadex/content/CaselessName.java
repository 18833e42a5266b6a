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
		// Case is ignored here, and hashCode folds case the same way, so "A" and "a" are equal
		// and hash alike.
		return n.toString().equalsIgnoreCase(toString());
	}

	public int hashCode() {
		String s = toString();
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	protected int compareValues(Name n) {
		return toString().compareToIgnoreCase(n.toString());
	}
}
