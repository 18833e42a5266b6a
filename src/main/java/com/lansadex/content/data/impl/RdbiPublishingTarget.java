/*
 * Keeps a folder's publishing settings: four location-and-credential sets (publish, preview, and
 * image publish and preview), a publisher name and a flat flag. The settings are stored on the
 * owning folder as the keyed attribute PUBLISHING_TARGET. They are written to and read back from a
 * dom4j document under a "publishingTarget" element, which holds one child element per set. Each
 * set is a DetailImp that handles its own XML fields, and the outer class adds the "flat" field.
 * The folder reference is what ties a target to storage and to equality.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataMissingItemNameException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Publishing target of a folder, stored as a keyed attribute of that folder.
 * It holds the publish, preview and image locations and their credentials.
 */
public class RdbiPublishingTarget implements PublishingTarget {
    /**
     * One set of locations and credentials. Until changed it has empty locations, "anonymous" as
     * both username and password, anonymous use switched on and no separate image target.
     */
    class DetailImp implements Detail {
        private String targetLocation = "";
        private String browserLocation = "";
        private String username = "anonymous";
        private String password = "anonymous";
        private boolean useAnon = true;
        private boolean useSeparateImageTarget = false;

        public boolean isEmpty() {
            if ((   (targetLocation != null) &&
                    (targetLocation.trim().length() != 0) )  
                ||
                (   (browserLocation != null) &&
                    (browserLocation.trim().length() != 0)) ) 
            {
                    return false;   
            }
            return true;    
        }
        
        public String getTargetLocation() {
            return targetLocation;
        }

        public void setTargetLocation(String url) {
            targetLocation = url;
        }

        public String getBrowserLocation() {
            return browserLocation;
        }

        public void setBrowserLocation(String url) {
            browserLocation = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String user) {
            username = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String pass) {
            password = pass;
        }

        public boolean useAnonymous() {
            return useAnon;
        }

        public void useAnonymous(boolean anon) {
            useAnon = anon;
        }
        
        public boolean useSeparateImageTarget() {
            return useSeparateImageTarget;
        }

        public void useSeparateImageTarget(boolean useSeparate) {
            useSeparateImageTarget = useSeparate;
        }
        
        /**
         * Adds six child elements under eDetail. The username is written under the tag "userName",
         * and the two flags are written as the strings "true" or "false" from String.valueOf.
         */
        public void exportDetail(Element eDetail) {
            exportElement(eDetail, "targetLocation", targetLocation);
            exportElement(eDetail, "browserLocation", browserLocation);
            exportElement(eDetail, "userName", username);
            exportElement(eDetail, "password", password);
            exportElement(eDetail, "useAnonymous", String.valueOf(useAnon));
            exportElement(eDetail, "useSeparateImageTarget", String.valueOf(useSeparateImageTarget));
        }
        
        private void exportElement(Element eDetail, String name, Object text) {
            RdbiDirectoryObject.addExportElement(eDetail, name, text);
        }

        /**
         * Reads the same six tags that exportDetail writes. Each call passes the field's current
         * value along, and the helper's result replaces that field. The tag names here must stay
         * in step with exportDetail, or exported values will not round-trip.
         */
        public void importDetail(Element eDetail) {
            targetLocation = importStringElement(eDetail, "targetLocation", targetLocation);
            browserLocation = importStringElement(eDetail, "browserLocation", browserLocation);
            username = importStringElement(eDetail, "userName", username);
            password = importStringElement(eDetail, "password", password);
            useAnon = importBooleanElement(eDetail, "useAnonymous", useAnon);
            useSeparateImageTarget = importBooleanElement(eDetail, "useSeparateImageTarget", useSeparateImageTarget);
        }
        
        private String importStringElement(Element eDetail, String name, String value) {
            return RdbiDirectoryObject.importStringElement(eDetail, name, value);
        }
        
        private boolean importBooleanElement(Element eDetail, String name, boolean value) {
            return RdbiDirectoryObject.importBooleanElement(eDetail, name, value);
        }
        
        static final long serialVersionUID = -8110065023974528340L;
    }

	/**
	 * The four sets start out non-null here. The getters below still rebuild a set if it is null.
	 * Export and import use these fields directly, not through the getters.
	 */
	private DetailImp publishDetail = new DetailImp();
	private DetailImp previewDetail = new DetailImp();
    private DetailImp publishImgDetail = new DetailImp();
    private DetailImp previewImgDetail = new DetailImp();
    /**
     * The default publisher name, which setTargetValues also sets again.
     */
    private String publisher = "hablador";
    private boolean useFlat = false;
    /**
     * Because this field is transient, it is left out of Java serialization and comes back null.
     * It stays null until setFolder is called, and until then save and delete throw.
     */
    private transient Folder folder = null;    

    public RdbiPublishingTarget(Folder folder) {
        this.folder = folder;
    }

    /**
     * Targets are compared by the folder they belong to, not by their settings. The same folder
     * reference, or folders that are equal by Folder.equals, make two targets equal even when
     * their details differ.
     */
    public boolean equals(Object obj) {
        Folder otherFolder = ((PublishingTarget) obj).getFolder();
        if (        folder == otherFolder   ||
                    folder == null          ||
                    otherFolder == null     )
                    {
                    return true;    
                    }
        return folder.equals(otherFolder);
    }

    /**
     * The hash comes from the folder's unique-id string, which fits equals comparing by folder. It
     * is 0 when there is no folder.
     */
    public int hashCode() {
        try {
            if (folder == null) {
                return 0;
            }
            return folder.getUniqueId().uniqueString().hashCode();
        } catch (DataException e) {
            
        }
        return 0;
    }

    
    /**
     * Builds a multi-line report joined with CRLF. It starts with the publisher and flat flag,
     * then gives one indented block per detail set in the order publish, preview, image publish,
     * image preview, and ends with a dashed rule and a blank line.
     */
    public String toString() {
        String format = "";

        format += "Publisher:    " + this.publisher + CRLF;
        format += "Use Flat:     " + (this.useFlat ? "True" : "False") + CRLF;

        format += "Publish Detail:" + CRLF;
        format += "  Anonymous:        " + (this.publishDetail.useAnonymous() ? "True" : "False") + CRLF;
        format += "  Target Location:  " + this.publishDetail.getTargetLocation() + CRLF;
        format += "  Browser Location: " + this.publishDetail.getBrowserLocation() + CRLF;
        format += "  Username:         " + this.publishDetail.getUsername() + CRLF;
        format += "  Password:         " + this.publishDetail.getPassword() + CRLF;


        format += "Preview Detail:" + CRLF;
        format += "  Anonymous:        " + (this.previewDetail.useAnonymous() ? "True" : "False") + CRLF;
        format += "  Target Location:  " + this.previewDetail.getTargetLocation() + CRLF;
        format += "  Browser Location: " + this.previewDetail.getBrowserLocation() + CRLF;
        format += "  Username:         " + this.previewDetail.getUsername() + CRLF;
        format += "  Password:         " + this.previewDetail.getPassword() + CRLF;

        format += "Image Publish Detail:" + CRLF;
        format += "  Anonymous:        " + (publishImgDetail.useAnonymous() ? "True" : "False") + CRLF;
        format += "  Target Location:  " + publishImgDetail.getTargetLocation() + CRLF;
        format += "  Browser Location: " + publishImgDetail.getBrowserLocation() + CRLF;
        format += "  Username:         " + publishImgDetail.getUsername() + CRLF;
        format += "  Password:         " + publishImgDetail.getPassword() + CRLF;


        format += "Image Preview Detail:" + CRLF;
        format += "  Anonymous:        " + (previewImgDetail.useAnonymous() ? "True" : "False") + CRLF;
        format += "  Target Location:  " + previewImgDetail.getTargetLocation() + CRLF;
        format += "  Browser Location: " + previewImgDetail.getBrowserLocation() + CRLF;
        format += "  Username:         " + previewImgDetail.getUsername() + CRLF;
        format += "  Password:         " + previewImgDetail.getPassword() + CRLF;

        format += "---------------------------------------------------------------" + CRLF + CRLF;


        return format;
    }

    


    /**
     * The attribute must be set between edit() and save() on the folder, with cancel() called
     * after the save. The folder stores this whole object as the value of PUBLISHING_TARGET. With
     * no folder, it throws DataMissingItemNameException before touching anything.
     */
    public void save() throws DataException {
        if (this.folder == null) {
            throw new DataMissingItemNameException("Target has an empty folder", "PublishingTarget");
        }
        folder.edit();
        folder.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, this);
        folder.save();
        folder.cancel();
    }

    /**
     * Uses the same edit, change, save and cancel order as save, but removes the PUBLISHING_TARGET
     * attribute instead of setting it. It throws the same exception when there is no folder.
     */
    public void delete() throws DataException {
        if (folder == null) {
            throw new DataMissingItemNameException("Target has an empty folder", "PublishingTarget");
        }
        folder.edit();
        folder.removeKeyedAttribute(AttributeKeys.PUBLISHING_TARGET);
        folder.save();
        folder.cancel();
    }

    /**
     * Each detail getter creates a fresh default DetailImp if the field is null, so callers never
     * get null back.
     */
    public Detail getPublishDetail() {
    	if (publishDetail == null) {
			publishDetail = new DetailImp();    		
    	}
        return publishDetail;
    }

    public Detail getPreviewDetail() {
    	if (previewDetail == null) {
    		previewDetail = new DetailImp();
    	}
        return previewDetail;
    }
    
	public Detail getPublishImgDetail() {
	
		if (this.publishImgDetail == null) {
			this.publishImgDetail = new DetailImp();
		}
	
		return this.publishImgDetail;
	}

	public Detail getPreviewImgDetail() {
		
		if (this.previewImgDetail == null) {
			this.previewImgDetail = new DetailImp();
		}
	
		return this.previewImgDetail;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public boolean useFlat() {
		return useFlat;
	}

	public void useFlat(boolean useFlat) {
		this.useFlat = useFlat;
	}
	
	public String getPublisher() {
		return publisher;
	}
	
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
    
    /**
     * Resets flat to false and the publisher to "hablador", then fills the publish and preview
     * sets from one shared FTP user and password. ftpUser must not be null, since equals is called
     * on it. A set is changed only when both its target and its browser location are non-null. For
     * example, if previewBrowser is null, the preview set keeps its old values. Anonymous use is
     * on only for the exact user name "anonymous", so a user of "bob" turns it off in both sets.
     * The two image sets are never touched here.
     */
    public void setTargetValues(String publishTarget, String publishBrowser, String previewTarget, String previewBrowser, String ftpUser, String ftpPassword) {
        useFlat(false);
        setPublisher("hablador");
        boolean isAnonymous = ftpUser.equals("anonymous");


        if ( (publishTarget != null) && (publishBrowser != null) ) { 
            getPublishDetail().setTargetLocation(publishTarget);
            getPublishDetail().useAnonymous(isAnonymous);
            getPublishDetail().setUsername(ftpUser);
            getPublishDetail().setPassword(ftpPassword);
            getPublishDetail().setBrowserLocation(publishBrowser);
        }
        
        if ( (previewTarget != null) && (previewBrowser != null) ) { 
            getPreviewDetail().setTargetLocation(previewTarget);
            getPreviewDetail().useAnonymous(isAnonymous);
            getPreviewDetail().setUsername(ftpUser);
            getPreviewDetail().setPassword(ftpPassword);
            getPreviewDetail().setBrowserLocation(previewBrowser);
        }
    }

    /**
     * Appends a new "publishingTarget" element under the document's root. It gets one child per
     * detail set, named "publish", "preview", "publishImg" and "previewImg", followed by a "flat"
     * child. Calling it twice on one document adds a second element.
     */
    public void exportPublishingTarget(Document document) {
        Element eObject = document.getRootElement();
        Element eTarget = eObject.addElement("publishingTarget");
        publishDetail.exportDetail(eTarget.addElement("publish"));
        previewDetail.exportDetail(eTarget.addElement("preview"));
        publishImgDetail.exportDetail(eTarget.addElement("publishImg"));
        previewImgDetail.exportDetail(eTarget.addElement("previewImg"));
        exportElement(eTarget, "flat", String.valueOf(useFlat));
    }
    
    private void exportElement(Element eTarget, String name, Object text) {
        RdbiDirectoryObject.addExportElement(eTarget, name, text);
    }
    
    /**
     * Looks for the first "publishingTarget" child of the root. If there is none, all four detail
     * sets keep their current values. The child names must match those written by
     * exportPublishingTarget.
     */
    public void importPublishingTarget(Document document) {
        Element eObject = document.getRootElement();
        Element eTarget = eObject.element("publishingTarget");
        if (eTarget != null) {
            publishDetail.importDetail(eTarget.element("publish"));
            previewDetail.importDetail(eTarget.element("preview"));
            publishImgDetail.importDetail(eTarget.element("publishImg"));
            previewImgDetail.importDetail(eTarget.element("previewImg"));
        }
        useFlat = importBooleanElement(eTarget, "flat", useFlat);
    }
        
    private boolean importBooleanElement(Element eTarget, String name, boolean value) {
        return RdbiDirectoryObject.importBooleanElement(eTarget, name, value);
    }

    /**
     * The line ending used for every line of toString's report.
     */
    static private final String CRLF = "\r\n";

    static final long serialVersionUID = -1258244661285960013L;
}
