// Stand-in for the WebDAV server library's passport interface (outside product, not available): the
// identity the application gives a request.
package com.lansadex.webdav.server;

import java.util.Locale;

import javax.servlet.http.HttpSession;

public interface IWebDavPassport
{
    HttpSession getSession();

    Locale getLocale();
}
