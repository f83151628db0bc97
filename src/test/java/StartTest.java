import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theMidletGoesFromTheSplashToTheTitleMenu() {
		GameCanvas game = Handset.boot();
		assertEquals("the splash comes first", -1, game.screen);
		Handset.waitFor(() -> game.screen == 0, "the title menu");
		Handset.frames(5);
		assertEquals(0, game.screen);
		assertTrue(game.running);
		assertFalse(Handset.printed(), Handset.printed().contains("Exception"));
		assertFalse(Handset.printed(), Handset.printed().contains("Error"));
	}
}
