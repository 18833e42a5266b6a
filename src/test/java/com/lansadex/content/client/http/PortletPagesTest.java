package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.StringResource;
import com.lansadex.content.TestSystem;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.SiteJobTest;
import com.lansadex.content.data.Template;
import com.lansadex.content.client.http.pcportlets.GeneratedPortlet;
import com.lansadex.remote.prc.Portal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Package portlets, their object groups and comments (package.jsp, objectComments.jsp); items published to the portal's directory (publishToDirectory.jsp); the knowledge-base helpers (kbTools.jsp). */
class PortletPagesTest
{
  /**
   * Every request in the package test carries this header, so all its steps act on one portlet.
   * Its settings are read back through Portal.settings with the same number.
   */
  private static final Map<String, String> TEMPLATE = Collections.singletonMap("X-Portal-Portlet-Id", "3");

  @Test
  void packageWithAGroupAndItsCommentsIsSavedAndNamedInThePortletTemplatesSettings() throws Exception
  {
    PageServer.start();
    // The System.nanoTime() suffix keeps folder names apart, because one site and one server serve
    // the whole run and nothing is removed afterwards.
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "package" + System.nanoTime());
    WorkflowPagesTest.folder(folder, "news");
    String folderId = folder.getUniqueId().uniqueString();

    PageServer.Page page = PageServer.request("GET", "package.jsp", TEMPLATE);
    // Each post sends back the cid from this form. Together with the session cookie, it ties the
    // posts to the same open page.
    String cid = page.field("cid");
    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "103", "param0", folderId);
    // Counting by split: two matches give three parts, so length - 1 is 2. split drops trailing
    // empty parts, so a body ending in the marker would count one less.
    assertEquals(2, page.body.split("class=\"folder\"").length - 1, page.body);
    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "100", "param0", folderId);
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "150");
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "154", "groupIndex", "0", "groupName", "Headlines");
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "152", "groupIndex", "0");

    // The comments page is opened with the package's cid, so it edits the groups of the package
    // form that is still open. It has its own cid for its post.
    page = PageServer.get("objectComments.jsp", "pkgcid", cid);
    assertEquals("Headlines", page.find("id=\"name\">([^<]*)<"), page.body);
    PageServer.post("objectComments.jsp", "cid", page.field("cid"), "groupIndex", "0", "objectIndex", "-1", "comments", "Latest first");

    // The package is stored only by this post. Without portal user headers the requests act as the
    // administrator, which is why the settings are read for "admin".
    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "125");
    assertTrue(page.body.contains("class=\"closed\""), page.body);
    String uuid = Portal.settings("admin", 3).get("PCSPackagePortletConfigUUID");
    PortletConfig config = (PortletConfig) TestSystem.site().getUniqueObject(uuid);
    PortletEditorConfiguration.ObjectGroup group =
        (PortletEditorConfiguration.ObjectGroup) PortletConfigEditor.getPortletEditorConfiguration(config).getObjectGroups().get(0);
    assertEquals("Headlines", group.getName());
    assertEquals("Latest first", group.getComments());
    assertEquals(folderId, config.getFolder().getUniqueId().uniqueString());

    // The same portlet's advanced settings are edited on a new page with its own cid.
    page = PageServer.request("GET", "portletAdvancedSettings.jsp", TEMPLATE);
    cid = page.field("cid");
    PageServer.request("POST", "portletAdvancedSettings.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "150");
    page = PageServer.request("POST", "portletAdvancedSettings.jsp", TEMPLATE, "cid", cid, "aid", "125");
    assertTrue(page.body.contains("class=\"closed\""), page.body);
    // The config was loaded before this page changed it, so it is reloaded before it is counted.
    config.refresh();
    assertEquals(2, PortletConfigEditor.getPortletEditorConfiguration(config).getObjectGroups().size());
  }

  @Test
  void announcementWithoutItemSettingSaysSo() throws Exception
  {
    PageServer.start();
    PageServer.Page page = PageServer.request("GET", "announcementPrefs.jsp", Collections.singletonMap("X-Portal-Portlet-Id", "904"));
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
  }

  /** A folder publishing to files under target/, with a type whose template shows its first property. */
  static ContentType publishedType(Folder folder) throws Exception
  {
    Site site = folder.getSite();
    // The output goes to a directory named after the folder, so each test writes its own files.
    File files = new File("target/published/" + folder.getName()).getAbsoluteFile();
    // The folder is put into edit mode to attach the publishing target, then saved and cancelled
    // like the other objects made here.
    folder.edit();
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(folder);
    target.getPublishDetail().setTargetLocation(files.toURI().toString());
    target.getPublishDetail().setBrowserLocation("http://127.0.0.1/published/");
    folder.setKeyedAttribute(com.lansadex.content.data.AttributeKeys.PUBLISHING_TARGET, target);
    folder.save();
    folder.cancel();
    ContentType type = SiteJobTest.type(folder, "Notice");
    Template template = site.getTemplateToolbox().createTemplate();
    template.setContainer(folder);
    template.setName("Notice page");
    template.setCompletePage(true);
    template.setExtension(".html");
    template.setText("<html><pcs:value property=\"p0\"/></html>");
    template.setType(type);
    template.save();
    template.cancel();
    return type;
  }

  /** Selects the portal folders, publishes, and posts the form again once the progress bar is complete. */
  private static PageServer.Page publish(String cid, String folderIds, String folderNames) throws Exception
  {
    // The folders are chosen first; the next post starts the publishing.
    PageServer.post("publishToDirectory.jsp", "cid", cid, "aid", "102", "portalFolderID", folderIds, "folderName", folderNames);
    PageServer.Page page = PageServer.post("publishToDirectory.jsp", "cid", cid, "aid", "100", "portalFolderID", folderIds,
        "folderName", folderNames, "publishname", "Notice", "publishsummary", "For all");
    // The progress page is polled for at most 50 × 100 ms, about 5 seconds. The closing post is
    // sent even if the bar never completes, and the caller's assertions then show the page.
    for (int i = 0; i < 50 && !page.body.contains("ProgressBarComplete();"); i++) {
      Thread.sleep(100);
      page = PageServer.get("publishToDirectory.jsp", "cid", cid);
    }
    return PageServer.post("publishToDirectory.jsp", "cid", cid, "aid", "104", "portalFolderID", folderIds, "folderName", folderNames);
  }

  @Test
  void itemsArePublishedToTheDirectoryFoldersChosenAndAWrongFolderIsReported() throws Exception
  {
    PageServer.start();
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "directory" + System.nanoTime());
    ContentType type = publishedType(folder);
    ContentItem notice = SiteJobTest.item(folder, type, "Notice");
    ContentItem other = SiteJobTest.item(folder, type, "Other notice");

    // Each GET of publishToDirectory.jsp opens a new form, so each item's publish uses that form's
    // cid.
    PageServer.Page page = PageServer.get("publishToDirectory.jsp", "iid", notice.getUniqueId().uniqueString());
    assertTrue(page.body.contains(StringResource.get("PublishToDirectoryNewCardInstructions")), page.body);
    page = publish(page.field("cid"), "1", "Documents");
    assertTrue(page.body.contains(StringResource.get("PublishToDirectoryPublicationSuccessful")), page.body);
    assertEquals("Documents", page.find("id=\"publishedIn\">([^<]*)<"), page.body);
    assertTrue(new File("target/published/" + folder.getName()).list().length > 0);

    page = PageServer.get("publishToDirectory.jsp", "iid", notice.getUniqueId().uniqueString());
    assertEquals("Documents", page.find("id=\"publishedIn\">([^<]*)<"), page.body);

    page = PageServer.get("publishToDirectory.jsp", "iid", other.getUniqueId().uniqueString());
    page = publish(page.field("cid"), "99", "Nowhere");
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
  }

  @Test
  void portletShowsTheStartPageChosenAndRefusesAnItemThatCannotBePublished() throws Exception
  {
    PageServer.start();
    Map<String, String> portlet = Collections.singletonMap("X-Portal-Portlet-Id", "906");
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "startPages" + System.nanoTime());
    ContentItem welcome = SiteJobTest.item(folder, publishedType(folder), "Welcome");
    ContentItem draft = SiteJobTest.item(folder, SiteJobTest.type(folder, "Draft"), "Draft");

    // The portal connector must have its gateway address before portlet.jsp is shown.
    WorkflowPagesTest.gateway();
    PageServer.Page page = PageServer.request("GET", "portlet.jsp", portlet);
    assertEquals(null, page.field("portletName"), page.body);
    String cid = page.field("cid");
    // The draft's type has no template, unlike the one from publishedType, so this item cannot be
    // published and is refused.
    page = PageServer.request("POST", "portlet.jsp", portlet, "cid", cid, "aid", "105", "param0", draft.getUniqueId().uniqueString());
    assertTrue(page.body.contains(StringResource.get("ContentGadgetChoosePublishableStartPage", "Draft")), page.body);
    page = PageServer.request("POST", "portlet.jsp", portlet, "cid", cid, "aid", "105", "param0", welcome.getUniqueId().uniqueString());
    assertEquals("2", page.find("class=\"message type(\\d)\""), page.body);
    assertEquals("Welcome", page.find("id=\"startPage\">([^<]*)<"), page.body);
    page = PageServer.request("POST", "portlet.jsp", portlet, "cid", cid, "aid", "100");
    assertTrue(page.body.contains("class=\"closed\""), page.body);

    page = PageServer.request("GET", "portlet.jsp", portlet);
    assertEquals("Welcome", page.find("id=\"startPage\">([^<]*)<"), page.body);
    // A new advanced-settings form on the same portlet. Its save allows community customization,
    // which communityPortlet.jsp then reports.
    cid = PageServer.request("GET", "portletAdvancedSettings.jsp", portlet).field("cid");
    PageServer.request("POST", "portletAdvancedSettings.jsp", portlet, "cid", cid, "aid", "125", "allowCommCust", "true");
    page = PageServer.request("GET", "communityPortlet.jsp", portlet);
    assertEquals("The community sees the portlet's own content.", page.find("id=\"state\">([^<]*)<"), page.body);
  }

  @Test
  void announcementShowsItsItemWhetherPublishedOrNot() throws Exception
  {
    PageServer.start();
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "announcements" + System.nanoTime());
    ContentType type = publishedType(folder);
    ContentItem draft = SiteJobTest.item(folder, type, "Draft announcement");
    ContentItem published = SiteJobTest.item(folder, type, "Announcement");
    // The current user is part of the shared site. It is set to the administrator for the publish,
    // and the page later credits the item to "Administrator".
    TestSystem.site().setCurrentUser(TestSystem.site().getAccountToolbox().getAdministrator());
    published.publish(System.out);
    Map<String, String> announcement = Collections.singletonMap("X-Portal-Portlet-Id", "905");

    Portal.settings("admin", 905).put("portletItemUUID", draft.getUUID());
    PageServer.Page page = PageServer.request("GET", "announcementPrefs.jsp", announcement);
    assertEquals("Draft announcement", page.find("id=\"item\"[^>]*>([^<]*)<"), page.body);
    Portal.settings("admin", 905).put("portletItemUUID", published.getUUID());
    page = PageServer.request("GET", "announcementPrefs.jsp", announcement);
    assertTrue(page.body.contains(" by Administrator</td>"), page.body);
  }

  /** The knowledge-base helpers (kbTools.jsp): articles are hidden and taken off their index item's list; a folder is made with a copy of its index item. */
  @Test
  void articlesAreHiddenAndAFolderIsMadeWithACopyOfItsIndexItem() throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    Folder folder = WorkflowPagesTest.folder(site.getRootFolder(), "kb" + System.nanoTime());
    ContentType type = publishedType(folder);
    type.edit();
    // This assumes the type has at least four properties. The property at index 3 gets the name
    // the knowledge-base helpers look for, and the checks below read it by the same index.
    List properties = new ArrayList(type.getPropertyList());
    ((StructuredType.Property) properties.get(3)).setName(StringResource.get("CGPropHideThis"));
    type.setPropertyList(properties);
    type.save();
    ContentType indexType = site.getContentTypeToolbox().createContentType();
    indexType.setContainer(folder);
    indexType.setName("Index");
    StructuredType.Property articles = indexType.createProperty(site.getContentTypeToolbox().getTypeByKey("type.collection"));
    articles.setName("articles");
    indexType.setPropertyList(List.of(articles));
    indexType.save();
    indexType.cancel();
    ContentItem first = SiteJobTest.item(folder, type, "First"), second = SiteJobTest.item(folder, type, "Second");
    ContentItem index = site.getContentItemToolbox().createContentItem(indexType);
    index.setContainer(folder);
    index.setName("index");
    // The index lists both articles in its property 0. The auto-insert list ties the type to that
    // property, and that is the list hiding empties.
    index.setPropertyValue(0, List.of(first, second));
    index.save();
    index.cancel();
    type.setAutoInsertList(index, 0);
    type.save();
    type.cancel();

    PageServer.Page page = PageServer.post("kbTools.jsp", "do", "hide", "ciid", first.getUniqueId().uniqueString());
    assertEquals("0", page.find("class=\"message type(\\d)\""), page.body);
    // The second article is named by its UUID rather than its unique id string; both forms are
    // accepted.
    PageServer.post("kbTools.jsp", "do", "hide", "ciid", second.getUUID());
    page = PageServer.post("kbTools.jsp", "do", "hide", "ciid", "00000000-0000-0000-0000-000000000000");
    assertTrue(page.body.contains(StringResource.get("CGTHideKbItemDoesNotExist")), page.body);
    first.refresh();
    second.refresh();
    index.refresh();
    assertEquals(Boolean.TRUE, first.getPropertyValue(3));
    assertEquals(Boolean.TRUE, second.getPropertyValue(3));
    assertEquals(List.of(), index.getPropertyValue(0));

    String fid = folder.getUniqueId().uniqueString();
    // An empty name makes no folder and the page asks for one.
    page = PageServer.post("kbTools.jsp", "do", "createFolder", "fid", fid, "name", "");
    assertTrue(page.body.contains("Give the folder a name."), page.body);
    page = PageServer.post("kbTools.jsp", "do", "createFolder", "fid", fid, "name", "Topic", "index", "index");
    Folder topic = (Folder) folder.getObjectByPath("Topic", Folder.class);
    ContentItem copy = (ContentItem) topic.getObjectByPath("index", ContentItem.class);
    // The list is the copy's id first, then the original index item's id, joined by a comma.
    assertEquals(copy.getUniqueId().uniqueString() + "," + index.getUniqueId().uniqueString(), page.find("id=\"publishList\">([^<]*)<"), page.body);
    // This lookup checks that an Images folder was made along with Topic.
    topic.getObjectByPath("Images", Folder.class);

    // The guest, going on in the same HTTP session, acts with the guest's own rights.
    ContentItem third = SiteJobTest.item(folder, type, "Third");
    // The header changes the acting user while the session cookie stays the same. The hide must
    // therefore not apply.
    page = PageServer.request("POST", "kbTools.jsp", Collections.singletonMap("X-Portal-User-Id", "2"),
        "do", "hide", "ciid", third.getUniqueId().uniqueString());
    third.refresh();
    assertFalse(Boolean.TRUE.equals(third.getPropertyValue(3)), page.body);
  }

  @Test
  void portletTemplatesAreSeededOnceFromTheirConfigFiles() throws Exception
  {
    TestSystem.site();
    // Seeding reports true only the first time in a site. This holds only if nothing earlier in
    // the run seeded text portlets.
    assertTrue(GeneratedPortlet.loadBaseContents(GeneratedPortlet.PORTLET_TYPE_TEXT));
    assertFalse(GeneratedPortlet.loadBaseContents(GeneratedPortlet.PORTLET_TYPE_TEXT));
    PortletConfig config = (PortletConfig) TestSystem.site().getUniqueObject("2B7A4C1E-5D3F-4E8A-9B6C-0A1D2E3F4A51");
    assertEquals(4, config.getPortletId().objectId);
    assertEquals("Announcement", ((ContentItem) config.getItem()).getName());
    assertTrue(config.getItem().isPublishable());
    assertEquals("/Portlet Templates/_ANNOUNCEMENT/en", config.getFolder().getPath("/"));
    PortletEditorConfiguration.ObjectGroup group =
        (PortletEditorConfiguration.ObjectGroup) PortletConfigEditor.getPortletEditorConfiguration(config).getObjectGroups().get(0);
    assertEquals("Announcement", group.getName());
  }
}
