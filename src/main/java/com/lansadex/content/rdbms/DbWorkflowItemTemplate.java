/*
 * Represents a workflow item template: directory content kept in the workflow system folder that
 * names a section folder and a workflow definition id. Its own folderId field is the section and
 * is separate from directoryItem.folderId, which the id constructors set to the workflow folder.
 * The DAO methods copy both fields to and from a WFItemTemplateDAO after the superclass, and
 * validate() checks placement, type and section before delegating upward.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.rdbms.dao.WFItemTemplateDAO;

/**
 *  A workflow item template is a directory content that must reside under
 *  the special "Workflow" folder and has the following properties:
 *  <ul>
 *      <li>Section (folder) id</li>
 *      <li>Id of the workflow definition</li>
 *  </ul>
 */
public class DbWorkflowItemTemplate
    extends DbDirectoryContent
{
    /**section id the template pertains to*/
    public int folderId;
    /**id of the workflow definition*/
    public String wfdefinitionId;
    
    public DbWorkflowItemTemplate()
    {
        this(-1);
    }


    public DbWorkflowItemTemplate(int directoryId)
    {
        super (directoryId, DbDirectoryItem.Types.WORKFLOW_ITEM_TEMPLATE);
        // This sets the directory item's folder, not the folderId field, which stays 0 until
        // assigned.
        directoryItem.folderId = RdbmsApi.SystemIds.WORKFLOW_FOLDER;
    }


    public DbWorkflowItemTemplate(DbDirectoryItem dbItem)
    {
        super (dbItem);
    }
    
    
    public boolean equalsDbObject(DbWorkflowItemTemplate otherDbObject)
    {
         // Only the workflow definition id is compared; the section folderId is ignored, and a
         // null argument yields false.
         return (otherDbObject != null &&
           
            nullEquals(otherDbObject.wfdefinitionId,this.wfdefinitionId));
    }
    
    
    private boolean nullEquals(Object obj1, Object obj2)
    {
        return (obj1 == null && obj2 == null ) ||
               (obj1 != null && obj1.equals(obj2));
    }

    
    public void assignToDAO (Object dao, DAOContext context)
        throws Exception
    {
        super.assignToDAO(dao,context);
        WFItemTemplateDAO itemDAO = (WFItemTemplateDAO) dao;

        // The -1 check comes before anything template-specific is written, so a rejected template
        // leaves the DAO with only the superclass fields.
        if(folderId==-1)
        {
            throw new DataDatabaseException("Invalid section id "+folderId);
        }
        itemDAO.setFolderId(folderId);
        itemDAO.setWfDefinitionId(wfdefinitionId);
    }


    public void assignFromDAO (Object dao, DAOContext context)
        throws Exception
    {
        super.assignFromDAO(dao,context);
        WFItemTemplateDAO itemDAO = (WFItemTemplateDAO) dao;
        this.folderId = itemDAO.getFolderId();
        // The definition id is read only after the section id passes, so a -1 section leaves
        // wfdefinitionId unchanged.
        if (folderId == -1)
        {
            throw new DataItemIdNotFoundException(folderId);
        }
        this.wfdefinitionId = itemDAO.getWfDefinitionId();
    }
    
    
    public void validate()
        throws IllegalArgumentException
    {
        if (!VALIDATE) { return; }

        if (directoryItem.folderId != RdbmsApi.SystemIds.WORKFLOW_FOLDER)
        {
            throw new IllegalArgumentException(
                "directoryItem.folderId != RdbmsApi.SystemIds.WORKFLOW_FOLDER: "+
                    "this=" + this);
        }
        if (directoryItem.itemType !=
            DbDirectoryItem.Types.WORKFLOW_ITEM_TEMPLATE)
        {
            throw new IllegalArgumentException(
                "directoryItem.itemType != DbDirectoryItem.Types.WORKFLOW_ITEM_TEMPLATE: "+
                    "this=" + this);
        }
        // This checks the section folderId field; the workflow folder on directoryItem was checked
        // above.
        if (! validId(folderId))
        {
            throw new IllegalArgumentException("Invalid sectionId: this=" +this);
        }
        super.validate();
    }


    public void validate(DbObject expectedObject)
        throws IllegalArgumentException
    {
        super.validate(expectedObject);
        DbWorkflowItemTemplate expected = (DbWorkflowItemTemplate) expectedObject;
        if (folderId != expected.folderId)
        {
            // The message calls the field sectionId; it refers to folderId.
            throw new IllegalArgumentException(
                "sectionId != expected.sectionId: this=" + this +
                    ", expected=" + expected);
        }

        if (! equal(wfdefinitionId, expected.wfdefinitionId))
        {
            throw new IllegalArgumentException(
                "wfdefinitionId != expected.wfdefinitionId: this=" + this +
                    ", expected=" + expected);
        }

    }
}
