package com.lansadex.content;

import java.util.HashMap;
import java.util.Map;

/**
 * This part of the Content Service extension model helps to manage implementations
 * for interfaces.  Part of the thinking behind the extension model is that 
 * implementations will need to find the corresponding implementations of their parent
 * classes, e.g., HierarchicalAuthorizerImp will need to be able to access AuthorizerImpl,
 * and these Impls might have different implementations, as well.
 */
public class ImplementationManager {
                                               
  /**
   * Get the best implementation for the given class.  Right now,
   * this means to follow a chain of class-to-implementation properties,
   * starting with the most specific class.  Note that the property
   * names include the names of the classes.
   *
   * @param wanted the interface you need to implement.
   * @return the object that implements that interface.
   * @throws NotConfiguredException if we couldn't find
   * an instance of the given Class.
   * @throws BadConfigurationException if something is configured
   * incorrectly, e.g., you try to configure an Object as the
   * implementation of an Interface.
   */
  public static synchronized Object getImplementationFor(Class wanted) 
                                          throws NotConfiguredException {

    try {

      // Order of lookup: cached shared instance, cached class, shared property, unshared property,
      // then direct instantiation of the wanted class.
      Object result = null;

      // do I have a shared one?
      result = singletons.get(wanted);
      if (null != result) {
        return result;
      }
  
      // do I have an unshared one?
      Class impl = (Class) classes.get(wanted);
      if (null != impl) {
        // An unshared entry gives each caller a fresh instance, so callers must not expect state
        // to be shared.
        return impl.newInstance();
      }   
  
      // do I have an entry in the properties hash?
      String implmentationClassName = ContentSystem.getProperty("SharedImplementationOf/" + wanted.getName());
      if (null != implmentationClassName) {
        impl = getClass(implmentationClassName, wanted);
        // The instance is cached under the wanted class, so every later call returns this same
        // object until resetImplementations.
        singletons.put(wanted, impl.newInstance());
        // The recursive call finds the new singleton in the first lookup and returns it, so it
        // recurses only once.
        return getImplementationFor(wanted);
      }

      // do I have an unshared entry in the properties hash?
      implmentationClassName = ContentSystem.getProperty("ImplementationOf/" + wanted.getName());
      if (null != implmentationClassName) {
        impl = getClass(implmentationClassName, wanted);
        // Only the class is cached here. The recursive call then creates the first instance
        // through the unshared branch.
        classes.put(wanted, impl);
        return getImplementationFor(wanted);
      }
  
      // so far, so bad.  Can the given class be instantiated?
      try {
        // This is used only when neither property is set, so a concrete class works with no
        // configuration.
        return wanted.newInstance();
  
      } catch (Exception e) {
        throw new NotConfiguredException("no system property configuration for " + wanted 
                                         + "; tried to instantiate directly and caught: " 
                                         + e);
      }
      
    } catch (NotConfiguredException e) {
      // Rethrown as is, so the general handler below does not turn it into a
      // BadConfigurationException.
      throw e;

    } catch (Exception e) {
      // Covers a class that cannot be loaded or instantiated, and the ClassCastException from
      // getClass, so a bad property value fails as unchecked rather than as NotConfigured.
      throw new BadConfigurationException("trying to get implementation for " + wanted 
                                       + ", caught: " + e);
    }
      
  } // end getImplementationFor
  
  /**
   * Reset the implementation registry as if it had just been initialized,
   * e.g. to reconfigure the implementations between tests that share a JVM.
   */
  public static synchronized void resetImplementations() {
    // Both caches are cleared together, so the next lookup reads the properties again.
    classes.clear();
    singletons.clear();
  }


  // ------- magic, implementation stuff, etc. ----------
  
  // =========================================================================
  /**
   * 
   * This exception gets thrown when we can't get an implementation
   * for a request.
   */
  public static class NotConfiguredException extends ContentException {
  
    /**
     * Creates a new <code>NotConfiguredException</code> instance.
     */
    public NotConfiguredException() {
    }
    
    /**
     * Creates a new <code>NotConfiguredException</code> instance.
     *
     * @param string a <code>String</code> value
     */
    public NotConfiguredException(String string) {
      super(string);
    }
  }

  // =========================================================================
  /**
   * This problem gets thrown when the implementation configuration
   * is wrong, e.g., specifying a non-Object, or an Object that does
   * not implement the relevant Interface.
   */
  public static class BadConfigurationException extends ContentRuntimeException {

    /**
     * Creates a new <code>BadConfigurationException</code> instance.
     */
    public BadConfigurationException() {
    }

    /**
     * Creates a new <code>BadConfigurationException</code> instance.
     *
     * @param string a <code>String</code> value
     */
    public BadConfigurationException(String string) {
      super(string);
    }
  }

  // =========================================================================
  /**
   * Convert the given property String into a class, checking
   * castability to the given interface.
   * @param className the name of the possibly-loadable class.
   * @param abstraction the interface the loaded class must implement.
   */
  private static Class getClass(String className,
                                Class abstraction) 
                              throws ClassNotFoundException {

    Class impl = Class.forName(className);
    // Checks the type when the class is loaded, so a wrong property fails before any instance is
    // cached.
    if (!abstraction.isAssignableFrom(impl)) {
      throw new ClassCastException("cannot cast " + impl + " to " + abstraction);
    }
    
    return impl;
  }

  /**
   * Plain HashMaps. Access is safe only because every method that uses them is static
   * synchronized.
   */
  private static Map classes = new HashMap();
  private static Map singletons = new HashMap();

} // end of ImplementationManager
