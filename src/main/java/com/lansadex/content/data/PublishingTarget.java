/*
 * Describes a per-folder publishing destination that can save or delete itself and holds four
 * separate Detail records: publish, preview, and an image variant of each. A Detail carries a
 * target location, a browser location, a username and password, and flags for anonymous access and
 * a separate image target. Targets are Serializable, and equals, hashCode and toString are
 * redeclared in the contract.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.io.Serializable;

public interface PublishingTarget extends Serializable {
    boolean equals(Object other);

    int hashCode();

    void save() throws DataException;

    void delete() throws DataException;

    PublishingTarget.Detail getPublishDetail();

    PublishingTarget.Detail getPreviewDetail();

    PublishingTarget.Detail getPublishImgDetail();

    PublishingTarget.Detail getPreviewImgDetail();

    Folder getFolder();

    void setFolder(Folder folder);

    String getPublisher();

    void setPublisher(String publisher);

    boolean useFlat();

    void useFlat(boolean flat);

    /**
     * Takes six positional strings in one call; the implementation decides which field each one
     * fills.
     */
    void setTargetValues(String value1, String value2, String value3, String value4, String value5, String value6);

    String toString();

    public interface Detail extends Serializable {
        String getTargetLocation();

        void setTargetLocation(String targetLocation);

        String getBrowserLocation();

        void setBrowserLocation(String browserLocation);

        String getUsername();

        void setUsername(String username);

        String getPassword();

        void setPassword(String password);

        boolean useAnonymous();

        void useAnonymous(boolean anonymous);

        boolean useSeparateImageTarget();

        void useSeparateImageTarget(boolean separateImageTarget);

        boolean isEmpty();
    }
}
