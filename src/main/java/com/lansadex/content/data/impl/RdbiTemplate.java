/*
 * A content template that stores its source text, language, content type, families, publishing
 * extension and compiled form in a database record. Each property accessor first calls
 * createDbTemplate, which swaps a lightweight directory item for the full record on first use. At
 * any time the object holds either that item or the full record, never both. Setters check that
 * the object may be modified, write into the record and mark it modified. Changes to text,
 * language or type also ask the template utilities to refresh the template. Searchability and
 * related items live in keyed attributes rather than in the record.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEditLockType;
import com.lansadex.content.rdbms.DbFamily;
import com.lansadex.content.rdbms.DbTemplate;
import com.lansadex.content.template.TemplateLanguage;
import com.lansadex.content.template.TemplateUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

class RdbiTemplate
        extends RdbiDirectoryObject
        implements Template, InternalTemplate
{
	public RdbiTemplate(OwningSite owningSite)
	{
		this(owningSite, false, new DbTemplate(owningSite.generateUniqueIdValue()));
	}

	RdbiTemplate(OwningSite owningSite, boolean isLoaded, DbTemplate dbTemplate)
	{
		// A record whose families are null is treated as only a directory item. The full record is
		// fetched later by createDbTemplate, so exactly one of dbTemplate and dbDirItem is set.
		super(owningSite, isLoaded);

		// A DbTemplate without families only carries its directory item;
		// the full record is then loaded on first use.
		if (dbTemplate.families == null)
		{
			// DbDirectoryItem only
			dbDirItem = dbTemplate.directoryItem;
			this.dbTemplate = null;
		}
		else
		{
			// full DbTemplate
			this.dbTemplate = dbTemplate;
			this.dbDirItem = null;
		}
		
		try
		{
			// The utilities class is resolved once and cached in a static field. A missing
			// configuration becomes an unchecked ContentRuntimeException, so the constructor never
			// throws a checked exception.
			templateUtil = (TemplateUtilities)ImplementationManager.getImplementationFor(
				(null == templateUtilitiesClass) ?
					(templateUtilitiesClass = loadClass("com.lansadex.content.template.TemplateUtilities")) :
					templateUtilitiesClass );
		} catch (ImplementationManager.NotConfiguredException x)
		{
			throw new ContentRuntimeException("Template utilities improperly configured: " + x);
		}
	}

	public void setText(String text) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.sourceText = text;
		markModified();
		// The refresh runs after the record is updated, so the utilities see the new text.
		refreshTemplate();
	}

	public String getText() throws DataException
	{
		createDbTemplate();
		return dbTemplate.sourceText;
	}

	public void setLanguage(TemplateLanguage language) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.languageId = language.getCode();
		markModified();
		refreshTemplate();
	}

	public TemplateLanguage getLanguage() throws DataException
	{
		createDbTemplate();
		// A language id of -1 means no language has been set, and null is returned instead of a
		// lookup.
		return (-1 == dbTemplate.languageId) ?
				null : templateUtil.getLanguageByCode(dbTemplate.languageId);
	}

	public void setSearchable(boolean searchable) throws DataException
	{
		setKeyedAttribute(
				"com.lansadex.content.data.impl.RdbiTemplate.Searchable",
				new Boolean(searchable));
	}
	
	public boolean isSearchable() throws DataException
	{
		// The value is stored as a Boolean under a class-specific key, so it can be absent.
		Boolean boolValue = (Boolean)getKeyedAttribute(
				"com.lansadex.content.data.impl.RdbiTemplate.Searchable");
		if (boolValue == null)
		{
			//  don't have an attribute, assume searchable
			return true;
		} else
		{
			return boolValue.booleanValue();
		}
	}

	public void setType(StructuredType type) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		if (type != null)
		{
			RdbiContentType cType = ((RdbiContentType)type);
			dbTemplate.typeId = cType.getDbDirectoryId();
		}
		else
		{
			// A type id of -1 stands for no type. getContentType reads this sentinel back as null.
			dbTemplate.typeId = -1;
		}
		markModified();
		refreshTemplate();
	}

	public StructuredType getType() throws DataException
	{
		return getContentType();
	}

	public ContentType getContentType() throws DataException
	{
		createDbTemplate();
		RdbiContentType type = null;

		if (dbTemplate.typeId != -1)
		{
			try
			{
				// A type id whose directory object can no longer be found is also reported as
				// null, not as an error.
				type = (RdbiContentType)getOwner().getDirectoryObject(dbTemplate.typeId);
			}
			catch (DataNotFoundException x)
			{
				// ignore
			}
		}

		return type;
	}

	public void setTag(int tag) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.selectionTag = tag;
		markModified();
	}

	public int getTag() throws DataException
	{
		createDbTemplate();
		return dbTemplate.selectionTag;
	}

	public void setCompletePage(boolean publishablePage) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.publishablePage = publishablePage;
		markModified();
	}

	public boolean isCompletePage() throws DataException
	{
		createDbTemplate();
		return dbTemplate.publishablePage;
	}
	
	public Collection getProblems(int threshold) throws DataException
	{
		createDbTemplate();
		return templateUtil.getProblems(this, threshold);
	}
	
	public List getFamilyList() throws DataException
	{
		createDbTemplate();
		// Each stored family is wrapped by name in a new RdbiFamily, so the returned list is a
		// fresh list and not the stored one.
		List list = new ArrayList(dbTemplate.families.size());
		Iterator i = dbTemplate.families.iterator();
		while (i.hasNext())
		{
			DbFamily f = (DbFamily)i.next();
			list.add(new RdbiFamily(f.name));
		}
		return list;
	}
	
	public void setFamilyList(List list) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		// Replaces the whole family list with new DbFamily entries built from each family's name.
		// Every element must be an RdbiFamily or the cast fails.
		dbTemplate.families = new ArrayList(list.size());
		Iterator i = list.iterator();
		while (i.hasNext())
		{
			RdbiFamily f = (RdbiFamily)i.next();
			dbTemplate.families.add(new DbFamily(f.getFamilyName()));
		}
		markModified();
	}

	public void setExtension(String publishingExtension) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.extension = publishingExtension;
		markModified();
	}

	public String getExtension() throws DataException
	{
		createDbTemplate();
		return dbTemplate.extension;
	}
	
	public void addRelatedItem(Publishable item) throws DataException
	{
		// Works as read, modify, write on the keyed attribute. Publishable objects and path
		// strings end up in the same set.
		Set i = getRelatedItems();
		i.add(item);
		setRelatedItems(i);
	}
	
	public void addRelatedPath(String absolutePath) throws DataException
	{
		Set i = getRelatedItems();
		i.add(absolutePath);
		setRelatedItems(i);
	}
	
	public Set getRelatedItems() throws DataException
	{
		Set paths = (Set) getKeyedAttribute(AttributeKeys.RELATED_ITEMS);
		// With no attribute stored, a new empty set is returned, so callers can always add to the
		// result.
		if (paths == null)
			paths = new HashSet();
		return paths;
	}
	
	public void setRelatedItems(Set relatedItems) throws DataException
	{
		setKeyedAttribute(AttributeKeys.RELATED_ITEMS, relatedItems);
	}

	public void setTemplateData(byte[] data) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.compiledRep = data;
		markModified();
	}

	public byte[] getTemplateData() throws DataException
	{
		createDbTemplate();
		return dbTemplate.compiledRep;
	}

	public void setTemplateDataType(int dataType) throws DataException
	{
		createDbTemplate();
		checkModifyOk();
		dbTemplate.compiledRepType = dataType;
		markModified();
	}

	public int getTemplateDataType() throws DataException
	{
		createDbTemplate();
		return dbTemplate.compiledRepType;
	}

	public boolean isPublishable() throws DataException
	{
		// A template counts as publishable only when it is bound to no content type and is marked
		// as a complete page.
		return getContentType() == null && isCompletePage();
	}

	public Folderable copy() throws DataException
	{
		TemplateToolbox toolbox = getSite().getTemplateToolbox();
		RdbiTemplate copy = (RdbiTemplate)toolbox.createTemplate();
		Template self = this;
		copyDirectoryObject(self, copy);
		copy.setExtension(self.getExtension());
		copy.setCompletePage(self.isCompletePage());
		// Source text and compiled data go straight into the copy's record. Unlike the setters,
		// this runs no modify check, marks nothing modified and does no refresh.
		copy.dbTemplate.sourceText = this.getText();
		copy.dbTemplate.compiledRep = this.getTemplateData();

		return copy;
	}

	public Document exportDocument() throws DataException
	{
		Document document = super.exportDocument();

		Element eObject = document.getRootElement();
		// The body holds the content type as name and uuid attributes plus a reference, or an
		// empty element when there is no type. It then holds the page flag, the extension and the
		// source text as CDATA. importDocument reads back these same element names.
		Element eBody = eObject.addElement("body");

		Element eType = eBody.addElement("contentType");
		RdbiContentType type = (RdbiContentType)getType();
		if (type != null)
		{
			addExportAttribute(eType, "name", type.getName());
			addExportAttribute(eType, "uuid", type.getUUID());
			addExportReference(document, type);
		}

		addExportElement(eBody, "publishablePage", String.valueOf(isCompletePage()));
		addExportElement(eBody, "publishingExtension", getExtension());
		addExportCDATA(eBody, "sourceText", getText());

		return document;
	}

	public void importDocument(Document document) throws DataException
	{
		Importer importer = new Importer(document);
		try
		{
			Element eObject = document.getRootElement();
			Element eBody = eObject.element("body");
			if (eBody != null)
			{
				// Each import call receives the current field value along with the element name.
				// The template is refreshed only when a body element exists.
				dbTemplate.typeId = importObjectElement(eBody, "contentType", dbTemplate.typeId,
						DbDirectoryItem.Types.CONTENT_TYPE, true);

				dbTemplate.publishablePage = importBooleanElement(eBody, "publishablePage", dbTemplate.publishablePage);
				dbTemplate.extension = importStringElement(eBody, "publishingExtension", dbTemplate.extension);
				dbTemplate.sourceText = importStringElement(eBody, "sourceText", dbTemplate.sourceText);
				refreshTemplate();
			}

   			// finish runs only when the import did not throw, while close in the finally block
   			// runs in every case.
   			importer.finish();
		}
		finally
		{
			importer.close();
		}
	}

	public void dbInsert() throws DataException
	{
		createDbTemplate();
		getRdbmsApi().getTemplates().insert(dbTemplate);
	}

	public void dbSelect() throws DataException
	{
		dbTemplate = (DbTemplate)getRdbmsApi().getTemplates().select(getDbDirectoryId());
	}

	public void dbUpdate() throws DataException
	{
		createDbTemplate();
		getRdbmsApi().getTemplates().update(dbTemplate);
	}

	public void dbDelete() throws DataException
	{
		getRdbmsApi().getTemplates().delete(getDbDirectoryId());
	}

	public void dbErase() throws DataException
	{
		createDbTemplate();
		super.dbErase();
	}

	public void load(boolean copyVersion) throws DataException
	{
		// Except when loading a copy version, the full record is forced in right away instead of
		// on first property access.
		super.load(copyVersion);
		if (!copyVersion)
		{
			createDbTemplate();
		}
	}

	public void lockAcquired(EditLocks.Manager locks, DbEditLockType lockType) throws DataException
	{
		super.lockAcquired(locks, lockType);

        if (lockType == EditLocks.Lockable.EDIT_LOCK)
        {
			// Taking an edit lock on a template also takes a reference lock on its content type,
			// if it has one.
			RdbiContentType type = (RdbiContentType)getContentType();
			if (type != null)
			{
				locks.acquire(EditLocks.Lockable.REFERENCE_LOCK, type);
			}
        }
	}

	public DbDirectoryContent getDbDirectoryContent() throws DataException
	{
		createDbTemplate();
		return dbTemplate;
	}

    public DbDirectoryItem getDbDirectoryItem()
    {
	    // Unlike the accessors, this never triggers a database load. It returns the item from
	    // whichever form is currently held.
	    if (null != dbTemplate)
	    {
		    return dbTemplate.directoryItem;
	    }
	    return dbDirItem;
    }
    
	protected int computeSize() throws DataException
	{
    // The size is the character count of the source text, or 0 when there is no text.
    int size = 0;

    if (dbTemplate.sourceText != null)
      size = dbTemplate.sourceText.length();

		return size;
	}
	
	protected void createDbTemplate()
	        throws DataException
	{
		if (null == dbTemplate)
		{
			// Fetches the full record by the held item's directory id, then drops the item to keep
			// the one-or-the-other invariant. After the first call this is a no-op.
			dbTemplate = (DbTemplate)getOwner().getRdbmsApi().getTemplates().
			        select(dbDirItem.directoryId);
			dbDirItem = null;
		}
	}

	private void refreshTemplate()
	        throws DataException
	{
		try
		{
			templateUtil.refreshTemplate(this);
		}
		catch (DataNotEditingException x)
		{
			// A DataNotEditingException is printed and swallowed, so the setter that called this
			// still returns normally.
			ContentSystem.err.println("RdbiTemplate.refreshTemplate: unexpected: " + x);
		}
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException x)
		{
			// A missing class becomes an Error rather than a checked exception, so static callers
			// need no throws clause.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

	/**
	 * Factory used for template directory objects. createObject builds a new template with a
	 * freshly generated id. getObject wraps a record that was already loaded.
	 */
	public static class DirectoryClass extends RdbiDirectoryClass
	{
		public Class getInterface()
		{
			return
				(null == templateInterfaceClass) ?
				(templateInterfaceClass = loadClass("com.lansadex.content.data.Template")) :
				templateInterfaceClass;
		}

		public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) throws DataException
		{
			return new RdbiTemplate(siteRep);
		}

		public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent dbDirContent)
				throws DataException
		{
			return new RdbiTemplate(siteRep, true, (DbTemplate)dbDirContent);
		}
	}

	// The DbTemplate instance variable is loaded just-in-time
	// upon the first attempt to get or set a property; until then
	// only the DbDirectoryItem is held.
	private DbDirectoryItem dbDirItem = null;
	private DbTemplate dbTemplate = null;
	private TemplateUtilities templateUtil = null;
	static Class templateInterfaceClass;
	static Class templateUtilitiesClass;
}
