package com.lansadex.content.interchange;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.error.InterchangeException;

/**
 * An HTML page with content markup imported into a type, an item and a
 * template, exported back as the item's page and its server XML, and imported again as an update;
 * a page naming a property twice is refused.
 */
class InterchangeTest
{
  /**
   * A page with two marked properties, symbol with unquoted attributes and price with quoted ones.
   * Only the price text varies.
   */
  private static String quote(String price)
  {
    return "<html><p>Price of <hpsc:content name=symbol type=text>HPC</hpsc:content> is"
        + " <hpsc:content name=\"price\" type=\"text\">" + price + "</hpsc:content></p></html>";
  }

  @Test
  void importsMarkedUpHtmlExportsItAndUpdatesIt() throws Exception
  {
    Site site = site();
    Folder folder = folder(site.getRootFolder(), "interchange");
    target(folder, new File("target/interchange-test").getAbsoluteFile().toURI() + "/");
    Interchange interchange = new Interchange(new DataAccessHelper(site));
    // Import makes a type "quote.def" and an item "quote.item", both named after "quote", and
    // returns the page item.
    ContentItem page = (ContentItem)interchange.importObject(folder, "quote", Interchange.Format.HTML_CONTENT_MARKUP, quote("12"));
    ContentItem item = (ContentItem)folder.getObjectByPath("quote.item", ContentItem.class);
    assertEquals("quote.def", item.getContentType().getName());
    // Property 0 is symbol, the first marked in page order.
    assertEquals("HPC", item.getPropertyValue(0));
    // The preview replaces each marked tag with its value.
    assertEquals("<html><p>Price of HPC is 12</p></html>", interchange.exportObject(item, Interchange.Format.HTML_PREVIEW));
    assertTrue(interchange.exportObject(item, Interchange.Format.XML_EMBEDDED).contains("<hpss:name value=\"quote.item\" />"));

    // The update changes the same item, which is read again by id below.
    interchange.updateObject(page, Interchange.Format.HTML_CONTENT_MARKUP, quote("13"));
    item = (ContentItem)site.getUniqueObject(item.getUniqueId());
    assertEquals("<html><p>Price of HPC is 13</p></html>", interchange.exportObject(item, Interchange.Format.HTML_PREVIEW));
    // The page item keeps the new markup as its property 0.
    assertEquals(quote("13"), ((ContentItem)site.getUniqueObject(page.getUniqueId())).getPropertyValue(0));
    // A property named "a" twice in one page is refused.
    assertThrows(InterchangeException.class, () -> interchange.importObject(folder, "twice", Interchange.Format.HTML_CONTENT_MARKUP,
        "<hpsc:content name=a type=text>1</hpsc:content><hpsc:content name=a type=text>2</hpsc:content>"));
  }
}
