/*
 * Deletes a snapshot of items one at a time on a ContentTask worker, optionally expiring
 * publishable items first, and records one Result per item holding any error thrown. The cancel
 * flag and the results list are guarded by the task's own monitor, so getResults can be polled
 * while execute runs. main shows the intended order: build, start, poll isDone, then read the
 * results.
 */
package com.lansadex.content.data;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.UserContext;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.util.task.ContentTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class that performs a delete of a list of objects in a future
 * thread, returning a list of <code>DeleteTask.Result</code> objects
 * indicating whether each delete was successful.
 *
 * Usage: <code><pre>
 * DeleteTask dt = new DeleteTask (items, false);
 * dt.start ();
 * </pre></code>
 *
 * This process will run on a separate thread
 * Call the cancel() method to stop the thread
 * after the current delete completes.
 */
public
class DeleteTask
	extends ContentTask
{
	private static final Log log = LogFactory.getLog (DeleteTask.class);

	public static
	class Result
	{
		/**
		 * Holds the item as it was passed in, not the object reloaded from the site.
		 */
		public Object item;
		public Throwable exception = null;

		public
		Result (Object item, Throwable exception)
		{
			this.item = item;
			this.exception = exception;
		}

		public
		String toString ()
		{
			StringWriter writer = new StringWriter ();
			PrintWriter printer = new PrintWriter (writer);
			printer.print ("item=");
			try {
				// Prefers the quoted name; any failure, such as a ClassCastException for an item
				// that is not Nameable or a DataException from getName, falls back to the item's
				// own toString.
				printer.print ("\"" + ((Nameable)item).getName () + "\"");
			} catch (Throwable x) {
				printer.print (item);
			}
			printer.print (", ");
			// A failed delete writes the full stack trace into the string, so the text then spans
			// several lines.
			if (exception == null)
				printer.print ("exception=null");
			else {
				printer.println ("exception:");
				exception.printStackTrace (printer);
			}
			printer.flush ();
			return (writer.toString ());
		}
	}

	private final Collection items;
	private final boolean expire;
	private final Collection results;
	private boolean canceled = false;

	public
	DeleteTask (Collection items, boolean expire)
	{
		// Copies the input so later changes to the caller's collection do not change what gets
		// deleted; results is presized to the item count, the most it can hold.
		this.items = new ArrayList (items);
		this.expire = expire;
		this.results = new ArrayList (items.size ());
	}

	public synchronized
	void cancel ()
	{
		this.canceled = true;
	}

	public synchronized
	boolean isCanceled ()
	{
		return (this.canceled);
	}

	public synchronized
	Collection getResults ()
	{
		// Returns a copy taken under the lock, so callers can iterate it while execute keeps
		// appending.
		return (new ArrayList (results));
	}

	protected
	void execute ()
	{
		for (Iterator i = items.iterator (); i.hasNext ();) {

			Object item = i.next ();
			Result result;

			try {
				// Each item must be Siteable and Unique; it is fetched again from its site by
				// unique id, and that object is what gets expired and deleted. Any cast or lookup
				// failure is caught below and recorded in the item's Result.
				Site site = ((Siteable)item).getSite ();
				Unique.Id id = ((Unique)item).getUniqueId ();
				Editable editable = (Editable)site.getUniqueObject (id);
				// With expire set, only Publishable objects not yet expired are expired first;
				// already expired ones are just logged, and both are then deleted.
				if (this.expire && (editable instanceof Publishable)) {
					if (! ((Publishable)editable).isExpired ()) {
						((Publishable)editable).expire (ContentSystem.out);
					} else {
						log.debug (
							"Could not expire " + ((Publishable)editable).getName () +
							" because it is already expire");
					}
				}
				editable.delete ();
				result = new Result (item, null);
			} catch (Throwable exception) {
				// Catching Throwable keeps one failing item from stopping the rest of the loop.
				result = new Result (item, exception);
			}

			synchronized (this) {
				this.results.add (result);
				// Cancel is checked only after the current result is stored, so the delete in
				// progress always finishes and is recorded; cancelling during the 2nd of 5 items
				// yields 2 results.
				if (this.canceled)
					break;
			}
		}
	}

	public static
	void main (String[] args)
		throws Exception
	{
	    UserContext userContext = new UserContext ();
	    userContext.put ("Locale", new Locale ("en", "us"));
	    ContentSystem.setInstance (userContext);
	    ContentSystem.startup ();

	    DataAccessHelper helper = new DataAccessHelper ();
	    helper.getApi ().setCurrentUser
	      (helper.getSite ().getAccountToolbox ().getAdministrator ());

	    Folder root = helper.getRootFolder ();

	    List items = new ArrayList ();
	    for (Iterator i = root.getContents (); i.hasNext ();) {
	        Object item = i.next ();
	        // Only items directly in the root folder whose names start with DELETE are chosen.
	        if (((Nameable)item).getName ().startsWith ("DELETE"))
	            items.add (item);
	    }

	    log.info ("Deleting " + items.size () + " item(s)...");
	    for (Iterator i = items.iterator (); i.hasNext ();)
	        log.info (((Nameable)i.next ()).getName ());
	    DeleteTask task = new DeleteTask (items, false);
	    task.start ();
	    // Polls every 100 ms until the worker reports that it is done.
	    while (! task.isDone ())
	    	Thread.sleep (100);

	    Collection results = task.getResults ();
	    log.info ("Deleted " + results.size () + " item(s)...");
	    for (Iterator i = results.iterator (); i.hasNext ();)
	           log.info (i.next ());
	}
}
