/*
 * Keeps one decoded image and draws it, either directly or through a transform. load builds and
 * returns a new instance rather than filling this one. It takes the image either from a numbered
 * PNG resource or from raw bytes in the stream.
 */
import javax.microedition.lcdui.Graphics;

public class ImageSprite
		implements StreamLoadable {
	public BitmapImage image;
	public byte imageType;
	public static boolean useNamedFiles = false;

	public void release() {
		image = null;
	}

	public final void draw(Painter p, int x, int y, int transform) {
		if (transform == 0) {
			p.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			// A nonzero transform draws the whole image as a region, so that the transform applies
			// to all of it.
			p.drawImageRegion(image, 0, 0, getWidth(),
					getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public final int getHeight() {
		return image.getHeight();
	}

	public final int getWidth() {
		return image.getWidth();
	}

	@Override
	public Scene load(DataReader reader, int dataLen, Scene previous) {
		ImageSprite sprite = new ImageSprite();
		if (ImageSprite.useNamedFiles) {
			short id = reader.readShort();
			// In compact mode the stored id is shifted down by 54, so id 60 opens /6.png.
			if (ResourceManager.getInstance().compactMode) {
				id -= 54;
			}
			StringBuffer path = new StringBuffer("/");
			path.append(id);
			path.append(".png");
			sprite.image = Platform.loadImage(0, path.toString());
			sprite.imageType = 0;
		} else {
			// Otherwise the next dataLen bytes in the stream are the encoded image itself.
			byte[] buf = new byte[dataLen];
			reader.readFully(buf);
			sprite.image = Platform.createImage(0, buf, 0, dataLen);
			sprite.imageType = 0;
		}
		return sprite;
	}
}
