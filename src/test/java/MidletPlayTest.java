import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

/**
 * Plays the Midlet game in the emulator: each test presses and releases keys on the running
 * screen, lets the game thread tick (about 8 ticks a second) and reads the screen's state and the
 * record store. Where a job lies far into a stage, the test first moves the stage tick (stageTick)
 * and spawn index (spawnIndex), or a piece of state, forward and puts the hero where it needs to be;
 * the job itself then runs through the game's own code. What paint draws is read from the state
 * that the drawing methods advance or clear.
 */
public class MidletPlayTest {

    private static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;
    private static final int NEXT_ITEM = 49, USE_ITEM = 51, BREATH = 53, SELECT = 53;
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Object screen;

    @After
    public void stop() {
        Emulator.stop();
    }

    /** Play from the title (right soft key or Menu, Play), Easy or Hard. */
    @Test
    public void newGameStartsStage1WithTheChosenDifficulty() throws Exception {
        title();
        Emulator.tap(RIGHT_SOFT);
        assertTrue(bool("playModeOpen"));
        Emulator.tap(DOWN);
        assertEquals(1, num("playModeCursor"));
        startThroughLoading(SELECT);
        assertStageStarts(1);
        assertEquals(1, Emulator.record("dragon1", 1)[2]);

        // Back to the title through the in-game menu (up wraps from Continue to Quit).
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(UP);
        assertEquals(7, num("menuCursor"));
        Emulator.tap(SELECT);
        waitFor(() -> num("screenState") == 2 && !bool("titleRequested"), 10000);

        Emulator.tap(LEFT_SOFT);
        assertEquals(1, num("menuCursor"));
        Emulator.tap(SELECT);
        assertTrue(bool("playModeOpen"));
        assertEquals(0, num("playModeCursor"));
        startThroughLoading(SELECT);
        assertStageStarts(1);
        assertEquals(0, Emulator.record("dragon1", 1)[2]);
    }

    /** 2, 4, 6, 8 move the hero 4 px a tick up to the bounds; auto-fire by shot power. */
    @Test
    public void heroMovesWithinTheScreenAndAutoFiresByShotPower() throws Exception {
        newGame(false);
        Object hero = hero();
        // kind, then the x steps of one volley and the shots' damage and half size
        int[][] powers = {{0, 3, 1}, {4, 4, 2}, {8, 5, 3}};
        Integer[][] steps = {{0}, {-1, 0, 1}, {-2, -1, 0, 1, 2}};
        for (int p = 0; p < powers.length; p++) {
            int[] power = powers[p];
            Set<Integer> expected = new TreeSet<>(java.util.Arrays.asList(steps[p]));
            Emulator.set(hero, "kind", power[0]);
            waitFor(() -> expected.equals(shotSteps(power[1], power[2])), 5000);
        }

        // From three steps inside each bound, each limit is tested before the step.
        Emulator.set(hero, "posX", 16);
        holdUntilStill(LEFT, hero, "posX", 4);
        Emulator.set(hero, "posY", 25);
        holdUntilStill(UP, hero, "posY", 13);
        Emulator.set(hero, "posX", 80);
        holdUntilStill(RIGHT, hero, "posX", 92);
        Emulator.set(hero, "posY", 49);
        holdUntilStill(DOWN, hero, "posY", 61);
        assertEquals(92, num(hero, "posX"));
    }

    /** Hold 5 until the gauge is full, release: the breath burns the enemy in front. */
    @Test
    public void breathBurnsTheEnemyInFrontThenAutoFireResumes() throws Exception {
        newGame(false);
        Object hero = hero();
        Emulator.press(BREATH);
        waitFor(() -> bool("chargeFull"), 5000);
        assertEquals(14, num("chargeLevel"));
        // The full gauge blinks: drawChargeGauge steps chargeBlinkTick.
        int blink = num("chargeBlinkTick");
        waitFor(() -> num("chargeBlinkTick") != blink, 3000);
        assertEquals(0, activeShots());

        // Row 2 of Move1 enters at x 44, in front of the hero at 48.
        jump(2);
        Object unit = waitUnit(2);
        Emulator.release(BREATH);
        waitFor(() -> bool("breathActive"), 3000);
        // The flames are drawn: drawBreath advances breathTicks, and clears breathActive at its end.
        waitFor(() -> num("breathTicks") > 0, 3000);
        int score = num(hero, "scoreValue");
        waitFor(() -> bool(unit, "dead"), 10000);
        assertTrue(bool("breathActive"));
        assertEquals(0, activeShots());
        assertTrue(num(unit, "speed") <= 0);
        assertTrue(num(hero, "scoreValue") >= score + num(unit, "scoreValue"));

        waitFor(() -> !bool("breathActive"), 10000);
        waitFor(() -> activeShots() > 0, 3000);
    }

    /**
     * Enemies enter by their Move rows, move by their scripts and fire; a homing bullet
     * that hits the hero explodes, and the blinking hero takes no new hit from it; a homing
     * bullet that hits the shield explodes too.
     */
    @Test
    public void enemiesEnterMoveAndFireHomingBulletsThatHitTheHeroOrTheShield() throws Exception {
        title();
        loadStage(2);
        Object hero = hero();
        byte[][] table = (byte[][]) Emulator.get(screen, "tableData");
        // Off to the right the hero's shots miss the shooters, whose bullets home in on it.
        Emulator.set(hero, "posX", 92);

        jump(1);
        Object unit = waitUnit(1);
        assertEquals(table[1][3], num(unit, "type"));
        assertEquals(table[1][0] + 48, num(unit, "posX"));
        int y = num(unit, "posY");
        waitFor(() -> num(unit, "scriptStep") == 2, 5000);
        assertTrue(num(unit, "posY") >= y + 24);
        assertEquals(table[1][0] + 48, num(unit, "posX"));

        Object bullet = waitBullet(4);
        int heading = num(bullet, "heading");
        waitFor(() -> num(bullet, "heading") != heading || num(hero, "speed") < 19, 8000);
        waitFor(() -> bool(bullet, "dead"), 8000);
        assertTrue(bool(bullet, "active"));
        assertEquals(14, num(hero, "speed"));
        assertTrue(bool("invincible"));
        waitFor(() -> bool(hero, "sparking"), 2000);
        waitFor(() -> !bool(bullet, "active"), 5000);
        assertEquals(14, num(hero, "speed"));
        waitFor(() -> !bool("invincible"), 8000);

        // A blue scroll in the inventory, used with 3, raises the shield.
        ((int[]) Emulator.get(screen, "itemSlots"))[0] = 5;
        Emulator.set(screen, "itemCount", 1);
        Emulator.tap(USE_ITEM);
        assertTrue(bool("shielded"));
        jump(7);
        Object second = waitBullet(5);
        waitFor(() -> bool(second, "dead"), 10000);
        assertTrue(bool("shielded"));
        waitFor(() -> !bool(second, "active"), 5000);
        assertEquals(14, num(hero, "speed"));
    }

    /**
     * Enemies carrying items drop them; egg, flask and scrolls are picked up; 1 moves the
     * cursor and 3 uses the scroll (yellow lightning, blue shield, red stream then flame column,
     * which burn the enemy in their column).
     */
    @Test
    public void itemsDropArePickedUpAndScrollsAreUsed() throws Exception {
        newGame(false);
        Object hero = hero();
        int[] cells = (int[]) Emulator.get(screen, "itemSlots");

        int score = num(hero, "scoreValue");
        Object egg = killAndDrop(0, 1);
        pickUp(egg);
        assertEquals(1, num(hero, "kind"));
        assertTrue(num(hero, "scoreValue") >= score + 100);

        Object flask = killAndDrop(1, 2);
        // The egg's glow is ended at once (its frame count at 15), so that the flask's runs alone.
        Emulator.set(hero, "hp", 15);
        waitFor(() -> !bool(hero, "glowing"), 3000);
        Emulator.set(hero, "speed", 5);
        pickUp(flask);
        assertEquals(13, num(hero, "speed"));

        for (int row = 2; row <= 4; row++) {
            pickUp(killAndDrop(row, row + 1));
        }
        assertArrayEquals(new int[] {3, 4, 5, 0, 0}, cells);
        // The flask's heal animation has run its 15 frames and ended.
        waitFor(() -> !bool(hero, "glowing"), 3000);
        assertEquals(3, num("itemCount"));
        assertEquals(0, num("itemCursor"));
        // drawSlots, the inventory's paint, leaves its index at 5.
        assertEquals(5, num("iconIndex"));

        Emulator.tap(NEXT_ITEM);
        assertEquals(1, num("itemCursor"));
        useItem();
        assertTrue(bool("lightningActive"));
        assertArrayEquals(new int[] {3, 5, 0, 0, 0}, cells);
        // drawLightning draws the lightning and counts lightningTicks up to 36, then ends it.
        waitFor(() -> num("lightningTicks") > 0, 3000);
        useItem();
        assertTrue(bool("shielded"));
        assertArrayEquals(new int[] {3, 0, 0, 0, 0}, cells);
        assertEquals(0, num("itemCursor"));
        // drawPlayerEffects draws the shield and counts shieldTicks up to 100.
        waitFor(() -> num("shieldTicks") > 0, 3000);
        waitFor(() -> !bool("lightningActive"), 10000);

        // Red: stand in the column of a coming row, whose enemy the stream burns.
        short[] times = (short[]) Emulator.get(screen, "spawnTimes");
        int row = num("spawnIndex") + 1;
        while (times[row] <= num("stageTick") + 2) {
            row++;
        }
        Emulator.set(hero, "posX", rowX(row));
        Emulator.set(hero, "posY", 53);
        useItem();
        assertTrue(bool("streamActive"));
        assertEquals(0, num("itemCount"));
        waitFor(() -> activeShots() == 0, 3000);
        jump(row);
        Object burnt = waitUnit(row);
        waitFor(() -> bool(burnt, "dead"), 8000);
        assertTrue(bool("streamActive"));
        assertEquals(0, activeShots());

        // The flame column rises where the stream ended; the row 77 on enters that column.
        waitFor(() -> bool("flameActive"), 10000);
        assertEquals(rowX(row), num("flameX"));
        Emulator.set(hero, "posX", rowX(row) > 48 ? 4 : 92);
        // drawFlameColumn, the flame's paint, leaves its index at 6 (the stream's drawStream at 4 or less).
        waitFor(() -> num("flamePiece") == 6, 2000);
        jump(row + 77);
        Object flamed = waitUnit(row + 77);
        waitFor(() -> bool(flamed, "dead"), 3000);
        assertTrue(bool("flameActive"));
        waitFor(() -> !bool("flameActive"), 5000);
    }

    /**
     * The stage 1 mid boss fires its beam (drawn, and it hurts once per blink) and its
     * death clears the board; the final boss's death shows STAGE CLEAR, then the results.
     */
    @Test
    public void bossesFightAndTheFinalBossLeadsToTheResults() throws Exception {
        newGame(false);
        Object hero = hero();
        // Off to the left the hero's shots miss the boss until its beam comes.
        Emulator.set(hero, "posX", 4);
        jump(60);
        Object boss = waitUnit(60);
        assertEquals(5, num(boss, "type"));
        assertTrue(bool("hasBoss"));

        // The beam (Move event 7) is drawn: drawBeam leaves its index below 0.
        assertEquals(0, num("beamPuff"));
        waitFor(() -> bool("beamActive"), 15000);
        waitFor(() -> num("beamPuff") < 0, 2000);
        waitFor(() -> {
            Emulator.set(hero, "posX", num(boss, "posX"));
            return num(hero, "speed") < 19;
        }, 8000);
        assertEquals(15, num(hero, "speed"));
        // Blinking, the hero stays in the beam without a new hit.
        assertTrue(bool("invincible"));
        for (int t = num("stageTick") + 10; num("stageTick") < t && bool("invincible");) {
            Emulator.set(hero, "posX", num(boss, "posX"));
            assertEquals(15, num(hero, "speed"));
            Thread.sleep(20);
        }

        // Shots that do not kill show the hit spark on the boss.
        Emulator.set(hero, "kind", 8);
        waitFor(() -> {
            Emulator.set(hero, "posX", num(boss, "posX"));
            return bool(boss, "sparking");
        }, 5000);
        kill(boss);
        assertFalse(bool("hasBoss"));
        assertFalse(bool("beamActive"));
        assertTrue(num("spawnIndex") >= 80 && num("stageTick") >= 875);
        assertEquals(0, liveUnits());
        assertEquals(0, activeBullets());

        jump(139);
        Object last = waitUnit(139);
        assertEquals(6, num(last, "type"));
        assertTrue(bool("hasFinalBoss"));
        kill(last);
        assertTrue(bool("finished"));
        assertFalse(bool("hasFinalBoss"));
        int tick = num("stageTick");
        waitFor(() -> num("stageTick") > tick + 1, 2000);
        assertEquals(0, liveUnits());
        int kills = num("killCount"), spawns = num("spawnTotal"), score = num(hero, "scoreValue");
        // The hero flies off once the HUD hides, then the results show.
        Emulator.set(screen, "clearTicks", (short) 95);
        waitFor(() -> bool("flyingOff"), 5000);
        int y = num(hero, "posY");
        waitFor(() -> num(hero, "posY") < y - 8, 3000);
        Emulator.set(screen, "clearTicks", (short) 150);
        waitFor(() -> num("screenState") == 4 && num("stageTick") >= 1, 10000);

        assertEquals(kills * 100 / spawns, num("killRate"));
        assertEquals(num("killRate") * 100, num("killBonus"));
        assertEquals((num(hero, "speed") + 1) * 200, num("hpBonus"));
        assertEquals(score, num("scoreBefore"));
        assertEquals(score + num("killBonus") + num("hpBonus"), num(hero, "scoreValue"));
        waitFor(() -> num("resultStep") >= 2, 5000);
        Emulator.press(LEFT_SOFT);
        waitFor(() -> num("resultStep") > 10, 3000);
        Emulator.release(LEFT_SOFT);
        waitFor(() -> "Next Stage".equals(Emulator.get(screen, "leftLabel")), 3000);
    }

    /**
     * After the results, Next Stage starts stage 2, then 3, each with its own images and
     * Move table; the Easy unlock (record 1 byte 0) and the stage's save slot are written.
     */
    @Test
    public void nextStageStartsStage2Then3AndSavesItsSlot() throws Exception {
        newGame(false);
        Object hero = hero();
        Emulator.set(hero, "kind", 8);
        clearStage(139);
        assertSaved(2, 4);
        assertEquals(2, Emulator.record("dragon1", 1)[0]);
        assertEquals(1, Emulator.record("dragon1", 1)[3]);
        nextStage();
        assertStageStarts(2);
        assertEquals(155, ((byte[][]) Emulator.get(screen, "tableData")).length);
        assertNotNull(image(73));
        jump(0);
        assertEquals(10, num(waitUnit(0), "type"));

        jump(61);
        Object mid = waitUnit(61);
        assertEquals(15, num(mid, "type"));
        kill(mid);
        assertFalse(bool("hasBoss"));
        assertEquals(0, liveUnits());
        clearStage(139);
        assertSaved(3, 5);
        assertEquals(3, Emulator.record("dragon1", 1)[0]);
        nextStage();
        assertStageStarts(3);
        assertEquals(157, ((byte[][]) Emulator.get(screen, "tableData")).length);
        assertNotNull(image(74));
        assertNull(image(73));
        jump(0);
        assertEquals(20, num(waitUnit(0), "type"));
    }

    /** Stage 3's bosses, its results, Epilogue, the ending, then the title; high score saved. */
    @Test
    public void afterStage3TheEpilogueEndsOnTheTitleWithTheHighScore() throws Exception {
        title();
        loadStage(3);
        Object hero = hero();
        Emulator.set(hero, "kind", 8);
        jump(59);
        Object mid = waitUnit(59);
        assertEquals(26, num(mid, "type"));
        kill(mid);
        assertFalse(bool("hasBoss"));
        clearStage(144);
        int total = num(hero, "scoreValue");
        assertTrue(total > 0);
        assertTrue(bool("gameCleared"));
        assertEquals(total, ints(Emulator.record("dragon1", 2))[0]);

        Emulator.press(LEFT_SOFT);
        waitFor(() -> num("resultStep") > 10, 3000);
        Emulator.release(LEFT_SOFT);
        waitFor(() -> "Epilogue".equals(Emulator.get(screen, "leftLabel")), 3000);
        nextStage();
        assertTrue(bool("endingShown"));
        waitFor(() -> "Title".equals(Emulator.get(screen, "leftLabel")), 3000);
        Emulator.press(LEFT_SOFT);
        waitFor(() -> num("screenState") == 2 && !bool("endingShown"), 10000);
        Emulator.release(LEFT_SOFT);
        assertEquals(total, ((int[]) Emulator.get(screen, "highScores"))[0]);
        assertEquals(total, ints(Emulator.record("dragon1", 2))[0]);
    }

    /** Energy below 0 ends the game: GAME OVER, and the score goes into record 2. */
    @Test
    public void energyBelowZeroEndsTheGameAndSavesTheScore() throws Exception {
        newGame(false);
        Object hero = hero();
        jump(2);
        waitFor(() -> num(hero, "scoreValue") > 0, 15000);
        // Charging stops auto-fire, so the diving enemy of row 3 reaches the hero.
        Emulator.press(BREATH);
        Emulator.set(hero, "speed", 0);
        jump(3);
        Object diver = waitUnit(3);
        Emulator.set(hero, "posX", num(diver, "posX"));
        // The hit takes the energy below 0 (paint then shows the bar at 0).
        waitFor(() -> bool(hero, "dead"), 10000);
        assertEquals(num(hero, "scoreValue"), ints(Emulator.record("dragon1", 2))[0]);
        waitFor(() -> bool("gameOverShown"), 10000);
        assertFalse(bool(hero, "active"));
        waitFor(() -> "Menu".equals(Emulator.get(screen, "rightLabel")), 3000);
        Emulator.release(BREATH);
    }

    /**
     * Clearing stage 1 in Hard unlocks stage 2 in record 1 byte 3 and writes save slot 7;
     * clearing it again unlocks nothing further.
     */
    @Test
    public void hardStageClearUnlocksTheNextStageOnlyOnce() throws Exception {
        newGame(true);
        Emulator.set(hero(), "kind", 8);
        clearStage(139);
        assertSaved(2, 7);
        assertEquals(2, Emulator.record("dragon1", 1)[3]);
        assertEquals(1, Emulator.record("dragon1", 1)[0]);

        // Restart from the results menu, Hard again.
        Emulator.tap(RIGHT_SOFT);
        Emulator.tap(DOWN);
        Emulator.tap(SELECT);
        Emulator.tap(DOWN);
        startThroughLoading(SELECT);
        assertStageStarts(1);
        Emulator.set(hero(), "kind", 8);
        clearStage(139);
        assertEquals(2, Emulator.record("dragon1", 1)[3]);
        assertEquals(2, num("settings", 3));
    }

    // ---------------------------------------------------------------------------------------

    private void title() throws Exception {
        Emulator.start("Midlet", "--device", "device/nokia96x65.xml");
        screen = Emulator.screen();
        waitFor(() -> num("screenState") == 2, 20000);
    }

    private void newGame(boolean hard) throws Exception {
        title();
        Emulator.tap(RIGHT_SOFT);
        if (hard) {
            Emulator.tap(DOWN);
        }
        Emulator.tap(SELECT);
        waitFor(() -> num("screenState") == 3 && !bool("newGameRequested") && num("stageTick") > 0, 10000);
    }

    /** From the title: Menu, Load, Easy, then the stage, with the stages up to it unlocked. */
    private void loadStage(int stage) throws Exception {
        ((byte[]) Emulator.get(screen, "settings"))[0] = (byte) stage;
        Emulator.tap(LEFT_SOFT);
        Emulator.tap(DOWN);
        Emulator.tap(SELECT);
        Emulator.tap(SELECT);
        for (int i = 0; i < stage; i++) {
            Emulator.tap(DOWN);
        }
        assertEquals(stage, num("stageCursor"));
        Emulator.tap(SELECT);
        waitFor(() -> num("screenState") == 3 && !bool("loadRequested") && num("wave") == stage && num("stageTick") > 0, 10000);
    }

    /** Presses the key that starts a game and sees "Loading..." (state 10) before play. */
    private void startThroughLoading(int key) throws Exception {
        Emulator.press(key);
        long end = System.currentTimeMillis() + 5000;
        while (num("screenState") != 10) {
            assertTrue("Loading... not shown", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        Emulator.release(key);
        waitFor(() -> num("screenState") == 3 && !bool("newGameRequested") && !bool("loadRequested"), 10000);
    }

    /** A stage has just started: play state, "GAME START" showing, the stage's tick running. */
    private void assertStageStarts(int wave) throws Exception {
        assertEquals(3, num("screenState"));
        assertEquals(wave, num("wave"));
        assertFalse(bool("pauseMenuOpen") || bool("endingShown") || bool("gameOverShown"));
        assertTrue(num("scrollTick") < 25);
        int tick = num("stageTick");
        waitFor(() -> num("stageTick") > tick + 2, 3000);
    }

    /** Moves the stage tick and spawn index to just before the row's spawn time. */
    private void jump(int row) throws Exception {
        short[] times = (short[]) Emulator.get(screen, "spawnTimes");
        int wave = num("wave");
        int at = times[(wave == 1 ? 0 : wave == 2 ? 177 : 333) + row];
        assertTrue("only forward", num("stageTick") <= at - 1);
        do {
            Emulator.set(screen, "spawnIndex", (short) row);
            Emulator.set(screen, "stageTick", (short) (at - 1));
            Thread.sleep(30);
        } while (num("spawnIndex") < row || num("stageTick") < at - 1);
    }

    private int rowX(int row) throws Exception {
        return ((byte[][]) Emulator.get(screen, "tableData"))[row][0] + 48;
    }

    /** Kills the final boss of the current stage, lets the clear run on and waits for the results. */
    private void clearStage(int row) throws Exception {
        jump(row);
        kill(waitUnit(row));
        assertTrue(bool("finished"));
        Emulator.set(screen, "clearTicks", (short) 150);
        waitFor(() -> num("screenState") == 4 && num("stageTick") >= 1, 10000);
    }

    /** Skip to the full results table, then Next Stage (or Epilogue). */
    private void nextStage() throws Exception {
        if (num("resultStep") <= 10) {
            Emulator.press(LEFT_SOFT);
            waitFor(() -> num("resultStep") > 10, 3000);
            Emulator.release(LEFT_SOFT);
        }
        Emulator.press(LEFT_SOFT);
        waitFor(() -> num("screenState") == 3, 3000);
        Emulator.release(LEFT_SOFT);
    }

    /** The save slot written for the next stage holds the hero as the results left it. */
    private void assertSaved(int wave, int record) throws Exception {
        Object hero = hero();
        assertEquals(wave, num("wave"));
        int[] slot = ints(Emulator.record("dragon1", record));
        int[] cells = (int[]) Emulator.get(screen, "itemSlots");
        assertArrayEquals(new int[] {num(hero, "kind"), num(hero, "scoreValue"), cells[0], cells[1], cells[2],
                cells[3], cells[4], num("itemCount"), num("itemCursor"), num(hero, "speed")}, slot);
    }

    /** Stands under the unit, so the hero's shots hit it, until it dies. */
    private void kill(Object unit) throws Exception {
        waitFor(() -> {
            Emulator.set(hero(), "posX", num(unit, "posX"));
            return bool(unit, "dead");
        }, 40000);
    }

    private Object killAndDrop(int row, int item) throws Exception {
        jump(row);
        Object unit = waitUnit(row);
        Emulator.set(hero(), "posY", 53);
        kill(unit);
        return Emulator.waitFor(() -> {
            for (Object t : (Object[]) Emulator.get(screen, "pickups")) {
                if (bool(t, "active") && num(t, "item") == item) {
                    return t;
                }
            }
            return null;
        });
    }

    /** Puts the hero on the bouncing item until it is picked up. */
    private void pickUp(Object item) throws Exception {
        waitFor(() -> {
            Emulator.set(hero(), "posX", num(item, "posX"));
            Emulator.set(hero(), "posY", num(item, "posY"));
            return !bool(item, "active");
        }, 3000);
        Emulator.set(hero(), "posY", 53);
    }

    private void useItem() throws Exception {
        waitFor(() -> num("reloadTicks") > 4, 3000);
        Emulator.tap(USE_ITEM);
    }

    /** Holds the key until the field stops at the bound and stays there for a few more ticks. */
    private void holdUntilStill(int key, Object hero, String field, int bound) throws Exception {
        Emulator.press(key);
        waitFor(() -> num(hero, field) == bound, 8000);
        int tick = num("stageTick");
        waitFor(() -> num("stageTick") > tick + 3, 3000);
        assertEquals(bound, num(hero, field));
        Emulator.release(key);
    }

    private Object waitUnit(int row) throws Exception {
        return Emulator.waitFor(() -> {
            for (Object u : units()) {
                if (bool(u, "active") && !bool(u, "dead") && num(u, "kind") == row) {
                    return u;
                }
            }
            return null;
        });
    }

    private Object waitBullet(int kind) throws Exception {
        return Emulator.waitFor(() -> {
            for (Object b : (Object[]) Emulator.get(screen, "bullets")) {
                if (bool(b, "active") && !bool(b, "dead") && num(b, "kind") == kind) {
                    return b;
                }
            }
            return null;
        });
    }

    /** The x steps of the active shots, if all of them deal this damage at this half size. */
    private Set<Integer> shotSteps(int damage, int size) throws Exception {
        Set<Integer> steps = new TreeSet<>();
        for (Object shot : (Object[]) Emulator.get(screen, "shots")) {
            if (bool(shot, "active")) {
                if (num(shot, "damage") != damage || num(shot, "halfWidth") != size) {
                    return null;
                }
                steps.add(num(shot, "stepX"));
            }
        }
        return steps;
    }

    private int activeShots() throws Exception {
        int n = 0;
        for (Object shot : (Object[]) Emulator.get(screen, "shots")) {
            n += bool(shot, "active") ? 1 : 0;
        }
        return n;
    }

    private int activeBullets() throws Exception {
        int n = 0;
        for (Object b : (Object[]) Emulator.get(screen, "bullets")) {
            n += bool(b, "active") ? 1 : 0;
        }
        return n;
    }

    private int liveUnits() throws Exception {
        int n = 0;
        for (Object u : units()) {
            n += bool(u, "active") && !bool(u, "dead") ? 1 : 0;
        }
        return n;
    }

    private Object image(int slot) throws Exception {
        return ((Object[]) Emulator.get(screen, "spriteImages"))[slot];
    }

    private Object[] units() throws Exception {
        return (Object[]) Emulator.get(screen, "units");
    }

    private Object hero() throws Exception {
        return Emulator.get(screen, "hero");
    }

    private int num(String field) throws Exception {
        return Emulator.getInt(screen, field);
    }

    private int num(String field, int index) throws Exception {
        return ((byte[]) Emulator.get(screen, field))[index];
    }

    private int num(Object target, String field) throws Exception {
        return Emulator.getInt(target, field);
    }

    private boolean bool(String field) throws Exception {
        return (Boolean) Emulator.get(screen, field);
    }

    private boolean bool(Object target, String field) throws Exception {
        return (Boolean) Emulator.get(target, field);
    }

    private static int[] ints(byte[] record) {
        int[] values = new int[record.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = Emulator.readInt(record, 4 * i);
        }
        return values;
    }

    private static void waitFor(Emulator.Condition condition, long millis) throws Exception {
        Emulator.waitFor(condition, millis);
    }
}
