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
	public byte owner;
	/**
		* Health of the building.
		*/
	public short population;
	public short productionProgress;
	public byte seenBy;

	/**
		* Building location.
		*/
	public final short x;
	public final short y;

	public final byte[] name;

	public byte buildX;

	public byte region;
	
	public final short[] stats;

	public byte queuedState;

	public final Vector garrison;
	public final byte[] improvements;

	public final byte[][] tiles;
	public byte buildY;

	public byte queuedType;

	public short buildProgress;

	public short startPos;
	public short endPos;
	public short id;
	public byte blockedNeighbors;

	public Building(byte kind2, short baseX, short baseY, short currentHealth, byte[] plr) {
		owner = kind2;
		population = currentHealth;
		this.x = baseX;
		this.y = baseY;
		name = plr;
		garrison = new Vector();
		tiles = new byte[][] { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
		improvements = new byte[Tech.techIds.length];
		stats = new short[] { 0, 0, 0, 0, 0, 0 };
		buildY = -1;
		queuedType = -1;
		buildX = -1;
	}
}
