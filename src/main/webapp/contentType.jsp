<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.lansadex.content.client.http.*" %><%
ContentTypePage p = ContentTypeClient.getContentTypePage(request, response);
if (p == null) return;
%><html><head><title>Content type</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
<script>function AddPath(name, level) { document.write((level > 0 ? ' / ' : '') + name.replace(/</g, '&lt;')); }</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<p>Folder: <script><%= p.getPath() %></script> &middot; Type id: <span id="typeId"><%= p.getTypeId() %></span></p>
<form name="aform" method="post" action="contentType.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="changed" value="true">
<input type="hidden" name="ppos" value="0">
<p>Name: <input type="text" name="typename" value="<%= HtmlText.escape(p.getName()) %>"<%= p.amEditing() ? "" : " disabled" %>></p>
<p>Instructions: <%= p.getInstructionsRTC() == null ? "" : p.getInstructionsRTC().toHTML() %></p>
<p>Template: <%= HtmlText.escape(p.getTemplateName()) %><%= p.isPublishable() ? " (publishable)" : "" %></p>
<h2>Properties</h2>
<table>
<tr><th></th><th>Name</th><th>Display name</th><th>Type</th><th></th></tr>
<% for (Iterator i = p.getPropertyList().iterator(); i.hasNext(); ) { ContentTypeClient.PropertyUiItem prop = (ContentTypeClient.PropertyUiItem) i.next();
   boolean named = prop.index == ContentTypeClient.ITEM_NAME_PROPERTY_INDEX; %>
<tr><td><% if (!named) { %><input type="checkbox" name="selectprop" value="<%= prop.index %>"><% } %></td>
<td><a href="contentTypeProperty.jsp?ctcid=<%= p.getClientId() %>&amp;propIndex=<%= prop.index %>" target="_blank"><%= HtmlText.escape(prop.name) %></a></td>
<td><%= HtmlText.escape(prop.displayName) %></td><td><%= HtmlText.escape(prop.propTypeName) %><%= prop.isRequiredToPublish ? " (required)" : "" %></td>
<td><% if (!named && p.amEditing()) { %>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_MOVE_PROPERTY_TOP %>" onClick="this.form.ppos.value=<%= prop.index %>">Top</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_MOVE_PROPERTY_UP %>" onClick="this.form.ppos.value=<%= prop.index %>">Up</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_MOVE_PROPERTY_DOWN %>" onClick="this.form.ppos.value=<%= prop.index %>">Down</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_MOVE_PROPERTY_BOTTOM %>" onClick="this.form.ppos.value=<%= prop.index %>">Bottom</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_DELETE_PROPERTY %>" onClick="this.form.ppos.value=<%= prop.index %>">Delete</button>
<% } %></td></tr>
<% } %>
</table>
<% if (p.amEditing()) { %>
<p><a href="contentTypeProperty.jsp?ctcid=<%= p.getClientId() %>" target="_blank">Add a property</a>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_DELETE_PROPERTIES %>">Delete the checked properties</button></p>
<% } %>
<h2>Collection that new items join</h2>
<p><%= p.getAutoInsertItemName() == null ? "None" : HtmlText.escape(p.getAutoInsertItemName()) %>
<% if (p.getAutoInsertListProperties() != null) { %> property <select name="indexprop"><% int n = 0; for (Iterator i = p.getAutoInsertListProperties().iterator(); i.hasNext(); n++) { %>
<option value="<%= n %>"<%= n == p.getAutoInsertPropertyIndex() ? " selected" : "" %>><%= HtmlText.escape((String) i.next()) %></option><% } %></select><% } %></p>
<% if (p.amEditing()) { %>
<p>Item id: <input type="text" name="param0">
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_SET_AUTO_INSERT_ITEM %>">Set</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_REMOVE_AUTO_INSERT_ITEM %>">Remove</button></p>
<% } %>
<% if (p.getPortalDocIdentifiers() != null) { %>
<p>Portal document identifier: <select name="ptIdentifier"><option value="-1"></option><% int n = 0; for (Iterator i = p.getPortalDocIdentifiers().iterator(); i.hasNext(); n++) { String id = (String) i.next(); %>
<option value="<%= n %>"<%= id.equals(p.getSelectedPortalDocIdentifier()) ? " selected" : "" %>><%= HtmlText.escape(id) %></option><% } %></select></p>
<% } %>
<p><% if (p.amEditing()) { %>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_SAVE %>">Save</button>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_SAVE_AND_CLOSE %>">Save and close</button>
<% } %>
<button type="submit" name="aid" value="<%= ContentTypeClient.ACTION_CANCEL %>">Cancel</button></p>
</form>
</body></html>
