/*
 * Holds the portal-specific values of a rendered page, which PortalClient.getHttpPage writes
 * directly into its package-private fields, and offers static helpers for browser detection and
 * small HTML fragments. Error pages built from a message keep the field defaults: empty strings,
 * with null locale and activity rights.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.StringResource;
import com.lansadex.util.http.BrowserInfo;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class PortalPage extends HttpPage
{
	public static boolean isIE (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		return (b.getBrowserName()).equals("MSIE");
	}

	/**
	 * Each version helper parses the user agent again with a new BrowserInfo and returns -1 when
	 * the browser name does not match exactly.
	 */
	public static double getIEVersion (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		if((b.getBrowserName()).equals("MSIE"))
		  return b.getBrowserVersion();
		else return -1;
	}

	public static boolean isFirefox (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		return (b.getBrowserName()).equals("Firefox");
	}

	public static double getFirefoxVersion (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		if((b.getBrowserName()).equals("Firefox"))
		  return b.getBrowserVersion();
		else return -1;
	}
	
	public static boolean isMozilla (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		return (b.getBrowserName()).equals("Mozilla");
	}
	
	public static double getMozillaVersion (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		if((b.getBrowserName()).equals("Mozilla"))
		  return b.getBrowserVersion();
		else return -1;
	}

	public static boolean isNetscape (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		return (b.getBrowserName()).equals("Netscape");
	}

	public static double getNetscapeVersion (String userAgent)
	{
		BrowserInfo b = new BrowserInfo(userAgent);
		if((b.getBrowserName()).equals("Netscape"))
		  return b.getBrowserVersion();
		else return -1;
	}

	public PortalPage(String errorMessage) { super(errorMessage); }

	public PortalPage(HttpClient client)
	{
		super(client);
	}

	public String getImageServerUri() { return imageServerUri; }
	
	public String getPortalImageServerUri() { return portalImageServerUri; }
	
	public String getWorkflowImageServerUri() { return workflowImageServerUri; }
		
	public String getJavascriptUri() { return javascriptUri; }

	public String getStylesheetUri() { return stylesheetUri; }
	
	public String getHelpUrl() { return helpUrl; }
		
	/** Get the file using the browser */
	public static String getHelpJSFile (HttpServletRequest httpRequest)
	{
	  // Only a browser reported as MSIE gets PT_Help.js; every other browser gets PT_HelpNS.js.
	  if(PortalPage.isIE(httpRequest.getHeader("User-Agent")))
	    return "PT_Help.js";
	  else return "PT_HelpNS.js";
	}
	
	/** Render the help link */
	public String getHelpLinkHtml(String id)
	{
	  // Uses the shared portal images URL, so icon_help.gif is loaded from the portal's img
	  // folder.
	  return PortalPage.getHelpLinkHtml(id, helpUrl, portalImageServerUri);
	}
	
	/** Render the help link */
	public static String getHelpLinkHtml (String id, String helpUrl, String imageServerUrl)
	{
		// The onClick passes id and helpUrl to PT_Help_LaunchHelp inside single-quoted script
		// strings and returns false, so the # link does not navigate. imageServerUrl must end with
		// a slash because the icon file name is appended to it directly.
		StringBuffer s = new StringBuffer(200);
		s.append("<a href='#' onClick=\"");
		s.append("PT_Help_LaunchHelp('").append(id).append("',");
		s.append("'").append(helpUrl).append("');");
		s.append(" return false;\">");
		s.append("<img src='").append(imageServerUrl).append("icon_help.gif' border='0' align='absmiddle' alt='")
                .append(StringResource.get("Help")).append("'>");
		s.append("</a>&nbsp;");
		return s.toString();
	}

	/** Get the workflow portlet URL */
  public String getWorkflowPortletUri() { return workflowPortletUri; }

  /** Get the jsutil script includes */
  public String getJSUtilIncludes() { return jsUtilIncludes; }
  
  public Locale getLocale() { return locale; }
  
  public boolean hasActivityRight(String sActivityName) {
      // Matching uses List.contains, so names must be exactly equal; a page whose rights were
      // never filled, such as an error page, has none.
      return (null != activityRights && activityRights.contains(sActivityName));
  }
  
  public List getActivityRights() {
      return activityRights;
  }

	// member variables ****************************************
		java.lang.String imageServerUri = "";
		java.lang.String portalImageServerUri = "";
		java.lang.String stylesheetUri = "";
		java.lang.String helpUrl = "";
		java.lang.String jsUtilIncludes = "";
		java.util.Locale locale = null;
		java.lang.String workflowImageServerUri = "";
		java.lang.String workflowPortletUri = "";
		java.lang.String javascriptUri = "";
		List activityRights = null;
  
	  /** Shorten the name displayed when it is too long */
	  public static String getShortName (String origName, int len) {
	    // When origName is longer than len, the first len minus three characters are kept and
	    // followed by an ellipsis, with the full escaped name as a tooltip. For example, Quarterly
	    // report with len 10 gives a span showing Quarter... and titled Quarterly report. In that
	    // case len must be at least 3 for substring to succeed; a null name gives an empty span.
	    String encName = (origName != null) ? HtmlText.escape(origName) : "";
	    
	    if (origName != null && origName.length() > len)
	      return "<span title='" + encName + "'>"
	          + HtmlText.escape(origName.substring(0, len - 3)) + "...</span>";
	    else
	      return "<span>" + encName + "</span>";
	  }

}
