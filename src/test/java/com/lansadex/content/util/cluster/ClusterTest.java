package com.lansadex.content.util.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;
import com.lansadex.content.service.webdav.ClusterNode;
import com.lansadex.content.util.session.AbstractSessionListener;
import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.ReplicatedSessionManager;

/**
 * The cluster. With Cluster.Enabled false (the test configuration) the
 * standalone dispatcher serves proxy calls in this process; with it true two instances (ClusterNode,
 * two JVMs started here, on the shipped JGroups stacks moved to free ports: TCP on 127.0.0.1 only)
 * take their start-up turns one after the other (B, started while A holds its turn, waits for A to
 * finish), call each other and share WebDAV tokens, locks and edit sessions.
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
    // With the cluster disabled this process is always the first.
    assertTrue(ClusterStartup.isFirst());
    ClusterProxyManager manager = new ClusterProxyManager("standalone");
    assertEquals(Collections.singletonList(ClusterMember.STANDALONE), manager.getMembers());
    manager.registerServer(ClusterNode.Named.class, (ClusterNode.Named)() -> Thread.currentThread().getName());
    ClusterProxyClient client = manager.newClient(ClusterNode.Named.class);
    String servedOn = ((ClusterNode.Named)client.getInstance()).name();
    // Even in process the call is served on another thread, not the caller's.
    assertNotEquals(Thread.currentThread().getName(), servedOn);
    // One result, addressed to the standalone member.
    assertEquals(ClusterMember.STANDALONE, ((ClusterProxyResult)client.getResults().get(0)).getAddressee());
  }

  @Test
  void asynchronousCallOfVoidMethodIsServed() throws Exception
  {
    TestSystem.configure();
    ClusterStartup.starting();
    ClusterStartup.finished();
    ClusterProxyManager manager = new ClusterProxyManager("async void");
    CountDownLatch ran = new CountDownLatch(1);
    manager.registerServer(Runnable.class, (Runnable)ran::countDown);
    ClusterProxyClient client = manager.newClient(Runnable.class);
    // Asynchronous: the call returns without waiting, so the latch gives it up to 10 s.
    client.getOptions().setSynchronous(false, false);
    ((Runnable)client.getInstance()).run();
    assertTrue(ran.await(10, TimeUnit.SECONDS));
  }

  @Test
  void sessionExpiresAfterItsTimeoutOnlyWhileReleased() throws Exception
  {
    TestSystem.configure();
    ClusterStartup.starting();
    ClusterStartup.finished();
    ReplicatedSessionManager sessions = new ReplicatedSessionManager("expiry");
    ContentSession held = sessions.newSession();
    // held is never released, so it outlives its 200 ms timeout.
    held.setTimeout(200);
    ContentSession released = sessions.newSession();
    released.setTimeout(200);
    released.getLookupKeys().add("key");
    released.release();
    assertSame(released, sessions.findSession("key"));
    released.release();
    // 400 ms is twice the 200 ms timeout.
    Thread.sleep(400);
    assertNull(sessions.getSession(released.getId()));
    assertNull(sessions.findSession("key"));
    assertTrue(released.isExpired());
    assertSame(held, sessions.getSession(held.getId()));
  }

  @Test
  void vetoedExpiryKeepsTheSessionAndEndsTheOthers() throws Exception
  {
    TestSystem.configure();
    ClusterStartup.starting();
    ClusterStartup.finished();
    ReplicatedSessionManager sessions = new ReplicatedSessionManager("vetoed expiry");
    ContentSession kept = sessions.newSession();
    kept.setTimeout(200);
    // Returning true vetoes the session's end.
    kept.getListeners().add(new AbstractSessionListener() {
      public boolean sessionEnding(ContentSession session, boolean expired, boolean aborted) {
        return true;
      }
    });
    kept.release();
    ContentSession other = sessions.newSession();
    other.setTimeout(200);
    other.release();
    Thread.sleep(400);
    // Fails rather than hangs if the vetoed session holds up the expiry of the others.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(sessions.getSession(other.getId())));
    assertTrue(other.isExpired());
    assertSame(kept, sessions.getSession(kept.getId()));
  }

  /** An instance of the program in a JVM of its own, answering ClusterNode's commands. */
  private static final class Node
  {
    final Process process;
    final PrintWriter in;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Node(String name, long hold, File config) throws Exception
    {
      // Under Maven's surefire the test class path is in its own property; otherwise the JVM's
      // class path is used.
      String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
          "-Djava.net.preferIPv4Stack=true", "-Dcom.lansadex.configFile=" + new File(TestSystem.CONFIG, "content.properties"),
          "-Dcom.lansadex.customConfigFile=" + config, ClusterNode.class.getName(), name, Long.toString(hold))
          .redirectError(new File(config.getParentFile(), name + ".log")).start();
      in = new PrintWriter(process.getOutputStream(), true);
      // Drains the child's stdout into the queue so the child never blocks on a full pipe; as a
      // daemon it does not keep this JVM alive.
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
      // Skips lines without the prefix; each line is awaited up to 60 s, and a node silent that
      // long fails the test.
      for (String line; (line = lines.poll(60, TimeUnit.SECONDS)) != null;)
        if (line.startsWith(prefix))
          return line.substring(prefix.length());
      throw new AssertionError("no answer from a cluster node");
    }

    String ask(String command) throws Exception
    {
      in.println(command);
      // Answers to commands start with "= ".
      return next("= ");
    }
  }

  /** The first of two free ports in a row on 127.0.0.1. */
  private static int freePorts() throws Exception
  {
    while (true) {
      // Binding port + 1 as well checks that the next port is also free; if either bind fails
      // another pair is tried, with no limit. Both close on return, so the ports may be taken
      // again before a node binds them.
      try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
          ServerSocket second = new ServerSocket(first.getLocalPort() + 1, 1, InetAddress.getLoopbackAddress())) {
        return first.getLocalPort();
      }
      catch (IOException e) {
      }
    }
  }

  @Test
  void twoInstancesTakeTurnsCallEachOtherAndShareSessions() throws Exception
  {
    TestSystem.configure();
    File dir = new File("target/cluster");
    dir.mkdirs();
    Properties shipped = new Properties();
    try (InputStream in = new FileInputStream(new File(TestSystem.CONFIG, "content.properties"))) {
      shipped.load(in);
    }
    Properties cluster = new Properties();
    cluster.setProperty("Cluster.Enabled", "true");
    for (String stack : new String[] { "Startup", "NotificationBus", "Proxy" }) {
      String key = "Cluster." + stack + ".Properties";
      // Takes the digits after start_port, e.g. "start_port=7800" gives "7800", and puts a free
      // port in their place.
      String port = shipped.getProperty(key).replaceAll(".*start_port=(\\d+).*", "$1");
      cluster.setProperty(key, shipped.getProperty(key).replace(port, Integer.toString(freePorts())));
    }
    File config = new File(dir, "cluster.properties").getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(config)) {
      cluster.store(out, null);
    }
    // A holds its start-up turn for 3000 ms; B starts only after A reports its turn, so B must
    // wait for A's "done". The reported times are compared as numbers.
    Node a = new Node("A", 3000, config);
    Node b = null;
    try {
      a.next("turn ");
      b = new Node("B", 0, config);
      long doneA = Long.parseLong(a.next("done "));
      assertTrue(Long.parseLong(b.next("turn ")) >= doneA, "B took its start-up turn while A held its own");
      b.next("done ");

      assertEquals("2", a.ask("members"));
      assertEquals("2", b.ask("members"));
      assertEquals("B", a.ask("remote"));
      assertEquals("A", b.ask("remote"));

      // A token made on A is redeemed on B once; redeeming it again, even on A, gives null.
      String token = a.ask("token sid-of-A");
      assertEquals("sid-of-A", b.ask("redeem " + token));
      assertEquals("null", a.ask("redeem " + token));

      // A lock taken on A is seen on B, and unlocking on A removes it on B too.
      String lock = a.ask("lock owner-A");
      assertEquals("owner-A", b.ask("owner " + lock));
      assertEquals("unlocked", a.ask("unlock " + lock));
      assertEquals("null", b.ask("owner " + lock));

      String edit = b.ask("edit login-B");
      assertEquals("login-B", a.ask("editor " + edit));
    }
    finally {
      // Forcibly, in finally, so the node JVMs do not outlive a failing test.
      a.process.destroyForcibly();
      if (b != null)
        b.process.destroyForcibly();
    }
  }
}
