import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts mainMidlet in MicroEmulator's Headless host, so the game's classes and resources come
 * through MicroEmulator's MIDlet class loader, and reaches the game's statics by reflection.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static MIDlet midlet;

	/** Starts the MIDlet with an empty record store and waits for the splash (state 0). */
	public static void start() throws Exception {
		launch();
		splash();
	}

	/** Starts the MIDlet with an empty record store and returns while it is loading. */
	public static void launch() throws Exception {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.notifyDestroyed();
		}
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		boot();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet again, keeping the record store, and waits for the splash (state 0). */
	public static void restart() throws Exception {
		boot();
		splash();
	}

	private static void boot() throws Exception {
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", "file", "--appclasspath", System.getProperty("game.classes"), "mainMidlet"});
			}
		}.start();
		waitFor("a new MIDlet", new Condition() {
			public boolean holds() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m != null && m != old && m.getClass().getName().equals("mainMidlet");
			}
		});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	public static void splash() throws Exception {
		waitFor("the splash", new Condition() {
			public boolean holds() throws Exception {
				return state() == 0 && intOf("BubbleCanvas", "loadStep") == -1;
			}
		});
	}

	/**
	 * Opens the main menu: starts the game when none runs, or returns to the menu as the pause
	 * menu's MAIN MENU does.
	 */
	public static void menu() throws Exception {
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
			start();
			press(FIRE);
		} else {
			call("BubbleCanvas", "setState", new Object[] {new Integer(12)});
		}
		waitFor("the main menu", new Condition() {
			public boolean holds() throws Exception {
				return state() == 12 && get("BubbleCanvas", "menuItems") == get("GameConstants", "mainMenuItems");
			}
		});
		call("PlatformKeys", "reset", new Object[0]);
	}

	/** Picks a main menu item with the left soft key (SELECT). */
	public static void pick(int item) throws Exception {
		set("BubbleCanvas", "menuSelection", new Integer(item));
		press(LEFT_SOFT);
	}

	/** Picks a main menu item and waits to leave the menu. */
	public static void choose(int item) throws Exception {
		pick(item);
		waitFor("leaving the menu", new Condition() {
			public boolean holds() throws Exception {
				return state() != 12;
			}
		});
	}

	/** Opens QUICK PLAY with HELP set as given and waits for play, ready to stage a throw. */
	public static void quickPlay(boolean help) throws Exception {
		menu();
		set("BubbleCanvas", "tutorialOn", Boolean.valueOf(help));
		choose(0);
		waitForState(4);
		ready();
	}

	/**
	 * In play, waits for the frame that moves the bubble queue up after a throw (one may be left
	 * from the level before), then clears the cells that would drop power-ups.
	 */
	public static void ready() throws Exception {
		waitFor("the queue to move up", new Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) get("BubbleCanvas", "shotPending")).booleanValue();
			}
		});
		noPowerUps();
	}

	public static void noPowerUps() throws Exception {
		set("BubbleCanvas", "starSpawnCells", new int[0]);
		set("BubbleCanvas", "heartSpawnCells", new int[0]);
		set("BubbleCanvas", "skullSpawnCells", new int[0]);
	}

	/** Empties the grid, then sets the given cells: {row, column, colour} each. */
	public static void grid(int[][] cells) throws Exception {
		int[][] grid = (int[][]) get("BubbleCanvas", "grid");
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				grid[r][c] = 0;
			}
		}
		for (int i = 0; i < cells.length; i++) {
			grid[cells[i][0]][cells[i][1]] = cells[i][2];
		}
	}

	/** Charges the force bar with the select key until it reaches force, lets go and waits for the throw. */
	public static void fire(final int force) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		waitFor("the force bar", new Condition() {
			public boolean holds() throws Exception {
				return state() == 5 && intOf("BubbleCanvas", "forceBar") >= force;
			}
		});
		release(FIRE);
		waitForState(6);
	}

	/** Waits until play is back in state 4 with nothing in the air and no effect playing. */
	public static void settle() throws Exception {
		waitFor("play to settle", new Condition() {
			public boolean holds() throws Exception {
				return state() == 4 && ((java.util.Vector) get("BubbleCanvas", "flyingBubbles")).isEmpty()
						&& ((java.util.Vector) get("BubbleCanvas", "chainCells")).isEmpty()
						&& ((java.util.Vector) get("BubbleCanvas", "landingBubbles")).isEmpty();
			}
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		});
	}

	/** Waits for the sound thread to take the pending request, and returns the last sound taken. */
	public static int sound() throws Exception {
		waitFor("the sound thread", new Condition() {
			public boolean holds() throws Exception {
				return !((Boolean) get("SoundPlayer", "loadPending")).booleanValue();
			}
		});
		return intOf("SoundPlayer", "currentIndex");
	}

	public static int state() throws Exception {
		return intOf("BubbleCanvas", "state");
	}

	/** Holds the key for a few frames, so the game's next frame sees it, then lets it go. */
	public static void press(int key) throws Exception {
		hold(key, 200);
	}

	public static void hold(int key, long millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		release(key);
	}

	public static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(120);
	}

	public static Class type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(Object target, String name) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		return field(c, name).get(target instanceof String ? null : target);
	}

	public static int intOf(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		field(c, name).set(target instanceof String ? null : target, value);
	}

	/** Calls the named method (the first of that name and argument count) on a class or object. */
	public static Object call(Object target, String name, Object[] args) throws Exception {
		Class c = target instanceof String ? type((String) target) : target.getClass();
		Method[] ms = c.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
				ms[i].setAccessible(true);
				return ms[i].invoke(target instanceof String ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
