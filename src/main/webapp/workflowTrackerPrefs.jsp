<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.NavigatorUiHelper, com.lansadex.content.client.http.gadget.*" %><%
WorkflowTrackerPrefsPage p = WorkflowTrackerPrefs.getWorkflowTrackerPrefsPage(request, response);
if (p == null) return;
String title = "Workflow tracker: preferences";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId())) { %>
<form method="post" action="workflowTrackerPrefs.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<p><label>Items per page <input name="pagingSize" value="<%= p.getPagingSize() %>" size="4"></label></p>
<table>
<% int n = 0; for (Iterator i = p.getSelectedFolders().iterator(); i.hasNext(); n++) { NavigatorUiHelper.FolderUiItem f = (NavigatorUiHelper.FolderUiItem) i.next(); %>
<tr class="folder"><td><input type="checkbox" name="folderCheck<%= h(f.id) %>" value="on"><input type="hidden" name="selectedFolders" value="<%= h(f.id) %>"></td><td><%= h(f.name) %></td>
<td><a href="workflowTrackerPrefs.jsp?cid=<%= h(p.getClientId()) %>&amp;aid=200&amp;removeFolderIndex=<%= n %>">Remove</a></td></tr>
<% } %>
</table>
<p><button name="aid" value="201">Remove checked</button></p>
<p><label>Folders (ids separated by ;) <input name="selFolderIds" size="60"></label> <button name="aid" value="-1">Set</button></p>
<p><button name="aid" value="102">Save</button> <button name="aid" value="103">Cancel</button></p>
</form>
<% } %>
</body>
</html>
