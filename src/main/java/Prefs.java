/** Sound preferences: option flag 1 turns effects on, flag 2 music and vibration. */
public final class Prefs {
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
}
