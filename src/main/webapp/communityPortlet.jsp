<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.CIEditorUiHelper, com.lansadex.content.client.http.content_gadget.*" %><%
CommunityPortletPage p = CommunityPortletClient.getCommunityPortletPage(request, response);
if (p == null) return;
String title = "Customize the portlet for this community";
PortletClient.InlinePortletObjectUiObject item = p.getClientId() == null ? null : p.getCommunityPortletItem();
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<% if (p.getComments() != null && p.getComments().length() > 0) { %><p id="comments"><%= h(p.getComments()) %></p><% } %>
<% if (p.getPreviewUrl() != null && p.getPreviewUrl().length() > 0) { %><p>Preview: <a id="preview" href="<%= h(p.getPreviewUrl()) %>" target="_blank"><%= h(p.getPreviewUrl()) %></a></p><% } %>
<form method="post" action="communityPortlet.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<% if (item == null) { %>
<p id="state">The community sees the portlet's own content.</p>
<p><button name="aid" value="102">Customize</button></p>
<% } else { %>
<p id="state">The community sees its own content.</p>
<% if (item.message.length() > 0) { %><p class="message type2"><%= h(item.message) %></p><% } %>
<% if (item.enableUnlock) { %><button name="aid" value="104">Unlock</button><% } %>
<% for (Iterator j = item.propertyList.iterator(); j.hasNext();) { %><%= ((CIEditorUiHelper.PropertyUiItem) j.next()).getHtml() %><% } %>
<p><button name="aid" value="103">Preview</button> <button name="aid" value="101">Use the portlet's content</button></p>
<% } %>
<p><button name="aid" value="100">Finish</button></p>
</form>
<% } %>
</body>
</html>
