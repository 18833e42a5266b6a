<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
PreviewContentItemPage p = PreviewContentItemClient.getPreviewContentItemPage(request, response);
if (p == null) return;
if (p.getRedirectURL() != null) {
    response.sendRedirect(p.getRedirectURL());
    return;
}
%><html><head><title>Preview</title></head><body>
<p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
</body></html>
