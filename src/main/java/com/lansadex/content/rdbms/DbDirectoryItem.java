/*
 * Holds one directory row as public fields, copies it to and from the DAO layer, and checks it.
 * The constructors fill in defaults, with -1 for unset ids and null dates. assignToDAO writes the
 * fields into a DirectoryItemDAO: creation fields are stamped only when the DAO is new, and the
 * modification stamp is set on every call. assignFromDAO and assignFromDAOA read a row back and
 * leave the byte payload null. validate() checks each field's range, and validate(expected)
 * compares this item with another one field by field.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.DAODirectoryAttributes;
import com.lansadex.content.rdbms.dao.DAODirectoryTypes;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.DirectoryItemDAOA;
import com.lansadex.content.rdbms.types.Directory;
import com.lansadex.content.util.EnumNames;
import com.lansadex.util.DeeplyCloneable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbDirectoryItem extends DbObject
{
	/**
	 * Used only for the guarded debug message at the end of assignToDAO.
	 */
	private static Log log = LogFactory.getLog(DbDirectoryItem.class);

	/**
	 * The constructors use -1 for an unset id, except ownerUserId, which starts at 0; assignToDAO
	 * writes an owner of 0 as -1.
	 */
	public int
		directoryId,			// unique id for directory item
		folderId,				// id of parent directory item, or null
		expired,				// expired status
		itemType,				// item type: one of the static directory types
		itemMetaId,				// specifies the meta_id if this is an data item
		itemMetaVersion,		// specifies the meta_version of the data item
		version,				// version number
		attributes,				// bit-mapped attributes
		size,					// data size
		cardId,					// data card id
		dataSize,				// number of bytes in datum
		revision,				// item revision
		createdUserId,			// user id for creation
		modifiedUserId,			// user id for modification
		ownerUserId,			// user id for owner
		publishedUserId;		// user id for published item

	public String
		uuid,				// uuid of the item
		itemName,			// item name
		targeting;			// targeting tag
	public Date
		createdDate,			// creation time-stamp
		modifiedDate,			// modified time-stamp
		publishedDate;			// published time-stamp
	public String
		publishedUrl,			// published URL
		publishedTransferUrl;	// published transfer URL
	public Data data;			// data

	/**
	 * Codes held in the expired field; every constructor starts at NOT_EXPIRED, and assignToDAO
	 * copies the value unchanged.
	 */
	public static final int
		NOT_EXPIRED = 0,
		EXPIRED_PUBLISHED = 1,
		EXPIRED_NOT_PUBLISHED = 2;

	/**
	 * All four constructors set the same defaults and differ only in which ids they take as
	 * arguments. The name starts as "", which validate() rejects, so a name must be set before
	 * validating.
	 */
	public DbDirectoryItem()
	{
		directoryId = -1;
		uuid = null;
		folderId = -1;
		expired = NOT_EXPIRED;
		itemType = -1;
		itemName = "";
		itemMetaId = -1;
		itemMetaVersion = -1;
		createdDate = null;
		createdUserId = -1;
		modifiedDate = null;
		modifiedUserId = -1;
		publishedDate = null;
		publishedUrl = null;
		publishedTransferUrl = null;
		publishedUserId = -1;
		ownerUserId = 0;
		revision = 0;
		version = 0;
		attributes = 0;
		size = -1;
		targeting = null;
		dataSize = 0;
		data = null;
		cardId = -1;
	}

	/**
	 * Defaults as in the no-argument constructor, with only directoryId supplied.
	 */
	public DbDirectoryItem(int dir_id)
	{
		directoryId = dir_id;
		uuid = null;
		folderId = -1;
		expired = NOT_EXPIRED;
		itemType = -1;
		itemName = "";
		itemMetaId = -1;
		itemMetaVersion = -1;
		createdDate = null;
		createdUserId = -1;
		modifiedDate = null;
		modifiedUserId = -1;
		publishedDate = null;
		publishedUrl = null;
		publishedTransferUrl = null;
		publishedUserId = -1;
		ownerUserId = 0;
		revision = 0;
		version = 0;
		attributes = 0;
		size = -1;
		targeting = null;
		dataSize = 0;
		data = null;
		cardId = -1;
	}

	/**
	 * Defaults as in the no-argument constructor, with directoryId and itemType supplied.
	 */
	public DbDirectoryItem(int dir_id, int item_type)
	{
		directoryId = dir_id;
		uuid = null;
		folderId = -1;
		expired = NOT_EXPIRED;
		itemType = item_type;
		itemName = "";
		itemMetaId = -1;
		itemMetaVersion = -1;
		createdDate = null;
		createdUserId = -1;
		modifiedDate = null;
		modifiedUserId = -1;
		publishedDate = null;
		publishedUrl = null;
		publishedTransferUrl = null;
		publishedUserId = -1;
		ownerUserId = 0;
		revision = 0;
		version = 0;
		attributes = 0;
		size = -1;
		targeting = null;
		dataSize = 0;
		data = null;
		cardId = -1;
	}

	public DbDirectoryItem(int dir_id, int item_type, int item_meta_id)
	{
		directoryId = dir_id;
		uuid = null;
		folderId = -1;
		expired = NOT_EXPIRED;
		itemType = item_type;
		itemName = "";
		itemMetaId = item_meta_id;
		// A real meta id starts at meta version 0, and no meta id keeps the version at -1; for
		// example, item_meta_id 42 gives itemMetaVersion 0.
		if (itemMetaId == -1)
			itemMetaVersion = -1;
		else
			itemMetaVersion = 0;
		createdDate = null;
		createdUserId = -1;
		modifiedDate = null;
		modifiedUserId = -1;
		publishedDate = null;
		publishedUrl = null;
		publishedTransferUrl = null;
		publishedUserId = -1;
		ownerUserId = 0;
		revision = 0;
		version = 0;
		attributes = 0;
		size = -1;
		targeting = null;
		dataSize = 0;
		data = null;
		cardId = -1;
	}

	/**
	 * The valid codes run from 0 to 21 with no gaps, so validate() can treat length (22) as an
	 * exclusive upper bound; INVALID and ANY are negative and fail that check.
	 */
	public static final class Types
	{
		public static final int
			// valid and contiguous
			FOLDER = 0,
			TEMPLATE = 1,
			CONTENT_TYPE = 2,
			CONTENT_ITEM = 3,
			SCHEDULE_ITEM = 4,
			ACCOUNT_USER = 5,
			ACCOUNT_GROUP = 6,
			ACCOUNT_ROLE = 7,
			ENUMERATION = 8,
			WORKFLOW_SETTINGS = 9,
			WORKFLOW_STAGE_TYPE = 10,
			WORKFLOW_STAGE_ITEM = 11,
			WORKFLOW_STAGE_LIST = 12,
			WORKFLOW_ITEM = 13,
			VERSION_CONTROL_SETTINGS = 14,
			LOCAL_ACCOUNT = 15,
			LOCAL_PORTAL_ACCOUNT = 16,
			REMOTE_PORTAL_ACCOUNT = 17,
			DATABASE_SETTINGS = 18,
			WORKFLOW_ITEM_TEMPLATE = 19,
			PORTLET_CONFIG = 20,
			COMMPORTLET_CONFIG = 21,
			length = 22,

			// invalid sentinel value
			INVALID = -1,
			ANY = -2;

		/**
		 * The name-to-code table is shared with the DAO layer; getTypeName and setType both go
		 * through it.
		 */
		public static final EnumNames
			names = DAODirectoryTypes.names;
	}

	public String getTypeName()
	{ return Types.names.getName(itemType); }

	/**
	 * Overwrites itemType with whatever code the table returns for the name, with no range check
	 * here.
	 */
	public void setType(String name)
	{ itemType = Types.names.getValue(name); }

	public static final class Attributes
	{
		/**
		 * Each flag is a single bit, so all is 0x1F; validate() rejects any value with other bits
		 * set, such as 0x20.
		 */
		public static final int
			// valid and contiguous
			READONLY  = 0x0001,
			SYSTEM    = 0x0002,
			HIDDEN = 0x0004,
			ARCHIVED  = 0x0008,
			DELETED   = 0x0010,

			all = READONLY | SYSTEM | HIDDEN | ARCHIVED | DELETED;

		/**
		 * Converts between the bit mask and a collection of flag names by delegating to the DAO
		 * helper class.
		 */
		public static Collection getNames(int attrs)
		{ return DAODirectoryAttributes.getNames(attrs); }
		public static int getAttributes(Collection names)
		{ return DAODirectoryAttributes.getAttributes(names); }
	}

	public Collection getAttributeNames()
	{ return Attributes.getNames(attributes); }

	public void setAttributes(Collection names)
	{ attributes = Attributes.getAttributes(names); }

	/**
	 * Immutable wrapper around the payload bytes. An empty array is stored as null, so size() and
	 * equals() treat "no bytes" and "zero bytes" the same way.
	 */
	public static final class Data
		implements DeeplyCloneable
	{
		public final byte bytes[];

		public Data()
		{ this.bytes = null; }

		/**
		 * The array is kept by reference, not copied; for example, new byte[0] becomes null, and a
		 * 5-byte array is held as given.
		 */
		public Data(byte bytes[])
		{ this.bytes = ((bytes == null) || (bytes.length == 0)) ? null : bytes; }

		/**
		 * Copy constructor that gives the new Data its own array. A null argument raises
		 * NullPointerException, which rethrow passes on unchanged.
		 */
		public Data(Data directoryData)
		{
			try {
				this.bytes =
					(directoryData.bytes == null) ? null :
					directoryData.bytes.clone();
			} catch (Throwable t) { throw rethrow(t); }
		}

		public int size()
		{ return (bytes == null) ? 0 : bytes.length; }

		/**
		 * Builds the copy through the array constructor, so the copy holds a fresh array and keeps
		 * null as null.
		 */
		public Object clone()
		{
			try {
				return new Data
					((bytes == null) ? null : bytes.clone());
			} catch (Throwable t) { throw rethrow(t); }
		}

		/**
		 * Two null payloads are equal, one null and one non-null are not, and otherwise the arrays
		 * are compared element by element.
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof Data))
				return false;
			Data directoryData = (Data)o;
			if (this.bytes == null || directoryData.bytes == null)
				return (this.bytes == directoryData.bytes);
			return Arrays.equals(this.bytes,directoryData.bytes);
		}

		// rethrows any throwable unchanged without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{ throw (T)thrown; }
	}

	/**
	 * Copies this item into a DirectoryItemDAO before it is saved. The current user from the
	 * context is stamped as modifier, and also as creator when the DAO is new.
	 */
	public void assignToDAO(Object dao, DbObject.DAOContext context)
			throws Exception
	{
		DirectoryItemDAO item_dao = (DirectoryItemDAO)dao;
		Date now = new Date();
		int user_id = context.getBase().getUserId();

		// Only a new row gets its meta id, type, version 1 and cleared publish fields. For an
		// existing row, changes to itemType or itemMetaId on this object are not written by this
		// method.
		if (item_dao.isNew()) {
			item_dao.setCreatedDate(now);
			item_dao.setCreatedUserId(user_id);
			item_dao.setMetaId(itemMetaId);
			item_dao.setType(itemType);
			item_dao.setPublishedDate(null);
			item_dao.setPublishedUrl(null);
			item_dao.setPublishedTransferUrl(null);
			item_dao.setPublishedUserId(-1);
			item_dao.setVersion(1);
		}

		item_dao.setUuid(uuid);

		item_dao.setFolderId(folderId);
		// The name is encoded for storage by prepareName, and assignFromDAO and assignFromDAOA
		// reverse this with decodeName.
		item_dao.setName(com.lansadex.content.rdbms.types.Directory.prepareName(itemName, itemType));
		item_dao.setModifiedDate(now);
		item_dao.setModifiedUserId(user_id);
		// Maps the in-memory "unset" owner (0) to -1 in the DAO.
		if (this.ownerUserId == 0) {
		  item_dao.setOwnerId(-1);
		} else {
		  item_dao.setOwnerId(this.ownerUserId);
		}
  		// The mask is cleared on this object as well as in the DAO, so the change persists; for
  		// example, 0x19 (READONLY, ARCHIVED, DELETED) becomes 0x01.
  		attributes &= ~8;
  		attributes &= ~16;
		item_dao.setAttributes( attributes ); // clears the ARCHIVED and DELETED bits.


		item_dao.setSize(size);
		item_dao.setTargeting(targeting);
		item_dao.setExpired(expired);
		item_dao.setCardId(cardId);

		// A null data field leaves an existing row's stored bytes alone and gives a new row an
		// empty payload. A Data with null bytes clears the stored payload.
		if (data == null) {
			if (item_dao.isNew()) {
				item_dao.setDataSize(0);
				item_dao.setDataBytes(null);
			}
		} else {
			if (data.bytes == null) {
				item_dao.setDataSize(0);
				item_dao.setDataBytes(null);
			} else {
				item_dao.setDataSize(data.bytes.length);
				item_dao.setDataBytes(data.bytes);
			}
		}

		// The guard stops the DAO's string from being built when debug logging is off.
		if (log.isDebugEnabled())
			log.debug("inserting directoryItemDAO "+item_dao);
	}

	/**
	 * Reads a full DirectoryItemDAO row into the fields. Only dataSize is copied from the payload;
	 * data is set to null, so the bytes are not loaded here.
	 */
	public void assignFromDAO(Object dao, DbObject.DAOContext context)
			throws Exception
	{
		DirectoryItemDAO item_dao = (DirectoryItemDAO)dao;

		directoryId = item_dao.getId();
		uuid = item_dao.getUuid();

		folderId = item_dao.getFolderId();
		itemType = item_dao.getType();
		String tmpName = item_dao.getName();
		itemName = com.lansadex.content.rdbms.types.Directory.decodeName(tmpName, itemType);
		itemMetaId = item_dao.getMetaId();
		itemMetaVersion = item_dao.getMetaVersion();
		createdDate = item_dao.getCreatedDate();
		createdUserId = item_dao.getCreatedUserId();
		modifiedDate = item_dao.getModifiedDate();
		modifiedUserId = item_dao.getModifiedUserId();
		publishedDate = item_dao.getPublishedDate();
		publishedTransferUrl = item_dao.getPublishedTransferUrl();
		publishedUrl = item_dao.getPublishedUrl();
		publishedUserId = item_dao.getPublishedUserId();
		ownerUserId = item_dao.getOwnerId();
		version = item_dao.getVersion();
		// This reader passes true to getRevision, while assignFromDAOA passes false.
		revision = item_dao.getRevision(true);
		attributes = item_dao.getAttributes();
		size = item_dao.getSize();
		targeting = item_dao.getTargeting();
		expired = item_dao.getExpired();
		cardId = item_dao.getCardId();
		dataSize = item_dao.getDataSize();
		data = null;
	}

	/**
	 * Reads a DirectoryItemDAOA row. Unlike assignFromDAO, it does not set ownerUserId or cardId,
	 * so those keep whatever values this object already held.
	 */
	public void assignFromDAOA(Object dao, DbObject.DAOContext context) throws Exception
	{
		DirectoryItemDAOA item_dao = (DirectoryItemDAOA)dao;
		directoryId = item_dao.getId();
		uuid = item_dao.getUuid();
		folderId = item_dao.getFolderId();
		itemType = item_dao.getType();
		String tmpName = item_dao.getName();
		itemName = com.lansadex.content.rdbms.types.Directory.decodeName(tmpName, itemType);
		itemMetaId = item_dao.getMetaId();
		itemMetaVersion = item_dao.getMetaVersion();
		createdDate = item_dao.getCreatedDate();
		createdUserId = item_dao.getCreatedUserId();
		modifiedDate = item_dao.getModifiedDate();
		modifiedUserId = item_dao.getModifiedUserId();
		publishedDate = item_dao.getPublishedDate();
		publishedTransferUrl = item_dao.getPublishedTransferUrl();
		publishedUrl = item_dao.getPublishedUrl();
		publishedUserId = item_dao.getPublishedUserId();
		version = item_dao.getVersion();
		revision = item_dao.getRevision(false);
		attributes = item_dao.getAttributes();
		size = item_dao.getSize();
		targeting = item_dao.getTargeting();
		expired = item_dao.getExpired();
		dataSize = item_dao.getDataSize();
		data = null;
	}

	/**
	 * Identity depends only on directoryId, so any two items that still hold the default -1 hash
	 * and compare as equal.
	 */
	public int hashCode()
	{ return (directoryId); }

	/**
	 * Only the directoryId is compared; a different name or payload does not affect equality.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof DbDirectoryItem))
			return (false);
		return (((DbDirectoryItem)o).directoryId == directoryId);
	}

	/**
	 * Returns at once when the inherited VALIDATE switch is off. Otherwise each check runs in
	 * order and throws on the first failure, with this item's string form in the message.
	 */
	public void validate()
		throws IllegalArgumentException
	{
		if (!VALIDATE) return;

		if (!validId(directoryId))
			throw new IllegalArgumentException
					("Invalid directoryId: this="+this);

		if (!validUuid(uuid))
			throw new IllegalArgumentException
					("Invalid uuid: this="+this);

		if (!validOrNullId(folderId))
			throw new IllegalArgumentException
					("Invalid folderId: this="+this);

		// Accepts only the codes 0 to 21 from Types, so the INVALID and ANY codes fail here.
		if ((itemType < 0) || (itemType >= Types.length))
			throw new IllegalArgumentException
					("Invalid itemType: this="+this);

		// The null check must come before trim(), which would otherwise throw
		// NullPointerException.
		if (itemName == null)
			throw new IllegalArgumentException
					("itemName == null: this="+this);

//		if itemName is empty after trimming
		if (itemName.trim().length() == 0)
			throw new IllegalArgumentException
					("itemName is empty: this="+this);

		if (!validOrNullId(itemMetaId))
			throw new IllegalArgumentException
					("Invalid itemMetaId: this="+this);

	//	may be null
		if (!validOrNullId(createdUserId))
			throw new IllegalArgumentException
					("Invalid createdUserId: this="+this);

		// may be null
		if (!validOrNullId(modifiedUserId))
			throw new IllegalArgumentException
					("Invalid modifiedUserId: this="+this);

		if (!validOrNullId(publishedUserId))
			throw new IllegalArgumentException
					("Invalid publishedUserId: this="+this);

		// an unset owner (0) is also accepted
		if (!validOrNullId(ownerUserId) && ownerUserId != 0)
			throw new IllegalArgumentException
				("Invalid ownerUserId: this="+this);


		// Masking with Attributes.all leaves the value unchanged only if no undefined bits are
		// set.
		if ((attributes & Attributes.all) != attributes)
			throw new IllegalArgumentException
					("Invalid attributes: this="+this);
	}

	/**
	 * Runs the inherited check first, then casts, so an argument that is not a DbDirectoryItem
	 * raises ClassCastException. Fields are compared in declaration order; cardId is not among
	 * those compared.
	 */
	public void validate(DbObject expected_object)
		throws IllegalArgumentException
	{
		super.validate(expected_object);
		DbDirectoryItem expected_directory_item =
			(DbDirectoryItem)expected_object;

		if (directoryId != expected_directory_item.directoryId)
			throw new IllegalArgumentException
					("directoryId != expected.directoryId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(uuid,expected_directory_item.uuid))
			throw new IllegalArgumentException
					("uuid != expected.uuid: "+
					 "this="+this+", expected="+expected_directory_item);

		if (folderId != expected_directory_item.folderId)
			throw new IllegalArgumentException
					("folderId != expected.folderId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (expired != expected_directory_item.expired)
			throw new IllegalArgumentException
					("expired != expected.expired: "+
					 "this="+this+", expected="+expected_directory_item);

		if (itemType != expected_directory_item.itemType)
			throw new IllegalArgumentException
					("itemType != expected.itemType: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(itemName,expected_directory_item.itemName))
			throw new IllegalArgumentException
					("itemName != expected.itemName: "+
					 "this="+this+", expected="+expected_directory_item);

		if (itemMetaId != expected_directory_item.itemMetaId)
			throw new IllegalArgumentException
					("itemMetaId != expected.itemMetaId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (itemMetaVersion != expected_directory_item.itemMetaVersion)
			throw new IllegalArgumentException
					("itemMetaVersion != expected.itemMetaVersion: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(createdDate,expected_directory_item.createdDate))
		{
			throw new IllegalArgumentException
					("createdDate != expected.createdDate: "+
					 "this="+this+", expected="+expected_directory_item);
		}

		if (createdUserId != expected_directory_item.createdUserId)
			throw new IllegalArgumentException
					("createdUserId != expected.createdUserId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(modifiedDate,expected_directory_item.modifiedDate))
			throw new IllegalArgumentException
					("modifiedDate != expected.modifiedDate: "+
					 "this="+this+", expected="+expected_directory_item);

		if (modifiedUserId != expected_directory_item.modifiedUserId)
			throw new IllegalArgumentException
					("modifiedUserId != expected.modifiedUserId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(publishedDate,expected_directory_item.publishedDate))
			throw new IllegalArgumentException
					("publishedDate != expected.publishedDate: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(publishedUrl,expected_directory_item.publishedUrl))
			throw new IllegalArgumentException
					("publishedUrl != expected.publishedUrl: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(publishedTransferUrl,expected_directory_item.publishedTransferUrl))
			throw new IllegalArgumentException
					("publishedTransferUrl != expected.publishedTransferUrl: "+
					 "this="+this+", expected="+expected_directory_item);

		if (publishedUserId != expected_directory_item.publishedUserId)
			throw new IllegalArgumentException
					("publishedUserId != expected.publishedUserId: "+
					 "this="+this+", expected="+expected_directory_item);

		if( ownerUserId != expected_directory_item.ownerUserId )
			throw new IllegalArgumentException
					("ownerUserId != expected.ownerUserId: "+
					 "this="+this+", expected="+expected_directory_item);

		if (revision != expected_directory_item.revision)
			throw new IllegalArgumentException
					("revision != expected.revision: "+
					 "this="+this+", expected="+expected_directory_item);

		if (version != expected_directory_item.version)
			throw new IllegalArgumentException
					("version != expected.version: "+
					 "this="+this+", expected="+expected_directory_item);

		if (attributes != expected_directory_item.attributes)
			throw new IllegalArgumentException
					("attributes != expected.attributes: "+
					 "this="+this+", expected="+expected_directory_item);

		if (size != expected_directory_item.size)
			throw new IllegalArgumentException
					("size != expected.size: "+
					 "this="+this+", expected="+expected_directory_item);

		if (!equal(targeting,expected_directory_item.targeting))
		{

			throw new IllegalArgumentException
					("targeting != expected.targeting: "+
					 "this="+this+", expected="+expected_directory_item);
 		}

		if (dataSize != expected_directory_item.dataSize)
			throw new IllegalArgumentException
					("dataSize != expected.dataSize: "+
					 "this="+this+", expected="+expected_directory_item);

		// After assignFromDAO both payloads are null, which Data.equals treats as equal, so only
		// dataSize tells stored payloads apart.
		if (!equal(data,expected_directory_item.data))
			throw new IllegalArgumentException
					("data != expected.data: "+
					 "this="+this+", expected="+expected_directory_item);
	}
}
