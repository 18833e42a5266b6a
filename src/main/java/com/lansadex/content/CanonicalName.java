package com.lansadex.content;

/**
 * Defines a name uses a translated literal as the key.
 */
public final class CanonicalName extends AbstractName {

	/**
	 * Computed once at construction from the literal, so equality and ordering use the translated
	 * form while toLiteral still returns the text as given.
	 */
	private final String translated = Names.translate(toLiteral());

	public CanonicalName(String literal) {
		super(literal);
	}

	public CanonicalName(Name name) {
		super(name);
	}

	public byte getCode() {
		return 3;
	}

	public String toString() {
		return translated;
	}
}
