/*
 * Declares the contract of a content service that works on folders, content items, data entry
 * templates, presentation templates and selection lists, each addressed by a path string or a
 * UUID. One of the four establish methods yields a CSApiSession, which every other method takes as
 * its first argument, and endSession takes it back. Most operations declare
 * CSObjectNotFoundException and CSSecurityException. List and Map parameters and results are raw
 * types, so their element types are not fixed by these signatures.
 */
package com.lansadex.content.service.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface ICSService {
	/**
	 * Interface fields are implicitly public static final, so these modifiers change nothing; this
	 * is the separator for the path strings the methods take.
	 */
	public final static String PATH_SEPARATOR = "/";

	/**
	 * Builds a session from a user name and password; the returned session is the handle every
	 * other call needs.
	 */
	public CSApiSession establishSession(String username, String password)
			throws CSSecurityException;

	/**
	 * Builds a session from a single remote token string instead of a user name and password.
	 */
	public CSApiSession establishTokenSession(String remoteToken)
			throws CSSecurityException;

	/**
	 * Builds a session from a numeric user id plus a user name, with no password.
	 */
	public CSApiSession establishInternalSession(int userID, String username)
			throws CSSecurityException;

	/**
	 * Takes only a user id, with no name, password or token, yet still declares
	 * CSSecurityException.
	 */
	public CSApiSession establishInternalSessionNoAuth(int userID)
			throws CSSecurityException;

	/**
	 * Declares only CSIllegalStateException, so a session that cannot be ended is reported as a
	 * state error rather than a security one.
	 */
	public void endSession(CSApiSession session)
			throws CSIllegalStateException;

	public CSFolder getRootFolder(CSApiSession session)
			throws CSSecurityException;

	/**
	 * Returns a boolean and declares no checked exception, so a path can be tested here before
	 * calling a by-path getter that would throw CSObjectNotFoundException.
	 */
	public boolean doesObjectExist(CSApiSession session, String path);

	public boolean doesFolderPathExist(CSApiSession session, String folderPath);

	/**
	 * Each kind of object has a by-path and a by-UUID lookup; both declare the same two
	 * exceptions.
	 */
	public CSFolder getFolderByPath(CSApiSession session, String path)
			throws CSObjectNotFoundException, CSSecurityException;

	public CSFolder getFolderByUUID(CSApiSession session, String uuid)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Raw List; the signature does not fix its element type, so callers must cast each element.
	 */
	public List getSubfolders(CSApiSession session, String folderPath)
			throws CSObjectNotFoundException, CSSecurityException;

	public List getDataEntryTemplates(CSApiSession session, String folderPath)
			throws CSObjectNotFoundException, CSSecurityException;

	public CSDataEntryTemplate getDataEntryTemplateByPath(
			CSApiSession session, String path) throws CSObjectNotFoundException,
			CSSecurityException;

	public CSDataEntryTemplate getDataEntryTemplateByUUID(
			CSApiSession session, String uuid) throws CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Takes the path of a content item, not of a template, and returns the template that item is
	 * based on.
	 */
	public CSDataEntryTemplate getDataEntryTemplateForItem(
			CSApiSession session, String itemPath)
			throws CSObjectNotFoundException, CSSecurityException;

	public List getContentItems(CSApiSession session, String folderPath)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Narrows getContentItems to one folder and one data entry template, so both paths must
	 * resolve.
	 */
	public List getContentItemsForDataEntryTemplate(CSApiSession session,
			String folderPath, String templatePath)
			throws CSObjectNotFoundException, CSSecurityException;

	public CSContentItem getContentItemByPath(CSApiSession session,
			String path) throws CSObjectNotFoundException, CSSecurityException;

	public CSContentItem getContentItemByUUID(CSApiSession session,
			String uuid) throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Returns a CSContentItemDetails rather than the CSContentItem that getContentItemByPath
	 * returns for the same path.
	 */
	public CSContentItemDetails getContentItemDetails(CSApiSession session,
			String path) throws CSObjectNotFoundException, CSSecurityException;

	public List getPresentationTemplates(CSApiSession session,
			String folderPath) throws CSObjectNotFoundException,
			CSSecurityException;

	public CSPresentationTemplate getPresentationTemplateByPath(
			CSApiSession session, String path) throws CSObjectNotFoundException,
			CSSecurityException;

	public CSPresentationTemplate getPresentationTemplateByUUID(
			CSApiSession session, String uuid) throws CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * The ACL comes back as a raw Map whose key and value types the signature leaves open.
	 */
	public Map getACL(CSApiSession session, String path)
			throws CSObjectNotFoundException, CSSecurityException;

	public void setACL(CSApiSession session, String path, Map acl)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * The new folder is named by parentPath plus name; an existing name under that parent is
	 * reported as CSDuplicateNameException.
	 */
	public CSFolder createFolder(CSApiSession session, String parentPath,
			String name) throws CSDuplicateNameException,
			CSObjectNotFoundException, CSSecurityException;

	public void delete(CSApiSession session, String path)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Renaming declares CSDuplicateNameException, while moveToFolder below does not.
	 */
	public void renameObject(CSApiSession session, String path, String newName)
			throws CSObjectNotFoundException, CSDuplicateNameException,
			CSSecurityException;

	public void moveToFolder(CSApiSession session, String path,
			String folderPath) throws CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Initial property values are passed as a List here, whereas createContentItem takes them as a
	 * Map.
	 */
	public CSDataEntryTemplate createDataEntryTemplate(CSApiSession session,
			String folderPath, String name, List propertyValues)
			throws CSDuplicateNameException, CSObjectNotFoundException,
			CSSecurityException;

	public void addPropertyToDataEntryTemplate(CSApiSession session,
			String templatePath, CSProperty property)
			throws CSObjectNotFoundException, CSSecurityException;

	public void removePropertyFromDataEntryTemplate(CSApiSession session,
			String templatePath, CSProperty property)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Filters the properties under a folder by one CSPropertyType.
	 */
	public List getPropertiesByPropertyType(CSApiSession session,
			String folderPath, CSPropertyType propType)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Reads the file data from the caller's InputStream, hence the declared IOException; fileName
	 * is passed separately from the stream.
	 */
	public void uploadFileProperty(CSApiSession session, String contentPath,
			String propertyName, String fileName, InputStream inputStream)
			throws CSSecurityException, CSObjectNotFoundException,
			CSIllegalArgumentException, IOException;

	/**
	 * Writes the property's file data into the caller's OutputStream and also returns a String.
	 */
	public String downloadFileProperty(CSApiSession session,
			String contentPath, String propertyName, OutputStream outputStream)
			throws CSSecurityException, CSObjectNotFoundException,
			CSIllegalArgumentException, IOException;

	/**
	 * Hands the file data back as an InputStream instead of writing to a caller's stream.
	 */
	public InputStream downloadFilePropertyAsStream(CSApiSession session,
			String contentPath, String propertyName)
			throws CSSecurityException, CSObjectNotFoundException,
			CSIllegalArgumentException, IOException;

	/**
	 * Image height and width each have a getter returning an int and a setter taking one.
	 */
	public int getImagePropertyHeight(CSApiSession session,
			String itemPath, String propertyName) throws CSSecurityException,
			CSObjectNotFoundException, CSIllegalArgumentException;

	public void setImagePropertyHeight(CSApiSession session,
			String itemPath, String propertyName, int imageHeight)
			throws CSSecurityException, CSObjectNotFoundException,
			CSIllegalArgumentException;

	public int getImagePropertyWidth(CSApiSession session, String contentPath,
			String propertyName) throws CSSecurityException,
			CSObjectNotFoundException, CSIllegalArgumentException;

	public void setImagePropertyWidth(CSApiSession session, String itemPath,
			String propertyName, int imageWidth) throws CSSecurityException,
			CSObjectNotFoundException, CSIllegalArgumentException;

	/**
	 * The item is built from a data entry template given by path, with property values in a raw
	 * Map.
	 */
	public CSContentItem createContentItem(CSApiSession session,
			String folderPath, String name, String dataEntryTemplatePath,
			Map propertyValues) throws CSDuplicateNameException,
			CSObjectNotFoundException, CSSecurityException;

	/**
	 * Unlike createContentItem, saving declares CSIllegalStateException and
	 * CSIllegalArgumentException.
	 */
	public void savePropertyValues(CSApiSession session,
			String itemPath, Map propertyValues)
			throws CSIllegalStateException, CSIllegalArgumentException,
			CSObjectNotFoundException, CSSecurityException;

	/**
	 * Takes no new name, unlike copyFolder below, so the copy's name is not chosen by the caller.
	 */
	public CSContentItem copyContentItem(CSApiSession session,
			String contentItemPath, String parentFolderPath)
			throws CSObjectNotFoundException, CSDuplicateNameException,
			CSSecurityException;

	public CSFolder copyFolder(CSApiSession session, String folderPath,
			String parentFolderPath, String newName)
			throws CSObjectNotFoundException, CSDuplicateNameException,
			CSSecurityException;

	/**
	 * Declares no CSDuplicateNameException, unlike the other two copy methods.
	 */
	public void copyToExistingFolder(CSApiSession session, String objectPath,
			String parentFolderPath) throws CSObjectNotFoundException,
			CSSecurityException;

	public Map getPropertyValues(CSApiSession session, String itemPath)
			throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Restricts the result to the listed property names; the extra CSIllegalArgumentException sets
	 * it apart from the overload above.
	 */
	public Map getPropertyValues(CSApiSession session, String itemPath,
			List propertyNames) throws CSObjectNotFoundException,
			CSIllegalArgumentException, CSSecurityException;

	/**
	 * isCheckedOut, checkoutItem, uncheckoutItem and checkinItem all act on one item path; the
	 * three state-changing calls declare CSIllegalStateException.
	 */
	public boolean isCheckedOut(CSApiSession session, String itemPath)
			throws CSObjectNotFoundException, CSSecurityException;

	public void checkoutItem(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	public void uncheckoutItem(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	public void checkinItem(CSApiSession session, String itemPath,
			String comment) throws CSIllegalStateException,
			CSObjectNotFoundException, CSSecurityException;

	/**
	 * Declares only CSObjectNotFoundException, with no security or state exception.
	 */
	public void updateItemWorkflowData(CSApiSession session, String itemPath)
			throws CSObjectNotFoundException;

	/**
	 * publish and preview both return a String for the given item path.
	 */
	public String publish(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	public String preview(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Takes no path and declares no checked exception.
	 */
	public String getPublishLog(CSApiSession session);

	public void expire(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	public void unexpire(CSApiSession session, String itemPath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	public String getContentItemEditorUrl(CSApiSession session,
			String contentItemPath) throws CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * The short form declares CSIllegalArgumentException; the Complete form below adds the default
	 * flag, version reset flag and comments but does not declare it.
	 */
	public CSPresentationTemplate createPresentationTemplate(
			CSApiSession session, String folderPath, String name, String text)
			throws CSDuplicateNameException, CSObjectNotFoundException,
			CSIllegalArgumentException, CSSecurityException;

	public CSPresentationTemplate createPresentationTemplateComplete(
			CSApiSession session, String folderPath, String name, String text,
			boolean isDefaultTemplate, boolean resetVersionInfo, String comments)
			throws CSDuplicateNameException, CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Takes the same default flag, version reset flag and comments as
	 * createPresentationTemplateComplete.
	 */
	public void updatePresentationTemplate(CSApiSession session,
			String templatePath, String text, boolean isDefaultTemplate,
			boolean resetVersionInfo, String comments)
			throws CSObjectNotFoundException, CSSecurityException;

	public void attachPresentationTemplate(CSApiSession session,
			String dataEntryTemplatePath, String presentationTemplatePath)
			throws CSIllegalStateException, CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Detaching needs only the data entry template path, not the presentation template's.
	 */
	public void detachPresentationTemplate(CSApiSession session,
			String dataEntryTemplatePath) throws CSIllegalStateException,
			CSObjectNotFoundException, CSSecurityException;

	/**
	 * Declares the broad CSException instead of the specific exceptions the other methods list,
	 * and returns a raw List.
	 */
	public List validateTemplateText(CSApiSession session,
			String selectedPresentationTemplate, String text)
			throws CSException;

	/**
	 * The initial entries of the selection list are passed as a String array.
	 */
	public CSSelectionList createSelectionList(CSApiSession session,
			String folderPath, String name, String[] values)
			throws CSDuplicateNameException, CSObjectNotFoundException,
			CSSecurityException;

	public List getSelectionLists(CSApiSession session, String folderPath)
			throws CSObjectNotFoundException, CSSecurityException;

	public CSSelectionList getSelectionListByPath(CSApiSession session,
			String path) throws CSObjectNotFoundException, CSSecurityException;

	public CSSelectionList getSelectionListByUUID(CSApiSession session,
			String uuid) throws CSObjectNotFoundException, CSSecurityException;

	/**
	 * Adding declares CSDuplicateNameException, while removing below declares
	 * CSIllegalArgumentException instead.
	 */
	public void addStringToSelectionList(CSApiSession session, String path,
			String newString) throws CSObjectNotFoundException,
			CSSecurityException, CSDuplicateNameException;

	public void removeStringFromSelectionList(CSApiSession session,
			String path, String stringToRemove)
			throws CSObjectNotFoundException, CSSecurityException,
			CSIllegalArgumentException;

	public void associatePortletWithItem(CSApiSession session,
			String itemPath, int portletID) throws CSObjectNotFoundException,
			CSSecurityException;

	/**
	 * Takes only the portlet id, with no item or folder path.
	 */
	public void removePortletAssociation(CSApiSession session, int portletID)
			throws CSObjectNotFoundException, CSSecurityException;

	public void addPortletAssociationToFolder(CSApiSession session,
			String folderPath, int portletID) throws CSObjectNotFoundException,
			CSSecurityException;

	public void removePortletAssociationFromFolder(CSApiSession session,
			String folderPath, int portletID) throws CSObjectNotFoundException,
			CSIllegalArgumentException, CSSecurityException;

	/**
	 * Each by-folder-UUID lookup also takes a zone name and adds CSIllegalArgumentException to the
	 * usual two exceptions.
	 */
	public CSFolder getFolderByFolderUUID(CSApiSession session,
			String folderUUID, String zoneName)
			throws CSObjectNotFoundException, CSIllegalArgumentException,
			CSSecurityException;

	public CSContentItem getContentItemByFolderUUID(CSApiSession session,
			String folderUUID, String zoneName)
			throws CSObjectNotFoundException, CSIllegalArgumentException,
			CSSecurityException;

	public CSDataEntryTemplate getDataEntryTemplateByFolderUUID(
			CSApiSession session, String folderUUID, String zoneName)
			throws CSObjectNotFoundException, CSIllegalArgumentException,
			CSSecurityException;

	public CSPresentationTemplate getPresentationTemplateByFolderUUID(
			CSApiSession session, String folderUUID, String zoneName)
			throws CSObjectNotFoundException, CSIllegalArgumentException,
			CSSecurityException;
}
