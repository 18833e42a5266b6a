// Stand-in for the JDO implementation's remote-commit provider (outside product, not available):
// carries the commits of this process to the others.
package kodo.event;

public interface RemoteCommitProvider
{
    void broadcast(RemoteCommitEvent event);

    void close();
}
