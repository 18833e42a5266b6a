package com.lansadex.content;

import com.lansadex.util.DeeplyCloneable;

import java.io.Serializable;

/**
 * A Name is a specific reference to Content Service objects.  Names are sometimes in a client
 * specific format (e.g. hierarchical, or just by handle, or foreign), and sometimes these are
 * directly usable, and sometimes they need mapped to content service names.
 */
public interface Name extends Comparable, DeeplyCloneable, Serializable {
  /**
   * get the type code for this name
   */
  byte getCode();

  /**
   * get a string representation of this name
   */
  String toString();
  
  /** return this name as a string that, when prefixed with the proper prefix, let's you
   * load this object.  If the object represented by this name is not in fact loadable, just
   * return the same value as toString();
   */
  String toLiteral();
  
  /**
   * standard hash code method
   */
  int hashCode();
  
  /**
   * standard equals method
   */
  boolean equals(Object otherObject);

  /**
   * standard compare method
   */
  int compareTo(Object otherObject);

}
