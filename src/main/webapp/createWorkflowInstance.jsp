<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.client.http.*" %><%
CreateWorkflowInstancePage p = CreateWorkflowInstanceClient.getCreateWorkflowInstancePage(request, response);
if (p == null) return;
String title = "Submit to workflow";
%><!DOCTYPE html>
<html>
<%@ include file="/WEB-INF/jspf/portalPageHead.jspf" %>
<% if (!"".equals(p.getClientId()) && !p.doCloseNow()) { %>
<script>
function ProgressBarComplete() { var f = document.forms[0]; f.aid.value = "103"; f.submit(); }
function SetNextAssignee(select) {
  var f = document.forms[0], pair = select.value.split(",");
  f.snacid.value = pair[0]; f.snaid.value = pair[1]; f.snan.value = select.options[select.selectedIndex].text;
  f.aid.value = "102"; f.submit();
}
</script>
<form method="post" action="createWorkflowInstance.jsp">
<input type="hidden" name="cid" value="<%= h(p.getClientId()) %>">
<input type="hidden" name="aid" value="">
<% if (p.getProgressBarHTML() != null) { %>
<%= p.getProgressBarHTML() %>
<% } else if (p.getProcessDefinitionId().length() > 0) { %>
<p>Items: <span id="items"><%= h(p.getContentItemNames()) %></span></p>
<p><label>Add items (ids separated by ;) <input name="ciids" size="60"></label>
<button onclick="this.form.aid.value='101'">Attach</button></p>
<p>First activity: <span id="activity"><%= h(p.getActivityName()) %></span>; assigned to <%= p.getAssigneeNames() %></p>
<p><label>Subject <input name="subject" value="<%= h(p.getSubject()) %>" size="60"></label></p>
<p><label>Comments<br><textarea name="comments" rows="4" cols="60"><%= h(p.getComments()) %></textarea></label></p>
<p><label>Priority <select name="priority">
<% String[] priorities = { "Low", "Normal", "High" };
   for (int i = 0; i < priorities.length; i++) { %><option value="<%= i %>"<%= p.getPriority() == i ? " selected" : "" %>><%= priorities[i] %></option><% } %>
</select></label></p>
<p><label>Due date <input name="pdate104" value=""></label></p>
<input type="hidden" name="snaid" value="<%= h(p.getSelectedNextAssigneeId()) %>">
<input type="hidden" name="snacid" value="<%= h(p.getSelectedNextAssigneeClassId()) %>">
<input type="hidden" name="snan" value="<%= h(p.getSelectedNextAssigneeName()) %>">
<p>Next assignee: <span id="nextAssignee"><%= h(p.getSelectedNextAssigneeName()) %></span>
<% if (p.showChangeAssignmentButton()) { %>
<select onchange="SetNextAssignee(this)"><option value="">(choose)</option>
<% String[] pairs = p.getAvailableUserSelect().split(",");
   for (int i = 0; i + 1 < pairs.length; i += 2) { %><option value="<%= h(pairs[i]) %>,<%= h(pairs[i + 1]) %>"><%= "2".equals(pairs[i]) ? "Group" : "User" %> <%= h(pairs[i + 1]) %></option><% } %>
</select>
<% } %></p>
<p><button onclick="this.form.aid.value='100'">Submit</button> <button onclick="this.form.aid.value='0'">Cancel</button></p>
<% } else { %>
<p><button onclick="this.form.aid.value='0'">Close</button></p>
<% } %>
</form>
<% } %>
</body>
</html>
