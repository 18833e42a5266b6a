/*
 * Command-line entry that runs DbUtil.updateSchema and exits with 0, or prints the error and exits
 * with 1.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.ContentSystem;

public class DbUpdate
{
   public static void main(String[] args)
   {
      try
      {
         DbUtil.updateSchema();
      }
      catch (Exception e)
      {
         e.printStackTrace(ContentSystem.err);
         System.exit(1);
      }
      System.exit(0);
   }
}
