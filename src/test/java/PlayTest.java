/*
 * Plays a new random game through the emulated phone's keys and the game's static fields, then
 * checks the results of founding, moving, attacking, city building, ending turns and research. The
 * @Before method gives each test a fresh game, either from the start screens or, when a game is
 * already on the map in the shared MIDlet, from the soft-key menu. settle paints until the map is
 * idle. close dismisses one dialog at a time and appends its id to seen. find and put plant units
 * on empty land away from cities.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 and 9-14 in a new random game, played through the keys and the game's own methods. */
public class PlayTest {
	/**
	 * The leading and trailing commas let contains(",5,") match whole ids only, so a 5 is never
	 * found inside ",15,".
	 */
	static String seen = ",";

	/** Paints until the map takes keys again. */
	static void settle() throws Exception {
		// Each paint sleeps 25 ms, so 400 rounds wait at least 10 s; a timeout does not fail here,
		// callers assert afterwards.
		for (int i = 0; i < 400 && (WarGame.dirty || WarGame.paused || WarGame.animStep != 0 || WarGame.attackPending
				|| Menu.endTurnPending || Menu.aiRunning); i++) {
			Phone.paint();
		}
	}

	/** Starts a new random game through the menus as a player does. */
	private static void newGame() throws Exception {
		Phone.start();
		// A menuType of 0 means no game is on the map yet; the loop below waits until it leaves 0.
		if (Menu.menuType == 0) {
			Phone.paintUntil(2);
			Phone.press(Canvas.FIRE);
		} else {
			// Up to 30 rounds clear dialogs and messages left by the previous test's game, since
			// the soft-key menu is opened from an idle map.
			for (int i = 0; i < 30; i++) {
				settle();
				if (Menu.dialog == null && !Menu.hasMessages) {
					break;
				}
				close();
			}
			// -6 is the left soft key; item 235 of list 4 is chosen, then dialog 18 is confirmed
			// with fire.
			Phone.key(-6);
			Phone.pick(4, 235);
			Phone.waitDialog(18);
			Phone.press(Canvas.FIRE);
		}
		// From here both paths walk the same new-game lists; pick presses DOWN at most 20 times to
		// reach each item.
		Phone.paintUntil(3);
		Phone.pick(3, 245);
		Phone.pick(7, 254);
		Phone.pick(8, 297);
		Phone.pick(6, 270);
		Phone.pick(5, 275);
		Phone.waitDialog(9);
		Phone.press(Canvas.FIRE);
		for (int i = 0; i < 400 && (Menu.menuType == 0 || Menu.loading); i++) {
			Phone.paint();
		}
		assertTrue(Menu.menuType != 0);
		settle();
	}

	/** Closes the open dialog (a city with the soft key, others with fire), or paints. */
	static void close() throws Exception {
		if (Menu.dialog == null) {
			Phone.paint();
		} else {
			seen += Menu.dialog.dialogId + ",";
			// The city screen (dialog 25) is closed with key -7; every other dialog is closed with
			// fire.
			Phone.key(Menu.dialog.dialogId == 25 ? -7 : Settings.canvas.getKeyCode(Canvas.FIRE));
		}
	}

	/** Ends the turn as the loop does when endTurnPending is set; closes what it shows (cities with the soft key). */
	static void endTurn() throws Exception {
		int turn = WarGame.turnNumber;
		// Setting the flag makes the game loop end the turn itself; the loop then closes whatever
		// it shows until the turn number has moved on and nothing is pending.
		Menu.endTurnPending = true;
		for (int i = 0; i < 400 && (WarGame.turnNumber == turn || Menu.endTurnPending || Menu.aiRunning || WarGame.paused
				|| Menu.hasMessages || Menu.dialog != null); i++) {
			close();
		}
		assertEquals(turn + 1, WarGame.turnNumber);
		assertNull(Menu.dialog);
	}

	interface Spot {
		boolean ok(int x, int y);
	}

	static boolean land(int x, int y) {
		return WarGame.isLand(x, y);
	}

	/** An empty tile far from cities whose right neighbour is also empty, where spot says yes. */
	static int[] find(Spot s) {
		// x stops at mapCols - 3 and starts at 1, so x - 1 and x + 1 stay inside tileObjects;
		// predicates may use those neighbours.
		for (int x = 1; x < WarGame.mapCols - 2; x++) {
			for (int y = 1; y < WarGame.mapRows - 1; y++) {
				if (WarGame.tileObjects[x][y] == 0 && WarGame.tileObjects[x + 1][y] == 0 && WarGame.tileObjects[x - 1][y] == 0
						&& !Rules.isNearBuilding(x, y, 3) && s.ok(x, y)) {
					return new int[] { x, y };
				}
			}
		}
		// fail throws, so the null return is never reached.
		fail("no spot");
		return null;
	}

	static Unit put(int owner, int type, int x, int y) {
		Unit u = new Unit((byte) owner, (short) x, (short) y, (byte) type, (byte) 1, (short) 0);
		WarGame.addUnit(u, -1);
		return u;
	}

	/** Puts the cursor on x, y and fires there. */
	static void fireAt(int x, int y) throws Exception {
		// Mode 0 makes fire select the tile under the cursor; dirty makes settle paint until the
		// view is centred.
		WarGame.inputMode = 0;
		WarGame.centerView(x, y);
		WarGame.dirty = true;
		settle();
		Phone.press(Canvas.FIRE);
	}

	static Building humanCity() {
		Vector v = (Vector) WarGame.buildingsByOwner.get(WarGame.playerKeys[WarGame.humanPlayer]);
		return WarGame.getBuilding(((Short) v.elementAt(0)).shortValue());
	}

	@Before
	public void start() throws Exception {
		// Reset again after newGame so dialogs closed while starting do not count for the test.
		seen = ",";
		newGame();
		seen = ",";
	}

	@Test
	public void job4EveryPlayerGetsCityAndUnits() throws Exception {
		// the walked game on map 1, then five players on every map of the map menu (275-281)
		for (byte map = 1; map <= 7; map++) {
			// Map 1 keeps the walked three-player game; the others are reloaded with five players.
			if (map > 1) {
				WarGame.playerCount = 5;
				WarGame.loadMap(map);
				WarGame.beginGame(false);
			}
			assertEquals(map == 1 ? 3 : 5, WarGame.playerCount);
			for (int p = 0; p < WarGame.playerCount; p++) {
				assertTrue("map " + map, ((Vector) WarGame.buildingsByOwner.get(WarGame.playerKeys[p])).size() > 0);
				assertTrue(((Vector) WarGame.unitsByOwner.get(WarGame.playerKeys[p])).size() > 0);
			}
		}
	}

	@Test
	public void job9FireThenDirectionMovesByDomain() throws Exception {
		// Land to the right and water to the left: LEFT must leave the type 3 unit in place and
		// RIGHT must move its id one tile over.
		int[] p = find((x, y) -> land(x, y) && land(x + 1, y) && !land(x - 1, y));
		Unit u = put(0, 3, p[0], p[1]);
		fireAt(p[0], p[1]);
		assertEquals(1, WarGame.inputMode);
		assertEquals(u.id, WarGame.focusId);
		Phone.press(Canvas.LEFT);
		settle();
		assertEquals(p[0], u.x);
		Phone.press(Canvas.RIGHT);
		settle();
		assertEquals(p[0] + 1, u.x);
		assertEquals(u.id, WarGame.tileObjects[p[0] + 1][p[1]]);
		assertEquals(0, WarGame.tileObjects[p[0]][p[1]]);
	}

	@Test
	public void job10UnitMenuFoundsCityAndFortifies() throws Exception {
		int[] p = find((x, y) -> land(x, y));
		put(0, 1, p[0], p[1]);
		fireAt(p[0], p[1]);
		Phone.press(Canvas.FIRE);
		Phone.pick(1, 212);
		Phone.waitDialog(2);
		Phone.press(Canvas.FIRE);
		assertTrue(WarGame.isBuildingAt(p[0], p[1]));
		assertEquals(0, WarGame.getBuilding(WarGame.tileObjects[p[0]][p[1]]).owner);
		Phone.waitDialog(25);
		Phone.key(-7);
		int[] q = find((x, y) -> land(x, y));
		Unit u = put(0, 3, q[0], q[1]);
		fireAt(q[0], q[1]);
		Phone.press(Canvas.FIRE);
		Phone.pick(1, 214);
		assertEquals(2, u.state);
	}

	@Test
	public void job11AttackKillsOneAndEmptyCityIsTaken() throws Exception {
		int[] p = find((x, y) -> land(x, y) && land(x + 1, y));
		// Exactly one of attacker and defender is removed, checked with an exclusive or.
		Unit a = put(0, 3, p[0], p[1]), d = put(1, 1, p[0] + 1, p[1]);
		fireAt(p[0], p[1]);
		Phone.press(Canvas.RIGHT);
		settle();
		assertTrue((WarGame.getUnit(a.id) == null) != (WarGame.getUnit(d.id) == null));
		// a stack of three whose defender loses dies whole
		int[] s = find((x, y) -> land(x, y) && land(x + 1, y));
		// Three weak defenders share one tile against a strength 100 attacker; all must go and the
		// tile must become empty.
		Unit[] stack = { put(1, 1, s[0] + 1, s[1]), put(1, 1, s[0] + 1, s[1]), put(1, 1, s[0] + 1, s[1]) };
		put(0, 3, s[0], s[1]).strength = 100;
		for (Unit u : stack) {
			u.strength = 1;
		}
		fireAt(s[0], s[1]);
		Phone.press(Canvas.RIGHT);
		settle();
		for (Unit u : stack) {
			assertNull(WarGame.getUnit(u.id));
		}
		assertEquals(0, WarGame.tileObjects[s[0] + 1][s[1]]);
		int[] q = find((x, y) -> land(x, y) && land(x + 1, y));
		// An unguarded enemy city next to the attacker; moving in hands it to player 0 and shows
		// dialog 0, then the city screen.
		Building c = new Building((byte) 1, (short) (q[0] + 1), (short) q[1], (short) 10, GameData.cityName((byte) 1));
		WarGame.addBuilding(c, -1);
		put(0, 3, q[0], q[1]);
		fireAt(q[0], q[1]);
		Phone.press(Canvas.RIGHT);
		assertEquals(0, c.owner);
		Phone.waitDialog(0);
		Phone.press(Canvas.FIRE);
		Phone.waitDialog(25);
	}

	@Test
	public void job12CityScreenBuildsAndRecruits() throws Exception {
		Building c = humanCity();
		fireAt(c.x, c.y);
		Phone.waitDialog(25);
		// k counts highlight steps and slot skips the centre 4: k = 5 gives slot 5, i.e. x = c.x +
		// 1, y = c.y, with wrapCoord wrapping at map edges.
		int k = 1, slot = 0;
		for (; k < 9; k++) {
			slot = k < 5 ? k - 1 : k;
			int x = WarGame.wrapCoord(c.x - 1 + slot % 3, WarGame.mapCols), y = WarGame.wrapCoord(c.y - 1 + slot / 3, WarGame.mapRows);
			if (land(x, y) && !Tech.isOccupied(x, y)) {
				break;
			}
		}
		for (int i = 0; i < k; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		Phone.waitDialog(26);
		Phone.press(Canvas.FIRE);
		// The chosen neighbour tile now holds 12 and building has started.
		assertEquals(12, c.tiles[slot % 3][slot / 3]);
		assertTrue(c.buildProgress > 0);
		Phone.waitDialog(25);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitDialog(27);
		Phone.press(Canvas.FIRE);
		assertEquals(1, c.queuedType);
		Phone.waitDialog(25);
		Phone.key(-7);
		int units = c.garrison.size();
		// At most five turns, until the tile work is done and the queued type 1 unit has joined
		// the garrison; dialog 19 must appear meanwhile.
		for (int i = 0; i < 5 && (c.buildX != -1 || c.queuedType != -1); i++) {
			endTurn();
		}
		assertEquals(-1, c.buildX);
		assertEquals(12, c.tiles[slot % 3][slot / 3]);
		assertTrue(seen.contains(",19,"));
		assertEquals(units + 1, c.garrison.size());
		assertEquals(1, WarGame.getUnit(((Short) c.garrison.lastElement()).shortValue()).type);
	}

	@Test
	public void job13EndTurnGrowsCityAndRunsAi() throws Exception {
		Building c = humanCity();
		c.population = 3;
		int turn = WarGame.turnNumber;
		endTurn();
		assertEquals(turn + 1, WarGame.turnNumber);
		assertTrue(c.population > 3);
		assertTrue(Tech.researchKind[1] != 0 && Tech.researchKind[2] != 0);
	}

	@Test
	public void job14ResearchCompletes() throws Exception {
		endTurn();
		assertTrue(seen.contains(",5,"));
		assertEquals(1, Tech.researchKind[0]);
		int type = WarGame.researchTarget[0];
		assertFalse(GameData.hasBit(Tech.unitOwners[type], 0));
		// Filling the points to the cost for player 0's skill level makes the next end of turn
		// finish the research, which unlocks the target type and shows dialog 0.
		WarGame.researchPoints[0] = Tech.researchCosts[Rules.skillLevels[0]];
		endTurn();
		assertTrue(GameData.hasBit(Tech.unitOwners[type], 0));
		assertTrue(seen.contains(",0,"));
	}
}
