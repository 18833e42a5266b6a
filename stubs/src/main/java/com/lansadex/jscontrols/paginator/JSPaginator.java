// Part of the stand-in for the portal's DHTML controls (outside product, not available): the range
// of a table's rows on show (0-based items start to end of the number of items), drawn as "first -
// last / count" with links to the previous and next batch.
package com.lansadex.jscontrols.paginator;

import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.util.Markup;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class JSPaginator
{
    private int startItem;
    private int endItem = -1;
    private int batchSize;
    private int numberOfItems;
    private JSAction nextBatchAction;
    private JSAction prevBatchAction;

    public int getStartItem()
    {
        return startItem;
    }

    public int getEndItem()
    {
        return endItem;
    }

    public void setStartItem(int startItem)
    {
        this.startItem = startItem;
    }

    public void setEndItem(int endItem)
    {
        this.endItem = endItem;
    }

    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }

    public void setNumberOfItems(int numberOfItems)
    {
        this.numberOfItems = numberOfItems;
    }

    public void setNextBatchAction(JSAction nextBatchAction)
    {
        this.nextBatchAction = nextBatchAction;
    }

    public void setPrevBatchAction(JSAction prevBatchAction)
    {
        this.prevBatchAction = prevBatchAction;
    }

    /**
     * Appends the paginator. The batch links run its own actions or, when rowsAction is given, that
     * action with ${TLM.startRow} and ${TLM.batchSize} of the batch.
     */
    public void appendHTML(StringBuilder out, JSAction rowsAction, Map<String, String> tokens, Locale locale)
    {
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        out.append("<div>");
        int size = Math.max(batchSize, 1);
        if (startItem > 0)
            appendLink(out, "&laquo;", rowsAction != null ? rowsAction : prevBatchAction, Math.max(0, startItem - size), tokens);
        out.append(' ').append(numberOfItems == 0 ? "0" : format.format(startItem + 1) + " - " + format.format(endItem + 1));
        out.append(" / ").append(format.format(numberOfItems)).append(' ');
        if (endItem + 1 < numberOfItems)
            appendLink(out, "&raquo;", rowsAction != null ? rowsAction : nextBatchAction, endItem + 1, tokens);
        out.append("</div>");
    }

    private void appendLink(StringBuilder out, String label, JSAction action, int start, Map<String, String> tokens)
    {
        if (action == null)
            out.append(label);
        else
            action.appendLink(out, label, Markup.with(Markup.with(tokens, "TLM.startRow", start), "TLM.batchSize", batchSize));
    }
}
