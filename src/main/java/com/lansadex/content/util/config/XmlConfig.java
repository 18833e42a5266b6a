/*
 * Wraps one DOM element of a parsed XML document and reads or writes typed configuration values
 * found by XPath expressions evaluated relative to that element. Each public constructor parses
 * its input (or takes a parsed document) and keeps the document's root element. getElement and
 * getElements return further instances that wrap matched descendant elements. These share the same
 * document and source label, so a write through any of them changes the one shared tree. Typed
 * getters all go through getString and convert its text, turning parse failures into
 * InvalidValueException, and typed setters turn values into text and go through setValue.
 */
package com.lansadex.content.util.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Offers an easy way to parse and read a xml
 * 
 * <p>
 * Using this class an application can read its configuration and load 
 * it into memory very simple using a standard
 * xml file as the format of its configuration file.
 * 
 */
public class XmlConfig {

    
    private static final Map parsed = Collections.synchronizedMap(new HashMap());
    
    /**
     * Label for where the XML came from, shown in error messages and toString; it stays
     * "(unknown)" for the stream, reader and document constructors unless setSource is called.
     */
    private String _source = "(unknown)";
    /**
     * The wrapped element, fixed for the life of the instance; every XPath lookup uses it as the
     * context node.
     */
    private final Element _element;
    
    
    /**
     * Creates a new property instance by using the given file.
     * @param file File property to use.
     */
    public XmlConfig(File file) throws IOException {
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document document = docBuilder.parse(file);
            _element = document.getDocumentElement();
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
        
        // The label is the file name alone, without its directory.
        setSource(file.getName());
    } // XmlConfig(File)
    
    public XmlConfig(URL url) throws IOException {
        // The stream is opened before the try so the finally block can close it; close errors are
        // swallowed so they cannot replace the parse result or the parse exception.
        InputStream stream = url.openStream();
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document document = docBuilder.parse(stream);
            _element = document.getDocumentElement();
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
        finally {
            try { stream.close(); } catch (Throwable x) {}
        }
        
        setSource(url.toString());
    } // XmlConfig(URL)
    
    /**
     * The caller owns this stream: it is not closed here, and no source label is set.
     */
    public XmlConfig(InputStream stream) throws IOException {
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document document = docBuilder.parse(stream);
            _element = document.getDocumentElement();
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    } // XmlConfig(InputStream)
    
    /**
     * As with the stream constructor, the reader stays open and the source label stays
     * "(unknown)".
     */
    public XmlConfig(Reader reader) throws IOException {
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document document = docBuilder.parse(new InputSource(reader));
            _element = document.getDocumentElement();
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    } // XmlConfig(Reader)
    
    public XmlConfig(String paths) throws IOException {
        // A null lookup result becomes FileNotFoundException naming the argument, before anything
        // is opened or parsed.
        Object resource = Resources.getResource(paths);
        if (resource == null) {
            throw new FileNotFoundException("Configuration resource not found: "+paths);
        }
        
        InputStream stream = Resources.openResource(resource);
        try {
            DocumentBuilder docBuilder = getDocumentBuilder();
            Document document = docBuilder.parse(stream);
            _element = document.getDocumentElement();
        }
        catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
        finally {
            try { stream.close(); } catch (Throwable x) {}
        }
        
        // The label comes from the resource object's toString.
        setSource(resource.toString());
    } // XmlConfig(String)
    
    /**
     * Only the document's root element is kept; a null document is rejected with an explicit
     * NullPointerException message.
     */
    public XmlConfig(Document theDocument) {
        if (theDocument == null) {
            throw new NullPointerException("document's root is null");
        }
        _element = theDocument.getDocumentElement();
    } // XmlConfig(Document)
     
    /**
     * Used for every derived instance, so children carry the parent's source label into their
     * error messages.
     */
    private XmlConfig(XmlConfig config, Element element) {
        _source = config._source;
        _element = element;
    } // XmlConfig(XmlConfig, Element)
    
    /**
     * Trims the label and falls back to "(unknown)" for null or blank input, e.g. "  app.xml "
     * becomes "app.xml"; returns this so the call can be chained after a constructor.
     */
    public XmlConfig setSource(String source) {
        _source = (source == null || source.trim().length() == 0)
            ? "(unknown)"
            : source.trim();
        return this;
    } // setSource(String)
    
    public String getSource() {
        return _source;
    } // getSource()
    
    public Element getElement() {
        return _element;
    } // getElement()
    
    public Document getDocument() {
        // Derived from the element on each call, so all instances from one parse return the same
        // document.
        return _element.getOwnerDocument();
    } // getDocument()
    
    public XmlConfig getRoot() {
        Element root = getDocument().getDocumentElement();
        // Builds a new wrapper for the root even when this instance already wraps it.
        return (root == null) ? null : new XmlConfig(this, root);
    } // getRoot()
    
    private DocumentBuilder getDocumentBuilder() {
        try {
            // A new factory is built for each parse, so no parser state is shared between
            // instances.
            DocumentBuilderFactory builderFactory = 
                    DocumentBuilderFactory.newInstance();
            // keep external entities from being resolved
            try {
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException unsupported) {}
            // With expansion off, entity references stay as EntityReference nodes in the tree
            // instead of being replaced by their text.
            builderFactory.setExpandEntityReferences(false);
            return builderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException parserErr) {
            // On a configuration failure the stack trace goes to standard output and null is
            // returned.
            parserErr.printStackTrace(System.out);
        }
        return null;
    } // getDocumentBuilder()
    
    public XmlConfig getElement(String xpath) throws MissingElementException {
        // Passes a null default and turns a null result into MissingElementException, so an XPath
        // syntax error and a missing element are reported the same way.
        XmlConfig config = getElement(xpath, null);
        
        if (config == null) {
            throw new MissingElementException(
                    message("Element not found", xpath));
        }
        return config;
    } // getElement(String)
    
    public XmlConfig getElement(String xpath, XmlConfig defval) {
        // Only the first matching node in document order is used, and an invalid expression yields
        // defval rather than an exception.
        Node lookupNode = null;
    	try {
                lookupNode = XPathAPI.selectSingleNode(_element, xpath);    
        }catch(TransformerException te) {
                    return defval;
                }
            
        // The match is cast to Element, so the expression has to select an element; an attribute
        // or text match fails the cast with ClassCastException.
        return 	(lookupNode == null) ? defval : new XmlConfig(this, (Element)lookupNode);
    } // getElement(String, XmlConfig)
    
    
    public List getElements() throws MissingElementException {
        // The "*" path lists only direct element children, in document order.
        return getElements("*");
    } // getElements()
    
    
    public List getElements(String xpath) throws MissingElementException {
        // An empty match and an invalid expression both end in MissingElementException, because
        // the lenient form returns null for both when given a null default.
        List list = getElements(xpath, null);
        
        if (list == null) {
            throw new MissingElementException(
                    message("Elements not found", xpath));
        }
        return list;
    } // getElements(String)
    
    
    public List getElements(String xpath, List defval) {
        NodeList elements = null;
    	try {
            elements = XPathAPI.selectNodeList(_element, xpath);
        } 
    	catch(TransformerException te) {	
                return defval;
            }
    	
        // Each node is wrapped in a new instance sharing this instance's source label; every
        // selected node has to be an element for the cast to succeed.
        List list = new ArrayList(elements.getLength());
        for(int i=0; i < elements.getLength(); ++i) {
            Node node = elements.item(i);
            list.add(new XmlConfig(this, (Element)node));
        }
        // An empty match returns defval, not an empty list, e.g. getElements("item",
        // Collections.EMPTY_LIST) on an element with no item children returns that empty list.
        return (list.size() == 0) ? defval : list;
    } // getElements(String, List)
    
    /**
     * Creates the element in this document and appends it as the last child of the first node
     * matched by xpath, then returns a wrapper for it; "." appends to this element itself.
     */
    public XmlConfig addElement(String xpath, String name) {
    	Element newElement = null;
        try {
            newElement = getDocument().createElement(name);
        
            Node node = XPathAPI.selectSingleNode(_element, xpath);
            node.appendChild(newElement);
            return new XmlConfig(this, newElement);
        }catch (TransformerException te) {
                // On an invalid expression the stack trace is printed to standard output and null
                // is returned instead of a wrapper.
                te.printStackTrace(System.out);
                return null;
            }
        
    } // addElement(String, String)
    
    public String getString() throws MissingValueException {
        // Reads this element's own text through the "." path.
        return getString(".");
    } // getString()
    
    /**
     * For an element, only its first child's value is returned, so <a>x<b/>y</a> gives "x", and an
     * element whose first child is another element has a null value and throws
     * MissingValueException. For attributes and text nodes the node value itself is returned,
     * which may be empty.
     */
    public String getString(String xpath) throws MissingValueException {
        try {
            Node node = null;
            // An instance without an element returns null here instead of throwing.
            if (_element == null) {
              return null;
            }
            node = XPathAPI.selectSingleNode(_element, xpath);
            if (node == null) {
                  throw new MissingValueException(" Can not find path " + xpath);
            }
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              Node child = node.getFirstChild();
              if (child != null) {
                String val =child.getNodeValue();
                if (val != null) {
                  return val;
                } else {
                    throw new MissingValueException(" Can not find path " + xpath);
                    }
              } else {
                  throw new MissingValueException(" Can not find path " + xpath);
                }
            } else {
                return node.getNodeValue();
            }
        }catch (TransformerException transExc) {
            // XPath syntax errors are printed and then reported as a missing value, so the
            // overloads with defaults fall back to their defaults for them as well.
            transExc.printStackTrace(System.out);
            throw new MissingValueException(" Can not find path " + xpath);
        }
    }  // getString(String)
    
    public String getString(String xpath, String defval) {
        try {
            // Only absence falls back to defval; this overload has no InvalidValueException path.
            return getString(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getString(String, String)
    
    
    public String getFilePath() throws MissingValueException, InvalidValueException {
        return getFilePath(".");
    } // getFilePath()
    
    
    public String getFilePath(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        // Both kinds of slash become the platform separator, e.g. conf/app\x.xml becomes
        // conf\app\x.xml on Windows and conf/app/x.xml elsewhere.
        string = string.replace('/', File.separatorChar);
        string = string.replace('\\', File.separatorChar);
        return string;
    } // getFilePath(String)
    
    
    public String getFilePath(String xpath, String defval) throws InvalidValueException {
        try {
            return getFilePath(xpath);
        }
        catch (MissingValueException x) {
            // The default gets the same separator normalisation as a found value, and a null
            // default is returned unchanged.
            if (defval != null) {
                defval = defval.replace('/', File.separatorChar);
                defval = defval.replace('\\', File.separatorChar);
            }
            return defval;
        }
    } // getFilePath(String, String)
    
    
    public char getChar() throws MissingValueException, InvalidValueException {
        return getChar(".");
    } // getChar()
    
    public char getChar(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        // Any value that is not exactly one char is rejected here; an empty value can come from
        // an attribute, while an element with no text child makes getString throw
        // MissingValueException.
        if (string.length() != 1) {
            throw new InvalidValueException(message("Invalid char value", xpath, string));
        }
        return string.charAt(0);
    } // getChar(String)
    
    public char getChar(String xpath, char defval) throws InvalidValueException {
        try {
            // A present but malformed value still throws InvalidValueException; only an absent one
            // gives defval, and the other typed overloads with defaults follow the same rule.
            return getChar(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getChar(String, char)
    
    
    public boolean getBoolean() throws MissingValueException, InvalidValueException {
        return getBoolean(".");
    } // getBoolean()
    
    public boolean getBoolean(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        // Matching is exact and case-sensitive: only "true" and "false" pass, so "TRUE", "yes" or
        // " true" with a leading space are rejected.
        if (!string.equals("true") && !string.equals("false")) {
            throw new InvalidValueException(message("Invalid boolean value", xpath, string));
        }
        return string.equals("true");
    } // getBoolean(String)
    
    public boolean getBoolean(String xpath, boolean defval) throws InvalidValueException {
        try {
            return getBoolean(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getBoolean(String, boolean)
    
    public byte getByte() throws MissingValueException, InvalidValueException {
        return getByte(".");
    } // getByte()
    
    public byte getByte(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Byte.parseByte accepts decimal values from -128 to 127, so "200" or "0x10" fail and
            // become InvalidValueException.
            return Byte.parseByte(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid integer value", xpath, string));
        }
    } // getByte(String)

    public byte getByte(String xpath, byte defval) throws InvalidValueException {
        try {
            return getByte(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getByte(String, byte)
    
    public short getShort() throws MissingValueException, InvalidValueException {
        return getShort(".");
    } // getShort()
    
    public short getShort(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Short.parseShort accepts decimal values from -32768 to 32767, and anything outside
            // that range is reported as invalid.
            return Short.parseShort(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid integer value", xpath, string));
        }
    } // getShort(String)
    
    public short getShort(String xpath, short defval) throws InvalidValueException {
        try {
            return getShort(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getShort(String, short)
    
    public int getInt() throws MissingValueException, InvalidValueException {
        return getInt(".");
    } // getInt()
    
    public int getInt(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Surrounding whitespace is not trimmed, so element text such as " 42" or "42\n" fails
            // to parse and is reported as invalid.
            return Integer.parseInt(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid integer value", xpath, string));
        }
    } // getInt(String)
    
    public int getInt(String xpath, int defval) throws InvalidValueException {
        try {
            return getInt(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getInt(String, int)
    
    public long getLong() throws MissingValueException, InvalidValueException {
        return getLong(".");
    } // getLong()
    
    public long getLong(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Long.parseLong takes decimal text only; a value beyond the long range fails the same
            // way as malformed text.
            return Long.parseLong(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid long value", xpath, string));
        }
    } // getLong(String)
    
    public long getLong(String xpath, long defval) throws InvalidValueException {
        try {
            return getLong(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getLong(String, long)
    
    
    public float getFloat() throws MissingValueException, InvalidValueException {
        return getFloat(".");
    } // getFloat()
    
    public float getFloat(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Float.parseFloat trims whitespace and accepts forms such as "1e3", "NaN" or a
            // trailing f, so more inputs pass here than in the integer getters.
            return Float.parseFloat(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid long value", xpath, string));
        }
    } // getFloat(String)
    
    public float getFloat(String xpath, float defval) throws InvalidValueException {
        try {
            return getFloat(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getFloat(String, float)
    
    
    public double getDouble() throws MissingValueException, InvalidValueException {
        return getDouble(".");
    } // getDouble()
    
    public double getDouble(String xpath) throws MissingValueException, InvalidValueException {
        String string = getString(xpath);
        try {
            // Double.parseDouble follows the same lenient rules as the float getter, including
            // trimming and exponent forms like "2.5E-3".
            return Double.parseDouble(string);
        }
        catch (NumberFormatException x) {
            throw new InvalidValueException(message("Invalid double value", xpath, string));
        }
    } // getDouble(String)
    
    public double getDouble(String xpath, double defval) throws InvalidValueException {
        try {
            return getDouble(xpath);
        }
        catch (MissingValueException x) {
            return defval;
        }
    } // getDouble(String, double)
    
    
    public void setValue(Object value) {
        // to set the returned elements value the assumption is that it has already
        // one TEXT node child, and so we are trying to set its value
        // can not create an element if it does not exist
        CharacterData cd = (CharacterData)_element.getFirstChild(); 
        if (cd != null) {
            if (value != null) {
                cd.setData(value.toString());
            }
            else {
                // remove
                _element.removeChild(cd);
            }
        }
    } // setValue(Object)
        
    public void setValue(String xpath, Object value) {
        try {
            // Only the first node matching xpath is updated, and an invalid expression is silently
            // ignored.
            Node node = XPathAPI.selectSingleNode(_element, xpath);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Elements keep their value in the first child, which is where getString reads it.
                Node child = node.getFirstChild();
                if (child instanceof CharacterData) {
                    child.setNodeValue(value.toString());
                } else {
                    // When the element has no children, child is null and insertBefore appends the
                    // new text node, so a following getString finds the value.
                    node.insertBefore(getDocument().createTextNode(value.toString()), child);
                }
            } else {
                // Attributes and text nodes take the value directly, which is where getString
                // reads them back.
                node.setNodeValue(value.toString());
            }
        }
        catch(TransformerException te) {}
    } // setValue(String, Object)
    
    public void setString(String value) {
        // Each typed setter below turns its value into text with String.valueOf and delegates, so
        // the matching getter parses the same form; e.g. setBoolean(true) writes "true", which
        // getBoolean accepts.
        setValue(value);
    } // setString(String)
    
    public void setString(String xpath, String value) {
        setValue(xpath, value);
    } // setString(String, String)
    
    
    public void setChar(char value) {
        setValue(String.valueOf(value));
    } // setChar(char)
    
    public void setChar(String xpath, char value) {
        setValue(xpath, String.valueOf(value));
    } // setChar(String, char)
    
    
    public void setBoolean(boolean value) {
        setValue(String.valueOf(value));
    } // setBoolean(boolean)
    
    public void setBoolean(String xpath, boolean value) {
        setValue(xpath, String.valueOf(value));
    } // setBoolean(String, boolean)
    
    
    public void setByte(byte value) {
        setValue(String.valueOf(value));
    } // setByte(byte)
    
    public void setByte(String xpath, byte value) {
        setValue(xpath, String.valueOf(value));
    } // setByte(String, byte)
    
    
    public void setShort(short value) {
        setValue(String.valueOf(value));
    } // setShort(short)
    
    public void setShort(String xpath, short value) {
        setValue(xpath, String.valueOf(value));
    } // setShort(String, short)
    
    
    public void setInt(int value) {
        setValue(String.valueOf(value));
    } // setInt(int)
    
    public void setInt(String xpath, int value) {
        setValue(xpath, String.valueOf(value));
    } // setInt(String, int)
    
    
    public void setLong(long value) {
        setValue(String.valueOf(value));
    } // setLong(long)
    
    public void setLong(String xpath, long value) {
        setValue(xpath, String.valueOf(value));
    } // setLong(String, long)
    
    
    /**
     * String.valueOf(1.0E10f) writes "1.0E10", which getFloat parses back to the same value.
     */
    public void setFloat(float value) {
        setValue(String.valueOf(value));
    } // setFloat(float)
    
    public void setFloat(String xpath, float value) {
        setValue(xpath, String.valueOf(value));
    } // setFloat(String, float)
    
    
    public void setDouble(double value) {
        setValue(String.valueOf(value));
    } // setDouble(double)
    
    public void setDouble(String xpath, double value) {
        setValue(xpath, String.valueOf(value));
    } // setDouble(String, double)
    
    
    private String message(String message, String xpath) {
        // Builds the detail text for MissingElementException, ending with the source label so the
        // failing input can be identified.
        return message + ":" +
               " node=\"" + _element.getNodeValue() + "\"" +
               " path=\"" + xpath + "\"" +
               " source=\"" + _source + "\"";
    } // message(String,String)
    
    
    private String message(String message, String xpath, String value) {
        // Same layout with the offending value first, used by the typed getters for
        // InvalidValueException.
        return message + ":" +
               " value=\"" + value + "\"" +
               " node=\"" + _element.getNodeValue() + "\"" +
               " path=\"" + xpath + "\"" +
               " source=\"" + _source + "\"";
    } // message(String,String,String)
    
    public String toString() {
    	// Shows the source label and, when an element is present, its tag name followed by the DOM
    	// element's own string form.
    	return "SOURCE = "+_source + " ELEMENT = " + (_element!=null?(_element.getTagName() + " -- " + _element):"null");
    }
    
} // class XmlConfig
