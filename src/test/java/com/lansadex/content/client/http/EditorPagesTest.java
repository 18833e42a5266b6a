package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.TestSystem;
import com.lansadex.content.app.ContentItemPortalEditor;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Role;
import com.lansadex.util.ByteArraySource;

/**
 * Over HTTP: the editors of items, types, selection lists, templates, publishing
 * targets and security, each from its view.
 */
class EditorPagesTest
{
  /**
   * Shared by all the tests. The folder's name carries nanoTime so that repeated runs against the
   * same data do not clash.
   */
  static Site site;
  static Folder folder;
  static String fid;

  @BeforeAll
  static void open() throws Exception
  {
    PageServer.start();
    // The portal connector takes its gateway address from the first gatewayed request.
    PageServer.request("GET", "webFolder.jsp", Collections.singletonMap("X-Portal-Return-URI",
        "http://127.0.0.1:8080/portal/server.pt/gateway/PTARGS_0_1_2_0_0_43/"));
    site = TestSystem.site();
    folder = new DataAccessHelper(site).makeFolder("EditorPages" + System.nanoTime());
    fid = folder.getUniqueId().uniqueString();
  }

  @Test
  void publishingTargetsOfAFolder() throws Exception
  {
    // The outcomes show the steps: 104 gives the folder targets of its own, 105 tests a location
    // ("bad:target" fails), 102 saves with error checking off and closes, 103 goes back to the
    // container's, and 101 closes.
    PageServer.Page page = PageServer.get("publishingTarget.jsp", "fid", fid);
    assertTrue(page.body.contains("uses its container's targets"), page.body);
    String cid = page.field("cid");
    page = PageServer.post("publishingTarget.jsp", "cid", cid, "aid", "104");
    assertTrue(page.body.contains("has targets of its own"), page.body);
    page = PageServer.post("publishingTarget.jsp", "cid", cid, "aid", "105", "publishLocation", "bad:target");
    assertTrue(page.body.contains("testFailed"), page.body);
    page = PageServer.post("publishingTarget.jsp", "cid", cid, "aid", "102", "errorcheck", "false",
        "publishLocation", "file:///tmp/pub", "publishHttpPath", "http://127.0.0.1/pub", "currentTab", "preview");
    assertTrue(page.body.contains("window.close()"), page.body);
    page = PageServer.get("publishingTarget.jsp", "fid", fid);
    assertTrue(page.body.contains("value='file:///tmp/pub'") && page.body.contains("has targets of its own"), page.body);
    page = PageServer.post("publishingTarget.jsp", "cid", page.field("cid"), "aid", "103");
    assertTrue(page.body.contains("uses its container's targets"), page.body);
    // Going back to the container's targets removes the folder's own target, not just the view's
    // copy.
    assertNull(site.getPublishingTargetToolbox().getPublishingTarget(folder));
    page = PageServer.post("publishingTarget.jsp", "cid", page.field("cid"), "aid", "101");
    assertTrue(page.body.contains("window.close()"), page.body);
  }

  @Test
  void webFolderAddress() throws Exception
  {
    PageServer.Page page;
    page = PageServer.get("webFolder.jsp");
    // The address must end in /WebDAV or /WebDAVNG.
    assertTrue(page.find("id=\"location\" href=\"([^\"]*/WebDAV(NG)?)\"") != null, page.body);
    page = PageServer.post("webFolder.jsp", "cid", page.field("cid"), "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
  }

  /**
   * Always 26 entries: five head pairs, then pname0..pname7. Names past the given values are
   * posted as "", and values past the eighth are ignored. For example, Red and Green give
   * pname0=Red, pname1=Green and pname2..pname7 empty.
   */
  static String[] listForm(String cid, String name, String aid, String... values)
  {
    String[] form = new String[10 + 2 * 8];
    String[] head = { "cid", cid, "name", name, "changed", "true", "ppos", "0", "aid", aid };
    System.arraycopy(head, 0, form, 0, 10);
    for (int i = 0; i < 8; i++) {
      form[10 + 2 * i] = "pname" + i;
      form[11 + 2 * i] = i < values.length ? values[i] : "";
    }
    return form;
  }

  /** A type with a long text required to check in and a selection-list property; its id. */
  static String makeType(String name) throws Exception
  {
    PageServer.Page page = PageServer.get("selectionList.jsp", "fid", fid);
    // The new list's id is read from the page, to be attached to the Colour property further on.
    page = PageServer.post("selectionList.jsp", listForm(page.field("cid"), name + " colours", "100", "Red", "Green"));
    String listId = page.find("id=\"listId\">([^<]+)<");
    assertTrue(page.body.contains("AddItem(1,\"Green\")"), page.body);

    page = PageServer.get("contentType.jsp", "fid", fid);
    String type = page.field("cid");
    page = PageServer.get("contentTypeProperty.jsp", "ctcid", type);
    String body = page.field("cid");
    // The general tab is posted with no action, so its fields stay in the client for the following
    // posts. reqCI makes Body required for check-in.
    page = PageServer.post("contentTypeProperty.jsp", "cid", body, "ct", "gn", "pname", "Body",
        "pdisplay", "Body", "ptype", "1", "longtextformat", "plain", "reqCI", "true");
    // Portal property 110 is set on the dv tab and then saved with 100, which closes the dialog.
    // typesAndSelectionLists checks that 110 reached property 0.
    page = PageServer.post("contentTypeProperty.jsp", "cid", body, "ct", "dv", "portalPropertyId", "110", "aid", "102");
    page = PageServer.post("contentTypeProperty.jsp", "cid", body, "ct", "dv", "portalPropertyId", "110", "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
    page = PageServer.get("contentTypeProperty.jsp", "ctcid", type);
    String property = page.field("cid");
    // Action 101 attaches the selection list from param0 (its id) and param1 (its name).
    page = PageServer.post("contentTypeProperty.jsp", "cid", property, "ct", "gn", "pname", "Colour", "pdisplay", "Colour", "ptype", "0",
        "aid", "101", "param0", listId, "param1", name + " colours");
    assertTrue(page.body.contains("Selection list: " + name + " colours"), page.body);
    page = PageServer.post("contentTypeProperty.jsp", "cid", property, "ct", "gn", "pname", "Colour",
        "pdisplay", "Colour", "enumformat", "single", "aid", "100");
    // Body and Colour are now properties 0 and 1, which the editors' ptext0 and penum1 fields rely
    // on.
    page = PageServer.post("contentType.jsp", "cid", type, "typename", name, "ppos", "0", "changed", "true", "aid", "100");
    assertTrue(page.body.contains(">Body<") && page.body.contains(">Colour<"), page.body);
    return page.find("id=\"typeId\">([^<]+)<");
  }

  @Test
  void typesAndSelectionLists() throws Exception
  {
    String name = "Article" + System.nanoTime();
    ContentType type = (ContentType) site.getUniqueObject(site.makeUniqueId(makeType(name)));
    assertEquals(110, ((StructuredType.Property) type.getPropertyList().get(0)).getPortalPropertyId());
    PageServer.Page page = PageServer.get("contentType.jsp", "fid", fid);
    String cid = page.field("cid");
    // A second type under a name already taken is refused, and 101 then closes without saving.
    page = PageServer.post("contentType.jsp", "cid", cid, "typename", name, "ppos", "0", "changed", "true", "aid", "100");
    assertTrue(page.body.contains("named " + name + " already exists"), page.body);
    page = PageServer.post("contentType.jsp", "cid", cid, "ppos", "0", "aid", "101");
    assertTrue(page.body.contains("window.close()"), page.body);
    page = PageServer.get("selectionList.jsp", "fid", fid);
    // A selection list with an empty name is refused even when it has values.
    page = PageServer.post("selectionList.jsp", listForm(page.field("cid"), "", "100", "Red"));
    assertTrue(page.body.contains("The name of the Selection list is missing."), page.body);
  }

  @Test
  void contentItemEditedCheckedInComparedAndScheduled() throws Exception
  {
    String type = makeType("Note" + System.nanoTime());
    PageServer.Page page = PageServer.get("ciEditor.jsp", "fid", fid, "ctid", type);
    String cid = page.field("cid");
    assertNotNull(cid, page.body);
    // Body is left empty, so check-in (132) fails with a message, because makeType marks Body
    // required.
    page = PageServer.post("ciEditor.jsp", "cid", cid, "ct", "pr", "changed", "true", "itemname", "First note",
        "ptext0", "", "penum1", "Red", "aid", "132", "cargs", "first");
    assertTrue(page.body.contains("class=\"message1\""), page.body);
    page = PageServer.post("ciEditor.jsp", "cid", cid, "ct", "pr", "changed", "true", "itemname", "First note",
        "ptext0", "Hello", "penum1", "Red", "aid", "132", "cargs", "first");
    String item = page.find("ciid=([^&']+)&ver=");
    assertTrue(page.body.contains("Hello") && item != null, page.body);

    page = PageServer.get("ciEditor.jsp", "ciid", item);
    cid = page.field("cid");
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "131");
    // The nt tab takes the note, and the following check-in makes version 2, shown as "Restore 2".
    page = PageServer.post("ciEditor.jsp", "cid", cid, "ct", "nt", "changed", "true", "ptext103", "A note", "aid", "100");
    page = PageServer.post("ciEditor.jsp", "cid", cid, "ct", "pr", "changed", "true", "itemname", "First note",
        "ptext0", "Hello again", "penum1", "Green", "aid", "132", "cargs", "second");
    assertTrue(page.body.contains("A note") && page.body.contains("Restore 2"), page.body);

    page = PageServer.get("compareVersions.jsp", "ciid", item, "ver1", "1", "ver2", "2");
    assertTrue(page.body.contains("Hello again") && page.body.contains("Version 2"), page.body);

    page = PageServer.get("scheduleItem.jsp", "ciid", item);
    page = PageServer.post("scheduleItem.jsp", "cid", page.field("cid"), "pubRecurOption", "1", "pdate3", "1/2/2031",
        "ptime3", "20", "expRecurOption", "0", "aid", "100");
    assertTrue(page.body.contains("value=\"1/2/2031\""), page.body);
    // A two-digit year is stored as four digits: "3/4/31" comes back as "3/4/2031".
    page = PageServer.post("scheduleItem.jsp", "cid", page.field("cid"), "pubRecurOption", "1", "pdate3", "3/4/31",
        "ptime3", "20", "expRecurOption", "0", "aid", "100");
    page = PageServer.get("scheduleItem.jsp", "ciid", item);
    assertTrue(page.body.contains("value=\"3/4/2031\""), page.body);

    page = PageServer.get("previewContentItem.jsp", "ciid", item);
    // Preview of this item answers with a redirect to the item editor rather than a page.
    assertTrue(page.location != null && page.location.contains("ciEditor.jsp"), page.toString());
  }

  /** A real value as a user with a decimal comma enters it, saved as that number. */
  @Test
  void realValueEnteredWithADecimalComma() throws Exception
  {
    Locale before = ContentSystem.getLocale();
    // In the German locale the comma is the decimal separator, so "1,5" is 1.5. The locale is
    // restored in finally so that other tests keep theirs.
    ContentSystem.setLocale(Locale.GERMANY);
    try {
      assertEquals(1.5, ContentItemPortalEditor.convertEditsToPropertyValue("type.real", "1,5", null, "real"));
    } finally {
      ContentSystem.setLocale(before);
    }
  }

  /** A browser's upload: one file part posted to the path (a view's form action with its cid and aid). */
  static String upload(String path, String fileName, String contentType, String text) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(PageServer.start() + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    // Multipart requires CRLF line ends, and the closing boundary carries a trailing "--". The
    // boundary must match the one in the Content-Type header.
    String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: " + contentType + "\r\n\r\n" + text + "\r\n--XyZ--\r\n";
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return read(connection);
  }

  static String read(HttpURLConnection connection) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // HttpURLConnection throws on getInputStream for a status of 400 or above, so the error stream
    // is read for those to keep the body.
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      in.transferTo(bytes);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  static String fetch(String path) throws Exception
  {
    return read((HttpURLConnection) new URL(PageServer.start() + path).openConnection());
  }

  @Test
  void filesUploadedAsItemsAndAsFileProperties() throws Exception
  {
    PageServer.Page page = PageServer.get("fileUpload.jsp", "fid", fid);
    // The form action is HTML-escaped in the page, so &amp; is turned back into & before it is
    // used as a URL.
    String body = upload(page.find("action=\"(fileUpload.jsp[^\"]*)\"").replace("&amp;", "&"), "notes.txt", "text/plain", "first text");
    assertTrue(body.contains("Uploaded notes.txt"), body);
    page = PageServer.get("fileUpload.jsp", "fid", fid);
    body = upload(page.find("action=\"(fileUpload.jsp[^\"]*)\"").replace("&amp;", "&"), "empty.txt", "text/plain", "");
    // An empty file is not uploaded.
    assertFalse(body.contains("Uploaded"), body);
    // The client id comes from the page's close link, which carries aid=101.
    page = PageServer.get("fileUpload.jsp", "cid", page.find("cid=([^&\"]*)&amp;aid=101"), "aid", "101");
    assertTrue(page.body.contains("window.close()"), page.body);
    DataAccessHelper helper = new DataAccessHelper(site);
    ContentItem image = helper.makeImageItem("dot.png", helper.makeFolder("Images" + System.nanoTime()), new ByteArraySource(new byte[] { 7 }), 1, 1);
    assertEquals(200, PageServer.get("ImagePreviewDownload/" + image.getUUID()).status);

    ContentItem item = helper.getContentItemByPath(folder.getPathName("/") + "/notes.txt");
    // The file property at position 0 is reached through the editor's client id, so the download
    // shows the client's current value. After the upload it shows the new text before any save.
    page = PageServer.get("ciEditor.jsp", "ciid", item.getUniqueId().uniqueString(), "checkout", "true");
    String cid = page.field("cid");
    assertEquals("first text", fetch("FilePropertyDownload/" + cid + "/0/notes.txt"));
    page = PageServer.get("filePropertyUpload.jsp", "cicid", cid, "ppos", "0");
    body = upload(page.find("action=\"(filePropertyUpload.jsp[^\"]*)\"").replace("&amp;", "&"), "notes.txt", "text/plain", "second text");
    assertTrue(body.contains("Uploaded notes.txt"), body);
    assertEquals("second text", fetch("FilePropertyDownload/" + cid + "/0/notes.txt"));
    assertTrue(fetch("TempClientServlet?cid=" + cid + "&pi=0").length() > 0);
  }

  @Test
  void templateCompiledDownloadedUploadedAndFamilySet() throws Exception
  {
    String type = makeType("Page" + System.nanoTime());
    PageServer.Page page = PageServer.get("template.jsp", "fid", fid, "ctid", type);
    // The new template's view must not show any unset value as the word null.
    assertFalse(page.body.contains(">null<"), page.body);
    String cid = page.field("cid");
    String[] form = { "cid", cid, "templatename", "Page template", "publishname", "page", "ext", ".html", "fam", "Web",
        "pub", "true", "ctid", type, "changed", "true", "templatetext", "<html><pcs:value expr=\"Body\"></pcs:value></html>" };
    // Action 102 compiles the template text, and the page shows no problems for it.
    page = PageServer.post("template.jsp", with(form, "aid", "102"));
    assertFalse(page.body.contains(" problems</h2>"), page.body);
    page = PageServer.post("template.jsp", with(form, "aid", "100"));
    // Saving the same template a second time must not end in a database error.
    page = PageServer.post("template.jsp", with(form, "aid", "100"));
    assertFalse(page.body.contains("A database error occurred."), page.body);
    // Action 103 offers the template text as a download under the client id.
    page = PageServer.post("template.jsp", with(form, "aid", "103"));
    assertTrue(page.body.contains("TemplateDownload/" + cid), page.body);
    assertTrue(fetch("TemplateDownload/" + cid + "/template").contains("expr=\"Body\""));
    page = PageServer.get("templateUpload.jsp", "tcid", cid);
    // Uploading replaces the template text held by the client.
    String body = upload(page.find("action=\"(templateUpload.jsp[^\"]*)\"").replace("&amp;", "&"), "page.html", "text/html", "<html>uploaded</html>");
    assertTrue(body.contains("Uploaded page.html"), body);
    assertTrue(fetch("TemplateDownload/" + cid + "/template").contains("uploaded"));

    page = PageServer.get("template.jsp", "fid", fid, "ctid", type);
    String sid = page.field("sid");
    page = PageServer.get("defaultFamily.jsp", "fid", fid, "sid", sid);
    assertTrue(page.body.contains("AddFamily(\"Web\""), page.body);
    page = PageServer.post("defaultFamily.jsp", "cid", page.field("cid"), "usefamily", "true", "family", "Web", "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
    page = PageServer.get("defaultFamily.jsp", "fid", fid, "sid", sid);
    assertTrue(page.body.contains("<span id=\"family\">Web</span>"), page.body);
  }

  /** Security of a section and of a folder in it: users get roles; the portal's content administrators (a group) always keep theirs. */
  @Test
  void securityOfASectionAndAFolder() throws Exception
  {
    // The folder below starts by taking its container's security until action 104 gives it its
    // own.
    Folder below = new DataAccessHelper(site).makeFolder("Secured" + System.nanoTime(), folder);
    PageServer.Page page = PageServer.get("sectionSecurity.jsp", "fid", fid);
    String cid = page.field("cid");
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "104");
    // param0 names account "1,2", which is echoed back with a ";" terminator. The Administrators
    // group appears as inherited and stays after every save.
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "101", "param0", "1,2");
    assertTrue(page.body.contains("Group Administrators (inherited)") && page.body.contains("User Guest<"), page.body);
    assertEquals("1,2;", page.field("param0"));
    // Role value 41 is stored as READER here, and 17 as EDITOR below.
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "102", "user_1_2_role", "41");
    assertTrue(page.body.contains("window.close()"), page.body);
    assertEquals(Map.of("Administrators", Role.ADMINISTRATOR, "Guest", Role.READER), roles(folder));

    page = PageServer.get("sectionSecurity.jsp", "fid", below.getUniqueId().uniqueString());
    assertTrue(page.body.contains("takes its container's security"), page.body);
    cid = page.field("cid");
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "104");
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "101", "param0", "1,2");
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "102", "user_1_2_role", "17");
    assertEquals(Map.of("Administrators", Role.ADMINISTRATOR, "Guest", Role.EDITOR), roles(below));

    page = PageServer.get("sectionSecurity.jsp", "fid", fid);
    cid = page.field("cid");
    // Action 103 removes the selected account, so after the save only the administrators remain.
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "103", "selectaccounts", "1,2");
    page = PageServer.post("sectionSecurity.jsp", "cid", cid, "aid", "102");
    assertEquals(Map.of("Administrators", Role.ADMINISTRATOR), roles(folder));
  }

  static Map<String, Role> roles(Folder folder) throws Exception
  {
    // Keyed by account name so that it compares with Map.of in the asserts.
    Map<String, Role> roles = new java.util.TreeMap<>();
    for (Map.Entry<?, ?> entry : ((Map<?, ?>) ContentSecurityManager.getACL(folder)).entrySet()) {
      roles.put(((Account) entry.getKey()).getName(), (Role) entry.getValue());
    }
    return roles;
  }

  /** A folder below the test's folder publishing to files in out/publish and previewing to out/preview. */
  static Folder publishingFolder(String name, File out) throws Exception
  {
    Folder published = new DataAccessHelper(site).makeFolder(name, folder);
    published.edit();
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(published);
    target.getPublishDetail().setTargetLocation(new File(out, "publish").toURI().toString());
    target.getPublishDetail().setBrowserLocation("http://127.0.0.1/publish");
    target.getPreviewDetail().setTargetLocation(new File(out, "preview").toURI().toString());
    target.getPreviewDetail().setBrowserLocation("http://127.0.0.1/preview");
    published.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, target);
    published.save();
    published.cancel();
    return published;
  }

  @Test
  void templatePreviewedAndPublishedWithItsRelatedItems() throws Exception
  {
    // A fresh folder for each run, so that files left by earlier runs cannot satisfy the reads
    // below.
    File out = new File("target/editor-publish/" + System.nanoTime()).getAbsoluteFile();
    Folder pages = publishingFolder("Pages", out);
    Template related = site.getTemplateToolbox().createTemplate();
    related.setName("Footer");
    related.setText("<p>footer</p>");
    related.setExtension(".html");
    related.setCompletePage(true);
    related.setContainer(pages);
    related.save();
    related.cancel();
    PageServer.Page page = PageServer.get("template.jsp", "fid", pages.getUniqueId().uniqueString());
    String cid = page.field("cid");
    String[] form = { "cid", cid, "templatename", "Home", "publishname", "", "ext", ".html", "fam", "",
        "pub", "true", "ctid", "", "changed", "true", "templatetext", "<html>home</html>" };
    // param0 lists related items separated by ";": one by unique id (Footer) and one path that
    // names nothing, shown as RelatedPath with item_1.
    page = PageServer.post("template.jsp", with(form, "aid", "105", "param0", related.getUniqueId().uniqueString() + ";Missing"));
    assertTrue(page.body.contains("RelatedItem('Footer'") && page.body.contains("RelatedPath('Missing','item_1')"), page.body);
    page = PageServer.post("template.jsp", with(form, "aid", "107", "selectrelated", "Missing"));
    assertFalse(page.body.contains("Missing"), page.body);
    // Action 108 writes the preview to out/preview. With publishname empty, the file is named from
    // the template name: Home.html. The link joins the preview browser location with that file
    // name.
    page = PageServer.post("template.jsp", with(form, "aid", "108"));
    assertEquals("http://127.0.0.1/preview/Home.html", page.find("id=\"preview\" href=\"([^\"]*)\""), page.body);
    assertEquals("<html>home</html>", Files.readString(new File(out, "preview/Home.html").toPath()));
    // Publishing (109) writes the related Footer template too.
    page = PageServer.post("template.jsp", with(form, "aid", "109"));
    assertEquals("<html>home</html>", Files.readString(new File(out, "publish/Home.html").toPath()));
    assertEquals("<p>footer</p>", Files.readString(new File(out, "publish/Footer.html").toPath()));
  }

  /** The item editor's rich text (also in a folder with no publishing target), collection, item reference, owner and expiry. */
  @Test
  void contentItemCollectionsReferencesOwnerAndExpiry() throws Exception
  {
    Folder below = publishingFolder("Items" + System.nanoTime(), new File("target/editor-publish/" + System.nanoTime()));
    // The administrator is set as current user so that the folder's ACL can be changed. Portal
    // user 2 becomes its contributor.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    DataEditor editor = new DataEditor(below);
    ContentSecurityManager.setACL(below, Map.of(site.getAccountToolbox().getPortalUser(2), Role.CONTRIBUTOR));
    editor.save();
    editor.close();
    ContentType type = site.getContentTypeToolbox().createContentType();
    type.setName("Holder" + System.nanoTime());
    type.setContainer(folder);
    List<StructuredType.Property> properties = new java.util.ArrayList<>();
    for (String key : new String[] { "type.text.long", "type.collection", "type.reference" }) {
      properties.add(type.createProperty(site.getContentTypeToolbox().getTypeByKey(key)));
      properties.get(properties.size() - 1).setName(key);
    }
    // Property 0 is the long text, marked as rich text, so that ptext0 takes HTML.
    properties.get(0).setRichText(true);
    type.setPropertyList(properties);
    type.save();
    type.cancel();
    Template template = site.getTemplateToolbox().createTemplate();
    template.setName(type.getName());
    template.setText("<html></html>");
    template.setType(type);
    template.setContainer(folder);
    template.save();
    template.cancel();
    ContentItem a = item(type, below, "A"), b = item(type, below, "B");

    // The editor also opens in the test's folder, which has no publishing target of its own.
    PageServer.Page page = PageServer.get("ciEditor.jsp", "fid", fid, "ctid", type.getUniqueId().uniqueString());
    assertNotNull(page.field("cid"), page.body);
    page = PageServer.get("ciEditor.jsp", "fid", below.getUniqueId().uniqueString(), "ctid", type.getUniqueId().uniqueString());
    String cid = page.field("cid");
    page = PageServer.post("ciEditor.jsp", "cid", cid, "ct", "pr", "changed", "true", "itemname", "Holder", "ptext0", "<p>rich</p>", "aid", "100");
    // Items a and b are added to the collection (property 1) at index 0. After action 204 on entry
    // 0, the saved order is [b, a].
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "200", "propertyPos", "1", "cargs", "0," + id(a) + ";" + id(b));
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "204", "propertyPos", "1", "cargs", "0");
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "208", "propertyPos", "2", "cargs", id(a));
    // Account 2 is made the owner, and it is checked below by the name Guest.
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "136", "param0", "2");
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "132", "cargs", "made");
    ContentItem holder = new DataAccessHelper(site).getContentItemByPath(below.getPathName("/") + "/Holder");
    assertEquals(List.of(b, a), holder.getPropertyValue(1));
    assertEquals(a, holder.getPropertyValue(2));
    assertEquals("Guest", holder.getOwnerUser().getName());

    // holder was loaded before, so it is refreshed to see the expiry that actions 138 and 139 set
    // and clear.
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "138");
    holder.refresh();
    assertTrue(holder.isExpired(), page.body);
    page = PageServer.post("ciEditor.jsp", "cid", cid, "aid", "139");
    holder.refresh();
    assertFalse(holder.isExpired(), page.body);
  }

  static ContentItem item(ContentType type, Folder container, String name) throws Exception
  {
    ContentItem item = site.getContentItemToolbox().createContentItem(type);
    item.setName(name);
    item.setContainer(container);
    item.save();
    item.cancel();
    return item;
  }

  static String id(ContentItem item) throws Exception
  {
    return item.getUniqueId().uniqueString();
  }

  static String[] with(String[] form, String... more)
  {
    // The form is copied before appending, so the caller's array is reused unchanged by each post.
    String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
    System.arraycopy(more, 0, all, form.length, more.length);
    return all;
  }
}
