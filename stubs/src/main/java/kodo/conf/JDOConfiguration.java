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
import org.datanucleus.properties.FrequentlyAccessedProperties;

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

    public boolean hasProperty(String name)
    {
        return configuration.hasProperty(name);
    }

    public boolean hasPropertyNotNull(String name)
    {
        return configuration.hasPropertyNotNull(name);
    }

    public int getIntProperty(String name)
    {
        return configuration.getIntProperty(name);
    }

    public boolean getBooleanProperty(String name)
    {
        return configuration.getBooleanProperty(name);
    }

    public boolean getBooleanProperty(String name, boolean resultIfNotSet)
    {
        return configuration.getBooleanProperty(name, resultIfNotSet);
    }

    public Boolean getBooleanObjectProperty(String name)
    {
        return configuration.getBooleanObjectProperty(name);
    }

    public String getStringProperty(String name)
    {
        return configuration.getStringProperty(name);
    }

    public FrequentlyAccessedProperties getFrequentProperties()
    {
        return configuration.getFrequentProperties();
    }

    public Map<String, Object> getPersistenceProperties()
    {
        return configuration.getPersistenceProperties();
    }

    public void setPersistenceProperties(Map<String, Object> properties)
    {
        configuration.setPersistenceProperties(properties);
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
