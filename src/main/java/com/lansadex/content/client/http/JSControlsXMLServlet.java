package com.lansadex.content.client.http;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.JSControlsClient;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The XML side-channel of the DHTML controls (ptui/...?cid=&objName=, see JSControlsBase.ActionGenerator):
 * the client named by "cid" runs the control's actions and answers with the control's XML update.
 */
public class JSControlsXMLServlet extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Must run before "cid" and "objName" are read, so they decode as UTF-8.
        // UnsupportedEncodingException is an IOException, which doGet declares.
        request.setCharacterEncoding("UTF-8");
        String xml;
        try {
            Client client = Client.get(HttpClient.getClientId(request));
            // Only a JSControlsClient can answer XML actions; any other kind of client gets a 400.
            if (!(client instanceof JSControlsClient)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            xml = ((JSControlsClient) client).executeXMLActions(request, response, request.getParameter("objName"));
        } catch (DoesNotExistException e) {
            // A "cid" naming no live client gets a 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (DataException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        // A null result is sent as an empty body, still typed as XML.
        response.getWriter().write(xml == null ? "" : xml);
    }
}
