/*
 * Stores items under a two-part key: an outer HashMap maps each mapKey to a SoftMap of items,
 * created lazily by put. Item maps left empty are dropped, either after a remove or when the
 * SoftMap reports released items. Those release reports are then passed on to an optional outer
 * listener.
 */
package com.lansadex.util;

import java.util.Collection;
import java.util.HashMap;

/**
 * MapOfSoftMaps mirrors the functionality of MapOfMaps, but uses SoftMap for
 * each of the HashMap instances.
 * 
 * @see MapOfMaps
 * @see SoftMap
 */
public final class MapOfSoftMaps implements SoftMap.Listener
{
  public MapOfSoftMaps()
  {
    this.listener = null;
  }

  public MapOfSoftMaps(SoftMap.Listener listener)
  {
    this.listener = listener;
  }

  public Object get(Object mapKey, Object itemKey)
  {
    SoftMap itemMap = (SoftMap) this.map.get(mapKey);
    return (itemMap == null) ? null : itemMap.get(itemKey);
  }

  public Object put(Object mapKey, Object itemKey, Object item)
  {
    SoftMap itemMap = (SoftMap) this.map.get(mapKey);
    if (itemMap == null)
    {
      // The new SoftMap is given its mapKey and this object as listener, so its releases come back
      // through softMapItemsReleased with that key.
      itemMap = new SoftMap(mapKey, this);
      this.map.put(mapKey, itemMap);
    }
    return itemMap.put(itemKey, item);
  }

  public Object remove(Object mapKey, Object itemKey)
  {
    Object object = null;
    SoftMap itemMap = (SoftMap) this.map.get(mapKey);
    if (itemMap != null)
    {
      object = itemMap.remove(itemKey);
      // Unlike MapOfMaps, an emptied item map is always dropped here.
      if (itemMap.isEmpty())
        this.map.remove(mapKey);
    }
    return object;
  }

  public SoftMap getMap(Object mapKey)
  {
    return (SoftMap) this.map.get(mapKey);
  }

  public SoftMap putMap(Object mapKey, SoftMap itemMap)
  {
    return (SoftMap) this.map.put(mapKey, itemMap);
  }

  public SoftMap removeMap(Object mapKey)
  {
    return (SoftMap) this.map.remove(mapKey);
  }

  // Drops the item map for mapKey once its released items leave it empty.
  public void softMapItemsReleased(Object mapKey, Collection itemKeys)
  {
    SoftMap itemMap = (SoftMap) this.map.get(mapKey);
    if (itemMap != null && itemMap.isEmpty())
    {
      this.map.remove(mapKey);
    }
    // The report is passed on whether or not the map was dropped; the no-arg constructor leaves no
    // listener to pass it to.
    if (null != listener) listener.softMapItemsReleased(mapKey, itemKeys);
  }

  private final HashMap map = new HashMap();

  private final SoftMap.Listener listener;
}
