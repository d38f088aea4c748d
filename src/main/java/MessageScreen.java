/*
 * Sizes and shows a text dialog whose message is held as encoded bytes, handles its keys, and
 * paints it. setMessage fills the text, layout then derives the line width, visible rows,
 * wrapped-line count and position, and paintItem draws from those fields. select either closes the
 * dialog with a command id, scrolls the text, or, on one specific label, matches a static key
 * sequence and then runs a game command. Dialog 24 also gets a block of player bars whose line
 * height is static, so it is shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Event {
    private byte[] text;
    /**
     * Set only once layout has finished; while true, paintItem redraws everything, otherwise it
     * only animates the scroll arrows.
     */
    private boolean fullRepaint;
    /**
     * Layout shrinks this for dialog 24 when the bars do not fit, and only reset restores it to
     * 10.
     */
    private static int playerLineHeight = 10;
    // key sequence that unlocks the debug commands
    private static final byte[] CHEAT_CODE = new byte[] { 8, 8, 8, 8, 8, 8, 8 };
    /**
     * Number of CHEAT_CODE entries matched so far; static, so the progress outlives any one
     * screen.
     */
    private static byte cheatProgress;
    
    public final void reset() {
        super.reset();
        this.text = null;
        MessageScreen.playerLineHeight = 10;
    }
    
    /**
     * text must already be set, since its length is read without a null check.
     */
    public final void layout() {
        this.fullRepaint = false;
        super.layout();
        // Characters are 6 pixels wide and 12 pixels go to margins, so a width of 132 gives 20
        // characters.
        final int maxChars = (this.width - 12) / 6;
        final int maxRows = this.visibleRowCount();
        this.lineWidth = this.totalWidth;
        // Grows width and rows together until the text fits, starting from the previous
        // totalWidth; from 4 with 30 bytes and 5 rows, the pairs go 4x1, 5x2, 6x3, 7x4, then 8x5
        // holds 40 and stops.
        if (this.text.length <= maxChars * maxRows) {
            this.rowCount = 1;
            while (true) {
                if (this.lineWidth > maxChars) {
                    this.lineWidth = maxChars;
                }
                if (this.rowCount > maxRows) {
                    this.rowCount = maxRows;
                }
                if (this.text.length <= this.lineWidth * this.rowCount || (this.lineWidth == maxChars && this.rowCount == maxRows)) {
                    break;
                }
                ++this.lineWidth;
                ++this.rowCount;
            }
        }
        else {
            this.lineWidth = maxChars;
        }
        // Treated as the count of wrapped lines at this width; scrolling is clamped against it.
        this.valueRange = GameData.fitCount(this.text, this.lineWidth);
        if (this.valueRange > maxRows) {
            this.rowCount = maxRows;
            // When the lines exceed the rows, one column is given up and the text rewrapped; it
            // comes back as the extra margin unit below.
            this.valueRange = GameData.fitCount(this.text, --this.lineWidth);
            this.scrollable = true;
        }
        else {
            this.rowCount = this.valueRange;
            this.scrollable = false;
        }
        final int margin = this.scrollable ? 3 : 2;
        // For example 8 columns without scrolling gives (8+2)*6 = 60 pixels, capped at the dialog
        // width.
        this.totalWidth = Math.min((this.lineWidth + margin) * 6, this.width);
        this.contentHeight = this.labelHeight + this.footerHeight + this.rowCount * this.cellSize;
        if (this.paddingLeft == 0 && this.paddingRight == 0) {
            this.x = (WarGame.screenWidth - this.totalWidth >> 1);
        }
        else {
            this.x = this.paddingLeft;
        }
        if (this.paddingTop > 1) {
            this.top = this.paddingTop;
        }
        else {
            this.top = (WarGame.screenHeight - this.contentHeight >> 1);
        }
        this.textX = this.x + 6;
        this.y = this.top + this.labelHeight;
        this.fullRepaint = true;
        if (this.dialogId == 24) {
            // Bars take one line per active player plus 10 pixels of spacing.
            final int barsHeight = (MessageScreen.playerLineHeight * WarGame.activePlayers.size() + 6 + 4);
            if (barsHeight + this.contentHeight > this.height) {
                // Shrinks the bar line height to what is left: height 100, content 60 and 5
                // players gives (100-60-6)/5 = 6.
                MessageScreen.playerLineHeight = (this.height - this.contentHeight - 6) / WarGame.activePlayers.size();
                this.contentHeight = this.height;
            }
            else {
                this.contentHeight += barsHeight;
            }
            this.contentHeight = Math.min(this.contentHeight, this.height);
            this.top = (WarGame.screenHeight - this.contentHeight >> 1);
            this.totalWidth = Math.min(112, this.width);
            this.x = (WarGame.screenWidth - this.totalWidth >> 1);
            this.textX = this.x + 6;
            this.y = this.top + this.labelHeight;
        }
    }
    
    public final void select(final int keyCode) {
        this.fullRepaint = true;
        Menu.frameCount = 1;
        final int action = Event.canvas.translate(keyCode);
        // Checked before the confirm keys, so with two commands these keys pick the second one.
        if ((action == 1 || action == Menu.keyUp) && this.commandIds.length == 2) {
            this.result = String.valueOf(this.commandIds[1]);
            Menu.close();
            return;
        }
        if (action == 0 || action == 10 || action == Menu.keyFire) {
            this.result = String.valueOf(this.commandIds[0]);
            Menu.close();
            return;
        }
        if (this.scrollable) {
            int step = 0;
            if (action == 2) {
                step = -1;
            }
            else if (action == 3) {
                step = 1;
            }
            else if (action == 7) {
                step = -this.rowCount;
            }
            else if (action == 9) {
                step = this.rowCount;
            }
            // Rows step by one, pages by rowCount, then clamp to 0..valueRange-rowCount: 12 lines,
            // 5 rows, at 5 a page down gives 10, clamped to 7.
            if (step != 0) {
                this.scrollPosition += step;
                if (this.scrollPosition < 0) {
                    this.scrollPosition = 0;
                }
                if (this.scrollPosition > this.valueRange - this.rowCount) {
                    this.scrollPosition = this.valueRange - this.rowCount;
                }
            }
        }
        else if (new String(this.label).equals(GameData.textString((short)133))) {
            // The key after a full match is consumed here and progress resets whether or not it
            // picks a command.
            if (MessageScreen.cheatProgress >= MessageScreen.CHEAT_CODE.length) {
                MessageScreen.cheatProgress = 0;
                if (action == 6) {
                    WarGame.revealArea(0, 0, WarGame.mapCols, WarGame.mapRows, WarGame.humanPlayer);
                    return;
                }
                if (action == 2) {
                    if (WarGame.levelIndex > 0) {
                        ++WarGame.levelIndex;
                        // Skips every stage for which isNextStage holds, stopping at index 23,
                        // then reopens screen 4.
                        while (WarGame.isNextStage(WarGame.levelIndex) && WarGame.levelIndex < 23) {
                            ++WarGame.levelIndex;
                        }
                        System.gc();
                        Menu.showScreen((byte)4);
                        return;
                    }
                }
                else if (action == 7) {
                    // Centre tile of the view, wrapped into map range.
                    final short tileX = WarGame.wrapCoord(WarGame.viewX + (WarGame.viewCols >> 1), WarGame.mapCols);
                    final short tileY = WarGame.wrapCoord(WarGame.viewY + (WarGame.viewRows >> 1), WarGame.mapRows);
                    // A unit appears only if the tile has flag bit 2, with a type chosen by
                    // whether the tile is land.
                    if (GameData.hasBit(WarGame.tileFlags[tileX][tileY], 2)) {
                        WarGame.addUnit(new Unit(WarGame.humanPlayer, tileX, tileY, (byte)(WarGame.isLand(tileX, tileY) ? 19 : 23), (byte)1, (short)0), -1);
                        return;
                    }
                }
                else if (action == 4) {
                    Tech.gold[WarGame.humanPlayer] = 30000;
                    SaveData.goldIncomes[WarGame.humanPlayer] = 100000;
                    return;
                }
                else if (action == 5) {
                    WarGame.supplies[WarGame.humanPlayer] = 10000;
                    return;
                }
                else if (action == 8) {
                    int buildingCount = 0;
                    int unitCount = 0;
                    for (int index = 0; index < WarGame.playerCount; ++index) {
                        final String s = WarGame.playerKeys[((Byte) WarGame.activePlayers.elementAt(index)).byteValue()];
                        final Object buildings = WarGame.buildingsByOwner.get(s);
                        if (buildings != null) {
                            buildingCount += ((Vector) buildings).size();
                        }
                        final Object units = WarGame.unitsByOwner.get(s);
                        if (units != null) {
                            unitCount += ((Vector) units).size();
                        }
                    }
                    // Replaces the message with total and free memory and the building and unit
                    // totals; layout is not rerun, so the old width and row count are kept.
                    this.text = GameData.encode(new StringBuffer().append(Runtime.getRuntime().totalMemory()).append("%").append(Runtime.getRuntime().freeMemory()).append("%[").append(buildingCount).append("%]").append(unitCount).toString());
                    return;
                }
            }
            else {
                // A mismatch resets progress without testing this key against the first entry, so
                // the whole sequence must start again.
                if (MessageScreen.CHEAT_CODE[MessageScreen.cheatProgress] == action) {
                    ++MessageScreen.cheatProgress;
                    return;
                }
                MessageScreen.cheatProgress = 0;
            }
        }
    }
    
    public final void paintItem(final Graphics graphics) {
        // Menu.busy is held for the whole redraw.
        if (this.fullRepaint) {
            Menu.busy = true;
            super.paintItem(graphics);
            this.visible = false;
            if (this.scrollable) {
                this.paintScrollbar(graphics, this.rowCount, this.scrollPosition);
            }
            System.gc();
            GameData.drawBytes(graphics, this.text, this.scrollPosition, this.textX, this.y, this.lineWidth, this.rowCount, this.cellSize);
            if (this.dialogId == 24) {
                WarGame.drawPlayerBars(graphics, this.textX, this.y + this.rowCount * this.cellSize + 4, this.lineWidth * 6 + 6 - 1, WarGame.activePlayers.size() * MessageScreen.playerLineHeight + 6);
            }
            this.fullRepaint = false;
            Menu.busy = false;
        }
        else if (this.scrollable) {
            // 65793 copies one level into all three colour channels; the level is 220 when
            // progress is 0 or 48 and 0 at 24, giving a grey pulse.
            this.paintArrows(graphics, 65793 * ((Math.abs(24 - Menu.progress) << 1) * 220 / 48));
        }
    }
    
    /**
     * Only replaces the bytes; layout must run again before painting.
     */
    public final void setMessage(final short n, final Object[] array) {
        this.text = GameData.format(n, array);
    }
}
