/*
 * Carries portlet editor display state (alignment, portal style, stylesheet map) from the portal
 * into editor pages and writes portlet settings back. The nested factory's initialize fills the
 * client's fields from the remote portal session, and updateState can then replace portalStyle
 * from a request parameter. updatePage copies the state into a PortletBasePage, keeping only
 * stylesheets for the current language. saveSettings writes settings through the portlet response
 * when the request belongs to the target portlet, and otherwise through the remote portlet
 * instance.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.templating.Templating;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.IPortletResponse;
import com.lansadex.remote.portlet.NotInRequestException;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.remote.portlet.SettingType;
import com.lansadex.remote.prc.Alignment;
import com.lansadex.remote.prc.IPortlet;
import com.lansadex.remote.prc.IPortletTemplate;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.NoSuchObjectException;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PortletBaseClient extends PortalClient
{
    /**
     * Assigned in the static initializer at the end of the class.
     */
    private static final Log LOG;
    /**
     * Stylesheet entries whose keys end in a language suffix such as "-en.css"; stays null unless
     * the factory's initialize reached Templating.getStyleMap.
     */
    protected Properties styleMap = null;
    /**
     * Only Header alignment makes initialize read the portal style and saveSettings write it.
     */
    protected Alignment portletAlignment = Alignment.None;
    protected String portalStyle = null;

    public static final String PORTAL_STYLE_PREF = "Portal-Style";
    public static final String PACKAGE_PORTLET_CONFIG_UUID_PREF = "PCSPackagePortletConfigUUID";
    public static final String PORTLET_TYPE_PREF = "PCSPortletType";

    public PortletBaseClient(Application app)
                throws DataException
    {
        super(app);
    }

    public PortletBaseClient(Application app, long indexLatency)
            throws DataException
    {
        super(app, indexLatency);
    }

    /**
     * The portal style changes only when the "portalStyle" parameter is present, so a request
     * without it keeps the earlier value; nothing changes if the superclass rejects the request.
     */
    protected boolean updateState(HttpServletRequest req, HttpServletResponse res)
    {
        if(!super.updateState(req, res))
            return false;

        String tempPortalStyle = getStringParameter(req, "portalStyle");
        if(tempPortalStyle != null)
            this.portalStyle = tempPortalStyle;

        return true;
    }

    protected boolean updatePage(PortletBasePage page)
    {
        if(!super.updatePage(page))
            return false;

        page.portletAlignment = portletAlignment;
        page.portalStyle = portalStyle;
        
        // keep only the stylesheets for the current language, keyed without the language suffix
        Properties styleMap_i18n = new Properties();
        if(this.styleMap != null)
        {
            Enumeration keys = this.styleMap.keys();
            // With language "en" the suffix is "-en.css": key "Main-en.css" becomes "Main" with
            // its value unchanged, and keys for other languages such as "Main-fr.css" are dropped.
            String localeSuffix = "-" + StringResource.getContextLocale().getLanguage() + ".css";
            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String value = this.styleMap.getProperty(key);
                if(key.toLowerCase().endsWith(localeSuffix))
                {
                    // The index is found in the lowercased key and applied to the original key,
                    // which keeps the key's own case.
                    key = key.substring(0, key.toLowerCase().lastIndexOf(localeSuffix));
                    styleMap_i18n.setProperty(key, value);
                }
            }
        }
        // The page sees null both when there is no style map and when no entry matches the current
        // language.
        if(styleMap_i18n.size() == 0)
            styleMap_i18n = null;
        page.styleMap = styleMap_i18n;

        return true;
    }

    /**
     * Header alignment writes or removes the portal style; every call stamps "PCSLastModifiedDate"
     * with the current milliseconds and sets the type to "PublishedContent". communityId is used
     * only on the remote branch.
     */
    protected void saveSettings(HttpServletRequest request, HttpServletResponse response, SettingType settingType, int portletId, int communityId)
                    throws NotInRequestException, RemoteException, MalformedURLException
    {        
        IPortletContext psContext = PortletContextFactory.createPortletContext(request, response);
        if(psContext.getRequest().getPortletID() == portletId)
        {
            IPortletResponse presponse = psContext.getResponse();

            if(this.portletAlignment == Alignment.Header)
                setPortletSetting(presponse, PORTAL_STYLE_PREF, portalStyle, settingType);

            setPortletSetting(presponse, "PCSLastModifiedDate", String.valueOf(System.currentTimeMillis()), settingType);
            setPortletSetting(presponse, PORTLET_TYPE_PREF, "PublishedContent", settingType);
        }
        else
        {
            // The target is another portlet, so its settings are changed on a remote instance
            // fetched by id.
            IRemoteSession psSession = psContext.getRemotePortalSession();

            IPortlet portlet = psSession.getPortletManager().getPortletInstance(portletId);

            if(this.portletAlignment == Alignment.Header)
                setPortletSetting(portlet, PORTAL_STYLE_PREF, portalStyle, settingType, communityId);

            setPortletSetting(portlet, "PCSLastModifiedDate", String.valueOf(System.currentTimeMillis()), settingType, communityId);
            setPortletSetting(portlet, PORTLET_TYPE_PREF, "PublishedContent", settingType, communityId);

            // Writes the changes made to the remote instance; the response branch has no such
            // call.
            portlet.save();
        }
    }

    /**
     * A null or whitespace-only value removes the setting, so a blank portal style such as "  "
     * clears any stored value.
     */
    private static void setPortletSetting(IPortletResponse presponse, String settingName, String settingValue, SettingType settingLevel)
    {
        if(settingValue != null && !settingValue.trim().equals(""))
            presponse.setSettingValue(settingLevel, settingName, settingValue);
        else
            presponse.removeSettingValue(settingLevel, settingName);
    }

    /**
     * Admin settings ignore communityId; CommunityPortlet settings are keyed by it; any other
     * level throws ContentRuntimeException.
     */
    private static void setPortletSetting(IPortlet portlet, String settingName, String settingValue, SettingType settingLevel, int communityId)
                throws RemoteException, MalformedURLException
    {
        if(settingLevel == SettingType.Admin)
        {
            if(settingValue != null && !settingValue.trim().equals(""))
                portlet.addAdminSetting(settingName, settingValue);
            else
                portlet.removeAdminSetting(settingName);
        }
        else if(settingLevel == SettingType.CommunityPortlet)
        {
            if(settingValue != null && !settingValue.trim().equals(""))
                portlet.addCommunityPortletSetting(communityId, settingName, settingValue);
            else
                portlet.removeCommunityPortletSetting(communityId, settingName);
        }
        else
        {
            throw new ContentRuntimeException("Unexpected Setting Type");
        }
    }

    /**
     * Reads through the request when it belongs to portletId; otherwise reads from the remote
     * instance using the same level rules as the setter, so only Admin and CommunityPortlet are
     * accepted there.
     */
    public static String getPortletSetting(String settingName, SettingType settingType, int portletId, int communityId, IPortletRequest prequest, IRemoteSession rsession)
                    throws RemoteException, MalformedURLException
    {
        if(prequest.getPortletID() == portletId)
        {
            return prequest.getSettingValue(settingType, settingName);
        }
        else
        {
            IPortlet portlet = rsession.getPortletManager().getPortletInstance(portletId);
            if(settingType == SettingType.Admin)
                return portlet.getAdminSetting(settingName);
            else if(settingType == SettingType.CommunityPortlet)
                return portlet.getCommunityPortletSetting(communityId, settingName);
            else
                throw new ContentRuntimeException("Unexpected Setting Type");
        }
    }

    /**
     * Fills a client's portal-derived fields and resolves the configuration an administrator
     * attached to a portlet.
     */
    protected static abstract class PortletBaseClientFactory extends PortalClientFactory
    {
        public PortletBaseClientFactory()
        {
        }

        public PortletConfig getPortletTemplateConfig(int portletId, IPortletRequest prequest, IRemoteSession rsession, Session session)
                    throws DataException, RemoteException, MalformedURLException
        {
            // The configuration UUID is always read at Admin level, so community 0 is passed.
            String portletConfigUUID = getPortletSetting(PACKAGE_PORTLET_CONFIG_UUID_PREF, SettingType.Admin, portletId, 0, prequest, rsession);
            return getPortletTemplateConfig(portletConfigUUID, session);
        }

        public PortletConfig getPortletTemplateConfig(IPortletRequest prequest, Session session)
                    throws DataException
        {
            String portletConfigUUID = prequest.getSettingValue(SettingType.Admin, PACKAGE_PORTLET_CONFIG_UUID_PREF);
            return getPortletTemplateConfig(portletConfigUUID, session);
        }

        /**
         * A null or empty UUID returns null without a site lookup.
         */
        private PortletConfig getPortletTemplateConfig(String templateConfigUUID, Session session)
                throws DataException
        {
            PortletConfig portletTemplateConfig = null;
            if(templateConfigUUID != null && !templateConfigUUID.equals(""))
                portletTemplateConfig = (PortletConfig) session.getSite().getUniqueObject(templateConfigUUID);
            return (portletTemplateConfig);
        }

        /**
         * Prefers the alignment of the portal template named in the portlet's configuration. When
         * no configuration is found, or its lookup throws DataException, it uses the portlet
         * instance's alignment. A missing instance leaves None.
         */
        private Alignment getPortletAlignment(int portletId, IPortletRequest prequest, IRemoteSession rsession, Session session) throws RemoteException, MalformedURLException
        {
            Alignment portletAlignment = Alignment.None;
            PortletConfig portletConfig = null;
            try
            {
                portletConfig = getPortletTemplateConfig(portletId, prequest, rsession, session);
            }
            catch (DataException e) { }

            if(portletConfig != null)
            {
                IPortletTemplate pt = rsession.getPortletTemplateManager().getPortletTemplate(portletConfig.getPortletId().objectId);
                portletAlignment = pt.getAlignment();
            }
            else
            {
                try
                {
                    IPortlet portlet = rsession.getPortletManager().getPortletInstance(portletId);
                    portletAlignment = portlet.getAlignment();
                }
                catch (NoSuchObjectException e) { }
            }
            return portletAlignment;
        }

        /**
         * Reads the portal style at CommunityPortlet level for the given community.
         */
        public void initialize(PortletBaseClient client, IPortletContext portletContext, Session session, int portletId, int communityId)
                throws DataException
        {
            initialize(client, portletContext, session, portletId, communityId, SettingType.CommunityPortlet);
        }

        /**
         * Reads the portal style at Admin level, with community 0.
         */
        public void initialize(PortletBaseClient client, IPortletContext portletContext, Session session, int portletId)
                throws DataException
        {
            initialize(client, portletContext, session, portletId, 0, SettingType.Admin);
        }

        /**
         * Any exception is logged and swallowed, and fields already assigned are kept: if
         * getStyleMap throws, the alignment is set but styleMap keeps its previous value.
         */
        private void initialize(PortletBaseClient client, IPortletContext portletContext, Session session, int portletId, int communityId, SettingType settingType)
        {
            try
            {
                IRemoteSession rsession = portletContext.getRemotePortalSession();
                IPortletRequest prequest = portletContext.getRequest();

                client.portletAlignment = getPortletAlignment(portletId, prequest, rsession, session);
                client.styleMap = Templating.getStyleMap(prequest);

                // A portal style is read only for Header alignment; for other alignments
                // portalStyle keeps its earlier value.
                if(client.portletAlignment == Alignment.Header)
                    client.portalStyle = getPortletSetting(PORTAL_STYLE_PREF, settingType, portletId, communityId, prequest, rsession);
            }
            catch (Exception e)
            {
                LOG.error("Error accessing PTAPI EDK SOAP server to determine portlet orientation.  Portlet Editor will not display stylesheet options.", e);
            }
        }
    }

    static
    {
        LOG = LogFactory.getLog(PortletBaseClient.class);
    }
}
