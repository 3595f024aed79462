import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends PlayCanvas implements Runnable {

    /**
     * Eight slots, filled from /0.ott to /7.ott by loadSounds.
     */
    public Sound[] sounds = new Sound[8];

    public Sound currentSound = null;

    public int soundIndex;

    public static final String[] MENU_ITEMS = {"Continue", "Play", "Load", "Instructions", "Score", "Settings", "About", "Quit"};

    public static final String[] menuItems = {"Settings", "Sound On"};

    public InputStream dataStream = null;

    public Image backImage = null;

    private Image[] images = new Image[5];

    private Graphics[] graphicsBuffers = new Graphics[5];

    /**
     * 32 is Font.FACE_MONOSPACE and 0 is Font.STYLE_PLAIN.
     */
    public final Font font = Font.getFont(32, 0, Font.SIZE_SMALL);

    public Image[] images2 = new Image[4];

    private Midlet midlet = null;

    private byte mode = 0;

    public boolean paused2;

    public boolean flagN;

    public RecordStore recordStore;

    public int savedScore;

    public int counter;

    public int savedProgress0;

    public int frameCount;

    public int savedProgress2;

    public int frameCounter2;

    public int cursorX;

    public int cursorY;

    public int savedBf;

    public int difficulty;

    /**
     * Five entries, stored as the 20 bytes of record 2.
     */
    public int[] highScores = new int[5];

    private Thread thread;

    public DirectGraphics directGraphics;

    private void updateFlyers() {
        super.flyerIndex = 0;
        while (super.flyerIndex < 16) {
            update: {
                if (super.flyers[super.flyerIndex].active) {
                    // Wrecked flyers sink one pixel per update, but only after scrolling has
                    // stopped.
                    if (super.flyers[super.flyerIndex].dead && super.scrollStopped) {
                        super.flyers[super.flyerIndex].y++;
                    }
                    if (super.flyers[super.flyerIndex].kind == 4 || super.flyers[super.flyerIndex].kind == 5
                            || super.flyers[super.flyerIndex].kind == 7) {
                        // Leaving the labelled block also skips the stride move and the bounds
                        // check. A dead flyer of these kinds therefore moves only by the sinking
                        // above and is never freed there.
                        if (super.flyers[super.flyerIndex].dead) {
                            break update;
                        }
                        // a player shot touching the flyer brings it down
                        for (int i = 0; i < 16; i++) {
                            // The hit test adds 2 pixels of slack to the summed half sizes. With
                            // half widths 3 and 1, a hit needs distanceBetween to give at most 6
                            // across. A shot that hits is spent, and several shots in one update
                            // can all be spent on one flyer.
                            if (super.playerShots[i].active && super.hero.active
                                    && distanceBetween(super.flyers[super.flyerIndex].x, super.playerShots[i].x)
                                    <= super.flyers[super.flyerIndex].halfWidth + super.playerShots[i].halfWidth + 2
                                    && distanceBetween(super.flyers[super.flyerIndex].y, super.playerShots[i].y)
                                    <= super.flyers[super.flyerIndex].halfHeight + super.playerShots[i].halfHeight + 2) {
                                super.flyers[super.flyerIndex].dead = true;
                                super.playerShots[i].active = false;
                            }
                        }
                        // The counter is raised before the fire checks. A counter rising from 0
                        // makes kinds 4 and 7 fire at 5, 10, ... 55, while kind 5 fires only at 5
                        // and 10.
                        super.flyers[super.flyerIndex].counter++;
                        if (super.flyers[super.flyerIndex].kind == 4) {
                            if (super.flyers[super.flyerIndex].counter % 5 == 0
                                    && super.flyers[super.flyerIndex].counter < 60 && super.hero.active) {
                                fireAtHero(super.hero.x - super.flyers[super.flyerIndex].x,
                                           super.hero.y - super.flyers[super.flyerIndex].y, super.flyerIndex);
                            }
                        } else if (super.flyers[super.flyerIndex].kind == 5) {
                            if (super.flyers[super.flyerIndex].counter % 5 == 0
                                    && super.flyers[super.flyerIndex].counter < 12 && super.hero.active) {
                                fireBurstAtHero(super.hero.x - super.flyers[super.flyerIndex].x,
                                                super.hero.y - super.flyers[super.flyerIndex].y, super.flyerIndex);
                            }
                        } else if (super.flyers[super.flyerIndex].kind == 7
                                && super.flyers[super.flyerIndex].counter % 5 == 0
                                && super.flyers[super.flyerIndex].counter < 60 && super.hero.active) {
                            fireBurstAtHero(super.hero.x - super.flyers[super.flyerIndex].x,
                                            super.hero.y - super.flyers[super.flyerIndex].y, super.flyerIndex);
                        }
                    } else if (super.flyers[super.flyerIndex].kind == 6) {
                        // explosion: frame and size follow the elapsed time
                        if (super.flyers[super.flyerIndex].counter < 15) {
                            super.flyers[super.flyerIndex].frame = 0;
                        } else if (super.flyers[super.flyerIndex].counter < 22) {
                            super.flyers[super.flyerIndex].frame = 1;
                        } else if (super.flyers[super.flyerIndex].counter < 25) {
                            super.flyers[super.flyerIndex].halfWidth = 7;
                            super.flyers[super.flyerIndex].halfHeight = 7;
                            super.flyers[super.flyerIndex].frame = 2;
                        } else if (super.flyers[super.flyerIndex].counter < 28) {
                            super.flyers[super.flyerIndex].halfWidth = 9;
                            super.flyers[super.flyerIndex].halfHeight = 9;
                            super.flyers[super.flyerIndex].frame = 3;
                        } else if (super.flyers[super.flyerIndex].counter < 35) {
                            super.flyers[super.flyerIndex].halfWidth = 14;
                            super.flyers[super.flyerIndex].halfHeight = 14;
                            super.flyers[super.flyerIndex].frame = 4;
                        } else if (super.flyers[super.flyerIndex].counter < 40) {
                            super.flyers[super.flyerIndex].halfWidth = 12;
                            super.flyers[super.flyerIndex].halfHeight = 12;
                            super.flyers[super.flyerIndex].frame = 5;
                        } else if (super.flyers[super.flyerIndex].counter < 43) {
                            super.flyers[super.flyerIndex].halfWidth = 9;
                            super.flyers[super.flyerIndex].halfHeight = 9;
                            super.flyers[super.flyerIndex].frame = 6;
                        } else if (super.flyers[super.flyerIndex].counter < 46) {
                            super.flyers[super.flyerIndex].frame = 7;
                        } else {
                            super.flyers[super.flyerIndex].active = false;
                        }
                        super.flyers[super.flyerIndex].counter++;
                    }
                    // move while on screen, otherwise drop it
                    if (super.flyers[super.flyerIndex].y <= 65 && super.flyers[super.flyerIndex].x >= 0
                            && super.flyers[super.flyerIndex].x <= 96 && super.flyers[super.flyerIndex].y >= 0) {
                        super.flyers[super.flyerIndex].x += super.flyers[super.flyerIndex].stride
                                * super.flyers[super.flyerIndex].dirX;
                        super.flyers[super.flyerIndex].y += super.flyers[super.flyerIndex].stride
                                * super.flyers[super.flyerIndex].dirY;
                    } else {
                        super.flyers[super.flyerIndex].active = false;
                    }
                }
            }
            // flyerIndex is a shared field and is left at 16 after the loop.
            super.flyerIndex++;
        }
    }

    private void updateActor() {
        // Looping actors are sent back to an earlier step once they pass a limit that depends on
        // the phase. Resetting animTick to 0 gives the rewound step its full length. In phase 1
        // with firstLoop set, step 10 returns the actor to step 2.
        if (super.actors[super.actorIndex].looping) {
            if (super.phase == 1) {
                if (super.firstLoop && super.actors[super.actorIndex].animStep > 9) {
                    super.actors[super.actorIndex].animStep = 2;
                    super.actors[super.actorIndex].animTick = 0;
                } else if (super.secondLoop && super.actors[super.actorIndex].animStep > 12) {
                    super.actors[super.actorIndex].animStep = 3;
                    super.actors[super.actorIndex].animTick = 0;
                }
            } else if (super.phase == 2) {
                if (super.actors[super.actorIndex].typeId == 16) {
                    if (super.actors[super.actorIndex].animStep > 6) {
                        super.actors[super.actorIndex].animStep = 2;
                        super.actors[super.actorIndex].animTick = 0;
                    }
                } else if (super.actors[super.actorIndex].typeId == 19) {
                    if (super.actors[super.actorIndex].animStep > 11) {
                        super.actors[super.actorIndex].animStep = 2;
                        super.actors[super.actorIndex].animTick = 0;
                    }
                } else if (super.actors[super.actorIndex].animStep > 3) {
                    super.actors[super.actorIndex].animStep = 2;
                    super.actors[super.actorIndex].animTick = 0;
                }
            } else if (super.phase == 3) {
                if (super.firstLoop && super.actors[super.actorIndex].animStep > 11) {
                    super.actors[super.actorIndex].animStep = 2;
                    super.actors[super.actorIndex].animTick = 0;
                } else if (super.secondLoop && super.actors[super.actorIndex].animStep > 5) {
                    super.actors[super.actorIndex].animStep = 2;
                    super.actors[super.actorIndex].animTick = 0;
                }
            }
        }
        // each step of an animation is a (motion, ticks, event) triple after a two-entry header
        super.motion = (short) PlayCanvas.ANIM_TABLE[super.actors[super.actorIndex].kind][3 * super.actors[super.actorIndex].animStep + 0 + 2];
        super.motionTicks = (short) PlayCanvas.ANIM_TABLE[super.actors[super.actorIndex].kind][3 * super.actors[super.actorIndex].animStep + 1 + 2];
        super.motionSound = (short) PlayCanvas.ANIM_TABLE[super.actors[super.actorIndex].kind][3 * super.actors[super.actorIndex].animStep + 2 + 2];
        super.animSet = (short) PlayCanvas.ANIM_TABLE[super.actors[super.actorIndex].kind][3];
        super.lastAnimStep = (short) PlayCanvas.ANIM_TABLE[super.actors[super.actorIndex].kind][2];
        // A step lasts motionTicks + 1 updates. The motion read above still applies on the update
        // that advances, and animTick restarts at -1 so the increment below makes it 0. With
        // motionTicks 3 the actor moves four times in that step, and the step's event fires on the
        // fourth.
        if (super.actors[super.actorIndex].animTick == super.motionTicks) {
            if (super.motionSound != 0) {
                triggerAnimEvent(super.animSet, super.motionSound);
            }
            // The last step ends the actor before its motion runs, so that final move is never
            // applied.
            if (super.actors[super.actorIndex].animStep == super.lastAnimStep) {
                super.actors[super.actorIndex].active = false;
                return;
            }
            super.actors[super.actorIndex].animStep++;
            super.actors[super.actorIndex].animTick = -1;
        }
        super.actors[super.actorIndex].animTick++;
        switch (super.animSet) {
        case 0:
            if (super.motion == 27) {
                super.actors[super.actorIndex].attacking = true;
                break;
            }
            super.actors[super.actorIndex].attacking = false;
            break;

        case 1:
            if (super.motion == 26) {
                // Returns before the scroll lift and the motion switch, so this drop of 4 is the
                // whole move for that update.
                super.actors[super.actorIndex].y += 4;
                return;
            }
            break;

        case 4:
            // animTick was just incremented, so it is 0 only on the first update of a step, and
            // that update never attacks.
            if (super.motion == 38 && super.actors[super.actorIndex].animTick != 0) {
                super.actors[super.actorIndex].attacking = true;
                break;
            }
            super.actors[super.actorIndex].attacking = false;
            break;

        case 12:
            if (super.motion == 30) {
                super.actors[super.actorIndex].frame = 1;
                break;
            }
            if (super.motion == 31) {
                super.actors[super.actorIndex].frame = 2;
                break;
            }
            if (super.motion == 32) {
                super.actors[super.actorIndex].frame = 3;
            }
            break;

        case 23:
        case 51:
            if (super.motion == 11) {
                super.actors[super.actorIndex].frame = 0;
                break;
            }
            if (super.motion == 33) {
                super.actors[super.actorIndex].frame = 1;
                break;
            }
            super.actors[super.actorIndex].frame = 2;
            break;

        case 24:
            switch (super.motion) {
            case 9:
                super.actors[super.actorIndex].frame = 6;
                break;

            case 10:
                super.actors[super.actorIndex].frame = 2;
                break;

            case 11:
                super.actors[super.actorIndex].frame = 0;
                break;

            case 12:
                super.actors[super.actorIndex].frame = 4;
                break;

            case 13:
                super.actors[super.actorIndex].frame = 7;
                break;

            case 14:
                super.actors[super.actorIndex].frame = 1;
                break;

            case 15:
                super.actors[super.actorIndex].frame = 5;
                break;

            case 16:
                super.actors[super.actorIndex].frame = 3;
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
        // stride term alone. typeId 1 skips the lift, so on motions 0, 1 and 8 it drifts down one
        // pixel per update. Once scrolling stops, motions 2 to 8 still add one pixel down.
        if (!super.scrollStopped && (super.motion <= 8 || super.motion == 27 || super.motion == 30
                || super.motion == 31 || super.motion == 32 || super.motion == 26)
                && super.actors[super.actorIndex].typeId != 1) {
            super.actors[super.actorIndex].y--;
        }
        switch (super.motion) {
        case 0:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride;
            if (!super.scrollStopped) {
                super.actors[super.actorIndex].y++;
            }
            return;

        case 1:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride;
            if (!super.scrollStopped) {
                super.actors[super.actorIndex].y++;
            }
            return;

        case 2:
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride;
            super.actors[super.actorIndex].y++;
            return;

        case 3:
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride;
            super.actors[super.actorIndex].y++;
            return;

        case 4:
            // Diagonals shorten each axis by one: with stride 4 the actor moves 3 across and 3
            // down.
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y++;
            return;

        case 5:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y++;
            return;

        case 6:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y++;
            return;

        case 7:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y++;
            return;

        case 8:
        case 34:
            super.actors[super.actorIndex].y++;
            return;

        case 9:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride;
            return;

        case 10:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride;
            return;

        case 11:
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride;
            return;

        case 12:
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride;
            return;

        case 13:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            return;

        case 14:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            return;

        case 15:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            return;

        case 16:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            return;

        case 17:
            if (super.animSet == 4) {
                // Steps the counter through 0, 4, 8 and 12, then wraps to 0.
                super.actors[super.actorIndex].counter = (super.actors[super.actorIndex].counter + 4) % 16;
            }
            break;

        case 18:
            // Steeper angles mix stride - 3 with stride - 1: with stride 4 this moves 1 across and
            // 3 down.
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 3;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            return;

        case 19:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 3;
            return;

        case 20:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 3;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 1;
            return;

        case 21:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride - 3;
            return;

        case 22:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 3;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            return;

        case 23:
            super.actors[super.actorIndex].x += super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 3;
            return;

        case 24:
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 3;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 1;
            return;

        case 25:
            // Falls through into default, which only returns.
            super.actors[super.actorIndex].x -= super.actors[super.actorIndex].stride - 1;
            super.actors[super.actorIndex].y -= super.actors[super.actorIndex].stride - 3;
        default:
            return;

        case 27:
            if (super.animSet == 1) {
                // Counts 0 to 15, then wraps.
                super.actors[super.actorIndex].counter = (super.actors[super.actorIndex].counter + 1) % 16;
            }
            super.actors[super.actorIndex].y++;
            return;

        case 30:
        case 31:
        case 32:
            super.actors[super.actorIndex].y += super.actors[super.actorIndex].stride;
            if (!super.scrollStopped) {
                super.actors[super.actorIndex].y++;
            }
            return;

        case 33:
            break;

        case 35:
            super.actors[super.actorIndex].y--;
            return;

        case 38:
            super.actors[super.actorIndex].counter = (super.actors[super.actorIndex].counter + 4) % 16;
            return;
        }
    }

    public void loadSounds() {
        // These are the byte lengths of /0.ott to /7.ott. Each must equal its resource's size,
        // since a buffer of exactly that length is handed to Sound.
        int[] sizes = {116, 18, 70, 41, 23, 99, 25, 52};

        try {
            for (int i = 0; i < 8; i++) {
                // Any failure ends the loop without notice and leaves later entries of sounds
                // null.
                dataStream = getClass().getResourceAsStream("/" + i + ".ott");

                byte[] tmpBuf = new byte[sizes[i]];

                dataStream.read(tmpBuf, 0, sizes[i]);
                dataStream.close();
                sounds[i] = new Sound(tmpBuf, Sound.FORMAT_TONE);
                // After the loop, currentSound is the last sound loaded and soundIndex is 7.
                currentSound = sounds[i];
                soundIndex = i;
            }
            dataStream = null;
        } catch (Exception e) {}
    }

    /**
     * Record 1 holds keyBuf, record 2 holds five high scores in 20 bytes, and records 3 to 8 are
     * save slots of ten ints in 40 bytes. type 0 or 1 loads keyBuf and the scores; type 2 and up
     * loads slot record type + 1.
     */
    public void loadRecords(int type) {
        System.gc();
        try {
            recordStore = RecordStore.openRecordStore("dragon1", true);

            byte[] buff = new byte[40];
            byte[] dst = new byte[20];

            // Fewer than two records means a new store. It is filled in order so that addRecord
            // hands out ids 1 to 8, matching the layout. Nothing is read back on this path.
            if (recordStore.getNumRecords() < 2) {
                // These are the default settings; saveRecords treats keyBuf[1] of 0 as sound off.
                super.keyBuf[0] = 1;
                super.keyBuf[1] = 1;
                super.keyBuf[2] = 0;
                super.keyBuf[3] = 1;
                for (int i = buff.length - 1; i >= 0; i--) {
                    buff[i] = 0;
                }
                recordStore.addRecord(super.keyBuf, 0, super.keyBuf.length);
                recordStore.addRecord(dst, 0, dst.length);
                recordStore.addRecord(buff, 0, buff.length);
                recordStore.addRecord(buff, 0, buff.length);
                recordStore.addRecord(buff, 0, buff.length);
                recordStore.addRecord(buff, 0, buff.length);
                recordStore.addRecord(buff, 0, buff.length);
                recordStore.addRecord(buff, 0, buff.length);
                // An empty slot is nine zero ints followed by 19, which loads into hero.speed.
                writeInt(buff, 0, 0);
                writeInt(buff, 4, 0);
                writeInt(buff, 8, 0);
                writeInt(buff, 12, 0);
                writeInt(buff, 16, 0);
                writeInt(buff, 20, 0);
                writeInt(buff, 24, 0);
                writeInt(buff, 28, 0);
                writeInt(buff, 32, 0);
                writeInt(buff, 36, 19);

                recordStore.setRecord(3, buff, 0, buff.length);
                recordStore.setRecord(4, buff, 0, buff.length);
                recordStore.setRecord(5, buff, 0, buff.length);
                recordStore.setRecord(6, buff, 0, buff.length);
                recordStore.setRecord(7, buff, 0, buff.length);
                recordStore.setRecord(8, buff, 0, buff.length);
            } else if (type < 2) {
                super.keyBuf = recordStore.getRecord(1);
                byte[] scoreRecord = recordStore.getRecord(2);

                for (int j = 0; j < 5; j++) {
                    highScores[j] = readInt(scoreRecord, j * 4);
                }
            } else {
                // type 2 reads record 3, and type 7 reads record 8.
                byte[] saveRecord = recordStore.getRecord(type + 1);
                super.hero.kind = readInt(saveRecord, 0);
                super.hero.scoreValue = readInt(saveRecord, 4);
                super.progress[0] = readInt(saveRecord, 8);
                super.progress[1] = readInt(saveRecord, 12);
                super.progress[2] = readInt(saveRecord, 16);
                super.progress[3] = readInt(saveRecord, 20);
                super.progress[4] = readInt(saveRecord, 24);
                super.combo = readInt(saveRecord, 28);
                super.cameraY = readInt(saveRecord, 32);
                super.hero.speed = readInt(saveRecord, 36);

                // The score at offset 4 is read and then discarded, so a loaded game starts from
                // 0.
                super.hero.scoreValue = 0;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    public void saveRecords(int type) {
        // type 0 writes keyBuf and type 1 writes the high scores; both return here without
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
                    recordStore.setRecord(1, super.keyBuf, 0, super.keyBuf.length);
                    // Turning sound off stops the current sound and sets soundIndex to 100,
                    // outside the 0 to 7 range of sounds.
                    if (super.keyBuf[1] == 0) {
                        currentSound.stop();
                        soundIndex = 100;
                    }
                }
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
            return;
        } else if (type < 5) {
            // keyBuf[0] rises by at most one per call and never past 3. type 4 raises 2 to 3; type
            // 2 leaves 1 unchanged.
            if ((super.keyBuf[0] < (type - 1)) && (super.keyBuf[0] < 3)) {
                super.keyBuf[0]++;
                try {
                    recordStore = RecordStore.openRecordStore("dragon1", true);
                    recordStore.setRecord(1, super.keyBuf, 0, super.keyBuf.length);
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        } else if ((super.keyBuf[3] <= (type - 4)) && (super.keyBuf[3] < 3)) {
            super.keyBuf[3]++;
            try {
                recordStore = RecordStore.openRecordStore("dragon1", true);
                recordStore.setRecord(1, super.keyBuf, 0, super.keyBuf.length);
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        // Order and offsets must mirror loadRecords: 0 kind, 4 score, 8 to 24 progress, 28 combo,
        // 32 cameraY and 36 speed.
        savedScore = super.hero.kind;
        counter = super.hero.scoreValue;
        savedProgress0 = super.progress[0];
        frameCount = super.progress[1];
        savedProgress2 = super.progress[2];
        frameCounter2 = super.progress[3];
        cursorX = super.progress[4];
        cursorY = super.combo;
        savedBf = super.cameraY;
        difficulty = super.hero.speed;
        try {
            recordStore = RecordStore.openRecordStore("dragon1", true);
            byte[] dst = new byte[40];
            writeInt(dst, 0, savedScore);
            writeInt(dst, 4, counter);
            writeInt(dst, 8, savedProgress0);
            writeInt(dst, 12, frameCount);
            writeInt(dst, 16, savedProgress2);
            writeInt(dst, 20, frameCounter2);
            writeInt(dst, 24, cursorX);
            writeInt(dst, 28, cursorY);
            writeInt(dst, 32, savedBf);
            writeInt(dst, 36, difficulty);
            // type 2 to 7 write records 3 to 8.
            recordStore.setRecord(type + 1, dst, 0, dst.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * Keeps highScores in descending order. The score goes before the first strictly lower entry,
     * and the last entry drops off. [50, 40, 30, 20, 10] with 35 becomes [50, 40, 35, 30, 20]. A
     * tie goes below the equal entry, and a score above no entry changes nothing.
     */
    public void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (highScores[i] < super.hero.scoreValue) {
                // At the last place there is nothing to shift.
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
        // Masking with 0xFF stops negative bytes from sign-extending into the upper bits.
        return (0xFF & val[0 + index]) << 24 | (0xFF & val[1 + index]) << 16
               | (0xFF & val[2 + index]) << 8
               | (0xFF & val[3 + index]) << 0;
    }

    /**
     * This mirrors readInt: 300 is stored as 0, 0, 1, 44.
     */
    private void writeInt(byte[] dst, int i, int val) {
        dst[0 + i] = (byte) ((val >> 24) & 0xFF);
        dst[1 + i] = (byte) ((val >> 16) & 0xFF);
        dst[2 + i] = (byte) ((val >> 8) & 0xFF);
        dst[3 + i] = (byte) ((val >> 0) & 0xFF);
    }

    public void paint(Graphics g) {
        updateSoftKeys();

        // All drawing is clipped to the 96 by 65 screen.
        g.setClip(0, 0, 96, 65);
        switch (super.score) {
        case 1:
            drawLoadingScreen(g);

            break;

        case 2:
            drawBackground(g);
            if (super.redrawAll) {
                drawTrail(g);
            }
            renderSprites(g);
            drawEffects(g);
            drawTitleScreen(g);
            if (super.playing) {
                // MENU_ITEMS is static and shared, so each state rewrites entry 1 before drawing
                // the menu.
                MENU_ITEMS[1] = "Play";
                drawMenuList(g, MENU_ITEMS, super.multiplier, 1,
                             MENU_ITEMS.length - 1, 0xceffff, 0x404040, 0,
                             0xffffff, 0, 0x8080ff, -1);
                drawOptionLabels(g);
            }
            drawMessageBar(g);

            break;

        case 3:
            if (!super.isNew) {
                if (super.animating == false) {
                    // Draw order sets the layering: background first, then sprites and shots, with
                    // the HUD last. Moving a call changes what covers what.
                    drawBackground(g);
                    renderSprites(g);
                    updateParticles(g);
                    if ((super.phase == 1) && (super.redrawAll == true)) {
                        drawTrail(g);
                    }
                    if (super.hero.dead == false) {
                        if (super.started) {
                            drawGroundRow(g);
                        }
                        if (super.inWave) {
                            drawBeam(g);
                        }
                        if (super.needsRedraw) {
                            drawSlots(g);
                        }
                        if (super.bossFight) {
                            drawRingEffect(g);
                        }
                    }
                    drawBullets(g);
                    drawEffects(g);
                    drawPickups(g);
                    if (!super.airborne) {
                        drawPlayerEffects(g);
                        if (super.finished) {
                            drawStageClearMessage(g);
                        }
                        // The start message shows only while sliceIndex is below 25.
                        if (super.sliceIndex < 25) {
                            drawStartMessage(g);
                        }
                    }
                    drawScore(g);
                    drawInventory(g);
                    drawSelectionBox(g);
                    drawHud(g);
                    drawEnergyBar(g);
                    drawLifeRow(g);
                    if (super.airborne) {
                        drawGameOverMessage(g);
                    }
                } else {
                    clearScreenWhite(g);
                    drawEndMessage(g);
                }
            } else {
                MENU_ITEMS[1] = "Restart";
                drawMenuList(g, MENU_ITEMS, super.multiplier, 0,
                             MENU_ITEMS.length, 0xceffff, 0x404040, 0,
                             0xffffff, 0, 0x8080ff, -1);
                drawOptionLabels(g);
                drawMessageBar(g);
            }

            break;

        case 4:
            clearScreen(g);
            drawResultScreen(g, super.bgOffset);
            if (super.isNew) {
                MENU_ITEMS[1] = "Restart";
                drawMenuList(g, MENU_ITEMS, super.multiplier, 0,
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
            drawLoadingScreen2(g);

            break;
        }
    }

    private void drawLoadingScreen2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);

        g.setColor(0xffffff);
        g.setFont(font);
        // HCENTER with TOP centres the text across and puts its top edge at mid-height.
        g.drawString("Loading...", 96 / 2, 65 / 2, Graphics.HCENTER
                     | Graphics.TOP);
    }

}
