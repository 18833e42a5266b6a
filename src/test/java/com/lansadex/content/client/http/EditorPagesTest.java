package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.management.MBeanServerStartup;

/**
 * Issue 8's jobs 6-10 over HTTP: the editors of items, types, selection lists, templates, publishing
 * targets and security, each from its view.
 */
class EditorPagesTest
{
  static Site site;
  static Folder folder;
  static String fid;

  @BeforeAll
  static void open() throws Exception
  {
    PageServer.start();
    // What the program starts after its licence check: the portal connector, whose gateway
    // address the first gatewayed request gives.
    try {
      MBeanServerStartup.getPortalConnector();
    }
    catch (IllegalArgumentException notYet) {
      MBeanServerStartup.mbeanServerStartup.startPortalMBean();
    }
    PageServer.request("GET", "webFolder.jsp", Collections.singletonMap("X-Portal-Return-URI",
        "http://127.0.0.1:8080/portal/server.pt/gateway/PTARGS_0_1_2_0_0_43/"));
    site = TestSystem.site();
    folder = new DataAccessHelper(site).makeFolder("EditorPages" + System.nanoTime());
    fid = folder.getUniqueId().uniqueString();
  }

  @Test
  void publishingTargetsOfAFolder() throws Exception
  {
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
    assertNull(site.getPublishingTargetToolbox().getPublishingTarget(folder));
  }

  @Test
  void webFolderAddress() throws Exception
  {
    PageServer.Page page;
    page = PageServer.get("webFolder.jsp");
    assertTrue(page.find("id=\"location\" href=\"([^\"]*/WebDAV(NG)?)\"") != null, page.body);
    page = PageServer.post("webFolder.jsp", "cid", page.field("cid"), "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
  }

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
    page = PageServer.post("selectionList.jsp", listForm(page.field("cid"), name + " colours", "100", "Red", "Green"));
    String listId = page.find("id=\"listId\">([^<]+)<");
    assertTrue(page.body.contains("AddItem(1,\"Green\")"), page.body);

    page = PageServer.get("contentType.jsp", "fid", fid);
    String type = page.field("cid");
    page = PageServer.get("contentTypeProperty.jsp", "ctcid", type);
    page = PageServer.post("contentTypeProperty.jsp", "cid", page.field("cid"), "ct", "gn", "pname", "Body",
        "pdisplay", "Body", "ptype", "1", "longtextformat", "plain", "reqCI", "true", "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
    page = PageServer.get("contentTypeProperty.jsp", "ctcid", type);
    String property = page.field("cid");
    page = PageServer.post("contentTypeProperty.jsp", "cid", property, "ct", "gn", "pname", "Colour", "pdisplay", "Colour", "ptype", "0",
        "aid", "101", "param0", listId, "param1", name + " colours");
    assertTrue(page.body.contains("Selection list: " + name + " colours"), page.body);
    page = PageServer.post("contentTypeProperty.jsp", "cid", property, "ct", "gn", "pname", "Colour",
        "pdisplay", "Colour", "enumformat", "single", "aid", "100");
    page = PageServer.post("contentType.jsp", "cid", type, "typename", name, "ppos", "0", "changed", "true", "aid", "100");
    assertTrue(page.body.contains(">Body<") && page.body.contains(">Colour<"), page.body);
    return page.find("id=\"typeId\">([^<]+)<");
  }

  @Test
  void typesAndSelectionLists() throws Exception
  {
    String name = "Article" + System.nanoTime();
    assertNotNull(makeType(name));
    PageServer.Page page = PageServer.get("contentType.jsp", "fid", fid);
    page = PageServer.post("contentType.jsp", "cid", page.field("cid"), "typename", name, "ppos", "0", "changed", "true", "aid", "100");
    assertTrue(page.body.contains("named " + name + " already exists"), page.body);
  }

  @Test
  void contentItemEditedCheckedInComparedAndScheduled() throws Exception
  {
    String type = makeType("Note" + System.nanoTime());
    PageServer.Page page = PageServer.get("ciEditor.jsp", "fid", fid, "ctid", type);
    String cid = page.field("cid");
    assertNotNull(cid, page.body);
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

    page = PageServer.get("previewContentItem.jsp", "ciid", item);
    assertTrue(page.location != null && page.location.contains("ciEditor.jsp"), page.toString());
  }
}
