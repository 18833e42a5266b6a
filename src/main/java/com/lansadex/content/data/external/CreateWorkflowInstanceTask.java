/*
 * Runs as a content task that creates a workflow item for a content item through the site's
 * workflow toolbox, saves it, then cancels it. The outcome is recorded in a Result. Any throwable
 * is caught and stored rather than propagated, so callers read getResult after the task has run to
 * learn whether it failed. Before execute has run, getResult returns null.
 */
package com.lansadex.content.data.external;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowToolbox;
import com.lansadex.content.util.task.ContentTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CreateWorkflowInstanceTask extends ContentTask
{
	/**
	 * Null until execute finishes, then holds either the workflow or the caught throwable.
	 */
	private Result result;
	private Site site;
	private ContentItem contentItem;
	private Date dueDate;
	private Account nextAssignee;
	private String processDefinitionId;
	private String subject;
	private int priority;
	private String comments;
	private String notificationURL;
	private String notificationPreviewURL;
	
	public static class Result
	{
		public WorkflowItem workflow = null;
		public Throwable exception = null;
		
		public Result(WorkflowItem workflow, Throwable exception)
		{
			this.exception = exception;
			this.workflow = workflow;
		}
		
		/**
		 * Describes only the exception: "exception=null" on success, otherwise its stack trace.
		 * The workflow is not printed.
		 */
		public String toString()
		{
			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);
			
			if (exception == null)
			{
				printer.print("exception=null");
			} 
			else
			{
				printer.println("exception:");
				exception.printStackTrace(printer);
			}
			printer.flush();
			
			return writer.toString();
		}
	}
	
	public CreateWorkflowInstanceTask(
			Site site, 
			ContentItem item, 
			Date dueDate, 
			Account nextAssignee, 
			String processDefinitionId,
			String subject, 
			int priority,
			String comments,
			String notificationURL,
			String notificationPreviewURL
			)
	{
		this.site = site;
		this.contentItem = item;
		this.dueDate = dueDate;
		this.nextAssignee = nextAssignee;
		this.processDefinitionId = processDefinitionId;
		this.subject = subject;
		this.priority = priority;
		this.comments = comments;
		this.notificationURL = notificationURL;
		this.notificationPreviewURL = notificationPreviewURL;
	}

	public synchronized Result getResult()
	{
		return result;
	}
	
	protected void execute()
	{
		WorkflowItem workflow = null;

		try
		{
			WorkflowToolbox wfToolbox = site.getWorkflowToolbox();
		
			workflow = wfToolbox.createWorkflowItem(contentItem,
						processDefinitionId,
						subject,
						dueDate,
						priority,
						comments,
						notificationURL,
						notificationPreviewURL,
						nextAssignee);
		
			// Save comes before cancel, so a failure in cancel still leaves a saved workflow
			// referenced in the Result.
			workflow.save();
			workflow.cancel();
			
			result = new Result(workflow, null);
		} 
		catch (Throwable t)
		{
			// Keeps whatever workflow was created before the failure. It is null if the toolbox
			// call itself threw.
			result = new Result(workflow, t);
		}
	}

}
