/*
 * Carries the quick links to list, as three parallel lists filled by RemoveQuickLinksClient, plus
 * whether the removal was saved.
 */
package com.lansadex.content.client.http;

import java.util.ArrayList;
import java.util.List;

public class RemoveQuickLinksPage extends PortalPage {

    RemoveQuickLinksPage(String message) {
        super(message);
    }

    public List getQuickLinkUUIDs() {
        return quickLinkUUIDs;
    }

    public List getQuickLinkNames() {
        return quickLinkNames;
    }

    public List getQuickLinkTypes() {
        return quickLinkTypes;
    }

    public boolean wasSaved() {
        return saved;
    }

    /**
     * These start empty, so a page built from a message alone has empty lists rather than null.
     */
    ArrayList quickLinkUUIDs = new ArrayList();
    ArrayList quickLinkNames = new ArrayList();
    ArrayList quickLinkTypes = new ArrayList();
    boolean saved = false;

}
