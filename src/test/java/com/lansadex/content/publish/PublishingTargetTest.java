package com.lansadex.content.publish;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.publish.mt.V5LocatorGenerator;

/** A folder publishes to its own target, else to the nearest one above it. */
class PublishingTargetTest
{
  @Test
  void inheritedAndLocalTargets() throws Exception
  {
    Site site = site();
    Folder top = folder(site.getRootFolder(), "targets");
    Folder inherits = folder(top, "inherits");
    Folder own = folder(top, "own");
    target(top, "file:/srv/top/");
    target(own, "ftp://127.0.0.1:2121/own/");
    // inherits has no target of its own, so the lookup climbs to top; own has one and stops there.
    assertEquals(top.getUniqueId(), site.getPublishingTargetToolbox().findPublishingTarget(inherits).getFolder().getUniqueId());
    assertEquals(own.getUniqueId(), site.getPublishingTargetToolbox().findPublishingTarget(own).getFolder().getUniqueId());

    ContentType type = pageType(top, "target page");
    LocatorGenerator locators = new V5LocatorGenerator.Publish();
    // The locator is the target's base, then "site/", then the path from the target's folder down:
    // inherits sits one level under top, so "file:/srv/top/" gives "file:/srv/top/site/inherits".
    assertEquals("file:/srv/top/site/inherits", locators.generateTransferLocator(inherits, new HashMap()).getLocatorString());
    assertEquals("file:/srv/top/site/inherits/a.html",
        locators.generateTransferLocator(page(inherits, type, "a", "A", null), new HashMap()).getLocatorString());
    Locator local = locators.generateTransferLocator(page(own, type, "b", "B", null), new HashMap());
    // The path starts from own, the target's folder, so b.html comes straight after "site/".
    assertEquals("ftp://127.0.0.1:2121/own/site/b.html", local.getLocatorString());
    // The ftp target yields an AuthenticatedLocator; the file target's locators are not checked
    // for one.
    assertEquals("publisher", assertInstanceOf(AuthenticatedLocator.class, local).getUsername());
  }
}
