import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends PlayCanvas implements Runnable {
   public Sound[] sounds = new Sound[8];
   public Sound currentSound = null;
   public int soundIndex;

   public InputStream dataStream = null;

   public Image titleImage = null;
   public Image arrowImage = null;
   public Image logoImage = null;
   public Image buttonImage = null;
   public Image backImage = null;
   private Image[] images = new Image[5];
   private Graphics[] graphicsBuffers = new Graphics[5];

   public final Font font;
   public int listBottom;
   public Image[] images3 = new Image[76];
   public Image[] images2 = new Image[4];
   public Image[] iconImages = new Image[8];
   private Midlet midlet = null;
   private Thread thread;
   public boolean active;
   public boolean paused2;
   public boolean set2Loaded;
   public boolean flagN;
   public int score2;
   public RecordStore recordStore;
   public int savedScore;
   public int counter;
   public int savedProgress0;
   public int frameCount;
   public int remaining;
   public int frameCounter2;
   public int cursorX;
   public int cursorY;
   public int savedBf;
   public int difficulty;
   public int[] highScores;
   public static final String[] MENU_ITEMS = new String[]{"Continue", "Play", "Load", "Instructions", "Score", "Settings", "About", "Quit"};
   public static final String[] difficultyItems = new String[]{"Easy Mode", "Hard Mode"};
   public static final String[] stageItems = new String[]{"Menu", "Stage 1", "Stage 2", "Stage 3"};
   public static final String[] menuItems = new String[]{"Settings", "Sound On"};
   public static final String[] soundOffItems = new String[]{"Settings", "Sound Off"};
   private int pageIndex;
   private int state = 0;
   public byte fadeAlpha = 0;
   private byte mode = 0;
   public byte[] levelData = null;
   public int animFrame = 0;
   public DirectGraphics directGraphics;
   public int gaugeBlinkTick = 0;
   public int gaugeWidth = 0;
   public int energyBlinkTick = 0;
   public static final int[] moveKeys = new int[]{2868, 2664, 2781};

   /**
    * Builds the five offscreen strips before initObjects runs, so anything it sets up can already
    * draw into them.
    */
   public GameScreen(Midlet game) {
      this.active = true;
      this.highScores = new int[5];
      // Uses the MIDP constants FACE_PROPORTIONAL (32), STYLE_PLAIN (0) and SIZE_SMALL (8).
      this.font = Font.getFont(32, 0, 8);
      // Leaves one pixel of gap above a bottom line at 65; a 10-pixel font gives 65 - 10 - 1 = 54.
      this.listBottom = 65 - this.font.getHeight() - 1;
      this.gaugeBlinkTick = 0;
      this.gaugeWidth = 0;
      this.energyBlinkTick = 0;
      this.midlet = game;

      // Each 96x20 image keeps its Graphics in the same index of graphicsBuffers, so later drawing
      // can skip getGraphics.
      for(int i = 0; i < 5; ++i) {
         this.images[i] = Image.createImage(96, 20);
         this.graphicsBuffers[i] = this.images[i].getGraphics();
      }

      this.initObjects();
   }

   /**
    * Records a progress value in unitIndex and repaints only while score is 1; the collection and
    * 30 ms pause give the VM room between image batches.
    */
   public void setTransition(int index) {
      this.unitIndex = (short)index;
      if (this.score == 1) {
         this.repaint();
      }

      Runtime.getRuntime().gc();
      this.pause(30);
   }

   /**
    * Every image is cut from one byte buffer, and each offset is the previous offset plus its
    * length, e.g. 0 + 238 = 238. The last one ends at 11836 + 212 = 12048, the buffer size, so
    * adding or resizing a piece means shifting every later offset and the buffer length.
    */
   private void loadCommonImages() {
      try {
         this.images3[35] = Image.createImage("/004001.png");
         this.images3[36] = Image.createImage("/004201.png");
         this.images3[39] = Image.createImage("/004401.png");
         Runtime.getRuntime().gc();
         this.pause(30);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Common_imgs.png");
         byte[] bytes = new byte[12048];
         resourceAsStream.read(bytes, 0, 12048);
         resourceAsStream.close();
         this.images3[0] = Image.createImage(bytes, 0, 238);
         this.images3[1] = Image.createImage(bytes, 238, 230);
         this.images3[2] = Image.createImage(bytes, 468, 227);
         // The blob holds these pieces in the order 5, 4, 3, so the slot order differs from the
         // byte order; keep each offset paired with its slot.
         this.images3[5] = Image.createImage(bytes, 695, 190);
         this.images3[4] = Image.createImage(bytes, 885, 190);
         this.images3[3] = Image.createImage(bytes, 1075, 190);
         // The setTransition values rise from 25 to 60 through this load and follow on from the 5
         // to 15 used for stage 1.
         this.setTransition(25);
         this.images3[8] = Image.createImage(bytes, 1265, 206);
         this.images3[7] = Image.createImage(bytes, 1471, 207);
         this.images3[6] = Image.createImage(bytes, 1678, 207);
         this.images3[11] = Image.createImage(bytes, 1885, 236);
         this.images3[10] = Image.createImage(bytes, 2121, 231);
         this.images3[9] = Image.createImage(bytes, 2352, 230);
         this.images3[12] = Image.createImage(bytes, 2582, 196);
         this.setTransition(30);
         this.images3[13] = Image.createImage(bytes, 2778, 212);
         this.images3[14] = Image.createImage(bytes, 2990, 223);
         this.images3[15] = Image.createImage(bytes, 3213, 245);
         this.images3[16] = Image.createImage(bytes, 3458, 186);
         this.setTransition(35);
         this.images3[17] = Image.createImage(bytes, 3644, 187);
         this.images3[18] = Image.createImage(bytes, 3831, 248);
         this.images3[19] = Image.createImage(bytes, 4079, 248);
         this.images3[20] = Image.createImage(bytes, 4327, 273);
         this.images3[21] = Image.createImage(bytes, 4600, 246);
         this.images3[22] = Image.createImage(bytes, 4846, 274);
         this.setTransition(40);
         this.images3[23] = Image.createImage(bytes, 5120, 255);
         this.images3[24] = Image.createImage(bytes, 5375, 283);
         this.images3[25] = Image.createImage(bytes, 5658, 266);
         this.images3[26] = Image.createImage(bytes, 5924, 262);
         this.setTransition(45);
         this.images3[27] = Image.createImage(bytes, 6186, 202);
         this.images3[28] = Image.createImage(bytes, 6388, 215);
         this.images3[29] = Image.createImage(bytes, 6603, 210);
         this.images3[30] = Image.createImage(bytes, 6813, 197);
         this.images3[31] = Image.createImage(bytes, 7010, 202);
         this.images3[32] = Image.createImage(bytes, 7212, 209);
         this.images3[33] = Image.createImage(bytes, 7421, 209);
         this.images3[34] = Image.createImage(bytes, 7630, 209);
         this.setTransition(50);
         this.images3[37] = Image.createImage(bytes, 7839, 187);
         this.images3[38] = Image.createImage(bytes, 8026, 189);
         this.images3[40] = Image.createImage(bytes, 8215, 309);
         this.images3[41] = Image.createImage(bytes, 8524, 200);
         this.images3[42] = Image.createImage(bytes, 8724, 212);
         this.images3[43] = Image.createImage(bytes, 8936, 213);
         this.images3[44] = Image.createImage(bytes, 9149, 196);
         this.images3[45] = Image.createImage(bytes, 9345, 210);
         this.images3[46] = Image.createImage(bytes, 9555, 212);
         this.images3[47] = Image.createImage(bytes, 9767, 195);
         this.setTransition(55);
         this.images3[48] = Image.createImage(bytes, 9962, 203);
         this.images3[53] = Image.createImage(bytes, 10165, 199);
         this.images3[54] = Image.createImage(bytes, 10364, 195);
         this.images3[55] = Image.createImage(bytes, 10559, 209);
         this.images3[56] = Image.createImage(bytes, 10768, 217);
         this.images3[57] = Image.createImage(bytes, 10985, 227);
         this.images3[49] = Image.createImage(bytes, 11212, 211);
         this.images3[50] = Image.createImage(bytes, 11423, 211);
         this.images3[51] = Image.createImage(bytes, 11634, 202);
         this.images3[52] = Image.createImage(bytes, 11836, 212);
         this.setTransition(60);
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
    * Stage loaders share slots 58 and up, so loading a stage replaces the images of the one loaded
    * before. Here the last piece ends at 3401 + 196 = 3597, the buffer size.
    */
   private void loadStage1Images() {
      try {
         // Restarts the progress value from 0 before the stage 1 steps 5, 10 and 15.
         this.unitIndex = 0;
         System.gc();
         this.pause(50);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage1_imgs.png");
         byte[] bytes = new byte[3597];
         resourceAsStream.read(bytes, 0, 3597);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.setTransition(5);
         this.images3[58] = Image.createImage(bytes, 0, 226);
         this.images3[59] = Image.createImage(bytes, 226, 224);
         this.images3[60] = Image.createImage(bytes, 450, 261);
         this.images3[61] = Image.createImage(bytes, 711, 257);
         this.images3[62] = Image.createImage(bytes, 968, 250);
         this.images3[63] = Image.createImage(bytes, 1218, 250);
         this.setTransition(10);
         this.images3[64] = Image.createImage(bytes, 1468, 231);
         this.images3[65] = Image.createImage(bytes, 1699, 228);
         this.images3[66] = Image.createImage(bytes, 1927, 223);
         this.images3[67] = Image.createImage(bytes, 2150, 217);
         this.images3[68] = Image.createImage(bytes, 2367, 287);
         this.images3[69] = Image.createImage(bytes, 2654, 285);
         this.images3[70] = Image.createImage(bytes, 2939, 243);
         this.images3[71] = Image.createImage(bytes, 3182, 219);
         this.images3[72] = Image.createImage(bytes, 3401, 196);
         this.setTransition(15);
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
    * The last piece ends at 3500 + 198 = 3698, the buffer size.
    */
   private void loadStage2Images() {
      try {
         Runtime.getRuntime().gc();
         this.pause(50);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage2_imgs.png");
         byte[] bytes = new byte[3698];
         resourceAsStream.read(bytes, 0, 3698);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.images3[58] = Image.createImage(bytes, 0, 237);
         this.images3[59] = Image.createImage(bytes, 237, 213);
         this.images3[60] = Image.createImage(bytes, 450, 239);
         this.images3[61] = Image.createImage(bytes, 689, 234);
         this.images3[62] = Image.createImage(bytes, 923, 225);
         this.images3[63] = Image.createImage(bytes, 1148, 228);
         this.images3[64] = Image.createImage(bytes, 1376, 207);
         this.images3[65] = Image.createImage(bytes, 1583, 200);
         this.images3[66] = Image.createImage(bytes, 1783, 302);
         this.images3[67] = Image.createImage(bytes, 2085, 369);
         this.images3[68] = Image.createImage(bytes, 2454, 214);
         this.images3[69] = Image.createImage(bytes, 2668, 219);
         this.images3[70] = Image.createImage(bytes, 2887, 201);
         this.images3[71] = Image.createImage(bytes, 3088, 207);
         this.images3[72] = Image.createImage(bytes, 3295, 205);
         this.images3[73] = Image.createImage(bytes, 3500, 198);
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
    * The last piece ends at 3134 + 209 = 3343, the buffer size. Slots 60, 68, 72 and 73 are not
    * written here and keep whatever an earlier stage put in them.
    */
   private void loadStage3Images() {
      try {
         Runtime.getRuntime().gc();
         this.pause(30);
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/Stage3_imgs.png");
         byte[] bytes = new byte[3343];
         resourceAsStream.read(bytes, 0, 3343);
         resourceAsStream.close();
         Runtime.getRuntime().gc();
         this.pause(5);
         this.images3[58] = Image.createImage(bytes, 0, 254);
         this.images3[59] = Image.createImage(bytes, 254, 241);
         this.images3[61] = Image.createImage(bytes, 495, 233);
         this.images3[62] = Image.createImage(bytes, 728, 234);
         this.images3[63] = Image.createImage(bytes, 962, 207);
         this.images3[64] = Image.createImage(bytes, 1169, 237);
         this.images3[65] = Image.createImage(bytes, 1406, 225);
         this.images3[66] = Image.createImage(bytes, 1631, 234);
         this.images3[67] = Image.createImage(bytes, 1865, 218);
         this.images3[69] = Image.createImage(bytes, 2083, 308);
         this.images3[70] = Image.createImage(bytes, 2391, 262);
         this.images3[71] = Image.createImage(bytes, 2653, 272);
         this.images3[74] = Image.createImage(bytes, 2925, 209);
         this.images3[75] = Image.createImage(bytes, 3134, 209);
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
    * On return from a pause, score gets back the value pauseGame saved in hitCount. For 2 it sets
    * playing with multiplier 1, and for 3 or 4 it sets isNew with multiplier 0, each only if the
    * flag was still false.
    */
   public void showNotify() {
      if (!this.active) {
         this.score = this.hitCount;
         switch(this.score) {
         case 2:
            if (!this.playing) {
               this.playing = true;
               this.multiplier = 1;
            }
            break;
         case 3:
         case 4:
            if (!this.isNew) {
               this.isNew = true;
               this.multiplier = 0;
            }
         }
      }

      this.active = true;
   }

   /**
    * Hiding the canvas always goes through the same pause path.
    */
   public void hideNotify() {
      this.pauseGame();
   }

   /**
    * Does the same restore as showNotify, then starts the game thread only once. Later calls just
    * mark the screen active again.
    */
   public void startThread() {
      if (!this.active) {
         this.score = this.hitCount;
         switch(this.score) {
         case 2:
            if (!this.playing) {
               this.playing = true;
               this.multiplier = 1;
            }
            break;
         case 3:
         case 4:
            if (!this.isNew) {
               this.isNew = true;
               this.multiplier = 0;
            }
         }
      }

      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      this.active = true;
   }

   /**
    * The active check makes repeated calls harmless, so hideNotify and explicit pauses can both
    * call it.
    */
   public void pauseGame() {
      if (this.active) {
         this.active = false;
         // Clears held input so no key or touch carries over into the resumed game.
         this.showHelp = false;
         this.muted = false;
         this.loaded = false;
         this.fired = true;
         this.lastKey = 0;
         this.keyHeld = false;
         this.touched = false;
         // Saves score before replacing it with 9; showNotify and startThread read it back from
         // hitCount.
         this.hitCount = this.score;
         this.score = 9;
         // Only the last sound started is stopped; other entries in sounds are left as they are.
         if (this.currentSound != null) {
            this.currentSound.stop();
         }

         ((MIDlet)this.midlet).notifyPaused();
      }

   }

}
