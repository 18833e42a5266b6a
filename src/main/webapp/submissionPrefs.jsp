<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.NavigatorUiHelper, com.lansadex.content.client.http.gadget.*" %><%
// "community=true" edits the templates of the community's gadget, otherwise the user's own.
boolean community = "true".equals(request.getParameter("community"));
SubmissionPrefsPage p = SubmissionPrefs.getSubmissionPrefsPage(request, response, community);
if (p == null) return;
String title = "Create content: preferences";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId())) { %>
<form method="post" action="submissionPrefs.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<input type="hidden" name="community" value="<%= community %>">
<% if (p.getMandatoryTemplates() != null && !p.getMandatoryTemplates().isEmpty()) { %>
<p>Templates of the community: <% for (Iterator i = p.getMandatoryTemplates().iterator(); i.hasNext();) { %><%= h(((NavigatorUiHelper.ContentTypeUiItem) i.next()).name) %><%= i.hasNext() ? ", " : "" %><% } %></p>
<% } %>
<table>
<% int n = 0; for (Iterator i = p.getSelectedTemplates().iterator(); i.hasNext(); n++) { NavigatorUiHelper.ContentTypeUiItem t = (NavigatorUiHelper.ContentTypeUiItem) i.next(); %>
<tr class="template"><td><input type="checkbox" name="templateCheck<%= h(t.id) %>" value="on"></td><td><%= h(t.name) %></td>
<td><a href="submissionPrefs.jsp?cid=<%= h(p.getClientId()) %>&amp;community=<%= community %>&amp;aid=201&amp;param0=<%= n %>">Up</a>
<a href="submissionPrefs.jsp?cid=<%= h(p.getClientId()) %>&amp;community=<%= community %>&amp;aid=202&amp;param0=<%= n %>">Down</a>
<a href="submissionPrefs.jsp?cid=<%= h(p.getClientId()) %>&amp;community=<%= community %>&amp;aid=204&amp;param0=<%= n %>">Remove</a></td></tr>
<% } %>
</table>
<p><button name="aid" value="205">Remove checked</button></p>
<p><label>Templates (ids separated by ;) <input name="selTemplateIds" size="60"></label> <button name="aid" value="-1">Set</button></p>
<p><button name="aid" value="102">Save</button> <button name="aid" value="103">Cancel</button></p>
</form>
<% } %>
</body>
</html>
