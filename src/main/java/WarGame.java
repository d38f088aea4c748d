/*
 * Runs the map side of a turn-based strategy game for Java ME, and every method reads and writes a
 * set of shared static tables: the wrapped terrain grid, flag bits per tile, one object id per
 * tile (a building, a unit, or a negative stack id) and per-player vectors of ids. loadMap sizes
 * the grids from a level resource, and beginGame resets rules state and places each player's first
 * city. handleKey and handleEvent turn key presses and dialog results into unit moves, city
 * actions and menus, while moveUnit, attack and drawCombat settle movement and fights. endTurn
 * runs the human player's economy through updatePlayerUnits, processPlayerTurn and checkResearch,
 * then hands over to Rules.runAi. paint draws from an off-screen buffer of the area around the
 * view centre, plays move and combat animations, and shows queued messages one per frame, newest
 * first.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class WarGame {
  /**
   * Level fail conditions read by checkFailConditions: key 0 holds an "x;y" city that must stay
   * the human's or the neutral's, key 1 a Byte minimum city count, key 2 an Integer turn at which
   * the level fails.
   */
  public static final Hashtable flags;
  /**
   * Level win conditions keyed 0 to 8 and 11, read by checkWinConditions; with winMode 10 any
   * single met condition wins, otherwise all of them must hold.
   */
  public static final Hashtable winConditions;
  /**
   * Per-player supply stock, indexed by player number; cities add their stats[1] each turn, and
   * every unit other than type 0 costs its strength in upkeep.
   */
  public static final int[] supplies;
  /**
   * Per-player figure moved in step with supplies, but credited with only half of each city's
   * stats[1].
   */
  public static final int[] incomes;
  /**
   * Per-direction result of the last drawMoveOptions scan, one slot for each of the eight
   * Rules.directions.
   */
  private static final byte[] neighborFlags;
  /**
   * Combat score adjustment in percent, indexed by Rules.skillLevels; resetGame gives the human
   * level 2, which changes nothing, index 4 adds 30 percent and index 0 takes 30 percent away.
   */
  private static final byte[] bonusPercents;
  /**
   * Hashtable keys for buildingsByOwner and unitsByOwner; a player's number is its index here.
   */
  public static final String[] playerKeys;
  /**
   * Bar colour per player number, used by drawPlayerBars and by playerColor for every player
   * except the neutral one.
   */
  private static final int[] playerColors = {16777062, 16711680, 6487854, 16711935, 10066329, 6612223, 16756480};
  /**
   * Research gathered towards the current goal per player; checkResearch compares it with a cost
   * that grows with each finished research and zeroes it on completion.
   */
  public static final short[] researchPoints;
  /**
   * Per-player research goal: a unit type or an improvement type, as chosen by Tech.researchKind,
   * or -1 to make checkResearch ask the human for a new goal.
   */
  public static final short[] researchTarget;
  /**
   * Combat animation frame; -1 means the next drawCombat call resolves a new round, and 0 to 5 are
   * the hit sprite frames of the current round.
   */
  private static int animTick;
  /**
   * Move animation progress in pixels, from 1 up to tileSize; 0 means no move is being animated,
   * and handleKey ignores keys until it is back at 0.
   */
  public static int animStep;
  /**
   * Unit being animated by drawMoveAnimation; moveUnit sets it only when the human player can see
   * the unit.
   */
  private static Unit animUnit;
  /**
   * Tile step passed to moveUnit, each part -1, 0 or 1, which sets the direction of the sprite
   * offset during the move animation.
   */
  private static int animDx;
  private static int animDy;
  /**
   * Fighting pair for resolveCombat, filled in by attack and read each frame by drawCombat while
   * attackPending is set.
   */
  private static Unit attacker;
  public static Menu menu;
  /**
   * Pixel margins that centre the odd-sized grid of whole tiles on the screen; computed by
   * computeViewport.
   */
  private static int offsetX;
  private static int offsetY;
  public static final Hashtable buildingsByOwner;
  public static final Hashtable objectsById;
  /**
   * Next id for buildings and units, which share objectsById, so their ids stay positive and
   * distinct; negative ids belong to stacks.
   */
  private static short nextId;
  /**
   * Id of the selected building, or -1 when none.
   */
  public static short selectedId;
  /**
   * Id of the unit the player is steering or browsing; findFocusUnit replaces it with the player's
   * first unit when the id no longer exists.
   */
  public static short focusId;
  public static int screenHeight;
  public static int screenWidth;
  private static boolean gameOver;
  public static boolean showStats;
  private static byte[] selectUnitLabel;
  /**
   * Tile of the unit that lost a strength point in the last combat round, where drawCombat plays
   * the hit sprite.
   */
  private static int hitX;
  private static int hitY;
  /**
   * Count of animated combat rounds; past 27, drawCombat no longer plays the round sound while
   * paused.
   */
  public static int combatRounds;
  /**
   * Set after a move or refocus so that the next drawMoveOptions call rescans the neighbour tiles
   * instead of drawing old arrows.
   */
  private static boolean needsRedraw;
  /**
   * 1 while the focused unit is steered with direction keys; in 0 and 2 the map cursor shows and
   * direction keys scroll the view, 2 being entered when browsing units that are not in state 1.
   */
  public static byte inputMode;
  /**
   * Pending Message objects; paint shows the last one first, so the newest queued message is seen
   * first.
   */
  private static final Vector messageQueue;
  /**
   * Free heap measured once when the class loads; addBuilding and addUnit create nothing when it
   * was below 13000 bytes.
   */
  public static long freeMemoryAtStart;
  /**
   * Player that keeps the cities of beaten players, or -1; a non-human player that loses its type
   * 0 unit while there is none takes this role and keeps its own cities.
   */
  public static byte neutralPlayer;
  private static boolean endRequested;
  /**
   * Off-screen image holding the three-by-three tiles around the view centre; renderMap draws into
   * it with its origin moved to mapOriginX, mapOriginY so screen coordinates can be used, and
   * paint blits it back at that point.
   */
  public static Image mapImage;
  private static Image minimapImage;
  public static boolean paused;
  // per tile bits: 2 explored, 3 improved, 4 city
  public static byte[][] tileFlags;
  /**
   * Makes paint rebuild the whole map, the stats and the minimap on its next call; paint clears it
   * once done.
   */
  public static boolean dirty;
  /**
   * Level whose terrain is loaded, or -1; loadMap returns at once when asked for the same level
   * again, and sets this only after the whole grid is read.
   */
  public static byte mapId;
  /**
   * Height of the slide-up soft-key panel on screens under 129 pixels: 0 hidden, 1 to 12 while
   * growing by one pixel a frame, 13 when fully shown.
   */
  private static byte softKeyPanelHeight;
  /**
   * Created once by loadMap, minimapWidth by minimapHeight pixels; drawn dot by dot as tiles are
   * explored or objects move.
   */
  private static Graphics minimapGraphics;
  public static byte minimapHeight;
  public static byte minimapWidth;
  public static byte levelIndex;
  /**
   * True when no unit of the local player can be focused for moving; paint then keeps redrawing
   * the status label, which cycles through three texts.
   */
  private static boolean noSelection;
  /**
   * Last stack id handed out; each new stack first decrements it, so after a reset to -1 stacks
   * get -2, -3 and so on, never clashing with the positive object ids.
   */
  private static short nextGroupId;
  /**
   * Stack id to Vector of Short unit ids; the last element is the top unit, which is drawn,
   * attacked and returned by getTopUnit.
   */
  public static final Hashtable groupsById;
  /**
   * Terrain type per tile, indexed [x][y], used as an index into Rules.terrainTypes; values of 43
   * and above count as land.
   */
  public static byte[][] terrainMap;
  /**
   * Tiles visible across and down, both kept odd by computeViewport so one tile sits exactly at
   * the centre.
   */
  public static int viewCols;
  public static int viewRows;
  private static byte[] endOfTurnLabel;
  public static byte playerCount;
  /**
   * Key of the local player in the owner tables; resetGame derives humanPlayer from it.
   */
  public static Object localPlayerKey;
  public static byte humanPlayer;
  /**
   * Byte numbers of the players still in the game, in turn order; removePlayer takes beaten
   * players out.
   */
  public static final Vector activePlayers;
  /**
   * Map size in tiles as read by loadMap; all coordinates wrap at these sizes in both directions.
   */
  public static byte mapCols;
  public static byte mapRows;
  public static boolean messageBusy;
  private static Unit defender;
  /**
   * Set when the shown message 180 refers to improvement type 24; once the queue is empty, paint
   * finishes the level.
   */
  private static boolean pendingEnd;
  /**
   * Edge of one map tile in pixels; paint picks its cursor offset for 16 and treats any other size
   * like 24.
   */
  public static short tileSize;
  // > 0: id of a single object, < 0: id of a stack in groupsById
  public static short[][] tileObjects;
  public static final Hashtable unitsByOwner;
  /**
   * -1 outside a campaign; otherwise it picks the text that nextLevel shows when no further stage
   * exists.
   */
  public static byte campaignLevel;
  /**
   * 10 means one met win condition is enough and surviving alone also wins; any other value needs
   * every condition met.
   */
  public static byte winMode;
  /**
   * While set, paint hands each frame to drawCombat instead of the normal map drawing.
   */
  public static boolean attackPending;
  /**
   * Map tile shown at the top left of the view, kept inside the map by clampView.
   */
  public static int viewX;
  /**
   * Screen point where mapImage is blitted: the top-left corner of the tile one up and one left of
   * the centre tile.
   */
  public static int mapOriginX;
  public static int viewY;
  public static int mapOriginY;
  /**
   * Current turn, starting at 1 and raised by endTurn after the AI players have moved.
   */
  public static short turnNumber;
  /**
   * Status box text: turnPrefix followed by the turn number, rebuilt by updateTurnLabel.
   */
  private static byte[] turnLabel;
  private static byte[] turnPrefix;

  static {
    // One percentage for each skill level from 0 to 4.
    bonusPercents = new byte[]{-30, -15, 0, 15, 30};
    animTick = -1;
    focusId = 1;
    selectedId = 1;
    nextGroupId = -1;
    nextId = 1;
    inputMode = 0;
    dirty = true;
    turnNumber = 1;
    // Read once at class load; later changes in free memory are not tracked here.
    freeMemoryAtStart = Runtime.getRuntime().freeMemory();
    activePlayers = new Vector<>();
    unitsByOwner = new Hashtable<>();
    buildingsByOwner = new Hashtable<>();
    objectsById = new Hashtable<>();
    groupsById = new Hashtable<>();
    winConditions = new Hashtable<>();
    winMode = 10;
    flags = new Hashtable<>();
    neighborFlags = new byte[8];
    neutralPlayer = -1;
    mapId = -1;
    levelIndex = -1;
    messageQueue = new Vector<>();
    // Seven keys, so player numbers run from 0 to 6.
    playerKeys = new String[]{"r1", "r2", "r3", "r4", "r5", "r6", "r7"};
    researchTarget = new short[8];
    researchPoints = new short[8];
    supplies = new int[8];
    incomes = new int[8];
    campaignLevel = -1;
  }

  /**
   * Unregisters a destroyed unit; when it is type 0, its owner is beaten. The human then loses the
   * game. For another player, its cities go to the neutral player (or it becomes the neutral one),
   * all its other units are removed and message 291 is posted. conqueror is the winning player or
   * -1, and learns where each city that changes hands lies.
   */
  private static void removeUnit(Unit unit, int conqueror) {
    unregisterUnit(unit);
    // Player stat 6 may hold this unit's id; it is cleared and stat 5 counted down, so the stat no
    // longer points at a removed unit.
    if (unit.id == Rules.playerStats[unit.owner][6]) {
      Rules.playerStats[unit.owner][6] = 0;
      Rules.playerStats[unit.owner][5]--;
    }
    // Only losing a type 0 unit has effects beyond the unit itself.
    if (unit.type == 0) {
      if (unit.owner == humanPlayer) {
        gameOver = true;
        postMessage((short) 292, null, null);
        return;
      }
      if (neutralPlayer != unit.owner) {
        // Stays 1 when the cities go to an existing neutral player, so the beaten player is then
        // removed entirely.
        int removeOwner = 1;
        if (neutralPlayer != -1) {
          // Cities are re-owned and added to the neutral list here but left in the old list, which
          // removePlayer drops as a whole further down.
          Vector fromCities = (Vector) buildingsByOwner.get(playerKeys[unit.owner]);
          Vector toCities = (Vector) buildingsByOwner.get(playerKeys[neutralPlayer]);
          Enumeration enumeration = fromCities.elements();
          while (enumeration.hasMoreElements()) {
            Building city;
            (city = getBuilding(((Short) enumeration.nextElement()).shortValue())).owner = neutralPlayer;
            toCities.addElement(new Short(city.id));
            if (conqueror != -1) {
              city.seenBy = GameData.setBit(city.seenBy, conqueror, true);
              if (conqueror == humanPlayer) {
                revealArea(city.x - 1, city.y - 1, 3, 3, humanPlayer);
              }
            }
          }
        } else {
          // With no neutral player yet, the beaten player takes that role and keeps its cities, so
          // it is not removed.
          neutralPlayer = unit.owner;
          removeOwner = 0;
          if (conqueror != -1) {
            Enumeration enumeration = ((Vector) buildingsByOwner.get(playerKeys[neutralPlayer])).elements();
            while (enumeration.hasMoreElements()) {
              Building city;
              if ((city = getBuilding(((Short) enumeration.nextElement()).shortValue())) != null) {
                city.seenBy = GameData.setBit(city.seenBy, conqueror, true);
                if (conqueror == humanPlayer) {
                  revealArea(city.x - 1, city.y - 1, 3, 3, humanPlayer);
                }
              }
            }
          }
        }
        Vector units;
        // unregisterUnit takes each id out of this vector, so reading element 0 size times empties
        // it, where a rising index would skip every second unit.
        int size = (units = (Vector) unitsByOwner.get(playerKeys[unit.owner])).size();
        for (int i = 0; i < size; i++) {
          unregisterUnit(getUnit(((Short) units.elementAt(0)).shortValue()));
        }
        if (removeOwner != 0) {
          removePlayer(unit.owner);
        }
        // The argument is 263 plus the owner number, a text id chosen per player.
        postMessage((short) 291, new Object[]{new Short((short) (263 + unit.owner))}, null);
        return;
      }
    }
  }

  /**
   * Registers a new or restored building: it gets an id, joins its owner's list, marks its tile as
   * a city, counts the land around it and updates what the human sees. forcedId -1 means a freshly
   * founded city; any other value keeps that id and skips waking nearby units and setting the
   * region. Nothing happens when the free memory at start was too low or a building already stands
   * there.
   */
  public static final void addBuilding(Building city, int forcedId) {
    if (freeMemoryAtStart < 13000L) {
      return;
    }
    if (isBuildingAt(city.x, city.y)) {
      return;
    }
    if (forcedId != -1) {
      city.id = (short) forcedId;
      // Keeps nextId above every forced id: forcedId 40 with nextId 12 sets nextId to 41.
      nextId = (short) (Math.max(forcedId, nextId) + 1);
    } else {
      city.id = nextId++;
    }
    objectsById.put(new Short(city.id), city);
    Vector cities;
    if ((cities = (Vector) buildingsByOwner.get(playerKeys[city.owner])) == null) {
      cities = new Vector<>();
      buildingsByOwner.put(playerKeys[city.owner], cities);
    }
    cities.addElement(new Short(city.id));
    // Walks the three-by-three block around the city, wrapping at the map edges.
    for (int dx = -1; dx < 2; dx++) {
      short cx = wrapCoord(dx + city.x, mapCols);
      for (int dy = -1; dy < 2; dy++) {
        short cy = wrapCoord(dy + city.y, mapRows);
        // A new city puts every type 2 unit in the surrounding block, whether alone or stacked,
        // back into state 1.
        if (forcedId == -1) {
          if (tileObjects[cx][cy] < 0) {
            Vector group = (Vector) groupsById.get(new Short(tileObjects[cx][cy]));
            for (int i = 0; i < group.size(); i++) {
              if (getUnit(((Short) group.elementAt(i)).shortValue()).type == 2) {
                getUnit((Short) group.elementAt(i)).state = 1;
              }
            }
          } else if (tileObjects[cx][cy] > 0 && getTopUnit(cx, cy) != null && getTopUnit(cx, cy).type == 2) {
            getTopUnit(cx, cy).state = 1;
          }
        }
        // The centre tile counts too, so a city with land all round gets 9, and one with six land
        // tiles in its block gets 6.
        if (isLand(cx, cy)) {
          city.blockedNeighbors++;
        }
      }
    }
    // The city's id replaces whatever id the tile held; units already there are not moved into the
    // garrison here.
    tileObjects[city.x][city.y] = city.id;
    tileFlags[city.x][city.y] = GameData.setBit(tileFlags[city.x][city.y], 4, true);
    city.seenBy = GameData.setBit(city.seenBy, city.owner, true);
    if (forcedId == -1) {
      city.region = Rules.regionAt(city.x, city.y);
      if (city.owner == humanPlayer) {
        // The owner's new city uncovers a seven-by-seven area, while a foreign city the human has
        // seen only refreshes the minimap around it.
        revealArea(city.x - 3, city.y - 3, 7, 7, humanPlayer);
      } else if (GameData.hasBit(city.seenBy, humanPlayer)) {
        redrawMinimapArea(city.x - 1, city.y - 1, 3, 3);
      }
    }
    // Lets the rules recompute the city's derived stats now that it is placed.
    Rules.updateBuilding(city);
  }

  /**
   * Registers a new or restored unit and places it in one of four ways: alone on an empty tile, in
   * the garrison of a building there, in a carrier's cargo when its state is 6, or on top of a
   * stack. Nothing is added if the memory check fails or the top unit on the tile belongs to
   * another player. forcedId works as in addBuilding, and only fresh units get full strength, full
   * moves and a home city.
   */
  public static final void addUnit(Unit unit, int forcedId) {
    if (freeMemoryAtStart < 13000L) {
      return;
    }
    // getTopUnit returns null on a building tile, so a unit can always be added to a city tile,
    // whoever owns it.
    if (tileObjects[unit.x][unit.y] != 0 && getTopUnit(unit.x, unit.y) != null
        && getTopUnit(unit.x, unit.y).owner != unit.owner) {
      return;
    }
    if (forcedId != -1) {
      unit.id = (short) forcedId;
      nextId = (short) (Math.max(forcedId, nextId) + 1);
    } else {
      unit.id = nextId++;
    }
    objectsById.put(new Short(unit.id), unit);
    Vector units;
    if ((units = (Vector) unitsByOwner.get(playerKeys[unit.owner])) == null) {
      units = new Vector<>();
      unitsByOwner.put(playerKeys[unit.owner], units);
    }
    units.addElement(new Short(unit.id));
    if (tileObjects[unit.x][unit.y] == 0) {
      tileObjects[unit.x][unit.y] = unit.id;
      if (forcedId == -1) {
        // Units off land get region -1; regions are looked up only for land tiles.
        unit.region = isLand(unit.x, unit.y) ? Rules.regionAt(unit.x, unit.y) : (byte) -1;
      }
    } else if (isBuildingAt(unit.x, unit.y)) {
      Building city;
      (city = getBuilding(tileObjects[unit.x][unit.y])).garrison.addElement(new Short(unit.id));
      if (forcedId == -1) {
        // A fresh unit made inside a city takes that city as its home; any unit added there takes
        // the city's region.
        unit.homeId = city.id;
      }
      unit.region = city.region;
      noSelection = false;
    } else if (unit.state == 6) {
      // A carried unit joins the cargo of carrierId, or of the tile's top unit when carrierId is
      // 0, and has no region while carried.
      Unit carrier;
      (carrier = unit.carrierId == 0 ? getTopUnit(unit.x, unit.y) : getUnit(unit.carrierId)).cargo
          .addElement(new Short(unit.id));
      unit.region = -1;
      // The carrier id is stored only for unit types whose column 3 is non-zero.
      if (Rules.unitTypes[unit.type][3] != 0) {
        unit.carrierId = carrier.id;
      }
    } else {
      addToGroup(unit, unit.x, unit.y);
    }
    if (forcedId == -1) {
      // Strength starts at the type's maximum from column 6; moves are kept in ninths, so a type
      // with 2 moves starts with 18.
      unit.strength = Rules.unitTypes[unit.type][6];
      unit.movesLeft = (byte) (Rules.unitTypes[unit.type][0] * 9);
    }
    if (unit.state == 1 && unit.owner == humanPlayer) {
      noSelection = false;
    }
    // Player stats 14 and 15 remember a fresh type 0 unit's id and region, with 0 standing in for
    // no region.
    if (unit.type == 0 && forcedId == -1) {
      Rules.playerStats[unit.owner][15] = unit.region == -1 ? (short) 0 : (short) unit.region;
      Rules.playerStats[unit.owner][14] = unit.id;
    }
    unit.seenBy = GameData.setBit(unit.seenBy, unit.owner, true);
    if (unit.owner == humanPlayer) {
      revealArea(unit.x - 1, unit.y - 1, 3, 3, humanPlayer);
    }
  }

  /**
   * Puts a unit on top of the unit or stack at (x, y), first turning a lone unit into a new stack;
   * the tile then holds the negative stack id. Empty tiles and building tiles are left unchanged,
   * because getTopUnit gives null there. The unit takes the region of the unit it lands on.
   */
  public static final void addToGroup(Unit unit, int x, int y) {
    Unit top;
    if ((top = getTopUnit(x, y)) == null) {
      return;
    }
    Vector group;
    if (tileObjects[x][y] > 0) {
      nextGroupId--;
      (group = new Vector<>()).addElement(new Short(top.id));
      groupsById.put(new Short(nextGroupId), group);
      tileObjects[x][y] = nextGroupId;
    } else {
      group = (Vector) groupsById.get(new Short(tileObjects[x][y]));
    }
    group.addElement(new Short(unit.id));
    unit.region = top.region;
  }

  /**
   * Moves on from a finished level. Stages 0, 10 and 23 never look for a following stage and show
   * dialog 15. Any other stage advances and saves when the resource for the next stage exists.
   * Otherwise it shows dialog 14, whose handling in handleEvent raises levelIndex and loads the
   * next map.
   */
  public static final void nextLevel() {
    Menu.levelFinished = false;
    if (levelIndex != 0 && levelIndex != 10 && levelIndex != 23) {
      if (isNextStage((byte) (levelIndex + 1))) {
        levelIndex++;
        System.gc();
        Menu.saveOrLoad((byte) 2);
        return;
      }
      Menu.sound.play(3, 1);
      Menu.showMessage((byte) 14, null, campaignLevel == -1 ? (short) 289 : (short) (33 + campaignLevel), null,
          new short[]{90}, (short) 150);
      return;
    }
    Menu.sound.play(3, 1);
    Menu.showMessage((byte) 15, new int[]{2, 0}, (short) 290, null, new short[]{90}, (short) 150);
  }

  /**
   * Settles one combat round in which exactly one side loses a strength point, with odds set by
   * the two scores. Base values are scaled by 10 so that the percentage and sixth-based bonuses
   * keep some precision in integer maths. Example: attack 3 at skill 2 scores 30. Defence 2 gives
   * 20, fortified 25, plus 25*3/6 = 12 for terrain bonus 3 makes 37, and skill 4 adds 11 for 48.
   * The attacker then wins the round only when GameData.random(0, 78) comes out below 30.
   */
  private static void resolveCombat() {
    int attack = Rules.combatValue(attacker, 1) * 10;
    int defence = Rules.combatValue(defender, 2) * 10;
    Building city = null;
    // A defender in state 2 gets a quarter more defence.
    if (defender.state == 2) {
      defence += defence >> 2;
    }
    int defenceTotal;
    if (isBuildingAt(defender.x, defender.y)) {
      city = getBuilding(tileObjects[defender.x][defender.y]);
      // Inside a city the building's stats[5] adds a percentage; in the open, terrain column 1
      // adds that many sixths.
      defenceTotal = defence + defence * city.stats[5] / 100;
    } else {
      defenceTotal = defence + defence * Rules.terrainTypes[terrainMap[defender.x][defender.y]][1] / 6;
    }
    int defenceScore = defenceTotal + defenceTotal * bonusPercents[Rules.skillLevels[defender.owner]] / 100;
    int attackScore = attack + attack * bonusPercents[Rules.skillLevels[attacker.owner]] / 100;
    // A draw at or above attackScore goes against the attacker.
    if (GameData.random(0, attackScore + defenceScore) >= attackScore) {
      hitX = attacker.x;
      hitY = attacker.y;
      attacker.strength--;
      return;
    }
    hitX = defender.x;
    hitY = defender.y;
    defender.strength--;
    // A hit on a defender in a populated city also costs the city one population.
    if (city != null && city.population > 0) {
      city.population--;
    }
  }

  /**
   * Starts a fight between two units. The attacker becomes known to the target's owner and loses
   * all remaining moves. When the human sees neither side, up to 50 rounds are resolved at once
   * and the loser dies; after 50 rounds with no loser, both survive weakened. Otherwise the fight
   * is set up for drawCombat, which plays it round by round over later frames.
   */
  private static void attack(Unit from, Unit target) {
    if (from != null && target != null) {
      from.seenBy = GameData.setBit(from.seenBy, target.owner, true);
      if (!GameData.hasBit(from.seenBy, humanPlayer) && !GameData.hasBit(target.seenBy, humanPlayer)) {
        // fight unseen battles out at once
        from.movesLeft = 0;
        defender = target;
        attacker = from;
        for (int round = 0; round < 50; round++) {
          resolveCombat();
          if (attacker.strength <= 0) {
            killUnit(attacker, defender.owner);
            defender.kills++;
            drawMinimapPixel(defender.x, defender.y, true);
            redrawMinimapArea(defender.x - 1, defender.y - 1, 3, 3);
            return;
          }
          if (defender.strength <= 0) {
            // State 20 makes killUnit take every unit stacked with the defender as well.
            defender.state = 20;
            killUnit(defender, attacker.owner);
            attacker.kills++;
            drawMinimapPixel(attacker.x, attacker.y, true);
            redrawMinimapArea(attacker.x - 1, attacker.y - 1, 3, 3);
            return;
          }
        }
        return;
      }
      // A visible fight is centred on screen and handed to paint through attackPending.
      centerView(from.x, from.y);
      from.movesLeft = 0;
      defender = target;
      attacker = from;
      attackPending = true;
      dirty = true;
      return;
    }
  }

  /**
   * Prepares play. With keepState true only the stats flag and the viewport are refreshed;
   * otherwise the map tables and rules state are reset and each active player gets a starting city
   * and units. Each player's site search tries up to 401 random interior land tiles and scores
   * every land neighbour that Rules.isNearBuilding does not place within distance 4 of a building;
   * the best score so far carries over between attempts. A player for whom no site passes
   * isValidSpawn starts without a city.
   */
  public static final void beginGame(boolean keepState) {
    if (!keepState) {
      SaveData.tick();
    }
    showStats = Settings.optionFlags[0];
    if (!keepState && Settings.optionFlags[5]) {
      // A new game blanks the minimap before anything is explored.
      minimapGraphics.setColor(0);
      minimapGraphics.fillRect(0, 0, minimapWidth, minimapHeight);
    }
    computeViewport();
    if (!keepState) {
      SaveData.tick();
    }
    if (keepState) {
      return;
    }
    clearMap();
    resetGame();
    SaveData.rebuildTurnOrder();
    // -1 has every bit set, so these techs count as owned by every player from the start.
    Tech.improvementOwners[12] = -1;
    Tech.unitOwners[1] = -1;
    Tech.unitOwners[2] = -1;
    Tech.unitOwners[3] = -1;
    Menu.beginLoading();
    for (byte index = 0; index < playerCount; index++) {
      SaveData.tick();
      byte player = (Byte) activePlayers.elementAt(index);
      int bestScore = 0;
      short bestX = 0;
      short bestY = 0;
      for (int attempt = 0; attempt <= 400; attempt++) {
        // x and y stay one tile away from the map edges.
        short x = (short) GameData.random(1, mapCols - 2);
        short y = (short) GameData.random(1, mapRows - 2);
        if (isLand(x, y)) {
          for (int dx = -1; dx < 2; dx++) {
            short cx = wrapCoord(x + dx, mapCols);
            for (int dy = -1; dy < 2; dy++) {
              short cy = wrapCoord(y + dy, mapRows);
              int score;
              if (isLand(cx, cy) && !Rules.isNearBuilding(cx, cy, 4)
                  && (score = Rules.siteScore(cx, cy, player, true)) > bestScore) {
                bestScore = score;
                bestX = cx;
                bestY = cy;
              }
            }
          }
          if (bestScore > 0 && isValidSpawn(bestX, bestY)) {
            Building city;
            // Starting cities have population 10 and a type 0 unit; players at skill 3 or more
            // also get a type 1 unit, and at skill 4 a type 3 unit in state 2.
            addBuilding(city = new Building(player, bestX, bestY, (short) 10, GameData.cityName(player)), -1);
            addUnit(new Unit(player, bestX, bestY, (byte) 0, (byte) 1, city.id), -1);
            if (Rules.skillLevels[city.owner] >= 3) {
              addUnit(new Unit(player, bestX, bestY, (byte) 1, (byte) 1, city.id), -1);
              if (Rules.skillLevels[city.owner] == 4) {
                addUnit(new Unit(player, bestX, bestY, (byte) 3, (byte) 2, city.id), -1);
              }
            }
            break;
          }
        }
      }
    }
    System.gc();
    // Focuses the first unit that can move, or else selects the first city.
    if (!selectNextUnit(true)) {
      selectNextBuilding(true);
    }
  }

  /**
   * Centres the view on the selected building; does nothing when selectedId is a unit or unknown.
   */
  private static void centerOnSelected() {
    Building city;
    if ((city = getBuilding(selectedId)) != null) {
      viewX = city.x - (viewCols >> 1);
      viewY = city.y - (viewRows >> 1);
      clampView();
    }
  }

  /**
   * Puts map tile (x, y) under the centre of the view: with 7 columns, x 2 gives viewX -1, which
   * clampView wraps to the last column.
   */
  public static final void centerView(int x, int y) {
    viewX = x - (viewCols >> 1);
    viewY = y - (viewRows >> 1);
    clampView();
  }

  /**
   * After a unit order, steers the next movable unit if there is one, otherwise returns to the
   * cursor.
   */
  private static void updateInputMode() {
    if (selectNextUnit(true)) {
      inputMode = 1;
    } else {
      inputMode = 0;
    }
    dirty = true;
  }

  /**
   * Returns true when any fail condition in flags holds; every entry is evaluated, and unknown
   * keys are ignored.
   */
  private static boolean checkFailConditions() {
    if (flags.size() <= 0) {
      return false;
    }
    boolean failed = false;
    Enumeration enumeration = flags.keys();
    while (true) {
      if (!enumeration.hasMoreElements()) {
        return failed;
      }
      Integer key = (Integer) enumeration.nextElement();
      Object value = flags.get(key);
      switch (key) {
        case 0:
          {
            // value is "x;y" of a city that must not be lost
            String s;
            // Character 59 is ';', which separates x from y.
            short x = Short.parseShort((s = (String) value).substring(0, s.indexOf(59)));
            short y = Short.parseShort(s.substring(s.indexOf(59) + 1));
            // The city only counts once the human has explored its tile and the tile is still
            // flagged as a city.
            if (GameData.hasBit(tileFlags[x][y], 2) && GameData.hasBit(tileFlags[x][y], 4)) {
              Building city;
              // Losing the city to the neutral player does not fail the level; only its removal or
              // capture by anyone else does.
              failed |= (city = getBuilding(tileObjects[x][y])) == null
                  || city.owner != humanPlayer && city.owner != neutralPlayer;
            }
            continue;
          }
        case 1:
          {
            Vector cities;
            failed |= (cities = (Vector) buildingsByOwner.get(localPlayerKey)) == null
                || cities.size() < ((Byte) value).byteValue();
            continue;
          }
        case 2:
          // Fails once the turn number reaches the stored limit.
          failed |= ((Integer) value).intValue() <= turnNumber;
          continue;
        default:
          continue;
      }
    }
  }

  /**
   * Returns true when the human has won. In winMode 10 the human wins as the last player standing,
   * when two players remain and one of them is the neutral one, or as soon as any listed condition
   * is met. In any other mode all conditions must be met, and an empty table never wins.
   */
  private static boolean checkWinConditions() {
    if (winMode == 10
        && (activePlayers.size() == 1 && ((Byte) activePlayers.elementAt(0)).byteValue() == humanPlayer
        || activePlayers.size() == 2 && neutralPlayer != -1)) {
      return true;
    }
    boolean allMet = winConditions.size() > 0;
    boolean met = false;
    Enumeration enumeration = winConditions.keys();
    while (enumeration.hasMoreElements()) {
      Integer key = (Integer) enumeration.nextElement();
      Object value = winConditions.get(key);
      switch (key) {
        case 0:
          {
            Vector cities;
            met = (cities = (Vector) buildingsByOwner.get(localPlayerKey)) != null
                && cities.size() >= ((Integer) value).intValue();
            break;
          }
        case 1:
          {
            Vector cities = (Vector) buildingsByOwner.get(localPlayerKey);
            int count = 0;
            byte required = 0;
            if (cities != null) {
              String s;
              // Value is "type;count": together, the human's cities must hold at least count slots
              // of that tile type, not counting each city's build slot.
              byte tileType = Byte.parseByte((s = (String) value).substring(0, s.indexOf(59)));
              required = Byte.parseByte(s.substring(s.indexOf(59) + 1));
              Enumeration cityIds = cities.elements();
              while (cityIds.hasMoreElements()) {
                Building city = getBuilding(((Short) cityIds.nextElement()).shortValue());
                for (int tx = 0; tx < city.tiles.length; tx++) {
                  for (int ty = 0; ty < city.tiles[0].length; ty++) {
                    if (city.tiles[tx][ty] == tileType && (city.buildX != tx || city.buildY != ty)) {
                      count++;
                    }
                  }
                }
              }
            }
            met = cities != null && count >= required;
            break;
          }
        case 2:
          {
            // Sums stats[4], the growth that processPlayerTurn adds to population each turn, over
            // all the human's cities.
            int total = 0;
            Vector cities = (Vector) buildingsByOwner.get(localPlayerKey);
            Enumeration cityIds = cities == null ? new Vector().elements() : cities.elements();
            while (cityIds.hasMoreElements()) {
              total += getBuilding(((Short) cityIds.nextElement()).shortValue()).stats[4];
            }
            met = total >= ((Integer) value).intValue();
            break;
          }
        case 3:
          {
            // Met when the human owns the explored city at "x;y".
            String s;
            short x = Short.parseShort((s = (String) value).substring(0, s.indexOf(59)));
            short y = Short.parseShort(s.substring(s.indexOf(59) + 1));
            Building city;
            if (GameData.hasBit(tileFlags[x][y], 2) && GameData.hasBit(tileFlags[x][y], 4)
                && (city = getBuilding(tileObjects[x][y])) != null && city.owner == humanPlayer) {
              met = true;
            }
            break;
          }
        case 4:
          {
            Vector units = (Vector) unitsByOwner.get(localPlayerKey);
            byte count = 0;
            short required = 0;
            if (units != null) {
              String s;
              // Value is "type;count"; type -1 counts the human's units in state 4 instead of
              // units of one type.
              byte unitType = Byte.parseByte((s = (String) value).substring(0, s.indexOf(59)));
              required = Short.parseShort(s.substring(s.indexOf(59) + 1));
              Enumeration unitIds = units.elements();
              while (unitIds.hasMoreElements()) {
                Unit unit;
                if ((unit = getUnit(((Short) unitIds.nextElement()).shortValue())).type != unitType
                    && (unitType != -1 || unit.state != 4)) {
                  continue;
                }
                count++;
              }
            }
            met = units != null && count >= required;
            break;
          }
        case 5:
          {
            Vector units;
            met = (units = (Vector) unitsByOwner.get(localPlayerKey)) != null
                && units.size() >= ((Integer) value).intValue();
            break;
          }
        case 6:
          // Met once the human owns the improvement or unit type given by the value.
          met = GameData.hasBit(Tech.improvementOwners[((Integer) value).intValue()], humanPlayer);
          break;
        case 7:
          met = GameData.hasBit(Tech.unitOwners[((Integer) value).intValue()], humanPlayer);
          break;
        case 8:
          {
            String s;
            short x = Short.parseShort((s = (String) value).substring(0, s.indexOf(59)));
            short y = Short.parseShort(s.substring(s.indexOf(59) + 1));
            // Met once the human has explored the tile at "x;y".
            met = GameData.hasBit(tileFlags[x][y], 2);
            break;
          }
        case 11:
          met = ((Integer) value).intValue() <= turnNumber;
          break;
        default:
          break;
      }
      // In winMode 10 the first met condition ends the check.
      if (winMode == 10 && met) {
        return true;
      }
      allMet = allMet && met;
    }
    return allMet;
  }

  /**
   * Removes every active player with neither cities nor units and posts the matching message.
   * Returns true, posting message 292, when the human is removed or was no longer active, which
   * stops the caller's turn processing. Removing the neutral player just clears neutralPlayer.
   */
  private static boolean purgeDefeatedPlayers() {
    int humanAlive = 0;
    for (int i = 0; i < activePlayers.size(); i++) {
      byte player;
      if ((player = ((Byte) activePlayers.elementAt(i)).byteValue()) == humanPlayer) {
        humanAlive = 1;
      }
      Vector cities;
      Vector units;
      if (((cities = (Vector) buildingsByOwner.get(playerKeys[player])) == null || cities.size() == 0)
          && ((units = (Vector) unitsByOwner.get(playerKeys[player])) == null || units.size() == 0)) {
        removePlayer(player);
        // Steps back because removePlayer shortened activePlayers.
        i--;
        playerCount = (byte) activePlayers.size();
        if (player != neutralPlayer) {
          if (player == humanPlayer) {
            postMessage((short) 292, null, null);
            return true;
          }
          postMessage((short) 291, new Object[]{new Short((short) (263 + player))}, null);
        } else {
          neutralPlayer = -1;
        }
      }
    }
    if (humanAlive == 0) {
      postMessage((short) 292, null, null);
      return true;
    }
    return false;
  }

  /**
   * Wraps the view corner back into the map, which continues across its edges in both directions.
   */
  private static void clampView() {
    viewX = wrapCoord(viewX, mapCols);
    viewY = wrapCoord(viewY, mapRows);
  }

  /**
   * Runs one player's city economy for a turn. Each populated city yields supplies, gold, growth
   * and research, advances its build slot and unit order, and may lose people to unrest; an empty
   * city gives up a slot or is abandoned. Afterwards, if supplies or gold have run out, one
   * improvement is sold. Works for any player; for the human, stats are also gathered and messages
   * posted.
   */
  public static final void processPlayerTurn(byte player) {
    Vector cities;
    if ((cities = (Vector) buildingsByOwner.get(playerKeys[player])) == null) {
      return;
    }
    for (int i = 0; i < cities.size(); i++) {
      Building city;
      if ((city = getBuilding(((Short) cities.elementAt(i)).shortValue())) != null) {
        if (city.population > 0) {
          Rules.updateBuilding(city);
          if (player == humanPlayer) {
            // Human stats 7, 8, 9 and 13 gather supply output, gold output, the number of
            // populated cities and total population; resetPlayerStats zeroes them before this
            // runs.
            Rules.playerStats[humanPlayer][7] += city.stats[1];
            Rules.playerStats[humanPlayer][8] += city.stats[2];
            Rules.playerStats[humanPlayer][9]++;
            Rules.playerStats[humanPlayer][13] += city.population;
          }
          supplies[player] += city.stats[1];
          incomes[player] += city.stats[1] >> 1;
          Tech.gold[player] += city.stats[2];
          SaveData.goldIncomes[player] += city.stats[2] >> 1;
          // Growth is capped at stats[0]: a city of 48 with growth 5 and a cap of 50 ends at 50.
          city.population += city.stats[4];
          if (city.population > city.stats[0]) {
            city.population = city.stats[0];
          }
          // With no research goal, any research output makes checkResearch ask the human for one.
          if (Tech.researchKind[player] == 0) {
            if (city.stats[3] > 0 && player == humanPlayer) {
              researchTarget[player] = -1;
            }
          } else {
            researchPoints[player] += city.stats[3];
          }
          byte slotX = city.buildX;
          byte slotY = city.buildY;
          // A positive buildProgress counts down by population each turn, at half speed for tile
          // type 24; a city of 9 building type 24 takes off 4 a turn.
          if (city.buildProgress > 0) {
            city.buildProgress = (short) Math.max(0,
                city.buildProgress - city.population / (city.tiles[slotX][slotY] == 24 ? 2 : 1));
            if (city.buildProgress == 0) {
              if (city.owner == humanPlayer) {
                if (city.tiles[slotX][slotY] == 24) {
                  // Finishing improvement 24 ends the game, for the human or, when built by anyone
                  // else, with message 293.
                  gameOver = true;
                }
                // The second argument is 100 plus the tile type, a text id; paint shows message
                // 180 as a dialog that can open the city.
                postMessage((short) 180, new Object[]{city, new Short((short) (city.tiles[slotX][slotY] + 100))},
                    new int[]{1, city.tiles[slotX][slotY]});
              } else if (city.tiles[slotX][slotY] == 24) {
                gameOver = true;
                postMessage((short) 293, new Object[]{new Short((short) (263 + player))}, null);
              }
              city.buildX = -1;
              city.buildY = -1;
            }
          } else if (city.buildProgress < 0) {
            // A negative buildProgress counts up to 0; the slot then becomes the type in
            // improvementTypes column 1 and its map tile is flagged improved. From -30 at
            // population 12 it takes three turns: -18, -6, 0.
            city.buildProgress = (short) Math.min(0, city.buildProgress + city.population);
            if (city.buildProgress == 0) {
              city.buildX = -1;
              city.buildY = -1;
              city.tiles[slotX][slotY] = Tech.improvementTypes[city.tiles[slotX][slotY]][1];
              // Slot (tx, ty) of the three-by-three city block lies at city.x - 1 + tx, city.y - 1
              // + ty on the map.
              short tx = wrapCoord(city.x - 1 + slotX, mapCols);
              short ty = wrapCoord(city.y - 1 + slotY, mapRows);
              tileFlags[tx][ty] = GameData.setBit(tileFlags[tx][ty], 3, true);
              if (city.owner == humanPlayer) {
                postMessage((short) 180, new Object[]{city, new Short((short) (city.tiles[slotX][slotY] + 100))},
                    new int[]{1, city.tiles[slotX][slotY]});
              }
            }
          }
          if (city.queuedType != -1) {
            // Orders are paid off in population points per turn; once done, the unit appears on
            // the city tile.
            city.productionProgress -= city.population;
            if (city.productionProgress <= 0) {
              short spawnX = city.x;
              short spawnY = city.y;
              // Types with column 3 at 0 appear instead on a slot holding tile 20, the last such
              // slot in scan order; with none, no unit appears but the population cost is still
              // paid.
              if (Rules.unitTypes[city.queuedType][3] == 0) {
                spawnX = -1;
                for (int tx = 0; tx < 3; tx++) {
                  for (int ty = 0; ty < 3; ty++) {
                    if (city.tiles[tx][ty] == 20) {
                      spawnX = wrapCoord(city.x - 1 + tx, mapCols);
                      spawnY = wrapCoord(city.y - 1 + ty, mapRows);
                    }
                  }
                }
              }
              if (spawnX != -1) {
                // State 15 is not kept for new units; they start in state 14.
                if (city.queuedState == 15) {
                  city.queuedState = 14;
                }
                addUnit(new Unit(city.owner, spawnX, spawnY, city.queuedType, city.queuedState, city.id), -1);
              }
              // Production costs population equal to the type's full strength from column 6, but
              // never leaves less than 1.
              city.population -= Rules.unitTypes[city.queuedType][6];
              if (city.population < 1) {
                city.population = 1;
              }
              city.productionProgress = 0;
              city.queuedType = -1;
            }
          }
          // The first of improvement slots 8 to 11 the city has sets the relief level; without any
          // it stays 1.
          byte reliefLevel = 1;
          for (int k = 0; k < 4; k++) {
            if (city.improvements[8 + k] > 0) {
              reliefLevel = Tech.improvementTypes[8 + k][0];
              break;
            }
          }
          // Shift binds looser than minus, so the limit is (population - relief * 12) / 4: a city
          // of 40 with relief 1 loses people when GameData.random(1, 40) is at most 7, while
          // relief 3 keeps a city of 36 calm.
          if (GameData.random(1, city.population) <= city.population - reliefLevel * 12 >> 2) {
            // Loses between 1 and half its population; reason text 182 is added only when no
            // relief improvement exists.
            int lost = GameData.random(1, city.population >> 1);
            city.population -= lost;
            Object reason;
            if (reliefLevel == 1) {
              reason = new Short((short) 182);
            } else {
              reason = "";
            }
            if (city.owner == humanPlayer) {
              postMessage((short) 181, new Object[]{city.name, new Integer(lost), reason}, null);
            }
          }
          continue;
        }
        // A city with no population first tries to give up one improved slot, other than the
        // centre and the build slot, and restarts with population 1; only when no such slot exists
        // is it abandoned.
        int abandoned = 1;
        for (int tx = 0; tx < 3; tx++) {
          int ty = 0;
          while (ty < 3) {
            if (city.tiles[tx][ty] < 0 || tx == 1 && ty == 1 || tx == city.buildX && ty == city.buildY) {
              ty++;
              continue;
            }
            clearCell(city, tx, ty);
            abandoned = 0;
            city.population = 1;
            // Setting tx to 4 ends the outer loop after the first cleared slot.
            tx = 4;
            break;
          }
        }
        if (abandoned != 0) {
          tileFlags[city.x][city.y] = GameData.setBit(tileFlags[city.x][city.y], 4, false);
          // Garrison units come out onto the tile: the first takes the tile and the rest stack on
          // it, all back in state 1 and visible to whoever had seen the city.
          if (city.garrison.size() > 0) {
            tileObjects[city.x][city.y] = 0;
            for (int k = 0; k < city.garrison.size(); k++) {
              Unit unit = getUnit((Short) city.garrison.elementAt(k));
              if (k == 0) {
                tileObjects[city.x][city.y] = unit.id;
              } else {
                addToGroup(unit, unit.x, unit.y);
              }
              unit.state = 1;
              unit.seenBy = city.seenBy;
            }
          } else {
            tileObjects[city.x][city.y] = 0;
          }
          ((Vector) buildingsByOwner.get(playerKeys[city.owner])).removeElement(new Short(city.id));
          // The city's id was removed from the vector being walked, so the index steps back.
          i--;
          objectsById.remove(new Short(city.id));
          if (humanPlayer == city.owner || GameData.hasBit(city.seenBy, humanPlayer)) {
            drawMinimapPixel(city.x, city.y, true);
            redrawMinimapArea(city.x - 1, city.y - 1, 3, 3);
          }
          // Remaining slots are cleared so their map tiles lose the improved flag.
          for (int tx = 0; tx < 3; tx++) {
            for (int ty = 0; ty < 3; ty++) {
              if (city.tiles[tx][ty] > -1) {
                clearCell(city, tx, ty);
              }
            }
          }
          if (city.owner == humanPlayer) {
            postMessage((short) 183, new Object[]{city.name}, null);
          }
        }
      }
    }
    // out of resources: sell the first improvement found, starting at a random city
    if (cities.size() > 0 && (supplies[player] <= 0 || Tech.gold[player] <= 0)) {
      int start;
      // The walk starts at a random city and wraps once; firstPass lets the loop begin at that
      // same index, and the first slot that may be sold is sold and ends this call.
      int index = start = GameData.random(0, cities.size() - 1);
      int firstPass = 1;
      while (index != start || firstPass != 0) {
        Building city = getBuilding(((Short) cities.elementAt(index)).shortValue());
        for (int tx = 0; tx < 3; tx++) {
          for (int ty = 0; ty < 3; ty++) {
            byte tile;
            if ((tile = city.tiles[tx][ty]) >= 0 && (tx != 1 || ty != 1) && (tx != city.buildX || ty != city.buildY)) {
              // Refunds are half of each cost times ten: a cost of 4 in column 6 returns 20 gold.
              int goldRefund = Tech.improvementTypes[tile][6] * 10 >> 1;
              int otherRefund = Tech.improvementTypes[tile][3] * 10 >> 1;
              Tech.gold[player] += goldRefund;
              supplies[player] += otherRefund;
              clearCell(city, tx, ty);
              if (humanPlayer == player) {
                postMessage((short) 185, new Object[]{city.name, new Integer(goldRefund), new Integer(otherRefund)},
                    new int[]{1, tile});
              }
              return;
            }
          }
        }
        index++;
        if (index >= cities.size()) {
          index = 0;
          firstPass = 0;
        }
      }
      return;
    }
  }

  /**
   * Marks the rectangle from (x, y), wrapped at the map edges, as seen by player, setting that bit
   * on foreign buildings and top units there. For the human it also sets the explored bit and
   * paints terrain dots on the minimap. Object dots are then repainted with a one-tile border so
   * nearby markers stay on top.
   */
  public static final void revealArea(int x, int y, int width, int height, byte player) {
    for (int i = 0; i < width; i++) {
      short cx = wrapCoord(x + i, mapCols);
      for (int k = 0; k < height; k++) {
        short cy = wrapCoord(y + k, mapRows);
        if (tileObjects[cx][cy] != 0) {
          if (isBuildingAt(cx, cy)) {
            Building city;
            if ((city = getBuilding(tileObjects[cx][cy])) != null && city.owner != player) {
              city.seenBy = GameData.setBit(city.seenBy, player, true);
            }
          } else {
            Unit unit;
            if ((unit = getTopUnit(cx, cy)) != null && unit.owner != player) {
              unit.seenBy = GameData.setBit(unit.seenBy, player, true);
            }
          }
        }
        if (player == humanPlayer) {
          tileFlags[cx][cy] = GameData.setBit(tileFlags[cx][cy], 2, true);
        }
        if (player == humanPlayer) {
          drawMinimapPixel(cx, cy, true);
        }
      }
    }
    redrawMinimapArea(x - 1, y - 1, width + 2, height + 2);
  }

  /**
   * Empties all object tables and zeroes the tile grids in place; the grids keep the size loadMap
   * gave them.
   */
  public static final void clearMap() {
    buildingsByOwner.clear();
    unitsByOwner.clear();
    objectsById.clear();
    groupsById.clear();
    activePlayers.removeAllElements();
    if (tileObjects != null) {
      for (int x = 0; x < tileObjects.length; x++) {
        for (int y = 0; y < tileObjects[0].length; y++) {
          tileObjects[x][y] = 0;
        }
      }
    }
    if (tileFlags != null) {
      for (int x = 0; x < tileFlags.length; x++) {
        for (int y = 0; y < tileFlags[0].length; y++) {
          tileFlags[x][y] = 0;
        }
      }
    }
    System.gc();
  }

  /**
   * Wraps a view-relative offset so objects across the map seam land near the view: a value below
   * min gets one period added, and a value of max or more is reduced modulo period. On a 40-column
   * map, a city at column 1 seen from viewX 39 gives -38, which becomes 2.
   */
  private static int clampToRange(int value, int min, int max, int period) {
    if (value < min) {
      value = value - period * (value / period) + period;
    }
    if (value >= max) {
      value = value - period * (value / period - 1) - period;
    }
    return value;
  }

  /**
   * Wraps any coordinate into 0 to size - 1 in two steps: a negative value gets a positive
   * multiple of size added, then a value at or above size is reduced. With size 40, -1 gives 39;
   * -40 gives 40 in the first step and 0 in the second; 85 gives 5.
   */
  public static final short wrapCoord(int value, int size) {
    if (value < 0) {
      value = value - size * (value / size) + size;
    }
    if (value >= size) {
      value = value - size * (value / size - 1) - size;
    }
    return (short) value;
  }

  /**
   * Empties one slot of a city's block, cancels construction when it was the build slot, and
   * clears the improved flag on the map tile under it.
   */
  public static final void clearCell(Building city, int slotX, int slotY) {
    city.tiles[slotX][slotY] = -1;
    if (city.buildX == slotX && city.buildY == slotY) {
      city.buildX = -1;
      city.buildY = -1;
      city.buildProgress = 0;
    }
    short tx = wrapCoord(city.x - 1 + slotX, mapCols);
    short ty = wrapCoord(city.y - 1 + slotY, mapRows);
    tileFlags[tx][ty] = GameData.setBit(tileFlags[tx][ty], 3, false);
  }

  /**
   * Takes a unit out of everything that refers to it: its owner's list, the tile, a garrison, a
   * stack or its carrier's cargo, and objectsById. When its tile is explored, the minimap around
   * it is redrawn.
   */
  private static void unregisterUnit(Unit unit) {
    Vector units;
    if ((units = (Vector) unitsByOwner.get(playerKeys[unit.owner])) != null) {
      units.removeElement(new Short(unit.id));
    }
    if (unit.state != 6) {
      // A non-negative tile id here is either a building, whose garrison held the unit, or the
      // unit alone on the tile.
      if (tileObjects[unit.x][unit.y] >= 0) {
        if (isBuildingAt(unit.x, unit.y)) {
          getBuilding(tileObjects[unit.x][unit.y]).garrison.removeElement(new Short(unit.id));
        } else {
          tileObjects[unit.x][unit.y] = 0;
        }
      } else {
        removeFromGroup(unit.x, unit.y, unit.id);
      }
    } else if (getUnit(unit.carrierId) != null) {
      getUnit(unit.carrierId).cargo.removeElement(new Short(unit.id));
    }
    objectsById.remove(new Short(unit.id));
    if (GameData.hasBit(tileFlags[unit.x][unit.y], 2)) {
      drawMinimapPixel(unit.x, unit.y, true);
      redrawMinimapArea(unit.x - 1, unit.y - 1, 3, 3);
    }
  }

  /**
   * Drops a player from the turn order and discards its city and unit lists; this method does not
   * touch objectsById or the map.
   */
  private static void removePlayer(byte player) {
    activePlayers.removeElement(new Byte(player));
    playerCount = (byte) activePlayers.size();
    buildingsByOwner.remove(playerKeys[player]);
    unitsByOwner.remove(playerKeys[player]);
  }

  /**
   * Destroys a unit together with everything it carries; killer is the winning player or -1. A
   * unit marked with state 20 on a stack takes every other unit on that stack with it.
   */
  public static final void killUnit(Unit unit, int killer) {
    if (unit.cargo != null && unit.cargo.size() > 0) {
      // removeUnit drops each passenger from the cargo vector, so element 0 is always the next
      // one.
      while (unit.cargo.size() > 0) {
        removeUnit(getUnit(((Short) unit.cargo.elementAt(0)).shortValue()), killer);
      }
    }
    if (unit.state == 20 && tileObjects[unit.x][unit.y] < 0) {
      Vector group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y]));
      // The unit is taken out first; the rest are removed from the top down, because each removal
      // shrinks the same vector.
      removeFromGroup(unit.x, unit.y, unit.id);
      for (int i = group.size() - 1; i >= 0; i--) {
        removeUnit(getUnit(((Short) group.elementAt(i)).shortValue()), killer);
      }
    }
    removeUnit(unit, killer);
  }

  /**
   * Marks the view centre on the minimap with one pixel that blinks with pulse; its origin matches
   * drawMinimapPanel, whose image sits 2 pixels inside the frame.
   */
  private static void drawMinimapCursor(Graphics graphics, int pulse) {
    if (Settings.optionFlags[5]) {
      // Reduces to 12 when the soft-key bar exists and the screen is at least 129 pixels high, the
      // case in which paint draws the bar along the bottom.
      int barHeight = !Menu.noSoftKeyBar && (Menu.noSoftKeyBar || screenHeight >= 129) ? 12 : 0;
      int px = 2 + wrapCoord(viewX + (viewCols >> 1), mapCols) * minimapWidth / mapCols
          + GameData.roundingBias(wrapCoord(viewX + (viewCols >> 1), mapCols) * minimapWidth, mapCols);
      int py = screenHeight - minimapHeight - 2 - barHeight + wrapCoord(viewY + (viewRows >> 1), mapRows) * minimapHeight / mapRows
          + GameData.roundingBias(wrapCoord(viewY + (viewRows >> 1), mapRows) * minimapHeight, mapRows);
      graphics.setColor(pulse > 2 ? 16777215 : 0);
      graphics.setClip(px, py, 1, 1);
      graphics.drawLine(px, py, px, py);
    }
  }

  /**
   * Centres text at 6 pixels per character over the tile, 11 pixels above the tile's top edge.
   */
  private static void drawTileLabel(Graphics graphics, Graphics buffer, byte[] text, int col, int row) {
    int width = text.length * 6;
    GameData.drawTextBoth(graphics, buffer, text, col * tileSize + offsetX - (width >> 1) + (tileSize >> 1),
        row * tileSize + offsetY - 12 + 1);
  }

  private static void drawBuildings(Graphics graphics, Graphics buffer, int x, int y, int width, int height) {
    for (int i = 0; i < width; i++) {
      short cx = wrapCoord(i + x, mapCols);
      for (int k = 0; k < height; k++) {
        short cy = wrapCoord(k + y, mapRows);
        Building city;
        if (isBuildingAt(cx, cy) && (city = getBuilding(tileObjects[cx][cy])) != null) {
          drawBuilding(graphics, buffer, city);
        }
      }
    }
  }

  /**
   * Draws a building the human has seen: the city sprite picked by the owner's player stat 16,
   * each improved slot of its three-by-three block on explored tiles, a population bar, a garrison
   * mark and, with showStats, its name.
   */
  private static void drawBuilding(Graphics graphics, Graphics buffer, Building city) {
    if (!GameData.hasBit(city.seenBy, humanPlayer)) {
      return;
    }
    // Column and row relative to the view, moved across the map seam by clampToRange.
    int col = clampToRange(city.x - viewX, -2, viewCols + 2, mapCols);
    int row = clampToRange(city.y - viewY, -2, viewRows + 2, mapRows);
    int px = col * tileSize + offsetX;
    int py = row * tileSize + offsetY;
    for (int dy = -1; dy < 2; dy++) {
      short cy = wrapCoord(city.y + dy, mapRows);
      for (int dx = -1; dx < 2; dx++) {
        short cx = wrapCoord(city.x + dx, mapCols);
        byte tile = city.tiles[dx + 1][dy + 1];
        if (dx == 0 && dy == 0) {
          GameData.drawSprite(graphics, buffer, 3, Rules.playerStats[city.owner][16], px, py);
        }
        if (tile >= 0 && GameData.hasBit(tileFlags[cx][cy], 2)) {
          // The build slot shows sprite 30 while an ordinary improvement is built, and 31 for tile
          // types 20, 21 and 24 or for a conversion with negative progress.
          GameData.drawSprite(graphics, buffer, 1,
              city.buildX == dx + 1 && city.buildY == dy + 1
              ? tile != 20 && tile != 21 && tile != 24 && city.buildProgress >= 0 ? 30 : 31 : (int) tile,
              px + dx * tileSize - (dx << 1), py + dy * tileSize - dy * (dx == 0 ? 2 : 6));
        }
      }
    }
    drawBar(graphics, buffer, city.population, city.stats[0], px, py - 3, tileSize, playerColor(city.owner));
    if (city.garrison.size() != 0) {
      GameData.drawTextBoth(graphics, buffer, GameData.encode(Tech.symbols[5]), px, py);
    }
    if (showStats) {
      if (!GameData.hasBit(city.seenBy, humanPlayer)) {
        return;
      }
      drawTileLabel(graphics, buffer, city.name, col, row);
    }
  }

  /**
   * Bottom-right status box. When nothing can be moved, the text cycles with Menu.progress: the
   * select-unit text up to 16, the end-of-turn text up to 32, then the turn label. Otherwise it
   * shows the turn label.
   */
  private static void drawStatusLabel(Graphics graphics) {
    byte[] label;
    if (noSelection && Menu.progress <= 16) {
      label = selectUnitLabel;
    } else if (noSelection && Menu.progress <= 32) {
      label = endOfTurnLabel;
    } else {
      label = turnLabel;
    }
    // Width comes from the longer of the select-unit text and the turn label, at 6 pixels a
    // character.
    int width = Math.max(selectUnitLabel.length, turnLabel.length) * 6;
    int x = screenWidth - 2 - width;
    int y = screenHeight - 7 - 4;
    if (screenHeight >= 129 && !Menu.noSoftKeyBar) {
      y -= 12;
    }
    GameData.drawBox(graphics, x - 3, y - 1, width + 4, 11, true, 13421670);
    GameData.drawBox(graphics, x - 2, y, width + 2, 9, false, 13421670);
    GameData.drawText(graphics, label, x - 1, y + 1);
  }

  /**
   * Draws a 2-pixel bar of width pixels, filled in proportion to value over max, onto the screen,
   * the buffer or both, skipping whichever is null. Both sides of the ratio are shifted by 6,
   * which cancels out, and a zero max becomes 1 so the division cannot fail. Example: width 16,
   * population 5 and cap 10 fill 8 pixels.
   */
  private static void drawBar(Graphics graphics, Graphics buffer, int value, int max, int x, int y, int width, int color) {
    int scaledMax;
    if ((scaledMax = max << 6) == 0) {
      scaledMax = 1;
    }
    if (graphics != null) {
      graphics.setClip(x, y, width, 3);
      graphics.setColor(0);
      graphics.fillRect(x, y, width - 1, 2);
      graphics.setColor(color);
      graphics.fillRect(x, y, (width * value << 6) / scaledMax, 2);
      graphics.setColor(0);
      graphics.drawRect(x, y, width - 1, 2);
    }
    if (buffer != null) {
      buffer.setClip(x, y, width, 3);
      buffer.setColor(0);
      buffer.fillRect(x, y, width - 1, 2);
      buffer.setColor(color);
      buffer.fillRect(x, y, (width * value << 6) / scaledMax, 2);
      buffer.setColor(0);
      buffer.drawRect(x, y, width - 1, 2);
    }
  }

  /**
   * Draws terrain for the view plus a one-tile border, and buildings with a two-tile border so
   * city blocks reaching in from outside appear. centerOnly limits this to three by three tiles
   * around the centre, and five by five for buildings.
   */
  private static void drawMap(Graphics graphics, Graphics buffer, boolean centerOnly) {
    int endCol = viewCols + 1;
    int endRow = viewRows + 1;
    int startCol = -1;
    int startRow = -1;
    if (centerOnly) {
      startCol = (viewCols >> 1) - 1;
      endCol = (viewCols >> 1) + 2;
      startRow = (viewRows >> 1) - 1;
      endRow = (viewRows >> 1) + 2;
    }
    for (int row = startRow; row < endRow; row++) {
      for (int col = startCol; col < endCol; col++) {
        drawTile(graphics, buffer, col, row);
      }
    }
    int x = viewX - 2;
    int y = viewY - 2;
    int width = viewCols + 4;
    int height = viewRows + 4;
    if (centerOnly) {
      x = viewX + (viewCols >> 1) - 2;
      y = viewY + (viewRows >> 1) - 2;
      width = 5;
      height = 5;
    }
    drawBuildings(graphics, buffer, x, y, width, height);
  }

  /**
   * Redraws the map around the view onto graphics and into mapImage at the same time; handleKey
   * passes a null graphics when only the buffer needs refreshing. skipUnitId leaves one unit out,
   * which paint draws separately on top.
   */
  public static final void renderMap(Graphics graphics, boolean centerOnly, int skipUnitId) {
    Graphics buffer;
    (buffer = mapImage.getGraphics()).translate(-mapOriginX, -mapOriginY);
    drawMap(graphics, buffer, centerOnly);
    drawOverlay(graphics, buffer, centerOnly, skipUnitId);
    // Undoes the translation applied above.
    buffer.translate(mapOriginX, mapOriginY);
    System.gc();
  }

  public static final void drawTerrain(Graphics graphics, Graphics buffer, int x, int y, int frame) {
    GameData.drawSprite(graphics, buffer, 0, frame, x, y);
  }

  /**
   * Draws the soft-key bar across the bottom 12 pixels, with text 228 at the left and text 227
   * against the right edge.
   */
  private static void drawSoftKeys(Graphics graphics) {
    GameData.drawBox(graphics, 0, screenHeight - 12 + 1, screenWidth, 13, true, -1);
    GameData.drawBox(graphics, 1, screenHeight - 12 + 2, screenWidth - 2, 11, false, 13421670);
    GameData.drawTextId(graphics, (short) 227, screenWidth - GameData.text((short) 227).length * 6, screenHeight - 7 - 1);
    GameData.drawTextId(graphics, (short) 228, 4, screenHeight - 7 - 1);
  }

  /**
   * Grows the panel by one pixel per paint until it is taller than 12, then draws the soft keys in
   * it.
   */
  private static void drawSoftKeyPanel(Graphics graphics) {
    GameData.drawBox(graphics, 0, screenHeight - softKeyPanelHeight, screenWidth, softKeyPanelHeight, true, -1);
    GameData.drawBox(graphics, 1, screenHeight - softKeyPanelHeight + 1, screenWidth - 2, softKeyPanelHeight - 2, false, 13421670);
    if (softKeyPanelHeight > 12) {
      drawSoftKeys(graphics);
      return;
    }
    softKeyPanelHeight++;
  }

  /**
   * Draws the minimap image inside a two-pixel frame at (x, y).
   */
  public static final void drawMinimapPanel(Graphics graphics, int x, int y) {
    graphics.setClip(x, y, minimapWidth + 4, minimapHeight + 4);
    graphics.drawImage(minimapImage, x + 2, y + 2, 0);
    GameData.drawBox(graphics, x, y, minimapWidth + 4, minimapHeight + 4, true, -1);
    GameData.drawBox(graphics, x + 1, y + 1, minimapWidth + 2, minimapHeight + 2, false, -1);
  }

  /**
   * Plays one frame of the move animation started by moveUnit, which centred the view on the tile
   * the unit left. While animStep is at most tileSize, the unit slides from the centre tile
   * towards its target. The frame after that ends the move and decides what comes next: opening a
   * city the human entered, recentring, focusing the next unit or ending the turn.
   */
  private static void drawMoveAnimation(Graphics graphics) {
    if (animUnit == null) {
      return;
    }
    animStep++;
    // Without option 3, moveUnit starts at tileSize - 1, so the move shows one frame at full
    // offset and ends on the next.
    if (animStep > tileSize) {
      animStep = 0;
      needsRedraw = true;
      // A unit that has just boarded is drawn over by the carrier it joined.
      if (animUnit.state == 6) {
        drawUnit(graphics, null, getTopUnit(animUnit.x, animUnit.y));
      }
      if (isBuildingAt(animUnit.x, animUnit.y) && animUnit.owner == humanPlayer) {
        centerView(animUnit.x, animUnit.y);
        openCity(animUnit.x, animUnit.y);
        return;
      }
      if (animUnit.owner != humanPlayer) {
        centerView(animUnit.x, animUnit.y);
        return;
      }
      dirty = true;
      // A unit with moves left stays selected, centred on its new tile.
      if (animUnit.movesLeft > 0) {
        centerView(animUnit.x, animUnit.y);
        return;
      }
      try {
        if (Settings.optionFlags[3]) {
          Thread.sleep(200L);
        } else {
          Thread.sleep(50L);
        }
      } catch (InterruptedException e) {}
      // With no unit left to move, option 4 decides between waiting at the cursor and ending the
      // turn.
      if (!selectNextUnit(true)) {
        noSelection = true;
        if (!Settings.optionFlags[4]) {
          dirty = false;
          Menu.endTurnPending = true;
          return;
        }
        centerView(animUnit.x, animUnit.y);
        inputMode = 0;
        return;
      }
    } else {
      graphics.drawImage(mapImage, mapOriginX, mapOriginY, 0);
      if (animStep > 0) {
        // When the target tile already held units, the one just beneath the mover, second from the
        // end of the stack, is drawn there.
        if (tileObjects[animUnit.x][animUnit.y] < 0) {
          Vector group = (Vector) groupsById.get(new Short(tileObjects[animUnit.x][animUnit.y]));
          GameData.drawSprite(graphics, 2, getUnit(((Short) group.elementAt(group.size() - 2)).shortValue()).type,
              mapOriginX + tileSize + animDx * tileSize, mapOriginY + tileSize + animDy * tileSize);
        }
        // Whatever remains on the tile left behind is drawn back at the centre, unless that is a
        // city tile.
        short fromX = wrapCoord(animUnit.x - animDx, mapCols);
        short fromY = wrapCoord(animUnit.y - animDy, mapRows);
        if (tileObjects[fromX][fromY] != 0 && !GameData.hasBit(tileFlags[fromX][fromY], 4)
            && getTopUnit(fromX, fromY) != null) {
          GameData.drawSprite(graphics, 2, getTopUnit(fromX, fromY).type, mapOriginX + tileSize, mapOriginY + tileSize);
        }
      }
      GameData.drawSprite(graphics, 2, animUnit.type, mapOriginX + tileSize + animDx * animStep,
          mapOriginY + tileSize + animDy * animStep);
    }
  }

  /**
   * Repaints object dots for the occupied tiles of a wrapped rectangle and leaves terrain dots as
   * they are.
   */
  private static void redrawMinimapArea(int x, int y, int width, int height) {
    for (int i = 0; i < width; i++) {
      short cx = wrapCoord(x + i, mapCols);
      for (int k = 0; k < height; k++) {
        short cy = wrapCoord(y + k, mapRows);
        if (tileObjects[cx][cy] != 0) {
          drawMinimapPixel(cx, cy, false);
        }
      }
    }
  }

  /**
   * Paints the minimap dot for an explored tile: with terrainOnly, its land or non-land colour;
   * otherwise a building or lone unit the human has seen, coloured for own or foreign. The tile is
   * scaled to minimap pixels, with GameData.roundingBias spreading the rounding.
   */
  private static void drawMinimapPixel(int x, int y, boolean terrainOnly) {
    if (!GameData.hasBit(tileFlags[x][y], 2)) {
      return;
    }
    int px = x * minimapWidth / mapCols + GameData.roundingBias(x * minimapWidth, mapCols);
    int py = y * minimapHeight / mapRows + GameData.roundingBias(y * minimapHeight, mapRows);
    int color = -1;
    if (terrainOnly) {
      color = isLand(x, y) ? 39168 : 52479;
    } else if (tileObjects[x][y] != 0) {
      if (GameData.hasBit(tileFlags[x][y], 4)) {
        Building city;
        if ((city = getBuilding(tileObjects[x][y])) != null && GameData.hasBit(city.seenBy, humanPlayer)) {
          color = city.owner == humanPlayer ? 16711422 : 16711680;
        }
      } else {
        Unit unit;
        if ((unit = getUnit(tileObjects[x][y])) != null && GameData.hasBit(unit.seenBy, humanPlayer)) {
          color = unit.owner == humanPlayer ? 16711422 : 16711680;
        }
      }
    }
    if (color > -1) {
      minimapGraphics.setColor(color);
      minimapGraphics.drawLine(px, py, px, py);
    }
  }

  /**
   * Draws a framed amount after a Tech symbol and returns the box width so boxes can be chained.
   * Amounts above 9999 show in thousands followed by text 96, so 12345 shows as 12.
   */
  public static final short drawResourceBox(Graphics graphics, int x, int y, int symbol, int amount, int color) {
    String s;
    int width = (s = new StringBuffer().append(Tech.symbols[symbol])
        .append(amount > 9999
        ? new StringBuffer().append(String.valueOf(amount / 1000)).append(GameData.textString((short) 96)).toString()
        : String.valueOf(amount)).toString()).length() * 6;
    GameData.drawBox(graphics, x, y, width + 8, 11, true, -1);
    GameData.drawBox(graphics, x + 1, y + 1, width + 6, 9, false, color);
    GameData.drawString(graphics, s, x + 4, y + 2);
    return (short) (width + 8);
  }

  /**
   * Draws the supply and gold boxes side by side; the supply box colour depends on whether the
   * human's city supply output, stat 7, exceeds its total unit strength, stat 3, which is what the
   * units cost each turn.
   */
  public static final void drawPlayerStats(Graphics graphics, int player, int x, int y) {
    drawResourceBox(graphics, x + drawResourceBox(graphics, x, y, 1, supplies[player],
        Rules.playerStats[humanPlayer][7] > Rules.playerStats[humanPlayer][3] ? 10053171 : 16711680), y, 2,
        Tech.gold[player], 10053171);
  }

  /**
   * Draws one horizontal bar per non-neutral player, scaled to the highest score; a score is twice
   * stat 9 plus stats 3 and 13 plus four times the research count, at least 1. For the human these
   * stats hold the number of populated cities, total unit strength and total population gathered
   * during its turn.
   */
  public static final void drawPlayerBars(Graphics graphics, int x, int y, int width, int height) {
    int maxScore = 1;
    int shown = 0;
    int size = activePlayers.size();
    for (byte i = 0; i < size; i++) {
      byte player;
      if ((player = ((Byte) activePlayers.elementAt(i)).byteValue()) != neutralPlayer) {
        int score;
        if ((score = 2 * Rules.playerStats[player][9] + Rules.playerStats[player][3] + Rules.playerStats[player][13]
            + 4 * SaveData.researchCount[player]) == 0) {
          score = 1;
        }
        maxScore = maxScore > score ? maxScore : score;
        shown++;
      }
    }
    // Each bar gets an equal share of the height less one pixel per bar: 40 pixels over 3 players
    // gives 12 each.
    int barHeight = (height - shown) / shown;
    for (byte i = 0; i < size; i++) {
      byte player;
      if ((player = ((Byte) activePlayers.elementAt(i)).byteValue()) != neutralPlayer) {
        int score;
        if ((score = 2 * Rules.playerStats[player][9] + Rules.playerStats[player][3] + Rules.playerStats[player][13]
            + 4 * SaveData.researchCount[player]) == 0) {
          score = 1;
        }
        GameData.drawBox(graphics, x, y, width * score / maxScore, barHeight, true, playerColors[player]);
        y += barHeight;
      }
    }
  }

  /**
   * Draws one view cell: fog for an unexplored tile, otherwise the terrain's base and overlay
   * frames, then edge pieces towards the four straight neighbours.
   */
  private static void drawTile(Graphics graphics, Graphics buffer, int col, int row) {
    short cx = wrapCoord(col + viewX, mapCols);
    short cy = wrapCoord(row + viewY, mapRows);
    int px = col * tileSize + offsetX;
    int py = row * tileSize + offsetY;
    if (!GameData.hasBit(tileFlags[cx][cy], 2)) {
      GameData.drawSprite(graphics, buffer, 4, 0, px, py);
      return;
    }
    drawTerrain(graphics, buffer, px, py, Rules.terrainTypes[terrainMap[cx][cy]][5]);
    if (Rules.terrainTypes[terrainMap[cx][cy]][5] != Rules.terrainTypes[terrainMap[cx][cy]][6]) {
      drawTerrain(graphics, buffer, px, py, Rules.terrainTypes[terrainMap[cx][cy]][6]);
    }
    // edges towards the four straight neighbours
    for (int dir = 1; dir < 8; dir += 2) {
      short nx = wrapCoord(cx + Rules.directions[0][dir], mapCols);
      short ny = wrapCoord(cy + Rules.directions[1][dir], mapRows);
      byte neighbor;
      // Land drawn with frame 17 gets a half-tile-deep edge piece on each side that faces a
      // neighbour drawn with frame 15 or 16.
      if (Rules.terrainTypes[terrainMap[cx][cy]][5] == 17 && isLand(cx, cy)
          && ((neighbor = Rules.terrainTypes[terrainMap[nx][ny]][5]) == 15 || neighbor == 16)) {
        GameData.drawSpriteClipped(graphics, buffer, 7, (neighbor == 16 ? 2 : 0) + Math.abs(Rules.directions[0][dir]), px, py,
            (dir == 3 ? 1 : 0) * (tileSize >> 1), (dir == 7 ? 1 : 0) * (tileSize >> 1), (dir == 5 ? 1 : 0) * (tileSize >> 1),
            (dir == 1 ? 1 : 0) * (tileSize >> 1));
      }
      // A fogged neighbour gets a strip drawn on that side; only the clip value for the current
      // direction is non-zero.
      if (!GameData.hasBit(tileFlags[nx][ny], 2)) {
        GameData.drawSpriteClipped(graphics, buffer, 4, 1, px, py, (dir == 3 ? 1 : 0) * (tileSize - (tileSize >> 3)),
            (dir == 7 ? 1 : 0) * (tileSize - (tileSize >> 3)), (dir == 5 ? 1 : 0) * (tileSize - (tileSize >> 3)),
            (dir == 1 ? 1 : 0) * (tileSize - (tileSize >> 3)));
      }
    }
  }

  /**
   * Draws three cursor arrows around (x, y) that move in and out with pulse, plus the minimap
   * marker.
   */
  private static void drawCursor(Graphics graphics, int x, int y) {
    int pulse = pulseStep();
    drawMinimapCursor(graphics, pulse);
    GameData.drawSprite(graphics, 5, 1, x - (GameData.spriteSizes[5][2] >> 1) - 1, y + pulse + (tileSize >> 1));
    GameData.drawSprite(graphics, 5, 3, x - pulse - GameData.spriteSizes[5][2] - (tileSize >> 1),
        y - (GameData.spriteSizes[5][2] >> 1));
    GameData.drawSprite(graphics, 5, 7, x + pulse + (tileSize >> 1), y - (GameData.spriteSizes[5][2] >> 1));
  }

  /**
   * Draws a unit lying within one tile outside the view. It shows the unit's sprite, or in state 4
   * sprite 25 of the improvement sheet, then a stack count or a state 2 mark, the strength bar,
   * and a text for states 3 and 4.
   */
  private static void drawUnit(Graphics graphics, Graphics buffer, Unit unit) {
    int col = clampToRange(unit.x - viewX, -2, viewCols + 2, mapCols);
    int row = clampToRange(unit.y - viewY, -2, viewRows + 2, mapRows);
    if (col >= -1 && col < viewCols + 1 && row >= -1 && row < viewRows + 1) {
      int px = col * tileSize + offsetX;
      int py = row * tileSize + offsetY;
      if (unit.state == 4) {
        GameData.drawSprite(graphics, buffer, 1, 25, px, py);
      } else {
        GameData.drawSprite(graphics, buffer, 2, unit.type, px, py);
        if (tileObjects[unit.x][unit.y] < 0) {
          Vector group;
          if ((group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y]))) != null) {
            GameData.drawTextBoth(graphics, buffer, GameData.encode(String.valueOf(group.size())), px, py);
          }
        } else if (unit.state == 2) {
          GameData.drawTextBoth(graphics, buffer, GameData.encode(Tech.symbols[5]), px, py);
        }
      }
      drawBar(graphics, buffer, unit.strength, Rules.unitTypes[unit.type][6], px, py - 4, tileSize, playerColor(unit.owner));
      int label = 0;
      if (unit.state == 3) {
        label = 165;
      } else if (unit.state == 4) {
        label = 166;
      }
      if (label != 0) {
        drawTileLabel(graphics, buffer, GameData.text((short) label), col, row);
      }
    }
  }

  /**
   * Draws arrows around the focused unit for each neighbour it can enter or attack, in two passes:
   * a frame with needsRedraw only fills neighborFlags and draws nothing, and later frames draw
   * from them. An empty tile counts as enterable when its land flag matches the unit type's column
   * 3, the same rule moveUnit applies. An occupied tile counts as an attack when the building or
   * top unit there is foreign.
   */
  private static void drawMoveOptions(Graphics graphics, Unit unit) {
    if (animStep != 0) {
      return;
    }
    int pulse = pulseStep();
    drawMinimapCursor(graphics, pulse);
    int distance = pulse + (tileSize >> 1) + 2;
    int halfWidth = GameData.spriteSizes[5][2] >> 1;
    int halfHeight = GameData.spriteSizes[5][3] >> 1;
    // Pixel centre of the unit's tile on screen.
    int centerX = tileSize * wrapCoord(unit.x - viewX, mapCols) + offsetX + (tileSize >> 1);
    int centerY = tileSize * wrapCoord(unit.y - viewY, mapRows) + offsetY + (tileSize >> 1);
    for (int dir = 0; dir < 8; dir++) {
      if (needsRedraw) {
        // 0: no move, 1: move, 2: attack
        short nx = wrapCoord(unit.x + Rules.directions[0][dir], mapCols);
        short ny = wrapCoord(unit.y + Rules.directions[1][dir], mapRows);
        if (tileObjects[nx][ny] != 0) {
          if (isBuildingAt(nx, ny)) {
            neighborFlags[dir] = (byte) (getBuilding(tileObjects[nx][ny]).owner != unit.owner ? 2 : 1);
          } else {
            Unit other = getTopUnit(nx, ny);
            neighborFlags[dir] = (byte) (other != null && other.owner != unit.owner ? 2 : 1);
          }
        } else {
          neighborFlags[dir] = (byte) (isLand(nx, ny) == (Rules.unitTypes[unit.type][3] != 0) ? 1 : 0);
        }
      } else if (neighborFlags[dir] > 0) {
        // Sprites 0 to 7 mark moves in their direction and sprite 8 an attack; the offsets place
        // each arrow beyond the unit in that direction.
        GameData.drawSprite(graphics, 5, neighborFlags[dir] == 2 ? 8 : dir,
            centerX + Rules.directions[0][dir] * distance + (Rules.directions[0][dir] - 1) * halfWidth,
            centerY + Rules.directions[1][dir] * distance + (Rules.directions[1][dir] - 1) * halfHeight);
      }
    }
    needsRedraw = false;
    // The hint shows attack, defence and whole moves left, for example |3]2;1.
    if (Menu.hintMode == 1 && Menu.progress > 24) {
      String s = new StringBuffer().append('|').append(String.valueOf(Rules.combatValue(unit, 1))).append(']')
          .append(String.valueOf(Rules.combatValue(unit, 2))).append(';').append(String.valueOf(unit.movesLeft / 9))
          .toString();
      GameData.drawBox(graphics, centerX - (tileSize >> 1) - tileSize, centerY - (tileSize >> 1) - tileSize,
          s.length() * 6 + 4, 11, true, 13421670);
      GameData.drawString(graphics, s, centerX - (tileSize >> 1) - tileSize + 2, centerY - (tileSize >> 1) - tileSize + 2);
    }
  }

  /**
   * Draws the top unit of each occupied tile in a wrapped rectangle when the human can see it,
   * leaving out skipId.
   */
  private static void drawUnits(Graphics graphics, Graphics buffer, int x, int y, int width, int height, int skipId) {
    for (int i = 0; i < width; i++) {
      short cx = wrapCoord(i + x, mapCols);
      for (int k = 0; k < height; k++) {
        short cy = wrapCoord(k + y, mapRows);
        Unit unit;
        if (tileObjects[cx][cy] != 0 && (unit = getTopUnit(cx, cy)) != null && GameData.hasBit(unit.seenBy, humanPlayer)
            && unit.id != skipId) {
          drawUnit(graphics, buffer, unit);
        }
      }
    }
  }

  /**
   * Picks the area for units: the view plus a one-tile border, or three by three tiles around the
   * centre.
   */
  private static void drawOverlay(Graphics graphics, Graphics buffer, boolean centerOnly, int skipId) {
    int x = viewX - 1;
    int y = viewY - 1;
    int width = viewCols + 2;
    int height = viewRows + 2;
    if (centerOnly) {
      x = viewX + (viewCols >> 1) - 1;
      y = viewY + (viewRows >> 1) - 1;
      width = 3;
      height = 3;
    }
    drawUnits(graphics, buffer, x, y, width, height, skipId);
  }

  /**
   * Plays one frame of an animated fight: a new round is resolved when animTick is -1, then six
   * hit frames follow at 70 ms each before the next round. When a side reaches zero strength after
   * a round, the loser dies and attackPending ends. A human attacker with no moves left then
   * passes focus to the next unit or ends the turn.
   */
  private static void drawCombat(Graphics graphics) {
    if (animTick == -1) {
      resolveCombat();
      animTick = 0;
      combatRounds++;
      if (!paused || combatRounds <= 27) {
        Menu.sound.play(0, 1);
      }
    }
    graphics.drawImage(mapImage, mapOriginX, mapOriginY, 0);
    drawUnit(graphics, null, defender);
    drawUnit(graphics, null, attacker);
    // The hit sprite is offset by 4 pixels on 24-pixel tiles.
    GameData.drawSprite(graphics, 6, animTick, wrapCoord(hitX - viewX, mapCols) * tileSize + offsetX + (tileSize == 24 ? 4 : 0),
        wrapCoord(hitY - viewY, mapRows) * tileSize + offsetY + (tileSize == 24 ? 4 : 0));
    animTick++;
    if (animTick > 5) {
      animTick = -1;
      if (attacker.strength <= 0) {
        killUnit(attacker, defender.owner);
        attackPending = false;
        defender.kills++;
        drawMinimapPixel(defender.x, defender.y, true);
        redrawMinimapArea(defender.x - 1, defender.y - 1, 3, 3);
      } else if (defender.strength <= 0) {
        defender.state = 20;
        killUnit(defender, attacker.owner);
        attackPending = false;
        attacker.kills++;
        drawMinimapPixel(attacker.x, attacker.y, true);
        redrawMinimapArea(attacker.x - 1, attacker.y - 1, 3, 3);
      }
    }
    if (!attackPending && attacker.owner == humanPlayer && attacker.movesLeft <= 0) {
      dirty = true;
      if (!selectNextUnit(true)) {
        if (!Settings.optionFlags[4]) {
          Menu.endTurnPending = true;
        } else {
          inputMode = 0;
        }
      }
    }
    if (!attackPending && !paused) {
      Menu.sound.play(2, -1);
    }
    try {
      Thread.sleep(70L);
      return;
    } catch (InterruptedException e) {
      return;
    }
  }

  /**
   * Ends the human's turn, and the order matters. The defeat, win and fail checks come first, and
   * each stops here. Stats are then cleared before updatePlayerUnits and processPlayerTurn add to
   * them, processPlayerTurn feeds research before checkResearch tests it, and the AI moves before
   * the turn counter rises. The progress screen gets one step less than twice the number of
   * players.
   */
  public static final void endTurn() {
    Menu.endTurnPending = false;
    Menu.busy = false;
    messageBusy = false;
    if (purgeDefeatedPlayers()) {
      return;
    }
    if (checkWinConditions()) {
      Menu.levelFinished = true;
      return;
    }
    if (checkFailConditions()) {
      postMessage((short) 292, null, null);
      return;
    }
    gameOver = false;
    Menu.transitionTime = 300;
    Menu.transitionSteps = (byte) Math.max(1, (activePlayers.size() << 1) - 1);
    Menu.transitionStep = 0;
    Menu.aiRunning = true;
    Menu.showProgress = true;
    Menu.hasMessages = true;
    Menu.turnPhase = 1;
    paused = true;
    resetPlayerStats(humanPlayer);
    updatePlayerUnits(humanPlayer);
    processPlayerTurn(humanPlayer);
    checkResearch(humanPlayer);
    Rules.playerStats[humanPlayer][16] = (short) Rules.cityFrame(humanPlayer);
    Rules.runAi();
    turnNumber++;
    updateTurnLabel();
    // With option 6, every tenth turn autosaves to slot 4 unless the game has just ended.
    if (Settings.optionFlags[6] && turnNumber % 10 == 0 && !gameOver) {
      Menu.chosenSlot = 4;
      Menu.saveOrLoad((byte) 4);
    }
  }

  /**
   * Selects the building on (x, y) and opens its screen.
   */
  private static void openCity(int x, int y) {
    selectedId = tileObjects[x][y];
    menu.showBuilding();
  }

  /**
   * Rebuilds the whole minimap when it is enabled. First each pixel takes the terrain colour of
   * the map tile it samples, then each seen building and lone unit on an explored tile is marked.
   */
  public static final void drawMinimap() {
    if (Settings.optionFlags[5]) {
      minimapGraphics.setColor(0);
      minimapGraphics.fillRect(0, 0, minimapWidth, minimapHeight);
      for (int px = minimapWidth - 1; px >= 0; px--) {
        int x = px * mapCols / minimapWidth;
        for (int py = minimapHeight - 1; py >= 0; py--) {
          int y = py * mapRows / minimapHeight;
          if (GameData.hasBit(tileFlags[x][y], 2)) {
            minimapGraphics.setColor(isLand(x, y) ? 39168 : 52479);
            minimapGraphics.drawLine(px, py, px, py);
          }
        }
      }
      for (int x = mapCols - 1; x >= 0; x--) {
        for (int y = mapRows - 1; y >= 0; y--) {
          if (GameData.hasBit(tileFlags[x][y], 2) && tileObjects[x][y] != 0) {
            int px = x * minimapWidth / mapCols + GameData.roundingBias(x * minimapWidth, mapCols);
            int py = y * minimapHeight / mapRows + GameData.roundingBias(y * minimapHeight, mapRows);
            if (GameData.hasBit(tileFlags[x][y], 4)) {
              Building city;
              if ((city = getBuilding(tileObjects[x][y])) != null && GameData.hasBit(city.seenBy, humanPlayer)) {
                minimapGraphics.setColor(city.owner == humanPlayer ? 16711422 : 16711680);
                minimapGraphics.drawLine(px, py, px, py);
              }
            } else {
              Unit unit = getUnit(tileObjects[x][y]);
              if (unit != null && GameData.hasBit(unit.seenBy, humanPlayer)) {
                minimapGraphics.setColor(unit.owner == humanPlayer ? 16711422 : 16711680);
                minimapGraphics.drawLine(px, py, px, py);
              }
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Triangle wave over Menu.progress with period 12: 6 at 0, falling to 0 at 6, rising to 5 at 11.
   */
  public static final int pulseStep() {
    return Math.abs(6 - (Menu.progress - 12 * (Menu.progress / 12)));
  }

  /**
   * Looks up a building by id; ids of units, stacks or unknown objects return null.
   */
  public static final Building getBuilding(short id) {
    Object found;
    if ((found = objectsById.get(new Short(id))) instanceof Building) {
      return (Building) found;
    }
    return null;
  }

  private static int playerColor(byte player) {
    if (player == neutralPlayer) {
      return 16777215;
    } else {
      return playerColors[player];
    }
  }

  /**
   * Returns the lone unit on a tile or the last, topmost unit of its stack, and null on a building
   * tile.
   */
  private static Unit getTopUnit(int x, int y) {
    if (isBuildingAt(x, y)) {
      return null;
    }
    short id;
    if ((id = tileObjects[x][y]) < 0) {
      id = (Short) ((Vector) groupsById.get(new Short(id))).lastElement();
    }
    return getUnit(id);
  }

  public static final Unit getUnit(short id) {
    Object found;
    if ((found = objectsById.get(new Short(id))) instanceof Unit) {
      return (Unit) found;
    }
    return null;
  }

  /**
   * Returns the focused unit, falling back to the local player's first unit when focusId no longer
   * exists; with no units it clears the focus, sets noSelection and returns null.
   */
  private static Unit findFocusUnit() {
    Object found;
    if ((found = objectsById.get(new Short(focusId))) == null) {
      Vector units;
      if ((units = (Vector) unitsByOwner.get(localPlayerKey)) != null && units.size() > 0) {
        focusId = (Short) units.elementAt(0);
        found = objectsById.get(new Short(focusId));
      } else {
        focusId = -1;
        noSelection = true;
      }
    }
    return (Unit) found;
  }

  /**
   * Resets rules and progress state for a new game; the map tables are cleared separately by
   * clearMap. The status box texts are fetched once and kept.
   */
  public static final void resetGame() {
    if (endOfTurnLabel == null) {
      endOfTurnLabel = GameData.text((short) 238);
      selectUnitLabel = GameData.text((short) 237);
      turnPrefix = GameData.text((short) 239);
    }
    endRequested = false;
    turnNumber = 1;
    updateTurnLabel();
    nextGroupId = -1;
    nextId = 1;
    winConditions.clear();
    flags.clear();
    humanPlayer = SaveData.indexOfPlayer(localPlayerKey);
    neutralPlayer = -1;
    selectedId = -1;
    focusId = -1;
    dirty = true;
    animStep = 0;
    winMode = 10;
    campaignLevel = -1;
    for (byte i = 0; i < Tech.unitOwners.length; i++) {
      Tech.unitOwners[i] = 0;
    }
    for (byte i = 0; i < Tech.improvementOwners.length; i++) {
      Tech.improvementOwners[i] = 0;
    }
    for (byte i = 0; i < SaveData.researchCount.length; i++) {
      SaveData.researchCount[i] = 0;
      Tech.researchKind[i] = 0;
      researchTarget[i] = 0;
      researchPoints[i] = 0;
    }
    for (byte i = 0; i < Tech.excludedUnits.length; i++) {
      Tech.excludedUnits[i][0] = -1;
      Tech.excludedUnits[i][1] = -1;
      Tech.excludedImprovements[i][0] = -1;
      Tech.excludedImprovements[i][1] = -1;
    }
    // Skill levels index bonusPercents and its five entries: the human gets 2, and each AI player
    // GameData.random(0, 2) plus Settings.difficulty.
    for (byte player = 0; player < playerKeys.length; player++) {
      if (player == humanPlayer) {
        Rules.skillLevels[player] = 2;
      } else {
        Rules.skillLevels[player] = (byte) (GameData.random(0, 2) + Settings.difficulty);
      }
      Tech.gold[player] = 100;
      supplies[player] = 100;
      incomes[player] = 50;
      SaveData.goldIncomes[player] = 50;
      Rules.playerStats[player][16] = (short) Rules.cityFrame(player);
    }
  }

  /**
   * Fits as many whole tiles on screen as possible, makes each count odd and centres the grid. A
   * 128 by 160 screen with 16-pixel tiles gives 8 columns, cut to 7, so offsetX is 8 and
   * mapOriginX is 2 * 16 + 8 = 40, the left edge of the tile left of centre. The 10 rows become 9,
   * offsetY is 8 and mapOriginY is 3 * 16 + 8 = 56.
   */
  public static final void computeViewport() {
    viewCols = screenWidth / tileSize;
    viewRows = screenHeight / tileSize;
    // keep an odd number of columns and rows so the cursor sits in the middle
    viewCols -= 1 - viewCols % 2;
    // Subtracts 1 only from an even count: 8 - (1 - 0) gives 7, while 7 - (1 - 1) stays 7.
    viewRows -= 1 - viewRows % 2;
    offsetX = screenWidth - viewCols * tileSize >> 1;
    offsetY = screenHeight - viewRows * tileSize >> 1;
    mapOriginX = ((viewCols >> 1) - 1) * tileSize + offsetX;
    mapOriginY = ((viewRows >> 1) - 1) * tileSize + offsetY;
  }

  /**
   * A tile is a building tile by its flag bit 4, which addBuilding sets and city abandonment
   * clears.
   */
  public static final boolean isBuildingAt(int x, int y) {
    return GameData.hasBit(tileFlags[x][y], 4);
  }

  /**
   * True when a path that Rules.findPath reports with any result but 10 links the site to at least
   * one of the up to five spawn points read by loadMap; a 0,0 pair ends the list.
   */
  private static boolean isValidSpawn(short x, short y) {
    for (int i = 0; i < 5 && (Rules.spawnX[i] != 0 || Rules.spawnY[i] != 0); i++) {
      if (Rules.findPath(x, y, (short) Rules.spawnX[i], (short) Rules.spawnY[i], 90, false, humanPlayer, (byte) 1) != 10) {
        return true;
      }
    }
    return false;
  }

  /**
   * Terrain types from 43 up are land; all lower types are not.
   */
  public static final boolean isLand(int x, int y) {
    return terrainMap[x][y] >= 43;
  }

  /**
   * True when the stage resource for level exists and its second byte is -15; any failure to open
   * or read gives false. The stream is closed on every path.
   */
  public static final boolean isNextStage(byte level) {
    boolean exists = false;
    DataInputStream stream = null;
    try {
      (stream = GameData.openResource("/dat/m", level)).readByte();
      exists = stream.readByte() == -15;
    } catch (Exception e) {
      try {
        stream.close();
        return exists;
      } catch (Exception closeError) {
        return exists;
      }
    } catch (Throwable e) {
      try {
        stream.close();
      } catch (Exception closeError) {}
      throw e;
    }
    try {
      stream.close();
    } catch (Exception e) {}
    return exists;
  }

  /**
   * Selects a building by its boxed id and optionally centres on it.
   */
  private static void selectObject(Object id, boolean center) {
    selectedId = ((Short)id).shortValue();
    if (center) {
      centerOnSelected();
    }

  }

  /**
   * Focuses the unit if it has moves and suits the mode, moving it to the top of its stack so it
   * is drawn and returned by getTopUnit. In moving mode only units in state 1 qualify. Otherwise
   * units in any state but 1 and 6 qualify, except state 2 units inside a city.
   */
  private static boolean tryFocusUnit(Object id, boolean moving) {
    Unit unit;
    boolean inCity = isBuildingAt((unit = getUnit((Short) id)).x, unit.y);
    if (unit.movesLeft > 0
        && (unit.state == 1 && moving || unit.state != 1 && unit.state != 6 && !moving && (unit.state != 2 || !inCity))) {
      focusId = unit.id;
      if (tileObjects[unit.x][unit.y] < 0) {
        // bring the unit to the top of its stack
        Vector group;
        (group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y]))).removeElement(new Short(unit.id));
        group.addElement(new Short(unit.id));
      }
      if (moving) {
        centerView(unit.x, unit.y);
        Menu.hintMode = 1;
        Menu.progress = 1;
        needsRedraw = true;
      }
      dirty = true;
      return true;
    }
    return false;
  }

  /**
   * Handles one key press in map play. Keys are dropped during a move animation, before a pending
   * repaint, while paused and while the soft-key panel slides in. Soft keys open the game menu; on
   * small screens the first press shows the panel and the second opens the menu. Action 0 cycles
   * cities and action 1 cycles movable units or ends the turn. Action 10 acts on the unit or tile
   * at the centre, action 11 leaves steering mode or browses other units, and directions pan the
   * view or move the focused unit.
   */
  public static final void handleKey(int key) {
    if (animStep == 0 && !dirty && !paused && (softKeyPanelHeight <= 0 || softKeyPanelHeight > 12)) {
      boolean moved = false;
      int action = menu.translate(key);
      // On small screens any other key just hides a fully shown panel.
      if (screenHeight < 129 && !Menu.noSoftKeyBar && softKeyPanelHeight > 12 && action != Menu.leftSoftKey
          && action != Menu.rightSoftKey) {
        softKeyPanelHeight = 0;
        dirty = true;
        return;
      }
      if (action == Menu.leftSoftKey) {
        if (screenHeight < 129) {
          if (softKeyPanelHeight == 0) {
            softKeyPanelHeight = 1;
          } else if (softKeyPanelHeight > 12) {
            softKeyPanelHeight = 0;
            Menu.openGameMenu();
          }
        } else {
          Menu.openGameMenu();
        }
      } else if (action == Menu.rightSoftKey) {
        if (screenHeight < 129) {
          if (softKeyPanelHeight == 0) {
            softKeyPanelHeight = 1;
          } else if (softKeyPanelHeight > 12) {
            softKeyPanelHeight = 0;
            Menu.openGameMenu();
          }
        } else {
          Menu.openGameMenu();
        }
      }
      switch (action) {
        case 0:
          if (selectNextBuilding(true)) {
            dirty = true;
            inputMode = 0;
          }
          return;
        case 1:
          inputMode = 1;
          if (!selectNextUnit(true)) {
            focusId = -1;
            Menu.endTurnPending = true;
            return;
          }
          break;
        case 10:
          {
            if (inputMode == 1) {
              showUnitMenu(false);
              return;
            }
            // The cursor tile is the one at the view centre.
            short cx = wrapCoord(viewX + (viewCols >> 1), mapCols);
            short cy = wrapCoord(viewY + (viewRows >> 1), mapRows);
            if (!GameData.hasBit(tileFlags[cx][cy], 2)) {
              return;
            }
            if (isBuildingAt(cx, cy)) {
              Building city;
              if ((city = getBuilding(tileObjects[cx][cy])).owner == humanPlayer) {
                openCity(cx, cy);
                return;
              }
              if (GameData.hasBit(city.seenBy, humanPlayer)) {
                Menu.showMessage((byte) 0, null, (short) 171, new Object[]{city.name, new Integer(city.population)},
                    new short[]{90}, (short) 137);
                return;
              }
            } else if (tileObjects[cx][cy] != 0) {
              Unit unit;
              if ((unit = getTopUnit(cx, cy)).owner != humanPlayer) {
                if (!GameData.hasBit(unit.seenBy, humanPlayer)) {
                  showTerrainInfo(cx, cy);
                  return;
                }
                showUnitInfo(unit);
                return;
              }
              // A lone own unit in state 1 is steered if it has moves, otherwise its info is
              // shown; stacks and units in other states get the unit menu.
              if (unit.state == 1 && tileObjects[cx][cy] > 0) {
                if (unit.movesLeft > 0) {
                  inputMode = 1;
                  focusId = unit.id;
                  dirty = true;
                  return;
                }
                showUnitInfo(unit);
                return;
              }
              if (unit.state != 6) {
                focusId = unit.id;
                showUnitMenu(false);
                return;
              }
            } else {
              showTerrainInfo(cx, cy);
            }
            return;
          }
        case 11:
          if (inputMode == 1) {
            inputMode = 0;
            needsRedraw = true;
            // With no screen graphics this only refreshes the buffer around the centre, putting
            // back into mapImage the unit that paint had left out.
            renderMap(null, true, 0);
            break;
          }
          // Browses units that are not in state 1 in mode 2, centring on the one found.
          if (selectNextUnit(false)) {
            inputMode = 2;
            Unit unit;
            if ((unit = getUnit(focusId)) != null) {
              centerView(unit.x, unit.y);
            }
            break;
          }
          inputMode = 0;
          break;
        default:
          moved = Menu.readDirection(action);
          break;
      }
      // Outside steering mode, a direction pans the view by one tile.
      if (inputMode != 1) {
        if (Menu.dx != 0 || Menu.dy != 0) {
          viewX += Menu.dx;
          viewY += Menu.dy;
          clampView();
          dirty = true;
          return;
        }
      } else {
        Unit unit;
        // Only a unit in state 1 is moved by direction keys.
        if (!noSelection && moved && (unit = findFocusUnit()) != null && unit.state == 1) {
          moveUnit(unit, Menu.dx, Menu.dy, false);
        }
      }
      return;
    }
  }

  /**
   * Loads a level's map from a resource: one byte each for columns and rows, five x,y byte pairs
   * for spawn points, then columns times rows terrain bytes stored row by row and written into
   * terrainMap as [x][y]. The flag and object grids are replaced with empty ones. On the first
   * load the minimap is sized: 18 percent of the screen height up to 30, by one and a half times
   * that up to 50. It is shrunk when taller than half the height left over by three tile rows,
   * less 4. Any read error closes the stream and returns quietly.
   */
  public static final void loadMap(byte level) {
    if (level == mapId) {
      return;
    }
    DataInputStream stream = null;
    try {
      mapCols = (stream = GameData.openResource("/dat/p", level)).readByte();
      mapRows = stream.readByte();
      for (int i = 0; i < 5; i++) {
        Rules.spawnX[i] = stream.readByte();
        Rules.spawnY[i] = stream.readByte();
      }
      terrainMap = new byte[mapCols][mapRows];
      byte[] data = new byte[mapCols * mapRows];
      stream.readFully(data);
      int index = 0;
      for (int y = 0; y < mapRows; y++) {
        for (int x = 0; x < mapCols; x++) {
          terrainMap[x][y] = data[index++];
        }
      }
      tileFlags = new byte[mapCols][mapRows];
      tileObjects = new short[mapCols][mapRows];
      mapId = level;
      if (minimapGraphics == null) {
        minimapHeight = (byte) Math.min(30, screenHeight * 18 / 100);
        minimapWidth = (byte) Math.min(50, minimapHeight + (minimapHeight >> 1));
        if ((screenHeight - 3 * tileSize >> 1) - 4 < minimapHeight) {
          minimapHeight = (byte) ((screenHeight - 3 * tileSize >> 1) - 4);
          minimapWidth = (byte) (minimapHeight + (minimapHeight >> 1));
        }
        minimapImage = Image.createImage(minimapWidth, minimapHeight);
        minimapGraphics = minimapImage.getGraphics();
      }
    } catch (Exception e) {
      try {
        stream.close();
      } catch (Exception closeError) {}
      return;
    } catch (Throwable e) {
      try {
        stream.close();
      } catch (Exception closeError) {}
      throw e;
    }
    try {
      stream.close();
    } catch (Exception e) {}
  }

  // 0: no moves left, 1: blocked, 2: attacked, 3: moved, 4: needs confirmation
  public static final byte moveUnit(Unit unit, int dx, int dy, boolean confirmAttack) {
    // Tries to step a unit by (dx, dy) onto the wrapped neighbour tile and returns one of the
    // codes listed above. An empty tile is entered only when its land flag suits the unit type's
    // column 3. The unit joins an own city, attacks or captures a foreign one, attacks a foreign
    // unit, boards an own carrier, or stacks with any other own unit. After a move it leaves its
    // old tile, pays the terrain cost in ninths, and updates both what it sees and what the human
    // sees.
    if (unit.movesLeft <= 0) {
      return 0;
    }
    int captured = 0;
    short fromX = unit.x;
    short fromY = unit.y;
    short toX = wrapCoord(fromX + dx, mapCols);
    short toY = wrapCoord(fromY + dy, mapRows);
    // The target tile takes the unit's id now; the old tile is released further down.
    if (tileObjects[toX][toY] == 0) {
      if (isLand(toX, toY)) {
        // Types with column 3 at 0 cannot enter empty land, and types with 1 cannot enter empty
        // tiles that are not land.
        if (Rules.unitTypes[unit.type][3] == 0) {
          return 1;
        }
      } else if (Rules.unitTypes[unit.type][3] == 1) {
        return 1;
      }
      tileObjects[toX][toY] = unit.id;
    } else if (isBuildingAt(toX, toY)) {
      Building city;
      if ((city = getBuilding(tileObjects[toX][toY])).owner == unit.owner) {
        if (Rules.unitTypes[unit.type][3] == 0) {
          return 1;
        }
        if (unit.type == 0) {
          // A type 0 unit goes to the front of the garrison and the others to the end, whose last
          // unit is the one attackers fight.
          city.garrison.insertElementAt(new Short(unit.id), 0);
        } else {
          city.garrison.addElement(new Short(unit.id));
        }
      } else {
        if (city.garrison.size() > 0) {
          // Types 0, 1 and 2 cannot attack a garrison and are blocked instead.
          if (unit.type != 1 && unit.type != 0 && unit.type != 2) {
            attack(unit, getUnit(((Short) city.garrison.lastElement()).shortValue()));
            return 2;
          }
          return 1;
        }
        // Only types with a non-zero column 3 can take an empty city.
        if (Rules.unitTypes[unit.type][3] == 0) {
          return 1;
        }
        updateSeenBy(unit);
        ((Vector) buildingsByOwner.get(playerKeys[city.owner])).removeElement(new Short(city.id));
        byte previousOwner = city.owner;
        city.owner = unit.owner;
        city.queuedType = -1;
        Vector cities;
        if ((cities = (Vector) buildingsByOwner.get(playerKeys[city.owner])) == null) {
          cities = new Vector<>();
          buildingsByOwner.put(playerKeys[city.owner], cities);
        }
        cities.addElement(new Short(city.id));
        city.garrison.addElement(new Short(unit.id));
        // A building in progress is lost together with its slot; other progress is just reset.
        if (city.buildProgress > 0) {
          clearCell(city, city.buildX, city.buildY);
        }
        city.buildX = -1;
        city.buildY = -1;
        city.buildProgress = 0;
        // Capturing from anyone but the neutral player halves the population, so 9 becomes 4.
        if (previousOwner != neutralPlayer) {
          city.population >>= 1;
        }
        captured = 1;
        if (unit.owner != humanPlayer) {
          unit.homeId = city.id;
          Rules.assignTask(unit, (byte) 2);
          if (previousOwner == humanPlayer) {
            postMessage((short) 189, new Object[]{city.name}, null);
          }
        } else {
          // Taking a city can finish the level at once.
          if (checkWinConditions()) {
            gameOver = true;
            purgeDefeatedPlayers();
            Menu.levelFinished = true;
          } else {
            Menu.showMessage((byte) 0, null, (short) 188, new Object[]{city.name}, new short[]{90}, (short) 158);
          }
          revealArea(city.x - 3, city.y - 3, 7, 7, humanPlayer);
        }
      }
      if (getBuilding(unit.homeId) == null) {
        unit.homeId = city.id;
      }
    } else {
      Unit other;
      if ((other = getTopUnit(toX, toY)).owner != unit.owner) {
        // AI units of types 0 to 2 never attack units, and a unit without a cargo list cannot
        // attack from a tile that is not land onto another such tile.
        if (unit.owner != humanPlayer && (unit.type == 0 || unit.type == 1 || unit.type == 2)
            || !isLand(fromX, fromY) && unit.cargo == null && !isLand(toX, toY)) {
          return 1;
        }
        attack(unit, other);
        return 2;
      }
      // Moving onto an own unit that has a cargo list, without having one itself, means boarding
      // it; capacity is the carrier type's column 6, the same column as strength.
      if (unit.cargo == null && other.cargo != null) {
        if (unit.state == 9 || unit.state == 8) {
          return 1;
        }
        if (other.cargo.size() >= Rules.unitTypes[other.type][6]) {
          if (unit.owner == humanPlayer) {
            Menu.showMessage((byte) 0, null, (short) 202, new Object[]{new Byte(Rules.unitTypes[other.type][6])},
                new short[]{90}, (short) 164);
          }
          return 1;
        }
        other.cargo.addElement(new Short(unit.id));
        unit.state = 6;
        unit.movesLeft = 0;
        unit.carrierId = other.id;
      } else {
        // A type with column 3 at 0 cannot join a stack topped by a type with a non-zero column 3,
        // and no unit can join a unit at region -1 from a different region.
        if (Rules.unitTypes[unit.type][3] == 0 && Rules.unitTypes[other.type][3] != 0
            || other.region == -1 && unit.region != other.region) {
          return 1;
        }
        // With confirmAttack set, joining a unit that is not in state 4 returns 4 unless this tile
        // is the mover's target.
        if (confirmAttack && other.state != 4 && (unit.targetX != toX || unit.targetY != toY)) {
          return 4;
        }
        addToGroup(unit, toX, toY);
      }
    }
    // Releases the old tile: a lone unit clears it, a garrison drops the unit (a tile whose
    // building id finds no building is cleared), and a stack loses the unit.
    if (tileObjects[fromX][fromY] == unit.id) {
      tileObjects[fromX][fromY] = 0;
    } else if (isBuildingAt(fromX, fromY)) {
      Building city;
      if ((city = getBuilding(tileObjects[fromX][fromY])) != null) {
        if (city.owner == unit.owner) {
          city.garrison.removeElement(new Short(unit.id));
        }
      } else {
        tileObjects[fromX][fromY] = 0;
      }
    } else if (tileObjects[fromX][fromY] < 0) {
      removeFromGroup(fromX, fromY, unit.id);
    }
    // movesLeft is a byte and may drop below 0 here, for example 18 minus 27 for terrain cost 3
    // leaves -9; callers treat any value up to 0 as no moves.
    unit.movesLeft -= 9 * Rules.terrainTypes[terrainMap[toX][toY]][0];
    int animated = 0;
    // Only moves the human can see are animated; an AI move forces a full repaint, while a human
    // move keeps the buffer.
    if (GameData.hasBit(unit.seenBy, humanPlayer)) {
      animUnit = unit;
      animated = 1;
      animDx = dx;
      animDy = dy;
      animStep = 1;
      centerView(animUnit.x, animUnit.y);
      dirty = unit.owner != humanPlayer;
      if (!Settings.optionFlags[3]) {
        animStep = tileSize - 1;
      }
    }
    // Stepping between land and other terrain ends the unit's moves and gives it the new tile's
    // region; a type 0 unit also records that region in player stat 15.
    if (isLand(toX, toY) != isLand(unit.x, unit.y)) {
      unit.movesLeft = 0;
      unit.region = Rules.regionAt(toX, toY);
      if (unit.type == 0 && unit.region != -1) {
        Rules.playerStats[unit.owner][15] = (short) unit.region;
      }
    }
    unit.x = toX;
    unit.y = toY;
    // A capturing unit already refreshed its sight before the city changed hands.
    if (captured == 0) {
      updateSeenBy(unit);
    }
    if (animated == 0 && unit.owner != humanPlayer && GameData.hasBit(unit.seenBy, humanPlayer)) {
      centerView(unit.x, unit.y);
      dirty = true;
    }
    if (unit.owner == humanPlayer) {
      revealArea(unit.x - 1, unit.y - 1, 3, 3, humanPlayer);
    }
    if (GameData.hasBit(unit.seenBy, humanPlayer)) {
      drawMinimapPixel(unit.x, unit.y, true);
      redrawMinimapArea(unit.x - 1, unit.y - 1, 3, 3);
    }
    if (animated != 0) {
      drawMinimapPixel(fromX, fromY, true);
      redrawMinimapArea(fromX - 1, fromY - 1, 3, 3);
    }
    return 3;
  }

  /**
   * Selects the next of the local player's cities, wrapping round, and returns false when there
   * are none. With fromCursor and the cursor off a city, it first searches growing squares around
   * the cursor for a human-owned city. With the cursor on a city while steering a unit that can
   * move, it selects that city. Otherwise it steps one place along the city list from the current
   * selection.
   */
  public static final boolean selectNextBuilding(boolean fromCursor) {
    Vector cities;
    if ((cities = (Vector) buildingsByOwner.get(localPlayerKey)) != null && cities.size() != 0) {
      int index;
      if (selectedId == -1) {
        index = -1;
      } else {
        if (fromCursor) {
          short cx = wrapCoord(viewX + (viewCols >> 1), mapCols);
          short cy = wrapCoord(viewY + (viewRows >> 1), mapRows);
          if (!isBuildingAt(cx, cy)) {
            // search outwards from the cursor for an own city
            int radius = Math.min(viewCols, viewRows) >> 1;
            // Ring r covers the square from -1 - r to 1 + r, so the search reaches about
            // min(viewCols, viewRows) / 2 tiles out.
            for (int ring = 0; ring < radius; ring++) {
              for (int dx = -1 - ring; dx <= 1 + ring; dx++) {
                short nx = wrapCoord(dx + cx, mapCols);
                for (int dy = -1 - ring; dy <= 1 + ring; dy++) {
                  short ny = wrapCoord(dy + cy, mapRows);
                  Building city;
                  if (isBuildingAt(nx, ny) && (city = getBuilding(tileObjects[nx][ny])).owner == humanPlayer) {
                    selectedId = city.id;
                    centerOnSelected();
                    return true;
                  }
                }
              }
            }
          } else {
            Unit unit;
            if (inputMode == 1 && (unit = getUnit(focusId)) != null && unit.state == 1 && unit.movesLeft > 0) {
              short nx = wrapCoord(viewX + (viewCols >> 1), mapCols);
              short ny = wrapCoord(viewY + (viewRows >> 1), mapRows);
              selectedId = getBuilding(tileObjects[nx][ny]).id;
              centerOnSelected();
              return true;
            }
          }
        }
        // A selection not in the list gives -1, so the first city is chosen next.
        index = cities.indexOf(new Short(selectedId));
      }
      int next = index + 1;
      if (next >= cities.size()) {
        if (0 > index) {
          return false;
        }
        selectObject(cities.elementAt(0), fromCursor);
        return true;
      }
      selectObject(cities.elementAt(next), fromCursor);
      return true;
    }
    selectedId = -1;
    return false;
  }

  /**
   * Searches the local player's units for the next one that tryFocusUnit accepts, starting after
   * the current focus and wrapping back round to it. In moving mode the outcome clears or sets
   * noSelection; with no units at all the focus is cleared.
   */
  private static boolean selectNextUnit(boolean moving) {
    Vector units;
    if ((units = (Vector) unitsByOwner.get(localPlayerKey)) != null && units.size() != 0) {
      if (moving) {
        noSelection = false;
      }
      int current;
      for (int i = (current = units.indexOf(new Short(findFocusUnit().id))) + 1; i < units.size(); i++) {
        if (tryFocusUnit(units.elementAt(i), moving)) {
          return true;
        }
      }
      for (int i = 0; i <= current; i++) {
        if (tryFocusUnit(units.elementAt(i), moving)) {
          return true;
        }
      }
      if (moving) {
        noSelection = true;
      }
      return false;
    }
    focusId = -1;
    noSelection = true;
    return false;
  }

  /**
   * Draws one frame. When dirty is set, a full redraw renders the map, the stats and, when shown,
   * the minimap. Then exactly one of the combat frame, the move frame or the idle view is drawn,
   * followed by the status or soft-key area. Last, when nothing blocks it, the newest queued
   * message is shown as a dialog and taken off the queue, except message 180.
   */
  public static final void paint(Graphics graphics) {
    Menu.busy = true;
    graphics.setColor(0);
    short skipId = 0;
    if (dirty) {
      // The unit being animated or steered is left out of the buffer because it is drawn on top
      // each frame.
      if (paused && animStep > 0) {
        if (animUnit.owner != humanPlayer) {
          skipId = animUnit.id;
        }
      } else if (inputMode == 1 && !noSelection) {
        skipId = focusId;
      }
    } else if (animStep == tileSize - 1 && animUnit.owner == humanPlayer && animUnit.movesLeft <= 0) {
      dirty = true;
    }
    boolean redrawn = dirty;
    if (dirty) {
      renderMap(graphics, false, skipId);
      drawPlayerStats(graphics, humanPlayer, 0, 0);
      if (Settings.optionFlags[5] && !paused) {
        drawMinimapPanel(graphics, 0,
            screenHeight - minimapHeight - 4 - (!Menu.noSoftKeyBar && (Menu.noSoftKeyBar || screenHeight >= 129) ? 12 : 0));
      }
      dirty = false;
    }
    if (attackPending) {
      drawCombat(graphics);
    } else if (animStep != 0) {
      drawMoveAnimation(graphics);
    } else if (!paused) {
      graphics.drawImage(mapImage, mapOriginX, mapOriginY, 0);
      if (inputMode != 0 && inputMode != 2) {
        Unit unit;
        if (inputMode == 1 && !noSelection && (unit = findFocusUnit()) != null && unit.movesLeft > 0 && unit.state == 1) {
          GameData.drawSprite(graphics, 2, unit.type, mapOriginX + tileSize, mapOriginY + tileSize);
          drawBar(graphics, null, unit.strength, Rules.unitTypes[unit.type][6], mapOriginX + tileSize,
              mapOriginY + tileSize - 4, tileSize, playerColor(unit.owner));
          drawMoveOptions(graphics, unit);
        }
      } else {
        // 24 and 36 are one and a half tiles: the middle of the centre tile, measured from
        // mapOrigin.
        int offset = tileSize == 16 ? 24 : 36;
        drawCursor(graphics, mapOriginX + offset, mapOriginY + offset);
      }
    }
    if ((redrawn || noSelection || softKeyPanelHeight != 0) && !paused) {
      if (Menu.noSoftKeyBar) {
        drawStatusLabel(graphics);
      } else {
        if (softKeyPanelHeight == 0) {
          drawStatusLabel(graphics);
        } else {
          drawSoftKeyPanel(graphics);
        }
        if (screenHeight >= 129) {
          drawSoftKeys(graphics);
        }
      }
    }
    Menu.busy = false;
    // messageBusy stays set while the dialog is open; handleEvent clears it.
    if (!paused && !messageBusy && messageQueue.size() > 0) {
      Message message = (Message) messageQueue.lastElement();
      messageBusy = true;
      switch (message.code) {
        case 5:
          Tech.showResearch(1);
          break;
        case 168:
        case 169:
          Menu.sound.play(4, 1);
          Menu.showMessage((byte) 0, message.icon, message.code, message.args, new short[]{90}, (short) 134);
          break;
        case 180:
          {
            Menu.sound.play(4, 1);
            Building city = (Building) message.args[0];
            // 124 is 100 plus improvement type 24, whose completion ends the game.
            if (((Short) message.args[1]).shortValue() == 124) {
              pendingEnd = true;
            }
            Menu.showMessage((byte) 19, message.icon, (short) 180, new Object[]{city.name, message.args[1]},
                new short[]{90}, (short) 137);
            break;
          }
        case 181:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 0, null, (short) 181, message.args, new short[]{90}, (short) 137);
          break;
        case 183:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 0, null, (short) 183, message.args, new short[]{90}, (short) 156);
          break;
        case 184:
          {
            Menu.sound.play(6, 1);
            Unit unit = (Unit) message.args[0];
            Menu.showMessage((byte) 0, new int[]{2, unit.type}, (short) 184,
                new Object[]{GameData.text((short) (66 + unit.type))}, new short[]{90}, (short) 157);
            break;
          }
        case 185:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 0, message.icon, (short) 185, message.args, new short[]{90}, (short) 156);
          break;
        case 189:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 0, null, (short) 189, message.args, new short[]{90}, (short) 158);
          break;
        case 291:
          Menu.sound.play(5, 1);
          Menu.showMessage((byte) 0, null, (short) 291, message.args, new short[]{90}, (short) 151);
          break;
        case 292:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 16, null, (short) 292, null, new short[]{90}, (short) 152);
          break;
        case 293:
          Menu.sound.play(6, 1);
          Menu.showMessage((byte) 16, new int[]{1, 24}, (short) 293, message.args, new short[]{90}, (short) 152);
          break;
        case 294:
          Menu.sound.play(5, 1);
          Menu.showMessage((byte) 0, new int[]{1, 24}, (short) 294, message.args, new short[]{90}, (short) 135);
          break;
        default:
          break;
      }
      // Message 180 stays queued until handleEvent's dialog 19 branch removes it, after possibly
      // opening the city.
      if (message.code != 180) {
        messageQueue.removeElement(message);
      }
      if (messageQueue.size() == 0) {
        Menu.hasMessages = false;
      }
    }
    // Waits until every message has been shown before finishing the level.
    if (pendingEnd && messageQueue.size() == 0) {
      gameOver = true;
      pendingEnd = false;
      Menu.levelFinished = true;
    }
  }

  /**
   * Removes a unit id from the stack on (x, y); the tile must hold a stack id, or the lookup below
   * finds no vector.
   */
  public static final void removeFromGroup(int x, int y, short id) {
    Vector group;
    (group = (Vector) groupsById.get(new Short(tileObjects[x][y]))).removeElement(new Short(id));
    if (group.size() == 1) {
      // a single remaining unit takes the tile back from the stack
      groupsById.remove(new Short(tileObjects[x][y]));
      tileObjects[x][y] = (Short) group.lastElement();
    }
  }

  /**
   * Checks a player's research. An unset goal makes the human be asked for one. Research completes
   * when points exceed researchCosts for the player's skill level times one more than the number
   * already done, so with cost 20 and two done, 61 points are needed. Completion grants the unit
   * or improvement bit and resets points and kind. For the human it queues message 5 and then the
   * discovery, so paint shows the discovery first.
   */
  public static final void checkResearch(byte player) {
    if (researchTarget[player] == -1 && researchPoints[player] == 0 && player == humanPlayer) {
      postMessage((short) 5, null, null);
      return;
    }
    if (researchPoints[player] > Tech.researchCosts[Rules.skillLevels[player]] * (1 + SaveData.researchCount[player])) {
      int[] icon = new int[2];
      SaveData.researchCount[player]++;
      researchPoints[player] = 0;
      int messageId = 0;
      Object[] args = null;
      if (Tech.researchKind[player] == 1) {
        Tech.unitOwners[researchTarget[player]] = GameData.setBit(Tech.unitOwners[researchTarget[player]], player, true);
        messageId = 168;
        args = new Object[]{new Short((short) (66 + researchTarget[player]))};
        icon[0] = 2;
        icon[1] = researchTarget[player];
      } else if (Tech.researchKind[player] == 2) {
        Tech.improvementOwners[researchTarget[player]] =
            GameData.setBit(Tech.improvementOwners[researchTarget[player]], player, true);
        messageId = 169;
        args = new Object[]{new Short((short) (100 + researchTarget[player]))};
        icon[0] = 1;
        icon[1] = researchTarget[player];
      }
      Tech.researchKind[player] = 0;
      if (player == humanPlayer) {
        postMessage((short) 5, null, null);
        postMessage((short) messageId, args, icon);
      }
      return;
    }
  }

  /**
   * Reacts to a closed dialog, identified by dialogId, with its result, and returns true when it
   * has opened another screen or menu. Dialogs 14, 15 and 16 act without a result; the others need
   * a non-null result.
   */
  public static final boolean handleEvent(Event event) {
    // Only dialog 19 keeps messageBusy, because its branch decides that itself.
    if (event.dialogId != 19) {
      messageBusy = false;
    }
    switch (event.dialogId) {
      case 14:
        levelIndex++;
        loadMap(Settings.readLevelMap());
        Menu.showScreen((byte) 4);
        return true;
      case 15:
        Menu.showScreen((byte) 5);
        return true;
      case 16:
        // Dialog 16 drops the rest of the queue and offers the menu of dialog 17.
        messageQueue.removeAllElements();
        endRequested = true;
        Menu.showMenu((byte) 17, null, new short[]{295, 255, 296, 251}, GameData.text((short) 152), (byte) 1);
        return true;
      default:
        {
          if (event.result == null) {
            return false;
          }
          Object result = event.result;
          switch (event.dialogId) {
            case 1:
              {
                Unit unit;
                if ((unit = findFocusUnit()) != null) {
                  // Column 0 of the unit's terrain, which moveUnit also charges as movement cost,
                  // becomes the work timer for option 211.
                  byte buildTime = Rules.terrainTypes[terrainMap[unit.x][unit.y]][0];
                  switch ((Short) result) {
                    case 208:
                      showUnitInfo(unit);
                      return true;
                    case 209:
                      Tech.showUnitOptions(unit);
                      return true;
                    case 210:
                      showTerrainInfo(unit.x, unit.y);
                      return true;
                    case 211:
                      // An improved tile, flag bit 3, refuses the order.
                      if (GameData.hasBit(tileFlags[unit.x][unit.y], 3)) {
                        Menu.showMessage((byte) 0, new int[]{2, unit.type}, (short) 172, null, new short[]{90},
                            (short) 138);
                        return true;
                      }
                      // State 3 with a timer: updatePlayerUnits counts the timer down each turn
                      // and then switches the unit to state 4.
                      unit.state = 3;
                      unit.timer = buildTime;
                      updateInputMode();
                      break;
                    case 212:
                      Menu.showMessage((byte) 2, new int[]{2, unit.type}, (short) 173, null, new short[]{90, 91},
                          (short) 139);
                      return true;
                    case 213:
                      unit.movesLeft = 0;
                      updateInputMode();
                      break;
                    case 214:
                      unit.state = 2;
                      updateInputMode();
                      break;
                    case 215:
                      // Leaving state 2 costs the rest of the turn.
                      if (unit.state == 2) {
                        unit.movesLeft = 0;
                      }
                      unit.state = 1;
                      inputMode = 0;
                      dirty = true;
                      break;
                    case 216:
                      {
                        short[] labels = new short[unit.cargo.size()];
                        int[][] icons = new int[unit.cargo.size()][2];
                        for (int i = 0; i < unit.cargo.size(); i++) {
                          Unit passenger = getUnit((Short) unit.cargo.elementAt(i));
                          labels[i] = (short) (66 + passenger.type);
                          icons[i][0] = 2;
                          icons[i][1] = passenger.type;
                        }
                        Menu.showList((byte) 3, true, new int[]{2, unit.type}, labels, null, icons, null, (short) 140,
                            (byte) 2);
                        return true;
                      }
                    case 217:
                      unit.homeId = getBuilding(tileObjects[unit.x][unit.y]).id;
                      break;
                    default:
                      break;
                  }
                }
                break;
              }
            case 2:
              if (result.equals(String.valueOf(90))) {
                Unit unit;
                // The city is made from the unit before the unit is removed; the city is then
                // added and takes over the unit's seenBy.
                Building city = Rules.foundCity(unit = findFocusUnit(), GameData.cityName(humanPlayer));
                killUnit(unit, -1);
                addBuilding(city, -1);
                city.seenBy = unit.seenBy;
                centerView(unit.x, unit.y);
                openCity(unit.x, unit.y);
              }
              break;
            case 3:
              {
                // Result fields 1 to n read "true" for each passenger to unload; only passengers
                // with moves left leave.
                Unit carrier = findFocusUnit();
                Vector remaining = new Vector<>();
                Vector leaving;
                (leaving = new Vector<>()).addElement(new Short(carrier.id));
                for (byte i = 1; i <= carrier.cargo.size(); i++) {
                  if ("true".equals(GameData.field((String) result, i))) {
                    Short id;
                    Unit passenger;
                    if ((passenger = getUnit(id = (Short) carrier.cargo.elementAt(i - 1))).movesLeft > 0) {
                      passenger.state = 1;
                      passenger.x = carrier.x;
                      passenger.y = carrier.y;
                      passenger.carrierId = 0;
                      leaving.addElement(id);
                      focusId = id;
                    } else {
                      remaining.addElement(carrier.cargo.elementAt(i - 1));
                    }
                  } else {
                    remaining.addElement(carrier.cargo.elementAt(i - 1));
                  }
                }
                // The carrier and the leavers form a new stack, with the carrier at the bottom and
                // the last leaver on top; the carrier loses its moves.
                if (leaving.size() > 1) {
                  carrier.cargo = remaining;
                  carrier.movesLeft = 0;
                  nextGroupId--;
                  groupsById.put(new Short(nextGroupId), leaving);
                  tileObjects[carrier.x][carrier.y] = nextGroupId;
                }
                if (findFocusUnit().movesLeft <= 0 && !selectNextUnit(true) && !Settings.optionFlags[4]) {
                  Menu.endTurnPending = true;
                }
                needsRedraw = true;
                break;
              }
            case 4:
              switch ((Short) result) {
                case 230:
                  showSaveSlots();
                  return true;
                case 231:
                  showSavedGames();
                  return true;
                case 232:
                  Menu.showHelp((short) 153);
                  return true;
                case 233:
                  Settings.showOptionsMenu();
                  return true;
                case 234:
                  Menu.showMessage((byte) 24, null, (short) 193, null, new short[]{90}, (short) 148);
                  return true;
                case 235:
                  Menu.showMessage((byte) 18, null, (short) 187, null, new short[]{90, 91}, (short) 147);
                  return true;
                case 236:
                  // Restart: in a campaign, levelIndex is adjusted and screen 4 is shown;
                  // otherwise a new game starts with the chosen player count.
                  if (levelIndex > 0) {
                    while (isNextStage(levelIndex)) {
                      levelIndex--;
                    }
                    Menu.showScreen((byte) 4);
                    return true;
                  }
                  playerCount = Settings.playerChoice;
                  beginGame(false);
                  return false;
                default:
                  return false;
              }
            case 5:
              {
                // the result is the index into the list of researchable units, then improvements
                int option = 0;
                // A unit type is offered when it is not excluded, not yet owned, and both of its
                // prerequisites, columns 7 and 8, are owned.
                for (int type = 0; type < Rules.unitTypes.length; type++) {
                  if (Tech.excludedUnits[humanPlayer][0] != type && Tech.excludedUnits[humanPlayer][1] != type
                      && GameData.hasBit(Tech.unitOwners[Rules.unitTypes[type][7]], humanPlayer)
                      && GameData.hasBit(Tech.improvementOwners[Rules.unitTypes[type][8]], humanPlayer)
                      && !GameData.hasBit(Tech.unitOwners[type], humanPlayer)) {
                    if (result.equals(String.valueOf(option))) {
                      Tech.researchKind[humanPlayer] = 1;
                      researchTarget[humanPlayer] = (short) type;
                      return false;
                    }
                    option++;
                  }
                }
                for (int type = 0; type < Tech.improvementTypes.length; type++) {
                  if (Tech.excludedImprovements[humanPlayer][0] != type && Tech.excludedImprovements[humanPlayer][1] != type
                      && GameData.hasBit(Tech.unitOwners[Tech.improvementTypes[type][7]], humanPlayer)
                      && GameData.hasBit(Tech.improvementOwners[Tech.improvementTypes[type][8]], humanPlayer)
                      && !GameData.hasBit(Tech.improvementOwners[type], humanPlayer)) {
                    if (result.equals(String.valueOf(option))) {
                      Tech.researchKind[humanPlayer] = 2;
                      researchTarget[humanPlayer] = (short) type;
                      return false;
                    }
                    option++;
                  }
                }
                // An index that matches nothing leaves the player without a goal.
                Tech.researchKind[humanPlayer] = 0;
                researchTarget[humanPlayer] = -1;
                break;
              }
            case 12:
              if (result.equals(String.valueOf(90))) {
                Rules.performUnitAction(findFocusUnit());
                updateInputMode();
              }
              break;
            case 17:
              switch ((Short) result) {
                case 251:
                  Menu.midlet.destroyApp(false);
                  return true;
                case 255:
                  showSavedGames();
                  return true;
                case 295:
                  if (levelIndex > 0) {
                    while (isNextStage(levelIndex)) {
                      levelIndex--;
                    }
                    Menu.showScreen((byte) 4);
                    return true;
                  }
                  playerCount = Settings.playerChoice;
                  beginGame(false);
                  return false;
                case 296:
                  Menu.showScreen((byte) 3);
                  return true;
                default:
                  return false;
              }
            case 18:
              if (result.equals(String.valueOf(90))) {
                Menu.showScreen((byte) 3);
                return true;
              }
              break;
            case 19:
              {
                Message message;
                Building city;
                // args[0] of message 180 is its city.
                if ((city = (Building) (message = (Message) messageQueue.lastElement()).args[0]) != null
                    && city.owner == humanPlayer) {
                  centerView(city.x, city.y);
                  openCity(city.x, city.y);
                } else {
                  messageBusy = false;
                }
                messageQueue.removeElement(message);
                break;
              }
            case 20:
              {
                boolean minimapWasOn = Settings.optionFlags[5];
                Settings.applyOptions(event);
                showStats = Settings.optionFlags[0];
                Prefs.soundEnabled = Settings.optionFlags[1];
                Prefs.vibrationEnabled = Settings.optionFlags[2];
                if (Prefs.vibrationEnabled) {
                  Menu.sound.play(2, -1);
                } else {
                  Menu.sound.stop();
                }
                // Turning the minimap on rebuilds it from the explored tiles.
                if (!minimapWasOn && Settings.optionFlags[5]) {
                  drawMinimap();
                }
                break;
              }
            case 21:
              {
                Unit unit = findFocusUnit();
                Vector group;
                // The picked unit is moved to the top of the stack before it gets focus.
                Unit chosen = getUnit((Short) (group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y])))
                    .elementAt(Integer.parseInt((String) result)));
                group.removeElement(new Short(chosen.id));
                group.addElement(new Short(chosen.id));
                if (chosen.movesLeft > 0) {
                  focusId = chosen.id;
                  if (chosen.state != 1) {
                    inputMode = 2;
                  } else {
                    inputMode = 1;
                  }
                  showUnitMenu(true);
                } else {
                  showUnitInfo(chosen);
                }
                return true;
              }
            case 22:
              // The list index counts from 0, while slots are numbered from 1.
              Menu.chosenSlot = (byte) (Integer.valueOf((String) result).intValue() + 1);
              Menu.saveOrLoad((byte) 0);
              break;
            case 23:
              Menu.chosenSlot = Settings.pickSaveSlot(result);
              Menu.saveOrLoad((byte) 1);
              break;
            default:
              break;
          }
          return false;
        }
    }
  }

  /**
   * Recomputes which players see a unit, starting from its owner only. The owner of each foreign
   * city within three tiles sees the unit, and the unit's owner sees any such city within one
   * tile. Within one tile the unit and each foreign top unit see each other. A unit two tiles from
   * an enemy city is thus seen from it without seeing it.
   */
  public static final void updateSeenBy(Unit unit) {
    unit.seenBy = GameData.setBit(0, unit.owner, true);
    for (int dx = -3; dx <= 3; dx++) {
      short cx = wrapCoord(unit.x + dx, mapCols);
      for (int dy = -3; dy <= 3; dy++) {
        short cy = wrapCoord(unit.y + dy, mapRows);
        if ((cx != unit.x || cy != unit.y) && tileObjects[cx][cy] != 0) {
          if (isBuildingAt(cx, cy)) {
            Building city;
            if ((city = getBuilding(tileObjects[cx][cy])) != null && city.owner != unit.owner) {
              unit.seenBy = GameData.setBit(unit.seenBy, city.owner, true);
              if (dx > -2 && dx < 2 && dy > -2 && dy < 2) {
                city.seenBy = GameData.setBit(city.seenBy, unit.owner, true);
              }
            }
          } else {
            Unit other;
            if (dx > -2 && dx < 2 && dy > -2 && dy < 2 && (other = getTopUnit(cx, cy)) != null
                && other.owner != unit.owner) {
              other.seenBy = GameData.setBit(other.seenBy, unit.owner, true);
              unit.seenBy = GameData.setBit(unit.seenBy, other.owner, true);
            }
          }
        }
      }
    }
  }

  /**
   * Queues a message for paint: id is its text id, args its arguments, icon an optional sprite
   * pair.
   */
  public static final void postMessage(short id, Object[] args, int[] icon) {
    messageQueue.addElement(new Message(id, args, icon));
  }

  /**
   * Lists stored games from records 2 to 5 of the "option" record store, skipping missing ones.
   * Each entry shows the text id byte 0 plus 281 and a value built from bytes 1 and 2, with text
   * 244 appended for record 5. Nothing is shown when no record exists, and the store is closed
   * afterwards.
   */
  public static final void showSavedGames() {
    RecordStore store = null;
    try {
      short[] labels;
      Object[] values = new Object[(labels = new short[(store = RecordStore.openRecordStore("option", false))
          .getNumRecords() - 1]).length];
      byte count = 0;
      for (int i = 0; i <= 3; i++) {
        try {
          byte[] record;
          if ((record = store.getRecord(i + 2)) != null) {
            labels[count] = (short) (record[0] + 282 - 1);
            if (i != 3) {
              values[count] = new Integer(SaveData.combineBytes(record[1], record[2]));
            } else {
              values[count] = new StringBuffer().append(SaveData.combineBytes(record[1], record[2]))
                  .append(GameData.textString((short) 244)).toString();
            }
            count++;
          }
        } catch (Exception e) {}
      }
      if (count > 0) {
        short[] shownLabels = new short[count];
        Object[][] shownValues = new Object[count][1];
        for (int i = 0; i < count; i++) {
          shownLabels[i] = labels[i];
          shownValues[i][0] = values[i];
        }
        int mode = 2;
        if (endRequested) {
          mode = 1;
        }
        Menu.showList((byte) 23, false, null, shownLabels, shownValues, null, null, (short) 163, (byte) mode);
      }
    } catch (Exception e) {}
    try {
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Shows terrain info with its two sprite frames and columns 2 to 4 of its type.
   */
  private static void showTerrainInfo(int x, int y) {
    byte terrain = terrainMap[x][y];
    Menu.showMessage((byte) 0, new int[]{0, Rules.terrainTypes[terrain][6], Rules.terrainTypes[terrain][5]}, (short) 167,
        new Object[]{"", new Integer(Rules.terrainTypes[terrain][2]), new Integer(Rules.terrainTypes[terrain][3]),
        new Integer(Rules.terrainTypes[terrain][4])},
        new short[]{90}, (short) 133);
  }

  /**
   * Returns to play after a dialog: keepMode picks the next unit to steer, otherwise the cursor
   * shows and the map is redrawn.
   */
  public static final void resumeAfterDialog(boolean keepMode) {
    System.gc();
    if (messageQueue.size() == 0) {
      Menu.hasMessages = false;
    }
    messageBusy = false;
    if (keepMode) {
      updateInputMode();
    } else {
      inputMode = 0;
      dirty = true;
    }
    Menu.turnPhase = 0;
  }

  /**
   * Lists three save slots from records 2 to 4; a missing or unreadable record shows text 240 with
   * no value.
   */
  private static void showSaveSlots() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("option", false);
      short[] labels = new short[3];
      Object[][] values = new Object[3][1];
      for (int i = 0; i < 3; i++) {
        try {
          byte[] record = store.getRecord(i + 2);
          labels[i] = (short) (record[0] + 282 - 1);
          values[i][0] = new Integer(SaveData.combineBytes(record[1], record[2]));
        } catch (Exception e) {
          labels[i] = 240;
          values[i][0] = null;
        }
      }
      Menu.showList((byte) 22, false, null, labels, values, null, null, (short) 162, (byte) 2);
    } catch (Exception e) {}
    try {
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Shows a unit's stats. Moves appear in whole points and never below 0, since movesLeft can go
   * negative, and a lost home shows text 240.
   */
  public static final void showUnitInfo(Unit unit) {
    byte[] typeName = GameData.text((short) (42 + unit.type));
    Building home;
    byte[] homeName;
    if ((home = getBuilding(unit.homeId)) == null) {
      homeName = GameData.text((short) 240);
    } else {
      homeName = home.name;
    }
    int moves;
    if ((moves = unit.movesLeft / 9) < 0) {
      moves = 0;
    }
    Menu.showMessage((byte) 0, new int[]{2, unit.type}, (short) 170,
        new Object[]{new Short((short) (66 + unit.type)), new Byte(Rules.combatValue(unit, 1)),
        new Byte(Rules.combatValue(unit, 2)), new Integer(moves), new Byte(unit.strength), new Integer(unit.kills),
        homeName, typeName}, new short[]{90}, (short) 135);
  }

  /**
   * Opens the order menu for the focused unit, or a pick list when it stands in a stack and
   * fromGroup is false. The menu is offered on city and stack tiles, and elsewhere only when the
   * unit has moves and the mode suits its state. handleEvent's dialog 1 branch acts on the option
   * ids.
   */
  private static void showUnitMenu(boolean fromGroup) {
    Unit unit;
    if ((unit = findFocusUnit()) != null
        && (tileObjects[unit.x][unit.y] <= 0
        || unit.movesLeft > 0 && (unit.state != 1 || inputMode != 2) && (unit.state == 1 || inputMode != 1))) {
      if (!fromGroup && tileObjects[unit.x][unit.y] < 0) {
        // a stack: let the player pick a unit first
        Vector group;
        int[][] icons = new int[(group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y]))).size()][2];
        short[] labels = new short[group.size()];
        for (int i = 0; i < group.size(); i++) {
          Unit member = getUnit((Short) group.elementAt(i));
          labels[i] = (short) (66 + member.type);
          icons[i][0] = 2;
          icons[i][1] = member.type;
        }
        Menu.showList((byte) 21, false, null, labels, null, icons, null, (short) 160, (byte) 2);
        return;
      }
      short[] options = new short[20];
      byte count = 0;
      if (unit.state == 1) {
        // Option 213 is offered to a unit with moves unless its type has column 3 at 1 and it is
        // at region -1.
        if (unit.movesLeft > 0 && (Rules.unitTypes[unit.type][3] != 1 || unit.region != -1)) {
          count = 1;
          options[0] = 213;
        }
        if (unit.type == 1) {
          // Option 212 needs a type 1 unit on a land region, no building within distance 2, and a
          // free tile.
          if (!Rules.isNearBuilding(unit.x, unit.y, 2) && !Tech.isOccupied(unit.x, unit.y) && unit.region > -1) {
            options[count++] = 212;
          }
          options[count++] = 210;
        } else if (unit.type == 2) {
          if (Rules.canFortify(unit.x, unit.y)) {
            options[count++] = 211;
          }
          options[count++] = 210;
        }
        if (Rules.unitTypes[unit.type][3] != 1 || isLand(unit.x, unit.y)) {
          options[count++] = 214;
        }
      } else {
        count = 1;
        options[0] = 215;
      }
      int canUnload = 0;
      // Option 216 needs a unit with cargo that is next to land and alone on its tile.
      if (unit.cargo != null && unit.cargo.size() > 0) {
        for (int dx = -1; dx <= 1; dx++) {
          short cx = wrapCoord(unit.x + dx, mapCols);
          int dy = -1;
          while (dy <= 1) {
            if (!isLand(cx, wrapCoord(unit.y + dy, mapRows))) {
              dy++;
              continue;
            }
            if (tileObjects[unit.x][unit.y] > 0) {
              options[count++] = 216;
            }
            canUnload = 1;
            break;
          }
          if (canUnload != 0) {
            break;
          }
        }
      }
      // Option 217 is offered inside a city other than the unit's home.
      if (isBuildingAt(unit.x, unit.y) && tileObjects[unit.x][unit.y] != unit.homeId) {
        options[count++] = 217;
      }
      // 208 always follows the other options, and 209 comes after it for types other than 0
      // without cargo.
      byte total = (byte) (count + 1);
      options[count] = 208;
      if (unit.type != 0 && (unit.cargo == null || unit.cargo.size() <= 0)) {
        options[total++] = 209;
      }
      short[] shown = new short[total];
      System.arraycopy(options, 0, shown, 0, total);
      Menu.showMenu((byte) 1, new int[]{2, unit.type}, shown,
          GameData.format((short) 205, new Object[]{new Short((short) (66 + unit.type))}), (byte) 2);
      return;
    }
  }

  /**
   * Clears player stats 0 to 13 before a turn adds them up again; stats 14 to 16 are kept.
   */
  public static final void resetPlayerStats(byte player) {
    for (byte i = 0; i < 14; i++) {
      Rules.playerStats[player][i] = 0;
    }
  }

  /**
   * Runs a player's unit upkeep for its turn. Loose units on a stack whose bottom unit is a
   * carrier board it, and upkeep is paid. Damaged units heal at home, and units at zero strength
   * die. Survivors get full moves and count their timers down.
   */
  public static final void updatePlayerUnits(byte player) {
    Vector units;
    if ((units = (Vector) unitsByOwner.get(playerKeys[player])) != null) {
      for (int i = 0; i < units.size(); i++) {
        Unit unit;
        if ((unit = (Unit) objectsById.get(units.elementAt(i))).cargo == null && (unit.state == 1 || unit.state == 2)
            && tileObjects[unit.x][unit.y] < 0 && player == unit.owner) {
          // board a carrier at the bottom of the stack
          Vector group = (Vector) groupsById.get(new Short(tileObjects[unit.x][unit.y]));
          // Only a carrier at index 0 is boarded; meeting one higher up stops the search.
          for (int k = 0; k < group.size(); k++) {
            Unit carrier;
            if ((carrier = getUnit((Short) group.elementAt(k))).cargo != null) {
              if (k != 0) {
                break;
              }
              removeFromGroup(unit.x, unit.y, unit.id);
              carrier.cargo.addElement(new Short(unit.id));
              unit.state = 6;
              unit.carrierId = carrier.id;
            }
          }
        }
        if (unit.type != 0) {
          // Each unit other than type 0 costs its strength; when supplies fall short, the unit
          // loses a point and both stocks drop to 0. With supplies 5 and strengths 3 and 4, the
          // first unit pays and leaves 2, and the second loses a point.
          if (supplies[player] < unit.strength) {
            unit.strength--;
            supplies[player] = 0;
            incomes[player] = 0;
          } else {
            supplies[player] -= unit.strength;
            incomes[player] -= unit.strength;
          }
        }
        Building home;
        if ((home = getBuilding(unit.homeId)) != null) {
          // Healing costs an own home city of more than 1 population one population and one supply
          // per turn, up to the type's maximum strength.
          if (home.owner == unit.owner && home.population > 1 && supplies[player] > 0
              && unit.strength < Rules.unitTypes[unit.type][6]) {
            unit.strength++;
            home.population--;
            supplies[player]--;
            incomes[player]--;
          }
        } else {
          // A unit whose home is gone is marked homeless with id 0.
          unit.homeId = 0;
        }
        if (unit.strength == 0) {
          if (unit.owner == humanPlayer) {
            postMessage((short) 184, new Object[]{unit}, null);
          }
          killUnit(unit, -1);
          // Steps back because killUnit removed the unit from this list.
          i--;
        } else {
          unit.movesLeft = (byte) (Rules.unitTypes[unit.type][0] * 9);
          // A unit in state 3 switches to state 4 on the turn after its timer reaches 0.
          if (unit.timer > 0) {
            unit.timer--;
          } else {
            switch (unit.state) {
              case 3:
                unit.state = 4;
                break;
              default:
                break;
            }
          }
          // Human stat 0 counts units and stat 3 totals their strength, the upkeep that
          // drawPlayerStats compares with supply output.
          if (player == humanPlayer) {
            Rules.playerStats[humanPlayer][0]++;
            Rules.playerStats[humanPlayer][3] += unit.strength;
          }
        }
      }
      return;
    }
  }

  /**
   * Rebuilds the status text for the current turn number.
   */
  public static final void updateTurnLabel() {
    turnLabel = GameData.concat(turnPrefix, GameData.encode(String.valueOf(turnNumber)));
  }
}
