package com.lansadex.util;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Key identified by a non-null string in addition to whatever AbstractKey compares.
 */
public abstract class StringKey extends AbstractKey implements Serializable, Cloneable {
	static final long serialVersionUID = 7974327271944902524L;

	/**
	 * Create a new instance of StringKey.
	 * @param key The string representation of the key of the StringKey
	 */
	protected StringKey(String key) {
		if (null == key) {
			throw new NullPointerException("Key cannot be null");
		}
		this.key = key;
	}

	/**
	 * Return a string representation of this key.
	 * @return This instance as a string
	 */
	public String toString() {
		return super.toString() + ":" + key;
	}

	/**
	 * Return the hashcode for this StringKey
	 * @return The hashcode
	 */
	public int hashCode() {
		return super.hashCode() + key.hashCode();
	}

	/**
	 * Compare this instance to the given operand.
	 * @param operand The key to compare to
	 * @return True if they are equal, false otherwise
	 */
	public boolean equals(Object operand) {
		return (this == operand)
			|| (super.equals(operand) 
				&& ((StringKey)operand).key.equals(this.key));
	}

	/**
	 * Export the contents of this key as an XML document.
	 * @return The XML document
	 */
	public Document exportDocument() {
		Document doc = DocumentFactory.getInstance().createDocument();
		Element element = doc.addElement("name");
		element.setText(key);
		return doc;
	}

	/**
	 * Return the string representation of this key.
	 * @return The string representation
	 */
	public String getKeyString() {
		return key;
	}

	// Private data
	private final String key;
}
