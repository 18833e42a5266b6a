<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.gadget.*" %><%
WorkflowTrackerPage p = WorkflowTrackerGadget.getWorkflowTrackerPage(request, response);
if (p == null) return;
String title = "Workflow tracker";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && p.getHtml() != null) { %>
<%= p.getHtml() %>
<% } %>
</body>
</html>
