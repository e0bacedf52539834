/*
 * Checks the game rules by calling BubbleCanvas, Mover, PlatformKeys, BitmapFont, LevelData and
 * SoundPlayer directly through Game's reflection helpers, then reading the fields they change. One
 * quick-play game is started for the whole class. Before each test the state is set to QUIET, and
 * the chain, flying, blast and power-up lists and the whole grid are emptied, so every test stages
 * its own board. Grid cells are named by GameUtil.indexOf numbers: in chainCells as their decimal
 * strings, in the spawn arrays as ints. The tests that change soundOn or the platform property set
 * them back before they end, because the same game keeps running for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The rules the jobs rest on, called in the running game. The game is held in a state that
 * neither draws nor reads keys, so only the test touches its fields.
 */
public class RulesTest {
	/**
	 * The state value set before each test; the game stays in it while the test works on the
	 * fields.
	 */
	private static final int QUIET = 19;
	/**
	 * The canvas instance held by mainMidlet, which is the target for instance methods such as
	 * shootBubble, placeBubble and collideFlyingBubbles.
	 */
	private static Object canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		// Help is off, so no help box holds play in the game that all the tests share.
		Game.quickPlay(false);
		canvas = Game.get("mainMidlet", "canvas");
	}

	@Before
	public void quiet() throws Exception {
		Game.set("BubbleCanvas", "state", new Integer(QUIET));
		// The pause lets the game thread move into QUIET before the fields below are cleared.
		Thread.sleep(150);
		// Clears any key still marked down from the game tests or from the last test.
		Game.call("PlatformKeys", "reset", new Object[0]);
		((Vector) Game.get("BubbleCanvas", "chainCells")).removeAllElements();
		((Vector) Game.get("BubbleCanvas", "flyingBubbles")).removeAllElements();
		((Vector) Game.get("BubbleCanvas", "blastCells")).removeAllElements();
		Game.noPowerUps();
		// With no cells given, Game.grid only empties every cell.
		Game.grid(new int[0][]);
	}

	/**
	 * A null arg calls the method with no arguments; any other value is passed as its one
	 * argument.
	 */
	private static Object run(String name, Object arg) throws Exception {
		return Game.call(canvas, name, arg == null ? new Object[0] : new Object[] {arg});
	}

	private static Integer i(int v) {
		return new Integer(v);
	}

	/**
	 * Converts a row and column to the cell number the game uses; JobsTest names cell 25 as (2,5).
	 */
	private static int index(int row, int column) throws Exception {
		return ((Integer) Game.call("GameUtil", "indexOf", new Object[] {i(row), i(column)})).intValue();
	}

	private static int[][] grid() throws Exception {
		return (int[][]) Game.get("BubbleCanvas", "grid");
	}

	private static Graphics graphics() {
		// An off-screen 176 by 220 image that gives drawing methods a target; what they draw is
		// not checked.
		return Image.createImage(176, 220).getGraphics();
	}

	// chains, drops and the bomb

	@Test
	public void chainTakesFourWayNeighboursOfItsColourAndCountsAfterItIsFound() throws Exception {
		// (1,1) touches the chain only corner to corner; (1,2) is another colour
		Game.grid(new int[][] {{0, 2, 2}, {0, 3, 2}, {1, 3, 2}, {2, 3, 2}, {1, 1, 2}, {1, 2, 4}});
		// Both counters start at 0, so the values below come from this shot alone: at (3,3) it
		// joins (2,3), (1,3), (0,3) and (0,2), five with itself, while (1,1) could be reached only
		// through (1,2), which is another colour.
		Game.set("BubbleCanvas", "poppedCount", i(0));
		Game.set("BubbleCanvas", "maxChain", i(0));
		Game.set("BubbleCanvas", "currentBubble", i(2));
		Game.call(canvas, "shootBubble", new Object[] {i(index(3, 3)), i(2)});
		Vector chain = (Vector) Game.get("BubbleCanvas", "chainCells");
		assertEquals(5, chain.size());
		assertFalse(chain.contains("" + index(1, 1)));
		assertFalse(chain.contains("" + index(1, 2)));
		assertEquals(5, Game.intOf("BubbleCanvas", "maxChain"));
		assertEquals(5, Game.intOf("BubbleCanvas", "poppedCount"));

		// a shorter chain adds to the balls destroyed but leaves the largest chain
		Game.grid(new int[][] {{0, 7, 3}});
		// The new grid keeps the counters: a two-ball chain at (0,7) and (1,7) adds 2 to
		// poppedCount, 5 + 2 = 7, and maxChain stays at 5.
		Game.set("BubbleCanvas", "currentBubble", i(3));
		Game.call(canvas, "shootBubble", new Object[] {i(index(1, 7)), i(3)});
		assertEquals(5, Game.intOf("BubbleCanvas", "maxChain"));
		assertEquals(7, Game.intOf("BubbleCanvas", "poppedCount"));
	}

	@Test
	public void poppedCellsEmptyEverythingBelowAGapFallsAndPowerUpsDrop() throws Exception {
		Game.grid(new int[][] {{0, 3, 1}, {1, 3, 2}, {2, 3, 3}, {3, 3, 4}, {0, 5, 1}, {1, 5, 5}, {2, 7, 2}});
		((Vector) Game.get("BubbleCanvas", "chainCells")).addElement("" + index(1, 3));
		Game.set("BubbleCanvas", "starSpawnCells", new int[] {index(1, 3)});
		// Cell (1,3) is marked as popped and holds the star's spawn; dropping empties it, drops
		// (2,3) and (3,3), which hung from it, and (2,7), which hangs from nothing, and keeps
		// (0,3) and all of column 5, still joined to row 0.
		Game.call("BubbleCanvas", "dropFloatingBubbles", new Object[0]);
		int[][] grid = grid();
		assertEquals(1, grid[0][3]);
		assertEquals(0, grid[1][3] + grid[2][3] + grid[3][3] + grid[2][7]);
		assertEquals(1, grid[0][5]);
		assertEquals(5, grid[1][5]);
		Vector flying = (Vector) Game.get("BubbleCanvas", "flyingBubbles");
		String tags = "";
		for (int k = 0; k < flying.size(); k++) {
			tags += Game.call(flying.elementAt(k), "getTag", new Object[0]) + " ";
		}
		// The star comes first, then the falling balls row by row, left to right: (2,3) with tag
		// 3, (2,7) with tag 2, (3,3) with tag 4; the popped ball itself is not among them.
		assertEquals("-3 3 2 4 ", tags);
		// the spent spawn entry releases nothing more, not even when cell 0 pops
		flying.removeAllElements();
		((Vector) Game.get("BubbleCanvas", "chainCells")).setElementAt("0", 0);
		Game.call("BubbleCanvas", "dropFloatingBubbles", new Object[0]);
		assertTrue(flying.isEmpty());
	}

	@Test
	public void bombClearsTheThreeByThreeBlockInsideTheGrid() throws Exception {
		int[][] cells = new int[24][];
		for (int k = 0; k < 24; k++) {
			// Cell k goes to row k / 6 and column k % 6, so rows 0 to 3 and columns 0 to 5 are
			// full of colour 1.
			cells[k] = new int[] {k / 6, k % 6, 1};
		}
		Game.grid(cells);
		// the blast is given the cell below its centre: (1,0) blasts around (0,0)
		Game.call("BubbleCanvas", "startBlast", new Object[] {i(index(1, 0))});
		int[][] grid = grid();
		// Around (0,0) the block would span rows and columns -1 to 1; only the four cells inside
		// the grid are cleared and listed in blastCells, while (2,0) and (0,2) lie outside it.
		assertEquals(0, grid[0][0] + grid[0][1] + grid[1][0] + grid[1][1]);
		assertEquals(1, grid[2][0]);
		assertEquals(1, grid[0][2]);
		assertEquals(4, ((Vector) Game.get("BubbleCanvas", "blastCells")).size());

		// a bomb that reaches the empty top row is given that cell: it clears the row beside it
		Game.grid(new int[][] {{0, 3, 1}, {0, 4, 1}, {0, 6, 1}, {0, 7, 1}, {1, 4, 1}});
		// Given (0,5), the blast centres on the row above it, so it takes only columns 4 to 6 of
		// row 0: (0,4) and (0,6) go, while (0,3), (0,7) and (1,4) stay.
		Game.call("BubbleCanvas", "startBlast", new Object[] {i(index(0, 5))});
		// grid still refers to the game's array, because Game.grid writes into the existing rows
		// instead of replacing them.
		assertEquals(0, grid[0][4] + grid[0][6]);
		assertEquals(1, grid[0][3] * grid[0][7] * grid[1][4]);
	}

	@Test
	public void placedBubbleSticksBelowAndAFullColumnEndsTheGame() throws Exception {
		Game.set("BubbleCanvas", "currentBubble", i(4));
		Game.grid(new int[][] {{0, 1, 2}});
		// placeBubble is given the cell above where the bubble stops and stores currentBubble one
		// row lower: (0,1) fills (1,1), and row -1 fills the top row at (0,8).
		Game.call(canvas, "placeBubble", new Object[] {i(0), i(1)});
		Game.call(canvas, "placeBubble", new Object[] {i(-1), i(8)});
		assertEquals(4, grid()[1][1]);
		assertEquals(4, grid()[0][8]);

		// Column 2 is filled in every row but the last, so placing below the lowest ball would
		// take the bottom row; the ball is not stored there, and the game goes to state 10 with
		// game over, 8, as the next state.
		int[][] cells = new int[grid().length - 1][];
		for (int r = 0; r < cells.length; r++) {
			cells[r] = new int[] {r, 2, 3};
		}
		Game.grid(cells);
		Game.call(canvas, "placeBubble", new Object[] {i(cells.length - 1), i(2)});
		assertEquals(0, grid()[cells.length][2]);
		assertEquals(10, Game.state());
		assertEquals(8, Game.intOf("BubbleCanvas", "nextState"));
	}

	// falling balls and power-ups meeting the player or the ground

	private static Object fallingOnPlayer(int tag) throws Exception {
		// The player stands at (88,192) and the Mover starts at (84,180), close enough for the
		// catch to apply whatever the tag.
		Game.set("BubbleCanvas", "sceneX", i(88));
		Game.set("BubbleCanvas", "sceneY", i(192));
		Object m = Game.type("Mover").newInstance();
		Game.set(m, "x", i(84));
		Game.set(m, "y", i(180));
		Game.call(m, "setTag", new Object[] {i(tag)});
		((Vector) Game.get("BubbleCanvas", "flyingBubbles")).addElement(m);
		run("collideFlyingBubbles", graphics());
		return m;
	}

	@Test
	public void caughtStarHeartAndSkullAndABallThatHitsOrLands() throws Exception {
		Game.set("BubbleCanvas", "score", i(150));
		Game.set("BubbleCanvas", "livesLost", i(0));
		Game.set("BubbleCanvas", "lives", i(8));
		// Tags below 0 are power-ups and tags above 0 are ball colours: a star (-3) adds 500,
		// taking 150 to 650, and two hearts (-4) from 8 lives leave 9.
		fallingOnPlayer(-3);
		assertEquals(650, Game.intOf("BubbleCanvas", "score"));
		fallingOnPlayer(-4);
		fallingOnPlayer(-4);
		assertEquals(9, Game.intOf("BubbleCanvas", "lives"));
		Game.set("BubbleCanvas", "lives", i(3));
		// With 3 lives and none lost, a skull (-5) leaves one life, so livesLost becomes 2; a ball
		// (2) on the player costs one life; a skull with two already lost takes the last, so
		// livesLost becomes 3.
		fallingOnPlayer(-5);
		assertEquals(2, Game.intOf("BubbleCanvas", "livesLost"));
		Game.set("BubbleCanvas", "livesLost", i(0));
		fallingOnPlayer(2);
		assertEquals(1, Game.intOf("BubbleCanvas", "livesLost"));
		Game.set("BubbleCanvas", "livesLost", i(2));
		fallingOnPlayer(-5);
		assertEquals(3, Game.intOf("BubbleCanvas", "livesLost"));
		// Each item that met the player has been taken out of flyingBubbles.
		assertTrue(((Vector) Game.get("BubbleCanvas", "flyingBubbles")).isEmpty());

		// reaching the ground: a ball scores 40, a power-up just goes
		Game.set("BubbleCanvas", "sceneX", i(10));
		// The player moves away and each Mover is marked as reached, so the ground case applies:
		// the ball adds 40, taking 650 to 690, and the star adds nothing.
		Object ball = Game.type("Mover").newInstance();
		Game.set(ball, "reached", Boolean.TRUE);
		Game.call(ball, "setTag", new Object[] {i(3)});
		((Vector) Game.get("BubbleCanvas", "flyingBubbles")).addElement(ball);
		run("collideFlyingBubbles", graphics());
		Object star = Game.type("Mover").newInstance();
		Game.set(star, "reached", Boolean.TRUE);
		Game.call(star, "setTag", new Object[] {i(-3)});
		((Vector) Game.get("BubbleCanvas", "flyingBubbles")).addElement(star);
		run("collideFlyingBubbles", graphics());
		assertEquals(690, Game.intOf("BubbleCanvas", "score"));
		assertTrue(((Vector) Game.get("BubbleCanvas", "flyingBubbles")).isEmpty());

		// a skull that leaves no life, then a ball on the player: the game is over
		Game.set("BubbleCanvas", "livesLost", i(2));
		// livesLost now equals lives, 3, and the ball that then hits the player ends the game
		// through state 10.
		fallingOnPlayer(-5);
		fallingOnPlayer(2);
		assertEquals(10, Game.state());
		assertEquals(8, Game.intOf("BubbleCanvas", "nextState"));
	}

	// designed levels

	private static void assertLevel(int level, String expected) throws Exception {
		// Ten columns and three rows, written row by row as digits, with a space between rows.
		int[][] tab = (int[][]) Game.call("LevelData", "buildGrid", new Object[] {i(level), i(10), i(3)});
		String rows = "";
		for (int r = 0; r < tab.length; r++) {
			for (int c = 0; c < tab[r].length; c++) {
				rows += tab[r][c];
			}
			rows += " ";
		}
		assertEquals(expected, rows.trim());
	}

	@Test
	public void levelBandsFollowTheirAlignment() throws Exception {
		// level 4: centre, edges and right bands over a full first band
		assertLevel(4, "2333333332 2255555222 2111111144");
		// levels 9 and 10: left and right bands, and piece 3 centred in the fifth band
		assertLevel(9, "4444411111 2333333332 4444411111");
		assertLevel(10, "4444444411 5523332555 4444444411");
	}

	// movement

	@Test
	public void launchGoesUpAndComesBackWhileAMoveReachesItsTarget() throws Exception {
		Object m = Game.type("Mover").newInstance();
		// Steps are counted up to 200, so a Mover that never arrives fails the test instead of
		// hanging it.
		Game.call(m, "startLaunch", new Object[] {i(80), i(154), Boolean.TRUE});
		int top = 154;
		int steps = 0;
		boolean doneOnTheWayUp = false;
		while (!((Boolean) Game.get(m, "reached")).booleanValue() && steps++ < 200) {
			Game.call(m, "step", new Object[0]);
			top = Math.min(top, Game.intOf(m, "y"));
			// isDone is read only while the highest point so far is more than 20 pixels below
			// gridTop, and it must be false there: the launch is not done on its way up.
			if (top > Game.intOf("BubbleCanvas", "gridTop") + 20) {
				doneOnTheWayUp |= ((Boolean) Game.call(m, "isDone", new Object[0])).booleanValue();
			}
		}
		assertTrue(steps < 200);
		assertFalse(doneOnTheWayUp);
		// The launch rises to within 10 pixels of gridTop and comes back to within 10 of its
		// start, at the same x.
		assertTrue(top <= Game.intOf("BubbleCanvas", "gridTop") + 10);
		assertTrue(Math.abs(Game.intOf(m, "y") - 154) <= 10);
		assertEquals(80, Game.intOf(m, "x"));

		Object fall = Game.type("Mover").newInstance();
		Game.call(fall, "startMove", new Object[] {i(40), i(30)});
		// The lowest bubble position is screenHeight less hudHeight less one bubble; from the
		// second step on, each step adds 3 to y until the Mover reaches it.
		int bottom = Game.intOf("GameConstants", "screenHeight") - Game.intOf("GameConstants", "hudHeight")
				- ((Integer) Game.call("BubbleCanvas", "getBubbleSize", new Object[0])).intValue();
		steps = 0;
		while (!((Boolean) Game.get(fall, "reached")).booleanValue() && steps++ < 200) {
			int y = Game.intOf(fall, "y");
			Game.call(fall, "step", new Object[0]);
			assertTrue(steps == 1 || Game.intOf(fall, "y") == y + 3);
		}
		// The stop lies within 6 of that bottom, which is two steps of 3.
		assertTrue(Math.abs(Game.intOf(fall, "y") - bottom) <= 6);
		assertEquals(40, Game.intOf(fall, "x"));
	}

	// keys

	private static void press(int code, int action) throws Exception {
		// PlatformKeys.press takes the key code and its game action.
		Game.call("PlatformKeys", "press", new Object[] {i(code), i(action)});
	}

	private static boolean pressed(int mask) throws Exception {
		return ((Boolean) Game.call("PlatformKeys", "isPressed", new Object[] {i(mask)})).booleanValue();
	}

	private static long held(int mask) throws Exception {
		return ((Long) Game.call("PlatformKeys", "heldTime", new Object[] {i(mask)})).longValue();
	}

	@Test
	public void keyMasksHoldTimesAndUnmappedKeys() throws Exception {
		press(-3, Canvas.LEFT);
		press(-4, Canvas.RIGHT);
		// LEFT (-3) sets mask 0x1000 and RIGHT (-4) sets 0x2000; isPressed holds when any bit of
		// the mask is down, so RIGHT alone passes 0x2000 | 0x0400 after LEFT is let go.
		assertTrue(pressed(0x1000) && pressed(0x2000));
		Game.call("PlatformKeys", "release", new Object[] {i(-3), i(Canvas.LEFT)});
		assertFalse(pressed(0x1000));
		assertTrue(pressed(0x2000 | 0x0400));
		// Code -6 counts as the left soft key, 0x8000, even with the FIRE action, and sets nothing
		// at 0x20000; KEY_NUM5 sets 0x20.
		press(-6, Canvas.FIRE);
		assertTrue(pressed(0x8000));
		assertFalse(pressed(0x20000));
		press(Canvas.KEY_NUM5, 0);
		assertTrue(pressed(0x20));
		Game.call("PlatformKeys", "reset", new Object[0]);
		// After reset, an unknown code such as 999 sets no bit at all.
		press(999, 0);
		assertFalse(pressed(0xFFFFF));

		Thread.sleep(150);
		press(-4, Canvas.RIGHT);
		assertTrue(held(0x2000) >= 150);
		// heldTime gives -1 for a key that is up, such as 5 after reset, for a mask that also
		// names LEFT, which is up, and for RIGHT once it is released.
		assertEquals(-1, held(0x20));
		assertEquals(-1, held(0x2000 | 0x1000));
		Game.call("PlatformKeys", "release", new Object[] {i(-4), i(Canvas.RIGHT)});
		assertEquals(-1, held(0x2000));
	}

	/** A phone whose keys carry the given names at the given codes; every other code is no key. */
	private static Canvas phone(final int[] codes, final String[] names) {
		return new Canvas() {
			protected void paint(Graphics g) {
			}

			public String getKeyName(int code) {
				for (int k = 0; k < codes.length; k++) {
					if (codes[k] == code) {
						return names[k];
					}
				}
				// Every other code throws IllegalArgumentException, as MIDP's getKeyName may for a
				// code the device lacks; the asserts show that init still finishes.
				throw new IllegalArgumentException();
			}
		};
	}

	private static String platform(String property, Canvas c) throws Exception {
		// Sets the platform name the emulator reports, runs init on the given canvas, and returns
		// the platform tag with the left soft, right soft and menu codes.
		MIDletSystemProperties.setProperty("microedition.platform", property);
		Game.call("PlatformKeys", "init", new Object[] {c});
		return Game.get("PlatformKeys", "platform") + " " + Game.get("PlatformKeys", "leftSoftKey") + " "
				+ Game.get("PlatformKeys", "rightSoftKey") + " " + Game.get("PlatformKeys", "menuKey");
	}

	@Test
	public void softAndMenuKeysPerPlatform() throws Exception {
		// The reported platform is put back, and init runs again on the game's canvas in the
		// finally block, so later tests keep the emulator's keys.
		String before = System.getProperty("microedition.platform");
		try {
			Canvas plain = phone(new int[0], new String[0]);
			// A Nokia or Sony Ericsson name picks its codes from the name alone; an unknown name
			// falls back to the key names: "Soft1" to "Soft3" give the motorola codes, and "Soft
			// Left" and "Soft Right" give NA with menu key 8.
			assertEquals("nokia -6 -7 8", platform("Nokia6300", plain));
			assertEquals("SE -6 -7 -10", platform("SonyEricssonK750", plain));
			assertEquals("motorola -21 -22 -23",
					platform("phone", phone(new int[] {-21, -22, -23}, new String[] {"Soft1", "Soft2", "Soft3"})));
			// After that init, -21 is the left soft key and sets 0x8000.
			press(-21, Canvas.FIRE);
			assertTrue(pressed(0x8000));
			assertEquals("NA -40 -41 8",
					platform("phone", phone(new int[] {-40, -41}, new String[] {"Soft Left", "Soft Right"})));
		} finally {
			MIDletSystemProperties.setProperty("microedition.platform", before);
			Game.call("PlatformKeys", "init", new Object[] {canvas});
		}
	}

	// sprites and fonts

	/** A two-glyph font: "A" a red and a blue pixel, "B" three blue; frame 1 is "A" flipped, frame 2 "A". */
	private static Object smallFont() throws Exception {
		byte[] gt = {0, 1, 4, 1, 0, 3,
				0, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
				2, 2, 1, 3, 1,
				3, 2, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0,
				1, 2, 1, 0, 0, 0, 2, 2, 0, 0, 0, 1,
				1, 2, 2, 2, 2};
		Object font = Game.type("BitmapFont").newInstance();
		// The charset "AB" names the two glyphs in order.
		Game.call(font, "loadFont", new Object[] {gt, "AB", Boolean.TRUE});
		return font;
	}

	private static int[] pixels(Object font, int frame, int x, int flags) throws Exception {
		// Twelve pixels wide and one high, to hold the glyph at 0 or just left of 10.
		Image image = Image.createImage(12, 1);
		Game.call(font, "drawFrame", new Object[] {image.getGraphics(), i(frame), i(x), i(0), i(flags)});
		int[] rgb = new int[12];
		image.getRGB(rgb, 0, 12, 0, 0, 12, 1);
		for (int k = 0; k < rgb.length; k++) {
			// The alpha byte is cleared, so the checks compare plain 0xRRGGBB colours.
			rgb[k] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void loadedGlyphsDrawFlippedAsTheFrameOrCallerAsks() throws Exception {
		Object font = smallFont();
		// Frame 2 draws "A" as it is, red at 0 and blue at 1; frame 1 swaps the two.
		int[] plain = pixels(font, 2, 0, 0);
		assertEquals(0xFF0000, plain[0]);
		assertEquals(0x0000FF, plain[1]);
		int[] flipped = pixels(font, 1, 0, 0);
		assertEquals(0x0000FF, flipped[0]);
		assertEquals(0xFF0000, flipped[1]);
		// the caller's flip cancels the part's and places the part left of x
		int[] both = pixels(font, 1, 10, 1);
		assertEquals(0xFF0000, both[8]);
		assertEquals(0x0000FF, both[9]);

		// sequence 0 shows its first step for two ticks, then stops on its last
		Graphics g = graphics();
		Game.call(font, "updateAndDrawSequence", new Object[] {g, i(0), i(0), i(0), i(0), Boolean.FALSE});
		assertFalse(((Boolean) Game.call(font, "isLastFrame", new Object[] {i(0)})).booleanValue());
		Game.call(font, "updateAndDrawSequence", new Object[] {g, i(0), i(0), i(0), i(0), Boolean.FALSE});
		assertTrue(((Boolean) Game.call(font, "isLastFrame", new Object[] {i(0)})).booleanValue());
	}

	@Test
	public void textWidthAndWrapping() throws Exception {
		Object font = smallFont();
		// glyph width plus one for letters, glyph 0's width for a space, -1 for a character not in the charset
		assertEquals(3 + 4 + 2 + 3, ((Integer) Game.call(font, "getStringWidth", new Object[] {"AB A"})).intValue());
		assertEquals(-1, ((Integer) Game.call(font, "getStringWidth", new Object[] {"C"})).intValue());
		assertEquals(4, ((Integer) Game.call(font, "getLineHeight", new Object[0])).intValue());
		// At width 9, "AA" takes 3 + 3 = 6 while "AA BB" would need 6 + 2 + 8 = 16, so each word
		// goes on its own line; "BB" fits in 8.
		String[] lines = (String[]) Game.call(font, "wrapText", new Object[] {"AA BB AA", i(9)});
		assertEquals("AA|BB|AA", join(lines));
		// '^' forces a break even though the width of 100 would fit the whole text.
		lines = (String[]) Game.call(font, "wrapText", new Object[] {"AB^B A", i(100)});
		assertEquals("AB|B A", join(lines));
	}

	/**
	 * Joins the lines with '|' so one assert checks both the breaks and the text.
	 */
	private static String join(String[] lines) {
		String s = "";
		for (int k = 0; k < lines.length; k++) {
			s += (k == 0 ? "" : "|") + lines[k];
		}
		return s;
	}

	// saved settings and sound requests

	@Test
	public void settingsSaveThenLoadAndASecondSaveOverwrites() throws Exception {
		Game.set("BubbleCanvas", "soundOn", Boolean.FALSE);
		Game.set("BubbleCanvas", "tutorialOn", Boolean.TRUE);
		Game.set("BubbleCanvas", "unlockedLevel", i(10));
		// syncSettings(true) saves soundOn, tutorialOn and unlockedLevel, and syncSettings(false)
		// loads them back over the values changed in between; loading also makes currentLevel the
		// unlocked level.
		Game.call("BubbleCanvas", "syncSettings", new Object[] {Boolean.TRUE});
		Game.set("BubbleCanvas", "soundOn", Boolean.TRUE);
		Game.set("BubbleCanvas", "tutorialOn", Boolean.FALSE);
		Game.set("BubbleCanvas", "unlockedLevel", i(1));
		Game.call("BubbleCanvas", "syncSettings", new Object[] {Boolean.FALSE});
		assertEquals(Boolean.FALSE, Game.get("BubbleCanvas", "soundOn"));
		assertEquals(Boolean.TRUE, Game.get("BubbleCanvas", "tutorialOn"));
		assertEquals(10, Game.intOf("BubbleCanvas", "unlockedLevel"));
		assertEquals(10, Game.intOf("BubbleCanvas", "currentLevel"));

		Game.set("BubbleCanvas", "unlockedLevel", i(4));
		// A second save replaces the first, so 4 comes back, not 10.
		Game.call("BubbleCanvas", "syncSettings", new Object[] {Boolean.TRUE});
		Game.set("BubbleCanvas", "unlockedLevel", i(1));
		Game.call("BubbleCanvas", "syncSettings", new Object[] {Boolean.FALSE});
		assertEquals(4, Game.intOf("BubbleCanvas", "unlockedLevel"));
		// Later tests expect sound on.
		Game.set("BubbleCanvas", "soundOn", Boolean.TRUE);
	}

	private static void request(int sound) throws Exception {
		Game.call("SoundPlayer", "requestSound", new Object[] {i(sound)});
		// Waits until the sound thread has taken the request, so currentIndex is read after that.
		Game.sound();
	}

	@Test
	public void soundRequestsAreDroppedWhileDisabledOrPlaying() throws Exception {
		Game.call("SoundPlayer", "enable", new Object[0]);
		// Enabled and not playing, request 2 is taken.
		request(2);
		assertEquals(2, Game.intOf("SoundPlayer", "currentIndex"));
		Game.call("SoundPlayer", "disable", new Object[0]);
		// While disabled, a request is dropped and currentIndex keeps 2.
		request(4);
		assertEquals(2, Game.intOf("SoundPlayer", "currentIndex"));
		Game.call("SoundPlayer", "enable", new Object[0]);
		Game.set("SoundPlayer", "playing", Boolean.TRUE);
		// With playing set, request 5 is dropped too.
		request(5);
		assertEquals(2, Game.intOf("SoundPlayer", "currentIndex"));
		// the end of the media closes the player and frees it for the next request
		final Vector calls = new Vector();
		// A Player proxy that records the name of each method called on it and returns null.
		Object player = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				calls.addElement(m.getName());
				return null;
			}
		});
		// playerUpdate runs on a new SoundPlayer, but thePlayer is read as a static field, so
		// END_OF_MEDIA clears the shared player and closes it, and the sound thread is then free
		// to take request 6.
		Game.call(Game.type("SoundPlayer").newInstance(), "playerUpdate", new Object[] {player, PlayerListener.END_OF_MEDIA, null});
		assertNull(Game.get("SoundPlayer", "thePlayer"));
		assertTrue(calls.contains("close"));
		request(6);
		assertEquals(6, Game.intOf("SoundPlayer", "currentIndex"));
	}
}
