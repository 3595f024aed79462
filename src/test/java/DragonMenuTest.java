/*
 * Drives the Dragon MIDlet through its menus in the emulator and checks the canvas by reading its
 * fields by name through Emulator. Each test starts with title, which resets the record store, or
 * seeds records 1, 2 and one save slot, restarts the MIDlet and waits for screenState 2, the
 * title. menu and play then carry it to a chosen title-menu item or into a running Easy game.
 * state, cursor, flag, softKeys and playing read back screenState, menuCursor, a boolean field,
 * both soft-key labels and whether one of the SOUNDS players is started. The @After hook stops the
 * emulator, so every test begins from a fresh start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs of Dragon, each played through the running MIDlet in the emulator. */
public class DragonMenuTest {

    /**
     * Key codes passed to Emulator.tap and press; KEY5 is the character code of '5'. The tests
     * also tap 56 and 50, the '8' and '2' keys (KEY8 and KEY2 in DragonPlayTest), which move the
     * menu cursors like DOWN and UP.
     */
    private static final int UP = -1, DOWN = -2, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY5 = 53;
    /**
     * Bound given to every Emulator.waitFor call here.
     */
    private static final long WAIT = 15000;

    /**
     * Both fields are filled by title: midlet from Emulator.restart, game from Emulator.screen.
     * game stays an Object because all its fields are reached by name.
     */
    private MIDlet midlet;
    private Object game;

    @After
    public void stop() {
        // Runs after every test, pass or fail, so the next test's title starts a new MIDlet
        // instead of finding this one still running.
        Emulator.stop();
    }

    @Test
    public void titleMenuOpensMovesWrapsClosesAndChooses() throws Exception {
        title(null);
        // On the title with the menu closed, the left soft key reads Menu and the right one Play.
        assertEquals("|Menu|Play|", softKeys());
        Emulator.tap(LEFT_SOFT);
        assertTrue(flag("titleMenuOpen"));
        // The title menu numbers its items 1 to 7, Play to Quit; index 0 is the in-game menu's
        // Continue, which the title does not show, so opening starts on 1.
        assertEquals(1, cursor());
        String text = Emulator.shown(game, "paint");
        assertTrue(text, text.contains("|Play|Load|Instructions|Score|Settings|About|Quit|Select|Back|"));
        assertFalse(text.contains("Continue"));
        // Cursor movement wraps: UP from 1 lands on 7, and DOWN from 7 back on 1.
        Emulator.tap(UP);
        assertEquals(7, cursor());
        Emulator.tap(DOWN);
        assertEquals(1, cursor());
        // Six presses of 8 walk 1 to 7, and a seventh wraps to 1.
        for (int i = 0; i < 6; i++) {
            Emulator.tap(56);
        }
        assertEquals(7, cursor());
        Emulator.tap(56);
        assertEquals(1, cursor());
        // Two presses of 2 from 1 go 7, then 6, which is About.
        Emulator.tap(50);
        Emulator.tap(50);
        assertEquals(6, cursor());
        // Back closes only the menu: screenState stays 2 and both soft-key labels return.
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("titleMenuOpen"));
        assertEquals("|Menu|Play|", softKeys());
        assertEquals(2, state());
        // 5, centre and the left soft key each choose the item under the cursor (About).
        Emulator.tap(LEFT_SOFT);
        // The menu is reopened with the cursor still on 6, so the first key lands on About (state
        // 7). Going back from About leaves the title menu open, so each following key in the loop
        // chooses About again.
        for (int key : new int[] {KEY5, CENTRE, LEFT_SOFT}) {
            Emulator.tap(key);
            assertEquals(7, state());
            Emulator.tap(RIGHT_SOFT);
            assertEquals(2, state());
        }
    }

    @Test
    public void inGameMenuHaltsTheGameAndContinueResumesItWithItsMusic() throws Exception {
        title(null);
        play();
        // The right soft key in play opens the in-game menu with its cursor on 0, Continue,
        // freezes the game and stops the stage tune, sound 1.
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("frozen"));
        assertEquals(0, cursor());
        assertTrue(Emulator.shown(game, "paint").contains("|Continue|Restart|Load|Instructions|Score|Settings|About|Quit|Select|Back|"));
        assertFalse(playing(1));
        // frameCounter unchanged after half a second shows that the game loop no longer advances
        // while frozen.
        int tick = Emulator.getInt(game, "frameCounter");
        Thread.sleep(500);
        assertEquals(tick, Emulator.getInt(game, "frameCounter"));
        // Choosing Continue unfreezes the game and restarts sound 1; more than two new frames
        // confirm that play resumed.
        Emulator.tap(KEY5);
        assertFalse(flag("frozen"));
        assertTrue(playing(1));
        Emulator.waitFor(() -> Emulator.getInt(game, "frameCounter") > tick + 2, WAIT);
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("frozen"));
        assertFalse(playing(1));
        // Back from the in-game menu resumes in the same way as Continue, and the game stays in
        // screenState 3.
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("frozen"));
        assertTrue(playing(1));
        assertEquals(3, state());
    }

    @Test
    public void loadListsTheUnlockedStagesAndStartsOneFromItsSlot() throws Exception {
        // Easy stage 2 is record 4: power 5, score 777, items 3 4 5, count 3, selection 1, life 7.
        title(new byte[] {3, 1, 0, 2}, null, 4, new int[] {5, 777, 3, 4, 5, 0, 0, 3, 1, 7});
        // Record 1 here is {3, 1, 0, 2}: Easy unlocked to stage 3, sound on, difficulty Easy, Hard
        // unlocked to stage 2. The save slot's ints follow the layout power, score, five item
        // slots, item count, selection, life.
        menu(2);
        Emulator.tap(KEY5);
        assertTrue(flag("loadModeOpen"));
        assertTrue(Emulator.shown(game, "paint").contains("|Easy Mode|Hard Mode|Select|Back|"));
        Emulator.tap(KEY5);
        assertTrue(flag("stageListOpen"));
        // Choosing Easy stores difficulty 0 in byte 2 of record 1 before the stage list appears.
        assertEquals(0, Emulator.record(1)[2]);
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Stage 1|Stage 2|Stage 3|Select|Back|"));
        // The list rows are 0 for Menu and 1 to 3 for the stages. UP wraps onto row 3, and three
        // DOWNs then go 0, 1, 2, ending on Stage 2.
        Emulator.tap(UP);
        assertEquals(3, Emulator.getInt(game, "stageListCursor"));
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        // The load has finished once the game runs in state 3, stageSelected has been cleared
        // again and a few frames have passed.
        Emulator.waitFor(() -> state() == 3 && !flag("stageSelected") && Emulator.getInt(game, "frameCounter") > 3, WAIT);
        Object player = Emulator.get(game, "player");
        assertEquals(2, Emulator.getInt(game, "stage"));
        assertFalse(flag("sceneOpen"));
        // Power 5 becomes the level and life 7 the hp, but the score starts at 0, not the slot's
        // 777. Items, count and selection come across as saved.
        assertEquals(5, Emulator.getInt(player, "level"));
        assertEquals(7, Emulator.getInt(player, "hp"));
        assertEquals(0, Emulator.getInt(player, "score"));
        assertArrayEquals(new int[] {3, 4, 5, 0, 0}, (int[]) Emulator.get(game, "itemSlots"));
        assertEquals(3, Emulator.getInt(game, "itemCount"));
        assertEquals(1, Emulator.getInt(game, "selectedItem"));
        assertTrue(playing(1));

        // Hard lists its own unlocks, and "Menu" closes the list without starting anything.
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(DOWN);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        assertEquals(1, Emulator.record(1)[2]);
        // Byte 3 of record 1, 2, limits the Hard list to two stages.
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Stage 1|Stage 2|Select|Back|"));
        // UP wraps to row 2, and DOWN from there wraps to row 0, Menu.
        Emulator.tap(UP);
        assertEquals(2, Emulator.getInt(game, "stageListCursor"));
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        // Choosing Menu closes the list without a load: stage stays 2 and the game stays frozen
        // behind the menu.
        assertFalse(flag("stageListOpen"));
        Thread.sleep(400);
        assertFalse(flag("stageSelected"));
        assertEquals(2, Emulator.getInt(game, "stage"));
        assertTrue(flag("frozen"));
    }

    @Test
    public void settingsTogglesSoundSavesItAndMutesOrStartsTheTitleTune() throws Exception {
        title(null);
        // The title tune is sound 0; the toggle below must find it playing.
        Emulator.waitFor(() -> playing(0), WAIT);
        menu(5);
        Emulator.tap(KEY5);
        assertTrue(flag("optionsOpen"));
        // Row 0 is Menu and row 1 the sound setting; DOWN moves to row 1, and 5 flips it.
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Sound On|Change|Back|"));
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Sound Off|"));
        // Turning sound off stops the title tune at once, without waiting for the screen to close.
        assertFalse(playing(0));
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("optionsOpen"));
        // Closing Settings writes the sound flag, now 0, into byte 1 of record 1.
        assertEquals(0, Emulator.record(1)[1]);

        // Muted, a new game starts no music; Quit leads back to a silent title.
        for (int i = 0; i < 4; i++) {
            Emulator.tap(UP);
        }
        play();
        // With sound off, none of the seven players starts during play.
        for (int s = 0; s < 7; s++) {
            assertFalse(playing(s));
        }
        // In-game menu, UP wraps from 0 to 7, Quit; the game goes back to the title once
        // resetRequested is cleared, and the tune stays off.
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(UP);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> state() == 2 && !flag("resetRequested"), WAIT);
        assertFalse(playing(0));

        menu(5);
        Emulator.tap(KEY5);
        // 8 moves to the sound row and centre flips it on, which starts the title tune
        // immediately.
        Emulator.tap(56);
        Emulator.tap(CENTRE);
        assertTrue(Emulator.shown(game, "paint").contains("|Menu|Sound On|"));
        assertTrue(playing(0));
        // 2 moves back to the Menu row, where the left soft key closes Settings; byte 1 of record
        // 1 is saved as 1.
        Emulator.tap(50);
        Emulator.tap(LEFT_SOFT);
        assertFalse(flag("optionsOpen"));
        assertEquals(1, Emulator.record(1)[1]);
    }

    @Test
    public void instructionsAreWrappedScrollAndGoBackToWhereTheyCameFrom() throws Exception {
        title(null);
        Font font = (Font) Emulator.get(game, "fntNormal");
        String[] lines = (String[]) Emulator.get(game, "helpLines");
        // Lines per page: (VIEW_HEIGHT - 20) / (font height + 1). For instance, a view 180 high
        // with a 15-pixel font gives 160 / 16 = 10 lines.
        int page = (Emulator.getInt(game, "VIEW_HEIGHT") - 20) / (font.getHeight() + 1);
        // More than two lines beyond one page are needed, so that the scroll index can reach 2
        // below.
        assertTrue(lines.length > page + 2);
        for (String line : lines) {
            // helpLines is wrapped so that no line is wider than 164 pixels in fntNormal.
            assertTrue(line, font.stringWidth(line) <= 164);
        }
        menu(3);
        Emulator.tap(KEY5);
        assertEquals(6, state());
        assertTrue(Emulator.shown(game, "paint").contains("|Instructions|" + lines[0] + "|" + lines[1] + "|"));
        // The first page ends with line page - 1, followed only by the Back label.
        assertTrue(Emulator.shown(game, "paint").endsWith("|" + lines[page - 1] + "|Back|"));
        // Scrolling stops at the top instead of wrapping: UP at 0 leaves 0.
        Emulator.tap(UP);
        assertEquals(0, Emulator.getInt(game, "scrollIndex"));
        // DOWN and 8 each scroll one line, to 2, and 2 scrolls back to 1.
        Emulator.tap(DOWN);
        Emulator.tap(56);
        assertEquals(2, Emulator.getInt(game, "scrollIndex"));
        assertTrue(Emulator.shown(game, "paint").contains("|Instructions|" + lines[2] + "|"));
        Emulator.tap(50);
        assertEquals(1, Emulator.getInt(game, "scrollIndex"));
        // From the title, Back returns to state 2 with the title menu still open.
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        assertTrue(flag("titleMenuOpen"));

        // From the in-game menu it starts at the top again and goes back to the halted game.
        for (int i = 0; i < 2; i++) {
            // The cursor was left on 3; two UPs bring it to 1, Play.
            Emulator.tap(UP);
        }
        play();
        Emulator.tap(RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Emulator.tap(DOWN);
        }
        Emulator.tap(KEY5);
        assertEquals(6, state());
        assertEquals(0, Emulator.getInt(game, "scrollIndex"));
        // Centre leaves Instructions; opened from the in-game menu, it returns to the frozen game,
        // state 3, rather than to the title.
        Emulator.tap(CENTRE);
        assertEquals(3, state());
        assertTrue(flag("frozen"));
    }

    @Test
    public void scoreShowsTheFiveHighScoresOfRecordTwo() throws Exception {
        // Record 2 holds the five high scores as ints.
        title(null, new int[] {9000, 5000, 3000, 2000, 1000}, 0, null);
        menu(4);
        Emulator.tap(KEY5);
        assertEquals(8, state());
        String text = Emulator.shown(game, "paint");
        // The Score screen (state 8) lists them in record order as "rank. score".
        assertTrue(text, text.contains("|Score|1. 9000|2. 5000|3. 3000|4. 2000|5. 1000|Back|"));
        // Back leaves the title menu open on Score, so 5 reopens the screen, and centre also
        // leaves it.
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        Emulator.tap(KEY5);
        assertEquals(8, state());
        Emulator.tap(CENTRE);
        assertEquals(2, state());
    }

    @Test
    public void aboutShowsItsScreenAndGoesBack() throws Exception {
        title(null);
        menu(6);
        Emulator.tap(KEY5);
        assertEquals(7, state());
        // Image 138 must be loaded while About (state 7) is shown; Back is the only text drawn
        // over it.
        assertNotNull(((Image[]) Emulator.get(game, "images"))[138]);
        assertEquals("|Back|", Emulator.shown(game, "paint"));
        Emulator.tap(RIGHT_SOFT);
        assertEquals(2, state());
        assertTrue(flag("titleMenuOpen"));
        Emulator.tap(KEY5);
        assertEquals(7, state());
        Emulator.tap(CENTRE);
        assertEquals(2, state());
    }

    @Test
    public void quitEndsTheMidletFromTheTitleAndGoesToTheTitleFromTheGame() throws Exception {
        title(null);
        play();
        // In-game menu, UP wraps from 0 to Quit (7).
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(UP);
        assertEquals(7, cursor());
        Emulator.tap(KEY5);
        // Quit from the game goes back to a title with the menu closed, the game unfrozen, the
        // title tune playing and the same MIDlet still current.
        Emulator.waitFor(() -> state() == 2 && !flag("resetRequested"), WAIT);
        assertFalse(flag("titleMenuOpen"));
        assertFalse(flag("frozen"));
        assertEquals("|Menu|Play|", softKeys());
        assertTrue(playing(0));
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());

        // From the title, Quit (7) ends the MIDlet: the host's current MIDlet changes and is no
        // longer a Dragon, and the tune stops.
        menu(7);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, WAIT);
        assertFalse(playing(0));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Dragon);
        Emulator.set(game, "screenState", 9); // on a phone the VM ends here; idle the thread the host leaves running
    }

    @Test
    public void hidingOrAHostPauseStopsTheGameAndShowingItOpensTheMenu() throws Exception {
        title(null);
        Emulator.waitFor(() -> playing(0), WAIT);
        Display display = Display.getDisplay(midlet);
        // Showing another screen moves the game to state 9 and stops the title tune.
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> state() == 9, WAIT);
        assertFalse(playing(0));
        // Showing the canvas again brings back the title with its menu open on Play and the tune
        // playing.
        display.setCurrent((Displayable) game);
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertTrue(flag("titleMenuOpen"));
        assertEquals(1, cursor());
        assertTrue(playing(0));
        // A host pause on the title (menu closed) comes back with the menu open too.
        Emulator.tap(RIGHT_SOFT);
        assertFalse(flag("titleMenuOpen"));
        // A host pauseApp puts the game in state 9 at once, and startApp brings the title back
        // with the menu open.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(9, state());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertTrue(flag("titleMenuOpen"));

        play();
        // The 6 key moves the dragon right, as in DragonPlayTest.toEdge, so rightHeld is set while
        // it is held.
        Emulator.press(54);
        Thread.sleep(300);
        assertTrue(flag("rightHeld"));
        // The host pause clears the held direction, stops sound 1 and halts frameCounter.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(9, state());
        assertFalse(flag("rightHeld"));
        assertFalse(playing(1));
        int tick = Emulator.getInt(game, "frameCounter");
        Thread.sleep(500);
        assertEquals(tick, Emulator.getInt(game, "frameCounter"));
        // On resume the game comes back frozen behind the in-game menu with the cursor on
        // Continue; the key is released only after the resume.
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.release(54);
        Emulator.waitFor(() -> state() == 3, WAIT);
        assertTrue(flag("frozen"));
        assertEquals(0, cursor());
    }

    @Test
    public void recordsAreCreatedOnTheFirstStartAndReadBackLater() throws Exception {
        title(null);
        // The first start creates eight records in the store dragon1.
        assertEquals(8, Emulator.recordCount("dragon1"));
        // Record 1 defaults to Easy unlocked to stage 1, sound on, difficulty Easy and Hard
        // unlocked to stage 1.
        assertArrayEquals(new byte[] {1, 1, 0, 1}, Emulator.record(1));
        assertArrayEquals(new byte[20], Emulator.record(2));
        // Records 3 to 8 are 40-byte save slots: ten ints, all zero except int 9 at offset 36, the
        // life, 19.
        byte[] slot = new byte[40];
        Emulator.writeInt(slot, 36, 19);
        for (int id = 3; id <= 8; id++) {
            assertArrayEquals(slot, Emulator.record(id));
        }
        // Sound off through Settings, then a later start reads it back with the high scores.
        menu(5);
        Emulator.tap(KEY5);
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.tap(RIGHT_SOFT);
        // Scores are written straight into record 2 behind the game's back: first 4200, second
        // 1300, the rest zero.
        RecordStore rs = RecordStore.openRecordStore("dragon1", false);
        byte[] scores = new byte[20];
        Emulator.writeInt(scores, 0, 4200);
        Emulator.writeInt(scores, 4, 1300);
        rs.setRecord(2, scores, 0, 20);
        rs.closeRecordStore();
        Emulator.stop();
        // A restart must reuse the existing records rather than adding more, reading byte 1 of
        // record 1 into options and record 2 into highScores.
        midlet = Emulator.restart();
        game = Emulator.screen();
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertEquals(8, Emulator.recordCount("dragon1"));
        assertArrayEquals(new byte[] {1, 0, 0, 1}, (byte[]) Emulator.get(game, "options"));
        assertArrayEquals(new int[] {4200, 1300, 0, 0, 0}, (int[]) Emulator.get(game, "highScores"));
        // Because sound is now off, the title tune is still silent after 600 ms.
        Thread.sleep(600);
        assertFalse(playing(0));
    }

    // ---------------------------------------------------------------------------------------

    /** A fresh store (or the given records 1, 2 and one save slot), then the MIDlet on its title. */
    private void title(byte[] settings, int[] scores, int slot, int[] slotInts) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            // The first start only sets up the host; its store is dropped once it is made.
            Emulator.start("Dragon", "--resizableDevice", "176", "208");
            // The screen is read once, into a local, because game is set only by the restart that
            // follows.
            Object first = Emulator.screen();
            Emulator.waitFor(() -> Emulator.getInt(first, "screenState") == 2, WAIT);
            Emulator.stop();
        }
        // Seeds the records given here; with nulls, a fresh store is left.
        Emulator.freshStore(settings, scores, slot, slotInts);
        midlet = Emulator.restart();
        game = Emulator.screen();
        // The screen must be the game's DragonCanvas, since every field read in the tests assumes
        // it.
        assertEquals("DragonCanvas", game.getClass().getName());
        Emulator.waitFor(() -> state() == 2, WAIT);
    }

    private void title(byte[] settings) throws Exception {
        title(settings, null, 0, null);
    }

    /** Opens the title menu and moves the cursor down from "Play" to the given item. */
    private void menu(int item) throws Exception {
        // Requires that no dialog is open. The cursor wraps, so the loop reaches any item from 1
        // to 7.
        Emulator.tap(LEFT_SOFT);
        assertTrue(flag("titleMenuOpen") && !flag("inDialog"));
        while (cursor() != item) {
            Emulator.tap(DOWN);
        }
    }

    /** Play from the title (its soft key, or the menu's cursor on Play), Easy, prologue skipped. */
    private void play() throws Exception {
        // With the menu open, the cursor is on Play and 5 chooses it; otherwise the right soft key
        // is Play.
        Emulator.tap(flag("titleMenuOpen") ? KEY5 : RIGHT_SOFT);
        assertTrue(flag("inDialog"));
        // The difficulty dialog opens on Easy, so 5 chooses it; the game then shows the prologue,
        // sceneMode 0.
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> state() == 3 && flag("sceneOpen") && Emulator.getInt(game, "sceneMode") == 0, WAIT);
        // The left soft key skips the prologue; more than five frames mean that play is under way.
        Emulator.tap(LEFT_SOFT);
        Emulator.waitFor(() -> !flag("sceneOpen") && Emulator.getInt(game, "frameCounter") > 5, WAIT);
    }

    private int state() throws Exception {
        return Emulator.getInt(game, "screenState");
    }

    private int cursor() throws Exception {
        return Emulator.getInt(game, "menuCursor");
    }

    private boolean flag(String name) throws Exception {
        return (Boolean) Emulator.get(game, name);
    }

    private String softKeys() throws Exception {
        // The pause lets the labels set by the last key take effect before both are read.
        Thread.sleep(250);
        return "|" + Emulator.get(game, "leftCommand") + "|" + Emulator.get(game, "rightCommand") + "|";
    }

    private boolean playing(int sound) throws Exception {
        // SOUNDS is indexed by tune: 0 for the title and 1 for the stage, as the tests use them.
        Player p = ((Player[]) Emulator.get(game, "SOUNDS"))[sound];
        return p.getState() == Player.STARTED;
    }
}
