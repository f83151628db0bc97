/*
 * Runs a turn-based property board game on a full-screen canvas with its own thread. Each pass of
 * run() increments frameCounter, calls updateCurrent() to advance the logic for the current screen
 * code, requests a repaint, and waits until paint() raises frameReady before padding the frame to
 * frameDelay. updateCurrent and paint dispatch on the same screen value, so each screen is a pair
 * of update and draw methods sharing fields. keyPressed and keyReleased only set boolean flags,
 * which the update methods read and usually clear. The board (map, pieces, units) is built by
 * startNewGame or initGameObjects, saved to record store "PHENY", and images load group by group
 * behind the loading screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The constructor starts a thread that calls run(), so each instance has its own game loop;
 * getInstance keeps one shared instance. Unit objects receive this canvas in their constructor.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * One purchase counter per selectable character 0..3. The constructor reads each from record 1
	 * of store "pay0".."pay3" and falls back to 0 when that read throws. updatePurchase increments
	 * the counter for playerUnit and rewrites its store. updateMapScreen compares the counters
	 * with dayNumber and stage to decide when to enter phase 3.
	 */
	public static byte purchaseCount0;
	public static byte purchaseCount1;
	public static byte purchaseCount2;
	public static byte purchaseCount3;
	/**
	 * Value 1 selects the key-code table in keyPressed/keyReleased that uses ±20..22 for the soft
	 * keys; any other value selects the -5/-6/-7 table. The draw methods swap the left and right
	 * soft-key labels on the same value, so the labels stay over the matching keys.
	 */
	public static int softKeyLayout;
	/**
	 * Id of the save record in "PHENY". saveGame sets it from addRecord, and loadGame sets it to
	 * getNextRecordID() minus one. saveGame reuses it in setRecord when the store still holds a
	 * record.
	 */
	private static int recordId = 0;

	public static GameCanvas instance;

	/**
	 * Round counter for the payment and ranking cycle. updatePurchase and the last ranking page
	 * each add one to it. drawSettlement picks its text by stage 0 versus later, and
	 * updateMapScreen only prompts for payment at stage 0, 2, 4 or 6. It is written to the save
	 * and read back from it.
	 */
	public int stage = 0;

	public static Player musicPlayer;

	private Thread gameThread;
	/**
	 * updateLoading replaces the map at step 0 with a fresh GameMap and tileset. Its
	 * offsetX/offsetY act as the camera, and every object draw adds them to world coordinates.
	 */
	public GameMap map;
	/**
	 * Pool of 100 board objects. A slot with type 0 is free and allocPiece hands it out; type 2 is
	 * a house lot, type 3 a building, and type 4 is drawn with the dilei image. Ids run 1..100,
	 * and pieceAt maps id n to index n-1.
	 */
	public Piece[] pieces;
	/**
	 * The four players, one per character index. Their ids follow directly after the pieces
	 * (101..104 with 100 pieces), and drawObjects turns a drawOrder id back into units[id -
	 * firstUnitId].
	 */
	public Unit[] units;
	public Random random;
	/**
	 * keyPressed sets each of these flags and keyReleased clears it. Most update methods also
	 * clear a flag once they act on it, so one press gives one action. Flags the help scroll does
	 * not clear repeat every frame while the key is held.
	 */
	public boolean upKey; // 方向键“上”
	public boolean downKey; // 方向键“下”
	public boolean leftKey; // 方向键“左”
	public boolean rightKey; // 方向键“右”
	public boolean selectKey; // 5
	public boolean zeroKey;
	public boolean menuKey;
	public boolean starKey;
	public boolean confirmKey;
	public boolean cancelKey;
	public boolean oneKey;
	public boolean threeKey;
	public boolean sevenKey;
	public boolean nineKey;
	public int screenWidth; // 画面宽
	public int screenHeight; // 画面高
	/**
	 * Starts true. The first showNotify is skipped, so the game stays paused until the board
	 * reveal in drawCharacterSelect clears the flag. While it is set, updateMapScreen runs no
	 * board logic and drawMapScreen draws only the pause banner.
	 */
	public boolean paused; // 游戏开始或者暂停的标志
	public boolean musicOn;
	/**
	 * Makes showNotify ignore its first call, the one that comes when the canvas is first shown,
	 * so paused is not cleared then.
	 */
	public boolean skipFirstShow;
	/**
	 * Cleared by the quit paths; run() then leaves its loop and ends the application.
	 */
	public boolean running; // game thread状态标记
	/**
	 * True after leaving a running board for the title menu. The menu then offers eight entries
	 * instead of six, and the quit prompt offers saving.
	 */
	public boolean inGame;
	/**
	 * Pixel scroll of the help and about text. The scroll update methods keep it between 0 and the
	 * text height minus the visible height, and reset it to 0 when the screen is left.
	 */
	public int scrollOffset;
	/**
	 * Blink latch shared by drawCharacterSelect, the shop overview and drawHud. It is set on the
	 * frame the closed-eye overlay first appears, so the overlay is drawn for exactly one more
	 * frame before the latch clears.
	 */
	private boolean blinkToggle;
	/**
	 * Sub-state of the board screen (screen 4): 0 play, 1 shop pages, 2 ranking pages, 3 payment
	 * prompt. Both updateMapScreen and drawMapScreen dispatch on it.
	 */
	public int phase;
	/**
	 * GameMap loads the resource named mapIndex + ".map", so the value 1 loads "1.map".
	 */
	public int mapIndex;
	public int frameCounter; // 当前frame count 序数
	/**
	 * Screen code shared by updateCurrent and paint: -2 blank, -1 splash, 0 title menu, 1 music
	 * setting, 2 help, 3 about, 4 board, 5 loading, 7 character select, 9 continue prompt, 10 save
	 * prompt, 11 new-game prompt, 12 quit prompt, 200 intro. Any other value updates and draws
	 * nothing.
	 */
	public int screen; // 画面场景
	public int menuCursor; // 选项菜单光标序号
	/**
	 * Loading cursor. Step 0 allocates the image arrays, steps 1..13 each load one image group in
	 * loadNextImages, and 100 means done. At 100, updateLoading switches to character select.
	 */
	public int loadStep;
	/**
	 * loadTotal adds up the array sizes at step 0, and loadedCount counts the images created.
	 * drawLoading fills loadedCount*100/loadTotal pixels of the bar. Both reach 214 when every
	 * group loads, which fills the bar.
	 */
	public int loadTotal;
	public int loadedCount;
	public int spawnCount;
	/**
	 * selectedUnit is the unit whose turn it is; the camera, HUD and status overlay follow it.
	 * playerUnit is the human's unit, chosen in character select. updatePlayerTurn acts only while
	 * the two are equal, and the turn part of updateEnemies only while they differ.
	 */
	public int selectedUnit;
	public int playerUnit;
	/**
	 * One counter per screen tile, indexed column first. 0 shows the old team's checker tile, 1..3
	 * the transition frames fanImages[0..2], and values above 3 the new team's tile (or nothing
	 * during the board reveal). updateLoading sizes the grid once fanImages exists.
	 */
	private int[][] wipeGrid;
	/**
	 * curTeam is the character on display and cursorTeam the one being moved to. They differ only
	 * while a wipe runs, and the wipe copies cursorTeam into curTeam when it finishes.
	 */
	public int curTeam;
	public int cursorTeam;
	/**
	 * wipeTimer counts frames, and wipeProgress grows on every fifth one. slideOffset,
	 * slideVelocity and slideStage drive the sliding portrait, and drawCharacterSelect advances
	 * them itself.
	 */
	private int wipeProgress;
	private int wipeTimer;
	private int slideOffset;
	private int slideVelocity;
	private int slideStage;
	/**
	 * State for advanceBounce. bounceCounter is used as the horizontal offset, bounceOffset as the
	 * vertical offset, and bounceVelocity as the change applied per call. drawObjects zeroes them
	 * whenever a unit is drawn walking.
	 */
	private int bounceCounter;
	private int bounceOffset;
	private int savedCounter;
	private int bounceVelocity;
	/**
	 * Step and frame timer for the three timed steps of updateLogo.
	 */
	private int phaseStep;
	private int phaseTimer;
	/**
	 * 0 is the wipe between two characters, 1 browsing and choosing, and 2 the wipe that uncovers
	 * the board before switching to screen 4.
	 */
	private int selectPhase;
	/**
	 * Ids below this value are pieces and ids from it upward are units. drawObjects uses that
	 * split to tell the two apart in drawOrder.
	 */
	private int firstUnitId;
	/**
	 * Number of streets found by buildMap; street ids run from 1 to this count.
	 */
	private int streetCount = 0;
	/**
	 * Index 0 is never a street id because ids start at 1. buildMap sets every entry to 1000.
	 */
	public int[] prices; // 各街区的地价，下标为街区号
	/**
	 * Filled in the constructor with values from 500 to 999.
	 */
	public int[] randomDelays;
	public String[] menuLabels;
	/**
	 * Current unit's caption wrapped to the HUD width. drawHud shows lines messageIndex and
	 * messageIndex+1, and the select key advances messageIndex by two until the caption runs out.
	 */
	public String[] messageLines;
	public int messageIndex;
	/**
	 * Draw list rebuilt by refreshVisible. Row 0 holds object ids and row 1 their world y, which
	 * is the sort key. Unused slots keep id 0, which pieceAt turns into null, so nothing is drawn
	 * for them.
	 */
	public int[][] drawOrder;
	private Image netImage;
	private Image spImage;
	private Image cpImage;
	private Image[] titleImages;
	private Image arrowImage;
	private Image menuImage;
	private Image coinImage;
	private Image[][] unitSprites;
	private Image[][] houseSprites;
	private Image[] buildingImages;
	private Image[] stateBars;
	private Image aimImage;
	private Image[] azSprites;
	private Image[][] numberImages;
	private Image[] cardImages;
	private Image dileiImage;
	private Image feidanImage;
	private Image[] bombImages;
	private Image[] yesNoImages;
	private Image[][] faceImages;
	private Image[] fanImages;
	private Image goImage;
	private Image[] bbImages;
	private Image sellImage;
	private Image winImage;
	private Image loseImage;
	private Image[] topImages;
	/**
	 * Handshake between the two threads. paint sets it to 1 when it finishes, and run() spins
	 * until it sees 1 and then resets it, so no update starts before the previous frame has been
	 * painted.
	 */
	public static int frameReady = 0;
	/**
	 * Minimum frame length in milliseconds. run() yields until this much time has passed since the
	 * frame began, so 85 ms caps the rate at about 11.7 frames per second.
	 */
	public static int frameDelay; // 游戏速度刷新间隔
	/**
	 * Set after a save is loaded, so updateLoading goes straight to selectPhase 2 and the restored
	 * playerUnit is kept without browsing.
	 */
	public boolean skipCharacterSelect = false;
	/**
	 * On shopPage 0 the cursor is a unit index; on page 1 it is a card index into
	 * GameData.cardNames. The cancel path resets it to playerUnit.
	 */
	private int shopCursor;
	private int shopPage;
	/**
	 * Day 10 can trigger the first payment prompt, and every multiple of 30 starts the ranking;
	 * both checks are in updateMapScreen.
	 */
	public int dayNumber = 1;
	/**
	 * True while the card purchase dialog is open on shop page 1. updateShop then reads keys only
	 * as confirm or cancel for that dialog.
	 */
	public boolean confirmShown = false;
	/**
	 * Latch so the ranking starts only once while dayNumber stays on a multiple of 30; it clears
	 * on the next day.
	 */
	public boolean eventShown = false;
	/**
	 * Ranking page 0..9, stepped by updateRanking and drawn by drawRanking.
	 */
	private int pageIndex = 0;
	/**
	 * Place of each unit after a ranking, where 0 is first. updateRanking also uses it briefly to
	 * hold raw house scores before turning them into places.
	 */
	private int[] rankings = new int[4];
	/**
	 * At 32 pixels per frame on the 240-pixel screen, each ranking slide takes 8 frames to cross.
	 */
	private int scrollSpeed = 32;
	private int scrollX = 0;
	/**
	 * House scores sorted from high to low after ranking page 8. drawRanking reads unit j's own
	 * score as scores[rankings[j]].
	 */
	private int[] scores = new int[4];
	public static Font defaultFont = Font.getDefaultFont(); // 默认字体
	/**
	 * drawIntro grows introOffset by 5 pixels per frame while introScrolling is set. When the
	 * background has fully slid down, it stops there and the flag clears.
	 */
	public int introOffset;
	private Image introBackground;
	private Image introTitle;
	private boolean introScrolling;
	/**
	 * overlayOpen stops board logic in updateMapScreen and makes drawMapScreen draw a two-choice
	 * bar. overlayRestart chooses which of the two labels is drawn in red.
	 */
	public boolean overlayOpen = false;
	public boolean overlayRestart = false;
	/**
	 * Index of the song now playing, or -1 for none. playSound does nothing when asked for the
	 * song already playing.
	 */
	private int currentSong = -1;
	/**
	 * Handle shared by hasSaveData, saveGame and loadGame; each call opens the store and closes it
	 * again itself.
	 */
	public RecordStore recordStore;

	public GameCanvas() {
		setFullScreenMode(true);
		// Layout uses this fixed 240 by 300 size everywhere except drawSplash and drawIntro, which
		// centre with getWidth and getHeight.
		screenWidth = 240;
		frameDelay = 85;
		softKeyLayout = 1;
		screenHeight = 300;
		frameCounter = 0;
		menuCursor = 0;
		// Start on the splash screen; updateSplash moves to the title after 80 frames.
		screen = -1;
		mapIndex = 1;
		skipFirstShow = true;
		paused = true;
		running = true;
		musicOn = false;
		inGame = false;
		scrollOffset = 0;
		random = new Random(System.currentTimeMillis());
		// startNewGame runs buildMap on this map when a game starts, before updateLoading replaces
		// it with a fresh copy of the same file.
		map = new GameMap(mapIndex + ".map");

		menuLabels = new String[] { "开始游戏", "游戏设置", "游戏帮助", "关于游戏", "离开游戏", "返回游戏" };
		// Each purchase store holds one record containing one byte. A missing store or record
		// makes the read throw a RecordStoreException, and the counter then stays 0.
		try {
			RecordStore rs = RecordStore.openRecordStore("pay0", false);
			byte[] data = rs.getRecord(1);
			purchaseCount0 = data[0];
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			purchaseCount0 = 0;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("pay1", false);
			byte[] data = rs.getRecord(1);
			purchaseCount1 = data[0];
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			purchaseCount1 = 0;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("pay2", false);
			byte[] data = rs.getRecord(1);
			purchaseCount2 = data[0];
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			purchaseCount2 = 0;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("pay3", false);
			byte[] data = rs.getRecord(1);
			purchaseCount3 = data[0];
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			purchaseCount3 = 0;
		}
		phaseStep = 0;
		phaseTimer = 0;
		// titleImages[0] is the tiled background of most menu screens. [1]..[5] appear only on the
		// title screen. If any image fails to load, the images after it in this block stay null.
		titleImages = new Image[6];
		try {
			netImage = Image.createImage("/net.png");
			cpImage = Image.createImage("/cp.png");
			spImage = Image.createImage("/sp.png");
			arrowImage = Image.createImage("/arrow.png");
			for (int i = 0; i < titleImages.length; i++) {
				titleImages[i] = Image.createImage("/title" + i + ".png");
			}
			menuImage = Image.createImage("/menu.png");
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		randomDelays = new int[40];
		for (int i = 0; i < randomDelays.length; i++) {
			int j = Math.abs(random.nextInt());
			// (j + 500) % 500 + 500 equals j % 500 + 500 for a non-negative j, so j = 1234 gives
			// 234 + 500 = 734.
			randomDelays[i] = (j + 500) % 500 + 500;
		}

		// The thread starts only after the splash images exist, because run() immediately begins
		// calling updateSplash and drawSplash.
		gameThread = new Thread(this);
		gameThread.start();

		// The result is not used. The call opens "PHENY" only if it already exists, logs whether
		// it holds records, and closes it.
		hasSaveData();
	}

	/**
	 * Creates the shared canvas on first use. The method is synchronized so two callers cannot
	 * build two instances, each of which would start its own game thread.
	 */
	public static synchronized GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	/**
	 * 游戏主循环
	 */
	public void run() {
		// Each pass is one frame: count it, update, request a paint, wait for the paint, then pad
		// to frameDelay. The loop stops when a quit path clears running.
		while (running) {
			long frameStart = System.currentTimeMillis();
			frameCounter++;
			updateCurrent();
			repaint();

			// wait until paint() has finished the frame
			while (frameReady == 0) {
				// Yielding rather than sleeping lets the paint thread run while this thread keeps
				// checking the flag.
				Thread.yield();
			}
			frameReady = 0;
			// Pads the frame: if update and paint took 30 ms, the loop yields for roughly 55 ms
			// more.
			while (System.currentTimeMillis() - frameStart < frameDelay) {
				Thread.yield();
			}
		}
		// Once the loop ends, asks the application held in ElfForever.instance to end.
		ElfForever.instance.notifyDestroyed();
	}

	/**
	 * 清屏画图
	 */
	protected void paint(Graphics g) {
		// Each screen code draws through one method; updateCurrent dispatches the same codes to
		// the matching update methods.
		if (screen == -2) {
			drawBlank(g);
		} else if (screen == 0) {
			drawTitleScreen(g);
		} else if (screen == 1) {
			drawSettings(g);
		} else if (screen == 2) {
			drawHelp(g);
		} else if (screen == 3) {
			drawAbout(g);
		} else if (screen == 4) {
			drawMapScreen(g);
		} else if (screen == -1) {
			drawSplash(g);
		} else if (screen == 5) {
			drawLoading(g);
		} else if (screen == 200) {
			drawIntro(g);
		} else if (screen == 7) {
			drawCharacterSelect(g);
		} else if (screen == 9) {
			drawContinuePrompt(g);
		} else if (screen == 10) {
			drawSaveProgressPrompt(g);
		} else if (screen == 11) {
			drawNewGamePrompt(g);
		} else if (screen == 12) {
			drawQuitPrompt(g);
		}

		// Must run for every screen, including unknown codes, because run() will not start the
		// next frame until it sees this flag.
		frameReady = 1;
	}

	/**
	 * Quit prompt shown from a running game; updateQuitConfirm saves and quits on confirm, and
	 * quits without saving on cancel.
	 */
	private void drawQuitPrompt(Graphics g) {
		// Background tiling shared by the menu screens: width/tile + 1 columns and height/tile + 2
		// rows, shifted up by frameCounter % tileHeight so it scrolls upward and wraps. With a
		// 40-pixel tile that is 9 rows covering y from -39 to 320.
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString("在退出前要存档吗？", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		// Layout 1 puts the labels on the opposite sides. The right-hand label's x is the width
		// minus the font height times its character count, which sits it flush right when each
		// glyph is as wide as the font is tall.
		if (softKeyLayout != 1) {
			g.drawString("存档并退出", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("退出", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		} else {
			g.drawString("退出", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("存档并退出", screenWidth - defaultFont.getHeight() * 5, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	/**
	 * Shown before a new game when a save exists; updateNewGameConfirm deletes the save and builds
	 * the new board on confirm.
	 */
	private void drawNewGamePrompt(Graphics g) {
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString("新游戏将会删除您原先的纪录", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
		g.drawString("确定继续吗？", screenWidth / 2, screenHeight / 2 + 10, Graphics.TOP | Graphics.HCENTER);
		if (softKeyLayout != 1) {
			g.drawString("确定", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		} else {
			g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	/**
	 * Shown from the in-game menu; updateSaveConfirm saves on confirm, and both keys return to the
	 * title menu.
	 */
	private void drawSaveProgressPrompt(Graphics g) {
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString("要存储进度吗？", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		if (softKeyLayout != 1) {
			g.drawString("确定", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		} else {
			g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
			g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	private void drawContinuePrompt(Graphics g) {
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 1; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 2; y++) {
				g.drawImage(titleImages[0], x * titleImages[0].getWidth(),
						y * titleImages[0].getHeight() - (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		// The store is read on every paint, so the prompt matches whether a save exists at that
		// moment. Without a save only the return label appears, and both keys lead back to the
		// title.
		if (hasSaveData()) {
			g.drawString("要继续上一次的游戏吗？", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			if (softKeyLayout != 1) {
				g.drawString("确定", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			}
		} else {
			g.drawString("无存档", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	/**
	 * Draws the three character-select phases using the counters set by updateCharacterSelect. It
	 * also advances the slide animation itself, so the slide moves at the paint rate.
	 */
	private void drawCharacterSelect(Graphics g) {
		switch (selectPhase) {
		case 0:
			g.setColor(GameData.teamColors[curTeam]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Paints the wipe grid. A tile at 0 still shows the old team's checkerboard (colour
			// pair chosen by (i + j) % 2), values 1..3 show the transition frames, and higher
			// values show the new team's tiles.
			for (int i = 0; i < wipeGrid.length; i++) {
				for (int j = 0; j < wipeGrid[i].length; j++) {
					if (wipeGrid[i][j] == 0) {
						g.drawImage(fanImages[curTeam * 2 + 3 + ((i + j) % 2)], i * fanImages[3].getWidth(), j
								* fanImages[3].getHeight(), 0);
					} else if (wipeGrid[i][j] <= 3) {
						g.drawImage(fanImages[wipeGrid[i][j] - 1], i * fanImages[3].getWidth(), j
								* fanImages[3].getHeight(), 0);
					} else {
						g.drawImage(fanImages[cursorTeam * 2 + 3 + ((i + j) % 2)], i * fanImages[3].getWidth(), j
								* fanImages[3].getHeight(), 0);
					}
				}
			}

			// The slide first speeds up on every second frame until it passes half the width, then
			// slows back down. At width 240 the velocity climbs to 16, where the offset of 136
			// first exceeds 120. It is pulled back to 120, and decrements 15..0 then subtract
			// exactly 120, so the slide ends at 0.
			switch (slideStage) {
			case 0:
				if (slideOffset <= screenWidth / 2) {
					if (frameCounter % 2 == 0) {
						slideVelocity++;
						slideOffset += slideVelocity;
					}
				} else {
					slideStage++;
					slideOffset -= slideVelocity;
				}
				break;
			case 1:
				if (slideVelocity > 0) {
					if (frameCounter % 2 == 0) {
						slideVelocity--;
						slideOffset -= slideVelocity;
					}
				} else {
					slideStage++;
				}
				break;
			default:
				break;
			}

			switch (slideStage) {
			case 0:
				// True when the cursor moved right, including the wrap from 3 to 0 but not the
				// wrap from 0 to 3. Then the outgoing portrait leaves toward the left while its
				// houses move right at twice the speed; a left move mirrors both.
				if ((curTeam <= cursorTeam) && !(curTeam == 0 && cursorTeam == 3) || (curTeam == 3 && cursorTeam == 0)) {
					g.drawImage(faceImages[curTeam][0], screenWidth / 2 - slideOffset, 10, Graphics.TOP | Graphics.HCENTER);
					for (int i = 0; i < 4; i++) {
						g.drawImage(houseSprites[curTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5) + slideOffset * 2,
								125 - houseSprites[curTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawImage(faceImages[curTeam][0], screenWidth / 2 + slideOffset, 10, Graphics.TOP | Graphics.HCENTER);
					for (int i = 0; i < 4; i++) {
						g.drawImage(houseSprites[curTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5) - slideOffset * 2,
								125 - houseSprites[curTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				}
				g.setColor(0xff0000);
				// The name and description move down with the slide, so the text drops away and
				// comes back as the offset returns to 0.
				g.drawString(GameData.characterInfo[curTeam][0], screenWidth / 2, 135 + slideOffset + 2, Graphics.TOP
						| Graphics.HCENTER);
				String line_messages[] = wrapText(GameData.characterInfo[curTeam][1], screenWidth - 20);
				for (int n = 0; n < line_messages.length; n++) {
					g.drawString(line_messages[n], screenWidth / 2, 135 + slideOffset + 2 + 20 + n * 20, Graphics.TOP
							| Graphics.HCENTER);
				}
				break;
			// Second half of the slide: the incoming character enters from the side opposite to
			// where the old one left, settling as slideOffset falls back to 0.
			case 1:
				if ((curTeam <= cursorTeam) && !(curTeam == 0 && cursorTeam == 3) || (curTeam == 3 && cursorTeam == 0)) {
					g.drawImage(faceImages[cursorTeam][0], screenWidth / 2 + slideOffset, 10, Graphics.TOP
							| Graphics.HCENTER);
					for (int i = 0; i < 4; i++) {
						g.drawImage(houseSprites[cursorTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5) - slideOffset * 2,
								125 - houseSprites[cursorTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawImage(faceImages[cursorTeam][0], screenWidth / 2 - slideOffset, 10, Graphics.TOP | Graphics.HCENTER);
					for (int i = 0; i < 4; i++) {
						g.drawImage(houseSprites[cursorTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5) + slideOffset * 2,
								125 - houseSprites[cursorTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				}
				g.setColor(0xff0000);
				g.drawString(GameData.characterInfo[cursorTeam][0], screenWidth / 2, 135 + slideOffset + 2, Graphics.TOP
						| Graphics.HCENTER);
				String cline_messages[] = wrapText(GameData.characterInfo[cursorTeam][1], screenWidth - 20);
				for (int n = 0; n < cline_messages.length; n++) {
					g.drawString(cline_messages[n], screenWidth / 2, 135 + slideOffset + 2 + 20 + n * 20, Graphics.TOP
							| Graphics.HCENTER);
				}
				break;
			// Slide finished: the new character is drawn centred until the wipe completes and
			// updateCharacterSelect enters phase 1.
			case 2:
				// 停
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(faceImages[cursorTeam][0], screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < 4; i++) {
					g.drawImage(houseSprites[cursorTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5),
							125 - houseSprites[cursorTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0xff0000);
				g.drawString(GameData.characterInfo[cursorTeam][0], screenWidth / 2, 135 + 2, Graphics.TOP | Graphics.HCENTER);
				String lline_messages[] = wrapText(GameData.characterInfo[cursorTeam][1], screenWidth - 20);
				for (int n = 0; n < lline_messages.length; n++) {
					g.drawString(lline_messages[n], screenWidth / 2, 157 + n * 20, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			for (int i = 0; i < screenWidth / fanImages[curTeam].getWidth() + 1; i++) {
				for (int j = 0; j < screenHeight / fanImages[curTeam].getHeight() + 1; j++) {
					g.drawImage(fanImages[curTeam * 2 + 3 + ((i + j) % 2)], i * fanImages[3].getWidth(), j
							* fanImages[3].getHeight(), 0);
				}
			}

			// The clip shows only half of arrowImage, so the right-hand arrow uses its right half
			// and the left-hand arrow its left half. (frameCounter % 8) / 4 is 0 or 1, which
			// nudges each arrow 2 pixels outward for 4 frames out of every 8.
			g.setClip(screenWidth / 2 + 70 + 2 * (frameCounter % 8 / 4), 30, arrowImage.getWidth() / 2, arrowImage
					.getHeight());
			g.drawImage(arrowImage, screenWidth / 2 + 70 + 2 * (frameCounter % 8 / 4) - arrowImage.getWidth() / 2, 30, 0);
			g.setClip(50 - 2 * (frameCounter % 8 / 4), 30, arrowImage.getWidth() / 2, arrowImage.getHeight());
			g.drawImage(arrowImage, 50 - 2 * (frameCounter % 8 / 4), 30, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(faceImages[curTeam][0], screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
			// random.nextInt() % 4 lies in -3..3 and jitters the 30-frame blink timer. Because of
			// blinkToggle, the closed-eye overlay stays for two consecutive frames.
			if ((frameCounter + random.nextInt() % 4) % 30 == 0 && !blinkToggle) {
				g.drawImage(faceImages[curTeam][3], (screenWidth - faceImages[curTeam][0].getWidth()) / 2
						+ GameData.faceOffsets[curTeam * 4], 10 + GameData.faceOffsets[curTeam * 4 + 1], 0);
				blinkToggle = true;
			} else if (blinkToggle) {
				g.drawImage(faceImages[curTeam][3], (screenWidth - faceImages[curTeam][0].getWidth()) / 2
						+ GameData.faceOffsets[curTeam * 4], 10 + GameData.faceOffsets[curTeam * 4 + 1], 0);
				blinkToggle = false;
			}
			for (int i = 0; i < 4; i++) {
				g.drawImage(houseSprites[curTeam][(i + 1) * 2], (i + 1) * (screenWidth / 5),
						125 - houseSprites[curTeam][(i + 1) * 2].getHeight(), Graphics.TOP | Graphics.HCENTER);
			}

			g.setColor(0xff0000);
			g.drawString(GameData.characterInfo[curTeam][0], screenWidth / 2, 135 + 2, Graphics.TOP | Graphics.HCENTER);
			String line_message[] = wrapText(GameData.characterInfo[curTeam][1], screenWidth - 20);
			for (int n = 0; n < line_message.length; n++) {
				g.drawString(line_message[n], screenWidth / 2, 157 + n * 20, Graphics.TOP | Graphics.HCENTER);
			}

			g.setColor(0xffffff);
			// Only the confirm label appears here; left and right switch characters in
			// updateCharacterSelect.
			if (softKeyLayout == 1) {
				g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("确定", 4, screenHeight - defaultFont.getHeight(), 0);
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// move the camera towards the selected unit
			int targetx = (screenWidth >> 1) - units[selectedUnit].x;
			// The target offset centres the unit in the board area, which is the screen minus the
			// 40-pixel HUD. The step is clamped to ±32 and halved, so the camera moves at most 16
			// pixels per frame: a unit 100 pixels off-centre closes 16 pixels on this frame.
			int targety = ((screenHeight - 40) >> 1) - (units[selectedUnit].y - 16);
			int vx = targetx - map.offsetX;
			int vy = targety - map.offsetY;
			if (vx > 32) {
				vx = 32;
			} else if (vx < -32) {
				vx = -32;
			}
			if (vy > 32) {
				vy = 32;
			} else if (vy < -32) {
				vy = -32;
			}
			map.offsetX += vx / 2;
			map.offsetY += vy / 2;
			refreshVisible();
			drawMapView(g);
			drawObjects(g);
			drawHud(g);
			// Reveal wipe: tiles at 0 still cover the board, 1..3 show transition frames, and
			// tiles above 3 are skipped so the board shows through.
			for (int i = 0; i < wipeGrid.length; i++) {
				for (int j = 0; j < wipeGrid[i].length; j++) {
					if (wipeGrid[i][j] == 0) {
						g.drawImage(fanImages[curTeam * 2 + 3 + ((i + j) % 2)], i * fanImages[3].getWidth(), j
								* fanImages[3].getHeight(), 0);
					} else if (wipeGrid[i][j] <= 3) {
						g.drawImage(fanImages[wipeGrid[i][j] - 1], i * fanImages[3].getWidth(), j
								* fanImages[3].getHeight(), 0);
					}
				}
			}
			// Unpausing here lets updateMapScreen run board logic as soon as the wipe switches to
			// screen 4.
			paused = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Title menu with two scrolling background layers, animated decorations, and a one-row window
	 * into a strip of menu items.
	 */
	private void drawTitleScreen(Graphics g) {
		// Columns start one tile to the left and shift right by frameCounter % tileWidth, so the
		// background slides right by one pixel per frame and wraps each tile width.
		for (int x = 0; x < screenWidth / titleImages[0].getWidth() + 2; x++) {
			for (int y = 0; y < screenHeight / titleImages[0].getHeight() + 1; y++) {
				g.drawImage(titleImages[0], (x - 1) * titleImages[0].getWidth() + frameCounter
						% titleImages[0].getWidth(), y * titleImages[0].getHeight(), 0);
			}
		}
		g.drawImage(titleImages[1], screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);

		g.drawImage(titleImages[5], (screenWidth - titleImages[5].getWidth()) / 2, screenHeight
				- (30 + titleImages[5].getHeight()), 0);
		g.drawImage(titleImages[5], (screenWidth - titleImages[5].getWidth()) / 2 + titleImages[5].getWidth(),
				screenHeight - (30 + titleImages[5].getHeight()), 0);
		g.drawImage(titleImages[5], (screenWidth - titleImages[5].getWidth()) / 2 - titleImages[5].getWidth(),
				screenHeight - (30 + titleImages[5].getHeight()), 0);
		// One icon every 30 pixels, centred on y = 10 and drifting left a pixel per frame. Even
		// and odd slots show opposite images of 2 and 3 and swap every 30 frames. The 30-pixel
		// wrap therefore hands each icon its neighbour's image.
		for (int i = 0; i < screenWidth / 30 + 1; i++) {
			if (i % 2 == 0) {
				g.drawImage(titleImages[2 + frameCounter % 60 / 30], (i + 1) * 30 - frameCounter % 30
						- titleImages[2 + frameCounter % 60 / 30].getWidth() / 2, 10
						- titleImages[2 + frameCounter % 60 / 30].getHeight() / 2, 0);
			} else {
				g.drawImage(titleImages[3 - (frameCounter % 60) / 30], (i + 1) * 30 - frameCounter % 30
						- titleImages[3 - frameCounter % 60 / 30].getWidth() / 2, 10
						- titleImages[3 - frameCounter % 60 / 30].getHeight() / 2, 0);
			}
		}
		g.setColor(0xff4797);
		g.fillRect(0, screenHeight - 30, screenWidth, 30);
		// menuImage is a vertical strip of 9 equal rows, and the clip shows one row at y = height
		// - 40. In game the row equals menuCursor (0..7). Outside the game cursor 0 shows row 0
		// and cursor n shows row n + 2, skipping the two in-game-only rows. For example, cursor 3
		// shows row 5, the same row and screen as in-game cursor 5.
		g.setClip(0, screenHeight - 40, screenWidth, menuImage.getHeight() / 9);
		if (inGame) {
			g.drawImage(menuImage, screenWidth / 2, (screenHeight - 40 - menuCursor * (menuImage.getHeight() / 9)),
					Graphics.TOP | Graphics.HCENTER);
		} else {
			if (menuCursor == 0) {
				g.drawImage(menuImage, screenWidth / 2, (screenHeight - 40 - menuCursor * (menuImage.getHeight() / 9)),
						Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(menuImage, screenWidth / 2, (screenHeight - 40 - (menuCursor + 2)
						* (menuImage.getHeight() / 9)), Graphics.TOP | Graphics.HCENTER);
			}
		}

		// Same half-image arrow trick as in character select, placed beside the menu row.
		g.setClip(screenWidth / 2 + 90 + 2 * (frameCounter % 8 / 4), screenHeight - 40, arrowImage.getWidth() / 2,
				arrowImage.getHeight());
		g.drawImage(arrowImage, screenWidth / 2 + 90 + 2 * (frameCounter % 8 / 4) - arrowImage.getWidth() / 2,
				screenHeight - 40, 0);
		g.setClip(30 - 2 * (frameCounter % 8 / 4), screenHeight - 40, arrowImage.getWidth() / 2, arrowImage.getHeight());
		g.drawImage(arrowImage, 30 - 2 * (frameCounter % 8 / 4), screenHeight - 40, 0);

		g.setClip(0, 0, screenWidth, screenHeight);
		// Bottom row of icons every 20 pixels, centred on height - 10, drifting right a pixel per
		// two frames. (frameCounter % 40 / 2) / 10 * 2 is 0 or 2, so neighbours alternate between
		// images 2 and 4 and swap every 20 frames.
		for (int i = 0; i < screenWidth / 20 + 1; i++) {
			if (i % 2 == 0) {
				g.drawImage(titleImages[2 + (frameCounter % 40 / 2) / 10 * 2], (i) * 20 + (frameCounter % 40 / 2)
						- titleImages[2 + frameCounter % 40 / 2 / 10 * 2].getWidth() / 2, screenHeight - 10
						- titleImages[2 + frameCounter % 40 / 2 / 10 * 2].getHeight() / 2, 0);
			} else {
				g.drawImage(titleImages[4 - (frameCounter % 40 / 2) / 10 * 2], (i) * 20 + (frameCounter % 40 / 2)
						- titleImages[4 - frameCounter % 40 / 2 / 10 * 2].getWidth() / 2, screenHeight - 10
						- titleImages[4 - frameCounter % 40 / 2 / 10 * 2].getHeight() / 2, 0);
			}
		}
	}

	private void drawBlank(Graphics g) {
	}

	/**
	 * Shows the music flag; updateSoundToggle flips it and starts or stops the player.
	 */
	private void drawSettings(Graphics g) {
		for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 1; i++) {
			for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 2; j++) {
				g.drawImage(titleImages[0], i * titleImages[0].getWidth(), j * titleImages[0].getHeight()
						- (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString("游戏设置", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
		String str;
		if (musicOn) {
			str = "开";
		} else {
			str = "关";
		}
		g.drawString("音乐  " + str, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		if (softKeyLayout == 1) {
			g.drawString("返回", 2, screenHeight - 20, 0);
			g.drawString("开/关", screenWidth - 40, screenHeight - 20, 0);
		} else {
			g.drawString("开/关", 2, screenHeight - 20, 0);
			g.drawString("返回", screenWidth - 30, screenHeight - 20, 0);
		}
	}

	/**
	 * The help background scrolls sideways, while the text scrolls by scrollOffset inside a clip
	 * between the heading and the soft-key row.
	 */
	private void drawHelp(Graphics g) {
		for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 2; i++) {
			for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 1; j++) {
				g.drawImage(titleImages[0], i * titleImages[0].getWidth() - frameCounter % titleImages[0].getWidth(),
						j * titleImages[0].getHeight(), 0);
			}
		}
		g.setColor(255, 255, 255);
		g.drawString("说明", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
		String line_messages[] = wrapText(
				"按数字５或者中键确认买地或是使用道具。使用道具时按左、右或者数字４、６来切换所选择的对象。游戏中，按右键切换小地图的位置与大小按0键进入道具卡片的，左键返回选单",
				screenWidth - 20);
		// Visible text area: it starts one font line below y = 4, and its height is the screen
		// minus that line and one more for the bottom label.
		g.setClip(0, 4 + defaultFont.getHeight(), screenWidth, screenHeight - (4 + defaultFont.getHeight() * 2));
		for (int i = 0; i < line_messages.length; i++) {
			g.drawString(line_messages[i], 10, i * defaultFont.getHeight() + 4 + defaultFont.getHeight() - scrollOffset, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The up marker shows when scrolled at all; the down marker shows while more text remains.
		// With a 16-pixel font the visible height is 300 - 36 = 264, so 20 lines (320 pixels)
		// allow 56 pixels of scroll.
		if (scrollOffset > 0) {
			g.drawLine(screenWidth / 2, screenHeight - 20, screenWidth / 2 - 5, screenHeight - 15);
			g.drawLine(screenWidth / 2, screenHeight - 20, screenWidth / 2 + 5, screenHeight - 15);
			g.drawLine(screenWidth / 2 - 5, screenHeight - 15, screenWidth / 2 + 5, screenHeight - 15);
		}
		if (scrollOffset < line_messages.length * defaultFont.getHeight()
				- (screenHeight - (4 + defaultFont.getHeight() * 2))) {
			g.drawLine(screenWidth / 2 - 5, screenHeight - 13, screenWidth / 2 + 5, screenHeight - 13);
			g.drawLine(screenWidth / 2, screenHeight - 8, screenWidth / 2 - 5, screenHeight - 13);
			g.drawLine(screenWidth / 2, screenHeight - 8, screenWidth / 2 + 5, screenHeight - 13);
		}

		if (softKeyLayout == 1) {
			g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
		} else {
			g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	private void drawAbout(Graphics g) {
		for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 1; i++) {
			for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 2; j++) {
				g.drawImage(titleImages[0], i * titleImages[0].getWidth(), j * titleImages[0].getHeight()
						- (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(255, 255, 255);
		g.drawString("关于", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
		// wrapText("") returns one empty line. Text height is then one font line, below the
		// visible height, so the down marker never appears and scrollOffset stays 0.
		String line_messages[] = wrapText("", screenWidth - 20);
		g.setClip(0, 4 + defaultFont.getHeight(), screenWidth, (screenHeight - (4 + defaultFont.getHeight() * 2)));
		for (int i = 0; i < line_messages.length; i++) {
			g.drawString(line_messages[i], 10, i * defaultFont.getHeight() + 4 + defaultFont.getHeight() - scrollOffset, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (scrollOffset > 0) {
			g.drawLine(screenWidth / 2, screenHeight - 20, screenWidth / 2 - 5, screenHeight - 15);
			g.drawLine(screenWidth / 2, screenHeight - 20, screenWidth / 2 + 5, screenHeight - 15);
			g.drawLine(screenWidth / 2 - 5, screenHeight - 15, screenWidth / 2 + 5, screenHeight - 15);
		}
		if (scrollOffset < line_messages.length * defaultFont.getHeight()
				- (screenHeight - (4 + defaultFont.getHeight() * 2))) {
			g.drawLine(screenWidth / 2 - 5, screenHeight - 13, screenWidth / 2 + 5, screenHeight - 13);
			g.drawLine(screenWidth / 2, screenHeight - 8, screenWidth / 2 - 5, screenHeight - 13);
			g.drawLine(screenWidth / 2, screenHeight - 8, screenWidth / 2 + 5, screenHeight - 13);
		}
		if (softKeyLayout == 1) {
			g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
		} else {
			g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
		}
	}

	/**
	 * Timed by frameCounter: frames 0..29 show netImage, 30..59 show spImage, and 60..80 show the
	 * loading text. updateSplash leaves for the title when frameCounter passes 79.
	 */
	private void drawSplash(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (frameCounter < 30) {
			g.drawImage(netImage, (getWidth() - netImage.getWidth()) / 2, (getHeight() - netImage.getHeight()) / 2, 0);
		} else if (frameCounter < 60) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(spImage, (getWidth() - spImage.getWidth()) / 2, (getHeight() - spImage.getHeight()) / 2, 0);
		} else if (frameCounter < 81) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xff);
			g.drawString("载入中...", screenWidth / 2, screenHeight / 2 - 16, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			netImage = null;
			spImage = null;
			cpImage = null;
			System.gc();
		}
	}

	/**
	 * Draws the board screen. A pause banner or the two-choice overlay takes priority; otherwise
	 * the drawing follows phase.
	 */
	public void drawMapScreen(Graphics g) {
		if (paused) {
			g.setColor(0xffffff);
			g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
			g.setColor(0x000000);
			g.drawString("暂 停 游 戏", screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
		} else if (overlayOpen) {
			g.setColor(0xffffff);
			g.fillRect(0, screenHeight / 2 - 20, screenWidth, 40);
			g.setColor(0x000000);
			g.drawString("", screenWidth / 2, screenHeight / 2 - 15, Graphics.TOP | Graphics.HCENTER);
			if (overlayRestart) {
				g.drawString("重 来", screenWidth / 2 + 40, screenHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
				g.setColor(255, 0, 0);
				g.drawString("菜 单", screenWidth / 2 - 40, screenHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("菜 单", screenWidth / 2 - 40, screenHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
				g.setColor(255, 0, 0);
				g.drawString("重 来", screenWidth / 2 + 40, screenHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			if (phase == 0) {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawMapView(g);
				drawObjects(g);
				drawHud(g);
				drawUnitStatus(g, selectedUnit);
			} else if (phase == 1) {
				// Shop page 0 is the overview of the team under shopCursor: its minimap on top,
				// then portrait, money and status. Left and right in updateShop cycle through the
				// four teams.
				switch (shopPage) {
				case 0:
					g.setColor(GameData.teamColors[shopCursor]);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Minimap cells are 5 pixels, centred horizontally. The portrait goes just
					// below at map.rows * 5.
					drawMinimap(g, (screenWidth - map.columns * 5) / 2, 0, 5);
					int yoffset = map.rows * 5;
					g.drawImage(faceImages[shopCursor][0], 0, yoffset, 0);
					if ((frameCounter + random.nextInt() % 4) % 30 == 0 && !blinkToggle) {
						g.drawImage(faceImages[shopCursor][3], 0 + GameData.faceOffsets[shopCursor * 4], yoffset
								+ GameData.faceOffsets[shopCursor * 4 + 1], 0);
						blinkToggle = true;
					} else if (blinkToggle) {
						g.drawImage(faceImages[shopCursor][3], 0 + GameData.faceOffsets[shopCursor * 4], yoffset
								+ GameData.faceOffsets[shopCursor * 4 + 1], 0);
						blinkToggle = false;
					}

					g.drawImage(coinImage, 48, yoffset, 0);
					// Zero or negative money is left blank rather than drawn as zeros.
					if (units[shopCursor].money > 0)
						drawNumber(g, units[shopCursor].money, 48 + coinImage.getWidth() + 12, yoffset + 3, 6, 0);

					g.setColor(0xff0000);
					String a;
					// Maps the unit's stage to a status line: 3, 9 and 10 each have their own
					// text, and every other stage counts as normal.
					switch (units[shopCursor].stage) {
					case 3:
						a = "状态：破产";
						break;
					case 9:
						a = "状态：住院";
						break;
					case 10:
						a = "状态：坐牢";
						break;
					default:
						a = "状态：正常";
						break;
					}
					g.drawString("第 " + dayNumber + " 天", screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
					g.drawString(a, screenWidth / 2 + 10, yoffset + 20, Graphics.TOP | Graphics.HCENTER);
					if (softKeyLayout != 1) {
						g.drawString("卡片说明", 0, screenHeight - defaultFont.getHeight(), 0);
						g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight
								- defaultFont.getHeight(), 0);
					} else {
						g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
						g.drawString("卡片说明", screenWidth - defaultFont.getHeight() * 4, screenHeight
								- defaultFont.getHeight(), 0);
					}
					break;
				// Card page: the chosen card, how many the player holds, and its wrapped
				// description. The text is offset below the card image by its height.
				case 1:
					for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 2; i++) {
						for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 1; j++) {
							g.drawImage(titleImages[0], i * titleImages[0].getWidth(), j * titleImages[0].getHeight(), 0);
						}
					}
					g.drawImage(cardImages[shopCursor], screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffffff);
					g.drawString(GameData.cardNames[shopCursor] + " × " + units[playerUnit].cardCounts[shopCursor],
							screenWidth / 2, cardImages[shopCursor].getHeight() + 10, Graphics.TOP
									| Graphics.HCENTER);

					String line_messages[] = wrapText(GameData.cardDescriptions[shopCursor], screenWidth - 40);
					for (int i = 0; i < line_messages.length; i++) {
						g.drawString(line_messages[i], 20, i * defaultFont.getHeight() + 4 + defaultFont.getHeight() + 15
								+ cardImages[shopCursor].getHeight(), 0);
					}

					if (softKeyLayout != 1) {
						g.drawString("购买", 0, screenHeight - defaultFont.getHeight(), 0);
						g.drawString("返回", screenWidth - defaultFont.getHeight() * 2, screenHeight
								- defaultFont.getHeight(), 0);
					} else {
						g.drawString("返回", 0, screenHeight - defaultFont.getHeight(), 0);
						g.drawString("购买", screenWidth - defaultFont.getHeight() * 2, screenHeight
								- defaultFont.getHeight(), 0);
					}
					// The purchase dialog is drawn over the card page while confirmShown is set;
					// updateShop handles its keys.
					if (confirmShown) {
						drawDialogBox(
								g,
								wrapText(
										"每个人都不可能随随便便成功,运用你能利用的资源取得最后的胜利,只需1.5元就可以购买\n"
												+ GameData.cardNames[shopCursor] + " × 2", screenWidth - 20));
					}
					break;
				default:
					break;
				}
			} else if (phase == 2) {
				drawRanking(g);
			} else if (phase == 3) {
				// Payment prompt: the board is drawn frozen, since updateMapScreen runs no play
				// logic in phase 3, and the settlement dialog goes on top.
				drawMapView(g);
				drawObjects(g);
				drawHud(g);
				drawUnitStatus(g, selectedUnit);
				drawSettlement(g);
			}
		}
	}

	/**
	 * stage 0 uses the first offer text and every later stage the second. Both share the same two
	 * soft-key labels, handled by updatePurchase.
	 */
	private void drawSettlement(Graphics g) {
		switch (stage) {
		case 0:
			drawDialogBox(
					g,
					wrapText(
							"成为你想成为的人,追求成功,得到成功的快感.快来体验吧!\n本次收费1.5元\n(相同主角此次付费付费不重复)",
							screenWidth - 20));
			g.setColor(0xffffff);
			if (softKeyLayout != 1) {
				g.drawString("购买", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("退出", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("退出", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("购买", screenWidth - defaultFont.getHeight() * 4, screenHeight - defaultFont.getHeight(), 0);
			}
			break;
		default:
			drawDialogBox(
					g,
					wrapText(
							"一个月了,你的收成如何,离你成功的梦想还有多远?,高楼万丈平地起,加油!\n收费1.5元\n继续您辉煌的一页\n",
							screenWidth - 20));
			g.setColor(0xffffff);
			if (softKeyLayout != 1) {
				g.drawString("购买", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("退出", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("退出", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("购买", screenWidth - defaultFont.getHeight() * 4, screenHeight - defaultFont.getHeight(), 0);
			}
			break;
		}
	}

	/**
	 * Pages 0..3 slide in one team at a time: its portrait from the left and its money from the
	 * right, both driven by scrollX. Page 4 shows all four with money ranks. Pages 5..8 repeat the
	 * slide under the second heading, and page 9 shows house scores.
	 */
	private void drawRanking(Graphics g) {
		for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 1; i++) {
			for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 2; j++) {
				g.drawImage(titleImages[0], i * titleImages[0].getWidth(), j * titleImages[0].getHeight()
						- (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		switch (pageIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
			g.drawImage(topImages[0], screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(topImages[1], screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(faceImages[pageIndex][0], 0 - faceImages[pageIndex][0].getWidth() + scrollX,
					25 + topImages[0].getHeight() + pageIndex * 10, 0);
			drawNumber(g, units[pageIndex].money, screenWidth - (scrollX), 25 + topImages[0].getHeight()
					+ faceImages[pageIndex][0].getHeight() + pageIndex * 10, 6, 0);
			break;
		case 4:
			g.drawImage(topImages[0], screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(topImages[1], screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
			// Two-by-two grid: even j in the left quarter column, odd j in the right, and row j /
			// 2. For j = 3 that is the right column, second row. The rank badge topImages[3 +
			// rank] sits 5 pixels above the portrait's top.
			for (int j = 0; j < units.length; j++) {
				if (j % 2 == 0) {
					g.drawImage(faceImages[j][0], screenWidth / 4 * 1, 25 * (j / 2 + 1) + topImages[0].getHeight()
							+ faceImages[j][0].getHeight() * (j / 2), Graphics.TOP | Graphics.HCENTER);
					drawNumber(g, units[j].money, screenWidth / 4 * 1 - 25,
							25 * (j / 2 + 1) + topImages[0].getHeight() + faceImages[j][0].getHeight()
									* (j / 2 + 1), 6, 0);
					g.drawImage(topImages[3 + rankings[j]], screenWidth / 4 * 1, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2) - 5, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					g.drawImage(faceImages[j][0], screenWidth / 4 * 3, 25 * (j / 2 + 1) + topImages[0].getHeight()
							+ faceImages[j][0].getHeight() * (j / 2), Graphics.TOP | Graphics.HCENTER);
					drawNumber(g, units[j].money, screenWidth / 4 * 3 - 25,
							25 * (j / 2 + 1) + topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2 + 1),
							6, 0);
					g.drawImage(topImages[3 + rankings[j]], screenWidth / 4 * 3, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2) - 5, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
			g.setColor(0xffffff);
			String m1[] = wrapText(GameData.rankingTexts[0], screenWidth - 20);
			for (int j = 0; j < m1.length; j++) {
				g.drawString(m1[j], screenWidth / 2, (screenHeight) - defaultFont.getHeight() * 3 + defaultFont.getHeight()
						* j, Graphics.TOP | Graphics.HCENTER);
			}
			if (softKeyLayout != 1) {
				g.drawString("", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("确定", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			}
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			g.drawImage(topImages[0], screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(topImages[2], screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(faceImages[pageIndex - 5][0], 0 - faceImages[pageIndex - 5][0].getWidth() + scrollX,
					25 + topImages[0].getHeight() + (pageIndex - 5) * 10, 0);
			drawNumber(g, units[pageIndex - 5].money, screenWidth - (scrollX), 25 + topImages[0].getHeight()
					+ faceImages[pageIndex - 5][0].getHeight() + (pageIndex - 5) * 10, 6, 0);
			break;
		case 9:
			g.drawImage(topImages[0], screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(topImages[2], screenWidth / 2, 9, Graphics.TOP | Graphics.HCENTER);
			for (int j = 0; j < units.length; j++) {
				if (j % 2 == 0) {
					g.drawImage(faceImages[j][0], screenWidth / 4 * 1, 25 * (j / 2 + 1) + topImages[0].getHeight()
							+ faceImages[j][0].getHeight() * (j / 2), Graphics.TOP | Graphics.HCENTER);
					// scores holds the sorted scores and rankings[j] is unit j's place, so
					// scores[rankings[j]] is unit j's own score. Tied units share a place and show
					// the same value. Three digits are drawn instead of six.
					drawNumber(g, scores[rankings[j]], screenWidth / 4 * 1 - 25, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2 + 1), 3, 0);
					g.drawImage(topImages[3 + rankings[j]], screenWidth / 4 * 1, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2) - 5, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					g.drawImage(faceImages[j][0], screenWidth / 4 * 3, 25 * (j / 2 + 1) + topImages[0].getHeight()
							+ faceImages[j][0].getHeight() * (j / 2), Graphics.TOP | Graphics.HCENTER);
					drawNumber(g, scores[rankings[j]], screenWidth / 4 * 3 - 25, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2 + 1), 3, 0);
					g.drawImage(topImages[3 + rankings[j]], screenWidth / 4 * 3, 25 * (j / 2 + 1)
							+ topImages[0].getHeight() + faceImages[j][0].getHeight() * (j / 2) - 5, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
			g.setColor(0xffffff);
			String m2[] = wrapText(GameData.rankingTexts[1], screenWidth - 20);
			for (int j = 0; j < m2.length; j++) {
				g.drawString(m2[j], screenWidth / 2, (screenHeight) - defaultFont.getHeight() * 3 + defaultFont.getHeight()
						* j, Graphics.TOP | Graphics.HCENTER);
			}
			if (softKeyLayout != 1) {
				g.drawString("", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("确定", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			} else {
				g.drawString("确定", 0, screenHeight - defaultFont.getHeight(), 0);
				g.drawString("", screenWidth - defaultFont.getHeight() * 2, screenHeight - defaultFont.getHeight(), 0);
			}
			break;
		default:
			break;
		}
	}

	private void drawLoading(Graphics g) {
		// Incremented here as well as in run(), so the background scrolls faster on this screen.
		// paint also runs during loading through serviceRepaints in loadNextImages.
		frameCounter++;
		for (int i = 0; i < screenWidth / titleImages[0].getWidth() + 1; i++) {
			for (int j = 0; j < screenHeight / titleImages[0].getHeight() + 2; j++) {
				g.drawImage(titleImages[0], i * titleImages[0].getWidth(), j * titleImages[0].getHeight()
						- (frameCounter % titleImages[0].getHeight()), 0);
			}
		}
		g.setColor(0xffffff);
		g.drawString("载入中", screenWidth / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("请稍候。。。", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);
		g.fillRect((screenWidth - 100) / 2, screenHeight - 20, 100, 4);
		g.setColor(0x0000ff);
		// Track of 100 pixels starting at x = 70. For 107 of 214 images the blue fill is 50 pixels
		// wide. The zero check covers frames before step 0 has summed loadTotal.
		if (loadTotal != 0)
			g.fillRect((screenWidth - 100) / 2, screenHeight - 20 + 1, (loadedCount * 100) / loadTotal, 2);
	}

	private void drawIntro(Graphics g) {
		// While scrolling, the background slides down 5 pixels per frame until its top reaches the
		// screen top. Then the title image and the continue hint are drawn.
		if (introScrolling) {
			introOffset += 5;
			if (introOffset > getHeight()) {
				introOffset = getHeight();
				introScrolling = false;
			}
			g.drawImage(introBackground, 0, -getHeight() + introOffset, 0);
		} else {
			g.drawImage(introBackground, 0, -getHeight() + introOffset, 0);
			g.drawImage(introTitle, getWidth() / 2 - introTitle.getWidth() / 2, getHeight() / 2, 0);
			g.setColor(0xffffff);
			g.fillRect(0, screenHeight - 35, screenWidth, 20);
			g.setColor(0xff0000);
			g.drawString("按 5 键 继 续", screenWidth / 2, screenHeight - 35 + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * 显示地图内容
	 */
	private void drawMapView(Graphics g) {
		// The map is drawn only in the area above the 40-pixel HUD strip at the bottom.
		map.draw(g, screenWidth, screenHeight - 40);
	}

	/**
	 * 用来画框框
	 * 
	 * @param g
	 * @param message
	 */
	private void drawDialogBox(Graphics g, String[] message) {
		// The box grows with the message up to four lines and is centred in the board area. For 3
		// lines with a 16-pixel font and 8-pixel corners, h = 48 + 16 = 64 and y = (260 - 64) >> 1
		// = 98.
		int x = 5;
		int y;
		int h;
		if (message.length <= 4) {
			y = (screenHeight - 40 - ((message.length) * defaultFont.getHeight() + (bbImages[0].getHeight() * 2))) >> 1;
			h = message.length * defaultFont.getHeight() + bbImages[0].getHeight() * 2;
		} else {
			y = (screenHeight - 40 - (4 * defaultFont.getHeight() + (bbImages[0].getHeight() * 2))) >> 1;
			h = 4 * defaultFont.getHeight() + bbImages[0].getHeight() * 2;
		}
		int w = screenWidth - 5;
		g.setColor(0xff);
		g.fillRect(x - 1, y + 1, w, h);
		// bbImages[5] and [7] tile the top and bottom edges, [4] and [6] the left and right edges,
		// and [0]..[3] cap the four corners.
		for (int i = 0; i < w / bbImages[5].getWidth(); i++) {
			g.drawImage(bbImages[5], x + i * bbImages[5].getWidth(), y, 0);
			g.drawImage(bbImages[7], x + i * bbImages[7].getWidth(), y + h + 1, 0);
		}
		for (int i = 0; i < h / bbImages[4].getHeight() + 1; i++) {
			g.drawImage(bbImages[4], x - bbImages[4].getWidth() - 1, y + bbImages[4].getHeight() * i, 0);
			g.drawImage(bbImages[6], x - bbImages[6].getWidth() + w, y + bbImages[6].getHeight() * i, 0);
		}
		g.drawImage(bbImages[0], x - bbImages[0].getWidth(), y, 0);
		g.drawImage(bbImages[1], x + w - bbImages[0].getWidth(), y, 0);
		g.drawImage(bbImages[2], x - bbImages[0].getWidth(), y + h, 0);
		g.drawImage(bbImages[3], x + w - bbImages[0].getWidth(), y + h, 0);

		g.setColor(0xffffff);
		for (int i = 0; i < message.length; i++) {
			g.drawString(message[i], x, y + i * defaultFont.getHeight() + bbImages[0].getHeight(), 0);
		}
	}

	/**
	 * Draws the overlay for the stage of the unit whose turn it is. It reads units[selectedUnit]
	 * throughout.
	 */
	private void drawUnitStatus(Graphics g, int unitIndex) {
		Unit u = units[selectedUnit];
		switch (u.stage) {
		case 0:
			// Stage 0: over the player's idle unit a "go" marker bobs 1 pixel every two frames
			// above the sprite, with the first hint text in the HUD.
			if (selectedUnit == playerUnit && u.moveState != 12) {
				g.drawImage(goImage, u.x + map.offsetX + 16, u.y + map.offsetY
						- unitSprites[u.type][0].getHeight() + 8 - goImage.getHeight() + frameCounter % 4 / 2,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString(GameData.hints[0], 50, screenHeight - 40 + (40 - defaultFont.getHeight()) / 2, 0);
			}
			break;
		case 2:
			if (selectedUnit == playerUnit) {
				g.drawImage(winImage, screenWidth / 2, (screenHeight - winImage.getHeight()) / 2, Graphics.TOP
						| Graphics.HCENTER);
				g.setColor(0xff0000);
				g.drawString("恭喜您胜利了", screenWidth / 2, screenHeight - defaultFont.getHeight() * 2, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("按确认键返回菜单", screenWidth / 2, screenHeight - defaultFont.getHeight(), Graphics.TOP
						| Graphics.HCENTER);
			}
			break;
		case 3:
			g.drawImage(loseImage, screenWidth / 2, (screenHeight - loseImage.getHeight()) / 2, Graphics.TOP
					| Graphics.HCENTER);
			g.setColor(0xff);
			if (selectedUnit == playerUnit) {
				g.drawString("很遗憾，你失败了", screenWidth / 2, screenHeight - defaultFont.getHeight() * 2, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("按确认键返回菜单", screenWidth / 2, screenHeight - defaultFont.getHeight(), Graphics.TOP
						| Graphics.HCENTER);
			} else {
				g.drawString(teamName(selectedUnit) + "失败了", screenWidth / 2, screenHeight - defaultFont.getHeight()
						* 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("按确认键继续", screenWidth / 2, screenHeight - defaultFont.getHeight(), Graphics.TOP
						| Graphics.HCENTER);
			}
			break;
		case 8: {
			// Stage 8, card picker: collect the indices of held cards, then lay them out with
			// spacing (width - 50) / (count + 1) starting at x = 50. With three cards on a
			// 240-pixel screen the spacing is 47, giving x = 50, 97 and 144. The selected card is
			// drawn 10 pixels higher.
			int length = 0;
			for (int i1 = 0; i1 < units[selectedUnit].cardCounts.length; i1++) {
				if (units[selectedUnit].cardCounts[i1] >= 1) {
					length++;
				}
			}
			int[] heldCards = new int[length];
			int j1 = 0;
			for (int k1 = 0; k1 < units[selectedUnit].cardCounts.length; k1++) {
				if (units[selectedUnit].cardCounts[k1] >= 1) {
					heldCards[j1] = k1;
					j1++;
				}
			}
			int index = 0;
			for (int index1 = 0; index1 < heldCards.length; index1++) {
				if (heldCards[index1] != units[selectedUnit].selectedItem) {
					g.drawImage(cardImages[heldCards[index1]], 50 + (screenWidth - 50) / (length + 1) * index1, screenHeight
							- (20 + cardImages[0].getHeight()), 0);
				} else {
					index = index1;
				}
			}
			g.drawImage(cardImages[units[selectedUnit].selectedItem], 50 + (screenWidth - 50) / (length + 1) * index,
					screenHeight - (30 + cardImages[0].getHeight()), 0);
			g.setColor(0xff0000);
			g.drawString(GameData.cardNames[units[selectedUnit].selectedItem] + " × "
					+ units[selectedUnit].cardCounts[units[selectedUnit].selectedItem], (screenWidth - 50) / 2 + 50, screenHeight
					- defaultFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
			break;
		case 11:
			// Stage 11, target choice: the selected item decides what is shown, either an aim
			// marker on the current candidate tile, a row of choices, or the other players'
			// portraits.
			switch (units[selectedUnit].selectedItem) {
			case 0:
				g.drawImage(aimImage, units[selectedUnit].candidateX[units[selectedUnit].candidateIndex] + map.offsetX + 16,
						units[selectedUnit].candidateY[units[selectedUnit].candidateIndex] + map.offsetY - 16, Graphics.TOP
								| Graphics.HCENTER);
				break;
			case 2:
				// Item 2: candidateCount choices spread evenly across the width using azSprites[5
				// + i]. The current one is raised 5 pixels.
				for (int i1 = 0; i1 < units[selectedUnit].candidateCount; i1++) {
					if (i1 == units[selectedUnit].candidateIndex) {
						g.drawImage(azSprites[i1 + 5], screenWidth / (units[selectedUnit].candidateCount + 1) * (i1 + 1),
								screenHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage(azSprites[i1 + 5], screenWidth / (units[selectedUnit].candidateCount + 1) * (i1 + 1),
								screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			case 5:
			case 8:
				// Items 5 and 8: three slots for the other players. Slots at or past the unit's
				// own type shift by one to skip itself, so type 1 shows teams 0, 2 and 3. The
				// current candidate is drawn 10 pixels higher.
				for (int i1 = 0; i1 < units.length - 1; i1++) {
					if (i1 != units[selectedUnit].candidateIndex) {
						if (i1 < units[selectedUnit].type) {
							g.drawImage(faceImages[i1][0], screenWidth / units.length * (i1 + 1), screenHeight / 2,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawImage(faceImages[(i1 + 1) % units.length][0], screenWidth / units.length * (i1 + 1),
									screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
						}
					} else if (i1 < units[selectedUnit].type) {
						g.drawImage(faceImages[i1][0], screenWidth / units.length * (i1 + 1), screenHeight / 2 - 10,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage(faceImages[(i1 + 1) % units.length][0], screenWidth / units.length * (i1 + 1),
								screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (units[selectedUnit].actionPhase) {
			case 0:
				// Action phase 0: while actionCounter is 6 or more, the projectile is drawn
				// (counter - 6) * 10 pixels above the target, so counter 10 is 40 pixels up. Below
				// 6, bombImages[2 - counter / 2] steps through frames 0, 1, 2 as the counter falls
				// from 5 to 0.
				if (units[selectedUnit].actionCounter >= 6) {
					g.drawImage(feidanImage, units[selectedUnit].candidateX[units[selectedUnit].candidateIndex] + map.offsetX
							+ 16, units[selectedUnit].candidateY[units[selectedUnit].candidateIndex] + map.offsetY - 16
							- (units[selectedUnit].actionCounter - 6) * 10, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				if (units[selectedUnit].actionCounter >= 0) {
					g.drawImage(bombImages[2 - units[selectedUnit].actionCounter / 2],
							units[selectedUnit].candidateX[units[selectedUnit].candidateIndex] + map.offsetX + 16,
							units[selectedUnit].candidateY[units[selectedUnit].candidateIndex] + map.offsetY - 16, Graphics.TOP
									| Graphics.HCENTER);
				}
				break;
			case 10:
				g.drawImage(bombImages[2 - (units[selectedUnit].actionCounter - 1) / 2], units[selectedUnit].x + map.offsetX + 16,
						units[selectedUnit].y + map.offsetY - 16, Graphics.TOP | Graphics.HCENTER);
				break;
			default:
				break;
			}
			break;
		case 14:
			// Stage 14: when a yes/no answer is pending, confirmChoice picks which pair of the
			// four yesNoImages is drawn. Any unit message then appears in a dialog box.
			if (u.confirmPending == 1) {
				if (u.confirmChoice) {
					g.drawImage(yesNoImages[0], screenWidth / 2 - 20, screenHeight - 40 - 30, Graphics.TOP
							| Graphics.HCENTER);
					g.drawImage(yesNoImages[3], screenWidth / 2 + 20, screenHeight - 40 - 30, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					g.drawImage(yesNoImages[1], screenWidth / 2 - 20, screenHeight - 40 - 30, Graphics.TOP
							| Graphics.HCENTER);
					g.drawImage(yesNoImages[2], screenWidth / 2 + 20, screenHeight - 40 - 30, Graphics.TOP
							| Graphics.HCENTER);
				}
			}
			if (u.message != null) {
				drawDialogBox(g, wrapText(u.message, screenWidth - 50));
			}
			break;
		case 15:
			if (u.message != null) {
				drawDialogBox(g, wrapText(u.message, screenWidth - 50));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws drawOrder front to back in sorted y order. Ids below firstUnitId resolve through
	 * pieceAt, all others index units[id - firstUnitId].
	 */
	private void drawObjects(Graphics g) {
		for (int i = 0; i < drawOrder[0].length; i++) {
			if (drawOrder[0][i] < firstUnitId) {
				Piece k = pieceAt(drawOrder[0][i]);
				if (k != null && (k.x <= screenWidth || k.x >= 0 || k.y <= screenHeight - 80 || screenHeight >= 0)) {
					switch (k.type) {
					case 2: // 地产
						// Owner 0 means unowned. Such a lot is drawn only once it has a level,
						// using subtype for the sprite row and adding the sell sign.
						if (k.owner == 0) { // 未拥有
							if (k.level != 0) {
								if (k.facing == 3) {
									g.drawImage(houseSprites[k.subtype - 1][(k.level) * 2], k.x + map.offsetX
											+ GameData.houseOffsets[0][(k.subtype - 1) * 4 + k.level - 1], k.y + map.offsetY
											+ GameData.houseOffsets[1][(k.subtype - 1) * 4 + k.level - 1], 0);
								} else {
									g.drawImage(houseSprites[k.subtype - 1][(k.level) * 2 - 1], k.x + map.offsetX
											+ GameData.houseOffsets[0][(k.subtype - 1) * 4 + k.level - 1], k.y + map.offsetY
											+ GameData.houseOffsets[1][(k.subtype - 1) * 4 + k.level - 1], 0);
								}
								g.drawImage(sellImage, k.x + map.offsetX + 16, k.y + map.offsetY - 16, Graphics.TOP
										| Graphics.HCENTER);
							}
						} else { // 已拥有
							// Owned lot: level 0 shows the owner's plain plot sprite. Higher
							// levels use sprite level*2 when facing is 3 and level*2 - 1
							// otherwise, shifted by houseOffsets entry (owner - 1) * 4 + level -
							// 1. For owner 2, level 3, facing 3 that is sprite [1][6] and offset
							// 6.
							if (k.level != 0) {
								if (k.facing == 3) {
									g.drawImage(houseSprites[k.owner - 1][(k.level) * 2], k.x + map.offsetX
											+ GameData.houseOffsets[0][(k.owner - 1) * 4 + k.level - 1], k.y + map.offsetY
											+ GameData.houseOffsets[1][(k.owner - 1) * 4 + k.level - 1], 0);
								} else {
									g.drawImage(houseSprites[k.owner - 1][(k.level) * 2 - 1], k.x + map.offsetX
											+ GameData.houseOffsets[0][(k.owner - 1) * 4 + k.level - 1], k.y + map.offsetY
											+ GameData.houseOffsets[1][(k.owner - 1) * 4 + k.level - 1], 0);
								}
							} else {
								g.drawImage(houseSprites[k.owner - 1][0], k.x + map.offsetX, k.y + map.offsetY, 0);
							}
						}
						break;
					case 3:
						// Buildings are anchored by their bottom edge to the tile. Subtype 1 also
						// flashes buildingImages[16] over itself on even frames.
						g.drawImage(buildingImages[k.subtype - 1], k.x + map.offsetX + 16, k.y
								- buildingImages[k.subtype - 1].getHeight() + map.offsetY + 8, Graphics.TOP | Graphics.HCENTER);
						if (k.subtype == 1 && (frameCounter % 2) == 0) {
							g.drawImage(buildingImages[16], k.x + map.offsetX + 16 - 1,
									k.y - buildingImages[k.subtype - 1].getHeight() + map.offsetY + 8, Graphics.TOP
											| Graphics.HCENTER);
						}
						break;
					case 4:
						g.drawImage(dileiImage, k.x + map.offsetX + 16, (k.y) + map.offsetY - 8 + 12, Graphics.TOP
								| Graphics.HCENTER);
						break;
					default:
						break;
					}
				}
			} else {
				Unit u = units[drawOrder[0][i] - firstUnitId];
				// Units are drawn by stage. Stage 4 is walking: (frameCounter % 8) / 2 cycles
				// stand, step, stand, other step, and step frames sit one pixel lower. Facing 0..3
				// selects the sprite base 0, 3, 8 or 11.
				switch (u.stage) {
				case 4:
					switch (u.facing) {
					case 0:
						switch (((frameCounter % 8) / 2)) {
						case 0:
							g.drawImage(unitSprites[u.type][0], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 1:
							g.drawImage(unitSprites[u.type][1], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 2:
							g.drawImage(unitSprites[u.type][0], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 3:
							g.drawImage(unitSprites[u.type][2], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						default:
							break;
						}
						break;
					case 1:
						switch (((frameCounter % 8) / 2)) {
						case 0:
							g.drawImage(unitSprites[u.type][3], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 1:
							g.drawImage(unitSprites[u.type][4], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 2:
							g.drawImage(unitSprites[u.type][3], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 3:
							g.drawImage(unitSprites[u.type][5], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						default:
							break;
						}
						break;
					case 2:
						switch (((frameCounter % 8) / 2)) {
						case 0:
							g.drawImage(unitSprites[u.type][8], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 1:
							g.drawImage(unitSprites[u.type][9], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 2:
							g.drawImage(unitSprites[u.type][8], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 3:
							g.drawImage(unitSprites[u.type][10], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						default:
							break;
						}
						break;
					case 3:
						switch (((frameCounter % 8) / 2)) {
						case 0:
							g.drawImage(unitSprites[u.type][11], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 1:
							g.drawImage(unitSprites[u.type][12], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 2:
							g.drawImage(unitSprites[u.type][11], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4,
									Graphics.TOP | Graphics.HCENTER);
							break;
						case 3:
							g.drawImage(unitSprites[u.type][13], u.x + map.offsetX + 16,
									u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5,
									Graphics.TOP | Graphics.HCENTER);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					// Walking resets the bounce state, so the next stage-7 animation starts its
					// hop from zero.
					bounceVelocity = 0;
					savedCounter = 0;
					bounceCounter = 0;
					bounceOffset = 0;
					break;
				case 7:
					// Stage 7: for facing 1 and 3 the az sprite is drawn before the body, which
					// puts it behind. For facing 0 and 2 it is drawn after, in front.
					// advanceBounce moves it while stepCount is in range, and past that range it
					// stays on azSprites[moveSteps + 4].
					if (u.facing == 1 || u.facing == 3) {
						if (u.stepCount >= 10 && u.stepCount <= 22) {
							advanceBounce();
							g.drawImage(azSprites[frameCounter % 5], u.x + map.offsetX + bounceCounter, u.y + map.offsetY - 7
									+ bounceOffset - 16, 0);
						} else if (u.stepCount > 22) {
							g.drawImage(azSprites[u.moveSteps + 4], u.x + map.offsetX + bounceCounter, u.y + map.offsetY - 7
									+ bounceOffset - 16, 0);
						}
					}
					switch (u.facing) {
					case 0:
						g.drawImage(unitSprites[u.type][6], u.x + map.offsetX + 16,
								u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5, Graphics.TOP
										| Graphics.HCENTER);
						break;
					case 1:
						g.drawImage(unitSprites[u.type][7], u.x + map.offsetX + 16,
								u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4, Graphics.TOP
										| Graphics.HCENTER);
						break;
					case 2:
						g.drawImage(unitSprites[u.type][14], u.x + map.offsetX + 16,
								u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 5, Graphics.TOP
										| Graphics.HCENTER);
						break;
					case 3:
						g.drawImage(unitSprites[u.type][15], u.x + map.offsetX + 16,
								u.y + map.offsetY - unitSprites[u.type][0].getHeight() + 8 + 4, Graphics.TOP
										| Graphics.HCENTER);
						break;
					default:
						break;
					}
					if (u.facing == 0 || u.facing == 2) {
						if (u.stepCount >= 10 && u.stepCount <= 30) {
							advanceBounce();
							g.drawImage(azSprites[frameCounter % 5], u.x + map.offsetX + bounceCounter, u.y + map.offsetY - 7
									+ bounceOffset - 16, 0);
						} else if (u.stepCount > 30) {
							g.drawImage(azSprites[u.moveSteps + 4], u.x + map.offsetX + bounceCounter, u.y + map.offsetY - 7
									+ bounceOffset - 16, 0);
						}
					}
					break;
				default:
					// Any other stage draws the standing frame for the facing.
					switch (u.facing) {
					case 0:
						g.drawImage(unitSprites[u.type][0], u.x + map.offsetX + 16, u.y + map.offsetY
								- unitSprites[u.type][0].getHeight() + 8 + 5, Graphics.TOP | Graphics.HCENTER);
						break;
					case 1:
						g.drawImage(unitSprites[u.type][3], u.x + map.offsetX + 16, u.y + map.offsetY
								- unitSprites[u.type][0].getHeight() + 8 + 4, Graphics.TOP | Graphics.HCENTER);
						break;
					case 2:
						g.drawImage(unitSprites[u.type][8], u.x + map.offsetX + 16, u.y + map.offsetY
								- unitSprites[u.type][0].getHeight() + 8 + 5, Graphics.TOP | Graphics.HCENTER);
						break;
					case 3:
						g.drawImage(unitSprites[u.type][11], u.x + map.offsetX + 16, u.y + map.offsetY
								- unitSprites[u.type][0].getHeight() + 8 + 4, Graphics.TOP | Graphics.HCENTER);
						break;
					default:
						break;
					}
					break;
				}
			}
		}
	}

	private void drawHud(Graphics g) {
		// Tiles the middle of the HUD bar. Dividing by width - 1 adds copies, so a 20-pixel tile
		// gives 240 / 19 = 12 copies covering the full 240 pixels. The end caps are drawn over
		// both ends.
		for (int i = 0; i < screenWidth / (stateBars[1].getWidth() - 1); i++) {
			g.drawImage(stateBars[1], i * stateBars[1].getWidth(), screenHeight - 40, 0);
		}
		g.drawImage(stateBars[0], 0, screenHeight - 40, 0);
		g.drawImage(stateBars[2], screenWidth - stateBars[2].getWidth(), screenHeight - 40, 0);

		// Portrait by displayMode: 0 is the normal face with the shared blink, 1 bobs
		// faceImages[1] up 4 pixels on odd frames, and anything else shows faceImages[2] with
		// overlay [4] on alternate pairs of frames.
		if (units[selectedUnit].displayMode == 0) {
			g.drawImage(faceImages[selectedUnit][0], 0, screenHeight - faceImages[selectedUnit][0].getHeight(), 0);
			if ((frameCounter + random.nextInt() % 4) % 30 == 0 && !blinkToggle) {
				g.drawImage(faceImages[selectedUnit][3], 0 + GameData.faceOffsets[selectedUnit * 4], screenHeight
						- faceImages[selectedUnit][0].getHeight() + GameData.faceOffsets[selectedUnit * 4 + 1], 0);
				blinkToggle = true;
			} else if (blinkToggle) {
				g.drawImage(faceImages[selectedUnit][3], 0 + GameData.faceOffsets[selectedUnit * 4], screenHeight
						- faceImages[selectedUnit][0].getHeight() + GameData.faceOffsets[selectedUnit * 4 + 1], 0);
				blinkToggle = false;
			}
		} else if (units[selectedUnit].displayMode == 1) {
			g.drawImage(faceImages[selectedUnit][1], 0, screenHeight - faceImages[selectedUnit][0].getHeight()
					- (frameCounter % 2) * 4, 0);
		} else {
			g.drawImage(faceImages[selectedUnit][2], 0, screenHeight - faceImages[selectedUnit][2].getHeight(), 0);
			if (frameCounter % 4 / 2 == 0) {
				g.drawImage(faceImages[selectedUnit][4], 0 + GameData.faceOffsets[selectedUnit * 4 + 2], screenHeight
						- faceImages[selectedUnit][2].getHeight() + GameData.faceOffsets[selectedUnit * 4 + 3], 0);
			}
		}

		g.drawImage(coinImage, 0, 0, 0);
		if (units[selectedUnit].money > 0)
			drawNumber(g, units[selectedUnit].money, 0 + coinImage.getWidth(), 0, 6, 0);

		// The caption shows two lines at a time to the right of the portrait. The second line is
		// skipped when the caption has only one line left.
		if (messageLines != null) {
			g.setColor(0xffffff);
			g.drawString(messageLines[messageIndex], 50, screenHeight - 40, 0);
			if (messageIndex + 1 < messageLines.length) {
				g.drawString(messageLines[messageIndex + 1], 50, screenHeight - (40 - defaultFont.getHeight()), 0);
			}
		}
	}

	/**
	 * Draws the board at r pixels per tile at (l, t). Only the lots and units of the team under
	 * shopCursor are marked.
	 */
	public void drawMinimap(Graphics g, int l, int t, int r) {
		g.setColor(0);
		g.fillRect(l, t, map.columns * r, map.rows * r);
		g.setColor(0xffffff);
		g.drawRect(l, t, map.columns * r, map.rows * r);
		for (int j = 0; j < map.rows; j++) {
			for (int i = 0; i < map.columns; i++) {
				if (map.terrain[i][j] > 2 && map.terrain[i][j] < 10) {
					g.drawRect(i * r + l, j * r + t, r, r);
				}
			}
		}
		for (int i = 0; i < pieces.length; i++) {
			Piece p = pieces[i];
			if (p.type == 2) {
				// Inverts the isometric placement used by buildMap (x = 16(a - b), y = 8(a + b)).
				// A lot at x = 48, y = 56 gives (3 + 7) >> 1 = 5 and (7 - 3) >> 1 = 2.
				int x = ((p.x) / 16 + p.y / 8) >> 1;
				int y = (p.y / 8 - (p.x) / 16) >> 1;

				if (p.type != 0 && p.owner - 1 == shopCursor) {
					switch (p.owner) {
					case 1:
						g.setColor(GameData.teamColors[0]);
						// Lots with status 11 blink, shown for 5 frames out of every 10; all other
						// lots are filled solid in the owner's colour.
						if (p.status == 11) {
							if ((frameCounter % 10) / 5 == 0) {
								g.fillRect(x * r + l, y * r + t, r, r);
							}
						} else {
							g.fillRect(x * r + l, y * r + t, r, r);
						}
						break;
					case 2:
						g.setColor(GameData.teamColors[1]);
						if (p.status == 11) {
							if ((frameCounter % 10) / 5 == 0) {
								g.fillRect(x * r + l, y * r + t, r, r);
							}
						} else {
							g.fillRect(x * r + l, y * r + t, r, r);
						}
						break;
					case 3:
						g.setColor(GameData.teamColors[2]);
						if (p.status == 11) {
							if ((frameCounter % 10) / 5 == 0) {
								g.fillRect(x * r + l, y * r + t, r, r);
							}
						} else {
							g.fillRect(x * r + l, y * r + t, r, r);
						}
						break;
					case 4:
						g.setColor(GameData.teamColors[3]);
						if (p.status == 11) {
							if ((frameCounter % 10) / 5 == 0) {
								g.fillRect(x * r + l, y * r + t, r, r);
							}
						} else {
							g.fillRect(x * r + l, y * r + t, r, r);
						}
						break;
					default:
						g.setColor(0xffffff);
						if (p.status == 11) {
							if ((frameCounter % 10) / 5 == 0) {
								g.fillRect(x * r + l, y * r + t, r, r);
							}
						} else {
							g.fillRect(x * r + l, y * r + t, r, r);
						}
						break;
					}
				}
			}
		}
		for (int i = 0; i < units.length; i++) {
			Unit p = units[i];
			int x = ((p.x) / 16 + p.y / 8) >> 1;
			int y = (p.y / 8 - (p.x) / 16) >> 1;

			// Units get a filled circle in their team colour, except those whose stage is 1000.
			if (p.stage != 1000 && p.type == shopCursor) {
				switch (p.type) {
				case 0:
					g.setColor(GameData.teamColors[0]);
					g.fillArc(x * r + l, y * r + t, r, r, 0, 360);
					break;
				case 1:
					g.setColor(GameData.teamColors[1]);
					g.fillArc(x * r + l, y * r + t, r, r, 0, 360);
					break;
				case 2:
					g.setColor(GameData.teamColors[2]);
					g.fillArc(x * r + l, y * r + t, r, r, 0, 360);
					break;
				case 3:
					g.setColor(GameData.teamColors[3]);
					g.fillArc(x * r + l, y * r + t, r, r, 0, 360);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws exactly `places` digits, zero-padded, and drops higher digits through % 10: 1234 with
	 * 6 places is 001234, and 1234567 is 234567. Negative numbers are drawn as zeros.
	 */
	public void drawNumber(Graphics g, int number, int startX, int startY, int places, int atlasIndex) {
		int value = number;
		if (value < 0) value = 0;
		for (int i = 0; i < places; i++) {
			int divisor = powerOfTen(places - i - 1);
			int digit = (value / divisor) % 10;
			g.drawImage(numberImages[atlasIndex][digit], startX + numberImages[atlasIndex][0].getWidth() * i, startY, 0);
		}
	}

	/**
	 * Returns 10 to the power of exponent by repeated multiplication; 0 or a negative exponent
	 * gives 1.
	 */
	public int powerOfTen(int exponent) {
		int result = 1;
		if (exponent == 0) return result;
		for (int i = 0; i < exponent; i++) {
			result *= 10;
		}
		return result;
	}

	/**
	 * Maps a seat to its character name. -1 gives the no-owner label, and any other out-of-range
	 * seat gives an error label instead of throwing.
	 */
	public String teamName(int seat) {
		String name;

		switch (seat) {
		case -1:
			name = "无人的";
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			name = GameData.characterInfo[seat][0];
			break;
		default:
			name = "error!";
			break;
		}
		return name;
	}

	/**
	 * 更新所有动画的状态
	 */
	public void updateCurrent() {
		// Advances the logic for the current screen code, matching the draw dispatch in paint.
		if (screen == -2) {
			updateLogo();
		} else if (screen == 0) {
			updateMainMenu();
		} else if (screen == 1) {
			updateSoundToggle();
		} else if (screen == 2) {
			updateHelpScroll();
		} else if (screen == 3) {
			updateAboutScroll();
		} else if (screen == 4) {
			updateMapScreen();
		} else if (screen == -1) {
			updateSplash();
		} else if (screen == 5) {
			updateLoading();
		} else if (screen == 200) {
			updateEmpty();
		} else if (screen == 7) {
			updateCharacterSelect();
		} else if (screen == 9) {
			updateContinueConfirm();
		} else if (screen == 10) {
			updateSaveConfirm();
		} else if (screen == 11) {
			updateNewGameConfirm();
		} else if (screen == 12) {
			updateQuitConfirm();
		}
	}

	/**
	 * With a game in progress, confirm saves before quitting and cancel quits without saving.
	 * Outside a game it quits on its first frame. Clearing running ends run() and then the
	 * application.
	 */
	private void updateQuitConfirm() {
		if (inGame) {
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				saveGame();
				if (musicOn) {
					stopSound();
				}
				running = false;
			} else if (cancelKey) {
				cancelKey = false;
				if (musicOn) {
					stopSound();
				}
				running = false;
			}
		} else {
			if (musicOn) {
				stopSound();
			}
			running = false;
		}
	}

	/**
	 * Without a save there is nothing to protect, so the new game starts on the first frame
	 * without asking.
	 */
	private void updateNewGameConfirm() {
		if (hasSaveData()) {
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				deleteSaveData();
				startNewGame();
				screen = 5;
				inGame = false;
			} else if (cancelKey) {
				cancelKey = false;
				screen = 0;
			}
		} else {
			startNewGame();
			screen = 5;
			inGame = false;
		}
	}

	/**
	 * Both keys return to the title menu; only confirm saves first.
	 */
	private void updateSaveConfirm() {
		if (confirmKey || selectKey) {
			confirmKey = false;
			selectKey = false;
			saveGame();
			screen = 0;
		} else if (cancelKey) {
			cancelKey = false;
			screen = 0;
		}
	}

	private void updateContinueConfirm() {
		if (hasSaveData()) {
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				// screen is set before loading so that a failing loadGame, which resets screen to
				// 0 itself, wins. initGameObjects builds a fresh board that loadGame then
				// overwrites.
				screen = 5;
				try {
					initGameObjects();
					loadGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
				skipCharacterSelect = true;
			} else if (cancelKey) {
				cancelKey = false;
				screen = 0;
			}
		} else {
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				screen = 0;
			} else if (cancelKey) {
				cancelKey = false;
				screen = 0;
			}
		}
	}

	/**
	 * Builds a fresh board: 100 pieces with ids 1..100, and since the last index is 99,
	 * firstUnitId = 101 and the units get ids 101..104. buildMap then places everything and resets
	 * the day, the bounce state and the select skip.
	 */
	private void startNewGame() {
		pieces = null;
		units = null;
		drawOrder = null;
		System.gc();
		pieces = new Piece[100];
		units = new Unit[4];
		drawOrder = new int[2][pieces.length + units.length];
		int index = 0;
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = new Piece();
			pieces[i].id = i + 1;
			index = i;
		}

		firstUnitId = index + 2;
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit(this, i, 0, 0, 0, 0);
			units[i].id = index + i + 2;
		}
		buildMap();
		refreshVisible();
		dayNumber = 1;
		skipCharacterSelect = false;
		bounceVelocity = 0;
		savedCounter = 0;
		bounceCounter = 0;
		bounceOffset = 0;
	}

	/**
	 * Advances the select phases. Phase 0 runs the diagonal wipe, phase 1 reads left, right and
	 * confirm, and phase 2 runs the top-and-bottom reveal into the board.
	 */
	private void updateCharacterSelect() {
		switch (selectPhase) {
		case 0:
			wipeTimer++;
			if (wipeTimer % 5 == 0) {
				wipeProgress++;
			}

			// The wipe starts from the corner picked by cursorTeam: 0 top-left, 1 top-right, 2
			// bottom-left, 3 bottom-right. Every tile with i + j < wipeProgress gains 1 each
			// frame, so a reached tile passes its three transition frames in three frames.
			switch (cursorTeam) {
			case 0:
				for (int i = 0; i < wipeProgress; i++) {
					for (int j = 0; j < wipeProgress; j++) {
						if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && i + j < wipeProgress) {
							wipeGrid[i][j]++;
						}
					}
				}
				break;
			case 1:
				for (int i = 0; i < wipeProgress; i++) {
					for (int j = 0; j < wipeProgress; j++) {
						if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && i + j < wipeProgress) {
							wipeGrid[wipeGrid.length - 1 - i][j]++;
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i < wipeProgress; i++) {
					for (int j = 0; j < wipeProgress; j++) {
						if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && i + j < wipeProgress) {
							wipeGrid[i][wipeGrid[0].length - 1 - j]++;
						}
					}
				}
				break;
			case 3:
				for (int i = 0; i < wipeProgress; i++) {
					for (int j = 0; j < wipeProgress; j++) {
						if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && i + j < wipeProgress) {
							wipeGrid[wipeGrid.length - 1 - i][wipeGrid[0].length - 1 - j]++;
						}
					}
				}
				break;
			default:
				break;
			}
			// The wipe ends when wipeProgress equals columns plus rows, one step after the far
			// corner has been reached. An 11 by 13 grid takes 24 steps of 5 frames, 120 frames in
			// all. The grid is then zeroed for the next wipe.
			if (wipeProgress == (wipeGrid[0].length + wipeGrid.length)) {
				selectPhase = 1;
				curTeam = cursorTeam;
				wipeProgress = 0;
				wipeTimer = 0;
				slideOffset = 0;
				slideVelocity = 0;
				slideStage = 0;

				for (int i = 0; i < wipeGrid.length; i++) {
					for (int j = 0; j < wipeGrid[i].length; j++) {
						wipeGrid[i][j] = 0;
					}
				}
			}
			break;
		case 1:
			// Left and right wrap cursorTeam within 0..3 and start a new wipe. Confirm fixes the
			// character as both playerUnit and selectedUnit.
			if (leftKey) {
				leftKey = false;
				selectPhase = 0;
				cursorTeam--;
				if (cursorTeam < 0) {
					cursorTeam = 3;
				}
				break;
			}
			if (rightKey) {
				rightKey = false;
				selectPhase = 0;
				cursorTeam++;
				if (cursorTeam > 3) {
					cursorTeam = 0;
				}
				break;
			}
			if (selectKey || confirmKey) {
				selectKey = false;
				confirmKey = false;
				playerUnit = curTeam;
				selectedUnit = curTeam;
				selectPhase = 2;
				break;
			}
			break;
		case 2:
			wipeTimer++;
			if (wipeTimer % 5 == 0) {
				wipeProgress++;
			}
			// Opens rows from the top and, mirrored, from the bottom toward the middle.
			for (int i = 0; i < wipeGrid.length; i++) {
				for (int j = 0; j < wipeProgress; j++) {
					if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && j < wipeProgress) {
						wipeGrid[i][j]++;
					}
				}
			}
			for (int i = 0; i < wipeGrid.length; i++) {
				for (int j = 0; j < wipeProgress; j++) {
					if (i < wipeGrid.length && i >= 0 && j < wipeGrid[0].length && j >= 0 && j < wipeProgress) {
						wipeGrid[i][wipeGrid[0].length - 1 - j]++;
					}
				}
			}

			// Stops at rows / 2 + 3 steps, which leaves time for the middle rows to finish their
			// transition frames. 13 rows take 9 steps, 45 frames.
			if (wipeProgress == (wipeGrid[0].length >> 1) + 3) {
				wipeProgress = 0;
				wipeTimer = 0;
				slideOffset = 0;
				slideVelocity = 0;
				slideStage = 0;
				screen = 4;
				for (int i = 0; i < wipeGrid.length; i++) {
					for (int j = 0; j < wipeGrid[i].length; j++) {
						wipeGrid[i][j] = 0;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Three timed steps of 35, 21 and 32 frames, then the title menu. The 0 key skips straight to
	 * the title.
	 */
	private void updateLogo() {
		if (zeroKey) {
			zeroKey = false;
			phaseStep = 0;
			phaseTimer = 0;
			screen = 0;
		}
		switch (phaseStep) {
		case 0:
			phaseTimer++;
			if (phaseTimer >= 35) {
				phaseStep++;
				phaseTimer = 0;
			}
			break;
		case 1:
			phaseTimer++;
			if (phaseTimer > 20) {
				phaseStep++;
				phaseTimer = 0;
			}
			break;
		case 2:
			phaseTimer++;
			if (phaseTimer >= 32) {
				phaseStep = 0;
				phaseTimer = 0;
				screen = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm acts on menuCursor through one mapping in game and another outside it, matching the
	 * menu strip rows in drawTitleScreen. Left and right wrap the cursor over 8 or 6 entries.
	 */
	private void updateMainMenu() {
		if (confirmKey || selectKey) {
			confirmKey = false;
			selectKey = false;
			if (inGame) {
				switch (menuCursor) {
				case 0:
					if (hasSaveData()) {
						screen = 11;
					} else {
						deleteSaveData();
						startNewGame();
						screen = 5;
						inGame = false;
					}
					break;
				case 1:
					screen = 4;
					break;
				case 2:
					screen = 10;
					break;
				case 3:
					screen = 9;
					break;
				case 4:
					screen = 2;
					break;
				case 5:
					screen = 1;
					break;
				case 6:
					screen = 3;
					break;
				case 7:
					screen = 12;
					break;
				default:
					break;
				}
			} else {
				switch (menuCursor) {
				case 0:
					if (hasSaveData()) {
						screen = 11;
					} else {
						deleteSaveData();
						startNewGame();
						screen = 5;
						inGame = false;
					}
					break;
				case 1:
					screen = 9;
					break;
				case 2:
					screen = 2;
					break;
				case 3:
					screen = 1;
					break;
				case 4:
					screen = 3;
					break;
				case 5:
					cancelKey = false;
					if (musicOn) {
						stopSound();
					}
					running = false;
					break;
				default:
					break;
				}
			}
		} else if (leftKey) {
			leftKey = false;
			if (inGame) {
				menuCursor--;
				// Adding the count before the modulus keeps the cursor non-negative: moving left
				// from 0 gives (-1 + 8) % 8 = 7.
				menuCursor = (menuCursor + 8) % 8;
			} else {
				menuCursor--;
				menuCursor = (menuCursor + 6) % 6;
			}
		} else if (rightKey) {
			rightKey = false;
			if (inGame) {
				menuCursor++;
				menuCursor = (menuCursor + 8) % 8;
			} else {
				menuCursor++;
				menuCursor = (menuCursor + 6) % 6;
			}
		}
	}

	/**
	 * Confirm flips the music and starts song 0 looping or stops the player; cancel returns to the
	 * title.
	 */
	private void updateSoundToggle() {
		if (confirmKey || selectKey) {
			confirmKey = false;
			selectKey = false;
			musicOn = !musicOn;
			if (musicOn) {
				playSound(0, true);
			} else {
				stopSound();
			}
		} else if (cancelKey) {
			cancelKey = false;
			screen = 0;
		}
	}

	private void updateHelpScroll() {
		// Re-wraps the help text each frame to compute the scroll limit, which matches drawHelp's
		// wrapping.
		String line_messages[] = wrapText(
				"按数字５或者中键确认买地或是使用道具。使用道具时按左、右或者数字４、６来切换所选择的对象。游戏中，按右键切换小地图的位置与大小按0键进入道具卡片的，左键返回选单",
				screenWidth - 20);
		if (cancelKey) {
			cancelKey = false;
			screen = 0;
			scrollOffset = 0;
		} else if (downKey) {
			// Moves 4 pixels per frame while the key is held. The offset is clamped at the bottom
			// of the text, and to 0 when the text is shorter than the view.
			scrollOffset += 4;
			if (scrollOffset > line_messages.length * defaultFont.getHeight()
					- (screenHeight - (4 + defaultFont.getHeight() * 2))) {
				scrollOffset = line_messages.length * defaultFont.getHeight()
						- (screenHeight - (4 + defaultFont.getHeight() * 2));
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
		} else if (upKey) {
			scrollOffset -= 4;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
	}

	private void updateAboutScroll() {
		String line_messages[] = wrapText("", screenWidth - 20);
		if (cancelKey) {
			cancelKey = false;
			screen = 0;
			scrollOffset = 0;
		} else if (downKey) {
			scrollOffset += 4;
			if (scrollOffset > line_messages.length * defaultFont.getHeight()
					- (screenHeight - (4 + defaultFont.getHeight() * 2))) {
				scrollOffset = line_messages.length * defaultFont.getHeight()
						- (screenHeight - (4 + defaultFont.getHeight() * 2));
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
		} else if (upKey) {
			scrollOffset -= 4;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}
	}

	private void updateSplash() {
		// Music is turned on once, at the moment the splash hands over to the title.
		if (frameCounter > 79) {
			if (!musicOn) {
				musicOn = !musicOn;
				playSound(0, true);
			}
			screen = 0;
		}
	}

	public void updateMapScreen() {
		// In play, cancel opens the shop overview on the player's own team, and confirm leaves for
		// the title menu with inGame set so it shows the in-game entries.
		if (cancelKey) {
			if (phase == 0) {
				cancelKey = false;
				phase++;
				if (phase >= 2) {
					phase = 0;
				} else {
					shopPage = 0;
					shopCursor = playerUnit;
				}
			}
		} else if (confirmKey) {
			if (phase == 0) {
				confirmKey = false;
				inGame = true;
				screen = 0;
			}
		} else if (menuKey) {
			menuKey = false;
		}
		// ask for payment on day 10 and every second month after that
		if (playerUnit == 0) {
			// stage grows by one after each payment and each ranking. So a payment on day 10 sets
			// stage 1 and count 1, and the day-30 ranking then makes stage 2, matching count 1 and
			// prompting again. A count of 4 or more never prompts.
			if (purchaseCount0 < 4) {
				if (dayNumber == 10 && stage == 0) {
					if (purchaseCount0 == 0) {
						phase = 3;
					}
				} else if (stage > 0 && stage < 7 && stage % 2 == 0) {
					if ((purchaseCount0 == 1 && stage == 2) || (purchaseCount0 == 2 && stage == 4)
							|| (purchaseCount0 == 3 && stage == 6)) {
						phase = 3;
					}
				}
			}
		} else if (playerUnit == 1) {
			if (purchaseCount1 < 4) {
				if (dayNumber == 10 && stage == 0) {
					if (purchaseCount1 == 0) {
						phase = 3;
					}
				} else if (stage > 0 && stage < 7 && stage % 2 == 0) {
					if ((purchaseCount1 == 1 && stage == 2) || (purchaseCount1 == 2 && stage == 4)
							|| (purchaseCount1 == 3 && stage == 6)) {
						phase = 3;
					}
				}
			}
		} else if (playerUnit == 2) {
			if (purchaseCount2 < 4) {
				if (dayNumber == 10 && stage == 0) {
					if (purchaseCount2 == 0) {
						phase = 3;
					}
				} else if (stage > 0 && stage < 7 && stage % 2 == 0) {
					if ((purchaseCount2 == 1 && stage == 2) || (purchaseCount2 == 2 && stage == 4)
							|| (purchaseCount2 == 3 && stage == 6)) {
						phase = 3;
					}
				}
			}
		} else if (playerUnit == 3) {
			if (purchaseCount3 < 4) {
				if (dayNumber == 10 && stage == 0) {
					if (purchaseCount3 == 0) {
						phase = 3;
					}
				} else if (stage > 0 && stage < 7 && stage % 2 == 0) {
					if ((purchaseCount3 == 1 && stage == 2) || (purchaseCount3 == 2 && stage == 4)
							|| (purchaseCount3 == 3 && stage == 6)) {
						phase = 3;
					}
				}
			}
		}
		// Checked after the payment gate, so on a frame where both apply the ranking phase is the
		// one that stands.
		if (dayNumber % 30 == 0 && !eventShown) {
			phase = 2;
			eventShown = true;
		} else if (dayNumber % 30 != 0 && eventShown) {
			eventShown = false;
		}
		// Board logic runs only while unpaused and without the overlay; updateHud runs in every
		// case.
		if (!paused && !overlayOpen) {
			if (phase == 0) {
				refreshVisible();
				updatePlayerTurn();
				updateEnemies();
			} else if (phase == 1) {
				updateShop();
			} else if (phase == 2) {
				updateRanking();
			} else if (phase == 3) {
				updatePurchase();
			}
		}
		updateHud();
	}

	/**
	 * Both branches behave the same. If the message fails, the player goes back to the title menu.
	 * If it succeeds, the current character's counter grows and is stored, play resumes and stage
	 * advances. Cancel also goes back to the title.
	 */
	private void updatePurchase() {
		switch (stage) {
		case 0:
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				if (!sendSms("106000000", "SERVICE_CODE")) {
					screen = 0;
					inGame = false;
				} else {
					if (playerUnit == 0) {
						purchaseCount0++;
						try {
							// Deleting and recreating the store makes the new record id 1, the id
							// the constructor reads with getRecord(1). A failed delete or write is
							// ignored, and the counter stays raised only in memory.
							RecordStore.deleteRecordStore("pay0");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay0", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount0;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 1) {
						purchaseCount1++;
						try {
							RecordStore.deleteRecordStore("pay1");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay1", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount1;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 2) {
						purchaseCount2++;
						try {
							RecordStore.deleteRecordStore("pay2");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay2", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount2;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 3) {
						purchaseCount3++;
						try {
							RecordStore.deleteRecordStore("pay3");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay3", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount3;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					}
					phase = 0;
					stage++;
				}
			} else if (cancelKey) {
				cancelKey = false;
				screen = 0;
				inGame = false;
			}
			break;
		default:
			if (confirmKey || selectKey) {
				confirmKey = false;
				selectKey = false;
				if (!sendSms("106000000", "SERVICE_CODE")) {
					screen = 0;
					inGame = false;
				} else {
					if (playerUnit == 0) {
						purchaseCount0++;
						try {
							RecordStore.deleteRecordStore("pay0");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay0", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount0;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 1) {
						purchaseCount1++;
						try {
							RecordStore.deleteRecordStore("pay1");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay1", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount1;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 2) {
						purchaseCount2++;
						try {
							RecordStore.deleteRecordStore("pay2");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay2", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount2;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					} else if (playerUnit == 3) {
						purchaseCount3++;
						try {
							RecordStore.deleteRecordStore("pay3");
						} catch (RecordStoreException e) {
						}
						try {
							RecordStore rs = RecordStore.openRecordStore("pay3", true);
							byte[] data = new byte[1];
							data[0] = purchaseCount3;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					}
					phase = 0;
					stage++;
				}
			} else if (cancelKey) {
				cancelKey = false;
				screen = 0;
				inGame = false;
			}
			break;
		}
	}

	/**
	 * Steps through the ranking pages. Slide pages move scrollX by scrollSpeed until it crosses
	 * the screen edge; confirm pages wait for a key and pay the 5000 bonus.
	 */
	private void updateRanking() {
		switch (pageIndex) {
		case 0:
			scrollX += scrollSpeed;
			if (scrollX >= screenWidth) {
				pageIndex++;
			}
			break;
		case 1:
			scrollX -= scrollSpeed;
			if (scrollX <= 0) {
				pageIndex++;
			}
			break;
		case 2:
			scrollX += scrollSpeed;
			if (scrollX >= screenWidth) {
				pageIndex++;
			}
			break;
		case 3:
			scrollX -= scrollSpeed;
			if (scrollX <= 0) {
				pageIndex++;
				// Sorts the four money values descending, then gives each unit the index of its
				// value. A later match overwrites an earlier one, so ties take the lower place.
				// Money 500, 900, 500, 100 gives places 2, 0, 2, 3.
				int values[] = { units[0].money, units[1].money, units[2].money, units[3].money };
				rankings[0] = 0;
				for (int i = 0; i < values.length - 1; i++) {
					for (int j = i + 1; j < values.length; j++) {
						if (values[j] > values[i]) {
							int swap = values[i];
							values[i] = values[j];
							values[j] = swap;
						}
					}
				}
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < values.length; j++) {
						if (units[j].money == values[i]) {
							rankings[j] = i;
						}
					}
				}
			}
			break;
		case 4:
			if (confirmKey || selectKey || cancelKey) {
				confirmKey = false;
				selectKey = false;
				cancelKey = false;
				for (int i = 0; i < units.length; i++) {
					if (rankings[i] == 0) {
						// Every unit ranked 0 gets 5000. scrollX is set to the full width so the
						// next slide starts from the right edge.
						units[i].money += 5000;
					}
				}
				pageIndex++;
				scrollX = screenWidth;
			}
			break;
		case 5:
			scrollX -= scrollSpeed;
			if (scrollX <= 0) {
				pageIndex++;
			}
			break;
		case 6:
			scrollX += scrollSpeed;
			if (scrollX >= screenWidth) {
				pageIndex++;
			}
			break;
		case 7:
			scrollX -= scrollSpeed;
			if (scrollX <= 0) {
				pageIndex++;
			}
			break;
		case 8:
			scrollX += scrollSpeed;
			if (scrollX >= screenWidth) {
				pageIndex++;
				scores = new int[scores.length];
				// Each owned lot scores 2 * level + 1 for its owner. Place lookup stops at the
				// first equal score, so ties share the better place: raw 6, 1, 6, 0 gives places
				// 0, 2, 0, 3.
				for (int i = 0; i < pieces.length; i++) {
					if (pieces[i].type == 2 && pieces[i].owner != 0) {
						scores[pieces[i].owner - 1] += 2 * pieces[i].level + 1;
					}
				}
				for (int i = 0; i < scores.length; i++) {
					rankings[i] = scores[i];
				}
				for (int i = 0; i < scores.length - 1; i++) {
					for (int j = i + 1; j < scores.length; j++) {
						if (scores[j] > scores[i]) {
							int swap = scores[i];
							scores[i] = scores[j];
							scores[j] = swap;
						}
					}
				}
				for (int i = 0; i < scores.length; i++) {
					for (int j = 0; j < scores.length; j++) {
						if (rankings[i] == scores[j]) {
							rankings[i] = j;
							break;
						}
					}
				}
				for (int i = 0; i < rankings.length; i++) {
					System.out.println(i + "" + rankings[i]);
				}
			}
			break;
		case 9:
			if (confirmKey || selectKey || cancelKey) {
				confirmKey = false;
				selectKey = false;
				cancelKey = false;
				phase = 0;
				pageIndex = 0;
				scrollX = 0;
				// Every team placed 0 by house score gets 5000. The ranking then resets and stage
				// advances, which feeds the payment gate in updateMapScreen.
				for (int i = 0; i < units.length; i++) {
					if (rankings[i] == 0) {
						units[i].money += 5000;
					}
				}
				stage++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Page 0 cycles the team overview and confirm opens the card list. On page 1 the keys move
	 * through the cards until confirm opens the purchase dialog. A successful message in the
	 * dialog adds two of the card to the player.
	 */
	private void updateShop() {
		switch (shopPage) {
		case 0:
			if (confirmKey) {
				confirmKey = false;
				shopPage = 1;
				shopCursor = 0;
			} else if (cancelKey) {
				cancelKey = false;
				phase = 0;
			} else if (rightKey) {
				rightKey = false;
				shopCursor++;
				if (shopCursor >= units.length) {
					shopCursor = 0;
				}
			} else if (leftKey) {
				leftKey = false;
				shopCursor--;
				if (shopCursor < 0) {
					shopCursor = units.length - 1;
				}
			}
			break;
		case 1:
			if (!confirmShown) {
				if (confirmKey) {
					confirmKey = false;
					confirmShown = true;
				} else if (cancelKey) {
					cancelKey = false;
					shopPage = 0;
					shopCursor = playerUnit;
				} else if (rightKey || downKey) {
					rightKey = false;
					downKey = false;
					shopCursor++;
					if (shopCursor >= GameData.cardNames.length) {
						shopCursor = 0;
					}
				} else if (leftKey || upKey) {
					leftKey = false;
					upKey = false;
					shopCursor--;
					if (shopCursor < 0) {
						shopCursor = (GameData.cardNames.length) - 1;
					}
				}
			} else {
				if (confirmKey || selectKey) {
					confirmKey = false;
					selectKey = false;
					if (!sendSms("106000000", "SERVICE_CODE")) {
						confirmShown = false;
						shopPage = 0;
						shopCursor = playerUnit;
					} else {
						confirmShown = false;
						units[playerUnit].cardCounts[shopCursor] += 2;
					}
				} else if (cancelKey) {
					cancelKey = false;
					confirmShown = false;
				}
			}
			break;
		default:
			break;
		}
	}

	private void updatePlayerTurn() {
		// move the camera towards the selected unit
		int targetx = (screenWidth >> 1) - units[selectedUnit].x;
		// Turn camera: the step is clamped to ±128 horizontally and ±64 vertically and then
		// halved, so it moves at most 64 and 32 pixels per frame. It follows harder than the
		// character-select reveal camera.
		int targety = ((screenHeight - 40) >> 1) - (units[selectedUnit].y - 16);
		int vx = targetx - map.offsetX;
		int vy = targety - map.offsetY;
		if (vx > 128) {
			vx = 128;
		} else if (vx < -128) {
			vx = -128;
		}
		if (vy > 64) {
			vy = 64;
		} else if (vy < -64) {
			vy = -64;
		}
		map.offsetX += vx / 2;
		map.offsetY += vy / 2;
		if (selectedUnit == playerUnit) {
			// The unit's state machine advances only while no caption is shown. A new caption is
			// wrapped and shown from its first line, which pauses the unit until the caption is
			// paged through.
			if (messageLines == null) {
				units[selectedUnit].updateState();
				if (units[selectedUnit].caption != null) {
					messageLines = wrapText(units[selectedUnit].caption, screenWidth - 50);
					messageIndex = 0;
				}
			} else {
				System.out.println("updatePlayer: " + units[selectedUnit].caption);
				if (units[selectedUnit].caption == null) {
					messageLines = null;
				}
				// Select pages two lines at a time. After the last page the caption is dropped and
				// moveState is reset to 0, which lets the player's unit continue.
				if (selectKey) {
					selectKey = false;
					messageIndex += 2;
					if (messageIndex >= messageLines.length) {
						messageLines = null;
						units[selectedUnit].caption = null;
						units[selectedUnit].moveState = 0;
					}
				}
			}
		}
	}

	private void updateEnemies() {
		if (selectedUnit != playerUnit) {
			if (messageLines == null) {
				// Same caption handshake for a computer unit using updateStateLite, but paging out
				// does not reset moveState.
				units[selectedUnit].updateStateLite();
				if (units[selectedUnit].caption != null) {
					messageLines = wrapText(units[selectedUnit].caption, screenWidth - 50);
					messageIndex = 0;
				}
			} else {
				System.out.println("updatePlayer: " + units[selectedUnit].caption);
				if (units[selectedUnit].caption == null) {
					messageLines = null;
				}
				if (selectKey) {
					selectKey = false;
					messageIndex += 2;
					if (messageIndex >= messageLines.length) {
						messageLines = null;
						units[selectedUnit].caption = null;
					}
				}
			}
		}
		// Lots marked with status 11 return to status 0 after 51 frames, about 4.3 seconds at 85
		// ms per frame.
		for (int j = 0; j < pieces.length; j++) {
			if (pieces[j].status == 11) {
				pieces[j].statusTimer++;
				if (pieces[j].statusTimer > 50) {
					pieces[j].status = 0;
					pieces[j].statusTimer = 0;
				}
			}
		}
	}

	private void updateLoading() {
		// At step 100, moves to character select. The select phase is 1, or 2 when a save was
		// loaded. The wipe grid gets one extra tile each way so partial tiles at the right and
		// bottom are covered; 24-pixel tiles give 11 columns.
		if (loadStep >= 100) {
			screen = 7;
			selectPhase = 1;
			if (skipCharacterSelect) {
				selectPhase = 2;
			}
			curTeam = 0;
			cursorTeam = 0;
			wipeGrid = new int[screenWidth / fanImages[3].getWidth() + 1][screenHeight / fanImages[3].getHeight() + 1];
		} else if (loadStep == 0) {
			// Step 0 allocates every image array and adds its size to loadTotal, so the progress
			// bar knows the full count before any image loads.
			if (mapIndex == 1) {
				faceImages = new Image[4][5];
				loadTotal += faceImages.length * faceImages[0].length;
				unitSprites = new Image[4][16];
				loadTotal += unitSprites.length * unitSprites[0].length;
				houseSprites = new Image[4][9];
				loadTotal += houseSprites.length * houseSprites[0].length;
				numberImages = new Image[2][10];
				loadTotal += numberImages.length * numberImages[0].length;
				stateBars = new Image[3];
				loadTotal += stateBars.length;
				buildingImages = new Image[17];
				loadTotal += buildingImages.length;
				azSprites = new Image[11];
				loadTotal += azSprites.length;
				fanImages = new Image[11];
				loadTotal += fanImages.length;
				yesNoImages = new Image[4];
				loadTotal += yesNoImages.length;
				bbImages = new Image[8];
				loadTotal += bbImages.length;
				cardImages = new Image[10];
				loadTotal += cardImages.length;
				bombImages = new Image[3];
				loadTotal += bombImages.length;
				topImages = new Image[7];
				loadTotal += topImages.length;
				System.out.println("loadTotal = " + loadTotal);
			}
			map = new GameMap(mapIndex + ".map");
			map.loadTiles("/map.png", 13);
			System.gc();
			loadStep++;
		} else {
			loadNextImages();
		}
	}

	private void updateEmpty() {
	}

	/**
	 * Each call moves 2 pixels sideways and follows a two-hop vertical arc, where negative is up.
	 * bounceOffset runs -2, -6, -12, -20, then back through -18, -14, -8 to 0, then -2, -6, -4, 0.
	 * After that only the sideways count keeps growing.
	 */
	private void advanceBounce() {
		bounceCounter += 2;
		if (bounceCounter <= 8) {
			bounceVelocity -= 2;
			bounceOffset += bounceVelocity;
			if (bounceCounter > 6) {
				bounceVelocity = 0;
			}
		} else if (bounceCounter <= 16) {
			bounceVelocity += 2;
			bounceOffset += bounceVelocity;
			if ((bounceCounter > 14)) {
				bounceVelocity = 0;
			}
		} else if (bounceCounter <= 20) {
			bounceVelocity -= 2;
			bounceOffset += bounceVelocity;
			if (bounceCounter > 18) {
				bounceVelocity = 0;
			}
		} else if (bounceCounter <= 24) {
			bounceVelocity += 2;
			bounceOffset += bounceVelocity;
		}
	}

	/**
	 * Loads one image group per call and advances loadStep. repaint plus serviceRepaints after
	 * each image makes the progress bar update during the group.
	 */
	private void loadNextImages() {
		try {
			switch (loadStep) {
			case 1:
				for (int i = 0; i < faceImages.length; i++) {
					for (int j = 0; j < faceImages[i].length; j++) {
						faceImages[i][j] = Image.createImage("/" + (i + 1) + "-" + (j + 1) + ".png");
						loadedCount++;
						repaint();
						serviceRepaints();
					}
				}
				System.out.println("imgFace OK");
				loadStep++;
				break;
			case 2:
				for (int i = 0; i < unitSprites.length; i++) {
					for (int j = 0; j < unitSprites[i].length; j++) {
						switch (i) {
						case 0:
							unitSprites[i][j] = Image.createImage("/a" + (j + 1) + ".png");
							break;
						case 1:
							unitSprites[i][j] = Image.createImage("/b" + (j + 1) + ".png");
							break;
						case 2:
							unitSprites[i][j] = Image.createImage("/c" + (j + 1) + ".png");
							break;
						case 3:
							unitSprites[i][j] = Image.createImage("/d" + (j + 1) + ".png");
							break;
						default:
							break;
						}
						loadedCount++;
						repaint();
						serviceRepaints();
					}
				}
				System.out.println("imgPlayer OK");
				loadStep++;
				break;
			case 3:
				for (int i = 0; i < houseSprites.length; i++) {
					for (int j = 0; j < houseSprites[i].length; j++) {
						houseSprites[i][j] = Image.createImage("/" + (i + 1) + j + ".png");
						loadedCount++;
						repaint();
						serviceRepaints();
					}
				}
				System.out.println("imgHouse OK");
				loadStep++;
				break;
			case 4:
				for (int i = 0; i < stateBars.length; i++) {
					stateBars[i] = Image.createImage("/st" + (i + 1) + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgState OK");
				loadStep++;
				break;
			case 5:
				Image strip = Image.createImage("/az.png");
				for (int h = 0; h < azSprites.length; h++) {
					// The az strip is cut into 28 by 29 frames laid side by side, frame h starting
					// at x = h * 28.
					azSprites[h] = Image.createImage(strip, h * 28, 0, 28, 29, 0);
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgAz OK");
				loadStep++;
				break;
			case 6:
				for (int i = 0; i < buildingImages.length; i++) {
					buildingImages[i] = Image.createImage("/s" + i + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgSp OK");
				loadStep++;
				break;
			case 7:
				for (int i = 0; i < fanImages.length; i++) {
					fanImages[i] = Image.createImage("/fan" + (i + 1) + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgSelect OK");
				loadStep++;
				break;
			case 8:
				for (int i = 0; i < numberImages.length; i++) {
					for (int j = 0; j < numberImages[i].length; j++) {
						numberImages[i][j] = Image.createImage("/num" + i + j + ".png");
						loadedCount++;
						repaint();
						serviceRepaints();
					}
				}
				coinImage = Image.createImage("/jinbi.png");
				goImage = Image.createImage("/go.png");
				System.out.println("imgNum OK");
				loadStep++;
				break;
			case 9:
				for (int i = 0; i < yesNoImages.length; i++) {
					yesNoImages[i] = Image.createImage("/sf" + i + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgYesNo OK");
				loadStep++;
				break;
			case 10:
				for (int i = 0; i < bbImages.length; i++) {
					bbImages[i] = Image.createImage("/bb" + (i + 1) + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgBB OK");
				loadStep++;
				break;
			case 11:
				for (int i = 0; i < cardImages.length; i++) {
					cardImages[i] = Image.createImage("/card" + i + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgCard OK");
				loadStep++;
				break;
			case 12:
				for (int i = 0; i < bombImages.length; i++) {
					bombImages[i] = Image.createImage("/bomb" + (i + 1) + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				dileiImage = Image.createImage("/dilei.png");
				aimImage = Image.createImage("/miaozhun.png");
				feidanImage = Image.createImage("/feidan.png");
				sellImage = Image.createImage("/sell.png");
				winImage = Image.createImage("/win.png");
				loseImage = Image.createImage("/lose.png");
				System.out.println("imgFire OK");
				loadStep++;
				break;
			case 13:
				for (int i = 0; i < topImages.length; i++) {
					topImages[i] = Image.createImage("/top" + i + ".png");
					loadedCount++;
					repaint();
					serviceRepaints();
				}
				System.out.println("imgTop OK");
				loadStep++;
				break;
			default:
				loadStep = 100;
				break;
			}
		} catch (Exception e) {
			System.out.println(loadStep + ", " + loadedCount);
			e.printStackTrace();
		}
	}

	/**
	 * Puts all four units on the same start tile with isometric x = 16(s - p) and y = 8(s + p).
	 * Each gets facing 1 or 2 from the sign and parity of a random int, and moveState 0.
	 */
	private void placeUnits(int p, int s) {
		for (int i = 0; i < units.length; i++) {
			int d;
			if ((random.nextInt() % 2) == 0) {
				d = 1;
			} else {
				d = 2;
			}
			units[i].x = 16 * s - 16 * p;
			units[i].y = 8 * s + 8 * p;
			units[i].facing = d;
			units[i].moveState = 0;
		}
	}

	/**
	 * 载入关卡
	 */
	private void buildMap() {
		// Scans the object grid. Terrain 5 is the start tile, object 1 a house lot and objects
		// above 11 buildings with subtype value - 12. Then house lots are chained into streets,
		// every street price is set, and the camera centres on unit 0.
		spawnCount = 0;
		for (int j = 0; j < map.rows; j++) {
			for (int i = 0; i < map.columns; i++) {
				System.out.print(map.objects[j][i] + ",");
				if (map.terrain[j][i] == 5) {
					placeUnits(i, j);
				}
				if (map.objects[j][i] == 1) {
					Piece house = allocPiece();
					house.type = 2;
					// A lot gets facing 3 when neither the row above nor the row below has terrain
					// of magnitude 1, otherwise facing 2. drawObjects uses facing to choose the
					// sprite variant. The check reads rows j - 1 and j + 1, so lots must not sit
					// on the first or last row.
					if (Math.abs(map.terrain[j + 1][i]) != 1 && Math.abs(map.terrain[j - 1][i]) != 1) {
						house.facing = 3;
					} else {
						house.facing = 2;
					}
					house.owner = 0;
					house.level = 0;
					house.x = 16 * j - 16 * i;
					house.y = 8 * i + 8 * j;
				} else if (map.objects[j][i] > 11) {
					Soldier building = allocPiece();
					building.type = 3;
					building.subtype = map.objects[j][i] - 12;
					building.x = 16 * j - 16 * i;
					building.y = 8 * i + 8 * j;
				}
			}
			System.out.println();
		}
		System.out.println(spawnCount);
		streetCount = 0;
		// Every unassigned lot opens a new street, and linkStreet pulls in the lots chained from
		// it.
		for (int i = 0; i < pieces.length; i++) {
			Piece lot = pieces[i];
			if (lot.street == 0 && lot.type == 2) {
				int from[] = new int[2];
				streetCount++;
				lot.street = streetCount;
				from[0] = lot.x;
				from[1] = lot.y;
				linkStreet(from);
			}
		}

		System.out.println("streetCount =" + streetCount);
		prices = new int[streetCount + 1];
		for (int i = 0; i < prices.length; i++) {
			prices[i] = 1000;
		}
		map.offsetX = screenWidth / 2 - units[0].x;
		map.offsetY = screenHeight / 2 - units[0].y;
	}

	/**
	 * From the lot at `from`, finds an unassigned house one diagonal step further down (x ± 16, y
	 * + 8), gives it the current street id and continues from it. It returns when no such lot
	 * exists, so lots at (0,0), (16,8) and (32,16) form one street.
	 */
	private int[] linkStreet(int[] from) {
		int[] next = new int[2];
		for (int i = 0; i < pieces.length; i++) {
			Piece lot = pieces[i];
			if (lot.street == 0 && lot.type == 2) {
				if (from[0] + 16 == lot.x && from[1] + 8 == lot.y) {
					lot.street = streetCount;
					next[0] = lot.x;
					next[1] = lot.y;
					return linkStreet(next);
				}
				if (from[0] - 16 == lot.x && from[1] + 8 == lot.y) {
					lot.street = streetCount;
					next[0] = lot.x;
					next[1] = lot.y;
					return linkStreet(next);
				}
			}
		}
		return next;
	}

	/**
	 * Builds the pool and board like startNewGame but keeps day and bounce state, because loadGame
	 * overwrites those right after.
	 */
	private void initGameObjects() {
		pieces = new Piece[100];
		units = new Unit[4];
		drawOrder = new int[2][pieces.length + units.length];
		int index = 0;
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = new Piece();
			pieces[i].id = i + 1;
			index = i;
		}

		firstUnitId = index + 2;
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit(this, i, 0, 0, 0, 0);
			units[i].id = index + i + 2;
		}
		buildMap();
		refreshVisible();
	}

	private void refreshVisible() {
		// Buildings always enter the list. Other used pieces enter only within the viewport plus a
		// margin (x from -32 to the width, y from -16 to the board height), and all units are
		// added last.
		for (int i = 0; i < drawOrder[0].length; i++) {
			drawOrder[0][i] = 0;
			drawOrder[1][i] = 0;
		}
		int i = 0;
		for (int j = 0; j < pieces.length; j++) {
			Soldier p = pieces[j];
			if (p.type == 3) {
				drawOrder[0][i] = p.id;
				drawOrder[1][i] = p.y;
				i++;
			} else if (p.x + map.offsetX >= -32 && p.x + map.offsetX <= screenWidth && p.y + map.offsetY >= -16
					&& p.y + map.offsetY <= screenHeight - 40 && p.type != 0) {
				drawOrder[0][i] = p.id;
				drawOrder[1][i] = p.y;
				i++;
			}
		}
		for (int j = pieces.length; j < pieces.length + units.length; j++) {
			drawOrder[0][i] = units[j - pieces.length].id;
			drawOrder[1][i] = units[j - pieces.length].y;
			i++;
		}
		// sort by y so that nearer objects are drawn last
		for (int j = 0; j < drawOrder[0].length - 1; j++) {
			// The sort compares y values and swaps both rows together. Nearer objects with larger
			// y are drawn later and cover farther ones.
			for (int j2 = j + 1; j2 < drawOrder[0].length; j2++) {
				if (drawOrder[1][j] > drawOrder[1][j2] && drawOrder[0][j] != 0) {
					int s = drawOrder[1][j2];
					drawOrder[1][j2] = drawOrder[1][j];
					drawOrder[1][j] = s;
					s = drawOrder[0][j2];
					drawOrder[0][j2] = drawOrder[0][j];
					drawOrder[0][j] = s;
				}
			}
		}
	}

	/**
	 * Returns the first free piece with position, status and owner cleared, leaving its type for
	 * the caller to set. Returns null once all 100 are in use.
	 */
	public Piece allocPiece() {
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].type == 0) {
				Piece p = pieces[i];
				p.x = 0;
				p.y = 0;
				p.statusTimer = 0;
				p.status = 0;
				p.owner = 0;
				return p;
			}
		}
		System.out.println("SP out of memry");
		return null;
	}

	/**
	 * Pieces use 1-based ids. Id 0, which marks empty draw slots, and any id above 100 give null.
	 */
	private Piece pieceAt(int index) {
		if ((index > 0) && (index <= pieces.length)) return pieces[index - 1];
		return null;
	}

	/**
	 * Finds the house lot one diagonal step up from the unit (x ± 16, y - 8). It only searches
	 * when the unit's grid cell lies inside the map, and returns null otherwise or when no lot is
	 * found.
	 */
	public Piece findStreetFor(Unit u) {
		Piece k = null;
		int y = (u.y / 8 - u.x / 16) >> 1;
		int x = (u.x / 16 + u.y / 8) >> 1;

		if (y + 1 <= map.rows && y - 1 >= 0 && x + 1 <= map.columns && x - 1 >= 0) {
			for (int i = 0; i < pieces.length; i++) {
				if ((u.x == pieces[i].x - 16 || u.x == pieces[i].x + 16) && u.y == pieces[i].y + 8
						&& pieces[i].type == 2) {
					k = pieces[i];
					break;
				}
			}
			return k;
		}
		return null;
	}

	/**
	 * Converts the unit's position to a grid cell and maps its terrain magnitude: 5 gives 3, 6
	 * gives 1, and any other value gives 0. Outside the map it returns -1.
	 */
	public int terrainType(Unit u) {
		int y = (u.y / 8 - u.x / 16) >> 1;
		int x = (u.x / 16 + u.y / 8) >> 1;
		if (y + 1 <= map.rows && y - 1 >= 0 && x + 1 <= map.columns && x - 1 >= 0) {
			int t = 0;
			switch (Math.abs(map.terrain[x][y])) {
			case 5:
				t = 3;
				break;
			case 6:
				t = 1;
				break;
			default:
				System.out.println("default = " + map.terrain[x][y]);
				break;
			}
			return t;
		}
		return -1;
	}

	private void updateHud() {
	}

	/**
	 * Translates key codes into flags. The digit and symbol codes follow the Canvas constants
	 * (48..57 for 0..9, 35 for #, 42 for *), while the soft and direction keys use the table
	 * chosen by softKeyLayout.
	 */
	public void keyPressed(int keyCode) {
		if (softKeyLayout == 1) {
			switch (keyCode) {
			case -22:
			case 22:
				confirmKey = true;
				break;
			case -21:
			case 21:
				cancelKey = true;
				break;
			case -20:
			case 20:
			case 53:
				selectKey = true;
				break;
			case -6:
			case 6:
			case 56:
				downKey = true;
				break;
			case -5:
			case 5:
			case 54:
				rightKey = true;
				break;
			case -2:
			case 2:
			case 52:
				leftKey = true;
				break;
			case -1:
			case 1:
			case 50:
				upKey = true;
				break;
			case 35:
				menuKey = true;
				break;
			case 42:
				starKey = true;
				break;
			case 48:
				zeroKey = true;
				break;
			case 49:
				oneKey = true;
				break;
			case 51:
				threeKey = true;
				break;
			case 55:
				sevenKey = true;
				break;
			case 57:
				nineKey = true;
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case -7:
				cancelKey = true;
				break;
			case -6:
				confirmKey = true;
				break;
			case -5:
			case 53:
				selectKey = true;
				break;
			case -4:
			case 54:
				rightKey = true;
				break;
			case -3:
			case 52:
				leftKey = true;
				break;
			case -2:
			case 56:
				downKey = true;
				break;
			case -1:
			case 50:
				upKey = true;
				break;
			case 35:
				menuKey = true;
				break;
			case 42:
				starKey = true;
				break;
			case 48:
				zeroKey = true;
				break;
			case 49:
				oneKey = true;
				break;
			case 51:
				threeKey = true;
				break;
			case 55:
				sevenKey = true;
				break;
			case 57:
				nineKey = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Mirrors keyPressed so each flag falls when its key is released, unless an update method
	 * already cleared it.
	 */
	public void keyReleased(int keyCode) {
		if (softKeyLayout == 1) {
			switch (keyCode) {
			case -22:
			case 22:
				confirmKey = false;
				break;
			case -21:
			case 21:
				cancelKey = false;
				break;
			case -20:
			case 20:
			case 53:
				selectKey = false;
				break;
			case -6:
			case 6:
			case 56:
				downKey = false;
				break;
			case -5:
			case 5:
			case 54:
				rightKey = false;
				break;
			case -2:
			case 2:
			case 52:
				leftKey = false;
				break;
			case -1:
			case 1:
			case 50:
				upKey = false;
				break;
			case 35:
				menuKey = false;
				break;
			case 42:
				starKey = false;
				break;
			case 48:
				zeroKey = false;
				break;
			case 49:
				oneKey = false;
				break;
			case 51:
				threeKey = false;
				break;
			case 55:
				sevenKey = false;
				break;
			case 57:
				nineKey = false;
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case -7:
				cancelKey = false;
				break;
			case -6:
				confirmKey = false;
				break;
			case -5:
			case 53:
				selectKey = false;
				break;
			case -4:
			case 54:
				rightKey = false;
				break;
			case -3:
			case 52:
				leftKey = false;
				break;
			case -2:
			case 56:
				downKey = false;
				break;
			case -1:
			case 50:
				upKey = false;
				break;
			case 35:
				menuKey = false;
				break;
			case 42:
				starKey = false;
				break;
			case 48:
				zeroKey = false;
				break;
			case 49:
				oneKey = false;
				break;
			case 51:
				threeKey = false;
				break;
			case 55:
				sevenKey = false;
				break;
			case 57:
				nineKey = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pauses the game and stops the music when the canvas is hidden. Movement and action flags are
	 * cleared so no key stays held across the interruption.
	 */
	public void hideNotify() {
		if (!paused) {
			paused = !paused;
		}
		if (musicOn) {
			stopSound();
		}

		upKey = false;
		downKey = false;
		leftKey = false;
		rightKey = false;
		selectKey = false;
		confirmKey = false;
		cancelKey = false;
	}

	/**
	 * The first show is skipped so the game stays paused until the board reveal. Later shows
	 * resume play and restart song 0 if music is on.
	 */
	public void showNotify() {
		if (skipFirstShow) {
			skipFirstShow = false;
			return;
		}
		if (paused) {
			paused = !paused;
		}
		if (musicOn) {
			playSound(0, true);
		}
	}

	/**
	 * 切断音乐播放
	 */
	public void stopSound() {
		// Releases the player and resets currentSong, so a later playSound(0, ...) really starts
		// again. Errors are only logged.
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer = null;
				currentSong = -1;
			}
		} catch (Exception e) {
			System.out.println("StopSound Error " + e.toString());
		}
	}

	/**
	 * 音乐播放器
	 */
	public void playSound(int song, boolean redo) {
		// Starts a song only when music is on and the song differs from the current one. The old
		// player is released first, song 0..2 picks the resource, and redo loops forever (count
		// -1). Any error, such as an unknown song index, is logged after the old player is gone.
		if (currentSong != song && musicOn) {
			try {
				if (musicPlayer != null) {
					musicPlayer.stop();
					musicPlayer.deallocate();
					musicPlayer = null;
				}
				InputStream mscStream = null;
				switch (song) {
				case 0:
					mscStream = getClass().getResourceAsStream("/1.mid");
					break;
				case 1:
					mscStream = getClass().getResourceAsStream("/2.mid");
					break;
				case 2:
					mscStream = getClass().getResourceAsStream("/3.mid");
					break;
				default:
					break;
				}
				musicPlayer = Manager.createPlayer(mscStream, "audio/midi");
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(redo ? -1 : 1);
				musicPlayer.start();
				currentSong = song;
			} catch (Exception e) {
				System.out.println("PlaySound Error " + e.toString());
			}
		}
	}

	/**
	 * A trailing newline makes the last line flush. Glyph widths add up until the width reaches
	 * the limit or a newline appears, and the line ends before that character. With 12-pixel
	 * glyphs and a limit of 40, the fourth character (width 48) starts a new line. Newlines
	 * themselves are dropped.
	 */
	public static String[] wrapText(String text, int limit) {
		int x = 0, i = 0;
		int width = 0;
		Vector vector = new Vector();
		String txt = text + '\n';
		int length = txt.length();
		for (i = 0; i < length; i++) {
			width = width + defaultFont.charWidth(txt.charAt(i));
			if (width >= limit || txt.charAt(i) == '\n') {
				vector.addElement(txt.substring(x, i));
				x = i;
				if (txt.charAt(i) == '\n') {
					x++;
				}
				width = 0;
			}
		}

		String lines[] = new String[vector.size()];
		for (i = 0; i < vector.size(); i++) {
			lines[i] = (String) vector.elementAt(i);
		}

		return lines;
	}

	/**
	 * True only if "PHENY" exists and holds at least one record. The store is not created here,
	 * and any exception counts as no save.
	 */
	public boolean hasSaveData() {
		boolean found;
		try {
			recordStore = RecordStore.openRecordStore("PHENY", false);
			if (recordStore.getNumRecords() > 0) {
				System.out.println("data true");
				found = true;
			} else {
				System.out.println("data false");
				found = false;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("data false");
			found = false;
		}
		return found;
	}

	/**
	 * A missing store only logs an error.
	 */
	public void deleteSaveData() {
		try {
			RecordStore.deleteRecordStore("PHENY");
		} catch (Exception e) {
			System.out.println("DataDelet Error!");
		}
	}

	/**
	 * Writes 12 header ints, then 20 ints plus the card counts per unit, then 11 ints per piece,
	 * in an order loadGame must read back exactly. Because the store is deleted first, the record
	 * is normally added fresh and its id kept in recordId.
	 */
	public void saveGame() {
		System.out.println("DataSave");
		try {
			RecordStore.deleteRecordStore("PHENY");
		} catch (RecordStoreException e) {
			System.out.println("delete RMS failure");
		}
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			if (musicOn) {
				out.writeInt(1);
			} else {
				out.writeInt(0);
			}
			out.writeInt(map.offsetX);
			out.writeInt(map.offsetY);
			out.writeInt(selectedUnit);
			out.writeInt(playerUnit);
			out.writeInt(bounceCounter);
			out.writeInt(bounceOffset);
			out.writeInt(bounceVelocity);
			out.writeInt(savedCounter);
			out.writeInt(dayNumber);
			out.writeInt(stage);
			out.writeInt(dayNumber);
			for (int i = 0; i < units.length; i++) {
				out.writeInt(units[i].stage);
				out.writeInt(units[i].moveState);
				out.writeInt(units[i].actionCounter);
				out.writeInt(units[i].moveSteps);
				out.writeInt(units[i].targetX);
				out.writeInt(units[i].targetY);
				out.writeInt(units[i].x);
				out.writeInt(units[i].y);
				out.writeInt(units[i].candidateCount);
				out.writeInt(units[i].selectedItem);
				out.writeInt(units[i].candidateIndex);
				out.writeInt(units[i].stepCount);
				out.writeInt(units[i].tickCount);
				out.writeInt(units[i].facing);
				out.writeInt(units[i].type);
				out.writeInt(units[i].displayMode);
				out.writeInt(units[i].id);
				out.writeInt(units[i].money);
				out.writeInt(units[i].hitFrame);
				out.writeInt(units[i].turnCount);
				for (int j = 0; j < units[i].cardCounts.length; j++) {
					out.writeInt(units[i].cardCounts[j]);
				}
			}
			for (int i = 0; i < pieces.length; i++) {
				out.writeInt(pieces[i].status);
				out.writeInt(pieces[i].statusTimer);
				out.writeInt(pieces[i].facing);
				out.writeInt(pieces[i].id);
				out.writeInt(pieces[i].level);
				out.writeInt(pieces[i].owner);
				out.writeInt(pieces[i].subtype);
				out.writeInt(pieces[i].street);
				out.writeInt(pieces[i].type);
				out.writeInt(pieces[i].x);
				out.writeInt(pieces[i].y);
			}
			recordStore = RecordStore.openRecordStore("PHENY", true);
			byte[] data = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordId = recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(recordId, data, 0, data.length);
			}
			recordStore.closeRecordStore();
			out.close();
			byteStream.close();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			System.out.println("DataSave() exception");
		}
	}

	/**
	 * Reads the most recently added record, whose id is getNextRecordID() - 1. The leading music
	 * flag is read and discarded. An empty store gets a 4-byte record of zeros. Any failure
	 * deletes the save and returns to the title.
	 */
	public void loadGame() {
		byte[] empty = new byte[4];
		for (int i = 0; i < 4; i++) {
			empty[i] = 0;
		}
		try {
			recordStore = RecordStore.openRecordStore("PHENY", true);
			recordId = recordStore.getNextRecordID();
			if (recordId > 0) {
				recordId--;
			}
			if (recordStore.getNumRecords() != 0) {
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(byteStream);
				in.readInt();
				map.offsetX = in.readInt();
				map.offsetY = in.readInt();
				selectedUnit = in.readInt();
				playerUnit = in.readInt();
				bounceCounter = in.readInt();
				bounceOffset = in.readInt();
				bounceVelocity = in.readInt();
				savedCounter = in.readInt();
				dayNumber = in.readInt();
				stage = in.readInt();
				dayNumber = in.readInt();
				for (int i = 0; i < units.length; i++) {
					units[i].stage = in.readInt();
					units[i].moveState = in.readInt();
					units[i].actionCounter = in.readInt();
					units[i].moveSteps = in.readInt();
					units[i].targetX = in.readInt();
					units[i].targetY = in.readInt();
					units[i].x = in.readInt();
					units[i].y = in.readInt();
					units[i].candidateCount = in.readInt();
					units[i].selectedItem = in.readInt();
					units[i].candidateIndex = in.readInt();
					units[i].stepCount = in.readInt();
					units[i].tickCount = in.readInt();
					units[i].facing = in.readInt();
					units[i].type = in.readInt();
					units[i].displayMode = in.readInt();
					units[i].id = in.readInt();
					units[i].money = in.readInt();
					units[i].hitFrame = in.readInt();
					units[i].turnCount = in.readInt();
					for (int j = 0; j < units[i].cardCounts.length; j++) {
						units[i].cardCounts[j] = in.readInt();
					}
				}
				for (int i = 0; i < pieces.length; i++) {
					pieces[i].status = in.readInt();
					pieces[i].statusTimer = in.readInt();
					pieces[i].facing = in.readInt();
					pieces[i].id = in.readInt();
					pieces[i].level = in.readInt();
					pieces[i].owner = in.readInt();
					pieces[i].subtype = in.readInt();
					pieces[i].street = in.readInt();
					pieces[i].type = in.readInt();
					pieces[i].x = in.readInt();
					pieces[i].y = in.readInt();
				}
				in.close();
				byteStream.close();
			} else {
				recordId = recordStore.addRecord(empty, 0, empty.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			deleteSaveData();
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			screen = 0;
			System.out.println("DataLoad() Exception");
		}
	}

	public boolean sendSms(String number, String text) {
		MessageConnection connection = null;
		boolean sent = true;
		try {
			String address = "sms://" + number;
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			((Message) message).setAddress(address);
			message.setPayloadText(text);
			connection.send(message);
		} catch (Throwable e) {
			sent = false;
		}
		if (connection != null) {
			try {
				((Connection) connection).close();
				return sent;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
}
