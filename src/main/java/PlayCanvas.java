/*
 * Keeps the game's shared state in public fields and creates enemy units from a byte table.
 * loadTable fills a preallocated table from a resource, and spawnNext reads row spawnIndex of the
 * static tableData, claims the first free slot among the first 24 units and calls initUnit.
 * initUnit places the actor with Actor.spawnAt and sets its size, stride, damage, item, score and
 * speed. The fields unitIndex and spawnIndex carry the slot and the row between these two methods,
 * so initUnit is only correct right after spawnNext has set unitIndex. tableData, units and
 * settings must be set before the first spawn, and hero too for the types that read hero.kind; the
 * other helpers step the hero toward a point, report whether it shows this frame, classify unit
 * types and compare values.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

public abstract class PlayCanvas extends FullCanvas {

    /**
     * Holds three non-decreasing runs laid end to end, each one ending in 3000.
     */
    public static final short[] spawnTimes = {
        15, 30, 45, 60, 80, 100, 120, 130, 170, 170, 180, 210, 220, 230, 250, 260,
        260, 280, 290, 292, 294, 320, 322, 324, 340, 340, 340, 340, 350, 352,
        354, 380, 382, 384, 400, 400, 400, 400, 410, 412, 414, 440, 442, 444,
        470, 472, 474, 500, 502, 504, 530, 540, 550, 560, 570, 580, 585, 610,
        615, 620, 660, 710, 712, 714, 740, 742, 744, 744, 790, 800, 805, 806,
        840, 850, 855, 865, 870, 885, 900, 915, 950, 950, 950, 950, 950, 985,
        985, 985, 985, 985, 1030, 1032, 1034, 1060, 1062, 1064, 1090, 1092, 1094, 1120,
        1122, 1124, 1130, 1130, 1130, 1130, 1130, 1170, 1170, 1170, 1170, 1170, 1170,
        1210, 1210, 1210, 1210, 1210, 1290, 1293, 1293, 1296, 1296, 1299, 1299, 1350,
        1353, 1353, 1356, 1356, 1359, 1359, 1410, 1413, 1413, 1416, 1416, 1419, 1419,
        1585, 1630, 1632, 1634, 1670, 1672, 1674, 1680, 1680, 1680, 1680, 1680, 1730,
        1730, 1730, 1730, 1730, 1760, 1763, 1763, 1766, 1766, 1769, 1769, 1810, 1812,
        1814, 1840, 1842, 1844, 1860, 1863, 1863, 1866, 1866, 1869, 1869, 3000,

        40, 65, 65, 120, 140, 160, 220, 220, 250, 260, 280, 280, 300, 300, 330,
        330, 330, 330, 380, 384, 394, 404, 414, 430, 435, 440, 440, 440, 445,
        450, 455, 460, 460, 460, 480, 480, 510, 515, 520, 525, 530, 535, 540,
        540, 540, 545, 550, 555, 560, 565, 570, 575, 580, 585, 590, 595, 600,
        605, 650, 650, 650, 650, 760, 790, 800, 800, 820, 820, 860, 863, 863,
        866, 866, 940, 940, 970, 970, 990, 990, 1080, 1085, 1090, 1095, 1100, 1105,
        1110, 1115, 1120, 1125, 1130, 1135, 1155, 1155, 1185, 1185, 1200, 1200, 1200, 1220,
        1223, 1223, 1226, 1226, 1240, 1243, 1243, 1246, 1246, 1270, 1275, 1280, 1285, 1290,
        1295, 1300, 1300, 1305, 1310, 1315, 1320, 1325, 1330, 1335, 1340, 1345, 1350, 1355,
        1360, 1365, 1370, 1370, 1370, 1390, 1390, 1400, 1400, 1520, 1520, 1520, 1520, 1680,
        1690, 1730, 1730, 1800, 1805, 1810, 1815, 1820, 1825, 1850, 1853, 1853, 1856, 1856,
        3000,

        40, 40, 40, 40, 60, 65, 65, 70, 90, 90, 90, 140, 145, 170, 170, 175, 175, 180, 180,
        180, 185, 185, 189, 220, 230, 240, 250, 290, 300, 310, 330, 350, 350, 350, 350, 400,
        400, 420, 420, 440, 440, 475, 475, 475, 475, 475, 495, 495, 495, 495, 515, 515, 515,
        515, 515, 600, 600, 620, 620, 780, 810, 810, 850, 850, 850, 850, 880, 880, 900, 900,
        920, 940, 960, 1000, 1003, 1003, 1006, 1006, 1140, 1143, 1143, 1146, 1146, 1150, 1159,
        1170, 1188, 1200, 1225, 1240, 1242, 1259, 1266, 1278, 1280, 1280, 1285, 1285, 1290,
        1290, 1350, 1350, 1370, 1370, 1390, 1390, 1400, 1400, 1400, 1410, 1410, 1420, 1420,
        1420, 1430, 1430, 1450, 1450, 1450, 1480, 1480, 1480, 1530, 1530, 1530, 1550, 1550,
        1570, 1570, 1590, 1590, 1600, 1600, 1600, 1630, 1630, 1650, 1650, 1720, 1720, 1745,
        1745, 1755, 1755, 1795, 1930, 1930, 1960, 1960, 1960, 1990, 1990, 2000, 2005, 2005,
        2010, 2010, 3000
    };
    /**
     * The six arrays from here hold three entries each, lined up by index, and in every start and
     * end pair the start is below the end, as 671 below 934 or 1920 below 2020.
     */
    public final short[] bossLoopEnd = {934, 980, 1050};
    public final short[] bossLoopStart = {671, 710, 800};
    public final short[] bossLoopSpawn = {61, 62, 60};
    public final short[] finalLoopEnd = {1900, 1870, 2020};
    public final short[] finalLoopStart = {1629, 1631, 1920};
    public final short[] finalLoopSpawn = {140, 140, 145};
    public String leftLabel = null;
    public String rightLabel = null;
    public boolean loadRequested = false;
    public boolean newGameRequested = false;
    public boolean titleRequested = false;
    public boolean breathReleased = false;
    public int screenState = 0;
    public int lives = 0;
    public String[] helpLines = null;
    public short heroFrame = 0;
    public short scrollOffset;
    public int[] itemSlots;
    public int pressedKey;
    public boolean dirty = false;
    public short tickCount = 0;
    public short shotTicks = 0;
    public boolean nextItemHeld = false;
    public boolean upHeld = false;
    public boolean useItemHeld = false;
    public boolean leftHeld = false;
    public boolean breathHeld = false;
    public boolean rightHeld = false;
    public boolean downHeld = false;
    public int itemCount = 0;
    public boolean moving = false;
    public short shieldTicks;
    public short fireTicks = 0;
    public boolean streamActive = false;
    public short lightningTicks = 0;
    public boolean lightningActive = false;
    public boolean beamActive = false;
    public int wave;
    public short scrollTick = 0;
    public short clearTicks;
    public short rowIndex = 0;
    public short endingTicks = 0;
    public boolean endingShown = false;
    public boolean steeringHero = false;
    public boolean flyingOff = false;
    public short menuCursor = 1;
    public int stageCursor = 1;
    public boolean pauseMenuOpen;
    public boolean stageListOpen = false;
    public boolean settingsOpen = false;
    public short chargeLevel = 0;
    public short breathTicks;
    public short breathPuff;
    public boolean chargeStarted = false;
    public boolean chargeFull = false;
    public boolean breathActive = false;
    /**
     * Serves as spawnNext's loop counter; it stays on the claimed slot after spawnNext returns,
     * which is how initUnit finds the unit to configure, and it ends at 24 when every slot is
     * busy.
     */
    public short unitIndex;
    public int shotSlots[];
    public int bulletSlots[];
    public short pickupIndex;
    public short drawIndex;
    public short actorIndex;
    /**
     * Selects the tableData row that spawnNext and initUnit read; neither method moves it, so
     * repeated calls with the same value spawn copies of the same row.
     */
    public short spawnIndex = 0;
    public short slotIndex;
    public short costValue;
    public short cellIndex;
    public short flyerIndex;
    public short iconIndex;
    public int shiftIndex;
    public int itemCursor = 0;
    public short stageTick = 0;
    public short cursorTicks;
    public short reloadTicks;
    public short flamePiece;
    public boolean bossAlive;
    public int savedState = 0;
    public boolean powerUpGlow = false;
    public boolean dying = false;
    public boolean shielded = false;
    public boolean gameOverShown = false;
    /**
     * initUnit reads hero.kind only for types 20 to 24 and 51, so hero may still be null while
     * only other types spawn.
     */
    public Actor hero = null;
    /**
     * spawnNext indexes entries 0 to 23, so the array needs at least 24 actors, none of them null.
     */
    public Actor[] units = null;
    public Actor[] shots = null;
    public Actor[] bullets = null;
    public Actor[] pickups = null;
    public short loadingDone = 0;
    public short segmentIndex;
    public boolean finished = false;
    public short frameCounter = 0;
    public boolean invincible = false;
    public boolean alive = true;
    public short volleySize;
    public short volleyIndex;
    public short signX;
    public short signY;
    public short beamTicks;
    public short beamPuff;
    public int spawnTotal;
    public int killCount;
    public int killRate;
    public int killBonus;
    public int hpBonus;
    public int scoreBefore;
    /**
     * Types 5, 15 and 26 set hasBoss and types 6, 18 and 27 set hasFinalBoss when they spawn.
     */
    public boolean hasBoss = false;
    public boolean hasFinalBoss = false;
    /**
     * spawnNext sets this to the slot of the latest unit of type 5, 6, 15, 18, 26 or 27, so a
     * later spawn of any of these overwrites it.
     */
    public short bossIndex;
    public int flameX;
    public int flameY;
    public boolean flameActive = false;
    public boolean titleMenuOpen = false;
    public int hitDamage;
    public int chargeBlinkTick;
    public boolean gameCleared = false;
    public short shotCount;
    public boolean scrolled = false;
    public Actor[] sprites = null;
    public short playModeCursor;
    public boolean playModeOpen = false;
    public short loadModeCursor;
    public boolean loadModeOpen = false;
    /**
     * initUnit reads index 2: zero keeps base speeds and any other value multiplies them by 3/2.
     */
    public byte[] settings = new byte[4];
    public short resultStep;
    public short motion;
    public short motionTicks;
    public short motionEvent;
    public short unitType;
    public short lastAnimStep;
    public short jitterIndex;
    /**
     * Each magnitude (4, 12, 19, 27 and 35) appears once with each sign, so the ten entries sum to
     * zero; spawning type 26 resets jitterIndex to 0.
     */
    public final short[] jitterTable = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    public static final short[] bonusTable = {14, 13, 13};
    /**
     * Static, so every canvas shares it. spawnNext and initUnit read columns 0, 1, 3 and 4 of row
     * spawnIndex.
     */
    public static byte[][] tableData = null;
    public static final short[] moveRows = {176, 155, 157};

    /**
     * Fills the first inactive slot among the first 24 units, using the type in tableData column 3
     * for the current spawnIndex. At most one unit spawns per call, and none when all 24 are active.
     * units needs at least 24 entries and tableData must be loaded first.
     */
    public void spawnNext() {
        // The counter is the field unitIndex rather than a local, so the chosen slot carries over
        // into initUnit and into bossIndex below.
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // Only the active flag marks a slot as taken; resetState clears it, so a reset slot is
            // reused even though it still holds its old position.
            if (units[unitIndex].active) continue;
            // type is set before the switch because initUnit reads it for speed scaling.
            units[unitIndex].type = tableData[spawnIndex][3];
            // A type with no case still ends the scan, and the slot stays inactive with only type
            // changed, so nothing appears.
            switch (units[unitIndex].type) {
                // initUnit takes halfWidth, halfHeight, stride, speed, damage and cost in that
                // order; for type 0 the cost 1500 gives scoreValue 15.
                case 0:
                    initUnit(3, 4, 1, 3, 0, 1500);
                    break;
                case 1:
                    initUnit(4, 5, 1, 3, 0, 1850);
                    break;
                case 2:
                case 7:
                    initUnit(4, 4, 1, 3, 0, 2200);
                    break;
                case 3:
                case 8:
                    initUnit(4, 3, 3, 3, 2, 2430);
                    break;
                case 4:
                    initUnit(4, 2, 3, 3, 3, 2740);
                    break;
                case 5:
                    // Looping is set after initUnit because spawnAt clears it to false, and the
                    // slot is recorded in bossIndex.
                    initUnit(9, 7, 2, 102, 0, 24000);
                    units[unitIndex].looping = true;
                    hasBoss = true;
                    bossIndex = unitIndex;
                    break;
                case 6:
                    initUnit(11, 15, 3, 136, 5, 50000);
                    units[unitIndex].looping = true;
                    hasFinalBoss = true;
                    bossIndex = unitIndex;
                    break;
                case 10:
                    initUnit(4, 14, 3, 3, 0, 2000);
                    break;
                case 11:
                    initUnit(3, 17, 2, 5, 0, 2350);
                    break;
                case 12:
                    initUnit(6, 17, 2, 7, 0, 2700);
                    // spawnAt does not reset frame, so it is cleared here after initUnit.
                    units[unitIndex].frame = 0;
                    break;
                case 13:
                case 14:
                case 25:
                    initUnit(7, 6, 3, 3, 4, 1930);
                    break;
                case 15:
                    initUnit(6, 10, 2, 170, 0, 29000);
                    units[unitIndex].looping = true;
                    bossIndex = unitIndex;
                    hasBoss = true;
                    break;
                case 16:
                    // Types 16 and 17 share size, stride and speed and differ only in cost, giving
                    // scoreValue 50 and 70.
                    initUnit(4, 4, 2, 10000, 0, 5000);
                    units[unitIndex].looping = true;
                    break;
                case 17:
                    initUnit(4, 4, 2, 10000, 0, 7000);
                    units[unitIndex].looping = true;
                    break;
                case 18:
                    initUnit(6, 5, 2, 170, 0, 60000);
                    units[unitIndex].looping = true;
                    bossIndex = unitIndex;
                    hasFinalBoss = true;
                    break;
                case 19:
                    initUnit(5, 5, 2, 10000, 0, 20000);
                    units[unitIndex].looping = true;
                    // spawnAt leaves energy as the slot last held it, so type 19 zeroes it here
                    // while other types keep the previous occupant's value.
                    units[unitIndex].energy = 0;
                    break;
                case 20:
                    initUnit(4, 4, 0, 4, 0, 3000);
                    break;
                case 21:
                    initUnit(6, 6, 2, 8, 0, 3350);
                    break;
                case 22:
                    initUnit(6, 6, 2, 10, 0, 3700);
                    break;
                case 23:
                case 51:
                    initUnit(7, 4, 3, 4, 6, 3930);
                    units[unitIndex].frame = 0;
                    break;
                case 24:
                    initUnit(6, 6, 3, 5, 6, 3240);
                    units[unitIndex].frame = 0;
                    break;
                case 26:
                    initUnit(20, 20, 3, 170, 6, 34000);
                    units[unitIndex].looping = true;
                    bossIndex = unitIndex;
                    jitterIndex = 0;
                    hasBoss = true;
                    break;
                case 27:
                    initUnit(25, 10, 3, 340, 0, 75000);
                    units[unitIndex].looping = true;
                    bossIndex = unitIndex;
                    hasFinalBoss = true;
                    break;
                case 28:
                    initUnit(3, 3, 0, 110, 0, 10000);
                    units[unitIndex].looping = true;
            }
            return;
        }
    }

    /**
     * Returns true exactly for the types to which spawnNext gives a nonzero damage (3, 4, 6, 8,
     * 13, 14, 23 to 26 and 51), false for the other types spawnNext handles, and false for any
     * number in neither list, such as 9.
     */
    public boolean isAirUnit(int rowType) {
        switch (rowType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 7:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 27:
            case 28:
                return false;
            case 3:
            case 4:
            case 6:
            case 8:
            case 13:
            case 14:
            case 23:
            case 24:
            case 25:
            case 26:
            case 51:
                return true;
        }
        return false;
    }

    /**
     * Configures units[unitIndex], so unitIndex must already point at the slot being filled. x is
     * tableData column 0 shifted right by 48, and column 4 gives item.
     */
    public void initUnit(int halfWidth, int halfHeight, int stride, int speed, int damage, int cost) {
        // Table bytes are signed, so stored coordinates run from -128 to 127 and x after the
        // offset from -80 to 175; a stored 10 places the unit at x 58.
        units[unitIndex].spawnAt(tableData[spawnIndex][0] + 48, tableData[spawnIndex][1]);
        units[unitIndex].item = tableData[spawnIndex][4];
        // kind records the table row the unit came from, while type holds that row's column 3.
        units[unitIndex].kind = spawnIndex;
        units[unitIndex].halfWidth = halfWidth;
        units[unitIndex].halfHeight = halfHeight;
        units[unitIndex].stride = stride;
        units[unitIndex].damage = damage;
        // Integer division drops the remainder: cost 1850 gives 18, 1930 gives 19 and 24000 gives
        // 240.
        units[unitIndex].scoreValue = cost / 100;
        // When settings[2] is nonzero, every speed is multiplied by 3/2. Types 20 to 24 and 51 are
        // further scaled by hero.kind: below 3 unchanged, 3 to 5 by 3/2, 6 and up by 2. With both,
        // speed 4 at hero.kind 4 becomes 4*9/4 = 9.
        if (settings[2] == 0) {
            // The same six-type test is repeated in the settings branch below, so any change to
            // the set has to be made in both places.
            if (units[unitIndex].type != 20 && units[unitIndex].type != 21 && units[unitIndex].type != 22 && units[unitIndex].type != 23 && units[unitIndex].type != 51 && units[unitIndex].type != 24) {
                units[unitIndex].speed = speed;
            } else if (hero.kind < 3) {
                units[unitIndex].speed = speed;
            } else if (hero.kind < 6) {
                // Integer arithmetic truncates here: speed 3 becomes 9/2 = 4 and speed 5 becomes
                // 7.
                units[unitIndex].speed = speed * 3 / 2;
            } else {
                // Shifting left by one doubles the speed, so 4 becomes 8.
                units[unitIndex].speed = speed << 1;
            }
        } else if (units[unitIndex].type != 20 && units[unitIndex].type != 21 && units[unitIndex].type != 22 && units[unitIndex].type != 23 && units[unitIndex].type != 51 && units[unitIndex].type != 24) {
            units[unitIndex].speed = speed * 3 / 2;
        } else if (hero.kind < 3) {
            units[unitIndex].speed = speed * 3 / 2;
        } else if (hero.kind < 6) {
            // This is 3/2 from settings times 3/2 from hero.kind, with truncation: speed 6 gives
            // 54/4 = 13.
            units[unitIndex].speed = speed * 9 / 4;
        } else {
            // This is 3/2 from settings times 2 from hero.kind: speed 4 becomes 12.
            units[unitIndex].speed = speed * 3;
        }
    }

    /**
     * Moves the hero 2 units along one axis per call, settling y before x; an axis counts as
     * reached within 1 of the target, so a 2-unit step never carries it past that band. From
     * (10,15) toward (20,14), y is already within 1, so x goes 12, 14, 16, 18, 20 over five calls
     * and later calls change nothing.
     */
    public void moveHeroToward(int tx, int ty) {
        if (hero.posY >= ty + 2) {
            hero.posY -= 2;
        } else if (hero.posY <= ty - 2) {
            hero.posY += 2;
        } else if (hero.posX >= tx + 2) {
            hero.posX -= 2;
        } else if (hero.posX <= tx - 2) {
            hero.posX += 2;
        }
    }

    /**
     * Returns false once the hero has been dead for more than 13 timer ticks. While invincible,
     * the hero is hidden on 2 of every 8 frames (frameCounter % 8 of 0 or 1). A negative
     * frameCounter gives a negative remainder and also returns false.
     */
    public boolean heroVisible() {
        if (hero.dead && hero.timer > 13) return false;
        if (!invincible) return true;
        return frameCounter % 8 >= 2;
    }

    /**
     * Returns the absolute difference of the two arguments, so (3, 10) and (10, 3) both give 7.
     */
    public int distanceBetween(int x, int y) {
        return x >= y ? x - y : y - x;
    }

    /**
     * Reads exactly availableLength bytes into a temporary buffer, then splits them into rows at
     * each byte equal to -101 and copies each row into table from column 0. table must already
     * hold at least rows row arrays, each long enough for its row's bytes.
     */
    public void loadTable(String resource, byte[][] table, short rows, int availableLength) {
        int offset = 0;
        InputStream stream = getClass().getResourceAsStream(resource);
        byte[] buffer = new byte[availableLength];
        try {
            new DataInputStream(stream).readFully(buffer, 0, availableLength);
            stream.close();
        } catch (Exception ex) {
        }
        int length = buffer.length;
        // rows in the resource are separated by the byte -101
        for (int row = 0; row < rows && offset < length; row++) {
            int col = 0;
            while (offset < length) {
                if (buffer[offset] == -101) {
                    offset++;
                    break;
                }
                table[row][col] = buffer[offset++];
                col++;
            }
        }
        buffer = null;
    }
}
