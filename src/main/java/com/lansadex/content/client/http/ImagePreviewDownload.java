package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ImagePropertyValue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The preview of an image item on the navigator page (NavigatorClient.getPreviewImageInfo):
 * GET ImagePreviewDownload/<item UUID> streams the item's image, its first property, read in the
 * content session the portal log-in bound to the browser's HttpSession ("sid").
 */
public class ImagePreviewDownload extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        HttpSession httpSession = request.getSession(false);
        Object sid = (httpSession == null) ? null : httpSession.getAttribute("sid");
        String uuid = (request.getPathInfo() == null) ? "" : request.getPathInfo().substring(1);
        Object image = null;
        if (sid != null && uuid.length() != 0) {
            try {
                ContentItem item = (ContentItem) Session.get(sid.toString()).getSite().getUniqueObject(uuid);
                image = item.getPropertyValue(0);
            } catch (ContentException e) {
                image = null;
            } catch (ContentRuntimeException e) {
                image = null;
            } catch (ClassCastException e) {
                image = null;
            }
        }
        if (!(image instanceof ImagePropertyValue)) {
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
            throw new IOException(e);
        }
    }
}
