package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;

import java.io.File;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The administrator's diagnostics (diagnostics.jsp) on the running system. */
class DiagnosticsPageTest
{
  /**
   * The name is quoted so that characters in it are matched literally. The capture is the status
   * word in the next cell, capitals and spaces only, as in "OK" or "NOT ENABLED".
   */
  private static String result(PageServer.Page page, String test)
  {
    return page.find(Pattern.quote(test) + "</td><td>([A-Z ]+)<");
  }

  @Test
  void eachTestReportsItsResultAndThePublishTargetIsTriedOnAFileTarget() throws Exception
  {
    PageServer.start();
    File target = new File("target/diagnostics-target").getAbsoluteFile();
    target.mkdirs();
    Folder root = TestSystem.site().getRootFolder();
    root.edit();
    PublishingTarget publishingTarget = TestSystem.site().getPublishingTargetToolbox().createPublishingTarget(root);
    publishingTarget.getPublishDetail().setTargetLocation(target.toURI().toString());
    publishingTarget.getPublishDetail().setBrowserLocation(target.toURI().toString());
    // The preview side points at a folder two levels below the target, plus a browser address the
    // page reports as FAIL.
    publishingTarget.getPreviewDetail().setTargetLocation(new File(target, "missing/deeper").toURI().toString());
    publishingTarget.getPreviewDetail().setBrowserLocation("http://127.0.0.1:1/none");
    root.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, publishingTarget);
    root.save();
    root.cancel();

    PageServer.Page page = PageServer.get("diagnostics.jsp");
    assertEquals("OK", result(page, "Publisher DB Connection"), page.body);
    assertEquals("OK", result(page, "Portal DB Query"));
    assertEquals("OK", result(page, "Workflow Service</a>"), page.body);
    assertEquals("OK", result(page, "Root Folder Publish Target"), page.body);
    assertEquals("FAIL", result(page, "Root Folder Preview Target"));
    // Trying the publish target leaves no file in the target folder.
    assertEquals(0, target.listFiles(File::isFile).length);
    // File.list returns null for a folder that does not exist, so this also requires the preview
    // check to have created missing/deeper, and to have left it empty.
    assertEquals(0, new File(target, "missing/deeper").list().length);

    // Restored in finally so that the later tests still see workflow enabled.
    ContentSystem.setProperty("WorkflowEnabled", "false");
    try {
      assertEquals("NOT ENABLED", result(PageServer.get("diagnostics.jsp"), "Workflow Service</a>"));
    }
    finally {
      ContentSystem.setProperty("WorkflowEnabled", "true");
    }
    // A request not marked as gatewayed gets only the pointer to the portal, not the results.
    page = PageServer.request("GET", "diagnostics.jsp", Collections.singletonMap("X-Portal-Gatewayed", "false"));
    assertTrue(page.body.contains("Open the diagnostics through the portal."), page.body);
  }
}
