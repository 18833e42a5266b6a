// Stand-in for the JDO implementation's factory (outside product, not available): DataNucleus' JDO
// factory, named by javax.jdo.PersistenceManagerFactoryClass, whose configuration is seen as a
// JDOConfiguration.
package kodo.runtime;

import java.util.Map;

import kodo.conf.JDOConfiguration;

import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;

public class KodoPersistenceManagerFactory extends JDOPersistenceManagerFactory
{
    // No initializer: DataNucleus' constructor may call getConfiguration, which sets it.
    private JDOConfiguration configuration;

    public KodoPersistenceManagerFactory(Map properties)
    {
        super(properties);
        getConfiguration().setRemoteCommitProvider(properties == null ? null : (String)properties.get("kodo.RemoteCommitProvider"));
    }

    public synchronized JDOConfiguration getConfiguration()
    {
        if (configuration == null) {
            configuration = new JDOConfiguration(this);
        }
        return configuration;
    }

    public synchronized void close()
    {
        super.close();
        getConfiguration().close();
    }
}
