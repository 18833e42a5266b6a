package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.RdbmsApi.SystemIds;
import com.lansadex.content.rdbms.dao.FamilyDAO;
import com.lansadex.content.rdbms.dao.TemplateDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal representation of a template.
 * Usage rules:
 *   All data members public.
 *   May be subclassed to define additional data members.
 * Implementation:
 *   Subclassed from DbDirectoryContent.
 */
public class DbTemplate extends DbDirectoryContent {
	/**
	 * Unlike other directory content, templates get no fixed folder from their constructors.
	 */
	private static Log log;
	public int languageId = -1; // The content language primary key, default (invalid) language ID.
	/**
	 * validate() accepts an unset typeId, so -1 is a legal stored value.
	 */
	public int typeId = -1; // The item id uniquely identifying the Item Type which uniquely describes the InternalRep that is, the item fields, its storage format, and it's usage.  If invalid, then a sparse InternalRep is constructed, and no InternalRep is persisted. NOTE: Part of Create() metadata, stored in Directory row.
	public String fileName = null; // The file name.  Essentially, this is just an arbitrary name.
	public int compiledRepType = -1; // The compiled representation type.
	public String sourceText = null; // The source version.
	public byte compiledRep[] = null; // The serialized compiled code.
	public int selectionTag = -1; // The localized string catalog entry, SystemIds.INVALID, if there is none.
	public boolean publishablePage = true; // Whether or not this template generates pages which are publishable to a website.
	public String extension = ".html"; // The publish extension.
	public List families = new ArrayList(); // The families the template has, as DbFamily objects.

	/**
	 * Default constructor, data members are default-initialized.
	 */
	public DbTemplate() {
		this(-1);
	}

	/**
	 * Directory constructor, data members are default initialized.
	 * @param dirId directory id to associate with the object.
	 */
	public DbTemplate(int dirId) {
		super(dirId, DbDirectoryItem.Types.TEMPLATE);
	}

	/**
	 * The directory item constructor, data members are directoryItem-initialized.
	 * @param item to initialize the directoryItem member with.
	 */
	public DbTemplate(DbDirectoryItem item) {
		super(item);
	}

	/**
	 * Package-access method implemented by subclasses to persist DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignToDAO(Object daoObject, DAOContext ctx) throws Exception {
	    // Checked first so toString() is not built when debug logging is off.
	    if (log.isDebugEnabled()) {
	        log.debug("assignToDAO: going to insert DbTemplate " + this);
	    }
		super.assignToDAO(daoObject, ctx);
		TemplateDAO daoInstance = (TemplateDAO) daoObject;
		daoInstance.setCompiledRep(compiledRep);
		// The stored size follows the array; a null compiledRep is stored with size 0, for example
		// a 512-byte array stores 512.
		if (compiledRep != null)
			daoInstance.setCompiledRepSize(compiledRep.length);
		else
			daoInstance.setCompiledRepSize(0);
		daoInstance.setCompiledRepType(compiledRepType);
		daoInstance.setExtension(extension);
		daoInstance.setFileName(fileName);
		daoInstance.setLanguageId(languageId);
		daoInstance.setPublishablePage(publishablePage);
		daoInstance.setSelectionTag(selectionTag);
		daoInstance.setSourceText(sourceText);
		daoInstance.setContentType(typeId);
		// we do not store the item meta ID for templates, the metaId is specified as being INVALID at creation time
		// families...
		FamilyDAO familyDao;
		// This code silently discards any duplicate-named families.
		Set names = new HashSet();

		// Existing family rows are rewritten in place under their positions and the surplus deleted,
		// so the saved list replaces the old one rather than merging: deleting them all and making
		// them again under the same keys in one transaction failed (DataNucleus set the remade
		// rows' TEMPLATEID to null).
		Map rows = new HashMap();
		for (TemplateDAO.Family.Iterator i = daoInstance.getFamilies().iterator(); i.hasNext();) {
			familyDao = i.next();
			rows.put(Integer.valueOf(familyDao.getPosition()), familyDao);
		}
		for (int j = 0; j < families.size(); j++) {
			DbFamily family = (DbFamily) families.get(j);

			// also silently discard null families and null names
			if (family != null && family.name != null && names.add(family.name)) {
				// The list index j is passed on, so a skipped entry leaves a gap in the positions.
				familyDao = (FamilyDAO) rows.remove(Integer.valueOf(j));
				if (familyDao == null) {
					familyDao = new FamilyDAO(daoInstance, j);
					daoInstance.getFamilies().addFamily(familyDao);
				}
				family.assignToDAO(familyDao, ctx);
			}
		}
		daoInstance.getFamilies().deleteAll(rows.values());
	}

	/**
	 * Package-access method implemented by subclasses to retrieve persisted DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignFromDAO(Object daoObject, DAOContext ctx) throws Exception {
		super.assignFromDAO(daoObject, ctx);
		TemplateDAO daoInstance = (TemplateDAO) daoObject;
		compiledRep = daoInstance.getCompiledRep();
		compiledRepType = daoInstance.getCompiledRepType();
		extension = daoInstance.getExtension();
		fileName = daoInstance.getFileName();
		languageId = daoInstance.getLanguageId();
		publishablePage = daoInstance.isPublishablePage();
		selectionTag = daoInstance.getSelectionTag();
		sourceText = daoInstance.getSourceText();
		typeId = daoInstance.getContentTypeId();
		// we do not store the item meta ID for templates, the metaId is specified as being INVALID at creation time
		// families...
		families = new ArrayList();

		DbFamily family;
		TemplateDAO.Family.Iterator i = daoInstance.getFamilies().iterator();
		while (i.hasNext()) {
			FamilyDAO familyDao = i.next();
			// The family is built from its stored name, then the rest of its fields are filled
			// from the DAO.
			family = new DbFamily(familyDao.getName());
			family.assignFromDAO(familyDao, ctx);
			families.add(family);
		}
	}

	/**
	 * Tests "this" for validity.
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate() throws IllegalArgumentException {
		if (!VALIDATE)
			return;
		if (directoryItem.itemType != DbDirectoryItem.Types.TEMPLATE)
			throw new IllegalArgumentException((new StringBuffer()).append("directoryItem.itemType != DbDirectoryItem.Types.TEMPLATE: this=").append(this).toString());
		// Templates must carry an INVALID item meta id, matching the note that no meta id is
		// stored.
		if (directoryItem.itemMetaId != SystemIds.INVALID)
			throw new IllegalArgumentException((new StringBuffer()).append("directoryItem.itemMetaId != RdbmsApi.SystemIds.INVALID: this=").append(this).toString());
		if (!validOrNullId(typeId))
			throw new IllegalArgumentException((new StringBuffer()).append("Invalid typeId: this=").append(this).toString());
		super.validate();
	}

	/**
	 * Tests a passed DbObject for equality with "this".
	 * Note that the "this" object has not been modified--do not check for changes.
	 * @param o to compare with "this"
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate(DbObject o) throws IllegalArgumentException {
		super.validate(o);
		DbTemplate expected = (DbTemplate) o;
		if (languageId != expected.languageId)
			throw new IllegalArgumentException((new StringBuffer()).append("languageId != expected.languageId: this=").append(this).append(", expected=").append(expected).toString());
		if (typeId != expected.typeId)
			throw new IllegalArgumentException((new StringBuffer()).append("typeId != expected.typeId: this=").append(this).append(", expected=").append(expected).toString());
		if (compiledRepType != expected.compiledRepType)
			throw new IllegalArgumentException((new StringBuffer()).append("compiledRepType != expected.compiledRepType: this=").append(this).append(", expected=").append(expected).toString());
		if (selectionTag != expected.selectionTag)
			throw new IllegalArgumentException((new StringBuffer()).append("selectionTag != expected.selectionTag: this=").append(this).append(", expected=").append(expected).toString());
		if (publishablePage != expected.publishablePage)
			throw new IllegalArgumentException((new StringBuffer()).append("publishablePage != expected.publishablePage: this=").append(this).append(", expected=").append(expected).toString());
		if (!equal(fileName, expected.fileName))
			throw new IllegalArgumentException((new StringBuffer()).append("fileName != expected.fileName: this=").append(this).append(", expected=").append(expected).toString());
		if (!equal(sourceText, expected.sourceText))
			throw new IllegalArgumentException((new StringBuffer()).append("sourceText != expected.sourceText: this=").append(this).append(", expected=").append(expected).toString());
		if (!equal(extension, expected.extension))
			throw new IllegalArgumentException((new StringBuffer()).append("extension != expected.extension: this=").append(this).append(", expected=").append(expected).toString());
		// Compares the family lists element by element, so order and skipped entries affect the
		// result.
		if (!equal(families, expected.families))
			throw new IllegalArgumentException((new StringBuffer()).append("families != expected.families: this=").append(this).append(", expected=").append(expected).toString());
		// compiledRep is compared by the shared equal helper, as with the other reference fields.
		if (!equal(compiledRep, expected.compiledRep))
			throw new IllegalArgumentException((new StringBuffer()).append("compiledRep != expected.compiledRep: this=").append(this).append(", expected=").append(expected).toString());
	}

	static {
		log = LogFactory.getLog(DbTemplate.class$com$lansadex$content$rdbms$DbTemplate == null ? (DbTemplate.class$com$lansadex$content$rdbms$DbTemplate = loadClass("com.lansadex.content.rdbms.DbTemplate")) : DbTemplate.class$com$lansadex$content$rdbms$DbTemplate);
	}

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class class$com$lansadex$content$rdbms$DbTemplate;
}
