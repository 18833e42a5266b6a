<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NavigatorJrPage p = EnumNavJrClient.getNavigatorJrPage(request, response);
  String self = "enumNavJr.jsp", header = "";
%><%@ include file="WEB-INF/jspf/navigatorJr.jspf" %>
