// Stand-in for the document repository's Hessian client factory (outside product, not available):
// no repository server runs here, so it hands back the local repository kept in the folder that
// the configuration names as the repository's home (transports/transport/startup/home).
package com.lansadex.dr.hessian;

import com.lansadex.dr.DocumentRepository;
import com.lansadex.dr.RepositoryErrors;
import com.lansadex.dr.RepositoryException;
import com.lansadex.dr.util.config.XConfig;

import java.io.File;
import java.util.Map;

public class HessianClientFactory
{
    /**
     * @param properties "config" holds the XConfig of the repository
     */
    public DocumentRepository getInstance(Map properties) throws RepositoryException
    {
        String home = ((XConfig)properties.get("config")).getString("transports/transport/startup/home");
        if (home == null || home.length() == 0) {
            throw new RepositoryException(RepositoryErrors.UNKNOWN, "The repository configuration names no transports/transport/startup/home");
        }
        return new DocumentRepository(new File(home));
    }
}
