/*
 * Tests buying, upgrading, rent, bankruptcy, hospital and jail, turn order and winning on a board
 * reset by Handset.board before each test. The first test unpauses the loop and presses real keys.
 * The others keep the game paused and step players by hand with the key flags set on game. The
 * person, units[0], is stepped with updateState and the computer players with updateStateLite.
 * land places a player beside a lot in stage 14 with stage 5 queued, so each test checks what
 * landing did to owners, levels and money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	private GameCanvas game;
	private Unit person;
	private Unit other;

	@Before
	public void setUp() {
		game = Handset.board();
		person = game.units[0];
		other = game.units[1];
	}

	@Test
	public void aWholeTurnFromFiveToTheNextPlayer() {
		int x = person.x;
		int y = person.y;
		// The turn is driven end to end; pressing 5 only while selectedUnit is 0 answers each
		// question the landing raises, and stops once the turn has passed.
		game.paused = false;
		Handset.press(Handset.SELECT);
		Handset.waitFor(() -> person.stage == 7, "the dice");
		assertTrue(person.moveSteps >= 1 && person.moveSteps <= 6);
		// 5 answers whatever the landing asks, until the turn passes
		Handset.waitFor(() -> {
			if (game.selectedUnit == 0) {
				Handset.press(Handset.SELECT);
			}
			return game.selectedUnit != 0;
		}, "the next player's turn");
		assertEquals(1, game.selectedUnit);
		assertTrue(person.x != x || person.y != y);
		// The day grows only when the turn comes back round to the person, so it is still 1.
		assertEquals(1, game.dayNumber);
	}

	/** Stage 14 asks about the lot beside the player, 5 answers, stage 5 does it. */
	private void land(Unit u, Piece lot, boolean yes) {
		Handset.standBeside(u, lot);
		// The first step shows the question with confirmChoice set, left switches to no, and
		// select answers. The answer moves to stage 5, or straight on, so the extra step runs only
		// when stage 5 was reached.
		u.stage = 14;
		u.nextStage = 5;
		u.confirmChoice = true;
		step(u);
		if (!yes) {
			game.leftKey = true;
			step(u);
		}
		game.selectKey = true;
		step(u);
		if (u.stage == 5) {
			step(u);
		}
	}

	private void step(Unit u) {
		if (u == person) {
			u.updateState();
		} else {
			u.updateStateLite();
		}
	}

	@Test
	public void buyingAndUpgradingCostByTheStreetPriceAndNeedMoreMoneyThanThat() {
		Piece a = Handset.lot(1, 0);
		// Buying the free lot costs 750 and upgrading it 1250 (the message names the sum); either
		// way the player ends in stage 6.
		land(person, a, true);
		assertEquals(1, a.owner);
		assertEquals(50000 - 750, person.money);
		assertEquals(6, person.stage);

		land(person, a, true);
		assertTrue(person.message, person.message.indexOf("1250") > 0);
		assertEquals(1, a.level);
		assertEquals(50000 - 750 - 1250, person.money);

		Piece b = Handset.lot(1, 1);
		land(person, b, false);
		assertEquals("no keeps the money", 0, b.owner);
		assertEquals(50000 - 2000, person.money);

		// Money exactly equal to the 750 price is refused with the not-enough-money message, and
		// nothing changes hands.
		person.money = 750;
		land(person, b, true);
		assertTrue(person.message, person.message.endsWith("金钱不足"));
		assertEquals(0, b.owner);
		assertEquals(750, person.money);
		assertEquals(6, person.stage);

		// a computer player buys with 5 alone
		land(other, b, true);
		assertEquals(2, b.owner);
		assertEquals(50000 - 750, other.money);
	}

	@Test
	public void rentSumsTheOwnersBuiltLotsOfTheStreetAndIsFreeWhileTheOwnerIsAway() {
		Piece a = Handset.lot(1, 0);
		Piece b = Handset.lot(1, 1);
		Piece c = Handset.lot(1, 2);
		// Owner 2 is units[1]. Landing on a charges 2500 for the built lots a and b of that
		// street, and the unbuilt c charges 500. 50000 - 2500 - 500 = 47000.
		a.owner = b.owner = c.owner = 2;
		a.level = 1;
		b.level = 2;
		land(person, a, true);
		assertEquals(50000 - 2500, person.money);
		assertEquals(50000 + 2500, other.money);

		land(person, c, true);
		assertEquals("an unbuilt lot asks half the price", 50000 - 3000, person.money);

		// While the owner is in stage 9 or 10, passing is free and the rent stays unpaid.
		for (int away = 9; away <= 10; away++) {
			other.stage = away;
			land(person, b, true);
			assertTrue(person.message, person.message.endsWith("免费通过"));
			assertEquals(50000 - 3000, person.money);
			assertEquals(6, person.stage);
		}
	}

	@Test
	public void aPlayerWhoseMoneyFallsToZeroIsBankruptAndItsLotsAreFreed() {
		Piece a = Handset.lot(1, 0);
		Piece b = Handset.lot(1, 1);
		a.owner = 2;
		b.owner = 1;
		b.level = 2;
		// Rent of 500 on the unbuilt lot a takes all of the person's money, giving stage 3
		// (bankrupt). Its lot b loses its owner but keeps level 2.
		person.money = 500;
		land(person, a, true);
		assertEquals(0, person.money);
		assertEquals(3, person.stage);
		assertEquals(50500, other.money);
		assertEquals(0, b.owner);
		assertEquals(2, b.level);
		// the freed house is drawn with its former owner's sprites, beside the bankrupt player
		game.paused = false;
		Handset.frames(5);
		assertEquals(3, person.stage);
	}

	@Test
	public void hospitalAndJailCountTheDaysOnTheirTurnsThenLetOutAtTheirExits() {
		// Each pair is a stage (9 hospital, 10 jail) and the terrain code of the cell it lets out
		// on.
		int[][] stays = { { 9, 9 }, { 10, 7 } };
		for (int[] stay : stays) {
			person.stage = stay[0];
			person.stepCount = 2;
			for (int day = 2; day > 0; day--) {
				game.selectedUnit = 0;
				// The first step shows the days left, and the second counts one off stepCount and
				// passes the turn to units[1].
				person.updateState();
				assertTrue(person.caption, person.caption.startsWith("还剩" + day + "天"));
				person.updateState();
				assertEquals(day - 1, person.stepCount);
				assertEquals("a day away passes the turn", 1, game.selectedUnit);
			}
			game.selectedUnit = 0;
			person.updateState();
			assertEquals(0, person.stage);
			// Pixel position to map cell: x = 32, y = 16 gives x/16 = 2 and y/8 = 2, so row
			// (2+2)>>1 = 2 and column (2-2)>>1 = 0.
			int row = (person.x / 16 + person.y / 8) >> 1;
			int column = (person.y / 8 - person.x / 16) >> 1;
			assertEquals(stay[1], game.map.terrain[row][column]);
		}
	}

	@Test
	public void theTurnSkipsBankruptPlayersAndTheDayGrowsWhenItComesBackToThePerson() {
		// With units[2] bankrupt, ending turns passes the turn from 0 to 1 and then to 3; only the
		// return to 0 raises the day to 2.
		game.units[2].stage = 3;
		person.stage = 6;
		person.updateState();
		assertEquals(1, game.selectedUnit);
		other.stage = 6;
		other.updateStateLite();
		assertEquals(3, game.selectedUnit);
		assertEquals(1, game.dayNumber);
		game.units[3].stage = 6;
		game.units[3].updateStateLite();
		assertEquals(0, game.selectedUnit);
		assertEquals(2, game.dayNumber);
	}

	@Test
	public void thePersonWinsWhenTheOtherThreeAreBankrupt() {
		// Two bankrupt players leave the person in stage 0; stage 2, the win, comes only once all
		// three others are bankrupt.
		game.units[1].stage = 3;
		game.units[2].stage = 3;
		person.updateState();
		assertEquals("two out: play goes on", 0, person.stage);
		game.units[3].stage = 3;
		person.updateState();
		assertEquals(2, person.stage);
	}
}
