package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;

import org.junit.jupiter.api.Test;

/** Folder workflow settings (workflow.jsp) against the workflow stand-in's definitions. */
class WorkflowPagesTest
{
  private static final String SINGLE_REVIEW = "5d0c7a52-3f0e-4b8e-9a61-0c2f4e7d9b13";

  static Folder folder(Folder parent, String name) throws Exception
  {
    Folder folder = parent.getSite().createFolder();
    folder.setContainer(parent);
    folder.setName(name);
    folder.save();
    folder.cancel();
    return folder;
  }

  @Test
  void definitionChosenForAFolderIsSavedAndInheritedBelowIt() throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    Folder sub = folder(folder(site.getRootFolder(), "workflow" + System.nanoTime()), "sub");
    Folder leaf = folder(sub, "leaf");

    PageServer.Page page = PageServer.get("workflow.jsp", "fid", sub.getUniqueId().uniqueString());
    assertTrue(page.body.contains("name=\"inheritWorkflow\" checked"), page.body);
    String cid = page.field("cid");
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "103");
    assertNotNull(page.find("(name=\"pdid\")"), page.body);
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "101", "pdid", "no-such-definition");
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "101", "pdid", SINGLE_REVIEW);
    assertEquals("Single review", page.find("id=\"definition\">([^<]*)<"), page.body);
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "100", "wfp", "on");
    assertTrue(page.body.contains("class=\"closed\""), page.body);

    sub.refresh();
    assertEquals(SINGLE_REVIEW, site.getWorkflowToolbox().getWorkflowItemTemplate(sub).getExternalId());
    assertEquals(Boolean.FALSE, sub.getKeyedAttribute(AttributeKeys.INHERIT_WORKFLOW));
    assertEquals(Boolean.TRUE, sub.getKeyedAttribute(AttributeKeys.WORKFLOW_PUBLISHABLE));
    page = PageServer.get("workflow.jsp", "fid", leaf.getUniqueId().uniqueString());
    assertEquals("Single review", page.find("id=\"definition\">([^<]*)<"), page.body);
    assertTrue(page.body.contains("name=\"wfp\" checked"), page.body);
  }
}
