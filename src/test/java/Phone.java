import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless mode, once per JVM, and reaches into it by reflection
 * on the MIDlet's own class loader (the test's class loader holds other copies of the classes).
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, HELPERS = 49, PREV = 55, NEXT = 57,
        PAUSE = -7;

    static MIDlet midlet;
    static Object game;
    /** What boot saw before the menu: the intro state with a picture loaded. */
    static boolean introPictureSeen;

    /** Starts the MIDlet and waits for the menu strip (state 20). */
    static synchronized void boot() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[] {"ParkanMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ParkanMidlet"), 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = get(midlet, "game");
        long end = System.currentTimeMillis() + 60000;
        while (state() != 20 && System.currentTimeMillis() < end) {
            Object pictures = get("Renderer", "pictures");
            if (state() == 15 && pictures != null && ((Object[]) pictures)[0] != null) {
                introPictureSeen = true;
            }
            Thread.sleep(5);
        }
        if (state() != 20) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                System.out.println(thread.getKey() + " " + java.util.Arrays.toString(thread.getValue()));
            }
        }
        waitFor("the menu", () -> state() == 20, 1);
        sleep(300);
    }

    static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A static field when target is a class name, else a field of target. */
    static Object get(Object target, String name) {
        try {
            return target instanceof String ? field(cls((String) target), name).get(null)
                : field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) {
                field(cls((String) target), name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object target, String name) {
        Object v = get(target, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls a method by name and argument count, static when target is a class name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object create(String className, Object... args) throws Exception {
        for (Constructor<?> k : cls(className).getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new IllegalArgumentException(className);
    }

    static int state() {
        return getInt("Renderer", "state");
    }

    static byte[] save() {
        return (byte[]) get("GameCanvas", "saveData");
    }

    static void press(int key) {
        call(game, "keyPressed", key);
    }

    static void release(int key) {
        call(game, "keyReleased", key);
    }

    /** Presses and releases a key, leaving the game a few frames to take it. */
    static void tap(int key) {
        press(key);
        sleep(120);
        release(key);
        sleep(80);
    }

    /** Moves the dialog cursor to the line with the given action digit and fires. */
    static void choose(int action) {
        int[] entries = (int[]) get("GameCanvas", "menuEntries");
        int count = getInt("GameCanvas", "itemCount");
        for (int i = 0; i < count; i++) {
            if (entries[getInt("GameCanvas", "selIndex") * 2 + 1] == action) {
                tap(FIRE);
                return;
            }
            tap(DOWN);
        }
        throw new AssertionError("no dialog line with action " + action);
    }

    /** Opens the menu strip's entry at index, from the strip at rest. */
    static void openMenuItem(int index) {
        waitFor("the strip at rest", () -> state() == 20 && getInt(game, "menuOpen") == 1
            && getInt(game, "menuActive") == 0 && getInt(game, "slideStep") == 0, 3000);
        while (getInt(game, "menuIndex") != index) {
            tap(RIGHT);
        }
        sleep(300);
        tap(FIRE);
        sleep(200);
    }

    /**
     * From the strip at rest: game dialog, play, then the difficulty (or continue) line with the
     * given action, then fire on the stage intro; returns in play (state 100).
     */
    static void startGame(int action) {
        openMenuItem(0);
        waitFor("the game dialog", () -> getInt("GameCanvas", "menuMode") == 1, 2000);
        choose(1);
        waitFor("the difficulty dialog", () -> getInt("GameCanvas", "menuMode") == 2, 2000);
        choose(action);
        waitState(30, 5000);
        tap(FIRE);
        waitState(100, 5000);
    }

    /** Uses up the stage's events, waits for its end wave or boss and returns their slots. */
    static boolean[] runOutOfEvents() {
        Object track = get("GameCanvas", "world");
        set(track, "eventIndex", ((short[]) get(track, "events")).length);
        waitFor("the end of the stage", () -> getInt(track, "finished") == 1, 20000);
        return (boolean[]) enemies("active");
    }

    /** From play: the pause dialog's leave line, back to the menu strip. */
    static void leavePlay() {
        tap(PAUSE);
        waitState(24, 2000);
        choose(2);
        waitState(20, 3000);
    }

    /** Fire on the win or lose screen: the menu comes back with the record table or name entry. */
    static void fireOnEndScreen() {
        tap(FIRE);
        waitState(20, 3000);
        sleep(200);
    }

    /** From the win or lose screen back to the strip, confirming the name if the score made the table. */
    static void leaveEndScreen() {
        fireOnEndScreen();
        if (getInt(game, "cursor") >= 0) {
            tap(FIRE);
        }
        leaveTable();
    }

    /** Fire on the record table: back to the strip at rest. */
    static void leaveTable() {
        tap(FIRE);
        waitFor("the strip at rest", () -> getInt(game, "menuActive") == 0, 2000);
    }

    /** A field of the top layer's sprite pool, where the stage's enemies fly. */
    static Object enemies(String field) {
        return get(get("LevelTrack", "topLayer"), field);
    }

    /** Loses the last life in play, as the ship's time running out does. */
    static void loseLastLife() {
        set("Hud", "lives", 1);
        set("Hud", "health", 0);
        waitState(200, 2000);
    }

    /** Waits for the MIDlet to be destroyed: the emulator then shows its launcher. */
    static void waitEnded() {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
    }

    /** The colour of a pixel of the 176x208 frame the game draws into. */
    static int pixel(int x, int y) {
        return pixel((Image) get(game, "bufferImage"), x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static String text(short[] line) {
        StringBuilder s = new StringBuilder();
        for (short c : line) {
            s.append((char) c);
        }
        return s.toString();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            sleep(10);
        }
    }

    static void waitState(int state, long millis) {
        waitFor("state " + state, () -> state() == state, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
