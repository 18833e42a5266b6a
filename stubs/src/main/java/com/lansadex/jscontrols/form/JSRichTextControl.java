// Part of the stand-in for the portal's DHTML controls (outside product, not available): the rich-
// text editor, drawn as its toolbar over a text area (id: the object name, form field: the input
// name) that holds the markup, with a preview below it that the display-mode button shows. The
// script ptRte gives the text area the methods the toolbar and menus call (insertHTML, cmd,
// launchLinkEditor, removeLink, launchImageEditor, launchTableEditor, insertReplacementToken,
// refresh). A right click shows the context menus.
package com.lansadex.jscontrols.form;

import com.lansadex.jscontrols.JSStandaloneComponent;
import com.lansadex.jscontrols.action.JSJavaScriptAction;
import com.lansadex.jscontrols.common.JSImage;
import com.lansadex.jscontrols.common.JSLink;
import com.lansadex.jscontrols.menu.JSContextMenu;
import com.lansadex.jscontrols.menu.JSSelectMenu;
import com.lansadex.jscontrols.menu.JSSimpleMenuItem;
import com.lansadex.jscontrols.toolbar.JSToolbar;
import com.lansadex.jscontrols.toolbar.JSToolbarButton;
import com.lansadex.jscontrols.toolbar.JSToolbarItem;
import com.lansadex.jscontrols.toolbar.JSToolbarMenuButton;
import com.lansadex.jscontrols.util.BrowserInfo;
import com.lansadex.jscontrols.util.Markup;

import java.net.URI;
import java.util.Map;

public class JSRichTextControl extends JSStandaloneComponent
{
    private static final String EDITOR_SCRIPT =
        "if(!window.ptRte)window.ptRte=function(id,images,links,imagePrompt,tokens){var t=document.getElementById(id);if(!t)return;"
        + "var p=document.getElementById(id+'_preview');"
        + "var W={bold:['<b>','</b>'],italic:['<i>','</i>'],underline:['<u>','</u>'],orderedList:['<ol><li>','</li></ol>'],"
        + "unorderedList:['<ul><li>','</li></ul>'],justifyLeft:['<div align=\"left\">','</div>'],"
        + "justifyCenter:['<div align=\"center\">','</div>'],justifyRight:['<div align=\"right\">','</div>'],"
        + "indent:['<blockquote>','</blockquote>']};"
        + "function ask(m,l){for(var i=0;i<l.length;i++)m+='\\n'+(i+1)+': '+l[i][1];var a=prompt(m,'');var n=parseInt(a,10);"
        + "return a&&String(n)==a&&n>0&&n<=l.length?l[n-1][0]:a;}"
        + "function edit(f){var s=t.selectionStart,e=t.selectionEnd,v=t.value;t.value=v.substring(0,s)+f(v.substring(s,e))+v.substring(e);t.refresh();}"
        + "t.refresh=function(){if(p.hidden)return;var h=t.value;"
        + "for(var i=0;i<tokens.length;i++)h=h.replace(new RegExp(tokens[i][0],'gi'),tokens[i][1]);p.innerHTML=h;};"
        + "t.insertHTML=function(a,b){edit(function(v){return a+v+(b||'');});t.focus();};"
        + "t.cmd=function(c,a){if(W[c])t.insertHTML(W[c][0],W[c][1]);"
        + "else if(c=='undo'||c=='redo'){t.focus();document.execCommand(c);}"
        + "else if(c=='outdent')edit(function(v){return v.replace(/<\\/?blockquote>/gi,'');});"
        + "else if(c=='foreColor'||c=='backColor'){var k=prompt(c,'');if(k)t.insertHTML('<span style=\"'+(c=='foreColor'?'':'background-')+'color:'+k+'\">','</span>');}"
        + "else if(c=='fontName')t.insertHTML('<font face=\"'+a+'\">','</font>');"
        + "else if(c=='fontSize')t.insertHTML('<font size=\"'+a+'\">','</font>');"
        + "else if(c=='margins'){var m=prompt(c,'');if(m)t.insertHTML('<div style=\"margin:'+m+'\">','</div>');}"
        + "else if(c=='formatSource'){t.value=t.value.replace(/(<\\/(p|div|li|ul|ol|table|tr|blockquote)>|<br\\s*\\/?>)(?!\\n)/gi,'$1\\n');t.refresh();}"
        + "else if(c=='displayMode'){p.hidden=!p.hidden;t.refresh();}else t.refresh();};"
        + "t.launchLinkEditor=function(){var u=ask('URL',links);if(u)t.insertHTML('<a href=\"'+u+'\">','</a>');};"
        + "t.removeLink=function(){edit(function(v){return v.replace(/<\\/?a\\b[^>]*>/gi,'');});};"
        + "t.launchImageEditor=function(){var u=ask(imagePrompt,images);if(u)t.insertHTML('<img src=\"'+u+'\">');};"
        + "t.launchTableEditor=function(){var d=(prompt('rows, columns','2, 2')||'').split(','),r=parseInt(d[0],10),c=parseInt(d[1],10),h='<table border=\"1\">';"
        + "for(var i=0;i<r;i++){h+='<tr>';for(var j=0;j<c;j++)h+='<td>&nbsp;</td>';h+='</tr>';}if(r>0&&c>0)t.insertHTML(h+'</table>');};"
        + "t.insertReplacementToken=function(m){var d=document.createElement('textarea');d.innerHTML=m;t.insertHTML(d.value);};};\n";

    private final JSToolbar toolbar = new JSToolbar();
    private boolean urlsRelativeToRoot;
    private JSImage[] availableImages = new JSImage[0];
    private JSLink[] availableLinks = new JSLink[0];
    private BrowserInfo browser;
    private JSContextMenu contextMenu;
    private JSContextMenu tableContextMenu;
    private String formName;
    private String inputName;
    private String height;
    private String width;
    private String initialValue;
    private boolean disabled;
    private String relativeBaseURL;
    private JSRichTextToken[] replacementTokens = new JSRichTextToken[0];
    private String stylesheet;

    public JSRichTextControl()
    {
        toolbar.setStandaloneFeaturesDisabled(true);
    }

    private static JSToolbarButton button(String text, String script)
    {
        JSToolbarButton button = new JSToolbarButton();
        button.setText(text);
        button.setTooltip(text);
        button.setAction(new JSJavaScriptAction("${RTC.objName}." + script));
        return button;
    }

    private static JSToolbarMenuButton menuButton(String text, String command, String[] arguments)
    {
        JSToolbarMenuButton button = new JSToolbarMenuButton();
        button.setText(text);
        JSSelectMenu menu = new JSSelectMenu();
        for (String argument : arguments)
        {
            JSSimpleMenuItem item = new JSSimpleMenuItem();
            item.setText(argument);
            item.setAction(new JSJavaScriptAction("${RTC.objName}." + command + "'" + argument + "')"));
            menu.addMenuItem(item);
        }
        button.setMenu(menu);
        return button;
    }

    public static JSToolbarItem getFontNameSelect()
    {
        return menuButton("Font", "cmd('fontName',", new String[] {"Arial", "Courier New", "Georgia", "Times New Roman", "Verdana"});
    }

    public static JSToolbarItem getFontSizeSelect()
    {
        return menuButton("Size", "cmd('fontSize',", new String[] {"1", "2", "3", "4", "5", "6", "7"});
    }

    public static JSToolbarButton getBoldButton()
    {
        return button("Bold", "cmd('bold')");
    }

    public static JSToolbarButton getItalicButton()
    {
        return button("Italic", "cmd('italic')");
    }

    public static JSToolbarButton getUnderlineButton()
    {
        return button("Underline", "cmd('underline')");
    }

    public static JSToolbarButton getUndoButton()
    {
        return button("Undo", "cmd('undo')");
    }

    public static JSToolbarButton getRedoButton()
    {
        return button("Redo", "cmd('redo')");
    }

    public static JSToolbarButton getIndentButton()
    {
        return button("Indent", "cmd('indent')");
    }

    public static JSToolbarButton getOutdentButton()
    {
        return button("Outdent", "cmd('outdent')");
    }

    public static JSToolbarButton getOrderedListButton()
    {
        return button("Numbered list", "cmd('orderedList')");
    }

    public static JSToolbarButton getUnorderedListButton()
    {
        return button("Bulleted list", "cmd('unorderedList')");
    }

    public static JSToolbarButton getJustifyLeftButton()
    {
        return button("Left", "cmd('justifyLeft')");
    }

    public static JSToolbarButton getJustifyCenterButton()
    {
        return button("Center", "cmd('justifyCenter')");
    }

    public static JSToolbarButton getJustifyRightButton()
    {
        return button("Right", "cmd('justifyRight')");
    }

    public static JSToolbarButton getMarginsButton()
    {
        return button("Margins", "cmd('margins')");
    }

    public static JSToolbarButton getRefreshButton()
    {
        return button("Refresh", "cmd('refresh')");
    }

    public static JSToolbarButton getFormatSourceButton()
    {
        return button("Format source", "cmd('formatSource')");
    }

    public static JSToolbarButton getDisplayModeButton()
    {
        return button("Preview", "cmd('displayMode')");
    }

    public static JSToolbarButton getForegroundColorPickerButton()
    {
        return button("Text color", "cmd('foreColor')");
    }

    public static JSToolbarButton getBackgroundColorPickerButton()
    {
        return button("Background color", "cmd('backColor')");
    }

    public static JSToolbarButton getAddLinkButton()
    {
        return button("Link", "launchLinkEditor()");
    }

    public static JSToolbarButton getRemoveLinkButton()
    {
        return button("Remove link", "removeLink()");
    }

    public static JSToolbarMenuButton getLinkMenuButton()
    {
        JSToolbarMenuButton button = new JSToolbarMenuButton();
        button.setText("Link");
        return button;
    }

    public static JSToolbarMenuButton getImageMenuButton()
    {
        JSToolbarMenuButton button = new JSToolbarMenuButton();
        button.setText("Image");
        return button;
    }

    public static JSToolbarMenuButton getTableMenuButton()
    {
        JSToolbarMenuButton button = new JSToolbarMenuButton();
        button.setText("Table");
        JSSelectMenu menu = new JSSelectMenu();
        JSSimpleMenuItem item = new JSSimpleMenuItem();
        item.setText("Insert table");
        item.setAction(new JSJavaScriptAction("${RTC.objName}.launchTableEditor(true)"));
        menu.addMenuItem(item);
        button.setMenu(menu);
        return button;
    }

    public JSToolbar getToolbar()
    {
        return toolbar;
    }

    public void setAreURLsRelativeToRoot(Boolean relative)
    {
        urlsRelativeToRoot = Boolean.TRUE.equals(relative);
    }

    public void setAvailableImages(JSImage[] availableImages)
    {
        this.availableImages = availableImages;
    }

    public void setAvailableLinks(JSLink[] availableLinks)
    {
        this.availableLinks = availableLinks;
    }

    public void setBrowser(BrowserInfo browser)
    {
        this.browser = browser;
    }

    public void setContextMenu(JSContextMenu contextMenu)
    {
        this.contextMenu = contextMenu;
    }

    public void setTableContextMenu(JSContextMenu tableContextMenu)
    {
        this.tableContextMenu = tableContextMenu;
    }

    public void setFormName(String formName)
    {
        this.formName = formName;
    }

    public void setInputName(String inputName)
    {
        this.inputName = inputName;
    }

    public void setHeight(String height)
    {
        this.height = height;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public void setInitialValue(String initialValue)
    {
        this.initialValue = initialValue;
    }

    public void setIsDisabled(Boolean disabled)
    {
        this.disabled = Boolean.TRUE.equals(disabled);
    }

    public void setRelativeBaseURL(String relativeBaseURL)
    {
        this.relativeBaseURL = relativeBaseURL;
    }

    public void setReplacementTokens(JSRichTextToken[] replacementTokens)
    {
        this.replacementTokens = replacementTokens;
    }

    public void setStylesheet(String stylesheet)
    {
        this.stylesheet = stylesheet;
    }

    protected Map<String, String> tokens()
    {
        return Markup.with(super.tokens(), "RTC.objName", objName);
    }

    private boolean editable()
    {
        return !disabled && (browser == null || browser.hasTextSelection());
    }

    protected void appendInner(StringBuilder out)
    {
        if (editable())
            toolbar.appendItems(out, tokens());
        out.append("<textarea");
        Markup.attr(out, "id", objName);
        Markup.attr(out, "name", inputName);
        Markup.attr(out, "style", (width != null ? "width:" + Markup.length(width) + ";" : "") + (height != null ? "height:" + Markup.length(height) : ""));
        if (editable() && (contextMenu != null || tableContextMenu != null))
            Markup.attr(out, "oncontextmenu", "var m=document.getElementById('" + Markup.js(objName) + "_menu');m.hidden=!m.hidden;return false;");
        out.append(disabled ? " disabled>" : ">").append(Markup.html(initialValue)).append("</textarea>");
        if (editable() && (contextMenu != null || tableContextMenu != null))
        {
            out.append("<div hidden");
            Markup.attr(out, "id", objName + "_menu");
            out.append('>');
            if (contextMenu != null)
                contextMenu.appendList(out, tokens());
            if (tableContextMenu != null)
                tableContextMenu.appendList(out, tokens());
            out.append("</div>");
        }
        out.append("<div hidden");
        Markup.attr(out, "id", objName + "_preview");
        out.append("></div>");
    }

    protected void appendScript(StringBuilder out)
    {
        out.append(EDITOR_SCRIPT).append("ptRte('").append(Markup.js(objName)).append("',[");
        for (int i = 0; i < availableImages.length; i++)
            out.append(i > 0 ? ",['" : "['").append(Markup.js(relative(availableImages[i].getImgSrc()))).append("','")
                .append(Markup.js(availableImages[i].getTooltip())).append("']");
        out.append("],[");
        for (int i = 0; i < availableLinks.length; i++)
            out.append(i > 0 ? ",['" : "['").append(Markup.js(relative(availableLinks[i].getURL()))).append("','")
                .append(Markup.js(availableLinks[i].getLinkLabel())).append("']");
        out.append("],'").append(Markup.js(customString("ServerRef", "Image URL"))).append("',[");
        for (int i = 0; i < replacementTokens.length; i++)
        {
            JSRichTextToken token = replacementTokens[i];
            StringBuilder span = new StringBuilder("<span");
            Markup.attr(span, "style", token.style);
            Markup.attr(span, "title", token.tooltip);
            span.append('>').append(token.label).append("</span>");
            out.append(i > 0 ? ",['" : "['").append(Markup.js(token.token)).append("','").append(Markup.js(span.toString())).append("']");
        }
        out.append("]);\n");
        super.appendScript(out);
    }

    /** The URL relative to the relative base URL's folder, or to its server's root when URLs are relative to the root. */
    private String relative(String url)
    {
        if (url == null || relativeBaseURL == null)
            return url;
        URI base = URI.create(relativeBaseURL);
        String root = base.getScheme() + "://" + base.getRawAuthority();
        if (urlsRelativeToRoot)
            return url.startsWith(root + "/") ? url.substring(root.length()) : url;
        String folder = relativeBaseURL.substring(0, relativeBaseURL.lastIndexOf('/') + 1);
        return url.startsWith(folder) ? url.substring(folder.length()) : url;
    }
}
