/*
 * Callback interface whose one method receives the ClusterProxyManager involved.
 */
package com.lansadex.content.util.cluster;

public interface ClusterMembershipListener {
    public void membershipChanged(ClusterProxyManager manager);
}
