/*
 * Reads directory items and their type-specific contents from a JDO store and turns them into
 * value objects. Each public query builds an anonymous Type.Operation whose execute works through
 * that operation's pm and is started with run(null). The private execute helper runs parameterized
 * queries, and loadDirectoryContent turns a DirectoryItemDAO, with or without its
 * DirectoryContentDAO, into a DbDirectoryContent chosen by the item's numeric type. Names of item
 * types flagged in uniqueNameTypes are stored with a "uuid:<uuid>:" prefix by prepareName,
 * stripped by decodeName, and matched by suffix in the name lookups.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataArchivedItemIdNotFoundException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataItemIdVersionNotFoundException;
import com.lansadex.content.data.error.DataItemNameNotFoundException;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataOptimisticRetriesExceededException;
import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbContentType;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbTemplate;
import com.lansadex.content.rdbms.RdbmsDirectory;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.dao.DirectoryItemDAOA;
import com.lansadex.content.rdbms.impl.RdbmsBase;
import com.lansadex.content.rdbms.schema.Fields;
import com.lansadex.content.util.portal.PortalUUID;

import java.net.URL;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Directory-item type: the newObject* methods build live and archived identities and DAOs, and the
 * select methods treat rows marked deleted as absent.
 */
public final class Directory extends Content implements RdbmsDirectory {
   private static final Log log;
   // Item types whose stored names are made unique with a "uuid:<uuid>:" prefix
   public static final BitSet uniqueNameTypes = new BitSet();

   /**
    * A live item is keyed by its directory id alone.
    */
   public final Object newObjectId(int key) {
      return new DirectoryItemDAO.Id(key);
   }

   /**
    * The value must be a DbDirectoryItem, or the cast throws ClassCastException; its directoryId
    * becomes the key.
    */
   public final Object newObjectId(Object value) {
      return this.newObjectId(((DbDirectoryItem)value).directoryId);
   }

   public final Object newObject(Object id) {
      return new DirectoryItemDAO(this.getId(id));
   }

   public final Object newValueObject() {
      return new DbDirectoryItem();
   }

   /**
    * An archived identity pairs the id with a version, so each stored version of an item has its
    * own key.
    */
   public final Object newArchivedObjectId(int key, int version) {
      return new DirectoryItemDAOA.Id(key, version);
   }

   public final Object newArchivedObjectId(Object value) {
      return this.newArchivedObjectId(((DbDirectoryItem)value).directoryId, ((DbDirectoryItem)value).version);
   }

   /**
    * The id must be a DirectoryItemDAOA.Id; its id and version fields are passed to the archived
    * DAO.
    */
   public final Object newArchivedObject(Object id) {
      return new DirectoryItemDAOA(((DirectoryItemDAOA.Id)id).id, ((DirectoryItemDAOA.Id)id).version);
   }

   /**
    * Returns the content of every non-deleted item in the folder, whatever its type.
    */
   public Set selectFolderItems(int folderId) throws DataException {
      // ANY acts as the "any type" marker for selectFolderItemsByType.
      return this.selectFolderItemsByType(folderId, DbDirectoryItem.Types.ANY);
   }

   /**
    * Returns a set of DbDirectoryContent values; items whose type has no registered
    * DirectoryContent are left out, and items that fail to load with a non-JDO runtime error are
    * logged and skipped.
    */
   public Set selectFolderItemsByType(final int folderId, final int itemType) throws DataException {
      return (Set)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            Query query = this.pm.newQuery(DirectoryItemDAO.class);
            Collection coll;
            // Two query shapes are needed because ANY must add no type condition at all.
            if (itemType != DbDirectoryItem.Types.ANY) {
               query.declareParameters("int folderId, int type");
               query.setFilter("this.folderId == folderId && this.type == type");
               coll = Directory.this.execute(query, new Object[]{new Integer(folderId), new Integer(itemType)});
            } else {
               query.declareParameters("int folderId");
               query.setFilter("this.folderId == folderId");
               coll = Directory.this.execute(query, new Object[]{new Integer(folderId)});
            }

            final Iterator it = coll.iterator();
            if (!it.hasNext()) {
               // verifies that the folder itself exists
               DirectoryItemDAO.get(this.pm, folderId);
               Set empty = new HashSet();
               return empty;
            } else {
               // The surrounding loop stops with no result for an item that is marked deleted, so
               // such items never reach this set.
               Set items = new HashSet();
               while (it.hasNext()) {
                  DirectoryItemDAO di = (DirectoryItemDAO)it.next();
                  // The counter is reset for each item, so every item gets its own budget of eight
                  // attempts.
                  int retries = 0;

                  // retry on optimistic verification failures, evicting stale state each time
                  while(retries < 8 && !di.isMarkedDeleted()) {
                     try {
                        DbDirectoryContent item = Directory.this.loadDirectoryContent(di, this);
                        if (item != null) {
                           items.add(item);
                        }
                        break;
                     } catch (JDOOptimisticVerificationException e) {
                        // Attempts run with retries 0 to 6 and retry after evicting; the failure
                        // on retries 7, the eighth attempt, ends the whole listing with an
                        // exception.
                        if (retries == 7) {
                           throw new DataOptimisticRetriesExceededException(e);
                        }

                        // Both the content and the item are evicted so the next attempt rereads
                        // them instead of reusing the state that failed verification.
                        di.getContent().evict();
                        di.evict();
                        ++retries;
                     } catch (JDOException e) {
                        throw e;
                     } catch (RuntimeException e) {
                        Directory.log.warn("Invalid directory content " + di.getId() + " skipped", e);
                        break;
                     }
                  }
               }

               // Query results are closed only on this non-empty path.
               query.closeAll();
               return items;
            }
         }
      }).run(null);
   }

   /**
    * Stamps the item with the current user as publisher. The published date is set to now only
    * when a location is given and expired is 0 or less; a location with expired 1 clears it, and
    * no location leaves it as it was. Null URLs clear the stored URL strings.
    */
   public void updatePublishingInfo(final int directoryId, final URL location, final URL transferLocation, final int expired) throws DataException {
      (new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            int uid = this.getBase().getUserId();
            DirectoryItemDAO di = DirectoryItemDAO.get(this.pm, directoryId);
            di.load();
            if (location != null) {
               di.setPublishedDate(expired > 0 ? null : new Date());
            }

            di.setPublishedUserId(uid);
            if (location != null) {
               di.setPublishedUrl(location.toString());
            } else {
               di.setPublishedUrl(null);
            }

            if (transferLocation != null) {
               di.setPublishedTransferUrl(transferLocation.toString());
            } else {
               di.setPublishedTransferUrl(null);
            }

            di.setExpired(expired);
            return null;
         }
      }).run(null);
   }

   /**
    * Returns the id of the first row matching folder, type and name; a deleted first row counts as
    * not found, even if later rows match.
    */
   public int selectDirectoryIdByName(final int folderId, final int itemType, final String itemName) throws DataException {
      return (Integer)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            Query query = this.pm.newQuery(DirectoryItemDAO.class);
            String canonical = Names.translate(itemName);
            query.declareParameters("int folderId, int type, String canonical");
            // For uuid-prefixed types the stored canonical starts with "uuid_" and ends with "_"
            // plus the translated name, so a prefix and suffix test matches whatever UUID was
            // generated.
            if (Directory.uniqueNameTypes.get(itemType)) {
               canonical = "_" + canonical;
               query.setFilter("this.folderId == folderId && this.type == type && this.canonical.startsWith(\"uuid_\") && this.canonical.endsWith(canonical)");
            } else {
               query.setFilter("this.folderId == folderId && this.type == type && this.canonical == canonical");
            }

            // Unlike the other lookups, this runs the query directly, without the helper's single
            // retry.
            Collection coll = (Collection)query.execute(new Integer(folderId), new Integer(itemType), canonical);
            Iterator it = coll.iterator();
            if (!it.hasNext()) {
               // Looks the folder up before reporting the name missing, as the folder listing
               // does.
               DirectoryItemDAO.get(this.pm, folderId);
               throw new DataItemNameNotFoundException(folderId, itemType, itemName);
            } else {
               DirectoryItemDAO di = (DirectoryItemDAO)it.next();
               if (di.isMarkedDeleted()) {
                  throw new DataItemNameNotFoundException(folderId, itemType, itemName);
               } else {
                  Integer id = new Integer(di.getId());
                  query.closeAll();
                  return id;
               }
            }
         }
      }).run(null);
   }

   /**
    * Returns the ids of every non-deleted item of the given type, across all folders.
    */
   public Set selectDirectoryIdsByType(final int itemType) throws DataException {
      return (Set)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            Set items = new HashSet();
            Query query = this.pm.newQuery(DirectoryItemDAO.class);
            query.declareParameters("int itemType");
            query.setFilter("type == itemType");

            Iterator it = ((Collection)query.execute(new Integer(itemType))).iterator();
            DirectoryItemDAO di;
            while (it.hasNext()) {
               di = (DirectoryItemDAO)it.next();
               // When a deleted item's meta item is also deleted, the item is skipped and the
               // scan goes on to the items after it.
               if (di.isMarkedDeleted()) {
                  DirectoryItemDAO that = di.getMetaItem();
                  if (that != null && that.isMarkedDeleted()) {
                     continue;
                  }
               } else {
                  // Only items not marked deleted are added to the result.
                  items.add(new Integer(di.getId()));
               }
            }

            return items;
         }
      }).run(null);
   }

   /**
    * Version 0 means the current item. For a non-zero version the archive is tried first; if no
    * archived copy exists, the current item is accepted only when its version matches. For
    * example, asking for version 5 with no archive row returns a current item at version 5, but
    * throws for one at version 6.
    */
   public DbDirectoryItem selectVersion(int directoryId, int version) throws DataException {
      if (version != 0) {
         try {
            return (DbDirectoryItem)this.select(directoryId, version);
         } catch (DataArchivedItemIdNotFoundException e) {
         }
      }

      try {
         DbDirectoryItem item = (DbDirectoryItem)this.select(directoryId);
         if (version == 0 || item.version == version) {
            return item;
         }
      } catch (DataItemIdNotFoundException e) {
      }

      throw new DataItemIdVersionNotFoundException(directoryId, version);
   }

   /**
    * Wraps the raw data bytes of the current item.
    */
   public DbDirectoryItem.Data selectDirectoryData(final int id) throws DataException {
      return (DbDirectoryItem.Data)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            DirectoryItemDAO dao = DirectoryItemDAO.get(this.pm, id);
            return new DbDirectoryItem.Data(dao.getDataBytes());
         }
      }).run(null);
   }

   /**
    * Wraps the raw data bytes of the archived (id, version) row.
    */
   public DbDirectoryItem.Data selectArchivedDirectoryData(final int id, final int version) throws DataException {
      return (DbDirectoryItem.Data)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            DirectoryItemDAOA dao = DirectoryItemDAOA.get(this.pm, id, version);
            return new DbDirectoryItem.Data(dao.getDataBytes());
         }
      }).run(null);
   }

   /**
    * Each call on a flagged type generates a new UUID, so two items with the same name in one
    * folder get distinct stored names; all names then go through Fields.prepareName.
    */
   public static String prepareName(String nameStr, int type) {
      String name = nameStr;
      if (uniqueNameTypes.get(type)) {
         name = "uuid:" + ContentSystem.generateUUID() + ":" + nameStr;
      }

      return Fields.prepareName(name);
   }

   /**
    * Reverses the prefix added by prepareName: "uuid:abc:Report" becomes "Report". Names of other
    * types, names without the prefix, and prefixed names lacking the second colon are returned
    * unchanged.
    */
   public static String decodeName(String name, int type) {
      String decodedName = name;
      if (uniqueNameTypes.get(type) && name.startsWith("uuid:")) {
         // strip the "uuid:<uuid>:" prefix (58 is ':')
         int pos = name.indexOf(58, "uuid:".length());
         if (pos != -1) {
            decodedName = name.substring(pos + 1);
         }
      }

      return decodedName;
   }

   /**
    * Loads content by its content id; when the item's type has no registered handler, this is
    * reported as an object-not-found error.
    */
   public DbDirectoryContent selectDirectoryContent(final int id) throws DataException {
      return (DbDirectoryContent)(new Type.Operation(new DirectoryContentDAO.Id(id)) {
         protected Object execute(Object arg) throws Exception {
            DirectoryContentDAO dao = (DirectoryContentDAO)this.getObjectById();
            DbDirectoryContent content = Directory.this.loadDirectoryContent(dao, this);
            if (content != null) {
               return content;
            } else {
               throw new JDOObjectNotFoundException("DirectoryContentDAO" + id);
            }
         }
      }).run(null);
   }

   /**
    * The UUID is converted with PortalUUID.toContentString before it is compared with the item's
    * stored uuid; only the first matching row is tried.
    */
   public DbDirectoryContent selectDirectoryContent(final String uuid) throws DataException {
      return (DbDirectoryContent)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            String uuidConv = PortalUUID.toContentString(uuid);
            Query query = this.pm.newQuery(DirectoryContentDAO.class);
            query.declareParameters("String uuidConverted");
            query.setFilter("directoryItem.uuid == uuidConverted");
            Collection coll = Directory.this.execute(query, new Object[]{uuidConv});
            Iterator it = coll.iterator();
            if (it.hasNext()) {
               DirectoryContentDAO dao = (DirectoryContentDAO)it.next();
               DbDirectoryContent content = Directory.this.loadDirectoryContent(dao, this);
               if (content != null) {
                  return content;
               }
            }

            throw new DataItemUuidNotFoundException(uuid);
         }
      }).run(null);
   }

   /**
    * Same name matching as selectDirectoryIdByName, but over content rows through their
    * directoryItem, returning the loaded content.
    */
   public DbDirectoryContent selectDirectoryContentByName(final int folderId, final int itemType, final String itemName) throws DataException {
      return (DbDirectoryContent)(new Type.Operation() {
         protected Object execute(Object arg) throws Exception {
            Query query = this.pm.newQuery(DirectoryContentDAO.class);
            String canonical = Names.translate(itemName);
            query.declareParameters("int folderId, int type, String canonical");
            if (Directory.uniqueNameTypes.get(itemType)) {
               canonical = "_" + canonical;
               query.setFilter("directoryItem.folderId == folderId && directoryItem.type == type && directoryItem.canonical.startsWith(\"uuid_\") && directoryItem.canonical.endsWith(canonical)");
            } else {
               query.setFilter("directoryItem.folderId == folderId && directoryItem.type == type && directoryItem.canonical == canonical");
            }

            Collection coll = Directory.this.execute(query, new Object[]{new Integer(folderId), new Integer(itemType), canonical});
            Iterator it = coll.iterator();
            if (it.hasNext()) {
               DirectoryContentDAO dao = (DirectoryContentDAO)it.next();
               if (!dao.isMarkedDeleted()) {
                  DbDirectoryContent content = Directory.this.loadDirectoryContent(dao, this);
                  if (content != null) {
                     return content;
                  }
               }
            } else {
               // With no matching rows, the folder is looked up before the name-not-found error is
               // thrown.
               DirectoryItemDAO.get(this.pm, folderId);
            }

            // Also reached when the first row is deleted or has no handler, so the query is closed
            // before the exception.
            query.closeAll();
            throw new DataItemNameNotFoundException(folderId, itemType, itemName);
         }
      }).run(null);
   }

   /**
    * Runs the query with positional parameters in the order they were declared.
    */
   private Collection execute(Query query, Object[] parms) {
      Collection res = null;

      try {
         res = (Collection)query.executeWithArray(parms);
      } catch (JDOException e) {
         // a query failing with a wrapped NullPointerException is retried once
         String msg = e.getMessage();
         // Errors with no message, or with any other message, propagate unchanged; only the
         // NullPointerException case gets its second try.
         if (msg == null || !msg.startsWith("java.lang.NullPointerException")) {
            throw e;
         }

         res = (Collection)query.executeWithArray(parms);
      }

      return res;
   }

   /**
    * Item-only form: the content DAO is taken from the item later, and only for types that need
    * it.
    */
   private DbDirectoryContent loadDirectoryContent(DirectoryItemDAO item, Type.Operation op) throws Exception {
      return this.loadDirectoryContent(null, item, op);
   }

   /**
    * Content-only form: the item is taken from the content DAO.
    */
   private DbDirectoryContent loadDirectoryContent(DirectoryContentDAO dao, Type.Operation op) throws Exception {
      return this.loadDirectoryContent(dao, dao.getDirectoryItem(), op);
   }

   /**
    * The handler is looked up from the API by the item's type; null is returned when none is
    * registered, and callers treat that as skip or not-found.
    */
   private DbDirectoryContent loadDirectoryContent(DirectoryContentDAO dao, DirectoryItemDAO item, Type.Operation op) throws Exception {
      int type = item.getType();
      DirectoryContent dc = (DirectoryContent)((RdbmsBase)this.getApi()).getType(type);
      if (dc == null) {
         return null;
      } else {
         DbDirectoryContent res = dc.newDirectoryValue();
         switch(type) {
         // Type 0 fills the directoryItem that newDirectoryValue already created, rather than
         // replacing it.
         case 0:
            res.directoryItem.assignFromDAO(item, op);
            break;
         // Types 1 to 3 replace directoryItem with a full load and set one related field to null
         // instead of filling it.
         case 1:
            res.directoryItem = (DbDirectoryItem)this.load(item, op);
            ((DbTemplate)res).families = null;
            break;
         case 2:
            res.directoryItem = (DbDirectoryItem)this.load(item, op);
            ((DbContentType)res).properties = null;
            break;
         case 3:
            res.directoryItem = (DbDirectoryItem)this.load(item, op);
            ((DbContentItem)res).contentType = null;
            break;
         // Although written before cases 5, 6, 20 and 21, default only handles the other types,
         // and its break keeps it from running their code; it loads the content DAO with
         // DONT_FORWARD_TO_LOAD_OWNER before assigning.
         default:
            if (dao == null) {
               dao = item.getContent();
            }

            dao.load(DAOInitialize.DONT_FORWARD_TO_LOAD_OWNER);
            res.assignFromDAO(dao, op);
            break;
         case 5:
         // These types assign from the content DAO without the explicit load call used by default.
         case 6:
         case 20:
         case 21:
            if (dao == null) {
               dao = item.getContent();
            }

            res.assignFromDAO(dao, op);
         }

         return res;
      }
   }

   static {
      // Types 6 and 5 are the only ones flagged for uuid-prefixed names.
      log = LogFactory.getLog(Directory.class);
      uniqueNameTypes.set(6);
      uniqueNameTypes.set(5);
   }
}
