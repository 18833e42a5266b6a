/*
 * Exposes the cluster settings as static getters, each read once from ContentSystem properties
 * when the class is first loaded, with a default where one is given. The enabled flag decides
 * whether the three protocol property strings (startup, notification bus, proxy) are mandatory:
 * when clustering is on, their getters throw instead of returning an empty value. Timeout and
 * limit getters just return the loaded numbers, and no range checks are applied.
 */
package com.lansadex.content.util.cluster;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;

public class ClusterConfig {
    /**
     * Fixed at class initialisation, so changing Cluster.Enabled later has no effect on this class
     * or on the checks in the getters below.
     */
    private static final boolean ENABLED = ContentSystem.getBoolProperty("Cluster.Enabled", false);

    private static final String STARTUP_PROPERTIES_KEY = "Cluster.Startup.Properties";
    /**
     * Trimmed so that a value made only of spaces counts as missing in getStartupProperties, just
     * like an absent property.
     */
    private static final String STARTUP_PROPERTIES = ContentSystem.getProperty(STARTUP_PROPERTIES_KEY, "").trim();
    /**
     * The default is used only when the property is absent; no getter checks that these numbers
     * are positive.
     */
    private static final long STARTUP_MEMBERSHIP_TIMEOUT = ContentSystem.getLongProperty("Cluster.Startup.MembershipTimeout", 10000);
    private static final long STARTUP_MERGE_TIMEOUT = ContentSystem.getLongProperty("Cluster.Startup.MergeTimeout", 4000);
    private static final long STARTUP_COORDINATOR_TIMEOUT = ContentSystem.getLongProperty("Cluster.Startup.CoordinatorTimeout", 20000);
    private static final long STARTUP_FINISH_TIMEOUT = ContentSystem.getLongProperty("Cluster.Startup.FinishTimeout", 4000);

    private static final String NOTIFICATION_BUS_PROPERTIES_KEY = "Cluster.NotificationBus.Properties";
    private static final String NOTIFICATION_BUS_PROPERTIES = ContentSystem.getProperty(NOTIFICATION_BUS_PROPERTIES_KEY, "").trim();

    private static final String PROXY_PROPERTIES_KEY = "Cluster.Proxy.Properties";
    private static final String PROXY_PROPERTIES = ContentSystem.getProperty(PROXY_PROPERTIES_KEY, "").trim();
    private static final long PROXY_MEMBERSHIP_TIMEOUT = ContentSystem.getLongProperty("Cluster.Proxy.MembershipTimeout", 10000);
    private static final long PROXY_DEFAULT_CLIENT_TIMEOUT = ContentSystem.getLongProperty("Cluster.Proxy.DefaultClientTimeout", 20000);
    private static final int PROXY_FAILURE_LIMIT = ContentSystem.getIntProperty("Cluster.Proxy.FailureLimit", 4);

    public static boolean isEnabled() {
        return ENABLED;
    }
    public static String getStartupProperties() {
        // The check is lazy and only applies when enabled: with Cluster.Enabled=false and no
        // startup property, this returns "" rather than throwing.
        if (isEnabled() && STARTUP_PROPERTIES.length() == 0)
            throw new ContentRuntimeException("Missing configuration property: " + STARTUP_PROPERTIES_KEY);
        return STARTUP_PROPERTIES;
    }
    public static long getStartupMembershipTimeout() {
        return STARTUP_MEMBERSHIP_TIMEOUT;
    }
    public static long getStartupMergeTimeout() {
        return STARTUP_MERGE_TIMEOUT;
    }
    public static long getStartupCoordinatorTimeout() {
        return STARTUP_COORDINATOR_TIMEOUT;
    }
    public static long getStartupFinishTimeout() {
        return STARTUP_FINISH_TIMEOUT;
    }
    public static String getNotificationBusProperties() {
        // Same rule as getStartupProperties: the notification bus string is required only when
        // clustering is enabled.
        if (isEnabled() && NOTIFICATION_BUS_PROPERTIES.length() == 0)
            throw new ContentRuntimeException("Missing configuration property: " + NOTIFICATION_BUS_PROPERTIES_KEY);
        return NOTIFICATION_BUS_PROPERTIES;
    }
    public static String getProxyProperties() {
        // Same rule again for the proxy string, which is required only when clustering is enabled.
        if (isEnabled() && PROXY_PROPERTIES.length() == 0)
            throw new ContentRuntimeException("Missing configuration property: " + PROXY_PROPERTIES_KEY);
        return PROXY_PROPERTIES;
    }
    public static long getProxyMembershipTimeout() {
        return PROXY_MEMBERSHIP_TIMEOUT;
    }
    public static long getProxyDefaultClientTimeout() {
        return PROXY_DEFAULT_CLIENT_TIMEOUT;
    }
    public static int getProxyFailureLimit() {
        return PROXY_FAILURE_LIMIT;
    }
}
