/*
 * Writes the selected sections and community folders into a new zip archive under the export path
 * and returns the archive's generated id. The item list is normalized first, which also fills
 * exportFolderElements with REGULAR and PROXY settings. Each folder's XML documents, portlet
 * configs and file property bytes then become zip entries through one shared stream. zipEntryMap
 * stops the same entry name from being written twice, and entries, references and required record
 * every exported UUID. exportEntries must run last, because it writes entries.xml from all of that
 * recorded state. If the run fails, end() closes the stream and deletes the partial archive.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.Names;
import com.lansadex.content.data.CommunityPortletConfig;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.service.om.MigrationItem;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.util.DataBytes;
import com.lansadex.util.MapOfSets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ExportItemsOperation extends Operation
{
    /**
     * Maps folder UUID to its export settings: REGULAR for requested folders, PROXY for the
     * ancestors in between, which are only walked to reach requested descendants.
     */
    private Map exportFolderElements = new HashMap();
	
	private final List items;
	private ZipOutputStream stream = null;
	/**
	 * Maps each exported UUID to its archive entry; a later put for the same UUID replaces the
	 * earlier entry.
	 */
	private final Map entries = new HashMap();
	/**
	 * Maps an exported UUID to the UUIDs referenced from its document; for file entries this is
	 * the owning item or type.
	 */
	private final MapOfSets references = new MapOfSets();
	/**
	 * Holds the subset of references that entries.xml marks with required="true".
	 */
	private final MapOfSets required = new MapOfSets(); 
	private HashMap zipEntryMap = null; //This map will hold the zip entries in the zip file, as we can put one entry only once, we use this to avoid duplication
    static int ctFileCounter = 0;
    static int ctFileCounter2 = 0;

	/**
	 * The list is cleared and refilled in place by normalizeMigrationItemList, so it must be
	 * modifiable.
	 */
	public ExportItemsOperation(MigrationSession session, List items)
	{
		super(session);
		this.items = items;
	}
	
	protected Object execute() throws Exception
	{
		logStart("Exporting content");
        // This must run before the loop below, because it rewrites items so that nested folders
        // are replaced by their top-level section or community folder, and it fills
        // exportFolderElements.
        normalizeMigrationItemList();
        // ZipOutputStream rejects a second entry with the same name, so every writer checks this
        // map first.
        zipEntryMap = new HashMap();
		String id = ContentSystem.generateUUID();
		archive = new File(getExportPath(), id + ".zip");
		stream = new ZipOutputStream(new FileOutputStream(archive));
		Folder root = site.getRootFolder();
		Folder community = site.getCommunityTemplatingSection();
		for(Iterator i = this.items.iterator(); i.hasNext();)
		{
			MigrationItem item = (MigrationItem)i.next();
			try
			{
				// A deleted folder throws DataNotFoundException, and the catch below skips only
				// that item.
				Folder folder = (Folder)site.getUniqueObject(item.getUUID());
				Folder parent = folder.getContainer();
                // After normalization an item may point at a top-level folder that was registered
                // only as a PROXY, for example when only a nested folder was requested.
                boolean isRegularSection = isRegularFolder(folder.getUUID());
				if(item.isMigrateContent())
				{
					exportContent(folder, item.isMigrateMetadata(), item.isMigrateSubfolders(),isRegularSection);					
				}
				else if(item.isMigrateMetadata())
				{
					exportMetadata(folder, item.isMigrateSubfolders(), isRegularSection);
				}
				else
				{
					log("Skipping request to export section or community folder without metadata or content", item);
				}
				// The entry exists only if exportDocument recorded this folder under its UUID.
				ArchiveEntry entry = ((ArchiveEntry)entries.get(folder.getUUID()));
				if(entry != null)
				{
					// A folder directly under the root becomes a section and one directly under
					// the community templating section becomes a community; exportEntries lists
					// only these two kinds.
					entry.section = parent.equals(root);
					entry.community = parent.equals(community);
					entry.content = item.isMigrateContent();
					entry.metadata = item.isMigrateMetadata();
					// A content export takes its date from the inherited getModifiedDate helper,
					// while a metadata-only export uses the folder's own modified date.
					if(entry.content)
					{
						entry.modified = getModifiedDate(folder);
					}
					else
					{
						entry.modified = folder.getModifiedDate();
					}
				}							
			}
			catch(DataNotFoundException x)
			{
				log("Skipping deleted section or community folder", item);
			}		
		}
		// This runs after every item, so references can resolve to any entry recorded during the
		// whole export.
		exportEntries();
		stream.flush();
		stream.close();
        logFinish("Exported content: " + id);
		return id;
	}
    /**
     * Each item's folder gets a REGULAR element. An item nested below a section or community
     * folder is rewritten to the UUID and name of that section or community folder, and PROXY
     * elements are added for the folders in between.
     * Items are then de-duplicated by name. For example, items root/A/B and root/A/C both become
     * A, and C is logged as a duplicate.
     */
    private void normalizeMigrationItemList() throws Exception   
   {
   	    List newItems = new ArrayList();
        // Duplicates are detected by item name, not UUID, so two top-level folders with equal
        // names keep only the first.
        HashMap checkMap = new HashMap();
		Folder root = site.getRootFolder();           
		Folder community = site.getCommunityTemplatingSection();
        for (int i = 0; i < items.size(); i++) {
            MigrationItem item = (MigrationItem)items.get(i);
            Folder folder;
            Folder parent;
            try
            {
                folder = (Folder)site.getUniqueObject(item.getUUID());
                parent = folder.getContainer();
            }
            catch(DataNotFoundException x)
            {
                log("Skipping deleted section or community folder", item);
                continue;
            }
            // The REGULAR element is keyed by the item's original UUID, before the item may be
            // rewritten to its top-level ancestor below.
            ExportFolderElement elem = new ExportFolderElement(item.getUUID(),ExportFolderElement.REGULAR);
            elem.setExportMeta(item.isMigrateMetadata());
            elem.setExportContent(item.isMigrateContent());
            elem.setExportSubfolders(item.isMigrateSubfolders());
            exportFolderElements.put(item.getUUID(),elem);
            //check if item is subfolder and replace it with section 
            if (!parent.equals(root) && !parent.equals(community)) {
            	while(!parent.equals(root))
                {
                    String uuid = parent.getUUID();
                    ExportFolderElement el = (ExportFolderElement)exportFolderElements.get(uuid);
                    if(el == null) //we need to add proxy element if one does not exist
                    {
                        ExportFolderElement element = new ExportFolderElement(parent.getUUID(),ExportFolderElement.PROXY);
                        exportFolderElements.put(parent.getUUID(),element);
                    } else     //we can stop here if the element is already in the list
                    {
                        // If an ancestor already has an element, the item is dropped without being
                        // added or logged; for example root/A/C after root/A/B stops here, because
                        // A is already registered.
                        break;
                    }
                    // The top-level section or community folder is reached here. The item object
                    // itself is mutated and reused.
                    if (parent.getContainer().equals(root) || parent.getContainer().equals(community)) {
                        item.setUUID(parent.getUUID());
                        item.setName(parent.getName());
                        if (checkMap.get(item.getName()) == null){
                            newItems.add(item);
                            log("Adding element " + item.getName());
                            checkMap.put(item.getName(),item);
                        }
                        else {
                            log("Skipping duplicate element " + item.getName());
                        }
                        break;
                    }
                    // The walk climbs one level at a time until it reaches a folder whose
                    // container is the root or the community templating section.
                    parent = parent.getContainer();
                }

            } else {
                if (checkMap.get(item.getName()) == null){
                    newItems.add(item);
                    log("Adding element " + item.getName());
                    checkMap.put(item.getName(),item);
                }
                else {
                    log("Skipping duplicate element " + item.getName());
                }
            }
           
        }
        // The caller's list is replaced in place, so execute iterates over the normalized items.
        items.clear();
        items.addAll(newItems);
   }
    /**
     * A folder with no element counts as regular, so it is exported in full.
     */
    private boolean isRegularFolder(String uuid)
    {
        ExportFolderElement expElem = (ExportFolderElement)exportFolderElements.get(uuid);
        if(expElem == null)
            return true;
        return expElem.isRegular();
    }
	protected void end() throws Exception
	{
		// stream or archive may still be null if the failure came first; the resulting
		// NullPointerException is swallowed by the same catch, so super.end() still runs.
		if(exception != null)
		{
			try
			{
				stream.close();
			}
			catch(Throwable x)
			{
				; // do nothing
			}

			try
			{
				archive.delete();
			}
			catch(Throwable x)
			{
				; // do nothing
			}
		}
		super.end();
	}
	
	/**
	 * Exports only the folder's metadata document, under its own RootEntry. A regular folder
	 * recurses into every child folder only when subfolders is set. A proxy folder recurses only
	 * into children that have an element, using each child's own flags.
	 */
	private void exportMetadata(Folder folder, boolean subfolders, boolean regular) throws Exception
	{
		Document document = folder.exportDocument();
		// Content is stripped, and objectMigration then records content=false and metadata=true.
		removeContent(document);
		addObjectMigration(document, folder, false, true);
		RootEntry root = new RootEntry(getExportName(folder, document), folder.getUUID());
		exportDocument(root, folder, document);
        if(subfolders || !regular)
		{
			for(Iterator i = folder.getContentsSelected(new FolderElementSelectorByClass(Folder.class)); i.hasNext();)
			{               
				Folder child = (Folder)i.next();
				if(regular)
				{
					exportMetadata(child, subfolders,regular);
				}
				else
				{
					ExportFolderElement element = (ExportFolderElement)exportFolderElements.get(child.getUUID());
					if(element != null)
						exportMetadata(child, element.getExportSubfolders(), element.isRegular());
				}
			}
		}
	}
	
	/**
	 * Exports the folder document, without metadata unless requested, and then all its contents
	 * grouped under one RootEntry for this folder.
	 */
	private void exportContent(Folder folder, boolean metadata, boolean subfolders,boolean regular) throws Exception
	{
		Document document = folder.exportDocument();
		if(!metadata)
		{
			removeMetadata(document);
		}
		addObjectMigration(document, folder, true, metadata);
		RootEntry root = new RootEntry(getExportName(folder, document), folder.getUUID());
		exportDocument(root, folder, document);
		exportFolderContents(root, folder, subfolders,regular);
	}
	
	/**
	 * Appends an objectMigration element with the export flags, the folder's name and UUID, and
	 * its container's name and UUID; the folder must have a container.
	 */
	private void addObjectMigration(Document document, Folder folder, boolean content, boolean metadata) throws Exception
	{
		Element eMigration = document.getRootElement().addElement("objectMigration");
		eMigration.addAttribute("content", String.valueOf(content));
		eMigration.addAttribute("metadata", String.valueOf(metadata));
		Element eomObject = eMigration.addElement("object");
		eomObject.addAttribute("name", folder.getName());
		eomObject.addAttribute("uuid", folder.getUUID());
		Element eomFolder = eMigration.addElement("folder");
		Folder container = folder.getContainer();
		eomFolder.addAttribute("name", container.getName());
		eomFolder.addAttribute("uuid", container.getUUID());
	}
	
	/**
	 * A regular folder exports every element. A non-regular (proxy) folder only descends into
	 * child folders that have an ExportFolderElement, and those children keep their own regular,
	 * subfolder, metadata and content settings (without content, only their metadata if asked).
	 */
	private void exportFolderContents(RootEntry root, Folder folder, boolean subfolders,boolean regular) throws Exception
	{
		// Sorting places folders first, then templates, selection lists, content types and content
		// items.
		for(Iterator i = folder.getContentsSorted(new MigrationFolderElementComparator()); i.hasNext();)
		{		
            try {
                    Folderable folderable = (Folderable) i.next();
                    Document document = null;
                    if(regular) //regular, we care about all items
                    {
                        document = folderable.exportDocument();
                        // The child's own document is written before the subfolder decision, so a
                        // child folder appears even when its contents are not exported.
                        exportDocument(root, folderable, document);
                        if(folderable instanceof Folder)
                        {
                            if (subfolders)
                                exportFolderContents(root, (Folder) folderable, subfolders, regular);
                            else {
                                Folder f = (Folder)folderable;
                                String uuid = f.getUUID();
                                ExportFolderElement element = (ExportFolderElement)(this.exportFolderElements.get(uuid));
                                // Without subfolders, only child folders registered in
                                // exportFolderElements are walked, each with its own flags.
                                if(element == null)
                                    continue;
                                boolean isRegular = element.isRegular();
                                boolean isSubfolders = element.getExportSubfolders();
                                exportFolderContents(root, (Folder) folderable, isSubfolders, isRegular);
                            }
                        }
                        else if(folderable instanceof ContentItem)
                        {
                            // Content items also carry their portlet configs and file property
                            // bytes into the same root.
                            exportPortletConfigs(root, folderable);
                            exportFiles(root, (ContentItem)folderable);
                        }
                        else if(folderable instanceof ContentType) //we do not care about possible subfolders for content types
                        {
                            exportFiles(root, (ContentType)folderable);
                        }

                    }
                    else //not regular, we are interested in folders only
                    {
                        if(folderable instanceof Folder) {
                            Folder f = (Folder)folderable;
                            String uuid = f.getUUID();
                            ExportFolderElement element = (ExportFolderElement)(this.exportFolderElements.get(uuid));
                            // A child that is registered without content gets only its metadata
                            // export, under a new RootEntry, and nothing at all if metadata is
                            // also off.
                            if(element != null && !element.getExportContent())
                            {
                                if(element.getExportMeta())
                                    exportMetadata(f, element.getExportSubfolders(), element.isRegular());
                            }
                            else if(element != null)
                            {
                                // A child registered with content is written under the current
                                // root, with its metadata removed when not requested.
                                document = folderable.exportDocument();
                                if(!element.getExportMeta())
                                    removeMetadata(document);
                                exportDocument(root,folderable,document);
                                boolean isRegular = element.isRegular();
                                boolean isSubfolders = element.getExportSubfolders();
                                exportFolderContents(root, (Folder) folderable, isSubfolders, isRegular);
                            }
                        }
                    }


		    }
		    catch(DataNotFoundException x)
		    {
			    ; // do nothing
		    }
		}
	}
    /**
     * Writes each direct portlet config after its community portlet configs, all under the given
     * root.
     */
    private void exportPortletConfigs(RootEntry root, Folderable folderable) throws Exception
    {
        Collection portletConfigs = folderable.getDirectAssociatedPortlets();
        Iterator it = portletConfigs.iterator();
        while(it.hasNext())
        {
            PortletConfig portletConfig = (PortletConfig)it.next();
            List commPortletConfigs = portletConfig.getCommunityPortletConfig();
            Iterator commIt = commPortletConfigs.iterator();
            while(commIt.hasNext())
            {
               CommunityPortletConfig commPortletConfig =(CommunityPortletConfig) commIt.next();
               Document document = commPortletConfig.exportDocument();
               exportDocument(root, commPortletConfig, document);
            }
            Document document = portletConfig.exportDocument();
            exportDocument(root, portletConfig, document);
        }
    }
	/**
	 * Walks properties by index up to the content type's property count and writes each
	 * file-valued property's bytes once per archive name.
	 */
	private void exportFiles(RootEntry root, ContentItem item) throws Exception
	{
	    int size = item.getContentType().getPropertyList().size();
		for(int i = 0; i < size; i++)
		{
			Object value = item.getPropertyValue(i);
			if(value instanceof FilePropertyValue)
			{
				FilePropertyValue file = (FilePropertyValue)value;
		    	String uuid = file.getUUID();
		    	String name = getExportFileName(item, i);
				try
				{
                    log("exporting file property " + name);
                    if (zipEntryMap.get(name) == null){
					     ZipEntry zipEntry = new ZipEntry(name);
			        	 stream.putNextEntry(zipEntry);
			        	 DataBytes.copy(file, stream);
			        	 stream.closeEntry();
                         zipEntryMap.put(name,name);
                    }
                    else
                    {
                        log("Skipping duplicate file property " + name);
                    }
				}
				catch(Exception x)
				{
					// A missing file is only logged; any other failure aborts the export.
					if((x instanceof DataNotFoundException) || (x instanceof FileNotFoundException))
					{
						log("Skipping missing file", name);
					}
					else
					{
						throw x;
					}
				}
				// The entry is recorded even when the bytes were missing or skipped as a
				// duplicate, keyed by the file's UUID.
				ArchiveEntry entry = new ArchiveEntry(root, name);
				entry.file = true;
				entry.property = item.getProperty(i).getUUID();
				entry.item = item.getUUID();
				entries.put(uuid, entry);
				// The file references its owning item, and the same singleton set marks that
				// reference as required.
				Set set = Collections.singleton(item.getUUID());
				references.putSet(uuid, set);
				required.putSet(uuid, set);
			}
		}
	}
	
	/**
	 * Same as the ContentItem version, but reads each property's default value instead of an item
	 * value.
	 */
	private void exportFiles(RootEntry root, ContentType type) throws Exception
	{
	    List properties = type.getPropertyList();
	    int size = properties.size();
		for(int i = 0; i < size; i++)
		{
			StructuredType.Property property = (StructuredType.Property)properties.get(i);
		    Object value = property.getDefaultValue();
			if(value instanceof FilePropertyValue)
			{
				FilePropertyValue file = (FilePropertyValue)value;
		    	String uuid = file.getUUID();
		    	String name = getExportFileName(type, file, i);
				try
				{
                    log("Exporting file property " + name);
                    if (zipEntryMap.get(name) == null){
					     ZipEntry zipEntry = new ZipEntry(name);
					     stream.putNextEntry(zipEntry);
					     DataBytes.copy(file, stream);
					     stream.closeEntry();
                         zipEntryMap.put(name,name);
                    }
                    else
                    {
                        log("Skipping duplicate file property " + name);
                    }

				}
				catch(Exception x)
				{
					if((x instanceof DataNotFoundException) || (x instanceof FileNotFoundException))
					{
						log("Skipping missing file", name);
					}
					else
					{
						throw x;
					}
				}
				ArchiveEntry entry = new ArchiveEntry(root, name);
				entry.file = true;
				entry.property = type.getProperty(i).getUUID();
				entry.item = type.getUUID();
				entries.put(uuid, entry);
				Set set = Collections.singleton(type.getUUID());
				references.putSet(uuid, set);
				required.putSet(uuid, set);
			}
		}
	}
	
	/**
	 * Writes the document once per archive name, but always records the entry and reference sets
	 * under the item's UUID.
	 */
	private void exportDocument(RootEntry root, Folderable item, Document document) throws Exception
	{
		String uuid = ((Unique)item).getUUID();
		String name = getExportName(item, document);
        log("export name " + name);
         if (zipEntryMap.get(name) == null){
             ZipEntry zipEntry = new ZipEntry(name);
		     stream.putNextEntry(zipEntry);
		     stream.write(getBytes(document));
		     stream.closeEntry();
             zipEntryMap.put(name,name);
         }
         else
         {
            log("Skipping duplication zip entry " + name);
         }
		entries.put(uuid, new ArchiveEntry(root, name));
		references.putSet(uuid, getReferenceUUIDs(document));
		required.putSet(uuid, getRequiredReferenceUUIDs(document));
	}
	
	/**
	 * The name is built from the item's translated name, its id and the root element's type
	 * attribute; for example Home with id 42 and type folder becomes <path>Home.42.folder.xml.
	 */
	private static String getExportName(Folderable item, Document document) throws Exception
	{
		String name = com.lansadex.content.Names.translate(((Nameable)item).getName());
		name += ("." + ((Unique)item).getId());
		name += ("." + document.getRootElement().attributeValue("type"));
		name += ".xml";
		return getExportPath(item) + name;
	}
	
	/**
	 * For example, path a/b/, item News, property Image and file pic.png give
	 * a/b/News/Image/pic.png, using translated names; a null file name gives a/b/News/Image.
	 */
	private static String getExportFileName(ContentItem item, int index) throws Exception
	{
		FilePropertyValue value = (FilePropertyValue)item.getPropertyValue(index);
		String fileName = value.getName();
		if(fileName == null)
		{
			fileName = "";
		}
		else
		{
		    fileName = "/" + fileName;
		}
		String propertyName = com.lansadex.content.Names.translate(item.getProperty(index).getName());
		String itemName = com.lansadex.content.Names.translate(item.getName()) + "/";
		String itemPath = getExportPath(item);
		String exportFileName = itemPath + itemName + propertyName + fileName;
		return exportFileName;
        
	}
	private static String getExportFileName(ContentType type, FilePropertyValue value, int index) throws Exception
	{
		String fileName = value.getName();
		if(fileName == null)
		{
			fileName = "";
		}
		else
		{
		    fileName = "/" + fileName;
		}
		String propertyName = com.lansadex.content.Names.translate(type.getProperty(index).getName());
		String itemName = com.lansadex.content.Names.translate(type.getName()) + "/";
		String itemPath = getExportPath(type);
		String exportFileName = itemPath + itemName + propertyName + fileName;
		return exportFileName;
	}
	
	/**
	 * A folder drops the last element of its path, its own name, so its XML sits in its parent's
	 * directory; every name ends with "/", and an empty path gives "".
	 */
	private static String getExportPath(Folderable item) throws Exception
	{
		List names = new ArrayList(Arrays.asList(item.getPath()));
		if(item instanceof Folder)
		{
			names.remove(names.size() - 1);
		}
		names = com.lansadex.content.Names.translateAll(names);
		String path = "";
		for(Iterator i = names.iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			path += (name + "/");
		}
		return path;
	}
	
	/**
	 * Builds entries.xml with four lists: all entries, sections, communities and files. A
	 * reference is written only if its target UUID has an entry in this archive. An entry flagged
	 * as a section is never also listed as a community.
	 */
	private void exportEntries() throws Exception
	{
		Document document = new DocumentFactory().createDocument();
		Element eEntries = document.addElement("entries");
		Element eAll = eEntries.addElement("all");
		Element eSections = eEntries.addElement("sections");
		Element eCommunities = eEntries.addElement("communities");
		Element eFiles = eEntries.addElement("files");
        
		for(Iterator i = entries.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry mapEntry = (Map.Entry)i.next();
			String uuid = (String)mapEntry.getKey();
			ArchiveEntry entry = (ArchiveEntry)mapEntry.getValue();
			Element eEntry = eAll.addElement("entry");
			eEntry.addAttribute("name", entry.name);
			eEntry.addAttribute("uuid", uuid);
			if(entry.root != null)
			{
				Element eRoot = eEntry.addElement("root");
				eRoot.addAttribute("name", entry.root.name);
				eRoot.addAttribute("uuid", entry.root.uuid);
			}
			Element eReferences = eEntry.addElement("references");
			Set referenceSet = this.references.getSet(uuid);
			if(referenceSet != null)
			{
				for(Iterator j = referenceSet.iterator(); j.hasNext();)
				{
					String referenceUUID = (String)j.next();
					ArchiveEntry referenceEntry = (ArchiveEntry)entries.get(referenceUUID);
					if(referenceEntry != null)
					{
						Element eReference = eReferences.addElement("reference");
						eReference.addAttribute("name", referenceEntry.name);
						eReference.addAttribute("uuid", referenceUUID);
						// The required attribute is added only when the pair is also in the
						// required map; otherwise it is left out.
						if(required.contains(uuid, referenceUUID))
						{
							eReference.addAttribute("required", "true");
						}
					}
				}
			}
			if(entry.section || entry.community)
			{
				Element eFolder;
				if(entry.section)
				{
					eFolder = eSections.addElement("section");
				}
				else
				{
					eFolder = eCommunities.addElement("community");
				}
				eFolder.addAttribute("name", entry.name);
				eFolder.addAttribute("metadata", String.valueOf(entry.metadata));
				eFolder.addAttribute("content", String.valueOf(entry.content));
				eFolder.addAttribute("modified", formatDate(entry.modified));
				eFolder.addAttribute("uuid", uuid);
			}
			if(entry.file)
			{
				Element eFile = eFiles.addElement("file");
				eFile.addAttribute("name", entry.name);
				eFile.addAttribute("property", entry.property);
				eFile.addAttribute("item", entry.item);
				eFile.addAttribute("uuid", uuid);
			}
		}
		log("exporting entries.xml");
        // Written at the archive's top level under a fixed name, guarded by the same duplicate
        // check.
        if (zipEntryMap.get("entries.xml") == null){
            ZipEntry zipEntry = new ZipEntry("entries.xml");
		    stream.putNextEntry(zipEntry);
		    stream.write(getBytes(document));
		    stream.closeEntry();
            zipEntryMap.put("entries.xml","entries.xml");
        }
        else
        {
            log("Skipping duplicate entries.xml");
        }
	}

    /**
     * Per-folder export settings. A new element exports metadata, content and subfolders until the
     * setters change them; type is REGULAR (0) or PROXY (1).
     */
    public static final class ExportFolderElement {
        public final static int REGULAR = 0;
        public final static int PROXY = 1;
        String uuid;
        boolean exportMeta = true;
        boolean exportContent = true;
        boolean exportSubfolders = true;
        int type = 0;
        public ExportFolderElement(String uuid,int type)
        {
            this.uuid = uuid;
            this.type = type;
        }
        public boolean getExportMeta(){
            return exportMeta;
        }
        public boolean getExportContent(){
            return exportContent;
        }
        public boolean getExportSubfolders(){
            return exportSubfolders;
        }
        public void setExportMeta(boolean value){
            exportMeta = value;
        }
        public void setExportContent(boolean value){
            exportContent = value;
        }
        public void setExportSubfolders(boolean value){
            exportSubfolders = value;
        }
        public boolean isRegular()
        {
            return type == REGULAR;
        }
        public boolean isProxy()
        {
            return type == PROXY;
        }
        public String getUIID()
        {
            return uuid;
        }

    }

	/**
	 * One archive entry. metadata, content, section, community and modified matter only for
	 * top-level folders set by execute; file, property and item matter only for file entries.
	 */
	private static final class ArchiveEntry
	{
		public final RootEntry root;
		public final String name;
		public boolean metadata = true;
		public boolean content = true;
		public boolean section = false;
		public boolean community = false;
		public boolean file = false;
		public String property = null;
		public String item = null;
		public Date modified = null;
		
		public ArchiveEntry(RootEntry root, String name)
		{
			this.root = root;
			this.name = name;
		}
	}

	/**
	 * The name and UUID of the top-level folder document that a group of entries was exported
	 * under.
	 */
	private static final class RootEntry
	{
		public final String name;
		public final String uuid;
		
		public RootEntry(String name, String uuid)
		{
			this.name = name;
			this.uuid = uuid;
		}
	}
}
