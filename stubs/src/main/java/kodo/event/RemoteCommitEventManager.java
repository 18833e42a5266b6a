// Stand-in for the JDO implementation's remote-commit event manager (outside product, not
// available), over DataNucleus: after each commit in this process it hands the ids of the objects
// stored or deleted to the provider, and an event from another process evicts those objects and
// the query results from DataNucleus' caches.
package kodo.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jdo.JDOHelper;
import javax.jdo.listener.DeleteLifecycleListener;
import javax.jdo.listener.InstanceLifecycleEvent;
import javax.jdo.listener.StoreLifecycleListener;

import org.datanucleus.api.jdo.JDOPersistenceManager;
import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;
import org.datanucleus.transaction.Transaction;
import org.datanucleus.transaction.TransactionEventListener;

public class RemoteCommitEventManager implements StoreLifecycleListener, DeleteLifecycleListener
{
    private final JDOPersistenceManagerFactory factory;
    private final RemoteCommitProvider provider;
    private final Map commits = Collections.synchronizedMap(new WeakHashMap());

    public RemoteCommitEventManager(JDOPersistenceManagerFactory factory, RemoteCommitProvider provider)
    {
        this.factory = factory;
        this.provider = provider;
        if (provider instanceof AbstractRemoteCommitProvider) {
            ((AbstractRemoteCommitProvider)provider).eventManager = this;
        }
        factory.addInstanceLifecycleListener(this, null);
    }

    public RemoteCommitProvider getRemoteCommitProvider()
    {
        return provider;
    }

    /**
     * Kodo's own manager passes each remote event to its registered listeners; this stub has no
     * listeners and instead evicts the event's ids from DataNucleus' cache and clears the whole
     * query cache itself.
     */
    public void fireEvent(RemoteCommitEvent event)
    {
        factory.getDataStoreCache().evictAll(event.objectIds);
        factory.getQueryCache().evictAll();
    }

    public void close()
    {
        provider.close();
    }

    public void preStore(InstanceLifecycleEvent event)
    {
    }

    public void postStore(InstanceLifecycleEvent event)
    {
        changed(event.getPersistentInstance());
    }

    public void preDelete(InstanceLifecycleEvent event)
    {
    }

    public void postDelete(InstanceLifecycleEvent event)
    {
        changed(event.getPersistentInstance());
    }

    private void changed(Object instance)
    {
        Object id = JDOHelper.getObjectId(instance);
        Transaction transaction = ((JDOPersistenceManager)JDOHelper.getPersistenceManager(instance)).getExecutionContext().getTransaction();
        if (!transaction.isActive()) {
            provider.broadcast(new RemoteCommitEvent(Collections.singleton(id)));
            return;
        }
        synchronized (commits) {
            Commit commit = (Commit)commits.get(transaction);
            if (commit == null) {
                commit = new Commit(transaction);
                commits.put(transaction, commit);
                transaction.addTransactionEventListener(commit);
            }
            commit.objectIds.add(id);
        }
    }

    /**
     * Collects the ids one transaction changes, and hands them to the provider once it commits.
     */
    private final class Commit implements TransactionEventListener
    {
        private final Transaction transaction;
        private final List objectIds = new ArrayList();

        Commit(Transaction transaction)
        {
            this.transaction = transaction;
        }

        public void transactionCommitted()
        {
            commits.remove(transaction);
            provider.broadcast(new RemoteCommitEvent(objectIds));
        }

        public void transactionRolledBack()
        {
            commits.remove(transaction);
        }

        public void transactionStarted()
        {
        }

        public void transactionEnded()
        {
        }

        public void transactionPreFlush()
        {
        }

        public void transactionFlushed()
        {
        }

        public void transactionPreCommit()
        {
        }

        public void transactionPreRollBack()
        {
        }

        public void transactionSetSavepoint(String name)
        {
        }

        public void transactionReleaseSavepoint(String name)
        {
        }

        public void transactionRollbackToSavepoint(String name)
        {
        }
    }
}
