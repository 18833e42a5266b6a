// Stand-in for the image library (outside product, not available): the "stream" operation decodes
// an image from a stream through javax.imageio.
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class JAI
{
    /**
     * @throws IllegalArgumentException for another operation or a stream in no format ImageIO reads
     */
    public static RenderedImage create(String operation, Object parameter)
    {
        // Only "stream" is handled here, while JAI itself registers many operations.
        if (!"stream".equals(operation)) {
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
        try {
            RenderedImage image = ImageIO.read((InputStream)parameter);
            if (image == null) {
                throw new IllegalArgumentException("No image decoder for the stream");
            }
            return image;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot decode the image: " + e.getMessage(), e);
        }
    }
}
