<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
TemplatePage p = TemplateClient.getTemplatePage(request, response);
if (p == null) return;
String dis = p.amEditing() ? "" : " disabled";
%><html><head><title>Presentation template</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
<script>
function esc(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;'); }
function AddPath(name, level) { document.write((level > 0 ? ' / ' : '') + esc(name)); }
function AddProblem(line, msg, severity, begin, end) { document.write('<li>Line ' + line + ': ' + esc(msg) + '</li>'); }
function RelatedItem(name, id, category) { document.write('<li><input type="checkbox" name="selectrelated" value="' + esc(id) + '"> ' + esc(name) + '</li>'); }
function RelatedPath(path, field) { document.write('<li><input type="checkbox" name="selectrelated" value="' + esc(path) + '"> <input type="text" name="' + field + '" value="' + esc(path) + '"></li>'); }
</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<% if (p.startDownload()) { %><script>window.location = 'TemplateDownload/<%= p.getClientId() %>/template';</script><% } %>
<% if (p.getPreviewUrl() != null && p.getPreviewUrl().length() > 0) { %><p>Preview: <a id="preview" href="<%= p.getPreviewUrl() %>" target="_blank"><%= HtmlText.escape(p.getPreviewUrl()) %></a></p><% } %>
<p>Folder: <script><%= p.getPath() %></script></p>
<form method="post" action="template.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="changed" value="true">
<input type="hidden" name="sid" value="<%= p.getSessionId() %>">
<input type="hidden" name="ctid" value="<%= p.getTypeId() == null ? "" : p.getTypeId() %>">
<p>Name: <input type="text" name="templatename" value="<%= HtmlText.escape(p.getName()) %>"<%= dis %>>
 Publishing name: <input type="text" name="publishname" value="<%= HtmlText.escape(p.getPublishingName()) %>"<%= dis %>>
 Extension: <input type="text" name="ext" value="<%= HtmlText.escape(p.getTemplateExtension()) %>"<%= dis %>>
 Family: <input type="text" name="fam" value="<%= HtmlText.escape(p.getTemplateFamily()) %>"<%= dis %>></p>
<p>Content type: <%= HtmlText.escape(p.getTypeName()) %>
 <label><input type="radio" name="pub" value="true"<%= p.isPublishable() ? " checked" : "" %><%= dis %>> whole page</label>
 <label><input type="radio" name="pub" value="false"<%= p.isPublishable() ? "" : " checked" %><%= dis %>> component</label>
 <label><input type="checkbox" name="excludesearch" value="true"<%= p.isSearchable() ? "" : " checked" %><%= dis %>> leave out of search</label></p>
<p><textarea name="templatetext" rows="20" cols="100"<%= dis %>><%= HtmlText.escape(p.getTemplateText()) %></textarea></p>
<% if (p.getProblemCount() > 0) { %><h2><%= p.getProblemCount() %> problems</h2><ul><script><%= p.getProblems() %></script></ul><% } %>
<h2>Related items</h2>
<ul><script><%= p.getRelatedItems() %></script></ul>
<p>Item ids or paths (;-separated): <input type="text" name="param0">
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_ADD_RELATED_ITEMS %>">Add</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_REMOVE_RELATED_ITEMS %>">Remove the checked</button></p>
<p><% if (p.amEditing()) { %>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_SAVE %>">Save</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_SAVE_AND_CLOSE %>">Save and close</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_COMPILE %>">Check</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_PUBLISH %>">Publish</button>
<% } %>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_PREVIEW %>">Preview</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_DOWNLOAD %>">Download</button>
<button type="submit" name="aid" value="<%= TemplateClient.ACTION_CANCEL %>">Cancel</button>
<a href="templateUpload.jsp?tcid=<%= p.getClientId() %>" target="_blank">Upload</a></p>
</form>
</body></html>
