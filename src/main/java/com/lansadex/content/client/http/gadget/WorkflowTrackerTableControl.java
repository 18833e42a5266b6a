package com.lansadex.content.client.http.gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalPage;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.TableControl;
import com.lansadex.content.jscomponents.TableControlState;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.menu.JSMenuItem;
import com.lansadex.jscontrols.menu.JSSelectMenu;
import com.lansadex.jscontrols.menu.JSSimpleMenuItem;
import com.lansadex.jscontrols.paginator.JSPaginator;
import com.lansadex.jscontrols.table.JSColumn;
import com.lansadex.jscontrols.table.JSColumnValue;
import com.lansadex.jscontrols.table.JSImageColumnValue;
import com.lansadex.jscontrols.table.JSRow;
import com.lansadex.jscontrols.table.JSRowSortDirection;
import com.lansadex.jscontrols.table.JSRowType;
import com.lansadex.jscontrols.table.JSTextColumnValue;
import com.lansadex.jscontrols.toolbar.JSToolbar;
import com.lansadex.jscontrols.toolbar.JSToolbarButton;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Concrete subclass of TableControl for generating the Workflow Tracker Gadget.
 */
public class WorkflowTrackerTableControl extends TableControl
{
	/**
	 * Constructs a new WorkflowTrackerTableControl for the given client.
	 *
	 * @param client The HttpClient to associate this TableControl with.
	 * @param request The HttpServletRequest for this request.
	 * @param response An HttpServletResponse to return request processing to.
	 */
	public WorkflowTrackerTableControl(HttpClient client, HttpServletRequest request, HttpServletResponse response)
	{
		super(client, request, response);
		IPortletRequest portletRequest = PortletContextFactory.createPortletContext(request, response).getRequest();
		// The portlet ID is appended to the JavaScript function names, so each gadget instance on
		// a page calls its own functions.
		gadgetId = String.valueOf(portletRequest.getPortletID());
	}

	/**
	 * Initialize the WorkflowTrackerTableControl.
	 *
	 * @param elements The List of Elements to be displayed in the table control.
	 * @param tableStateCopy A copy of the WorkflowTrackerTableControlState associated with this table control.
	 */
	public void initialize(List elements, TableControlState tableStateCopy) throws DataException
	{
		super.initialize(elements, tableStateCopy);

		Properties custStringProps = new Properties();
		// Distinguishes two empty states: no folders selected at all, or folders selected that
		// hold no items.
		String noRowsMsgKey = (((WorkflowTrackerTableControlState)tableStateCopy).getFolders().isEmpty() ? "WorkflowStageNoFolders" : "WorkflowStageNoItems");
		custStringProps.setProperty("NoDataInTable", StringResource.get(noRowsMsgKey));
		mTLM.setCustomStrings(custStringProps);
		
		/** Setup the table control's view menu */
		_setupTLMViews();
	}

	/**
	 * Sets up the available icons for this table control, and their associated tool tips. 
	 */
	protected void _setupTLMRowTypes()
	{
		// Exactly one row type is created per image. sRowTypeTooltips is read with the same index,
		// so it needs at least sRowTypeImages.length entries.
		JSRowType[] rowTypes = new JSRowType[sRowTypeImages.length];

		for (int i = 0; i < rowTypes.length; i++)
		{
			JSRowType rowType = new JSRowType();
			JSImage image = new JSImage();

			String imageName = sRowTypeImages[i];
			image.setImgSrc(getContentImagesUri() + imageName);
			image.setAlign("absmiddle");
			image.setBorder(0);
			image.setImgWidth("18");
			image.setImgHeight("20");

			String contentItemText = StringResource.get(sRowTypeTooltips[i]);
            image.setTooltip(contentItemText);
			JSImageColumnValue colVal = new JSImageColumnValue(image);
			rowType.setColumnValues(new JSColumnValue[] { colVal });

			rowTypes[i] = rowType;
		}

		mTLM.setRowTypes(rowTypes);
	}

	/**
	 * Configures the column currently being sorted by.
	 */
	protected void _setupTLMSorting()
	{
		// Disable client-side sorting so all sort actions result in popping back to the server
		mTLM.setClientSortEnabled(Boolean.FALSE);

		// If the primary sort column has been set, initialize it in the table control
		if (mTableControlState.getSort1Column() >= 0)
		{
			// The sort column is used as an array index. It lines up with the column ids, which
			// _setupTLMColumns sets to the index strings of sColumnNames.
			mTLM.setCurrentSortColumnIndex(mTableControlState.getSort1Column()); 
			
			if (mTableControlState.getSort1Reverse())
				mTLM.setCurrentSortDirection(JSRowSortDirection.DESCENDING);
			else
				mTLM.setCurrentSortDirection(JSRowSortDirection.ASCENDING);
		}

		// Need a sort action
		String sortParams = "taid=152&sc=${COLUMN.id}";
		// ${COLUMN.id} is a placeholder filled in per column. Both sort directions share this one
		// action, so the direction is not carried in the parameters.
		JSAction sortAction = actionGenerator.generateAction(sortParams);

		mTLM.setColSortAscAction(sortAction);
		mTLM.setColSortDescAction(sortAction);
	}

	/**
	 * Configures the columns for this table control.
	 */
	protected void _setupTLMColumns()
	{
		JSColumn[] jsColumns = new JSColumn[sColumnNames.length];

		for (int i = 0; i < sColumnNames.length; i++)
		{
			JSColumn jsColumn = new JSColumn();

			jsColumn.setId(String.valueOf(i));
			jsColumn.setName(StringResource.get(sColumnNames[i]));
			jsColumn.setAlign(sColumnAlignments[i]);
			jsColumn.setIsSortable(sColumnSortable[i]);
						
			jsColumns[i] = jsColumn;
		}

		mTLM.setColumns(jsColumns);
	}

	/**
	 * Composes the javascript for opening a content item; when checkout is true
	 * the item is opened for checkout.
	 * 
	 * @return the javascript
	 */
	private String _getOpenItemJs(boolean checkout)
	{
	    // The third argument is the literal true for checkout, or else the row's id2. _getTLMRow
	    // sets id2 to "true" or "false" from isSubmitter. For example, gadget 42 with checkout
	    // gives "OpenContentItem42('${ROW.id}', '<session>', true)".
	    return "OpenContentItem" + getGadgetId() + "('${ROW.id}', '" + getSessionId() + "', " + (checkout ? "true" : "${ROW.id2}") + ")";
	}

	private String _getOpenWorkItemJs(String processId)
	{
	    return "OpenWorkItem" + getGadgetId() + "('" + processId + "')";
	}
	

	/**
	 * Configure the actions for this table control. 
	 */
	 protected void _setupTLMRowActions()
	 {
		// Give the parent class a chance to do it's thing.
		 super._setupTLMRowActions();
	
		// Set up the paginator
		JSPaginator paginator = mTLM.getPaginator();
	    
	    JSJavaScriptAction rowDetailAction = new JSJavaScriptAction();
	    rowDetailAction.setJs(_getOpenItemJs(false));
		mTLM.setRowDetailAction(rowDetailAction);

		// Pagination runs on the server. taid 151 fetches the next batch and 150 the previous one.
		mTLM.setClientPaginationEnabled(Boolean.FALSE);
		mTLM.setAreRowsEditable(Boolean.FALSE);
		
		String nextBatchParams = "taid=151";
		JSAction nextBatchAction = actionGenerator.generateAction(nextBatchParams);
		paginator.setNextBatchAction(nextBatchAction);
		
		String prevBatchParams = "taid=150";
		JSAction prevBatchAction = actionGenerator.generateAction(prevBatchParams);
		paginator.setPrevBatchAction(prevBatchAction);
		
		// Finally, apply any paginator modifications to the table control
		mTLM.setPaginator(paginator);
	}
	   
	protected void _setupTLMViews()
	{
		java.util.List folders = ((WorkflowTrackerTableControlState)mTableControlState).getFolders();
		// Slot 0 is the "show all" view with index -1, which matches the default
		// mSelectedViewIndex. Folder i goes in slot i+1 with view index i, counted in the
		// name-sorted folder order.
		JSMenuItem[] views = new JSMenuItem[folders.size() + 1];

		int selectedViewIndex = ((WorkflowTrackerTableControlState)mTableControlState).getSelectedViewIndex();

		views[0] = this.getFolderView(StringResource.get("WorkflowViewShowAll"), -1, selectedViewIndex);

		for (int i = 0; i < folders.size(); i++)
		{
			Folder folder = (Folder) folders.get(i);
			views[i+1] = this.getFolderView(folder.getName("error"), i, selectedViewIndex); 
		}

		mTLM.setViewMenu(new JSSelectMenu(views));
		mTLM.setUseSelectForViews(Boolean.TRUE);
	}

	private JSMenuItem getFolderView(String text, int index, int selectedIndex)
	{
		JSSimpleMenuItem view = new JSSimpleMenuItem();
		Boolean isSelected = new Boolean(index == selectedIndex);
		// The view index is posted as vw, where -1 means all folders.
		String viewParams = "taid=153&vw=" + index;
		JSAction viewAction = actionGenerator.generateAction(viewParams);

		view.setAction(viewAction);
		// Folder names are shortened to 25 characters for the menu.
		String displayName = PortalPage.getShortName(text, 25);
		view.setText(displayName);
		view.setIsSelected(isSelected);

		return view;
	}

    private JSToolbar _getCheckoutToolbar(ListGadget.ContentItemUiObject uiItem)
    {
    	JSToolbar toolbar = new JSToolbar();
    	JSToolbarButton[] buttons;

    	toolbar.setStandaloneFeaturesDisabled(true);
        
        // Submitters get only the work-item button. Other users also get a checkout button, placed
        // in slot 1.
        if (! uiItem.isSubmitter)
        {
	    	JSJavaScriptAction checkoutAction = null;
			
			if (! uiItem.isCheckedOut)
			{
				// While the item is checked out the action stays null, and the last argument
				// disables the button. The tooltip then names who checked it out and when.
				checkoutAction = new JSJavaScriptAction(_getOpenItemJs(true));
			}
			
			JSToolbarButton button = createToolbarButton(checkoutAction, uiItem.isCheckedOut ? "action_check_other.gif" : "action_check_out.gif", "GadgetListCheckoutItem", !uiItem.isCheckedOut);

			if (uiItem.isCheckedOut)
			{
	            String checkedOutText = StringResource.get("GadgetListCheckedOutBy", new String[] { uiItem.checkoutUserFull, uiItem.checkoutDateStr });
	            JSImage image = button.getImage();
	            image.setTooltip(checkedOutText);
	            button.setImage(image);
        	}

        	buttons = new JSToolbarButton[2];
        	buttons[1] = button;
        }
        else
        {
        	buttons = new JSToolbarButton[1];
        }

        JSJavaScriptAction workItemAction = new JSJavaScriptAction(_getOpenWorkItemJs(uiItem.processId));
    	// The work-item button always takes slot 0, whichever branch sized the array.
    	JSToolbarButton button = createToolbarButton(null, workItemAction, getWorkflowImagesUri(), "icon_workitem_open.gif", "20", "20", "ContentItemWorkItem", true);
        buttons[0] = button;
        	
        toolbar.setButtons(buttons);
        
        return toolbar;
	}
	
	/**
	 * Generates the row information for the given row.
	 *
	 * @param index The row index to retrieve elements for.
	 * @return The JSRow representing the requested row.
	 */
	protected JSRow _getTLMRow(int index)
	{
		ContentItem assignment = (ContentItem) mElements.get(index);
		ListGadget.ContentItemUiObject uiItem = new ListGadget.ContentItemUiObject(assignment);

		JSRow result = new JSRow();
		result.setId(uiItem.id);
		// Supplies ${ROW.id2} to the row detail JavaScript built by _getOpenItemJs(false).
		result.setId2(uiItem.isSubmitter ? "true" : "false");
		// Always 0, because _setupTLMRowTypes builds one row type per entry of sRowTypeImages.
		result.setRowTypeIndex(0);

		// Values 0 to 4 must follow the order of sColumnNames. The array length comes from that
		// array, so adding a column here requires adding its name there too.
		JSColumnValue[] values = new JSColumnValue[sColumnNames.length];
		values[0] = new JSImageColumnValue("<html-frag>" + uiItem.name + "</html-frag>");
		values[1] = new JSTextColumnValue("<html-frag>" + uiItem.folderName + "</html-frag>");

		StringBuffer activityColVal = new StringBuffer();
		activityColVal.append("<html-frag>");
		// Overdue items are shown in red in both the stage column and the due date column.
		activityColVal.append(uiItem.itemIsDue ? "<font color=\"#ff0000\">" : "");
		activityColVal.append(uiItem.stage);
		activityColVal.append(uiItem.itemIsDue ? "</font>" : "");
		activityColVal.append("</html-frag>");

		values[2] = new JSTextColumnValue(activityColVal.toString());

		StringBuffer dueDateColVal = new StringBuffer();
		dueDateColVal.append("<html-frag>");
		dueDateColVal.append(uiItem.itemIsDue ? "<font color=\"#ff0000\">" : "");
		dueDateColVal.append(uiItem.dueDateStr);
		dueDateColVal.append(uiItem.itemIsDue ? "</font>" : "");
		dueDateColVal.append("</html-frag>");

		values[3] = new JSTextColumnValue(dueDateColVal.toString());

		values[4] = new JSTextColumnValue("<html-frag>" + uiItem.assignee + "</html-frag>");
		
        result.setColumnValues(values);

		result.setRightRowToolbar(_getCheckoutToolbar(uiItem));

		return result;
	}

	public String getGadgetId()
	{
        return gadgetId;
	}

	/**
	 * A column's position here is also its id and its sort index. sColumnAlignments and
	 * sColumnSortable are read with the same index.
	 */
	private static String[] sColumnNames = new String[]
	{
		"ContentItem",
		"Folder",
		"Stage",
		"WorkflowDueDate",
		"WorkflowCurrentAssignedTo",
	};

	private static String[] sColumnAlignments = new String[]
	{
		"left",
		"left",
		"left",
		"center",
		"center",
	};

	
	// Note: These should ALWAYS match one -to-one any time a column is added, deleted, or rearranged
	private static Boolean sColumnSortable[] = new Boolean[] 
	{ 
		Boolean.TRUE,
		Boolean.TRUE,
		Boolean.TRUE,	
		Boolean.TRUE,
		Boolean.TRUE,
	};
	
	private static String sRowTypeImages[] =
	{
		"icon_content_item.gif"
	};

	// Note: These also should match one-to-one any time the sRowTypeImages array is modified
	private static String sRowTypeTooltips[] = 
	{
		"ContentItem",
		"ContentItemOverdue"
	};

	private String gadgetId = null;
}
