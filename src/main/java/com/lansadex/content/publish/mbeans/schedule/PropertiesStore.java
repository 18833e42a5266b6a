/*
 * Builds the scheduler's publish task list from a properties file named content.schedules. refresh
 * loads the file through ContentSystem, getItems reduces keys of the form <path>.publish.date-time
 * to their path part, getPath splits each path into elements, and getItem walks those elements
 * down the site's folder tree from the root folder kept in header. Each resolved Publishable
 * becomes a PublishTask with the parsed date, the item's unique id string and its name. Bad
 * entries are logged to the given stream and skipped, so one bad entry does not stop the others.
 */
package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.Names;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataDeletedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

class PropertiesStore extends Store {

	public PropertiesStore(PublishScheduler p, PrintStream l) {
		super(p);
		log = l;
	}

	public void refresh() {
		try {
			site = Context.getSite();
			// header must be set before getItem runs; it holds only the root folder, so every path
			// must start with the root folder's name.
			header = new ArrayList(1);
			header.add(site.getRootFolder());

			Properties props = new Properties();
			// A missing file leaves props empty, so the loop adds nothing and tasks becomes an
			// empty list.
			if (ContentSystem.doesPropertiesFromFileExist(propertiesFileName, "ContentSchedules")) {
				try {
					props = ContentSystem.loadPropertiesFromFile(propertiesFileName, "ContentSchedules");
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					log.println("A file system error occurred trying to read the " + propertiesFileName + " configuration file.");
					e.printStackTrace(ContentSystem.err);
				}
			}

			ArrayList propTasks = new ArrayList();
			Iterator propItems = getItems(props).iterator();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
			// them into the next year.
			df.setLenient(false);
			for (; propItems.hasNext();) {
				String propItem = (String) propItems.next();
				try {
					ArrayList propPath = getPath(propItem);
					Publishable item = getItem(propPath);

					// for each type of task...
					PublishTask publishTask = new PublishTask(publishScheduler);
					String key = propItem + ".publish.date-time";

					/* set the date-time... */
					// ...validate the date-time value
					String datetime = props.getProperty(key);
					if (datetime == null) {
						log.println("The \".publish.date-time\" key is missing for \"" + propItem + "\"");
						// ContentException marks a problem that is already logged; the catch below
						// skips this item silently and goes on with the rest.
						throw new ContentException();
					}
					try {
						publishTask.datetime = df.parse(datetime);
					} catch (ParseException e) {
						log.println("The value \"" + datetime + "\" for the \"" + key
							+ "\" key is not a valid date of the form M/D/YYYY HH:MM XM");
						throw new ContentException();
					}

					// set the id
					publishTask.id = item.getUniqueId().uniqueString();
					
					// set the name
					publishTask.name = item.getName();

					propTasks.add(publishTask);

				} catch (ContentException e) {
					// ignore these... errors already logged
				} catch (Exception e) {
					log.println("Unexpected error while processing \"" + propItem + "\": " + e);
					e.printStackTrace(ContentSystem.err);
				}
			}
			// The task list is replaced in one assignment, only after every item has been tried.
			tasks = propTasks;

		} catch (Exception e) {
			try {
				/* clear the list so we don't possibly do these tasks again */
				tasks = new ArrayList();
				log.println("Unexpected error while processing \"" + propertiesFileName + "\": " + e);
				e.printStackTrace(ContentSystem.err);
			} catch (Exception x) {
			}
		}
	}

	private HashSet getItems(Properties props) {
		HashSet items = new HashSet();
		for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (!key.equals(key.toLowerCase())) {
				log.println("Keys must be all lowercase: " + key);
				continue;
			}
			// Only the first dot splits item from task type, so /root/a.html.publish.date-time
			// yields item /root/a and fails the match below.
			int pos = key.indexOf(".");
			if (pos == -1) {
				log.println("An unrecognizable key was found; Expected to find at least one dot (.) character: " + key);
				continue;
			}
			String item = key.substring(0, pos);
			boolean good = false;
			for (int i = 0; i < taskKeys.length; i++) {
				for (int j = 0; j < taskKeys[i].length; j++) {
					if (key.equals(item + "." + taskTypes[i] + "." + taskKeys[i][j])) {
						// we know this key... by default, don't log anything about it
						good = true;
						break;
					}
				}
				if (good) {
					break;
				}
			}
			if (!good) {
				// this is all but irrelevent, if they're misspelling, the right
				// key won't be found, thus it's effectively ignored...
				log.println("An unrecognizable key was found: " + key);
				continue;
			}
			// The set collapses duplicates, so an item with several recognised keys is processed
			// once.
			items.add(item);
		}
		return items;
	}

	private ArrayList getPath(String item) throws ContentException {
		ArrayList path = new ArrayList();
		// Delimiters are returned as tokens: /root/a/b gives /, root, /, a, /, b, which the loop
		// turns into root/, a/, b.
		StringTokenizer tok = new StringTokenizer(item, "/", true);

		// verify and remove the leading slash (/)
		if (!tok.hasMoreTokens() || !tok.nextToken().equals("/")) {
			log.println("A malformed path was found; Expected it to start with a slash (/) character: " + item);
			throw new ContentException();
		}

		for (; tok.hasMoreTokens();) {
			String t = tok.nextToken();
			if (t.equals("/")) {
				log.println(
					"A malformed path was found; Found two slash (/) characters together: " + item);
				throw new ContentException();
			}
			if (tok.hasMoreTokens()) {
				String s = tok.nextToken();
				if (!s.equals("/")) {
					log.println(
						"A malformed path was found; Expected to find a slash (/) character after \""
							+ t
							+ "\" in \""
							+ item
							+ "\"");
					throw new ContentException();
				}
				// A trailing slash marks an element as a folder, matching the slash getItem
				// appends to folder names.
				t = t + "/";
			}
			path.add(t);
		}

		// no path, or doesn't end in a slash (/) indicates only a folder name...
		if (path.size() == 0 || !((String) path.get(0)).endsWith("/")) {
			log.println(
				"A malformed path was found; Expected at least the root folder with a leading and trailing slash (/) character: "
					+ item);
			throw new ContentException();
		}

		return path;
	}

	private Publishable getItem(ArrayList path) throws ContentException {
		Object item = null;
		int i = 0;

		String name = (String) path.get(i++);
		String item_path = "/" + name;

		Iterator iter = header.iterator();
		try {
			for (; item == null && iter.hasNext();) {
				Object o = iter.next();
				// file names may not contain a slash (/), but we provide the leading slash, so...
				String cmp = Names.translate(((Nameable) o).getName());
				if (o instanceof Folder) {
					cmp += "/";
				}
				if (cmp.equals(name)) {
					// i counts consumed elements; for [root/, a/, b] the root matches with i=1, so
					// the walk descends into root's contents, then into a's, and b matches with
					// i=3.
					if (i == path.size()) {
						// we've found the one we're looking for, save it...
						item = o;
					} else {
						// descend into the folder and match the next path element
						iter = ((Folder) o).getContents();
						name = (String) path.get(i++);
						item_path += name;
					}
				}
			}
		} catch (DataDeletedException e) {
			log.println("An error occurred trying to access a folder: " + item_path);
			throw e;
		}

		if (item == null) {
			log.println("Path not found: " + item_path);
			throw new ContentException();
		}

		// A path ending in a folder element resolves to that folder, which is accepted only if it
		// is Publishable.
		if (!(item instanceof Publishable)) {
			log.println("Matching item is not a publishable item: " + item_path);
			throw new ContentException();
		}

		return (Publishable) item;
	}

	public String getFileName() {
		return propertiesFileName;
	}

	private PrintStream log = null;
	private Site site = null;
	private ArrayList header = null;

	// used for locating the properties file
	private static final String propertiesFileName = "content.schedules";

	// if you change these, be sure to change the code as well
	private static final String taskTypes[] = { "publish" };
	/**
	 * taskKeys[i] lists the accepted keys for taskTypes[i]; getItems checks every pair, but
	 * refresh reads only publish.date-time.
	 */
	private static final String taskKeys[][] = { { "date-time" }};

}
