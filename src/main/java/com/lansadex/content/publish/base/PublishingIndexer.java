package com.lansadex.content.publish.base;

import com.bea.alui.search.indexmanager.IIndexManager;
import com.bea.alui.search.indexmanager.IndexManagerAction;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.MissingTemplateException;
import com.lansadex.content.search.SearchHelper;
import com.lansadex.content.util.file.FileTransferAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Adds published content and file properties to the search index and removes them from it.
 */
public class PublishingIndexer {

	/**
	 * These statics hold the last indexed property and publisher for expireProperty, so they are
	 * shared by all threads and all contexts.
	 */
	static TargetedProperty lastIndexedProperty;
	static TargetedPublisher lastPublisher;

	/**
	 * Index the targeted content
	 * @param targetedContent The targeted content item to index.
	 * @param content The string representation of the content to index.
	 */
	public static void indexTargetedContent(TargetedContent targetedContent, String content) throws ContentException {
		TargetedPublisher targetedPublisher = targetedContent.getTargetedContext().getTargetedPublisher();
	
		// If this is anything but a publish operation then don't try to index the content
		if(!targetedPublisher.getPublishingContext().type.equals(PublishingContext.PUBLISH))
			return;

		lastPublisher = targetedPublisher;
		Publishable item = targetedContent.getItem();
		URL tempURL = null;
		String extension = null;

		Template template = targetedContent.getTemplate();
		// The item must implement Folderable or this cast throws ClassCastException.
		Folder folder = ((Folderable)item).getContainer();

		try {
			tempURL = SearchHelper.generateTempURL(targetedContent.getTransferUrl(), item.getUniqueId());
		} catch (MalformedURLException e) {
			// A location that cannot form a temp URL is skipped silently rather than failing the
			// publish.
			return;
		}

		// The text after the last dot; a file with no dot yields the whole file part, for example
		// "/tmp/a.html" gives "html".
		extension = tempURL.getFile().substring(tempURL.getFile().lastIndexOf(".")+1);

		if(ContentSystem.excludeExtensionFromIndexingProperty(extension)) return;
		// A template marked not searchable removes any earlier index entry instead of adding one.
		if(template!= null && !template.isSearchable())
		{
			SearchHelper.removeItemFromIndex(item.getUUID());
			return;
		}

		try {
			IIndexManager indexManager = IndexManagerFactory.getIndexManager();
			// Items tied to portlets are indexed as PTCONTENT; otherwise items in a
			// community-templated folder are indexed as PTCONTENTTEMPLATE; anything else is not
			// indexed.
			if(!((Folderable)item).getAssociatedPortlets().isEmpty() || null!=((Folderable)item).getAssociatedPortletUnderConstruction()){
				targetedPublisher.transferPage(targetedContent, content, tempURL);				
				indexManager.enqueue(item.getUUID(),"PTCONTENT",IndexManagerAction.ADD, null);
			}else if(SearchHelper.isFolderLinkedToCommunityTemplating(folder)){
				targetedPublisher.transferPage(targetedContent, content, tempURL);				
				indexManager.enqueue(item.getUUID(),"PTCONTENTTEMPLATE",IndexManagerAction.ADD, null);
			}
		} catch (Exception e) {
			throw new ContentException("Error indexing object.  " + e.getMessage());
		}


	}

	/**
	 * Index a property.
	 * @param targetedProperty The targeted property to index.
	 */
	public static void indexTargetedFileProperty(TargetedProperty targetedProperty) throws ContentException{
		TargetedPublisher targetedPublisher = targetedProperty.getTargetedContext().getTargetedPublisher();
		// This is set before the publish-type check, so expireProperty can use the publisher from
		// a non-publish call.
		lastPublisher = targetedPublisher;

		// If this is anything but a publish operation then don't try to index the content
		if(!targetedPublisher.getPublishingContext().type.equals(PublishingContext.PUBLISH))
			return;

		PropertyReference p = targetedProperty.getProperty();
		lastIndexedProperty = targetedProperty;
		ContentItem contentItem = p.getContentItem();
		URL tempURL = null;
		String extension = null;
		Template template = null;
		try {
			template = targetedPublisher.getPublishingContext().getTemplate(contentItem);
		} catch (MissingTemplateException e) {
			// With no template, indexing continues and the searchable check is skipped.
			template = null;
		}

		Folder folder = contentItem.getContainer();

		int propertyIndex = p.getPropertyIndex();
		Object value = targetedProperty.getValue();
		try {
			tempURL = SearchHelper.generateTempURL(targetedProperty.getLocationUrl(), contentItem.getUniqueId(), propertyIndex);
		} catch (MalformedURLException e) {
			return;
		}

		extension = tempURL.getFile().substring(tempURL.getFile().lastIndexOf(".")+1);

		if(ContentSystem.excludeExtensionFromIndexingProperty(extension)) return;
		if(template!=null && !template.isSearchable())
		{
			SearchHelper.removeItemFromIndex(contentItem.getUUID());
			return;
		}

		// Only file property values are transferred and indexed.
		if(!(value instanceof FilePropertyValue)) return;
		FilePropertyValue fpv = (FilePropertyValue)value;

		if(contentItem.getAssociatedPortlets().size() >0)
		{
			try {
				IIndexManager indexManager = IndexManagerFactory.getIndexManager();				
				FileTransferAgent.transfer(fpv.getContents(), tempURL);
				// Each property gets its own index id made of the item UUID, a dot and the
				// property index, for example "abc.2".
				indexManager.enqueue(contentItem.getUUID()+"."+propertyIndex,"PTCONTENT",IndexManagerAction.ADD, null);

			} catch (IOException e) {
				throw new ContentException("Error transferring file to be indexed.  Checked that the SearchServer.TemporaryPublishingPath is valid.");
			} catch (Exception e) {
				throw new ContentException("Error indexing object.  " + e.getMessage());
			}		
		}else if(SearchHelper.isFolderLinkedToCommunityTemplating(folder))
			try {
				IIndexManager indexManager = IndexManagerFactory.getIndexManager();				
				FileTransferAgent.transfer(fpv.getContents(), tempURL);				
				indexManager.enqueue(contentItem.getUUID()+"."+propertyIndex,"PTCONTENTTEMPLATE",IndexManagerAction.ADD, null);

			} catch (IOException e) {
				throw new ContentException("Error transferring file to be indexed.  Checked that the SearchServer.TemporaryPublishingPath is valid.");
			} catch (Exception e) {				
				throw new ContentException("Error indexing object.  " + e.getMessage());
			}		

	}


	/**
	 * Deindex the targeted content.
	 * @param targetedContent The targeted content item to deindex.
	 */
	public static void deindexTargetedContent(TargetedContent targetedContent) throws ContentException{
		Publishable item = targetedContent.getItem();
		SearchHelper.removeItemFromIndex(item.getUUID());
	}


/**
 * Removes the properties of the targeted property's item from the index.
 */
	public static void deindexTargetedProperty(TargetedProperty targetedProperty) throws ContentException{
		try {
			IIndexManager indexManager = IndexManagerFactory.getIndexManager();
			SearchHelper.removePropertiesFromIndex(targetedProperty.getProperty().getContentItem().getUUID(),indexManager);
		} catch (Exception e) {
			throw new ContentException("Error indexing object.  " + e.getMessage());
		}
	}

	/**
	 * Expire the last targeted property.
	 */
	public static void expireProperty() throws ContentException{
		// Acts on the property saved by the last indexTargetedFileProperty call; before any such
		// call both fields are null.
		lastPublisher.expire(lastIndexedProperty);
	}

}
