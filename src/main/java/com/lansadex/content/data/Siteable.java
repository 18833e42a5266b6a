/*
 * Exposes the Site an object belongs to; ScheduleItem and Template both extend it.
 */
package com.lansadex.content.data;

public interface Siteable {
    Site getSite();
}
