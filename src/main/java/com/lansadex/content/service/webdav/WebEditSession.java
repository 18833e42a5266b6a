/*
 * Keeps the state of one web edit in a managed content session and passes save and close work to
 * the WebEdit implementation. The constructor opens a session with a 30 minute timeout and a
 * listener. It then stores the host client id, temp item UUID, file property index, name and path,
 * login name, content item UUID and dates in the session's value map, and the getters read them
 * back by key. getWebEditSession rebuilds a wrapper from a session id and throws
 * DoesNotExistException when the manager has no such session. When a session ends, its listener
 * deletes the temp item and ignores the not-found case that end leaves behind.
 */
package com.lansadex.content.service.webdav;

import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.ProxiedSessionManager;
import com.lansadex.content.util.session.SessionManager;

import java.util.Date;
import java.util.Map;

public class WebEditSession {

	protected static final String TEMP_FILE_UUID = "temp-file-uuid";

	protected static final String HOST_CLIENT_ID = "host-client-id";

	protected static final String LOGIN_NAME = "login-name";

	protected static final String FILE_PROPERTY_INDEX = "file-property-index";

	protected static final String FILE_PROPERTY_NAME = "file-property-name";

	protected static final String FILE_PROPERTY_PATH = "file-property-path";

	protected static final String CONTENT_ITEM_UUID = "content-item-uuid";

	protected static final String MODIFIED_DATE = "modified-date";

	protected static final String CREATED_DATE = "created-date";

	protected static final String WEBDAV_LOCK = "webdav-lock";

	/**
	 * One manager for all web edit sessions, named after this class; sessions from it resolve
	 * WebEdit through getInterface.
	 */
	private static final SessionManager sessions = new ProxiedSessionManager(WebEditSession.class.getName());

	private ContentSession session = null;

	static {
		// Runs once when the class loads, so WebEdit is registered before any session built here
		// calls save or end.
		sessions.registerInterface(WebEdit.class, WebEditImpl.getInstance());
	}

	public WebEditSession(
		String hostClientId,
		String tempFileUUID,
		int filePropertyIndex,
		String filePropertyName,
		String filePropertyPath,
		String loginName,
		String contentItemUUID,
		Date modifiedDate,
		Date createdDate) {
		session = sessions.newSession();
		try {
			session.setTimeout(30 * 60 * 1000L); // 30 minute session limit
			session.getListeners().add(new WebEditSessionListener());
			initialize(
				hostClientId,
				tempFileUUID,
				filePropertyIndex,
				filePropertyName,
				filePropertyPath,
				loginName,
				contentItemUUID,
				modifiedDate,
				createdDate);
		} finally {
			session.release();
		}
	}

	public WebEditSession(ContentSession session) {
		this.session = session;
	}

	public static WebEditSession getWebEditSession(String sessionId) throws DoesNotExistException {
		ContentSession session = sessions.getSession(sessionId);
		if (session != null) {
			session.release();
			return new WebEditSession(session);
		} else
			throw new DoesNotExistException("The WebEdit session could not be found");
	}

	private void initialize(
		String hostClientId,
		String tempFileId,
		int filePropertyIndex,
		String filePropertyName,
		String filePropertyPath,
		String loginName,
		String contentItemId,
		Date modifiedDate,
		Date createdDate) {

		Map values = session.getValues();
		values.put(TEMP_FILE_UUID, tempFileId);
		// Stored boxed because the map holds objects; getPropertyIndex unboxes it again.
		values.put(FILE_PROPERTY_INDEX, new Integer(filePropertyIndex));
		values.put(FILE_PROPERTY_NAME, filePropertyName);
		values.put(LOGIN_NAME, loginName);
		values.put(FILE_PROPERTY_PATH, filePropertyPath);
		values.put(HOST_CLIENT_ID, hostClientId);
		values.put(CONTENT_ITEM_UUID, contentItemId);
		values.put(MODIFIED_DATE, modifiedDate);
		values.put(CREATED_DATE, createdDate);

		session.release();
	}

	/**
	 * close must run before session.end(): WebEditImpl.close finds the session again through
	 * getWebEditSession, which throws DoesNotExistException once the ended session is no longer
	 * returned by the manager.
	 */
	public void end() throws DoesNotExistException, DataException {			
		WebEdit webEdit = (WebEdit)session.getInterface(WebEdit.class);
		webEdit.close(session.getId());
		session.end();
	}

	public String getContentItemUUID() {
		return (String)session.getValues().get(CONTENT_ITEM_UUID);
	}

	public Date getCreatedDate() {
		return (Date)session.getValues().get(CREATED_DATE);
	}

	public String getFilePropertyName() {
		return (String)session.getValues().get(FILE_PROPERTY_NAME);
	}

	public String getFilePropertyPath() {
		return (String)session.getValues().get(FILE_PROPERTY_PATH);
	}

	public String getHostClientId() {
		return (String)session.getValues().get(HOST_CLIENT_ID);
	}

	public String getId() {
		return session.getId();
	}

	public String getLoginName() {
		return (String)session.getValues().get(LOGIN_NAME);
	}

	public Date getModifiedDate() {
		return (Date)session.getValues().get(MODIFIED_DATE);
	}

	public int getPropertyIndex() {
		// A missing index yields 0, the first property.
		Integer iVal = (Integer)session.getValues().get(FILE_PROPERTY_INDEX);
		return iVal != null ? iVal.intValue() : 0;
	}

	public String getTempFileUUID() {
		return (String)session.getValues().get(TEMP_FILE_UUID);
	}

	/**
	 * Passes only the session id, so WebEditImpl reads the stored values through a fresh wrapper
	 * rather than through this one.
	 */
	public void save() throws DoesNotExistException, DataException {
		WebEdit webEdit = (WebEdit)session.getInterface(WebEdit.class);
		webEdit.save(session.getId());
	}

}
