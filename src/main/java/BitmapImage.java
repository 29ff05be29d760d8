/*
 * Wraps an LCDUI Image so that size queries and drawing code can pass one image type around.
 */
import javax.microedition.lcdui.Image;

public final class BitmapImage {
	public Image image;

	public BitmapImage(Image image) {
		this.image = image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}
}
