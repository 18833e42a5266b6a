// Stand-in for the JDO implementation's remote-commit provider base (outside product, not
// available): eventManager is set by the manager the provider serves, and takes the events that
// arrive from other processes.
package kodo.event;

public abstract class AbstractRemoteCommitProvider implements RemoteCommitProvider
{
    protected RemoteCommitEventManager eventManager;
}
