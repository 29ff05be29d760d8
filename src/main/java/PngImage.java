/**
 * Builds an image from either a numbered PNG file or bytes read inline, and keeps the inline bytes
 * so applyPalette can rebuild the image with palette colours swapped. remapPalette rewrites
 * matching palette entries in a copy and then recomputes that chunk's CRC with crc32, whose lookup
 * table buildCrcTable fills on the shared ResourceManager the first time load runs.
 */
public final class PngImage extends ImageSprite {
	private byte[] rawData;

	public final void release() {
		super.release();
		rawData = null;
	}

	public final Scene load(DataReader reader, int dataLen, Scene scene) {
		ResourceManager resources = ResourceManager.getInstance();
		PngImage image = new PngImage();
		if (resources.crcTable == null) {
			buildCrcTable();
		}
		try {
			if (ImageSprite.useNamedFiles) {
				short id = reader.readShort();
				if (resources.compactMode) {
					id -= 118;
				}
				StringBuffer path = new StringBuffer("/");
				path.append(id);
				path.append(".png");
				image.image = Platform.loadImage(0, path.toString());
				image.imageType = 0;
			} else {
				// Only this branch keeps rawData, which applyPalette needs; images loaded by name
				// have none.
				image.rawData = new byte[dataLen];
				reader.readFully(image.rawData);
				image.image = Platform.createImage(0, image.rawData, 0, dataLen);
				image.imageType = 1;
			}
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final void applyPalette(int colorScheme, int[] palKey, int[] palVal) {
		// Scheme 0 rebuilds the original image; other schemes edit a copy, so rawData keeps its
		// first colours for every later call.
		if (colorScheme == 0) {
			image = Platform.createImage(0, rawData, 0, rawData.length);
			return;
		}
		byte[] buffer = new byte[rawData.length];
		Platform.copyArray(rawData, 0, buffer, 0, rawData.length);
		remapPalette(buffer, palKey, palVal, 0);
		image = Platform.createImage(0, buffer, 0, buffer.length);
	}

	private static void remapPalette(byte[] data, int[] search, int[] replace, int range) {
		byte[] colorBuf = new byte[4];
		int i = 0;
		int chunkDataSize = 0;
		if (range == 0) {
			i = 8;

			// walk the PNG chunks until the "PLTE" chunk
			while (i < data.length) {
				chunkDataSize = ByteTextUtil.readInt(data, i);
				if (ByteTextUtil.readInt(data, i + 4) == 1347179589) {
					break;
				}

				i += chunkDataSize + 12;
			}

			// Skips the length and type fields to reach the first palette entry.
			i += 8;
		} else {
			// Other form: a 16-bit entry count at offset 0, three bytes per entry from offset 2.
			chunkDataSize = (short) (ByteTextUtil.readShort(data, 0) * 3);
			i += 2;
		}

		// Three bytes per entry, so a 48-byte chunk holds 16.
		int palettes = chunkDataSize / 3;

		for (int index = 0; index < palettes; ++index) {
			colorBuf[0] = 0;
			colorBuf[1] = data[i];
			colorBuf[2] = data[i + 1];
			colorBuf[3] = data[i + 2];
			int rgb = ByteTextUtil.readInt(colorBuf, 0);

			for (int colorIndex = 0; colorIndex < search.length; ++colorIndex) {
				if (search[colorIndex] == rgb) {
					// The first matching search value wins, and only the low three bytes of its
					// replacement are stored.
					ByteTextUtil.writeInt(replace[colorIndex], colorBuf, 0);
					data[i] = colorBuf[1];
					data[i + 1] = colorBuf[2];
					data[i + 2] = colorBuf[3];
					colorBuf[0] = 0;
					colorBuf[1] = data[i];
					colorBuf[2] = data[i + 1];
					colorBuf[3] = data[i + 2];
					break;
				}
			}

			i += 3;
		}

		// After the loop i sits just past the entries, at the chunk's CRC field.
		if (range == 0) {
			// rewrite the chunk CRC over type and data
			ByteTextUtil.writeInt(crc32(data, i - chunkDataSize - 4, chunkDataSize + 4), data, i);
		}

	}

	private static int crc32(byte[] buffer, int offset, int count) {
		long crc = 4294967295L;
		ResourceManager resources = ResourceManager.getInstance();

		for (int i = 0; i < count; ++i) {
			crc = resources.crcTable[(int) ((crc ^ buffer[offset + i]) & 255L)] ^ (crc >> 8);
		}

		return (int) (crc ^ 4294967295L);
	}

	private static void buildCrcTable() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.crcTable = new long[256];

		for (int n = 0; n < 256; ++n) {
			long c = n;

			for (int k = 0; k < 8; ++k) {
				if ((c & 1L) == 1L) {
					c = 3988292384L ^ (c >> 1);
				} else {
					c >>= 1;
				}

				resources.crcTable[n] = c;
			}
		}

	}
}
