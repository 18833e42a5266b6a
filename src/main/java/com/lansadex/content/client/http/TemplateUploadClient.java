/*
 * Lets a user upload a text file as the new source of a template that another client is already
 * editing. The factory finds that client by the tcid request parameter and shares its
 * TemplateEditor. saveFile writes the uploaded text into the editor's edits and then tries to
 * compile it. updatePage gives a TemplateUploadPage the template name and a flag for whether any
 * text exists. Request parsing, error messages and closing are inherited from UploadClient.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.TemplateEditor;
import com.lansadex.content.app.TemplateEdits;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateUploadClient extends UploadClient{
    private TemplateUploadClient(TemplateEditor editor) 
            throws DataException{
        // The session comes from the editor, so the upload runs in the same session as the client
        // that owns the editor.
        super(editor.getSession());
        this.editor = editor;
    }
    public static TemplateUploadPage getTemplateUploadPage(HttpServletRequest request, HttpServletResponse response){
        return (TemplateUploadPage)PortalClient.getHttpPage(factory,
                request, response);
    }

    protected void saveFile(HttpServletRequest request) 
            throws SocketException, IOException, ContentException{
        // The edits are fetched, changed and passed back through updateEdits, so the editor sees
        // the new text before compile runs.
        TemplateEdits edits = editor.getEdits();
        edits.text = readText(request);
        editor.updateEdits(edits);
        try{
            // A compile failure is ignored so that the text stays saved and the upload still
            // counts as done; executeActions sets uploaded only after this method returns
            // normally.
            editor.compile();
        } catch (ContentException e) {
            // compile errors are ignored here
        }
    }

    protected boolean updatePage(){
        TemplateUploadPage page = new TemplateUploadPage(this);
        if(!super.updatePage(page))
            return false;
        TemplateEdits edits = editor.getEdits();
        // hasText is true only when the text is neither null nor the empty string.
        page.hasText = (null == edits.text ? false : !(edits.text.equals("")));
        page.templateName = edits.name;
        this.page = page;
        return true;
    }

    /**
     * This is the same editor object held by the TemplateClient named in the request, not a copy
     * made for the upload.
     */
    TemplateEditor editor = null;
    private static final TemplateUploadClientFactory factory = new TemplateUploadClientFactory();
    protected static class TemplateUploadClientFactory extends PortalClientFactory{
        public HttpPage createHttpPage(String action){
            return new TemplateUploadPage(action);
        }

        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
                throws ContentException, DataException, DoesNotExistException, ContentSecurityException{
            String clientId = request.getParameter("tcid");
            TemplateUploadClient client = null;
            if(clientId != null) {
                // The tcid value must name a live client whose application is a TemplateEditor,
                // since both casts here depend on it.
                TemplateEditor editor = (TemplateEditor)((TemplateClient)Client.get(clientId)).getApplication();
                client = new TemplateUploadClient(editor);
            } else {
                // Without tcid there is no editor to upload into, so the request fails here
                // instead of creating an empty client.
                throw new ContentRuntimeException("TemplateUploadClient: Missing request parameter - tcid");
            }
            return client;
        }

        public boolean forceRefresh(){
            return true;
        }
    }
}
