package com.lansadex.content.service.webdav;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.TestSystem;

/** Lock timeouts: what a LOCK asks for, the one-hour fall-back, refresh, and expiry. */
class WebDavLockTest
{
  private static final long HOUR = 3600000L;

  @BeforeAll
  static void configure() throws Exception
  {
    TestSystem.configure();
  }

  @Test
  void timeoutsFallBackToAnHourAndRefresh() throws Exception
  {
    // Only a 600000 ms request with the second flag clear is kept; setting that flag, or asking
    // for 0, gives the one-hour default instead.
    WebDavLock asked = WebDavLock.lock(true, false, 600000L, false, "me", null);
    assertEquals(600000L, asked.getTimeout());
    assertEquals(HOUR, WebDavLock.lock(true, true, 600000L, false, "me", null).getTimeout());
    assertEquals(HOUR, WebDavLock.lock(true, false, 0L, false, "me", null).getTimeout());

    WebDavLock found = WebDavLock.getWebDavLockByToken(asked.getToken());
    assertEquals("me", found.getOwner());
    // With false the new timeout is taken as given (1000 ms), with true the lock goes back to an
    // hour.
    found.refresh(false, 1000L);
    assertEquals(1000L, WebDavLock.getWebDavLockByToken(asked.getToken()).getTimeout());
    found.refresh(true, 1000L);
    assertEquals(HOUR, found.getTimeout());
    found.unlock();
    assertNull(WebDavLock.getWebDavLockByToken(asked.getToken()));
  }

  @Test
  void expiredLockIsGone() throws Exception
  {
    String token = WebDavLock.lock(true, false, 100L, false, "me", null).getToken();
    assertNotNull(WebDavLock.getWebDavLockByToken(token));
    // A lock asked for 100 ms is well past its timeout after a 1000 ms sleep, and an expired lock
    // is no longer found by its token.
    Thread.sleep(1000);
    assertNull(WebDavLock.getWebDavLockByToken(token));
  }
}
