import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting ends the MIDlet, so it has a test JVM of its own. */
public class QuitTest {

	@Test
	public void quittingFromPlayWithASaveWritesItAndEndsTheGame() {
		GameCanvas game = Handset.board();
		game.dayNumber = 6;
		assertFalse(game.hasSaveData());
		SaveTest.menu(game, 7);
		Handset.waitFor(() -> game.screen == 12, "在退出前要存档吗？");
		game.keyPressed(Handset.RIGHT_SOFT); // 存档并退出: no frame follows
		Handset.waitFor(() -> !game.running, "the game to end");
		assertTrue(game.hasSaveData());
		game.dayNumber = 1;
		game.loadGame();
		assertEquals(6, game.dayNumber);
	}
}
