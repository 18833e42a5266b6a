<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
FileUploadPage p = FileUploadClient.getFileUploadPage(request, response);
if (p == null) return;
%><html><head><title>Upload</title></head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.wasUploaded()) { %><p id="uploaded">Uploaded <%= HtmlText.escape(p.getFileName()) %></p>
<script><% if (p.getCallback() != null && p.getCallback().length() > 0) { %>if (window.opener) window.opener.<%= p.getCallback() %>('<%= p.getPosition() %>', '<%= p.getCollectionClientId() %>'<%= p.getCallbackArguments() %>);<% } %>
<% if (p.getDoRefresh()) { %>if (window.opener) window.opener.location.reload();<% } %> window.close();</script></body></html><% return; } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<p>Upload a file or image into <%= HtmlText.escape(p.getFolderName()) %></p>
<form method="post" enctype="multipart/form-data" action="fileUpload.jsp?cid=<%= p.getClientId() %>&amp;aid=<%= UploadClient.ACTION_UPLOAD %>">
<input type="file" name="file"> <button type="submit">Upload</button>
</form>
<p><a href="fileUpload.jsp?cid=<%= p.getClientId() %>&amp;aid=<%= UploadClient.ACTION_CANCEL %>">Cancel</a></p>
</body></html>
