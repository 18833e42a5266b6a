<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.app.*,com.lansadex.content.client.http.*" %><%!
static String group(String type, String title, PublishingTargetEdits.Settings s, String dis, int test) {
    if (s == null) return "";
    return "<h2>" + title + "</h2>"
        + "<p>Transfer location <input type='text' name='" + type + "Location' value='" + HtmlText.escape(s.transferLocation) + "' size='60'" + dis + "></p>"
        + "<p>Browser location <input type='text' name='" + type + "HttpPath' value='" + HtmlText.escape(s.browserLocation) + "' size='60'" + dis + "></p>"
        + "<p>User <input type='text' name='" + type + "Username' value='" + HtmlText.escape(s.ftpUser) + "'" + dis + ">"
        + " Password <input type='password' name='" + type + "Password' value='" + HtmlText.escape(s.ftpPassword) + "'" + dis + ">"
        + " <label><input type='checkbox' name='" + type + "Anon' value='true'" + (s.ftpAnonymous ? " checked" : "") + dis + "> anonymous</label>"
        + (type.endsWith("Img") ? "" : " <label><input type='checkbox' name='" + type + "ImgSeparately' value='true'" + (s.useSeparateImagesTarget ? " checked" : "") + dis + "> images to a target of their own</label>")
        + (dis.length() == 0 ? " <button type='submit' name='aid' value='" + test + "'>Test</button>" : "") + "</p>";
}
%><%
PublishingTargetPage p = PublishingTargetClient.getPublishingTargetPage(request, response);
if (p == null) return;
String dis = p.amEditing() && p.isLocalTarget() ? "" : " disabled";
%><html><head><title>Publishing targets</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<h1><%= HtmlText.escape(p.getFolderName()) %></h1>
<% PublishingTargetEditor.PublishTargetTestResult r = p.getPublishTargetTestResult();
   if (r != null) { %><p class="<%= r.fail ? "testFailed" : "testPassed" %>"><%= HtmlText.escape(r.message) %></p><% } %>
<% if (p.isFailed()) { %><p class="message1">Not saved: a target failed its test.</p><% } %>
<form method="post" action="publishingTarget.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="changed" value="true">
<input type="hidden" name="currentTab" value="<%= p.showPreviewTab() ? "preview" : "publish" %>">
<% if (!p.isRoot()) { %><p><%= p.isLocalTarget() ? "This folder has targets of its own." : "This folder uses its container's targets." %>
<% if (p.amEditing()) { if (p.isLocalTarget()) { %><button type="submit" name="aid" value="<%= PublishingTargetClient.ACTION_USE_PARENT_TARGET %>">Use the container's</button><%
   } else { %><button type="submit" name="aid" value="<%= PublishingTargetClient.ACTION_USE_LOCAL_TARGET %>">Set targets of its own</button><% } } %></p><% } %>
<p><label><input type="checkbox" name="flat" value="true"<%= p.getFlat() ? " checked" : "" %><%= dis %>> publish all files to one folder</label></p>
<%= group("publish", "Publish", p.getPublishSettings(), dis, PublishingTargetClient.ACTION_TEST_PUBLISH_TARGET) %>
<%= group("publishImg", "Publish images", p.getPublishImgSettings(), dis, PublishingTargetClient.ACTION_TEST_PUBLISH_IMAGES_TARGET) %>
<%= group("preview", "Preview", p.getPreviewSettings(), dis, PublishingTargetClient.ACTION_TEST_PREVIEW_TARGET) %>
<%= group("previewImg", "Preview images", p.getPreviewImgSettings(), dis, PublishingTargetClient.ACTION_TEST_PREVIEW_IMAGES_TARGET) %>
<p><% if (dis.length() == 0) { %><button type="submit" name="aid" value="<%= PublishingTargetClient.ACTION_FINISH %>">Finish</button><% } %>
<button type="submit" name="aid" value="<%= PublishingTargetClient.ACTION_CANCEL %>">Close</button></p>
</form>
</body></html>
