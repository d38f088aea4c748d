/**
 * Loads what the menus need while the splash, logo and title screens show: the stored options,
 * the texts and the sprites. When done, it is set as Menu.loader, which lets the title go.
 */
public final class LoaderThread extends Thread {

	public void run() {
		SaveData.loadOptions();
		Prefs.soundEnabled = Settings.optionFlags[1];
		Prefs.vibrationEnabled = Settings.optionFlags[2];
		GameData.loadTexts();
		GameData.loadSprites();
		// the map's tiles are the terrain frames; the cursor's 3x3 tiles are drawn off screen first
		WarGame.tileSize = GameData.spriteSizes[0][2];
		WarGame.mapImage = javax.microedition.lcdui.Image.createImage(WarGame.tileSize * 3, WarGame.tileSize * 3);
		Menu.loader = this;
	}

	/** Steps the loading animation: the pulse moves on by step and starts again at first. */
	public void advance(int first, int step) {
		Menu.progress += step;
		if (Menu.progress > 48) {
			Menu.progress = first;
		}
	}
}
