<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NavigatorPageSizePage p = NavigatorPageSizeClient.getNavigatorPageSizePage(request, response);
  if (p == null || p.doCloseNow()) {
%><html><body><p>pageSize=<%= p == null ? -1 : p.getPageSize() %> succeeded=<%= p != null && p.getPageResizeSucceeded() %></p>
<script type="text/javascript">
<% if (p != null && p.getPageResizeSucceeded()) { %>if (window.opener && window.opener.act) window.opener.act(126, '', '', <%= p.getPageSize() %>);<% } %>
window.close();
</script></body></html><%
    return;
  }
%><html>
<head><title>Page size</title></head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form method="post" action="navigatorPageSize.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="aid" value="100">
Items a page: <input name="pagesize" value="<%= p.getPageSize() %>" size="4">
<input type="submit" value="OK"> <input type="submit" value="Cancel" onclick="this.form.aid.value=101">
</form>
</body>
</html>
