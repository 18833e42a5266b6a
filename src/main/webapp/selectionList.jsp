<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
SelectionListPage p = SelectionListClient.getSelectionListPage(request, response);
if (p == null) return;
%><html><head><title>Selection list</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
<script>
function AddPath(name, level) { document.write((level > 0 ? ' / ' : '') + name.replace(/</g, '&lt;')); }
function AddItem(pos, value) {
  document.write('<tr><td><input type="checkbox" name="selectprop" value="' + pos + '"></td><td><input type="text" name="pname' + pos + '" value="' + value.replace(/&/g, '&amp;').replace(/"/g, '&quot;') + '"></td><td>'
    + '<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_MOVE_ITEM_UP %>" onClick="this.form.ppos.value=' + pos + '">Up</button>'
    + '<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_MOVE_ITEM_DOWN %>" onClick="this.form.ppos.value=' + pos + '">Down</button>'
    + '<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_DELETE_ITEM %>" onClick="this.form.ppos.value=' + pos + '">Delete</button></td></tr>');
}
</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<p>Folder: <script><%= p.getPath() %></script> &middot; List id: <span id="listId"><%= p.getId() %></span></p>
<form method="post" action="selectionList.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="changed" value="true">
<input type="hidden" name="ppos" value="0">
<p>Name: <input type="text" name="name" value="<%= HtmlText.escape(p.getName()) %>"></p>
<table><script><%= p.getAddItems() %></script></table>
<p><button type="submit" name="aid" value="<%= SelectionListClient.ACTION_ADD_ITEMS %>">More rows</button>
<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_DELETE_ITEMS %>">Delete the checked values</button></p>
<p><button type="submit" name="aid" value="<%= SelectionListClient.ACTION_SAVE %>">Save</button>
<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_SAVE_AND_CLOSE %>">Save and close</button>
<button type="submit" name="aid" value="<%= SelectionListClient.ACTION_CANCEL %>">Cancel</button></p>
</form>
</body></html>
