/*
 * Evaluates template-language primitives: attribute reads, variables and function calls made by
 * templates against content items, folders, file properties, strings and lists. The constructor
 * builds a chain of evaluator stages: a content-item property evaluator, a rejector for member
 * access on nonexistent values, a HandlerManager that maps symbols such as name, length, sort,
 * filter and replace to HandlerMethods, and a constant lookup. Every handler takes the same four
 * arguments (target, symbol, parameters, context), and which of target and parameters is null
 * tells an attribute, a variable and a function apart. Handlers read collaborators such as Site,
 * Template, Evaluator, Locale, location generators and reference-tracking sets from the shared
 * context map. A single instance is built when the class loads and is handed out by getInstance.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextHelper;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementComparatorByName;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFolderNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.ContentItemPropertyEvaluator;
import com.lansadex.content.publish.LocatorGenerator;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.publish.base.LocationGenerator;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.template.hpslang.parse.Exprnode;
import com.lansadex.content.template.hpslang.parse.HpsExpr;
import com.lansadex.content.template.hpslang.parse.Hpsnode;
import com.lansadex.content.template.hpslang.parse.HpsnodeImpl;
import com.lansadex.content.template.hpslang.parse.StringCharStream;
import com.lansadex.content.util.file.FileUtilities;
import com.lansadex.util.evaluator.Evaluator;
import com.lansadex.util.evaluator.EvaluatorFactory;
import com.lansadex.util.evaluator.HandlerManager;
import com.lansadex.util.evaluator.LookupEvaluator;
import com.lansadex.util.evaluator.SequencedEvaluatorBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides primitive support for a base set of Template capability.
 * <P/>
 * General template-related functions, methods and attributes.
 * 
 * @see SpecialValue
 * @see com.lansadex.content.data.util.ContentItemPropertyEvaluator
 */
public class GlobalEvaluator extends SequencedEvaluatorBase
{
    /**
     * Handler methods registered for the template symbols.
     */
    public static class HandlerMethods
    {
        /**
         * Usage strings are appended to argument errors so template authors see the accepted call
         * shapes; the four forms in SORT_USAGE match the branches on parameter count and type in
         * collectionSort.
         */
        private static final String SORT_USAGE = "Usage: sort(list) | sort(list, boolean) | sort(list, string) | sort(list, string, boolean)";
        private static final String TRANSFORM_USAGE = "Usage: transform(string, string, string)";
        private static final String REPLACE_USAGE = "Usage: replace(string, string, string)";
        private static final String FILTER_USAGE = "Usage: filter(list, string)";
        private static final String ENCODE_USAGE = "Usage: encode(string)";
        private static final String JOIN_USAGE = "Usage: join(list, list, list*)";

        /**
         * Prefixes joined to a usage string, e.g. MISSING_ARGS + FILTER_USAGE yields "Missing
         * argument(s) - Usage: filter(list, string)".
         */
        private static final String INVALID_ARGS = "Invalid argument(s) - ";
        private static final String MISSING_ARGS = "Missing argument(s) - ";		
		
        /**
         * Attribute handlers follow one convention: parameters null and target non-null means the
         * template wrote target.symbol; anything else, such as a call with arguments, is rejected
         * with IllegalArgumentException. The target is cast to the interface the handler needs, so
         * a target of another type fails with ClassCastException at the cast.
         */
        public String nameAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Nameable nameableObject = (Nameable)target;
                try
                {
                    return nameableObject.getName();
                }
                catch (DataException e)
                {
                    // DataException from the data layer is wrapped in TemplateEvaluationException,
                    // and the original exception text is kept in the message.
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Reads the creation date from a Versionable target. It follows the same attribute-only
         * check and DataException wrapping as nameAttribute.
         */
        public Date createdAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Versionable versionableObject = (Versionable)target;
                try
                {
                    return versionableObject.getCreatedDate();
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Returns the creating user's name for a Revision; a revision with no recorded creator
         * gives "" so the template prints nothing instead of failing on a null user.
         */
        public String createdUserAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Revision revisionObject = (Revision)target;
                try
                {
                    AccountUser user = revisionObject.getCreatedUser();
                    if ( user == null ) {
                    	return ("");
                    } else {
                    	return(user.getName());
                    }
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Reads the last-modified date from a Versionable target, with the same attribute-only
         * rule as the created attribute.
         */
        public Date modifiedAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Versionable versionableObject = (Versionable)target;
                try
                {
                    return versionableObject.getModifiedDate();
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Returns the name of the user who last modified the Revision, or "" when none is
         * recorded.
         */
        public String modifiedUserAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Revision revisionObject = (Revision)target;
                try
                {
                    AccountUser user = revisionObject.getModifiedUser();
                    if ( user == null ) {
                    	return ("");
                    } else {
                    	return(user.getName());
                    }
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Reads the publish date from a Publishable target.
         */
        public Date publishedAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Publishable publishableObject = (Publishable)target;
                try
                {
                    return publishableObject.getPublishedDate();
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Returns the name of the publishing user, or "" when the Publishable has no publishing
         * user.
         */
        public String publishedUserAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
            	Publishable publishableObject = (Publishable)target;
                try
                {
                    AccountUser user = publishableObject.getPublishedUser();
                    if ( user == null ) {
                    	return ("");
                    } else {
                    	return(user.getName());
                    }
                }
                catch (DataException e)
                {
                    throw new TemplateEvaluationException("name method caught: "+e);
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Resolves the name attribute for a Family target by returning its family name.
         */
        public String familyNameAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Family family = (Family)target;
                try
                {
                    return family.getFamilyName();
                }
                finally
                {
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Resolves name for a file property: the target is a FilePropertyValueDossier whose value
         * field holds the file, and the file's own name is returned.
         */
        public String fileNameAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                FilePropertyValueDossier file = (FilePropertyValueDossier)target;
                try
                {
                    return file.value.getName();
                }
                finally
                {
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Gives the length attribute for a file property as the stored file's size, read from the
         * dossier's value.
         */
        public long fileLengthAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                FilePropertyValueDossier file = (FilePropertyValueDossier)target;
                try
                {
                    return file.value.getSize();
                }
                finally
                {
                }

            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Gives the length attribute for a String target as its char count, e.g. "abc" gives 3.
         */
        public int stringLengthAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                String s = (String)target;
                return s.length();
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Gives the length attribute for any Collection target as its size.
         */
        public int collectionLengthAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Collection c = (Collection)target;
                return c.size();
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Counts only ContentItem elements of the folder, so a folder holding 3 items and 2
         * subfolders has length 3. A failure while listing the folder becomes a
         * TemplateEvaluationException.
         */
        public long folderLengthAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Folder f = (Folder)target;
                int length = 0;
                try {
                    length = f.getContentList(new FolderElementSelectorByClass(ContentItem.class)).size();
                } catch (DataException e) {
                    throw new TemplateEvaluationException("getting folder length: "+e);
                }
                return length;
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Returns the target's unique id in its string form; a DataException is wrapped as a
         * template evaluation error.
         */
        public String uniqueIdAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Unique u = (Unique)target;
                try {
                    String result = u.getUniqueId().uniqueString();
                    return result;
                } catch (DataException e) {
                    throw new TemplateEvaluationException("getting unique string: "+e);
                }
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Returns the folder's path with "/" as the separator.
         */
        public String folderPathAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Folder f = (Folder)target;
                try {
                    String result = f.getPath("/");
                    return result;
                } catch (DataException e) {
                    throw new TemplateEvaluationException("getting folder path: "+e);
                }
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * Builds a full path for a folderable, named object from its container path plus its own
         * name. The target must be both Folderable and Nameable.
         */
        public String folderablePathAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Folderable f = (Folderable)target;
                Nameable n = (Nameable)target;
                try {
                    String result = f.getPath("/");
                    // A separator is added only when the container path lacks one: container "/a"
                    // and name "b" give "/a/b", and a root path "/" gives "/b" rather than "//b".
                    if ( !result.endsWith("/") ) {
                        result += "/";
                    }
                    result += n.getName();
                    return result;
                } catch (DataException e) {
                    throw new TemplateEvaluationException("getting object path: "+e);
                }
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }


        public int imageHeightAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {

                // Image dimensions come from the dossier's value, which must be an
                // ImagePropertyValue; a plain file property fails at this cast.
                ImagePropertyValue image = (ImagePropertyValue)(((FilePropertyValueDossier)target).value);
                return (image.getHeight());
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }
        public int imageWidthAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {

                // Same unwrapping as the height attribute, returning the image width instead.
                ImagePropertyValue image = (ImagePropertyValue)(((FilePropertyValueDossier)target).value);
                return (image.getWidth());
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }


        /**
         * Produces a browse location for the target and, as a side effect, records the target in
         * whichever reference set the context provides. Recording happens only after the location
         * is produced, so a failed lookup records nothing.
         */
        public String locationAttribute(Object target, String symbol, Object[] parameters, Map context)
        {
            if (null == parameters && null != target) {
                // A LocatorGenerator in the context takes precedence; only when none is present is
                // the LocationGenerator used.
                LocatorGenerator locatorGenerator = (LocatorGenerator)ContextHelper.getTyped(context, LocatorGenerator.class);
                String result;
                try {
                    if (null != locatorGenerator) {
                        result = locatorGenerator.generateBrowseLocator(target, context).getLocatorString();
                    } else {
                        LocationGenerator locationGenerator = (LocationGenerator)ContextHelper.getTypedSafe(context, LocationGenerator.class);
                        result = locationGenerator.generateLocation(target, context);
                    }
                } catch( ContentRuntimeException e ) {
                    // A missing template surfaces as a ContentRuntimeException whose cause is
                    // MissingTemplateException; that case is rethrown as IllegalArgumentException
                    // with the template's message, and any other runtime failure propagates
                    // unchanged.
                    Throwable cause = e.getCause();
                    if (cause instanceof MissingTemplateException){

                        MissingTemplateException mte = (MissingTemplateException)cause;
                        throw new IllegalArgumentException(mte.getMessage());
                    }
                    else{
                        throw e;
                    }
                }
                // File properties are recorded as a PropertyReference built from the owning item
                // and the property index. Nothing is recorded when the REFERENCED_PROPERTIES set
                // is absent from the context.
                if (target instanceof FilePropertyValueDossier) {
                    Set referencedProperties = (Set)context.get(ContextKeys.REFERENCED_PROPERTIES);
                    if (null != referencedProperties) {
                        FilePropertyValueDossier file = (FilePropertyValueDossier)target;
                        referencedProperties.add(new PropertyReference(file.item, file.index));
                    }
                } else if (target instanceof ContentItem) {
                    try {
                        // Content items go into one of two sets chosen by whether the item's
                        // structured type is a system type, so system-defined and user-defined
                        // references are kept apart.
                        Set referencedItems =
                            (Set)context.get(
                                ((StructuredType)((ContentItem)target).getType()).isSystemType()
                                    ? ContextKeys.REFERENCED_SYSTEM_DEFINED_ITEMS
                                    : ContextKeys.REFERENCED_USER_DEFINED_ITEMS
                                );
                        if (null != referencedItems) {
                            referencedItems.add(target);
                        }
                    } catch (DataException e) {
                        // Reading the item's type can throw DataException; it is printed to the
                        // context log before being rethrown as a template evaluation error.
                        e.printStackTrace(ContextHelper.getLog(context));
                        throw new TemplateEvaluationException(
                            "location implementation caught: "+e.getMessage()
                        );
                    }
                }
                return result;
            } else {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * itembypath(path) or itembypath(folder, path): looks up the first ContentItem at the
         * path; see objectByPath for the resolution rules.
         */
        public Object itemByPathFunction(Object target, String symbol, Object[] parameters, Map context)
        {
            return objectByPath(ContentItem.class, target,  symbol, parameters, context);
        }

        /**
         * folderbypath: the same lookup restricted to Folder objects.
         */
        public Object folderByPathFunction(Object target, String symbol, Object[] parameters, Map context)
        {
            return objectByPath(Folder.class, target,  symbol, parameters, context);
        }

        /**
         * templatebypath: finds a Template by path and also requires it to be publishable.
         */
        public Object templateByPathFunction(Object target, String symbol, Object[] parameters, Map context)
        {
          Template template = null;
          try{
	        template = (Template)objectByPath(Template.class, target,  symbol, parameters, context);
	        // A template found but not publishable is treated the same as a missing one.
	        if( template == null || !template.isPublishable() ){
		      	// The path shown in the message is the second parameter when a start folder was
		      	// passed and the first otherwise, mirroring how objectByPath reads its arguments.
		      	throw new PrimitiveFailureException( symbol + ": no such element: '"+ ( (2 == parameters.length) ? (String)parameters[1] : (String)parameters[0] )+ "'");		
	        }
        	return template;
          }catch(DataException e){         
          	return(null);
          }
        }

        /**
         * Shared path lookup for the by-path functions. It must be called as a function (no
         * target, parameters present) and returns the first object of class cls found at the path.
         */
        private Object objectByPath(Class cls, Object target, String symbol, Object[] parameters, Map context)
        {
            if ( target == null && null != parameters )
            {
                Object result = null;

                Site site = (Site)ContextHelper.getTypedSafe(context, Site.class);
                Folder startFolder = null;
                String path;
                // With two parameters the first is the folder that relative paths start from; with
                // one, the only parameter is the path.
                if ( 2 == parameters.length )
                {
                    startFolder = (Folder)parameters[0];
                    path = (String)parameters[1];
                }
                else
                    path = (String)parameters[0];
                // Message prefix, e.g. itembypath("x/y"): , put in front of the error texts below.
                String msg = symbol +"(\""+path+"\"): ";

                // A path is absolute only when it starts with '/'; an empty path counts as
                // relative.
                boolean absolute = (!(0 == path.length()) && '/' == path.charAt(0));
                
                // A relative path with no explicit start folder is resolved from the folder
                // holding the template currently being evaluated.
                if ( startFolder == null && !absolute)
                {
                    Template template = (Template)ContextHelper.getTypedSafe(context, Template.class);
                    try
                    {
                        // If the template's container cannot be read, the DataException is ignored
                        // and startFolder stays null.
                        startFolder = template.getContainer();
                    }
                    catch ( DataException e )
                    {
                    }
                }

                // The path is split into its segments before the site search.
                String[] pathArray = FileUtilities.arrayFromFilePath(path);
                try
                {
                	// Absolute paths are searched from the site root and relative ones from
                	// startFolder; only the first match is used, and an empty result makes
                	// iterator().next() throw NoSuchElementException, which is handled below.
                	if (absolute) 
                	   result = site.findObjectsByAbsolutePath(pathArray, (byte) 3, cls).iterator().next();                    	
                	else
                      result = site.findObjectsByRelativePath(startFolder, pathArray, (byte) 3, cls).iterator().next();
                }
                catch (DataFolderNotFoundException e1)
                {
                    // A missing intermediate folder is reported as a primitive failure naming the
                    // folder.
                    throw new PrimitiveFailureException(msg + "missing folder: "+e1.getMessage());
                }   
                catch (DataException e)
                {
                    // Other data errors are logged to the context log and become template
                    // evaluation errors.
                    e.printStackTrace(ContextHelper.getLog(context));
                    throw new TemplateEvaluationException(msg + "caught: "+e.getMessage());
                }
                catch (NoSuchElementException e)
                {
	             // For a relative path the message shows the full path: start folder "/news" and
	             // path "archive/a" give "/news/archive/a". If the start folder's path cannot be
	             // read, the path as written is shown.
	             String missingPath = path;
	             try{
		            if (!absolute) missingPath = startFolder.getPath("/") + "/" + path;
	             }catch(DataException f){}
        	      throw new PrimitiveFailureException(symbol + ": no such element: '" + missingPath + "'");
               }                     

                return result;
            }
            else
            {
                throw new IllegalArgumentException(symbol  + " must be a function");
            }
        }


        /**
         * objectbyuid(uid): takes exactly one parameter and no target, turns the string into a
         * unique id through the site and fetches that object.
         */
        public Object objectByUidFunction( Object target, String symbol, Object[] parameters, Map context) {

            if (null == target && null != parameters && 1 == parameters.length)
            {
                Object result = null;
                String uid = (String)parameters[0];
                String msg = symbol +"(\""+uid+"\"): ";
                Site site = (Site)ContextHelper.getTypedSafe(context, Site.class);
                try {
                    // makeUniqueId rejects a malformed string with IllegalArgumentException and
                    // getUniqueObject throws DataNotFoundException for a missing object; the catch
                    // clauses below map each case to its own message.
                    result = site.getUniqueObject(site.makeUniqueId(uid));
                } catch( DataNotFoundException e) {
                    // A well-formed uid with no matching object is reported as deleted.
                    throw new PrimitiveFailureException(msg + "object '"+uid+"' was deleted");
                } catch( DataException e) {
                    // Any other data error is logged and wrapped.
                    e.printStackTrace(ContextHelper.getLog(context));
                    throw new TemplateEvaluationException(
                        msg + "caught: "+e.getMessage()
                    );
                } catch( IllegalArgumentException iae){
                    // a malformed uid is rejected when building the unique id
                   throw new PrimitiveFailureException(msg + "uid '"+uid+"' has an invalid format");
                }
                return result;
            } else {
                throw new IllegalArgumentException(symbol  +" must be a function");
            }
        }




        /**
         * Registered as _failure_; any use of that symbol throws a primitive failure, whatever the
         * arguments.
         */
        public int failureVariable(Object target, String symbol, Object[] parameters, Map context)
        {
            throw(new PrimitiveFailureException("test failure"));
        }

        /**
         * folder attribute: returns the container folder of a Folderable target; data errors are
         * logged and include the target and symbol in the message.
         */
        public Folder targetContainerMethod(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Folderable folderable = (Folderable)target;
                Folder result = null;
                try
                {
                    result = folderable.getContainer();
                }
                catch (DataException e)
                {
                    e.printStackTrace(ContextHelper.getLog(context));
                    throw new TemplateEvaluationException("'"+target+"."+symbol+"' caught: "+e.getMessage());
                }
                return result;
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * templates, items and subfolders attributes all go through folderObjects and differ only
         * in the element class they select.
         */
        public ArrayList folderTemplatesMethod(Object target, String symbol, Object[] parameters, Map context)
        {
            return folderObjects(Template.class,  target, symbol, parameters, context);
        }

        public ArrayList folderItemsMethod(Object target, String symbol, Object[] parameters, Map context)
        {
            return folderObjects(ContentItem.class,  target, symbol, parameters, context);
        }

        public ArrayList folderSubfoldersMethod(Object target, String symbol, Object[] parameters, Map context)
        {
            return folderObjects(Folder.class,  target, symbol, parameters, context);
        }

        /**
         * Lists the folder's elements of class cls, sorted by name, keeping only publishable ones.
         * It must be used as an attribute of a Folder.
         */
        public ArrayList folderObjects(Class cls, Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                // The explicit Folder check gives a readable error for non-folder targets instead
                // of a ClassCastException.
                if ( ! (target instanceof Folder))
                {
                    throw new IllegalArgumentException(target + " must be a Folder");
                }
                Folder folder = (Folder)target;
                ArrayList result = null;
                try
                {
                    result = new ArrayList();
                    // The folder does selection by class and ordering by name, so the result is
                    // already name-ordered.
                    Iterator iter = folder.getContentsSelectedSorted(new FolderElementSelectorByClass(cls), new FolderElementComparatorByName());
                    while ( iter.hasNext() )
                    {
                        Publishable item = (Publishable) iter.next();
                        // Every selected element is cast to Publishable, and those reporting
                        // isPublishable() false are left out.
                        if (item.isPublishable()) result.add(item);
                    }
                }
                catch (DataException e)
                {
                    e.printStackTrace(ContextHelper.getLog(context));
                    throw new TemplateEvaluationException("'"+target+"."+symbol+"' caught: "+e.getMessage());
                }
                return result;
            }
            else
            {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * item attribute: returns the target itself, cast to Publishable, so a non-publishable
         * target fails at the cast.
         */
        public Publishable itemMethod(Object target, String symbol, Object[] parameters, Map context)
        {
            if ( null == parameters && null != target )
            {
                Publishable item = (Publishable)target;
                return item;
            } else {
                throw new IllegalArgumentException(symbol + " must be attribute");
            }
        }

        /**
         * now variable: a fresh Date is created at each evaluation, so two uses in one template
         * can differ.
         */
        public Date nowVariable(Object target, String symbol, Object[] parameters, Map context)
        {
            if (null != target || null != parameters)
                throw new IllegalArgumentException(symbol + " must be a variable");
            return new Date();
        }

        /**
         * template_group variable: returns the Family stored in the context.
         */
        public Family familyVariable(Object target, String symbol, Object[] parameters, Map context)
        {
            if (null != target || null != parameters)
                throw new IllegalArgumentException(symbol + " must be a variable");
            return (Family)ContextHelper.getTyped(context, Family.class);
        }

        /**
         * pcs_location variable: returns the ContentServerUrl system property.
         */
        public String serverLocationVariable(Object target, String symbol, Object[] parameters, Map context)
        {
            if (null != target || null != parameters)
                throw new IllegalArgumentException(symbol + " must be a variable");
            return ContentSystem.getProperty("ContentServerUrl");
        }

        /**
         * encode(string): HTML-escapes the string form of its first argument; an enumeration value
         * list is accepted in place of a string.
         */
        public String HTMLEncode(Object target, String symbol, Object[] parameters, Map context)
        {
            if ((null != target) && null == parameters )
                throw new IllegalArgumentException(symbol + " must be a function.");
            // Only the first parameter is used; any further arguments are ignored.
            if ( parameters.length < 1 )
				throw new PrimitiveFailureException(MISSING_ARGS + ENCODE_USAGE);
			if ( !((parameters[0] instanceof String) ||(parameters[0] instanceof EnumerationValueList)))
				throw new PrimitiveFailureException(INVALID_ARGS + ENCODE_USAGE);
			return HtmlText.escape(parameters[0].toString());
        }

        /**
         * translate(str, from, to) maps characters one for one: the character at position i in
         * from becomes the character at position i in to.
         */
        public String StringTranslate(Object target, String symbol, Object[] parameters, Map context)
        {
            if (null != target && null == parameters )
                throw new IllegalArgumentException(symbol + " must be a function of a string");
            if ( parameters.length < 3 )
				throw new PrimitiveFailureException(MISSING_ARGS + TRANSFORM_USAGE);
			if ( !((parameters[0] instanceof String) || (parameters[0] instanceof EnumerationValueList))
			   ||!((parameters[1] instanceof String) ||(parameters[1] instanceof EnumerationValueList))
			   ||!((parameters[2] instanceof String) ||(parameters[2] instanceof EnumerationValueList)) )
				throw new PrimitiveFailureException(INVALID_ARGS + TRANSFORM_USAGE);
			
			String str = parameters[0].toString();
			// from and to are HTML-unescaped first, while str is used as it stands.
			String match = HtmlText.unescape(parameters[1].toString());
			String replace = HtmlText.unescape(parameters[2].toString());
			StringBuffer translated = new StringBuffer(str.length());

			int len = str.length();
			int rlen = replace.length();
			
			// A character found in from beyond the length of to is dropped: translate("abc", "ab",
			// "X") maps a to X, drops b and keeps c, giving "Xc".
			for(int i=0; i<len; i++) {
			    char cur = str.charAt(i);
			    int index = match.indexOf(cur);
			    if(index < 0) { 
			    	translated.append(cur);
			    } else if(index < rlen) {	        
			         translated.append(replace.charAt(index));
			    }
			}
			return translated.toString();
         }

        /**
         * replace(str, match, with): replaces every non-overlapping occurrence of match, scanning
         * left to right; match and with are HTML-unescaped first.
         */
        public String StringReplace(Object target, String symbol, Object[] parameters, Map context)
        {	
            Class[] paramTypes = { String.class, String.class, String.class };
			// Needs at least three arguments, each a String or an enumeration value list, which is
			// converted to a String in place.
			ensureValidateFunction(target, symbol, parameters, paramTypes, 3);

            String str = (String)parameters[0];
            String match = HtmlText.unescape((String)parameters[1]);
            String replace = HtmlText.unescape((String)parameters[2]);
            
            StringBuffer out = new StringBuffer(str.length());
            int index, last = 0;
            
            // an empty match would never advance, so it replaces nothing
            index = match.length() == 0 ? -1 : str.indexOf(match);
            // Trace for replace("a-b-c", "-", "+"): the match at 1 appends "a" and "+", last
            // becomes 2; the match at 3 appends "b" and "+", last becomes 4; no more matches.
            while(index >= 0) {
                if (last != index) out.append(str.substring(last, index));
                out.append(replace);
                last = index + match.length();
                index = str.indexOf(match, last);
            }
            // The text after the last match is then appended, "c" in the trace, giving "a+b+c".
            if ( last < str.length() ) out.append(str.substring(last, str.length()));
            return out.toString();
        }

        /**
         * startswith(str, prefix): String.startsWith, so an empty prefix is always true.
         */
        public boolean StringStartswith(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 2);
            return ((String)parameters[0]).startsWith((String)parameters[1]);
        }

        /**
         * contains(str, part): true when part occurs anywhere in str; an empty part is always
         * found.
         */
        public boolean StringContains(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 2);
            return ((String)parameters[0]).indexOf((String)parameters[1]) != -1;
        }

        /**
         * substring(str, begin[, end]) with zero-based begin and exclusive end; end defaults to
         * the string length.
         */
        public String StringSubstring(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, Integer.class, Integer.class };
			// At least two arguments are needed; a third, if present, must be an Integer.
			ensureValidateFunction(target, symbol, parameters, paramTypes, 2);
            String str = (String)parameters[0];
            int len = str.length();
            int begin = (Integer)parameters[1];
            int end = len;
            if(parameters.length == 3) {
                end = (Integer)parameters[2];
                // An end past the string is clamped: substring("hello", 1, 10) returns "ello".
                if(end > len) {
                    end = len;
                }
            }
            // Crossed or out-of-range bounds give "" instead of an exception: substring("hello",
            // 4, 2) and substring("hello", 9) both return "".
            if(begin > end || begin > len) {
                return "";
            } else {
                return str.substring(begin, end);
            }
        }

        /**
         * substringbefore(str, match): text before the first occurrence of match, e.g. ("a.b.c",
         * ".") gives "a"; no occurrence gives "".
         */
        public String StringSubstringBefore(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 2);
            String str = (String)parameters[0];
            String match = (String)parameters[1];
            int end = str.indexOf(match);
            if(end == -1) {
                return "";
            } 
            return str.substring(0, end);
        }

        /**
         * substringafter(str, match): text after the first occurrence, e.g. ("a.b.c", ".") gives
         * "b.c"; no occurrence gives "".
         */
        public String StringSubstringAfter(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 2);
            String str = (String)parameters[0];
            String match = (String)parameters[1];
            int begin = str.indexOf(match);
            if(begin == -1) {
                return "";
            } 
            begin = begin + match.length();
            return str.substring(begin);
        }

        /**
         * toupper(str[, language[, country]]): upper-cases using a locale built from the optional
         * arguments, otherwise the context's Locale, otherwise the JVM default.
         */
        public String StringToUpper(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 1);
            Locale locale = (Locale)ContextHelper.getTypedSafe(context, Locale.class);
            // Two arguments build a language-only locale; three add the country.
            if ( 2 == parameters.length ) {
                locale = new Locale((String)parameters[1], "");
            } else if ( 3 == parameters.length ) {
                locale = new Locale((String)parameters[1], (String)parameters[2]);
            }
            if ( null == locale ) {
                locale = Locale.getDefault();
            }
            return ((String)parameters[0]).toUpperCase(locale);
        }

        /**
         * tolower: same locale rules as toupper, using toLowerCase.
         */
        public String StringToLower(Object target, String symbol, Object[] parameters, Map context)
        {
            Class[] paramTypes = { String.class, String.class, String.class };
			ensureValidateFunction(target, symbol, parameters, paramTypes, 1);

            Locale locale = (Locale)ContextHelper.getTypedSafe(context, Locale.class);
            if ( 2 == parameters.length ) {
                locale = new Locale((String)parameters[1], "");
            } else if ( 3 == parameters.length ) {
                locale = new Locale((String)parameters[1], (String)parameters[2]);
            }
            if ( null == locale ) {
                locale = Locale.getDefault();
            }
            return ((String)parameters[0]).toLowerCase(locale);
        }

		/**
		 * Shared argument check for the string functions. It rejects attribute-style use, requires
		 * at least minParams arguments and checks each supplied argument against the class
		 * expected at its position.
		 */
		private void ensureValidateFunction(Object target, String symbol, Object[] params, Class[] classes, int minParams )
		{
			if ((null != target) && null == params )
                throw new IllegalArgumentException(symbol + " must be called as a function.");
			if (params.length < minParams )
				throw new PrimitiveFailureException(MISSING_ARGS + ENCODE_USAGE);

			// Only positions present in both arrays are checked, so arguments beyond
			// classes.length pass unchecked and optional trailing positions may be absent.
			for (int i =0; i < classes.length && i < params.length; i++) {
				if (classes[i].equals(String.class) && (params[i] instanceof EnumerationValueList)) {
					// enumeration values are accepted where a string is expected
					System.out.println("Converting EnumValue to string: " + params[i]);
					// The caller's parameter array is changed in place, so later casts to String
					// in the calling handler succeed for enumeration values.
					params[i] = params[i].toString();
				} else if (!classes[i].isInstance(params[i])){
					throw new PrimitiveFailureException(INVALID_ARGS + TRANSFORM_USAGE);
				}
			}
		}

        /**
         * Method helper for sorting lists.
         */
        public Collection collectionSort(Object target, String symbol, Object[] parameters, Map context) {
            // sort(list[, property][, ascending]): returns a new list ordered by each element's
            // sort key, ascending unless a false flag is given.
            if( (null != target) && null == parameters ) {
                throw new IllegalArgumentException(symbol + " must be a function");
            }
            if ( parameters == null || parameters.length == 0)
                throw new PrimitiveFailureException(MISSING_ARGS + SORT_USAGE);
		    
			// A Folder argument is replaced by its ContentItem elements, so sorting a folder sorts
			// its items.
			if (parameters[0] instanceof Folder) {
	  			try {
					parameters[0] = ((Folder)parameters[0]).getContentList(
										new FolderElementSelectorByClass(ContentItem.class));
	  			} catch (DataException de) {
	    			throw new TemplateEvaluationException("getting folder contents: "+de);
	  			}
			}
			if (!(parameters[0] instanceof List))
				throw new PrimitiveFailureException(INVALID_ARGS + SORT_USAGE);
			
			// Defaults: ascending order and no property, in which case items and folders sort by
			// name.
			boolean ascending = true;
			String propertyExpr = null;
			// With two arguments the second is either the direction flag or the property
			// expression; with three it must be property then flag.
			if(parameters.length == 2) {             
				if ((parameters[1] instanceof Boolean)) {
                	ascending = ((Boolean)parameters[1]).booleanValue();
				} else if (parameters[1] instanceof String) {
					propertyExpr = (String)parameters[1];
				} else {
					throw new PrimitiveFailureException(INVALID_ARGS + SORT_USAGE);
				}
			} else if(parameters.length == 3) {             
				if ((!(parameters[1] instanceof String)) ||
					(!(parameters[2] instanceof Boolean))) 
				{
					throw new PrimitiveFailureException(INVALID_ARGS + SORT_USAGE);
				}
				propertyExpr = (String)parameters[1];
               	ascending = ((Boolean)parameters[2]).booleanValue();
			}							
            // Elements are wrapped with their precomputed keys so each key is evaluated once, not
            // once per comparison.
            ArrayList list = new ArrayList(((List)parameters[0]).size());
            Iterator iter =   ((List)parameters[0]).iterator();
            while ( iter.hasNext() )
            {
                list.add(new SortValue(iter.next(), propertyExpr, context));
            }
            // Collections.sort is stable, so elements with equal keys keep their input order when
            // ascending.
            Collections.sort(list);
            // Descending order reverses the whole ascending result, which also moves undefined and
            // null keys to the end and reverses the order of equal keys.
            if (!ascending)
            {
                Collections.reverse(list);
            }
            // Wrappers are replaced by their elements in place, reusing the same list.
            for ( int i = 0 ; i < list.size() ; i++) {
                list.set(i, ((SortValue)list.get(i)).getItem());
            }
            return list;
        }

        /**
         * Pairs a list element with the key it sorts by; the key is computed once in the
         * constructor.
         */
        private static class SortValue implements Comparable {
    
            private Object item;
            private Object value;
    
            SortValue(Object obj, String expr, Map context) {
                // The key starts as a Null marker and stays so if a DataException interrupts
                // evaluation.
                Object result = new SpecialValue.Null();
                try {
                    // Only content items and folders get computed keys; other elements, such as
                    // strings or numbers, are their own key.
                    if (obj instanceof ContentItem || obj instanceof Folder) {
                        if (null != expr) {
                            // A dotted expression such as "author.name" is walked one segment at a
                            // time: each segment is evaluated as an attribute of the previous
                            // result using the Evaluator from the context.
                            StringTokenizer tok = new StringTokenizer(expr, ".");
                            Object target = obj;
                            Object resultVal = null;
                            while(tok.hasMoreElements()) {
                                String field = tok.nextToken();
                                Evaluator.Primitive p = EvaluatorFactory.makeAttribute(target, field, context);
                                Evaluator eval = (Evaluator)ContextHelper.getTypedSafe(context, Evaluator.class);
                                Evaluator.Result r = eval.evaluate(p);
                                // A null Result means no stage handled the attribute, and the key
                                // becomes Undefined, naming the failing segment.
                                if(r == null) {
                                    resultVal = new SpecialValue.Undefined(field);
                                    break;
                                } else {
                                    resultVal = r.getValue();
                                    if(resultVal != null) {
                                        target = resultVal;;
                                    } else {
                                        // A null value in the middle of the path makes the key
                                        // Undefined, while a null value at the last segment makes
                                        // it Null, so the two sort into separate groups.
                                        resultVal = tok.hasMoreElements() ? new SpecialValue.Undefined(field) : new SpecialValue.Null();
                                        break;
                                    }
                                }
                            }
                            // File properties and content items are replaced by their names so
                            // they compare as strings.
                            if ( resultVal instanceof FilePropertyValueDossier )  
                            {
                                resultVal = ((FilePropertyValueDossier)resultVal).value.getName();
                            }
                            else if ( resultVal instanceof ContentItem ) 
                            {
                                resultVal = ((ContentItem)resultVal).getName();
                            } 
                            result = resultVal;
                        } else {
                            // Without an expression the element's name is the key.
                            result = ((Nameable)obj).getName();
                        }
                    } else {
                        result = obj;
                    }
                } catch (DataException e) {}
                // Item and key are assigned after the try block, so they are set even when
                // evaluation failed.
                item = obj;
                value = result;
            }

            public Object getItem() {
                return item;
            }

            public Object getValue() {
                return value;
            }

            /**
             * Order: Undefined keys first, then Null keys, then the rest by natural order, with a
             * numeric fallback when the two keys cannot be compared directly.
             */
            public int compareTo(Object arg0) {

               Object lhs = getValue();
               Object rhs = ((SortValue)arg0).getValue();
               
               int result = 0;
     
               // Two Undefined keys are equal, and an Undefined key is less than any other.
               if (lhs instanceof SpecialValue.Undefined ) {
                  return ( (rhs instanceof SpecialValue.Undefined) ? 0 : -1);
               }
               else if (rhs instanceof SpecialValue.Undefined)
                  return 1;     
     
               // Null keys come after Undefined ones but before real values.
               if (lhs instanceof SpecialValue.Null ) {
                  return ( (rhs instanceof SpecialValue.Null) ? 0 : -1);
               }
               else if (rhs instanceof SpecialValue.Null)
                  return 1;     
                 
               // Keys of the same Comparable type compare naturally, so two strings compare
               // lexically: "10" sorts before "9".
               try {
                    Comparable slhs = (Comparable)lhs;
                    Comparable srhs = (Comparable)rhs;
                    result = slhs.compareTo(srhs);
               }
               catch(ClassCastException e) {
                   /*
                    * Fall back to a numeric comparison: Strings, Booleans and
                    * Numbers are promoted to Double.
                    */
                    try {
                         // Mixed types fall back to numbers: "10" against Integer 9 throws
                         // ClassCastException, both are promoted to 10.0 and 9.0, and the result
                         // is 1. A key that cannot be promoted ends as a primitive failure.
                         double ld = ((Double)promoteNumber(lhs)).doubleValue();
                         double rd = ((Double)promoteNumber(rhs)).doubleValue();
                         if(ld > rd)
                            result = 1;
                         else if(ld < rd)
                            result = -1;
                         else
                           result = 0;
                    }
                    catch(ClassCastException e2) {
                         throw new PrimitiveFailureException("Incompatible types for comparison");
                    }        
                }
                return result;
            }
     
            /**
             * Converts strings, booleans and numbers to Double and leaves other objects unchanged,
             * so the Double cast in compareTo fails for them.
             */
            private Object promoteNumber(Object obj) {
               Object result = obj;
               if(obj instanceof String) {
                  try {
                     result = new Double((String)obj);
                  }
                  catch (NumberFormatException e) {
                     // Non-numeric strings become NaN; NaN is neither greater nor less than any
                     // value, so it compares equal to every number in compareTo.
                     result = new Double(Double.NaN);
                  }
               }
               else if(obj instanceof Boolean)
                  result = ((Boolean)obj).booleanValue()? doubleOne: doubleZero;
               else if(obj instanceof Number)
                  result = new Double(((Number)obj).doubleValue());
               return result;         
            }
        }

        /**
         * Method helper for filtering lists.
         */
        public Collection collectionFilter(Object target, String symbol, Object[] parameters, Map context) {
            // filter(list, expr): keeps the elements for which the template expression is true,
            // with the current element bound to the variable filtered.
            if( (null != target) && null == parameters )
                throw new IllegalArgumentException(symbol + " must be a function");
		    // Exactly two arguments are required; any other count fails here.
		    if ( parameters == null || parameters.length != 2)
                throw new TemplateEvaluationException(MISSING_ARGS + FILTER_USAGE);
			if (parameters[0] instanceof Folder) {
	  			try {
					parameters[0] = ((Folder)parameters[0]).getContentList(
										new FolderElementSelectorByClass(ContentItem.class));
	  			} catch (DataException de) {
	    			throw new TemplateEvaluationException("getting folder contents: "+de);
	  			}
			}
			if (!(parameters[0] instanceof List) || !(parameters[1] instanceof String))
				throw new PrimitiveFailureException(INVALID_ARGS + FILTER_USAGE);

			// The expression text is HTML-unescaped and parsed once before the loop; any parse
			// error becomes the single "Invalid expression" failure.
			Exprnode node = null;
			String expr = HtmlText.unescape(parameters[1].toString());
			StringCharStream stream = new StringCharStream(expr);
			HpsExpr expressionParser = new HpsExpr(stream);
			expressionParser.setSpanOrigin(0);
			try
			{
				node = expressionParser.expression();
			}
			catch (Throwable t)
			{
				throw new PrimitiveFailureException("Invalid expression");
			}

            ArrayList items = new ArrayList();
            Iterator iter =   ((List)parameters[0]).iterator();

			// scoped context whose evaluator also resolves the 'filtered' variable
            Map scopedContext = new ContextLayer(context);
            // varMap holds the filtered binding and is reused for every element.
            Map varMap = new HashMap();
            Evaluator evaluator = 
                (Evaluator) ContextHelper.getTypedSafe(scopedContext, Evaluator.class);
            // A VariableEvaluatorStage wrapping the existing Evaluator is put into a ContextLayer
            // over the caller's context, so evaluation inside the expression sees filtered in
            // addition to the normal symbols.
            ContextHelper.putTypedSafe(scopedContext, Evaluator.class, 
                new VariableEvaluatorStage(varMap, evaluator));

			// suppress logging of expression errors while filtering
			scopedContext.put("_DONT_LOG_EXPRESSION_ERRORS_", Boolean.TRUE);

            // One visitor and one expression attribute node are built once and evaluated once per
            // element.
            ParseTreeInterpretingHypertextGenerator.Visitor26 visitor = new ParseTreeInterpretingHypertextGenerator.Visitor26(scopedContext);
            Hpsnode.ExprAttribute exprAttr = new HpsnodeImpl.ExprAttributeImpl();
			exprAttr.setExpression(node);

            Object item = null;
            Object expressionResult = null;
            while(iter.hasNext()) {
                item = iter.next();
                // Overwriting the binding before each evaluation makes filtered refer to the
                // current element.
                varMap.put("filtered", item);
                visitor.visitExprAttributeNode(exprAttr);
                expressionResult = visitor.getExpressionResult();
                // The result is converted to boolean by the visitor's own rules; elements that
                // pass are kept in input order.
                if(visitor.convertToBoolean(expressionResult)) {
                    items.add(item);
                }

            }
            return items;
        }

        /**
         * Method helper for Joining collections.
         */
        public Collection collectionJoin(Object target, String symbol, Object[] parameters, Map context) {
            // join(a, b, ...): concatenates two or more arguments into one new list, keeping order
            // and duplicates.
            if( (null != target) && null == parameters )
                throw new IllegalArgumentException(symbol + " must be a function");
		    if ( parameters == null || parameters.length < 2)
                throw new TemplateEvaluationException(MISSING_ARGS + JOIN_USAGE);
		
            ArrayList items = new ArrayList();
            // Each argument becomes a list: a Folder gives its ContentItems, a single item or
            // template gives a one-element list, and a List is used as given; e.g. join([a, b], c)
            // gives [a, b, c].
            for(int i=0; i<parameters.length; i++) {
            	Object param = parameters[i];
            	List toJoin;
            	
				if (param instanceof Folder) {
		  			try {
						toJoin = ((Folder)param).getContentList(
											new FolderElementSelectorByClass(ContentItem.class));
		  			} catch (DataException de) {
		    			throw new TemplateEvaluationException("getting folder contents: "+de);
		  			}
				} else if ((param instanceof ContentItem) ||
						 (param instanceof Template)) {
					toJoin = Collections.singletonList(param);				
				} else if (param instanceof List) {
					toJoin = (List)param;
				} else {
					throw new PrimitiveFailureException(INVALID_ARGS + JOIN_USAGE);	
				}
            	items.addAll(toJoin);	
            }		

            return items;
        }
    }

    /**
     * Rejects member access on null, void or undefined values.
     */
    public static class NonexistenceRejector implements Evaluator {
        /**
         * Throws for any primitive whose target is a Null, Void or Undefined marker, naming the
         * symbol and the kind of value. For other targets it returns null so the primitive is left
         * to the other stages.
         */
        public Result evaluate(Primitive primitive)
        {
            Object target = primitive.getTarget();
            if (target instanceof SpecialValue.Nonexistent)
            {
                String message =
                    "tried to refer to '."+primitive.getSymbol()+"' member of ";
                if (target instanceof SpecialValue.Null) {
                    message += "a null value";
                } else if (target instanceof SpecialValue.Void) {
                    message += "a void result";
                } else if (target instanceof SpecialValue.Undefined) {
                    message += "undefined value '"+((SpecialValue.Undefined)target).getText()+"'";
                } else {
                    // A nonexistent value of any other kind is reported as an unexpected object
                    // rather than a template error.
                    throw new ContentRuntimeException("unexpected undefined object: "+target);
                }
                throw new PrimitiveFailureException(message);
            }
            else
                return null;
        }
    }

    /**
     * Builds the evaluation chain: constants, the symbol handlers and the stages added at the end.
     */
    public GlobalEvaluator()
    {
        // Literal names that the final LookupEvaluator resolves, including the true, false, null
        // and undefined markers used by templates.
        Map constantMap = new HashMap();
        constantMap.put("seventeen",  new Integer(17));
        constantMap.put("true",  new Boolean(true));
        constantMap.put("false",  new Boolean(false));
        constantMap.put("null",  new SpecialValue.Null());
        constantMap.put("undefined", new SpecialValue.Undefined("(UNDEFINED)"));

        // Binds each template symbol to a HandlerMethods method by name; one shared HandlerMethods
        // instance serves all symbols.
        HandlerManager handlerManager = new HandlerManager();

		// 'name' is handled for nameable objects, file properties and families.
        HandlerMethods methods = new HandlerMethods() ;
        // Several methods are registered under name, each casting its target to a different type
        // (Nameable, FilePropertyValueDossier, Family), so which one applies depends on the type
        // of the target.
        handlerManager.registerHandler("name", 		methods, "nameAttribute");
        handlerManager.registerHandler("name", 		methods, "fileNameAttribute");
        handlerManager.registerHandler("name", 		methods, "familyNameAttribute");
        handlerManager.registerHandler("created", 	methods, "createdAttribute");
        handlerManager.registerHandler("createdby", methods, "createdUserAttribute");
        handlerManager.registerHandler("modified", 	methods, "modifiedAttribute");
        handlerManager.registerHandler("modifiedby",methods, "modifiedUserAttribute");
        handlerManager.registerHandler("published", methods, "publishedAttribute");
        handlerManager.registerHandler("publishedby", methods, "publishedUserAttribute");
        // length is likewise registered for files, strings, collections and folders.
        handlerManager.registerHandler("length",   methods, "fileLengthAttribute");
        handlerManager.registerHandler("length", 	methods, "stringLengthAttribute");
        handlerManager.registerHandler("length", 	methods, "collectionLengthAttribute");
        handlerManager.registerHandler("length", 	methods, "folderLengthAttribute");
        handlerManager.registerHandler("pcs_id",   methods, "uniqueIdAttribute");
        handlerManager.registerHandler("pcs_path",   methods, "folderPathAttribute");
        handlerManager.registerHandler("pcs_path",   methods, "folderablePathAttribute");
        handlerManager.registerHandler("height",   methods, "imageHeightAttribute");
        handlerManager.registerHandler("width",   methods, "imageWidthAttribute");

        // Variables, functions and the folder-navigation attributes follow.
        handlerManager.registerHandler("now", 		methods, "nowVariable");
        handlerManager.registerHandler("objectbyuid", methods, "objectByUidFunction");
        handlerManager.registerHandler("itembypath", methods, "itemByPathFunction");
        handlerManager.registerHandler("folderbypath", methods, "folderByPathFunction");
        handlerManager.registerHandler("templatebypath", methods, "templateByPathFunction");
        handlerManager.registerHandler("location", methods, "locationAttribute");
        handlerManager.registerHandler("folder", methods, "targetContainerMethod");
        handlerManager.registerHandler("subfolders", methods, "folderSubfoldersMethod");
        handlerManager.registerHandler("templates", methods, "folderTemplatesMethod");
        handlerManager.registerHandler("items", methods, "folderItemsMethod");
        handlerManager.registerHandler("item", methods, "itemMethod");
        handlerManager.registerHandler("template_group", methods, "familyVariable");
        handlerManager.registerHandler("pcs_location", methods, "serverLocationVariable");
        handlerManager.registerHandler("filter", methods, "collectionFilter");
        handlerManager.registerHandler("sort", methods, "collectionSort");
        handlerManager.registerHandler("join", methods, "collectionJoin");

		// string functions
		handlerManager.registerHandler("encode", methods, "HTMLEncode");
		handlerManager.registerHandler("translate", methods, "StringTranslate");
		handlerManager.registerHandler("replace", methods, "StringReplace");
		handlerManager.registerHandler("startswith", methods, "StringStartswith");
		handlerManager.registerHandler("contains", methods, "StringContains");
		handlerManager.registerHandler("substring", methods, "StringSubstring");
		handlerManager.registerHandler("substringbefore", methods, "StringSubstringBefore");
		handlerManager.registerHandler("substringafter", methods, "StringSubstringAfter");
		handlerManager.registerHandler("toupper", methods, "StringToUpper");		
		handlerManager.registerHandler("tolower", methods, "StringToLower");		

        handlerManager.registerHandler("_failure_", methods, "failureVariable");

        // Stages are added in this order: item properties, then the nonexistence check, which
        // stands ahead of the handlers that would cast the target, then the symbol handlers, with
        // the constants last.
        add(new ContentItemPropertyEvaluator());
        add(new NonexistenceRejector());
        add(handlerManager);
        add(new LookupEvaluator(constantMap));
    }

    /**
     * Returns the shared instance built during class loading.
     */
    public static Evaluator getInstance()
    {
        return theInstance;
    }

    /**
     * Numeric values that promoteNumber substitutes for true and false.
     */
    static final Double doubleOne = new Double(1.0);
    static final Double doubleZero = new Double(0.0);

    /**
     * Declared after the Double constants, so those are already set when this initializer runs the
     * constructor.
     */
    private static Evaluator theInstance = new GlobalEvaluator();
}
