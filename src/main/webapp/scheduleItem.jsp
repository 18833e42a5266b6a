<%@ page contentType="text/html; charset=UTF-8" import="com.lansadex.content.app.*,com.lansadex.content.client.http.*" %><%!
static String date(ContentItemEdits.DateProperty d) {
    return (d == null || d.dateProperty == null || d.dateProperty.date == null) ? "" : HtmlText.escape(d.dateProperty.date);
}
static String time(String name, ContentItemEdits.DateProperty.TimePickerProperty t, boolean editing, boolean blank) {
    StringBuffer s = new StringBuffer("<select name='" + name + "'" + (editing ? "" : " disabled") + ">" + (blank ? "<option value='-1'></option>" : ""));
    for (int i = 0; i < 48; i++) {
        s.append("<option value='" + i + "'" + (t != null && t.time == i ? " selected" : "") + ">" + (i / 2) + ":" + (i % 2 == 0 ? "00" : "30") + "</option>");
    }
    return s.append("</select>").toString();
}
static String option(String name, int value, int current, String label) {
    return "<label><input type='radio' name='" + name + "' value='" + value + "'" + (value == current ? " checked" : "") + "> " + label + "</label> ";
}
%><%
ScheduleItemPage p = ScheduleItemClient.getScheduleItemPage(request, response);
if (p == null) return;
%><html><head><title>Schedule</title>
<script>function setDatePickerChanged(pos) {}</script>
</head><body>
<% if (p.getMessage() != null && p.getMessage().length() > 0) { %><p class="message<%= p.getMessageType() %>"><%= HtmlText.escape(p.getMessage()) %></p><% } %>
<% if (p.getClientId().length() == 0) { %></body></html><% return; } %>
<% if (p.doCloseNow()) { %><script>window.close();</script></body></html><% return; } %>
<h1><%= HtmlText.escape(p.getPublishableName()) %></h1>
<p>Last published: <%= p.getLastPublishedDate() == null ? "" : p.getLastPublishedDate().toString() %> &middot; <%= HtmlText.escape(p.getPublishingError()) %></p>
<form method="post" action="scheduleItem.jsp">
<input type="hidden" name="cid" value="<%= p.getClientId() %>">
<h2>Publish</h2>
<p><% int o = p.getPublishRecurrenceOption(); %>
<%= option("pubRecurOption", ScheduleItemEdits.RecurrenceOptions.DISABLED, o, "Never") %>
<%= option("pubRecurOption", ScheduleItemEdits.RecurrenceOptions.ONCE, o, "Once") %>
<%= option("pubRecurOption", ScheduleItemEdits.RecurrenceOptions.DAILY, o, "Daily") %>
<%= option("pubRecurOption", ScheduleItemEdits.RecurrenceOptions.WEEKLY, o, "Weekly") %></p>
<p>Once on <input type="text" name="pdate<%= ScheduleItemClient.SCHEDULE_PUBLISH_ONCE_DATE_POSITION %>" value="<%= date(p.getScheduledPublishOnceDate()) %>"> (M/d/yyyy)
 at <%= time("ptime" + ScheduleItemClient.SCHEDULE_PUBLISH_ONCE_DATE_POSITION, p.getScheduledPublishOnceDate() == null ? null : p.getScheduledPublishOnceDate().timeProperty, p.amEditing(0), false) %></p>
<p>Daily at <%= time("ptime" + ScheduleItemClient.SCHEDULE_PUBLISH_DAILY_TIME_POSITION, p.getScheduledPublishDailyTime(), p.amEditing(0), true) %></p>
<p>Weekly on <%= p.getDayOfWeekHtml() %> at <%= time("ptime" + ScheduleItemClient.SCHEDULE_PUBLISH_WEEKLY_TIME_POSITION, p.getScheduledPublishWeeklyTime(), p.amEditing(0), true) %></p>
<h2>Expire</h2>
<p><% o = p.getExpireRecurrenceOption(); %>
<%= option("expRecurOption", ScheduleItemEdits.RecurrenceOptions.DISABLED, o, "Never") %>
<%= option("expRecurOption", ScheduleItemEdits.RecurrenceOptions.ONCE, o, "Once") %>
<% if (p.isPublishExpired()) { %>(expired)<% } %></p>
<p>Once on <input type="text" name="pdate<%= ScheduleItemClient.SCHEDULE_EXPIRE_ONCE_DATE_POSITION %>" value="<%= date(p.getScheduledExpireOnceDate()) %>">
 at <%= time("ptime" + ScheduleItemClient.SCHEDULE_EXPIRE_ONCE_DATE_POSITION, p.getScheduledExpireOnceDate() == null ? null : p.getScheduledExpireOnceDate().timeProperty, p.amEditing(1), false) %></p>
<p><button type="submit" name="aid" value="<%= ScheduleItemClient.ACTION_SAVE %>">Save</button>
<button type="submit" name="aid" value="<%= ScheduleItemClient.ACTION_SAVE_AND_CLOSE %>">Save and close</button>
<button type="submit" name="aid" value="<%= ScheduleItemClient.ACTION_CANCEL %>">Cancel</button></p>
</form>
</body></html>
