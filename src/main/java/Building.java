/*
 * Holds one city: its owner, population, position, name and working tables. The constructor
 * sets everything that is not passed in to empty markers: -1 for the tile being built and the
 * queued unit type and for every cell of the 3x3 grid. The six stats start at zero, and there
 * is one improvement byte per entry of Tech.techIds.
 */
import java.util.Vector;

public final class Building {

	/**
		* Owning player.
		*/
	public byte owner;
	/**
		* Population of the city.
		*/
	public short population;
	public short productionProgress;
	public byte seenBy;

	/**
		* Map position.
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

	public Building(byte owner, short x, short y, short population, byte[] name) {
		this.owner = owner;
		this.population = population;
		this.x = x;
		this.y = y;
		this.name = name;
		garrison = new Vector();
		tiles = new byte[][] { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
		improvements = new byte[Tech.techIds.length];
		stats = new short[] { 0, 0, 0, 0, 0, 0 };
		buildY = -1;
		queuedType = -1;
		buildX = -1;
	}
}
