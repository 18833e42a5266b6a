<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.lansadex.content.client.http.*" %><%
CompareVersionsPage p = CompareVersionsClient.getCompareVersionsPage(request, response);
if (p == null) return;
%><html><head><title>Compare versions</title></head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() > 0) { %>
<h1><%= HtmlText.escape(p.getName()) %></h1>
<table>
<tr><th>Property</th><th>Version <%= HtmlText.escape(p.getRevision1Num()) %></th><th>Version <%= HtmlText.escape(p.getRevision2Num()) %></th></tr>
<% int row = 0; for (Iterator i = p.getVersionPropertiesList().iterator(); i.hasNext(); row++) { %><%= ((CIEditorUiHelper.VersionPropertyUiItem) i.next()).getHtml(row) %>
<% } %></table>
<% } %>
</body></html>
