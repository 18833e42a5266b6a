/*
 * Access levels in which each step adds one bit to the level below (0, 1, 3, 7, 15), so every
 * higher level contains the lower levels' bits.
 */
package com.lansadex.content.util.portal;

public final class PT_ACCESS_LEVELS
{
    static public final int PT_ACCESS_LEVEL_NONE = 0;
    static public final int PT_ACCESS_LEVEL_READ = 1;
    static public final int PT_ACCESS_LEVEL_SELECT = 3;
    static public final int PT_ACCESS_LEVEL_EDIT = 7;
    static public final int PT_ACCESS_LEVEL_ADMIN = 15;
}
