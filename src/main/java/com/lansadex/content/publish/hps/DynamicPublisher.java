/*
 * Publishes a page into memory instead of to a target: the rendered page source is handed to the
 * shared DynamicPublishingContext, and no item properties are collected.
 */
package com.lansadex.content.publish.hps;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.publish.base.PublishingContext;
import com.lansadex.content.publish.base.TargetedContent;
import com.lansadex.content.publish.hps.impl.DynamicPublishingContext;

public class DynamicPublisher extends HabladorPublisher {

    public DynamicPublisher(PublishingContext publishingContext) throws ContentException {
        super(publishingContext);
    }

    protected void transferPage(TargetedContent targetedContent, String pageSource) throws ContentException {        
        // Requires the publisher to have been built with a DynamicPublishingContext, because any
        // other context makes this cast throw; each call replaces the previously stored output.
        DynamicPublishingContext dynamicContext = (DynamicPublishingContext) publishingContext;
        dynamicContext.setOutput(pageSource);
    }
    
    protected void collectProperties(ContentItem item) throws ContentException {
        // no properties needed
    }

}
