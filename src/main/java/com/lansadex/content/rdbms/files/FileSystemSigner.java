package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;

/**
 * Signs the active and archived file system stores on a
 * background daemon thread.
 */
public class FileSystemSigner implements Runnable {

   // ----- Orchestration -----

   // set if the signature for an active store should be updated
   private static boolean signActive = false;

   // set if the signature for an archived store should be updated
   private static boolean signArchived = false;

   // set when a signing is being performed
   private static boolean working = false;

   // signature signal-wait monitor
   private static final Object monitor = new Object();

   // signature thread
   private static Thread thread = null;

   // switch to signal whether signatures will occur
   private static final boolean enabled = true;


   // ----- Constructor -----

   /**
    * Creates a signer for the file system stores.
    */
   public FileSystemSigner() {
   }


   // ----- API -----

   /**
    * Signs the active file system store.
    */
   public void signActive() {
      if (!enabled) return;
      synchronized (monitor) {
         // Started under the monitor, so concurrent callers create at most one signer thread.
         start();
         // Repeated requests before the thread picks one up merge into a single signing.
         signActive = true;
         monitor.notifyAll();
      }
   }

   /**
    * Signs the archived file system store.
    */
   public void signArchived() {
      if (!enabled) return;
      synchronized (monitor) {
         start();
         signArchived = true;
         monitor.notifyAll();
      }
   }

   /**
    * Starts the signer daemon thread.
    */
   private void start() {
      // The thread is never cleared, so once started it serves every later request for the life of
      // the process.
      if (thread == null) {
         thread = new Thread(this, "File System Store Signer");
         // Daemon, so a pending signature never keeps the JVM from exiting.
         thread.setDaemon(true);
         thread.setPriority(Thread.MIN_PRIORITY);
         thread.start();
      }
   }

   /**
    * Waits for completion of all signing activity.
    */
   public void flush() throws DataException {
      if (!enabled) return;
      synchronized (monitor) {
         try {
            while (signAny() || working) monitor.wait();
         } catch (InterruptedException x) {
            throw new DataDatabaseException(x);
         }
      }
   }


   // ----- Implementation of Runnable -----

   /**
    * A {@link Files FileStore} signing daemon
    * implementation.
    */
   public void run() {
      while (true) {
         try {
            boolean doActive, doArchived;
            synchronized (monitor) {
               // Cleared only after the previous signStores call has returned, so flush cannot see
               // idle while a signing is in progress.
               working = false;
               while (!signAny()) {
                  // Wakes any flush waiter now that nothing is pending or running.
                  monitor.notifyAll();
                  monitor.wait();
               }
               // The pending flags are copied and cleared under the lock, so requests arriving
               // during signing trigger another pass.
               working = true;
               doActive = signActive;
               doArchived = signArchived;
               signActive = false;
               signArchived = false;
               monitor.notifyAll();
            }
            // Signing runs outside the monitor so new requests can be queued without blocking.
            Files.getInstance().getFileSystemStore().signStores(doActive, doArchived);
         } catch (InterruptedException x) {
            // ignore
         } catch (Throwable e) {
            // log error
            try {
               // Errors are printed and the loop continues; one failed signing never stops the
               // daemon.
               e.printStackTrace(ContentSystem.err);
            } catch (Throwable x) {
               // ignore
            }
         }
      }
   }


   // ----- Utility Methods -----

   /**
    * Returns true if a signature is pending.
    */
   private boolean signAny() {
      // Does not include the working flag; callers check that separately.
      return signActive || signArchived;
   }
}
