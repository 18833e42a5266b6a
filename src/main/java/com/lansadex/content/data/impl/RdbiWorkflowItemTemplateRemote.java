/*
 * Wraps a workflow item template row whose external id names a process definition on a workflow
 * server. Every constructor path ends in loadExternalData. That method fetches the definition
 * through WorkflowServerApi and deletes the template when the process is not enabled or cannot be
 * found. getWorkflowProcess then returns whatever definition was fetched.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.data.external.error.ExternalDataNotFoundException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItemTemplate;
import com.lansadex.workflow.definition.WorkflowProcess;

/**
 *
 * This class represents a Workflow Process Definition as defined
 * in Workflow Server.
 *
 * @see com.lansadex.content.rdbms.DbWorkflowItemTemplate;
 */

class RdbiWorkflowItemTemplateRemote extends RdbiWorkflowItemTemplate 
{
    /**
     * Set by loadExternalData. It stays null when there is no external id or when the server
     * reports the process as not found.
     */
    WorkflowProcess processDefinition = null;
    public RdbiWorkflowItemTemplateRemote(OwningSite owner) throws DataException {
	this(owner, false, new DbWorkflowItemTemplate(owner.generateUniqueIdValue()));
    }
    
    RdbiWorkflowItemTemplateRemote(OwningSite owner, int dbDirectoryId) throws DataException {
	this(owner, true, (DbWorkflowItemTemplate) owner.getRdbmsApi().getWorkflowItemTemplates().select(dbDirectoryId));
    }

    private RdbiWorkflowItemTemplateRemote(OwningSite owner, boolean hasRep, DbWorkflowItemTemplate dbWorkflowItemTemplate) throws DataException {
	super(owner, hasRep);
	this.dbWorkflowItemTemplate = dbWorkflowItemTemplate;
        // Because loading runs inside construction, creating or wrapping an instance can contact
        // the workflow server and can delete the template.
        loadExternalData();
    }
    
    private void loadExternalData() throws DataException {
	// A template without an external id skips the server lookup entirely, and processDefinition
	// stays null.
	if (getExternalId() != null) {
	    try {
                WorkflowServerApi wfServerApi = new WorkflowServerApi(getSite());
	        processDefinition = wfServerApi.getProcessDefinition((String) getExternalId());
        	// Any state other than ENABLED leads to delete(). processDefinition keeps the fetched
        	// value even though the template is deleted.
        	if(!processDefinition.getState().equals(WorkflowProcess.State.ENABLED)) {
                    // drop templates whose process is no longer enabled
                    delete();
                }
            } catch (ExternalDataNotFoundException ednfe) {
                // A process missing on the server also deletes the template, and in that case
                // processDefinition remains null.
                delete();
            }
        }
        
    }

    public WorkflowProcess getWorkflowProcess() {
        return processDefinition;
    }

    public static class DirectoryClass extends RdbiDirectoryClass {
	public Class getInterface () { return WorkflowItemTemplate.class; }
	public RdbiDirectoryObject createObject (RdbiSiteRep site) throws DataException { return new RdbiWorkflowItemTemplateRemote(site); }
		public RdbiDirectoryObject getObject (RdbiSiteRep site, DbDirectoryContent d) throws DataException { 
	        return new RdbiWorkflowItemTemplateRemote(site, true, (DbWorkflowItemTemplate) d); 
	}
    }

}
