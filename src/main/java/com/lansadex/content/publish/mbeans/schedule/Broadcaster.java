/*
 * Keeps scheduler instances in a cluster in step over a JGroups NotificationBus. On construction
 * it starts the bus and announces itself with JOIN. Incoming JOIN, HELLO and UPDATE notifications
 * and membership callbacks update two static maps and call Scheduler.refresh0. clusterMap maps
 * each member address to its instance ID, and invalidUUIDMap holds the IDs of members that have
 * left, which isValidUUID consults. Both maps are static, so every Broadcaster in the JVM shares
 * them.
 */
package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.util.cluster.ClusterConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.blocks.NotificationBus;

final class Broadcaster implements NotificationBus.Consumer {

    private final Scheduler scheduler;

    private final NotificationBus bus;

    

    /**
     * Sent as the uuid of every Notification this instance creates.
     */
    private static String instanceUUID = ContentSystem.getInstanceID();;

    private static Map clusterMap = Collections.synchronizedMap(new HashMap());

    /**
     * Keyed by instance ID with the departed member's address as value; an ID stays invalid until
     * a JOIN carrying it arrives.
     */
    private static Map invalidUUIDMap = Collections.synchronizedMap(new HashMap());

    private static Class broadcasterClass;

    /**
     * broadcasterClass is still null during static initialisation, so the class is loaded by name
     * and cached in that field.
     */
    private static final Log log = LogFactory.getLog(broadcasterClass == null ? (broadcasterClass = classForName("com.lansadex.content.publish.mbeans.schedule.Broadcaster")) : broadcasterClass);

    Broadcaster(Scheduler scheduler) {
        this.scheduler = scheduler;

        NotificationBus temporaryBus = null;
        String props = ClusterConfig.getNotificationBusProperties();
        
        log.info("Starting scheduler broadcaster: " + props );        
        
        try {
            // The consumer is registered and the bus started before this.bus is assigned below, so
            // callbacks that arrive in that window see a null bus and are ignored by the null
            // checks in the handlers.
            temporaryBus = new NotificationBus(this.getClass().getName(), props);
            temporaryBus.setConsumer(this);
            temporaryBus.start();
        } catch (Throwable e) {
            throw new ContentRuntimeException("Unable to start scheduler broadcaster", e);
        }
        
        this.bus = temporaryBus;
        // JOIN tells other members to record this node's address and ID and to clear that ID from
        // their invalid lists.
        broadcastJoinNotification();
    }

    void close() {
        if (bus != null)
            bus.stop();
    }

    private void broadcastHelloNotification() {
        
        if ( bus == null)return;
        
        Address sender = bus.getLocalAddress();

        Notification notification = new Notification(sender, Notification.HELLO);
        // The HELLO carries this node's current invalid-ID map, so a member that has not yet seen
        // this node can adopt it.
        notification.invalidUUIDs = invalidUUIDMap;

        bus.sendNotification(notification);
        log.debug(notification);
    }

    private void broadcastJoinNotification() {

        if ( bus == null)return;

        Address sender = bus.getLocalAddress();

        Notification notification = new Notification(sender, Notification.JOIN);

        bus.sendNotification(notification);
        log.debug(notification);
    }

    void broadcastUpdateNotification() {
        if ( bus == null)return;

        Address sender = bus.getLocalAddress();

        Notification notification = new Notification(sender, Notification.UPDATE);

        bus.sendNotification(notification);
        log.debug(notification);
    }

    public void handleNotification(Serializable message) {
        
        if ( bus == null)return;
        
        Notification pn = (Notification) message;

        Address address = bus.getLocalAddress();

        // Messages this node sent itself are dropped, so only notifications from other members
        // change state.
        if (pn.sender.equals( address ) )return;

        log.debug("Notification arrived: " + pn );
        
        Address sender = pn.sender;
        int type = pn.type;

        String uuid;
        switch (type) {
            case Notification.JOIN:
                uuid = pn.uuid;
                invalidUUIDMap.remove(uuid);
                clusterMap.put(sender, uuid);
                break;

            case Notification.UPDATE:
                refreshScheduler();
                break;

            // HELLO is acted on only for senders not yet in clusterMap; the receiver records the
            // sender and replaces its own invalid-ID map with the sender's.
            case Notification.HELLO:
                if (clusterMap.containsKey(sender)) {
                    return;
                } else {
                    uuid = pn.uuid;
                    clusterMap.put(sender, uuid);

                     
                    invalidUUIDMap = pn.invalidUUIDs;
                }
                break;
        }
    }

    public Serializable getCache() {
        return null;
    }

    public void memberJoined(Address member) {

        log.info("Member joined: " + member);

        // Each existing member broadcasts a HELLO so the newcomer learns their IDs; the local
        // scheduler is then refreshed.
        broadcastHelloNotification();
        refreshScheduler();
    }

    public void memberLeft(Address member) {
        log.info("Member left: " + member);

        // For example, when a member with ID "A" leaves, "A" moves from clusterMap into
        // invalidUUIDMap and isValidUUID("A") becomes false; an address that is not in clusterMap
        // adds nothing.
        Object removed = clusterMap.remove(member);
        if (removed != null)
            invalidUUIDMap.put(removed, member);

        refreshScheduler();
    }

    private void refreshScheduler() {
        scheduler.refresh0();
        log.info("Scheduler refreshed");
    }

    public static boolean isValidUUID(String uuid) {
        return !invalidUUIDMap.containsKey(uuid);
    }

    private static final class Notification implements Serializable {

        public static final int JOIN = 0;

        public static final int UPDATE = 1;

        public static final int HELLO = 2;

        Address sender;

        String uuid;

        int type;

        Map invalidUUIDs;

        Notification(Address sender, int type) {
            this.sender = sender;
            this.type = type;
            this.uuid = instanceUUID;
        }

        public String toString() {
            String s = null;

            switch (type) {
                case JOIN:
                    s = "Broadcast message JOIN\n  sender: ";
                    break;
                case UPDATE:
                    s = "Broadcast message UPDATE\n  sender: ";
                    break;
                case HELLO:
                    s = "Broadcast message HELLO\n  sender: ";
                    break;
                default: break;    
            }
            s += sender;
            s += "    uuid :" + uuid;
            return s;
        }
    }

    public static String getLocalUUID() {
        return instanceUUID;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
