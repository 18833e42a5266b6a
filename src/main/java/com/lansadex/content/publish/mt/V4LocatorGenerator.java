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
 * Subclasses decide only which detail, publish or preview, is read from the publishing target; the
 * whole naming and path logic is shared.
 */
public abstract class V4LocatorGenerator implements LocatorGenerator
{
    /**
     * The root of the returned locator comes from the detail's getBrowserLocation; building a new
     * Generator keeps its per-call fields off this shared instance.
     */
    public Locator generateBrowseLocator(Object target, Map context)
    {
        return (new Generator()).generateBrowseLocator(target, context);
    }
    
    /**
     * Same path as the browse case, except that the root comes from getTargetLocation.
     */
    public Locator generateTransferLocator(Object target, Map context)
    {
        return (new Generator()).generateTransferLocator(target, context);
    }
    
    /**
     * Must return a public no-argument method of PublishingTarget whose result is a
     * PublishingTarget.Detail; it is invoked reflectively on every locator request.
     */
    protected abstract Method getDetailMethod();
    
    //  -----
    //  setup
    //  -----

    protected static Method initMethod(Class targetClass, String methodName)
    {
        // getMethod with no parameter types matches only a public no-argument method, inherited
        // ones included. A missing method becomes ContentRuntimeException, and when that is thrown
        // from a static initializer it surfaces as ExceptionInInitializerError.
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
     * Static initializers run in textual order, so this block must stay above browseMethod and
     * transferMethod, which read publishingTargetDetailClass. The null check keeps a value that
     * was already assigned.
     */
    static
    {
        if (null == V4LocatorGenerator.publishingTargetDetailClass) publishingTargetDetailClass = classForName("com.lansadex.content.data.PublishingTarget$Detail");
    }

    /**
     * Resolved once when the class loads. The entry points store one of these in the Generator,
     * and it is invoked on the Detail to obtain the root location string.
     */
    private static final Method
        browseMethod = initMethod(V4LocatorGenerator.publishingTargetDetailClass, "getBrowserLocation"),
        transferMethod = initMethod(V4LocatorGenerator.publishingTargetDetailClass, "getTargetLocation");

    /**
     * Shared argument array for the reflective no-argument calls.
     */
    private static final Object[] emptyArgs = new Object[0];
    private static final UndefinedException theUndefinedException = new UndefinedException();

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError with the same message, so
     * the lookup can be used inside static initializers.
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
         * destinationMethod must be assigned before generateLocator runs, because that method
         * reads it to pick the root; synchronized keeps the assignment and the use together on
         * this instance.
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
         * Accepts a ContentItem, a PropertyReference, or a FilePropertyValueDossier, which is
         * first turned into a PropertyReference. Any other type throws ContentRuntimeException,
         * and a DataException from the data layer is wrapped in one as well.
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
                String indexDecoration = "";
                String propertyFilenameExtension = "";
                boolean isProperty = false;
                int propertyIndex = 0;
                // The dossier is rewritten as a PropertyReference on its item and index, so the
                // property branch below handles both kinds of input.
                if (target instanceof FilePropertyValueDossier){
                    FilePropertyValueDossier dossier = (FilePropertyValueDossier)target;
                    PropertyReference refHandle = new PropertyReference(dossier.item, dossier.index);
                    target = refHandle;
                    }
                // An item whose type is a system StructuredType keeps its own extension in the
                // name, and no family or template decoration is added to it later.
                if (target instanceof ContentItem)
                {
                    contentItem = (ContentItem)target;
                    DataType itemType = contentItem.getType();
                    isSystemContentType = itemType instanceof StructuredType && ((StructuredType)itemType).isSystemType();
                }
                else if (target instanceof PropertyReference)
                {
                    isProperty = true;
                    PropertyReference propertyHandle = (PropertyReference)target;
                    contentItem = propertyHandle.getContentItem();
                    propertyIndex = propertyHandle.getPropertyIndex();
                    // Only a FilePropertyValue contributes an extension, taken from the last dot
                    // on: photo.large.png gives .png. Any other value leaves
                    // propertyFilenameExtension empty, so the published property file gets no
                    // extension.
                    Object value = contentItem.getPropertyValue(propertyIndex);
                    if (value instanceof FilePropertyValue)
                    {
                        FilePropertyValue fileValue = (FilePropertyValue)value;
                        String name = fileValue.getName();
                        // take the extension of the file name, including the dot
                        int extensionIndex = name.lastIndexOf('.');
                        if (0<=extensionIndex) {
                            propertyFilenameExtension = name.substring(extensionIndex);
                        }
                    }
                }
                else throw new ContentRuntimeException("can't generate locator for type: "+target.getClass());

                //  dig out the relevant pieces of the ContentItem metadata
                String contentFolderPath = contentItem.getPath("/");
                // A null directive target is treated as empty, which selects the name-derived base
                // name further down.
                String directivePathRoot = contentItem.getTarget();
                if (null == directivePathRoot) directivePathRoot = "";
                {
                    // Cuts from the last dot onward, so news/today.htm becomes news/today; a
                    // string with no dot is kept whole.
                    int lastPathChar = directivePathRoot.lastIndexOf('.');
                    if (0 <= lastPathChar) directivePathRoot = directivePathRoot.substring(0, lastPathChar);    //  strip the extension
                }
                String uidString = contentItem.getUniqueId().uniqueString();
                String contentItemName = contentItem.getName();

                //  contentItemName may range from *.* to patterns
                //  lacking a dot, e.g. file.ext  fullnameroot..full
                //  contentItemNameRoot and contentItemExtensionRoot contain the parsing
                //   of this, split at the last dot
                String contentItemNameRoot = contentItemName;
                String contentItemExtensionRoot = "";
                {
                    // report.pdf splits into root report and extension .pdf, while a name with no
                    // dot keeps the whole name as root and an empty extension.
                    int lastPathChar = contentItemName.lastIndexOf('.');
                    if (0 <= lastPathChar) {
                        contentItemNameRoot = contentItemName.substring(0,lastPathChar);
                        contentItemExtensionRoot = contentItemName.substring(lastPathChar);    //  include the dot
                    }
                }

                //  bootstrap a publishing target from the content item
                PublishingTarget publishingTarget = MtUtility.getPublishingTarget(contentItem);
                // The publishing target's folder path is the prefix that the item's path must
                // begin with in deep mode.
                Folder publishingTargetFolder = publishingTarget.getFolder();
                String targetFolderPath = publishingTargetFolder.getPath("/");

                String targetRoot = "";
                 PublishingTarget.Detail targetDetail = null;
                try {
            		// The subclass's getter picks the publish or preview detail, and
            		// destinationMethod then picks the browser or target location. Any failure is
            		// wrapped, including a null detail, because invoking an instance method on
            		// null throws NullPointerException; targetDetail is therefore non-null after
            		// this block.
            		targetDetail = (PublishingTarget.Detail)getDetailMethod().invoke(publishingTarget,emptyArgs);
            		// PublishingTarget.Detail.getBrowserLocation or getTargetLocation
            		targetRoot = (String)destinationMethod.invoke(targetDetail,emptyArgs);
               } catch (Exception e) {
                    throw new ContentRuntimeException("accessing publishing target",e);
    	    	}

               //  based on the publishing doctrine and the pathname...

               //  relativePath is the item's folder path below the publishing
               //  target folder (hierarchical publishing only)
               String relativePath = "";
               // Flat mode puts files directly under the root and appends the unique id to
               // name-derived base names; deep mode reproduces the folder hierarchy below the
               // target folder.
               boolean useFlatDirectory = publishingTarget.useFlat();
               boolean useDeepDirectory = !useFlatDirectory;

               if (useDeepDirectory)
                   {
                   // If getPath gives /site/news and the target folder is /site, relativePath
                   // becomes /news; a path that does not start with the target folder path is
                   // rejected.
                   if (!contentFolderPath.startsWith(targetFolderPath)) throw new ContentRuntimeException("path mismatch");
                   relativePath = contentFolderPath.substring(targetFolderPath.length());
                   }

               String baseName = directivePathRoot;
               // When a directive target exists it is used as the base name as is, with none of
               // these suffixes. Without one, name report.pdf in flat mode with uid abc and
               // property 2 gives report_abc_2, and a system type would then append .pdf.
               if (0 == directivePathRoot.length()){
                   baseName = contentItemNameRoot;
                   if (useFlatDirectory) baseName += "_"+uidString;
                   if (isProperty) baseName += "_"+propertyIndex;
                   if(isSystemContentType) baseName += contentItemExtensionRoot;
                   }

                String familyDecoration = "";
                // A family suffix such as _fr is added only when the context holds a family with a
                // non-empty name that differs from the item's inherited default family.
                if (!isSystemContentType) {
                    Family family = (Family) ContextHelper.getTyped(context, Family.class);
                    Family defaultFamily = (Family) contentItem.getInheritedKeyedAttribute(AttributeKeys.DEFAULT_FAMILY);
                    if ((null != family) && !"".equals(family.getFamilyName()) && !family.equals(defaultFamily)) {
                        familyDecoration = "_" + family.getFamilyName();
                    }
                }

                // system content types keep their native extension, without template decoration
                String extensionDecoration = "";
                if (!isSystemContentType) {
                    String dot = "";
                    Template template = (Template) ContextHelper.getTyped(context, Template.class);
                    if (null != template) {
                        dot = template.getExtension();
                    }
                    // The extension comes from the property file's extension for properties,
                    // otherwise from a non-empty template extension, otherwise from the
                    // PublishingFileExtension system property, which defaults to .html.
                    if (isProperty) {
                    extensionDecoration = propertyFilenameExtension;
                } else if (0 < dot.length()){
                        extensionDecoration = dot;
                    } else {
                        extensionDecoration = ContentSystem.getProperty("PublishingFileExtension", ".html");
                    }
                }

                // For example, report_abc_2 + _fr + .png gives report_abc_2_fr.png.
                String publishingFileName = baseName + familyDecoration + extensionDecoration;

                //  now we build up the locator (file, ftp or persistent storage)
                String publishLocation = FileUtilities.concatPaths(new String[]{targetRoot,relativePath,publishingFileName});
                // The joined root, relative path and file name are passed through cleanupPath as a
                // single string.
                publishLocation = FileUtilities.cleanupPath(publishLocation);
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
                // Data-layer failures reach callers only as unchecked ContentRuntimeException.
                throw new ContentRuntimeException("generating location", e);
            }
        }

        private Map context;                                                          
        private Method destinationMethod;

    }
    
    /**
     * Generator whose roots come from the publishing target's getPublishDetail.
     */
    public static class Publish extends V4LocatorGenerator
    {
    	protected Method getDetailMethod()
    	{
    		return theDetailMethod;
    	}
 
    	private static final Method theDetailMethod;

        /**
         * Runs before the next static block, so publishingTargetClass is set before initMethod
         * reads it. Initializing this subclass first initializes V4LocatorGenerator, so
         * browseMethod and transferMethod are ready as well.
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
     * Generator whose roots come from the publishing target's getPreviewDetail; otherwise
     * identical to Publish.
     */
    public static class Preview extends V4LocatorGenerator
    {
    	protected Method getDetailMethod()
    	{
    		return theDetailMethod;
    	}
 
    	private static final Method theDetailMethod;

        /**
         * Must precede the block below, which passes publishingTargetClass to initMethod.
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
     * These fields have no initializer, so this declaration does not overwrite values that the
     * static blocks above assigned earlier during class initialization.
     */
    static Class publishingTargetClass, publishingTargetDetailClass, familyClass, templateClass;
}
