// Part of the stand-in for the portal's DHTML controls (outside product, not available): a table of
// rows under sortable column headers, with a view menu above and the paginator below. A click on a
// row marks it selected and runs the selection action, a double click the detail action; the tokens
// ${ROW.index} (index in all rows), ${ROW.id}, ${ROW.id2} and ${COLUMN.id} are filled for them.
// A table is named on creation (table1, table2, ...), so its actions and XML updates find it when
// its caller gives it no name of its own.
package com.lansadex.jscontrols.table;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.common.JSSelectionCardinality;
import com.lansadex.jscontrols.common.JSSelectionMethod;
import com.lansadex.jscontrols.layout.IPanelNestableComponent;
import com.lansadex.jscontrols.menu.JSSelectMenu;
import com.lansadex.jscontrols.paginator.JSPaginator;
import com.lansadex.jscontrols.util.Markup;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class JSTableControl extends JSStandaloneComponent implements IPanelNestableComponent
{
    private static final AtomicInteger tables = new AtomicInteger();

    private JSPaginator paginator = new JSPaginator();
    private JSColumn[] columns = new JSColumn[0];
    private JSRow[] rows = new JSRow[0];
    private JSRowType[] rowTypes = new JSRowType[0];
    private boolean rowsEditable;
    private boolean clientPaginationEnabled = true;
    private boolean clientSortEnabled;
    private JSAction colSortAscAction;
    private JSAction colSortDescAction;
    private int currentSortColumnIndex = -1;
    private JSRowSortDirection currentSortDirection = JSRowSortDirection.ASCENDING;
    private boolean globalComponentFocus;
    private JSAction editRowColumnValueAction;
    private JSAction getRowsAction;
    private boolean focused;
    private boolean paginationFooterVisible = true;
    private JSRowBackgroundScheme rowBackgroundScheme = JSRowBackgroundScheme.ROW_COLOR_WHITE;
    private JSAction rowDetailAction;
    private JSAction rowSelectionAction;
    private JSSelectionCardinality rowSelectionCardinality;
    private JSSelectionMethod rowSelectionMethod = JSSelectionMethod.CLICK;
    private int scrollHeight;
    private boolean useSelectForViews;
    private JSSelectMenu viewMenu;

    public JSTableControl()
    {
        objName = "table" + tables.incrementAndGet();
    }

    public JSPaginator getPaginator()
    {
        return paginator;
    }

    public void setPaginator(JSPaginator paginator)
    {
        this.paginator = paginator;
    }

    public void setColumns(JSColumn[] columns)
    {
        this.columns = columns;
    }

    public void setRows(JSRow[] rows)
    {
        this.rows = rows;
    }

    public void setRowTypes(JSRowType[] rowTypes)
    {
        this.rowTypes = rowTypes;
    }

    public void setAreRowsEditable(Boolean editable)
    {
        rowsEditable = Boolean.TRUE.equals(editable);
    }

    public void setClientPaginationEnabled(Boolean enabled)
    {
        clientPaginationEnabled = Boolean.TRUE.equals(enabled);
    }

    public void setClientSortEnabled(Boolean enabled)
    {
        clientSortEnabled = Boolean.TRUE.equals(enabled);
    }

    public void setColSortAscAction(JSAction action)
    {
        colSortAscAction = action;
    }

    public void setColSortDescAction(JSAction action)
    {
        colSortDescAction = action;
    }

    public void setCurrentSortColumnIndex(int index)
    {
        currentSortColumnIndex = index;
    }

    public void setCurrentSortDirection(JSRowSortDirection direction)
    {
        currentSortDirection = direction;
    }

    public void setDoGlobalComponentFocus(Boolean focus)
    {
        globalComponentFocus = Boolean.TRUE.equals(focus);
    }

    public void setEditRowColumnValueAction(JSAction action)
    {
        editRowColumnValueAction = action;
    }

    public void setGetRowsAction(JSAction action)
    {
        getRowsAction = action;
    }

    public void setIsFocused(Boolean focused)
    {
        this.focused = Boolean.TRUE.equals(focused);
    }

    public void setPaginationFooterIsVisible(Boolean visible)
    {
        paginationFooterVisible = Boolean.TRUE.equals(visible);
    }

    public void setRowBackgroundScheme(JSRowBackgroundScheme scheme)
    {
        rowBackgroundScheme = scheme;
    }

    public void setRowDetailAction(JSAction action)
    {
        rowDetailAction = action;
    }

    public void setRowSelectionAction(JSAction action)
    {
        rowSelectionAction = action;
    }

    public void setRowSelectionCardinality(JSSelectionCardinality cardinality)
    {
        rowSelectionCardinality = cardinality;
    }

    public void setRowSelectionMethod(JSSelectionMethod method)
    {
        rowSelectionMethod = method;
    }

    public void setScrollHeight(int scrollHeight)
    {
        this.scrollHeight = scrollHeight;
    }

    public void setUseSelectForViews(Boolean useSelect)
    {
        useSelectForViews = Boolean.TRUE.equals(useSelect);
    }

    public void setViewMenu(JSSelectMenu viewMenu)
    {
        this.viewMenu = viewMenu;
    }

    protected void appendInner(StringBuilder out)
    {
        Map<String, String> tokens = tokens();
        out.append("<div");
        Markup.attr(out, "style", scrollHeight > 0 ? "overflow:auto;height:" + scrollHeight + "px" : null);
        out.append('>');
        if (viewMenu != null)
        {
            if (useSelectForViews)
                viewMenu.appendSelect(out, tokens, null);
            else
                viewMenu.appendList(out, tokens);
        }
        out.append("<table");
        Markup.attr(out, "id", innerId());
        out.append(globalComponentFocus || focused ? " tabindex=\"0\"><tr>" : "><tr>");
        boolean toolbars = false;
        for (JSRow row : rows)
            toolbars |= row.rightRowToolbar != null;
        for (int c = 0; c < columns.length; c++)
            appendHeader(out, c, tokens);
        out.append(toolbars ? "<th></th></tr>" : "</tr>");
        for (int r = 0; r < rows.length; r++)
            appendRow(out, r, tokens);
        if (rows.length == 0)
        {
            out.append("<tr><td");
            Markup.attr(out, "colspan", columns.length);
            out.append('>').append(Markup.html(customString("NoDataInTable", ""))).append("</td></tr>");
        }
        out.append("</table>");
        if (paginationFooterVisible)
            paginator.appendHTML(out, clientPaginationEnabled ? getRowsAction : null, tokens, locale);
        out.append("</div>");
    }

    private void appendHeader(StringBuilder out, int c, Map<String, String> tokens)
    {
        JSColumn column = columns[c];
        out.append("<th");
        Markup.attr(out, "align", column.align);
        Markup.attr(out, "width", column.width);
        out.append('>');
        String name = Markup.html(column.name);
        boolean current = c == currentSortColumnIndex;
        boolean ascending = currentSortDirection != JSRowSortDirection.DESCENDING;
        if (current)
            name += ascending ? " &#9650;" : " &#9660;";
        JSAction sort = current && ascending ? colSortDescAction : colSortAscAction;
        if (column.sortable && !clientSortEnabled && sort != null)
            sort.appendLink(out, name, Markup.with(tokens, "COLUMN.id", column.id));
        else
            out.append(name);
        out.append("</th>");
    }

    private void appendRow(StringBuilder out, int r, Map<String, String> tokens)
    {
        JSRow row = rows[r];
        Map<String, String> rowTokens = Markup.with(tokens, "ROW.index", paginator.getStartItem() + r);
        if (row.id != null)
            rowTokens = Markup.with(rowTokens, "ROW.id", row.id);
        if (row.id2 != null)
            rowTokens = Markup.with(rowTokens, "ROW.id2", row.id2);
        out.append("<tr");
        Markup.attr(out, "class", rowBackgroundScheme == JSRowBackgroundScheme.ROW_COLOR_ALTERNATED && r % 2 == 1 ? "alt" : null);
        Markup.attr(out, "aria-selected", row.selected ? "true" : null);
        if (rowSelectionMethod == JSSelectionMethod.CLICK && rowSelectionAction != null)
        {
            String select = rowSelectionCardinality == JSSelectionCardinality.SINGLE_SELECT
                ? "for(var i=0;i<this.parentNode.rows.length;i++)this.parentNode.rows[i].removeAttribute('aria-selected');" : "";
            Markup.attr(out, "onclick", select + "this.setAttribute('aria-selected','true');" + rowSelectionAction.toScript(rowTokens));
        }
        if (rowDetailAction != null)
            Markup.attr(out, "ondblclick", rowDetailAction.toScript(rowTokens));
        out.append('>');
        JSRowType type = row.rowTypeIndex >= 0 && row.rowTypeIndex < rowTypes.length ? rowTypes[row.rowTypeIndex] : null;
        JSColumnValue.Cell cell = new JSColumnValue.Cell(rowTokens, editRowColumnValueAction, rowsEditable);
        for (int c = 0; c < columns.length; c++)
        {
            JSColumnValue typeValue = type != null && c < type.columnValues.length ? type.columnValues[c] : null;
            JSColumnValue value = c < row.columnValues.length ? row.columnValues[c] : null;
            JSColumnValue fallback = sameKind(value, typeValue) ? typeValue : null;
            if (value == null)
                value = typeValue;
            if (fallback == null && sameKind(value, columns[c].columnValue))
                fallback = columns[c].columnValue;
            out.append("<td");
            Markup.attr(out, "align", columns[c].align);
            out.append('>');
            if (value != null)
                value.appendHTML(out, fallback, cell);
            out.append("</td>");
        }
        if (row.rightRowToolbar != null)
        {
            out.append("<td>");
            row.rightRowToolbar.appendItems(out, rowTokens);
            out.append("</td>");
        }
        out.append("</tr>");
    }

    private static boolean sameKind(JSColumnValue value, JSColumnValue other)
    {
        return value != null && other != null && value != other && value.getClass() == other.getClass();
    }

    protected void appendScript(StringBuilder out)
    {
        super.appendScript(out);
        String id = innerId();
        if (focused && id != null)
            out.append("document.getElementById('").append(Markup.js(id)).append("').focus();\n");
    }
}
