/*
 * Stores an uploaded file in a folder as a new image or file content item and reports the result
 * back to the browser page. The factory reads fid, pos, ccid, cbf and several flags from the
 * request, resolves the destination folder and portal gateway, and builds the client. updatePage
 * copies the client's state into a FileUploadPage. saveFile creates and saves the item, may start
 * a workflow for submitters, then previews it and, when allowed, publishes it. It also hands the
 * item's id to a collection editor client and collects six values in itemArguments, which the page
 * renders as callback arguments only when addItemArguments is set.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.client.Client;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentItemToolbox;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.FilePropertyValue;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelectorByName;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalGateway;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.util.DataSource;
import com.lansadex.util.StreamSource;
import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageInfo;
import com.lansadex.util.image.ImageUtilities;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUploadClient extends UploadClient
{
	private static final Log LOG = LogFactory.getLog(FileUploadClient.class);
    /**
     * Only the factory calls this constructor, and it overwrites the refresh and addItemArguments
     * defaults set here right after construction.
     */
    private FileUploadClient(Session session, Folder destination, String position,
                             String collectionClientId, String callback, PortalGateway portalGateway)
        throws DataException
    {
        super(session);

        this.destination = destination;
        this.folderName = destination.getName();
        this.position = position;
        this.collectionClientId = collectionClientId;
        this.callback = callback;
        this.portalGateway = portalGateway;
        this.refresh = true;
        this.addItemArguments = false;
        this.itemArguments = new ArrayList(5);
    }

    public static FileUploadPage getFileUploadPage(HttpServletRequest  request,
                                                   HttpServletResponse response)
    {
        return (FileUploadPage)PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * callbackArgs is filled only when addItemArguments is set; otherwise it stays null and the
     * page renders no arguments.
     */
    protected boolean updatePage()
    {
        FileUploadPage fileUploadPage = new FileUploadPage(this);

        if (!super.updatePage(fileUploadPage))
            return false;

        fileUploadPage.folderName = this.folderName;
        fileUploadPage.position = position;
        fileUploadPage.collectionClientId = this.collectionClientId;
        fileUploadPage.callback = this.callback;
        if (addItemArguments)
            fileUploadPage.callbackArgs = itemArguments;
        fileUploadPage.refresh = refresh;

        page = fileUploadPage;
        return true;
    }

    protected void saveFile(HttpServletRequest request)
        throws SocketException, IOException, DataException
    {
    	LOG.debug(" ENTER SAVE FILE ");
        // The six slots hold, in order: the encoded file name (images only), the publishing URL,
        // the image or preview URL, the height, the width, and the separate-image-target flag as
        // "true" or "false". Any slot left null is sent as "".
        final int numParams = 6;
        Object[] params = new Object[numParams];
        // The header supplies the body stream and its size; contentType and fileName below are
        // UploadClient fields.
        UploadClient.Header header = readHeader(request);
        ContentItem contentItem = null;
        ContentItemToolbox itemToolbox = session.getSite().getContentItemToolbox();
        // A content type such as "image/png" takes the image path, and every other type is stored
        // as a plain file item.
        if (contentType.startsWith("image"))
        {
            ImagePropertyValue prop = itemToolbox.createImagePropertyValue();
            prop.setName(fileName);
            params[0] = JavaScript.encode(fileName);
            StreamSource source = new StreamSource(header.is, header.size);
            // The body is copied into a site temp file through a StreamSource bounded by
            // header.size, and that temp file becomes the property's contents.
            TempFile contents = session.getSite().createTempFile(source);
            prop.setContents(contents);
            contentItem = itemToolbox.createImageContentItem(prop);

            // discover the height and width properties from the image
            DataSource contentsDataSource = (DataSource)contentItem.getPropertyValue(0);
            ImageInfo imageInfo = ImageUtilities.getImageInfo(contentsDataSource, fileName);
            if (imageInfo != null)
            {
                prop.setWidth(imageInfo.getWidth());
                prop.setHeight(imageInfo.getHeight());
                params[3] = new Integer(imageInfo.getHeight());
                params[4] = new Integer(imageInfo.getWidth());
            }
        }
        else
        {
            FilePropertyValue prop = itemToolbox.createFilePropertyValue();
            prop.setName(fileName);
            StreamSource source = new StreamSource(header.is, header.size);
            TempFile contents = session.getSite().createTempFile(source);
            prop.setContents(contents);
            contentItem = itemToolbox.createFileContentItem(prop);            
        }
        // Any exception in this block is logged at info level, and the upload continues into
        // whichever destination is set at that point.
        if (rtcImageUpload)
        {
            try
            {                  
                boolean portletSubFolder = false;      
                
                // walk up from the destination to see whether it lies below a folder with portlet configs
                Folder f = destination;
                // The walk stops at the first folder with portlet configs or at the root, and the
                // root itself is never checked.
                while ( f != null && !f.isRoot() )
                {
                	Set portletConfigs = f.getPortletConfigs();
                	if ( portletConfigs != null && !portletConfigs.isEmpty() )
                	{
                       // this is a portlet subfolder	
                       portletSubFolder = true;
                       break;	
                	}
                	else
                	{
                		f = f.getContainer();
                	}
                }

                if ( portletSubFolder )                
                {
                     // put the image into the "images" subfolder of the destination
                     FolderElementSelectorByName selector = new FolderElementSelectorByName("images", (byte)1);
                     // When several matches are Folders, the last one wins. The destination field
                     // itself is replaced, so the workflow lookup and role check below use the
                     // images folder.
                     List list = destination.getContentList(selector);
                     if (list != null)
                     {
                        for (int i=0; i<list.size(); i++)
                        {
                            if (list.get(i) instanceof Folder)
                            {
                                // we have our images folder
                                this.destination = (Folder)list.get(i); 
                            }
                        }
                     }
                }
                // The item is marked publishable only if nothing above in this block threw.
                contentItem.setKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE, Boolean.TRUE);
            }
            catch (Exception e)
            {
            	LOG.info(e);
            }
        }
        contentItem.setContainer(destination);
        contentItem.setName(fileName);
        boolean saved = false;
        try
        {
            // saved becomes true only once save returns. A MalformedURLException from
            // autoStartWorkflowItem is not caught here and leaves saveFile, but contentItem.cancel
            // still runs.
            contentItem.save();
            saved = true;
        	WorkflowItem workflowItem = null;
            try
            {
	            WorkflowToolbox workflowTb = session.getSite().getWorkflowToolbox();
	            WorkflowItemTemplate template = workflowTb.findWorkflowItemTemplate(destination, false);
	            if (template != null)
		        {
		            // Only start workflow for submitters
		            User user = session.getUser();
		            Role role = user.getAccount().getRole(destination);
		            if (role.equals(Role.SUBMITTER))
		            {
		            	workflowItem = autoStartWorkflowItem(contentItem, workflowTb, template);
		            }
		        }
            }
            catch (DataException e)
            {
            	e.printStackTrace();
            	// A workflow item that was created before the DataException is deleted, and
            	// exceptions from the delete are ignored.
            	if (workflowItem != null)
            	{
            		try
            		{
            			workflowItem.delete();
            		}
            		catch (Exception e2)
            		{
            		}
            	}
            }
            finally
            {
            	// cancel runs on any created workflow item whether or not starting succeeded, and
            	// its exceptions are ignored.
            	if (workflowItem != null)
            	{
            		try
            		{
            			workflowItem.cancel();
            		}
            		catch (Exception e)
            		{
            		}
            	}
            }
        }
        catch (DataException e)
        {
            // A failed save leaves saved false, so no preview, publishing, item reference or
            // callback arguments follow.
            message = e.getMessage();
            messageType = 1;
        }
        finally
        {
            // cancel runs after every save attempt, including successful ones, before the preview
            // step below.
            if (contentItem != null)
                contentItem.cancel();
        }

        if (saved)
        {
            try
            {
                Publisher publisher = (Publisher) ImplementationManager.getImplementationFor(Publisher.class);
                publisher.preview(contentItem, ContentSystem.out);
                URL url = contentItem.getPublishingUrl();
                if (url != null)
                    params[1] = JavaScript.encodeURL(url.toExternalForm());
                ContentType ct = contentItem.getContentType();
                boolean useImageURL = false;
                // Only system image types consult the container's publishing target; for every
                // other type useImageURL stays false and the preview URL goes into slot 2.
                if(ct.isSystemImageType())
                {
                    PublishingTargetToolbox ptb = getApplication().getSite().getPublishingTargetToolbox();
                    PublishingTarget target = ptb.findPublishingTarget(contentItem.getContainer());
                    useImageURL = target.getPublishDetail().useSeparateImageTarget();
                }
                params[5] = new StringBuffer().append("").append(useImageURL).toString();
                if(useImageURL)  // In the case of separate image target, the publish URL points to the actual image path
                    url = contentItem.getPublishingUrl();
                else
                    url = contentItem.getPreviewUrl();
                if (url != null)
                    params[2] = JavaScript.encodeURL(url.toExternalForm());
                User user = this.session.getUser();
                // Publishing needs both the rtcimage flag and PUBLISH permission on the new item
                // for the current user.
                if ( this.rtcImageUpload && user.hasPermission( contentItem, Permission.PUBLISH ) )
                {
                    // publish the uploaded image item right away
                    publisher.publish( contentItem, ContentSystem.out );
                }

            }
            catch (ContentException e)
            {
            	// A ContentException is logged, and any URL slots not yet filled stay empty.
            	LOG.error("An error occured previewing the FileContentItem: " + contentItem.getName(), e);
            }

            // The new item's unique id goes to the collection editor at the given position. A
            // missing client or a non-numeric position such as "abc" is silently skipped.
            if (position != null && collectionClientId != null)
            {
                try
                {
                    Client recipient = Client.get(collectionClientId);
                    ContentItemPortalEditor recip = (ContentItemPortalEditor)recipient.getApplication();
                    recip.setItemRef(Integer.parseInt(position),
                                     contentItem.getUniqueId().uniqueString());
                }
                catch (DoesNotExistException e)
                {
                }
                catch (NumberFormatException nfe)
                {
                }
            }
           
            // stuff all the parameters into an ArrayList of parameters so that they can
            // be passed back into the callback function.
            for (int i = 0; i < numParams; i++) {
                // Each successful save appends six more entries to itemArguments.
                itemArguments.add(params[i] != null ? params[i] : "");
            }
        }
        LOG.debug(" EXIT SAVE FILE ");
    }
    
	/**
	 * When a portal gateway is set, gateway-wrapped editor and preview URLs for the item are
	 * built; without one both stay null. The workflow item is created from the template's external
	 * id and saved before it is returned.
	 */
	public WorkflowItem autoStartWorkflowItem(ContentItem contentItem, WorkflowToolbox wfTb, WorkflowItemTemplate template)
			throws DataException, MalformedURLException
	{
        // Setup the portalling URLs if applicable
		String contentItemUrl = null;
		String contentItemPreviewURL = null;
		
		if ( this.portalGateway != null )
		{
	        String rawUrl = "ciEditor.jsp?ciid=" + contentItem.getUniqueId().uniqueString();
	        contentItemUrl = portalGateway.gatewayContentURL(rawUrl);

	        rawUrl = "/previewContentItem.jsp?ciid="
	               + contentItem.getUniqueId().uniqueString();
	        contentItemPreviewURL = portalGateway.gatewayContentURL(rawUrl);
		}
		
		WorkflowItem workflowItem = wfTb.createWorkflowItem
											(contentItem, (String) template.getExternalId(),
											null, null, -1, null, contentItemUrl, contentItemPreviewURL, null);
		
		workflowItem.save();
		return workflowItem;
	}

    /**
     * The rtcimage path in saveFile may replace this folder with an "images" subfolder.
     */
    private Folder destination = null;
    private String folderName = null;
    private String position = null;
    private String collectionClientId = null;
    private boolean addItemArguments = false;
    private ArrayList itemArguments = null;
    private boolean rtcImageUpload = false;
    private String callback = null;
    private boolean refresh = true;
    private PortalGateway portalGateway = null;
    private static final FileUploadClientFactory factory = new FileUploadClientFactory();

	public static class FileUploadClientFactory extends PortalClient.PortalClientFactory {
		public FileUploadClientFactory() {

		}

		public HttpPage createHttpPage(String _text) {
			return new FileUploadPage(_text);
		}

		/**
		 * cbf is dropped unless it is a dotted identifier name, and fid is resolved through the
		 * session's site and cast to Folder. The portal object id is looked up from the portlet
		 * request only while it is negative. A failed lookup is logged, and the client is still
		 * built.
		 */
		public HttpClient createHttpClient(HttpServletRequest request,
				HttpServletResponse response) throws ContentException,
				DataException, DoesNotExistException, ContentSecurityException {
			String fid = request.getParameter("fid");
			String pos = request.getParameter("pos");
			String ccid = request.getParameter("ccid");
			String cbf = request.getParameter("cbf");
			if (cbf != null && !isCallbackName(cbf))
				cbf = null;
			boolean rtcImageUpload = HttpClient.getBooleanParameter(request, "rtcimage");
			boolean addItemArguments =  HttpClient.getBooleanParameter(request, "addItemArguments");
			boolean norefresh = HttpClient.getBooleanParameter(request, "norefresh");
            
			Session session = getSession(request, response);
			Site site = session.getSite();
			Folder parent = (Folder) site.getUniqueObject(site.makeUniqueId(fid));
			
			PortalConnectorImplMBean portalConnector = MBeanServerStartup.getPortalConnector();
            PortalGateway portalGateway = portalConnector.getMyActivitesGateway();
            if (portalGateway != null)
            {
            	try
            	{
				 if ( portalGateway.getPortalObjectId() < 0)
				 {
	                 IPortletContext ctx = PortletContextFactory.createPortletContext(request, response);
	                 IPortletRequest req = ctx.getRequest();
				     portalGateway.setPortalObjectId(req.getPortletID());
				 }
            	}
            	catch (Exception e)
            	{
            		LOG.error(e.getMessage(),e);
            	}
            }
            
            FileUploadClient fileUploadClient = new FileUploadClient
                (session, parent, pos, ccid, cbf, portalGateway);

            fileUploadClient.addItemArguments = addItemArguments;
            // The norefresh flag is inverted, so leaving it out keeps refresh on.
            fileUploadClient.refresh = !norefresh;
            fileUploadClient.rtcImageUpload = rtcImageUpload;
			return fileUploadClient;
		}

		public boolean forceRefresh()
		{
			return true;
		}

		/**
		 * With the -1 limit, split keeps trailing empty parts, so "a.", "a..b" and "" all fail.
		 * "window.parent.done" passes, and "do-it" fails at the '-'.
		 */
		private static boolean isCallbackName(String name)
		{
			String[] parts = name.split("\\.", -1);
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];
				if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
					return false;
				for (int j = 1; j < part.length(); j++)
				{
					if (!Character.isJavaIdentifierPart(part.charAt(j)))
						return false;
				}
			}
			return true;
		}
	}
}
