import javax.microedition.lcdui.Graphics;

public class ImageSprite
		implements StreamLoadable {
	public BitmapImage image;
	public byte anchor;
	public static boolean useNamedFiles = false;

	public void release() {
		image = null;
	}

	public final void draw(Painter p, int x, int y, int transform) {
		if (transform == 0) {
			p.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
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
	public Scene load(DataReader rawResource, int iconHeight, Scene resHolder) {
		ImageSprite bs = new ImageSprite();
		if (ImageSprite.useNamedFiles) {
			short iconId = rawResource.readShort();
			if (ResourceManager.getInstance().compactMode) {
				iconId -= 54;
			}
			StringBuffer iconName = new StringBuffer("/");
			iconName.append(iconId);
			iconName.append(".png");
			bs.image = Platform.loadImage(0, iconName.toString());
			bs.anchor = 0;
		} else {
			byte[] buf = new byte[iconHeight];
			rawResource.readFully(buf);
			bs.image = Platform.createImage(0, buf, 0, iconHeight);
			bs.anchor = 0;
		}
		return bs;
	}
}
