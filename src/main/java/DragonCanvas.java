import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DragonCanvas extends FullCanvas implements Runnable
{
		/**
		 * Each of the three rows is non-decreasing and ends at 3000.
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
        public final int[] stageLoopEnd = {934, 980, 1050};
        public final int[] stageLoopStart = {671, 710, 800};
        public final int[] hitRadii = {61, 62, 60};
        public final int[] scoreValues = {1900, 1870, 2020};
        public final int[] spawnTimers = {1629, 1631, 1920};
        public final int[] spriteWidths = {140, 140,145};


        public String leftCommand = null;
        public String rightCommand = null;
        
        public boolean loadNextRequested = false;
        public boolean fireHeld = false;
        public boolean dragonHit = false;
        public boolean fireReleased = false;
        public int screenState = 0; 
        
        public int menuIndex = 0;
        public String[] helpLines = null;
        public String[] dialoguePages = null;
        public int frameCounter = 0;
        public int fireshotFlame;
        public int cursorIndex;
        public int[] enemyKinds;
        public int eventCode;
        public boolean comboPending = false;
        public int comboTimer = 0;
        public int attackCooldown = 0;
        public boolean bossActive = false;
        public boolean bossEnraged = false;
        public boolean key3Held = false;
        public boolean attacking = false;
        public boolean breathHeld = false;
        public boolean falling = false;
        public boolean downHeld = false;
        public int itemCount = 0;
        public boolean fireLatched = false;
        public int attackTimer;
        public int comboCount = 0;
        public boolean fireStreamActive = false;
        public int cycleCounter = 0;
        public boolean bgHidden = false;
        public boolean bossFlagActive = false;
        public int stage;
    public int deathTimer = 0;
    public int bombTimer;
    public boolean pauseMenuOpen = false;
    public boolean introActive = false;
    public boolean descending = false;
    public int ammo = 0;
    public int animTimer = 0;
    public int menuCursor = 1;
    public int confirmCursor = 1;
    public int kills = 0;
    public boolean frozen;
    public boolean confirmOpen = false;
    public boolean optionsOpen = false;
    public int chargeCounter = 0;
    public boolean bossAppeared = false;
    public boolean gaugeFlashing = false;
    public boolean bossDying = false;
    public int breathFrame;
    public int haloLevel;
    public int i;
    public int[] _f;
    public int[] _k;
    public int k;
    public int j;
    public int l;
    public int t = 0;
    public int ii;
    public int jj;
    public int kk;
    public int ll;
    public int ij;
    public int iji;
    public int ik;
    public int bombSlots = 0;
    public int bonusScore = 0;
    public int kl;
    public int lk;
    public int columnIndex;
    public int sceneMode = 0;
    public boolean skipBriefing = false;
    public int savedState = 0;
    public boolean hitFlash = false;
    public boolean rangeUpgraded = false;
    public boolean deathEffect = false;
    public boolean bossHidden = false;

        public Unit   player    = null;
        public Unit[] enemies   = null;
        public Unit[] creatures   = null;
        public Unit[] shots      = null;
        public Unit[] debris=null;
        public int shotMode = 0;
        public int tt;
        public boolean allowInput = false;
        public int blinkCounter = 0;
        public boolean blinking = false; 

        public int nK, shotCount, shotIndex, dirX, dirY, attackPhase;
        public int chainIndex, pendingHits, scoreTimer, killCount, hpPoints, levelBonus, scoreBefore;
        
        public boolean bossMode = false;
        public boolean bgmPlaying = false;
        public int anchorIndex, baseX, baseY;

        public boolean isFalling;
        public boolean effectOn = false;
        public int effectX, effectY;
        public boolean warningShown = false;
        public int nF;
        public boolean em;
        public Unit[] bonusUnits = null;
        public int dialogChoice;
        public boolean dialogOpen = false;

        public int modeIndex;
        public boolean quitConfirm = false;
        /**
         * options[1] at 0 mutes playSound. A non-zero options[2] raises enemy hit points in
         * spawnEnemy.
         */
        public byte options[] = new byte[4];
        
        public int stageProgress;
        public short command, duration, argument, category, endStep;
        public int dropIndex;
        
        /**
         * Ten offsets made of plus and minus 4, 12, 19, 27 and 35, so they sum to zero.
         */
        public final short dropOffsets[] = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
        
	    /**
	     * Each row holds only 0, 1 and 2 and ends with 8.
	     */
	    protected static final byte [][] moveTable={{ 1,1,1,0,1,1,1,0,0, 2,2,1,  2,2,1,1,2,2,2,0,2,2,1 ,1,2,2, 2,0,1,1,8},{0,1,1,2,1,0,0,0,1,1,1,0,2,2,2,0,0,2,0,0 ,2,8 },{0,0,0,1,1,2 ,2,2,0,0,0,2,8}};
        public static Player[] SOUNDS = new Player[7];
        public int currentSound = 0;
        public int lastSoundIndex = 0;
            
	    InputStream is=null;
	    
	    private  String exstring ="now ok";
	    private Image[] bufI = new Image[6];
	    private Graphics[] bufG = new Graphics[6];  
	    protected final Font fntSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    protected final Font fntNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    protected final Font fntLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	    protected final Font fntBLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

   /**
    * This must stay below the declaration of fntNormal, because instance field initializers run in
    * text order. With a 16-pixel font it comes to 191.
    */
   int VIEW_HEIGHT = 208 - fntNormal.getHeight() - 1;
 
        protected Image[] z = new Image[140];
        private Dragon _app = null;
        private Thread thread;
        public boolean flag1 = true;


        int spawnCount;
    protected RecordStore recordStore;

        protected int recordId;

    protected int savedLevel;
    protected int savedStage;
        protected int savedScore;
        protected int savedLife;
        protected int savedBombs;
        protected int savedPower;
        protected int savedExp;
        protected int savedItems;
        protected int savedMode;
    public int[] highScores = new int[5];
     
        protected static final String[] MENU_ITEMS = {"Continue", "Play", "Load", "Instructions","Score","Settings","About","Quit"};
        /**
         * This has the same eight entries as MENU_ITEMS except index 1, so a menu index names the
         * same item in both.
         */
        protected static final String[] MENU_ITEMS2 = {"Continue", "Restart", "Load", "Instructions","Score","Settings","About","Quit"};
  
        protected static final String[] MENU_CHOICE ={"Easy Mode", "Hard Mode"};
        protected static final String[] MENU_LOAD = {"Menu","Stage 1","Stage 2","Stage 3"};
    
        /**
         * MENU_ON and MENU_OFF differ only in the second entry.
         */
        protected static final String[] MENU_ON = {"Menu","Sound On"};
        protected static final String[] MENU_OFF = {"Menu","Sound Off"};
 

        private int scrollIndex;

        private int sceneCounter = 0;
        private byte lastBG = 0;

        private int _ftmp = 0;

        DirectGraphics dg;
        int shakeTimer = 0;
        int bossLife = 0;
        int warningTimer = 0;

        /////////////////////////////////////////////////////
	    public DragonCanvas(Dragon app) {
            _app = app;
            // Builds six 176x48 off-screen images, with each Graphics kept in bufG at the same
            // index. initUnits runs only after these exist.
            for (int i = 0; i < 6; i++) {
                bufI[i] = Image.createImage(176,48);
                bufG[i] = bufI[i].getGraphics();
            }
            initUnits();
        }

        public void playSound(int index) {
            // Sounds 5 and 6 are not restarted while already current. Any other index is stopped
            // and started again.
            if (index == 5 && currentSound == 5) {
                return;
            }
            if (index == 6 && currentSound == 6) {
                return;
            }
            if (index < 0) {
                return; 
            }
            // Stopping and recording lastSoundIndex happen before the mute check. With options[1]
            // at 0 the previous sound still stops and the requested index is still remembered.
            stopSound();
            lastSoundIndex = index;
            if (options[1] == 0)
            {
                return; 
            }
            try {
                SOUNDS[index].start();
                // currentSound changes only after a successful start. A failing start leaves it on
                // the sound that was just stopped.
                currentSound = index;
            } catch (Exception ex) {
                ;

            }


        }

        public void stopSound() {
            // A negative currentSound means there is nothing to stop. Failures from stop() are
            // ignored, and currentSound is not cleared afterwards.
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
        // The loop index is the field i, not a local, because spawnEnemy reads enemies[i]. The
        // trailing break means only the first dead slot is handled per call; with all 24 slots
        // alive nothing spawns.
        for (i = 0; i < 24; i++) {
            if (enemies[i].alive) {
                continue;
            }
            // The type comes from column 3 of row t of the stage's table. For a stage other than 1
            // to 3 the slot keeps whatever type it had before.
            switch (stage) {
                case 1:
                    enemies[i].type = EnemyMove1.TYPE_MOVE1[t][3];
                    break;
                case 2:
                    enemies[i].type = EnemyMove2.TYPE_MOVE2[t][3];
                    break;
                case 3:
                    enemies[i].type = EnemyMove3.TYPE_MOVE3[t][3];
                    break;
            }
            // An unlisted type only overwrites the type field. The loop still breaks, so no enemy
            // is spawned on this call.
            switch (enemies[i].type) {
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

                // Types 5, 15 and 26 set bossMode and anchorIndex and start sound 2 unless
                // bossHidden; type 5 also needs screenState 3. Types 6, 18 and 27 set bgmPlaying
                // and anchorIndex instead.
                case 5:
                    spawnEnemy(16, 15, 2, 120, 0, 24000);
                    enemies[i].special = true;
                    bossMode = true;
                    anchorIndex = i;
                    if (screenState == 3 && !bossHidden)
                        playSound(2);
                    break;

                case 6:
                    spawnEnemy(15, 20, 3, 180, 5, 50000);
                    enemies[i].special = true;
                    bgmPlaying = true;
                    anchorIndex = i;
                    break;

                case 10:
                    spawnEnemy(5, 17, 6, 3, 0, 2000);
                    break;

                case 11:
                    spawnEnemy(7, 27, 2, 5, 0, 2350);
                    break;

                case 12:
                    spawnEnemy(12, 27, 2, 7, 0, 2700);
                    enemies[i].phase = 0;
                    break;

                case 13:
                case 14:
                case 25:
                    spawnEnemy(11, 8, 5, 3, 4, 1930);
                    break;

                case 15:
                    spawnEnemy(7, 45, 2, 240, 0, 29000);
                    enemies[i].special = true;
                    anchorIndex = i;
                    bossMode = true;
                    if (!bossHidden)
                        playSound(2);
                    break;

                // Types 16, 17 and 19 get 10000 hit points.
                case 16:
                    spawnEnemy(7, 7, 2, 10000, 0, 5000);
		    enemies[i].special = true;
                    break;

                case 17:
                    spawnEnemy(6, 6, 2, 10000, 0, 7000);
                    enemies[i].special = true;
                    break;

                case 18:
                    spawnEnemy(8, 75, 2, 240, 0, 60000);
                    enemies[i].special = true;
                    anchorIndex = i;
                    bgmPlaying = true;
                    break;

                case 19:
                    spawnEnemy(8, 8, 2, 10000, 0, 20000);
                    enemies[i].special = true;
                    enemies[i].shotDelay = 0;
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
                    enemies[i].phase = 0;
                    break;

                case 24:
                    spawnEnemy(8, 8, 5, 5, 6, 3240);
                    enemies[i].phase = 0;
                    break;

                case 26:
                    spawnEnemy(23, 31, 3, 300, 6, 34000);
                    enemies[i].special = true;
                    anchorIndex = i;
                    // dropIndex is reset here and only for type 26.
                    dropIndex = 0;
                    bossMode = true;
                    if (!bossHidden)
                        playSound(2);
                    break;

                case 27:
                    spawnEnemy(30, 30, 3, 720, 0, 75000);
                    enemies[i].special = true;
                    anchorIndex = i;
                    bgmPlaying = true;
                    break;

                case 28:
                    spawnEnemy(6, 6, 0, 110, 0, 10000);
                    enemies[i].special = true;
                    break;

                default:
                    break;
            }
            break;
        }
    }

    /**
     * Returns 0 to 3. Any unlisted type falls through to 0, the same as types 1 to 4, 7 and 8. In
     * spawnEnemy, categories above 1 keep their base hit points.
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

    public boolean isGroundType(int type) {
        // Unlisted types return false, the same as the types listed last.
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
     * Reads the fields i (slot) and t (move-table row) rather than parameters, so both must be set
     * before calling. x is the table's column 0 plus 88. Score is scoreBase / 100, e.g. 1500 gives
     * 15 and 24000 gives 240.
     */
    public void spawnEnemy(int w, int h, int gridType, int hp, int shotSpeed, int scoreBase) {
        switch (stage) {
            case 1:
                enemies[i].createE(EnemyMove1.TYPE_MOVE1[t][0] + 88, EnemyMove1.TYPE_MOVE1[t][1]);
                enemies[i].movePattern = EnemyMove1.TYPE_MOVE1[t][4];
                break;
            case 2:
                enemies[i].createE(EnemyMove2.TYPE_MOVE2[t][0] + 88, EnemyMove2.TYPE_MOVE2[t][1]);
                enemies[i].movePattern = EnemyMove2.TYPE_MOVE2[t][4];
                break;
            case 3:
                enemies[i].createE(EnemyMove3.TYPE_MOVE3[t][0] + 88, EnemyMove3.TYPE_MOVE3[t][1]);
                enemies[i].movePattern = EnemyMove3.TYPE_MOVE3[t][4];
                break;

        }
        enemies[i].level = t;
        enemies[i].width = w;
        enemies[i].height = h;
        enemies[i].gridType = gridType;
        enemies[i].shotSpeed = shotSpeed;
        enemies[i].score = scoreBase / 100;
        // from stage 3 on, ordinary enemies gain hit points with the player's level
        if (options[2] == 0) {
            if (stage < 3 || getEnemyCategory(enemies[i].type) > 1) {
                enemies[i].hp = hp;
            } else {
                if (player.level < 3) {
                    enemies[i].hp = hp;
                } else if (player.level < 6) {
                    enemies[i].hp = hp * 3 / 2;
                } else {
                    enemies[i].hp = hp * 2;
                }
            }
        } else {
            if (stage < 3 || getEnemyCategory(enemies[i].type) > 1) {
                enemies[i].hp = hp * 3 / 2;
            } else {
                if (player.level < 3) {
                    enemies[i].hp = hp * 3 / 2;
                } else if (player.level < 6) {
                    enemies[i].hp = hp * 9 / 4;
                } else {
                    enemies[i].hp = hp * 3;
                }
            }
        }
    }

    // Moves the player 3 units toward the target, vertical axis first.
public void steerPlayer(int targetX, int targetY) {

        // Only one axis moves per call. An axis within 2 units of its target counts as reached, so
        // the player settles inside plus or minus 2 without jittering. For example, moving from y
        // 10 toward 15 steps to 13 and then stops.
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

    public boolean isBlinkVisible() {
        // The hurt check comes first, so it wins over blinking. The player is hidden while hurt
        // and hurtTimer is above 13.
        if (player.hurt && player.hurtTimer > 26 / 2)
        {
            return false;
        }
        if (!blinking)
        {
            return true;
        }
        // While blinking, the player is hidden when blinkCounter % 8 is 0 or 1, which is 2 of
        // every 8 counts.
        if (blinkCounter % 8 < 2)
        {
            return false;
        }
    return true;
    }

    public int absDiff(int a, int b) {
        if (a >= b) {
            return a - b;
        } else {
            return b - a;
        }
    }

    
}
