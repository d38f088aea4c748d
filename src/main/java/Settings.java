/*
 * Runs the startup and menu flow as a state machine held in the static byte state. paintState
 * draws the splash, logo and title screens (states -1, 0 and 1), plain black frames behind menus
 * (2 to 4) and the loading animations (5 to 7), and moves on once Menu.frameCount passes a limit.
 * handleCommand receives the Event that a closed menu returns. It branches on the menu id in
 * dialogId and the chosen item in result, then opens the next menu or loads a level. updateState
 * steps through the loading states and ends at the main menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Settings {

	public static Menu canvas;

	/**
	 * Set to true whenever a state is entered, so that paintState does that state's one-time setup
	 * (clearing, loading images, resetting Menu.frameCount) on the first paint only.
	 */
	private static boolean needsRedraw = true;
	private static int screenHeight;
	private static int screenWidth;
	/**
		* Difficulty chosen in dialog 8 (items 297 to 299).
	*/
	public static byte difficulty;

	/**
	 * There is one flag per options item 256 to 262 shown by showOptionsMenu; after the options
	 * menu closes, flags 1 and 2 are copied into Prefs.soundEnabled and Prefs.vibrationEnabled.
	 */
	public static final boolean[] optionFlags = new boolean[] { true, false, false, true, false, true, true };

	public static byte playerChoice;
	private static Image frameImage;
	/**
	 * This holds the full-screen image of the current state; it is set to null, and System.gc is
	 * called, before the next image loads, so that only one large image is held at a time.
	 */
	private static Image splashImage;
	/**
	 * The values are: -1 splash, 0 logo, 1 title, 2 start screen, 3 main menu, 4 to 7 level
	 * loading.
	 */
	public static byte state = -1;

	private static void showStartScreen() {
		state = 2;
		Menu.showMessage((byte)2, null, (short)1, null, new short[] { 95 }, (short)144);
	}

	public static final void drawLogo(Graphics g) {
		// This draws one 58-pixel cell of the strip loaded by showPlayScreen; it shifts the image
		// left by (mapId - 1) * 58, so mapId 3 shows the third cell. The image is released
		// afterwards, so the logo is drawn only once.
		if (splashImage != null && screenHeight >= 129) {
			int x = (screenWidth - 58) >> 1;
			g.setClip(x, 0, 58, 58);
			g.drawImage(splashImage, x - (WarGame.mapId - 1) * 58, 0, 0);
			splashImage = null;
		}
	}

	/*
	 * Reads the first byte of /dat/m for the current level index; 1 if that fails.
	 */
	public static final byte readLevelMap() {
		// If openStream throws, in stays null; the close in finally then throws, and that
		// exception is swallowed.
		byte defaultByte = 1;
		java.io.DataInputStream in = null;
		byte result;
		try {
			in = GameData.openResource("/dat/m", WarGame.levelIndex);
			result = in.readByte();
		} catch (Exception _e) {
			result = defaultByte;
		} finally {
			try {
				in.close();
			} catch (Exception _e) {
			}
		}

		return result;
	}

	/*
	 * Parses the given row of the saved-slot list and returns the slot shown there: one past
	 * the row-th slot (from 0) whose record is set; returns the given row otherwise.
	 */
	public static final byte pickSaveSlot(Object rowText) {
		// Record ids are the slot number plus 1 (slot + 2 here). For example, row "1" with only
		// records 4 and 5 set returns 4. A missing record throws, so the row is kept.
		byte i = (byte)Integer.valueOf((String)rowText).intValue();
		byte row = i;
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("option", false);
			for (byte slot = 0; slot <= 3; ++slot) {
				byte[] bytes = rs.getRecord(slot + 2);
				if (bytes != null && row-- == 0) {
					i = (byte) (slot + 1);
					break;
				}
			}
		} catch (Exception _e) {
		}

		try {
			// rs is still null if the store failed to open; the resulting exception is ignored.
			rs.closeRecordStore();
		} catch (Exception _e) {
		}

		return i;
	}

	public static final void updateState() {
		// State 4 releases the splash and picks Menu.menuType: 2 for levelIndex 0, otherwise 1. It
		// then runs save/load action 3. States 5 and 6 step forward with a fresh setup, and state
		// 7 pauses briefly before the main menu.
		if (state == 4) {
			splashImage = null;
			System.gc();
			if (WarGame.levelIndex == 0) {
				Menu.menuType = 2;
			} else {
				Menu.menuType = 1;
			}
			SaveData.performSaveLoadAction((byte)3);
		} else if (state == 5) {
			state++;
			needsRedraw = true;
		} else if (state == 6) {
			state++;
			needsRedraw = true;
		} else if (state == 7) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException _e) {
			}
			Settings.showMainMenu();
		}
	}

	public static final void paintState(Graphics g) {
		if (canvas == null) {
			return;
		}
		// Menu.busy stays true for the whole paint; every exit path, including the early return
		// below, clears it again.
		Menu.busy = true;
		switch (state) {
		default :
			break;
		case -1 :
			if (needsRedraw) {
				// On the first paint, the loader thread starts and the screen size is copied into
				// Tech, WarGame and the local fields. If prov.png is missing, the state skips
				// straight to the logo.
				LoaderThread t = new LoaderThread();
				t.start();
				g.setColor(0);
				g.fillRect(0, 0, 500, 500);
				int width = canvas.getWidth();
				Tech.displayWidth = width;
				WarGame.screenWidth = width;
				screenWidth = width;
				int height = canvas.getHeight();
				Tech.displayHeight = height;
				WarGame.screenHeight = height;
				screenHeight = height;
				try {
					splashImage = Image.createImage("/img/prov.png");
				} catch (java.io.IOException _e) {
					++state;
					Menu.busy = false;
					return;
				}
				Menu.frameCount = 1;
			}
			if (splashImage != null) {
				g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, 0);
			}
			if (needsRedraw) {
				needsRedraw = false;
			}
			// The state moves on once Menu.frameCount, which is reset to 1 at setup, exceeds 4.
			if (Menu.frameCount > 4) {
				++state;
				needsRedraw = true;
				Menu.frameCount = 1;
			}
			break;
		case 0 :
			if (needsRedraw) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				splashImage = null;
				System.gc();
				try {
					splashImage = Image.createImage("/img/logo.png");
				} catch (java.io.IOException _e) {
				}
				Menu.frameCount = 1;
			}
			if (splashImage != null) {
				g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, 0);
			}
			if (needsRedraw) {
				needsRedraw = false;
			}
			if (Menu.frameCount > 4) {
				++state;
				needsRedraw = true;
				Menu.frameCount = 1;
			}
			break;
		case 1 :
			if (needsRedraw) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				splashImage = null;
				System.gc();
				try {
					frameImage = Image.createImage("/img/fs.png");
				} catch (java.io.IOException _e) {
				}
				try {
					splashImage = Image.createImage("/img/title.png");
				} catch (java.io.IOException _e) {
				}

				Menu.frameCount = 1;
			}
			// With fs.png, the title is anchored top-left (anchor 20) over a centred frame (anchor
			// 3); without it, the title itself is centred.
			if (frameImage != null) {
				g.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);
				if (splashImage != null) {
					g.drawImage(splashImage, 3, 3, 20);
				}
			} else if (splashImage != null) {
				g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
			}
			if (needsRedraw) {
				needsRedraw = false;
			}
			// The title screen stays while the count is at most 4 and the title is loaded, and it
			// never leaves while Menu.loader is null.
			if (Menu.frameCount <= 4 && splashImage != null || Menu.loader == null) {
				break;
			}
			splashImage = null;
			frameImage = null;
			System.gc();
			showStartScreen();
			Menu.frameCount = 1;
			break;
		case 2 :
		case 3 :
		case 4 :
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			break;
		case 5 :
			// At progress 1, five random points are picked at least 20 pixels inside the screen.
			// At width 240 and target x 40, progress 12 draws at 120 - 80 * 12 / 24 = 80, so the
			// sprites slide in from the bottom centre.
			if (Menu.progress == 1) {
				for (int i2 = 0; i2 < 5; ++i2) {
					WarGame.supplies[i2] = GameData.random(20, screenWidth - 20);
					WarGame.incomes[i2] = GameData.random(20, screenHeight - 20);
				}
			} else if (Menu.progress <= 23) {
				for (int i2 = 0; i2 < 5; ++i2) {
					GameData.drawSprite(g, 6, 0, (screenWidth >> 1) - ((screenWidth >> 1) - WarGame.supplies[i2]) * Menu.progress / 24, screenHeight - (screenHeight - WarGame.incomes[i2]) * Menu.progress / 24);
				}
			} else if (Menu.progress > 23) {
				// Past progress 23, the pulse advances and each sprite animates in place at
				// frame (progress - 25) >> 2.
				Menu.loader.advance(0, 1);
				for (int i2 = 0; i2 < 5; ++i2) {
					GameData.drawSprite(g, 6, (Menu.progress - 25) >> 2, WarGame.supplies[i2], WarGame.incomes[i2]);
				}
			}
			break;
		case 6 :
			{
				// Setup is redone when frameCount passes 23, which restarts the animation cycle.
				if (needsRedraw || Menu.frameCount > 23) {
					Tech.fillRect(g, 0, 0, screenWidth, screenHeight, 9925201);
					GameData.drawTextId(g, (short)98, (screenWidth - GameData.text((short)98).length * 6) >> 1, 8);
					Menu.progress = 1;
					Menu.frameCount = 1;
					needsRedraw = false;
				}
				// The strip is four tiles wide; with tileSize 16 and width 240, x = 88. Sprite 2
				// moves three tiles as progress runs to 48, so at progress 24 it sits at 112.
				int x = (screenWidth - (WarGame.tileSize << 2)) >> 1;
				int y = (screenHeight - WarGame.tileSize) >> 1;
				g.setColor(9925201);
				g.setClip(x, y, WarGame.tileSize << 2, WarGame.tileSize + 4 + 7);
				g.fillRect(x, y, WarGame.tileSize << 2, WarGame.tileSize + 4 + 7);
				GameData.drawSprite(g, 1, 24, x + WarGame.tileSize * 3, y);
				GameData.drawSprite(g, 3, Menu.frameCount / 5, x, y);
				GameData.drawSprite(g, 2, Menu.frameCount, x + WarGame.tileSize * 3 * Menu.progress / 48, y);
				GameData.drawTextId(g, (short)(66 + Menu.frameCount), x, y + WarGame.tileSize + 4);
				break;
			}
		case 7 :
			{
				// Up to 25 tips are shown, one per frameCount value, before the cycle restarts.
				// Each tip is centred by counting 6 pixels per label character.
				if (needsRedraw || Menu.frameCount > 25) {
					Tech.fillRect(g, 0, 0, screenWidth, screenHeight, 9925201);
					GameData.drawTextId(g, (short)143, (screenWidth - GameData.text((short)143).length * 6) >> 1, 8);
					Menu.progress = 1;
					Menu.frameCount = 1;
					needsRedraw = false;
				}
				int x = (screenWidth - WarGame.tileSize) >> 1;
				int y = (screenHeight - WarGame.tileSize) >> 1;
				int tipWidth = (screenWidth - GameData.text((short)(100 + Menu.frameCount - 1)).length * 6) >> 1;
				g.setColor(9925201);
				g.setClip(3, y, screenWidth - 6, WarGame.tileSize + 4 + 7);
				g.fillRect(3, y, screenWidth - 6, WarGame.tileSize + 4 + 7);
				GameData.drawSprite(g, 1, Menu.frameCount - 1, x, y);
				GameData.drawTextId(g, (short)(100 + Menu.frameCount - 1), tipWidth, y + WarGame.tileSize + 4);
			}
		}
		Menu.busy = false;
	}

	public static final boolean handleCommand(Event cmd) {
		// dialogId carries the id that the closing menu was opened with; result carries the
		// chosen item id.
		switch (cmd.dialogId) {
		case 23 :
			break;
		case 8 :
			// Difficulty items 297 to 299 give difficulty 0 to 2. For a new campaign (levelIndex 0 or
			// less), a player-count list is offered with one entry per 20000 bytes of free memory,
			// up to five; for example, 65000 free bytes gives items 270 to 272.
			difficulty = (byte) (((Short) cmd.result).shortValue() - 297);
			if (WarGame.levelIndex <= 0) {
				int count = (int) Math.min(5L, Runtime.getRuntime().freeMemory() / 20000L);
				short[] choices = new short[count];
				for (byte i = 0; i < count; ++i) {
					choices[i] = (short) (270 + i);
				}
				Menu.showMenu((byte)6, null, choices, GameData.text((short)146), (byte)1);
				return true;
			}
			WarGame.playerCount = (byte)WarGame.playerKeys.length;
			WarGame.loadMap(readLevelMap());
			state = 4;
			SaveData.performSaveLoadAction((byte)2);
			showPlayScreen();
			return true;
		case 6 :
			// Item 270 + n means n + 3 players, so item 270 gives 3 players. The follow-up list
			// offers items 275 to 281.
			playerChoice = (byte) (((Short) cmd.result).shortValue() - 270 + 3);
			WarGame.playerCount = playerChoice;
			short[] mapLabels = new short[7];
			for (byte i = 0; i < 7; ++i) {
				mapLabels[i] = (short) (275 + i);
			}
			Menu.showMenu((byte)5, null, mapLabels, GameData.text((short)145), (byte)1);
			return true;
		case 7 :
			WarGame.humanPlayer = 0;
			WarGame.localPlayerKey = WarGame.playerKeys[0];
			// The continue-menu items are: 255 saved options, 254 new game with levelIndex 0, 253
			// with levelIndex 11, and 252 loads level 1 into slot 0.
			switch (((Short) cmd.result).shortValue()) {
			case 255 :
				WarGame.showSavedGames();
				return true;
			case 254 :
				showDifficultyMenu();
				WarGame.levelIndex = 0;
				return true;
			case 253 :
				showDifficultyMenu();
				WarGame.levelIndex = 11;
				return true;
			case 252 :
				WarGame.levelIndex = 1;
				difficulty = 0;
				WarGame.playerCount = (byte)WarGame.playerKeys.length;
				WarGame.loadMap(readLevelMap());
				state = 4;
				SaveData.performSaveLoadAction((byte)2);
				showPlayScreen();
				return true;
			default :
				return false;
			}
		case 9 :
			updateState();
			return false;
		case 20 :
			applyOptions(cmd);
			Prefs.soundEnabled = optionFlags[1];
			Prefs.vibrationEnabled = optionFlags[2];
			Settings.showMainMenu();
			System.gc();
			return true;
		case 2 :
			showMainMenu();
			System.gc();
			return true;
		case 5 :
			state = 4;
			// Item 275 + n loads level n + 1. The same ids name the maps in showPlayScreen.
			WarGame.loadMap((byte) (((Short) cmd.result).shortValue() - 275 + 1));
			showPlayScreen();
			return true;
		case 3 :
			switch (((Short) cmd.result).shortValue()) {
			case 251 :
				Menu.midlet.destroyApp(false);
				return true;
			case 250 :
				if (WebLauncher.openHomepage()) {
					Menu.midlet.destroyApp(false);
				}
				return true;
			case 249 :
				showStartScreen();
				return true;
			case 248 :
				Menu.showMessage((byte)2, null, (short)4, null, new short[] { 95 }, (short)155);
				return true;
			case 247 :
				showOptionsMenu();
				return true;
			case 246 :
				Menu.showMessage((byte)2, null, (short)186, new Object[] { MM.appName }, new short[] { 95 }, (short)246);
				return true;
			case 245 :
				showContinueMenu();
				return true;
			default :
				break;
			}
			break;
		default :
			return false;
		}

		// Slot choice (also reached by unknown main menu items)
		if (cmd.result == null) {
			showContinueMenu();
			return true;
		}
		SaveData.saveSlot = pickSaveSlot(cmd.result);
		SaveData.performSaveLoadAction((byte)1);
		Menu.menuType = (byte) (WarGame.levelIndex == 0 ? 2 : 1);
		canvas.setActive(true);
		return false;
	}

	/*
	 * Takes the options from the closed options menu and saves them.
	 */
	public static final void applyOptions(Event menu) {
		// result is the "true;false;..." string built by ListMenu when editing is confirmed. The
		// fields are read with 1-based indexes.
		if (menu.result != null) {
			String flagStr = (String)menu.result;
			for (byte i = 1; i <= optionFlags.length; i++) {
				optionFlags[i - 1] = "true".equals(GameData.field(flagStr, i));
			}
			SaveData.saveOptions();
		}
	}

	private static void showContinueMenu() {
		short[] items;
		// Item 255 is offered only when Menu.allowExit is set.
		if (Menu.allowExit) {
			items = new short[] { 252, 254, 253, 255 };
		} else {
			items = new short[] { 252, 254, 253 };
		}
		Menu.showMenu((byte)7, null, items, GameData.text((short)149), (byte)1);
	}

	private static void showDifficultyMenu() {
		Menu.showMenu((byte)8, null, new short[] { 297, 298, 299 }, GameData.text((short)161), (byte)1);
	}

	public static final void showMainMenu() {
		state = 3;
		short[] items;
		// The homepage item 250 appears only when WebLauncher.enabled is set.
		if (WebLauncher.enabled) {
			items = new short[] { 245, 247, 248, 249, 246, 250, 251 };
		} else {
			items = new short[] { 245, 247, 248, 249, 246, 251 };
		}
		Menu.showMenu((byte)3, null, items, GameData.text((short)147), (byte)1);
	}

	public static final void showPlayScreen() {
		splashImage = null;
		try {
			splashImage = Image.createImage("/img/pl.png");
		} catch (java.io.IOException _e) {
		}
		int i = 1;
		// 58 rows are reserved for drawLogo only when the strip loaded and the screen is at least
		// 129 pixels tall, which matches drawLogo's own check.
		if (splashImage != null && screenHeight >= 129) {
			i = 58;
		}
		Menu.showMessage((byte)9, (byte)0, (byte)0, (byte)i, (byte)-4, (short)(9 + WarGame.levelIndex), new short[] { 95 }, (short)(275 + WarGame.mapId - 1));
	}

	public static final void showOptionsMenu() {
		Menu.showList((byte)20, true, null,
				new short[] { 256, 257, 258, 259, 260, 261, 262 }, null, null,
				optionFlags, (short)247, (byte)2);
	}
}
