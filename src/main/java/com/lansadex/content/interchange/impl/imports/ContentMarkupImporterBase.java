package com.lansadex.content.interchange.impl.imports;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.OperationLog;
import com.lansadex.content.interchange.impl.ImageTagParser;
import com.lansadex.content.interchange.impl.Importer;
import com.lansadex.content.interchange.impl.ImporterExporterBase;
import com.lansadex.content.interchange.impl.Updater;
import com.lansadex.content.interchange.impl.exports.NavigatorHtmlExporter;
import com.lansadex.content.interchange.impl.imports.analyzer.ContentMarkupAnalyzer;
import com.lansadex.content.util.date.HpsDateParser;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.util.http.URLDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 *
 *  A base class encapsulating functionality shared by all markup content importing implementations.
 *      This class contains the code associated with creating and updating content and  data objects.
 *
 *  Also defines String constants used to generate object names for imported objects.
 *
 */
public abstract class ContentMarkupImporterBase extends ImporterExporterBase implements Importer, Updater {

    /**
     * The supported import format.
     */
    protected int supportedFormat;

    /**
     * The import object type for messages.
     */
    protected String objectType;


    public ContentMarkupImporterBase(DataAccessHelper helper, int supportedFormat, String objectType) {
        super(helper);
        this.supportedFormat = supportedFormat;
        this.objectType = objectType;
    }


    /**
     *  Imports a new object into a content managed repository.
     *
     *  @param destFolder  The Folder to import the new object into. Must be a content folder.
     *
     *  @param data  The data to import. The data formatting is dictated by the <code>format</code>
     *      parameter.
     *
     *  @param format  Dictates how the <code>data</code> parameter is formatted.
     *
     *  @param name  The name of the new object. May be <code>null</code> if the name is to be dictated
     *      by the data parameter.
     *
     *  @return  The newly imported object.
     */
    public Folderable importObject(Folder destFolder, String name, int format, String data)
        throws ContentException
    {
        // Stays null when the import fails, so the caller gets either the imported object or an
        // exception, never a partial result.
        Folderable newObj = null;
        try
        {
            checkImportFormat(format, supportedFormat, objectType);
            checkProducerPermission(destFolder);
            logInfo("Importing '" + name + "'...");
            newObj = importMarkupObject(destFolder, name, format, data);
            logInfo("Import complete for '" + name + "'.");
        }
        catch (ContentException e)
        {
            // The failure goes into the operation log before it is rethrown, so the log item
            // written in the finally block records it.
            logError(e.getMessage());
            throw e;
        }
        finally
        {
            // Always create the import log so it can be viewed even if the import failed.
            try
            {
                // The log is named from the import name, so repeated imports of the same name
                // overwrite one log item rather than adding new ones.
                String logName = Names.getLogName(name);
                createOrUpdateLog(logName, destFolder, log);
            }
            catch (Exception e)
            {
                // A failure while writing the log is only printed and swallowed here, so it cannot
                // hide the import's own exception or return value.
                ContentSystem.err.println("ContentMarkupImporterBase - Unexpected exception creating error log item: " + e);
            }
        }
        return newObj;
    }


    /**
     *  The implementation method for importing new object implementations.  The implementation might
     *      import a single object, multiple objects, or possibly even recursively stored objects.
     *
     *  @param destFolder  The Folder to import the new object into. Must be a content folder.
     *
     *  @param data  The data to import. The data formatting is dictated by the <code>format</code>
     *      parameter.
     *
     *  @param format  Dictates how the <code>data</code> parameter is formatted.
     *
     *  @param name  The name of the new object. May be <code>null</code> if the name is to be dictated
     *      by the data parameter.
     *
     *  @return  The newly imported object.
     */
    public abstract Folderable importMarkupObject(Folder destFolder, String name, int format, String data)
        throws ContentException;


    /**
     *  Updates an existing object in a content managed repository.
     *
     *  @param destObject  The Foldereble to update.
     *
     *  @param data  The data to import.  The data formatting is dictated by the <code>format</code>
     *      parameter.
     *
     *  @param format  Dictates how the <code>data</code> parameter is formatted.
     */
    public void updateObject(Folderable destObject, int format, String data)
        throws ContentException
    {
        // Unlike importObject, this has no way to return a partial result, so a failure shows up
        // only as the rethrown exception.
        try
        {
            checkImportFormat(format, supportedFormat, objectType);
            Folder folder = destObject.getContainer();
            checkProducerPermission(folder);
            // The cast assumes every updatable Folderable is also Nameable, and a
            // ClassCastException here is not a ContentException, so it is not logged by the catch
            // below.
            Nameable nameableObj = (Nameable) destObject;
            logInfo("Updating '" + nameableObj.getName() + "'...");
            updateMarkupObject(destObject, format, data);
            logInfo("Update complete for '" + nameableObj.getName() + "'.");
        }
        catch (ContentException e)
        {
            logError(e.getMessage());
            throw e;
        }
        finally
        {
            // Always create the import log so it can be viewed even if the import failed.
            try
            {
                // The name and folder are read again from the object rather than reused from the
                // try block, because the try may have failed before they were read.
                String name = ((Nameable) destObject).getName();
                Folder destFolder = destObject.getContainer();
                String logName = Names.getLogName(name);
                createOrUpdateLog(logName, destFolder, log);
            }
            catch (Exception e)
            {
                ContentSystem.err.println("ContentMarkupImporterBase - Unexpected exception creating error log item: " + e);
            }
        }
    }


    /**
     *  The implementation method for updating existing object implementations.  The implementation
     *      might import a single object, multiple objects, or possibly even recursively stored
     *      objects.  This method is similar to <code>importMarkupObject()</code> but handles
     *      updating objects instead of creating new ones.
     */
    public abstract void updateMarkupObject(Folderable destObject, int format, String data)
        throws ContentException;


    //--------------------------------------------------------------------------
    // Object Creation


    /**
     *   Creates a new <code>ContentType</code> data object.
     *
     *   @param name  The name of the new content definition.
     *
     *   @param folder  The parent folder for the new definition.
     *
     *   @param analyzer  The markup analyzer containing the information about
     *       the new definition.
     *
     *   @return The new content definition.
     *
     *   @throws ContentException
     */
    protected ContentType createDefinition(String name, Folder folder,
        ContentMarkupAnalyzer analyzer) throws ContentException
    {
        return createOrUpdateDefinition(null, name, folder, analyzer);
    }


    /**
     *  Updates an existing <code>ContentType</code> data object with the properties
     *      defined in the specified analyzer.
     *
     *  @param definition  The definition to update.
     *
     *  @param analyzer  The markup analyzer containing the information about
     *       the definition.
     *
     *   @throws ContentException
     */
    protected void updateDefinition(ContentType definition, ContentMarkupAnalyzer analyzer)
        throws ContentException
    {
        createOrUpdateDefinition(definition, definition.getName(), definition.getContainer(), analyzer);
    }


    /**
     *  A common method for creating or updating a <code>ContentType</code> object.
     *
     *  @param definition  The definition to update if not <code>null</code>, otherwise
     *      a new definition is created for the specified analyzer.
     *
     *  @param name  The name of a new definition to create.  This parameter is ignored
     *      if <code>definition</code> is not <code>null</code>.
     *
     *  @param folder  The parent folder for the new definition or the parent folder of
     *      the existing definition.
     *
     *  @param analyzer  The markup analyzer containing the information about
     *       the definition.
     *
     *  @return The new or existing content definition.
     *
     *  @throws ContentException
     */
    private ContentType createOrUpdateDefinition(ContentType definition, String name, Folder folder,
        ContentMarkupAnalyzer analyzer) throws ContentException
    {
        // The name, type and description arrays are used together by index, so the analyzer must
        // return them with matching lengths.
        String[] propNames = analyzer.getPropertyNames();
        String[] propTypes = analyzer.getPropertyTypes();
        String[] propDescriptions = analyzer.getPropertyDescriptions();
        // With no properties nothing is created or updated, and null is returned even when an
        // existing definition was passed in, so callers must handle null.
        if (propNames.length == 0)
        {
            logInfo("Definition not created because no properties defined.");
            return null;
        }
        // The selection-list pass needs the plain data types first, then replaces the
        // selection-list slots with list objects.
        Object[] propTypeObjects = convertPropTypes(propTypes);
        propTypeObjects = createSelectionLists(name, folder, propNames, propTypes,
            analyzer.getPropertyValues(), propTypeObjects);
        if (definition != null)
        {
            logInfo("Updating content definition '" + name + "'...");
            helper.updateType(definition, propNames, propTypeObjects, propDescriptions);
        }
        else
        {
            logInfo("Creating content definition '" + name + "'...");
            definition = helper.makeType(name, folder, propNames, propTypeObjects, propDescriptions);
        }
        return definition;
    }


    /**
     *  Updates an existing set of properties in a <code>ContentType</code> data object by adding
     *      new properties to it if they are defined in the specified anallyzer.
     *
     *  @param contentType  The content type to update.
     *
     *  @param analyzer  The markup analyzer containing the information about
     *       the new properties definition.
     *
     *   @throws ContentException
     */
    protected void updateDefinitionProperties(ContentType contentType, ContentMarkupAnalyzer analyzer)
        throws ContentException
    {
        // A null type is ignored, so callers can pass the result of a failed lookup directly.
        if (contentType == null) return;

        // If the caller already holds the edit lock, this method leaves it alone: it neither takes
        // the lock nor releases it.
        boolean locked = contentType.amEditing();
        try
        {
            // This method takes the lock only when nobody holds it, and the finally block releases
            // only a lock taken here.
            if (!locked) contentType.edit();

            addDefinitionProperties(contentType, analyzer);
        }
        finally
        {
            // cancel runs after save has already completed in addDefinitionProperties, so it only
            // releases the edit state and leaves the saved changes in place.
            if (!locked) contentType.cancel();
        }
    }


    /**
     *  First creates the new property definitions from the analyzer and then
     *      adds these new properties to an existing <code>ContentType</code>.
     *
     *  @param contentType  The content type to update.
     *
     *  @param analyzer  The markup analyzer containing the information about
     *       the new properties.
     *
     *   @throws ContentException
     */
    protected void addDefinitionProperties(ContentType contentType, ContentMarkupAnalyzer analyzer)
        throws ContentException
    {
        String[] propNames = analyzer.getPropertyNames();
        String[] propTypes = analyzer.getPropertyTypes();
        String[] propDescriptions = analyzer.getPropertyDescriptions();
        // With no properties in the analyzer the type is left untouched and not saved.
        if (propNames.length == 0) return;

        String defName = contentType.getName();
        logInfo("Updating content definition '" + defName + "'...");
        Object[] propTypeObjects = convertPropTypes(propTypes);
        propTypeObjects = createSelectionLists(defName, contentType.getContainer(),
            propNames, propTypes, analyzer.getPropertyValues(), propTypeObjects);
        // The old list is read after the merge so the count of added properties can be logged. For
        // example, 5 merged properties and 3 existing ones give "Added 2".
        List newProps = helper.mergePropertyList(contentType, propNames, propTypeObjects, propDescriptions);
        List oldProps = contentType.getPropertyList();
        // The merged list replaces the whole property list, so whatever the merge drops is gone
        // after save.
        contentType.setPropertyList(newProps);
        logInfo("Added " + (newProps.size() - oldProps.size()) + " new properties to definition "
            + defName + ".");
        // Saving assumes an edit lock is held, either by the caller or by
        // updateDefinitionProperties.
        contentType.save();
    }


    /**
     *  Creates a new <code>Template</code> object.
     *
     *  @param name  The name of the new template.
     *
     *  @param folder  The parent folder for the new template.
     *
     *  @param analyzer  The markup analyzer containing the information about the new
     *      template.
     *
     *  @param definition  The content definition to associated with the new template.
     *
     *  @return The new template.
     *
     *  @throws ContentException
     */
    protected Template createTemplate(String name, Folder folder, ContentMarkupAnalyzer analyzer,
        ContentType definition) throws ContentException
    {
        return createOrUpdateTemplate(null, name, folder, analyzer, definition);
    }


    /**
     *  Updates an existing <code>Template</code> object.
     *
     *  @param template  The template to update.
     *
     *  @param analyzer  The markup analyzer containing the information about the existing
     *      template.
     *
     *  @param definition  The content definition to associated with the new template.
     *
     *  @throws ContentException
     */
    protected void updateTemplate(Template template, ContentMarkupAnalyzer analyzer, ContentType definition)
        throws ContentException
    {
        createOrUpdateTemplate(template, template.getName(), template.getContainer(), analyzer, definition);
    }


    /**
     *  A common method for creating or updating a <code>Template</code> object.
     *
     *  @param template  The existing template to update. A new template is created if this
     *      parameter has the value <code>null</code>.
     *
     *  @param name  The name of the template to create.  This parameter is ignored
     *      if <code>template</code> is not <code>null</code>.
     *
     *  @param folder  The parent folder for the new definition or the parent folder of
     *      the existing definition.
     *
     *  @param analyzer  The markup analyzer containing the information about the new and
     *      existing templates.
     *
     *  @param definition  The content definition to associated with the new template.
     *
     *  @return  The new or existing template.
     *
     *  @throws ContentException
     */
    private Template createOrUpdateTemplate(Template template, String name, Folder folder,
        ContentMarkupAnalyzer analyzer, ContentType definition) throws ContentException
    {
        // The template text is built from the analyzer's text pieces in their original order.
        List templateTextList = analyzer.getTemplateTextList();
        ImageTagParser tagParser = new ImageTagParser(helper, folder);
        String templateText = "";
        Iterator textIter = templateTextList.iterator();
        while (textIter.hasNext())
        {
            ContentMarkupAnalyzer.Text text = (ContentMarkupAnalyzer.Text) textIter.next();
            // Only unmarked text has its image references rewritten; marked text is appended
            // exactly as it was parsed.
            if (!text.isMarked())
            {
                templateText = templateText + tagParser.replaceTagReferences(text.getText());
            }
            else
            {
                // Marked text is appended without changes.
                templateText = templateText + text.getText();
            }
        }
        // After correcting references, create embedded items for the images.
        tagParser.createImageContentItems();
        if (template != null)
        {
            logInfo("Updating template '" + name + "'...");
            helper.updateTemplate(template, definition, templateText);
        }
        else
        {
            logInfo("Creating template '" + name + "'...");
            // The null argument is passed through to makeTemplate unchanged; what it means is up
            // to the helper.
            template = helper.makeTemplate(name, folder, definition, null, templateText);
        }
        return template;
    }


    /**
     *  Creates a new <code>ContentItem</code> object.
     *
     *  @param name  The name of the new item.
     *
     *  @param folder  The parent folder for the new item.
     *
     *  @param analyzer  The markup analyzer containing the information about the new item.
     *
     *  @param definition  The content definition for the new item.
     *
     *  @throws ContentException
     */
    protected ContentItem createItem(String name, Folder folder, ContentMarkupAnalyzer analyzer,
        ContentType definition) throws ContentException
    {
        return createOrUpdateItem(null, name, folder, analyzer, definition);
    }


    /**
     *  Updates an existing <code>ContentItem</code> object.
     *
     *  @param item  The existing item to update.
     *
     *  @param analyzer  The markup analyzer containing the information about the item.
     *
     *  @throws ContentException
     */
    protected void updateItem(ContentItem item, ContentMarkupAnalyzer analyzer) throws ContentException
    {
        createOrUpdateItem(item, item.getName(), item.getContainer(), analyzer, null);
    }


    /**
     *  A common method for creating or updating a <code>ContentItem</code> object.
     *
     *  @param item  The existing item to update. A new item is created if this parameter
     *      is <code>null</code>.
     *
     *  @param name  The name of the new item to create.  This parameter is ignored
     *      if <code>item</code> is not <code>null</code>.
     *
     *  @param folder  The parent folder for the new item or the parent folder
     *      of the existing item.
     *
     *  @param analyzer  The markup analyzer containing the information about the existing item.
     *
     *  @param definition  The content definition to associated with the new item.
     *
     *  @return The new or existing item.
     *
     *  @throws ContentException
     */
    private ContentItem createOrUpdateItem(ContentItem item, String name, Folder folder,
        ContentMarkupAnalyzer analyzer, ContentType definition) throws ContentException
    {
        String[] propValues = analyzer.getPropertyValues();
        List analyzerPropList = analyzer.getPropertyList();
        // No item is created or updated when every value is null or empty, and null is returned
        // even if an existing item was passed in.
        if (propValues.length == 0 || isArrayEmpty(propValues))
        {
            logInfo("Content item not created because no property values defined.");
            return null;
        }
        Object[] propValueObjects;
        if (item != null)
        {
            // For updates the values are converted against the item's own type; the definition
            // argument is ignored, and updateItem passes null for it.
            ContentType def = (ContentType) item.getType();
            propValueObjects = convertPropValues(propValues, analyzerPropList, def, folder);
            logInfo("Updating content item '" + name + "'...");
            helper.updateItem(item, propValueObjects);
        }
        else if (definition != null)
        {
            logInfo("Creating content item '" + name + "'...");
            // The item is created empty first, and its values are converted against the new item's
            // definition and then applied.
            item = helper.makeItem(name, folder, definition, null);
            propValueObjects = convertPropValues(propValues, analyzerPropList, definition, folder);
            helper.updateItem(item, propValueObjects);
        }
        else
        {
            // Without an item or a definition this only logs an error and returns null; it does
            // not throw.
            logError("Cannot create content item '" + name +
                "' without a content definition.");
        }
        return item;
    }


    /**
     *  Creates or updates the import log item for the import process with the
     *      HTML-formatted log data.
     *
     *  @param name  The name to give to the log item.
     *
     *  @param folder  The parent folder for the log item.
     *
     *  @param log  The log data.
     *
     *  @throws ContentException
     */
    protected ContentItem createOrUpdateLog(String name, Folder folder, OperationLog log)
        throws ContentException
    {
        // An existing log item of the same name in the folder is reused, so each run overwrites
        // the previous log.
        ContentItem logItem = (ContentItem) findObjectByPath(folder, name, ContentItem.class);
        String path = NavigatorHtmlExporter.getPathString(folder, helper);
        // The log is turned into HTML using the folder's display path, so the log item shows where
        // the import ran.
        String logHtml = log.toHtml(name, path);
        if (logItem != null)
        {
            logInfo("Updating import log '" + name + "'...");
            helper.updateTextItem(logItem, logHtml);
        }
        else
        {
            logInfo("Creating import log '" + name + "'...");
            logItem = helper.makeLogItem(name, folder, logHtml);
        }
        return logItem;
    }


    /**
     *  Creates or updates a selection list for every selection list property.  Returns the
     *      new property types.
     *
     *  @param baseName  The base name used to build the selection list names.
     *
     *  @param folder  The parent folder for the selection list items.
     *
     *  @param propNames  The property names.
     *
     *  @param propTypes  The property types in string form.
     *
     *  @param propValues  The property values; comma separated items for selection lists.
     *
     *  @param propTypeObjects  The current property type objects.
     *
     *  @return A copy of the property types with the selection lists in place of
     *      selection list properties.
     */
    protected Object[] createSelectionLists(String baseName, Folder folder, String[] propNames,
        String[] propTypes,  String[] propValues, Object[] propTypeObjects) throws ContentException
    {
        // The input array is copied rather than changed in place, so the caller's type objects
        // stay as they were. Only the selection-list slots are replaced.
        Object[] updatedTypes = new Object[propTypeObjects.length];
        System.arraycopy(propTypeObjects, 0, updatedTypes, 0, updatedTypes.length);

        // The loop runs over propTypes, so propValues, propNames and propTypeObjects must be at
        // least as long.
        for (int i = 0; i < propTypes.length; i++)
        {
            int propTypeId = getPropertyTypeId(propTypes[i]);
            // 8 is the selection list type id.
            if (propTypeId == 8)
            {
                String valueString = propValues[i];
                // Each comma-separated value becomes one list entry, with no trimming; "a, b"
                // gives "a" and " b".
                List valueList = parseCommaSeparatedList(valueString);
                String[] selectionItems = new String[valueList.size()];
                selectionItems = (String[]) valueList.toArray(selectionItems);
                // The list name is made from the base name's root and the property name, so the
                // same definition and property always find the same list to update.
                String name = Names.getSelectionListName(baseName, propNames[i]);
                updatedTypes[i] = createOrUpdateSelectionList(name, folder, selectionItems);
            }
        }
        return updatedTypes;
    }


    /**
     *  Creates a new selection list item or updates the existing one.
     *
     *  @param name  The name of the selection list.
     *
     *  @param folder  The parent folder for the selection list items.
     *
     *  @param items  The items for the selection list.
     *
     *  @return The new or existing selection list.
     */
    protected SelectionList createOrUpdateSelectionList(String name, Folder folder, String[] items)
        throws ContentException
    {
        // A selection list with this name in the folder is updated in place instead of being
        // created again.
        SelectionList select = (SelectionList) findObjectByPath(folder, name, SelectionList.class);
        if (select != null)
        {
            logInfo("Updating selection list '" + name + "'...");
            helper.updateSelectionList(select, items);
        }
        else
        {
            logInfo("Creating selection list '" + name + "'...");
            select = helper.makeSelectionList(name, folder, items);
        }
        return select;
    }


    /**
     *  Converts the string representations of the property types to their actual data type objects.
     *
     *  @param propTypeStrings  Property types in string form, i.e. "text", "integer"...
     *
     *  @return An array of property types as DataType objects.
     */
    protected Object[] convertPropTypes(String[] propTypeStrings) throws DataException
    {
        Object[] propTypeObjects = new Object[propTypeStrings.length];
        for (int i = 0; i < propTypeStrings.length; i++)
        {
            // Unrecognized type strings fall back to short text in getDataType.
            propTypeObjects[i] = getDataType(propTypeStrings[i]);
        }
        return propTypeObjects;
    }


    /**
     *  Maps the type string values from the Document Importer format to HPS ATTRIBUTE_TYPE_ ids.
     *      This method is case insensitive.
     */
    public static int getPropertyTypeId(String typeStr)
    {
        // Null and unrecognized strings both map to -1, which callers treat as "no special type".
        if (typeStr == null) return -1;

        int typeId = -1;
        // Lower-casing makes the match case-insensitive; surrounding spaces are not trimmed, so "
        // text" is not recognized.
        String typeStrLower = typeStr.toLowerCase();
        if (typeStrLower.equals("text") ||
            typeStrLower.equals("textline") ||
            typeStrLower.equals("text line") ||
            typeStrLower.equals("text_line") )
        {
            typeId = 0;
        }
        else if (typeStrLower.equals("textblock") ||
            typeStrLower.equals("text block") ||
            typeStrLower.equals("text_block") ||
            typeStrLower.equals("long_text") ||
            typeStrLower.equals("long text") ||
            typeStrLower.equals("longtext"))
        {
            typeId = 1;
        }
        else if (typeStrLower.equals("integer"))
        {
            typeId = 2;
        }
        else if (typeStrLower.equals("date"))
        {
            typeId = 3;
        }
        else if (typeStrLower.equals("image"))
        {
            typeId = 4;
        }
        else if (typeStrLower.equals("file"))
        {
            typeId = 5;
        }
        else if (typeStrLower.equals("itemref") ||
            typeStrLower.equals("item") ||
            typeStrLower.equals("item ref") )
        {
            typeId = 6;
        }
        else if (typeStrLower.equals("collection") ||
            typeStrLower.equals("list") )
        {
            typeId = 7;
        }
        else if (typeStrLower.equals("selection list") ||
            typeStrLower.equals("selectionlist"))
        {
            typeId = 8;
        }
        else if (typeStrLower.equals("boolean"))
        {
            typeId = 9;
        }
        else if (typeStrLower.equals("real") ||
            typeStrLower.equals("double") )
        {
            typeId = 10;
        }
        return typeId;
    }


    /**
     *  Returns the data type object representing the specified type string value.
     *
     *  @param propType  A string name representation of the property type. One of the following:
     *      "text"(default), "textblock", "integer", date", "image", "file", "itemref",
     *      "collection", "selection list", "boolean" and "real".
     *
     *  @return The DataType object for the specified property name.
     */
    protected DataType getDataType(String propType) throws DataException
    {
        ContentTypeToolbox toolbox = helper.getSite().getContentTypeToolbox();
        // This is the default for -1, unknown ids and selection lists, since the switch has no
        // case for them.
        DataType dataType = toolbox.getTypeByKey("type.text.short");
        int propTypeId = getPropertyTypeId(propType);
        switch (propTypeId)
        {
            case 0:
                dataType = toolbox.getTypeByKey("type.text.short");
                break;
            case 1:
                dataType = toolbox.getTypeByKey("type.text.long");
                break;
            case 2:
                dataType = toolbox.getTypeByKey("type.integer");
                break;
            case 3:
                dataType = toolbox.getTypeByKey("type.date");
                break;
            // Image, file and item references all use the reference type; getDataValue tells them
            // apart by the value's markup.
            case 4:
                dataType = toolbox.getTypeByKey("type.reference");
                break;
            case 5:
                dataType = toolbox.getTypeByKey("type.reference");
                break;
            case 6:
                dataType = toolbox.getTypeByKey("type.reference");
                break;
            case 7:
                dataType = toolbox.getTypeByKey("type.collection");
                break;
            case 9:
                dataType = toolbox.getTypeByKey("type.boolean");
                break;
            case 10:
                dataType = toolbox.getTypeByKey("type.real");
                break;
        }
        return dataType;
    }


    /**
     *  A common method for converting the string property values to the actual Java object
     *      property values based on the type of the property.
     *
     *  @param propValueStrings  The property values in string form.
     *
     *  @param analyzerPropList  The property list from the ContentMarkupAnalyzer.
     *
     *  @param definition  The content type to associate with the  values.
     *
     *  @param folder  The parent folder for any referenced or embedded items.
     *
     *  @return The array of new property data objects of the correct type.
     *
     *  @throws DataException
     */
    protected Object[] convertPropValues(String[] propValueStrings, List analyzerPropList, ContentType definition, Folder folder)
        throws DataException
    {
        // The result array matches the definition's property list, not the analyzer's. Slots for
        // properties that get no value stay null.
        List defPropList = definition.getPropertyList();
        Object[] propValueObjects = new Object[defPropList.size()];
        // Iterate through the converted string property values and add each to the array
        //      as a known object class, if they match property names exactly.
        for (int i = 0; i < propValueStrings.length; i++)
        {
            ContentMarkupAnalyzer.Property analyzerProp =
                (ContentMarkupAnalyzer.Property) analyzerPropList.get(i);
            String propName = analyzerProp.getName();
            int propIndex;
            try
            {
                // A missing property is turned into -1 here so one unknown name is logged and
                // skipped instead of ending the whole conversion.
                propIndex = definition.getPropertyIndex(propName);
            }
            catch (DataNotFoundException e)
            {
                propIndex = -1;
            }
            if (propIndex != -1)
            {
                // Only populate property values for properties that are defined.
                Object propValue = getDataValue(propValueStrings[i], analyzerProp, (StructuredType.Property) defPropList.get(propIndex), folder);
                propValueObjects[propIndex] = propValue;
            }
            else
            {
                logError("Property '" + propName + "' not found in definition '" +
                    definition.getName() + "'.");
            }
        }
        return propValueObjects;
    }


    /**
     *  Converts the specified string values to an appropriate data value, based on the
     *      specified property data type.
     *
     *  @param propValue  The property value in string form.
     *
     *  @param analyzerProp  The analyzer property containing the information about this
     *      property in the file being imported.  Contains the property name and value
     *      in this case.
     *
     *  @param defProp  The definition property with the meta-data information about this
     *      property.  Contains the property name and type in this case.
     *
     *  @param folder  The parent folder for any referenced or embedded items.
     *
     *  @return The new property value converted to the new data type.
     */
    protected Object getDataValue(String propValue, ContentMarkupAnalyzer.Property analyzerProp,
        StructuredType.Property defProp, Folder folder) throws DataException
    {
        if (propValue == null) return null;

        String propName = defProp.getName();
        // The switch uses the type stored in the definition, not the type string from the imported
        // markup.
        int propTypeId = defProp.getPropertyTypeId();
        Object dataValue = null;
        switch (propTypeId)
        {
            case 0:
                // Truncate long text values since they will not fit in a short_text field.
                if (propValue.length() > 255)
                {
                    dataValue = propValue.substring(0, 254);
                    logWarning("Value for text property '" + propName +
                        "' is longer than 255 characters and has been truncated.");
                }
                else
                {
                    dataValue = propValue;
                }
                break;
            case 1:
                dataValue = propValue;
                break;
            case 2:
                dataValue = parseIntegerPropValue(propValue, propName);
                break;
            case 3:
                String format = analyzerProp.getFormat();
                dataValue = parseDatePropValue(propValue, format, propName);
                break;
            // Reference-typed values are checked for image tags first, then file tags, and
            // otherwise treated as a plain item reference.
            case 6:
                // Handle image and file references and embeds.
                if (isImagePropValue(propValue))
                {
                    dataValue = parseImagePropValue(propValue, folder, propName);
                }
                else if (isFilePropValue(propValue))
                {
                    dataValue = parseFilePropValue(propValue, folder, propName);
                }
                else
                {
                    // Handle regular item references and embeds.
                    dataValue = parseItemPropValue(propValue, folder, propName);
                }
                break;
            case 7:
                // Collections are filled only when the analyzer property's getContent(true) is
                // true; otherwise the value stays null.
                if (analyzerProp.getContent(true))
                {
                    dataValue = parseListPropValue(propValue, folder, propName);
                }
                break;
            case 8:
                List valueList = parseCommaSeparatedList(propValue);
                // The selection list is only allowed to have a single value for the
                // selected items.
                if (!valueList.isEmpty())
                {
                    // Only the first comma-separated entry is kept as the selected value; "a,b"
                    // selects "a".
                    dataValue = valueList.get(0);
                }
                break;
            case 9:
                // Converts with a normally expected result for "true" and "false".  Returns false
                // in most other cases.
                dataValue = new Boolean(propValue);
                break;
            case 10:
                dataValue = parseRealPropValue(propValue, propName);
                break;
        }
        return dataValue;
    }


    //--------------------------------------------------------------------------
    // Object Lookup

    /**
     *  Locates and returns the specified <code>Folderable</code> object of the given
     *      class, relative to the specified Folder.
     *
     *  @param folder  The parent folder for the specified object.
     *
     *  @param path  The path of the object.
     *
     *  @param type  The class of the object.
     *
     *  @return The specified Folderable object or <code>null</code> if not found.
     */
    protected Folderable findObjectByPath(Folder folder, String path, Class type)
    {
        return helper.findObjectByPath(folder, path, type);
    }


    /**
     *  Locates and returns the specifed existing content definition.
     *
     *  @param uidStr  The uid of the data object.
     *
     *  @return The data object specified by the UID or <code>null</code> if not found.
     */
    protected ContentType getContentTypeByUid(String uidStr) throws DataException
    {
        ContentType definition = null;
        try
        {
            // A UID for an object of the wrong class is treated the same as an unknown UID: the
            // cast fails and null is returned.
            definition = (ContentType) helper.getObjectByUid(uidStr);
        }
        catch (ClassCastException e) { /* ignore */}
        // A null UID returns null without logging an error.
        if (definition == null && uidStr != null)
            logError("UID '" + uidStr + "' does not exist or is not a content definition.");
        return definition;
    }


    /**
     *  Locates and returns the specifed existing Template data object.
     *
     *  @param uidStr  The uid of the data object.
     *
     *  @return The Template object specified by the UID or <code>null</code> if not found.
     */
    protected Template getTemplateByUid(String uidStr) throws DataException
    {
        Template template = null;
        try
        {
            template = (Template) helper.getObjectByUid(uidStr);
        }
        catch (ClassCastException e) { /* ignore */}
        if (template == null && uidStr != null)
            logError("UID '" + uidStr + "' does not exist or is not a template.");
        return template;
    }


    /**
     *  Locates and returns the specifed existing ContentItem data object.
     *
     *  @param uidStr  The uid of the data object.
     *
     *  @return The ContentItem object specified by the UID or <code>null</code> if not found.
     */
    protected ContentItem getContentItemByUid(String uidStr) throws DataException
    {
        ContentItem item = null;
        try
        {
            item = (ContentItem) helper.getObjectByUid(uidStr);
        }
        catch (ClassCastException e) { /* ignore */}
        if (item == null && uidStr != null)
            logError("UID '" + uidStr + "' does not exist or is not a content item.");
        return item;
    }


    /**
     *  Parse a comma separated list of values and return a List of strings representing each
     *      of the values.  If the parameter is <code>null</code> or an empty string an empty
     *      list is returned.
     *
     *  @param listStr  A comma-separated list of values, i.e. "Document, Knowledge Map".
     *      Values are added to the returned list as they appear, without trimming.
     *
     *  @return The new list.
     */
    protected static List parseCommaSeparatedList(String listStr)
    {
        List list = new ArrayList();
        if (listStr == null || listStr.equals(""))
            return list;
        // StringTokenizer skips empty tokens, so ",a,,b," gives ["a", "b"].
        StringTokenizer st = new StringTokenizer(listStr, ",");
        while (st.hasMoreTokens()) list.add(st.nextToken());
        return list;
    }


    /**
     *  Converts the string value to an Integer. Returns <code>null</code> if the parsing fails.
     *      Logs an error if the string value cannot be converted to an Integer
     *      This is a convenience method only.
     */
    protected Integer parseIntegerPropValue(String value, String propName)
    {
        Integer result = null;
        if (value != null)
        {
            // Surrounding whitespace is removed before parsing, and blank input gives null without
            // logging an error.
            value = value.trim();
            if (value.length() == 0) return null;

            try
            {
                result = new Integer(value);
            }
            catch (NumberFormatException e)
            {
                logError("Value '" + value + "' for integer property '" +
                    propName + "' is not a valid integer.");
            }
        }
        return result;
    }


    /**
     *  Converts the string value to an Double. Returns <code>null</code> if the parsing fails.
     *      This is a convenience method only.
     */
    protected Double parseRealPropValue(String value, String propName)
    {
        Double result = null;
        if (value != null)
        {
            // Blank input gives null without logging; invalid text logs an error and also returns
            // null.
            value = value.trim();
            if (value.length() == 0) return null;

            try
            {
                result = new Double(value);
            }
            catch (NumberFormatException e)
            {
                logError("Value '" + value + "' for real number property '" +
                    propName + "' is not a valid real number.");
            }
        }
        return result;
    }


    /**
     *  Converts the string value to an Date. Returns <code>null</code> if the parsing fails.
     *      Logs an error if the string value cannot be converted to an Date
     *      This is a convenience method only.
     *
     *  @param value  The string date to convert to a Date object.
     *
     *  @param format  The format of the <code>value</code> parameter. Either "ISO 8601" or
     *      the java.text.SimpleDateFormat pattern.
     *
     *  @return The parsed date object of <code>null</code> if the parsing fails.
     */
    protected Date parseDatePropValue(String value, String format, String propName)
    {
        Date result = null;
        if (value != null)
        {
            value = value.trim();
            // Remove new lines which otherwise force this to be multi-lines, and remove tabs.
            value = removeInvalidChars(value, "\t\n\r");
            if (value.length() == 0) return null;

            // The format string is passed through unchanged; when parsing fails a null comes back,
            // which is logged below.
            result = HpsDateParser.parseDate(value, format);
            if (result == null)
            {
                logError("Value '" + value + "' for date property '" +
                    propName + "' is not a valid date.");
            }
        }
        return result;
    }


    /**
     *  Parses a single object reference specified in a property and returns the referenced
     *      object.
     *
     *  @param value  The object reference(s) specified in a property. In almost all cases
     *      there will only be one one reference listed, with some possible extra white
     *      space, commas, newlines, etc.
     *
     *  @param folder  The parent folder for the new property object. This object is used
     *      to create embedded or referenced items.
     *
     *  @param propName  The name of the property containing the htag.
     */
    protected ContentItem parseItemPropValue(String value, Folder folder, String propName)
    {
        ContentItem item = null;
        if (value != null)
        {
            // Only the first reference found is kept; any others in the value are still turned
            // into items by the parser but not returned.
            List itemList = parseListPropValue(value, folder, propName);
            if (!itemList.isEmpty()) item = (ContentItem) itemList.get(0);
        }
        return item;
    }


    /**
     *  Parses a list of object references specified in a property and returns a List
     *      containing the referenced objects.
     *
     *  @param value  The html reference(s) specified in a property, either as a single
     *      reference or multiple references separated by commas.
     *
     *  @param folder  The parent folder for the new property object.  This object is used
     *      to create embedded or referenced items.
     *
     *  @param propName  The name of the property containing the htag.
     */
    protected List parseListPropValue(String value, Folder folder, String propName)
    {
        List itemList = new ArrayList();
        if (value != null)
        {
            trace("ContentMarkupImporterBase.parseListPropValue(): Looking for item references for property '" + propName + "'.");
            ImageTagParser tagParser = new ImageTagParser(helper, folder);
            // The rewritten text is discarded. The call is needed only so the parser collects the
            // references that createImageContentItems turns into items.
            tagParser.replaceTagReferences(value);
            itemList = tagParser.createImageContentItems();
        }
        return itemList;
    }


    /**
     *  Parses a single image reference specified in a property and returns the referenced
     *      ContentItem.
     *
     *  @param value  The image specified in the property.
     *
     *  @param folder  The parent folder for the new property object.  This object is used
     *      to create embedded or referenced items.
     *
     *  @param propName  The name of the property containing the html property value.
     */
    protected ContentItem parseImagePropValue(String value, Folder folder, String propName)
    {
        ContentItem imageItem = null;
        if (value != null)
        {
            ImageTagParser tagParser = new ImageTagParser(helper, folder);
            tagParser.replaceTagReferences(value);
            List imageList = tagParser.createImageContentItems();
            if (!imageList.isEmpty())
            {
                imageItem = (ContentItem) imageList.get(0);
            }
        }
        return imageItem;
    }


    /**
     *  Parses a single file reference specified in a property and returns the referenced
     *      ContentItem.
     *
     *  @param value  The image specified in the property.
     *
     *  @param folder  The parent folder for the new property object.  This object is used
     *      to create embedded or referenced items.
     *
     *  @param propName  The name of the property containing the html property value.
     */
    protected ContentItem parseFilePropValue(String value, Folder folder, String propName)
    {
        // File references are resolved by the same tag parser as images, so this shares that code
        // path.
        return parseImagePropValue(value, folder, propName);
    }


    //--------------------------------------------------------------------------
    // String utilities


    /**
     *  Search an html String and return a List containing the value of a specific
     *      attribute in each occurrence of the specified tag.  Returns the empty List
     *      if no matches are found.
     *
     *  @param text  The String of html to parse and search.
     *
     *  @param tag  The name of the tag to search for the attribute values.
     *
     *  @param attrib  The attribute name to remove and return the value from.
     *
     *  @return A List of the values of the specified attribute for all occurrences
     *      of <code>tag</code>.
     */
    public static List getTagAttributeValues(String text, String tag, String attrib)
    {
        ArrayList valueList = new ArrayList();
        if (text == null) return valueList;

        // Searches for all enclosing quote types.
        String pattern = "<" + tag + "[ \t\n\r]" + "[^>]" + "*?" + attrib +
            "=" + "((([\"']).*?\\1)|([^ \t\n\r>]*?))([ \t\n\r>])";
        RE re = null;
        try
        {
            // Matching ignores case, and single-line mode lets '.' match newlines, so quoted
            // values can span lines.
            re = new RE(pattern, RE.MATCH_CASEINDEPENDENT | RE.MATCH_SINGLELINE);
        }
        catch (RESyntaxException e)
        {
            // The pattern includes the caller's tag and attribute text unescaped, so a regex
            // metacharacter in either can make it invalid; in that case an empty list is returned.
            trace("ContentMarkupImporterBase.getTagAttributeValues(): RE syntax ERROR:" + e);
            return valueList;
        }
        int currentIndex = 0;
        while (re.match(text, currentIndex))
        {
            String matchedTag = re.getParen(0);
            trace("ContentMarkupImporterBase.getTagAttributeValues(): tag = " + matchedTag);
            String attribValue = re.getParen(1);
            trace("ContentMarkupImporterBase.getTagAttributeValues(): value = " + attribValue);
            // Values are unquoted first, then URL-decoded, then HTML-unescaped. For example,
            // "a%20b&amp;c" becomes "a b&c".
            attribValue = FileUtilities.trimQuotes(attribValue);
            // Decode the value to that any character references are changed back
            // into their character values.
            try
            {
                attribValue = URLDecoder.decode(attribValue, "UTF-8");
            }
            catch (Exception e)
            {
                // If decoding fails the value is kept as it was and only HTML-unescaped.
                trace("ContentMarkupImporterBase: URL decoding failed: " + e);
            }
            attribValue = HtmlText.unescape(attribValue);
            valueList.add(attribValue);
            // The next search starts at the end of this match. The trailing delimiter is part of
            // the match, so the character right after a value is not searched again.
            currentIndex = re.getParenEnd(0);
        }
        return valueList;
    }


    /**
     *  Returns <code>true</code> if the String property value contains an image reference.
     *
     *  @param propValue  The string property value.
     *
     *  @return True if the String property value contains an image reference.
     */
    public static boolean isImagePropValue(String propValue)
    {
        return isImageOrFilePropValue(propValue, true);
    }


    /**
     *  Returns <code>true</code> if the String property value contains a file reference.
     *
     *  @param propValue  The string property value.
     *
     *  @return True if the String property value contains a file reference.
     */
    public static boolean isFilePropValue(String propValue)
    {
        return isImageOrFilePropValue(propValue, false);
    }


    /**
     *  Returns <code>true</code> if the String property value contains an image or file reference.
     *
     *  @param propValue  The string property value.
     *
     *  @param isImage  True to check for image references, false for file references.
     *
     *  @return True if the String property value contains an image or file reference.
     */
    public static boolean isImageOrFilePropValue(String propValue, boolean isImage)
    {
        boolean isRef = findImageOrFileTag(propValue, isImage) != null;
        return isRef;
    }


    /**
     *  Finds the first tag, if any, referenced in the specified property value.
     *
     *  @param propValue  The string property value.
     *
     *  @param isImage  True to check for image references, false for file references.
     *
     *  @return The first tag entry in <code>propValue</code> or null if not found.
     */
    public static ImageTagParser.TagEntry findImageOrFileTag(String propValue, boolean isImage)
    {
        ImageTagParser.TagEntry tagEntry = null;
        List tagEntryList = ImageTagParser.getTagEntryList();
        Iterator tagIter = tagEntryList.iterator();
        while (tagIter.hasNext() && tagEntry == null)
        {
            ImageTagParser.TagEntry currTagEntry = (ImageTagParser.TagEntry) tagIter.next();
            String tagStr = "<" + currTagEntry.getTag();
            // The check is a case-sensitive substring test for "<" plus the tag, and only tag
            // entries of the requested image-or-file kind count. A null propValue would throw
            // here.
            if (currTagEntry.isImage() == isImage && propValue.indexOf(tagStr) != -1)
                tagEntry = currTagEntry;
        }
        return tagEntry;
    }


    /**
     *  Returns true if every element in the array is either <code>null</code> or zero-length.
     */
    public static boolean isArrayEmpty(String[] array)
    {
        boolean empty = true;
        // An empty array counts as empty; the loop stops at the first non-blank element.
        for (int i = 0; empty && i < array.length; i++)
        {
            if (array[i] != null && array[i].length() != 0) empty = false;
        }
        return empty;
    }


    /**
     *  Returns true if every element in the array is non-null and has non-zero length,
     *      otherwise false.
     */
    public static boolean isArrayFull(String[] array)
    {
        boolean full = true;
        // An empty array counts as full.
        for (int i = 0; full && i < array.length; i++)
        {
            if (array[i] == null || array[i].length() == 0) full = false;
        }
        return full;
    }


    /**
     *  Removes all the invalid characters from the input text String.
     *
     *  @param text  The text to remove the new line characters from.
     *
     *  @param invalidChars  A String containing all the invalid characters. If this String contains
     *      spaces, the spaces are treated as valid characters.
     *
     *  @return A new String containing only the valid characters.
     */
    public static String removeInvalidChars(String text, String invalidChars)
    {
        // Null text or a null set of characters returns the text unchanged.
        if (text == null || invalidChars == null) return text;

        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            // Every character found in invalidChars is dropped, wherever it appears in the text.
            if (invalidChars.indexOf(ch) == -1) buffer.append(ch);
        }
        return buffer.toString();
    }


    //=========================================================================
    // Object filename name utiliities
    //=========================================================================


    /**
     *  An object containing helper methods for
     *      getting names for disc files and data objects
     *      based on a passed in base name.
     */
    public static final class Names
    {
        /** The extension to append to the source format.  Used to create a file name for the original import file. */
        public static final String IMPORT_FILE_EXTENSION = ".import";

        /** The extension to append to the definition name. */
        public static final String DEFINITION_EXTENSION = ".def";

        /** The extension to append to the template name. */
        public static final String TEMPLATE_EXTENSION = ".templ";
    
        /** The extension to append to the item name. */
        public static final String ITEM_EXTENSION = ".item";
        
        /** The extension to append to the item name for selection list items. */
        public static final String SELECTION_LIST_EXTENSION = ".select";

        /** The extension to append to the import operation log. */
        public static final String IMPORT_LOG_EXTENSION = ".log";

        /**
         *  Creates a template name from the specified object base name.
         *
         *  @param base  The base name of the object.
         *
         *  @return  The new object name with the template extension.
         */
        public static String getTemplateName(String base)
        {
            return objectName(base, TEMPLATE_EXTENSION);
        }

        /**
         *  Creates a definition name from the specified object base name.
         *
         *  @param base  The base name of the object.
         *
         *  @return  The new object name with the definition extension.
         */
        public static String getDefinitionName(String base)
        {
            return objectName(base, DEFINITION_EXTENSION);
        }

        /**
         *  Creates a item name from the specified object base name.
         *
         *  @param base  The base name of the object.
         *
         *  @return  The new object name with the item extension.
         */
        public static String getItemName(String base)
        {
            return objectName(base, ITEM_EXTENSION);
        }

        /**
         *  Creates a log item name from the specified object base name.
         *
         *  @param base  The base item name of the Document.
         *
         *  @return  The new object name with the log extension.
         */
        public static String getLogName(String base)
        {
            return objectName(base, IMPORT_LOG_EXTENSION);
        }

        /**
         *  Creates a selection_list item name from the specified object base name and property name.
         *
         *  @param base  The base item name of the Document.
         *
         *  @param propName  The name of the property that is the selection list.
         *
         *  @return  The base root followed by the property name and the selection list extension.
         */
        public static String getSelectionListName(String base, String propName)
        {
            // Unlike objectName, this puts the property name between the root and the extension
            // with no separator. For example, base "doc.html" and property "Color" give
            // "docColor.select", assuming the file base of "doc.html" is "doc".
            String root = FileUtilities.getFileBaseFromPath(base);
            return root + propName + SELECTION_LIST_EXTENSION;
        }

        /** Removes the existing extension and appends the specfied extension. */
        protected static String objectName(String base, String ext)
        {
            // Any existing extension is replaced rather than added to. For example, "report.doc"
            // with ".log" gives "report.log", assuming the file base of "report.doc" is "report".
            String root = FileUtilities.getFileBaseFromPath(base);
            return root + ext;
        }
    }
}
