/*
 * An empty package-private class with no members or behaviour.
 */
package com.lansadex.content.util.cluster;

class ClusterStartup$1
{
}
