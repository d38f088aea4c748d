/*
 * Creates the Menu canvas on the first startApp and hands it to the Settings, SaveData, WarGame
 * and Event statics that draw and save through it. Each start, pause and destroy turns the canvas
 * loop on or off, and destroy also stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas (Menu), wires the statics that the game reads and shows it. */
public final class MM extends MIDlet {
	public static String appName;

	public void startApp() {
		// A set Menu.midlet marks a resume after pauseApp, so the canvas made at first start is
		// reused.
		if (Menu.midlet == null) {
			appName = getAppProperty("MIDlet-Name");
			if (appName == null) {
				appName = "WarGame";
			}
			Menu.midlet = this;
			Menu canvas = new Menu();
			Settings.canvas = canvas;
			SaveData.canvas = canvas;
			WarGame.menu = canvas;
			Event.canvas = canvas;
		}
		setActiveCanvas(true);
		Display.getDisplay(this).setCurrent(Settings.canvas);
	}

	public void pauseApp() {
		setActiveCanvas(false);
	}

	public void destroyApp(boolean unconditional) {
		setActiveCanvas(false);
		Menu.sound.stop();
		notifyDestroyed();
	}

	private void setActiveCanvas(boolean active) {
		if (Settings.canvas != null) {
			Settings.canvas.setActive(active);
		}
	}
}
