import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas that also runs as the Runnable for its own worker thread, which
 * startCanvas creates at most once.
 */
public class DragonCanvas extends FullCanvas implements Runnable {

    public boolean fireReleased = false;
    public int screenState = 0;
    public int menuIndex = 0;

    public boolean bossEnraged = false;
    public boolean attacking = false;
    public boolean breathHeld = false;
    public boolean falling = false;
    public boolean downHeld = false;

    public int menuCursor = 1;

    public boolean frozen;
    public int chargeCounter = 0;
    public int loadProgress;

    public int savedState = 0;    // state to restore when app resumes
    public boolean bossHidden = false;
    public boolean bgmStarted = false;
    public int currentSound = 0;

    InputStream is = null;
    protected Image[] images = new Image[140];
    private Thread thread;
    /**
     * True while the canvas is active. pauseCanvas clears it, and showNotify or startCanvas only
     * restore savedState while it is false, so pause and resume always come in pairs.
     */
    public boolean flag1 = true;

    /**
     * Fills the image table, raising loadProgress from 0 to 100 with a repaint after each batch so
     * a progress display can advance. Slot numbers do not follow file order, so any drawing code
     * that indexes images depends on this exact mapping.
     */
    private void loadImages() {
        try {
            loadProgress = 0;
            System.gc();
            // Pause briefly after the collection request, before the bulk of the allocations
            // starts.
            sleep(50);

            // Load the splash image first and switch to state 1 at once, so it can be shown while
            // everything else loads.
            images[0] = Image.createImage("/image/com2us.png");
            screenState = 1;
            repaint();

            images[50] = Image.createImage("/image/004001.png");
            images[53] = Image.createImage("/image/004201.png");
            images[56] = Image.createImage("/image/004401.png");
            images[71] = Image.createImage("/image/title.png");
            images[139] = Image.createImage("/image/epil.png");

            // Each loadProgress value is a percentage: 8 here, ending at 100 once the last batch
            // is in.
            loadProgress = 8;
            repaint();

            // This file name is used exactly as it stands.
            images[73] = Image.createImage("/image/%.png");

            images[1] = Image.createImage("/image/000101.png");
            images[2] = Image.createImage("/image/000102.png");
            images[3] = Image.createImage("/image/000103.png");
            images[4] = Image.createImage("/image/000201.png");
            images[5] = Image.createImage("/image/000202.png");
            images[6] = Image.createImage("/image/000203.png");
            images[7] = Image.createImage("/image/000301.png");
            images[8] = Image.createImage("/image/000302.png");
            images[9] = Image.createImage("/image/000303.png");

            // These groups are stored in reverse: file suffix 01 goes to the highest slot of the
            // group. For example, 001001 goes to slot 12 and 001003 to slot 10.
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

            images[45] = Image.createImage("/image/003001.png");
            images[46] = Image.createImage("/image/003101.png");
            images[47] = Image.createImage("/image/003201.png");
            images[48] = Image.createImage("/image/003301.png");

            loadProgress = 30;
            repaint();

            images[49] = Image.createImage("/image/003401.png");

            images[51] = Image.createImage("/image/004101.png");
            images[52] = Image.createImage("/image/004102.png");
            images[54] = Image.createImage("/image/004301.png");
            images[55] = Image.createImage("/image/004302.png");

            loadProgress = 35;
            repaint();

            // Slots 57 to 68 are filled here. Slots 69 to 74 are filled further down, out of
            // numeric order.
            images[57] = Image.createImage("/image/004501.png");
            images[58] = Image.createImage("/image/004502.png");
            images[59] = Image.createImage("/image/004601.png");
            images[60] = Image.createImage("/image/005001.png");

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

            images[84] = Image.createImage("/image/022201.png");
            images[85] = Image.createImage("/image/022202.png");
            images[86] = Image.createImage("/image/022203.png");

            // Slot 138 is the second-to-last entry, and 139 was filled early with the first batch.
            // The table holds exactly 140 images.
            images[138] = Image.createImage("/image/about.png");
            images[74] = Image.createImage("/image/copyright.png");

            images[69] = Image.createImage("/image/feanon.png");

            loadProgress = 50;
            repaint();

            images[70] = Image.createImage("/image/girl.png");
            images[72] = Image.createImage("/image/window.png");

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

            // A failed createImage jumps to the empty catch. In that case loadProgress never
            // reaches 100 and every slot after the failure stays null.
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
     * Called when the canvas becomes visible. After a pause it puts back the state saved by
     * pauseCanvas and restarts the audio that fits that state.
     */
    protected void showNotify() {
        if (!flag1) {
            screenState = savedState;
            switch (screenState) {
                // In state 2 the cursor is reset only the first time. Whatever sound was last
                // current is then replayed.
                case 2:
                    if (!bgmStarted) {
                        bgmStarted = true;
                        menuCursor = 1;
                    }
                    playSound(currentSound);
                    break;
                case 3:
                case 4:
                    // In states 3 and 4, the first resume sets frozen. It also puts the cursor on
                    // 1 if the boss is hidden, or on 0 otherwise. Later resumes leave the cursor
                    // where it was.
                    if (!frozen) {
                        frozen = true;
                        if (bossHidden) {
                            menuCursor = 1;
                            break;
                        }
                        menuCursor = 0;
                    }
                    break;
                // States 6 and 8 only restart sound when menuIndex is 2.
                case 6:
                case 8:
                    // Resume sound on return
                    if (menuIndex == 2) {
                        playSound(0);
                    }
                    break;
            }
        }
        // Set even when no pause came first, so a later pauseCanvas is not skipped.
        flag1 = true;
    }

    /**
     * Leaving the screen always goes through the same pause path.
     */
    protected void hideNotify() {
        pauseCanvas();
    }

    /**
     * Same state restore as showNotify, but it starts no sound. It also creates the worker thread
     * on the first call only.
     */
    protected void startCanvas() {
        if (!flag1) {
            screenState = savedState;
            switch (screenState) {
                case 2:
                    if (!bgmStarted) {
                        bgmStarted = true;
                        menuCursor = 1;
                    }
                    break;
                case 3:
                case 4:
                    if (!frozen) {
                        frozen = true;
                        if (bossHidden) {
                            menuCursor = 1;
                            break;
                        }
                        menuCursor = 0;
                    }
                    break;
            }
        }
        // The thread field is never cleared here, so calling this again does not start a second
        // loop.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        flag1 = true;
    }

    /**
     * The flag1 guard makes repeat calls do nothing. Without it, a second pause would save state 9
     * into savedState and the real state would be lost.
     */
    protected void pauseCanvas() {
        if (flag1) {
            flag1 = false;
            // Clear every held-key and action flag so that no input pressed before the pause is
            // still active after resume.
            bossEnraged = false;
            attacking = false;
            breathHeld = false;
            // Mark fire as released, so resuming does not act on a press that began before the
            // pause.
            fireReleased = true;
            falling = false;
            downHeld = false;
            chargeCounter = 0;
            // The current state must be saved before screenState is overwritten with the pause
            // state 9.
            savedState = screenState;
            screenState = 9;
            stopSound();
        }
    }
}
