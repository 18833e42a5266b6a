package com.lansadex.content.service.webdav;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;
import com.lansadex.webdav.error.WebDavIllegalValueException;
import com.lansadex.webdav.error.WebDavInternalException;

import javax.activation.MimetypesFileTypeMap;

/**
 * Static helpers for WebDAV: MIME lookup, name checks, content type tests and request path
 * parsing. initialize must run before getMimeType or getImageInfo, because otherwise fileTypeMap
 * is null.
 */
public class WebDavUtil {
	
	// Mime type map
	private static MimetypesFileTypeMap fileTypeMap = null;
	// soapEndpoint
	private static String soapEndpoint = null;
	private static String IMAGE= "image";
	/**
	 * Covers the path and wildcard characters reserved on Windows, plus % and &.
	 */
	public static final String ILLEGAL_FILENAME_CHARS = "\\/:*?\"<>|%&"; 
	
	
	public static void initialize() {
		// Each entry has the form "type extension". When an extension is registered more than
		// once, such as pnm, pbm, pgm, ppm or pict, the later line takes effect for lookups.
		fileTypeMap = new MimetypesFileTypeMap();
        fileTypeMap.addMimeTypes("image/gif      gif");
        fileTypeMap.addMimeTypes("image/jpeg     jpg");
        fileTypeMap.addMimeTypes("image/jpeg     jpeg");
        fileTypeMap.addMimeTypes("image/jpeg     jpe");
        fileTypeMap.addMimeTypes("image/pjpeg    pjpeg");
        fileTypeMap.addMimeTypes("image/png      png");
        fileTypeMap.addMimeTypes("image/tiff     tif");
        fileTypeMap.addMimeTypes("image/tiff     tiff");
        fileTypeMap.addMimeTypes("image/bmp      bmp");
        fileTypeMap.addMimeTypes("image/cgm      cgm");
        fileTypeMap.addMimeTypes("image/fif      fif");
        fileTypeMap.addMimeTypes("image/g3fax    g3f");
        fileTypeMap.addMimeTypes("image/ief      ief");
        fileTypeMap.addMimeTypes("image/ifs      ifs");
        fileTypeMap.addMimeTypes("image/vnd      dwg");
        fileTypeMap.addMimeTypes("image/wavelet  wi");
        fileTypeMap.addMimeTypes("image/x-cmu-raster    ras");
        fileTypeMap.addMimeTypes("image/x-pbm pbm");
        fileTypeMap.addMimeTypes("image/x-pcx    pcx");
        fileTypeMap.addMimeTypes("image/x-pgm pgm");
        fileTypeMap.addMimeTypes("image/x-pict   pict");
        fileTypeMap.addMimeTypes("image/x-pnm pnm");
        fileTypeMap.addMimeTypes("image/x-portable-anymap pnm");
        fileTypeMap.addMimeTypes("image/x-portable-bitmap pbm");
        fileTypeMap.addMimeTypes("image/x-portable-graymap pgm");
        fileTypeMap.addMimeTypes("image/x-portable-pixmap ppm");
        fileTypeMap.addMimeTypes("image/x-ppm ppm");
        fileTypeMap.addMimeTypes("image/x-rgb     rgb");
        fileTypeMap.addMimeTypes("image/x-xbm     xbm");
        fileTypeMap.addMimeTypes("image/x-xpm     xpm");
        fileTypeMap.addMimeTypes("image/x-xwd     xwd");
        fileTypeMap.addMimeTypes("image/eps  eps");
        fileTypeMap.addMimeTypes("image/ico    ico");
        fileTypeMap.addMimeTypes("image/pic    pic");
        fileTypeMap.addMimeTypes("image/pic    pict");
	}
	
	
	/**
	 * Returns false for null. Returns true as soon as any single character from
	 * ILLEGAL_FILENAME_CHARS appears in the text.
	 */
	public static boolean checkNameContainsWebDavIllegalChars(String text) {
		boolean result = false;
		if (text != null) {
			for (int i = 0; i < ILLEGAL_FILENAME_CHARS.length(); i++) {
				char c = ILLEGAL_FILENAME_CHARS.charAt(i);
				if (text.indexOf(c) >= 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
     * Return if the folderable is a CS File.
     * Does Content Server recognize this as a "File" (i.e. not content agnostic)?
     * @throws DataException
     */
    protected static boolean isFile(Folderable folderable) throws DataException {
        boolean result = false;
        if (folderable instanceof ContentItem) {
            DataType type = ((ContentItem) folderable).getType();
            if (type instanceof ContentType) {
                ContentType contentType = (ContentType) type;
                if (contentType.isSystemType()) {
                    String name = contentType.getName();
                    // Only the system types File, Image and Null count, and the names are
                    // case-sensitive. A user-defined type with one of these names is excluded.
                    result = name.equals("File") || name.equals("Image") || name.equals("Null");
                }
            }
        }
        return result;
    }
    
    
    /**
     * Return if the folderable is a Null Item (see isFile for more info)
     * Does Content Server recognize this as a "Null Item" (i.e. not content agnostic)?
     * @throws DataException
     */
    protected static boolean isNullItem(Folderable folderable) throws DataException {
        boolean result = false;
        if (folderable instanceof ContentItem) {
            DataType type = ((ContentItem) folderable).getType();
            if (type instanceof ContentType) {
                ContentType contentType = (ContentType) type;
                if (contentType.isSystemType()) {
                    String name = contentType.getName();
                    result = name.equals("Null");
                }
            }
        }
        return result;
    }
    
    
    /**
     * Return if the folderable is a Folder
     */
    protected static boolean isFolder(Folderable folderable) {
        return folderable instanceof Folder;
    }
    
    
    /**
     * Return the authentication token from the http request.
     * The requestPath will be in one of these two formats:
	 *		/authToken/req
     *		authToken/req
     * @param requestPath the HTTP request path
     * @throws WebDavIllegalValueException
     */
	protected static String getAuthTokenIdFromRequestPath(String requestPath) throws WebDavIllegalValueException {
		// Accepts "tok/rest" or "/tok/rest". Just "tok", or "/tok", with no second slash, is
		// rejected.
		if(requestPath == null || requestPath.length() == 0) {
			throw new WebDavIllegalValueException("The request path is null or empty");
		}
		// Only one leading slash is removed. For "//x", path becomes "/x" and the token is the
		// empty string.
		String path = (requestPath.startsWith("/")) ? requestPath.substring(1) : requestPath;
	    int atEnd = path.indexOf("/");
	    if(atEnd < 0) {
	    	throw new WebDavIllegalValueException("The request path is invalid.  Request Path = \"" + requestPath + "\"");
	    }
	    return path.substring(0, atEnd);
	}
	
	
	/**
     * Return the Portal SOAPEndpoint URL.
     */
    public static String getPortalSOAPEndpoint() {
    	// Look it up the first time, then reuse the cached value
    	if(soapEndpoint == null) {
    		try {
				soapEndpoint = DataAccess.getSite().getPortalToolbox().getPortalSOAPEndpointURL();
			} 
    		catch (DataException de) {
				throw new WebDavInternalException("Error querrying portal database for SOAP endpoint URL", de);		
			}
    	}
    	return soapEndpoint;
    }
	
    
    /**
     * Return the ImageInfo object given the contentType, and the tempFile for the image.
     * @return ImageInfo object, or null if this is not an image
     */
    public static ImageInfo getImageInfo(String contentType, String fileName, TempFile tempFile) {
    	boolean isImageType = false;
    	// An explicit content type wins over the file-name guess. For example, "image/PNG" matches
    	// after lowercasing.
    	String mimeType = (contentType != null) ? contentType : fileTypeMap.getContentType(fileName);
		if(mimeType.toLowerCase().startsWith(IMAGE)) {
			isImageType = true;
		}
		return (isImageType) ? ImageUtilities.getImageInfo(tempFile, fileName) : null;
    }
    
    
    /**
     * Return the mime type given the file name.
     */
    public static String getMimeType(String fileName) {
    	return fileTypeMap.getContentType(fileName);
    }
}
