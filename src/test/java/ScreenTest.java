/*
 * Tests the settings, help and status screens, the day-10 payment prompt, the monthly ranking, and
 * what happens when the game is hidden. Menu entries are reached through SaveTest.menu. While a
 * game is in progress (inGame) the settings and help entries sit two places later, at 5 and 4
 * instead of 3 and 2. Music is checked through the static GameCanvas.musicPlayer, which is null
 * while the music is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScreenTest {

	@Test
	public void theSettingsSwitchTheMusicOffAndOn() {
		GameCanvas game = Handset.title();
		assertTrue("the music starts after the splash", game.musicOn);
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
		// Settings is screen 1; each RIGHT_SOFT toggles the music, dropping the player or starting
		// a new one, and LEFT_SOFT goes back.
		SaveTest.menu(game, game.inGame ? 5 : 3);
		assertEquals(1, game.screen);
		Handset.press(Handset.RIGHT_SOFT);
		assertFalse(game.musicOn);
		assertNull(GameCanvas.musicPlayer);
		Handset.press(Handset.RIGHT_SOFT);
		assertTrue(game.musicOn);
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
		Handset.press(Handset.LEFT_SOFT);
		assertEquals(0, game.screen);
	}

	@Test
	public void theHelpScrollsWithinItsText() {
		GameCanvas game = Handset.title();
		SaveTest.menu(game, game.inGame ? 4 : 2);
		assertEquals(2, game.screen);
		// The help text is wrapped at the screen width less 20, and scrolling stops where its last
		// line meets the bottom. The visible height is screenHeight - (4 + 2h), and the limit is
		// clamped at 0 for short text. Example: 20 lines, h = 16, height 320 gives 320 - 284 = 36.
		int lines = GameCanvas.wrapText("按数字５或者中键确认买地或是使用道具。使用道具时按左、右或者数字４、６来切换所选择的对象。游戏中，按右键切换小地图的位置与大小按0键进入道具卡片的，左键返回选单",
				game.screenWidth - 20).length;
		int h = GameCanvas.defaultFont.getHeight();
		int bottom = Math.max(0, lines * h - (game.screenHeight - (4 + h * 2)));
		// The key is held for lines*h/4 + 5 frames, longer than the scroll needs, so the offset
		// must stop at the limit rather than pass it.
		game.keyPressed(Handset.DOWN);
		Handset.frames(lines * h / 4 + 5);
		game.keyReleased(Handset.DOWN);
		assertEquals(bottom, game.scrollOffset);
		game.keyPressed(Handset.UP);
		Handset.frames(lines * h / 4 + 5);
		game.keyReleased(Handset.UP);
		assertEquals(0, game.scrollOffset);
		Handset.press(Handset.LEFT_SOFT);
		assertEquals(0, game.screen);
	}

	@Test
	public void theStatusScreenSwitchesPlayersAndACardPurchaseByPhoneAnswersUnpaid() {
		GameCanvas game = Handset.board();
		game.paused = false;
		// LEFT_SOFT opens the status screen (phase 1), and the arrows switch players. Two
		// RIGHT_SOFT presses reach a purchase of card 1 that asks for confirmation. Declining it
		// with RIGHT_SOFT leaves the count at 1.
		Handset.press(Handset.LEFT_SOFT);
		assertEquals(1, game.phase);
		Handset.press(Handset.RIGHT);
		Handset.press(Handset.RIGHT);
		Handset.press(Handset.LEFT);
		Handset.press(Handset.RIGHT_SOFT);
		Handset.press(Handset.RIGHT);
		Handset.press(Handset.RIGHT_SOFT);
		assertTrue("asks to buy 强购卡 × 2", game.confirmShown);
		Handset.press(Handset.RIGHT_SOFT);
		assertFalse(game.confirmShown);
		assertEquals(1, game.units[0].cardCounts[1]);
		Handset.press(Handset.LEFT_SOFT);
		assertEquals(0, game.phase);
		assertEquals(4, game.screen);
	}

	@Test
	public void onDayTenThePaymentPromptGoesBackToTheMenuWhenUnpaid() throws Exception {
		GameCanvas game = Handset.board();
		game.paused = false;
		// Reaching day 10 shows the payment prompt (phase 3). Leaving it unpaid ends the game back
		// at the menu with no purchase counted and no record store named for payment.
		game.dayNumber = 10;
		Handset.waitFor(() -> game.phase == 3, "the payment prompt");
		Handset.press(Handset.RIGHT_SOFT);
		assertEquals(0, game.screen);
		assertFalse(game.inGame);
		assertEquals(0, GameCanvas.purchaseCount0);
		String[] stores = RecordStore.listRecordStores();
		assertFalse("no purchase is recorded", stores != null && String.join(",", stores).contains("pay"));
	}

	@Test
	public void theMonthRankingPaysTheRichestAndTheBiggestOwner() {
		GameCanvas game = Handset.board();
		// units[1] is the richest, and units[2] (owner 3) holds the only built lots. Each select
		// pays one winner 5000: units[1] 4000 to 9000, then units[2] 3000 to 8000. units[0] owns
		// only an unbuilt lot and gets nothing.
		int[] money = { 1000, 4000, 3000, 2000 };
		for (int i = 0; i < 4; i++) {
			game.units[i].money = money[i];
		}
		Handset.lot(1, 0).owner = 3;
		Handset.lot(1, 0).level = 1;
		Handset.lot(1, 1).owner = 3;
		Handset.lot(1, 1).level = 1;
		Handset.lot(2, 0).owner = 1;
		game.dayNumber = 30;
		game.paused = false;
		Handset.waitFor(() -> game.phase == 2, "the ranking");
		Handset.frames(40);
		assertEquals(4000, game.units[1].money);
		Handset.press(Handset.SELECT);
		assertEquals(9000, game.units[1].money);
		Handset.frames(40);
		Handset.press(Handset.SELECT);
		assertEquals(0, game.phase);
		assertEquals(8000, game.units[2].money);
		assertEquals(1000, game.units[0].money);
		assertEquals("the month", 1, game.stage);

		// Day 31 has to be seen for a frame before day 60 brings the second ranking. units[2] is
		// again the first owner, 8000 + 5000 = 13000.
		game.dayNumber = 31;
		Handset.frames(2);
		game.dayNumber = 60;
		Handset.waitFor(() -> game.phase == 2, "the second ranking");
		Handset.frames(40);
		Handset.press(Handset.SELECT);
		Handset.frames(40);
		Handset.press(Handset.SELECT);
		assertEquals("the same lots rank their owner first again", 13000, game.units[2].money);
		assertEquals(1000, game.units[0].money);
	}

	@Test
	public void whenTheHandsetHidesTheGameItPausesAndTheMusicStopsThenBothGoOn() {
		GameCanvas game = Handset.board();
		game.paused = false;
		Display display = Display.getDisplay(ElfForever.instance);
		// Showing another screen makes hideNotify pause the game and stop the music; showing the
		// canvas again lets both go on.
		display.setCurrent(new Form("来电"));
		Handset.waitFor(() -> game.paused && GameCanvas.musicPlayer == null, "hideNotify to pause and stop the music");
		display.setCurrent(game);
		Handset.waitFor(() -> !game.paused && GameCanvas.musicPlayer != null, "showNotify to go on");
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
	}
}
