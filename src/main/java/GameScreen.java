/*
 * Runs a vertically scrolling shooter on a fixed 96 by 65 canvas. A single thread started by
 * startThread loads images, sounds, help text and saved records, then loops forever on
 * screenState, stepping the game logic and calling repaint, while paint draws whichever screen
 * screenState names. Key callbacks only set held-key flags, menu flags and request flags such as
 * newGameRequested, loadRequested and titleRequested; the loop consumes the requests and does
 * stage reloads itself behind screenState 10. Almost all state lives in PlayCanvas fields,
 * including shared cursors such as unitIndex, actorIndex, drawIndex and volleySize, which helpers
 * read as the current element, so a caller must set the right cursor before each helper call.
 * Settings, high scores and stage saves persist in record store records 1 to 8 through loadRecords
 * and saveRecords.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas: it runs the game loop and draws every screen of the game on a fixed 96 x 65
 * canvas, with the arrays and state fields of PlayCanvas (units, sprites, bullets, hero). The
 * fields drawIndex, flamePiece and breathPuff also serve as loop counters here, so drawing
 * overwrites their values.
 */
public class GameScreen extends PlayCanvas implements Runnable {
   /**
    * Eight tone sounds read by loadSounds from /0.ott to /7.ott. In the code shown, 0 plays as the
    * menu tune, 7 as the results tune, 3 for the breath and the fire stream, 4 for lightning, 2
    * for the shield, 6 for a kill and 1 for a pickup.
    */
   public Sound[] sounds = new Sound[8];
   // Song de phat
   public Sound currentSound = null;
   /**
    * Index in sounds of currentSound. The interrupt tests compare this number, not the Sound
    * object, to decide whether the playing sound may be cut off. saveRecords sets it to 100 when
    * sound is switched off, a value that matches none of the indices those tests protect.
    */
   public int soundIndex;

   /**
    * Stream field used by loadSounds for each .ott file and set back to null once all eight are
    * read. The image loaders close it in their finally blocks if it is still set.
    */
   public InputStream dataStream = null;

   /**
    * Drawn by drawLoadingScreen while screenState is 1; run drops the reference as soon as the
    * title state begins.
    */
   public Image splashImage = null;
   /**
    * Scroll hint drawn by drawMenuList, once upright at y 44 and once flipped vertically at y 26.
    */
   public Image arrowImage = null;
   /**
    * The three tile sheets are created inside loadLevelTiles for a single strip and nulled
    * straight after that strip is painted, so at most one sheet is held at a time.
    */
   public Image tileSheet1 = null;
   public Image tileSheet2 = null;
   public Image tileSheet3 = null;
   public Image frameImage=null;
   /**
    * Five 96 x 20 off-screen strips that drawBackground stacks into the scrolling background.
    * loadLevelTiles paints into stripGraphics[topStrip], and topStrip names the strip drawn
    * highest, so the five work as a ring.
    */
   private Image[] stripImages = new Image[5];
   private Graphics[] stripGraphics = new Graphics[5];

   /**
    * Every string and every list height is measured with this one font, so listBottom, the row
    * height in drawMenuList and the help paging in handleScrollKey all follow its height.
    */
   public final Font font;
   /**
    * The bottom message bar starts here, one font line plus a pixel above the screen's 65 px
    * bottom.
    * The list area ends one font line and one pixel above y 65. For example, with a 12 pixel font
    * this gives 52.
    */
   public int listBottom;
   // Anh game
   public Image[] spriteImages = new Image[76];
   public Image[] screenImages = new Image[4];
   public Image[] iconImages = new Image[8];
   /**
    * Used to report a pause through notifyPaused and to end the application from the title menu.
    */
   private Midlet midlet = null;
   /**
    * Created once by startThread; run never returns, so this one thread serves the whole session.
    */
   private Thread thread;
   /**
    * False from pauseGame until showNotify or startThread. pauseGame checks it so repeated hide
    * events save the state only once, and showNotify uses it to know that savedState must be
    * restored.
    */
   public boolean active;
   /**
    * The three flags say which stage's image set fills spriteImages 58 to 75. advanceStage reloads
    * that range only when the wanted flag is false. run sets stage1Loaded before its own
    * loadStage1Images call, so the first advanceStage does not load stage 1 a second time.
    */
   public boolean stage1Loaded;
   public boolean stage2Loaded;
   public boolean stage3Loaded;
   /**
    * Item counter used by dropItems while it places pairs and triples.
    */
   public int dropCount;
   /**
    * Opened and closed inside each loadRecords and saveRecords call; it is not kept open between
    * calls.
    */
   public RecordStore recordStore;
   /**
    * Staging copies of the ten save-slot values, filled by saveRecords just before they are
    * written in this order.
    */
   public int savedPower;
   public int savedScore;
   public int savedSlot0;
   public int savedSlot1;
   public int savedSlot2;
   public int savedSlot3;
   public int savedSlot4;
   public int savedItemCount;
   public int savedItemCursor;
   public int savedEnergy;
   /**
    * Five scores kept in descending order by insertHighScore and written to record 2;
    * drawScoreScreen lists only the first three.
    */
   public int[] highScores;
   /**
    * Indices match menuCursor in activateMenuItem. paint rewrites entry 1 to "Play" on the title
    * menu and "Restart" in the pause menu, and the title menu starts drawing at index 1, so
    * "Continue" shows only while paused.
    */
   public static final String[] MENU_ITEMS = new String[]{"Continue", "Play", "Load", "Instructions", "Score", "Settings", "About", "Quit"};
   /**
    * The chosen row index becomes settings[2]: 0 for the first row, 1 for the second. A nonzero
    * settings[2] changes kill scoring, bullet damage to the hero, the boss gauge scale, the unlock
    * counter and the save records used.
    */
   public static final String[] difficultyItems = new String[]{"Easy Mode", "Hard Mode"};
   /**
    * Row 0 closes the list and rows 1 to 3 choose a stage; drawOptionLabels shows only as many
    * rows as the unlock counter in settings allows.
    */
   public static final String[] stageItems = new String[]{"Menu", "Stage 1", "Stage 2", "Stage 3"};
   // Muc menu
   public static final String[] soundOnItems = new String[]{"Settings", "Sound On"};
   /**
    * Second array for the settings dialog; drawOptionLabels picks this one or soundOnItems from
    * settings[1].
    */
   public static final String[] soundOffItems = new String[]{"Settings", "Sound Off"};
   /**
    * First help line shown in state 6. handleScrollKey moves it in steps of 5 and drawInstructions
    * shifts the text up by that many lines.
    */
   private int pageIndex;
   /**
    * Screen to return to when leaving instructions, scores or about (states 6, 8 and 7);
    * activateMenuItem stores it before switching.
    */
   private int previousState = 0;
   public byte fadeAlpha = 0;
   /**
    * Index of the stripImages entry drawn at the top of the background; set by loadLevelTiles to
    * the strip it has just painted.
    */
   private byte topStrip = 0;
   /**
    * Level tile map held only while loadLevelTiles runs; it is released at the end of that method.
    */
   public byte[] levelData = null;
   /**
    * Toggles between 0 and 1 on each drawLightning call so the two lightning sprites alternate.
    */
   public int animFrame = 0;
   /**
    * Taken in drawLoadingScreen from the state 1 Graphics. Every rotated or flipped draw, such as
    * drawRotatedFrame, drawMirroredPair and the menu arrows, goes through it, so those draws
    * depend on a state 1 paint having happened first.
    */
   public DirectGraphics directGraphics;
   /**
    * Counts 0 to 7 on each boss gauge draw; values 5 to 7 light the empty part red while the gauge
    * is low, which makes it blink.
    */
   public int gaugeBlinkTick = 0;
   /**
    * Filled width of the boss gauge in pixels, recomputed on every drawBossGauge call from the
    * boss's remaining health.
    */
   public int gaugeWidth = 0;
   /**
    * The same 0 to 7 blink counter for the energy bar.
    */
   public int energyBlinkTick = 0;
   /**
    * Byte lengths of Move1.dat to Move3.dat, indexed by wave - 1 and passed to loadTable by
    * loadMoveData; each must match its file.
    */
   public static final int[] moveSizes = new int[]{2868, 2664, 2781};

   /**
    * Builds fonts, strips and object pools only; no images or sounds load until run starts on the
    * game thread.
    */
   public GameScreen(Midlet midlet) {
      this.active = true;
      this.highScores = new int[5];
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.listBottom = 65 - this.font.getHeight() - 1;
      this.gaugeBlinkTick = 0;
      this.gaugeWidth = 0;
      this.energyBlinkTick = 0;
      this.midlet = midlet;

      // Each 96x20 image keeps its Graphics in the same index of stripGraphics, so later drawing
      // can skip getGraphics.
      for(int i = 0; i < 5; ++i) {
         // Each strip is 96 pixels wide, the screen width, and 20 pixels tall, four rows of 5
         // pixel tiles.
         this.stripImages[i] = Image.createImage(96, 20);
         this.stripGraphics[i] = this.stripImages[i].getGraphics();
      }

      // initObjects allocates hero, units, shots, bullets, pickups and sprites; run and every game
      // method index into these arrays, so they must exist before startThread runs.
      this.initObjects();
   }

   /**
    * Records a progress value in unitIndex and repaints only while screenState is 1; the collection and
    * 30 ms pause give the VM room between image batches.
    */
   public void showLoadProgress(int progress) {
      // unitIndex doubles as the loading bar width: drawLoadingScreen fills a bar unitIndex pixels
      // wide inside a frame 60 pixels wide, so a value of 60 fills the bar.
      this.unitIndex = (short)progress;
      if (this.screenState == 1) {
         this.repaint();
      }

      // A collection and a short sleep after each batch keep memory low while many images are
      // decoded in a row.
      Runtime.getRuntime().gc();
      this.pause(30);
   }

   /**
    * Cuts one resource holding many PNG files back to back into separate images. Each call names
    * an offset and a length, and each offset is the previous offset plus its length, for example 0
    * + 238 = 238 and 238 + 230 = 468. The last slice ends at 11836 + 212 = 12048, the buffer size,
    * so adding or resizing one image means moving every later offset and the total.
    */
   private void loadCommonImages() {
      try {
         // Indices 35, 36 and 39 come from their own files; drawHud draws them as the top panel,
         // the bottom panel and the boss gauge frame.
         this.spriteImages[35] = Image.createImage("/004001.png");
         this.spriteImages[36] = Image.createImage("/004201.png");
         this.spriteImages[39] = Image.createImage("/004401.png");
         Runtime.getRuntime().gc();
         this.pause(30);
         // The resource is read whole into memory once, then sliced without further reads.
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Common_imgs.png");
         // readFully throws unless the resource holds at least 12048 bytes; the catch below then
         // ends loading before any slice is made.
         byte[] bytes = new byte[12048];
         new DataInputStream(resourceAsStream).readFully(bytes, 0, 12048);
         resourceAsStream.close();
         // Array indices do not follow file order, for example 5, 4 and 3 come after 2, so
         // reordering these calls by index would not change which picture lands where, but
         // changing an offset would.
         this.spriteImages[0] = Image.createImage(bytes, 0, 238);
         this.spriteImages[1] = Image.createImage(bytes, 238, 230);
         this.spriteImages[2] = Image.createImage(bytes, 468, 227);
         this.spriteImages[5] = Image.createImage(bytes, 695, 190);
         this.spriteImages[4] = Image.createImage(bytes, 885, 190);
         this.spriteImages[3] = Image.createImage(bytes, 1075, 190);
         // The showLoadProgress values rise from 25 to 60 through this load and follow on from the 5
         // to 15 used for stage 1.
         this.showLoadProgress(25);
         this.spriteImages[8] = Image.createImage(bytes, 1265, 206);
         this.spriteImages[7] = Image.createImage(bytes, 1471, 207);
         this.spriteImages[6] = Image.createImage(bytes, 1678, 207);
         this.spriteImages[11] = Image.createImage(bytes, 1885, 236);
         this.spriteImages[10] = Image.createImage(bytes, 2121, 231);
         this.spriteImages[9] = Image.createImage(bytes, 2352, 230);
         this.spriteImages[12] = Image.createImage(bytes, 2582, 196);
         this.showLoadProgress(30);
         this.spriteImages[13] = Image.createImage(bytes, 2778, 212);
         this.spriteImages[14] = Image.createImage(bytes, 2990, 223);
         this.spriteImages[15] = Image.createImage(bytes, 3213, 245);
         this.spriteImages[16] = Image.createImage(bytes, 3458, 186);
         this.showLoadProgress(35);
         this.spriteImages[17] = Image.createImage(bytes, 3644, 187);
         this.spriteImages[18] = Image.createImage(bytes, 3831, 248);
         this.spriteImages[19] = Image.createImage(bytes, 4079, 248);
         this.spriteImages[20] = Image.createImage(bytes, 4327, 273);
         this.spriteImages[21] = Image.createImage(bytes, 4600, 246);
         this.spriteImages[22] = Image.createImage(bytes, 4846, 274);
         this.showLoadProgress(40);
         this.spriteImages[23] = Image.createImage(bytes, 5120, 255);
         this.spriteImages[24] = Image.createImage(bytes, 5375, 283);
         this.spriteImages[25] = Image.createImage(bytes, 5658, 266);
         this.spriteImages[26] = Image.createImage(bytes, 5924, 262);
         this.showLoadProgress(45);
         this.spriteImages[27] = Image.createImage(bytes, 6186, 202);
         this.spriteImages[28] = Image.createImage(bytes, 6388, 215);
         this.spriteImages[29] = Image.createImage(bytes, 6603, 210);
         this.spriteImages[30] = Image.createImage(bytes, 6813, 197);
         this.spriteImages[31] = Image.createImage(bytes, 7010, 202);
         this.spriteImages[32] = Image.createImage(bytes, 7212, 209);
         this.spriteImages[33] = Image.createImage(bytes, 7421, 209);
         this.spriteImages[34] = Image.createImage(bytes, 7630, 209);
         this.showLoadProgress(50);
         this.spriteImages[37] = Image.createImage(bytes, 7839, 187);
         this.spriteImages[38] = Image.createImage(bytes, 8026, 189);
         this.spriteImages[40] = Image.createImage(bytes, 8215, 309);
         this.spriteImages[41] = Image.createImage(bytes, 8524, 200);
         this.spriteImages[42] = Image.createImage(bytes, 8724, 212);
         this.spriteImages[43] = Image.createImage(bytes, 8936, 213);
         this.spriteImages[44] = Image.createImage(bytes, 9149, 196);
         this.spriteImages[45] = Image.createImage(bytes, 9345, 210);
         this.spriteImages[46] = Image.createImage(bytes, 9555, 212);
         this.spriteImages[47] = Image.createImage(bytes, 9767, 195);
         this.showLoadProgress(55);
         this.spriteImages[48] = Image.createImage(bytes, 9962, 203);
         this.spriteImages[53] = Image.createImage(bytes, 10165, 199);
         this.spriteImages[54] = Image.createImage(bytes, 10364, 195);
         this.spriteImages[55] = Image.createImage(bytes, 10559, 209);
         this.spriteImages[56] = Image.createImage(bytes, 10768, 217);
         this.spriteImages[57] = Image.createImage(bytes, 10985, 227);
         this.spriteImages[49] = Image.createImage(bytes, 11212, 211);
         this.spriteImages[50] = Image.createImage(bytes, 11423, 211);
         this.spriteImages[51] = Image.createImage(bytes, 11634, 202);
         this.spriteImages[52] = Image.createImage(bytes, 11836, 212);
         this.showLoadProgress(60);
      } catch (Exception e) {
      } finally {
         // The empty catch above ends loading at the first failure and leaves the remaining
         // entries null; the method still returns normally and the loop carries on.
         try {
            if (this.dataStream != null) {
               this.dataStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Loads the stage 1 set into spriteImages 58 to 72 from one packed resource, cut the same way
    * as in loadCommonImages; the last slice ends at 3401 + 196 = 3597, the buffer size. Its
    * progress steps 5, 10 and 15 are the first part of the bar that loadCommonImages continues.
    */
   private void loadStage1Images() {
      try {
         // Starts the loading bar at zero width.
         this.unitIndex = 0;
         System.gc();
         this.pause(50);
         // The stage sets share spriteImages 58 to 75, so only one stage's set is in memory at a
         // time.
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage1_imgs.png");
         byte[] bytes = new byte[3597];
         new DataInputStream(resourceAsStream).readFully(bytes, 0, 3597);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.showLoadProgress(5);
         this.spriteImages[58] = Image.createImage(bytes, 0, 226);
         this.spriteImages[59] = Image.createImage(bytes, 226, 224);
         this.spriteImages[60] = Image.createImage(bytes, 450, 261);
         this.spriteImages[61] = Image.createImage(bytes, 711, 257);
         this.spriteImages[62] = Image.createImage(bytes, 968, 250);
         this.spriteImages[63] = Image.createImage(bytes, 1218, 250);
         this.showLoadProgress(10);
         this.spriteImages[64] = Image.createImage(bytes, 1468, 231);
         this.spriteImages[65] = Image.createImage(bytes, 1699, 228);
         this.spriteImages[66] = Image.createImage(bytes, 1927, 223);
         this.spriteImages[67] = Image.createImage(bytes, 2150, 217);
         this.spriteImages[68] = Image.createImage(bytes, 2367, 287);
         this.spriteImages[69] = Image.createImage(bytes, 2654, 285);
         this.spriteImages[70] = Image.createImage(bytes, 2939, 243);
         this.spriteImages[71] = Image.createImage(bytes, 3182, 219);
         this.spriteImages[72] = Image.createImage(bytes, 3401, 196);
         this.showLoadProgress(15);
      } catch (Exception e) {
      } finally {
         try {
            if (this.dataStream != null) {
               this.dataStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Replaces spriteImages 58 to 73 with the stage 2 set; the last slice ends at 3500 + 198 =
    * 3698, the buffer size. It reports no progress because it is reached from advanceStage after
    * the loading screen has gone.
    */
   private void loadStage2Images() {
      try {
         Runtime.getRuntime().gc();
         this.pause(50);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage2_imgs.png");
         byte[] bytes = new byte[3698];
         new DataInputStream(resourceAsStream).readFully(bytes, 0, 3698);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.spriteImages[58] = Image.createImage(bytes, 0, 237);
         this.spriteImages[59] = Image.createImage(bytes, 237, 213);
         this.spriteImages[60] = Image.createImage(bytes, 450, 239);
         this.spriteImages[61] = Image.createImage(bytes, 689, 234);
         this.spriteImages[62] = Image.createImage(bytes, 923, 225);
         this.spriteImages[63] = Image.createImage(bytes, 1148, 228);
         this.spriteImages[64] = Image.createImage(bytes, 1376, 207);
         this.spriteImages[65] = Image.createImage(bytes, 1583, 200);
         this.spriteImages[66] = Image.createImage(bytes, 1783, 302);
         this.spriteImages[67] = Image.createImage(bytes, 2085, 369);
         this.spriteImages[68] = Image.createImage(bytes, 2454, 214);
         this.spriteImages[69] = Image.createImage(bytes, 2668, 219);
         this.spriteImages[70] = Image.createImage(bytes, 2887, 201);
         this.spriteImages[71] = Image.createImage(bytes, 3088, 207);
         this.spriteImages[72] = Image.createImage(bytes, 3295, 205);
         this.spriteImages[73] = Image.createImage(bytes, 3500, 198);
         Runtime.getRuntime().gc();
         this.pause(50);
      } catch (Exception e) {
      } finally {
         try {
            if (this.dataStream != null) {
               this.dataStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * Replaces spriteImages with the stage 3 set at 58, 59, 61 to 67, 69 to 71, 74 and 75.
    * advanceStage nulls 58 to 75 first, so 60, 68, 72 and 73 stay null during stage 3. The last
    * slice ends at 3134 + 209 = 3343, the buffer size.
    */
   private void loadStage3Images() {
      try {
         Runtime.getRuntime().gc();
         this.pause(30);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage3_imgs.png");
         byte[] bytes = new byte[3343];
         new DataInputStream(resourceAsStream).readFully(bytes, 0, 3343);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.spriteImages[58] = Image.createImage(bytes, 0, 254);
         this.spriteImages[59] = Image.createImage(bytes, 254, 241);
         this.spriteImages[61] = Image.createImage(bytes, 495, 233);
         this.spriteImages[62] = Image.createImage(bytes, 728, 234);
         this.spriteImages[63] = Image.createImage(bytes, 962, 207);
         this.spriteImages[64] = Image.createImage(bytes, 1169, 237);
         this.spriteImages[65] = Image.createImage(bytes, 1406, 225);
         this.spriteImages[66] = Image.createImage(bytes, 1631, 234);
         this.spriteImages[67] = Image.createImage(bytes, 1865, 218);
         this.spriteImages[69] = Image.createImage(bytes, 2083, 308);
         this.spriteImages[70] = Image.createImage(bytes, 2391, 262);
         this.spriteImages[71] = Image.createImage(bytes, 2653, 272);
         this.spriteImages[74] = Image.createImage(bytes, 2925, 209);
         this.spriteImages[75] = Image.createImage(bytes, 3134, 209);
         Runtime.getRuntime().gc();
         this.pause(50);
      } catch (Exception e) {
      } finally {
         try {
            if (this.dataStream != null) {
               this.dataStream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * On return from a pause, screenState gets back the value pauseGame saved in savedState. For 2 it sets
    * titleMenuOpen with menuCursor 1, and for 3 or 4 it sets pauseMenuOpen with menuCursor 0, each only if the
    * flag was still false.
    */
   public void showNotify() {
      // active is false only after pauseGame, the one place savedState is written, so the restore
      // runs only after a real pause.
      if (!this.active) {
         this.screenState = this.savedState;
         switch(this.screenState) {
         case 2:
            if (!this.titleMenuOpen) {
               this.titleMenuOpen = true;
               this.menuCursor = 1;
            }
            break;
         case 3:
         case 4:
            if (!this.pauseMenuOpen) {
               this.pauseMenuOpen = true;
               this.menuCursor = 0;
            }
         }
      }

      // Set last, so a second showNotify without a pause in between does not restore the state
      // again.
      this.active = true;
   }

   /**
    * The platform calls this when the canvas stops being visible; the game then pauses exactly as
    * for an explicit pause.
    */
   public void hideNotify() {
      this.pauseGame();
   }

   /**
    * Performs the same restore as showNotify, then creates the game thread if it does not exist
    * yet, so repeated calls start only one thread.
    */
   public void startThread() {
      if (!this.active) {
         this.screenState = this.savedState;
         switch(this.screenState) {
         case 2:
            if (!this.titleMenuOpen) {
               this.titleMenuOpen = true;
               this.menuCursor = 1;
            }
            break;
         case 3:
         case 4:
            if (!this.pauseMenuOpen) {
               this.pauseMenuOpen = true;
               this.menuCursor = 0;
            }
         }
      }

      // Only the first call creates the thread; later calls only restore screenState.
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      this.active = true;
   }

   /**
    * Freezes the game: releases every held key, waits out a reload, parks screenState at 9 and
    * reports the pause. The active check makes only the first of several calls do this.
    */
   public void pauseGame() {
      if (this.active) {
         this.active = false;
         // Clearing the held flags means the hero does not keep moving, firing or charging after
         // the game resumes, whatever keys were down when it was paused.
         this.upHeld = false;
         this.leftHeld = false;
         this.nextItemHeld = false;
         this.useItemHeld = false;
         this.breathHeld = false;
         // Marks the charge key as released and zeroes its charge, the same as keyReleased does
         // for key 5.
         this.breathReleased = true;
         this.chargeLevel = 0;
         this.rightHeld = false;
         this.downHeld = false;
         // A reload (state 10) always ends by writing 2 or 3 itself, so it is waited out first.
         while (this.screenState == 10) {
            this.pause(10);
         }
         // Saves screenState before replacing it with 9; showNotify and startThread read it back from
         // savedState.
         this.savedState = this.screenState;
         // The run loop's default branch only sleeps for state 9, so the whole game stands still
         // until showNotify or startThread restores savedState.
         this.screenState = 9;
         // currentSound stays null until loadSounds stores a sound, so this check lets a pause
         // during loading through.
         if (this.currentSound != null) {
            this.currentSound.stop();
         }

         // notifyPaused tells the application manager that the midlet has entered the paused
         // state.
         this.midlet.notifyPaused();
      }

   }

    /**
     * Performs the one-time load in the order that matches the loading bar values, then runs the
     * endless state loop. Each pass ends in pause calls, so a gameplay tick in state 3 is 40 ms
     * plus 80 ms of sleep plus the work itself.
     */
    public void run() {
        // The title images are loaded before screenState becomes 1, so the first paint of state 1 has
        // them.
        super.screenState = 0;
        this.stage1Loaded = true;
        try {
            this.splashImage = Image.createImage("/com2us.png");
            this.arrowImage = Image.createImage("/Arrow.png");
        } catch (Exception ex) {
        }
        super.screenState = 1;
        // Order matters for the bar: stage 1 reports 5 to 15 and the common images 25 to 60.
        this.loadStage1Images();
        this.loadCommonImages();
        // loadSounds leaves currentSound on the last sound it read, so the getState calls in the
        // loop have an object once the files are present.
        this.loadSounds();
        // The help text is wrapped to 86 pixels, which leaves room for the 6 pixel scrollbar
        // drawInstructions puts at the right edge. Each '&' forces a line break, and "&&" leaves
        // an empty line between paragraphs.
        super.helpLines = this.wrapText(this.font, "In Dragon Fire 2, you can move your dragon in four directions (up, down, left, right) while attacking.&There are three kinds of attack - basic, item and breath attack.&1. Basic attack - Your dragon shoots fireballs automatically, which increase in strength with power ups.&2. Item attack - With items obtained from destroying certain objects, you can reinforce your attacks. Items vary from a red circular egg that fortifies the basic attack strength by up to 9 levels to three kinds of scroll items, which can be used when in greatest danger. The scroll items come in three colors - red, yellow and blue. When used, the red scroll will allow your dragon to spew a powerful stream of fire. The blue scroll will form a shield around your dragon to protect it from attacks for a limited time, while the yellow scroll will summon lightning to destroy your enemies. You can collect up to 5 scrolls, which are selected by pressing 1 and activated by pressing 3. Besides these items, there is a blue flask that replenishes your energy.&3. Breath attack - Press number 5 on your keypad. You'll see the fire gauge charge up at the bottom left of the screen. Wait until it's fully charged and then release to shoot flames (breath attack). Should you release the button prior to being fully charged, the flames will not be released. Note that the dragon can't move around when charging.&&[Key Instructions]&1. Use 2, 4, 6, 8 to move around.&2. To charge breath attacks, press number 5. To discharge, simply release.&3. Press 1 to select the scroll item you want and then press 3 to use.&4. Press the right soft key to pause the game.", 86);
        // With type 1, loadRecords reads the settings and high scores, or on a first run creates
        // all eight records with default settings.
        this.loadRecords(1);
        // Once loadingDone is 1, drawLoadingScreen stops drawing the bar and the "Loading..."
        // text.
        super.loadingDone = 1;
        // Moves wave from 0 to 1 and prepares stage 1, so the title screen runs stage 1 behind it.
        this.advanceStage();
        while (true) {
            // screenState holds the screen state. 0 is loading, 1 title, 2 menu, 3 play, 4 results, and
            // 10 is shown briefly during a reload. States 6 to 8 only repaint.
            switch (super.screenState) {
                // State 1 ends on the first pass after loading: the loop switches to the title,
                // repaints and then releases the splash, which only the loading screen draws.
                case 1: {
                    super.screenState = 2;
                    this.repaint();
                    this.pause(50);
                    this.splashImage = null;
                    continue;
                }
                case 2: {
                    // Leaving play through titleRequested reloads the menu. titleRequested is cleared at the
                    // end, so this reset runs once per request.
                    if (super.titleRequested) {
                        // Reloading runs behind state 10 so paint shows "Loading..." and pauseGame
                        // waits for the reload to end before saving the state.
                        super.screenState = 10;
                        this.repaint();
                        this.pause(10);
                        // resetPlayer sets wave to 0, so advanceStage brings back stage 1 with a
                        // fresh hero as the title backdrop.
                        this.resetPlayer();
                        this.advanceStage();
                        super.menuCursor = 1;
                        super.pauseMenuOpen = false;
                        super.stageTick = 2;
                        super.titleMenuOpen = false;
                        super.titleRequested = false;
                        super.screenState = 2;
                    }
                    // Every pass puts the hero at y 153, well below the 65 pixel screen, while the
                    // stage plays behind the title.
                    super.hero.posY = 153;
                    // While the title menu is open the music is kept stopped; stop is called on
                    // every pass.
                    if (super.titleMenuOpen) {
                        this.currentSound.stop();
                    } else if (super.settings[1] == 1) {
                        // Any sound other than the menu tune is stopped, and since the tune is
                        // started again only after it has stopped, it loops by restarting each
                        // time it ends.
                        if (this.soundIndex != 0) {
                            this.currentSound.stop();
                        }
                        // The menu tune restarts only once the current sound has stopped, so it
                        // is not restarted every frame while playing.
                        if (this.currentSound.getState() == Sound.SOUND_STOPPED) {
                            this.currentSound = this.sounds[0];
                            this.soundIndex = 0;
                            this.currentSound.play(1);
                        }
                    }
                    // With the stage list open the game step is skipped and the backdrop freezes;
                    // the list is redrawn every 80 ms.
                    if (super.stageListOpen) {
                        this.repaint();
                        this.pause(80);
                        continue;
                    }
                }
                // state 2 without the stage list open runs the game step as well
                case 3: {
                    // State 2 reaches here as well, so the stage runs behind the title; keyPressed
                    // sets the held-key flags only in state 3, so the title backdrop gets no
                    // player input.
                    this.pause(40);
                    if (!super.pauseMenuOpen) {
                        // A retry reloads the stage at wave stageCursor, or at stageCursor + 3 when settings[2]
                        // is nonzero. wave is set to stageCursor - 1 before advanceStage, which is
                        // expected to move it on.
                        if (super.loadRequested) {
                            // A stage picked in the stage list arrives here with loadRequested set
                            // by navigateStageList.
                            super.screenState = 10;
                            this.repaint();
                            this.pause(10);
                            this.resetPlayer();
                            if (super.settings[2] == 0) {
                                // loadRecords reads record type + 1, so stageCursor 2 reads record
                                // 4 normally, or record 7 when settings[2] is nonzero.
                                this.loadRecords(super.stageCursor + 1);
                            } else {
                                this.loadRecords(super.stageCursor + 4);
                            }
                            super.wave = super.stageCursor - 1;
                            this.advanceStage();
                            // Same start position advanceStage uses; the title left the hero at y
                            // 153.
                            super.hero.posY = 53;
                            super.bossAlive = true;
                            super.loadRequested = false;
                            super.screenState = 3;
                        }
                        // Set by handlePlayModeKey. resetPlayer puts wave at 0, so advanceStage
                        // starts stage 1 with full energy, power 0 and no items.
                        if (super.newGameRequested) {
                            super.screenState = 10;
                            this.repaint();
                            this.pause(10);
                            this.resetPlayer();
                            super.alive = false;
                            this.advanceStage();
                            super.pauseMenuOpen = false;
                            super.hero.posY = 53;
                            super.newGameRequested = false;
                            super.screenState = 3;
                        }
                        if (super.breathReleased) {
                            super.breathReleased = false;
                            // Releasing the charge key fires only if the gauge completed and the
                            // hero is alive. chargeFull is cleared either way, so a short press
                            // wastes the charge.
                            if (super.chargeFull && !super.hero.dead) {
                                super.breathActive = true;
                                super.breathTicks = 0;
                                super.chargeBlinkTick = 0;
                                // A new effect never cuts off sound 11 or 12 while they play.
                                // Another sound is stopped first unless it has already stopped,
                                // and the effect plays only while settings[1] is 1.
                                if (super.settings[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == Sound.SOUND_STOPPED)) {
                                    if (this.currentSound.getState() != Sound.SOUND_STOPPED) {
                                        this.currentSound.stop();
                                    }
                                    this.currentSound = this.sounds[3];
                                    this.soundIndex = 3;
                                    this.currentSound.play(1);
                                }
                            }
                            super.chargeFull = false;
                        }
                        // Runs on the first gameplay tick of stage 1. Together with the increment
                        // at the end of the tick, stageTick goes from 0 to 2 in that pass, and the
                        // spawn check in between sees 1.
                        if (super.wave == 1 && super.stageTick == 0 && super.screenState != 2) {
                            ++super.stageTick;
                            super.bossAlive = false;
                        }
                        // Clearing steeringHero hands control back to handleInput and fireShots on
                        // the next tick.
                        if ((super.wave == 1 && super.stageTick == 1595) || (super.wave == 2 && super.stageTick == 1543) || (super.wave == 3 && super.stageTick == 1805)) {
                            super.steeringHero = false;
                        }
                        if (!super.endingShown) {
                            // Every 60th slice loads the next tile set. For example, wave 2 at
                            // scrollTick 120 loads 2 + 12 + 6 = 20.
                            if (super.scrollTick % 60 == 0 && super.scrollTick != 0) {
                                super.scrollOffset = 0;
                                this.loadLevelTiles(super.wave + 12 + super.scrollTick / 60 * 3);
                            }
                            // These ticks are 65, 58 and 90 ticks before the ones that clear
                            // steeringHero. For that span input is ignored and the hero is steered to
                            // 48,53.
                            if ((super.wave == 1 && super.stageTick == 1530) || (super.wave == 2 && super.stageTick == 1485) || (super.wave == 3 && super.stageTick == 1715)) {
                                // While the hero is inactive at this tick the loop restarts before
                                // stageTick is incremented, so the stage holds at this tick until
                                // the hero is active again.
                                if (!super.hero.active) {
                                    // scrolled is cleared so dead units and particles do not sink
                                    // while the stage is held.
                                    super.scrolled = false;
                                    this.repaint();
                                    this.pause(80);
                                    continue;
                                }
                                super.steeringHero = true;
                                super.chargeFull = false;
                                super.chargeBlinkTick = 0;
                            }
                            // Exactly one of three movers runs each tick: the autopilot toward
                            // 48,53, the fly-off after a stage clear, or the player's keys plus
                            // automatic fire.
                            if (super.steeringHero) {
                                super.moving = false;
                                super.chargeLevel = 0;
                                this.moveHeroToward(48, 53);
                            } else if (super.flyingOff) {
                                super.moving = true;
                                super.chargeLevel = 0;
                                // Flying off moves the hero 4 pixels up per tick with no bounds
                                // check, for 55 ticks until updateStage switches to the results
                                // state.
                                super.hero.posY -= 4;
                            } else {
                                this.handleInput();
                                this.fireShots();
                            }
                            // Shots move before any hit test, so collisions use this tick's shot
                            // positions.
                            this.moveShots();
                            // finished is set when a stage-ending unit dies in checkEnemyDefeated,
                            // and it stops further spawns.
                            if (!super.finished) {
                                // per-stage offset into the spawn schedule
                                int n;
                                // Each wave reads its own block of spawnTimes starting at 0, 177
                                // or 333, indexed by spawnIndex. Any wave other than 1 or 2 uses the
                                // third block.
                                if (super.wave == 1) {
                                    n = 0;
                                } else if (super.wave == 2) {
                                    n = 177;
                                } else {
                                    n = 333;
                                }
                                // Every schedule entry whose time equals the current tick spawns
                                // in this same frame, so equal times in spawnTimes spawn together.
                                // Each entry also raises spawnTotal, the divisor of the results
                                // formula in state 4.
                                while (PlayCanvas.spawnTimes[n + super.spawnIndex] == super.stageTick) {
                                    ++super.spawnTotal;
                                    this.spawnNext();
                                    ++super.spawnIndex;
                                }
                            }
                            // Enemy bullets and pickups advance before the weapon hit tests, and
                            // player collisions come after the enemies move, so each test sees
                            // positions already updated for this tick.
                            this.updateFlyers();
                            this.updatePickups();
                            if (super.breathActive) {
                                // checkBreathHits reads breathTicks, which drawBreath advances
                                // during paint, so the breath's reach grows with frames drawn
                                // rather than with game ticks.
                                this.checkBreathHits();
                            }
                            if (super.streamActive) {
                                this.checkStreamHits();
                                // The stream lasts while fireTicks climbs past 50. It then freezes
                                // its origin at the hero's position for the flame phase, which
                                // reuses fireTicks as its own counter. Setting shotTicks to -4 delays
                                // the next auto shot by nine ticks, since fireShots needs shotTicks
                                // above 4.
                                if (++super.fireTicks > 50) {
                                    super.flameX = super.hero.posX;
                                    super.flameY = super.hero.posY;
                                    super.streamActive = false;
                                    super.flameActive = true;
                                    super.fireTicks = 0;
                                    super.shotTicks = -4;
                                }
                            }
                            if (super.flameActive) {
                                this.checkFlameHits();
                                // The flame column lasts 25 ticks, after which the stream and
                                // flame sequence is over and another special attack may start.
                                if (++super.fireTicks > 24) {
                                    super.flameActive = false;
                                    super.fireTicks = 0;
                                }
                            }
                            // Lightning ends in drawLightning after 36 drawn frames; until then it
                            // strikes on every tick.
                            if (super.lightningActive) {
                                this.checkLightningHits();
                            }
                            this.checkShotHits();
                            // scrolled is true only on ticks where updateStage moved scrollOffset;
                            // moveEnemies, updateActor, updateFlyers and updateParticles read it
                            // to move things with the background.
                            super.scrolled = false;
                            this.updateStage();
                            this.moveEnemies();
                            this.checkPlayerCollisions();
                            // Dead units whose hit effect has played out are reset after all hits
                            // of the tick are settled.
                            this.removeExpiredSprites();
                            this.checkPickups();
                            // stageTick drives the spawn schedule and the steering ticks;
                            // updateStage may already have rewound it this tick for a boss loop.
                            ++super.stageTick;
                            if (super.moving) {
                                // heroFrame also advances in drawPlayerEffects on every frame, so
                                // the hero animates faster while it is moving.
                                ++super.heroFrame;
                            }
                            // shotTicks, cursorTicks and reloadTicks are cooldowns: fireShots
                            // needs shotTicks above 4, the item cursor needs cursorTicks above 4
                            // and useItem needs reloadTicks above 4, so each acts at most once
                            // every five ticks.
                            ++super.shotTicks;
                            ++super.cursorTicks;
                            ++super.reloadTicks;
                        } else {
                            ++super.endingTicks;
                            // The ending runs for 60 ticks unless the left soft key or * is pressed first. It
                            // then performs the same reset as leaving to the menu.
                            if (super.endingTicks >= 60 || super.pressedKey == KEY_SOFTKEY1 || super.pressedKey == KEY_STAR) {
                                // The reset mirrors the titleRequested path above, including the
                                // stageTick of 2 and menuCursor 1.
                                super.screenState = 10;
                                this.repaint();
                                this.pause(10);
                                super.endingShown = false;
                                this.currentSound.stop();
                                super.titleMenuOpen = false;
                                this.resetPlayer();
                                this.advanceStage();
                                super.menuCursor = 1;
                                super.pauseMenuOpen = false;
                                super.stageTick = 2;
                                super.screenState = 2;
                            }
                        }
                        // A normal tick in state 3 sleeps 40 ms before the update and 80 ms after
                        // the repaint.
                        this.repaint();
                        this.pause(80);
                    } else {
                        // While the pause menu is open the game does not advance and the sound is
                        // kept stopped.
                        this.currentSound.stop();
                        this.repaint();
                        this.pause(100);
                    }
                    continue;
                }
                case 4: {
                    if (super.pauseMenuOpen) {
                        this.currentSound.stop();
                    } else if (super.settings[1] == 1) {
                        // The results tune is sound 7; like the menu tune it is started again
                        // whenever it has stopped.
                        if (this.soundIndex != 7) {
                            this.currentSound.stop();
                        }
                        if (this.currentSound.getState() == Sound.SOUND_STOPPED) {
                            this.currentSound = this.sounds[7];
                            this.soundIndex = 7;
                            this.currentSound.play(1);
                        }
                    }
                    if (super.stageTick == 0) {
                        // This runs only on the first tick of state 4, because updateStage leaves
                        // stageTick at -1 and the gameplay tick raises it to 0. For example,
                        // killCount 30 and spawnTotal 40 give 75. With wave 2 that becomes a bonus of
                        // 15000, plus (speed + 1) * 200 * wave, e.g. 1600 for speed 3.
                        super.killRate = super.killCount * 100 / super.spawnTotal;
                        super.killBonus = super.killRate * 100 * super.wave;
                        super.hpBonus = (super.hero.speed + 1) * 200 * super.wave;
                        super.scoreBefore = super.hero.scoreValue;
                        super.hero.scoreValue = super.scoreBefore + super.killBonus + super.hpBonus;
                        // The score is capped at seven digits, the most drawNumber and drawScore
                        // can show.
                        if (super.hero.scoreValue > 9999999) {
                            super.hero.scoreValue = 9999999;
                        }
                        super.tickCount = 7;
                        // Wave 3 is the last one. Instead of loading the next stage, it records
                        // the high score and sets gameCleared, so the tick with the left soft key starts the
                        // ending rather than another stage.
                        if (super.wave != 3) {
                            // advanceStage runs here, while the results are showing, so the next
                            // stage's images and tiles are loaded before the player presses "Next
                            // Stage", and wave already names the next stage when the record is
                            // saved.
                            this.advanceStage();
                            // A nonzero settings[2] selects the stage set offset by 3, as in the
                            // retry path above.
                            if (super.settings[2] == 0) {
                                // saveRecords(wave + 1) stores the record the stage list reads for
                                // the new stage: after stage 1, wave is 2, type 3 writes record 4,
                                // the record loadRecords reads for stageCursor 2, and settings[0]
                                // rises from 1 to 2 so a third row appears in the list.
                                this.saveRecords(super.wave + 1);
                            } else {
                                this.saveRecords(super.wave + 4);
                            }
                        } else {
                            // Raising wave to 4 lets drawResultScreen's wave - 1 still print STAGE
                            // 3 for the last stage.
                            ++super.wave;
                            super.gameCleared = true;
                            // insertHighScore then saveRecords(1) writes the score table right
                            // away.
                            this.insertHighScore();
                            this.saveRecords(1);
                        }
                    }
                    if (super.pauseMenuOpen) {
                        this.repaint();
                        this.pause(100);
                        continue;
                    }
                    // Once resultStep passes 10, the left soft key leaves the results state. It goes either
                    // to the ending (endingShown) or back to play with stageTick -1, which becomes 0
                    // on the next gameplay tick. An earlier left soft key first jumps resultStep to 11.
                    if (super.pressedKey == KEY_SOFTKEY1 && super.resultStep > 10) {
                        if (super.gameCleared) {
                            // pressedKey 100 consumes the key so the next pass does not act on it
                            // again.
                            super.pressedKey = 100;
                            super.screenState = 3;
                            super.endingShown = true;
                        } else {
                            super.screenState = 3;
                            super.stageTick = -1;
                            this.currentSound.stop();
                        }
                    } else if (super.pressedKey == KEY_SOFTKEY1) {
                        super.resultStep = 11;
                        super.pressedKey = 100;
                    }
                    // resultStep steps every 8 ticks, or after 3 ticks when dirty is set. tickCount
                    // starts at 7, so the first step comes quickly.
                    if ((super.dirty && super.tickCount > 2) || super.tickCount > 7) {
                        ++super.resultStep;
                        super.dirty = false;
                        super.tickCount = 0;
                    }
                    ++super.tickCount;
                    // stageTick keeps counting in state 4; keyPressed lets the right soft key open
                    // the pause menu only on passes where it is nonzero.
                    ++super.stageTick;
                    this.repaint();
                    this.pause(100);
                    continue;
                }
                // Instructions, about and scores only need repainting; their keys are handled in
                // keyPressed.
                case 6:
                case 7:
                case 8: {
                    this.repaint();
                    this.pause(100);
                    continue;
                }
                default: {
                    // Any other state, including the pause state 9 and the reload state 10, only
                    // sleeps.
                    this.pause(100);
                    continue;
                }
            }
        }
    }

    /**
     * Sleeps the calling thread for n milliseconds; an interrupt just ends the wait early.
     */
    public void pause(final int n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * drawMessageBar reads these two labels; null hides a label.
     */
    public void setLabels(final String leftLabel, final String rightLabel) {
        super.leftLabel = leftLabel;
        super.rightLabel = rightLabel;
    }

    /**
     * Advances the stage by one tick: boss phases loop a stretch of the spawn schedule, normal
     * play scrolls the background, and a finished stage runs the clear and fly-off sequence into
     * the results state.
     */
    private void updateStage() {
        if (super.hasBoss) {
            // The beam is stage 1's boss attack, started by fireBullets pattern 7; it stays active
            // for 40 updates after it starts.
            if (super.wave == 1 && super.beamActive) {
                this.checkBeamHit();
                if (++super.beamTicks > 40) {
                    super.beamActive = false;
                    super.beamTicks = 0;
                }
            }
            // During a boss, passing the wave's end tick rewinds stageTick and spawnIndex together,
            // so one stretch of the spawn schedule repeats. Both must move together or spawns fall
            // out of step.
            if (super.stageTick > super.bossLoopEnd[super.wave - 1]) {
                super.stageTick = super.bossLoopStart[super.wave - 1];
                super.spawnIndex = super.bossLoopSpawn[super.wave - 1];
                return;
            }
        } else if (super.hasFinalBoss) {
            // The final boss phase loops its own stretch of the schedule the same way.
            if (super.stageTick > super.finalLoopEnd[super.wave - 1]) {
                super.stageTick = super.finalLoopStart[super.wave - 1];
                super.spawnIndex = super.finalLoopSpawn[super.wave - 1];
                return;
            }
        } else if (!super.finished) {
            // scrollOffset rises one pixel every 3 ticks, so 60 ticks move 20 pixels, one strip
            // height; the run loop then paints a new strip and puts scrollOffset back to 0.
            ++super.scrollTick;
            if (super.scrollTick % 3 == 0) {
                ++super.scrollOffset;
                super.scrolled = true;
                return;
            }
        } else {
            // After the stage is finished, input stops from tick 101, and the hero flies up
            // 4 per tick. From tick 156 the game moves to results with stageTick -1.
            ++super.clearTicks;
            if (super.clearTicks > 100) {
                super.flyingOff = true;
            }
            if (super.clearTicks > 155) {
                super.flyingOff = false;
                super.stageTick = -1;
                super.resultStep = 0;
                super.screenState = 4;
            }
        }
    }

    /**
     * Applies the held keys for one tick while the hero is active and alive: item cursor, item
     * use, 4 pixel moves and breath charging.
     */
    private void handleInput() {
        if (super.hero.active && !super.hero.dead) {
            super.moving = false;
            // Moves the cursor to the next slot only if that slot holds an item, wrapping through
            // itemCount; with itemCount 3 and itemCursor 2 it goes to 0.
            if (super.nextItemHeld && super.itemCount != 0 && super.cursorTicks > 4 && super.itemSlots[(super.itemCursor + 1) % super.itemCount] != 0) {
                super.itemCursor = (super.itemCursor + 1) % super.itemCount;
                super.cursorTicks = 0;
            }
            if (super.useItemHeld) {
                this.useItem();
            }
            if (super.upHeld) {
                super.moving = true;
                // Each bound is tested before the 4 pixel step, so the hero can end up to 3 pixels
                // past it; for example posY 15 becomes 11.
                if (super.hero.posY > 14) {
                    super.hero.posY -= 4;
                }
            }
            if (super.downHeld) {
                super.moving = true;
                if (super.hero.posY < 61) {
                    super.hero.posY += 4;
                }
            }
            if (super.rightHeld) {
                super.moving = true;
                if (super.hero.posX < 92) {
                    super.hero.posX += 4;
                }
            }
            if (super.leftHeld) {
                super.moving = true;
                if (super.hero.posX > 4) {
                    super.hero.posX -= 4;
                }
            }
            // The charge is cancelled while any attack or item effect is running. The first held
            // tick only sets chargeStarted. After that, chargeLevel rises by 2 per tick, 0 to 14 in seven
            // ticks, before chargeFull is set.
            if (super.breathHeld) {
                if (super.breathActive || super.streamActive || super.flameActive || super.lightningActive) {
                    super.chargeLevel = 0;
                    return;
                }
                if (!super.chargeStarted) {
                    super.chargeLevel = 0;
                    super.chargeStarted = true;
                    return;
                }
                if (super.chargeLevel < 13) {
                    super.chargeLevel += 2;
                    return;
                }
                super.chargeFull = true;
            }
        }
    }

    /**
     * Uses the item under itemCursor: 3 starts the fire stream, 4 the lightning and 5 the shield,
     * then removes the item from the list and restarts reloadTicks.
     */
    private void useItem() {
        if (super.itemCount != 0 && super.reloadTicks > 4) {
            if (super.itemSlots[super.itemCursor] == 3) {
                if (super.breathActive || super.streamActive || super.flameActive || super.lightningActive) {
                    // While any special attack is running the item stays in its slot and the press
                    // is ignored.
                    return;
                }
                // Same interrupt rule as the breath release in run: sounds 11 and 12 are not cut
                // off while they play, and nothing plays with sound off.
                if (super.settings[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (this.currentSound.getState() != Sound.SOUND_STOPPED) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[3];
                    this.soundIndex = 3;
                    this.currentSound.play(1);
                }
                // fireTicks restarts so the stream grows from zero length.
                super.fireTicks = 0;
                super.streamActive = true;
            } else if (super.itemSlots[super.itemCursor] == 4) {
                if (super.breathActive || super.streamActive || super.flameActive || super.lightningActive) {
                    return;
                }
                if (super.settings[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (this.currentSound.getState() != Sound.SOUND_STOPPED) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[4];
                    this.soundIndex = 4;
                    this.currentSound.play(1);
                }
                super.lightningTicks = 0;
                super.lightningActive = true;
            } else if (super.itemSlots[super.itemCursor] == 5) {
                // A shield cannot be stacked; while one is up the item stays in its slot and
                // nothing happens.
                if (super.shielded) {
                    return;
                }
                if (super.settings[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (this.currentSound.getState() != Sound.SOUND_STOPPED) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[2];
                    this.soundIndex = 2;
                    this.currentSound.play(1);
                }
                super.shielded = true;
                super.shieldTicks = 0;
            }
            // remove the used item and close the gap
            if (super.itemCount != super.itemCursor + 1) {
                super.shiftIndex = super.itemCursor;
                while (super.shiftIndex < super.itemCount - 1) {
                    super.itemSlots[super.shiftIndex] = super.itemSlots[super.shiftIndex + 1];
                    ++super.shiftIndex;
                }
                super.itemSlots[super.shiftIndex] = 0;
                --super.itemCount;
            } else {
                super.itemSlots[super.itemCursor] = 0;
                --super.itemCount;
            }
            // After removing the last entry the cursor steps back: itemCursor 2 with itemCount now
            // 2 becomes 1.
            if (super.itemCursor == super.itemCount && super.itemCursor != 0) {
                --super.itemCursor;
            }
            super.reloadTicks = 0;
        }
    }

    /**
     * Fires the automatic spread at most once every five ticks, and not while the breath, stream
     * or lightning is in use, the charge key is held or the hero is dead.
     */
    private void fireShots() {
        if (super.streamActive || super.breathHeld || super.breathActive || super.lightningActive || super.hero.dead || super.shotTicks <= 4) {
            return;
        }
        super.shotCount = 0;
        // shotSlots[shotCount] walks the 16 shot slots, and each free slot found receives the next shot
        // of the spread. The remainder of kind mod 3 picks the shot size. kind / 3 picks 1, 3 or 5
        // shots, and fewer fire when fewer slots are free.
        for (super.shotSlots[super.shotCount] = 0; super.shotSlots[super.shotCount] < 16; ++super.shotSlots[super.shotCount]) {
            if (!super.shots[super.shotSlots[super.shotCount]].active) {
                super.shotTicks = 0;
                if (super.hero.kind % 3 == 0) {
                    this.spawnShot(1, 1, 3);
                } else if (super.hero.kind % 3 == 1) {
                    this.spawnShot(2, 2, 4);
                } else if (super.hero.kind % 3 == 2) {
                    this.spawnShot(3, 3, 5);
                }
                // Copying the slot into the next entry lets the for loop's increment continue the
                // scan from the following slot for the next shot of the spread.
                super.shotSlots[super.shotCount + 1] = super.shotSlots[super.shotCount];
                ++super.shotCount;
                // hero.kind runs from 0 to 8; kind 5 gives 5 % 3 = 2, large shots of damage 5, and
                // 5 / 3 = 1, three shots, while kind 8 fires five large shots.
                if (super.hero.kind / 3 == 0 || (super.hero.kind / 3 == 1 && super.shotCount == 3) || (super.hero.kind / 3 == 2 && super.shotCount == 5)) {
                    break;
                }
            }
        }
    }

    /**
     * spreadIndex keeps the shot's place in the spread so drawFlippedFrame can draw it straight,
     * tilted or mirrored.
     */
    private void spawnShot(final int halfWidth, final int halfHeight, final int damage) {
        super.shots[super.shotSlots[super.shotCount]].kind = super.hero.kind % 3;
        super.shots[super.shotSlots[super.shotCount]].spreadIndex = super.shotCount;
        super.shots[super.shotSlots[super.shotCount]].halfWidth = halfWidth;
        super.shots[super.shotSlots[super.shotCount]].halfHeight = halfHeight;
        super.shots[super.shotSlots[super.shotCount]].damage = damage;
        // Shots fan out from the center. stepX is the x step and stepY the y step per tick,
        // going from 0,-7 for the center to -2,-5 and 2,-5 for the outer pair.
        switch (super.shotCount) {
            case 0: {
                // The centre shot starts 6 pixels above the hero; the side shots start one or two
                // pixels lower and to the side, matching their slower climb.
                super.shots[super.shotSlots[super.shotCount]].respawnAt(super.hero.posX, super.hero.posY - 6);
                super.shots[super.shotSlots[super.shotCount]].stepX = 0;
                super.shots[super.shotSlots[super.shotCount]].stepY = -7;
                return;
            }
            case 1: {
                super.shots[super.shotSlots[super.shotCount]].respawnAt(super.hero.posX - 1, super.hero.posY - 6 + 1);
                super.shots[super.shotSlots[super.shotCount]].stepX = -1;
                super.shots[super.shotSlots[super.shotCount]].stepY = -6;
                return;
            }
            case 2: {
                super.shots[super.shotSlots[super.shotCount]].respawnAt(super.hero.posX + 1, super.hero.posY - 6 + 1);
                super.shots[super.shotSlots[super.shotCount]].stepX = 1;
                super.shots[super.shotSlots[super.shotCount]].stepY = -6;
                return;
            }
            case 3: {
                super.shots[super.shotSlots[super.shotCount]].respawnAt(super.hero.posX - 2, super.hero.posY - 6 + 2);
                super.shots[super.shotSlots[super.shotCount]].stepX = -2;
                super.shots[super.shotSlots[super.shotCount]].stepY = -5;
                return;
            }
            case 4: {
                super.shots[super.shotSlots[super.shotCount]].respawnAt(super.hero.posX + 2, super.hero.posY - 6 + 2);
                super.shots[super.shotSlots[super.shotCount]].stepX = 2;
                super.shots[super.shotSlots[super.shotCount]].stepY = -5;
                break;
            }
        }
    }

    /**
     * Uses unitIndex as its loop cursor. A shot is dropped only once it is outside x 2 to 98 or y
     * 2 to 85, bounds wider than the screen, so it goes one tick after leaving view.
     */
    private void moveShots() {
        super.unitIndex = 0;
        while (super.unitIndex < 16) {
            if (super.shots[super.unitIndex].active) {
                if (super.shots[super.unitIndex].posY < 2 || super.shots[super.unitIndex].posX < 2 || super.shots[super.unitIndex].posX > 98 || super.shots[super.unitIndex].posY > 85) {
                    super.shots[super.unitIndex].active = false;
                } else {
                    super.shots[super.unitIndex].posX += super.shots[super.unitIndex].stepX;
                    super.shots[super.unitIndex].posY += super.shots[super.unitIndex].stepY;
                }
            }
            ++super.unitIndex;
        }
    }

    /**
     * actorIndex is the cursor that updateActor, fireBullets and the motion code read as the
     * current unit.
     */
    private void moveEnemies() {
        super.actorIndex = 0;
        while (super.actorIndex < 24) {
            if (super.units[super.actorIndex].active && !super.units[super.actorIndex].dead) {
                // hp serves as a 0 to 15 animation counter for live units; drawUnits uses hp / 4 %
                // 2 to alternate images every four ticks.
                super.units[super.actorIndex].hp = (super.units[super.actorIndex].hp + 1) % 16;
                this.updateActor();
            } else if (super.units[super.actorIndex].dead && super.scrolled) {
                // Dead units sink one pixel on scrolled ticks so their hit effect stays with the
                // ground.
                ++super.units[super.actorIndex].posY;
            }
            ++super.actorIndex;
        }
    }

    /**
     * Tests the breath puffs against units and enemy bullets; the segments match the puffs
     * drawBreath draws.
     */
    private void checkBreathHits() {
        super.unitIndex = 0;
        while (super.unitIndex < 24) {
            if (super.units[super.unitIndex].active && !super.units[super.unitIndex].dead && super.hero.active && !this.isInvulnerable()) {
                super.segmentIndex = super.breathTicks;
                // Same clamp drawBreath applies, which keeps the hit area in step with the puffs
                // on screen.
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 0) {
                    super.segmentIndex = 12;
                }
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 1) {
                    super.segmentIndex = 10;
                }
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 2) {
                    super.segmentIndex = 11;
                }
                // For example breathTicks 7 tests segments 7, 4 and 1, centred 24, 18 and 12
                // pixels above the hero, with horizontal reach 6, 5 and 3 plus the unit's half
                // width.
                super.hitDamage = 2;
                while (super.segmentIndex >= 0) {
                    // Each segment sits 2 * segmentIndex above the hero's mouth and widens by segmentIndex
                    // / 2. The break after the first hit limits a unit to one hit per tick.
                    if (this.distanceBetween(super.hero.posX, super.units[super.unitIndex].posX) <= 3 + super.segmentIndex / 2 + super.units[super.unitIndex].halfWidth && this.distanceBetween(super.hero.posY - 10 - (super.segmentIndex << 1), super.units[super.unitIndex].posY) <= 3 + super.units[super.unitIndex].halfHeight) {
                        super.units[super.unitIndex].speed -= super.hitDamage;
                        this.checkEnemyDefeated();
                        break;
                    }
                    super.segmentIndex -= 3;
                }
            }
            ++super.unitIndex;
        }
        super.unitIndex = 0;
        while (super.unitIndex < 16) {
            // Kind 6 bullets, the growing explosions handled in updateFlyers, are not affected by
            // the breath.
            if (super.bullets[super.unitIndex].active && super.hero.active && super.bullets[super.unitIndex].kind != 6) {
                super.segmentIndex = super.breathTicks;
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 0) {
                    super.segmentIndex = 12;
                }
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 1) {
                    super.segmentIndex = 10;
                }
                if (super.segmentIndex > 12 && super.segmentIndex % 3 == 2) {
                    super.segmentIndex = 11;
                }
                while (super.segmentIndex >= 0) {
                    if (this.distanceBetween(super.hero.posX, super.bullets[super.unitIndex].posX) <= 3 + super.segmentIndex / 2 + super.bullets[super.unitIndex].halfWidth && this.distanceBetween(super.hero.posY - 10 - (super.segmentIndex << 1), super.bullets[super.unitIndex].posY) <= 3 + super.bullets[super.unitIndex].halfHeight) {
                        // Kinds 4, 5, 7 and 10 are marked dead so drawBullets plays their hit
                        // effect before removing them; other kinds vanish at once.
                        if (super.bullets[super.unitIndex].kind == 4 || super.bullets[super.unitIndex].kind == 5 || super.bullets[super.unitIndex].kind == 7 || super.bullets[super.unitIndex].kind == 10) {
                            super.bullets[super.unitIndex].dead = true;
                            break;
                        }
                        super.bullets[super.unitIndex].active = false;
                        break;
                    } else {
                        super.segmentIndex -= 3;
                    }
                }
            }
            ++super.unitIndex;
        }
    }

    /**
     * Tests the stage 1 boss beam against the hero; the shield or post-hit invincibility blocks it
     * entirely.
     */
    private void checkBeamHit() {
        if (super.shielded || super.invincible) {
            return;
        }
        super.segmentIndex = super.beamTicks;
        // As in checkBreathHits, lengths over 18 are cut to 15, 16 or 17, keeping the remainder mod 3.
        // The beam reaches down from the boss by 2 * segmentIndex and costs the hero 4 speed per hit.
        if (super.segmentIndex > 18 && super.segmentIndex % 3 == 0) {
            super.segmentIndex = 15;
        }
        if (super.segmentIndex > 18 && super.segmentIndex % 3 == 1) {
            super.segmentIndex = 16;
        }
        if (super.segmentIndex > 18 && super.segmentIndex % 3 == 2) {
            super.segmentIndex = 17;
        }
        while (super.segmentIndex >= 0) {
            // For example beamTicks 6 tests segments 6, 3 and 0, at 9, 3 and -3 pixels below the
            // boss, with horizontal reach 5, 4 and 4 plus the hero's half width.
            if (this.distanceBetween(super.hero.posX, super.units[super.bossIndex].posX) <= 4 + super.segmentIndex / 4 + super.hero.halfWidth && this.distanceBetween(super.hero.posY, super.units[super.bossIndex].posY + (super.segmentIndex << 1) - 3) <= super.hero.halfHeight) {
                // hero.speed is the hero's energy, drawn by drawEnergyBar; one beam hit costs 4 of
                // the 19 points.
                super.hero.speed -= 4;
                this.handleHeroHit();
                return;
            }
            super.segmentIndex -= 3;
        }
    }

    /**
     * Applies the fire stream each tick to the column above the hero, which grows 3 pixels every 2
     * ticks of fireTicks.
     */
    private void checkStreamHits() {
        super.unitIndex = 0;
        while (super.unitIndex < 24) {
            // The stream's reach grows with fireTicks. For example, fireTicks 10 gives 15 above and
            // below a point 18 above the hero.
            if (super.units[super.unitIndex].active && !super.units[super.unitIndex].dead && super.hero.active && !this.isInvulnerable() && this.distanceBetween(super.hero.posX, super.units[super.unitIndex].posX) <= 5 + super.units[super.unitIndex].halfWidth && this.distanceBetween(super.hero.posY - 3 - super.fireTicks / 2 * 3, super.units[super.unitIndex].posY) <= super.fireTicks / 2 * 3 + super.units[super.unitIndex].halfHeight) {
                super.hitDamage = 2;
                super.units[super.unitIndex].speed -= super.hitDamage;
                this.checkEnemyDefeated();
            }
            ++super.unitIndex;
        }
        super.unitIndex = 0;
        while (super.unitIndex < 16) {
            if (super.bullets[super.unitIndex].active && super.hero.active && this.distanceBetween(super.hero.posX, super.bullets[super.unitIndex].posX) <= 5 + super.bullets[super.unitIndex].halfWidth && this.distanceBetween(super.hero.posY - 3 - super.fireTicks / 2 * 3, super.bullets[super.unitIndex].posY) <= super.fireTicks / 2 * 3 + super.bullets[super.unitIndex].halfHeight) {
                if (super.bullets[super.unitIndex].kind == 4 || super.bullets[super.unitIndex].kind == 5 || super.bullets[super.unitIndex].kind == 7 || super.bullets[super.unitIndex].kind == 10) {
                    super.bullets[super.unitIndex].dead = true;
                } else {
                    super.bullets[super.unitIndex].active = false;
                }
            }
            ++super.unitIndex;
        }
    }

    /**
     * After the stream, the flame column stays where the hero was and its cut-off line climbs 3
     * pixels per tick: with flameY 53, fireTicks 10 and a unit half height of 4, units above y 27
     * are hit.
     */
    private void checkFlameHits() {
        super.unitIndex = 0;
        while (super.unitIndex < 24) {
            if (super.units[super.unitIndex].active && !super.units[super.unitIndex].dead && super.hero.active && !this.isInvulnerable() && this.distanceBetween(super.flameX, super.units[super.unitIndex].posX) <= 5 + super.units[super.unitIndex].halfWidth && super.units[super.unitIndex].posY < super.flameY + super.units[super.unitIndex].halfHeight - 3 * super.fireTicks) {
                super.hitDamage = 2;
                super.units[super.unitIndex].speed -= super.hitDamage;
                this.checkEnemyDefeated();
            }
            ++super.unitIndex;
        }
        super.unitIndex = 0;
        while (super.unitIndex < 16) {
            if (super.bullets[super.unitIndex].active && super.hero.active && this.distanceBetween(super.flameX, super.bullets[super.unitIndex].posX) <= 5 + super.bullets[super.unitIndex].halfWidth && super.bullets[super.unitIndex].posY < super.flameY + super.bullets[super.unitIndex].halfHeight - 3 * super.fireTicks) {
                if (super.bullets[super.unitIndex].kind == 4 || super.bullets[super.unitIndex].kind == 5 || super.bullets[super.unitIndex].kind == 7 || super.bullets[super.unitIndex].kind == 10) {
                    super.bullets[super.unitIndex].dead = true;
                } else {
                    super.bullets[super.unitIndex].active = false;
                }
            }
            ++super.unitIndex;
        }
    }

    /**
     * Strikes the live enemies and the enemy bullets that lie in line with the hero: in its row,
     * in its column or on a diagonal.
     */
    private void checkLightningHits() {
        // 1) Lightning ↔ enemy sprites
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // Skip if this enemy is inactive or already “dead”
            if (!units[unitIndex].active || units[unitIndex].dead) {
                continue;
            }
            // Only check collision if the player is active and the enemy can be hit
            if (!hero.active || isInvulnerable()) {
                // For units past these guards, the third test compares |dx| with |dy|, which is
                // small on a diagonal: dx 20 and dy 22 differ by 2, below 5 + 4 for half sizes of
                // 4, so that unit is struck.
                continue;
            }
            // Proximity check
            if (distanceBetween(hero.posX, units[unitIndex].posX) < (4 + units[unitIndex].halfWidth)
                    || distanceBetween(hero.posY, units[unitIndex].posY) < (4 + units[unitIndex].halfHeight)
                    || distanceBetween(
                    distanceBetween(hero.posX, units[unitIndex].posX),
                    distanceBetween(hero.posY, units[unitIndex].posY))
                    < (5 + ((units[unitIndex].halfWidth + units[unitIndex].halfHeight) / 2))) {
                // Enemy takes lightning damage
                hitDamage = 1;
                // speed serves as the enemy's health. A strike always costs 1, and checkEnemyDefeated
                // decides whether it died.
                units[unitIndex].speed -= hitDamage;
                // checkEnemyDefeated reads units[unitIndex], which is why this loop counts with
                // the shared field.
                checkEnemyDefeated();
            }
        }
        // 2) Lightning ↔ enemy bullets
        for (unitIndex = 0; unitIndex < 16; unitIndex++) {
            // Bullets are tested with the same row, column and diagonal rules but are not held
            // back by isInvulnerable.
            if (!bullets[unitIndex].active || !hero.active) {
                continue;
            }
            // Proximity check for the bullet
            if (distanceBetween(hero.posX, bullets[unitIndex].posX) < (4 + bullets[unitIndex].halfWidth)
                    || distanceBetween(hero.posY, bullets[unitIndex].posY) < (4 + bullets[unitIndex].halfHeight)
                    || distanceBetween(
                    distanceBetween(hero.posX, bullets[unitIndex].posX),
                    distanceBetween(hero.posY, bullets[unitIndex].posY))
                    < (5 + ((bullets[unitIndex].halfWidth + bullets[unitIndex].halfHeight) / 2))) {
                // Decide if bullet “disappears” or “stays” after the strike
                if (bullets[unitIndex].kind == 4
                        || bullets[unitIndex].kind == 5
                        || bullets[unitIndex].kind == 7
                        || bullets[unitIndex].kind == 10) {
                    // For these “persist” bullets, mark dead rather than immediately inactive
                    bullets[unitIndex].dead = true;
                } else {
                    // Otherwise, immediately remove the bullet from play
                    bullets[unitIndex].active = false;
                }
            }
        }
    }


    /**
     * Sweeps through every enemy sprite (0–23); if an enemy is “dead” and its timer
     * has run past 12, its state is reset.
     */
    private void removeExpiredSprites() {
        // drawUnits raises a dead unit's timer once per paint, so how long its hit effect lingers
        // is counted in frames drawn.
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // We only consider enemies that are currently “active”
            if (!units[unitIndex].active) {
                continue;
            }
            // Once an enemy is marked dead, it “lingers” for a few ticks (timer > 12)
            if (units[unitIndex].dead && (units[unitIndex].timer > 12)) {
                units[unitIndex].resetState();
            }
        }
    }

    /**
     * Checks every player shot against the live enemies; a hit removes the shot,
     * damages the enemy and, if it survives, shows a hit spark on it.
     */
    private void checkShotHits() {
        // slotIndex and unitIndex are shared cursors; checkEnemyDefeated reads unitIndex, so both
        // must stay on the pair being tested.
        for (slotIndex = 0; slotIndex < 16; slotIndex++) {
            if (!shots[slotIndex].active) {
                continue;
            }
            for (unitIndex = 0; unitIndex < 24; unitIndex++) {
                if (units[unitIndex].active && !units[unitIndex].dead && hero.active && !isInvulnerable()
                        && distanceBetween(shots[slotIndex].posX, units[unitIndex].posX)
                        <= shots[slotIndex].halfWidth + units[unitIndex].halfWidth
                        && distanceBetween(shots[slotIndex].posY, units[unitIndex].posY)
                        <= shots[slotIndex].halfHeight + units[unitIndex].halfHeight) {
                    shots[slotIndex].active = false;
                    // Shot damage is 3, 4 or 5, set by the shot size chosen in fireShots.
                    hitDamage = shots[slotIndex].damage;
                    units[unitIndex].speed -= hitDamage;
                    checkEnemyDefeated();
                    // checkEnemyDefeated may have just set dead, so the spark is shown only on
                    // enemies that survived the hit.
                    if (!units[unitIndex].dead) {
                        units[unitIndex].sparking = true;
                        units[unitIndex].variant = 1;
                        units[unitIndex].sparkFrame = 0;
                        // The spark offset is the full horizontal gap but only half the
                        // vertical one. For example, a shot 6 px below gives sparkY 3, unless the
                        // type is 15 or 18.
                        units[unitIndex].sparkX = shots[slotIndex].posX - units[unitIndex].posX;
                        units[unitIndex].sparkY = (shots[slotIndex].posY - units[unitIndex].posY) / 2;
                        // Types 15 and 18 get the full vertical offset
                        if (units[unitIndex].type == 15 || units[unitIndex].type == 18) {
                            units[unitIndex].sparkY = shots[slotIndex].posY - units[unitIndex].posY;
                        }
                    }
                    // The break stops at the first unit hit, so one shot never damages two units.
                    break;
                }
            }
        }
    }

    /**
     * True if the current enemy (unitIndex) cannot be hit by contact or shots.
     */
    private boolean isInvulnerable() {
        // Types 16, 17, and 19 are considered “invulnerable” cases
        return (units[unitIndex].type == 16)
                || (units[unitIndex].type == 17)
                || (units[unitIndex].type == 19);
    }

    /**
     * Called after the current enemy (unitIndex) has taken damage. If its health has dropped
     * to zero or below, it is marked dead, the kill is scored and special deaths (bosses,
     * item carriers, bullet owners) are handled.
     */
    private void checkEnemyDefeated() {
        // A dead hero scores no kills; units brought to zero health after that are not marked dead
        // here.
        if(!hero.dead) {
            if (units[unitIndex].speed <= 0) {

                // killCount divided by spawnTotal gives the kill rate on the results screen.
                killCount++;

                // Sound plays only when settings[1] is 1. A sound with index 2, 3, 4 or 6 that is
                // still playing is never cut off; any other sound is replaced. The && binds
                // tighter than the ||, so a stopped sound always allows the switch. currentSound
                // must be non-null here, because the switch below calls it.
                if (settings[1] == 1 && (soundIndex != 6 && soundIndex != 2 && soundIndex != 3 && soundIndex != 4
                        || currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (currentSound.getState() != Sound.SOUND_STOPPED) {
                        currentSound.stop();
                    }
                    currentSound = sounds[6];
                    soundIndex = 6;
                    currentSound.play(1);
                }

                //award points if player is active
                if (hero.active) {
                    // Normal kill scoring
                    if (settings[2] == 0) {
                        hero.scoreValue += units[unitIndex].scoreValue;
                    } else {
                        // When settings[2] is nonzero, kills pay 2.5 times their value. Multiplying
                        // before dividing keeps the half where it can: 15 * 5 / 2 = 37, while 15 /
                        // 2 * 5 would give 35.
                        hero.scoreValue += units[unitIndex].scoreValue * 5 / 2;
                    }
                }
                // Once dead, the unit stops moving and taking hits; drawUnits plays its hit effect
                // and removeExpiredSprites resets it afterwards.
                units[unitIndex].dead = true;

                // A boss (looping, type != 28) clears the board when it dies
                if (units[unitIndex].looping&&units[unitIndex].type != 28) {

                    // (1) Mark every other live alien dead
                    for (int j = 0; j < 24; j++) {
                        // Each unit cleared by a boss death counts as a kill too, which raises the
                        // kill rate on the results screen.
                        if (units[j].active&& !units[j].dead) {
                            killCount++;
                            units[j].dead = true;
                        }
                    }
                    // (2) Deactivate every enemy bullet
                    for (int k = 0; k < 16; k++) {
                        if (bullets[k].active) {
                            bullets[k].active = false;
                        }
                    }
                    // (3) Move on depending on which boss died
                    if (units[unitIndex].type == 5) {
                        // The boss phase ends by jumping the spawn schedule: spawnIndex and
                        // stageTick move together to a point past the boss loop so normal spawning
                        // resumes there.
                        hasBoss = false;
                        beamActive = false;
                        spawnIndex = 80;
                        stageTick = 875;

                    } else if (units[unitIndex].type == 15) {
                        hasBoss = false;
                        spawnIndex = 79;
                        stageTick = 1001;

                    } else if ((units[unitIndex].type == 6)
                            || (units[unitIndex].type == 18)
                            || (units[unitIndex].type == 27)) {
                        // Types 6, 18 and 27 end the game instead of moving spawnIndex and stageTick.
                        hasFinalBoss = false;
                        // finished makes updateStage run the clear sequence: 100 ticks of play,
                        // then the fly-off, then the results state.
                        finished = true;
                    } else if (units[unitIndex].type == 26) {
                        hasBoss = false;
                        spawnIndex = 78;
                        stageTick = 1100;
                    }
                }

                // B) Enemies carrying items drop them now
                if (units[unitIndex].item > 0) {
                    // dropItems reads units[unitIndex] for the drop position and the item code.
                    dropItems();
                }

                // C) If type == 1, destroy its bullet if it was bound to this alien
                if (units[unitIndex].type == 1) {
                    // Unit type 1 and its bullet point at each other; the bullet is removed only
                    // if its back link still names this unit, so a slot since reused for another
                    // unit's bullet is left alone.
                    if (bullets[units[unitIndex].energy].energy == unitIndex) {
                        bullets[units[unitIndex].energy].active = false;
                    }
                }
            }
        }
    }

    /**
     * Drops the items of the current enemy depending on its item:
     *    - < 6  → one item of that type
     *    - < 12 → two items
     *    - else → three items
     */
    private void dropItems() {
        if (units[unitIndex].item < 6) {
            for ( pickupIndex = 0; pickupIndex < 5; pickupIndex++) {
                if (!pickups[pickupIndex].active) {
                    // The steps below come from heroFrame, which changes every frame, so
                    // successive drops head off in different directions: heroFrame 6 gives stepX 2
                    // and stepY -1.
                    pickups[pickupIndex].respawnAt(units[unitIndex].posX, units[unitIndex].posY);
                    // Item type equals the enemy's item [1..5]
                    pickups[pickupIndex].item = units[unitIndex].item;
                    // Horizontal direction depends on the stage
                    pickups[pickupIndex].stepX = (heroFrame % 2 == 0) ? 2 : -2;
                    // Vertical direction depends on the stage
                    pickups[pickupIndex].stepY = (heroFrame % 3 == 0) ? -1 : 1;
                    // If the item is very high (posY < 5), force a downward move
                    if (pickups[pickupIndex].posY < 5) {
                        pickups[pickupIndex].stepY = 2;
                    }
                    // Types ≤ 2 are small; else bigger
                    if (pickups[pickupIndex].item <= 2) {
                        pickups[pickupIndex].halfWidth = 4;
                    } else {
                        pickups[pickupIndex].halfWidth = 6;
                    }
                    return;
                }
            }
            return;
        }
        else if(units[unitIndex].item <12) {
            // 6 ... 11: spawn two items, types depend on item
            dropCount = 0;
            // A pair spreads sideways: the first item goes right and the second left, both moving
            // down. Item 9, for example, drops a 1 and a 5.
            for (pickupIndex = 0; pickupIndex < 5; pickupIndex++) {
                if (!pickups[pickupIndex].active) {
                    pickups[pickupIndex].respawnAt(units[unitIndex].posX, units[unitIndex].posY);
                    pickups[pickupIndex].stepX = (dropCount == 0) ? 2 : -2;
                    pickups[pickupIndex].stepY = 1;
                    if (dropCount == 0) {
                        // first item of the pair
                        switch (units[unitIndex].item) {
                            case 6: {
                                pickups[pickupIndex].item = 2;
                                break;
                            }
                            case 7: {
                                pickups[pickupIndex].item = 1;
                                break;
                            }
                            case 8: {
                                pickups[pickupIndex].item = 1;
                                break;
                            }
                            case 9: {
                                pickups[pickupIndex].item = 1;
                                break;
                            }
                            case 10: {
                                pickups[pickupIndex].item = 2;
                                break;
                            }
                            case 11: {
                                pickups[pickupIndex].item = 5;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        // second item of the pair
                        switch (units[unitIndex].item) {

                            case 6: {
                                pickups[pickupIndex].item = 1;
                                break;
                            }
                            case 7: {
                                pickups[pickupIndex].item = 3;
                                break;
                            }
                            case 8: {
                                pickups[pickupIndex].item = 4;
                                break;
                            }
                            case 9: {
                                pickups[pickupIndex].item = 5;
                                break;
                            }
                            case 10: {
                                pickups[pickupIndex].item = 4;
                                break;
                            }
                            case 11: {
                                pickups[pickupIndex].item = 3;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (pickups[pickupIndex].item <= 2) {
                        pickups[pickupIndex].halfWidth = 4;
                    } else {
                        pickups[pickupIndex].halfWidth = 6;
                    }
                    dropCount++;
                    // With fewer than two free pickup slots the pair is cut short.
                    if (dropCount == 2) return;
                }
            }
            return;
        }
        else {
            // 12..14: spawn three items, types depend on item
            dropCount = 0;
            // The three items leave left and down, right and up, and right and down; item 13 drops
            // a 1, a 2 and a 3.
            for (pickupIndex = 0; pickupIndex < 5; pickupIndex++) {
                if (!pickups[pickupIndex].active) {
                    pickups[pickupIndex].respawnAt(units[unitIndex].posX, units[unitIndex].posY);

                    pickups[pickupIndex].stepX = (dropCount == 0) ? -2 : 2;
                    pickups[pickupIndex].stepY = (dropCount == 1) ? -1 : 1;
                    if (dropCount == 0) {
                        // first item of the three
                        switch (units[unitIndex].item) {
                            case 12: {
                                pickups[pickupIndex].item = 4;
                                break;
                            }
                            case 13: {
                                pickups[pickupIndex].item = 1;
                                break;
                            }
                            case 14:  {
                                pickups[pickupIndex].item = 4;
                                break;

                            }
                            default: {
                                break;
                            }

                        }
                    } else {
                        if (dropCount == 1) {
                            // second item of the three
                            switch (units[unitIndex].item) {

                                case 12: {
                                    pickups[pickupIndex].item = 5;
                                    break;
                                }
                                case 13: {
                                    pickups[pickupIndex].item = 2;
                                    break;
                                }
                                case 14: {
                                    pickups[pickupIndex].item = 1;
                                    break;
                                }
                                default: {
                                    break;
                                }

                            }
                        } else {
                            // third item of the three
                            switch (units[unitIndex].item) {
                                case 12:{
                                    pickups[pickupIndex].item = 2;
                                    break;
                                }
                                case 13: {
                                    pickups[pickupIndex].item =3;
                                    break;
                                }
                                case 14:  {
                                    pickups[pickupIndex].item = 2;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    if (pickups[pickupIndex].item <= 2) {
                        pickups[pickupIndex].halfWidth = 4;
                    } else {
                        pickups[pickupIndex].halfWidth = 6;
                    }
                    dropCount++;
                    // With fewer than three free slots the drop is cut short.
                    if (dropCount == 3) return;
                }
            }
        }
    }

    /**
     * Advances all currently “active” items one tick:
     *   • Bounce each item off the screen edges.
     *   • Once an item's bounce count (timer) reaches 7, it is removed and the sweep
     *     stops for this tick.
     */
    private void updatePickups() {
        for (pickupIndex = 0; pickupIndex < 5; pickupIndex++) {
            if (!pickups[pickupIndex].active) {
                continue;
            }
            // bouncePickup works on pickups[pickupIndex], so it runs while the loop cursor is on
            // this item, and before the move so a reversed step takes effect at once.
            bouncePickup();
            if (pickups[pickupIndex].timer >= 7) {
                pickups[pickupIndex].active = false;
                return;
            }
            // Apply velocity to get new posX/posY
            pickups[pickupIndex].posX += pickups[pickupIndex].stepX;
            pickups[pickupIndex].posY += pickups[pickupIndex].stepY;
        }
    }

    /**
     * Bounces the current item off the screen edges (x 0..96, y 0..65).
     * During the first two bounces it is pushed back inward; later bounces reverse its
     * speed and increment `timer`.
     */
    private void bouncePickup() {
        // ── Left wall?
        if (pickups[pickupIndex].posX <= 0) {
            // Until timer reaches 2, which only the bottom wall can raise, side and top contacts
            // push the item back inward at a fixed speed without counting a bounce.
            if (pickups[pickupIndex].timer < 2) {
                pickups[pickupIndex].stepX = 3;
            } else {
                pickups[pickupIndex].stepX = 0 - pickups[pickupIndex].stepX; // horizontal speed
                pickups[pickupIndex].timer++;
            }
        }
        // ── Right wall?
        if (pickups[pickupIndex].posX >= 96) {
            if (pickups[pickupIndex].timer < 2) {
                pickups[pickupIndex].stepX = -3;
            } else {
                pickups[pickupIndex].stepX = 0 - pickups[pickupIndex].stepX;
                pickups[pickupIndex].timer++;
            }
        }
        // ── Top wall?
        if (pickups[pickupIndex].posY <= 0) {
            if (pickups[pickupIndex].timer < 2) {
                pickups[pickupIndex].stepY = 2;
            } else {
                pickups[pickupIndex].stepY =0 - pickups[pickupIndex].stepY; // vertical speed
                pickups[pickupIndex].timer++;
            }
        }
        // ── Bottom wall?
        if (pickups[pickupIndex].posY >= 65) {
            // The bottom wall reverses and counts a bounce on every tick the item is at or below y
            // 65.
            pickups[pickupIndex].stepY = 0 - pickups[pickupIndex].stepY;
            pickups[pickupIndex].timer++;
        }

    }


    /**
     * Examines all enemy bullets and enemies for collisions with the player and applies damage/effects.
     */
    private void checkPlayerCollisions() {
        // === A) PLAYER <-> ENEMY BULLETS ====================================
        for (slotIndex = 0; slotIndex < 16; slotIndex++) {
            // Bullets are tested against the hero first, then units; slotIndex is the bullet
            // cursor here and unitIndex the unit cursor, as checkEnemyDefeated and isInvulnerable
            // expect.
            if (!bullets[slotIndex].active || !hero.active) {
                continue;
            }

            // ── 1) If shielded: larger box, bullets are only removed ──
            if (shielded) {
                int dx = distanceBetween(bullets[slotIndex].posX, hero.posX);
                int dy = distanceBetween(bullets[slotIndex].posY, hero.posY);
                if (dx <= bullets[slotIndex].halfWidth + 6 && dy <= bullets[slotIndex].halfHeight + 6) //distance between x,y for shield
                {
                    // This kind list (4, 5, 7, 10) must match the one in checkLightningHits, or
                    // the same bullet would behave differently in the two passes.
                    if (bullets[slotIndex].kind != 4
                            && bullets[slotIndex].kind != 5 && bullets[slotIndex].kind != 7
                            && bullets[slotIndex].kind != 10) {
                        bullets[slotIndex].active = false;
                    } else {
                        bullets[slotIndex].dead = true;
                    }

                }
            } else {
                // ── 2) Normal collision check against the player's box ──
                int dx = distanceBetween(bullets[slotIndex].posX, hero.posX);
                int dy = distanceBetween(bullets[slotIndex].posY, hero.posY);
                // Without a shield the boxes are the two half sizes added together on each axis.
                if (dx <= (bullets[slotIndex].halfWidth + hero.halfWidth) && dy <= (bullets[slotIndex].halfHeight + hero.halfHeight)) {
                    if (bullets[slotIndex].kind != 4
                            && bullets[slotIndex].kind != 5 && bullets[slotIndex].kind != 7
                            && bullets[slotIndex].kind != 10) {
                        bullets[slotIndex].active = false;
                    } else {
                        bullets[slotIndex].dead = true;
                    }
                    // apply damage only once per invulnerability window
                    if (!invincible) {
                        if (settings[2] == 0) {
                            hero.speed -= bullets[slotIndex].damage;
                        } else {
                            // When settings[2] is nonzero, each bullet deals one extra point of
                            // damage.
                            hero.speed -= bullets[slotIndex].damage + 1;
                        }

                        // handleHeroHit starts invincibility and either kills the hero or lowers
                        // its power level by one.
                        handleHeroHit();
                        // show the hit spark toward the bullet
                        if (!hero.dead) {
                            hero.sparking = true;
                            hero.sparkFrame = 0;
                            // The spark offset is half the offset to the bullet. A bullet 8 px to the
                            // right and 4 px above gives sparkX 4 and sparkY -2.
                            hero.sparkX = (bullets[slotIndex].posX - hero.posX) / 2;
                            hero.sparkY = (bullets[slotIndex].posY - hero.posY) / 2;
                        }
                    }
                }
            }
        }

        // === B) PLAYER <-> ENEMY SPRITES ====================================
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // isInvulnerable reads units[unitIndex], so this loop must use the shared cursor.
            if (!units[unitIndex].active || !hero.active || isInvulnerable()) {
                continue;
            }

            // Only air units can touch the player
            if (!isAirUnit(units[unitIndex].type)) {
                continue;
            }

            // ── 1) If shielded: larger box, only the enemy takes damage ──
            if (shielded) {
                int dxEnemy = distanceBetween(units[unitIndex].posX, hero.posX);
                int dyEnemy = distanceBetween(units[unitIndex].posY, hero.posY);
                // The shield's contact reach is 17 pixels past the unit's half size, much wider
                // than the 6 pixels used for bullets.
                int reachX = units[unitIndex].halfWidth + 17;
                int reachY = units[unitIndex].halfHeight + 17;
                if (dxEnemy <= reachX && dyEnemy <= reachY && !units[unitIndex].dead) {
                    // hero.damage is the damage the player deals to enemies by contact.
                    hitDamage = hero.damage;   //damage to enemy
                    units[unitIndex].speed -= hitDamage;
                    checkEnemyDefeated();
                }
            } else {
                // ── 2) Normal collision check against the player's box ──

                if (distanceBetween(units[unitIndex].posX, hero.posX) <= (units[unitIndex].halfWidth + hero.halfWidth)
                        && distanceBetween(units[unitIndex].posY, hero.posY) <= (units[unitIndex].halfHeight + hero.halfHeight)
                        && !units[unitIndex].dead) {

                    // The hero's contact damage of 2 is set in initObjects.
                    hitDamage = hero.damage;
                    units[unitIndex].speed -= hitDamage;
                    checkEnemyDefeated();
                    // The enemy loses health on every overlapping tick, while the player is hurt
                    // only when invincible is clear.
                    if (!invincible) {
                        hero.speed -= units[unitIndex].damage;
                        handleHeroHit();
                    }
                }
            }
        }

    }

    /**
     * Runs after every hit on the player and sets invincible and restarts frameCounter even when the
     * hit is not fatal. The player dies only when speed drops below zero, so a speed of exactly 0
     * survives, while an enemy in checkEnemyDefeated dies at 0.
     */
    private void handleHeroHit() {
        // A hit on a hero that is already dead does nothing.
        if(!hero.dead) {
            // invincible stays set until drawPlayerEffects sees frameCounter pass 22, about two
            // dozen frames.
            frameCounter = 0;
            invincible = true;
            if (hero.speed < 0) {
                // Death saves the high score table at once, before the game over message appears.
                currentSound.stop();
                hero.timer = 0;
                hero.dead = true;
                insertHighScore();
                saveRecords(1);
                //spawn sprites for the explosion
                spawnAtHero(8, 8, 1, 3);

                // The explosion particles have delays from 1 to 9 frames, so they burst in
                // sequence around the hero.
                spawnAtHero(-3, -6, 1, 4);
                spawnAtHero(7, -12, 3, 4);

                spawnAtHero(-9, 5, 4, 3);

                spawnAtHero(5, -13, 5, 4);

                spawnAtHero( -5, -15, 6, 3);

                spawnAtHero(10, 13, 6, 4);

                spawnAtHero(-15, 15, 7, 4);

                spawnAtHero(2, 2, 8, 3);

                spawnAtHero(-2, -1, 9, 4);


            }
            else{
                // A surviving hit lowers the power level by one: kind 4 becomes 3, which fires
                // three small shots instead of three medium ones.
                if (hero.kind > 0) {
                    hero.kind--;
                }
            }

        }
    }

    /**
     * Collects pickups touching the hero with a one pixel margin: item 1 raises power, 2 restores
     * energy, and 3 to 5 go into the item slots.
     */
    private void checkPickups()
    {
        // ── Only check if the player is currently active:
        if (!hero.active) return;
        for (pickupIndex = 0; pickupIndex < 5; pickupIndex++) {

            if (!pickups[pickupIndex].active) {
                continue;
            }
            if (distanceBetween(pickups[pickupIndex].posX, hero.posX) <= (pickups[pickupIndex].halfWidth + hero.halfWidth + 1)
                    && distanceBetween(pickups[pickupIndex].posY, hero.posY) <= (pickups[pickupIndex].halfHeight + hero.halfHeight + 1)) {
                // Collected!
                pickups[pickupIndex].active = false;
                if (settings[1] == 1 && (soundIndex != 6 && soundIndex != 2 && soundIndex != 3 && soundIndex != 4
                        || currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (currentSound.getState() != Sound.SOUND_STOPPED) {
                        currentSound.stop();
                    }
                    currentSound = sounds[1];
                    soundIndex = 1;
                    currentSound.play(1);
                }

                if (pickups[pickupIndex].item == 1) {
                    // Power stops at kind 8; at that level item 1 gives no points either.
                    if( hero.kind<8) {
                        hero.scoreValue += 100;
                        hero.glowing = true;
                        hero.hp = 0;
                        hero.kind = hero.kind + 1;
                        // powerUpGlow makes drawPlayerEffects use glow sprites 21 to 23 instead of
                        // 24 to 26.
                        powerUpGlow = true;
                    }
                }
                else {
                    if ( pickups[pickupIndex].item == 2) {
                        hero.scoreValue += 100;
                        hero.glowing = true;
                        hero.hp = 0;
                        // Energy rises by 8 and stops at 19: 13 becomes 19 and 7 becomes 15.
                        if (hero.speed >= 11) {
                            hero.speed = 19;
                        } else {
                            hero.speed = hero.speed + 8;
                        }
                        dying = true;
                    }
                    else {
                        if ( (pickups[pickupIndex].item>=3)&&( pickups[pickupIndex].item<=5)) {
                            hero.scoreValue += 200;
                            // store the item in the first free cell
                            for ( cellIndex = 0; cellIndex < 5; cellIndex++) {

                                // The return after storing also ends the scan for this tick; with
                                // all five slots full the item is lost, though its 200 points were
                                // already added.
                                if (itemSlots[cellIndex] == 0) {
                                    itemCount++;
                                    itemSlots[cellIndex] = pickups[pickupIndex].item;
                                    return;
                                }
                            }
                        }
                    }
                }

            }
        }

    }

    // Spawns bullets from the current unit into the first free slots: pattern picks the spawn pattern, unitType the bullet look.
    private void fireBullets(int unitType, short pattern) {
        // bulletSlots[0] scans the 16-slot bullet pool for the first inactive bullet. If every slot is
        // active the loop ends and nothing spawns.
        super.bulletSlots[0] = 0;
        // bulletSlots[0] searches for the first inactive bullet; the pattern is built from there
        // and the method returns, so one call fires at most one volley.
        while (super.bulletSlots[0] < 16) {
            if (!super.bullets[super.bulletSlots[0]].active) {
                // Patterns that set volleySize leave it as the number of bullets they placed, with
                // their slots in bulletSlots[0] to bulletSlots[volleySize-1]. The unitType switch below styles that many.
                switch (pattern) {
                    case 1:
                        // Unit type 1 fires 3 pixels lower than the other types.
                        if (unitType == 1) {
                            super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 8);
                        } else {
                            super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        }
                        super.bullets[super.bulletSlots[0]].stepX = 0;
                        super.bullets[super.bulletSlots[0]].stepY = 1;
                        super.volleySize = 1;
                        if (unitType == 0) {
                            // For unit type 0 the attack flag is cleared once the shot is out, so
                            // drawUnits shows the idle image until updateActor sets it again.
                            super.units[super.actorIndex].attacking = false;
                        }
                        break;
                    case 2:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        super.bullets[super.bulletSlots[0]].stepX = -1;
                        super.bullets[super.bulletSlots[0]].stepY = 3;
                        super.volleySize = 1;
                        // Further bullets take free slots after bulletSlots[0]. If the pool runs out first,
                        // the spread is cut short and volleySize counts only what was placed. The
                        // second bullet gets x step 1, mirroring the first at -1.
                        super.bulletSlots[super.volleySize] = super.bulletSlots[0] + 1;
                        while (super.bulletSlots[super.volleySize] < 16 && super.volleySize < 2) {
                            if (!super.bullets[super.bulletSlots[super.volleySize]].active) {
                                super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                                super.bullets[super.bulletSlots[super.volleySize]].stepX = 1;
                                super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                super.bulletSlots[super.volleySize + 1] = super.bulletSlots[super.volleySize] + 1;
                                super.volleySize++;
                            }
                            super.bulletSlots[super.volleySize]++;
                        }
                        break;
                    case 3:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        super.bullets[super.bulletSlots[0]].stepX = -1;
                        super.bullets[super.bulletSlots[0]].stepY = 3;
                        super.volleySize = 1;
                        super.bulletSlots[super.volleySize] = super.bulletSlots[0] + 1;
                        // Up to three bullets fan out with x steps -1, 0 and 1 and y step 3.
                        while (super.bulletSlots[super.volleySize] < 16 && super.volleySize < 3) {
                            if (!super.bullets[super.bulletSlots[super.volleySize]].active) {
                                super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                                if (super.volleySize == 1) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = 0;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                } else if (super.volleySize == 2) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = 1;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                }
                                // Here the next search starts at the slot just filled, and the
                                // increment after the if moves past it.
                                super.bulletSlots[super.volleySize + 1] = super.bulletSlots[super.volleySize];
                                super.volleySize++;
                            }
                            super.bulletSlots[super.volleySize]++;
                        }
                        break;
                    case 4:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        super.bullets[super.bulletSlots[0]].stepX = -4;
                        super.bullets[super.bulletSlots[0]].stepY = 3;
                        super.volleySize = 1;
                        super.bulletSlots[super.volleySize] = super.bulletSlots[0] + 1;
                        // Up to five bullets fan out with x steps -4, -2, 0, 2 and 4.
                        while (super.bulletSlots[super.volleySize] < 16 && super.volleySize < 5) {
                            if (!super.bullets[super.bulletSlots[super.volleySize]].active) {
                                super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                                if (super.volleySize == 1) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = -2;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                } else if (super.volleySize == 2) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = 0;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                } else if (super.volleySize == 3) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = 2;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                } else if (super.volleySize == 4) {
                                    super.bullets[super.bulletSlots[super.volleySize]].stepX = 4;
                                    super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                                }
                                // This writes one entry past volleySize, so with five bullets it
                                // reaches bulletSlots[5] and bulletSlots needs at least 6 entries.
                                super.bulletSlots[super.volleySize + 1] = super.bulletSlots[super.volleySize];
                                super.volleySize++;
                            }
                            super.bulletSlots[super.volleySize]++;
                        }
                        break;
                    case 5:
                        // volleySize is set to 0 first because setDirection writes to
                        // bullets[bulletSlots[volleySize]]. It becomes 1 afterwards as the bullet count.
                        super.volleySize = 0;
                        // Spawn height depends on wave first and unitType second, so wave 1 wins even
                        // for unitType 27.
                        if (super.wave == 1) {
                            super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        } else if (unitType == 27) {
                            super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 10);
                        } else {
                            super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY);
                        }
                        // setDirection aims from 5 pixels below the unit's centre toward the hero.
                        setDirection(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY - 5);
                        super.volleySize = 1;
                        break;
                    case 6:
                        super.units[super.actorIndex].attacking = false;
                        super.volleySize = 0;
                        super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX - 5, super.units[super.actorIndex].posY);
                        // Pattern 6 fires two bullets, 5 pixels left and right of the unit, both
                        // aimed along the line from the unit's centre to the hero.
                        setDirection(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY);
                        super.volleySize = 1;
                        super.bulletSlots[super.volleySize] = super.bulletSlots[0] + 1;
                        while (super.bulletSlots[super.volleySize] < 16 && super.volleySize < 2) {
                            if (!super.bullets[super.bulletSlots[super.volleySize]].active) {
                                super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX + 5, super.units[super.actorIndex].posY);
                                // Called before volleySize++ so it writes the bullet just spawned at
                                // bulletSlots[volleySize].
                                setDirection(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY);
                                super.bulletSlots[super.volleySize + 1] = super.bulletSlots[super.volleySize] + 1;
                                super.volleySize++;
                            }
                            super.bulletSlots[super.volleySize]++;
                        }
                        break;
                    case 7:
                        // Pattern 7 spawns no bullet; it starts the boss beam that updateStage
                        // tests and drawBeam draws.
                        super.beamActive = true;
                        super.beamTicks = 0;
                        break;
                    case 10:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 17);
                        // lastHeading holds the current heading, and zeroing it makes turnTo12 start from
                        // heading 0 (straight down). Since it turns only one step per call, the
                        // bullet leaves at heading 11, 0 or 1.
                        super.bullets[super.bulletSlots[0]].lastHeading = 0;
                        turnTo12(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY - 17, super.bulletSlots[0]);
                        super.volleySize = 1;
                        break;
                    case 11:
                        super.volleySize = 0;
                        // With frame 1 the bullet spawns at the unit's y, otherwise 10 pixels
                        // higher. The aim uses the same choice, so dy is measured from the spawn
                        // point.
                        super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].frame == 1 ? super.units[super.actorIndex].posY : super.units[super.actorIndex].posY - 10);
                        super.bullets[super.bulletSlots[super.volleySize]].lastHeading = 0;
                        turnTo8(super.hero.posX - super.units[super.actorIndex].posX, super.units[super.actorIndex].frame == 1 ? super.hero.posY - super.units[super.actorIndex].posY : super.hero.posY - super.units[super.actorIndex].posY + 10, super.bulletSlots[0]);
                        super.volleySize = 1;
                        break;
                    case 12:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY);
                        super.bullets[super.bulletSlots[0]].lastHeading = 0;
                        turnTo12(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY, super.bulletSlots[0]);
                        super.volleySize = 1;
                        break;
                    case 13:
                        super.volleySize = 0;
                        super.bullets[super.bulletSlots[super.volleySize]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY);
                        // energy steps through the ten fan positions, so successive volleys sweep
                        // back and forth: energy 4 becomes 5, giving step (3, 3).
                        super.units[super.actorIndex].energy = (super.units[super.actorIndex].energy + 1) % 10;
                        setDirectionIndex(super.units[super.actorIndex].energy);
                        super.volleySize = 1;
                        break;
                    case 14:
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX, super.units[super.actorIndex].posY + 5);
                        super.bullets[super.bulletSlots[0]].lastHeading = 0;
                        turnTo12(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY - 5, super.bulletSlots[0]);
                        super.volleySize = 1;
                        break;
                    case 15:
                        // Patterns 15 and 16 spawn at fixed points x 45 or 131 on the top edge,
                        // while the aim is taken from the unit's own position.
                        super.bullets[super.bulletSlots[0]].respawnAt(45, 0);
                        super.bullets[super.bulletSlots[0]].lastHeading = 0;
                        turnTo8(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY, super.bulletSlots[0]);
                        break;
                    case 16:
                        super.bullets[super.bulletSlots[0]].respawnAt(131, 0);
                        super.bullets[super.bulletSlots[0]].lastHeading = 0;
                        turnTo8(super.hero.posX - super.units[super.actorIndex].posX, super.hero.posY - super.units[super.actorIndex].posY, super.bulletSlots[0]);
                        break;
                    case 17:
                        // jitterIndex walks the jitter table and wraps after 9, so jitterTable
                        // needs at least 10 entries.
                        super.bullets[super.bulletSlots[0]].respawnAt(super.units[super.actorIndex].posX + super.jitterTable[super.jitterIndex], super.units[super.actorIndex].posY + 10);
                        super.bullets[super.bulletSlots[0]].stepX = 0;
                        super.bullets[super.bulletSlots[0]].stepY = 1;
                        super.jitterIndex++;
                        if (super.jitterIndex > 9) {
                            super.jitterIndex = 0;
                        }
                        break;
                }
                // styleBullet styles only bulletSlots[0], so single-bullet looks leave any further bullets
                // unstyled. Multi-bullet looks loop volleyIndex over all volleySize bullets because
                // styleBulletAt writes bullets[bulletSlots[volleyIndex]]. Unit types not listed, and unit type 6 with a
                // pattern other than 4, get no look.
                switch (unitType) {
                    case 0:
                        // Look arguments are damage, full width, full height and stride: (3, 6, 6,
                        // 3) gives damage 3, half sizes 3 and stride 3.
                        styleBullet(3, 6, 6, 3);
                        super.bullets[super.bulletSlots[0]].kind = 0;
                        return;
                    case 1:
                        styleBullet(4, 6, 7, 4);
                        super.bullets[super.bulletSlots[0]].kind = 1;
                        // Unit type 1 links bullet and unit both ways: the bullet stores the unit index
                        // and the unit stores the bullet slot.
                        super.bullets[super.bulletSlots[0]].energy = super.actorIndex;
                        super.units[super.actorIndex].energy = super.bulletSlots[0];
                        return;
                    case 2:
                        super.volleyIndex = 0;
                        while (super.volleyIndex < super.volleySize) {
                            styleBulletAt(2, 3, 3, 1);
                            super.bullets[super.bulletSlots[super.volleyIndex]].kind = 2;
                            super.volleyIndex++;
                        }
                        return;
                    case 3:
                        styleBullet(2, 3, 3, 3);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 4:
                        super.volleyIndex = 0;
                        while (super.volleyIndex < super.volleySize) {
                            styleBulletAt(4, 5, 5, 1);
                            super.bullets[super.bulletSlots[super.volleyIndex]].kind = 3;
                            super.bullets[super.bulletSlots[super.volleyIndex]].hp = 0;
                            super.volleyIndex++;
                        }
                        return;
                    case 6:
                        if (pattern == 4) {
                            super.volleyIndex = 0;
                            while (super.volleyIndex < super.volleySize) {
                                styleBulletAt(4, 3, 3, 1);
                                super.bullets[super.bulletSlots[super.volleyIndex]].kind = 2;
                                super.volleyIndex++;
                            }
                            return;
                        }
                        break;
                    case 7:
                    case 8:
                        styleBullet(2, 3, 3, 1);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 11:
                    case 17:
                        styleBullet(5, 3, 3, 1);
                        super.bullets[super.bulletSlots[0]].kind = 4;
                        super.bullets[super.bulletSlots[0]].hp = 0;
                        return;
                    case 12:
                        // Unit type 12 gets a 10 by 10 kind 5 bullet, a homing kind that
                        // updateFlyers steers and that player shots can bring down.
                        styleBullet(5, 10, 10, 1);
                        super.bullets[super.bulletSlots[0]].kind = 5;
                        super.bullets[super.bulletSlots[0]].hp = 0;
                        return;
                    case 13:
                        styleBullet(3, 3, 3, 4);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 14:
                    case 51:
                        super.volleyIndex = 0;
                        while (super.volleyIndex < super.volleySize) {
                            styleBulletAt(3, 3, 3, 1);
                            super.bullets[super.bulletSlots[super.volleyIndex]].kind = 2;
                            super.volleyIndex++;
                        }
                        return;
                    case 16:
                    case 25:
                    case 28:
                        styleBullet(4, 3, 3, 1);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 19:
                        styleBullet(4, 3, 3, 1);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 20:
                        styleBullet(3, 3, 3, 1);
                        super.bullets[super.bulletSlots[0]].kind = 4;
                        super.bullets[super.bulletSlots[0]].hp = 0;
                        return;
                    case 21:
                    case 23:
                    case 24:
                        styleBullet(5, 3, 3, 2);
                        super.bullets[super.bulletSlots[0]].kind = 2;
                        return;
                    case 22:
                        styleBullet(5, 6, 6, 1);
                        super.bullets[super.bulletSlots[0]].kind = 0;
                        return;
                    case 26:
                        // Kind 6 starts at frame 0 and hp 0, and updateFlyers then grows it
                        // through its explosion frames.
                        styleBullet(8, 5, 5, 1);
                        super.bullets[super.bulletSlots[0]].kind = 6;
                        super.bullets[super.bulletSlots[0]].frame = 0;
                        super.bullets[super.bulletSlots[0]].hp = 0;
                        return;
                    case 27:
                        // Unit type 27 fired with the aimed pattern 5 gets a plain kind-2 bullet, and
                        // any other pattern gives kind 7.
                        if (pattern == 5) {
                            styleBullet(2, 3, 3, 1);
                            super.bullets[super.bulletSlots[0]].kind = 2;
                            return;
                        } else {
                            styleBullet(6, 3, 3, 1);
                            super.bullets[super.bulletSlots[0]].kind = 7;
                            super.bullets[super.bulletSlots[0]].hp = 0;
                            return;
                        }
                }
                // An unlisted unit type still fires; only its look is left unset here.
                return;
            }
            super.bulletSlots[0]++;
        }
    }

    /**
     * Styles bullets[bulletSlots[volleyIndex]], so set volleyIndex before calling. Width and height are stored
     * halved.
     */
    private void styleBulletAt(int damage, int width, int height, int stride) {
        super.bullets[super.bulletSlots[super.volleyIndex]].damage = damage;
        super.bullets[super.bulletSlots[super.volleyIndex]].halfWidth = width / 2;
        super.bullets[super.bulletSlots[super.volleyIndex]].halfHeight = height / 2;
        // stride multiplies stepX and stepY in updateFlyers, so stride 3 with step (0, 1) moves 3
        // pixels down per tick.
        super.bullets[super.bulletSlots[super.volleyIndex]].stride = stride;
    }

    /**
     * Like styleBulletAt, but always styles bulletSlots[0]. Halving uses integer division, so odd sizes round
     * down: 3 gives 1 and 5 gives 2.
     */
    private void styleBullet(int damage, int width, int height, int stride) {
        super.bullets[super.bulletSlots[0]].damage = damage;
        super.bullets[super.bulletSlots[0]].halfWidth = width / 2;
        super.bullets[super.bulletSlots[0]].halfHeight = height / 2;
        super.bullets[super.bulletSlots[0]].stride = stride;
    }

    // Gives the current bullet the fixed velocity step nearest to the direction (dx, dy).
    private void setDirection(int dx, int dy) {
        // The sign of each axis goes into the shared signX/signY, and only magnitudes are
        // compared. This writes bullets[bulletSlots[volleySize]], so volleySize must point at the target bullet.
        if (dx < 0) {
            super.signX = -1;
            dx = 0 - dx;
        } else {
            super.signX = 1;
        }
        if (dy < 0) {
            super.signY = -1;
            dy = 0 - dy;
        } else {
            super.signY = 1;
        }
        // Bands of the slope dy / dx: 6 or steeper is straight down, 5/3 to 6 gives (1, 2), 3/5 to
        // 5/3 gives (2, 2), 1/6 to 3/5 gives (2, 1) and flatter is (3, 0). For dx -10 and dy 20, 3
        // * 20 >= 5 * 10, so (1, 2) is chosen and the sign turns it into (-1, 2).
        if (dy >= 6 * dx) {
            super.bullets[super.bulletSlots[super.volleySize]].stepX = 0;
            super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
        } else if (3 * dy >= 5 * dx) {
            super.bullets[super.bulletSlots[super.volleySize]].stepX = 1;
            super.bullets[super.bulletSlots[super.volleySize]].stepY = 2;
        } else if (5 * dy >= 3 * dx) {
            super.bullets[super.bulletSlots[super.volleySize]].stepX = 2;
            super.bullets[super.bulletSlots[super.volleySize]].stepY = 2;
        } else if (6 * dy >= dx) {
            super.bullets[super.bulletSlots[super.volleySize]].stepX = 2;
            super.bullets[super.bulletSlots[super.volleySize]].stepY = 1;
        } else {
            super.bullets[super.bulletSlots[super.volleySize]].stepX = 3;
            super.bullets[super.bulletSlots[super.volleySize]].stepY = 0;
        }
        super.bullets[super.bulletSlots[super.volleySize]].stepX *= super.signX;
        super.bullets[super.bulletSlots[super.volleySize]].stepY *= super.signY;
    }

    // Turns the bullet one step of twelve headings toward (dx, dy) and sets its velocity from the new heading.
    private void turnTo12(int dx, int dy, int bulletIndex) {
        // Heading 0 is straight down, and headings run through left (3), up (6) and right (9) in
        // twelfths of a turn. heading is the target heading and lastHeading the current one.
        if (dx < 0) {
            super.signX = -1;
            dx = 0 - dx;
        } else {
            super.signX = 1;
        }
        if (dy < 0) {
            super.signY = -1;
            dy = 0 - dy;
        } else {
            super.signY = 1;
        }
        // For example dx -4 and dy 10 become 4 and 10: 10 < 20 but 10 >= 4, so the target is 11,
        // and the negative dx mirrors it to 12 - 11 = 1, step (-1, 2), down and to the left,
        // before the one-step turn below.
        if (dy >= 5 * dx) {
            super.bullets[bulletIndex].heading = 0;
        } else if (dy >= dx) {
            super.bullets[bulletIndex].heading = 11;
        } else if (5 * dy >= dx) {
            super.bullets[bulletIndex].heading = 10;
        } else {
            super.bullets[bulletIndex].heading = 9;
        }
        if (super.signX == -1) {
            super.bullets[bulletIndex].heading = (12 - super.bullets[bulletIndex].heading) % 12;
        }
        // A target above flips the heading through 6: 0 becomes 6, straight up, and 11 becomes 7,
        // up and to the right.
        if (super.signY == -1) {
            super.bullets[bulletIndex].heading = (12 - super.bullets[bulletIndex].heading + 6) % 12;
        }
        // Turns one step the shorter way round. It goes +1 when the target lies less than half a
        // turn ahead and -1 otherwise, and a target exactly opposite turns -1. For example, lastHeading 0
        // with target 11 turns to 11, and lastHeading 2 with target 5 turns to 3. Afterwards heading
        // equals lastHeading, the heading now in use.
        if (super.bullets[bulletIndex].lastHeading != super.bullets[bulletIndex].heading) {
            if (super.bullets[bulletIndex].lastHeading < 6) {
                if ((super.bullets[bulletIndex].lastHeading + 6) % 12 > super.bullets[bulletIndex].heading && super.bullets[bulletIndex].lastHeading < super.bullets[bulletIndex].heading) {
                    super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 1) % 12;
                    super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
                } else {
                    super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 11) % 12;
                    super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
                }
            } else if ((super.bullets[bulletIndex].lastHeading + 6) % 12 <= super.bullets[bulletIndex].heading && super.bullets[bulletIndex].lastHeading >= super.bullets[bulletIndex].heading) {
                super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 11) % 12;
                super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
            } else {
                super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 1) % 12;
                super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
            }
        }
        // Step vectors have a length of about 3: (0, 3), (1, 2), (2, 1), (3, 0) and their mirrors.
        switch (super.bullets[bulletIndex].heading) {
            case 0:
                super.bullets[bulletIndex].stepX = 0;
                super.bullets[bulletIndex].stepY = 3;
                return;
            case 1:
                super.bullets[bulletIndex].stepX = -1;
                super.bullets[bulletIndex].stepY = 2;
                return;
            case 2:
                super.bullets[bulletIndex].stepX = -2;
                super.bullets[bulletIndex].stepY = 1;
                return;
            case 3:
                super.bullets[bulletIndex].stepX = -3;
                super.bullets[bulletIndex].stepY = 0;
                return;
            case 4:
                super.bullets[bulletIndex].stepX = -2;
                super.bullets[bulletIndex].stepY = -1;
                return;
            case 5:
                super.bullets[bulletIndex].stepX = -1;
                super.bullets[bulletIndex].stepY = -2;
                return;
            case 6:
                super.bullets[bulletIndex].stepX = 0;
                super.bullets[bulletIndex].stepY = -3;
                return;
            case 7:
                super.bullets[bulletIndex].stepX = 1;
                super.bullets[bulletIndex].stepY = -2;
                return;
            case 8:
                super.bullets[bulletIndex].stepX = 2;
                super.bullets[bulletIndex].stepY = -1;
                return;
            case 9:
                super.bullets[bulletIndex].stepX = 3;
                super.bullets[bulletIndex].stepY = 0;
                return;
            case 10:
                super.bullets[bulletIndex].stepX = 2;
                super.bullets[bulletIndex].stepY = 1;
                return;
            case 11:
                super.bullets[bulletIndex].stepX = 1;
                super.bullets[bulletIndex].stepY = 2;
                return;
            default:
                return;
        }
    }

    // Turns the bullet one step of eight headings toward (dx, dy) and sets its velocity from the new heading.
    private void turnTo8(int dx, int dy, int bulletIndex) {
        // Eight-heading version of turnTo12, used by homing kinds 5 and 7 and by patterns 11, 15
        // and 16.
        if (dx < 0) {
            super.signX = -1;
            dx = 0 - dx;
        } else {
            super.signX = 1;
        }
        if (dy < 0) {
            super.signY = -1;
            dy = 0 - dy;
        } else {
            super.signY = 1;
        }
        // Slope bands: 5/2 or steeper is straight down (0), 2/5 to 5/2 is the diagonal 7, flatter
        // is 6. dx -10 and dy 10 give 7, mirrored to 8 - 7 = 1, step (-2, 2).
        if (2 * dy >= 5 * dx) {
            super.bullets[bulletIndex].heading = 0;
        } else if (5 * dy >= 2 * dx) {
            super.bullets[bulletIndex].heading = 7;
        } else {
            super.bullets[bulletIndex].heading = 6;
        }
        super.bullets[bulletIndex].stepX *= super.signX;
        super.bullets[bulletIndex].stepY *= super.signY;
        if (super.signX == -1) {
            super.bullets[bulletIndex].heading = (8 - super.bullets[bulletIndex].heading) % 8;
        }
        if (super.signY == -1) {
            super.bullets[bulletIndex].heading = (8 - super.bullets[bulletIndex].heading + 4) % 8;
        }
        // Turns one step of eight the shorter way round, by the same rule as turnTo12 with half a
        // turn being 4.
        if (super.bullets[bulletIndex].lastHeading != super.bullets[bulletIndex].heading) {
            if (super.bullets[bulletIndex].lastHeading < 4) {
                if ((super.bullets[bulletIndex].lastHeading + 4) % 8 > super.bullets[bulletIndex].heading && super.bullets[bulletIndex].lastHeading < super.bullets[bulletIndex].heading) {
                    super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 1) % 8;
                    super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
                } else {
                    super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 7) % 8;
                    super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
                }
            } else if ((super.bullets[bulletIndex].lastHeading + 4) % 8 <= super.bullets[bulletIndex].heading && super.bullets[bulletIndex].lastHeading >= super.bullets[bulletIndex].heading) {
                super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 7) % 8;
                super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
            } else {
                super.bullets[bulletIndex].heading = (super.bullets[bulletIndex].lastHeading + 1) % 8;
                super.bullets[bulletIndex].lastHeading = super.bullets[bulletIndex].heading;
            }
        }
        switch (super.bullets[bulletIndex].heading) {
            case 0:
                super.bullets[bulletIndex].stepX = 0;
                super.bullets[bulletIndex].stepY = 3;
                return;
            case 1:
                super.bullets[bulletIndex].stepX = -2;
                super.bullets[bulletIndex].stepY = 2;
                return;
            case 2:
                super.bullets[bulletIndex].stepX = -3;
                super.bullets[bulletIndex].stepY = 0;
                return;
            case 3:
                super.bullets[bulletIndex].stepX = -2;
                super.bullets[bulletIndex].stepY = -2;
                return;
            case 4:
                super.bullets[bulletIndex].stepX = 0;
                super.bullets[bulletIndex].stepY = -3;
                return;
            case 5:
                super.bullets[bulletIndex].stepX = 2;
                super.bullets[bulletIndex].stepY = -2;
                return;
            case 6:
                super.bullets[bulletIndex].stepX = 3;
                super.bullets[bulletIndex].stepY = 0;
                return;
            case 7:
                super.bullets[bulletIndex].stepX = 2;
                super.bullets[bulletIndex].stepY = 2;
                return;
            default:
                return;
        }
    }

    // Sets the current bullet's velocity from a fan position 0..9.
    private void setDirectionIndex(int direction) {
        // Positions 0 to 5 sweep from down-left (-3, 3) to down-right (3, 3), and 6 to 9 retrace
        // them. The y step is always downward and no position is straight down. This writes
        // bullets[bulletSlots[volleySize]].
        switch (direction) {
            case 0:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = -3;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                return;
            case 1:
            case 9:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = -2;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 4;
                return;
            case 2:
            case 8:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = -1;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 5;
                return;
            case 3:
            case 7:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = 1;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 5;
                return;
            case 4:
            case 6:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = 2;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 4;
                return;
            case 5:
                super.bullets[super.bulletSlots[super.volleySize]].stepX = 3;
                super.bullets[super.bulletSlots[super.volleySize]].stepY = 3;
                return;
            default:
                return;
        }
    }

    /**
     * Moves enemy bullets each tick: homing kinds 4, 5 and 7 can be shot down and re-aim every 5
     * ticks, kind 6 runs its explosion, and anything found off screen is removed.
     */
    private void updateFlyers() {
        super.flyerIndex = 0;
        while (super.flyerIndex < 16) {
            update: {
                if (super.bullets[super.flyerIndex].active) {
                    // Wrecked flyers sink one pixel per update, but only on ticks where the
                    // background scrolls.
                    if (super.bullets[super.flyerIndex].dead && super.scrolled) {
                        super.bullets[super.flyerIndex].posY++;
                    }
                    if (super.bullets[super.flyerIndex].kind == 4 || super.bullets[super.flyerIndex].kind == 5
                            || super.bullets[super.flyerIndex].kind == 7) {
                        if (super.bullets[super.flyerIndex].dead) {
                            // break update skips everything after it, movement included, so a
                            // downed flyer only sinks with the scroll while drawBullets plays its
                            // hit effect and frees it.
                            break update;
                        }
                        // a player shot touching the flyer brings it down
                        for (int i = 0; i < 16; i++) {
                            // Shots hit flyers with a 2 pixel margin; every overlapping shot is
                            // used up, not just the first one.
                            if (super.shots[i].active && super.hero.active
                                    && distanceBetween(super.bullets[super.flyerIndex].posX, super.shots[i].posX)
                                    <= super.bullets[super.flyerIndex].halfWidth + super.shots[i].halfWidth + 2
                                    && distanceBetween(super.bullets[super.flyerIndex].posY, super.shots[i].posY)
                                    <= super.bullets[super.flyerIndex].halfHeight + super.shots[i].halfHeight + 2) {
                                super.bullets[super.flyerIndex].dead = true;
                                super.shots[i].active = false;
                            }
                        }
                        super.bullets[super.flyerIndex].hp++;
                        if (super.bullets[super.flyerIndex].kind == 4) {
                            // Kind 4 re-aims at hp 5, 10 and so on to 55, eleven turns of one
                            // twelfth each; kind 5 only at hp 5 and 10; kind 7 like kind 4 but on
                            // the eight-heading wheel.
                            if (super.bullets[super.flyerIndex].hp % 5 == 0
                                    && super.bullets[super.flyerIndex].hp < 60 && super.hero.active) {
                                turnTo12(super.hero.posX - super.bullets[super.flyerIndex].posX,
                                           super.hero.posY - super.bullets[super.flyerIndex].posY, super.flyerIndex);
                            }
                        } else if (super.bullets[super.flyerIndex].kind == 5) {
                            if (super.bullets[super.flyerIndex].hp % 5 == 0
                                    && super.bullets[super.flyerIndex].hp < 12 && super.hero.active) {
                                turnTo8(super.hero.posX - super.bullets[super.flyerIndex].posX,
                                                super.hero.posY - super.bullets[super.flyerIndex].posY, super.flyerIndex);
                            }
                        } else if (super.bullets[super.flyerIndex].kind == 7
                                && super.bullets[super.flyerIndex].hp % 5 == 0
                                && super.bullets[super.flyerIndex].hp < 60 && super.hero.active) {
                            turnTo8(super.hero.posX - super.bullets[super.flyerIndex].posX,
                                            super.hero.posY - super.bullets[super.flyerIndex].posY, super.flyerIndex);
                        }
                    } else if (super.bullets[super.flyerIndex].kind == 6) {
                        // explosion: frame and size follow the elapsed time
                        if (super.bullets[super.flyerIndex].hp < 15) {
                            super.bullets[super.flyerIndex].frame = 0;
                        } else if (super.bullets[super.flyerIndex].hp < 22) {
                            super.bullets[super.flyerIndex].frame = 1;
                        } else if (super.bullets[super.flyerIndex].hp < 25) {
                            // The hit box grows through 7, 9 and 14 and shrinks back through 12
                            // and 9; frames 0 and 1 keep the size styleBullet gave, and at hp 46
                            // the explosion is removed.
                            super.bullets[super.flyerIndex].halfWidth = 7;
                            super.bullets[super.flyerIndex].halfHeight = 7;
                            super.bullets[super.flyerIndex].frame = 2;
                        } else if (super.bullets[super.flyerIndex].hp < 28) {
                            super.bullets[super.flyerIndex].halfWidth = 9;
                            super.bullets[super.flyerIndex].halfHeight = 9;
                            super.bullets[super.flyerIndex].frame = 3;
                        } else if (super.bullets[super.flyerIndex].hp < 35) {
                            super.bullets[super.flyerIndex].halfWidth = 14;
                            super.bullets[super.flyerIndex].halfHeight = 14;
                            super.bullets[super.flyerIndex].frame = 4;
                        } else if (super.bullets[super.flyerIndex].hp < 40) {
                            super.bullets[super.flyerIndex].halfWidth = 12;
                            super.bullets[super.flyerIndex].halfHeight = 12;
                            super.bullets[super.flyerIndex].frame = 5;
                        } else if (super.bullets[super.flyerIndex].hp < 43) {
                            super.bullets[super.flyerIndex].halfWidth = 9;
                            super.bullets[super.flyerIndex].halfHeight = 9;
                            super.bullets[super.flyerIndex].frame = 6;
                        } else if (super.bullets[super.flyerIndex].hp < 46) {
                            super.bullets[super.flyerIndex].frame = 7;
                        } else {
                            super.bullets[super.flyerIndex].active = false;
                        }
                        super.bullets[super.flyerIndex].hp++;
                    }
                    // move while on screen, otherwise drop it
                    if (super.bullets[super.flyerIndex].posY <= 65 && super.bullets[super.flyerIndex].posX >= 0
                            && super.bullets[super.flyerIndex].posX <= 96 && super.bullets[super.flyerIndex].posY >= 0) {
                        // Movement is stride times the step, applied only while inside 0 to 96 by
                        // 0 to 65; a bullet found outside is removed instead of moving.
                        super.bullets[super.flyerIndex].posX += super.bullets[super.flyerIndex].stride
                                * super.bullets[super.flyerIndex].stepX;
                        super.bullets[super.flyerIndex].posY += super.bullets[super.flyerIndex].stride
                                * super.bullets[super.flyerIndex].stepY;
                    } else {
                        super.bullets[super.flyerIndex].active = false;
                    }
                }
            }
            super.flyerIndex++;
        }
    }

    private void updateActor() {
        // Looping actors are sent back to an earlier step once they pass a limit that depends on
        // the phase. Resetting stepTick to 0 gives the rewound step its full length. In wave 1
        // with hasBoss set, step 10 returns the actor to step 2.
        if (super.units[super.actorIndex].looping) {
            if (super.wave == 1) {
                if (super.hasBoss && super.units[super.actorIndex].scriptStep > 9) {
                    super.units[super.actorIndex].scriptStep = 2;
                    super.units[super.actorIndex].stepTick = 0;
                } else if (super.hasFinalBoss && super.units[super.actorIndex].scriptStep > 12) {
                    super.units[super.actorIndex].scriptStep = 3;
                    super.units[super.actorIndex].stepTick = 0;
                }
            } else if (super.wave == 2) {
                if (super.units[super.actorIndex].type == 16) {
                    if (super.units[super.actorIndex].scriptStep > 6) {
                        super.units[super.actorIndex].scriptStep = 2;
                        super.units[super.actorIndex].stepTick = 0;
                    }
                } else if (super.units[super.actorIndex].type == 19) {
                    if (super.units[super.actorIndex].scriptStep > 11) {
                        super.units[super.actorIndex].scriptStep = 2;
                        super.units[super.actorIndex].stepTick = 0;
                    }
                } else if (super.units[super.actorIndex].scriptStep > 3) {
                    super.units[super.actorIndex].scriptStep = 2;
                    super.units[super.actorIndex].stepTick = 0;
                }
            } else if (super.wave == 3) {
                if (super.hasBoss && super.units[super.actorIndex].scriptStep > 11) {
                    super.units[super.actorIndex].scriptStep = 2;
                    super.units[super.actorIndex].stepTick = 0;
                } else if (super.hasFinalBoss && super.units[super.actorIndex].scriptStep > 5) {
                    super.units[super.actorIndex].scriptStep = 2;
                    super.units[super.actorIndex].stepTick = 0;
                }
            }
        }
        // each step of an animation, from step 1, is a (motion, ticks, event) triple at column
        // 3 * step + 2, after the five header columns (x, y, last step, unit type, item)
        super.motion = PlayCanvas.tableData[super.units[super.actorIndex].kind][3 * super.units[super.actorIndex].scriptStep + 0 + 2];
        super.motionTicks = PlayCanvas.tableData[super.units[super.actorIndex].kind][3 * super.units[super.actorIndex].scriptStep + 1 + 2];
        super.motionEvent = PlayCanvas.tableData[super.units[super.actorIndex].kind][3 * super.units[super.actorIndex].scriptStep + 2 + 2];
        // Column 3 gives the unit type that chooses bullet looks and frame rules, and column 2 the
        // last script step; step 1 reads columns 5, 6 and 7 and step 2 columns 8, 9 and 10.
        super.unitType = PlayCanvas.tableData[super.units[super.actorIndex].kind][3];
        super.lastAnimStep = PlayCanvas.tableData[super.units[super.actorIndex].kind][2];
        // A step lasts motionTicks + 1 updates. The motion read above still applies on the update
        // that advances, and stepTick restarts at -1 so the increment below makes it 0. With
        // motionTicks 3 the actor moves four times in that step, and the step's event fires on the
        // fourth.
        if (super.units[super.actorIndex].stepTick == super.motionTicks) {
            if (super.motionEvent != 0) {
                // The event value is the fireBullets pattern, so firing happens on the last update
                // of a step.
                fireBullets(super.unitType, super.motionEvent);
            }
            if (super.units[super.actorIndex].scriptStep == super.lastAnimStep) {
                // After its last step the unit is deactivated and its slot is free for the next
                // spawn.
                super.units[super.actorIndex].active = false;
                return;
            }
            super.units[super.actorIndex].scriptStep++;
            super.units[super.actorIndex].stepTick = -1;
        }
        super.units[super.actorIndex].stepTick++;
        // The attacking flag and frames set here are read by drawUnits: type 0 switches to its
        // attack image, type 4 shows weapon flashes, and types 12, 23, 24 and 51 pick their body
        // frame.
        switch (super.unitType) {
        case 0:
            if (super.motion == 27) {
                super.units[super.actorIndex].attacking = true;
                break;
            }
            super.units[super.actorIndex].attacking = false;
            break;

        case 1:
            if (super.motion == 26) {
                // Type 1's motion 26 moves it 4 pixels down and returns before the common motion
                // code runs.
                super.units[super.actorIndex].posY += 4;
                return;
            }
            break;

        case 4:
            // stepTick was just incremented, so it is 0 only on the first update of a step, and
            // that update never attacks.
            if (super.motion == 38 && super.units[super.actorIndex].stepTick != 0) {
                super.units[super.actorIndex].attacking = true;
                break;
            }
            super.units[super.actorIndex].attacking = false;
            break;

        case 12:
            if (super.motion == 30) {
                super.units[super.actorIndex].frame = 1;
                break;
            }
            if (super.motion == 31) {
                super.units[super.actorIndex].frame = 2;
                break;
            }
            if (super.motion == 32) {
                super.units[super.actorIndex].frame = 3;
            }
            break;

        case 23:
        case 51:
            if (super.motion == 11) {
                super.units[super.actorIndex].frame = 0;
                break;
            }
            if (super.motion == 33) {
                super.units[super.actorIndex].frame = 1;
                break;
            }
            super.units[super.actorIndex].frame = 2;
            break;

        case 24:
            switch (super.motion) {
            case 9:
                super.units[super.actorIndex].frame = 6;
                break;

            case 10:
                super.units[super.actorIndex].frame = 2;
                break;

            case 11:
                super.units[super.actorIndex].frame = 0;
                break;

            case 12:
                super.units[super.actorIndex].frame = 4;
                break;

            case 13:
                super.units[super.actorIndex].frame = 7;
                break;

            case 14:
                super.units[super.actorIndex].frame = 1;
                break;

            case 15:
                super.units[super.actorIndex].frame = 5;
                break;

            case 16:
                super.units[super.actorIndex].frame = 3;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // While scrolling, these motions lift the actor one pixel to offset the y++ they add in
        // the switch below. Motions 0, 1 and 8 then hold their height, and 2 to 7 move by their
        // stride term alone. type 1 skips the lift, so on motions 0, 1 and 8 it drifts down one
        // pixel per update. Once scrolling stops, motions 2 to 8 still add one pixel down.
        if (!super.scrolled && (super.motion <= 8 || super.motion == 27 || super.motion == 30
                || super.motion == 31 || super.motion == 32 || super.motion == 26)
                && super.units[super.actorIndex].type != 1) {
            super.units[super.actorIndex].posY--;
        }
        // Net vertical effect traced through both steps, for units other than type 1: motions 0
        // and 1 change y by 0 on every update, because the lift and their own y++ both happen only
        // when scrolled is false; motions 2 to 8 and 27 move one extra pixel down only on scrolled
        // updates, keeping pace with the background; motions 30 to 32 move exactly stride. Motions
        // 9 to 25, 34 and 35 ignore scrolled.
        switch (super.motion) {
        case 0:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride;
            if (!super.scrolled) {
                super.units[super.actorIndex].posY++;
            }
            return;

        case 1:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride;
            if (!super.scrolled) {
                super.units[super.actorIndex].posY++;
            }
            return;

        case 2:
            // With stride 2, motion 2 moves 2 pixels down on plain updates and 3 on scrolled ones.
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride;
            super.units[super.actorIndex].posY++;
            return;

        case 3:
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride;
            super.units[super.actorIndex].posY++;
            return;

        case 4:
            // Diagonal motions use stride - 1 on both axes, so stride 3 moves 2 across and 2 down.
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY++;
            return;

        case 5:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY++;
            return;

        case 6:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY++;
            return;

        case 7:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY++;
            return;

        case 8:
        case 34:
            super.units[super.actorIndex].posY++;
            return;

        case 9:
            // Motions 9 to 16 repeat the directions of motions 0 to 7 without the scroll pixel.
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride;
            return;

        case 10:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride;
            return;

        case 11:
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride;
            return;

        case 12:
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride;
            return;

        case 13:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            return;

        case 14:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            return;

        case 15:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            return;

        case 16:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            return;

        case 17:
            if (super.unitType == 4) {
                // Motion 17 only speeds the animation of unit type 4 by 4 counts per update; the
                // unit itself does not move.
                super.units[super.actorIndex].hp = (super.units[super.actorIndex].hp + 4) % 16;
            }
            break;

        case 18:
            // Motions 18 to 25 are skewed diagonals: with stride 4, motion 18 moves 1 across and 3
            // down, and motion 19 moves 3 across and 1 down.
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 3;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            return;

        case 19:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 3;
            return;

        case 20:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 3;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 1;
            return;

        case 21:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride - 3;
            return;

        case 22:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 3;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            return;

        case 23:
            super.units[super.actorIndex].posX += super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 3;
            return;

        case 24:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 3;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 1;
            return;

        case 25:
            super.units[super.actorIndex].posX -= super.units[super.actorIndex].stride - 1;
            super.units[super.actorIndex].posY -= super.units[super.actorIndex].stride - 3;
        default:
            return;

        case 27:
            if (super.unitType == 1) {
                super.units[super.actorIndex].hp = (super.units[super.actorIndex].hp + 1) % 16;
            }
            super.units[super.actorIndex].posY++;
            return;

        case 30:
        case 31:
        case 32:
            super.units[super.actorIndex].posY += super.units[super.actorIndex].stride;
            if (!super.scrolled) {
                super.units[super.actorIndex].posY++;
            }
            return;

        case 33:
            break;

        case 35:
            super.units[super.actorIndex].posY--;
            return;

        case 38:
            // Motion 38 holds position and adds 4 to hp, which with the +1 in moveEnemies makes 5
            // per update.
            super.units[super.actorIndex].hp = (super.units[super.actorIndex].hp + 4) % 16;
            return;
        }
    }

    /**
     * Reads the eight tone files; each size must equal its file's length or readFully throws,
     * which ends the loop and leaves later sounds null. After a full load currentSound is
     * sounds[7] and soundIndex 7.
     */
    public void loadSounds() {
        int[] sizes = {116, 18, 70, 41, 23, 99, 25, 52};

        try {
            for (int i = 0; i < 8; i++) {
                dataStream = getClass().getResourceAsStream("/" + i + ".ott");

                byte[] tmpBuf = new byte[sizes[i]];

                new DataInputStream(dataStream).readFully(tmpBuf, 0, sizes[i]);
                dataStream.close();
                sounds[i] = new Sound(tmpBuf, Sound.FORMAT_TONE);
                currentSound = sounds[i];
                soundIndex = i;
            }
            dataStream = null;
        } catch (Exception e) {}
    }

    /**
     * Record 1 holds settings, record 2 holds five high scores in 20 bytes, and records 3 to 8 are
     * save slots of ten ints in 40 bytes. type 0 or 1 loads settings and the scores; type 2 and up
     * loads slot record type + 1.
     */
    public void loadRecords(int type) {
        System.gc();
        try {
            recordStore = RecordStore.openRecordStore("dragon1", true);

            byte[] slot = new byte[40];
            byte[] scores = new byte[20];

            // A store with fewer than two records is treated as new: records are added in order so
            // they get IDs 1 to 8, settings, scores and six save slots. Nothing is read back on
            // this path, whatever type asked for.
            if (recordStore.getNumRecords() < 2) {
                // These are the default settings; saveRecords treats settings[1] of 0 as sound off.
                super.settings[0] = 1;
                super.settings[1] = 1;
                super.settings[2] = 0;
                super.settings[3] = 1;
                for (int i = slot.length - 1; i >= 0; i--) {
                    slot[i] = 0;
                }
                recordStore.addRecord(super.settings, 0, super.settings.length);
                recordStore.addRecord(scores, 0, scores.length);
                recordStore.addRecord(slot, 0, slot.length);
                recordStore.addRecord(slot, 0, slot.length);
                recordStore.addRecord(slot, 0, slot.length);
                recordStore.addRecord(slot, 0, slot.length);
                recordStore.addRecord(slot, 0, slot.length);
                recordStore.addRecord(slot, 0, slot.length);
                // The slots are then rewritten with zeros except energy 19 at offset 36, the full
                // energy resetPlayer also uses.
                writeInt(slot, 0, 0);
                writeInt(slot, 4, 0);
                writeInt(slot, 8, 0);
                writeInt(slot, 12, 0);
                writeInt(slot, 16, 0);
                writeInt(slot, 20, 0);
                writeInt(slot, 24, 0);
                writeInt(slot, 28, 0);
                writeInt(slot, 32, 0);
                writeInt(slot, 36, 19);

                recordStore.setRecord(3, slot, 0, slot.length);
                recordStore.setRecord(4, slot, 0, slot.length);
                recordStore.setRecord(5, slot, 0, slot.length);
                recordStore.setRecord(6, slot, 0, slot.length);
                recordStore.setRecord(7, slot, 0, slot.length);
                recordStore.setRecord(8, slot, 0, slot.length);
            } else if (type < 2) {
                // settings is replaced by the stored array, so its length is whatever was saved.
                super.settings = recordStore.getRecord(1);
                byte[] scoreRecord = recordStore.getRecord(2);

                for (int j = 0; j < 5; j++) {
                    highScores[j] = readInt(scoreRecord, j * 4);
                }
            } else {
                byte[] saveRecord = recordStore.getRecord(type + 1);
                super.hero.kind = readInt(saveRecord, 0);
                super.hero.scoreValue = readInt(saveRecord, 4);
                super.itemSlots[0] = readInt(saveRecord, 8);
                super.itemSlots[1] = readInt(saveRecord, 12);
                super.itemSlots[2] = readInt(saveRecord, 16);
                super.itemSlots[3] = readInt(saveRecord, 20);
                super.itemSlots[4] = readInt(saveRecord, 24);
                super.itemCount = readInt(saveRecord, 28);
                super.itemCursor = readInt(saveRecord, 32);
                super.hero.speed = readInt(saveRecord, 36);

                // A loaded slot restores power, items and energy, but the score restarts at 0.
                super.hero.scoreValue = 0;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * Writes one of three things: type 0 the settings, type 1 the score table, and types 2 and up
     * a save slot in record type + 1, first raising an unlock counter in settings when the type is
     * beyond it.
     */
    public void saveRecords(int type) {
        // type 0 writes settings and type 1 writes the high scores; both return here without
        // touching a save slot.
        if (type < 2) {
            try {
                recordStore = RecordStore.openRecordStore("dragon1", true);
                if (type != 0) {
                    byte[] dst = new byte[20];
                    for (int i = 0; i < 5; i++) {
                        writeInt(dst, i * 4, highScores[i]);
                    }
                    recordStore.setRecord(2, dst, 0, dst.length);
                } else {
                    recordStore.setRecord(1, super.settings, 0, super.settings.length);
                    if (super.settings[1] == 0) {
                        // Turning sound off stops the current sound at once; soundIndex 100
                        // matches none of the sounds the interrupt tests protect.
                        currentSound.stop();
                        soundIndex = 100;
                    }
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            return;
        } else if (type < 5) {
            // settings[0] rises by at most one per call and never past 3. type 4 raises 2 to 3; type
            // 2 leaves 1 unchanged.
            if ((super.settings[0] < (type - 1)) && (super.settings[0] < 3)) {
                super.settings[0]++;
                try {
                    recordStore = RecordStore.openRecordStore("dragon1", true);
                    recordStore.setRecord(1, super.settings, 0, super.settings.length);
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        } else if ((super.settings[3] < (type - 4)) && (super.settings[3] < 3)) {
            super.settings[3]++;
            try {
                recordStore = RecordStore.openRecordStore("dragon1", true);
                recordStore.setRecord(1, super.settings, 0, super.settings.length);
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        // Order and offsets must mirror loadRecords: 0 kind, 4 score, 8 to 24 itemSlots, 28 itemCount,
        // 32 itemCursor and 36 speed.
        savedPower = super.hero.kind;
        savedScore = super.hero.scoreValue;
        savedSlot0 = super.itemSlots[0];
        savedSlot1 = super.itemSlots[1];
        savedSlot2 = super.itemSlots[2];
        savedSlot3 = super.itemSlots[3];
        savedSlot4 = super.itemSlots[4];
        savedItemCount = super.itemCount;
        savedItemCursor = super.itemCursor;
        savedEnergy = super.hero.speed;
        try {
            recordStore = RecordStore.openRecordStore("dragon1", true);
            byte[] dst = new byte[40];
            writeInt(dst, 0, savedPower);
            writeInt(dst, 4, savedScore);
            writeInt(dst, 8, savedSlot0);
            writeInt(dst, 12, savedSlot1);
            writeInt(dst, 16, savedSlot2);
            writeInt(dst, 20, savedSlot3);
            writeInt(dst, 24, savedSlot4);
            writeInt(dst, 28, savedItemCount);
            writeInt(dst, 32, savedItemCursor);
            writeInt(dst, 36, savedEnergy);
            // The slot lands in record type + 1, so type 3 writes record 4.
            recordStore.setRecord(type + 1, dst, 0, dst.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * Inserts the score before the first smaller entry and shifts the rest down, dropping the
     * last: [500, 300, 100, 0, 0] with 400 becomes [500, 400, 300, 100, 0]. A score equal to an
     * entry goes below it, and one no higher than all five is not stored.
     */
    public void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (highScores[i] < super.hero.scoreValue) {
                if (4 != i) {
                    int[] tmp = new int[4 - i];
                    System.arraycopy(highScores, i, tmp, 0, tmp.length);
                    System.arraycopy(tmp, 0, highScores, i + 1, tmp.length);
                }
                highScores[i] = super.hero.scoreValue;

                return;
            }
        }
    }

    // big-endian int stored in four bytes
    private int readInt(byte[] val, int index) {
        return (0xFF & val[0 + index]) << 24 | (0xFF & val[1 + index]) << 16
               | (0xFF & val[2 + index]) << 8
               | (0xFF & val[3 + index]) << 0;
    }

    /**
     * Stores val big-endian, the inverse of readInt: 19 becomes the bytes 0, 0, 0, 19.
     */
    private void writeInt(byte[] dst, int i, int val) {
        dst[0 + i] = (byte) ((val >> 24) & 0xFF);
        dst[1 + i] = (byte) ((val >> 16) & 0xFF);
        dst[2 + i] = (byte) ((val >> 8) & 0xFF);
        dst[3 + i] = (byte) ((val >> 0) & 0xFF);
    }

    /**
     * Soft key labels are updated first so drawMessageBar shows the ones that fit the current
     * state and menu.
     */
    public void paint(Graphics g) {
        updateSoftKeys();

        // Everything is drawn inside the fixed 96 x 65 area, whatever the canvas's real size.
        g.setClip(0, 0, 96, 65);
        switch (super.screenState) {
        case 1:
            drawLoadingScreen(g);

            break;

        case 2:
            drawBackground(g);
            if (super.beamActive) {
                drawBeam(g);
            }
            drawUnits(g);
            drawBullets(g);
            drawTitleScreen(g);
            if (super.titleMenuOpen) {
                // MENU_ITEMS is static and shared, so entry 1 is set again on each paint for the
                // menu being shown.
                MENU_ITEMS[1] = "Play";
                // The title menu draws from index 1 with seven rows, cut to a three-row window
                // when too tall, so "Continue" does not appear there.
                drawMenuList(g, MENU_ITEMS, super.menuCursor, 1,
                             MENU_ITEMS.length - 1, 0xceffff, 0x404040, 0,
                             0xffffff, 0, 0x8080ff, -1);
                drawOptionLabels(g);
            }
            drawMessageBar(g);

            break;

        case 3:
            // Draw order puts the background, units, particles and weapon effects under shots,
            // bullets, pickups and the hero, with the HUD last.
            if (!super.pauseMenuOpen) {
                if (super.endingShown == false) {
                    drawBackground(g);
                    drawUnits(g);
                    // updateParticles also advances and expires particles, so particle timing
                    // follows frames drawn.
                    updateParticles(g);
                    if ((super.wave == 1) && (super.beamActive == true)) {
                        drawBeam(g);
                    }
                    if (super.hero.dead == false) {
                        if (super.breathActive) {
                            drawBreath(g);
                        }
                        if (super.streamActive) {
                            drawStream(g);
                        }
                        if (super.flameActive) {
                            drawFlameColumn(g);
                        }
                        if (super.lightningActive) {
                            drawLightning(g);
                        }
                    }
                    drawShots(g);
                    drawBullets(g);
                    drawPickups(g);
                    if (!super.gameOverShown) {
                        drawPlayerEffects(g);
                        if (super.finished) {
                            drawStageClearMessage(g);
                        }
                        // The start message shows only while scrollTick is below 25.
                        if (super.scrollTick < 25) {
                            drawStartMessage(g);
                        }
                    }
                    drawScore(g);
                    drawSlots(g);
                    drawSelectionBox(g);
                    drawHud(g);
                    drawEnergyBar(g);
                    drawChargeGauge(g);
                    if (super.gameOverShown) {
                        drawGameOverMessage(g);
                    }
                } else {
                    // clearScreenWhite fills black and leaves white as the current colour for the
                    // end message.
                    clearScreenWhite(g);
                    drawEndMessage(g);
                }
            } else {
                // The pause menu has eight rows, so drawMenuList shows it as a three-row window
                // around menuCursor.
                MENU_ITEMS[1] = "Restart";
                drawMenuList(g, MENU_ITEMS, super.menuCursor, 0,
                             MENU_ITEMS.length, 0xceffff, 0x404040, 0,
                             0xffffff, 0, 0x8080ff, -1);
                drawOptionLabels(g);
                drawMessageBar(g);
            }

            break;

        case 4:
            clearScreen(g);
            // drawResultScreen reveals the result lines one by one as resultStep grows.
            drawResultScreen(g, super.resultStep);
            if (super.pauseMenuOpen) {
                MENU_ITEMS[1] = "Restart";
                drawMenuList(g, MENU_ITEMS, super.menuCursor, 0,
                             MENU_ITEMS.length, 0xceffff, 0x404040, 0,
                             0xffffff, 0, 0x8080ff, -1);
                drawOptionLabels(g);
            }
            drawMessageBar(g);

            break;

        case 6:
            drawInstructions(g);
            drawMessageBar(g);

            break;

        case 7:
            drawAboutScreen(g);
            drawMessageBar(g);

            break;

        case 8:
            drawScoreScreen(g);
            drawMessageBar(g);

            break;

        case 10:
            drawReloadScreen(g);

            break;
        }
    }

    /**
     * Shown during stage reloads, state 10, while the loop resets and reloads on the game thread.
     */
    private void drawReloadScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);

        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("Loading...", 96 / 2, 65 / 2, Graphics.HCENTER
                     | Graphics.TOP);
    }

	/**
	 * Lists the top three of the five stored scores, 15 pixels apart.
	 */
	private void drawScoreScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		
		graphics.setFont(font);
		graphics.setColor(0xff0000);
		graphics.drawString("Score", 48, 3, Graphics.HCENTER | Graphics.TOP);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		
		for (int rank = 0; rank < 3; ++rank) {
			
			graphics.drawString(new StringBuffer().append(String.valueOf(rank + 1)).append(".").toString(), 3, 15 + rank * 15, 0);
			graphics.drawString(new StringBuffer().append(highScores[rank]).append(" ").append("Points").toString(), 14, 15 + rank * 15, 0);
		}
	}

	
	/**
	 * The about picture loads on its first draw; keyPressed unloads it when this screen is left.
	 */
	private void drawAboutScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(font);
		graphics.setColor(0xff0000);
		graphics.drawString("About", 48, 0, Graphics.HCENTER | Graphics.TOP);
		
		if (screenImages[0] == null) {
			loadImage((short) 0, "about");
		}
		
		graphics.drawImage(screenImages[0], 48, 31, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	
	/**
	 * The bar is 11 pixels tall starting at listBottom; labels sit in the bottom corners, anchored
	 * at y 64.
	 */
	private void drawMessageBar(Graphics graphics) {
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x091ae3);
		graphics.fillRect(0, listBottom, 96, 11);
		graphics.setColor(0x000000);
		graphics.setFont(font);
		
		if (leftLabel != null) {
			
			graphics.drawString(leftLabel, 2, 64, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if (rightLabel != null) {
			
			graphics.drawString(rightLabel, 94, 64, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void drawInstructions(Graphics graphics) {
		
		int lineOffset = pageIndex * (font.getHeight() + 1);
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(font);
		drawScrollbar(graphics, listBottom, 6);
		graphics.setColor(0xff0000);
		
		if (pageIndex == 0) {
			
			graphics.drawString("Instructions", 48, 2, Graphics.HCENTER | Graphics.TOP);
		}
		
		graphics.setColor(0xffffff);
		graphics.setFont(font);
		graphics.setClip(0, 0, 88, listBottom);
		drawTextLines(graphics, 0, listBottom, font, helpLines, 2, 15 - lineOffset, Graphics.TOP | Graphics.LEFT);
		
	}
	
	/**
	 * Draws only lines whose top lies between top and bottom but still advances y for the others,
	 * and returns the y after the last line.
	 */
	public static int drawTextLines(Graphics graphics, int top, int bottom, Font font, String[] lines, int x, int y, int anchor) {
		
		int currentY = y;
		
		for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			
			if ((top <= currentY) && (currentY < bottom)) {
				
				graphics.drawString(lines[lineIndex], x, currentY, anchor);
			}
			
			currentY += 10;
		}
		
		return currentY;
	}


	public void drawScrollbar(Graphics graphics, int height, int width) {
		
		// By precedence this is ((height * pageIndex / helpLines.length) << 3) / 9, the page share of
		// height scaled by 8/9. With height 54 and page 3 of 18: 54 * 3 / 18 = 9, 9 << 3 = 72, 72
		// / 9 = 8.
		int thumbTop = (height * pageIndex / helpLines.length << 3) / 9;
		graphics.setColor(0x000000);
		graphics.fillRect(96 - width, 0, width, height);
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(97 - width, 1, width - 2, height);
		graphics.setColor(0x499090);
		graphics.fillRect(97 - width, thumbTop + 1, width - 2, 7);
	}


	/**
	 * Dialogs are drawn over the menu in this order, so a later one covers an earlier one.
	 */
	private void drawOptionLabels(Graphics graphics) {
		
		if (playModeOpen) {
			drawMenuList(graphics, difficultyItems, playModeCursor, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (loadModeOpen) {
			drawMenuList(graphics, difficultyItems, loadModeCursor, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (stageListOpen) {
			// The row count is settings[0] + 1 or settings[3] + 1, and it must not exceed the four
			// stageItems.
			drawMenuList(graphics, stageItems, stageCursor, 0, settings[2] == 0 ? settings[0] + 1 : settings[3] + 1, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (settingsOpen) {
			// settings[1] == 1 picks the "Sound On" label. The second row is always the one
			// highlighted.
			drawMenuList(graphics, settings[1] == 1 ? soundOnItems : soundOffItems, 1, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff,  -1);
		}
	}

	
	/**
	 * Draws a list panel that ends at listBottom. When rows times the font height plus 7 would be
	 * taller than listBottom, only 3 rows show and the window follows the selected row: with 8
	 * items from index 0 and selected 5, firstIndex becomes 3 and rows 3 to 5 show.
	 */
	public void drawMenuList(Graphics graphics, String[] items, int selected, int firstIndex, int visibleRows, int frameColor, int shadowColor, int fillColor, int innerColor, int textColor, int highlightColor, int drawSelected) {
		
		int itemsHeight = visibleRows * font.getHeight() + 7;
		
		if (selected < firstIndex) {
			selected = firstIndex;
		}
		
		if (itemsHeight > listBottom) {
			
			visibleRows = 3;
			itemsHeight = 3 * font.getHeight() + 7;
			
			if (selected - firstIndex >= visibleRows) {
				firstIndex = selected - visibleRows + 1;
			}
		}
		
		drawPanel(graphics, listBottom, itemsHeight, frameColor, shadowColor, fillColor, innerColor);
		graphics.setColor(highlightColor);
		// The highlight bar lines up with the selected row inside the visible window.
		graphics.fillRect(3, listBottom - itemsHeight + 3 + font.getHeight() * (selected - firstIndex), 89, font.getHeight());
		graphics.setFont(font);
		graphics.setColor(textColor);
		int itemY = listBottom - itemsHeight + 3;
		
		for (int itemIndex = firstIndex; itemIndex < firstIndex + visibleRows; ++itemIndex) {
			
			graphics.drawString(items[itemIndex], 4, itemY, Graphics.TOP | Graphics.LEFT);
			itemY += font.getHeight();
		}
		
		if (drawSelected != -1) {
			
			graphics.setColor(frameColor);
			graphics.drawString(items[selected], 4, listBottom - itemsHeight + 3 + font.getHeight() * (selected - firstIndex), Graphics.TOP | Graphics.LEFT);
		}
		
		// The arrow hints are skipped for the stage list and depend only on the selected index
		// and, for indices 2 and 3, on whether this is the title screen.
		if (!stageListOpen) {
			
			if (selected == 3 || selected == 4 || selected == 5 || selected == 6 || (selected == 2 && screenState != 2)) {
				
				graphics.drawImage(arrowImage, 82, 44, 0);
			}
			
			if (selected == 4 || selected == 5 || selected == 6 || selected == 7 || (selected == 3 && screenState != 2)) {
				
				directGraphics.drawImage(arrowImage, 82, 26, 0, DirectGraphics.FLIP_VERTICAL);
			}
		}
	}
	
	
	/**
	 * Layers four rectangles into a framed panel with a drop shadow: the outer fill, a shadow
	 * offset by 4, a face offset by 2 and the inner area offset by 3.
	 */
	public void drawPanel(Graphics graphics, int bottom, int height, int outerColor, int shadowColor, int fillColor, int innerColor) {
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(outerColor);
		graphics.fillRect(0, bottom - height, 96, height);
		graphics.setColor(shadowColor);
		graphics.fillRect(4, bottom - height + 4, 91, height - 5);
		graphics.setColor(fillColor);
		graphics.fillRect(2, bottom - height + 2, 91, height - 5);
		graphics.setColor(innerColor);
		graphics.fillRect(3, bottom - height + 3, 89, height - 7);
	}
	

	/**
	 * Shown for the ending, state 3 with endingShown set.
	 */
	private void drawEndMessage(Graphics graphics) {
		
		graphics.setColor(0xffffff);
		graphics.setClip(1, 1, 96, 54);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString("To be Continued", 1, 22, 0);
		graphics.drawString("in Episode2...", 1, 42, 0);
	}
	
	
	private void clearScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
	}
	
	
	private void clearScreenWhite(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setColor(0xffffff);
	}

	
	/**
	 * Each case falls through to the ones below, so step n draws every line of the steps up to n:
	 * step 4 shows the kill bonus, kill rate, percent sign and "Kill rate:". Steps above 11 are
	 * treated as 11, and steps below 1 draw nothing.
	 */
	private void drawResultScreen(Graphics graphics, int step) {
		
		if (step > 11) {
			step = 11;
		}
		
		if (step >= 1) {
			
			graphics.setFont(font);
			
			switch (step) {
				
			case 1:
				break;
			case 11:
				drawNumber(graphics, 90, 45, hero.scoreValue);
			case 10:
				drawText(graphics, 1, 43, "Total:", 0xff2200);
			case 9:
				drawNumber(graphics, 90, 35, scoreBefore);
			case 8:
				drawText(graphics, 1, 33, "Point:", 0xfffc00);
			case 7:
				drawNumber(graphics, 90, 25, hpBonus);
			case 5:
			case 6:
				drawText(graphics, 1, 23, "HP point:", 0xfffc00);
			case 4:
				drawNumber(graphics, 90, 15, killBonus);
			case 3:
				drawNumber(graphics, 54, 15, killRate);
				
				if (screenImages[3] == null) {
					loadImage((short) 3, "%");
				}
				graphics.drawImage(screenImages[3], 60, 16, 0);
			case 2:
				drawText(graphics, 1, 13, "Kill rate:", 0xfffc00);
				break;
			default:
				return;
			}
			
			graphics.setFont(font);
			
			if (wave == 1) {
				
				// At results wave has already moved on, so wave - 1 names the stage just cleared:
				// after stage 2, wave is 3 and STAGE 2 is printed.
				drawText(graphics, 6, 1, new StringBuffer().append("STAGE ").append(wave + 2).toString(), 0x0000fe);
			} else {
				
				drawText(graphics, 6, 1, new StringBuffer().append("STAGE ").append(wave - 1).toString(), 0x0000fe);
			}
			
			drawText(graphics, 55, 1, "RESULT", 0x0000fe);
		}
	}
	
	
	private void drawText(Graphics graphics, int x, int y, String text, int color) {
		
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}
	
	
	/**
	 * Right-aligned digits 5 pixels wide from the strip in spriteImages[40]: digit d comes from
	 * source x (d - 1) * 5 and 0 from x 45. 105 draws 5 at x, 0 at x - 5 and 1 at x - 10; a value
	 * of 0 draws a single zero, and at most 7 digits show. drawIndex serves as the digit counter.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value) {
		
		int remaining = value;
		
		for (drawIndex = 0; drawIndex < 7; ++drawIndex) {
			
			if (remaining == 0) {
				
				if (drawIndex == 0) {
					drawClipped(graphics, x - 5 * drawIndex, y, spriteImages[40], 45, 0, 5, 7);
				}
				
				return;
			}
			
			if (remaining % 10 != 0) {
				drawClipped(graphics, x - 5 * drawIndex, y, spriteImages[40], remaining % 10 * 5 - 5, 0, 5, 7);
			} else {
				drawClipped(graphics, x - 5 * drawIndex, y, spriteImages[40], 45, 0, 5, 7);
			}
			
			remaining /= 10;
		}
	}
	
	
	
	
	
	/**
	 * directGraphics is taken here, so the first state 1 paint makes the rotate and flip helpers
	 * usable.
	 */
	private void drawLoadingScreen(Graphics graphics) {
		
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(splashImage, 48, 27, Graphics.HCENTER | Graphics.TOP);
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		
		if (loadingDone == 0) {
			
			graphics.setColor(0xff0000);
			graphics.fillRect(19, 56, unitIndex, 3);
			graphics.setColor(0x000000);
			graphics.setFont(font);
			graphics.drawString("Loading...", 18, 45, 0);
			graphics.drawRect(18, 55, 59 + 1, 3 + 1);
		}
	}
	

	
	private void drawTitleScreen(Graphics graphics) {
		
		if (screenImages[2] == null) {
			loadImage((short) 2, "title");
		}
		
		if (screenImages[1] == null) {
			loadImage((short) 1, "copyright");
		}
		
		graphics.drawImage(screenImages[2], 48, 27, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(screenImages[1], 48, listBottom - 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	

	
	private void loadLevelTiles(int step) {
		
		levelData = readLevelData();
		
		try {			
			System.gc();
			
			if (step % 3 == 1) {
				
				topStrip = (byte) ((step - 1) / 3 % 5);
				
				try {
					tileSheet1 = Image.createImage("/part1.png");
				} catch  (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						byte tile = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 12) + col];
						drawClipped(stripGraphics[topStrip], col * 9, row * 5, tileSheet1, tile % 12 * 9, tile / 12 * 5, 9, 5);	
					}
				}
				tileSheet1 = null;
			} else if (step % 3 == 2) {
				
				topStrip = (byte) ((step - 1) / 3 % 5);
				
				try {
					tileSheet2 = Image.createImage("/part2.png");
				} catch (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						byte tile = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 19) + col];
						drawClipped(stripGraphics[topStrip], col * 9, row * 5, tileSheet2, tile % 8 * 9, tile / 8 * 5, 9, 5);	
					}
				}
				tileSheet2 = null;
			} else if (step % 3 == 0) {
				
				topStrip = (byte) ((step - 1) / 3 % 5);
				
				try {
					tileSheet3 = Image.createImage("/part3.png");
				} catch  (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						byte tile = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 21) + col];
						drawClipped(stripGraphics[topStrip], col * 9, row * 5, tileSheet3, tile % 18 * 9, tile / 18 * 5, 9, 5);
					}	
				}
				tileSheet3 = null;
			}
		} catch (Exception e) {
			}
		
		System.gc();
		levelData = null;
		alive = false;
	}

	
	private byte[] readLevelData() {
		
		short[] sizes = {1112, 1200, 1210};
		byte[] data = new byte[sizes[wave - 1]];
		InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("Level").append(wave).append(".dat").toString());
		
		try {
			new DataInputStream(stream).readFully(data, 0, sizes[wave - 1]);
			stream.close();
		} catch (Exception e) {
			}
		return data;
	}
	
	
	
	private void drawBackground(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
		
		if (!hero.active) {
			lightningActive = false;
		}
		
		// The background is skipped on 8 of every 16 lightningTicks values, which makes it flash during the
		// lightning.
		if (lightningActive && (lightningTicks % 16 == 0 || lightningTicks % 16 == 1 || lightningTicks % 16 == 4 || lightningTicks % 16 == 5 || lightningTicks % 16 == 6 || lightningTicks % 16 == 7 || lightningTicks % 16 == 10 || lightningTicks % 16 == 11)) {
			
			// background left out on these frames of the boss-fight flash
		} else {
			
			drawIndex = 4;
			
			while (drawIndex >= 0) {
				
				// Five 20 px strips are stacked. Adding 5 keeps the index non-negative and puts
				// strip topStrip in the top slot. With topStrip 2, strip 2 sits at offset 0, strip 1 at 20
				// and strip 4 at 60.
				graphics.drawImage(stripImages[drawIndex], 0, 20 * ((topStrip + 5 - drawIndex) % 5) + scrollOffset - 40 + 5, 0);
				drawIndex--;
			}
		}
	}

	
	private void drawPlayerEffects(Graphics graphics) {
		
		++heroFrame;
		
		// heroFrame cycles 0 to 11: sprite 0 shows for 4 frames, sprite 1 for 2, sprite 2 for 5, then
		// sprite 1 once.
		if (heroFrame >= 12) {
			heroFrame = 0;
		}
		
		if (heroFrame < 4 && heroVisible()) {
			graphics.drawImage(spriteImages[0], hero.posX - 8, hero.posY - 8, 0);
		} else if (heroFrame < 6 && heroVisible()) {
			graphics.drawImage(spriteImages[1], hero.posX - 8, hero.posY - 8, 0);
		} else if (heroFrame < 11 && heroVisible()) {
			graphics.drawImage(spriteImages[2], hero.posX - 8, hero.posY - 8, 0);
		} else if (heroFrame <= 12 && heroVisible()) {
			graphics.drawImage(spriteImages[1], hero.posX - 8, hero.posY - 8, 0);
		}
		
		if (invincible) {
			
			if (frameCounter > 22) {
				
				invincible = false;
				frameCounter = -1;
			}
			
			++frameCounter;
		}
		
		if (powerUpGlow && hero.glowing) {
			
			// hp counts 0 to 14 while glowing, giving three sprites of 5 frames each (hp / 5 = 0,
			// 1, 2).
			if (hero.hp < 3 * 5) {
				
				graphics.drawImage(spriteImages[21 + hero.hp / 5], hero.posX - 9, hero.posY - 9, 0);
			} else {
				
				hero.glowing = false;
				powerUpGlow = false;
			}
			
			++hero.hp;
		} else if (hero.glowing) {
			
			if (hero.hp < 3 * 5) {
				
				graphics.drawImage(spriteImages[24 + hero.hp / 5], hero.posX - 9, hero.posY - 9, 0);
			} else {
				hero.glowing = false;
			}
			
			++hero.hp;
		}
		
		if (hero.dead) {
			
			++hero.timer;
			
			if (hero.timer >= 5 * 7) {
				
				hero.active = false;
				gameOverShown = true;
			}
		}
		
		if (shielded) {
			
			if (shieldTicks < 82) {
				
				graphics.drawImage(spriteImages[20], hero.posX - 10, hero.posY - 10, 0);
			} else if (shieldTicks >= 85) {
				
				if (shieldTicks < 88) {
					
					graphics.drawImage(spriteImages[20], hero.posX - 10, hero.posY - 10, 0);
				} else if (shieldTicks >= 91) {
					
					if (shieldTicks < 94) {
						
						graphics.drawImage(spriteImages[20], hero.posX - 10, hero.posY - 10, 0);
					} else if (shieldTicks >= 97) {
						
						graphics.drawImage(spriteImages[20], hero.posX - 10, hero.posY - 10, 0);
					}
				}
			}
			
			if (shieldTicks >= 100) {
				shielded = false;
			}
			
			++shieldTicks;
		}
		
		if (hero.sparking) {
			
			// sparkFrame 0 to 5 selects sprites 44 to 46, two frames each.
			graphics.drawImage(spriteImages[44 + hero.sparkFrame / 2], hero.posX + hero.sparkX - 3, hero.posY + hero.sparkY - 5, 0);
			++hero.sparkFrame;
			
			if (hero.sparkFrame > 5) {
				
				hero.sparking = false;
				hero.sparkFrame = 0;
			}
		}
	}
	
	
	private void drawBreath(Graphics graphics) {
		
		// These loops only clamp: a breathTicks above 12 becomes 12, 10 or 11, keeping its remainder
		// mod 3. breathTicks 20 gives 11, so puffs are drawn at 11, 8, 5 and 2.
		for (breathPuff = breathTicks; breathPuff > 4 * 3 && breathPuff % 3 == 0; breathPuff = 12) {}
		
		for (; breathPuff > 4 * 3 && breathPuff % 3 == 1; breathPuff = 10) {;}
		
		for (; breathPuff > 4 * 3 && breathPuff % 3 == 2; breathPuff = 11) {;}
		
		while (breathPuff >= 0) {
			
			graphics.drawImage(spriteImages[breathFrame(breathPuff)], hero.posX - breathPuff / 2 - 7 - 2, hero.posY - 15 - (breathPuff << 1), 0);
			graphics.drawImage(spriteImages[breathFrame(breathPuff)], hero.posX + breathPuff / 2 - 7 + 2, hero.posY - 15 - (breathPuff << 1), 0);
			breathPuff -= 3;
		}
		
		// The effect stops once breathTicks passes 50, and breathTicks resets to 0.
		++breathTicks;
		
		if (breathTicks > 10 * 5) {
			breathActive = false;
			breathTicks = 0;
		}
	}
	
	
	private int breathFrame(int index) {
		
		if (index <= 2) {
			return 12;
		} else if (index <= 7) {
			return 13;
		} else {
			return 14;
		}
	}

	
	private int beamFrame(int smokeIndex) {
		
		if (smokeIndex <= 3) {
			return 54;
		} else if (smokeIndex <= 8) {
			return 55;
		} else if (smokeIndex <= 13) {
			return 56;
		} else {
			return 57;
		}
	}

	
	private void drawShots(Graphics graphics) {
		
		for (drawIndex = 0; drawIndex < 16; ++drawIndex) {
			
			if (shots[drawIndex].active) {
				
				switch (shots[drawIndex].kind % 3) {
				
				case 0:
					drawFlippedFrame(3, shots[drawIndex].spreadIndex, shots[drawIndex].posX - 2, shots[drawIndex].posY - 2);
					break;	
				case 1:
					drawFlippedFrame(6, shots[drawIndex].spreadIndex, shots[drawIndex].posX - 4, shots[drawIndex].posY - 4);
					break;
				case 2:
					drawFlippedFrame(9, shots[drawIndex].spreadIndex, shots[drawIndex].posX - 7, shots[drawIndex].posY - 7);
					break;
				default:
					break;
				}
			}
		}
	}

	
	private void drawStream(Graphics graphics) {
		
		// The stream length is fireTicks * 3 px. The loop takes 4 units, or 12 px, per sprite.
		flamePiece = fireTicks;
		drawClipped(graphics, hero.posX-7, hero.posY-flamePiece * 3-7, spriteImages[15], 0, 0, 14, flamePiece * 3);
		
		if (flamePiece > 4) {
			
			flamePiece -= 4;
			
			while (flamePiece > 4) {
				
				graphics.drawImage(spriteImages[15], hero.posX - 7, hero.posY - flamePiece * 3-7, 0);
				flamePiece -= 4;
			}
			
			drawClipped(graphics, hero.posX - 7, hero.posY - flamePiece * 3-7, spriteImages[15], 0, 0, 14, flamePiece * 3);
		}
	}

	
	private void drawFlameColumn(Graphics graphics) {
		
		flamePiece = 0;
		
		while (flamePiece < 6) {
			
			graphics.drawImage(spriteImages[15], flameX - 7, flameY - flamePiece * 12 - 12 - fireTicks * 3, 0);
			++flamePiece;
		}
	}
	
	
	private void drawLightning(Graphics graphics) {
		
		// The lightning runs for 36 calls and then clears lightningActive. animFrame alternates
		// between two sprites on each call.
		if (lightningTicks >= 18 * 2) {
			lightningActive = false;
		} else {
			
			if (animFrame == 0) {
				animFrame = 1;
			} else {
				animFrame = 0;
			}
			
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY - 10 - 36);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY - 10 - 36 - 36);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY + 10);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY + 10 + 36);
			
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX - 10 - 36, hero.posY - 3, 0);
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX - 10 - 36 - 36, hero.posY - 3, 0);
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX - 10 - 36 - 36 - 36, hero.posY - 3, 0);
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX + 10, hero.posY - 3, 0);
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX + 10 + 36, hero.posY - 3, 0);
			graphics.drawImage(spriteImages[16 + animFrame], hero.posX + 10 + 36 + 36, hero.posY - 3, 0);
			
			graphics.drawImage(spriteImages[18 + animFrame], hero.posX - 8 - 28, hero.posY - 8 - 24, 0);
			graphics.drawImage(spriteImages[18 + animFrame], hero.posX - 8 - 28 - 28 + 2, hero.posY - 8 - 24 - 24 + 2, 0);
			graphics.drawImage(spriteImages[18 + animFrame], hero.posX - 8 - 28 - 28 - 28 + 2, hero.posY - 8 - 24 - 24 - 24 + 2, 0);
			drawRotatedRight(18 + animFrame, hero.posX + 8, hero.posY - 8 - 28);
			drawRotatedRight(18 + animFrame, hero.posX + 8 + 24 - 2, hero.posY - 8 - 28 - 28 + 2);
			drawRotatedLeft(18 + animFrame, hero.posX - 8 - 24, hero.posY + 8);
			drawRotatedLeft(18 + animFrame, hero.posX - 8 - 24 - 24 + 2, hero.posY + 8 + 28 - 2);
			graphics.drawImage(spriteImages[18 + animFrame], hero.posX + 8, hero.posY + 8, 0);
			graphics.drawImage(spriteImages[18 + animFrame], hero.posX + 8 + 28 - 2, hero.posY + 8 + 24 - 2, 0);
			
			++lightningTicks;
		}
	}
	
	
	private void drawRotatedRight(int frame, int x, int y) {
		
		directGraphics.drawImage(spriteImages[frame], x, y, 0, DirectGraphics.ROTATE_90);
	}

	
	private void drawRotatedLeft(int frame, int x, int y) {
		
		directGraphics.drawImage(spriteImages[frame], x, y, 0, DirectGraphics.ROTATE_270);
	}

    /**
     * Draws the three-frame hit effect for units[drawIndex]. Timer 0..4 picks image 27, 4..8 picks
     * 28, and 8..12 picks 29. The bounds are inclusive. Outside 0..12 nothing is drawn. The -4
     * shift and the offsets move the image relative to the unit position.
     */
    private void drawHitEffect(Graphics graphics, int offsetX, int offsetY) {
        if(0 <= units[drawIndex].timer && units[drawIndex].timer <= 4) {
            graphics.drawImage(spriteImages[27], units[drawIndex].posX - 4 + offsetX, units[drawIndex].posY - 4 + offsetY, 0);
        }

        if(4 <= units[drawIndex].timer && units[drawIndex].timer <= 8) {
            graphics.drawImage(spriteImages[28], units[drawIndex].posX - 4 + offsetX, units[drawIndex].posY - 4 + offsetY, 0);
        }

        if(8 <= units[drawIndex].timer && units[drawIndex].timer <= 12) {
            graphics.drawImage(spriteImages[29], units[drawIndex].posX - 4 + offsetX, units[drawIndex].posY - 4 + offsetY, 0);
        }

    }



    /**
     * Places a particle relative to units[drawIndex], the unit currently being drawn, so it only
     * gives the right position while a drawUnits loop holds drawIndex on that unit. It takes
     * the first inactive of the 15 slots. When all 15 are busy, the particle is silently dropped.
     */
    private void spawnAtUnit(int offsetX, int offsetY, int delay, int type) {
        for(int slot = 0; slot < 15; ++slot) {
            if(!sprites[slot].active) {
                sprites[slot].posX = units[drawIndex].posX + offsetX;
                sprites[slot].posY = units[drawIndex].posY + offsetY;
                sprites[slot].active = true;
                sprites[slot].timer = 0 - delay;
                sprites[slot].type = type;
                break;
            }
        }
    }

    /**
     * Same slot search as spawnAtUnit, but placed relative to hero instead of the current unit.
     */
    private void spawnAtHero(int offsetX, int offsetY, int delay, int type) {
        for(int slot = 0; slot < 15; ++slot) {
            if(!sprites[slot].active) {
                sprites[slot].posX = hero.posX + offsetX;
                sprites[slot].posY = hero.posY + offsetY;
                sprites[slot].active = true;
                sprites[slot].timer = 0 - delay;
                sprites[slot].type = type;
                break;
            }
        }
    }

    private void updateParticles(Graphics graphics) {
        // drawIndex is a field, not a local, and this loop leaves it at 15. Helpers such as
        // drawHitEffect, spawnAtUnit and drawBulletFrame read it as "the current index", so
        // calling this from inside another drawIndex loop would move that loop's cursor.
        for(drawIndex = 0; drawIndex < 15; ++drawIndex) {
            if(sprites[drawIndex].active) {

                // While scrolled is set, particles with type below 3 sink 1 pixel per call, even
                // while still waiting on their delay.
                if(scrolled && sprites[drawIndex].type < 3) {
                    ++sprites[drawIndex].posY;
                }

                if(sprites[drawIndex].timer < 0) {
                    ++sprites[drawIndex].timer;
                } else {
                    if(0 <= sprites[drawIndex].timer && sprites[drawIndex].timer <= 4) {
                        graphics.drawImage(spriteImages[27], sprites[drawIndex].posX - 4, sprites[drawIndex].posY - 4, 0);
                    }

                    if(4 <= sprites[drawIndex].timer && sprites[drawIndex].timer <= 8) {
                        graphics.drawImage(spriteImages[28], sprites[drawIndex].posX - 4, sprites[drawIndex].posY - 4, 0);
                    }

                    if(8 <= sprites[drawIndex].timer && sprites[drawIndex].timer <= 12) {
                        graphics.drawImage(spriteImages[29], sprites[drawIndex].posX - 4, sprites[drawIndex].posY - 4, 0);
                    }

                    ++sprites[drawIndex].timer;
                    if(sprites[drawIndex].timer > 12) {
                        sprites[drawIndex].active = false;
                    }
                }
            }
        }

    }

    /**
     * Draws the image at x and a horizontally mirrored copy at x + width. For example, width 6 at
     * posX - 6 puts the halves at posX - 6 and posX, meeting at the unit's x.
     */
    private void drawMirroredPair(int imageIndex, int x, int y, int width) {
        directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, 0);
        directGraphics.drawImage(spriteImages[imageIndex], x + width, y, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawRotated90(int imageIndex, int x, int y) {
        directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, DirectGraphics.ROTATE_90);
    }

    private void drawRotatedFrame(int imageIndex, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, DirectGraphics.ROTATE_270);
                break;
            case 3:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, DirectGraphics.ROTATE_270);
                break;
            case 4:
                directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, DirectGraphics.ROTATE_180);
                break;
            case 5:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, DirectGraphics.ROTATE_180);
                break;
            case 6:
                directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, DirectGraphics.ROTATE_90);
                break;
            case 7:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, DirectGraphics.ROTATE_90);
        }

    }

    /**
     * Twelve frames from three images drawn around bullets[drawIndex]. Frames 0-2 are unrotated,
     * 3-5 use 270, 6-8 use 180 and 9-11 use 90. halfSize is subtracted from both coordinates so
     * the image centres on the bullet. Frames outside 0..11 draw nothing.
     */
    private void drawBulletFrame(int imageIndex, int halfSize, int frame) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(spriteImages[imageIndex], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(spriteImages[imageIndex + 1], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(spriteImages[imageIndex + 2], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, 0);
                break;
            case 3:
                directGraphics.drawImage(spriteImages[imageIndex], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_270);
                break;
            case 4:
                directGraphics.drawImage(spriteImages[imageIndex + 1], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_270);
                break;
            case 5:
                directGraphics.drawImage(spriteImages[imageIndex + 2], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_270);
                break;
            case 6:
                directGraphics.drawImage(spriteImages[imageIndex], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_180);
                break;
            case 7:
                directGraphics.drawImage(spriteImages[imageIndex + 1], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_180);
                break;
            case 8:
                directGraphics.drawImage(spriteImages[imageIndex + 2], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_180);
                break;
            case 9:
                directGraphics.drawImage(spriteImages[imageIndex], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_90);
                break;
            case 10:
                directGraphics.drawImage(spriteImages[imageIndex + 1], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_90);
                break;
            case 11:
                directGraphics.drawImage(spriteImages[imageIndex + 2], bullets[drawIndex].posX - halfSize, bullets[drawIndex].posY - halfSize, 0, DirectGraphics.ROTATE_90);
        }

    }

    private void drawFlippedFrame(int imageIndex, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(spriteImages[imageIndex], x, y, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 3:
                directGraphics.drawImage(spriteImages[imageIndex + 2], x, y, 0, 0);
                break;
            case 4:
                directGraphics.drawImage(spriteImages[imageIndex + 2], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        }

    }

    private void drawDirectionalFrame(int imageIndex, int halfSize, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(spriteImages[imageIndex], x - halfSize, y - halfSize, 0, 0);
                break;
            case 1:
            case 9:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x - halfSize, y - halfSize, 0, 0);
                break;
            case 2:
            case 3:
            case 7:
            case 8:
                directGraphics.drawImage(spriteImages[imageIndex + 2], x - halfSize, y - halfSize, 0, 0);
                break;
            case 4:
            case 6:
                directGraphics.drawImage(spriteImages[imageIndex + 1], x - halfSize, y - halfSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 5:
                directGraphics.drawImage(spriteImages[imageIndex], x - halfSize, y - halfSize, 0, DirectGraphics.FLIP_HORIZONTAL);
        }

    }

    private void drawUnits(Graphics graphics) {

        // Ground units first, air units afterwards so they are drawn on top
        for(drawIndex = 0; drawIndex < 24; ++drawIndex) {
            if(units[drawIndex].active && !isAirUnit(units[drawIndex].type)) {
                switch(units[drawIndex].type) {
                    case 0:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(units[drawIndex].attacking ? spriteImages[58] : spriteImages[59], units[drawIndex].posX - 4, units[drawIndex].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 1:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[60 + units[drawIndex].hp / 4 % 2], units[drawIndex].posX - 7, units[drawIndex].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 2:
                    case 7:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[62 + units[drawIndex].hp / 4 % 2], units[drawIndex].posX - 8, units[drawIndex].posY - 8, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 5:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[68 + units[drawIndex].hp / 4 % 2], units[drawIndex].posX - 8, units[drawIndex].posY - 8, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {

                                spawnAtUnit(-11, 5, 2, 1);
                                spawnAtUnit(11, 1, 3, 2);
                                spawnAtUnit(0, -11, 7, 1);
                                spawnAtUnit(-6, 4, 8, 2);
                                spawnAtUnit(3, 4, 11, 1);
                            }
                            units[drawIndex].timer++;
                            hasBoss = false;
                        }
                        break;
                    case 10:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[58], units[drawIndex].posX - 3, units[drawIndex].posY - 9, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(0, -8, 1, 1);
                                spawnAtUnit(0, 8, 3, 1);
                                spawnAtUnit(0, 1, 8, 1);
                            }
                            units[drawIndex].timer++;
                        }
                        break;
                    case 11:
                        if (!units[drawIndex].dead) {
                            drawMirroredPair(59, units[drawIndex].posX - 6, units[drawIndex].posY - 18, 6);
                            graphics.drawImage(spriteImages[73], units[drawIndex].posX - 3, units[drawIndex].posY - 3 + 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(0, 12, 1, 2);
                                spawnAtUnit(0, -13, 2, 2);
                                spawnAtUnit(1, 4, 7, 1);
                                spawnAtUnit(-1, -2, 9, 1);
                            }
                            units[drawIndex].timer++;
                        }
                        break;
                    case 12:
                        if (!units[drawIndex].dead) {
                            drawMirroredPair(60, units[drawIndex].posX - 6, units[drawIndex].posY - 18, 6);
                            // frame selects the parts drawn on top of the mirrored pair. 0 draws
                            // two copies of 65. 1 draws one 65 and one 64. 2 draws one 64 raised
                            // by 10. Other values draw only the pair.
                            if(units[drawIndex].frame == 0) {
                                graphics.drawImage(spriteImages[65], units[drawIndex].posX - 4, units[drawIndex].posY - 4 - 10, 0);
                                graphics.drawImage(spriteImages[65], units[drawIndex].posX - 4, units[drawIndex].posY - 4, 0);
                            } else if(units[drawIndex].frame == 1) {
                                graphics.drawImage(spriteImages[65], units[drawIndex].posX - 4, units[drawIndex].posY - 4 - 10, 0);
                                graphics.drawImage(spriteImages[64], units[drawIndex].posX - 6, units[drawIndex].posY - 6, 0);
                            } else if(units[drawIndex].frame == 2) {
                                graphics.drawImage(spriteImages[64], units[drawIndex].posX - 6, units[drawIndex].posY - 6 - 10, 0);
                            }
                        } else {
                            drawHitEffect(graphics, 0, 10);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(3, 8, 1, 1);
                                spawnAtUnit(-3, -6, 2, 1);
                                spawnAtUnit(0, 22, 5, 2);
                                spawnAtUnit(0, -23, 5, 2);
                                spawnAtUnit(2, -9, 8, 1);
                                spawnAtUnit(-4, 0, 10, 2);
                                spawnAtUnit(1, 3, 12, 1);
                            }
                            units[drawIndex].timer++;
                        }
                        break;
                    case 15:
                        if(!units[drawIndex].dead) {
                            drawMirroredPair(66, units[drawIndex].posX - 6, units[drawIndex].posY - 28, 6);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(3, 38, 1, 2);
                                spawnAtUnit(-3, -36, 1, 2);
                                spawnAtUnit(1, 2, 3, 1);
                                spawnAtUnit(0, 12, 5, 2);
                                spawnAtUnit(0, -13, 5, 2);
                                spawnAtUnit(2, -5, 8, 1);
                                spawnAtUnit(-4, 4, 10, 1);
                                spawnAtUnit(-1, -31, 14, 2);
                                spawnAtUnit(2, 30, 15, 2);
                                spawnAtUnit(-2, -14, 17, 1);
                                spawnAtUnit(1, 17, 18, 1);
                            }
                            units[drawIndex].timer++;
                            hasBoss = false;
                        }
                        break;
                    case 16:
                        if(!units[drawIndex].dead) {
                            setUnitFacing(hero.posX - units[drawIndex].posX, hero.posY - units[drawIndex].posY);
                            // heading is used as the frame for drawRotatedFrame, so it must stay in
                            // 0..7 or the body is not drawn.
                            drawRotatedFrame(68, units[drawIndex].heading, units[drawIndex].posX - 6, units[drawIndex].posY - 6);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 17:
                        if(!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[wave == 2 ? 73 : 52], units[drawIndex].posX - 3, wave == 2 ? units[drawIndex].posY - 3 : units[drawIndex].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 18:
                        if(!units[drawIndex].dead) {
                            drawMirroredPair(67, units[drawIndex].posX - 8, units[drawIndex].posY - 12 - 26, 8);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(8, 58, 1, 1);
                                spawnAtUnit(-3, -16, 1, 2);
                                spawnAtUnit(7, 112, 3, 2);
                                spawnAtUnit(-1, 70, 4, 1);
                                spawnAtUnit(0, 51, 5, 2);
                                spawnAtUnit(9, -1, 5, 2);
                                spawnAtUnit(2, 80, 8, 1);
                                spawnAtUnit(-2, 41, 9, 2);
                                spawnAtUnit(2, 63, 9, 2);
                                spawnAtUnit(-4, 100, 10, 1);
                                spawnAtUnit(0, 30, 12, 2);
                                spawnAtUnit(-9, 70, 14, 1);
                            }
                            hasFinalBoss = false;
                            units[drawIndex].timer++;
                        }
                        break;
                    case 19:
                        if(!units[drawIndex].dead) {
                            drawDirectionalFrame(70, 6, units[drawIndex].energy, units[drawIndex].posX, units[drawIndex].posY);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 20:
                        if(!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[52], units[drawIndex].posX - 5, units[drawIndex].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 21:
                    case 22:
                        if(!units[drawIndex].dead) {
                            setUnitFacing(hero.posX - units[drawIndex].posX, hero.posY - units[drawIndex].posY);
                            graphics.drawImage(spriteImages[61], units[drawIndex].posX - 7, units[drawIndex].posY - 7, 0);
                            // Index 74 + 1 = 75 is the last entry of spriteImages, so this base index
                            // leaves no room for a larger one.
                            drawRotatedFrame(74, units[drawIndex].heading, units[drawIndex].posX - 7, units[drawIndex].posY - 7);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 27:
                        if(!units[drawIndex].dead) {
                            drawMirroredPair(69, units[drawIndex].posX - 18, units[drawIndex].posY - 13, 18);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(14, 28, 1, 1);
                                spawnAtUnit(-23, -16, 1, 2);
                                spawnAtUnit(7, -12, 3, 2);
                                spawnAtUnit(-1, 20, 4, 1);
                                spawnAtUnit(20, 0, 5, 2);
                                spawnAtUnit(9, -13, 5, 2);
                                spawnAtUnit(-22, 8, 8, 1);
                                spawnAtUnit(-12, -24, 9, 2);
                                spawnAtUnit(2, 5, 9, 2);
                                spawnAtUnit(-4, 11, 10, 1);
                                spawnAtUnit(0, 30, 12, 2);
                                spawnAtUnit(-9, -17, 14, 1);
                            }
                            units[drawIndex].timer++;
                            hasFinalBoss = false;
                        }
                        break;
                    case 28:
                        if(!units[drawIndex].dead) {
                            setUnitFacing(hero.posX - units[drawIndex].posX, hero.posY - units[drawIndex].posY);
                            drawRotatedFrame(70, units[drawIndex].heading, units[drawIndex].posX - 12, units[drawIndex].posY - 12);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                }

                // Overlay animation: sparkFrame 0..5 maps through / 2 to images 41, 41, 42, 42, 43,
                // 43. After the sixth frame the overlay ends and sparking, variant and sparkFrame
                // are reset. sparkX and sparkY shift the overlay from the unit position.
                if (units[drawIndex].sparking) {
                    graphics.drawImage(spriteImages[41 + units[drawIndex].sparkFrame / 2], units[drawIndex].posX + units[drawIndex].sparkX - 4, units[drawIndex].posY + units[drawIndex].sparkY - 8, 0);
                    units[drawIndex].sparkFrame++;
                    if(units[drawIndex].sparkFrame > 5) {
                        units[drawIndex].sparking = false;
                        units[drawIndex].variant = 0;
                        units[drawIndex].sparkFrame = 0;
                    }

                }
            }
        }

        for(drawIndex = 0; drawIndex < 24; ++drawIndex) {
            if(units[drawIndex].active && isAirUnit(units[drawIndex].type)) {
                switch(units[drawIndex].type) {
                    case 3:
                    case 8:
                        if (!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[64 + units[drawIndex].hp / 4 % 2], units[drawIndex].posX - 9, units[drawIndex].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 4:
                        if(!units[drawIndex].dead) {
                            if (units[drawIndex].hp < 7) {
                                graphics.drawImage(spriteImages[66], units[drawIndex].posX - 8, units[drawIndex].posY - 5, 0);
                            } else {
                                graphics.drawImage(spriteImages[67], units[drawIndex].posX - 8, units[drawIndex].posY - 5, 0);

                            }
                            if(units[drawIndex].attacking) {
                                if (units[drawIndex].hp % 4 < 2) {
                                    graphics.drawImage(spriteImages[53], units[drawIndex].posX + 5 - 3, units[drawIndex].posY - 3, 0);
                                    graphics.drawImage(spriteImages[53], units[drawIndex].posX - 5 - 3, units[drawIndex].posY - 3, 0);
                                } else {
                                    drawRotated90(53, units[drawIndex].posX + 5 - 3, units[drawIndex].posY - 3);
                                    drawRotated90(53, units[drawIndex].posX - 5 - 3, units[drawIndex].posY - 3);
                                }
                            }
                        } else {
                            ++units[drawIndex].timer;
                            drawHitEffect(graphics, 0, 0);
                        }
                        break;
                    case 6:
                        if(!units[drawIndex].dead) {
                            units[drawIndex].hp = (units[drawIndex].hp + 1) % 12;
                            drawMirroredPair(70 + units[drawIndex].hp / 8 % 2, units[drawIndex].posX - 18, units[drawIndex].posY - 9, 18);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(-11, 3, 1, 1);
                                spawnAtUnit(11, -1, 2, 2);
                                spawnAtUnit(0, 7, 7, 1);
                                spawnAtUnit(-6, -4, 8, 2);
                                spawnAtUnit(3, -4, 11, 1);
                            }
                            units[drawIndex].timer++;
                            hasFinalBoss = false;
                        }
                        break;
                    case 13:
                    case 14:
                    case 25:
                        if(!units[drawIndex].dead) {
                            graphics.drawImage(spriteImages[61], units[drawIndex].posX - 9, units[drawIndex].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 23:
                    case 51:
                        if(!units[drawIndex].dead) {
                            // frame is added to the image index, so it must keep 62 + frame inside
                            // spriteImages.
                            graphics.drawImage(spriteImages[62 + units[drawIndex].frame], units[drawIndex].posX - 8, units[drawIndex].posY - 6, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 24:
                        if(!units[drawIndex].dead) {
                            drawRotatedFrame(65, units[drawIndex].frame, units[drawIndex].posX - 8, units[drawIndex].posY - 8);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[drawIndex].timer++;
                        }
                        break;
                    case 26:
                        if(!units[drawIndex].dead) {
                            drawMirroredPair(67, units[drawIndex].posX - 16, units[drawIndex].posY - 12, 16);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[drawIndex].timer == 0) {
                                spawnAtUnit(8, 58, 1, 1);
                                spawnAtUnit(-3, -16, 1, 2);
                                spawnAtUnit(27, 12, 3, 2);
                                spawnAtUnit(-21, 15, 4, 1);
                                spawnAtUnit(0, 23, 5, 2);
                                spawnAtUnit(5, -15, 5, 2);
                                spawnAtUnit(2, 0, 8, 1);
                                spawnAtUnit(-2, 41, 9, 2);
                                spawnAtUnit(14, 15, 9, 2);
                                spawnAtUnit(-14, 12, 10, 1);
                                spawnAtUnit(1, 7, 12, 2);
                                spawnAtUnit(-9, 18, 14, 1);
                                spawnAtUnit(9, 18, 15, 1);
                            }
                            units[drawIndex].timer++;
                            hasBoss = false;
                        }
                }

                if (units[drawIndex].sparking) {
                    // For type 46 with non-zero frame the overlay is not drawn, but sparkFrame still
                    // advances, so the overlay ends on the same schedule.
                    if(units[drawIndex].type != 46 || units[drawIndex].frame == 0) {
                        graphics.drawImage(spriteImages[41 + units[drawIndex].sparkFrame / 2], units[drawIndex].posX + units[drawIndex].sparkX - 4, units[drawIndex].posY + units[drawIndex].sparkY - 10, 0);
                    }
                    units[drawIndex].sparkFrame++;
                    if(units[drawIndex].sparkFrame > 5) {
                        units[drawIndex].sparking = false;
                        units[drawIndex].variant = 0;
                        units[drawIndex].sparkFrame = 0;
                    }
                }
            }
        }

    }

    // Picks one of eight facing directions for the current unit from the vector (dx, dy).
    private void setUnitFacing(int dx, int dy)
    {
        if(dx < 0)
        {
            signX = -1;
            dx = 0 - dx;
        } else
        {
            signX = 1;
        }
        if(dy < 0)
        {
            signY = -1;
            dy = 0 - dy;
        } else
        {
            signY = 1;
        }
        // Compares slopes without division: 2dy >= 5dx means dy/dx >= 2.5 (steep, direction 0) and 5dy
        // >= 2dx means dy/dx >= 0.4 (diagonal, 7); anything flatter is 6. With dx = dy = 0 the first
        // test holds, giving 0.
        if((dy << 1) >= dx * 5)
        {
            // The result goes to units[drawIndex], so drawIndex must already index the unit being
            // turned.
            units[drawIndex].heading = 0;
        } else
        if(dy * 5 >= (dx << 1))
        {
            units[drawIndex].heading = 7;
        } else
        {
            units[drawIndex].heading = 6;
        }
        if(signX == -1)
        {
            units[drawIndex].heading = (8 - units[drawIndex].heading) % 8;
        }
        if(signY == -1)
        {
            units[drawIndex].heading = (4 + (8 - units[drawIndex].heading)) % 8;
        }
    }

    private void drawBullets(Graphics g)
    {
        // drawIndex is a shared field used here as the loop index, so other methods that use it
        // will overwrite it.
        for(drawIndex = 0; drawIndex < 16; drawIndex++)
        {
            if(!bullets[drawIndex].active)
            {
                continue;
            }
            switch(bullets[drawIndex].kind)
            {
            case 0:
                g.drawImage(spriteImages[47], bullets[drawIndex].posX - 3, bullets[drawIndex].posY - 3, 0);
                break;

            case 1:
                g.drawImage(spriteImages[72], bullets[drawIndex].posX - 3, bullets[drawIndex].posY - 5, 0);
                break;

            case 2:
                g.drawImage(spriteImages[48], bullets[drawIndex].posX - 2, bullets[drawIndex].posY - 2, 0);
                break;

            case 3:
                // hp counts frames here: two frames plain, then two through drawRotated90.
                if(bullets[drawIndex].hp % 4 < 2)
                {
                    g.drawImage(spriteImages[53], bullets[drawIndex].posX - 3, bullets[drawIndex].posY - 3, 0);
                } else
                {
                    drawRotated90(53, bullets[drawIndex].posX - 3, bullets[drawIndex].posY - 3);
                }
                bullets[drawIndex].hp++;
                break;

            case 4:
            case 10:
                if(!bullets[drawIndex].dead)
                {
                    drawBulletFrame(49, 5, bullets[drawIndex].heading);
                } else
                {
                    bullets[drawIndex].timer++;
                    if(0 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 4)
                    {
                        g.drawImage(spriteImages[27], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(4 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 8)
                    {
                        g.drawImage(spriteImages[28], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(8 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 12)
                    {
                        g.drawImage(spriteImages[29], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(bullets[drawIndex].timer >= 12)
                    {
                        bullets[drawIndex].active = false;
                    }
                }
                break;

            case 5:
                if(!bullets[drawIndex].dead)
                {
                    if(bullets[drawIndex].heading < 9)
                    {
                        drawRotatedFrame(62, bullets[drawIndex].heading, bullets[drawIndex].posX - 8, bullets[drawIndex].posY - 8);
                    } else
                    {
                        g.drawImage(spriteImages[bullets[drawIndex].heading == 9 ? 64 : 65], bullets[drawIndex].posX - 6, bullets[drawIndex].posY - 7, 0);
                    }
                } else
                {
                    bullets[drawIndex].timer++;
                    if(0 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 4)
                    {
                        g.drawImage(spriteImages[27], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(4 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 8)
                    {
                        g.drawImage(spriteImages[28], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(8 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 12)
                    {
                        g.drawImage(spriteImages[29], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(bullets[drawIndex].timer >= 12)
                    {
                        bullets[drawIndex].active = false;
                    }
                }
                break;

            case 6:
                // Frame 1 shows only on even hp. Any frame not listed draws nothing.
                if(bullets[drawIndex].frame == 0 || bullets[drawIndex].frame == 1 && bullets[drawIndex].hp % 2 == 0)
                {
                    g.drawImage(spriteImages[54], bullets[drawIndex].posX - 5, bullets[drawIndex].posY - 5, 0);
                } else
                if(bullets[drawIndex].frame == 2)
                {
                    g.drawImage(spriteImages[55], bullets[drawIndex].posX - 5, bullets[drawIndex].posY - 5, 0);
                } else
                if(bullets[drawIndex].frame == 3 || bullets[drawIndex].frame == 6)
                {
                    g.drawImage(spriteImages[56], bullets[drawIndex].posX - 5, bullets[drawIndex].posY - 5, 0);
                } else
                if(bullets[drawIndex].frame == 4)
                {
                    g.drawImage(spriteImages[58], bullets[drawIndex].posX - 7, bullets[drawIndex].posY - 7, 0);
                } else
                if(bullets[drawIndex].frame == 5)
                {
                    g.drawImage(spriteImages[59], bullets[drawIndex].posX - 7, bullets[drawIndex].posY - 7, 0);
                } else
                if(bullets[drawIndex].frame == 7)
                {
                    g.drawImage(spriteImages[57], bullets[drawIndex].posX - 5, bullets[drawIndex].posY - 5, 0);
                }
                break;

            case 7:
                if(!bullets[drawIndex].dead)
                {
                    drawRotatedFrame(65, bullets[drawIndex].heading, bullets[drawIndex].posX - 16, bullets[drawIndex].posY - 16);
                } else
                {
                    bullets[drawIndex].timer++;
                    if(0 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 4)
                    {
                        g.drawImage(spriteImages[27], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(4 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 8)
                    {
                        g.drawImage(spriteImages[28], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(8 <= bullets[drawIndex].timer && bullets[drawIndex].timer <= 12)
                    {
                        g.drawImage(spriteImages[29], bullets[drawIndex].posX - 4, bullets[drawIndex].posY - 4, 0);
                    }
                    if(bullets[drawIndex].timer >= 12)
                    {
                        bullets[drawIndex].active = false;
                    }
                }
                break;
            }
        }

    }

    private void drawBeam(Graphics g)
    {
        // These loops run at most once each and act as if statements. Above 18, the count is
        // lowered to 15, 16 or 17 while keeping beamTicks % 3. Example: 22 gives 16, drawing puffs at
        // 16, 13, 10, 7, 4 and 1.
        for(beamPuff = beamTicks; beamPuff > 18 && beamPuff % 3 == 0;)
        {
            beamPuff = 15;
        }

        for(; beamPuff > 18 && beamPuff % 3 == 1;)
        {
            beamPuff = 16;
        }

        for(; beamPuff > 18 && beamPuff % 3 == 2;)
        {
            beamPuff = 17;
        }

        // Each puff is 2 pixels lower per unit of beamPuff. The loop leaves beamPuff below zero,
        // and a negative beamTicks draws nothing.
        for(; beamPuff >= 0; beamPuff -= 3)
        {
            g.drawImage(spriteImages[beamFrame(beamPuff)], units[bossIndex].posX - 5, units[bossIndex].posY + (beamPuff << 1) - 5, 0);
        }

    }

    private void drawPickups(Graphics g)
    {
        for(drawIndex = 0; drawIndex < 5; drawIndex++)
        {
            if(pickups[drawIndex].active)
            {
                // item starts at 1 for the first image. The sprite is offset by halfWidth - 2
                // from the tower's position.
                g.drawImage(spriteImages[30 + pickups[drawIndex].item - 1], pickups[drawIndex].posX - pickups[drawIndex].halfWidth + 2, pickups[drawIndex].posY - pickups[drawIndex].halfWidth + 2, 0);
            }
        }

    }

    private void drawScore(Graphics g)
    {
        if(hero.scoreValue > 9999999)
        {
            hero.scoreValue = 9999999;
        }
        drawIndex = 0;
        for(int i = hero.scoreValue; i != 0;)
        {
            if(i % 10 != 0)
            {
                drawClipped(g, 90 - 5 * drawIndex, 1, spriteImages[40], (i % 10) * 5 - 5, 0, 5, 7);
            } else
            {
                drawClipped(g, 90 - 5 * drawIndex, 1, spriteImages[40], 45, 0, 5, 7);
            }
            i /= 10;
            drawIndex++;
            if(drawIndex >= 7)
            {
                break;
            }
        }

        if(hero.scoreValue == 0 && drawIndex == 0)
        {
            drawClipped(g, 90 - 5 * drawIndex, 1, spriteImages[40], 45, 0, 5, 7);
        }
    }

    private void drawSelectionBox(Graphics g)
    {
        if(itemCount != 0)
        {
            g.setColor(0xffffff);
            // Uses the same x formula as drawSlots, so itemCursor is taken as the selected slot. The
            // box sits one pixel left of and above the icon.
            g.drawRect(96 - 10 * (itemCursor + 1) - 1, 55, 10, 9);
        }
    }

    private void drawSlots(Graphics g)
    {
        for(iconIndex = 0; iconIndex < 5; iconIndex++)
        {
            if(itemSlots[iconIndex] != 0)
            {
                g.drawImage(spriteImages[32 + itemSlots[iconIndex] - 3], 96 - 10 * (iconIndex + 1), 56, 0);
            }
        }

    }

    private void drawHud(Graphics g)
    {
        g.drawImage(spriteImages[36], 0, 58, 0);
        g.drawImage(spriteImages[35], 0, 0, 0);
        if((hasBoss || hasFinalBoss) && !gameOverShown)
        {
            g.drawImage(spriteImages[39], 0, 7, 0);
            drawBossGauge(g);
        }
    }

    private void drawBossGauge(Graphics g)
    {
        switch(wave)
        {
        case 1:
            if(hasBoss)
            {
                gaugeWidth = (units[bossIndex].speed << 1) / 3;
            } else
            {
                gaugeWidth = units[bossIndex].speed / 2;
            }
            break;

        case 2:
            gaugeWidth = (units[bossIndex].speed << 1) / 5;
            break;

        case 3:
            if(hasBoss)
            {
                gaugeWidth = (units[bossIndex].speed << 1) / 5;
            } else
            {
                gaugeWidth = units[bossIndex].speed / 5;
            }
            break;
        }
        if(settings[2] != 0)
        {
            gaugeWidth <<= 1;
            gaugeWidth /= 3;
        }
        gaugeBlinkTick = (gaugeBlinkTick + 1) % 8;
        if(gaugeWidth <= 20 && gaugeBlinkTick >= 5)
        {
            g.setColor(0xff6e70);
            g.fillRect(23 + gaugeWidth, 10, 68 - gaugeWidth, 1);
        } else
        {
            g.setColor(0x535970);
            g.fillRect(23 + gaugeWidth, 10, 68 - gaugeWidth, 1);
        }
        g.setColor(0xfff000);
        g.fillRect(23, 10, gaugeWidth, 2);
        g.setColor(0x8080ff);
        g.drawRect(22, 9, 69, 2);
    }

    private void drawEnergyBar(Graphics g)
    {
        if(hero.speed > 19)
        {
            hero.speed = 19;
        }
        if(hero.speed < 0)
        {
            hero.speed = 0;
        }
        energyBlinkTick = (energyBlinkTick + 1) % 8;
        if(hero.speed <= 4 && energyBlinkTick >= 5 && hero.active)
        {
            g.setColor(0xff6034);
            g.fillRect(20 + (hero.speed << 1), 3, 38 - (hero.speed << 1), 1);
        } else
        {
            g.setColor(0x804834);
            g.fillRect(20 + (hero.speed << 1), 3, 38 - (hero.speed << 1), 1);
        }
        g.setColor(0x06ff00);
        g.fillRect(20, 3, hero.speed << 1, 1);
        g.setColor(0xff8080);
        g.drawRect(19, 2, 39, 2);
    }

    private void drawChargeGauge(Graphics g)
    {
        if(!chargeFull)
        {
            for(int i = 0; i < 13; i++)
            {
                // chargeLevel is the number of filled cells out of 13. Source x 18 is the empty cell.
                if(i < chargeLevel)
                {
                    drawClipped(g, 20 + (i << 1), 60, spriteImages[37], 0, 0, 2, 4);
                } else
                {
                    drawClipped(g, 20 + (i << 1), 60, spriteImages[37], 18, 0, 2, 4);
                }
            }

        } else
        {
            // chargeBlinkTick counts frames, switching images every 4 frames.
            chargeBlinkTick = (chargeBlinkTick + 1) % 8;
            if(chargeBlinkTick < 4)
            {
                for(int j = 0; j < 13; j++)
                {
                    drawClipped(g, 20 + (j << 1), 60, spriteImages[38], 0, 0, 2, 4);
                }

            } else
            {
                for(int k = 0; k < 13; k++)
                {
                    drawClipped(g, 20 + (k << 1), 60, spriteImages[37], 0, 0, 2, 4);
                }

            }
        }
    }

    private void drawOutlinedText(Graphics g, String text, int color, int outlineColor)
    {
        g.setFont(font);
        g.setColor(outlineColor);
        // Drawing the string one pixel off in four directions in outlineColor, then on top in color,
        // gives an outline. It is centred on x = 48.
        g.drawString(text, 47, 32, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, 49, 32, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, 48, 33, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, 48, 31, Graphics.HCENTER | Graphics.TOP);
        g.setColor(color);
        g.drawString(text, 48, 32, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawStartMessage(Graphics g)
    {
        drawOutlinedText(g, "GAME START", 0xfcfcfc, 0xfe);
    }

    private void drawGameOverMessage(Graphics g)
    {
        drawOutlinedText(g, "GAME OVER", 0xff2000, 0x793311);
        drawMessageBar(g);
    }

    private void drawStageClearMessage(Graphics g)
    {
        drawOutlinedText(g, "STAGE CLEAR", 0xfcfcfc, 0xfe);
    }

    private void drawClipped(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height)
    {
        g.setClip(x, y, width, height);
        // Shifts the image so that source point (srcX, srcY) lands at (x, y).
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(0, 0, 96, 65);
    }

    private void initObjects()
    {
        hero = new Actor();
        shots = new Actor[17];
        units = new Actor[25];
        bullets = new Actor[17];
        pickups = new Actor[6];
        sprites = new Actor[16];
        itemSlots = new int[5];
        shotSlots = new int[17];
        bulletSlots = new int[17];
        hero.halfWidth = 3;
        hero.halfHeight = 3;
        hero.damage = 2;
        hero.dead = false;
        for(unitIndex = 0; unitIndex < 17; unitIndex++)
        {
            shots[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 25; unitIndex++)
        {
            units[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 17; unitIndex++)
        {
            bullets[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 6; unitIndex++)
        {
            pickups[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 16; unitIndex++)
        {
            sprites[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 5; unitIndex++)
        {
            itemSlots[unitIndex] = 0;
        }

        wave = 0;
    }

    private void resetPlayer()
    {
        hero.active = true;
        hero.kind = 0;
        hero.speed = 19;
        hero.dead = false;
        hero.scoreValue = 0;
        for(unitIndex = 0; unitIndex < 5; unitIndex++)
        {
            itemSlots[unitIndex] = 0;
        }

        wave = 0;
        itemCursor = 0;
        itemCount = 0;
        gameCleared = false;
    }

    private void loadMoveData()
    {
        // moveRows gives the row count for each stage, and each row is 44 bytes.
        tableData = new byte[moveRows[wave - 1]][44];
        loadTable((new StringBuffer()).append("Move").append(wave).append(".dat").toString(), tableData, moveRows[wave - 1], moveSizes[wave - 1]);
        System.gc();
        pause(10);
    }

    private void advanceStage()
    {
        // wave is 1-based and must stay within 1 to 3, because moveSizes and the per-stage tile
        // loads cover only three stages.
        wave++;
        if(wave == 1)
        {
            // The three flags record which stage's image set occupies spriteImages[58..75]. A set is
            // reloaded only when it is not already loaded, and the old entries are nulled first.
            stage2Loaded = false;
            stage3Loaded = false;
            if(!stage1Loaded)
            {
                for(int i = 58; i <= 75; i++)
                {
                    spriteImages[i] = null;
                }

                loadStage1Images();
                stage1Loaded = true;
            }
            loadLevelTiles(1);
            loadLevelTiles(4);
            loadLevelTiles(7);
            loadLevelTiles(10);
            loadLevelTiles(13);
        } else
        if(wave == 2)
        {
            stage1Loaded = false;
            stage3Loaded = false;
            if(!stage2Loaded)
            {
                for(int j = 58; j <= 75; j++)
                {
                    spriteImages[j] = null;
                }

                loadStage2Images();
                stage2Loaded = true;
            }
            loadLevelTiles(2);
            loadLevelTiles(5);
            loadLevelTiles(8);
            loadLevelTiles(11);
            loadLevelTiles(14);
        } else
        if(wave == 3)
        {
            stage2Loaded = false;
            stage1Loaded = false;
            if(!stage3Loaded)
            {
                for(int k = 58; k <= 75; k++)
                {
                    spriteImages[k] = null;
                }

                loadStage3Images();
                stage3Loaded = true;
            }
            loadLevelTiles(3);
            loadLevelTiles(6);
            loadLevelTiles(9);
            loadLevelTiles(12);
            loadLevelTiles(15);
        }
        loadMoveData();
        repaint();
        scrollTick = 0;
        hero.posX = 48;
        hero.posY = 53;
        spawnIndex = 0;
        stageTick = 0;
        for(unitIndex = 0; unitIndex < 16; unitIndex++)
        {
            shots[unitIndex].active = false;
        }

        for(unitIndex = 0; unitIndex < 24; unitIndex++)
        {
            units[unitIndex].active = false;
        }

        for(unitIndex = 0; unitIndex < 16; unitIndex++)
        {
            bullets[unitIndex].active = false;
        }

        for(unitIndex = 0; unitIndex < 5; unitIndex++)
        {
            pickups[unitIndex].active = false;
        }

        for(unitIndex = 0; unitIndex < 15; unitIndex++)
        {
            sprites[unitIndex].active = false;
        }

        beamActive = false;
        beamTicks = 0;
        streamActive = false;
        flameActive = false;
        lightningActive = false;
        hasBoss = false;
        hasFinalBoss = false;
        chargeStarted = false;
        breathActive = false;
        powerUpGlow = false;
        dying = false;
        shielded = false;
        gameOverShown = false;
        finished = false;
        invincible = false;
        chargeFull = false;
        chargeBlinkTick = 0;
        breathReleased = false;
        chargeLevel = 0;
        endingShown = false;
        steeringHero = false;
        rowIndex = endingTicks = 0;
        pauseMenuOpen = false;
        stageListOpen = false;
        spawnTotal = 0;
        killCount = 0;
        pressedKey = 16;
        clearTicks = 0;
        scrollOffset = 0;
        hero.glowing = false;
        flyingOff = false;
    }

    // Splits text into lines that fit the given width; '&' forces a line break and
    // '~' marks an extra break point that is removed from the output.
    public static String[] wrapText(Font font, String s, int width)
    {
        int resultIndex = 0;
        int length = s.length();
        // Starting capacity is three lines per full width of text, at least 10, and doubles when
        // full. width must not be zero here.
        int size = (font.stringWidth(s) / width) * 3;
        if(size < 10)
        {
            size = 10;
        }
        String[] result = new String[size];
        boolean forceBreak = false;
        int breakIndex = 0;
        int followingTag = 0;
        int followingBreak = 0;
        int lineStart = 0;
        int curEnd = s.indexOf('&');
        if(-1 == curEnd)
        {
            curEnd = length;
        }
        // Each pass finds breakIndex, the next space or '~' after breakIndex, and followingBreak, the
        // break point after that. A line is cut at breakIndex once the text up to followingBreak would
        // be wider than width, or when an '&' is reached.
        do
        {
            int nextTag = s.indexOf("~", breakIndex + 1);
            breakIndex = s.indexOf(' ', breakIndex + 1);
            if(-1 == breakIndex)
            {
                breakIndex = length;
            }
            if(nextTag != -1 && nextTag < breakIndex)
            {
                breakIndex = nextTag;
            }
            if(-1 != breakIndex)
            {
                followingTag = s.indexOf("~", breakIndex + 1);
                followingBreak = s.indexOf(' ', breakIndex + 1);
                if(-1 == followingBreak)
                {
                    followingBreak = length;
                }
                if(followingTag != -1 && followingTag < followingBreak)
                {
                    followingBreak = followingTag;
                }
                if(curEnd != length)
                {
                    int endAmp = s.indexOf('&', breakIndex + 1);
                    if(endAmp < followingBreak)
                    {
                        followingBreak = endAmp;
                    }
                }
            }
            if(curEnd <= breakIndex)
            {
                forceBreak = true;
                breakIndex = curEnd;
                curEnd = s.indexOf('&', curEnd + 1);
                if(-1 == curEnd)
                {
                    curEnd = length;
                }
            }
            if(forceBreak == true || width < font.substringWidth(s, lineStart, followingBreak - lineStart))
            {
                forceBreak = false;
                // A single word wider than width is cut mid-word, backing off until it fits within width -
                // 10 pixels. The next line resumes at the first character left out.
                if(width < font.substringWidth(s, lineStart, breakIndex - lineStart))
                {
                    do
                    {
                        breakIndex--;
                    } while((width - 10) < font.substringWidth(s, lineStart, breakIndex - lineStart));
                    result[resultIndex] = s.substring(lineStart, breakIndex);
                    breakIndex--;
                } else
                {
                    result[resultIndex] = s.substring(lineStart, breakIndex);
                    // Every '~' in an emitted line is removed.
                    int tildeIndex = result[resultIndex].indexOf('~');
                    while(tildeIndex != -1)
                    {
                        result[resultIndex] = (new StringBuffer()).append(result[resultIndex].substring(0, tildeIndex)).append(result[resultIndex].substring(tildeIndex + 1)).toString();
                        tildeIndex = result[resultIndex].indexOf('~');
                    }
                }
                if(++resultIndex >= size)
                {
                    String tempArr[] = new String[size];
                    System.arraycopy(result, 0, tempArr, 0, size);
                    result = new String[size <<= 1];
                    System.arraycopy(tempArr, 0, result, 0, tempArr.length);
                }
                breakIndex++;
                lineStart = breakIndex;
            }
        } while(breakIndex < length);
        String resultArr[] = new String[resultIndex];
        System.arraycopy(result, 0, resultArr, 0, resultIndex);
        return resultArr;
    }

  public void keyPressed(int key)
  {
    // The current screen state is held in screenState: 1 splash, 2 title, 3 play, 4 stage end, 6 text
    // list, 7 and 8 info screens that return to previousState.
    switch (this.screenState)
    {
    case 1:
      repaint();
      break;
    case 2:
      if ((this.loadModeOpen || this.settingsOpen || this.playModeOpen || this.stageListOpen))
      {
        // Dialog priority is playModeOpen, then loadModeOpen, then stageListOpen, and settingsOpen is handled
        // only when none of those is set.
        if (this.playModeOpen)
          handlePlayModeKey(key);
        else if (this.loadModeOpen)
          handleLoadModeKey(key);
        else if (this.stageListOpen)
          navigateStageList(key);
        else
        {
          toggleSound(key);
        }
      }
      else if ((key == KEY_SOFTKEY2) && (!this.titleMenuOpen))
      {
        openPlayMode();
        this.titleMenuOpen = true;
        this.menuCursor = 1;
      }
      else if (!this.titleMenuOpen)
      {
        if (key == KEY_SOFTKEY1)
          this.titleMenuOpen = true;
      }
      else
        navigateMenu(key);
      break;
    case 3:
      if (this.pauseMenuOpen)
      {
        if ((this.loadModeOpen || this.settingsOpen || this.playModeOpen || this.stageListOpen))
        {
          if (this.playModeOpen)
            handlePlayModeKey(key);
          else if (this.loadModeOpen)
            handleLoadModeKey(key);
          else if (this.stageListOpen)
            navigateStageList(key);
          else
          {
            toggleSound(key);
          }
        }
        else
          navigatePauseMenu(key);
      }
      else
      {
        this.pressedKey = key;
        this.nextItemHeld = false;
        this.upHeld = false;
        this.useItemHeld = false;
        this.leftHeld = false;
        this.breathHeld = false;
        this.breathReleased = true;
        this.rightHeld = false;
        this.downHeld = false;

        switch (key)
        {
        case KEY_SOFTKEY2:
          this.pauseMenuOpen = true;
          this.menuCursor = 0;
          break;
        case KEY_NUM1:
          this.nextItemHeld = true;
          break;
        case KEY_NUM2:
          this.upHeld = true;
          break;
        case KEY_NUM3:
          this.useItemHeld = true;
          break;
        case KEY_NUM4:
          this.leftHeld = true;
          break;
        case KEY_NUM5:
          this.breathHeld = true;
          break;
        case KEY_NUM6:
          this.rightHeld = true;
          break;
        // Key 8 drops through into the empty case for key 7, so key 7 only records pressedKey and clears
        // the flags.
        case KEY_NUM8:
          this.downHeld = true;
        case KEY_NUM7:
        }
      }
      break;
    case 4:
      if (this.pauseMenuOpen)
      {
        if ((this.loadModeOpen || this.settingsOpen || this.playModeOpen || this.stageListOpen))
        {
          if (this.playModeOpen)
            handlePlayModeKey(key);
          else if (this.loadModeOpen)
            handleLoadModeKey(key);
          else if (this.stageListOpen)
            navigateStageList(key);
          else
          {
            toggleSound(key);
          }
        }
        else
          navigatePauseMenu(key);
      }
      else
      {
        // Right soft key opens the pause menu only when stageTick is nonzero, but every key is
        // still stored in pressedKey and marks the screen dirty.
        if ((key == KEY_SOFTKEY2) && (this.stageTick != 0))
        {
          this.pauseMenuOpen = true;
          this.menuCursor = 0;
        }
        this.pressedKey = key;
        this.dirty = true;
      }
      break;
    case 6:
      handleScrollKey(key);
      break;
    case 7:
    case 8:
      if (((key == KEY_SOFTKEY2) || (key == KEY_NUM5)))
      {
        if (this.screenState == 7)
        {
          unloadImage((short)0);
        }

        this.screenState = this.previousState;
      }

      break;
    }

  }

  private void updateSoftKeys()
  {
    switch (this.screenState)
    {
    case 1:
      setLabels(null, null);
      break;
    case 2:
      if (this.titleMenuOpen)
        setLabels("Select", "Back");
      else
        setLabels("Menu", "Play");
      break;
    case 3:
      if (this.pauseMenuOpen)
        setLabels("Select", "Back");
      else if (this.endingShown)
        setLabels("Title", "Menu");
      else if (this.gameOverShown)
        setLabels(null, "Menu");
      else
        setLabels(null, null);
      break;
    case 4:
      if (this.pauseMenuOpen)
      {
        if (this.settingsOpen)
          setLabels("Select", "Back");
        else
          setLabels("Select", "Back");
      }
      else if (this.resultStep > 10)
      {
        if (this.gameCleared)
          setLabels("Epilogue", "Menu");
        else
          setLabels("Next Stage", "Menu");
      }
      else setLabels("Skip", "Menu");

      break;
    case 6:
    case 7:
    case 8:
      setLabels(null, "Back");
    }
  }

  private void handlePlayModeKey(int key)
  {
    if ((key == KEY_UP_ARROW) || (key == KEY_DOWN_ARROW) || (key == KEY_NUM2) || (key == KEY_NUM8))
    {
      if (this.playModeCursor == 0)
      {
        this.playModeCursor = 1;
      }
      else {
        this.playModeCursor = 0;
      }

    }
    else if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
    {
      this.settings[2] = (byte)this.playModeCursor;
      saveRecords(0);
      this.screenState = 3;
      this.pauseMenuOpen = false;
      this.playModeOpen = false;
      this.newGameRequested = true;
      unloadImage((short)2);
      unloadImage((short)1);
    }
    else if (key == KEY_SOFTKEY2)
      this.playModeOpen = false;
  }

  // scrolls the text list five lines at a time
  private void handleScrollKey(int key)
  {
    int entriesPerPage = (this.listBottom - 20) / (this.font.getHeight() + 1);

    if (((key == KEY_UP_ARROW) || (key == KEY_NUM2)) && (this.pageIndex > 0))
    {
      this.pageIndex -= 5;
      repaint();
    }
    else if (((key == KEY_DOWN_ARROW) || (key == KEY_NUM8)) && (this.pageIndex < this.helpLines.length - entriesPerPage))
    {
      this.pageIndex += 5;
      repaint();
    }
    else if ((key == KEY_SOFTKEY2) || (key == KEY_NUM5))
    {
      this.screenState = this.previousState;
    }
  }

  private void navigateMenu(int key)
  {
    if ((key == KEY_UP_ARROW) || (key == KEY_NUM2))
    {
      this.menuCursor -= 1;
      if (this.menuCursor == 0)
      {
        this.menuCursor = 7;
      }

    }
    else
    {
      if ((key == KEY_DOWN_ARROW) || (key == KEY_NUM8))
      {
        this.menuCursor += 1;
        if (this.menuCursor == 8)
        {
          this.menuCursor = 1;
        }

        return;
      }

      if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
      {
        activateMenuItem();
      }
      else if (key == KEY_SOFTKEY2)
        this.titleMenuOpen = false;
    }
  }

  private void navigatePauseMenu(int key)
  {
    if ((key == KEY_UP_ARROW) || (key == KEY_NUM2))
    {
      this.menuCursor -= 1;
      if (this.menuCursor == -1)
      {
        this.menuCursor = 7;
      }

    }
    else
    {
      if ((key == KEY_DOWN_ARROW) || (key == KEY_NUM8))
      {
        this.menuCursor += 1;
        if (this.menuCursor == 8)
        {
          this.menuCursor = 0;
        }

        return;
      }

      if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
      {
        activateMenuItem();
      }
      else if (key == KEY_SOFTKEY2)
        this.pauseMenuOpen = false;
    }
  }

  private void activateMenuItem()
  {
    if (this.menuCursor == 0)
    {
      this.pauseMenuOpen = false;
    }
    else if (this.menuCursor == 1)
    {
      openPlayMode();
    }
    else if (this.menuCursor == 2)
    {
      this.loadModeCursor = 0;
      this.loadModeOpen = true;
    }
    else if (this.menuCursor == 3)
    {
      this.pageIndex = 0;
      this.previousState = this.screenState;
      this.screenState = 6;
    }
    else if (this.menuCursor == 4)
    {
      this.previousState = this.screenState;
      this.screenState = 8;
    }
    else if (this.menuCursor == 5)
    {
      this.settingsOpen = true;
    }
    else if (this.menuCursor == 6)
    {
      this.previousState = this.screenState;
      this.screenState = 7;
    }
    else if (this.menuCursor == 7)
    {
      if (this.screenState == 2)
      {
        this.currentSound.stop();
        this.midlet.destroyApp(false);
        this.midlet.notifyDestroyed();
      }
      else {
        returnToTitle();
      }
    }
  }

  private void openPlayMode() {
    this.playModeCursor = 0;
    this.playModeOpen = true;
  }

  private void handleLoadModeKey(int key) {
    if ((key == KEY_UP_ARROW) || (key == KEY_DOWN_ARROW) || (key == KEY_NUM2) || (key == KEY_NUM8))
    {
      if (this.loadModeCursor == 0)
        this.loadModeCursor = 1;
      else
        this.loadModeCursor = 0;
    }
    else
    {
      if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
      {
        // The chosen mode overwrites settings[2] and is saved before the list opens at index 0.
        this.settings[2] = (byte)this.loadModeCursor;
        saveRecords(0);
        this.loadModeOpen = false;
        this.stageListOpen = true;
        this.stageCursor = 0;
        return;
      }

      if (key == KEY_SOFTKEY2)
        this.loadModeOpen = false;
    }
  }

  private void navigateStageList(int key) {
    // The highest selectable index comes from settings[0] or settings[3], depending on the choice
    // saved in settings[2].
    byte maxIndex = this.settings[(this.settings[2] == 0 ? 0 : 3)];

    if ((key == KEY_UP_ARROW) || (key == KEY_NUM2))
    {
      this.stageCursor -= 1;
      if (this.stageCursor == -1) {
        this.stageCursor = maxIndex;
      }
    }
    else
    {
      if ((key == KEY_DOWN_ARROW) || (key == KEY_NUM8))
      {
        this.stageCursor += 1;
        if (this.stageCursor == maxIndex + 1)
        {
          this.stageCursor = 0;
        }
        return;
      }

      if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
      {
        // Index 0 only closes the list, and any higher index starts play with loadRequested set.
        if (this.stageCursor > 0)
        {
          this.screenState = 3;
          this.loadRequested = true;
          this.pauseMenuOpen = false;
        }
        this.stageListOpen = false;
      }
      else if (key == KEY_SOFTKEY2)
        this.stageListOpen = false;
    }
  }

  private void toggleSound(int key) {
    if ((key == KEY_NUM5) || (key == KEY_SOFTKEY1))
    {
      // Flips settings[1] between 0 and 1, but only when it already holds one of those. It is saved
      // only when leaving with the right soft key.
      this.settings[1] = (byte)(1 - this.settings[1]);
    }
    else if (key == KEY_SOFTKEY2)
    {
      this.settingsOpen = false;
      saveRecords(0);
    }
  }

  private void returnToTitle() {
    this.screenState = 2;
    this.titleRequested = true;
  }

  public void keyRepeated(int key)
  {
  }

  public void keyReleased(int key)
  {
    switch (key)
    {
    case KEY_NUM1:
      this.nextItemHeld = false;
      break;
    case KEY_NUM2:
      this.upHeld = false;
      break;
    case KEY_NUM3:
      this.useItemHeld = false;
      break;
    case KEY_NUM4:
      this.leftHeld = false;
      break;
    case KEY_NUM5:
      this.breathHeld = false;
      this.moving = false;
      this.breathReleased = true;
      this.chargeLevel = 0;
      break;
    case KEY_NUM6:
      this.rightHeld = false;
      break;
    case KEY_NUM8:
      this.downHeld = false;
      break;
    case KEY_NUM7:
    }

    // pressedKey 16 marks that no key is held.
    this.pressedKey = 16;
  }

  public void loadImage(short index, String filename)
  {
    try
    {
      this.screenImages[index] = Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
    } catch (Exception e) {
    }
  }

  public void unloadImage(short index) {
    this.screenImages[index] = null;
    System.gc();
  }

}
