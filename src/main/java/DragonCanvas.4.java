import com.nokia.mid.ui.FullCanvas;

/**
 * Collision, damage, scoring and item-drop logic for the play field. The index fields act as
 * shared loop cursors. isImmune and onEnemyKilled read enemyIndex, so any loop that calls them
 * must use that field as its index.
 */
public class DragonCanvas extends FullCanvas implements Runnable {

    public int frameCounter = 0;
    public int comboCount = 0;
    public boolean bossFlagActive = false;
    public int breathFrame;
    public int i;
    public int frameTick = 0;
    public int outerIndex;
    public int enemyIndex;
    public int debrisIndex;
    public int bonusScore = 0;
    public boolean deathEffect = false;
    public Unit player = null;
    public Unit[] enemies = null;
    public Unit[] creatures = null;
    public Unit[] shots = null;
    public Unit[] debris = null;
    public int shotMode;
    public boolean allowInput = false;
    public int blinkCounter = 0;
    public boolean blinking = false;
    public int attackPhase;
    public int killCount;
    public boolean bossMode = false;
    public boolean bgmPlaying = false;
    public int anchorIndex;
    public int baseX;
    public int baseY;
    public int damage;
    public byte[] options = new byte[4];
    int spawnCount;

    private void hitEnemiesWithShots() {
        // Breath sweep. Every live enemy that isImmune does not cover is tested against the boxes
        // for the current breath frame. Each enemy takes at most one hit of 2 per call.
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // Frames above 15 fold back to 15 if they are a multiple of 3, and to 13 if odd.
                // The rules run in order, so 21 gives 15 and 17 gives 13.
                shotMode = breathFrame;
                if ((shotMode>15) && (shotMode%3==0)) shotMode=15;
                if ((shotMode>15) && (shotMode%2==1)) shotMode=13;
                if ((shotMode>15) && (shotMode%2==2)) shotMode=14;
                damage = 2;
                // The cases fall through on purpose, testing the longest reach first and then each
                // shorter one. A hit continues to the next enemy. Frames 0 to 2 only reach the
                // short box after the switch, and negative frames hit nothing.
                switch (shotMode) {
                    case 0:
                    case 1:
                    case 2: break;
                    case 13:
                    case 14:
                    case 15:
                        // This box is centred 99 px above player.y (15 + 84), is 30 px plus the
                        // enemy half-width wide on each side, and is 9 px plus the enemy
                        // half-height tall.
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (30 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 84, enemies[enemyIndex].y) <= (9 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; onEnemyKilled(); continue; }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        // Centred 75 px above player.y, with 25 px across and 8 px down.
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (25 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 60, enemies[enemyIndex].y) <= (8 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; onEnemyKilled(); continue; }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Centred 45 px above player.y, with 19 px across and 7 px down.
                        if ((absDiff(player.x, enemies[enemyIndex].x) <= (19 + enemies[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 30, enemies[enemyIndex].y) <= (7 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; onEnemyKilled(); continue; }
                        break;
                    default:
                        continue;
                }//switch
                // the shortest reach is always checked last
                if ((absDiff(player.x, enemies[enemyIndex].x) <= (13 + enemies[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 15) - 6, enemies[enemyIndex].y) <= (5 + enemies[enemyIndex].halfHeight))) { enemies[enemyIndex].hp-=damage; onEnemyKilled(); }
            }
        }

        // The same sweep against the 40 enemy shots. It reuses enemyIndex as the shot index, and
        // isImmune is not consulted here.
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            // Shots of level 6 are never removed by the breath.
            if (shots[enemyIndex].active && player.active && (shots[enemyIndex].level!=6)) {
                shotMode = breathFrame;
                if ((shotMode>15) && (shotMode%3==0)) shotMode=15;
                if ((shotMode>15) && (shotMode%2==1)) shotMode=13;
                if ((shotMode>15) && (shotMode%2==2)) shotMode=14;
                switch (shotMode) {
                    case 0:
                    case 1:
                    case 2: break;
                    case 13:
                    case 14:
                    case 15:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (30 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 84, shots[enemyIndex].y) <= (9 + shots[enemyIndex].halfHeight))) {
                                // Levels 4, 5, 7 and 10 are set dying instead of being deactivated
                                // at once. The same rule recurs wherever a shot is hit.
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                        }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (25 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 60, shots[enemyIndex].y) <= (8 + shots[enemyIndex].halfHeight))) {
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                        }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if ((absDiff(player.x, shots[enemyIndex].x) <= (19 + shots[enemyIndex].halfWidth)) &&
                            (absDiff((player.y - 15) - 30, shots[enemyIndex].y) <= (7 + shots[enemyIndex].halfHeight))) {
                                if ((shots[enemyIndex].level==4)||
                                    (shots[enemyIndex].level==5)||
                                    (shots[enemyIndex].level==7)||
                                    (shots[enemyIndex].level==10)) {
                                        shots[enemyIndex].dying=true; continue;
                                }
                                shots[enemyIndex].active=false; continue;
                         }
                        break;
                    default:
                        continue;
                }//switch
                if ((absDiff(player.x, shots[enemyIndex].x) <= (13 + shots[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 15) - 6, shots[enemyIndex].y) <= (5 + shots[enemyIndex].halfHeight))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false;
                }
            }
        } //for
    }

    private void checkEnemyAttack() {
        // The attack cannot land during deathEffect or while the player is blinking.
        if (deathEffect) return;
        if (blinking) return;
        // Phases above 18 fold to 18 if they are a multiple of 3, and to 16 if odd. For example,
        // 21 gives 18 and 19 gives 16.
        shotMode = attackPhase;
        if ((shotMode>18) && (shotMode%3==0)) shotMode=18;
        if ((shotMode>18) && (shotMode%2==1)) shotMode=16;
        if ((shotMode>18) && (shotMode%2==2)) shotMode=17;
        switch (shotMode) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // The hit point lies 15 + 6 * phase px below the anchor enemy, so phase 10 is 75
                // px below it. The tolerance grows from 6 px in the low phases to 12 px in phases
                // 14 to 18.
                if ((absDiff(player.x, enemies[anchorIndex].x) <= (player.halfWidth + 12)) &&
                    (absDiff(player.y, enemies[anchorIndex].y + 15 + (shotMode * 6)) <= (player.halfHeight + 12))) {
                        // Every hit costs 4 hp. The return keeps it to one hit per call.
                        player.hp-=4; killPlayer(); return; }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if ((absDiff(player.x, enemies[anchorIndex].x) <= (player.halfWidth + 10)) &&
                    (absDiff(player.y, enemies[anchorIndex].y + 15 + (shotMode * 6)) <= (player.halfHeight + 11))) {
                        player.hp-=4; killPlayer(); return; }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if ((absDiff(player.x, enemies[anchorIndex].x) <= (player.halfWidth + 8)) &&
                    (absDiff(player.y, enemies[anchorIndex].y + 15 + (shotMode * 6)) <= (player.halfHeight + 8))) {
                        player.hp-=4; killPlayer(); return; }
            case 0:
            case 1:
            case 2:
            case 3:
                if ((absDiff(player.x, enemies[anchorIndex].x) <= (player.halfWidth + 6)) &&
                    (absDiff(player.y, enemies[anchorIndex].y + 15 + (shotMode * 6)) <= (player.halfHeight + 6))) {
                        player.hp-=4; killPlayer(); return; }
            default: break;
        }//switch
    }

    private void checkFrontCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
           if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // The box reaches upward with comboCount. With comboCount 3 it is centred 20 px
                // above player.y and spans 12 px plus the enemy half-height each way.
                if ((absDiff(player.x, enemies[enemyIndex].x) <= (14 + enemies[enemyIndex].halfWidth)) &&
                        (absDiff((player.y - 8) - (comboCount*4), enemies[enemyIndex].y) <= ((comboCount*4) + enemies[enemyIndex].halfHeight))) {
                    damage = 2;
                    enemies[enemyIndex].hp-=damage; onEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(player.x, shots[enemyIndex].x) <= (14 + shots[enemyIndex].halfWidth)) &&
                    (absDiff((player.y - 8)-(comboCount*4), shots[enemyIndex].y) <= ((comboCount*4)+ shots[enemyIndex].halfHeight))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    private void checkTargetCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // This strikes anything within 14 px plus its half-width of baseX that lies above
                // baseY + half-height - 8 * comboCount. With comboCount 2 the limit is baseY - 16
                // + half-height.
                if ((absDiff(baseX, enemies[enemyIndex].x) <= (14 + enemies[enemyIndex].halfWidth)) &&
                        (enemies[enemyIndex].y < (baseY + enemies[enemyIndex].halfHeight - (comboCount*8)))) {
                    damage = 2;
                    enemies[enemyIndex].hp-=damage; onEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(baseX, shots[enemyIndex].x) <= (14+shots[enemyIndex].halfWidth)) &&
                    (shots[enemyIndex].y < (baseY + shots[enemyIndex].halfHeight - (comboCount*8)))) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    private void checkNearCollision() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                // The conditions are ORed. An enemy is hit if it shares the player's column band,
                // row band, or lies near either diagonal (the x and y distances differ by little).
                // Each hit costs only 1.
                if ((absDiff(player.x, enemies[enemyIndex].x) < (7 + enemies[enemyIndex].halfWidth)) ||
                    (absDiff(player.y, enemies[enemyIndex].y) < (7 + enemies[enemyIndex].halfHeight)) ||
                    (absDiff( absDiff(player.x, enemies[enemyIndex].x), absDiff(player.y, enemies[enemyIndex].y) ) <
                          (5 + ((enemies[enemyIndex].halfWidth + enemies[enemyIndex].halfHeight) / 2))) ) {
                    damage = 1;
                    enemies[enemyIndex].hp-=damage; onEnemyKilled();
                }
            }
        }
        for (enemyIndex=0; enemyIndex<40; ++enemyIndex) {
            if (shots[enemyIndex].active && player.active) {
                 if ((absDiff(player.x, shots[enemyIndex].x) < (7 + shots[enemyIndex].halfWidth)) ||
                    (absDiff(player.y, shots[enemyIndex].y) < (7 + shots[enemyIndex].halfHeight)) ||
                    (absDiff( absDiff(player.x, shots[enemyIndex].x), absDiff(player.y, shots[enemyIndex].y) ) <
                          (5 + ((shots[enemyIndex].halfWidth + shots[enemyIndex].halfHeight) / 2))) ) {
                        if ((shots[enemyIndex].level==4)||
                            (shots[enemyIndex].level==5)||
                            (shots[enemyIndex].level==7)||
                            (shots[enemyIndex].level==10)) {
                                shots[enemyIndex].dying=true; continue;
                        }
                        shots[enemyIndex].active=false; continue;
                }
            }
        }
    }

    private void recycleEnemies() {
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            // A dying enemy is reset once its counter passes 12, that is, from 13 on.
            if (enemies[enemyIndex].active &&
                (enemies[enemyIndex].dying) && (enemies[enemyIndex].counter>12))
                    enemies[enemyIndex].initialize();
        }
    }

    private void checkShotHits() {
        // Each of the 25 creatures strikes at most one enemy per call.
        for (outerIndex=0; outerIndex<25; ++outerIndex) {
            if (creatures[outerIndex].active) {
                for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
                   // Immune enemies do not consume a creature.
                   if ((enemies[enemyIndex].active && (!enemies[enemyIndex].dying)) && player.active && (!isImmune())) {
                        if ((absDiff(creatures[outerIndex].x, enemies[enemyIndex].x) <= (creatures[outerIndex].halfWidth+enemies[enemyIndex].halfWidth)) &&
                            (absDiff(creatures[outerIndex].y, enemies[enemyIndex].y) <= (creatures[outerIndex].halfHeight+enemies[enemyIndex].halfHeight))) {
                            // The creature is used up on contact, and its power is the damage
                            // dealt.
                            creatures[outerIndex].active=false;
                            damage = creatures[outerIndex].power;
                            enemies[enemyIndex].hp-=damage; onEnemyKilled();
                            if (!enemies[enemyIndex].dying) {
                                enemies[enemyIndex].hurt=true;
                                enemies[enemyIndex].hurtMode=1; enemies[enemyIndex].hurtTimer=0;
                                // Knockback is the offset toward the creature. It is halved
                                // vertically except for types 15 and 18.
                                enemies[enemyIndex].pushX=creatures[outerIndex].x-enemies[enemyIndex].x;
                                enemies[enemyIndex].pushY=(creatures[outerIndex].y-enemies[enemyIndex].y)/2;
                                if ((enemies[enemyIndex].type==15)||(enemies[enemyIndex].type==18)) {
                                    enemies[enemyIndex].pushY=creatures[outerIndex].y-enemies[enemyIndex].y;
                                }
                            }
                            break;
                        }
                   }
                }
            }
        }
    }

    // enemy types 16, 17 and 19 cannot be hit
    private boolean isImmune() {
        // Reads the enemy at the current enemyIndex field.
        return (enemies[enemyIndex].type==16)||
               (enemies[enemyIndex].type==17)||
               (enemies[enemyIndex].type==19);
    }

    /**
     * Called after every hp decrease. It only acts once hp is 0 or below, and does nothing while
     * the player is dying.
     */
    private void onEnemyKilled() {
        if (player.dying) return;
        if (enemies[enemyIndex].hp<=0) {
            ++killCount;
            if (player.active) {
                // When options[2] is not 0 the score is multiplied by 2.5 and rounded down, so 100
                // gives 250 and 3 gives 7.
                if (options[2]==0) {
                    player.score+=enemies[enemyIndex].score;
                } else {
                    player.score+=((enemies[enemyIndex].score*5)/2);
                }
            }
            // The enemy is marked dying before the sweep below, so the boss itself is not counted
            // twice.
            enemies[enemyIndex].dying=true;
            if (enemies[enemyIndex].isBoss && (enemies[enemyIndex].type!=28)) {
                // a defeated boss takes every other enemy and shot with it
                for (int i=0; i<24; ++i) {
                    if ((enemies[i].active) && (!enemies[i].dying)) {
                        // Swept enemies add to killCount but give no score.
                        ++killCount;
                        enemies[i].dying=true;
                    }
                }

                for (int i=0; i<40; ++i) {
                    if (shots[i].active) {
                        shots[i].active = false;
                    }
                }

                // Boss types 5, 15 and 26 each set their own frameTick and bonusScore. Types 6, 18
                // and 27 stop the music and allow input instead.
                if (enemies[enemyIndex].type==5) {
                    playSound(1);
                    bossMode = false; bossFlagActive=false;
                    frameTick = 80; bonusScore = 875;
                } else
                if (enemies[enemyIndex].type==15) {
                    playSound(1);
                    bossMode = false;
                    frameTick = 79; bonusScore = 1001;
                } else
                if ((enemies[enemyIndex].type==6) ||
                    (enemies[enemyIndex].type==18)||
                    (enemies[enemyIndex].type==27)) {
                        playSound(5);
                        bgmPlaying = false;
                        allowInput = true;
                } else
                if (enemies[enemyIndex].type==26) {
                    playSound(1);
                    bossMode = false;
                    frameTick = 78; bonusScore = 1100;
                }
            }
            if (enemies[enemyIndex].itemType>0) {
                spawnEnemyShots();
            }
            // A linked shot is removed only while it still links back to this enemy.
            if ((enemies[enemyIndex].type==1) &&
                (shots[enemies[enemyIndex].linkIndex].linkIndex==enemyIndex)) {
                shots[enemies[enemyIndex].linkIndex].active=false;
            }
        }
    }

    /**
     * Drops items into the 5-slot debris pool. Types 1 to 5 give one item of the same type, 6 to
     * 11 give two, and 12 and above give three. A full pool gives fewer or none.
     */
    private void spawnEnemyShots() {
        if (enemies[enemyIndex].itemType<6) {
            for (debrisIndex=0; debrisIndex<5; ++debrisIndex) {
                if (!debris[debrisIndex].active) {
                    debris[debrisIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                    debris[debrisIndex].itemType=enemies[enemyIndex].itemType;
                    // The direction varies with frameCounter: even gives right, and a multiple of
                    // 3 gives upward.
                    debris[debrisIndex].dx=((frameCounter%2)==0?3:-3);
                    debris[debrisIndex].dy=((frameCounter%3)==0?-2: 2);
                    // An item born near the top edge is sent downward.
                    if (debris[debrisIndex].y<5) debris[debrisIndex].dy=2;
                    // Item types above 2 get a wider pick-up box (14 instead of 12).
                    if (debris[debrisIndex].itemType>2) debris[debrisIndex].halfWidth=14;
                    else debris[debrisIndex].halfWidth=12;
                    break;
                }
            }
            return;
        }
        if (enemies[enemyIndex].itemType<12) {
            spawnCount=0;
            for (debrisIndex=0; debrisIndex<5; ++debrisIndex) {
                if (!debris[debrisIndex].active) {
                    debris[debrisIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                    // The first item goes right and the second goes left.
                    debris[debrisIndex].dx=(spawnCount==0?3:-3);
                    debris[debrisIndex].dy=2;
                    if (spawnCount==0) {
                        switch (enemies[enemyIndex].itemType) {
                            case 6: debris[debrisIndex].itemType=2; break;
                            case 7: debris[debrisIndex].itemType=1; break;
                            case 8: debris[debrisIndex].itemType=1; break;
                            case 9: debris[debrisIndex].itemType=1; break;
                            case 10: debris[debrisIndex].itemType=2; break;
                            case 11: debris[debrisIndex].itemType=5; break;
                            default: break;
                        }
                    }
                    else {
                        switch (enemies[enemyIndex].itemType) {
                            case 6: debris[debrisIndex].itemType=1; break;
                            case 7: debris[debrisIndex].itemType=3; break;
                            case 8: debris[debrisIndex].itemType=4; break;
                            case 9: debris[debrisIndex].itemType=5; break;
                            case 10: debris[debrisIndex].itemType=4; break;
                            case 11: debris[debrisIndex].itemType=3; break;
                            default: break;
                        }
                    }
                    if (debris[debrisIndex].itemType>2) debris[debrisIndex].halfWidth=14;
                    else debris[debrisIndex].halfWidth=12;
                    spawnCount++;
                    // Stop after two free slots have been filled.
                    if (spawnCount==2) break;
                }
            }
            return;
        }
        // Three items: left-down, right-up, then right-down.
        spawnCount=0;
        for (debrisIndex=0; debrisIndex<5; ++debrisIndex) {
            if (!debris[debrisIndex].active) {
                debris[debrisIndex].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
                debris[debrisIndex].dx=(spawnCount==0?-3:3);
                debris[debrisIndex].dy=(spawnCount==1?-2:2);
                if (spawnCount==0) {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: debris[debrisIndex].itemType=4; break;
                        case 13: debris[debrisIndex].itemType=1; break;
                        case 14: debris[debrisIndex].itemType=4; break;
                        default: break;
                    }
                }
                else if (spawnCount==1) {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: debris[debrisIndex].itemType=5; break;
                        case 13: debris[debrisIndex].itemType=2; break;
                        case 14: debris[debrisIndex].itemType=1; break;
                        default: break;
                    }
                }
                else {
                    switch (enemies[enemyIndex].itemType) {
                        case 12: debris[debrisIndex].itemType=2; break;
                        case 13: debris[debrisIndex].itemType=3; break;
                        case 14: debris[debrisIndex].itemType=2; break;
                        default: break;
                    }
                }
                if (debris[debrisIndex].itemType>2) debris[debrisIndex].halfWidth=14;
                else debris[debrisIndex].halfWidth=12;
                spawnCount++;
                // Stop after three free slots have been filled.
                if (spawnCount==3) break;
            }
        }
        return;
    }

    private void updateDebris() {
        for (debrisIndex=0; debrisIndex<5; ++debrisIndex) {
            if (debris[debrisIndex].active) {
                bounceDebris();
                //move
                if (debris[debrisIndex].counter>=7) {
                    debris[debrisIndex].active = false; return;
                }
                debris[debrisIndex].x += debris[debrisIndex].dx;
                debris[debrisIndex].y += debris[debrisIndex].dy;
            }
        }
    }

    private void bounceDebris() {
        if (debris[debrisIndex].x<=0) {
            debris[debrisIndex].dx = 0 - debris[debrisIndex].dx;
            ++debris[debrisIndex].counter;
        }
        // The play field is 176 by 208 px. Hitting a side flips dx and counts a bounce.
        if (debris[debrisIndex].x>=(176-0)) {
            debris[debrisIndex].dx = 0 - debris[debrisIndex].dx;
            ++debris[debrisIndex].counter;
        }
        // The first two bounces off the top only force the item downward without being counted, so
        // a fresh drop cannot leave early.
        if (debris[debrisIndex].y<=0) {
            if (debris[debrisIndex].counter<2) debris[debrisIndex].dy=2;
            else {
                debris[debrisIndex].dy = 0 - debris[debrisIndex].dy;
                ++debris[debrisIndex].counter;
            }
        }
        if (debris[debrisIndex].y>=(208-0)) {
            debris[debrisIndex].dy = 0 - debris[debrisIndex].dy;
            ++debris[debrisIndex].counter;
        }
    }

    private void checkPlayerCollisions() {
        // Enemy shots against the player.
        for (outerIndex=0; outerIndex<40; ++outerIndex) {
            if (shots[outerIndex].active && player.active) {
                // During deathEffect the box is a fixed 17 px, and shots are removed without
                // harming the player.
                if (deathEffect) {   //near
                    if ((absDiff(shots[outerIndex].x, player.x) <= (shots[outerIndex].halfWidth + 17)) &&
                    (absDiff(shots[outerIndex].y, player.y) <= (shots[outerIndex].halfHeight + 17))) {
                        if ((shots[outerIndex].level==4)||
                            (shots[outerIndex].level==5)||
                            (shots[outerIndex].level==7)||
                            (shots[outerIndex].level==10)) {
                                shots[outerIndex].dying=true; continue;
                        } else shots[outerIndex].active=false; continue;
                    }
                }  else { //normal
                if ((absDiff(shots[outerIndex].x, player.x) <= (shots[outerIndex].halfWidth + player.halfWidth)) &&
                    (absDiff(shots[outerIndex].y, player.y) <= (shots[outerIndex].halfHeight + player.halfHeight))) {
                        if ((shots[outerIndex].level==4)||
                            (shots[outerIndex].level==5)||
                            (shots[outerIndex].level==7)||
                            (shots[outerIndex].level==10)) {
                                shots[outerIndex].dying=true;
                        } else shots[outerIndex].active=false;
                        // While blinking the shot is still consumed, but no damage is taken.
                        if (!blinking) {
                            if (options[2]==0)  player.hp-=shots[outerIndex].power;
                            else player.hp-=shots[outerIndex].power+1;
                            killPlayer();
                            if (!player.dying) {
                                player.hurt=true;
                                player.hurtTimer = 0;
                                // Knockback is half the offset toward the shot.
                                player.pushX = (shots[outerIndex].x - player.x)/2;
                                player.pushY = (shots[outerIndex].y - player.y)/2;
                            }
                        }
                    }
                }
            }
        }
        // Body contact with enemies for which isGroundType holds. The enemy takes player.power.
        for (enemyIndex=0; enemyIndex<24; ++enemyIndex) {
            if (enemies[enemyIndex].active && player.active && (!isImmune()) &&
                (isGroundType(enemies[enemyIndex].type))) {
                // During deathEffect only the enemy is hurt.
                if (deathEffect) {   //near
                    if ((absDiff(enemies[enemyIndex].x, player.x) <= (enemies[enemyIndex].halfWidth + 17)) &&
                        (absDiff(enemies[enemyIndex].y, player.y) <= (enemies[enemyIndex].halfHeight + 17)) && (!enemies[enemyIndex].dying)) {
                            damage = player.power;
                            enemies[enemyIndex].hp-=damage; onEnemyKilled();
                    }
                }
                else {  //normal
                    if ((absDiff(enemies[enemyIndex].x, player.x) <= (enemies[enemyIndex].halfWidth + player.halfWidth)) &&
                        (absDiff(enemies[enemyIndex].y, player.y) <= (enemies[enemyIndex].halfHeight + player.halfHeight)) && (!enemies[enemyIndex].dying)) {
                            damage = player.power;
                            enemies[enemyIndex].hp-=damage; onEnemyKilled();
                            // Contact costs the player the enemy's power unless blinking.
                            if (!blinking) { player.hp-=enemies[enemyIndex].power;
                                killPlayer(); }
                    }
                }
            }
        }
    }

    /**
     * Called after each player hp loss. It returns at once if the player is already dying, so
     * death runs only once.
     */
    private void killPlayer() {
        if (player.dying) return;
        // Every hit restarts blinking. Both collision checks skip player damage while it lasts.
        blinkCounter = 0;
        blinking = true;
        // Death needs hp below 0. At exactly 0 the player lives on.
        if (player.hp < 0) {
            playSound(6);
            player.counter = 0;
            player.dying = true;
            insertHighScore();
            saveProgress(1);
            spawnParticleAtPlayer(8, 8, 1, 3);
            spawnParticleAtPlayer(-3, -6, 1, 4);
            spawnParticleAtPlayer(7, -12, 3, 4);
            spawnParticleAtPlayer(-9, 5, 4, 3);
            spawnParticleAtPlayer(5, -13, 5, 4);
            spawnParticleAtPlayer(-5, -15, 6, 3);
            spawnParticleAtPlayer(10, 13, 6, 4);
            spawnParticleAtPlayer(-15, 15, 7, 4);
            spawnParticleAtPlayer(2, 2, 8, 3);
            spawnParticleAtPlayer(-2, -1, 9, 4);
        } else {
            // A non-fatal hit drops one level, stopping at 0.
            if (player.level>0) --player.level;
        }
    }
}
