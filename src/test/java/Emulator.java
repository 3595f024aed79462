import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

    public interface Finder {
        Object find() throws Exception;
    }

    /** Starts the MIDlet class on the device the options give and returns once its screen is current. */
    public static MIDlet start(String midlet, String... device) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[device.length + 5];
        System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system"}, 0, args, 0, 4);
        System.arraycopy(device, 0, args, 4, device.length);
        args[args.length - 1] = midlet;
        Headless.main(args);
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

    /** Waits until the finder finds something, and returns it. */
    public static Object waitFor(Finder finder) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> (found[0] = finder.find()) != null, 20000);
        return found[0];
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

    /** Reads a record of the store both games keep, dragon1. */
    public static byte[] record(int id) throws Exception {
        return record("dragon1", id);
    }

    /**
     * Drops the store dragon1; with settings or scores given, writes it again: record 1 (the settings,
     * or 1 1 0 1), record 2 (the five scores, or none) and save slots 3 to 8, of which the given slot
     * holds slotInts and the others life 19.
     */
    public static void freshStore(byte[] settings, int[] scores, int slot, int[] slotInts) throws Exception {
        try {
            RecordStore.deleteRecordStore("dragon1");
        } catch (Exception e) {
            // no store yet
        }
        if (settings != null || scores != null) {
            RecordStore rs = RecordStore.openRecordStore("dragon1", true);
            rs.addRecord(settings == null ? new byte[] {1, 1, 0, 1} : settings, 0, 4);
            byte[] b = new byte[20];
            for (int i = 0; scores != null && i < 5; i++) {
                writeInt(b, i * 4, scores[i]);
            }
            rs.addRecord(b, 0, 20);
            for (int id = 3; id <= 8; id++) {
                b = new byte[40];
                for (int i = 0; i < 10; i++) {
                    writeInt(b, i * 4, id == slot ? slotInts[i] : i == 9 ? 19 : 0);
                }
                rs.addRecord(b, 0, 40);
            }
            rs.closeRecordStore();
        }
    }

    /** Reads the big-endian int at b[i..i + 3]. */
    public static int readInt(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    /** Writes v as a big-endian int at b[i..i + 3]. */
    public static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }

    /** Graphics that draw nothing but hand each string, with its place, to drawString. */
    public abstract static class TextGraphics extends Graphics {
        public abstract void drawString(String s, int x, int y, int anchor);
        public void setClip(int x, int y, int w, int h) { }
        public void clipRect(int x, int y, int w, int h) { }
        public void setColor(int c) { }
        public void setFont(Font f) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { }
    }

    /** The strings the screen's drawing method draws, joined as "|a|b|..|". */
    public static String shown(Object screen, String method) throws Exception {
        final StringBuffer text = new StringBuffer("|");
        paint(screen, method, new TextGraphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('|');
            }
        });
        return text.toString();
    }

    /** Runs the screen's paint method of that name on the given graphics. */
    public static void paint(Object screen, String method, Graphics g) throws Exception {
        Method m = screen.getClass().getDeclaredMethod(method, Graphics.class);
        m.setAccessible(true);
        m.invoke(screen, g);
    }
}
