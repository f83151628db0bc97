/**
 * 地图上的地产、建筑和地雷
 */
public class Piece extends Soldier {

	public int owner; // 玩家序号加一，0 为无人拥有
	/**
	 * Upgrades raise this up to 4. Rent treats 0 as unbuilt.
	 */
	public int level;
	public int status;
	public int statusTimer;
	public int street;
}
