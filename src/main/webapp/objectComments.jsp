<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.content_gadget.*" %><%
ObjectCommentsPage p = ObjectCommentsClient.getObjectCommentsPage(request, response);
if (p == null) return;
String title = "Comments";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && p.getGroupIndex() != -1) { %>
<form method="post" action="objectComments.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<input type="hidden" name="groupIndex" value="<%= p.getGroupIndex() %>">
<input type="hidden" name="objectIndex" value="<%= p.getObjectIndex() %>">
<p><img src="<%= h(p.getImageServerUri()) %><%= h(p.getImageFilename()) %>" alt=""> <span id="name"><%= h(p.getName()) %></span></p>
<p><label>Comments<br><textarea name="comments" rows="3" cols="60"<%= p.amEditing() ? "" : " disabled" %>><%= h(p.getComments()) %></textarea></label></p>
<% if (p.amEditing()) { %><p><button>Apply</button>
<% if (p.getObjectIndex() == -1) { %>
<button name="aid" value="202" onclick="this.form.param0.value='1'; this.form.param1.value='<%= p.getGroupIndex() %>'">Move group up</button>
<button name="aid" value="202" onclick="this.form.param0.value='2'; this.form.param1.value='<%= p.getGroupIndex() %>'">Move group down</button>
<% } else { %>
<button name="aid" value="203" onclick="this.form.param0.value='1'; this.form.param1.value='<%= p.getGroupIndex() %>'; this.form.param2.value='<%= p.getObjectIndex() %>'">Move up</button>
<button name="aid" value="203" onclick="this.form.param0.value='2'; this.form.param1.value='<%= p.getGroupIndex() %>'; this.form.param2.value='<%= p.getObjectIndex() %>'">Move down</button>
<button name="aid" value="201" onclick="this.form.param0.value='<%= p.getObjectIndex() %>'">Remove</button>
<% } %></p>
<input type="hidden" name="param0" value=""><input type="hidden" name="param1" value=""><input type="hidden" name="param2" value="">
<% } %>
</form>
<% } else if (!"".equals(p.getClientId())) { %><p>Select a group or an object.</p><% } %>
</body>
</html>
