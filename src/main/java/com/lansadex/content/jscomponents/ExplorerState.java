package com.lansadex.content.jscomponents;

/**
 * A wrapper class for the tree and table TableControlState objects.
 * <p>
 * This class is meant to be used to synchronize the Tree View and Details View states.
 * 
 * @see com.lansadex.content.jscomponents.TableControlState
 */
public class ExplorerState
{
	/**
	 * Focus codes used by get/setFocusedControl.
	 */
	public static class FocusedControl {
			public static final int NONE         	= 0;
			public static final int TREE_VIEW    	= 1;
			public static final int DETAILS_VIEW	= 2;
	}

	private TableControlState treeState;
	private TableControlState tableState;
	
	public ExplorerState(TableControlState treeState, TableControlState tableState)
	{
		this.treeState = treeState;
		this.tableState = tableState;
	}
	
	public TableControlState getTreeState()
	{
		return this.treeState;
	}
	
	public TableControlState getTableState()
	{
		return this.tableState;
	}
	
	public int getFocusedControl()
	{
		// The tree is checked first, so if both states claim focus it wins.
		if (treeState.isFocused())
			return FocusedControl.TREE_VIEW;
		else if (tableState.isFocused())
			return FocusedControl.DETAILS_VIEW;
		else 
			return FocusedControl.NONE;
	}
	
	public void setFocusedControl(int focusedControl)
	{
		// Any other value is ignored and both states keep their current focus.
		switch (focusedControl)
		{
			case FocusedControl.TREE_VIEW:
				treeState.setFocused(true);
				tableState.setFocused(false);
				break;
			
			case FocusedControl.DETAILS_VIEW:
				treeState.setFocused(false);
				tableState.setFocused(true);
				break;
	
			case FocusedControl.NONE:
				treeState.setFocused(false);
				tableState.setFocused(false);
				break;	
		}
	}
}
