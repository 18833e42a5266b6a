/*
 * Gives the scheduler package lazy, cached access to the data-access Site whose name is the fully
 * qualified name of the Scheduler class; initialize does nothing.
 */
package com.lansadex.content.publish.mbeans.schedule;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Site;

class Context {

    public static void initialize() {
    }

    public static Site getSite() {
        try {
            // The Site is fetched once and kept in the static field, so later calls return the
            // cached value; any failure is rethrown as ContentRuntimeException.
            if (site == null) {
                site = DataAccess.getApi(new Object()).getSite((schedulerClass == null ? (schedulerClass = classForName("com.lansadex.content.publish.mbeans.schedule.Scheduler")) : schedulerClass).getName());
            }
            return site;
        } catch (Exception e) {
            throw new ContentRuntimeException((contextClass == null ? (contextClass = classForName("com.lansadex.content.publish.mbeans.schedule.Context")) : contextClass).getClass().getName() + ".Context(): Failure getting data access Site", e);
        }
    }

    private static Site site = null;

    static Class schedulerClass;

    static Class contextClass;

    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, so the static lookups above need
     * no checked handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
