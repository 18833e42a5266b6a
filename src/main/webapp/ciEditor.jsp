<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.lansadex.content.client.http.*" %><%
ContentItemPortalPage p = ContentItemPortalClient.getContentItemPortalPage(request, response);
if (p == null) return;
%><html><head><title>Content item</title>
<%= p.getJSUtilIncludes() == null ? "" : p.getJSUtilIncludes() %>
<script>
function f() { return document.forms['aform']; }
function field(x, name, value) { var e = document.createElement('input'); e.type = 'hidden'; e.name = name; e.value = value; x.insertBefore(e, x.firstChild); }
function act(aid, pos, cargs) { var x = f(); field(x, 'aid', aid); field(x, 'propertyPos', pos == null ? '' : pos); field(x, 'cargs', cargs == null ? '' : cargs); x.submit(); }
function setChanged() { f().changed.value = 'true'; }
function setDatePickerChanged(pos) { setChanged(); }
function ClearDate(pos) { f()['pdate' + pos].value = ''; setChanged(); }
function OnIntBlur(field) { if (field.value != '' && isNaN(parseInt(field.value))) { alert(field.value); field.focus(); return false; } setChanged(); return true; }
function validReal(field) { if (field.value != '' && isNaN(parseFloat(field.value))) { alert(field.value); field.focus(); return false; } setChanged(); return true; }
function TextAreaMaxLength(field, max) { if (field.value.length > max) field.value = field.value.substring(0, max); }
function ToggleCollectionCBs(cb, prefix) { var e = f().elements; for (var i = 0; i < e.length; i++) if (e[i].name && e[i].name.indexOf(prefix) == 0) e[i].checked = cb.checked; }
function CollectionRemoveChecked(pos) { var e = f().elements, s = []; for (var i = 0; i < e.length; i++) { var n = 'colItemCheck' + pos + '-'; if (e[i].name && e[i].name.indexOf(n) == 0 && e[i].checked) s.push(e[i].name.substring(n.length)); } act(205, pos, s.join(',')); }
function pickItems() { return prompt('Item ids, separated by ;'); }
function AddCollectionItem(pos) { var ids = pickItems(); if (ids) act(200, pos, '0,' + ids); }
function InsertColItem(pos, offset, folderId) { var ids = pickItems(); if (ids) act(200, pos, offset + ',' + ids); }
function ToggleCollectionItem(pos, offset) { act(201, pos, offset); }
function CollectionItemUp(pos, offset) { act(203, pos, offset); }
function CollectionItemDown(pos, offset) { act(204, pos, offset); }
function CollectionItemTop(pos, offset) { act(211, pos, offset); }
function CollectionItemBottom(pos, offset) { act(212, pos, offset); }
function RemoveCollectionItem(pos, offset) { act(202, pos, offset); }
function ToggleItemRef(pos) { act(210, pos); }
function GetItemRef(itemId, pos, folderId) { var id = prompt('Item id', itemId == 'null' ? '' : itemId); if (id) act(208, pos, id); }
function ClearItemRef(pos) { act(209, pos); }
function getImageSize(pos) { act(213, pos); }
function NewItemRef(pos) { window.open('ciEditor.jsp?bciid=<%= p.getItemId() %>&ccid=<%= p.getClientId() %>&cp=' + pos); }
function NewColItem(pos) { window.open('ciEditor.jsp?bciid=<%= p.getItemId() %>&ccid=<%= p.getClientId() %>&cp=' + pos + '&co=0'); }
function NewItemColItem(pos, offset, itemId) { window.open('ciEditor.jsp?bciid=' + itemId + '&ccid=<%= p.getClientId() %>&cp=' + pos + '&co=' + offset); }
function OpenContentItem(id) { window.open('ciEditor.jsp?ciid=' + id); }
function OpenCurrentItemVersion(ver) { window.open('ciEditor.jsp?ciid=<%= p.getItemId() %>&ver=' + ver); }
function showVersionEvents(ver) { var x = f(); field(x, 'param0', ver); act(142); }
function uploadFile(pos) { window.open('filePropertyUpload.jsp?cicid=<%= p.getClientId() %>&ppos=' + pos); }
function downloadFile(pos, name) { window.location = 'FilePropertyDownload/<%= p.getClientId() %>/' + pos + '/' + name; }
function openFileProperty(pos, name) { downloadFile(pos, name); }
function clearFile(pos) { f()['pfile' + pos].value = 'false'; setChanged(); act(100); }
function OpenWebEditApplication(pos) { var r = new XMLHttpRequest(); r.open('GET', 'TempClientServlet?cid=<%= p.getClientId() %>&pi=' + pos, false); r.send(); alert(r.responseText); }
function OpenImageContentItemPicker() { return pickItems(); }
function OpenPublishablePickerWithArgs() { return pickItems(); }
function InsertContentItemImage() {}
function InsertContentItemLink() {}
window.OpenUploadRTCImage = function() { window.open('fileUpload.jsp?fid=<%= p.getContainerId() %>&rtcimage=true'); };
</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getAlertMessage() != null && p.getAlertMessage().length() > 0) { %><p class="alert"><%= HtmlText.escape(p.getAlertMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>if (window.opener) window.opener.location.reload(); window.close();</script></body></html><% return; } %>
<% if (p.doOpenerReload()) { %><script>if (window.opener) window.opener.location.reload();</script><% } %>
<% if (p.getPreviewUrl() != null && p.getPreviewUrl().length() > 0) { %><p>Preview: <a id="preview" href="<%= p.getPreviewUrl() %>" target="_blank"><%= HtmlText.escape(p.getPreviewUrl()) %></a></p><% } %>
<h1><%= HtmlText.escape(p.getName()) %></h1>
<p>Folder: <%= p.getPath() %> &middot; Type: <%= HtmlText.escape(p.getTypeName()) %>
 &middot; Version: <%= HtmlText.escape(p.getVersionNumber()) %> &middot; Owner: <%= HtmlText.escape(p.getOwnerName()) %>
 <% if (p.getCheckoutUserName().length() > 0) { %>&middot; Checked out by <%= HtmlText.escape(p.getCheckoutUserName()) %><% } %>
 <% if (p.isExpired()) { %>&middot; Expired<% } %>
 &middot; <%= HtmlText.escape(p.getPublishableDescription()) %></p>
<% if (p.getInstructions() != null && p.getInstructions().length() > 0) { %><p><%= p.getInstructions() %></p><% } %>
<form name="aform" method="post" action="ciEditor.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="ct" value="<%= ContentItemPortalClient.PROPERTIES %>">
<input type="hidden" name="changed" value="<%= p.hasChanged() %>">
<p><%= HtmlText.escape(p.getNamePropertyDisplayName()) %>: <input type="text" name="itemname" value="<%= HtmlText.escape(p.getName()) %>" onChange="setChanged()"<%= p.amEditing() ? "" : " disabled" %>></p>
<% for (Iterator i = p.getPropertyList().iterator(); i.hasNext(); ) { %><%= ((CIEditorUiHelper.PropertyUiItem) i.next()).getHtml() %>
<% } %>
<p>
<% if (p.amEditing()) { %>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SAVE %>" onClick="setChanged()">Save</button>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SAVE_AND_CLOSE %>" onClick="setChanged()">Save and close</button>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_PUBLISH %>">Save and publish</button>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CANCEL %>">Discard changes</button>
Check-in comment: <input type="text" name="cargs">
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CHECKIN %>">Check in</button>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CANCEL_CHECKOUT %>">Cancel check-out</button>
<% if (p.workflowEnabled() && !p.inWorkflow()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SUBMIT %>">Submit to workflow</button><%
   } else if (p.inWorkflow() && p.canApprove()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SUBMIT %>">Approve</button><% } %>
<% } else if (p.canCheckout()) { %>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CHECKOUT %>">Check out</button>
<% } %>
<% if (p.enableUnlock()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_UNLOCK %>">Unlock</button><% } %>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_PREVIEW %>">Preview</button>
<% if (p.isExpired()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_UNEXPIRE %>">Unexpire</button><%
   } else { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_EXPIRE %>">Expire</button><% } %>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_UNCHECKOUT_AND_CLOSE %>">Close</button>
</p>
</form>
<% if (p.amEditing()) { %>
<form name="ow" method="post" action="ciEditor.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<p>New owner (portal user id): <input type="text" name="param0">
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CHANGE_OWNER %>">Change owner</button></p>
</form>
<% } %>
<% if (!p.isNew()) { %>
<p><a href="scheduleItem.jsp?ciid=<%= p.getItemId() %>" target="_blank">Schedule publishing and expiry</a></p>
<% } %>
<h2>Notes</h2>
<form name="nt" method="post" action="ciEditor.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="ct" value="<%= ContentItemPortalClient.NOTES %>">
<input type="hidden" name="changed" value="true">
<textarea name="<%= ContentItemPortalClient.getStringPropertyName(ContentItemPortalClient.NOTES_POSITION) %>" maxlength="<%= ContentItemPortalClient.NOTES_MAXLENGTH %>"<%= p.amEditing() ? "" : " disabled" %>><%= HtmlText.escape(p.getItemNotes()) %></textarea>
<% if (p.amEditing()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SAVE %>">Save notes</button><% } %>
</form>
<h2>Publishing</h2>
<form name="pn" method="post" action="ciEditor.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<input type="hidden" name="ct" value="<%= ContentItemPortalClient.ASSIGN_PUBLISHING_NAME %>">
<input type="hidden" name="changed" value="true">
<p>Publishing name: <input type="text" name="target" value="<%= HtmlText.escape(p.getTarget() == null ? "" : p.getTarget()) %>"<%= p.amEditing() ? "" : " disabled" %>>
 Index language: <%= p.getLangSelectOptionsHTML() %>
<% if (p.amEditing()) { %><button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_SAVE %>">Save</button><% } %></p>
</form>
<% if (p.getVersionList() != null && !p.getVersionList().isEmpty()) { %>
<h2>Versions</h2>
<table><% int row = 0; for (Iterator i = p.getVersionList().iterator(); i.hasNext(); row++) { CIEditorUiHelper.VersionUiItem v = (CIEditorUiHelper.VersionUiItem) i.next(); %><%= v.getHtml(row) %>
<tr><td><form method="post" action="ciEditor.jsp"><input type="hidden" name="cid" value="<%= p.getClientId() %>"><input type="hidden" name="param0" value="<%= v.versionNum %>">
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_RESTORE_VERSION %>">Restore <%= v.versionNum %></button>
<button type="submit" name="aid" value="<%= ContentItemPortalClient.ACTION_CHANGE_EVENTS_VERSION %>">Events of <%= v.versionNum %></button></form></td></tr>
<% } %></table>
<form onSubmit="window.open('compareVersions.jsp?ciid=<%= p.getItemId() %>&ver1=' + this.ver1.value + '&ver2=' + this.ver2.value); return false;">
<p>Compare versions <input type="text" name="ver1" size="4"> and <input type="text" name="ver2" size="4"> <button type="submit">Compare</button></p>
</form>
<h3>Events of version <%= HtmlText.escape(p.getEventsVersionNum()) %></h3>
<table><% row = 0; for (Iterator i = p.getVersionEventList().iterator(); i.hasNext(); row++) { %><%= ((CIEditorUiHelper.VersionEventUiItem) i.next()).getHtml(row) %>
<% } %></table>
<% } %>
</body></html>
