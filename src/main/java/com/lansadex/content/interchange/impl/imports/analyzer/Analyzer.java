package com.lansadex.content.interchange.impl.imports.analyzer;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.error.InterchangeException;
import com.lansadex.content.template.hpslang.parse.Parsenode;
import com.lansadex.content.template.hpslang.parse.ParsenodeVisitorBase;
import com.lansadex.util.http.URLDecoder;
import com.lansadex.util.xml.SelectiveMarkupParser;

import java.io.StringReader;

/**
 * Base visitor over a document parsed with a SelectiveMarkupParser; only tags matching tagPattern
 * become elements, the rest stays text. Subclasses override the visit methods to collect results.
 */
public class Analyzer extends ParsenodeVisitorBase
{
    //CONSTRUCTOR
    public Analyzer(String document, String tagPattern, OperationLog log)
    {
        this.document = document; 
        this.tagPattern = tagPattern;
        this.log = log;
    }
    
    //ACCESSOR METHODS
    public String getDocument() 
    {
        return this.document;
    }
    public String getTagPattern() 
    {
        return this.tagPattern;
    }
    public boolean isParsed()
    {
        return this.parsed;
    }

    /**
     * Every call parses the whole document again and visits the tree again, so visitors that
     * accumulate state must clear it first.
     */
    public void parse()
    {
        //Use a SelectiveMarkupParser with the given tagPattern
        SelectiveMarkupParser parser = new SelectiveMarkupParser(this.tagPattern);
        
        //Parse the document with the parser
        //Need to wrap the String document as Reader using a StringReader
        Parsenode.Content tree = parser.parse(new StringReader(this.document));
        
        //Use the ParsenodeVisitor API to traverse the tree
        tree.acceptVisitor(this);
        
        // Set only after the traversal returns; if parsing or visiting throws, isParsed() stays
        // false and lazy callers will try again.
        parsed = true;
    }
    
    //UTILITY METHODS
    public String getElementData(Parsenode.Element element)
    {
        //Returns the element definitions as a string
        return element.getSpan().ofString(document);
    }

    /**
     * Only the text between the start and end tags, without the tags themselves.
     */
    public String getElementContent(Parsenode.Element element)
    {
        //Returns the element contents as a string
        return element.getContent().getSpan().ofString(document);
    }

    public String getTextData(Parsenode.Text text)
    {
        return text.getSpan().ofString(document);
    }

    /**
     * Info goes to the trace only, while warnings and errors go to the console; all three also
     * reach the operation log when one was supplied.
     */
    public void logInfo(String message)
    {
        trace(message);
        if (log != null)
        {
            log.logInfo(message);
        }
    }

    public void logWarning(String message)
    {
        ContentSystem.out.println(message);
        if (log != null)
        {
            log.logWarning(message);
        }
    }

    public void logError(String message)
    {
        ContentSystem.err.println(message);
        if (log != null)
        {
            log.logError(message);
        }
    }

    protected static void trace(String message)
    {
        Interchange.trace(message);
    }

    /**
     * Converts a URL-encoded String back to its decoded form.
     * Note that all strings that are decoded by importer operations should be encoded using UTF-8.
     */
    public static String urlDecode(String encodedStr) throws InterchangeException
    {
        // Null passes through unchanged so that a missing attribute stays missing rather than
        // failing.
        if (encodedStr == null)
        {
            return null;
        }

        try
        {
            String decodedStr = URLDecoder.decode(encodedStr, "UTF-8");
            return decodedStr;
        }
        catch(Exception e)
        {
            // Any decoding failure, such as a malformed percent escape, is wrapped so callers only
            // deal with InterchangeException.
            throw new InterchangeException("Analyzer.urlDecode(): " + e,
                "InterchangeUnexpectedException",
                ContentException.createParams(e.toString()));
        }
    }


    //FLAGS
    private boolean parsed = false;
    
    //MEMBERS
    private String document;
    private String tagPattern;
    private OperationLog log;
    
}
