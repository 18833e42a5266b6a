package com.lansadex.content.jscomponents;

/**
 * Maintains the runtime state of a table control: sorting, batching, row selection and focus.
 */
public class TableControlState
{
	// Sorting:
	// - Clicking a column other than the primary sort column makes it the primary sort column
	//   in ascending order; the previous primary column and its order become the secondary sort.
	// - Clicking the primary sort column again toggles its sort order.
	
	protected int mSort1Column = -1;		    // Prim sort column
    protected boolean mSort1Reverse = false;	// Reversed or not
    /**
     * Starts at -1 like the primary column. The first setNewSortColumn call copies the primary's
     * -1 here, so the secondary stays unset until a second distinct column is clicked.
     */
    protected int mSort2Column = -1;		    // Sec sort column
    protected boolean mSort2Reverse = false;	// Reversed or not
    
    protected int mStartRow = 0;		// First row of current batch
    /**
     * Uses the static constant declared below. Static fields are set before any instance exists,
     * so this starts at 10.
     */
    protected int mBatchSize = DEFAULT_BATCH_SIZE;		// Max number displayed per batch
    /**
     * -1 until a row has been selected.
     */
    protected int mSelectedRowIndex = -1;	// Recently selected row
    protected boolean mIsFocused = false;		// Does this table have focus
    
    public static final int DEFAULT_BATCH_SIZE = 10;

    /**
     * Standard ctor.
     *
     */
    public TableControlState()
    { 
    }
	
	/**
	 * Get primary sort column.
	 * 
	 * @return the primSortColumn.
	 */
	public int getSort1Column()
	{
		return mSort1Column;
	}
    
    /**
	 * Get primary sort order.
	 * 
	 * @return the primarySortReverse. <code>true</code> if sort order is reversed 
	 */
	public boolean getSort1Reverse()
	{
		return mSort1Reverse;
	}
    
    /**
	 * Get secondary sort column.
	 * 
	 * @return the secColumnIndex.
	 */
	public int getSort2Column()
	{
		return mSort2Column;
	}
    
    /**
	 * Get secondary sort order.
	 * 
	 * @return the secondarySortReverse. <code>true</code> if sort order is reversed
	 */
	public boolean getSort2Reverse()
	{
		return mSort2Reverse;
	}
	
	/**
	 * Get start row.
	 * 
	 * @return the startRow.
	 */
	public int getStartRow()
	{
		return mStartRow;
	}
	
	/**
	 * Get batch size value.
	 * 
	 * @return the batchSize.
	 */
	public int getBatchSize()
	{
		return mBatchSize;
	}

	/**
	 * Get selected row index.
	 * 
	 * @return the selectedRowIndex.
	 */
	public int getSelectedRowIndex()
	{
		return mSelectedRowIndex;
	}

	/**
	 * Gets the table focused status.
	 * 
	 * @return the isFocused.
	 */
	public boolean isFocused()
	{
		return mIsFocused;
	}

	/**
	 * Set start row.
	 * 
	 * @param startRow -
	 *        the startRow to set.
	 */
	public void setStartRow( int startRow )
	{
		mStartRow = startRow;
	}

	/**
	 * Set batch size value.
	 * 
	 * @param batchSize -
	 *        the batchSize to set.
	 */
	public void setBatchSize( int batchSize )
	{
		mBatchSize = batchSize;
	}

	/**
	 * Set selected row index.
	 * 
	 * @param selectedRowIndex -
	 *        the selectedRowIndex to set.
	 */
	public void setSelectedRowIndex( int selectedRowIndex )
	{
		mSelectedRowIndex = selectedRowIndex;
	}

	/**
	 * Sets focused status of the table.
	 * 
	 * @param isFocused -
	 *        the isFocused to set.
	 */
	public void setFocused( boolean isFocused )
	{
		mIsFocused = isFocused;
	}

    /**
     *  Sets primary and secondary sorting values and the start row at once.
     * 
     * @param primSortColumn
     * @param primSortReverse
     * @param secSortColumn
     * @param secSortReverse
     * @param startRow
     */
    public void setSortingValues(int primSortColumn, boolean primSortReverse, 
    		int secSortColumn, boolean secSortReverse, int startRow)
    {
    	// The values are stored as given, without any range check. The start row is replaced in
    	// the same call as the sort settings.
    	mSort1Column = primSortColumn;
        mSort1Reverse = primSortReverse;
        mSort2Column = secSortColumn;
        mSort2Reverse = secSortReverse;
        
        mStartRow = startRow;
    }
    
    /**
     * Sets up the new primary and secondary sorting values,
     * Pushes existing primary values into the secondary sort entry. 
     * If the column is already the primary sort column, its sort order is toggled instead.
     * 
     * @param newSortColumn
     */
    public void setNewSortColumn(int newSortColumn)
    {
    	// Clicking the current primary column only flips its order and leaves the secondary sort
    	// alone. Example: primary 2 ascending, click 5 gives primary 5 ascending and secondary 2
    	// ascending. Clicking 5 again gives 5 descending, and the secondary stays 2 ascending.
    	if( newSortColumn == mSort1Column )
		{
			mSort1Reverse = !mSort1Reverse;
		}
		else
		{
			// The old primary moves down together with its order, and the previous secondary is
			// dropped. This must happen before the primary is overwritten.
			mSort2Column = mSort1Column;
			mSort2Reverse = mSort1Reverse;

			mSort1Column = newSortColumn;
			mSort1Reverse = false;
		}
    }
}
