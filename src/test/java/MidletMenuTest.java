/*
 * Drives the Midlet game through its menus in the emulator by tapping keys, then reads the
 * GameScreen's private fields, the strings it draws and the dragon1 record store. Each test begins
 * with title. On the first test title starts the host, and on every test it rewrites the store,
 * restarts the MIDlet so that the MIDlet reads that store, and waits for screen state 2. menu then
 * opens the title menu and walks its cursor, and play starts an Easy game. state, flag and item
 * read screenScreen state, a boolean field and the current MENU_ITEMS entry, and the After hook
 * pauses the MIDlet so its game thread idles between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs of Midlet, each played through the running MIDlet in the emulator. */
public class MidletMenuTest {

    /**
     * Negative codes are the arrow and soft keys the tests press; KEY5 is the 5 key (code 53),
     * which chooses the highlighted item in every menu used here.
     */
    private static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY5 = 53;
    /**
     * Upper bound in milliseconds for each wait on the game thread; a wait that runs past it fails
     * the test with an AssertionError.
     */
    private static final long WAIT = 15000;

    /**
     * Set by title to the restarted MIDlet and its current screen, a GameScreen, which every
     * helper below reads through reflection.
     */
    private MIDlet midlet;
    private Object game;

    /**
     * JUnit runs this even after a failed assertion, so a failing test still leaves its game
     * thread idle before the next one restarts the MIDlet.
     */
    @After
    public void stop() {
        Emulator.stop();
    }

    @Test
    public void titleMenuOpensMovesWrapsClosesAndChooses() throws Exception {
        title(null);
        // The left soft key opens the title menu with its cursor on Play.
        Emulator.tap(LEFT_SOFT);
        assertTrue(flag("titleMenuOpen"));
        assertEquals("Play", item());
        // UP from Play wraps to the last item, Quit, and DOWN wraps back to Play.
        Emulator.tap(UP);
        assertEquals("Quit", item());
        Emulator.tap(DOWN);
        assertEquals("Play", item());
        // Key 8 (code 56) moves down like DOWN: six presses take Play to Quit and a seventh wraps
        // to Play, so the cursor cycles through seven items.
        for (int i = 0; i < 6; i++) {
            Emulator.tap(56);
        }
        assertEquals("Quit", item());
        Emulator.tap(56);
        assertEquals("Play", item());
        // Key 2 (code 50) moves up: two presses from Play wrap past Quit to About.
        Emulator.tap(50);
        Emulator.tap(50);
        assertEquals("About", item());
        // The right soft key closes the menu and the title stays in state 2.
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("titleMenuOpen"));
        assertEquals(2, state());
        // Reopening keeps the cursor on About, so KEY5 opens the About screen (state 7), and the
        // right soft key brings back state 2 with the cursor unchanged.
        Emulator.tap(LEFT_SOFT);
        Emulator.tap(KEY5);
        assertEquals(7, state());
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        // From About, DOWN reaches Quit and then wraps to Play, where the left soft key also
        // chooses, opening the difficulty dialog of Play.
        Emulator.tap(DOWN);
        assertEquals("Quit", item());
        Emulator.tap(DOWN);
        Emulator.tap(LEFT_SOFT);
        assertTrue(flag("playModeOpen"));
    }

    @Test
    public void inGameMenuPausesOnContinueAndResumesTheSameGame() throws Exception {
        title(null);
        play();
        // In a running stage the right soft key opens the pause menu on Continue, and the pause
        // menu's drawing also lists Restart.
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("pauseMenuOpen"));
        assertEquals("Continue", item());
        assertTrue(Emulator.shown(game, "paint").contains("|Restart|"));
        // The stage must stand still while the menu is open, so stageTick read now and 600 ms
        // later must match.
        int tick = Emulator.getInt(game, "stageTick");
        Thread.sleep(600);
        assertEquals(tick, Emulator.getInt(game, "stageTick"));
        // Choosing Continue closes the menu and the same game ticks on, still at wave 1.
        Emulator.tap(KEY5);
        assertFalse(flag("pauseMenuOpen"));
        Emulator.waitFor(() -> Emulator.getInt(game, "stageTick") > tick + 2, WAIT);
        assertEquals(1, Emulator.getInt(game, "wave"));
        // The right soft key also closes the pause menu, leaving the game in state 3.
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("pauseMenuOpen"));
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("pauseMenuOpen"));
        assertEquals(3, state());
    }

    @Test
    public void loadListsTheUnlockedStagesAndStartsOneFromItsSlot() throws Exception {
        // Record 1 is {3, 1, 0, 2} and slot 4 holds the ten ints read back below; with these
        // records the Easy list reaches Stage 3 and the Hard list Stage 2.
        title(new byte[] {3, 1, 0, 2}, null, 4, new int[] {5, 777, 3, 4, 5, 0, 0, 3, 1, 7});
        // menu(2) is Load: the first KEY5 opens its difficulty choice and the second picks the
        // first option, which leaves byte 2 of record 1 at 0.
        menu(2);
        Emulator.tap(KEY5);
        assertTrue(flag("loadModeOpen"));
        Emulator.tap(KEY5);
        assertTrue(flag("stageListOpen"));
        assertEquals(0, Emulator.record(1)[2]);
        // The list starts on Menu at stageCursor 0 and draws three rows; UP wraps to the last
        // unlocked stage, 3, and scrolls the rows to Stages 1 to 3.
        assertTrue(Emulator.shown(game, "drawOptionLabels").contains("|Menu|Stage 1|Stage 2|"));
        Emulator.tap(UP);
        assertEquals(3, Emulator.getInt(game, "stageCursor"));
        assertTrue(Emulator.shown(game, "drawOptionLabels").contains("|Stage 1|Stage 2|Stage 3|"));
        // Three DOWNs from Stage 3 pass Menu and Stage 1 to reach Stage 2, which loads as wave 2.
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        // The load runs on the game thread, so the test waits for state 3 with loadRequested
        // cleared before it reads the hero.
        Emulator.waitFor(() -> state() == 3 && !flag("loadRequested"), WAIT);
        Object hero = Emulator.get(game, "hero");
        // Traced from slot 4: int 0 (5) is the hero's kind, int 9 (7) its speed, and ints 2 to 6
        // the item slots; itemCount 3 and itemCursor 1 match ints 7 and 8, while int 1 (777) does
        // not reach scoreValue, which starts at 0.
        assertEquals(2, Emulator.getInt(game, "wave"));
        assertEquals(5, Emulator.getInt(hero, "kind"));
        assertEquals(7, Emulator.getInt(hero, "speed"));
        assertEquals(0, Emulator.getInt(hero, "scoreValue"));
        assertArrayEquals(new int[] {3, 4, 5, 0, 0}, (int[]) Emulator.get(game, "itemSlots"));
        assertEquals(3, Emulator.getInt(game, "itemCount"));
        assertEquals(1, Emulator.getInt(game, "itemCursor"));

        // Hard lists its own unlocks, and "Menu" closes the list without starting anything.
        Emulator.tap(RIGHT_SOFT);
        // From the pause menu two DOWNs and KEY5 reach Load; DOWN then KEY5 picks the second
        // difficulty, which sets byte 2 of record 1 to 1.
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        assertEquals(1, Emulator.record(1)[2]);
        // Opened from a game, the full paint shows the list together with its soft labels Select
        // and Back.
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Stage 1|Stage 2|Select|Back|"));
        // UP from Menu wraps to Stage 2, the last stage this list holds; DOWN wraps back to Menu,
        // and choosing Menu closes the list without a load.
        Emulator.tap(UP);
        assertEquals(2, Emulator.getInt(game, "stageCursor"));
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        assertFalse(flag("stageListOpen"));
        assertFalse(flag("loadRequested"));
        // 400 ms later the game is still on wave 2 with the pause menu open, so nothing was
        // reloaded.
        Thread.sleep(400);
        assertEquals(2, Emulator.getInt(game, "wave"));
        assertTrue(flag("pauseMenuOpen"));
    }

    @Test
    public void settingsTogglesSoundSavesItAndSilencesTheTitleTune() throws Exception {
        title(null);
        // The wait covers the time the game takes to start the title tune, which plays as
        // soundIndex 0.
        Emulator.waitFor(() -> Emulator.getInt(game, "soundIndex") == 0 && playingTone(), WAIT);
        // menu(5) is Settings: there KEY5 toggles the Sound line, and the right soft key closes it
        // and saves the choice in byte 1 of record 1, 0 for off.
        menu(5);
        Emulator.tap(KEY5);
        assertTrue(flag("settingsOpen"));
        assertTrue(Emulator.shown(game, "drawOptionLabels").contains("|Sound On|"));
        Emulator.tap(KEY5);
        assertTrue(Emulator.shown(game, "drawOptionLabels").contains("|Sound Off|"));
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("settingsOpen"));
        assertEquals(0, Emulator.record(1)[1]);
        // After the title menu closes too, 800 ms must pass with no tone playing.
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("titleMenuOpen"));
        Thread.sleep(800);
        assertFalse(playingTone());

        // Back in Settings the left soft key also toggles, turning sound on; closing saves 1 and
        // the title tune starts again.
        menu(5);
        Emulator.tap(KEY5);
        Emulator.tap(LEFT_SOFT);
        assertTrue(Emulator.shown(game, "drawOptionLabels").contains("|Sound On|"));
        Emulator.tap(RIGHT_SOFT);
        assertEquals(1, Emulator.record(1)[1]);
        Emulator.tap(RIGHT_SOFT);
        Emulator.waitFor(() -> Emulator.getInt(game, "soundIndex") == 0 && playingTone(), WAIT);
    }

    @Test
    public void instructionsAreWrappedScrollAndGoBackToWhereTheyCameFrom() throws Exception {
        title(null);
        // helpLines is already wrapped on the title: every line fits in 86 pixels of the game's
        // font.
        Font font = (Font) Emulator.get(game, "font");
        String[] lines = (String[]) Emulator.get(game, "helpLines");
        assertTrue(lines.length > 10);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 86);
        }
        // menu(3) opens Instructions as state 6 on page 0, and UP on the first page keeps
        // pageIndex at 0.
        menu(3);
        Emulator.tap(KEY5);
        assertEquals(6, state());
        assertTrue(Emulator.shown(game, "paint").contains("|Instructions|"));
        Emulator.tap(UP);
        assertEquals(0, Emulator.getInt(game, "pageIndex"));
        // Pages down (-2, then 8) to the end: each line stands wholly in the text area on a page.
        final int bottom = Emulator.getInt(game, "listBottom");
        // seen collects, in the order first drawn, each string drawn whole between y 0 and
        // listBottom, so a line cut by the page edge counts only on a page where it fits.
        final List<String> seen = new ArrayList<String>();
        Graphics g = new Emulator.TextGraphics() {
            public void drawString(String s, int x, int y, int anchor) {
                if (y >= 0 && y + font.getHeight() <= bottom && !seen.contains(s)) {
                    seen.add(s);
                }
            }
        };
        // page starts at -1 so the loop runs at least once; it stops when a key press leaves
        // pageIndex unchanged, so the last page has been drawn.
        int page = -1;
        for (int key = DOWN; page != Emulator.getInt(game, "pageIndex"); key = 56) {
            page = Emulator.getInt(game, "pageIndex");
            Emulator.paint(game, "drawInstructions", g);
            Emulator.tap(key);
        }
        // The Instructions heading is drawn only on the first page and is not a help line, so it
        // is dropped before the whole sequence is compared.
        seen.remove("Instructions");
        assertEquals(Arrays.asList(lines), seen);
        assertFalse(Emulator.shown(game, "paint").contains("|Instructions|"));
        // Key 2 (code 50) goes back: one press from the last page lowers pageIndex by 5.
        Emulator.tap(50);
        assertEquals(page - 5, Emulator.getInt(game, "pageIndex"));
        // Leaving Instructions opened from the title returns to state 2 with the title menu still
        // open.
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        assertTrue(flag("titleMenuOpen"));

        // Opened from the pause menu (three DOWNs from Continue), Instructions starts again at
        // page 0, and KEY5 returns to state 3 with the pause menu open.
        Emulator.tap(RIGHT_SOFT);
        play();
        Emulator.tap(RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Emulator.tap(DOWN);
        }
        Emulator.tap(KEY5);
        assertEquals(6, state());
        assertEquals(0, Emulator.getInt(game, "pageIndex"));
        Emulator.tap(KEY5);
        assertEquals(3, state());
        assertTrue(flag("pauseMenuOpen"));
    }

    @Test
    public void scoreShowsTheBestThreeOfTheFiveInRecordTwo() throws Exception {
        // Record 2 holds five big-endian scores; the Score screen (menu(4), state 8) shows only
        // the first three, each with its rank.
        title(null, new int[] {900, 500, 300, 200, 100}, 0, null);
        menu(4);
        Emulator.tap(KEY5);
        assertEquals(8, state());
        String text = Emulator.shown(game, "paint");
        assertTrue(text, text.contains("|1.|900 Points|2.|500 Points|3.|300 Points|"));
        assertFalse(text.contains("200 Points"));
        // The right soft key returns to the title with the menu still on Score, so KEY5 opens
        // Score again, and on the Score screen KEY5 also goes back.
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        Emulator.tap(KEY5);
        assertEquals(8, state());
        Emulator.tap(KEY5);
        assertEquals(2, state());
    }

    @Test
    public void aboutShowsItsScreenAndGoesBack() throws Exception {
        title(null);
        // menu(6) is About (state 7), whose screen needs screenImages[0] loaded.
        menu(6);
        Emulator.tap(KEY5);
        assertEquals(7, state());
        assertTrue(Emulator.shown(game, "paint").contains("|About|"));
        assertTrue(((Image[]) Emulator.get(game, "screenImages"))[0] != null);
        // Returning leaves the title menu on About, so the first KEY5 reopens About and the second
        // returns to state 2.
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        assertTrue(flag("titleMenuOpen"));
        Emulator.tap(KEY5);
        Emulator.tap(KEY5);
        assertEquals(2, state());
    }

    @Test
    public void quitEndsTheMidletFromTheTitleAndGoesToTheTitleFromTheGame() throws Exception {
        title(null);
        play();
        // In the game, UP from Continue wraps to Quit, which returns to the title with
        // titleRequested cleared and both menus closed, while the same MIDlet keeps running.
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(UP);
        assertEquals("Quit", item());
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> state() == 2 && !flag("titleRequested"), WAIT);
        assertFalse(flag("titleMenuOpen"));
        assertFalse(flag("pauseMenuOpen"));
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());

        // Quit from the title ends the MIDlet: the host's current MIDlet changes, destroyed is
        // true and no tone plays.
        menu(7);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, WAIT);
        assertTrue((Boolean) Emulator.get(midlet, "destroyed"));
        assertFalse(playingTone());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        Emulator.set(game, "screenState", 9); // on a phone the VM ends here; idle the thread the host leaves running
    }

    @Test
    public void hidingOrAHostPauseStopsTheGameAndShowingItOpensTheMenu() throws Exception {
        title(null);
        Emulator.waitFor(this::playingTone, WAIT);
        Display display = Display.getDisplay(midlet);
        // Showing another Displayable hides the game: it goes to state 9 and the tune stops, and
        // showing it again brings back the title with the menu open on Play.
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> state() == 9, WAIT);
        assertFalse(playingTone());
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertTrue(flag("titleMenuOpen"));
        assertEquals("Play", item());

        // The title menu is closed first, because on the bare title play() opens the difficulty
        // dialog with the right soft key.
        Emulator.tap(RIGHT_SOFT);
        play();
        // Holding key 6 (code 54) sets rightHeld; a host pause moves straight to state 9, clears
        // rightHeld and freezes stageTick.
        Emulator.press(54);
        Thread.sleep(300);
        assertTrue(flag("rightHeld"));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(9, state());
        assertFalse(flag("rightHeld"));
        int tick = Emulator.getInt(game, "stageTick");
        Thread.sleep(500);
        assertEquals(tick, Emulator.getInt(game, "stageTick"));
        // startApp returns to state 3 with the pause menu on Continue rather than straight into
        // play, and stageTick moves again only after Continue.
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.release(54);
        Emulator.waitFor(() -> state() == 3, WAIT);
        assertTrue(flag("pauseMenuOpen"));
        assertEquals("Continue", item());
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> Emulator.getInt(game, "stageTick") > tick + 5, WAIT);
    }

    @Test
    public void recordsAreCreatedOnTheFirstStartAndReadBackLater() throws Exception {
        title(null);
        // title(null) leaves no store, so the game itself writes these eight records: settings {1,
        // 1, 0, 1}, twenty zero bytes of scores, and six slots whose int at byte 36 is 19.
        assertEquals(8, Emulator.recordCount("dragon1"));
        assertArrayEquals(new byte[] {1, 1, 0, 1}, Emulator.record(1));
        assertArrayEquals(new byte[20], Emulator.record(2));
        for (int id = 3; id <= 8; id++) {
            assertEquals(19, Emulator.readInt(Emulator.record(id), 36));
        }
        // Sound off through Settings, then a later start reads it back with the high scores.
        menu(5);
        Emulator.tap(KEY5);
        Emulator.tap(KEY5);
        Emulator.tap(RIGHT_SOFT);
        // Two scores are written straight into record 2 outside the game, so they can only reach
        // highScores through a start that reads the store.
        RecordStore rs = RecordStore.openRecordStore("dragon1", false);
        byte[] scores = new byte[20];
        Emulator.writeInt(scores, 0, 4200);
        Emulator.writeInt(scores, 4, 1300);
        rs.setRecord(2, scores, 0, 20);
        rs.closeRecordStore();
        // The old instance is paused before the restart; the in-memory store survives the restart,
        // and the new screen must be looked up again.
        Emulator.stop();
        midlet = Emulator.restart();
        game = Emulator.screen();
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertEquals(8, Emulator.recordCount("dragon1"));
        // The new instance keeps the eight records, reads byte 1 as 0 and the scores as ints, and
        // so plays no title tune.
        assertEquals(0, ((byte[]) Emulator.get(game, "settings"))[1]);
        assertArrayEquals(new int[] {4200, 1300, 0, 0, 0}, (int[]) Emulator.get(game, "highScores"));
        Thread.sleep(600);
        assertFalse(playingTone());
    }

    // pauseGame: an item key held into a pause, and a pause that lands in a reload ("Loading...")
    @Test
    public void aPauseWithAnItemKeyHeldOrDuringLoadingResumesCleanly() throws Exception {
        // Slot 3 holds items 5 and 3 at ints 2 and 3 and 2 at int 7; Load, Easy, DOWN to Stage 1
        // and KEY5 start a stage whose itemCount is 2.
        title(new byte[] {1, 1, 0, 1}, null, 3, new int[] {0, 0, 5, 3, 0, 0, 0, 2, 0, 19});
        menu(2);
        Emulator.tap(KEY5);
        Emulator.tap(KEY5);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> state() == 3 && !flag("loadRequested") && Emulator.getInt(game, "stageTick") > 5, WAIT);
        assertEquals(2, Emulator.getInt(game, "itemCount"));
        Display display = Display.getDisplay(midlet);
        // Holding key 3 (code 51) uses one item; the key is released only while the screen is
        // hidden, and after Continue exactly one item must still remain.
        Emulator.press(51);
        Emulator.waitFor(() -> Emulator.getInt(game, "itemCount") == 1, WAIT);
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> state() == 9, WAIT);
        Emulator.release(51);
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        Emulator.waitFor(() -> state() == 3 && flag("pauseMenuOpen"), WAIT);
        Emulator.tap(KEY5);
        int tick = Emulator.getInt(game, "stageTick");
        Emulator.waitFor(() -> Emulator.getInt(game, "stageTick") > tick + 10, WAIT);
        assertEquals(1, Emulator.getInt(game, "itemCount"));

        // One DOWN from Continue and KEY5 start the reload; KEY5 is then held, and the loop polls
        // without sleeping so that pauseApp lands inside state 10.
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.press(KEY5);
        long end = System.currentTimeMillis() + WAIT;
        while (state() != 10) { // "Loading..." lasts a few hundred ms: pause right inside it
            assertTrue(System.currentTimeMillis() < end);
        }
        // Paused inside the reload, the game stays in state 9 with savedState 3, the state it
        // comes back to, and plays no tone.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.release(KEY5);
        Thread.sleep(800);
        assertEquals(9, state());
        assertEquals(3, Emulator.getInt(game, "savedState"));
        assertFalse(playingTone());
        // A hide and show after the host pause must still bring back state 3 with the pause menu,
        // and Continue must get the reloaded stage ticking.
        Form call = new Form("call");
        display.setCurrent(call);
        Emulator.waitFor(() -> Emulator.screen() == call, WAIT);
        Thread.sleep(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        Emulator.waitFor(() -> state() == 3 && flag("pauseMenuOpen"), WAIT);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> Emulator.getInt(game, "stageTick") > 10, WAIT);
    }

    // ---------------------------------------------------------------------------------------

    /** A fresh store (or the given records 1, 2 and one save slot), then the MIDlet on its title. */
    private void title(byte[] settings, int[] scores, int slot, int[] slotInts) throws Exception {
        // The host is started only when none is running and is paused at once; every test then
        // reuses it through restart.
        if (MIDletBridge.getMicroEmulator() == null) {
            Emulator.start("Midlet", "--device", "device/nokia96x65.xml");
            Emulator.stop();
        }
        // The store is rewritten before the restart so that the new MIDlet instance reads these
        // records when it starts.
        Emulator.freshStore(settings, scores, slot, slotInts);
        midlet = Emulator.restart();
        game = Emulator.screen();
        assertEquals("GameScreen", game.getClass().getName());
        Emulator.waitFor(() -> state() == 2, WAIT);
    }

    private void title(byte[] settings) throws Exception {
        title(settings, null, 0, null);
    }

    /** Opens the title menu and moves the cursor down from "Play" to the given item. */
    private void menu(int item) throws Exception {
        Emulator.tap(LEFT_SOFT);
        // item must be an index the cursor reaches, else this loop never ends.
        while (Emulator.getInt(game, "menuCursor") != item) {
            Emulator.tap(DOWN);
        }
    }

    /** From the difficulty dialog of Play: Easy, then waits for the stage to run. */
    private void play() throws Exception {
        // On the bare title the right soft key opens the difficulty dialog, and KEY5 then picks
        // its first option, Easy.
        if (!flag("playModeOpen")) {
            Emulator.tap(RIGHT_SOFT);
        }
        Emulator.tap(KEY5);
        // stageTick above 5 shows that the stage is actually running, not just requested.
        Emulator.waitFor(() -> state() == 3 && !flag("newGameRequested") && Emulator.getInt(game, "stageTick") > 5, WAIT);
    }

    private int state() throws Exception {
        return Emulator.getInt(game, "screenState");
    }

    private boolean flag(String name) throws Exception {
        return (Boolean) Emulator.get(game, name);
    }

    private String item() throws Exception {
        return ((String[]) Emulator.get(game, "MENU_ITEMS"))[Emulator.getInt(game, "menuCursor")];
    }

    /**
     * currentSound is reached by reflection, and its getState result is compared with
     * SOUND_PLAYING from the Nokia sound API.
     */
    private boolean playingTone() throws Exception {
        Object sound = Emulator.get(game, "currentSound");
        return ((Integer) sound.getClass().getMethod("getState").invoke(sound)) == Sound.SOUND_PLAYING;
    }
}
