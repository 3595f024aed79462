/*
 * Runs a vertical shooter on a 176 by 208 screen: run() loads images, MIDI players and saved
 * records, then loops on screenState, and each unfrozen play pass reads key latches, moves the
 * player and shots, steps enemies through move-table scripts, spawns waves when frameCounter
 * matches levelTable, applies special attacks and collisions, scrolls, and repaints. Key callbacks
 * only set latches, cursors and request flags, which the loop thread consumes on its next pass.
 * paint() draws by screenState and also advances several animation counters. Options, high scores
 * and six stage slots live in one RecordStore as big-endian ints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen game canvas: it holds the game state and its drawing code, and runs as the
 * Runnable of its own worker thread, which startCanvas creates at most once. run() is the game
 * loop, a state machine on screenState that repaints and sleeps 50 to 150 ms per pass. State 4 is
 * level completion; states not listed fall to the default case and only repaint.
 *
 * The index fields act as shared loop cursors of the collision, damage, scoring and item-drop
 * logic. isImmune and checkEnemyKilled read enemyIndex, so any loop that calls them must use that
 * field as its index. The draw methods also advance animation counters and clear flags, so calling
 * one twice in a frame advances those counters twice.
 */
public class DragonCanvas extends FullCanvas implements Runnable
{
		/**
		 * Row stage-1 lists, in ascending order, the frameCounter values at which waves spawn.
		 * Entry i pairs with row i of that stage's move table, because spawnWave and spawnEnemy
		 * read the move table at the same waveRow. A repeated value spawns several waves on one
		 * frame: stage 1 has 170 at entries 8 and 9. The final 3000 is larger than every other
		 * entry, so waveRow rests on it once the real waves are used up.
		 */
		public final int[][] levelTable = {{15, 30, 45, 60, 80, 100, 120, 130, 170, 170, 180, 210,
                220, 230, 250, 260, 260, 280, 290, 292, 294, 320, 322, 324, 340, 340, 340, 340,
                350, 352, 354, 380, 382, 384, 400, 400, 400, 400, 410, 412, 414, 440, 442, 444,
                470, 472, 474, 500, 502, 504, 530, 540, 550, 560, 570, 580, 585, 610, 615, 620,
                670, 710, 712, 714, 740, 742, 744, 744, 790, 800, 805, 806, 840, 850, 855, 865,
                870, 885, 900, 915, 950, 950, 950, 950, 950, 985, 985, 985, 985, 985, 1030,
                1032, 1034, 1060, 1062, 1064, 1090, 1092, 1094, 1120, 1122, 1124, 1130, 1130,
                1130, 1130, 1130, 1170, 1170, 1170, 1170, 1170, 1170, 1210, 1210, 1210, 1210,
                1210, 1290, 1293, 1293, 1296, 1296, 1299, 1299, 1350, 1353, 1353, 1356, 1356,
                1359, 1359, 1410, 1413, 1413, 1416, 1416, 1419, 1419, 1600, 1630, 1632, 1634,
                1670, 1672, 1674, 1680, 1680, 1680, 1680, 1680, 1730, 1730, 1730, 1730, 1730,
                1760, 1763, 1763, 1766, 1766, 1769, 1769, 1810, 1812, 1814, 1840, 1842, 1844,
                1860, 1863, 1863, 1866, 1866, 1869, 1869, 3000
                },
                {40, 65, 65, 120, 140, 160, 220, 220, 250, 260, 280, 280, 300, 300, 330, 330, 330,
                330, 380, 384, 394, 404, 414, 430, 435, 440, 440, 440, 445, 450, 455, 460, 460,
                460, 480, 480, 510, 515, 520, 525, 530, 535, 540, 540, 540, 545, 550, 555, 560,
                565, 570, 575, 580, 585, 590, 595, 600, 605, 670, 670, 670, 670, 760, 790, 800,
                800, 820, 820, 860, 863, 863, 866, 866, 940, 940, 970, 970, 990, 990, 1080, 1085,
                1090, 1095, 1100, 1105, 1110, 1115, 1120, 1125, 1130, 1135, 1155, 1155, 1185, 1185,
                1200, 1200, 1200, 1220, 1223, 1223, 1226, 1226, 1240, 1243, 1243, 1246, 1246, 1270,
                1275, 1280, 1285, 1290, 1295, 1300, 1300, 1305, 1310, 1315, 1320, 1325, 1330, 1335,
                1340, 1345, 1350, 1355, 1360, 1365, 1370, 1370, 1370, 1390, 1390, 1400, 1400, 1550,
                1550, 1550, 1550, 1680, 1690, 1730, 1730, 1800, 1805, 1810, 1815, 1820, 1825, 1850,
                1853, 1853, 1856, 1856, 3000
                },
                {40, 40, 40, 40, 60, 65, 65, 70, 90, 90, 90, 140, 145, 170, 170, 175, 175, 180, 180,
                180, 185, 185, 189, 220, 230, 240, 250, 290, 300, 310, 330, 350, 350, 350, 350, 400,
                400, 420, 420, 440, 440, 475, 475, 475, 475, 475, 495, 495, 495, 495, 515, 515, 515,
                515, 515, 600, 600, 620, 620, 780, 810, 810, 850, 850, 850, 850, 880, 880, 900, 900,
                920, 940, 960, 1000, 1003, 1003, 1006, 1006, 1140, 1143, 1143, 1146, 1146, 1150, 1159,
                1170, 1188, 1200, 1225, 1240, 1242, 1259, 1266, 1278, 1280, 1280, 1285, 1285, 1290,
                1290, 1350, 1350, 1370, 1370, 1390, 1390, 1400, 1400, 1400, 1410, 1410, 1420, 1420,
                1420, 1430, 1430, 1450, 1450, 1450, 1480, 1480, 1480, 1530, 1530, 1530, 1550, 1550,
                1570, 1570, 1590, 1590, 1600, 1600, 1600, 1630, 1630, 1650, 1650, 1776, 1776, 1801,
                1801, 1818, 1818, 1890, 1930, 1930, 1960, 1960, 1960, 1990, 1990, 2000, 2005, 2005,
                2010, 2010, 3000
                }};
        /**
         * Loop bounds for the mid-boss fight, one per stage. While midBossActive is set,
         * updateScroll rewinds frameCounter to stageLoopStart once it passes stageLoopEnd and sets
         * waveRow to stageLoopRow, so the same waves replay until the boss dies. Each row must
         * point at the first levelTable entry after its start frame: for stage 1,
         * levelTable[0][61] is 710, the first entry above 671.
         */
        public final int[] stageLoopEnd = {934, 980, 1050};
        public final int[] stageLoopStart = {671, 710, 800};
        public final int[] stageLoopRow = {61, 62, 60};
        /**
         * The same rewind data for the final-boss fight. For stage 1, levelTable[0][140] is 1630,
         * the first entry after the start frame 1629, which is also the frame at which run() opens
         * the boss dialogue.
         */
        public final int[] finalLoopEnd = {1900, 1870, 2020};
        public final int[] finalLoopStart = {1629, 1631, 1920};
        public final int[] finalLoopRow = {140, 140,145};


        /**
         * Soft-key labels that drawCommand writes at the bottom corners. updateCommands sets both
         * on every paint, and null leaves that corner blank.
         */
        public String leftCommand = null;
        public String rightCommand = null;
        
        public boolean loadNextRequested = false;
        public boolean fireHeld = false;
        public boolean dragonHit = false;
        /**
         * Set by keyReleased when the breath key goes up and by pauseCanvas. run() clears it on
         * its next unfrozen pass and starts the breath only if the gauge was already full at that
         * moment.
         */
        public boolean fireReleased = false;
        /**
         * Screen selector read by run(), paint(), keyPressed and updateCommands. The code uses 1
         * for the loading screen, 2 for the title with its attract demo, 3 for play, 6 for
         * instructions, 7 for the about image, 8 for high scores and 9 while the canvas is hidden.
         */
        public int screenState = 0; 
        
        /**
         * Screen that the instructions, about and score screens go back to. activateMenuItem
         * stores the current screenState here before switching, so those screens return to the
         * title or to the paused game, whichever opened them.
         */
        public int returnState = 0;
        /**
         * Instruction text, wrapped once at the start of run(); paint shows a window of it
         * beginning at scrollIndex, and handleHelpKey keeps that window inside the array.
         */
        public String[] helpLines = null;
        /**
         * Wrapped lines of the open scene: the story, a boss dialogue or the closing text. Each
         * scene sets it to null when it ends, and paint draws no scene text for a null value.
         */
        public String[] dialoguePages = null;
        /**
         * Stage clock, advanced once per unfrozen play pass. Wave spawning, the boss intro and the
         * boss dialogue all test it for exact values. Code that sets it to -1 relies on the
         * increment later in the same pass to bring it to 0, so the following pass sees frame 0.
         */
        public int frameCounter = 0;
        /**
         * Advanced by drawPlayer every frame, wrapping at 12, and once more by run() on frames
         * where the player moved. dropPickups also reads its parity and its remainder by 3 to pick
         * drop directions, so drops vary with animation timing.
         */
        public int playerAnimTick;
        /**
         * Pixel offset added to every background strip. updateScroll raises it by one per
         * scrolling frame, and run() resets it to 0 each time buildBackground adds a new 48-pixel
         * strip, so the strips never drift more than one strip height.
         */
        public int scrollOffset;
        // item stock: 0 means an empty slot//
        public int[] itemSlots;
        /**
         * Key code of the last press during play or the tally, read by run() to skip scenes or
         * leave the tally. keyReleased and resetStage reset it to 16, and run() stores 100 to mark
         * a press as already used so one press does not act twice.
         */
        public int eventCode;
        /**
         * Set by any key during the tally, so the next result row appears after three ticks
         * instead of eight; run() clears it each time a row is added.
         */
        public boolean tallyKeyPressed = false;
        public int tallyTimer = 0;
        /**
         * Frames since the last normal shot. firePlayerShots fires only when it is above 4 and
         * then sets it to 0, and the fire-stream handover sets -4 for a longer pause.
         */
        public int attackCooldown = 0;
        public boolean bossActive = false;
        /**
         * Held-key latches, set by keyPressed during play and cleared by keyReleased or
         * pauseCanvas. updatePlayerInput reads them once per frame, so a key counts for as long as
         * it is held, not per press.
         */
        public boolean upHeld = false;
        public boolean key3Held = false;
        public boolean leftHeld = false;
        public boolean breathHeld = false;
        public boolean falling = false;
        public boolean downHeld = false;
        /**
         * Number of filled itemSlots. Because filled slots sit at the front, slots 0 to
         * itemCount-1 are the used ones, and the key-1 switch wraps the selection at this count.
         */
        public int itemCount = 0;
        /**
         * True on frames where updatePlayerInput moved the player, or while the player rises after
         * a stage clear. run() then gives playerAnimTick an extra step, which speeds the flapping
         * animation while moving.
         */
        public boolean playerMoving = false;
        /**
         * Frames the shield has lasted. Only drawPlayer advances it, and it also ends the shield
         * at 100, so the shield's length is counted in painted frames.
         */
        public int shieldTimer;
        /**
         * Shared tick of both fire-stream phases: it counts 0 to 50 while fireStreamActive is set
         * and 0 to 24 while fireStreamRising is set. drawStack and drawBase size their columns
         * from it, and the hit tests size their boxes from it.
         */
        public int fireStreamTick = 0;
        public boolean fireStreamActive = false;
        /**
         * Lightning frame count, advanced once per paint by drawLights, which ends the lightning
         * at 36. drawBackground also reads it to blink the background during the strike.
         */
        public int cycleCounter = 0;
        public boolean lightningActive = false;
        /**
         * Set by enemy fire pattern 7 to start the chain attack. updateScroll runs the chain's hit
         * test for stage 1 while midBossActive is set and ends it after chainPhase passes 40;
         * drawChain draws it.
         */
        public boolean chainActive = false;
        /**
         * Current stage, 1 to 3 during play. initUnits and resetPlayer set 0 and every resetStage
         * adds one, so each reset pair starts at stage 1; after the last stage is cleared it
         * becomes 4 for the closing scene.
         */
        public int stage;
    /**
     * Scrolling frames of the current stage. run() builds a new background strip every 48, and
     * paint shows the start banner while it is below 25.
     */
    public int scrollTick = 0;
    /**
     * Frames since stageCleared was set; updateScroll starts raising the player after 150 and
     * opens the tally after 175.
     */
    public int clearTimer;
    /**
     * True while a scene, the story, the boss dialogue or the closing text, covers play. run()
     * then advances the scene chosen by sceneMode instead of the gameplay update.
     */
    public boolean sceneOpen = false;
    /**
     * Set when the boss dialogue is queued. While it holds, run() steers the player toward (88,
     * 172) and blocks input and firing; the dialogue's end clears it.
     */
    public boolean introActive = false;
    /**
     * After a stage clear, run() moves the player up 10 pixels per frame while this is set, with
     * input and firing off.
     */
    public boolean descending = false;
    /**
     * Sub-tick of the boss dialogue; sceneCounter steps when it passes 3, that is, on every fourth
     * tick.
     */
    public int sceneTick = 0;
    /**
     * Tick count of the story and closing scenes. paint scrolls the story lines up by it, and
     * run() ends each scene at a fixed count.
     */
    public int animTimer = 0;
    /**
     * Selected row of the title or pause menu, an index into MENU_ITEMS or MENU_ITEMS2 and into
     * the branches of activateMenuItem. The title menu keeps it in 1 to 7, the pause menu in 0 to
     * 7.
     */
    public int menuCursor = 1;
    /**
     * Selected row of the stage list; row 0 is Menu and row n loads stage n.
     */
    public int stageListCursor = 1;
    public int kills = 0;
    /**
     * Set while the pause or game-over menu is open. run() then skips the gameplay update and only
     * repaints, and keyPressed sends keys to the menu handlers.
     */
    public boolean frozen;
    public boolean stageListOpen = false;
    public boolean optionsOpen = false;
    /**
     * Breath charge, 0 to 17, shown by drawPowerGauge as lit cells. keyReleased and pauseCanvas
     * reset it, as does any special attack starting while the key is held.
     */
    public int chargeCounter = 0;
    /**
     * Set on the first held frame of a charge. Only resetStage clears it, so later charges in the
     * same stage skip that first frame.
     */
    public boolean chargeStarted = false;
    /**
     * True once the charge is full. drawPowerGauge then blinks the gauge, and releasing the key
     * starts the breath.
     */
    public boolean gaugeFlashing = false;
    public boolean breathActive = false;
    /**
     * Breath animation frame, 0 to 50, advanced only by drawHalo. hitEnemiesWithShots folds it the
     * same way, so the damage boxes match the drawn halo.
     */
    public int breathFrame;
    public int haloLevel;
    /**
     * Enemy slot that spawnWave is filling; spawnEnemy writes to enemies[spawnIndex] instead of
     * taking a parameter.
     */
    public int spawnIndex;
    public int[] _f;
    public int[] _k;
    public int k;
    public int j;
    public int l;
    /**
     * Next row of levelTable and of the stage move table. run() advances it past each wave it
     * spawns, and updateScroll and checkEnemyKilled reset it whenever they rewind or skip
     * frameCounter, keeping the two in step.
     */
    public int waveRow = 0;
    public int ii;
    public int jj;
    public int kk;
    public int ll;
    public int ij;
    public int iji;
    public int ik;
    /**
     * Index of the chosen scroll in itemSlots, kept below itemCount by useSelectedItem and moved
     * by the key-1 switch.
     */
    public int selectedItem = 0;
    public int bonusScore = 0;
    public int kl;
    public int lk;
    /**
     * Loop counter shared by drawStack and drawBase.
     */
    public int columnIndex;
    /**
     * Which scene runs while sceneOpen is set: 0 is the scrolling story, 1 the boss dialogue shown
     * over the field, and 2 the closing text after the last stage.
     */
    public int sceneMode = 0;
    /**
     * Set after a stage is loaded from the list, so the stage 1 story does not open on frame 0;
     * run() clears it after that check.
     */
    public boolean skipBriefing = false;
    public int savedState = 0;    // state to restore when app resumes
    /**
     * Both this and player.pickupGlow must be set for drawPlayer to show the power-up glow, images
     * 32 to 34; player.pickupGlow alone shows the energy glow, images 35 to 37.
     */
    public boolean powerUpGlow = false;
    public boolean energyRestored = false;
    /**
     * While set, enemy shots touching the wider 17-pixel shield box are removed without harm, and
     * ground enemies inside it take damage without hurting the player. drawPlayer ends it.
     */
    public boolean shieldActive = false;
    /**
     * Set by drawPlayer when the death animation ends. It hides the player, shows the game-over
     * banner, stops the boss bar and gives the menu Restart instead of Continue.
     */
    public boolean gameOver = false;

        /**
         * Unit pools. initUnits allocates one more entry than each loop uses: 25 player shots, 24
         * enemies, 40 enemy shots, 5 pickups and 30 particles are scanned.
         */
        public Unit   player    = null;
        public Unit[] enemies   = null;
        public Unit[] playerShots   = null;
        public Unit[] shots      = null;
        public Unit[] pickups=null;
        /**
         * Scratch value of the breath and chain hit tests after folding the animation frame onto
         * its last three values.
         */
        public int foldedFrame = 0;
        public int tt;
        /**
         * Set when a final boss dies. Wave spawning stops and updateScroll counts clearTimer
         * toward the tally instead of scrolling.
         */
        public boolean stageCleared = false;
        /**
         * Blink timer after a hit: hurtPlayer restarts it, drawPlayer advances it and clears
         * blinking after 24 frames. While blinking, the player takes no damage from shots, contact
         * or the chain.
         */
        public int blinkCounter = 0;
        public boolean blinking = false; 

        /**
         * chainPhase is the chain attack frame, 0 to 40. playerShotIndex is the loop cursor of
         * updatePlayerShots, and dirX and dirY keep the signs left by calcDirection.
         */
        public int nK, shotCount, playerShotIndex, dirX, dirY, chainPhase;
        /**
         * chainIndex is drawChain's cursor. enemiesSpawned and killCount give the tally's kill
         * rate, and killBonus, hpBonus and scoreBefore hold the tally rows that paint shows in
         * state 4.
         */
        public int chainIndex, pendingHits, enemiesSpawned, killCount, killBonus, hpBonus, scoreBefore;
        
        /**
         * Set by spawnWave when a boss appears. They stop the scroll, turn on the frame rewind in
         * updateScroll and show the boss bar; bossIndex names the boss's enemy slot for the chain
         * attack and the bar.
         */
        public boolean midBossActive = false;
        public boolean finalBossActive = false;
        /**
         * baseX and baseY freeze the player's position when the fire stream hands over to its
         * rising phase, so that phase's hit test and drawing stay at that spot while the player
         * moves.
         */
        public int bossIndex, baseX, baseY;

        /**
         * True only on frames where updateScroll advanced the scroll. Dying enemy shots, particles
         * and explosion sprites then drift down one pixel to move with the ground.
         */
        public boolean scrolling;
        public boolean effectOn = false;
        public int effectX, effectY;
        public boolean warningShown = false;
        public int nF;
        public boolean em;
        public Unit[] particles = null;
        /**
         * Row chosen in the difficulty dialog, 0 for Easy Mode and 1 for Hard Mode, stored into
         * options[2] on confirm.
         */
        public int dialogChoice;
        public boolean dialogOpen = false;

        /**
         * Row chosen in the Load screen's difficulty list, stored into options[2] before the stage
         * list opens.
         */
        public int modeIndex;
        public boolean loadModeOpen = false;
        /**
         * Stored as record 1, with all four bytes written together. First-run defaults are 1, 1, 0, 1.
         * options[1] at 0 mutes playSound. A non-zero options[2] raises enemy hit points in
         * spawnEnemy.
         */
        public byte options[] = new byte[4];
        
        /**
         * Tally step. paint adds one result row every three steps, and the left soft key leaves
         * the tally only once it is above 10.
         */
        public int stageProgress;
        /**
         * Script values of the enemy that updateEnemy is processing; fireShot receives enemyType
         * and argument from here as its type and pattern.
         */
        public short command, duration, argument, enemyType, endStep;
        /**
         * Reset to 0 when enemy type 26 spawns.
         */
        public int dropIndex;
        
        public final short dropOffsets[] = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
        
	    protected static final byte [][] moveTable={{ 1,1,1,0,1,1,1,0,0, 2,2,1,  2,2,1,1,2,2,2,0,2,2,1 ,1,2,2, 2,0,1,1,8},{0,1,1,2,1,0,0,0,1,1,1,0,2,2,2,0,0,2,0,0 ,2,8 },{0,0,0,1,1,2 ,2,2,0,0,0,2,8}};
        /**
         * Seven players loaded from /sound/0.mid to /sound/6.mid. Sounds 0 to 4 repeat and 5 and 6
         * play once; the array is static, so it is shared by every instance.
         */
        public static Player[] SOUNDS = new Player[7];
        /**
         * Index of the sound last started, or -1 when none should resume. stopSound leaves it
         * unchanged, which is why the pause menu can restart it with playSound(currentSound).
         */
        public int currentSound = 0;
        /**
         * Last index asked of playSound, kept even while muted, so turning the sound on during
         * play can restore it.
         */
        public int lastSoundIndex = 0;
            
	    InputStream is=null;
	    
	    private  String exstring ="now ok";
	    /**
	     * Six 176 by 48 strips forming the scrolling background ring. buildBackground paints one
	     * through its Graphics, and drawBackground stacks all six each frame.
	     */
	    private Image[] bufI = new Image[6];
	    private Graphics[] bufG = new Graphics[6];  
	    /**
	     * Fonts for the text screens; fntNormal sets VIEW_HEIGHT and line spacing, and fntBLarge
	     * draws the banners.
	     */
	    protected final Font fntSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    protected final Font fntNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    protected final Font fntLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	    protected final Font fntBLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

   /**
    * The visible area excludes one line of the normal font plus 1 px.
    * This must stay below the declaration of fntNormal, because instance field initializers run in
    * text order. With a 16-pixel font it comes to 191.
    */
   int VIEW_HEIGHT = 208 - fntNormal.getHeight() - 1;
 
        protected Image[] z = new Image[140];
        /**
         * MIDlet that owns this canvas; the Quit row calls its destroyApp and notifyDestroyed.
         */
        private Dragon _app = null;
        /**
         * Worker thread running run(). startCanvas creates it only while it is still null, so the
         * loop never runs twice.
         */
        private Thread thread;
        /**
         * False between pauseCanvas and the next showNotify or startCanvas. Those callbacks
         * restore the saved screen only when it is false, and pauseCanvas acts only when it is
         * true.
         */
        public boolean canvasActive = true;


        /**
         * Number of items dropPickups has placed for the current kill, used to give each item its
         * kind and direction and to stop at two or three.
         */
        int spawnCount;
    /**
     * Store named dragon1, opened and closed around each read or write by loadProgress and
     * saveProgress.
     */
    protected RecordStore recordStore;

        protected int recordId;

    /**
     * Staging copies of the values saveProgress writes into a stage record.
     */
    protected int savedPlayerScore;
    protected int savedStage;
        protected int savedScore;
        protected int savedLife;
        protected int savedBombs;
        protected int savedPower;
        protected int savedExp;
        protected int savedItems;
        protected int savedMode;
    /**
     * Five best scores, highest first, kept in record 2. insertHighScore changes only this copy,
     * and saveProgress(1) writes it back.
     */
    public int[] highScores = new int[5];
     
        /**
         * Title menu rows. drawMenu shows rows 1 to 7 here, so Continue is never offered on the
         * title; row numbers match menuCursor and the branches of activateMenuItem.
         */
        protected static final String[] MENU_ITEMS = {"Continue", "Play", "Load", "Instructions","Score","Settings","About","Quit"};
        /**
         * Pause menu rows; row 0, Continue, is left out while gameOver is set.
         */
        protected static final String[] MENU_ITEMS2 = {"Continue", "Restart", "Load", "Instructions","Score","Settings","About","Quit"};
  
        /**
         * Difficulty choices for the new-game dialog and the Load screen; row 1 stores a non-zero
         * options[2], which raises enemy hit points, score and damage.
         */
        protected static final String[] MENU_CHOICE ={"Easy Mode", "Hard Mode"};
        /**
         * Stage list rows; row n loads stage n, and only rows up to the unlock count in options[0]
         * or options[3] are shown.
         */
        protected static final String[] MENU_LOAD = {"Menu","Stage 1","Stage 2","Stage 3"};
    
        /**
         * Options rows, picked by options[1]; row 1 toggles the sound.
         */
        protected static final String[] MENU_ON = {"Menu","Sound On"};
        protected static final String[] MENU_OFF = {"Menu","Sound Off"};
 

        /**
         * First instruction line shown; handleHelpKey moves it within the wrapped text.
         */
        private int scrollIndex;

        private int sceneCounter = 0;
        /**
         * Buffer that buildBackground wrote last, which drawBackground places at the top of the
         * ring.
         */
        private byte lastBG = 0;

        /**
         * Lightning animation frame, 0 to 2, set by drawLights before it draws.
         */
        private int lightFrame = 0;

        /**
         * DirectGraphics of the current paint call. paint sets it first, and the rotate, flip and
         * mirror helpers draw through it.
         */
        DirectGraphics dg;
        int shakeTimer = 0;
        /**
         * Boss hit points scaled to the 120-pixel bar, recomputed by drawBossBar every frame.
         */
        int bossLife = 0;
        int warningTimer = 0;

        /////////////////////////////////////////////////////
	    public DragonCanvas(Dragon app) {
            _app = app;
            // The six background buffers must exist before the first resetStage, which paints into
            // them, and initUnits must run before run() touches player or any pool.
            for (int i = 0; i < 6; i++) {
                bufI[i] = Image.createImage(176,48);
                bufG[i] = bufI[i].getGraphics();
            }
            initUnits();
        }

        /**
         * Starts a sound after stopping the current one. Sounds 5 and 6 are not restarted while
         * already current, negative indexes are ignored, and when options[1] is 0 the call only
         * stops the old sound and records the index.
         */
        public void playSound(int index) {
            // currentSound keeps its last value after stopSound, so a repeat request for 5 or 6 is
            // dropped even after that sound finished; run() sets currentSound to -1 before
            // playSound(5) so the tally sound still plays.
            if (index == 5 && currentSound == 5) {
                return;
            }
            if (index == 6 && currentSound == 6) {
                return;
            }
            // currentSound is -1 once the sound is switched off during play, so the pause menu's
            // playSound(currentSound) then starts nothing.
            if (index < 0) {
                return; 
            }
            stopSound();
            // Recorded before the mute check, so handleOptionsKey can later resume this sound.
            lastSoundIndex = index;
            if (options[1] == 0)
            {
                return; 
            }
            // A failed start, such as a null entry left by a failed loadSound, is swallowed and
            // leaves currentSound at its old value.
            try {
                SOUNDS[index].start();
                currentSound = index;
            } catch (Exception ex) {
                ;

            }


        }

        public void stopSound() {
            // Nothing to stop once the sound was switched off during play. A null or failing
            // player is absorbed by the catch.
            if (currentSound < 0) {
                return;
            }
            try {
                SOUNDS[currentSound].stop();
            } catch (Exception ex) {
                ;
            }
           

        }

        // Fills the first free enemy slot with the next entry of the current stage's move table.
        public void spawnWave() {
        // The loop index is the field spawnIndex, not a local, because spawnEnemy reads
        // enemies[spawnIndex]. The trailing break means only the first dead slot is handled per
        // call; with all 24 slots alive nothing spawns.
        for (spawnIndex = 0; spawnIndex < 24; spawnIndex++) {
            if (enemies[spawnIndex].active) {
                continue;
            }
            // For a stage outside 1 to 3 the type keeps the slot's previous value.
            switch (stage) {
                case 1:
                    enemies[spawnIndex].type = EnemyMove1.TYPE_MOVE1[waveRow][3];
                    break;
                case 2:
                    enemies[spawnIndex].type = EnemyMove2.TYPE_MOVE2[waveRow][3];
                    break;
                case 3:
                    enemies[spawnIndex].type = EnemyMove3.TYPE_MOVE3[waveRow][3];
                    break;
            }
            // The type fixes the half size, speed, hit points, contact power and score base passed
            // to spawnEnemy. Type 0, for example, gets 6 by 7, speed 1, 3 hit points and 15
            // points. A type without a case leaves the slot inactive.
            switch (enemies[spawnIndex].type) {
                case 0:
                    spawnEnemy(6, 7, 1, 3, 0, 1500);
                    break;

                case 1:
                    spawnEnemy(8, 10, 1, 3, 0, 1850);
                    break;

                case 2:
                case 7:
                    spawnEnemy(8, 9, 1, 3, 0, 2200);
                    break;

                case 3:
                case 8:
                    spawnEnemy(12, 6, 5, 3, 2, 2430);
                    break;

                case 4:
                    spawnEnemy(10, 5, 6, 3, 3, 2740);
                    break;

                // Types 5, 15 and 26 set midBossActive and bossIndex and start sound 2 unless
                // gameOver; type 5 also needs screenState 3. Types 6, 18 and 27 set finalBossActive
                // and bossIndex instead.
                case 5:
                    // spawnEnemy reads spawnIndex, so the boss flags and bossIndex are set after
                    // it on the same slot.
                    spawnEnemy(16, 15, 2, 120, 0, 24000);
                    enemies[spawnIndex].special = true;
                    midBossActive = true;
                    bossIndex = spawnIndex;
                    if (screenState == 3 && !gameOver)
                        playSound(2);
                    break;

                case 6:
                    spawnEnemy(15, 20, 3, 180, 5, 50000);
                    enemies[spawnIndex].special = true;
                    finalBossActive = true;
                    bossIndex = spawnIndex;
                    break;

                case 10:
                    spawnEnemy(5, 17, 6, 3, 0, 2000);
                    break;

                case 11:
                    spawnEnemy(7, 27, 2, 5, 0, 2350);
                    break;

                case 12:
                    spawnEnemy(12, 27, 2, 7, 0, 2700);
                    // spriteIndex 0 makes drawEnemies show both extra sprites of type 12 until its
                    // script changes the sprite.
                    enemies[spawnIndex].spriteIndex = 0;
                    break;

                case 13:
                case 14:
                case 25:
                    spawnEnemy(11, 8, 5, 3, 4, 1930);
                    break;

                case 15:
                    spawnEnemy(7, 45, 2, 240, 0, 29000);
                    enemies[spawnIndex].special = true;
                    bossIndex = spawnIndex;
                    midBossActive = true;
                    if (!gameOver)
                        playSound(2);
                    break;

                case 16:
                    // Types 16, 17 and 19 get 10000 hit points, and isImmune keeps every hit test
                    // away from them.
                    spawnEnemy(7, 7, 2, 10000, 0, 5000);
		    enemies[spawnIndex].special = true;
                    break;

                case 17:
                    spawnEnemy(6, 6, 2, 10000, 0, 7000);
                    enemies[spawnIndex].special = true;
                    break;

                case 18:
                    spawnEnemy(8, 75, 2, 240, 0, 60000);
                    enemies[spawnIndex].special = true;
                    bossIndex = spawnIndex;
                    finalBossActive = true;
                    break;

                case 19:
                    spawnEnemy(8, 8, 2, 10000, 0, 20000);
                    enemies[spawnIndex].special = true;
                    // link starts at 0; fire pattern 13 steps it through the sweep, and drawFlip2
                    // draws the sprite for that step.
                    enemies[spawnIndex].link = 0;
                    break;

                case 20:
                    spawnEnemy(5, 5, 0, 4, 0, 3000);
                    break;

                case 21:
                    spawnEnemy(8, 9, 2, 8, 0, 3350);
                    break;

                case 22:
                    spawnEnemy(8, 9, 2, 10, 0, 3700);
                    break;

                case 23:
                case 51:
                    spawnEnemy(10, 5, 5, 4, 6, 3930);
                    enemies[spawnIndex].spriteIndex = 0;
                    break;

                case 24:
                    spawnEnemy(8, 8, 5, 5, 6, 3240);
                    enemies[spawnIndex].spriteIndex = 0;
                    break;

                case 26:
                    spawnEnemy(23, 31, 3, 300, 6, 34000);
                    enemies[spawnIndex].special = true;
                    bossIndex = spawnIndex;
                    dropIndex = 0;
                    midBossActive = true;
                    if (!gameOver)
                        playSound(2);
                    break;

                case 27:
                    spawnEnemy(30, 30, 3, 720, 0, 75000);
                    enemies[spawnIndex].special = true;
                    bossIndex = spawnIndex;
                    finalBossActive = true;
                    break;

                case 28:
                    // Type 28 is special, but checkEnemyKilled leaves it out of the boss sweep, so
                    // killing it does not clear the screen.
                    spawnEnemy(6, 6, 0, 110, 0, 10000);
                    enemies[spawnIndex].special = true;
                    break;

                default:
                    break;
            }
            break;
        }
    }

    /**
     * Groups types for spawnEnemy's hit-point scaling. Categories 2 and 3 hold the boss types,
     * which keep their base or hard-mode value at every player level; any unlisted type returns 0.
     */
    public int getEnemyCategory(int type) {
        switch (type) {
            case 10:
            case 11:
            case 14:
            case 0:
            case 13:
            case 12:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 51:
                return 1;
            case 5:
            case 6:
                return 2;
            case 3:
            case 8:
            case 1:
            case 2:
            case 4:
            case 7:
                return 0;
            case 15:
            case 18:
            case 26:
            case 27:
                return 3;
        }
        return 0;
    }

    /**
     * True for the types drawn in the second pass of drawEnemies, over the others, and for the
     * only types that checkPlayerCollisions lets touch the player. Any unlisted type is false.
     */
    public boolean isGroundType(int type) {
        switch (type) {
            case 3:
            case 8:
            case 14:
            case 23:
            case 24:
            case 4:
            case 6:
            case 13:
            case 25:
            case 26:
            case 51:
                return true;
            case 1:
            case 2:
            case 7:
            case 0:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 27:
            case 5:
            case 15:
            case 28:
            default:
                return false;
        }
    }

    /**
     * Reads the fields spawnIndex (slot) and waveRow (move-table row) rather than parameters, so
     * both must be set before calling. x is the table's column 0 plus 88. Score is scoreBase / 100,
     * e.g. 1500 gives 15 and 24000 gives 240.
     */
    public void spawnEnemy(int halfWidth, int halfHeight, int speed, int hp, int power, int scoreBase) {
        switch (stage) {
            case 1:
                enemies[spawnIndex].createE(EnemyMove1.TYPE_MOVE1[waveRow][0] + 88, EnemyMove1.TYPE_MOVE1[waveRow][1]);
                enemies[spawnIndex].itemType = EnemyMove1.TYPE_MOVE1[waveRow][4];
                break;
            case 2:
                enemies[spawnIndex].createE(EnemyMove2.TYPE_MOVE2[waveRow][0] + 88, EnemyMove2.TYPE_MOVE2[waveRow][1]);
                enemies[spawnIndex].itemType = EnemyMove2.TYPE_MOVE2[waveRow][4];
                break;
            case 3:
                enemies[spawnIndex].createE(EnemyMove3.TYPE_MOVE3[waveRow][0] + 88, EnemyMove3.TYPE_MOVE3[waveRow][1]);
                enemies[spawnIndex].itemType = EnemyMove3.TYPE_MOVE3[waveRow][4];
                break;

        }
        // level keeps the move-table row, which updateEnemy reads every frame to find this enemy's
        // script.
        enemies[spawnIndex].level = waveRow;
        enemies[spawnIndex].halfWidth = halfWidth;
        enemies[spawnIndex].halfHeight = halfHeight;
        enemies[spawnIndex].speed = speed;
        enemies[spawnIndex].power = power;
        enemies[spawnIndex].score = scoreBase / 100;
        // from stage 3 on, ordinary enemies gain hit points with the player's level
        if (options[2] == 0) {
            if (stage < 3 || getEnemyCategory(enemies[spawnIndex].type) > 1) {
                enemies[spawnIndex].hp = hp;
            } else {
                // For stage 3 and later, a player level of 3 to 5 adds half and 6 or more doubles:
                // hp 4 at level 4 becomes 6.
                if (player.level < 3) {
                    enemies[spawnIndex].hp = hp;
                } else if (player.level < 6) {
                    enemies[spawnIndex].hp = hp * 3 / 2;
                } else {
                    enemies[spawnIndex].hp = hp * 2;
                }
            }
        } else {
            // Hard mode applies 3/2, then 9/4 or 3 in the later stages, all with integer division:
            // hp 3 becomes 4, 6 or 9.
            if (stage < 3 || getEnemyCategory(enemies[spawnIndex].type) > 1) {
                enemies[spawnIndex].hp = hp * 3 / 2;
            } else {
                if (player.level < 3) {
                    enemies[spawnIndex].hp = hp * 3 / 2;
                } else if (player.level < 6) {
                    enemies[spawnIndex].hp = hp * 9 / 4;
                } else {
                    enemies[spawnIndex].hp = hp * 3;
                }
            }
        }
    }

    // Moves the player 3 units toward the target, vertical axis first.
public void steerPlayer(int targetX, int targetY) {

        // Each call moves one axis by 3 and returns, and it stops within 2 pixels of the target.
        // From y 200 toward 172 the player steps 197, 194 and so on to 173 and stays there.
        if (player.y >= targetY + 3) {
            player.y -= 3;
            return;
        }
        if (player.y <= targetY - 3) {
            player.y += 3;
            return;
        }
        if (player.x >= targetX + 3) {
            player.x -= 3;
            return;
        }
        if (player.x <= targetX - 3) {
            player.x += 3;
            return;
        }
    }

    /**
     * Called by drawPlayer before each sprite branch; it only reads state.
     */
    public boolean isBlinkVisible() {
        // The dying check comes first, so it wins over blinking. The player is hidden while dying
        // and frame is above 13.
        if (player.dying && player.frame > 26 / 2)
        {
            return false;
        }
        if (!blinking)
        {
            return true;
        }
        // The player is hidden on two of every eight blink frames.
        if (blinkCounter % 8 < 2)
        {
            return false;
        }
    return true;
    }

    /**
     * Absolute difference, the basis of every box test here: two boxes overlap when the centre gap
     * on each axis is at most the sum of their half sizes.
     */
    public int absDiff(int a, int b) {
        if (a >= b) {
            return a - b;
        } else {
            return b - a;
        }
    }
    public boolean rightHeld = false;
    /**
     * Shown as a percentage during loading; initUnits, resetPlayer and resetStage also use it as
     * their loop counter.
     */
    public int loadProgress;
    // image array
    protected Image[] images = new Image[140];

    /**
     * Fills images by fixed slot numbers that the draw code uses directly. Setting screenState to
     * 1 after the first image lets paint show the logo and the percentage while the rest load. An
     * exception stops loading at that point, and later slots stay null.
     */
    private void loadImages() {
        try {
            loadProgress = 0;
            System.gc();
            sleep(50);

            images[0] = Image.createImage("/image/com2us.png");
            // run() reads state 1 after loading returns and moves on to the title.
            screenState = 1;
            repaint();

            images[50] = Image.createImage("/image/004001.png");
            images[53] = Image.createImage("/image/004201.png");
            images[56] = Image.createImage("/image/004401.png");
            images[71] = Image.createImage("/image/title.png");
            images[139] = Image.createImage("/image/epil.png");

            loadProgress = 8;
            repaint();

            images[73] = Image.createImage("/image/%.png");

            // Slots 1 to 9 are three frames for each group of three player levels, picked by
            // drawPlayer as 1 + 3 * (level / 3).
            images[1] = Image.createImage("/image/000101.png");
            images[2] = Image.createImage("/image/000102.png");
            images[3] = Image.createImage("/image/000103.png");
            images[4] = Image.createImage("/image/000201.png");
            images[5] = Image.createImage("/image/000202.png");
            images[6] = Image.createImage("/image/000203.png");
            images[7] = Image.createImage("/image/000301.png");
            images[8] = Image.createImage("/image/000302.png");
            images[9] = Image.createImage("/image/000303.png");

            // Slots 10 to 18, loaded in reverse order within each group, are the player shot
            // sprites that drawFlip reads at 10, 13 and 16 plus 0 to 2.
            images[12] = Image.createImage("/image/001001.png");
            images[11] = Image.createImage("/image/001002.png");
            images[10] = Image.createImage("/image/001003.png");

            images[15] = Image.createImage("/image/001101.png");
            images[14] = Image.createImage("/image/001102.png");
            images[13] = Image.createImage("/image/001103.png");

            loadProgress = 15;
            repaint();

            images[18] = Image.createImage("/image/001201.png");
            images[17] = Image.createImage("/image/001202.png");
            images[16] = Image.createImage("/image/001203.png");

            // 19 to 22 are the halo sprites picked by haloSprite; 23 and 24 are the fire-stream
            // column parts, 25 to 30 the lightning frames and 31 the shield.
            images[19] = Image.createImage("/image/001301.png");
            images[20] = Image.createImage("/image/001302.png");
            images[21] = Image.createImage("/image/001303.png");
            images[22] = Image.createImage("/image/001304.png");

            images[23] = Image.createImage("/image/001601.png");

            images[24] = Image.createImage("/image/001701.png");

            images[25] = Image.createImage("/image/001801.png");
            images[26] = Image.createImage("/image/001802.png");
            images[27] = Image.createImage("/image/001803.png");
            images[28] = Image.createImage("/image/001804.png");
            images[29] = Image.createImage("/image/001805.png");
            images[30] = Image.createImage("/image/001806.png");

            images[31] = Image.createImage("/image/001901.png");

            loadProgress = 22;
            repaint();

            // 32 to 34 and 35 to 37 are the two pickup glows; 38 to 40 are the small explosion and
            // 41 to 44 the large burst.
            images[32] = Image.createImage("/image/002001.png");
            images[33] = Image.createImage("/image/002002.png");
            images[34] = Image.createImage("/image/002003.png");

            images[35] = Image.createImage("/image/002101.png");
            images[36] = Image.createImage("/image/002102.png");
            images[37] = Image.createImage("/image/002103.png");

            images[38] = Image.createImage("/image/002201.png");
            images[39] = Image.createImage("/image/002202.png");
            images[40] = Image.createImage("/image/002203.png");

            images[41] = Image.createImage("/image/002301.png");
            images[42] = Image.createImage("/image/002302.png");
            images[43] = Image.createImage("/image/002303.png");
            images[44] = Image.createImage("/image/002304.png");

            // 45 to 49 are the pickup kinds, drawn as 45 + itemType - 1; drawItemSlots reads the
            // same images as 47 + kind - 3.
            images[45] = Image.createImage("/image/003001.png");
            images[46] = Image.createImage("/image/003101.png");
            images[47] = Image.createImage("/image/003201.png");
            images[48] = Image.createImage("/image/003301.png");

            loadProgress = 30;
            repaint();

            images[49] = Image.createImage("/image/003401.png");

            // HUD parts: 51 and 52 frame the player bar, 54 and 55 are the gauge cells, 57 and 58
            // frame the boss bar, 59 is the item cursor and 60 the digit strip.
            images[51] = Image.createImage("/image/004101.png");
            images[52] = Image.createImage("/image/004102.png");
            images[54] = Image.createImage("/image/004301.png");
            images[55] = Image.createImage("/image/004302.png");

            loadProgress = 35;
            repaint();

            images[57] = Image.createImage("/image/004501.png");
            images[58] = Image.createImage("/image/004502.png");
            images[59] = Image.createImage("/image/004601.png");
            images[60] = Image.createImage("/image/005001.png");

            // 61 to 64 are the hit overlay shown on enemies and 65 to 68 the one shown on the
            // player, two frames each.
            images[61] = Image.createImage("/image/006001.png");
            images[62] = Image.createImage("/image/006002.png");
            images[63] = Image.createImage("/image/006003.png");
            images[64] = Image.createImage("/image/006004.png");
            images[65] = Image.createImage("/image/007001.png");
            images[66] = Image.createImage("/image/007002.png");
            images[67] = Image.createImage("/image/007003.png");
            images[68] = Image.createImage("/image/007004.png");

            loadProgress = 40;
            repaint();

            // 75 to 83 are enemy shot sprites; 78 to 81 are also the chain segments that drawChain
            // picks through levelSprite.
            images[75] = Image.createImage("/image/011001.png");
            images[76] = Image.createImage("/image/011201.png");
            images[77] = Image.createImage("/image/011701.png");
            images[78] = Image.createImage("/image/011801.png");
            images[79] = Image.createImage("/image/011802.png");
            images[80] = Image.createImage("/image/011803.png");
            images[81] = Image.createImage("/image/011804.png");
            images[82] = Image.createImage("/image/012101.png");
            images[83] = Image.createImage("/image/012102.png");

            loadProgress = 45;
            repaint();

            // 84 to 86 are the three base sprites that drawRotation12 turns into twelve headings.
            images[84] = Image.createImage("/image/022201.png");
            images[85] = Image.createImage("/image/022202.png");
            images[86] = Image.createImage("/image/022203.png");

            images[138] = Image.createImage("/image/about.png");
            images[74] = Image.createImage("/image/copyright.png");

            images[69] = Image.createImage("/image/feanon.png");

            loadProgress = 50;
            repaint();

            images[70] = Image.createImage("/image/girl.png");
            images[72] = Image.createImage("/image/window.png");

            // 87, 103 and 120 are the tile sheets of stages 1, 2 and 3, cut into 16-pixel tiles by
            // buildBackground; the slots after each hold that stage's enemy sprites.
            images[87] = Image.createImage("/image/010000.png");

            loadProgress = 55;
            repaint();

            images[88] = Image.createImage("/image/010101.png");
            images[89] = Image.createImage("/image/010102.png");
            images[90] = Image.createImage("/image/010201.png");
            images[91] = Image.createImage("/image/010203.png");
            images[92] = Image.createImage("/image/010301.png");
            images[93] = Image.createImage("/image/010303.png");
            images[94] = Image.createImage("/image/010401.png");
            images[95] = Image.createImage("/image/010402.png");
            images[96] = Image.createImage("/image/010501.png");
            images[97] = Image.createImage("/image/010502.png");

            loadProgress = 61;
            repaint();

            images[98] = Image.createImage("/image/010601.png");
            images[99] = Image.createImage("/image/010603.png");
            images[100] = Image.createImage("/image/010701.png");
            images[101] = Image.createImage("/image/010702.png");
            images[102] = Image.createImage("/image/011101.png");

            loadProgress = 67;
            repaint();

            images[103] = Image.createImage("/image/020000.png");

            loadProgress = 73;
            repaint();

            images[104] = Image.createImage("/image/020101.png");
            images[105] = Image.createImage("/image/020201.png");
            images[106] = Image.createImage("/image/020301.png");
            images[107] = Image.createImage("/image/020401.png");
            images[108] = Image.createImage("/image/020501.png");
            images[109] = Image.createImage("/image/020502.png");
            images[110] = Image.createImage("/image/020509.png");
            images[111] = Image.createImage("/image/020510.png");
            images[112] = Image.createImage("/image/020601.png");
            images[113] = Image.createImage("/image/020701.png");

            loadProgress = 79;
            repaint();

            images[114] = Image.createImage("/image/020801.png");
            images[115] = Image.createImage("/image/020802.png");
            images[116] = Image.createImage("/image/020901.png");
            images[117] = Image.createImage("/image/020902.png");
            images[118] = Image.createImage("/image/020903.png");
            images[119] = Image.createImage("/image/025001.png");

            images[120] = Image.createImage("/image/030000.png");

            loadProgress = 89;
            repaint();

            images[121] = Image.createImage("/image/030101.png");
            images[122] = Image.createImage("/image/030201.png");
            images[123] = Image.createImage("/image/030301.png");
            images[124] = Image.createImage("/image/030401.png");
            images[125] = Image.createImage("/image/030402.png");
            images[126] = Image.createImage("/image/030403.png");
            images[127] = Image.createImage("/image/030501.png");
            images[128] = Image.createImage("/image/030502.png");

            loadProgress = 94;
            repaint();

            images[129] = Image.createImage("/image/030601.png");
            images[130] = Image.createImage("/image/030602.png");
            images[131] = Image.createImage("/image/030701.png");
            images[132] = Image.createImage("/image/030901.png");
            images[133] = Image.createImage("/image/030902.png");
            images[134] = Image.createImage("/image/031001.png");
            images[135] = Image.createImage("/image/031002.png");
            images[136] = Image.createImage("/image/031101.png");
            images[137] = Image.createImage("/image/031102.png");

            loadProgress = 100;
            repaint();
            System.gc();
            sleep(10);
        } catch (Exception e) {
        } finally {
            // Close the input stream if still open
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs when the canvas becomes visible. After a pauseCanvas it restores the saved screen,
     * reopens the title menu and replays the current sound there, or opens the pause menu for play
     * and the tally without sound.
     */
    protected void showNotify() {
        if (!canvasActive) {
            screenState = savedState;
            switch (screenState) {
                case 2:
                    if (!titleMenuOpen) {
                        titleMenuOpen = true;
                        menuCursor = 1;
                    }
                    playSound(currentSound);
                    break;
                case 3:
                case 4:
                    // The pause menu starts on Continue, or on Restart after a game over, because
                    // row 0 is hidden then.
                    if (!frozen) {
                        frozen = true;
                        if (gameOver) {
                            menuCursor = 1;
                            break;
                        }
                        menuCursor = 0;
                    }
                    break;
                // States 6 and 8 only restart sound when returnState is 2.
                case 6:
                case 8:
                    // Resume sound on return
                    if (returnState == 2) {
                        // For the text screens opened from the title, the title music is
                        // restarted.
                        playSound(0);
                    }
                    break;
            }
        }
        canvasActive = true;
    }

    protected void hideNotify() {
        pauseCanvas();
    }

    /**
     * Called at startup and on resume. The constructor leaves canvasActive true, so the first call
     * skips the restore and only starts the thread.
     */
    protected void startCanvas() {
        if (!canvasActive) {
            screenState = savedState;
            switch (screenState) {
                case 2:
                    if (!titleMenuOpen) {
                        titleMenuOpen = true;
                        menuCursor = 1;
                    }
                    break;
                case 3:
                case 4:
                    if (!frozen) {
                        frozen = true;
                        if (gameOver) {
                            menuCursor = 1;
                            break;
                        }
                        menuCursor = 0;
                    }
                    break;
            }
        }
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        canvasActive = true;
    }

    /**
     * The canvasActive guard makes repeat calls do nothing. Without it, a second pause would save
     * state 9 into savedState and the real state would be lost.
     */
    protected void pauseCanvas() {
        if (canvasActive) {
            canvasActive = false;
            upHeld = false;
            leftHeld = false;
            breathHeld = false;
            // Latches are cleared so no key stays held across the pause, and fireReleased is set
            // as if the breath key had been let go.
            fireReleased = true;
            rightHeld = false;
            downHeld = false;
            key1Held = false;
            key3Held = false;
            chargeCounter = 0;
            savedState = screenState;
            // State 9 makes run() sleep without repainting until the canvas is shown again.
            screenState = 9;
            stopSound();
        }
    }

    public void run() {
        screenState = 0;

        // The help text is wrapped to 164 pixels here, with each '&' forcing a line break.
        helpLines = wrapText(fntNormal, "In Dragon Fire 2, you can move your dragon in all four directions (up, down, left, right) while attacking.&There are three kinds of attack - basic, breath and item attack.&1. Basic attack - Your dragon shoots fireballs automatically but you'll need more than that to defeat your enemies.&2. Item attack - With the items obtained as a result of destroying certain objects, you can reinforce your attacks. Items vary from a red circular egg that can fortify the basic attacks up to 9 levels, to three kinds of scroll items that can be used in the most critical situations. The scroll items come in three colors - red, yellow and blue. When used, the red scroll will allow your dragon to spew a stream of fire. The blue scroll will form a shield around your dragon to protect it from attacks for a limited time, while the yellow scroll will summon lightning to destroy your enemies. You can collect up to 5 scrolls, which are selected by pressing 1. Besides these items, there is a blue flask that helps replenish your energy.&3. Breath attack - Press down on the centre of the joystick or number 5 on your keypad. You\u2019ll see the fire gauge charge up on the bottom left of the screen. Wait until it\u2019s fully charged and then release to shoot flames. Should you release the button prior to being fully charged, the flames will not be released. However, you can still move your dragon during the charge-up process.&&[Key Instructions]&1. Use the joystick or 2, 4, 6, 8 to direct your moves.&2. To recharge breath attacks, press down on the joystick or on 5.  To discharge, simply release.&3. Press 1 to select the scroll item you want to use, then press 3 to validate your choice.&4. To skip the dialogue, press the left soft key above the joystick. &5. Press the Right Soft Key to pause the game.&", 164);

        // Loading order: images first, which also moves screenState to 1, then sounds, then
        // loadProgress(1), which creates the store on first run or reads options and high scores.
        loadImages();
        loadSound();
        loadProgress(1);

        loadStage = 1;
        // initUnits left stage at 0, so this first resetStage prepares stage 1 for the attract
        // demo.
        resetStage();

        while (true) {

            switch (screenState) {
                case 1:
                    // The loading screen ends after one pass. Slot 0 is drawn only by that screen
                    // and is released here.
                    screenState = 2;
                    playSound(0);
                    images[0] = null;
                    repaint();
                    sleep(50);
                    continue;
                case 2:
                    // returnToTitle asks for this reset; it runs here on the loop thread rather
                    // than in the key callback.
                    if (resetRequested) {
                        resetPlayer();
                        resetStage();
                        playSound(0);

                        // The menu is closed, the pause cleared and the demo clock restarted at 2
                        // for a fresh attract run.
                        menuCursor = 1;
                        frozen = false;
                        frameCounter = 2;
                        titleMenuOpen = false;
                        sceneOpen = false;
                        resetRequested = false;
                    }
                    // Keeps the player below the 208-pixel screen while the demo runs behind the
                    // title.
                    player.y = 300;
                    if (stageListOpen) {
                        // While the stage list is open the demo stands still and only repaints.
                        repaint();
                        sleep(80);
                        continue;
                    }
                    break;
                // Play falls through to the shared update below.
                case 3:
                    break;
                case 4: // 레벨 완료
                    if (frameCounter == 0) {
                        // 보너스 계산
                        killRate = (killCount * 100) / enemiesSpawned;
                        killBonus = killRate * 100 * stage;
                        hpBonus = (player.hp + 1) * 200 * stage;
                        scoreBefore = player.score;
                        player.score += killBonus + hpBonus;
                        currentSound = -1;
                        playSound(5);
                        if (player.score > 9999999) {
                            player.score = 9999999;
                        }
                        // Preset so the first pass after the bonus ends with tallyTimer at 8. The
                        // next pass's test (>7) then advances stageProgress at once.
                        tallyTimer = 7;
                        // Stages 1 and 2 prepare the next stage at once and save into its slot,
                        // which also unlocks it in the stage list. After stage 1, stage becomes 2
                        // and the easy save goes to slot 3, record 4, the same slot the list loads
                        // for Stage 2.
                        if (stage != 3) {
                            resetStage();
                            if (options[2] == 0) {
                                saveProgress(stage + 1);
                            } else {
                                saveProgress(stage + 4);
                            }
                        } else { // 마지막 스테이지
                            // After the last stage, stage becomes 4 and saved progress goes back
                            // to 1. allStagesCleared routes the next skip into sceneMode 2.
                            dialoguePages = wrapText(fntNormal, "Prepare to battle against these types of new and powerful enemies, and... &these types of enemy bosses in Emberworks Dragon Fire 2, Episode 2.", 156);
                            stage += 1;
                            allStagesCleared = true;
                            insertHighScore();
                            saveProgress(1);
                        }
                    }

                    // With the pause menu open the tally stands still.
                    if (frozen) {
                        repaint();
                        sleep(100);
                        continue;
                    }
                    // The first press only fast-forwards stageProgress to 11. Setting eventCode to
                    // 100 uses up that press, so a second press is needed to leave.
                    if (eventCode == KEY_SOFTKEY1 && stageProgress > 10) {
                        if (allStagesCleared) {
                            eventCode = 100;
                            screenState = 3;
                            sceneOpen = true;
                            sceneMode = 2;
                            playSound(4);
                        } else {
                            // frameCounter goes to -1 here and to 0 at the increment below, so the
                            // new stage starts from its first frame.
                            screenState = 3;
                            frameCounter = -1;
                            playSound(1);
                        }
                    } else if (eventCode == KEY_SOFTKEY1) {
                        stageProgress = 11;
                        eventCode = 100;
                    }

                    // Binds as (tallyKeyPressed && tallyTimer > 2) || tallyTimer > 7. A key press
                    // advances after 3 ticks, otherwise after 8.
                    if (tallyKeyPressed && tallyTimer > 2 || tallyTimer > 7) {
                        stageProgress += 1;
                        tallyKeyPressed = false;
                        tallyTimer = 0;
                    }
                    tallyTimer += 1;
                    frameCounter += 1;
                    repaint();
                    sleep(100);
                    continue;
                // Text screens only repaint; their keys are handled in keyPressed.
                case 6:
                case 7:
                case 8:
                    repaint();
                    sleep(100);
                    continue;
                // Hidden canvas: no repaint until showNotify or startCanvas restores the state.
                case 9:
                    sleep(150);
                    continue;
                default:
                    // Any other state, such as 0 before loading finishes, just repaints.
                    sleep(100);
                    repaint();
                    continue;
            }

            if (!frozen) {
                // A stage picked from the list: resetPlayer sets stage 0 and clears the run,
                // loadProgress reads the saved level, items and hp with a zero score, and
                // resetStage lifts stage to the chosen one. Cursor 2 gives stage 1 here and 2
                // after resetStage.
                if (stageSelected) {
                    resetPlayer();
                    if (options[2] == 0) {
                        // stageListCursor picks the slot. The offset follows the same options[2]
                        // rule as saveProgress.
                        loadProgress(stageListCursor + 1);
                    } else {
                        loadProgress(stageListCursor + 4);
                    }
                    stage = stageListCursor - 1;
                    resetStage();
                    player.y = 172;
                    skipBriefing = true;
                    stageSelected = false;
                    playSound(1);
                }
                // A new game from the difficulty dialog: the story is loaded, the run and stage 1
                // prepared and the story scene opened with its music.
                if (restartRequested) {
                    loadStory();
                    resetPlayer();
                    resetStage();
                    frozen = false;
                    player.y = 172;
                    sceneOpen = true;
                    sceneMode = 0;
                    restartRequested = false;
                    playSound(3);
                }
                // 브레스 버튼을 뗐을 때 충전이 끝나 있으면 발사
                if (fireReleased) {
                    fireReleased = false;
                    // The breath starts only if the gauge was full when the key went up and the
                    // player is not dying; the gauge stops flashing either way.
                    if (gaugeFlashing && !player.dying) {
                        breathActive = true;
                        breathFrame = 0;
                        gaugeBlinkTick = 0;
                    }
                    gaugeFlashing = false;
                }
                // The stage 1 story opens on frame 0 unless a stage was loaded from the list; the
                // increment keeps this from firing on the next pass.
                if (stage == 1 && frameCounter == 0 && screenState != 2) {
                    if (dialoguePages != null && !skipBriefing) {
                        sceneOpen = true;
                        sceneMode = 0;
                    }
                    frameCounter += 1;
                    skipBriefing = false;
                }
                // Per-stage frame at which the boss dialogue (sceneMode 1) starts. The increment
                // keeps it from firing again on the same frame, because the gameplay update does
                // not run while the scene is open.
                if (stage == 1 && frameCounter == 1629 || stage == 2 && frameCounter == 1630 || stage == 3 && frameCounter == 1915) {
                    sceneCounter = 0;
                    sceneOpen = true;
                    sceneMode = 1;
                    sceneTick = 0;
                    frameCounter += 1;
                }
                if (!sceneOpen) {

                    // Every 48 ticks of scrollTick the background is rebuilt. Example: stage 1 at
                    // scrollTick 96 builds 1+15+2*3 = 22.
                    if (scrollTick % 48 == 0 && scrollTick != 0) {
                        scrollOffset = 0;
                        buildBackground(stage + 15 + (scrollTick / 48) * 3);
                    }
                    // Per-stage frame of the boss approach. With no live player the menu opens at
                    // Restart instead; otherwise the boss dialogue is loaded and introActive
                    // steers the player to its start point until the dialogue opens.
                    if (stage == 1 && frameCounter == 1530 || stage == 2 && frameCounter == 1485 || stage == 3 && frameCounter == 1776) {
                        if (!player.active) {
                            frozen = true;
                            menuCursor = 1;
                        } else {
                            switch (stage) {
                                case 1: // 스테이지 1 보스
                                    dialoguePages = wrapText(fntNormal, "Beware for it is Mearcur. Though the first spatial door to the future will occur when we kill him, we must evade his attack or be destroyed ourselves.&How can we destroy him?&&Though he is quick to rejuvenate from any attacks, damages to his chest are harder for him to recover from.&&Then we should concentrate on attacking his chest when it is exposed.&&Feanon, King of Dragons?! You think yourself a worthy opponent of me, the Perpetrator of Darkness?!!&Mearcur...  Prepare to pay for all the evil you have caused.&You dare judge me! Only I, the absolute sovereign can be the judge of all!&&As light swallows darkness, no absolute sovereign of evil can last. The light of good will always prevail.&You pretentious fool. Though I entertained the thought of killing you mercifully, your arrogant words have helped me change my mind. Prepare for a painful death!&Uh-Oh... We better get ready...&&What\u2019s this?!! A Human? Feanon... have you sunk so low as to be a pet for a human?&&Human or dragon, neither matters. Above all, we are friends.&&Friends with a human? Surely you jest. No matter. Human, thank your friend for the pain and suffering you are about to receive.&&We'll see who does the suffering!&Mearcur! Prepare to be sealed in the darkness from whence you came!&", 162);
                                    break;

                                case 2: // 스테이지 2 보스
                                    dialoguePages = wrapText(fntNormal, "Wow...  What a humungous ship!&&That such a huge ship can move so freely means there is a tremendous motor power in it.&Are you for or against us?&&Neither. A quest has brought us here.&Feanon, I can see now that the deck is vulnerable. The ship is also loaded with missiles. We\u2019d better get ourselves out of here quickly.&&Lady Amond, I\u2019ll try to persuade them, but nonetheless, you mustn\u2019t lower your guard. You never know when they\u2019ll start attacking.&&I doubt he\u2019ll accept to comply with us...&Compromise is not in my rules. That\u2019s for cowards. If you don\u2019t obey, then I\u2019ll have to regard you as a threat and treat you accordingly.&&How can that be? Is that why you\u2019re attacking all the empires that disagree with you?&That\u2019s correct. State where you stand.&We don\u2019t want to be your enemy. We only need to go through the spatial door...&&Enough of this gibberish. You stand with the enemy. Attack!!!&", 162);
                                    break;

                                case 3: // 스테이지 3 보스
                                    dialoguePages = wrapText(fntNormal, "Look, they\u2019ve constructed an awesome fortress. Must be their outpost...  All the enemy army must\u2019ve been sent out from here.&&I agree with you, my lady. If we don\u2019t destroy it now, it\u2019ll result in more damage later.&&I\u2019m the captain of the great Cora Empire. I congratulate you for your courage to have made it this far. Luck must have saved your lives but your destiny ends here.&You\u2019re all the same. You only destroy and want to dominate others. If you continue, you\u2019ll only hasten your own destruction.&&Oh, really? I wouldn\u2019t be so sure about that if I were you.&", 162);
                                    break;

                                default:
                                    break;
                            }
                            // The gauge is reset so a charge cannot carry into the dialogue.
                            introActive = true;
                            gaugeFlashing = false;
                            gaugeBlinkTick = 0;
                            playSound(2);
                        }
                    }
                    // Player control for this frame: steering during the boss intro, rising after
                    // a clear, or normal input and firing.
                    if (introActive) {
                        playerMoving = false;
                        chargeCounter = 0;
                        steerPlayer(88, 172);
                    } else if (descending) {
                        playerMoving = true;
                        chargeCounter = 0;
                        player.y = player.y - 10;
                    } else {
                        updatePlayerInput();
                        firePlayerShots();
                    }
                    // Enemies run their scripts and may fire before new waves spawn, and all
                    // movement finishes before the hit tests below, so every test sees this
                    // frame's positions.
                    updatePlayerShots();
                    updateEnemies();

                    // 적 생성(적이 나오는 부분)
                    if (!stageCleared) {
                        // levelTable[stage-1] must be in ascending frame order. The loop spawns
                        // every wave listed for this exact frame, then leaves waveRow on the
                        // next future entry. enemiesSpawned counts these spawns for the bonus.
                        while (levelTable[stage - 1][waveRow] == frameCounter) {
                            enemiesSpawned++;
                            spawnWave();
                            waveRow++;
                        }
                    }
                    updateShots();
                    updatePickups();
                    // The breath damages enemies and shots every frame while drawHalo advances
                    // breathFrame.
                    if (breathActive) {
                        hitEnemiesWithShots();
                    }
                    // The fire stream lasts 51 frames and then hands over to fireStreamRising for 25
                    // more, using the same fireStreamTick. attackCooldown -4 delays the next normal
                    // shot by 9 frames.
                    if (fireStreamActive) {
                        checkFrontCollision();
                        fireStreamTick += 1;
                        if (fireStreamTick > 50) {
                            baseX = player.x;
                            baseY = player.y;
                            fireStreamActive = false;
                            fireStreamRising = true;
                            fireStreamTick = 0;
                            attackCooldown = -4;
                        }
                    }
                    // The rising phase uses baseX and baseY saved at the handover, so it stays
                    // where the player was when the stream ended.
                    if (fireStreamRising) {
                        checkTargetCollision();
                        fireStreamTick += 1;
                        if (fireStreamTick > 24) {
                            fireStreamRising = false;
                            fireStreamTick = 0;
                        }
                    }
                    // Lightning damages every frame until drawLights ends it at cycleCounter 36.
                    if (lightningActive) {
                        checkNearCollision();
                    }
                    checkShotHits();
                    // Cleared first, so only a frame where updateScroll really scrolls sets it.
                    scrolling = false;
                    updateScroll();
                    // Body contact is tested after all player attacks; then dead enemies are
                    // recycled and pickups collected.
                    checkPlayerCollisions();
                    recycleEnemies();
                    checkItemPickup();

                    frameCounter += 1;
                    // playerAnimTick advances here only on frames where the player moved or is descending.
                    if (playerMoving) {
                        playerAnimTick += 1;
                    }
                    // Cooldowns count frames; item switching and item use each need a value above
                    // four.
                    attackCooldown += 1;
                    itemCooldown += 1;
                    useCooldown += 1;
                } else if (sceneMode == 1) {
                    sceneTick += 1;
                    // The scene advances one step every 4 ticks. While eventCode is 16 it waits
                    // until sceneTick passes 30.
                    if (eventCode != 16 || sceneTick > 30) {
                        if (sceneTick > 3) {
                            sceneCounter += 1;
                            sceneTick = 0;
                        }
                    }
                    // Each stage's scene ends after a set number of steps, or on soft key 1 or '*'.
                    if (stage == 1 && sceneCounter >= 30 || stage == 2 && sceneCounter >= 21 || stage == 3 && sceneCounter >= 12 || eventCode == KEY_SOFTKEY1 || eventCode == KEY_STAR) {
                        dialoguePages = null;
                        introActive = false;
                        sceneOpen = false;
                    }
                } else if (sceneMode == 0) {
                    animTimer += 1;
                    player.y = 172;
                    if (animTimer > 828 || eventCode == KEY_SOFTKEY1 || eventCode == KEY_STAR) {
                        sceneOpen = false;
                        dialoguePages = null;
                        playSound(1);
                    }
                } else if (sceneMode == 2) {
                    animTimer += 1;
                    if (animTimer > 240 || eventCode == KEY_SOFTKEY1 || eventCode == KEY_STAR) {
                        sceneOpen = false;
                        titleMenuOpen = false;
                        screenState = 2;
                        dialoguePages = null;
                        resetPlayer();
                        resetStage();
                        menuCursor = 1;
                        frozen = false;
                        frameCounter = 2;
                        playSound(0);
                    }
                }

                // After a game over the right soft key opens the menu with Restart selected.
                if (gameOver && eventCode == KEY_SOFTKEY2) {
                    menuCursor = 1;
                    frozen = true;
                }
                repaint();
                // One play frame takes 80 ms of sleep plus the update and paint time.
                sleep(80);
                continue;
            }
            // Reached while frozen is set: the menu is drawn over a still field at a slower pace.
            repaint();
            sleep(100);
        }
    }

    /**
     * Stage scrolling. In loop mode frameCounter rewinds and waveRow is reset to match.
     * Otherwise scrollTick or clearTimer advances.
     */
    private void updateScroll() {
        // A mid-boss stops the scroll; on stage 1 it may also run the chain attack.
        if (midBossActive) {
            if (stage == 1) {
                if (chainActive) {
                    checkChainHit();
                    chainPhase += 1;
                    // The chain lasts 41 frames, phases 0 to 40, and checkChainHit tests every one
                    // of them.
                    if (chainPhase > 40) {
                        chainActive = false;
                        chainPhase = 0;
                    }
                }
            }
            // Example for stage 1: past frame 934 it rewinds to 671 with waveRow 61. The paired
            // tables must stay aligned, or the equality test in run() never finds a matching wave
            // again.
            if (frameCounter > stageLoopEnd[stage - 1]) {
                frameCounter = stageLoopStart[stage - 1];
                waveRow = stageLoopRow[stage - 1];
            }
        } else if (finalBossActive) {
            // The same rewind for the final-boss loop. Stage 1 goes back from 1900 to 1629 with
            // waveRow 140.
            if (frameCounter > finalLoopEnd[stage - 1]) {
                frameCounter = finalLoopStart[stage - 1];
                waveRow = finalLoopRow[stage - 1];
            }
        } else {
            // Ordinary frames scroll; after a clear the scroll stops and clearTimer counts up
            // instead.
            if (!stageCleared) {
                scrollTick += 1;
                scrollOffset++;
                scrolling = true;
            } else {
                clearTimer += 1;
                if (clearTimer > 150) {
                    descending = true;
                }
                // At 176 the tally opens; frameCounter -1 becomes 0 with run()'s increment later
                // in this pass, which the tally takes as its first frame.
                if (clearTimer > 175) {
                    descending = false;
                    frameCounter = -1;
                    stageProgress = 0;
                    screenState = 4;
                }
            }
        }
    }

    private void updatePlayerInput() {
        // A dying or removed player gets no control, and playerMoving keeps its last value.
        if (player.active && !player.dying) {
            playerMoving = false;
            // 무기 스위칭
            if (key1Held && itemCount != 0 && itemCooldown > 4 && itemSlots[(selectedItem + 1) % itemCount] != 0) {
                selectedItem = (selectedItem + 1) % itemCount;
                itemCooldown = 0;
            }
            // Item use is retried every frame while key 3 is held; useSelectedItem's own cooldown
            // spaces the uses.
            if (key3Held) {
                useSelectedItem();
            }
            if (upHeld) { // 이동중
                playerMoving = true;
                // Each bound is tested before the 6-pixel step, so the player can end up to 5
                // pixels past it: from x 166 a right step reaches 172.
                if (player.y > 28) {
                    player.y = player.y - 6;
                }
            }
            if (downHeld) { // 이동중
                playerMoving = true;
                if (player.y < 180) {
                    player.y = player.y + 6;
                }
            }
            if (rightHeld) { // 이동중
                playerMoving = true;
                if (player.x < 168) {
                    player.x = player.x + 6;
                }
            }
            if (leftHeld) { // 이동중
                playerMoving = true;
                if (player.x > 8) {
                    player.x = player.x - 6;
                }
            }
            // Blocked while any special attack runs. The first held frame only sets chargeStarted.
            // After that it counts to 17, and the gauge is full from then on.
            if (breathHeld) { // 브레스샷 충전
                if (breathActive || fireStreamActive || fireStreamRising || lightningActive) {
                    chargeCounter = 0;
                    return;
                }
                if (!chargeStarted) {
                    chargeCounter = 0;
                    chargeStarted = true;
                    return;
                }
                if (chargeCounter < 17) {
                    chargeCounter = chargeCounter + 1;
                    return;
                }
                gaugeFlashing = true;
            }
        }
    }

    /**
     * Spends the selected scroll: kind 3 starts the fire stream, 4 the lightning and 5 the shield.
     * If that attack cannot start, the method returns before the slot is removed, so the item is
     * kept.
     */
    private void useSelectedItem() { // 아이템 사용
        if (itemCount != 0 && useCooldown > 4) {
            if (itemSlots[selectedItem] == 3) {
                if (breathActive || fireStreamActive || fireStreamRising || lightningActive) {
                    return;
                }
                fireStreamTick = 0;
                fireStreamActive = true;
            } else if (itemSlots[selectedItem] == 4) {
                if (breathActive || fireStreamActive || fireStreamRising || lightningActive) {
                    return;
                }
                cycleCounter = 0;
                lightningActive = true;
            } else if (itemSlots[selectedItem] == 5) {
                if (shieldActive) {
                    return;
                }
                shieldActive = true;
                shieldTimer = 0;
            }
            // Later items shift down one slot and the last filled slot is cleared: [3, 4, 5] with
            // selection 0 becomes [4, 5, 0] and itemCount 2.
            if (itemCount != selectedItem + 1) {
                // 순서 변경
                for (shiftIndex = selectedItem; shiftIndex < itemCount - 1; shiftIndex++) {
                    itemSlots[shiftIndex] = itemSlots[shiftIndex + 1];
                }
                itemSlots[shiftIndex] = 0;
                itemCount--;
            } else {
                itemSlots[selectedItem] = 0;
                itemCount--;
            }
            // If the used item was the last one, the selection moves back: [3, 4] with selection 1
            // leaves [3] with selection 0.
            if (selectedItem == itemCount && selectedItem != 0) {
                selectedItem--;
            }
            useCooldown = 0;
        }
    }

    /**
     * Fires the player's shots into the first free slot of 25. level%3 picks the shot type. level/3
     * picks the spread: 1, 3 or 5 shots.
     */
    private void firePlayerShots() {
        // No normal fire while the stream, a breath or its charge, or lightning runs, or while
        // dying.
        if (fireStreamActive || breathHeld || breathActive || lightningActive || player.dying) {
            return;
        }
        // Fires once every five frames: the cooldown is set to 0 on firing and must climb past 4.
        if (attackCooldown > 4) {
            // 빈 샷 슬롯을 찾아 발사
            for (slotIndexes[0] = 0; slotIndexes[0] < 25; slotIndexes[0] += 1) {
                if (!playerShots[slotIndexes[0]].active) {
                    // On the title nothing is fired, so the demo shows no player shots.
                    if (screenState == 2) {
                        return;
                    }
                    // slotDepth 0 is the centre shot, which is larger than the side shots of the
                    // same level.
                    slotDepth = 0;
                    attackCooldown = 0;
                    if (player.level % 3 == 0) {
                        createShot(2, 3, 3);
                    } else if (player.level % 3 == 1) {
                        createShot(4, 5, 4);
                    } else if (player.level % 3 == 2) {
                        createShot(6, 7, 5);
                    }
                    slotDepth = 1;
                    // Levels run 0 to 8, because checkItemPickup raises the level only below 8, so
                    // level / 3 is 0, 1 or 2.
                    if (player.level / 3 == 0) {
                        return;
                    }
                    // Side shots search from the slot after the centre shot; each found slot is
                    // copied to the next depth, which then moves past it.
                    slotIndexes[slotDepth] = slotIndexes[0] + 1;
                    while (slotIndexes[slotDepth] < 25) {
                        if (!playerShots[slotIndexes[slotDepth]].active) {
                            if (player.level % 3 == 0) {
                                createShot(2, 2, 3);
                            } else if (player.level % 3 == 1) {
                                createShot(4, 4, 4);
                            } else if (player.level % 3 == 2) {
                                createShot(6, 6, 5);
                            }
                            slotIndexes[slotDepth + 1] = slotIndexes[slotDepth];
                            slotDepth += 1;
                            // Levels 3 to 5 end with three shots and levels 6 to 8 with five; if
                            // slots run out first, fewer are fired.
                            if (player.level / 3 == 1 && slotDepth == 3) {
                                return;
                            }
                            if (player.level / 3 == 2 && slotDepth == 5) {
                                return;
                            }
                        }
                        slotIndexes[slotDepth] += 1;
                    }
                }
            }
        }
    }

    /**
     * Configures playerShots[slotIndexes[slotDepth]], so the caller must set that index first.
     * pose records the depth for drawFlip, and level % 3 picks the sprite size.
     */
    private void createShot(int halfWidth, int halfHeight, int power) {
        playerShots[slotIndexes[slotDepth]].level = player.level % 3;
        playerShots[slotIndexes[slotDepth]].pose = slotDepth;
        playerShots[slotIndexes[slotDepth]].halfWidth = halfWidth;
        playerShots[slotIndexes[slotDepth]].halfHeight = halfHeight;
        playerShots[slotIndexes[slotDepth]].power = power;
        // Depth 0 flies straight up at 14 per frame, depths 1 and 2 at (-2 or 2, -12), and depths
        // 3 and 4 wider at (-4 or 4, -10).
        switch (slotDepth) {
            case 0:
                playerShots[slotIndexes[slotDepth]].create(
                        player.x, player.y - 13);
                playerShots[slotIndexes[slotDepth]].velX = 0;
                playerShots[slotIndexes[slotDepth]].velY = -14;
                break;
            case 1:
                playerShots[slotIndexes[slotDepth]].create(
                        player.x - 1, player.y - 13 + 1);
                playerShots[slotIndexes[slotDepth]].velX = -2;
                playerShots[slotIndexes[slotDepth]].velY = -12;
                break;
            case 2:
                playerShots[slotIndexes[slotDepth]].create(
                        player.x + 1, player.y - 13 + 1);
                playerShots[slotIndexes[slotDepth]].velX = 2;
                playerShots[slotIndexes[slotDepth]].velY = -12;
                break;
            case 3:
                playerShots[slotIndexes[slotDepth]].create(
                        player.x - 2, player.y - 13 + 2);
                playerShots[slotIndexes[slotDepth]].velX = -4;
                playerShots[slotIndexes[slotDepth]].velY = -10;
                break;
            case 4:
                playerShots[slotIndexes[slotDepth]].create(
                        player.x + 2, player.y - 13 + 2);
                playerShots[slotIndexes[slotDepth]].velX = 4;
                playerShots[slotIndexes[slotDepth]].velY = -10;
                break;
        }
    }

    private void updatePlayerShots() { // --- 플레이어 샷 ---
        for (playerShotIndex = 0; playerShotIndex < 25; playerShotIndex += 1) {
            if (playerShots[playerShotIndex].active) {
                // The bounds test runs before the move, so a shot is drawn once after stepping
                // past the edge. A shot at y 10 moving -14 reaches -4 and is removed on the next
                // frame.
                if (playerShots[playerShotIndex].y < 2 ||
                        playerShots[playerShotIndex].x < 2 ||
                        playerShots[playerShotIndex].x > 178 ||
                        playerShots[playerShotIndex].y > 228) {
                    playerShots[playerShotIndex].active = false;
                } else {
                    playerShots[playerShotIndex].x = playerShots[playerShotIndex].x + playerShots[playerShotIndex].velX;
                    playerShots[playerShotIndex].y = playerShots[playerShotIndex].y + playerShots[playerShotIndex].velY;
                }
            }
        }
    }

    private void updateEnemies() {
        // animTick cycles through 0 to 15. updatedEnemy is a field, so updateEnemy runs with it
        // still set to the current enemy.
        for (updatedEnemy = 0; updatedEnemy < 24; updatedEnemy++) {
            if (enemies[updatedEnemy].active && !enemies[updatedEnemy].dying) {
                enemies[updatedEnemy].animTick = (enemies[updatedEnemy].animTick + 1) % 16;
                updateEnemy();
            }
        }
    }

    public void sleep(int msec) {
        // An interrupt only shortens the sleep.
        try { Thread.sleep(msec); } catch (InterruptedException e) {}
    }

    public void setCommands(String left, String right) {
        leftCommand = left;
        rightCommand = right;
    }
    /**
     * Requests set by key handlers and carried out by run() on the loop thread.
     */
    public boolean stageSelected = false;
    public boolean restartRequested = false;
    public boolean resetRequested = false;
    // input latches
    public boolean key1Held = false;
    /**
     * Player shot slots chosen by firePlayerShots, one per spread depth.
     */
    public int[] slotIndexes;
    public int[] slotCursors;
    /**
     * Enemy slot that updateEnemy works on; updateEnemies sets it as its loop index.
     */
    public int updatedEnemy;
    public int shiftIndex;
    /**
     * Frame counters for key-1 switching and key-3 use; each action needs a value above 4.
     */
    public int itemCooldown;
    public int useCooldown;
    public int loadStage = 0;
    /**
     * Percentage of spawned waves killed, computed when the tally opens.
     */
    public int killRate;
    public boolean fireStreamRising = false;
    public int gaugeBlinkTick;
    /**
     * Set after the last stage is cleared; the tally then offers the closing scene instead of a
     * next stage.
     */
    public boolean allStagesCleared = false;
    /**
     * Current spread depth of firePlayerShots, read by createShot.
     */
    public int slotDepth;
    public int outerIndex;
    /**
     * Shared enemy cursor: hit loops set it, and isImmune, checkEnemyKilled, dropPickups and
     * fireShot read enemies[enemyIndex]. The shot-clearing loops reuse it as their index into
     * shots.
     */
    public int enemyIndex;
    public int pickupIndex;
    /**
     * Damage of the current hit, set just before each hp subtraction.
     */
    public int damage;

    /**
     * Breath hit test. The fallthrough makes a late frame test its far box and then each nearer
     * one at the same x; frame 10 tests bands centred 75, 45 and then 21 pixels above the player.
     * Each enemy loses 2 at most once per frame.
     */
    private void hitEnemiesWithShots() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // Frames above 15 fold to 13, 14 or 15 with the same remainder mod 3, as in drawHalo.
                // For example, 21 gives 15, 19 gives 13 and 17 gives 14.
                foldedFrame = breathFrame;
                if ((foldedFrame>15) && (foldedFrame%3==0)) foldedFrame=15;
                if ((foldedFrame>15) && (foldedFrame%3==1)) foldedFrame=13;
                if ((foldedFrame>15) && (foldedFrame%3==2)) foldedFrame=14;
                damage = 2;
                // Frames 0 to 2 go straight to the nearest box below the switch; the cases cover
                // every folded frame from 0 to 15.
                switch (foldedFrame) {
                    case 0:
                    case 1:
                    case 2: break;
                    case 13:
                    case 14:
                    case 15:
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (30 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 84, enemies[enemyIndex].y) <= (9 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; checkEnemyKilled(); continue; }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (25 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 60, enemies[enemyIndex].y) <= (8 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; checkEnemyKilled(); continue; }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (19 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 30, enemies[enemyIndex].y) <= (7 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; checkEnemyKilled(); continue; }
                        break;
                    default:
                        continue;
                }//switch
                // the shortest reach is always checked last
                if ((absDiff(player.x, enemies[enemyIndex].x) <= (13 + enemies[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 15) - 6, enemies[enemyIndex].y) <= (5 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; checkEnemyKilled(); }
            }
        }

        // The breath also clears enemy shots in the same boxes, except level 6 shots. Levels 4, 5,
        // 7 and 10 play their explosion first; others vanish at once.
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active && (shots[enemyIndex].level!=6)) {
                foldedFrame = breathFrame;
                if ((foldedFrame>15) && (foldedFrame%3==0)) foldedFrame=15;
                if ((foldedFrame>15) && (foldedFrame%3==1)) foldedFrame=13;
                if ((foldedFrame>15) && (foldedFrame%3==2)) foldedFrame=14;
                switch (foldedFrame) {
                    case 0:
                    case 1:
                    case 2: break;
                    case 13:
                    case 14:
                    case 15:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (30 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 84, shots[enemyIndex].y) <= (9 + shots[enemyIndex].halfHeight))) {
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                        }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (25 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 60, shots[enemyIndex].y) <= (8 + shots[enemyIndex].halfHeight))) {
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                        }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (19 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 30, shots[enemyIndex].y) <= (7 + shots[enemyIndex].halfHeight))) {
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                         }
                        break;
                    default:
                        continue;
                }//switch
                if ((absDiff(player.x, shots[enemyIndex].x) <= (13 + shots[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 15) - 6, shots[enemyIndex].y) <= (5 + shots[enemyIndex].halfHeight))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false;
                }
            }
        } //for
    }

    /**
     * Hit test of the stage 1 mid-boss chain hanging below enemies[bossIndex]; a hit costs the
     * player 4 hp.
     */
    private void checkChainHit() {
        // The attack cannot land during shieldActive or while the player is blinking.
        if (shieldActive) return;
        if (blinking) return;
        // Phases above 18 fold to 16, 17 or 18 with the same remainder mod 3. For example,
        // 21 gives 18, 19 gives 16 and 20 gives 17.
        foldedFrame = chainPhase;
        if ((foldedFrame>18) && (foldedFrame%3==0)) foldedFrame=18;
        if ((foldedFrame>18) && (foldedFrame%3==1)) foldedFrame=16;
        if ((foldedFrame>18) && (foldedFrame%3==2)) foldedFrame=17;
        // Higher phases fall through to smaller boxes at the same point, so the first box holding
        // the player counts and the method returns.
        switch (foldedFrame) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // The hit point lies 15 + 6 * phase px below the boss, so phase 10 is 75
                // px below it. The tolerance grows from 6 px in the low phases to 12 px in phases
                // 14 to 18.
                if ((absDiff(player.x, enemies[bossIndex].x) <= (player.halfWidth + 12)) &&
                    (absDiff(player.y, enemies[bossIndex].y + 15 + (foldedFrame * 6)) <= (player.halfHeight + 12))) {
                        player.hp-=4; hurtPlayer(); return; }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if ((absDiff(player.x, enemies[bossIndex].x) <= (player.halfWidth + 10)) &&
                    (absDiff(player.y, enemies[bossIndex].y + 15 + (foldedFrame * 6)) <= (player.halfHeight + 11))) {
                        player.hp-=4; hurtPlayer(); return; }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if ((absDiff(player.x, enemies[bossIndex].x) <= (player.halfWidth + 8)) &&
                    (absDiff(player.y, enemies[bossIndex].y + 15 + (foldedFrame * 6)) <= (player.halfHeight + 8))) {
                        player.hp-=4; hurtPlayer(); return; }
            case 0:
            case 1:
            case 2:
            case 3:
                if ((absDiff(player.x, enemies[bossIndex].x) <= (player.halfWidth + 6)) &&
                    (absDiff(player.y, enemies[bossIndex].y + 15 + (foldedFrame * 6)) <= (player.halfHeight + 6))) {
                        player.hp-=4; hurtPlayer(); return; }
            default: break;
        }//switch
    }

    /**
     * Fire-stream hit test: its box grows upward from the player by 4 pixels per tick, damaging
     * each enemy by 2 per frame and clearing enemy shots inside it.
     */
    private void checkFrontCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
           if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // The box reaches upward with fireStreamTick. With fireStreamTick 3 it is centred 20 px
                // above player.y and spans 12 px plus the enemy half-height each way.
                if ((absDiff(player.x, enemies[enemyIndex].x) <= (14 + enemies[enemyIndex].halfWidth)) &&
                        (absDiff((player.y - 8) - (fireStreamTick*4), enemies[enemyIndex].y) <= ((fireStreamTick*4) + enemies[enemyIndex].halfHeight))) {
                    damage = 2;
                    enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(player.x, shots[enemyIndex].x) <= (14 + shots[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 8)-(fireStreamTick*4), shots[enemyIndex].y) <= ((fireStreamTick*4)+ shots[enemyIndex].halfHeight))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    /**
     * Rising-phase hit test around baseX, damaging each enemy by 2 per frame and clearing shots in
     * the band.
     */
    private void checkTargetCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // This strikes anything within 14 px plus its half-width of baseX that lies above
                // baseY + half-height - 8 * fireStreamTick. With fireStreamTick 2 the limit is baseY - 16
                // + half-height.
                if ((absDiff(baseX, enemies[enemyIndex].x) <= (14 + enemies[enemyIndex].halfWidth)) &&
                        (enemies[enemyIndex].y < (baseY + enemies[enemyIndex].halfHeight - (fireStreamTick*8)))) {
                    damage = 2;
                    enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(baseX, shots[enemyIndex].x) <= (14+shots[enemyIndex].halfWidth)) &&
                    (shots[enemyIndex].y < (baseY + shots[enemyIndex].halfHeight - (fireStreamTick*8)))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    /**
     * Lightning hit test: an enemy is hit when it lines up with the player horizontally or
     * vertically or lies near a diagonal. With half sizes 8 and 8, an enemy offset (50, 48) gives
     * |50 - 48| = 2, below 13, so it takes 1 damage.
     */
    private void checkNearCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                if ((absDiff(player.x, enemies[enemyIndex].x) < (7 + enemies[enemyIndex].halfWidth)) ||
                    (absDiff(player.y, enemies[enemyIndex].y) < (7 + enemies[enemyIndex].halfHeight)) ||
                    (absDiff( absDiff(player.x, enemies[enemyIndex].x), absDiff(player.y, enemies[enemyIndex].y) ) <
                          (5 + ((enemies[enemyIndex].halfWidth + enemies[enemyIndex].halfHeight) / 2))) ) {
                    damage = 1;
                    enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(player.x, shots[enemyIndex].x) < (7 + shots[enemyIndex].halfWidth)) ||
                    (absDiff(player.y, shots[enemyIndex].y) < (7 + shots[enemyIndex].halfHeight)) ||
                    (absDiff( absDiff(player.x, shots[enemyIndex].x), absDiff(player.y, shots[enemyIndex].y) ) <
                          (5 + ((shots[enemyIndex].halfWidth + shots[enemyIndex].halfHeight) / 2))) ) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    /**
     * Runs after the hit tests each frame; drawEnemies advances frame while the burst plays.
     */
    private void recycleEnemies() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            // A dying enemy is reset once its frame passes 12, that is, from 13 on.
            if (enemies[enemyIndex].active &&
                (enemies[enemyIndex].dying) && (enemies[enemyIndex].frame>12))
                    enemies[enemyIndex].initialize();
        }
    }

    private void checkShotHits() {
        // Each of the 25 player shots strikes at most one enemy per call.
        for (outerIndex=0; outerIndex<25; ++outerIndex) {
            if (playerShots[outerIndex].active) {
                for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
                   // Immune enemies do not consume a player shot.
                   if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                        if ((absDiff(playerShots[outerIndex].x, enemies[enemyIndex].x) <= (playerShots[outerIndex].halfWidth+enemies[enemyIndex].halfWidth)) &&
                            (absDiff(playerShots[outerIndex].y, enemies[enemyIndex].y) <= (playerShots[outerIndex].halfHeight+enemies[enemyIndex].halfHeight))) {
                            // The player shot is used up on contact, and its power is the damage
                            // dealt.
                            playerShots[outerIndex].active=false;
                            damage = playerShots[outerIndex].power;
                            enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                            // Knockback and the hit overlay apply only to enemies that survived;
                            // drawEnemies shows the overlay at the pushed position.
                            if (!enemies[enemyIndex].dying) {
                                enemies[enemyIndex].hasBlast=true;
                                enemies[enemyIndex].blastState=1; enemies[enemyIndex].blastFrame=0;
                                // Knockback is the offset toward the player shot. It is halved
                                // vertically except for types 15 and 18.
                                enemies[enemyIndex].pushX=playerShots[outerIndex].x-enemies[enemyIndex].x;
                                enemies[enemyIndex].pushY=(playerShots[outerIndex].y-enemies[enemyIndex].y)/2;
                                if ((enemies[enemyIndex].type==15)||(enemies[enemyIndex].type==18)) {
                                    enemies[enemyIndex].pushY=playerShots[outerIndex].y-enemies[enemyIndex].y;
                                }
                            }
                            break;
                        }
                   }
                }
            }
        }
    }

    // enemy types 16, 17 and 19 cannot be hit
    private boolean isImmune() {
        // Reads enemyIndex, so callers must use that field as their loop index.
        return (enemies[enemyIndex].type==16)||
               (enemies[enemyIndex].type==17)||
               (enemies[enemyIndex].type==19);
    }

    private void checkEnemyKilled() {
        // No kill is counted while the player is dying.
        if (player.dying) return;
        if (enemies[enemyIndex].hp<=0) {
            ++killCount;
            if (player.active) {
                // Hard mode scores 5/2 with integer division: a 15-point enemy gives 37.
                if (options[2]==0) {
                    player.score+=enemies[enemyIndex].score;
                } else {
                    player.score+=((enemies[enemyIndex].score*5)/2);
                }
            }
            enemies[enemyIndex].dying=true;
            if (enemies[enemyIndex].special && (enemies[enemyIndex].type!=28)) {
                // a defeated boss takes every other enemy and shot with it
                for (int i=0; i<24; ++i) {
                    if ((enemies[i].active) && (!enemies[i].dying)) {
                        // Enemies swept with the boss count toward the kill rate but give no
                        // score.
                        ++killCount;
                        enemies[i].dying=true;
                    }
                }

                for (int i=0; i<40; ++i) {
                    if (shots[i].active) {
                        shots[i].active = false;
                    }
                }

                // Boss types 5, 15 and 26 each set their own waveRow and frameCounter. Types 6, 18
                // and 27 stop the music and set stageCleared instead.
                if (enemies[enemyIndex].type==5) {
                    playSound(1);
                    midBossActive = false; chainActive=false;
                    // Play resumes at frame 875 with waveRow 80, whose levelTable entry 950 is the
                    // next stage 1 wave after 875.
                    waveRow = 80; frameCounter = 875;
                } else
                if (enemies[enemyIndex].type==15) {
                    playSound(1);
                    midBossActive = false;
                    waveRow = 79; frameCounter = 1001;
                } else
                if ((enemies[enemyIndex].type==6) ||
                    (enemies[enemyIndex].type==18)||
                    (enemies[enemyIndex].type==27)) {
                        playSound(5);
                        finalBossActive = false;
                        stageCleared = true;
                } else
                if (enemies[enemyIndex].type==26) {
                    playSound(1);
                    midBossActive = false;
                    waveRow = 78; frameCounter = 1100;
                }
            }
            // dropPickups reads enemies[enemyIndex], which is still this enemy.
            if (enemies[enemyIndex].itemType>0) {
                dropPickups();
            }
            // A type 1 enemy and its shot store each other's index in link; the shot is removed
            // only when that slot still links back to this enemy.
            if ((enemies[enemyIndex].type==1) &&
                (shots[enemies[enemyIndex].link].link==enemyIndex)) {
                shots[enemies[enemyIndex].link].active=false;
            }
        }
    }

    /**
     * Drops items into the 5-slot pickups pool. Types 1 to 5 give one item of the same type, 6 to
     * 11 give two, and 12 and above give three. A full pool gives fewer or none.
     */
    private void dropPickups() {
        // Single drop: it copies the enemy's item kind and moves diagonally.
        if (enemies[enemyIndex].itemType<6) {
            for (pickupIndex=0; pickupIndex<5; ++pickupIndex) {
                if (!pickups[pickupIndex].active) {
                    pickups[pickupIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                    pickups[pickupIndex].itemType=enemies[enemyIndex].itemType;
                    // The direction varies with playerAnimTick: even gives right, and a multiple of
                    // 3 gives upward.
                    pickups[pickupIndex].dx=((playerAnimTick%2)==0?3:-3);
                    pickups[pickupIndex].dy=((playerAnimTick%3)==0?-2: 2);
                    // A drop near the top edge is sent downward.
                    if (pickups[pickupIndex].y<5) pickups[pickupIndex].dy=2;
                    // Scrolls, kinds 3 to 5, get the wider 14-pixel pickup box.
                    if (pickups[pickupIndex].itemType>2) pickups[pickupIndex].halfWidth=14;
                    else pickups[pickupIndex].halfWidth=12;
                    break;
                }
            }
            return;
        }
        // Two drops, the first moving right and the second left, both downward; kind 9 gives kind
        // 1 and then kind 5.
        if (enemies[enemyIndex].itemType<12) {
            spawnCount=0;
            for (pickupIndex=0; pickupIndex<5; ++pickupIndex) {
                if (!pickups[pickupIndex].active) {
                    pickups[pickupIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                    pickups[pickupIndex].dx=(spawnCount==0?3:-3);
                    pickups[pickupIndex].dy=2;
                    if (spawnCount==0) {
                        switch (enemies[enemyIndex].itemType) {
                            case 6: pickups[pickupIndex].itemType=2; break;
                            case 7: pickups[pickupIndex].itemType=1; break;
                            case 8: pickups[pickupIndex].itemType=1; break;
                            case 9: pickups[pickupIndex].itemType=1; break;
                            case 10: pickups[pickupIndex].itemType=2; break;
                            case 11: pickups[pickupIndex].itemType=5; break;
                            default: break;
                        }
                    }
                    else {
                        switch (enemies[enemyIndex].itemType) {
                            case 6: pickups[pickupIndex].itemType=1; break;
                            case 7: pickups[pickupIndex].itemType=3; break;
                            case 8: pickups[pickupIndex].itemType=4; break;
                            case 9: pickups[pickupIndex].itemType=5; break;
                            case 10: pickups[pickupIndex].itemType=4; break;
                            case 11: pickups[pickupIndex].itemType=3; break;
                            default: break;
                        }
                    }
                    if (pickups[pickupIndex].itemType>2) pickups[pickupIndex].halfWidth=14;
                    else pickups[pickupIndex].halfWidth=12;
                    spawnCount++;
                    if (spawnCount==2) break;
                }
            }
            return;
        }
        // Three drops moving left-down, right-up and right-down; kind 13 gives kinds 1, 2 and 3.
        spawnCount=0;
        for (pickupIndex=0; pickupIndex<5; ++pickupIndex) {
            if (!pickups[pickupIndex].active) {
                pickups[pickupIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                pickups[pickupIndex].dx=(spawnCount==0?-3:3);
                pickups[pickupIndex].dy=(spawnCount==1?-2:2);
                if (spawnCount==0) {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: pickups[pickupIndex].itemType=4; break;
                        case 13: pickups[pickupIndex].itemType=1; break;
                        case 14: pickups[pickupIndex].itemType=4; break;
                        default: break;
                    }
                }
                else if (spawnCount==1) {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: pickups[pickupIndex].itemType=5; break;
                        case 13: pickups[pickupIndex].itemType=2; break;
                        case 14: pickups[pickupIndex].itemType=1; break;
                        default: break;
                    }
                }
                else {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: pickups[pickupIndex].itemType=2; break;
                        case 13: pickups[pickupIndex].itemType=3; break;
                        case 14: pickups[pickupIndex].itemType=2; break;
                        default: break;
                    }
                }
                if (pickups[pickupIndex].itemType>2) pickups[pickupIndex].halfWidth=14;
                else pickups[pickupIndex].halfWidth=12;
                spawnCount++;
                if (spawnCount==3) break;
            }
        }
        return;
    }

    /**
     * Each pickup bounces off the edges and disappears after its seventh counted bounce.
     */
    private void updatePickups() {
        for (pickupIndex=0; pickupIndex<5; ++pickupIndex) {
            if (pickups[pickupIndex].active) {
                bouncePickup();
                //move
                if (pickups[pickupIndex].frame>=7) {
                    pickups[pickupIndex].active = false; continue;
                }
                pickups[pickupIndex].x += pickups[pickupIndex].dx;
                pickups[pickupIndex].y += pickups[pickupIndex].dy;
            }
        }
    }

    /**
     * frame counts bounces. During the first two, a pickup at the top is pushed down without
     * counting the bounce.
     */
    private void bouncePickup() {
        if (pickups[pickupIndex].x<=0) {
            pickups[pickupIndex].dx = 0 - pickups[pickupIndex].dx;
            ++pickups[pickupIndex].frame;
        }
        if (pickups[pickupIndex].x>=(176-0)) {
            pickups[pickupIndex].dx = 0 - pickups[pickupIndex].dx;
            ++pickups[pickupIndex].frame;
        }
        if (pickups[pickupIndex].y<=0) {
            if (pickups[pickupIndex].frame<2) pickups[pickupIndex].dy=2;
            else {
                pickups[pickupIndex].dy = 0 - pickups[pickupIndex].dy;
                ++pickups[pickupIndex].frame;
            }
        }
        if (pickups[pickupIndex].y>=(208-0)) {
            pickups[pickupIndex].dy = 0 - pickups[pickupIndex].dy;
            ++pickups[pickupIndex].frame;
        }
    }

    /**
     * Player hit test against enemy shots and then ground enemies. Damage lands only when not
     * blinking, and hard mode adds 1 to every shot's power.
     */
    private void checkPlayerCollisions() {
        for (outerIndex=0; outerIndex<40; ++outerIndex) {
            if (shots[outerIndex].active && player.active) {
                // During shieldActive the box is a fixed 17 px, and shots are removed without
                // harming the player.
                if (shieldActive) {   //near
                    if ((absDiff(shots[outerIndex].x, player.x) <= (shots[outerIndex].halfWidth + 17)) &&
                    (absDiff(shots[outerIndex].y, player.y) <= (shots[outerIndex].halfHeight + 17))) {
                        if ((shots[outerIndex].level==4)||
                            (shots[outerIndex].level==5)||
                            (shots[outerIndex].level==7)||
                            (shots[outerIndex].level==10)) {
                                shots[outerIndex].dying=true; continue;
                        } else shots[outerIndex].active=false; continue;
                    }
                }  else { //normal
                if ((absDiff(shots[outerIndex].x, player.x) <= (shots[outerIndex].halfWidth + player.halfWidth)) &&
                    (absDiff(shots[outerIndex].y, player.y) <= (shots[outerIndex].halfHeight + player.halfHeight))) {
                        if ((shots[outerIndex].level==4)||
                            (shots[outerIndex].level==5)||
                            (shots[outerIndex].level==7)||
                            (shots[outerIndex].level==10)) {
                                shots[outerIndex].dying=true;
                        } else shots[outerIndex].active=false;
                        // While blinking, a shot that touches the player is still used up but does
                        // no harm.
                        if (!blinking) {
                            if (options[2]==0)  player.hp-=shots[outerIndex].power;
                            else player.hp-=shots[outerIndex].power+1;
                            hurtPlayer();
                            if (!player.dying) {
                                player.hasBlast=true;
                                player.blastFrame = 0;
                                // The player's hit overlay sits halfway toward the shot that
                                // struck.
                                player.pushX = (shots[outerIndex].x - player.x)/2;
                                player.pushY = (shots[outerIndex].y - player.y)/2;
                            }
                        }
                    }
                }
            }
        }
        // Body contact with ground types damages the enemy by player.power each frame; the player
        // loses the enemy's power unless blinking.
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if (enemies[enemyIndex].active && player.active && (!isImmune()) &&
                (isGroundType(enemies[enemyIndex].type))) {
                // During shieldActive only the enemy is hurt.
                if (shieldActive) {   //near
                    if ((absDiff(enemies[enemyIndex].x, player.x) <= (enemies[enemyIndex].halfWidth + 17)) &&
                        (absDiff(enemies[enemyIndex].y, player.y) <= (enemies[enemyIndex].halfHeight + 17)) && (!enemies[enemyIndex].dying)) {
                            damage = player.power;
                            enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                    }
                }
                else {  //normal
                    if ((absDiff(enemies[enemyIndex].x, player.x) <= (enemies[enemyIndex].halfWidth + player.halfWidth)) &&
                        (absDiff(enemies[enemyIndex].y, player.y) <= (enemies[enemyIndex].halfHeight + player.halfHeight)) && (!enemies[enemyIndex].dying)) {
                            damage = player.power;
                            enemies[enemyIndex].hp-=damage; checkEnemyKilled();
                            if (!blinking) { player.hp-=enemies[enemyIndex].power;
                                hurtPlayer(); }
                    }
                }
            }
        }
    }

    /**
     * hp below 0 kills the player, so hp 0 still survives. Any other hit drops one shot level and
     * starts the blink.
     */
    private void hurtPlayer() {
        if (player.dying) return;
        blinkCounter = 0;
        blinking = true;
        if (player.hp < 0) {
            // On death the score enters the high-score list and is saved, and ten bursts spread
            // around the player with delays of 1 to 9 frames.
            playSound(6);
            player.frame = 0;
            player.dying = true;
            insertHighScore();
            saveProgress(1);
            spawnParticleAtPlayer(8, 8, 1, 3);
            spawnParticleAtPlayer(-3, -6, 1, 4);
            spawnParticleAtPlayer(7, -12, 3, 4);
            spawnParticleAtPlayer(-9, 5, 4, 3);
            spawnParticleAtPlayer(5, -13, 5, 4);
            spawnParticleAtPlayer(-5, -15, 6, 3);
            spawnParticleAtPlayer(10, 13, 6, 4);
            spawnParticleAtPlayer(-15, 15, 7, 4);
            spawnParticleAtPlayer(2, 2, 8, 3);
            spawnParticleAtPlayer(-2, -1, 9, 4);
        } else {
            if (player.level>0) --player.level;
        }
    }
	// indices of the shot units taken by the current firing pattern//
	public int[] shotSlot;
	/**
	 * Pickup cursor of checkItemPickup; drawItemSlots reuses it.
	 */
	public int itemIndex;
	public int slotIndex;
	/**
	 * Shots made by the current pattern. aimShot and setSweepDirection write to
	 * shotSlot[shotsCreated], so it must name the shot being aimed.
	 */
	public int shotsCreated;
	/**
	 * Cursor of the stats loops in fireShot, read by setLoopShotStats.
	 */
	public int shotLoop;
	/**
	 * Signs of the last offset handled by aimShot, steerShot12 or steerShot8.
	 */
	public int signX;
	public int signY;
	/**
	 * Position in spreadOffsets for pattern 17, cycling 0 to 9.
	 */
	public int spreadIndex;
	// horizontal offsets used in turn by pattern 17//
	public final short[] spreadOffsets = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};

	// player picks up items lying near it//
	private void checkItemPickup()
	{
		if (!player.active)
		{
			return;
		}
		itemIndex = 0;
		while (itemIndex < 5)
		{
			// The pickup reach is 4 pixels more than the two boxes on each axis.
			if (pickups[itemIndex].active && absDiff(pickups[itemIndex].x, player.x) <= pickups[itemIndex].halfWidth + player.halfWidth + 4
					&& absDiff(pickups[itemIndex].y, player.y) <= pickups[itemIndex].halfHeight + player.halfHeight + 4 && player.active)
			{
				pickups[itemIndex].active = false;
				// at level 8 an item of type 1 is still used up, giving no score and no level.
				if (pickups[itemIndex].itemType == 1 && player.level < 8)
				{
					player.score += 100;
					player.pickupGlow = true;
					player.animTick = 0;
					player.level++;
					powerUpGlow = true;
				}
				else if (pickups[itemIndex].itemType == 2)
				{
					player.score += 100;
					player.pickupGlow = true;
					player.animTick = 0;
					// Energy adds 8 up to 19: hp 10 becomes 18 and hp 12 becomes 19.
					if (player.hp >= 11)
					{
						player.hp = 19;
					}
					else
					{
						player.hp += 8;
					}
					energyRestored = true;
				}
				else if (pickups[itemIndex].itemType >= 3 && pickups[itemIndex].itemType <= 5)
				{
					// A scroll goes into the first empty slot and the scan ends, so at most one
					// scroll is taken per frame. With all five slots full the pickup still
					// disappears and scores, but nothing is stored.
					player.score += 200;
					slotIndex = 0;
					while (slotIndex < 5)
					{
						if (itemSlots[slotIndex] == 0)
						{
							itemCount++;
							itemSlots[slotIndex] = pickups[itemIndex].itemType;
							return;
						}
						slotIndex++;
					}
				}
			}
			itemIndex++;
		}
	}

	// the current enemy fires: pattern sets positions and directions, enemyType sets the shot stats//
	private void fireShot(int enemyType, short pattern)
	{
		// Takes the first free shot slot; with none free the enemy fires nothing. The switch on
		// pattern places the shots and sets their directions, and the switch on enemyType gives
		// their stats and level.
		shotSlot[0] = 0;
		while (shotSlot[0] < 40)
		{
			if (!shots[shotSlot[0]].active)
			{
				switch (pattern)
				{
					case 1:
						// Pattern 1: one shot straight down, starting lower for type 1.
						if (enemyType == 1)
						{
							shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 15);
						}
						else
						{
							shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						}
						shots[shotSlot[0]].dx = 0;
						shots[shotSlot[0]].dy = 1;
						shotsCreated = 1;
						if (enemyType == 0)
						{
							// Type 0 clears canFire after this shot.
							enemies[enemyIndex].canFire = false;
						}
						break;
					// Pattern 2: two shots spreading left and right; the second searches the slots
					// after the first.
					case 2:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -1;
						shots[shotSlot[0]].dy = stage == 1 ? 5 : 4;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 2)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								shots[shotSlot[shotsCreated]].dx = 1;
								shots[shotSlot[shotsCreated]].dy = stage == 1 ? 5 : 4;
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					// Pattern 3: a three-way fan, left, straight down and right.
					case 3:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -1;
						shots[shotSlot[0]].dy = 4;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 3)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								if (shotsCreated == 1)
								{
									shots[shotSlot[shotsCreated]].dx = 0;
									shots[shotSlot[shotsCreated]].dy = 4;
								}
								else if (shotsCreated == 2)
								{
									shots[shotSlot[shotsCreated]].dx = 1;
									shots[shotSlot[shotsCreated]].dy = 4;
								}
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated];
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					// Pattern 4: a five-way fan with dx -2 to 2, all with dy 2.
					case 4:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -2;
						shots[shotSlot[0]].dy = 2;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 5)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								if (shotsCreated == 1)
								{
									shots[shotSlot[shotsCreated]].dx = -1;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 2)
								{
									shots[shotSlot[shotsCreated]].dx = 0;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 3)
								{
									shots[shotSlot[shotsCreated]].dx = 1;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 4)
								{
									shots[shotSlot[shotsCreated]].dx = 2;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated];
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					// Pattern 5: one shot aimed at the player, placed by stage and type.
					// shotsCreated is set to 0 first, because aimShot writes to
					// shotSlot[shotsCreated].
					case 5:
						shotsCreated = 0;
						if (stage == 1)
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						}
						else if (enemyType == 27)
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 10);
						}
						else
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						}
						aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
						shotsCreated = 1;
						break;
					// Pattern 6: two shots 10 pixels either side of the enemy, both aimed along
					// the enemy-to-player offset, so they fly parallel.
					case 6:
						enemies[enemyIndex].canFire = false;
						shotsCreated = 0;
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x - 10, enemies[enemyIndex].y + 5);
						aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 2)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x + 10, enemies[enemyIndex].y + 5);
								aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					case 7:
						// no shot is made here; this only starts the chain.
						chainActive = true;
						chainPhase = 0;
						break;
					// Patterns 10, 12 and 14 start a homing shot heading down and turn it one step
					// toward the player.
					case 10:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 17);
						shots[shotSlot[0]].heading = 0;
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 17, shotSlot[0]);
						shotsCreated = 1;
						break;
					// Pattern 11 starts above the enemy, higher when spriteIndex is not 1.
					case 11:
						shotsCreated = 0;
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].spriteIndex == 1 ? enemies[enemyIndex].y - 16 : enemies[enemyIndex].y - 29);
						shots[shotSlot[shotsCreated]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, enemies[enemyIndex].spriteIndex == 1 ? player.y - enemies[enemyIndex].y + 16 : player.y - enemies[enemyIndex].y + 29, shotSlot[0]);
						shotsCreated = 1;
						break;
					case 12:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						shots[shotSlot[0]].heading = 0;
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						shotsCreated = 1;
						break;
					// Pattern 13 steps the enemy's link through 0 to 9 and fires along the sweep
					// direction for that step.
					case 13:
						shotsCreated = 0;
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						enemies[enemyIndex].link = (enemies[enemyIndex].link + 1) % 10;
						setSweepDirection(enemies[enemyIndex].link);
						shotsCreated = 1;
						break;
					case 14:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].heading = 0;
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5, shotSlot[0]);
						shotsCreated = 1;
						break;
					// Patterns 15 and 16 start at fixed points on the top edge but steer by the
					// enemy-to-player offset.
					case 15:
						shots[shotSlot[0]].create(45, 0);
						shots[shotSlot[0]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						break;
					case 16:
						shots[shotSlot[0]].create(131, 0);
						shots[shotSlot[0]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						break;
					// Pattern 17 drops one shot straight down at the next spreadOffsets position
					// beside the enemy.
					case 17:
						shots[shotSlot[0]].create(enemies[enemyIndex].x + spreadOffsets[spreadIndex], enemies[enemyIndex].y + 10);
						shots[shotSlot[0]].dx = 0;
						shots[shotSlot[0]].dy = 1;
						spreadIndex++;
						if (spreadIndex > 9)
						{
							spreadIndex = 0;
						}
						break;
					default:
						break;
				}
				// Stats are power, half width, half height and speed. updateShots multiplies dx
				// and dy by speed, so type 0's pattern 1 shot falls 6 pixels per frame. level
				// picks the sprite in drawShots and the behaviour in updateShots.
				switch (enemyType)
				{
					case 0:
						setFirstShotStats(3, 6, 6, 6);
						shots[shotSlot[0]].level = 0;
						break;
					case 1:
						setFirstShotStats(4, 6, 7, 5);
						shots[shotSlot[0]].level = 1;
						// The mutual link lets checkEnemyKilled remove this shot when its owner
						// dies.
						shots[shotSlot[0]].link = enemyIndex;
						enemies[enemyIndex].link = shotSlot[0];
						break;
					case 2:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(2, 3, 3, 1);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 3:
						setFirstShotStats(2, 3, 3, 6);
						shots[shotSlot[0]].level = 2;
						break;
					case 4:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(4, 5, 5, 2);
							shots[shotSlot[shotLoop]].level = 3;
							shots[shotSlot[shotLoop]].animTick = 0;
							shotLoop++;
						}
						break;
					case 6:
						// Type 6 gives stats only to its five-way fan.
						if (pattern != 4)
						{
							break;
						}
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(4, 3, 3, 2);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 7:
					case 8:
						setFirstShotStats(2, 3, 3, 2);
						shots[shotSlot[0]].level = 2;
						break;
					case 11:
					case 17:
						setFirstShotStats(5, 3, 3, 2);
						shots[shotSlot[0]].level = 4;
						shots[shotSlot[0]].animTick = 0;
						break;
					case 12:
						setFirstShotStats(5, 10, 10, 2);
						shots[shotSlot[0]].level = 5;
						shots[shotSlot[0]].animTick = 0;
						break;
					case 13:
						setFirstShotStats(3, 3, 3, 7);
						shots[shotSlot[0]].level = 2;
						break;
					case 14:
					case 51:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(3, 3, 3, 2);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 16:
					case 25:
					case 28:
						setFirstShotStats(4, 3, 3, 3);
						shots[shotSlot[0]].level = 2;
						break;
					case 19:
						setFirstShotStats(4, 3, 3, 1);
						shots[shotSlot[0]].level = 2;
						break;
					case 20:
						setFirstShotStats(3, 3, 3, 2);
						shots[shotSlot[0]].level = 4;
						shots[shotSlot[0]].animTick = 0;
						break;
					case 21:
					case 23:
					case 24:
						setFirstShotStats(5, 3, 3, 2);
						shots[shotSlot[0]].level = 2;
						break;
					case 22:
						setFirstShotStats(5, 6, 6, 2);
						shots[shotSlot[0]].level = 0;
						break;
					case 26:
						setFirstShotStats(8, 5, 5, 3);
						shots[shotSlot[0]].level = 6;
						shots[shotSlot[0]].spriteIndex = 0;
						shots[shotSlot[0]].animTick = 0;
						break;
					case 27:
						// Type 27's aimed pattern fires small shots; its other patterns fire the
						// large level 7 homing shot.
						if (pattern == 5)
						{
							setFirstShotStats(2, 3, 3, 2);
							shots[shotSlot[0]].level = 2;
							break;
						}
						setFirstShotStats(6, 8, 8, 2);
						shots[shotSlot[0]].level = 7;
						shots[shotSlot[0]].animTick = 0;
						break;
					default:
						break;
				}
				return;
			}
			shotSlot[0]++;
		}
	}

	/**
	 * Applies stats to shotSlot[shotLoop], the shot the calling loop is on.
	 */
	private void setLoopShotStats(int power, int halfWidth, int halfHeight, int speed)
	{
		shots[shotSlot[shotLoop]].power = power;
		shots[shotSlot[shotLoop]].halfWidth = halfWidth;
		shots[shotSlot[shotLoop]].halfHeight = halfHeight;
		shots[shotSlot[shotLoop]].speed = speed;
	}

	/**
	 * Applies stats to shotSlot[0], the first shot of the pattern.
	 */
	private void setFirstShotStats(int power, int halfWidth, int halfHeight, int speed)
	{
		shots[shotSlot[0]].power = power;
		shots[shotSlot[0]].halfWidth = halfWidth;
		shots[shotSlot[0]].halfHeight = halfHeight;
		shots[shotSlot[0]].speed = speed;
	}

	// picks the nearest of five fixed slopes toward the target for the current shot//
	private void aimShot(int distX, int distY)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		// Slopes dy/dx of at least 6, 5/3, 3/5 and 1/6 give (0,3), (1,3), (2,2) and (3,1),
		// otherwise (3,0). An offset of (10, 40) gives 40 < 60 but 120 >= 50, so (1,3) before the
		// signs.
		if (distY >= 6 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 0;
			shots[shotSlot[shotsCreated]].dy = 3;
		}
		else if (3 * distY >= 5 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 1;
			shots[shotSlot[shotsCreated]].dy = 3;
		}
		else if (5 * distY >= 3 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 2;
			shots[shotSlot[shotsCreated]].dy = 2;
		}
		else if (6 * distY >= distX)
		{
			shots[shotSlot[shotsCreated]].dx = 3;
			shots[shotSlot[shotsCreated]].dy = 1;
		}
		else
		{
			shots[shotSlot[shotsCreated]].dx = 3;
			shots[shotSlot[shotsCreated]].dy = 0;
		}
		shots[shotSlot[shotsCreated]].dx *= signX;
		shots[shotSlot[shotsCreated]].dy *= signY;
	}

	// turns a homing shot one step of twelve headings toward the target//
	private void steerShot12(int distX, int distY, int shotIndex)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		// The first quadrant maps to headings 0 (down), 11, 10 or 9 (right), and the signs then
		// mirror it. Straight up, (0, -10), gives 0 and then (18 - 0) % 12 = 6.
		if (distY >= 5 * distX)
		{
			shots[shotIndex].targetHeading = 0;
		}
		else if (distY >= distX)
		{
			shots[shotIndex].targetHeading = 11;
		}
		else if (5 * distY >= distX)
		{
			shots[shotIndex].targetHeading = 10;
		}
		else
		{
			shots[shotIndex].targetHeading = 9;
		}
		if (signX == -1)
		{
			shots[shotIndex].targetHeading = (12 - shots[shotIndex].targetHeading) % 12;
		}
		if (signY == -1)
		{
			shots[shotIndex].targetHeading = (12 - shots[shotIndex].targetHeading + 6) % 12;
		}
		// The heading turns one step toward the target each call. From heading 0 toward 3, (0 + 6)
		// % 12 = 6 is above 3 and 0 is below it, so it turns to 1.
		if (shots[shotIndex].heading != shots[shotIndex].targetHeading)
		{
			if (shots[shotIndex].heading < 6)
			{
				if ((shots[shotIndex].heading + 6) % 12 > shots[shotIndex].targetHeading && shots[shotIndex].heading < shots[shotIndex].targetHeading)
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 12;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
				else
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 11) % 12;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
			}
			else if ((shots[shotIndex].heading + 6) % 12 <= shots[shotIndex].targetHeading && shots[shotIndex].heading >= shots[shotIndex].targetHeading)
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 11) % 12;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
			else
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 12;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
		}
		// targetHeading now equals the new heading, and its vector is applied: 0 is down, 3 left,
		// 6 up and 9 right.
		switch (shots[shotIndex].targetHeading)
		{
			case 0:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = 3;
				return;
			case 1:
				shots[shotIndex].dx = -1;
				shots[shotIndex].dy = 2;
				return;
			case 2:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = 1;
				return;
			case 3:
				shots[shotIndex].dx = -3;
				shots[shotIndex].dy = 0;
				return;
			case 4:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = -1;
				return;
			case 5:
				shots[shotIndex].dx = -1;
				shots[shotIndex].dy = -2;
				return;
			case 6:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = -3;
				return;
			case 7:
				shots[shotIndex].dx = 1;
				shots[shotIndex].dy = -2;
				return;
			case 8:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = -1;
				return;
			case 9:
				shots[shotIndex].dx = 3;
				shots[shotIndex].dy = 0;
				return;
			case 10:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = 1;
				return;
			case 11:
				shots[shotIndex].dx = 1;
				shots[shotIndex].dy = 2;
				return;
			default:
				return;
		}
	}

	// turns a homing shot one step of eight headings toward the target//
	private void steerShot8(int distX, int distY, int shotIndex)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		// Eight headings: 0 down, 2 left, 4 up, 6 right, odd values diagonal. (10, 30) gives 0 and
		// (10, 10) gives 7, before the signs mirror them with 8 and 4 as steerShot12 does with 12
		// and 6.
		if (2 * distY >= 5 * distX)
		{
			shots[shotIndex].targetHeading = 0;
		}
		else if (5 * distY >= 2 * distX)
		{
			shots[shotIndex].targetHeading = 7;
		}
		else
		{
			shots[shotIndex].targetHeading = 6;
		}
		shots[shotIndex].dx *= signX;
		shots[shotIndex].dy *= signY;
		if (signX == -1)
		{
			shots[shotIndex].targetHeading = (8 - shots[shotIndex].targetHeading) % 8;
		}
		if (signY == -1)
		{
			shots[shotIndex].targetHeading = (8 - shots[shotIndex].targetHeading + 4) % 8;
		}
		// Turns one step toward the target, as steerShot12 does with eight headings.
		if (shots[shotIndex].heading != shots[shotIndex].targetHeading)
		{
			if (shots[shotIndex].heading < 4)
			{
				if ((shots[shotIndex].heading + 4) % 8 > shots[shotIndex].targetHeading && shots[shotIndex].heading < shots[shotIndex].targetHeading)
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 8;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
				else
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 7) % 8;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
			}
			else if ((shots[shotIndex].heading + 4) % 8 <= shots[shotIndex].targetHeading && shots[shotIndex].heading >= shots[shotIndex].targetHeading)
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 7) % 8;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
			else
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 8;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
		}
		switch (shots[shotIndex].targetHeading)
		{
			case 0:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = 3;
				return;
			case 1:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = 2;
				return;
			case 2:
				shots[shotIndex].dx = -3;
				shots[shotIndex].dy = 0;
				return;
			case 3:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = -2;
				return;
			case 4:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = -3;
				return;
			case 5:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = -2;
				return;
			case 6:
				shots[shotIndex].dx = 3;
				shots[shotIndex].dy = 0;
				return;
			case 7:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = 2;
				return;
			default:
				return;
		}
	}

	// sweeping fan: step 0..9 goes left to right and back//
	private void setSweepDirection(int step)
	{
		// Steps 0 and 5 are the wide diagonals; steps 1 to 4 go from left to right and 6 to 9
		// back. updateShots multiplies these by the shot's speed.
		switch (step)
		{
			case 0:
				shots[shotSlot[shotsCreated]].dx = -6;
				shots[shotSlot[shotsCreated]].dy = 6;
				return;
			case 1:
			case 9:
				shots[shotSlot[shotsCreated]].dx = -3;
				shots[shotSlot[shotsCreated]].dy = 8;
				return;
			case 2:
			case 8:
				shots[shotSlot[shotsCreated]].dx = -1;
				shots[shotSlot[shotsCreated]].dy = 9;
				return;
			case 3:
			case 7:
				shots[shotSlot[shotsCreated]].dx = 1;
				shots[shotSlot[shotsCreated]].dy = 9;
				return;
			case 4:
			case 6:
				shots[shotSlot[shotsCreated]].dx = 3;
				shots[shotSlot[shotsCreated]].dy = 8;
				return;
			case 5:
				shots[shotSlot[shotsCreated]].dx = 6;
				shots[shotSlot[shotsCreated]].dy = 6;
				return;
			default:
				return;
		}
	}

    public int unitIndex;
    public int shotIndex;

    private void updateShots() {
        // Assumes shots has at least 40 entries and playerShots at least 25. shotIndex is a field,
        // so it keeps the last index after the loop.
        for (shotIndex = 0; shotIndex < 40; ++shotIndex) {
            if (shots[shotIndex].active) {
                // The downward drift runs before the dying checks below, so hit shots still fall
                // one unit per update while scrolling is set. They skip everything after the
                // continue, including the bounds check and normal movement.
                if (shots[shotIndex].dying && scrolling) {
                    ++shots[shotIndex].y;
                }
                // Level 4 shots are destroyed together with any player shot they touch, with 2
                // pixels of slack, and re-aim every fifth tick before tick 60, eleven times in
                // all.
                if (shots[shotIndex].level == 4) {
                    if (shots[shotIndex].dying) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (playerShots[m].active
                                && player.active
                                && absDiff(shots[shotIndex].x, playerShots[m].x) <= shots[shotIndex].halfWidth + playerShots[m].halfWidth + 2
                                && absDiff(shots[shotIndex].y, playerShots[m].y) <= shots[shotIndex].halfHeight + playerShots[m].halfHeight + 2) {
                            shots[shotIndex].dying = true;
                            playerShots[m].active = false;
                        }
                    }
                    shots[shotIndex].animTick++;
                    if (shots[shotIndex].animTick % 5 == 0 && shots[shotIndex].animTick < 60 && player.active) {
                        steerShot12(player.x - shots[shotIndex].x, player.y - shots[shotIndex].y, shotIndex);
                    }
                } else if (shots[shotIndex].level == 5) {
                    // Level 5 shots are cancelled by player shots too but re-aim only at ticks 5
                    // and 10.
                    if (shots[shotIndex].dying) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (playerShots[m].active
                                && player.active
                                && absDiff(shots[shotIndex].x, playerShots[m].x) <= shots[shotIndex].halfWidth + playerShots[m].halfWidth
                                && absDiff(shots[shotIndex].y, playerShots[m].y) <= shots[shotIndex].halfHeight + playerShots[m].halfHeight) {
                            shots[shotIndex].dying = true;
                            playerShots[m].active = false;
                        }
                    }
                    shots[shotIndex].animTick++;
                    if (shots[shotIndex].animTick % 5 == 0 && shots[shotIndex].animTick < 12 && player.active) {
                        steerShot8(player.x - shots[shotIndex].x, player.y - shots[shotIndex].y, shotIndex);
                    }
                } else if (shots[shotIndex].level == 6) {
                    // Level 6 does not steer: animTick drives the sprite and box size, growing to
                    // 14 and shrinking back, and the shot is removed at tick 46.
                    if (shots[shotIndex].animTick < 15) {
                        shots[shotIndex].spriteIndex = 0;
                    } else if (shots[shotIndex].animTick < 22) {
                        shots[shotIndex].spriteIndex = 1;
                    } else if (shots[shotIndex].animTick < 25) {
                        shots[shotIndex].halfWidth = 7;
                        shots[shotIndex].halfHeight = 7;
                        shots[shotIndex].spriteIndex = 2;
                    } else if (shots[shotIndex].animTick < 28) {
                        shots[shotIndex].halfWidth = 9;
                        shots[shotIndex].halfHeight = 9;
                        shots[shotIndex].spriteIndex = 3;
                    } else if (shots[shotIndex].animTick < 35) {
                        shots[shotIndex].halfWidth = 14;
                        shots[shotIndex].halfHeight = 14;
                        shots[shotIndex].spriteIndex = 4;
                    } else if (shots[shotIndex].animTick < 40) {
                        shots[shotIndex].halfWidth = 12;
                        shots[shotIndex].halfHeight = 12;
                        shots[shotIndex].spriteIndex = 5;
                    } else if (shots[shotIndex].animTick < 43) {
                        shots[shotIndex].halfWidth = 9;
                        shots[shotIndex].halfHeight = 9;
                        shots[shotIndex].spriteIndex = 6;
                    } else if (shots[shotIndex].animTick < 46) {
                        shots[shotIndex].spriteIndex = 7;
                    } else {
                        shots[shotIndex].active = false;
                    }
                    shots[shotIndex].animTick++;
                } else if (shots[shotIndex].level == 7) {
                    // Level 7 behaves like level 4 but uses eight headings and no slack.
                    if (shots[shotIndex].dying) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (playerShots[m].active
                                && player.active
                                && absDiff(shots[shotIndex].x, playerShots[m].x) <= shots[shotIndex].halfWidth + playerShots[m].halfWidth
                                && absDiff(shots[shotIndex].y, playerShots[m].y) <= shots[shotIndex].halfHeight + playerShots[m].halfHeight) {
                            shots[shotIndex].dying = true;
                            playerShots[m].active = false;
                        }
                    }
                    shots[shotIndex].animTick++;
                    if (shots[shotIndex].animTick % 5 == 0 && shots[shotIndex].animTick < 60 && player.active) {
                        steerShot8(player.x - shots[shotIndex].x, player.y - shots[shotIndex].y, shotIndex);
                    }
                }
                // Bounds are checked before moving, against the 176 by 208 screen.
                if (shots[shotIndex].y > 208 || shots[shotIndex].x < 0 || shots[shotIndex].x > 176 || shots[shotIndex].y < 0) {
                    shots[shotIndex].active = false;
                } else {
                    shots[shotIndex].x += shots[shotIndex].speed * shots[shotIndex].dx;
                    shots[shotIndex].y += shots[shotIndex].speed * shots[shotIndex].dy;
                }
            }
        }
    }

    /**
     * Updates enemies[updatedEnemy], which the caller sets. command, duration, argument, enemyType
     * and endStep are overwritten with this enemy's current step on every call.
     */
    private void updateEnemy(){
           // Special enemies loop the middle of their script instead of ending; the stage 1
           // mid-boss returns to step 2 after step 9.
           if (enemies[updatedEnemy].special) {
                if (stage == 1) {
                    if (midBossActive && enemies[updatedEnemy].step > 9) {
                        enemies[updatedEnemy].step = 2;
                        enemies[updatedEnemy].stepTick = 0;
                    } else if (finalBossActive && enemies[updatedEnemy].step > 12) {
                        enemies[updatedEnemy].step = 3;
                        enemies[updatedEnemy].stepTick = 0;
                    }
                } else if (stage == 2) {
                    if (enemies[updatedEnemy].type == 16) {
                        if (enemies[updatedEnemy].step > 6) {
                            enemies[updatedEnemy].step = 2;
                            enemies[updatedEnemy].stepTick = 0;
                        }
                    } else if (enemies[updatedEnemy].type == 19) {
                        if (enemies[updatedEnemy].step > 11) {
                            enemies[updatedEnemy].step = 2;
                            enemies[updatedEnemy].stepTick = 0;
                        }
                    } else if (enemies[updatedEnemy].step > 3) {
                        enemies[updatedEnemy].step = 2;
                        enemies[updatedEnemy].stepTick = 0;
                    }
                } else if (stage == 3) {
                    if (midBossActive && enemies[updatedEnemy].step > 11) {
                        enemies[updatedEnemy].step = 2;
                        enemies[updatedEnemy].stepTick = 0;
                    } else if (finalBossActive && enemies[updatedEnemy].step > 5) {
                        enemies[updatedEnemy].step = 2;
                        enemies[updatedEnemy].stepTick = 0;
                    }
                }
            }
        if (stage == 1) {
            // Row layout: index 2 holds endStep, index 3 holds enemyType, and step n reads its
            // command, duration and argument from 3n+2, 3n+3 and 3n+4. For example, step 2 reads
            // 8, 9 and 10.
            this.command = (short) EnemyMove1.TYPE_MOVE1[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 2];
            this.duration = (short) EnemyMove1.TYPE_MOVE1[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 3];
            this.argument = (short) EnemyMove1.TYPE_MOVE1[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 4];
            // Column 3 holds the enemy type and column 2 the last step, the same for every step of
            // the row.
            this.enemyType = (short) EnemyMove1.TYPE_MOVE1[enemies[updatedEnemy].level][3];
            this.endStep = (short) EnemyMove1.TYPE_MOVE1[enemies[updatedEnemy].level][2];
        } else if (stage == 2) {
            this.command = (short) EnemyMove2.TYPE_MOVE2[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 2];
            this.duration = (short) EnemyMove2.TYPE_MOVE2[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 3];
            this.argument = (short) EnemyMove2.TYPE_MOVE2[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 4];
            this.enemyType = (short) EnemyMove2.TYPE_MOVE2[enemies[updatedEnemy].level][3];
            this.endStep = (short) EnemyMove2.TYPE_MOVE2[enemies[updatedEnemy].level][2];
        } else if (stage == 3) {
            this.command = (short) EnemyMove3.TYPE_MOVE3[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 2];
            this.duration = (short) EnemyMove3.TYPE_MOVE3[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 3];
            this.argument = (short) EnemyMove3.TYPE_MOVE3[enemies[updatedEnemy].level][enemies[updatedEnemy].step * 3 + 4];
            this.enemyType = (short) EnemyMove3.TYPE_MOVE3[enemies[updatedEnemy].level][3];
            this.endStep = (short) EnemyMove3.TYPE_MOVE3[enemies[updatedEnemy].level][2];
        }
        // A step runs duration + 1 updates, ticks 0 to duration. On its last tick the step fires
        // its pattern and advances, but the movement below still uses the command read above for
        // the old step.
        if (enemies[updatedEnemy].stepTick == duration) {
            if (argument != 0) {
                // fireShot reads enemies[enemyIndex], so the cursor is pointed at this enemy
                // first.
                enemyIndex = updatedEnemy;
                fireShot(enemyType, argument);
            }
            // After its last step the enemy is removed without an explosion or score.
            if (enemies[updatedEnemy].step == endStep) {
                enemies[updatedEnemy].active = false;
                return;
            }
            enemies[updatedEnemy].step++;
            enemies[updatedEnemy].stepTick = -1;
        }
        enemies[updatedEnemy].stepTick++;
           // Some types pick their sprite from the current command.
           switch (enemyType) {
               case 0:
                   if (command == 27) {
                       enemies[updatedEnemy].altSprite = true;
                   } else {
                       enemies[updatedEnemy].altSprite = false;
                   }

                   break;
               case 1:
                   // Type 1 with command 26 moves down 5 and returns. That skips the drift
                   // cancel and the command switch below.
                   if (command == 26) {
                       enemies[updatedEnemy].y += 5;
                       return;
                   }
                   break;
               case 4:
                   if (command == 38 && enemies[updatedEnemy].stepTick != 0) {
                       enemies[updatedEnemy].altSprite = true;
                   } else {
                       enemies[updatedEnemy].altSprite = false;
                   }
                   break;
               case 12:
                   if (command == 30) {
                       enemies[updatedEnemy].spriteIndex = 1;
                   } else if (command == 31) {
                       enemies[updatedEnemy].spriteIndex = 2;
                   } else if (command == 32) {
                       enemies[updatedEnemy].spriteIndex = 3;
                   }
                   break;
               case 23:
               case 51:
                   if (command == 11) {
                       enemies[updatedEnemy].spriteIndex = 0;
                   } else if (command == 33) {
                       enemies[updatedEnemy].spriteIndex = 1;
                   } else {
                       enemies[updatedEnemy].spriteIndex = 2;
                   }
                   break;
               case 24:
                   // Type 24 maps commands 9 to 16 to rotation indexes that drawRotation8 reads
                   // from spriteIndex.
                   switch (command) {
                       case 9:
                           enemies[updatedEnemy].spriteIndex = 6;
                           break;
                       case 10:
                           enemies[updatedEnemy].spriteIndex = 2;
                           break;
                       case 11:
                           enemies[updatedEnemy].spriteIndex = 0;
                           break;
                       case 12:
                           enemies[updatedEnemy].spriteIndex = 4;
                           break;
                       case 13:
                           enemies[updatedEnemy].spriteIndex = 7;
                           break;
                       case 14:
                           enemies[updatedEnemy].spriteIndex = 1;
                           break;
                       case 15:
                           enemies[updatedEnemy].spriteIndex = 5;
                           break;
                       case 16:
                           enemies[updatedEnemy].spriteIndex = 3;
                           break;
                   }
                   break;
           }
           // Commands 0..8 and 27 all add one to y below. This decrement cancels that drift
           // whenever midBossActive, finalBossActive or stageCleared is set.
           if ((midBossActive || finalBossActive || stageCleared) && (command <= 8 || command == 27)) {
               enemies[updatedEnemy].y--;

           }
           // Commands 0 to 7 and 27 add one pixel of downward drift; 9 to 16 move without it.
           // Diagonals 4 to 7 and 13 to 16 move speed - 1 on each axis, and 18 to 25 move
           // unevenly: with speed 5, command 18 moves x by 2 and y by 4.
           switch (command) {
               case 0:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed;
                   ++enemies[updatedEnemy].y;
                   break;
               case 1:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed;
                   ++enemies[updatedEnemy].y;
                   break;
               case 2:
               // Commands 30..32 move like command 2 (speed + 1 downward); type 12 picks their
               // sprite above.
               case 30:
               case 31:
               case 32:
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed;
                   ++enemies[updatedEnemy].y;
                   break;
               case 3:
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed;
                   ++enemies[updatedEnemy].y;
                   break;
               case 4:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   ++enemies[updatedEnemy].y;
                   break;
               case 5:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   ++enemies[updatedEnemy].y;
                   break;
               case 6:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   ++enemies[updatedEnemy].y;
                   break;
               case 7:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   ++enemies[updatedEnemy].y;
                   break;
               case 8:
               case 34:
                   ++enemies[updatedEnemy].y;
                   break;
               case 9:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed;
                   break;
               case 10:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed;
                   break;
               case 11:
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed;
                   break;
               case 12:
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed;
                   break;
               case 13:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   break;
               case 14:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   break;
               case 15:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   break;
               case 16:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   break;
               case 17:
                   // Command 17 holds position; type 4 spins its animation four steps at a time.
                   if (enemyType == 4) {
                       enemies[updatedEnemy].animTick = (enemies[updatedEnemy].animTick + 4) % 16;
                   }
                   break;
               case 18:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 3;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   break;
               case 19:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 3;
                   break;
               case 20:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 3;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 1;
                   break;
               case 21:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y += enemies[updatedEnemy].speed - 3;
                   break;
               case 22:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 3;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   break;
               case 23:
                   enemies[updatedEnemy].x += enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 3;
                   break;
               case 24:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 3;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 1;
                   break;
               case 25:
                   enemies[updatedEnemy].x -= enemies[updatedEnemy].speed - 1;
                   enemies[updatedEnemy].y -= enemies[updatedEnemy].speed - 3;
                   break;
               case 27:
                   if (enemyType == 1) {
                       enemies[updatedEnemy].animTick = (enemies[updatedEnemy].animTick + 1) % 16;
                   }
                   ++enemies[updatedEnemy].y;
                   break;
               // Command 33 holds still, 35 rises one pixel and 38 only speeds the animation.
               case 33:
                   break;
               case 35:
                   --enemies[updatedEnemy].y;
                   break;
               case 38:
                   enemies[updatedEnemy].animTick = (enemies[updatedEnemy].animTick + 4) % 16;
                   break;
           }

    }

    /**
     * Loads the opening story; the leading '&' breaks push its first text line below the top of
     * the scene.
     */
    private void loadStory() {
        dialoguePages = wrapText(fntNormal,
                "&&&&&&&& Amond Empire planet, located within the Lind Solar System of the Tree Nut Galaxy, " +
                        "has come close to ruin through the incessant attacks of the Cora Empire." +
                        "& Lady Amond, Princess warrior, is trying to fight against the perpetrating force and " +
                        "the only way is to fly back in time to warn her planet of the soon-to-come danger." +
                        "& However, her efforts seemed to have gone in vain as the time machine inexplicably " +
                        "crash-landed on earth." +
                        "&&" +
                        "& Meanwhile, Earth was wrapped up in its own chaos. Cora Empire had also invaded Earth and " +
                        "its main inhabitants, the dragons, were becoming extinct." +
                        "&" +
                       " Feanon, a prophet and the King of dragons, had long predicted the end of his kingdom. But he had a mission to complete before the end.  "+
                       "It was foretold that near the end a " +
                        "star would fall, and only by helping to restore it to its place would a new era open to end the chaos." +
                        "&&" +
                        "& Perhaps, what led Amond to Feanon was fate. The instant they met, Feanon instinctively knew what was to come and agreed to help Amond. " +
                        "It was the beginning of an endless journey." +
                        "&&&&&&&&&&&&&&&"
                , 156);
    }

    protected void loadSound() {
        try {
            // A failure stops loading and leaves later players null; playSound and stopSound
            // absorb the exceptions that causes.
            for (int sound = 0; sound < 7; ++sound) {
                InputStream stream;
                stream = this.getClass().getResourceAsStream("/sound/" + sound + ".mid");
                SOUNDS[sound] = Manager.createPlayer(stream, "audio/midi");
                (SOUNDS[sound]).realize();
                stream = null;
                if (sound < 5) {
                    (SOUNDS[sound]).setLoopCount(255);
                } else {
                    (SOUNDS[sound]).setLoopCount(1);
                }
            }

        } catch (Exception e1) {
        }
    }


    /**
     * Staging copies of one stage record, filled by saveProgress before writing.
     */
    protected int savedPlayerLevel;
    protected int savedSlot0;
    protected int savedSlot1;
    protected int savedSlot2;
    protected int savedSlot3;
    protected int savedSlot4;
    protected int savedItemCount;
    protected int savedSelectedItem;
    protected int savedLives;

    /**
     * Record 1 holds options, record 2 the five high scores, and records 3 to 8 the six stage
     * slots of 40 bytes, read from record slot + 1. With fewer than 2 records the store is new, so
     * the eight records are created with defaults instead of being read.
     */
    protected void loadProgress(int slot) {
        System.gc();
        try {
            this.recordStore = RecordStore.openRecordStore("dragon1", true);
            byte[] buf = new byte[40];
            byte[] scoreBuf = new byte[20];
            if (this.recordStore.getNumRecords() < 2) {
                options[0] = 1;
                //the 0th option is unlocked stages
                options[1] = 1;
                options[2] = 0;
                options[3] = 1;

                for (int j = buf.length - 1; j >= 0; j--) {
                    buf[j] = 0;
                }
                this.recordStore.addRecord(options, 0, options.length);
                this.recordStore.addRecord(scoreBuf, 0, scoreBuf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);


                // Each new stage slot starts at level 0, score 0, no items and hp 19.
                writeInt(buf, 0, 0);
                writeInt(buf, 4, 0);

                writeInt(buf, 8, 0);
                writeInt(buf, 12, 0);
                writeInt(buf, 16, 0);
                writeInt(buf, 20, 0);
                writeInt(buf, 24, 0);
                writeInt(buf, 28, 0);
                writeInt(buf, 32, 0);

                writeInt(buf, 36, 19);
                this.recordStore.setRecord(3, buf, 0, buf.length);
                this.recordStore.setRecord(4, buf, 0, buf.length);
                this.recordStore.setRecord(5, buf, 0, buf.length);
                this.recordStore.setRecord(6, buf, 0, buf.length);
                this.recordStore.setRecord(7, buf, 0, buf.length);
                this.recordStore.setRecord(8, buf, 0, buf.length);

            } else if (slot < 2) {
                // Slots 0 and 1 read the options and the high scores.
                options = this.recordStore.getRecord(1);
                byte[] record = this.recordStore.getRecord(2);
                for (int j = 0; j < 5; j++) {
                    this.highScores[j] = this.readInt(record, 4 * j);
                }
            } else {
                // Stage slots restore level, items and hp; the score is read and then set to 0.
                byte[] record = this.recordStore.getRecord(slot + 1);
                player.level = this.readInt(record, 0);
                player.score = this.readInt(record, 4);
                itemSlots[0] = this.readInt(record, 8);
                itemSlots[1] = this.readInt(record, 12);
                itemSlots[2] = this.readInt(record, 16);
                itemSlots[3] = this.readInt(record, 20);
                itemSlots[4] = this.readInt(record, 24);
                this.itemCount = this.readInt(record, 28);
                this.selectedItem = this.readInt(record, 32);
                player.hp = this.readInt(record, 36);
                player.score = 0;
            }
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Slot 0 writes the options, slot 1 the high scores, slots 2 to 4 the easy stage records and 5
     * to 7 the hard ones. Each stage slot is written to record slot + 1.
     */
    protected void saveProgress(int slot)

    {
        if (slot < 2) {
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                if (slot != 0) {
                    byte[] buf = new byte[20];
                    for (int j = 0; j < 5; j++) {
                        this.writeInt(buf, 4 * j, this.highScores[j]);
                    }
                    this.recordStore.setRecord(2, buf, 0, buf.length);

                } else {
                    this.recordStore.setRecord(1, options, 0, options.length);
                    if (options[1] == 0) {
                    }

                }
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        } else if (slot < 5) {
            // Reaching a stage slot unlocks one more row of the stage list, up to 3: slot 3 with
            // options[0] at 1 raises it to 2.
            if (options[0] < slot - 1 && options[0] < 3) {
                options[0] = (byte) (options[0] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, options, 0, options.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }

            }
            this.savedPlayerLevel = player.level;
            this.savedPlayerScore = player.score;
            this.savedSlot0 = itemSlots[0];
            this.savedSlot1 = itemSlots[1];
            this.savedSlot2 = itemSlots[2];
            this.savedSlot3 = itemSlots[3];
            this.savedSlot4 = itemSlots[4];
            this.savedItemCount = this.itemCount;
            this.savedSelectedItem = this.selectedItem;
            this.savedLives = player.hp;
            // Layout: type 0, score 4, itemSlots 8..24, itemCount 28, selectedItem 32, lives 36.
            // loadProgress reads the same offsets.
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] buf = new byte[40];
                this.writeInt(buf, 0, this.savedPlayerLevel);
                this.writeInt(buf, 4, this.savedPlayerScore);
                this.writeInt(buf, 8, this.savedSlot0);
                this.writeInt(buf, 12, this.savedSlot1);
                this.writeInt(buf, 16, this.savedSlot2);
                this.writeInt(buf, 20, this.savedSlot3);
                this.writeInt(buf, 24, this.savedSlot4);
                this.writeInt(buf, 28, this.savedItemCount);
                this.writeInt(buf, 32, this.savedSelectedItem);
                this.writeInt(buf, 36, this.savedLives);
                this.recordStore.setRecord(slot + 1, buf, 0, buf.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        } else {
            // Hard mode keeps its unlock count in options[3] and compares it with slot - 4.
            if (options[3] < slot - 4 && options[3] < 3) {
                options[3] = (byte) (options[3] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, options, 0, options.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }

            }
            this.savedPlayerLevel = player.level;

            this.savedPlayerScore = player.score;
            this.savedSlot0 = itemSlots[0];
            this.savedSlot1 = itemSlots[1];
            this.savedSlot2 = itemSlots[2];
            this.savedSlot3 = itemSlots[3];
            this.savedSlot4 = itemSlots[4];
            this.savedItemCount = this.itemCount;
            this.savedSelectedItem = this.selectedItem;
            this.savedLives = player.hp;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] buf = new byte[40];
                this.writeInt(buf, 0, this.savedPlayerLevel);
                this.writeInt(buf, 4, this.savedPlayerScore);
                this.writeInt(buf, 8, this.savedSlot0);
                this.writeInt(buf, 12, this.savedSlot1);
                this.writeInt(buf, 16, this.savedSlot2);
                this.writeInt(buf, 20, this.savedSlot3);
                this.writeInt(buf, 24, this.savedSlot4);
                this.writeInt(buf, 28, this.savedItemCount);
                this.writeInt(buf, 32, this.savedSelectedItem);
                this.writeInt(buf, 36, this.savedLives);
                this.recordStore.setRecord(slot + 1, buf, 0, buf.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }

        }
    }

    /**
     * Inserts player.score before the first lower score, shifting lower ones down and dropping the
     * last; equal scores are not displaced. [500, 300, 100, 0, 0] with 350 becomes [500, 350, 300,
     * 100, 0].
     */
    protected void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (this.highScores[i] < player.score) {
                if (4 != i) {
                    int[] shifted = new int[4 - i];
                    System.arraycopy(this.highScores, i, shifted, 0, shifted.length);
                    System.arraycopy(shifted, 0, this.highScores, i + 1, shifted.length);
                }
                this.highScores[i] = player.score;
                return;
            }
        }
    }


    // big-endian int stored in four bytes
    private int readInt(byte[] buf, int offset) {
        return (buf[0 + offset] & 0xFF) << 24 |
                (buf[1 + offset] & 0xFF) << 16 |
                (buf[2 + offset] & 0xFF) << 8 |
                (buf[3 + offset] & 0xFF);
    }

    /**
     * Writes value as four big-endian bytes, the inverse of readInt.
     */
    private void writeInt(byte[] buf, int offset, int value) {
        buf[0 + offset] = (byte) (value >> 24 & 0xFF);
        buf[1 + offset] = (byte) (value >> 16 & 0xFF);
        buf[2 + offset] = (byte) (value >> 8 & 0xFF);
        buf[3 + offset] = (byte) (value >> 0 & 0xFF);

    }
    /**
     * This is the shared loop cursor. Every drawing loop here sets it, and calcDirection reads it
     * to choose which enemy's heading to write, so nothing called inside a loop may move it.
     */
    public int drawIndex;

    // Renders one 3-tile-high strip of the map into the next background buffer.
    private void buildBackground(int frame) {
        MapTile tileMap = new MapTile();
        try {
            // frame % 3 picks the stage map: 1 uses mapTile1 and sheet 87 with 12 tiles per row, 2
            // uses mapTile2 and sheet 103 with 8, and 0 uses mapTile3 and sheet 120 with 18.
            if (frame % 3 == 1) {
                // Each strip goes into buffer ((frame - 1) / 3) % 6 and reads three map rows that
                // move up 3 rows per strip. resetStage fills buffers 0 to 5 with frames stage +
                // 3j; run()'s next build for stage 1, frame 19, reuses buffer 0.
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        byte tile = MapTile.mapTile1[(row + (98 - 3 * ((frame - 1) / 3))) * 11 + col];
                        // The tile number picks its 16-pixel cell in the sheet by column tile % 12
                        // and row tile / 12.
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[87], (tile % 12) * 16, (tile / 12) * 16, 16, 16);
                    }
            } else if (frame % 3 == 2) {
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        byte tile = MapTile.mapTile2[(row + (105 - 3 * ((frame - 2) / 3))) * 11 + col];
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[103], (tile % 8) * 16, (tile / 8) * 16, 16, 16);
                    }
            } else if (frame % 3 == 0) {
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        byte tile = MapTile.mapTile3[(row + (108 - 3 * ((frame - 3) / 3))) * 11 + col];
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[120], (tile % 18) * 16, (tile / 18) * 16, 16, 16);
                    }
            }
        } catch (Exception e) {
        }
        tileMap = null;
    }
/**
 * Clears the screen to black and draws the six strips 48 pixels apart.
 */
private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        if (!player.active) lightningActive = false;
        // While lightningActive is set, the background is skipped on 8 of every 16 cycleCounter values,
        // which makes it blink.
        if (lightningActive && (cycleCounter % 16 == 0 || cycleCounter % 16 == 1 ||
                cycleCounter % 16 == 4 || cycleCounter % 16 == 5 || cycleCounter % 16 == 6 ||
                cycleCounter % 16 == 7 || cycleCounter % 16 == 10 || cycleCounter % 16 == 11)) return;
        // The ring is ordered by lastBG so the newest strip is highest. With lastBG 0 and
        // scrollOffset 0, buffer 0 sits at y -80 and buffer 1 at 160, and all move down as
        // scrollOffset grows.
        for (drawIndex = 5; drawIndex >= 0; drawIndex--)
            graphics.drawImage(bufI[drawIndex], 0, (6 - drawIndex + lastBG) % 6 * 48 + scrollOffset - 80, 0);
    }

    /**
     * Draws the player and its overlays and advances the blink, glow, death, shield and
     * hit-overlay counters, so it must run exactly once per frame.
     */
    private void drawPlayer(Graphics graphics) {
        playerAnimTick++;
        if (playerAnimTick >= 12) playerAnimTick = 0;
        // playerAnimTick runs 0-11: frames 0-3 show sprite +1, 4-5 +2, 6-10 +3 and 11 +2. Levels come
        // in groups of three sharing a sprite set, so level 4 uses images 4-6.
        if (playerAnimTick < 4 && isBlinkVisible()) graphics.drawImage(images[1 + 3 * (player.level / 3)], player.x - 16, player.y - 16, 0);
        else if (playerAnimTick < 6 && isBlinkVisible()) graphics.drawImage(images[2 + 3 * (player.level / 3)], player.x - 16, player.y - 16, 0);
        else if (playerAnimTick < 11 && isBlinkVisible()) graphics.drawImage(images[3 + 3 * (player.level / 3)], player.x - 16, player.y - 16, 0);
        else if (playerAnimTick <= 12 && isBlinkVisible()) graphics.drawImage(images[2 + 3 * (player.level / 3)], player.x - 16, player.y - 16, 0);
        // The blink lasts 24 frames and leaves blinkCounter at 0.
        if (blinking) { if (blinkCounter > 22) { blinking = false; blinkCounter = -1; } blinkCounter++; }
        if (powerUpGlow && player.pickupGlow) {
            // 15 frames of power-up glow, 5 frames for each of images 32, 33 and 34. animTick is not
            // reset here.
            if (player.animTick < 15) graphics.drawImage(images[32 + player.animTick / 5], player.x - 20, player.y - 20, 0);
            else { player.pickupGlow = false; powerUpGlow = false; } player.animTick++;
        } else if (player.pickupGlow) {
            if (player.animTick < 15) graphics.drawImage(images[35 + player.animTick / 5], player.x - 20, player.y - 20, 0);
            else player.pickupGlow = false; player.animTick++;
        }
        // The death animation lasts 35 frames.
        if (player.dying) {
            player.frame++;
            // After 35 dying frames the player is removed, and gameOver is set at the same
            // moment.
            if (player.frame >= 35) { player.active = false; gameOver = true; }
        }
        if (shieldActive) {
            // The shield shows steadily until 82, flickers until 97 and ends at 100.
            if (shieldTimer < 82) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (shieldTimer >= 85 && shieldTimer < 88) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (shieldTimer >= 91 && shieldTimer < 94) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (shieldTimer >= 97) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            if (shieldTimer >= 100) shieldActive = false; shieldTimer++;
        }
        // The hit overlay plays images 65 to 68 over 8 frames at the pushed position.
        if (player.hasBlast) {
            graphics.drawImage(images[65 + player.blastFrame / 2], player.x + player.pushX - 8, player.y + player.pushY - 8, 0);
            player.blastFrame++;
            if (player.blastFrame > 7) { player.hasBlast = false; player.blastFrame = 0; }
        }
    }

private void drawHalo(Graphics graphics) {
        // Draws pairs of halo sprites from the folded frame down in steps of 3; frame 9 draws
        // levels 9, 6, 3 and 0, each 6 pixels higher per level.
        haloLevel = breathFrame;
        if (haloLevel > 15 && haloLevel % 3 == 0) haloLevel = 15;
        if (haloLevel > 15 && haloLevel % 3 == 1) haloLevel = 13;
        if (haloLevel > 15 && haloLevel % 3 == 2) haloLevel = 14;
        for (; haloLevel >= 0; haloLevel -= 3) {
            graphics.drawImage(images[haloSprite(haloLevel)], player.x - 7 - haloLevel - 16, player.y - 31 - haloLevel * 6, 0);
            graphics.drawImage(images[haloSprite(haloLevel)], player.x + 7 + haloLevel - 16, player.y - 31 - haloLevel * 6, 0);
        }
        breathFrame++;
        // breathFrame runs 0-50, and breathActive is cleared at the wrap.
        if (breathFrame > 50) { breathActive = false; breathFrame = 0; }
    }

    /**
     * Halo sprite for a folded frame: 0 to 2 give 19, rising to 22 for 13 to 15.
     */
    private int haloSprite(int level) {
        if (level <= 2) return 19;
        if (level <= 7) return 20;
        if (level <= 12) return 21;
        if (level <= 15) return 22;
        return 0;
    }

    /**
     * Chain segment sprite: 0 to 3 give 78, rising to 81 for 14 to 18.
     */
    private int levelSprite(int level) {
        if (level <= 3) return 78;
        if (level <= 8) return 79;
        if (level <= 13) return 80;
        if (level <= 18) return 81;
        return 0;
    }

    private void drawPlayerShots(Graphics graphics) {
        // drawIndex is a shared field. Methods that read enemies, shots or particles at
        // drawIndex rely on the current loop value, and this loop overwrites it.
        for (drawIndex = 0; drawIndex < 25; drawIndex++) {
            if (playerShots[drawIndex].active) {
                // level % 3 picks the sprite size: 8, 16 or 32 px, each centred on x, y.
                switch (playerShots[drawIndex].level % 3) {
                    case 0: drawFlip(10, playerShots[drawIndex].pose, playerShots[drawIndex].x - 4, playerShots[drawIndex].y - 4); break;
                    case 1: drawFlip(13, playerShots[drawIndex].pose, playerShots[drawIndex].x - 8, playerShots[drawIndex].y - 8); break;
                    case 2: drawFlip(16, playerShots[drawIndex].pose, playerShots[drawIndex].x - 16, playerShots[drawIndex].y - 16); break;
                }
            }
        }
    }

    private void drawStack(Graphics graphics) {
        columnIndex = fireStreamTick;
        // The column is fireStreamTick * 8 px high. Example: 10 gives an 80 px clip of image 23, then
        // a full image 24 at 6 and a 16 px clip at 2.
        drawClippedImage(graphics, player.x - 16, player.y - columnIndex * 8 - 8, images[23], 0, 0, 32, columnIndex * 8);
        if (columnIndex <= 4) return;
        for (columnIndex -= 4; columnIndex > 4; columnIndex -= 4)
            graphics.drawImage(images[24], player.x - 16, player.y - columnIndex * 8 - 8, 0);
        drawClippedImage(graphics, player.x - 16, player.y - columnIndex * 8 - 8, images[24], 0, 0, 32, columnIndex * 8);
    }

    /**
     * Six full column images stacked above baseY, rising 8 pixels per tick.
     */
    private void drawBase(Graphics graphics) {
        for (columnIndex = 0; columnIndex < 6; columnIndex++)
            graphics.drawImage(images[24], baseX - 16, baseY - columnIndex * 32 - 32 - fireStreamTick * 8, 0);
    }

    /**
     * Draws rings of lightning bolts around the player at growing distances and advances
     * cycleCounter once per call.
     */
    private void drawLights(Graphics graphics) {
        if (cycleCounter >= 36) { lightningActive = false; return; }
        // lightFrame is the animation frame 0-2. It must be set before the drawRotateLight calls, which
        // read it.
        lightFrame = cycleCounter % 3;
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36);
        graphics.drawImage(images[25 + lightFrame], player.x + 24 + 36 - 36, player.y - 12, 0);
        graphics.drawImage(images[25 + lightFrame], player.x - 24 - 36 - 36, player.y - 12, 0);
        graphics.drawImage(images[28 + lightFrame], player.x + 16 + 28 - 28, player.y + 12 + 28 - 28, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28, player.y + 12 + 28 - 28);
        drawRotateLight(28, player.x + 16 + 28 - 28, player.y - 12 - 28 - 28);
        graphics.drawImage(images[28 + lightFrame], player.x - 16 - 28 - 28, player.y - 12 - 28 - 28, 0);
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36 + 72);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36 - 72);
        graphics.drawImage(images[25 + lightFrame], player.x + 24 + 36 - 36 + 72, player.y - 12, 0);
        graphics.drawImage(images[25 + lightFrame], player.x - 24 - 36 - 36 - 72, player.y - 12, 0);
        graphics.drawImage(images[28 + lightFrame], player.x + 16 + 28 - 28 + 56, player.y + 12 + 28 - 28 + 56, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28 - 56, player.y + 12 + 28 - 28 + 56);
        drawRotateLight(28, player.x + 16 + 28 - 28 + 56, player.y - 12 - 28 - 28 - 56);
        graphics.drawImage(images[28 + lightFrame], player.x - 16 - 28 - 28 - 56, player.y - 12 - 28 - 28 - 56, 0);
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36 + 72 + 72);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36 - 72 - 72);
        graphics.drawImage(images[28 + lightFrame], player.x + 16 + 28 - 28 + 56 + 56, player.y + 12 + 28 - 28 + 56 + 56, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28 - 56 - 56, player.y + 12 + 28 - 28 + 56 + 56);
        drawRotateLight(28, player.x + 16 + 28 - 28 + 56 + 56, player.y - 12 - 28 - 28 - 56 - 56);
        graphics.drawImage(images[28 + lightFrame], player.x - 16 - 28 - 28 - 56 - 56, player.y - 12 - 28 - 28 - 56 - 56, 0);
        cycleCounter++;
    }

    /**
     * Used for the smaller enemies' death; it reads enemies[drawIndex], so it runs inside the
     * drawEnemies loop.
     */
    private void drawEnemyBlast(Graphics graphics, int dx, int dy) {
        // The blast spans frame values 0-12. At 4 and 8 two sprites overlap. While scrolling, the
        // sprite drifts down 1 px per frame tick.
        if (0 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 4)
            graphics.drawImage(images[38], enemies[drawIndex].x - 8 + dx, scrolling ? enemies[drawIndex].y - 8 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 8 + dy, 0);
        if (4 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 8)
            graphics.drawImage(images[39], enemies[drawIndex].x - 8 + dx, scrolling ? enemies[drawIndex].y - 8 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 8 + dy, 0);
        if (8 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 12)
            graphics.drawImage(images[40], enemies[drawIndex].x - 8 + dx, scrolling ? enemies[drawIndex].y - 8 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 8 + dy, 0);
    }

    /**
     * Large burst over frames 0 to 12 with overlaps at 4, 6 and 9, shifted by (dx, dy).
     */
    private void drawBurst(Graphics graphics, int dx, int dy) {
        if (0 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 4)
            graphics.drawImage(images[41], enemies[drawIndex].x - 16 + dx, scrolling ? enemies[drawIndex].y - 16 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 16 + dy, 0);
        if (4 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 6)
            graphics.drawImage(images[42], enemies[drawIndex].x - 16 + dx, scrolling ? enemies[drawIndex].y - 16 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 16 + dy, 0);
        if (6 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 9)
            graphics.drawImage(images[43], enemies[drawIndex].x - 16 + dx, scrolling ? enemies[drawIndex].y - 16 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 16 + dy, 0);
        if (9 <= enemies[drawIndex].frame && enemies[drawIndex].frame <= 12)
            graphics.drawImage(images[44], enemies[drawIndex].x - 16 + dx, scrolling ? enemies[drawIndex].y - 16 + dy + enemies[drawIndex].frame : enemies[drawIndex].y - 16 + dy, 0);
    }

    // Activates the first free particle slot; a negative frame delays its start.
    private void spawnParticleAtEnemy(int dx, int dy, int delay, int kind) {
        // When all 30 slots are busy, the particle is dropped.
        for (int index = 0; index < 30; index++) {
            if (particles[index].active) continue;
            particles[index].x = enemies[drawIndex].x + dx;
            particles[index].y = enemies[drawIndex].y + dy;
            particles[index].active = true;
            particles[index].frame = 0 - delay;
            particles[index].kind = kind;
            break;
        }
    }

    /**
     * Same as spawnParticleAtEnemy but centred on the player; hurtPlayer uses it for the death
     * bursts.
     */
    private void spawnParticleAtPlayer(int dx, int dy, int delay, int kind) {
        for (int index = 0; index < 30; index++) {
            if (particles[index].active) continue;
            particles[index].x = player.x + dx;
            particles[index].y = player.y + dy;
            particles[index].active = true;
            particles[index].frame = 0 - delay;
            particles[index].kind = kind;
            break;
        }
    }

    /**
     * Kinds 1 and 3 use the small explosion and others the large burst; kinds below 3 drift with
     * the scroll.
     */
    private void updateParticles(Graphics graphics) {
        for (drawIndex = 0; drawIndex < 30; drawIndex++) {
            if (particles[drawIndex].active) {
                if (scrolling && particles[drawIndex].kind < 3) particles[drawIndex].y++;
                if (particles[drawIndex].frame < 0) particles[drawIndex].frame++;
                else {
                    if (particles[drawIndex].kind == 1 || particles[drawIndex].kind == 3) {
                        if (0 <= particles[drawIndex].frame && particles[drawIndex].frame <= 4)
                            graphics.drawImage(images[38], particles[drawIndex].x - 8, particles[drawIndex].y - 8, 0);
                        if (4 <= particles[drawIndex].frame && particles[drawIndex].frame <= 8)
                            graphics.drawImage(images[39], particles[drawIndex].x - 8, particles[drawIndex].y - 8, 0);
                        if (8 <= particles[drawIndex].frame && particles[drawIndex].frame <= 12)
                            graphics.drawImage(images[40], particles[drawIndex].x - 8, particles[drawIndex].y - 8, 0);
                    } else {
                        if (0 <= particles[drawIndex].frame && particles[drawIndex].frame <= 4)
                            graphics.drawImage(images[41], particles[drawIndex].x - 16, particles[drawIndex].y - 16, 0);
                        if (4 <= particles[drawIndex].frame && particles[drawIndex].frame <= 6)
                            graphics.drawImage(images[42], particles[drawIndex].x - 16, particles[drawIndex].y - 16, 0);
                        if (6 <= particles[drawIndex].frame && particles[drawIndex].frame <= 9)
                            graphics.drawImage(images[43], particles[drawIndex].x - 16, particles[drawIndex].y - 16, 0);
                        if (9 <= particles[drawIndex].frame && particles[drawIndex].frame <= 12)
                            graphics.drawImage(images[44], particles[drawIndex].x - 16, particles[drawIndex].y - 16, 0);
                    }
                    particles[drawIndex].frame++;
                    // Visible for 13 ticks, frame 0-12, after which the slot is freed for reuse.
                    if (particles[drawIndex].frame > 12) particles[drawIndex].active = false;
                }
            }
        }
    }

/**
 * Draws a sprite and its mirror dx pixels to the right, forming a symmetric body.
 */
private void drawMirror(int sprite, int x, int y, int dx) {
        dg.drawImage(images[sprite], x, y, 0, 0);
        dg.drawImage(images[sprite], x + dx, y, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawRotateLight(int sprite, int x, int y) {
        // Uses lightFrame, so it follows the caller's current animation frame.
        dg.drawImage(images[sprite + lightFrame], x, y, 0, DirectGraphics.ROTATE_90);
    }

    /**
     * Draws a sprite turned by ROTATE_90.
     */
    private void drawRotate90(int sprite, int x, int y) {
        dg.drawImage(images[sprite], x, y, 0, DirectGraphics.ROTATE_90);
    }

    /**
     * Even variants use the sprite and odd ones sprite + 1, turned 0, 270, 180 or 90 degrees per
     * pair; this matches the eight headings of calcDirection and steerShot8.
     */
    private void drawRotation8(int sprite, int variant, int x, int y) {
        switch (variant) {
            case 0: dg.drawImage(images[sprite], x, y, 0, 0); break;
            case 1: dg.drawImage(images[sprite + 1], x, y, 0, 0); break;
            case 2: dg.drawImage(images[sprite], x, y, 0, DirectGraphics.ROTATE_270); break;
            case 3: dg.drawImage(images[sprite + 1], x, y, 0, DirectGraphics.ROTATE_270); break;
            case 4: dg.drawImage(images[sprite], x, y, 0, DirectGraphics.ROTATE_180); break;
            case 5: dg.drawImage(images[sprite + 1], x, y, 0, DirectGraphics.ROTATE_180); break;
            case 6: dg.drawImage(images[sprite], x, y, 0, DirectGraphics.ROTATE_90); break;
            case 7: dg.drawImage(images[sprite + 1], x, y, 0, DirectGraphics.ROTATE_90); break;
        }
    }

    private void drawRotation12(int sprite, int offset, int variant) {
        // 12 directions come from three sprites × four rotations. Position comes from
        // shots[drawIndex], so it must be called inside a shots loop.
        switch (variant) {
            case 0: dg.drawImage(images[sprite], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, 0); break;
            case 1: dg.drawImage(images[sprite + 1], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, 0); break;
            case 2: dg.drawImage(images[sprite + 2], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, 0); break;
            case 3: dg.drawImage(images[sprite], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 4: dg.drawImage(images[sprite + 1], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 5: dg.drawImage(images[sprite + 2], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 6: dg.drawImage(images[sprite], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 7: dg.drawImage(images[sprite + 1], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 8: dg.drawImage(images[sprite + 2], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 9: dg.drawImage(images[sprite], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
            case 10: dg.drawImage(images[sprite + 1], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
            case 11: dg.drawImage(images[sprite + 2], shots[drawIndex].x - offset, shots[drawIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
        }
    }

    /**
     * Player shot pose: 0 centre, 1 and 2 the inner pair with 2 mirrored, 3 and 4 the outer pair
     * with 4 mirrored.
     */
    private void drawFlip(int sprite, int variant, int x, int y) {
        switch (variant) {
            case 0: dg.drawImage(images[sprite], x, y, 0, 0); break;
            case 1: dg.drawImage(images[sprite + 1], x, y, 0, 0); break;
            case 2: dg.drawImage(images[sprite + 1], x, y, 0, DirectGraphics.FLIP_HORIZONTAL); break;
            case 3: dg.drawImage(images[sprite + 2], x, y, 0, 0); break;
            case 4: dg.drawImage(images[sprite + 2], x, y, 0, DirectGraphics.FLIP_HORIZONTAL); break;
        }
    }

    /**
     * Sweep steps with dx -6 and -3 use the first two sprites, steps 4 to 6 their mirrors, and the
     * near-vertical steps the third sprite.
     */
    private void drawFlip2(int sprite, int offset, int variant, int x, int y) {
        switch (variant) {
            case 0: dg.drawImage(images[sprite], x - offset, y - offset, 0, 0); break;
            case 1: case 9: dg.drawImage(images[sprite + 1], x - offset, y - offset, 0, 0); break;
            case 2: case 3: case 7: case 8: dg.drawImage(images[sprite + 2], x - offset, y - offset, 0, 0); break;
            case 4: case 6: dg.drawImage(images[sprite + 1], x - offset, y - offset, 0, DirectGraphics.FLIP_HORIZONTAL); break;
            case 5: dg.drawImage(images[sprite], x - offset, y - offset, 0, DirectGraphics.FLIP_HORIZONTAL); break;
        }
    }

    /**
     * Draw every live enemy, first the non-ground kinds and then the ground kinds,
     * either as its body sprite or, once it is dying, as its burst animation.
     * A pending blast overlay is drawn on top of each.
     */
    private void drawEnemies(Graphics graphic)
    {
        // ---- non-ground kinds ----
        for (drawIndex = 0; drawIndex < 24; drawIndex++)
        {
            // Inactive slots and ground types are skipped in this pass.
            if (!enemies[drawIndex].active) { continue; }
            if (isGroundType(enemies[drawIndex].type)) { continue; }
            switch (enemies[drawIndex].type)
            {
                // Type 0: sprite 88 or 89 depending on altSprite.
                case 0:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage((enemies[drawIndex].altSprite ? images[88] : images[89]),
                            enemies[drawIndex].x - 8, enemies[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawEnemyBlast(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 1: two-frame animation (90/91).
                case 1:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[90 + ((enemies[drawIndex].animTick / 4) % 2)],
                           enemies[drawIndex].x - 12, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Types 2, 7: same two-frame animation (92/93).
                case 2:
                case 7:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[92 + ((enemies[drawIndex].animTick / 4) % 2)],
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 5: two-frame animation (98/99); on its first burst frame
                // spawns 5 particles and clears midBossActive.
                case 5:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[98 + ((enemies[drawIndex].animTick / 4) % 2)],
                            enemies[drawIndex].x - 24, enemies[drawIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        // frame advances on every burst draw, so this test is true only on the
                        // first one. The particles spawn once, provided frame is 0 when dying
                        // begins.
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(-11, 5, 2, 1);
                            spawnParticleAtEnemy(11, 1, 3, 2);
                            spawnParticleAtEnemy(0, -11, 7, 1);
                            spawnParticleAtEnemy(-6, 4, 8, 2);
                            spawnParticleAtEnemy(3, 4, 11, 1);
                        }
                        enemies[drawIndex].frame++;
                        // midBossActive is cleared on every burst frame, not only the first.
                        midBossActive = false;
                    }
                    break;

                // Type 10
                case 10:
                    if (!enemies[drawIndex].dying)
                    {
                        // single image (104), no animation
                        graphic.drawImage(images[104],
                            enemies[drawIndex].x - 8, enemies[drawIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(0, -8, 1, 1);
                            spawnParticleAtEnemy(0, 8, 3, 1);
                            spawnParticleAtEnemy(0, 1, 8, 1);
                        }
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 11
                case 11:
                    if (!enemies[drawIndex].dying)
                    {
                        // body (105) at x-16, y-48
                        graphic.drawImage(images[105], enemies[drawIndex].x - 16, enemies[drawIndex].y - 48, Graphics.TOP | Graphics.LEFT);
                        // orb (119) at x-8, y-8+17
                        graphic.drawImage(images[119], 
                            enemies[drawIndex].x - 8, enemies[drawIndex].y + 9, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(0, 12, 1, 2);
                            spawnParticleAtEnemy(0, -13, 2, 2);
                            spawnParticleAtEnemy(1, 4, 7, 1);
                            spawnParticleAtEnemy(-1, -2, 9, 1);
                        }
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 12: body plus spriteIndex-dependent extra sprites.
                case 12:
                    if (!enemies[drawIndex].dying)
                    {
                        // body (106) at x-16, y-48
                        graphic.drawImage(images[106], enemies[drawIndex].x - 16, enemies[drawIndex].y - 48, Graphics.TOP | Graphics.LEFT);
                        if (enemies[drawIndex].spriteIndex == 0)
                        {
                            // two 111 sprites
                            graphic.drawImage(images[111], enemies[drawIndex].x - 8, enemies[drawIndex].y - 37, Graphics.TOP | Graphics.LEFT);
                            graphic.drawImage(images[111], enemies[drawIndex].x - 8, enemies[drawIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[drawIndex].spriteIndex == 1)
                        {
                            // one 111 and one 110 sprite
                            graphic.drawImage(images[111], enemies[drawIndex].x - 8, enemies[drawIndex].y - 37, Graphics.TOP | Graphics.LEFT);
                            graphic.drawImage(images[110], enemies[drawIndex].x - 12, enemies[drawIndex].y - 28, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[drawIndex].spriteIndex == 2)
                        {
                            // a single 110 sprite
                            graphic.drawImage(images[110], enemies[drawIndex].x - 12, enemies[drawIndex].y - 41, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        drawBurst(graphic, 0, (10));
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(3, 8, 1, 1);
                            spawnParticleAtEnemy(-3, -6, 2, 1);
                            spawnParticleAtEnemy(0, 22, 5, 2);
                            spawnParticleAtEnemy(0, -23, 5, 2);
                            spawnParticleAtEnemy(2, -9, 8, 1);
                            spawnParticleAtEnemy(-4, 0, 10, 2);
                            spawnParticleAtEnemy(1, 3, 12, 1);
                        }
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 15: on its first burst frame spawns 11 particles; clears midBossActive.
                case 15:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[112],
                            enemies[drawIndex].x - 16, enemies[drawIndex].y - 76, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(3, 38, 1, 2);
                            spawnParticleAtEnemy(-3, -36, 1, 2);
                            spawnParticleAtEnemy(1, 2, 3, 1);
                            spawnParticleAtEnemy(0, 12, 5, 2);
                            spawnParticleAtEnemy(0, -13, 5, 2);
                            spawnParticleAtEnemy(2, -5, 8, 1);
                            spawnParticleAtEnemy(-4, 4, 10, 1);
                            spawnParticleAtEnemy(-1, -31, 14, 2);
                            spawnParticleAtEnemy(2, 30, 15, 2);
                            spawnParticleAtEnemy(-2, -14, 17, 1);
                            spawnParticleAtEnemy(1, 17, 18, 1);
                        }
                        enemies[drawIndex].frame++;
                        midBossActive = false;
                    }
                    break;

                // Type 16: sprite rotated to face the player.
                case 16:
                    if (!enemies[drawIndex].dying)
                    {
                        // Must run before drawRotation8, which reads the heading this call stores.
                        // player must be non-null here.
                        calcDirection(player.x - enemies[drawIndex].x, player.y - enemies[drawIndex].y);
                        drawRotation8(114, enemies[drawIndex].heading,
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 17: sprite depends on the stage.
                case 17:
                    if (!enemies[drawIndex].dying)
                    {
                        if (stage == 2)
                        {
                            graphic.drawImage(images[119],
                                enemies[drawIndex].x - 8, enemies[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[121],
                                enemies[drawIndex].x - 8, enemies[drawIndex].y - 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 18
                case 18:
                    if (!enemies[drawIndex].dying)
                    {
                        // body (113) at (x-24, y-26-48)
                        graphic.drawImage(images[113],
                            enemies[drawIndex].x - 24, enemies[drawIndex].y - 74, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(8, 58, 1, 1);
                            spawnParticleAtEnemy(-3, -16, 1, 2);
                            spawnParticleAtEnemy(7, 112, 3, 2);
                            spawnParticleAtEnemy(-1, 70, 4, 1);
                            spawnParticleAtEnemy(0, 51, 5, 2);
                            spawnParticleAtEnemy(9, -1, 5, 2);
                            spawnParticleAtEnemy(2, 80, 8, 1);
                            spawnParticleAtEnemy(-2, 41, 9, 2);
                            spawnParticleAtEnemy(2, 63, 9, 2);
                            spawnParticleAtEnemy(-4, 100, 10, 1);
                            spawnParticleAtEnemy(0, 30, 12, 2);
                            spawnParticleAtEnemy(-9, 70, 14, 1);
                        }
                        // finalBossActive is cleared on every burst frame of this kind, not only the
                        // first.
                        finalBossActive = false;
                        enemies[drawIndex].frame++;

                    }
                    break;

                // Type 19: flipped sprite by link.
                case 19:
                    if (!enemies[drawIndex].dying)
                    {
                        drawFlip2(116, 12, enemies[drawIndex].link, enemies[drawIndex].x, enemies[drawIndex].y);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 20
                case 20:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[121],
                            enemies[drawIndex].x - 8, enemies[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawEnemyBlast(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 21: base sprite plus a part rotated toward the player.
                case 21:
                    if (!enemies[drawIndex].dying)
                    {
                        calcDirection(player.x - enemies[drawIndex].x, player.y - enemies[drawIndex].y);
                        graphic.drawImage(images[122], 
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        drawRotation8(134, enemies[drawIndex].heading,
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 22: base sprite plus a part rotated toward the player.
                case 22:
                    if (!enemies[drawIndex].dying)
                    {
                        calcDirection(player.x - enemies[drawIndex].x, player.y - enemies[drawIndex].y);
                        graphic.drawImage(images[123], enemies[drawIndex].x - 12, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        drawRotation8(136, enemies[drawIndex].heading,
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 27: on its first burst frame spawns 12 particles; clears finalBossActive.
                case 27:
                    if (!enemies[drawIndex].dying)
                    {
                        // body (131) at x-48, y-36
                        graphic.drawImage(images[131], enemies[drawIndex].x - 48, enemies[drawIndex].y - 36, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(14, 28, 1, 1);
                            spawnParticleAtEnemy(-23, -16, 1, 2);
                            spawnParticleAtEnemy(7, -12, 3, 2);
                            spawnParticleAtEnemy(-1, 20, 4, 1);
                            spawnParticleAtEnemy(20, 0, 5, 2);
                            spawnParticleAtEnemy(9, -13, 5, 2);
                            spawnParticleAtEnemy(-22, 8, 8, 1);
                            spawnParticleAtEnemy(-12, -24, 9, 2);
                            spawnParticleAtEnemy(2, 5, 9, 2);
                            spawnParticleAtEnemy(-4, 11, 10, 1);
                            spawnParticleAtEnemy(0, 30, 12, 2);
                            spawnParticleAtEnemy(-9, -17, 14, 1);
                        }
                        enemies[drawIndex].frame++;
                        finalBossActive = false;
                    }
                    break;

                // Type 28: sprite rotated to face the player.
                case 28:
                    if (!enemies[drawIndex].dying)
                    {
                        calcDirection(player.x - enemies[drawIndex].x, player.y - enemies[drawIndex].y);
                        drawRotation8(132, enemies[drawIndex].heading,
                            enemies[drawIndex].x - 12, enemies[drawIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;
            }

            // blast overlay, 8 frames
            if (enemies[drawIndex].hasBlast)
            {
                // Hit overlay images 61 to 64, two frames each, at the pushed position.
                graphic.drawImage(images[61 + (enemies[drawIndex].blastFrame / 2)],
                    enemies[drawIndex].x + enemies[drawIndex].pushX - 8,
                    enemies[drawIndex].y + enemies[drawIndex].pushY - 12, Graphics.TOP | Graphics.LEFT);
                enemies[drawIndex].blastFrame++;
                if (enemies[drawIndex].blastFrame > 7)
                {
                    enemies[drawIndex].hasBlast = false;
                    enemies[drawIndex].blastState = 0;
                    enemies[drawIndex].blastFrame = 0;
                }
            }
        }

        // ---- ground kinds ----
        for (drawIndex = 0; drawIndex < 24; drawIndex++)
        {
            if (!enemies[drawIndex].active) { continue; }
            if (!isGroundType(enemies[drawIndex].type)) { continue; }
            switch (enemies[drawIndex].type)
            {
                // Types 3, 8: alternate sprites 94/95 by animTick.
                case 3:
                case 8:
                    if (!enemies[drawIndex].dying)
                    {
                        if (enemies[drawIndex].animTick < 4)
                        {
                            graphic.drawImage(images[94], 
                                enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[drawIndex].animTick < 8)
                        {
                            graphic.drawImage(images[95],
                                enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[drawIndex].animTick < 12)
                        {
                            graphic.drawImage(images[94],
                                enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[95],
                                enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 4: body 96/97 plus, with altSprite, two spinning sprites (77).
                case 4:
                    if (!enemies[drawIndex].dying)
                    {
                        if (enemies[drawIndex].animTick < 7)
                        {
                            graphic.drawImage(images[96], 
                                enemies[drawIndex].x - 12, enemies[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[97],
                                enemies[drawIndex].x - 12, enemies[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (enemies[drawIndex].altSprite)
                        {
                            if (enemies[drawIndex].animTick % 4 < 2)
                            {
                                graphic.drawImage(images[77], 
                                    enemies[drawIndex].x + 10 - 8, enemies[drawIndex].y + 5 - 8, Graphics.TOP | Graphics.LEFT);
                                graphic.drawImage(images[77], 
                                    enemies[drawIndex].x - 10 - 8, enemies[drawIndex].y + 5 - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                drawRotate90(77, enemies[drawIndex].x + 10 - 8,
                                    enemies[drawIndex].y + 5 - 8);
                                drawRotate90(77, enemies[drawIndex].x - 10 - 8,
                                    enemies[drawIndex].y + 5 - 8);
                            }
                        }
                    }
                    else
                    {
                        // Type 4 advances frame before drawing, so its explosion starts at frame
                        // 1.
                        enemies[drawIndex].frame++;
                        drawEnemyBlast(graphic, 0, 0);
                    }
                    break;

                // Type 6: mirrored two-frame body (100/101), animTick cycles over 16.
                case 6:
                    if (!enemies[drawIndex].dying)
                    {
                        // Type 6 also advances animTick here, on top of updateEnemies, so its body
                        // alternates every four frames.
                        enemies[drawIndex].animTick = ((enemies[drawIndex].animTick + 1) % 16);
                        drawMirror(100 + ((enemies[drawIndex].animTick / 8) % 2),
                            enemies[drawIndex].x - 48, enemies[drawIndex].y - 24, 48);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(-11, 3, 1, 1);
                            spawnParticleAtEnemy(11, -1, 2, 2);
                            spawnParticleAtEnemy(0, 7, 7, 1);
                            spawnParticleAtEnemy(-6, -4, 8, 2);
                            spawnParticleAtEnemy(3, -4, 11, 1);
                        }

                        enemies[drawIndex].frame++;
                        finalBossActive = false;
                    }
                    break;

                // Types 13, 14, 25
                case 13:
                case 14:
                case 25:
                    if (!enemies[drawIndex].dying)
                    {
                        graphic.drawImage(images[107], 
                            enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Types 23, 51: sprite chosen by spriteIndex.
                case 23:
                case 51:
                    if (!enemies[drawIndex].dying)
                    {
                        // spriteIndex must keep 124 + spriteIndex inside the 140-entry image array.
                        graphic.drawImage(images[124 + enemies[drawIndex].spriteIndex],
                            enemies[drawIndex].x - 16, enemies[drawIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 24: sprite rotated by spriteIndex.
                case 24:
                    if (!enemies[drawIndex].dying)
                    {
                        // spriteIndex, not heading, is passed as the rotation index, so this kind never
                        // turns toward the player.
                        drawRotation8(127, enemies[drawIndex].spriteIndex,
                            enemies[drawIndex].x - 16, enemies[drawIndex].y - 16);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[drawIndex].frame++;
                    }
                    break;

                // Type 26: mirrored two-frame body; on its first burst frame spawns
                // 13 particles and clears midBossActive.
                case 26:
                    if (!enemies[drawIndex].dying)
                    {
                        // body (129/130) at x-40, y-32
                        drawMirror(129 + (enemies[drawIndex].animTick % 2),
                            enemies[drawIndex].x - 40, enemies[drawIndex].y - 32, 40);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[drawIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(8, 58, 1, 1);
                            spawnParticleAtEnemy(-3, -16, 1, 2);
                            spawnParticleAtEnemy(27, 12, 3, 2);
                            spawnParticleAtEnemy(-21, 15, 4, 1);
                            spawnParticleAtEnemy(0, 23, 5, 2);
                            spawnParticleAtEnemy(5, -15, 5, 2);
                            spawnParticleAtEnemy(2, 0, 8, 1);
                            spawnParticleAtEnemy(-2, 41, 9, 2);
                            spawnParticleAtEnemy(14, 15, 9, 2);
                            spawnParticleAtEnemy(-14, 12, 10, 1);
                            spawnParticleAtEnemy(1, 7, 12, 2);
                            spawnParticleAtEnemy(-9, 18, 14, 1);
                            spawnParticleAtEnemy(9, 18, 15, 1);
                        }
                        enemies[drawIndex].frame++;
                        midBossActive = false;
                    }
                    break;
            }

            // blast overlay, 8 frames
            if (enemies[drawIndex].hasBlast)
            {
                // kind 46 shows the overlay only for spriteIndex 0
                if (enemies[drawIndex].type != 46 || enemies[drawIndex].spriteIndex == 0)
                {
                    graphic.drawImage(images[61 + (enemies[drawIndex].blastFrame / 2)],
                        enemies[drawIndex].x + enemies[drawIndex].pushX - 8,
                        enemies[drawIndex].y + enemies[drawIndex].pushY - 12, Graphics.TOP | Graphics.LEFT);
                }
                // The counter advances even when the overlay is hidden, so kind 46 with a nonzero
                // spriteIndex still ends its blast after 8 frames.
                enemies[drawIndex].blastFrame++;
                if (enemies[drawIndex].blastFrame > 7)
                {
                    enemies[drawIndex].hasBlast = false;
                    enemies[drawIndex].blastState = 0;
                    enemies[drawIndex].blastFrame = 0;
                }
            }
        }
    }

    /**
     * Writes the heading of enemies[drawIndex], so drawIndex must name the enemy being drawn when
     * this is called. dirX and dirY are left holding the signs of the offset, with zero counted as
     * positive.
     */
    private void calcDirection(int dx, int dy)
    {
        // 8-direction heading from the offset (dx, dy)

        if (dx < 0)
        {
            dirX = -1;
            dx = 0 - dx;
        }
        else
        {
            dirX = 1;
        }
        if (dy < 0)
        {
            dirY = -1;
            dy = 0 - dy;
        }
        else
        {
            dirY = 1;
        }
        // Offsets (3, 10), (10, 10) and (10, 3) give 0, 7 and 6.
        if ((2 * dy) >= (5 * dx))
        {
            enemies[drawIndex].heading = 0;
        }
        else if ((5 * dy) >= (2 * dx))
        {
            enemies[drawIndex].heading = 7;
        }
        else
        {
            enemies[drawIndex].heading = 6;
        }

        // mirror for negative dx
        if (dirX == -1)
        {
            enemies[drawIndex].heading = (8 - enemies[drawIndex].heading) % 8;
        }
        // mirror for negative dy
        if (dirY == -1)
        {
            // Reflects across the horizontal axis as (4 - heading) mod 8, so 0 becomes 4, 7 becomes
            // 5 and 6 stays 6. The offset (-10, -10) gives 7, then 1, then 3. The two reflections
            // commute, so these blocks can run in either order.
            enemies[drawIndex].heading = (8 - enemies[drawIndex].heading + 4) % 8;
        }
    }

    /**
     * Draw every live shot; level picks the sprite, and dying shots play
     * a short explosion before they are removed.
     */
    private void drawShots(Graphics graphics)
    {
        for (drawIndex = 0; drawIndex < 40; drawIndex++)
        {
            if (!shots[drawIndex].active) { continue; }
            // This method never frees kinds 0, 1, 2, 3 and 6. Any level without a case draws
            // nothing.
            switch (shots[drawIndex].level)
            {
                case 0:
                    graphics.drawImage(images[75], 
                        shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                case 1:
                    graphics.drawImage(images[102], 
                        shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                case 2:
                    graphics.drawImage(images[76],
                        shots[drawIndex].x - 4, shots[drawIndex].y - 4, Graphics.TOP | Graphics.LEFT);
                    break;

                // Level 3: animTick phase selects image 77 vs its 90 degree rotation.
                case 3:
                    // animTick advances once per draw, so the plain and rotated sprites alternate
                    // every two frames.
                    if (shots[drawIndex].animTick % 4 < 2)
                    {
                        graphics.drawImage(images[77],
                            shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawRotate90(77, shots[drawIndex].x - 8,
                            shots[drawIndex].y - 8);
                    }
                    shots[drawIndex].animTick++;
                    break;

                // Levels 4/10: rotated sprite, then a 12-frame explosion (38-40).
                case 4:
                case 10:
                    if (!shots[drawIndex].dying)
                    {
                        drawRotation12(84, 8, shots[drawIndex].heading);
                    }
                    else
                    {
                        // frame rises before drawing, so the explosion shows from frame 1 and the
                        // shot is freed at 12.
                        shots[drawIndex].frame++;
                        if (0 <= shots[drawIndex].frame && shots[drawIndex].frame <= 4)
                        {
                            graphics.drawImage(images[38],
                                shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[drawIndex].frame && shots[drawIndex].frame <= 8)
                        {
                            graphics.drawImage(images[39],
                                shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (8 <= shots[drawIndex].frame && shots[drawIndex].frame <= 12)
                        {
                            graphics.drawImage(images[40], 
                                shots[drawIndex].x - 8, shots[drawIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }

                        if (shots[drawIndex].frame >= 12)
                        {
                            shots[drawIndex].active = false;
                        }
                    }
                    break;

                // Level 5: rotated sprite for heading below 9, else image 110/111;
                // then a 12-frame explosion (41-44).
                case 5:
                    if (!shots[drawIndex].dying)
                    {
                        // heading 0-8 is a rotation index, 9 picks image 110, and anything above 9
                        // picks 111.
                        if (shots[drawIndex].heading < 9)
                        {
                            drawRotation8(108, shots[drawIndex].heading,
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16);
                        }
                        else
                        {
                            graphics.drawImage(images[shots[drawIndex].heading == 9 ? 110 : 111], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        shots[drawIndex].frame++;
                        if (0 <= shots[drawIndex].frame && shots[drawIndex].frame <= 4)
                        {
                            graphics.drawImage(images[41], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[drawIndex].frame && shots[drawIndex].frame <= 6)
                        {
                            graphics.drawImage(images[42],
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (6 <= shots[drawIndex].frame && shots[drawIndex].frame <= 9)
                        {
                            graphics.drawImage(images[43], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (9 <= shots[drawIndex].frame && shots[drawIndex].frame <= 12)
                        {
                            graphics.drawImage(images[44],
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }

                        if (shots[drawIndex].frame >= 12)
                        {
                            shots[drawIndex].active = false;
                        }
                    }
                    break;

                // Level 6: sprite chosen by spriteIndex; spriteIndex 1 blinks.
                case 6:
                    // spriteIndex comes from updateShots' tick table; spriteIndex 1 shows on even
                    // ticks only.
                    if ((shots[drawIndex].spriteIndex == 0) || ((shots[drawIndex].spriteIndex == 1) && (shots[drawIndex].animTick % 2) == 0))
                    {
                        graphics.drawImage(images[78], 
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[drawIndex].spriteIndex == 2)
                    {
                        graphics.drawImage(images[79],
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[drawIndex].spriteIndex == 3 || shots[drawIndex].spriteIndex == 6)
                    {
                        graphics.drawImage(images[80],
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[drawIndex].spriteIndex == 4)
                    {
                        graphics.drawImage(images[82],
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[drawIndex].spriteIndex == 5)
                    {
                        graphics.drawImage(images[83],
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[drawIndex].spriteIndex == 7)
                    {
                        graphics.drawImage(images[81],
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                // Level 7: rotated sprite, then a 12-frame explosion (41-44).
                case 7:
                    if (!shots[drawIndex].dying)
                    {
                        drawRotation8(127, shots[drawIndex].heading,
                            shots[drawIndex].x - 16, shots[drawIndex].y - 16);
                    }
                    else
                    {
                        shots[drawIndex].frame++;
                        if (0 <= shots[drawIndex].frame && shots[drawIndex].frame <= 4)
                        {
                            graphics.drawImage(images[41], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[drawIndex].frame && shots[drawIndex].frame <= 6)
                        {
                            graphics.drawImage(images[42], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (6 <= shots[drawIndex].frame && shots[drawIndex].frame <= 9)
                        {
                            graphics.drawImage(images[43], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (9 <= shots[drawIndex].frame && shots[drawIndex].frame <= 12)
                        {
                            graphics.drawImage(images[44], 
                                shots[drawIndex].x - 16, shots[drawIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shots[drawIndex].frame >= 12)
                        {
                            shots[drawIndex].active = false;
                        }
                    }
                    break;
            }
        }
    }

    private void drawChain(Graphics graphics)
    {
        // phases above 18 are folded onto 16-18, then every third segment is drawn below the boss
        chainIndex = chainPhase;
        if (chainIndex > 18 && chainIndex % 3 == 0) { chainIndex = 18; }
        if (chainIndex > 18 && chainIndex % 3 == 1) { chainIndex = 16; }
        if (chainIndex > 18 && chainIndex % 3 == 2) { chainIndex = 17; }
            // Segments are drawn from the deepest up, so each higher segment paints over the one
            // below it. A negative chainPhase draws nothing.
            while (chainIndex >= 0)
            {
                // bossIndex must name a valid slot in enemies. Segment k sits at the boss's y
                // - 4 + 6k, so segment 16 lands at y + 92.
                graphics.drawImage(images[levelSprite(chainIndex)],
                    enemies[bossIndex].x - 16, enemies[bossIndex].y + 12 - 16 + (chainIndex * 6), Graphics.TOP | Graphics.LEFT);
                chainIndex -= 3;
            }
    }

    private void drawPickups(Graphics graphics)
    {
        // each of the 5 slots draws the sprite for its itemType
        for (drawIndex = 0; drawIndex < 5; drawIndex++)
        {
            // pickups must hold at least 5 non-null entries.
            if (pickups[drawIndex].active)
            {
                // itemType 1 selects image 45, so kinds start at 1. A halfWidth of 8 puts the
                // sprite's corner at x - 6, y - 6.
                graphics.drawImage(images[45 + pickups[drawIndex].itemType - 1],
                    pickups[drawIndex].x - pickups[drawIndex].halfWidth + 2, pickups[drawIndex].y - pickups[drawIndex].halfWidth + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
	public int optionsCursor = 0;
	public int digitIndex;
	public boolean titleMenuOpen = false;
	public boolean inDialog = false;
	int bossBarTick = 0;
	int playerBarTick = 0;

	// Draw functions
	private void drawScore(Graphics g) {
		// The seven-digit display caps the score at 9999999.
		if (player.score > 9999999)
			player.score = 9999999;

		// Digits are drawn from the right at x 152, moving 8 pixels left; a score of 0 draws one
		// zero. 305 draws 5, then a zero from the strip's last cell, then 3.
		int num = player.score;
		for (digitIndex = 0; digitIndex < 7; digitIndex++) {
			if (num == 0) {
				if (digitIndex == 0)
					drawClippedImage(g, 152, 3, images[60], 72, 0, 8, 10);
				return;
			}

			// The digit strip holds 1-9 followed by 0
			if (num % 10 != 0)
				drawClippedImage(g, 152 - 8 * digitIndex, 3, images[60], num % 10 * 8 - 8, 0, 8, 10);
			else {
				drawClippedImage(g, 152 - 8 * digitIndex, 3, images[60], 72, 0, 8, 10);
			}
			num /= 10;
		}
	}

	/**
	 * Frames the selected slot; slot n sits at x 176 - 17 * (n + 1).
	 */
	private void drawItemCursor(Graphics g) {
		if (itemCount != 0)
			g.drawImage(images[59], 176 - 17 * (selectedItem + 1), 191, 0);
	}

	/**
	 * Slot 0 is rightmost at x 159; kinds 3 to 5 map to images 47 to 49.
	 */
	private void drawItemSlots(Graphics g) {
		for (itemIndex = 0; itemIndex < 5; itemIndex++)
			if (itemSlots[itemIndex] != 0)
				g.drawImage(images[47 + itemSlots[itemIndex] - 3], 176 - 17 * (itemIndex + 1), 191, 0);
	}

	/**
	 * Draws the fixed HUD icons, hides the gauge label during scenes and adds the boss bar while a
	 * boss lives.
	 */
	private void drawHud(Graphics g) {
		if (!sceneOpen)
			g.drawImage(images[53], 2, 196, 0);

		g.drawImage(images[50], 2, 3, 0);

		// Draw the boss HP
		if ((midBossActive || finalBossActive) && !gameOver) {
			g.drawImage(images[56], 1, 14, 0);
			drawBossBar(g);
		}
	}

	private void drawBossBar(Graphics g) {
		// Scale the boss life to the bar length for each stage
		switch (stage) {
			// Each case turns one of spawnWave's boss hit points into 120 pixels: 120, 180 * 2 /
			// 3, 240 / 2, 300 * 2 / 5 and 720 / 6.
			case 1:
				if (midBossActive)
					bossLife = enemies[bossIndex].hp;
				else
					bossLife = enemies[bossIndex].hp * 2 / 3;
				break;
			case 2:
				bossLife = enemies[bossIndex].hp / 2;
				break;
			case 3:
				if (midBossActive)
					bossLife = enemies[bossIndex].hp * 2 / 5;
				else
					bossLife = enemies[bossIndex].hp / 6;
				break;
			default:
				break;
		}

		// Hard-mode bosses start with 3/2 of their hit points, so 2/3 brings the bar back to 120.
		if (options[2] != 0) {
			bossLife *= 2;
			bossLife /= 3;
		}

		// The bar flashes on ticks 5 to 7 of every 8 once 20 or less remains.
		bossBarTick = (bossBarTick + 1) % 8;
		if (bossLife <= 20 && bossBarTick >= 5) {
			// Flashing bar
			g.drawImage(images[58], 28, 16, 0);
			g.setColor(0xFF6E70);
			g.fillRect(31 + bossLife, 19, 120 - bossLife, 2);
		} else {
			// Normal bar
			g.drawImage(images[57], 28, 16, 0);
			g.setColor(0x535970);
			g.fillRect(31 + bossLife, 19, 120 - bossLife, 2);
		}
		g.setColor(0xFFF000);
		g.fillRect(31, 19, bossLife, 2);
	}

	/**
	 * hp is clamped to 0 to 19 and drawn at 3 pixels per point, a 57-pixel bar that flashes at 4
	 * or less.
	 */
	private void drawPlayerBar(Graphics g) {
		if (player.hp > 19)
			player.hp = 19;

		if (player.hp < 0)
			player.hp = 0;

		playerBarTick = (playerBarTick + 1) % 8;
		if (player.hp <= 4 && playerBarTick >= 5 && player.active) {
			// Flashing bar
			g.drawImage(images[52], 28, 4, 0);
			g.setColor(0xFF6034);
			g.fillRect(31 + player.hp * 3, 7, 57 - player.hp * 3, 2);
		} else {
			// Normal bar
			g.drawImage(images[51], 28, 4, 0);
			g.setColor(0x804834);
			g.fillRect(31 + player.hp * 3, 7, 57 - player.hp * 3, 2);
		}

		g.setColor(0x06FF00);
		g.fillRect(31, 7, player.hp * 3, 2);
	}

	private void drawPowerGauge(Graphics g) {
		if (!gaugeFlashing) {
			// The gauge has 17 cells of 3 px, and the first chargeCounter cells are lit. When
			// gaugeFlashing is set, the whole gauge alternates between two images every 4 frames.
			for (int i = 0; i < 17; i++)
				if (i < chargeCounter)
					drawClippedImage(g, 28 + i * 3, 197, images[54], 0, 0, 3, 8);
				else
					drawClippedImage(g, 28 + i * 3, 197, images[54], 30, 0, 3, 8);
		} else {
			gaugeBlinkTick = (gaugeBlinkTick + 1) % 8;
			if (gaugeBlinkTick < 4) {
				for (int i = 0; i < 17; i++)
					drawClippedImage(g, 28 + i * 3, 197, images[55], 0, 0, 3, 8);
			} else {
				for (int i = 0; i < 17; i++)
					drawClippedImage(g, 28 + i * 3, 197, images[54], 0, 0, 3, 8);
			}
		}
	}

	// Draws outlined text centred on the screen
	private void drawBannerText(Graphics g, String s, int fillColor, int shadowColor) {
		// Four shadow copies one pixel off each side, then the fill, centred at (88, 104).
		g.setFont(fntBLarge);
		g.setColor(shadowColor);
		g.drawString(s, 87, 104, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 89, 104, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 88, 105, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 88, 103, Graphics.TOP | Graphics.HCENTER);
		g.setColor(fillColor);
		g.drawString(s, 88, 104, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawGameStart(Graphics g) {
		drawBannerText( g, "GAME START", 0xFCFCFC, 0x0000FE );
	}

	private void drawGameOver(Graphics g) {
		drawBannerText( g, "GAME OVER", 0xFF2000, 0x793311 );
		drawCommand( g );
	}

	private void drawStageClear(Graphics g) {
		drawBannerText( g, "STAGE CLEAR", 0xFCFCFC, 0x0000FE );
	}

	/**
	 * Copies the sw by sh region at (sx, sy) of image to (x, y) by clipping and offsetting, then
	 * restores the full-screen clip.
	 */
	private void drawClippedImage(Graphics g, int x, int y, Image image, int sx, int sy, int sw, int sh) {
		g.setClip( x, y, sw, sh );
		g.drawImage( image, x - sx, y - sy, 0 );
		g.setClip( 0, 0, 176, 208 );
	}

	/**
	 * Allocates the player, pools and index arrays once, from the constructor. The player box is 3
	 * by 3, and player.power, 2, is the contact damage dealt to ground enemies.
	 */
	private void initUnits() {
		player = new Unit();
		playerShots = new Unit[26];
		enemies = new Unit[25];
		shots = new Unit[41];
		pickups = new Unit[6];
		particles = new Unit[31];
		itemSlots = new int[5];
		slotIndexes = new int[26];
		shotSlot = new int[41];
		player.halfWidth = 3;
		player.halfHeight = 3;
		player.power = 2;
		player.dying = false;
		for ( loadProgress = 0; loadProgress < 26; loadProgress++ ) {
			playerShots[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 25; loadProgress++ ) {
			enemies[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 41; loadProgress++ ) {
			shots[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 6; loadProgress++ ) {
			pickups[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 31; loadProgress++ ) {
			particles[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			itemSlots[loadProgress] = 0;
		}

		stage = 0;
	}

	/**
	 * Starts a fresh run; resetStage must follow to raise stage from 0 to 1 or to the loaded
	 * stage.
	 */
	private void resetPlayer() {
		player.active = true;
		player.level = 0;
		player.hp = 19;
		player.dying = false;
		player.score = 0;

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			itemSlots[loadProgress] = 0;
		}

		stage = 0;
		selectedItem = 0;
		itemCount = 0;
		allStagesCleared = false;
	}

	/**
	 * Prepares the next stage: raises stage, rebuilds all six background strips, clears every pool
	 * and flag and puts the player at (88, 172). eventCode returns to its idle 16.
	 */
	private void resetStage() {
		stage++;
		System.gc();

		for ( int j = 0; j < 6; j++ ) {
			buildBackground( stage + 3 * j );
		}

		scrollTick = 0;
		player.x = 88;
		player.y = 172;
		waveRow = 0;
		frameCounter = 0;

		for ( loadProgress = 0; loadProgress < 25; loadProgress++ ) {
			playerShots[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 24; loadProgress++ ) {
			enemies[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 40; loadProgress++ ) {
			shots[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			pickups[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 30; loadProgress++ ) {
			particles[loadProgress].active = false;
		}

		lightningActive = false;
		chainPhase = 0;
		fireStreamActive = false;
		fireStreamRising = false;
		allStagesCleared = false;
		midBossActive = false;
		finalBossActive = false;
		chargeStarted = false;
		breathActive = false;
		powerUpGlow = false;
		energyRestored = false;
		shieldActive = false;
		gameOver = false;
		stageCleared = false;
		blinking = false;
		gaugeFlashing = false;
		gaugeBlinkTick = 0;
		fireReleased = false;
		chargeCounter = 0;
		sceneOpen = false;
		introActive = false;
		descending = false;
		animTimer = 0;
		sceneTick = 0;
		frozen = false;
		stageListOpen = false;
		enemiesSpawned = 0;
		killCount = 0;
		eventCode = 16;
		clearTimer = 0;
		scrollOffset = 0;
		player.pickupGlow = false;
	}

	// Splits text into lines no wider than maxWidth; '&' forces a line break and '~' marks an extra break point
	public static String[] wrapText(Font font, String text, int maxWidth) {
		int stringLength = text.length();
		// Starting capacity is three lines per maxWidth of total text width, at least 10.
		int maxSize = font.stringWidth( text ) / maxWidth * 3;

		if ( maxSize < 10 )
			maxSize = 10;

		String result[] = new String[maxSize], sResult[];

		int newLine = 0;
		int lineCount = 0;
		int lineStart = 0;
		int i = 0;
		int followingBreak = 0;
		// nextAmpersand always holds the next '&' position, or the text length when none remain.
		int nextAmpersand = text.indexOf( '&' );

		if ( -1 == nextAmpersand ) {
			nextAmpersand = stringLength;
		}

		do {
			// i moves to the next space or '~', whichever comes first, or to the end.
			int t = text.indexOf( "~", i + 1 );
			i = text.indexOf( ' ', i + 1 );

			if ( -1 == i )
				i = stringLength;

			if ( t != -1 && t < i )
				i = t;

			// followingBreak is the break point after i. It is used to test whether the next word
			// still fits on the line.
			if ( -1 != i ) {
				t = text.indexOf( "~", i + 1 );
				followingBreak = text.indexOf( ' ', i + 1 );

				if ( -1 == followingBreak )
					followingBreak = stringLength;

				if ( t != -1 && t < followingBreak )
					followingBreak = t;

				if ( nextAmpersand != stringLength ) {
					int nextBreak = text.indexOf( '&', i + 1 );
					if ( nextBreak < followingBreak )
						followingBreak = nextBreak;
				}
			}

			// A forced '&' at or before i ends the line there.
			if ( nextAmpersand <= i ) {
				newLine = 1;
				i = nextAmpersand;
				nextAmpersand = text.indexOf( '&', nextAmpersand + 1 );
				if ( -1 == nextAmpersand )
					nextAmpersand = stringLength;
			}

			// A line is closed when a forced '&' break was reached, or when extending it to the
			// following break point followingBreak would exceed maxWidth. Otherwise the loop keeps
			// growing the current line from lineStart.
			if ( 1 == newLine || maxWidth < font.substringWidth( text, lineStart, followingBreak - lineStart ) ) {
				newLine = 0;
				// A single piece wider than the line is cut one character at a time until it fits
				// within maxWidth - 10.
				if ( maxWidth < font.substringWidth( text, lineStart, i - lineStart ) ) {
					do {
						i--;
					} while ( maxWidth - 10 < font.substringWidth( text, lineStart, i - lineStart ) );
					result[lineCount] = text.substring( lineStart, i );
					i--;
				} else {
					result[lineCount] = text.substring( lineStart, i );

					// Every '~' in a line is removed, so the break markers never appear in the
					// output.
					int q = result[lineCount].indexOf( '~' );
					while ( q != -1 ) {
						result[lineCount] = result[lineCount].substring( 0, q ) + result[lineCount].substring( q + 1 );
						q = result[lineCount].indexOf( '~' );
					}
				}

				// When full, the array doubles: 10 slots become 20.
				if ( ++lineCount >= maxSize ) {
					sResult = new String[maxSize];

					System.arraycopy( result, 0, sResult, 0, maxSize );
					maxSize *= 2;

					result = new String[maxSize];

					System.arraycopy( sResult, 0, result, 0, sResult.length );
					sResult = null;
				}

				// The next line starts after the break character at i.
				i++;
				lineStart = i;
			}
		} while ( i < stringLength );

		// Trims the result to exactly lineCount lines.
		sResult = new String[lineCount];

		System.arraycopy( result, 0, sResult, 0, lineCount );

		return sResult;
	}

	/**
	 * Key events only change state read by the loop thread; no game update runs here.
	 */
	protected void keyPressed(int keyCode) {
		switch (screenState) {
			// Any key on the loading screen only repaints.
			case 1:
				repaint();
				break;

			case 2:
				// Open overlays take keys in a fixed priority: dialog, then load mode, then
				// stage list, then options.
				if (optionsOpen || inDialog || stageListOpen || loadModeOpen) {
					if (inDialog) {
						handleDialogKey(keyCode);
						break;
					}
					if (loadModeOpen) {
						handleLoadModeKey(keyCode);
						break;
					}
					if (stageListOpen) {
						handleStageListKey(keyCode);
						break;
					}
					handleOptionsKey(keyCode);
					break;
				}

				// Here the right soft key opens the dialog directly and leaves the menu open, with
				// the cursor at 1.
				if (keyCode == KEY_SOFTKEY2 && !titleMenuOpen) {
					openPlayModeDialog();
					titleMenuOpen = true;
					menuCursor = 1;
					break;
				}
				// With the title menu closed, only the left soft key opens it.
				if (!titleMenuOpen) {
					if (keyCode == KEY_SOFTKEY1)
						titleMenuOpen = true;
					break;
				}
				handleMainMenuKey(keyCode);
				break;

			case 3:
				if (frozen) {
					if (optionsOpen || inDialog || stageListOpen || loadModeOpen) {
						if (inDialog) {
							handleDialogKey(keyCode);
							break;
						}
						if (loadModeOpen) {
							handleLoadModeKey(keyCode);
							break;
						}
						if (stageListOpen) {
							handleStageListKey(keyCode);
							break;
						}
						handleOptionsKey(keyCode);
						break;
					}

					// After a game over, the menu uses the title menu's keys, so the cursor stays
					// in 1 to 7.
					if (gameOver) {
						handleMainMenuKey(keyCode);
						break;
					}
					handlePauseMenuKey(keyCode);
					break;
				}

				// During play a press only sets latches, and keyReleased clears them. The right soft
				// key pauses the game and stops the sound.
				eventCode = keyCode;
				switch (keyCode) {
					case KEY_SOFTKEY2:
						stopSound();
						frozen = true;
						if (gameOver)
							menuCursor = 1;
						else {
							menuCursor = 0;
						}
						break;
					case KEY_SOFTKEY3:
					case KEY_NUM5:
						breathHeld = true;
						break;
					case KEY_RIGHT_ARROW:
					case KEY_NUM6:
						rightHeld = true;
						break;
					case KEY_LEFT_ARROW:
					case KEY_NUM4:
						leftHeld = true;
						break;
					case KEY_DOWN_ARROW:
					case KEY_NUM8:
						downHeld = true;
						break;
					case KEY_UP_ARROW:
					case KEY_NUM2:
						upHeld = true;
						break;
					case KEY_NUM1:
						key1Held = true;
						break;
					case KEY_NUM3:
						key3Held = true;
						break;
				}

				break;

			case 4:
				// On the tally, keys go to an open overlay first, then to the pause menu.
				if (frozen) {
					if (optionsOpen || inDialog || stageListOpen || loadModeOpen) {
						if (inDialog) {
							handleDialogKey(keyCode);
							break;
						}
						if (loadModeOpen) {
							handleLoadModeKey(keyCode);
							break;
						}
						if (stageListOpen) {
							handleStageListKey(keyCode);
							break;
						}
						handleOptionsKey(keyCode);
						break;
					}

					handlePauseMenuKey(keyCode);
					break;
				}

				// The right soft key pauses the game only once frameCounter is nonzero. All keys
				// still set tallyKeyPressed.
				if (keyCode == KEY_SOFTKEY2 && frameCounter != 0) {
					stopSound();
					frozen = true;
					menuCursor = 0;
				}
				eventCode = keyCode;
				tallyKeyPressed = true;
				break;

			// Instructions scroll; Back returns to returnState.
			case 6:
				handleHelpKey(keyCode);
				break;

			case 7:
			case 8:
				// These screens return to the screen saved in returnState when they were opened.
				if (keyCode == KEY_SOFTKEY2 || keyCode == KEY_SOFTKEY3)
					screenState = returnState;
				break;
		}
	}

	/**
	 * Chooses the soft-key labels for the current screen and overlays; paint calls it every frame.
	 */
	private void updateCommands() {
		switch (screenState) {
			case 1:
				setCommands(null, null);
				break;

			case 2:
				if (titleMenuOpen) {
					if (!optionsOpen)
						setCommands("Select", "Back");
					else
						setCommands("Change", "Back");
				} else {
					setCommands("Menu", "Play");
				}
				break;

			case 3:
				if (frozen) {
					if (optionsOpen)
						setCommands("Change", "Back");
					else {
						if (inDialog || loadModeOpen || stageListOpen)
							setCommands("Select", "Back");
						else
							setCommands("Select", gameOver ? null : "Back");
					}
				} else {
					if (gameOver)
						setCommands(null, "Menu");
					else
						setCommands(null, null);
				}
				break;

			case 4:
				if (frozen) {
					if (optionsOpen)
						setCommands("Change", "Back");
					else
						setCommands("Select", "Back");
				} else {
					if (stageProgress > 10) {
						if (allStagesCleared)
							setCommands("Epilogue", "Menu");
						else {
							setCommands("Next Stage", "Menu");
						}
					} else {
						setCommands("Skip", "Menu");
					}
				}
				break;

			case 6:
			case 7:
			case 8:
				setCommands(null, "Back");
				break;
		}
	}

	/**
	 * Up or down toggles Easy and Hard. Confirming stores the choice in options[2], saves it and
	 * asks run() for a new game; Back closes the dialog.
	 */
	private void handleDialogKey(int keyCode) {
		switch (keyCode) {
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
			case KEY_UP_ARROW:
			case KEY_NUM2:
				if (dialogChoice == 0)
					dialogChoice = 1;
				else {
					dialogChoice = 0;
				}
				break;

			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				options[2] = (byte) dialogChoice;
				saveProgress(0);
				screenState = 3;
				frozen = false;
				inDialog = false;
				restartRequested = true;
				break;
			case KEY_SOFTKEY2:
				inDialog = false;
				break;
		}
	}

	private void handleHelpKey(int keyCode) {
		// Lines that fit below the title; with VIEW_HEIGHT 191 and a 16-pixel font that is (191 -
		// 20) / 17 = 10.
		int itemsOnScreen = (VIEW_HEIGHT - 20) / (fntNormal.getHeight() + 1);
		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
				if (scrollIndex > 0) {
					scrollIndex--;
					repaint();
				}
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				if (scrollIndex < helpLines.length - itemsOnScreen) {
					scrollIndex++;
					repaint();
				}
				break;
			case KEY_SOFTKEY2:
			case KEY_SOFTKEY3:
				screenState = returnState;
				break;
		}
	}

	/**
	 * Title and game-over menu: the cursor wraps within rows 1 to 7, and the right soft key closes
	 * the title menu.
	 */
	private void handleMainMenuKey(int keyCode) {
		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
				menuCursor--;
				if (menuCursor == 0)
					menuCursor = 7;
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				menuCursor++;
				if (menuCursor == 8)
					menuCursor = 1;
				break;
			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				activateMenuItem();
				break;
			case KEY_SOFTKEY2:
				if (screenState == 2)
					titleMenuOpen = false;
				break;
		}
	}

	/**
	 * Pause menu: the cursor wraps within rows 0 to 7, and the right soft key resumes play and its
	 * sound.
	 */
	private void handlePauseMenuKey(int keyCode) {
		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
				menuCursor--;
				if (menuCursor == -1)
					menuCursor = 7;
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				menuCursor++;
				if (menuCursor == 8)
					menuCursor = 0;
				break;
			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				activateMenuItem();
				break;
			case KEY_SOFTKEY2:
				playSound(currentSound);
				frozen = false;
				break;
		}
	}

	/**
	 * Acts on the menu row: 0 resumes, 1 opens the difficulty dialog, 2 the Load screen, 3 to 6
	 * the instructions, scores, options and about screens, and 7 quits from the title or otherwise
	 * returns to it.
	 */
	private void activateMenuItem() {
		if (menuCursor == 0) {
			frozen = false;
			playSound(currentSound);
		} else if (menuCursor == 1) {
			openPlayModeDialog();
		} else if (menuCursor == 2) {
			modeIndex = 0;
			loadModeOpen = true;
		} else if (menuCursor == 3) {
			// scrollIndex is reset so the instructions open at the top.
			scrollIndex = 0;
			returnState = screenState;
			screenState = 6;
		} else if (menuCursor == 4) {
			returnState = screenState;
			screenState = 8;
		} else if (menuCursor == 5) {
			optionsCursor = 0;
			optionsOpen = true;
		} else if (menuCursor == 6) {
			returnState = screenState;
			screenState = 7;
		} else if (menuCursor == 7) {
			if (screenState == 2) {
				stopSound();
				// Quitting from the title ends the application through the owning MIDlet.
				_app.destroyApp( false );
				_app.notifyDestroyed();
			} else {
				returnToTitle();
			}
		}
	}

	private void openPlayModeDialog() {
		dialogChoice = 0;
		inDialog = true;
	}

	private void handleLoadModeKey(int keyCode) {
		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				if (modeIndex == 0)
					modeIndex = 1;
				else
					modeIndex = 0;
				break;
			case KEY_SOFTKEY2:
				loadModeOpen = false;
				break;
			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				// The mode is saved, then the stage list opens at entry 0.
				options[2] = (byte) modeIndex;
				saveProgress(0);
				loadModeOpen = false;
				stageListOpen = true;
				stageListCursor = 0;
				break;
		}
	}

	/**
	 * The stage list shows rows up to the unlock count of the current difficulty and wraps over
	 * rows 0 to that count.
	 */
	private void handleStageListKey(int keyCode) {
		byte maxOption;
		if (options[2] == 0)
			maxOption = options[0];
		else
			maxOption = options[3];

		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
				stageListCursor--;
				if (stageListCursor == -1)
					stageListCursor = maxOption;
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				stageListCursor++;
				if (stageListCursor == maxOption + 1)
					stageListCursor = 0;
				break;
			case KEY_SOFTKEY2:
				stageListOpen = false;
				break;
			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				// Row 0 only closes the list; other rows start that stage through stageSelected.
				if (stageListCursor > 0) {
					screenState = 3;
					stageSelected = true;
					frozen = false;
				}
				stageListOpen = false;
				break;
		}
	}

	/**
	 * Row 0 closes the options and saves them; row 1 toggles the sound.
	 */
	private void handleOptionsKey(int keyCode) {
		switch (keyCode) {
			case KEY_UP_ARROW:
			case KEY_NUM2:
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				if (optionsCursor == 1)
					optionsCursor = 0;
				else
					optionsCursor = 1;
				break;
			case KEY_SOFTKEY2:
				optionsOpen = false;
				saveProgress(0);
				break;
			case KEY_NUM5:
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY3:
				switch (optionsCursor) {
					case 0:
						optionsOpen = false;
						saveProgress(0);
						break;
					case 1:
						// Toggle sound on or off
						options[1] = (byte) (1 - options[1]);
						// On the title the music follows at once; in play only currentSound
						// changes, and Continue later restarts it or stays silent.
						if (screenState == 2) {
							if (options[1] == 1)
								playSound(0);
							else
								stopSound();
						} else if (options[1] == 1) {
							currentSound = lastSoundIndex;
						} else {
							currentSound = -1;
						}
						break;
				}
				break;
		}
	}

	/**
	 * run() performs the reset on its next title pass.
	 */
	private void returnToTitle() {
		screenState = 2;
		resetRequested = true;
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * Releasing the breath key ends the charge and sets fireReleased; every release returns
	 * eventCode to 16.
	 */
	protected void keyReleased(int keyCode) {
		switch (keyCode) {
			case KEY_SOFTKEY3:
			case KEY_NUM5:
				breathHeld = false;
				playerMoving = false;
				fireReleased = true;
				chargeCounter = 0;
				break;
			case KEY_RIGHT_ARROW:
			case KEY_NUM6:
				rightHeld = false;
				break;
			case KEY_LEFT_ARROW:
			case KEY_NUM4:
				leftHeld = false;
				break;
			case KEY_DOWN_ARROW:
			case KEY_NUM8:
				downHeld = false;
				break;
			case KEY_UP_ARROW:
			case KEY_NUM2:
				upHeld = false;
				break;
			case KEY_NUM1:
				key1Held = false;
				break;
			case KEY_NUM3:
				key3Held = false;
				break;
		}
		eventCode = 16;
	}

    /**
     * Draws the current screenState. The draw helpers also advance animation counters, so each
     * one runs once per frame.
     */
    public void paint(Graphics g) {
        // dg must be set before any helper that draws through DirectGraphics.
        dg = DirectUtils.getDirectGraphics(g);
        updateCommands();
        int h = fntNormal.getHeight();
        // A local copy keeps the array for this paint even if run() sets dialoguePages to null
        // meanwhile.
        String[] lines = dialoguePages;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(fntNormal);
        switch (screenState) {
            case 1:
                // The logo slot is released when the loading screen ends, so it is checked first.
                if (images[0] != null) {
                    g.drawImage(images[0], 88, 90, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0xffffff);
                g.drawString("Loading " + loadProgress + "%", 88, 160, Graphics.HCENTER | Graphics.TOP);
                return;
            case 2:
                // The attract demo runs behind the title.
                drawBackground(g);
                if (chainActive) {
                    drawChain(g);
                }
                drawEnemies(g);
                drawShots(g);
                g.drawImage(images[71], 88, 80, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(images[74], 88, VIEW_HEIGHT - 2, Graphics.HCENTER | Graphics.BOTTOM);
                if (titleMenuOpen) {
                    drawMenu(g, MENU_ITEMS, 1, 7, menuCursor);
                }
                break;
            case 3:
                if (frozen) {
                    drawMenu(g, MENU_ITEMS2, gameOver ? 1 : 0, 7, menuCursor);
                    break;
                }
                // Scene 0 scrolls the story up one pixel per tick; scene 2 shows the epilogue.
                if (sceneOpen && sceneMode != 1) {
                    if (sceneMode == 2) {
                        g.drawImage(images[139], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.setColor(0xffffff);
                    for (int n = 0; lines != null && n < lines.length; n++) {
                        // Scene 0 scrolls up with animTimer; scene 2 stays fixed near the top.
                        g.drawString(lines[n], 10, sceneMode == 0 ? n * h - animTimer : 4 + n * h, Graphics.TOP | Graphics.LEFT);
                    }
                    return;
                }
                drawBackground(g);
                drawEnemies(g);
                updateParticles(g);
                if (chainActive) {
                    drawChain(g);
                }
                if (!player.dying) {
                    if (breathActive) {
                        drawHalo(g);
                    }
                    if (fireStreamActive) {
                        drawStack(g);
                    }
                    if (fireStreamRising) {
                        drawBase(g);
                    }
                    if (lightningActive) {
                        drawLights(g);
                    }
                }
                drawPlayerShots(g);
                drawShots(g);
                drawPickups(g);
                if (!gameOver) {
                    drawPlayer(g);
                    if (stageCleared) {
                        drawStageClear(g);
                    }
                    if (scrollTick < 25) {
                        drawGameStart(g);
                    }
                }
                drawScore(g);
                drawItemSlots(g);
                drawItemCursor(g);
                drawHud(g);
                drawPlayerBar(g);
                drawPowerGauge(g);
                // Scene 1, the boss dialogue, shows two lines per sceneCounter step over the field.
                if (sceneOpen && lines != null) {
                    g.setColor(0);
                    // A black band holds two dialogue lines just above the bottom edge.
                    g.fillRect(0, 200 - 2 * h, 176, 2 * h + 8);
                    g.setColor(0xffffff);
                    g.setFont(fntNormal);
                    for (int n = 2 * sceneCounter; n < 2 * sceneCounter + 2 && n < lines.length; n++) {
                        g.drawString(lines[n], 7, 204 - 2 * h + n % 2 * h, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (gameOver) {
                    drawGameOver(g);
                }
                return;
            case 4:
                // One more row of the tally every three steps of stageProgress, all shown at 11.
                g.setColor(0xffffff);
                // The stage was already raised for the next one, so the title shows stage - 1.
                if (stageProgress > 0) {
                    g.drawString("STAGE " + (stage - 1) + " RESULT", 88, 10, Graphics.HCENTER | Graphics.TOP);
                }
                String[] labels = {"Kill rate: " + killRate + "%", "HP point:", "Point:", "Total:"};
                int[] values = {killBonus, hpBonus, scoreBefore, player.score};
                // Row n appears once stageProgress passes 3n + 1, so all four show from 11.
                for (int n = 0; n < 4 && stageProgress > 3 * n + 1; n++) {
                    g.drawString(labels[n], 8, 40 + 20 * n, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(values[n]), 168, 40 + 20 * n, Graphics.TOP | Graphics.RIGHT);
                }
                if (frozen) {
                    drawMenu(g, MENU_ITEMS2, 0, 7, menuCursor);
                }
                break;
            case 6:
                g.setColor(0xffffff);
                g.drawString("Instructions", 88, 2, Graphics.HCENTER | Graphics.TOP);
                // Shows as many lines as handleHelpKey allows, from scrollIndex.
                for (int n = 0; n < (VIEW_HEIGHT - 20) / (h + 1) && scrollIndex + n < helpLines.length; n++) {
                    g.drawString(helpLines[scrollIndex + n], 6, 20 + n * (h + 1), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 7:
                g.drawImage(images[138], 88, VIEW_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 8:
                g.setColor(0xffffff);
                g.drawString("Score", 88, 2, Graphics.HCENTER | Graphics.TOP);
                for (int n = 0; n < 5; n++) {
                    g.drawString((n + 1) + ". " + highScores[n], 20, 30 + n * (h + 4), Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                return;
        }
        // The dialogs open over a menu.
        if (inDialog) {
            drawMenu(g, MENU_CHOICE, 0, 1, dialogChoice);
        }
        if (loadModeOpen) {
            drawMenu(g, MENU_CHOICE, 0, 1, modeIndex);
        }
        if (stageListOpen) {
            // The stage list shows rows up to the unlock count of the chosen difficulty.
            drawMenu(g, MENU_LOAD, 0, options[2] == 0 ? options[0] : options[3], stageListCursor);
        }
        if (optionsOpen) {
            drawMenu(g, options[1] == 1 ? MENU_ON : MENU_OFF, 0, 1, optionsCursor);
        }
        drawCommand(g);
    }

    // Rows first..last of items in a box standing on the soft-key bar, the cursor row highlighted.
    private void drawMenu(Graphics g, String[] items, int first, int last, int cursor) {
        int h = fntNormal.getHeight();
        // The box stands on VIEW_HEIGHT - 2; seven rows of a 16-pixel font start at y 77.
        int y = VIEW_HEIGHT - 2 - (last - first + 1) * h;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x404040);
        g.fillRect(0, y - 2, 176, VIEW_HEIGHT - y + 2);
        g.setFont(fntNormal);
        for (int n = first; n <= last; n++, y += h) {
            if (n == cursor) {
                g.setColor(0x8080ff);
                g.fillRect(2, y, 172, h);
            }
            g.setColor(0xffffff);
            g.drawString(items[n], 6, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The soft-key bar below VIEW_HEIGHT: leftCommand at the left, rightCommand at the right.
    private void drawCommand(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, VIEW_HEIGHT, 176, 208 - VIEW_HEIGHT);
        g.setColor(0xffffff);
        g.setFont(fntNormal);
        if (leftCommand != null) {
            g.drawString(leftCommand, 2, 207, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightCommand != null) {
            g.drawString(rightCommand, 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    
}
