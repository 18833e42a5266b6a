package com.lansadex.util;

import org.dom4j.Document;

/** A key built from the name of a class. */
public class TypeKey extends StringKey
{
   /**
    * Fixed so serialized keys stay readable while the class is unchanged in structure.
    */
   static final long serialVersionUID = 8233269951056410473L;

   /** Pass in the class you wish to construct this key to be. */
   public TypeKey(Class key)
   {
      super(key.getName());
   }
   
   /** Stores destringified key passed in.  This private key is only used by
    * import document.
    * @param key The destringified key.
    */
   private TypeKey(String key)
   {
      super(key);
   }


   /** Allows you to import a type key based on a document.  Of course, this
    * key won't be of the source type, but it will have the same key value!
    */
   
   public static TypeKey importDocument(Document source)
   {
      // The key text is taken from the root element's text, so the resulting key compares equal to
      // one built from that class name without the class needing to be loaded.
      TypeKey returnKey = new TypeKey(source.getRootElement().getText());
      return returnKey;
   }

}
