/*
 * Checks every card of the card menu against the live game, which Handset.board pauses and resets
 * before each test: every player has 50000 and one of each card, every lot is free and every price
 * is 1000. The first test sends real key presses to the running loop. The other tests keep the
 * game paused, set the key flags on game themselves and call updateState once per frame. use and
 * target play the part of 5 in the card menu (stage 8) and in the target menu (stage 11). Results
 * are read from stages, messages, money, card counts and the owners and levels of lots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CardTest {

	private GameCanvas game;
	private Unit person;

	@Before
	public void setUp() {
		game = Handset.board();
		person = game.units[0];
	}

	@Test
	public void zeroOpensTheCardMenuTheArrowsChooseFiveUsesAndZeroLeaves() {
		// Unpaused so that the emulator's game loop handles the presses; waitFor polls that
		// thread's fields rather than stepping it.
		game.paused = false;
		Handset.press(Handset.ZERO);
		Handset.waitFor(() -> person.stage == 8, "the card menu");
		Handset.press(Handset.ZERO);
		Handset.frames(3);
		assertEquals("0 leaves the menu", 0, person.stage);

		int facing = person.facing;
		// Six presses of RIGHT must leave the cursor on card 6, which turns the player round:
		// facing ^ 1 flips the lowest bit.
		Handset.press(Handset.ZERO);
		for (int i = 0; i < 6; i++) {
			Handset.press(Handset.RIGHT);
		}
		assertEquals(6, person.selectedItem);
		Handset.press(Handset.SELECT);
		Handset.waitFor(() -> person.cardCounts[6] == 0, "the card to be used");
		assertEquals(facing ^ 1, person.facing);
		assertEquals(0, person.stage);
	}

	/** As 5 in the card menu on the given card. */
	private void use(Unit u, int card) {
		// Clearing the message lets a test tell a notice raised by this use from an older one;
		// with the game paused, the single updateState is the only frame that acts on the key.
		u.message = null;
		u.stage = 8;
		u.selectedItem = card;
		game.selectKey = true;
		u.updateState();
	}

	/** As 5 in the target menu, after moving right the given number of times. */
	private void target(Unit u, int rights) {
		// A card that needs a target must have switched the player to stage 11; each frame with
		// rightKey set moves the choice on by one before 5 confirms it.
		assertEquals(11, u.stage);
		for (int i = 0; i < rights; i++) {
			game.rightKey = true;
			u.updateState();
		}
		game.selectKey = true;
		u.updateState();
	}

	private void showOnScreen(Piece lot) {
		// Sets the map offset so that lot.x + offsetX is half the screen width (and likewise for
		// y), putting the lot in view where the missile looks for targets.
		game.map.offsetX = game.screenWidth / 2 - lot.x;
		game.map.offsetY = game.screenHeight / 2 - lot.y;
	}

	@Test
	public void theMissileTakesALevelFromAChosenLotInView() {
		Piece a = Handset.lot(1, 0);
		a.owner = 2;
		a.level = 2;
		showOnScreen(a);
		use(person, 2);
		target(person, 0);
		use(person, 0);
		// Lot a, owned by player 2 and at level 2, is the only candidate, because board freed
		// every other lot.
		assertEquals("only the built lot of another in view", 1, person.candidateCount);
		target(person, 0);
		assertEquals(14, person.stage);
		// Stage 14 is the confirmation; select stays held while the missile plays out, and the
		// bound of 40 frames ends the loop even if stage 0 never comes.
		game.selectKey = true;
		for (int i = 0; i < 40 && person.stage != 0; i++) {
			person.updateState();
		}
		assertEquals(1, a.level);
		assertEquals(0, person.cardCounts[0]);
	}

	@Test
	public void purchaseDiceStayTurnBuildAndDemolishActOnTheLotBesideOrThePlayer() {
		Piece a = Handset.lot(1, 0);
		Piece b = Handset.lot(1, 1);
		Piece c = Handset.lot(1, 2);
		b.owner = 3;
		b.level = 1;
		Handset.standBeside(person, b);
		// Owner 1 is the person (units[0]); the forced purchase takes the lot from owner 3 for
		// 1000, the street price set by board.
		use(person, 1);
		assertEquals(1, b.owner);
		assertEquals(50000 - 1000, person.money);

		use(person, 9);
		assertEquals(2, b.level);

		a.level = 1;
		c.level = 3;
		int street = b.street;
		// Card 4 clears the levels of all three lots, sets the street of only the lot beside (b)
		// to 0, and leaves a on its street.
		use(person, 4);
		assertEquals(0, a.level + b.level + c.level);
		assertEquals(0, b.street);
		assertEquals(street, a.street);

		int facing = person.facing;
		use(person, 6);
		assertEquals(facing ^ 1, person.facing);

		Handset.standBeside(person, c);
		// One more frame after card 7 moves to stage 14, which asks about the lot beside, with
		// stage 5 queued for after the answer.
		use(person, 7);
		person.updateState();
		assertEquals("stay asks about the lot beside", 14, person.stage);
		assertEquals(5, person.nextStage);

		use(person, 2);
		// Card 2 with two moves right gives 3 steps, one more than the number of moves, and starts
		// the walk in stage 7.
		target(person, 2);
		assertEquals(3, person.moveSteps);
		assertEquals(7, person.stage);
		// This test played cards 1, 9, 4, 6, 7 and 2, so only 3, 5 and 8 are still held.
		for (int card = 1; card <= 9; card++) {
			assertEquals(card == 3 || card == 5 || card == 8 ? 1 : 0, person.cardCounts[card]);
		}
	}

	@Test
	public void aMineBlowsWhoeverLandsOnItToHospital() {
		use(person, 3);
		assertEquals(0, person.cardCounts[3]);
		// Card 3 lays a piece of type 4; the loop keeps the last such piece on the board.
		Piece mine = null;
		for (Piece p : game.pieces) {
			if (p.type == 4) {
				mine = p;
			}
		}
		Unit other = game.units[1];
		// The other player is put 2 pixels below the mine in stage 4 with moveSteps 0 and is given
		// the turn, so the unpaused loop handles its arrival on the mine.
		other.x = mine.x;
		other.y = mine.y + 2;
		other.stage = 4;
		other.moveSteps = 0;
		game.selectedUnit = 1;
		game.paused = false;
		Handset.waitFor(() -> other.stage == 9, "the explosion");
		// The mine is used up (type 0) and sends the player to stage 9 for 3 days.
		assertEquals(0, mine.type);
		assertEquals(3, other.stepCount);
		assertEquals(GameText.mineTexts[1], other.caption);
	}

	@Test
	public void wealthAndTaxCardsTakeTheNextPlayerFirstAndTheArrowsChooseAnother() {
		// For t = 3 the next player wraps round to units[0]; with no moves right, card 5 targets
		// the next player and leaves both at 900.
		for (int t = 0; t < 4; t++) {
			Unit u = game.units[t];
			Unit next = game.units[(t + 1) % 4];
			u.money = 100;
			next.money = 900;
			use(u, 5);
			target(u, 0);
			assertEquals(900, u.money);
			assertEquals(900, next.money);
		}
		Unit third = game.units[2];
		third.money = 50000;
		Handset.lot(1, 0).owner = 3;
		Handset.lot(1, 0).level = 2;
		Handset.lot(2, 0).owner = 3;
		Handset.lot(2, 0).level = 3;
		// One move right passes units[1] and picks units[2] (owner 3, holding both built lots);
		// 500 is taken and named in the message.
		use(person, 8);
		target(person, 1);
		assertEquals(50000 - 500, third.money);
		assertTrue(person.message, person.message.indexOf("500") > 0);
	}

	@Test
	public void theCheckedMistakesSaySoAndChangeNothing() {
		// Lot a is owned by another player but unbuilt, so the missile has no target and stage 14
		// shows noticeTexts[0].
		Piece a = Handset.lot(1, 0);
		a.owner = 2;
		use(person, 0);
		assertEquals("no built lot in view", GameText.noticeTexts[0], person.message);
		assertEquals(14, person.stage);

		use(person, 1);
		assertEquals("no lot beside", GameText.noticeTexts[0], person.message);
		// Beside a with 500 against a price of 1000, buying gives noticeTexts[2]; once a is the
		// person's own, noticeTexts[1]; at level 4, card 9 gives noticeTexts[3].
		Handset.standBeside(person, a);
		person.money = 500;
		use(person, 1);
		assertEquals(GameText.noticeTexts[2], person.message);
		a.owner = 1;
		use(person, 1);
		assertEquals(GameText.noticeTexts[1], person.message);
		a.level = 4;
		use(person, 9);
		assertEquals(GameText.noticeTexts[3], person.message);
		assertEquals(4, a.level);
		assertEquals(1, a.owner);
		assertEquals(500, person.money);
		// A refused card is not spent, so every count is still 1; the counts are then zeroed for
		// the next check.
		for (int card = 0; card < 10; card++) {
			assertEquals("card " + card, 1, person.cardCounts[card]);
			person.cardCounts[card] = 0;
		}

		person.stage = 0;
		person.message = null;
		// Pressing 0 with no card held raises noticeTexts[3] and stage 14 instead of opening the
		// menu.
		game.zeroKey = true;
		person.updateState();
		assertEquals("no card held", GameText.noticeTexts[3], person.message);
		assertEquals(14, person.stage);
	}
}
