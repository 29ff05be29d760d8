// 音符条：由若干音符组组成，marks/keys 记录每个节奏点在条上的位置与对应的音符组，cursor 是当前扫描位置；
// draw 负责绘制，tick 推进游标或处理闪烁，matchKey 判断按键是否在容差范围内命中当前节奏点
public final class NoteBar
{

    public int step;

    public int width;
    public int cursor;
    public int[] glyphs;
    public int[] offsets;
    public int[] segments;
    public int[] groups;
    public int[] marks;
    public int[] keys;
    public boolean blinking;
    public boolean active;
    public boolean done;
    public boolean ended;
    public int baseY;
    public int originX;
    public int blinkCount;

	/**
	 * 通过传进来的参数创建音乐编码小游戏的音乐技能条
	 * @param level 	节奏点（音符）的数量
	 * @param refLength 	为 1 时每个音符组只包含一个音符
	 */
	public NoteBar(int level, int refLength)
	{
		this.step = 0;
		this.blinking = false;
		this.active = false;
		this.done = false;
		this.ended = false;

		this.blinkCount = 0;

		int groupCount = 0;
		int[] groupLengths = new int[level];   // 每组包含的音符数（1 或 2）
		int totalWidth;
		this.marks = new int[level];
		this.keys = new int[level];

		int defaultGroupSize = 2;
		for (int i1 = level; i1 > 0; i1 -= totalWidth)
		{
			totalWidth = MiniGame.randomInRange(1, (i1 == 1) || (refLength == 1) ? 1 : defaultGroupSize);
			groupLengths[(groupCount++)] = totalWidth;
		}
		int tempCount = groupCount;
		this.glyphs = new int[tempCount];
		this.offsets = new int[tempCount];
		this.groups = new int[tempCount];
		int[] perGroup = new int[tempCount];

		int w = 0;
		int slot = 0;
		int i4;
		for (i4 = 0; i4 < tempCount; i4++)
		{
			int glyphGroup = MiniGame.randomInRange(0, 3);
			int id;
			boolean ok;
			NoteBar other;

			if (i4 == 0) {
				// 第一组的音符组不能与已有音符条的第一组相同
				for(id = 0; true;) {
					ok = false;
					for (int j = 0; j < GameStage.items.size(); j++)
						if ((other = (NoteBar)GameStage.items.elementAt(j)).groups[0] == glyphGroup)
						{ ok = true; break; }
					if (ok) {
						glyphGroup = MiniGame.randomInRange(0, 3);
					} else break;
				}
			}
			id = 0;
			if (groupLengths[i4] == 1) {
				id = MiniGame.randomInRange(0, 2);
				this.glyphs[i4] = (glyphGroup << 8 | id);
			} else if (groupLengths[i4] == 2) {
				id = MiniGame.randomInRange(3, 8);
				this.glyphs[i4] = (glyphGroup << 8 | id);
			}
			int len = MiniGame.randomInRange(8, 12);
			perGroup[i4] = len;//随机取每个音符段包含的格数（每格 3px）
			if (i4 == 0) {
				if (level == 1) {
					this.offsets[0] = (3 * len - GameStage.iconSprites.frameValueAt(0, id, 2) >> 1);//只有一个音符时对音符居中处理
				} else this.offsets[0] = 3;//如果不止一个音符则第一个音符放在第一格
			} else {
				this.offsets[i4] = 3 * (w + MiniGame.randomInRange(1, len - 4));//每格 3px
			}

			if (groupLengths[i4] == 1)
			{
				if (id == 0) this.marks[(slot)] = (this.offsets[i4] + 4);
				else this.marks[(slot)] = (this.offsets[i4] + 2);
				this.keys[(slot++)] = glyphGroup;
			}
			else {
				this.marks[(slot)] = (this.offsets[i4] + 2);
				this.keys[(slot++)] = glyphGroup;
				this.marks[(slot)] = (this.offsets[i4] + 6);
				this.keys[(slot++)] = glyphGroup;
			}
			w += len;

			this.groups[i4] = glyphGroup;
		}

		this.width = w * 3;
		this.segments = new int[w];
		int s = 0;

		for (i4 = 0; i4 < tempCount; i4++)
		{
			int w2 = perGroup[i4];
			int t = this.groups[i4];
			for (int j2 = 0; j2 < w2; j2++)
			{
				if (j2 == 0) {
					if ((i4 != 0) && (this.groups[(i4 - 1)] == t)) this.segments[(s++)] = (t << 8 | 1);
					else this.segments[(s++)] = (t << 8 | 0);
				} else if (j2 == w2 - 1) {
					if ((i4 != tempCount - 1) && (this.groups[(i4 + 1)] == t)) this.segments[(s++)] = (t << 8 | 1);
					else this.segments[(s++)] = (t << 8 | 2);
				} else {
					this.segments[(s++)] = (t << 8 | 1);
				}
			}
		}

		this.cursor = this.marks[0];
		this.originX = (15 + (142 - this.width) / 2);
		this.originX += MiniGame.hudX;
	}
	public final void draw(Painter g)
	{
		int len = this.segments.length;
		int y0 = this.baseY + MiniGame.hudY;
		int i;
		int x;
		int which;
		int state;
		for (i = 0; i < len; i++)
		{
			x = this.originX + i * 3;
			which = this.segments[i] >> 8;
			state = this.segments[i] & 0xF;
			GameStage.bonusSprites.drawFrame(g, which, state, x, y0);
		}

		len = this.glyphs.length;
		for (i = 0; i < len; i++)
		{
			x = this.originX + this.offsets[i];
			which = this.glyphs[i] >> 8;
			state = this.glyphs[i] & 0xF;
			GameStage.iconSprites.drawFrame(g, which, state, x, y0 + GameStage.spawnInterval / 2);
		}
		int left;
		if (this.active)
		{
			int y = y0 + GameStage.spawnInterval;
			int n = this.width / 4;
			for (int which2 = 0; which2 < 2; which2++)
			{
				int lx = this.originX;
				if (which2 == 1) g.setClip(this.originX, 13 + MiniGame.hudY, this.cursor, 102);

				GameStage.effectSprites.drawFrame(g, which2, 0, lx, y);
				for (int j = 1; j < n - 1; j++)
				{
					int off = j * 4 + 4 >= this.width ? j * 4 - 4 : j * 4;
					x = this.originX + off;
					GameStage.effectSprites.drawFrame(g, which2, 1, x, y);
				}
				GameStage.effectSprites.drawFrame(g, which2, 2, this.originX + this.width - 4 - 1, y);
				for (int j = 0; j < this.marks.length; j++)
					GameStage.effectSprites.drawFrame(g, which2, 3, this.originX + this.marks[j], y);
			}
			g.setClip(0, 13 + MiniGame.hudY, MiniGame.getScreenWidth(), 102);

			GameStage.effectSprites.drawFrame(g, 2, 0, this.originX + this.cursor, y);
		} else if (this.blinking) {
			if (this.blinkCount % 2 == 1) {
				int y = y0 + GameStage.spawnInterval;
				int n = this.width / 4;
				g.setClip(this.originX, 13 + MiniGame.hudY, this.cursor, 102);
				left = this.originX;

				GameStage.effectSprites.drawFrame(g, 0, 0, left, y);
				GameStage.effectSprites.drawFrame(g, 3, 0, left, y);
				for (int j = 1; j < n - 1; j++)
				{
					int off = j * 4 + 4 >= this.width ? j * 4 - 4 : j * 4;
					x = this.originX + off;
					GameStage.effectSprites.drawFrame(g, 0, 1, x, y);
					GameStage.effectSprites.drawFrame(g, 3, 1, x, y);
				}
				GameStage.effectSprites.drawFrame(g, 0, 2, this.originX + this.width - 4 - 1, y);
				GameStage.effectSprites.drawFrame(g, 3, 2, this.originX + this.width - 4 - 1, y);
				for (int j = 0; j < this.marks.length; j++) {
					GameStage.effectSprites.drawFrame(g, 0, 3, this.originX + this.marks[j], y);
					GameStage.effectSprites.drawFrame(g, 3, 3, this.originX + this.marks[j], y);
				}
			}
		}
	}

    /**
     * 每帧更新游标或处理闪烁逻辑
     * 细粒度：活动状态下持续推进 cursor，若游标越过当前 step 的标记位置则调用 finish()；闪烁状态下按帧计数，计满后结束闪烁并复位
     */
	public final void tick()
	{
		if (this.active) {
			this.cursor += 4;
			if (this.cursor >= this.marks[this.step] + 5) {
				finish();
				return;
			}
		} else if (this.blinking) {
			if (this.cursor > 0) {
				if (this.blinkCount >= 4)
				{
					this.blinking = false;
					this.step = 0;
					this.cursor = this.marks[0];
				}
				this.blinkCount += 1;
			} else {
				this.blinking = false;
				this.step = 0;
				this.cursor = this.marks[0];
			}
		}
	}

	public final void finish()
	{
		this.active = false;
		GameStage.target = null;
		this.blinking = true;
		this.ended = true;
		this.blinkCount = 0;
		this.cursor = this.width;
	}

    /**
     * 验证按键是否匹配当前步骤并在命中窗口内
     * @param key 玩家输入的音符索引
     * @return 是否命中当前步骤
     */
	public final boolean matchKey(int key)
	{
		if (key == this.keys[this.step])
		{
			if (Math.abs(this.marks[this.step] - this.cursor) <= GameStage.spawnCooldown)
			{
				if (this.step >= this.marks.length - 1) this.done = true; else this.step += 1;
				return true;
			}
			return false;
		}
		return false;
	}

	public final void activate()
	{
		this.active = true;
		this.blinking = false;
		this.step = 0;
		this.cursor = this.marks[0];
	}

	public final void reset()
	{
		this.active = false;
		this.step = 0;
		this.cursor = this.marks[0];
	}

}
