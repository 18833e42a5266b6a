/*
 * Holds the view data for one rendering of the Navigator screen: working folder identity, display
 * text, folder and item lists, search and preview data, permission flags, paging and sort
 * settings. The fields are package-private with defaults, so code in this package fills them after
 * one of the two constructors runs, and the public getters only read them. The two list fields are
 * turned into script text on demand: each element is cast to its UI item type and appends its own
 * function text to a shared buffer, so the lists must hold only those types.
 */
package com.lansadex.content.client.http;

import java.util.Iterator;
import java.util.List;

/**
 * Used to render the Navigator screen. Provides accessors for the view-specific values of the Navigator.
 * A page is a view of a client at a particular instance in time.
 */
public class NavigatorPage extends PortalPage {

  // identity of working folder
  String rootFolderId = "";
  public String getRootFolderId() { return rootFolderId; }
  String workingFolderId = "";
  public String getWorkingFolderId() { return workingFolderId; }

  // data necessary for security verification at time of rendering
  int workingFolderRoleId = -1;
  /**
   * Returns -1, the field's starting value, when no role id has been stored.
   */
  public int getWorkingFolderRoleId() { return workingFolderRoleId; }

  // display data
  String workingFolderName = "";
  public String getWorkingFolderName() { return workingFolderName; }
  int workingFolderLevel = 0;
  public int getWorkingFolderLevel() { return workingFolderLevel; }
  String workingPath = "";
  public String getWorkingPath() { return workingPath; }
  /**
   * Stays null until assigned; the script getter turns that null into an empty string, while
   * getUiFolderList hands the null back as is.
   */
  List folderList = null;
  boolean isTruncatedFolderList = false;
  public boolean isTruncatedTreeFolderList() { return isTruncatedFolderList; }
  /**
   * Builds script text by casting each folder entry to TreeFolderUiItem and letting it append its
   * function; an element of any other type throws ClassCastException, and unlike the item list no
   * newline separates entries.
   */
  public String getJavaScriptFolderList()
  { 
    if (folderList==null) return "";
    Iterator iter = folderList.iterator();
    // Initial capacity assumes about 50 characters per entry, so 10 folders reserve 500; the
    // buffer still grows if entries are longer.
    StringBuffer sb = new StringBuffer(folderList.size()*50);
    while (iter.hasNext()) 
    {
      ((NavigatorUiHelper.TreeFolderUiItem)iter.next()).addJsFunction(sb);
    }
    return sb.toString();
  }
  public List getUiFolderList()
  { 
    return folderList;
  }
  String homeDirectoryId = "";
  public String getHomeDirectoryId() { return homeDirectoryId; }
  String quickLinkJS = "";
  public String getAddQuickLinks() { return quickLinkJS; }

  // whether the user may perform versioning actions on the current page
  boolean versioningEnabled = false;
  public boolean isVersioningEnabled() { return versioningEnabled; }

  // whether the user may perform workflow actions on the current page
  boolean workflowEnabled = true;
  public boolean isWorkflowEnabled() { return workflowEnabled; }

  // data for targeting specific items
  List itemList = null;
  public String getJavaScriptItemList()
  { 
    // Same walk as the folder list, but each FolderableUiItem's text is followed by a newline, so
    // 3 items give 3 lines.
    if (itemList==null) return "";
    Iterator iter = itemList.iterator();
    StringBuffer sb = new StringBuffer(itemList.size()*50);
    while (iter.hasNext()) 
    {
      ((NavigatorUiHelper.FolderableUiItem)iter.next()).addJsFunction(sb);
      sb.append("\n");
    }
    return sb.toString();
  }
  public List getUiItemList()
  { 
    return itemList;
  }
  String addUsers = "";
  public String getAddUsers() { return addUsers; }
  String addRoles = "";
  public String getAddRoles() { return addRoles; }
  String addSearchContainers = "";
  public String getAddSearchContainers() { return addSearchContainers; }
  String addWorkflowStages = "";
  public String getAddWorkflowStages() { return addWorkflowStages; }
  
  // search
  boolean searching = false;
  public boolean isSearch() { return searching; }
  String searchAccountName = "";
  public String getSearchAccountName() { return searchAccountName; }
  boolean searchAccountIsGroup = false;
  public boolean searchAccountIsGroup() { return searchAccountIsGroup; }
  String loadCommand = "";
  public String getLoadCommand() { return loadCommand; }
  
  // preview
  String previewUrl = null;
  /**
   * Returns null rather than an empty string when no preview was set; previewList behaves the same
   * way.
   */
  public String getPreviewUrl() { return previewUrl; }
  String previewList = null;
  public String getPreviewList() { return previewList; }
  
  // security specific data
  boolean permitTemplates = true;
  /**
   * Every permit flag starts true, so an action stays allowed unless code in this package clears
   * its flag.
   */
  public boolean permitTemplates() { return permitTemplates; }
  boolean permitDefinitions = true;
  public boolean permitDefinitions() { return permitDefinitions; }
  boolean permitFolders = true;
  public boolean permitFolders() { return permitFolders; }
  boolean permitPublishing = true;
  public boolean permitPublishing() { return permitPublishing; }
  boolean permitContent = true;
  public boolean permitContent() { return permitContent; }
  boolean permitPreview = true;
  public boolean permitPreview() { return permitPreview; }
  String userName = "";
  public String getUserName() { return userName; }
  String userId = "";
  public String getUserId() { return userId; }
  
  /**
   * Paging and sort values read as zero until assigned.
   */
  int pagingIndex = 0;
  public int getPagingIndex() { return pagingIndex; }
  int pagingSize = 0;
  public int getPagingSize() { return pagingSize; }
  int pagingLastIndex = 0;
  public int getPagingLastIndex() { return pagingLastIndex; }
  
  int sortColumn1 = 0;
  public int getSortColumn1() { return sortColumn1; }
  int sortColumn2 = 0;
  public int getSortColumn2() { return sortColumn2; }
  boolean sortReversePrimary = false;
  public boolean getSortReversePrimary() { return sortReversePrimary; }
  boolean sortReverseSecondary = false;
  public boolean getSortReverseSecondary() { return sortReverseSecondary; }
  /**
   * Starts with the same showCategory value that NavigatorPrefs uses as its default.
   */
  int showCategory = 0xFFFFFF;
  public int getShowCategory() { return showCategory; }

  public String toString()
  {
    // Covers only a subset of fields for debugging; paging, sort, search, user and permitContent
    // values are left out.
    return 
      ("NavigatorPage {\r\n" +
      "super="+super.toString()+",\r\n"+
      "\t"+"workingFolderId="+workingFolderId+",\r\n"+
      "\t"+"workingFolderName="+workingFolderName+",\r\n"+
      "\t"+"workingFolderLevel="+workingFolderLevel+",\r\n"+
      "\t"+"workingPath="+workingPath+",\r\n"+
      "\t"+"folderList="+folderList+",\r\n"+
      "\t"+"previewUrl="+previewUrl+",\r\n"+
      "\t"+"itemList="+itemList+",\r\n"+
      "\t"+"permitTemplates="+permitTemplates+",\r\n"+
      "\t"+"permitDefinitions="+permitDefinitions+",\r\n"+
      "\t"+"permitFolders="+permitFolders+
      "permitPublishing="+permitPublishing+
      "permitPreview="+permitPreview+" }");
  }

  /**
   * Builds a page carrying only a message; every field here keeps its default.
   */
  NavigatorPage(String message) {
    super(message);
  }
  NavigatorPage(NavigatorClient client) {
    // The superclass reads from the given client, but the fields in this class still hold their
    // defaults until assigned.
    super(client);
  }
}
