<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  RenameItemPage p = RenameItemClient.getRenameItemPage(request, response);
  if (p == null || p.doCloseNow()) {
%><html><body><p>changed=<%= p != null && p.hasChanged() %></p><script type="text/javascript">
<% if (p != null && p.hasChanged()) { %>if (window.opener && window.opener.act) window.opener.act(105);<% } %>
window.close();</script></body></html><%
    return;
  }
%><html>
<head><title>Rename</title></head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form method="post" action="renameItem.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="aid" value="100">
Name: <input name="itemname" value="<%= HtmlText.escape(p.getItemName()) %>">
<input type="submit" value="Rename"> <input type="button" value="Cancel" onclick="window.close()">
</form>
</body>
</html>
