<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NewFolderPage p = NewFolderClient.getNewFolderPage(request, response);
  if (p == null || p.doCloseNow()) {
%><html><body><p>folder=<%= p == null ? "" : p.getFolderId() %></p><script type="text/javascript">
if (window.opener && window.opener.act) window.opener.act(105);
window.close();</script></body></html><%
    return;
  }
%><html>
<head><title><%= p.isSection() ? "New section" : "New folder" %></title></head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form method="post" action="newFolder.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="aid" value="100">
Name: <input name="foldername" value="<%= HtmlText.escape(p.getFolderName()) %>">
<input type="submit" value="Create"> <input type="button" value="Cancel" onclick="window.close()">
</form>
</body>
</html>
