/*
 * Gives the configuration MBean interface a second name and adds no members; ConfigurationImpl
 * implements both types.
 */
package com.lansadex.content.mbeans.configuration;

public interface Configuration extends ConfigurationImplMBean {

}
