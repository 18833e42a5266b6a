/*
 * Drives the form for editing one folder's publishing targets: a publish target, a preview target
 * and a separate images target for each. The factory builds a client from the fid request
 * parameter, wrapping a PublishingTargetEditor for that folder. updateState copies the posted
 * fields into the editor's edits. executeActions saves, cancels, switches between the parent's and
 * a local target, or test-publishes one target. updatePage copies the edits, the last test result
 * and a one-shot failure flag onto a fresh PublishingTargetPage.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.PublishingTargetEditor;
import com.lansadex.content.app.PublishingTargetEdits;
import com.lansadex.content.app.Session;
import com.lansadex.content.client.http.diagnostic.DiagnosticTestsUtil;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishingTargetClient extends EditorClient {
    private static final Log LOG = LogFactory.getLog(PublishingTargetClient.class);

    /**
     * Set when a save is blocked by a failing target test; updatePage copies it to the page and
     * clears it, so the error shows on one page only.
     */
    private boolean failed = false;

    private static final PublishingTargetClientFactory factory = new PublishingTargetClientFactory();

    PublishingTargetClient(Session session, String folderId) throws DataException, ContentSecurityException {
        super(new PublishingTargetEditor(session, folderId));
    }

    public static PublishingTargetPage getPublishingTargetPage(HttpServletRequest request, HttpServletResponse response) {
        return (PublishingTargetPage) PortalClient.getHttpPage(factory, request, response);
    }

    /**
     * Builds a new page each time rather than changing the old one; if the parent fails to fill
     * the common parts, false is returned and this.page keeps its previous value.
     */
    protected boolean updatePage() {
        PublishingTargetPage page = new PublishingTargetPage(this);

        if (!super.updatePage(page)) {
            LOG.error("PublishingTargetClient: failed parent updatePage()");
            return false;
        }

        PublishingTargetEditor theEditor = (PublishingTargetEditor) this.editor;
        PublishingTargetEdits edits = theEditor.getEdits();

        page.created = theEditor.editingNew();
        page.localTarget = theEditor.isLocalTarget();
        page.useFlat = edits.useFlat;
        // A DataException while reading the folder leaves the name empty; if the first getFolder
        // call throws, isRoot also keeps its default of false.
        try {
            page.isRoot = theEditor.getFolder().isRoot();
            page.folderName = theEditor.getFolder().getName();
        } catch (DataException e) {
            page.folderName = "";
        }
        page.publishSettings = edits.publishSettings;
        page.previewSettings = edits.previewSettings;
        page.publishImgSettings = edits.publishImgSettings;
        page.previewImgSettings = edits.previewImgSettings;
        page.publishTargetResult = theEditor.getPublishTargetTestResult();

        page.currentTab = edits.currentTab;
        page.failed = this.failed;
        // Cleared right after copying, so a later request with no failed test shows no error.
        this.failed = false;

        this.page = page;
        return true;
    }

    private boolean isFtp(String location) {
        return location != null && location.toLowerCase().startsWith("ftp://");
    }

    protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
        if (!super.updateState(request, response)) {
            return false;
        }

        // When wasEditing is false the edits are left untouched and the method still reports
        // success.
        if (!wasEditing) {
            return true;
        }

        PublishingTargetEdits edits = ((PublishingTargetEditor) editor).getEdits();

        // Each target's fields share a prefix, so these four calls read names such as
        // publishLocation, previewHttpPath, publishImgUsername and previewImgAnon from the same
        // form.
        updateSettings(request, "publish", edits.publishSettings);
        updateSettings(request, "preview", edits.previewSettings);
        updateSettings(request, "publishImg", edits.publishImgSettings);
        updateSettings(request, "previewImg", edits.previewImgSettings);

        edits.useFlat = HttpClient.getBooleanParameter(request, "flat");
        edits.currentTab = PortalClient.getStringParameter(request, "currentTab");
        ((PublishingTargetEditor) editor).updateEdits(edits);
        changed = HttpClient.getBooleanParameter(request, "changed");

        return true;
    }

    /**
     * Overwrites every field of one settings object from parameters named by type plus a suffix;
     * for type "preview" the transfer location comes from previewLocation and the anonymous flag
     * from previewAnon.
     */
    private void updateSettings(HttpServletRequest request, String type, PublishingTargetEdits.Settings settings) {
        settings.transferLocation = PortalClient.getStringParameter(request, type + "Location");
        settings.browserLocation = PortalClient.getStringParameter(request, type + "HttpPath");
        settings.ftpUser = PortalClient.getStringParameter(request, type + "Username");
        settings.ftpPassword = PortalClient.getStringParameter(request, type + "Password");
        settings.ftpAnonymous = HttpClient.getBooleanParameter(request, type + "Anon");
        settings.useSeparateImagesTarget = HttpClient.getBooleanParameter(request, type + "ImgSeparately");
    }

    /**
     * Action ids read from the request; executeActions also treats 0 as cancel, and any other id
     * goes to the parent class.
     */
    public static final int ACTION_CANCEL = 101;
    public static final int ACTION_FINISH = 102;
    public static final int ACTION_USE_PARENT_TARGET = 103;
    public static final int ACTION_USE_LOCAL_TARGET = 104;
    public static final int ACTION_TEST_PUBLISH_TARGET = 105;
    public static final int ACTION_TEST_PREVIEW_TARGET = 106;
    public static final int ACTION_TEST_PUBLISH_IMAGES_TARGET = 107;
    public static final int ACTION_TEST_PREVIEW_IMAGES_TARGET = 108;

    /**
     * Handles one action per request and returns true for each id it handles, even after a caught
     * exception. The exception is turned into a message for the page instead of being thrown: a
     * DataException shows its own text, anything else shows a general failure string and is
     * logged.
     */
    protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
        int actionId = HttpClient.getActionId(request);
        PublishingTargetEditor pte = (PublishingTargetEditor) this.editor;
        try {
            switch (actionId) {
                case ACTION_CANCEL:
                // An id of 0 cancels the same way, discarding the edits and closing.
                case 0:
                    ((PublishingTargetEditor) this.editor).cancelEdits();
                    changed = false;
                    close();
                    return true;
                case ACTION_FINISH:
                    // With the check on, targets are tested in a fixed order: publish, then
                    // preview, then the publish and preview images targets, each only when the
                    // matching publishSettings or previewSettings asks for a separate images
                    // target. The first failure stores its result, sets failed and returns before
                    // saveEdits, so nothing is saved and the form stays open. Each test replaces
                    // the stored result, so a failing preview test overwrites the publish test's
                    // success.
                    boolean doErrorCheck = HttpClient.getBooleanParameter(request, "errorcheck", true);
                    if (doErrorCheck) {
                        pte.setTestPublishTargetResult(testPublishTarget(false, false));
                        if (pte.getPublishTargetTestResult().fail) {
                            this.failed = true;
                            return true;
                        }
                        pte.setTestPublishTargetResult(testPublishTarget(true, false));
                        if (pte.getPublishTargetTestResult().fail) {
                            this.failed = true;
                            return true;
                        }
                        if (pte.getEdits().publishSettings.useSeparateImagesTarget) {
                            pte.setTestPublishTargetResult(testPublishTarget(false, true));
                            if (pte.getPublishTargetTestResult().fail) {
                                this.failed = true;
                                return true;
                            }
                        }
                        if (pte.getEdits().previewSettings.useSeparateImagesTarget) {
                            pte.setTestPublishTargetResult(testPublishTarget(true, true));
                            if (pte.getPublishTargetTestResult().fail) {
                                this.failed = true;
                                return true;
                            }
                        }
                    }
                    // Reached only when checking is off or every test that ran passed.
                    pte.saveEdits();
                    saved = true;
                    changed = false;
                    close();
                    return true;
                // Going back to the parent's target clears changed, while switching to a local
                // target sets it.
                case ACTION_USE_PARENT_TARGET:
                    ((PublishingTargetEditor) this.editor).useParentTarget();
                    changed = false;
                    return true;
                case ACTION_USE_LOCAL_TARGET:
                    ((PublishingTargetEditor) this.editor).useLocalTarget();
                    changed = true;
                    return true;
                // Single-target tests only store their result for the page; they neither set
                // failed nor save.
                case ACTION_TEST_PUBLISH_TARGET:
                    ((PublishingTargetEditor) this.editor).setTestPublishTargetResult(testPublishTarget(false, false));
                    return true;
                case ACTION_TEST_PREVIEW_TARGET:
                    ((PublishingTargetEditor) this.editor).setTestPublishTargetResult(testPublishTarget(true, false));
                    return true;
                case ACTION_TEST_PUBLISH_IMAGES_TARGET:
                    ((PublishingTargetEditor) this.editor).setTestPublishTargetResult(testPublishTarget(false, true));
                    return true;
                case ACTION_TEST_PREVIEW_IMAGES_TARGET:
                    ((PublishingTargetEditor) this.editor).setTestPublishTargetResult(testPublishTarget(true, true));
                    return true;
                default:
                    return super.executeActions(request, response);
            }
        } catch (DataException e) {
            this.message = e.getMessage();
            return true;
        } catch (Exception e) {
            this.message = StringResource.get("ContentTypeGeneralFailure");
            LOG.error(e.getMessage(), e);
            return true;
        }
    }

    /**
     * Test-publishes to one of four targets chosen by the two flags: (false, false) publish,
     * (true, false) preview, (false, true) publish images, (true, true) preview images. Exceptions
     * from the test publish are caught and returned as a result with fail set and a message from
     * StringResource.
     */
    private PublishingTargetEditor.PublishTargetTestResult testPublishTarget(boolean isPreview, boolean isImagesTarget) {
        PublishingTargetEditor.PublishTargetTestResult result = new PublishingTargetEditor.PublishTargetTestResult();
        result.isImage = isImagesTarget;
        result.isPreview = isPreview;

        PublishingTargetEdits edits = ((PublishingTargetEditor) this.editor).getEdits();

        String transferLocation = null;
        String browserLocation = null;
        String ftpUser = null;
        String ftpPassword = null;

        if (isPreview) {
            if (!isImagesTarget) {
                transferLocation = edits.previewSettings.transferLocation;
                browserLocation = edits.previewSettings.browserLocation;
                // With anonymous login the literal "anonymous" replaces both the user name and the
                // password, and the stored ones are ignored.
                boolean useAnonymousLogin = edits.previewSettings.ftpAnonymous;
                ftpUser = useAnonymousLogin ? "anonymous" : edits.previewSettings.ftpUser;
                ftpPassword = useAnonymousLogin ? "anonymous" : edits.previewSettings.ftpPassword;
            } else {
                transferLocation = edits.previewImgSettings.transferLocation;
                browserLocation = edits.previewImgSettings.browserLocation;
                boolean useAnonymousLogin = edits.previewImgSettings.ftpAnonymous;
                ftpUser = useAnonymousLogin ? "anonymous" : edits.previewImgSettings.ftpUser;
                ftpPassword = useAnonymousLogin ? "anonymous" : edits.previewImgSettings.ftpPassword;
            }
        } else {
            if (!isImagesTarget) {
                transferLocation = edits.publishSettings.transferLocation;
                browserLocation = edits.publishSettings.browserLocation;
                boolean useAnonymousLogin = edits.publishSettings.ftpAnonymous;
                ftpUser = useAnonymousLogin ? "anonymous" : edits.publishSettings.ftpUser;
                ftpPassword = useAnonymousLogin ? "anonymous" : edits.publishSettings.ftpPassword;
            } else {
                transferLocation = edits.publishImgSettings.transferLocation;
                browserLocation = edits.publishImgSettings.browserLocation;
                boolean useAnonymousLogin = edits.publishImgSettings.ftpAnonymous;
                ftpUser = useAnonymousLogin ? "anonymous" : edits.publishImgSettings.ftpUser;
                ftpPassword = useAnonymousLogin ? "anonymous" : edits.publishImgSettings.ftpPassword;
            }
        }

        // Any exception from the test publish marks the result failed, and the order of the catch
        // blocks picks the message.
        try {
            DiagnosticTestsUtil.publishToTargetAndVerify(ftpUser,
                    ftpPassword,
                    transferLocation,
                    browserLocation);

            if (!isImagesTarget) {
                result.message = isPreview ? StringResource.get("PublishingTargetsTestPreviewTargetSuccess") : StringResource.get("PublishingTargetsTestPublishTargetSuccess");
            } else {
                result.message = isPreview ? StringResource.get("PublishingTargetsTestImagesPreviewTargetSuccess") : StringResource.get("PublishingTargetsTestImagesPublishTargetSuccess");
            }
        } catch (BadDestinationException e) {
            result.fail = true;
            if (e.getCause() instanceof MalformedURLException) {
                result.message = StringResource.get("PublishingTargetsTestInvalidTransferUrl");
            } else if (isFtp(transferLocation)) {
                result.message = StringResource.get("PublishingTargetsTestFtpTransferFail");
            } else if (ContentSystem.isWindows()) {
                // Locations over 240 characters get the too-long message: a 241-character path
                // gives 241 + 15 = 256, which is above 255, while 240 gives exactly 255 and the
                // general message.
                if (transferLocation != null && transferLocation.length() + 15 > 255) {
                    result.message = StringResource.get("PublishingTargetsTestFileTransferFailTooLong");
                } else {
                    result.message = StringResource.get("PublishingTargetsTestFileTransferFail");
                }
            } else {
                result.message = StringResource.get("PublishingTargetsTestFileTransferFail");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException gets the same invalid-URL message as a malformed URL.
            result.fail = true;
            result.message = StringResource.get("PublishingTargetsTestInvalidTransferUrl");
        } catch (Exception e) {
            // Any other exception gets the browser-failure message.
            result.fail = true;
            result.message = StringResource.get("PublishingTargetsTestBrowserFail");
        }
        return result;
    }

    /**
     * Supplies pages and clients to the shared getHttpPage entry point; pages that carry only a
     * message come from createHttpPage.
     */
    protected static class PublishingTargetClientFactory extends PortalClientFactory {
        public HttpPage createHttpPage(String message) {
            return new PublishingTargetPage(message);
        }

        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            // The folder id comes from the fid parameter; without it no client is built and a
            // ContentRuntimeException is thrown, while an empty value is passed on to the editor.
            String folderId = request.getParameter("fid");
            if (folderId != null) {
                PublishingTargetClient client = new PublishingTargetClient(getSession(request, response), folderId);
                return client;
            } else {
                throw new ContentRuntimeException("PublishingTargetClient: Missing parameter - fid.");
            }
        }

        public boolean forceRefresh() {
            return true;
        }
    }
}
