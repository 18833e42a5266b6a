package com.lansadex.content.template.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.publish.base.PathGenerator;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.publish.base.TemplateExpander;
import com.lansadex.content.publish.base.TemplateFinder;
import com.lansadex.content.publish.base.UrlGenerator;
import com.lansadex.content.template.EvaluationEnvironment;
import com.lansadex.content.template.Token;
import com.lansadex.content.template.TokenException;
import com.lansadex.content.template.UndefinedSymbolException;
import com.lansadex.content.util.file.FileUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Evaluation environment for the Hps language.
 * In principle, this could be a superclass for any template language evaluation
 * environments.
 */
public class HpsEvaluationEnvironment implements EvaluationEnvironment {

// create, add variable, evaluate ...

	UrlGenerator urlGenerator;
	PathGenerator pathGenerator;
	TemplateExpander templateExpander;
	ContentItem baseItem;
	Template template;
	private String basePath;
	private String baseUrlString;

	public HpsEvaluationEnvironment(ContentItem item, PathGenerator pathGenerator, TemplateExpander expander) {
		baseItem = item;
		templateExpander = expander;
		this.pathGenerator = pathGenerator;
		basePath = pathGenerator.generatePath(null, baseItem);
	}

	public HpsEvaluationEnvironment(ContentItem item, Template template, UrlGenerator urlGenerator, TemplateExpander expander) {
		baseItem = item;
		this.template = template;
		this.urlGenerator = urlGenerator;
		templateExpander = expander;

		baseUrlString = urlGenerator.generateUrl(null, baseItem != null ? baseItem : template).toString();
	}

	/**
	Fetches are not supported; always throws.
	*/
 	public Object evalFetch(Token.Fetch fetch) throws TokenException {
		throw new TokenException("HPS environment does not support fetches.");
	}

	/**
    Stores are not supported; always throws.
    */
 	public void evalStore(Token.Store store, Object value) throws TokenException {
		throw new TokenException("HPS environment does not support stores.");
	}

	/**
    Actions are not supported; always throws.
    */
    public void evalAction(Token.Action action, Object[] parameters) throws TokenException {
		throw new TokenException("HPS environment does not support actions.");
	}

	/**
	Return a Collection of property references, referenced in the course of evaluating in this environment.
	*/
	public Collection getReferencedProperties() throws TokenException {

		return referencedProperties;
	}

	/**
	Put the value into the variable map.
	*/
    public Object putVariable(String name, Object value) {
		Object overwritten = variableMap.put(name.toLowerCase(), value);
		return overwritten;
	}

	/**
	Find, evaluate & answer the value of the named variable, falling back to a reference on the base item.
	*/
    public Object evaluateVariable(String name) throws UndefinedSymbolException, DataException {
		Object result = variableMap.get((name.toLowerCase()));
		if (null == result)
			result = evaluateReference(baseItem, name);
		return result;
	}

	// Not sure whether we want a single method for evaluation of all references (properties or
	// aspects or ...), or whether they should be broken out into separate methods.
	//
	/**
	Evaluate and answer the value of the named reference from the given base object.
	Details of the kind of object and the kind of reference are exclusively in the domain of
	someone who knows a lot about the object being walked over and the named references being used.
	
	@todo Fix field naming - maybe too hard to create accurate names of various kinds?
	@param base java.lang.Object in own package, Object if from java.lang
	@param name String name of field to fetch
	@exception UndefinedSymbolException thrown when a property can't be determined.
	@exception DataException thrown when a property can't be evaluated.
	*/
    public Object evaluateReference(Object base, String name) throws UndefinedSymbolException, DataException {

		String fieldname = name;
		if (translateUnderscoresToSpacesFlag) fieldname = fieldname.replace('_', ' ');

		Object unchanged = new Object();
		Object value = unchanged;
		String fieldname_l = fieldname.toLowerCase();

		if (null != base) {
			if (base instanceof ContentItem) {
				ContentItem cio = (ContentItem) base;
				try {
					value = getPropertyByName(cio, fieldname);
				} catch (UndefinedSymbolException e) {
					if (fieldname_l.equals("name")) {
						value = cio.getName();
					}
					else if (fieldname_l.equals("location")) {
						/**
						@todo this is heavy.  There probably ought to be a better way to test if there
						is a template expansion for this object.
						*/
						TemplateFinder tf;
						try {
							tf = (TemplateFinder) ImplementationManager.getImplementationFor(templateFinderClass());
						} catch (ImplementationManager.NotConfiguredException nce) {
							throw new ContentRuntimeException(nce.toString());
						}
						Collection templates;
						try {
							templates = tf.findTemplates(cio);
						} catch (Exception ee) {
							ContentSystem.err.println("unexpected exception searching for templates: " + ee); 
							templates = new ArrayList();
						}
						
						if (0 == templates.size()) {
							value = adjustedLocation(null != urlGenerator ? urlGenerator.generateUrl(null, cio).toString() : pathGenerator.generatePath(null, cio));
						}
						else {
							Template followOn = (Template) templates.iterator().next();
							value = adjustedLocation(null != urlGenerator ? urlGenerator.generateUrl(null, cio, followOn).toString() : pathGenerator.generatePath(null, cio, followOn));
						}
					}
					else if (fieldname_l.equals("hps_id")) {
						value = cio.getUniqueId().uniqueString();
					}
					else if (fieldname_l.equals("hps_path")) {
						String prefix = cio.getPath("/");
						if (prefix.endsWith("/") == false) {
							prefix += "/";
						}
						value = prefix + cio.getName();
					}
				}
			}
			else if (base instanceof FilePropertyValueDossier) {
				FilePropertyValueDossier fpvd = (FilePropertyValueDossier) base;
				if (fieldname_l.equals("name")) {
					value = fpvd.value.getName();
				}
				else if (fieldname_l.equals("location")) {
					value = adjustedLocation(null != urlGenerator ? urlGenerator.generateUrl(null, fpvd.item, fpvd.index).toString() : pathGenerator.generatePath(null, fpvd.item, fpvd.index));
					// record the item and property behind this location
					referencedProperties.add(new PropertyReference(fpvd.item, fpvd.index));
				}
				else if (fpvd.value instanceof ImagePropertyValue) {
					ImagePropertyValue ipv = (ImagePropertyValue) fpvd.value;
					if (fieldname_l.equals("height")) {
						value = new Integer(ipv.getHeight());
					}
					else if (fieldname_l.equals("width")) {
						value = new Integer(ipv.getWidth());
					}
				}
			}
			else if (base instanceof String) {
				if (fieldname_l.equals("length")) {
					value = new Integer(((String) base).length());
				}
			}
		}

		if (value == unchanged) {
			throw new UndefinedSymbolException("undefined reference", fieldname);
		}

		return value;
	}

    /**
    Given an item and name, answer with the value of the property with that name, or throw an
    UndefinedSymbolException.  This exception is mapped in the foregoing method into a more
    generic "evaluateReference" request.
    
    @param item com.lansadex.content.data.ContentItem that holds the property name/value pair
    @param name java.lang.String name of the desired property
    @exception UndefinedSymbolException if the name does not denote a property of the item
    @exception DataException when a low-level problem occurs.
    */
    private Object getPropertyByName(ContentItem item, String name) throws UndefinedSymbolException, DataException {
		try {
			Object value = item.getPropertyValue(name);
			DataType type = item.getPropertyType(name);
			if (type instanceof EnumeratedType) {
				value = new EnumerationValueList(((List) value), (EnumeratedType) type);
			}
			else if (value instanceof FilePropertyValue) {
				value = new FilePropertyValueDossier((FilePropertyValue) value, item, item.getPropertyIndex(name));
			}
			return value;
		} catch (DataNotFoundException notfound) {
			throw new UndefinedSymbolException("undefined property", name);
		}
    }

    private Map variableMap = new HashMap();
    private Collection referencedProperties = new HashSet();

/**
Return the TemplateExpander for use during evaluation and internally during replacement token
evaluation.
 */
	public TemplateExpander getTemplateExpander() { return templateExpander; }

//        --------------------------------------------------------------------------------
// locations are relative to the base unless absolute locations are configured.
//
	protected String adjustedLocation(String pathname) {

		return absoluteLocationsFlag ? pathname : relativeLocation(pathname);
	}

	protected String relativeLocation(String pathname) {

		return null != baseUrlString ? FileUtilities.relativeUrl(baseUrlString, pathname) : FileUtilities.relativePath(basePath, pathname);
	}

	private static final boolean translateUnderscoresToSpacesFlag = ContentSystem.getBoolProperty("com.lansadex.content.template.translate.underscoreToSpace", false);
	private static final boolean absoluteLocationsFlag = ContentSystem.getBoolProperty("com.lansadex.content.template.absoluteLocations", false);

	boolean debug = ContentSystem.getBoolProperty("debug_foreach", false);

	static Class templateFinderClass;
	static synchronized Class templateFinderClass() {
		if (null == templateFinderClass) templateFinderClass = classForName("com.lansadex.content.publish.base.TemplateFinder");
		return templateFinderClass;
	}

	/**
	forName throws ClassNotFoundException, a checked exception.  We don't know how to do anything clever with this at the
	moment, so just rethrow it as an NoClassDefFoundError.
	*/
    static Class classForName(String className) {
        try {
			Class result = Class.forName(className);
			return result;
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }    
}
