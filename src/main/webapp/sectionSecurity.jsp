<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.lansadex.content.security.Role,com.lansadex.content.client.http.*" %><%!
static String roles(String name, List roles, int current, boolean disabled) {
    StringBuffer s = new StringBuffer("<select name='" + name + "'" + (disabled ? " disabled" : "") + "><option value=''></option>");
    for (Iterator i = roles.iterator(); i.hasNext(); ) {
        Role role = (Role) i.next();
        s.append("<option value='" + role.getId() + "'" + (role.getId() == current ? " selected" : "") + ">" + HtmlText.escape(role.getName()) + "</option>");
    }
    return s.append("</select>").toString();
}
%><%
SectionSecurityPage p = SectionSecurityClient.getSectionSecurityPage(request, response);
if (p == null) return;
%><html><head><title>Security</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<form method="post" action="sectionSecurity.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<p><%= p.isSecured() ? "This folder has security of its own." : "This folder takes its container's security." %>
<button type="submit" name="aid" value="<%= SectionSecurityClient.ACTION_TOGGLE_INHERIT %>"><%= p.isSecured() ? "Take the container's" : "Set its own" %></button></p>
<h2>Users and groups</h2>
<table>
<% String accounts = ""; for (Iterator i = p.getUsers().iterator(); i.hasNext(); ) { SectionSecurityClient.ContentUser u = (SectionSecurityClient.ContentUser) i.next(); if (!u.inherited) accounts += u.id.classId + "," + u.id.objectId + ";"; %>
<tr><td><input type="checkbox" name="selectaccounts" value="<%= u.id.classId %>,<%= u.id.objectId %>"<%= u.inherited ? " disabled" : "" %>></td>
<td><%= u.isGroup() ? "Group" : "User" %> <%= HtmlText.escape(u.name) %><%= u.inherited ? " (inherited)" : "" %></td>
<td><%= roles("user_" + u.id.classId + "_" + u.id.objectId + "_role", p.getRoles(), u.role, u.inherited || !p.isSecured()) %></td></tr>
<% } %>
</table>
<% if (p.isSecured()) { %>
<p>Users and groups (classId,objectId;...): <input type="text" name="param0" value="<%= accounts %>">
<button type="submit" name="aid" value="<%= SectionSecurityClient.ACTION_UPDATE_ACCOUNTS %>">Set</button>
<button type="submit" name="aid" value="<%= SectionSecurityClient.ACTION_REMOVE_ACCOUNTS %>">Remove the checked</button></p>
<% } %>
<h2>Portal objects</h2>
<ul>
<% for (Iterator i = p.getPortalObjects().iterator(); i.hasNext(); ) { SectionSecurityClient.PortalSecurityMap m = (SectionSecurityClient.PortalSecurityMap) i.next(); %>
<li><%= HtmlText.escape(m.name) %><%= m.inherited ? " (inherited)" : "" %>
<% for (int al = 1; al <= 15; al = al * 2 + 1) { SectionSecurityClient.PortalSecurityEntry e = m.getPortalSecurityEntry(al); %>
 level <%= al %>: <%= roles(m.getId().classId + "_" + m.getId().objectId + "_" + al, p.getRoles(), e.getRole() == null ? -1 : e.getRole().getId(), e.isInherited() || !p.isSecured()) %>
<% } %></li>
<% } %>
</ul>
<% if (p.getShortcutObjectId() != null) { %><p><%= HtmlText.escape(p.getShortcutObjectName()) %>
<button type="submit" name="aid" value="<%= SectionSecurityClient.ACTION_ADD_SHORTCUT_OBJECT %>">Add</button></p><% } %>
<p><button type="submit" name="aid" value="<%= SectionSecurityClient.ACTION_FINISH %>">Finish</button>
<button type="submit" name="aid" value="0">Cancel</button></p>
</form>
</body></html>
