/*
 * Lets an implementer store and report a JMX ObjectName for its configuration.
 */
package com.lansadex.content.configuration;

import javax.management.ObjectName;

public interface ConfigurationServiceDepender {
	void setConfigurationObjectName(ObjectName name);
	ObjectName getConfigurationObjectName();
}
