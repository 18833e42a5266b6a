package com.lansadex.content.interchange.impl.imports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.impl.imports.analyzer.ClientXmlAnalyzer;
import com.lansadex.content.interchange.impl.imports.analyzer.ContentMarkupAnalyzer;
import com.lansadex.content.interchange.impl.imports.analyzer.ServerXmlAnalyzer;

/**
 * Importer implementation for HTML format content markup.
 */
public class ContentMarkupHtmlImporter extends ContentMarkupImporterBase {

    /**
     * Constructor.
     * @param helper Data access helper.
     */
    public ContentMarkupHtmlImporter(DataAccessHelper helper) {
        // HTML_CONTENT_MARKUP with the label "content markup" identifies this importer to the base
        // class.
        super(helper, Interchange.Format.HTML_CONTENT_MARKUP,
                "content markup");
    }

    /**
     * Creates a content item (and, if necessary, a content definition,
     * and template), based on the imported XML.
     * @param destFolder Destination folder.
     * @param name Name to use when generating new object names.
     * @param format Format of imported data.
     * @param data Imported data.
     * @return Newly created Content Item object.
     * @exception ContentException
     */
    public Folderable importMarkupObject(Folder destFolder, String name, int format, String data)
        throws ContentException {
        // The format argument is ignored; the data is always treated as content markup.
        return createMarkupItem(destFolder, name, data);
    }

    /**
     * Updates a content item, based on the imported XML, and updating
     * the related definition and template if necessary.
     * @param destObject Content Item object to update.
     * @param format Format of the imported data.
     * @param data Imported data.
     * @exception ContentException
     */
    public void updateMarkupObject(Folderable destObject, int format, String data)
        throws ContentException {
        ContentItem item = (ContentItem) destObject;
        updateMarkupItem(item, data);
    }

    /**
     * Helper to create a new Content Item. A definition and template
     * will be created, based on the imported data.
     * @param parentFolder Destination folder.
     * @param name Prefix used for generating dependent object names.
     * @param markup Imported markup data.
     * @return New Content Item instance.
     * @exception ContentException
     */
    protected ContentItem createMarkupItem(Folder parentFolder, String name, String markup)
                throws ContentException {
            // Referenced definition, item and template objects are resolved or created before the
            // markup item itself, so their UIDs can be resolved.
            processImportedObjects(parentFolder, name, markup);
            logInfo("Creating markup item '" + name + "'...");
        // The raw markup, including the server and client XML, is stored unchanged as the text of
        // the new item.
        ContentItem item = helper.makeTextItem(name, parentFolder, markup);
            return item;
        }

    /**
     * Helper to update an existing Content Item, based on newly imported data.
     * @param item Content Item to update.
     * @param markup Imported markup data.
     * @exception ContentException
     */
    protected void updateMarkupItem(ContentItem item, String markup)
                throws ContentException {
        // The item's own folder and name are reused, so dependent objects are resolved in the same
        // place they were created.
        Folder parentFolder = item.getContainer();
        String name = item.getName();
            processImportedObjects(parentFolder, name, markup);
        logInfo("Updating markup item '" + name + "'...");
        // Property index 0 receives the full markup text; save follows so the change is persisted.
        item.setPropertyValue(0, markup);
        item.save();
    }
 
    /**
     * Process raw data (content markup doc).  After this
     * method returns, all referenced objects will now exist,
     * and will be available to the importer for resolving UID
     * based references. 
     * @param parentFolder Folder in which existing references
     * should be resolved.
     * @param name Export object name.
     * @param text Export document.
     * @exception ContentException
     */
    protected void processImportedObjects(Folder parentFolder, String name, String text)
                throws ContentException {
            // strip the server namespace info.
            ServerXmlAnalyzer serverAnalyzer =
                new ServerXmlAnalyzer(text, log);
            // The server XML is stripped first; its body is what the client analyzer parses, so
            // this order must stay.
            serverAnalyzer.parse();
            String strippedText = serverAnalyzer.getDocumentBody();
            // strip the client namespace info.
            ClientXmlAnalyzer clientAnalyzer =
                new ClientXmlAnalyzer(strippedText, log);
            clientAnalyzer.parse();
            strippedText = clientAnalyzer.getDocumentBody();
            // analyze the content markup.
            ContentMarkupAnalyzer markupAnalyzer =
                new ContentMarkupAnalyzer(strippedText, log);
            // Only the markup left after both strips is analyzed for properties.
            markupAnalyzer.parse();
            // check for invalid nested/duplicate/missing tags.
            markupAnalyzer.checkNestedTags();
            markupAnalyzer.checkDuplicatePropertyNames();
            // The definition is processed first because the item and template are both attached to
            // the definition it returns.
            markupAnalyzer.checkMissingPropertyNames();
            // process the definition.
            ContentType definition = processDefinition(parentFolder, name, markupAnalyzer,
                    clientAnalyzer, serverAnalyzer);
            // process the item.
            processItem(parentFolder, name, markupAnalyzer,
                    clientAnalyzer, definition);
            // process the template.
            processTemplate(parentFolder, name, markupAnalyzer,
                    clientAnalyzer, definition);
        }

    /**
     * Helper to process a content definition.  If a previous
     * definition already exists, and create/update is enabled,
     * that definition will be updated based on the imported data.
     * Otherwise, if create/update is enabled, a new definition will
     * be created.
     * @param parentFolder Folder in which existing references
     * should be resolved.
     * @param name Prefix used for generating dependent object names.
     * @param markupAnalyzer Reference to content markup analyzer.
     * @param clientAnalyzer Reference to client analyzer.
     * @param serverAnalyzer Reference to server analyzer.
     * @return Newly updated/created definition.
     * @exception ContentException
     */
    protected ContentType processDefinition(Folder parentFolder, String name,
            ContentMarkupAnalyzer markupAnalyzer, ClientXmlAnalyzer clientAnalyzer,
            ServerXmlAnalyzer serverAnalyzer) throws ContentException {
            // check if the definition already exists.
            ContentType definition = getContentTypeByUid(clientAnalyzer.getDefinitionUid());
            // Lookup order: client UID, then server UID, then name within parentFolder.
            if (definition == null) {
                // try to find by the server uid.
                definition = getContentTypeByUid(serverAnalyzer.getDefinitionUid());
            }
        // could not find by the uid, so try to locate by name.
        String definitionName = null;
            // definitionName stays null when a UID lookup succeeded; it is only needed to create a
            // new definition, which happens only when definition is null.
            if (definition == null) {
            definitionName = getObjectName(
                        ContentMarkupImporterBase.Names.getDefinitionName(name),
                                clientAnalyzer.getDefinitionName());
        // contentTypeClass is resolved lazily and cached for later lookups.
        definition = (ContentType) findObjectByPath(parentFolder,
                    definitionName, contentTypeClass == null ? (contentTypeClass = classForName("com.lansadex.content.data.ContentType")) : contentTypeClass);
            }
            // When create/update is off, a missing definition stays null and is returned as null.
            if (clientAnalyzer.getDefinitionCreate()) {
                if (definition != null) {
                    // definition create/update is enabled, so update it.
                    updateDefinition(definition, markupAnalyzer);
                } else {
                    // definition create/update is enabled, so create a new one.
                    definition = createDefinition(definitionName, parentFolder, 
                        markupAnalyzer);
                }
            } else {
                // create/update is disabled for this object.
            logInfo("Definition create/update disabled.");
            // update the property attributes only
            if (definition != null)
            {
                // Even with create/update disabled, property attributes of an existing definition
                // are still updated.
                updateDefinitionProperties(definition, markupAnalyzer);
            }
            }
            // May be null when create/update is disabled and no definition was found.
            return definition;
        }

    /**
     * Helper to process a content template.  If a previous template
     * exists, and create/update is enabled, that template will be
     * updated based on the imported data.  Otherwise, if create/update
     * is enabled, a new template will be created.
     * @param parentFolder Folder in which existing references
     * should be resolved.
     * @param name Prefix used for generating dependent object names.
     * @param markupAnalyzer Reference to content markup analyzer.
     * @param clientAnalyzer Reference to client analyzer.
     * @param definition Reference to content definition for this item.
     * @return Newly updated/created template.
     * @exception ContentException
     */
    protected Template processTemplate(Folder parentFolder, String name,
            ContentMarkupAnalyzer markupAnalyzer, ClientXmlAnalyzer clientAnalyzer,
            ContentType definition) throws ContentException {
            // check if the template already exists.
            Template template = getTemplateByUid(clientAnalyzer.getTemplateUid());
            // could not find by the uid, so try to locate by name.
        String templateName = null;
            // Unlike definitions, templates are looked up only by the client UID and then by name;
            // no server UID is tried.
            if (template == null) {
            templateName = getObjectName(
                        ContentMarkupImporterBase.Names.getTemplateName(name),
                                clientAnalyzer.getTemplateName());
        template = (Template) findObjectByPath(parentFolder,
                    templateName, templateClass == null ? (templateClass = classForName("com.lansadex.content.data.Template")) : templateClass);
            }
            // With create/update disabled, the found template is returned untouched, or null if
            // none was found.
            if (clientAnalyzer.getTemplateCreate()) {
                if (template != null) {
                    // template create/update is enabled, so update it.
                    updateTemplate(template, markupAnalyzer, definition);
                } else {
                    // template create/update is enabled, so create a new one.
                    template = createTemplate(templateName, parentFolder,
                        markupAnalyzer, definition);
                }
            } else {
                // create/update is disabled for this object.
            logInfo("Template create/update disabled.");
            }
            return template;
        }

    /**
     * Helper to process a content item.  If a previous item exists,
     * and create/update is enabled, that item will be updated based
     * on the imported data.  Otherwise, if create/update is enabled,
     * a new item will be created.
     * @param parentFolder Folder in which existing references
     * should be resolved.
     * @param name Prefix used for generating dependent object names.
     * @param markupAnalyzer Reference to content markup analyzer.
     * @param clientAnalyzer Reference to client analyzer.
     * @param definition Reference to content definition for this item.
     * @return Newly updated/created content item.
     * @exception ContentException
     */
    protected ContentItem processItem(Folder parentFolder, String name,
            ContentMarkupAnalyzer markupAnalyzer, ClientXmlAnalyzer clientAnalyzer,
            ContentType definition) throws ContentException {
        // check if the content item already exists.
        ContentItem item = getContentItemByUid(clientAnalyzer.getItemUid());
        // could not find by the uid, so try to locate by name.
        String itemName = null;
        // Items are looked up by the client UID, then by name within parentFolder.
        if (item == null) {
        itemName = getObjectName(
                    ContentMarkupImporterBase.Names.getItemName(name), clientAnalyzer.getItemName());
        item = (ContentItem) findObjectByPath(parentFolder,
                    itemName, contentItemClass == null ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass);
        }
        // With create/update disabled, the found item is returned untouched, or null if none was
        // found.
        if (clientAnalyzer.getItemCreate()) {
            if (item != null) {
                // content item create/update is enabled, so update it.
                updateItem(item, markupAnalyzer);
            } else {
                // content item create/update is enabled, so create a new one.
                    item = createItem(itemName, parentFolder, markupAnalyzer, definition);
            }
        } else {
            // create/update is disabled for this object.
            logInfo("Content item create/update disabled.");
        }
        return item;
    }

    /**
     * Helper function to create dependent object names.  If a
     * specific name was given by the client import data,
     * that name should be used.  Otherwise, the specified default
     * name should be used.
     * @param defaultName Default name to use for dependent objects.
     * @param overrideName Optional name given by client import data.
     * @return Final dependent object name.
     */
    protected String getObjectName(String defaultName, String overrideName) {
            // Only null falls back to the default; an empty override name is used as given.
            return (overrideName == null) ? defaultName : overrideName;
        }

    /**
     * Class objects are cached lazily on first use by the lookups above.
     */
    static Class contentTypeClass;

    static Class templateClass;

    static Class contentItemClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
