package ninja;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator and drives it like a phone: keys, fields, waits. */
final class Phone {

    /**
     * Soft and arrow keys use these negative codes. Digit keys are sent as their character codes
     * ('1', '9', ...).
     */
    static final int SOFT_L = -6, SOFT_R = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * One game tick in ms. Every hold, tap and script step is a multiple of it.
     */
    static final int TICK = 67;

    // a home of its own under target/: records (they outlive a restart), emulator config
    static final File HOME = new File("target/phone-home").getAbsoluteFile();
    static {
        // This runs once per JVM. Records from an earlier test run are wiped, but restarts within
        // this run keep them.
        delete(HOME);
        HOME.mkdirs();
        // This must be set before Headless first runs, so the emulator keeps its records and
        // config under HOME.
        System.setProperty("user.home", HOME.getPath());
        try {
            // the game and the emulator talk a lot: keep it out of the build log
            PrintStream log = new PrintStream(new FileOutputStream("target/midlet.log", true), true);
            System.setOut(log);
            System.setErr(log);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Deletes recursively. listFiles gives null for a plain file or a missing path, so both are
     * handled.
     */
    private static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    /**
     * A polled condition that may throw, so reflection calls can be used inside waits.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    Object midlet;
    Object canvas;
    Class<?> gameClass;

    /** Starts the MIDlet with no saved records. */
    static Phone start() throws Exception {
        clearRecords();
        return restart();
    }

    /** Starts the MIDlet with only a saved level, as the game's "game" record holds it. */
    static Phone savedAt(int level) throws Exception {
        clearRecords();
        writeRecord("game", new byte[] {(byte) level, 1});
        return restart();
    }

    /** Starts the MIDlet again, keeping the records of earlier runs. */
    static Phone restart() throws Exception {
        // Headless puts "--rms memory" first; the later "--rms file" wins
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes",
            "--propertiesjad", "src/main/jad/ninja-dragon.jad", "game.AppHolder"});
        // Headless.main returns while the MIDlet is still starting, so the MIDlet and then its
        // first screen are polled for.
        final Phone p = new Phone();
        p.waitFor("MIDlet", 10000, () -> isGame(MIDletBridge.getCurrentMIDlet()));
        p.midlet = MIDletBridge.getCurrentMIDlet();
        // GameCanvas is loaded through the MIDlet's loader, so that its static fields are those of
        // the running game.
        p.gameClass = p.midlet.getClass().getClassLoader().loadClass("game.GameCanvas");
        // getCurrent stays null until the MIDlet has set a screen.
        p.waitFor("canvas", 10000, () -> Display.getDisplay((MIDlet) p.midlet).getCurrent() != null);
        p.canvas = Display.getDisplay((MIDlet) p.midlet).getCurrent();
        return p;
    }

    private static boolean isGame(Object m) {
        return m != null && m.getClass().getName().equals("game.AppHolder");
    }

    /** Folder of the file record stores (MicroEmulator: ~/.microemulator/suite-<name>). */
    static File records() {
        return new File(HOME, ".microemulator/suite-null");
    }

    static void clearRecords() {
        delete(records());
    }

    /** Writes a one-record store the way MicroEmulator's file store keeps it. */
    static void writeRecord(String name, byte[] data) throws Exception {
        // Overwrites any store of that name. The store holds only record 1, and 2 is written as
        // the next id.
        records().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(records(), name + ".rs")))) {
            out.writeUTF(name);
            out.writeInt(1); // version
            out.writeLong(0); // last modified
            out.writeInt(2); // next record id
            out.writeInt(1); // record 1
            out.writeInt(data.length);
            out.write(data);
        }
    }

    /** Answers the sound question with "no": ends in the main menu. */
    Phone toMenu() throws Exception {
        // -7 is the sound question and 8 the main menu, as MenuTest checks.
        waitState(-7, 15000);
        tap(SOFT_R);
        waitState(8, 15000);
        return this;
    }

    /** Chooses the selected menu item (New game or Continue): the start screen, then play. */
    Phone enterLevel() throws Exception {
        tap(FIRE);
        // 4 is the start screen; the second FIRE leads to play (state 0).
        waitState(4, 15000);
        tap(FIRE);
        waitState(0, 5000);
        return this;
    }

    /** Ends the game loop; the loop then calls notifyDestroyed. */
    void stop() throws Exception {
        Field f = field(canvas.getClass(), "running");
        f.setBoolean(canvas, false);
        waitFor("MIDlet end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Press, let two ticks pass, release, let two ticks pass. */
    void tap(int key) throws Exception {
        press(key);
        Thread.sleep(2 * TICK);
        release(key);
        Thread.sleep(2 * TICK);
    }

    /**
     * Unlike tap, this does not wait after the release.
     */
    void hold(int key, int ticks) throws Exception {
        press(key);
        Thread.sleep(ticks * TICK);
        release(key);
    }

    /**
     * Plays a key script: "key:ticks ..." holds the key for that many ticks (key "." = none);
     * keys L R U F 1 3 7 9 as in the game; "W:x" waits until the moving platform is at x;
     * "RX:x" holds right until the ninja's body is at x, "UY:y" holds up until it is at y.
     */
    void play(String script) throws Exception {
        String keys = "LRUF1379";
        int[] codes = {LEFT, RIGHT, UP, FIRE, '1', '3', '7', '9'};
        // Steps are split on runs of spaces. Each must be key:number, and a key outside keys gives
        // index -1 and throws.
        for (String step : script.trim().split(" +")) {
            String[] kv = step.split(":");
            final int n = Integer.parseInt(kv[1]);
            if (kv[0].equals("RX")) {
                press(RIGHT);
                // The key is released as soon as the body reaches x, within the 10 ms poll, so it
                // can overshoot slightly.
                waitFor("body x " + n, 10000, () -> bodyX() >= n);
                release(RIGHT);
            } else if (kv[0].equals("UY")) {
                press(UP);
                waitFor("body y " + n, 10000, () -> bodyY() <= n);
                release(UP);
            } else if (kv[0].equals("W")) {
                final Object platform = ((Object[]) get("items"))[0];
                // W presses nothing; it only waits. items[0] is taken as the platform, and 1 px of
                // slack covers a step past n.
                waitFor("platform at " + n, 10000, () -> Math.abs(num(platform, "x") - n) <= 1);
            } else if (kv[0].equals(".")) {
                Thread.sleep(n * TICK);
            } else {
                hold(codes[keys.indexOf(kv[0])], n);
            }
        }
    }

    int state() throws Exception {
        return gameClass.getField("state").getInt(null);
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    int num(String name) throws Exception {
        // The field must be an int: reflection boxes it as an Integer.
        return (Integer) get(canvas, name);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return (Integer) get(o, name);
    }

    /** A static field of a game class of the running MIDlet. */
    Object stat(String className, String name) throws Exception {
        return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    /**
     * Walks up the superclasses so that inherited private fields are found too.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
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

    /** The main menu's selected item (0 Continue .. 7 Exit), from the menu's visible rows. */
    int menuItem() throws Exception {
        Object menu = get("menu");
        boolean[] shown = (boolean[]) get(menu, "itemEnabled");
        int row = num(menu, "selectedIndex");
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] && row-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The menu's screen: 0 list, 1 help, 2 exit confirm, 3 about, 4 options, 5 more games. */
    int menuMode() throws Exception {
        return num(get("menu"), "screenMode");
    }

    /** The ninja's body x (see the level notes: x + 8 when facing left). */
    int bodyX() throws Exception {
        Object p = get("player");
        // 8 is added when mirrored is false, 0 when it is true.
        return num(p, "x") + ((Boolean) get(p, "mirrored") ? 0 : 8);
    }

    int bodyY() throws Exception {
        return num(get("player"), "y");
    }

    void waitState(int s, long ms) throws Exception {
        waitFor("state " + s, ms, () -> state() == s);
    }

    void waitFor(String what, long ms, Check c) throws Exception {
        // The check runs at least once before the timeout is tested.
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                // gameClass is null until restart has loaded it, so no state can be read then.
                throw new AssertionError("timed out waiting for " + what + " (state " + (gameClass == null ? "?" : state()) + ")");
            }
            Thread.sleep(10);
        }
    }
}
