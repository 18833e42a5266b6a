package com.lansadex.content.template.hpslang.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps tag names and tag-attribute pairs, compared without regard to case, to generators of
 * specializers.
 */
class MappedSpecializerFactory implements SpecializerFactory
  {
  /** Retrieve an element specializer for the element with the
   * specified tagname.
   *
   * @param tagname the specialized element's tagname.
   *
   * @return an element specializer for the element with the
   * specified tagname or <code>null</code> if no specializer
   * is associated with the tagname.
   */
  public ElementSpecializer getElementSpecializer( String tagname )
    {
    // Returns null when no mapping exists for the tag name.
    return( (ElementSpecializer)generate( tagname ));
    }


  /** Retrieve an attribute specializer for the attribute in the
   * specified element.
   *
   * @param attrname specializer attribute's NCName.
   * @param tagname the specialized attribute's owner element's
   * tagname.
   *
   * @return an attribute specializer for the specified attribute
   * or <code>null</code> if no specializer is associated with the
   * attribute.
   */
  public AttributeSpecializer getAttributeSpecializer( String attrname,
                                                       String tagname )
    {
    // Attribute keys join the tag name and attribute name with "$", so for example "Foo" and "Bar"
    // give "Foo$Bar".
    return( (AttributeSpecializer)generate( compound( tagname, attrname )));
    }


  public void addElementMapping( String tagname, Class cls )
    { addElementMapping( tagname, cls, new Object[0] ); }

  /**
   * Rejects classes that are not ElementSpecializer, so the cast in getElementSpecializer holds;
   * the parameters are copied so later changes by the caller have no effect.
   */
  public void addElementMapping( String tagname, Class cls, Object[] parms )
    {
    // The interface class is loaded by name on first use and kept in a static field.
    if( null == elementSpecializerClass )
      {
      elementSpecializerClass =
        loadClass( "com.lansadex.content.template.hpslang.parse."
        + "ElementSpecializer" );
      }
    if( elementSpecializerClass.isAssignableFrom( cls ))
      {
      // Keys are stored in lower case to match the lookup in generate; a later mapping for the
      // same tag replaces an earlier one.
      map.put( tagname.toLowerCase(), new Generator( cls, parms.clone() ));
      }
    else
      {
      throw new IllegalArgumentException( "class does not implement ElementSpecializer" );
      }
    }


  public void addAttributeMapping( String attributeName, String tagname, Class cls )
    { addAttributeMapping( attributeName, tagname, cls, new Object[0] ); }

  public void addAttributeMapping( String attributeName, String tagname,
                                   Class cls, Object[] parms )
    {
    if( null == attributeSpecializerClass )
      {
      attributeSpecializerClass =
        loadClass( "com.lansadex.content.template.hpslang.parse."
        + "AttributeSpecializer" );
      }
    if( attributeSpecializerClass.isAssignableFrom( cls ))
      {
      // Lowercases the whole compound key, matching the lookup through generate.
      map.put( compound( tagname, attributeName ).toLowerCase(),
               new Generator( cls, parms.clone() ));
      }
    else
      {
      throw new IllegalArgumentException( "class does not implement AttributeSpecializer" );
      }
    }


  /**
   * Each lookup returns a new object from the generator, or null when the key is absent.
   */
  private Object generate( String key )
    {
    Object result = null;
    Generator generator = (Generator)map.get( key.toLowerCase() );
    if( null != generator )
      {
      result = generator.generate();
      }
    return result;
    }


  private String compound( String tagname, String attrname )
    {
    return( tagname + "$" + attrname );
    }


  /**
   * Turns a missing class into an Error, so callers need not handle a checked exception.
   */
  static Class loadClass( String className )
    {
    Class result = null;
    try
      {
      result = Class.forName( className );
      }
    catch( ClassNotFoundException e )
      {
      throw new NoClassDefFoundError( e.getMessage() );
      }
    return result;
    }


  private Map map;


  {
  map = new HashMap();
  }


  static Class elementSpecializerClass;
  static Class attributeSpecializerClass;
  }
