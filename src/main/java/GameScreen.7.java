import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that draws units, bullets and particles, using the arrays and state fields of
 * PlayCanvas (units, sprites, bullets, hero, shotDelay) that are not declared here.
 */
public class GameScreen extends PlayCanvas implements Runnable {
    // Song de phat
    public Sound currentSound = null;
    public Image backImage = null;
    // Anh game
    public Image[] images3 = new Image[76];

    private Midlet midlet = null;
    private Thread thread;
    public boolean flagN;
    // Muc menu
    public static final String[] menuItems = { "Settings", "Sound On" };
    private byte mode = 0;
    public DirectGraphics directGraphics;

    /**
     * Draws the three-frame hit effect for units[shotDelay]. Timer 0..4 picks image 27, 4..8 picks
     * 28, and 8..12 picks 29. The bounds are inclusive. Outside 0..12 nothing is drawn. The -4
     * shift and the offsets move the image relative to the unit position.
     */
    private void drawHitEffect(Graphics graphics, int offsetX, int offsetY) {
        if(0 <= units[shotDelay].timer && units[shotDelay].timer <= 4) {
            graphics.drawImage(images3[27], units[shotDelay].posX - 4 + offsetX, units[shotDelay].posY - 4 + offsetY, 0);
        }

        if(4 <= units[shotDelay].timer && units[shotDelay].timer <= 8) {
            graphics.drawImage(images3[28], units[shotDelay].posX - 4 + offsetX, units[shotDelay].posY - 4 + offsetY, 0);
        }

        if(8 <= units[shotDelay].timer && units[shotDelay].timer <= 12) {
            graphics.drawImage(images3[29], units[shotDelay].posX - 4 + offsetX, units[shotDelay].posY - 4 + offsetY, 0);
        }

    }



    /**
     * Places a particle relative to units[shotDelay], the unit currently being drawn, so it only
     * gives the right position while a renderSprites loop holds shotDelay on that unit. It takes
     * the first inactive of the 15 slots. When all 15 are busy, the particle is silently dropped.
     */
    private void spawnAtPlayer(int offsetX, int offsetY, int delay, int row) {
        for(int slot = 0; slot < 15; ++slot) {
            if(!sprites[slot].active) {
                sprites[slot].posX = units[shotDelay].posX + offsetX;
                sprites[slot].posY = units[shotDelay].posY + offsetY;
                sprites[slot].active = true;
                // A negative timer is a start delay. updateParticles only counts it up toward 0
                // without drawing, so delay 5 keeps the particle invisible for 5 calls.
                sprites[slot].timer = 0 - delay;
                sprites[slot].row = row;
                break;
            }
        }
    }

    /**
     * Same slot search as spawnAtPlayer, but placed relative to hero instead of the current unit.
     */
    private void spawnAtTarget(int offsetX, int offsetY, int delay, int row) {
        for(int slot = 0; slot < 15; ++slot) {
            if(!sprites[slot].active) {
                sprites[slot].posX = hero.posX + offsetX;
                sprites[slot].posY = hero.posY + offsetY;
                sprites[slot].active = true;
                sprites[slot].timer = 0 - delay;
                sprites[slot].row = row;
                break;
            }
        }
    }

    private void updateParticles(Graphics graphics) {
        // shotDelay is a field, not a local, and this loop leaves it at 15. Helpers such as
        // drawHitEffect, spawnAtPlayer and drawEnemyFrame read it as "the current index", so
        // calling this from inside another shotDelay loop would move that loop's cursor.
        for(shotDelay = 0; shotDelay < 15; ++shotDelay) {
            if(sprites[shotDelay].active) {

                // While hitOnce is set, particles with row below 3 sink 1 pixel per call, even
                // while still waiting on their delay.
                if(hitOnce && sprites[shotDelay].row < 3) {
                    ++sprites[shotDelay].posY;
                }

                // Life of a particle: delay frames hidden, then 13 drawn frames (timer 0 to 12),
                // then the slot is freed. Delay 5 gives 5 + 13 = 18 calls. The call that moves
                // timer from -1 to 0 draws nothing.
                if(sprites[shotDelay].timer < 0) {
                    ++sprites[shotDelay].timer;
                } else {
                    if(0 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 4) {
                        graphics.drawImage(images3[27], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }

                    if(4 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 8) {
                        graphics.drawImage(images3[28], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }

                    if(8 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 12) {
                        graphics.drawImage(images3[29], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }

                    ++sprites[shotDelay].timer;
                    // The frame for timer 12 has already been drawn above, so the slot is released
                    // only after that last frame.
                    if(sprites[shotDelay].timer > 12) {
                        sprites[shotDelay].active = false;
                    }
                }
            }
        }

    }

    /**
     * Draws the image at x and a horizontally mirrored copy at x + width. 8192 is
     * DirectGraphics.FLIP_HORIZONTAL. For example, width 6 at posX - 6 puts the halves at posX - 6
     * and posX, meeting at the unit's x.
     */
    private void drawMirroredPair(int imageIndex, int x, int y, int width) {
        directGraphics.drawImage(images3[imageIndex], x, y, 0, 0);
        directGraphics.drawImage(images3[imageIndex], x + width, y, 0, 8192);
    }

    private void drawRotated90(int imageIndex, int x, int y) {
        directGraphics.drawImage(images3[imageIndex], x, y, 0, 90);
    }

    /**
     * Eight frames from two images. Even frames use imageIndex and odd frames use imageIndex + 1.
     * Frames 0-1 are unrotated, 2-3 use 270, 4-5 use 180 and 6-7 use 90 (DirectGraphics rotation
     * constants). Any other frame draws nothing.
     */
    private void drawRotatedFrame(int imageIndex, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(images3[imageIndex], x, y, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(images3[imageIndex], x, y, 0, 270);
                break;
            case 3:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 270);
                break;
            case 4:
                directGraphics.drawImage(images3[imageIndex], x, y, 0, 180);
                break;
            case 5:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 180);
                break;
            case 6:
                directGraphics.drawImage(images3[imageIndex], x, y, 0, 90);
                break;
            case 7:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 90);
        }

    }

    /**
     * Twelve frames from three images drawn around bullets[shotDelay]. Frames 0-2 are unrotated,
     * 3-5 use 270, 6-8 use 180 and 9-11 use 90. halfSize is subtracted from both coordinates so
     * the image centres on the bullet. Frames outside 0..11 draw nothing.
     */
    private void drawEnemyFrame(int imageIndex, int halfSize, int frame) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(images3[imageIndex], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(images3[imageIndex + 1], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(images3[imageIndex + 2], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 0);
                break;
            case 3:
                directGraphics.drawImage(images3[imageIndex], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 270);
                break;
            case 4:
                directGraphics.drawImage(images3[imageIndex + 1], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 270);
                break;
            case 5:
                directGraphics.drawImage(images3[imageIndex + 2], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 270);
                break;
            case 6:
                directGraphics.drawImage(images3[imageIndex], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 180);
                break;
            case 7:
                directGraphics.drawImage(images3[imageIndex + 1], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 180);
                break;
            case 8:
                directGraphics.drawImage(images3[imageIndex + 2], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 180);
                break;
            case 9:
                directGraphics.drawImage(images3[imageIndex], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 90);
                break;
            case 10:
                directGraphics.drawImage(images3[imageIndex + 1], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 90);
                break;
            case 11:
                directGraphics.drawImage(images3[imageIndex + 2], bullets[shotDelay].posX - halfSize, bullets[shotDelay].posY - halfSize, 0, 90);
        }

    }

    /**
     * Five frames from three images. 0 is the base image, 1 and 2 are imageIndex + 1 plain and
     * mirrored, and 3 and 4 are imageIndex + 2 plain and mirrored.
     */
    private void drawFlippedFrame(int imageIndex, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(images3[imageIndex], x, y, 0, 0);
                break;
            case 1:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 0);
                break;
            case 2:
                directGraphics.drawImage(images3[imageIndex + 1], x, y, 0, 8192);
                break;
            case 3:
                directGraphics.drawImage(images3[imageIndex + 2], x, y, 0, 0);
                break;
            case 4:
                directGraphics.drawImage(images3[imageIndex + 2], x, y, 0, 8192);
        }

    }

    /**
     * Ten frames, 0..9, from three images, with some drawn mirrored instead of using separate art.
     * 0 is the base and 5 is the base mirrored. 1 and 9 use imageIndex + 1. 4 and 6 use imageIndex
     * + 1 mirrored. 2, 3, 7 and 8 all use imageIndex + 2. The image is centred on x, y by
     * halfSize.
     */
    private void drawDirectionalFrame(int imageIndex, int halfSize, int frame, int x, int y) {
        switch(frame) {
            case 0:
                directGraphics.drawImage(images3[imageIndex], x - halfSize, y - halfSize, 0, 0);
                break;
            case 1:
            case 9:
                directGraphics.drawImage(images3[imageIndex + 1], x - halfSize, y - halfSize, 0, 0);
                break;
            case 2:
            case 3:
            case 7:
            case 8:
                directGraphics.drawImage(images3[imageIndex + 2], x - halfSize, y - halfSize, 0, 0);
                break;
            case 4:
            case 6:
                directGraphics.drawImage(images3[imageIndex + 1], x - halfSize, y - halfSize, 0, 8192);
                break;
            case 5:
                directGraphics.drawImage(images3[imageIndex], x - halfSize, y - halfSize, 0, 8192);
        }

    }

    private void renderSprites(Graphics graphics) {

        // Ground units first, air units afterwards so they are drawn on top
        for(shotDelay = 0; shotDelay < 24; ++shotDelay) {
            if(units[shotDelay].active && !isAirUnit(units[shotDelay].row)) {
                switch(units[shotDelay].row) {
                    case 0:
                        // A dead unit stays in its slot while its timer runs the hit effect. Each
                        // frame draws the effect and then advances the timer, so the effect plays
                        // out over successive frames.
                        if (!units[shotDelay].dead) {
                            graphics.drawImage(units[shotDelay].isBoss ? images3[58] : images3[59], units[shotDelay].posX - 4, units[shotDelay].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 1:
                        if (!units[shotDelay].dead) {
                            // hp / 4 % 2 switches between two images every 4 hp values. For
                            // example, hp 0..3 uses 60 and hp 4..7 uses 61.
                            graphics.drawImage(images3[60 + units[shotDelay].hp / 4 % 2], units[shotDelay].posX - 7, units[shotDelay].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 2:
                    case 7:
                        if (!units[shotDelay].dead) {
                            graphics.drawImage(images3[62 + units[shotDelay].hp / 4 % 2], units[shotDelay].posX - 8, units[shotDelay].posY - 8, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 5:
                        if (!units[shotDelay].dead) {
                            graphics.drawImage(images3[68 + units[shotDelay].hp / 4 % 2], units[shotDelay].posX - 8, units[shotDelay].posY - 8, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            // timer is still 0 only on the first dead frame, because it is
                            // incremented right after. The debris burst is therefore spawned once.
                            // The spawn delays stagger the pieces over the next frames.
                            if(units[shotDelay].timer == 0) {

                                spawnAtPlayer(-11, 5, 2, 1);
                                spawnAtPlayer(11, 1, 3, 2);
                                spawnAtPlayer(0, -11, 7, 1);
                                spawnAtPlayer(-6, 4, 8, 2);
                                spawnAtPlayer(3, 4, 11, 1);
                            }
                            units[shotDelay].timer++;
                            // Cleared on every dead frame of this unit, not only the first.
                            hasBoss = false;
                        }
                        break;
                    case 10:
                        if (!units[shotDelay].dead) {
                            graphics.drawImage(images3[58], units[shotDelay].posX - 3, units[shotDelay].posY - 9, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(0, -8, 1, 1);
                                spawnAtPlayer(0, 8, 3, 1);
                                spawnAtPlayer(0, 1, 8, 1);
                            }
                            units[shotDelay].timer++;
                        }
                        break;
                    case 11:
                        if (!units[shotDelay].dead) {
                            drawMirroredPair(59, units[shotDelay].posX - 6, units[shotDelay].posY - 18, 6);
                            graphics.drawImage(images3[73], units[shotDelay].posX - 3, units[shotDelay].posY - 3 + 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(0, 12, 1, 2);
                                spawnAtPlayer(0, -13, 2, 2);
                                spawnAtPlayer(1, 4, 7, 1);
                                spawnAtPlayer(-1, -2, 9, 1);
                            }
                            units[shotDelay].timer++;
                        }
                        break;
                    case 12:
                        if (!units[shotDelay].dead) {
                            drawMirroredPair(60, units[shotDelay].posX - 6, units[shotDelay].posY - 18, 6);
                            // power selects the parts drawn on top of the mirrored pair. 0 draws
                            // two copies of 65. 1 draws one 65 and one 64. 2 draws one 64 raised
                            // by 10. Other values draw only the pair.
                            if(units[shotDelay].power == 0) {
                                graphics.drawImage(images3[65], units[shotDelay].posX - 4, units[shotDelay].posY - 4 - 10, 0);
                                graphics.drawImage(images3[65], units[shotDelay].posX - 4, units[shotDelay].posY - 4, 0);
                            } else if(units[shotDelay].power == 1) {
                                graphics.drawImage(images3[65], units[shotDelay].posX - 4, units[shotDelay].posY - 4 - 10, 0);
                                graphics.drawImage(images3[64], units[shotDelay].posX - 6, units[shotDelay].posY - 6, 0);
                            } else if(units[shotDelay].power == 2) {
                                graphics.drawImage(images3[64], units[shotDelay].posX - 6, units[shotDelay].posY - 6 - 10, 0);
                            }
                        } else {
                            // The effect is shifted 10 pixels down to match this unit's taller
                            // drawing.
                            drawHitEffect(graphics, 0, 10);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(3, 8, 1, 1);
                                spawnAtPlayer(-3, -6, 2, 1);
                                spawnAtPlayer(0, 22, 5, 2);
                                spawnAtPlayer(0, -23, 5, 2);
                                spawnAtPlayer(2, -9, 8, 1);
                                spawnAtPlayer(-4, 0, 10, 2);
                                spawnAtPlayer(1, 3, 12, 1);
                            }
                            units[shotDelay].timer++;
                        }
                        break;
                    case 15:
                        if(!units[shotDelay].dead) {
                            drawMirroredPair(66, units[shotDelay].posX - 6, units[shotDelay].posY - 28, 6);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(3, 38, 1, 2);
                                spawnAtPlayer(-3, -36, 1, 2);
                                spawnAtPlayer(1, 2, 3, 1);
                                spawnAtPlayer(0, 12, 5, 2);
                                spawnAtPlayer(0, -13, 5, 2);
                                spawnAtPlayer(2, -5, 8, 1);
                                spawnAtPlayer(-4, 4, 10, 1);
                                spawnAtPlayer(-1, -31, 14, 2);
                                spawnAtPlayer(2, 30, 15, 2);
                                spawnAtPlayer(-2, -14, 17, 1);
                                spawnAtPlayer(1, 17, 18, 1);
                            }
                            units[shotDelay].timer++;
                            hasBoss = false;
                        }
                        break;
                    case 16:
                        if(!units[shotDelay].dead) {
                            // The vector passed runs from this unit to hero.
                            setDirection(hero.posX - units[shotDelay].posX, hero.posY - units[shotDelay].posY);
                            // weight is used as the frame for drawRotatedFrame, so it must stay in
                            // 0..7 or the body is not drawn.
                            drawRotatedFrame(68, units[shotDelay].weight, units[shotDelay].posX - 6, units[shotDelay].posY - 6);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 17:
                        if(!units[shotDelay].dead) {
                            // In wave 2 this row uses image 73 and a 3-pixel y offset instead of
                            // 52 and 5.
                            graphics.drawImage(images3[wave == 2 ? 73 : 52], units[shotDelay].posX - 3, wave == 2 ? units[shotDelay].posY - 3 : units[shotDelay].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 18:
                        if(!units[shotDelay].dead) {
                            drawMirroredPair(67, units[shotDelay].posX - 8, units[shotDelay].posY - 12 - 26, 8);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(8, 58, 1, 1);
                                spawnAtPlayer(-3, -16, 1, 2);
                                spawnAtPlayer(7, 112, 3, 2);
                                spawnAtPlayer(-1, 70, 4, 1);
                                spawnAtPlayer(0, 51, 5, 2);
                                spawnAtPlayer(9, -1, 5, 2);
                                spawnAtPlayer(2, 80, 8, 1);
                                spawnAtPlayer(-2, 41, 9, 2);
                                spawnAtPlayer(2, 63, 9, 2);
                                spawnAtPlayer(-4, 100, 10, 1);
                                spawnAtPlayer(0, 30, 12, 2);
                                spawnAtPlayer(-9, 70, 14, 1);
                            }
                            hasFinalBoss = false;
                            units[shotDelay].timer++;
                        }
                        break;
                    case 19:
                        if(!units[shotDelay].dead) {
                            drawDirectionalFrame(70, 6, units[shotDelay].energy, units[shotDelay].posX, units[shotDelay].posY);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 20:
                        if(!units[shotDelay].dead) {
                            graphics.drawImage(images3[52], units[shotDelay].posX - 5, units[shotDelay].posY - 5, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 21:
                    case 22:
                        if(!units[shotDelay].dead) {
                            setDirection(hero.posX - units[shotDelay].posX, hero.posY - units[shotDelay].posY);
                            graphics.drawImage(images3[61], units[shotDelay].posX - 7, units[shotDelay].posY - 7, 0);
                            // Index 74 + 1 = 75 is the last entry of images3, so this base index
                            // leaves no room for a larger one.
                            drawRotatedFrame(74, units[shotDelay].weight, units[shotDelay].posX - 7, units[shotDelay].posY - 7);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 27:
                        if(!units[shotDelay].dead) {
                            drawMirroredPair(69, units[shotDelay].posX - 18, units[shotDelay].posY - 13, 18);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(14, 28, 1, 1);
                                spawnAtPlayer(-23, -16, 1, 2);
                                spawnAtPlayer(7, -12, 3, 2);
                                spawnAtPlayer(-1, 20, 4, 1);
                                spawnAtPlayer(20, 0, 5, 2);
                                spawnAtPlayer(9, -13, 5, 2);
                                spawnAtPlayer(-22, 8, 8, 1);
                                spawnAtPlayer(-12, -24, 9, 2);
                                spawnAtPlayer(2, 5, 9, 2);
                                spawnAtPlayer(-4, 11, 10, 1);
                                spawnAtPlayer(0, 30, 12, 2);
                                spawnAtPlayer(-9, -17, 14, 1);
                            }
                            units[shotDelay].timer++;
                            hasFinalBoss = false;
                        }
                        break;
                    case 28:
                        if(!units[shotDelay].dead) {
                            setDirection(hero.posX - units[shotDelay].posX, hero.posY - units[shotDelay].posY);
                            drawRotatedFrame(70, units[shotDelay].weight, units[shotDelay].posX - 12, units[shotDelay].posY - 12);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                }

                // Overlay animation: sizeTier 0..5 maps through / 2 to images 41, 41, 42, 42, 43,
                // 43. After the sixth frame the overlay ends and isHidden, variant and sizeTier
                // are reset. layer and delay shift the overlay from the unit position.
                if (units[shotDelay].isHidden) {
                    graphics.drawImage(images3[41 + units[shotDelay].sizeTier / 2], units[shotDelay].posX + units[shotDelay].layer - 4, units[shotDelay].posY + units[shotDelay].delay - 8, 0);
                    units[shotDelay].sizeTier++;
                    if(units[shotDelay].sizeTier > 5) {
                        units[shotDelay].isHidden = false;
                        units[shotDelay].variant = 0;
                        units[shotDelay].sizeTier = 0;
                    }

                }
            }
        }

        // Second pass over the same 24 slots. Only air rows are handled here, so they paint over
        // ground units drawn in the first pass.
        for(shotDelay = 0; shotDelay < 24; ++shotDelay) {
            if(units[shotDelay].active && isAirUnit(units[shotDelay].row)) {
                switch(units[shotDelay].row) {
                    case 3:
                    case 8:
                        if (!units[shotDelay].dead) {
                            graphics.drawImage(images3[64 + units[shotDelay].hp / 4 % 2], units[shotDelay].posX - 9, units[shotDelay].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 4:
                        if(!units[shotDelay].dead) {
                            if (units[shotDelay].hp < 7) {
                                graphics.drawImage(images3[66], units[shotDelay].posX - 8, units[shotDelay].posY - 5, 0);
                            } else {
                                graphics.drawImage(images3[67], units[shotDelay].posX - 8, units[shotDelay].posY - 5, 0);

                            }
                            // The two side parts alternate between the plain and 90-rotated image
                            // every 2 hp values (hp % 4 below 2 or not).
                            if(units[shotDelay].isBoss) {
                                if (units[shotDelay].hp % 4 < 2) {
                                    graphics.drawImage(images3[53], units[shotDelay].posX + 5 - 3, units[shotDelay].posY - 3, 0);
                                    graphics.drawImage(images3[53], units[shotDelay].posX - 5 - 3, units[shotDelay].posY - 3, 0);
                                } else {
                                    drawRotated90(53, units[shotDelay].posX + 5 - 3, units[shotDelay].posY - 3);
                                    drawRotated90(53, units[shotDelay].posX - 5 - 3, units[shotDelay].posY - 3);
                                }
                            }
                        } else {
                            // Unlike the other rows, the timer is advanced before the effect is
                            // drawn, so this row's effect runs one timer step ahead.
                            ++units[shotDelay].timer;
                            drawHitEffect(graphics, 0, 0);
                        }
                        break;
                    case 6:
                        if(!units[shotDelay].dead) {
                            // hp cycles 0..11 here. With hp / 8 % 2, image 70 shows for hp 0..7
                            // and image 71 for hp 8..11, an 8:4 frame split.
                            units[shotDelay].hp = (units[shotDelay].hp + 1) % 12;
                            drawMirroredPair(70 + units[shotDelay].hp / 8 % 2, units[shotDelay].posX - 18, units[shotDelay].posY - 9, 18);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(-11, 3, 1, 1);
                                spawnAtPlayer(11, -1, 2, 2);
                                spawnAtPlayer(0, 7, 7, 1);
                                spawnAtPlayer(-6, -4, 8, 2);
                                spawnAtPlayer(3, -4, 11, 1);
                            }
                            units[shotDelay].timer++;
                            hasFinalBoss = false;
                        }
                        break;
                    case 13:
                    case 14:
                    case 25:
                        if(!units[shotDelay].dead) {
                            graphics.drawImage(images3[61], units[shotDelay].posX - 9, units[shotDelay].posY - 7, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 23:
                    case 51:
                        if(!units[shotDelay].dead) {
                            // power is added to the image index, so it must keep 62 + power inside
                            // images3.
                            graphics.drawImage(images3[62 + units[shotDelay].power], units[shotDelay].posX - 8, units[shotDelay].posY - 6, 0);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 24:
                        if(!units[shotDelay].dead) {
                            drawRotatedFrame(65, units[shotDelay].power, units[shotDelay].posX - 8, units[shotDelay].posY - 8);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            units[shotDelay].timer++;
                        }
                        break;
                    case 26:
                        if(!units[shotDelay].dead) {
                            drawMirroredPair(67, units[shotDelay].posX - 16, units[shotDelay].posY - 12, 16);
                        } else {
                            drawHitEffect(graphics, 0, 0);
                            if(units[shotDelay].timer == 0) {
                                spawnAtPlayer(8, 58, 1, 1);
                                spawnAtPlayer(-3, -16, 1, 2);
                                spawnAtPlayer(27, 12, 3, 2);
                                spawnAtPlayer(-21, 15, 4, 1);
                                spawnAtPlayer(0, 23, 5, 2);
                                spawnAtPlayer(5, -15, 5, 2);
                                spawnAtPlayer(2, 0, 8, 1);
                                spawnAtPlayer(-2, 41, 9, 2);
                                spawnAtPlayer(14, 15, 9, 2);
                                spawnAtPlayer(-14, 12, 10, 1);
                                spawnAtPlayer(1, 7, 12, 2);
                                spawnAtPlayer(-9, 18, 14, 1);
                                spawnAtPlayer(9, 18, 15, 1);
                            }
                            units[shotDelay].timer++;
                            hasBoss = false;
                        }
                }

                if (units[shotDelay].isHidden) {
                    // For row 46 with non-zero power the overlay is not drawn, but sizeTier still
                    // advances, so the overlay ends on the same schedule.
                    if(units[shotDelay].row != 46 || units[shotDelay].power == 0) {
                        // The air pass lifts the overlay 10 pixels, against 8 for ground units.
                        graphics.drawImage(images3[41 + units[shotDelay].sizeTier / 2], units[shotDelay].posX + units[shotDelay].layer - 4, units[shotDelay].posY + units[shotDelay].delay - 10, 0);
                    }
                    units[shotDelay].sizeTier++;
                    if(units[shotDelay].sizeTier > 5) {
                        units[shotDelay].isHidden = false;
                        units[shotDelay].variant = 0;
                        units[shotDelay].sizeTier = 0;
                    }
                }
            }
        }

    }

}
