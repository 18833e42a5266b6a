package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataMissingRequiredPropertiesException;
import com.lansadex.content.data.error.DataPublishDeniedWorkflowException;
import com.lansadex.content.publish.Publisher;
import com.lansadex.dr.util.thread.TaskQueueOverflowException;
import com.lansadex.dr.util.thread.ThreadPool;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PublishTask extends Task {

	PublishTask(PublishScheduler p) {
		publishScheduler = p;
	}

	/**
	 * Clears old errors, resolves the item, claims the schedule item for this server, and then
	 * publishes on a pool thread. Folders go to the lengthy pool and other items to the short
	 * pool.
	 */
	public void execute() {

		// some variables so that we can create a thread within this task
		final UserContext context = ContentSystem.cloneInstance();
		final Publisher publisher = ContentSystem.getPublisher();
		final Site site = Context.getSite();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MM/dd/yyyy 'at' hh:mm:ss a");

		ScheduleItem schedItem = null;
		Publishable item = null;
		String fullPath = "";

		try {
			/*
			 * First, remove existing errors for the schedule item.
			 */

			publishScheduler.removeScheduleError(scheduleId);

			schedItem = (ScheduleItem)site.getUniqueObject(site.makeUniqueId(scheduleId));

			/*
			 * grab the item we're supposed to publish
			 */

			item = (Publishable)site.getUniqueObject(site.makeUniqueId(id));

			name = item.getName();
			String path = ((Folderable)item).getPath("/");

			if (item instanceof ContentItem) {
				if (!path.endsWith("/"))
					path += "/";
				fullPath = path + name;
			}

			else if (item instanceof Folder) {
				fullPath = path;
			}
			else {
				fullPath = name + " 'Unknown Type'";
			}

			// Example: "/docs/a.html" becomes "docs/a.html".
			if (fullPath.startsWith("/"))
				fullPath = fullPath.substring(1);
		}
		
		catch (DataException e) {
			LOG.error("Scheduled Publishing: Scheduling information for " + displayName + " is invalid, skipping this item.", e);
			return;
		}

		catch (Exception e) {
			// We just couldn't get the scheduled item, so we can't log the error.  We'll just ignore it and move on...
			return;
		}


		LOG.info("Scheduled Publishing: Starting publication of \"" + fullPath + "\" on " + dateFormat.format(new Date()));

		final String publishPath = fullPath;
		Date operationDate = new Date();
		final String formatedDate = dateFormat.format(operationDate);
		final ScheduleItem scheduleItem = schedItem;

		boolean skipScheduledItems = ContentSystem.getBoolProperty("schedule.skipScheduledItems", true);

		if (!skipScheduledItems)
			Scheduler.TRACE("Scheduler:  autoPublish() configured to publish ALL items, including scheduled items");
		else
			Scheduler.TRACE("Scheduler:  autoPublish() configured to skip scheduled items");


		final boolean skipScheduledItems_ = skipScheduledItems;

		//		 get the appropriate thread pool, based on folder/item, short/long...
		ThreadPool pool;
		if (item instanceof Folder) {
			pool = ContentSystem.getLengthyOperationThreadPool();
		}

		else {
			pool = ContentSystem.getShortOperationThreadPool();
		}

		Runnable publishOperation = new Runnable() {

			public void run() {
				try {

					ContentSystem.setInstance(context); // set context for this thread
					// Re-fetches the item on the pool thread and does not reuse the object loaded
					// on the scheduling thread.
					Publishable item = (Publishable)site.getUniqueObject(site.makeUniqueId(id));
					publisher.autoPublish(item, ContentSystem.out, skipScheduledItems_);

					String message = "Scheduled Publishing: Completed publication of \""
					        + publishPath
					        + "\" at "
					        + formatedDate;

					LOG.info(message);
				}

				catch (ContentException e) {

					LOG.error("Scheduled Publishing: Error publishing \""
					        + publishPath + "\": "
					        + e.getMessage());
					handleScheduleError(e);

				} catch (Throwable t) {
					LOG.error("Scheduled Publishing: Error publishing \""
					        + publishPath + "\": "
					        + t.getMessage(), t);
					if (t instanceof Exception)
						handleScheduleError((Exception)t);
				} finally {
					// release this server's claim on the schedule item
					scheduleItem.setServerUUID(null, null);
				}
			}
		};


		try {

			// Only the server that wins the claim sets the operation date and publishes. When
			// claimScheduleItem returns false, nothing happens.
			if (claimScheduleItem(schedItem)) {

				// the current schedule item was successfully updated with the
				// current server uuid
				schedItem.setLastOperationDate(operationDate);

				//				dispatch the processing to a thread pool
				pool.run(publishOperation);

			}
		}

		catch (ContentException e) {

			LOG.error("Scheduled Publishing: Error publishing \""
			        + fullPath + "\": "
			        + e.getMessage());

			// need to log a message here that a scheduled task failed,
			// because we can
			// be assured the entire operation failed at this point...
			handleScheduleError(e);

		} catch (TaskQueueOverflowException e) {

			LOG.error("Scheduled Publishing: Error publishing \""
			        + fullPath + "\": "
			        + "task queue is full");

			// release this server's claim on the schedule item
			scheduleItem.setServerUUID(null, null);

			// need to log a message here if a scheduled operation just
			// can't get done...
			handleScheduleError(e);

		} catch (Throwable e) {

			LOG.error("Scheduled Publishing can not set Last Operation Date: "
			        + e.getMessage()
			        + " class="
			        + e.getClass().getName());
		}
	}

	/**
	 * @param item the schedule item to claim for this server
	 * @return true if this server now owns the schedule item
	 */
	private boolean claimScheduleItem(ScheduleItem item) {

		String newServerUUID = Broadcaster.getLocalUUID();
		String currentServerUUID = null;

		// keep trying to claim the item while it has no owner or its owner
		// is no longer a valid server; give up once another valid server
		// owns it.

		do {

			if (item.setServerUUID(newServerUUID, currentServerUUID))
				return true;

			currentServerUUID = item.getServerUUID();

		} while ((currentServerUUID == null)
		        || !Broadcaster.isValidUUID(currentServerUUID));

		return false;

	}

	/**
	 * @param e the exception that caused the publish failure
	 */
	private void handleScheduleError(Exception e) {
		try {

			ScheduleError error = new ScheduleError();

			error.exceptionString = e.getMessage();

			if (e instanceof DataPublishDeniedWorkflowException) {
				error.stringResourceKey = "ScheduleErrorFailedToPublishWorkflow";
			}
			else if (e instanceof DataMissingRequiredPropertiesException) {
				error.stringResourceKey = "ScheduleErrorFailedToPublishRequired";
			}
			else {
				error.stringResourceKey = "ScheduleErrorFailedToPublishGeneral";
			}

			error.itemId = scheduleId;

			Scheduler.TRACE("PublishTask: Setting up ScheduleError \r\n"
			        + error);

			// Log error to file
			publishScheduler.addScheduleError(scheduleId, error);

		}

		catch (Exception err) {
			LOG.error("PublishTask: Error setting up ScheduleError", err);
		}
	}

	private static final Log LOG = LogFactory.getLog(PublishTask.class);

	private PublishScheduler publishScheduler;

}
