import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PlayCanvas implements Runnable
{
    public Sound[] sounds = new Sound[8];
    public Sound currentSound = null;
    /**
     * Index of currentSound in sounds, used to decide which sounds may be interrupted.
     */
    public int soundIndex;
    public Image frameImage=null;
    private Image[] images = new Image[5];
    private Midlet midlet = null;

    /**
     * Item counter used by spawnEnemyShots while it places pairs and triples.
     */
    public int score2;
    public static final String[] MENU_ITEMS = {"Continue", "Play", "Load", "Instructions", "Score", "Settings", "About", "Quit"};
    public static final String[] menuItems = {"Settings", "Sound On"};

    public DirectGraphics directGraphics;

    /**
     * Handles contact between the player and the live enemies, and between the player
     * and the enemy bullets.
     */
    private void handlePlayerContact() {
        // 1) Player ↔ enemy sprite collisions
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // Skip if this enemy is inactive or already “dead”
            if (!aliens0[unitIndex].active || aliens0[unitIndex].dead) {
                continue;
            }
            // Only check collision if the player is active and the enemy can be hit
            if (!player.active || isInvulnerable()) {
                continue;
            }
            // Proximity check
            if (distanceBetween(player.posX, aliens0[unitIndex].posX) < (4 + aliens0[unitIndex].shape)
                    || distanceBetween(player.posY, aliens0[unitIndex].posY) < (4 + aliens0[unitIndex].height)
                    || distanceBetween(
                    distanceBetween(player.posX, aliens0[unitIndex].posX),
                    distanceBetween(player.posY, aliens0[unitIndex].posY))
                    < (5 + ((aliens0[unitIndex].shape + aliens0[unitIndex].height) / 2))) {
                // Enemy takes collision damage
                damage = 1;
                // speed serves as the enemy's health. Contact always costs 1, and onEnemyDefeated
                // decides whether it died.
                aliens0[unitIndex].speed -= damage;
                onEnemyDefeated();
            }
        }
        // 2) Player ↔ enemy bullet collisions
        for (unitIndex = 0; unitIndex < 16; unitIndex++) {
            // This pass only removes or flags bullets and applies no damage to the player.
            if (!bullets[unitIndex].active || !player.active) {
                continue;
            }
            // Proximity check for the bullet
            if (distanceBetween(player.posX, bullets[unitIndex].posX) < (4 + bullets[unitIndex].shape)
                    || distanceBetween(player.posY, bullets[unitIndex].posY) < (4 + bullets[unitIndex].height)
                    || distanceBetween(
                    distanceBetween(player.posX, bullets[unitIndex].posX),
                    distanceBetween(player.posY, bullets[unitIndex].posY))
                    < (5 + ((bullets[unitIndex].shape + bullets[unitIndex].height) / 2))) {
                // Decide if bullet “disappears” or “stays” after hitting the player
                if (bullets[unitIndex].energy == 4
                        || bullets[unitIndex].energy == 5
                        || bullets[unitIndex].energy == 7
                        || bullets[unitIndex].energy == 10) {
                    // For these “persist” bullets, mark dead rather than immediately inactive
                    bullets[unitIndex].dead = true;
                } else {
                    // Otherwise, immediately remove the bullet from play
                    bullets[unitIndex].active = false;
                }
            }
        }
    }


    /**
     * Sweeps through every enemy sprite (0–23); if an enemy is “dead” and its timer
     * has run past 12, its state is reset.
     */
    private void removeExpiredSprites() {
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            // We only consider enemies that are currently “active”
            if (!aliens0[unitIndex].active) {
                continue;
            }
            // Once an enemy is marked dead, it “lingers” for a few ticks (timer > 12)
            if (aliens0[unitIndex].dead && (aliens0[unitIndex].timer > 12)) {
                aliens0[unitIndex].resetState();
            }
        }
    }

    /**
     * Checks every player shot against the live enemies; a hit removes the shot,
     * damages the enemy and, if it survives, knocks it back.
     */
    private void handleBulletHits() {
        for (slotIndex = 0; slotIndex < 16; slotIndex++) {
            if (!playerShots[slotIndex].active) {
                continue;
            }
            for (unitIndex = 0; unitIndex < 24; unitIndex++) {
                if (aliens0[unitIndex].active && !aliens0[unitIndex].dead && player.active && !isInvulnerable()
                        && distanceBetween(playerShots[slotIndex].posX, aliens0[unitIndex].posX)
                        <= playerShots[slotIndex].shape + aliens0[unitIndex].shape
                        && distanceBetween(playerShots[slotIndex].posY, aliens0[unitIndex].posY)
                        <= playerShots[slotIndex].height + aliens0[unitIndex].height) {
                    playerShots[slotIndex].active = false;
                    // The shot's angle is the damage it deals.
                    damage = playerShots[slotIndex].angle;
                    aliens0[unitIndex].speed -= damage;
                    onEnemyDefeated();
                    // onEnemyDefeated may have just set dead, so knockback is applied only to
                    // enemies that survived the hit.
                    if (!aliens0[unitIndex].dead) {
                        aliens0[unitIndex].frozen = true;
                        aliens0[unitIndex].knockback = 1;
                        aliens0[unitIndex].blinkTimer = 0;
                        // The knockback offset is the full horizontal gap but only half the
                        // vertical one. For example, a shot 6 px below gives delay 3, unless the
                        // row is 15 or 18.
                        aliens0[unitIndex].layer = playerShots[slotIndex].posX - aliens0[unitIndex].posX;
                        aliens0[unitIndex].delay = (playerShots[slotIndex].posY - aliens0[unitIndex].posY) / 2;
                        // Rows 15 and 18 get the full vertical offset
                        if (aliens0[unitIndex].row == 15 || aliens0[unitIndex].row == 18) {
                            aliens0[unitIndex].delay = playerShots[slotIndex].posY - aliens0[unitIndex].posY;
                        }
                    }
                    // A shot hits at most one enemy per sweep.
                    break;
                }
            }
        }
    }

    /**
     * True if the current enemy (unitIndex) cannot be hit by contact or shots.
     */
    private boolean isInvulnerable() {
        // Rows 16, 17, and 19 are considered “invulnerable” cases
        return (aliens0[unitIndex].row == 16)
                || (aliens0[unitIndex].row == 17)
                || (aliens0[unitIndex].row == 19);
    }

    /**
     * Called after the current enemy (unitIndex) has taken damage. If its health has dropped
     * to zero or below, it is marked dead, the kill is scored and special deaths (bosses,
     * item carriers, bullet owners) are handled.
     */
    private void onEnemyDefeated() {
        // Once the player is dead, kills are neither scored nor resolved.
        if(!player.dead) {
            if (aliens0[unitIndex].speed <= 0) {

                goldGain++;

                // Sound plays only when keyBuf[1] is 1. A sound with index 2, 3, 4 or 6 that is
                // still playing is never cut off; any other sound is replaced. The && binds
                // tighter than the ||, so a stopped sound always allows the switch. currentSound
                // must be non-null here, because line 153 calls it whatever the index.
                if (keyBuf[1] == 1 && (soundIndex != 6 && soundIndex != 2 && soundIndex != 3 && soundIndex != 4
                        || currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (currentSound.getState() != Sound.SOUND_STOPPED) {
                        currentSound.stop();
                    }
                    currentSound = sounds[6];
                    soundIndex = 6;
                    currentSound.play(1);
                }

                //award points if player is active
                if (player.active) {
                    // Normal kill scoring
                    if (keyBuf[2] == 0) {
                        player.scoreValue += aliens0[unitIndex].scoreValue;
                    } else {
                        // When keyBuf[2] is nonzero, kills pay 2.5 times their value. Multiplying
                        // before dividing keeps the half where it can: 15 * 5 / 2 = 37, while 15 /
                        // 2 * 5 would give 35.
                        player.scoreValue += aliens0[unitIndex].scoreValue * 5 / 2;
                    }
                }
                // dead is set after scoring. The boss, drop and bullet steps below still use this
                // unitIndex.
                aliens0[unitIndex].dead = true;

                // A boss (blinkOn, row != 28) clears the board when it dies
                if (aliens0[unitIndex].blinkOn&&aliens0[unitIndex].row != 28) {

                    // (1) Mark every other live alien dead
                    for (int j = 0; j < 24; j++) {
                        if (aliens0[j].active&& !aliens0[j].dead) {
                            goldGain++;
                            aliens0[j].dead = true;
                        }
                    }
                    // (2) Deactivate every enemy bullet
                    for (int k = 0; k < 16; k++) {
                        if (bullets[k].active) {
                            bullets[k].active = false;
                        }
                    }
                    // (3) Move on depending on which boss died
                    if (aliens0[unitIndex].row == 5) {
                        hasBoss = false;
                        bossAlert = false;
                        mapIndex = 80;
                        dirIndex = 875;

                    } else if (aliens0[unitIndex].row == 15) {
                        hasBoss = false;
                        mapIndex = 79;
                        dirIndex = 1001;

                    } else if ((aliens0[unitIndex].row == 6)
                            || (aliens0[unitIndex].row == 18)
                            || (aliens0[unitIndex].row == 27)) {
                        // Rows 6, 18 and 27 end the game instead of moving mapIndex and dirIndex.
                        hasFinalBoss = false;
                        finished = true;
                    } else if (aliens0[unitIndex].row == 26) {
                        hasBoss = false;
                        mapIndex = 78;
                        dirIndex = 1100;
                    }
                }

                // B) Enemies carrying items drop them now
                if (aliens0[unitIndex].stepCount > 0) {
                    spawnEnemyShots();
                }

                // C) If row == 1, destroy its bullet if it was bound to this alien
                if (aliens0[unitIndex].row == 1) {
                    // The bullet is removed only if its linkIndex still points back at this alien.
                    // A slot that now belongs to another owner stays active.
                    if (bullets[aliens0[unitIndex].linkIndex].linkIndex == unitIndex) {
                        bullets[aliens0[unitIndex].linkIndex].active = false;
                    }
                }
            }
        }
    }

    /**
     * Drops the items of the current enemy depending on its stepCount:
     *    - < 6  → one item of that type
     *    - < 12 → two items
     *    - else → three items
     */
    private void spawnEnemyShots() {
        if (aliens0[unitIndex].stepCount < 6) {
            // The item takes the first free slot of 5. With every slot busy, nothing drops.
            for ( towerIndex = 0; towerIndex < 5; towerIndex++) {
                if (!towers[towerIndex].active) {
                    towers[towerIndex].respawnAt(aliens0[unitIndex].posX, aliens0[unitIndex].posY);
                    // Item type equals the enemy's stepCount [1..5]
                    towers[towerIndex].stepCount = aliens0[unitIndex].stepCount;
                    // Horizontal direction depends on the stage
                    towers[towerIndex].index = (stage % 2 == 0) ? 2 : -2;
                    // Vertical direction depends on the stage
                    towers[towerIndex].groupId = (stage % 3 == 0) ? -1 : 1;
                    // If the item is very high (posY < 5), force a downward move
                    if (towers[towerIndex].posY < 5) {
                        towers[towerIndex].groupId = 2;
                    }
                    // Types ≤ 2 are small; else bigger
                    if (towers[towerIndex].stepCount <= 2) {
                        towers[towerIndex].shape = 4;
                    } else {
                        towers[towerIndex].shape = 6;
                    }
                    return;
                }
            }
            return;
        }
        else if(aliens0[unitIndex].stepCount <12) {
            // 6 ... 11: spawn two items, types depend on stepCount
            score2 = 0;
            for (towerIndex = 0; towerIndex < 5; towerIndex++) {
                if (!towers[towerIndex].active) {
                    towers[towerIndex].respawnAt(aliens0[unitIndex].posX, aliens0[unitIndex].posY);
                    // In a pair, the first item moves right (+2) and the second moves left (-2),
                    // and both move down.
                    towers[towerIndex].index = (score2 == 0) ? 2 : -2;
                    towers[towerIndex].groupId = 1;
                    if (score2 == 0) {
                        // first item of the pair
                        switch (aliens0[unitIndex].stepCount) {
                            case 6: {
                                towers[towerIndex].stepCount = 2;
                                break;
                            }
                            case 7: {
                                towers[towerIndex].stepCount = 1;
                                break;
                            }
                            case 8: {
                                towers[towerIndex].stepCount = 1;
                                break;
                            }
                            case 9: {
                                towers[towerIndex].stepCount = 1;
                                break;
                            }
                            case 10: {
                                towers[towerIndex].stepCount = 2;
                                break;
                            }
                            case 11: {
                                towers[towerIndex].stepCount = 5;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        // second item of the pair
                        switch (aliens0[unitIndex].stepCount) {

                            case 6: {
                                towers[towerIndex].stepCount = 1;
                                break;
                            }
                            case 7: {
                                towers[towerIndex].stepCount = 3;
                                break;
                            }
                            case 8: {
                                towers[towerIndex].stepCount = 4;
                                break;
                            }
                            case 9: {
                                towers[towerIndex].stepCount = 5;
                                break;
                            }
                            case 10: {
                                towers[towerIndex].stepCount = 4;
                                break;
                            }
                            case 11: {
                                towers[towerIndex].stepCount = 3;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (towers[towerIndex].stepCount <= 2) {
                        towers[towerIndex].shape = 4;
                    } else {
                        towers[towerIndex].shape = 6;
                    }
                    score2++;
                    if (score2 == 2) return;
                }
            }
            return;
        }
        else {
            // 12..14: spawn three items, types depend on stepCount
            score2 = 0;
            for (towerIndex = 0; towerIndex < 5; towerIndex++) {
                if (!towers[towerIndex].active) {
                    towers[towerIndex].respawnAt(aliens0[unitIndex].posX, aliens0[unitIndex].posY);

                    // Of three items, the first moves left and the others right. Only the second
                    // moves up (-1).
                    towers[towerIndex].index = (score2 == 0) ? -2 : 2;
                    towers[towerIndex].groupId = (score2 == 1) ? -1 : 1;
                    if (score2 == 0) {
                        // first item of the three
                        switch (aliens0[unitIndex].stepCount) {
                            case 12: {
                                towers[towerIndex].stepCount = 4;
                                break;
                            }
                            case 13: {
                                towers[towerIndex].stepCount = 1;
                                break;
                            }
                            case 14:  {
                                towers[towerIndex].stepCount = 4;
                                break;

                            }
                            default: {
                                break;
                            }

                        }
                    } else {
                        if (score2 == 1) {
                            // second item of the three
                            switch (aliens0[unitIndex].stepCount) {

                                case 12: {
                                    towers[towerIndex].stepCount = 5;
                                    break;
                                }
                                case 13: {
                                    towers[towerIndex].stepCount = 2;
                                    break;
                                }
                                case 14: {
                                    towers[towerIndex].stepCount = 1;
                                    break;
                                }
                                default: {
                                    break;
                                }

                            }
                        } else {
                            // third item of the three
                            switch (aliens0[unitIndex].stepCount) {
                                case 12:{
                                    towers[towerIndex].stepCount = 2;
                                    break;
                                }
                                case 13: {
                                    towers[towerIndex].stepCount =3;
                                    break;
                                }
                                case 14:  {
                                    towers[towerIndex].stepCount = 2;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    if (towers[towerIndex].stepCount <= 2) {
                        towers[towerIndex].shape = 4;
                    } else {
                        towers[towerIndex].shape = 6;
                    }
                    score2++;
                    if (score2 == 3) return;
                }
            }
        }
    }

    /**
     * Advances all currently “active” items one tick:
     *   • Bounce each item off the screen edges.
     *   • Once an item's bounce count (timer) reaches 7, it is removed and the sweep
     *     stops for this tick.
     */
    private void updateEnemyShots() {
        for (towerIndex = 0; towerIndex < 5; towerIndex++) {
            if (!towers[towerIndex].active) {
                continue;
            }
            // The bounce runs before the timer test, so the bounce that reaches 7 removes the item
            // at once.
            bounceEnemyShot();
            if (towers[towerIndex].timer >= 7) {
                // Reaching 7 counted bounces removes the item, and the return skips the movement
                // of every later slot for this tick.
                towers[towerIndex].active = false;
                return;
            }
            // Apply velocity to get new posX/posY
            towers[towerIndex].posX += towers[towerIndex].index;
            towers[towerIndex].posY += towers[towerIndex].groupId;
        }
    }

    /**
     * Bounces the current item off the screen edges (x 0..96, y 0..65).
     * During the first two bounces it is pushed back inward; later bounces reverse its
     * speed and increment `timer`.
     */
    private void bounceEnemyShot() {
        // ── Left wall?
        if (towers[towerIndex].posX <= 0) {
            // While timer is below 2, left, right and top contacts push the item back inward
            // without counting. Only the bottom wall always counts, so the first two counted
            // bounces must come from the bottom edge.
            if (towers[towerIndex].timer < 2) {
                towers[towerIndex].index = 3;
            } else {
                // Negation reverses the direction and keeps the speed.
                towers[towerIndex].index = 0 - towers[towerIndex].index; // horizontal speed
                towers[towerIndex].timer++;
            }
        }
        // ── Right wall?
        if (towers[towerIndex].posX >= 96) {
            if (towers[towerIndex].timer < 2) {
                towers[towerIndex].index = -3;
            } else {
                towers[towerIndex].index = 0 - towers[towerIndex].index;
                towers[towerIndex].timer++;
            }
        }
        // ── Top wall?
        if (towers[towerIndex].posY <= 0) {
            if (towers[towerIndex].timer < 2) {
                towers[towerIndex].groupId = 2;
            } else {
                towers[towerIndex].groupId =0 - towers[towerIndex].groupId; // vertical speed
                towers[towerIndex].timer++;
            }
        }
        // ── Bottom wall?
        if (towers[towerIndex].posY >= 65) {
            towers[towerIndex].groupId = 0 - towers[towerIndex].groupId;
            towers[towerIndex].timer++;
        }

    }


    /**
     * Examines all enemy bullets and enemies for collisions with the player and applies damage/effects.
     */
    private void checkPlayerCollisions() {
        // === A) PLAYER <-> ENEMY BULLETS ====================================
        for (slotIndex = 0; slotIndex < 16; slotIndex++) {
            if (!bullets[slotIndex].active || !player.active) {
                continue;
            }

            // ── 1) If shielded: larger box, bullets are only removed ──
            if (shielded) {
                int dx = distanceBetween(bullets[slotIndex].posX, player.posX);
                int dy = distanceBetween(bullets[slotIndex].posY, player.posY);
                if (dx <= bullets[slotIndex].shape + 6 && dy <= bullets[slotIndex].height + 6) //distance between x,y for shield
                {
                    // This energy list (4, 5, 7, 10) must match the one in handlePlayerContact, or
                    // the same bullet would behave differently in the two passes.
                    if (bullets[slotIndex].energy != 4
                            && bullets[slotIndex].energy != 5 && bullets[slotIndex].energy != 7
                            && bullets[slotIndex].energy != 10) {
                        bullets[slotIndex].active = false;
                    } else {
                        bullets[slotIndex].dead = true;
                    }

                }
            } else {
                // ── 2) Normal collision check against the player's box ──
                int dx = distanceBetween(bullets[slotIndex].posX, player.posX);
                int dy = distanceBetween(bullets[slotIndex].posY, player.posY);
                if (dx <= (bullets[slotIndex].shape + player.shape) && dy <= (bullets[slotIndex].height + player.height)) {
                    if (bullets[slotIndex].energy != 4
                            && bullets[slotIndex].energy != 5 && bullets[slotIndex].energy != 7
                            && bullets[slotIndex].energy != 10) {
                        bullets[slotIndex].active = false;
                    } else {
                        bullets[slotIndex].dead = true;
                    }
                    // apply damage only once per invulnerability window
                    if (!hitOnce) {
                        if (keyBuf[2] == 0) {
                            player.speed -= bullets[slotIndex].angle;
                        } else {
                            // When keyBuf[2] is nonzero, each bullet deals one extra point of
                            // damage.
                            player.speed -= bullets[slotIndex].angle + 1;
                        }

                        handlePlayerDeath();
                        // knock the player back away from the bullet
                        if (!player.dead) {
                            player.frozen = true;
                            player.blinkTimer = 0;
                            // The knockback is half the offset to the bullet. A bullet 8 px to the
                            // right and 4 px above gives layer 4 and delay -2.
                            player.layer = (bullets[slotIndex].posX - player.posX) / 2;
                            player.delay = (bullets[slotIndex].posY - player.posY) / 2;
                        }
                    }
                }
            }
        }

        // === B) PLAYER <-> ENEMY SPRITES ====================================
        for (unitIndex = 0; unitIndex < 24; unitIndex++) {
            if (!aliens0[unitIndex].active || !player.active || isInvulnerable()) {
                continue;
            }

            // Only air units can touch the player
            if (!isAirUnit(aliens0[unitIndex].row)) {
                continue;
            }

            // ── 1) If shielded: larger box, only the enemy takes damage ──
            if (shielded) {
                int dxEnemy = distanceBetween(aliens0[unitIndex].posX, player.posX);
                int dyEnemy = distanceBetween(aliens0[unitIndex].posY, player.posY);
                int sumEnemy = aliens0[unitIndex].shape + 17;
                int dssum = aliens0[unitIndex].height + 17;
                if (dxEnemy <= sumEnemy && dyEnemy <= dssum && !aliens0[unitIndex].dead) {
                    // player.angle is the damage the player deals to enemies by contact.
                    damage = player.angle;   //damage to enemy
                    aliens0[unitIndex].speed -= damage;
                    onEnemyDefeated();
                }
            } else {
                // ── 2) Normal collision check against the player's box ──

                if (distanceBetween(aliens0[unitIndex].posX, player.posX) <= (aliens0[unitIndex].shape + player.shape)
                        && distanceBetween(aliens0[unitIndex].posY, player.posY) <= (aliens0[unitIndex].height + player.height)
                        && !aliens0[unitIndex].dead) {

                    damage = player.angle;
                    aliens0[unitIndex].speed -= damage;
                    onEnemyDefeated();
                    // The enemy loses health on every overlapping tick, while the player is hurt
                    // only when hitOnce is clear.
                    if (!hitOnce) {
                        // The enemy's angle is the damage it deals to the player.
                        player.speed -= aliens0[unitIndex].angle;
                        handlePlayerDeath();
                    }
                }
            }
        }

    }

    /**
     * Runs after every hit on the player and sets hitOnce and restarts frameCounter even when the
     * hit is not fatal. The player dies only when speed drops below zero, so a speed of exactly 0
     * survives, while an enemy in onEnemyDefeated dies at 0.
     */
    private void handlePlayerDeath() {
        if(!player.dead) {
            frameCounter = 0;
            hitOnce = true;
            // Death saves the score before the explosion sprites are spawned.
            if (player.speed < 0) {
                currentSound.stop();
                player.timer = 0;
                player.dead = true;
                insertHighScore();
                saveRecords(1);
                //spawn sprites for the explosion
                spawnAtTarget(8, 8, 1, 3);

                spawnAtTarget(-3, -6, 1, 4);
                spawnAtTarget(7, -12, 3, 4);

                spawnAtTarget(-9, 5, 4, 3);

                spawnAtTarget(5, -13, 5, 4);

                spawnAtTarget( -5, -15, 6, 3);

                spawnAtTarget(10, 13, 6, 4);

                spawnAtTarget(-15, 15, 7, 4);

                spawnAtTarget(2, 2, 8, 3);

                spawnAtTarget(-2, -1, 9, 4);


            }
            else{
                // A hit that is not fatal drops one kind level, with a floor of 0. Type 1 pickups
                // raise it again, up to 8.
                if (player.kind > 0) {
                    player.kind--;
                }
            }

        }
    }

    private void checkPickups()
    {
        // ── Only check if the player is currently active:
        if (!player.active) return;
        for (towerIndex = 0; towerIndex < 5; towerIndex++) {

            if (!towers[towerIndex].active) {
                continue;
            }
            if (distanceBetween(towers[towerIndex].posX, player.posX) <= (towers[towerIndex].shape + player.shape + 1)
                    && distanceBetween(towers[towerIndex].posY, player.posY) <= (towers[towerIndex].height + player.height + 1)) {
                // Collected!
                towers[towerIndex].active = false;
                // Uses the same rule as the kill sound: sounds 2, 3, 4 and 6 are not interrupted
                // while they play.
                if (keyBuf[1] == 1 && (soundIndex != 6 && soundIndex != 2 && soundIndex != 3 && soundIndex != 4
                        || currentSound.getState() == Sound.SOUND_STOPPED)) {
                    if (currentSound.getState() != Sound.SOUND_STOPPED) {
                        currentSound.stop();
                    }
                    currentSound = sounds[1];
                    soundIndex = 1;
                    currentSound.play(1);
                }

                if (towers[towerIndex].stepCount == 1) {
                    // At kind 8, a type 1 item is still consumed but gives no score and no
                    // upgrade.
                    if( player.kind<8) {
                        player.scoreValue += 100;
                        player.flashing = true;
                        player.hp = 0;
                        player.kind = player.kind + 1;
                        flipped = true;
                    }
                }
                else {
                    if ( towers[towerIndex].stepCount == 2) {
                        player.scoreValue += 100;
                        player.flashing = true;
                        player.hp = 0;
                        // Healing adds 8 but never rises above 19, and any value of 11 or more
                        // becomes 19. For example, 5 becomes 13 and 15 becomes 19.
                        if (player.speed >= 11) {
                            player.speed = 19;
                        } else {
                            player.speed = player.speed + 8;
                        }
                        dying = true;
                    }
                    else {
                        if ( (towers[towerIndex].stepCount>=3)&&( towers[towerIndex].stepCount<=5)) {
                            player.scoreValue += 200;
                            // store the item in the first free cell
                            for ( cellIndex = 0; cellIndex < 5; cellIndex++) {

                                if (cellTypes[cellIndex] == 0) {
                                    combo++;
                                    cellTypes[cellIndex] = towers[towerIndex].stepCount;
                                    // The return ends checkPickups, so the remaining items are
                                    // tested next tick.
                                    return;
                                }
                            }
                        }
                    }
                }

            }
        }

    }
}
