/*
 * Starts the Dragon MIDlet on a resizable 176x208 device, checks that its screen is a
 * DragonCanvas, waits up to 20 seconds for screen state 2, then expects eight records in dragon1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

public class DragonStartTest {

    @After
    public void stop() {
        Emulator.stop();
    }

    @Test
    public void startsOnTheTitleWithItsRecordStoreCreated() throws Exception {
        MIDlet midlet = Emulator.start("Dragon", "--resizableDevice", "176", "208");
        Object screen = Emulator.screen();
        assertEquals("DragonCanvas", screen.getClass().getName());
        Emulator.waitFor(() -> Emulator.getInt(screen, "screenState") == 2, 20000);
        assertEquals(8, Emulator.recordCount("dragon1"));
    }
}
