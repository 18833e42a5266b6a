/*
 * Answers a GET request by copying one file property of an open content item editor into a new
 * temporary content item under the site's system root. It then records a WebEditSession that ties
 * that copy to the original item and writes a WebDAV auth token id back as the response body. The
 * editor is looked up by the client id from the request. The "pi" parameter picks the property and
 * the item.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.service.webdav.WebDavAuthToken;
import com.lansadex.content.service.webdav.WebEditSession;
import com.lansadex.util.file.TempFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TempClientServlet extends HttpServlet {
    public TempClientServlet() {        
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Generates a name for a temp content item from the current time
     * and a random suffix.
     */
    public static String generateUniqueTempContentItemName() {
        // The suffix is a random number from 0 to 98 with no padding. For example, time 1000 and a
        // draw of 7 give "Temp10007".
        return "Temp" + String.valueOf(System.currentTimeMillis()) + String.valueOf(random.nextInt(99));
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            response.setDateHeader("Expires", 0);

            String clientId = HttpClient.getClientId(request);
            // Without "pi", property index 0 is used.
            int propertyIndex = HttpClient.getIntParameter(request, "pi", 0);

            // An empty or missing client id is answered with status 401 before any lookup.
            if (clientId == null || clientId.length() == 0) {
                response.sendError(401);
                return;
            }

            // get the application for the user
            Application application = null;
            ContentItemPortalClient editor = null;
            try {
                editor = (ContentItemPortalClient) Client.get(clientId);

                if (clientId != null) {
                    application = editor.getApplication();
                }
            }
            catch (DoesNotExistException dne) {
                application = null;
            }

            // An unknown client id is answered with 404.
            if (application == null) {
                response.sendError(404);
                return;
            }

            ContentItemEdits.FileProperty property = (ContentItemEdits.FileProperty) editor.getContentItemEditsProperty(propertyIndex).value;

            ContentItem tempFileItem = createTempFileContentItem(property);

            ContentItem contentItem = editor.getContentItem(propertyIndex);
            // The path stays empty when the item has no container. Missing modified or created
            // dates are replaced with the current time.
            String path = "";
            if (contentItem.getContainer() != null) {
                path = contentItem.getContainer().getPathName("/");
            }
            Date modifiedDate = (contentItem.getModifiedDate() != null) ? contentItem.getModifiedDate() : new Date();
            Date createdDate = (contentItem.getCreatedDate() != null) ? contentItem.getCreatedDate() : new Date();

            // Links the client id, the temp item, the property index and name, the folder path,
            // the user's login name, the original item's UUID and its dates.
            WebEditSession webEditSession = new WebEditSession(
                clientId, 
                tempFileItem.getUUID(), 
                propertyIndex, 
                property.name, 
                path,
                application.getSession().getUser().getAccount().getLoginName(),
                contentItem.getUUID(),
                modifiedDate,
                createdDate);

            WebDavAuthToken authTokenSession = new WebDavAuthToken(webEditSession.getId());

            // The token id is the whole response body.
            PrintWriter pw = response.getWriter();
            pw.write(authTokenSession.getAuthTokenId());
            pw.close();
            response.setStatus(200);
        }
        catch (Throwable t) {
            // Any failure is logged and rethrown wrapped in a ServletException.
            log.error("Error retrieving auth token", t);
            throw new ServletException(t);
        }
    }

    /**
     * Creates a TempFile with the contents of the FileProperty, then creates
     * a ContentItem from this TempFile under the site's system root and returns it.
     */
    public static ContentItem createTempFileContentItem(ContentItemEdits.FileProperty property) throws DataException, IOException {

        // Uses the property's bytes when present, otherwise its stored file property value.
        FilePropertyValue bytes = (property.bytes == null) ? property.filePropertyValue : property.bytes;
        InputStream is = null;
        try {
            is = bytes.openInputStream();

            TempFile tempFile = DataAccess.getSite().createTempFile(is);

            DataAccessHelper daHelper = new DataAccessHelper(DataAccess.getSite());
            ContentItem tempFileItem = daHelper.makeFileItem(generateUniqueTempContentItemName(), DataAccess.getSite().getSystemRoot(), tempFile);

            return tempFileItem;
        }
        finally {
            // The stream is closed whether creation succeeds or throws. An IOException from close
            // is ignored so it cannot replace the result or the original exception.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }

    private static Log log = LogFactory.getLog(TempClientServlet.class);
    /**
     * A single Random is shared by all calls that generate names.
     */
    private static Random random = new Random();

}
