package com.lansadex.util.image;

/**
 * This interface describes a general extensible image-info interface.
 * Implementations must provide getWidth() and getHeight() methods.
 */
public interface ImageInfo
{
	/**
	 * Returns image width, in pixels.
	 */
	int getWidth();
	/**
	 * Returns image height, in pixels.
	 */
	int getHeight();
}
