/*
 * Describes a named workflow stage: the accounts assigned to it, and flags for whether items at
 * that stage may be published, rejected, approved or transferred.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.List;

public interface WorkflowStageItem extends Externalizable, Nameable {

    public List getAssignmentAccounts()
            throws DataException;

    public boolean isPublishable();

    public boolean isRejectable();

    public boolean isApproveable();

    public boolean isTransferable();
}
