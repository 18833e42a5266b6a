package com.lansadex.content.jscomponents;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.data.error.DataException;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.paginator.JSPaginator;
import com.lansadex.jscontrols.table.JSRow;
import com.lansadex.jscontrols.table.JSRowBackgroundScheme;
import com.lansadex.jscontrols.table.JSTableControl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This class wraps a <code>JSTableControl</code> and provides default setup
 * for a Table control. Paging is achieved via pagination.
 *
 * @see com.lansadex.jscontrols.table.JSTableControl
 */
public abstract class TableControl extends JSControlsBase
{
	/** Default batch size. **/
	public static final int DEFAULT_BATCH_SIZE = 10;

	/** Parameter keys for the paginator. **/
	public static final String START_ROW_TAG      = "sr";
	public static final String BATCH_SIZE_TAG     = "bs";

	/** Parameter key for the sort column. **/
	public static final String SORT_COLUMN_TAG = "sc";

	/** Parameter key for the view. **/
	public static final String VIEW_TAG = "vw";

	protected TableControlState mTableControlState;

	/** Table control to encapsulate. **/
	protected JSTableControl mTLM = (JSTableControl) jscontrol;

	/** Holder for the elements to display. **/
	protected List mElements;

	public TableControl(HttpClient client, HttpServletRequest request, HttpServletResponse response)
	{
    		super( new JSTableControl(), client, request, response);
	}

	/**
	 * Initialize the Table control with the given items and state, then set
	 * up the JSTableControl's properties.
	 *
	 */
	public void initialize(List items, TableControlState tableControlState) throws DataException 
	{
    	// Must run first: it sets mTableControlState, which is read on the next lines.
    	initializeRowData(items, tableControlState);

    	mTLM.setRowBackgroundScheme(JSRowBackgroundScheme.ROW_COLOR_ALTERNATED);
    	// The focus flag is copied once here; later changes to the state do not reach the control.
    	mTLM.setIsFocused(new Boolean(mTableControlState.isFocused()));
    	
    	this._setupTLMRowTypes();
    	this._setupTLMToolbars();
   		this._setupTLMRowActions();
   		this._setupTLMSorting();
   		this._setupTLMColumns();
	}

	private void initializeRowData(List items, TableControlState tableControlState) throws DataException
	{
		mTableControlState = tableControlState;
		
		// this is for people who return null immediately, e.g. "you don't have permission to see anything here"
		if (items == null)
			mElements = new ArrayList();
		else
			mElements = items;

    	// The paginator has to be set before the rows, because _setupTLMRows reads its range.
    	this._setupTLMPaginator();
    	this._setupTLMRows();
	}


	/**
	 * Set up the row types to be used by this TLM.
	 */
	protected void _setupTLMRowTypes()
	{
		// optional
	}

	/**
	 * Set up the toolbars for the given table control.
	 */
	protected void _setupTLMToolbars()
	{
		// optional
	}

	/**
	 * Set up the sorting functionality on the TLM.
	 */
	protected void _setupTLMSorting()
	{
		// default is off
		mTLM.setClientSortEnabled(Boolean.FALSE);
	}

	/**
	 * Set up the columns for the given table control.
	 */
	protected abstract void _setupTLMColumns();

	/**
	 * Initializes the paginator for this TLM.
	 */
	private void _setupTLMPaginator()
	{
		JSPaginator paginator = new JSPaginator();

		int totalRecords = mElements != null ? mElements.size() : 0;
		// A batch size of zero or less means all records go on one page.
		int batchSize = mTableControlState.getBatchSize() > 0 ?  mTableControlState.getBatchSize() : totalRecords;
		int fromIndex = mTableControlState.getStartRow();
		// A start row past the end is moved to the last record, not a page start. For example,
		// start 25 with 20 records gives 19.
		if (fromIndex >= totalRecords)
			// if fromIndex is zero (first render for example, show first page)
			if (fromIndex > 0)	
				fromIndex = Math.max(totalRecords - 1, 0);
		int toIndex = 0;
		// For example, start 10 with batch 10 and 25 records gives items 10..19; start 20 gives
		// 20..24.
		if ((fromIndex + batchSize) <= totalRecords)
			toIndex = fromIndex + batchSize - 1;
		else
			toIndex = totalRecords - 1;

		paginator.setBatchSize(batchSize);
		paginator.setStartItem(fromIndex);
		paginator.setEndItem(toIndex);
		paginator.setNumberOfItems(totalRecords);
		mTLM.setPaginator(paginator);
	}

	/**
	 * Set up the action for a "get rows" JS Control XML request.
	 * If there are other actions that need to be taken, override this method in a subclass.
	 */
	protected void _setupTLMRowActions()
	{
		String getRowsParams = START_ROW_TAG + "=${TLM.startRow}&"
		                        + BATCH_SIZE_TAG + "=${TLM.batchSize}";

		JSAction getRowsAction = this.actionGenerator.generateAction(getRowsParams);

		mTLM.setGetRowsAction(getRowsAction);
	}

	/**
	 * Build the array of rows to be used by this TLM for the
	 * paginator's current range.
	 */
	protected void _setupTLMRows() throws DataException
	{
		if (mElements == null) return;

		JSPaginator paginator = mTLM.getPaginator();
		int startIndex = paginator.getStartItem();
		int endIndex = paginator.getEndItem();

		// With no records the end is -1 and the start is 0, so this makes an empty array.
		JSRow[] rows = new JSRow[endIndex - startIndex + 1];

		for (int i = startIndex; i <= endIndex; i++) {
			JSRow row = _getTLMRow(i);
			rows[i - startIndex] = row;
		}

		mTLM.setRows(rows);
	}

	/**
	 * Builds and returns a row for the given row index.
	 */
	protected abstract JSRow _getTLMRow(int rowIndex) throws DataException;
}
