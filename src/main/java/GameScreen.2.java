import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PlayCanvas implements Runnable {
    public Sound[] sounds = new Sound[8];
    public Sound currentSound = null;
    public int soundIndex;

    public Image titleImage = null;
    public Image arrowImage = null;
    public Image backImage = null;

    private Image[] images = new Image[5];
    private Graphics[] graphicsBuffers = new Graphics[5];
    public final Font font = Font.getFont(32, 0, 8);
    public Image[] images2 = new Image[4];
    private Midlet midlet = null;
    private Thread thread;
    public boolean paused2;
    public int counter;
    public int difficulty;
    public static final String[] menuItems = new String[]{"Settings", "Sound On"};
    private byte mode = 0;
    public DirectGraphics directGraphics;

    public void run() {
        // The title images are loaded before score becomes 1, so the first paint of state 1 has
        // them.
        super.score = 0;
        this.paused2 = true;
        try {
            this.titleImage = Image.createImage("/com2us.png");
            this.arrowImage = Image.createImage("/Arrow.png");
        } catch (Exception ex) {
        }
        super.score = 1;
        this.loadStage1Images();
        this.loadCommonImages();
        this.loadSounds();
        super.labels = this.wrapText(this.font, "In Dragon Fire 2, you can move your dragon in four directions (up, down, left, right) while attacking.&There are three kinds of attack - basic, item and breath attack.&1. Basic attack - Your dragon shoots fireballs automatically, which increase in strength with power ups.&2. Item attack - With items obtained from destroying certain objects, you can reinforce your attacks. Items vary from a red circular egg that fortifies the basic attack strength by up to 9 levels to three kinds of scroll items, which can be used when in greatest danger. The scroll items come in three colors - red, yellow and blue. When used, the red scroll will allow your dragon to spew a powerful stream of fire. The blue scroll will form a shield around your dragon to protect it from attacks for a limited time, while the yellow scroll will summon lightning to destroy your enemies. You can collect up to 5 scrolls, which are selected by pressing 1 and activated by pressing 3. Besides these items, there is a blue flask that replenishes your energy.&3. Breath attack - Press number 5 on your keypad. You'll see the fire gauge charge up at the bottom left of the screen. Wait until it's fully charged and then release to shoot flames (breath attack). Should you release the button prior to being fully charged, the flames will not be released. Note that the dragon can't move around when charging.&&[Key Instructions]&1. Use 2, 4, 6, 8 to move around.&2. To charge breath attacks, press number 5. To discharge, simply release.&3. Press 1 to select the scroll item you want and then press 3 to use.&4. Press the right soft key to pause the game.", 86);
        this.loadRecords(1);
        super.chainCount = 1;
        this.advanceStage();
        while (true) {
            // score holds the screen state. 0 is loading, 1 title, 2 menu, 3 play, 4 results, and
            // 10 is shown briefly during a reload. States 6 to 8 only repaint.
            switch (super.score) {
                case 1: {
                    super.score = 2;
                    this.repaint();
                    this.pause(50);
                    this.titleImage = null;
                    continue;
                }
                case 2: {
                    // Leaving play through soundOn reloads the menu. soundOn is cleared at the
                    // end, so this reset runs once per request.
                    if (super.soundOn) {
                        super.score = 10;
                        this.repaint();
                        this.pause(10);
                        this.resetPlayer();
                        this.advanceStage();
                        super.multiplier = 1;
                        super.isNew = false;
                        super.dirIndex = 2;
                        super.playing = false;
                        super.soundOn = false;
                        super.score = 2;
                    }
                    super.hero.posY = 153;
                    if (super.playing) {
                        this.currentSound.stop();
                    } else if (super.keyBuf[1] == 1) {
                        if (this.soundIndex != 0) {
                            this.currentSound.stop();
                        }
                        // The menu tune restarts only once the current sound's state is 1, so it
                        // is not restarted every frame while playing.
                        if (this.currentSound.getState() == 1) {
                            this.currentSound = this.sounds[0];
                            this.soundIndex = 0;
                            this.currentSound.play(1);
                        }
                    }
                    if (super.focused) {
                        this.repaint();
                        this.pause(80);
                        continue;
                    }
                }
                // state 2 without focus runs the game step as well
                case 3: {
                    this.pause(40);
                    if (!super.isNew) {
                        // A retry reloads the stage at wave scale, or at scale + 3 when keyBuf[2]
                        // is nonzero. wave is set to scale - 1 before advanceStage, which is
                        // expected to move it on.
                        if (super.paused) {
                            super.score = 10;
                            this.repaint();
                            this.pause(10);
                            this.resetPlayer();
                            if (super.keyBuf[2] == 0) {
                                this.loadRecords(super.scale + 1);
                            } else {
                                this.loadRecords(super.scale + 4);
                            }
                            super.wave = super.scale - 1;
                            this.advanceStage();
                            super.hero.posY = 53;
                            super.bossAlive = true;
                            super.paused = false;
                            super.score = 3;
                        }
                        if (super.gameOver) {
                            super.score = 10;
                            this.repaint();
                            this.pause(10);
                            this.resetPlayer();
                            super.alive = false;
                            this.advanceStage();
                            super.isNew = false;
                            super.hero.posY = 53;
                            super.gameOver = false;
                            super.score = 3;
                        }
                        if (super.fired) {
                            super.fired = false;
                            // Releasing the charge key fires only if the gauge completed and the
                            // hero is alive. complete is cleared either way, so a short press
                            // wastes the charge.
                            if (super.complete && !super.hero.dead) {
                                super.started = true;
                                super.damage = 0;
                                super.gridH = 0;
                                // A new effect never cuts off sound 11 or 12 while they play.
                                // Another sound is stopped first unless its state is already 1,
                                // and the effect plays only while keyBuf[1] is 1.
                                if (super.keyBuf[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == 1)) {
                                    if (this.currentSound.getState() != 1) {
                                        this.currentSound.stop();
                                    }
                                    this.currentSound = this.sounds[3];
                                    this.soundIndex = 3;
                                    this.currentSound.play(1);
                                }
                            }
                            super.complete = false;
                        }
                        if (super.wave == 1 && super.dirIndex == 0 && super.score != 2) {
                            ++super.dirIndex;
                            super.bossAlive = false;
                        }
                        if ((super.wave == 1 && super.dirIndex == 1595) || (super.wave == 2 && super.dirIndex == 1543) || (super.wave == 3 && super.dirIndex == 1805)) {
                            super.hitFlash = false;
                        }
                        if (!super.animating) {
                            // Every 60th slice loads the next tile set. For example, wave 2 at
                            // sliceIndex 120 loads 2 + 12 + 6 = 20.
                            if (super.sliceIndex % 60 == 0 && super.sliceIndex != 0) {
                                super.ammo = 0;
                                super.ammo = 0;
                                this.loadLevelTiles(super.wave + 12 + super.sliceIndex / 60 * 3);
                            }
                            // These ticks are 65, 58 and 90 ticks before the ones that clear
                            // hitFlash. For that span input is ignored and the hero is steered to
                            // 48,53.
                            if ((super.wave == 1 && super.dirIndex == 1530) || (super.wave == 2 && super.dirIndex == 1485) || (super.wave == 3 && super.dirIndex == 1715)) {
                                // While the hero is inactive at this tick the loop restarts before
                                // dirIndex is incremented, so the stage holds at this tick until
                                // the hero is active again.
                                if (!super.hero.active) {
                                    super.hitOnce = false;
                                    this.repaint();
                                    this.pause(80);
                                    continue;
                                }
                                super.hitFlash = true;
                                super.complete = false;
                                super.gridH = 0;
                            }
                            if (super.hitFlash) {
                                super.ready = false;
                                super.lastKey = 0;
                                this.moveTowardHero(48, 53);
                            } else if (super.hideHud) {
                                super.ready = true;
                                super.lastKey = 0;
                                super.hero.posY -= 4;
                            } else {
                                this.handleInput();
                                this.fireShots();
                            }
                            this.moveShots();
                            if (!super.finished) {
                                // per-stage offset into the spawn schedule
                                int n;
                                // Each wave reads its own block of spawnTimes starting at 0, 177
                                // or 333, indexed by mapIndex. Any wave other than 1 or 2 uses the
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
                                // Each entry also raises xpGain, the divisor of the results
                                // formula in state 4.
                                while (PlayCanvas.spawnTimes[n + super.mapIndex] == super.dirIndex) {
                                    ++super.xpGain;
                                    this.spawnNext();
                                    ++super.mapIndex;
                                }
                            }
                            this.updateProjectiles();
                            this.updateEnemyShots();
                            if (super.started) {
                                this.checkHits();
                            }
                            if (super.inWave) {
                                this.checkBreathHits();
                                // The stream lasts while heroType climbs past 50. It then freezes
                                // its origin at the hero's position for the flame phase, which
                                // reuses heroType as its own counter. Setting level to -4 delays
                                // the next auto shot by nine ticks, since fireShots needs level
                                // above 4.
                                if (++super.heroType > 50) {
                                    super.offsetX = super.hero.posX;
                                    super.offsetY = super.hero.posY;
                                    super.inWave = false;
                                    super.needsRedraw = true;
                                    super.heroType = 0;
                                    super.level = -4;
                                }
                            }
                            if (super.needsRedraw) {
                                this.checkFlameHits();
                                if (++super.heroType > 24) {
                                    super.needsRedraw = false;
                                    super.heroType = 0;
                                }
                            }
                            if (super.bossFight) {
                                this.handlePlayerContact();
                            }
                            this.handleBulletHits();
                            super.hitOnce = false;
                            this.updateStage();
                            this.moveEnemies();
                            this.checkPlayerCollisions();
                            this.updateSpriteState();
                            this.checkPickups();
                            // These counters advance once per gameplay tick and drive the spawn
                            // schedule, the shot delay, item cycling and item reuse.
                            ++super.dirIndex;
                            if (super.ready) {
                                ++super.stage;
                            }
                            ++super.level;
                            ++super.bulletSpeed;
                            ++super.reloadTicks;
                        } else {
                            ++super.colIndex;
                            // The ending runs for 60 ticks unless frame reaches -6 or 42 first. It
                            // then performs the same reset as leaving to the menu.
                            if (super.colIndex >= 60 || super.frame == -6 || super.frame == 42) {
                                super.score = 10;
                                this.repaint();
                                this.pause(10);
                                super.animating = false;
                                this.currentSound.stop();
                                super.playing = false;
                                this.resetPlayer();
                                this.advanceStage();
                                super.multiplier = 1;
                                super.isNew = false;
                                super.dirIndex = 2;
                                super.score = 2;
                            }
                        }
                        this.repaint();
                        this.pause(80);
                    } else {
                        this.currentSound.stop();
                        this.repaint();
                        this.pause(100);
                    }
                    continue;
                }
                case 4: {
                    if (super.isNew) {
                        this.currentSound.stop();
                    } else if (super.keyBuf[1] == 1) {
                        if (this.soundIndex != 7) {
                            this.currentSound.stop();
                        }
                        if (this.currentSound.getState() == 1) {
                            this.currentSound = this.sounds[7];
                            this.soundIndex = 7;
                            this.currentSound.play(1);
                        }
                    }
                    if (super.dirIndex == 0) {
                        // This runs only on the first tick of state 4, because updateStage leaves
                        // dirIndex at -1 and the gameplay tick raises it to 0. For example,
                        // goldGain 30 and xpGain 40 give 75. With wave 2 that becomes a bonus of
                        // 15000, plus (speed + 1) * 200 * wave, e.g. 1600 for speed 3.
                        super.timeLeft = super.goldGain * 100 / super.xpGain;
                        super.levelSeed = super.timeLeft * 100 * super.wave;
                        super.startX = (super.hero.speed + 1) * 200 * super.wave;
                        super.startY = super.hero.scoreValue;
                        super.hero.scoreValue = super.startY + super.levelSeed + super.startX;
                        // The score is capped at 7 digits.
                        if (super.hero.scoreValue > 9999999) {
                            super.hero.scoreValue = 9999999;
                        }
                        super.tickCount = 7;
                        // Wave 3 is the last one. Instead of loading the next stage, it records
                        // the high score and sets visible, so the tick with frame -6 starts the
                        // ending rather than another stage.
                        if (super.wave != 3) {
                            this.advanceStage();
                            // A nonzero keyBuf[2] selects the stage set offset by 3, as in the
                            // retry path above.
                            if (super.keyBuf[2] == 0) {
                                this.loadNextStage(super.wave + 1);
                            } else {
                                this.loadNextStage(super.wave + 4);
                            }
                        } else {
                            ++super.wave;
                            super.visible = true;
                            this.insertHighScore();
                            this.loadNextStage(1);
                        }
                    }
                    if (super.isNew) {
                        this.repaint();
                        this.pause(100);
                        continue;
                    }
                    // Once bgOffset passes 10, frame -6 leaves the results state. It goes either
                    // to the ending (animating) or back to play with dirIndex -1, which becomes 0
                    // on the next gameplay tick. An earlier frame -6 first jumps bgOffset to 11.
                    if (super.frame == -6 && super.bgOffset > 10) {
                        if (super.visible) {
                            super.frame = 100;
                            super.score = 3;
                            super.animating = true;
                        } else {
                            super.score = 3;
                            super.dirIndex = -1;
                            this.currentSound.stop();
                        }
                    } else if (super.frame == -6) {
                        super.bgOffset = 11;
                        super.frame = 100;
                    }
                    // bgOffset steps every 8 ticks, or after 3 ticks when dirty is set. tickCount
                    // starts at 7, so the first step comes quickly.
                    if ((super.dirty && super.tickCount > 2) || super.tickCount > 7) {
                        ++super.bgOffset;
                        super.dirty = false;
                        super.tickCount = 0;
                    }
                    ++super.tickCount;
                    ++super.dirIndex;
                    this.repaint();
                    this.pause(100);
                    continue;
                }
                case 6:
                case 7:
                case 8: {
                    this.repaint();
                    this.pause(100);
                    continue;
                }
                default: {
                    this.pause(100);
                    continue;
                }
            }
        }
    }

    /**
     * An interrupt only shortens the wait. The loop continues regardless.
     */
    public void pause(final int n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex) {
        }
    }

    public void setLabels(final String titleText, final String message) {
        super.titleText = titleText;
        super.message = message;
    }

    private void updateStage() {
        if (super.hasBoss) {
            if (super.wave == 1 && super.redrawAll) {
                this.checkPlayerHit();
                if (++super.hpMax > 40) {
                    super.redrawAll = false;
                    super.hpMax = 0;
                }
            }
            // During a boss, passing the wave's end tick rewinds dirIndex and mapIndex together,
            // so one stretch of the spawn schedule repeats. Both must move together or spawns fall
            // out of step.
            if (super.dirIndex > super.pointsX[super.wave - 1]) {
                super.dirIndex = super.pointsY[super.wave - 1];
                super.mapIndex = super.colorIds[super.wave - 1];
                return;
            }
        } else if (super.hasFinalBoss) {
            if (super.dirIndex > super.speedTable[super.wave - 1]) {
                super.dirIndex = super.damageTable[super.wave - 1];
                super.mapIndex = super.widthTable[super.wave - 1];
                return;
            }
        } else if (!super.finished) {
            ++super.sliceIndex;
            if (super.sliceIndex % 3 == 0) {
                ++super.ammo;
                super.hitOnce = true;
                return;
            }
        } else {
            // After the stage is finished, the HUD is hidden from tick 101, and the hero flies up
            // 4 per tick. From tick 156 the game moves to results with dirIndex -1.
            ++super.speed;
            if (super.speed > 100) {
                super.hideHud = true;
            }
            if (super.speed > 155) {
                super.hideHud = false;
                super.dirIndex = -1;
                super.bgOffset = 0;
                super.score = 4;
            }
        }
    }

    private void handleInput() {
        if (super.hero.active && !super.hero.dead) {
            super.ready = false;
            // The item cursor moves only after more than 4 ticks, and only if the next slot holds
            // an item. So it wraps to slot 0 at the end and stops at an empty slot.
            if (super.hasPower && super.combo != 0 && super.bulletSpeed > 4 && super.cellTypes[(super.cameraY + 1) % super.combo] != 0) {
                super.cameraY = (super.cameraY + 1) % super.combo;
                super.bulletSpeed = 0;
            }
            if (super.dragging) {
                this.useItem();
            }
            if (super.showHelp) {
                super.ready = true;
                // The bound is tested before the 4-pixel step, so the hero can end up to 3 past
                // it. For example, posY 15 becomes 11.
                if (super.hero.posY > 14) {
                    super.hero.posY -= 4;
                }
            }
            if (super.touched) {
                super.ready = true;
                if (super.hero.posY < 61) {
                    super.hero.posY += 4;
                }
            }
            if (super.keyHeld) {
                super.ready = true;
                if (super.hero.posX < 92) {
                    super.hero.posX += 4;
                }
            }
            if (super.muted) {
                super.ready = true;
                if (super.hero.posX > 4) {
                    super.hero.posX -= 4;
                }
            }
            // The charge is cancelled while any attack or item effect is running. The first held
            // tick only sets warning. After that, lastKey rises by 2 per tick, 0 to 14 in seven
            // ticks, before complete is set.
            if (super.loaded) {
                if (super.started || super.inWave || super.needsRedraw || super.bossFight) {
                    super.lastKey = 0;
                    return;
                }
                if (!super.warning) {
                    super.lastKey = 0;
                    super.warning = true;
                    return;
                }
                if (super.lastKey < 13) {
                    super.lastKey += 2;
                    return;
                }
                super.complete = true;
            }
        }
    }

    private void useItem() {
        if (super.combo != 0 && super.reloadTicks > 4) {
            if (super.cellTypes[super.cameraY] == 3) {
                // A blocked item returns before the removal below, so it stays in the list.
                if (super.started || super.inWave || super.needsRedraw || super.bossFight) {
                    return;
                }
                if (super.keyBuf[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == 1)) {
                    if (this.currentSound.getState() != 1) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[3];
                    this.soundIndex = 3;
                    this.currentSound.play(1);
                }
                super.heroType = 0;
                super.inWave = true;
            } else if (super.cellTypes[super.cameraY] == 4) {
                if (super.started || super.inWave || super.needsRedraw || super.bossFight) {
                    return;
                }
                if (super.keyBuf[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == 1)) {
                    if (this.currentSound.getState() != 1) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[4];
                    this.soundIndex = 4;
                    this.currentSound.play(1);
                }
                super.phase = 0;
                super.bossFight = true;
            } else if (super.cellTypes[super.cameraY] == 5) {
                if (super.shielded) {
                    return;
                }
                if (super.keyBuf[1] == 1 && (this.soundIndex != 11 && this.soundIndex != 12 || this.currentSound.getState() == 1)) {
                    if (this.currentSound.getState() != 1) {
                        this.currentSound.stop();
                    }
                    this.currentSound = this.sounds[2];
                    this.soundIndex = 2;
                    this.currentSound.play(1);
                }
                super.shielded = true;
                super.spawnCount = 0;
            }
            // remove the used item and close the gap
            if (super.combo != super.cameraY + 1) {
                super.cameraX = super.cameraY;
                while (super.cameraX < super.combo - 1) {
                    super.cellTypes[super.cameraX] = super.cellTypes[super.cameraX + 1];
                    ++super.cameraX;
                }
                super.cellTypes[super.cameraX] = 0;
                --super.combo;
            } else {
                super.cellTypes[super.cameraY] = 0;
                --super.combo;
            }
            // This pulls the cursor back when it now points one past the last item. An empty list
            // leaves it at 0.
            if (super.cameraY == super.combo && super.cameraY != 0) {
                --super.cameraY;
            }
            // The next item can be used only after more than 4 further ticks.
            super.reloadTicks = 0;
        }
    }

    private void fireShots() {
        if (super.inWave || super.loaded || super.started || super.bossFight || super.hero.dead || super.level <= 4) {
            return;
        }
        super.slotCount = 0;
        // xs[slotCount] walks the 16 shot slots, and each free slot found receives the next shot
        // of the spread. The remainder of kind mod 3 picks the shot size. kind / 3 picks 1, 3 or 5
        // shots, and fewer fire when fewer slots are free.
        for (super.xs[super.slotCount] = 0; super.xs[super.slotCount] < 16; ++super.xs[super.slotCount]) {
            if (!super.enemies[super.xs[super.slotCount]].active) {
                // The shot delay restarts only when at least one free slot is found.
                super.level = 0;
                if (super.hero.kind % 3 == 0) {
                    this.spawnShot(1, 1, 3);
                } else if (super.hero.kind % 3 == 1) {
                    this.spawnShot(2, 2, 4);
                } else if (super.hero.kind % 3 == 2) {
                    this.spawnShot(3, 3, 5);
                }
                super.xs[super.slotCount + 1] = super.xs[super.slotCount] + 1;
                ++super.slotCount;
                if (super.hero.kind / 3 == 0 || (super.hero.kind / 3 == 1 && super.slotCount == 3) || (super.hero.kind / 3 == 2 && super.slotCount == 5)) {
                    break;
                }
            }
        }
    }

    private void spawnShot(final int shape, final int height, final int angle) {
        super.enemies[super.xs[super.slotCount]].kind = super.hero.kind % 3;
        super.enemies[super.xs[super.slotCount]].level = super.slotCount;
        super.enemies[super.xs[super.slotCount]].shape = shape;
        super.enemies[super.xs[super.slotCount]].height = height;
        super.enemies[super.xs[super.slotCount]].angle = angle;
        // Shots fan out from the center. index is the x step and groupId the y step per tick,
        // going from 0,-7 for the center to -2,-5 and 2,-5 for the outer pair.
        switch (super.slotCount) {
            case 0: {
                super.enemies[super.xs[super.slotCount]].respawnAt(super.hero.posX, super.hero.posY - 6);
                super.enemies[super.xs[super.slotCount]].index = 0;
                super.enemies[super.xs[super.slotCount]].groupId = -7;
                return;
            }
            case 1: {
                super.enemies[super.xs[super.slotCount]].respawnAt(super.hero.posX - 1, super.hero.posY - 6 + 1);
                super.enemies[super.xs[super.slotCount]].index = -1;
                super.enemies[super.xs[super.slotCount]].groupId = -6;
                return;
            }
            case 2: {
                super.enemies[super.xs[super.slotCount]].respawnAt(super.hero.posX + 1, super.hero.posY - 6 + 1);
                super.enemies[super.xs[super.slotCount]].index = 1;
                super.enemies[super.xs[super.slotCount]].groupId = -6;
                return;
            }
            case 3: {
                super.enemies[super.xs[super.slotCount]].respawnAt(super.hero.posX - 2, super.hero.posY - 6 + 2);
                super.enemies[super.xs[super.slotCount]].index = -2;
                super.enemies[super.xs[super.slotCount]].groupId = -5;
                return;
            }
            case 4: {
                super.enemies[super.xs[super.slotCount]].respawnAt(super.hero.posX + 2, super.hero.posY - 6 + 2);
                super.enemies[super.xs[super.slotCount]].index = 2;
                super.enemies[super.xs[super.slotCount]].groupId = -5;
                break;
            }
        }
    }

    private void moveShots() {
        super.unitIndex = 0;
        while (super.unitIndex < 16) {
            if (super.enemies[super.unitIndex].active) {
                // The bound is tested before moving, so a shot can stand one step outside the area
                // for a tick before it is removed.
                if (super.enemies[super.unitIndex].posY < 2 || super.enemies[super.unitIndex].posX < 2 || super.enemies[super.unitIndex].posX > 98 || super.enemies[super.unitIndex].posY > 85) {
                    super.enemies[super.unitIndex].active = false;
                } else {
                    super.enemies[super.unitIndex].posX += super.enemies[super.unitIndex].index;
                    super.enemies[super.unitIndex].posY += super.enemies[super.unitIndex].groupId;
                }
            }
            ++super.unitIndex;
        }
    }

    private void moveEnemies() {
        super.gravity = 0;
        while (super.gravity < 24) {
            if (super.units[super.gravity].active && !super.units[super.gravity].dead) {
                super.units[super.gravity].hp = (super.units[super.gravity].hp + 1) % 16;
                this.updateEnemy();
            } else if (super.units[super.gravity].dead && super.hitOnce) {
                ++super.units[super.gravity].posY;
            }
            ++super.gravity;
        }
    }

    private void checkHits() {
        super.costValue = 0;
        while (super.costValue < 24) {
            if (super.units[super.costValue].active && !super.units[super.costValue].dead && super.hero.active && !this.isInvulnerable()) {
                // Lengths over 12 are cut to 10, 11 or 12 while keeping the remainder mod 3, so
                // stepping down by 3 still tests the same segment offsets. For example, 7 tests 7,
                // 4 and 1.
                super.chainLen = super.damage;
                if (super.chainLen > 12 && super.chainLen % 3 == 0) {
                    super.chainLen = 12;
                }
                if (super.chainLen > 12 && super.chainLen % 3 == 1) {
                    super.chainLen = 10;
                }
                if (super.chainLen > 12 && super.chainLen % 3 == 2) {
                    super.chainLen = 11;
                }
                super.gridW = 2;
                while (super.chainLen >= 0) {
                    // Each segment sits 2 * chainLen above the hero's mouth and widens by chainLen
                    // / 2. The break after the first hit limits a unit to one hit per tick.
                    if (this.distanceBetween(super.hero.posX, super.units[super.costValue].posX) <= 3 + super.chainLen / 2 + super.units[super.costValue].shape && this.distanceBetween(super.hero.posY - 10 - (super.chainLen << 1), super.units[super.costValue].posY) <= 3 + super.units[super.costValue].height) {
                        super.units[super.costValue].speed -= super.gridW;
                        this.onEnemyDefeated();
                        break;
                    }
                    super.chainLen -= 3;
                }
            }
            ++super.costValue;
        }
        super.costValue = 0;
        while (super.costValue < 16) {
            // Kind 6 is not affected by the breath column.
            if (super.bullets[super.costValue].active && super.hero.active && super.bullets[super.costValue].kind != 6) {
                super.chainLen = super.damage;
                if (super.chainLen > 12 && super.chainLen % 3 == 0) {
                    super.chainLen = 12;
                }
                if (super.chainLen > 12 && super.chainLen % 3 == 1) {
                    super.chainLen = 10;
                }
                if (super.chainLen > 12 && super.chainLen % 3 == 2) {
                    super.chainLen = 11;
                }
                while (super.chainLen >= 0) {
                    if (this.distanceBetween(super.hero.posX, super.bullets[super.costValue].posX) <= 3 + super.chainLen / 2 + super.bullets[super.costValue].shape && this.distanceBetween(super.hero.posY - 10 - (super.chainLen << 1), super.bullets[super.costValue].posY) <= 3 + super.bullets[super.costValue].height) {
                        // Kinds 4, 5, 7 and 10 are marked dead rather than deactivated, so they
                        // stay in play; other bullets vanish.
                        if (super.bullets[super.costValue].kind == 4 || super.bullets[super.costValue].kind == 5 || super.bullets[super.costValue].kind == 7 || super.bullets[super.costValue].kind == 10) {
                            super.bullets[super.costValue].dead = true;
                            break;
                        }
                        super.bullets[super.costValue].active = false;
                        break;
                    } else {
                        super.chainLen -= 3;
                    }
                }
            }
            ++super.costValue;
        }
    }

    private void checkPlayerHit() {
        if (super.shielded || super.wandering) {
            return;
        }
        super.chainLen = super.hpMax;
        // As in checkHits, lengths over 18 are cut to 15, 16 or 17, keeping the remainder mod 3.
        // The beam reaches down from the boss by 2 * chainLen and costs the hero 4 speed per hit.
        if (super.chainLen > 18 && super.chainLen % 3 == 0) {
            super.chainLen = 15;
        }
        if (super.chainLen > 18 && super.chainLen % 3 == 1) {
            super.chainLen = 16;
        }
        if (super.chainLen > 18 && super.chainLen % 3 == 2) {
            super.chainLen = 17;
        }
        while (super.chainLen >= 0) {
            if (this.distanceBetween(super.hero.posX, super.units[super.bossIndex].posX) <= 4 + super.chainLen / 4 + super.hero.shape && this.distanceBetween(super.hero.posY, super.units[super.bossIndex].posY + (super.chainLen << 1) - 3) <= super.hero.height) {
                super.hero.speed -= 4;
                this.handlePlayerDeath();
                return;
            }
            super.chainLen -= 3;
        }
    }

    private void checkBreathHits() {
        super.costValue = 0;
        while (super.costValue < 24) {
            // The stream's reach grows with heroType. For example, heroType 10 gives 15 above and
            // below a point 18 above the hero.
            if (super.units[super.costValue].active && !super.units[super.costValue].dead && super.hero.active && !this.isInvulnerable() && this.distanceBetween(super.hero.posX, super.units[super.costValue].posX) <= 5 + super.units[super.costValue].shape && this.distanceBetween(super.hero.posY - 3 - super.heroType / 2 * 3, super.units[super.costValue].posY) <= super.heroType / 2 * 3 + super.units[super.costValue].height) {
                super.gridW = 2;
                super.units[super.costValue].speed -= super.gridW;
                this.onEnemyDefeated();
            }
            ++super.costValue;
        }
        super.costValue = 0;
        while (super.costValue < 16) {
            if (super.bullets[super.costValue].active && super.hero.active && this.distanceBetween(super.hero.posX, super.bullets[super.costValue].posX) <= 5 + super.bullets[super.costValue].shape && this.distanceBetween(super.hero.posY - 3 - super.heroType / 2 * 3, super.bullets[super.costValue].posY) <= super.heroType / 2 * 3 + super.bullets[super.costValue].height) {
                if (super.bullets[super.costValue].kind == 4 || super.bullets[super.costValue].kind == 5 || super.bullets[super.costValue].kind == 7 || super.bullets[super.costValue].kind == 10) {
                    super.bullets[super.costValue].dead = true;
                } else {
                    super.bullets[super.costValue].active = false;
                }
            }
            ++super.costValue;
        }
    }

    private void checkFlameHits() {
        super.costValue = 0;
        while (super.costValue < 24) {
            // The flame uses the origin fixed when the stream ended. Anything above a line that
            // rises 3 per tick is hit, so the hero's later movement does not move it.
            if (super.units[super.costValue].active && !super.units[super.costValue].dead && super.hero.active && !this.isInvulnerable() && this.distanceBetween(super.offsetX, super.units[super.costValue].posX) <= 5 + super.units[super.costValue].shape && super.units[super.costValue].posY < super.offsetY + super.units[super.costValue].height - 3 * super.heroType) {
                super.gridW = 2;
                super.units[super.costValue].speed -= super.gridW;
                this.onEnemyDefeated();
            }
            ++super.costValue;
        }
        super.costValue = 0;
        while (super.costValue < 16) {
            if (super.bullets[super.costValue].active && super.hero.active && this.distanceBetween(super.offsetX, super.bullets[super.costValue].posX) <= 5 + super.bullets[super.costValue].shape && super.bullets[super.costValue].posY < super.offsetY + super.bullets[super.costValue].height - 3 * super.heroType) {
                if (super.bullets[super.costValue].kind == 4 || super.bullets[super.costValue].kind == 5 || super.bullets[super.costValue].kind == 7 || super.bullets[super.costValue].kind == 10) {
                    super.bullets[super.costValue].dead = true;
                } else {
                    super.bullets[super.costValue].active = false;
                }
            }
            ++super.costValue;
        }
    }

}
