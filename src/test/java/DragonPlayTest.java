/*
 * Plays the Dragon game itself in the emulator and checks its rules by reading and setting the
 * canvas's fields by name. Most tests begin with playing, a new Easy game with the prologue
 * skipped, or with title alone, then set up a case by writing fields: jump moves waveRow and
 * frameCounter so a chosen row of the stage schedule spawns next. Results are read from the player
 * and other units through unit, from the record store through Emulator, and from the emulator's
 * screen pixels through colour. The @After hook stops the emulator, and title restarts or starts
 * it for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The play jobs of Dragon, each played through the running MIDlet in the emulator. */
public class DragonPlayTest {

    /**
     * FIRE has the same code as the centre key. The digit keys are the character codes '1' to '8';
     * STAR is '*'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final int KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY8 = 56, STAR = 42;
    /**
     * Bound given to every Emulator.waitFor call in this class.
     */
    private static final long WAIT = 20000;

    /**
     * The DragonCanvas that title takes from Emulator.screen; every helper reads or writes it by
     * name.
     */
    private Object game;

    @After
    public void stop() {
        Emulator.stop();
    }

    @Test
    public void newGameStoresTheDifficultyShowsThePrologueThenSpawnsTheWavesOfStage1() throws Exception {
        title();
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("inDialog"));
        // DOWN in the difficulty dialog chooses Hard, which stores 1 in byte 2 of record 1.
        Emulator.tap(DOWN);
        Emulator.tap(KEY5);
        Emulator.waitFor(() -> state() == 3 && flag("sceneOpen"), WAIT);
        assertEquals(1, Emulator.record(1)[2]);
        assertEquals(0, i("sceneMode"));
        // The prologue plays sound 3 and stays open past 400 ms until * skips it; play then
        // switches to sound 1 on stage 1 and drops dialoguePages.
        assertEquals(3, i("lastSoundIndex"));
        assertNotNull(get("dialoguePages"));
        Thread.sleep(400);
        assertTrue(flag("sceneOpen"));
        Emulator.tap(STAR);
        Emulator.waitFor(() -> !flag("sceneOpen"), WAIT);
        assertNull(get("dialoguePages"));
        assertEquals(1, i("lastSoundIndex"));
        assertEquals(1, i("stage"));
        // Rows 0 and 1 of EnemyMove1 spawn at frames 15 and 30 of levelTable[0].
        for (int row = 0; row < 2; row++) {
            final int r = row;
            Emulator.waitFor(() -> i("waveRow") > r, WAIT);
            int frame = i("frameCounter");
            // levelTable[0] holds stage 1's spawn frame for each row; the row may appear up to two
            // frames late.
            int[] spawnFrame = (int[]) ((int[][]) get("levelTable"))[0];
            assertTrue(frame >= spawnFrame[r] && frame <= spawnFrame[r] + 2);
            Object enemy = enemyOfRow(r);
            // enemyOfRow finds an enemy by its level, which holds its schedule row; its x is the
            // table's x offset plus 88.
            assertEquals(EnemyMove1.TYPE_MOVE1[r][3], Emulator.getInt(enemy, "type"));
            assertEquals(EnemyMove1.TYPE_MOVE1[r][0] + 88, Emulator.getInt(enemy, "x"));
            // Hard: 3 hit points become 4.
            assertEquals(4, Emulator.getInt(enemy, "hp"));
        }
    }

    @Test
    public void theDragonMovesInsideTheScreenAndAutoFiresOneThreeOrFiveShotsByPower() throws Exception {
        playing();
        Object player = get("player");
        // Power 0, 4 and 8: shot kind power % 3, volleys of 1, 3 and 5 shots (poses 0..4).
        int[][] spreads = {{0, 1}, {4, 3}, {8, 5}};
        for (int[] spread : spreads) {
            // Each spread is {power, shots}. A shot's level is power % 3, and a volley uses poses
            // 0 to n - 1. The condition ORs 1 << pose over all active shots: for power 4, levels
            // are 1 and the poses 0, 1, 2 give 7, which is (1 << 3) - 1.
            Emulator.set(player, "level", spread[0]);
            Emulator.waitFor(() -> {
                int poses = 0;
                for (Object shot : (Object[]) get("playerShots")) {
                    if ((Boolean) Emulator.get(shot, "active")) {
                        if (unit(shot, "level") != spread[0] % 3) {
                            return false;
                        }
                        poses |= 1 << unit(shot, "pose");
                    }
                }
                return poses == (1 << spread[1]) - 1;
            }, WAIT);
        }
        // Each step is 6 px, taken while the dragon is inside x 8..168, y 28..180; a held key
        // leaves it at the edge.
        toEdge(LEFT, "x", 4);
        // From x 88, fourteen 6-pixel steps reach 4 on the left or 172 on the right; the 2 and 8
        // keys steer like UP and DOWN.
        toEdge(KEY6, "x", 172);
        toEdge(KEY2, "y", 28);
        toEdge(DOWN, "y", 184);
        // A single tap inward must leave x and y on the same 6-pixel grid as the edges.
        Emulator.tap(KEY4);
        Emulator.tap(UP);
        assertTrue(unit(player, "x") < 172 && (172 - unit(player, "x")) % 6 == 0);
        assertTrue(unit(player, "y") < 184 && (184 - unit(player, "y")) % 6 == 0);
        // Holding the arrow key or its digit twin brings the dragon back to the edge.
        hold(RIGHT, () -> unit(player, "x") == 172);
        hold(KEY8, () -> unit(player, "y") == 184);
    }

    @Test
    public void theBreathChargesTheGaugeAndItsFlamesKillTheEnemiesInReach() throws Exception {
        playing();
        Object player = get("player");
        // Holding 5 charges: chargeCounter climbs past 8 without the gauge flashing, and the flash
        // comes only at 17.
        Emulator.press(KEY5);
        Emulator.set(player, "x", 28);
        Emulator.waitFor(() -> i("chargeCounter") > 8, WAIT);
        assertFalse(flag("gaugeFlashing"));
        Emulator.waitFor(() -> flag("gaugeFlashing"), WAIT);
        assertEquals(17, i("chargeCounter"));
        // Releasing 5 starts the breath and stops the flash.
        Emulator.release(KEY5);
        Emulator.waitFor(() -> flag("breathActive"), WAIT);
        assertFalse(flag("gaugeFlashing"));
        // Row 0 (type 0, x 28) walks into the flames.
        Emulator.waitFor(() -> i("breathFrame") > 5, WAIT);
        Object enemy = enemyOfRow(0);
        Emulator.waitFor(() -> flag("breathActive") && Emulator.get(enemy, "dying").equals(Boolean.TRUE), WAIT);
        assertTrue(unit(enemy, "hp") <= 0);
        assertTrue(i("killCount") > 0);
        Emulator.waitFor(() -> !flag("breathActive"), WAIT);
        assertEquals(0, i("breathFrame"));
    }

    // Breath frames above 15 fold onto the reach of frames 13..15 by their rest mod 3.
    @Test
    public void theBreathHitsOnEveryFrameAboveFifteenToo() throws Exception {
        playing();
        Object player = get("player");
        Emulator.press(KEY5);
        // The dragon is held at y 135 with 5 down, charging, while jump makes row 60 the next wave
        // at frame 660, bringing on the mid boss.
        Emulator.set(player, "y", 135);
        jump(60, 660);
        // The mid boss (120 hit points) comes down to y 48 and patrols x 48..128; from y 135 the
        // reach boxes of frames 8..50 cover it wherever it is.
        Emulator.waitFor(() -> flag("midBossActive") && unit(boss(), "y") == 48, WAIT);
        Object boss = boss();
        Emulator.release(KEY5);
        Emulator.waitFor(() -> flag("breathActive"), WAIT);
        // Each tick's sweep uses the frame before the paint that follows it advances the frame; from
        // frame 8 on every tick costs the boss 2.
        int lastTick = i("frameCounter");
        int lastHp = unit(boss, "hp");
        int ticks = 0;
        int damage = 0;
        // Samples each new tick until the breath ends. A tick is counted only once breathFrame is
        // 10 or more, since the damage is that of the frame before.
        while (flag("breathActive")) {
            int tick = i("frameCounter");
            if (tick != lastTick) {
                int hp = unit(boss, "hp");
                if (i("breathFrame") >= 10) {
                    damage += lastHp - hp;
                    ticks++;
                }
                lastTick = tick;
                lastHp = hp;
            }
            Thread.sleep(5);
        }
        assertTrue(ticks > 30);
        // Two hit points a tick, with one tick's slack; the boss's 120 hit points outlast the
        // breath.
        assertTrue(damage + " in " + ticks + " ticks", damage >= 2 * ticks - 2);
        assertTrue(unit(boss, "hp") > 0);
    }

    @Test
    public void enemiesFollowTheirScriptAndFireAndAHitMakesTheDragonBlinkUntouchable() throws Exception {
        playing();
        Object player = get("player");
        // Held 5 stops the auto-fire, so the enemy of row 2 (type 3, x 68, spawned at frame 45)
        // lives to fire at the dragon below it.
        Emulator.press(KEY5);
        // Under row 2's spawn column, x 68; jump makes row 2 the next wave at frame 42, three
        // frames before it spawns.
        Emulator.set(player, "x", 68);
        jump(2, 42);
        Emulator.waitFor(() -> i("waveRow") == 3, WAIT);
        Object enemy = enemyOfRow(2);
        // Step 1 of its row: command 2 (down, speed 5 + 1) for 13 ticks, then shot pattern 1.
        int tick;
        int y;
        // Re-reads until frameCounter is unchanged across both reads, so y and the tick belong to
        // the same frame.
        do {
            tick = i("frameCounter");
            y = unit(enemy, "y");
        } while (tick != i("frameCounter"));
        assertEquals(1, unit(enemy, "step"));
        // Projects y back to frame 46 at 6 pixels a tick; -16 or -10 allows the first move to fall
        // one frame either way.
        int y0 = y - 6 * (tick - 46);
        assertTrue(y0 == -16 || y0 == -10);
        assertEquals(68, unit(enemy, "x"));
        // When step 2 begins, exactly one enemy shot is active: straight down (dx 0) from x 68,
        // with power 2.
        Emulator.waitFor(() -> unit(enemy, "step") == 2, WAIT);
        Object shot = null;
        for (Object s : (Object[]) get("shots")) {
            if (Emulator.get(s, "active").equals(Boolean.TRUE)) {
                assertNull(shot);
                shot = s;
            }
        }
        assertNotNull(shot);
        assertEquals(68, unit(shot, "x"));
        assertEquals(0, unit(shot, "dx"));
        assertEquals(2, unit(shot, "power"));
        // The shot and then the enemy's body reach the dragon; only the first costs life.
        Object s = shot;
        Emulator.waitFor(() -> flag("blinking"), WAIT);
        // The shot takes 2 from the dragon's 19 hp; while blinking, the enemy's body costs
        // nothing, and none of it is lost when the blink ends.
        assertEquals(17, unit(player, "hp"));
        assertFalse((Boolean) Emulator.get(s, "active"));
        Emulator.waitFor(() -> unit(enemy, "y") > 185 || !(Boolean) Emulator.get(enemy, "active"), WAIT);
        assertTrue(flag("blinking"));
        assertEquals(17, unit(player, "hp"));
        Emulator.waitFor(() -> !flag("blinking"), WAIT);
        assertEquals(17, unit(player, "hp"));
    }

    @Test
    public void aCarrierDropsItsItemsTheDragonPicksThemUpAndUsesTheScrolls() throws Exception {
        playing();
        Object player = get("player");
        // The dragon stands in the carrier's column with 5 hp, so the pickups' effect on life can
        // be seen.
        Emulator.set(player, "x", 40);
        Emulator.set(player, "hp", 5);
        // Row 48 (type 0, x 40, frame 500) carries three items: egg, flask and red scroll. The
        // waves of frames 502 and 504 are skipped.
        jump(48, 498);
        Emulator.waitFor(() -> i("waveRow") == 49, WAIT);
        set("waveRow", 51);
        Object enemy = enemyOfRow(48);
        Emulator.waitFor(() -> (Boolean) Emulator.get(enemy, "dying"), WAIT);
        Object[] items = (Object[]) get("pickups");
        int dropped = 0;
        // The pickups pool has at least five slots; the carrier fills three of them.
        for (int n = 0; n < 5; n++) {
            if ((Boolean) Emulator.get(items[n], "active")) {
                dropped++;
            }
        }
        assertEquals(3, dropped);
        // The egg (left) and the flask (right) fly apart, so that each is picked up alone.
        Emulator.waitFor(() -> Math.abs(unit(items[0], "x") - unit(items[1], "x")) > 60, WAIT);
        // Moving the dragon onto each active pickup collects it; after each pickup the test waits
        // for the glow to end before the next.
        for (int n = 0; n < 5; n++) {
            Object item = items[n];
            if ((Boolean) Emulator.get(item, "active")) {
                Emulator.set(player, "x", unit(item, "x"));
                Emulator.set(player, "y", unit(item, "y"));
                Emulator.waitFor(() -> !(Boolean) Emulator.get(item, "active"), WAIT);
                // The egg's and the flask's glow each run 15 frames and end.
                Emulator.waitFor(() -> !(Boolean) Emulator.get(player, "pickupGlow"), WAIT);
            }
        }
        Emulator.set(player, "x", 88);
        Emulator.set(player, "y", 172);
        // The three pickups leave level 1, hp 13 (up from 5) and the red scroll, code 3, stored in
        // slot 0.
        assertEquals(1, unit(player, "level"));
        assertEquals(13, unit(player, "hp"));
        int[] slots = (int[]) get("itemSlots");
        assertArrayEquals(new int[] {3, 0, 0, 0, 0}, slots);
        assertEquals(1, i("itemCount"));
        // Two more scrolls stored: yellow and blue.
        slots[1] = 4;
        slots[2] = 5;
        set("itemCount", 3);
        // 1 moves the selection to slot 1; 3 uses the selected scroll. Yellow (4) starts the
        // lightning, and the slots close up to {3, 5} with the selection still 1.
        hold(KEY1, () -> i("selectedItem") == 1);
        hold(KEY3, () -> i("itemCount") == 2);
        assertTrue(flag("lightningActive"));
        Emulator.waitFor(() -> i("cycleCounter") > 3, WAIT);
        assertArrayEquals(new int[] {3, 5, 0, 0, 0}, slots);
        assertEquals(1, i("selectedItem"));
        // Blue (5) starts the shield; with one scroll left, the selection falls to 0.
        hold(KEY3, () -> i("itemCount") == 1);
        assertTrue(flag("shieldActive"));
        Emulator.waitFor(() -> i("shieldTimer") > 3, WAIT);
        assertArrayEquals(new int[] {3, 0, 0, 0, 0}, slots);
        assertEquals(0, i("selectedItem"));
        // The test waits for the lightning to end, then uses red (3), which starts the fire stream
        // and empties the slots.
        Emulator.waitFor(() -> !flag("lightningActive"), WAIT);
        hold(KEY3, () -> i("itemCount") == 0);
        assertTrue(flag("fireStreamActive"));
        Emulator.waitFor(() -> i("fireStreamTick") > 3, WAIT);
        assertArrayEquals(new int[5], slots);
    }

    @Test
    public void theFinalBossIsApproachedTalkedToAndKilledThenTheStageIsClearedAndTallied() throws Exception {
        playing();
        Object player = get("player");
        Emulator.set(player, "x", 40);
        Emulator.set(player, "y", 100);
        // jump makes schedule row 139 the next wave at frame 1525, leading to the approach at
        // 1530.
        jump(139, 1525);
        // Frame 1530: the approach steers the dragon to 88,172 under the boss music.
        Emulator.waitFor(() -> flag("introActive"), WAIT);
        assertNotNull(get("dialoguePages"));
        assertEquals(2, i("lastSoundIndex"));
        Emulator.waitFor(() -> Math.abs(unit(player, "x") - 88) <= 2 && Math.abs(unit(player, "y") - 172) <= 2, WAIT);
        // Frame 1600: the final boss (type 6) and its bar; frame 1629: the dialogue over the field.
        Emulator.waitFor(() -> flag("finalBossActive"), WAIT);
        Object boss = boss();
        assertEquals(6, unit(boss, "type"));
        Thread.sleep(200);
        // The bar area x 31 to 150 by y 19 to 20 holds 120 × 2 = 240 pixels, all in the bar
        // colour: a full bar.
        assertEquals(240, colour(0xFFF000, 31, 151, 19, 21));
        Emulator.waitFor(() -> flag("sceneOpen"), WAIT);
        assertEquals(1, i("sceneMode"));
        Emulator.tap(LEFT_SOFT);
        assertFalse(flag("sceneOpen"));
        assertFalse(flag("introActive"));
        // The dragon's shots finish the boss off.
        Emulator.set(boss, "hp", 3);
        // Clearing plays sound 5 and draws white text over the field.
        Emulator.waitFor(() -> flag("stageCleared"), WAIT);
        assertFalse(flag("finalBossActive"));
        assertEquals(5, i("lastSoundIndex"));
        Thread.sleep(200);
        assertTrue(colour(0xFCFCFC, 0, 176, 100, 130) > 20);
        // Kills, waves spawned, life and score are read before the tally changes them.
        int kills = i("killCount");
        int waves = i("enemiesSpawned");
        int life = unit(player, "hp");
        int score = unit(player, "score");
        set("clearTimer", 150);
        Emulator.waitFor(() -> flag("descending"), WAIT);
        Emulator.waitFor(() -> state() == 4 && i("stageProgress") > 0, WAIT);
        // The left soft key skips the count-up; stageProgress then stands past 10.
        Emulator.tap(LEFT_SOFT);
        assertTrue(i("stageProgress") > 10);
        // rate = kills × 100 / waves, for example 12 kills of 20 waves give 60 and a kill bonus of
        // 6000; the life bonus is (life + 1) × 200, so 19 hp give 4000.
        int rate = kills * 100 / waves;
        assertEquals(rate, i("killRate"));
        assertEquals(rate * 100, i("killBonus"));
        assertEquals((life + 1) * 200, i("hpBonus"));
        assertEquals(score, i("scoreBefore"));
        assertEquals(score + rate * 100 + (life + 1) * 200, unit(player, "score"));
        Thread.sleep(200);
        assertEquals("Next Stage", get("leftCommand"));
        assertEquals("Menu", get("rightCommand"));
    }

    @Test
    public void nextStageStartsStage2Then3WithTheirTablesAndSavesAndUnlocksEach() throws Exception {
        playing();
        Object player = get("player");
        // Power 5, 12 hp, scrolls 3 and 4 and selection 1 must reach each saved slot.
        Emulator.set(player, "level", 5);
        Emulator.set(player, "hp", 12);
        int[] slots = (int[]) get("itemSlots");
        slots[0] = 3;
        slots[1] = 4;
        set("itemCount", 2);
        set("selectedItem", 1);
        for (int stage = 2; stage <= 3; stage++) {
            // The stage is won: its results come up, then "Next Stage".
            Emulator.waitFor(() -> i("enemiesSpawned") > 0, WAIT);
            set("stageCleared", true);
            set("clearTimer", 170);
            Emulator.waitFor(() -> state() == 4 && i("stageProgress") > 0, WAIT);
            assertEquals(stage, i("stage"));
            // Easy saves the next stage into record stage + 2, ten ints in the order power, score,
            // five slots, count, selection, life; byte 0 of record 1 becomes the stage.
            byte[] slot = Emulator.record(stage + 2);
            int[] expected = {5, unit(player, "score"), 3, 4, 0, 0, 0, 2, 1, 12};
            for (int n = 0; n < 10; n++) {
                assertEquals(expected[n], Emulator.readInt(slot, 4 * n));
            }
            assertArrayEquals(new byte[] {(byte) stage, 1, 0, 1}, Emulator.record(1));
            // The first left soft key skips the count-up; the second, now Next Stage, starts play
            // with no scene.
            Emulator.tap(LEFT_SOFT);
            Thread.sleep(200);
            assertEquals("Next Stage", get("leftCommand"));
            Emulator.tap(LEFT_SOFT);
            assertEquals(3, state());
            assertFalse(flag("sceneOpen"));
            // Row 0 of the new stage's table spawns once frame 35 passes.
            jump(0, 35);
            Emulator.waitFor(() -> i("waveRow") > 0, WAIT);
            int[][] table = stage == 2 ? EnemyMove2.TYPE_MOVE2 : EnemyMove3.TYPE_MOVE3;
            Object enemy = enemyOfRow(0);
            assertEquals(table[0][3], unit(enemy, "type"));
            assertEquals(table[0][0] + 88, unit(enemy, "x"));
        }
    }

    @Test
    public void afterStage3TheEpilogueLeadsBackToTheTitleAndTheScoreIsAHighScore() throws Exception {
        playing();
        Object player = get("player");
        Emulator.set(player, "score", 5000);
        Emulator.waitFor(() -> i("enemiesSpawned") > 0, WAIT);
        // Stage 3 is won.
        set("stage", 3);
        set("stageCleared", true);
        set("clearTimer", 170);
        Emulator.waitFor(() -> state() == 4 && i("stageProgress") > 0, WAIT);
        int score = unit(player, "score");
        assertTrue(score > 5000);
        // The score is saved as the first int of record 2 and the first high score before the
        // epilogue.
        assertEquals(score, Emulator.readInt(Emulator.record(2), 0));
        assertEquals(score, ((int[]) get("highScores"))[0]);
        Emulator.tap(LEFT_SOFT);
        Thread.sleep(200);
        assertEquals("Epilogue", get("leftCommand"));
        // The epilogue is sceneMode 2 with sound 4 and stays in state 3 until * skips it; the
        // title then plays sound 0, and the high score remains.
        Emulator.tap(LEFT_SOFT);
        assertEquals(3, state());
        assertTrue(flag("sceneOpen"));
        assertEquals(2, i("sceneMode"));
        assertEquals(4, i("lastSoundIndex"));
        assertNotNull(get("dialoguePages"));
        Thread.sleep(800);
        assertEquals(3, state());
        Emulator.tap(STAR);
        Emulator.waitFor(() -> state() == 2, WAIT);
        assertEquals(0, i("lastSoundIndex"));
        assertFalse(flag("sceneOpen"));
        assertEquals(score, ((int[]) get("highScores"))[0]);
    }

    // A spread that finds fewer free slots than shots fires into those it finds.
    @Test
    public void aSpreadFiresOnlyIntoTheFreeShotSlots() throws Exception {
        playing();
        // Power 8 asks for five-shot volleys, while the first 22 shot slots are parked active,
        // still, at 170, 200.
        Emulator.set(get("player"), "level", 8);
        Object[] shots = (Object[]) get("playerShots");
        for (int n = 0; n < 22; n++) {
            Emulator.set(shots[n], "x", 170);
            Emulator.set(shots[n], "y", 200);
            Emulator.set(shots[n], "velX", 0);
            Emulator.set(shots[n], "velY", 0);
            Emulator.set(shots[n], "active", true);
        }
        // Slot 24 fills; frameCounter moving on by more than 3 shows the loop keeps running while
        // slots are short, and slot 25 stays unused.
        Emulator.waitFor(() -> (Boolean) Emulator.get(shots[24], "active"), WAIT);
        int tick = i("frameCounter");
        Thread.sleep(500);
        assertTrue(i("frameCounter") > tick + 3);
        assertFalse((Boolean) Emulator.get(shots[25], "active"));
    }

    // Homing shots turn toward the dragon and explode on the shield or on the dragon.
    @Test
    public void homingShotsSteerToTheDragonAndExplodeOnTheShieldOrOnIt() throws Exception {
        playing();
        Object player = get("player");
        // Holding 5 stops the auto-fire, so nothing meets the homing shot before it reaches the
        // dragon at x 120.
        Emulator.press(KEY5);
        Emulator.set(player, "x", 120);
        // Stage 2, row 1: type 11 at x 52 (frame 65) fires a homing shot at the end of its step 1.
        set("stage", 2);
        set("shieldActive", true);
        set("shieldTimer", 0);
        // Two rounds: at life 19 the shield takes the explosion and no hp is lost; with the shield
        // dropped, the second explosion costs 5 (19 to 14) and starts the blink.
        for (int life = 19; life >= 14; life -= 5) {
            jump(1, 60);
            Object shot = homingShot();
            // dx turning positive shows the shot, fired from x 52, steering toward x 120; it
            // explodes within 24 pixels of 120, 172.
            Emulator.waitFor(() -> unit(shot, "dx") > 0, WAIT);
            Emulator.waitFor(() -> (Boolean) Emulator.get(shot, "dying"), WAIT);
            assertTrue(Math.abs(unit(shot, "x") - 120) < 24 && Math.abs(unit(shot, "y") - 172) < 24);
            assertEquals(life, unit(player, "hp"));
            assertEquals(life != 19, flag("blinking"));
            // The shield is dropped for the second shot.
            set("shieldTimer", 100);
            Emulator.waitFor(() -> !flag("shieldActive"), WAIT);
        }
    }

    // The mid boss: its bar, the chain of the stage 1 boss, the loop of waves and the jump at its death.
    @Test
    public void theMidBossHoldsTheWavesSwingsItsChainAndItsDeathMovesTheClockOn() throws Exception {
        playing();
        Object player = get("player");
        Emulator.set(player, "x", 110);
        Emulator.set(player, "y", 150);
        // jump makes row 60 the next wave at frame 665; the mid boss is type 5 and brings sound 2.
        jump(60, 665);
        Emulator.waitFor(() -> flag("midBossActive"), WAIT);
        Object boss = boss();
        assertEquals(5, unit(boss, "type"));
        assertEquals(2, i("lastSoundIndex"));
        Thread.sleep(200);
        // The bar is nearly full, more than 200 of its 240 pixels.
        assertTrue(colour(0xFFF000, 31, 151, 19, 21) > 200);
        Emulator.waitFor(() -> flag("chainActive"), WAIT);
        // One chain hit costs 4 hp (19 to 15) while the chain still swings.
        Emulator.waitFor(() -> unit(player, "hp") < 19, WAIT);
        assertEquals(15, unit(player, "hp"));
        assertTrue(flag("chainActive"));
        Emulator.waitFor(() -> !flag("chainActive"), WAIT);
        // The waves loop from frame 934 back to 671 while the mid boss lives.
        set("frameCounter", 930);
        // Frame 930 runs past the loop end and back below 900, with waveRow reset to 61.
        Emulator.waitFor(() -> i("frameCounter") < 900, WAIT);
        assertEquals(61, i("waveRow"));
        // Killing the boss ends the loop: waveRow jumps to 80, frameCounter moves into 875 to 949,
        // and sound 1 returns.
        Emulator.set(boss, "hp", 3);
        Emulator.waitFor(() -> !flag("midBossActive"), WAIT);
        assertTrue((Boolean) Emulator.get(boss, "dying"));
        assertEquals(80, i("waveRow"));
        assertTrue(i("frameCounter") >= 875 && i("frameCounter") < 950);
        assertEquals(1, i("lastSoundIndex"));
    }

    // Hard: the save slot of Hard and the unlock counter in byte 3 of record 1.
    @Test
    public void aHardStageClearSavesInTheHardSlotAndUnlocksByte3() throws Exception {
        title();
        Emulator.tap(RIGHT_SOFT);
        // 8 then fire chooses Hard; the left soft key skips the prologue.
        Emulator.tap(KEY8);
        Emulator.tap(FIRE);
        Emulator.waitFor(() -> state() == 3 && flag("sceneOpen"), WAIT);
        Emulator.tap(LEFT_SOFT);
        Emulator.waitFor(() -> !flag("sceneOpen") && i("enemiesSpawned") > 0, WAIT);
        Emulator.set(get("player"), "level", 2);
        set("stageCleared", true);
        set("clearTimer", 170);
        Emulator.waitFor(() -> state() == 4 && i("stageProgress") > 0, WAIT);
        // After a Hard stage 1 clear, record 1 reads {1, 1, 1, 2}: byte 0 stays 1, byte 2 is Hard,
        // and byte 3 unlocks Hard stage 2.
        assertArrayEquals(new byte[] {1, 1, 1, 2}, Emulator.record(1));
        // Power 2 goes into record 7, the Hard slot, while record 4, the Easy stage 2 slot, keeps
        // 0.
        assertEquals(2, Emulator.readInt(Emulator.record(7), 0));
        assertEquals(0, Emulator.readInt(Emulator.record(4), 0));
    }

    @Test
    public void lifeBelowZeroEndsTheGameWithItsScoreInTheHighScores() throws Exception {
        playing();
        Object player = get("player");
        Emulator.press(KEY5);
        // Same setup as the enemy-script test, with 1 hp, so the 2-power shot takes the dragon
        // below zero.
        Emulator.set(player, "x", 68);
        Emulator.set(player, "hp", 1);
        Emulator.set(player, "score", 4321);
        jump(2, 42);
        Emulator.waitFor(() -> (Boolean) Emulator.get(player, "dying"), WAIT);
        Emulator.release(KEY5);
        assertTrue(unit(player, "hp") <= 0);
        // The score goes into record 2 as soon as the dragon is dying; gameOver and the player's
        // removal come later.
        assertEquals(4321, Emulator.readInt(Emulator.record(2), 0));
        assertFalse(flag("gameOver"));
        Emulator.waitFor(() -> flag("gameOver"), WAIT);
        assertFalse((Boolean) Emulator.get(player, "active"));
        Thread.sleep(200);
        assertEquals("Menu", get("rightCommand"));
        assertNull(get("leftCommand"));
        // "GAME OVER" in red over the field, "Menu" in white at the right of the soft-key bar.
        assertTrue(colour(0xFF2000, 0, 176, 100, 130) > 20);
        assertTrue(colour(0xFFFFFF, 88, 176, 191, 208) > 10);
        assertEquals(0, colour(0xFFFFFF, 0, 88, 191, 208));
        // Game over's menu opens frozen with its cursor on 1, Restart.
        Emulator.tap(RIGHT_SOFT);
        assertTrue(flag("frozen"));
        assertEquals(1, i("menuCursor"));
    }

    // ---------------------------------------------------------------------------------------

    /** A fresh record store, then the MIDlet on its title. */
    private void title() throws Exception {
        // Checked before any reset: a running Dragon is restarted, otherwise the emulator is
        // started anew.
        boolean running = MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Dragon");
        // The store is reset only when a host exists; on the very first start there is none.
        if (MIDletBridge.getMicroEmulator() != null) {
            Emulator.freshStore(null, null, 0, null);
        }
        if (running) {
            Emulator.restart();
        } else {
            Emulator.start("Dragon", "--resizableDevice", "176", "208");
        }
        game = Emulator.screen();
        assertEquals("DragonCanvas", game.getClass().getName());
        Emulator.waitFor(() -> state() == 2, WAIT);
    }

    /** New game on Easy from the title, prologue skipped with the left soft key. */
    private void playing() throws Exception {
        title();
        Emulator.tap(RIGHT_SOFT);
        // FIRE chooses Easy, the dialog's first choice, and the left soft key skips the prologue.
        Emulator.tap(FIRE);
        Emulator.waitFor(() -> state() == 3 && flag("sceneOpen"), WAIT);
        Emulator.tap(LEFT_SOFT);
        Emulator.waitFor(() -> !flag("sceneOpen") && i("frameCounter") > 1, WAIT);
    }

    /** Holds a key until the condition holds, then releases it. */
    private void hold(int key, Emulator.Condition until) throws Exception {
        // The release is in finally, so a failed wait never leaves the key held for the next test.
        Emulator.press(key);
        try {
            Emulator.waitFor(until, WAIT);
        } finally {
            Emulator.release(key);
        }
    }

    /** Holds a direction key until the dragon reaches the edge, and a while longer. */
    private void toEdge(int key, String axis, int edge) throws Exception {
        Object player = get("player");
        Emulator.press(key);
        try {
            Emulator.waitFor(() -> unit(player, axis) == edge, WAIT);
            // The extra 250 ms confirms that the position stays at the edge while the key is still
            // held.
            Thread.sleep(250);
            assertEquals(edge, unit(player, axis));
        } finally {
            Emulator.release(key);
        }
    }

    /** Moves the stage clock: the next wave is the schedule row given, the frame is the one given. */
    private void jump(int row, int frame) throws Exception {
        set("waveRow", row);
        set("frameCounter", frame);
    }

    private Object boss() throws Exception {
        // bossIndex is the boss's slot in the enemies array.
        return ((Object[]) get("enemies"))[i("bossIndex")];
    }

    /** Waits for a homing shot (kind 4) to be fired and returns it. */
    private Object homingShot() throws Exception {
        // This waitFor returns the first non-null result of its check; the check returns null
        // until an active shot that is not dying has level 4.
        return Emulator.waitFor(() -> {
            for (Object shot : (Object[]) get("shots")) {
                if ((Boolean) Emulator.get(shot, "active") && !(Boolean) Emulator.get(shot, "dying") && unit(shot, "level") == 4) {
                    return shot;
                }
            }
            return null;
        });
    }

    private Object enemyOfRow(int row) throws Exception {
        for (Object enemy : (Object[]) get("enemies")) {
            // Enemy slots may be null; an enemy's level is its schedule row.
            if (enemy != null && Emulator.get(enemy, "active").equals(Boolean.TRUE) && Emulator.getInt(enemy, "level") == row) {
                return enemy;
            }
        }
        throw new AssertionError("no enemy of row " + row);
    }

    /** How many pixels of the emulator's screen in x0..x1, y0..y1 (ends excluded) have the colour rgb. */
    private static int colour(int rgb, int x0, int x1, int y0, int y1) throws Exception {
        // Reaches the emulator's display image through the private emulatorContext field of the
        // running MicroEmulator.
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage)
                ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Alpha is masked off, so only the RGB value is compared.
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    private int state() throws Exception {
        return i("screenState");
    }

    private Object get(String name) throws Exception {
        return Emulator.get(game, name);
    }

    private int i(String name) throws Exception {
        return Emulator.getInt(game, name);
    }

    private boolean flag(String name) throws Exception {
        return (Boolean) Emulator.get(game, name);
    }

    private void set(String name, Object value) throws Exception {
        Emulator.set(game, name, value);
    }

    private static int unit(Object unit, String name) throws Exception {
        return Emulator.getInt(unit, name);
    }
}
