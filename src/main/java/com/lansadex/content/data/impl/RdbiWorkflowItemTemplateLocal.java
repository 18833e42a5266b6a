/*
 * Wraps a workflow item template row from the relational store that has no workflow process
 * definition attached. The public constructor allocates a new row with a freshly generated id and
 * passes hasRep false. The package constructor loads an existing row by directory id and passes
 * hasRep true. The nested DirectoryClass is the factory the directory layer uses to create new
 * instances or to wrap rows it has already read.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbWorkflowItemTemplate;
import com.lansadex.workflow.definition.WorkflowProcess;

/**
 *
 * This object represents a Review Template defined locally on the servlet side.
 *
 * @see com.lansadex.content.rdbms.DbWorkflowItemTemplate;
 */

class RdbiWorkflowItemTemplateLocal extends RdbiWorkflowItemTemplate 
{
    public RdbiWorkflowItemTemplateLocal(OwningSite owner) throws DataException {
	this(owner, false, new DbWorkflowItemTemplate(owner.generateUniqueIdValue()));
    }
    
    RdbiWorkflowItemTemplateLocal(OwningSite owner, int dbDirectoryId) throws DataException {
	// The cast assumes that selecting this directory id from the workflow item templates table
	// yields a DbWorkflowItemTemplate.
	this(owner, true, (DbWorkflowItemTemplate) owner.getRdbmsApi().getWorkflowItemTemplates().select(dbDirectoryId));
    }

    /**
     * Both public paths end here: hasRep goes to the superclass, and the row is stored in the
     * inherited dbWorkflowItemTemplate field.
     */
    private RdbiWorkflowItemTemplateLocal(OwningSite owner, boolean hasRep, DbWorkflowItemTemplate dbWorkflowItemTemplate) throws DataException {
	super(owner, hasRep);
	this.dbWorkflowItemTemplate = dbWorkflowItemTemplate;
    }

    public WorkflowProcess getWorkflowProcess() {
	// Always null for this variant, because it holds no process definition.
	return null;
    }

    public static class DirectoryClass extends RdbiDirectoryClass {
	public Class getInterface () { return WorkflowItemTemplate.class; }
	public RdbiDirectoryObject createObject (RdbiSiteRep site) throws DataException { return new RdbiWorkflowItemTemplateLocal(site); }
	public RdbiDirectoryObject getObject (RdbiSiteRep site, DbDirectoryContent d) throws DataException { 
	        return new RdbiWorkflowItemTemplateLocal(site, true, (DbWorkflowItemTemplate) d); 
	}
    }

}
