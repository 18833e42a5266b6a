<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.content_gadget.*" %><%
AnnouncementPrefsPage p = AnnouncementPrefs.getAnnouncementPrefsPage(request, response);
if (p == null) return;
String title = "Announcement";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && p.getItemId().length() > 0) { %>
<form method="post" action="announcementPrefs.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<table>
<tr><th>Item</th><td><a id="item" href="ciEditor.jsp?ciid=<%= h(p.getItemId()) %>" target="_blank"><%= h(p.getItemName()) %></a></td></tr>
<tr><th>Version</th><td id="version"><%= h(p.getVersionNumber()) %></td></tr>
<tr><th>Last published</th><td><%= h(p.getLastPublished()) %> by <%= h(p.getLastPublishedBy()) %></td></tr>
</table>
<p><button name="aid" value="102">Done</button> <button name="aid" value="103">Cancel</button></p>
</form>
<% } %>
</body>
</html>
