package com.lansadex.content.util.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.service.webdav.ClusterNode;
import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.ReplicatedSessionManager;

/**
 * Job 4 of issue 10: the cluster. With Cluster.Enabled false (the test configuration) the
 * standalone dispatcher serves proxy calls in this process; with it true two instances (ClusterNode,
 * two JVMs started here, JGroups over TCP on 127.0.0.1 only) take their start-up turns one after
 * the other (B, started while A holds its turn, waits for A to finish), call each other and share WebDAV tokens, locks and edit sessions.
 */
class ClusterTest
{
  @Test
  void standaloneDispatcherServesProxyCallsInProcess() throws Exception
  {
    TestSystem.configure();
    assertFalse(ClusterConfig.isEnabled());
    ClusterStartup.starting();
    ClusterStartup.finished();
    assertTrue(ClusterStartup.isFirst());
    ClusterProxyManager manager = new ClusterProxyManager("i10b standalone");
    assertEquals(Collections.singletonList(ClusterMember.STANDALONE), manager.getMembers());
    manager.registerServer(ClusterNode.Named.class, (ClusterNode.Named)() -> Thread.currentThread().getName());
    ClusterProxyClient client = manager.newClient(ClusterNode.Named.class);
    String servedOn = ((ClusterNode.Named)client.getInstance()).name();
    assertNotEquals(Thread.currentThread().getName(), servedOn);
    assertEquals(ClusterMember.STANDALONE, ((ClusterProxyResult)client.getResults().get(0)).getAddressee());
  }

  @Test
  void sessionExpiresAfterItsTimeoutOnlyWhileReleased() throws Exception
  {
    TestSystem.configure();
    ClusterStartup.starting();
    ClusterStartup.finished();
    ReplicatedSessionManager sessions = new ReplicatedSessionManager("i10b expiry");
    ContentSession held = sessions.newSession();
    held.setTimeout(200);
    ContentSession released = sessions.newSession();
    released.setTimeout(200);
    released.getLookupKeys().add("i10b key");
    released.release();
    assertSame(released, sessions.findSession("i10b key"));
    released.release();
    Thread.sleep(400);
    assertNull(sessions.getSession(released.getId()));
    assertNull(sessions.findSession("i10b key"));
    assertTrue(released.isExpired());
    assertSame(held, sessions.getSession(held.getId()));
  }

  /** An instance of the program in a JVM of its own, answering ClusterNode's commands. */
  private static final class Node
  {
    final Process process;
    final PrintWriter in;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Node(String name, long hold, File config) throws Exception
    {
      String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
          "-Djava.net.preferIPv4Stack=true", "-Dcom.lansadex.configFile=" + new File(TestSystem.CONFIG, "content.properties"),
          "-Dcom.lansadex.customConfigFile=" + config, ClusterNode.class.getName(), name, Long.toString(hold))
          .redirectError(new File(config.getParentFile(), name + ".log")).start();
      in = new PrintWriter(process.getOutputStream(), true);
      Thread reader = new Thread(() -> {
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line; (line = out.readLine()) != null;)
            lines.add(line);
        }
        catch (Exception e) {
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    String next(String prefix) throws Exception
    {
      for (String line; (line = lines.poll(60, TimeUnit.SECONDS)) != null;)
        if (line.startsWith(prefix))
          return line.substring(prefix.length());
      throw new AssertionError("no answer from a cluster node");
    }

    String ask(String command) throws Exception
    {
      in.println(command);
      return next("= ");
    }
  }

  private static String stack(int own, int other)
  {
    return "TCP(bind_addr=127.0.0.1;start_port=" + own + ";loopback=true):TCPPING(initial_hosts=127.0.0.1[" + own + "],127.0.0.1[" + other
        + "];port_range=0;timeout=2000;num_initial_members=2):MERGE2(min_interval=1000;max_interval=2000):FD(timeout=2000;max_tries=3)"
        + ":VERIFY_SUSPECT(timeout=1000):pbcast.NAKACK(gc_lag=100;retransmit_timeout=300,600,1200):pbcast.STABLE(desired_avg_gossip=20000)"
        + ":pbcast.GMS(join_timeout=3000;join_retry_timeout=1000;shun=false;print_local_addr=false)";
  }

  @Test
  void twoInstancesTakeTurnsCallEachOtherAndShareSessions() throws Exception
  {
    TestSystem.configure();
    File dir = new File("target/cluster");
    dir.mkdirs();
    int[] ports = new int[6];
    List<ServerSocket> free = new ArrayList<>();
    for (int i = 0; i < ports.length; i++) {
      free.add(new ServerSocket(0));
      ports[i] = free.get(i).getLocalPort();
    }
    for (ServerSocket socket : free)
      socket.close();
    File[] configs = new File[2];
    for (int n = 0; n < 2; n++) {
      configs[n] = new File(dir, "node" + n + ".properties").getAbsoluteFile();
      String text = "Cluster.Enabled=true\nCluster.Startup.MergeTimeout=2000\n"
          + "Cluster.Startup.Properties=" + stack(ports[n], ports[1 - n]) + "\n"
          + "Cluster.NotificationBus.Properties=" + stack(ports[2 + n], ports[3 - n]) + "\n"
          + "Cluster.Proxy.Properties=" + stack(ports[4 + n], ports[5 - n]) + "\n";
      Files.write(configs[n].toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }
    Node a = new Node("A", 3000, configs[0]);
    Node b = null;
    try {
      a.next("turn ");
      b = new Node("B", 0, configs[1]);
      long doneA = Long.parseLong(a.next("done "));
      assertTrue(Long.parseLong(b.next("turn ")) >= doneA, "B took its start-up turn while A held its own");
      b.next("done ");

      assertEquals("2", a.ask("members"));
      assertEquals("2", b.ask("members"));
      assertEquals("B", a.ask("remote"));
      assertEquals("A", b.ask("remote"));

      String token = a.ask("token sid-of-A");
      assertEquals("sid-of-A", b.ask("redeem " + token));
      assertEquals("null", a.ask("redeem " + token));

      String lock = a.ask("lock owner-A");
      assertEquals("owner-A", b.ask("owner " + lock));
      assertEquals("unlocked", a.ask("unlock " + lock));
      assertEquals("null", b.ask("owner " + lock));

      String edit = b.ask("edit login-B");
      assertEquals("login-B", a.ask("editor " + edit));
    }
    finally {
      a.process.destroyForcibly();
      if (b != null)
        b.process.destroyForcibly();
    }
  }
}
