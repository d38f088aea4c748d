/*
 * Asks the MIDlet platform to open the game's web page when enabled, returning false if disabled
 * or the request throws.
 */
import javax.microedition.midlet.MIDlet;

public final class WebLauncher
{
	public static boolean enabled = false;
	
	public static final boolean openHomepage()
	{
		if (!enabled) return false;
		try
		{
			final boolean result = ((MIDlet) Menu.midlet).platformRequest("http://wap.studio.example/game/index.wml");
			return result;
		}
		catch (final Exception e)
		{
			return false;
		}
	}
}
