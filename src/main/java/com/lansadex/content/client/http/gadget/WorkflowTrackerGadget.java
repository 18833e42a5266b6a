package com.lansadex.content.client.http.gadget;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.client.http.FolderableComparator;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.HttpPage;
import com.lansadex.content.client.http.PortalClient;
import com.lansadex.content.data.FindContentItemsInWorkflowByFolders;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.JSControlsClient;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.PortletContextFactory;
import com.lansadex.util.Operators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The gadget/client for the Workflow Tracker Gadget
 */
public class WorkflowTrackerGadget extends GadgetClient implements JSControlsClient
{
  /** Private gadget c'tor */
  private WorkflowTrackerGadget(Application application, HttpServletRequest theRequest,
      HttpServletResponse theResponse)
  {
    super(application, theRequest, theResponse);

    // Initialize the user preferences.
    // 
    userPrefs.setSortingValues(3, false, 0, false, 0);
  }

  /**
   * Get an instance of the default gadget page object (WorkflowTrackerPage) for this gadget. If no instance
   * was found then create one and cache it in the request in case the call is made in the action handling and
   * update page portions of the client lifecycle. It is guaranteed that the non-NULL object returned is
   * either of the correct type previously constructed and cached or a new instance of the correct type.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return the page object associated with this request for this portal page, never NULL.
   */
  public static WorkflowTrackerPage getWorkflowTrackerPage(HttpServletRequest request, HttpServletResponse response)
  {
    return (WorkflowTrackerPage)GadgetClient.getHttpPage(factory, request, response);
  }  

  /**
   * Load gadget and portlet preferences. This is specialized to load all preferences relative to the portlet.
   * However it would be best to do it in the derived classes.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   */
  protected void loadPreferences(HttpServletRequest request, HttpServletResponse response)
  {
    IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
    userPrefs.loadPortalPrefs(portletContext, session);
    
    // tableControl is assigned by the factory right after construction, so this must not run from
    // the constructor.
    this.tableControl.getJSControl().setLocale(request.getLocale());
  }

  /**
   * maps column index to sort comparator id
   */
  private int getSortId(int columnIndex)
  {
    int sortId = -1;
    // Negative indexes are not guarded here; callers check for >= 0 first. Columns past the table,
    // or mapped to -1, return -1 and log.
    if (columnIndex < SORT_IDS_BY_COLUMN.length)
    {
      sortId = SORT_IDS_BY_COLUMN[columnIndex];
    }  
    if (sortId == -1)
    {
      com.lansadex.content.ContentSystem.err
          .println("com.lansadex.content.client.http.gadget.WorkflowTrackerGadget.getSortId(): Attempted sort by column " + columnIndex + " which has an undefined sort comparator");
    }
    
    return sortId;  
  }
  
  /**
   * Get the list of the list folder items to be displayed in the gadget.
   * 
   * @return the list of folder items, never NULL.
   */
  protected List getSortedItems() throws DataException
  {	
	// Use the column sort id to load and sort the items.
	//
	Comparator c = null;
	
	// get our sort col index
	int sort1Index = userPrefs.getSort1Column();
	int sort1Id;
	// With no valid primary column the comparator stays null and items come back unsorted.
	if (sort1Index >= 0 && (sort1Id = getSortId(sort1Index)) != -1)
    {
    // get the second sort column sort comparator as well
    	int sort2Index = userPrefs.getSort2Column();
    	int sort2Id;
    	// An invalid secondary column falls back to comparator id 1 instead of disabling the sort.
    	if (sort2Index < 0 || (sort2Id = getSortId(sort2Index)) == -1)
    	{
			// fall back to the default secondary sort
    		sort2Id = 1;
    	}
	
		c = new FolderableComparator(getSession(), sort1Id, sort2Id, 
					userPrefs.getSort1Reverse(), userPrefs.getSort2Reverse());
    }
	
	List folders;
	// -1 means all folders in the preferences; any other value selects a single folder by index
	// and throws if it is out of range.
	if (userPrefs.getSelectedViewIndex() == -1)
	{
		folders = userPrefs.getFolders();
	}
	else
	{
		folders = new ArrayList(1);
		folders.add(userPrefs.getFolders().get(userPrefs.getSelectedViewIndex()));
	}
	  
	return getContentItemsInWorkflow(folders, c);
  }
  
  /**
   * Get a list of the content items in a workflow, sorted by the given comparator
   * @param folders a list of folders to get items from
   * @param comparator the comparator used to sort the items, may be null
   * @return a list of the content items in workflow, empty on failure
   */
  public List getContentItemsInWorkflow(List folders, Comparator comparator) 
  {
    try
    {
      FindContentItemsInWorkflowByFolders operator = new FindContentItemsInWorkflowByFolders(folders);
      return Operators.findObjects(operator, null, comparator);
    }
    catch (Throwable t) 
    {
      t.printStackTrace(ContentSystem.err);
      return new ArrayList();
    }
  }

  /**
   * Override to perform custom handling. Gadgets may be hidden/closed and other operations performed.
   * 
   * @param request
   *          the current HTTP request.
   * @param response
   *          the current HTTP response.
   * @return true if successful, false otherwise.
   */
  protected boolean executeActions(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      // Get the specific action. If preferences are enabled then we process
      // the relevant preference actions.
      // 
      switch (HttpClient.getActionId(request))
      {
        // JS table control action
        case 500:
          executeTableActions(request, response);
          return true;

      }
    }
    catch (DataException e)
    {
      e.printStackTrace(ContentSystem.err);

      // The action is finished handling even if we encountered an error.
      //
      return true;
    }

    // Continue performing action handling at the base class. Note that if the
    // base chooses to handle the action then it will define it's own message.
    //
    return super.executeActions(request, response);
  }

  /**
   * Handles an asynchronous table request: apply the action, reload the items with the new state,
   * and return only the updated XML.
   */
  public String executeXMLActions(HttpServletRequest request, HttpServletResponse response, String extra) throws DataException
  {
    executeTableActions(request, response);
    tableControl.initialize(getSortedItems(), userPrefs);
    return tableControl.getUpdateXML();
  }
  
  public static class TableActions 
  { 
    public static final int PREV_BATCH = 150;
    public static final int NEXT_BATCH = 151;
    public static final int SET_SORT_COLUMN = 152;
    public static final int SET_VIEW = 153;
  }
  
  public void executeTableActions(HttpServletRequest request, HttpServletResponse response)
      throws DataException
  {
    // Load the constant preferences that don't change while the table is displayed
    //
    loadPreferences(request, response);
    
    // Get the table action type.
    //
    int taid = PortalClient.getIntParameter(request, "taid");

    switch (taid)
    {
      case TableActions.SET_SORT_COLUMN: 
        int sortCol = HttpClient.getIntParameter(request, "sc");

        // Update the sorting preferences.
        //
        userPrefs.setNewSortColumn(sortCol);

        IPortletContext portletContext = PortletContextFactory.createPortletContext(request, response);
        userPrefs.storeSortPrefs(portletContext);
        break;
        
      case TableActions.NEXT_BATCH:
        // The start row is moved by one batch with no range check here; bounds are left to the
        // control state.
        userPrefs.setStartRow(userPrefs.getStartRow() + userPrefs.getBatchSize());
        break;
        
      case TableActions.PREV_BATCH:
        userPrefs.setStartRow(userPrefs.getStartRow() - userPrefs.getBatchSize());
        break;
        
      case TableActions.SET_VIEW:
        int viewIndex = HttpClient.getIntParameter(request, "vw");
        userPrefs.setSelectedViewIndex(viewIndex);
        // Switching view resets to the first row, because the old offset may exceed the new
        // folder's item count.
        userPrefs.setStartRow(0);
        break;
    }    
  }

  /**
   * Command/Strategy method which updates the page by populating it with all unique data required to render
   * it. Override to handle custom drawing.
   * 
   * @return true if successful, false otherwise.
   */
  protected boolean updatePage()
  {
  	WorkflowTrackerPage page = new WorkflowTrackerPage(this);
    if (!super.updatePage(page))
      return false;
  
  	// Populate page with ui object info
  	//    
    try
    {
      tableControl.initialize(getSortedItems(), userPrefs);
    }
    catch (DataException e)
    {
      e.printStackTrace(ContentSystem.err);
    }
    
    page.xmlInit = tableControl.getInitHTML();
    
    this.page = page;

    return true;
  }

  private WorkflowTrackerTableControlState userPrefs = new WorkflowTrackerTableControlState();
  private WorkflowTrackerTableControl tableControl;  
  // Sort comparator id for each table column, -1 where the column can't be sorted.
  private static int SORT_IDS_BY_COLUMN[] = {
  	0,
  	11,
  	5,
  	9,
  	4,
  	-1,
  };      
  
  /**
   * The gadget factory object creator.
   */
  protected static class WorkflowTrackerGadgetFactory extends GadgetClientFactory
  {  
    /**
     * @see GadgetClient#createGadgetClient(HttpServletRequest, HttpServletResponse)
     */
    public GadgetClient createGadgetClient(HttpServletRequest request, HttpServletResponse response) throws ContentException,
    DataException, DoesNotExistException, ContentSecurityException
    {
      WorkflowTrackerGadget client = new WorkflowTrackerGadget(new Application(getSession(request, response)), request, response);

	  client.tableControl = new WorkflowTrackerTableControl(client, request, response);      
      return client;
    }  
  
    /**
     * @see GadgetClient#createHttpPage(String)
     */
    public HttpPage createHttpPage(String message)
    {
      return new WorkflowTrackerPage(message);
    }
  }
  
  // Define the gadget factory object.
  protected static final WorkflowTrackerGadgetFactory factory = new WorkflowTrackerGadgetFactory();
}
