/*
 * Boots the game through the Handset helper and checks its screen state, then starts a new game
 * and checks the opening state of all four units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs theMidlet… before thenANew…, because 'M' sorts before 'n'.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void theMidletGoesFromTheSplashToTheTitleMenu() {
		GameCanvas game = Handset.boot();
		assertEquals("the splash comes first", -1, game.screen);
		Handset.waitFor(() -> game.screen == 0, "the title menu");
		// Holding screen 0 over five more frames shows the title menu stays put.
		Handset.frames(5);
		assertEquals(0, game.screen);
		assertTrue(game.running);
		// The captured output doubles as the failure message, so a failure shows the console.
		assertFalse(Handset.printed(), Handset.printed().contains("Exception"));
		assertFalse(Handset.printed(), Handset.printed().contains("Error"));
	}

	@Test
	public void thenANewGameLoadsAndTheChosenCharacterMovesFirstOnDayOne() {
		GameCanvas game = Handset.newGame(2);
		assertEquals(2, game.playerUnit);
		assertEquals(2, game.selectedUnit);
		assertEquals(1, game.dayNumber);
		for (int i = 0; i < 4; i++) {
			assertEquals(50000, game.units[i].money);
			assertEquals(0, game.units[i].stage);
		}
	}
}
