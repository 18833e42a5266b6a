/*
 * Tracks live clients in a static id map and a timeout queue, and closes any client left untouched
 * past its timeout. Each client registers with its application's session at construction. Lookups
 * through get touch both the session and the client, which re-sorts the client in the queue. The
 * queue is a circular doubly linked list around a sentinel, kept ordered so that its head expires
 * first, and every enqueue or dequeue checks that head. All map and queue changes share the Client
 * class monitor.
 */
package com.lansadex.content.client;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.Identity;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.SessionExpiredException;

import java.util.HashMap;

public class Client implements Identity, Session.Listener {
	protected final String id;
	protected final Session session;
	protected final Application application;
	protected boolean isClosing;

	protected Client(Application application) {
		// Default timeout: 1 * 30 * 60 * 1000 = 1,800,000 ms.
		this(application, 1L* 30* 60* 1000);	// 30 minutes
	}


	protected Client(Application application, long timeoutMillis) {
		this.id = ContentSystem.generateUUID();
		this.isClosing = false;
		this.timeoutMillis = timeoutMillis;
		this.application = application;
		timestamp = System.currentTimeMillis();
		session = application.getSession();
		// If the session has expired, the application is closed and the client never enters the
		// map or the queue.
		try {
			session.addListener(this);
			session.addClient();
            Client.add(this);
		} catch (SessionExpiredException e) {
			application.close();
		}
	}


	private static synchronized void add(Client client) {
		clients.put(client.getId(), client);
		client.enqueue();
	}


	public static Client get(String id) throws DoesNotExistException {
        Client client;

        synchronized (clientClass()) {
			client = (Client)(clients.get(id));
        }
        if (client == null) {
        	throw new DoesNotExistException("com.lansadex.content.client.Client.get(String): Client not found: " + id);
        }
        client.session.touch();
        client.touch();
        return client;
	}


	private static synchronized void remove(Client client) {
		clients.remove(client.getId());
		client.dequeue();
	}


	public static void touch(String id) {
		try {
			Client.get(id);
		} catch (DoesNotExistException e) {
			// ignored: no such client
		}
	}


	public void touch() {
		timestamp = System.currentTimeMillis();
		enqueue();
	}


	public static void close(String id) {
		try {
			Client.get(id).close();
		} catch (DoesNotExistException e) {
			// ignored: no such client
		}
	}


	/**
	 * The isClosing flag makes repeat calls return at once; removal from the map happens after the
	 * instance lock is released.
	 */
	public void close() {
		synchronized (this) {
			if (isClosing) {
				return;
			}
			isClosing = true;
			session.removeListener(this);
			session.removeClient();
			application.close();
		}
		Client.remove(this);
	}


	public synchronized boolean hasClosed() {
		return application.hasClosed();
	}


	public String getId() {
		return id;
	}


	public Session getSession() {
		return session;
	}


	public Application getApplication() {
		return application;
	}


	public void sessionEnded(Session session) {
		close();
	}


	private void enqueue() {
		synchronized (Client.clientClass()) {
			if (isClosing) {
				return;
			}
			// Unlinks itself first; a client not yet queued points to itself, so for it this
			// changes nothing.
			next.prev = prev;
			prev.next = next;
			
			long now = System.currentTimeMillis();
			long timeToTimeout = timeoutMillis- (now- timestamp);
			
			// keep the queue ordered by remaining time to live
			Client before = queue.prev;
			// Walks back from the tail past clients with more time left. Example: the tail has 10
			// minutes left and this client has 30, so the loop stops at once and this client is
			// linked after the tail.
			while ((before != queue) && (before.timeoutMillis- (now- before.timestamp) > timeToTimeout)) {
				before = before.prev;
			}
			
			prev = before;
			next = before.next;
			before.next.prev = this;
			before.next = this;
			timestamp = now;
		}
		doTimeout();
	}


	private void dequeue() {
		// A client that points to itself is not in the queue, so there is nothing to unlink.
		if (next == this) {
			return;
		}
		synchronized (Client.clientClass()) {
			next.prev = prev;
			prev.next = next;
			prev = this;
			next = this;
		}
		doTimeout();
	}


	private static void doTimeout() {
		Client timedout = null;
		synchronized (Client.clientClass()) {
			// The sentinel's timestamp and timeout are both Long.MAX_VALUE, so an empty queue
			// never times out.
			if (System.currentTimeMillis() - queue.next.timestamp >= queue.next.timeoutMillis) {
				timedout = queue.next;
				// Dequeue runs doTimeout again under the same lock, so successive expired heads
				// are taken in turn.
				timedout.dequeue();
			}
		}
		if (timedout != null) {
			timedout.close();
		}
	}


	/**
	 * @throws NoClassDefFoundError if <CODE>className</CODE> is
	 *   not the name of a class
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	
	protected long timeoutMillis = Long.MAX_VALUE;

	private long timestamp = Long.MAX_VALUE;
	private static final Client queue = new Client();
	private Client next = this;
	private Client prev = this;

	private static final HashMap clients = new HashMap();

	static final String PACKAGE = "com.lansadex.content.client";
	
	static Class clientClass;

	/**
	 * Loads Client by name once; the static synchronized methods lock this same Class object.
	 */
	private static final Class clientClass() {
		if (clientClass == null) {
			clientClass = classForName(PACKAGE+".Client");
		}
		return clientClass;
	}

	private Client() {
		this.id = ContentSystem.generateUUID();
		this.session = null;
		this.application = null;
	}

	

}
