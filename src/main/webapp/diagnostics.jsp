<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.lansadex.content.client.http.HtmlText, com.lansadex.content.client.http.diagnostic.*" %><%!
static String h(Object text) { return text == null ? "" : HtmlText.escape(String.valueOf(text)); }
%><%
// For the portal's administrators only: the request must come through the gateway from one.
Collection results = null;
String refusal = null;
try {
  if (DiagnosticTestsUtil.authenticateGateway(request, response) == null)
    refusal = "Open the diagnostics through the portal.";
  else
    results = DiagnosticTests.getDiagnosticTestResults(request, response);
} catch (java.security.GeneralSecurityException e) {
  refusal = "Only administrators may run the diagnostics.";
}
response.setContentType("text/html; charset=UTF-8");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Diagnostics</title></head>
<body>
<h1>Diagnostics</h1>
<% if (refusal != null) { %><p class="message type1"><%= h(refusal) %></p><% } else { %>
<table>
<tr><th>Test</th><th>Result</th><th>Details</th></tr>
<% for (Iterator i = results.iterator(); i.hasNext();) { DiagnosticTestResults r = (DiagnosticTestResults) i.next(); %>
<tr class="test result<%= r.getTestResult() %>"><td><%= r.getTestDescription() %></td><td><%= h(r.getTestResultString()) %></td>
<td><% if (r.getException() != null) { %><%= h(r.getException()) %><br><% } %><%= h(r.getResolution()) %>
<% if (r.getSettingsInfo() != null) for (int s = 0; s < r.getSettingsInfo().length; s++) { %><br><%= h(r.getSettingsInfo()[s]) %><% } %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
