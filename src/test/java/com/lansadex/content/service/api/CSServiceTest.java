package com.lansadex.content.service.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.caucho.hessian.server.HessianServlet;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.service.api.server.CSServiceImpl;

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
    assertEquals(Arrays.asList("red", "green"),
        Arrays.asList(remote.getSelectionListByUUID(session, list.getUUID()).getItemList()));

    remote.delete(session, folder.getUUID());
    assertFalse(remote.doesFolderPathExist(session, "/" + name));
    remote.endSession(session);
    assertThrows(CSObjectNotFoundException.class, () -> remote.getRootFolder(session));
  }

  @Test
  void sessionsInProcess()
  {
    assertThrows(CSSecurityException.class, () -> local.establishSession("Administrator", "wrong"));
    CSApiSession session = local.establishInternalSession(1, "Administrator");
    assertTrue(local.getRootFolder(session).isRoot());
    local.endSession(session);
  }
}
