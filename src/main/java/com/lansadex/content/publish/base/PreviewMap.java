/*
 * Keeps the preview URL recorded for each publishable in a HashMap, so lookups rely on the items'
 * equals and hashCode. An item with no entry yields null.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.data.Publishable;

import java.net.URL;
import java.util.HashMap;

public class PreviewMap
{

  public void setPreviewUrl(Publishable item, URL url)
  {
    // Replaces any URL already stored for the item.
    previewMap.put(item, url);
  }

  public URL getPreviewUrl(Publishable item)
  {
    return (URL)previewMap.get(item);
  }

  public boolean containsKey(Object key)
  {
    return previewMap.containsKey(key);
  }

  public void removePreviewUrl(Publishable item)
  {
    previewMap.remove(item);
  }

  public PreviewMap()
  {
    previewMap = new HashMap();
  }

  HashMap previewMap;
  static final String FILE = "PreviewMap: ";
}
