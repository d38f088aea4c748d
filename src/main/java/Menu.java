/*
 * The game's canvas. A loop thread repaints about every 50 ms, steps the 0-48 pulse (progress)
 * and, every eighth step, the frame counter (SaveData.tick). Keys are queued and handled in the
 * loop: the open dialog (Event.select) takes them first, then the map (WarGame.handleKey) in
 * play, else the splash states of Settings move on. Closed dialogs go to Settings.handleCommand
 * before play (menuType 0) or to WarGame.handleEvent in play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class Menu extends Canvas implements Runnable {

	/** Game actions: 0 '*', 1 '#', 2-5 up/down/left/right, 6-9 the diagonals 1/3/7/9, 10 fire, 11 '0'. */
	public static final int keyFire = 12, keyUp = 13, leftSoftKey = keyFire, rightSoftKey = keyUp;
	private static final byte[] DX = { 0, 0, -1, 1, -1, 1, -1, 1 };
	private static final byte[] DY = { -1, 1, 0, 0, -1, -1, 1, 1 };

	public static MM midlet;
	public static LoaderThread loader;
	public static final Sound sound = new Sound();
	public static boolean aiRunning, allowExit = true, busy, endTurnPending, hasMessages, inTransition, levelFinished,
			loading, noSoftKeyBar, refreshPending, repaintAll, showProgress;
	public static int arrowFrame, dx, dy, frameCount, progress, screenId, transitionTime;
	public static byte hintMode, menuLevel, menuType, chosenSlot, totalSteps, transitionStep, transitionSteps, turnPhase;

	/** The open dialog, or null. */
	static Event dialog;
	private static final int[] keys = new int[16];
	static int keyCount;
	private static Thread loop;
	private static int steps;

	public Menu() {
		setFullScreenMode(true);
	}

	// ---- loop ----

	public final void setActive(boolean active) {
		if (active && loop == null) {
			loop = new Thread(this);
			loop.start();
		} else if (!active) {
			loop = null;
		}
		repaintAll = true;
		WarGame.dirty = true;
	}

	public final void run() {
		while (loop == Thread.currentThread()) {
			int key = 0;
			synchronized (keys) {
				if (keyCount > 0) {
					key = keys[0];
				}
			}
			if (key != 0) {
				try {
					handleKey(key);
				} finally {
					// keyCount counts the keys not handled yet
					synchronized (keys) {
						System.arraycopy(keys, 1, keys, 0, --keyCount);
					}
				}
			} else if (dialog == null && menuType != 0 && !WarGame.paused) {
				if (levelFinished) {
					WarGame.nextLevel();
				} else if (endTurnPending) {
					WarGame.endTurn();
				}
			}
			loading = false;
			if (loader != null) {
				loader.advance(1, 1);
			}
			if (++steps % 8 == 0) {
				arrowFrame++;
				SaveData.tick();
			} else {
				update();
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void update() {
		repaint();
		serviceRepaints();
	}

	protected final void keyPressed(int keyCode) {
		synchronized (keys) {
			if (keyCount < keys.length) {
				keys[keyCount++] = keyCode;
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	private static void handleKey(int keyCode) {
		if (dialog != null) {
			dialog.select(keyCode);
		} else if (menuType != 0) {
			WarGame.handleKey(keyCode);
		} else if (Settings.state <= 1) {
			frameCount = 5;
		} else if (Settings.state >= 5) {
			Settings.updateState();
		} else if (Settings.state == 3) {
			Settings.showMainMenu();
		}
	}

	/** Maps a key code to a game action (see above), -1 for none. */
	public final int translate(int keyCode) {
		switch (keyCode) {
		case KEY_STAR:
			return 0;
		case KEY_POUND:
			return 1;
		case KEY_NUM0:
			return 11;
		case KEY_NUM1:
			return 6;
		case KEY_NUM3:
			return 7;
		case KEY_NUM5:
			return 10;
		case KEY_NUM7:
			return 8;
		case KEY_NUM9:
			return 9;
		case -6:
		case -21:
			return leftSoftKey;
		case -7:
		case -22:
			return rightSoftKey;
		default:
			break;
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 2;
			case DOWN:
				return 3;
			case LEFT:
				return 4;
			case RIGHT:
				return 5;
			case FIRE:
				return 10;
			default:
				return -1;
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/** Sets dx/dy for the direction actions 2 to 9 and says whether the action was one. */
	public static final boolean readDirection(int action) {
		boolean direction = action >= 2 && action <= 9;
		dx = direction ? DX[action - 2] : 0;
		dy = direction ? DY[action - 2] : 0;
		return direction;
	}

	// ---- painting ----

	protected final void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		if (loading) {
			int width = getWidth(), height = getHeight();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			byte[] label = GameData.text((short) screenId);
			GameData.drawText(g, label, (width - label.length * 6) >> 1, (height >> 1) - 12);
			GameData.drawBox(g, 10, height >> 1, width - 20, 8, false, 0x977251);
			GameData.drawBox(g, 10, height >> 1, (width - 20) * Math.min(frameCount, totalSteps) / Math.max(1, totalSteps), 8,
					true, 0xffff66);
			return;
		}
		if (repaintAll && dialog != null) {
			dialog.visible = true;
			WarGame.dirty = true;
		}
		repaintAll = false;
		if (menuType == 0) {
			if (dialog == null) {
				Settings.paintState(g);
			}
		} else if ((dialog == null || dialog.visible) && !WarGame.activePlayers.isEmpty()) {
			// no map before beginGame has seated the players
			WarGame.paint(g);
			if (showProgress) {
				g.setClip(0, 0, getWidth(), getHeight());
				GameData.drawBox(g, 0, 0, getWidth() * transitionStep / Math.max(1, transitionSteps), 4, true, 0xffff66);
			}
		}
		if (dialog != null) {
			g.setClip(0, 0, getWidth(), getHeight());
			dialog.paintItem(g);
		}
	}

	protected final void showNotify() {
		repaintAll = true;
	}

	// ---- dialogs ----

	private static void open(Event e, byte id) {
		e.dialogId = id;
		e.layout();
		dialog = e;
		frameCount = 1;
	}

	/** Hands the closed dialog on; in play, the map resumes when no other dialog was opened. */
	public static final void close() {
		Event closed = dialog;
		dialog = null;
		boolean inPlay = menuType != 0;
		boolean opened = closed.dialogId >= 25 ? cityCommand(closed.dialogId, (String) closed.result)
				: inPlay ? WarGame.handleEvent(closed) : Settings.handleCommand(closed);
		if (inPlay && !opened && dialog == null && menuType != 0) {
			WarGame.resumeAfterDialog(WarGame.inputMode == 1);
		}
		WarGame.dirty = true;
		repaintAll = true;
	}

	public static final void showMessage(byte id, int[] icon, short textId, Object[] args, short[] commands, short title) {
		show(id, (byte) 0, (byte) 0, (byte) 0, (byte) 0, textId, args, icon, commands, title);
	}

	/** A message placed by its paddings (left, right, top, bottom). */
	public static final void showMessage(byte id, byte left, byte right, byte top, byte bottom, short textId, short[] commands,
			short title) {
		show(id, left, right, top, bottom, textId, null, null, commands, title);
	}

	private static void show(byte id, byte left, byte right, byte top, byte bottom, short textId, Object[] args, int[] icon,
			short[] commands, short title) {
		MessageScreen m = new MessageScreen();
		m.reset();
		m.paddingLeft = left;
		m.paddingRight = right;
		m.paddingTop = top;
		m.paddingBottom = bottom;
		m.icon = icon;
		m.setMessage(textId, args);
		m.commandIds = commands;
		m.setLabel(title);
		open(m, id);
	}

	/** A plain menu: the chosen item comes back as a Short; one column has no back command. */
	public static final void showMenu(byte id, int[] icon, short[] items, byte[] title, byte columns) {
		ListMenu l = new ListMenu();
		l.reset();
		l.icon = icon;
		l.itemIds = items;
		l.label = title;
		l.commandCount = columns;
		l.displayMode = 0;
		open(l, id);
	}

	/**
	 * A list with icons or check boxes: the position comes back as a String, or, while editing,
	 * the check box states as "true;false;...".
	 */
	public static final void showList(byte id, boolean editing, int[] icon, short[] items, Object[][] labelArgs,
			int[][] iconTable, boolean[] toggles, short title, byte columns) {
		ListMenu l = new ListMenu();
		l.reset();
		l.icon = icon;
		l.itemIds = items;
		l.labelArgs = labelArgs;
		l.iconTable = iconTable;
		l.editing = editing;
		l.toggles = new boolean[items.length];
		if (toggles != null) {
			System.arraycopy(toggles, 0, l.toggles, 0, items.length);
		}
		l.setLabel(title);
		l.commandCount = columns;
		l.displayMode = 1;
		open(l, id);
	}

	public static final void showHelp(short textId) {
		showMessage((byte) 0, null, textId, null, new short[] { 90 }, (short) 155);
	}

	/** The game menu (dialog 4), on either soft key. */
	public static final void openGameMenu() {
		showMenu((byte) 4, null, new short[] { 230, 231, 232, 233, 234, 235, 236 }, GameData.text((short) 227), (byte) 2);
	}

	// ---- screens ----

	/** The save/load dispatcher: action 0 save, 1 load, 2 next stage, 4 autosave, in slot chosenSlot. */
	public static final void saveOrLoad(byte action) {
		SaveData.saveSlot = chosenSlot;
		SaveData.performSaveLoadAction(action);
	}

	/** 3 the main menu, 4 load the level and show its briefing, 5 the end of a campaign. */
	public static final void showScreen(byte screen) {
		dialog = null;
		menuType = 0;
		endTurnPending = false;
		levelFinished = false;
		if (screen == 3) {
			sound.stop();
			Settings.showMainMenu();
		} else if (screen == 4) {
			WarGame.playerCount = (byte) WarGame.playerKeys.length;
			WarGame.loadMap(Settings.readLevelMap());
			Settings.state = 4;
			SaveData.performSaveLoadAction((byte) 2);
			Settings.showPlayScreen();
		} else if (screen == 5) {
			progress = 1;
			Settings.state = 5;
		}
	}

	/** Restarts the loading bar for the players that beginGame places. */
	public static final void beginLoading() {
		loading = true;
		screenId = 301;
		frameCount = 0;
		totalSteps = WarGame.playerCount;
	}

	/**
	 * The city screen (dialog 25) of WarGame.selectedId: its summary, its eight outer tiles (from the
	 * top left, the centre is the city) and the unit in production. Dialogs 25-28 are handled by
	 * cityCommand.
	 */
	public final void showBuilding() {
		Building city = WarGame.getBuilding(WarGame.selectedId);
		short[] items = new short[10];
		Object[][] args = new Object[10][];
		int[][] icons = new int[10][];
		items[0] = 303;
		args[0] = new Object[] { city.name, new Integer(city.population), new Integer(city.stats[0]),
				new Integer(city.stats[1]), new Integer(city.stats[2]), new Integer(city.stats[3]) };
		icons[0] = new int[] { 3, Rules.playerStats[city.owner][16] };
		for (int k = 1; k < 9; k++) {
			int slot = k < 5 ? k - 1 : k, tx = slot % 3, ty = slot / 3;
			byte t = city.tiles[tx][ty];
			items[k] = 304;
			args[k] = new Object[] { new Short((short) (t < 0 ? 243 : 100 + t)),
					tx == city.buildX && ty == city.buildY ? (Object) new Short((short) 165) : "" };
			icons[k] = t >= 0 ? new int[] { 1, t } : new int[] { 0, Rules.terrainTypes[WarGame.terrainMap[
					WarGame.wrapCoord(city.x - 1 + tx, WarGame.mapCols)][WarGame.wrapCoord(city.y - 1 + ty, WarGame.mapRows)] & 127][5] };
		}
		items[9] = 305;
		args[9] = new Object[] { new Short((short) (city.queuedType < 0 ? 240 : 66 + city.queuedType)) };
		icons[9] = new int[] { 2, Math.max(0, city.queuedType) };
		showList((byte) 25, false, null, items, args, icons, null, (short) 137, (byte) 2);
	}

	/** The outer tile (0-8 from the top left) picked on the city screen. */
	private static int cityTile;
	/** What the open build (26) or recruit (27) list offers. */
	private static byte[] cityChoices;

	/**
	 * Runs a choice of the city screen: a tile starts an improvement (an empty tile gets the build
	 * list 26, an improved one is improved further), the last item the recruit list 27; 26 and 27
	 * order what was picked, a notice (28) returns to the city. Back on 25 returns to the map.
	 */
	private static boolean cityCommand(byte id, String result) {
		Building city = WarGame.getBuilding(WarGame.selectedId);
		byte p = city.owner;
		int pick = result == null ? -1 : Integer.parseInt(result);
		if (id == 25 && pick < 0) {
			return false;
		}
		short notice = 0;
		if (id == 25 && pick > 0 && pick < 9) {
			cityTile = pick < 5 ? pick - 1 : pick;
			int tx = cityTile % 3, ty = cityTile / 3;
			byte t = city.tiles[tx][ty];
			short x = WarGame.wrapCoord(city.x - 1 + tx, WarGame.mapCols), y = WarGame.wrapCoord(city.y - 1 + ty, WarGame.mapRows);
			if (city.buildX != -1) {
				notice = 175;
			} else if (t >= 0) {
				byte u = Tech.improvementTypes[t][1];
				if (u != t && Rules.canAfford(p, u)) {
					Rules.startWork(city, tx, ty, u, -1);
				} else {
					notice = 176;
				}
			} else if (Tech.isOccupied(x, y)) {
				notice = 176;
			} else {
				int n = 0;
				byte[] choices = new byte[Tech.improvementTypes.length];
				for (int k = 0; k < choices.length; k++) {
					if (Rules.canAfford(p, k) && WarGame.isLand(x, y) == (k != 20 && k != 21)) {
						choices[n++] = (byte) k;
					}
				}
				if (offer((byte) 26, choices, n)) {
					return true;
				}
				notice = 197;
			}
		} else if (id == 25 && pick == 9) {
			if (city.queuedType != -1) {
				notice = 175;
			} else {
				boolean harbour = false;
				for (int k = 0; k < 9; k++) {
					harbour |= city.tiles[k % 3][k / 3] == 20;
				}
				int n = 0;
				byte[] choices = new byte[Rules.unitTypes.length];
				for (int k = 0; k < choices.length; k++) {
					if (GameData.hasBit(Tech.unitOwners[k], p) && (Rules.unitTypes[k][3] != 0 || harbour)) {
						choices[n++] = (byte) k;
					}
				}
				if (offer((byte) 27, choices, n)) {
					return true;
				}
				notice = 197;
			}
		} else if (id == 26 && pick >= 0) {
			city.tiles[cityTile % 3][cityTile / 3] = cityChoices[pick];
			Rules.startWork(city, cityTile % 3, cityTile / 3, cityChoices[pick], 1);
		} else if (id == 27 && pick >= 0) {
			Rules.queueUnit(city, cityChoices[pick]);
		}
		if (notice != 0) {
			showMessage((byte) 28, null, notice, null, new short[] { 90 }, (short) 137);
		} else {
			WarGame.menu.showBuilding();
		}
		return true;
	}

	/** Shows the first n choices as the build list (26: improvements) or the recruit list (27: units), if any. */
	private static boolean offer(byte id, byte[] choices, int n) {
		short[] items = new short[n];
		Object[][] args = new Object[n][];
		int[][] icons = new int[n][];
		for (int k = 0; k < n; k++) {
			byte c = choices[k];
			items[k] = (short) (id == 26 ? 306 : 307);
			args[k] = id == 26 ? new Object[] { new Short((short) (100 + c)), new Integer(Tech.improvementTypes[c][6] * 10),
					new Integer(Tech.improvementTypes[c][3] * 10) }
					: new Object[] { new Short((short) (66 + c)), new Integer(Rules.unitTypes[c][6]) };
			icons[k] = new int[] { id == 26 ? 1 : 2, c };
		}
		cityChoices = choices;
		if (n > 0) {
			showList(id, false, null, items, args, icons, null, (short) (id == 26 ? 206 : 207), (byte) 2);
		}
		return n > 0;
	}

	/** Sound effects (option 1) as tones, looped music and vibration (option 2), on the MMAPI. */
	public static final class Sound {
		private Player music;

		public final void play(int id, int loops) {
			try {
				if (loops < 0) {
					stop();
					if (Prefs.vibrationEnabled) {
						music = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
						music.realize();
						((ToneControl) music.getControl("ToneControl")).setSequence(new byte[] { ToneControl.VERSION, 1,
								ToneControl.TEMPO, 30, 60, 8, 64, 8, 67, 8, 72, 16, 67, 8, 64, 8 });
						music.setLoopCount(-1);
						music.start();
					}
					return;
				}
				if (Prefs.vibrationEnabled && midlet != null) {
					Display.getDisplay(midlet).vibrate(100);
				}
				if (Prefs.soundEnabled) {
					Manager.playTone(60 + id * 2, 150 * loops, 80);
				}
			} catch (Throwable e) {
				// no audio device: stay silent
			}
		}

		public final void stop() {
			try {
				if (music != null) {
					music.close();
				}
			} catch (Throwable e) {
			}
			music = null;
		}
	}
}
