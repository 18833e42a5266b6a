<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.gadget.*" %><%
GadgetPage p = GadgetClient.getGadgetPage(request, response);
if (p == null) return;
String title = "Gadget";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId())) { %>
<p id="mode"><%= p.isPopUp() ? "pop-up" : "in place" %></p>
<p><a href="gadgetShell.jsp?aid=101&cid=<%= h(p.getClientId()) %>">Refresh</a>
<a href="gadgetShell.jsp?newPopUp=true" target="_blank">Open in a new window</a></p>
<% } %>
</body>
</html>
