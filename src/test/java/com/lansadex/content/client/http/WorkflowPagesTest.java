package com.lansadex.content.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.SiteJobTest;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataPublishDeniedWorkflowException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.hydrogen.util.LongValue;
import com.lansadex.hydrogen.util.StringValue;
import com.lansadex.workflow.enactment.ProcessData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Folder workflow settings and workflow instances (workflow.jsp, createWorkflowInstance.jsp) against the workflow stand-in. */
class WorkflowPagesTest
{
  private static final String SINGLE_REVIEW = "5d0c7a52-3f0e-4b8e-9a61-0c2f4e7d9b13";
  static final String REVIEW_AND_PUBLISH = "b3eba035-716f-49df-b469-fc54da7f6efc";

  /**
   * The new folder is saved and then cancelled. A caller that changes it again, as publishedType
   * does, calls edit() first.
   */
  static Folder folder(Folder parent, String name) throws Exception
  {
    Folder folder = parent.getSite().createFolder();
    folder.setContainer(parent);
    folder.setName(name);
    folder.save();
    folder.cancel();
    return folder;
  }

  /** A new folder below the root whose items go to the definition's workflow, the administrator acting. */
  static Folder workflowFolder(String name, String definition) throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    // The current user is shared site state that another test may have changed, so it is set on
    // every call.
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    Folder folder = folder(site.getRootFolder(), name + System.nanoTime());
    WorkflowItemTemplate template = site.getWorkflowToolbox().createWorkflowItemTemplate(folder, definition);
    template.save();
    template.cancel();
    return folder;
  }

  /** The portal connector takes its gateway address from the first request that brings the portal's return URI. */
  static void gateway() throws Exception
  {
    // The connector keeps the address from the first such request, so calling this again changes
    // nothing.
    PageServer.request("GET", "webFolder.jsp", Collections.singletonMap("X-Portal-Return-URI",
        "http://127.0.0.1:8080/portal/server.pt/gateway/PTARGS_0_1_2_0_0_43/"));
  }

  @Test
  void definitionChosenForAFolderIsSavedAndInheritedBelowIt() throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    // The definition is set on sub, which sits under a fresh parent. leaf below it shows the
    // inheritance.
    Folder sub = folder(folder(site.getRootFolder(), "workflow" + System.nanoTime()), "sub");
    Folder leaf = folder(sub, "leaf");

    PageServer.Page page = PageServer.get("workflow.jsp", "fid", sub.getUniqueId().uniqueString());
    // A new folder inherits its workflow setting by default.
    assertTrue(page.body.contains("name=\"inheritWorkflow\" checked"), page.body);
    String cid = page.field("cid");
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "103");
    assertNotNull(page.find("(name=\"pdid\")"), page.body);
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "101", "pdid", "no-such-definition");
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
    page = PageServer.post("workflow.jsp", "cid", cid, "aid", "101", "pdid", SINGLE_REVIEW);
    assertEquals("Single review", page.find("id=\"definition\">([^<]*)<"), page.body);
    // wfp=on is stored as WORKFLOW_PUBLISHABLE. Choosing a definition turns INHERIT_WORKFLOW off,
    // as asserted below.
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

  @Test
  void itemsAreSubmittedToTheFoldersWorkflow() throws Exception
  {
    Site site = TestSystem.site();
    Folder folder = workflowFolder("submit", SINGLE_REVIEW);
    ContentType type = SiteJobTest.type(folder, "Memo");
    ContentItem first = SiteJobTest.item(folder, type, "First memo");
    ContentItem second = SiteJobTest.item(folder, type, "Second memo");
    // This folder has no workflow template, so the page reports a message for its item.
    ContentItem outside = SiteJobTest.item(folder(site.getRootFolder(), "noWorkflow" + System.nanoTime()), type, "Loose memo");

    PageServer.Page page = PageServer.get("createWorkflowInstance.jsp", "ciid", outside.getUniqueId().uniqueString());
    assertEquals("1", page.find("class=\"message type(\\d)\""), page.body);
    // The pages that show activities and assignees need the gateway address.
    gateway();
    page = PageServer.get("createWorkflowInstance.jsp", "ciid", first.getUniqueId().uniqueString());
    assertEquals("Review", page.find("id=\"activity\">([^<]*)<"), page.body);
    String cid = page.field("cid");
    page = PageServer.post("createWorkflowInstance.jsp", "cid", cid, "aid", "101",
        "ciids", first.getUniqueId().uniqueString() + ";" + second.getUniqueId().uniqueString());
    assertEquals("First memo, Second memo", page.find("id=\"items\">([^<]*)<"), page.body);
    page = PageServer.post("createWorkflowInstance.jsp", "cid", cid, "aid", "102", "snaid", "1", "snacid", "1", "snan", "Administrator");
    assertEquals("Administrator", page.find("id=\"nextAssignee\">([^<]*)<"), page.body);
    page = PageServer.post("createWorkflowInstance.jsp", "cid", cid, "aid", "100", "subject", "Please review",
        "comments", "Two memos", "priority", "2");
    // The progress page is polled for at most 50 × 100 ms, about 5 seconds, before the closing
    // post.
    for (int i = 0; i < 50 && !page.body.contains("ProgressBarComplete();"); i++) {
      Thread.sleep(100);
      page = PageServer.get("createWorkflowInstance.jsp", "cid", cid);
    }
    page = PageServer.post("createWorkflowInstance.jsp", "cid", cid, "aid", "103");
    assertTrue(page.body.contains("class=\"closed\""), page.body);

    WorkflowItem workflow = site.getWorkflowToolbox().getWorkflowItem(first, true);
    assertEquals("Review", workflow.getStage().getName());
    workflow.edit();
    workflow.cancel();
    ProcessData context = new WorkflowServerApi(site).getWfProcess(workflow.getExternalId().toString()).getContext();
    assertEquals("Two memos", ((StringValue) context.get("wfs-notes")).getString());
    // The priority was posted as the text "2" and is stored as a long.
    assertEquals(2, ((LongValue) context.get("wfs-priority")).getLong());

  }

  /** The item editor submits a checked-out item to its folder's workflow, approves it to the next stage, and approves the last, which completes it. */
  @Test
  void itemEditorSubmitsAndApproves() throws Exception
  {
    Site site = TestSystem.site();
    Folder folder = workflowFolder("editorSubmit", REVIEW_AND_PUBLISH);
    ContentItem item = SiteJobTest.item(folder, SiteJobTest.type(folder, "Letter"), "Letter");
    List<String> stages = new ArrayList<>();
    // Each pass checks the item out again in a new editor, because each action closes the window.
    // The button's action number is read from its label. After the last approval getWorkflowItem
    // returns null, which is recorded as "complete".
    for (String button : new String[] { "Submit to workflow", "Approve", "Approve" }) {
      PageServer.Page page = PageServer.get("ciEditor.jsp", "ciid", item.getUniqueId().uniqueString(), "checkout", "true");
      page = PageServer.post("ciEditor.jsp", "cid", page.field("cid"), "aid", page.find("value=\"(\\d+)\">" + button + "<"));
      assertTrue(page.body.contains("window.close()"), page.body);
      WorkflowItem workflow = site.getWorkflowToolbox().getWorkflowItem(item, true);
      stages.add(workflow == null ? "complete" : workflow.getStage().getName());
    }
    assertEquals(List.of("Review", "Publish", "complete"), stages);
  }

  /** The rules the workflow pages rest on: approval moves on, rejection goes back, a group's stage is claimed, the last approval ends it. */
  @Test
  void workflowStateChangesFollowTheDefinitionAndOnlyItsPublishableStageMayPublish() throws Exception
  {
    PageServer.start();
    Site site = TestSystem.site();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    Folder folder = folder(site.getRootFolder(), "states" + System.nanoTime());
    ContentItem item = SiteJobTest.item(folder, SiteJobTest.type(folder, "Report"), "Report");
    WorkflowItem workflow = site.getWorkflowToolbox().createWorkflowItem(item, REVIEW_AND_PUBLISH, "Report", null, 1, null, null, null, null);
    workflow.save();
    assertEquals("Review", workflow.getStage().getName());
    // In the Review stage, publishing is denied.
    assertThrows(DataPublishDeniedWorkflowException.class, () -> site.getWorkflowToolbox().checkWorkflowPublishPermission(item));

    workflow.approve("fine");
    assertEquals("Publish", workflow.getStage().getName());
    workflow.reject("not yet");
    assertEquals("Review", workflow.getStage().getName());
    workflow.approve("fine now");
    // The Publish stage is claimed before it is saved. After that, the permission check below
    // passes without throwing.
    workflow.claim();
    workflow.save();
    workflow.cancel();
    site.getWorkflowToolbox().checkWorkflowPublishPermission(item);

    // The workflow was cancelled above, so it is loaded again and put into edit mode before the
    // last approval.
    workflow = site.getWorkflowToolbox().getWorkflowItem(item, true);
    workflow.edit();
    workflow.approve("published");
    assertTrue(workflow.isComplete());
    assertNull(site.getWorkflowToolbox().getWorkflowItem(item, true));
  }
}
