package com.lansadex.content.data;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import com.lansadex.content.TestSystem;

class SiteSmokeTest
{
  @Test
  void siteOpensOnSeededRoot() throws Exception
  {
    Site site = TestSystem.site();
    assertEquals("Root", site.getRootFolder().getName());
  }

  /** A restart opens the site again over the database the first open made: its start-up runs once more. */
  @Test
  void siteOpensAgainOverItsDatabase() throws Exception
  {
    TestSystem.site();
    Field initialized = Class.forName("com.lansadex.content.data.impl.RdbiSiteRep").getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.setBoolean(null, false);
    assertEquals("Root", DataAccess.getSite().getRootFolder().getName());
  }
}
