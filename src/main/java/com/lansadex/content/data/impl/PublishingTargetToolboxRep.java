package com.lansadex.content.data.impl;

import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.error.DataException;

/**
 * A folder's publishing target is kept as its PUBLISHING_TARGET keyed attribute.
 */
class PublishingTargetToolboxRep extends AbstractToolboxRep implements PublishingTargetToolbox {

    public PublishingTargetToolboxRep(RdbiSiteRep site) {
        super(site);
    }

    protected void doClassInitialization() {}

    protected void doClassUpgrade() {}

    protected void doInstanceInitialization() {}

    /**
     * Returns the folder's own target, or null when it has none.
     */
    public PublishingTarget getPublishingTarget(Folder folder) throws DataException {
        PublishingTarget target = (PublishingTarget) folder.getKeyedAttribute(AttributeKeys.PUBLISHING_TARGET);
        if (target != null) {
            // the folder is not stored with the target
            target.setFolder(folder);
        }
        return target;
    }

    /**
     * Returns the target of the folder or of its nearest container that has one, or null.
     */
    public PublishingTarget findPublishingTarget(Folder folder) throws DataException {
        // The owner is the folder itself or its nearest container that holds the attribute.
        Folder owner = (Folder) folder.getInheritedKeyedAttributeOwner(AttributeKeys.PUBLISHING_TARGET);
        // The owner's own target is returned, bound to the owner and not to the folder asked for.
        return (owner == null) ? null : getPublishingTarget(owner);
    }

    /**
     * Returns a new target for the folder; save() stores it.
     */
    public PublishingTarget createPublishingTarget(Folder folder) {
        // Nothing is stored, and the folder's attribute is unchanged, until save().
        return new RdbiPublishingTarget(folder);
    }
}
