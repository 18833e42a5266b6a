/*
 * Contract for mapping an object and a context map to a location string.
 */
package com.lansadex.content.publish.base;

import java.util.Map;

public interface LocationGenerator
{

  public abstract String generateLocation(Object obj, Map map);
}
