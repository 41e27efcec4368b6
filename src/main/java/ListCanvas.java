/*
 * Abstract scrolling list canvas with a header bar, rows and a scrollbar; subclasses give the item
 * count and fill a shared HistoryRecord for each row. Every paint recomputes the layout: the
 * header height becomes the top margin, which with the row height sets visibleCount, and key
 * navigation uses that count for paging. Keys move the selection (in mode 3 the first visible
 * row), page, jump to either end, or scroll the selected row's text sideways. Each change saves
 * the old position, clamps and adjusts the scroll, then repaints only if something moved. When the
 * platform does not double buffer, painting goes through one static offscreen image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListCanvas extends Canvas {

	/**
	 * These defaults are copied into each instance by the constructor, so changing them affects
	 * only lists created afterwards.
	 */
	protected static int defaultHeaderBgColor = 0xd0d0d0;

	protected static int defaultHeaderFgColor = 0xff;

	protected static int defaultListBgColor = 0xffffff;

	protected static int defaultSelectionMode = 2;

	protected static int defaultFontSize = Font.SIZE_MEDIUM;

	private String title;

	private ImageList iconProvider = null;

	Image leftIcon = null;

	Image middleIcon = null;

	Image rightIcon = null;

	private boolean showSubtitles = false;

	private boolean paintingOffscreen = false;

	private boolean suspended = false;

	/**
	 * Set during paint, first to the full width and then to the width minus the scrollbar; it is 0
	 * before the first paint.
	 */
	private int canvasWidth = 0;

	private int canvasHeight = 0;

	private int firstIndex = 0;

	private int selectedIndex = 0;

	/**
	 * Number of whole rows below the header, recomputed on each paint; it is 0 before the first
	 * paint, so the paging keys move nothing until then.
	 */
	private int visibleCount = 0;

	/**
	 * -1 means not measured yet; once measured it is never reset.
	 */
	private int cachedFontHeight = -1;

	private int fontSize = Font.SIZE_MEDIUM;

	private int listBgColor = 0xffffff;

	private int headerBgColor = 0xd0;

	private int headerFgColor = 0xffffff;

	// 1 = filled selection, 2 = outlined selection, 3 = scrolling without selection
	private int selectionMode = 1;

	private int extraOffset = 0;

	private int lastSelectedIndex = -1;

	/**
	 * Character offset where the selected row's text starts when scrolled sideways; every
	 * selection move resets it to 0.
	 */
	int scrollX = 0;

	/**
	 * Scratch counter for paintItemText, reset to 1 after each scrolled draw.
	 */
	int marqueeLength = 1;

	private boolean middleIconVisible = false;

	private boolean rightIconVisible = false;

	private int savedSelectedIndex = 0;

	private int savedFirstIndex = 0;

	int currentFontStyle;

	/**
	 * Static, so it is shared by all lists; it is recreated whenever the canvas size differs from
	 * its own.
	 */
	static Image offscreenImage = null;

	/**
	 * The larger of the text height and the icon height plus 2. With a 16-pixel font, 12-pixel
	 * small font, subtitles on and 20-pixel icons, the text needs 16 + 24 = 40 and the icon 22, so
	 * the row is 40.
	 */
	public int getRowHeight() {
		int tempRowHeight = getFontHeight();		
		int iconRowHeight = (iconProvider != null)? iconProvider.getHeight()+2: 0;
		if (showSubtitles) {
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			tempRowHeight += f.getHeight() * 2;					
		}
        return tempRowHeight > iconRowHeight ? tempRowHeight: iconRowHeight;
	}

	protected final void repaintIfVisible() {
		if( suspended || !isShown() ) return;
		repaint();
	}

	public ListCanvas(String title) {
		super();
		this.title = title;
		this.headerBgColor = defaultHeaderBgColor;
		this.headerFgColor = defaultHeaderFgColor;
		this.listBgColor = defaultListBgColor;
		this.fontSize = defaultFontSize;
		this.selectionMode = defaultSelectionMode;
	}

	/**
	 * Must describe item index in lc; the same record is reset and reused for every row.
	 */
	protected abstract void fillItem(int index, HistoryRecord lc);

	public void setIconProvider(ImageList il) {
		this.iconProvider = il;
		this.repaint();
	}

	public ImageList getIconProvider() {
		return iconProvider;
	}

	public void setLeftIcon(Image anIcon) {
		leftIcon = anIcon;
	}

	public void setMiddleIcon(Image anIcon) {
		middleIcon = anIcon;
	}

	public void setMiddleIconVisible(boolean visibility) {
		middleIconVisible = visibility;
	}

	public void setRightIconVisible(boolean visibility) {
		rightIconVisible = visibility;
	}

	protected abstract int getItemCount();

	/**
	 * Both checks run in turn, so an empty list leaves selectedIndex at -1.
	 */
	protected void clampSelection() {
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		if (selectedIndex >= this.getItemCount() - 1) {
			selectedIndex = this.getItemCount() - 1;
		}
	}

	/**
	 * In mode 3 the window is pulled back so the last page is full: 12 items, 5 visible and
	 * firstIndex 9 leave 3 rows, so firstIndex becomes 7. Otherwise the selection is kept in view:
	 * with 5 visible from row 0, selecting row 5 makes firstIndex 1.
	 */
	private void adjustScroll() {
		if (selectionMode == 3) {
			if (getItemCount() - firstIndex <= visibleCount) {
				firstIndex = getItemCount() - visibleCount;
			}
		} else {
			if (selectedIndex >= firstIndex + visibleCount - 1) {
				firstIndex = selectedIndex - visibleCount + 1;
			}
			if (selectedIndex < firstIndex) {
				firstIndex = selectedIndex;
			}
		}
		if (firstIndex < 0) {
			firstIndex = 0;
		}
	}

	private void saveState() {
		savedSelectedIndex = selectedIndex;
		savedFirstIndex = firstIndex;
	}

	protected void onSelectionChanged() {
	}

	/**
	 * The subclass hook is called even when nothing moved; only the repaint depends on a change.
	 */
	private void notifySelectionChanged() {
		if (savedSelectedIndex != selectedIndex || savedFirstIndex != firstIndex) {
			repaintIfVisible();
		}
		onSelectionChanged();
	}

	/**
	 * In mode 3 the window scrolls without a selection, and only adjustScroll bounds firstIndex.
	 */
	private void moveSelection(int delta) {
		saveState();
		scrollX = 0;
		if (selectionMode == 3) {
			firstIndex += delta;
			adjustScroll();
		} else {
			selectedIndex += delta;
			clampSelection();
			adjustScroll();
		}
		notifySelectionChanged();
	}

	private void selectLast() {
		saveState();
		final int last = this.getItemCount() - 1;
		if (selectionMode == 3) {
			firstIndex = last;
		} else {
			selectedIndex = last;
		}
		adjustScroll();
		notifySelectionChanged();
	}

	/**
	 * Both indexes are set to 0 directly, so no clamping or scroll adjustment is needed.
	 */
	private void selectFirst() {
		saveState();
		firstIndex = selectedIndex = 0;
		notifySelectionChanged();
	}

	/**
	 * No upper bound here; paintItemText limits scrollX to the text length when drawing.
	 */
	private void scrollMarqueeRight() {
		scrollX += 5;
		repaint();
	}

	private void scrollMarqueeLeft() {
		scrollX -= 5;
		if (scrollX < 0) {
			scrollX = 0;
		}
		repaint();
	}

	protected void onKeyPressed(final int argKeyCode) {
	}

	protected void onKeyRepeated(final int argKeyCode) {
	}

	protected void onFireAction() {
	}

	/**
	 * Each key is checked both as a game action and as a numeric key code, so one key can trigger
	 * one action from each switch.
	 */
	private void handleKey(final int keyCode) {
		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
			moveSelection(-1);
			break;
		case Canvas.LEFT:
			scrollMarqueeLeft();
			break;
		case Canvas.RIGHT:
			scrollMarqueeRight();
			break;
		case Canvas.DOWN:
			moveSelection(1);
			break;
		case Canvas.FIRE:
			onFireAction();
			break;
		}
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			selectFirst();
			break;
		case Canvas.KEY_NUM3:
			// Pages move by visibleCount rows, which the last paint computed.
			moveSelection(-visibleCount);
			break;
		case Canvas.KEY_NUM7:
			selectLast();
			break;
		case Canvas.KEY_NUM9:
			moveSelection(visibleCount);
			break;
		}
	}

	/**
	 * Built-in navigation runs first, so the subclass hook sees the updated selection.
	 */
	protected void keyPressed(final int keyCode) {
		handleKey(keyCode);
		onKeyPressed(keyCode);
	}

	protected void keyRepeated(final int keyCode) {
		handleKey(keyCode);
		onKeyRepeated(keyCode);
	}

	public final void setHeaderTitle(final String argTitle) {
		this.title = argTitle;
		this.repaint();
	}

	public final String getHeaderTitle() {
		return this.title;
	}

	/**
	 * The index is not clamped; only the scroll is adjusted to it.
	 */
	public final void setSelectedIndex(final int index) {
		saveState();
		this.selectedIndex = index;
		adjustScroll();
		notifySelectionChanged();
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Returns the top margin for the rows: the header height, raised to at least 12 when an icon
	 * is drawn, plus 3. With a 10-pixel bold font and a left icon, the separator lies at y 13 and
	 * the rows start at 15; each icon moves the title right by its width plus 3.
	 */
	private int paintHeader(final Graphics argGraphics) {
		this.getIconProvider();
		int iX = 1;
		final Font headerFont = getFont(Font.STYLE_BOLD);
		argGraphics.setFont(headerFont);
		int headerFontHeight = headerFont.getHeight();
		argGraphics.setColor(this.headerBgColor);
		argGraphics.fillRect(0, 0, this.canvasWidth, headerFontHeight + 2);
		argGraphics.setColor(this.headerFgColor);

		if (this.leftIcon != null) {
			headerFontHeight = Math.max(headerFontHeight, 12);
			argGraphics.drawImage(this.leftIcon, iX, 1,
					Graphics.LEFT | Graphics.TOP);
			iX = (leftIcon.getWidth() + 2 + 1);
		}

		if (this.middleIcon != null && middleIconVisible) {
			headerFontHeight = Math.max(headerFontHeight, 12);
			argGraphics.drawImage(this.middleIcon, iX, 1,
					Graphics.LEFT | Graphics.TOP);
			iX += (middleIcon.getWidth() + 2 + 1);

		}

		if (this.rightIcon != null && rightIconVisible) {
			headerFontHeight = Math.max(headerFontHeight, 12);
			argGraphics.drawImage(this.rightIcon, iX, 1,
					Graphics.LEFT | Graphics.TOP);
			iX += (rightIcon.getWidth() + 2 + 1);
		}

		argGraphics.drawString(this.title, iX, 1, Graphics.LEFT | Graphics.TOP);
		argGraphics.setColor(0x0);
		argGraphics.drawLine(0, headerFontHeight + 1, this.canvasWidth,
				headerFontHeight + 1);

		argGraphics.setColor(this.listBgColor);
		argGraphics.drawLine(0, headerFontHeight + 2, this.canvasWidth,
				headerFontHeight + 2);

		headerFontHeight = headerFontHeight + 3;
		return headerFontHeight;
	}

	/**
	 * Clears the row and draws a dotted frame in the item color, which is also returned as the
	 * text color; paintItem sets the stroke back to solid afterwards.
	 */
	private int paintSelectionOutline(Graphics argGraphics, int aX, int aY,
			int aWidth, int aHeight, HistoryRecord lc) {
		argGraphics.setColor(listBgColor);
		argGraphics.fillRect(aX, aY, aWidth, aHeight);
		argGraphics.setStrokeStyle(Graphics.DOTTED);
		argGraphics.setColor(lc.color);
		argGraphics.drawRect(aX, aY, aWidth - 1, aHeight - 1);
		return lc.color;
	}

	/**
	 * Fills the row in the item color between x 1 and width-1, paints the margins and four corner
	 * pixels in the background color, and returns the background color so the text shows inverted.
	 */
	private int paintSelectionFill(Graphics argGraphics, int aX, int aY,
			int aWidth, int aHeight, HistoryRecord lc) {
		int leftTopX, leftTopY, rightBottomX, rowHeight;
		leftTopX = 1;
		leftTopY = aY;
		rightBottomX = aWidth - 1;
		rowHeight = aHeight;
		argGraphics.setColor(lc.color);
		argGraphics.fillRect(leftTopX, leftTopY, rightBottomX - leftTopX,
				rowHeight);
		argGraphics.setColor(listBgColor);
		argGraphics.fillRect(0, leftTopY, leftTopX, rowHeight);
		argGraphics.fillRect(rightBottomX, leftTopY, canvasWidth - rightBottomX, rowHeight);
		// round off the corners
		argGraphics.fillRect(leftTopX, leftTopY, 1, 1);
		argGraphics.fillRect(leftTopX, leftTopY + rowHeight - 1, 1, 1);
		argGraphics.fillRect(rightBottomX - 1, leftTopY, 1, 1);
		argGraphics.fillRect(rightBottomX - 1, leftTopY + rowHeight - 1, 1, 1);
		
		return listBgColor;
	}

	/**
	 * Fills lc for row i, places the row at its offset from firstIndex, and returns the y just
	 * below it. The font is changed only when the row's style differs from the last one used; mode
	 * 3 never draws a selected row.
	 */
	private int paintItem(int i, Graphics graphics, int topMargin,
			int rowHeight, HistoryRecord lc, int fontHeight) {
		int textColor = 0x0;
		int leftMargin = 0;
		int col = 0;
		boolean isSelected = (selectedIndex == i)
				&& (this.selectionMode != 3);
		lc.reset();
		fillItem(i, lc);
		int y = topMargin + ((i - firstIndex) * rowHeight);
		if (this.currentFontStyle != lc.fontStyle) {
			graphics.setFont(getFont(lc.fontStyle));
			currentFontStyle = lc.fontStyle;
		}

		if (isSelected) {
			switch (this.selectionMode) {
			case 1:
				col = this.paintSelectionFill(graphics, 0, y, this.canvasWidth,
						rowHeight, lc);
				break;
			case 2:
				col = this.paintSelectionOutline(graphics, 0, y,
						this.canvasWidth, rowHeight, lc);
				break;

			}
		} else {
			graphics.setColor(this.listBgColor);
			graphics.fillRect(0, y, canvasWidth, rowHeight);
			col = lc.color;
		}

		// Left text margin: a third of the row height in mode 1, 2 in mode 2, and 0 in mode 3.
		switch (this.selectionMode) {
		case 1:
			leftMargin = rowHeight / 3;
			break;
		case 2:
			leftMargin = 2;
			break;
		}
		graphics.setColor(col);
		graphics.setStrokeStyle(Graphics.SOLID);
		paintItemText(graphics, lc, isSelected, i, leftMargin, y, canvasWidth
				- (rowHeight / 3), y + rowHeight, fontHeight);
		return y + rowHeight;
	}

	/**
	 * The thumb is one row tall and placed in proportion to the selected index, or to firstIndex
	 * in mode 3, over contentLength, which is at least 1.
	 */
	private void paintScrollbar(Graphics graphics, int scrollbarWidth,
			int topMargin) {
		int rowHeight = getRowHeight();
		int displayedIndex = selectedIndex;
		if (this.selectionMode == 3) {
			displayedIndex = firstIndex;
		}
		int contentLength = 0;
		if (this.selectionMode == 3) {
			contentLength = this.getItemCount() - this.visibleCount;
		} else {
			contentLength = this.getItemCount() - 1;
		}
		if (contentLength < 1) {
			contentLength = 1;
		}
		// Example: height 200, row 20, top 15, and row 5 of 11 selected in mode 1 give
		// contentLength 10, so y1 = 165 * 5 / 10 + 15 = 97 and the thumb spans 97 to 117.
		int y1 = ((canvasHeight - (rowHeight) - topMargin) * displayedIndex)
				/ contentLength + topMargin;
		int y2 = y1 + rowHeight;
		graphics.setColor(ListCanvas.defaultHeaderBgColor);
		graphics.fillRect(canvasWidth, topMargin, scrollbarWidth, y1);
		graphics.fillRect(canvasWidth, y2, scrollbarWidth, canvasHeight - y2);
		graphics.setColor(0);
		graphics.fillRect(canvasWidth, y1, scrollbarWidth, y2 - y1);
	}

	public int getFontHeight() {
		if (cachedFontHeight != -1) {
			return cachedFontHeight;
		}
		final Font defaultFont = this.getFont(Font.STYLE_PLAIN);
		cachedFontHeight = defaultFont.getHeight();
		return cachedFontHeight;
	}

	/**
	 * A fifth of the font height, e.g. 3 pixels for a 16-pixel font.
	 */
	protected final int getScrollbarWidth() {
		return getFontHeight() / 5;
	}

	/**
	 * Paints from firstIndex down until a row reaches the bottom edge, then fills any space left
	 * with the background; resetting currentFontStyle to -1 makes the first row set its font.
	 */
	private int paintItems(Graphics graphics, int topMargin, int fontHeight) {
		HistoryRecord lc = new HistoryRecord();
		int rowHeight;
		rowHeight = getRowHeight();
		int itemCount = this.getItemCount();
		currentFontStyle = -1;
		int bottomLimit = topMargin;
		for (int i = firstIndex; i < itemCount; i++) {
			bottomLimit = paintItem(i, graphics, topMargin, rowHeight, lc,
					fontHeight);
			if (bottomLimit >= canvasHeight) {
				break;
			}
		}
		if (bottomLimit < canvasHeight) {
			graphics.setColor(this.listBgColor);
			graphics.fillRect(0, bottomLimit, canvasWidth, canvasHeight);
		}
		return bottomLimit;
	}

	protected final Font getFont(int style) {
		return Font.getFont(Font.FACE_PROPORTIONAL, style, this.fontSize);
	}

	/**
	 * The order matters: the header is drawn at full width, and visibleCount is computed from its
	 * height; only after that is the width narrowed, so the rows stop where the scrollbar begins.
	 */
	private void paintContent(final Graphics graphics) {
		int topMargin;
		int scrollbarWidth = getScrollbarWidth();
		int fontHeight = this.getFontHeight();
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		topMargin = paintHeader(graphics);
		visibleCount = (canvasHeight - topMargin) / getRowHeight();
		canvasWidth = getWidth() - scrollbarWidth;
		paintItems(graphics, topMargin, fontHeight);
		paintScrollbar(graphics, scrollbarWidth, topMargin);
	}

	/**
	 * Nothing is drawn while suspended. If the offscreen image cannot be created or drawn, the
	 * exception falls back to painting straight onto the screen.
	 */
	protected final void paint(final Graphics graphics) {
		if( suspended ) return;
		if (isDoubleBuffered()) {
			paintContent(graphics);
		} else {
			try {
                if(offscreenImage == null || offscreenImage.getWidth() != getWidth()
                        || offscreenImage.getHeight() != getHeight()){
                    offscreenImage = Image.createImage(getWidth(), getHeight());
                }
				paintingOffscreen = false;
				paintContent(offscreenImage.getGraphics());
				graphics.drawImage(offscreenImage, 0, 0,
						Graphics.LEFT | Graphics.TOP);
			} catch (Exception ex) {
				paintContent(graphics);
			}
		}
		paintingOffscreen = false;
	}

	public void setSubtitlesVisible(boolean visible) {
		showSubtitles = visible;
	}

	/**
	 * Draws the optional icon, the optional sender and timestamp lines, and the row text, each
	 * centred vertically between top and bottom.
	 */
	protected void paintItemText(Graphics graphics, HistoryRecord lc,
			boolean isSelected, int anIndex, int left, int top, int right, int bottom,
			int fontHeight) {
		int iX = 0;
		final ImageList prov = this.getIconProvider();
		if ((prov != null) && (lc.iconIndex != -1)) {
			final Image icon = prov.getImage(lc.iconIndex);
			iX = prov.getWidth() + 3;
			graphics.drawImage(icon, left + 1, ((top + bottom) - prov.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
		}
		final int col = graphics.getColor();
		if (showSubtitles) {
			graphics.setColor(lc.subtitleColor);
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			int h = f.getHeight();
			graphics.setFont(f);
			graphics.drawString(lc.sender, left + iX,
					((top + bottom + 2 - fontHeight) - h * 2) / 2, Graphics.LEFT
							| Graphics.TOP);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics
					.drawString(lc.timestamp, left + iX, ((top + bottom + 8 + 2 - fontHeight) - h) / 2,
							Graphics.LEFT | Graphics.TOP);
			// Moving bottom down by 20 moves the centred main text 10 pixels lower, below the
			// subtitle lines.
			bottom += 20;
		}


		final Font listFont = getFont(lc.fontStyle);
		graphics.setFont(listFont);
		graphics.setColor(col);
		if (lc.text != null) {
			if (anIndex == selectedIndex) {
				// the selected row scrolls horizontally when its text is too wide
				if ((listFont.stringWidth(lc.text) > this.canvasWidth)
						&& (scrollX > 0)) {
					// Example: for 10-character text with scrollX 3 and room for 4 characters,
					// marqueeLength grows while the run still fits and stops at 5, so the
					// characters from 3 up to 7 are drawn; near the end the run stops at the last
					// character.
					if ((scrollX + marqueeLength) > lc.text.length()) {
						scrollX = lc.text.length() - 1;
					}
					while (((scrollX + marqueeLength) <= lc.text.length())
							&& (listFont.substringWidth(lc.text, scrollX,
									marqueeLength) <= this.canvasWidth)) {
						marqueeLength++;
					}

					String substring = lc.text.substring(scrollX, scrollX + marqueeLength
							- 1);

					graphics.drawString(substring, left + iX, ((top + bottom) - fontHeight) / 2,
							Graphics.LEFT | Graphics.TOP);

					marqueeLength = 1;
				} else {
					graphics.drawString(lc.text, left + iX, (top + bottom - fontHeight) / 2,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				graphics.drawString(lc.text, left + iX, (top + bottom - fontHeight) / 2,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * While suspended, paint and repaintIfVisible do nothing; resume repaints.
	 */
	public synchronized void suspend() {
		suspended = true;
	}

	public synchronized void resume() {
		suspended = false;
		repaintIfVisible();
	}

}
