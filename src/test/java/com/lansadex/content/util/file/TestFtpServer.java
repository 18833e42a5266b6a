package com.lansadex.content.util.file;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An Apache FtpServer on 127.0.0.1 (a free port) with one user, "publisher"/"secret", who may write
 * in the folder given.
 */
public final class TestFtpServer
{
  public static final String USER = "publisher";
  public static final String PASSWORD = "secret";

  private final FtpServer server;
  private final int port;

  public TestFtpServer(File home) throws Exception
  {
    // The user's home folder is created up front because the server only points at it.
    home.mkdirs();
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port, so parallel or repeated runs don't clash.
    listenerFactory.setPort(0);
    serverFactory.addListener("default", listenerFactory.createListener());
    BaseUser user = new BaseUser();
    user.setName(USER);
    user.setPassword(PASSWORD);
    user.setHomeDirectory(home.getAbsolutePath());
    // Without WritePermission the user could only read, and both the upload and the delete in the
    // test would be refused.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    serverFactory.getUserManager().save(user);
    server = serverFactory.createServer();
    server.start();
    // The real port is read only after start, because with port 0 it is chosen when the listener
    // binds.
    port = serverFactory.getListener("default").getPort();
  }

  /** The server's root URL, "ftp://127.0.0.1:port". */
  public String url()
  {
    return "ftp://127.0.0.1:" + port;
  }

  public void stop()
  {
    server.stop();
  }
}
