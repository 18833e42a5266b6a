package com.lansadex.content.configuration;

/**
  * An interface specifying toolbox functionality for accessing configuration information
*/
public interface PropertySupplier
{
  /**
   * Returns the configured value, or defaultValue when none is set.
   */
  String getProperty(String defaultValue);

  /**
    * As {@link #getProperty(String)}, but using the default value provided at
    * instance creation time (default = null)
    */
  String getProperty();

  /**
   * Stores the value under the key this supplier is bound to.
   */
  void setProperty(String value);

  String toString();
}
