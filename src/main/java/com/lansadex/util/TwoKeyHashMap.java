package com.lansadex.util;

import java.util.HashMap;

/** 
   <P>This <CODE>java.util.HashMap</CODE> subclass is a
   <CODE>HashMap</CODE> that can retrieve objects using two keys.</P>

   <P>Normally, keyPair will only be used internally by this class.  If you
   want to index by two keys, you can just add them directly and use either key
   to get 'value'. </P>
 */

public class TwoKeyHashMap extends HashMap
{
   /**
      <P>Get method returns an object based on either of its two keys.</P>

      @param key Either of the two keys the object was stored under.
      @return If key exists, the matching value, otherwise null.
    */

   public Object get(Object key)
   {
      // Every stored value is wrapped in a MapItem by the three-argument put; an entry added
      // through the inherited two-argument put would fail this cast.
      MapItem returnItem = (MapItem)super.get(key);

      if (returnItem == null)
         return returnItem;
      
      return returnItem.value;
   }

   /**
      Same as a normal HashMap object, except it takes an additional key and under
      both will get back the mapped object.

      @param key1 A key value
      @param key2 Another key value that underwhich object is stored
      @param value Object that can be retrieved with key1 or key2.
      @return Same as HashMap object 'put.'
    */

   public Object put(Object key1, Object key2, Object value)
   {
      // Each item records the other key, so removing by either key can find and drop its partner.
      MapItem item1 = new MapItem(key2,value);
      MapItem item2 = new MapItem(key1,value);

      super.put(key1,item1);
      // Returns the previous MapItem stored under key2 rather than its unwrapped value, and the
      // displaced value under key1 is not reported.
      return super.put(key2,item2);
   }

   /**
      Removes an object based on either key from the HashMap.

      @param key A key that the requested object can be retrieved 
      @return The object reference is returned if it existed, otherwise null.
    */
   public Object remove(Object key)
   {
      MapItem tempItem;
      Object returnObject = null;

      // Removes both keys of the pair; a partner that a later put has paired with another key
      // is left in place.
      if (containsKey(key))
      {
         tempItem = (MapItem)super.get(key);      
         returnObject = tempItem.value;
         MapItem partnerItem = (MapItem)super.get(tempItem.keyPair);
         if (partnerItem != null && (key == null ? partnerItem.keyPair == null : key.equals(partnerItem.keyPair)))
            super.remove(tempItem.keyPair);
         super.remove(key);
      }

      return returnObject;
   }

   /** 
      Inner class holding the value together with the other key it is
      stored under.

      <P>You won't really need to use this class directly.  Instead, always route
      methods  to super so they can do their thing.</P>
    */

   private class MapItem 
   {
      public MapItem(Object key, Object value)
      {
         keyPair = key;
         this.value = value;
      }

      public Object keyPair;
      public Object value;
   }
}
