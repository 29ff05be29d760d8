/**
 * Lays wrapped text out in a box and shows it one page at a time. paginate, or layoutText, wraps a
 * string to the box width minus the side margins and fixes the number of lines per page. nextPage,
 * previousPage and setPage move pageIndex, and draw paints the box, the lines of the current page
 * and, when focused, a blinking marker at the lower right. A null text leaves lines null, which
 * turns the paging calls into no-ops and makes the box report both first and last page.
 */
public final class PagedTextBox {
	private int marginLeft, marginRight, marginTop, marginBottom, x, y, width,
			height, lineSpacing, fontStyle, lineHeight, pageIndex, pageCount;
	private String[] lines;
	private int linesPerPage;
	private int focus;
	private GameScreen game;

	public PagedTextBox(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.marginLeft = 10;
		this.marginRight = 17;
		this.marginTop = 5;
		this.marginBottom = 5;
		this.focus = -1;
		this.game = GameScreen.getInstance();
	}

	public final void setMargins(int top, int bottom, int left, int right) {
		marginLeft = left;
		marginRight = right;
		marginTop = top;
		marginBottom = bottom;
	}

	public final int getMargin(int index) {
		// Indices follow the setMargins parameter order: top, bottom, left, right; anything else
		// gives 0.
		switch (index) {
		case 0:
			return marginTop;
		case 1:
			return marginBottom;
		case 2:
			return marginLeft;
		case 3:
			return marginRight;
		default:
			return 0;
		}
	}

	public final int getBounds(int index) {
		switch (index) {
		case 0:
			return x;
		case 1:
			return y;
		case 2:
			return width;
		case 3:
			return height;
		default:
			return 0;
		}
	}

	/**
	 * Puts every line on one page and resizes the box to fit, then centres it vertically above the
	 * bottom 16 pixels.
	 */
	public final void layoutText(String s, int lineSpacing, int index) {
		this.lineSpacing = lineSpacing;
		this.fontStyle = index;
		game.setFontSize(fontStyle);
		lineHeight = game.fontHeight();
		lines = null;

		if (s != null) {
			lines = game.wrapText(s, width - marginLeft - marginRight);
			linesPerPage = lines.length;
		}

		// the box grows to fit all lines but is never lower than 74
		int total = 2;
		total += marginTop;
		total += marginBottom;
		int count = lines == null ? 0 : lines.length;
		// Example: margins 5 and 5 give 12; four lines of height 12 with spacing 5 add 63, and 75
		// > 74, so the height becomes 75.
		if (total + ((lineHeight + lineSpacing) * count - lineSpacing) > 74)
			height = total + ((lineHeight + lineSpacing) * count - lineSpacing);
		else
			height = 74;
		y = (GameScreen.screenHeight() - 16 - height) / 2;
	}

	public final void paginate(String s, int lineSpacing, int index) {
		this.lineSpacing = lineSpacing;
		this.fontStyle = index;
		game.setFontSize(fontStyle);
		lineHeight = game.fontHeight();
		lines = null;

		if (s != null)
			lines = game.wrapText(s, width - marginLeft - marginRight);
		int available = height - marginTop - marginBottom;
		// Example: height 74 leaves 64; with lineHeight 12 and spacing 5, (64 - 12) / 17 + 1 = 4
		// lines. Ten lines then make 2 full pages plus 1 partial, giving 3.
		linesPerPage = (available - lineHeight) / (lineHeight + lineSpacing) + 1;

		if (lines != null) {
			pageCount = lines.length / linesPerPage;
			pageCount += lines.length % linesPerPage == 0 ? 0 : 1;
			pageIndex = 0;
		}
	}

	public final void previousPage() {
		if (lines != null) {
			pageIndex--;
			if (pageIndex < 0)
				pageIndex = 0;
		}
	}

	public final void nextPage() {
		if (lines != null) {
			pageIndex++;
			// Clamped so the index stays on the last page.
			if (pageIndex > pageCount - 1)
				pageIndex = pageCount - 1;
		}
	}

	public final boolean isFirstPage() {
		if (lines != null) {
			if (pageIndex == 0)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	public final boolean isLastPage() {
		if (lines != null) {
			if (pageIndex == pageCount - 1)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	public final void setPage(int p) {
		if (lines != null)
			this.pageIndex = p;
	}

	public final void draw(Painter g, boolean focus, int clock) {
		if (this.focus == -1) {
			if (marginLeft > 10) {
				game.drawBox(g, x, y, width, height);
			} else {
				game.drawBox(g, x, y, width, height);
			}
		} else {
			if (marginLeft > 10) {
				game.drawBox(g, x, y, width, height);
			} else {
				game.drawBox(g, x, y, width, height);
			}
		}
		drawLines(g);

		if (focus) {
			// The marker blinks, switching frames every four clock ticks.
			ResourceManager.getInstance().drawResource( g, 49, 1, clock / 4 % 2,
				x + width
						- ResourceManager.getInstance().getResourceValue(49, 1,
								0, 2),
				y
						+ height
						- ResourceManager.getInstance().getResourceValue(49, 1,
								0, 3) - 12);
		}
	}

	public final void drawLines(Painter g) {
		int line;
		if (lines != null) {
			for (int i = 0; i < linesPerPage; i++) {
				// Lines are read from pageIndex * linesPerPage, stopping early on a short last
				// page.
				line = pageIndex * linesPerPage + i;

				if (line > lines.length - 1)
					break;

				game.setFontSize(fontStyle);
				g.setColor(0);
				if (!game.flagTwo && !game.busy) {
					// This one prompt string is centred in the box instead of drawn at the left
					// margin.
					if (lines[line].equals("Are you sure?")) {
						game.drawText(lines[line], Platform.getScreenWidth() >> 1, y + (height - lineHeight) / 2, 17);
					} else {
						game.drawText(lines[line], x + marginLeft, y + marginTop
								+ (lineHeight + lineSpacing) * i, 0);
					}
				} else {
					// While either game flag is set, every line is centred horizontally and the
					// page block is centred vertically.
					game.drawText(lines[line], Platform.getScreenWidth() >> 1, y
							+ (height - linesPerPage * lineHeight) / 2
							+ (lineHeight + lineSpacing) * i, 17);
				}
			}
		}
	}

}
