import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start as a player walks it. */
public class StartTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Phone.start();
	}

	@Test
	public void startShowsSplashesThenStartScreenThenMainMenu() throws Exception {
		Phone.paintUntil(2);
		Phone.press(Canvas.FIRE);
		Phone.paintUntil(3);
		// a title image that failed to load (its field stays null) does not hold the start on the title
		Field title = Settings.class.getDeclaredField("splashImage"), setUp = Settings.class.getDeclaredField("needsRedraw");
		title.setAccessible(true);
		setUp.setAccessible(true);
		title.set(null, null);
		setUp.set(null, false);
		Settings.state = 1;
		Settings.paintState(Phone.screen);
		assertEquals(2, Settings.state);
	}
}
