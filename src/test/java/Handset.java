import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the emulator's headless mode with the handset of stubs/, once per test JVM,
 * and drives the running game by its keys. Everything the game prints is kept in {@link #output}.
 */
public class Handset {

	public static final int SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -6, LEFT = -2,
			RIGHT = -5, ZERO = 48;

	private static int startX, startY;

	public static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public static synchronized GameCanvas boot() {
		if (ElfForever.instance == null) {
			System.setOut(new PrintStream(new Tee(System.out), true));
			System.setErr(new PrintStream(new Tee(System.err), true));
			new Thread(() -> Headless.main(new String[] { "--device", "handset/device.xml", "--rms", "memory",
					"--appclassloader", "system", "ElfForever" })).start();
			// GameCanvas is first touched once the MIDlet runs, so that the handset sets up its fonts
			waitFor(() -> ElfForever.instance != null, "the MIDlet");
			waitFor(() -> GameCanvas.instance != null, "the MIDlet to create its canvas");
		}
		return GameCanvas.instance;
	}

	/** Boots and waits for the title menu, with the frames sped up; from the board, the in-game menu. */
	public static GameCanvas title() {
		GameCanvas game = boot();
		GameCanvas.frameDelay = 10;
		if (game.screen == 4) {
			game.phase = 0;
			press(RIGHT_SOFT);
		}
		waitFor(() -> game.screen == 0, "the title menu");
		return game;
	}

	/** A new game from the title menu, or from the character screen, with the given character. */
	public static GameCanvas newGame(int character) {
		GameCanvas game = boot();
		GameCanvas.frameDelay = 10;
		if (game.screen != 7) {
			waitFor(() -> game.screen == 0, "the title menu");
			game.deleteSaveData();
			game.inGame = false;
			game.menuCursor = 0;
			press(SELECT);
			waitFor(() -> game.screen == 7, "the character screen");
		}
		for (int i = 0; i < character; i++) {
			int team = game.curTeam;
			press(RIGHT);
			waitFor(() -> game.curTeam != team, "the next character");
		}
		press(SELECT);
		waitFor(() -> game.screen == 4, "the board");
		return game;
	}

	/**
	 * A game on the board with the person as player 0, paused so that only the test moves the
	 * players: every player back at the start with 50000 and one of each card, every lot free, day 1.
	 */
	public static GameCanvas board() {
		GameCanvas game = GameCanvas.instance;
		if (game == null || game.screen != 4) {
			game = newGame(0);
			startX = game.units[0].x;
			startY = game.units[0].y;
		}
		game.paused = true;
		frames(2);
		game.messageLines = null;
		game.phase = 0;
		game.selectedUnit = game.playerUnit;
		game.dayNumber = 1;
		for (int i = 0; i < game.units.length; i++) {
			Unit u = game.units[i];
			u.x = startX;
			u.y = startY;
			u.stage = 0;
			u.moveState = 0;
			u.stepCount = 0;
			u.tickCount = 0;
			u.money = 50000;
			u.message = null;
			u.caption = null;
			u.selectedItem = -1;
			for (int j = 0; j < u.cardCounts.length; j++) {
				u.cardCounts[j] = 1;
			}
		}
		for (int i = 0; i < game.pieces.length; i++) {
			game.pieces[i].owner = 0;
			game.pieces[i].level = 0;
		}
		for (int i = 0; i < game.prices.length; i++) {
			game.prices[i] = 1000;
		}
		return game;
	}

	/** The n-th lot of a street, in the order the board lists them. */
	public static Piece lot(int street, int n) {
		for (Piece p : GameCanvas.instance.pieces) {
			if (p.type == 2 && p.street == street && n-- == 0) {
				return p;
			}
		}
		throw new AssertionError("no lot " + n + " on street " + street);
	}

	/** Puts a player on the road cell below a lot of the top row, where findStreetFor sells it. */
	public static void standBeside(Unit u, Piece lot) {
		u.x = lot.x + 16;
		u.y = lot.y + 8;
	}

	/** Holds a key for two frames, as a player's press is seen by the game loop. */
	public static void press(int keyCode) {
		GameCanvas game = GameCanvas.instance;
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(1);
	}

	public static void frames(int n) {
		GameCanvas game = GameCanvas.instance;
		int end = game.frameCounter + n;
		waitFor(() -> game.frameCounter >= end, n + " frames");
	}

	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static String printed() {
		synchronized (output) {
			return new String(output.toByteArray());
		}
	}

	private static class Tee extends OutputStream {
		private final OutputStream out;

		Tee(OutputStream out) {
			this.out = out;
		}

		public void write(int b) {
			synchronized (output) {
				output.write(b);
			}
			try {
				out.write(b);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
