<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
ContentTypePropertyPage p = ContentTypePropertyClient.getContentTypePropertyPage(request, response);
if (p == null) return;
String dis = p.amEditing() ? "" : " disabled";
String[] types = { "Short text", "Long text", "Integer", "Date", "Item", "Collection", "Image", "File", "Selection list", "Number", "Yes or no" };
%><html><head><title>Property</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
<script>function setChanged() {} function setDatePickerChanged(pos) {} function OnIntBlur() { return true; } function validReal() { return true; } function TextAreaMaxLength() {}</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<h1><%= p.isNew() ? "New property" : HtmlText.escape(p.getName()) %></h1>
<form name="aform" method="post" action="contentTypeProperty.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="ct" value="gn">
<p>Display name: <input type="text" name="pdisplay" value="<%= HtmlText.escape(p.getDisplayName()) %>"<%= dis %>></p>
<p>Description: <%= p.getDescriptionRTC() == null ? "" : p.getDescriptionRTC().toHTML() %></p>
<% if (!p.isItemNameProperty()) { %>
<p>Name: <input type="text" name="pname" value="<%= HtmlText.escape(p.getName()) %>"<%= dis %>></p>
<% if (p instanceof ContentTypeEnumPropertyPage) { ContentTypeEnumPropertyPage e = (ContentTypeEnumPropertyPage) p; %>
<p>Selection list: <%= HtmlText.escape(e.getEnumName()) %>
 <label><input type="radio" name="enumformat" value="single"<%= e.isMultiSelect() ? "" : " checked" %><%= dis %>> one value</label>
 <label><input type="radio" name="enumformat" value="multi"<%= e.isMultiSelect() ? " checked" : "" %><%= dis %>> several values</label></p>
<% } else { %>
<p>Type: <select name="ptype"<%= dis %>><% for (int t = 0; t <= ContentTypeClient.PROPERTY_MAX_VALUE; t++) { if (t == ContentTypeClient.PROPERTY_SELECTION_LIST) continue; %>
<option value="<%= t %>"<%= t == p.getTypeId() ? " selected" : "" %>><%= types[t] %></option><% } %></select></p>
<p>Long text format: <label><input type="radio" name="longtextformat" value="plain"<%= p.isRichText() ? "" : " checked" %><%= dis %>> plain</label>
 <label><input type="radio" name="longtextformat" value="rich"<%= p.isRichText() ? " checked" : "" %><%= dis %>> rich</label></p>
<% } %>
<p>Maximum length: <input type="text" name="pmaxlen" value="<%= p.getMaxLength() %>"<%= dis %>></p>
<p><label><input type="checkbox" name="reqPub" value="true"<%= p.isRequiredToPublish() ? " checked" : "" %><%= dis %>> required to publish</label>
 <label><input type="checkbox" name="reqCI" value="true"<%= p.isRequiredToCheckIn() ? " checked" : "" %><%= dis %>> required to check in</label></p>
<% if (p.amEditing()) { %><p>Selection list id <input type="text" name="param0"> named <input type="text" name="param1">
<button type="submit" name="aid" value="<%= ContentTypePropertyClient.ACTION_SET_SELECTION_LIST %>">Use a selection list</button></p><% } %>
<% } %>
<p><% if (p.amEditing()) { %><button type="submit" name="aid" value="<%= ContentTypePropertyClient.ACTION_FINISH %>">Finish</button><% } %>
<button type="button" onClick="window.close()">Cancel</button></p>
</form>
<% if (p.amEditing() && !p.isItemNameProperty()) { %>
<form name="dv" method="post" action="contentTypeProperty.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="ct" value="dv">
<h2>Default value</h2>
<%= p.getDefaultValue() == null ? "" : p.getDefaultValue().getHtml() %>
<% if (p.canMapToPortalProperty()) { %>
<p>Portal property: <%= HtmlText.escape(p.getMappedPortalPropertyName() == null ? "" : p.getMappedPortalPropertyName()) %>
 id <input type="text" name="portalPropertyId" value="<%= p.getMappedPortalPropertyId() == null ? "" : p.getMappedPortalPropertyId() %>">
 (one of <%= HtmlText.escape(p.getAvailablePortalPropertyIds()) %>)
 <button type="submit" name="aid" value="<%= ContentTypePropertyClient.ACTION_MAP_PORTAL_PROPERTY %>">Map</button></p>
<% if (p.allowToSetAsCardProperty()) { %><p><label><input type="checkbox" name="setAsCardProp" value="true"> card property</label></p><% } %>
<% } %>
<p><button type="submit" name="aid" value="<%= ContentTypePropertyClient.ACTION_FINISH %>">Finish</button></p>
</form>
<% } %>
</body></html>
