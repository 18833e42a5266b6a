/*
 * Builds a nested panel layout for an explorer-style page: a toolbar across the top and, below it,
 * a tree beside a table stacked over an HTML detail panel. The constructor places the caller's
 * tree and details TableControl helpers and the toolbar into these panels. Subclasses fill the
 * detail panel once initialize hands over the shared ExplorerState.
 */
package com.lansadex.content.jscomponents;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.jscontrols.layout.IPanel;
import com.lansadex.jscontrols.layout.IPanelNestableComponent;
import com.lansadex.jscontrols.layout.JSComponentPanel;
import com.lansadex.jscontrols.layout.JSHTMLPanel;
import com.lansadex.jscontrols.layout.JSPanelSet;
import com.lansadex.jscontrols.layout.JSPanelSetOrientation;
import com.lansadex.jscontrols.toolbar.JSToolbar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ExplorerViewControl extends JSControlsBase {
    
	public static final String EXPLORER_OBJECT_NAME 			= "ptExplorer";
	public static final String EXPLORER_DIV_ID 					= "ptExplorerDiv";

	public static final String DETAILS_PANELSET_OBJECT_NAME 	= "ptExplorerDetails";
	public static final String DETAILS_PANELSET_DIV_ID 			= "ptExplorerDetailsDiv";

	public static final String DETAIL_PANEL_OBJECT_NAME 		= "ptExplorerDetail";

	public static final String TREETABLE_PANELSET_OBJECT_NAME 	= "ptExplorerTreeTable";
	public static final String TREETABLE_PANELSET_DIV_ID 		= "ptExplorerTreeTableDiv";

	/**
	 * Sizes are strings given to setPanelSizes, one per panel, in the same order as that set's
	 * panel array.
	 */
	private static final String TOOLBAR_PANEL_HEIGHT = "30";
	private static final String TREETABLE_PANEL_HEIGHT = "275";
	private static final String TREE_PANEL_WIDTH = "150";
	private static final String DETAILS_PANEL_WIDTH = "*";
	private static final String DETAILS_PANEL_HEIGHT = "*";
	private static final String DETAIL_PANEL_HEIGHT = "90";

	private static final String BORDER_STYLE = "border:1px solid #CDCDCD";
    
	public static final String DETAIL_WINDOW = "record_detail_window";

	/**
	 * This cast works because field initializers run after super(...) returns, when jscontrol
	 * already holds the JSPanelSet built in the constructor call.
	 */
	protected JSPanelSet mPanelSet = (JSPanelSet) jscontrol;

	protected ExplorerState mExplorerState;
	protected TableControl mTreeViewHelper;
	protected TableControl mDetailsViewHelper;
	protected JSToolbar mToolbar;

	protected JSComponentPanel toolbarPanel;
	protected JSComponentPanel treePanel;
	protected JSComponentPanel tablePanel;
	protected JSHTMLPanel detailPanel;
	protected JSPanelSet tableDetailPanelSet;
	protected JSPanelSet treeTablePanelSet;

	public ExplorerViewControl(HttpClient client, HttpServletRequest request, HttpServletResponse response, TableControl treeViewHelper, TableControl detailsViewHelper, JSToolbar toolbar) {
		
		super (new JSPanelSet(), client, request, response);
		
		mPanelSet.setObjName(EXPLORER_OBJECT_NAME);
		mPanelSet.setContainer(EXPLORER_DIV_ID);
		
		mTreeViewHelper = treeViewHelper;
		mDetailsViewHelper = detailsViewHelper;
		mToolbar = toolbar;
		
		toolbarPanel = new JSComponentPanel(mToolbar);
		toolbarPanel.setCssText(BORDER_STYLE);
		
		// Each helper's JS control must implement IPanelNestableComponent, or this cast throws
		// ClassCastException.
		treePanel = new JSComponentPanel((IPanelNestableComponent) mTreeViewHelper.getJSControl());
		treePanel.setCssText(BORDER_STYLE);
		
		tablePanel = new JSComponentPanel((IPanelNestableComponent) mDetailsViewHelper.getJSControl());
		tablePanel.setCssText(BORDER_STYLE);
		
		detailPanel = new JSHTMLPanel();
		detailPanel.setObjName(DETAIL_PANEL_OBJECT_NAME);
		detailPanel.setCssText(BORDER_STYLE);
		
		tableDetailPanelSet = new JSPanelSet();
		// The base constructor calls initFromPortletRequest only on the outer jscontrol, so each
		// nested panel set is initialized from the request here.
		tableDetailPanelSet.initFromPortletRequest(request);
		tableDetailPanelSet.setObjName(DETAILS_PANELSET_OBJECT_NAME);
		tableDetailPanelSet.setContainer(DETAILS_PANELSET_DIV_ID);
		// The table comes first and takes the "*" size, and the detail panel below it takes the 90
		// size.
		tableDetailPanelSet.setPanels(new IPanel[] {tablePanel, detailPanel});
		tableDetailPanelSet.setArePanelsResizable(Boolean.FALSE);
		tableDetailPanelSet.setOrientation(JSPanelSetOrientation.VERTICAL);
		tableDetailPanelSet.setPanelSizes(new String[] {DETAILS_PANEL_HEIGHT, DETAIL_PANEL_HEIGHT});
		
		treeTablePanelSet = new JSPanelSet();
		treeTablePanelSet.initFromPortletRequest(request);
		treeTablePanelSet.setObjName(TREETABLE_PANELSET_OBJECT_NAME);
		treeTablePanelSet.setContainer(TREETABLE_PANELSET_DIV_ID);
		// The tree sits on the left at width 150 beside the stacked table and detail set.
		treeTablePanelSet.setPanels(new IPanel[] {treePanel, tableDetailPanelSet});
		// Of the three panel sets, only this tree/table split is resizable.
		treeTablePanelSet.setArePanelsResizable(Boolean.TRUE);
		treeTablePanelSet.setOrientation(JSPanelSetOrientation.HORIZONTAL);
		treeTablePanelSet.setPanelSizes(new String[] {TREE_PANEL_WIDTH, DETAILS_PANEL_WIDTH});

		// The toolbar row takes height 30 and the tree/table area below it takes 275.
		mPanelSet.setPanels(new IPanel[] {toolbarPanel, treeTablePanelSet});
		mPanelSet.setArePanelsResizable(Boolean.FALSE);
		mPanelSet.setOrientation(JSPanelSetOrientation.VERTICAL);
		mPanelSet.setPanelSizes(new String[] {TOOLBAR_PANEL_HEIGHT, TREETABLE_PANEL_HEIGHT});
		mPanelSet.setContainerStyle("overflow: visible");
		
	}

	/**
	 * The state is stored before initDetailPanel runs, so subclass code in initDetailPanel can
	 * read mExplorerState; until this is called, the field is null.
	 */
	public void initialize(ExplorerState explorerState) { 
		mExplorerState = explorerState; 
		this.initDetailPanel();
	}
	
	abstract protected void initDetailPanel();

}
