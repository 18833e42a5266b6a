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
    assertTrue(page.find("id=\"location\" href=\"([^\"]*/WebDAV)\"") != null, page.body);
    page = PageServer.post("webFolder.jsp", "cid", page.field("cid"), "aid", "100");
    assertTrue(page.body.contains("window.close()"), page.body);
  }
}
