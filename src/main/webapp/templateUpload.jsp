<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
TemplateUploadPage p = TemplateUploadClient.getTemplateUploadPage(request, response);
if (p == null) return;
%><html><head><title>Upload</title></head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.wasUploaded()) { %><p id="uploaded">Uploaded <%= HtmlText.escape(p.getFileName()) %></p>
<script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<p>Upload the text of <%= HtmlText.escape(p.getTemplateName()) %><% if (p.hasText()) { %> (replaces its text)<% } %></p>
<form method="post" enctype="multipart/form-data" action="templateUpload.jsp?cid=<%= p.getClientId() %>&amp;aid=<%= UploadClient.ACTION_UPLOAD %>">
<input type="file" name="file"> <button type="submit">Upload</button>
</form>
<p><a href="templateUpload.jsp?cid=<%= p.getClientId() %>&amp;aid=<%= UploadClient.ACTION_CANCEL %>">Cancel</a></p>
</body></html>
