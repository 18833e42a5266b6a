/*
 * Makes cluster nodes start one at a time through a JGroups group named after this class.
 * starting() joins the group, waits until the local member is first in the view (ignoring members
 * that announced they finished), and then starts the proxy dispatcher. finished() broadcasts a
 * finish flag, waits until that flag has been seen from itself, and closes the channel so the next
 * member moves to the front. Static state is guarded by monitor, and Handler's waits depend on its
 * own monitor being woken by view changes and incoming messages.
 */
package com.lansadex.content.util.cluster;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.blocks.GroupRequest;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;

public class ClusterStartup 
{
	private static final Object monitor = new Object();
	private static final Log log = LogFactory.getLog(ClusterStartup.clusterStartupClass == null ? 
			(clusterStartupClass = ClusterProxyServer.classForName("com.lansadex.content.util.cluster.ClusterStartup")) : ClusterStartup.clusterStartupClass);
	private static ClusterStartup startup = null;
	private static final int MAX_ATTEMPTS = 4;
	private static final long MIN_DELAY = 10;
	private static final long MAX_TIMEOUT = Long.MAX_VALUE - MIN_DELAY;
	private static final long MESSAGE_PERIOD = 1000;
	
	private Handler handler = null;
	private JChannel channel = null;
	private MessageDispatcher dispatcher = null;
	private Address localMember = null;
	
	private ClusterStartup()
	{
	}
	
	/**
	 * Each attempt tears down the previous handler, channel and dispatcher and builds fresh ones,
	 * stopping early once a handler gets its turn without failing. After MAX_ATTEMPTS failed
	 * attempts it only logs and returns, so startup goes ahead anyway.
	 */
	private void waitTurn()
	    throws Exception
	{
		for (int i = 0; i < MAX_ATTEMPTS; i++) {
			if (this.handler != null) {
				cleanup();
			}
			
			this.handler = new Handler();
			this.channel = new JChannel(ClusterConfig.getStartupProperties());
			this.dispatcher = new MessageDispatcher(this.channel, null, this.handler, this.handler);
			// Every process joins the same group because the group name is this class's name.
			this.channel.connect(ClusterStartup.class.getName());
			// Must be set before handler.start, because coordinator() and finished() compare
			// against it.
			this.localMember = channel.getLocalAddress();
			
			this.handler.start();
			
			if (!this.handler.retry()) {
				break;
			}
		}
		
		if (this.handler.retry()) {
			log.debug("Max attempts exceeded waiting for our turn");
		}
	}
	
	/**
	 * Each resource is stopped under its own guard so that one failure does not skip the rest, and
	 * logging failures are swallowed too. The handler goes first because its stop broadcasts the
	 * finish flag, which needs an open channel.
	 */
	private void cleanup()
	{
		if (this.handler != null) {
			try {
				this.handler.stop();
			}
			catch (final Throwable t) {
				try {
					log.warn("Failure stopping handler", t);
				}
				catch (Throwable x) {}
			}
		}
		
		if (this.dispatcher != null) {
			try {
				this.dispatcher.stop();
			}
			catch (final Throwable t) {
				try {
					log.warn("Failure stopping dispatcher", t);
				}
				catch (Throwable x) {}
			}
		}
		
		if (this.channel != null) {
			try {
				this.channel.close();
			}
			catch (final Throwable t) {
				try {
					log.warn("Failure closing channel", t);
				}
				catch (Throwable x) {}
			}
		}
		
		this.handler = null;
		this.dispatcher = null;
		this.channel = null;
		this.localMember = null;
	}
	
	public static void starting()
	{
		synchronized (monitor) {
			// With clustering disabled the turn-taking is skipped, but the proxy dispatcher below
			// is still started.
			final boolean clusterEnabled = ClusterConfig.isEnabled();
			
			if (clusterEnabled) {
				startup = new ClusterStartup();				
				boolean failed = true;
				
				try {
					startup.waitTurn();
					failed = false;
				}
				catch (final Throwable t) {
					// On failure, the finally block tears down the partial setup and clears
					// startup, so a later finished() does nothing.
					throw new ClusterProxyException("Unable to initialize cluster", t);
				}
				finally {
					if (failed) {
						startup.cleanup();
						startup = null;
					}
				}
			}
			
			ClusterProxyDispatcher.getInstance().start();
		}
	}
	
	/**
	 * Does nothing when startup is null, as after a disabled or failed start.
	 */
	public static void finished()
	{
		synchronized (monitor) {
			if (startup != null) {
				startup.cleanup();
				startup = null;
			}
		}
	}
	
	/**
	 * Answered by the proxy dispatcher's coordinator status, not by this class's startup group.
	 */
	public static boolean isFirst()
	{
		return ClusterProxyDispatcher.getInstance().isCoordinator();
	}
	
	private class Handler
	    implements MembershipListener, RequestHandler, Runnable
	{
		private boolean finishing = false;
		private boolean stopped = false;
		/**
		 * Set only by fail. The outer waitTurn reads it to decide on another attempt.
		 */
		private boolean retry = false;
		/**
		 * Holds the latest view minus the finished members. It is replaced on each view, never
		 * edited afterwards, so the wait loops detect a new view by reference comparison.
		 */
		private Vector members = new Vector();
		/**
		 * Holds the senders of finish messages. It is kept across views so a member that finished
		 * but is still connected stays out of line.
		 */
		private Set finished = new HashSet();
		
		/**
		 * Holds the monitor while waiting for the turn. The wait() calls release it, which lets
		 * the synchronized run, viewAccepted and handle proceed.
		 */
		synchronized void start()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			(new Thread(this)).start();
			
			waitTurn();
		}
		
		synchronized void stop()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			this.notifyAll();
			
			this.finishing = true;
			// Sends the finish flag at once instead of waiting for the next heartbeat. run keeps
			// re-sending it each period while finishing is set.
			castMessage();
			waitFinished();
			this.stopped = true;
		}
		
		synchronized boolean retry()
		{
			return this.retry;
		}
		
		/**
		 * Marks the handler stopped so run exits and later waits return at once, and sets retry so
		 * the outer loop tries again with a new channel.
		 */
		private void fail()
		{
			this.notifyAll();
			this.retry = true;
			this.stopped = true;
		}
		
		public void suspect(final Address suspected_mbr)
		{
            /* intentionally empty */
		}
		
		public void block()
		{
            /* intentionally empty */
		}
		
		public synchronized void viewAccepted(final View view)
		{
			if (this.stopped) {
				return;
			}
			
			this.notifyAll();
			// Removing finished members means a node that finished but has not left yet cannot
			// stay first, e.g. view [A,B,C] with A finished gives [B,C], so B becomes coordinator.
			this.members = new Vector(view.getMembers());
			this.members.removeAll(this.finished);
			
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
						.append("members=")
						.append(this.members)
						.toString());
			}
		}
		
		public synchronized Object handle(final Message message)
		{
			if (this.stopped) {
				return null;
			}
			
			// Only messages carrying Boolean.TRUE change state. Plain heartbeat messages are
			// ignored.
			if (Boolean.TRUE.equals(message.getObject())) {
				this.notifyAll();
				// The sender is added now, but members is only recomputed on the next view.
				this.finished.add(message.getSrc());
				
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer()
							.append("finished=")
							.append(this.finished)
							.toString());
				}
			}
			
			return null;
		}
		
		/**
		 * Broadcasts a message every MESSAGE_PERIOD until stopped. When notifyAll wakes it early,
		 * it waits only the remaining time, e.g. woken 300 ms after a send it waits 700 + 10 ms.
		 */
		public synchronized void run()
		{
			try {
				long start = System.currentTimeMillis();
				
				while (!stopped) {
					final long time = System.currentTimeMillis();
					long delay = MESSAGE_PERIOD - (time - start);
					
					if (delay <= 0) {
						start = time;
						delay = MESSAGE_PERIOD;						
						castMessage();
					}
					
					wait(delay + MIN_DELAY);
				}
			}
			catch (final Throwable t) {
				log.debug("Handler thread exiting", t);
			}
		}
		
		private void castMessage()
		{
			final Message message = new Message();
			
			if (this.finishing) {
				message.setObject(Boolean.TRUE);
			}
			
			// A null destination list casts to the whole group, and GET_NONE waits for no replies.
			dispatcher.castMessage(null, message, GroupRequest.GET_NONE, 0);
		}
		
		private void waitTurn()
			throws Exception
		{
		    waitMembers();
		    waitMergers();
		    waitCoordinator();
		}
		
		/**
		 * Waits for the first view. If none arrives within the membership timeout, the attempt
		 * fails.
		 */
		private void waitMembers()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			final long timeout = Math.min(ClusterConfig.getStartupMembershipTimeout(), MAX_TIMEOUT);
			long delay;
			final long start = System.currentTimeMillis();
			
			for (delay = timeout; delay > 0 && this.members.size() == 0; delay = timeout - (System.currentTimeMillis() - start)) {
				wait(delay + MIN_DELAY);
			}
			
			if (this.members.size() == 0) {
				log.debug("Timed out waiting for initial membership");
				fail();
			}			
		}
		
		/**
		 * While this member already looks first, it keeps waiting in case merging views put
		 * another member ahead. Each new view restarts the timer, and running out of time is not a
		 * failure.
		 */
		private void waitMergers()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			final long timeout = Math.min(ClusterConfig.getStartupMergeTimeout(), MAX_TIMEOUT);
			long delay;
			long start = System.currentTimeMillis();
			Vector members = this.members;
			
			for (delay = timeout; delay > 0 && coordinator(); delay = timeout - (System.currentTimeMillis() - start)) {
				wait(delay + MIN_DELAY);
				
				if (members != this.members) {
					members = this.members;
					start = System.currentTimeMillis();
				}
			}
		}
		
		/**
		 * Waits until this member is first. Each new view restarts the full timeout, and the
		 * attempt fails if the member is still not first at the end.
		 */
		private void waitCoordinator()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			final long timeout = Math.min(ClusterConfig.getStartupCoordinatorTimeout(), MAX_TIMEOUT);
			long delay;
			long start = System.currentTimeMillis();
			Vector members = this.members;
			
			for (delay = timeout; delay > 0 && !coordinator(); delay = timeout - (System.currentTimeMillis() - start)) {
				wait(delay + MIN_DELAY);
				
				if (members != this.members) {
					members = this.members;
					start = System.currentTimeMillis();
				}
			}

			if (!coordinator()) {
				log.debug("Timed out waiting to become coordinator");
				fail();
			}
		}
		
		/**
		 * Waits until handle has recorded a finish message whose source is this member. Timing out
		 * is only logged.
		 */
		private void waitFinished()
			throws Exception
		{
			if (this.stopped) {
				return;
			}
			
			final long timeout = Math.min(ClusterConfig.getStartupFinishTimeout(), MAX_TIMEOUT);
			long delay;
			long start = System.currentTimeMillis();
			Vector members = this.members;
			
			for (delay = timeout; delay > 0 && !finished(); delay = timeout - (System.currentTimeMillis() - start)) {
				wait(delay + MIN_DELAY);
				
				if (members != this.members) {
					members = this.members;
					start = System.currentTimeMillis();
				}
			}
			
			if (!finished()) {
				log.debug("Timed out waiting for finish message");
			}
		}
		
		private boolean coordinator()
		{
			return this.members.size() > 0 && this.members.get(0).equals(localMember);
		}
		
		private boolean finished()
		{
			return this.finished.contains(localMember);
		}
	}

	/**
	 * Has no initializer, so the value assigned while initialising log is not overwritten later in
	 * static initialization.
	 */
	static Class clusterStartupClass;
}
