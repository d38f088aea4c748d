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
	}
}
