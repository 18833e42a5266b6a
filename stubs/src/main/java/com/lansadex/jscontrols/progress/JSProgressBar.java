// Part of the stand-in for the portal's DHTML controls (outside product, not available): a progress
// bar with its message above and its status beside it; until it is complete it runs its reload
// action a second after it is drawn.
package com.lansadex.jscontrols.progress;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.action.JSAction;
import com.lansadex.jscontrols.common.JSVerticalAlignment;
import com.lansadex.jscontrols.util.Markup;

public class JSProgressBar extends JSStandaloneComponent
{
    private boolean complete;
    private int containerWidth = 200;
    private int barWidth;
    private String progressMessage;
    private String statusMessage;
    private JSVerticalAlignment statusMessagePositioning = JSVerticalAlignment.CENTER;
    private JSAction reloadAction;

    public void setIsComplete(Boolean complete)
    {
        this.complete = Boolean.TRUE.equals(complete);
    }

    public void setProgressBarContainerWidth(int containerWidth)
    {
        this.containerWidth = containerWidth;
    }

    public void setProgressBarWidth(int barWidth)
    {
        this.barWidth = barWidth;
    }

    public void setProgressMessage(String progressMessage)
    {
        this.progressMessage = progressMessage;
    }

    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public void setStatusMessagePositioning(JSVerticalAlignment statusMessagePositioning)
    {
        this.statusMessagePositioning = statusMessagePositioning;
    }

    public void setReloadAction(JSAction reloadAction)
    {
        this.reloadAction = reloadAction;
    }

    protected void appendInner(StringBuilder out)
    {
        out.append("<div");
        Markup.attr(out, "id", innerId());
        out.append("><div>").append(Markup.html(progressMessage)).append("</div><progress");
        Markup.attr(out, "max", containerWidth);
        Markup.attr(out, "value", Math.min(barWidth, containerWidth));
        Markup.attr(out, "style", "width:" + containerWidth + "px;vertical-align:" + (statusMessagePositioning == JSVerticalAlignment.CENTER ? "middle" : "top"));
        out.append("></progress> <span>").append(Markup.html(statusMessage)).append("</span></div>");
    }

    protected void appendScript(StringBuilder out)
    {
        super.appendScript(out);
        if (!complete && reloadAction != null)
            out.append("setTimeout(function(){").append(reloadAction.toScript(tokens())).append("},1000);\n");
    }
}
