/*
 * Builds the client-side table that lists the portlet objects of one object group, with an icon, a
 * type label and an inline-edit checkbox for each row. The constructor fixes the container and
 * object names. initialize applies the display settings and the empty-table text. The _setupTLM
 * methods define the row types, columns and actions on the shared mTLM model, and _getTLMRow turns
 * each entry of mElements into a row. A row's directory category picks its row type, so categories
 * index the parallel sRowTypeImages and sRowTypeTooltipKeys arrays.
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
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.common.JSSelectionCardinality;
import com.lansadex.jscontrols.common.JSSelectionMethod;
import com.lansadex.jscontrols.table.JSCheckboxInput;
import com.lansadex.jscontrols.table.JSColumn;
import com.lansadex.jscontrols.table.JSColumnValue;
import com.lansadex.jscontrols.table.JSImageColumnValue;
import com.lansadex.jscontrols.table.JSInputColumnValueState;
import com.lansadex.jscontrols.table.JSRow;
import com.lansadex.jscontrols.table.JSRowBackgroundScheme;
import com.lansadex.jscontrols.table.JSRowType;
import com.lansadex.jscontrols.table.JSTextColumnValue;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortletObjectTableControl extends TableControl {

	public PortletObjectTableControl(HttpClient aClient, HttpServletRequest aReq, HttpServletResponse aResp) {
		super(aClient,aReq,aResp);
		
		// The container is the element the table draws into, and the object name is how scripts
		// refer to it; it is the same string the explorer passes to setEnabledButtons.
		mTLM.setContainer(TABLE_CONTAINER_NAME);
		mTLM.setObjName(TABLE_OBJECT_NAME);
	}
	
	public void initialize(List aElements, TableControlState aTableControlState) throws DataException {
		super.initialize(aElements, aTableControlState);
		mTLM.setPaginationFooterIsVisible(Boolean.FALSE);
		mTLM.setDoGlobalComponentFocus(Boolean.TRUE);
		mTLM.setRowBackgroundScheme(JSRowBackgroundScheme.ROW_COLOR_WHITE);
		
		Properties custStringProps = new Properties();			
		// A null list means no group is selected, while a non-null list, even an empty one, means
		// the chosen group has no objects; the chosen text replaces the table's NoDataInTable
		// string.
		String noRowsMsgKey = aElements == null ? "PackageObjectTableNoRowsNoGroup" : "PackageObjectTableNoRowsEmptyGroup";			
		custStringProps.setProperty("NoDataInTable", StringResource.get(noRowsMsgKey));
		mTLM.setCustomStrings(custStringProps);

		mTLM.setScrollHeight(-1);
	}
	
	protected void _setupTLMRowTypes() {
		// One row type is made per entry of sRowTypeImages, in the same order, so a row type index
		// equals a directory category; sRowTypeTooltipKeys must be at least as long.
		int len = sRowTypeImages.length;
		JSRowType[] rowTypes = new JSRowType[len];

		for (int i = 0; i < rowTypes.length; i++) {
			JSRowType rowType = new JSRowType();
			JSImage image = new JSImage();

			String imageName = sRowTypeImages[i];
			String typeName = StringResource.get(sRowTypeTooltipKeys[i]);

			image.setImgSrc(this.getContentImagesUri() + imageName);
			image.setAlign("absmiddle");
			image.setBorder(0);
			image.setImgWidth("18");
			image.setImgHeight("20");
			image.setTooltip(typeName);
			image.setAltText(typeName);

			JSImageColumnValue imageVal = new JSImageColumnValue(image);
			imageVal.setTooltip(typeName);

			// Slot 2 stays null for every row type except index 3.
			JSColumnValue[] colVals = new JSColumnValue[3];
			colVals[0] = imageVal;
			colVals[1] = new JSTextColumnValue(typeName);
			// only content items get the inline checkbox
			if(i==3){
				JSCheckboxInput cb = new JSCheckboxInput();
				// The checkbox is disabled outside edit mode, matching _setupTLMRowActions, which
				// registers the inline-edit action only while editing.
				cb.setIsDisabled(new Boolean(!amEditing()));
				cb.setState(JSInputColumnValueState.EDITABLE_ALWAYS);
				colVals[2] = cb;			
			}
			
			rowType.setColumnValues(colVals);

			rowTypes[i] = rowType;
		}

		mTLM.setRowTypes(rowTypes);
	}

	protected void _setupTLMColumns() {
		JSColumn[] jsColumns = new JSColumn[sColumnNames.length];

		// The loop runs over sColumnNames, so sColumnAlignments and sColumnWidths need at least as
		// many entries; the column ids are the indexes as strings, "0" to "2".
		for (int i = 0; i < sColumnNames.length; i++) {
			JSColumn jsColumn = new JSColumn();

			jsColumn.setId(String.valueOf(i));
			jsColumn.setName(StringResource.get(sColumnNames[i]));
			jsColumn.setAlign(sColumnAlignments[i]);
			jsColumn.setWidth(sColumnWidths[i]);

			jsColumns[i] = jsColumn;
		}

		mTLM.setColumns(jsColumns);
	}
	
	protected void _setupTLMRowActions() {
		super._setupTLMRowActions();
		mTLM.setRowSelectionMethod(JSSelectionMethod.CLICK);
		mTLM.setRowSelectionCardinality(JSSelectionCardinality.SINGLE_SELECT);
		// ${ROW.index} is a template token, so each row calls selectPortletObject with its own
		// index.
		JSAction rowSelectAction = new JSJavaScriptAction("selectPortletObject('${ROW.index}')");
		mTLM.setRowSelectionAction(rowSelectAction);
		if(amEditing()){
			mTLM.setAreRowsEditable(Boolean.TRUE);
			// The placeholders send the edited row's index and the checkbox's checked state with
			// the generated action.
			String setInlineParams ="taid=156&objectIndex=${ROW.index}&editInline=${CHECKBOX.isChecked}";
			JSAction setInlineAction = actionGenerator.generateAction(setInlineParams);
			mTLM.setEditRowColumnValueAction(setInlineAction);
		}
		else
			mTLM.setAreRowsEditable(Boolean.FALSE);
	}

	protected JSRow _getTLMRow(int index) throws DataException {
		PortletEditorConfiguration.PortletObject uiItem = (PortletEditorConfiguration.PortletObject) mElements.get(index);

		JSRow row = new JSRow();
		row.setId(uiItem.getUniqueId());
		// Only the row whose index equals the stored selected index is flagged, which fits the
		// single-select setting.
		row.setIsSelected(new Boolean(mTableControlState.getSelectedRowIndex() == index));
		// The category doubles as the row type index, so it must lie within 0 to 4 to reach one of
		// the five row types.
		row.setRowTypeIndex(uiItem.getDirectoryCategory());
			
		JSColumnValue[] values = new JSColumnValue[3];
		values[0] = new JSImageColumnValue(HtmlText.escape(uiItem.getName()));
		// Only category 3 rows get a checkbox, matching the one row type that defines a checkbox;
		// its checked state comes from the object's editInline flag.
		if(uiItem.getDirectoryCategory()==3){
			JSCheckboxInput cb = new JSCheckboxInput();
			cb.setIsChecked(new Boolean(uiItem.editInline()));	
			values[2] = cb;
		}
		row.setColumnValues(values);
		return row;
	}
	
	public static final String TABLE_OBJECT_NAME = "objectTable";
	public static final String TABLE_CONTAINER_NAME = "objectTableDiv";
	public static final String INLINE_CHECKBOX_NAME = "inlineCheckbox";

	private static String[] sColumnNames = new String[] { "PackagePortletObject", "PackagePortletObjectType", "PackagePortletObjectInline" };
	
	private static String[] sColumnAlignments = new String[] { "left", "left", "center" };
	
	private static String[] sColumnWidths = new String[] { "50%", "30%", "20%" };
	
	static String[] sRowTypeImages = new String[] {
		"icon_folder.gif",
		"icon_presentation_template.gif",
		"icon_data_entry_template.gif",
		"icon_content_item.gif",
		"icon_selection_list.gif" };
	
	static String[] sRowTypeTooltipKeys = new String[] {
		"Folder", "Template", "ContentType", "ContentItem", "SelectionList" };

}
