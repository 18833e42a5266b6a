package com.lansadex.content.interchange.impl.imports.analyzer;

import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.error.InterchangeException;

import org.jdom.Element;

/**
 * Derived <code>EmbeddedXmlAnalyzer</code> which locates, parses and provides
 * access to information in the <hpss:hpss> tag of an embedded XML
 * import section.
 * 
 * @see EmbeddedXmlAnalyzer
 */
public class ServerXmlAnalyzer extends EmbeddedXmlAnalyzer {
	/** XML tag start => <hpss:hpss> */
	private static final String TAG_PATTERN = "hpss:hpss";

	/**
	 * Class constructor for the <hpss:hpss> embedded XML section.
	 * 
	 * @param document the document to analyze
	 * @param log the operation log
	 */
	public ServerXmlAnalyzer(String document, OperationLog log) {
		super(document, TAG_PATTERN, log);
	}
	
	public void parse() {
		trace("ServerXmlAnalyzer.parse() - parsing <hpss:hpss> embedded XML.");
		
		super.parse();
		
		if (rootElement != null) {
			// Only the local name is compared, so any prefix or namespace on the root is accepted.
			if (!rootElement.getName().equals("hpss")) {
				logError("Error parsing server XML section: root element must be" +
				  		 "hpss");
				// A wrong root is dropped, so the getters below return null instead of reading
				// unrelated XML.
				rootElement = null;
			}
		}
	}
	
	/** Returns the import content definition UID from embedded XML. */
	public String getDefinitionUid() throws InterchangeException {
		// Parsing is done lazily on first use, so these getters can be called straight after
		// construction.
		if (!isParsed()) parse();		
		return getUidValue(rootElement, "content_definition");
	}

	/** Returns the template extension from embedded XML. */
	public String getTemplateExtension() throws InterchangeException {
		if (!isParsed()) parse();		
		return getElementValue(rootElement, "template", "extension");
	}
	
	/** Returns the template family list from embedded XML. */
	public String getTemplateFamilyList() throws InterchangeException {
		if (!isParsed()) parse();
		return getElementValue(rootElement, "template", "family_list");
	}
	
	/**
	 * Helper method which returns a UID-based element's UID value.
	 * 
	 * @param rootElement XML root element
	 * @param elementName attribute value element name
	 */
	protected String getUidValue(Element rootElement, String elementName) throws InterchangeException {
		return getElementValue(rootElement, elementName, "uid");
	}
	
	/**
	 * Helper method which returns an element attribute's string value.
	 * 
	 * @param rootElement XML root element
	 * @param parentName attribute value element name
	 * @param childName name of child element containing string value
	 */
	protected String getElementValue(Element rootElement, String parentName, String childName) throws InterchangeException {
		String value = null;
		
		// A missing root, parent, child or "value" attribute each gives null; none of these
		// throws.
		if (rootElement != null) {
			Element parentElement = getChildElement(rootElement, parentName);
			Element childElement =  getChildElement(parentElement, childName);

			value = getStringAttribute(childElement, "value");
		}
		return value;
	}
}
