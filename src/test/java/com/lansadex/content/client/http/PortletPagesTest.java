package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.TestSystem;
import com.lansadex.content.app.PortletConfigEditor;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.remote.prc.Portal;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Package portlets, their object groups and comments (package.jsp, objectComments.jsp). */
class PortletPagesTest
{
  private static final Map<String, String> TEMPLATE = Collections.singletonMap("X-Portal-Portlet-Id", "3");

  @Test
  void packageWithAGroupAndItsCommentsIsSavedAndNamedInThePortletTemplatesSettings() throws Exception
  {
    PageServer.start();
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "package" + System.nanoTime());
    WorkflowPagesTest.folder(folder, "news");
    String folderId = folder.getUniqueId().uniqueString();

    PageServer.Page page = PageServer.request("GET", "package.jsp", TEMPLATE);
    String cid = page.field("cid");
    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "103", "param0", folderId);
    assertEquals(2, page.body.split("class=\"folder\"").length - 1, page.body);
    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "100", "param0", folderId);
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "150");
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "154", "groupIndex", "0", "groupName", "Headlines");
    PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "152", "groupIndex", "0");

    page = PageServer.get("objectComments.jsp", "pkgcid", cid);
    assertEquals("Headlines", page.find("id=\"name\">([^<]*)<"), page.body);
    PageServer.post("objectComments.jsp", "cid", page.field("cid"), "groupIndex", "0", "objectIndex", "-1", "comments", "Latest first");

    page = PageServer.request("POST", "package.jsp", TEMPLATE, "cid", cid, "aid", "125");
    assertTrue(page.body.contains("class=\"closed\""), page.body);
    String uuid = Portal.settings("admin", 3).get("PCSPackagePortletConfigUUID");
    PortletConfig config = (PortletConfig) TestSystem.site().getUniqueObject(uuid);
    PortletEditorConfiguration.ObjectGroup group =
        (PortletEditorConfiguration.ObjectGroup) PortletConfigEditor.getPortletEditorConfiguration(config).getObjectGroups().get(0);
    assertEquals("Headlines", group.getName());
    assertEquals("Latest first", group.getComments());
    assertEquals(folderId, config.getFolder().getUniqueId().uniqueString());

    page = PageServer.request("GET", "portletAdvancedSettings.jsp", TEMPLATE);
    cid = page.field("cid");
    PageServer.request("POST", "portletAdvancedSettings.jsp", TEMPLATE, "cid", cid, "aid", "500", "taid", "150");
    page = PageServer.request("POST", "portletAdvancedSettings.jsp", TEMPLATE, "cid", cid, "aid", "125");
    assertTrue(page.body.contains("class=\"closed\""), page.body);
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
}
