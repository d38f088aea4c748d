/*
 * Provides a scrollable list menu on top of Event. layout sizes a box from the item labels,
 * recording in itemWidths how many text rows each label wraps to, and centres the box unless
 * padding is set. select turns keys into moves, or into a result stored in data followed by
 * Menu.close. paintItem redraws the whole list while dirty2 is set; otherwise it redraws only the
 * pulsing highlight. In displayMode 1, items can carry icons and, while editing, checkboxes whose
 * states are returned as a semicolon-separated string.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Event {

	public short[] itemIds2;
	public Object[][] labelArgs;
	private int[] itemWidths;
	public byte columnCount2 = 2;
	private int scrollOffset;
	private boolean dirty2 = true;
	/**
	 * 0=default, 1=edit properties select with toggle options
	 */
	public byte displayMode;
	public boolean[] toggles;
	private boolean visible2;
	public boolean editing;

	/**
	 * Can display icon on the left of choice, 2D array [index][0=sprite index,1=animation frame index].
	 */
	public int[][] iconTable;

	public final void reset() {
		super.reset();
		itemIds2 = null;
		labelArgs = null;
		itemWidths = null;
		columnCount2 = 2;
		visible2 = false;
		dirty2 = true;
		scrollOffset = 0;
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
	 * textX. A one-row label gets extra rows so that its icon's height fits. The result is the
	 * total number of rows.
	 */
	private byte layoutItems(int totalWidth) {
		byte layoutHeight = 0;
		int contentWidth = totalWidth / 6 + GameData.roundingBias(totalWidth, 6);
		for (int i = 0; i < itemIds2.length; i++) {
			byte[] text;
			if (labelArgs != null) {
				text = GameData.format(itemIds2[i], labelArgs[i]);
			} else {
				text = GameData.text(itemIds2[i]);
			}
			itemWidths[i] = GameData.fitCount(text, contentWidth);
			if (itemWidths[i] < 2 && displayMode == 1 && iconTable != null) {
				short spriteWidth = GameData.spriteSizes[iconTable[i][0]][3];
				itemWidths[i] += spriteWidth / cellSize + GameData.roundingBias(spriteWidth, cellSize);
			}
			layoutHeight += itemWidths[i];
		}
		return layoutHeight;
	}

	public final void layout() {
		// Command ids 90 and, with two columns, 92 must be set before super.layout runs.
		itemIds = new short[columnCount2];
		itemIds[0] = 90;
		if (columnCount2 == 2) {
			itemIds[1] = 92;
		}
		super.layout();
		cellSize += 3;
		itemWidths = new int[itemIds2.length];
		int extra = measureExtra() + 12;
		int spacing = extra / 6 + GameData.roundingBias(extra, 6);
		int width = spacing * 6;
		totalWidth += 2;
		for (int i = 0; i < itemIds2.length; i++) {
			byte[] text;
			if (labelArgs != null) {
				text = GameData.format(itemIds2[i], labelArgs[i]);
			} else {
				text = GameData.text(itemIds2[i]);
			}
			totalWidth = Math.max(totalWidth, text.length + spacing);
		}
		// totalWidth is counted in characters up to this point; it is then converted to pixels and
		// capped at the box width (this.width).
		totalWidth = Math.min(totalWidth * 6, this.width);
		valueRange = layoutItems(totalWidth - width);

		int height = visibleRowCount();
		contentHeight = labelHeight + footerHeight;
		// If every row fits, there is no scrolling. Otherwise dirty marks overflow, and the labels
		// are rewrapped 12 pixels narrower to make room for the scrollbar.
		if (height >= valueRange) {
			height = valueRange;
			dirty = false;
			contentHeight += 2;
		} else {
			dirty = true;
			valueRange = layoutItems(totalWidth - width - 12);
			index = -1;
		}
		// From here on, valueRange is the item textX, not the row total.
		valueRange = itemIds2.length;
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
		index += (totalWidth - width) / 6 + GameData.roundingBias(totalWidth - width, 6);
		y = top + labelHeight + 1;
		// textX is the text start x: 7 pixels inside the box, moved right by any checkbox and icon
		// space.
		textX = x + 6 + 1;
		Menu.menuLevel = 2;
		dirty2 = true;
		visible2 = true;
		if (displayMode == 1) {
			textX += measureExtra();
		}
	}

	/** 
	 * Process player selection input (d-pad navigation or OK key).
	 */
	public final void select(int keyCode) {
		int action = Event.state.translate(keyCode);
		if (displayMode == 1) {
			// While editing, action 10 flips the current toggle and keeps the menu open. Fire or
			// action 0 then returns every toggle as a string, while not editing returns the
			// position as text.
			if (action == 10 || action == Menu.keyFire && !editing) {
				if (editing) {
					boolean[] toggs = this.toggles;
					int spos = super.scrollPosition;
					toggs[spos] = !toggs[spos];
					dirty2 = true;
				} else {
					data = String.valueOf(super.scrollPosition);
					Menu.close();
				}
				return;
			} else if (action == 0 || action == Menu.keyFire) {
				if (editing) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < toggles.length; i++) {
						sb.append(toggles[i]).append(';');
					}
					data = sb.toString();
				} else {
					data = String.valueOf(super.scrollPosition);
				}
				Menu.close();
				return;
			} else if (action == 1 || action == Menu.keyUp) {
				if (columnCount2 > 1) {
					data = null;
					Menu.close();
					return;
				}
			}
		}
		Menu.frameCount = 1;
		// With two header commands, the up key cancels the menu and returns null data.
		if (action == 1 || action == Menu.keyUp) {
			if (columnCount2 > 1) {
				data = null;
				Menu.close();
				return;
			}
		}
		if (action == 0 || action == 10 || action == Menu.keyFire) {
			data = new Short(itemIds2[super.scrollPosition]);
			Menu.close();
		} else if (action == 3) {
			super.scrollPosition++;
			if (super.scrollPosition >= itemIds2.length) {
				super.scrollPosition = 0;
			}
			dirty2 = true;
		} else if (action == 2) {
			--super.scrollPosition;
			if (super.scrollPosition < 0) {
				super.scrollPosition = itemIds2.length - 1;
			}
			dirty2 = true;
		} else if (action == 7) {
			// Paging moves rowCount - 1 items and wraps to the opposite end. With 10 items,
			// rowCount 5 and position 2, the result is -2, so the position wraps to 9.
			super.scrollPosition = super.scrollPosition - (rowCount - 1);
			if (super.scrollPosition < 0) {
				super.scrollPosition = itemIds2.length - 1;
			}
			dirty2 = true;
		} else if (action == 9) {
			super.scrollPosition = super.scrollPosition + (rowCount - 1);
			if (super.scrollPosition >= itemIds2.length) {
				super.scrollPosition = 0;
			}
			dirty2 = true;
		}
	}

	/**
	 * Renders the list menu.
	 */
	public final void paintItem(Graphics g) {
		if (!visible2) {
			return;
		}
		Menu.busy = true;
		if (dirty2) {
			super.paintItem(g);
			visible = false;
			int skipped = 0;
			int end = itemIds2.length;
			if (dirty) {
				int width = 0;
				// The first item shown is the earliest one from which the selected item's last row
				// still fits. With rows {2,2,2}, rowCount 4 and selection 2, the total is 6, so
				// the list starts at item 1.
				for (int i = 0; i <= super.scrollPosition; i++) {
					width += itemWidths[i];
				}
				int offset = 0;
				if (width > rowCount) {
					for (int i = 0; i <= super.scrollPosition; i++) {
						if (width - offset <= rowCount) {
							skipped = i;
							break;
						}
						offset += itemWidths[i];
					}
				}
				int sum = 0;
				// end is the first item whose rows no longer fit below the first item shown.
				for (int i = skipped; i < itemIds2.length; i++) {
					if ((sum += itemWidths[i]) > rowCount) {
						end = i;
						break;
					}
				}
				paintScrollbar(g, end - skipped, skipped);
				g.setClip(x, top, totalWidth, contentHeight);
			}
			int iconWidth = y;
			scrollOffset = 0;
			for (int idx = skipped; idx < end; ++idx) {
				byte[] text;
				if (displayMode == 1) {
					if (iconTable != null) {
						short offset = 0;
						if (editing) {
							offset = (short) (offset + (GameData.spriteSizes[5][2] + 3));
						}
						GameData.drawSprite(g, iconTable[idx][0], iconTable[idx][1], x + 6 + offset, iconWidth);
					}
					if (editing) {
						GameData.drawSprite(g, 5, toggles[idx] ? 10 : 9, x + 6, iconWidth + 1);
					}
				}
				// scrollOffset counts the rows above the selection, which the highlight uses
				// later.
				if (idx < super.scrollPosition) {
					scrollOffset += itemWidths[idx];
				}
				if (labelArgs == null) {
					text = GameData.text(itemIds2[idx]);
				} else {
					text = GameData.format(itemIds2[idx], labelArgs[idx]);
				}
				if (itemWidths[idx] == 1) {
					GameData.drawText(g, text, textX, iconWidth);
				} else {
					GameData.drawBytes(g, text, 0, textX, iconWidth, index, itemWidths[idx], cellSize);
				}
				iconWidth += cellSize * itemWidths[idx];
			}
			dirty2 = false;
			System.gc();
		} else {
			// Multiplying by 65793 copies one grey level into all three colour channels. The level
			// runs from 220 at progress 0 or 48 down to 0 at progress 24; for example, progress 12
			// gives 110.
			int tilePos = 65793 * ((Math.abs(24 - Menu.progress) << 1) * 220 / 48);
			int tileSize;
			int xOffset;
			if (dirty) {
				xOffset = x + totalWidth - 6 - 3 - textX;
				paintArrows(g, tilePos);
			} else {
				xOffset = 3 + 6 * (index);
			}
			tileSize = cellSize * scrollOffset;
			g.setClip(x, top, totalWidth, contentHeight);
			int h = cellSize * itemWidths[super.scrollPosition];
			GameData.drawBox(g, textX - 2, y + tileSize - 2, xOffset, h, true, -1, tilePos, tilePos);
		}
		Menu.busy = false;
	}
}
