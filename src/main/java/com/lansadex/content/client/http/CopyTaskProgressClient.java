/*
 * Shows the progress of copying a set of nameable items into a target folder as a single-row
 * table. The nested factory reads the items and the folder id "fid" from the request and builds
 * the client. The client's constructor creates and starts a CopyTask, and the factory then marks
 * the client as a copy task. Each updatePage call builds a new page with a description naming the
 * folder and one row that joins all item names. That row shows a pending status, or the task's
 * result once it is done.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Session;
import com.lansadex.content.data.CopyTask;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides a means for the application to view the progress
 * of a copy operation in the UI.
 */
public class CopyTaskProgressClient extends TaskProgressClient {

	///////////////////////////////////////////////////////////////////
	// Constructors


	/**
	 * Constructor
	 *
	 * @param app	The Application for the current session.
	 * @param items	A Collection of content items, and possibly other Nameable objects,
	 * 				to be copied.
	 * @param folder The target folder for the copy operation.
	 * @exception	ContentException
	 *					Error creating the copy task or permission denied.
	 */
	private CopyTaskProgressClient(Application app, Collection items, Folder folder)
		throws ContentException {
		super(app, new CopyTask(items, folder), items);
		this.folder = folder;
		// The task starts only after folder is assigned, because updatePage reads folder to build
		// the description.
		task.start();
	}


	/**
	 * Updates the page object to be displayed in the UI.
	 *
	 * @return <CODE>false</CODE> if the base page update failed, otherwise <CODE>true</CODE>.
	 */
	protected boolean updatePage() {
		TaskProgressPage page = new TaskProgressPage(this);

		// On failure this returns false without replacing the current page.
		if (!super.updatePage(page)) {
			return false;
		}

		try {
			page.taskDescription = new StringBuffer()
					.append(StringResource.get("CopyTaskProgressDescription", folder.getName()))
					.append("  ")
					.append(StringResource.get("TaskProgressDescription"))
					.toString();

			CopyTaskItemUiObject uiItem = new CopyTaskItemUiObject();

			// A done task is reported through its stored exception, so success and failure both go
			// through getTaskExceptionResult.
			if (!task.isDone()) {
				uiItem.status = StringResource.get("TaskProgressItemPending");
			} else {
				uiItem.status = getTaskExceptionResult(((CopyTask)task).getException());
			}
			// The status is escaped here, once for both branches, so getHtml appends it unchanged.
			uiItem.status = HtmlText.escape(uiItem.status);

			// Every item shares one row; for example, items "a" and "b" add "a, b" to the row
			// name.
			Iterator itemIter = items.iterator();
			while (itemIter.hasNext()) {
				Nameable item = (Nameable)itemIter.next();
				uiItem.name += item.getName();
				if (itemIter.hasNext()) {
					uiItem.name += ", ";
				}
			}

			page.taskItems = new ArrayList(1);
			page.taskItems.add(uiItem);
		} catch (DataException e) {
			// A DataException is logged only, and the page is still assigned and true returned, so
			// the page may lack a description or row.
			ContentSystem.err.println(
				"CopyTaskProgressClient.updatePage(): Error obtaining item information"
			);
			e.printStackTrace(ContentSystem.err);
		}

		this.page = page;

		return true;
	}


	protected static class CopyTaskProgressFactory extends TaskProgressClient.TaskProgressFactory {

		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
			throws ContentException, DataException,DoesNotExistException, ContentSecurityException {

			Session session = getSession(request, response);
			Site site = session.getSite();

			Collection itemColl = TaskProgressClient.TaskProgressFactory.getTaskItems(session, request);

			String folderId = HttpClient.getParameter(request, "fid");

			// The id is resolved through the site and cast, so it must identify a Folder.
			Folder folder = (Folder)site.getUniqueObject(site.makeUniqueId(folderId));

			// The constructor has already started the copy before autoClose and taskType are set.
			CopyTaskProgressClient client = new CopyTaskProgressClient(new Application(session), itemColl, folder);
			client.autoClose = TaskProgressClient.isAutoClose(request, response);
			client.taskType = TaskProgressClient.COPY_TASK;
			return client;
		}

	}


	public static class CopyTaskItemUiObject extends TaskProgressClient.TaskItemUiObject {

		public String getHtml(int row) {
			StringBuffer htmlBuf = new StringBuffer(1024);

			// Even rows (0, 2, …) get listItemTwoBg and odd rows get listItemOneBg.
			String shadeClass = row % 2 == 0 ? "listItemTwoBg" : "listItemOneBg";
			htmlBuf.append("<tr class='").append(shadeClass).append("'>");
			htmlBuf.append("<td height='20' class='listText' width='60%'>");
			// The name is escaped at render time, whereas status was escaped in updatePage.
			htmlBuf.append(HtmlText.escape(name)).append("</td>");

			htmlBuf.append("<td height='20' class='listText' align='left' width='40%'>");
			htmlBuf.append(status);
			htmlBuf.append("</td>");

			htmlBuf.append("</tr>");

			return(htmlBuf.toString());
		}
	}


	///////////////////////////////////////////////////////////////////
	// Data Members

	private Folder folder = null;


	protected static final CopyTaskProgressFactory factory = new CopyTaskProgressFactory();



}
