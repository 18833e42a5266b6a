/*
 * Reads the hpsc:hpsc embedded XML section of an interchange file and answers questions about the
 * definition, item and template it names. Each public getter first runs parse() if isParsed()
 * reports false, then reads one attribute from the matching child of the root element. parse()
 * drops a root element not named hpsc, so every later lookup falls back to its default. Names are
 * URL-decoded as UTF-8, uids are returned as read, and create flags default to true.
 */
package com.lansadex.content.interchange.impl.imports.analyzer;

import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.error.InterchangeException;

import org.jdom.Element;

/**
 * ClientXmlAnalyzer extends EmbeddedXmlAnalyzer to parse the <hpsc:hpsc>
 * embedded XML section of an interchange file.
 */
public class ClientXmlAnalyzer extends EmbeddedXmlAnalyzer
{

    //------------------------------------------------------------------------
    // PUBLIC INTERFACE
    //------------------------------------------------------------------------

    public ClientXmlAnalyzer(String document, OperationLog log)
    {
        // The fixed tag pattern limits parsing to the hpsc:hpsc section of the document.
        super(document, TAG_PATTERN, log);
    }

    public void parse()
    {
        trace("ClientXmlAnalyzer.parse() - parsing <hpsc:hpsc> embedded XML.");
        // The parent parse may leave rootElement null, so the name check below guards against that
        // first.
        super.parse();

        // Check that the root element is <hpsc>.
        if (rootElement != null
            && !rootElement.getName().equals("hpsc"))
        {
            logError("Error parsing client XML section: root element must be"
                + "hpsc");
            // With the root cleared, the getters return null for names and uids and true for
            // create flags.
            rootElement = null;
        }
    }

    // Definition methods
    public String getDefinitionName() throws InterchangeException
    {
        // Parsing happens lazily, at most once while isParsed() stays true, so the getters can be
        // called in any order.
        if (!isParsed())
        {
            parse();
        }
        return getNameAttribute(rootElement, "definition");
    }

    public boolean getDefinitionCreate() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        // For example, if the root is not hpsc, this returns true without looking at any child
        // element.
        return getCreateAttribute(rootElement, "definition");
    }

    public String getDefinitionUid() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getUidAttribute(rootElement, "definition");
    }

    // Item methods
    public String getItemName() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getNameAttribute(rootElement, "item");
    }

    public boolean getItemCreate() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getCreateAttribute(rootElement, "item");
    }

    public String getItemUid() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getUidAttribute(rootElement, "item");
    }

    // Template methods
    public String getTemplateName() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getNameAttribute(rootElement, "template");
    }

    public boolean getTemplateCreate() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getCreateAttribute(rootElement, "template");
    }

    public String getTemplateUid() throws InterchangeException
    {
        if (!isParsed())
        {
            parse();
        }
        return getUidAttribute(rootElement, "template");
    }

    //------------------------------------------------------------------------
    // PROTECTED AND PRIVATE METHODS
    //------------------------------------------------------------------------

    protected String getNameAttribute(Element rootElement, String elementName)
        throws InterchangeException
    {
        String name = null;
        if (rootElement != null)
        {
            Element objElement = getChildElement(rootElement, elementName);
            name = getStringAttribute(objElement, "name");
            // urlDecode passes null through unchanged and wraps any decoding failure in an
            // InterchangeException, which reaches the caller.
            name = urlDecode(name);  // decode the (UTF-8) name
        }
        return name;
    }

    protected boolean getCreateAttribute(Element rootElement, String elementName)
        throws InterchangeException
    {
        // This default is used when the root is missing and is also passed as the fallback to
        // getBoolAttribute.
        boolean create = true;  // default is TRUE or create
        if (rootElement != null)
        {
            Element objElement = getChildElement(rootElement, elementName);
            create = getBoolAttribute(objElement, "create", create);
        }
        return create;
    }

    protected String getUidAttribute(Element rootElement, String elementName)
        throws InterchangeException
    {
        String uid = null;
        if (rootElement != null)
        {
            Element objElement = getChildElement(rootElement, elementName);
            // Unlike the name, the uid is returned without URL decoding.
            uid = getStringAttribute(objElement, "uid");
        }
        return uid;
    }

    // CONSTANTS
    private static final String TAG_PATTERN =
        "hpsc:hpsc";
}
