package com.lansadex.content;

/**
 * Defines a Name which simply contains a literal value;
 */
public abstract class AbstractName implements Name {

	/**
	 * The name literal.
	 */
	private final String literal;

	/**
	 * Constructs a new AbstractName.
	 */
	protected AbstractName(String literal) {
		// A null literal is rejected here so that toString, hashCode and equals never meet a null
		// value.
		if(literal==null) {
			throw new NullPointerException("literal is null");
		}
		this.literal = literal;
	}

	/**
	 * Constructs a new AbstractName by copying another name's literal.
	 */
	protected AbstractName(Name name) {
		this(name.toLiteral());
	}
	
	public String toString() {
		return literal;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String toLiteral() {
		return literal;
	}

	public int hashCode() {
		// Adding the code keeps names of different kinds with the same text apart in most hash
		// buckets; a name whose equalValues is looser than toString equality overrides it.
		return toString().hashCode()+getCode();
	}

	public final boolean equals(Object o) {
		if(!(o instanceof Name))
			return false;
		Name n = (Name)o;
		// Names of different codes are never equal, even when their text matches.
		return n.getCode()==getCode() &&
				equalValues(n);
	}
	
	/**
	 * Returns true if the values of the name equal the values of this name.
	 * You may assume the the name codes are the same.
	 */
	protected boolean equalValues(Name n) {
		return n.toString().equals(toString());
	}

	public final int compareTo(Object o) {
		if(o==null) {
			// Null and names of another code both fail as ClassCastException, so only names of one
			// code can be ordered together.
			throw new ClassCastException("o is null");
		}
		Name n = (Name)o;
		if(n.getCode()!=getCode()) {
			throw new ClassCastException(
					"((Name)o).getCode() != getCode()");
		}
		
		return compareValues(n);
	}
	
	/**
	 * Compare's this object with the value passed.  The name passed
	 * is guaranteed to have the same code as this.
	 */
	protected int compareValues(Name n) {
		return toString().compareTo(n.toString());
	}

	public Object clone() {
		try {
			return super.clone();
		}
		catch(CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
