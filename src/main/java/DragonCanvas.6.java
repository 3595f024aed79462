import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DragonCanvas extends FullCanvas implements Runnable {

    public int unitIndex;
    public int shotIndex2;
    public int enemyIndex2;

    public Unit player = null;
    public Unit[] enemies = null;
    public Unit[] creatures = null;
    public Unit[] shots = null;

    public int stage;

    public boolean bossMode = false;

    public boolean bgmPlaying = false;

    public boolean allowInput = false;

    public boolean isFalling;

    public boolean fireStreamActive = false;

    /**
     * Scratch values for the enemy being updated, refreshed from the move table on each
     * updateEnemy call.
     */
    public short command;
    public short duration;
    public short argument;
    public short category;
    public short endStep;

    public int[] enemyKinds;
    public int itemCount = 0;
    public int bombSlots = 0;

    public String[] dialoguePages = null;

    protected final Font fntNormal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private void updateShots() {
        // Assumes shots has at least 40 entries and creatures at least 25. shotIndex2 is a field,
        // so it keeps the last index after the loop.
        for (shotIndex2 = 0; shotIndex2 < 40; ++shotIndex2) {
            if (shots[shotIndex2].active) {
                // The downward drift runs before the hasHit checks below, so hit shots still fall
                // one unit per update while isFalling is set. They skip everything after the
                // continue, including the bounds check and normal movement.
                if (shots[shotIndex2].hasHit && isFalling) {
                    ++shots[shotIndex2].y;
                }
                if (shots[shotIndex2].type == 4) {
                    if (shots[shotIndex2].hasHit) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (creatures[m].active
                                && player.active
                                && absDiff(shots[shotIndex2].x, creatures[m].x) <= shots[shotIndex2].halfWidth + creatures[m].halfWidth + 2
                                && absDiff(shots[shotIndex2].y, creatures[m].y) <= shots[shotIndex2].halfHeight + creatures[m].halfHeight + 2) {
                            shots[shotIndex2].hasHit = true;
                            creatures[m].active = false;
                        }
                    }
                    shots[shotIndex2].frame++;
                    // frame is incremented first, so re-aiming happens at frames 5, 10, ... 55:
                    // eleven times, then the shot keeps its last direction.
                    if (shots[shotIndex2].frame % 5 == 0 && shots[shotIndex2].frame < 60 && player.active) {
                        aimShotDial12(player.x - shots[shotIndex2].x, player.y - shots[shotIndex2].y, shotIndex2);
                    }
                } else if (shots[shotIndex2].type == 5) {
                    if (shots[shotIndex2].hasHit) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (creatures[m].active
                                && player.active
                                && absDiff(shots[shotIndex2].x, creatures[m].x) <= shots[shotIndex2].halfWidth + creatures[m].halfWidth
                                && absDiff(shots[shotIndex2].y, creatures[m].y) <= shots[shotIndex2].halfHeight + creatures[m].halfHeight) {
                            shots[shotIndex2].hasHit = true;
                            creatures[m].active = false;
                        }
                    }
                    shots[shotIndex2].frame++;
                    // Only frames 5 and 10 pass this test, so this type re-aims twice.
                    if (shots[shotIndex2].frame % 5 == 0 && shots[shotIndex2].frame < 12 && player.active) {
                        aimShotDial8(player.x - shots[shotIndex2].x, player.y - shots[shotIndex2].y, shotIndex2);
                    }
                } else if (shots[shotIndex2].type == 6) {
                    // Timed animation; the hit box grows to 14 and shrinks back to 9. Frames 0..21
                    // keep whatever half size the shot already had. At frame 46 it deactivates.
                    if (shots[shotIndex2].frame < 15) {
                        shots[shotIndex2].spriteIndex = 0;
                    } else if (shots[shotIndex2].frame < 22) {
                        shots[shotIndex2].spriteIndex = 1;
                    } else if (shots[shotIndex2].frame < 25) {
                        shots[shotIndex2].halfWidth = 7;
                        shots[shotIndex2].halfHeight = 7;
                        shots[shotIndex2].spriteIndex = 2;
                    } else if (shots[shotIndex2].frame < 28) {
                        shots[shotIndex2].halfWidth = 9;
                        shots[shotIndex2].halfHeight = 9;
                        shots[shotIndex2].spriteIndex = 3;
                    } else if (shots[shotIndex2].frame < 35) {
                        shots[shotIndex2].halfWidth = 14;
                        shots[shotIndex2].halfHeight = 14;
                        shots[shotIndex2].spriteIndex = 4;
                    } else if (shots[shotIndex2].frame < 40) {
                        shots[shotIndex2].halfWidth = 12;
                        shots[shotIndex2].halfHeight = 12;
                        shots[shotIndex2].spriteIndex = 5;
                    } else if (shots[shotIndex2].frame < 43) {
                        shots[shotIndex2].halfWidth = 9;
                        shots[shotIndex2].halfHeight = 9;
                        shots[shotIndex2].spriteIndex = 6;
                    } else if (shots[shotIndex2].frame < 46) {
                        shots[shotIndex2].spriteIndex = 7;
                    } else {
                        shots[shotIndex2].active = false;
                    }
                    shots[shotIndex2].frame++;
                } else if (shots[shotIndex2].type == 7) {
                    if (shots[shotIndex2].hasHit) {
                        continue;
                    }
                    for (int m = 0; m < 25; ++m) {
                        if (creatures[m].active
                                && player.active
                                && absDiff(shots[shotIndex2].x, creatures[m].x) <= shots[shotIndex2].halfWidth + creatures[m].halfWidth
                                && absDiff(shots[shotIndex2].y, creatures[m].y) <= shots[shotIndex2].halfHeight + creatures[m].halfHeight) {
                            shots[shotIndex2].hasHit = true;
                            creatures[m].active = false;
                        }
                    }
                    shots[shotIndex2].frame++;
                    if (shots[shotIndex2].frame % 5 == 0 && shots[shotIndex2].frame < 60 && player.active) {
                        aimShotDial8(player.x - shots[shotIndex2].x, player.y - shots[shotIndex2].y, shotIndex2);
                    }
                }
                // The shot is culled when x leaves 0..176 or y leaves 0..208, both inclusive.
                // Culling is checked before the move, so a shot can sit one step outside the range
                // for one update.
                if (shots[shotIndex2].y > 208 || shots[shotIndex2].x < 0 || shots[shotIndex2].x > 176 || shots[shotIndex2].y < 0) {
                    shots[shotIndex2].active = false;
                } else {
                    shots[shotIndex2].x += shots[shotIndex2].speed * shots[shotIndex2].dirX;
                    shots[shotIndex2].y += shots[shotIndex2].speed * shots[shotIndex2].dirY;
                }
            }
        }
    }

    /**
     * Updates enemies[enemyIndex2], which the caller sets. command, duration, argument, category
     * and endStep are overwritten with this enemy's current step on every call.
     */
    private void updateEnemy(){
           // Looping enemies are sent back to an earlier step before the table lookup below, so
           // the step read from the table is the reset one. Each reset also zeroes stepTick, so
           // the target step runs its full duration.
           if (enemies[enemyIndex2].looping) {
                if (stage == 1) {
                    if (bossMode && enemies[enemyIndex2].step > 9) {
                        enemies[enemyIndex2].step = 2;
                        enemies[enemyIndex2].stepTick = 0;
                    } else if (bgmPlaying && enemies[enemyIndex2].step > 12) {
                        enemies[enemyIndex2].step = 3;
                        enemies[enemyIndex2].stepTick = 0;
                    }
                } else if (stage == 2) {
                    if (enemies[enemyIndex2].kind == 16) {
                        if (enemies[enemyIndex2].step > 6) {
                            enemies[enemyIndex2].step = 2;
                            enemies[enemyIndex2].stepTick = 0;
                        }
                    } else if (enemies[enemyIndex2].kind == 19) {
                        if (enemies[enemyIndex2].step > 11) {
                            enemies[enemyIndex2].step = 2;
                            enemies[enemyIndex2].stepTick = 0;
                        }
                    } else if (enemies[enemyIndex2].step > 3) {
                        enemies[enemyIndex2].step = 2;
                        enemies[enemyIndex2].stepTick = 0;
                    }
                } else if (stage == 3) {
                    if (bossMode && enemies[enemyIndex2].step > 11) {
                        enemies[enemyIndex2].step = 2;
                        enemies[enemyIndex2].stepTick = 0;
                    } else if (bgmPlaying && enemies[enemyIndex2].step > 5) {
                        enemies[enemyIndex2].step = 2;
                        enemies[enemyIndex2].stepTick = 0;
                    }
                }
            }
        if (stage == 1) {
            // Row layout: index 2 holds endStep, index 3 holds category, and step n reads its
            // command, duration and argument from 3n+2, 3n+3 and 3n+4. For example, step 2 reads
            // 8, 9 and 10.
            this.command = (short) EnemyMove1.TYPE_MOVE1[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 2];
            this.duration = (short) EnemyMove1.TYPE_MOVE1[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 3];
            this.argument = (short) EnemyMove1.TYPE_MOVE1[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 4];
            this.category = (short) EnemyMove1.TYPE_MOVE1[enemies[enemyIndex2].type][3];
            this.endStep = (short) EnemyMove1.TYPE_MOVE1[enemies[enemyIndex2].type][2];
        } else if (stage == 2) {
            this.command = (short) EnemyMove2.TYPE_MOVE2[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 2];
            this.duration = (short) EnemyMove2.TYPE_MOVE2[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 3];
            this.argument = (short) EnemyMove2.TYPE_MOVE2[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 4];
            this.category = (short) EnemyMove2.TYPE_MOVE2[enemies[enemyIndex2].type][3];
            this.endStep = (short) EnemyMove2.TYPE_MOVE2[enemies[enemyIndex2].type][2];
        } else if (stage == 3) {
            this.command = (short) EnemyMove3.TYPE_MOVE3[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 2];
            this.duration = (short) EnemyMove3.TYPE_MOVE3[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 3];
            this.argument = (short) EnemyMove3.TYPE_MOVE3[enemies[enemyIndex2].type][enemies[enemyIndex2].step * 3 + 4];
            this.category = (short) EnemyMove3.TYPE_MOVE3[enemies[enemyIndex2].type][3];
            this.endStep = (short) EnemyMove3.TYPE_MOVE3[enemies[enemyIndex2].type][2];
        }
        // A step runs for duration + 1 updates, because stepTick enters at 0..duration. For
        // example, duration 3 gives entries at 0, 1, 2 and 3. On the last one the shot fires, the
        // step advances, and stepTick is set to -1 so the increment below leaves it at 0. This
        // update still uses the finished step's command; the next step's values are read on the
        // next call.
        if (enemies[enemyIndex2].stepTick == duration) {
            if (argument != 0) {
                spawnShot(category, argument);
            }
            // At the last step the enemy is deactivated and returns before any movement or sprite
            // change this update.
            if (enemies[enemyIndex2].step == endStep) {
                enemies[enemyIndex2].active = false;
                return;
            }
            enemies[enemyIndex2].step++;
            enemies[enemyIndex2].stepTick = -1;
        }
        enemies[enemyIndex2].stepTick++;
           switch (category) {
               case 0:
                   if (command == 27) {
                       enemies[enemyIndex2].rotating = true;
                   } else {
                       enemies[enemyIndex2].rotating = false;
                   }

                   break;
               case 1:
                   // Category 1 with command 26 moves down 5 and returns. That skips the drift
                   // cancel and the command switch below.
                   if (command == 26) {
                       enemies[enemyIndex2].y += 5;
                       return;
                   }
                   break;
               case 4:
                   // Rotation starts only from the second update of the step, since stepTick is 0
                   // on the first.
                   if (command == 38 && enemies[enemyIndex2].stepTick != 0) {
                       enemies[enemyIndex2].rotating = true;
                   } else {
                       enemies[enemyIndex2].rotating = false;
                   }
                   break;
               case 12:
                   if (command == 30) {
                       enemies[enemyIndex2].spriteIndex = 1;
                   } else if (command == 31) {
                       enemies[enemyIndex2].spriteIndex = 2;
                   } else if (command == 32) {
                       enemies[enemyIndex2].spriteIndex = 3;
                   }
                   break;
               case 23:
               case 51:
                   if (command == 11) {
                       enemies[enemyIndex2].spriteIndex = 0;
                   } else if (command == 33) {
                       enemies[enemyIndex2].spriteIndex = 1;
                   } else {
                       enemies[enemyIndex2].spriteIndex = 2;
                   }
                   break;
               case 24:
                   switch (command) {
                       case 9:
                           enemies[enemyIndex2].spriteIndex = 6;
                           break;
                       case 10:
                           enemies[enemyIndex2].spriteIndex = 2;
                           break;
                       case 11:
                           enemies[enemyIndex2].spriteIndex = 0;
                           break;
                       case 12:
                           enemies[enemyIndex2].spriteIndex = 4;
                           break;
                       case 13:
                           enemies[enemyIndex2].spriteIndex = 7;
                           break;
                       case 14:
                           enemies[enemyIndex2].spriteIndex = 1;
                           break;
                       case 15:
                           enemies[enemyIndex2].spriteIndex = 5;
                           break;
                       case 16:
                           enemies[enemyIndex2].spriteIndex = 3;
                           break;
                   }
                   break;
           }
           // Commands 0..8 and 27 all add one to y below. This decrement cancels that drift
           // whenever bossMode, bgmPlaying or allowInput is set.
           if ((bossMode || bgmPlaying || allowInput) && (command <= 8 || command == 27)) {
               enemies[enemyIndex2].y--;

           }
           // Commands 0..8 equal commands 9..16 plus a one-unit downward drift. Diagonals use
           // speed - 1 per axis, e.g. speed 3 moves 2 and 2. Commands 18..25 are uneven diagonals,
           // e.g. speed 4 moves 1 and 3. Commands not listed leave the position unchanged.
           switch (command) {
               case 0:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed;
                   ++enemies[enemyIndex2].y;
                   break;
               case 1:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed;
                   ++enemies[enemyIndex2].y;
                   break;
               case 2:
               // Commands 30..32 move like command 2 (speed + 1 downward); category 12 picks their
               // sprite above.
               case 30:
               case 31:
               case 32:
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed;
                   ++enemies[enemyIndex2].y;
                   break;
               case 3:
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed;
                   ++enemies[enemyIndex2].y;
                   break;
               case 4:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   ++enemies[enemyIndex2].y;
                   break;
               case 5:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   ++enemies[enemyIndex2].y;
                   break;
               case 6:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   ++enemies[enemyIndex2].y;
                   break;
               case 7:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   ++enemies[enemyIndex2].y;
                   break;
               case 8:
               case 34:
                   ++enemies[enemyIndex2].y;
                   break;
               case 9:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed;
                   break;
               case 10:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed;
                   break;
               case 11:
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed;
                   break;
               case 12:
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed;
                   break;
               case 13:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   break;
               case 14:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   break;
               case 15:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   break;
               case 16:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   break;
               case 17:
                   if (category == 4) {
                       // frame cycles through 0, 4, 8, 12 while it starts as a multiple of 4.
                       enemies[enemyIndex2].frame = (enemies[enemyIndex2].frame + 4) % 16;
                   }
                   break;
               case 18:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 3;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   break;
               case 19:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 3;
                   break;
               case 20:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 3;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 1;
                   break;
               case 21:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y += enemies[enemyIndex2].speed - 3;
                   break;
               case 22:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 3;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   break;
               case 23:
                   enemies[enemyIndex2].x += enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 3;
                   break;
               case 24:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 3;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 1;
                   break;
               case 25:
                   enemies[enemyIndex2].x -= enemies[enemyIndex2].speed - 1;
                   enemies[enemyIndex2].y -= enemies[enemyIndex2].speed - 3;
                   break;
               case 27:
                   if (category == 1) {
                       enemies[enemyIndex2].frame = (enemies[enemyIndex2].frame + 1) % 16;
                   }
                   ++enemies[enemyIndex2].y;
                   break;
               case 33:
                   break;
               case 35:
                   --enemies[enemyIndex2].y;
                   break;
               case 38:
                   enemies[enemyIndex2].frame = (enemies[enemyIndex2].frame + 4) % 16;
                   break;
           }

    }

    private void loadStory() {
        // The wrapped result replaces any previous pages.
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

    /**
     * Shared by all instances. Index n holds /sound/n.mid.
     */
    public static Player[]SOUNDS = new Player[7];

    protected void loadSound() {
        // Any failure ends the loop silently, so later entries stay null.
        try {
            for (int sound = 0; sound < 7; ++sound) {
                InputStream is1;
                is1 = this.getClass().getResourceAsStream("/sound/" + sound + ".mid");
                SOUNDS[sound] = Manager.createPlayer(is1, "audio/midi");
                (SOUNDS[sound]).realize();
                is1 = null;
                // Players 0..4 loop 255 times and 5..6 play once.
                if (sound < 5) {
                    (SOUNDS[sound]).setLoopCount(255);
                } else {
                    (SOUNDS[sound]).setLoopCount(1);
                }
            }

        } catch (Exception e1) {
        }
    }


    InputStream is = null;


    protected RecordStore recordStore;


    /**
     * Copies of the values last written by a game-slot save.
     */
    protected int savedType;
    protected int savedLevel;
    protected int savedSlot0;
    protected int savedSlot1;
    protected int savedSlot2;
    protected int savedSlot3;
    protected int savedSlot4;
    protected int savedBonusCopy;
    protected int savedCoins;
    protected int savedLives;

    /**
     * Five ints kept in descending order by insertHighScore, stored as record 2.
     */
    public int[] highScores = new int[5];

    /**
     * Slot 0 or 1 loads options and high scores, and higher slots load a saved game. Any
     * RecordStoreException is swallowed, leaving fields as they were.
     */
    protected void loadProgress(int slot) {
        System.gc();
        try {
            this.recordStore = RecordStore.openRecordStore("dragon1", true);
            byte[] buf = new byte[40];
            byte[] buf1 = new byte[20];
            // First run: fewer than two records means a new store. It is built with IDs 1..8:
            // options, 20 bytes of high scores, then six 40-byte slots. The slots are rewritten
            // with zeros except lives = 19 at offset 36. Nothing is loaded into fields on this
            // path.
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
                this.recordStore.addRecord(buf1, 0, buf1.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);
                this.recordStore.addRecord(buf, 0, buf.length);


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
                options = this.recordStore.getRecord(1);
                byte[] record = this.recordStore.getRecord(2);
                for (int j = 0; j < 5; j++) {
                    this.highScores[j] = this.readInt(record, 4 * j);
                }
            } else {
                // Slot s lives in record s + 1, so slots 2..7 map to records 3..8. The field
                // offsets here must match saveProgress.
                byte[] record = this.recordStore.getRecord(slot + 1);
                player.type = this.readInt(record, 0);
                player.score = this.readInt(record, 4);
                enemyKinds[0] = this.readInt(record, 8);
                enemyKinds[1] = this.readInt(record, 12);
                enemyKinds[2] = this.readInt(record, 16);
                enemyKinds[3] = this.readInt(record, 20);
                enemyKinds[4] = this.readInt(record, 24);
                this.itemCount = this.readInt(record, 28);
                this.bombSlots = this.readInt(record, 32);
                player.lives = this.readInt(record, 36);
                // The stored score at offset 4 is read and then reset, so a loaded game always
                // starts at 0.
                player.score = 0;
            }
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Slot 0 writes options to record 1 and slot 1 writes high scores to record 2. Slots 2..4 and
     * 5 and up write a 40-byte game record to record slot + 1. Only records up to 8 exist, so slot
     * must be at most 7.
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
            // Progress advances by at most one per save and is capped at 3. For example, saving
            // slot 3 with options[0] = 1 raises it to 2. The game record is written either way.
            if (options[0] < slot - 1 && options[0] < 3) {
                options[0] = (byte) (options[0] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, options, 0, options.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }

            }
            this.savedType = player.type;
            this.savedLevel = player.score;
            this.savedSlot0 = enemyKinds[0];
            this.savedSlot1 = enemyKinds[1];
            this.savedSlot2 = enemyKinds[2];
            this.savedSlot3 = enemyKinds[3];
            this.savedSlot4 = enemyKinds[4];
            this.savedBonusCopy = this.itemCount;
            this.savedCoins = this.bombSlots;
            this.savedLives = player.lives;
            // Layout: type 0, score 4, enemyKinds 8..24, itemCount 28, bombSlots 32, lives 36.
            // loadProgress reads the same offsets.
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] buf = new byte[40];
                this.writeInt(buf, 0, this.savedType);
                this.writeInt(buf, 4, this.savedLevel);
                this.writeInt(buf, 8, this.savedSlot0);
                this.writeInt(buf, 12, this.savedSlot1);
                this.writeInt(buf, 16, this.savedSlot2);
                this.writeInt(buf, 20, this.savedSlot3);
                this.writeInt(buf, 24, this.savedSlot4);
                this.writeInt(buf, 28, this.savedBonusCopy);
                this.writeInt(buf, 32, this.savedCoins);
                this.writeInt(buf, 36, this.savedLives);
                this.recordStore.setRecord(slot + 1, buf, 0, buf.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        } else {
            // Same rule as above for slots 5 and up, measured against slot - 4 and stored in
            // options[3].
            if (options[3] < slot - 4 && options[3] < 3) {
                options[3] = (byte) (options[3] + 1);
                try {
                    this.recordStore = RecordStore.openRecordStore("dragon1", true);
                    this.recordStore.setRecord(1, options, 0, options.length);
                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }

            }
            this.savedType = player.type;

            this.savedLevel = player.score;
            this.savedSlot0 = enemyKinds[0];
            this.savedSlot1 = enemyKinds[1];
            this.savedSlot2 = enemyKinds[2];
            this.savedSlot3 = enemyKinds[3];
            this.savedSlot4 = enemyKinds[4];
            this.savedBonusCopy = this.itemCount;
            this.savedCoins = this.bombSlots;
            this.savedLives = player.lives;
            try {
                this.recordStore = RecordStore.openRecordStore("dragon1", true);
                byte[] buf = new byte[40];
                this.writeInt(buf, 0, this.savedType);
                this.writeInt(buf, 4, this.savedLevel);
                this.writeInt(buf, 8, this.savedSlot0);
                this.writeInt(buf, 12, this.savedSlot1);
                this.writeInt(buf, 16, this.savedSlot2);
                this.writeInt(buf, 20, this.savedSlot3);
                this.writeInt(buf, 24, this.savedSlot4);
                this.writeInt(buf, 28, this.savedBonusCopy);
                this.writeInt(buf, 32, this.savedCoins);
                this.writeInt(buf, 36, this.savedLives);
                this.recordStore.setRecord(slot + 1, buf, 0, buf.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }

        }
    }

    /**
     * Stored as record 1, with all four bytes written together. First-run defaults are 1, 1, 0, 1.
     */
    public byte[] options = new byte[4];

    /**
     * Inserts player.score before the first entry it strictly beats, so ties go below existing
     * scores. The last entry drops off. For example, {50,40,30,20,10} with 35 becomes
     * {50,40,35,30,20}. This does not persist; saveProgress(1) does.
     */
    protected void insertHighScore() {
        for (int i = 0; i < 5; i++) {
            if (this.highScores[i] < player.score) {
                // At i = 4 nothing needs shifting; the last entry is simply replaced.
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
        // Masking with 0xFF stops sign extension; without it a byte 0x80 would read as -128 and
        // set every higher bit. Needs offset + 3 within buf.
        return (buf[0 + offset] & 0xFF) << 24 |
                (buf[1 + offset] & 0xFF) << 16 |
                (buf[2 + offset] & 0xFF) << 8 |
                (buf[3 + offset] & 0xFF);
    }

    /**
     * Big-endian, mirroring readInt. For example, 19 is stored as 00 00 00 13.
     */
    private void writeInt(byte[] buf, int offset, int i) {
        buf[0 + offset] = (byte) (i >> 24 & 0xFF);
        buf[1 + offset] = (byte) (i >> 16 & 0xFF);
        buf[2 + offset] = (byte) (i >> 8 & 0xFF);
        buf[3 + offset] = (byte) (i >> 0 & 0xFF);

    }

}
