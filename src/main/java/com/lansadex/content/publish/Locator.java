package com.lansadex.content.publish;

/**
 * A locator is a browser resolvable, network neutral string. These are used to generate actual urls.
 * This consists of the base url, the host specific string.
 */
public interface Locator {

    /**
     * Returns the browser resolvable string from which actual URLs are built.
     */
    public String getLocatorString();

}
