<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.*" %><%
PublishToDirectoryPage p = PublishToDirectoryClient.getPublishToDirectoryPage(request, response);
if (p == null) return;
String title = "Publish to the portal directory";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<script>
function ProgressBarComplete() { var f = document.forms[0]; f.aid.value = "104"; f.submit(); }
</script>
<form method="post" action="publishToDirectory.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<input type="hidden" name="aid" value="">
<input type="hidden" name="selected" value="<%= h(p.getSelectedFolderIds()) %>">
<% if (p.isAlreadyPublished()) { %>
<p>Published in: <span id="publishedIn"><% for (Iterator i = p.getFolderNames().iterator(); i.hasNext();) { %><%= h(i.next()) %><%= i.hasNext() ? ", " : "" %><% } %></span></p>
<% } %>
<% if (p.getProgressBarHTML() != null) { %>
<%= p.getProgressBarHTML() %>
<input type="hidden" name="portalFolderID" value="<%= h(p.getPTFolderIDsList()) %>">
<input type="hidden" name="folderName" value="<%= h(p.getPTFolderName()) %>">
<% } else if (p.getDisplayResults()) { %>
<p><button onclick="window.close(); return false;">Close</button></p>
<% } else { %>
<p><label>Portal folder ids (separated by ,) <input name="portalFolderID" value="<%= h(p.getPTFolderIDsList()) %>"></label><br>
<label>Their names (separated by ,) <input name="folderName" value="<%= h(p.getPTFolderName()) %>"></label>
<button onclick="this.form.aid.value='102'">Select</button></p>
<p><label><input type="checkbox" name="useDefaults" value="true"<%= p.getUseDefaults() ? " checked" : "" %>> Use the item's name and summary</label></p>
<p><label>Name <input name="publishname" value="<%= h(p.getPublishName()) %>" size="40"></label></p>
<p><label>Summary<br><textarea name="publishsummary" rows="3" cols="60"><%= h(p.getPublishSummary()) %></textarea></label></p>
<p><button onclick="this.form.aid.value='100'">Publish</button></p>
<% } %>
</form>
<% } %>
</body>
</html>
