/*
 * Provides a scrollable list menu on top of Event. layout sizes a box from the item labels,
 * recording in itemRows how many text rows each label wraps to, and centres the box unless
 * padding is set. select turns keys into moves, or into a result followed by Menu.close.
 * paintItem redraws the whole list while fullRepaint is set; otherwise it redraws only the
 * pulsing highlight. In displayMode 1, items can carry icons and, while editing, checkboxes whose
 * states are returned as a semicolon-separated string.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Event {

	public short[] itemIds;
	public Object[][] labelArgs;
	private int[] itemRows;
	public byte commandCount = 2;
	private int rowsAbove;
	private boolean fullRepaint = true;
	/**
	 * 0=default, 1=edit properties select with toggle options
	 */
	public byte displayMode;
	public boolean[] toggles;
	private boolean laidOut;
	public boolean editing;

	/**
	 * Can display icon on the left of choice, 2D array [index][0=sprite index,1=animation frame index].
	 */
	public int[][] iconTable;

	public final void reset() {
		super.reset();
		itemIds = null;
		labelArgs = null;
		itemRows = null;
		commandCount = 2;
		laidOut = false;
		fullRepaint = true;
		rowsAbove = 0;
		toggles = null;
		editing = false;
		iconTable = null;
	}

	/**
	 * Returns the pixels reserved left of the text: the checkbox width plus 2 while editing, and
	 * the first icon's width plus 4.
	 */
	private int measureExtra() {
		int extra = 0;
		if (displayMode == 1) {
			if (editing) {
				extra = GameData.spriteSizes[5][2] + 2;
			}
			if (iconTable != null) {
				extra += GameData.spriteSizes[iconTable[0][0]][2] + 4;
			}
		}
		return extra;
	}

	/**
	 * Converts the pixel width to 6-pixel character cells and stores each label's wrapped row
	 * count. A one-row label gets extra rows so that its icon's height fits. The result is the
	 * total number of rows.
	 */
	private byte layoutItems(int totalWidth) {
		byte layoutHeight = 0;
		int contentWidth = totalWidth / 6 + GameData.roundingBias(totalWidth, 6);
		for (int i = 0; i < itemIds.length; i++) {
			byte[] text;
			if (labelArgs != null) {
				text = GameData.format(itemIds[i], labelArgs[i]);
			} else {
				text = GameData.text(itemIds[i]);
			}
			itemRows[i] = GameData.fitCount(text, contentWidth);
			if (itemRows[i] < 2 && displayMode == 1 && iconTable != null) {
				short spriteWidth = GameData.spriteSizes[iconTable[i][0]][3];
				itemRows[i] += spriteWidth / cellSize + GameData.roundingBias(spriteWidth, cellSize);
			}
			layoutHeight += itemRows[i];
		}
		return layoutHeight;
	}

	public final void layout() {
		// Command ids 90 and, with two columns, 92 must be set before super.layout runs.
		commandIds = new short[commandCount];
		commandIds[0] = 90;
		if (commandCount == 2) {
			commandIds[1] = 92;
		}
		super.layout();
		cellSize += 3;
		itemRows = new int[itemIds.length];
		int extra = measureExtra() + 12;
		int spacing = extra / 6 + GameData.roundingBias(extra, 6);
		int width = spacing * 6;
		totalWidth += 2;
		for (int i = 0; i < itemIds.length; i++) {
			byte[] text;
			if (labelArgs != null) {
				text = GameData.format(itemIds[i], labelArgs[i]);
			} else {
				text = GameData.text(itemIds[i]);
			}
			totalWidth = Math.max(totalWidth, text.length + spacing);
		}
		// totalWidth is counted in characters up to this point; it is then converted to pixels and
		// capped at the box width (this.width).
		totalWidth = Math.min(totalWidth * 6, this.width);
		valueRange = layoutItems(totalWidth - width);

		int height = visibleRowCount();
		contentHeight = labelHeight + footerHeight;
		// If every row fits, there is no scrolling. Otherwise scrollable marks overflow, and the labels
		// are rewrapped 12 pixels narrower to make room for the scrollbar.
		if (height >= valueRange) {
			height = valueRange;
			scrollable = false;
			contentHeight += 2;
		} else {
			scrollable = true;
			valueRange = layoutItems(totalWidth - width - 12);
			lineWidth = -1;
		}
		// From here on, valueRange is the item count, not the row total.
		valueRange = itemIds.length;
		contentHeight += cellSize * height;
		if (paddingLeft == 0 && paddingRight == 0) {
			x = WarGame.screenWidth - totalWidth >> 1;
		} else {
			x = paddingLeft;
		}
		if (paddingTop == 0 && paddingBottom == 0) {
			top = WarGame.screenHeight - contentHeight >> 1;
		} else {
			top = paddingTop;
		}
		rowCount = (contentHeight - labelHeight - footerHeight) / cellSize;
		lineWidth += (totalWidth - width) / 6 + GameData.roundingBias(totalWidth - width, 6);
		y = top + labelHeight + 1;
		// textX is the text start x: 7 pixels inside the box, moved right by any checkbox and icon
		// space.
		textX = x + 6 + 1;
		Menu.menuLevel = 2;
		fullRepaint = true;
		laidOut = true;
		if (displayMode == 1) {
			textX += measureExtra();
		}
	}

	/** 
	 * Process player selection input (d-pad navigation or OK key).
	 */
	public final void select(int keyCode) {
		int action = Event.canvas.translate(keyCode);
		if (displayMode == 1) {
			// While editing, action 10 flips the current toggle and keeps the menu open. Fire or
			// action 0 then returns every toggle as a string, while not editing returns the
			// position as text.
			if (action == 10 || action == Menu.keyFire && !editing) {
				if (editing) {
					toggles[scrollPosition] = !toggles[scrollPosition];
					fullRepaint = true;
				} else {
					result = String.valueOf(scrollPosition);
					Menu.close();
				}
				return;
			} else if (action == 0 || action == Menu.keyFire) {
				if (editing) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < toggles.length; i++) {
						sb.append(toggles[i]).append(';');
					}
					result = sb.toString();
				} else {
					result = String.valueOf(scrollPosition);
				}
				Menu.close();
				return;
			} else if (action == 1 || action == Menu.keyUp) {
				if (commandCount > 1) {
					result = null;
					Menu.close();
					return;
				}
			}
		}
		Menu.frameCount = 1;
		// With two header commands, the up key cancels the menu and returns null result.
		if (action == 1 || action == Menu.keyUp) {
			if (commandCount > 1) {
				result = null;
				Menu.close();
				return;
			}
		}
		if (action == 0 || action == 10 || action == Menu.keyFire) {
			result = new Short(itemIds[scrollPosition]);
			Menu.close();
		} else if (action == 3) {
			scrollPosition++;
			if (scrollPosition >= itemIds.length) {
				scrollPosition = 0;
			}
			fullRepaint = true;
		} else if (action == 2) {
			--scrollPosition;
			if (scrollPosition < 0) {
				scrollPosition = itemIds.length - 1;
			}
			fullRepaint = true;
		} else if (action == 7) {
			// Paging moves rowCount - 1 items and wraps to the opposite end. With 10 items,
			// rowCount 5 and position 2, the result is -2, so the position wraps to 9.
			scrollPosition = scrollPosition - (rowCount - 1);
			if (scrollPosition < 0) {
				scrollPosition = itemIds.length - 1;
			}
			fullRepaint = true;
		} else if (action == 9) {
			scrollPosition = scrollPosition + (rowCount - 1);
			if (scrollPosition >= itemIds.length) {
				scrollPosition = 0;
			}
			fullRepaint = true;
		}
	}

	/**
	 * Renders the list menu.
	 */
	public final void paintItem(Graphics g) {
		if (!laidOut) {
			return;
		}
		Menu.busy = true;
		if (fullRepaint) {
			super.paintItem(g);
			visible = false;
			int skipped = 0;
			int end = itemIds.length;
			if (scrollable) {
				int width = 0;
				// The first item shown is the earliest one from which the selected item's last row
				// still fits. With rows {2,2,2}, rowCount 4 and selection 2, the total is 6, so
				// the list starts at item 1.
				for (int i = 0; i <= scrollPosition; i++) {
					width += itemRows[i];
				}
				int offset = 0;
				if (width > rowCount) {
					for (int i = 0; i <= scrollPosition; i++) {
						if (width - offset <= rowCount) {
							skipped = i;
							break;
						}
						offset += itemRows[i];
					}
				}
				int sum = 0;
				// end is the first item whose rows no longer fit below the first item shown.
				for (int i = skipped; i < itemIds.length; i++) {
					if ((sum += itemRows[i]) > rowCount) {
						end = i;
						break;
					}
				}
				paintScrollbar(g, end - skipped, skipped);
				g.setClip(x, top, totalWidth, contentHeight);
			}
			int rowY = y;
			rowsAbove = 0;
			for (int idx = skipped; idx < end; ++idx) {
				byte[] text;
				if (displayMode == 1) {
					if (iconTable != null) {
						short offset = 0;
						if (editing) {
							offset = (short) (offset + (GameData.spriteSizes[5][2] + 3));
						}
						GameData.drawSprite(g, iconTable[idx][0], iconTable[idx][1], x + 6 + offset, rowY);
					}
					if (editing) {
						GameData.drawSprite(g, 5, toggles[idx] ? 10 : 9, x + 6, rowY + 1);
					}
				}
				// rowsAbove counts the rows above the selection, which the highlight uses
				// later.
				if (idx < scrollPosition) {
					rowsAbove += itemRows[idx];
				}
				if (labelArgs == null) {
					text = GameData.text(itemIds[idx]);
				} else {
					text = GameData.format(itemIds[idx], labelArgs[idx]);
				}
				if (itemRows[idx] == 1) {
					GameData.drawText(g, text, textX, rowY);
				} else {
					GameData.drawBytes(g, text, 0, textX, rowY, lineWidth, itemRows[idx], cellSize);
				}
				rowY += cellSize * itemRows[idx];
			}
			fullRepaint = false;
			System.gc();
		} else {
			// Multiplying by 65793 copies one grey level into all three colour channels. The level
			// runs from 220 at progress 0 or 48 down to 0 at progress 24; for example, progress 12
			// gives 110.
			int grey = 65793 * ((Math.abs(24 - Menu.progress) << 1) * 220 / 48);
			int highlightY;
			int highlightWidth;
			if (scrollable) {
				highlightWidth = x + totalWidth - 6 - 3 - textX;
				paintArrows(g, grey);
			} else {
				highlightWidth = 3 + 6 * lineWidth;
			}
			highlightY = cellSize * rowsAbove;
			g.setClip(x, top, totalWidth, contentHeight);
			int h = cellSize * itemRows[scrollPosition];
			GameData.drawBox(g, textX - 2, y + highlightY - 2, highlightWidth, h, true, -1, grey, grey);
		}
		Menu.busy = false;
	}
}
