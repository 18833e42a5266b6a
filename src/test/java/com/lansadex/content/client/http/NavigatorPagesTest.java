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
}
