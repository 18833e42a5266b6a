package com.lansadex.content.publish.mt;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.AuthenticatedLocator;
import com.lansadex.content.publish.BasicLocator;
import com.lansadex.content.publish.Locator;
import com.lansadex.content.publish.LocatorGenerator;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.template.impl.FilePropertyValueDossier;
import com.lansadex.content.util.file.FileUtilities;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Subclasses choose only the detail getter, publish or preview; the naming and path rules are
 * shared.
 */
public abstract class V5LocatorGenerator implements LocatorGenerator
{
    /**
     * The root of the returned locator comes from the detail's getBrowserLocation; building a new
     * Generator keeps its per-call fields off this instance.
     */
    public Locator generateBrowseLocator(Object target, Map context)
    {
        return (new Generator()).generateBrowseLocator(target, context);
    }
    
    /**
     * Identical to the browse case, except that the root comes from getTargetLocation.
     */
    public Locator generateTransferLocator(Object target, Map context)
    {
        return (new Generator()).generateTransferLocator(target, context);
    }
    
    /**
     * Must return a public no-argument method of PublishingTarget that yields a
     * PublishingTarget.Detail; it is invoked reflectively on every request.
     */
    protected abstract Method getDetailMethod();
    
    //  -----
    //  setup
    //  -----

    protected static Method initMethod(Class targetClass, String methodName)
    {
        // Matches only a public method with no parameters, inherited ones included. A miss throws
        // ContentRuntimeException, which during static initialization surfaces as
        // ExceptionInInitializerError.
        try
        {
            return targetClass.getMethod(methodName);
        }
        catch (NoSuchMethodException e)
        {
            throw new ContentRuntimeException("initializing", e);
        }
    }
    
    /**
     * Static initialization runs in textual order, so this block must stay above browseMethod and
     * transferMethod, which read publishingTargetDetailClass.
     */
    static
    {
        if (null == V5LocatorGenerator.publishingTargetDetailClass) publishingTargetDetailClass = classForName("com.lansadex.content.data.PublishingTarget$Detail");
    }

    /**
     * Looked up once per class load; one of them is stored per call and invoked on the Detail to
     * get the root location string.
     */
    private static final Method
        browseMethod = initMethod(V5LocatorGenerator.publishingTargetDetailClass, "getBrowserLocation"),
        transferMethod = initMethod(V5LocatorGenerator.publishingTargetDetailClass, "getTargetLocation");

    /**
     * Shared empty argument array for the reflective calls.
     */
    private static final Object[] emptyArgs = new Object[0];
    private static final UndefinedException theUndefinedException = new UndefinedException();

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError with the same message, so the
     * lookup can run inside static initializers.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static class UndefinedException extends ContentRuntimeException { }

    //  ---------
    //  Generator
    //  ---------
    
    // Generator instances hold per-call state (context, destination method),
    // so a fresh one is created for each call

    private class Generator implements LocatorGenerator
    {
        /**
         * destinationMethod is read by generateLocator, so it must be assigned first; synchronized
         * keeps the assignment and the use together on this instance.
         */
        public synchronized Locator generateBrowseLocator(Object target, Map context)
        {
            this.destinationMethod = browseMethod;
            return generateLocator(target, context);
        }
        
        public synchronized Locator generateTransferLocator(Object target, Map context)
        {
            this.destinationMethod = transferMethod;
            return generateLocator(target, context);
        }
        
        /**
         * Handles a ContentItem, a PropertyReference, a FilePropertyValueDossier (converted to a
         * PropertyReference first), or a Folder; any other type throws ContentRuntimeException,
         * and a DataException is wrapped in one.
         */
        private Locator generateLocator(Object target, Map context)
        {
            try
            {
                this.context = context;

                ContextHelper.getLog(context);

                //  normalize to a ContentItem and a decoration
                //  string to allow us to create property-specific
                //  locations
                ContentItem contentItem;
                boolean isSystemContentType = false;
                boolean isRootFolder = false;
                String indexDecoration = "";
                String propertyFilenameExtension = "";
                boolean isProperty = false;
                int propertyIndex = 0;
                // The dossier becomes a PropertyReference on its item and index, so one branch
                // serves both inputs.
                if (target instanceof FilePropertyValueDossier) {
                    FilePropertyValueDossier dossier = (FilePropertyValueDossier)target;
                    PropertyReference refHandle = new PropertyReference(dossier.item, dossier.index);
                    target = refHandle;
                }
                Folderable targetFolder;
                contentItem = null;
                Folder rootFolder = null;
                // ContentItem is tested before Folder, so an object matching both takes the item
                // path. contentItem stays null only in the folder branch.
                if (target instanceof ContentItem)
                {
                    contentItem = (ContentItem)target;
                    DataType itemType = contentItem.getType();
                    isSystemContentType = itemType instanceof StructuredType && ((StructuredType)itemType).isSystemType();
                    // The item itself serves as the Folderable whose path and publishing target
                    // are looked up below.
                    targetFolder = contentItem;
                }
                else if (target instanceof PropertyReference)
                {
                    isProperty = true;
                    PropertyReference propertyHandle = (PropertyReference)target;
                    contentItem = propertyHandle.getContentItem();
                    targetFolder = contentItem;
                    propertyIndex = propertyHandle.getPropertyIndex();
                    // Only a FilePropertyValue yields an extension, taken from the last dot on:
                    // a.b.png gives .png. Other values leave it empty, so the property file is
                    // published without an extension.
                    Object value = contentItem.getPropertyValue(propertyIndex);
                    if (value instanceof FilePropertyValue) {
                        FilePropertyValue fileValue = (FilePropertyValue)value;
                        String name = fileValue.getName();
                        // take the extension of the file name, including the dot
                        int extensionIndex = name.lastIndexOf('.');
                        if (0<=extensionIndex) {
                            propertyFilenameExtension = name.substring(extensionIndex);
                        }
                    }
                }
                else if (target instanceof Folder)
                {
                    // A folder target skips every item-specific step below and resolves to a
                    // directory location.
                    rootFolder = (Folder)target;
                    targetFolder = rootFolder;
                    isRootFolder = true;
                }
                else throw new ContentRuntimeException("can't generate locator for type: "+target.getClass());

                // The object's own path, compared below against the publishing target folder's
                // path in deep mode.
                String contentFolderPath = targetFolder.getPath("/");

                //  bootstrap a publishing target from the target folder
                PublishingTarget publishingTarget = MtUtility.getPublishingTarget(targetFolder);
                // The publishing target's folder path is the prefix that must be removed to get
                // relativePath.
                Folder publishingTargetFolder = publishingTarget.getFolder();
                String targetFolderPath = publishingTargetFolder.getPath("/");

                String targetRoot = "";
                PublishingTarget.Detail targetDetail = null;
                try {
                    // The detail getter picks publish or preview, and destinationMethod picks the
                    // browser or target location. Any failure is wrapped, including a null detail,
                    // because invoking an instance method on null throws NullPointerException;
                    // past this block targetDetail is non-null.
                    targetDetail = (PublishingTarget.Detail)getDetailMethod().invoke(publishingTarget,emptyArgs);
                    // PublishingTarget.Detail.getBrowserLocation or getTargetLocation
                    targetRoot = (String)destinationMethod.invoke(targetDetail,emptyArgs);
               } catch (Exception e) {
                    throw new ContentRuntimeException("accessing publishing target",e);
    	    	}

               //  based on the publishing doctrine and the pathname...

               //  relativePath is the object's folder path below the publishing
               //  target folder (hierarchical publishing only)
               String relativePath = "";
               // Flat mode places files directly under the root and appends the unique id to
               // name-derived base names; deep mode keeps the folder hierarchy.
               boolean useFlatDirectory = publishingTarget.useFlat();
               boolean useDeepDirectory = !useFlatDirectory;

               if (useDeepDirectory)
               {
                   // If getPath gives /site/news and the target folder is /site, relativePath
                   // becomes /news; a path not starting with the target folder path is rejected.
                   if (!contentFolderPath.startsWith(targetFolderPath)) throw new ContentRuntimeException("path mismatch");
                   relativePath = contentFolderPath.substring(targetFolderPath.length());
               }

               String fileLocation;
               // For a folder, fileLocation stays empty, so the locator is the root plus the
               // relative path only.
               if (isRootFolder) {
                   // a folder has no file name of its own
                   fileLocation = "";
               } else {
                   // dig out the relevant pieces of the ContentItem metadata
                   String directivePathRoot = contentItem.getTarget();
                   // A null directive target is treated as empty, which selects the name-derived
                   // base name below.
                   if (null == directivePathRoot) directivePathRoot = "";
                   {
                       // Cuts from the last dot onward, so news/today.htm gives news/today; a
                       // string with no dot is kept.
                       int lastPathChar = directivePathRoot.lastIndexOf('.');
                       if (0 <= lastPathChar) directivePathRoot = directivePathRoot.substring(0, lastPathChar);    //  strip the extension
                   }
                   // The unique id is used only in flat mode, to tell apart items that share a
                   // name.
                   String uidString = contentItem.getUniqueId().uniqueString();
                   String contentItemName = contentItem.getName();

                   //  contentItemName may range from *.* to patterns
                   //  lacking a dot, e.g. file.ext  fullnameroot..full
                   //  contentItemNameRoot and contentItemExtensionRoot contain the parsing
                   //   of this, split at the last dot
                   String contentItemNameRoot = contentItemName;
                   String contentItemExtensionRoot = "";
                   {
                       // report.pdf splits into root report and extension .pdf; a name without a
                       // dot keeps an empty extension.
                       int lastPathChar = contentItemName.lastIndexOf('.');
                       if (0 <= lastPathChar) {
                           contentItemNameRoot = contentItemName.substring(0, lastPathChar);
                           contentItemExtensionRoot = contentItemName.substring(lastPathChar);    //  include the dot
                       }
                   }

                   String baseName = directivePathRoot;
                   // A present directive target is used unchanged, with no suffixes. Otherwise
                   // name report.pdf in flat mode with uid abc and property 2 gives report_abc_2,
                   // and a system type appends .pdf.
                   if (0 == directivePathRoot.length()) {
                       baseName = contentItemNameRoot;
                       if (useFlatDirectory) baseName += "_" + uidString;
                       if (isProperty) baseName += "_" + propertyIndex;
                       if (isSystemContentType) baseName += contentItemExtensionRoot;
                   }

                   String familyDecoration = "";
                   // A suffix such as _fr is added only for a context family with a non-empty name
                   // that differs from the item's inherited default family.
                   if (!isSystemContentType) {
                       Family family = (Family) ContextHelper.getTyped(context, Family.class);
                       Family defaultFamily = (Family) contentItem.getInheritedKeyedAttribute(AttributeKeys.DEFAULT_FAMILY);
                       if ((null != family) && !"".equals(family.getFamilyName()) && !family.equals(defaultFamily)) {
                           familyDecoration = "_" + family.getFamilyName();
                       }
                   }

                   // system content types keep their native extension, without template decoration
                   String extensionDecoration = "";
                   // System-typed items skip this block and keep only the extension already placed
                   // in baseName.
                   if (!isSystemContentType) {
                       String dot = "";
                       Template template = (Template) ContextHelper.getTyped(context, Template.class);
                       if (null != template) {
                           dot = template.getExtension();
                           // do not permit null
                           if (null == dot) dot = "";
                       }
                       // The extension comes from the property file for properties, then from a
                       // non-empty template extension, then from the PublishingFileExtension
                       // system property, defaulting to .html.
                       if (isProperty) {
                           extensionDecoration = propertyFilenameExtension;
                       } else if (0 < dot.length()) {
                           extensionDecoration = dot;
                       } else {
                           extensionDecoration = ContentSystem.getProperty("PublishingFileExtension", ".html");
                       }
                   }
                   // For example, report_abc_2 + _fr + .png gives report_abc_2_fr.png.
                   String publishingFileName = baseName + familyDecoration + extensionDecoration;

                   fileLocation = publishingFileName;
               } // if !rootFolder
                //  now we build up the locator (file, ftp or persistent storage)
                String publishLocation = FileUtilities.concatPaths(targetRoot, FileUtilities.cleanupPath(FileUtilities.concatPaths(relativePath, fileLocation)));
                //  The next step is to build up the correct Locator (ftp is a special case)
                Locator constructedLocator = null;
                if (publishLocation.startsWith("ftp://"))
                {
                    String username = targetDetail.getUsername();
                    String password = targetDetail.getPassword();

                    constructedLocator = new AuthenticatedLocator(publishLocation, username, password);
                }
                else    //  assume file (or persistent storage)
                {
                    constructedLocator = new BasicLocator(publishLocation);
                }

                return constructedLocator;
            }
            catch (DataException e)
            {
                // Callers see data-layer failures only as unchecked ContentRuntimeException.
                throw new ContentRuntimeException("generating location", e);
            }
        }

        private Map context;                                                          
        private Method destinationMethod;

    }
    
    /**
     * Generator whose roots come from the publishing target's getPublishDetail.
     */
    public static class Publish extends V5LocatorGenerator
    {
    	protected Method getDetailMethod()
    	{
    		return theDetailMethod;
    	}
 
    	private static final Method theDetailMethod;

        /**
         * Must precede the next static block, which passes publishingTargetClass to initMethod.
         * Initializing this subclass first initializes V5LocatorGenerator, so browseMethod and
         * transferMethod already exist.
         */
        static
        {
            if (null == publishingTargetClass) publishingTargetClass = classForName("com.lansadex.content.data.PublishingTarget");
        }
    	
    	static
    	{
    		theDetailMethod = initMethod(publishingTargetClass, "getPublishDetail");
       }
     }

    /**
     * Generator whose roots come from getPreviewDetail; otherwise the same as Publish.
     */
    public static class Preview extends V5LocatorGenerator
    {
    	protected Method getDetailMethod()
    	{
    		return theDetailMethod;
    	}
 
    	private static final Method theDetailMethod;

        /**
         * Sets publishingTargetClass if no earlier initialization did, before the lookup in the
         * block below.
         */
        static
        {
            if (null == publishingTargetClass) publishingTargetClass = classForName("com.lansadex.content.data.PublishingTarget");
        }
   	
    	static
    	{
    		theDetailMethod = initMethod(publishingTargetClass, "getPreviewDetail");
       }
     }

    /**
     * Declared without initializers, so this line does not overwrite values that earlier static
     * blocks assigned during class initialization.
     */
    static Class publishingTargetClass, publishingTargetDetailClass, familyClass, templateClass;
}
