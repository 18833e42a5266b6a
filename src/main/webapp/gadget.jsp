<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.Client, com.lansadex.content.client.http.gadget.*" %><%
// The recently used items and the submission gadgets share this view; "gadget=submission" asks for
// the latter, otherwise the gadget named by "cid" answers.
Object c = null;
try { c = request.getParameter("cid") == null ? null : Client.get(request.getParameter("cid")); } catch (Exception e) { }
boolean submission = "submission".equals(request.getParameter("gadget")) || c instanceof SubmissionGadget;
ListPage p = submission ? SubmissionGadget.getSubmissionPage(request, response) : MRUGadget.getMRUPage(request, response);
if (p == null) return;
String title = submission ? "Create content" : "Recently used items";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && p.getItemList() != null) { %>
<table>
<% if (submission) { %>
<tr><th>Template</th><th>Portlets</th></tr>
<% for (Iterator i = p.getItemList().iterator(); i.hasNext();) { SubmissionGadget.ContentTypeUiObject t = (SubmissionGadget.ContentTypeUiObject) i.next(); %>
<tr class="item"><td><a href="ciEditor.jsp?fid=<%= h(t.folderId) %>&amp;ctid=<%= h(t.id) %>" target="_blank"><%= t.name %></a></td><td><%= t.assocGadget %></td></tr>
<% } } else { %>
<tr><th><a href="<%= h(p.pagingSortRef(0)) %>">Name</a><%= p.SortImageTag(0, p.getImageServerUri()) %></th><th>Folder</th><th>Type</th><th>Stage</th><th>Checked out by</th></tr>
<% for (Iterator i = p.getItemList().iterator(); i.hasNext();) { ListGadget.ContentItemUiObject o = (ListGadget.ContentItemUiObject) i.next(); %>
<tr class="item"><td><a href="ciEditor.jsp?ciid=<%= h(o.id) %>" target="_blank"><%= o.name %></a></td><td><%= o.folderName %></td><td><%= o.typeName %></td>
<td><%= o.stage %></td><td><%= o.checkoutUserFull %></td></tr>
<% } } %>
</table>
<% if (!submission) { %>
<p><% if (p.getPagingIndex() > 0) { %><a href="<%= h(p.pagingPrevRef()) %>">Previous</a> <% } %>
<% if (p.getPagingIndex() + p.getPagingSize() < p.getPagingLastIndex()) { %><a href="<%= h(p.pagingNextRef()) %>">Next</a> <% } %>
<a href="<%= h(p.pagingMoreRef()) %>" target="_blank">More</a></p>
<% } %>
<% } %>
</body>
</html>
