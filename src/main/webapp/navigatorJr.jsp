<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NavigatorJrPage p = NavigatorJrClient.getNavigatorJrPage(request, response);
  String self = "navigatorJr.jsp", header = "";
%><%@ include file="WEB-INF/jspf/navigatorJr.jspf" %>
