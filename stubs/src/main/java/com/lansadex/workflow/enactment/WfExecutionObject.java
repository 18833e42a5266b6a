// Stand-in for the workflow server's running object (outside product, not available): a process
// or activity instance and its state.
package com.lansadex.workflow.enactment;

import java.io.Serializable;

public interface WfExecutionObject extends Serializable
{
    public enum State { OPEN_NOT_RUNNING_NOT_STARTED, OPEN_RUNNING, CLOSED_COMPLETED, CLOSED_ABORTED }

    State getState();
}
