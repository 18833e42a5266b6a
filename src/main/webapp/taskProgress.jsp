<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator,com.lansadex.content.client.http.*" %><%
  TaskProgressPage p = TaskProgressClient.getTaskProgressPage(request, response);
  if (p == null) {
%><html><body><script type="text/javascript">window.close();</script></body></html><%
    return;
  }
  String again = "taskProgress.jsp?task=" + p.getTaskType() + "&cid=" + p.getClientId();
%><html>
<head>
<title>Task progress</title>
<% if (p.getClientId() != null && !p.isTaskDone()) { %><meta http-equiv="refresh" content="<%= Math.max(1, p.getTimeout() / 1000) %>;url=<%= again %><%= p.isAutoClose() ? "&amp;autoclose=on" : "" %>"><% } %>
<% if (p.isTaskDone() && p.isAutoClose()) { %><script type="text/javascript">if (window.opener) { window.opener.location.reload(); window.close(); }</script><% } %>
</head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<p><%= p.getTaskDescription() %></p>
<table>
<% if (p.getTaskItems() != null) { int row = 0; for (Iterator i = p.getTaskItems().iterator(); i.hasNext(); row++) { %>
<%= ((TaskProgressClient.TaskItemUiObject) i.next()).getHtml(row) %>
<% } } %>
</table>
<p><%= p.isTaskDone() ? "Done." : "Working..." %></p>
<% if (p.getClientId() != null) { %>
<form method="post" action="taskProgress.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="task" value="<%= p.getTaskType() %>">
<label><input type="checkbox" name="autoclose" <%= p.isAutoClose() ? "checked" : "" %>> close when done</label>
<input type="submit" value="Refresh">
</form>
<% } %>
</body>
</html>
