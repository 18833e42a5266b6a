/*
 * Builds the markup for an administration page that has two modes, selected by pageType. Export
 * mode renders a folder table with three per-folder options (subfolders, content, metadata), each
 * shown as a checkbox with a hidden input beside it. It also emits JavaScript that adds, removes
 * and toggles rows and keeps the hidden folderIds and folderNames fields in step with the table.
 * Import mode renders the package name and a Yes/No choice for overwriting folders. Prior
 * selections reach getContent through pageInfo and are parsed by getMigrationItems. Call
 * setPageType before getContent or getHelpURI, because both branch on it.
 */
package com.lansadex.content.service.om;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.service.om.server.PortalObjectMigrationWebService;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.sci.ValidationException;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-page state; getContent, getHelpURI and isImportPage all read pageType, so one instance
 * renders one mode at a time.
 */
public class CSIMigrationPage implements IAdminPage
{
    /**
     * This key is read from pageInfo on the import page, and its value is also the literal name of
     * the radio group rendered there, so a submitted choice comes back under the same key.
     */
    public final static String TAG_IMPORT_OVERWRITE_FOLDERS = "OVERWRITEFOLDERS";
    /**
     * Key for the package string on the import page; only the part before the first '=' is
     * displayed, with .zip appended.
     */
    public final static String TAG_REMOTE_DATA = "MWS_REMOTEDATA";
    private static final Log log = LogFactory.getLog(CSIMigrationPage.class);

    /**
     * Any pageType other than PAGE_IMPORT, including unexpected ints, renders the export page.
     */
    public static final int PAGE_EXPORT = 0;
    public static final int PAGE_IMPORT = 1;
    
    private String title;
    private String instructions;
    private String helpURI;
    /**
     * Kept apart from the generated markup; getContent builds its HTML in a local buffer on each
     * call.
     */
    private String content;
    private TypeNamespace namespace;
    /**
     * Chooses the language in getResourceString; it stays null when the no-argument constructor is
     * used.
     */
    private Locale locale;

    // CONSTRUCTOR
    public CSIMigrationPage()
    {
        // With this constructor, title, instructions, helpURI, namespace and locale remain null.
        this.pageType = PAGE_EXPORT;
    }
    
    /**
     * pageType is not set here, so it keeps its initializer value PAGE_EXPORT until setPageType is
     * called.
     */
    public CSIMigrationPage(String title, String instructions, String helpURI, TypeNamespace namespace, Locale locale)
    {
        this.title = title;
        this.instructions = instructions;
        this.helpURI = helpURI;
        this.namespace = namespace;
        this.locale = locale;
    }

    // CLASS MEMBERS/methods
    
    private int pageType = PAGE_EXPORT;
    
    /**
     * No range check: any int is stored, and only PAGE_IMPORT switches behaviour.
     */
    public void setPageType(int type)
    {
         this.pageType = type;
    }
    
    public int getPageType()
    {
        return this.pageType;
    }

    /**
     * The single test that every mode-dependent method uses.
     */
    public boolean isImportPage()
    {
        return (pageType == PAGE_IMPORT);
    }
    
    // methods for IAdminPage interface
    
    public String getTitle()
            throws ServiceException
    {
        return this.title;
    }

    public String getInstructions()
            throws ServiceException
    {
        return this.instructions;
    }

    public String getImageURI()
            throws ServiceException
    {
        // No image is supplied for this page.
        return null;
    }

    public String getHelpURI()
            throws ServiceException
    {
        // The help path is a fixed English document picked by page type; neither locale nor the
        // stored helpURI affects it.
        if( isImportPage() )
            return "lansadex/content/private/help/en/ct_migration_import_publisher_resources.htm";
        else
            return "lansadex/content/private/help/en/ct_migration_export_publisher_resources.htm";
    }

    /**
     * Returns an htmlpage element with the markup inside a CDATA section. The export path writes a
     * banner, an action bar, the folder table, hidden fields and a script block, in that order.
     * The script looks elements up by the ids written earlier, so it must stay after the table.
     */
    public String getContent(int errorCode, NamedValueMap pageInfo)
    {
        // The import page is built entirely by getContentImportPage; the export code below is
        // skipped.
        if( isImportPage() )
            return getContentImportPage(errorCode, pageInfo);
        
        StringBuffer html = new StringBuffer();

        html.append("<htmlpage>\n");
        html.append("<![CDATA[\n");
        
        // csTopTable is the anchor from which the emitted script climbs to the surrounding page;
        // changing the nesting of these tables breaks that DOM walk.
        html.append("	<TABLE id=\"csTopTable\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\" border=\"0\">\n");
        html.append("	  <TR>\n");
        html.append("		<TD colSpan=\"1\"><!--begin object banner-->\n");
        // Table14, Table15 and Table16 are rendered hidden with display none.
        html.append("		  <TABLE id=\"Table14\" style=\"DISPLAY: none\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\"\n");
        html.append("			border=\"0\">\n");
        html.append("			<TR class=\"objectHeaderBg\">\n");
        html.append("			  <TD class=\"objectText\" vAlign=\"middle\" colSpan=\"1\" height=\"25\"><SPAN></SPAN><SPAN></SPAN>&nbsp;<SPAN class=\"objectHeader\">"+getResourceString("migration.export.publisher.resources")+"</SPAN><SPAN class=\"objectText\"></SPAN></TD>\n");
        html.append("			</TR>\n");
        html.append("\t\t  </TABLE> <!--end object banner-->\n");

        // CONTENT FORM
        html.append("		  <TABLE id=\"Table15\" style=\"DISPLAY: none\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\"\n");
        html.append("			border=\"0\">\n");
        html.append("			<TR>\n");
        // spacerImage is looked up by the script, which copies its src into rows built in the
        // browser.
        html.append("			  <TD colSpan=\"1\"><IMG ID=\"spacerImage\" height=\"5\" alt=\"\" src=\"pt://imageserver/lansadex/portal/public/img/sp.gif\"\n");
        html.append("				  width=\"1\" border=\"0\"></TD>\n");
        html.append("			</TR>\n");
        html.append("		  </TABLE>\n");
        
        html.append("		  <TABLE id=\"Table16\" style=\"DISPLAY: none\" cellSpacing=\"0\" cellPadding=\"5\" width=\"100%\"\n");        
        html.append("			border=\"0\">\n");
        html.append("			<TR class=\"objectContentBg\">\n");
        html.append("			  <TD class=\"objectText\" width=\"100%\" colSpan=\"1\"></TD>\n");
        html.append("			</TR>\n");
        html.append("		  </TABLE>\n");
        
        html.append("		  <TABLE id=\"Table17\" cellSpacing=\"0\" cellPadding=\"5\" width=\"100%\" border=\"0\">\n");
        html.append("			<TR class=\"\">\n");
        html.append("			  <TD colSpan=\"1\">\n");
        html.append("				  <TABLE id=\"Table18\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\" border=\"0\">\n");
        html.append("					<TR class=\"objectHeaderBg\">\n");
        html.append("					  <TD class=\"objectHeader\" style=\"PADDING-RIGHT: 5px; PADDING-LEFT: 5px; PADDING-BOTTOM: 5px; PADDING-TOP: 5px\"");
        html.append("						height=\"24\">"+getResourceString("migration.export.resources"));
        html.append("					  </TD>\n");
        html.append("					</TR>\n");
        html.append("				  </TABLE>\n");
        
        html.append("				  <TABLE class=\"objectContentBg\" id=\"Table19\" cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\"\n");
        html.append("					border=\"0\">\n");
        html.append("					<TR>\n");
        // The two links call doFolderChooser and doDeleteFolders from the script below;
        // folderImage's src is likewise reused for new rows.
        html.append("					  <TD class=\"actionbarObjectBtn\" noWrap><A onClick=\"doFolderChooser(); return false;\" href=\"#\">&nbsp;<img src=\"pt://images/lansadex/portal/public/img/action_add.gif\" alt=\"\" border=\"0\" align=\"absmiddle\" valign=\"center\" height=\"25\" width=\"6\"/><IMG id=\"folderImage\" src=\"pt://images/lansadex/portal/public/img/icon_folder.gif\"");
        html.append("							align=\"middle\" vspace=\"2\" border=\"0\"> <SPAN class=\"actionbarText\" >\n");
        html.append("							"+getResourceString("migration.export.selectfolders")+"</SPAN> </A>\n");
        html.append("							<A onClick=\"doDeleteFolders(); return false;\" href=\"#\"><img src=\"pt://images/lansadex/portal/public/img/action_remove.gif\" alt=\"\" border=\"0\" align=\"absmiddle\" height=\"25\" /> <SPAN class=\"actionbarText\" >"+getResourceString("migration.export.removefolders")+"</SPAN> </A>\n");
        html.append("					  </TD>\n");
        html.append("					  <TD align=\"right\" width=\"100%\"></TD>\n");
        html.append("					</TR>\n");
        html.append("				  </TABLE>\n");
        
        // Row 0 is the header, and every script loop starts at row 1. Columns are 0 select, 1
        // name, 2 subfolders, 3 content, 4 metadata, matching the column numbers the header
        // checkboxes pass to columnClicked.
        html.append("				  <TABLE id=\"folderTable\" cellSpacing=\"2\" cellPadding=\"3\" width=\"100%\" border=\"0\">\n");
        html.append("					<TR class=\"listSortHeaderBg\">\n");
        html.append("  <TD class=\"collabListHeader\" align=\"center\" valign=\"middle\" width=\"20\" colspan=\"1\">\n");
        html.append("   <input type=\"checkbox\" alt=\"\" onClick=\"columnClicked(this.checked,0); return true;\"></TD>\n");
        html.append("					  <TD class=\"collabListHeader\" width=\"100%\"><strong>"+getResourceString("migration.export.folders")+"</strong>\n");
        html.append("					  </TD>\n");
        html.append("					  <TD class=\"collabListHeader\" noWrap align=\"absmiddle\" width=\"0%\"><input type=\"checkbox\"  onClick=\"columnClicked(this.checked,2); return true;\"><strong>"+getResourceString("migration.export.subfolders")+"</strong></TD>\n");
        html.append("					  <TD class=\"collabListHeader\" noWrap align=\"absmiddle\" width=\"0%\"><input type=\"checkbox\" onClick=\"columnClicked(this.checked,3); return true;\"><strong>"+getResourceString("migration.export.content")+"</strong>\n");
        html.append("					  </TD>\n");
        html.append("					  <TD class=\"collabListHeader\" noWrap align=\"absmiddle\" width=\"0%\"><input type=\"checkbox\" onClick=\"columnClicked(this.checked,4); return true;\"><strong>"+getResourceString("migration.export.metadata")+"</strong>");
        html.append("					  </TD>\n");
        html.append("					</TR>\n");

        // read all from NVmap
        NamedValue[] nvs = pageInfo.toArray();
        MigrationItem[] mItems = null;
        // Any exception while parsing leaves an empty list and the placeholder row. For example,
        // FOLDERIDS "a,b" with FOLDERNAMES "A" makes names.get(1) throw, so no folders are shown.
        try{
            mItems = getMigrationItems(nvs);
        }
        catch(Exception e){
            mItems = new MigrationItem[0];
        }
        
        // use names from the Map, or just leave it blank
        String folderIDs = pageInfo.get("FOLDERIDS");
        if( folderIDs == null ) folderIDs = "";
        String folderNames = pageInfo.get("FOLDERNAMES");
        if( folderNames == null ) folderNames = "";
        
        // write the folders and checkboxes
        for(int i=0; i<mItems.length; i++)
        {
            MigrationItem item = mItems[i];
            // The submitted value comes from the hidden inputs, which toggleValue flips; these
            // strings only set each checkbox's initial checked state.
            String metadataChecked = item.isMigrateMetadata() ? "value=\"1\" checked=\"checked\"" : "value=\"0\" ";
            String contentChecked = item.isMigrateContent() ? "value=\"1\" checked=\"checked\"" : "value=\"0\" ";
            String subfolderChecked = item.isMigrateSubfolders() ? " checked=\"checked\"" : "";
            // Alternates the two row background classes by item index.
            String rowClass = (i%2==1) ? "listItemTwoBg" : "listItemOneBg";            
            // Each id is used both as the hidden input's id and as its form field name, and the
            // same text is passed to toggleValue.
            String subfolderId = getSubfolderId(item);
            String contentId = getContentId(item);
            String metadataId = getMetadataId(item);
            html.append("					<TR class=\""+rowClass+"\">\n");  
            // The checkbox id is the folder UUID, and the hidden input holds the name.
            // refreshFolderIds reads children[0].id and children[1].value from this cell, and
            // folderAlreadySelected finds duplicates by this id, so keep the two inputs in this
            // order.
            html.append("<TD class=\"listText\" align=\"left\"><input type=\"checkbox\" id=\""+escapeHtml(item.getUUID())+"\" value=\"1\"/><input type=\"hidden\" value=\""+escapeHtml(item.getName())+"\"/></TD>\n");
            // Folder 
            html.append("	  <TD align=\"left\" valign=\"top\">"); 
            html.append("<img src=\"pt://images/lansadex/portal/public/img/icon_folder.gif\" alt=\"\" border=\"0\" align=\"absmiddle\" height=\"20\" width=\"18\"/>");
            html.append("<IMG height=\"5\" alt=\"\" src=\"pt://imageserver/lansadex/portal/public/img/sp.gif\" width=\"3\" border=\"0\">");
            // The folder name is HTML-escaped before being placed as cell text.
            html.append(escapeHtml(item.getName())+"</TD>\n");
            // Subfolder
            html.append("        <TD align\"left\"><input type=\"checkbox\"  align=\"left\" "+subfolderChecked+" onClick=\"toggleValue('"+escapeHtml(escapeJsString(subfolderId))+"' );\"/><input type=\"hidden\" ID=\""+escapeHtml(subfolderId)+"\" name=\""+escapeHtml(subfolderId)+"\" value=\""+(item.isMigrateSubfolders()?"1":"0")+"\"/></TD>\n");
            // Content
            html.append("        <TD align\"left\"><input type=\"checkbox\"  align=\"left\" "+contentChecked+" onClick=\"toggleValue('"+escapeHtml(escapeJsString(contentId))+"' );\"/><input type=\"hidden\" ID=\""+escapeHtml(contentId)+"\" name=\""+escapeHtml(contentId)+"\" value=\""+(item.isMigrateContent()?"1":"0")+"\"/></TD>\n");
            // Metadata
            html.append("        <TD align\"left\"><input type=\"checkbox\"  align=\"left\" "+metadataChecked+" onClick=\"toggleValue('"+escapeHtml(escapeJsString(metadataId))+"' );\"/><input type=\"hidden\" ID=\""+escapeHtml(metadataId)+"\" name=\""+escapeHtml(metadataId)+"\" value=\""+(item.isMigrateMetadata()?"1":"0")+"\"/></TD>\n");

            html.append("					</TR>\n");
        }
        // With no items, a single placeholder row is written. doAfterChooser removes it together
        // with every data row when folderIds is empty.
        if( mItems.length == 0 )
        {
           html.append("    <tr id=\"noFoldersRow\" class=\"listItemTwoBg\">\n");
           html.append("        <td class=\"listText\" colspan=\"5\">\n");
           html.append("            "+getResourceString("migration.noFolders")+"\n");
           html.append("        </td>\n");
           html.append("    </tr>\n");           
        }
        html.append("				  </TABLE>");

        // the rest of the table 
        html.append("				  <br>");
        html.append("				  <br>");
        
        // These start from the values posted last time. The script rewrites them as comma-joined
        // lists, the same delimiter that getMigrationItems splits on.
        html.append("<input type=\"hidden\" id=\"folderIDs\" name=\"XUI_STRING_folderIds\" value=\""+escapeHtml(folderIDs)+"\"/>\n");
        html.append("<input type=\"hidden\" id=\"folderNames\" name=\"XUI_STRING_folderNames\" value=\""+escapeHtml(folderNames)+"\"/>\n");
        html.append("\n");
        html.append("<script>");
        html.append("\n");
        // global variables
        html.append("var folderIDsElement = document.getElementById('folderIDs');\n");
        html.append("var folderNamesElement = document.getElementById('folderNames');\n");
        html.append("var folderImage = document.getElementById('folderImage');\n");
        html.append("var spacerImage = document.getElementById('spacerImage');\n");
        // Browser-side counterpart of escapeHtml, replacing the same five characters, for rows
        // built after the page loads.
        html.append("function encodeHtml(s) {\n");
        html.append("  return String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');\n");
        html.append("}\n");
        html.append("function encodeJsString(s) {\n");
        // In the emitted script, each backslash is doubled and each single quote gets a backslash
        // in front, the same as escapeJsString.
        html.append("  return String(s).replace(/\\\\/g,'\\\\\\\\').replace(/'/g,\"\\\\'\");\n");
        html.append("}\n");

        
        // hide those extra tables and update the instruction text
        //
        // in this script we are trying to hide the instruction, parameters, image and help link
        // of the surrounding page. The instruction will be changed to something more descriptive.
        html.append("var parentRow = document.getElementById('csTopTable').parentNode.parentNode.parentNode;\n");
        html.append("parentRow.className = '';\n");
        
        html.append("var parentTable = parentRow.parentNode.parentNode;\n");
        // When document.all exists, the script hides the four preceding sibling tables, then
        // climbs four parents and one sibling back to replace the instruction cell text. Otherwise
        // it walks seven previous siblings, hiding only nodes that have a style object, and then
        // steps two siblings back.
        html.append("if (document.all) {\n");
        html.append("    var siblingTable = parentTable.previousSibling;\n");
        html.append("    siblingTable.style.display = 'none';\n");
        html.append("    siblingTable = siblingTable.previousSibling;\n");
        html.append("    siblingTable.style.display = 'none';\n");
        html.append("    siblingTable = siblingTable.previousSibling;\n");
        html.append("    siblingTable.style.display = 'none';\n");
        html.append("    siblingTable = siblingTable.previousSibling;\n");
        html.append("    siblingTable.style.display = 'none';\n");
        html.append("    siblingTable = siblingTable.parentNode.parentNode.parentNode.parentNode.previousSibling;\n");
        html.append("    siblingTable.rows[0].cells[0].innerHTML = '"+getResourceString("migration.export.instructions")+"';\n");
        html.append("}\n");
        html.append("else {\n");
        html.append("    var siblingTable = parentTable.previousSibling;\n");
        html.append("    for (i=0; i<7; i++) {\n");
        html.append("        if (siblingTable.style) siblingTable.style.display = 'none';\n");
        html.append("        siblingTable = siblingTable.previousSibling;\n");
        html.append("    }\n");
        html.append("    siblingTable = siblingTable.parentNode.parentNode.parentNode.parentNode.previousSibling.previousSibling;\n");
        html.append("    siblingTable.rows[0].cells[0].innerHTML = '"+getResourceString("migration.export.instructions")+"';\n");
        html.append("}\n");
        html.append("\n");
                
        // Sets every data row's checkbox in the given column, and the hidden input beside it, to 1
        // or 0, so the submitted values match what is displayed. It relies on each cell's first
        // child being the checkbox and its second the hidden input.
        html.append("function columnClicked(selected, column)\n");
        html.append("{\n");
        html.append("  var folderTable = document.getElementById('folderTable');\n");
        html.append("  if( folderTable.rows.length > 1 ) {\n");
        html.append("    for(i=1; i < folderTable.rows.length; i++){\n");
        html.append("	   var cell = folderTable.rows[i].cells[column];\n");
        html.append("	   var checkBox = cell.children[0];\n");
        html.append("	   var hiddenBox = cell.children[1];\n");
        html.append("	   checkBox.checked = selected;\n");  
        html.append("      if( selected ) {\n");
        html.append("	      hiddenBox.value = 1;\n");
        html.append("      } else {\n");
        html.append("	      hiddenBox.value = 0;\n");
        html.append("      }\n");
        html.append("    }\n");
        html.append("  }\n");
        html.append("}\n");

        // The ContentServerUrl property is written unchanged as the prefix of the folder picker
        // URL.
        String pcsURL = ContentSystem.getProperty("ContentServerUrl");

        // Removes every data row whose column-0 checkbox is checked. After a delete, i is
        // decremented because the following rows shift up; for example, if rows 1 and 2 are both
        // checked, deleting row 1 makes the old row 2 the new row 1, which is examined next. Cells
        // with no children, such as the placeholder, are skipped. Afterwards the hidden lists and
        // striping are rebuilt.
        html.append("function doDeleteFolders() {\n");
        html.append("	var folderTable = document.getElementById('folderTable');\n");
        html.append("   if( folderTable.rows.length > 1 ) {\n");
        html.append("	  for(i=1; i < folderTable.rows.length; i++){\n");
        html.append("	    var cell = folderTable.rows[i].cells[0];\n");
        html.append("	    if(cell.children.length > 0){\n");
        html.append("		  var checkBox = cell.children[0];\n");
        html.append("		  if(checkBox.checked){\n");
        html.append("		    folderTable.deleteRow(i); i--;\n");
        html.append("		  }\n");
        html.append("	    }\n");
        html.append("	  }\n");
        html.append("	}\n");
        html.append("   refreshFolderIds(folderTable);\n");
        html.append("}\n");

        // Opens the picker in a 400 by 300 popup, passing the text doAfterChooser( as the cbf
        // query value along with multi-select and non-checkable-root flags.
        html.append("function doFolderChooser() {\n");
        html.append("   \n");
        html.append("	var url = \""+pcsURL+"/folderpicker_frame.jsp?showItemCategory=0&isMultiSelect=true&rootIsCheckable=false&cbf=doAfterChooser(\";\n");
        // Centres the popup; for example, a 1280 pixel wide screen gives left = (1280 - 400) / 2 =
        // 440.
        html.append("	var strXLocation = String((screen.width - 400) / 2);\n");
        html.append("	var strYLocation = String((screen.height - 300) / 2);\n");
        html.append("	var params = \"status=no,toolbar=no,location=no,menu=no,width=400,left=\"+strXLocation+\",height=300,top=\"+strYLocation;\n");
        html.append("	var win = window.open(url, \"Folder_Picker\", params);\n");
        html.append("	win.focus();\n");
        html.append("	}\n");

        // Flips the hidden input between 1 and 0 on each click without reading the checkbox, so
        // the two stay in step only if they start in step.
        html.append("function toggleValue(checkValueName) {\n");
        html.append("  var checkVar = document.getElementById(checkValueName);\n");
        html.append("  if( checkVar.value == 1) {\n");
        html.append("     checkVar.value = 0; \n");
        html.append("  } else {\n");
        html.append("     checkVar.value = 1;\n");
        html.append("  }\n");
        html.append("}\n");
        
                
        // ids and names arrive as parallel semicolon-separated lists. When no folders are listed
        // yet, all data rows, including the placeholder, are removed before new rows are added.
        html.append("function doAfterChooser(ids,names) {\n");
        html.append("\n");
        html.append("    var folderTable = document.getElementById('folderTable');\n");
        html.append("\n");
        html.append("    if(folderIDsElement.value.length == 0){\n");
        html.append("        var numRows = folderTable.rows.length;\n");
        html.append("        for (i=numRows-1; i>=1; i--) {\n");
        html.append("            folderTable.deleteRow(i);\n");
        html.append("        }\n");
        html.append("    }\n");
        // No picker selection keeps listed folders, or puts back a placeholder row when none are listed.
        html.append("    if (!ids || ids=='') {\n");
        // If folders are already listed, an empty selection leaves the table unchanged.
        html.append("        if (folderIDsElement.value.length != 0) return;\n");
        html.append("        var noProjRow = folderTable.insertRow(folderTable.rows.length);\n");
        html.append("        var noProjCell = noProjRow.insertCell(0);\n");
        html.append("        noProjCell.className = 'listText';\n");
        html.append("        noProjCell.colSpan = '4';\n");
        html.append("        noProjCell.innerHTML = '"+getResourceString("migration.noFolders")+"';\n");
        html.append("        folderIDsElement.value = '';\n");
        html.append("        return;\n");
        html.append("    }\n");

        html.append("\n");
        html.append("\n");
        html.append("    // add a row for each new folder\n");
        html.append("    var folderIDs = ids.split(';');\n");
        html.append("    var folderNames = names.split(';');\n");
        // The loop count comes from names while ids is read at the same index, so the two lists
        // must line up entry for entry.
        html.append("    for (i=0; i < folderNames.length; i++) {\n");
        html.append("\n");
        html.append("        // insert the row\n");
        html.append("        var idTemp = folderIDs[i];\n");
        html.append("        var nameTemp = folderNames[i];\n");
        // Skips a folder already present: a row's column-0 checkbox carries the folder id as its
        // element id.
        html.append("        if(folderAlreadySelected(idTemp)){ continue; }\n");
        // With no index, the new row is appended at the end of the table.
        html.append("        var projRow = folderTable.insertRow();\n");
        html.append("        projRow.className = (projRow.rowIndex%2==1)?'listItemTwoBg':'listItemOneBg';\n");
        html.append("\n");
        html.append("        // insert the name cell\n");
        html.append("        var nameCell = projRow.insertCell(0);\n");
        html.append("        nameCell.className = 'listText';\n");
        html.append("        nameCell.innerHTML = '<input type=\"checkbox\" id=\"'+encodeHtml(idTemp)+'\" value=\"1\"  />'+'<input type=\"hidden\" value=\"'+encodeHtml(nameTemp)+'\"/>';\n");
        html.append("        var nameCell2 = projRow.insertCell(1);\n\n");
        html.append("        nameCell2.innerHTML= '<span><img src=\"' + folderImage.src + '\" alt=\"\" border=\"0\" align=\"absmiddle\" height=\"20\" width=\"18\"/><img src=\"' + spacerImage.src + '\" alt=\"\" border=\"0\" align=\"absmiddle\" height=\"5\" width=\"3\"/></span><span class=\"listText\">' + encodeHtml(nameTemp) + '</span>';\n");
        html.append("        nameCell2.className = 'listText';\n");
        html.append("\n\n");
        html.append("        var subCell = projRow.insertCell(2);\n");
        // New rows start with all three options checked and hidden value 1. They use the same
        // XUI_STRING_<id>_SUB, _CONTENT and _META names that the server-side id helpers produce.
        html.append("        var varName =  'XUI_STRING_' + idTemp + '_SUB';\n");
        html.append("        subCell.align = 'left';\n");
        html.append("        subCell.innerHTML = '<input type=\"checkbox\"  align=\"left\" checked=\"checked\" onClick=\"toggleValue(\\'' + encodeHtml(encodeJsString(varName)) + '\\');\" /><input type=\"hidden\" id=\"' + encodeHtml(varName) + '\" name=\"' + encodeHtml(varName) +'\" value=\"1\"/>';\n");
        html.append("\n");
        html.append("        var conCell = projRow.insertCell(3);\n");
        html.append("        conCell.align = 'left';\n");
        html.append("        varName =  'XUI_STRING_' + idTemp + '_CONTENT';\n");
        html.append("        conCell.innerHTML = '<input type=\"checkbox\"  align=\"left\" checked=\"checked\" onClick=\"toggleValue(\\'' + encodeHtml(encodeJsString(varName)) + '\\');\" /><input type=\"hidden\" id=\"' + encodeHtml(varName) + '\" name=\"' + encodeHtml(varName) +'\" value=\"1\"/>';\n");
        html.append("        var metCell = projRow.insertCell(4);\n");
        html.append("        metCell.align = 'left';\n");
        html.append("        varName =  'XUI_STRING_' + idTemp + '_META';\n");
        html.append("        metCell.innerHTML = '<input type=\"checkbox\"  align=\"left\" checked=\"checked\" onClick=\"toggleValue(\\'' + encodeHtml(encodeJsString(varName)) + '\\');\" /><input type=\"hidden\" id=\"' + encodeHtml(varName) + '\" name=\"' + encodeHtml(varName) +'\" value=\"1\"/>';\n");
        html.append("\n");
        html.append("    }\n");
        html.append("    refreshFolderIds(folderTable);\n");
        html.append("\n");
        html.append("}\n");
        html.append("\n");
        html.append("function folderAlreadySelected(id) {\n");
        html.append("	if(document.getElementById(id)){\n");
        html.append("		  return true;\n");
        html.append("	};\n");
        html.append("   return false;\n");
        html.append("};\n");
        

        // Clears both hidden fields and rebuilds them from rows 1 onward in table order, also
        // restriping the rows. For example, rows with ids a and b give folderIds "a,b".
        html.append("function refreshFolderIds(table)\n");
        html.append("{\n");
        html.append("  var tRows = table.rows;\n");
        html.append("  folderIDsElement.value = \"\";\n");
        html.append("  folderNamesElement.value = \"\";\n");
        html.append("  for(i=1; i< tRows.length; i++)\n");
        html.append("  {\n");
        html.append("   tRows[i].className = (i%2==1)?'listItemTwoBg':'listItemOneBg';\n");
        html.append("	var id = tRows[i].cells[0].children[0].id;\n");
        html.append("	if( i!=1 ) folderIDsElement.value += \",\";\n");
        html.append("	folderIDsElement.value += id;\n");
        html.append("  }\n");
        html.append("  for(i=1; i< tRows.length; i++)\n");
        html.append("  {\n");
        html.append("	var name = tRows[i].cells[0].children[1].value;\n");
        html.append("	if( i!=1 ) folderNamesElement.value += \",\";\n");
        html.append("	folderNamesElement.value += name;\n");
        html.append("  }\n");
        html.append("}\n");
        
        // client-side validation hook for the form
        html.append("function ValidateThisPageOnTheClient() {\n");
        html.append("    return true;\n");
        html.append("}\n");
        html.append("\n");
        html.append("</script>\n");
        html.append("]]>\n");
        html.append("</htmlpage>");
        
        // Logs the complete generated markup at debug level.
        log.debug(html.toString());
        return html.toString();
    }
    
    /*
     *  IMPORT PAGE
     */
    private String getContentImportPage(int errorCode, NamedValueMap pageInfo)
    {
        // Renders only the package name and the overwrite choice; errorCode is used only in this
        // log line.
        log.debug("CONTENT IMPORT errcode = "+errorCode+" MAP = "+pageInfo);
        
        // The flag is true only when the value decodes to 1. Integer.decode also accepts forms
        // such as 0x1 or #1. A non-numeric value is caught and leaves the flag false.
        boolean overwriteFlag = false;
        try{
                String svalue = pageInfo.get(TAG_IMPORT_OVERWRITE_FOLDERS);
                if( svalue != null )
                {
                    int value = Integer.decode(svalue).intValue();
                    if( value == 1 ) overwriteFlag = true;
                }
        }catch(NumberFormatException e){}
        
        String remoteData = pageInfo.get(TAG_REMOTE_DATA);

        StringBuffer html = new StringBuffer();
        
        html.append("<htmlpage>\n");
        html.append("<![CDATA[\n");
 
        html.append("<table>\n");

        // if there is a filename, write the package name
        if(remoteData!=null && remoteData.length()>0 )
        {
            // Keeps the text before the first '='; for example, "pkg=x" is shown as pkg.zip, and a
            // value with no '=' is shown whole.
            int idx = remoteData.indexOf("=");
            if( idx != -1 ) remoteData = remoteData.substring(0,idx);
        
            html.append("<tr><td align=\"left\">");
            html.append("<strong>");
            // Strings on this page are looked up through StringResource without the page locale.
            html.append(StringResource.get("migration.import.packagename"));
            html.append("</strong> : ");
            html.append(escapeHtml(remoteData));
            html.append(".zip");
            html.append("</td></tr>\n");
        }
            
        // overwrite folders
        html.append("<tr><td align=\"left\">"+StringResource.get("migration.import.overwritefolders")+"</td></tr>\n");
        // Exactly one of the two radios is written as CHECKED, depending on overwriteFlag.
        html.append("<tr><td align=\"left\"><input type=\"radio\" name=\"OVERWRITEFOLDERS\"  value=\"1\" "+(overwriteFlag?"CHECKED":"")+"/>");
        html.append(StringResource.get("Yes")+"\n");
        html.append("<input type=\"radio\" name=\"OVERWRITEFOLDERS\" value=\"0\" "+(!overwriteFlag?"CHECKED":"")+"/>");
        html.append(StringResource.get("No")+"</td></tr>\n");
      
        html.append("</table>");
        html.append("<script>\n");

        // client-side validation hook for the form
        html.append("function ValidateThisPageOnTheClient() {\n");
        html.append("    return true;\n");
        html.append("}\n");
        html.append("\n");
        html.append("</script>\n");
        html.append("]]>\n");
        html.append("</htmlpage>");
        
        log.debug(html.toString());
        return html.toString();
    }

    /**
     * Null passes through unchanged. The characters & < > " and ' become entities, so a<b&"c
     * becomes a&lt;b&amp;&quot;c. This makes the result usable both as element text and inside
     * quoted attributes.
     */
    private static String escapeHtml(String text)
    {
        if( text == null ) return null;
        StringBuffer sb = new StringBuffer(text.length());
        for(int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Backslash-escapes backslash and single quote for use inside a single-quoted JS literal. When
     * used in an onClick attribute, apply this first and escapeHtml second. The browser undoes the
     * HTML layer before running the JS, so O'x becomes O\'x, then O\&#39;x.
     */
    private static String escapeJsString(String text)
    {
        // Null passes through, as with escapeHtml.
        if( text == null ) return null;
        StringBuffer sb = new StringBuffer(text.length());
        for(int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            if( c == '\\' || c == '\'' ) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    // GET ID STRINGS FOR THE checkboxes/hidden elements
    private String getMetadataId(MigrationItem item)
    {
        // Produces the hidden input id for a folder; for example, UUID abc gives
        // XUI_STRING_abc_META. The browser script builds the same pattern for new rows.
        return "XUI_STRING_"+item.getUUID()+"_META";
    }
    
    private String getContentId(MigrationItem item)
    {
        return "XUI_STRING_"+item.getUUID()+"_CONTENT";
    }
    
    private String getSubfolderId(MigrationItem item)
    {
        return "XUI_STRING_"+item.getUUID()+"_SUB";
    }
    
    // CONVERT MWS input (NamedValue[]) to a more friendly list
    
    private MigrationItem[] getMigrationItems(NamedValue[] settings) throws Exception
    {
        // Builds one item per token in FOLDERIDS, taking its name from the same position in
        // FOLDERNAMES and its three flags from suffixed keys in the map. Any exception propagates
        // to getContent, which then shows an empty list.
        List items = new ArrayList();
        // dump the settings into a hashmap
        HashMap map = new HashMap();
        // With duplicate names, the later value overwrites the earlier one in the map.
        for(int i=0; i<settings.length; i++){
            NamedValue nv = settings[i];
            log.debug("SETTINGS "+nv.getName()+" == "+nv.getValue());
            map.put(nv.getName(), nv.getValue());
        }
        
        boolean isMeta = false, isContent = false, isSubfolder = false;
        // Both lists split on commas, matching how refreshFolderIds joins them in the browser.
        ArrayList uuids = split((String)map.get("FOLDERIDS"),",");
        ArrayList names = split((String)map.get("FOLDERNAMES"),",");
        // names is read at each uuid index, so fewer names than ids throws
        // IndexOutOfBoundsException.
        for( int i=0; i<uuids.size(); i++){
            String folderId = (String)uuids.get(i);
            isMeta = getFolderMeta(folderId,map);
            isContent = getFolderContent(folderId,map);
            isSubfolder = getFolderSubfolder(folderId,map);
            
            // Each item starts from its folder id, and the three flags are then set independently.
            MigrationItem item = new MigrationItem(folderId);
            item.setMigrateContent(isContent);
            item.setMigrateMetadata(isMeta);
            item.setMigrateSubfolders(isSubfolder);
            item.setName((String)names.get(i));
            items.add(item);
        }
        // Copies the list into a typed array in the same order as FOLDERIDS.
        MigrationItem[] mItems = new MigrationItem[items.size()];
        for(int i=0; i<mItems.length; i++) mItems[i] = (MigrationItem)items.get(i);
        return mItems;
    }
    
    /**
     * StringTokenizer drops empty tokens and each token is trimmed, so " a ,,b " yields [a, b].
     */
    private ArrayList split(String text, String delim){
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(text, delim);
        while(st.hasMoreTokens()){
            list.add( st.nextToken().trim() );
        }
        return list;
    }
    
    /**
     * True only when the value under uuid plus FOLDER_META_SUFFIX equals VALUE_YES exactly; a
     * missing key gives false.
     */
    private boolean getFolderMeta(String uuid, HashMap map){
        String key = uuid+PortalObjectMigrationWebService.FOLDER_META_SUFFIX;
        String value = (String)map.get(key);
        log.debug(" GET FOLDER META -- KEY = "+key+" VALUE = "+value);
        if( value == null ) return false;
        if( value.equals(PortalObjectMigrationWebService.VALUE_YES) ) return true;
        return false;
    }
    
    /**
     * Same rule as getFolderMeta, keyed by FOLDER_CONTENT_SUFFIX.
     */
    private boolean getFolderContent(String uuid, HashMap map){
        String key = uuid+PortalObjectMigrationWebService.FOLDER_CONTENT_SUFFIX;
        String value = (String)map.get(key);
        log.debug(" GET FOLDER CONTENT -- KEY = "+key+" VALUE = "+value);
        if( value == null ) return false;
        if( value.equals(PortalObjectMigrationWebService.VALUE_YES) ) return true;
        return false;
    }
    
    /**
     * Same rule as getFolderMeta, keyed by FOLDER_SUB_SUFFIX.
     */
    private boolean getFolderSubfolder(String uuid, HashMap map){
        String key = uuid+PortalObjectMigrationWebService.FOLDER_SUB_SUFFIX;
        String value = (String)map.get(key);
        log.debug(" GET FOLDER SUB -- KEY = "+key+" VALUE = "+value);
        if( value == null ) return false;
        if( value.equals(PortalObjectMigrationWebService.VALUE_YES) ) return true;
        return false;
    }
    
    // convert StringResource call to something more palatable, since it is always called with the
    // page's locale
    private String getResourceString(String key)
    {
        // Uses the locale given to the constructor; the import page does not go through this
        // helper.
        return StringResource.get( key, locale );
    }

    /**
     * Performs no server-side checks, so any pageInfo is accepted and no ValidationException is
     * thrown.
     */
    public void validatePage(NamedValueMap pageInfo) throws ValidationException
    {
        
    }
}
