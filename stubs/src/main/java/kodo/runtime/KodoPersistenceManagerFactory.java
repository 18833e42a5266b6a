// Stand-in for the JDO implementation's factory (outside product, not available): DataNucleus' JDO
// factory, named by javax.jdo.PersistenceManagerFactoryClass, whose configuration is seen as a
// JDOConfiguration, and whose managers report an id with no object as not found, as JDO asks.
package kodo.runtime;

import java.util.Map;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;

import kodo.conf.JDOConfiguration;

import org.datanucleus.api.jdo.JDOPersistenceManager;
import org.datanucleus.api.jdo.JDOPersistenceManagerFactory;
import org.datanucleus.exceptions.ClassNotResolvedException;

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

    /**
     * DataNucleus, asked without validation for an id that a class and its subclasses share, looks
     * up the class in the store and, when no row has the id, fails to resolve a class of no name.
     */
    protected JDOPersistenceManager newPM(JDOPersistenceManagerFactory factory, String userName, String password)
    {
        return new JDOPersistenceManager(factory, userName, password) {
            public Object getObjectById(Object id, boolean validate)
            {
                try {
                    return super.getObjectById(id, validate);
                } catch (JDOUserException e) {
                    if (e.getCause() instanceof ClassNotResolvedException) {
                        throw new JDOObjectNotFoundException(e.getMessage(), e, id);
                    }
                    throw e;
                }
            }
        };
    }

    public synchronized void close()
    {
        super.close();
        getConfiguration().close();
    }
}
