<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  FolderNavJrPage p = FolderNavJrClient.getFolderNavJrPage(request, response);
  String self = "folderNavJr.jsp";
  String header = (p == null) ? "" : "<p>" + HtmlText.escape(p.getActionName()) + ": " + HtmlText.escape(p.getItemName()) + "</p>";
%><%@ include file="WEB-INF/jspf/navigatorJr.jspf" %>
