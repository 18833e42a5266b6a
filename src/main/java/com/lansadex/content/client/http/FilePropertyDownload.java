/*
 * Streams one file property from an editor client's pending content item edits back to the browser
 * as a download. The request path carries the client id and the property position as its first two
 * segments. doGet looks up the ContentItemEditorClient by id and takes the FileProperty at that
 * position. It sets download headers and copies the content into the response stream. Any failure
 * is written as plain text into the same stream, and closing the stream is attempted on every
 * path.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.util.DataBytes;
import com.lansadex.util.http.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilePropertyDownload extends HttpServlet
{
    public FilePropertyDownload()
    {
    }

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        ServletOutputStream out = null;
        try {
            out = response.getOutputStream();
            String pathInfo = request.getPathInfo();

            // The search starts at index 1 to skip the leading slash, so for "/abc/3/x" startIndex
            // is 4 and clientId is "abc"; with no second slash, substring throws and the generic
            // catch below reports it.
            int startIndex = pathInfo.indexOf('/', 1);
            String clientId = pathInfo.substring(1, startIndex);
            if (clientId == null)
                return;
            ContentItemEditorClient client = (ContentItemEditorClient)Client.get(clientId);

            // what file property is this?
            int endIndex = pathInfo.indexOf('/', startIndex + 1);
            // A slash is needed after the position too: "/abc/3/x" gives endIndex 6 and pos 3,
            // while "/abc/3" gives endIndex -1 and substring throws.
            int pos = Integer.parseInt(pathInfo.substring(startIndex + 1, endIndex));
            ContentItemEdits.Property property = client.getContentItemEditsProperty(pos);
            ContentItemEdits.FileProperty fileProperty = (ContentItemEdits.FileProperty)property.value;

            // In-memory bytes win when set; otherwise the stored FilePropertyValue is sent.
            FilePropertyValue contents = (fileProperty.bytes != null)
                                         ? fileProperty.bytes
                                         : fileProperty.filePropertyValue;

            // We encode the filename for IE
            String userAgent = request.getHeader("User-Agent");
            String fileName = fileProperty.name;
            // Only user agents that PortalPage.isIE accepts get a UTF-8 encoded name; if the
            // charset is rejected, the raw name is kept.
            if (PortalPage.isIE(userAgent))
            {
                String charSet = "UTF-8";
                try
                {
					fileName = HttpUtil.encode(fileProperty.name, charSet);
                }
                catch (UnsupportedEncodingException uee)
                {
                    // if we can't encode the filename, just continue with what we have
                }
            }

            response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "");
            // tells Portal that we're serving the stream
            response.setHeader("PTGW-Streaming", "Yes");
            // Portal specific MIME type to permit file downloading.
            response.setContentType("application/x-lansadex-download;");
            response.setContentLength((int)contents.getSize());
            DataBytes.copy(contents, out);
            out.flush();
        } catch (IOException ioe) {
            // Any bytes already copied stay in the stream, so this error text can follow part of
            // the file.
            try {
                out.println("An unexpected error has occurred");
                out.println("Error getting output stream");
                out.println("Error description: " + ioe);
            } catch (Exception e) {
                // in case Content browser client closes connection
            }
        } catch (Exception e) {
            try {
                out.println("An unexpected error has occurred");
                out.println("Error description: " + e);
            } catch (Exception e2) {
                // in case Content browser client closes connection
            }
        } finally {
            // out is still null if getOutputStream failed; the resulting exception is swallowed
            // here, just as one from a closed connection would be.
            try {
                out.close();
            } catch (Exception e) {
                // in case Content browser client closes connection
            }
        }
    }
}
