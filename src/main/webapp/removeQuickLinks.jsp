<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.lansadex.content.client.http.*" %><%
  RemoveQuickLinksPage p = RemoveQuickLinksClient.getRemoveQuickLinksPage(request, response);
  if (p == null || p.doCloseNow()) {
%><html><body><p>saved=<%= p != null && p.wasSaved() %></p><script type="text/javascript">
<% if (p != null && p.wasSaved()) { %>if (window.opener && window.opener.act) window.opener.act(105);<% } %>
window.close();</script></body></html><%
    return;
  }
  List ids = p.getQuickLinkUUIDs(), names = p.getQuickLinkNames(), types = p.getQuickLinkTypes();
%><html>
<head><title>Remove quick links</title></head>
<body>
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form method="post" action="removeQuickLinks.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="aid" value="100">
<% for (int i = 0; i < ids.size(); i++) { %>
<p><input type="hidden" name="quicklink<%= i %>" value="<%= HtmlText.escape((String) ids.get(i)) %>">
<label><input type="checkbox" name="quicklink_delete<%= i %>" value="true"> <%= HtmlText.escape(String.valueOf(names.get(i))) %> (<%= types.get(i) %>)</label></p>
<% } %>
<input type="submit" value="Remove checked"> <input type="submit" value="Cancel" onclick="this.form.aid.value=101">
</form>
</body>
</html>
