/*
 * Runs a database job defined by a subclass's doExecute inside a connection opened by execute, and
 * commits and closes that connection when the job ends. The same job can run on its own thread,
 * where start swaps the output stream for an in-memory buffer that getOutput reads back. A static
 * registry, keyed by the concrete subclass, holds one background task per subclass. Registry and
 * timer code lock the DbTask class object, while each instance's run state and output lock its own
 * monitor. A finished background task stays registered, with its output readable, until its timer
 * fires, a newer task replaces it or stopTimer is called.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.connection.RdbmsConnection;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.impl.Vendor;
import com.lansadex.content.rdbms.schema.Schema;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DbTask
{
   /**
    * Maps each concrete subclass's Class to its current background task, and is touched only while
    * the DbTask class lock is held.
    */
   private static Map backgroundTasks = new HashMap();

   private Timer timer                = null;
   private TimerTask timerTask        = null;

   /**
    * Guards backgroundTask and the captured output buffer; the buffer's own reads and writes take
    * this lock too.
    */
   private Object monitor               = new Object();
   private BackgroundTask backgroundTask      = null;
   private BackgroundOutputStream backgroundOutput = null;

   /**
    * Starts as ContentSystem.out and is replaced by a buffer-backed stream when a background run
    * is set up; every print helper writes here.
    */
   private PrintStream out            = ContentSystem.out;
   /**
    * Volatile so that hasErrors, called from other threads, sees counts made on the background
    * thread.
    */
   private volatile int errors        = 0;

   private RdbmsContext rdbmsContext;
   private RdbmsConnection connection;

   /**
    * The exit status is 0 only when execute returns true; an exception is printed to
    * ContentSystem.err and the status is 1.
    */
   protected void executeMain(String[] args)
   {
      boolean success = false;

      try
      {
         success = execute();
         System.exit(success ? 0 : 1);
      }
      catch (Exception e)
      {
         e.printStackTrace(ContentSystem.err);
         System.exit(success ? 0 : 1);
      }
      finally
      {
         System.exit(success ? 0 : 1);
      }
   }

   //--- Background Tasks

   public DbTask startBackgroundTask()
   {
      // The lazily loaded DbTask class object is the lock shared by all registry and timer code.
      // If a task of this subclass is still running, it is returned and this instance is not
      // started; a finished one has its timer cancelled and is replaced by this instance.
      synchronized (dbTaskClass == null ? dbTaskClass = classForName("com.lansadex.content.rdbms.util.DbTask") : dbTaskClass)
      {
         DbTask task = (DbTask)backgroundTasks.get(getClass());

         if (task == null || task.isDone())
         {
            if (task != null)
               task.stopTimer();

            task = this;
            task.start();

            backgroundTasks.put(getClass(), task);
         }

         return task;
      }
   }

   public DbTask getBackgroundTask()
   {
      synchronized (dbTaskClass == null ? dbTaskClass = classForName("com.lansadex.content.rdbms.util.DbTask") : dbTaskClass)
      {
         DbTask task = (DbTask)backgroundTasks.get(getClass());
         // With nothing registered this instance is started; otherwise the registered task is
         // returned, whether it is running or done.
         return task == null ? startBackgroundTask() : task;
      }
   }

   private void startTimer()
   {
      synchronized (dbTaskClass == null ? dbTaskClass = classForName("com.lansadex.content.rdbms.util.DbTask") : dbTaskClass)
      {
         // A task already replaced in the registry gets no timer.
         if (backgroundTasks.get(getClass()) == this)
         {
            // The daemon timer thread keeps no pending expiry from holding the JVM open; 60 * 60 *
            // 1000 is 3,600,000 ms.
            timer = new Timer(true);
            // drops the finished task from the registry after an hour
            timerTask = new TimerTask()
            {
               public void run()
               {
                  stopTimer();
               }
            };
            timer.schedule(timerTask, 60 * 60 * 1000);
         }
      }
   }

   /**
    * Removes the registry entry only when it still points at this instance, so calling this on a
    * replaced task leaves the newer one registered.
    */
   final void stopTimer()
   {
      synchronized (dbTaskClass == null ? dbTaskClass = classForName("com.lansadex.content.rdbms.util.DbTask") : dbTaskClass)
      {
         if (timer != null)
            timer.cancel();

         if (backgroundTasks.get(getClass()) == this)
            backgroundTasks.remove(getClass());
      }
   }

   public void start()
   {
      synchronized (monitor)
      {
         // Only one thread per instance; a second call while it runs does nothing, and a finished
         // instance can start again because run clears backgroundTask.
         if (backgroundTask == null)
         {
            backgroundTask = new BackgroundTask();
            new Thread(backgroundTask, makeThreadName()).start();
         }
      }
   }

   private String makeThreadName()
   {
      String name = getClass().getName();
      // Uses the simple class name, e.g. "com.lansadex.content.rdbms.util.DbCheckSchema" gives
      // "DbCheckSchema".
      return name.substring(name.lastIndexOf('.') + 1);
   }

   private class BackgroundTask implements Runnable
   {
      public BackgroundTask()
      {
         // Runs inside start's monitor lock before the thread exists; resetting errors and
         // replacing the buffer discards the count and output of any earlier run.
         errors = 0;
         backgroundOutput = new BackgroundOutputStream(DbTask.this);
         out = new PrintStream(backgroundOutput);
      }

      public void run()
      {
         try
         {
            // The boolean result is dropped; callers read hasErrors and getOutput instead.
            execute();
         }
         catch (Exception e)
         {
            e.printStackTrace(ContentSystem.err);
            // A thrown exception counts as one error, its message goes to the captured output, and
            // the total follows.
            error(e.getMessage());
            reportErrors();
         }
         finally
         {
            synchronized (monitor)
            {
               // Cleared before startTimer, so isDone already reports true while the expiry timer
               // is armed.
               backgroundTask = null;
            }

            startTimer();
         }
      }
   }

   public boolean isDone()
   {
      synchronized (monitor)
      {
         return backgroundTask == null;
      }
   }

   public boolean hasErrors()
   {
      return (errors > 0);
   }

   public String getOutput()
   {
      synchronized (monitor)
      {
         // Returns an empty string if this instance was never started in the background.
         return (backgroundOutput == null) ? "" : backgroundOutput.toString();
      }
   }

   /**
    * Every write and read locks the owning task's monitor, so getOutput never sees half of an
    * array write; toString decodes with the platform default charset.
    */
   private static class BackgroundOutputStream extends OutputStream
   {
      private final DbTask owner;
      private final ByteArrayOutputStream stream;

      private BackgroundOutputStream(DbTask owner)
      {
         this.owner = owner;
         this.stream = new ByteArrayOutputStream();
      }

      public void write(int b)
      {
         synchronized (owner.monitor)
         {
            stream.write(b);
         }
       }

      public void write(byte[] b, int off, int len)
      {
         synchronized (owner.monitor)
          {
            stream.write(b, off, len);
         }
      }

      public String toString()
      {
         synchronized (owner.monitor)
          {
            return stream.toString();
          }
      }
   }

   //--- Main Execute

   public boolean execute() throws Exception
   {
      // begin runs outside the try, so if it fails there is no connection to close. If doExecute
      // throws, completed stays false, reportErrors is skipped, the connection gets close(true)
      // and the exception propagates.
      begin();
      boolean completed = false;

      try
      {
         doExecute();
         completed = true;
         reportErrors();

         // This commits even when errors were counted; end then uses close(true) whenever errors
         // is nonzero.
         if (connection.isOpen())
            connection.commit();

         return (errors == 0);
      }
      finally
      {
         if (completed)
            end();
         else
            connection.close(true);
      }
   }

   private void begin() throws Exception
   {
      // Makes sure a default locale exists before the content context is fetched.
      DbUtil.setLocale();
      rdbmsContext = RdbmsContext.content();
      connection = new RdbmsConnection();
   }

   private void end()
   {
      if (errors == 0)
      {
         // Any commit failure is swallowed so that the close still runs.
         try { connection.commit(); } catch (Throwable thr){}
         connection.close(false);
      }
      else
         connection.close(true);
   }

   protected abstract void doExecute() throws Exception;

   //--- Errors and Utility methods

   protected void error(String message)
   {
      errors(1, message);
   }

   protected void errors(int count, String message)
   {
      // A count of zero or less changes nothing and prints nothing.
      if (count > 0)
      {
         errors += count;
         println(message);
      }
   }

   protected void reportErrors()
   {
      // With errors at 1 this prints "1 error"; with 0 or 3 it prints "0 errors" or "3 errors".
      println(errors + " error" + ((errors == 1) ? "" : "s"));
   }

   protected void print(long l)
   {
      out.print(l);
   }

   protected void println(long l)
   {
      out.println(l);
   }

   protected void print(Object o)
   {
      out.print(o);
   }

   protected void println(Object o)
   {
      out.println(o);
   }

   protected PrintStream getPrintStream()
   {
      // Returns the buffer-backed stream once a background run has been set up, and
      // ContentSystem.out before that.
      return out;
   }

   protected boolean isBackgroundTask()
   {
      synchronized (monitor)
      {
         // True only while this instance's background thread is running.
         return backgroundTask != null;
      }
   }

   //--- Engine components

   protected RdbmsContext getRdbmsContext()
   {
      // Set by begin, so this is null until execute has started; the getters below depend on it.
      return rdbmsContext;
   }

   protected ConnectionContext getConnectionContext()
   {
      return getRdbmsContext().getConnectionContext();
   }

   protected Vendor getVendor()
   {
      return getRdbmsContext().getVendor();
   }

   protected Schema getSchema() throws Exception
   {
      return getVendor().getSchema();
   }

   protected RdbmsConnection getConnection()
   {
      return connection;
   }

   /**
    * Cached Class object used as the registry lock; the first synchronized expression that finds
    * it null assigns it.
    */
   static Class dbTaskClass;
   static Class classForName(String name)
   {
      try
      {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
         // A missing class surfaces as NoClassDefFoundError carrying the lookup message.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
