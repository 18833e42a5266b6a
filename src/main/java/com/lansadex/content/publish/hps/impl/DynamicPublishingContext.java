/*
 * Publishing context that captures a page as a string instead of writing it out. DynamicPublisher
 * stores the rendered source here through setOutput, and callers read it back with getOutput once
 * publishing is done.
 */
package com.lansadex.content.publish.hps.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.publish.PublisherHeaderFooter;
import com.lansadex.content.publish.base.PublishingContext;
import com.lansadex.content.publish.base.TargetedPublisher;

import java.io.PrintStream;

public class DynamicPublishingContext extends PublishingContext {

    /**
     * Holds the last page source that was set, and stays null until a page has been transferred.
     */
    private String output;
    
    public DynamicPublishingContext(Publisher publisher, Publishable item,
            PrintStream printStream, String query,
            PublisherHeaderFooter publisherHeaderFooter) throws ContentException {
        super(publisher, item, printStream, query, publisherHeaderFooter, false);
    }

    /**
     * The phase argument is ignored, so every lookup returns whatever is registered under the key
     * "dynamic".
     */
    public TargetedPublisher lookupTargetedPublisher(String phase) {
        return (TargetedPublisher) targetedPublishers.get("dynamic");
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

}
