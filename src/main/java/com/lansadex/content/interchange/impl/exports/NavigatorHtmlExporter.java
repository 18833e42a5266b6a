/*
 * Renders one content-repository object as a complete HTML page built from fixed-width tables,
 * then appends the embedded XML export of the same object. exportObject checks the requested
 * format and picks a page builder by the object's runtime type. Every builder starts with
 * getGenericHtml, which emits the head, the banner, the path bar and an open property table with
 * name, dates, revision and container. Folder, definition and selection-list pages close that
 * table and open a second one listing children, properties or values, one row each, before
 * getHtmlEnd closes the page. Links come from the HtmlLinkGenerator when one is set, otherwise
 * from escaped path or name text.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparator;
import com.lansadex.content.data.FolderElementComparatorByName;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.HtmlLinkGenerator;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.impl.Exporter;

import java.util.Iterator;
import java.util.List;

/**
 * Navigator-like exporter
 * This class renders content repository objects as simple HTML files
 * in a style similar to that used by the CMS Navigator.
 */  
public class NavigatorHtmlExporter extends HtmlExporter implements Exporter
{
    /**
     * May be null; getLinkForObject then writes escaped path or name text instead of calling a
     * generator.
     */
    private HtmlLinkGenerator linkGen;
    
    /**
     * Construct from the DataAccessHelper and an HtmlLinkGenerator
     * @param helper a DataAccessHelper
     * @param linkGen an HtmlLinkGenerator   
     */
    public NavigatorHtmlExporter(DataAccessHelper helper, HtmlLinkGenerator linkGen)
    {
        super(helper);
        this.linkGen = linkGen;
    }

    /**
     * Returns the whole page as one String built by concatenation, followed by the embedded XML
     * when the XML exporter returns some.
     */
    public String exportObject(Folderable srcObject, int format)
        throws ContentException
    {
        // Assumes every Folderable passed in also implements Nameable; any other object fails here
        // with a ClassCastException before the format check.
        Nameable nameable = (Nameable)srcObject;
        String type = nameable.getTypeString();
        // Rejects a format other than HTML_NAVIGATOR for this object type before any HTML is built.
        checkExportFormat(format, Interchange.Format.HTML_NAVIGATOR, type);
        String html;
        // Only the first matching branch runs, so the Folder check wins for any object that is
        // also one of the later types.
        if (srcObject instanceof Folder)
            html = getFolderHtml((Folder)srcObject);
        else if (srcObject instanceof ContentType)
            html = getDefinitionHtml((ContentType)srcObject);
        else if (srcObject instanceof SelectionList)
            html = getSelectionListHtml((SelectionList)srcObject);
        else {
            // getGenericHtml leaves the property table, body and html open; the three typed
            // builders close them themselves, so only this branch appends getHtmlEnd here.
            html = getGenericHtml(srcObject);
            html += getHtmlEnd();
        }
        // A fresh XML exporter is made on every call and shares this exporter's DataAccessHelper.
        EmbeddedXmlExporter xmlExporter = new EmbeddedXmlExporter(helper);
        String embeddedXml = xmlExporter.exportObject(srcObject, Interchange.Format.XML_EMBEDDED);
        // A null result means nothing is appended. Otherwise a newline is added only when the page
        // does not already end with one, so the XML always starts on its own line.
        if (embeddedXml != null) {
            if (!html.endsWith("\n"))
                html += "\n";
            html += embeddedXml;
        }
        return html;
    }

    
    /**
     * Page for a folder: the generic header, then a "Contents" table listing its direct children.
     */
    protected String getFolderHtml(Folder folder)
        throws ContentException
    {
        String html = getGenericHtml(folder);
        // Closes the property table opened by getPropTableStartHtml and opens a second table of
        // seven columns: a spacer plus six data columns.
        html += "</table>\n";
        html += "<table width=\"630\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n";
        html += "<tr> <td width=\"630\" colspan=\"6\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\" align=\"left\" valign=\"top\">&nbsp;</td>\n";
        html += "<td colspan=\"6\" align=\"left\" valign=\"top\" class=\"clientHeading\">";
        html += "&nbsp;Contents";
        html += "</td>\n";        
        html += "</tr>\n";
        html += "<tr> <td height=\"1\" colspan=\"7\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"190\" class=\"client\"><u>Name</u></td>\n";
        html += "<td width=\"80\" class=\"client\"><u>Type</u></td>\n";
        html += "<td width=\"160\" class=\"client\"><u>Created</u></td>\n";
        html += "<td width=\"160\" class=\"client\"><u>Modified</u></td>\n";
        html += "<td width=\"40\" class=\"client\"><u>Revision</u></td>\n";
        html += "<td width=\"40\" class=\"client\"><u>ID</u></td>\n";      
        html += "</tr>\n";
        // Children are listed in the order given by the by-name comparator. An empty folder still
        // gets the heading and column-title rows, just no entry rows.
        FolderElementComparator sortByName = new FolderElementComparatorByName();
        for (Iterator folderIter = folder.getContentsSorted(sortByName); folderIter.hasNext();)
        {
            Folderable currObj = (Folderable)folderIter.next();
            html += getFolderEntryHtml(currObj);
        }
        // Closes the contents table together with body and html.
        html += getHtmlEnd();
        return html;
    }
    
    /**
     * One table row for one child. The object is cast to both Nameable and Unique, so every child
     * must implement both.
     */
    protected String getFolderEntryHtml(Folderable obj)
        throws ContentException
    {
        Nameable namedObj = (Nameable)obj;
        Unique uniqueObj = (Unique)obj;
        String html = "";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"190\" valign=\"top\">";
        // showPath false means that, without a link generator, only the bare name appears in this
        // cell.
        html += getLinkForObject(obj, false);
        html += "</td>\n";
        html += "<td width=\"80\" valign=\"top\" class=\"client\">";
        html += namedObj.getTypeString();
        html += "</td>\n";
        html += "<td width=\"160\" valign=\"top\" class=\"client\">";
        html += Interchange.simpleDateFormat(obj.getCreatedDate());
        html += "</td>\n";
        html += "<td width=\"160\" valign=\"top\" class=\"client\">";
        html += Interchange.simpleDateFormat(obj.getModifiedDate());
        html += "</td>\n";
        html += "<td width=\"40\" valign=\"top\" class=\"client\">";
        // Revision and unique id cells follow the same column order as the header row built in
        // getFolderHtml.
        html += obj.getRevisionNumber();
        html += "</td>\n";        
        html += "<td width=\"40\" valign=\"top\" class=\"client\">";
        html += uniqueObj.getUniqueId().uniqueString();
        html += "</td>\n";
        html += "</tr>\n";
        return html;
    }
    
    /**
     * Page for a content type: generic header, a Publishable row, then a "Properties" table with
     * one row per property.
     */
    public String getDefinitionHtml(ContentType def)
        throws ContentException
    {
        String html = getGenericHtml(def);

        List templateList = helper.getTemplatesForType(def);
        // "Yes" when the helper returns at least one template for the type, "No" for an empty
        // list; for example two templates give "Yes".
        String publishable = (templateList.isEmpty() ? "No" : "Yes");
        // This row is added while the property table from getGenericHtml is still open, so it
        // lines up with Name, Created and the other header rows.
        html += getGenericEntryHtml("Publishable", publishable, false);
        
        html += "</table>\n";
        html += "<table width=\"630\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n";
        html += "<tr> <td width=\"630\" colspan=\"5\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\" align=\"left\" valign=\"top\">&nbsp;</td>\n";
        html += "<td colspan=\"4\" align=\"left\" valign=\"top\" class=\"clientHeading\">";
        html += "&nbsp;Properties";
        html += "</td>\n";        
        html += "</tr>\n";
        html += "<tr> <td height=\"1\" colspan=\"5\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"300\" class=\"client\">Name</td>\n";
        html += "<td width=\"85\" class=\"client\">Type</td>\n";
        html += "<td colspan=\"2\" width=\"235\" class=\"client\">Description</td>\n";
        html += "</tr>\n";
        // Properties are rendered in list order via getDefinitionPropertyHtml.
        List propList = def.getPropertyList();
        for (Iterator propIter = propList.iterator(); propIter.hasNext();)
        {
            StructuredType.Property prop = (StructuredType.Property)propIter.next();
            html += getDefinitionPropertyHtml(prop);
        }
        html += getHtmlEnd();
        return html;
    }

    
    /**
     * The property name goes into a disabled text input, so it is escaped, quotes included, to
     * stay inside the value attribute. The description is escaped as cell text.
     */
    protected String getDefinitionPropertyHtml(StructuredType.Property prop)
        throws ContentException
    {
        String propName = prop.getName();
        String propType = prop.getTypeString();
        String propDescription = prop.getDescription();
        String html = "";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"300\" valign=\"top\">\n";
        html += "<input type=\"text\" value=\"";
        html += escapeHtml(propName);
        html += "\" size=\"45\" maxlength=\"255\" disabled>\n";
        html += "</td>\n";
        html += "<td width=\"85\" valign=\"top\" class=\"client\">";
        html += propType;
        html += "</td>\n";
        html += "<td colspan=\"2\" width=\"235\" valign=\"top\" class=\"client\">";
        html += escapeHtml(propDescription);
        html += "</td>\n";        
        html += "</tr>\n";
        return html;
    }    
    
    /**
     * Page for a selection list: generic header, then a "Values" table with one disabled input per
     * item.
     */
    public String getSelectionListHtml(SelectionList select)
        throws ContentException 
    {
        String html = getGenericHtml(select);
        html += "</table>\n";
        html += "<table width=\"630\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n";
        html += "<tr> <td width=\"630\" colspan=\"5\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\" align=\"left\" valign=\"top\">&nbsp;</td>\n";
        html += "<td colspan=\"4\" align=\"left\" valign=\"top\" class=\"clientHeading\">";
        html += "&nbsp;Values";
        html += "</td>\n";
        html += "</tr>\n";
        html += "<tr> <td height=\"1\" colspan=\"4\">&nbsp;</td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"150\"></td>\n";
        html += "<td width=\"300\" class=\"client\">Selection List Values</td>\n";
        html += "<td width=\"85\">&nbsp;</td>\n";
        html += "</tr>\n";
        // Items appear in the order the list returns them; an empty list leaves only the header
        // rows.
        List itemList = select.getItemList();
        for (Iterator itemIter = itemList.iterator(); itemIter.hasNext();) 
        {
            EnumeratedType.Item item = (EnumeratedType.Item)itemIter.next();
            html += getSelectionListItemHtml(item);
        }
        html += getHtmlEnd();
        return html;
    }
    
    /**
     * One value row. Escaping turns a quote into &quot;, so a value such as a"b becomes
     * value="a&quot;b" and cannot end the attribute early.
     */
    protected String getSelectionListItemHtml(EnumeratedType.Item item) 
        throws ContentException
    {
        String value = item.getValue();
        String html = "";
        html += "<tr>\n";
        html += "<td width=\"10\">&nbsp;</td>\n";
        html += "<td width=\"150\">&nbsp;</td>\n";
        html += "<td width=\"300\" valign=\"top\" class=\"client\">\n";
        html += "<input type=\"text\" class=\"client\" value=";
        html += "\"" + escapeHtml(value) + "\"";
        html += " size=\"45\" maxlength=\"255\" disabled>\n";
        html += "</td>\n";
        html += "</tr>\n";
        return html;
    }

    
    /**
     * Builds the shared page start and the common rows. It leaves the property table open, so
     * callers must add further rows and then close it.
     */
    protected String getGenericHtml(Folderable obj)
        throws ContentException
    {
        Nameable namedObj = (Nameable)obj;
        // The upper-cased type string serves as both the banner text and the property table
        // heading.
        String objType = namedObj.getTypeString().toUpperCase();
        String html = "";
        // The path is escaped here because getPathHtml inserts its argument into the markup
        // unchanged.
        html += getHtmlStart(objType, escapeHtml(getPathString(obj, helper)));
        html += getGenericEntryHtml("Name", namedObj.getName(), true);
        html += getGenericEntryHtml("Created", Interchange.simpleDateFormat(obj.getCreatedDate()), false);
        html += getGenericEntryHtml("Modified", Interchange.simpleDateFormat(obj.getModifiedDate()), false);
        html += getGenericEntryHtml("Revision", obj.getRevisionNumber().toString(), false);
        // Only a root folder skips the Container row; every other object has getContainer called
        // on it.
        if (!((obj instanceof Folder) && ((Folder)obj).isRoot())) {
            Folder parent = obj.getContainer();
            // The box flag is false because the value is link markup and must not be escaped or
            // placed in an input. showPath true shows the container by its full path.
            html += getGenericEntryHtml("Container", getLinkForObject(parent, true), false);
        }
        return html;
    }
        
    /**
     * Returns either the generator's link markup or escaped plain text. showPath chooses between
     * the full path and the bare name.
     */
    protected String getLinkForObject(Folderable obj, boolean showPath)
        throws ContentException 
    {
        String link = "";
        if (linkGen != null)
            link = linkGen.getLinkForObject(obj, showPath);
        else {
            // The full path is always computed; when showPath is false it is then replaced by the
            // object's name.
            String text = getPathString(obj, helper);
            if (!showPath) {
                Nameable namedObj = (Nameable)obj;
                text = namedObj.getName();
            } // end if
            link = escapeHtml(text);
        }
        return link;
    }
    
    /**
     * Get the Navigation-style fully-qualified path to an object.
     * @param obj the Folderable object to get the path from
     * @param helper the DataAccessHelper for the content repository
     * @return a String path
     */
    public static String getPathString(Folderable obj, DataAccessHelper helper)
        throws DataException
    {
        // The root folder's name is prefixed to the object's "/"-separated path. For example, if
        // the root is named "Home" and getPath returns "/docs/page", the result is
        // "Home/docs/page".
        String rootFolderName = helper.getRootFolder().getName();
        String objectPath = obj.getPath("/");
        return rootFolderName + objectPath;
    }


    /**
     * Get an HTML <tr> entry with a property name and value
     * @param propName the name of the property to display
     * @param propValue the value of the property to display
     * @param box boolean value, if true the property value will
     *        be shown in a disabled HTML text box
     * @return an HTML table entry as a String
     */
    public static String getGenericEntryHtml(String propName, String propValue,
                                                  boolean box)
    {
        // Each row has three cells: spacer, label and value. With box true the value is escaped
        // into a disabled input of size 60. With box false it is inserted as markup, which lets
        // callers pass link HTML.
        String html = "";
        html += "<tr>\n";
        html += "<td width=\"10\" align=\"left\" valign=\"top\">&nbsp;</td>\n";
        html += "<td width=\"150\" class=\"client\">&nbsp;" + propName + "</td>\n";
        if (box) {
            html += "<td width=\"470\" class=\"client\">\n";
            html += "<input type=\"text\" class=\"client\" value=";
            html += "\"" + escapeHtml(propValue) + "\"";
            html += " size=\"60\" maxlength=\"255\" disabled>\n";
            html += "</td>\n";
        } // end if
        else {
            html += "<td width=\"470\" class=\"client\">";
            html += propValue;
            html += "</td>\n";
        } // end if..else
        html += "</tr>\n";
        return html;
    }

    // Escapes markup characters; null is rendered as "null" like plain concatenation
    private static String escapeHtml(String text)
    {
        String escaped = String.valueOf(text);
        // The ampersand is replaced first; doing it later would turn the entities just produced
        // into "&amp;lt;" and similar.
        escaped = escaped.replace("&", "&amp;").replace("<", "&lt;");
        // Escaping the double quote lets the result sit inside double-quoted attribute values as
        // well as in element text.
        return escaped.replace(">", "&gt;").replace("\"", "&quot;");
    }

    
    /**
     * Get an HTML start-of-document for a generic HTML object
     * @param name the properties table name to display
     * @param path the object path to display
     * @return the start of an HTML document as a String
     */
    public static String getHtmlStart(String name, String path)
    {
        // Order is head, body, banner, path bar, property table start. The html, body and property
        // table elements are left open for getHtmlEnd.
        String html = "";
        html += "<html>\n";
        html += getHtmlHead();
        html += "<body>\n";
        html += getBannerHtml(name);
        html += getPathHtml(path);
        html += getPropTableStartHtml(name);
        return html;
    }
    
    /**
     * Closes exactly one table, then body and html. Callers must have only one table open at this
     * point.
     */
    public static String getHtmlEnd()
    {
        String html = "";
        html += "</table>\n";
        html += "</body>\n";
        html += "</html>\n";
        return html;
    }
    
    
    /**
     * Head with the page title and the style classes (client, clientHeading, pathInactive) that
     * the cells built elsewhere refer to.
     */
    public static String getHtmlHead()
    {
        String html = "";
        html += "<head>\n";
        html += "<title>Quillmark CMS Object</title>\n";
        // The declared charset only labels the page. The returned String carries no encoding, so
        // whoever writes it out as bytes chooses the actual one.
        html += "<meta http-equiv=\"content-type\" ";
        html += "content=\"text/html;charset=iso-8859-1\">\n";
        html += "<style>\n";
        html += ".client {\n";
        html += "  FONT-FAMILY: arial;\n";
        html += "  FONT-SIZE: 11px\n";
        html += "}\n";
        html += ".client8 {\n";
        html += "  FONT-SIZE: 10px\n";
        html += "}\n";
        html += ".clientHeading {\n";
        html += "  BORDER-BOTTOM: #cccccc thin solid;\n";
        html += "  FONT-FAMILY: arial;\n";
        html += "  FONT-SIZE: 12pt;\n";
        html += "  FONT-WEIGHT: bold;\n";
        html += "  TEXT-DECORATION: none\n";
        html += "}\n";
        html += ".pathInactive {\n";
        html += "  BACKGROUND-COLOR: #cccccc;\n";
        html += "  BORDER-BOTTOM: #6699cc thin solid;\n";
        html += "  BORDER-LEFT: #6699cc thin;\n";
        html += "  BORDER-RIGHT: #6699cc thin;\n";
        html += "  BORDER-TOP: #6699cc thin;\n";
        html += "  FONT-FAMILY: arial;\n";
        html += "  FONT-SIZE: 11px\n";
        html += "}\n";
        html += "</style>\n";
        html += "</head>\n";
        return html;
    }
   
    /**
     * Get the HTML banner table for a generic HTML object
     * @param type the type to display in the banner
     * @return an HTML table as a String
     */
    public static String getBannerHtml(String type)
    {
        String html = "";
        // A full-width, one-row banner: a narrow spacer cell, the fixed title cell and a centred
        // cell showing the type.
        html += "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n";
        html += "<tr>\n";
        html += "<td bgcolor=\"#000066\" width=\"10\" height=\"50\"> &nbsp; </td>\n";
        html += "<td bgcolor=\"#000066\" height=\"50\">\n";
        html += "<b> <font color=\"white\" face=\"arial\" size=\"+2\">quillmark</font> </b>\n";
        html += "</td>\n";
        html += "<td bgcolor=\"#000066\" height=\"50\" align=\"center\">\n";
        html += "<i> <b> <font color=\"white\" face=\"arial\">";
        // Inserted as given; getGenericHtml passes the upper-cased type string.
        html += type;
        html += "</font> </b> </i>\n";
        html += "</td>\n";
        html += "</tr>\n";
        html += "</table>\n";
        return html;
    }
    
    /**
     * Get the HTML path bar for a generic HTML object
     * @param path the directory path to display
     * @return an HTML table as a String
     */
    public static String getPathHtml(String path)
    {
        String html = "";
        html += "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n";
        html += "<tr> <td height=\"20\" class=\"pathInactive\">\n";
        html += "&nbsp;&nbsp;<b>Path:</b>&nbsp;";
        // Inserted unescaped; getGenericHtml escapes the path before passing it.
        html += path + "\n";
        html += "</td> </tr>\n";
        html += "</table>\n";
        return html;
    }

    /**
     * Get the start of the HTML property table for a generic HTML object
     * @param type the type to display in the property table
     * @return the opening of an HTML table as a String
     */
    public static String getPropTableStartHtml(String type)
    {
        // Opens the 630-wide property table with a one-pixel spacer row and a heading row spanning
        // five columns. The table is not closed here.
        String html = "";
        html += "<table width=\"630\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n";
        html += "<tr> <td width=\"10\" height=\"1\">&nbsp;</td> <td></td> </tr>\n";
        html += "<tr>\n";
        html += "<td width=\"10\" align=\"left\" valign=\"top\">&nbsp;</td>\n";
        html += "<td colspan=\"5\" valign=\"top\" class=\"clientHeading\">\n";
        html += "&nbsp;" + type + "\n";
        html += "</td>\n";        
        html += "</tr>\n";
        return html;
    }    
}
