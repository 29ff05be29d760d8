// 帧数据：存储一组 ImageSprite 部件标识与偏移，load 从数据流读取并登记资源；draw3/draw2 绘制各部件；getBoundary 计算边界；release 归还资源；
// xOffsets/yOffsets 低位存放子图相对锚点的偏移，0x6000 位存放绘制参数，由 getFlags 取出
public final class SpriteFrame
{
	public short[] partIds;
	private short[] xOffsets;
	private short[] yOffsets;
	public short[][] extraIds;

	public final void load(DataReader r)
	{
		ResourceManager t = ResourceManager.getInstance();
		short count;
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
			t.markLoaded(this.partIds[i]);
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
		if (this.partIds == null) return;
		ResourceManager t = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++) t.unloadResource(this.partIds[i]);

		this.partIds = null;
		this.xOffsets = null;
		this.yOffsets = null;
	}

	// type: 0 最小 x，1 最小 y，2 宽度，3 高度
	public final int getBoundary(int type)
	{
		int result = -1,i;
		if ((this.partIds == null) || (this.partIds.length == 0)) return 0;
		ResourceManager t = ResourceManager.getInstance();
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
					int w = 0;
					for (i = 0; i < this.partIds.length; i++)
					{
						byte v;
						if ((v = getFlags(i)) != -99)
						{
							ImageSprite tmp = (ImageSprite) t.getResource(this.partIds[i]);
							int h;
							if ((v >= 4) && (v <= 7)) h = tmp.getHeight(); else h = tmp.getWidth();
							h += wrapCoord(this.xOffsets[i]);
							if ((i == 0) || (h > w)) w = h;
						}
					}
					result = w - getBoundary(0);
				}
				break;
			case 3:
				{
					int h = 0;
					for (i = 0; i < this.partIds.length; i++)
					{
						byte v;
						if ((v = getFlags(i)) != -99)
						{
							ImageSprite tmp = (ImageSprite) t.getResource(this.partIds[i]);
							int w;
							if ((v >= 4) && (v <= 7)) w = tmp.getWidth(); else w = tmp.getHeight();
							w += wrapCoord(this.yOffsets[i]);
							if ((i == 0) || (w > h)) h = w;
						}
					}
					result = h - getBoundary(1);
				}
				break;
		}
		return result;
	}

	public final void draw3(Painter g, int x, int y)
	{
		if ((this.partIds == null) || (this.partIds.length == 0)) return;
		ResourceManager t = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++)
		{
			byte f;
			if ((f = getFlags(i)) == -99)
			{
				new StringBuffer().append("Frame.java draw(PlatformGraphics g, int x, int y) for ").append(i).append(" error!").toString();
			}
			else
			{
				short m = wrapCoord(this.xOffsets[i]);
				short n = wrapCoord(this.yOffsets[i]);
				ImageSprite tmp = (ImageSprite) t.getResource(this.partIds[i]);
				tmp.draw(g, x + m, y + n, f);
			}
		}
	}

	public final void draw2(Painter g, int x, int y, int f)
	{
		if ((this.partIds == null) || (this.partIds.length == 0)) return;
		ResourceManager t = ResourceManager.getInstance();
		for (int i = 0; i < this.partIds.length; i++)
		{
			short n = wrapCoord(this.xOffsets[i]);
			short m = wrapCoord(this.yOffsets[i]);
			ImageSprite tmp = (ImageSprite) t.getResource(this.partIds[i]);
			tmp.draw(g, x + n, y + m, f);
		}
	}

	private short wrapCoord(short v)
	{
		short result;
		if (v >= 0) result = (short) (v & 0x1FFF); else
			result = (short) (v | 0x6000);
		return result;
	}

	private byte getFlags(int i)
	{
		if ((i >= this.xOffsets.length) || (i >= this.yOffsets.length)) return -99;
		int xbits = this.xOffsets[i] & 0x6000;
		int ybits = this.yOffsets[i] & 0x6000;
		int val = (xbits >>> 11 | ybits >>> 13);
		return (byte) val;
	}

}
