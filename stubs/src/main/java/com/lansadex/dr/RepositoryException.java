// Stand-in for the document repository's exception (outside product, not available): a checked
// exception carrying one of the RepositoryErrors codes.
package com.lansadex.dr;

public class RepositoryException extends Exception
{
    private final int error;

    public RepositoryException(int error, String message)
    {
        super(message);
        this.error = error;
    }

    public RepositoryException(int error, String message, Throwable cause)
    {
        super(message, cause);
        this.error = error;
    }

    public RepositoryException(Throwable cause)
    {
        this(RepositoryErrors.UNKNOWN, String.valueOf(cause), cause);
    }

    public int getError()
    {
        return error;
    }
}
