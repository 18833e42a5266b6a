package com.lansadex.util.image;

import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSource;
import com.lansadex.util.FileSink;
import com.lansadex.util.FileSource;
import com.lansadex.util.file.TempFile;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.media.jai.JAI;

/**
 * Java utility class that provides image utility methods.
 * 
 * Static methods are provided to obtain a general ImageInfo holder object from following input parameters:
 * 	 - com.lansadex.util.DataSource full contents [memory or disk based stream];
 *   - com.lansadex.util.file.TempFile reference;
 *   - java.io.File reference.
 * 
 * Method may return null in following circumstances:
 *   - supplied a null-reference input stream or input file, or an empty name;
 *   - image parsing failed for 1-or-another reason;
 * 	 - any other run-time exception.
 */
public class ImageUtilities
{
	/**
	 * The main nested class that implements ImageInfo interface.
	 */
	public static class ImageInfoImpl implements ImageInfo
	{
		public ImageInfoImpl(int w, int h)
		{
			width = w;
			height = h;
		}

		public ImageInfoImpl()
		{
			this(0, 0);
		}

		public int getWidth() { return width; }
		public int getHeight() { return height; }

		int width = 0;
		int height = 0;
	}

	/**
	 * This method returns content image object.
	 * Parameters:
	 *   DataSource imageBytes: an input stream that contains image.
	 *     In case of DataSource being a TempFile or FileSource instance, its file is passed on "as is".
	 *       In all other cases, a temporary disk file is created to hold the image bytes.
	 *   String contentType: the image file name; must not be null or empty.
	 * Return values:
	 *   null: supplied null-reference input stream or input file; image parsing failed for 1-or-another reason; any other run-time exception.
	 *   not-null image info object: call accessor methods getWidth()/getHeight() to obtain image parameters.
	 *   
	 * Note: image creator is responsible for closing supplied stream imageBytes.
	 */
	public static ImageInfo getImageInfo(DataSource imageBytes, String contentType)
	{
		// A TempFile or FileSource is parsed from its own file, so this path never copies bytes
		// and never deletes the file; these checks also come before the null check, since
		// instanceof is false for null.
		if (imageBytes instanceof TempFile) {
			return getImageInfo(((TempFile)imageBytes).getFile(), contentType);
		}

		else if (imageBytes instanceof FileSource) {
			return getImageInfo(((FileSource)imageBytes).getFile(), contentType);
		}

		// check args:
		else if (imageBytes == null || contentType == null || contentType.length() == 0) {
			return null;
		}

		// else create temp file used to hold image bytes, and parse it later:
		else {
			try {
				// The temp file gets a "gii" prefix and the default ".tmp" suffix in the system
				// temp directory; the content type is not used to name it.
				File tf = File.createTempFile("gii", null, null);
				try {
					DataBytes.copy(imageBytes, new FileSink(tf));
					// The finally block deletes the copy after parsing, whether it succeeds or
					// throws, so the file only lives for this one call.
					return getImageInfo(tf, contentType);			// pass resulted file to internal method
				}
				finally {
					// clear temporary storage:
					tf.delete();
				}
			}
			catch (IOException x) {
				// Failure to create or fill the temp file yields null, the same as a parse
				// failure.
				return null;
			}
		}
	}

	/**
	 * This method returns content image object.
	 * Other parameter description, see getImageInfo(DataSource, String) method.
	 */
	public static ImageInfo getImageInfo(TempFile imageBytes, String contentType)
	{
		// A null TempFile gives null here instead of a NullPointerException from getFile().
		return (imageBytes != null) ? getImageInfo(imageBytes.getFile() , contentType) : null;
	}

	/**
	 * This method returns content image object.
	 * Other parameter description, see getImageInfo(DataSource, String) method.
	 */
	public static ImageInfo getImageInfo(File imageBytes, String contentType)
	{
		// verify supplied arguments:
		if (imageBytes == null || imageBytes.length() <= 1L || contentType == null || contentType.length() == 0) {
			// Files of 0 or 1 bytes are rejected before decoding, and so is a missing file,
			// because File.length() returns 0 for it. contentType is checked but never used in the
			// decoding.
			return null;
		}

		// get image info:
		FileSeekableStream fss = null;
		try {
	        // decode the image file:
	        fss = new FileSeekableStream(imageBytes);
	        RenderedImage rImage = JAI.create("stream", fss);
			// Width and height are read from the decoded image; an unsupported or corrupt format
			// throws and ends up in the catch below.
			return new ImageInfoImpl(rImage.getWidth(), rImage.getHeight());
		}
		catch (Throwable x) {
			// Throwable is caught, so errors from the JAI codecs also become null and never reach
			// the caller.
			return null;
		}
		finally {
			if (fss != null) {
				try { fss.close(); } catch (IOException x) { }
			}
		}
	}

	/**
	 * Command-line tester method.
	 * Accepts 1 parameter: the image file name.
	 */
	public static void main(String[] args)
	{
		// check params; get image file name param:
		if (args.length < 1) {
			System.out.println("Command-line parameters: <image file>");
			return;
		}

		String sourceFile = args[0];

		try {
			System.out.println("Get size for image file: " + sourceFile);

			// create File object from file name supplied:
			File file = new File(sourceFile);
			// The file name stands in for the contentType argument, which only needs to be
			// non-empty.
			ImageInfo ii = ImageUtilities.getImageInfo(file, sourceFile);

			if (ii == null) {
	   			System.out.println("Image parsing failed");
			}

			else {
	   			System.out.println("Width=" + ii.getWidth() + "; Height=" + ii.getHeight());
			}
		}
		catch (Exception e) {
			System.out.println("Run-time exception: " + e);
		}

        System.out.println("*** Done ***");
		// System.exit makes sure the process ends even if JAI has left non-daemon threads running.
		System.exit(0);
	}

}
