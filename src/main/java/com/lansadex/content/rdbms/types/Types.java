package com.lansadex.content.rdbms.types;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.rdbms.RdbmsType;
import com.lansadex.content.rdbms.impl.RdbmsBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager for RDBMS types.
 * 
 * All types are managed by a map associated with a particular <code>Types</code> instance.
 * 
 * Any type class that implements the empty <code>Singleton</code> interface is
 * managed by a static <code>Types</code> instance, meaning that
 * each <code>RdbmsBase</code> instance will use the same type instance. Singleton type
 * implementations must not use instance-specific data.
 */
public final class Types {
		
	/**
	 * Construct a manager associated with the specified base.
	 */
	public Types(RdbmsBase base) {
		this.base = base;
	}

	/**
	 * Return the mapped instance for the specified type interface. <code>Singleton</code>
	 * type interfaces must be supplied.
	 */
	public static RdbmsType getSingleton(Class typeInterface) {
		return singletons.getType(typeInterface);
	}

	/**
	 * Return the mapped instance for the specified type interface. If this is the
	 * first time the type is requested, it will be initialized as required and
	 * mapped to itself.
	 */
	public RdbmsType getType(Class typeInterface) {
		synchronized (singletons) {
		Type type = (Type) types.get(typeInterface);
		if (type != null) {
			return type;
		}
		
		Class typeClass = typeInterface;
		RuntimeException re = null;
		try {
			if (typeClass.isInterface()) {
				// Interfaces are mapped to their implementation class by naming rule; concrete
				// classes are used as given.
				typeClass = getClass(typeInterface);
			}
			// Singleton types are shared through the static singletons instance
			boolean isSingleton = (singletonClass == null ? singletonClass = classForName("com.lansadex.content.rdbms.types.Singleton") : singletonClass).isAssignableFrom(typeClass);
			if (isSingleton) {
				if ((directoryContentClass == null ? directoryContentClass = classForName("com.lansadex.content.rdbms.types.DirectoryContent") : directoryContentClass).isAssignableFrom(typeClass)) {
					// Directory content types carry per-base state and so are refused as
					// singletons.
					throw new ContentRuntimeException("DirectoryContent types cannot be Singleton");
				}
				
				// Reuse an existing singleton type
				type = (Type) singletons.types.get(typeClass);
				if (type != null) {
					// Update our map for a minor performance
					// boost for future references
					types.put(typeInterface, type);
					types.put(typeClass, type);
					return type;
				}
			}
			
			// Only singleton types may be managed by the singletons instance
			else if (this == singletons) {
				// The shared singletons manager has a null base and must not build per-base types.
				throw new ContentRuntimeException("Instance class if not a singleton: " + typeClass);
			}
			type = (Type) typeClass.newInstance();
			// The type is mapped before its fields are assigned so that cyclic references find
			// this instance instead of recursing forever.
			types.put(typeInterface, type);
			types.put(typeClass, type);
			
			// Assign data for the singleton map as well if required
			if (isSingleton) {
				singletons.types.put(typeInterface, type);
				singletons.types.put(typeClass, type);
			}
			assignTypes(type, isSingleton, typeClass);
			
			// We must initialize types in this block so that any
			// types referenced in their initialization will have
			// been mapped and fully assigned.
			type.setBase(isSingleton ? null : base);
			type.initialize();
		} catch (ContentRuntimeException e) {
			re = e;
		} catch (Throwable t) {
			re = new ContentRuntimeException("Failed getting type for " + typeInterface, t);
		} finally {
			if (re != null) {
				// Any failure unmaps the type
				types.remove(typeInterface);
				types.remove(typeClass);
				singletons.types.remove(typeInterface);
				singletons.types.remove(typeClass);
				throw re;
			}
		}
		return type;
		}
	}
	
	/*
	 * Return the class of the specified interface by substituting
	 * the 'Rdbms' prefix.
	 */
	private Class getClass(Class iface) throws Exception {
		Class clazz = (Class) classes.get(iface);
		if (clazz != null) {
			return clazz;
		}
		String name = iface.getName();
		// Strips the package and the "Rdbms" prefix. Example: a.b.RdbmsTemplates gives
		// "Templates", so the class loaded is com.lansadex.content.rdbms.types.Templates.
		name = name.substring(name.lastIndexOf('.') + ".Rdbms".length());
		name = "com.lansadex.content.rdbms.types." + name;
		clazz = getClass().getClassLoader().loadClass(name);
		classes.put(iface, clazz);
		return clazz;
	}

	/**
	 * Assign types to the null RDBMS type fields of the specified
	 * type instance declared in the specified class, and then
	 * recurse for superclasses.
	 */
	private void assignTypes(Type type, boolean isSingleton, Class typeClass) {
		Field[] typeFields = getFields(type, isSingleton, typeClass);
		try {
			for (int i = 0; i < typeFields.length; i++) {
				Field f = typeFields[i];
				f.setAccessible(true);
				// Fields set by the type itself are left alone.
				if (f.get(type) != null) {
					warn("Skipping assignment of non-null type field", f);
				}
				else {
					f.set(type, getType(f.getType()));
				}
			}
		}
		catch (Throwable t) {
			throw new ContentRuntimeException("Failed assigning types for " + type, t);
		}
		Class superClass = typeClass.getSuperclass();
		// Recurses up the hierarchy so inherited type fields are filled too, stopping at Object.
		if (superClass != null && ! superClass.equals(objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass)) {
			assignTypes(type, isSingleton, superClass);
		}
	}

	/**
	 * Return an array of the RdbmsType fields declared in the specified class.
	 * 
	 * Fields to be skipped:
	 * - Fields whose types are abstract and not interfaces.
	 * - Fields marked final.
	 * - Fields whose types fail to instantiate.
	 * - Fields with non-singleton types, in singleton types.
	 * - Static fields with non-singleton types.
	 */
	private Field[] getFields(Type type, boolean isSingleton, Class typeClass) {
		// Field lists are cached per class in static maps shared by all managers, with a
		// separate map for each isSingleton choice.
		Map fieldMap = isSingleton ? singletonFields : fields;
		Field[] typeFields = (Field[]) fieldMap.get(typeClass);
		if (typeFields != null) {
			return typeFields;
		}
		
		List fieldList = new ArrayList();
		Field[] declaredFields = typeClass.getDeclaredFields();
		for (int i = 0; i < declaredFields.length; i++) {
			// Skip non-types
			Field f = declaredFields[i];
			Class fieldType = f.getType();
			if (! (rdbmsTypeClass == null ? rdbmsTypeClass = classForName("com.lansadex.content.rdbms.RdbmsType") : rdbmsTypeClass).isAssignableFrom(fieldType)) {
				continue;
			}
			// Skip abstract classes, which can't be instantiated
			int modifiers = fieldType.getModifiers();
			if (Modifier.isAbstract(modifiers) && ! fieldType.isInterface()) {
				warn("Skipping assignment of abstract type field", f);
				continue;
			}

			// Skip final fields
			modifiers = f.getModifiers();
			if (Modifier.isFinal(modifiers)) {
				warn("Skipping assignment of final type field", f);
				continue;
			}
			
			// Determine whether or not the field value is a singleton
			boolean isSingletonValue = false;
			try {
				// The shared singletons manager skips non-singleton field types without building them.
				if (this == singletons && ! (singletonClass == null ? singletonClass = classForName("com.lansadex.content.rdbms.types.Singleton") : singletonClass).isAssignableFrom(fieldType.isInterface() ? getClass(fieldType) : fieldType)) {
					warn("Skipping assignment of non-singleton type field", f);
					continue;
				}
				// Builds the field's type now to learn whether it is a singleton; this also maps
				// it early.
				isSingletonValue = getType(fieldType) instanceof Singleton;
			}
			catch (ContentRuntimeException e) {
				// Skip fields whose types fail to instantiate
				if (e.getCause() instanceof InstantiationException) {
					warn("Skipping assignment of type field due to instantiation error", f);
					continue;
				}
				// Propagate any other failures
				throw e;
			}
			catch (Exception e) {
				throw new ContentRuntimeException("Failed getting type for " + fieldType, e);
			}
			// Skip non-singleton values in singleton types
			// and in static fields
			if (!isSingletonValue) {
				if (isSingleton) {
					warn("Skipping assignment of non-singleton type field", f);
					continue;
				}
				else if (Modifier.isStatic(modifiers)) {
					warn("Skipping assignment of static type field", f);
					continue;
				}
			}
			
			// No exclusions
			fieldList.add(f);
		}
		
		typeFields = new Field[fieldList.size()];
		fieldList.toArray(typeFields);
		fieldMap.put(typeClass, typeFields);
		return typeFields;
	}

	private static void warn(String string, Field f) {
		if (log.isWarnEnabled()) {
			log.warn(string + ": " + f);
		}
	}
	
	static Class typesClass;
	static Class singletonClass;
	static Class directoryContentClass;
	static Class objectClass;
	static Class rdbmsTypeClass;
	static Class classForName(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static final Types singletons = new Types(null);
	private final RdbmsBase base;
	private static final Log log = LogFactory.getLog(typesClass == null ? typesClass = classForName("com.lansadex.content.rdbms.types.Types") : typesClass);
	/**
	 * Concurrent maps allow lock-free reads; getType holds a shared lock so other threads never
	 * see a type before it is fully assigned and initialized.
	 */
	private final Map types = new ConcurrentReaderHashMap();
	private static final Map classes = new ConcurrentReaderHashMap();
	private static final Map fields = new ConcurrentReaderHashMap();
	private static final Map singletonFields = new ConcurrentReaderHashMap();
}
