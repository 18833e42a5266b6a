package com.lansadex.content.publish.mbeans.schedule;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.ScheduleToolbox;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotLockedException;
import com.lansadex.content.management.AbstractContentManagementBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Publish scheduler mbean. Runs the scheduler on a daemon thread and keeps
 * schedule errors persisted in a file.
 */
public class PublishSchedulerImpl extends
        AbstractContentManagementBean implements PublishScheduler, PublishSchedulerImplMBean {

	public PublishSchedulerImpl() {
		super();
		setErrorFileName(ContentSystem.getPropertyFilesLocation()
		        + "scheduleErrors.dat");
	}

	/**
	 * Loads persisted errors before starting the scheduler thread, so lookups during the first run
	 * can see them.
	 */
	protected void startService() throws Exception {
		errorMap = new ConcurrentHashMap();

		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			if (errorFile.exists()) {
				fileIn = new FileInputStream(errorFile);
				in = new ObjectInputStream(fileIn);
				// Any read failure, including a class mismatch or a corrupt stream, leaves the map
				// empty rather than stopping startup.
				errorMap = new ConcurrentHashMap((Map) in.readObject());
			}
		} catch (Throwable x) {
			// an unreadable error file leaves the error map empty
		} finally {

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fileIn != null) {
					fileIn.close();
				}
			} catch (Exception e) {
			}
		}

		Context.initialize();

		ContentSystem.out.println("Starting scheduler");

		rdbmsStore = new RdbmsStore(this);

		scheduler = new Scheduler(this, rdbmsStore);

		Thread thread = new Thread(scheduler, "Publishing Scheduler");
		// All scheduler threads must be daemon threads, or it will
		// block shutting down
		thread.setDaemon(true);
		thread.start();

	}

	protected void stopService() {
		// Fails with a NullPointerException if the service was never started or was already
		// stopped.
		scheduler.stop();
		scheduler = null;
	}

	// set from MBean properties, as a string
	public String getErrorFileName() {
		return errorFile.getPath();
	}

	// Accept the MBean string, and turn it into a file name
	public void setErrorFileName(String filePath) {
		errorFile = new File(filePath);
	}

	public ScheduleItem createScheduleItem() throws DataException {

		return Context.getSite().getScheduleToolbox().createScheduleItem();
	}

	/**
	 * Rewrites the whole error file on every add. A write failure is thrown to the caller after
	 * the in-memory map has already changed.
	 */
	public void addScheduleError(String key, ScheduleError error)
	        throws Exception {
		errorMap.put(key, error);

      // persist to disk
      FileOutputStream fileOut = new FileOutputStream(errorFile);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(errorMap);
		out.close();
		fileOut.close();

	}

	public ScheduleError getScheduleError(String key) {
		ScheduleError scheduleError = null;

		scheduleError = (ScheduleError) errorMap.get(key);

		return scheduleError;
	}

	public boolean hasScheduleError(String key) {
		return errorMap.containsKey(key);
	}

	/**
	 * Write failures are only printed here, so the file can lag behind the in-memory map.
	 */
	public void removeScheduleError(String key) {
		errorMap.remove(key);
		// persist
		try {
			FileOutputStream fileOut = new FileOutputStream(errorFile);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			// Writes a HashMap copy. The add path writes the ConcurrentHashMap itself, and startup
			// accepts either because it reads it as a plain Map.
			out.writeObject(new HashMap(errorMap));
			out.close();
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace(ContentSystem.err);
		}

	}

	public Set getScheduleItem(Unique.Id itemUniqueId) throws DataException {

		return Context.getSite().getScheduleToolbox().getScheduleItemsByItemId(
		        itemUniqueId);
	}

	public Set getScheduleItem(Unique.Id itemUniqueId, int operationType)
	        throws DataException {

		return Context.getSite().getScheduleToolbox().getScheduleItemsByItemId(
		        itemUniqueId, operationType);
	}

	/**
	 * Unlocks the first schedule item found for the given id.
	 * 
	 * @param site
	 * @param schedItemId
	 * @return true if the item can be edited afterwards or was not locked
	 */
	public synchronized boolean unlockScheduleItem(Site site,
	        String schedItemId) {

		boolean rc = false;

		try {

			Unique.Id schedItemUniqueId = site.makeUniqueId(schedItemId);
			ScheduleToolbox tb = site.getScheduleToolbox();

			Set schedItemSet = tb.getScheduleItemsByItemId(schedItemUniqueId);

			// Only the first item from the set is unlocked, and which one comes first depends on
			// the set's iteration order.
			if (schedItemSet.size() > 0) {
				ScheduleItem it = (ScheduleItem) schedItemSet.iterator()
				        .next();

				it.unlock();

				rc = it.couldEdit();

			}

		}

		catch (DataNotLockedException e) {
			// Ok. The item was not locked at all
			rc = true;

		}

		catch (DataException e) {

		}

		return rc;
	}

	public void refresh() {
		scheduler.refresh();
	}

	private RdbmsStore rdbmsStore;
	private Scheduler scheduler;
	private ConcurrentHashMap errorMap;
	private File errorFile;

}
