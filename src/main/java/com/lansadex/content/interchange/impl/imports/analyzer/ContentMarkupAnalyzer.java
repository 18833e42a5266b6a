package com.lansadex.content.interchange.impl.imports.analyzer;

import com.lansadex.content.ContentException;
import com.lansadex.content.Names;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.error.InterchangeException;
import com.lansadex.content.interchange.impl.ImageTagParser;
import com.lansadex.content.interchange.impl.imports.ContentMarkupImporterBase;
import com.lansadex.content.template.hpslang.parse.Parsenode;
import com.lansadex.content.util.file.FileUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Turns a document marked with hpsc:content tags into template text and a list of properties, one
 * property per tag that has no nested markup.
 */
public class ContentMarkupAnalyzer extends Analyzer
{
    //CONSTRUCTOR
    public ContentMarkupAnalyzer(String document, OperationLog log)
    {
        super(document, TAG_PATTERN, log);
        // Fills the lists here so the getters return empty lists rather than null before parse().
        reset();
    }
    
    //CONSTRUCTOR HELPER CLASS
    public class Property
    {
        //Get attributes
        public String getName()
        {
            return getAttribute("name");
        }
        public String getType()
        {
            return getAttribute("type");
        }
        public String getDescription()
        {
            return getAttribute("description");
        }
        public String getFormat()
        {
            return getAttribute("format");
        }
        /**
         * Only "true" or "false", in any case, overrides the default; any other value keeps
         * defaultValue.
         */
        public boolean getContent(boolean defaultValue)
        {
            boolean isContent = defaultValue;
            String contentAttrib = getAttribute("content");
            //If the attribute exists then return true or false
            //based on the attribute value
            if(contentAttrib!=null)
            {
                if(contentAttrib.equalsIgnoreCase("true"))
                {
                    isContent = true;
                }
                else if(contentAttrib.equalsIgnoreCase("false"))
                {
                    isContent = false;
                }
            }
            return isContent;
        }

        public String getValue()
        {
            return getAttribute("value");
        }

        //Generic getAttribute/setAttribute methods
        protected String getAttribute(String attribName)
        {
            return (String)attributeMap.get(attribName);
        }
        protected void setAttribute(String attribName, String attribValue)
        {
            //Truncate attribute value if necessary
            if(attribName.equals("name"))
            {
                // Name and description are cut to 255 characters; other attributes are stored at
                // full length.
                attribValue =
                    truncateAttribValue(attribName,
                                        attribValue,
                                        MAX_PROPERTY_NAME_LENGTH);
            }
            else if(attribName.equals("description"))
            {
                attribValue =
                    truncateAttribValue(attribName,
                                        attribValue,
                                        MAX_PROPERTY_DESCRIPTION_LENGTH);
            }
            
            //Put attribute in map
            attributeMap.put(attribName, attribValue);
        }
        
        //MEMBERS
        private HashMap attributeMap = new HashMap();
        //The following value is not an attribute, just a holder for the value
        //data between any <hpsc:content> start and end tags
        private String value;
        
        //CONSTANTS
        public static final String VALUE_KEY = "value"; //this is NOT an attribute
        /**
         * 255 is also passed to truncateAttribValue as maxLength; -1 would turn truncation off.
         */
        public static final int MAX_PROPERTY_NAME_LENGTH = 255;
        public static final int MAX_PROPERTY_DESCRIPTION_LENGTH = 255;
    }
    
    public class Text
    {
        //CONSTRUCTOR
        public Text(String text, boolean marked)
        {
            this.text = text;
            this.marked = marked;
        }
        
        //ACCESSORS
        public String getText()
        {
            return this.text;
        }
        public boolean isMarked()
        {
            return this.marked;
        }
        
        //MEMBERS
        private String text;
        private boolean marked;
    }

    // PARSE Structure: Elements, Attributes, Text
    // For each element:
    //    Get the name of the element
    //    within that element:
    //       Get the attributes (name/value)
    //       Get the value (the text between the <hpsc:content> start and end tags)
    //    Build a property for each element
    //    Extend the Text to create the Template Text structure

    public void visitElementNode(Parsenode.Element element)
    {
        //Use SelectiveMarkupParser with <hpsc:content> markup tags
        //so this node will only be called for an hpsc:content element

        // Check for nested markup - not permitted in content adapter
        if (hasNestedTags(element))
        {
            nestedTags = true;
            // A nested tag adds neither text nor a property, so that region is left out of the
            // template text; checkNestedTags() later turns the flag into an exception.
            String startTag = element.getStartTagSpan().ofString(getDocument());
            logError("Tag " + startTag + " contains nested markup tags.");
        }
        else
        {
            processElement(element);
        }
    }

    public void visitTextNode(Parsenode.Text text)
    {
        processText(text);
    }

    public void parse()
    {
        trace("ContentMarkupAnalyzer.parse() - parsing <hpsc:content> markup tags.");
        // Clears the earlier results so that parsing twice does not double the lists.
        reset();
        super.parse();
    }

    public void processElement(Parsenode.Element element)
    {
        //An hpsc:content element has attributes
        //
        //For example:
        //   <hpsc:content name=stock_symbol type=text>HPC</hpsc:content>
        //
        //Get name and type from the List of attributes
        //...then get the value, which is stored between the start and end tag

        List attribList = element.getAttributeList();

        //Get the attributes of the element and store as a property
        Property prop = new Property();
        Iterator attribIter = attribList.iterator();
        while(attribIter.hasNext())
        {
            Parsenode.Attribute attrib = (Parsenode.Attribute)attribIter.next();

            // Names are lower-cased so the Property getters find "Name" or "NAME" as well.
            String name = attrib.getAttributeName().toLowerCase();
            String rawValue = attrib.getAttributeValueString();
            String value = rawValue;

            // Decode the attribute value - it should always be UTF-8 at this point.
            try
            {
                // If decoding fails the raw value is kept and only traced; the import goes on.
                value = urlDecode(rawValue);
            }
            catch(InterchangeException e)
            {
                String startTag = element.getStartTagSpan().ofString(getDocument());
                trace("Error URL decoding value for attribute '"
                      + attrib.getAttributeName() + "' of tag '" + startTag
                      + "' : " + e);
            }

            // Unescaping runs after URL decoding, so entities produced by the decode are also
            // turned into characters.
            value = HtmlText.unescape(value);
            prop.setAttribute(name, value);
        }

        //Get the values (it's inside the markup tags)
        String value = getElementContent(element);

        //Sanity: Lose leading and trailing spaces
        //This is going to be the <hps:value/> tag default value

        String trimmedValue = value.trim();
        // The stored default value is trimmed, but the untrimmed content goes into the template
        // expression.
        prop.setAttribute(Property.VALUE_KEY, trimmedValue);

        String valueExpr = buildValueExpression(prop, value);

        Text text = new Text(valueExpr, true);
        // Template text and properties are appended in document order, so the template list
        // interleaves plain text and generated expressions.
        templateTextList.add(text);

        //Push the property on the list
        propertyList.add(prop);
    }

    public void processText(Parsenode.Text text)
    {
        String textData = getTextData(text);

        Text textFrag = new Text(textData, false);
        templateTextList.add(textFrag);
    }

    public String getTemplateText()
    {
        // Joins all fragments in order, marked and unmarked alike.
        String result = "";
        Iterator textIter = templateTextList.iterator();
        while(textIter.hasNext())
        {
            Text textFrag = (Text)textIter.next();
            result += textFrag.getText();
        }
        return  result;
    }

    public List getTemplateTextList()
    {
        return templateTextList;
    }

    public List getPropertyList()
    {
        return propertyList;
    }

    public String[] getPropertyNames()
    {

        return getPropertyAttributes("name", true);
    }
    public String[] getPropertyTypes()
    {
        return getPropertyAttributes("type", true);
    }
    public String[] getPropertyDescriptions()
    {
        return getPropertyAttributes("description", false);
    }

    public String[] getPropertyValues()
    {
        return getPropertyAttributes(Property.VALUE_KEY, true);
    }

    /**
     * With allowNull false, a missing attribute becomes "" so the array holds no nulls.
     */
    protected String[] getPropertyAttributes(String attribName,
                                             boolean allowNull)
    {
        int size = propertyList.size();
        String[] attribValues = new String[size];
        for(int i = 0; i < size; i++)
        {
            Property prop = (Property)propertyList.get(i);
            String value = prop.getAttribute(attribName);

            //If can't be null, set to zero-length value
            if(!allowNull && (value == null))
            {
                value = "";
            }

            attribValues[i] = value;
        }
        return attribValues;
    }

    public void checkNestedTags() throws InterchangeException
    {
        trace("ContentMarkupAnalyzer.checkNestedTags()...");
        if(hasNestedTags())
        {
            throw new InterchangeException(
                "ContentMarkupAnalyzer: import file has nested <hpsc:content> tags.",
                "InterchangeNestedMarkupTags", null);
        }
    }

    public void checkDuplicatePropertyNames() throws InterchangeException
    {
        trace("ContentMarkupAnalyzer.checkDuplicatePropertyNames()...");

        String[] propNames = getPropertyNames();

        boolean duplicateNames = false;
        // Only the first duplicate is reported; the loop stops as soon as one is found.
        int duplicateIndex = -1;

        // Allocate HashSet.
        final HashSet propNameSet = new HashSet(propNames.length);

        // Iterate through array of property names, check against HashSet.
        for(int i = 0;
            !duplicateNames && (i < propNames.length);
            i++)
        {
            // add() returns false if the name is already in the set
            if (!propNameSet.add(propNames[i]))
            {
                // A null name counts as a value too, so two tags without names are reported as
                // duplicates.
                duplicateNames = true;
                duplicateIndex = i;
            }
        }

        // Error.
        if(duplicateNames)
        {
            throw new InterchangeException(
                "ContentMarkupAnalyzer: Import file has duplicate property name '" +
                propNames[duplicateIndex] + "'",
                "InterchangeDuplicatePropertyName",
                ContentException.createParams(
                    propNames[duplicateIndex]));
        }
    }

    public void checkMissingPropertyNames() throws InterchangeException
    {
        trace("ContentMarkupAnalyzer.checkMissingPropertyNames()...");
        String[] propNames = getPropertyNames();
        if(!ContentMarkupImporterBase.isArrayFull(propNames))
        {
            throw new InterchangeException(
                "ContentMarkupAnalyzer: Import file has one or more missing property names",
                "InterchangeMissingPropertyName", null);
        }
    }

    public boolean hasNestedTags()
    {
        return nestedTags;
    }

    protected boolean hasNestedTags(Parsenode.Element element)
    {
        boolean nested = false;

        Parsenode.Content content = element.getContent();
        List sectionList = content.getSectionList();
        int size = sectionList.size();

        // Only content made of exactly one text section counts as flat; an element, or several
        // sections of any kind, counts as nested.
        switch(size)
        {
        case 0:
            //Zero-length content
            //i.e., <hpsc:content></hpsc:content>
            //break out of here...
            break;

        case 1:
            //Inspect element within to determine if nested tag
            Object section = sectionList.get(0);
            if(!(section instanceof Parsenode.Text))
            {
                nested = true;
            }
            break;

        default:
            //Multiple elements within, e.g., Text and Element...
            //this must be a nested tag
            nested = true;
        }
        return nested;
    }

    protected String truncateAttribValue(String attribName,
                                         String attribValue,
                                         int maxLength)
    {
        //If a maxLength value is specified (i.e., != -1)
        //and the attribute value is longer than this maxLength,
        //then create a substring with a length of maxLength
        //and use that for the attribute value

        if((attribValue != null)
           && (maxLength != -1)
           && (maxLength < attribValue.length()))
        {
            // The preview uses substring(0, 20), which assumes the value is longer than 20
            // characters; this holds because values only reach here when longer than maxLength of
            // 255.
            logWarning("Attribute '"
                       + attribName
                       + "' has value beginning with '"
                       + attribValue.substring(0, 20)
                       + "' that is longer than "
                       + maxLength
                       + " characters and will be truncated.");
            attribValue = attribValue.substring(0, maxLength);
        }
        return attribValue;
    }

    protected String buildValueExpression(Property prop,
                                          String defaultValue)
    {
        String propName = prop.getName();
        String propType = prop.getType();
        String propFormat = prop.getFormat();

        // Without a name and a type the tag turns into an empty string in the template, though its
        // property is still recorded.
        if((propName == null)
           || (propName.length() == 0)
           || (propType == null)
           || (propType.length() == 0))
        {
           //Can't do anything without a valid name and type...
            return "";
        }

        //User-friendly names can contain spaces or non-ASCII chars
        //they need to be translated or the server processor won't be able to
        //handle them
        String propNameTrans = Names.translate(propName);

        // format is only used in the default branch; image, file, item and list expressions ignore
        // it.
        String format =
            (propFormat == null)
            ? ""
            : " format=\"" + propFormat + "\"";
        String valueExpr = "";

        // Ids 4 to 7 stand for image, file, item and list; every other type becomes a plain
        // hps:value.
        int propTypeId = ContentMarkupImporterBase.getPropertyTypeId(propType);

        switch(propTypeId)
        {
        case 4:
        {
            // image property
            valueExpr = buildImageValueExpression(propNameTrans, defaultValue);
            break;
        }
        case 5:
        {
            // file property
            valueExpr = buildFileValueExpression(propNameTrans, defaultValue);
            break;
        }
        case 6:
        {
            // item property: a link to another content item
            valueExpr = buildItemValueExpression(propNameTrans, defaultValue);
            break;
        }
        case 7:
        {
            // list property
            valueExpr = buildListValueExpression(propNameTrans,
                                                 defaultValue,
                                                 prop.getContent(true));
            break;
        }
        default:
        {
            // Example: name "price", no format, content "10" gives <hps:value
            // expr="price">10</hps:value>, where "price" is the translated name.
            valueExpr = "<hps:value expr=\"" + propNameTrans
                + "\"" + format + ">"
                + defaultValue + "</hps:value>";
            break;
        }
        }
        return valueExpr;
    }

    protected String buildItemValueExpression(String propName,
                                              String defaultValue)
    {
        String valueExpr =
            "\n<!-- Hablador Import: Display a link to a content item --> \n"
            + "<hps:html:a expr:href=\"" + propName + ".location\">\n"
            + "    <hps:value expr=\"" + propName + "."+ TITLE_PROP + "\">\n"
            + "       <hps:value expr=\"" + propName + ".name\">\n"
            + defaultValue + "\n"
            + "       </hps:value>\n"
            + "    </hps:value>\n"
            + "</hps:html:a>\n";
        return valueExpr;
    }

    protected String buildListValueExpression(String propName,
                                              String defaultValue,
                                              boolean isContent)
    {
        String valueExpr;
        // When the content flag is false the author's markup becomes the loop body, with hrefs set
        // to i.location rewritten; when true, a link per item is generated and the original markup
        // only serves as the fallback value.
        if(!isContent)
        {
            //Just put the default value in a foreach statement
            valueExpr =
                "\n<!-- Hablador Import: Display links to each content item in a list --> \n"
                + "<hps:foreach var=\"i\" expr=\"" + propName + "\">\n"
                + "   <!-- Hablador Import: Template code for the list body taken from the import file --> \n"
                + replaceListRefs(defaultValue) + "\n"
                + "</hps:foreach>\n";
        }
        else
        {
            //Generate a link for each item in the list
            valueExpr =
                "\n<!-- Hablador Import: Display links to each content item in a list --> \n"
                + "<hps:foreach var=\"i\" expr=\"" + propName + "\">\n"
                + "    <!-- Hablador Import: Template code for the list body generated automatically --> \n"
                + "    <hps:html:a expr:href=\"i.location\">\n"
                + "        <hps:value expr=\"i." + TITLE_PROP + "\">\n"
                + "           <hps:value expr=\"i.name\">\n"
                + "               <!-- Hablador Import: Original list from import file --> \n"
                + defaultValue + "\n"
                + "           </hps:value>\n"
                + "        </hps:value>\n"
                + "    </hps:html:a> <br>\n"
                + "</hps:foreach>\n";
        }
        return valueExpr;
    }

    protected String buildImageValueExpression(String propName,
                                               String defaultValue)
    {
        return buildImageOrFileValueExpression(propName, defaultValue, true);
    }

    protected String buildFileValueExpression(String propName,
                                              String defaultValue)
    {
        return buildImageOrFileValueExpression(propName, defaultValue, false);
    }

    protected String buildImageOrFileValueExpression(String propName,
                                                     String defaultValue,
                                                     boolean isImage)
    {
        //HTML can get complicated, so we will use the more general
        //<html:tag> notation instead of the more specific <html:img>...
        //plus, we make sure we get exactly what the user had

        String tagName = null;
        String refAttrib = null;
        String nameAttrib = null;
        boolean isUnary = true;

        ImageTagParser.TagEntry tagEntry =
            ContentMarkupImporterBase.findImageOrFileTag(defaultValue, isImage);
        if(tagEntry != null)
        {
            tagName = tagEntry.getTag();
            refAttrib = tagEntry.getRefAttrib();
            nameAttrib = tagEntry.getNameAttrib();
            isUnary = tagEntry.isUnary();
        }
        else if(isImage)
        {
            //Use the img tag
            tagName = "img";
            refAttrib = "src";
            nameAttrib = "alt";
            isUnary = true;
        }
        else
        {
            //Use the embed tag
            tagName = "embed";
            refAttrib = "src";
            nameAttrib = "alt";
            isUnary = false;
        }

        // The attributes are read from the author's markup, so any other attributes there are kept
        // on the generated tag.
        Map attribMap = ImageTagParser.getTagAttributeMap(defaultValue);

        //Ensure that there is a property for the refAttrib
        if(attribMap.get(refAttrib) == null)
        {
            // Makes sure the reference attribute is always emitted, bound to the item location,
            // even if the markup lacked it.
            attribMap.put(refAttrib, "");
        }

        //Get the set of these name/value pairs
        Set attribSet = attribMap.entrySet();

        String style = "";  //i.e., no style
        if(isUnary)
        {
            style = " style=\"UNARY\"";
        }

        String hpsStartTag =
            "<hps:html:" + tagName + style + " content=\"OMIT\"";
        String refProp = (isImage ? "Image" : "File");
        Iterator iter = attribSet.iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();

            //Defaults for value and attribPrefix
            String attribPrefix = "attr";

            //Look for refAttrib and modify value and attribPrefix
            if(name.equalsIgnoreCase(refAttrib))
            {
                // Both names are compared ignoring case, so SRC or ALT are also rebound to
                // expressions.
                value = "\""
                        + propName
                        + "." + refProp + ".location"
                        + "\"";
                attribPrefix = "expr";
            }
            //Look for nameAttrib and modify value and attribPrefix
            else if(name.equalsIgnoreCase(nameAttrib))
            {
                //Following is more appropriate than just using the name
                value = "\"" + propName + "." + TITLE_PROP + "\"";
                attribPrefix = "expr";
            }

            // Build the whole string
            hpsStartTag += " " + attribPrefix + ":" + name + "=" + FileUtilities.addQuotes(value);
        }
        hpsStartTag += ">";

        String hpsEndTag = "</hps:html:" + tagName + ">";

        String valueExpr =
            "\n<!-- Hablador Import: Display the " + refProp + " content item --> \n"
            + hpsStartTag + "\n"
            + defaultValue + "\n"
            + hpsEndTag + "\n";
        return valueExpr;
    }

    public String replaceListRefs(String text)
    {
        String tag = "a";  //<a> for hypertext
        String attrib = "href";  //Only looking at href attrib...
        // Group 1 is the href value, quoted with group 3 as the back-reference or unquoted; group
        // 5 is the whitespace or '>' that ends it.
        String pattern = "<"      // opening of the tag
            + tag                 // tag name
            + "[ \t\n\r]"         // at least one whitespace character
            + "[^>]"              // at least one not > character
            + "*?"                // other characters
            + attrib              // attribute name
            + "=" +               // assignment operator
            "((([\"']).*?\\1)"
            + "|([^ \t\n\r>]*?))"
            + "([ \t\n\r>])";

        RE re = null;
        try
        {
            // match flags: case-independent, single-line
            re = new RE(pattern, 5);
        }
        catch(RESyntaxException e)
        {
            trace("ContentMarkupAnalyzer.replaceListRefs(): RE syntax "
                  + "ERROR:" + e);
            // If the pattern cannot compile, the text is returned unchanged.
            return text;
        }

        StringBuffer result = new StringBuffer(text.length());
        int currentIndex;
        for(currentIndex = 0; re.match(text, currentIndex);
            currentIndex = re.getParenEnd(0))
        {
            String matchedTag = re.getParen(0);
            trace("ContentMarkupAnalyzer.replaceListRefs(): tag = "
                  + matchedTag);
            String attribValue = re.getParen(1);
            trace("ContentMarkupAnalyzer.replaceListRefs(): value = "
                  + attribValue);

            int startAttrIndex = re.getParenStart(1);
            result.append(text.substring(currentIndex, startAttrIndex));
            // Resumes after the closing character in group 5, which is appended again below, so no
            // text is lost.
            currentIndex = re.getParenEnd(0);
            String path = FileUtilities.trimQuotes(attribValue);

            if(path != null && !path.equals(""))
            {
                if(path.equals("i.location"))
                {
                    // It points to a content item.
                    // append the path.

                    result.append(
                        "\"<hps:value expr='i.location'></hps:value>\"");

                }
                else
                {
                    // Keep the original value.
                    result.append(attribValue);
                }
            }
            else
            {
                // An empty href is left out, leaving the bare href= followed by the closing
                // character.
                trace("ContentMarkupAnalyzer.replaceListRefs(): path is empty.");
            }
            // Puts back the whitespace or '>' that the match consumed.
            result.append(re.getParen(5));
        }

        result.append(text.substring(currentIndex));
        return result.toString();
    }

    protected void reset()
    {
        propertyList = new ArrayList();
        templateTextList = new ArrayList();
        nestedTags = false;
    }

    //MEMBERS
    private ArrayList propertyList;
    private ArrayList templateTextList;
    private boolean nestedTags;

    //CONSTANTS
    static private final String TAG_PATTERN = "hpsc:content";

    //Name of the title property
    static private final String TITLE_PROP = "Title".toLowerCase();
}
