<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.*" %><%
WorkflowStagePage p = WorkflowStageClient.getWorkflowStagePage(request, response);
if (p == null) return;
String title = "Workflow stage";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<form method="post" action="workflowStage.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<table>
<tr><th></th><th>Stage</th><th>Assigned to</th></tr>
<% if (p.getActivities() != null) for (Iterator i = p.getActivities().iterator(); i.hasNext();) {
     WorkflowStageClient.ActivityInfo a = (WorkflowStageClient.ActivityInfo) i.next(); %>
<tr><td><input type="radio" name="stage" value="<%= h(a.id) %>"<%= a.id.equals(p.getCurrentActivityId()) ? " checked" : "" %><%= p.isOverrideDisabled() ? " disabled" : "" %>></td>
<td><%= h(a.name) %><%= a.id.equals(p.getCurrentActivityId()) ? " (current)" : "" %></td><td><%= h(a.assignments) %></td></tr>
<% } %>
</table>
<p><label><input type="checkbox" name="assignToMe"<%= p.isOverrideDisabled() ? " disabled" : "" %>> Assign to me</label></p>
<p><% if (!p.isOverrideDisabled()) { %><button name="aid" value="102">Finish</button> <% } %><button name="aid" value="101">Cancel</button></p>
</form>
<% } %>
</body>
</html>
