package com.lansadex.content.interchange.impl.imports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.error.InterchangeException;
import com.lansadex.content.interchange.impl.imports.analyzer.ContentMarkupAnalyzer;
import com.lansadex.content.interchange.impl.imports.analyzer.ServerXmlAnalyzer;

import java.util.List;

/**
 * Importer implementation for HTML format template files.  The HTML
 * may contain embedded XML which defines server specific attributes,
 *  such as family list and extension.
 */
public class TemplateHtmlImporter extends ContentMarkupImporterBase {

    /**
     * Constructor.
     * @param helper Data access helper object.
     */
    public TemplateHtmlImporter(DataAccessHelper helper) {
        // HTML_TEMPLATE with the label "template" identifies this importer to the base class.
        super(helper, Interchange.Format.HTML_TEMPLATE, "template");
    }

    /**
     * Creates a new target object, based on the imported HTML format
     * data provided as an argument.
     * @param destFolder Destination folder.
     * @param name Name to use when generating new IDs.
     * @param format Format of imported data.
     * @param data Imported data to use for updating the target object.
     * @exception ContentException
     */
    public Folderable importMarkupObject(Folder destFolder, String name, 
        int format, String data) throws ContentException {
        logInfo("Creating template '" + name + "'...");
        Template template = helper.makeTemplate(
                name, destFolder, null, null, null);
        // The new template is put into edit mode before it is filled, then saved, then the edit is
        // cancelled to release it, also when filling or saving fails.
        template.edit();
        try {
            updateTemplate(template, data);
            template.save();
        } finally {
            template.cancel();
        }
        return template;
    }

    /**
     * Updates an existing target object, based on the imported HTML format
     * data provided as an argument.
     * @param destObject Destination object to be updated.
     * @param format Target format (HTML, HTML+XML, etc...)
     * @param data Markup data used for updating the destination object.
     * @exception ContentException
     */
    public void updateMarkupObject(Folderable destObject, int format, String data)
        throws ContentException {
        Template template = (Template) destObject;
        logInfo("Updating template '" + template.getName() + "'...");
        // Unlike import, no edit or cancel is called here; the caller's template is saved as it
        // stands.
        updateTemplate(template, data);
        template.save();
    }
        
    /**
     * Updates an existing Template object, based on the imported HTML format
     * template provided as an argument.
     * @param template Template object to update.
     * @param html HTML data used to update the template object.
     * @exception ContentException
     */
    protected void updateTemplate(Template template, String html)
                throws ContentException {
        // strip the server namespace info.
            ServerXmlAnalyzer serverAnalyzer =
                new ServerXmlAnalyzer(html, log);
            // The server XML is parsed first; its body, without that XML, is what the markup
            // analyzer reads.
            serverAnalyzer.parse();
            String body = serverAnalyzer.getDocumentBody();
        // analyze the content markup.
            ContentMarkupAnalyzer markupAnalyzer =
                new ContentMarkupAnalyzer(body, log);
            markupAnalyzer.parse();
        // check for invalid nested/duplicate/missing tags.
            markupAnalyzer.checkNestedTags();
            markupAnalyzer.checkDuplicatePropertyNames();
            markupAnalyzer.checkMissingPropertyNames();
        // process the definition.
        ContentType newType =
                    getContentTypeByUid(serverAnalyzer.getDefinitionUid());
            // update the template.
            updateTemplate(template, markupAnalyzer, newType);
        // Extension and family list are changed only when the embedded XML provides them;
        // otherwise the current values are kept.
        String extension = serverAnalyzer.getTemplateExtension();
            if (extension != null) {
                template.setExtension(extension);
            }
        String familyListStr = serverAnalyzer.getTemplateFamilyList();
            if (familyListStr != null) {
                List familyNameList = parseCommaSeparatedList(familyListStr);
                // The sized array lets toArray return a String[]; for example "a,b" yields two
                // family names.
                String[] familyNames = new String[familyNameList.size()];
                familyNames = (String[]) familyNameList.toArray(familyNames);
                List familyList = helper.createFamilyList(familyNames);
                template.setFamilyList(familyList);
            }
            // fall back to the template's current definition.
            if (newType == null) {
                // The definition is read from the template after updateTemplate, so a definition
                // assigned there is the one updated.
                newType = (ContentType) template.getType();
            }
            // process the definition properties.
            updateDefinitionProperties(newType, markupAnalyzer);
        }

    /**
     * Assigns a content definition to a template object.
     * @param t Template to update.
     * @param contentType Content type to assign to the template.
     * @exception DataException
     * @exception InterchangeException
     */
    protected void setContentType(Template t, ContentType contentType)
                throws DataException, InterchangeException {
            // A null definition leaves the template's current type unchanged.
            if (contentType == null) {
                // not specifying content type is okay for templates.
                return;
            }
            t.setType(contentType);
        logInfo("Template '" + t.getName() + "'" + " attached to definition '"
                + contentType.getName() + "'");
    }

}
