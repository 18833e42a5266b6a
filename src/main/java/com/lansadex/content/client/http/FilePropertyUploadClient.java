/*
 * Replaces one file or image property in an editor client's pending content item edits with an
 * uploaded file. The factory builds a client only for GET requests that carry cicid and ppos. At
 * construction the client captures the current value, file name, property type name and item name
 * at that position. updatePage copies the names into a FilePropertyUploadPage. saveFile then reads
 * the request body as a file or an image, according to the property type, and writes a new
 * Property back at the same position.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.ContentItemEdits;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilePropertyUploadClient extends UploadClient
{
    /**
     * fileName is not declared here, so it comes from UploadClient. When the property has no value
     * yet, fileProperty stays null and fileName starts as "".
     */
    private FilePropertyUploadClient(ContentItemEditorClient editor, int position)
        throws DataException
    {
        super(editor.getSession());

        this.editor = editor;
        this.position = position;
        ContentItemEdits.Property p = editor.getContentItemEditsProperty(position);
        if (p.value != null)
        {
            this.fileProperty = (ContentItemEdits.FileProperty)p.value;
            this.fileName = this.fileProperty.name;
        }
        else
        {
            this.fileProperty = null;
            this.fileName = "";
        }
        this.propertyName = editor.getContentItemEditsPropertyType(position).name;
        this.itemName = editor.getContentItemName(position);
    }

    public static FilePropertyUploadPage getFilePropertyUploadPage(HttpServletRequest request,
                                                                   HttpServletResponse response)
    {
        return (FilePropertyUploadPage)PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * If the base class rejects the page, false is returned and the current page field is left
     * unchanged.
     */
    protected boolean updatePage()
    {
        FilePropertyUploadPage filePropertyUploadPage = new FilePropertyUploadPage(this);

        if (!super.updatePage(filePropertyUploadPage))
            return false;

        filePropertyUploadPage.propertyName = this.propertyName;
        filePropertyUploadPage.itemName = this.itemName;

        page = filePropertyUploadPage;
        return true;
    }

    protected void saveFile(HttpServletRequest request)
        throws SocketException, IOException, DataException
    {
        // The type string chooses how the body is read: "type.file" and "type.image" are handled,
        // and anything else throws a RuntimeException before the edits are touched.
        String type = (String)editor.getContentItemEditsPropertyType(position).type;
        Object property;
        if (type.equals("type.file"))
        {
            FilePropertyValue value = readFile(request);
            property = new ContentItemEdits.FileProperty(fileName, value);
        }
        else if (type.equals("type.image"))
        {
            ImagePropertyValue value = readImage(request);
            String width = "";
            String height = "";
            // A -1 dimension means the upload's size is unknown. A 640x480 upload gives "640" and
            // "480". Otherwise the previous value's width and height strings are reused, and with
            // no previous value both stay "".
            if (value.getWidth() != -1 && value.getHeight() != -1)
            {
                width = Integer.toString(value.getWidth());
                height = Integer.toString(value.getHeight());
            }
            else if (fileProperty != null)
            {
                // The previous value is cast to ImageProperty here, so an image position is
                // expected to hold one.
                width = ((ContentItemEdits.ImageProperty)fileProperty).width;
                height = ((ContentItemEdits.ImageProperty)fileProperty).height;
            }
            ContentItemEdits.ImageProperty imageProperty = new ContentItemEdits.ImageProperty(fileName, value, width, height);
            // The flag is set on image uploads only; file uploads build a plain FileProperty.
            imageProperty.newFileUpload = true;
            property = imageProperty;
        }
        else
        {
            throw new RuntimeException("Unexpected property type: " + type);
        }
        // The new Property overwrites the one at the captured position in the editor client's
        // edits.
        editor.setContentItemEditsProperty(new ContentItemEdits.Property(property), position);
    }

    private ContentItemEditorClient editor = null;
    private int position;
    private ContentItemEdits.FileProperty fileProperty;
    private String propertyName;
    private String itemName;
    /**
     * One shared factory serves every request that goes through getFilePropertyUploadPage.
     */
    private static final FileUploadClientFactory factory = new FileUploadClientFactory();

    protected static class FileUploadClientFactory extends PortalClient.PortalClientFactory
    {
        public HttpPage createHttpPage(String _text)
        {
            return new FilePropertyUploadPage(_text);
        }

        /**
         * Returns null unless the request is a GET with a cicid parameter. A missing or
         * non-numeric ppos makes parseInt throw NumberFormatException.
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException,
                   ContentSecurityException
        {
            FilePropertyUploadClient client = null;

            String cicid = request.getParameter("cicid");
            if (cicid != null && request.getMethod().equals("GET"))
            {
                int ppos = Integer.parseInt(request.getParameter("ppos"));
                ContentItemEditorClient ciEditClient =
                    (ContentItemEditorClient)Client.get(cicid);
                client = new FilePropertyUploadClient(ciEditClient, ppos);
            }
            return client;
        }

        public boolean forceRefresh()
        {
            return true;
        }
    }
}
