package com.lansadex.content.data;

import static org.junit.jupiter.api.Assertions.*;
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
}
