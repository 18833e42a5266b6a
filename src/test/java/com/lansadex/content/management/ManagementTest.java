package com.lansadex.content.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;


import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.TestSystem;
import com.lansadex.content.mbeans.portal.PortalConnectorImplMBean;

/**
 * Behind the licence check, the MBeans are registered and started with the steps
 * ContentSystem's startup takes after it (the Configuration MBean by ContentSystem's own class
 * initialization), they answer through their proxies, and the MX4J HTTP console lists them.
 */
class ManagementTest
{
  @Test
  void mbeansAnswerAndTheHttpConsoleListsThem() throws Exception
  {
    TestSystem.started();
    MBeanServerStartup startup = MBeanServerStartup.mbeanServerStartup;
    int port;
    // Port 0 picks a free loopback port, and the socket is closed at once so the adaptor can bind
    // that port.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // Set before the adaptor starts, so the adaptor reads this port.
    ContentSystem.setProperty("MX4J.HttpAdaptor.Port", Integer.toString(port));
    startup.startMx4jHttpAdaptor();
    try {
      assertEquals(Integer.toString(port), MBeanServerStartup.getConfiguration().getProperty("MX4J.HttpAdaptor.Port"));
      assertEquals(2, MBeanServerStartup.getScheduler().getState());
      PortalConnectorImplMBean portal = MBeanServerStartup.getPortalConnector();
      assertEquals(2, portal.getState());
      assertTrue(portal.getWorkFlowEnabled());
      assertNotNull(portal.getContentServerGateway("http://portal.example/portal/server.pt"));

      HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/serverbydomain").openConnection();
      // A read timeout keeps a console that never answers from hanging the test.
      connection.setReadTimeout(10000);
      String page;
      try (InputStream in = connection.getInputStream()) {
        page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      // Each MBean must be listed under the ptcs.lansadex.com domain.
      for (String service : new String[] { "Configuration", "ContentPublishService", "PortalConnector", "HttpAdaptor" }) {
        assertTrue(page.contains("ptcs.lansadex.com:service=" + service), page);
      }
    }
    finally {
      // In finally, so a failing assertion still shuts the system down.
      ContentSystem.shutdown();
    }
  }
}
