/*
 * Saves and restores game state in MIDP record stores, and builds stages from binary resource
 * files. A save slot becomes the store "save" plus the slot number, holding four records: a header
 * of counters, per-player arrays and grids, then tile flags, then buildings, then units. saveGame
 * writes these records and loadGame reads them back field by field in the same order, so the two
 * must always change together. loadStageData parses a stage script made of marker bytes, and
 * loadGame also calls it for stage games. performSaveLoadAction sets the progress flags,
 * dispatches the action and then clears the flags, while tick redraws between steps.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so there is one shared save/load state; savedInputMode carries a value
 * from performSaveLoadAction into saveGame and the loaders.
 */
public final class SaveData
{
	/**
	 * Must be assigned before any save or load runs, because tick calls update on it after each
	 * stage of work.
	 */
	public static Menu canvas;
	/**
	 * Selects the record store named "save" followed by this number, and record saveSlot + 1 of
	 * the "option" store, which holds that slot's summary.
	 */
	public static byte saveSlot;
	/**
	 * One entry per player; stage scripts increment it for each granted improvement or unit type,
	 * and the header record saves and restores all eight entries.
	 */
	public static final short[] researchCount = new short[8];
	/**
	 * Input mode captured when an action starts; saveGame writes it instead of the live mode, and
	 * saveGame and loadStageData put it back.
	 */
	private static byte savedInputMode;
	public static final int[] goldIncomes = new int[8];

	/**
	 * Flattens the grid column by column, so cell [row][col] lands at col * rows + row. In a
	 * 2-row, 3-column grid, cell [1][2] goes to index 5. The grid must be rectangular with at
	 * least one row, and output must hold rows * cols bytes; unpackBytesToGrid reverses exactly
	 * this order.
	 */
	private static void packGridToBytes(byte[][] grid, byte[] output)
	{
		byte[] flat = new byte[grid.length * grid[0].length];

		for (int col = 0; col < grid[0].length; col++)
		{
			for (int row = 0; row < grid.length; row++)
			{
				flat[col * grid.length + row] = grid[row][col];
			}
		}
		System.arraycopy(flat, 0, output, 0, flat.length);
	}

	/**
	 * Uses the same column-major order as packGridToBytes and readGrid, so a grid written here is
	 * read back cell for cell.
	 */
	private static void writeGrid(byte[][] grid, DataOutputStream stream) throws Exception
	{
		for (int col = 0; col < grid[0].length; col++)
		{
			for (int row = 0; row < grid.length; row++)
			{
				stream.writeByte(grid[row][col]);
			}
		}
	}

	/**
	 * Writes four big-endian bytes per entry; readInts reads the same count, so both sides need
	 * arrays of equal length.
	 */
	private static void writeInts(int[] data, DataOutputStream stream) throws Exception
	{
		for (int index = 0; index < data.length; index++)
		{
			stream.writeInt(data[index]);
		}
	}

	private static void writeShorts(short[] data, DataOutputStream stream) throws Exception
	{
		for (int index = 0; index < data.length; index++)
		{
			stream.writeShort(data[index]);
		}
	}

	/**
	 * Fills the given array in place; the array's length, not the stream, decides how many values
	 * are read.
	 */
	private static void readInts(DataInputStream stream, int[] data) throws Exception
	{
		for (int index = 0; index < data.length; index++)
		{
			data[index] = stream.readInt();
		}
	}

	private static void readShorts(DataInputStream stream, short[] data) throws Exception
	{
		for (int index = 0; index < data.length; index++)
		{
			data[index] = stream.readShort();
		}
	}

	/**
	 * Reads cells back in the column-major order writeGrid uses; the grid's dimensions must match
	 * those that were written.
	 */
	private static void readGrid(DataInputStream stream, byte[][] grid) throws Exception
	{
		for (int col = 0; col < grid[0].length; col++)
		{
			for (int row = 0; row < grid.length; row++)
			{
				grid[row][col] = stream.readByte();
			}
		}
	}

	/**
	 * Consumes input from index 0 in column-major order; input must hold at least rows * cols
	 * bytes.
	 */
	private static void unpackBytesToGrid(byte[] input, byte[][] grid)
	{
		int index = 0;

		for (int col = 0; col < grid[0].length; col++)
		{
			for (int row = 0; row < grid.length; row++)
			{
				grid[row][col] = input[index++];
			}
		}
	}

	/**
	 * Joins two bytes into a little-endian 16-bit value. A negative low byte is made unsigned by
	 * adding 256, while the high byte keeps its sign. Low -1 with high 1 gives 255 | 256 = 511;
	 * low 0 with high -1 gives -256.
	 */
	public static final int combineBytes(byte low, byte high)
	{
		return (low < 0) ? ((low + 256) | (high << 8)) : (low | (high << 8));
	}

	/**
	 * Called between stages of loading and saving to count a frame and redraw, which is how the
	 * progress screen advances during long work.
	 */
	public static final void tick()
	{
		Menu.frameCount++;
		canvas.update();
	}

	/**
	 * Appends players 0 to playerCount - 1 to the turn order and puts the human player first. If
	 * the human index is not below playerCount, it is still inserted at the front and the last
	 * entry is dropped, so playerCount entries are added. With 3 players and human 5, the
	 * additions become 5, 0, 1. Entries already in the list stay where they are.
	 */
	public static final void rebuildTurnOrder()
	{
		boolean isLocalPresent = false;

		for (byte player = 0; player < WarGame.playerCount; player++)
		{
			if (player == WarGame.humanPlayer)
			{
				WarGame.activePlayers.insertElementAt(new Byte(player), 0);
				isLocalPresent = true;
			}
			else
			{
				WarGame.activePlayers.addElement(new Byte(player));
			}
		}

		if (!isLocalPresent)
		{
			WarGame.activePlayers.insertElementAt(new Byte(WarGame.humanPlayer), 0);
			WarGame.activePlayers.removeElementAt(WarGame.activePlayers.size() - 1);
		}
	}

	/**
	 * Linear search using equals; returns -1 when the key is absent. saveGame stores the result as
	 * one byte, and loadGame uses it directly as an array index.
	 */
	public static final byte indexOfPlayer(Object key)
	{
		for (byte index = 0; index < WarGame.playerKeys.length; index++)
		{
			if (WarGame.playerKeys[index].equals(key))
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Selects the local player's first building. If the player has units, it focuses the first one
	 * and picks input mode 1 when that unit's state is 1, otherwise 2. With no units, the mode
	 * becomes 0 and the next building is selected. If a unit id is listed but getUnit returns
	 * null, the input mode is left unchanged.
	 */
	private static void restoreSelection()
	{
		Vector buildings;
		Vector units;

		if ((buildings = ((Vector)(WarGame.buildingsByOwner.get(WarGame.localPlayerKey)))) != null && buildings.size() > 0)
		{
			WarGame.selectedId = ((Short)(buildings.firstElement())).shortValue();
		}

		if ((units = ((Vector)(WarGame.unitsByOwner.get(WarGame.localPlayerKey)))) != null && units.size() > 0)
		{
			WarGame.focusId = ((Short)(units.firstElement())).shortValue();

			Unit unit;
			if ((unit = WarGame.getUnit(WarGame.focusId)) != null)
			{
				if (unit.state == 1)
				{
					WarGame.inputMode = 1;
				}
				else
				{
					WarGame.inputMode = 2;
				}
				return;
			}
		}
		else
		{
			WarGame.inputMode = 0;
			WarGame.selectNextBuilding(true);
		}
	}

	/**
	 * Reads the four records of the current slot. The finally block closes the store and restores
	 * selection and play even when opening or reading throws, so a failed load still resumes the
	 * game.
	 */
	private static void loadGame() throws Exception
	{
		RecordStore store = null;

		try
		{
			// Passing false means the store is not created, so a missing slot throws here before
			// any state is cleared.
			store = RecordStore.openRecordStore("save" + saveSlot, false);
			tick();
			WarGame.clearMap();

			DataInputStream stream;
			ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
			stream = new DataInputStream(byteStream);

			// Header fields are read in exactly the order saveGame writes them; adding or moving a
			// field needs the same change on both sides.
			WarGame.loadMap(stream.readByte());
			WarGame.beginGame(true);

			WarGame.levelIndex = stream.readByte();
			WarGame.inputMode = stream.readByte();
			Settings.difficulty = stream.readByte();

			// activePlayers is refilled in the saved turn order, one byte per player.
			WarGame.playerCount = stream.readByte();
			WarGame.localPlayerKey = WarGame.playerKeys[stream.readByte()];

			for (int player = 0; player < WarGame.playerCount; player++)
			{
				WarGame.activePlayers.addElement(new Byte(stream.readByte()));
			}

			WarGame.resetGame();
			WarGame.neutralPlayer = stream.readByte();
			WarGame.viewX = stream.readShort();
			WarGame.viewY = stream.readShort();
			WarGame.turnNumber = stream.readShort();
			WarGame.updateTurnLabel();

			readInts(stream, WarGame.supplies);
			readShorts(stream, Tech.gold);
			readInts(stream, WarGame.incomes);
			readInts(stream, goldIncomes);
			stream.read(Tech.unitOwners);
			stream.read(Tech.improvementOwners);
			stream.read(Rules.skillLevels);
			readShorts(stream, researchCount);
			readInts(stream, Tech.researchKind);
			readShorts(stream, WarGame.researchTarget);
			readShorts(stream, WarGame.researchPoints);

			// Column-major order, matching the write loop in saveGame.
			for (int col = 0; col < Rules.playerStats[0].length; col++)
			{
				for (int row = 0; row < Rules.playerStats.length; row++)
				{
					Rules.playerStats[row][col] = stream.readShort();
				}
			}

			readGrid(stream, Tech.excludedImprovements);
			readGrid(stream, Tech.excludedUnits);

			// Column 16 of each player's stats is recomputed from the player in that turn slot,
			// replacing the value read above.
			for (byte player = 0; player < WarGame.playerCount; player++)
			{
				Rules.playerStats[player][16] = (short) Rules.cityFrame(((Byte) WarGame.activePlayers.elementAt(player)).byteValue());
			}

			// Stage games reread win conditions and flags from the stage resource. preserveState
			// makes loadStageData return before it touches players, units or buildings.
			if (WarGame.levelIndex > 0)
			{
				loadStageData(true);
			}

			tick();

			ByteArrayInputStream buildingStream = new ByteArrayInputStream(store.getRecord(3));
			stream = new DataInputStream(buildingStream);

			// Buildings are read until the record runs out
			try
			{
				for (;;)
				{
					// Each building starts with a one-byte name length followed by that many name
					// bytes.
					byte[] name = new byte[stream.readByte()];

					for (int index = 0; index < name.length; index++)
					{
						name[index] = stream.readByte();
					}

					GameData.registerName(name, -1);
					// The id comes next. Java evaluates the constructor's arguments left to right,
					// so owner, x, y and population are read in the order saveGame wrote them, and
					// seenBy follows.
					short id = stream.readShort();
					Building building;
					(building = new Building(stream.readByte(), stream.readShort(), stream.readShort(), stream.readShort(), name)).seenBy = stream.readByte();
					building.region = stream.readByte();
					building.queuedType = stream.readByte();
					building.productionProgress = stream.readShort();
					building.buildProgress = stream.readShort();
					building.queuedState = stream.readByte();
					building.buildX = stream.readByte();
					building.buildY = stream.readByte();
					readGrid(stream, building.tiles);
					stream.read(building.improvements);
					WarGame.addBuilding(building, id);
					readShorts(stream, building.stats);
				}
			}
			catch(EOFException exception)
			{
			}

			tick();
			// Record 2 is read after the buildings record even though saveGame adds it second; the
			// record number, not the read order, ties each record to its content.
			unpackBytesToGrid(store.getRecord(2), WarGame.tileFlags);
			WarGame.drawMinimap();
			tick();
			byteStream = new ByteArrayInputStream(store.getRecord(4));
			stream = new DataInputStream(byteStream);

			// Units are read until the record runs out
			try
			{
				for (;;)
				{
					// The same left-to-right reading applies: id, then owner, x, y, type, state
					// and home id for the constructor, then seenBy.
					short id = stream.readShort();
					Unit unit;
					(unit = new Unit(stream.readByte(), stream.readShort(), stream.readShort(), stream.readByte(), stream.readByte(), stream.readShort())).seenBy = stream.readByte();
					unit.targetX = stream.readShort();
					unit.targetY = stream.readShort();
					unit.carrierId = stream.readShort();
					unit.movesLeft = stream.readByte();
					unit.region = stream.readByte();
					// strength is saved as a short but narrowed back to a byte here.
					unit.strength = (byte) stream.readShort();
					unit.kills = stream.readByte();
					unit.timer = stream.readByte();
					WarGame.addUnit(unit, id);
				}
			}
			catch(EOFException exception)
			{
			}

			tick();
		}
		finally
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
			// Runs even after an exception, so selection and play resume with whatever state was
			// loaded.
			restoreSelection();
			WarGame.resumeAfterDialog(true);
		}
	}

	/**
	 * Builds a stage from resource "/dat/m" for the current level index. The data is a sequence of
	 * negative marker bytes, each opening an optional section, with -12 closing lists. With
	 * preserveState true, only the header, win conditions and flags are applied, and the method
	 * returns before the player sections and the steps after the try block. Any exception,
	 * including running out of data, silently stops parsing and keeps whatever was applied so far.
	 */
	private static void loadStageData(boolean preserveState)
	{
		DataInputStream stream = null;
		boolean nextStage = false;
		boolean noBriefing = false;

		try
		{
			stream = GameData.openResource("/dat/m", WarGame.levelIndex);
			byte id = stream.readByte();
			WarGame.loadMap(id);

			// Optional header sections, each introduced by a negative marker byte
			id = stream.readByte();
			// -15 marks a follow-on stage: existing players, units and buildings stay, and only
			// conditions and flags are replaced.
			if (id == -15)
			{
				nextStage = true;
				id = stream.readByte();
			}

			if (id == -26)
			{
				noBriefing = true;
				id = stream.readByte();
			}

			if (id == -28)
			{
				WarGame.campaignLevel = stream.readByte();
				id = stream.readByte();
			}

			// A value of -1 means the script gave no start turn.
			short startTurn = -1;
			if (id == -27)
			{
				// Little-endian: the bytes 44 and 1 give turn 300.
				startTurn = (short) combineBytes(stream.readByte(), stream.readByte());
				id = stream.readByte();
			}

			// The first byte that matches none of the optional markers is the stage's player
			// count.
			byte scriptPlayers = id;

			if (nextStage)
			{
				WarGame.winConditions.clear();
				WarGame.flags.clear();
			}
			else if (!preserveState)
			{
				// A fresh stage clears the map, takes the script's player count and rebuilds the
				// turn order from scratch.
				WarGame.clearMap();
				WarGame.playerCount = scriptPlayers;
				WarGame.resetGame();
				rebuildTurnOrder();
			}

			// A loaded save keeps its own turn number.
			if (startTurn != -1 && !preserveState)
			{
				WarGame.turnNumber = startTurn;
				WarGame.updateTurnLabel();
			}

			if ((id = stream.readByte()) == -14)
			{
				WarGame.winMode = stream.readByte();
				id = stream.readByte();
			}

			if (id == -6)
			{
				// Each entry is a key byte followed by a payload whose shape depends on the key,
				// and the list ends at key -12. Keys 0, 6 and 7 store one byte as an Integer; 1
				// and 4 store a string "byte;value"; 2, 3, 5 and 8 store two 16-bit values as
				// "a;b"; 11 stores one 16-bit Integer. Any other key reads no payload and is
				// stored with a null value. Key 1 followed by 3, 16, 0 stores "3;16".
				byte conditionKey = stream.readByte();

				while (conditionKey != -12)
				{
					Object conditionValue = null;
					switch (conditionKey)
					{
						case 3:
						case 5:
						case 8:
							conditionValue = combineBytes(stream.readByte(), stream.readByte()) + ";" + combineBytes(stream.readByte(), stream.readByte());
							break;
						case 0:
						case 6:
						case 7:
							conditionValue = new Integer(stream.readByte());
							break;
						case 1:
						case 4:
							conditionValue = stream.readByte() + ";" + combineBytes(stream.readByte(), stream.readByte());
							break;
						case 2:
							conditionValue = combineBytes(stream.readByte(), stream.readByte()) + ";" + combineBytes(stream.readByte(), stream.readByte());
							break;
						case 11:
							conditionValue = new Integer(combineBytes(stream.readByte(), stream.readByte()));
							break;
					}

					WarGame.winConditions.put(new Integer(conditionKey), conditionValue);
					conditionKey = stream.readByte();
				}
				id = stream.readByte();
			}

			if (id == -24)
			{
				// Flag entries use the same layout: key 0 holds two 16-bit values as "a;b", key 1
				// a Byte and key 2 a 16-bit Integer; the list also ends at -12.
				byte flagKey = stream.readByte();

				while (flagKey != -12)
				{
					Object flagValue = null;
					switch (flagKey)
					{
						case 0:
							flagValue = combineBytes(stream.readByte(), stream.readByte()) + ";" + combineBytes(stream.readByte(), stream.readByte());
							break;
						case 1:
							flagValue = new Byte(stream.readByte());
							break;
						case 2:
							flagValue = new Integer(combineBytes(stream.readByte(), stream.readByte()));
							break;
					}

					WarGame.flags.put(new Integer(flagKey), flagValue);
					flagKey = stream.readByte();
				}
				id = stream.readByte();
			}

			if (preserveState)
			{
				return;
			}

			// Progress total for the remaining work: 3 fixed steps plus one per player section.
			Menu.totalSteps = (byte) (3 + (int) WarGame.playerCount);
			tick();
			WarGame.drawMinimap();
			tick();

			// The byte left over from the optional sections is only compared with -13 and is not
			// reused; the player sections start with the byte after it.
			if (id == -13)
			{
				WarGame.neutralPlayer = 1;
			}

			int slot;
			// A fresh stage gives every slot 100 gold, 100 supplies and incomes of 50; the player
			// sections -10 and -11 may override these.
			if (!nextStage)
			{
				for (slot = 0; slot < WarGame.playerKeys.length; slot++)
				{
					Tech.gold[slot] = 100;
					WarGame.supplies[slot] = 100;
					WarGame.incomes[slot] = 50;
					goldIncomes[slot] = 50;
				}
			}
			else
			{
				// A follow-on stage never lowers the player count.
				WarGame.playerCount = (byte) Math.max(scriptPlayers, WarGame.playerCount);
			}

			tick();

			// Add unused players to the turn order until every player has a place in it
			while (WarGame.playerCount > WarGame.activePlayers.size())
			{
				// Each pass adds the lowest player index not yet listed; Byte.equals compares
				// values, so contains finds the entries added earlier.
				for (byte index = 0; index < WarGame.playerKeys.length; index++)
				{
					Byte candidate = new Byte(index);
					if (!WarGame.activePlayers.contains(candidate))
					{
						WarGame.activePlayers.addElement(candidate);
						break;
					}
				}
			}

			// One section per player, each ended by -12
			int playerOrdinal = 0;
			while (playerOrdinal < (int) WarGame.playerCount)
			{
				// id is the player index at this turn position. The human gets skill level 2 and
				// the others 1 plus difficulty, unless a -16 section overrides it.
				if ((id = ((Byte) WarGame.activePlayers.elementAt(playerOrdinal)).byteValue()) == WarGame.humanPlayer)
				{
					Rules.skillLevels[id] = 2;
				}
				else
				{
					Rules.skillLevels[id] = (byte) (1 + Settings.difficulty);
				}

				// Sections are handled until -12; an unknown section code is skipped without
				// reading any payload.
				byte section = stream.readByte();
				for (;;)
				{
					switch (section)
					{
						case -17:
						{
							// The codes fill exclusion slots 0, 1, and so on in order until -12.
							byte code = stream.readByte();
							for (int slotIndex = 0; code != -12; code = stream.readByte())
							{
								Tech.excludedImprovements[id][slotIndex++] = code;
							}
							break;
						}
						case -2:
						{
							// Each unit entry begins with the low byte of x, so the code byte
							// serves as both the list terminator and the first byte of x. After x,
							// y, type and state, optional parts follow in a fixed order: -19 with
							// seenBy bits, -20 with targetX, -21 with targetY and -25 with
							// carrierId. Any other byte ends the entry and starts the next unit,
							// or ends the list if it is -12.
							byte code = stream.readByte();
							while (code != -12)
							{
								Unit unit;
								WarGame.addUnit(unit = new Unit(id, (short) combineBytes(code, stream.readByte()), (short) combineBytes(stream.readByte(), stream.readByte()), (byte) combineBytes(stream.readByte(), stream.readByte()), (byte) combineBytes(stream.readByte(), stream.readByte()), (short) 0), -1);
								if ((code = stream.readByte()) == -19)
								{
									// The bit list stops at the first marker that can follow it,
									// and the checks below then handle that marker.
									for (code = stream.readByte(); code != -20 && code != -21 && code != -25 && code != -12; code = stream.readByte())
									{
										unit.seenBy = GameData.setBit(unit.seenBy, code, true);
									}
								}

								if (code == -20)
								{
									unit.targetX = (short) combineBytes(stream.readByte(), stream.readByte());
									code = stream.readByte();
								}

								if (code == -21)
								{
									unit.targetY = (short) combineBytes(stream.readByte(), stream.readByte());
									code = stream.readByte();
								}

								if (code == -25)
								{
									unit.carrierId = (short) combineBytes(stream.readByte(), stream.readByte());
									code = stream.readByte();
								}
							}
							break;
						}
						case -4:
						{
							byte code;
							for (code = stream.readByte(); code != -12; code = stream.readByte())
							{
								// Grants the improvement to this player. Every code except 12
								// counts toward researchCount, and a granted code is cleared from
								// the first two exclusion slots.
								Tech.improvementOwners[code] = GameData.setBit(Tech.improvementOwners[code], id, true);
								if (code != 12)
								{
									researchCount[id]++;
								}

								for (int index = 0; index < 2; index++)
								{
									if (Tech.excludedImprovements[id][index] == code)
									{
										Tech.excludedImprovements[id][index] = -1;
									}
								}
							}
							break;
						}
						case -5:
						{
							byte code;
							for (code = stream.readByte(); code != -12; code = stream.readByte())
							{
								// Works like the improvements section, except that codes 1, 2 and
								// 3 are not counted.
								Tech.unitOwners[code] = GameData.setBit(Tech.unitOwners[code], id, true);
								if (code != 1 && code != 2 && code != 3)
								{
									researchCount[id]++;
								}

								for (int index = 0; index < 2; index++)
								{
									if (Tech.excludedUnits[id][index] == code)
									{
										Tech.excludedUnits[id][index] = -1;
									}
								}
							}
							break;
						}
						case -10:
							WarGame.supplies[id] = (short) combineBytes(stream.readByte(), stream.readByte());
							break;
						case -11:
							Tech.gold[id] = (short) combineBytes(stream.readByte(), stream.readByte());
							break;
						case -16:
							// The script's skill value is offset by the current difficulty.
							Rules.skillLevels[id] = (byte) (stream.readByte() + Settings.difficulty);
							break;
						case -18:
						{
							byte code = stream.readByte();
							for (int slotIndex = 0; code != -12; code = stream.readByte())
							{
								Tech.excludedUnits[id][slotIndex++] = code;
							}
							break;
						}
						case -1:
						{
							// Building entries mirror unit entries: x and y come first, then
							// optional -7 (a name text id, offset by 34), -9 (a 3 by 3 tile block,
							// read row by row) and -22 (seenBy bits up to -12). Without -7, the
							// owner's default city name is used. Every building is constructed
							// with population argument 10.
							byte code = stream.readByte();
							while (code != -12)
							{
								short posX = (short) combineBytes(code, stream.readByte());
								short posY = (short) combineBytes(stream.readByte(), stream.readByte());
								Building building;
								if ((code = stream.readByte()) == -7)
								{
									short nameId = (short) (combineBytes(stream.readByte(), stream.readByte()) + 34);
									building = new Building(id, posX, posY, (short) 10, GameData.text(nameId));
									code = stream.readByte();
								}
								else
								{
									building = new Building(id, posX, posY, (short) 10, GameData.cityName(id));
								}

								if (code == -9)
								{
									for (int row = 0; row < 3; row++)
									{
										for (int col = 0; col < 3; col++)
										{
											building.tiles[row][col] = stream.readByte();
										}
									}
									code = stream.readByte();
								}

								if (code == -22)
								{
									for (code = stream.readByte(); code != -12; code = stream.readByte())
									{
										building.seenBy = GameData.setBit(building.seenBy, code, true);
									}
								}

								WarGame.addBuilding(building, -1);
								// population is copied from stats[0] only after the building has
								// been added.
								building.population = building.stats[0];
							}
							break;
						}
						case -3:
						{
							// Each rectangle gives inclusive corners, so the width is right - left
							// + 1: left 2 and right 5 reveal 4 columns.
							for (short left = (short) stream.readByte(); left != -12; left = (short) stream.readByte())
							{
								left = (short) combineBytes((byte) left, stream.readByte());
								short top = (short) combineBytes(stream.readByte(), stream.readByte());
								short right = (short) combineBytes(stream.readByte(), stream.readByte());
								short bottom = (short) combineBytes(stream.readByte(), stream.readByte());
								WarGame.revealArea(left, top, right - left + 1, bottom - top + 1, id);
							}
							break;
						}
					}

					// -12 closes this player's sections; any other code leads to reading the next
					// section code.
					if (section != -12)
					{
						section = stream.readByte();
					}
					else
					{
						break;
					}
				}

				tick();
				playerOrdinal++;
			}
		}
		catch(Exception exception)
		{
		}
		finally
		{
			try
			{
				// If openResource threw, stream is null and the resulting exception is swallowed
				// here.
				stream.close();
			}
			catch(Exception innerClose)
			{
			}
		}

		// Reached only when preserveState is false; recomputes stats column 16 for every turn
		// slot, as loadGame does.
		for (byte playerIndex = 0; playerIndex < WarGame.playerCount; playerIndex++)
		{
			Rules.playerStats[playerIndex][16] = (short) Rules.cityFrame(((Byte) WarGame.activePlayers.elementAt(playerIndex)).byteValue());
		}

		// Restored before restoreSelection, which may replace it again based on the local player's
		// units.
		WarGame.inputMode = savedInputMode;
		restoreSelection();
		// Only a follow-on stage resumes play here, and it shows message 154 unless the script
		// contained -26.
		if (nextStage)
		{
			WarGame.resumeAfterDialog(true);
			if (!noBriefing)
			{
				showDialog((short) 154);
			}
		}
	}

	/**
	 * Reads option flags from record 1 of the "option" store, creating the store if it is absent.
	 * An empty store gets five empty records: record 1 for the flags and the others for the
	 * per-slot summaries that saveGame writes at saveSlot + 1. Errors are ignored, leaving the
	 * flags at their current values.
	 */
	public static final void loadOptions()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("option", true);
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				for (byte index = 0; index < data.length; index++)
				{
					// A byte of 1 means on; any other value means off.
					Settings.optionFlags[index] = (data[index] == 1);
				}
			}
			else
			{
				store.addRecord(null, 0, 0);
				for (int record = 0; record <= 3; record++)
				{
					store.addRecord(null, 0, 0);
				}
			}
		}
		catch(Exception exception)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception innerClose)
			{
			}
		}
	}

	/**
	 * Stores the input mode first, because saveGame and the stage loader restore it from
	 * savedInputMode. Action 0 or 4 saves, 1 loads the slot, 2 starts the stage from its resource,
	 * and 3 starts a game without reading a file. Exceptions are swallowed, and the busy, loading
	 * and transition flags are cleared afterwards in every case.
	 */
	public static final void performSaveLoadAction(byte action)
	{
		savedInputMode = WarGame.inputMode;
		Menu.busy = true;
		Menu.loading = true;
		Menu.progress = 0;
		Menu.totalSteps = 5;
		Menu.frameCount = 0;
		Menu.inTransition = true;

		try
		{
			switch (action)
			{
				case 0:
				case 4:
					Menu.screenId = 302;
					saveGame();
					break;

				case 1:
					Menu.screenId = 301;
					loadGame();
					break;

				case 2:
					Menu.screenId = 301;
					loadStageData(false);
					break;

				case 3:
					Menu.screenId = 301;
					Menu.totalSteps = (byte) (2 + (int) WarGame.playerCount);
					// The condition reduces to menuType != 2: menuType 0 or 1 passes true, and 2
					// passes false.
					WarGame.beginGame((Menu.menuType == 1) || (Menu.menuType != 2));
					tick();
					canvas.setActive(true);
					break;
			}
		}
		catch(Exception exception)
		{
		}

		Menu.busy = false;
		Menu.loading = false;
		Menu.inTransition = false;
		WarGame.paused = false;
		WarGame.dirty = true;
		System.gc();
	}

	/**
	 * Replaces the slot's store with four records built in memory: header, packed tile flags,
	 * buildings and units. All data is serialized before any record is added, so an exception
	 * while writing leaves the recreated store with no records. Afterwards, the slot summary in
	 * the "option" store is updated.
	 */
	private static void saveGame() throws Exception
	{
		RecordStore store = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);

		try
		{
			try
			{
				// Deleting first discards the previous save; a failure, such as when no store
				// exists yet, is ignored.
				RecordStore.deleteRecordStore("save" + saveSlot);
				Thread.sleep(100L);
			}
			catch(Exception deleteException)
			{
			}
			store = RecordStore.openRecordStore("save" + saveSlot, true);
			for (int index = 0; index < store.getNumRecords(); index++)
			{
				store.deleteRecord(index);
			}

			tick();
			// Field order must match the reads in loadGame; savedInputMode, the mode from before
			// the action started, is written rather than the live mode.
			stream.writeByte(WarGame.mapId);
			stream.writeByte(WarGame.levelIndex);
			stream.writeByte(savedInputMode);
			stream.writeByte(Settings.difficulty);
			stream.writeByte(WarGame.playerCount);
			stream.writeByte(indexOfPlayer(WarGame.localPlayerKey));

			for (int player = 0; player < WarGame.playerCount; player++)
			{
				stream.writeByte(((Byte) WarGame.activePlayers.elementAt(player)).byteValue());
			}

			stream.writeByte(WarGame.neutralPlayer);
			stream.writeShort(WarGame.viewX);
			stream.writeShort(WarGame.viewY);
			stream.writeShort(WarGame.turnNumber);
			writeInts(WarGame.supplies, stream);
			writeShorts(Tech.gold, stream);
			writeInts(WarGame.incomes, stream);
			writeInts(goldIncomes, stream);
			stream.write(Tech.unitOwners);
			stream.write(Tech.improvementOwners);
			stream.write(Rules.skillLevels);
			writeShorts(researchCount, stream);
			writeInts(Tech.researchKind, stream);
			writeShorts(WarGame.researchTarget, stream);
			writeShorts(WarGame.researchPoints, stream);

			for (int col = 0; col < Rules.playerStats[0].length; col++)
			{
				for (int row = 0; row < Rules.playerStats.length; row++)
				{
					stream.writeShort(Rules.playerStats[row][col]);
				}
			}

			writeGrid(Tech.excludedImprovements, stream);
			writeGrid(Tech.excludedUnits, stream);

			// The header bytes are taken and the buffer reset, so the same stream can build the
			// unit record next.
			byte[] headerData = byteStream.toByteArray();
			byteStream.reset();
			tick();

			// One byte per tile, packed column-major for record 2.
			byte[] flagData = new byte[WarGame.tileFlags.length * WarGame.tileFlags[0].length];
			packGridToBytes(WarGame.tileFlags, flagData);

			byte[] buildingData;
			Enumeration unitEnum = WarGame.unitsByOwner.elements();
			while (unitEnum.hasMoreElements())
			{
				Vector unitGroup = (Vector) unitEnum.nextElement();

				// Carried units take their carrier's position, and carriers move to the front
				for (int index = 0; index < unitGroup.size(); index++)
				{
					Unit unit;
					// A unit carrying cargo sets its passengers' x and y to its own and moves to
					// the front of its owner's list. Moving an entry from index to 0 shifts only
					// earlier entries, so the loop still visits each later unit once.
					if ((unit = (Unit) WarGame.objectsById.get(unitGroup.elementAt(index))).cargo != null && unit.cargo.size() > 0)
					{
						for (byte passenger = 0; passenger < unit.cargo.size(); passenger++)
						{
							Unit passengerUnit;
							(passengerUnit = WarGame.getUnit(((Short)unit.cargo.elementAt(passenger)).shortValue())).x = unit.x;
							passengerUnit.y = unit.y;
						}

						unitGroup.removeElementAt(index);
						unitGroup.insertElementAt(new Short(unit.id), 0);
					}
				}

				for (int index = 0; index < unitGroup.size(); index++)
				{
					Unit unit = (Unit) WarGame.objectsById.get(unitGroup.elementAt(index));
					// Written in the order loadGame reads: id, then the constructor's owner, x, y,
					// type, state and home id, then the remaining fields.
					stream.writeShort(unit.id);
					stream.writeByte(unit.owner);
					stream.writeShort(unit.x);
					stream.writeShort(unit.y);
					stream.writeByte(unit.type);
					stream.writeByte(unit.state);
					stream.writeShort(unit.homeId);
					stream.writeByte(unit.seenBy);
					stream.writeShort(unit.targetX);
					stream.writeShort(unit.targetY);
					stream.writeShort(unit.carrierId);
					stream.writeByte(unit.movesLeft);
					stream.writeByte(unit.region);
					stream.writeShort(unit.strength);
					stream.writeByte(unit.kills);
					stream.writeByte(unit.timer);
				}
			}

			// Units are serialized before buildings, but the records are added in the order
			// header, flags, buildings, units, which loadGame relies on.
			byte[] unitData = byteStream.toByteArray();
			byteStream.reset();
			tick();

			Enumeration buildingEnum = WarGame.buildingsByOwner.elements();
			while (buildingEnum.hasMoreElements())
			{
				Vector buildingGroup = (Vector) buildingEnum.nextElement();

				for (int index = 0; index < buildingGroup.size(); index++)
				{
					Building building = (Building) WarGame.objectsById.get(buildingGroup.elementAt(index));
					// The name length takes one byte and is read back as the size of the name
					// array.
					stream.writeByte(building.name.length);

					for (int letter = 0; letter < building.name.length; letter++)
					{
						stream.writeByte(building.name[letter]);
					}

					stream.writeShort(building.id);
					stream.writeByte(building.owner);
					stream.writeShort(building.x);
					stream.writeShort(building.y);
					stream.writeShort(building.population);
					stream.writeByte(building.seenBy);
					stream.writeByte(building.region);
					stream.writeByte(building.queuedType);
					stream.writeShort(building.productionProgress);
					stream.writeShort(building.buildProgress);
					stream.writeByte(building.queuedState);
					stream.writeByte(building.buildX);
					stream.writeByte(building.buildY);
					writeGrid(building.tiles, stream);
					stream.write(building.improvements);
					writeShorts(building.stats, stream);
				}
			}

			buildingData = byteStream.toByteArray();
			tick();

			// Records: 1 header, 2 tile flags, 3 buildings, 4 units
			store.addRecord(headerData, 0, headerData.length);
			store.addRecord(flagData, 0, flagData.length);
			store.addRecord(buildingData, 0, buildingData.length);
			store.addRecord(unitData, 0, unitData.length);
		}
		finally
		{
			store.closeRecordStore();
			// The live input mode is reset to its value from the start of the action.
			WarGame.inputMode = savedInputMode;
			WarGame.dirty = true;
		}

		tick();

		try
		{
			store = RecordStore.openRecordStore("option", false);
			// The summary record holds the map id, then the turn number in little-endian order, as
			// combineBytes reads it; turn 300 is stored as 44 and 1.
			byte[] optionData;
			(optionData = new byte[3])[0] = WarGame.mapId;
			optionData[1] = (byte) WarGame.turnNumber;
			optionData[2] = (byte) (WarGame.turnNumber >> 8);
			// Record saveSlot + 1 must already exist; loadOptions creates it as an empty record.
			store.setRecord(saveSlot + 1, optionData, 0, optionData.length);
		}
		catch(Exception exception)
		{
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception innerClose)
			{
			}
		}

		try
		{
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
		}

		// Tells the menu to reload what it displays.
		Menu.refreshPending = true;
	}

	/**
	 * Writes every option flag as 1 or 0 into record 1. Opening with false means this depends on
	 * loadOptions having created the store, and any failure is ignored.
	 */
	public static final void saveOptions()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("option", false);
			byte[] data = new byte[Settings.optionFlags.length];

			for (byte index = 0; index < data.length; index++)
			{
				data[index] = Settings.optionFlags[index] ? (byte)1 : (byte)0;
			}

			store.setRecord(1, data, 0, data.length);
		}
		catch(Exception exception)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch(Exception innerClose)
			{
			}
		}
	}

	/**
	 * Passes 9 + levelIndex as the third argument, so the same message gets a stage-specific value
	 * there: level 2 gives 11.
	 */
	public static final void showDialog(short message)
	{
		Menu.showMessage((byte) 0, null, (short) (9 + WarGame.levelIndex), null, new short[] {90}, message);
	}
}
