<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.content_gadget.*" %><%
PortletAdvancedSettingsPage p = PortletAdvancedSettingsClient.getPortletAdvancedSettingsPage(request, response);
if (p == null) return;
String title = "Portlet advanced settings";
String action = "portletAdvancedSettings.jsp";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<%@ include file="/WEB-INF/jspf/portletConfiguration.jspf" %>
<p><button name="aid" value="125">Finish</button></p>
</form>
<% } %>
</body>
</html>
