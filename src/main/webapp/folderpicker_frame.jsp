<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.lansadex.content.client.http.*" %><%
  int category = HttpClient.getIntParameter(request, "showItemCategory", 0);
  boolean folders = category == 0;
  PickerPage p = PickerClient.getPickerPage(request, response, folders);
  String cbf = request.getParameter("cbf");
  if (p == null) {
%><html><body><script type="text/javascript">window.close();</script></body></html><%
    return;
  }
  if (HttpClient.getActionId(request) == PickerClient.ACTION_FINISH) {
%><html><body><p>ids=<%= HtmlText.escape(p.getCheckedItemIds()) %> names=<%= HtmlText.escape(p.getCheckedItemNames()) %></p>
<script type="text/javascript">
<% if (cbf != null && cbf.length() != 0) { %>if (window.opener) window.opener.<%= cbf %>("<%= JavaScript.escape(p.getCheckedItemIds()) %>", "<%= JavaScript.escape(p.getCheckedItemNames()) %>"<%= p.getCallbackArguments() %>);<% } %>
window.close();
</script></body></html><%
    return;
  }
  int row = 0;
%><html>
<head><title>Choose</title>
<script type="text/javascript">
function act(aid, iid) { var f = document.forms.picker; f.aid.value = aid; f.iid.value = iid || ""; f.submit(); }
</script>
</head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form name="picker" method="post" action="folderpicker_frame.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="aid" value=""><input type="hidden" name="iid" value="">
<input type="hidden" name="cbf" value="<%= cbf == null ? "" : HtmlText.escape(cbf) %>">
<input type="hidden" name="showItemCategory" value="<%= category %>">
<%!
  /** A checkbox (multi-select, numbered rows) or radio button (single select) for the id. */
  static String check(PickerPage p, int row, String id) {
    String checked = p.wasItemChecked(id) ? " checked" : "";
    if (!p.isMultiSelect())
      return "<input type=\"radio\" name=\"itemId\" value=\"" + HtmlText.escape(id) + "\"" + checked + ">";
    return "<input type=\"hidden\" name=\"itemId" + row + "\" value=\"" + HtmlText.escape(id) + "\">"
      + "<input type=\"checkbox\" name=\"isCheckedItem" + row + "\" value=\"true\"" + checked + ">";
  }
%>
<% if (p.getFolderList() != null) for (Iterator i = p.getFolderList().iterator(); i.hasNext(); ) {
     PickerClient.FolderInfo f = (PickerClient.FolderInfo) i.next();
     if (f.folderUiItem == null) continue;
     NavigatorUiHelper.FolderUiItem folder = f.folderUiItem; %>
<div style="margin-left:<%= folder.depth * 2 %>em">
 <a href="javascript:act(<%= f.isOpen ? PickerClient.ACTION_CLOSE_FOLDER : PickerClient.ACTION_OPEN_FOLDER %>,'<%= folder.id %>')"><%= f.isOpen ? "[-]" : "[+]" %></a>
 <% if (folders && (folder.depth > 0 || p.rootIsCheckable())) { %><%= check(p, row++, folder.id) %><% } %>
 <%= HtmlText.escape(folder.name) %>
<% if (f.items != null) for (Iterator j = f.items.iterator(); j.hasNext(); ) {
     NavigatorUiHelper.FolderableUiItem item = (NavigatorUiHelper.FolderableUiItem) j.next(); %>
 <div style="margin-left:2em"><%= check(p, row++, item.id) %> <%= HtmlText.escape(item.name) %> (<%= item.getCategoryName() %>)</div>
<% } %>
</div>
<% } %>
<input type="hidden" name="totalItemCount" value="<%= row %>">
<input type="button" value="OK" onclick="act(<%= PickerClient.ACTION_FINISH %>)"> <input type="button" value="Cancel" onclick="window.close()">
</form>
</body>
</html>
