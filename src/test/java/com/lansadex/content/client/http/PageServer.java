package com.lansadex.content.client.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.lansadex.content.TestSystem;

/**
 * Serves the project's own web application (src/main/webapp and its web.xml, JSP views compiled on
 * first use) from Jetty on 127.0.0.1 and a free port, for the page tests. The program runs behind its
 * licence check through TestSystem, with the services it starts after the check that the pages use; src/test/webapp/WEB-INF/override-web.xml keeps StartupServlet
 * from initializing; a servlet whose class is not in the build yet is left unavailable (503) instead
 * of stopping the application. One Jetty serves the whole test run. The requests act as one browser: the
 * session cookie is kept between them. Without portal headers a request is the portal's
 * administrator's (the portlet stand-in's defaults).
 */
public final class PageServer
{
  public static final String CONTEXT = "/ptcs";

  private static Server server;
  private static String root;
  private static String cookie;

  private PageServer()
  {
  }

  /** Starts the site and Jetty once; returns the web application's root URL, ending with "/". */
  public static synchronized String start() throws Exception
  {
    // Only the first call starts anything. Later calls return the same root, and the lock keeps
    // two tests from starting two servers.
    if (server == null) {
      // The site and the services it starts after its licence check come first, so they exist
      // before any page that uses them is served.
      TestSystem.site();
      startServices();
      WebAppContext webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), CONTEXT);
      webapp.setOverrideDescriptor(new File("src/test/webapp/WEB-INF/override-web.xml").getAbsolutePath());
      // Classes are loaded from the test class path first, so the pages and the tests share the
      // same classes and their static state, including TestSystem's site.
      webapp.setParentLoaderPriority(true);
      webapp.setTempDirectory(new File("target/page-server").getAbsoluteFile());
      // Jasper compiles the JSP views against this class path. Under Surefire, java.class.path can
      // hold only its booter jar, so the Surefire property is preferred.
      webapp.setAttribute("org.apache.catalina.jsp_classpath",
          System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
      // JSP support comes from the Jasper initializer, which the starter bean runs when the
      // context starts. Without both, .jsp requests are not compiled.
      webapp.setAttribute("org.eclipse.jetty.containerInitializers",
          Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
      webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
      // A failure of the context as a whole makes jetty.start() throw. A single failing servlet is
      // only marked unavailable.
      webapp.setThrowUnavailableOnStartupException(true);
      webapp.getServletHandler().setStartWithUnavailable(true);
      Server jetty = new Server();
      ServerConnector connector = new ServerConnector(jetty);
      connector.setHost("127.0.0.1");
      // Port 0 lets the system pick a free port. The real port is read after start().
      connector.setPort(0);
      jetty.addConnector(connector);
      jetty.setHandler(webapp);
      jetty.start();
      // This is assigned only after start() succeeds, so a failed start is tried again on the next
      // call.
      server = jetty;
      root = "http://127.0.0.1:" + connector.getLocalPort() + CONTEXT + "/";
    }
    return root;
  }

  /** What the program starts after its licence check and the pages use: the publish scheduler, the search server and the portal connector. */
  private static void startServices() throws Exception
  {
    TestSystem.started();
  }

  /** GET of a path under the web application, with name/value pairs as its query. */
  public static Page get(String path, String... params) throws Exception
  {
    return request("GET", path, Collections.<String, String>emptyMap(), params);
  }

  /** POST of a form to a path under the web application, with name/value pairs as its fields. */
  public static Page post(String path, String... params) throws Exception
  {
    return request("POST", path, Collections.<String, String>emptyMap(), params);
  }

  /** A request with extra headers, such as the portlet stand-in's X-Portal-* headers. */
  public static synchronized Page request(String method, String path, Map<String, String> headers, String... params)
      throws Exception
  {
    // A GET carries the pairs in the URL and other methods carry them as the body. For example,
    // get("a.jsp", "x", "1") requests ".../ptcs/a.jsp?x=1", and a path that already has "?" gets
    // "&x=1".
    String query = encode(params);
    String url = start() + path;
    if (method.equals("GET") && !query.isEmpty()) {
      url += (url.indexOf('?') < 0 ? "?" : "&") + query;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    // Redirects are not followed, so a test sees the 3xx status and its Location.
    connection.setInstanceFollowRedirects(false);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    // These are set after Cookie, so a "Cookie" entry in the map replaces the kept session cookie
    // for this request.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    if (!method.equals("GET")) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(query.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    String setCookie = connection.getHeaderField("Set-Cookie");
    if (setCookie != null) {
      // Only the name=value part is kept and the attributes are dropped. A response without
      // Set-Cookie leaves the previous cookie in place.
      cookie = setCookie.split(";", 2)[0];
    }
    // getInputStream throws on an error status, so the error stream is read instead. That stream
    // is null when there is no body, which leaves the body empty.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream stream = in) {
        stream.transferTo(body);
      }
    }
    // The body is always decoded as UTF-8, whatever charset the content type names.
    return new Page(status, connection.getContentType(), connection.getHeaderField("Location"),
        body.toString(StandardCharsets.UTF_8));
  }

  private static String encode(String... params) throws Exception
  {
    // An odd count is refused. For example, ("a") throws instead of sending "a=".
    if (params.length % 2 != 0) {
      throw new IllegalArgumentException("name/value pairs expected: " + Arrays.toString(params));
    }
    StringBuilder query = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      if (query.length() > 0) {
        query.append('&');
      }
      // This is form encoding, so "Latest first" is sent as "Latest+first".
      query.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    return query.toString();
  }

  /** A response: its status, content type, redirect target and body text. */
  public static final class Page
  {
    public final int status;
    public final String contentType;
    public final String location;
    public final String body;

    Page(int status, String contentType, String location, String body)
    {
      this.status = status;
      this.contentType = contentType;
      this.location = location;
      this.body = body;
    }

    /** The value of the form field of that name (name="..." value="..."), null when there is none. */
    public String field(String name)
    {
      // The name is quoted so that regex characters in it match literally. The name must come
      // before value in the same tag, and [^>]*? keeps the match inside that tag. For example,
      // <input name="cid" value="7"> gives "7".
      return find("name=\"" + Pattern.quote(name) + "\"[^>]*?value=\"([^\"]*)\"");
    }

    /** Group 1 of the first match of the pattern in the body, null when there is none. */
    public String find(String regex)
    {
      Matcher matcher = Pattern.compile(regex).matcher(body);
      // Only the first match counts. A pattern without a group 1 throws IndexOutOfBoundsException
      // when it matches.
      return matcher.find() ? matcher.group(1) : null;
    }

    public String toString()
    {
      return status + " " + body;
    }
  }
}
