package com.lansadex.content;

import java.util.Map;

/**
 * Used by ContentCodecs to interpret non-standard objects.  The codec will look for
 * interpreters in the ContentService properties using the objects' class as the property
 * name.  This way, you can adapt a codec to your needs easily.  The interpreter should be 
 * thread safe and reusable; each object passed into interpret() should be used only by one 
 * thread though.
 */
public interface Interpreter {
  /**
   * interpret the object and set the results into the map.  The receiving map will
   * have a client appropriate key (e.g. as a string and with client specific internationalization) 
   * and a key the codec will be able to easily recognize and interpret.  When 
   * done filling in the values, return.
   */
  public void interpret(Map map);
}
