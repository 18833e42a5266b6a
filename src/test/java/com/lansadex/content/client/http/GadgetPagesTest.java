package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.SiteJobTest;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.remote.prc.Portal;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The gadgets and their preferences, with the settings kept by the portal stand-in. */
class GadgetPagesTest
{
  /**
   * The X-Portal-Portlet-Id header chooses whose portlet settings the page reads and writes, so
   * 901, 902, 903 and 907 each keep their own preferences.
   */
  private static PageServer.Page as(String portletId, String method, String path, String... params) throws Exception
  {
    return PageServer.request(method, path, Collections.singletonMap("X-Portal-Portlet-Id", portletId), params);
  }

  @Test
  void preferencesAreWrittenBackToThePortalAndReadOnTheNextVisit() throws Exception
  {
    PageServer.start();
    // Names carry System.nanoTime() so that runs against the same site do not collide.
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "tracked" + System.nanoTime());
    String folderId = folder.getUniqueId().uniqueString();

    PageServer.Page page = as("901", "GET", "mruPrefs.jsp");
    assertEquals("5", page.field("pagingSize"), page.body);
    page = as("901", "POST", "mruPrefs.jsp", "cid", page.field("cid"), "aid", "102", "pagingSize", "7");
    assertEquals(302, page.status);
    assertEquals("7", as("901", "GET", "mruPrefs.jsp").field("pagingSize"));

    page = as("902", "GET", "workflowTrackerPrefs.jsp");
    String cid = page.field("cid");
    page = as("902", "POST", "workflowTrackerPrefs.jsp", "cid", cid, "aid", "-1", "selFolderIds", folderId);
    assertTrue(page.body.contains(folder.getName()), page.body);
    page = as("902", "POST", "workflowTrackerPrefs.jsp", "cid", cid, "aid", "102", "pagingSize", "3", "selectedFolders", folderId);
    assertEquals(302, page.status);
    // Selected folders are stored as one string with ';' before and after each id, e.g. ";id;" for
    // a single folder.
    assertEquals(";" + folderId + ";", Portal.settings("portlet", 1, 902).get("selectedSections"));
    page = as("902", "GET", "workflowTrackerPrefs.jsp");
    assertEquals("3", page.field("pagingSize"));
    assertTrue(page.body.contains(folder.getName()), page.body);
    assertTrue(as("902", "GET", "workflowTracker.jsp").body.contains(folder.getName()));
  }

  /** The ptuiGet URL of the tracker's action with these parameters, from its page or its XML update. */
  private static String action(String body, String params)
  {
    // Only the first match of params is used, and params goes into the pattern as regex text, so
    // it must not contain regex metacharacters. The body is HTML-escaped, and "&amp;" is replaced
    // twice so that a doubly escaped "&amp;amp;" also ends as "&".
    Matcher url = Pattern.compile("ptuiGet\\('([^']*" + params + "[^']*)'").matcher(body.replace("&amp;", "&").replace("&amp;", "&").replace("&#39;", "'"));
    assertTrue(url.find(), body);
    return url.group(1);
  }

  @Test
  void trackerSortsAndPagesThroughItsOwnActions() throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    Folder folder = WorkflowPagesTest.folder(site.getRootFolder(), "tracker" + System.nanoTime());
    ContentType type = SiteJobTest.type(folder, "Memo");
    // The items are created out of alphabetical order, so only the sort can put Alpha before Beta.
    for (String name : new String[] {"Beta", "Alpha", "Gamma"}) {
      WorkflowItem workflow = site.getWorkflowToolbox().createWorkflowItem(SiteJobTest.item(folder, type, name),
          WorkflowPagesTest.REVIEW_AND_PUBLISH, name, null, 1, null, null, null, null);
      workflow.save();
      workflow.cancel();
    }
    // The settings are written straight into the portlet's map. A page size of 2 makes the three
    // items span two pages.
    Map<String, String> settings = Portal.settings("portlet", 1, 902);
    settings.put("selectedSections", ";" + folder.getUniqueId().uniqueString() + ";");
    settings.put("pagingSize", "2");

    String page = as("902", "GET", "workflowTracker.jsp").body;
    assertTrue(page.contains("function OpenContentItem902(") && page.contains("function OpenWorkItem902("), page);
    assertTrue(page.contains("><span>" + folder.getName() + "</span></option>"), page);
    // The XML update must name the page's first div as its container and hold the first sorted
    // page: Alpha before Beta, and no Gamma.
    String xml = as("902", "GET", action(page, "taid=152&sc=0")).body;
    assertTrue(xml.contains(" container=\"" + Pattern.compile("<div id=\"([^\"]+)\"").matcher(page).results().findFirst().get().group(1) + "\""), xml);
    assertTrue(xml.indexOf("Alpha") > 0 && xml.indexOf("Alpha") < xml.indexOf("Beta") && !xml.contains("Gamma"), xml);
    // The paging action is taken from the XML update rather than the first page, so it pages
    // through the order just sorted; the second page of two rows holds only Gamma.
    xml = as("902", "GET", action(xml, "taid=151")).body;
    assertTrue(xml.contains("Gamma") && !xml.contains("Alpha"), xml);
  }

  @Test
  void recentlyUsedListDropsWhatNoLongerLoadsAndGadgetsKeepTheirOwnClients() throws Exception
  {
    PageServer.start();
    Map<String, String> user = Portal.settings("user", 1);
    String folderId = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "notAnItem" + System.nanoTime())
        .getUniqueId().uniqueString();
    // One id names a folder, not an item, and "nothing" is no id at all. Neither loads, so the
    // gadget shows no item and rewrites the list as ";".
    user.put("PCSMRUItems", ";" + folderId + ";nothing;");
    PageServer.Page page = PageServer.get("gadget.jsp");
    assertEquals(200, page.status, page.body);
    assertFalse(page.body.contains("class=\"item\""));
    assertEquals(";", user.get("PCSMRUItems"));

    // Another client page is opened between two gadget requests, and the gadget must still answer
    // 200 afterwards.
    assertTrue(PageServer.get("contentAdmin.jsp").body.contains("id=\"admin\""));
    assertEquals(200, PageServer.get("gadget.jsp").status);
    assertEquals("pop-up", PageServer.get("gadgetShell.jsp", "newPopUp", "true").find("id=\"mode\">([^<]*)<"));
  }

  @Test
  void moreLinkOpensAPopUpWithMoreRowsThanTheGadgetsPageSize() throws Exception
  {
    PageServer.start();
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "more" + System.nanoTime());
    ContentType type = SiteJobTest.type(folder, "Note");
    StringBuilder ids = new StringBuilder(";");
    for (String name : new String[] {"One", "Two", "Three"}) {
      ids.append(SiteJobTest.item(folder, type, name).getUniqueId().uniqueString()).append(';');
    }
    Portal.settings("user", 1).put("PCSMRUItems", ids.toString());
    Portal.settings("portlet", 1, 907).put("pagingSize", "2");

    PageServer.Page page = as("907", "GET", "gadget.jsp");
    // Splitting on the marker gives one more piece than there are matches, hence the -1: 2 items
    // for a page size of 2.
    assertEquals(2, page.body.split("class=\"item\"").length - 1, page.body);
    // The More link is HTML-escaped in the page, so "&amp;" is turned back before it is followed.
    // The pop-up shows all 3 items.
    page = as("907", "GET", page.find("<a href=\"([^\"]*)\" target=\"_blank\">More<").replace("&amp;", "&"));
    assertEquals(3, page.body.split("class=\"item\"").length - 1, page.body);
  }

  @Test
  void submissionGadgetOffersTheTemplatesTheCommunityChose() throws Exception
  {
    PageServer.start();
    Folder folder = WorkflowPagesTest.folder(TestSystem.site().getRootFolder(), "forms" + System.nanoTime());
    ContentType leave = SiteJobTest.type(folder, "Leave request");
    ContentType expense = SiteJobTest.type(folder, "Expense claim");
    String ids = leave.getUniqueId().uniqueString() + ";" + expense.getUniqueId().uniqueString();

    PageServer.Page page = as("903", "GET", "submissionPrefs.jsp", "community", "true");
    String cid = page.field("cid");
    // The folder id among the template ids is not a content type, so only the 2 types are listed.
    page = as("903", "POST", "submissionPrefs.jsp", "cid", cid, "community", "true", "aid", "-1", "selTemplateIds", ids + ";" + folder.getUniqueId().uniqueString());
    assertEquals(2, page.body.split("class=\"template\"").length - 1, page.body);
    assertEquals(302, as("903", "POST", "submissionPrefs.jsp", "cid", cid, "community", "true", "aid", "102").status);
    // With community=true the choice goes to the community settings of 903, as ';'-delimited ids.
    assertEquals(";" + ids + ";", Portal.settings("community", 0, 903).get("templates"));

    page = as("903", "GET", "gadget.jsp", "gadget", "submission");
    assertEquals(2, page.body.split("class=\"item\"").length - 1, page.body);
    assertTrue(page.body.contains("<span>Leave request</span>") && page.body.contains("<span>Expense claim</span>"), page.body);
  }
}
