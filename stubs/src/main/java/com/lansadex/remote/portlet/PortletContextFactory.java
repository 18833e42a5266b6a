// Stand-in for the portal's portlet request library (outside product, not available): the portlet
// context of a request, read from the headers the portal would add (X-Portal-*; names and defaults
// in portlet.properties beside this class). The defaults make a request without them one for portal
// user 1, the administrator. Settings are kept by the in-memory portal of com.lansadex.remote.prc.
package com.lansadex.remote.portlet;

import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.Portal;
import com.lansadex.remote.prc.RemoteSessionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletContextFactory
{
    private static final Properties defaults = new Properties();

    static
    {
        try (InputStream in = PortletContextFactory.class.getResourceAsStream("portlet.properties"))
        {
            defaults.load(in);
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static IPortletContext createPortletContext(HttpServletRequest request, HttpServletResponse response)
    {
        return new Context(request);
    }

    private static class Context implements IPortletContext, IPortletRequest, IPortletResponse, IPortletUser
    {
        private final HttpServletRequest request;
        private final int userId;

        Context(HttpServletRequest request)
        {
            this.request = request;
            userId = Integer.parseInt(value("X-Portal-User-Id", "userId"));
        }

        private String value(String header, String key)
        {
            String value = request.getHeader(header);
            return value != null ? value.trim() : defaults.getProperty(key, "").trim();
        }

        /** The URI, resolved against the web application's root URL. */
        private URL url(String header, String key) throws MalformedURLException
        {
            URL root = new URL(new URL(request.getRequestURL().toString()), request.getContextPath() + "/");
            return new URL(root, value(header, key));
        }

        private URL uri(String header, String key)
        {
            try
            {
                return url(header, key);
            }
            catch (MalformedURLException e)
            {
                throw new IllegalArgumentException(header, e);
            }
        }

        public IPortletRequest getRequest()
        {
            return this;
        }

        public IPortletResponse getResponse()
        {
            return this;
        }

        public IPortletUser getUser()
        {
            return this;
        }

        public IRemoteSession getRemotePortalSession() throws NotInRequestException, MalformedURLException
        {
            String loginToken = getLoginToken();
            if (loginToken == null)
                throw new NotInRequestException("No login token for portal user " + userId);
            return RemoteSessionFactory.getTokenContext(url("X-Portal-Remote-API-Endpoint", "remoteAPIEndpoint"), loginToken);
        }

        public int getUserID()
        {
            return userId;
        }

        public String getUserName()
        {
            String name = request.getHeader("X-Portal-User-Name");
            if (name == null)
                name = Portal.userName(userId);
            if (name == null)
                throw new IllegalStateException("Portal user " + userId + " is unknown and X-Portal-User-Name is not sent");
            return name;
        }

        public Enumeration getActivityRights()
        {
            String rights = request.getHeader("X-Portal-Activity-Rights");
            if (rights == null)
                return Collections.enumeration(Portal.activityRights(userId));
            return Collections.enumeration(rights.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(rights.trim().split("\\s*,\\s*")));
        }

        public boolean isGatewayed()
        {
            return Boolean.parseBoolean(value("X-Portal-Gatewayed", "gatewayed"));
        }

        public URL getImageServerURI()
        {
            return uri("X-Portal-Image-Server-URI", "imageServerURI");
        }

        public URL getStylesheetURI()
        {
            return uri("X-Portal-Stylesheet-URI", "stylesheetURI");
        }

        public URL getReturnURI()
        {
            return uri("X-Portal-Return-URI", "returnURI");
        }

        public URL getRemoteAPIEndpoint()
        {
            return uri("X-Portal-Remote-API-Endpoint", "remoteAPIEndpoint");
        }

        public String getLoginToken()
        {
            String token = request.getHeader("X-Portal-Login-Token");
            if (token == null && Portal.userName(userId) != null)
                token = Portal.loginToken(userId);
            return token;
        }

        public int getPortletID()
        {
            return Integer.parseInt(value("X-Portal-Portlet-Id", "portletId"));
        }

        public int getCommunityID()
        {
            return Integer.parseInt(value("X-Portal-Community-Id", "communityId"));
        }

        public int getPageID() throws NotInRequestException
        {
            String pageId = value("X-Portal-Page-Id", "pageId");
            if (pageId.isEmpty())
                throw new NotInRequestException("No page id in the request");
            return Integer.parseInt(pageId);
        }

        /** The settings kept for the type, with those sent in its X-Portal-Settings-* header over them. */
        public Map getSettingCollection(SettingType type)
        {
            Map<String, String> settings = new HashMap<>(kept(type));
            String sent = request.getHeader("X-Portal-Settings-" + type);
            if (sent != null)
            {
                for (String pair : sent.split("&"))
                {
                    int equals = pair.indexOf('=');
                    if (equals > 0)
                        settings.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
            return settings;
        }

        private static String decode(String text)
        {
            try
            {
                return URLDecoder.decode(text.trim(), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public String getSettingValue(SettingType type, String name)
        {
            return (String)getSettingCollection(type).get(name);
        }

        public void setSettingValue(SettingType type, String name, String value)
        {
            if (value == null)
                kept(type).remove(name);
            else
                kept(type).put(name, value);
        }

        public void removeSettingValue(SettingType type, String name)
        {
            kept(type).remove(name);
        }

        private Map<String, String> kept(SettingType type)
        {
            switch (type)
            {
                case Admin:
                    return Portal.settings("admin", getPortletID());
                case CommunityPortlet:
                    return Portal.settings("community", getCommunityID(), getPortletID());
                case Portlet:
                    return Portal.settings("portlet", userId, getPortletID());
                default:
                    return Portal.settings("user", userId);
            }
        }
    }
}
