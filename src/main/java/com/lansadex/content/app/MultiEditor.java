/*
 * Keeps a fixed-size array of slots, one per item, each pairing an Editable with its own
 * not-editing reason code and message. Per-item methods address a slot by index and apply the
 * usual edit-session steps to that one object, while save, cancel and close walk every slot in
 * index order. Slots start with null data, so data must be assigned before per-item calls.
 */
package com.lansadex.content.app;

import com.lansadex.content.data.Editable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotEditingException;
import com.lansadex.content.data.util.DataAccessHelper;

/**
 * The base class for editors of multiple objects.
 */
public class MultiEditor extends Application {
	/**
	 * Constructs a {@code MultiEditor} for a {@code Session}.
	 * @param session the {@code Session} on which the {@code Editor}
	 * operates.
	 */
	public MultiEditor(Session session, int numberOfItems) throws DataException {
		super(session);
		// Each slot gets its own EditableInfo, so every item starts with reason -1 and an empty
		// message.
		dataArray = new EditableInfo[numberOfItems];
		for (int i = 0; i < numberOfItems; ++i)
			dataArray[i] = new EditableInfo();
	}

	public synchronized int getItemCount() {
		return dataArray.length;
	}

	public synchronized boolean amEditing(int index) {
		boolean amEditing = false;
		try {
			// A DataException is reported as not editing.
			amEditing = dataArray[index].data.amEditing();
		} catch (DataException e) {
			// ignore
		}
		return amEditing;
	}

	public synchronized void confirmEditing(int index) throws DataException {
		try {
			dataArray[index].data.confirmEditing();
		} catch (DataNotEditingException e) {
			// Only DataNotEditingException starts an edit; any other DataException propagates.
			dataArray[index].data.edit();
		}
	}

	public synchronized boolean editingNew(int index) {
		boolean isPersistent = true;
		try {
			isPersistent = dataArray[index].data.isPersistent();
		} catch (DataException e) {
			// ignore
		}
		// If the check fails, the object is assumed persistent, so this returns false.
		return !isPersistent;
	}

	public int getNotEditingReason(int index) {
		return dataArray[index].reasonCode;
	}

	public String getNotEditingMessage(int index) {
		return dataArray[index].reasonMessage;
	}

	public String getNotEditingMessage() {
		String reasonMessage = "";
		for (int i = 0; i < dataArray.length; ++i) {
			// Joins non-empty messages with two spaces; for messages "", "A", "B" the result is "A
			// B".
			if (!dataArray[i].reasonMessage.equals(""))
				reasonMessage
					+= (reasonMessage.equals("") ? "" : "  ") + dataArray[i].reasonMessage;
		}
		return reasonMessage;
	}

	public synchronized void save() throws DataException {
		for (int i = 0; i < dataArray.length; ++i) {
			boolean saved = false;
			try {
				// A failure on item i refreshes that item and ends the loop: earlier items stay
				// saved and later ones are not attempted.
				dataArray[i].data.save();
				saved = true;

				// after save, call auto preview:
				DataAccessHelper.doAutoPreview(dataArray[i].data);
				
			} finally {
				if (!saved) {
					try {
						dataArray[i].data.refresh();
					} catch (DataException e) { /* ignore */
					}
				}
			}
		}
	}

	public synchronized void cancel() {
		for (int i = 0; i < dataArray.length; ++i) {
			try {
				// Errors are ignored so every item still gets cancelled.
				dataArray[i].data.cancel();
			} catch (DataException e) { /* ignore */
			}
		}
	}

	public synchronized void close() {
		cancel();
		super.close();
	}

	protected static class EditableInfo {
		public Editable data;
		/**
		 * -1 means no reason has been set; the REASON_ constants use 0 to 2.
		 */
		public int reasonCode = -1;
		public String reasonMessage = "";
	}

	EditableInfo dataArray[];

	public final static int REASON_INUSE = 0;
	public final static int REASON_PERMISSION_DENIED = 1;
	public final static int REASON_ARCHIVE_VERSION = 2;
}
