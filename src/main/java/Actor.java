public class Actor {

    public int posX;
    public int posY;
    public int kind;
    public int frameIndex;
    public int timer;
    public int speed;
    public int hp;
    public int groupId;
    public int energy;
    public int angle;
    public int row;
    public int level;
    public int height;
    public int shape;
    public int index;
    public int stepCount;
    public int cost;
    public int delay;
    public int weight;
    public short facing;
    public short phase;
    public short variant;
    public short sizeTier;
    public short power;

    public boolean active;
    public boolean dead;
    public boolean frozen;
    public boolean blinkOn;
    public boolean isBoss;
    public boolean isHidden;
    public int scoreValue;
    public int layer;

    public Actor() {
        resetState();
    }

    /**
     * Clears status flags and hp but keeps position, level and energy. The slot reads as free
     * because active is false.
     */
    public void resetState() {
        active = false;
        dead = false;
        frozen = false;
        hp = 0;
        timer = 0;
        isBoss = false;
        isHidden = false;
        sizeTier = 0;
        variant = 0;
        blinkOn = false;
    }

    public void spawnAt(int x, int y) {
        active = true;
        dead = false;
        posX = x;
        posY = y;
        timer = 0;
        facing = 1;
        phase = 0;
        isBoss = false;
        isHidden = false;
        sizeTier = 0;
        variant = 0;
        blinkOn = false;
    }

    /**
     * Unlike spawnAt, this keeps facing, phase and the boss, hidden, size and blink flags, but
     * sets level to 0 and energy to 100.
     */
    public void respawnAt(int x, int y) {
        dead = false;
        active = true;
        posX = x;
        posY = y;
        timer = 0;
        level = 0;
        energy = 100;
    }
}
