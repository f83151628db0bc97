/**
 * 地图上所有对象（地产、建筑、地雷、玩家）的基类
 */
public class Soldier {

	public int id;
	public int x;
	public int y;
	public int type; // 0 空闲, 2 地产, 3 建筑, 4 地雷
	public int subtype;
	public int facing;
}
