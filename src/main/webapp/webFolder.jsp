<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
WebFolderPage p = WebFolderClient.getWebFolderPage(request, response);
if (p == null) return;
%><html><head><title>Web folder</title></head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<p>Web folder address: <a id="location" href="<%= HtmlText.escape(p.getWebFolderLocation()) %>"><%= HtmlText.escape(p.getWebFolderLocation()) %></a></p>
<p>User name: <span id="user"><%= HtmlText.escape(p.getWebFolderUserName()) %></span></p>
<form method="post" action="webFolder.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<button type="submit" name="aid" value="<%= WebFolderClient.ACTION_CLOSE %>">Close</button>
</form>
</body></html>
