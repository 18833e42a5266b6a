package com.lansadex.content.data.util;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.AccountToolbox;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.SelectionListToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelector;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.dr.util.thread.TaskQueueOverflowException;
import com.lansadex.dr.util.thread.ThreadPool;
import com.lansadex.util.DataSource;
import com.lansadex.util.FileSource;
import com.lansadex.util.Span;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A convenient utility class that simplifies some common tasks with the Data Access API.
 *  
 *
 */
public class DataAccessHelper
{
    protected DataAccessApi daApi;
    protected Site site;

    protected Folder rootFolder;
    protected ContentTypeToolbox typeToolbox;
    protected ContentItemToolbox itemToolbox;
    protected TemplateToolbox templateToolbox;
    protected SelectionListToolbox selectionListToolbox;
    protected AccountToolbox accountToolbox;

    /**
     * Read once when the class loads, so changing the AutoPreview property later has no effect on
     * this process.
     */
    private static boolean autoPreviewEnabled = ContentSystem.getBoolProperty("AutoPreview", true);

    /** Contruct a Data Access Helper with default client id string
    * @exception DataException if unable to get a site.
    */
    public DataAccessHelper()
        throws DataException
    {
        // DataAccess client id
        this("Data Access Helper");
    }

    /**
     * Create a site with the given client name.
     *
     * @param clientName client name string for DataAccess system for logging and other purposes
     */
    public DataAccessHelper(String clientName)
            throws DataException
    {
        daApi = DataAccess.getApi(clientName);
        site = daApi.createSite(clientName);
        init(site);
    }

    /**
     * Obtain a site with the task manager utilities.
     *
     * @param clientId an arbitrary identifier of the client using DataAccess for
     *                  logging and other purposes
     * @param siteName the name of the site to retrieve. If site name is
     *                 null, and there is only one site, that site is retrieved.
     *                 This code is obsolete.
     *
     */
    public DataAccessHelper(Object clientId, String siteName)
            throws DataException
    {
        daApi = DataAccess.getApi(clientId);

        if (null==siteName)
        {
            // code is obsolete
            Iterator iter = daApi.getAllSites();
            // Throws NoSuchElementException if the API reports no sites at all.
            site = (Site)iter.next();
            // The first site is already taken before checking, so with two or more sites this
            // fails rather than guessing.
            if (iter.hasNext())
               throw new ContentRuntimeException("Code is obsolete: More than one site exists.");
        }
        else
        {
          site = daApi.getSite(siteName);
        }
        init(site);
    }

    /**
     * Use an existing Site Object
     * @param site the site object to which this helper will attach
     */
    public DataAccessHelper(Site site)
        throws DataException
    {
        this.site = site;
        daApi = site.getDataAccessApi();
        init(this.site);
    }

    //----------------------------------------------------------------------
    // Some handy commands
    //----------------------------------------------------------------------

    /**
     * Return whether a particular content item exists.  Any exception is interpreted
     * as meaning "false".
     * @param path the relative or absolute path of the content item to retrieve.
     */
    public boolean doesContentItemExist(String path)
    {
        try
        {
            // A lookup that throws any DataException counts as "does not exist", including errors
            // unrelated to a missing item.
            return getContentItemByPath(path)!=null;
        }
        catch(DataException x)
        {
            return false;
        }
    }

   /**
    * Retrieve an item by path.
    * @param path the relative or absolute path of the content item to retrieve.
    * @throws DataException
    */
    public ContentItem getContentItemByPath(String path)
        throws DataException
    {
        // The class is looked up lazily and cached in a static field; two threads racing here both
        // load the same class, so the race only repeats work.
        return (ContentItem)site.getRootFolder().
                                getObjectByPath(path,
                                (contentItemClass==null)
                                ? (contentItemClass=loadClass("com.lansadex.content.data.ContentItem"))
                                : contentItemClass);
    }

    /**
     * Return the folder with the given name in the given container folder.
     * @param folderName find objects with this name
     * @param container return objects in this container
     * @return the Folder found, or null
     */
    public Folder getExistingFolder(String folderName, Folder container)
    {
        try
        {
            // Any data error, not only a missing folder, yields null here, and makeFolderFromPath
            // then treats the folder as absent.
            return ((Folder)container.getObjectByPath(folderName,
                                (folderClass==null)
                                ? (folderClass=loadClass("com.lansadex.content.data.Folder"))
                                : folderClass));
        }
        catch (DataException e)
        {
            return null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    // get objects by uniqueid, UUID, and objet id

    /**
     * Retrieve object by its UniqueId.
     * @param uidStr The UniqueId to find
     * @return Unique the object, or null if no object has this uniqueId.
     * @throws DataException
     */
    public Unique getObjectByUid(String uidStr)
        throws DataException
    {
        if (uidStr==null) return null;

        Unique obj=null;
        try
        {
            Unique.Id uid=site.makeUniqueId(uidStr);
            obj=site.getUniqueObject(uid);
        }
        catch (DataItemIdNotFoundException x)
        {
            // that's cool -- just return null
        }
        return obj;
    }

    public Unique getDAObjectByUid(int id)
        throws DataException
    {
        // Round-trips through the string form so the int id gets the same null-on-missing handling
        // as getObjectByUid.
        return getObjectByUid(site.makeUniqueId(id).uniqueString());
    }

    /**
     * Retrieve object by its UUID.
     * @param UUID The UUID to find
     * @return Object the content data system object, or null if no object has this UUID.
     * @throws DataException
     */
    public Unique getObjectByUUID(String UUID)
        throws DataException
    {
        if (UUID==null) return null;

        Unique obj=null;
        try
        {
            obj=site.getUniqueObject(UUID);
        }
        catch (DataNotFoundException x)
        {
            // that's cool -- just return null
        }
        return obj;
    }

    public Unique getObjectByUIdOrUUID(String id)
        throws DataException
    {
        Unique obj=null;
        // Ids starting with "DA_" are treated as unique ids and anything else, including null, as
        // a UUID. Unlike the other lookups, not-found errors are not turned into null here.
        if (id!=null && id.startsWith("DA_"))
        {
                obj=site.getUniqueObject(site.makeUniqueId(id));
        }
        else
            obj=site.getUniqueObject(id);
        return obj;
    }

    /**
     * Find an object by a path relative to the given folder.
     * @param folder the folder to start search
     * @param path the relative path
     * @param type the class of the object to find
     * @return found object or null if not found
     */
    public Folderable findObjectByPath(Folder folder,
                                       String path,
                                       Class type)
    {
      Folderable obj = null;
      try {
        // get node for root folder
        Folder rootFolder = getRootFolder();
        // get the path of the parent folder (folder passed in)
        String folderPath = folder.getPath("/");
        // create absolute path of the folder we want
        String objPath = FileUtilities.absolutePath(folderPath,path);
        // Resolved from the site root using the folder's absolute path, so the folder passed in
        // only supplies the prefix. Any DataException yields null.
        obj = rootFolder.getObjectByPath(objPath,type);
      }
      catch (DataException e)
      { }
      return obj;
    }

    public List getTemplatesForType(ContentType type)
        throws DataException
    {
        ArrayList list = new ArrayList();

        TemplateSelector selector = new TemplateSelectorByType(type);
        Iterator templIter = templateToolbox.getTemplatesSelected(selector);
        while (templIter.hasNext())
        {
            Template templ = (Template)templIter.next();
            list.add(templ);
        }
        return list;
    }

    /**
     * Create the named folder if it doesn't exist.
     * @param path the pathname of the desired content folder
     * @return Folder object that was found or created
     */
    public Folder makeFolderFromPath(String path)
        throws DataException
    {
        Folder folder = site.getRootFolder();

       // does the folder already exist?
        try
        {
            folder = (Folder)folder.
                                 getObjectByPath(path,
                                    (folderClass==null)
                                    ? (folderClass=loadClass("com.lansadex.content.data.Folder"))
                                    : folderClass);
            // Fast path: the whole path already exists.
            return folder;
        }
        catch (DataException e)
        {
            // fall throught to create folder
        }

        // folder not found so create one (and any parents as necessary)
        String[] paths = FileUtilities.arrayFromDirPath(path);
        // look for existing folders until one has to be created
        boolean checkForExistingFolder = true;
        // Walks the path one segment at a time, e.g. "a/b/c" with only "a" present finds "a" and
        // then creates "b" and "c".
        for (int i=0; i<paths.length; i++)
        {
            String folderName = paths[i];
            Folder newFolder = null;

            if (checkForExistingFolder)
            {
                newFolder = getExistingFolder(folderName, folder);
            }

            if (null==newFolder)
            {
                newFolder = makeFolder(folderName, folder);
                // Once one level is created its children cannot exist yet, so later lookups are
                // skipped.
                checkForExistingFolder = false; // folders below a new one can't exist
            }
            folder = newFolder;
        }
        return folder;
    }

    public Folder makeFolder(String name)
            throws DataException
    {
        // Uses the root folder captured by init, not a fresh lookup.
        return makeFolder(name, rootFolder);
    }

    public Folder makeFolder(String name,
                             Folder parent)
            throws DataException
    {
        Folder folder = site.createFolder();
        folder.setName(name);
        folder.setContainer(parent);
        // Save commits the new object and cancel then ends the edit session; every make method
        // here follows this save-then-cancel order.
        folder.save();
        folder.cancel();
        return folder;
    }

        /**
     * Helper to make a content type with the given properties.
     */
    public ContentType makeType(String name,
                                Folder folder,
                                String[] propertyNames,
                                Object[] propertyTypes,
                                String[] propertyDescriptions)
            throws DataException
    {
        ContentType type = typeToolbox.createContentType();

        type.setName(name);
        type.setContainer(folder);

        // With no property names, the type is saved with whatever property list it starts with.
        if (propertyNames != null)
        {
            List propList = createPropertyList(type,
                                               propertyNames,
                                               propertyTypes,
                                               propertyDescriptions);
            type.setPropertyList(propList);
        }
        type.save();
        type.cancel();

        return type;
    }

    public ContentType makeType(String name,
                                Folder folder,
                                String[] propertyNames,
                                Object[] propertyTypes)
            throws DataException
    {
        return makeType(name, folder, propertyNames, propertyTypes, null);
    }

    public ContentType makeType(String name, Folder folder)
            throws DataException
    {
        return makeType(name,folder,null,null);
    }

    public ContentItem makeItem(String name,
                                Folder folder,
                                ContentType type,
                                Object[] propertyValues)
            throws DataException
    {
        ContentItem item = itemToolbox.createContentItem(type);

        item.setName(name);
        item.setContainer(folder);

        if (propertyValues != null)
        {
            for (int i = 0; i < propertyValues.length; i++)
            {
                if (propertyValues[i] != null)
                {
                    // Values are set by position, so index i must match the type's property order;
                    // null entries leave that property untouched.
                    item.setPropertyValue(i, propertyValues[i]);
                }
            }
        }

        item.save();
        item.cancel();

        return item;
    }

    public ContentItem makeItem(String name,
                                Folder folder,
                                ContentType type)
            throws DataException
    {
        return makeItem(name, folder, type, null);
    }

    public ContentItem makeImageItem(String name,
                                     Folder folder,
                                     DataSource data,
                                     int width,
                                     int height)
            throws DataException
    {
        ImagePropertyValue value = makeImageProperty(name, data, width, height);
        ContentItem item = itemToolbox.createImageContentItem(value);

        item.setName(name);
        item.setContainer(folder);
        item.save();
        item.cancel();

        return item;
    }

    public ContentItem makeFileItem(String name,
                                    Folder folder,
                                    DataSource data)
            throws DataException
    {
        FilePropertyValue value = itemToolbox.createFilePropertyValue();

        value.setName(name);
        value.setContents(data);

        ContentItem item = itemToolbox.createFileContentItem(value);

        item.setName(name);
        item.setContainer(folder);
        item.save();
        item.cancel();

        return item;
    }

    public ImagePropertyValue makeImageProperty(String name,
                                                DataSource data,
                                                int width,
                                                int height)
            throws DataException
    {
        // Dimensions are read from the image data only when both are non-positive; a single
        // positive dimension is kept as given, and the other stays as passed.
        if (data != null && (width <=0 && height <= 0))
        {
            // figure out the more common image properties themselves
            ImageInfo info = ImageUtilities.getImageInfo(data, name);
            if (info != null)
            {
                 width = info.getWidth();
                 height = info.getHeight();
            }
        }

        ImagePropertyValue value = itemToolbox.createImagePropertyValue();

        value.setName(name);
        value.setWidth(width);
        value.setHeight(height);
        value.setContents(data);

        return value;
    }

    public FilePropertyValue makeFileProperty(String name,
                                              DataSource data)
            throws DataException
    {
        FilePropertyValue value = itemToolbox.createFilePropertyValue();

        value.setName(name);
        value.setContents(data);

        return value;
    }

    public FilePropertyValue makeFileProperty(String name)
            throws DataException
    {
        FilePropertyValue value = itemToolbox.createFilePropertyValue();

        value.setName(name);
        // The name doubles as a file path, resolved against the working directory.
        value.setContents(new FileSource(new File(name)));

        return value;
    }

    public ContentItem makeTextItem(String name,
                                    Folder folder,
                                    String text)
            throws DataException
    {
        ContentItem item = itemToolbox.createTextContentItem(text);

        item.setName(name);
        item.setContainer(folder);
        item.save();
        item.cancel();

        return item;
    }

    public ContentItem makeLogItem(String name,
                                   Folder folder,
                                   String text)
            throws DataException
    {
        ContentItem item = itemToolbox.createLogContentItem(text);

        item.setName(name);
        item.setContainer(folder);
        item.save();
        item.cancel();

        return item;
    }

    public ContentItem makeNullItem(String name,
                                    Folder folder)
            throws DataException
    {
        ContentItem item = itemToolbox.createNullContentItem();

        item.setName(name);
        item.setContainer(folder);
        item.save();
        item.cancel();

        return item;
    }

    public Family makeFamily(String name)
            throws DataException
    {
        // Despite the name, this only fetches the family from the template toolbox.
        Family family = templateToolbox.getFamily(name);

        return family;
    }

    public Template makeTemplate(String name,
                                 Folder folder,
                                 ContentType type,
                                 Family family,
                                 String text)
            throws DataException
    {
        Template template = templateToolbox.createTemplate();

        template.setName(name);
        template.setContainer(folder);
        template.setType(type);
        template.setText(text);

        if (null != family)
        {
            List familyList = new ArrayList();
            familyList.add(family);

            template.setFamilyList(familyList);
        }
        template.save();
        template.cancel();

        return template;
    }

    public AccountUser getPortalAccountUser(int userID)
            throws Exception
    {
        AccountToolbox toolbox = site.getAccountToolbox();

        return toolbox.authenticatePortalUser(userID);
    }

    /**
     * Helper to create a SelectionList object for the given site.
     */
    public SelectionList makeSelectionList(String name,
                                           Folder folder,
                                           String[] itemValues)
            throws DataException
    {
        SelectionList list = selectionListToolbox.createSelectionList();
        list.setName(name);
        list.setContainer(folder);

        List itemList = makeEnumItemList(list, itemValues);
        list.setItemList(itemList);

        list.save();
        list.cancel();

        return list;
    }

    /**
     * Helper to make an EnumItemList used to set the value of ItemList property of a SelectionList.
     */
    public List makeEnumItemList(SelectionList list, String[] itemNames)
            throws DataException
    {
        List itemList = new ArrayList();
        if (itemNames!=null)
        {
            for (int i = 0; i < itemNames.length; i++)
            {
                    EnumeratedType.Item item = list.createItem(itemNames[i]);
                    itemList.add(item);
            }
            return itemList;
        }
        return itemList;
    }

    public List makeEnumPropValue(String[] values)
    {
        List enumPropValue = new ArrayList();
        if (values!=null)
        {
            for (int i = 0; i < values.length; i++)
        {
            enumPropValue.add(values[i]);
        }
        return enumPropValue;
        }
        return enumPropValue;
    }

    public List makeEnumPropValue(String value0)
    {
        String [] values= new String[1];
        values[0]=value0;

        return makeEnumPropValue(values);
    }

    public List makeEnumPropValue(String value0, String value1)
        {
        String [] values= new String[2];
        values[0]=value0;
        values[1]=value1;

        return makeEnumPropValue(values);
    }

    public List makeEnumPropValue(String value0, String value1, String value2)
        {
        String [] values= new String[3];
        values[0]=value0;
        values[1]=value1;
        values[2]=value2;

        return makeEnumPropValue(values);
    }

    public void updateType(ContentType type, String[] propNames, Object [] propTypeObjects, String[] propDescriptions)
        throws DataException
    {
      // An object already being edited by the caller is saved but left in editing mode; only an
      // edit started here is cancelled in finally.
      boolean locked = type.amEditing();
      try
      {
        if (!locked) type.edit();

        List propList = updatePropertyList(type, propNames, propTypeObjects, propDescriptions);
        type.setPropertyList(propList);

        type.save();
      } finally{
        if (!locked) type.cancel();
      }
    }

    public void updateItem(ContentItem item, Object[] propValueObjects)
        throws DataException
    {
        DataEditor editor = new DataEditor(item);
        try
        {
            // Throws NullPointerException when the array is null; null elements are skipped as in
            // makeItem.
            for(int i=0; i < propValueObjects.length; i++)
            {
              if (propValueObjects[i]!=null)
              {
                item.setPropertyValue(i, propValueObjects[i]);
              }
            }
            editor.save();
        } finally {
            editor.close();
        }
    }

    public void updateTextItem(ContentItem textItem, String text)
        throws DataException
    {
        boolean locked = textItem.amEditing();
        try
        {
            if (!locked) textItem.edit();
            // The text is assumed to be property 0 of a text item.
            textItem.setPropertyValue(0, text);
            textItem.save();
        }
        finally {
            if (!locked) textItem.cancel();
        }
    }

    public void updateTemplate(Template template, ContentType definition, String sourceText)
        throws DataException
    {
          boolean locked = template.amEditing();
          try
          {
            if (!locked) template.edit();
            template.setText(sourceText);
            if (definition!=null)
                template.setType(definition);
            template.save();
          } finally{
            if (!locked) template.cancel();
          }
    }

    public void updateSelectionList(SelectionList select, String[] items)
        throws DataException
    {
        boolean locked = select.amEditing();
        try
        {
            if (!locked) select.edit();
            List itemList = makeEnumItemList(select, items);
            select.setItemList(itemList);
            select.save();
        }
        finally {
            if (!locked) select.cancel();
        }
    }

    //----------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------
    public List createPropertyList(ContentType type,
                                    String[] propertyNames,
                                    Object[] propertyTypes,
                                    String[] propertyDescriptions)
        throws DataException
    {
        return typeToolbox.createPropertyList( type, propertyNames, propertyTypes, propertyDescriptions);
    }

    public List updatePropertyList(ContentType type,
                                    String[] propertyNames,
                                    Object[] propertyTypes,
                                    String[] propertyDescriptions)
        throws DataException
    {
        return typeToolbox.updatePropertyList(type, propertyNames,propertyTypes, propertyDescriptions);
    }

    public List mergePropertyList(ContentType type,
                                    String[] propertyNames,
                                    Object[] propertyTypes,
                                    String[] propertyDescriptions)
        throws DataException
    {
        return typeToolbox.mergePropertyList(type, propertyNames,propertyTypes, propertyDescriptions);
    }

    public List createFamilyList(String[] familyNames)
            throws DataException
    {
        // Returns null, not an empty list, when no names are given.
        List familyList = null;

        if (familyNames != null)
        {
            familyList = new ArrayList();

            for (int i = 0; i < familyNames.length; i++)
            {
                Family family = makeFamily(familyNames[i]);
                familyList.add(family);
            }

            return familyList;
        }

        return familyList;
    }

    /**
     * Prints to the given writer all problems associated with a given template.
     */
    public boolean printTemplateProblems(Template template,
                                         Writer out)
            throws DataException,
                   IOException
    {
        return printTemplateProblems(template, out, -1);
    }

    /**
     * Prints to the given writer all problems associated with a given template.
     * If margin >= 0 then the search text for the error is printed also, and the
     * length of that search text is the margin doubled,
     * plus the length of the error text.
     */
    public boolean printTemplateProblems(Template template,
                                         Writer out,
                                         int margin)
            throws DataException,
                   IOException
    {
        // The cast assumes getProblems returns a List.
        List problems = (List)template.getProblems(0);
        boolean result = false;
        String templateText = template.getText();
        for (Iterator iter = problems.iterator(); iter.hasNext(); )
        {
            // True once any problem has been written, so the return value means "the template has
            // problems".
            result = true;
            TemplateProblem prob = (TemplateProblem)iter.next();
            out.write("problem: " + prob + "\n");
            if (margin >= 0)
            {
                Span problemSpan = prob.getSpan();
                // With margin 10 and a problem at 50..55, context 40..50 and 55..65 is printed
                // around ">>>"..."<<<". Begin can go negative here, so it rests on Span.ofString
                // handling out-of-range bounds.
                Span previewSpan = new Span(problemSpan.getBeginIndex() - margin,
                            problemSpan.getBeginIndex());
                Span postviewSpan = new Span(problemSpan.getEndIndex(),
                            problemSpan.getEndIndex() + margin);
                out.write(previewSpan.ofString(templateText) +
                    ">>>" + problemSpan.ofString(templateText) + "<<<" +
                    postviewSpan.ofString(templateText) + "\n");
            }
        }

        out.flush();
        return result;
    }

    public DataAccessApi getApi()
    {
      return daApi;
    }

  /**
   * Get the site that was obtained (or created) in the constructor.
   */
    public Site getSite()
  {
    return site;
  }

    /**
     * Get root folder of site that was obtained in the constructor
     */
    public Folder getRootFolder()
    {
        return rootFolder;
    }

    //----------------------------------------------------------------------
    // Auto Preview
    //----------------------------------------------------------------------
    /**
     * Determine whether the object can be automatically previewed.
     */
    public static boolean isAutoPreviewable(Object object)
    {
        boolean publishable = false;

        try
        {
            if (object instanceof Folder)
            {
                publishable = true;
            }
            else
            if (object instanceof ContentItem)
            {
                ContentItem item = (ContentItem)object;
                ContentType type = (ContentType)item.getType();

                // Besides folders, only items of the system image type are previewable; any
                // failure while checking counts as not previewable.
                publishable = type.isSystemImageType();
            }
        }
        catch (Throwable x)
        {
            // do nothing...the object is not previewable
        }

        return publishable;
    }

    /**
     * Invokes a preview operation on the given object in the background,
     * if auto preview is enabled and the object is previewable.
     */
    public static void doAutoPreview(final Object object)
    {
        try
        {

            // do nothing if disabled or not previewable.
            if (!autoPreviewEnabled || !isAutoPreviewable(object))
            {
                return;
            }

            // pick an appropriate threadpool
            ThreadPool threadPool =
                object instanceof Folder
                    ? ContentSystem.getLengthyOperationThreadPool()
                    : ContentSystem.getShortOperationThreadPool();

            // runner task
            Runnable task = new Runnable()
            {
                // These fields are captured on the calling thread when the task is built, so the
                // worker runs with the caller's context, publisher and log.
                UserContext context = ContentSystem.cloneInstance();
                Publisher publisher = ContentSystem.getPublisher();
                PrintStream log = ContentSystem.out;
                // Assumes every previewable object is Siteable; if not, the ClassCastException
                // reaches the caller through the outer catch.
                Site site = ((Siteable)object).getSite();
                
                public void run()
                {
                    try
                    {
                        ContentSystem.setInstance(context);
                        Unique.Id id = ((Unique)object).getUniqueId();
                        // The object is fetched again by id so the worker works on a fresh copy
                        // and not on the caller's instance.
                        preview(site.getUniqueObject(id));
                    }
                    catch (Throwable x)
                    {
                        // do nothing...we're just running a preview
                    }
                }

                /**
                 * Propagates preview operations through hierarchies of publishable
                 * data.
                 */
                private void preview(Object object)
                    throws Throwable
                {
                    if (object instanceof Folder)
                    {
                        Folder folder = (Folder)object;

                        for (Iterator children = folder.getContents(); children.hasNext(); )
                        {
                            Object next = children.next();
                            if (isAutoPreviewable(next))
                            {
                                // Recurses into subfolders too, since folders are always
                                // previewable.
                                preview(next);
                            }
                        }
                    }
                    else
                    {
                        publisher.preview((Publishable)object, log);
                    }
                }
            };

            // fire and forget
            try
            {
                // A full queue only logs an error; the preview is dropped.
                threadPool.run(task);
            }
            catch (TaskQueueOverflowException x)
            {
                ContentSystem.err.println("Auto preview failed: task queue is full");
            }
        }
        catch (Throwable x)
        {
            // pass any failure on to the caller unchanged
            throw sneakyThrow(x);
        }
    }

    //----------------------------------------------------------------------

    private void init(Site site)
            throws DataException
    {
        // All toolboxes come from the same site as rootFolder; every constructor must call this
        // after setting site.
        rootFolder = site.getRootFolder();

        typeToolbox = site.getContentTypeToolbox();
        itemToolbox = site.getContentItemToolbox();
        templateToolbox = site.getTemplateToolbox();
        selectionListToolbox = site.getSelectionListToolbox();
        accountToolbox = site.getAccountToolbox();
    }

    //----------------------------------------------------------------------
    // class loading convenience
    //----------------------------------------------------------------------

	// elements to support class loading
	static Class contentItemClass;
	static Class folderClass;

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns a missing class into an Error so callers need not handle a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// The unchecked cast is erased, so any Throwable is thrown as is; the declared return
		// value is never produced.
		throw (T) thrown;
	}

	//----------------------------------------------------------------------
}
