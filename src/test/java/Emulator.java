import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless host, as the host does, then presses
 * keys on its screen and reads its fields and record stores.
 */
public class Emulator {

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet class on a screen of the given size and returns once its screen is current. */
    public static MIDlet start(String midlet, int width, int height) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "" + width, "" + height, midlet});
        waitFor(() -> screen() != null, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the same MIDlet class again in the running host, which keeps its record stores. */
    public static MIDlet restart() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && screen() != null, 10000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Pauses the running MIDlet as the host does, so that its game thread idles once a test ends. */
    public static void stop() {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            MIDletBridge.getMIDletAccess().pauseApp();
        }
    }

    public static Displayable screen() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key, leaving the game thread a few ticks to see it. */
    public static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field of the object or of its superclasses, whatever its access. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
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

    public static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static int recordCount(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }
}
