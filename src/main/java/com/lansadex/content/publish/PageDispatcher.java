package com.lansadex.content.publish;

import java.util.Map;

/** Provides a mechanism for generating some rendered output for a given URL within the context of the content server.*/
public interface PageDispatcher
{
    /** Dispatches the page for the given URL, using the given parameters. */
    public void dispatchPage(String url, Map parameters);

}
