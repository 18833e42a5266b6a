package com.lansadex.content.rdbms.dao;

/**
 * A workflow item template (item type 19, PCSWFITEMTEMPLATES): the workflow definition a folder's
 * items go through.
 */
public class WFItemTemplateDAO extends DirectoryContentDAO {

    private FolderDAO folder;
    private String wfDefinitionId;

    public WFItemTemplateDAO(int id) {
        super(id);
    }

    public int getFolderId() {
        // Returns -1 when no folder is set.
        return folder == null ? -1 : folder.getId();
    }

    /**
     * Sets the folder of the given id; a missing one throws JDOObjectNotFoundException.
     */
    public void setFolderId(int folderId) {
        // The item at folderId must be a FolderDAO, or the cast throws ClassCastException.
        folder = (FolderDAO) DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(folderId));
    }

    public String getWfDefinitionId() { return wfDefinitionId; }
    public void setWfDefinitionId(String wfDefinitionId) { this.wfDefinitionId = wfDefinitionId; }
}
