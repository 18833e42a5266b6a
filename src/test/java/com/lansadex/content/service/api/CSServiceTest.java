package com.lansadex.content.service.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caucho.hessian.server.HessianServlet;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.Site;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.service.api.server.CSServiceImpl;
import com.lansadex.content.service.webdav.WebDavUtil;
import com.lansadex.remote.prc.RemoteSessionFactory;

import sun.reflect.ReflectionFactory;

/**
 * The remote content API behind the licence check. CSServiceImpl's constructor (and so CSFactory
 * and the Hessian servlet of web.xml, which call it) asks the licence check first, which ends the
 * JVM; here the service object is made without that constructor, on the site TestSystem opens, and
 * the constructor's one step after the check (the "client" data access) is run by hand. It is served
 * by Hessian's own servlet at /ptcs/caucho/hessianapi and reached through CSHessianFactory.
 */
class CSServiceTest
{
  private static ICSService local;
  private static ICSService remote;

  @BeforeAll
  static void serve() throws Exception
  {
    TestSystem.site();
    DataAccess.getApi("client").createSite("site").getAccountToolbox();
    MBeanServerStartup startup = MBeanServerStartup.mbeanServerStartup;
    if (!MBeanServerFactory.findMBeanServer(null).get(0).isRegistered(startup.PUBLISHER_SCHEDULER_OBJECTNAME)) {
      startup.startPublishMBean();
    }
    local = (ICSService) ReflectionFactory.getReflectionFactory()
        .newConstructorForSerialization(CSServiceImpl.class, Object.class.getDeclaredConstructor()).newInstance();
    HessianServlet hessian = new HessianServlet();
    hessian.setAPIClass(ICSService.class);
    hessian.setService(local);
    Server jetty = new Server();
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost("127.0.0.1");
    jetty.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/ptcs");
    context.addServlet(new ServletHolder(hessian), "/caucho/hessianapi");
    jetty.setHandler(context);
    jetty.start();
    remote = CSHessianFactory.getService("http://127.0.0.1:" + connector.getLocalPort() + "/ptcs/caucho/hessianapi");
  }

  @Test
  void foldersAndSelectionListsOverHessian()
  {
    CSApiSession session = remote.establishSession("Administrator", "");
    CSFolder root = remote.getRootFolder(session);
    String name = "api" + System.nanoTime();
    CSFolder folder = remote.createFolder(session, name, root.getUUID());
    assertEquals(folder.getUUID(), remote.getFolderByPath(session, "/" + name).getUUID());
    assertThrows(CSDuplicateNameException.class, () -> remote.createFolder(session, name, root.getUUID()));

    CSSelectionList list = remote.createSelectionList(session, "colours", folder.getUUID(), new String[] {"red", "green"});
    remote.addStringToSelectionList(session, list.getUUID(), "blue");
    assertThrows(CSDuplicateNameException.class, () -> remote.addStringToSelectionList(session, list.getUUID(), "blue"));
    remote.removeStringFromSelectionList(session, list.getUUID(), "red");
    assertThrows(CSIllegalArgumentException.class, () -> remote.removeStringFromSelectionList(session, list.getUUID(), "red"));
    assertEquals(Arrays.asList("green", "blue"),
        Arrays.asList(remote.getSelectionListByUUID(session, list.getUUID()).getItemList()));

    remote.delete(session, folder.getUUID());
    assertFalse(remote.doesFolderPathExist(session, "/" + name));
    remote.endSession(session);
    assertThrows(CSObjectNotFoundException.class, () -> remote.getRootFolder(session));
  }

  /** The property type goes over Hessian as its ordinal and is resolved back to the same constant. */
  @Test
  void propertiesByTypeOverHessian()
  {
    CSApiSession session = remote.establishSession("Administrator", "");
    CSFolder folder = remote.createFolder(session, "types" + System.nanoTime(), remote.getRootFolder(session).getUUID());
    CSDataEntryTemplate type = remote.createDataEntryTemplate(session, "article", folder.getUUID(),
        Arrays.asList(new CSProperty("title"), new CSProperty("body", CSPropertyType.TEXT_BLOCK)));
    List found = remote.getPropertiesByPropertyType(session, type.getUUID(), CSPropertyType._LONG_TEXT);
    assertEquals(1, found.size());
    assertEquals("body", ((CSProperty) found.get(0)).getName());
  }

  @Test
  void itemsTemplatesAndPublishingOverHessian() throws Exception
  {
    CSApiSession session = remote.establishSession("Administrator", "");
    CSFolder folder = remote.createFolder(session, "pub" + System.nanoTime(), remote.getRootFolder(session).getUUID());
    File published = new File(publishTo(folder), "news.html");
    CSProperty title = new CSProperty("title");
    CSDataEntryTemplate type = remote.createDataEntryTemplate(session, "page", folder.getUUID(), Arrays.asList(title));
    CSPresentationTemplate template = remote.createPresentationTemplateComplete(session, "page template",
        folder.getUUID(), "<html><pcs:value property=\"title\"/></html>", true, false, ".html");
    remote.attachPresentationTemplate(session, template.getUUID(), type.getUUID());
    String item = remote.createContentItem(session, "news", folder.getUUID(), type.getUUID(),
        Collections.singletonMap(title, "Hello")).getUUID();
    assertTrue(remote.isCheckedOut(session, item));
    assertThrows(CSIllegalStateException.class, () -> remote.checkoutItem(session, item));
    remote.checkinItem(session, item, "first");
    assertThrows(CSIllegalStateException.class, () -> remote.checkinItem(session, item, "again"));
    remote.checkoutItem(session, item);
    remote.savePropertyValues(session, item, Collections.singletonMap(title, "Bye"));
    remote.checkinItem(session, item, "second");
    assertEquals(Collections.singletonMap("title", "Bye"), remote.getPropertyValues(session, item, Arrays.asList("title")));

    assertThrows(CSIllegalStateException.class, () -> remote.expire(session, item), "never published");
    assertTrue(remote.publish(session, item).endsWith("/site/news.html"));
    assertEquals("Published: /" + folder.getName() + "/news", remote.getPublishLog(session).trim());
    assertEquals("<html>Bye</html>", new String(Files.readAllBytes(published.toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(new URL(remote.preview(session, item)).toURI()).isFile());
    remote.expire(session, item);
    assertFalse(published.exists());
    assertThrows(CSIllegalStateException.class, () -> remote.publish(session, item));
    remote.unexpire(session, item);
    assertTrue(published.exists());
  }

  /** Guest, in no group, reaches a folder once its ACL gives him a role; he may not change the ACL. */
  @Test
  void aclsInProcess()
  {
    CSApiSession admin = local.establishSession("Administrator", "");
    CSApiSession guest = local.establishSession("Guest", "guest");
    String folder = local.createFolder(admin, "acl" + System.nanoTime(), local.getRootFolder(admin).getUUID()).getUUID();
    assertThrows(CSSecurityException.class, () -> local.getContentItems(guest, folder));
    Map acl = new HashMap(local.getACL(admin, folder));
    assertEquals(Collections.singletonMap(-1, CSRoleType.ADMINISTRATOR), acl, "the Administrators group");
    acl.put(2, CSRoleType.EDITOR);
    local.setACL(admin, folder, acl);
    assertEquals(acl, local.getACL(admin, folder));
    assertTrue(local.getContentItems(guest, folder).isEmpty());
    assertThrows(CSException.class, () -> local.setACL(guest, folder, Collections.singletonMap(2, CSRoleType.ADMINISTRATOR)));
  }

  /** Publishes the folder's items to files under target/ (a publishing target set through the data API). */
  private static File publishTo(CSFolder csFolder) throws Exception
  {
    File dir = new File("target/api-" + csFolder.getName()).getAbsoluteFile();
    Site site = TestSystem.site();
    Folder folder = (Folder) site.getUniqueObject(csFolder.getUUID());
    folder.edit();
    PublishingTarget target = site.getPublishingTargetToolbox().createPublishingTarget(folder);
    for (PublishingTarget.Detail detail : new PublishingTarget.Detail[] {target.getPublishDetail(), target.getPreviewDetail()}) {
      File to = new File(dir, detail == target.getPublishDetail() ? "site" : "preview");
      to.mkdirs();
      detail.setTargetLocation(to.toURI().toString());
      detail.setBrowserLocation(to.toURI().toString());
    }
    folder.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, target);
    folder.save();
    folder.cancel();
    return new File(dir, "site");
  }

  @Test
  void sessionsInProcess()
  {
    assertThrows(CSSecurityException.class, () -> local.establishSession("Administrator", "wrong"));
    CSApiSession session = local.establishInternalSession(1, "Administrator");
    assertTrue(local.getRootFolder(session).isRoot());
    local.endSession(session);
  }

  /** A token session is the token's user: Guest sees the checked-in version, not the administrator's checked-out copy. */
  @Test
  void tokenSessionInProcess() throws Exception
  {
    CSApiSession admin = local.establishSession("Administrator", "");
    String folder = local.createFolder(admin, "token" + System.nanoTime(), local.getRootFolder(admin).getUUID()).getUUID();
    local.setACL(admin, folder, Collections.singletonMap(2, CSRoleType.EDITOR));
    CSProperty title = new CSProperty("title");
    CSDataEntryTemplate type = local.createDataEntryTemplate(admin, "page", folder, Arrays.asList(title));
    String item = local.createContentItem(admin, "news", folder, type.getUUID(), Collections.singletonMap(title, "Hello")).getUUID();
    local.checkinItem(admin, item, "first");
    local.checkoutItem(admin, item);
    local.savePropertyValues(admin, item, Collections.singletonMap(title, "Bye"));

    String token = RemoteSessionFactory.getExplicitLoginContext(new URL(WebDavUtil.getPortalSOAPEndpoint()), "Guest", "guest").getLoginToken();
    CSApiSession guest = local.establishTokenSession(token);
    assertEquals("guest", guest.getUserName(), "the portal login name");
    assertEquals(Collections.singletonMap("title", "Hello"), local.getPropertyValues(guest, item));
  }
}
