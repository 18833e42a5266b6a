package com.lansadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a Map composed of an internally created mutable Map, which receives
 * all modifications, and a backing Map which is consulted for read
 * operations. The backing Map itself is never modified through this class.
 */
public class BackedMap extends CompoundMapBase
{
  /**
   * The mutable map is registered first, so its entries shadow the backer's for the same key; the
   * backer is never written to.
   */
  public BackedMap(Map backer)
  {
    Map mutableMap = new HashMap();
    addMap(mutableMap);
    setMutableMap(mutableMap);

    // The backing map is added after the mutable map.
    addMap(backer);
  }
}
