<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.*" %><%
WorkflowPage p = WorkflowClient.getWorkflowPage(request, response);
if (p == null) return;
String title = "Folder workflow: " + (p.getFolderName() == null ? "" : p.getFolderName());
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<form method="post" action="workflow.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<% if (p.canInherit()) { %>
<p><label><input type="checkbox" name="inheritWorkflow"<%= p.inheritWorkflow() ? " checked" : "" %>> Inherit the parent folder's workflow</label>
<button name="aid" value="103">Apply</button></p>
<% } %>
<p>Process definition: <span id="definition"><%= p.hasWorkflow() ? h(p.getProcessDefinitionName()) : "none" %></span>
<% if (p.hasWorkflow()) { %><br><span id="description"><%= h(p.getProcessDefinitionDescription()) %></span>
(id <span id="definitionId"><%= h(p.getProcessDefinitionId()) %></span>)<% } %></p>
<% if (!p.inheritWorkflow()) { %>
<p><label>Process definition id <input name="pdid" size="40"></label>
<button name="aid" value="101">Select</button>
<% if (p.hasWorkflow()) { %><button name="aid" value="102">Remove</button><% } %></p>
<% } %>
<p><label><input type="checkbox" name="wfp"<%= p.canPublishNotInWorkflow() ? " checked" : "" %>> Allow publishing outside workflow</label></p>
<% for (Iterator i = p.getSecurityWarningsList().iterator(); i.hasNext();) { %>
<p class="warning"><%= i.next() %></p>
<% } %>
<p><button name="aid" value="100">Finish</button> <button name="aid" value="0">Cancel</button></p>
</form>
<% } %>
</body>
</html>
