/*
 * Holds the research tables and per-player research state, and decides and offers what a player
 * may research next. Ownership is kept as per-type bitmasks tested with GameData.hasBit, one bit
 * per player index. canResearch checks the exclusion slots, the two prerequisites a row names and
 * current ownership. showResearch runs that check over all unit types and then all improvement
 * rows and hands the matches to Menu.showList. It also has small panel and rectangle drawing
 * helpers.
 */
import javax.microedition.lcdui.Graphics;

/** Research tables and state, improvement types, and a few drawing helpers. */
public final class Tech {
  /** {level, improved tile, food, supply cost, gold, research, gold cost, unit needed, improvement needed} */
  public static final byte[][] improvementTypes = {
      {1, 1, 2, 2, 0, 0, 2, 1, 12}, {2, 1, 3, 3, 0, 0, 3, 4, 0}, {1, 3, 0, 2, 2, 0, 3, 1, 12},
      {2, 3, 0, 3, 3, 0, 4, 5, 2}, {1, 5, 0, 2, 0, 2, 3, 1, 12}, {2, 5, 0, 3, 0, 3, 5, 6, 4},
      {1, 7, 1, 3, 1, 1, 3, 1, 0}, {2, 7, 2, 4, 2, 2, 5, 8, 6}, {1, 8, 0, 2, 0, 0, 2, 1, 12},
      {2, 9, 0, 3, 0, 0, 3, 1, 8}, {3, 10, 0, 4, 0, 0, 5, 9, 9}, {4, 11, 0, 5, 0, 0, 7, 12, 10},
      {1, 12, 1, 1, 1, 0, 1, 1, 12}, {1, 13, 0, 3, 0, 0, 3, 3, 12}, {2, 14, 0, 5, 0, 0, 5, 10, 13},
      {1, 15, 1, 2, 1, 1, 2, 1, 6}, {1, 16, 0, 3, 3, 0, 4, 7, 2}, {1, 17, 0, 3, 0, 3, 4, 9, 4},
      {2, 18, 2, 4, 2, 2, 6, 13, 16}, {2, 19, 0, 4, 1, 4, 6, 14, 17}, {1, 20, 1, 2, 1, 0, 3, 20, 12},
      {2, 21, 2, 4, 2, 0, 5, 21, 20}, {3, 22, 3, 5, 3, 3, 8, 16, 18}, {3, 23, 2, 6, 4, 4, 9, 18, 19},
      {5, 24, 0, 15, 0, 0, 20, 22, 23}};
  /**
   * Per unit type, a bitmask of the players who own it; canResearch indexes it with a type id or
   * with column 7 of a row.
   */
  public static final byte[] unitOwners = new byte[24];
  /**
   * Per improvement row, a bitmask of owning players; canResearch indexes it with a row id or with
   * column 8 of a row.
   */
  public static final byte[] improvementOwners = new byte[25];
  public static final byte[] techIds = new byte[25];
  /**
   * Per player (eight slots); showResearch sets the human's entry to 0 when nothing is left to
   * research.
   */
  public static final int[] researchKind = new int[8];
  public static final short[] researchCosts = {30, 40, 50, 65, 80};
  /**
   * Two type ids per player that canResearch refuses, however the other checks turn out.
   */
  public static final byte[][] excludedUnits = new byte[8][2];
  public static final byte[][] excludedImprovements = new byte[8][2];
  public static final short[] gold = new short[8];
  public static final String[] symbols = {"", "{", "}", "|", "]", "*"};
  public static int displayWidth;
  public static int displayHeight;

  static {
    // Fills techIds with its own indexes, so techIds[i] == i for 0..24.
    for (byte i = 0; i < techIds.length; i++) {
      techIds[i] = i;
    }
  }

  /** Offers (dialog 5) everything the human can research now, units first, in handleEvent's order. */
  public static final void showResearch(int mode) {
    byte p = WarGame.humanPlayer;
    // The buffers hold 49 entries, the 24 unitOwners slots plus the 25 improvement rows.
    short[] labels = new short[49];
    int[][] icons = new int[49][];
    int n = 0;
    for (int t = 0; t < Rules.unitTypes.length; t++) {
      if (canResearch(p, true, t)) {
        // Unit labels are text ids from 66 upward and carry icon kind 2, which showUnitOptions
        // also uses for units.
        labels[n] = (short) (66 + t);
        icons[n++] = new int[]{2, t};
      }
    }
    for (int t = 0; t < improvementTypes.length; t++) {
      if (canResearch(p, false, t)) {
        labels[n] = (short) (100 + t);
        icons[n++] = new int[]{1, t};
      }
    }
    // With no choice left, the research is cleared to kind 0 and target -1, and messageBusy is
    // released, because no dialog will open to release it.
    if (n == 0) {
      researchKind[p] = 0;
      WarGame.researchTarget[p] = -1;
      WarGame.messageBusy = false;
      return;
    }
    // The lists are cut to the n found entries before they are shown.
    short[] shown = new short[n];
    int[][] shownIcons = new int[n][];
    System.arraycopy(labels, 0, shown, 0, n);
    System.arraycopy(icons, 0, shownIcons, 0, n);
    Menu.showList((byte) 5, false, null, shown, null, shownIcons, null, (short) 136, (byte) mode);
  }

  /** Whether player can start researching unit type t (or improvement t) now. */
  public static final boolean canResearch(byte p, boolean unit, int t) {
    byte[] row = unit ? Rules.unitTypes[t] : improvementTypes[t];
    byte[][] ex = unit ? excludedUnits : excludedImprovements;
    // All must hold: t is in neither exclusion slot, p owns the needed unit and the needed
    // improvement, and p doesn't own t yet. For example, improvement row 1 needs unit type 4 and
    // improvement 0 owned, and improvement 1 not owned.
    return ex[p][0] != t && ex[p][1] != t && GameData.hasBit(unitOwners[row[7]], p)
        && GameData.hasBit(improvementOwners[row[8]], p)
        && !GameData.hasBit(unit ? unitOwners[t] : improvementOwners[t], p);
  }

  /** Asks (dialog 12) whether to disband the unit into its home city. */
  public static final void showUnitOptions(Unit unit) {
    // The icon and the label argument both come from the unit's type. The label id uses the same
    // 66-based numbering as showResearch.
    Menu.showMessage((byte) 12, new int[]{2, unit.type}, (short) 174,
        new Object[]{new Short((short) (66 + unit.type))}, new short[]{90, 91}, (short) 135);
  }

  /** A tile already worked by a city (improved or built on). */
  public static final boolean isOccupied(int x, int y) {
    // Tile flag bit 3 or a building on the tile counts as occupied.
    return GameData.hasBit(WarGame.tileFlags[x][y], 3) || WarGame.isBuildingAt(x, y);
  }

  /**
   * Draws a filled box with a one-pixel black border, kept inside w by h through the w - 1, h - 1
   * outline.
   */
  public static final void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
    fillRect(g, x, y, w, h, color);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
  }

  public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }
}
