<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
DefaultFamilyPage p = DefaultFamilyClient.getDefaultFamilyPage(request, response);
if (p == null) return;
%><html><head><title>Default template family</title>
<script>
function AddFamily(name, selected) { document.write('<option value="' + name.replace(/"/g, '&quot;') + '"' + (selected ? ' selected' : '') + '>' + (name == '' ? '(none)' : name.replace(/</g, '&lt;')) + '</option>'); }
</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<h1><%= HtmlText.escape(p.getFolderName()) %></h1>
<form method="post" action="defaultFamily.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="sid" value="<%= p.getSessionId() %>">
<p><label><input type="checkbox" name="usefamily" value="true"<%= p.useFamily() ? " checked" : "" %>> <%= p.isRoot() ? "Use a default family" : "Set a family for this folder (otherwise the container's applies)" %></label></p>
<p>Family: <select name="family"><script><%= p.getFamilyList() %></script></select>
 (now: <span id="family"><%= HtmlText.escape(p.getFamilyName() == null ? "" : p.getFamilyName()) %></span>)</p>
<p><button type="submit" name="aid" value="<%= DefaultFamilyClient.ACTION_SET_FAMILY %>">Set</button></p>
</form>
</body></html>
