package com.lansadex.content.interchange.impl.imports.analyzer;

import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.template.hpslang.parse.Parsenode;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Derived <code>Analyzer</code> which locates a section of embedded XML within
 * an import document.
 * 
 * @see Analyzer
 * @see ServerXmlAnalyzer
 */
public class EmbeddedXmlAnalyzer extends Analyzer  {
	/** Body of imported document with embedded XML removed. */
	private StringBuffer 	fDocumentBody;
	/** Embedded XML section. */
	private String			fEmbeddedXml;
	/** Root JDOM XML <code>Element</code>. */
	protected Element		rootElement;
	
    /** Class constructor. */
    public EmbeddedXmlAnalyzer(String document, 
    						   String tagPattern,
                               OperationLog log) 
    {
    	super(document, tagPattern, log);
    }

	/** Processes the embedded XML section. */
	public void visitElementNode(Parsenode.Element element) {
		// A second embedded section replaces the first; only the last one found is kept, after a
		// warning.
		if (fEmbeddedXml != null) {
			logWarning("Document contains multiple embedded XML sections.");
		}

		fEmbeddedXml = getElementData(element);
	}

	/** Appends data from the text node to the document body as necessary. */
	public void visitTextNode(Parsenode.Text text) { 
		fDocumentBody.append(getTextData(text)); 
	}
	
	/** Parses the document's embedded XML. */
	public void parse() {
		// Both fields are reset here, so calling parse again starts with an empty body instead of
		// appending to the old one.
		fDocumentBody = new StringBuffer();
		fEmbeddedXml = null;
		
		super.parse();
		
		// The element visitor sets this during super.parse(); it stays null when the tag never
		// appears.
		if (fEmbeddedXml != null) {
			trace("EmbeddedXmlAnalyzer.parse() - parsing embedded XML section:");
			
			try {
				// False turns off DTD validation, so a missing or unreachable DTD does not fail
				// the parse.
				SAXBuilder builder = new SAXBuilder(false);
				// Do not resolve external entities or DTDs from imported content
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Reader 	   docReader = new StringReader(fEmbeddedXml);
				Document   doc = builder.build(docReader);
		
				// On a parse failure the root is null, so every caller has to allow for a missing
				// root.
				rootElement = doc.getRootElement();
			} catch (JDOMException e) {
				logError("Error parsing embedded XML section: " + e);
				rootElement = null;
			} catch (IOException ioe) {
				logError("Error parsing embedded XML section: " + ioe);
				rootElement = null;
			}
		} else {
			trace("EmbeddedXmlAnalyzer.parse() - no embedded XML section found.");
		}
	}
	
	/** Returns the imported document without any embedded XML. */
	public String getDocumentBody() { return fDocumentBody.toString(); }
	
	/** Returns the embedded XML as a raw <code>String</code>. */
	public String getEmbeddedXml() { return fEmbeddedXml; }
	
	/** Returns the embedded XML as a JDOM element. */
	public Element getRootElement() { return rootElement; }
	
	/** 
	 * Helper method which returns the XML child <code>Element</code> of the 
	 * given parent with the given name.
	 */
	protected static Element getChildElement(Element parentElement, String childName) {
		// A null parent gives a null child, so lookups can be chained without checks at each
		// level.
		Element childElement = null;
		
		if (parentElement != null) {
			Namespace space = parentElement.getNamespace();
			// The child is looked up in the parent's namespace; a same-named child in another
			// namespace is not found.
			childElement = parentElement.getChild(childName, space);
		}
		return childElement;
	}

	protected static String getStringAttribute(Element element, String attribName) {
		String result = null;
		if (element != null) {
			Attribute attrib = element.getAttribute(attribName);
			if (attrib != null) {
				result = attrib.getValue();
			}
		}
		return result;
	}
	
	/**
	 * Matching ignores case, so "TRUE" counts as true; any other value, such as "yes", falls back
	 * to defaultValue.
	 */
	protected static boolean getBoolAttribute(Element element, String attribName, boolean defaultValue) {
		boolean result = defaultValue;
		String attribStr = getStringAttribute(element, attribName);
		if (attribStr != null) {
			attribStr = attribStr.toLowerCase();
			if (attribStr.equals("false")) {
				result = false;
			} else if (attribStr.equals("true")) {
				result = true;
			}
		}
		return result;
	}
}
