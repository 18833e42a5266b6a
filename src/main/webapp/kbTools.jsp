<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.HtmlText, com.lansadex.content.client.http.content_gadget.ContentGadgetTools" %><%!
static String h(Object text) { return text == null ? "" : HtmlText.escape(String.valueOf(text)); }
%><%
// Knowledge-base helpers: "hide" hides the article "ciid"; "createFolder" makes the folder "name"
// in "fid" with a copy of its index item ("indexId", or the item named "index").
ContentGadgetTools.Result result = null;
boolean asked = false;
if ("hide".equals(request.getParameter("do"))) {
  asked = true;
  result = ContentGadgetTools.hideArticleItem(request, response);
} else if ("createFolder".equals(request.getParameter("do"))) {
  asked = true;
  result = ContentGadgetTools.createDirectoryFolder(request, response);
}
response.setContentType("text/html; charset=UTF-8");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Knowledge base</title></head>
<body>
<h1>Knowledge base</h1>
<% if (asked && result == null) { %><p class="message type1">Give the folder a name.</p>
<% } else if (result != null && result.hasMessage()) { %><p class="message type<%= result.hasError() ? 1 : 3 %>"><%= result.getMessage() %></p>
<% } else if (result != null) { %><p class="message type0">Done.</p><% } %>
<% if (result instanceof ContentGadgetTools.CreateFolderResult) { %><p>To publish: <span id="publishList"><%= h(((ContentGadgetTools.CreateFolderResult) result).getPublishList()) %></span></p><% } %>
<form method="post" action="kbTools.jsp"><input type="hidden" name="do" value="hide">
<p><label>Article id <input name="ciid"></label> <button>Hide the article</button></p></form>
<form method="post" action="kbTools.jsp"><input type="hidden" name="do" value="createFolder">
<p><label>In folder (id) <input name="fid"></label> <label>name <input name="name"></label>
<label>index item <input name="index"></label> <button>Create the folder</button></p></form>
</body>
</html>
