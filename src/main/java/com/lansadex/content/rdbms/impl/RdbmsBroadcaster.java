/*
 * Sends Kodo remote commit events to other cluster nodes over a JGroups NotificationBus, and fires
 * events received from other nodes into the local event manager. start() does not create a
 * provider: it finds the instance Kodo built from its configuration and calls init, which stores
 * the factory and starts the bus. broadcast, handleNotification and close all use bus, which is
 * set only when init runs. Every member join or leave clears the query cache and each named data
 * cache of that factory.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.util.cluster.ClusterConfig;

import java.io.Serializable;

import kodo.conf.JDOConfiguration;
import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.event.AbstractRemoteCommitProvider;
import kodo.event.RemoteCommitEvent;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.runtime.KodoPersistenceManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.blocks.NotificationBus;

/**
 * Distributes cache instructions within a cluster using JGroups
 */
public final class RdbmsBroadcaster extends AbstractRemoteCommitProvider implements NotificationBus.Consumer {

    /**
     * Set only by init; flushCaches uses it to reach the data cache manager.
     */
    private KodoPersistenceManagerFactory pmf;
    /**
     * Null until init starts the bus, and stays null when clustering is disabled.
     */
    private NotificationBus bus;

    /**
     * Initialzes the RdbmsBroadcaster instance associated with the RdbmsPersistence instance
     */
    public static void start(RdbmsPersistence persistence) throws Exception {
        // With clustering off, init is never called, so the provider has no bus.
        if (!ClusterConfig.isEnabled()) return;

        KodoPersistenceManagerFactory pmf = (KodoPersistenceManagerFactory)persistence.getPersistenceManagerFactory();
        JDOConfiguration config = pmf.getConfiguration();
        RemoteCommitEventManager eventManager = config.getRemoteCommitEventManager();
        if (eventManager == null) {
            throw new DataDatabaseException("RemoteCommitEventManager is null" );
        }
        // The provider is whatever Kodo instantiated from its configuration, so that configuration
        // must name this class or the check below throws.
        RemoteCommitProvider provider = eventManager.getRemoteCommitProvider();
        if (!(provider instanceof RdbmsBroadcaster)) {
            throw new DataDatabaseException("RemoteCommitProvider is not RdbmsBroadcaster" );
        }
        RdbmsBroadcaster broadcaster = (RdbmsBroadcaster)provider;
        broadcaster.init(pmf);
    }
    
    private void init(KodoPersistenceManagerFactory pmf) throws Exception {
        this.pmf = pmf;
        // Passed unchanged to JGroups as the channel configuration string.
        final String PROPERTIES = ClusterConfig.getNotificationBusProperties();
        log.info("Starting rdbms broadcaster: " + PROPERTIES);

        try {
            // The bus name is the fully qualified class name, so every node running this class
            // joins the same group.
            bus = new NotificationBus(this.getClass().getName(), PROPERTIES);
            // Registers this instance for handleNotification, getCache and the membership
            // callbacks.
            bus.setConsumer(this);
            bus.start();
        } catch (Throwable t) {
            throw new DataDatabaseException("Unable to start RdbmsBroadcaster", t);
        }
    }

    public void close() {
        bus.stop();
    }

    public void broadcast(RemoteCommitEvent event) {
        // Carrying the local address lets each receiver recognise and drop its own messages in
        // handleNotification.
        Address sender = bus.getLocalAddress(); 
        Notification notification = new Notification(sender, event);
        bus.sendNotification(notification);
        log.debug("Notification sent");
    }

    public void handleNotification(Serializable message) { 
        log.debug("Notification received");
        Notification notification = (Notification)message;
        Address receiver = bus.getLocalAddress();
        if (notification.sender.equals(receiver)) return; // node already got it
        // eventManager is inherited from AbstractRemoteCommitProvider; firing the event hands the
        // other node's commit to local listeners.
        eventManager.fireEvent(notification.event);
        log.debug("Event fired");
    }

    /**
     * No shared state is offered to joining members, which instead get their caches cleared
     * through memberJoined.
     */
    public Serializable getCache() {
        return null;
    }

    public void memberJoined(Address member) {
        log.info("Member joined: " + member);
        flushCaches();
    }

    public void memberLeft(Address member) {
        log.info("Member left: " + member);
        flushCaches();
    }
    
    /**
     * Errors are logged and swallowed, so a failed flush never propagates out of a membership
     * callback.
     */
    private void flushCaches() {
        try {
            JDOConfiguration config = pmf.getConfiguration();
            DataCacheManager manager = config.getDataCacheManager();

            QueryCache queries = manager.getQueryCache();
            if (queries != null) {
                queries.clear();
            }

            // Both the name array and each looked-up cache are null-checked, so a manager without
            // caches is skipped quietly.
            String[] names = manager.getDataCacheNames();
            if (names != null) {
                for (int i=0; i<names.length; ++i) {
                    DataCache cache = manager.getDataCache(names[i]);
                    if (cache != null) {
                        cache.clear();
                    }
                }
            }

            log.debug("Caches flushed");
        } catch (Throwable t) {
            log.error("Error flushing caches", t);
        }
    }

    /**
     * Captures event information
     */
    private static final class Notification implements Serializable {

        Address sender;
        RemoteCommitEvent event;

        Notification(Address sender, RemoteCommitEvent event) {
            this.sender = sender;
            this.event = event;
        }
    }

    /** Log instance */

    private final static Log log = LogFactory.getLog(RdbmsBroadcaster.rdbmsBroadcasterClass==null ?
            RdbmsBroadcaster.rdbmsBroadcasterClass=loadClass("com.lansadex.content.rdbms.impl.RdbmsBroadcaster") : RdbmsBroadcaster.rdbmsBroadcasterClass);

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static Class rdbmsBroadcasterClass;
}
