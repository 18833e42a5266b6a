<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.security.Role, com.lansadex.content.client.http.content_gadget.*" %><%
PackagePage p = PackageClient.getPackagePage(request, response);
if (p == null) return;
String title = "Package portlet";
String action = "package.jsp";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<%@ include file="/WEB-INF/jspf/portletConfiguration.jspf" %>
<p>Parent folder of new portlets: <span id="parentFolder"><%= h(p.getPortletParentFolderPath()) %></span>
<button name="aid" value="126">Set (id above)</button> <button name="aid" value="127">Clear</button></p>
<% if (!p.getPackageFolders().isEmpty()) { %>
<table>
<tr><th>Folder</th><th>Map portal access</th><th>Read</th><th>Select</th><th>Edit</th><th>Admin</th></tr>
<% for (Iterator i = p.getPackageFolders().iterator(); i.hasNext();) { PackageClient.FolderUiItem f = (PackageClient.FolderUiItem) i.next(); String pre = "folder_" + f.id + "_"; %>
<tr class="folder"><td><%= h(f.name) %></td>
<td><select name="<%= h(pre) %>performMapping"><option value="true"<%= f.pa != null ? " selected" : "" %>>yes</option><option value="false"<%= f.pa == null ? " selected" : "" %>>no</option></select></td>
<% for (int level = 1; level <= 15; level = level * 2 + 1) { Role current = f.pa == null ? null : f.pa.getRole(level); %>
<td><select name="<%= h(pre) %>portalPerm_<%= level %>"><option value=""></option>
<% for (Iterator r = p.getRoles().iterator(); r.hasNext();) { Role role = (Role) r.next(); %><option value="<%= role.getId() %>"<%= role.equals(current) ? " selected" : "" %>><%= h(role.getName()) %></option><% } %>
</select></td>
<% } %></tr>
<% } %>
</table>
<% } %>
<p><button name="aid" value="125">Finish</button></p>
</form>
<% } %>
</body>
</html>
