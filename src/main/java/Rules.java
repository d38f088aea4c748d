/*
 * Holds the game tables and rules that the map, cities and computer players share. The unit and
 * terrain tables are read by index: combat, city yields, site scores and worker timers all look up
 * rows of unitTypes, terrainTypes and Tech.improvementTypes. Land areas come from a flood fill,
 * cached until WarGame.terrainMap points to a new array. runAi drives each computer player in turn
 * through its economy (finishWork, chooseResearch, orderCity, which spend Tech.gold and
 * WarGame.supplies through startWork and queueUnit) and then moveAi, which steers each unit with
 * the findPath search and WarGame.moveUnit. Bit 3 of WarGame.tileFlags is shared state: startWork
 * and finishWork set it, and canFortify, orderCity and updateBuilding read it.
 */
import java.util.Vector;

/** Game tables and the rules: combat values, regions, city yields, paths and the computer players. */
public final class Rules {
  /** {moves, attack, defence, domain (0 sea, 1 land), carrier, -, strength (cargo room for carriers), unit needed, improvement needed} */
  public static final byte[][] unitTypes = {
      {1, 1, 2, 1, 0, 0, 5, 1, 12}, {1, 0, 1, 1, 0, 0, 3, 1, 12}, {1, 0, 1, 1, 0, 0, 3, 1, 12},
      {1, 2, 1, 1, 0, 0, 5, 1, 12}, {1, 1, 3, 1, 0, 0, 5, 3, 12}, {2, 3, 1, 1, 0, 0, 5, 3, 0},
      {1, 3, 2, 1, 0, 0, 6, 4, 13}, {1, 2, 4, 1, 0, 0, 6, 4, 13}, {2, 4, 2, 1, 0, 0, 6, 5, 2},
      {1, 5, 2, 1, 0, 0, 7, 6, 4}, {1, 3, 5, 1, 0, 0, 7, 7, 14}, {2, 5, 3, 1, 0, 0, 7, 8, 3},
      {1, 6, 3, 1, 0, 0, 8, 9, 5}, {1, 4, 6, 1, 0, 0, 8, 10, 14}, {2, 6, 4, 1, 0, 0, 8, 11, 16},
      {1, 7, 4, 1, 0, 0, 9, 12, 17}, {1, 5, 7, 1, 0, 0, 9, 13, 18}, {3, 7, 5, 1, 0, 0, 9, 14, 19},
      {1, 9, 5, 1, 0, 0, 10, 15, 22}, {2, 8, 8, 1, 0, 0, 10, 16, 23}, {2, 0, 1, 0, 1, 0, 2, 1, 12},
      {3, 1, 2, 0, 1, 0, 4, 20, 20}, {3, 4, 3, 0, 0, 0, 6, 21, 21}, {4, 6, 5, 0, 0, 0, 8, 22, 21}};
  /** per map byte: {move cost, defence, food, gold, research, frame, overlay frame}; bytes >= 43 are land */
  public static final byte[][] terrainTypes = new byte[128][];
  /**
   * Row 0 holds dx and row 1 holds dy for the eight neighbours, clockwise from the top left: 0 is
   * (-1,-1), 3 is (1,0), 7 is (-1,0); findPath returns these indices and moveAi steps by them.
   */
  public static final byte[][] directions = {{-1, 0, 1, 1, 1, 0, -1, -1}, {-1, -1, -1, 0, 1, 1, 1, 0}};
  public static final byte[] spawnX = new byte[5];
  public static final byte[] spawnY = new byte[5];
  public static final byte[] skillLevels = new byte[8];
  /**
   * One row per player; runAi counts units in 0, their strength in 3, cities in 9 and people in
   * 13, and sets 16 to the city frame from cityFrame.
   */
  public static final short[][] playerStats = new short[8][17];
  /**
   * Area number plus one per tile, 0 for sea; regionMap is the terrain array this was filled for.
   */
  private static byte[][] regions;
  private static byte[][] regionMap;

  static {
    // Each map byte gets a fresh copy of one of seven rows by range; for example byte 50 lies in
    // 43-69 and gets {1, 1, 2, 1, 1, 17, 17}.
    for (int t = 0; t < 128; t++) {
      int k = t < 20 ? 0 : t < 43 ? 1 : t < 70 ? 2 : t < 85 ? 3 : t < 100 ? 4 : t < 112 ? 5 : 6;
      terrainTypes[t] = new byte[][]{{1, 0, 1, 0, 1, 15, 15}, {1, 0, 2, 1, 0, 16, 16}, {1, 1, 2, 1, 1, 17, 17},
          {2, 3, 1, 0, 2, 17, 18}, {2, 4, 0, 2, 1, 17, 19}, {3, 6, 0, 3, 1, 17, 20}, {1, 0, 0, 2, 0, 21, 21}}[k];
    }
  }

  public static final byte combatValue(Unit unit, int kind) {
    // One point is added per three kills, but only to a nonzero base; an attack of 3 with 7 kills
    // gives 5, while an attack of 0 stays 0.
    return (byte) (unitTypes[unit.type][kind] + (unitTypes[unit.type][kind] > 0 ? unit.kills / 3 : 0));
  }

  /** The number of the connected land area at x, y, or -1 at sea. */
  public static final byte regionAt(int x, int y) {
    byte[][] map = WarGame.terrainMap;
    if (!WarGame.isLand(x, y)) {
      return -1;
    }
    // The fill is redone only when terrainMap is a different array; edits made inside the same
    // array leave the cached areas as they were.
    if (regionMap != map) {
      int cols = WarGame.mapCols, rows = WarGame.mapRows;
      regions = new byte[cols][rows];
      regionMap = map;
      // Each tile is marked before it is queued, so it enters the queue at most once and cols *
      // rows slots suffice.
      int[] queue = new int[cols * rows];
      byte next = 0;
      for (int sx = 0; sx < cols; sx++) {
        for (int sy = 0; sy < rows; sy++) {
          if (regions[sx][sy] == 0 && WarGame.isLand(sx, sy)) {
            // Numbers stop rising at 126 so the byte cannot overflow; every area after the 126th
            // shares that number.
            next = (byte) (next == 126 ? 126 : next + 1);
            int head = 0, tail = 0;
            // A tile is packed as x * rows + y and unpacked with / rows and % rows.
            queue[tail++] = sx * rows + sy;
            regions[sx][sy] = next;
            while (head < tail) {
              int cx = queue[head] / rows, cy = queue[head++] % rows;
              for (int d = 0; d < 8; d++) {
                int nx = WarGame.wrapCoord(cx + directions[0][d], cols), ny = WarGame.wrapCoord(cy + directions[1][d], rows);
                if (regions[nx][ny] == 0 && WarGame.isLand(nx, ny)) {
                  regions[nx][ny] = next;
                  queue[tail++] = nx * rows + ny;
                }
              }
            }
          }
        }
      }
    }
    // Stored numbers start at 1 so that 0 can mean unvisited; subtracting one makes the first area
    // 0.
    return (byte) (regions[x][y] - 1);
  }

  /** stats: 0 max population, 1 food, 2 gold, 3 research, 4 growth, 5 defence %. */
  public static final void updateBuilding(Building city) {
    int food = 0, gold = 0, research = 0, defence = 0;
    // Counts are rebuilt from the tiles on every call, so they are cleared first.
    for (int i = 0; i < city.improvements.length; i++) {
      city.improvements[i] = 0;
    }
    for (int tx = 0; tx < 3; tx++) {
      for (int ty = 0; ty < 3; ty++) {
        int x = WarGame.wrapCoord(city.x - 1 + tx, WarGame.mapCols), y = WarGame.wrapCoord(city.y - 1 + ty, WarGame.mapRows);
        byte[] tt = terrainTypes[WarGame.terrainMap[x][y] & 127];
        food += tt[2];
        gold += tt[3];
        research += tt[4];
        byte t = city.tiles[tx][ty];
        // A tile under new construction (positive progress) yields nothing yet; during an upgrade
        // (negative progress) the old improvement still in the tile keeps counting.
        if (t >= 0 && (tx != city.buildX || ty != city.buildY || city.buildProgress <= 0)) {
          city.improvements[t]++;
          byte[] it = Tech.improvementTypes[t];
          food += it[2];
          gold += it[4];
          research += it[5];
          // Improvements 13 and 14 add 25 defence points per unit of their first value.
          if (t == 13 || t == 14) {
            defence += 25 * it[0];
          }
        } else if (GameData.hasBit(WarGame.tileFlags[x][y], 3)) {
          food++;
        }
      }
    }
    short pop = city.population;
    // For example, food 10 and population 12 give a maximum population of 38, food 20 + 3 = 23,
    // and growth 1 + 10 / 4 = 3 while the population is under 38.
    city.stats[0] = (short) (8 + 3 * food);
    city.stats[1] = (short) (food * 2 + pop / 4);
    city.stats[2] = (short) (gold * 2 + pop / 3);
    city.stats[3] = (short) (research + pop / 5);
    city.stats[4] = (short) (pop < city.stats[0] ? 1 + food / 4 : 0);
    // The terrain under the city adds 10 per point of defence; a centre with terrain defence 3
    // adds 30.
    city.stats[5] = (short) (defence + 10 * terrainTypes[WarGame.terrainMap[city.x][city.y] & 127][1]);
  }

  private static int distance(int ax, int ay, int bx, int by) {
    int dx = Math.abs(ax - bx), dy = Math.abs(ay - by);
    // Distance is counted in king moves, taking the shorter way round each axis; with 40 columns,
    // x 2 and x 38 are 4 apart.
    return Math.max(Math.min(dx, WarGame.mapCols - dx), Math.min(dy, WarGame.mapRows - dy));
  }

  public static final boolean isNearBuilding(int x, int y, int range) {
    // The square covers (2 * range + 1) squared tiles including the centre, so range 1 checks nine
    // tiles.
    for (int dx = -range; dx <= range; dx++) {
      for (int dy = -range; dy <= range; dy++) {
        if (WarGame.isBuildingAt(WarGame.wrapCoord(x + dx, WarGame.mapCols), WarGame.wrapCoord(y + dy, WarGame.mapRows))) {
          return true;
        }
      }
    }
    return false;
  }

  /** How good x, y is for a new city of player (0 = unusable). */
  public static final int siteScore(int x, int y, byte player, boolean fresh) {
    // A fresh site skips the spacing check; otherwise no city may stand within two tiles.
    if (!WarGame.isLand(x, y) || WarGame.isBuildingAt(x, y) || !fresh && isNearBuilding(x, y, 2)) {
      return 0;
    }
    // Adds 2 * food + gold + research for each neighbour; eight neighbours of terrain row 2 score
    // 1 + 8 * 6 = 49, well above the 12 that moveAi needs to found a city.
    int score = 1;
    for (int d = 0; d < 8; d++) {
      byte[] tt = terrainTypes[WarGame.terrainMap[WarGame.wrapCoord(x + directions[0][d], WarGame.mapCols)]
          [WarGame.wrapCoord(y + directions[1][d], WarGame.mapRows)] & 127];
      score += 2 * tt[2] + tt[3] + tt[4];
    }
    return score;
  }

  /** Whether the terrain at x, y can be improved by a worker. */
  public static final boolean canFortify(int x, int y) {
    // Bit 3 marks a tile that is already improved or being worked.
    return WarGame.isLand(x, y) && !WarGame.isBuildingAt(x, y) && !GameData.hasBit(WarGame.tileFlags[x][y], 3);
  }

  public static final Building foundCity(Unit unit, byte[] name) {
    return new Building(unit.owner, unit.x, unit.y, (short) (5 + unit.strength), name);
  }

  /**
   * Breadth-first search from (fx, fy) to (tx, ty) over land (domain 1) or sea (0) up to maxSteps steps;
   * returns the direction of the first step, 8 when already there, 10 when there is no path.
   */
  public static final int findPath(short fx, short fy, short tx, short ty, int maxSteps, boolean avoidUnits, byte player, byte domain) {
    if (fx == tx && fy == ty) {
      return 8;
    }
    int cols = WarGame.mapCols, rows = WarGame.mapRows;
    // Per tile: 0 for unvisited, 9 for the start, else the first step's direction plus one.
    byte[] first = new byte[cols * rows];
    // Steps from the start; the search stops at 120 steps so these bytes stay below 127.
    byte[] depth = new byte[cols * rows];
    int[] queue = new int[cols * rows];
    int head = 0, tail = 0;
    queue[tail++] = fx * rows + fy;
    first[fx * rows + fy] = 9;
    while (head < tail) {
      int cell = queue[head++];
      int cx = cell / rows, cy = cell % rows;
      // Tiles at the step limit are reached but never expanded.
      if (depth[cell] >= Math.min(maxSteps, 120)) {
        continue;
      }
      for (int d = 0; d < 8; d++) {
        int nx = WarGame.wrapCoord(cx + directions[0][d], cols), ny = WarGame.wrapCoord(cy + directions[1][d], rows);
        int n = nx * rows + ny;
        if (first[n] != 0) {
          continue;
        }
        // The start's neighbours record their own direction; every later tile inherits its
        // parent's, so the first tile to reach the target carries the first step of a shortest
        // path.
        byte dir = first[cell] == 9 ? (byte) (d + 1) : first[cell];
        // The target is checked before passability, so an enemy unit, a foreign city or a tile of
        // the other domain can still be the goal; reaching it from the start's neighbour d = 3
        // returns 3, one step right.
        if (nx == tx && ny == ty) {
          return dir - 1;
        }
        boolean ok = WarGame.isLand(nx, ny) == (domain == 1);
        // A city tile is passable only for its owner, whatever its terrain.
        if (WarGame.isBuildingAt(nx, ny)) {
          Building c = WarGame.getBuilding(WarGame.tileObjects[nx][ny]);
          ok = c != null && c.owner == player;
        } else if (avoidUnits && WarGame.tileObjects[nx][ny] != 0) {
          ok = false;
        }
        if (ok) {
          first[n] = dir;
          depth[n] = (byte) (depth[cell] + 1);
          queue[tail++] = n;
        }
      }
    }
    return 10;
  }

  /** Task 2: hold (fortify) where it stands; otherwise go active with no target. */
  public static final void assignTask(Unit unit, byte task) {
    // Every task other than 2 clears the target, so moveAi picks a new one.
    unit.state = task == 2 ? (byte) 2 : (byte) 1;
    unit.targetX = -1;
    unit.targetY = -1;
  }

  /** The confirmed special action (dialog 12): disband into the home city, which gains its strength. */
  public static final void performUnitAction(Unit unit) {
    if (unit == null) {
      return;
    }
    Building home = WarGame.getBuilding(unit.homeId);
    // The home city gains strength only if it still belongs to the unit's owner; the unit is
    // removed either way.
    if (home != null && home.owner == unit.owner) {
      home.population += unit.strength;
    }
    WarGame.killUnit(unit, -1);
  }

  public static final int cityFrame(int player) {
    // 0 to 5 researches give frame 0, 6 to 11 give 1, and 12 or more give 2.
    return Math.min(SaveData.researchCount[player] / 6, 2);
  }

  private static Vector list(java.util.Hashtable table, int player) {
    // Returns a copy of the owner's vector, so the callers' loops walk a fixed list even if the
    // table changes while they run.
    Vector v = (Vector) table.get(WarGame.playerKeys[player]);
    Vector copy = new Vector();
    for (int i = 0; v != null && i < v.size(); i++) {
      copy.addElement(v.elementAt(i));
    }
    return copy;
  }

  /** Every computer player takes its turn: economy, research, building, moving, founding, attacking. */
  public static final void runAi() {
    // The human player's finished workers are also released here.
    finishWork(WarGame.humanPlayer);
    Vector players = new Vector();
    for (int i = 0; i < WarGame.activePlayers.size(); i++) {
      players.addElement(WarGame.activePlayers.elementAt(i));
    }
    // Players are walked from a copy; one removed during an earlier turn is skipped by the
    // contains check.
    for (int i = 0; i < players.size(); i++) {
      byte p = ((Byte) players.elementAt(i)).byteValue();
      if (p == WarGame.humanPlayer || !WarGame.activePlayers.contains(new Byte(p))) {
        continue;
      }
      // The progress bar moves on twice per computer player: once before its cities and once
      // before its units.
      Menu.transitionStep++;
      WarGame.resetPlayerStats(p);
      WarGame.updatePlayerUnits(p);
      WarGame.processPlayerTurn(p);
      WarGame.checkResearch(p);
      playerStats[p][16] = (short) cityFrame(p);
      // Runs after processPlayerTurn and before moveAi, so a worker freed here can take a new task
      // this turn.
      finishWork(p);
      chooseResearch(p);
      Vector cities = list(WarGame.buildingsByOwner, p);
      for (int c = 0; c < cities.size(); c++) {
        Building city = WarGame.getBuilding(((Short) cities.elementAt(c)).shortValue());
        if (city != null) {
          // the statistics (WarGame.drawPlayerBars) count a computer player's cities and people here
          playerStats[p][9]++;
          playerStats[p][13] += city.population;
          orderCity(p, city, cities.size());
        }
      }
      Menu.transitionStep++;
      Vector units = list(WarGame.unitsByOwner, p);
      for (int u = 0; u < units.size(); u++) {
        Unit unit = WarGame.getUnit(((Short) units.elementAt(u)).shortValue());
        // The owner check skips units that have changed hands since the list was copied.
        if (unit != null && unit.owner == p) {
          playerStats[p][0]++;
          playerStats[p][3] += unit.strength;
          moveAi(unit);
        }
      }
      WarGame.animStep = 0;
    }
    WarGame.paused = false;
    WarGame.dirty = true;
    Menu.aiRunning = false;
    Menu.showProgress = false;
  }

  /** Workers whose improvement is done mark the tile improved and go active again. */
  private static void finishWork(byte p) {
    Vector units = list(WarGame.unitsByOwner, p);
    for (int i = 0; i < units.size(); i++) {
      Unit u = WarGame.getUnit(((Short) units.elementAt(i)).shortValue());
      if (u != null && u.state == 4) {
        WarGame.tileFlags[u.x][u.y] = GameData.setBit(WarGame.tileFlags[u.x][u.y], 3, true);
        u.state = 1;
      }
    }
  }

  private static void chooseResearch(byte p) {
    // A new goal is picked only when nothing is being researched (kind 0); kind 1 is a unit and
    // kind 2 an improvement.
    if (Tech.researchKind[p] != 0) {
      return;
    }
    for (int pass = 0; pass < 2; pass++) {
      // Each pass draws units or improvements at random.
      boolean unit = pass == GameData.random(0, 1);
      int n = unit ? unitTypes.length : Tech.improvementTypes.length;
      // The scan starts at a random index and wraps, so any researchable type can come first; the
      // first one found is taken.
      int start = GameData.random(0, n - 1);
      for (int k = 0; k < n; k++) {
        int t = (start + k) % n;
        if (Tech.canResearch(p, unit, t)) {
          Tech.researchKind[p] = unit ? 1 : 2;
          WarGame.researchTarget[p] = (short) t;
          return;
        }
      }
    }
  }

  private static void orderCity(byte p, Building city, int cityCount) {
    // Only a city with no tile being worked gets a new improvement.
    if (city.buildX == -1) {
      int best = -1;
      for (int t = 0; t < Tech.improvementTypes.length; t++) {
        byte[] it = Tech.improvementTypes[t];
        // A candidate must be owned, not yet in the city, and leave at least 20 gold and 20
        // supplies; each later candidate replaces the earlier one with a chance of one in three.
        if (GameData.hasBit(Tech.improvementOwners[t], p) && it[6] * 10 <= Tech.gold[p] - 20
            && it[3] * 10 <= WarGame.supplies[p] - 20 && city.improvements[t] == 0
            && (best == -1 || GameData.random(0, 2) == 0)) {
          best = t;
        }
      }
      for (int k = 0; best >= 0 && k < 9; k++) {
        // Here k runs down columns (k / 3 is the column); k = 4 is the city's own centre tile.
        int tx = k / 3, ty = k % 3;
        short x = WarGame.wrapCoord(city.x - 1 + tx, WarGame.mapCols), y = WarGame.wrapCoord(city.y - 1 + ty, WarGame.mapRows);
        // Improvements 20 and 21 need a water tile, the others land.
        if (k != 4 && city.tiles[tx][ty] < 0 && !GameData.hasBit(WarGame.tileFlags[x][y], 3)
            && WarGame.isLand(x, y) == (best != 20 && best != 21)) {
          city.tiles[tx][ty] = (byte) best;
          startWork(city, tx, ty, best, 1);
          break;
        }
      }
    }
    // Once the population exceeds 6, an idle city queues a unit: one in four picks type 1 while it
    // has fewer than 8 cities; otherwise one in six picks type 2; otherwise it takes the last
    // owned land type from 4 upward whose attack matches or beats the best so far, starting from
    // type 3's attack of 2.
    if (city.queuedType == -1 && city.population > 6) {
      int type = 3;
      if (cityCount < 8 && GameData.random(0, 3) == 0) {
        type = 1;
      } else if (GameData.random(0, 5) == 0) {
        type = 2;
      } else {
        for (int t = 4; t < unitTypes.length; t++) {
          if (GameData.hasBit(Tech.unitOwners[t], p) && unitTypes[t][3] == 1 && unitTypes[t][1] >= unitTypes[type][1]) {
            type = t;
          }
        }
      }
      queueUnit(city, type);
    }
  }

  /** Starts building (sign 1) or improving to (sign -1) improvement t on tile tx, ty of the city, paid by its owner. */
  public static final void startWork(Building city, int tx, int ty, int t, int sign) {
    byte[] it = Tech.improvementTypes[t];
    city.buildX = (byte) tx;
    city.buildY = (byte) ty;
    // The magnitude is 2 * (gold cost + supply cost) + 1; costs of 3 and 2 give 11, or -11 for an
    // upgrade, which updateBuilding treats differently.
    city.buildProgress = (short) (sign * (2 * (it[6] + it[3]) + 1));
    Tech.gold[city.owner] -= it[6] * 10;
    WarGame.supplies[city.owner] -= it[3] * 10;
    short x = WarGame.wrapCoord(city.x - 1 + tx, WarGame.mapCols), y = WarGame.wrapCoord(city.y - 1 + ty, WarGame.mapRows);
    // Marks the worked tile so that workers and later orders pass it over.
    WarGame.tileFlags[x][y] = GameData.setBit(WarGame.tileFlags[x][y], 3, true);
  }

  public static final void queueUnit(Building city, int type) {
    city.queuedType = (byte) type;
    city.queuedState = 1;
    // The work needed is three times the type's strength; type 0 (strength 5) needs 15.
    city.productionProgress = (short) (unitTypes[type][6] * 3);
  }

  /** Whether player p has researched improvement t and can pay for it. */
  public static final boolean canAfford(byte p, int t) {
    byte[] it = Tech.improvementTypes[t];
    // Costs are table values times ten; a cost of 4 needs 40 gold.
    return GameData.hasBit(Tech.improvementOwners[t], p) && it[6] * 10 <= Tech.gold[p] && it[3] * 10 <= WarGame.supplies[p];
  }

  private static void moveAi(Unit unit) {
    // Units in states 6 or 3, or with no moves left, are not moved.
    if (unit.state == 6 || unit.state == 3 || unit.movesLeft <= 0) {
      return;
    }
    // Type 0 never moves, and a unit holding a city stays there.
    if (unit.type == 0 || unit.state == 2 && WarGame.isBuildingAt(unit.x, unit.y)) {
      return;
    }
    // A unit above type 2 that is the first garrison entry, or the second of exactly two, holds
    // the city.
    if (WarGame.isBuildingAt(unit.x, unit.y) && unit.type > 2) {
      Building here = WarGame.getBuilding(WarGame.tileObjects[unit.x][unit.y]);
      if (here != null && here.garrison.size() > 0 && ((Short) here.garrison.elementAt(0)).shortValue() == unit.id
          || here != null && here.garrison.size() == 2 && ((Short) here.garrison.elementAt(1)).shortValue() == unit.id) {
        assignTask(unit, (byte) 2);
        return;
      }
    }
    // A type 1 unit on land founds a city where the site scores over 12, and the unit is removed.
    if (unit.type == 1 && unit.region > -1 && siteScore(unit.x, unit.y, unit.owner, false) > 12) {
      Building city = foundCity(unit, GameData.cityName(unit.owner));
      WarGame.killUnit(unit, -1);
      WarGame.addBuilding(city, -1);
      return;
    }
    // A type 2 unit next to a city starts work on an unimproved tile, with its timer set to the
    // terrain's move cost.
    if (unit.type == 2 && canFortify(unit.x, unit.y) && isNearBuilding(unit.x, unit.y, 1)) {
      unit.state = 3;
      unit.timer = terrainTypes[WarGame.terrainMap[unit.x][unit.y] & 127][0];
      return;
    }
    unit.state = 1;
    if (unit.type > 2) {
      // Starting at 13 means only enemies at distance 12 or less, on terrain of the unit's own
      // domain, become targets; the nearest wins.
      int bestDist = 13;
      java.util.Enumeration e = WarGame.objectsById.elements();
      while (e.hasMoreElements()) {
        Object o = e.nextElement();
        int ox, oy;
        if (o instanceof Unit) {
          Unit u = (Unit) o;
          if (u.owner == unit.owner || u.state == 6) {
            continue;
          }
          ox = u.x;
          oy = u.y;
        } else {
          Building b = (Building) o;
          if (b.owner == unit.owner) {
            continue;
          }
          ox = b.x;
          oy = b.y;
        }
        int d = distance(unit.x, unit.y, ox, oy);
        if (d < bestDist && WarGame.isLand(ox, oy) == (unitTypes[unit.type][3] == 1)) {
          bestDist = d;
          unit.targetX = (short) ox;
          unit.targetY = (short) oy;
        }
      }
    }
    // With no target, with the target reached, or on a one-in-ten roll, the unit wanders toward a
    // random tile up to 8 away on each axis.
    if (unit.targetX < 0 || unit.targetX == unit.x && unit.targetY == unit.y || GameData.random(0, 9) == 0) {
      unit.targetX = (short) WarGame.wrapCoord(unit.x + GameData.random(-8, 8), WarGame.mapCols);
      unit.targetY = (short) WarGame.wrapCoord(unit.y + GameData.random(-8, 8), WarGame.mapRows);
    }
    // Up to eight steps, while moves remain and the unit still exists after its last move.
    for (int step = 0; step < 8 && unit.movesLeft > 0 && WarGame.getUnit(unit.id) == unit; step++) {
      int dir = findPath(unit.x, unit.y, unit.targetX, unit.targetY, 30, false, unit.owner, unitTypes[unit.type][3]);
      // Both 8 (already there) and 10 (no path within 30 steps) clear the target.
      if (dir > 7) {
        unit.targetX = -1;
        return;
      }
      boolean fight = WarGame.tileObjects[WarGame.wrapCoord(unit.x + directions[0][dir], WarGame.mapCols)]
          [WarGame.wrapCoord(unit.y + directions[1][dir], WarGame.mapRows)] != 0;
      // A step onto an occupied tile is an attack; while another attack is pending, the unit
      // waits.
      if (fight && WarGame.attackPending) {
        return;
      }
      int result = WarGame.moveUnit(unit, directions[0][dir], directions[1][dir], false);
      WarGame.animStep = 0;
      // Only result 3 lets the unit keep moving; result 1 also clears its target.
      if (result != 3) {
        if (result == 1) {
          unit.targetX = -1;
        }
        return;
      }
    }
  }
}
