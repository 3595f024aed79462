public class Actor {

    public int posX;
    public int posY;
    public int kind;
    public int stride;
    public int timer;
    public int speed;
    public int hp;
    public int stepY;
    public int energy;
    public int damage;
    public int type;
    public int spreadIndex;
    public int halfHeight;
    public int halfWidth;
    public int stepX;
    public int item;
    public int lastHeading;
    public int sparkY;
    public int heading;
    public short scriptStep;
    public short stepTick;
    public short variant;
    public short sparkFrame;
    public short frame;

    public boolean active;
    public boolean dead;
    public boolean glowing;
    public boolean looping;
    public boolean attacking;
    public boolean sparking;
    public int scoreValue;
    public int sparkX;

    public Actor() {
        resetState();
    }

    /**
     * Clears status flags and hp but keeps position, spreadIndex and energy. The slot reads as free
     * because active is false.
     */
    public void resetState() {
        active = false;
        dead = false;
        glowing = false;
        hp = 0;
        timer = 0;
        attacking = false;
        sparking = false;
        sparkFrame = 0;
        variant = 0;
        looping = false;
    }

    public void spawnAt(int x, int y) {
        active = true;
        dead = false;
        posX = x;
        posY = y;
        timer = 0;
        scriptStep = 1;
        stepTick = 0;
        attacking = false;
        sparking = false;
        sparkFrame = 0;
        variant = 0;
        looping = false;
    }

    /**
     * Unlike spawnAt, this keeps scriptStep, stepTick, attacking, sparking, sparkFrame and looping, but
     * sets spreadIndex to 0 and energy to 100.
     */
    public void respawnAt(int x, int y) {
        dead = false;
        active = true;
        posX = x;
        posY = y;
        timer = 0;
        spreadIndex = 0;
        energy = 100;
    }
}
