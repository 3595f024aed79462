import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; run() is the game loop, a state machine on screenState that repaints and
 * sleeps 50 to 150 ms per pass. State 4 is level completion; states not listed fall to the default
 * case and only repaint.
 */
public class DragonCanvas extends FullCanvas implements Runnable {

    public String[] helpLines = null;
    public String[] dialoguePages = null;
    public int screenState = 0;

    public void run() {
        screenState = 0;

        helpLines = wrapText(fntNormal, "In Dragon Fire 2, you can move your dragon in all four directions (up, down, left, right) while attacking.&There are three kinds of attack - basic, breath and item attack.&1. Basic attack - Your dragon shoots fireballs automatically but you'll need more than that to defeat your enemies.&2. Item attack - With the items obtained as a result of destroying certain objects, you can reinforce your attacks. Items vary from a red circular egg that can fortify the basic attacks up to 9 levels, to three kinds of scroll items that can be used in the most critical situations. The scroll items come in three colors - red, yellow and blue. When used, the red scroll will allow your dragon to spew a stream of fire. The blue scroll will form a shield around your dragon to protect it from attacks for a limited time, while the yellow scroll will summon lightning to destroy your enemies. You can collect up to 5 scrolls, which are selected by pressing 1. Besides these items, there is a blue flask that helps replenish your energy.&3. Breath attack - Press down on the centre of the joystick or number 5 on your keypad. You\u2019ll see the fire gauge charge up on the bottom left of the screen. Wait until it\u2019s fully charged and then release to shoot flames. Should you release the button prior to being fully charged, the flames will not be released. However, you can still move your dragon during the charge-up process.&&[Key Instructions]&1. Use the joystick or 2, 4, 6, 8 to direct your moves.&2. To recharge breath attacks, press down on the joystick or on 5.  To discharge, simply release.&3. Press 1 to select the scroll item you want to use, then press 3 to validate your choice.&4. To skip the dialogue, press the left soft key above the joystick. &5. Press the Right Soft Key to pause the game.&", 164);

        loadImages();
        loadSound();
        loadProgress(1);

        loadStage = 1;
        resetStage();

        while (true) {

            // A case that breaks, rather than continues, falls through to the shared gameplay
            // update below the switch. Only states 2 and 3 do so.
            switch (screenState) {
                case 1:
                    screenState = 2;
                    playSound(0);
                    images[0] = null;
                    repaint();
                    sleep(50);
                    continue;
                case 2:
                    if (resetRequested) {
                        resetPlayer();
                        resetStage();
                        playSound(0);

                        menuCursor = 1;
                        frozen = false;
                        frameCounter = 2;
                        bgmStarted = false;
                        pauseMenuOpen = false;
                        resetRequested = false;
                    }
                    // Set on every pass while in state 2, so nothing can move the player out of
                    // this spot during that state.
                    player.posY = 300;
                    if (confirmOpen) {
                        repaint();
                        sleep(80);
                        continue;
                    }
                    break;
                case 3:
                    break;
                case 4: // 레벨 완료
                    if (frameCounter == 0) {
                        // 보너스 계산
                        killCount2 = (killCount * 100) / scoreTimer;
                        hpPoints = killCount2 * 100 * stage;
                        levelBonus = (player.level + 1) * 200 * stage;
                        scoreBefore = player.score;
                        player.score += hpPoints + levelBonus;
                        currentSound = -1;
                        playSound(5);
                        // Clamp so the added bonus can never show past seven digits.
                        if (player.score > 9999999) {
                            player.score = 9999999;
                        }
                        // Preset so the first pass after the bonus ends with comboTimer at 8. The
                        // next pass's test (>7) then advances stageProgress at once.
                        comboTimer = 7;
                        if (stage != 3) {
                            resetStage();
                            // Progress slots depend on options[2]: stage+1 when it is 0, stage+4
                            // otherwise. The stage-select load uses the same +1 / +4 offsets and
                            // must stay in step.
                            if (options[2] == 0) {
                                saveProgress(stage + 1);
                            } else {
                                saveProgress(stage + 4);
                            }
                        } else { // 마지막 스테이지
                            // After the last stage, stage becomes 4 and saved progress goes back
                            // to 1. bossStageActive routes the next skip into sceneMode 2.
                            dialoguePages = wrapText(fntNormal, "Prepare to battle against these types of new and powerful enemies, and... &these types of enemy bosses in Emberworks Dragon Fire 2, Episode 2.", 156);
                            stage += 1;
                            bossStageActive = true;
                            insertHighScore();
                            saveProgress(1);
                        }
                    }

                    if (frozen) {
                        repaint();
                        sleep(100);
                        continue;
                    }
                    // -6 is FullCanvas.KEY_SOFTKEY1. The first press only fast-forwards
                    // stageProgress to 11. Setting eventCode to 100 uses up that press, so a
                    // second press is needed to leave.
                    if (eventCode == -6 && stageProgress > 10) {
                        if (bossStageActive) {
                            eventCode = 100;
                            screenState = 3;
                            pauseMenuOpen = true;
                            sceneMode = 2;
                            playSound(4);
                        } else {
                            screenState = 3;
                            frameCounter = -1;
                            playSound(1);
                        }
                    } else if (eventCode == -6) {
                        stageProgress = 11;
                        eventCode = 100;
                    }

                    // Binds as (comboPending && comboTimer > 2) || comboTimer > 7. A pending combo
                    // advances after 3 ticks, otherwise after 8.
                    if (comboPending && comboTimer > 2 || comboTimer > 7) {
                        stageProgress += 1;
                        comboPending = false;
                        comboTimer = 0;
                    }
                    comboTimer += 1;
                    frameCounter += 1;
                    repaint();
                    sleep(100);
                    continue;
                case 6:
                case 7:
                case 8:
                    repaint();
                    sleep(100);
                    continue;
                case 9:
                    sleep(150);
                    continue;
                default:
                    sleep(100);
                    repaint();
                    continue;
            }

            // While frozen, the gameplay update is skipped and the frame is only redrawn every 100
            // ms.
            if (!frozen) {
                if (stageSelected) {
                    resetPlayer();
                    if (options[2] == 0) {
                        // confirmCursor picks the slot. The offset follows the same options[2]
                        // rule as saveProgress.
                        loadProgress(confirmCursor + 1);
                    } else {
                        loadProgress(confirmCursor + 4);
                    }
                    stage = confirmCursor - 1;
                    resetStage();
                    player.posY = 172;
                    skipBriefing = true;
                    stageSelected = false;
                    playSound(1);
                }
                if (restartRequested) {
                    prepareRestart();
                    resetPlayer();
                    resetStage();
                    frozen = false;
                    player.posY = 172;
                    pauseMenuOpen = true;
                    sceneMode = 0;
                    restartRequested = false;
                    playSound(3);
                }
                // 브레스 버튼을 뗐을 때 충전이 끝나 있으면 발사
                if (breathReleased) {
                    // The breath fires only when the gauge was full at release and the player is
                    // not dying. gaugeFlashing is cleared either way, so an early release throws
                    // the charge away.
                    breathReleased = false;
                    if (gaugeFlashing && !player.dying) {
                        bossDying = true;
                        breathFrame = 0;
                        breathEndFrame = 0;
                    }
                    gaugeFlashing = false;
                }
                // Runs once. The increment moves frameCounter off 0, and skipBriefing, which stage
                // select sets, suppresses the stage 1 briefing.
                if (stage == 1 && frameCounter == 0 && screenState != 2) {
                    if (dialoguePages != null && !skipBriefing) {
                        pauseMenuOpen = true;
                        sceneMode = 0;
                    }
                    frameCounter += 1;
                    skipBriefing = false;
                }
                // Per-stage frame at which the post-boss scene (sceneMode 1) starts. The increment
                // keeps it from firing again on the same frame, because the gameplay update does
                // not run while the scene is open.
                if (stage == 1 && frameCounter == 1629 || stage == 2 && frameCounter == 1630 || stage == 3 && frameCounter == 1915) {
                    sceneCounter = 0;
                    pauseMenuOpen = true;
                    sceneMode = 1;
                    ammo = 0;
                    frameCounter += 1;
                }
                if (!pauseMenuOpen) {

                    // Every 48 ticks of deathTimer the background is rebuilt. Example: stage 1 at
                    // deathTimer 96 builds 1+15+2*3 = 22.
                    if (deathTimer % 48 == 0 && deathTimer != 0) {
                        cursorIndex = 0;
                        buildBackground(stage + 15 + (deathTimer / 48) * 3);
                    }
                    // Per-stage frame for the boss encounter. An inactive player freezes the game
                    // instead of starting the dialogue.
                    if (stage == 1 && frameCounter == 1530 || stage == 2 && frameCounter == 1485 || stage == 3 && frameCounter == 1776) {
                        if (!player.active) {
                            frozen = true;
                            menuCursor = 1;
                        } else {
                            switch (stage) {
                                case 1: // 스테이지 1 보스
                                    dialoguePages = wrapText(fntNormal, "Beware for it is Mearcur. Though the first spatial door to the future will occur when we kill him, we must evade his attack or be destroyed ourselves.&How can we destroy him?&&Though he is quick to rejuvenate from any attacks, damages to his chest are harder for him to recover from.&&Then we should concentrate on attacking his chest when it is exposed.&&Feanon, King of Dragons?! You think yourself a worthy opponent of me, the Perpetrator of Darkness?!!&Mearcur...  Prepare to pay for all the evil you have caused.&You dare judge me! Only I, the absolute sovereign can be the judge of all!&&As light swallows darkness, no absolute sovereign of evil can last. The light of good will always prevail.&You pretentious fool. Though I entertained the thought of killing you mercifully, your arrogant words have helped me change my mind. Prepare for a painful death!&Uh-Oh... We better get ready...&&What\u2019s this?!! A Human? Feanon... have you sunk so low as to be a pet for a human?&&Human or dragon, neither matters. Above all, we are friends.&&Friends with a human? Surely you jest. No matter. Human, thank your friend for the pain and suffering you are about to receive.&&We'll see who does the suffering!&Mearcur! Prepare to be sealed in the darkness from whence you came!&", 162);
                                    break;

                                case 2: // 스테이지 2 보스
                                    dialoguePages = wrapText(fntNormal, "Wow...  What a humungous ship!&&That such a huge ship can move so freely means there is a tremendous motor power in it.&Are you for or against us?&&Neither. A quest has brought us here.&Feanon, I can see now that the deck is vulnerable. The ship is also loaded with missiles. We\u2019d better get ourselves out of here quickly.&&Lady Amond, I\u2019ll try to persuade them, but nonetheless, you mustn\u2019t lower your guard. You never know when they\u2019ll start attacking.&&I doubt he\u2019ll accept to comply with us...&Compromise is not in my rules. That\u2019s for cowards. If you don\u2019t obey, then I\u2019ll have to regard you as a threat and treat you accordingly.&&How can that be? Is that why you\u2019re attacking all the empires that disagree with you?&That\u2019s correct. State where you stand.&We don\u2019t want to be your enemy. We only need to go through the spatial door...&&Enough of this gibberish. You stand with the enemy. Attack!!!&", 162);
                                    break;

                                case 3: // 스테이지 3 보스
                                    dialoguePages = wrapText(fntNormal, "Look, they\u2019ve constructed an awesome fortress. Must be their outpost...  All the enemy army must\u2019ve been sent out from here.&&I agree with you, my lady. If we don\u2019t destroy it now, it\u2019ll result in more damage later.&&I\u2019m the captain of the great Cora Empire. I congratulate you for your courage to have made it this far. Luck must have saved your lives but your destiny ends here.&You\u2019re all the same. You only destroy and want to dominate others. If you continue, you\u2019ll only hasten your own destruction.&&Oh, really? I wouldn\u2019t be so sure about that if I were you.&", 162);
                                    break;

                                default:
                                    break;
                            }
                            introActive = true;
                            gaugeFlashing = false;
                            breathEndFrame = 0;
                            playSound(2);
                        }
                    }
                    // During the boss intro the player is pinned at (88,172) and the charge is
                    // held at 0.
                    if (introActive) {
                        fireLatched = false;
                        chargeCounter = 0;
                        placePlayer(88, 172);
                    } else if (descending) {
                        fireLatched = true;
                        chargeCounter = 0;
                        player.posY = player.posY - 10;
                    } else {
                        updatePlayerInput();
                        spawnEnemyWave();
                    }
                    updateShots2();
                    updateItems();

                    // 적 생성(적이 나오는 부분)
                    if (!allowInput) {
                        // levelTable[stage-1] must be in ascending frame order. The loop spawns
                        // every wave listed for this exact frame, then leaves frameTick on the
                        // next future entry. scoreTimer counts these spawns for the bonus.
                        while (levelTable[stage - 1][frameTick] == frameCounter) {
                            scoreTimer++;
                            spawnWave();
                            frameTick++;
                        }
                    }
                    updateShots();
                    updateDebris();
                    if (bossDying) {
                        hitEnemiesWithShots();
                    }
                    // The fire stream lasts 51 frames and then hands over to bossSpawned for 25
                    // more, using the same comboCount. attackCooldown -4 delays the next normal
                    // shot by 9 frames.
                    if (fireStreamActive) {
                        checkFrontCollision();
                        comboCount += 1;
                        if (comboCount > 50) {
                            baseX = player.posX;
                            baseY = player.posY;
                            fireStreamActive = false;
                            bossSpawned = true;
                            comboCount = 0;
                            attackCooldown = -4;
                        }
                    }
                    if (bossSpawned) {
                        checkTargetCollision();
                        comboCount += 1;
                        if (comboCount > 24) {
                            bossSpawned = false;
                            comboCount = 0;
                        }
                    }
                    if (bgHidden) {
                        checkNearCollision();
                    }
                    checkShotHits();
                    // Cleared every frame. Only the final branch of updateScroll sets it again.
                    isFalling = false;
                    updateScroll();
                    checkPlayerCollisions();
                    recycleEnemies();
                    collectPickups();

                    frameCounter += 1;
                    // attackPhase advances only on frames where the player moved or is descending.
                    if (fireLatched) {
                        attackPhase += 1;
                    }
                    attackCooldown += 1;
                    itemCooldown += 1;
                    useCooldown += 1;
                } else if (sceneMode == 1) {
                    ammo += 1;
                    // The scene advances one step every 4 ticks. While eventCode is 16 it waits
                    // until ammo passes 30.
                    if (eventCode != 16 || ammo > 30) {
                        if (ammo > 3) {
                            sceneCounter += 1;
                            ammo = 0;
                        }
                    }
                    // Each stage's scene ends after a set number of steps, or on soft key 1 or '*'
                    // (42, Canvas.KEY_STAR).
                    if (stage == 1 && sceneCounter >= 30 || stage == 2 && sceneCounter >= 21 || stage == 3 && sceneCounter >= 12 || eventCode == -6 || eventCode == 42) {
                        dialoguePages = null;
                        introActive = false;
                        pauseMenuOpen = false;
                    }
                } else if (sceneMode == 0) {
                    animTimer += 1;
                    player.posY = 172;
                    if (animTimer > 828 || eventCode == -6 || eventCode == 42) {
                        pauseMenuOpen = false;
                        dialoguePages = null;
                        playSound(1);
                    }
                } else if (sceneMode == 2) {
                    animTimer += 1;
                    // After 240 ticks or a skip, the game returns to state 2 with a full player
                    // and stage reset.
                    if (animTimer > 240 || eventCode == -6 || eventCode == 42) {
                        pauseMenuOpen = false;
                        bgmStarted = false;
                        screenState = 2;
                        dialoguePages = null;
                        resetPlayer();
                        resetStage();
                        menuCursor = 1;
                        frozen = false;
                        frameCounter = 2;
                        playSound(0);
                    }
                }

                // -7 is FullCanvas.KEY_SOFTKEY2.
                if (bossHidden && eventCode == -7) {
                    menuCursor = 1;
                    frozen = true;
                }
                repaint();
                sleep(80);
                continue;
            }
            repaint();
            sleep(100);
        }
    }

    /**
     * Stage scrolling. In loop mode frameCounter rewinds and frameTick is reset to match.
     * Otherwise the death timer or the exit timer advances.
     */
    private void updateScroll() {
        if (bossLoop) {
            if (stage == 1) {
                if (bossFlagActive) {
                    checkEnemyAttack();
                    bossFlagTimer += 1;
                    if (bossFlagTimer > 40) {
                        bossFlagActive = false;
                        bossFlagTimer = 0;
                    }
                }
            }
            // Example for stage 1: past frame 934 it rewinds to 671 with frameTick 61. The paired
            // tables must stay aligned, or the equality test in run() never finds a matching wave
            // again.
            if (frameCounter > stageLoopEnd[stage - 1]) {
                frameCounter = stageLoopStart[stage - 1];
                frameTick = hitRadii[stage - 1];
            }
        } else if (falling) {
            // The same rewind for the falling loop. Stage 1 goes back from 1900 to 1629 with
            // frameTick 140.
            if (frameCounter > scoreValues[stage - 1]) {
                frameCounter = spawnTimers[stage - 1];
                frameTick = spriteWidths[stage - 1];
            }
        } else {
            if (!allowInput) {
                deathTimer += 1;
                cursorIndex++;
                isFalling = true;
            } else {
                bombTimer += 1;
                // Ticks 151 to 175 descend the player. At 176 the level ends through state 4.
                // frameCounter -1 becomes 0 on the first state 4 pass, so the bonus is computed on
                // the second.
                if (bombTimer > 150) {
                    descending = true;
                }
                if (bombTimer > 175) {
                    descending = false;
                    frameCounter = -1;
                    stageProgress = 0;
                    screenState = 4;
                }
            }
        }
    }

    private void updatePlayerInput() {
        if (player.active && !player.dying) {
            fireLatched = false;
            // 무기 스위칭
            if (key1Held && itemCount != 0 && itemCooldown > 4 && enemyKinds[(bombSlots + 1) % itemCount] != 0) {
                bombSlots = (bombSlots + 1) % itemCount;
                itemCooldown = 0;
            }
            if (key3Held) {
                useSelectedItem();
            }
            if (bossEnraged) { // 이동중
                fireLatched = true;
                // The bound is checked before the 6-pixel step, so the position can end up to 5
                // pixels past it. The same holds for the other three directions.
                if (player.posY > 28) {
                    player.posY = player.posY - 6;
                }
            }
            if (downHeld) { // 이동중
                fireLatched = true;
                if (player.posY < 180) {
                    player.posY = player.posY + 6;
                }
            }
            if (rightHeld) { // 이동중
                fireLatched = true;
                if (player.posX < 168) {
                    player.posX = player.posX + 6;
                }
            }
            if (attacking) { // 이동중
                fireLatched = true;
                if (player.posX > 8) {
                    player.posX = player.posX - 6;
                }
            }
            // Blocked while any special attack runs. The first held frame only arms bossAppeared.
            // After that it counts to 17, and the gauge is full from then on.
            if (breathHeld) { // 브레스샷 충전
                if (bossDying || fireStreamActive || bossSpawned || bgHidden) {
                    chargeCounter = 0;
                    return;
                }
                if (!bossAppeared) {
                    chargeCounter = 0;
                    bossAppeared = true;
                    return;
                }
                if (chargeCounter < 17) {
                    chargeCounter = chargeCounter + 1;
                    return;
                }
                gaugeFlashing = true;
            }
        }
    }

    /**
     * Uses the selected item and compacts the list. A blocked kind 3, 4 or 5 returns with the item
     * kept and the cooldown not reset. Any other kind is removed without effect.
     */
    private void useSelectedItem() { // 아이템 사용
        if (itemCount != 0 && useCooldown > 4) {
            if (enemyKinds[bombSlots] == 3) {
                if (bossDying || fireStreamActive || bossSpawned || bgHidden) {
                    return;
                }
                comboCount = 0;
                fireStreamActive = true;
            } else if (enemyKinds[bombSlots] == 4) {
                if (bossDying || fireStreamActive || bossSpawned || bgHidden) {
                    return;
                }
                cycleCounter = 0;
                bgHidden = true;
            } else if (enemyKinds[bombSlots] == 5) {
                if (deathEffect) {
                    return;
                }
                deathEffect = true;
                attackTimer = 0;
            }
            // Shifts later items left so slots stay contiguous. Example: [3,5,4] with selection 1
            // becomes [3,4,0] and the selection stays on 4.
            if (itemCount != bombSlots + 1) {
                // 순서 변경
                for (shiftIndex = bombSlots; shiftIndex < itemCount - 1; shiftIndex++) {
                    enemyKinds[shiftIndex] = enemyKinds[shiftIndex + 1];
                }
                enemyKinds[shiftIndex] = 0;
                itemCount--;
            } else {
                enemyKinds[bombSlots] = 0;
                itemCount--;
            }
            // If the removed item was last, the selection steps back. Example: [3,5,4] with
            // selection 2 becomes [3,5,0] with selection 1.
            if (bombSlots == itemCount && bombSlots != 0) {
                bombSlots--;
            }
            useCooldown = 0;
        }
    }

    /**
     * Fires the player's shots into the first free slot of 25. kind%3 picks the shot type. kind/3
     * picks the spread: 1, 3 or 5 shots.
     */
    private void spawnEnemyWave() {
        if (fireStreamActive || breathHeld || bossDying || bgHidden || player.dying) {
            return;
        }
        if (attackCooldown > 4) {
            // 빈 샷 슬롯을 찾아 발사
            for (slotIndexes[0] = 0; slotIndexes[0] < 25; slotIndexes[0] += 1) {
                if (!creatures[slotIndexes[0]].active) {
                    // No shots are fired in state 2.
                    if (screenState == 2) {
                        return;
                    }
                    slotDepth = 0;
                    attackCooldown = 0;
                    if (player.kind % 3 == 0) {
                        createShot(2, 3, 3);
                    } else if (player.kind % 3 == 1) {
                        createShot(4, 5, 4);
                    } else if (player.kind % 3 == 2) {
                        createShot(6, 7, 5);
                    }
                    slotDepth = 1;
                    if (player.kind / 3 == 0) {
                        return;
                    }
                    slotIndexes[slotDepth] = slotIndexes[0] + 1;
                    while (slotCursors[slotDepth] < 25) {
                        if (!creatures[slotIndexes[slotDepth]].active) {
                            if (player.kind % 3 == 0) {
                                createShot(2, 2, 3);
                            } else if (player.kind % 3 == 1) {
                                createShot(4, 4, 4);
                            } else if (player.kind % 3 == 2) {
                                createShot(6, 6, 5);
                            }
                            slotIndexes[slotDepth + 1] = slotIndexes[slotDepth] + 1;
                            slotDepth += 1;
                            if (player.kind / 3 == 1 && slotDepth == 3) {
                                return;
                            }
                            if (player.kind / 3 == 2 && slotDepth == 5) {
                                return;
                            }
                        }
                        slotIndexes[slotDepth] += 1;
                    }
                }
            }
        }
    }

    /**
     * Reads slotIndexes[slotDepth] and slotDepth from fields, so callers must set both first.
     * Depth 0 flies straight, 1 and 2 fan out by ±2, and 3 and 4 by ±4.
     */
    private void createShot(int baseRadius, int collisionRadius, int clipIndex) {
        creatures[slotIndexes[slotDepth]].kind = player.kind % 3;
        creatures[slotIndexes[slotDepth]].group = slotDepth;
        creatures[slotIndexes[slotDepth]].hitWidth = baseRadius;
        creatures[slotIndexes[slotDepth]].hitHeight = collisionRadius;
        creatures[slotIndexes[slotDepth]].spriteId = clipIndex;
        switch (slotDepth) {
            case 0:
                creatures[slotIndexes[slotDepth]].create(
                        player.posX, player.posY - 13);
                creatures[slotIndexes[slotDepth]].velX = 0;
                creatures[slotIndexes[slotDepth]].velY = -14;
                break;
            case 1:
                creatures[slotIndexes[slotDepth]].create(
                        player.posX - 1, player.posY - 13 + 1);
                creatures[slotIndexes[slotDepth]].velX = -2;
                creatures[slotIndexes[slotDepth]].velY = -12;
                break;
            case 2:
                creatures[slotIndexes[slotDepth]].create(
                        player.posX + 1, player.posY - 13 + 1);
                creatures[slotIndexes[slotDepth]].velX = 2;
                creatures[slotIndexes[slotDepth]].velY = -12;
                break;
            case 3:
                creatures[slotIndexes[slotDepth]].create(
                        player.posX - 2, player.posY - 13 + 2);
                creatures[slotIndexes[slotDepth]].velX = -4;
                creatures[slotIndexes[slotDepth]].velY = -10;
                break;
            case 4:
                creatures[slotIndexes[slotDepth]].create(
                        player.posX + 2, player.posY - 13 + 2);
                creatures[slotIndexes[slotDepth]].velX = 4;
                creatures[slotIndexes[slotDepth]].velY = -10;
                break;
        }
    }

    private void updateShots2() { // --- 플레이어 샷 ---
        for (shotIndex = 0; shotIndex < 25; shotIndex += 1) {
            if (creatures[shotIndex].active) {
                // Checked before moving, so a shot can travel one step past the edge before it is
                // removed.
                if (creatures[shotIndex].posY < 2 ||
                        creatures[shotIndex].posX < 2 ||
                        creatures[shotIndex].posX > 178 ||
                        creatures[shotIndex].posY > 228) {
                    creatures[shotIndex].active = false;
                } else {
                    creatures[shotIndex].posX = creatures[shotIndex].posX + creatures[shotIndex].velX;
                    creatures[shotIndex].posY = creatures[shotIndex].posY + creatures[shotIndex].velY;
                }
            }
        }
    }

    private void updateItems() {
        // animFrame cycles through 0 to 15. enemyIndex2 is a field, so updateEnemy runs with it
        // still set to the current enemy.
        for (enemyIndex2 = 0; enemyIndex2 < 24; enemyIndex2++) {
            if (enemies[enemyIndex2].active && !enemies[enemyIndex2].dying) {
                enemies[enemyIndex2].animFrame = (enemies[enemyIndex2].animFrame + 1) % 16;
                updateEnemy();
            }
        }
    }

    public void sleep(int msec) {
        // An interrupt only shortens this frame's delay; the loop carries on.
        try { Thread.sleep(msec); } catch (InterruptedException e) {}
    }

    public void setCommands(String left, String right) {
        leftCommand = left;
        rightCommand = right;
    }

    /**
     * Per-stage tables indexed by stage-1; each column belongs to one stage.
     */
    public final int[] stageLoopEnd = { 934, 980, 1050 };
    public final int[] stageLoopStart = { 671, 710, 800 };
    public final int[] hitRadii = { 61, 62, 60 };
    public final int[] scoreValues = { 1900, 1870, 2020 };
    public final int[] spawnTimers = { 1629, 1631, 1920 };
    public final int[] spriteWidths = { 140, 140, 145 };
    public String leftCommand = null;
    public String rightCommand = null;
    public boolean stageSelected = false;
    public boolean restartRequested = false;
    public boolean resetRequested = false;
    public boolean breathReleased = false;
    public int attackPhase = 0;
    public int cursorIndex;
    public int[] enemyKinds;
    public int eventCode;
    public boolean comboPending = false;
    public int comboTimer = 0;
    public int attackCooldown = 0;
    public boolean key1Held = false;
    public boolean bossEnraged = false;
    public boolean key3Held = false;
    public boolean attacking = false;
    public boolean breathHeld = false;
    public boolean rightHeld = false;
    public boolean downHeld = false;
    public int itemCount = 0;
    public boolean fireLatched = false;
    public int attackTimer;
    public int comboCount = 0;
    public boolean fireStreamActive = false;
    public int cycleCounter = 0;
    public boolean bgHidden = false;
    public boolean bossFlagActive = false;
    public int stage;
    public int deathTimer = 0;
    public int bombTimer;
    public boolean pauseMenuOpen = false;
    public boolean introActive = false;
    public boolean descending = false;
    public int ammo = 0;
    public int animTimer = 0;
    public int menuCursor = 1;
    public int confirmCursor = 1;
    public boolean frozen;
    public boolean confirmOpen = false;
    public int chargeCounter = 0;
    public boolean bossAppeared = false;
    public boolean gaugeFlashing = false;
    public boolean bossDying = false;
    public int breathFrame;
    public int shotIndex;
    public int[] slotIndexes;
    public int[] slotCursors;
    public int enemyIndex2;
    public int frameTick = 0;
    public int shiftIndex;
    public int bombSlots = 0;
    public int frameCounter = 0;
    public int itemCooldown;
    public int useCooldown;
    public int sceneMode = 0;
    public boolean skipBriefing = false;
    public boolean deathEffect = false;
    public boolean bossHidden = false;
    public Unit player = null;
    public Unit[] enemies = null;
    public Unit[] creatures = null;
    public int loadStage = 0;
    public boolean allowInput = false;
    public int bossFlagTimer;
    public int scoreTimer;
    public int killCount;
    public int killCount2;
    public int hpPoints;
    public int levelBonus;
    public int scoreBefore;
    public boolean bossLoop = false;
    public boolean falling = false;
    public int baseX;
    public int baseY;
    public boolean bossSpawned = false;
    public boolean bgmStarted = false;
    public int breathEndFrame;
    public boolean bossStageActive = false;
    public int slotDepth;
    public boolean isFalling;
    public byte[] options = new byte[4];
    public int stageProgress;
    public int currentSound = 0;
    /**
     * 0,0,0 are FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM.
     */
    protected final Font fntNormal = Font.getFont(0, 0, 0);
    protected Image[] images = new Image[140];
    private int sceneCounter = 0;
}
