/*
 * Lays out and paints a bordered dialog box: a centred title, an optional sprite, a footer with up
 * to two command hints, and a scrollbar with arrow markers. layout derives the size from the
 * screen, padding, title and command texts, and sets the static cellSize and footerHeight that all
 * boxes share; paintItem, paintScrollbar and visibleRowCount then read them. label and commandIds
 * must be set before layout or paintItem runs, since both read label.length and commandIds[0].
 */
import javax.microedition.lcdui.Graphics;

// Base class for the scrollable dialog boxes.
public abstract class Event {

	/**
	 * The space the box may take.
	 */
	public int width, height;
	/** The footer height. */
	public static byte footerHeight;
	/** The size of the cells. */
	public static byte cellSize;
	/**
	 * Subtracted from the screen-based width and height in layout.
	 */
	public byte paddingLeft, paddingRight, paddingTop, paddingBottom;
	/** Left edge of the box. */
	public int x, /** Top of the text area. */
	y, labelHeight, /** Width of the box. */
	totalWidth, scrollPosition, contentHeight,
	lineWidth, currentIndex, textX;

	public byte dialogId;
	/**
	 * Whether the whole box is painted.
	 */
	public boolean visible = true;

	public boolean scrollable;

	/** The canvas, which turns key codes into game actions. */
	public static Menu canvas;
	/** What the closed dialog returns: the chosen command or item, the position, or the toggles. */
	public Object result;
	/**
	 * icon[0] indexes GameData.spriteSizes; icon[1] is passed to drawSprite, and a third entry, if
	 * present, is drawn first, beneath it.
	 */
	public int[] icon;

	/**
	 * Drawn 6 pixels per byte, so label.length * 6 is its pixel width.
	 */
	public byte[] label;
	/**
	 * The first id is paired with text 93 on the left of the footer, the second with text 94 on
	 * the right; at least one is required.
	 */
	public short[] commandIds;
	/**
	 * valueRange divides in paintScrollbar and must not be zero; rowCount * cellSize sets the
	 * scroll track length.
	 */
	public int valueRange, rowCount, top;

	/**
	 * Also zeroes the static cellSize and footerHeight for every box, so visibleRowCount divides
	 * by zero until layout runs again.
	 */
	public void reset() {
		width = height = x = top =
		totalWidth = contentHeight = lineWidth = currentIndex = textX = y =
		valueRange = rowCount = labelHeight = scrollPosition = 0;
		footerHeight = cellSize = paddingLeft = paddingRight = paddingTop = paddingBottom = 0;
		scrollable = false;

		result = null;
		icon = null;
		label = null;
		commandIds = null;
	}

	public abstract void select(int paramInt);

	/**
	 * Track length is rowCount * cellSize - 18; the thumb length and offset are integer
	 * percentages of valueRange. With valueRange 20, shown 5, first 10, rowCount 6, cellSize 8:
	 * track 30, thumb max(7, 4) = 7, offset 15.
	 */
	public final void paintScrollbar(Graphics g, int shown, int first) {
		g.setColor(0);
		// 6 is the arrow width plus a 4-pixel margin from the right edge; scrollY is a length, not
		// a position.
		int scrollX = x + totalWidth - 6 - 3 - 1, scrollY = rowCount * cellSize - 18;

		paintArrows(g, 0xffffff);
		g.setClip(scrollX - 6, y, 13,
				contentHeight - labelHeight);

		GameData.drawBox(g, scrollX, y + 7 + 1, 6,
				scrollY, false, 0x977251);

		int n = 100 * shown / valueRange;
		int scrollBarHeight = Math.max(n * scrollY / 100, 4);
		int p0 = 100 * first / valueRange;
		int parcelHeight = p0 * scrollY / 100;
		// Keeps the thumb inside the track even after the 4-pixel minimum enlarges it.
		if (parcelHeight + scrollBarHeight > scrollY - 1) {
			parcelHeight = scrollY - scrollBarHeight - 1;
		}

		GameData.drawBox(g, scrollX, y + 7 + 1 + 1 + (parcelHeight), 6,
				scrollBarHeight, true, 0x977251);
	}

	public final void paintArrows(Graphics g, int color) {
		int scrollX = x + totalWidth - 6 - 3 - 1, scrollY = rowCount * cellSize - 18;
		// The lower arrow sits just below the track, which starts after the 7-pixel upper arrow.
		int scrollInY = y + 7 + 3 + scrollY;
		g.setClip(scrollX, y, cellSize, contentHeight);
		g.setColor(0x977251);
		g.fillRect(scrollX, y, 6, 7);
		g.fillRect(scrollX, scrollInY, 6, 7);

		// Wraps the shared frame counter so it stays in 1..10.
		if (Menu.arrowFrame > 10) {
			Menu.arrowFrame = 1;
		}

		// Some frames show the scroll keys instead of the arrow glyphs.
		if (Menu.arrowFrame == 2) {
			GameData.drawString(g, "3", scrollX, y);
			GameData.drawString(g, "9", scrollX, scrollInY);
		} else
			if (Menu.arrowFrame == 6) {
				GameData.drawString(g, "2", scrollX, y);
				GameData.drawString(g, "8", scrollX, scrollInY);
			} else {
				GameData.drawString(g, "^", scrollX, y);
				GameData.drawString(g, "_", scrollX, scrollInY);
				g.setClip(scrollX, y, cellSize, contentHeight);
				g.setColor(color);
				g.drawLine(scrollX + 2, y, scrollX + 2, y + 5);
				g.drawLine(scrollX + 1, y + 1, scrollX + 3, y + 1);
				g.drawLine(scrollX, y + 2, scrollX + 4, y + 2);
				g.drawLine(scrollX + 2, scrollInY, scrollX + 2, scrollInY + 5);
				g.drawLine(scrollX, scrollInY + 3, scrollX + 4, scrollInY + 3);
				g.drawLine(scrollX + 1, scrollInY + 4, scrollX + 3, scrollInY + 4);
			}
	}

	/**
	 * Rows fit into the height left after the title area, footer and 2 pixels, e.g. height 150,
	 * labelHeight 16, footer 15 gives n = 117, 117 / 8 = 14, plus GameData.roundingBias(117, 8).
	 */
	public final int visibleRowCount() {
		int n;
		return (n = height - labelHeight - footerHeight - 2) / cellSize + GameData.roundingBias(n, cellSize);
	}

	public void layout() {
		visible = true;
		// Screen width 176 gives 168, or 172 when menuType is 0.
		width = WarGame.screenWidth - 4 - 4;
		height = WarGame.screenHeight - 6;
		if (Menu.menuType == 0) {
			width += 4;
		}

		width -= paddingLeft + paddingRight;
		height -= paddingTop + paddingBottom;
		cellSize = 8;
		footerHeight = 15;
		Menu.repaintAll = false;
		// Title strip, grown by the sprite height plus 2 when an icon is set.
		labelHeight = 8 + cellSize;
		if (icon != null) {
			labelHeight += GameData.spriteSizes[icon[0]][3] + 2;
		}

		int n = GameData.text(commandIds[0]).length;
		for (int i = 1; i < commandIds.length; i++) {
			n = Math.max(GameData.text(commandIds[i]).length, n);
		}

		n += 2;
		// Division binds first, so only 2 * spriteSizes[8][2] is divided by 6.
		totalWidth = Math.max((n * commandIds.length + commandIds.length + 2 * GameData.spriteSizes[8][2] / 6), label.length + 6);
	}

	public void paintItem(Graphics g) {
		if (visible) {
			if (Menu.menuType == 0) {
				Settings.paintState(g);
				if (Settings.state == 4) {
					Settings.drawLogo(g);
				}
			}

			g.setColor(0);

			int min = top + 4 + (cellSize >> 1) - 2;
			int max = contentHeight - (min - top);
			g.setClip(x, top, totalWidth + 4, contentHeight + 4);
			g.setStrokeStyle(Graphics.DOTTED);

			// Four dotted rectangles, each 1 pixel further in and 2 pixels smaller.
			for (int i = 1; i < 5; i++) {
				g.drawRect(x + 4 + i, min + 4 + i, totalWidth - (i << 1), max - (i << 1));
			}

			Tech.drawPanel(g, x - 1, min - 1, totalWidth + 2, max + 2, 0x977251);

			// Centres the title; the subtraction happens before the shift.
			int n = x + (totalWidth - label.length * 6 >> 1);
			GameData.drawBox(g, n - 3, top, label.length * 6 + 6, 13, true,
					0xffff66);
			GameData.drawBox(g, n - 2, top + 1, label.length * 6 + 4, 11, false, 0xffff66);

			GameData.drawText(g, label, n, top + 4 - 1);
			if (icon != null) {
				n = x + (totalWidth - GameData.spriteSizes[icon[0]][2] >> 1);
				int n2 = top + 8 + cellSize - 2;
				if (icon.length == 3) {
					GameData.drawSprite(g, icon[0], icon[2], n, n2);
				}

				GameData.drawSprite(g, icon[0], icon[1], n, n2);
			}

			// Footer baseline, with a light then dark line above it as a divider.
			n = top + contentHeight - 7 - 4;
			g.setClip(x + 2, n - 3, totalWidth - 4, 2);
			g.setColor(0xc49365);
			g.drawLine(x + 2, n - 3, x + totalWidth - 4, n - 3);
			g.setColor(0x58331c);
			g.drawLine(x + 2, n - 2, x + totalWidth - 4, n - 2);
			GameData.drawText(g, GameData.concat(GameData.text((short) 93), GameData.text(commandIds[0])),
					x + GameData.spriteSizes[8][2] - 4, n);
			if (commandIds.length > 1) {
				byte[] array = GameData.concat(GameData.text((short) 94), GameData.text(commandIds[1]));
				// Right-aligned using 6 pixels per byte.
				GameData.drawText(g, array, x + totalWidth - array.length * 6 - GameData.spriteSizes[8][2] + 4, n);
			}
		} else {
			// Hidden boxes only refill the content area, keeping the frame already drawn.
			g.setColor(0x977251);
			g.fillRect(x + 2, y - 2, totalWidth - 4, contentHeight - labelHeight - footerHeight + 2);
		}

		g.setColor(0);
	}

	public final void setLabel(short id) {
		label = GameData.text(id);
	}
}
