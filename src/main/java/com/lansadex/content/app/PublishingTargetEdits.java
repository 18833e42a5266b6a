package com.lansadex.content.app;

/**
 * PublishingTargetEdits holds the editable settings of a folder's
 * publishing target: one group for each of publish, preview and their
 * image targets.
 */
public class PublishingTargetEdits {

	/**
	 * Every group starts with empty strings rather than null, so a new edits object can be read
	 * field by field at once.
	 */
	public Settings publishSettings = new Settings();
	public Settings previewSettings = new Settings();
	public Settings publishImgSettings = new Settings();
	public Settings previewImgSettings = new Settings();
	public boolean useFlat;

	/**
	 * The tab the user last showed ("preview" or the publish tab).
	 */
	public String currentTab;

	/**
	 * Locations and log-on of one target.
	 */
	public static class Settings {
		public String transferLocation = "";
		public String browserLocation = "";
		public String ftpUser = "";
		public String ftpPassword = "";
		public boolean ftpAnonymous;
		public boolean useSeparateImagesTarget;
	}
}
