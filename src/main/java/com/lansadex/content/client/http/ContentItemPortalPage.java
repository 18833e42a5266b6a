/*
 * Holds the state that a content item editor page shows: the item's identity, type, image, publish
 * and version details, checkout owner and workflow flags. That state sits in package-private
 * fields, and this class has no setters for them. Most getters return a field exactly as stored. A
 * few derive their answer instead: getPublishableDescription picks a localized message, inWorkflow
 * combines two workflow fields, and getLangSelectOptionsHTML builds select options and returns
 * empty text if anything fails.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.StringResource;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentItemPortalPage extends EditorPage {
	/**
	 * Text fields default to the empty string, so getters return "" rather than null until a value
	 * is set.
	 */
	String path = "";
	String name = "";
	String target = "";
	String typeName = "";
	String namePropertyDisplayName = "";
	/**
	 * Unlike its neighbours this defaults to null, and its getter passes null through unchanged.
	 */
	String namePropertyDescription = null;
	String imageName = "";
	String imageWidth = "";
	String imageHeight = "";
	boolean systemType = false;
	String containerId = "";
	String itemId = "";
	String publishingInfo = "";
	String familyList = "";
	List propertyList = null;
	com.lansadex.content.security.Role userRole = null;

	// WorkFlow
	boolean workflowEnabled = false;
	String workflowProcessId = null;
	String workflowActivityId = null;
	boolean isWorkflowActivityPublishable = false;
	boolean itemAllowsPublishNotInWorkflow = false;
	boolean folderAllowsPublishNotInWorkflow = false;
	String itemNotes = null;
	boolean doOpenerReload = false;
	boolean hasOpenerReloadOccurred = false;
	/**
	 * -1 is the initial action id, kept until a value is assigned.
	 */
	int workflowActionId = -1;

	boolean canReject = false;
	boolean canApprove = false;
	boolean canTransfer = false;

	String eventsVersionNum = null;
	List versionList = null;
	List versionEventList = null;
	boolean publishable = false;
	String templateName = "";
	String assocPortlet = "";
	String assocPortletInherited = "";
	String previewUrl = null;
	String versionNumber = "";
	String alertMsg = "";

	boolean enableUnlock = false;
	/**
	 * Read from the system property once, when the page object is created, and false if the
	 * property is absent.
	 */
	boolean enableEditableDiv = ContentSystem.getBoolProperty("UseIELongTextControl", false);
	boolean isSubmit = false;
	String checkoutUserName = "";
	String currentUserName = "";
	boolean canCheckout = false;
	/**
	 * Starts true, so an untouched page reports that publishing is up to date.
	 */
	boolean isPublishUptoDate = true;
	String ownerName = "";
	/**
	 * -1 stands for an owner id that has not been set, with ownerName staying "".
	 */
	int ownerId = -1;
	boolean isExpired = false;
	boolean didCheckout = false;
    String instructions = "";
    /**
     * Becomes the language argument to getLangSelectOptionsHTML and defaults to "en".
     */
    String indexLanguage = "en";
	private static final Log LOG = LogFactory.getLog(ContentItemPortalPage.class);

	public static final int MAX_ITEM_NAME = 30;
	public static final int MAX_USER_NAME = 20;
	public static final int MAX_STAGE_NAME = 25;
	public static final int MAX_TYPE_NAME = 25;
	public static final int MAX_GADGET_NAME = 25;
	public static final int MAX_PATH_ITEM_NAME = 15;

	/**
	 * Each value is a distinct power of two, so values can be OR-ed into one mask. For example,
	 * REQUIRED_TO_PUBLISH | REQUIRED_TO_CHECK_IN = 3.
	 */
	public static final class PropertyAttributeTypes {
		public static final int REQUIRED_TO_PUBLISH = 1;
		public static final int REQUIRED_TO_CHECK_IN = 2;
		public static final int REQUIRED_ERROR = 4;
	}

	ContentItemPortalPage(String _targetId) {
		super(_targetId);
	}

	ContentItemPortalPage(ContentItemPortalClient _ep) {
		super(_ep);
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getNamePropertyDisplayName() {
		return namePropertyDisplayName;
	}

	public String getNamePropertyDescription() {
		return namePropertyDescription;
	}
	
	public String getTemplateName(){
		return templateName;
	}

	public String getImageName() {
		return imageName;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public boolean isSystemType() {
		return systemType;
	}

	public String getContainerId() {
		return containerId;
	}

	public String getItemId() {
		return itemId;
	}

	/**
	 * The checks run in a fixed order and expiry comes first. An item that is both expired and
	 * publishable gets the expired message. A publishable system type gets a message that includes
	 * its type name. A publishable item of any other type gets the page message. A non-publishable
	 * item gets the component message if templateName is non-empty, otherwise the no-template
	 * message.
	 */
	public String getPublishableDescription() {
		String publishableText = null;
		if (isExpired()) {
			publishableText = StringResource.get("ContentItemPublishExpired");
		} else if (isPublishable()) {
			if (isSystemType()) {
				publishableText = StringResource.get(
						"ContentItemSystemTypePublishMsg", getTypeName());
			} else {
				publishableText = StringResource.get("ContentItemPublishPageMsg");
			}
		} else {
			// templateName must not be null, because equals is called on it. Its "" default covers
			// a fresh page.
			if (!templateName.equals(""))
				publishableText = StringResource
						.get("ContentItemPublishComponent");
			else
				publishableText = StringResource
						.get("ContentItemPublishNoTemplate");
		}

		return publishableText;
	}

	public String getAssociatedGadget() {
		return assocPortlet;
	}

	public String getAssociatedGadgetInherited() {
		return assocPortletInherited;
	}

	public java.util.List getPropertyList() {
		return propertyList;
	}

	public com.lansadex.content.security.Role getUserRole() {
		return userRole;
	}

	public boolean workflowEnabled() {
		return workflowEnabled;
	}

	public String getWorkflowProcessId() {
		return workflowProcessId;
	}

	public String getWorkflowActivityId() {
		return workflowActivityId;
	}

	/**
	 * All three conditions must hold. With workflow enabled but workflowProcessId null or "", the
	 * result is false.
	 */
	public boolean inWorkflow() {
		return workflowEnabled && workflowProcessId != null
				&& !workflowProcessId.equals("");
	}

	public boolean isWorkflowActivityPublishable() {
		return isWorkflowActivityPublishable;
	}

	public boolean doOpenerReload() {
		return doOpenerReload;
	}

	public boolean hasOpenerReloadOccurred() {
		return hasOpenerReloadOccurred;
	}

	public int getWorkflowActionId() {
		return workflowActionId;
	}

	public String getItemNotes() {
		// Turns a null note into "", so callers can always use the result as text.
		return (null == itemNotes) ? "" : itemNotes;
	}

	public String getEventsVersionNum() {
		return eventsVersionNum;
	}

	public List getVersionList() {
		return versionList;
	}

	public List getVersionEventList() {
		return versionEventList;
	}

	public boolean isPublishable() {
		return publishable;
	}

	public boolean isVersioningEnabled() {
		// Returns true whatever the page state is.
		return true;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}
	
	public boolean useEditableDiv() {
	    return enableEditableDiv;
	}

	public String getAlertMessage() {
		return alertMsg;
	}

	public boolean enableUnlock() {
		return enableUnlock;
	}

	public boolean isPortalSubmit() {
		return isSubmit;
	}

	public String getCheckoutUserName() {
		return checkoutUserName;
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

	public boolean canCheckout() {
		return canCheckout;
	}

	public String getOwnerName() {
		return ownerName;
	}
	
	public int getOwnerId() {
	    return ownerId;
	}

	public boolean isPublishUptoDate() {
		return isPublishUptoDate;
	}

	public boolean isExpired() {
		return isExpired;
	}

	public boolean didCheckout() {
		return didCheckout;
	}

	public String getInstructions() {
		return instructions;
	}

	public boolean canApprove() {
		return canApprove;
	}
	
	public boolean canReject() {
		return canReject;
	}
	
	public boolean canTransfer() {
		return canTransfer;
	}
	
	public boolean itemAllowsPublishNotInWorkflow() {
		return itemAllowsPublishNotInWorkflow;
	}
	
	public boolean folderAllowsPublishNotInWorkflow() {
		return folderAllowsPublishNotInWorkflow;
	}

    /**
     * Passes indexLanguage, "indexLang", the resource bundle and the negation of amEditing() to
     * the helper, and returns its HTML.
     */
    public String getLangSelectOptionsHTML() {
        try {
            return CIEditorUiHelper.IndexLanguages.getSelectOptionsHTML(indexLanguage, "indexLang", 
                StringResource.getResourceBundle(), (!amEditing()));
        }
        catch(Throwable t) {
            LOG.warn("Failed to get index languages", t);
            return "";
        }
    }
}
