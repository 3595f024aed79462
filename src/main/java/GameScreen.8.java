import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PlayCanvas implements Runnable
{

    // Picks one of eight facing directions for the current unit from the vector (i, j).
    private void setDirection(int i, int j)
    {
        if(i < 0)
        {
            stepX = -1;
            i = 0 - i;
        } else
        {
            stepX = 1;
        }
        if(j < 0)
        {
            stepY = -1;
            j = 0 - j;
        } else
        {
            stepY = 1;
        }
        // Compares slopes without division: 2j >= 5i means j/i >= 2.5 (steep, direction 0) and 5j
        // >= 2i means j/i >= 0.4 (diagonal, 7); anything flatter is 6. With i = j = 0 the first
        // test holds, giving 0.
        if((j << 1) >= i * 5)
        {
            // The result goes to units[shotDelay], so shotDelay must already index the unit being
            // turned.
            units[shotDelay].weight = 0;
        } else
        if(j * 5 >= (i << 1))
        {
            units[shotDelay].weight = 7;
        } else
        {
            units[shotDelay].weight = 6;
        }
        if(stepX == -1)
        {
            // Mirrors across the vertical axis: 0 stays 0, 7 becomes 1, 6 becomes 2.
            units[shotDelay].weight = (8 - units[shotDelay].weight) % 8;
        }
        if(stepY == -1)
        {
            // Mirrors across the horizontal axis: 0 becomes 4, 1 becomes 3, 7 becomes 5; 2 and 6
            // stay put. Example: (-3, -3) gives 7, then 1, then 3.
            units[shotDelay].weight = (4 + (8 - units[shotDelay].weight)) % 8;
        }
    }

    private void drawEffects(Graphics g)
    {
        // shotDelay is a shared field used here as the loop index, so other methods that use it
        // will overwrite it.
        for(shotDelay = 0; shotDelay < 16; shotDelay++)
        {
            if(!bullets[shotDelay].active)
            {
                continue;
            }
            switch(bullets[shotDelay].kind)
            {
            case 0:
                g.drawImage(images3[47], bullets[shotDelay].posX - 3, bullets[shotDelay].posY - 3, 0);
                break;

            case 1:
                g.drawImage(images3[72], bullets[shotDelay].posX - 3, bullets[shotDelay].posY - 5, 0);
                break;

            case 2:
                g.drawImage(images3[48], bullets[shotDelay].posX - 2, bullets[shotDelay].posY - 2, 0);
                break;

            case 3:
                // hp counts frames here: two frames plain, then two through drawFrame.
                if(bullets[shotDelay].hp % 4 < 2)
                {
                    g.drawImage(images3[53], bullets[shotDelay].posX - 3, bullets[shotDelay].posY - 3, 0);
                } else
                {
                    drawFrame(53, bullets[shotDelay].posX - 3, bullets[shotDelay].posY - 3);
                }
                bullets[shotDelay].hp++;
                break;

            case 4:
            case 10:
                if(!bullets[shotDelay].dead)
                {
                    drawEnemyFrame(49, 5, bullets[shotDelay].weight);
                } else
                {
                    // The timer is advanced before the checks, so the first frame shown is timer
                    // 1. The bullet is released from the pool at 12, after its last image is
                    // drawn.
                    bullets[shotDelay].timer++;
                    if(0 <= bullets[shotDelay].timer && bullets[shotDelay].timer <= 4)
                    {
                        g.drawImage(images3[27], bullets[shotDelay].posX - 4, bullets[shotDelay].posY - 4, 0);
                    }
                    if(4 <= bullets[shotDelay].timer && bullets[shotDelay].timer <= 8)
                    {
                        g.drawImage(images3[28], bullets[shotDelay].posX - 4, bullets[shotDelay].posY - 4, 0);
                    }
                    if(8 <= bullets[shotDelay].timer && bullets[shotDelay].timer <= 12)
                    {
                        g.drawImage(images3[29], bullets[shotDelay].posX - 4, bullets[shotDelay].posY - 4, 0);
                    }
                    if(bullets[shotDelay].timer >= 12)
                    {
                        bullets[shotDelay].active = false;
                    }
                }
                break;

            case 5:
                if(!bullets[shotDelay].dead)
                {
                    if(bullets[shotDelay].weight < 9)
                    {
                        drawRotatedFrame(62, bullets[shotDelay].weight, bullets[shotDelay].posX - 8, bullets[shotDelay].posY - 8);
                    } else
                    {
                        // Weights below 9 are rotation frames. 9 selects image 64 and any higher
                        // value selects 65.
                        g.drawImage(images3[bullets[shotDelay].weight == 9 ? 64 : 65], bullets[shotDelay].posX - 6, bullets[shotDelay].posY - 7, 0);
                    }
                } else
                {
                    bullets[shotDelay].timer++;
                    if(0 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 4)
                    {
                        g.drawImage(images3[27], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(4 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 8)
                    {
                        g.drawImage(images3[28], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(8 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 12)
                    {
                        g.drawImage(images3[29], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(bullets[shotDelay].timer >= 12)
                    {
                        bullets[shotDelay].active = false;
                    }
                }
                break;

            case 6:
                // Power 1 shows only on even hp. Any power not listed draws nothing.
                if(bullets[shotDelay].power == 0 || bullets[shotDelay].power == 1 && bullets[shotDelay].hp % 2 == 0)
                {
                    g.drawImage(images3[54], bullets[shotDelay].posX - 5, bullets[shotDelay].posY - 5, 0);
                } else
                if(bullets[shotDelay].power == 2)
                {
                    g.drawImage(images3[55], bullets[shotDelay].posX - 5, bullets[shotDelay].posY - 5, 0);
                } else
                if(bullets[shotDelay].power == 3 || bullets[shotDelay].power == 6)
                {
                    g.drawImage(images3[56], bullets[shotDelay].posX - 5, bullets[shotDelay].posY - 5, 0);
                } else
                if(bullets[shotDelay].power == 4)
                {
                    g.drawImage(images3[58], bullets[shotDelay].posX - 7, bullets[shotDelay].posY - 7, 0);
                } else
                if(bullets[shotDelay].power == 5)
                {
                    g.drawImage(images3[59], bullets[shotDelay].posX - 7, bullets[shotDelay].posY - 7, 0);
                } else
                if(bullets[shotDelay].power == 7)
                {
                    g.drawImage(images3[57], bullets[shotDelay].posX - 5, bullets[shotDelay].posY - 5, 0);
                }
                break;

            case 7:
                if(!bullets[shotDelay].dead)
                {
                    drawRotatedFrame(65, bullets[shotDelay].weight, bullets[shotDelay].posX - 16, bullets[shotDelay].posY - 16);
                } else
                {
                    bullets[shotDelay].timer++;
                    if(0 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 4)
                    {
                        g.drawImage(images3[27], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(4 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 8)
                    {
                        g.drawImage(images3[28], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(8 <= sprites[shotDelay].timer && sprites[shotDelay].timer <= 12)
                    {
                        g.drawImage(images3[29], sprites[shotDelay].posX - 4, sprites[shotDelay].posY - 4, 0);
                    }
                    if(bullets[shotDelay].timer >= 12)
                    {
                        bullets[shotDelay].active = false;
                    }
                }
                break;
            }
        }

    }

    private void drawTrail(Graphics g)
    {
        // These loops run at most once each and act as if statements. Above 18, the count is
        // lowered to 15, 16 or 17 while keeping hpMax % 3. Example: 22 gives 16, drawing puffs at
        // 16, 13, 10, 7, 4 and 1.
        for(atkPower = hpMax; atkPower > 18 && atkPower % 3 == 0;)
        {
            atkPower = 15;
        }

        for(; atkPower > 18 && atkPower % 3 == 1;)
        {
            atkPower = 16;
        }

        for(; atkPower > 18 && atkPower % 3 == 2;)
        {
            atkPower = 17;
        }

        // Each puff is 2 pixels lower per unit of atkPower. The loop leaves atkPower below zero,
        // and a negative hpMax draws nothing.
        for(; atkPower >= 0; atkPower -= 3)
        {
            g.drawImage(images3[smokeFrame(atkPower)], units[bossIndex].posX - 5, units[bossIndex].posY + (atkPower << 1) - 5, 0);
        }

    }

    private void drawPickups(Graphics g)
    {
        for(shotDelay = 0; shotDelay < 5; shotDelay++)
        {
            if(towers[shotDelay].active)
            {
                // stepCount starts at 1 for the first image. The sprite is offset by shape - 2
                // from the tower's position.
                g.drawImage(images3[30 + towers[shotDelay].stepCount - 1], towers[shotDelay].posX - towers[shotDelay].shape + 2, towers[shotDelay].posY - towers[shotDelay].shape + 2, 0);
            }
        }

    }

    private void drawScore(Graphics g)
    {
        // Clamped so at most seven digits are ever drawn.
        if(hero.scoreValue > 9999999)
        {
            hero.scoreValue = 9999999;
        }
        shotDelay = 0;
        for(int i = hero.scoreValue; i != 0;)
        {
            if(i % 10 != 0)
            {
                // Digits are drawn right to left from x = 90, 5 pixels apart. The strip holds 1 to
                // 9 then 0, so digit d starts at (d - 1) * 5 and zero at 45.
                drawClipped(g, 90 - 5 * shotDelay, 1, images3[40], (i % 10) * 5 - 5, 0, 5, 7);
            } else
            {
                drawClipped(g, 90 - 5 * shotDelay, 1, images3[40], 45, 0, 5, 7);
            }
            i /= 10;
            shotDelay++;
            if(shotDelay >= 7)
            {
                break;
            }
        }

        // The loop stops when the remaining value reaches zero, so a score of 0 would draw no
        // digit without this.
        if(hero.scoreValue == 0 && shotDelay == 0)
        {
            drawClipped(g, 90 - 5 * shotDelay, 1, images3[40], 45, 0, 5, 7);
        }
    }

    private void drawSelectionBox(Graphics g)
    {
        if(combo != 0)
        {
            g.setColor(0xffffff);
            // Uses the same x formula as drawSlots, so cameraY is taken as the selected slot. The
            // box sits one pixel left of and above the icon.
            g.drawRect(96 - 10 * (cameraY + 1) - 1, 55, 10, 9);
        }
    }

    private void drawSlots(Graphics g)
    {
        for(maxHealth = 0; maxHealth < 5; maxHealth++)
        {
            if(cellTypes[maxHealth] != 0)
            {
                // Nonzero slot types start at 3, so type 3 maps to image 32. Slots are laid out
                // right to left, 10 pixels apart.
                g.drawImage(images3[32 + cellTypes[maxHealth] - 3], 96 - 10 * (maxHealth + 1), 56, 0);
            }
        }

    }

    private void drawHud(Graphics g)
    {
        g.drawImage(images3[36], 0, 58, 0);
        g.drawImage(images3[35], 0, 0, 0);
        if((hasBoss || hasFinalBoss) && !airborne)
        {
            g.drawImage(images3[39], 0, 7, 0);
            drawGauge(g);
        }
    }

    private void drawGauge(Graphics g)
    {
        // For a wave outside 1 to 3, gaugeWidth keeps its previous value.
        switch(wave)
        {
        case 1:
            if(hasBoss)
            {
                // Each wave scales the boss value to a bar at most 68 pixels wide. Shifting before
                // dividing keeps precision; for example, 102 in wave 1 gives 68.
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
        // Shrinks the bar to two thirds while this key buffer entry is set.
        if(keyBuf[2] != 0)
        {
            gaugeWidth <<= 1;
            gaugeWidth /= 3;
        }
        gaugeBlinkTick = (gaugeBlinkTick + 1) % 8;
        // Below 21 pixels the empty part flashes red on 3 of every 8 frames.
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
        // Clamped to 0..19 because each unit is 2 pixels of a 38-pixel bar.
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

    private void drawLifeRow(Graphics g)
    {
        if(!complete)
        {
            for(int i = 0; i < 13; i++)
            {
                // lastKey is the number of filled cells out of 13. Source x 18 is the empty cell.
                if(i < lastKey)
                {
                    drawClipped(g, 20 + (i << 1), 60, images3[37], 0, 0, 2, 4);
                } else
                {
                    drawClipped(g, 20 + (i << 1), 60, images3[37], 18, 0, 2, 4);
                }
            }

        } else
        {
            // gridH is reused as a frame counter, switching images every 4 frames.
            gridH = (gridH + 1) % 8;
            if(gridH < 4)
            {
                for(int j = 0; j < 13; j++)
                {
                    drawClipped(g, 20 + (j << 1), 60, images3[38], 0, 0, 2, 4);
                }

            } else
            {
                for(int k = 0; k < 13; k++)
                {
                    drawClipped(g, 20 + (k << 1), 60, images3[37], 0, 0, 2, 4);
                }

            }
        }
    }

    private void drawOutlinedText(Graphics g, String s, int i, int j)
    {
        g.setFont(font);
        g.setColor(j);
        // Anchor 17 is HCENTER | TOP. Drawing the string one pixel off in four directions in
        // colour j, then on top in colour i, gives an outline. It is centred on x = 48.
        g.drawString(s, 47, 32, 17);
        g.drawString(s, 49, 32, 17);
        g.drawString(s, 48, 33, 17);
        g.drawString(s, 48, 31, 17);
        g.setColor(i);
        g.drawString(s, 48, 32, 17);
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

    private void drawClipped(Graphics g, int i, int j, Image image, int k, int l, int i1, int j1)
    {
        // The clip is reset to the full 96 x 65 screen afterwards, not to the previous clip.
        g.setClip(i, j, i1, j1);
        // Shifts the image so that source point (k, l) lands at (i, j).
        g.drawImage(image, i - k, j - l, 0);
        g.setClip(0, 0, 96, 65);
    }

    private void initObjects()
    {
        hero = new Actor();
        enemies = new Actor[17];
        units = new Actor[25];
        bullets = new Actor[17];
        towers = new Actor[6];
        sprites = new Actor[16];
        cellTypes = new int[5];
        xs = new int[17];
        ys = new int[17];
        hero.shape = 3;
        hero.height = 3;
        hero.angle = 2;
        hero.dead = false;
        for(unitIndex = 0; unitIndex < 17; unitIndex++)
        {
            enemies[unitIndex] = new Actor();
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
            towers[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 16; unitIndex++)
        {
            sprites[unitIndex] = new Actor();
        }

        for(unitIndex = 0; unitIndex < 5; unitIndex++)
        {
            cellTypes[unitIndex] = 0;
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
            cellTypes[unitIndex] = 0;
        }

        // Leaves wave at 0 so the next advanceStage starts stage 1.
        wave = 0;
        cameraY = 0;
        combo = 0;
        visible = false;
    }

    private void loadMoveData()
    {
        // scoreTable gives the row count for each stage, and each row is 44 bytes.
        tableData = new byte[scoreTable[wave - 1]][44];
        loadTable((new StringBuffer()).append("Move").append(wave).append(".dat").toString(), tableData, scoreTable[wave - 1], moveKeys[wave - 1]);
        // Collects the previous stage's table before the game continues.
        System.gc();
        pause(10);
    }

    private void advanceStage()
    {
        // wave is 1-based and must stay within 1 to 3, because moveKeys and the per-stage tile
        // loads cover only three stages.
        wave++;
        if(wave == 1)
        {
            // The three flags record which stage's image set occupies images3[58..75]. A set is
            // reloaded only when it is not already loaded, and the old entries are nulled first.
            set2Loaded = false;
            flagN = false;
            if(!paused2)
            {
                for(int i = 58; i <= 75; i++)
                {
                    images3[i] = null;
                }

                loadStage1Images();
                paused2 = true;
            }
            // Each stage loads every third tile set: wave, wave + 3, and so on up to wave + 12.
            loadLevelTiles(1);
            loadLevelTiles(4);
            loadLevelTiles(7);
            loadLevelTiles(10);
            loadLevelTiles(13);
        } else
        if(wave == 2)
        {
            paused2 = false;
            flagN = false;
            if(!set2Loaded)
            {
                for(int j = 58; j <= 75; j++)
                {
                    images3[j] = null;
                }

                loadStage2Images();
                set2Loaded = true;
            }
            loadLevelTiles(2);
            loadLevelTiles(5);
            loadLevelTiles(8);
            loadLevelTiles(11);
            loadLevelTiles(14);
        } else
        if(wave == 3)
        {
            set2Loaded = false;
            paused2 = false;
            if(!flagN)
            {
                for(int k = 58; k <= 75; k++)
                {
                    images3[k] = null;
                }

                loadStage3Images();
                flagN = true;
            }
            loadLevelTiles(3);
            loadLevelTiles(6);
            loadLevelTiles(9);
            loadLevelTiles(12);
            loadLevelTiles(15);
        }
        loadMoveData();
        repaint();
        sliceIndex = 0;
        // The hero starts at the horizontal centre near the bottom of the 96-pixel-wide screen.
        hero.posX = 48;
        hero.posY = 53;
        mapIndex = 0;
        dirIndex = 0;
        for(unitIndex = 0; unitIndex < 16; unitIndex++)
        {
            enemies[unitIndex].active = false;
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
            towers[unitIndex].active = false;
        }

        for(unitIndex = 0; unitIndex < 15; unitIndex++)
        {
            sprites[unitIndex].active = false;
        }

        redrawAll = false;
        hpMax = 0;
        inWave = false;
        needsRedraw = false;
        bossFight = false;
        hasBoss = false;
        hasFinalBoss = false;
        warning = false;
        started = false;
        flipped = false;
        dying = false;
        shielded = false;
        airborne = false;
        finished = false;
        wandering = false;
        complete = false;
        gridH = 0;
        fired = false;
        lastKey = 0;
        animating = false;
        hitFlash = false;
        rowIndex = colIndex = 0;
        isNew = false;
        focused = false;
        xpGain = 0;
        goldGain = 0;
        frame = 16;
        speed = 0;
        ammo = 0;
        hero.frozen = false;
        hideHud = false;
    }

    // Splits text into lines that fit the given width; '&' forces a line break and
    // '~' marks an extra break point that is removed from the output.
    public static String[] wrapText(Font font, String s, int i)
    {
        int resultIndex = 0;
        int length = s.length();
        // Starting capacity is three lines per full width of text, at least 10, and doubles when
        // full. i must not be zero here.
        int size = (font.stringWidth(s) / i) * 3;
        if(size < 10)
        {
            size = 10;
        }
        String[] result = new String[size];
        boolean flag = false;
        int k = 0;
        int t = 0;
        int u = 0;
        int v = 0;
        int curEnd = s.indexOf('&');
        if(-1 == curEnd)
        {
            curEnd = length;
        }
        // Each pass finds k, the next space or '~' after k, and u, the break point after that. A
        // line is cut at k once the text up to u would be wider than i, or when an '&' is reached.
        do
        {
            int nextTag = s.indexOf("~", k + 1);
            k = s.indexOf(' ', k + 1);
            if(-1 == k)
            {
                k = length;
            }
            if(nextTag != -1 && nextTag < k)
            {
                k = nextTag;
            }
            if(-1 != k)
            {
                t = s.indexOf("~", k + 1);
                u = s.indexOf(' ', k + 1);
                if(-1 == u)
                {
                    u = length;
                }
                if(t != -1 && t < u)
                {
                    u = t;
                }
                if(curEnd != length)
                {
                    int endAmp = s.indexOf('&', k + 1);
                    if(endAmp < u)
                    {
                        u = endAmp;
                    }
                }
            }
            // A forced break at '&' takes priority over any later space; curEnd then moves on to
            // the next '&', or to the end.
            if(curEnd <= k)
            {
                flag = true;
                k = curEnd;
                curEnd = s.indexOf('&', curEnd + 1);
                if(-1 == curEnd)
                {
                    curEnd = length;
                }
            }
            if(flag == true || i < font.substringWidth(s, v, u - v))
            {
                flag = false;
                // A single word wider than i is cut mid-word, backing off until it fits within i -
                // 10 pixels. The next line resumes at the first character left out.
                if(i < font.substringWidth(s, v, k - v))
                {
                    do
                    {
                        k--;
                    } while((i - 10) < font.substringWidth(s, v, k - v));
                    result[resultIndex] = s.substring(v, k);
                    k--;
                } else
                {
                    result[resultIndex] = s.substring(v, k);
                    // Only the first '~' in an emitted line is removed.
                    int tildeIndex = result[resultIndex].indexOf('~');
                    if(tildeIndex != -1)
                    {
                        result[resultIndex] = (new StringBuffer()).append(result[resultIndex].substring(0, tildeIndex)).append(result[resultIndex].substring(tildeIndex + 1)).toString();
                    }
                }
                if(++resultIndex >= size)
                {
                    String tempArr[] = new String[size];
                    System.arraycopy(result, 0, tempArr, 0, size);
                    result = new String[size <<= 1];
                    System.arraycopy(tempArr, 0, result, 0, tempArr.length);
                }
                // Skips the break character, so spaces and '&' never start the next line.
                k++;
                v = k;
            }
        } while(k < length);
        String resultArr[] = new String[resultIndex];
        System.arraycopy(result, 0, resultArr, 0, resultIndex);
        return resultArr;
    }

    public Sound currentSound = null;
    private Image images[] = new Image[5];
    private Graphics gs[] = new Graphics[5];
    /**
     * Face 32, style 0 and size 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    public final Font font = Font.getFont(32, 0, 8);
    /**
     * Entries 58 to 75 are swapped for each stage by advanceStage.
     */
    public Image images3[] = new Image[0x4c];
    public boolean paused2;
    public boolean set2Loaded;
    public boolean flagN;
    public int difficulty;
    private byte mode = 0;

    public DirectGraphics dg;

    public int gaugeBlinkTick = 0;
    public int gaugeWidth = 0;
    public int energyBlinkTick = 0;
    /**
     * One entry per stage, passed with Move<wave>.dat to loadTable.
     */
    public static final int[] moveKeys = {2868, 2664, 2781};

}
