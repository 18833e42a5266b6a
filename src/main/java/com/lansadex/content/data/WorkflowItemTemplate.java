package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.workflow.definition.WorkflowProcess;

/**
 * The workflow template attached to a folder.
 */
public interface WorkflowItemTemplate extends Editable, Unique, Externalizable
{
    public Folder getFolder() throws DataException;

    /**
     * @return always non-null for selected workflow, process may be missing
     */
    public WorkflowProcess getWorkflowProcess() throws DataException;
}
