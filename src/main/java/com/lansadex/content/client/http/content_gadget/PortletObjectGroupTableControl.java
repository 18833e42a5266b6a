/*
 * Renders the portlet object groups as a one-column table whose rows are the ObjectGroup elements
 * passed to initialize. A single click selects a row through the page script `selectObjectGroup`.
 * While editing, a double click opens the name for editing, the script `validateGroupName` checks
 * it, and the client receives an EDIT_GROUP_NAME table action. TABLE_OBJECT_NAME is also the name
 * executeXMLActions compares against to decide which control's update XML to return.
 */
package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.StringResource;
import com.lansadex.content.app.PortletEditorConfiguration;
import com.lansadex.content.client.http.HtmlText;
import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.jscomponents.TableControl;
import com.lansadex.content.jscomponents.TableControlState;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSSelectionCardinality;
import com.lansadex.jscontrols.common.JSSelectionMethod;
import com.lansadex.jscontrols.table.JSColumn;
import com.lansadex.jscontrols.table.JSColumnValue;
import com.lansadex.jscontrols.table.JSInputColumnValueState;
import com.lansadex.jscontrols.table.JSRow;
import com.lansadex.jscontrols.table.JSRowBackgroundScheme;
import com.lansadex.jscontrols.table.JSTextBoxInput;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletObjectGroupTableControl extends TableControl {
	public static final String TABLE_OBJECT_NAME = "groupTable";
	public static final String TABLE_CONTAINER_NAME = "groupTableDiv";
	
	/**
	 * Fixes the container and object names on the control so the page script and executeXMLActions
	 * can refer to this table.
	 */
	public PortletObjectGroupTableControl(HttpClient wrapper, HttpServletRequest request, HttpServletResponse response) {
		super(wrapper, request, response);
		mTLM.setContainer(TABLE_CONTAINER_NAME);
		mTLM.setObjName(TABLE_OBJECT_NAME);
	}

	/**
     * @see com.lansadex.content.jscomponents.TableControl#initialize(java.util.List, com.lansadex.content.jscomponents.TableControlState)
     */
    public void initialize(List items, TableControlState tableControlState) throws DataException {
    	// After the base setup, this hides the pagination footer, turns on global focus, and uses
    	// a white row background. It shows a resource string when there are no rows and sets the
    	// scroll height to 0.
    	super.initialize(items, tableControlState);
        mTLM.setPaginationFooterIsVisible(Boolean.FALSE);
        mTLM.setDoGlobalComponentFocus(Boolean.TRUE);
        mTLM.setRowBackgroundScheme(JSRowBackgroundScheme.ROW_COLOR_WHITE);
		
		Properties custStringProps = new Properties();
		String noRowsMsgKey = "PackageGroupTableNoRows";
		custStringProps.setProperty("NoDataInTable", StringResource.get(noRowsMsgKey));
		mTLM.setCustomStrings(custStringProps);        

		mTLM.setScrollHeight(0);
    }

    @Override
    protected void _setupTLMColumns() {
		// One JSTextBoxInput instance serves as the column value of every column. It becomes
		// editable on double click and is validated by the `validateGroupName` script with the
		// textbox value.
		JSTextBoxInput columnValue = new JSTextBoxInput();
		columnValue.setState( JSInputColumnValueState.EDITABLE_ON_DOUBLE_CLICK);
		JSJavaScriptAction validAction = new JSJavaScriptAction("return validateGroupName('${TEXTBOX.value}');");
		columnValue.setValidationHandler(validAction);
		
		JSColumn[] jsColumns = new JSColumn[sColumnNames.length];
		// Builds one column per entry in sColumnNames, with column ids "0", "1" and so on, names
		// taken from string resources, and the alignment at the same index.
		for (int i=0; i<sColumnNames.length; i++) {
			JSColumn jsColumn = new JSColumn();
			jsColumn.setId(String.valueOf(i));
			jsColumn.setName(StringResource.get(sColumnNames[i]));		
			jsColumn.setAlign(sColumnAlignments[i]);
			jsColumn.setColumnValue(columnValue);
			jsColumns[i] = jsColumn;
		}
		mTLM.setColumns(jsColumns);
    }

    @Override
    protected void _setupTLMRowActions() {
        String getRowsParams = null;
        // The get-rows action is generated with null parameters.
        JSAction getRowsAction = actionGenerator.generateAction(getRowsParams);
        mTLM.setGetRowsAction(getRowsAction);

        mTLM.setRowSelectionMethod(JSSelectionMethod.CLICK);
        mTLM.setRowSelectionCardinality(JSSelectionCardinality.SINGLE_SELECT);
        JSAction rowSelectAction = new JSJavaScriptAction("selectObjectGroup('${ROW.index}')");
        mTLM.setRowSelectionAction(rowSelectAction);

		// Rows are editable only while editing. The edit request text is built from the constant,
		// for example "taid=154&groupIndex=${ROW.index}&groupName=${TEXTBOX.value}". The two
		// placeholders are left for the table control to fill in.
		if (amEditing()) {
			mTLM.setAreRowsEditable(Boolean.TRUE);
			String editRowParams = "taid="+PortletEditorConfigurationClient.TableActions.EDIT_GROUP_NAME+"&groupIndex=${ROW.index}&groupName=${TEXTBOX.value}";
			JSAction editRowAction = actionGenerator.generateAction(editRowParams);
			mTLM.setEditRowColumnValueAction(editRowAction);
		} else {
			mTLM.setAreRowsEditable(Boolean.FALSE);
		}
    }

    /**
     * @see com.lansadex.content.jscomponents.TableControl#_getTLMRow(int)
     */
    protected JSRow _getTLMRow(int index) throws DataException {
		// Each element must be an ObjectGroup. A row shows as selected when the state's selected
		// index equals its index, so -1 selects no row.
		PortletEditorConfiguration.ObjectGroup uiItem = (PortletEditorConfiguration.ObjectGroup) mElements.get(index);
	    JSRow row = new JSRow();
    		
	    row.setIsSelected(new Boolean(mTableControlState.getSelectedRowIndex() == index));
			
		// Exactly one column value, to match the single column defined by sColumnNames. The group
		// name is HTML-escaped before display.
		JSColumnValue[] values = new JSColumnValue[1];
			
		values[0] = new JSTextBoxInput();
	    values[0].setValue(HtmlText.escape(uiItem.getName()));
		row.setColumnValues(values);

	    return row;
    }


	// sColumnNames and sColumnAlignments must match table data at indices
    private static String[] sColumnNames = {"PackageGroupName"};
    /**
     * Read at the same indices as sColumnNames inside a loop bounded by that array's length, so it
     * must be at least as long.
     */
    private static String[] sColumnAlignments = {"left"};
}
