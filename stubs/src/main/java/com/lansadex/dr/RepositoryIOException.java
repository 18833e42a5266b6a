// Stand-in for the document repository's stream exception (outside product, not available): an
// IOException thrown by document streams, carrying the repository error behind it.
package com.lansadex.dr;

import java.io.IOException;

public class RepositoryIOException extends IOException
{
    private final RepositoryException repositoryException;

    public RepositoryIOException(RepositoryException repositoryException)
    {
        super(repositoryException.getMessage(), repositoryException);
        this.repositoryException = repositoryException;
    }

    public RepositoryException getRepositoryException()
    {
        return repositoryException;
    }
}
