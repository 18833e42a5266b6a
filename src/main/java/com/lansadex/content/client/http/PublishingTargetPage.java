/*
 * Holds what the publishing-target view shows: the folder's name and root flag, the four target
 * settings objects, the flat and local-target flags, the latest test result, the active tab and a
 * failure flag. PublishingTargetClient.updatePage fills the package-private fields directly from
 * the editor and its edits, and the getters only return them.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.PublishingTargetEditor;
import com.lansadex.content.app.PublishingTargetEdits;

public class PublishingTargetPage extends EditorPage {
    PublishingTargetPage(String message) {
        super(message);
    }

    PublishingTargetPage(PublishingTargetClient client) {
        super(client);
    }

    public boolean getFlat() {
        return this.useFlat;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isLocalTarget() {
        return localTarget;
    }

    public String getFolderName() {
        return folderName;
    }

    public PublishingTargetEdits.Settings getPublishSettings() {
        return publishSettings;
    }

    public PublishingTargetEdits.Settings getPreviewSettings() {
        return previewSettings;
    }

    public PublishingTargetEdits.Settings getPublishImgSettings() {
        return publishImgSettings;
    }

    public PublishingTargetEdits.Settings getPreviewImgSettings() {
        return previewImgSettings;
    }

    public PublishingTargetEditor.PublishTargetTestResult getPublishTargetTestResult() {
        return this.publishTargetResult;
    }

    public boolean showPreviewTab() {
        // Case-insensitive match, so "Preview" or "PREVIEW" selects the preview tab; null or any
        // other tab value gives false.
        return currentTab != null && currentTab.equalsIgnoreCase("preview");
    }

    public boolean isFailed() {
        // True only on the page built right after a save was blocked by a failing target test.
        return failed;
    }

    //local
    String folderName = "";
    boolean isRoot = false;
    /**
     * These stay null until the client copies the editor's settings in, so a page built from a
     * message alone keeps them null.
     */
    PublishingTargetEdits.Settings publishSettings = null;
    PublishingTargetEdits.Settings previewSettings = null;
    PublishingTargetEdits.Settings publishImgSettings = null;
    PublishingTargetEdits.Settings previewImgSettings = null;
    boolean useFlat = false;
    boolean localTarget = false;
    PublishingTargetEditor.PublishTargetTestResult publishTargetResult = null;
    String currentTab = null;
    boolean failed = false;
}
