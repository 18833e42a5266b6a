/*
 * Forwards to MX4J's StandardMBeanProxy so callers obtain MBean proxies through this package's own
 * class.
 */
package com.lansadex.content.management;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class StandardMBeanProxy
{
	public static Object create( Class mbeanInterface, MBeanServer server, ObjectName mbeanObjectName )
	{
		return mx4j.util.StandardMBeanProxy.create( mbeanInterface, server, mbeanObjectName );
	}
}
