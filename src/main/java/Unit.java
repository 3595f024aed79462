/**
 * One object of DragonCanvas's play field: the player, an enemy, an enemy shot, a player shot,
 * an item or a particle. A slot is in use while active is true.
 */
public class Unit {

    public int x;
    public int y;
    public int type;
    public int level;
    public int hp;
    public int speed;
    public int power;
    public int halfWidth;
    public int halfHeight;
    public int score;
    public int itemType;
    public int dx;
    public int dy;
    public int velX;
    public int velY;
    public int frame;
    public int animTick;
    public int link;
    public int spriteIndex;
    public int heading;
    public int targetHeading;
    public int pose;
    public int kind;
    public int step;
    public int stepTick;
    public int blastFrame;
    public int blastState;
    public int pushX;
    public int pushY;

    public boolean active;
    public boolean dying;
    public boolean special;
    public boolean altSprite;
    public boolean canFire;
    public boolean pickupGlow;
    public boolean hasBlast;

    public Unit() {
    }

    /**
     * Frees the slot and clears the counters and flags.
     */
    public void initialize() {
        active = false;
        dying = false;
        frame = 0;
        animTick = 0;
        special = false;
        altSprite = false;
        hasBlast = false;
        blastFrame = 0;
    }

    /**
     * Places a player shot, enemy shot or item. The caller sets level, pose, size and power
     * before or after; link 100 matches no enemy.
     */
    public void create(int x, int y) {
        active = true;
        dying = false;
        this.x = x;
        this.y = y;
        frame = 0;
        link = 100;
    }

    /**
     * Places an enemy whose type is already set. It starts at step 1 of its move-table row, since
     * step 0 would read the row header.
     */
    public void createE(int x, int y) {
        active = true;
        dying = false;
        this.x = x;
        this.y = y;
        frame = 0;
        step = 1;
        stepTick = 0;
        special = false;
        hasBlast = false;
        blastFrame = 0;
        altSprite = false;
        spriteIndex = 0;
    }
}
