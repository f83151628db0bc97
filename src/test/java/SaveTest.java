/*
 * Tests saving, continuing and starting a new game through the in-game menu with real key presses
 * on the running loop. After each confirm the test waits for the dialog's screen number: 10 to
 * save, 9 to continue, 11 to warn before a new game. Each wait is described by the dialog's
 * question. Handset.board resets players and lots but not the record store, so tests that need a
 * save to exist or not first call saveGame or deleteSaveData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {

	private GameCanvas game;

	@Before
	public void setUp() {
		game = Handset.board();
	}

	/** From the board, the right soft key opens the in-game menu; the arrows reach the entry. */
	static void menu(GameCanvas game, int entry) {
		// RIGHT_SOFT opens the menu only from the board (screen 4); from screen 0 the cursor is
		// moved as it stands.
		if (game.screen == 4) {
			Handset.press(Handset.RIGHT_SOFT);
			Handset.waitFor(() -> game.screen == 0, "the in-game menu");
		}
		while (game.menuCursor != entry) {
			Handset.press(Handset.RIGHT);
		}
		Handset.press(Handset.SELECT);
	}

	@Test
	public void savingThenContinuingGivesBackThePlayersAndTheLots() {
		Unit person = game.units[0];
		Handset.standBeside(person, Handset.lot(1, 1));
		person.money = 12345;
		person.cardCounts[4] = 3;
		// The saved state includes a player jailed with 2 days left and a lot owned by player 3 at
		// level 2, to check that stages and lots come back as well as money.
		game.units[2].stage = 10;
		game.units[2].stepCount = 2;
		Handset.lot(1, 1).owner = 3;
		Handset.lot(1, 1).level = 2;
		game.dayNumber = 7;
		int x = person.x;
		int y = person.y;

		menu(game, 2);
		Handset.waitFor(() -> game.screen == 10, "要存储进度吗？");
		Handset.press(Handset.RIGHT_SOFT);
		Handset.waitFor(() -> game.screen == 0, "the menu");
		assertTrue(game.hasSaveData());

		// Changed after saving, so the asserts show the values were restored from the save.
		game.units[0].money = 1;
		game.dayNumber = 2;
		menu(game, 3);
		Handset.waitFor(() -> game.screen == 9, "要继续上一次的游戏吗？");
		Handset.press(Handset.RIGHT_SOFT);
		Handset.waitFor(() -> game.screen == 4, "the board, without the character screen");
		person = game.units[0];
		assertEquals(12345, person.money);
		assertEquals(x, person.x);
		assertEquals(y, person.y);
		assertArrayEquals(new int[] { 1, 1, 1, 1, 3, 1, 1, 1, 1, 1 }, person.cardCounts);
		assertEquals(10, game.units[2].stage);
		assertEquals(3, Handset.lot(1, 1).owner);
		assertEquals(2, Handset.lot(1, 1).level);
		assertEquals(7, game.dayNumber);
	}

	@Test
	public void aGameSavedBetweenTwoTilesFinishesTheStepOnTheRoad() {
		Unit person = game.units[0];
		// Walks 3 steps and waits until a step has begun at least 8 pixels short of its target.
		// Pausing then, and waiting 2 frames, saves the player between two tiles with targetX and
		// targetY recorded.
		person.stage = 4;
		person.moveSteps = 3;
		game.paused = false;
		Handset.waitFor(() -> person.moveState == 1 && Math.abs(person.targetX - person.x) >= 8, "a step begun");
		game.paused = true;
		Handset.frames(2);
		int x = person.targetX;
		int y = person.targetY;
		assertTrue("saved between two tiles", person.moveState == 1 && person.x != x);

		menu(game, 2);
		Handset.waitFor(() -> game.screen == 10, "要存储进度吗？");
		Handset.press(Handset.RIGHT_SOFT);
		Handset.waitFor(() -> game.screen == 0, "the menu");
		menu(game, 3);
		Handset.waitFor(() -> game.screen == 9, "要继续上一次的游戏吗？");
		Handset.press(Handset.RIGHT_SOFT);
		Handset.waitFor(() -> game.screen == 4, "the board");
		Unit walker = game.units[0];
		game.paused = false;
		// After continuing, the walk must end on the recorded target, a road cell (terrain above
		// 0).
		Handset.waitFor(() -> walker.x == x && walker.y == y, "the step ended where it was heading");
		assertTrue("a road cell", game.map.terrain[(x / 16 + y / 8) >> 1][(y / 8 - x / 16) >> 1] > 0);
	}

	@Test
	public void aNewGameOverASaveWarnsThenDeletesItAndAsksForTheCharacter() {
		game.saveGame();
		menu(game, 0);
		Handset.waitFor(() -> game.screen == 11, "新游戏将会删除您原先的纪录");
		// LEFT_SOFT on the warning goes back and keeps the save.
		Handset.press(Handset.LEFT_SOFT);
		Handset.waitFor(() -> game.screen == 0, "返回");
		assertTrue(game.hasSaveData());

		game.dayNumber = 5;
		// The cursor is still on entry 0, so select brings the warning back; RIGHT_SOFT then
		// deletes the save, resets the day to 1 and opens the character screen, which must stay
		// there for 60 frames.
		Handset.press(Handset.SELECT);
		Handset.waitFor(() -> game.screen == 11, "the warning again");
		Handset.press(Handset.RIGHT_SOFT);
		Handset.waitFor(() -> game.screen == 7, "the character screen");
		Handset.frames(60);
		assertEquals("the character screen waits for a choice", 7, game.screen);
		assertFalse(game.hasSaveData());
		assertEquals(1, game.dayNumber);
	}

	@Test
	public void continuingWithoutASaveSaysSoAndGoesBack() {
		game.deleteSaveData();
		int money = game.units[0].money;
		// With no save, the continue dialog says so, and going back leaves the players untouched.
		menu(game, 3);
		Handset.waitFor(() -> game.screen == 9, "无存档");
		Handset.press(Handset.LEFT_SOFT);
		Handset.waitFor(() -> game.screen == 0, "返回");
		assertEquals(money, game.units[0].money);
	}
}
