/*
 * Builds display snapshots of navigator items (folders, content items, content types, templates
 * and selection lists) and writes each one as a single JavaScript function-call statement for the
 * navigator page. Each constructor chain reads the item's data once and catches most failures, so
 * a partly unreadable item still yields a snapshot with default empty values. addJsFunction writes
 * the function name, then the parameters, each subclass appending its own after its parent's, and
 * then ");". getFolderableUiItem picks the subclass from the item's runtime type. TreeFolderUiItem
 * is a separate flat record filled only from caller-supplied values. The isSimpleItem flag skips
 * the costlier publish, portlet, role, workflow and version lookups.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Siteable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.Version;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.external.error.ExternalDataException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.security.Role;
import com.lansadex.content.util.portal.PortletTemplateId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content navigator related UI Helper class.
 * 
 */
public class NavigatorUiHelper {
    /** logger */
    private static final Log LOG =
        LogFactory.getLog(NavigatorUiHelper.class);

    //----------------------------------------------
    //----- JavaScript Functions -------------------
    //----------------------------------------------
    
    //JavaScript function parameter helpers.  These functions will append
    //the passed in parameter to the JavaScript parameter list, and
    //escape any string parameters.
    
    /**
     * Append a quoted JavaScript string parameter to the passed
     * in string buffer.
     *
     *@param param The parameter to add.
     *@param js The string buffer to add the parameter to.
     *@return The passed in string buffer.
     */
    public static StringBuffer addJsStringParam(String param, StringBuffer js) {
        // The escaped value is wrapped in double quotes so it becomes one JavaScript string
        // literal, e.g. a name of Q1 Report is written as "Q1 Report".
        return js.append('"')
                 .append(JavaScript.escape(param))
                 .append('"');
    }
    
    /**
     * Append a JavaScript long parameter to the passed
     * in string buffer.
     *
     *@param param The parameter to add.
     *@param js The string buffer to add the parameter to.
     *@return The passed in string buffer.
     */
    public static StringBuffer addJsNumberParam(long param, StringBuffer js) {
        // A long's decimal text is already a valid JavaScript number literal, so no quoting or
        // escaping is needed; the -1 sentinels are emitted as -1.
        return js.append(param);
    }
    
    /**
     * Append a JavaScript boolean parameter to the passed
     * in string buffer.
     *
     *@param param The parameter to add.
     *@param js The string buffer to add the parameter to.
     *@return The passed in string buffer.
     */
    public static StringBuffer addJsBoolParam(boolean param, StringBuffer js) {
        // StringBuffer writes a boolean as true or false, which are the JavaScript boolean
        // literals.
        return js.append(param);
    }
    
    // General information about items
    static public abstract class FolderableUiItem {
        public String id = "";
        public String name = "";
        public String created = "";
        public String modified = "";
        public String editedBy = "";
        /**
         * Milliseconds of the modified date, kept as -1 when the item has no modified date.
         */
        public long modifiedTime = -1;
        /**
         * Stored for Java callers only; addJsParameters does not emit it.
         */
        public int depth = 0;
        
        /**
         * The values are read into locals and copied into the fields at the end, so a failure
         * midway keeps what was read before it and defaults for the rest. The item must implement
         * Unique, Nameable, Versionable and Editable; a failed cast is caught by the same handler.
         */
        public FolderableUiItem(Folderable item, int depth) {
            String id = "";
            String name = "";
            String created = "";
            String modified = "";
            String editedBy = "";
            long modifiedTime = -1;
  
            try {
                id = ((Unique)item).getUniqueId().uniqueString();
                name = ((Nameable)item).getName();
                
                // item created/modified date
                Versionable vItem = (Versionable)item;
                Date cDate = vItem.getCreatedDate();
                Date mDate = vItem.getModifiedDate();
                // Short date format in the request's locale, date only; published and schedule
                // dates in PublishableUiItem include the time.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
                                                           StringResource.getContextLocale());
                if (cDate != null) {
                    created = df.format(cDate);
                }
                if (mDate != null) {
                    // Set only with a real modified date, so -1 reliably means no date.
                    modifiedTime = mDate.getTime();
                    modified = df.format(mDate);
                }
                // last editor
                editedBy = getCurrentEditorName((Editable)item);
                
                // Integer.MIN_VALUE asks for depth from the item's path length, e.g. a path of
                // three elements gives depth 3. If an earlier step throws, depth stays
                // Integer.MIN_VALUE.
                if (depth == Integer.MIN_VALUE) {
                    depth = item.getPath().length;
                }
                
            } catch (Exception e) {
                // Catching everything lets one unreadable item still produce a row instead of
                // breaking the whole listing.
                LOG.error("NavigatorClient.updatePage(), failed to get the create/modified dates", e);
            }   
            
            this.id = id;
            this.name = name;
            this.created = created;
            this.modified = modified; 
            this.modifiedTime = modifiedTime;
            this.editedBy = editedBy;
            this.depth = depth;
        }
        
        /**
         * Default JavaScript function name; each concrete subclass replaces it.
         */
        protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("FolderableItem(");
        }
        
        /**
         * Name, parameters and closing ");" are written in this order into the caller's buffer,
         * e.g. FolderableItem("id","name",...); with no trailing newline, unlike TreeFolderUiItem.
         */
        public StringBuffer addJsFunction(StringBuffer js) {
            addJsFuncName(js);
            addJsParameters(js);
            js.append(");");
            return js;
        }
        
        /**
         * Six parameters in a fixed order that the JavaScript function's signature must match;
         * subclasses append a comma and their own parameters after these.
         */
        protected StringBuffer addJsParameters(StringBuffer js) {
            addJsStringParam(id,js).append(',');
            addJsStringParam(name,js).append(',');
            addJsStringParam(created,js).append(',');
            addJsStringParam(modified,js).append(',');
            addJsNumberParam(modifiedTime,js).append(',');
            addJsStringParam(editedBy,js);
            return js;
        }
        
        public abstract int getCategory();
        public abstract String getIconFile();
        public abstract String getCategoryName();
    }
    
    /**
     * Folder snapshot adding portlet, role, workflow and UUID data, plus optionally the folder's
     * direct subfolders.
     */
    static public class FolderUiItem extends PublishableUiItem {
        /**
         * Stays null unless subfolders were requested, and also when the folder's contents can't
         * be read.
         */
        public List subfolders = null;
        /**
         * portletNames, portletIds and portletTypes are parallel comma-separated lists: position i
         * in each describes the same portlet.
         */
        public StringBuffer portletNames = new StringBuffer(128).append("");
        public StringBuffer portletIds = new StringBuffer(128).append("");
        public StringBuffer portletTypes = new StringBuffer(128).append("");
        /**
         * Left at 0 for simple items or when the role lookup fails.
         */
        public int roleId;
        public String workflowuuid;
        /**
         * Empty when the workflow template belongs to this folder itself; otherwise the name of
         * the folder that holds the template.
         */
        public String workflowInherited = "";
        public String uuid;
        
        public FolderUiItem(Folderable item) {
            // Integer.MIN_VALUE makes the base class derive depth from the path.
            this(item, Integer.MIN_VALUE, false, false);
        }
        public FolderUiItem(Folderable item, int depth) {
            this(item, depth, false, false);
        }
        public FolderUiItem(Folderable item, int depth, boolean doSubFolders, boolean isSimpleItem) {
        	super(item, depth, isSimpleItem);
            if (doSubFolders) {
                // Children are built with the two-argument constructor, which passes doSubFolders
                // false, so only one level of subfolders is loaded, each one level deeper than
                // this folder.
                subfolders = getSubFolders(item, depth+1);
            }
            if (!isSimpleItem){
            	getPortletConfigInfo(item);
            }
            try {
            	if (!isSimpleItem){
	                // The current user's role on this folder; the item must be both Siteable and a
	                // Folder.
	                Role dirRole = ((Siteable)item).getSite().getCurrentUser().getRole((Folder)item);
	                roleId = dirRole.getId();
            	}
            	if (!isSimpleItem){
            		getWorkflowInfo(item);
            	}
                // The UUID is read for simple items too, but it shares the try block with the role
                // and workflow steps, so a failure there leaves it null.
                uuid = ((Unique) item).getUUID();    
            }
            catch (Exception x) {
                // Role, workflow and UUID failures are logged at info level only and the snapshot
                // is still built.
                LOG.info(x);
            }
        }
        	
	/**
	 * Only configs with a portlet id are kept, in the set's iteration order, with type "2" for a
	 * PortletTemplateId and "1" otherwise. Example: two configs, a template portlet named A with
	 * id 11 and a plain portlet B with id 12, give "A,B", "11,12" and "2,1". The values are
	 * collected into lists first and joined afterwards, so a failure while reading configs leaves
	 * all three strings empty.
	 */
	private void getPortletConfigInfo(Folderable item) {
        	try {
		        Set portletConfigs = ((Folder)item).getPortletConfigs();
		        Iterator itr = portletConfigs.iterator();
		        ArrayList names = new ArrayList();
		        ArrayList ids = new ArrayList();
		        ArrayList types = new ArrayList();
		        
		        while (itr.hasNext()){
		        	PortletConfig config = (PortletConfig)itr.next();
		        	
		        	if (config.getPortletId() != null){
		        		names.add(config.getPortletName());
		        		ids.add(new Integer(config.getPortletId().objectId));
		        		types.add( (config.getPortletId() instanceof PortletTemplateId ? "2" : "1") );
		        	}
		        }
		        
		        for (int i = 0; i<names.size(); i++){
		        	if (i>0) {
		        		portletNames.append(",");
		        		portletIds.append(",");
		        		portletTypes.append(",");
		        	}
		        	portletNames.append(names.get(i));
		        	portletIds.append(ids.get(i));
		        	portletTypes.append(types.get(i));
		        }		        
        	}
        	catch (Exception x) {
                LOG.info(x);
            }
			
        }
        
        /**
         * The template's external id becomes the workflow UUID. Unique ids are compared to tell
         * whether the template sits on this folder or on another one. A DataException propagates
         * to the constructor's catch, which then also skips reading the UUID.
         */
        private void getWorkflowInfo(Folderable item) throws DataException {
        	WorkflowToolbox wfTools = ((Siteable)item).getSite().getWorkflowToolbox();
		    WorkflowItemTemplate template = wfTools.findWorkflowItemTemplate((Folder)item, false);
		    if (template != null) {
		        workflowuuid = (String)template.getExternalId();
		        Folder inheritFolder = template.getFolder();
		        if (!inheritFolder.getUniqueId().equals(((Unique)item).getUniqueId())) {
		            workflowInherited = inheritFolder.getName();
		        }		        
		    }
		}
		protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("AddFolder(");
        }
        /**
         * Category numbers in this file: folder 0, template 1, content type 2, content item 3,
         * selection list 4.
         */
        public int getCategory() {
            return 0;
        }
        public String getIconFile() {
            return "icon_folder.gif";
        }
        public String getCategoryName() {
            return StringResource.get("Folder");
        }

        /**
         * Returns null for a non-Folder or when the contents can't be read, and an empty list when
         * the folder has no subfolders. Non-folder children are skipped.
         */
        private List getSubFolders(Folderable folder, int depth)
        {
            List list = null;

            if (folder instanceof Folder)
            {
                // list sub-folders
                Iterator items;
                try {
                    items = ((Folder)folder).getContents();
                }
                catch (DataException x) {
                    return null;
                }

                list = new ArrayList();
                while (items.hasNext()) {

                    Folderable item = (Folderable)items.next();

                    // only sub-folders
                    if (item instanceof Folder) {
                        // Each child gets the full portlet, role and workflow lookups but not its
                        // own subfolders.
                        list.add(new FolderUiItem(item, depth));
                    }
                }
            }
            return list;
        }        
        
        /**
         * Seven folder parameters follow the base and publishable ones, twenty in all. roleId is
         * widened to long by addJsNumberParam.
         */
        protected StringBuffer addJsParameters(StringBuffer js) {
            super.addJsParameters(js).append(',');
            addJsStringParam(portletNames.toString(),js).append(',');
            addJsStringParam(portletIds.toString(),js).append(',');
            addJsStringParam(portletTypes.toString(),js).append(',');
            addJsNumberParam(roleId,js).append(',');
            addJsStringParam(workflowuuid,js).append(',');
            addJsStringParam(workflowInherited,js).append(',');
            addJsStringParam(uuid,js);
            return js;
        }
    }
    
    /**
     * Adds publish state and the item's schedule to the base snapshot.
     */
    static public abstract class PublishableUiItem extends FolderableUiItem {
        public boolean publishable = false;
        public boolean isExpired = false;
        public String publishedDate = "";
        public long publishedTime = -1;
        public String schedDate = "";
        public boolean schedError = false;
        public String schedMessage = "";
        
        public PublishableUiItem(Folderable item, int depth) {
        	this(item, depth, false);
        }
        public PublishableUiItem(Folderable item, int depth, boolean isSimpleItem) {
            super(item, depth);
            // Simple items skip every lookup, so publishable stays false and all dates and
            // messages stay empty.
            if (!isSimpleItem){
		        Publishable publishable = (Publishable)item;
		        String publishedDate = "";
		        long publishedTime = -1;
		        String schedDate = "";
		        boolean schedError = false;
		        String schedMessage = "";
		        boolean isPublishable = false;
		        boolean isExpired = false;
		        try {
		            isPublishable = publishable.isPublishable();
		            isExpired = publishable.isExpired();
		
		            // published date
		            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
		                                                           DateFormat.SHORT, 
		                                                           StringResource.getContextLocale());
		            // When there is no published date, publishedDate stays empty and publishedTime
		            // stays -1.
		            if (publishable.getPublishedDate() != null) {
		                publishedDate = df.format(publishable.getPublishedDate());
		                publishedTime = publishable.getPublishedDate().getTime();
		            }
		        
		            // schedule date
		            ScheduleItem schedule = null;      
		            // Only the first schedule item returned by the set's iterator is used, so
		            // which one is shown follows the set's ordering.
		            Set items = ((Siteable)publishable).getSite().getScheduleToolbox().getScheduleItemsByItemId(publishable.getUniqueId(), 0);      
		            Iterator iter = items.iterator();
		            if (iter.hasNext()) {
		                schedule = (ScheduleItem)iter.next();
		            }      
		            // A missing or disabled schedule leaves schedDate and schedMessage empty.
		            if (schedule != null && schedule.isEnabled()) {
		                PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();
		                String id = schedule.getUniqueId().uniqueString();
		                Date date;
		                // An expired schedule shows its last run date along with the scheduler's
		                // error text or a success message. A schedule that has not expired shows
		                // its next run date with no message.
		                if (schedule.isExpired()) {
		                    date = schedule.getLastOperationDate();
		                    if (mbean.hasScheduleError(id)) {
		                        schedMessage = StringResource.get(mbean.getScheduleError(id).stringResourceKey);
		                        schedError = true;
		                    }
		                    else {
		                        schedMessage = StringResource.get("ScheduleMessageSuccess");
		                    }
		                }
		                else {
		                    date = schedule.getNextOperationDate();
		                }            
		                schedDate = df.format(date);
		            }
		        }
		        catch (Exception x) { }
		        
		        this.publishable = isPublishable;
		        this.isExpired = isExpired;
		        this.schedDate = schedDate;
		        this.publishedDate = publishedDate;        
		        this.publishedTime = publishedTime;
		        this.schedError = schedError;
		        this.schedMessage = schedMessage;
	        }
        }
        
        /**
         * Seven publish parameters follow the six base parameters.
         */
        protected StringBuffer addJsParameters(StringBuffer js) {
            super.addJsParameters(js).append(',');
            addJsBoolParam(publishable,js).append(',');
            addJsStringParam(publishedDate,js).append(',');
            addJsNumberParam(publishedTime,js).append(',');
            addJsBoolParam(isExpired,js).append(',');
            addJsStringParam(schedDate,js).append(',');
            addJsBoolParam(schedError,js).append(',');
            addJsStringParam(schedMessage,js);
            return js;
        }
    }
    
    /**
     * Content item snapshot adding version, checkout, workflow, owner, type, portlet and thumbnail
     * data.
     */
    static public class ContentItemUiItem extends PublishableUiItem {
        public String checkoutBy = "";
        public String typeName = "";
        public String typeId = "";
        public String user = "";
        /**
         * HTML markup that links each workflow assignee, separated by ", "; it is emitted inside
         * single quotes rather than through addJsStringParam.
         */
        public String userLink = "";
        public String stage = "";
        public boolean inWorkflow = false;
        public boolean isSystemType = false;
        public String portletName = "";
    	/**
    	 * portletId and portletType stay 0 when the item has no portlet; otherwise the type is 2
    	 * for a PortletTemplateId and 1 otherwise.
    	 */
    	public long portletId = 0;
    	public long portletType = 0;
    	/**
    	 * The thumbnail fields are filled only while showImageThumbnails is on and preview info
    	 * exists.
    	 */
    	public String imgUrl = "";
    	public long imgWidth = 0;
    	public long imgHeight = 0;
    	/**
    	 * Filled only for search results, with the unique id of the folder that contains the item.
    	 */
    	public String containerId = "";
    	public String versionNum = "";
    	public String owner = "";
        
        public ContentItemUiItem(Folderable item, int depth, boolean isSearch){
        	this(item, depth, isSearch, false);
        }
        
        public ContentItemUiItem(Folderable item, int depth, boolean isSearch, boolean isSimpleItem) {
        	super(item, depth, isSimpleItem);
        	String checkoutBy = "";
	        String typeName = "";
	        String typeId = "";
	        String user = "";
	        StringBuffer userLink = new StringBuffer(512);
	        String stage = "";
	        boolean inWorkflow = false;
	        boolean isSystemType = false;
	        String portletName = "";
	    	long portletId = 0;
	    	long portletType = 0;
	    	String imgUrl = "";
	    	long imgWidth = 0;
	    	long imgHeight = 0;
	    	String containerId = "";
	    	String versionNum = "";
	    	String owner = "";
	        ContentItem data = null;
	        
	        try {
	        	// If the item isn't a ContentItem, the cast fails, the outer catch logs it and
	        	// every content field keeps its default.
	        	data = (ContentItem)item;
	        	if (!isSimpleItem){
		        	// get version number and checkout user of the active version
		            Version v = data.getVersion();
		        	// getVersion may already return the active version; otherwise the active
		        	// version is fetched from the returned version.
		        	ActiveVersion version = v instanceof ActiveVersion ? (ActiveVersion)v : v.getActiveVersion();
		        	versionNum = version.getVersionNumber().toString();
		            // checkoutBy is set only when the version is checked out and the checkout user
		            // is known.
		            if (version.isCheckedOut() && version.getCheckoutUser() != null) {
		                checkoutBy = version.getCheckoutUser().getName();
		            }   
			        // The portlet lookup has its own try, so a failure there still lets the
			        // workflow, owner and type details load.
			        try {
	    				PortletConfig config = ((ContentItem)item).getPortletConfig();
	    				if (config != null && config.getPortletId() != null) {
	                        portletName = config.getPortletName();
	        				portletId = config.getPortletId().objectId;
	        				portletType = (config.getPortletId() instanceof PortletTemplateId ? 2 : 1);
	    				}
	    			}
	    			catch (Exception x) {
	    				LOG.info(x);
	    			}
	            	WorkflowItem wfItem = null;
	            	// Only ExternalDataException is handled here. Any other exception goes to the
	            	// outer catch and skips the owner, type and thumbnail steps.
	            	try {
	            		wfItem = data.getWorkflowItem();
	            	}
	            	catch (ExternalDataException ede) {
	            		LOG.info(ede.getMessage());
	            	}
		            // With no workflow, or a completed one, stage stays empty and inWorkflow stays
		            // false.
		            if (wfItem != null && !wfItem.isComplete()) {
		                WorkflowStageItem stageItem = wfItem.getStage();
		                if (stageItem != null) {
		                	// a stage may have multiple assignments
		                	List accounts = wfItem.getAccounts();
		                	if(accounts != null && !accounts.isEmpty()) {
			                	for(int i=0;i<accounts.size();i++) {
			                		Account wfAccount = (Account)accounts.get(i);
			                		user = wfAccount.getName();
			                		if(wfAccount instanceof AccountGroup)
			                			userLink.append("<pt:openerLink xmlns:pt=\"http://www.lansadex.com/xmlschemas/ptui/\" pt:objectID=\"");
			                		else
			                			userLink.append("<pt:openerLink xmlns:pt=\"http://www.lansadex.com/xmlschemas/ptui/\" pt:objectID=\"");

			                		// The link carries the account's portal object id, with class
			                		// id 2 for an AccountGroup and 1 for any other account.
			                		userLink.append(wfAccount.getPortalObjectId());
			                		if (wfAccount instanceof AccountGroup)
			                			userLink.append("\" pt:classID=\"2\" ");
			                		else
			                			userLink.append("\" pt:classID=\"1\" ");
			                			
			                		userLink.append("pt:mode=\"102\">");
			                		// The name goes through JavaScript.createJSString and then
			                		// HtmlText.escape before it is placed between the link tags.
			                		userLink.append(HtmlText.escape(JavaScript.createJSString(user)));
			                		userLink.append("</pt:openerLink>");
			                		// The separator is added between links only, not after the
			                		// last one.
			                		if( i < accounts.size() - 1 ) {
			                			userLink.append(", ");
			                		}
			                	} 
		                	} else {
		                		// With a stage but no assigned accounts, user shows a localized
		                		// placeholder and userLink stays empty.
		                		user = StringResource.get("WorkflowMissingAssignmentUser");
		                	}

	                    stage = wfItem.getStage().getName();
	                    inWorkflow = true;
		                }
		            }
	        	}// simple item
	        	
	            // Owner, container, type and thumbnail data are read for simple items too.
	            Account ownerAccount = data.getOwnerUser();
	            if (ownerAccount == null) {
	                owner = StringResource.get("WorkflowMissingAssignmentUser");
	            } else {
	                owner = ownerAccount.getName();
	            }
	            if(isSearch) {
		            Folder searchContainer = item.getContainer();
		            containerId = searchContainer.getUniqueId().uniqueString();
	            }
	            ContentType contentType = (ContentType) data.getType();
	            typeName = contentType.getName();
	            typeId = contentType.getUniqueId().uniqueString();
	            isSystemType = contentType.isSystemType();
	            NavigatorClient.PreviewImageInfo imageInfo = null;
	            // The flag is static, so one setting applies to every item.
	            if ( showImageThumbnails ) {
	            	imageInfo = NavigatorClient.getPreviewImageInfo(data);
	            }
	            
	            if( imageInfo != null ) {
	            	imgUrl = imageInfo.getUrl();
	            	imgWidth = imageInfo.getWidth();
	            	imgHeight = imageInfo.getHeight();
	            }
	            	
	        } catch (Exception x) {
	        	// Logged at debug level only. The fields below still receive whatever was read
	        	// before the failure.
	        	LOG.debug(x.getMessage(), x);
	        }
        
		        this.checkoutBy = checkoutBy;
		        this.typeName = typeName;
		        this.typeId = typeId;
		        this.user = user;
		        this.userLink = userLink.toString();
		        this.stage = stage;
		        this.inWorkflow = inWorkflow;
		        this.isSystemType = isSystemType;
		        this.portletName = portletName;
		    	this.portletId = portletId;
		    	this.portletType = portletType;
		    	this.imgUrl = imgUrl;
		    	this.imgWidth = imgWidth;
		    	this.imgHeight = imgHeight;
		    	this.containerId = containerId;
		    	this.versionNum = versionNum;
		    	this.owner = owner;
	        }
        
        protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("AddContentItem(");
        }
        
        /**
         * Seventeen parameters follow the publish parameters, and the order differs from the field
         * declarations: the portlet fields come last. userLink is delimited by single quotes and
         * is not passed through escape, so the markup is emitted exactly as built.
         */
        protected StringBuffer addJsParameters(StringBuffer js) {
            super.addJsParameters(js).append(',');
            addJsStringParam(checkoutBy,js).append(',');
            addJsStringParam(typeName,js).append(',');
            addJsStringParam(typeId,js).append(',');
            addJsStringParam(user,js).append(',');
            js.append("'").append(userLink).append("'").append(',');
            addJsStringParam(stage,js).append(',');
            addJsBoolParam(inWorkflow,js).append(',');
            addJsBoolParam(isSystemType,js).append(',');
            addJsStringParam(imgUrl,js).append(',');
            addJsNumberParam(imgWidth,js).append(',');
            addJsNumberParam(imgHeight,js).append(',');
            addJsStringParam(containerId,js).append(',');
            addJsStringParam(versionNum,js).append(',');
            addJsStringParam(owner,js).append(',');
            addJsStringParam(portletName,js).append(',');
            addJsNumberParam(portletId,js).append(',');
            addJsNumberParam(portletType,js);
            return js;
        }
        public int getCategory() {
            return 3;
        }
        public String getIconFile() {
            return "icon_content_item.gif";
        }
        public String getCategoryName() {
            return StringResource.get("ContentItem");
        }
    }
    
    /**
     * Carries only the base fields; content types have no publish or schedule data here.
     */
    static public class ContentTypeUiItem extends FolderableUiItem {
        public ContentTypeUiItem(Folderable item) {
            this(item, Integer.MIN_VALUE);
        }
        public ContentTypeUiItem(Folderable item, int depth) {
            super(item, depth);
        }
        protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("AddContentType(");
        }
        public int getCategory() {
            return 2;
        }
        public String getIconFile() {
            return "icon_data_entry_template.gif";
        }
        public String getCategoryName() {
            return StringResource.get("ContentType");
        }
    }
    
    /**
     * Carries only the base fields, like ContentTypeUiItem.
     */
    static public class SelectionListUiItem extends FolderableUiItem {
        public SelectionListUiItem(Folderable item, int depth) {
            super(item, depth);
        }
        protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("AddSelectionList(");
        }
        public int getCategory() {
            return 4;
        }
        public String getIconFile() {
            return "icon_selection_list.gif";
        }
        public String getCategoryName() {
            return StringResource.get("SelectionList");
        }
    }
    
    /**
     * Template snapshot adding the template's content type and portlet.
     */
    static public class TemplateUiItem extends PublishableUiItem {
        public String typeName;
        public String typeId;
        public String portletName = "";
    	public long portletId = 0;
    	public long portletType = 0;
    	
        public TemplateUiItem(Folderable item, int depth){
        	this(item, depth, false);
        }
        
        /**
         * The type name and id are read even for simple items; the portlet fields are filled only
         * for full items and otherwise keep their initial values.
         */
        public TemplateUiItem(Folderable item, int depth, boolean isSimpleItem) {
        	super(item, depth, isSimpleItem);
	        String typeName = "";
	        String typeId = "";
	        String portletName = "";
			long portletId = 0;
			long portletType = 0;
			try {
	            // A template with no type leaves typeName and typeId empty.
	            ContentType type = (ContentType)((Template)item).getType();
	            if (type != null) {
	                typeName = type.getName();
	                typeId = type.getUniqueId().uniqueString();
	            }
	        }
	        catch (Exception x) {
	            LOG.debug(x.getMessage(), x);
	        }
	        this.typeName = typeName;
	        this.typeId = typeId;
			if (!isSimpleItem){
				try {
					PortletConfig config = ((Template)item).getPortletConfig();
					if (config != null && config.getPortletId() != null) {
						portletName = config.getPortletName();
						portletId = config.getPortletId().objectId;
						portletType = (config.getPortletId() instanceof PortletTemplateId ? 2 : 1);
					}
				}
				catch (Exception x) {
					LOG.info(x);
				}
		        this.portletName = portletName;
		    	this.portletId = portletId;
		    	this.portletType = portletType;
			}
	        
        }
        protected StringBuffer addJsFuncName(StringBuffer js) {
            return js.append("AddTemplate(");
        }
        /**
         * Five parameters follow the publish parameters; the portlet type is 2 for a
         * PortletTemplateId, 1 for another id and 0 when there is none.
         */
        protected StringBuffer addJsParameters(StringBuffer js) {
            super.addJsParameters(js).append(',');
            addJsStringParam(typeName,js).append(',');
            addJsStringParam(typeId,js).append(',');
            addJsStringParam(portletName,js).append(',');
            addJsNumberParam(portletId,js).append(',');
            addJsNumberParam(portletType,js);
            return js;
        }
        public int getCategory() {
            return 1;
        }
        public String getIconFile() {
            return "icon_presentation_template.gif";
        }
        public String getCategoryName() {
            return StringResource.get("Template"); 
        }
    }
    
    /**
     * Flat tree-row record built only from values the caller passes in; it performs no item
     * lookups.
     */
    public static class TreeFolderUiItem {
        public String id;
        public String name;
        public String containerId;
        public boolean isOpen;
        public boolean isWorking;
        public boolean hasFolders;
        public int level;
        public String workflowuuid;
        public String workflowInherited = "";
        public String uuid;
        public int roleId;
        public boolean isScheduled;
        public StringBuffer portletNames;
        public StringBuffer portletIds;
        public StringBuffer portletTypes;
        
        public TreeFolderUiItem(String id, String name, String containerId, boolean isOpen, boolean isWorking, boolean hasFolders, int level, List portletNames, List portletIds, List portletTypes, String uuid, int roleId, boolean isScheduled)
        {
            initParams(id, name, containerId, isOpen, isWorking, hasFolders, level, portletNames, portletIds, portletTypes, uuid, roleId, isScheduled);            
        }
        
        /**
         * A record built this way has null portlet buffers until initParams runs, so initParams
         * must be called before addJsFunction.
         */
        TreeFolderUiItem()
        {
            //package-private constructor for callers that invoke initParams directly
        }
        
        /**
         * portletIds and portletTypes are read at the same indexes as portletNames, so they must
         * be at least as long as portletNames. When portletNames is null, all three strings stay
         * empty and the other two lists are ignored.
         */
        void initParams(String id, String name, String containerId, boolean isOpen, boolean isWorking, boolean hasFolders, int level, List portletNames, List portletIds, List portletTypes, String uuid, int roleId, boolean isScheduled)
        {
            this.id = id;
            this.name = name;
            this.containerId = containerId;
            this.isOpen = isOpen;
            this.isWorking = isWorking;
            this.hasFolders = hasFolders;
            this.level = level;
            // The buffers are recreated on every call, so calling initParams again replaces the
            // earlier lists instead of appending to them.
            this.portletNames = new StringBuffer(128).append("");
            this.portletIds = new StringBuffer(128).append("");
            this.portletTypes = new StringBuffer(128).append("");
            
            if (portletNames != null){
	            for (int i = 0; i < portletNames.size(); i++) {
	                if (i > 0) {
	                    this.portletNames.append(",");
	                    this.portletIds.append(",");
	                    this.portletTypes.append(",");
	                }
	                this.portletNames.append(portletNames.get(i));
	                this.portletIds.append(portletIds.get(i));
	                this.portletTypes.append(portletTypes.get(i));   
	            }
            }
            this.uuid = uuid;
            this.roleId = roleId;
            this.isScheduled = isScheduled; 
        }
        
        /**
         * Thirteen parameters; unlike FolderableUiItem.addJsFunction, the statement ends with a
         * newline, so successive rows land on separate lines.
         */
        StringBuffer addJsFunction(StringBuffer js) {
            js.append("AddTreeFolder(");
            addJsStringParam(id, js).append(',');
            addJsStringParam(name, js).append(',');
            addJsStringParam(containerId, js).append(',');
            addJsBoolParam(isOpen, js).append(',');
            addJsBoolParam(isWorking, js).append(',');
            addJsBoolParam(hasFolders, js).append(',');
            addJsNumberParam(level, js).append(',');
            addJsStringParam(portletNames.toString(), js).append(',');
            addJsStringParam(portletIds.toString(), js).append(',');
            addJsStringParam(portletTypes.toString(), js).append(',');
            addJsStringParam(uuid, js).append(',');
            addJsNumberParam(roleId, js).append(',');
            addJsBoolParam(isScheduled, js);
            js.append(");\n");
            return js;
        }
    }
        
    /**
     * Read once when the class is initialized, with true passed as the default argument.
     */
    private static boolean showImageThumbnails = ContentSystem.getBoolProperty( "ShowImageThumbnails", true );
    
    public static FolderableUiItem getFolderableUiItem(Folderable item, int depth, boolean isSearch)
    {
        return getFolderableUiItem(item, depth, isSearch, false);
    }
    
    /**
     * Folder is tested first, and a type matching none of the branches returns null. Folders are
     * built one level deeper (depth+1) with full lookups and no subfolders, so isSimpleItem
     * doesn't apply to them; only the folder branch catches constructor exceptions, logging them
     * and returning null. Content types and selection lists ignore isSearch and isSimpleItem.
     */
    public static FolderableUiItem getFolderableUiItem(Folderable item, int depth, boolean isSearch, boolean isSimpleItem) {
        FolderableUiItem uiItem = null;
        if (item instanceof Folder) {
            // include folder created/modified dates
		    try {
		        uiItem = new FolderUiItem(item, depth+1);
		    }
		    catch (Exception x) {
		        LOG.error(x.getMessage(), x);
            }
        }
        else if (item instanceof ContentItem) {
            uiItem = new ContentItemUiItem(item, depth, isSearch, isSimpleItem);
        } 
        else if (item instanceof ContentType) {
            uiItem = new ContentTypeUiItem(item, depth);
        }       
        else if (item instanceof Template) {
            uiItem = new TemplateUiItem(item, depth, isSimpleItem);
        }  
      
        else if (item instanceof SelectionList) {
            uiItem = new SelectionListUiItem(item, depth);
        }         
        return uiItem;
    }

    /**
     * Helper method that retrieves the name from the editor of
     * an object
     * 
     * @param data object to process, e.g. ContentItem, Template, etc
     */
    public static String getCurrentEditorName(Editable data) {    
        // Returns an empty string when there is no editor or the lookup throws DataException.
        String name = "";
        try {
            AccountUser editor = data.getEditor();
            if (editor != null) {
                name = editor.getName();
            }
        } 
        catch (DataException x) {
        }           
        return name;
    }  

}
