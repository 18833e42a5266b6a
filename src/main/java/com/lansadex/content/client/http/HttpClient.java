package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Client of one browser window. A view asks getHttpPage for its page; the client named by the
 * "cid" parameter, or a new one from the factory, reads the request (updateState), runs the
 * action named by "aid" (executeActions) and builds the page (updatePage). The request that opens
 * a client only builds its page: its form comes back on the later requests. A new pop-up's
 * opening request ("newPopUp") is read too, as its link carries the state it opens with.
 */
public abstract class HttpClient extends Client
{
    protected HttpClient(Application application)
    {
        super(application);
    }

    protected HttpClient(Application application, long timeoutMillis)
    {
        super(application, timeoutMillis);
    }

    /**
     * Errors become a message page: the exception's own text when it has one for the user, else
     * the general failure text. Returns null when the client was closed without a page.
     */
    public static HttpPage getHttpPage(HttpClientFactory factory,
        HttpServletRequest request, HttpServletResponse response)
    {
        // This runs before any parameter, "cid" included, is read, so every parameter is decoded
        // as UTF-8.
        initializePage(request, response);
        try
        {
            HttpClient client = null;
            String clientId = factory.getClientId(request);
            if (clientId != null)
            {
                try
                {
                    client = (HttpClient) Client.get(clientId);
                }
                catch (DoesNotExistException e)
                {
                    // With forceRefresh, a "cid" naming no live client falls through to a new
                    // client. Otherwise the exception is rethrown.
                    if (!factory.forceRefresh())
                        throw e;
                }
            }
            if (client == null)
            {
                client = factory.createHttpClient(request, response);
                // A null client from the factory means no page, so getHttpPage returns null.
                if (client == null)
                    return null;
            }
            return client.processRequest(request, response);
        }
        catch (ContentException e)
        {
            return factory.createHttpPage(e.hasUserMessage() ? e.getMessage() : StringResource.get("HttpClientGeneralFailure"));
        }
        catch (ContentRuntimeException e)
        {
            return factory.createHttpPage(e.hasUserMessage() ? e.getMessage() : StringResource.get("HttpClientGeneralFailure"));
        }
    }

    /**
     * Must run before any parameter is read, so that parameters are decoded as UTF-8.
     */
    public static void initializePage(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            request.setCharacterEncoding("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ContentRuntimeException(e);
        }
        catch (NoSuchMethodError e)
        {
            isServlet22 = true;
        }
        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * executeActions returns false when the client should close without displaying a page.
     */
    protected HttpPage processRequest(HttpServletRequest request, HttpServletResponse response)
        throws DataException
    {
        // A client's first request only builds its page. A new pop-up's first request is read but
        // runs no action, because opened is still false. A closing client (updateState false) runs
        // no action.
        if ((opened || getBooleanParameter(request, "newPopUp")) && updateState(request, response))
        {
            if (opened && !executeActions(request, response))
            {
                // The client is closed before null is returned, so it does not stay alive without
                // a page.
                close();
                return null;
            }
        }
        // This is set before updatePage, so the next request is read even if building this page
        // throws.
        opened = true;
        updatePage();
        return page;
    }

    protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
    {
        // A closing client reads no more requests.
        return !isClosing;
    }

    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
    {
        return true;
    }

    protected abstract boolean updatePage();

    /**
     * Copies the ids, the message and the closing state to the page; the message is not cleared.
     */
    protected boolean updatePage(HttpPage page)
    {
        page.clientId = getId();
        page.sessionId = session.getId();
        // The message is not cleared here. It stays on every later page until the client resets
        // it.
        page.message = message;
        page.messageType = messageType;
        page.closeNow = isClosing;
        return true;
    }

    protected void closeClient(String clientId)
    {
        Client.close(clientId);
    }

    public static String getClientId(HttpServletRequest request)
    {
        return request.getParameter("cid");
    }

    /**
     * Returns -1 when there is no action: 0 is an action of its own (close) in several clients.
     */
    public static int getActionId(HttpServletRequest request)
    {
        // A missing or non-numeric "aid" gives -1. For example, "abc" gives -1 and " 3 " gives 3.
        return getIntParameter(request, "aid", -1);
    }

    public static String getParameter(HttpServletRequest request, String name)
    {
        return request.getParameter(name);
    }

    public static String getStringParameter(HttpServletRequest request, String name)
    {
        return request.getParameter(name);
    }

    public static int getIntParameter(HttpServletRequest request, String name)
    {
        return getIntParameter(request, name, -1);
    }

    public static int getIntParameter(HttpServletRequest request, String name, int def)
    {
        String value = request.getParameter(name);
        if (value == null)
            return def;
        try
        {
            // Surrounding spaces are trimmed. Values outside the int range also give def.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static boolean getBooleanParameter(HttpServletRequest request, String name)
    {
        return getBooleanParameter(request, name, false);
    }

    /**
     * "true" in any case, or "on" from a checkbox, gives true.
     */
    public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean def)
    {
        String value = request.getParameter(name);
        if (value == null)
            return def;
        // Any other present value, including "", gives false; def is used only when the parameter
        // is missing.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
    }

    /**
     * Empty tokens are dropped; null gives an empty list.
     */
    public static ArrayList split(String s, char separator)
    {
        ArrayList list = new ArrayList();
        if (s == null)
            return list;
        // StringTokenizer skips empty tokens, so "a,,b," gives [a, b].
        StringTokenizer tokens = new StringTokenizer(s, String.valueOf(separator));
        while (tokens.hasMoreTokens())
            list.add(tokens.nextToken());
        return list;
    }

    /** Never null; reset with the literal "", which some clients test by reference. */
    protected String message = "";
    /** 0 confirmation or none, 1 error, 2 warning, 3 information. */
    protected int messageType = 1;
    protected HttpPage page;
    private boolean opened;
    /**
     * The flag is static, so it is shared by every client. Once set, it is never reset.
     */
    protected static boolean isServlet22 = false;

    public abstract static class HttpClientFactory
    {
        public abstract HttpPage createHttpPage(String message);

        /**
         * May return null when no page is to be shown.
         */
        public abstract HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException;

        public Session getSession(HttpServletRequest request, HttpServletResponse response)
            throws ContentException
        {
            return Session.get(getRequestParameter(request, "sid"));
        }

        /**
         * True: a "cid" naming no live client gets a new client instead of an error page.
         */
        public boolean forceRefresh()
        {
            return true;
        }

        public String getRequestParameter(HttpServletRequest request, String name)
        {
            return request.getParameter(name);
        }

        public String getClientId(HttpServletRequest request)
        {
            // Reads through getRequestParameter, so a factory overriding that method also changes
            // where "cid" comes from. The static HttpClient.getClientId reads the request
            // directly.
            return getRequestParameter(request, "cid");
        }
    }
}
