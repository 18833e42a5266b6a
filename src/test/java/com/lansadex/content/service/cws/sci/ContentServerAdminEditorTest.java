package com.lansadex.content.service.cws.sci;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.service.cws.CwsConstants;
import com.lansadex.remote.crawler.CrawlerConstants;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.TypeNamespace;
import com.lansadex.remote.sci.ValidationException;
import com.lansadex.remote.util.NamedValueMap;

/**
 * The admin pages: the portal's part played here. It opens the data source and crawler editors
 * of its admin pages as the portal does (initialize, getPages, getContent, validatePage, finalize).
 */
class ContentServerAdminEditorTest
{
  private static Folder folder;

  @BeforeAll
  static void open() throws Exception
  {
    Site site = TestSystem.site();
    // The folder below is created as the administrator.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    folder = site.createFolder();
    folder.setContainer(site.getRootFolder());
    folder.setName("crawl start");
    folder.save();
    folder.cancel();
  }

  private static NamedValueMap login(String user, String password)
  {
    NamedValueMap values = new NamedValueMap();
    values.put(CwsConstants.PREF_KEY_USER, user);
    values.put(CwsConstants.PREF_KEY_PASSWORD, password);
    return values;
  }

  @Test
  void dataSourceLoginIsCheckedAgainstThePortalAndThePasswordMasked() throws Exception
  {
    ContentServerAdminEditor editor = new ContentServerAdminEditor();
    NamedValueMap values = login("Administrator", "wrong");
    editor.initialize("en-us", TypeNamespace.NS_DS, values);
    IAdminPage page = editor.getPages()[0];
    // A refused login carries the error code as a decimal string. Passing the same code to
    // getContent renders the page with its failure text.
    ValidationException refused = assertThrows(ValidationException.class, () -> page.validatePage(values));
    assertEquals(Integer.toString(CwsConstants.DS_LOGIN_FAILED_ERROR), refused.getMessage());
    assertTrue(page.getContent(CwsConstants.DS_LOGIN_FAILED_ERROR, values).contains("The login failed."));

    // Administrator with an empty password is the login the test site accepts.
    NamedValueMap good = login("Administrator", "");
    page.validatePage(good);
    // The page shows DISPLAY_PWD in place of the stored password and never the password itself.
    good.put(CwsConstants.PREF_KEY_PASSWORD, "secret");
    String content = page.getContent(0, good);
    assertTrue(content.contains(CwsConstants.DISPLAY_PWD) && !content.contains("secret"), content);
    assertEquals(2, editor.finalize(good).length);
  }

  @Test
  void crawlerPagesShowTheFolderTreeAndTheOptions() throws Exception
  {
    ContentServerAdminEditor editor = new ContentServerAdminEditor();
    NamedValueMap values = login("Administrator", "");
    // The publish option is set so the options page is expected to render it.
    values.put(CwsConstants.TAG_OPTIONS_PUBLISH, "1");
    editor.initialize("en-us", TypeNamespace.NS_CRAWL, values);
    IAdminPage[] pages = editor.getPages();
    String tree = pages[0].getContent(0, values);
    assertTrue(tree.contains("Content server") && tree.contains("crawl start") && tree.contains(folder.getUUID()), tree);
    String options = pages[1].getContent(0, values);
    assertTrue(options.contains(CrawlerConstants.TAG_DEPTH) && options.contains(CwsConstants.TAG_OPTIONS_PUBLISH), options);

    // A login that fails makes the tree page say the server could not be reached instead of
    // throwing.
    ContentServerAdminEditor offline = new ContentServerAdminEditor();
    offline.initialize("en-us", TypeNamespace.NS_CRAWL, login("nobody", "x"));
    assertTrue(offline.getPages()[0].getContent(0, values).contains("could not be reached"));
  }
}
