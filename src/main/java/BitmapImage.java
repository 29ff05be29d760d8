import javax.microedition.lcdui.Image;

public final class BitmapImage {
	public Image image;

	public BitmapImage(Image _image) {
		image = _image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		int res = 0;
        res = image.getHeight();
		return res;
	}
}
