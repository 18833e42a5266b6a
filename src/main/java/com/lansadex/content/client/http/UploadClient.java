/*
 * Base for clients that take one file from a multipart/form-data POST. executeActions handles the
 * upload and cancel actions and turns failures into a message instead of throwing. Subclasses
 * implement saveFile using readFile, readImage or readText. Each of those first calls readHeader,
 * which reads the part headers, records fileName and contentType, and returns the stream at the
 * start of the file bytes with their count. updatePage copies the upload state into an UploadPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.FileData;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.error.DataException;
import com.lansadex.util.StreamSource;
import com.lansadex.util.StringSink;
import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * I am a client for handling uploads.
 */
public abstract class UploadClient extends PortalClient {

    /**
     * Create an UploadClient
     */
    protected UploadClient(Session session) throws DataException{
        super(new Application(session));
    }

    /**
     * Handle some application specific actions.
     */
    protected boolean executeActions(HttpServletRequest request,
                                     HttpServletResponse response){
        // Only the upload and cancel ids are handled here; any other action goes to PortalClient.
        int actionId = HttpClient.getActionId(request);
        try{
            switch(actionId){
                case ACTION_UPLOAD:
                    saveFile(request);
                    // uploaded is set only after saveFile returns normally. Any exception goes to
                    // the catch blocks below, and the client is not closed.
                    uploaded = true;
                    close();
                    return true;
                case ACTION_CANCEL:
                    close();
                    return true;
                default:
                    return super.executeActions(request, response);
            }
        } catch (SocketException e) {
            //do nothing so that we don't redirect.
            return true;
        } catch (ZeroByteFileException e) {
            // A ZeroByteFileException's own message is shown to the user.
            message = e.getMessage();
            return true;
        } catch (DataException e){
            // A DataException that carries a user message is shown as it is. Any other failure is
            // logged and replaced with the generic UploadGeneralFailure text.
            if(e.hasUserMessage()) {
                message = e.getMessage();
                return true;
            } else {
                e.printStackTrace(ContentSystem.err);
                message = StringResource.get("UploadGeneralFailure");
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace(ContentSystem.err);
            message = StringResource.get("UploadGeneralFailure");
            return true;
        }
    }

    /**
     * Update the page.
     */
    protected boolean updatePage(UploadPage page){
        if(!super.updatePage(page))
            return false;
        // message is reset after the base update, so an error set by executeActions does not carry
        // over into later requests.
        message="";
        page.uploaded = uploaded;
        page.fileName = fileName;
        return true;
    }

    /**
     * Save file.  This method must be overriden.
     */
    protected abstract void saveFile(HttpServletRequest request)
            throws SocketException, IOException, ContentException;

    protected FilePropertyValue readFile(HttpServletRequest request)
            throws SocketException, IOException, DataException {
        // readHeader must run first, because it leaves the stream at the file bytes and gives
        // their count.
        Header header = readHeader(request);
        FilePropertyValue file =
                session.getSite().getContentItemToolbox().createFilePropertyValue();
        StreamSource source = new StreamSource(header.is, header.size);
        // The contents are copied into a site temp file limited to header.size bytes, so the
        // trailing boundary stays unread.
        TempFile tempFile = session.getSite().createTempFile(source);
        file.setContents(tempFile);
        return file;
    }

    protected ImagePropertyValue readImage(HttpServletRequest request)
            throws SocketException, IOException, DataException {
        Header header = readHeader(request);
        // contentType was set as a side effect of readHeader above, so this check depends on that
        // call order.
        if(!contentType.startsWith("image"))
            throw new DataException("UploadClient.readImage(): Invalid contentType" +
                    contentType, "UploadImageFileRequired", null);
        StreamSource source = new StreamSource(header.is, header.size);
        TempFile file =
                session.getSite().createTempFile(source);
        ImageInfo info = ImageUtilities.getImageInfo(file.getFile(), fileName);
        ImagePropertyValue image =
            session.getSite().getContentItemToolbox().createImagePropertyValue();
        // If no image info is available, the height and width are left unset.
        if(info != null){
            image.setHeight(info.getHeight());
            image.setWidth(info.getWidth());
        }
        image.setContents(file);
        return image;
    }

    protected String readText(HttpServletRequest request)
            throws SocketException, IOException, DataException {
        Header header = readHeader(request);
        if(!contentType.startsWith("text"))
            throw new DataException("UploadClient.readText(): Invalid contentType" +
                    contentType, "UploadTextFileRequired", null);
        // The uploaded bytes are decoded as UTF-8 whatever charset the part declared.
        StringSink text = new StringSink("UTF-8");
        FileData.copy(header.is, header.size, text);
        return text.toString();
    }

    protected static class Header{
        /**
         * This is the request stream, positioned at the first byte of file content.
         */
        final InputStream is;
        /**
         * This is the number of file bytes computed by readHeader, always greater than zero.
         */
        final int size;

        Header(InputStream is, int size){
            this.is = is;
            this.size = size;
        }
    }

    protected Header readHeader(HttpServletRequest request)
            throws SocketException, IOException, DataException{
        String formContentType = request.getContentType();

        // Only a POST whose content type contains multipart/form-data is accepted; anything else
        // throws IllegalStateException.
        if(!request.getMethod().equals("POST"))
            throw new IllegalStateException("Invalid request method: " +
                    request.getMethod());
        if(formContentType == null || formContentType.indexOf("multipart/form-data") == -1)
            throw new IllegalStateException("Invalid ContentType: " + formContentType);

        // formData length
        int formDataLength = request.getContentLength();
        if(formDataLength < 0)
            throw new IllegalStateException("Invalid content length: " + formDataLength);
        int fileLength = formDataLength;

        // get the filename
        byte[] dataBytes = new byte[1024];
        ServletInputStream in = request.getInputStream();
        // The first line is the boundary, for example "--XYZ\r\n" of 7 bytes. The closing
        // delimiter "\r\n--XYZ--\r\n" has that length plus 4, so both are taken off the length
        // before the file bytes are counted.
        int bytesRead = in.readLine(dataBytes, 0, dataBytes.length);
        // length of param heading
        fileLength -= bytesRead;

        // closing boundary at the end of the body
        fileLength -= (bytesRead + 4);

        // read the name of the file
        bytesRead = in.readLine(dataBytes, 0, dataBytes.length);
        fileLength -= bytesRead;
        //save file name...parsing junk to get it out
        fileName = new String(dataBytes, 0, bytesRead, "UTF-8");
        // The 10 skips the ten characters of filename=" itself. The text is then cut after the
        // last backslash and before the last quote, so filename="C:\docs\a.txt" gives a.txt.
        fileName = fileName.substring(fileName.indexOf("filename=\"") + 10);
        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1,
                                      fileName.lastIndexOf("\""));

        // read the content type
        bytesRead = in.readLine(dataBytes, 0, dataBytes.length);
        fileLength -= bytesRead;
        // A header line such as "Content-Type: text/plain\r\n" is cut after its first space and
        // before the CR, giving "text/plain".
        contentType = new String(dataBytes, 0, bytesRead, "UTF-8");
        // parse out the content type
        contentType = contentType.substring(contentType.indexOf(' ')+1,
                                            contentType.indexOf('\r'));

        // skip the blank line before the data
        bytesRead = in.readLine(dataBytes, 0, dataBytes.length);
        // This skips the blank line that ends the part headers. Whatever is left of fileLength is
        // then the size of the file content.
        fileLength -= bytesRead;
        //now we are at the data!!!

        if(fileLength < 0)
            throw new IllegalStateException("Invalid content length: " + formDataLength);
        //check size...catching zero byte files to give better user message.
        if(fileLength == 0)
            throw new ZeroByteFileException();
        // The stream is returned without being closed, and the caller reads exactly fileLength
        // bytes from it.
        return new Header(in, fileLength);
    }

    /**
     * These fields are set per request as a side effect of readHeader and executeActions, and read
     * later by updatePage and the read methods.
     */
    protected boolean uploaded = false;
    protected String fileName = null;
    protected String contentType = null;

    /**
     * These are the action ids that executeActions handles itself.
     */
    public static final int ACTION_UPLOAD = 100;
    public static final int ACTION_CANCEL = 101;
}
