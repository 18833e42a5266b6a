// Stand-in for the JDO implementation's configuration (outside product, not available): DataNucleus'
// configuration of the factory, which it reads and writes through, and the remote-commit and cache
// managers. DataNucleus drops the kodo.* properties; the factory hands on kodo.RemoteCommitProvider,
// the name of the remote-commit provider's class.
package kodo.conf;

import java.util.Map;

import javax.jdo.JDOFatalUserException;

import kodo.datacache.DataCacheManager;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;

import org.datanucleus.Configuration;
import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;

public class JDOConfiguration extends Configuration
{
    private final JDOPersistenceManagerFactory factory;
    private final Configuration configuration;
    private String remoteCommitProvider;
    private RemoteCommitEventManager remoteCommitEventManager;

    public JDOConfiguration(JDOPersistenceManagerFactory factory)
    {
        super(factory.getNucleusContext());
        this.factory = factory;
        configuration = factory.getNucleusContext().getConfiguration();
    }

    /**
     * Returns the manager of the configured remote-commit provider, made on first use, or null
     * when no provider is configured.
     */
    public synchronized RemoteCommitEventManager getRemoteCommitEventManager()
    {
        if (remoteCommitEventManager == null && remoteCommitProvider != null) {
            try {
                remoteCommitEventManager = new RemoteCommitEventManager(factory,
                    (RemoteCommitProvider)Class.forName(remoteCommitProvider).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new JDOFatalUserException("Cannot make the remote commit provider " + remoteCommitProvider, e);
            }
        }
        return remoteCommitEventManager;
    }

    public synchronized void setRemoteCommitProvider(String remoteCommitProvider)
    {
        this.remoteCommitProvider = remoteCommitProvider;
    }

    public DataCacheManager getDataCacheManager()
    {
        return new DataCacheManager(factory);
    }

    public synchronized void close()
    {
        if (remoteCommitEventManager != null) {
            remoteCommitEventManager.close();
        }
    }

    public Object getProperty(String name)
    {
        return configuration.getProperty(name);
    }

    public Map<String, Object> getPersistenceProperties()
    {
        return configuration.getPersistenceProperties();
    }

    public void setPropertiesUsingFile(String name)
    {
        configuration.setPropertiesUsingFile(name);
    }

    public void setProperty(String name, Object value)
    {
        configuration.setProperty(name, value);
    }
}
