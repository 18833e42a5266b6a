<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.gadget.*" %><%
MRUPrefsPage p = MRUPrefs.getMRUPrefsPage(request, response);
if (p == null) return;
String title = "Recently used items: preferences";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId())) { %>
<form method="post" action="mruPrefs.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<p><label>Items per page <input name="pagingSize" value="<%= p.getPagingSize() %>" size="4"></label></p>
<p><button name="aid" value="102">Save</button> <button name="aid" value="103">Cancel</button></p>
</form>
<% } %>
</body>
</html>
