/*
 * Computes, for one published object, the two URLs the targeted publisher needs: transferUrl under
 * the target's transfer root and locationUrl under its location root. Each constructor resolves
 * the same content root and object against both roots, so the two results differ only in the base
 * URL given to the generator. getUrlGenerator picks the path layout from the target root's flat
 * setting and builds a new UrlGenerator on each call, reusing one of two static path generators.
 */
package com.lansadex.content.publish.hps.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.publish.base.FolderPathGenerator;
import com.lansadex.content.publish.base.PathGenerator;
import com.lansadex.content.publish.base.PropertyReference;
import com.lansadex.content.publish.base.SimplePathGenerator;
import com.lansadex.content.publish.base.TargetedContext;
import com.lansadex.content.publish.base.TargetedPublisher;
import com.lansadex.content.publish.base.TargetedRoot;
import com.lansadex.content.publish.base.UrlGenerator;

import java.net.URL;

public class HabladorTargetedContext extends TargetedContext {

    public HabladorTargetedContext(TargetedPublisher targetedPublisher,
            TargetedRoot targetedRoot, Publishable item, Template altTemplate) {
        super(targetedPublisher, targetedRoot);
        Folderable roundRoot = targetedRoot.getContentRoot();
        // getUrlGenerator reads targetedRoot, which the super constructor has just set, so these
        // lines must stay after the super call.
        transferUrl = getUrlGenerator(targetedRoot.getTransferRoot()).generateUrl(roundRoot, item, altTemplate);
        locationUrl = getUrlGenerator(targetedRoot.getLocationRoot()).generateUrl(roundRoot, item, altTemplate);
    }

    public HabladorTargetedContext(TargetedPublisher targetedPublisher,
            TargetedRoot targetedRoot, Folder folder) {
        super(targetedPublisher, targetedRoot);
        Folderable roundRoot = targetedRoot.getContentRoot();
        transferUrl = getUrlGenerator(targetedRoot.getTransferRoot()).generateUrl(roundRoot, folder);
        locationUrl = getUrlGenerator(targetedRoot.getLocationRoot()).generateUrl(roundRoot, folder);
    }

    public HabladorTargetedContext(TargetedPublisher targetedPublisher,
            TargetedRoot targetedRoot, PropertyReference property) {
        super(targetedPublisher, targetedRoot);
        Folderable roundRoot = targetedRoot.getContentRoot();
        ContentItem contentItem = property.getContentItem();
        // A property reference is resolved to its owning item plus the property's index, and both
        // values are passed to the generator.
        int propertyIndex = property.getPropertyIndex();
        transferUrl = getUrlGenerator(targetedRoot.getTransferRoot()).generateUrl(roundRoot, contentItem, propertyIndex);
        locationUrl = getUrlGenerator(targetedRoot.getLocationRoot()).generateUrl(roundRoot, contentItem, propertyIndex);
    }
   
    private UrlGenerator getUrlGenerator(URL root) {
        // A flat root uses SimplePathGenerator and any other root uses FolderPathGenerator; the
        // choice depends only on the root, not on the object being published.
        PathGenerator pathGenerator = targetedRoot.isFlat()
                ? flatPathGenerator : treePathGenerator;
        return new UrlGenerator(root, pathGenerator);
    }

    // Shared path generators for flat and folder-tree layouts.
    private static final PathGenerator flatPathGenerator = new SimplePathGenerator();
    private static final PathGenerator treePathGenerator = new FolderPathGenerator();

}
