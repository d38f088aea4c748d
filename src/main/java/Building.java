/*
 * Holds one building: its type, health, position and per-building working tables. The constructor
 * sets everything that is not passed in to empty markers: -1 for the selection, cursor and
 * last-index fields and for every cell of the 3x3 grid. The six counters start at zero, and there
 * is one visited byte per entry of Tech.techIds.
 */
import java.util.Vector;

public final class Building {

	/**
		* Building type.
		*/
	public byte kind;
	/**
		* Health of the building.
		*/
	public short weight;
	public short limit;
	public byte level;

	/**
		* Building location.
		*/
	public final short baseX;
	public final short baseY;

	public final byte[] payload;

	public byte lastIndex;

	public byte mode;
	
	public final short[] counters;

	public byte level2;

	public final Vector entries;
	public final byte[] visited;

	public final byte[][] cells;
	public byte selected;

	public byte cursorIndex;

	public short posX;

	public short startPos;
	public short endPos;

	public Building(byte kind2, short baseX, short baseY, short currentHealth, byte[] plr) {
		kind = kind2;
		weight = currentHealth;
		this.baseX = baseX;
		this.baseY = baseY;
		payload = plr;
		entries = new Vector();
		cells = new byte[][] { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
		visited = new byte[Tech.techIds.length];
		counters = new short[] { 0, 0, 0, 0, 0, 0 };
		selected = -1;
		cursorIndex = -1;
		lastIndex = -1;
	}
}
