/*
 * Drives a progress bar for a running publish, copy or delete task. The constructor starts the
 * task and picks a status message by task type. Each call to initialize then recomputes the
 * fraction done, shows it as a locale percentage and a bar width, and sets a reload action.
 * Because cntr and pctComplete are fields, the estimated progress for copy and delete tasks
 * advances only when the same instance is initialized again.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.data.CopyTask;
import com.lansadex.content.data.DeleteTask;
import com.lansadex.content.jscomponents.ProgressBar;
import com.lansadex.content.publish.PublishTask;
import com.lansadex.content.util.task.ContentTask;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSVerticalAlignment;

import java.text.NumberFormat;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletProgressBar extends ProgressBar
{
	
	public PortletProgressBar(HttpClient aClient, HttpServletRequest aReq, HttpServletResponse aResp, ContentTask aTask, int aNumTasks) 
	{	
		super(aClient, aReq, aResp, aNumTasks);
		
		task = aTask;
		
		// Creating the bar starts the task, so each new instance launches work.
		task.start();
		
		String processKey = null;
		
		if (aTask instanceof PublishTask){ 			processKey = "CreatePortletPublishStatus"; }
		else if (aTask instanceof CopyTask){		processKey = "CreatePortletCopyStatus"; }
		else if (aTask instanceof DeleteTask){ 		processKey = "ContentGadgetClientDeleteStatus"; } //Package Delete Status
		
		if (processKey != null)
			progressBar.setProgressMessage(StringResource.get(processKey));
	}
		
	public void initialize ()
	{
		boolean isDone = task.isDone();
		int numCompleted = 0;
		if (task instanceof PublishTask)
		{
			Collection results = ((PublishTask)task).getResults();
			numCompleted = results.size();	
			// Publish progress counts real results: 3 results out of 4 tasks gives 0.75.
			pctComplete = (double)numCompleted/(double)numTasks;
		}
		else
		{
			if (isDone)
				pctComplete = (double)1;
			else
			{
				//For Delete and Copy tasks the status bar approaches completion without reaching it, so that the animation always goes forward.
				if (pctComplete >= .45)	
				{
					// From 0.45 on, the value becomes 1/2, then 2/3, 3/4 and so on, closing on 1
					// but never reaching it until the task reports done.
					pctComplete = cntr/(cntr + 1);
					cntr++;
				}
				else
					pctComplete += .05;
			}
		}
		
		NumberFormat pctFormat = NumberFormat.getPercentInstance(StringResource.getContextLocale());
		progressBar.setStatusMessage(pctFormat.format(pctComplete));
		progressBar.setStatusMessagePositioning(JSVerticalAlignment.CENTER);
		// A full bar is 200 wide, so 0.75 gives 150.
		progressBar.setProgressBarWidth((int) (pctComplete*200));
		progressBar.setIsComplete(new Boolean(isDone));	
		if(isDone)
			progressBar.setAfterDrawAction(new JSJavaScriptAction("ProgressBarComplete()"));
		
		// A reload action with no extra parameters is attached on every call, including after
		// completion.
		JSAction reloadAction = actionGenerator.generateAction(null);
		progressBar.setReloadAction(reloadAction);
	}
	
	public ContentTask getTask() {
		return task;
	}
	
	private ContentTask task;
	private double cntr = 1;
	private double pctComplete = 0;
}
