// Stand-in for the WebDAV server library's provider interface (outside product, not available): the
// application hands out the passport of a request and the resource at a path.
package com.lansadex.webdav.server;

import com.lansadex.webdav.error.WebDavAuthenticationFailedException;
import com.lansadex.webdav.error.WebDavIllegalValueException;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceNotFoundException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface IServerObjectVendor
{
    IWebDavPassport getWebDavPassport(HttpSession session, String username, String password, String servletPath,
            Locale locale, String requestPath, HttpServletRequest request, HttpServletResponse response)
            throws WebDavAuthenticationFailedException, WebDavIllegalValueException,
            WebDavOperationNotSupportedException;

    IWebDavResource getWebDavResource(String path, String servletPath, String lockToken, IWebDavPassport passport)
            throws WebDavResourceNotFoundException, WebDavInsufficientPrivilegesException,
            WebDavIllegalValueException, WebDavOperationNotSupportedException;
}
