package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.remote.portlet.IPortletUser;
import com.lansadex.remote.portlet.PortletContextFactory;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The preview of an image item on the navigator page (NavigatorClient.getPreviewImageInfo):
 * GET ImagePreviewDownload/<item UUID> streams the item's image, its first property, read in a
 * content session of the request's portal user, logged in as the portal clients log in and ended
 * once the image is sent: the URL names no client whose session could be used.
 */
public class ImagePreviewDownload extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Path info starts with "/", which is dropped, so "/abc" gives "abc". A missing path or a
        // bare "/" gives "" and so a 404.
        String uuid = (request.getPathInfo() == null) ? "" : request.getPathInfo().substring(1);
        Object image = null;
        Session session = null;
        if (uuid.length() != 0) {
            try {
                IPortletUser user = PortletContextFactory.createPortletContext(request, response).getUser();
                // A content session starts here. It is ended on both later paths: the 404 branch
                // and the finally block.
                session = User.login(user.getUserID(), user.getUserName());
                ContentItem item = (ContentItem) session.getSite().getUniqueObject(uuid);
                image = item.getPropertyValue(0);
            } catch (ContentException e) {
                image = null;
            } catch (ContentRuntimeException e) {
                image = null;
            } catch (ClassCastException e) {
                image = null;
            }
        }
        // A first property that is not an image also gets a 404.
        if (!(image instanceof ImagePropertyValue)) {
            if (session != null) session.end();
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ImagePropertyValue value = (ImagePropertyValue) image;
        String type = getServletContext().getMimeType(value.getName());
        response.setContentType((type == null) ? "application/octet-stream" : type);
        response.setContentLength((int) value.getSize());
        try {
            value.getContents(response.getOutputStream());
        } catch (ContentException e) {
            // The ContentException becomes the cause of an IOException, the only checked exception
            // doGet may throw.
            throw new IOException(e);
        } finally {
            // Session is never null here, since an ImagePropertyValue can only be reached after
            // login.
            session.end();
        }
    }
}
