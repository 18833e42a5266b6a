package com.lansadex.content.rdbms.dao;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * A presentation template (item type 1, PCSTEMPLATES): its source and compiled form, the content
 * type it presents and its families (PCSFAMILIES).
 */
public class TemplateDAO extends DirectoryContentDAO {

    private ContentTypeDAO contentType;
    /**
     * New templates start at -1 here and in compiledRepType and selectionTag. getContentTypeId
     * also reports -1 when no type is set.
     */
    private int languageId = -1;
    private String fileName;
    private String extension;
    private int compiledRepType = -1;
    /**
     * setCompiledRep does not update this size, so callers set both.
     */
    private int compiledRepSize;
    private byte[] compiledRep;
    private String sourceText;
    private int selectionTag = -1;
    private boolean publishablePage = true;

    public TemplateDAO(int id) {
        super(id);
    }

    public int getContentTypeId() {
        return contentType == null ? -1 : contentType.getId();
    }

    /**
     * Sets the type of the given id, none for an id of 0 or less.
     */
    public void setContentType(int typeId) {
        // Any id of 0 or less clears the type without a lookup, so 0 and -1 both mean none.
        contentType = typeId <= 0 ? null : ContentTypeDAO.get(getPersistenceManager(), typeId);
    }

    /**
     * A new view on each call. It holds no state, and each iterator call queries again.
     */
    public Family getFamilies() {
        return new Family();
    }

    /**
     * The template's families, in position order.
     */
    public class Family {

        /**
         * Deletes only the given FamilyDAOs, through this template's manager. They need not be all
         * of its families.
         */
        public void deleteAll(Collection families) {
            getPersistenceManager().deletePersistentAll(families);
        }

        public void addFamily(FamilyDAO family) {
            // The family shows in iterator only if its templateId equals this template's getId().
            family.persist(getPersistenceManager());
        }

        /**
         * A snapshot taken now. Families added or deleted later are not seen by this iterator.
         */
        public Iterator iterator() {
            return new Iterator(list().iterator());
        }

        private List list() {
            PersistenceManager pm = getPersistenceManager();
            Query query = pm.newQuery(FamilyDAO.class, "templateId == id");
            // Flushes first, so families persisted or deleted in this transaction show up, or drop
            // out, in the result.
            query.addExtension(DAOHelper.FLUSH_BEFORE_QUERY, "true");
            query.declareParameters("int id");
            query.setOrdering("position ascending");
            try {
                // Copied into a list because closeAll in finally releases the query result. The
                // copy stays usable after that.
                return new java.util.ArrayList((Collection) query.execute(Integer.valueOf(getId())));
            }
            finally {
                query.closeAll();
            }
        }

        public class Iterator {
            private final java.util.Iterator it;

            Iterator(java.util.Iterator it) {
                this.it = it;
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public FamilyDAO next() {
                return (FamilyDAO) it.next();
            }
        }
    }

    public byte[] getCompiledRep() { return compiledRep; }
    public void setCompiledRep(byte[] compiledRep) { this.compiledRep = compiledRep; }
    public void setCompiledRepSize(int compiledRepSize) { this.compiledRepSize = compiledRepSize; }
    public int getCompiledRepType() { return compiledRepType; }
    public void setCompiledRepType(int compiledRepType) { this.compiledRepType = compiledRepType; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getLanguageId() { return languageId; }
    public void setLanguageId(int languageId) { this.languageId = languageId; }
    public boolean isPublishablePage() { return publishablePage; }
    public void setPublishablePage(boolean publishablePage) { this.publishablePage = publishablePage; }
    public int getSelectionTag() { return selectionTag; }
    public void setSelectionTag(int selectionTag) { this.selectionTag = selectionTag; }
    public String getSourceText() { return sourceText; }
    public void setSourceText(String sourceText) { this.sourceText = sourceText; }
}
