package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.app.TemplateEditor;
import com.lansadex.content.app.TemplateEdits;
import com.lansadex.content.client.Client;
import com.lansadex.util.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A <b>TemplateDownload</b> object is used to download the text of the template being edited.
 * The response is sent with a download content type so the browser will treat it as a file
 * download.
 * 
 */

public class TemplateDownload extends HttpServlet
{
   /**
    * Initializes the servlet.
    */

   public void init(ServletConfig config)
      throws ServletException
   {
      super.init(config);
   }

   /**
    * Processes an <b>HTTP GET</b> request.
    * 
    * @param request
    *           The <b>HTTP</b> request object. This object must be an
    *           <b>HttpServletRequest</b>.
    * @param response
    *           The <b>HTTP</b> response object. This object must be an
    *           <b>HttpServletResponse</b>.
    */

   public void doGet(HttpServletRequest request,
                     HttpServletResponse response)
   {
      ServletOutputStream out = null;
      InputStream in = null;
      boolean reset = false;
      String defaultExtension = ContentSystem.getProperty("PublishingFileExtension");
      try
        {
          out = response.getOutputStream();
          String pathInfo = request.getPathInfo();
          // The path info is expected as "/<clientId>/<anything>": "/abc/Foo.html" gives "abc".
          // Without a second slash, substring throws, and the generic handler writes the error
          // text instead.
          int lastSlash = pathInfo.indexOf('/',1);
          String clientId = pathInfo.substring(1,lastSlash);
          if (clientId == null)
            return;
          // Get the client from the servlet path
          TemplateEditor editor = (TemplateEditor)((TemplateClient)Client.get(clientId)).getApplication();
          TemplateEdits edits = editor.getEdits();
          String name;
          if (edits.name == null || edits.name.trim().equals(""))
            {
              name = "Template";
            }
          else
            {
              // Clean up the file name to make sure that it is safe.
              name = cleanFileName(edits.name,request,response);
            }
          int lastDot = name.lastIndexOf('.');
          // The default extension is added only when the cleaned name has no dot at all, so "page"
          // gets it and "page.v2" does not.
          if (lastDot == -1)
            {
              name += defaultExtension;
            }
          byte[] bytes = null;
          try
            {
              bytes = edits.text.getBytes("UTF-8");
            }
          catch (UnsupportedEncodingException e)
            {
              ContentSystem.err.println("UTF-8 encoding failed in TemplateDownload servlet");
              e.printStackTrace(ContentSystem.err);
              bytes = edits.text.getBytes();
            }
          // Headers go out before any body bytes because the servlet response ignores header
          // changes once it is committed.
          response.setHeader("PTGW-Streaming","Yes");
          response.setContentType("application/x-lansadex-download");
          // The length is in bytes, not characters; a non-ASCII character adds more than one byte.
          response.setContentLength(bytes.length);
          // The name is placed unquoted in this header, which is why cleanFileName rewrites it
          // first.
          response.setHeader("Content-Disposition","attachment; filename=" + name + ";");
          out.write(bytes,0,bytes.length);
          out.flush();
        }
      catch (IOException e)
        {
          try
            {
              // Error text goes into the same stream the file was meant for; failures while
              // writing it are ignored.
              out.println("An unexpected error has occurred");
              out.println("Error getting output stream");
              out.println("Error description: " + e);
            }
          catch (Exception f)
            {
            }
        }
      catch (Exception e)
        {
          try
            {
              out.println("An unexpected error has occurred");
              out.println("Error description: " + e);
            }
          catch (Exception f)
            {
            }
        }
      finally
        {
          try
            {
              if (reset)
                in.reset();
            }
          catch (IOException e)
            {
            }
          try
            {
              // The stream is closed on every path, including after a written error.
              out.close();
            }
          catch (Exception f)
            {
            }
        }
   }

   private String cleanFileName(String name,
                                HttpServletRequest request,
                                HttpServletResponse response)
   {
      // We need to make sure this is a safe file name
      // We check the browser that we are currently using
      // and switch on it
      String userAgent = request.getHeader("User-Agent");
      if (PortalPage.isIE(userAgent))
        {
          // Use http util encoding if we know it is IE

          String charSet = "UTF-8";

          try
            {
              // On a UTF-8 encoding failure the name is returned unchanged.
              name = HttpUtil.encode(name,charSet);
            }
          catch (UnsupportedEncodingException e)
            {
              // Leave the name unencoded
            }
          return name;
        }
      else
        {
          // replace all of the unsafe characters for other browsers
          StringBuffer buf = new StringBuffer(name);
          // Each listed character becomes '_' and the length stays the same: "a/b?.txt" becomes
          // "a_b_.txt". CR and LF must not reach the response header.
          for (int i = 0; i < buf.length(); i++)
            {
              switch (buf.charAt(i))
                {
                case ':':
                case '/':
                case '<':
                case '>':
                case '|':
                case '"':
                case '*':
                case '?':
                case '\\':
                case '\r':
                case '\n':
                  buf.setCharAt(i,'_');
                }
            }
          return buf.toString();
        }
   }
}
