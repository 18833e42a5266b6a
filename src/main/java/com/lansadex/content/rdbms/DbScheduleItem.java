package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.RdbmsApi.SystemIds;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.ScheduleItemDAO;
import com.lansadex.content.rdbms.impl.Utility;
import com.lansadex.util.ByteArrayOutputBuffer;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal representation of a schedule item.
 * Usage rules:
 *   All data members public.
 *   May be subclassed to define additional data members.
 * Implementation:
 *   Subclassed from DbDirectoryContent.
 */
public class DbScheduleItem extends DbDirectoryContent {
	private static Log log;
	public String description; // The user visible name of the recurring schedule.
	public Set contentIds; // The set of contentIds to which this schedule applies.
	public Date begin; // The date on which this schedule first takes effect.
	public Date end; // The date on which this schedule ceases to have effect.
	public Date last; // The last execution date/time.
	public boolean enabled; // Whether or not the schedule has been turned on.
	public boolean expired; // True if the schedule ends and has been turned off at the end time. The default is false.
	public Object recurrence; // The recurrence pattern value(s). NOTE: Must be Serializable!
	public int operationType; // The RdbmsApi.SystemIds.Operation value.
	public String serverUUID; // uuid of lock holder.

				/**
	 * Default constructor, all data members are default-initialized.
	 */
	public DbScheduleItem() {
		this(-1);
	}

	/**
	 * Directory empty constructor, directoryItem member is dirId-initialized,
	 * all others are default-initialized.
	 * @param directoryId to associate with the object.
	 */
	public DbScheduleItem(int directoryId) {
		// Fixes the item type and folder so that validate() passes the type and folder checks
		// without any further setup.
		super(directoryId, DbDirectoryItem.Types.SCHEDULE_ITEM);

		directoryItem.folderId = SystemIds.SCHEDULES_FOLDER;
	}

	/**
	 * The directory constructor, data members are directoryItem-initialized,
	 * all others are default-initialized.
	 * @param item to initialize the directoryItem member with.
	 */
	public DbScheduleItem(DbDirectoryItem item) {
		// Sets the folder on the caller's item, which is the same object the superclass wrapped.
		super (item);

		item.folderId = SystemIds.SCHEDULES_FOLDER;
	}

				/**
	 * Package-access method implemented by subclasses to persist DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignToDAO(Object daoObject, DAOContext ctx) throws Exception {
		// Logs "exit" on entry too, so trace output shows two exit lines per call.
		log.trace("exit assignToDAO");

		// get the DAO-specific implementation
		super.assignToDAO(daoObject, ctx);
		ScheduleItemDAO daoInstance = (ScheduleItemDAO) daoObject;

		// Copy values, the type conversion between java.util.Date/java.sql.Timestamp is automatic
		ByteArrayOutputBuffer baos = new ByteArrayOutputBuffer();
		Utility.serialize(recurrence,baos);
		daoInstance.setRecurrence(baos.toByteArray());
		daoInstance.setDescription(description);
		daoInstance.setBegin(begin);
		daoInstance.setEnd(end);
		daoInstance.setEnabled(enabled);
		daoInstance.setExpired(expired);
		daoInstance.setOperationType(operationType);
		daoInstance.setContentIds(contentIds);
		// last is not written here; it is only read back from the DAO.
		daoInstance.setServerUUID(serverUUID);
		
		log.trace("exit assignToDAO");
	}

				/**
	 * Package-access method implemented by subclasses to retrieve persisted DbObjects.
	 * @param daoObject DAO-specific object
	 * @param ctx DAO-specific op context (eg DbSession)
	 */
	public void assignFromDAO(Object daoObject, DAOContext ctx) throws Exception {
		log.trace("enter assignFromDAO");

		// get the DAO-specific object
		super.assignFromDAO(daoObject, ctx);
		ScheduleItemDAO daoInstance = (ScheduleItemDAO) daoObject;

		// Copy values, the type conversion between java.util.Date/java.sql.Timestamp is automatic
		ByteArrayInputStream bais = new ByteArrayInputStream(daoInstance.getRecurrence());
		recurrence = Utility.deserialize(bais);		
		description = daoInstance.getDescription();
		begin = daoInstance.getBegin();
		end = daoInstance.getEnd();
		enabled = daoInstance.isEnabled();
		expired = daoInstance.isExpired();
		last = daoInstance.getLast();
		operationType = daoInstance.getOperationType();
		serverUUID = daoInstance.getServerUUID();
		
						// content IDs...
		contentIds = new HashSet();
		ScheduleItemDAO.Content.Iterator i = daoInstance.getContent().iterator();
		while (i.hasNext()) {
			DirectoryContentDAO c = i.next();
			// Ids are boxed as Integer, so a comparison against a set of other number types fails
			// in validate(DbObject).
			contentIds.add(new Integer(c.getId()));
		}
				
		log.trace("exit assignFromDAO");
	}

				/**
	 * Tests "this" for validity.
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate() throws IllegalArgumentException {
		// Order matters only for which message is reported; the superclass checks run last.
		if (!VALIDATE) return;

		if (directoryItem.folderId != SystemIds.SCHEDULES_FOLDER) throw new IllegalArgumentException("directoryItem.folderId != RdbmsApi.SystemIds.SCHEDULES_FOLDER: this=" + this);
		if (directoryItem.itemType != DbDirectoryItem.Types.SCHEDULE_ITEM) throw new IllegalArgumentException("directoryItem.itemType != DbDirectoryItem.Types.SCHEDULE_ITEM: this=" + this);
		if (!validIds(contentIds)) throw new IllegalArgumentException("Invalid contentIds: this=" + this);
		if (recurrence == null) throw new IllegalArgumentException("recurrence == null: this=" + this);
		if (!(recurrence instanceof Serializable)) throw new IllegalArgumentException("recurrence does not implement Serializable: this=" + this);
		// operationType starts at 0 by Java default, so it passes this check unless set to
		// INVALID.
		if (operationType == SystemIds.INVALID) throw new IllegalArgumentException("operationType == RdbmsApi.SystemIds.INVALID: this=" + this);
		super.validate();
	}

				/**
	 * Tests a passed DbObject for equality with "this".
	 * Note that the "this" object has not been modified--do not check for changes.
	 * @param o to compare with "this"
	 * @throws IllegalArgumentException on invalid object.
	 */
	public void validate(DbObject o) throws IllegalArgumentException {
		// serverUUID and recurrence are not compared, so differences there go unreported.
		super.validate(o);
		DbScheduleItem expected = (DbScheduleItem) o;

		if (!equal(description, expected.description)) throw new IllegalArgumentException("description != expected.description: this=" + this + ", expected=" + expected);
		if (!equal(contentIds, expected.contentIds)) throw new IllegalArgumentException("contentIds != expected.contentIds: this=" + this + ", expected=" + expected);
		if (!equal(begin, expected.begin)) throw new IllegalArgumentException("begin != expected.begin: this=" + this + ", expected=" + expected);
		if (!equal(end, expected.end)) throw new IllegalArgumentException("end != expected.end: this=" + this + ", expected=" + expected);
		if (!equal(last, expected.last)) throw new IllegalArgumentException("last != expected.last: this=" + this + ", expected=" + expected);
		if (enabled != expected.enabled) throw new IllegalArgumentException("enabled != expected.enabled: this=" + this + ", expected=" + expected);
		if (expired != expected.expired) throw new IllegalArgumentException("expired != expected.expired: this=" + this + ", expected=" + expected);
		if (operationType != expected.operationType) throw new IllegalArgumentException("operationType != expected.operationType: this=" + this + ", expected=" + expected);
	}
	
	
	static {
		// Resolves the class object lazily and caches it in the static field below before building
		// the logger.
		log = LogFactory.getLog(DbScheduleItem.class$com$lansadex$content$rdbms$DbScheduleItem == null ? (DbScheduleItem.class$com$lansadex$content$rdbms$DbScheduleItem = loadClass("com.lansadex.content.rdbms.DbScheduleItem")) : DbScheduleItem.class$com$lansadex$content$rdbms$DbScheduleItem);
	}

	/**
	 * Turns a missing class into an Error, since the static initializer cannot throw a checked
	 * exception.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	static Class class$com$lansadex$content$rdbms$DbScheduleItem;
}
