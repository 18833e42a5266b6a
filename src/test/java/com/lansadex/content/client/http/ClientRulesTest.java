package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.StringResource;
import com.lansadex.content.TestSystem;
import com.lansadex.content.client.http.PageServer.Page;

/**
 * The rules the page clients rest on: action dispatch, expired and closed clients, parameters.
 */
class ClientRulesTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PageServer.start();
  }

  /**
   * Only getParameter is answered, from the map; every other request method returns null, so a
   * call to a method with a primitive return type throws NullPointerException.
   */
  private static HttpServletRequest request(Map<String, String> params)
  {
    return (HttpServletRequest) Proxy.newProxyInstance(ClientRulesTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
  }

  @Test
  void parametersHaveTheirDefaults()
  {
    // "aid" is set to a non-number, so it reads as absent: getActionId gives -1 and
    // getIntParameter falls back to the given default of 3.
    HttpServletRequest request = request(Map.of("aid", "x", "n", "12", "on", "on", "yes", "TRUE", "no", "no"));
    assertEquals(-1, HttpClient.getActionId(request(Map.of())));
    assertEquals(-1, HttpClient.getActionId(request));
    assertEquals(0, HttpClient.getActionId(request(Map.of("aid", "0"))));
    assertEquals(12, HttpClient.getIntParameter(request, "n", 3));
    assertEquals(3, HttpClient.getIntParameter(request, "aid", 3));
    // With no default given, a missing int parameter reads as -1.
    assertEquals(-1, HttpClient.getIntParameter(request, "missing"));
    // Both "on" and "TRUE" read as true, so the upper-case "TRUE" is accepted as well.
    assertTrue(HttpClient.getBooleanParameter(request, "on") && HttpClient.getBooleanParameter(request, "yes"));
    assertFalse(HttpClient.getBooleanParameter(request, "no"));
    assertTrue(HttpClient.getBooleanParameter(request, "missing", true));
    assertEquals(List.of(), HttpClient.split(null, ','));
    // The empty piece between the two commas is dropped rather than returned as "".
    assertEquals(List.of("a", "b"), HttpClient.split("a,,b", ','));
  }

  @Test
  void missingOrBadActionRunsNothing() throws Exception
  {
    Page navigator = PageServer.get("navigator.jsp");
    String root = TestSystem.site().getRootFolder().getUniqueId().uniqueString();
    Page dialog = PageServer.get("newFolder.jsp", "nid", navigator.field("cid"), "fid", root);
    // Empty, non-numeric and unknown action ids all leave the dialog as it was: the same client,
    // and the typed folder name shown back.
    for (String aid : new String[] {"", "x", "999"}) {
      Page page = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", aid, "foldername", "Never");
      assertEquals(dialog.field("cid"), page.field("cid"));
      assertEquals("Never", page.field("foldername"));
    }
    // The navigator shows no "Never" afterwards, so none of the three posts created the folder.
    assertFalse(PageServer.post("navigator.jsp", "cid", navigator.field("cid"), "aid", "105").body.contains("Never"));
  }

  @Test
  void expiredOrClosedClients() throws Exception
  {
    String failure = StringResource.get("HttpClientGeneralFailure");
    // An unknown client id on the navigator opens a new client rather than an error page.
    Page navigator = PageServer.get("navigator.jsp", "cid", "no-such-client");
    assertEquals(200, navigator.status);
    assertNotEquals("no-such-client", navigator.field("cid"));
    assertTrue(PageServer.get("folderpicker_frame.jsp", "cid", "no-such-client").body.contains(failure));
    // An unknown client on the ptui servlet gives 404, while a known client with that extra path
    // gives 400.
    assertEquals(404, PageServer.get("ptui", "cid", "no-such-client", "objName", "table").status);
    assertEquals(400, PageServer.get("ptui/placeholder/placeholder", "cid", navigator.field("cid"), "objName", "table").status);

    Page dialog = PageServer.get("navigatorPageSize.jsp");
    // Action 101 ends the dialog without success, so the page reports succeeded=false and closes
    // the window.
    Page closed = PageServer.post("navigatorPageSize.jsp", "cid", dialog.field("cid"), "aid", "101");
    assertTrue(closed.body.contains("succeeded=false") && closed.body.contains("window.close()"), closed.body);
    // The closed client's id is gone, so a GET with it gets a new, non-empty id.
    Page again = PageServer.get("navigatorPageSize.jsp", "cid", dialog.field("cid"));
    assertNotEquals(dialog.field("cid"), again.field("cid"));
    assertTrue(again.field("cid").length() > 0);
    assertTrue(PageServer.get("renameItem.jsp", "iid", "DA_1").body.contains(failure));
  }
}
