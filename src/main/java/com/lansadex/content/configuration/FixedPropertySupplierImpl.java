/*
 * Binds one key of a Configuration so callers can read and write that single property without
 * naming the key. Reads fall back either to a default passed by the caller or to the one fixed at
 * construction.
 */
package com.lansadex.content.configuration;

import com.lansadex.content.mbeans.configuration.Configuration;

public class FixedPropertySupplierImpl implements PropertySupplier
{
  //============ PRIVATE DATA MEMBERS ============
  private Configuration source;
  private String key;
  /**
   * Stays null when the two-argument constructor is used, so getProperty() then passes null as the
   * fallback.
   */
  private String defaultValue;

  //============ CONSTRUCTORS ============
  public FixedPropertySupplierImpl(Configuration source, String key)
  {
    this.source = source;
    this.key = key;
  }

  public FixedPropertySupplierImpl(Configuration source, String key, String defaultValue)
  {
    this.source = source;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  //============ PUBLIC METHODS ============

  public String getProperty(String defaultValue)
  {
    return source.getProperty(key, defaultValue);
  }

  public String getProperty()
  {
    return getProperty(this.defaultValue);
  }

  public void setProperty(String value)
  {
    source.setProperty(key, value);
  }

}
