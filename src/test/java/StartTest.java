import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in a headless MicroEmulator and walks the start as a player does. */
public class StartTest {
	private static Graphics screen;

	@BeforeClass
	public static void startMidlet() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "MM" });
		for (int i = 0; i < 100 && Settings.canvas == null; i++) {
			Thread.sleep(50);
		}
		screen = Image.createImage(Settings.canvas.getWidth(), Settings.canvas.getHeight()).getGraphics();
	}

	static void paintUntil(int state) throws Exception {
		for (int i = 0; i < 400 && Settings.state != state; i++) {
			Settings.canvas.paint(screen);
			Thread.sleep(25);
		}
		assertEquals(state, Settings.state);
	}

	static void press(int gameAction) {
		Settings.canvas.keyPressed(Settings.canvas.getKeyCode(gameAction));
	}

	@Test
	public void startShowsSplashesThenStartScreenThenMainMenu() throws Exception {
		paintUntil(2);
		press(Canvas.FIRE);
		paintUntil(3);
	}
}
