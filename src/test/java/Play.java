import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the game in-process as MicroEmulator's headless host runs it (MainMIDlet's own thread
 * drives Input.update), and lets a test press keys and wait for what they change.
 */
public final class Play {

    public static Input start() throws Exception {
        // The host's MIDlet class loader reads the MIDlet's resources; here that is this one.
        MIDletResourceLoader.classLoader = Play.class.getClassLoader();
        Headless.main(new String[] { "--usesystemclassloader", "MainMIDlet" });
        await("startup", () -> SceneMain.canvas != null && SceneMain.canvas.state == 0);
        Thread.sleep(200);
        return SceneMain.canvas;
    }

    public static void openRaceMenu() throws Exception {
        start();
        SceneMain.canvas.setNextState(1);
        awaitMenu(0);
    }

    /**
     * Waits until the race menu shows the state: the state is static and set before the menu is
     * built, so its own change must also have been applied.
     */
    public static void awaitMenu(final int state) throws Exception {
        await("race menu state " + state, () -> scene() instanceof RaceMenuScreen && RaceMenuScreen.state == state
                && (Integer) get(scene(), "pendingState") == -1);
    }

    public static void press(int key) throws Exception {
        SceneMain.canvas.keyPressed(key);
        Thread.sleep(60);
        SceneMain.canvas.keyReleased(key);
        Thread.sleep(60);
    }

    public static void tap(int x, int y) throws Exception {
        SceneMain.canvas.pointerPressed(x, y);
        Thread.sleep(60);
        SceneMain.canvas.pointerReleased(x, y);
        Thread.sleep(60);
    }

    public static Object scene() throws Exception {
        await("a running scene", () -> SceneMain.canvas.state == 0);
        return get(SceneMain.canvas, "scene");
    }

    public static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        while (!hasField(type, name)) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static boolean hasField(Class type, String name) {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
