package com.lansadex.content;

/**
 * A literal name in the system.
 */
public final class LiteralName extends AbstractName {

  /** 
   * Create a new instance of LiteralName with a given literal
   */
  public LiteralName(String literal) {
    // The literal text is stored by AbstractName.
    super(literal);
  }

  /**
   * Create a new instance of LiteralName from another name
   */
  public LiteralName(Name name) {
    super(name);
  }
  
  /** get the type code */
  public byte getCode() {
    // Type code 0 marks a literal name.
    return 0;
  }
}
