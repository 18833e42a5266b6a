package com.lansadex.content.service.webdav;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;

import com.lansadex.content.util.cluster.ClusterMember;
import com.lansadex.content.util.cluster.ClusterProxyClient;
import com.lansadex.content.util.cluster.ClusterProxyManager;
import com.lansadex.content.util.cluster.ClusterStartup;

/**
 * One instance of the program for ClusterTest, in a JVM of its own: it takes its start-up turn the
 * way ContentSystem.startup does (ClusterStartup.starting, the start itself, finished), holding the
 * turn for the milliseconds given, then answers each command read from stdin with a line "= answer".
 * The WebDAV session classes are loaded during the turn, so their managers serve the other instance.
 */
public class ClusterNode
{
  public interface Named
  {
    String name();
  }

  public static void main(String[] args) throws Exception
  {
    PrintStream out = System.out;
    String name = args[0];
    ClusterProxyManager manager;
    // The turn is released in finally, so a failure while loading or sleeping does not keep it
    // held.
    ClusterStartup.starting();
    try {
      // The "turn" and "done" timestamps let the turns of two instances be compared.
      out.println("turn " + System.currentTimeMillis());
      // Class.forName(String) initialises the class, so the session classes' static set-up runs
      // inside the turn.
      Class.forName(WebDavAuthToken.class.getName());
      Class.forName(WebDavLock.class.getName());
      Class.forName(WebEditSession.class.getName());
      manager = new ClusterProxyManager(ClusterNode.class.getName());
      manager.registerServer(Named.class, (Named)() -> name);
      // args[1] is how many milliseconds the turn is held.
      Thread.sleep(Long.parseLong(args[1]));
    }
    finally {
      ClusterStartup.finished();
    }
    out.println("done " + System.currentTimeMillis());
    ClusterProxyClient client = manager.newClient(Named.class);
    // Calls through this client go to the other member, not to this one.
    client.getOptions().getAddressees().add(ClusterMember.REMOTE);
    Named remote = (Named)client.getInstance();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Commands are read until stdin closes. System.exit then ends the JVM even if cluster threads
    // are still running.
    for (String line; (line = in.readLine()) != null;) {
      // The limit of 2 lets the argument contain spaces. A command without an argument throws on
      // command[1], which is reported as its answer.
      String[] command = line.split(" ", 2);
      Object answer;
      // Any exception becomes the answer line, so one bad command never ends the node.
      try {
        switch (command[0]) {
          case "members": answer = manager.getMembers().size(); break;
          case "remote": answer = remote.name(); break;
          case "token": answer = new WebDavAuthToken(command[1]).getAuthTokenId(); break;
          case "redeem": answer = WebDavAuthToken.getSessionIdFromAuthToken(command[1]); break;
          case "lock": answer = WebDavLock.lock(true, false, 60000, false, command[1], null).getToken(); break;
          // An unknown token answers "= null".
          case "owner": WebDavLock lock = WebDavLock.getWebDavLockByToken(command[1]); answer = lock == null ? null : lock.getOwner(); break;
          case "unlock": WebDavLock.getWebDavLockByToken(command[1]).unlock(); answer = "unlocked"; break;
          case "edit": answer = new WebEditSession("host", "temp", 0, "file", "/file", command[1], "item", new Date(), new Date()).getId(); break;
          case "editor": answer = WebEditSession.getWebEditSession(command[1]).getLoginName(); break;
          default: answer = "unknown command";
        }
      }
      catch (Exception e) {
        answer = e.toString();
      }
      out.println("= " + answer);
    }
    System.exit(0);
  }
}
