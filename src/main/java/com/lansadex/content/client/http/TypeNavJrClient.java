/*
 * A junior navigator client whose factory differs from the base NavigatorJrClientFactory only in
 * the navigator preferences it returns.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.Session;
import com.lansadex.content.data.error.DataException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TypeNavJrClient extends NavigatorJrClient {

    private TypeNavJrClient(Session session, String rootId, NavigatorPrefs prefs)
            throws DataException {
        super(session, rootId, prefs);
    }

    public static NavigatorJrPage getNavigatorJrPage(
            HttpServletRequest request, HttpServletResponse response) {
        // A new factory is built on every call rather than shared through a static field.
        return (NavigatorJrPage)PortalClient.getHttpPage(
                new TypeNavJrFactory(), request, response);
    }

    protected static class TypeNavJrFactory extends NavigatorJrClientFactory {

        public NavigatorPrefs getNavigatorPrefs() {
            // The preferences start from NavigatorPrefs defaults, and only showCategory is
            // changed.
            NavigatorPrefs prefs = new NavigatorPrefs();
            prefs.showCategory = 5;
            return prefs;
        }
    }
}
