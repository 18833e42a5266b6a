package com.lansadex.content.publish;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.remote.prc.IDocumentManager;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.RemoteSessionFactory;

/**
 * An item published to the portal's directory gets a document in the chosen
 * folders, updated on a second run; a user who may not edit the folder is refused.
 */
class DirectoryJobTest
{
  @Test
  void createsTheDocumentThenUpdatesItAndRefusesANonEditor() throws Exception
  {
    Site site = site();
    File root = clean(new File("target/directory-test").getAbsoluteFile());
    Folder folder = folder(site.getRootFolder(), "directory");
    target(folder, root.toURI() + "/");
    ContentItem item = page(folder, pageType(folder, "directory page"), "card", "Card", null);
    // Logs in as the administrator with an empty password.
    IRemoteSession portal = RemoteSessionFactory.getExplicitLoginContext(new URL("http://127.0.0.1/ptapi"), "Administrator", "");

    PublishToDirectoryTask task = new PublishToDirectoryTask(portal, item, new int[] {1}, 7);
    finish(task);
    // The card id is stored on the item as its portal document id.
    int card = task.getResult().cardID;
    assertNull(task.getResult().exception);
    assertEquals(card, ((ContentItem)site.getUniqueObject(item.getUniqueId())).getPortalDocumentId());
    assertEquals("<html>Card</html>", read(new File(root, "site/card.html")));
    IDocumentManager documents = portal.getDocumentManager();
    // After the first run the document sits in one folder.
    assertEquals(1, documents.queryContainingFolders(card).getRowCount());

    // The second run passes the existing card id, so the same document is updated and folder 6 is
    // added, making two containing folders.
    task = new PublishToDirectoryTask(portal, item, new int[] {6}, 7, "Card", "The card", false, card);
    finish(task);
    assertNull(task.getResult().exception);
    assertEquals(card, task.getResult().cardID);
    assertEquals(2, documents.queryContainingFolders(card).getRowCount());

    // The guest's refusal is reported in the result's exception, not thrown.
    IRemoteSession guest = RemoteSessionFactory.getExplicitLoginContext(new URL("http://127.0.0.1/ptapi"), "Guest", "guest");
    task = new PublishToDirectoryTask(guest, item, new int[] {1}, 7);
    finish(task);
    assertInstanceOf(PortalException.class, task.getResult().exception);
  }
}
