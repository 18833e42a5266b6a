/*
 * Builds the toolbar for portlet objects. It holds a New menu that adds an object group or a
 * portlet, then edit, remove, auto-populate and four reordering buttons, separated by dividers.
 * Each button or menu item only runs a named client-side script function. The constructor creates
 * the toolbar, gives it its page names and adds every button once, and getToolbar hands that same
 * instance to callers.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.jscomponents.JSControlsBase;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.menu.JSSelectMenu;
import com.lansadex.jscontrols.menu.JSSimpleMenuItem;
import com.lansadex.jscontrols.toolbar.JSToolbar;
import com.lansadex.jscontrols.toolbar.JSToolbarButton;
import com.lansadex.jscontrols.toolbar.JSToolbarDivider;
import com.lansadex.jscontrols.toolbar.JSToolbarMenuButton;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletObjectsToolbar extends JSControlsBase {
	
	public PortletObjectsToolbar(HttpClient aClient, HttpServletRequest aReq,
			HttpServletResponse aResp) {
		// Passing a new JSToolbar to the base class is what fills jscontrol, from which the
		// toolbar field is cast.
		super(new JSToolbar(), aClient, aReq, aResp);
		
		toolbar.setObjName("portletObjectsToolbar");
		toolbar.setContainer("portletObjectsToolbarDiv");
		
		// Buttons are added here, after the field initializer has run, so toolbar already holds
		// the control.
		AddPortletObjectButtons();
	}
	
	public JSToolbar getToolbar() {
		return toolbar;
	}
	
	private void AddPortletObjectButtons() {
		
		//Add Menu
		JSToolbarMenuButton menuButton = new JSToolbarMenuButton();
		JSAction action;
		
			action = new JSJavaScriptAction("addNewByFocus()");
			// The New button runs addNewByFocus; its final argument, like those of the add-group
			// item and the auto-populate button, follows amEditing(), while every other item
			// passes false.
			initializeToolbarButton(menuButton, "addNewBtn", action, getContentImagesUri(), "icon_category.gif", "20", "20", "PackageNewBtn", this.amEditing());
			menuButton.setText(StringResource.get("PackageNewBtn"));
			JSSelectMenu selectMenu = new JSSelectMenu();
			// The drop-down menu is disabled outside edit mode on its own, apart from whatever its
			// items receive.
			selectMenu.setIsDisabled(new Boolean(!this.amEditing()));
			//Add Object Group
			  action  = new JSJavaScriptAction("addObjectGroup()");
			  JSSimpleMenuItem menuItem = createSimpleMenuItem("addNewObjectGroupBtn", action, getContentImagesUri(), "icon_category.gif", "20", "20", "PackageAddObjectGroup", this.amEditing());
			  menuItem.setText(StringResource.get("PackageAddObjectGroup"));
			  selectMenu.addMenuItem(menuItem);
			//Add Portlet
			  action  = new JSJavaScriptAction("addPortletObject()");
			  // The portlet item takes its icon from the portal image path, not the content one,
			  // and sizes it 14 by 20.
			  menuItem = createSimpleMenuItem("addNewPortletObjectBtn", action, getPortalImagesUri(), "icon_object.gif", "14", "20", "PackageAddPortletObject", false);
			  menuItem.setText(StringResource.get("PackageAddPortletObject"));
			  selectMenu.addMenuItem(menuItem);
			menuButton.setMenu(selectMenu);
			toolbar.addButton(menuButton);
			
			// edit button
			action  = new JSJavaScriptAction("editObjectGroup()");
			JSToolbarButton button = createToolbarButton("editObjectBtn", action, getContentImagesUri(), "action_edit20.gif", "20", "20", "PackageEditObject", false);
			button.setText(StringResource.get("PackageEditObject"));
			toolbar.addButton(button);
			

			//del button
			action  = new JSJavaScriptAction("removeObject()");
			// The remove and move buttons get no setText call, so this class gives them no text
			// label.
			button = createToolbarButton("removeObjectBtn", action, getPortalImagesUri(), "action_delete_menu.gif", "20", "20", "PackageRemoveObject", false);
			toolbar.addButton(button);
			
			toolbar.addButton(new JSToolbarDivider());
		  
//			autoPopulate button
			  action  = new JSJavaScriptAction("autoPopulate()");
			  button = createToolbarButton("autoPopulateBtn", action, getPortalImagesUri(), "icon_search_result.gif", "15", "20", "PackageAutoPopulate", this.amEditing());
			  button.setText(StringResource.get("PackageAutoPopulate"));
			  toolbar.addButton(button);
			  
			toolbar.addButton(new JSToolbarDivider());
			  
//			move to top button
			  action  = new JSJavaScriptAction("moveToTop()");
			  button = createToolbarButton("moveToTopBtn", action, getPortalImagesUri(), "icon_arrow_top.gif", "15", "20", "PackageMoveToTop", false);
			  toolbar.addButton(button);
		  
//			move up button
			  action  = new JSJavaScriptAction("moveUp()");
			  button = createToolbarButton("moveUpBtn", action, getPortalImagesUri(), "icon_arrow_up.gif", "15", "20", "PackageMoveUp", false);
			  toolbar.addButton(button);
  
//			move down button
			  action  = new JSJavaScriptAction("moveDown()");
			  button = createToolbarButton("moveDownBtn", action, getPortalImagesUri(), "icon_arrow_down.gif", "15", "20", "PackageMoveDown", false);
			  toolbar.addButton(button);
		  
//			move to bottom button
			  action  = new JSJavaScriptAction("moveToBottom()");
			  button = createToolbarButton("moveToBottomBtn", action, getPortalImagesUri(), "icon_arrow_bottom.gif", "15", "20", "PackageMoveToBottom", false);
			  toolbar.addButton(button);
			}
	
	/**
	 * Java runs this initializer after the super constructor returns and before the rest of the
	 * constructor body, so the cast sees the control that was handed to super.
	 */
	protected JSToolbar toolbar = (JSToolbar) jscontrol;
}
