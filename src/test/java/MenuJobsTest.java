/*
 * Walks the menu and map jobs as key presses on one MIDlet, which is started once for the whole
 * class. Tests run in name order and build on what the previous one left. inPlay starts a new game
 * only from the main menu. job15 quits to the main menu, so job17 starts a fresh game. is and
 * title check the open dialog, pick moves a list's highlight, and mapKey waits for the map to
 * paint before sending a key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Jobs 2, 3, 8, 15, 17, 18 and 19 walked as a player does, from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Phone.start();
		// Paints until the first screen is up, presses FIRE past it, and paints until the main
		// menu is up.
		Phone.paintUntil(2);
		Phone.press(Canvas.FIRE);
		Phone.paintUntil(3);
	}

	static void is(int id, Class<?> type) {
		assertNotNull(Menu.dialog);
		assertEquals(id, Menu.dialog.dialogId);
		// The dialog's class tells list menus from message screens.
		assertTrue(type.isInstance(Menu.dialog));
	}

	static void title(int id) {
		// Compares the dialog's label characters with the game text of the given id.
		assertEquals(GameData.textString((short) id), new String(Menu.dialog.label));
	}

	/** Moves the highlight of the open list to the item and chooses it. */
	static void pick(int item) throws Exception {
		ListMenu l = (ListMenu) Menu.dialog;
		int i = 0;
		// Throws ArrayIndexOutOfBounds when the list has no such item.
		while (l.itemIds[i] != item) {
			i++;
		}
		// Presses DOWN until the highlight reaches the item's index.
		while (l.scrollPosition != i) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
	}

	/** A key on the map once the map has painted (the map ignores keys until then). */
	static void mapKey(int keyCode) throws Exception {
		// At most 100 paints while the map is dirty or a dialog is still open.
		for (int i = 0; i < 100 && (WarGame.dirty || Menu.dialog != null); i++) {
			Phone.paint();
		}
		Phone.key(keyCode);
	}

	/** Play -> New game -> difficulty -> 3 players -> first map -> play screen -> the map. */
	static void newGame() throws Exception {
		pick(245);
		is(7, ListMenu.class);
		pick(254);
		is(8, ListMenu.class);
		pick(297);
		is(6, ListMenu.class);
		pick(270);
		is(5, ListMenu.class);
		pick(275);
		is(9, MessageScreen.class);
		Phone.press(Canvas.FIRE);
		// Up to 200 paints, until the map shows (menuType leaves 0) and a city is selected or a
		// unit is focused.
		for (int i = 0; i < 200 && (Menu.menuType == 0 || WarGame.selectedId == -1 && WarGame.focusId == -1); i++) {
			Phone.paint();
		}
		assertEquals(2, Menu.menuType);
		assertEquals(3, WarGame.playerCount);
	}

	static void inPlay() throws Exception {
		if (Menu.menuType == 0) {
			newGame();
		}
		// Up to nine FIRE presses to dismiss the start-of-game notices.
		for (int i = 0; i < 9 && Menu.dialog != null; i++) {
			Phone.press(Canvas.FIRE); // start-of-game notices
		}
	}

	@Test
	public void job02MainMenuItemsOpenAndComeBack() throws Exception {
		// Each pair gives a main-menu item and the title text id of the dialog 2 it opens.
		int[][] items = { { 248, 155 }, { 246, 246 }, { 249, 144 } };
		for (int k = 0; k < items.length; k++) {
			is(3, ListMenu.class);
			pick(items[k][0]);
			is(2, MessageScreen.class);
			title(items[k][1]);
			Phone.press(Canvas.FIRE);
		}
		is(3, ListMenu.class);
		pick(247);
		is(20, ListMenu.class);
		Phone.key(-7);
		is(3, ListMenu.class);
	}

	@Test
	public void job03OptionsAreAppliedStoredAndReadBack() throws Exception {
		boolean[] before = Settings.optionFlags.clone();
		pick(247);
		is(20, ListMenu.class);
		// Toggles the list's second and third rows, which are options 1 and 2. KEY_STAR then
		// leaves the list and stores the options.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.key(Canvas.KEY_STAR);
		is(3, ListMenu.class);
		assertEquals(!before[1], Settings.optionFlags[1]);
		assertEquals(!before[2], Settings.optionFlags[2]);
		assertEquals(Settings.optionFlags[1], Prefs.soundEnabled);
		assertEquals(Settings.optionFlags[2], Prefs.vibrationEnabled);
		RecordStore rs = RecordStore.openRecordStore("option", false);
		byte[] stored = rs.getRecord(1);
		rs.closeRecordStore();
		// Record 1 of "option" holds options 0 to 6 as one byte each, 1 or 0.
		for (int i = 0; i < 7; i++) {
			assertEquals(Settings.optionFlags[i] ? 1 : 0, stored[i]);
		}
		boolean[] saved = Settings.optionFlags.clone();
		// Puts the old flags back in memory, so only reading the store can bring back the toggled
		// values.
		System.arraycopy(before, 0, Settings.optionFlags, 0, 7);
		new LoaderThread().run(); // the next start
		assertArrayEquals(saved, Settings.optionFlags);
		assertEquals(saved[1], Prefs.soundEnabled);
	}

	@Test
	public void job08MapKeysMoveTheViewAndOpenTheGameMenu() throws Exception {
		inPlay();
		int x = WarGame.viewX, y = WarGame.viewY;
		mapKey(Settings.canvas.getKeyCode(Canvas.RIGHT));
		mapKey(Settings.canvas.getKeyCode(Canvas.DOWN));
		// Each arrow moves the view one tile, wrapped at the map edge.
		assertEquals(WarGame.wrapCoord(x + 1, WarGame.mapCols), WarGame.viewX);
		assertEquals(WarGame.wrapCoord(y + 1, WarGame.mapRows), WarGame.viewY);
		mapKey(Canvas.KEY_STAR);
		Building city = WarGame.getBuilding(WarGame.selectedId);
		assertEquals(WarGame.humanPlayer, city.owner);
		// KEY_STAR selects an own city and centres the view on it: viewX is city.x minus half of
		// viewCols, wrapped.
		assertEquals(WarGame.wrapCoord(city.x - (WarGame.viewCols >> 1), WarGame.mapCols), WarGame.viewX);
		mapKey(Settings.canvas.getKeyCode(Canvas.RIGHT));
		mapKey(Canvas.KEY_POUND);
		Unit unit = WarGame.getUnit(WarGame.focusId);
		assertEquals(WarGame.humanPlayer, unit.owner);
		assertEquals(1, WarGame.inputMode);
		assertEquals(WarGame.wrapCoord(unit.x - (WarGame.viewCols >> 1), WarGame.mapCols), WarGame.viewX);
		// Both soft keys, -6 and -7, open the game menu, and -7 closes it again.
		for (int soft = -6; soft >= -7; soft--) {
			mapKey(soft);
			is(4, ListMenu.class);
			Phone.key(-7);
			assertNull(Menu.dialog);
		}
	}

	@Test
	public void job15GameMenuHelpOptionsStatisticsQuit() throws Exception {
		inPlay();
		// item, dialog, title, the key that closes it
		int fire = Settings.canvas.getKeyCode(Canvas.FIRE);
		// Each row gives the item, the dialog it opens, that dialog's title, and the key that
		// closes it.
		int[][] items = { { 232, 0, 155, fire }, { 233, 20, 247, -7 }, { 234, 24, 148, fire } };
		for (int k = 0; k < items.length; k++) {
			mapKey(-6);
			pick(items[k][0]);
			is(items[k][1], Event.class);
			title(items[k][2]);
			Phone.key(items[k][3]);
			assertNull(Menu.dialog);
		}
		mapKey(-6);
		// Item 235 asks for confirmation (dialog 18), and FIRE returns to the main menu.
		pick(235);
		is(18, MessageScreen.class);
		Phone.press(Canvas.FIRE);
		assertEquals(0, Menu.menuType);
		is(3, ListMenu.class);
	}

	@Test
	public void job17PostedMessageIsShown() throws Exception {
		inPlay();
		// A posted message shows up as dialog 0 after a few paints.
		WarGame.postMessage((short) 183, new Object[] { "Rome" }, null);
		for (int i = 0; i < 100 && Menu.dialog == null; i++) {
			Phone.paint();
		}
		is(0, MessageScreen.class);
		title(156);
		Phone.press(Canvas.FIRE);
		assertNull(Menu.dialog);
	}

	@Test
	public void job18SoundPlaysWithSoundAndVibrationOn() throws Exception {
		inPlay();
		Prefs.soundEnabled = Prefs.vibrationEnabled = true;
		// Plays and stops sounds with both settings on, then checks that the map still answers
		// keys.
		Menu.sound.play(2, -1);
		Menu.sound.play(4, 1);
		Menu.sound.stop();
		mapKey(-6);
		is(4, ListMenu.class);
		Phone.key(-7);
		assertNull(Menu.dialog);
	}

	@Test
	public void job19DebugGoldOnTerrainInfo() throws Exception {
		inPlay();
		// Input mode 1 (a focused unit) is left with KEY_NUM0 so that the arrows move the view.
		if (WarGame.inputMode == 1) {
			mapKey(Canvas.KEY_NUM0);
		}
		// Up to six steps right to find a centre tile with no object and flag bit 2 set, because
		// FIRE there opens terrain info (title 133).
		for (int i = 0; i < 6 && !emptyVisibleCentre(); i++) {
			mapKey(Settings.canvas.getKeyCode(Canvas.RIGHT));
		}
		mapKey(Settings.canvas.getKeyCode(Canvas.FIRE));
		is(0, MessageScreen.class);
		title(133);
		// Seven KEY_NUM7 presses followed by LEFT set the human player's gold to 30000 and gold
		// income to 100000.
		for (int i = 0; i < 7; i++) {
			Phone.key(Canvas.KEY_NUM7);
		}
		Phone.press(Canvas.LEFT);
		assertEquals(30000, Tech.gold[WarGame.humanPlayer]);
		assertEquals(100000, SaveData.goldIncomes[WarGame.humanPlayer]);
	}

	static boolean emptyVisibleCentre() {
		// The centre tile is the view origin plus half the view size, wrapped on each axis.
		int x = WarGame.wrapCoord(WarGame.viewX + (WarGame.viewCols >> 1), WarGame.mapCols);
		int y = WarGame.wrapCoord(WarGame.viewY + (WarGame.viewRows >> 1), WarGame.mapRows);
		return WarGame.tileObjects[x][y] == 0 && GameData.hasBit(WarGame.tileFlags[x][y], (byte) 2);
	}
}
