package com.lansadex.content.jscomponents;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.jscontrols.common.JSSelectionMethod;
import com.lansadex.jscontrols.menu.JSContextMenu;
import com.lansadex.jscontrols.tree.JSTreeControl;
import com.lansadex.jscontrols.tree.JSTreeIconStyle;
import com.lansadex.jscontrols.tree.JSTreeNode;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The purpose of the TreeControl class is to provide a base functionality for 
 * the JSTreeControl class. This class only supports nodes of type JSExtendedTreeNode.
 *
 * @see JSExtendedTreeNode 
 * 
 */
public abstract class TreeControl extends JSControlsBase
{	
 	protected static final String NODE_ID_TOKEN = "${NODE.id}";
 	protected static final String NODE_TYPE_TOKEN = "${NODE.type}";
 		
	/**
	 * Field initializers run after super(...) returns, so jscontrol already holds the
	 * JSTreeControl created in the constructor and this cast succeeds.
	 */
	protected JSTreeControl mTreeControl = (JSTreeControl)this.jscontrol;
	protected TreeState mTreeState;
	protected JSTreeNode mTreeNode;
	protected JSContextMenu mContextMenu;
	protected List mElements;
	
	public static final String TREE_CONTROL_MODE = "tree_control";
	public static final String EXPLORER_CONTROL_MODE = "explorer_control";
 	public static final String TREE_NODE_MODE = "node";	

	public TreeControl(HttpClient connector, HttpServletRequest request, HttpServletResponse response)
	{
		super(new JSTreeControl(), connector, request, response);
		// This root is hidden by initialize. Its children are the visible top-level nodes.
		mTreeControl.setRootNode(new JSTreeNode("0", "root"));
	}				
	
	protected abstract void setNodeActions();
	protected abstract void addNodes();
	
	/**
	 * Initilize the tree
	 * 
	 * @param elements a List of data elements
	 * @param treeState TreeState
	 */
	public void initialize(List elements, TreeState treeState){
		// Elements and state are stored before the subclass hooks run, so setNodeActions and
		// addNodes can read them. The node actions are set up before any nodes are added.
		this.mElements = elements;
		this.mTreeState = treeState;
		mTreeControl.setIsRootNodeShown(Boolean.FALSE);
		
		setNodeActions();	
		
		mTreeControl.setSelectionMethod(JSSelectionMethod.CLICK);
		mTreeControl.setTreeIconStyle( JSTreeIconStyle.ICON_STYLE_WIN_XP );
		addNodes();
	}
	
	/**
	 * Returns the type of the first child of the root node
	 * 
	 * @return a String representing the type of the first child node, or null if the root has no children
	 */
	public String getDefaultNodeType(){
		JSTreeNode n = mTreeControl.getRootNode();
		JSTreeNode[] children = n.getChildNodes();
		if(children.length > 0){
			// Assumes every child of the root is a JSExtendedTreeNode. A plain JSTreeNode added
			// there would throw ClassCastException.
			JSExtendedTreeNode child = ((JSExtendedTreeNode)children[0]);
			return child.getType();
		}
		//no child node
		return null;
	}
	

	/**
	 * A tree node that additionally carries a node type. Nodes of
	 * {@link com.lansadex.content.jscomponents.TreeControl} are of this class.
	 *  
	 */
	public static class JSExtendedTreeNode extends JSTreeNode{
		private final TreeControl treeControl;
		private String mType;
		
		public JSExtendedTreeNode(TreeControl treeControl, String type, String id, String label){
			super(id,label);
			this.treeControl = treeControl;
			mType = type;
		}

		/**
		 * @return node type (table or calendar)
		 */
		public String getType() {
			return mType;
		}

		/**
		 * Sets node type
		 * 
		 * @param type table or calendar
		 */
		public void setType(String type) {
			mType = type;
		}

		
	}
}
