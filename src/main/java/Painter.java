/*
 * Draws through the MIDP Graphics held in the graphics field, which must be set before any call.
 * Most methods pass straight through. drawImageRegion handles untransformed regions itself: it
 * turns the anchor into a top-left corner, clips to the region, draws the whole image shifted,
 * then restores the full-screen clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
	public Graphics graphics;

	public final void drawImage(BitmapImage bitmapImage, int posX, int posY, int anchor) {
		graphics.drawImage(bitmapImage.image, posX, posY, anchor);
	}

	public final void drawImageRegion(BitmapImage image,
									  int srcX, int srcY, int width, int height,
									  int transform, int destX, int destY, int anchor) {
		if (transform == 0) {
			// Anchor bits 0x1/0x8 are HCENTER/RIGHT and 0x2/0x20 are VCENTER/BOTTOM; for example,
			// width 20 centred at 100 starts at 90.
			if ((anchor & 0x1) != 0) {
				destX -= (width / 2);
			} else if ((anchor & 0x8) != 0) {
				destX -= width;
			}
			if ((anchor & 0x2) != 0) {
				destY -= (height / 2);
			} else if ((anchor & 0x20) != 0) {
				destY -= height;
			}
			drawImageClipped(image, srcX, srcY, width, height, destX, destY);
			// The clip becomes the whole screen, so any clip set earlier is lost.
			resetClip();
		} else {
			graphics.drawRegion(image.image, srcX, srcY,
					width, height, transform, destX, destY, anchor);
		}
	}

	private final void drawImageClipped(BitmapImage bitmapImage, int regionPosX,
                                        int regionPosY, int regionX, int regionY, int clipPosX, int clipPosY) {
		graphics.setClip(clipPosX, clipPosY, regionX, regionY);
		// Shifting by the source offset lands source pixel (16,0) at the clip corner: with a clip
		// at 100 the image is drawn at 84.
		graphics.drawImage(bitmapImage.image, clipPosX - regionPosX,
				clipPosY - regionPosY, Graphics.TOP | Graphics.LEFT);
	}

	public final void setColor(int c) {
		graphics.setColor(c);
	}

	public final void drawLine(int x0, int y0, int x1, int y1) {
		graphics.drawLine(x0, y0, x1, y1);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	public final void drawText(int fontId, String text, int posX, int posY, int anchor) {
		graphics.setFont(Platform.fonts[fontId]);
		graphics.drawString(text, posX, posY, anchor);
	}
}
