/*
 * Names the content service roles as string constants, ranging from no access to administrator.
 */
package com.lansadex.content.service.api;

import java.io.Serializable;

public class CSRoleType implements Serializable
{
	/**
	 * These fields are not final, so an assignment anywhere changes the value every reader sees.
	 */
	public static String NOACCESS = "NoAccess";
	public static String SUBMITTER = "Submitter";
	public static String CONTRIBUTOR = "Contributor";
	public static String EDITOR = "Editor";
	public static String PRODUCER = "Producer";
	public static String FOLDER_ADMINISTRATOR = "FolderAdministrator";
	public static String ADMINISTRATOR = "Administrator";
}
