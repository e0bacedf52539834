/*
 * Plays the game through MicroEmulator key events sent by the Game helper, and checks each
 * behaviour in the game's static fields, its record store or the pixels of the display image. Each
 * test first brings the game to a known point with Game.start, Game.menu or Game.quickPlay. Menu
 * and quickPlay reuse the MIDlet while it is still current, so fields such as soundOn carry over
 * from one test to the next, and the tests that turn sound off set soundOn back before they end.
 * Tests that stage a throw overwrite grid and currentBubble, then wait with settle or
 * waitForState, because the game moves on its own thread while the test sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * One test a job of the game (shared/JOBS.md), each played through the keys in MicroEmulator's
 * headless host. The thrown bubble flies up column 5, above the player's start.
 */
public class JobsTest {
	/**
	 * The game's own array comes back, not a copy, so reads after settle see the board as the game
	 * left it.
	 */
	private static int[][] grid() throws Exception {
		return (int[][]) Game.get("BubbleCanvas", "grid");
	}

	private static int score() throws Exception {
		return Game.intOf("BubbleCanvas", "score");
	}

	/** The colour the player sees at the centre of a grid cell, in the headless host's display image. */
	private static int colourAt(int row, int column) throws Exception {
		// The centre pixel of cell (row, column) lies gridLeft + column * size + size / 2 across
		// and gridTop + row * size + size / 2 down; with a size of 16, column 5 is read at
		// gridLeft + 88.
		int size = ((Integer) Game.call("BubbleCanvas", "getBubbleSize", new Object[0])).intValue();
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1,
				Game.intOf("BubbleCanvas", "gridLeft") + column * size + size / 2,
				Game.intOf("BubbleCanvas", "gridTop") + row * size + size / 2, 1, 1);
		return rgb[0];
	}

	/** Leaves two balls of colour 3 in column 5 and throws a third at them, which clears the level. */
	private static void popTheLastPair() throws Exception {
		// Game.grid empties every other cell, so once the thrown ball joins this pair as a chain
		// of three, nothing is left on the board; callers must already be in play, after quickPlay
		// or ready.
		Game.grid(new int[][] {{0, 5, 3}, {1, 5, 3}});
		Game.set("BubbleCanvas", "currentBubble", new Integer(3));
		// Force 18 is the charge these tests use for a throw that reaches the balls hanging at the
		// top of column 5.
		Game.fire(18);
	}

	@Test
	public void startShowsTheSplashThenAnyKeyOpensTheMenu() throws Exception {
		Game.start();
		assertEquals(0, Game.state());
		// KEY_NUM7 has no role on the splash, so reaching the menu shows that any key leaves it.
		Game.press(Canvas.KEY_NUM7);
		Game.waitForState(12);
	}

	@Test
	public void mainMenuSelectionWrapsAndOpensItsItem() throws Exception {
		Game.menu();
		Game.set("BubbleCanvas", "menuSelection", new Integer(0));
		// From the first item, UP wraps to the last, item 6, so the menu has seven items counted
		// from 0.
		Game.press(Game.UP);
		assertEquals(6, Game.intOf("BubbleCanvas", "menuSelection"));
		Game.press(Game.DOWN);
		// Three DOWN presses from 6 wrap through 0 and 1 to 2, and FIRE opens that item, the
		// settings screen in state 13.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.intOf("BubbleCanvas", "menuSelection"));
		Game.press(Game.FIRE);
		Game.waitForState(13);
	}

	@Test
	public void quickPlayThrowPopsAChainAndDropsWhatHangsBelow() throws Exception {
		Game.quickPlay(false);
		// column 5 holds two of colour 1 joined to a third in column 6, and a ball of colour 3 hangs under it
		Game.grid(new int[][] {{0, 0, 4}, {0, 5, 1}, {1, 5, 1}, {0, 6, 1}, {1, 6, 3}});
		Game.set("BubbleCanvas", "currentBubble", new Integer(1));
		// The thrown ball of colour 1 lands under column 5 and joins the three balls of colour 1,
		// so four pop and the colour 3 ball at (1,6) loses its hold and falls.
		Game.fire(18);
		// the grid stays drawn while the bubble flies: the ball at (0,0) is not the empty cell's background
		Thread.sleep(300);
		// The state is still 6 after 300 ms, so the bubble is in the air while the colour check
		// below reads the screen.
		assertEquals(6, Game.state());
		// Row 3 of column 0 is empty, so its centre shows the background to compare with the ball
		// at (0,0).
		assertTrue(colourAt(0, 0) != colourAt(3, 0));
		Game.settle();
		int[][] grid = grid();
		// A zero sum means the three chain cells and the cell of the dropped ball are all empty
		// now.
		assertEquals(0, grid[0][5] + grid[1][5] + grid[0][6] + grid[1][6]);
		assertEquals(4, grid[0][0]);
		// 150 at the start, 20 for each of the four popped balls, 40 for the one that landed
		assertEquals(150 + 4 * 20 + 40, score());
		assertEquals(0, Game.intOf("BubbleCanvas", "livesLost"));
	}

	@Test
	public void walkWithAShortPressAndRunWhenHeld() throws Exception {
		Game.quickPlay(false);
		final int x = Game.intOf("BubbleCanvas", "sceneX");
		final int step = Game.intOf("GameConstants", "moveSpeed");
		// The key is pressed without press's timed release, so the test can let go as soon as the
		// first step target is set, which keeps the press to one step.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.RIGHT);
		Game.waitFor("a step", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intOf("BubbleCanvas", "targetX") == x + step;
			}
		});
		Game.release(Game.RIGHT);
		Game.waitFor("the walk to end", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intOf("BubbleCanvas", "sceneX") == x + step;
			}
		});
		// Mode 0 is the walk that a short press gives.
		assertEquals(0, Game.intOf("BubbleCanvas", "movementMode"));
		// A 700 ms hold, against press's 200 ms, switches to mode 7, still set just after the key
		// is let go, and carries the player more than two steps left of where the walk ended.
		Game.hold(Game.LEFT, 700);
		assertEquals(7, Game.intOf("BubbleCanvas", "movementMode"));
		assertTrue(Game.intOf("BubbleCanvas", "sceneX") < x - step);
	}

	@Test
	public void bombClearsTheBlockAroundTheBubbleItHits() throws Exception {
		Game.quickPlay(false);
		// a heart in cell 25, (2,5), falls from the blast onto the player
		Game.set("BubbleCanvas", "heartSpawnCells", new int[] {25});
		// Nine cells for the three-by-three block of colour 2 in rows 0 to 2, columns 4 to 6, and
		// one for the ball at (0,0).
		int[][] cells = new int[10][];
		int n = 0;
		for (int r = 0; r < 3; r++) {
			for (int c = 4; c < 7; c++) {
				cells[n++] = new int[] {r, c, 2};
			}
		}
		cells[n] = new int[] {0, 0, 4};
		Game.grid(cells);
		// Tile -2 is the bomb; it stops under (2,5), and its blast around (2,5) takes rows 1 to 3
		// of columns 4 to 6 and leaves row 0.
		Game.set("BubbleCanvas", "currentBubble", new Integer(-2));
		Game.fire(18);
		Game.settle();
		int[][] grid = grid();
		for (int r = 1; r < 4; r++) {
			for (int c = 4; c < 7; c++) {
				assertEquals(0, grid[r][c]);
			}
		}
		assertEquals(2, grid[0][4]);
		assertEquals(2, grid[0][5]);
		assertEquals(2, grid[0][6]);
		// Four lives are expected left once the heart from (2,5) has been caught.
		assertEquals(4, Game.intOf("BubbleCanvas", "lives") - Game.intOf("BubbleCanvas", "livesLost"));
	}

	@Test
	public void helpBoxesShowInTurnAndNoneWithHelpOff() throws Exception {
		Game.quickPlay(true);
		// The game's own array is returned, so the asserts below see each box being marked without
		// fetching it again.
		boolean[] seen = (boolean[]) Game.get("BubbleCanvas", "helpSeen");
		assertFalse(seen[0]);
		// the box holds play: the player does not move, and 5 dismisses it
		int x = Game.intOf("BubbleCanvas", "sceneX");
		// RIGHT while the first box shows leaves sceneX where it was.
		Game.press(Game.RIGHT);
		assertEquals(x, Game.intOf("BubbleCanvas", "sceneX"));
		Game.press(Canvas.KEY_NUM5);
		assertTrue(seen[0]);
		assertFalse(seen[1]);
		// FIRE dismisses the next two boxes in turn, after which play is back in state 4.
		Game.press(Game.FIRE);
		assertTrue(seen[1]);
		Game.press(Game.FIRE);
		assertTrue(seen[2]);
		assertEquals(4, Game.state());
		// the first chain that makes a ball fall holds the fall under box 3 until it is dismissed
		Game.grid(new int[][] {{0, 5, 1}, {1, 5, 1}, {0, 6, 1}, {1, 6, 3}});
		Game.set("BubbleCanvas", "currentBubble", new Integer(1));
		Game.fire(18);
		// State 7 is where the fall waits under box 3; the first flying ball keeps the same y over
		// 300 ms until 5 is pressed.
		Game.waitForState(7);
		Object ball = ((Vector) Game.get("BubbleCanvas", "flyingBubbles")).firstElement();
		int y = Game.intOf(ball, "y");
		Thread.sleep(300);
		assertEquals(y, Game.intOf(ball, "y"));
		Game.press(Canvas.KEY_NUM5);
		assertTrue(seen[3]);
		Game.settle();

		Game.quickPlay(false);
		seen = (boolean[]) Game.get("BubbleCanvas", "helpSeen");
		// With help off, a throw of force 3 goes by and the first box is still not marked.
		Game.fire(3);
		assertFalse(seen[0]);
	}

	@Test
	public void levelClearedShowsTheScoreTableAndRetries() throws Exception {
		Game.quickPlay(false);
		popTheLastPair();
		// State 11 shows the cleared level; RIGHT_SOFT moves on to the score table in state 14.
		Game.waitForState(11);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(14);
		// The largest chain is 3: the pair and the thrown ball.
		assertEquals(3, Game.intOf("BubbleCanvas", "maxChain"));
		Object balloon = ((Vector) Game.get("BubbleCanvas", "introBalloons")).firstElement();
		// RIGHT_SOFT on the table retries the level, back in play with the starting score of 150.
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(4);
		assertEquals(150, score());
		// the next level lays out its own balloons for the transition
		assertFalse(((Vector) Game.get("BubbleCanvas", "introBalloons")).contains(balloon));
	}

	@Test
	public void gameOverWhenTheLastLifeIsLostThenMenu() throws Exception {
		Game.quickPlay(false);
		// With two lives already marked lost, the life this throw costs is the last one.
		Game.set("BubbleCanvas", "livesLost", new Integer(2));
		// a weak throw comes back down on the player
		Game.fire(3);
		// State 8 is game over, and LEFT_SOFT from there returns to the main menu.
		Game.waitForState(8);
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(12);
	}

	@Test
	public void levelsPlayTheDesignedGridAndUnlockTheNext() throws Exception {
		Game.menu();
		Game.set("BubbleCanvas", "tutorialOn", Boolean.FALSE);
		// Item 1 opens the level selector in state 17, where RIGHT moves the choice from level 1
		// to 2.
		Game.choose(1);
		Game.waitForState(17);
		Game.press(Game.RIGHT);
		assertEquals(2, Game.intOf("BubbleCanvas", "currentLevel"));
		// Level 2 is not unlocked yet, so SELECT leaves the selector showing; LEFT goes back to
		// level 1 and SELECT starts it.
		Game.press(Game.LEFT_SOFT);
		assertEquals(17, Game.state());
		Game.press(Game.LEFT);
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(4);
		int[][] grid = grid();
		// buildGrid takes the level, the grid's width and its height less three rows, and the loop
		// compares only the rows the level returns.
		int[][] level = (int[][]) Game.call("LevelData", "buildGrid",
				new Object[] {new Integer(1), new Integer(grid[0].length), new Integer(grid.length - 3)});
		for (int r = 0; r < level.length; r++) {
			for (int c = 0; c < level[r].length; c++) {
				assertEquals(level[r][c], grid[r][c]);
			}
		}
		// Waits for the queue to move up and clears the power-up cells before staging the last
		// pair.
		Game.ready();
		popTheLastPair();
		// Clearing level 1 unlocks level 2 and makes it the current level.
		Game.waitFor("the next level unlocked", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intOf("BubbleCanvas", "unlockedLevel") == 2;
			}
		});
		assertEquals(2, Game.intOf("BubbleCanvas", "currentLevel"));
	}

	@Test
	public void settingsToggleHelpAndSoundThenBack() throws Exception {
		Game.menu();
		Game.set("BubbleCanvas", "tutorialOn", Boolean.TRUE);
		Game.set("BubbleCanvas", "soundOn", Boolean.TRUE);
		// Help and sound are set on first, so each toggle below is expected to turn its setting
		// off; DOWN moves to the row, RIGHT or LEFT flips it.
		Game.choose(2);
		Game.waitForState(13);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(Boolean.FALSE, Game.get("BubbleCanvas", "tutorialOn"));
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		assertEquals(Boolean.FALSE, Game.get("BubbleCanvas", "soundOn"));
		// Turning sound off also disables the SoundPlayer.
		assertEquals(Boolean.FALSE, Game.get("SoundPlayer", "enabled"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(12);
		// Later tests may run in this same MIDlet, so sound is turned back on.
		Game.set("BubbleCanvas", "soundOn", Boolean.TRUE);
	}

	@Test
	public void pagesScrollAndGoBack() throws Exception {
		Game.menu();
		Game.choose(3);
		Game.waitForState(15);
		// DOWN and UP move textScroll one step each way on the page that item 3 opens.
		Game.press(Game.DOWN);
		assertEquals(1, Game.intOf("BubbleCanvas", "textScroll"));
		Game.press(Game.UP);
		assertEquals(0, Game.intOf("BubbleCanvas", "textScroll"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(12);
		// Items 4 and 5 open states 16 and 18, and RIGHT_SOFT leaves each page for the menu.
		Game.choose(4);
		Game.waitForState(16);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(12);
		Game.choose(5);
		Game.waitForState(18);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(12);
	}

	@Test
	public void pauseByTheSoftKeyOrWhenHiddenAndResume() throws Exception {
		Game.quickPlay(false);
		// RIGHT_SOFT in play pauses in state 9 and keeps 4 in pausedState as the state to return
		// to; FIRE resumes.
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(9);
		assertEquals(4, Game.intOf("BubbleCanvas", "pausedState"));
		Game.press(Game.FIRE);
		Game.waitForState(4);
		// Calling hideNotify on the MIDlet's canvas, as MIDP does when the canvas leaves the
		// display, pauses the same way, and LEFT_SOFT resumes.
		Game.call(Game.get("mainMidlet", "canvas"), "hideNotify", new Object[0]);
		Game.waitForState(9);
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(4);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Game.menu();
		// Item 6 is the last; selecting it ends the MIDlet, so the bridge's current MIDlet
		// changes.
		Game.pick(6);
		Game.waitFor("the MIDlet to end", new Game.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Game.midlet;
			}
		});
	}

	@Test
	public void settingsAndTheUnlockedLevelAreKeptAcrossAStart() throws Exception {
		// start deletes the record store first; each DOWN and LEFT pair below flips help and then
		// sound, and both are expected off after the restart.
		Game.start();
		Game.menu();
		Game.choose(2);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(12);
		Game.set("BubbleCanvas", "unlockedLevel", new Integer(3));
		// Exit, then restart without deleting the record store: the asserts pass only if the
		// values come back from it.
		Game.pick(6);
		Game.restart();
		assertEquals(Boolean.FALSE, Game.get("BubbleCanvas", "soundOn"));
		assertEquals(Boolean.FALSE, Game.get("SoundPlayer", "enabled"));
		assertEquals(Boolean.FALSE, Game.get("BubbleCanvas", "tutorialOn"));
		assertEquals(3, Game.intOf("BubbleCanvas", "unlockedLevel"));
	}

	@Test
	public void soundThreadTakesTheRequestedSoundsAndSoundOffSilences() throws Exception {
		Game.launch();
		// A value other than 0 is set before the splash, so a 0 afterwards shows that the sound
		// thread took a new request while loading.
		Game.set("SoundPlayer", "currentIndex", new Integer(6));
		Game.splash();
		assertEquals(0, Game.sound());
		Game.quickPlay(false);
		Game.set("BubbleCanvas", "livesLost", new Integer(2));
		Game.fire(3);
		Game.waitForState(8);
		assertEquals(4, Game.sound());

		Game.menu();
		Game.choose(2);
		// DOWN twice reaches the sound row of the settings, and LEFT turns sound off.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		Game.quickPlay(false);
		popTheLastPair();
		Game.waitForState(11);
		// With sound off, clearing the level takes no new request, so the last sound is still the
		// 4 from game over.
		assertEquals(4, Game.sound());
		Game.set("BubbleCanvas", "soundOn", Boolean.TRUE);
	}

	@Test
	public void keysAreFoundForThePlatformAndHeldTimesKept() throws Exception {
		Game.menu();
		// The emulator's soft keys come out as -6 and -7, the same codes as Game's LEFT_SOFT and
		// RIGHT_SOFT.
		assertEquals(-6, Game.intOf("PlatformKeys", "leftSoftKey"));
		assertEquals(-7, Game.intOf("PlatformKeys", "rightSoftKey"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.RIGHT);
		Thread.sleep(300);
		// 0x2000 is the mask for RIGHT; it is read while the key is still down, 300 ms after the
		// press.
		long held = ((Long) Game.call("PlatformKeys", "heldTime", new Object[] {new Integer(0x2000)})).longValue();
		Game.release(Game.RIGHT);
		assertTrue(held >= 250);
		// Once the key is released, heldTime gives -1.
		assertEquals(-1L, Game.call("PlatformKeys", "heldTime", new Object[] {new Integer(0x2000)}));
	}
}
