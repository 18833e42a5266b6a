/*
 * Gets, finds or creates the publishing target attached to a folder; each method takes a Folder
 * and may throw DataException.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface PublishingTargetToolbox {
    PublishingTarget getPublishingTarget(Folder folder) throws DataException;

    PublishingTarget findPublishingTarget(Folder folder) throws DataException;

    PublishingTarget createPublishingTarget(Folder folder) throws DataException;
}
