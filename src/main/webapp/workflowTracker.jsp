<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.gadget.*, com.lansadex.remote.portlet.PortletContextFactory" %><%
WorkflowTrackerPage p = WorkflowTrackerGadget.getWorkflowTrackerPage(request, response);
if (p == null) return;
// The table's rows and buttons call these functions by the portlet's id.
int portletId = PortletContextFactory.createPortletContext(request, response).getRequest().getPortletID();
String title = "Workflow tracker";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && p.getHtml() != null) { %>
<script>
function OpenContentItem<%= portletId %>(id, sid, checkout) { window.open('ciEditor.jsp?ciid=' + encodeURIComponent(id) + '&sid=' + encodeURIComponent(sid) + '&checkout=' + checkout); }
function OpenWorkItem<%= portletId %>(processId) { window.open('<%= p.getWorkflowPortletUri() %>?processId=' + encodeURIComponent(processId)); }
</script>
<%= p.getHtml() %>
<% } %>
</body>
</html>
