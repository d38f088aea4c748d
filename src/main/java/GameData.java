/*
 * Shared helpers: the texts (one line per id in /dat/t.txt), text layout in 6-pixel cells,
 * boxes and sprite frames, player bit sets, random numbers, resource streams and city names.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

	/** Texts by id (index 0 unused). */
	public static byte[][] texts;
	/** Per sprite sheet: {frames, 0, frame width, frame height}; sheet K is /img/K.png, one row of frames. */
	public static final short[][] spriteSizes = { { 24, 0, 16, 16 }, { 32, 0, 16, 16 }, { 24, 0, 16, 16 },
			{ 8, 0, 16, 16 }, { 2, 0, 16, 16 }, { 11, 0, 8, 8 }, { 6, 0, 16, 16 }, { 4, 0, 16, 16 },
			{ 2, 0, 8, 8 } };
	private static final Image[] sheets = new Image[9];
	private static final Random rnd = new Random();
	private static final Hashtable usedNames = new Hashtable();
	private static int nameCounter;
	private static Font font;

	// ---- texts ----

	/** Reads /dat/t.txt: line N is text N; the two characters \n stand for a line break. */
	public static void loadTexts() {
		try {
			InputStream in = GameData.class.getResourceAsStream("/dat/t.txt");
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				all.write(b);
			}
			in.close();
			byte[] d = all.toByteArray();
			int n = 1;
			for (int i = 0; i < d.length; i++) {
				if (d[i] == 10) {
					n++;
				}
			}
			byte[][] t = new byte[n + 1][];
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			n = 1;
			for (int i = 0; i <= d.length; i++) {
				if (i == d.length || d[i] == 10) {
					t[n++] = line.toByteArray();
					line.reset();
				} else if (d[i] == '\\' && i + 1 < d.length && d[i + 1] == 'n') {
					line.write(10);
					i++;
				} else if (d[i] != 13) {
					line.write(d[i]);
				}
			}
			texts = t;
		} catch (Exception e) {
			texts = new byte[1][];
		}
	}

	public static byte[] text(short id) {
		if (texts == null) {
			loadTexts();
		}
		return id > 0 && id < texts.length ? texts[id] : new byte[0];
	}

	public static String textString(short id) {
		byte[] b = text(id);
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = (char) (b[i] & 255);
		}
		return new String(c);
	}

	/** Replaces {0}, {1}... by the args: a Short is a text id, byte[] raw text, anything else its string value. */
	public static byte[] format(short id, Object[] args) {
		byte[] t = text(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < t.length; i++) {
			int e = i + 1, k = 0;
			while (t[i] == '{' && e < t.length && t[e] >= '0' && t[e] <= '9') {
				k = k * 10 + t[e++] - '0';
			}
			if (e > i + 1 && e < t.length && t[e] == '}') {
				Object o = args != null && k < args.length ? args[k] : null;
				byte[] s = o == null ? new byte[0] : o instanceof Short ? text(((Short) o).shortValue())
						: o instanceof byte[] ? (byte[]) o : encode(o.toString());
				out.write(s, 0, s.length);
				i = e;
			} else {
				out.write(t[i]);
			}
		}
		return out.toByteArray();
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static byte[] encode(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	/** The i-th (1-based) ';'-separated field of s, or null. */
	public static String field(String s, int i) {
		int p = 0;
		while (--i > 0) {
			if ((p = s.indexOf(';', p) + 1) == 0) {
				return null;
			}
		}
		int e = s.indexOf(';', p);
		return s.substring(p, e < 0 ? s.length() : e);
	}

	/** End (exclusive) of the line starting at s when wrapping at w characters. */
	private static int lineEnd(byte[] t, int s, int w) {
		int sp = -1;
		for (int e = s; e < t.length; e++) {
			if (t[e] == 10) {
				return e;
			}
			if (e - s >= w) {
				return t[e] == 32 || sp <= s ? e : sp;
			}
			if (t[e] == 32) {
				sp = e;
			}
		}
		return t.length;
	}

	private static int nextLine(byte[] t, int e) {
		return e < t.length && (t[e] == 32 || t[e] == 10) ? e + 1 : e;
	}

	/** Number of lines t takes when wrapped at w characters. */
	public static int fitCount(byte[] t, int w) {
		int n = 1;
		w = Math.max(w, 1);
		for (int s = 0; (s = nextLine(t, lineEnd(t, s, w))) < t.length; n++) {
		}
		return n;
	}

	// ---- drawing ----

	public static void drawText(Graphics g, byte[] t, int x, int y) {
		drawChars(g, t, 0, t.length, x, y, 0);
	}

	/** Draws lines first..first+lines-1 of t wrapped at w characters, lineHeight apart. */
	public static void drawBytes(Graphics g, byte[] t, int first, int x, int y, int w, int lines, int lineHeight) {
		w = Math.max(w, 1);
		for (int s = 0, n = 0; n < first + lines; n++) {
			int e = lineEnd(t, s, w);
			if (n >= first) {
				drawChars(g, t, s, e, x, y + (n - first) * lineHeight, 0);
			}
			if ((s = nextLine(t, e)) >= t.length) {
				break;
			}
		}
	}

	public static void drawString(Graphics g, String s, int x, int y) {
		drawText(g, encode(s), x, y);
	}

	public static void drawTextId(Graphics g, short id, int x, int y) {
		drawText(g, text(id), x, y);
	}

	/** A map label, drawn light on a dark shadow to the screen and the map buffer (either may be null). */
	public static void drawTextBoth(Graphics g, Graphics buffer, byte[] t, int x, int y) {
		for (int i = 0; i < 2; i++) {
			Graphics d = i == 0 ? g : buffer;
			if (d != null) {
				drawChars(d, t, 0, t.length, x + 1, y + 1, 0);
				drawChars(d, t, 0, t.length, x, y, 0xffffff);
			}
		}
	}

	private static void drawChars(Graphics g, byte[] t, int s, int e, int x, int y, int color) {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		g.setFont(font);
		g.setColor(color);
		g.setClip(x, y, (e - s) * 6, font.getHeight());
		for (int i = s; i < e; i++) {
			char c = (char) (t[i] & 255);
			g.drawChar(c, x + (i - s) * 6 + (6 - font.charWidth(c) >> 1), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A bevelled box: raised or sunken edges, filled with fill unless it is -1. */
	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean raised, int fill) {
		drawBox(g, x, y, w, h, raised, fill, 0xffffff, 0);
	}

	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean raised, int fill, int light, int dark) {
		g.setClip(x, y, w, h);
		if (fill != -1) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		g.setColor(raised ? light : dark);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(raised ? dark : light);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/** Loads every sprite sheet now (they are otherwise loaded on first use). */
	public static void loadSprites() {
		for (int k = 0; k < sheets.length; k++) {
			sheet(k);
		}
	}

	private static Image sheet(int k) {
		if (sheets[k] == null) {
			try {
				sheets[k] = Image.createImage("/img/" + k + ".png");
			} catch (Exception e) {
			}
		}
		return sheets[k];
	}

	public static void drawSprite(Graphics g, int k, int frame, int x, int y) {
		drawSpriteClipped(g, null, k, frame, x, y, 0, 0, 0, 0);
	}

	public static void drawSprite(Graphics g, Graphics buffer, int k, int frame, int x, int y) {
		drawSpriteClipped(g, buffer, k, frame, x, y, 0, 0, 0, 0);
	}

	/**
	 * Draws the frame to g and buffer (either may be null), cutting cutRight pixels off its right,
	 * cutLeft off its left, cutBottom off its bottom and cutTop off its top.
	 */
	public static void drawSpriteClipped(Graphics g, Graphics buffer, int k, int frame, int x, int y, int cutRight,
			int cutLeft, int cutBottom, int cutTop) {
		Image img = sheet(k);
		int w = spriteSizes[k][2], h = spriteSizes[k][3];
		for (int i = 0; img != null && i < 2; i++) {
			Graphics d = i == 0 ? g : buffer;
			if (d != null) {
				d.setClip(x + cutLeft, y + cutTop, w - cutLeft - cutRight, h - cutTop - cutBottom);
				d.drawImage(img, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ---- bits and numbers ----

	public static boolean hasBit(int v, int bit) {
		return (v >> bit & 1) != 0;
	}

	public static byte setBit(int v, int bit, boolean on) {
		return (byte) (on ? v | 1 << bit : v & ~(1 << bit));
	}

	/** A random number from min to max inclusive. */
	public static int random(int min, int max) {
		return max <= min ? min : min + (rnd.nextInt() >>> 1) % (max - min + 1);
	}

	/** 1 if a / b leaves a remainder, so that a / b + roundingBias(a, b) rounds up. */
	public static int roundingBias(int a, int b) {
		return a % b != 0 ? 1 : 0;
	}

	// ---- resources and names ----

	/** Opens the resource path + n (e.g. /dat/m3); throws an unchecked exception if it is missing. */
	public static DataInputStream openResource(String path, int n) {
		InputStream in = GameData.class.getResourceAsStream(path + n);
		if (in == null) {
			throw new IllegalArgumentException(path + n);
		}
		return new DataInputStream(in);
	}

	/** Marks a city name as taken. */
	public static void registerName(byte[] name, int player) {
		usedNames.put(new String(name), name);
	}

	/** The next unused city name from the ';'-list of text 300 (numbered once the list runs out). */
	public static byte[] cityName(int player) {
		String list = textString((short) 300);
		int n = 1;
		for (int i = 0; i < list.length(); i++) {
			if (list.charAt(i) == ';') {
				n++;
			}
		}
		for (;;) {
			int k = nameCounter++;
			String s = field(list, k % n + 1);
			if (k >= n) {
				s = s + " " + (k / n + 1);
			}
			if (s.length() > 0 && !usedNames.containsKey(s)) {
				byte[] b = encode(s);
				registerName(b, player);
				return b;
			}
		}
	}
}
