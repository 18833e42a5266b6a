<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.app.PortletEditorConfiguration, com.lansadex.content.client.http.CIEditorUiHelper, com.lansadex.content.client.http.content_gadget.*" %><%
PortletPage p = PortletClient.getPortletPage(request, response);
if (p == null) return;
String title = "Published content portlet" + (p.getPortletName() == null || p.getPortletName().isEmpty() ? "" : ": " + p.getPortletName());
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<script>
function ProgressBarComplete() { var f = document.forms[0]; f.aid.value = "109"; f.submit(); }
function act(aid, param0, param1) { var f = document.forms[0]; f.aid.value = aid; f.param0.value = param0 == null ? "" : param0; f.param1.value = param1 == null ? "" : param1; f.submit(); return false; }
</script>
<% if (p.getPreviewUrl().length() > 0) { %><p>Preview: <a id="preview" href="<%= h(p.getPreviewUrl()) %>" target="_blank"><%= h(p.getPreviewUrl()) %></a></p><% } %>
<form method="post" action="portlet.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<input type="hidden" name="aid" value="">
<input type="hidden" name="param0" value="">
<input type="hidden" name="param1" value="">
<% if (p.getProgressBarHTML() != null) { %>
<%= p.getProgressBarHTML() %>
<% } else { %>
<p>Pages: <a href="#" onclick="return act(101, 'cr')">Portlet</a>
<% for (int g = 0; g < p.getObjectGroups().size(); g++) { %> | <a href="#" onclick="return act(101, 'og', <%= g %>)"><%= h(((PortletEditorConfiguration.ObjectGroup) p.getObjectGroups().get(g)).getName()) %></a><% } %></p>
<% if ("cr".equals(p.getCurrentPage())) { %>
<% if (p.getPortletMode() == PortletClient.PortletModes.PACKAGE_FOLDER) { %>
<% if (p.isNew()) { %>
<p><label>Name <input name="portletName" value="<%= h(p.getPortletName()) %>"></label></p>
<% } else { %><p>Name: <span id="portletName"><%= h(p.getPortletName()) %></span></p><% } %>
<p>Parent folder: <span id="parentFolder"><%= h(p.getParentFolderName()) %></span>
<% if (p.isNew()) { %><label>id <input name="parentFolderId"></label> <button onclick="return act(104, this.form.parentFolderId.value)">Set</button><% } %></p>
<% if (!p.isNew()) { %><p>Folder: <%= h(p.getPortletFolderPath()) %></p><% } %>
<% } %>
<p>Start page: <span id="startPage"><%= h(p.getPortletItemName()) %></span>
<% if (p.isNew()) { %><label>item id <input name="startPageId"></label> <button onclick="return act(105, this.form.startPageId.value)">Set</button><% } %></p>
<% } else { %>
<h2 id="group"><%= h(p.getActiveObjectGroupName()) %></h2>
<p><%= h(p.getActiveObjectGroupComments()) %></p>
<% int n = 0; for (Iterator i = p.getActiveGroupObjects().iterator(); i.hasNext(); n++) { PortletClient.PortletObjectUiObject o = (PortletClient.PortletObjectUiObject) i.next(); %>
<div class="object"><h3><%= o.name %></h3><p><%= o.comments %></p>
<% if (o.isPublishable) { %><button onclick="return act(103, <%= n %>)">Preview</button><% } %>
<% if (o instanceof PortletClient.InlinePortletObjectUiObject) { PortletClient.InlinePortletObjectUiObject e = (PortletClient.InlinePortletObjectUiObject) o; %>
<% if (e.message.length() > 0) { %><p class="message type2"><%= h(e.message) %></p><% } %>
<% if (e.enableUnlock) { %><button onclick="return act(108, <%= n %>)">Unlock</button><% } %>
<% for (Iterator j = e.propertyList.iterator(); j.hasNext();) { %><%= ((CIEditorUiHelper.PropertyUiItem) j.next()).getHtml() %><% } %>
<% } %>
</div>
<% } %>
<% } %>
<p><button onclick="return act(100)">Finish</button>
<% if (!p.isNew()) { %><button onclick="return act(106)">Advanced settings</button> <button onclick="return act(107)">Reload objects</button>
<button onclick="return confirm('Delete this portlet?') && act(102)">Delete portlet</button><% } %></p>
<% } %>
</form>
<% if (p.openAdvancedSettings()) { %><script>window.open("portletAdvancedSettings.jsp?portletId=<%= p.getPortletId() %>");</script><% } %>
<% } %>
</body>
</html>
