/*
 * Builds generated portlets in the content repository from an XML description read from disk.
 * loadBaseContents logs in and finds or creates a per-portlet folder with a per-locale subfolder
 * under a fixed base folder. It then reads portlet.xml, which also sets the static _contentPath,
 * and passes it to loadContents. loadContents creates folders, content types, content items,
 * templates and finally the portlet configuration, in that order. Objects given a "@key" are
 * stored in a shared context map, and later elements reach them through "@ref", so each referenced
 * object must be created by an earlier section or an earlier element.
 */
package com.lansadex.content.client.http.pcportlets;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.PackageConfigEditor;
import com.lansadex.content.app.PackageSettings;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.ContentTypeToolbox;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.FileData;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortalToolbox;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PortletToolbox;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.PortalAccessRoleMap;
import com.lansadex.content.security.Role;
import com.lansadex.content.util.config.ConfigException;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.content.util.date.HpsDateParser;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.util.DataSource;
import com.lansadex.util.StringSink;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a collection function to load portlets (and other objects) from Xml configs into the PRC
 */
public class GeneratedPortlet {
	/**
	 * classForName caches the Class in portletClass. That field has no initializer, so the value
	 * set here is not overwritten when its own declaration is reached.
	 */
	private static final Log LOG = LogFactory.getLog(((GeneratedPortlet.portletClass == null) ? (portletClass = classForName("com.lansadex.content.client.http.pcportlets.GeneratedPortlet")) : GeneratedPortlet.portletClass));
	/**
	 * Name of the folder directly under the site root that holds one subfolder per generated
	 * portlet type.
	 */
	public static final String PORTLET_BASE_NAME = "Portlet Templates";
	/**
	 * Each PortletType pairs the repository folder name used under the base folder with the
	 * subdirectory under gadget_base that holds that type's portlet.xml.
	 */
	public static final PortletType PORTLET_TYPE_TEXT = new PortletType("_ANNOUNCEMENT",
			"announcement");
	public static final PortletType PORTLET_TYPE_DIRECTORY = new PortletType("_COMMUNITY_DIRECTORY",
			"community_dir");
	public static final PortletType PORTLET_TYPE_LIST = new PortletType("_NEWS",
			"news");
	public static final PortletType PORTLET_TYPE_HEADER = new PortletType("_HEADER",
			"header");
	public static final PortletType PORTLET_TYPE_FOOTER = new PortletType("_FOOTER",
			"footer");
	public static final PortletType PORTLET_TYPE_CANVAS = new PortletType(
			"_CONTENT_CANVAS", "content_canvas");



	/**
	 * Directory that template paths and folder content paths are resolved against.
	 * getPortletConfig sets it to the config directory plus the locale name, so it must run before
	 * loadContents; the most recent call decides the value.
	 */
	public static String _contentPath;

	/**
	 * Lazily filled Class caches, each set on first use by the ternary-plus-classForName pattern
	 * used throughout the class.
	 */
	static Class portletClass;
	static Class folderClass;
	static Class xmlConfigClass;
	static Class contentItemClass;


	/**
	 * Get the base folder in the given site for the portlets. This folder
	 * contains a subfolder for each portlet type that can be generated. These
	 * folders contains the content and configuration items that make up the
	 * portlet.
	 * 
	 * @param site
	 * @return The base folder
	 */
	public static Folder getBaseFolder(Site site) {
		// Called outside the lookup's try so that a DataException here becomes a
		// ContentRuntimeException rather than being mistaken for a missing folder and triggering
		// creation.
		try {
			// This is here to throw an exception and force a session if needed.
			site.getRootFolder();
		} catch (DataException e) {
			throw new ContentRuntimeException("Unexpected error", e);
		}
		Folder base;
		try {
			// Any DataException from this Folder-typed path lookup is treated as "not there yet",
			// and the folder is created under the root instead.
			base = (Folder) site.getRootFolder().getObjectByPath(
					PORTLET_BASE_NAME,
					((folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass));
		} catch (DataException e) {
			// The Folder might not have been created yet so try to create it.
			try {
				base = createFolder(site, PORTLET_BASE_NAME, site.getRootFolder());
			} catch (DataException de) {
				throw new ContentRuntimeException(
						"Unexpected error", e);
			}
		}
		return base;
	}

	/**
	 * Load the contents of the given portlet type unless its folder already
	 * exists.
	 */
	public static boolean loadBaseContents(PortletType portletType)
			throws DataException {
		LOG.debug(" LOAD BASE CONTENTS "+portletType);
		// Every repository object created in this load belongs to the site of this session.
		Session session = User.login(1, "administrator");
		Site site = session.getSite();

		Folder base = getBaseFolder(site);


		// If the folder exists, do nothing, we only need to do this once.
		try {
			// Probe with create set to false. getI18NBaseFolder rethrows DataException when either
			// the portlet folder or its current-locale subfolder is missing. Only
			// DataNotFoundException is caught here, so other data errors propagate. The method
			// returns false only when both levels already exist.
			getI18NBaseFolder(base, portletType.folderName, false);

			return false;
		} catch (DataNotFoundException dnfe) {
			// All set, the folder is not there; continue on with to load
			// contents and then return.
		}
		// Creates whichever of the two levels is missing and returns the locale folder, which
		// becomes the base for everything loaded below.
		Folder portletFolder = getI18NBaseFolder(base, portletType.folderName,
				true);
		LOG.debug(" FOLDER = "+portletFolder);


		// Must precede loadContents, because this call sets _contentPath, which file and template
		// paths depend on.
		XmlConfig config = getPortletConfig(portletType.configPath);

		if (LOG.isDebugEnabled())
		    LOG.debug("***\n*** Load " + portletType.folderName
				    + " Contents\n***   " + config.getSource() + "\n***");


		loadContents(portletFolder, config);

		// True tells the caller that contents were actually loaded on this call.
		return true;
	}

	protected static void loadContents(Folder base, XmlConfig portletConfig)
			throws DataException {
		try {
			// Context keys are the XmlConfig Class object (mapped to the whole config), the string
			// "BaseFolder" (mapped to the locale folder), and every "@key" value (mapped to the
			// object created for it). getRef and getPropertyValue read from this map.
			Map context = new HashMap();
			context.put(((xmlConfigClass == null) ? (xmlConfigClass = classForName("com.lansadex.content.util.config.XmlConfig")) : xmlConfigClass), portletConfig);
			context.put("BaseFolder", base);

			// Each section is optional, because getElement with a null default returns null when
			// it is absent. The fixed order lets later sections reference earlier ones; for
			// example, a content item's content_type ref needs the type created by the
			// content_types section.
			XmlConfig config = portletConfig.getElement("folders", null);
			if (config != null) {
				loadFolders(base, config, context);
			}

			config = portletConfig.getElement("content_types", null);
			if (config != null) {
				loadContentTypes(base, config, context);
			}

			config = portletConfig.getElement("content_items", null);
			if (config != null) {
				loadContentItems(base, config, context);
			}

			config = portletConfig.getElement("templates", null);
			if (config != null) {
				loadTemplates(base, config, context);
			}

			config = portletConfig.getElement("portlet_config", null);
			if (config != null) {
				createPortletConfig(base, config, context);
			}
		} catch (ConfigException e) {
			// Config errors are reported with the config's source and rethrown unchecked;
			// DataException passes through unchanged.
			e.printStackTrace();
			throw new ContentRuntimeException(
					"Invalid portlet config: " + portletConfig.getSource(), e);
		}
	}

	protected static void loadTemplates(Folder base, XmlConfig config,
			Map context) throws DataException, ConfigException {
		// Templates are created in document order, and each may reference objects stored by
		// earlier sections or earlier templates.
		Iterator templates = config.getElements("template").iterator();
		Template template = null;
		while (templates.hasNext()) {
			XmlConfig templateConfig = (XmlConfig) templates.next();
			template = createTemplate(base, templateConfig, context);
			if (LOG.isDebugEnabled())
				LOG.debug("Created template: " + template.getName());
		}
	}

	protected static void loadFolders(Folder base, XmlConfig config, Map context)
			throws DataException, ConfigException {
		// For each folder element: resolve its container, create it, store its key, then load
		// files into it. A folder whose container ref names another folder requires that folder to
		// appear earlier in the list.
		Iterator folderConfigs = config.getElements("folder",
				Collections.EMPTY_LIST).iterator();
		Folder folder = null;
		Site site = base.getSite();
		while (folderConfigs.hasNext()) {
			XmlConfig folderConfig = (XmlConfig) folderConfigs.next();

			XmlConfig containerConfig = folderConfig.getElement("container",
					null);
			Folder container = null;
			if (containerConfig != null) {
				// getRef returns whatever the context holds for the ref, which is null if nothing
				// was stored under that key.
				container = (Folder) getRef(containerConfig, context);
			} else {
				container = base;
			}
			String folderName = getName(folderConfig);
			LOG.debug(" Creating folder "+folderName+" in container "+container);
			folder = createFolder(site, folderName, container);
			if (LOG.isDebugEnabled())
				LOG.debug("Created Folder " + folder.getName());
			storeKey(folderConfig, folder, context);

			// Get files
			Iterator filePaths = folderConfig.getElements("contents/path",
					Collections.EMPTY_LIST).iterator();
			while (filePaths.hasNext()) {
				XmlConfig path = (XmlConfig) filePaths.next();
				String filePath = path.getString();
				// Blank path elements are skipped rather than resolving to _contentPath itself.
				if (filePath.equals(""))
				{
					LOG.debug("Empty filepath");
					continue;
				}
				LOG.debug("FILE PATH = "+filePath);
				// The path is relative to _contentPath; for example, "images" becomes <config
				// dir>/<locale>/images.
				File file = new File(_contentPath, filePath);
				if (LOG.isDebugEnabled())
					LOG.debug("Loading folder contents: " + file.toString());

				// A directory contributes one image item per plain file it contains, while a
				// single file contributes one image item. Every file goes through
				// createImageContentItem whatever its type.
				if (file.isDirectory()) {
					loadFileContentFolder(folder, file);
				}
				else
				{
					createImageContentItem(folder.getSite(), folder, file);
				}
			}
		}
	}

	/**
	 * Load a folder with an image content item for each file in the given
	 * directory.
	 */
	protected static void loadFileContentFolder(Folder folder, File inputFolder) {
		// Only direct children are used. Subdirectories are skipped by the isFile check and not
		// descended into.
		File[] files = inputFolder.listFiles();
		File file;
		int j = files.length;
		for (int i = 0; i < j; i++) {
			file = files[i];
			if (LOG.isDebugEnabled())
				LOG.debug("Loading file: " + file.getName());
			if (file.isFile()) {
				createImageContentItem(folder.getSite(), folder, file);
			}
		}
	}

	protected static void loadContentItems(Folder base, XmlConfig config,
			Map context) throws DataException, ConfigException {
		// Get the content items
		List itemConfigs = config.getElements("content_item");
		ContentItem item = null;
		Iterator items = itemConfigs.iterator();
		while (items.hasNext()) {
			XmlConfig itemConfig = (XmlConfig) items.next();
			// Items are created one at a time in document order, so an item can reference types,
			// folders or items created before it.
			item = createContentItem(base, itemConfig, context);
			if (LOG.isDebugEnabled())
				LOG.debug("Created ContentItem: " + item.getName());
		}
	}

	protected static void loadContentTypes(Folder base, XmlConfig config,
			Map context) throws DataException, ConfigException {
		// Get the content types
		List typeConfigs = config.getElements("content_type");
		ContentType type = null;
		Iterator types = typeConfigs.iterator();
		while (types.hasNext()) {
			XmlConfig typeConfig = (XmlConfig) types.next();
			type = createContentType(base, typeConfig, context);
			if (LOG.isDebugEnabled())
				LOG.debug("Created ContentType: " + type.getName());
		}
	}

	protected static Template createTemplate(Folder base,
			XmlConfig templateConfig, Map context) throws DataException,
			ConfigException {
		Template template = null;
		Site site = base.getSite();
		XmlConfig typeConfig = templateConfig.getElement("content_type", null);
		ContentType type = null;
		if (typeConfig != null) {
			// With no content_type element the type stays null and is passed as is to setType.
			type = (ContentType) getRef(typeConfig, context);
		}

		// The content for the template is the path
		// Now get the content.
		String templatePath = templateConfig.getString("path");
		LOG.debug(" TEMPLATE PATH = "+templatePath);
		LOG.debug(" CONTENT PATH = "+_contentPath);
		File file = new File(_contentPath, templatePath);
		if (LOG.isDebugEnabled())
			LOG.debug("Getting template file: " + file.toString());
		StringSink sink;
		try {
			// The whole file, file.length() bytes, is copied into a sink that decodes it as UTF8,
			// giving the template's text.
			FileInputStream is = new FileInputStream(file);
			sink = new StringSink("UTF8");
			FileData.copy(is, file.length(), sink);
		} catch (FileNotFoundException e) {
			throw new ContentRuntimeException("Error loading template "
					+ file.toString(), e);
		}

		try {
			TemplateToolbox toolbox = site.getTemplateToolbox();
			// The try/finally makes sure cancel runs whether or not save succeeded. Exceptions
			// from cancel are ignored so they cannot replace one thrown in the try block.
			template = toolbox.createTemplate();
			XmlConfig config = templateConfig.getElement("container", null);
			Folder container = null;
			if (config != null) {
				container = (Folder) getRef(config, context);
			} else {
				container = base;
			}
			template.setName(getName(templateConfig));
			template.setContainer(container);
			template.setType(type);
			template.setText(sink.toString());
			template.setSearchable(templateConfig.getBoolean("searchable",
					false));
			boolean complete_page = templateConfig.getBoolean("complete_page",
					false);
			template.setCompletePage(complete_page);

			XmlConfig related = templateConfig.getElement("related_publishing",
					null);
			if (related != null) {
				LOG.debug("Process related items");
				// Related items are resolved by ref and must be Publishable. Related paths go
				// through getResourceString, so they can come from a resource key or from the
				// element text.
				Iterator iter = templateConfig.getElements(
						"related_publishing/content_item",
						Collections.EMPTY_LIST).iterator();
				Nameable item;
				String path;
				while (iter.hasNext()) {
					item = (Nameable) getRef((XmlConfig) iter.next(), context);
					if (LOG.isDebugEnabled())
						LOG.debug("Add Related item " + item.getName());
					template.addRelatedItem((Publishable) item);
				}
				iter = templateConfig.getElements("related_publishing/path",
						Collections.EMPTY_LIST).iterator();
				while (iter.hasNext()) {
					path = getResourceString((XmlConfig) iter.next());
					if (LOG.isDebugEnabled())
						LOG.debug("Add Related Path " + path);
					template.addRelatedPath(path);
				}
			}
			// storeKey runs only after a successful save, so a template that fails to save is
			// never registered in the context.
			template.save();
			storeKey(templateConfig, template, context);
		} finally {
			if (template != null) {
				try {
					template.cancel();
				} catch (Exception e) {
				}
			}
		}
		return template;
	}

	protected static ContentItem createContentItem(Folder base,
			XmlConfig itemConfig, Map context) throws DataException,
			ConfigException {
		ContentItem item = null;
		Site site = base.getSite();

		// The content_type element is required here (no default), and its ref must name a type
		// stored earlier.
		ContentType type = (ContentType) getRef(itemConfig
				.getElement("content_type"), context);
		if (LOG.isDebugEnabled())
			LOG.debug("Create item for type: " + type.getName());
		try {
			ContentItemToolbox toolbox = site.getContentItemToolbox();
			item = toolbox.createContentItem(type);
			XmlConfig config = itemConfig.getElement("container", null);
			Folder container = null;
			if (config != null) {
				container = (Folder) getRef(config, context);
			} else {
				container = base;
			}
			item.setName(getName(itemConfig));
			item.setContainer(container);

			// Set some special attributes
			item.setTarget(itemConfig.getString("publishname", ""));
			boolean wfPub = itemConfig
					.getBoolean("workflow_publishable", false);
			item.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, wfPub);

			// Set the properties
			String propName;
			Object value;
			XmlConfig propertyConfig;
			Iterator properties = itemConfig.getElements(
					"properties/property", Collections.EMPTY_LIST).iterator();
			while (properties.hasNext()) {
				propertyConfig = (XmlConfig) properties.next();
				propName = getName(propertyConfig);
				// The declared property type on the content type decides how the XML value is
				// converted; getPropertyValue maps the type key to a Java value.
				String typeKey = type.getProperty(propName).getPropertyType()
						.getTypeKey();
				value = getPropertyValue(typeKey, propertyConfig
						.getElement("value"), context);
				if (LOG.isDebugEnabled())
					LOG.debug("Storing: " + propName + " ("
							+ (value == null ? "null" : value.getClass().getName()) + ") " + value);
				// Null values are stored too; file, image, collection and unknown type keys always
				// produce null.
				item.setPropertyValue(propName, value);
			}
			item.save();
			storeKey(itemConfig, item, context);

			// If this is a list item then add to the list.
			XmlConfig insertConfig = itemConfig.getElement(
					"insert_type_into_list", null);
			if (insertConfig != null) {
				ContentType insertType = (ContentType) getRef(insertConfig
						.getElement("type"), context);
				int insertIndex = insertConfig.getInt("propertyIndex");
				DataEditor editor = new DataEditor(insertType);
				try {
					insertType.setAutoInsertList(item, insertIndex);
					editor.save();
				} finally {
					editor.close();
				}
			}
		} finally {
			if (item != null) {
				try {
					item.cancel();
				} catch (Exception e) {
				}
			}
		}
		return item;
	}

	protected static ContentType createContentType(Folder base,
			XmlConfig typeConfig, Map context) throws DataException,
			ConfigException {
		Site site = base.getSite();
		ContentTypeToolbox toolbox = site.getContentTypeToolbox();
		ContentType type = null;

		try {

			// The type is built in memory and saved once, after its container, name and full
			// property list are set. cancel in the finally block runs even after a successful
			// save.
			type = toolbox.createContentType();
			XmlConfig config = typeConfig.getElement("container", null);
			Folder container = null;
			if (config != null) {
				container = (Folder) getRef(config, context);
			} else {
				container = base;
			}
			type.setContainer(container);
			type.setName(getName(typeConfig));

			// Set the properties
			List propConfigs = typeConfig.getElements("properties/property",
					Collections.EMPTY_LIST);
			// Properties are collected in document order and then replace the type's property list
			// in one call.
			ArrayList properties = new ArrayList(propConfigs.size());
			Iterator props = propConfigs.iterator();
			while (props.hasNext()) {
				XmlConfig prop = (XmlConfig) props.next();
				// The "type" string selects the DataType used to create each property.
				DataType dataType = toolbox.getTypeByKey(prop
						.getString("type"));
				StructuredType.Property dataProp = null;
				dataProp = type.createProperty(dataType);
				dataProp.setName(getName(prop));

				// Description and display name are optional and may come from resource keys.
				XmlConfig description = prop.getElement("description", null);
				if (description != null) {
					dataProp.setDescription(getResourceString(description));
				}
				XmlConfig displayName = prop.getElement("displayName", null);
				if (displayName != null) {
					dataProp.setDisplayName(getResourceString(displayName));
				}
				properties.add(dataProp);
			}
			type.setPropertyList(properties);
			type.save();
			storeKey(typeConfig, type, context);
		} finally {
			if (type != null) {
				try {
					type.cancel();
				} catch (Exception e) {
				}
			}
		}
		return type;
	}

	/**
	 * Create a portlet config for the given item.
	 */
	protected static PortletConfig createPortletConfig(Folder base,
			XmlConfig portletConfigConfig, Map context) throws DataException,
			ConfigException {
		PortletConfig portletConfig = null;
		Site site = base.getSite();

		// Get some basics
		XmlConfig itemConfig = portletConfigConfig.getElement("portlet_item");
		// The portlet_item ref, the template UUID and the repository folder all have to exist
		// before the PortletConfig is created.
		Publishable portletItem = (Publishable) getRef(itemConfig, context);
		String portletTemplateUuid = getResourceString(portletConfigConfig
				.getElement("portlet_template_uuid"));
		PortalToolbox portalToolbox = site.getPortalToolbox();
		// The UUID is turned into a portal id through the portal toolbox and cast to PortletId.
		// The same id later keys the template security ACL and the package role maps.
		PortletId portletId = (PortletId) portalToolbox.getPortalId(portletTemplateUuid);

		try {
			PortletToolbox toolbox = site.getPortletToolbox();
			portletConfig = toolbox.createPortletConfig(portletId);
			String uuid = getResourceString(portletConfigConfig
					.getElement("uuid"));
			portletConfig.setUUID(uuid);
			portletConfig.setItem(portletItem);
			// The configuration is attached to this portlet's locale folder, not to the ref'd
			// container of any item.
			portletConfig.setFolder(base);
			portletConfig.enableCommunityConfig(portletConfigConfig.getBoolean(
					"enable_comm_config", false));

			// Create the portlet edit config
			PortletEditorConfiguration editorConfig = new PortletEditorConfiguration();
			XmlConfig folder = portletConfigConfig.getElement(
					"security_folder", null);
			if (folder != null) {
				editorConfig.setSecurityFolder((Folder) getRef(folder, context));
			}
			folder = portletConfigConfig.getElement("workflow_folder", null);
			if (folder != null) {
				editorConfig
						.setWorkflowFolder((Folder) getRef(folder, context));
			}

			String commCustComments = portletConfigConfig.getString(
					"comm_cust_comments", null);
			if (commCustComments != null) {
				editorConfig
						.setCommunityCustomizationComments(commCustComments);
			}

			// The list returned by getObjectGroups is filled in place, so categories appear in
			// document order.
			List objectGroups = editorConfig.getObjectGroups();
			List catConfigs = portletConfigConfig.getElements(
					"categories/category", Collections.EMPTY_LIST);
			Iterator cats = catConfigs.iterator();
			while (cats.hasNext()) {
				XmlConfig catConfig = (XmlConfig) cats.next();
				String catName = getResourceString(catConfig.getElement("name"));
				PortletEditorConfiguration.ObjectGroup objGroup = new PortletEditorConfiguration.ObjectGroup(
						catName);
				XmlConfig catInstr = catConfig.getElement("instructions", null);
				if (catInstr != null) {
					objGroup.setComments(getResourceString(catInstr));
				}

				List objConfigs = catConfig.getElements("objects/object",
						Collections.EMPTY_LIST);
				Iterator objs = objConfigs.iterator();
				while (objs.hasNext()) {
					XmlConfig objConfig = (XmlConfig) objs.next();
					Folderable folderable = (Folderable) getRef(objConfig
							.getElement("portlet_object"), context);
					XmlConfig objInstr = objConfig.getElement("instructions",
							null);
					// Objects without instructions get an empty comment string rather than null.
					String comments = "";
					if (objInstr != null) {
						comments = getResourceString(objInstr);
					}
					PortletEditorConfiguration.PortletObject po = new PortletEditorConfiguration.PortletObject(
							folderable, comments);
					po.setEditInline(objConfig.getBoolean("edit_inline", false));
					objGroup.getPortletObjects().add(po);
				}

				objectGroups.add(objGroup);
			}

			// Both the editor configuration and the package settings are attached before the
			// single save below.
			PortletConfigEditor.setPortletEditorConfiguration(portletConfig,
					editorConfig);

			// Finally setup the package configuration.
			PackageSettings packageSettings = getPackageSettings(
					portletConfigConfig, context, base, portletId);
			PackageConfigEditor.setPackageSettings(portletConfig,
					packageSettings);
			portletConfig.save();
			storeKey(portletConfigConfig, portletConfig, context);

		} finally {
			if (portletConfig != null) {
				try {
					portletConfig.cancel();
				} catch (Exception e) {
				}
			}
		}

		// Applied after the portlet config is saved. The base folder's ACL is given a map with one
		// entry, portletId mapped to the role map read from this element, and is saved through its
		// own DataEditor, which is always closed.
		XmlConfig templateSecurityConfig = portletConfigConfig.getElement(
				"template_security_map", null);
		if (templateSecurityConfig != null) {
			DataEditor editor = new DataEditor(base);
			try {
				Map acl = new HashMap();
				PortalAccessRoleMap paRoleMap = getPortalAccessRoleMap(
						templateSecurityConfig, portletId);
				acl.put(portletId, paRoleMap);
				ContentSecurityManager.setACL(base, acl);
				editor.save();
			} finally {
				editor.close();
			}
		}

		return portletConfig;
	}

	protected static void storeKey(XmlConfig config, Object obj, Map context) {
		String key = config.getString("@key", null);
		if (key != null) {
			context.put(key, obj);
		}
	}

	protected static Object getRef(XmlConfig config, Map context)
			throws ConfigException {
		String ref = config.getString("@ref");
		Object refMap = context.get(ref);
		return refMap;
	}

	protected static String getName(XmlConfig elem) throws ConfigException {
		return getResourceString(elem.getElement("name"));
	}

	/**
	 * Only ConfigException falls back to the given value. A missing resource key still throws
	 * ContentRuntimeException from the one-argument overload.
	 */
	protected static String getResourceString(XmlConfig elem, String value)
			throws ConfigException {
		try {
			return getResourceString(elem);
		} catch (ConfigException e) {
			return value;
		}
	}

	protected static String getResourceString(XmlConfig elem)
			throws ConfigException {
		// With a "@resource" attribute the text comes from StringResource; otherwise it is the
		// element's own text.
		String resourceKey = elem.getString("@resource", null);
		String name;
		if (resourceKey == null) {
			name = elem.getString();
		} else {
			name = com.lansadex.content.StringResource.get(resourceKey);
			// StringResource reports a missing key through its returned text, so a missing
			// resource is detected by this message prefix and turned into an exception.
			if (name
					.startsWith("StringResource key not found")) {
				throw new ContentRuntimeException("Missing StringResource: "
						+ name);
			}
		}
		return name;
	}

	/**
	 * Get the property value based on the type of the property.
	 */
	protected static Object getPropertyValue(String typeKey,
			XmlConfig valueConfig, Map context) {
		// Converts the value element by property type key. For example, "type.integer" with text
		// 42 gives Integer 42, and "type.boolean" gives a shared Boolean constant. Any
		// ConfigException is printed and the result stays null.
		Object obj = null;

		try {
			// Based on the type get the value.
			if (typeKey.equals("type.text.short")
					|| typeKey.equals("type.text.long")) {
				obj = valueConfig.getString();
			} else if (typeKey.equals("type.integer")) {
				obj = new Integer(valueConfig.getInt());
			} else if (typeKey.equals("type.date")) {
				obj = HpsDateParser.parseDate(valueConfig.getString());
			} else if (typeKey.equals("type.reference")) {
				try {
					// A reference is tried first as a ref into the context. Only when reading
					// "@ref" throws is the "path" child used. A ref that names no stored object
					// yields null and no path lookup.
					obj = (ContentItem) getRef(valueConfig, context);
				} catch (ConfigException e) {
					try {
						Folder base = (Folder) context.get("BaseFolder");
						String path = getResourceString(valueConfig
								.getElement("path"));
						// The path is resolved relative to the locale base folder stored under
						// "BaseFolder" and must lead to a ContentItem. A failed lookup is reported
						// and the value stays null.
						obj = base.getObjectByPath(path,
								((contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass));
					} catch (DataException de) {
						// What do we do if the item referenced by path is not
						// there? Log it?
						ContentSystem.err.println("Unable to get item ref from value "
								+ valueConfig);
					}

				}
			} else if (typeKey.equals("type.real")) {
				obj = new Double(valueConfig.getDouble());
			} else if (typeKey.equals("type.boolean")) {
				obj = valueConfig.getBoolean() ? Boolean.TRUE : Boolean.FALSE;
			} else if (typeKey.equals("type.file")) {
				obj = null;
			} else if (typeKey.equals("type.image")) {
				obj = null;
			} else if (typeKey.equals("type.collection")) {
				obj = null;
			} else {
				ContentSystem.err.println("Unknown typekey: "
						+ typeKey);
				obj = null;
			}
		} catch (ConfigException e) {
			e.printStackTrace(ContentSystem.err);
		}

		return obj;
	}

	/**
	 * Each of read, select, edit and admin is an optional child naming a role. Only the ones
	 * present are set on the map for this portal id.
	 */
	protected static PortalAccessRoleMap getPortalAccessRoleMap(XmlConfig elem,
			PortalId portalId) throws ConfigException {
		PortalAccessRoleMap pa = new PortalAccessRoleMap(portalId);
		String roleName;

		roleName = elem.getString("read", null);
		if (roleName != null) {
			pa.setRead(Role.getRole(roleName));
		}
		roleName = elem.getString("select", null);
		if (roleName != null) {
			pa.setSelect(Role.getRole(roleName));
		}
		roleName = elem.getString("edit", null);
		if (roleName != null) {
			pa.setEdit(Role.getRole(roleName));
		}
		roleName = elem.getString("admin", null);
		if (roleName != null) {
			pa.setAdmin(Role.getRole(roleName));
		}
		return pa;
	}

	/**
	 * Goes through the portlet configuration to get a list of folders and
	 * security to set on them.
	 */
	protected static PackageSettings getPackageSettings(
			XmlConfig portletConfigConfig, Map context, Folder base,
			PortletId portletId) throws ConfigException {
		// Every Folder value in the context starts as unmapped, and other object types are
		// dropped. This includes the locale base folder, stored under "BaseFolder".
		PackageSettings packageSettings = new PackageSettings();
		Map folderMap = packageSettings.getFolderMap();
		List unmappedFolders = new ArrayList(context.values());
		Iterator folderIter = unmappedFolders.iterator();
		while (folderIter.hasNext()) {
			if (!(folderIter.next() instanceof Folder)) {
				folderIter.remove();
			}
		}
		Folder folder;
		PortalAccessRoleMap pa;

		List portSecConfigs = portletConfigConfig.getElements(
				"portlet_security_maps/portlet_security_map",
				Collections.EMPTY_LIST);
		Iterator portletFolders = portSecConfigs.iterator();
		// Each portlet_security_map gives its referenced folder a role map and removes that folder
		// from the unmapped list.
		while (portletFolders.hasNext()) {
			XmlConfig portletFolder = (XmlConfig) portletFolders.next();

			folder = (Folder) getRef(portletFolder.getElement("folder"),
					context);
			pa = getPortalAccessRoleMap(portletFolder, portletId);
			folderMap.put(folder, pa);
			unmappedFolders.remove(folder);
		}

		// Make sure other folders are listed.
		folderIter = unmappedFolders.iterator();
		while (folderIter.hasNext()) {
			folderMap.put(folderIter.next(), null);
		}
		packageSettings.setFolderMap(folderMap);

		return packageSettings;
	}

	/**
	 * Create a folder with the given name in the given site.
	 */
	protected static Folder createFolder(Site site, String name,
			Folder container) throws DataException {
		// A failed save deletes the new folder and rethrows. After a successful save, cancel is
		// still called in the finally block and its DataException is ignored.
		Folder folder = null;

		folder = site.createFolder();
		try {
			folder.setName(name);
			folder.setContainer(container);
			folder.save();
		} catch (DataException e) {
			folder.delete();
			folder = null;

			throw e;
		} finally {
			if (folder != null) {
				try {
					folder.cancel();
				} catch (DataException de) {
					// The folder was saved; a failing cancel is ignored.
				}
			}
		}
		return folder;
	}

	protected static ContentItem createImageContentItem(Site site,
			Folder container, File file) {
		ContentItem item = null;
		FileInputStream is;

		try {
			ContentItemToolbox toolbox = site.getContentItemToolbox();
			// The file's bytes, file.length() of them, are copied into a new image property value
			// named after the file. The item is built around it, and width and height are set from
			// ImageUtilities when it recognizes the data.
			ImagePropertyValue imageProp = toolbox.createImagePropertyValue();
			imageProp.setName(file.getName());
			is = new FileInputStream(file);
			FileData.copy(is, file.length(), imageProp);
			item = toolbox.createImageContentItem(imageProp);
			// Image information is read from the item's first property value, used as a DataSource
			// together with the file name.
			DataSource dataSource = (DataSource) item.getPropertyValue(0);
			ImageInfo info = ImageUtilities.getImageInfo(dataSource, file
					.getName());
			if (info != null) {
				imageProp.setWidth(info.getWidth());
				imageProp.setHeight(info.getHeight());
			}

			// On save failure the error is printed, the item is deleted and null is returned. On
			// success cancel runs in the finally block and its exception is ignored.
			try {
				item.setContainer(container);
				item.setName(file.getName());
				item.save();
			} catch (DataException e) {
				ContentSystem.err.println("Failed creating imageItem: "
						+ file.getName());
				e.printStackTrace(ContentSystem.err);
				item.delete();
				item = null;
			} finally {
				if (item != null) {
					try {
						item.cancel();
					} catch (DataException e) { // the item has been saved
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported and null is returned. DataException from creating the
			// property or item also returns null, without output.
			ContentSystem.err.println("File not found: " + file.getPath());
		} catch (DataException e) {
			// Getting here is definitely NOT good
		}
		return item;
	}

	/**
	 * Find or create a folder structure the container for a given type of item.
	 * 
	 * @param base
	 *            the folder to use for the base of the structure
	 * @param folder
	 *            the name of the portlet folder
	 * @param create
	 *            creates the folders if they are not already there.
	 * @return The leaf folder for the portlet
	 */
	protected static Folder getI18NBaseFolder(Folder base, String folder,
			boolean create) throws DataException {
		// The structure is two levels, base/<folder>/<locale>. With create set to false, either
		// missing level rethrows its DataException; with create set to true, each missing level is
		// made.
		Site site = base.getSite();
		Folder portletFolder = null;

		try {
			portletFolder = (Folder) base.getObjectByPath(folder,
					((folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass));
		} catch (DataException e) {

			if (!create) {
				throw e;
			}
			portletFolder = createFolder(site, folder, base);
		}

		// This is a language folder if needed.
		Folder langFolder = null;
		// The folder name is the resource locale's toString form, the same name getPortletConfig
		// appends to _contentPath, so repository folders and disk content line up by locale.
		String langFolderName = StringResource.getResourceLocale().toString();
		try {
			langFolder = (Folder) portletFolder.getObjectByPath(langFolderName, ((folderClass == null) ? (folderClass = classForName("com.lansadex.content.data.Folder")) : folderClass));
		} catch (DataException e) {

			if (!create) {
				throw e;
			}

			langFolder = createFolder(site, langFolderName, portletFolder);
		}
		return langFolder;
	}

	/**
	 * Gets the config for the given portlet path that contains the instructions
	 * for building this portlet
	 * 
	 * @return The PortletConfigXML
	 */
	protected static XmlConfig getPortletConfig(String portletPath) {
		String propertyFilePath = com.lansadex.content.ContentSystem
				.getPropertyFilesLocation();
		// No separator is added after the property files location, so that value must already end
		// with one. portlet.xml is then read from the resulting directory.
		String configPath = propertyFilePath + "gadget_base/" + portletPath;

		XmlConfig config = null;

		try {
			config = new XmlConfig(new File(configPath, "portlet.xml"));
		} catch (IOException e) {
			throw new ContentRuntimeException("Error loading config: "
					+ configPath, e);
		}
		LOG.debug(" GET PORTLET CONFIG -- Config = "+config);
		String resourcePath = StringResource.getResourceLocale().toString();
		// Side effect relied on by loadContents: later relative paths resolve against
		// <configPath>/<locale>.
		_contentPath = configPath + "/" + resourcePath;
		LOG.info("  SETTING UP -- content_path = "+_contentPath);
		return config;
	}

	/**
	 * Plain pair of repository folder name and config subdirectory. Its constructor is
	 * package-private, so the constants above are the values used from outside the package.
	 */
	public static class PortletType {
		public String folderName;
		public String configPath;

		PortletType(String folderName, String configPath) {
			this.folderName = folderName;
			this.configPath = configPath;
		}
	}
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lazy
	 * Class lookups can run inside field initializers and expressions.
	 */
	static  Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw (new NoClassDefFoundError(notFound.getMessage()));
        }
    }
}
