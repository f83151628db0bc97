/**
 * 玩家在游戏中说的话和提示
 */
public class GameText {

	/**
	 * Entry i goes with a stay of i+3 days.
	 */
	public static final String[] illnessTexts = { "感冒发烧，住院3天", "吃坏肚子，住院4天", "摔断了腿，住院5天" };

	public static final String[] accidentTexts = { "闯红灯被抓，坐牢3天", "偷税被查，坐牢4天", "打架闹事，坐牢5天" };

	// 0 至 3 得钱，其余失钱，后面接金额
	public static final String[] bonusTexts = { "捡到钱包，得到", "中了彩票，得到", "股票分红，得到", "获得年终奖，得到", "钱包被偷，损失",
			"违章停车，罚款", "请客吃饭，花费", "看病买药，花费", "投资失败，损失" };

	/**
	 * Entries 0 and 1 go with price cuts of 50 and 100. Entries 2 and 3 go with rises of 60 and
	 * 120.
	 */
	public static final String[] landPriceTexts = { "经济不景气，一处街区地价下跌50", "附近建了垃圾场，一处街区地价下跌100", "新地铁开通，一处街区地价上涨60",
			"商业中心落成，一处街区地价上涨120" };

	public static final String[] noticeTexts = { "这里没有可用的目标", "这是自己的土地", "金钱不足", "不能使用卡片" };

	/**
	 * Arrays of four hold one entry per player and are indexed by player type, 0 to 3.
	 */
	public static final String[] claimTexts = { "这块地归我了！", "这块地归我了！", "这块地归我了！", "这块地归我了！" };

	private static final String[] actions = { "看我的导弹！", "这块地我买下了！", "想走几步就走几步！", "小心脚下的地雷！", "统统拆掉！", "大家一样有钱！",
			"掉头走！", "我就在这里不走了！", "查查你的税！", "再盖一层！" };

	/**
	 * Indexed by player type and then by card index. All four rows share one array.
	 */
	public static final String[][] actionTexts = { actions, actions, actions, actions };

	public static final String[] freePassTexts = { "运气真好，不用付钱", "运气真好，不用付钱", "运气真好，不用付钱", "运气真好，不用付钱" };

	/**
	 * Row 0 is used below 1500 and row 1 at 1500 or more.
	 */
	public static final String[][] payTexts = { { "小钱而已", "小钱而已", "小钱而已", "小钱而已" },
			{ "好贵啊，心疼死了", "好贵啊，心疼死了", "好贵啊，心疼死了", "好贵啊，心疼死了" } };

	public static final String[] daysLeftTexts = { "医院里好无聊", "医院里好无聊", "医院里好无聊", "医院里好无聊" };

	public static final String[] waitTexts = { "在牢里好好反省", "在牢里好好反省", "在牢里好好反省", "在牢里好好反省" };

	public static final String[] mineTexts = { "被地雷炸伤，住院3天", "被地雷炸伤，住院3天", "被地雷炸伤，住院3天", "被地雷炸伤，住院3天" };
}
