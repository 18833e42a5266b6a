/*
 * Supplies the Hablador targeted contexts that TargetedPublisher asks for. There is one overload
 * each for a publishable item with an optional alternate template, for a folder and for a property
 * reference. Each overload wraps this publisher and the target root in a new
 * HabladorTargetedContext, which works out the transfer and location URLs for that kind of object.
 */
package com.lansadex.content.publish.hps;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.publish.base.PublishingContext;
import com.lansadex.content.publish.base.TargetedContext;
import com.lansadex.content.publish.base.TargetedPublisher;
import com.lansadex.content.publish.base.TargetedRoot;
import com.lansadex.content.publish.hps.impl.HabladorTargetedContext;

public class HabladorPublisher extends TargetedPublisher {

    public HabladorPublisher(PublishingContext publishingContext) throws ContentException {
        super(publishingContext);
    }

    /**
     * altTemplate is passed through unchanged, and the context hands it to the URL generator
     * together with the item.
     */
    public TargetedContext createTargetedContext(TargetedRoot targetedRoot, Publishable item, Template altTemplate) throws ContentException {
        return new HabladorTargetedContext(this, targetedRoot, item, altTemplate);
    }

    public TargetedContext createTargetedContext(TargetedRoot targetedRoot, Folder folder) throws ContentException {
        return new HabladorTargetedContext(this, targetedRoot, folder);
    }

    public TargetedContext createTargetedContext(TargetedRoot targetedRoot, PropertyReference property) throws ContentException {
        return new HabladorTargetedContext(this, targetedRoot, property);
    }

}
