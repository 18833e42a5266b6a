package com.lansadex.content.service.om.server;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataDuplicateItemCanonicalNameException;
import com.lansadex.content.data.error.DataDuplicateItemException;
import com.lansadex.content.data.error.DataDuplicateItemNameException;
import com.lansadex.content.data.error.DataEditException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.service.om.ExportNotFoundException;
import com.lansadex.content.service.om.MigrationException;
import com.lansadex.content.service.om.MigrationItem;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.content.util.ToString;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.util.DataBytes;
import com.lansadex.util.MapOfSets;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
* Used to import from files on the server.
*/
public class ImportItemsOperation extends Operation {
   
   /**
   * Export id to import.
   */
   private final String exportId;
   
   /**
   * True to remove obsolete objects from the imported root folders.
   */
   private boolean overwriteFlag = false;
   
   /**
   * Archive being imported.
   */
   private ZipFile zip = null;   
   
   /**
   * Currently open archive stream.
   */
   private InputStream stream = null;
   
   /**
   * Import UUIDs excluded from consideration.
   */
   private final Set exclusions = new HashSet();
   
   /**
   * Root folders taken from entries.xml: uuid=name.
   */
   private final Map roots = new HashMap();
   
   /**
   * Metadata roots taken from entries.xml: uuid.
   */
   private final Set metadata = new HashSet();
   
   /**
   * Entries taken from entries.xml: uuid=name.
   */
   private final Map entries = new HashMap();
   
   /**
   * Entries imported: uuid=name.
   */
   private final Map imports = new HashMap();
   
   /**
   * Entries renamed during import: uuid=name.
   */
   private final Map renamed = new HashMap();
   
   /**
   * Files taken from entries.xml: uuid=file import.
   */
   private final Map files = new HashMap();
   
   
   /**
   * Document references in other document XML content: uuid=reference(s).
   */
   private final MapOfSets references = new MapOfSets(true);	  
   
   /**
   * Document referenced in other document XML content: uuid=referenced(s).
   */
   private final MapOfSets referenced = new MapOfSets(true);	
   
   /**
   * Permanently referenced documents: uuid=reference(s).
   */
   private final MapOfSets required = new MapOfSets(true);	
   
   /**
   * Documents without a root folder.
   */
   private final Set independents = new HashSet();	
   
   
   /*
   * Collection items: uuid=itemDocument.
   */
   private final Map collectionItems = new HashMap();	 
   
   static int counter = 0;
   
   /**
   * Construct a new import operation.
   *
   * @param session Migration session.
   */
   public ImportItemsOperation ( MigrationSession session, String exportId, List exclusions, boolean overwrite) {
      
      super ( session );
      this.exportId = exportId;
      overwriteFlag = overwrite;
      
      // Add exclusions
      Iterator i = exclusions.iterator();
      while(i.hasNext()) {
         MigrationItem item = (MigrationItem)i.next();
         this.exclusions.add(item.getUUID());
      }
      
   }
   
   /**
   * Do the actual import.
   *
   * @return Null.
   * @exception Exception
   */
   protected Object execute() throws Exception {
      
      // Start
      logStart("Importing content: " + exportId );

      // Log exclusions
      if(tracing) {
         Iterator i = exclusions.iterator();
         while(i.hasNext()) {
            String uuid = (String)i.next();
            String message = "Excluding: " + uuid;
            trace(message);
         }
      }
      
      // Check archive
      archive = new File( getExportPath(), exportId + ".zip" );
      trace("Archive file: " + archive );
      if( !archive.exists() ) throw new ExportNotFoundException( exportId, archive );

      // Open archive
      zip = new ZipFile( archive );
      
      // Read entries
      readEntries();
      
      // Import entries
      Iterator entryUuids = new ArrayList( entries.keySet()).iterator();
      while( entryUuids.hasNext()) {
         String uuid = (String)entryUuids.next();
			// Entries with no root folder are never imported from this loop; they are only
			// imported when another entry references or requires them.
			if(!independents.contains(uuid)) importEntry(uuid);
      }
		
		// Reimport collection items to avoid losing information
		
		if(collectionItems.size() > 0) {
			Iterator names = collectionItems.keySet().iterator();
			while(names.hasNext()) {
				String name = (String)names.next();
				Document itemDoc = (Document)collectionItems.get(name);
				log.debug("REIMPORTING COLLECTION ITEM " + name);
				importDocument(name, itemDoc);
			}
		}
      
      // Import files
      Iterator fileUuids = new ArrayList( files.keySet()).iterator();
      while( fileUuids.hasNext()) {
         String uuid = (String)fileUuids.next();
         importFile(uuid);
      }
      
      // Clean up folder contents
      if(overwriteFlag) {
         Iterator rootUuids = null;
         Set cleanup = new HashSet(roots.keySet());
         cleanup.removeAll(metadata);
         rootUuids = cleanup.iterator();
         while(rootUuids.hasNext()) {
            String uuid = (String)rootUuids.next();
            try {
               Folder folder = (Folder)site.getUniqueObject(uuid);
               removeObsoleteObjects(folder);
            } catch(com.lansadex.content.data.error.DataException e) {
               log("Unable to clean up folder", roots.get(uuid), e);
            }
         }
      }
      
      // Rename objects
      Iterator renamedEntries = renamed.entrySet().iterator();
      while( renamedEntries.hasNext()) {
         Map.Entry entry = (Map.Entry)renamedEntries.next();
         try {
            renameObject((String)entry.getKey(), (String)entry.getValue());
         } catch(Exception x) {
            // Keep the generated name
         }
      }
      
      // Publish root folders if requested
      List folders = new ArrayList();
      if( publishCommunityFoldersRequested()) {
         
         // Get community templating section
         Folder communitySection = site.getCommunityTemplatingSection();
         if( communitySection != null ) {
            
            Iterator rootUuids = roots.keySet().iterator();
            while( rootUuids.hasNext()) {
               String uuid = (String)rootUuids.next();
               try {
                  Folder folder = (Folder)site.getUniqueObject(uuid);
                  // Only root folders placed directly in the community templating section are
                  // published.
                  if( communitySection.equals( folder.getContainer() )) {
                     trace("Publishing: " + traceUuid(uuid, folder.getName()));
                     folders.add(folder);
                  }
               } catch(com.lansadex.content.data.error.DataException e) {
               }
            }
         }
      }
      
      // Publish portlet sections if requested
      if( publishPortletSectionsRequested()) {
         Iterator rootUuids = roots.keySet().iterator();
         while( rootUuids.hasNext()) {
            String uuid = (String)rootUuids.next();       
            try {
               Folder folder = (Folder)site.getUniqueObject(uuid);
               selectFoldersWithPortlets( folder, folders );
            } catch(com.lansadex.content.data.error.DataException e) {
            }
         }
      }
      
      // Create publish task
      if( folders.size() > 0) new PublishTask(folders).start();
      
      // Cleanup
      zip.close();
      zip = null;
      
      // Trace state
      traceState();
      
      // Finish
      logFinish("Imported content: " + exportId );
      return null;
   }
   
   /**
   * Check folder for portlets and select it for publishing if found.
   * Recursive.
   */
   private void selectFoldersWithPortlets( Folder folder, List result ) throws com.lansadex.content.data.error.DataException {
      Collection portlets = folder.getPortletConfigs();
      // A folder with portlet configs is selected and its subfolders are not searched; otherwise
      // every subfolder is searched.
      if( portlets.size() <= 0 ) {
         Iterator itr = folder.getContents();
         while( itr.hasNext()) {
            Object item = itr.next();
            if( item instanceof Folder ) selectFoldersWithPortlets((Folder)item, result);
         }
      }
      else {
         trace("Publishing: " + traceUuid(folder.getUUID(), folder.getName()));
         result.add(folder);
      }
   }

   
   /**
   * Cleanup.
   *
   * @exception Exception
   */
   protected void end() throws Exception {
      
      // Cleanup on error
      if( exception != null ) {
         // Either field may be null or already closed here; closing errors are ignored so
         // super.end still runs.
         try { stream.close(); } catch( Throwable x ) {}
         try { zip.close(); } catch( Throwable x ) {}
      }
      
      // Inherited
      super.end();
   }

   /****************************************************************
   * Archive.
   ****************************************************************/
   
   /**
   * Read entry list from archive.
   *
   * @exception Exception
   */
   private void readEntries() throws Exception {      
      
      trace("Reading entries...");
      
      // Get entry
      ZipEntry entry = zip.getEntry( "entries.xml" );
      if( entry == null ) throw new MigrationException( "Missing entries.xml: " + archive );
      stream = zip.getInputStream( entry );
      
      // Get root element
      XmlConfig cRoot = new XmlConfig( stream );                           
      cRoot.setSource( getArchiveName( "entries.xml" ));
      // The stream is closed and cleared at once so end does not close it a second time.
      stream.close();
      stream = null;      
      
      // Read sections and communities 
      List roots = new ArrayList();
      roots.addAll( cRoot.getElements( "sections/section", Collections.EMPTY_LIST ));
      roots.addAll( cRoot.getElements( "communities/community", Collections.EMPTY_LIST ));
      Iterator rootIterator = roots.iterator();
      while( rootIterator.hasNext()) {
         XmlConfig cEntry = (XmlConfig)rootIterator.next();
         String uuid = cEntry.getString( "@uuid" );
         String name = cEntry.getString( "@name" );
         boolean metadata = cEntry.getBoolean( "@metadata" );
         boolean content = cEntry.getBoolean( "@content" );
         
         // Skip if excluded document
         if(exclusions.contains(uuid)) continue;
         
         // Must be either metadata or content
         if( !metadata && !content ) {
            log( "Skipping section or community with neither metadata or content", name );
            // The root is added to exclusions so entries under it are skipped too.
            exclusions.add(uuid);
            continue;         
         }
			
         // Add to roots
         this.roots.put(uuid, name);
         
         // Add to metadata if content is missing
         if( metadata && !content ) this.metadata.add(uuid);
      }  
      
      // Read entries
      Iterator entryIterator = cRoot.getElements("all/entry", Collections.EMPTY_LIST).iterator();
      while( entryIterator.hasNext()) {
         XmlConfig cEntry = (XmlConfig)entryIterator.next();         
         
         String uuid = cEntry.getString( "@uuid" );
         String name = cEntry.getString( "@name" );
         
         // Get root
         String root = cEntry.getString( "root/@uuid", null );
         if( root == null ) {
            // An entry with no root is still added to entries, but execute does not import it
            // directly.
            independents.add(uuid);
         }
         // Skip if excluded top level folder
         else {
            if(exclusions.contains(root)) {
               trace("Skipping entry in excluded root folder: " + traceUuid(uuid, name));
               continue;
            }			
         }
         
         // Add entry
         entries.put(uuid, name);
      }  
      
      // Read references
      Iterator referenceIterator = cRoot.getElements( "all/entry/references/reference", Collections.EMPTY_LIST ).iterator();
      while( referenceIterator.hasNext()) {
         XmlConfig cReference = (XmlConfig)referenceIterator.next();
         
         // Get reference uuid
         String reference = cReference.getString( "@uuid" );
         
         // Skip reference if no matching entry
         if( !entries.containsKey( reference )) {
            trace("Skipping reference not in entries: " + traceUuid(reference, cReference.getString("@name",null)));
            continue;
         }
         
         // Get document uuid
         String uuid = cReference.getString( "../../@uuid" );
         
         // Save the relationship 
         references.add( uuid, reference );
         referenced.add( reference, uuid );
         
         // Save other references
         Set referenceSet = references.getSet( reference );
         if( referenceSet != null ) {
            references.addAll( uuid, referenceSet );
            Iterator referenceItr = referenceSet.iterator();
            while( referenceItr.hasNext()) {
               referenced.add( referenceItr.next(), uuid );
            }
         }
         
         // Save other referenceds
         Set referencedSet = referenced.getSet( uuid );
         if( referencedSet != null ) {
            referenced.addAll( reference, referencedSet );
            Iterator referencedItr = referencedSet.iterator();
            while( referencedItr.hasNext()) {
               references.add( referencedItr.next(), reference );
            }
         }
         
         // Check if reference is required
         if( cReference.getBoolean( "@required", false )) {
            
            // Add to required
            required.add( uuid, reference );
         }
      }                  
      
      // Read files
      Iterator fileIterator = cRoot.getElements("files/file", Collections.EMPTY_LIST).iterator();
      while( fileIterator.hasNext()) {
         XmlConfig fileConfig = (XmlConfig)fileIterator.next();
         
         // Get file values
         String uuid = fileConfig.getString( "@uuid" );
         String property = fileConfig.getString( "@property" );
         String item = fileConfig.getString( "@item" );
         
         // Get archive entry
         String name = (String)entries.remove(uuid);
         if(name == null) {
            trace("Skipping file excluded from entries: uuid=" + uuid + ", property=" + property + ", item=" + item);
            continue;
         }
         
         // Create import file
         FileImport file = new FileImport();
         file.name = name;
         file.property = property;				
         file.item = item;				
         
         // Add to files
         files.put(uuid, file);
      }         
      
      // Trace state
      traceState();      
   }
   
   /**
   * Import entry from archive.
   *
   * @param uuid Entry uuid.
   * @exception Exception
   */
   private void importEntry( String uuid ) throws Exception {
      
		// Removing the name first marks the entry as started, so a reference cycle reached again
		// through recursion returns at the null check instead of looping forever.
		String name = (String)entries.remove(uuid);
		try {
			
      // Skip if already finished
      if(name == null) {
         trace("Skipping previously imported entry: " + traceUuid(uuid));
         return;
      }
      trace("Import entry: " + traceUuid(uuid, name));
      imports.put(uuid, name);
      
      // Get sets of referenced uuids
      Set referenceSet = references.getSet(uuid);
      Set referencedSet = referenced.getSet(uuid);
      Set requiredSet = required.getSet(uuid);
      referenceSet = referenceSet == null ? Collections.EMPTY_SET : new HashSet(referenceSet);
      referencedSet = referencedSet == null ? Collections.EMPTY_SET : new HashSet(referencedSet);	
      requiredSet = requiredSet == null ? Collections.EMPTY_SET : new HashSet(requiredSet);	
      
      // Get circular reference set
      Set circularSet = new HashSet( referenceSet );
      // Circular references are uuids this entry both references and is referenced by; they are
      // imported after this document so neither side blocks the other.
      circularSet.retainAll( referencedSet );
      
      // Create new reference set to import first
      referenceSet.removeAll( circularSet );
      // Required references are always imported first, even when they are also circular.
      referenceSet.addAll( requiredSet );
      traceUuids(referenceSet, "referenceSet", "reference");
      traceUuids(circularSet, "circularSet", "circular");
      
      // Import references before importing
      Iterator refIterator = referenceSet.iterator();
      while( refIterator.hasNext()) {
         String refUUID = (String)refIterator.next();
         importEntry( refUUID );
      }
      
      // Import entry
      trace("Importing: " + traceUuid(uuid));
      boolean success = false;
      
      // Get archive entry
      ZipEntry entry = zip.getEntry( name );
      // Archive names may be stored with or without a leading slash, so the lookup is tried both
      // ways.
      if( entry == null && name.charAt(0) == '/') entry = zip.getEntry( name.substring( 1 ));
      
      // Handle missing entry
      if( entry == null ) {
         log( "Missing archive entry", name );
      }
      
      // Import document
      else {
         
         // Get document, without resolving external entities
         stream = zip.getInputStream( entry );
         SAXReader reader = new SAXReader();
         // External entities are turned off so the archive XML cannot pull in outside files or
         // URLs.
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         Document document = reader.read(stream);
         
         // Keep collection items for a later reimport
			
			if (isCollectionItem(document)) {
				log.debug(name + " IS A COLLECTION CONTENT ITEM "+document.asXML());
				// The parsed document is kept and imported again at the end of execute.
				collectionItems.put(uuid, document);
			}
         
         // Cleanup
         stream.close();
         stream = null;
         
         // Import document
         success = importDocument(name, document);
         
         // Check for failure
         if( !success ) trace("Import document failed: " + traceUuid(uuid));
         
         // Delay import of circular references
         if( success && circularSet.size() > 0) {
					
            // Import circular references
            Iterator circularIterator = circularSet.iterator();
            while( circularIterator.hasNext()) importEntry((String)circularIterator.next());
            
            // Re-import document
            trace("Re-importing: " + traceUuid(uuid));
            // The second import lets this document pick up the circular references that now exist
            // after they were imported.
            if( !importDocument( name, document )) trace("Re-import of document failed: " + traceUuid(uuid));
         }
      }
      
      // Remove deleted root
      if( !success && roots.remove(uuid) != null ) {
         trace("Removing root from further consideration: " + traceUuid(uuid));
      }
			
		} catch (Exception e) {
			// Any failure is wrapped in a MigrationException, including one thrown by a nested
			// reference import.
			log.error("MIGRATION. "+"Failed to import entry: " + name, e);
			throw new MigrationException("Failed to import entry: "+name+". Check Content Server's log file for more details.");	
		}
   }
   
   /**
   * Check wether document is collection content item.
   */
   private boolean isCollectionItem(Document document) {
      //get Root and check if root is a ContentItem, if yes check if it has a collection property type
      Element rootElement = document.getRootElement();
      String type = rootElement.valueOf("@type");
      log.debug(" TYPE is "+type);
      if(type != null && type.equals("ContentItem")) {
         //if this content item has a collection or item reference property, it is collection
         Object checkCollection =   rootElement.selectObject( "//properties[@type='Collection']");
         log.debug("CHECK COLLECTION IS "+ checkCollection);
         if(checkCollection != null)
            return true;
         Object checkItemRef =   rootElement.selectObject( "//properties[@type='ItemRef']");
         
         log.debug("CHECK REF IS "+ checkItemRef);
         if (checkItemRef != null)
            return true;
         else
            return false;
      }
      else
         return false;
   }
   

   
   /**
   * Import document.
   *
   * @param name Archive entry name.
   * @param document XML document.
   * @return True if successful, false if to be ignored.
   */
   private boolean importDocument( String name, Document document ) throws Exception {
      
      // Get root
      Element eObject = document.getRootElement();
      
      // Get uuid
      String uuid = eObject.attributeValue("uuid");
      
      // Get folder uuid, may be null or empty
      // Use object migration folder if no current directory item
      String folder = eObject.valueOf( "directoryItem/folder/@uuid" );
      // An empty folder uuid is treated as missing.
      if( folder != null && folder.length() == 0 ) folder = null;
      
      // Get name, may be null or empty
      String specified = eObject.attributeValue("name");
      if( specified != null && specified.length() == 0 ) specified = null;
      
      // Handle object migration folder and name
      if(  folder == null || specified == null ) {
         
         // Get current object
         try {
            
            // When the folder or the name is missing, the object that already exists takes
            // priority over the objectMigration values in the document.
            Unique unique = site.getUniqueObject(uuid);
            
            // Correct folder
            if( unique instanceof Folderable ) {
               //midleware folderableObject can be folder if uuid is for folder
               Folderable folderable = (Folderable)unique;
               Folder container = folderable.getContainer();
               if( container != null ) folder = container.getUUID();
            }
            
            // Correct name
            if( unique instanceof Nameable ) {
               Nameable nameable = (Nameable)unique;
               specified = nameable.getName();
            }
         }
         catch( DataNotFoundException x ) {
            if(  folder == null ) {
               
               // Get object migration folder
               folder = eObject.valueOf( "objectMigration/folder/@uuid" );
               if( folder != null && folder.length() == 0 ) folder = null;							
               
               // Assign object migration folder
               if( folder != null ) {
                  
                  // Get directory item element
                  Element eDirItem = eObject.element("directoryItem");
                  if( eDirItem == null ) eDirItem = eObject.addElement( "directoryItem" );
                  
                  // Get folder element
                  Element eFolder = eDirItem.element( "folder" );
                  if( eFolder == null ) eFolder = eDirItem.addElement( "folder" );
                  
                  // Assign folder uuid
                  eFolder.addAttribute( "uuid", folder );
                  
                  // Trace
                  trace("Assigning document to a folder: " + traceUuid(folder));
               }
            }
            
            // Generate object migration name
            if( specified == null ) {
               
               // Get object migration name
               specified = eObject.valueOf( "objectMigration/object/@name" );
               if( specified != null && specified.length() == 0 ) specified = null;
               
               // Assign folder and name
               if( specified != null ) {
                  
                  // Assign object migration name
                  eObject.addAttribute( "name", specified );
                  
                  // Trace
                  trace("Assigning document a name: " + specified);
               }
            }
         }
      }
      
      // Save generated name for rename comparison
      String generated = specified;
      
      // Loop while trying to resolve a unique name
      int retries = 0;
      int attempt = 1;
      while( true ) {
         try {
            
            // Import document
            site.importDocument(document);
            
            // Save renamed object
            if(generated != specified) {
               // The wanted name is saved and applied by renameObject after the import finishes.
               renamed.put(uuid, specified);
               trace("Imported with a generated name: " + generated);
            }
            
            // Return success
            return true;
         }
         catch( DataException e ) {
            
            // Handle failed import
            if( e instanceof DataNotFoundException || e instanceof DataEditException ) {                           
               log( "Unable to import archive entry", name, e );
               return false;
            }
            // Handle duplicate name            
            else if( ( e instanceof DataDuplicateItemNameException ) || ( e instanceof DataDuplicateItemCanonicalNameException )) {
               
               // Get generated name
               generated = eObject.attributeValue("name");
               
               // Check for uncorrectable conditions
               if( generated == null || generated.length() == 0 ) {
                  trace( e );
                  // A duplicate with no name cannot be fixed by renaming.
                  throw e;
               }
               
               // Give up after repeated failures
               if( retries == 2 ) {
                  trace( e );
                  throw e;
               }
               retries++;
               
               // Reset retries if the name is already taken in the folder
               if( folder != null ) {
                  try {
                     
                     // Get folder
                     Unique unique = site.getUniqueObject(folder);
                     if( unique instanceof Folder ) {
                        Folder container = (Folder)unique;
                        
                        // Find object with same name in same folder
                        Collection objects = site.findObjectsByRelativePath( container, new String[]{ generated }, (byte)3 );
                        // When the clash is with an object already in the target folder, the retry
                        // count is reset so numbering can continue past taken names.
                        if( objects.size() > 0) retries = 0;
                     }
                  }
                  catch( DataNotFoundException x ) {
                  }
               }
               
               // Try to increment name
               try {
                  // A name ending in ")" has its number increased, for example "Report (2)"
                  // becomes "Report (3)". Any other name drops to the catch block.
                  if( generated.charAt( generated.length() - 1 ) != ')') throw new Exception();
                  
                  int begin = generated.lastIndexOf(" (") + 2;
                  int end = generated.lastIndexOf(')');
                  // This throws for a name like "x)" or "a (b)" and falls through to appending a
                  // number.
                  int count = Integer.parseInt( generated.substring( begin, end ));
                  generated = generated.substring( 0, begin ) + ( count + 1 ) + ")";
               }
               catch( Exception x ) {
                  
                  // Try to append name
                  if( attempt > 1 ) {
                     trace( e );
                     throw e;
                  }
                  else {
                     generated += " (2)";
                  }
               }
               
               // Assign new name
               eObject.addAttribute( "name", generated );
               trace("Assigning document a generated name: " + generated);
               
               // Update attempt
               attempt++;
            }
            
            // Unhandled import error
            else {
               throw e;
            }
         }
      }
   }
   
   /**
   * Import file.
   *
   * @param uuid File UUID.
   * @exception Exception
   */
   private void importFile( String uuid ) throws Exception {
      
      // Get file object
      FileImport file = (FileImport)files.remove(uuid);
      // The file is removed from files, so each file is imported at most once.
      trace("Importing file: file=" + file);
      
      try {
         
         // Get content item
         Folderable folderable = (Folderable) site.getUniqueObject(file.item);
         
         // Import content item file
         if( folderable instanceof ContentItem ) {
            importContentItemFile( file, (ContentItem)folderable, uuid );
         }
         
         // Import content type file
         else if( folderable instanceof ContentType ) {
            importContentTypeFile( file, (ContentType)folderable, uuid );
         }
      }
      catch( DataException e ) {
         
         // Handle failed import
         if( e instanceof DataNotFoundException || e instanceof DataEditException ) {
            
            // Handle failed retrieve
            if( e instanceof DataNotFoundException ) {
               
               // Establish message title
               String message;
               // When the item was imported earlier in this run, its name is added to the message.
               if(((String)imports.get(file.item)) != null) {
                  message = "Content item(type) not found: name=\"" + ((String)imports.get(file.item)) + "\"";
               }
               else {
                  message = "Content item(type) not found:";
               }
               
               // Add uuid to message
               message += " uuid=\"" + file.item + "\"";
               
               // Create new exception
               DataItemUuidNotFoundException x = (DataItemUuidNotFoundException)new DataItemUuidNotFoundException( message, uuid ).setCause(e).fillInStackTrace();
               e = x;
            }
            
            // Log failure
            log("Unable to import file", file.name, e);
         }
         else {
            throw e;
         }
      }
   }
   
   /**
   * Import content item file.
   */
   private void importContentItemFile( FileImport file, ContentItem item, String uuid ) throws Exception {
      
      // Instantiate data editor
      DataEditor editor = null;
      
      try {
         
         editor = new DataEditor( item );
         
         // Update item property
         int index = 0;
         List l = item.getContentType().getPropertyList();
         for( ; index < l.size(); index++ ) {
            StructuredType.Property next = (StructuredType.Property)l.get(index);
            // The index of the property whose uuid matches the file property is found; the loop
            // ends at l.size() when there is no match.
            if( next.getUUID().equals(file.property) ) break;
         }
         if( index == l.size() ) {
            log("Missing property for import file", file.name);
            return;
         }
         
         // Get file value
         FilePropertyValue fileValue = (FilePropertyValue)item.getPropertyValue(index);
         if(fileValue == null) {
            // When the value is empty, a new one is made, an image value or a file value depending
            // on the property type.
            if(item.getPropertyType(index).getTypeKey().equals("type.image")) {
               fileValue = site.getContentItemToolbox().createImagePropertyValue();
            }
            else {
               fileValue = site.getContentItemToolbox().createFilePropertyValue();
            }
         }
         
         // Get archive entry
         ZipEntry entry = zip.getEntry(file.name);
         if(entry == null && file.name.charAt(0) == '/') entry = zip.getEntry(file.name.substring(1));
         
         // Skip missing file
         if(entry == null) {
            log("Skipping missing file", file.name);
            // A missing archive file still saves the property, using the existing or empty value.
            file = null;
         }		
         
         // Initialize file value
         else {
					
            // Get archive stream
            stream = zip.getInputStream(entry);					
            
            // Copy data
            DataBytes.copy(stream, entry.getSize(), fileValue);
            
            // Cleanup
            stream.close();
            stream = null;
         }
         
         // Update property
         item.setPropertyValue(index, fileValue);
         item.save();
			
			FilePropertyValue fpv = (FilePropertyValue)item.getPropertyValue(index);
      }
      finally {
         if(editor != null) editor.close();
      }
   }
   
   /**
   * Import content type file.
   */
   private void importContentTypeFile( FileImport file, ContentType type, String uuid ) throws Exception {
      
      // Instantiate and open editor
      DataEditor editor = null;
      editor = new DataEditor( type );
      
      try {
         
         // Update property
         int index = 0;
         List l = type.getPropertyList();
         for( ; index < l.size(); index++ ) {
            StructuredType.Property next = (StructuredType.Property)l.get(index);
            if( next.getUUID().equals(file.property) ) break;
         }
         if( index == l.size() ) {
            log("Missing property for import file", file.name);
            return;
         }
         
         // Get file value
         FilePropertyValue fileValue = (FilePropertyValue)((StructuredType.Property)l.get(index)).getDefaultValue();
         if( fileValue == null ) {
            if(type.getProperty(index).getPropertyTypeId() == 4)
               fileValue = site.getContentItemToolbox().createImagePropertyValue();
            else
               fileValue = site.getContentItemToolbox().createFilePropertyValue();
         }
         
         // Get archive entry
         ZipEntry entry = zip.getEntry(file.name);
         if(entry == null && file.name.charAt(0) == '/') entry = zip.getEntry(file.name.substring(1));
         
         // Skip missing file
         if(entry == null) {
            log("Skipping missing file", file.name);
            file = null;
         }		
         
         // Initialize file value
         else {
					
            // Get archive stream
            stream = zip.getInputStream(entry);					
            
            // Copy data
            DataBytes.copy(stream, entry.getSize(), fileValue);
            ((StructuredType.Property)l.get(index)).setDefaultValue(fileValue);
            
            // Cleanup
            stream.close();
            stream = null;
         }
         
         // Update property
         type.setPropertyList(l);
         // The changed property list is saved under the editor that was opened above.
         type.save();
      }
      finally {
         if(editor != null) editor.close();
      }
   }
   
   /**
   * Remove obsolete objects from folder.
   *
   * @param folder Folder.
   */
   private void removeObsoleteObjects(Folder folder) throws Exception {
      
      // Clean up folder contents
      Set importSet = imports.keySet();
      Iterator contents = folder.getContents();
      while(contents.hasNext()) {
         Folderable object = (Folderable)contents.next();
         Unique unique = (Unique)object;
         // Only objects not imported in this run are removed; imported folders are not searched,
         // so their contents stay.
         if(!importSet.contains(unique.getUUID())) {
            try {
               if(object instanceof Folder) {
                  Folder subfolder = (Folder)object;
                  removeObsoleteObjects(subfolder);
                  // A subfolder is deleted only when it is empty after its own cleanup.
                  if(!(subfolder.getContents()).hasNext()) {
                     trace("Removing obsolete folder: " + traceUuid(subfolder.getUUID(), subfolder.getName()));
                     subfolder.delete();
                  }
               }
               else {
                  Editable editable = (Editable)object;
                  Nameable nameable = (Nameable)object;
                  trace("Removing obsolete object: " + traceUuid(unique.getUUID(), nameable.getName()));
                  editable.delete();
               }
            }
            catch(com.lansadex.content.data.error.DataException e) {
               // Objects that are already gone are ignored without logging.
               if(!(e instanceof com.lansadex.content.data.error.DataNotFoundException))
                  log("Unable to clean up folder object", object.getPathName("/"), e);				
            }
         }
      }
   }
   
   /**
   * Rename object.
   *
   * @param uuid Object uuid.
   * @param specified Specified name.
   */
   private void renameObject(String uuid, String specified) throws Exception {
      
      // Get upstream objects
      Folderable folderable = (Folderable)site.getUniqueObject(uuid);
      Editable editable = (Editable)folderable;
      Nameable nameable = (Nameable)folderable;
      
      // Save generated name
      String generated = nameable.getName();
      
      // Try to assign name, reverting to generated name if failure
      DataEditor editor = new DataEditor(editable);
      try {
         nameable.setName(specified);
         editable.save();
         trace("Renamed object: " + traceUuid( uuid, specified ));
      }
      catch(DataDuplicateItemException x) {
         // On a duplicate the old name is set back and the object is not saved again.
         nameable.setName(generated);	   
         log("Renamed duplicate: " + folderable.getPathName("/"));
         return;
      }
      finally {
         editor.close();
      }
   }
   
   /**
   * Test if publish community folders is requested.
   *
   * @return True if requested.
   */
   private boolean publishCommunityFoldersRequested() {
      return ContentSystem.getBoolProperty("ObjectMigration.PublishImportedCommunityFolders", false );
   }
   
   /**
   * Test if publish portlet sections is requested.
   *
   * @return True if requested.
   */
   private boolean publishPortletSectionsRequested() {
      return ContentSystem.getBoolProperty("ObjectMigration.PublishImportedPortletSections", false );
   }
   
   /****************************************************************
   * Class representing a file import.
   ****************************************************************/
   private static final class FileImport {
      
      /**
      * Archive file name, may have leading '/'.
      */
      public String name;
      
      /**
      * Property uuid of file import.
      */
      public String property;
      
      /**
      * Uuid of content entry being added to.
      */
      public String item;
      
      /**
      * Gets string display of file impory.
      *
      * @return String description of file import.
      */
      public String toString() {
         return ToString.toString( this, FileImport.class );
      }
   }
   
   /****************************************************************
   * Tracing
   ****************************************************************/
   
   /**
   * Trace state.
   */
   private void traceState() {
      
      // Check tracing
      if( !tracing ) return;
      
      // Trace
      trace( "Tracing state..." );
      
      // Trace state
      traceUuidNames(entries, "entries", "entry");
      traceUuids(exclusions, "exclusions", "exclusion");
      traceUuidNames(roots, "roots", "root");
      traceUuids(metadata, "metadata", "metadata");
      traceUuidNames(imports, "imports", "import");
      traceUuidNames(renamed, "renamed", "renamed");
      traceUuidFiles(files, "files", "file");
      traceUuidUuids( references, "references", "reference" );
      traceUuidUuids( referenced, "referenced", "referenced" );
      traceUuidUuids( required, "required", "required" );
      traceUuids( independents, "independents", "independent" );
      
      // End trace
      trace( "End of state trace" );
   }
   
   /**
   * Trace set of uuids.
   *
   * @param set Set of uuids.
   * @param setName Name of set.
   * @param entryName Name of entry.
   */
   private void traceUuids( Set set, String setName, String entryName ) {
      
      // Check tracing
      if( !tracing ) return;
      
      // Write out set
      if(!set.isEmpty()) {
         List uuids = new ArrayList(set);
         Collections.sort(uuids);
         Iterator i = uuids.iterator();
         while(i.hasNext()) {
            String uuid = (String)i.next();
            trace( entryName + ": " + traceUuid(uuid));
         }
      }
      else {
         trace( setName + ": <empty>" );
      }
   }

   /**
   * Trace map of uuid=names.
   *
   * @param map Map of uui=names.
   * @param mapName Name of map.
   * @param entryName Name of entry.
   */
   private void traceUuidNames( Map map, String mapName, String entryName ) {
      
      // Check tracing
      if( !tracing ) return;
      
      // Write out set
      if(!map.isEmpty()) {
         List uuids = new ArrayList(map.keySet());
         Collections.sort(uuids);
         Iterator i = uuids.iterator();
         while(i.hasNext()) {
            String uuid = (String)i.next();
            String name = (String)map.get(uuid);
            trace( entryName + ": " + traceUuid(uuid, name));
         }
      }
      else {
         trace( mapName + ": <empty>" );
      }
   }
   
   /**
   * Trace map of uuid=files.
   *
   * @param files Map of uui=files.
   * @param mapName Name of files.
   * @param entryName Name of entry.
   */
   private void traceUuidFiles( Map files, String mapName, String entryName ) {
      
      // Check tracing
      if( !tracing ) return;
      
      // Write out set
      if(!files.isEmpty()) {
         List uuids = new ArrayList(files.keySet());
         Collections.sort(uuids);
         Iterator i = uuids.iterator();
         while(i.hasNext()) {
            String uuid = (String)i.next();
            String file = String.valueOf(files.get(uuid));
            trace( entryName + ": uuid=" + uuid + ", file=" + file );
         }
      }
      else {
         trace( mapName + ": <empty>" );
      }
   }
   
   /**
   * Trace map of uuid=uuids.
   *
   * @param sets Map of uui=uuids.
   * @param mapName Name of set.
   * @param entryName Name of entry.
   */
   private void traceUuidUuids( MapOfSets sets, String mapName, String entryName ) {
      
      // Check tracing
      if( !tracing ) return;
      Map map = sets.getMap();
      
      // Write out set
      if(!map.isEmpty()) {
         List uuids = new ArrayList(map.keySet());
         Collections.sort(uuids);
         Iterator i = uuids.iterator();
         while(i.hasNext()) {
            String uuid = (String)i.next();
            Set set = (Set)map.get(uuid);
            List list = new ArrayList(set);
            Collections.sort(list);
            Iterator j = list.iterator();
            while(j.hasNext()) {
               String refUuid = (String)j.next();
               trace( entryName + ": " + traceUuid(uuid) + ", " + traceUuid(refUuid));
            }
         }
      }
      else {
         trace( mapName + ": <empty>" );
      }               
   }
   
   /**
   * Trace uuid.
   *
   * @param uuid UUID to trace.
   * @return String trace of uuid.
   */
   private String traceUuid(String uuid) {
      return traceUuid( uuid, getName( uuid ));
   }
   
   /**
   * Trace uuid.
   *
   * @param uuid UUID to trace.
   * @param name Name to trace.
   * @return String trace of uuid.
   */
   private String traceUuid( String uuid, String name ) {
      String message = "uuid=" + uuid;
      if( name != null ) message += ", name=" + name;
      return message;
   }
   
   /**
   * Get object name from map.
   *
   * @param uuid UUID.
   * @return Name of object.
   */
   private String getName(String uuid) {
      // The name is looked up in pending entries, then imported entries, then files; it returns
      // null when none of them has the uuid.
      Object name = entries.get(uuid);
      if(name == null) {
         name = imports.get(uuid);
         if(name == null) {
            FileImport file = (FileImport)files.get(uuid);
            if(file != null) name = file.name;
         }
      }
      return (String)name;
   }
   
}
