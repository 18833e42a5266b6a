package com.lansadex.content.jscomponents;

public class TreeState
{
	public static final String VIEW_FILTER_ALL = "all";
	public static final String CALENDAR_TYPE="calendar";
	public static final String TABLE_TYPE = "table";
		
	/**
	 * Until a selection is stored, the state means node "all" of type table. The setters store
	 * whatever they get, including null.
	 */
	private String mSelectedNodeId = VIEW_FILTER_ALL;
	private String mSelectedNodeType = TABLE_TYPE;
	
	/**
	 * Return UUID of selected view
	 * 
	 * @return <code>String</code> UUID of selected view or "all"
	 */
	public String getSelectedNodeId(){
		return mSelectedNodeId;
	}
	
	/**
	 * Return type of the selected node
	 * 
	 * @return <code>String</code> selected node type
	 */
	public String getSelectedNodeType(){
		return mSelectedNodeType;
	}
	/**
	 * Sets UUID of selected view
	 * @param selectedNodeId
	 */
	public void setSelectedNodeId(String selectedNodeId){
		this.mSelectedNodeId = selectedNodeId;
	}
	
	/**
	 * Sets selected node type
	 * @param selectedNodeType
	 */
	public void setSelectedNodeType(String selectedNodeType){
		this.mSelectedNodeType = selectedNodeType;
	}
}
