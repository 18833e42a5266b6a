<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NavigatorJrPage p = TypeNavJrClient.getNavigatorJrPage(request, response);
  String self = "typeNavJr.jsp", header = "";
%><%@ include file="WEB-INF/jspf/navigatorJr.jspf" %>
