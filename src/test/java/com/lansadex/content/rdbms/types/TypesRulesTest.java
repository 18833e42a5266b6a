package com.lansadex.content.rdbms.types;

import static com.lansadex.content.data.SiteJobTest.folder;
import static com.lansadex.content.data.SiteJobTest.item;
import static com.lansadex.content.data.SiteJobTest.type;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataEditRevokedException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.dao.ContentTypeDAO;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.DirectoryItemDAO;
import com.lansadex.content.rdbms.impl.ContentPersistence;

/**
 * The rules the site's jobs rest on: the JDOQL queries of the types, revisions and soft delete.
 */
class TypesRulesTest
{
  private static Site site;
  private static RdbmsApi api;
  private static PersistenceManagerFactory pmf;

  @BeforeAll
  static void open() throws Exception
  {
    site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    api = Rdbms.getRdbmsApi();
    pmf = ContentPersistence.getInstance().getPersistenceManagerFactory();
  }

  private static Integer id(Unique unique) throws Exception
  {
    // An Integer, so the results compare equal to the ids that the API returns in sets.
    return Integer.valueOf(unique.getUniqueId().getIdCode());
  }

  private static Set ids(Set contents)
  {
    Set ids = new HashSet();
    for (Iterator i = contents.iterator(); i.hasNext();) {
      ids.add(Integer.valueOf(((DbDirectoryContent)i.next()).directoryItem.directoryId));
    }
    return ids;
  }

  @Test
  void folderClosureFollowsAMove() throws Exception
  {
    Folder a = folder(site.getRootFolder(), "closure A");
    Folder b = folder(site.getRootFolder(), "closure B");
    Folder c = folder(b, "closure C");
    // C's parents cover the whole chain up to root, and not the sibling A.
    Set parentsOfC = api.getFolders().getParentFolderIds(Set.of(id(c)));
    assertTrue(parentsOfC.containsAll(Set.of(id(b), id(site.getRootFolder()))));
    assertFalse(parentsOfC.contains(id(a)));

    b.edit();
    b.setContainer(a);
    b.save();
    b.cancel();
    // After the move, A's subfolders include both levels under it, B and C, and nothing else.
    assertEquals(Set.of(id(b), id(c)), api.getFolders().getSubFolderIds(Set.of(id(a))));
    assertTrue(api.getFolders().getParentFolderIds(Set.of(id(c))).containsAll(Set.of(id(a), id(b), id(site.getRootFolder()))));
  }

  @Test
  void aTypeMarkedDeletedIsHiddenAndDeletingATypeTakesItsItems() throws Exception
  {
    Folder folder = folder(site.getRootFolder(), "by type");
    ContentType marked = type(folder, "marked type");
    ContentType gone = type(folder, "gone type");
    ContentType kept = type(folder, "kept type");
    ContentItem goneItem = item(folder, gone, "gone item");
    ContentItem keptItem = item(folder, kept, "kept item");

    // The type is marked deleted in its own transaction, through the DAO rather than the site.
    PersistenceManager pm = pmf.getPersistenceManager();
    pm.currentTransaction().begin();
    ContentTypeDAO dao = ContentTypeDAO.get(pm, id(marked).intValue());
    dao.load();
    dao.setMarkedDeleted();
    pm.currentTransaction().commit();
    // A plain load refuses a marked row; only DONT_CHECK_MARKED_DELETED still reads it.
    assertThrows(JDOObjectNotFoundException.class, dao::load);
    dao.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
    pm.close();
    assertThrows(DataItemIdNotFoundException.class, () -> api.selectDirectoryContent(id(marked).intValue()));
    Set contents = ids(api.getDirectory().selectFolderItems(id(folder).intValue()));
    // The marked type is gone from the listing, while gone and kept and their items still show.
    assertEquals(Set.of(id(gone), id(kept), id(goneItem), id(keptItem)), contents);

    // Deleting a type removes its items with it.
    api.getContentTypes().delete(id(gone).intValue());
    assertThrows(DataItemIdNotFoundException.class, () -> api.selectDirectoryContent(id(goneItem).intValue()));
    assertEquals(Set.of(id(kept), id(keptItem)), ids(api.getDirectory().selectFolderItems(id(folder).intValue())));
  }

  @Test
  void editLocksConflictNameTheEditorAndCanBeRevoked() throws Exception
  {
    Folder folder = folder(site.getRootFolder(), "locked");
    // Two separate objects for one folder, so the second edit meets the lock the first one holds.
    Folder first = site.getUniqueFolder(folder.getUniqueId());
    Folder second = site.getUniqueFolder(folder.getUniqueId());
    first.edit();
    assertThrows(DataLockedException.class, second::edit);
    assertEquals(id(site.getCurrentUser()).intValue(), api.getEditLocks().selectEditor(id(folder).intValue()).directoryItem.directoryId);

    // After the revoke the second edit succeeds, and the first holder's save is refused.
    api.getEditLocks().revoke(id(folder).intValue());
    second.edit();
    first.setName("locked too");
    assertThrows(DataEditRevokedException.class, first::save);
    second.cancel();
  }

  @Test
  void aStaleRevisionIsRefused() throws Exception
  {
    int folderId = id(folder(site.getRootFolder(), "revised")).intValue();
    // Two managers with open transactions both read the same revision. The first commit raises it
    // and the second is refused. The final revision + 1 shows the refused change left no mark.
    PersistenceManager first = pmf.getPersistenceManager();
    PersistenceManager second = pmf.getPersistenceManager();
    first.currentTransaction().begin();
    second.currentTransaction().begin();
    DirectoryItemDAO mine = DirectoryItemDAO.get(first, folderId);
    DirectoryItemDAO theirs = DirectoryItemDAO.get(second, folderId);
    int revision = mine.getRevision(true);
    assertEquals(revision, theirs.getRevision(true));
    mine.setName("revised 1");
    first.currentTransaction().commit();
    theirs.setName("revised 2");
    assertThrows(JDOOptimisticVerificationException.class, () -> second.currentTransaction().commit());
    first.close();
    second.close();
    PersistenceManager pm = pmf.getPersistenceManager();
    assertEquals(revision + 1, DirectoryItemDAO.get(pm, folderId).getRevision(true));
    pm.close();
  }
}
