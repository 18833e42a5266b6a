/*
 * Serves as the entry point for one site. It returns the root, system and temp folders and its
 * sections, hands out one toolbox per content area, and resolves objects by id, version, UUID or
 * folder path. It builds id, revision and version-number values, tracks the current user, imports
 * dom4j documents and creates temp files. getContext returns an untyped context object.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.util.DataSource;
import com.lansadex.util.file.TempFile;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;

public interface Site extends Nameable {
    DataAccessApi getDataAccessApi();

    Object getContext();

    Folder getRootFolder() throws DataException;

    List getSections() throws DataException;

    Folder getCommunityTemplatingSection() throws DataException;

    Folder createFolder() throws DataException;

    Folder getSystemRoot() throws DataException;

    Folder getTempFolder() throws DataException;

    ContentTypeToolbox getContentTypeToolbox();

    ContentItemToolbox getContentItemToolbox();

    TemplateToolbox getTemplateToolbox();

    AccountToolbox getAccountToolbox();

    ScheduleToolbox getScheduleToolbox();

    SelectionListToolbox getSelectionListToolbox();

    WorkflowToolbox getWorkflowToolbox();

    PortalToolbox getPortalToolbox();

    PublishingTargetToolbox getPublishingTargetToolbox();

    PortletToolbox getPortletToolbox();

    Unique getUniqueObject(Unique.Id id) throws DataException;

    Folder getUniqueFolder(Unique.Id id) throws DataException;

    /**
     * Adds a version number to the id, so a specific version of the object is fetched.
     */
    Unique getUniqueObject(Unique.Id id, Version.Number version) throws DataException;

    Unique getUniqueObject(String uuid) throws DataException;

    Object importDocument(Document document) throws DataException;

    /**
     * The three overloads build an id from an int, from a string, or from a prefix plus a code,
     * matching Unique.Id's getPrefix and getIdCode.
     */
    Unique.Id makeUniqueId(int id);

    Unique.Id makeUniqueId(String idString);

    Unique.Id makeUniqueId(String prefix, int idCode);

    Revision.Number makeRevisionNumber(String number);

    Version.Number makeVersionNumber(String number);

    void deleteAllEditLocks() throws DataException, ContentSecurityException;

    /**
     * The byte mode is passed along to each path lookup. Overloads with a Class narrow the results
     * to that type, and the relative variants resolve the path from the given base folder.
     */
    Collection findObjectsByAbsolutePath(String[] path, byte mode) throws DataException;

    Collection findObjectsByAbsolutePath(String[] path, byte mode, Class type) throws DataException;

    Collection findObjectsByAbsoluteSystemPath(String[] path, byte mode) throws DataException;

    Collection findObjectsByAbsoluteSystemPath(String[] path, byte mode, Class type) throws DataException;

    Collection findObjectsByRelativePath(Folder base, String[] path, byte mode) throws DataException;

    Collection findObjectsByRelativePath(Folder base, String[] path, byte mode, Class type) throws DataException;

    /**
     * StandardVersionPolicy.checkin reads this user and records it against each archived version.
     */
    AccountUser getCurrentUser();

    void setCurrentUser(AccountUser user);

    TempFile createTempFile() throws DataException;

    /**
     * Besides the empty form, temp files can be filled from an InputStream or from a DataSource.
     */
    TempFile createTempFile(InputStream input) throws DataException;

    TempFile createTempFile(DataSource source) throws DataException;
}
