<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
  NavigatorPage p = NavigatorClient.getNavigatorPage(request, response);
  if (p == null || p.doCloseNow()) {
%><html><body><script type="text/javascript">window.close();</script></body></html><%
    return;
  }
  String cid = p.getClientId(), fid = p.getWorkingFolderId();
  int size = Math.max(1, p.getPagingSize());
%><html>
<head>
<title>Content navigator</title>
<%= p.getJSUtilIncludes() %>
<script type="text/javascript">
var cid = "<%= cid %>";
var quickLinks = [];
function esc(s) { return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;"); }
function act(aid, iid, fid, p0, p1, p2, p3) {
  var f = document.forms.nav;
  f.aid.value = aid; f.iid.value = iid || ""; f.fid.value = fid || "";
  f.param0.value = (p0 == null) ? "" : p0; f.param1.value = (p1 == null) ? "" : p1;
  f.param2.value = (p2 == null) ? "" : p2; f.param3.value = (p3 == null) ? "" : p3;
  f.submit();
}
function dest() { return document.getElementById("dest").value; }
function checked() {
  var ids = [], boxes = document.getElementsByName("sel");
  for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) ids.push(boxes[i].value);
  return ids.join(",");
}
function task(kind) { window.open("taskProgress.jsp?task=" + kind + "&iid=" + encodeURIComponent(checked()) + "&fid=" + encodeURIComponent(dest())); }
function link(text, js) { return ' <a href="javascript:' + esc(js) + '">' + text + '</a>'; }
function popup(url) { window.open(url); }
function edit(url) { return link("edit", "popup('" + url + "')"); }
function jrChosen(id) { popup("ciEditor.jsp?fid=<%= fid %>&ctid=" + id); }
function AddPath(id, name, isWorking, level) {
  id = unescape(id); name = unescape(name);
  document.write(' / <a href="javascript:act(100,\'' + id + '\')">' + esc(name) + '</a>');
}
function AddTreeFolder(id, name, containerId, isOpen, isWorking, hasFolders, level) {
  id = unescape(id); name = unescape(name);
  var s = "";
  for (var i = 0; i < level; i++) s += "&nbsp;&nbsp;&nbsp;";
  if (hasFolders) s += link(isOpen ? "[-]" : "[+]", "act(" + (isOpen ? 102 : 101) + ",'" + id + "')");
  s += ' <a href="javascript:act(100,\'' + id + '\',\'\',true)">' + (isWorking ? "<b>" + esc(name) + "</b>" : esc(name)) + '</a><br>';
  document.write(s);
  var o = document.createElement("option"); o.value = id; o.text = name;
  document.getElementById("dest").appendChild(o);
}
function row(kind, id, name, extra) {
  id = unescape(id); name = unescape(name);
  var s = '<tr><td><input type="checkbox" name="sel" value="' + esc(id) + '"></td><td>' + kind + '</td><td>' + esc(name) + '</td><td>';
  s += link("rename", "popup('renameItem.jsp?nid=' + cid + '&iid=" + id + "')");
  s += link("delete", "act(103,'" + id + "')");
  s += link("move", "act(109,'" + id + "',dest())");
  s += link("copy", "act(116,'" + id + "',dest())");
  s += link("quick link", "quickLinks.push('" + id + "');act(141,'','',quickLinks.join(','))");
  document.write(s + (extra || "") + '</td></tr>');
}
function publishing(id) {
  return link("publish", "act(111,'" + id + "')") + link("preview", "act(110,'" + id + "')")
    + link("expire", "act(138,'" + id + "')") + link("unexpire", "act(139,'" + id + "')")
    + link("remove from index", "act(137,'" + id + "')");
}
function AddFolder(id, name) {
  id = unescape(id);
  row("Folder", id, name, link("open", "act(100,'" + id + "','',true)") + link("home", "act(140,'" + id + "')") + publishing(id)
    + link("new folder", "popup('newFolder.jsp?nid=' + cid + '&fid=" + id + "')"));
}
function AddContentItem(id, name) {
  id = unescape(id);
  row("Content item", id, name, edit("ciEditor.jsp?ciid=" + id) + publishing(id) + link("unlock", "act(108,'" + id + "')")
    + link("check out", "act(129,'" + id + "')") + link("check in", "act(130,'" + id + "','',prompt('Comment',''),false)")
    + link("cancel check out", "act(131,'" + id + "','',false)") + link("archive", "act(122,'" + id + "','',prompt('Comment',''))")
    + link("workflow stage", "popup('workflowStage.jsp?ciid=" + id + "')"));
}
function AddTemplate(id, name) { id = unescape(id); row("Presentation template", id, name, edit("template.jsp?tid=" + id) + publishing(id)); }
function AddContentType(id, name) { id = unescape(id); row("Content type", id, name, edit("contentType.jsp?ctid=" + id)); }
function AddSelectionList(id, name) { id = unescape(id); row("Selection list", id, name, edit("selectionList.jsp?lid=" + id)); }
function AddQuickLinkItem(id, name, category) {
  id = unescape(id);
  quickLinks.push(id);
  document.write('<li>' + name + link("open", "act(100,'" + id + "','',true)") + '</li>');
}
function AddRole() {}
function AddUser() {}
function AddWorkflowStage() {}
function AddSearchContainer(containerId, roleId, path) { document.write('<li>' + esc(unescape(path)) + '</li>'); }
</script>
</head>
<body onload="<%= p.getLoadCommand() == null ? "" : HtmlText.escape(p.getLoadCommand()) %>">
<p class="message type<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p>
<form name="nav" method="post" action="navigator.jsp">
<input type="hidden" name="cid" value="<%= cid %>">
<input type="hidden" name="aid" value=""><input type="hidden" name="iid" value=""><input type="hidden" name="fid" value="">
<input type="hidden" name="param0" value=""><input type="hidden" name="param1" value="">
<input type="hidden" name="param2" value=""><input type="hidden" name="param3" value="">
</form>
<p>User: <%= HtmlText.escape(p.getUserName()) %> <a href="javascript:act(105)">refresh</a>
 <a href="navigatorPageSize.jsp">page size</a> <a href="removeQuickLinks.jsp">remove quick links</a>
 <a href="folderpicker_frame.jsp?showItemCategory=0">pick</a> <a href="javascript:popup('webFolder.jsp')">web folder</a></p>
<p>Path: <script type="text/javascript"><%= p.getWorkingPath() %></script>
 (<a href="javascript:act(107)">up</a>,
 <a href="javascript:popup('newFolder.jsp?nid=' + cid + '&amp;fid=<%= fid %>')">new folder</a>)</p>
<p>New: <a href="javascript:popup('typeNavJr.jsp?fid=<%= fid %>')">content item</a> (choose its type),
 <a href="javascript:popup('contentType.jsp?fid=<%= fid %>')">content type</a>,
 <a href="javascript:popup('selectionList.jsp?fid=<%= fid %>')">selection list</a>,
 <a href="javascript:popup('template.jsp?fid=<%= fid %>')">presentation template</a>,
 <a href="javascript:popup('fileUpload.jsp?fid=<%= fid %>')">uploaded file</a>.
 This folder's <a href="javascript:popup('publishingTarget.jsp?fid=<%= fid %>')">publishing targets</a>,
 <a href="javascript:popup('sectionSecurity.jsp?fid=<%= fid %>')">security</a>,
 <a href="javascript:popup('workflow.jsp?fid=<%= fid %>')">workflow</a>,
 <a href="javascript:popup('defaultFamily.jsp?fid=<%= fid %>&amp;sid=<%= p.getSessionId() %>')">default family</a></p>
<p>Move or copy to: <select id="dest"><option value=""></option></select></p>
<table><tr><td valign="top">
<script type="text/javascript"><%= p.getJavaScriptFolderList() %></script>
<% if (p.isTruncatedTreeFolderList()) { %>...<% } %>
<p>Home folder: <a href="javascript:act(100,'<%= p.getHomeDirectoryId() %>','',true)"><%= p.getHomeDirectoryId() %></a></p>
<p>Quick links:</p><ul><script type="text/javascript"><%= p.getAddQuickLinks() == null ? "" : p.getAddQuickLinks() %></script></ul>
</td><td valign="top">
<form name="search" onsubmit="act(this.kind.value,'','',this.pattern.value,this.type.value);return false;">
<select name="kind"><option value="119">name</option><option value="121">text</option><option value="120">user</option><option value="144">folder name</option></select>
<input name="pattern"> type id <input name="type" size="8"> <input type="submit" value="Search">
user id <input name="account" size="4" onchange="act(133,'','',this.value)">
</form>
<% if (p.isSearch()) { %><p>Search results<%= p.getSearchAccountName() == null || p.getSearchAccountName().length() == 0 ? "" : " of " + HtmlText.escape(p.getSearchAccountName()) %>:</p>
<ul><script type="text/javascript"><%= p.getAddSearchContainers() %></script></ul><% } %>
<p>Show:
<% String[] categories = {"folders", "templates", "types", "items", "selection lists"};
   for (int i = 0; i < categories.length; i++) { %>
 <label><input type="checkbox" <%= (p.getShowCategory() & (1 << i)) != 0 ? "checked" : "" %> onclick="act(128,'','',<%= i %>)"><%= categories[i] %></label>
<% } %>
 Sort: <% for (int c = 0; c < 6; c++) { %><a href="javascript:act(127,'','',<%= c %>,<%= p.getSortColumn1() %>,<%= c == p.getSortColumn1() && !p.getSortReversePrimary() %>,<%= p.getSortReverseSecondary() %>)"><%= c %></a> <% } %>
 (by <%= p.getSortColumn1() %><%= p.getSortReversePrimary() ? " reversed" : "" %>, then <%= p.getSortColumn2() %>)</p>
<table>
<script type="text/javascript"><%= p.getJavaScriptItemList() %></script>
</table>
<p>Page <%= p.getPagingIndex() / size + 1 %> of <%= Math.max(1, (p.getPagingLastIndex() + size - 1) / size) %>, <%= p.getPagingSize() %> a page:
 <a href="javascript:act(124)">back</a> <a href="javascript:act(123)">next</a></p>
<p>Checked items: <a href="javascript:task(0)">publish</a> <a href="javascript:task(1)">preview</a>
 <a href="javascript:task(2)">copy</a> <a href="javascript:task(3)">delete</a> <a href="javascript:task(4)">expire</a>
 <a href="javascript:task(5)">unexpire</a> <a href="javascript:act(113,checked(),dest())">move</a></p>
<% if (p.getPreviewUrl() != null) { %><p><a href="<%= HtmlText.escape(p.getPreviewUrl()) %>" target="_blank">Preview</a></p><% } %>
</td></tr></table>
</body>
</html>
