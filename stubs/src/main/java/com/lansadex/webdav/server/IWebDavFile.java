// Stand-in for the WebDAV server library's file interface (outside product, not available).
package com.lansadex.webdav.server;

import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceLockedException;

import java.io.InputStream;

public interface IWebDavFile extends IWebDavResource
{
    String getMimeType();

    InputStream getFileStream() throws WebDavOperationNotSupportedException;

    int getSize();

    void setInputStream(InputStream inputStream, int length, String contentType, String characterEncoding)
            throws WebDavResourceLockedException, WebDavOperationNotSupportedException,
            WebDavInsufficientPrivilegesException;
}
