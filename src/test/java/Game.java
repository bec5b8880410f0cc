import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PatternManMIDlet in MicroEmulator as a user's start does (its own MIDlet class loader,
 * the splash check passed for real), presses keys on the current screen and reads the game by reflection.
 */
public final class Game {
    /**
     * MIDP key codes for the number keys equal the characters '1' to '9' and '#'. The negative
     * codes used elsewhere are the device's own keys: -4 moves right on the menu and -5 picks the
     * item.
     */
    public static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;
    public static final int KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, KEY_POUND = 35;
    public static MIDlet midlet;
    public static Object screen;

    private Game() {
    }

    /** A condition on the running game. */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 s for a condition. */
    public static void until(String what, Check check) throws Exception {
        // Polls every 20 ms. The error message names what never happened.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet and waits for the press-a-key screen (state 1). */
    public static Object start() throws Exception {
        // A 240 by 320 device with an in-memory record store, so no saved data carries over
        // between runs.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "PatternManMIDlet"});
        long end = System.currentTimeMillis() + 60000;
        // screen stays null until the MIDlet's static instance and its screen exist. Fields are
        // read by reflection because the game's classes come from the MIDlet's own class loader.
        while (screen == null || (Integer) get(screen, "state") != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the press-a-key screen did not come");
            }
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                screen = get(midlet.getClass(), "instance") == null ? null : get(get(midlet.getClass(), "instance"), "screen");
            }
        }
        return screen;
    }

    /** Starts the game and opens the title menu (state 2). */
    public static Object title() throws Exception {
        start();
        press(-5);
        waitState(2);
        return screen;
    }

    /** Opens title menu item n, reached with the right key. */
    public static void open(int item) throws Exception {
        while (num(screen, "menuIndex") != item) {
            press(-4);
        }
        press(-5);
    }

    /** Starts a new game and waits for play in stage 1 (state 5). */
    public static Object newGame() throws Exception {
        title();
        return play();
    }

    /** Opens New game on the title menu and waits for play. */
    public static Object play() throws Exception {
        open(0);
        waitState(5);
        // state 5 is set before the loop has run a frame of play; lastState 5 shows that it has.
        until("play", () -> num(screen, "lastState") == 5);
        return hero();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key on the current screen. */
    public static void press(int key) throws Exception {
        down(key);
        up(key);
    }

    public static void down(int key) throws Exception {
        key("keyPressed", key);
    }

    public static void up(int key) throws Exception {
        key("keyReleased", key);
    }

    /** Hands a key to the current screen; on the game screen, waits until its loop has taken it. */
    private static void key(String name, int key) throws Exception {
        Displayable d = current();
        // Only the game screen has the pending flags. Other screens get a fixed 300 ms instead.
        boolean game = d == screen;
        if (game) {
            // Waiting before the press keeps a key from replacing one the loop has not taken yet.
            settle();
        }
        Method m = find(d.getClass(), name, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(d, new Object[] {Integer.valueOf(key)});
        if (game) {
            settle();
        } else {
            Thread.sleep(300);
        }
    }

    private static void settle() throws Exception {
        // The pending flags are static, so they are read on the class.
        until("key taken", () -> !Boolean.TRUE.equals(get(screen.getClass(), "keyPressedPending"))
                && !Boolean.TRUE.equals(get(screen.getClass(), "keyReleasedPending")));
    }

    public static void waitState(int state) throws Exception {
        waitFor("state", state);
    }

    /** Waits until an int field of the game screen holds the value. */
    public static void waitFor(final String field, final int value) throws Exception {
        until(field + " " + value, () -> num(screen, field) == value);
    }

    public static int state() throws Exception {
        return ((Integer) get(screen, "state")).intValue();
    }

    public static Object hero() throws Exception {
        return get(screen, "hero");
    }

    /** The hero's energy, as the HUD shows it. */
    public static int energy() throws Exception {
        return ((Integer) call(hero(), "getEnergy", new Class[0], new Object[0])).intValue();
    }

    /** Places the hero standing on the floor (row 13) in a column of the map. */
    public static void place(int column) throws Exception {
        // Tiles are 24 pixels. Column 10 gives x 249, and row 13 gives y 312.
        Object hero = hero();
        set(hero, "x", Short.valueOf((short) (column * 24 + 9)));
        set(hero, "y", Short.valueOf((short) (13 * 24)));
    }

    /** Sets a tile of the main map. */
    public static void setTile(int column, int row, int tile) throws Exception {
        call(get(screen, "mapLayer"), "setTile", new Class[] {byte.class, byte.class, byte.class},
                new Object[] {Byte.valueOf((byte) column), Byte.valueOf((byte) row), Byte.valueOf((byte) tile)});
    }

    /** Moves an enemy to x and keeps it patrolling from there to max. */
    public static void patrol(Object enemy, int x, int max) throws Exception {
        set(enemy, "x", Short.valueOf((short) x));
        call(enemy, "setMinX", new Class[] {short.class}, new Object[] {Short.valueOf((short) x)});
        call(enemy, "setMaxX", new Class[] {short.class}, new Object[] {Short.valueOf((short) max)});
    }

    /** The first entity of one of the game screen's lists. */
    public static Object first(String list) throws Exception {
        // Throws if the list is empty.
        return ((java.util.Vector) get(screen, list)).elementAt(0);
    }

    /** Brings a shooter near the hero's start and waits for its shot. */
    public static void shoot(Object shooter) throws Exception {
        patrol(shooter, 72, 120);
        final java.util.Vector shots = (java.util.Vector) get(screen, "shots");
        until("a shot", () -> flag(shots.elementAt(1), "stopped") || flag(shots.elementAt(2), "stopped"));
    }

    /** Leaves stage 6 by an exit at column 2 and waits for the boss stage (7). */
    public static void toBoss() throws Exception {
        set(screen, "stage", Integer.valueOf(6));
        // Tile 22 is an exit. Standing on it in stage 6 leads to stage 7.
        setTile(2, 13, 22);
        place(2);
        waitFor("stage", 7);
        waitState(5);
    }

    public static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    /** A tile of the map in use (the main map in state 5). */
    public static int tile(String map, int column, int row) throws Exception {
        // getTiles is indexed by row first, then column.
        return ((byte[][]) call(get(screen, map), "getTiles", new Class[0], new Object[0]))[row][column];
    }

    /** Waits until the current screen is of the named class. */
    public static Object waitScreen(final String name) throws Exception {
        until(name, () -> current().getClass().getName().equals(name));
        return current();
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Reads a field (of the class itself for a Class) by reflection. */
    public static Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        // A Class target means a static field, which is read with a null instance.
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    public static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = find(target instanceof Class ? (Class) target : target.getClass(), name, types);
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up the superclasses, so fields declared in Entity are found from a Hero.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method find(Class c, String name, Class[] types) throws Exception {
        // Only an exact match of parameter types is found.
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class of the game, as the MIDlet's class loader holds it. */
    public static Class type(String name) throws Exception {
        // Loaded through the MIDlet's class loader, so it is the same class the game's objects
        // have. The test's own loader would give a different class.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }
}
