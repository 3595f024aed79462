/*
 * Starts the MIDlet in an emulator, checks its first screen, waits for that screen's state to
 * change, then counts the records it stored.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

public class MidletStartTest {

    @After
    public void stop() {
        // Runs after each test, so a failed assertion still stops the emulator.
        Emulator.stop();
    }

    @Test
    public void startsOnTheTitleWithItsRecordStoreCreated() throws Exception {
        MIDlet midlet = Emulator.start("Midlet", "--device", "device/nokia96x65.xml");
        Object screen = Emulator.screen();
        assertEquals("GameScreen", screen.getClass().getName());
        // The record count below is only checked after this wait returns.
        Emulator.waitFor(() -> Emulator.getInt(screen, "screenState") == 2, 20000);
        assertEquals(8, Emulator.recordCount("dragon1"));
    }
}
