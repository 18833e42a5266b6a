package com.lansadex.content.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.util.task.ContentTask;

/**
 * CopyTask, DeleteTask and WorkflowUpdateTask doing what their mains run after the licence check,
 * on items made for the purpose.
 */
class TasksTest
{
  private static Site site;
  private static Folder root;

  @BeforeAll
  static void open() throws Exception
  {
    site = TestSystem.started();
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    root = site.getRootFolder();
  }

  private static ContentItem item(Folder folder, String name) throws Exception
  {
    ContentItem item = site.getContentItemToolbox().createTextContentItem("text of " + name);
    item.setContainer(folder);
    item.setName(name);
    item.save();
    item.cancel();
    return item;
  }

  /**
   * Only items directly in the root whose names start with the prefix. The delete test relies on
   * no other root item starting with "DELETE".
   */
  private static List rootItems(String prefix) throws Exception
  {
    List items = new ArrayList();
    for (Iterator i = root.getContents(); i.hasNext();) {
      Object item = i.next();
      if (((Nameable)item).getName().startsWith(prefix)) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * start() returns before the work ends. This polls every 20 ms with no limit, so a task that
   * never finishes hangs the test.
   */
  private static void run(ContentTask task) throws Exception
  {
    task.start();
    while (!task.isDone()) {
      Thread.sleep(20);
    }
  }

  @Test
  void copyTaskCopiesItemsIntoTheFolder() throws Exception
  {
    Folder container = site.createFolder();
    container.setContainer(root);
    container.setName("copy target");
    container.save();
    container.cancel();
    List items = new ArrayList();
    items.add(item(root, "copied 1"));
    items.add(item(root, "copied 2"));
    CopyTask task = new CopyTask(items, container);
    run(task);
    assertNull(task.getException());
    List names = new ArrayList();
    for (Iterator i = container.getContents(); i.hasNext();) {
      names.add(((Nameable)i.next()).getName());
    }
    // Sorted, so the comparison does not depend on the order getContents returns.
    names.sort(null);
    assertEquals(List.of("copied 1", "copied 2"), names);
  }

  @Test
  void deleteTaskDeletesTheRootItemsNamedDelete() throws Exception
  {
    item(root, "DELETE 1");
    item(root, "DELETE 2");
    List items = rootItems("DELETE");
    DeleteTask task = new DeleteTask(items, false);
    run(task);
    for (Iterator i = task.getResults().iterator(); i.hasNext();) {
      DeleteTask.Result result = (DeleteTask.Result)i.next();
      assertNull(result.exception, result.toString());
      assertThrows(DataItemIdNotFoundException.class, () -> site.getUniqueObject(((Unique)result.item).getUniqueId()));
    }
    // Exactly the two items made here, so nothing else in the root may start with "DELETE".
    assertEquals(2, task.getResults().size());
    assertTrue(rootItems("DELETE").isEmpty());
  }

  @Test
  void workflowUpdateTaskUpdatesItemsInWorkflow() throws Exception
  {
    Folder folder = site.createFolder();
    folder.setContainer(root);
    folder.setName("workflow");
    folder.save();
    folder.cancel();
    WorkflowToolbox workflow = site.getWorkflowToolbox();
    // The template and the workflow item use the same id string, so the item is in workflow before
    // the task runs.
    WorkflowItemTemplate template = workflow.createWorkflowItemTemplate(folder, "b3eba035-716f-49df-b469-fc54da7f6efc");
    template.save();
    template.cancel();
    ContentItem item = item(folder, "UPDATEWF item");
    WorkflowItem started = workflow.createWorkflowItem(item, "b3eba035-716f-49df-b469-fc54da7f6efc", "review", null, 1, null, null, null, null);
    started.save();
    started.cancel();
    WorkflowUpdateTask task = new WorkflowUpdateTask(List.of(item));
    run(task);
    WorkflowUpdateTask.Result result = (WorkflowUpdateTask.Result)task.getResults().iterator().next();
    assertNull(result.exception, result.toString());
    // The update keeps the same workflow item.
    assertEquals(started.getUniqueId(), workflow.getWorkflowItem(item, true).getUniqueId());
  }
}
