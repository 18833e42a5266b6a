<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.gadget.*, com.lansadex.content.client.http.diagnostic.DiagnosticTests" %><%
ContentAdminPage p = ContentAdminGadget.getContentAdminPage(request, response);
if (p == null) return;
String title = "Content administration";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId())) { %>
<ul>
<% if (p.isUserAdmin()) { %>
<li id="admin">You administer the content server.</li>
<% if (DiagnosticTests.showDiagnosticTestsLinkInContentAdmin()) { %><li><a href="diagnostics.jsp" target="_blank">Diagnostics</a></li><% } %>
<% } %>
</ul>
<% } %>
</body>
</html>
