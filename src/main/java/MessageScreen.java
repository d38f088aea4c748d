import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Event {
    private byte[] text;
    private boolean fullRepaint;
    private static int playerLineHeight = 10;
    // key sequence that unlocks the debug commands
    private static final byte[] CHEAT_CODE = new byte[] { 8, 8, 8, 8, 8, 8, 8 };
    private static byte cheatProgress;
    
    public final void reset() {
        super.reset();
        this.text = null;
        MessageScreen.playerLineHeight = 10;
    }
    
    public final void layout() {
        this.fullRepaint = false;
        super.layout();
        final int maxRows = (this.availableHeight - 12) / 6;
        final int columnCount = this.columnCount();
        this.rows = this.boxWidth;
        if (this.text.length <= maxRows * columnCount) {
            this.cols = 1;
            while (true) {
                if (this.rows > maxRows) {
                    this.rows = maxRows;
                }
                if (this.cols > columnCount) {
                    this.cols = columnCount;
                }
                if (this.text.length <= this.rows * this.cols || (this.rows == maxRows && this.cols == columnCount)) {
                    break;
                }
                ++this.rows;
                ++this.cols;
            }
        }
        else {
            this.rows = maxRows;
        }
        this.totalCols = Util.countLines(this.text, this.rows);
        if (this.totalCols > columnCount) {
            this.cols = columnCount;
            this.totalCols = Util.countLines(this.text, --this.rows);
            this.scrollable = true;
        }
        else {
            this.cols = this.totalCols;
            this.scrollable = false;
        }
        final int margin = this.scrollable ? 3 : 2;
        this.boxWidth = Math.min((this.rows + margin) * 6, this.availableHeight);
        this.boxSize = this.borderSize + this.padding + this.cols * this.rowHeight;
        if (this.savedX == 0 && this.savedFlag == 0) {
            this.boxX = (Game.screenWidth - this.boxWidth >> 1);
        }
        else {
            this.boxX = this.savedX;
        }
        if (this.fixedY > 1) {
            this.boxY = this.fixedY;
        }
        else {
            this.boxY = (Game.screenHeight - this.boxSize >> 1);
        }
        this.innerX = this.boxX + 6;
        this.innerY = this.boxY + this.borderSize;
        this.fullRepaint = true;
        if (this.kind == 24) {
            final int cellWidth = (MessageScreen.playerLineHeight * Game.activePlayers.size() + 6 + 4);
            if (cellWidth + this.boxSize > this.maxSize) {
                MessageScreen.playerLineHeight = (this.maxSize - this.boxSize - 6) / Game.activePlayers.size();
                this.boxSize = this.maxSize;
            }
            else {
                this.boxSize += cellWidth;
            }
            this.boxSize = Math.min(this.boxSize, this.maxSize);
            this.boxY = (Game.screenHeight - this.boxSize >> 1);
            this.boxWidth = Math.min(112, this.availableHeight);
            this.boxX = (Game.screenWidth - this.boxWidth >> 1);
            this.innerX = this.boxX + 6;
            this.innerY = this.boxY + this.borderSize;
        }
    }
    
    public final void handleKey(final int keyCode) {
        this.fullRepaint = true;
        Engine.redraw = 1;
        final int action = Event.keyMap.toGameAction(keyCode);
        if ((action == 1 || action == Engine.keyFire) && this.options.length == 2) {
            this.message = String.valueOf(this.options[1]);
            Engine.repaint();
            return;
        }
        if (action == 0 || action == 10 || action == Engine.keyBack) {
            this.message = String.valueOf(this.options[0]);
            Engine.repaint();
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
                step = -this.cols;
            }
            else if (action == 9) {
                step = this.cols;
            }
            if (step != 0) {
                this.scrollPos += step;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
                if (this.scrollPos > this.totalCols - this.cols) {
                    this.scrollPos = this.totalCols - this.cols;
                }
            }
        }
        else if (this.command.equals(Util.getString((short)133))) {
            if (MessageScreen.cheatProgress >= MessageScreen.CHEAT_CODE.length) {
                MessageScreen.cheatProgress = 0;
                if (action == 6) {
                    Game.revealArea(0, 0, Game.tileWidth, Game.tileHeight, Game.currentPlayer);
                    return;
                }
                if (action == 2) {
                    if (Game.mission > 0) {
                        ++Game.mission;
                        while (Game.isMissionSkipped(Game.mission) && Game.mission < 23) {
                            ++Game.mission;
                        }
                        System.gc();
                        Engine.setState((byte)4);
                        return;
                    }
                }
                else if (action == 7) {
                    final short tileX = Game.toTile(Game.viewX + (Game.viewWidth >> 1), Game.tileWidth);
                    final short tileY = Game.toTile(Game.viewY + (Game.viewHeight >> 1), Game.tileHeight);
                    if (Util.hasFlag(Game.map[tileX][tileY], (byte)2)) {
                        Game.addUnit(new Unit(Game.currentPlayer, tileX, tileY, (byte)(Game.isPale(tileX, tileY) ? 19 : 23), (byte)1, (short)0), -1);
                        return;
                    }
                }
                else if (action == 4) {
                    Players.gold[Game.currentPlayer] = 100000;
                    Game.funds[Game.currentPlayer] = 100000;
                    return;
                }
                else if (action == 5) {
                    Game.supply[Game.currentPlayer] = 10000;
                    return;
                }
                else if (action == 8) {
                    int unitCount = 0;
                    int buildingCount = 0;
                    for (int index = 0; index < Game.playerCount; ++index) {
                        final String s = Game.playerNames[((Byte) Game.activePlayers.elementAt(index)).byteValue()];
                        final Object units = Game.unitsByOwner.get(s);
                        if (units != null) {
                            unitCount += ((Vector) units).size();
                        }
                        final Object buildings = Game.buildingsByOwner.get(s);
                        if (buildings != null) {
                            buildingCount += ((Vector) buildings).size();
                        }
                    }
                    this.text = Util.toBytes(new StringBuffer().append(Runtime.getRuntime().totalMemory()).append("%").append(Runtime.getRuntime().freeMemory()).append("%[").append(unitCount).append("%]").append(buildingCount).toString());
                    return;
                }
            }
            else {
                if (MessageScreen.CHEAT_CODE[MessageScreen.cheatProgress] == action) {
                    ++MessageScreen.cheatProgress;
                    return;
                }
                MessageScreen.cheatProgress = 0;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (this.fullRepaint) {
            Engine.painting = true;
            super.paint(graphics);
            this.dirty = false;
            if (this.scrollable) {
                this.drawScrollbar(graphics, this.cols, this.scrollPos);
            }
            System.gc();
            Util.drawText(graphics, this.text, this.scrollPos, this.innerX, this.innerY, this.rows, this.cols, this.rowHeight);
            if (this.kind == 24) {
                Game.drawPlayerStats(graphics, this.innerX, this.innerY + this.cols * this.rowHeight + 4, this.rows * 6 + 6 - 1, Game.activePlayers.size() * MessageScreen.playerLineHeight + 6);
            }
            this.fullRepaint = false;
            Engine.painting = false;
        }
        else if (this.scrollable) {
            this.drawHighlight(graphics, 65793 * ((Math.abs(24 - Engine.frame) << 1) * 220 / 48));
        }
    }
    
    public final void setMessage(final short n, final Object[] array) {
        this.text = Util.buildMessage(n, array);
    }
}
