package com.lansadex.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * BigString is a simple, mutable (non-immutable) String model class whose
 * serialized form splits the value into segments, so that Strings longer than
 * the limit of a single writeUTF call can be serialized.
 * <p>
 * A new BigString can either be constructed with a provided String, or the
 * default public no-arg constructor can be used, and the getString() and
 * setString() calls used for setting and manipulating the new String.
 */
public class BigString implements java.io.Serializable
{
  static final long serialVersionUID = -2027970800920145383L;

  /**
   * Constructs a BigString with no string value.
   * 
   * @see #getString
   * @see #setString
   */
  public BigString()
  {
  }

  /**
   * Constructs a BigString with the given string value.
   * 
   * @param string
   *          the initial string value for this BigString
   */
  public BigString(String string)
  {
    this.string = string;
  }

  /**
   * Returns the string value contained by this BigString
   * 
   * @return the (possibly null) string value
   */
  public String getString()
  {
    return string;
  }

  /**
   * Sets the string value of this BigString
   * 
   * @param string
   *          the new string value
   */
  public void setString(String string)
  {
    this.string = string;
  }

  /**
   * Converts this BigString into a String using its internal string value.
   * 
   * @see Object#toString
   */
  public String toString()
  {
    return this.string;
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // A null string writes zero segments, so a read yields an empty string rather than null.
    // Example: 50000 chars gives 2 full pieces and a leftover of 8310, so 3 segments.
    final int totalPieces = (string == null) ? 0 : string.length()
        / serialLimit;
    final int leftover = (string == null) ? 0 : string.length() % serialLimit;
    final int totalWriteSegments = totalPieces
        + ((leftover == 0) ? 0 : 1);

    out.writeInt(totalWriteSegments);

    // Every full piece is exactly serialLimit chars, so even all-three-byte characters encode to
    // at most 65535 bytes.
    for (int i = 0; i < totalPieces; ++i)
      out.writeUTF(string.substring(i * serialLimit, (i + 1)
          * serialLimit));

    if (leftover > 0)
      out.writeUTF(string.substring(totalPieces * serialLimit));
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException
  {
    // Segment count comes first so the reader knows how many readUTF calls to make.
    final int totalReadSegments = in.readInt();
    // The capacity is an upper bound, because the last segment may be shorter than serialLimit.
    final StringBuffer segments = new StringBuffer(totalReadSegments
        * serialLimit);

    for (int i = 0; i < totalReadSegments; ++i)
      segments.append(in.readUTF());

    string = segments.toString();
  }

  protected String string = null;
  protected final static int serialLimit = 21845; // 65535 / 3, so a segment always fits one writeUTF call
}
