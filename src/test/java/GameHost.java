import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite the way the phone does: MicroEmulator headless, with its own MIDlet class
 * loader, on the phone of device/phone.xml. The game's classes are those of that loader, so keys
 * go to the GameCanvas that the MIDlet shows and state is read through the loader.
 */
class GameHost {
    // key codes of the phone
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    static ClassLoader loader;
    static Object canvas;

    static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--device", "device/phone.xml", "--propertiesjad", "target/game.jad",
                "--appclasspath", "target/game.jar", "cMIDlet" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor("the canvas", 10000, () -> get("cMIDlet", "screen") != null);
        canvas = get("cMIDlet", "screen");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + get("GameCanvas", "gameState") + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> state() == state);
    }

    static int state() throws Exception {
        return ((Integer) get("GameCanvas", "gameState")).intValue();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object target, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName(cls, true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static String text(int id) throws Exception {
        return (String) call("GameCanvas", "getText", null, new Class<?>[] { int.class }, id);
    }

    /** Presses a key, holds it for millis, releases it and lets two frames pass. */
    static void hold(int code, long millis) throws Exception {
        call("GameCanvas", "keyPressed", canvas, new Class<?>[] { int.class }, code);
        Thread.sleep(millis);
        call("GameCanvas", "keyReleased", canvas, new Class<?>[] { int.class }, code);
        Thread.sleep(250);
    }

    static void press(int code) throws Exception {
        hold(code, 150);
    }
}
