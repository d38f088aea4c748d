import java.util.Vector;

/** One unit on the map; cargo holds Short ids for carrier types, else null. */
public final class Unit {
  public short id, x, y, homeId, targetX = -1, targetY = -1, carrierId;
  public byte owner, type, state, seenBy, movesLeft, region, kills, timer, strength;
  public Vector cargo;

  public Unit(byte owner, short x, short y, byte type, byte state, short homeId) {
    this.owner = owner;
    this.x = x;
    this.y = y;
    this.type = type;
    this.state = state;
    this.homeId = homeId;
    strength = Rules.unitTypes[type][6];
    if (Rules.unitTypes[type][4] != 0) {
      cargo = new Vector();
    }
  }
}
