package com.lansadex.content.publish;

import java.util.Map;

/**
 * A interface to be used when generating file targets. It is assumed that the class
 * will known how to represent the file to the end user properly so the full path
 * for that end user will be returned.
 */
public interface LocatorGenerator {

    /**
     * Generate a string for the file specified that is appropriate for referring to that file in the cms.
     * This path is assumed to be accessable to the global publisher but it may be an internal exchange
     * string. (For example.)
     *
     * @param context the context of the abstractTarget creating the file.
     * @param file the file that a locator is being generated for.
     * @return returns the locator string for the file specified (null if the file is not found by the
     * implementing class or this class does not generate return any file locators or fot this locator, for
     * example, if this feature was off on the target and the locator generator is not generating return locators.
     */
    public Locator generateBrowseLocator(Object file, Map context);

    /**
     * Generate  string for the file specified that should be used by the global publisher to ftp the file
     * to the final target. For example that target may build the string as:
     *
     *    host:username@ftp://localhost/blahblah/img.dsf
     *
     * This is the driver that supports ftp-esque file transfers.
     *
     * @param context the context of the abstractTarget creating the file.
     * @param file the file that a locator is being generated for.
     * @return returns the locator string for the file specified. Returns null if this feature is not
     * implemented.
     */
    public Locator generateTransferLocator(Object file, Map context);


}
