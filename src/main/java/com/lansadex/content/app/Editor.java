package com.lansadex.content.app;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.data.util.DataAccessHelper;

/**
 * The base class for all editor classes.<br>
 * <br>
 * Editors wrap an editable data object and handle the edit session on it.
 */
public class Editor extends Application {
	/**
	 * Constructs an {@code Editor} for a {@code Session}.
	 * 
	 * @param session the {@code Session} on which the {@code Editor}
	 *            operates.
	 */
	public Editor(Session session) throws DataException {
		// Field data starts null here, so every method below that dereferences it relies on a
		// subclass having assigned it before use.
		super(session);
	}

	/**
	 * Gets a value indicating whether the user edit session is ongoing.
	 */
	public synchronized boolean amEditing() {
		boolean amEditing = false;
		try {
			// Any DataException is treated as not editing, so callers cannot tell a failed check
			// from a finished session.
			amEditing = data.amEditing();
		} catch (DataException e) {
			// ignore
		}
		return amEditing;
	}

	/**
	 * Confirms that the user edit session is ongoing. If it isn't ongoing then
	 * the edit session is started.
	 */
	public synchronized void confirmEditing() throws DataException {
		try {
			// A DataNotEditingException means no session is open, so one is started; any other
			// DataException goes to the caller.
			data.confirmEditing();
		} catch (DataNotEditingException e) {
			data.edit();
		}
	}

	/**
	 * Gets a value indicating whether the contained data object is not yet
	 * persistent.
	 */
	public synchronized boolean editingNew() {
		// Defaults to persistent, so a failed check reports false rather than claiming the object
		// is new.
		boolean isPersistent = true;
		try {
			isPersistent = data.isPersistent();
		} catch (DataException e) {
			// ignore
		}
		return !isPersistent;
	}

	/**
	 * Returns -1 until something sets reasonCode; the REASON_ constants below give the known
	 * values.
	 */
	public int getNotEditingReason() {
		return reasonCode;
	}

	public String getNotEditingMessage() {
		return reasonMessage;
	}

	/**
	 * Saves the contained data object. If saving fails then the object is
	 * refreshed.
	 */
	public synchronized void save() throws DataException {
		// The flag is set only once data.save() returns, so a throw from the save itself leads to
		// a refresh, while a throw from auto preview after it does not.
		boolean saved = false;
		try {
			data.save();
			saved = true;

			// after save, call auto preview:
			DataAccessHelper.doAutoPreview(data);
			
		} finally {
			if (!saved) {
				try {
					// A failure during refresh is swallowed so that the original save exception is
					// the one that propagates.
					data.refresh();
				} catch (DataException e) { /* ignore */
				}
			}
		}
	}

	/**
	 * Cancels the current edit session on the contained data object.
	 */
	public synchronized void cancel() {
		try {
			data.cancel();
		} catch (DataException e) { /* ignore */
		}
	}

	/**
	 * Closes the {@code Editor}. This cancels the edit session on the held
	 * data object and then closes the application.
	 */
	public synchronized void close() {
		// The edit session is cancelled before the application is closed, and cancel() swallows
		// its own errors, so close always reaches super.close().
		cancel();
		super.close();
	}

	public synchronized String getId() {
		try {
			// This throws ClassCastException if data does not implement Unique; a DataException is
			// rethrown unchecked, so callers need no throws clause.
			return ((Unique) data).getUniqueId().uniqueString();
		} catch (DataException e) {
			throw new ContentRuntimeException(
				"com.lansadex.content.app.Editor.getId():Unexpected expection: DataException: " + e);
		}
	}

	public synchronized int getIdCode() {
		try {
			return ((Unique) data).getUniqueId().getIdCode();
		} catch (DataException e) {
			throw new ContentRuntimeException(
				"com.lansadex.content.app.Editor.getIdCode():Unexpected expection: DataException: " + e);
		}
	}

	public synchronized String getUUID() {
		try {
			return ((Unique) data).getUUID();
		} catch (DataException e) {
			throw new ContentRuntimeException(
				"com.lansadex.content.app.Editor.getUUID():Unexpected expection: DataException: " + e);
		}
	}

	public Unique getUniqueObject(DirectoryItem dirItem) throws DataException {
		// The directory item's id is turned into a unique id through this editor's site before the
		// lookup.
		return site.getUniqueObject(site.makeUniqueId(dirItem.getId()));
	}
	public Unique getUniqueObject(String uniqueId) throws DataException {
		return Editor.getUniqueObject(site, uniqueId);
	}
	/**
	 * This static form lets callers resolve an id against any Site without an Editor instance.
	 */
	public static Unique getUniqueObject(Site inSite, String uniqueId) throws DataException {
		return inSite.getUniqueObject(inSite.makeUniqueId(uniqueId));
	}
	public Unique getUniqueObject(Unique unique) throws DataException {
		return site.getUniqueObject(unique.getUniqueId());
	}

	public String toString() {
		return session.toString();
	}

	protected Editable data;

	protected int reasonCode = -1;
	protected String reasonMessage = "";

	public final static int REASON_INUSE = 0;
	public final static int REASON_PERMISSION_DENIED = 1;
	public final static int REASON_ARCHIVE_VERSION = 2;

}
