import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonCanvas extends FullCanvas implements Runnable {
    public int frameCounter = 0;
    public int cursorIndex, attackTimer;
    public int comboCount = 0, cycleCounter = 0;
    public boolean bgHidden = false;
    public boolean bossDying = false;
    public int  breathFrame;
    public int haloLevel;
    public int digitIndex;
    public int columnIndex;
    public boolean hitFlash=false;
    public boolean deathEffect=false;

    public boolean bossHidden=false;
    public Unit player,enemies[],creatures[],shots[];

    public int blinkCounter=0;
    public boolean blinking=false;

    public int baseX, baseY;
    public boolean isFalling;

    public Unit bonusUnits[];

    private Image bufI[] = new Image[6];
    private Graphics bufG[] = new Graphics[6];
    protected Image[] images = new Image[140];

    private byte lastBG = 0;
    private int _ftmp = 0;
    DirectGraphics dg;

    // Renders one 3-tile-high strip of the map into the next background buffer.
    private void buildBackground(int frame) {
        MapTile tileMap = new MapTile();
        try {
            if (frame % 3 == 1) {
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        // Frames 3k+1, 3k+2 and 3k+3 all give k = (frame-1)/3 and the same lastBG,
                        // so the three maps are drawn in turn into one buffer, each over the last.
                        // Example: frames 1, 2 and 3 fill slot 0 from mapTile1 rows 98-100,
                        // mapTile2 rows 105-107 and mapTile3 rows 108-110.
                        byte tile = MapTile.mapTile1[(row + (98 - 3 * ((frame - 1) / 3))) * 11 + col];
                        // The sheet in images[87] is 12 tiles wide, so tile 25 is column 1, row 2
                        // (source 16,32). Rows and columns run bottom-up and right-to-left.
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[87], (tile % 12) * 16, (tile / 12) * 16, 16, 16);
                    }
            } else if (frame % 3 == 2) {
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        // images[103] is 8 tiles wide, so the column and row come from % 8 and /
                        // 8.
                        byte tile = MapTile.mapTile2[(row + (105 - 3 * ((frame - 2) / 3))) * 11 + col];
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[103], (tile % 8) * 16, (tile / 8) * 16, 16, 16);
                    }
            } else if (frame % 3 == 0) {
                lastBG = (byte) (((frame - 1) / 3) % 6);
                for (int row = 2; row >= 0; row--)
                    for (int col = 10; col >= 0; col--) {
                        // images[120] is 18 tiles wide.
                        byte tile = MapTile.mapTile3[(row + (108 - 3 * ((frame - 3) / 3))) * 11 + col];
                        drawClippedImage(bufG[lastBG], col * 16, row * 16, images[120], (tile % 18) * 16, (tile / 18) * 16, 16, 16);
                    }
            }
        } catch (Exception e) {
        }
        tileMap = null;
    }
private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        if (!player.active) bgHidden = false;
        // While bgHidden is set, the background is skipped on 8 of every 16 cycleCounter values,
        // which makes it blink.
        if (bgHidden && (cycleCounter % 16 == 0 || cycleCounter % 16 == 1 ||
                cycleCounter % 16 == 4 || cycleCounter % 16 == 5 || cycleCounter % 16 == 6 ||
                cycleCounter % 16 == 7 || cycleCounter % 16 == 10 || cycleCounter % 16 == 11)) return;
        for (digitIndex = 5; digitIndex >= 0; digitIndex--)
            graphics.drawImage(bufI[digitIndex], 0, (6 - digitIndex + lastBG) % 6 * 48 + cursorIndex - 80, 0);
    }

    private void drawPlayer(Graphics graphics) {
        frameCounter++;
        if (frameCounter >= 12) frameCounter = 0;
        // frameCounter runs 0-11: frames 0-3 show sprite +1, 4-5 +2, 6-10 +3 and 11 +2. Types come
        // in groups of three sharing a sprite set, so type 4 uses images 4-6.
        if (frameCounter < 4 && isBlinkVisible()) graphics.drawImage(images[1 + 3 * (player.type / 3)], player.x - 16, player.y - 16, 0);
        else if (frameCounter < 6 && isBlinkVisible()) graphics.drawImage(images[2 + 3 * (player.type / 3)], player.x - 16, player.y - 16, 0);
        else if (frameCounter < 11 && isBlinkVisible()) graphics.drawImage(images[3 + 3 * (player.type / 3)], player.x - 16, player.y - 16, 0);
        else if (frameCounter <= 12 && isBlinkVisible()) graphics.drawImage(images[2 + 3 * (player.type / 3)], player.x - 16, player.y - 16, 0);
        // The blink lasts 24 frames. The counter is reset to -1 so that the increment leaves it at
        // 0.
        if (blinking) { if (blinkCounter > 22) { blinking = false; blinkCounter = -1; } blinkCounter++; }
        if (hitFlash && player.hitEffect) {
            // 15 frames of hit effect, 5 frames for each of images 32, 33 and 34. hitTimer is not
            // reset here.
            if (player.hitTimer < 15) graphics.drawImage(images[32 + player.hitTimer / 5], player.x - 20, player.y - 20, 0);
            else { player.hitEffect = false; hitFlash = false; } player.hitTimer++;
        } else if (player.hitEffect) {
            if (player.hitTimer < 15) graphics.drawImage(images[35 + player.hitTimer / 5], player.x - 20, player.y - 20, 0);
            else hitFlash = false; player.hitTimer++;
        }
        if (player.dying) {
            player.timer++;
            // After 35 dying frames the player is removed, and bossHidden is set at the same
            // moment.
            if (player.timer >= 35) { player.active = false; bossHidden = true; }
        }
        if (deathEffect) {
            // The effect shows steadily until 82, then in 3-frame flashes at 85, 91 and 97, and
            // ends at 100.
            if (attackTimer < 82) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (attackTimer >= 85 && attackTimer < 88) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (attackTimer >= 91 && attackTimer < 94) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            else if (attackTimer >= 97) graphics.drawImage(images[31], player.x - 24, player.y - 24, 0);
            if (attackTimer >= 100) deathEffect = false; attackTimer++;
        }
        if (player.sparking) {
            // 8 spark frames, 2 each for images 65-68.
            graphics.drawImage(images[65 + player.sparkFrame / 2], player.x + player.sparkDx - 8, player.y + player.sparkDy - 8, 0);
            player.sparkFrame++;
            if (player.sparkFrame > 7) { player.sparking = false; player.sparkFrame = 0; }
        }
    }

private void drawHalo(Graphics graphics) {
        haloLevel = breathFrame;
        // Levels above 15 are mapped to 13, 14 or 15 with the same remainder mod 3. The loop below
        // steps by 3, so it still reaches the same set of lower levels.
        if (haloLevel > 15 && haloLevel % 3 == 0) haloLevel = 15;
        if (haloLevel > 15 && haloLevel % 3 == 1) haloLevel = 13;
        if (haloLevel > 15 && haloLevel % 3 == 2) haloLevel = 14;
        for (; haloLevel >= 0; haloLevel -= 3) {
            // The two halo sprites sit mirrored at 7 + level either side of the player and rise 6
            // px per level.
            graphics.drawImage(images[haloSprite(haloLevel)], player.x - 7 - haloLevel - 16, player.y - 31 - haloLevel * 6, 0);
            graphics.drawImage(images[haloSprite(haloLevel)], player.x + 7 + haloLevel - 16, player.y - 31 - haloLevel * 6, 0);
        }
        breathFrame++;
        // breathFrame runs 0-50, and bossDying is cleared at the wrap.
        if (breathFrame > 50) { bossDying = false; breathFrame = 0; }
    }

    private int haloSprite(int level) {
        if (level <= 2) return 19;
        if (level <= 7) return 20;
        if (level <= 12) return 21;
        if (level <= 15) return 22;
        return 0;
    }

    private int levelSprite(int level) {
        // Bands: 0-3, 4-8, 9-13 and 14-18. Anything higher gives image 0.
        if (level <= 3) return 78;
        if (level <= 8) return 79;
        if (level <= 13) return 80;
        if (level <= 18) return 81;
        return 0;
    }

    private void drawCreatures(Graphics graphics) {
        // digitIndex is a shared field. Methods that read enemies, shots or bonus units at
        // digitIndex rely on the current loop value, and this loop overwrites it.
        for (digitIndex = 0; digitIndex < 25; digitIndex++) {
            if (creatures[digitIndex].active) {
                // type % 3 picks the sprite size: 8, 16 or 32 px, each centred on x, y.
                switch (creatures[digitIndex].type % 3) {
                    case 0: drawFlip(10, creatures[digitIndex].pose, creatures[digitIndex].x - 4, creatures[digitIndex].y - 4); break;
                    case 1: drawFlip(13, creatures[digitIndex].pose, creatures[digitIndex].x - 8, creatures[digitIndex].y - 8); break;
                    case 2: drawFlip(16, creatures[digitIndex].pose, creatures[digitIndex].x - 16, creatures[digitIndex].y - 16); break;
                }
            }
        }
    }

    private void drawStack(Graphics graphics) {
        columnIndex = comboCount;
        // The column is comboCount * 8 px high. Example: 10 gives an 80 px clip of image 23, then
        // a full image 24 at 6 and a 16 px clip at 2.
        drawClippedImage(graphics, player.x - 16, player.y - columnIndex * 8 - 8, images[23], 0, 0, 32, columnIndex * 8);
        if (columnIndex <= 4) return;
        for (columnIndex -= 4; columnIndex > 4; columnIndex -= 4)
            graphics.drawImage(images[24], player.x - 16, player.y - columnIndex * 8 - 8, 0);
        drawClippedImage(graphics, player.x - 16, player.y - columnIndex * 8 - 8, images[24], 0, 0, 32, columnIndex * 8);
    }

    private void drawBase(Graphics graphics) {
        for (columnIndex = 0; columnIndex < 6; columnIndex++)
            graphics.drawImage(images[24], baseX - 16, baseY - columnIndex * 32 - 32 - comboCount * 8, 0);
    }

    private void drawLights(Graphics graphics) {
        // The light show runs for 36 cycles, then ends the background blink.
        if (cycleCounter >= 36) { bgHidden = false; return; }
        // _ftmp is the animation frame 0-2. It must be set before the drawRotateLight calls, which
        // read it.
        _ftmp = cycleCounter % 3;
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36);
        graphics.drawImage(images[25 + _ftmp], player.x + 24 + 36 - 36, player.y - 12, 0);
        graphics.drawImage(images[25 + _ftmp], player.x - 24 - 36 - 36, player.y - 12, 0);
        graphics.drawImage(images[28 + _ftmp], player.x + 16 + 28 - 28, player.y + 12 + 28 - 28, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28, player.y + 12 + 28 - 28);
        drawRotateLight(28, player.x + 16 + 28 - 28, player.y - 12 - 28 - 28);
        graphics.drawImage(images[28 + _ftmp], player.x - 16 - 28 - 28, player.y - 12 - 28 - 28, 0);
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36 + 72);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36 - 72);
        graphics.drawImage(images[25 + _ftmp], player.x + 24 + 36 - 36 + 72, player.y - 12, 0);
        graphics.drawImage(images[25 + _ftmp], player.x - 24 - 36 - 36 - 72, player.y - 12, 0);
        graphics.drawImage(images[28 + _ftmp], player.x + 16 + 28 - 28 + 56, player.y + 12 + 28 - 28 + 56, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28 - 56, player.y + 12 + 28 - 28 + 56);
        drawRotateLight(28, player.x + 16 + 28 - 28 + 56, player.y - 12 - 28 - 28 - 56);
        graphics.drawImage(images[28 + _ftmp], player.x - 16 - 28 - 28 - 56, player.y - 12 - 28 - 28 - 56, 0);
        drawRotateLight(25, player.x - 12, player.y + 20 + 36 - 36 + 72 + 72);
        drawRotateLight(25, player.x - 12, player.y - 20 - 36 - 36 - 72 - 72);
        graphics.drawImage(images[28 + _ftmp], player.x + 16 + 28 - 28 + 56 + 56, player.y + 12 + 28 - 28 + 56 + 56, 0);
        drawRotateLight(28, player.x - 16 - 28 - 28 - 56 - 56, player.y + 12 + 28 - 28 + 56 + 56);
        drawRotateLight(28, player.x + 16 + 28 - 28 + 56 + 56, player.y - 12 - 28 - 28 - 56 - 56);
        graphics.drawImage(images[28 + _ftmp], player.x - 16 - 28 - 28 - 56 - 56, player.y - 12 - 28 - 28 - 56 - 56, 0);
        cycleCounter++;
    }

    private void drawEnemyBlast(Graphics graphics, int dx, int dy) {
        // The blast spans timer values 0-12. At 4 and 8 two sprites overlap. While falling, the
        // sprite drifts down 1 px per timer tick.
        if (0 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 4)
            graphics.drawImage(images[38], enemies[digitIndex].x - 8 + dx, isFalling ? enemies[digitIndex].y - 8 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 8 + dy, 0);
        if (4 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 8)
            graphics.drawImage(images[39], enemies[digitIndex].x - 8 + dx, isFalling ? enemies[digitIndex].y - 8 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 8 + dy, 0);
        if (8 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 12)
            graphics.drawImage(images[40], enemies[digitIndex].x - 8 + dx, isFalling ? enemies[digitIndex].y - 8 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 8 + dy, 0);
    }

    private void drawBurst(Graphics graphics, int dx, int dy) {
        // Burst bands are 0-4, 4-6, 6-9 and 9-12, with overlaps at the shared edges.
        if (0 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 4)
            graphics.drawImage(images[41], enemies[digitIndex].x - 16 + dx, isFalling ? enemies[digitIndex].y - 16 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 16 + dy, 0);
        if (4 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 6)
            graphics.drawImage(images[42], enemies[digitIndex].x - 16 + dx, isFalling ? enemies[digitIndex].y - 16 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 16 + dy, 0);
        if (6 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 9)
            graphics.drawImage(images[43], enemies[digitIndex].x - 16 + dx, isFalling ? enemies[digitIndex].y - 16 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 16 + dy, 0);
        if (9 <= enemies[digitIndex].timer && enemies[digitIndex].timer <= 12)
            graphics.drawImage(images[44], enemies[digitIndex].x - 16 + dx, isFalling ? enemies[digitIndex].y - 16 + dy + enemies[digitIndex].timer : enemies[digitIndex].y - 16 + dy, 0);
    }

    // Activates the first free particle slot; a negative timer delays its start.
    private void spawnParticleAtEnemy(int dx, int dy, int delay, int kind) {
        // Only the first of 30 slots is used. When all are active, nothing is spawned.
        for (int index = 0; index < 30; index++) {
            if (bonusUnits[index].active) continue;
            bonusUnits[index].x = enemies[digitIndex].x + dx;
            bonusUnits[index].y = enemies[digitIndex].y + dy;
            bonusUnits[index].active = true;
            bonusUnits[index].timer = 0 - delay;
            bonusUnits[index].kind = kind;
            break;
        }
    }

    private void spawnParticleAtPlayer(int dx, int dy, int delay, int kind) {
        for (int index = 0; index < 30; index++) {
            if (bonusUnits[index].active) continue;
            bonusUnits[index].x = player.x + dx;
            bonusUnits[index].y = player.y + dy;
            bonusUnits[index].active = true;
            bonusUnits[index].timer = 0 - delay;
            bonusUnits[index].kind = kind;
            break;
        }
    }

    private void updateParticles(Graphics graphics) {
        for (digitIndex = 0; digitIndex < 30; digitIndex++) {
            if (bonusUnits[digitIndex].active) {
                // Kinds below 3 drift with the falling scroll, even while their start is still
                // delayed.
                if (isFalling && bonusUnits[digitIndex].kind < 3) bonusUnits[digitIndex].y++;
                // Negative timers count up to 0 before anything is drawn.
                if (bonusUnits[digitIndex].timer < 0) bonusUnits[digitIndex].timer++;
                else {
                    // Kinds 1 and 3 use the 16 px blast frames, and all others use the 32 px burst
                    // frames.
                    if (bonusUnits[digitIndex].kind == 1 || bonusUnits[digitIndex].kind == 3) {
                        if (0 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 4)
                            graphics.drawImage(images[38], bonusUnits[digitIndex].x - 8, bonusUnits[digitIndex].y - 8, 0);
                        if (4 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 8)
                            graphics.drawImage(images[39], bonusUnits[digitIndex].x - 8, bonusUnits[digitIndex].y - 8, 0);
                        if (8 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 12)
                            graphics.drawImage(images[40], bonusUnits[digitIndex].x - 8, bonusUnits[digitIndex].y - 8, 0);
                    } else {
                        if (0 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 4)
                            graphics.drawImage(images[41], bonusUnits[digitIndex].x - 16, bonusUnits[digitIndex].y - 16, 0);
                        if (4 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 6)
                            graphics.drawImage(images[42], bonusUnits[digitIndex].x - 16, bonusUnits[digitIndex].y - 16, 0);
                        if (6 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 9)
                            graphics.drawImage(images[43], bonusUnits[digitIndex].x - 16, bonusUnits[digitIndex].y - 16, 0);
                        if (9 <= bonusUnits[digitIndex].timer && bonusUnits[digitIndex].timer <= 12)
                            graphics.drawImage(images[44], bonusUnits[digitIndex].x - 16, bonusUnits[digitIndex].y - 16, 0);
                    }
                    bonusUnits[digitIndex].timer++;
                    // Visible for 13 ticks, timer 0-12, after which the slot is freed for reuse.
                    if (bonusUnits[digitIndex].timer > 12) bonusUnits[digitIndex].active = false;
                }
            }
        }
    }

private void drawMirror(int sprite, int x, int y, int dx) {
        dg.drawImage(images[sprite], x, y, 0, 0);
        // The second copy is mirrored and drawn dx px to the right.
        dg.drawImage(images[sprite], x + dx, y, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawRotateLight(int sprite, int x, int y) {
        // Uses _ftmp, so it follows the caller's current animation frame.
        dg.drawImage(images[sprite + _ftmp], x, y, 0, DirectGraphics.ROTATE_90);
    }

    private void drawRotate90(int sprite, int x, int y) {
        dg.drawImage(images[sprite], x, y, 0, DirectGraphics.ROTATE_90);
    }

    private void drawRotation8(int sprite, int variant, int x, int y) {
        // 8 directions come from two sprites turned in 90-degree steps. Even variants use the base
        // sprite and odd ones sprite + 1. Other values draw nothing.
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
        // shots[digitIndex], so it must be called inside a shots loop.
        switch (variant) {
            case 0: dg.drawImage(images[sprite], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, 0); break;
            case 1: dg.drawImage(images[sprite + 1], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, 0); break;
            case 2: dg.drawImage(images[sprite + 2], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, 0); break;
            case 3: dg.drawImage(images[sprite], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 4: dg.drawImage(images[sprite + 1], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 5: dg.drawImage(images[sprite + 2], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_270); break;
            case 6: dg.drawImage(images[sprite], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 7: dg.drawImage(images[sprite + 1], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 8: dg.drawImage(images[sprite + 2], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_180); break;
            case 9: dg.drawImage(images[sprite], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
            case 10: dg.drawImage(images[sprite + 1], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
            case 11: dg.drawImage(images[sprite + 2], shots[digitIndex].x - offset, shots[digitIndex].y - offset, 0, DirectGraphics.ROTATE_90); break;
        }
    }

    private void drawFlip(int sprite, int variant, int x, int y) {
        // Poses 2 and 4 are mirror images of poses 1 and 3. Other values draw nothing.
        switch (variant) {
            case 0: dg.drawImage(images[sprite], x, y, 0, 0); break;
            case 1: dg.drawImage(images[sprite + 1], x, y, 0, 0); break;
            case 2: dg.drawImage(images[sprite + 1], x, y, 0, DirectGraphics.FLIP_HORIZONTAL); break;
            case 3: dg.drawImage(images[sprite + 2], x, y, 0, 0); break;
            case 4: dg.drawImage(images[sprite + 2], x, y, 0, DirectGraphics.FLIP_HORIZONTAL); break;
        }
    }

    private void drawFlip2(int sprite, int offset, int variant, int x, int y) {
        // The ten variants share three sprites. 4 and 6 mirror sprite + 1, and 5 mirrors the base
        // sprite.
        switch (variant) {
            case 0: dg.drawImage(images[sprite], x - offset, y - offset, 0, 0); break;
            case 1: case 9: dg.drawImage(images[sprite + 1], x - offset, y - offset, 0, 0); break;
            case 2: case 3: case 7: case 8: dg.drawImage(images[sprite + 2], x - offset, y - offset, 0, 0); break;
            case 4: case 6: dg.drawImage(images[sprite + 1], x - offset, y - offset, 0, DirectGraphics.FLIP_HORIZONTAL); break;
            case 5: dg.drawImage(images[sprite], x - offset, y - offset, 0, DirectGraphics.FLIP_HORIZONTAL); break;
        }
    }
}
