/*
 * Static entry points for schema maintenance and background jobs. Each schema call first makes
 * sure a default locale is set, then asks the content context's vendor for its Schema; checkSchema
 * instead runs a DbCheckSchema job on the calling thread. getBackgroundTask builds a DbTask
 * subclass by reflection from its simple name within this package.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.schema.Schema;

public class DbUtil
{
   //--- Schema Utilities

   public static void createSchema() throws Exception
   {
     getSchema().create();
   }

   public static void updateSchema() throws Exception
   {
     getSchema().update();
   }

   public static void deleteSchema() throws Exception
   {
     getSchema().delete();
   }

   public static void resetSchema() throws Exception
   {
     getSchema().reset();
   }

   public static boolean checkSchema() throws Exception
   {
      return new DbCheckSchema().execute();
   }

   private static Schema getSchema() throws Exception
   {
      setLocale();
      return RdbmsContext.content().getVendor().getSchema();
   }

   //--- Background Tasks

   public static DbTask getBackgroundTask(String task, String sid) throws Exception
   {
      setLocale();
      String name = "com.lansadex.content.rdbms.util." + task;
      DbTask dbTask = (DbTask)Class.forName(name).newInstance();

      // A null sid starts the new instance unless a task of that class is still running; otherwise
      // the registered task is reused, and the new instance starts only when none is registered.
      return (sid == null) ? dbTask.startBackgroundTask()
                           : dbTask.getBackgroundTask();
   }

   public static void setLocale()
   {
      if (ContentSystem.getLocale() == null)
         ContentSystem.setDefaultLocale();
   }
}
