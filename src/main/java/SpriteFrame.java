// Frame data: the ImageSprite part ids and their offsets. load reads them from the stream and marks the parts
// for loading; draw/drawTransformed draw the parts; getBoundary measures the frame; release gives the parts back.
// The low bits of xOffsets/yOffsets hold each part's offset from the anchor, the 0x6000 bits its transform (getFlags).
public final class SpriteFrame
{
	/**
	 * Stays null until load reads a positive part count, and release sets it back to null; every
	 * drawing and measuring method returns early or returns 0 while it is null or empty.
	 */
	public short[] partIds;
	/**
	 * Each entry's low 13 bits hold the offset, and its 0x6000 bits carry part of the transform.
	 * wrapCoord and getFlags split the two.
	 */
	private short[] xOffsets;
	private short[] yOffsets;
	/**
	 * Each inner array may stay null when its stored count is zero or negative.
	 */
	public short[][] extraIds;

	public final void load(DataReader r)
	{
		ResourceManager resources = ResourceManager.getInstance();
		short count;
		// When the count is zero or negative, the arrays keep their previous values and the loop
		// below reads nothing.
		if ((count = r.readShort()) > 0)
		{
			this.partIds = new short[count];
			this.xOffsets = new short[count];
			this.yOffsets = new short[count];
		}
		for (int i = 0; i < count; i++)
		{
			this.partIds[i] = r.readShort();
			this.xOffsets[i] = r.readShort();
			this.yOffsets[i] = r.readShort();
			// Each id marked here is handed back by release through unloadResource.
			resources.markLoaded(this.partIds[i]);
		}

		byte n;
		if ((n = r.readByte()) > 0)
		{
			this.extraIds = new short[n][];
			for (int i = 0; i < n; i++)
			{
				byte m;
				if ((m = r.readByte()) > 0)
				{
					this.extraIds[i] = new short[m];
					for (int j = 0; j < m; j++) this.extraIds[i][j] = r.readShort();
				}
			}
		} 
		
	}

	public final void release()
	{
		// A second release finds partIds null and returns, so parts are unloaded only once.
		if (this.partIds == null) return;
		ResourceManager resources = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++) resources.unloadResource(this.partIds[i]);

		this.partIds = null;
		this.xOffsets = null;
		this.yOffsets = null;
	}

	// type: 0 smallest x, 1 smallest y, 2 width, 3 height
	public final int getBoundary(int type)
	{
		int result = -1,i;
		if ((this.partIds == null) || (this.partIds.length == 0)) return 0;
		ResourceManager resources = ResourceManager.getInstance();
		switch (type)
		{
			case 0:
				result = wrapCoord(this.xOffsets[0]);
				for (i = 1; i < this.xOffsets.length; i++)
				{
					if (wrapCoord(this.xOffsets[i]) < result) result = wrapCoord(this.xOffsets[i]);
				}
				break;
			case 1:
				result = wrapCoord(this.yOffsets[0]);
				for (i = 1; i < this.yOffsets.length; i++)
				{
					if (wrapCoord(this.yOffsets[i]) < result) result = wrapCoord(this.yOffsets[i]);
				}
				break;
			case 2:
				{
					// The i == 0 check lets the first part set the maximum even when it is
					// negative. Example: parts at x 2 and 10 with widths 8 and 4 give rights 10
					// and 14, and width 14 - 2 = 12.
					int maxRight = 0;
					for (i = 0; i < this.partIds.length; i++)
					{
						byte flags;
						if ((flags = getFlags(i)) != -99)
						{
							ImageSprite part = (ImageSprite) resources.getResource(this.partIds[i]);
							int right;
							// Flags 4 to 7 come from x bits 0x2000. For these the part's height is
							// measured along x.
							if ((flags >= 4) && (flags <= 7)) right = part.getHeight(); else right = part.getWidth();
							right += wrapCoord(this.xOffsets[i]);
							if ((i == 0) || (right > maxRight)) maxRight = right;
						}
					}
					result = maxRight - getBoundary(0);
				}
				break;
			case 3:
				{
					int maxBottom = 0;
					for (i = 0; i < this.partIds.length; i++)
					{
						byte flags;
						if ((flags = getFlags(i)) != -99)
						{
							ImageSprite part = (ImageSprite) resources.getResource(this.partIds[i]);
							int bottom;
							if ((flags >= 4) && (flags <= 7)) bottom = part.getWidth(); else bottom = part.getHeight();
							bottom += wrapCoord(this.yOffsets[i]);
							if ((i == 0) || (bottom > maxBottom)) maxBottom = bottom;
						}
					}
					result = maxBottom - getBoundary(1);
				}
				break;
		}
		return result;
	}

	public final void draw(Painter g, int x, int y)
	{
		if ((this.partIds == null) || (this.partIds.length == 0)) return;
		ResourceManager resources = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++)
		{
			byte flags;
			// Each part is drawn with its own stored transform; drawTransformed ignores these
			// flags and applies one transform to every part.
			if ((flags = getFlags(i)) != -99)
			{
				short dx = wrapCoord(this.xOffsets[i]);
				short dy = wrapCoord(this.yOffsets[i]);
				ImageSprite part = (ImageSprite) resources.getResource(this.partIds[i]);
				part.draw(g, x + dx, y + dy, flags);
			}
		}
	}

	public final void drawTransformed(Painter g, int x, int y, int transform)
	{
		if ((this.partIds == null) || (this.partIds.length == 0)) return;
		ResourceManager resources = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++)
		{
			short dx = wrapCoord(this.xOffsets[i]);
			short dy = wrapCoord(this.yOffsets[i]);
			ImageSprite part = (ImageSprite) resources.getResource(this.partIds[i]);
			part.draw(g, x + dx, y + dy, transform);
		}
	}

	private short wrapCoord(short v)
	{
		short result;
		// A non-negative value drops the flag bits, so 0x2005 gives 5. A negative value has them
		// set again as sign bits, so 0x9FFD becomes 0xFFFD, which is -3.
		if (v >= 0) result = (short) (v & 0x1FFF); else
			result = (short) (v | 0x6000);
		return result;
	}

	private byte getFlags(int i)
	{
		if ((i >= this.xOffsets.length) || (i >= this.yOffsets.length)) return -99;
		int xbits = this.xOffsets[i] & 0x6000;
		int ybits = this.yOffsets[i] & 0x6000;
		// The x bits become values 0, 4, 8 or 12 and the y bits values 0 to 3. So x bits 0x2000
		// with y bits 0x4000 give 4 | 2 = 6.
		int val = (xbits >>> 11 | ybits >>> 13);
		return (byte) val;
	}

}
