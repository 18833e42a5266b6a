package com.lansadex.content.search;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.bea.alui.search.api.Doc;
import com.bea.alui.search.api.TextField;
import com.bea.alui.search.indexmanager.IIndexManager;
import com.bea.alui.search.indexmanager.IIndexManagerEntry;
import com.bea.alui.search.indexmanager.IndexManagerAction;
import com.bea.alui.search.indexmanager.IndexManagerFactory;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.ExpireTask;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.util.portal.PortletId;

/**
 * Publishing indexes an item shown in a portlet (its own or its folder's) and its
 * file properties through ContentDocMaker, and nothing else; deleting the item, or publishing it
 * with a template that is not searchable, removes them; the failure store keeps failed entries
 * until they are retried.
 */
class SearchIndexTest
{
  /**
   * Indexing finishes after the task returns, so lookups are polled: up to 100 tries 50 ms apart
   * (about 5 seconds). The last result is returned, which is null if nothing turned up in time.
   */
  private static Object within(Supplier found) throws Exception
  {
    for (int i = 0; i < 100 && found.get() == null; i++) {
      Thread.sleep(50);
    }
    return found.get();
  }

  /**
   * Returns the text of the first TextField named field. Fields of other kinds are skipped, and
   * null means the document has no such text field.
   */
  private static String text(Doc doc, String field)
  {
    for (Object f : doc.getFields()) {
      if (f instanceof TextField && field.equals(((TextField)f).getField())) {
        return ((TextField)f).getText();
      }
    }
    return null;
  }

  @Test
  void publishingIndexesItemsShownInPortletsAndDeletingOrHidingRemovesThem() throws Exception
  {
    Site site = site();
    File root = clean(new File("target/search-test").getAbsoluteFile());
    Folder folder = folder(site.getRootFolder(), "indexed");
    target(folder, root.toURI() + "/");
    ContentType type = pageType(folder, "indexed page");
    ContentItem item = page(folder, type, "indexed", "Indexed", "logo.png");
    ContentItem plain = page(folder, type, "plain", "Plain", null);
    PortletConfig portlet = site.getPortletToolbox().createPortletConfig(new PortletId(5));
    portlet.setItem(item);
    portlet.save();
    run(new PublishTask(folder));

    IIndexManager index = IndexManagerFactory.getIndexManager();
    String uuid = item.getUUID();
    // The item is shown in the portlet, so publishing the folder indexes it under its UUID.
    Doc page = (Doc)within(() -> index.getDoc(uuid, "PTCONTENT"));
    assertEquals("indexed", text(page, "PT1"));
    assertEquals("5", text(page, "portletid"));
    assertEquals(folder.getSectionFolder().getUUID(), text(page, "section"));
    assertEquals("http://127.0.0.1/site/indexed.html", text(page, "PT5"));
    assertEquals(item.getIndexLanguage(), text(page, "PT8"));
    // The item's file property is indexed as a document of its own under uuid + ".1", with
    // "parent" pointing back at the item.
    Doc picture = (Doc)within(() -> index.getDoc(uuid + ".1", "PTCONTENT"));
    assertEquals("logo.png", text(picture, "PT1"));
    assertEquals(uuid, text(picture, "parent"));
    // plain is in no portlet, so it was never indexed.
    assertNull(index.getDoc(plain.getUUID(), "PTCONTENT"));

    item.delete();
    // within stops only on a non-null result, so "both documents gone" is mapped to "" and
    // anything else to null.
    assertNotNull(within(() -> index.getDoc(uuid, "PTCONTENT") == null && index.getDoc(uuid + ".1", "PTCONTENT") == null ? "" : null));

    // The portlet now shows the folder instead of the item, so every item in the folder counts as
    // shown.
    portlet.setItem(null);
    portlet.setFolder(folder);
    portlet.save();
    run(new PublishTask(plain));
    String other = plain.getUUID();
    assertNotNull(within(() -> index.getDoc(other, "PTCONTENT")));

    // Expiring an item takes its own files out of the index, not those of the item published last.
    ContentItem gone = page(folder, type, "gone", "Gone", "gone.png");
    ContentItem kept = page(folder, type, "kept", "Kept", "kept.png");
    run(new PublishTask(gone));
    run(new PublishTask(kept));
    String keptFile = kept.getUUID() + ".1";
    assertNotNull(within(() -> index.getDoc(keptFile, "PTCONTENT")));
    run(new ExpireTask(gone));
    assertNull(index.getDoc(gone.getUUID() + ".1", "PTCONTENT"));
    assertNotNull(index.getDoc(keptFile, "PTCONTENT"));

    Template template = (Template)folder.getObjectByPath("indexed page template", Template.class);
    template.edit();
    template.setSearchable(false);
    template.save();
    template.cancel();
    run(new PublishTask(plain));
    // A template that is no longer searchable takes the item out on the next publish; this waits
    // for the document to go.
    assertNotNull(within(() -> index.getDoc(other, "PTCONTENT") == null ? "" : null));
  }

  @Test
  void failedEntriesAreKeptUntilRetried() throws Exception
  {
    Site site = site();
    Folder folder = folder(site.getRootFolder(), "index failures");
    target(folder, clean(new File("target/search-test/failures").getAbsoluteFile()).toURI() + "/");
    ContentItem item = page(folder, pageType(folder, "failing page"), "late", "Late", null);
    run(new PublishTask(item));
    IIndexManager index = IndexManagerFactory.getIndexManager();
    ContentIndexFailureStore store = new ContentIndexFailureStore();
    String uuid = item.getUUID();
    // Both entries share the item's UUID and index. The row looked up through the first entry is
    // expected to carry action 1.
    IIndexManagerEntry failed = index.createIndexManagerEntry(uuid, "PTCONTENT", IndexManagerAction.DELETE, null);
    store.recordFailedEntry(failed);
    store.recordFailedEntry(index.createIndexManagerEntry(uuid, "PTCONTENT", IndexManagerAction.UPDATE, null));
    assertEquals(1, store.getItemFromFailureTable(failed).action);

    // Retrying empties the failure row, and the published item's document is still found
    // afterwards.
    index.retryFailures();
    assertFalse(store.itemExistsInFailureTable(failed));
    assertEquals("late", text((Doc)within(() -> index.getDoc(uuid, "PTCONTENT")), "PT1"));
  }
}
