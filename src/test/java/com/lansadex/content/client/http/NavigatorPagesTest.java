package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.StringResource;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.client.http.PageServer.Page;

/**
 * Issue 8, jobs 1-5, over HTTP: the navigator and its dialogs, each from its view.
 */
class NavigatorPagesTest
{
  private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

  private static Site site;
  private static Folder base;
  private static ContentType type;

  @BeforeAll
  static void start() throws Exception
  {
    PageServer.start();
    site = TestSystem.site();
    base = site.createFolder();
    base.setName("nav" + RUN);
    base.setContainer(site.getRootFolder());
    base.save();
    base.cancel();
    type = site.getContentTypeToolbox().createContentType();
    type.setName("Article" + RUN);
    type.setContainer(base);
    type.save();
    type.cancel();
  }

  private static ContentItem item(Folder folder, String name) throws Exception
  {
    ContentItem item = site.getContentItemToolbox().createContentItem(type);
    item.setName(name);
    item.setContainer(folder);
    item.save();
    item.cancel();
    return item;
  }

  private static Folder folder(Folder container, String name) throws Exception
  {
    Folder folder = site.createFolder();
    folder.setName(name);
    folder.setContainer(container);
    folder.save();
    folder.cancel();
    return folder;
  }

  /** The navigator client, its working folder set to the folder. */
  private static Page navigator(Folder folder) throws Exception
  {
    Page page = PageServer.get("navigator.jsp");
    return PageServer.post("navigator.jsp", "cid", page.field("cid"), "aid", "100", "iid", id(folder), "param0", "true");
  }

  private static String id(Object unique) throws Exception
  {
    return ((com.lansadex.content.data.Unique) unique).getUniqueId().uniqueString();
  }

  private static Page act(Page navigator, String... params) throws Exception
  {
    String[] all = new String[params.length + 2];
    all[0] = "cid";
    all[1] = navigator.field("cid");
    System.arraycopy(params, 0, all, 2, params.length);
    return PageServer.post("navigator.jsp", all);
  }

  /** The names the server-made script lists for a call such as AddContentItem, decoded. */
  static List<String> names(Page page, String function)
  {
    List<String> names = new ArrayList<>();
    Matcher matcher = Pattern.compile(function + "\\(\"[^\"]*\",\"([^\"]*)\"").matcher(page.body);
    while (matcher.find()) {
      names.add(unescape(matcher.group(1)));
    }
    return names;
  }

  static String unescape(String text)
  {
    Matcher matcher = Pattern.compile("%([0-9a-fA-F]{2})").matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
    }
    return matcher.appendTail(out).toString();
  }

  @Test
  void browseListsPagesSortsFiltersAndSearches() throws Exception
  {
    Folder folder = folder(base, "browse");
    folder(folder, "Sub" + RUN);
    for (String name : new String[] {"Alpha" + RUN, "Beta" + RUN, "Gamma" + RUN}) {
      item(folder, name);
    }
    Page page = navigator(folder);
    assertEquals(List.of("Alpha" + RUN, "Beta" + RUN, "Gamma" + RUN), names(page, "AddContentItem"));
    assertTrue(names(page, "AddTreeFolder").contains("Sub" + RUN));

    page = act(page, "aid", "126", "param0", "2");
    assertEquals(2, names(page, "AddContentItem").size() + names(page, "AddFolder").size());
    page = act(page, "aid", "126", "param0", "20");
    page = act(page, "aid", "127", "param0", "0", "param1", "0", "param2", "true", "param3", "false");
    assertEquals(List.of("Gamma" + RUN, "Beta" + RUN, "Alpha" + RUN), names(page, "AddContentItem"));
    page = act(page, "aid", "128", "param0", "3");
    assertTrue(names(page, "AddContentItem").isEmpty());
    assertEquals(List.of("Sub" + RUN), names(page, "AddFolder"));
    page = act(page, "aid", "128", "param0", "3");

    page = act(page, "aid", "119", "param0", "Beta" + RUN, "param1", "");
    assertEquals(List.of("Beta" + RUN), names(page, "AddContentItem"));
    page = act(page, "aid", "144", "param0", "Sub" + RUN);
    assertEquals(List.of("Sub" + RUN), names(page, "AddFolder"));
    page = act(page, "aid", "119", "param0", "Nothing" + RUN, "param1", "");
    assertTrue(page.body.contains(StringResource.get("NavigatorSearchResultsEmpty")));
  }

  @Test
  void actOnItemsAndWatchBatches() throws Exception
  {
    Folder folder = folder(base, "act");
    Folder gone = folder(folder, "Gone" + RUN);
    Folder batch = folder(folder, "Batch" + RUN);
    ContentItem a = item(folder, "A" + RUN);
    ContentItem deleted = item(folder, "D" + RUN);
    Page page = navigator(folder);
    page = act(page, "aid", "103", "iid", id(gone), "fid", "");
    assertEquals(List.of("Batch" + RUN), names(page, "AddFolder"));
    page = act(page, "aid", "108", "iid", id(a));
    assertTrue(page.body.contains(StringResource.get("NavigatorUnlockSuccess")), page.body);
    page = act(page, "aid", "137", "iid", id(a));
    assertTrue(page.body.contains(StringResource.get("SearchRemoveSuccessful", "A" + RUN)), page.body);

    String[] descriptions = {"PublishTaskProgressSingleDescription", "PreviewTaskProgressDescription", "CopyTaskProgressDescription",
        "DeleteTaskProgressDescription", "ExpireTaskProgressSingleDescription", "UnexpireTaskProgressSingleDescription"};
    for (int task = 0; task < 6; task++) {
      ContentItem item = task == 3 ? deleted : a;
      Page progress = PageServer.get("taskProgress.jsp", "task", "" + task, "iid", id(item), "fid", id(folder));
      assertTrue(progress.body.contains(StringResource.get(descriptions[task], folder.getName()).substring(0, 10)), progress.body);
      assertTrue(progress.body.contains(item.getName()), progress.body);
    }
    Page progress = PageServer.get("taskProgress.jsp", "task", "3", "iid", id(batch));
    for (int i = 0; i < 50 && !progress.body.contains("Done."); i++) {
      Thread.sleep(100);
      progress = PageServer.get("taskProgress.jsp", "task", "3", "cid", progress.field("cid"));
    }
    assertTrue(progress.body.contains(StringResource.get("TaskProgressItemSuccess")), progress.body);
    assertEquals(List.of(), names(act(page, "aid", "105"), "AddFolder"));
    assertTrue(PageServer.get("taskProgress.jsp", "task", "9").body.contains(StringResource.get("TaskProgressTaskError")));
  }

  @Test
  void pageSizeQuickLinksAndHomeFolder() throws Exception
  {
    Folder folder = folder(base, "links");
    Folder one = folder(folder, "One" + RUN);
    Folder two = folder(folder, "Two" + RUN);
    Page size = PageServer.get("navigatorPageSize.jsp");
    size = PageServer.post("navigatorPageSize.jsp", "cid", size.field("cid"), "aid", "100", "pagesize", "7");
    assertTrue(size.body.contains("pageSize=7 succeeded=true"), size.body);
    Page page = act(navigator(folder), "aid", "126", "param0", "7");
    assertTrue(page.body.contains("7 a page"), page.body);

    page = act(page, "aid", "141", "param0", id(one) + "," + id(two));
    assertTrue(page.body.contains("','One" + RUN + "',0);") && page.body.contains("','Two" + RUN + "',0);"), page.body);
    page = act(page, "aid", "140", "iid", id(two));
    assertTrue(page.body.contains("Home folder: <a href=\"javascript:act(100,'" + id(two) + "'"), page.body);

    Page remove = PageServer.get("removeQuickLinks.jsp");
    assertTrue(remove.body.contains("One" + RUN) && remove.body.contains("Two" + RUN), remove.body);
    remove = PageServer.post("removeQuickLinks.jsp", "cid", remove.field("cid"), "aid", "100",
        "quicklink0", remove.field("quicklink0"), "quicklink_delete0", "true", "quicklink1", remove.field("quicklink1"));
    assertTrue(remove.body.contains("saved=true"), remove.body);
    remove = PageServer.get("removeQuickLinks.jsp");
    assertFalse(remove.body.contains("One" + RUN), remove.body);
    assertTrue(remove.body.contains("Two" + RUN), remove.body);
  }

  @Test
  void createFoldersAndSectionsAndRenameItems() throws Exception
  {
    Folder folder = folder(base, "create");
    Page page = navigator(folder);
    String nid = page.field("cid");
    Page dialog = PageServer.get("newFolder.jsp", "nid", nid, "fid", id(folder));
    Page done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", " ");
    assertTrue(done.body.contains(StringResource.get("NewFolderIllegalFolderName")), done.body);
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Made" + RUN);
    assertTrue(done.body.contains("folder=DA_"), done.body);
    dialog = PageServer.get("newFolder.jsp", "nid", nid, "fid", id(folder));
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Made" + RUN);
    assertTrue(done.body.contains(StringResource.get("NewFolderFolderAlreadyExists", "Made" + RUN)), done.body);
    dialog = PageServer.get("newFolder.jsp", "nid", nid, "fid", id(site.getRootFolder()));
    assertTrue(dialog.body.contains("<title>New section</title>"), dialog.body);
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Section" + RUN);
    assertTrue(done.body.contains("folder=DA_"), done.body);
    assertEquals(List.of("Made" + RUN), names(act(page, "aid", "105"), "AddFolder"));

    Folder a = folder(folder, "Old" + RUN);
    folder(folder, "Taken" + RUN);
    page = act(page, "aid", "105");
    Page rename = PageServer.get("renameItem.jsp", "nid", nid, "iid", id(a));
    assertEquals("Old" + RUN, rename.field("itemname"));
    done = PageServer.post("renameItem.jsp", "cid", rename.field("cid"), "aid", "100", "itemname", "Taken" + RUN);
    assertTrue(done.body.contains("Taken" + RUN) && !done.body.contains("changed=true"), done.body);
    done = PageServer.post("renameItem.jsp", "cid", rename.field("cid"), "aid", "100", "itemname", "New" + RUN);
    assertTrue(done.body.contains("changed=true"), done.body);
    assertEquals(List.of("Made" + RUN, "New" + RUN, "Taken" + RUN), names(act(page, "aid", "105"), "AddFolder"));
  }

  @Test
  void pickFoldersAndItemsAndBrowseSmall() throws Exception
  {
    Folder folder = folder(base, "pick");
    Folder left = folder(folder, "Left" + RUN);
    Folder right = folder(folder, "Right" + RUN);
    ContentItem a = item(folder, "Pa" + RUN);
    item(folder, "Pb" + RUN);
    Page picker = PageServer.get("folderpicker_frame.jsp", "showItemCategory", "0", "fid", id(folder), "isMultiSelect", "true");
    assertTrue(picker.body.contains("Left" + RUN) && picker.body.contains("Right" + RUN), picker.body);
    assertFalse(picker.body.contains("Pa" + RUN), picker.body);
    int row = picker.body.indexOf("value=\"" + id(right) + "\"");
    String index = picker.body.substring(0, row).replaceAll("(?s).*name=\"itemId(\\d+)\"\\s*$", "$1");
    Page done = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "103",
        "totalItemCount", picker.field("totalItemCount"), "itemId" + index, id(right), "isCheckedItem" + index, "true");
    assertTrue(done.body.contains("ids=;" + id(right) + "; names=;Right" + RUN + ";"), done.body);

    picker = PageServer.get("folderpicker_frame.jsp", "showItemCategory", "8", "fid", id(folder));
    assertTrue(picker.body.contains("Pa" + RUN) && picker.body.contains("Pb" + RUN), picker.body);
    done = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "103", "itemId", id(a));
    assertTrue(done.body.contains("ids=" + id(a)), done.body);

    Page jr = PageServer.get("navigatorJr.jsp", "fid", id(folder));
    assertEquals(List.of("Left" + RUN, "Right" + RUN, "Pa" + RUN, "Pb" + RUN), names(jr, "AddItem"));
    jr = PageServer.post("navigatorJr.jsp", "cid", jr.field("cid"), "aid", "100", "iid", id(left));
    assertTrue(names(jr, "AddItem").isEmpty(), jr.body);
    assertTrue(PageServer.get("folderNavJr.jsp", "fid", id(folder), "iid", id(a), "an", "Move").body.contains("Move: Pa" + RUN));
    assertTrue(PageServer.get("folderNavJr.jsp", "fid", id(folder), "iid", id(a) + "," + id(left), "an", "Copy").body
        .contains(StringResource.get("FolderNavJrMultipleItems", "2")));
    assertEquals(200, PageServer.get("typeNavJr.jsp", "fid", id(base)).status);
    assertEquals(200, PageServer.get("enumNavJr.jsp", "fid", id(base)).status);
  }
}
