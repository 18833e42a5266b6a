/*
 * Carries the values a publish-to-directory view reads: a publish name, folder id and name
 * strings, a summary, progress-bar markup, two flags and the list of folders already published to.
 * The fields are package-private, so classes in this package fill them in, and the public getters
 * hand them to the view as they are.
 */
package com.lansadex.content.client.http;

import java.util.List;

public class PublishToDirectoryPage extends PortalPage {

    public boolean getDisplayResults() {
        return displayResults;
    }

    public boolean isAlreadyPublished() {
        // True only for a non-null, non-empty list, so a null list and an empty one both count as
        // not yet published.
        return alreadyPublishedfolderNames != null && alreadyPublishedfolderNames.size() > 0;
    }

    public List getFolderNames() {
        return alreadyPublishedfolderNames;
    }

    public boolean getUseDefaults() {
        return useDefaults;
    }

    public String getAlreadyPublishedFolderIds() {
        return alreadyPublishedFolderIds;
    }

    public String getSelectedFolderIds() {
        return selectedFolderIds;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getPTFolderIDsList() {
        return ptFolderIDsList;
    }

    public String getPTFolderName() {
        return ptFolderNames;
    }

    public String getPublishSummary() {
        return publishSummary;
    }

    public String getProgressBarHTML() {
        return progressBarHTML;
    }

    //local
    List alreadyPublishedfolderNames = null;
    String publishName = "";
    String ptFolderIDsList = "";
    String ptFolderNames = "";
    String alreadyPublishedFolderIds = "";
    String selectedFolderIds = "";
    String publishSummary = "";
    boolean displayResults = false;
    boolean useDefaults = true;
    /**
     * Unlike the other strings this starts as null, not empty, so a reader must check for null.
     */
    String progressBarHTML = null;

    PublishToDirectoryPage(String message) {
        super(message);
    }

    PublishToDirectoryPage(PublishToDirectoryClient client) {
        super(client);
    }
}
