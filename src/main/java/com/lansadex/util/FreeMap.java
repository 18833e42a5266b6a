package com.lansadex.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FreeMap is a SoftMap that additionally holds its values strongly in a
 * HashMap. When a scrub finds free memory at or below about 15% of the total
 * memory, the strong maps of all FreeMaps are cleared, leaving the values only
 * softly reachable.
 */

public class FreeMap extends SoftMap
{
  /**
   * Constructs an empty FreeMap.
   */
  public FreeMap()
  {
    this(null, null, null);
  }

  public FreeMap(Map map)
  {
    this(map, null, null);
  }

  public FreeMap(Listener listener)
  {
    this(null, null, listener);
  }

  public FreeMap(Object mapKey, Listener listener)
  {
    this(null, mapKey, listener);
  }

  protected FreeMap(Map map, Object mapKey, Listener listener)
  {
    super(map, mapKey, listener);
    // The strong map is registered in a shared static list so a scrub on any instance can clear
    // every FreeMap.
    synchronized (maps)
    {
      maps.add(this.map);
    }
  }

  /**
   * Put behaves normally.
   * 
   * @param key -
   *          the cache key.
   * @param cacheable -
   *          Object to be cached.
   * 
   * @return an old Object if the key was used.
   */
  public Object put(Object key, Object cacheable)
  {
    // The strong copy is written first; the superclass handles the soft entry and the return
    // value.
    map.put(key, cacheable);
    return super.put(key, cacheable);
  }

  /**
   * Remove behaves normally.
   * 
   * @param key -
   *          the cache key.
   * 
   * @return the removed Object.
   */
  public Object remove(Object key)
  {
    map.remove(key);
    return super.remove(key);
  }

  public void clear()
  {
    map.clear();
    super.clear();
  }

  public Set entrySet()
  {
    final Set entries = super.entrySet();

    return new AbstractSet()
    {
      public Iterator iterator()
      {
        return new Iterator()
        {
          private Iterator iterator = entries.iterator();

          public Object next()
          {
            final Map.Entry entry = (Map.Entry)iterator.next();
            return new Map.Entry()
            {
              public Object getValue()
              {
                return entry.getValue();
              }

              public Object setValue(Object value)
              {
                // The strong map is updated too, so entries set through iteration stay strongly
                // held.
                map.put(entry.getKey(), value);
                return entry.setValue(value);
              }

              public Object getKey()
              {
                return entry.getKey();
              }

              public boolean equals(Object o)
              {
                return entry.equals(o);
              }

              public int hashCode()
              {
                return entry.hashCode();
              }
            };
          }

          public boolean hasNext()
          {
            return iterator.hasNext();
          }

          public void remove()
          {
            // Removal is not supported, so the strong and soft maps cannot fall out of step
            // through the iterator.
            throw new UnsupportedOperationException();
          }
        };
      }

      public int size()
      {
        return entries.size();
      }
    };
  }

  public void scrub()
  {
    synchronized (maps)
    {
      // Checks run at most once per 5000 ms across all instances, because lastChecked is static.
      if (System.currentTimeMillis() - lastChecked >= CHECK_FREQUENCY)
      {
        // 100 / 15 is 6 in integer division, so clearing starts when free memory is at or below
        // about 16.7% of total.
        if (rt.freeMemory() <= (rt.totalMemory() / (100 / PERCENT_FREE)))
        {
          for (int i = 0; i < maps.size(); i++)
            ((Map)maps.get(i)).clear();
        }
        
        lastChecked = System.currentTimeMillis();
      }
    }

    super.scrub();
  }

  protected void finalize() throws Throwable
  {
    // Unregisters the strong map so the static list does not keep it reachable.
    synchronized (maps)
    {
      for (int i = 0; i < maps.size(); i++)
        if (maps.get(i) == map)
        {
          maps.remove(i);
          break;
        }
    }
  }

  final HashMap map = new HashMap();

  private static final List maps = new ArrayList();

  private static final int PERCENT_FREE = 15;

  private static final int CHECK_FREQUENCY = 5 * 1000;

  private static long lastChecked = System.currentTimeMillis();

  private static final Runtime rt = Runtime.getRuntime();
}
