/*
 * Drives the whole MIDlet through simulated key presses via Phone and checks how campaigns start,
 * how games are saved, loaded and autosaved, and how the win and fail conditions work. The tests
 * run in name order because they share static game state. b stores a snapshot in saved, and c
 * restores slot 2 and compares against that snapshot. f runs on the level that e loads. The
 * helpers poll with until rather than sleeping a fixed time, and they open menus by dialog id.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Jobs 5, 16, 7, 6 walked by keys from the MIDlet's start, and the level/win/fail/autosave rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSaveTest {
	/**
	 * A polled condition that may throw, so lambdas can read record stores.
	 */
	interface Cond { boolean ok() throws Exception; }
	/**
	 * Snapshot taken by b right after saving. It stays null if b didn't run or failed, and c then
	 * fails at once.
	 */
	static String saved;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		toMain();
	}

	static void until(Cond c) throws Exception {
		// Polls up to 400 times at 25 ms, about ten seconds, and then asserts the condition one
		// last time, so a timeout fails the test.
		for (int i = 0; i < 400 && !c.ok(); i++) Thread.sleep(25);
		assertTrue(c.ok());
	}

	static int dlg() {
		Event d = Menu.dialog;
		// Gives -1 when no dialog is open, which never matches a real dialog id.
		return d == null ? -1 : d.dialogId;
	}

	static void row(int id, int n) throws Exception {
		until(() -> dlg() == id);
		// Moves the highlight n rows down from where the list opens, then chooses that row.
		for (int i = 0; i < n; i++) Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
	}

	static void toMain() throws Exception {
		// Up to 60 tries 200 ms apart. When the game menu (4) is open it picks 235, which leaves
		// the game. On the map with no dialog it presses soft key -6 to open that menu. Otherwise
		// FIRE dismisses whatever is shown.
		for (int i = 0; i < 60 && dlg() != 3; i++) {
			if (dlg() == 4) Phone.pick(4, 235);
			else Phone.key(Menu.dialog == null && Menu.menuType != 0 ? -6 : Settings.canvas.getKeyCode(Canvas.FIRE));
			Thread.sleep(200);
		}
		assertEquals(3, dlg());
	}

	static void gameMenu(int item) throws Exception {
		// Opens the game menu with -6, or presses FIRE past any other dialog, until dialog 4 is
		// the one showing.
		until(() -> {
			if (Menu.dialog == null) Phone.key(-6);
			else if (dlg() != 4) Phone.press(Canvas.FIRE);
			return dlg() == 4;
		});
		Phone.pick(4, item);
	}

	/** The player ends the turn and answers what it brings (e.g. the research choice) until c holds. */
	static void endTurnUntil(Cond c) throws Exception {
		// Asks the game to end the turn, then answers each dialog that follows with FIRE until c
		// holds.
		Menu.endTurnPending = true;
		until(() -> {
			if (c.ok()) return true;
			if (Menu.dialog != null) Phone.press(Canvas.FIRE);
			return false;
		});
	}

	static void campaign(int item) throws Exception {
		toMain();
		Phone.pick(3, 245);
		Phone.pick(7, item);
		// Item 253 brings up an extra choice (dialog 8) before the briefing, dialog 9.
		if (item == 253) Phone.pick(8, 297);
		until(() -> dlg() == 9);
	}

	static void play() throws Exception {
		Phone.press(Canvas.FIRE);
		// Waits until the map is active with no dialog open and the game not paused.
		until(() -> Menu.menuType == 1 && Menu.dialog == null && !WarGame.paused);
	}

	static Vector of(Hashtable t, int player) {
		Vector v = (Vector) t.get(WarGame.playerKeys[player]);
		// A player with no entry gets a fresh empty Vector, which isn't stored in the table.
		return v == null ? new Vector() : v;
	}

	static String at(int x, int y) {
		Object o = WarGame.objectsById.get(new Short(WarGame.tileObjects[x][y]));
		// Describes a tile as "city<owner>/<garrison size>", "unit<type>", or "-" when the id maps
		// to neither.
		return o instanceof Building ? "city" + ((Building) o).owner + "/" + ((Building) o).garrison.size() : o instanceof Unit ? "unit" + ((Unit) o).type : "-";
	}

	static String snap() throws Exception {
		// The static state covered: map, level, turn, players, economy, research, ownership,
		// skills, tile flags, conditions and flags.
		StringBuilder b = new StringBuilder(Arrays.deepToString(new Object[] { WarGame.mapId, WarGame.levelIndex,
				WarGame.turnNumber, WarGame.playerCount, WarGame.humanPlayer, WarGame.activePlayers, WarGame.neutralPlayer,
				WarGame.supplies, WarGame.incomes, WarGame.researchPoints, WarGame.researchTarget, Tech.gold, Tech.unitOwners,
				Tech.improvementOwners, Tech.researchKind, Tech.excludedUnits, Tech.excludedImprovements, Rules.skillLevels,
				Rules.playerStats, SaveData.researchCount, SaveData.goldIncomes, WarGame.tileFlags, WarGame.winConditions, WarGame.flags }));
		// The TreeMap sorts objects by Short id, so the text doesn't depend on Hashtable order.
		// The text includes every public instance field of every object, so two snapshots match
		// only if all of them match.
		for (Object o : new TreeMap(WarGame.objectsById).values())
			for (Field f : o.getClass().getFields())
				if (!Modifier.isStatic(f.getModifiers())) b.append(' ').append(f.getName()).append('=').append(Arrays.deepToString(new Object[] { f.get(o) }));
		return b.toString();
	}

	static byte[] slotRecord(int slot) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("option", false);
		try {
			// Record ids start at 1, so slot s lives in record s + 1. Slot 2 is record 3 and slot
			// 4 is record 5.
			return rs.getRecord(slot + 1);
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void a_job5_campaignsStartLevel1And11WithBriefing() throws Exception {
		campaign(252);
		assertEquals(1, WarGame.levelIndex);
		assertEquals(1, WarGame.mapId);
		assertEquals(2, WarGame.playerCount);
		assertEquals("city1/2", at(11, 10));
		assertEquals(4, of(WarGame.unitsByOwner, 0).size());
		assertEquals("unit3", at(24, 7));
		assertEquals(Integer.valueOf(2), WarGame.winConditions.get(0));
		play();
		// campaign goes through toMain first, which leaves the running level-1 game through the
		// game menu.
		campaign(253);
		assertEquals(11, WarGame.levelIndex);
		assertEquals(2, WarGame.mapId);
		assertEquals(0, of(WarGame.buildingsByOwner, 0).size());
		assertEquals(4, of(WarGame.unitsByOwner, 0).size());
		assertEquals("unit1", at(9, 7));
		assertEquals("city1/2", at(31, 22));
		play();
	}

	@Test
	public void b_job7_gameMenuSavesInSlot2() throws Exception {
		campaign(252);
		play();
		WarGame.turnNumber = 42; // set-up: a turn no earlier save has
		gameMenu(230);
		row(22, 1);
		// The slot record's second byte is the turn, so {1, 42, 0} shows that this save, and no
		// earlier one, is stored.
		until(() -> Arrays.equals(new byte[] { 1, 42, 0 }, slotRecord(2)) && Menu.dialog == null && !Menu.busy);
		saved = snap();
		RecordStore rs = RecordStore.openRecordStore("save2", false);
		// The game's own store for slot 2 holds four records.
		assertEquals(4, rs.getNumRecords());
		rs.closeRecordStore();
	}

	/** After b: loads slot 2 from the game menu and from the continue menu, each after changing the game. */
	@Test
	public void c_job6_loadRestoresTheSavedGame() throws Exception {
		assertNotNull(saved);
		for (int path = 0; path < 2; path++) {
			// Changes turn, gold, units and a tile flag, so the load has to undo each of them.
			WarGame.turnNumber = 3;
			Tech.gold[0] += 50;
			Unit u = (Unit) WarGame.objectsById.get(of(WarGame.unitsByOwner, 0).lastElement());
			WarGame.killUnit(u, -1);
			WarGame.tileFlags[0][0] ^= 4;
			if (path == 0) {
				gameMenu(231);
			} else {
				toMain();
				Phone.pick(3, 245);
				Phone.pick(7, 255);
			}
			until(() -> dlg() == 23);
			ListMenu l = (ListMenu) Menu.dialog;
			// The list shows only filled slots, so slot 2 is row 0 when slot 1 is empty and row 1
			// otherwise (see h).
			int r = slotRecord(1) == null ? 0 : 1;
			assertEquals(282, l.itemIds[r]);
			assertEquals(42, l.labelArgs[r][0]);
			row(23, r);
			until(() -> Menu.dialog == null && Menu.menuType == 1 && WarGame.turnNumber == 42 && !Menu.busy);
			// The loaded game must equal the saved one field by field.
			assertEquals(saved, snap());
		}
	}

	@Test
	public void d_job16_wonLevelLeadsToNextLevelAndLastLevelEndsCampaign() throws Exception {
		campaign(252);
		play();
		// set-up: a second own city meets level 1's win condition (2 cities); the player ends the turn
		WarGame.addBuilding(new Building(WarGame.humanPlayer, (short) 20, (short) 7, (short) 10, GameData.cityName(WarGame.humanPlayer)), -1);
		endTurnUntil(() -> dlg() == 14);
		Phone.press(Canvas.FIRE);
		// Winning level 1 leads to level 2's briefing on map 5.
		until(() -> dlg() == 9 && WarGame.levelIndex == 2 && WarGame.mapId == 5);
		assertEquals("city0/2", at(16, 5));
		play();
		WarGame.levelIndex = 10; // set-up: the campaign's last level is won
		Menu.levelFinished = true;
		until(() -> dlg() == 15);
		Phone.press(Canvas.FIRE);
		// Ending the last level leaves play, with Settings.state at 5 or above, for the main menu.
		until(() -> Settings.state >= 5 && Menu.menuType == 0);
	}

	@Test
	public void e_levelScriptGivesItsPlayersCitiesAndUnits() throws Exception {
		toMain();
		WarGame.levelIndex = 12;
		Settings.difficulty = 1;
		// Loads level 12 at difficulty 1 directly, without going through the menus.
		SaveData.performSaveLoadAction((byte) 2);
		assertEquals(3, WarGame.mapId);
		assertEquals(3, WarGame.playerCount);
		assertEquals("{0=3}", WarGame.winConditions.toString());
		assertEquals("{2=40}", WarGame.flags.toString());
		assertEquals("city0/2", at(14, 9));
		assertEquals("unit1", at(13, 8));
		assertEquals("city2/2", at(5, 21));
		assertEquals(5, of(WarGame.unitsByOwner, 0).size());
		assertEquals(3, of(WarGame.unitsByOwner, 1).size());
		assertEquals(2, Rules.skillLevels[1]);
		// The level script gives player 2 ownership of unit type 3.
		assertTrue(GameData.hasBit(Tech.unitOwners[3], 2));
	}

	/** On e's level 12: 3 cities win, turn 40 fails; with winMode 0 every condition must hold. */
	@Test
	public void f_winAndFailConditions() throws Exception {
		// Both checks are private, so they are called through reflection.
		Method win = WarGame.class.getDeclaredMethod("checkWinConditions"), fail = WarGame.class.getDeclaredMethod("checkFailConditions");
		win.setAccessible(true);
		fail.setAccessible(true);
		WarGame.turnNumber = 39;
		assertEquals(false, win.invoke(null));
		assertEquals(false, fail.invoke(null));
		Vector cities = of(WarGame.buildingsByOwner, 0);
		// Adding the first city twice makes player 0's list three long, which meets {0=3}.
		cities.addElement(cities.firstElement());
		cities.addElement(cities.firstElement());
		assertEquals(true, win.invoke(null));
		WarGame.turnNumber = 40;
		assertEquals(true, fail.invoke(null));
		// A fail condition is met when any condition holds, even if one checked later does not.
		WarGame.flags.put(1, (byte) 1); // a condition checked after the met one and not met itself
		assertEquals(true, fail.invoke(null));
		WarGame.flags.remove(1);
		// winMode 0 requires every win condition. The added 11=41 fails at turn 40 and holds at
		// turn 41.
		WarGame.winMode = 0;
		WarGame.winConditions.put(11, 41);
		assertEquals(false, win.invoke(null));
		WarGame.turnNumber = 41;
		assertEquals(true, win.invoke(null));
		// a population goal while the player has no city list (as level 11 starts) is not met
		WarGame.buildingsByOwner.remove(WarGame.playerKeys[0]);
		WarGame.winConditions.put(2, 1);
		assertEquals(false, win.invoke(null));
	}

	@Test
	public void g_autosaveEveryTenthTurnInSlot4WhenOption6IsOn() throws Exception {
		campaign(252);
		play();
		try {
			// Removes any earlier autosave store, ignoring the error when none exists.
			RecordStore.deleteRecordStore("save4");
		} catch (Exception e) {
		}
		RecordStore rs = RecordStore.openRecordStore("option", false);
		// Clears the slot 4 record (record 5) so that only a new autosave can fill it.
		rs.setRecord(5, new byte[3], 0, 3);
		rs.closeRecordStore();
		Settings.optionFlags[6] = true;
		WarGame.turnNumber = 9;
		// Ending turn 9 reaches turn 10 and writes {1, 10, 0} into slot 4.
		endTurnUntil(() -> WarGame.turnNumber == 10 && Arrays.equals(new byte[] { 1, 10, 0 }, slotRecord(4)));
		rs = RecordStore.openRecordStore("save4", false);
		assertEquals(1, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		Settings.optionFlags[6] = false;
		WarGame.turnNumber = 19;
		endTurnUntil(() -> WarGame.turnNumber == 20);
		// Gives a possible save time to happen. With option 6 off, slot 4 must still show turn 10.
		Thread.sleep(500);
		assertArrayEquals(new byte[] { 1, 10, 0 }, slotRecord(4));
	}

	/** The saved-slot list shows only the set slots: a row picks the slot shown there, also after gaps. */
	@Test
	public void h_slotListRowPicksTheSlotShown() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("option", false);
		// Slots 1 and 3 are empty and slots 2 and 4 are set, so row "0" picks slot 2 and row "1"
		// picks slot 4.
		rs.setRecord(2, new byte[0], 0, 0);
		rs.setRecord(3, new byte[] { 1, 5, 0 }, 0, 3);
		rs.setRecord(4, new byte[0], 0, 0);
		rs.setRecord(5, new byte[] { 1, 10, 0 }, 0, 3);
		rs.closeRecordStore();
		assertEquals(2, Settings.pickSaveSlot("0"));
		assertEquals(4, Settings.pickSaveSlot("1"));
	}
}
