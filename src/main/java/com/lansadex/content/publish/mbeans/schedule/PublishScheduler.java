/*
 * Package-private alias of the scheduler MBean interface, adding no methods.
 */
package com.lansadex.content.publish.mbeans.schedule;

interface PublishScheduler extends PublishSchedulerImplMBean {
}
