package com.lansadex.content.client.http;

/**
 * Client page for displaying the Web Folder page.
 *
 */
public class WebFolderPage extends PortalPage {

    //--------------------------------------------------------
    // Constructors
    //--------------------------------------------------------

	WebFolderPage(String message) {
		 super(message);
	 }

	 //--------------------------------------------------------
	 // Public methods
	 //--------------------------------------------------------

	 /**
	  * @return The location of the WebFolder page.
	  */
	 public String getWebFolderLocation() {
		// Empty string unless the client filled it in from the factory.
		return this.webFolderLocation;
	 }

	 /**
	  * Login name of the session user, copied in by WebFolderClient.updatePage.
	  */
	 public String getWebFolderUserName() {
		return this.loginUserName;
	 }

	 //--------------------------------------------------------
	 // Data
	 //--------------------------------------------------------

	 String webFolderLocation = "";
	 String loginUserName = "";

}
