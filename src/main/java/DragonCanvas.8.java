import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen Nokia canvas holding the game state and its drawing code. The draw methods also
 * advance animation counters and clear flags, so calling one twice in a frame advances those
 * counters twice.
 */
public class DragonCanvas extends FullCanvas implements Runnable {

    public int stage;
    /**
     * This is the shared loop cursor. Every drawing loop here sets it, and calcDirection reads it
     * to choose which enemy's facing to write, so nothing called inside a loop may move it.
     */
    public int digitIndex;
    public Unit player = null;
    public Unit[] enemies = null;
    public Unit[] shots = null;
    public Unit[] debris = null;
    /**
     * Signs of the last offset given to calcDirection: -1 or 1.
     */
    public int dirX, dirY;
    public int attackPhase;
    /**
     * Overwritten at the start of every drawChain call.
     */
    public int chainIndex;
    /**
     * Cleared by the burst of kinds 5, 15 and 26.
     */
    public boolean bossMode = false;

    /**
     * Cleared by the burst of kinds 6, 18 and 27.
     */
    public boolean bgmPlaying = false;
    public int anchorIndex;

    // image array
    protected Image[] images = new Image[140];

    /**
     * Draw every live enemy, first the non-ground kinds and then the ground kinds,
     * either as its body sprite or, once it is striking, as its burst animation.
     * A pending blast overlay is drawn on top of each.
     */
    private void drawUnits(Graphics graphic)
    {
        // ---- non-ground kinds ----
        for (digitIndex = 0; digitIndex < 24; digitIndex++)
        {
            // enemies must hold at least 24 non-null entries.
            if (!enemies[digitIndex].alive) { continue; }
            if (isGroundType(enemies[digitIndex].kind)) { continue; }
            switch (enemies[digitIndex].kind)
            {
                // Type 0: sprite 88 or 89 depending on altSprite.
                case 0:
                    if (!enemies[digitIndex].striking)
                    {
                        // altSprite true shows 88, and false shows 89.
                        graphic.drawImage((enemies[digitIndex].altSprite ? images[88] : images[89]),
                            enemies[digitIndex].x - 8, enemies[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawEnemyBlast(graphic, 0, 0);
                        // Counts burst frames. Kinds with one-time burst work test frame == 0 to
                        // run it only on the first.
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 1: two-frame animation (90/91).
                case 1:
                    if (!enemies[digitIndex].striking)
                    {
                        // animTick / 4 % 2 switches frames every 4 ticks: ticks 0-3 show 90, ticks
                        // 4-7 show 91, and ticks 8-11 show 90 again.
                        graphic.drawImage(images[90 + ((enemies[digitIndex].animTick / 4) % 2)],
                           enemies[digitIndex].x - 12, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Types 2, 7: same two-frame animation (92/93).
                case 2:
                case 7:
                    if (!enemies[digitIndex].striking)
                    {
                        graphic.drawImage(images[92 + ((enemies[digitIndex].animTick / 4) % 2)],
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 5: two-frame animation (98/99); on its first burst frame
                // spawns 5 particles and clears bossMode.
                case 5:
                    if (!enemies[digitIndex].striking)
                    {
                        graphic.drawImage(images[98 + ((enemies[digitIndex].animTick / 4) % 2)],
                            enemies[digitIndex].x - 24, enemies[digitIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        // frame advances on every burst draw, so this test is true only on the
                        // first one. The particles spawn once, provided frame is 0 when striking
                        // begins.
                        if (enemies[digitIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(-11, 5, 2, 1);
                            spawnParticleAtEnemy(11, 1, 3, 2);
                            spawnParticleAtEnemy(0, -11, 7, 1);
                            spawnParticleAtEnemy(-6, 4, 8, 2);
                            spawnParticleAtEnemy(3, 4, 11, 1);
                        }
                        enemies[digitIndex].frame++;
                        // bossMode is cleared on every burst frame, not only the first.
                        bossMode = false;
                    }
                    break;

                // Type 10
                case 10:
                    if (!enemies[digitIndex].striking)
                    {
                        // single image (104), no animation
                        graphic.drawImage(images[104],
                            enemies[digitIndex].x - 8, enemies[digitIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(0, -8, 1, 1);
                            spawnParticleAtEnemy(0, 8, 3, 1);
                            spawnParticleAtEnemy(0, 1, 8, 1);
                        }
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 11
                case 11:
                    if (!enemies[digitIndex].striking)
                    {
                        // body (105) at x-16, y-48
                        graphic.drawImage(images[105], enemies[digitIndex].x - 16, enemies[digitIndex].y - 48, Graphics.TOP | Graphics.LEFT);
                        // orb (119) at x-8, y-8+17
                        graphic.drawImage(images[119], 
                            enemies[digitIndex].x - 8, enemies[digitIndex].y + 9, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(0, 12, 1, 2);
                            spawnParticleAtEnemy(0, -13, 2, 2);
                            spawnParticleAtEnemy(1, 4, 7, 1);
                            spawnParticleAtEnemy(-1, -2, 9, 1);
                        }
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 12: body plus variant-dependent extra sprites.
                case 12:
                    if (!enemies[digitIndex].striking)
                    {
                        // body (106) at x-16, y-48
                        graphic.drawImage(images[106], enemies[digitIndex].x - 16, enemies[digitIndex].y - 48, Graphics.TOP | Graphics.LEFT);
                        // Variants other than 0, 1 and 2 draw the body alone.
                        if (enemies[digitIndex].variant == 0)
                        {
                            // two 111 sprites
                            graphic.drawImage(images[111], enemies[digitIndex].x - 8, enemies[digitIndex].y - 37, Graphics.TOP | Graphics.LEFT);
                            graphic.drawImage(images[111], enemies[digitIndex].x - 8, enemies[digitIndex].y - 24, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[digitIndex].variant == 1)
                        {
                            // one 111 and one 110 sprite
                            graphic.drawImage(images[111], enemies[digitIndex].x - 8, enemies[digitIndex].y - 37, Graphics.TOP | Graphics.LEFT);
                            graphic.drawImage(images[110], enemies[digitIndex].x - 12, enemies[digitIndex].y - 28, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[digitIndex].variant == 2)
                        {
                            // a single 110 sprite
                            graphic.drawImage(images[110], enemies[digitIndex].x - 12, enemies[digitIndex].y - 41, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        // Passes 10 as the last argument, where every other kind passes 0.
                        drawBurst(graphic, 0, (10));
                        if (enemies[digitIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(3, 8, 1, 1);
                            spawnParticleAtEnemy(-3, -6, 2, 1);
                            spawnParticleAtEnemy(0, 22, 5, 2);
                            spawnParticleAtEnemy(0, -23, 5, 2);
                            spawnParticleAtEnemy(2, -9, 8, 1);
                            spawnParticleAtEnemy(-4, 0, 10, 2);
                            spawnParticleAtEnemy(1, 3, 12, 1);
                        }
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 15: on its first burst frame spawns 11 particles; clears bossMode.
                case 15:
                    if (!enemies[digitIndex].striking)
                    {
                        graphic.drawImage(images[112],
                            enemies[digitIndex].x - 16, enemies[digitIndex].y - 76, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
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
                        enemies[digitIndex].frame++;
                        bossMode = false;
                    }
                    break;

                // Type 16: sprite rotated to face the player.
                case 16:
                    if (!enemies[digitIndex].striking)
                    {
                        // Must run before drawRotation8, which reads the facing this call stores.
                        // player must be non-null here.
                        calcDirection(player.x - enemies[digitIndex].x, player.y - enemies[digitIndex].y);
                        drawRotation8(114, enemies[digitIndex].facing,
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 17: sprite depends on the stage.
                case 17:
                    if (!enemies[digitIndex].striking)
                    {
                        // Stage 2 draws 119 at y-8, and every other stage draws 121 at y-10.
                        if (stage == 2)
                        {
                            graphic.drawImage(images[119],
                                enemies[digitIndex].x - 8, enemies[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[121],
                                enemies[digitIndex].x - 8, enemies[digitIndex].y - 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 18
                case 18:
                    if (!enemies[digitIndex].striking)
                    {
                        // body (113) at (x-24, y-26-48)
                        graphic.drawImage(images[113],
                            enemies[digitIndex].x - 24, enemies[digitIndex].y - 74, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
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
                        // bgmPlaying is cleared on every burst frame of this kind, not only the
                        // first.
                        bgmPlaying = false;
                        enemies[digitIndex].frame++;

                    }
                    break;

                // Type 19: flipped sprite by angle.
                case 19:
                    if (!enemies[digitIndex].striking)
                    {
                        drawFlip2(116, 12, enemies[digitIndex].angle, enemies[digitIndex].x, enemies[digitIndex].y);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 20
                case 20:
                    if (!enemies[digitIndex].striking)
                    {
                        graphic.drawImage(images[121],
                            enemies[digitIndex].x - 8, enemies[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawEnemyBlast(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 21: base sprite plus a part rotated toward the player.
                case 21:
                    if (!enemies[digitIndex].striking)
                    {
                        calcDirection(player.x - enemies[digitIndex].x, player.y - enemies[digitIndex].y);
                        // The base is drawn first so the rotated part lies on top of it.
                        graphic.drawImage(images[122], 
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        drawRotation8(134, enemies[digitIndex].facing,
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 22: base sprite plus a part rotated toward the player.
                case 22:
                    if (!enemies[digitIndex].striking)
                    {
                        calcDirection(player.x - enemies[digitIndex].x, player.y - enemies[digitIndex].y);
                        graphic.drawImage(images[123], enemies[digitIndex].x - 12, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        drawRotation8(136, enemies[digitIndex].facing,
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 27: on its first burst frame spawns 12 particles; clears bgmPlaying.
                case 27:
                    if (!enemies[digitIndex].striking)
                    {
                        // body (131) at x-48, y-36
                        graphic.drawImage(images[131], enemies[digitIndex].x - 48, enemies[digitIndex].y - 36, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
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
                        enemies[digitIndex].frame++;
                        bgmPlaying = false;
                    }
                    break;

                // Type 28: sprite rotated to face the player.
                case 28:
                    if (!enemies[digitIndex].striking)
                    {
                        calcDirection(player.x - enemies[digitIndex].x, player.y - enemies[digitIndex].y);
                        drawRotation8(132, enemies[digitIndex].facing,
                            enemies[digitIndex].x - 12, enemies[digitIndex].y - 12);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;
            }

            // blast overlay, 8 frames
            if (enemies[digitIndex].hasBlast)
            {
                // blastFrame 0-7 maps two frames per image onto images 61 to 64.
                graphic.drawImage(images[61 + (enemies[digitIndex].blastFrame / 2)],
                    enemies[digitIndex].x + enemies[digitIndex].blastDx - 8,
                    enemies[digitIndex].y + enemies[digitIndex].blastDy - 12, Graphics.TOP | Graphics.LEFT);
                enemies[digitIndex].blastFrame++;
                // After the 8th draw the overlay ends and blastState and blastFrame are reset, so
                // the next blast starts again from image 61.
                if (enemies[digitIndex].blastFrame > 7)
                {
                    enemies[digitIndex].hasBlast = false;
                    enemies[digitIndex].blastState = 0;
                    enemies[digitIndex].blastFrame = 0;
                }
            }
        }

        // ---- ground kinds ----
        for (digitIndex = 0; digitIndex < 24; digitIndex++)
        {
            // Ground kinds are drawn in this second pass, so they paint over the non-ground kinds
            // drawn before them. Each live enemy goes through exactly one of the two passes, and a
            // kind with no case still gets its blast overlay.
            if (!enemies[digitIndex].alive) { continue; }
            if (!isGroundType(enemies[digitIndex].kind)) { continue; }
            switch (enemies[digitIndex].kind)
            {
                // Types 3, 8: alternate sprites 94/95 by animTick.
                case 3:
                case 8:
                    if (!enemies[digitIndex].striking)
                    {
                        // Any animTick of 12 or more keeps showing 95.
                        if (enemies[digitIndex].animTick < 4)
                        {
                            graphic.drawImage(images[94], 
                                enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[digitIndex].animTick < 8)
                        {
                            graphic.drawImage(images[95],
                                enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else if (enemies[digitIndex].animTick < 12)
                        {
                            graphic.drawImage(images[94],
                                enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[95],
                                enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 4: body 96/97 plus, with altSprite, two spinning sprites (77).
                case 4:
                    if (!enemies[digitIndex].striking)
                    {
                        // The body shows 96 while animTick is below 7 and 97 from 7 on.
                        if (enemies[digitIndex].animTick < 7)
                        {
                            graphic.drawImage(images[96], 
                                enemies[digitIndex].x - 12, enemies[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphic.drawImage(images[97],
                                enemies[digitIndex].x - 12, enemies[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (enemies[digitIndex].altSprite)
                        {
                            // The side sprites swap between upright and rotated every 2 ticks.
                            // They sit 10 pixels either side of the unit's point and 5 below it.
                            if (enemies[digitIndex].animTick % 4 < 2)
                            {
                                graphic.drawImage(images[77], 
                                    enemies[digitIndex].x + 10 - 8, enemies[digitIndex].y + 5 - 8, Graphics.TOP | Graphics.LEFT);
                                graphic.drawImage(images[77], 
                                    enemies[digitIndex].x - 10 - 8, enemies[digitIndex].y + 5 - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                drawRotate90(77, enemies[digitIndex].x + 10 - 8,
                                    enemies[digitIndex].y + 5 - 8);
                                drawRotate90(77, enemies[digitIndex].x - 10 - 8,
                                    enemies[digitIndex].y + 5 - 8);
                            }
                        }
                    }
                    else
                    {
                        // Here frame advances before drawEnemyBlast runs, while every other kind
                        // advances it after its burst call. Moving this line changes the frame
                        // value that call can see.
                        enemies[digitIndex].frame++;
                        drawEnemyBlast(graphic, 0, 0);
                    }
                    break;

                // Type 6: mirrored two-frame body (100/101), animTick cycles over 16.
                case 6:
                    if (!enemies[digitIndex].striking)
                    {
                        // The animation clock advances inside the draw, so this kind animates only
                        // while it is being drawn. Ticks 0-7 show 100 and ticks 8-15 show 101.
                        enemies[digitIndex].animTick = ((enemies[digitIndex].animTick + 1) % 16);
                        drawMirror(100 + ((enemies[digitIndex].animTick / 8) % 2),
                            enemies[digitIndex].x - 48, enemies[digitIndex].y - 24, 48);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
                        {
                            spawnParticleAtEnemy(-11, 3, 1, 1);
                            spawnParticleAtEnemy(11, -1, 2, 2);
                            spawnParticleAtEnemy(0, 7, 7, 1);
                            spawnParticleAtEnemy(-6, -4, 8, 2);
                            spawnParticleAtEnemy(3, -4, 11, 1);
                        }

                        enemies[digitIndex].frame++;
                        bgmPlaying = false;
                    }
                    break;

                // Types 13, 14, 25
                case 13:
                case 14:
                case 25:
                    if (!enemies[digitIndex].striking)
                    {
                        graphic.drawImage(images[107], 
                            enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Types 23, 51: sprite chosen by variant.
                case 23:
                case 51:
                    if (!enemies[digitIndex].striking)
                    {
                        // variant must keep 124 + variant inside the 140-entry image array.
                        graphic.drawImage(images[124 + enemies[digitIndex].variant],
                            enemies[digitIndex].x - 16, enemies[digitIndex].y - 12, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 24: sprite rotated by variant.
                case 24:
                    if (!enemies[digitIndex].striking)
                    {
                        // variant, not facing, is passed as the rotation index, so this kind never
                        // turns toward the player.
                        drawRotation8(127, enemies[digitIndex].variant,
                            enemies[digitIndex].x - 16, enemies[digitIndex].y - 16);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        enemies[digitIndex].frame++;
                    }
                    break;

                // Type 26: mirrored two-frame body; on its first burst frame spawns
                // 13 particles and clears bossMode.
                case 26:
                    // In the live branch, animTick % 2 swaps the body between 129 and 130 on every
                    // tick.
                    if (!enemies[digitIndex].striking)
                    {
                        // body (129/130) at x-40, y-32
                        drawMirror(129 + (enemies[digitIndex].animTick % 2),
                            enemies[digitIndex].x - 40, enemies[digitIndex].y - 32, 40);
                    }
                    else
                    {
                        drawBurst(graphic, 0, 0);
                        if (enemies[digitIndex].frame == 0)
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
                        enemies[digitIndex].frame++;
                        bossMode = false;
                    }
                    break;
            }

            // blast overlay, 8 frames
            if (enemies[digitIndex].hasBlast)
            {
                // kind 46 shows the overlay only for variant 0
                if (enemies[digitIndex].kind != 46 || enemies[digitIndex].variant == 0)
                {
                    graphic.drawImage(images[61 + (enemies[digitIndex].blastFrame / 2)],
                        enemies[digitIndex].x + enemies[digitIndex].blastDx - 8,
                        enemies[digitIndex].y + enemies[digitIndex].blastDy - 12, Graphics.TOP | Graphics.LEFT);
                }
                // The counter advances even when the overlay is hidden, so kind 46 with a nonzero
                // variant still ends its blast after 8 frames.
                enemies[digitIndex].blastFrame++;
                if (enemies[digitIndex].blastFrame > 7)
                {
                    enemies[digitIndex].hasBlast = false;
                    enemies[digitIndex].blastState = 0;
                    enemies[digitIndex].blastFrame = 0;
                }
            }
        }
    }

    /**
     * Writes the facing of enemies[digitIndex], so digitIndex must name the enemy being drawn when
     * this is called. dirX and dirY are left holding the signs of the offset, with zero counted as
     * positive.
     */
    private void calcDirection(int dx, int dy)
    {
        // 8-direction facing from the offset (dx, dy)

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
        // Facing is 0 when dy is at least 2.5 times dx, 7 when dy is at least 0.4 times dx, and 6
        // otherwise. For example, (10, 30) gives 0, (10, 10) gives 7, (10, 2) gives 6, and (0, 0)
        // gives 0.
        if ((2 * dy) >= (5 * dx))
        {
            enemies[digitIndex].facing = 0;
        }
        else if ((5 * dy) >= (2 * dx))
        {
            enemies[digitIndex].facing = 7;
        }
        else
        {
            enemies[digitIndex].facing = 6;
        }

        // mirror for negative dx
        if (dirX == -1)
        {
            // Reflects across the vertical axis: 0 stays 0, 7 becomes 1, and 6 becomes 2.
            enemies[digitIndex].facing = (8 - enemies[digitIndex].facing) % 8;
        }
        // mirror for negative dy
        if (dirY == -1)
        {
            // Reflects across the horizontal axis as (4 - facing) mod 8, so 0 becomes 4, 7 becomes
            // 5 and 6 stays 6. The offset (-10, -10) gives 7, then 1, then 3. The two reflections
            // commute, so these blocks can run in either order.
            enemies[digitIndex].facing = (8 - enemies[digitIndex].facing + 4) % 8;
        }
    }

    /**
     * Draw every live shot; shotKind picks the sprite, and striking shots play
     * a short explosion before they are removed.
     */
    private void drawEffects(Graphics graphics)
    {
        for (digitIndex = 0; digitIndex < 40; digitIndex++)
        {
            // shots must hold at least 40 non-null entries.
            if (!shots[digitIndex].alive) { continue; }
            // This method never frees kinds 0, 1, 2, 3 and 6. Any shotKind without a case draws
            // nothing.
            switch (shots[digitIndex].shotKind)
            {
                case 0:
                    graphics.drawImage(images[75], 
                        shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                case 1:
                    graphics.drawImage(images[102], 
                        shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    break;

                case 2:
                    // This sprite is offset by 4 rather than 8.
                    graphics.drawImage(images[76],
                        shots[digitIndex].x - 4, shots[digitIndex].y - 4, Graphics.TOP | Graphics.LEFT);
                    break;

                // shotKind 3: animTick phase selects image 77 vs its 90 degree rotation.
                case 3:
                    // animTick is advanced here, so the sprite alternates between upright and
                    // rotated every 2 draws.
                    if (shots[digitIndex].animTick % 4 < 2)
                    {
                        graphics.drawImage(images[77],
                            shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        drawRotate90(77, shots[digitIndex].x - 8,
                            shots[digitIndex].y - 8);
                    }
                    shots[digitIndex].animTick++;
                    break;

                // shotKind 4/10: rotated sprite, then a 12-frame explosion (38-40).
                case 4:
                case 10:
                    if (!shots[digitIndex].striking)
                    {
                        drawRotation12(84, 8, shots[digitIndex].facing);
                    }
                    else
                    {
                        shots[digitIndex].frame++;
                        // frame is advanced first, so drawing starts at 1. At the shared bounds 4
                        // and 8 two images are drawn and the later one ends on top, which leaves
                        // 38 showing on frames 1-3, 39 on 4-7 and 40 on 8-12.
                        if (0 <= shots[digitIndex].frame && shots[digitIndex].frame <= 4)
                        {
                            graphics.drawImage(images[38],
                                shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[digitIndex].frame && shots[digitIndex].frame <= 8)
                        {
                            graphics.drawImage(images[39],
                                shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }
                        if (8 <= shots[digitIndex].frame && shots[digitIndex].frame <= 12)
                        {
                            graphics.drawImage(images[40], 
                                shots[digitIndex].x - 8, shots[digitIndex].y - 8, Graphics.TOP | Graphics.LEFT);
                        }

                        // The 12th explosion draw is the last one; after it the slot is freed.
                        if (shots[digitIndex].frame >= 12)
                        {
                            shots[digitIndex].alive = false;
                        }
                    }
                    break;

                // shotKind 5: rotated sprite for facing below 9, else image 110/111;
                // then a 12-frame explosion (41-44).
                case 5:
                    if (!shots[digitIndex].striking)
                    {
                        // facing 0-8 is a rotation index, 9 picks image 110, and anything above 9
                        // picks 111.
                        if (shots[digitIndex].facing < 9)
                        {
                            drawRotation8(108, shots[digitIndex].facing,
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16);
                        }
                        else
                        {
                            graphics.drawImage(images[shots[digitIndex].facing == 9 ? 110 : 111], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        shots[digitIndex].frame++;
                        // The top image is 41 on frames 1-3, 42 on 4-5, 43 on 6-8 and 44 on 9-12.
                        if (0 <= shots[digitIndex].frame && shots[digitIndex].frame <= 4)
                        {
                            graphics.drawImage(images[41], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[digitIndex].frame && shots[digitIndex].frame <= 6)
                        {
                            graphics.drawImage(images[42],
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (6 <= shots[digitIndex].frame && shots[digitIndex].frame <= 9)
                        {
                            graphics.drawImage(images[43], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (9 <= shots[digitIndex].frame && shots[digitIndex].frame <= 12)
                        {
                            graphics.drawImage(images[44],
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }

                        if (shots[digitIndex].frame >= 12)
                        {
                            shots[digitIndex].alive = false;
                        }
                    }
                    break;

                // shotKind 6: sprite chosen by variant; variant 1 blinks.
                case 6:
                    // Variant 1 is drawn only on even animTick, which this case never advances.
                    // Variants not listed draw nothing.
                    if ((shots[digitIndex].variant == 0) || ((shots[digitIndex].variant == 1) && (shots[digitIndex].animTick % 2) == 0))
                    {
                        graphics.drawImage(images[78], 
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[digitIndex].variant == 2)
                    {
                        graphics.drawImage(images[79],
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[digitIndex].variant == 3 || shots[digitIndex].variant == 6)
                    {
                        graphics.drawImage(images[80],
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[digitIndex].variant == 4)
                    {
                        graphics.drawImage(images[82],
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[digitIndex].variant == 5)
                    {
                        graphics.drawImage(images[83],
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (shots[digitIndex].variant == 7)
                    {
                        graphics.drawImage(images[81],
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                // shotKind 7: rotated sprite, then a 12-frame explosion (41-44).
                case 7:
                    if (!shots[digitIndex].striking)
                    {
                        drawRotation8(127, shots[digitIndex].facing,
                            shots[digitIndex].x - 16, shots[digitIndex].y - 16);
                    }
                    else
                    {
                        shots[digitIndex].frame++;
                        if (0 <= shots[digitIndex].frame && shots[digitIndex].frame <= 4)
                        {
                            graphics.drawImage(images[41], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (4 <= shots[digitIndex].frame && shots[digitIndex].frame <= 6)
                        {
                            graphics.drawImage(images[42], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (6 <= shots[digitIndex].frame && shots[digitIndex].frame <= 9)
                        {
                            graphics.drawImage(images[43], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (9 <= shots[digitIndex].frame && shots[digitIndex].frame <= 12)
                        {
                            graphics.drawImage(images[44], 
                                shots[digitIndex].x - 16, shots[digitIndex].y - 16, Graphics.TOP | Graphics.LEFT);
                        }
                        if (shots[digitIndex].frame >= 12)
                        {
                            shots[digitIndex].alive = false;
                        }
                    }
                    break;
            }
        }
    }

    private void drawChain(Graphics graphics)
    {
        // phases above 18 are folded onto 16-18, then every third segment is drawn below the anchor
        chainIndex = attackPhase;
        // Folding keeps the phase's value modulo 3, since 18, 16 and 17 are 0, 1 and 2 mod 3. For
        // example, 22 folds to 16 and then draws 16, 13, 10, 7, 4 and 1.
        if (chainIndex > 18 && chainIndex % 3 == 0) { chainIndex = 18; }
        if (chainIndex > 18 && chainIndex % 3 == 1) { chainIndex = 16; }
        if (chainIndex > 18 && chainIndex % 3 == 2) { chainIndex = 17; }
            // Segments are drawn from the deepest up, so each higher segment paints over the one
            // below it. A negative attackPhase draws nothing.
            while (chainIndex >= 0)
            {
                // anchorIndex must name a valid slot in enemies. Segment k sits at the anchor's y
                // - 4 + 6k, so segment 16 lands at y + 92.
                graphics.drawImage(images[levelSprite(chainIndex)],
                    enemies[anchorIndex].x - 16, enemies[anchorIndex].y + 12 - 16 + (chainIndex * 6), Graphics.TOP | Graphics.LEFT);
                chainIndex -= 3;
            }
    }

    private void drawMissiles(Graphics graphics)
    {
        // each of the 5 slots draws the sprite for its debrisKind
        for (digitIndex = 0; digitIndex < 5; digitIndex++)
        {
            // debris must hold at least 5 non-null entries.
            if (debris[digitIndex].alive)
            {
                // debrisKind 1 selects image 45, so kinds start at 1. A halfSize of 8 puts the
                // sprite's corner at x - 6, y - 6.
                graphics.drawImage(images[45 + debris[digitIndex].debrisKind - 1],
                    debris[digitIndex].x - debris[digitIndex].halfSize + 2, debris[digitIndex].y - debris[digitIndex].halfSize + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
