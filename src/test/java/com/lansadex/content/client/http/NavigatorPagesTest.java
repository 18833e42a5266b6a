/*
 * Drives the navigator page and its dialogs over HTTP through PageServer, against a site that
 * start() fills once with a base folder, a publishing target under target/navigator-publish, a
 * one-property content type and a template that prints an item's name. Each test makes its own
 * folder below the base, builds folders and items with the static helpers, and then posts actions
 * to a page. The server keeps per-client state under the cid field, so every call passes on the
 * cid of the page it acts on, and later checks read the page that the last call returned. The
 * helpers names and unescape pull item and folder names out of the script the server writes, and
 * batch polls a task progress page until it finishes. Every name ends in RUN, so repeated runs
 * against the same site never clash.
 */
package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.StringResource;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.client.http.PageServer.Page;
import com.lansadex.util.ByteArraySource;

/**
 * Over HTTP: the navigator and its dialogs, each from its view.
 */
class NavigatorPagesTest
{
  /**
   * Eight characters of a random UUID, added to every folder, type, template and item name and to
   * the output folder so that one run never meets names or files left by another.
   */
  private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
  /**
   * The publish and preview locations of the target in start() point into this folder, so
   * published() can find the files that tests expect on disk.
   */
  private static final File OUT = new File("target/navigator-publish/" + RUN).getAbsoluteFile();
  /**
   * The workflow identifier that inWorkflow passes to createWorkflowItem.
   */
  private static final String SINGLE_REVIEW = "5d0c7a52-3f0e-4b8e-9a61-0c2f4e7d9b13";

  private static Site site;
  private static Folder base;
  private static ContentType type;
  private static Template template;

  @BeforeAll
  static void start() throws Exception
  {
    // The server has to be up before any helper posts a page; the site it serves is the one
    // TestSystem.site() gives.
    PageServer.start();
    site = TestSystem.site();
    // Actions run as the administrator, which the search results check "Search results of
    // Administrator" relies on.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    base = site.createFolder();
    base.setName("nav" + RUN);
    base.setContainer(site.getRootFolder());
    base.save();
    // Each object here is saved and then cancelled; the base folder is opened again with edit()
    // before its publishing target is set and saved a second time.
    base.cancel();
    base.edit();
    // The target hangs on the base folder, so items in any folder below it publish to
    // OUT/publish/<folder>/<item>.html and preview to OUT/preview, which is where published()
    // looks.
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(base);
    target.getPublishDetail().setTargetLocation(new File(OUT, "publish").toURI().toString());
    target.getPublishDetail().setBrowserLocation("http://127.0.0.1/publish");
    target.getPreviewDetail().setTargetLocation(new File(OUT, "preview").toURI().toString());
    target.getPreviewDetail().setBrowserLocation("http://127.0.0.1/preview");
    base.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, target);
    base.save();
    base.cancel();
    type = site.getContentTypeToolbox().createContentType();
    type.setName("Article" + RUN);
    type.setContainer(base);
    // The content type gets one short text property named text; item() fills it through index 0.
    StructuredType.Property text = type.createProperty(site.getContentTypeToolbox().getTypeByKey("type.text.short"));
    text.setName("text");
    type.setPropertyList(List.of(text));
    type.save();
    type.cancel();
    template = site.getTemplateToolbox().createTemplate();
    template.setName("Article page" + RUN);
    // The template prints only the item's name, so a published page for item A<RUN> reads exactly
    // <html>A<RUN></html>.
    template.setText("<html><pcs:value expr=\"name\"/></html>");
    template.setExtension(".html");
    template.setType(type);
    template.setContainer(base);
    template.save();
    template.cancel();
  }

  private static ContentItem item(Folder folder, String name) throws Exception
  {
    // An item made this way has a null text property, so text searches do not find it.
    return item(folder, name, null);
  }

  private static ContentItem item(Folder folder, String name, String text) throws Exception
  {
    ContentItem item = site.getContentItemToolbox().createContentItem(type);
    item.setName(name);
    item.setContainer(folder);
    // Index 0 is the only property, the one set up in start().
    item.setPropertyValue(0, text);
    item.save();
    item.cancel();
    return item;
  }

  /** The item in a running "Single review" workflow: its first stage (Submit, the creator's) ends at once, Review runs. */
  private static WorkflowItem inWorkflow(ContentItem item) throws Exception
  {
    // The item's name doubles as the workflow's name; the next stage runs at once, which
    // setTheWorkflowStageOfAnItem reads as the current Review stage.
    WorkflowItem workflow = site.getWorkflowToolbox().createWorkflowItem(item, SINGLE_REVIEW, item.getName(), null, 1, null, null, null, null);
    workflow.save();
    workflow.cancel();
    return workflow;
  }

  private static ActiveVersion version(ContentItem item) throws Exception
  {
    // Changes made over HTTP happen outside this object, so refresh() comes first or the version
    // would show the state from before the action.
    item.refresh();
    return (ActiveVersion) item.getVersion();
  }

  /** The published or previewed page of an item in a folder right below the base folder. */
  private static File published(String kind, Folder folder, ContentItem item) throws Exception
  {
    // Only right for a folder directly below the base folder: a deeper folder would need every
    // folder name on its path.
    return new File(OUT, kind + "/" + folder.getName() + "/" + item.getName() + ".html");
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
    // The first GET yields the cid that the server made for this client; the POST then opens the
    // given folder in that same client with action 100.
    return PageServer.post("navigator.jsp", "cid", page.field("cid"), "aid", "100", "iid", id(folder), "param0", "true");
  }

  private static String id(Object unique) throws Exception
  {
    // Every object passed here must implement Unique, or the cast fails with a ClassCastException.
    return ((com.lansadex.content.data.Unique) unique).getUniqueId().uniqueString();
  }

  /**
   * params holds name and value pairs; the cid of the given page is put in front so the post
   * reaches that page's client state.
   */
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
    // Takes the second quoted argument of each call to the function, in page order; for
    // AddContentItem("x","Alpha%20b" the result holds Alpha b once unescaped.
    Matcher matcher = Pattern.compile(function + "\\(\"[^\"]*\",\"([^\"]*)\"").matcher(page.body);
    while (matcher.find()) {
      names.add(unescape(matcher.group(1)));
    }
    return names;
  }

  static String unescape(String text)
  {
    // Decodes each %hh escape to one char, so %20 becomes char 32, a space; characters outside
    // these escapes pass through as they are.
    Matcher matcher = Pattern.compile("%([0-9a-fA-F]{2})").matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      // quoteReplacement keeps a decoded $ or backslash, such as %24, from being read as a group
      // reference by appendReplacement.
      matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
    }
    return matcher.appendTail(out).toString();
  }

  @Test
  void browseListsPagesSortsFiltersAndSearches() throws Exception
  {
    Folder folder = folder(base, "browse");
    // One subfolder and three items make four rows, which the paging checks below count on.
    folder(folder, "Sub" + RUN);
    // Alpha and Beta go into a workflow and Gamma does not; Alpha and Gamma carry texts ending in
    // note<RUN>, Beta has none.
    inWorkflow(item(folder, "Alpha" + RUN, "first note" + RUN));
    inWorkflow(item(folder, "Beta" + RUN));
    item(folder, "Gamma" + RUN, "second note" + RUN);
    Page page = navigator(folder);
    assertEquals(List.of("Alpha" + RUN, "Beta" + RUN, "Gamma" + RUN), names(page, "AddContentItem"));
    assertTrue(names(page, "AddTreeFolder").contains("Sub" + RUN));

    // With value 2 the four rows split over two pages, so the body reads Page 1 of 2 and shows two
    // rows counting folders and items together.
    page = act(page, "aid", "126", "param0", "2");
    assertTrue(page.body.contains("Page 1 of 2,"), page.body);
    assertEquals(2, names(page, "AddContentItem").size() + names(page, "AddFolder").size());
    // Back to a size of 20, the four rows fit on one page again for the checks that follow.
    page = act(page, "aid", "126", "param0", "20");
    // After action 127 with these parameters the items come in reverse name order, Gamma before
    // Beta before Alpha.
    page = act(page, "aid", "127", "param0", "0", "param1", "0", "param2", "true", "param3", "false");
    assertEquals(List.of("Gamma" + RUN, "Beta" + RUN, "Alpha" + RUN), names(page, "AddContentItem"));
    // Action 128 with 3 leaves only the folder rows; sending it again restores the items, which
    // the searches below need.
    page = act(page, "aid", "128", "param0", "3");
    assertTrue(names(page, "AddContentItem").isEmpty());
    assertEquals(List.of("Sub" + RUN), names(page, "AddFolder"));
    page = act(page, "aid", "128", "param0", "3");

    // A search by exact name finds only Beta.
    page = act(page, "aid", "119", "param0", "Beta" + RUN, "param1", "");
    assertEquals(List.of("Beta" + RUN), names(page, "AddContentItem"));
    page = act(page, "aid", "144", "param0", "Sub" + RUN);
    assertEquals(List.of("Sub" + RUN), names(page, "AddFolder"));
    // The pattern matches the texts of Alpha and Gamma only; Beta has no text, so it is not
    // listed.
    page = act(page, "aid", "121", "param0", "*note" + RUN, "param1", "");
    assertEquals(List.of("Gamma" + RUN, "Alpha" + RUN), names(page, "AddContentItem")); // the sort above still holds
    // After action 133 with 1, a search by the content type lists the two items in a workflow,
    // Alpha and Beta, and leaves out Gamma.
    page = act(act(page, "aid", "133", "param0", "1"), "aid", "120", "param1", id(type));
    assertTrue(names(page, "AddContentItem").containsAll(List.of("Alpha" + RUN, "Beta" + RUN)), page.body);
    assertFalse(names(page, "AddContentItem").contains("Gamma" + RUN), page.body);
    assertTrue(page.body.contains("Search results of Administrator"), page.body);
    // A name that matches nothing gives the page's empty results message rather than an empty
    // list.
    page = act(page, "aid", "119", "param0", "Nothing" + RUN, "param1", "");
    assertTrue(page.body.contains(StringResource.get("NavigatorSearchResultsEmpty")));
  }

  @Test
  void actOnItemsFromTheNavigator() throws Exception
  {
    Folder folder = folder(base, "act");
    Folder gone = folder(folder, "Gone" + RUN);
    Folder moved = folder(folder, "Moved" + RUN);
    Folder copies = folder(folder, "Copies" + RUN);
    ContentItem a = item(folder, "A" + RUN);
    ContentItem b = item(folder, "B" + RUN);
    ContentItem c = item(folder, "C" + RUN);
    Page page = navigator(folder);
    // After action 103 on Gone, the folder list holds only Copies and Moved, in name order.
    page = act(page, "aid", "103", "iid", id(gone), "fid", "");
    assertEquals(List.of("Copies" + RUN, "Moved" + RUN), names(page, "AddFolder"));
    page = act(page, "aid", "108", "iid", id(a));
    assertTrue(page.body.contains(StringResource.get("NavigatorUnlockSuccess")), page.body);

    // Action 129 checks A out; the next action keeps it checked out while writing an archive with
    // the comment archived.
    page = act(page, "aid", "129", "iid", id(a));
    assertTrue(version(a).isCheckedOut());
    page = act(page, "aid", "122", "iid", id(a), "param0", "archived");
    assertTrue(page.body.contains(StringResource.get("NavigatorArchiveSuccess", a.getName())), page.body);
    assertTrue(version(a).isCheckedOut());
    assertEquals("archived", version(a).getLatestArchive().getCheckinComments());
    // Action 130 checks A in again, and the new archive carries the comment given as param0.
    page = act(page, "aid", "130", "iid", id(a), "param0", "checked in", "param1", "false");
    assertTrue(page.body.contains(StringResource.get("NavigatorCheckinSuccess", a.getName())), page.body);
    assertFalse(version(a).isCheckedOut());
    assertEquals("checked in", version(a).getLatestArchive().getCheckinComments());

    // Action 111 writes A's page through the template, so the file holds exactly A's name wrapped
    // in html tags.
    page = act(page, "aid", "111", "iid", id(a));
    assertEquals("<html>" + a.getName() + "</html>", Files.readString(published("publish", folder, a).toPath()));
    page = act(page, "aid", "110", "iid", id(b));
    assertTrue(page.body.contains("http://127.0.0.1/preview/act/" + b.getName() + ".html"), page.body);
    assertTrue(published("preview", folder, b).isFile());
    // Action 138 marks A expired and takes its published file away; action 139 clears the mark and
    // writes the file again.
    page = act(page, "aid", "138", "iid", id(a));
    a.refresh();
    assertTrue(a.isExpired());
    assertFalse(published("publish", folder, a).exists());
    page = act(page, "aid", "139", "iid", id(a));
    a.refresh();
    assertFalse(a.isExpired());
    assertTrue(published("publish", folder, a).isFile());
    page = act(page, "aid", "137", "iid", id(a));
    assertTrue(page.body.contains(StringResource.get("SearchRemoveSuccessful", a.getName())), page.body);

    // A goes to Copies with action 116 and then to Moved with action 109; action 113 takes B and C
    // together as comma-separated ids.
    page = act(page, "aid", "116", "iid", id(a), "fid", id(copies));
    page = act(page, "aid", "109", "iid", id(a), "fid", id(moved));
    page = act(page, "aid", "113", "iid", id(b) + "," + id(c), "fid", id(moved));
    // None of A, B and C stays in the act folder; all three are in Moved.
    assertEquals(List.of(), names(page, "AddContentItem"));
    assertEquals(List.of("A" + RUN, "B" + RUN, "C" + RUN), names(navigator(moved), "AddContentItem"));
    // Copying Moved into Copies brings its three items along, which the last check reads from
    // inside the copied folder.
    page = act(page, "aid", "116", "iid", id(moved), "fid", id(copies));
    page = act(navigator(copies), "aid", "105");
    assertEquals(List.of("Moved" + RUN), names(page, "AddFolder"));
    // Copies holds the folder copy Moved and its own copy of A from action 116.
    assertEquals(List.of("A" + RUN), names(page, "AddContentItem"));
    // The first AddFolder call on the page carries the copied folder's escaped id, which opens
    // that folder with action 100.
    page = act(page, "aid", "100", "iid", unescape(page.find("AddFolder\\(\"([^\"]*)\"")));
    assertEquals(List.of("A" + RUN, "B" + RUN, "C" + RUN), names(page, "AddContentItem"));
  }

  @Test
  void openAnItemAndMakeATypeFromTheNavigator() throws Exception
  {
    Folder folder = folder(base, "open");
    item(folder, "Open" + RUN);
    Page page = navigator(folder);
    // The editor URL is the ciEditor.jsp?ciid= prefix found in the page followed by the unescaped
    // id of the first listed item.
    Page editor = PageServer.get(page.find("\"(ciEditor\\.jsp\\?ciid=)\"") + unescape(page.find("AddContentItem\\(\"([^\"]*)\"")));
    assertEquals("Open" + RUN, editor.field("itemname"), editor.body);
    // The popup link for a new content type already carries the folder id, so the type lands in
    // this folder.
    Page type = PageServer.get(page.find("popup\\('(contentType\\.jsp\\?fid=[^']*)'"));
    PageServer.post("contentType.jsp", "cid", type.field("cid"), "typename", "Made" + RUN, "ppos", "0", "changed", "true", "aid", "100");
    // Reloading with action 105 makes the new type appear in the navigator's list.
    assertEquals(List.of("Made" + RUN), names(act(page, "aid", "105"), "AddContentType"));
  }

  @Test
  void setTheWorkflowStageOfAnItem() throws Exception
  {
    Folder folder = folder(base, "stage");
    ContentItem first = item(folder, "First" + RUN);
    ContentItem second = item(folder, "Second" + RUN);
    // Right after inWorkflow the current stage is Review; its external id is the value of the
    // checked radio button.
    String review = (String) inWorkflow(first).getStage().getExternalId();
    Object secondStage = inWorkflow(second).getStage().getExternalId();
    Page stage = PageServer.get("workflowStage.jsp", "ciid", id(first));
    assertTrue(stage.body.contains("value=\"" + review + "\" checked></td>\n<td>Review (current)"), stage.body);
    // The Submit row is the one without checked, and its value is the stage id to post.
    String submit = stage.find("value=\"([^\"]*)\"></td>\n<td>Submit<");
    // Action 102 with the Submit stage moves only the first item back to Submit; the second item's
    // workflow keeps its stage.
    Page done = PageServer.post("workflowStage.jsp", "cid", stage.field("cid"), "aid", "102", "stage", submit);
    assertTrue(done.body.contains("class=\"closed\""), done.body);
    assertEquals(submit, site.getWorkflowToolbox().getWorkflowItem(first, true).getStage().getExternalId());
    assertEquals(secondStage, site.getWorkflowToolbox().getWorkflowItem(second, true).getStage().getExternalId());
  }

  /** The task progress page of a batch, followed until its task is done. */
  private static Page batch(String... params) throws Exception
  {
    // params must start with task and its value, since each poll below resends params[1] as the
    // task.
    Page progress = PageServer.get("taskProgress.jsp", params);
    // Polls every 100 ms up to 50 times, about five seconds, and stops as soon as the body reads
    // Done.
    for (int i = 0; i < 50 && !progress.body.contains("Done."); i++) {
      Thread.sleep(100);
      // Each poll sends the cid of the previous progress page so the server reports on the same
      // running task.
      progress = PageServer.get("taskProgress.jsp", "task", params[1], "cid", progress.field("cid"));
    }
    assertTrue(progress.body.contains("Done."), progress.body);
    return progress;
  }

  @Test
  void batchesShowTheirProgress() throws Exception
  {
    Folder folder = folder(base, "batch");
    Folder copies = folder(folder, "Copies" + RUN);
    Folder emptied = folder(folder, "Emptied" + RUN);
    item(emptied, "Inside" + RUN);
    ContentItem a = item(folder, "A" + RUN);
    ContentItem b = item(folder, "B" + RUN);
    String both = id(a) + "," + id(b);
    // Descriptions and task values pair by index: the task at tasks[i] should show descriptions[i]
    // with the target folder's name.
    String[] descriptions = {"PublishTaskProgressDescription", "PreviewTaskProgressDescription", "CopyTaskProgressDescription",
        "ExpireTaskProgressDescription", "UnexpireTaskProgressDescription"};
    String[] tasks = {"0", "1", "2", "4", "5"};
    for (int i = 0; i < tasks.length; i++) {
      Page progress = batch("task", tasks[i], "iid", both, "fid", id(copies));
      assertTrue(progress.body.contains(StringResource.get(descriptions[i], copies.getName())), progress.body);
      assertTrue(progress.body.contains(a.getName()) && progress.body.contains(b.getName()), progress.body);
      for (ContentItem item : new ContentItem[] {a, b}) {
        item.refresh();
        // Only the fourth task, index 3, leaves the items expired; the fifth clears that again.
        assertEquals(i == 3, item.isExpired(), tasks[i] + " " + item.getName());
        // The published page exists after every task except the one at index 3, so that task
        // removes it and the next writes it back.
        assertEquals(i != 3, published("publish", folder, item).isFile(), tasks[i] + " " + item.getName());
        // Preview files appear with the task at index 1 and stay, so they exist for every index
        // above 0.
        assertEquals(i > 0, published("preview", folder, item).isFile(), tasks[i] + " " + item.getName());
      }
    }
    // The copy task, value 2, put both items into Copies.
    assertEquals(List.of("A" + RUN, "B" + RUN), names(navigator(copies), "AddContentItem"));

    // Task 3 takes both items and the Emptied folder with its item, leaving only Copies in the
    // batch folder.
    Page progress = batch("task", "3", "iid", both + "," + id(emptied));
    assertTrue(progress.body.contains(StringResource.get("DeleteTaskProgressDescription")), progress.body);
    assertEquals(List.of("Copies" + RUN), names(navigator(folder), "AddFolder"));
    assertEquals(List.of(), names(navigator(folder), "AddContentItem"));
    // An unknown task value gives the page's task error text.
    assertTrue(PageServer.get("taskProgress.jsp", "task", "9").body.contains(StringResource.get("TaskProgressTaskError")));
  }

  @Test
  void pageSizeQuickLinksAndHomeFolder() throws Exception
  {
    Folder folder = folder(base, "links");
    Folder one = folder(folder, "One" + RUN);
    Folder two = folder(folder, "Two" + RUN);
    Page size = PageServer.get("navigatorPageSize.jsp");
    // The page size dialog confirms the stored value in its reply, and the navigator then shows 7
    // a page.
    size = PageServer.post("navigatorPageSize.jsp", "cid", size.field("cid"), "aid", "100", "pagesize", "7");
    assertTrue(size.body.contains("pageSize=7 succeeded=true"), size.body);
    Page page = act(navigator(folder), "aid", "126", "param0", "7");
    assertTrue(page.body.contains("7 a page"), page.body);

    // Action 141 adds both folders as quick links; each shows as a script call ending with its
    // name and 0.
    page = act(page, "aid", "141", "param0", id(one) + "," + id(two));
    assertTrue(page.body.contains("','One" + RUN + "',0);") && page.body.contains("','Two" + RUN + "',0);"), page.body);
    // Action 140 with Two makes it the home folder, shown as a link that opens Two with action
    // 100.
    page = act(page, "aid", "140", "iid", id(two));
    assertTrue(page.body.contains("Home folder: <a href=\"javascript:act(100,'" + id(two) + "'"), page.body);

    Page remove = PageServer.get("removeQuickLinks.jsp");
    assertTrue(remove.body.contains("One" + RUN) && remove.body.contains("Two" + RUN), remove.body);
    // Only quicklink0 is marked for deletion, and the checks below show that entry is One while
    // Two stays.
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
    // A name of one blank is refused with the illegal name message.
    Page done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", " ");
    assertTrue(done.body.contains(StringResource.get("NewFolderIllegalFolderName")), done.body);
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Made" + RUN);
    assertTrue(done.body.contains("folder=DA_"), done.body);
    dialog = PageServer.get("newFolder.jsp", "nid", nid, "fid", id(folder));
    // A new dialog is fetched for the second try; the same name again is refused as a folder that
    // already exists.
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Made" + RUN);
    assertTrue(done.body.contains(StringResource.get("NewFolderFolderAlreadyExists", "Made" + RUN)), done.body);
    // Under the root folder the same dialog creates sections, as its title shows.
    dialog = PageServer.get("newFolder.jsp", "nid", nid, "fid", id(site.getRootFolder()));
    assertTrue(dialog.body.contains("<title>New section</title>"), dialog.body);
    done = PageServer.post("newFolder.jsp", "cid", dialog.field("cid"), "aid", "100", "foldername", "Section" + RUN);
    assertTrue(done.body.contains("folder=DA_"), done.body);
    // The section went to the root, so only Made is listed in this folder.
    assertEquals(List.of("Made" + RUN), names(act(page, "aid", "105"), "AddFolder"));

    Folder a = folder(folder, "Old" + RUN);
    folder(folder, "Taken" + RUN);
    page = act(page, "aid", "105");
    Page rename = PageServer.get("renameItem.jsp", "nid", nid, "iid", id(a));
    assertEquals("Old" + RUN, rename.field("itemname"));
    // Renaming to a name already used in the folder gives no changed=true, and the reply still
    // shows the name.
    done = PageServer.post("renameItem.jsp", "cid", rename.field("cid"), "aid", "100", "itemname", "Taken" + RUN);
    assertTrue(done.body.contains("Taken" + RUN) && !done.body.contains("changed=true"), done.body);
    done = PageServer.post("renameItem.jsp", "cid", rename.field("cid"), "aid", "100", "itemname", "New" + RUN);
    assertTrue(done.body.contains("changed=true"), done.body);
    // The rename to New goes through, and the list is sorted Made, New, Taken.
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
    // Category 0 lists folders but not items, so Left and Right appear and Pa does not.
    Page picker = PageServer.get("folderpicker_frame.jsp", "showItemCategory", "0", "fid", id(folder), "isMultiSelect", "true");
    assertTrue(picker.body.contains("Left" + RUN) && picker.body.contains("Right" + RUN), picker.body);
    assertFalse(picker.body.contains("Pa" + RUN), picker.body);
    int row = picker.body.indexOf("value=\"" + id(right) + "\"");
    // Takes the index from the last itemId name right before Right's value, with only whitespace
    // between; in name="itemId1" value="<id>" the index is 1.
    String index = picker.body.substring(0, row).replaceAll("(?s).*name=\"itemId(\\d+)\"\\s*$", "$1");
    Page done = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "103",
        "totalItemCount", picker.field("totalItemCount"), "itemId" + index, id(right), "isCheckedItem" + index, "true");
    // The multi-select reply wraps ids and names in semicolons, one entry here since only Right
    // was checked.
    assertTrue(done.body.contains("ids=;" + id(right) + "; names=;Right" + RUN + ";"), done.body);

    picker = PageServer.get("folderpicker_frame.jsp", "showItemCategory", "8", "fid", id(folder));
    // With category 8 and action 101 on Left, the reply offers no choice for Left yet lists both
    // items.
    picker = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "101", "iid", id(left),
        "showItemCategory", picker.field("showItemCategory"));
    assertFalse(picker.body.contains("value=\"" + id(left) + "\""), picker.body);
    assertTrue(picker.body.contains("Pa" + RUN) && picker.body.contains("Pb" + RUN), picker.body);
    // A single itemId without an index gives a reply with ids= followed by that one id.
    done = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "103", "itemId", id(a));
    assertTrue(done.body.contains("ids=" + id(a)), done.body);

    Page jr = PageServer.get("navigatorJr.jsp", "fid", id(folder));
    // The small navigator lists folders before items, each group by name.
    assertEquals(List.of("Left" + RUN, "Right" + RUN, "Pa" + RUN, "Pb" + RUN), names(jr, "AddItem"));
    // With 3 a page the four rows make two pages, so action 106 afterwards shows Page 2 of 2.
    jr = PageServer.post("navigatorJr.jsp", "cid", jr.field("cid"), "aid", "109", "param0", "3");
    assertTrue(PageServer.post("navigatorJr.jsp", "cid", jr.field("cid"), "aid", "106").body.contains("Page 2 of 2:"));
    // Action 100 opens Left, which holds nothing.
    jr = PageServer.post("navigatorJr.jsp", "cid", jr.field("cid"), "aid", "100", "iid", id(left));
    assertTrue(names(jr, "AddItem").isEmpty(), jr.body);
    assertTrue(PageServer.get("folderNavJr.jsp", "fid", id(folder), "iid", id(a), "an", "Move").body.contains("Move: Pa" + RUN));
    // Two ids show the count message with 2 instead of an item name.
    assertTrue(PageServer.get("folderNavJr.jsp", "fid", id(folder), "iid", id(a) + "," + id(left), "an", "Copy").body
        .contains(StringResource.get("FolderNavJrMultipleItems", "2")));
    Page types = PageServer.get("typeNavJr.jsp", "fid", id(base));
    // The type chooser answers with status 200 and without the choose this folder link.
    assertTrue(types.status == 200 && !types.body.contains("choose this folder"), types.body);
    assertEquals(200, PageServer.get("enumNavJr.jsp", "fid", id(base)).status);
  }

  @Test
  void pickAnImageWhoseWidthWasLeftBlank() throws Exception
  {
    Folder folder = folder(base, "image");
    ImagePropertyValue value = site.getContentItemToolbox().createImagePropertyValue();
    value.setName("tall.png");
    value.setContents(new ByteArraySource(new byte[] {1, 2}));
    // A width of -1 stands for the blank width of the test's name; the picker's reply writes it as
    // an empty string.
    value.setWidth(-1);
    value.setHeight(150);
    ContentItem image = site.getContentItemToolbox().createImageContentItem(value);
    image.setName("Tall" + RUN);
    image.setContainer(folder);
    image.save();
    image.cancel();
    Page picker = PageServer.get("folderpicker_frame.jsp", "showItemCategory", "8", "fid", id(folder), "addItemArguments", "true");
    // The callback name chosen is passed with cbf; the check reads the last arguments of that
    // call.
    Page done = PageServer.post("folderpicker_frame.jsp", "cid", picker.field("cid"), "aid", "103", "itemId", id(image), "cbf", "chosen");
    assertTrue(done.body.contains("', '150', '', 'false'))"), done.body); // height, then width
  }

  @Test
  void aTemplateAsThePickerListsItKeepsItsType() throws Exception
  {
    // Builds the script call the picker writes for the template, at index 0.
    String js = NavigatorUiHelper.getFolderableUiItem(template, 0, false, true).addJsFunction(new StringBuffer()).toString();
    // The template's type name and type id must come as two quoted, escaped arguments in a row.
    assertTrue(js.contains(",\"" + JavaScript.escape(type.getName()) + "\",\"" + JavaScript.escape(id(type)) + "\","), js);
  }
}
