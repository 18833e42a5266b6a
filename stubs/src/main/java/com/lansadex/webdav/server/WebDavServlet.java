// Stand-in for the WebDAV server library's servlet (outside product, not available). It answers OPTIONS,
// PROPFIND (depth 0 and 1), GET, HEAD, PUT, MKCOL, DELETE, COPY, MOVE, LOCK and UNLOCK (RFC 4918, classes 1
// and 2) over the resources of the vendor given to WebDavServerManager. One class serves every mapping
// (/WebDAV/*, /WebDAVNG/*, /WebDavPropertyEdit/*, /WebDavPropertyEditNG/*): the servlet path tells the vendor
// which one a request came through. Lock timeouts reach the resources in milliseconds.
package com.lansadex.webdav.server;

import com.lansadex.webdav.error.WebDavAuthenticationFailedException;
import com.lansadex.webdav.error.WebDavIllegalValueException;
import com.lansadex.webdav.error.WebDavInsufficientPrivilegesException;
import com.lansadex.webdav.error.WebDavInternalException;
import com.lansadex.webdav.error.WebDavOperationNotSupportedException;
import com.lansadex.webdav.error.WebDavResourceAlreadyExistsException;
import com.lansadex.webdav.error.WebDavResourceLockedException;
import com.lansadex.webdav.error.WebDavResourceNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WebDavServlet extends HttpServlet
{
    private static final String DAV = "DAV:";
    private static final String TOKEN_SCHEME = "opaquelocktoken:";
    private static final String ALLOW = "OPTIONS, PROPFIND, GET, HEAD, PUT, MKCOL, DELETE, COPY, MOVE, LOCK, UNLOCK";
    private static final String[] LIVE_PROPERTIES = {"displayname", "resourcetype", "getcontentlength",
            "getcontenttype", "getlastmodified", "creationdate", "getetag", "lockdiscovery", "supportedlock"};
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String method = request.getMethod().toUpperCase(Locale.ENGLISH);
        if(method.equals("OPTIONS"))
        {
            response.setHeader("DAV", "1, 2");
            response.setHeader("MS-Author-Via", "DAV");
            response.setHeader("Allow", ALLOW);
            response.setContentLength(0);
            return;
        }
        IServerObjectVendor vendor = WebDavServerManager.getVendor();
        if(vendor == null)
        {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The WebDAV server is not initialized");
            return;
        }
        Exchange exchange = new Exchange(vendor, request, response);
        IWebDavLogger logger = WebDavServerManager.getLogger();
        if(logger != null && logger.isDebugEnabled())
            logger.debug(method + " " + request.getServletPath() + exchange.path);
        try
        {
            exchange.run(method);
        } catch(IOException e)
        {
            throw e;
        } catch(Exception e)
        {
            int status = statusOf(e, method);
            if(status == 0) throw new ServletException(e);
            if(status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR && logger != null)
                logger.error(method + " " + request.getServletPath() + exchange.path, e);
            if(status == HttpServletResponse.SC_UNAUTHORIZED)
                response.setHeader("WWW-Authenticate", "Basic realm=\"WebDAV\"");
            if(status == HttpServletResponse.SC_METHOD_NOT_ALLOWED) response.setHeader("Allow", ALLOW);
            if(!response.isCommitted()) response.sendError(status, e.getMessage());
        }
    }

    /** The HTTP status that answers an exception, 0 for one that is no WebDAV outcome. */
    private static int statusOf(Exception e, String method)
    {
        if(e instanceof Status) return ((Status) e).code;
        if(e instanceof WebDavAuthenticationFailedException) return HttpServletResponse.SC_UNAUTHORIZED;
        if(e instanceof WebDavInsufficientPrivilegesException) return HttpServletResponse.SC_FORBIDDEN;
        if(e instanceof WebDavResourceNotFoundException) return HttpServletResponse.SC_NOT_FOUND;
        if(e instanceof WebDavResourceLockedException) return 423;
        if(e instanceof WebDavResourceAlreadyExistsException)
            return method.equals("COPY") || method.equals("MOVE") ? HttpServletResponse.SC_PRECONDITION_FAILED
                    : HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        if(e instanceof WebDavOperationNotSupportedException) return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        if(e instanceof WebDavIllegalValueException) return HttpServletResponse.SC_BAD_REQUEST;
        if(e instanceof WebDavInternalException) return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        return 0;
    }

    /** An HTTP status a request ends with. */
    private static class Status extends Exception
    {
        final int code;

        Status(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** One request: its passport, path and submitted lock tokens. */
    private static class Exchange
    {
        private final IServerObjectVendor vendor;
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final String servletPath;
        private final String path;
        private final List<String> tokens = new ArrayList<String>();
        private IWebDavPassport passport;

        Exchange(IServerObjectVendor vendor, HttpServletRequest request, HttpServletResponse response)
        {
            this.vendor = vendor;
            this.request = request;
            this.response = response;
            servletPath = request.getServletPath();
            path = normalize(request.getPathInfo());
            addToken(request.getHeader("Lock-Token"));
            String condition = request.getHeader("If");
            if(condition != null)
            {
                int depth = 0;
                for(int i = 0; i < condition.length(); i++)
                {
                    char c = condition.charAt(i);
                    if(c == '(') depth++;
                    else if(c == ')') depth--;
                    else if(c == '<' && depth > 0)
                    {
                        int end = condition.indexOf('>', i);
                        if(end < 0) break;
                        addToken(condition.substring(i, end + 1));
                        i = end;
                    }
                }
            }
        }

        void run(String method) throws Exception
        {
            String[] credentials = credentials();
            passport = vendor.getWebDavPassport(request.getSession(true), credentials[0], credentials[1], servletPath,
                    request.getLocale(), path, request, response);
            if(method.equals("PROPFIND")) propfind();
            else if(method.equals("GET")) get(true);
            else if(method.equals("HEAD")) get(false);
            else if(method.equals("PUT")) put();
            else if(method.equals("MKCOL")) mkcol();
            else if(method.equals("DELETE")) delete();
            else if(method.equals("COPY")) copyOrMove(false);
            else if(method.equals("MOVE")) copyOrMove(true);
            else if(method.equals("LOCK")) lock();
            else if(method.equals("UNLOCK")) unlock();
            else throw new Status(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported");
        }

        private void propfind() throws Exception
        {
            String depth = request.getHeader("Depth");
            if(!"0".equals(depth) && !"1".equals(depth))
            {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                writeXml("<D:error xmlns:D=\"DAV:\"><D:propfind-finite-depth/></D:error>");
                return;
            }
            Element body = body();
            Element names = null;
            boolean onlyNames = false;
            if(body != null)
            {
                if(!isDav(body, "propfind")) throw new Status(HttpServletResponse.SC_BAD_REQUEST, "propfind expected");
                names = child(body, "prop");
                onlyNames = child(body, "propname") != null;
            }
            IWebDavResource resource = resolve(path);
            StringBuilder xml = new StringBuilder("<D:multistatus xmlns:D=\"DAV:\">");
            describe(xml, resource, path, names, onlyNames);
            if(depth.equals("1") && resource instanceof IWebDavCollection)
            {
                for(Iterator i = ((IWebDavCollection) resource).getChildResourceList().iterator(); i.hasNext();)
                {
                    IWebDavResource child = (IWebDavResource) i.next();
                    if(!child.isHidden()) describe(xml, child, childPath(path, child.getName()), names, onlyNames);
                }
            }
            response.setStatus(207);
            writeXml(xml.append("</D:multistatus>").toString());
        }

        private void describe(StringBuilder xml, IWebDavResource resource, String resourcePath, Element names,
                boolean onlyNames)
        {
            StringBuilder found = new StringBuilder();
            StringBuilder missing = new StringBuilder();
            if(names == null)
            {
                for(int i = 0; i < LIVE_PROPERTIES.length; i++)
                {
                    String value = live(LIVE_PROPERTIES[i], resource, resourcePath);
                    if(value != null) found.append(property(DAV, LIVE_PROPERTIES[i], onlyNames ? "" : value));
                }
            } else
            {
                for(Node n = names.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if(!(n instanceof Element)) continue;
                    String ns = n.getNamespaceURI();
                    String name = n.getLocalName();
                    String value = DAV.equals(ns) ? live(name, resource, resourcePath) : custom(resource, name, ns);
                    (value != null ? found : missing).append(property(ns, name, value == null ? "" : value));
                }
            }
            xml.append("<D:response><D:href>").append(escape(href(resource, resourcePath))).append("</D:href>");
            if(found.length() > 0) propstat(xml, found, "200 OK");
            if(missing.length() > 0) propstat(xml, missing, "404 Not Found");
            xml.append("</D:response>");
        }

        private static void propstat(StringBuilder xml, StringBuilder properties, String status)
        {
            xml.append("<D:propstat><D:prop>").append(properties).append("</D:prop><D:status>HTTP/1.1 ")
                    .append(status).append("</D:status></D:propstat>");
        }

        private static String property(String ns, String name, String value)
        {
            String start = DAV.equals(ns) ? "D:" + name
                    : ns == null || ns.length() == 0 ? name : "R:" + name + " xmlns:R=\"" + escape(ns) + "\"";
            String end = DAV.equals(ns) ? "D:" + name : ns == null || ns.length() == 0 ? name : "R:" + name;
            return value.length() == 0 ? "<" + start + "/>" : "<" + start + ">" + value + "</" + end + ">";
        }

        /** The value of a live property as XML content, or null where the resource has none. */
        private String live(String name, IWebDavResource resource, String resourcePath)
        {
            IWebDavFile file = resource instanceof IWebDavFile && !resource.isCollection() ? (IWebDavFile) resource
                    : null;
            if(name.equals("displayname")) return resource.getDisplayName() == null ? null
                    : escape(resource.getDisplayName());
            if(name.equals("resourcetype")) return resource.isCollection() ? "<D:collection/>" : "";
            if(name.equals("getcontentlength")) return file == null ? null : String.valueOf(file.getSize());
            if(name.equals("getcontenttype")) return file == null || file.getMimeType() == null ? null
                    : escape(file.getMimeType());
            if(name.equals("getlastmodified")) return date(resource.getModifiedDate(), true);
            if(name.equals("creationdate")) return date(resource.getCreatedDate(), false);
            if(name.equals("getetag")) return etag(resource) == null ? null : escape(etag(resource));
            if(name.equals("lockdiscovery"))
            {
                IWebDavLock lock = lockOf(resource);
                return lock == null ? "" : activeLock(lock, href(resource, resourcePath));
            }
            if(name.equals("supportedlock"))
            {
                StringBuilder entries = new StringBuilder();
                if(resource.supportsLocking() && resource.supportsExclusiveLocking())
                    entries.append(lockEntry("exclusive"));
                if(resource.supportsLocking() && resource.supportsSharedLocking())
                    entries.append(lockEntry("shared"));
                return entries.toString();
            }
            return null;
        }

        private static String lockEntry(String scope)
        {
            return "<D:lockentry><D:lockscope><D:" + scope + "/></D:lockscope><D:locktype><D:write/></D:locktype>"
                    + "</D:lockentry>";
        }

        private static String custom(IWebDavResource resource, String name, String ns)
        {
            try
            {
                Object[] values = resource.getProperty(name, ns);
                if(values == null) return null;
                StringBuilder text = new StringBuilder();
                for(int i = 0; i < values.length; i++)
                    text.append(escape(String.valueOf(values[i])));
                return text.toString();
            } catch(WebDavOperationNotSupportedException e)
            {
                return null;
            }
        }

        private static String activeLock(IWebDavLock lock, String root)
        {
            return "<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope><D:"
                    + (lock.isExclusive() ? "exclusive" : "shared") + "/></D:lockscope><D:depth>"
                    + (lock.isInfiniteDepth() ? "infinity" : "0") + "</D:depth>"
                    + (lock.getOwner() == null ? "" : "<D:owner>" + escape(lock.getOwner()) + "</D:owner>")
                    + "<D:timeout>" + (lock.isInfiniteLength() ? "Infinite" : "Second-" + lock.getTimeout() / 1000)
                    + "</D:timeout><D:locktoken><D:href>" + TOKEN_SCHEME + escape(lock.getToken())
                    + "</D:href></D:locktoken><D:lockroot><D:href>" + escape(root)
                    + "</D:href></D:lockroot></D:activelock>";
        }

        private void get(boolean withBody) throws Exception
        {
            IWebDavResource resource = resolve(path);
            if(resource.isNullResource()) throw new Status(HttpServletResponse.SC_NOT_FOUND, "No content at " + path);
            if(resource.getModifiedDate() != null)
                response.setDateHeader("Last-Modified", resource.getModifiedDate().getTime());
            if(resource instanceof IWebDavCollection)
            {
                StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(path)).append("</h1><ul>");
                for(Iterator i = ((IWebDavCollection) resource).getChildResourceList().iterator(); i.hasNext();)
                {
                    IWebDavResource child = (IWebDavResource) i.next();
                    if(!child.isHidden()) html.append("<li><a href=\"")
                            .append(escape(href(child, childPath(path, child.getName())))).append("\">")
                            .append(escape(child.getDisplayName())).append("</a></li>");
                }
                byte[] page = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                response.setContentType("text/html; charset=utf-8");
                response.setContentLength(page.length);
                if(withBody) response.getOutputStream().write(page);
                return;
            }
            if(!(resource instanceof IWebDavFile)) throw new WebDavOperationNotSupportedException(path + " has no content");
            IWebDavFile file = (IWebDavFile) resource;
            if(file.getMimeType() != null) response.setContentType(file.getMimeType());
            if(etag(file) != null) response.setHeader("ETag", etag(file));
            response.setContentLength(file.getSize());
            if(!withBody) return;
            InputStream in = file.getFileStream();
            if(in == null) return;
            try
            {
                OutputStream out = response.getOutputStream();
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) > 0;)
                    out.write(buffer, 0, n);
            } finally
            {
                in.close();
            }
        }

        private void put() throws Exception
        {
            IWebDavResource resource = find(path);
            String contentType = request.getContentType();
            if(contentType != null && contentType.indexOf(';') >= 0)
                contentType = contentType.substring(0, contentType.indexOf(';')).trim();
            InputStream in = request.getInputStream();
            int length = request.getContentLength();
            if(resource == null)
            {
                parent(path).addFile(name(path), in, length, contentType, request.getCharacterEncoding());
                response.setStatus(HttpServletResponse.SC_CREATED);
                return;
            }
            if(!(resource instanceof IWebDavFile) || resource.isCollection())
                throw new Status(HttpServletResponse.SC_METHOD_NOT_ALLOWED, path + " is a collection");
            checkUnlocked(resource);
            boolean wasNull = resource.isNullResource();
            ((IWebDavFile) resource).setInputStream(in, length, contentType, request.getCharacterEncoding());
            response.setStatus(wasNull ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
        }

        private void mkcol() throws Exception
        {
            if(request.getContentLength() > 0)
                throw new Status(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "MKCOL takes no body");
            if(find(path) != null) throw new Status(HttpServletResponse.SC_METHOD_NOT_ALLOWED, path + " exists");
            parent(path).createSubCollection(name(path));
            response.setStatus(HttpServletResponse.SC_CREATED);
        }

        private void delete() throws Exception
        {
            IWebDavResource resource = resolve(path);
            checkUnlocked(resource);
            resource.delete();
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }

        private void copyOrMove(boolean move) throws Exception
        {
            String destination = destination();
            IWebDavResource source = resolve(path);
            if(destination.equals(path) || destination.startsWith(path.equals("/") ? path : path + "/"))
                throw new Status(HttpServletResponse.SC_FORBIDDEN, "The destination lies within the source");
            if(move) checkUnlocked(source);
            IWebDavResource existing = find(destination);
            if(existing != null)
            {
                if("F".equalsIgnoreCase(request.getHeader("Overwrite")))
                    throw new Status(HttpServletResponse.SC_PRECONDITION_FAILED, destination + " exists");
                checkUnlocked(existing);
                existing.delete();
            }
            IWebDavCollection target = parent(destination);
            if(move) source.move(target, name(destination));
            else source.copy(target, name(destination));
            response.setStatus(existing != null ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
        }

        private void lock() throws Exception
        {
            boolean infiniteLength = false;
            long timeout = 0;
            String requested = request.getHeader("Timeout");
            if(requested != null)
            {
                requested = requested.split(",")[0].trim();
                if(requested.equalsIgnoreCase("Infinite")) infiniteLength = true;
                else if(requested.regionMatches(true, 0, "Second-", 0, 7))
                    try
                    {
                        timeout = Long.parseLong(requested.substring(7)) * 1000;
                    } catch(NumberFormatException e)
                    {
                        timeout = 0;
                    }
            }
            Element body = body();
            IWebDavLock lock;
            if(body == null)
            {
                IWebDavResource resource = resolve(path);
                if(tokens.isEmpty()) throw new Status(HttpServletResponse.SC_BAD_REQUEST, "No lock token to refresh");
                try
                {
                    lock = resource.refreshLock(infiniteLength, timeout, tokens.get(0));
                } catch(WebDavOperationNotSupportedException e)
                {
                    throw new Status(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
                }
                respondLock(lock, href(resource, path), HttpServletResponse.SC_OK);
                return;
            }
            if(!isDav(body, "lockinfo")) throw new Status(HttpServletResponse.SC_BAD_REQUEST, "lockinfo expected");
            Element scope = child(body, "lockscope");
            boolean exclusive = scope == null || child(scope, "exclusive") != null;
            Element ownerElement = child(body, "owner");
            String owner = ownerElement == null ? null : ownerElement.getTextContent().trim();
            if(owner != null && owner.length() == 0) owner = null;
            boolean infiniteDepth = !"0".equals(request.getHeader("Depth"));
            IWebDavResource resource = find(path);
            if(resource == null)
            {
                IWebDavCollection parent = parent(path);
                lock = parent.lockNullResource(name(path), exclusive, infiniteLength, timeout, infiniteDepth, owner);
                respondLock(lock, href(parent, path, false), HttpServletResponse.SC_CREATED);
                return;
            }
            if(!resource.supportsLocking()
                    || !(exclusive ? resource.supportsExclusiveLocking() : resource.supportsSharedLocking()))
                throw new WebDavOperationNotSupportedException(path + " does not support this lock");
            IWebDavLock held = lockOf(resource);
            if(held != null && (held.isExclusive() || exclusive)) throw new WebDavResourceLockedException();
            lock = resource.lock(exclusive, infiniteLength, timeout, infiniteDepth, owner);
            respondLock(lock, href(resource, path), HttpServletResponse.SC_OK);
        }

        private void respondLock(IWebDavLock lock, String root, int status) throws IOException
        {
            response.setStatus(status);
            response.setHeader("Lock-Token", "<" + TOKEN_SCHEME + lock.getToken() + ">");
            writeXml("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>" + activeLock(lock, root) + "</D:lockdiscovery></D:prop>");
        }

        private void unlock() throws Exception
        {
            if(request.getHeader("Lock-Token") == null || tokens.isEmpty())
                throw new Status(HttpServletResponse.SC_BAD_REQUEST, "Lock-Token header missing");
            String token = tokens.get(0);
            IWebDavResource resource = resolve(path);
            IWebDavLock lock = lockOf(resource);
            if(!resource.supportsLocking() || lock != null && !token.equals(lock.getToken()))
                throw new Status(HttpServletResponse.SC_CONFLICT, "The lock token does not lock " + path);
            resource.unlock(token);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }

        private IWebDavResource resolve(String resourcePath) throws WebDavResourceNotFoundException,
                WebDavInsufficientPrivilegesException, WebDavIllegalValueException,
                WebDavOperationNotSupportedException
        {
            IWebDavResource resource = vendor.getWebDavResource(resourcePath, servletPath,
                    tokens.isEmpty() ? null : tokens.get(0), passport);
            if(resource == null) throw new WebDavResourceNotFoundException("Nothing at " + resourcePath, null);
            return resource;
        }

        private IWebDavResource find(String resourcePath) throws WebDavInsufficientPrivilegesException,
                WebDavIllegalValueException, WebDavOperationNotSupportedException
        {
            try
            {
                return resolve(resourcePath);
            } catch(WebDavResourceNotFoundException e)
            {
                return null;
            }
        }

        private IWebDavCollection parent(String resourcePath) throws Exception
        {
            int slash = resourcePath.lastIndexOf('/');
            IWebDavResource parent = slash < 0 || resourcePath.equals("/") ? null
                    : find(slash == 0 ? "/" : resourcePath.substring(0, slash));
            if(!(parent instanceof IWebDavCollection))
                throw new Status(HttpServletResponse.SC_CONFLICT, "No collection holds " + resourcePath);
            return (IWebDavCollection) parent;
        }

        private void checkUnlocked(IWebDavResource resource) throws WebDavResourceLockedException
        {
            IWebDavLock lock = lockOf(resource);
            if(lock != null && !tokens.contains(lock.getToken())) throw new WebDavResourceLockedException();
        }

        private static IWebDavLock lockOf(IWebDavResource resource)
        {
            try
            {
                return resource.supportsLocking() ? resource.getLock() : null;
            } catch(WebDavOperationNotSupportedException e)
            {
                return null;
            }
        }

        private String href(IWebDavResource resource, String resourcePath)
        {
            return href(resource, resourcePath, resource.isCollection());
        }

        /** The href of a path, made by the resource it is reached through (gatewayed where that says so). */
        private String href(IWebDavResource via, String resourcePath, boolean collection)
        {
            StringBuilder href = new StringBuilder(request.getContextPath()).append(servletPath);
            byte[] bytes = resourcePath.getBytes(StandardCharsets.UTF_8);
            for(int i = 0; i < bytes.length; i++)
            {
                int b = bytes[i] & 0xff;
                if(b < 0x80 && (Character.isLetterOrDigit(b) || "/-._~".indexOf(b) >= 0)) href.append((char) b);
                else href.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
            }
            if(collection && href.charAt(href.length() - 1) != '/') href.append('/');
            return via.postProcessURI(href.toString());
        }

        private String destination() throws Status
        {
            String header = request.getHeader("Destination");
            if(header == null) throw new Status(HttpServletResponse.SC_BAD_REQUEST, "Destination header missing");
            String destination;
            try
            {
                destination = new URI(header).getPath();
            } catch(URISyntaxException e)
            {
                throw new Status(HttpServletResponse.SC_BAD_REQUEST, "Bad destination " + header);
            }
            String prefix = request.getContextPath() + servletPath;
            if(destination == null || !(destination + "/").startsWith(prefix + "/"))
                throw new Status(HttpServletResponse.SC_BAD_GATEWAY, "The destination lies outside " + prefix);
            return normalize(destination.substring(prefix.length()));
        }

        private String[] credentials()
        {
            String header = request.getHeader("Authorization");
            if(header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
            {
                try
                {
                    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                            StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    if(colon >= 0) return new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
                } catch(IllegalArgumentException e)
                {
                    // not Base64: the request carries no credentials
                }
            }
            return new String[2];
        }

        private Element body() throws IOException, Status
        {
            byte[] bytes = request.getInputStream().readAllBytes();
            if(bytes.length == 0) return null;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
            } catch(SAXException | javax.xml.parsers.ParserConfigurationException e)
            {
                throw new Status(HttpServletResponse.SC_BAD_REQUEST, "The request body is not XML: " + e.getMessage());
            }
        }

        private void writeXml(String xml) throws IOException
        {
            response.setContentType("application/xml; charset=utf-8");
            Writer writer = response.getWriter();
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            writer.write(xml);
        }

        private void addToken(String token)
        {
            if(token == null) return;
            token = token.trim();
            if(token.startsWith("<") && token.endsWith(">")) token = token.substring(1, token.length() - 1);
            if(token.startsWith(TOKEN_SCHEME)) token = token.substring(TOKEN_SCHEME.length());
            if(token.length() > 0) tokens.add(token);
        }
    }

    private static String etag(IWebDavResource resource)
    {
        String etag = resource.getETag();
        if(etag == null || etag.length() == 0) return null;
        return etag.startsWith("\"") || etag.startsWith("W/") ? etag : "\"" + etag + "\"";
    }

    private static String date(Date date, boolean http)
    {
        if(date == null) return null;
        Instant instant = Instant.ofEpochMilli(date.getTime()).truncatedTo(ChronoUnit.SECONDS);
        return http ? HTTP_DATE.format(instant) : instant.toString();
    }

    private static boolean isDav(Node node, String name)
    {
        return node instanceof Element && DAV.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
    }

    private static Element child(Element parent, String name)
    {
        for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if(isDav(n, name)) return (Element) n;
        return null;
    }

    private static String normalize(String path)
    {
        if(path == null || path.length() == 0) return "/";
        if(!path.startsWith("/")) path = "/" + path;
        while(path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String childPath(String parent, String name)
    {
        return parent.equals("/") ? "/" + name : parent + "/" + name;
    }

    private static String name(String path)
    {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String escape(String text)
    {
        StringBuilder escaped = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '<') escaped.append("&lt;");
            else if(c == '>') escaped.append("&gt;");
            else if(c == '&') escaped.append("&amp;");
            else if(c == '"') escaped.append("&quot;");
            else escaped.append(c);
        }
        return escaped.toString();
    }
}
