package com.lansadex.content.app;

import java.util.Date;

/**
 * A class used for visual object identification within the client (AP)
 * application.
 */
public class Id {

	public synchronized static String create() {
		// Synchronized so that concurrent callers never receive the same counter value.
		return new StringBuffer().append("AP_").append(nextId++).toString();
	}

	/**
	 * The counter is seeded with the clock time at class load, which makes ids from separate runs
	 * unlikely to collide.
	 */
	static private long nextId = new Date().getTime();
}
