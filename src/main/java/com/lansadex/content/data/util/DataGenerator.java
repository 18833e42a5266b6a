/*
 * Populates a content site with generated test data driven by configuration properties. run reads
 * settings in initConfig and derives per-folder counts. It then builds sections under the root
 * folder, each holding folders with files, images, one selection list, content types, structured
 * items and templates. Structured items reference earlier files, images and items through a
 * rolling reference pool, and each item gets a schedule entry. Sections can then be published, the
 * first few sections can get a linear workflow through the remote workflow client, and portlets
 * can be requested from a portal endpoint; state shared between these steps lives in instance
 * fields set by initConfig and run.
 */
package com.lansadex.content.data.util;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextKey;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.AttributeKey;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.security.Role;
import com.lansadex.content.util.config.Resources;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.dr.util.io.FileIterator;
import com.lansadex.hydrogen.identifier.Uuid;
import com.lansadex.hydrogen.security.auth.ServiceTicket;
import com.lansadex.remote.prc.IObjectQueryRow;
import com.lansadex.remote.prc.IPortlet;
import com.lansadex.remote.prc.IPortletManager;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.util.FileSource;
import com.lansadex.util.TypeKey;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;
import com.lansadex.workflow.definition.Activity;
import com.lansadex.workflow.definition.LinearWorkflowProcess;
import com.lansadex.workflow.definition.Participants;
import com.lansadex.workflow.definition.WorkflowProcess;
import com.lansadex.workflow.exceptions.ConnectionException;
import com.lansadex.workflow.exceptions.InvalidDataException;
import com.lansadex.workflow.exceptions.InvalidProcessNameException;
import com.lansadex.workflow.exceptions.ObjectNotFoundException;
import com.lansadex.workflow.remote.RemoteWorkflowClient;
import com.lansadex.workflow.remote.RemoteWorkflowService;
import com.lansadex.workflow.resource.WorkflowResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generator of sample content data.
 */
public class DataGenerator
{
    /**
     * Commons Logging logger; log() writes every message at debug level, so nothing appears unless
     * debug is enabled for this class.
     */
    private static final Log LOG = LogFactory.getLog(DataGenerator.class);

    /**
     * The configuration fields below keep these initial values only until initConfig overwrites
     * every one of them from properties, most with a default of their own.
     */
    private boolean enabled = false;
    private int totalSections = 0;
    private String baseSectionName = "Section";
    /**
     * Fraction of sections that get a workflow; run turns it into a count with Math.ceil.
     */
    private double workflowProportion = 0;
    private int foldersPerSection = 0;
    private int typesPerFolder = 0;
    private int itemsPerFolder = 0;
    /**
     * Fraction of itemsPerFolder given to file and image items; imagesProportion then splits that
     * remainder between images and files.
     */
    private double filesProportion = 0;
    private double imagesProportion = 0;
    /**
     * Upper bound on how many earlier items one structured item references; the files loop fills
     * at most half of this pool.
     */
    private int maxItemRefs = 0;
    private String fileLocation = ".";
    private String imageLocation = ".";
    private String templateFile = null;
    private boolean publishSections = false;
    private int numWorkflowStages = 0;

    /**
     * Read from the unprefixed WorkflowEnabled property; the isWorkflowEnabled() method also
     * requires a reachable workflow server.
     */
    private boolean isWorkflowEnabled = false;

    /**
     * A portletType of zero skips portlet creation; any other value makes createPortlets build a
     * java.net.URL from endPointURI.
     */
    private int numPortlets = 0;
    private int portletType = 0;
    private String endPointURI = null;

    /**
     * Site is obtained in run before configuration is read, since initConfig needs its account
     * toolbox to find the administrator.
     */
    private Site site = null;

    /**
     * Root folder of the site; sections are created directly under it.
     */
    private Folder root = null;
    /**
     * Cycling sources of files on disk, consumed by file and image items and by the File and Image
     * properties of every structured item.
     */
    private DataGenerator.Files files;
    private DataGenerator.Files images;
    /**
     * Round-robin supply of workflow assignee ids, built in initConfig.
     */
    private Assignees assigneeIds = null;

    /**
     * Shared timestamp used as a keyed attribute, as the Date property of each item and as the
     * schedule begin date; it is null if the literal fails to parse.
     */
    private static final Date DATE = getDate();
    private final static Date getDate()
    {
        // Parsed with Locale.US so the AM/PM marker in the literal matches regardless of the JVM
        // default locale.
        try { return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).parse("12/31/2099 11:59 PM"); }
        catch (ParseException e) { e.printStackTrace(); return null; }
    }

    /**
     * Reads configuration from the system properties and runs.
     */
    public void run()
    throws Exception
    {
        // ContentSystem.getProperties() supplies the configuration, so this overload differs only
        // in where its settings come from.
        run(ContentSystem.getProperties());
    }

    /**
     * Reads configuration from the provided properties and runs.
     */
    public void run(final Properties properties)
    throws Exception
    {
        site = DataAccess.getSite();
        // The current user is set before anything else because folder owners, workflow connections
        // and the portlet login all read it.
        site.setCurrentUser(site.getAccountToolbox().getPortalUser(1));
        initConfig(properties);
        // Configuration is read and logged before this check, so a disabled run still reports its
        // settings before throwing.
        if (!enabled) throw new IllegalStateException("DataGenerator is disabled");

        // Structured items per type: the non-file share of itemsPerFolder spread over the types
        // and rounded up; the defaults give ceil(100 * 0.8 / 5) = 16.
        final int itemsPerType = (int) Math.ceil(itemsPerFolder * (1 - filesProportion) / typesPerFolder);
        // This local shadows the field and counts only structured items, so rounding can lift it
        // above the configured total; the defaults give 5 * 16 = 80.
        final int itemsPerFolder = typesPerFolder * itemsPerType;
        // Files take the leftover (field total minus structured) times the non-image share,
        // truncated; the defaults give (100 - 80) * 0.5 = 10. With a total of 10, a file share of
        // 0.5, an image share of 0.5 and 3 types: ceil(5 / 3) = 2 per type, 6 structured items, 2
        // files and 2 images.
        final int filesPerFolder = (int) ((this.itemsPerFolder - itemsPerFolder) * (1 - imagesProportion));
        // Images receive the remainder, so the three counts add up to the configured total; if
        // rounding pushed the structured count above it, these differences go negative and their
        // loops run zero times.
        final int imagesPerFolder = this.itemsPerFolder - itemsPerFolder - filesPerFolder;
        // Sections with workflows, rounded up: the defaults give ceil(150 * 0.25) = 38.
        final int numSectionWithWF = (int)Math.ceil(totalSections * workflowProportion);

        log("Generating data:");
        log("  Total sections:        " + totalSections);
        log("  Folders per section:   " + foldersPerSection);
        log("  Lists per folder:      " + 1);
        log("  Types per folder:      " + typesPerFolder);
        // Logs the local structured-item count, not the configured total.
        log("  Items per folder:      " + itemsPerFolder);
        log("  Files per folder:      " + filesPerFolder);
        log("  Images per folder:     " + imagesPerFolder);
        log("  Templates per folder:  " + typesPerFolder);
        log("  Total sections with Workflows:  " + numSectionWithWF);
        log("  Total number of portlets:  " + numPortlets);
        log("  Portlet type: " + portletType);

        // Loaded once and shared by every template; it reads templateFile, so it can only be
        // created after initConfig.
        final TemplateBody templateBody = new TemplateBody();
        // Both sources throw IllegalStateException here if their directory yields no files.
        files = new Files(fileLocation);
        images = new Files(imageLocation);
        // A default locale is set, when none exists, before any content objects are created.
        if (ContentSystem.getLocale() == null) ContentSystem.setDefaultLocale();
        root = site.getRootFolder();

        AccountGroup everyone = site.getAccountToolbox().getPortalGroup(51);

        // prepare logged names
        final LoggedNames sectionNames = new LoggedNames(root, baseSectionName, totalSections);
        // Section names get the root path as log prefix at construction; the other generators
        // start without a container and are reset with the current section or folder before their
        // first next(), which also sets their prefix.
        final LoggedNames folderNames = new LoggedNames("Folder", foldersPerSection);
        final LoggedNames listNames = new LoggedNames("List", 1);
        final LoggedNames typeNames = new LoggedNames("Type", typesPerFolder);
        final LoggedNames itemNames = new LoggedNames("Item", itemsPerFolder);
        final LoggedNames fileNames = new LoggedNames("File", filesPerFolder);
        final LoggedNames imageNames = new LoggedNames("Image", imagesPerFolder);
        final LoggedNames templateNames = new LoggedNames("Template", typesPerFolder);

        // numLinearWorkflow advances each time the server check passes, so the first
        // numSectionWithWF sections that find the server available get a workflow.
        for (int s = 0,numLinearWorkflow = 0; s < totalSections; s++) // sections
        {
            Folder section = createSection(sectionNames.next());
            // Each new section is opened in a DataEditor and saved once more; close runs in the
            // finally block even if save throws.
            DataEditor editor = new DataEditor(section);
            try
            {
                Map acl = new HashMap(1);
                acl.put(everyone, Role.SECTION_ADMINISTRATOR);

                editor.save();
            }
            finally { editor.close(); }

            // Folder numbering restarts in each section, and its log prefix becomes the section
            // path.
            folderNames.reset(section);
            for (int f = 0; f < foldersPerSection; f++) // folders
            {
                Folder folder = createFolder(section, folderNames.next());
                // All per-folder generators restart, so names repeat across folders and are unique
                // only within one folder.
                listNames.reset(folder);
                typeNames.reset(folder);
                itemNames.reset(folder);
                fileNames.reset(folder);
                imageNames.reset(folder);
                templateNames.reset(folder);

                // Pool of recent items that later structured items reference; it lives for one
                // folder and carries over from one type to the next.
                List items = new ArrayList();
                for (int file=0; file<filesPerFolder; file++) // files
                {
                    ContentItem fileItem = createFile(folder, fileNames.next());
                    // Files fill at most half the pool (10 / 2 = 5 with the default), leaving room
                    // for images.
                    if (items.size() < maxItemRefs/2) items.add(fileItem);
                }
                for (int image=0; image<imagesPerFolder; image++) // images
                {
                    ContentItem imageItem = createImage(folder, imageNames.next());
                    // Images top the pool up to maxItemRefs.
                    if (items.size() < maxItemRefs) items.add(imageItem);
                }
                // One selection list per folder, shared by all its types for their Selection
                // property.
                SelectionList list = createList(folder, listNames.next());
                for (int t=0; t<typesPerFolder; t++) // types
                {
                    ContentType type = createType(folder, typeNames.next(), list);
                    for (int i=0; i<itemsPerType; i++) // items
                    {
                        // With maxItemRefs 10 and a pool of 5 files and 5 images: the first item
                        // references those ten, the full pool is cleared so only that item
                        // remains, and each later item references every item created since, until
                        // the pool refills to ten and is cleared again.
                        ContentItem item = createItem(folder, type, itemNames.next());
                        // References are set before this item joins the pool, so an item never
                        // references itself.
                        setItemRefs(item, items);
                        // Clearing happens only at exactly maxItemRefs, after this item's
                        // references have been taken.
                        if (items.size() == maxItemRefs) items.clear();
                        items.add(item);
                    }
                    // One template per type, created after that type's items and using the shared
                    // template body.
                    createTemplate(folder, type, templateNames.next(), templateBody.getExtension(), templateBody.getText());
                }
            }
            // Publishing starts only after every folder of the section is filled.
            if (publishSections) new PublishTask(section).start();

            // create Workflow on a section if wfEnabled
            if (isWorkflowEnabled() && (numLinearWorkflow++ < numSectionWithWF))
                createLinearWorkflow(section);
        }
        // Portlets are created once for the whole run, after every section.
        if (this.portletType != 0)
        {
            createPortlets();
        }

        log("Generated data");
    }

    /**
     * Reads and prints configuration properties.
     */
    private void initConfig(final Properties properties)
    throws DataException
    {
        log("Initialize configuration:");
        // The raw value is logged between bars so surrounding whitespace is visible;
        // Boolean.valueOf accepts only a case-insensitive true, so padding, other text or an
        // absent property leaves generation disabled.
        log("datageneratorEnabled = |" + properties.getProperty("DataGenerator.Enabled") + "|");
        enabled = Boolean.valueOf(properties.getProperty("DataGenerator.Enabled"));
        if (enabled) log("enabled"); else log("not enabled");
        // Numeric settings go through Integer.valueOf and new Double, so a non-numeric value
        // throws NumberFormatException out of run.
        totalSections = Integer.valueOf(properties.getProperty("DataGenerator.TotalSections", "150"));
        baseSectionName = properties.getProperty("DataGenerator.BaseSectionName", "Section");
        workflowProportion = new Double(properties.getProperty("DataGenerator.WorkflowProportion", ".25"));
        foldersPerSection = Integer.valueOf(properties.getProperty("DataGenerator.FoldersPerSection", "5"));
        typesPerFolder = Integer.valueOf(properties.getProperty("DataGenerator.TypesPerFolder", "5"));
        itemsPerFolder = Integer.valueOf(properties.getProperty("DataGenerator.ItemsPerFolder", "100"));
        filesProportion = new Double(properties.getProperty("DataGenerator.FileItemProportion", ".2"));
        imagesProportion = new Double(properties.getProperty("DataGenerator.ImageItemProportion", ".5"));
        maxItemRefs = Integer.valueOf(properties.getProperty("DataGenerator.MaxItemRefs", "10"));
        fileLocation = properties.getProperty("DataGenerator.FileLocation", ".");
        imageLocation = properties.getProperty("DataGenerator.ImageLocation", ".");
        templateFile = properties.getProperty("DataGenerator.TemplateFile", "tools/datagenerator.html");
        // PublishSections defaults to true; any value other than a case-insensitive true turns
        // publishing off.
        publishSections = properties.getProperty("DataGenerator.PublishSections", "true").equalsIgnoreCase("true");
        numWorkflowStages = Integer.valueOf(properties.getProperty("DataGenerator.StagesPerWorkflow", "3"));

        // Read without the DataGenerator prefix and off unless set to true.
        isWorkflowEnabled = properties.getProperty("WorkflowEnabled", "false").equalsIgnoreCase("true");
        numPortlets = Integer.valueOf(properties.getProperty("DataGenerator.numberOfPortlets", "3"));

        // Defaults to type 2, so portlet creation runs unless portletType is set to 0.
        portletType = Integer.valueOf(properties.getProperty("DataGenerator.portletType", Integer.toString(2)));
        // Defaults to an empty string, which java.net.URL rejects with MalformedURLException when
        // portlets are created.
        endPointURI = properties.getProperty("DataGenerator.PortalEndPointURI", "");

        // The administrator is the fallback assignee when no ids are configured.
        final AccountUser admin = site.getAccountToolbox().getPortalUser(1);
        final String strAssigneeIds = properties.getProperty("DataGenerator.assigneeId");
        // Absent, empty or literal null values all fall back to the administrator.
        if ((strAssigneeIds != null) && (!strAssigneeIds.equals("")) && (!strAssigneeIds.equals("null")))
        {
            // a list of user ids, separated by ';'
            log("assignee id = " + strAssigneeIds);
            int startIndex = 0;
            // Manual split on ';' with trimming: 12; 15 ;20 yields the ids 12, 15 and 20. An empty
            // segment, as from a trailing ';', is kept as an empty string and fails
            // Integer.parseInt when Assignees.next reaches it.
            int endIndex = strAssigneeIds.indexOf(";");
            ArrayList arraylist = new ArrayList();
            while (endIndex != -1)
            {
                arraylist.add(strAssigneeIds.substring(startIndex, endIndex).trim());
                startIndex = endIndex+1;
                endIndex = strAssigneeIds.indexOf(";", startIndex);
            }
            // The text after the last separator, or the whole string when there is none, is always
            // added.
            arraylist.add(strAssigneeIds.substring(startIndex).trim());
            String[] assigneeUsers = new String[arraylist.size()];
            arraylist.toArray(assigneeUsers);
            assigneeIds = new Assignees(assigneeUsers, admin.getPortalObjectId());
        }
        else
        {
            log("no input for assignee ids, use administrator as default");
            assigneeIds = new Assignees(null, admin.getPortalObjectId());
        }
    }

    /**
     * Creates a section
     */
    private Folder createSection(final String name)
    throws Exception
    {
        // Sections are ordinary folders whose container is the root.
        Folder section = createFolder(root, name);

        return section;
    }


    /**
     * Creates a folder
     */
    private Folder createFolder(final Folder parent, final String name)
    throws Exception
    {
        // Owner, attribute value and the test keyed attributes are all set before the single save
        // call.
        Folder folder = site.createFolder();
        folder.setContainer(parent);
        folder.setAttribute(15);
        folder.setOwnerUser(site.getCurrentUser());
        createKeyedAttributes(folder);
        folder.setName(name);
        folder.save();
        folder.cancel();
        return folder;
    }

    /**
     * Stores a spread of keyed attributes: null key and null value, strings, primitive wrappers at
     * boundary values, a date, references, arrays, nested collections, a map, special key classes
     * and a custom Serializable. Several calls pass the typed object as the first argument and a
     * label as the second, so non-string objects appear in both positions.
     */
    private void createKeyedAttributes(final Folder folder)
    throws Exception
    {
        // null values
        folder.setKeyedAttribute("test null", null);
        // A null key paired with a string value mirrors the null value above.
        folder.setKeyedAttribute(null, "null value");

        // strings and primitive wrappers
        folder.setKeyedAttribute("test string", "string value");
        // The wrappers hold boundary values: -32768 is Short.MIN_VALUE, and Float.MIN_VALUE is the
        // smallest positive float, not the most negative one.
        folder.setKeyedAttribute(new Boolean(true), "test boolean");
        folder.setKeyedAttribute("test character", new Character('A'));
        folder.setKeyedAttribute(new Byte((byte)127), "test byte");
        folder.setKeyedAttribute("test short", new Short((short)-32768));
        folder.setKeyedAttribute(new Integer(Integer.MAX_VALUE), "test integer");
        folder.setKeyedAttribute("test long", new Long(Long.MAX_VALUE));
        folder.setKeyedAttribute(new Float(Float.MIN_VALUE), "test float");
        folder.setKeyedAttribute("test double", new Double(Double.MAX_VALUE));

        // date
        folder.setKeyedAttribute(DATE, "test date");

        // references
        folder.setKeyedAttribute("test reference", folder.getContainer());

        // string array
        folder.setKeyedAttribute("test string array", new String[] { "test string 1", "test string 2" });

        // binary array
        folder.setKeyedAttribute("test byte array", new byte[] { Byte.MIN_VALUE, Byte.MAX_VALUE });

        // collections
        List list = new ArrayList();
        // The nesting is a set holding a set holding a list that holds the parent folder.
        list.add(folder.getContainer());
        Set tree = new HashSet();
        tree.add(list);
        Set set = new HashSet();
        set.add(tree);
        folder.setKeyedAttribute("test collection", set);

        // maps
        Map map = new TreeMap();
        // TreeMap sorts by natural ordering, so the UUID keys must be mutually comparable; the
        // entries walk three container levels up from this folder.
        map.put(folder.getContainer().getUUID(), folder.getContainer().getContainer());
        map.put(folder.getContainer().getContainer().getUUID(), folder.getContainer().getContainer().getContainer());
        folder.setKeyedAttribute("test map", map);

        // attribute key object
        folder.setKeyedAttribute(new AttributeKey("attribute key value"), "test attribute key");

        // context keys
        folder.setKeyedAttribute("test context key", new ContextKey("context key value"));

        // type keys
        folder.setKeyedAttribute(new TypeKey(Folder.class), "test type key");

        // serializable objects
        folder.setKeyedAttribute("test export object", new TestExport());
    }

    /**
     * Empty Serializable class used as a keyed attribute value of an application-defined type; its
     * fixed serialVersionUID keeps serialized instances compatible across recompiles.
     */
    private static final class TestExport implements Serializable
    {
        private static final long serialVersionUID = -8642920015552269199L;
    }

    /**
     * Creates a file item
     */
    private ContentItem createFile(final Folder folder, final String name)
    throws Exception
    {
        // Takes the next file from the cycling source, so files repeat once the directory is
        // exhausted.
        File source = files.next();
        String sourceName = source.getName();
        ContentItemToolbox toolbox = site.getContentItemToolbox();

        FilePropertyValue fpv = toolbox.createFilePropertyValue();
        fpv.setContents(new FileSource(source));
        fpv.setName(sourceName);

        ContentItem item = toolbox.createFileContentItem(fpv);
        item.setContainer(folder);
        // The item name is the generated name plus a space and the source file name.
        item.setName(name + " " + sourceName);
        item.save();
        item.cancel();
        return item;
    }

    /**
     * Creates an image item
     */
    private ContentItem createImage(final Folder folder, final String name)
    throws Exception
    {
        File source = images.next();
        String sourceName = source.getName();
        // Dimensions are read from the file; when getImageInfo returns null, height and width stay
        // unset.
        ImageInfo info = ImageUtilities.getImageInfo(source, sourceName);
        ContentItemToolbox toolbox = site.getContentItemToolbox();

        ImagePropertyValue ipv = toolbox.createImagePropertyValue();
        ipv.setContents(new FileSource(source));
        ipv.setName(sourceName);
        if (info != null)
        {
            ipv.setHeight(info.getHeight());
            ipv.setWidth(info.getWidth());
        }

        ContentItem item = toolbox.createImageContentItem(ipv);
        item.setContainer(folder);
        item.setName(name + " " + sourceName);
        item.save();
        item.cancel();
        return item;
    }

    /**
     * Creates a list
     */
    private SelectionList createList(final Folder folder, final String name)
    throws Exception
    {
        // The entries are Red, Green and Blue; createItem later selects Green.
        SelectionList list = site.getSelectionListToolbox().createSelectionList();
        list.setContainer(folder);
        list.setName(name);

        List items = new ArrayList();
        items.add(list.createItem("Red"));
        items.add(list.createItem("Green"));
        items.add(list.createItem("Blue"));
        list.setItemList(items);

        list.save();
        list.cancel();
        return list;
    }

    /**
     * Creates a type
     */
    private ContentType createType(final Folder folder, final String name, final SelectionList list)
    throws Exception
    {
        ContentType type = site.getContentTypeToolbox().createContentType();
        type.setContainer(folder);
        type.setName(name);

        // Properties are added in a fixed order, and createItem and setItemRefs address them by
        // index: 0 String, 1 Text, 2 Boolean, 3 Integer, 4 Double, 5 Date, 6 Collection, 7 Item, 8
        // File, 9 Image, 10 Selection. Reordering these calls breaks those indexes.
        List properties = new ArrayList();

        // string
        createProperty(type, properties, "type.text.short", "String");

        // text
        createProperty(type, properties, "type.text.long", "Text");

        // boolean
        createProperty(type, properties, "type.boolean", "Boolean");

        // integer
        createProperty(type, properties, "type.integer", "Integer");

        // double
        createProperty(type, properties, "type.real", "Double");

        // date
        createProperty(type, properties, "type.date", "Date");

        // collection
        createProperty(type, properties, "type.collection", "Collection");

        // item
        createProperty(type, properties, "type.reference", "Item");

        // file
        createProperty(type, properties, "type.file", "File");

        // image
        createProperty(type, properties, "type.image", "Image");

        // selection
        initializeProperty(properties, type.createProperty(list), "Selection");

        // The whole property list is set at once, before the type is saved.
        type.setPropertyList(properties);
        type.save();
        type.cancel();
        return type;
    }

    /**
     * Resolves the data type by its key from the content type toolbox, creates a property of that
     * type and passes it on to be initialised and appended.
     */
    private void createProperty(final ContentType type, final List properties, final String typeKey, final String name)
    throws Exception
    {
        final DataType dataType = site.getContentTypeToolbox().getTypeByKey(typeKey);
        StructuredType.Property property = type.createProperty(dataType);
        initializeProperty(properties, property, name);
    }

    /**
     * Gives each property a display name and description derived from its name, a maximum length
     * of Integer.MAX_VALUE and no publish requirement, then appends it, so call order sets
     * property order.
     */
    private void initializeProperty(final List properties, StructuredType.Property property, String name)
    throws Exception
    {
        property.setName(name);
        property.setDisplayName(name + " display name");
        property.setDescription("A " + name + " property");
        property.setMaxLength(Integer.MAX_VALUE);
        property.setRequiredToPublish(false);
        properties.add(property);
    }

    /**
     * Creates an item
     */
    private ContentItem createItem(final Folder folder, final ContentType type, final String name)
    throws Exception
    {
        ContentItemToolbox toolbox = site.getContentItemToolbox();
        ContentItem item = toolbox.createContentItem(type);
        item.setContainer(folder);
        item.setName(name);
        // Values follow the property order from createType: index 6 starts as an empty collection
        // and 7 as no reference, and setItemRefs fills both later.
        item.setPropertyValue(0, "A string property value");
        item.setPropertyValue(1, "A text property value");
        item.setPropertyValue(2, new Boolean(true));
        item.setPropertyValue(3, new Integer(123));
        item.setPropertyValue(4, new Double(1.23));
        item.setPropertyValue(5, DATE);
        item.setPropertyValue(6, Collections.EMPTY_LIST);
        item.setPropertyValue(7, null);

        // Every structured item consumes one file and one image from the shared sources, which
        // shifts the sequence seen by later file and image items.
        FilePropertyValue file = toolbox.createFilePropertyValue();
        File sourceFile = files.next();
        file.setContents(new FileSource(sourceFile));
        file.setName(sourceFile.getName());
        item.setPropertyValue(8, file);

        ImagePropertyValue image = toolbox.createImagePropertyValue();
        File sourceImage = images.next();
        image.setContents(new FileSource(sourceImage));
        image.setName(sourceImage.getName());
        // Dimensions here are fixed rather than read from the image file.
        image.setWidth(100);
        image.setHeight(150);
        item.setPropertyValue(9, image);

        // The selection value is a one-element list holding entry text from createList.
        item.setPropertyValue(10, Collections.singletonList("Green"));

        item.save();
        item.cancel();

        // A schedule entry is created after the item is saved, since it needs the item's unique
        // id; it is enabled and begins at DATE.
        ScheduleItem schedule = site.getScheduleToolbox().createScheduleItem();
        schedule.enable(true);
        schedule.setBeginDate(DATE);
        schedule.setItemIds(Collections.singleton(item.getUniqueId()));
        schedule.save();
        schedule.cancel();

        return item;
    }


    /**
     * Sets item references property
     */
    private void setItemRefs(final ContentItem item, final Collection itemRefs)
    throws Exception
    {
        // An empty pool leaves both reference properties at their createItem values.
        if (itemRefs.size() == 0) return;

        // Copies the pool so removing an entry leaves the caller's list untouched; the last entry,
        // added most recently, becomes the single Item reference and the rest form the Collection.
        // A pool of [a, b, c] gives Collection [a, b] and Item c.
        List refs = new ArrayList(itemRefs);
        Object ref = refs.remove(refs.size() - 1);

        // The item was already saved and cancelled in createItem, so this change goes through a
        // DataEditor that is saved and then closed.
        DataEditor editor = new DataEditor(item);
        item.setPropertyValue(6, refs);
        item.setPropertyValue(7, ref);
        editor.save();
        editor.close();
    }

    /**
     * Creates a template
     */
    private Template createTemplate(final Folder folder, final ContentType type, final String name, final String extension, final String text)
    throws Exception
    {
        // Each template is a complete page bound to one content type, with the extension and text
        // of the shared template body.
        Template template = site.getTemplateToolbox().createTemplate();
        template.setContainer(folder);
        template.setName(name);
        template.setCompletePage(true);
        template.setExtension(extension);
        template.setText(text);
        template.setType(type);
        template.save();
        template.cancel();
        return template;
    }

    /**
     * Returns true only when the WorkflowEnabled flag is set and both connect and disconnect with
     * the current user's id succeed; run calls it once per section, so each section rechecks the
     * server.
     */
    private boolean isWorkflowEnabled()
    {
        if (isWorkflowEnabled)
        {
            ServiceTicket session = null;
            try
            {
                session = RemoteWorkflowClient.getInstance().connect(site.getCurrentUser().getPortalObjectId());
                log("Workflow session "+ session);
                RemoteWorkflowClient.getInstance().disconnect(session);
                return true;
            }
            catch(Exception e)
            {
                // The exception is logged and control falls through to report the server as
                // unavailable.
                log("Workflow server is not available +\n" + e);
            }
        }
        log("Workflow server is not available");
        return false;
    }

    // create a new workflow on the section, and then create and start the specified number of stages
    private void createLinearWorkflow(Folder section)
    throws ContentException, ConnectionException, InvalidDataException, InvalidProcessNameException
    {
        // The definition must exist and have its stages saved before it is attached to the section
        // and items are sent through it.
        log("Create linear workflow");
        WorkflowProcess wfDef = createWorkflowDefinition(site);
        createStages(wfDef, numWorkflowStages, site, assigneeIds);
        attachWorkflow(section, wfDef, site);
        log("Attached the workflow with section " + section.getName());
        // Collects items from the section and all nested folders, so every generated item, file
        // and image gets its own workflow item.
        List contents = getContentItems(section);
        // Resets the round-robin assignees after this section's stages are assigned, so the next
        // section's stages start again at the first configured id.
        assigneeIds.reset();
        for(int i = 0; i < contents.size(); i++) {
            ContentItem item = (ContentItem)contents.get(i);
            // Each workflow item is named after the definition and the content item, and created
            // with the current time.
            WorkflowItem wfitem = site.getWorkflowToolbox().createWorkflowItem(
                item,                  // item to send through the workflow
                wfDef.getId().toString(),                  // id of the workflow to run
                wfDef.getName() + "-" + item.getName(),   // name of the workflow item
                new Date(),
                -1,
                "workflow creation",         // comments
                null,
                null,
                null
            );
            wfitem.save();
            wfitem.cancel();
            log("started workflow with content item " + item.getName());
        }
    }

    /**
     * Depth-first walk of a folder's contents: subfolders are recursed into, content items are
     * collected, and anything else is skipped.
     */
    private List getContentItems(Folder section)
        throws DataException
    {
        List froot = new ArrayList();
        Iterator contents = section.getContents();
        while(contents.hasNext())
        {
            Object o= contents.next();
            if (o instanceof Folder)
                froot.addAll(getContentItems((Folder)o));
            else if (o instanceof ContentItem)
            {
                log("content item " + ((ContentItem)o).getName());
                froot.add(o);
            }
        }
        return froot;
    }


    /**
     * Create a new workflow definition.
     */
    public static WorkflowProcess createWorkflowDefinition(Site site)
    throws ConnectionException, InvalidProcessNameException
    {
        // Connects as the current user, creates a definition whose name carries the current time,
        // then reads it back by key; returns null if that lookup finds nothing, and disconnects in
        // finally whenever a session was opened.
        log("Create a new workflow definition");

        // Get the singleton client instance
        RemoteWorkflowClient client = RemoteWorkflowClient.getInstance();
        ServiceTicket session = null;
        try
        {
            // Connect to the workflow service
            session = client.connect(site.getCurrentUser().getPortalObjectId());

            // Date.toString gives a per-second timestamp that sets this definition's name apart
            // from earlier ones.
            String workflowDef = "new-workflow-def " + new Date().toString();
            String workflowDesc = workflowDef + " description";

            RemoteWorkflowService svc = client.getWorkflowService();

            WorkflowProcess.Key newWorkflowDefId = svc.createDefinition(
                session,
                workflowDef,   // Workflow name
                workflowDesc   // Workflow description
            );

            WorkflowProcess newWorkflowDef = svc.findDefinition(session, newWorkflowDefId);
            return newWorkflowDef;
       }
        catch(ObjectNotFoundException onfe)
        {
            // Doesn't exist
            return null;
        }
       finally
        {
            if (session != null) RemoteWorkflowClient.getInstance().disconnect(session);
        }
    }

    // create stages in an existing workflow
    public static void createStages(WorkflowProcess workflowDef, int numWorkflowStages, Site site)
    throws ConnectionException, InvalidDataException, InvalidProcessNameException, DataException
    {
        // Convenience overload that assigns every stage to the site's current user.
        final AccountUser user = site.getCurrentUser();
        final Assignees assigneeIds = new Assignees(null, user.getPortalObjectId());
        createStages(workflowDef, numWorkflowStages, site, assigneeIds);
    }
    /**
     * Replaces the activities of an existing definition with numWorkflowStages new ones named
     * Activity #1 onward, each with one participant taken from the next assignee id, and saves the
     * definition; a null definition is ignored, and the session opened here is disconnected in
     * finally.
     */
    public static void createStages(WorkflowProcess workflowDef, int numWorkflowStages, Site site, Assignees assigneeIds)
    throws ConnectionException, InvalidDataException, InvalidProcessNameException, DataException
    {
        if (workflowDef != null)
        {
            // Get the singleton client instance
            RemoteWorkflowClient client = RemoteWorkflowClient.getInstance();
            ServiceTicket session = null;
            try
            {
                // Connect to the workflow service
                session = client.connect(site.getCurrentUser().getPortalObjectId());

                List activities = new ArrayList(numWorkflowStages);

                for (int k = 0; k < numWorkflowStages; k++)
                {
                    log("Creating stage " + k);
                    // Each activity gets a fresh object id.
                    Activity activity = Activity.Factory.getInstance(Uuid.Factory.newObjectId());

                    activity.setName("Activity #" + (k+1));
                    // Assignees cycle: with ids 4 and 7 and three stages, the stages go to 4, 7
                    // and 4.
                    int assigneeUserId = assigneeIds.next();
                    AccountUser assigneeUser = site.getAccountToolbox().getPortalUser(assigneeUserId);

                    log("assignee = " + assigneeUser.getLoginName() + " domainId = " + assigneeUser.getPortalObjectId());
                    Participants participants = activity.getParticipants();
                    // The participant is the workflow resource that findPortalGroup returns for
                    // the assignee's portal object id.
                    WorkflowResource assignee = client.getWorkflowService().findPortalGroup(session, assigneeUser.getPortalObjectId());
                    participants.newParticipant(assignee);

                    activities.add(activity);
                }
                // The activity list is applied through a LinearWorkflowProcess wrapper, and its
                // result is copied back onto the definition before saving.
                LinearWorkflowProcess lwp = new LinearWorkflowProcess(workflowDef);
                lwp.setActivities(activities);
                workflowDef.setActivities(lwp.getActivities());
                client.getWorkflowService().saveDefinition(session,workflowDef);
            }
           finally
            {
                if (session != null) client.disconnect(session);
            }
        }
    }

    // attaches a workflow definition to the given section
    public static void attachWorkflow(Folder section, WorkflowProcess wfDef, Site site)
    throws DataException
    {
        // Binds the definition to the section by its id string through a workflow item template,
        // saved immediately.
        WorkflowItemTemplate wfTemplate = site.getWorkflowToolbox().createWorkflowItemTemplate(section, wfDef.getId().toString());
        wfTemplate.save();
        wfTemplate.cancel();
    }

    private void createPortlets()
    throws Exception
    {
        log("Start to create portlet");
        // Logs into the portal endpoint as the current user; a null session is reported as
        // DataException.
        IRemoteSession portalSession = RemoteSessionFactory.getExplicitLoginContext(new URL(endPointURI), site.getCurrentUser().getLoginName(), "");

        if (portalSession == null)
            throw new DataException("No handle to the portal, endPointURI = "+endPointURI);

        log("API version =" + portalSession.getAPIVersion());

        IPortletManager portletMgr = portalSession.getPortletManager();
        // Looks up the template for the configured portlet type; a null template also ends in
        // DataException.
        IObjectQueryRow portletTemplate = PortletGenerator.getPortletTemplate(portletType, portalSession);

        if (portletTemplate == null)
            throw new DataException("portlet Template is null, portletType = "+portletType);

        final String portletNameBase = PortletGenerator.getPortletName(portletType);
        // Portlet names are numbered base names logged with the root path as prefix, and get a
        // per-second date suffix below.
        final LoggedNames portletNames = new LoggedNames(root, portletNameBase, numPortlets);

        for (int i = 0; i < numPortlets; i++)
        {
            String portletName = portletNames.next() + " " + (new Date()).toString();
            String portletDesc = portletName + " description";
            log("creating portal portlet " + (i+1));
            // Each portlet is created in the template's parent folder from the template id; a null
            // result raises DataException.
            IPortlet portalPortlet = PortletGenerator.createPortalPortlet(portletTemplate.getParentFolderID(), portletTemplate.getID(), portletName, portletDesc, portletMgr);
            if (portalPortlet == null)
                throw new DataException("cannot create portal portlet " + portletName + "; template = " + portletTemplate.getName());

            log("portalPortlet id = " + portalPortlet.getID());
            throw new NotImplementedYetException("XYZ: Fix This");
        }
    }

    private static void log(Object o)
    {
        LOG.debug(o);
    }

    /**
     * Runs DataGenerator.
     */
    public static void main(final String[] arguments)
    throws Exception
    {
        // The content system is started before run so that the site and properties are available.
        ContentSystem.startup();
        new DataGenerator().run();
    }

    /**
     * Servlet entry point: request parameters override the system properties for this run.
     */
    public static void start(final HttpServletRequest request)
    throws Exception
    {
        ContentSystem.startup();
        new DataGenerator().run(new DataGenProperties(request));
    }

    /**
     * Properties whose defaults are the system properties and whose own entries are the request
     * parameters, so getProperty prefers a request value and falls back to the system value.
     */
    public static class DataGenProperties extends Properties
    {
        public DataGenProperties(final HttpServletRequest request)
        {
            super(ContentSystem.getProperties());
            Enumeration names = request.getParameterNames();
            while (names.hasMoreElements())
            {
                String param = (String)names.nextElement();
                // getParameter returns only the first value of a repeated parameter.
                setProperty(param, request.getParameter(param));
            }
        }
    }

    /**
     * Round-robin source of assignee ids: next() cycles through the configured strings parsed as
     * integers, or returns the default id every time when none are configured.
     */
    public static class Assignees
    {
        private String[] users = null;
        /**
         * Starts at -1 so the first next() returns the first user.
         */
        private int index = -1;
        private int defaultAssigneeId = -1;
        public Assignees(String[] users, int defaultAssigneeId)
        {
            this.users = users;
            this.defaultAssigneeId = defaultAssigneeId;
        }

        public int next()
        {
            if ((users == null) || (users.length == 0))
                return defaultAssigneeId;

            // With three users the index goes 0, 1, 2, 0, returning those ids in turn.
            index = (index + 1) % users.length;
            return Integer.parseInt(users[index]);
        }

        public void reset()
        {
            // Moves the cycle back so the next call returns the first user again.
            index = -1;
        }
    }

    /**
     * Endless source of files from one directory: when the FileIterator runs out, a new one is
     * started from the beginning.
     */
    private static class Files
    {
        private final File location;
        private FileIterator iterator;

        public Files(final String location)
        throws Exception
        {
            this.location = new File(location);
            start();
        }

        public File next()
        throws Exception
        {
            // A restart rechecks the directory, so next() throws IllegalStateException if it has
            // become empty.
            if (!iterator.hasNext()) start();
            return iterator.next();
        }

        private void start()
        throws Exception
        {
            iterator = new FileIterator(location);
            // An empty location is rejected at once rather than on first use.
            if (!iterator.hasNext()) throw new IllegalStateException("No files found: " + location);
        }
    }

    /**
     * Inner (non-static) class because it reads the templateFile field; it passes
     * Resources.getResource a ';'-separated string holding the configured path and, when it can be
     * built, the canonical path of that name under the property files location.
     */
    private class TemplateBody
    {
        private final String extension;
        private final String text;

        public TemplateBody()
        throws IOException
        {
            String paths = templateFile;
            // Any failure while building the second path is swallowed, leaving just the configured
            // path.
            try { paths += ";" + new File(ContentSystem.getPropertyFilesLocation(), templateFile).getCanonicalPath(); }
            catch (Throwable ignored) { }
            Object resource = Resources.getResource(paths);

            // Anything other than a File, including null, is reported as IOException naming the
            // searched paths.
            if (!(resource instanceof File)) throw new IOException("DataGenerator template body not found: " + paths);
            File file = (File)resource;
            extension = FileUtilities.getExtension(file);
            // The template text is read as UTF-8.
            text = FileUtilities.readTextFile(file, "UTF-8");
        }

        public String getExtension()
        {
            return extension;
        }

        public String getText()
        {
            return text;
        }
    }

    /**
     * Produces names made of a base word and a zero-padded number whose width is the digit count
     * of total.
     */
    private static class NameGenerator
    {
        private final String baseName;
        private final int baseNumber;
        private int currentNumber = 1;

        public NameGenerator(final String base, final int total)
        {
            baseName = base + " ";
            // baseNumber is 10 raised to the digit count of total: a total of 150 gives 1000.
            baseNumber = (int) Math.pow(10, String.valueOf(total).length());
        }

        public String next()
        {
            // Adds the counter to baseNumber and drops the leading 1, so with baseNumber 1000 the
            // first call yields Section 001; the counter is incremented after use.
            return baseName + String.valueOf(baseNumber + (currentNumber++)).substring(1);
        }

        public void reset()
        {
            currentNumber = 1;
        }
    }

    /**
     * Name generator that logs each name after a label and the container's path.
     */
    private class LoggedNames extends NameGenerator
    {
        private final String label;
        private String prefix;

        public LoggedNames(final String base, final int total)
        throws Exception
        {
            this(null, base, total);
        }

        public LoggedNames(final Folder container, final String base, final int total)
        throws Exception
        {
            super(base, total);
            // A label such as Generating folder: built from the lowercased base.
            label = "Generating " + base.toLowerCase() + ": ";
            // Without a container, the prefix stays null until reset(Folder) supplies one.
            if (container != null) generatePrefix(container);
        }

        public String next()
        {
            String name = super.next();
            log(prefix + name);
            return name;
        }

        public void reset(final Folder container)
        throws Exception
        {
            // Restarts numbering and moves the log prefix to the new container.
            super.reset();
            generatePrefix(container);
        }

        private void generatePrefix(final Folder container)
        throws Exception
        {
            String path = container.getPathName("/");
            // Adds a trailing slash when missing, so the name reads as a path segment after it.
            if (path.charAt(path.length() - 1) != '/') path += '/';
            prefix = label + path;
        }
    }
}
