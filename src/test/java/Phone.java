import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The MIDlet, started once in a headless MicroEmulator, and the keys and paints a player gives it. */
public class Phone {
	static Graphics screen;

	static synchronized void start() throws Exception {
		if (screen != null) {
			return;
		}
		// fresh record stores for every run, away from the player's saved games
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("me").toString());
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "MM" });
		for (int i = 0; i < 100 && Settings.canvas == null; i++) {
			Thread.sleep(50);
		}
		screen = Image.createImage(Settings.canvas.getWidth(), Settings.canvas.getHeight()).getGraphics();
	}

	/** Waits, painting, until the start screens reach the state. */
	static void paintUntil(int state) throws Exception {
		for (int i = 0; i < 400 && Settings.state != state; i++) {
			paint();
		}
		assertEquals(state, Settings.state);
	}

	/** Asks the runtime for a paint (it paints on its own thread, as a phone does) and waits a little. */
	static void paint() throws Exception {
		try {
			Settings.canvas.repaint();
		} catch (NullPointerException e) {
			// MicroEmulator 2.0.4's EventDispatcher.put can lose a race with its own thread; the next paint goes through
		}
		Thread.sleep(25);
	}

	/** Presses a game action of the device (Canvas.FIRE, UP ...) and waits until the loop has handled it. */
	static void press(int gameAction) throws Exception {
		key(Settings.canvas.getKeyCode(gameAction));
	}

	/** Presses a key code (Canvas.KEY_STAR, -6 for the left soft key ...) and waits until it is handled. */
	static void key(int keyCode) throws Exception {
		Settings.canvas.keyPressed(keyCode);
		for (int i = 0; i < 200 && Menu.keyCount > 0; i++) {
			Thread.sleep(10);
		}
		paint();
		Thread.sleep(100);
		paint();
	}

	static void waitDialog(int id) throws Exception {
		for (int i = 0; i < 300 && (Menu.dialog == null || Menu.dialog.dialogId != id); i++) {
			paint();
		}
		assertNotNull("dialog " + id, Menu.dialog);
		assertEquals(id, Menu.dialog.dialogId);
	}

	/** Waits for the list dialog, moves its highlight to the item and chooses it. */
	static void pick(int id, int item) throws Exception {
		waitDialog(id);
		ListMenu l = (ListMenu) Menu.dialog;
		for (int i = 0; i < 20 && l.itemIds[l.scrollPosition] != item; i++) {
			press(Canvas.DOWN);
		}
		assertEquals(item, l.itemIds[l.scrollPosition]);
		press(Canvas.FIRE);
	}
}
