package com.lansadex.content.configuration;

/**
  * An interface defining the functionality required by a property configuration source.
  * The constructor of the implementation class is not specified here. Presently this
  * interface is disjoint from the PropertySupplier interface.
  *
  * @see PropertySupplier
*/
public interface PropertySource
{
  /**
   * A missing key yields defaultValue; implementations may reject an unusable key with
   * IllegalArgumentException.
   */
  String getProperty (String key, String defaultValue) throws IllegalArgumentException;
  void setProperty (String key, String value) throws IllegalArgumentException;
}
