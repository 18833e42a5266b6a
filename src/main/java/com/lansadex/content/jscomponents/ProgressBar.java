/*
 * Wraps a JSProgressBar as a base for progress displays, giving it a fixed object name, container
 * div and 200-wide container, and recording the task count the caller passes; subclasses supply
 * initialize.
 */
package com.lansadex.content.jscomponents;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.jscontrols.progress.JSProgressBar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ProgressBar extends JSControlsBase {
	
	public static final String PROGRESS_BAR_OBJECT_NAME 	= "ptProgressBar";
	public static final String PROGRESS_BAR_DIV_ID 			= "ptProgressBarDiv";
	public static final int PROGRESS_BAR_CONTAINER_WIDTH  = 200;
	public JSProgressBar progressBar;
	
	public int numTasks = 0;
	
	public ProgressBar (HttpClient client, HttpServletRequest request, HttpServletResponse response, int numTasks) {
		
		super (new JSProgressBar(), client, request, response);
		
		// This cast always succeeds because the constructor passes a new JSProgressBar to super.
		progressBar = (JSProgressBar) jscontrol;
		this.numTasks = numTasks;
		
		// Set some default values
		progressBar.setObjName(PROGRESS_BAR_OBJECT_NAME);
		progressBar.setContainer(PROGRESS_BAR_DIV_ID);
		progressBar.setProgressBarContainerWidth(PROGRESS_BAR_CONTAINER_WIDTH);
	}
	
	abstract public void initialize();

}
