package com.lansadex.content.service.webdav;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.client.http.PageServer;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.data.util.DataEditor;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Role;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.util.cluster.ClusterStartup;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.session.ContentSession;

/**
 * WebDAV access to folders over HTTP, as a WebDAV client makes it, to the web application served by
 * PageServer with the program behind its licence check (WebDavServer.initialize is what startup runs
 * for WebDAV after the check, ClusterStartup what it runs before it). Users log in with their portal name and password (the portal
 * stand-in's Administrator, and Guest, who is in no group).
 */
class WebDavTest
{
  private static final String LOCKINFO = "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
      + "<D:locktype><D:write/></D:locktype></D:lockinfo>";

  private static String root;

  @BeforeAll
  static void serve() throws Exception
  {
    String webapp = PageServer.start();
    ClusterStartup.starting();
    ClusterStartup.finished();
    WebDavServer.initialize();
    // Drops the last character of the web application's address, so paths here, which all start
    // with "/", append to it directly.
    root = webapp.substring(0, webapp.length() - 1);
  }

  /** A WebDAV client of one user: his credentials (none when null) and his HTTP session's cookie. */
  private static final class Client
  {
    /**
     * The cookie manager keeps the HTTP session between requests; passports relies on it, since a
     * different user on the same session is refused.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private String credentials;

    Client(String user, String password)
    {
      login(user, password);
    }

    void login(String user, String password)
    {
      // A null user sends no Authorization header at all; otherwise Basic credentials are
      // "user:password" in UTF-8 and Base64, e.g. "Administrator:" for the empty password.
      credentials = user == null ? null
          : Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception
    {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + path))
          .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (credentials != null) {
        request.header("Authorization", "Basic " + credentials);
      }
      // Extra headers come as name, value pairs, so their count must be even.
      for (int i = 0; i < headers.length; i += 2) {
        request.header(headers[i], headers[i + 1]);
      }
      return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    int status(String method, String path, String... headers) throws Exception
    {
      return send(method, path, null, headers).statusCode();
    }
  }

  @Test
  void clientWorksOnFolders() throws Exception
  {
    Client admin = new Client("Administrator", "");
    // The nanoTime suffix gives each run its own folder, so leftovers of an earlier run cannot
    // make MKCOL fail.
    String folder = "/WebDAV/dav" + System.nanoTime();
    assertEquals(201, admin.status("MKCOL", folder));
    assertEquals(201, admin.status("MKCOL", folder + "/sub"));
    // MKCOL on a collection that already exists is refused with 405, not treated as success.
    assertEquals(405, admin.status("MKCOL", folder + "/sub"));
    // The Destination header takes the full URL, hence the root in front of the path.
    assertEquals(201, admin.status("COPY", folder + "/sub", "Destination", root + folder + "/copy"));
    assertEquals(201, admin.status("MOVE", folder + "/copy", "Destination", root + folder + "/moved"));
    HttpResponse<String> listing = admin.send("PROPFIND", folder, null, "Depth", "1");
    assertEquals(207, listing.statusCode());
    // Listed hrefs carry the "/ptcs" prefix and a trailing slash for folders; the copy was moved,
    // so its name must not appear.
    assertTrue(listing.body().contains("<D:href>/ptcs" + folder + "/moved/</D:href>"), listing.body());
    assertTrue(listing.body().contains("<D:displayname>sub</D:displayname>"), listing.body());
    assertFalse(listing.body().contains("<D:displayname>copy</D:displayname>"), listing.body());
    assertEquals(204, admin.status("DELETE", folder + "/moved"));
    assertEquals(404, admin.status("PROPFIND", folder + "/moved", "Depth", "0"));
  }

  @Test
  void clientWorksOnItems() throws Exception
  {
    Client admin = new Client("Administrator", "");
    String folder = "/WebDAV/items" + System.nanoTime();
    assertEquals(201, admin.status("MKCOL", folder));
    assertEquals(201, admin.send("PUT", folder + "/a.txt", "first").statusCode());
    assertEquals("first", admin.send("GET", folder + "/a.txt", null).body());
    assertEquals(201, admin.status("COPY", folder + "/a.txt", "Destination", root + folder + "/b.txt"));
    assertEquals(201, admin.status("MOVE", folder + "/b.txt", "Destination", root + folder + "/c.txt"));
    assertEquals(404, admin.status("GET", folder + "/b.txt"));
    assertEquals("first", admin.send("GET", folder + "/c.txt", null).body());

    // The Lock-Token header's value is passed unchanged inside the If header's parentheses below,
    // so the two must keep matching forms.
    HttpResponse<String> lock = admin.send("LOCK", folder + "/a.txt", LOCKINFO, "Timeout", "Second-60");
    assertEquals(200, lock.statusCode(), lock.body());
    String token = lock.headers().firstValue("Lock-Token").get();
    // Without the token even the lock's own user cannot write to the locked item (423).
    assertEquals(423, admin.send("PUT", folder + "/a.txt", "second").statusCode());
    // 204 rather than 201 because the item already exists.
    assertEquals(204, admin.send("PUT", folder + "/a.txt", "second", "If", "(" + token + ")").statusCode());
    assertEquals(204, admin.status("UNLOCK", folder + "/a.txt", "Lock-Token", token));
    assertEquals("second", admin.send("GET", folder + "/a.txt", null).body());
    assertEquals(204, admin.status("DELETE", folder));
  }

  /** In-place editing of an item's file property: the item editor's one-time token opens /WebDavPropertyEdit. */
  @Test
  void inPlaceEditing() throws Exception
  {
    Client admin = new Client("Administrator", "");
    String folder = "/WebDAV/edit" + System.nanoTime();
    assertEquals(201, admin.status("MKCOL", folder));
    assertEquals(201, admin.send("PUT", folder + "/notes.txt", "first").statusCode());
    // substring(7) strips "/WebDAV" (7 characters), leaving the item's path within the site.
    ContentItem item = new DataAccessHelper(TestSystem.site()).getContentItemByPath(folder.substring(7) + "/notes.txt");
    // the editor's pages need the portal's gateway address, which the first gatewayed request gives
    PageServer.request("GET", "webFolder.jsp", Collections.singletonMap("X-Portal-Return-URI",
        "http://127.0.0.1:8080/portal/server.pt/gateway/PTARGS_0_1_2_0_0_43/"));
    // Checking the item out in the editor opens the edit session whose cid the download and token
    // servlets take.
    String cid = PageServer.get("ciEditor.jsp", "ciid", item.getUniqueId().uniqueString(), "checkout", "true").field("cid");
    // TempClientServlet answers with the one-time token for the file property at pi 0; the file
    // name follows it in the path.
    String path = "/WebDavPropertyEdit/" + PageServer.get("TempClientServlet", "cid", cid, "pi", "0").body + "/notes.txt";

    // This client has no credentials: the token in the path and then its session cookie are all it
    // has.
    Client editor = new Client(null, null);
    assertEquals("first", editor.send("GET", path, null).body());
    HttpResponse<String> lock = editor.send("LOCK", path, LOCKINFO);
    assertEquals(200, lock.statusCode(), lock.body());
    HttpResponse<String> put = editor.send("PUT", path, "second");
    assertEquals(204, put.statusCode(), put.body());
    assertEquals("second", PageServer.get("FilePropertyDownload/" + cid + "/0/notes.txt").body);
    // A new client without the editor's cookie shows the token works only once; the editor keeps
    // going on its session.
    assertEquals(400, new Client(null, null).status("GET", path), "the token is spent");
    assertEquals(204, editor.status("UNLOCK", path, "Lock-Token", lock.headers().firstValue("Lock-Token").get()));
    // After UNLOCK the editor's session is gone, so the same cookie is refused.
    assertEquals(401, editor.status("GET", path), "unlocking ends the edit session");
  }

  /** A web edit session that times out (its 30 minutes shortened here) deletes its temporary item. */
  @Test
  void webEditSessionTimesOut() throws Exception
  {
    Site site = TestSystem.site();
    ContentItem temp = new DataAccessHelper(site).makeFileItem("Temp" + System.nanoTime(), site.getSystemRoot(),
        site.createTempFile(new ByteArrayInputStream(new byte[1])));
    WebEditSession edit = new WebEditSession("host", temp.getUUID(), 0, "file", "/", "Administrator", "item", new Date(), new Date());
    // The session is a private field reached by reflection, so renaming it breaks this test only
    // when it runs.
    Field session = WebEditSession.class.getDeclaredField("session");
    session.setAccessible(true);
    ((ContentSession)session.get(edit)).setTimeout(1);
    // Polls for up to 100 × 100 ms, about 10 s; DataNotFoundException means the item was deleted.
    for (int i = 0; i < 100; i++) {
      try { site.getUniqueObject(temp.getUUID()); Thread.sleep(100); } catch (DataNotFoundException gone) { return; }
    }
    fail("the temporary item outlives its session");
  }

  /** Guest, in no group, logs in (his account is made on his first login) and reaches what his role allows. */
  @Test
  void privileges() throws Exception
  {
    Client admin = new Client("Administrator", "");
    String folder = "/WebDAV/guest" + System.nanoTime();
    assertEquals(201, admin.status("MKCOL", folder));
    assertEquals(201, admin.send("PUT", folder + "/a.txt", "first").statusCode());
    Client guest = new Client("Guest", "guest");
    assertEquals(207, guest.status("PROPFIND", "/WebDAV/", "Depth", "1"));
    // 404, not 403, so the folder's existence is not revealed to him.
    assertEquals(404, guest.status("GET", folder + "/a.txt"), "a folder he may not read is hidden");
    assertEquals(403, guest.status("MKCOL", "/WebDAV/guest" + System.nanoTime()));

    Site site = TestSystem.site();
    // The ACL is changed as the administrator.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    Folder shared = (Folder) site.getRootFolder().getObjectByPath(folder.substring(7), Folder.class);
    // The guest checks below pass only if PortalId(1, 2) is Guest's portal account; he is added to
    // a copy of the effective ACL as EDITOR.
    Map acl = new HashMap(shared.getEffectiveACL());
    acl.put(site.getAccountToolbox().getPortalAccount(new PortalId(1, 2).getUUID()), Role.EDITOR);
    DataEditor editor = new DataEditor(shared);
    ContentSecurityManager.setACL(shared, acl);
    editor.save();
    editor.close();
    assertEquals("first", guest.send("GET", folder + "/a.txt", null).body());
    assertEquals(204, guest.send("PUT", folder + "/a.txt", "second").statusCode());
    // EDITOR lets him read and write items but not make folders.
    assertEquals(403, guest.status("MKCOL", folder + "/sub"), "an editor makes no folders");
  }

  @Test
  void passports() throws Exception
  {
    Client client = new Client(null, null);
    assertEquals(401, client.status("PROPFIND", "/WebDAV/", "Depth", "0"));
    client.login("Administrator", "wrong");
    assertEquals(401, client.status("PROPFIND", "/WebDAV/", "Depth", "0"));
    client.login("Administrator", "");
    assertEquals(207, client.status("PROPFIND", "/WebDAV/", "Depth", "0"));
    client.login("Guest", "guest");
    // Same cookie, other credentials: the session does not carry over to another user.
    assertEquals(401, client.status("PROPFIND", "/WebDAV/", "Depth", "0"), "another user on the session logs in again");
    // A token that is not one gives 400, not 401.
    assertEquals(400, client.status("GET", "/WebDavPropertyEdit/no-token/file.txt"));
  }
}
