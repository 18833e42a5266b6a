/*
 * Navigator client for enumerations. It differs from NavigatorJrClient only in the preferences its
 * factory supplies. getNavigatorJrPage makes a new factory on each call and passes it to
 * PortalClient.getHttpPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.Session;
import com.lansadex.content.data.error.DataException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EnumNavJrClient
 * Client for the enumerations navigator
 */
public class EnumNavJrClient extends NavigatorJrClient
{

    private EnumNavJrClient(Session session, String startFolderId, NavigatorPrefs prefs)
        throws DataException
    {
      super(session, startFolderId, prefs);

    }
    
    public static NavigatorJrPage getNavigatorJrPage(HttpServletRequest request,
                                                    HttpServletResponse response) {
         return  (NavigatorJrPage)PortalClient.getHttpPage(new EnumNavJrFactory(), request, response);
  
    }
                                                          
    protected static class EnumNavJrFactory extends NavigatorJrClientFactory
    {
        /**
         * Returns new default preferences with only showCategory changed, to 17.
         */
        public NavigatorPrefs getNavigatorPrefs()
         {
            NavigatorPrefs prefs = new NavigatorPrefs();
            prefs.showCategory = 17;
            return prefs;  
         }    
    }
 
}
