package com.lansadex.content.app;

import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

/**
 * Edits the publishing target of a folder. A folder either has its own
 * (local) target or uses the one it inherits from its containers; the root
 * always has its own. The target is kept as a keyed attribute of the folder,
 * so the editor holds the edit lock on the folder.
 */
public class PublishingTargetEditor extends Editor {

	/**
	 * The outcome of testing one target.
	 */
	public static class PublishTargetTestResult {
		public boolean fail;
		public boolean isImage;
		public boolean isPreview;
		public String message;
	}

	private final Folder folder;
	/**
	 * Field initializers run after super(session), so getSite() is called only once the Editor is
	 * constructed.
	 */
	private final PublishingTargetToolbox toolbox = getSite().getPublishingTargetToolbox();
	/** The folder's own target; null while the folder inherits its target. */
	private PublishingTarget target;
	private PublishingTargetEdits edits;
	private PublishTargetTestResult testResult;

	public PublishingTargetEditor(Session session, String folderId)
		throws DataException, ContentSecurityException {
		super(session);
		folder = (Folder) getUniqueObject(folderId);
		// Permission is checked before the edit lock is taken.
		session.getUser().checkPermission(folder, Permission.PUBLISH_FOLDERS);
		data = folder;
		// A folder that is already locked still opens. The editor records REASON_INUSE and the
		// lock's message instead of failing.
		try {
			folder.edit();
		} catch (DataLockedException e) {
			reasonCode = REASON_INUSE;
			reasonMessage = e.getMessage();
		}
		target = toolbox.getPublishingTarget(folder);
		// The root never inherits, so it gets a target of its own even when none is stored yet.
		if (target == null && folder.isRoot()) {
			target = toolbox.createPublishingTarget(folder);
		}
		initializeEdits();
	}

	private void initializeEdits() throws DataException {
		// While the folder inherits, the edits show the inherited target's values. When no target
		// is found at all, they show the values of a target made for the folder.
		PublishingTarget source = (target != null) ? target : toolbox.findPublishingTarget(folder);
		if (source == null) {
			source = toolbox.createPublishingTarget(folder);
		}
		// The current tab is carried over, so cancelEdits and useParentTarget leave the user on
		// the same tab.
		String tab = (edits == null) ? null : edits.currentTab;
		edits = new PublishingTargetEdits();
		edits.currentTab = tab;
		edits.useFlat = source.useFlat();
		copy(source.getPublishDetail(), edits.publishSettings);
		copy(source.getPreviewDetail(), edits.previewSettings);
		copy(source.getPublishImgDetail(), edits.publishImgSettings);
		copy(source.getPreviewImgDetail(), edits.previewImgSettings);
	}

	private static void copy(PublishingTarget.Detail detail, PublishingTargetEdits.Settings settings) {
		settings.transferLocation = detail.getTargetLocation();
		settings.browserLocation = detail.getBrowserLocation();
		settings.ftpUser = detail.getUsername();
		settings.ftpPassword = detail.getPassword();
		settings.ftpAnonymous = detail.useAnonymous();
		settings.useSeparateImagesTarget = detail.useSeparateImageTarget();
	}

	private static void copy(PublishingTargetEdits.Settings settings, PublishingTarget.Detail detail) {
		detail.setTargetLocation(settings.transferLocation);
		detail.setBrowserLocation(settings.browserLocation);
		detail.setUsername(settings.ftpUser);
		detail.setPassword(settings.ftpPassword);
		detail.useAnonymous(settings.ftpAnonymous);
		detail.useSeparateImageTarget(settings.useSeparateImagesTarget);
	}

	public synchronized Folder getFolder() {
		return folder;
	}

	/**
	 * Returns the edits themselves, not a copy.
	 */
	public synchronized PublishingTargetEdits getEdits() {
		return edits;
	}

	public synchronized void updateEdits(PublishingTargetEdits edits) {
		// The object is kept as given, not copied.
		this.edits = edits;
	}

	/**
	 * Discards the edits and reloads them from the target.
	 */
	public synchronized void cancelEdits() throws DataException {
		initializeEdits();
	}

	/**
	 * Stores the edits as the folder's own target. Nothing is stored while
	 * the folder uses its inherited target.
	 */
	public synchronized void saveEdits() throws DataException {
		if (target == null) {
			return;
		}
		// Edits are stored only while the editor holds the folder's edit lock.
		confirmEditing();
		target.useFlat(edits.useFlat);
		copy(edits.publishSettings, target.getPublishDetail());
		copy(edits.previewSettings, target.getPreviewDetail());
		copy(edits.publishImgSettings, target.getPublishImgDetail());
		copy(edits.previewImgSettings, target.getPreviewImgDetail());
		// The target lives in a keyed attribute of the folder, so the edits take effect only when
		// the attribute is set and the folder is saved.
		folder.setKeyedAttribute(AttributeKeys.PUBLISHING_TARGET, target);
		folder.save();
	}

	public synchronized boolean isLocalTarget() {
		return target != null;
	}

	/**
	 * Removes the folder's own target at once, so that it inherits its
	 * container's. The root keeps its own.
	 */
	public synchronized void useParentTarget() throws DataException {
		if (target == null || folder.isRoot()) {
			return;
		}
		confirmEditing();
		// The attribute is missing when the local target was made but never saved (by
		// useLocalTarget or for the root). In that case the folder is not saved.
		if (folder.hasKeyedAttribute(AttributeKeys.PUBLISHING_TARGET)) {
			folder.removeKeyedAttribute(AttributeKeys.PUBLISHING_TARGET);
			folder.save();
		}
		target = null;
		// Unsaved edits are discarded and replaced by the inherited target's values.
		initializeEdits();
	}

	/**
	 * Gives the folder a target of its own, starting from the current
	 * edits; saveEdits stores it.
	 */
	public synchronized void useLocalTarget() throws DataException {
		if (target == null) {
			// The target is neither saved nor reloaded here. The current edits become its values
			// when saveEdits runs.
			target = toolbox.createPublishingTarget(folder);
		}
	}

	public synchronized PublishTargetTestResult getPublishTargetTestResult() {
		return testResult;
	}

	public synchronized void setTestPublishTargetResult(PublishTargetTestResult result) {
		testResult = result;
	}
}
