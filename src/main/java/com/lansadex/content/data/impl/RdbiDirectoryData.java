/*
 * Keeps a directory object's keyed attributes in a map that is loaded lazily, persists it as one
 * Java-serialized HashMap, and exports or imports it as dom4j XML. Values go in through param,
 * which turns UniversallyUnique objects into UUID references and copies collections and maps
 * recursively. Values come out through result, which resolves those references against the owner's
 * site and drops any whose object no longer exists. Every accessor calls load first. Mutators call
 * owner.checkModifyOk and set the modified flag, which the owner reads through isModified,
 * clearModified and getDbData.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.KeyedAttributes;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SiteOperation;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.UniversallyUnique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

import java.util.Base64;

/**
 * Implements KeyedAttributes over a map that stays null until first use, so a directory object
 * whose attributes are never touched never reads its stored bytes.
 */
class RdbiDirectoryData implements KeyedAttributes
{
    private final RdbiDirectoryObject owner;

    /**
     * Null means not loaded yet. Once loaded, the map holds values in stored form (references and
     * copied containers), never live UniversallyUnique objects.
     */
    Map map = null;
    /**
     * Set by each mutating path. The key-set view sets it only when something was actually
     * removed. Only clearModified resets it.
     */
    boolean modified = false;

    RdbiDirectoryData(RdbiDirectoryObject owner)
    {
        this.owner = owner;
    }
    
    // -------------------------------------------------------------------------
    // KeyedAttributes
    // -------------------------------------------------------------------------

    public Object getKeyedAttribute(Object key) throws DataException { load(); return result(map.get(param(key))); }

    /**
     * checkModifyOk runs before load, so a refused change never reads the stored data. The flag is
     * set before param converts the arguments. The previous value is returned in resolved form.
     */
    public Object setKeyedAttribute(Object key, Object value) throws DataException
    { owner.checkModifyOk(); load(); modified = true; return result(map.put(param(key), param(value))); }

    public Object removeKeyedAttribute(Object key) throws DataException
    { owner.checkModifyOk(); load(); modified = true; return result(map.remove(param(key))); }

    /**
     * True whenever the key is present, even if it maps to null or to a reference whose object is
     * gone.
     */
    public boolean hasKeyedAttribute(Object key) throws DataException { load(); return map.containsKey(param(key)); }

    /**
     * Returns a live view over the stored keys, so changes made through it affect this data
     * directly and the other way round.
     */
    public Set getKeyedAttributesKeySet() throws DataException
    {
        load();

        return new AbstractSet()
        {
            public Iterator iterator()
            {
                final Iterator i = map.keySet().iterator();
                
                // Iteration is delegated to RdbiDirectoryDataClosure2, which is given this data
                // and the raw iterator over the stored keys.
                return new RdbiDirectoryDataClosure2(RdbiDirectoryData.this, i);
            }

            public int size() { return map.size(); }
            // The flag is raised only if the map had entries, so clearing an empty set leaves an
            // unmodified object unmodified.
            public void clear() { modified |= !map.isEmpty(); map.clear(); }
            // guardedParam converts the probe to stored form. A checked failure turns it into a
            // lookup of null.
            public boolean contains(Object o) { return map.containsKey(guardedParam(o)); }

            public boolean remove(Object o)
            {
                // The flag is set only when the key existed. For example, removing an absent key
                // returns false and leaves modified unchanged.
                o = guardedParam(o); boolean exists; modified |= (exists = map.containsKey(o)); map.remove(o); return exists;
            }
        };
    }

    public Object getInheritedKeyedAttribute(Object key) throws DataException
    {
        // Returns the value from the nearest holder of the key, or null when no holder has it.
        KeyedAttributes owner = getInheritedKeyedAttributeOwner(key);
        return owner == null ? null : owner.getKeyedAttribute(key);
    }

    public KeyedAttributes getInheritedKeyedAttributeOwner(Object key) throws DataException
    {
        KeyedAttributes owner;

        // The walk starts at the owner itself, so its own attribute wins over an ancestor's. Each
        // step casts to Folderable to climb through getContainer, and the loop ends with null once
        // the top is passed.
        for (owner = this.owner; owner != null; owner = ((Folderable)owner).getContainer())
        {
            if (owner.hasKeyedAttribute(key))
            {
                return owner;
            }
        }

        return null;
    }

    // -------------------------------------------------------------------------
    // RdbiDirectoryData
    // -------------------------------------------------------------------------

    void copy(RdbiDirectoryData data) throws DataException
    {
        // The source is loaded, then its serialized bytes are read back into this object. The
        // result is a deep copy that shares no containers with the source. The source's serialize
        // step has already resolved its values, so keys pointing at vanished objects are not
        // copied.
        data.load(); deserialize(data.serialize()); modified = true;
    }

    boolean isModified() { return modified; }
    void clearModified() { modified = false; }

    /**
     * Null while the map was never loaded, which tells the caller there is nothing to write.
     */
    DbDirectoryItem.Data getDbData() throws DataException { return map == null ? null : serialize(); }

    void load() throws DataException
    {
        // Runs only once per object. Later calls see the non-null map and return at once.
        if (map == null)
        {
            if (owner.isPersistent())
            {
                // Persistent owners read their bytes through the owner's version tools. A new
                // owner just gets an empty HashMap.
                RdbiDirectoryObject.DirectoryVersionTools versionTools = (RdbiDirectoryObject.DirectoryVersionTools)owner.getVersionTools();
                DbDirectoryItem.Data dbData = versionTools.selectDirectoryData();
                deserialize(dbData);
            }
            else
            {
                map = new HashMap();
            }
        }
    }

    void exportData(Document document) throws DataException
    {
        // The stored map is swapped for a resolved copy for the length of the export. This lets
        // exportObject see live objects, and it lets the publishing target be removed without
        // touching the stored map. The finally block always restores the original.
        load(); final Map saved = map; map = (Map)result(saved);

        try
        {
            // The publishing target is written by its own export method and is then left out of
            // keyedAttributes, so it is not exported twice.
            RdbiPublishingTarget target = (RdbiPublishingTarget)map.remove(AttributeKeys.PUBLISHING_TARGET);

            if (target != null)
            {
                target.exportPublishingTarget(document);
            }

            // The document must already have a directoryItem child under its root, or this line
            // fails with a NullPointerException.
            Element eItem = document.getRootElement().element("directoryItem");
            Element eAttrs = eItem.addElement("keyedAttributes");

            exportObject(eAttrs, map, new HashSet());
        }
        finally
        {
            map = saved;
        }
    }

    /**
     * Writes one value under eObject with a type attribute. identities holds the identity hashes
     * of the maps and collections on the current path. Each one is removed after its children are
     * written, so the same container may appear in sibling positions but not inside itself.
     */
    private void exportObject(Element eObject, Object object, Set identities) throws DataException
    {
        if (object == null)
        {
            eObject.addAttribute("type", "null");
            return;
        }

        try
        {
            Class c = object.getClass();
            eObject.addAttribute("type", c.getName());

            // The class fields are filled on first use. String and Character must match exactly,
            // while any Boolean or Number is written as its toString text.
            if (c == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))) ||
                c == (characterClass != null ? characterClass : (characterClass = loadClass("java.lang.Character"))) ||
                object instanceof Boolean ||
                object instanceof Number)
            {
                eObject.setText(object.toString());
            }
            else if (c == (dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date"))))
            {
                eObject.setText(RdbiDirectoryObject.formatExportDate((Date)object));
            }
            else if (object instanceof Map)
            {
                // A container already on the path means a cycle, and this raises
                // IllegalArgumentException. The outer catch turns that into a DataException.
                Integer identity = new Integer(System.identityHashCode(object));
                if (identities.contains(identity)) throw new IllegalArgumentException("Circular Map references not supported");
                identities.add(identity);

                Iterator i = ((Map)object).entrySet().iterator();

                while (i.hasNext())
                {
                    final Map.Entry entry = (Map.Entry)i.next();

                    Element eEntry = eObject.addElement("entry");
                    Element eKey = eEntry.addElement("key");
                    Element eValue = eEntry.addElement("value");

                    exportObject(eKey, entry.getKey(), identities);
                    exportObject(eValue, entry.getValue(), identities);
                }

                identities.remove(identity);
            }
            else if (object instanceof Collection)
            {
                Integer identity = new Integer(System.identityHashCode(object));
                if (identities.contains(identity)) throw new IllegalArgumentException("Circular Collection references not supported");
                identities.add(identity);

                Iterator i = ((Collection)object).iterator();

                while (i.hasNext())
                {
                    Element eValue = eObject.addElement("value");
                    exportObject(eValue, i.next(), identities);
                }

                identities.remove(identity);
            }
            else if (object instanceof UniversallyUnique)
            {
                // The value is run through result again. If that gives null, the element is marked
                // null instead of being written as a reference.
                if ((object = result(object)) == null)
                {
                    eObject.addAttribute("type", "null");
                }
                else
                {
                    final UniversallyUnique unique = (UniversallyUnique)object;
                    // dom4j's addAttribute replaces an attribute of the same name, so this
                    // overwrites the class name written above.
                    eObject.addAttribute("type", "reference");

                    Element eReference = eObject.addElement("reference");

                    if (object instanceof Nameable)
                    {
                        eReference.addAttribute("name", ((Nameable)object).getName());
                    }

                    if (object instanceof RdbiDirectoryObject)
                    {
                        eReference.addAttribute("type", ((RdbiDirectoryObject)object).getDbDirectoryItem().getTypeName());
                        // For directory objects, the type name is also recorded, and the
                        // referenced object is passed to addExportReference along with the
                        // document.
                        RdbiDirectoryObject.addExportReference(eObject.getDocument(), object);
                    }

                    eReference.addAttribute("uuid", unique.getUUID());
                }
            }
            else
            {
                // A class is exported as XML only if it offers a no-argument exportDocument that
                // returns a Document, and an importDocument(Document). If importDocument is an
                // instance method, the class also needs a no-argument constructor. If it is
                // static, its return type must accept the class. These checks match what
                // importObject needs. Any missing piece throws NoSuchMethodException, which leads
                // to the serialized fallback.
                try
                {
                    Method exportMethod;

                    try
                    {
                        exportMethod = c.getMethod("exportDocument");
                    }
                    catch (NoSuchMethodException x)
                    {
                        exportMethod = c.getDeclaredMethod("exportDocument");
                    }

                    if (!(documentClass != null ? documentClass : (documentClass = loadClass("org.dom4j.Document"))).isAssignableFrom(exportMethod.getReturnType()))
                    {
                        throw new NoSuchMethodException();
                    }

                    Method importMethod;

                    try
                    {
                        importMethod = c.getMethod("importDocument", new Class[] { documentClass != null ? documentClass : (documentClass = loadClass("org.dom4j.Document")) });
                    }
                    catch (NoSuchMethodException x)
                    {
                        importMethod = c.getDeclaredMethod("importDocument", new Class[] { documentClass != null ? documentClass : (documentClass = loadClass("org.dom4j.Document")) });
                    }

                    if ((importMethod.getModifiers() & Modifier.STATIC) == 0)
                    {
                        try
                        {
                            c.getConstructor(null);
                        }
                        catch (NoSuchMethodException x)
                        {
                            c.getDeclaredConstructor(null);
                        }
                    }
                    else if (!importMethod.getReturnType().isAssignableFrom(c))
                    {
                        throw new NoSuchMethodException();
                    }

                    exportMethod.setAccessible(true);
                    // The exported root element is detached from its own document so it can be
                    // added under eObject.
                    Document dObject = (Document)exportMethod.invoke(object, null);

                    eObject.add(dObject.getRootElement().detach());
                }
                catch (NoSuchMethodException x)
                {
                    // Fallback: the value is stored as MIME Base64 Java serialization inside
                    // CDATA. A value that cannot be serialized throws from encode, and the outer
                    // catch wraps that with this element's path.
                    eObject.addAttribute("type", "serialized");
                    eObject.addAttribute("class", c.getName());
                    eObject.addCDATA(encode(object));
                }
            }
        }
        catch (Throwable e)
        {
            // Reflection wraps the real exception, so it is unwrapped first. Any other failure
            // becomes a DataException carrying the element path. A DataNotFoundException is
            // absorbed, and the element is marked null, so a vanished object exports as null.
            if (e instanceof InvocationTargetException) e = ((InvocationTargetException)e).getTargetException();

            if (!(e instanceof DataException))
            {
                throw (DataException)new DataException(eObject.getPath()).setCause(e);
            }
            else if (!(e instanceof DataNotFoundException))
            {
                throw (DataException)e;
            }

            eObject.addAttribute("type", "null");
        }
    }

    void importData(Document document) throws DataException
    {
        // If keyedAttributes is present, the whole map is replaced by what is imported, not merged
        // into it. If it is absent, the existing map stays.
        owner.checkModifyOk(); load(); modified = true; Element eItem = document.getRootElement().element("directoryItem");

        if (eItem != null)
        {
            Element eAttrs = eItem.element("keyedAttributes");

            if (eAttrs != null)
            {
                // importObject returns live objects for references. param turns them back into
                // stored form.
                map = (Map)param(importObject(eAttrs));
            }
        }

        if (document.getRootElement().element("publishingTarget") != null)
        {
            // An existing publishing target is reused. Otherwise a new one is created for the
            // owner, which must therefore be a Folder.
            RdbiPublishingTarget target = (RdbiPublishingTarget)map.get(AttributeKeys.PUBLISHING_TARGET);

            if (target == null)
            {
                map.put(AttributeKeys.PUBLISHING_TARGET, target = new RdbiPublishingTarget((Folder)owner));
            }

            target.importPublishingTarget(document);
        }
    }

    private Object importObject(Element eObject) throws DataException
    {
        try
        {
            // The type attribute is required. The branches below turn it back into a value.
            String type = eObject.attributeValue("type"); if (type == null) throw new Exception("Missing attribute: type");

            if (type.equals("null"))
            {
                return null;
            }
            else if (type.equals((stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))).getName()))
            {
                return eObject.getText();
            }
            else if (type.equals((characterClass != null ? characterClass : (characterClass = loadClass("java.lang.Character"))).getName()))
            {
                // Only the first character of the text is used. Empty text throws, and the
                // exception is wrapped with the element path.
                return new Character(eObject.getText().charAt(0));
            }
            else if (type.equals((booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean"))).getName()))
            {
                // Any text other than "true", in any letter case, gives false.
                return new Boolean(eObject.getText());
            }
            else if (type.equals((byteClass != null ? byteClass : (byteClass = loadClass("java.lang.Byte"))).getName()))
            {
                return new Byte(eObject.getText());
            }
            else if (type.equals((shortClass != null ? shortClass : (shortClass = loadClass("java.lang.Short"))).getName()))
            {
                return new Short(eObject.getText());
            }
            else if (type.equals((integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"))).getName()))
            {
                // Malformed number text throws NumberFormatException, which the catch wraps in a
                // DataException.
                return new Integer(eObject.getText());
            }
            else if (type.equals((longClass != null ? longClass : (longClass = loadClass("java.lang.Long"))).getName()))
            {
                return new Long(eObject.getText());
            }
            else if (type.equals((floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float"))).getName()))
            {
                return new Float(eObject.getText());
            }
            else if (type.equals((doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double"))).getName()))
            {
                return new Double(eObject.getText());
            }
            else if (type.equals((dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date"))).getName()))
            {
                // A text that parseImportDate cannot read becomes an error instead of a null date.
                Date date = RdbiDirectoryObject.parseImportDate(eObject.getText(), null);
                if (date == null) throw new Exception("Invalid date format: " + eObject.getText());
                return date;
            }
            else if (type.equals("reference"))
            {
                Element eReference = eObject.element("reference");
                if (eReference == null) throw new Exception("Missing element: reference");
                String uuid = eReference.attributeValue("uuid");
                if (uuid == null) throw new Exception("Missing attribute: reference/@uuid");

                try
                {
                    // Only the uuid is read back. The name and type written on export are ignored.
                    // A missing object becomes null.
                    return owner.getSite().getUniqueObject(uuid);
                }
                catch (DataNotFoundException x) { return null; }
            }
            else if (type.equals("serialized"))
            {
                // Serialized values from an imported document are read under IMPORT_FILTER. Bytes
                // loaded from the database use no filter.
                return decode(eObject.getText());
            }
            else
            {
                // Any other type name is loaded by class name. Maps and collections are created
                // through newInstance, so they need an accessible no-argument constructor, and
                // their contents are rebuilt recursively.
                Class c = Class.forName(type);

                if ((mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map"))).isAssignableFrom(c))
                {
                    Map map = (Map)c.newInstance();
                    Iterator i = eObject.elements().iterator();

                    while (i.hasNext())
                    {
                        Element eEntry = (Element)i.next();

                        Element eKey = eEntry.element("key"); if (eKey == null) throw new Exception("Missing element: entry/key");
                        Element eValue = eEntry.element("value"); if (eValue == null) throw new Exception("Missing element: entry/value");

                        Object key = importObject(eKey);
                        // An entry is skipped when its key came back null but was not written as
                        // null. For example, a key that referred to a deleted object is dropped,
                        // while a null value is kept.
                        if (key == null && !eKey.attributeValue("type").equals("null")) continue;
                        Object value = importObject(eValue);

                        map.put(key, value);
                    }

                    return map;
                }
                else if ((collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection"))).isAssignableFrom(c))
                {
                    Collection collection = (Collection)c.newInstance();
                    Iterator i = eObject.elements().iterator();

                    while (i.hasNext())
                    {
                        Element eValue = (Element)i.next();
                        Object value = importObject(eValue);
                        // The same rule as for map keys: a value that became null only because it
                        // could not be resolved is left out.
                        if (value == null && !eValue.attributeValue("type").equals("null")) continue;
                        collection.add(value);
                    }

                    return collection;
                }

                List elements = eObject.elements();
                if (elements.size() == 0) throw new Exception("Missing object's root element");

                // The first child is cloned because createDocument takes ownership of its root,
                // and the clone leaves the imported document unchanged.
                Element eRoot = (Element)((Element)elements.get(0)).clone();
                Document dObject = DocumentFactory.getInstance().createDocument(eRoot);

                Method method;

                try
                {
                    method = c.getMethod("importDocument", new Class[] { documentClass != null ? documentClass : (documentClass = loadClass("org.dom4j.Document")) });
                }
                catch (NoSuchMethodException x)
                {
                    method = c.getDeclaredMethod("importDocument", new Class[] { documentClass != null ? documentClass : (documentClass = loadClass("org.dom4j.Document")) });
                }

                method.setAccessible(true);
                final Object[] params = new Object[] { dObject };

                // An instance importDocument is called on a new object built with a no-argument
                // constructor, which may be private. That object is returned, and the method's own
                // result is ignored. A static importDocument returns the value itself.
                if ((method.getModifiers() & Modifier.STATIC) == 0)
                {
                    Constructor constructor;

                    try
                    {
                        constructor = c.getConstructor(null);
                    }
                    catch (NoSuchMethodException x)
                    {
                        constructor = c.getDeclaredConstructor(null);
                    }

                    constructor.setAccessible(true);
                    final Object object = constructor.newInstance(null);
                    method.invoke(object, params);
                    return object;
                }

                return method.invoke(null, params);
            }
        }
        catch (Throwable e)
        {
            // Same error policy as exportObject. A DataNotFoundException gives null, which the
            // container branches then treat as an unresolved entry.
            if (e instanceof InvocationTargetException) e = ((InvocationTargetException)e).getTargetException();

            if (!(e instanceof DataException))
            {
                throw (DataException)new DataException(eObject.getPath()).setCause(e);
            }
            else if (!(e instanceof DataNotFoundException))
            {
                throw (DataException)e;
            }

            return null;
        }
    }
    
    /**
     * Converts a value to stored form. UniversallyUnique is checked first, so an object that is
     * both UniversallyUnique and a container is stored as a reference. Containers are copied into
     * new instances of the same class with converted contents. Any other non-null value must be
     * Serializable, or IllegalArgumentException is thrown.
     */
    private Object param(Object o) throws DataException
    {
        if (o == null) return null;
        Class c = o.getClass();

        try
        {
            if (o instanceof UniversallyUnique)
            {
                o = new UniversallyUniqueReference((UniversallyUnique)o);
            }
            else if (o instanceof Collection)
            {
                Collection collection = (Collection)o.getClass().newInstance();
                Iterator i = ((Collection)o).iterator();

                while (i.hasNext())
                {
                    collection.add(param(i.next()));
                }

                o = collection;
            }
            else if (o instanceof Map)
            {
                Map map = (Map)o.getClass().newInstance();
                Iterator i = ((Map)o).entrySet().iterator();

                while (i.hasNext())
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    map.put(param(entry.getKey()), param(entry.getValue()));
                }

                o = map;
            }
            else if (!(o instanceof Serializable))
            {
                throw new IllegalArgumentException("Input parameter is not an instance of Serializable");
            }

            return o;
        }
        catch (IllegalAccessException x)
        {
            // Both reflection failures are reported as IllegalArgumentException naming the
            // container class that could not be created.
            throw new IllegalArgumentException("newInstance() failed on: " + c.getName());
        }
        catch (InstantiationException x)
        {
            throw new IllegalArgumentException("newInstance() failed on: " + c.getName());
        }
    }       

    /**
     * Converts stored form back into live values. Both reference kinds are looked up on the
     * owner's site, and a missing object gives null. For example, {refA=1, "k"=refB} with both
     * objects deleted gives {"k"=null}.
     */
    private Object result(Object o) throws DataException
    {
        if (o == null) return null;
        Class c = o.getClass();

        try
        {
            if (o instanceof UniqueReference)
            {
                try
                {
                    // UniqueReference holds an integer id, which is turned into an RdbiUniqueId
                    // for the lookup. param itself does not create this kind.
                    o = owner.getSite().getUniqueObject(new RdbiUniqueId(((UniqueReference)o).id));
                }
                catch (DataNotFoundException x)
                {
                    o = null;
                }
            }
            else if (o instanceof UniversallyUniqueReference)
            {
                try
                {
                    o = owner.getSite().getUniqueObject(((UniversallyUniqueReference)o).uuid);
                }
                catch (DataNotFoundException x)
                {
                    o = null;
                }
            }
            else if (o instanceof Collection)
            {
                Collection collection = (Collection)o.getClass().newInstance();
                Iterator i = ((Collection)o).iterator();

                while (i.hasNext())
                {
                    Object value = i.next();

                    // Elements that were null to begin with are kept. Only elements that resolve
                    // to null are dropped.
                    if (value != null)
                    {
                        if ((value = result(value)) == null)
                        {
                            continue;
                        }
                    }

                    collection.add(value);
                }

                o = collection;
            }
            else if (o instanceof Map)
            {
                Map map = (Map)o.getClass().newInstance();
                Iterator i = ((Map)o).entrySet().iterator();

                while (i.hasNext())
                {
                    Map.Entry entry = (Map.Entry)i.next();
                    Object key = entry.getKey();

                    // An entry is dropped only when its key fails to resolve. A value that
                    // resolves to null keeps its entry with a null value.
                    if (key != null)
                    {
                        if ((key = result(key)) == null)
                        {
                            continue;
                        }
                    }

                    Object value = result(entry.getValue());

                    map.put(key, value);
                }

                o = map;
            }

            return o;
        }
        catch (IllegalAccessException x)
        {
            throw new IllegalArgumentException("newInstance() failed on: " + c.getName());
        }
        catch (InstantiationException x)
        {
            throw new IllegalArgumentException("newInstance() failed on: " + c.getName());
        }
    }

    /**
     * Checked exceptions become null and runtime exceptions pass through. This suits the Set view,
     * whose methods cannot throw DataException.
     */
    final Object guardedParam(Object o) { try { return param(o); } catch (RuntimeException e) { throw e; } catch (Exception x) { return null; } }
    final Object guardedResult(Object o) { try { return result(o); } catch (RuntimeException e) { throw e; } catch (Exception x) { return null; } }

    private DbDirectoryItem.Data serialize() throws DataException
    {
        DbDirectoryItem.Data data = null;
        // An empty map is stored through Data's no-argument constructor instead of serialized
        // bytes.
        if (map.isEmpty()) data = new DbDirectoryItem.Data();
        else try
        {
            // The work is done on a copy, so the live map keeps its keys. Each value is resolved
            // and converted again, which removes dangling references inside containers. Then any
            // entry whose key no longer resolves is removed. Each save therefore looks up every
            // reference on the site.
            Map fresh = new HashMap(map);
            Iterator i = fresh.entrySet().iterator();

            while (i.hasNext())
            {
                final Map.Entry entry = (Map.Entry)i.next();
                // Replacing a value through the entry during iteration is allowed for HashMap and
                // does not change the map's structure.
                entry.setValue(param(result(entry.getValue())));

                if (entry.getKey() != null)
                {
                    if (result(entry.getKey()) == null)
                    {
                        i.remove();
                    }
                }
            }

            data = new DbDirectoryItem.Data(serialize(fresh));
        }
        catch (IOException e)
        {
            // Only the exception text is kept. The original IOException is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }

        return data;
    }

    private static byte[] serialize(Object object) throws IOException 
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The stream is flushed so that buffered block data reaches the byte array before it is
        // copied.
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
        objectStream.writeObject(object);
        objectStream.flush();
        return byteStream.toByteArray();
    }
    
    private static String encode(Object object) throws IOException
    {
        String eol = System.lineSeparator();
        // MIME Base64 with 76-character lines, separated and ended by the platform line separator.
        // The MIME decoder used on import skips those separators.
        return Base64.getMimeEncoder(76, eol.getBytes()).encodeToString(serialize(object)) + eol;
    }
    
    private void deserialize(DbDirectoryItem.Data dbData)
    {
        // Null bytes mean no stored attributes, so an empty map is used.
        if (dbData.bytes == null) map = new HashMap();
        else try
        {
            // The cast requires the stored object to be a HashMap, which is what serialize writes.
            map = (HashMap)deserialize(dbData.bytes, null);
        }
        catch (ClassNotFoundException e)
        {
            // If a stored class cannot be found, all of the object's attributes are discarded and
            // a message goes to ContentSystem.err. The object is not marked modified here.
            ContentSystem.err.println("RdbiDirectoryData.deserialize() cleanup for missing class: " + e.getMessage());
            map = new HashMap();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ContentRuntimeException(e.getMessage(), e);
        }
    }

    private Object deserialize(final byte[] bytes, final ObjectInputFilter filter) throws Exception
    {
        // The read runs through a SiteOperation built for the owner's site and is invoked with a
        // null argument.
        return new SiteOperation(owner.getSite())
        {
            protected Object execute(Object argument) throws Exception
            {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                // The filter must be set before readObject, because ObjectInputStream refuses a
                // filter once reading has started.
                if (filter != null) objectStream.setObjectInputFilter(filter);
                return objectStream.readObject();
            }
        }.run(null);
    }
    
    /**
     * An imported document's serialized objects may carry only the classes the program stores as
     * keyed attributes: its own, and those of java.lang and java.util (arrays of them, and of
     * primitives, included).
     */
    private static final ObjectInputFilter IMPORT_FILTER =
        ObjectInputFilter.Config.createFilter("com.lansadex.content.**;com.lansadex.util.*;java.lang.*;java.util.*;!*");

    private Object decode(String object) throws Exception
    {
        // The MIME decoder skips line separators, so the wrapped text written by encode decodes
        // unchanged.
        return deserialize(Base64.getMimeDecoder().decode(object), IMPORT_FILTER);
    }

    /**
     * A missing class is reported as NoClassDefFoundError, an Error, so callers are not forced to
     * catch it.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * These fields are filled on first use by the ternaries in exportObject and importObject. If
     * two threads fill one at the same time, both store the same Class.
     */
    static Class stringClass;
    static Class characterClass;
    static Class dateClass;
    static Class documentClass;
    static Class booleanClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class mapClass;
    static Class collectionClass;

    /**
     * Stored form of a UniversallyUnique object, holding only its UUID. An object with a null UUID
     * is rejected. Equality and hashing use the UUID, so two references to the same object are the
     * same map key.
     */
    private static final class UniversallyUniqueReference implements Serializable
    {
        public UniversallyUniqueReference(UniversallyUnique u) throws DataException
        {
            uuid = u.getUUID();

            if (uuid == null)
            {
                throw new IllegalArgumentException("Object's UUID is null");
            }
        }

        public final String uuid;

        /**
         * Any object that is not a UniversallyUniqueReference, including null, makes the cast
         * throw, and the catch returns false.
         */
        public boolean equals(Object o) { try { return ((UniversallyUniqueReference)o).uuid.equals(uuid); } catch (Throwable x) { return false; } }
        public int hashCode() { return uuid.hashCode(); }

        /**
         * A fixed serial version keeps stored bytes readable as long as the fields stay
         * compatible.
         */
        static final long serialVersionUID = 8913455234087156237L;
    }

    /**
     * Stored form keyed by an integer id code. result resolves it through RdbiUniqueId, and
     * equality and hashing use that id.
     */
    private static final class UniqueReference implements Serializable
    {
        public UniqueReference(Unique u) throws DataException
        {
            id = u.getUniqueId().getIdCode();
        }

        public final int id;

        public boolean equals(Object o) { return o instanceof RdbiDirectoryData.UniqueReference && ((UniqueReference)o).id == id; }
        public int hashCode() { return id; }

        static final long serialVersionUID = -3792806188624525772L;
    }
}
