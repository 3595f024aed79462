import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends PlayCanvas implements Runnable {
    private Graphics[] graphicsBuffers = new Graphics[5];
    private Midlet midlet = null;
    private Thread thread;
    public DirectGraphics directGraphics;

    // Spawns bullets from the current unit into the first free slots: type picks the spawn pattern, slot the bullet look.
    private void setMoveAction(int slot, short type) {
        // ys[0] scans the 16-slot bullet pool for the first inactive bullet. If every slot is
        // active the loop ends and nothing spawns.
        super.ys[0] = 0;
        while (super.ys[0] < 16) {
            // Only the first free slot found is used: every path below returns, so one call fires
            // one volley.
            if (!super.bullets[super.ys[0]].active) {
                // Patterns that set sliceW leave it as the number of bullets they placed, with
                // their slots in ys[0] to ys[sliceW-1]. The slot switch below styles that many.
                switch (type) {
                    case 1:
                        // Slot 1 fires 3 pixels lower than the other slots.
                        if (slot == 1) {
                            super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 8);
                        } else {
                            super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        }
                        // index and groupId act as the x and y step, as the sign handling in
                        // setDirection shows.
                        super.bullets[super.ys[0]].index = 0;
                        super.bullets[super.ys[0]].groupId = 1;
                        super.sliceW = 1;
                        if (slot == 0) {
                            super.units[super.gravity].isBoss = false;
                        }
                        break;
                    case 2:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        super.bullets[super.ys[0]].index = -1;
                        super.bullets[super.ys[0]].groupId = 3;
                        super.sliceW = 1;
                        // Further bullets take free slots after ys[0]. If the pool runs out first,
                        // the spread is cut short and sliceW counts only what was placed. The
                        // second bullet gets x step 1, mirroring the first at -1.
                        super.ys[super.sliceW] = super.ys[0] + 1;
                        while (super.ys[super.sliceW] < 16 && super.sliceW < 2) {
                            if (!super.bullets[super.ys[super.sliceW]].active) {
                                super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                                super.bullets[super.ys[super.sliceW]].index = 1;
                                super.bullets[super.ys[super.sliceW]].groupId = 3;
                                super.ys[super.sliceW + 1] = super.ys[super.sliceW] + 1;
                                super.sliceW++;
                            }
                            super.ys[super.sliceW]++;
                        }
                        break;
                    case 3:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        super.bullets[super.ys[0]].index = -1;
                        super.bullets[super.ys[0]].groupId = 3;
                        super.sliceW = 1;
                        super.ys[super.sliceW] = super.ys[0] + 1;
                        // Three bullets with x steps -1, 0 and 1, all at y step 3.
                        while (super.ys[super.sliceW] < 16 && super.sliceW < 3) {
                            if (!super.bullets[super.ys[super.sliceW]].active) {
                                super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                                if (super.sliceW == 1) {
                                    super.bullets[super.ys[super.sliceW]].index = 0;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                } else if (super.sliceW == 2) {
                                    super.bullets[super.ys[super.sliceW]].index = 1;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                }
                                super.ys[super.sliceW + 1] = super.ys[super.sliceW] + 1;
                                super.sliceW++;
                            }
                            super.ys[super.sliceW]++;
                        }
                        break;
                    case 4:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        super.bullets[super.ys[0]].index = -4;
                        super.bullets[super.ys[0]].groupId = 3;
                        super.sliceW = 1;
                        super.ys[super.sliceW] = super.ys[0] + 1;
                        // Five bullets with x steps -4, -2, 0, 2 and 4, all at y step 3.
                        while (super.ys[super.sliceW] < 16 && super.sliceW < 5) {
                            if (!super.bullets[super.ys[super.sliceW]].active) {
                                super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                                if (super.sliceW == 1) {
                                    super.bullets[super.ys[super.sliceW]].index = -2;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                } else if (super.sliceW == 2) {
                                    super.bullets[super.ys[super.sliceW]].index = 0;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                } else if (super.sliceW == 3) {
                                    super.bullets[super.ys[super.sliceW]].index = 2;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                } else if (super.sliceW == 4) {
                                    super.bullets[super.ys[super.sliceW]].index = 4;
                                    super.bullets[super.ys[super.sliceW]].groupId = 3;
                                }
                                // This writes one entry past sliceW, so with five bullets it
                                // reaches ys[5] and ys needs at least 6 entries.
                                super.ys[super.sliceW + 1] = super.ys[super.sliceW] + 1;
                                super.sliceW++;
                            }
                            super.ys[super.sliceW]++;
                        }
                        break;
                    case 5:
                        // sliceW is set to 0 first because setDirection writes to
                        // bullets[ys[sliceW]]. It becomes 1 afterwards as the bullet count.
                        super.sliceW = 0;
                        // Spawn height depends on wave first and slot second, so wave 1 wins even
                        // for slot 27.
                        if (super.wave == 1) {
                            super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        } else if (slot == 27) {
                            super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 10);
                        } else {
                            super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY);
                        }
                        // The -5 matches the wave 1 spawn height. Other spawn heights are aimed
                        // from this same point.
                        setDirection(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY - 5);
                        super.sliceW = 1;
                        break;
                    case 6:
                        super.units[super.gravity].isBoss = false;
                        super.sliceW = 0;
                        // The two bullets sit 5 pixels left and right of the unit. Both are aimed
                        // from the unit's centre, so they get the same step and fly parallel.
                        super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX - 5, super.units[super.gravity].posY);
                        setDirection(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY);
                        super.sliceW = 1;
                        super.ys[super.sliceW] = super.ys[0] + 1;
                        while (super.ys[super.sliceW] < 16 && super.sliceW < 2) {
                            if (!super.bullets[super.ys[super.sliceW]].active) {
                                super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX + 5, super.units[super.gravity].posY);
                                // Called before sliceW++ so it writes the bullet just spawned at
                                // ys[sliceW].
                                setDirection(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY);
                                super.ys[super.sliceW + 1] = super.ys[super.sliceW] + 1;
                                super.sliceW++;
                            }
                            super.ys[super.sliceW]++;
                        }
                        break;
                    case 7:
                        // This pattern places no bullet.
                        super.redrawAll = true;
                        super.hpMax = 0;
                        break;
                    case 10:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 17);
                        // cost holds the current heading, and zeroing it makes turnTo12 start from
                        // heading 0 (straight down). Since it turns only one step per call, the
                        // bullet leaves at heading 11, 0 or 1.
                        super.bullets[super.ys[0]].cost = 0;
                        // The -17 matches the spawn offset, so the aim is taken from the bullet
                        // rather than the unit's centre.
                        turnTo12(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY - 17, super.ys[0]);
                        super.sliceW = 1;
                        break;
                    case 11:
                        super.sliceW = 0;
                        // With power 1 the bullet spawns at the unit's y, otherwise 10 pixels
                        // higher. The aim uses the same choice, so dy is measured from the spawn
                        // point.
                        super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].power == 1 ? super.units[super.gravity].posY : super.units[super.gravity].posY - 10);
                        // As with turnTo12, but with eight headings: the bullet leaves at heading
                        // 7, 0 or 1.
                        super.bullets[super.ys[super.sliceW]].cost = 0;
                        turnTo8(super.hero.posX - super.units[super.gravity].posX, super.units[super.gravity].power == 1 ? super.hero.posY - super.units[super.gravity].posY : super.hero.posY - super.units[super.gravity].posY + 10, super.ys[0]);
                        super.sliceW = 1;
                        break;
                    case 12:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY);
                        super.bullets[super.ys[0]].cost = 0;
                        turnTo12(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY, super.ys[0]);
                        super.sliceW = 1;
                        break;
                    case 13:
                        super.sliceW = 0;
                        super.bullets[super.ys[super.sliceW]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY);
                        // energy serves here as a fan position cycling 0 to 9, so 9 wraps to 0.
                        // Each shot moves one position, so successive shots sweep out and back.
                        super.units[super.gravity].energy = (super.units[super.gravity].energy + 1) % 10;
                        setDirectionIndex(super.units[super.gravity].energy);
                        super.sliceW = 1;
                        break;
                    case 14:
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX, super.units[super.gravity].posY + 5);
                        super.bullets[super.ys[0]].cost = 0;
                        turnTo12(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY - 5, super.ys[0]);
                        super.sliceW = 1;
                        break;
                    case 15:
                        // Spawns at a fixed point on the top edge, x 45. The aim vector is taken
                        // from the unit's position.
                        super.bullets[super.ys[0]].respawnAt(45, 0);
                        super.bullets[super.ys[0]].cost = 0;
                        turnTo8(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY, super.ys[0]);
                        break;
                    case 16:
                        super.bullets[super.ys[0]].respawnAt(131, 0);
                        super.bullets[super.ys[0]].cost = 0;
                        turnTo8(super.hero.posX - super.units[super.gravity].posX, super.hero.posY - super.units[super.gravity].posY, super.ys[0]);
                        break;
                    case 17:
                        // reserveIndex walks the jitter table and wraps after 9, so jitterTable
                        // needs at least 10 entries.
                        super.bullets[super.ys[0]].respawnAt(super.units[super.gravity].posX + super.jitterTable[super.reserveIndex], super.units[super.gravity].posY + 10);
                        super.bullets[super.ys[0]].index = 0;
                        super.bullets[super.ys[0]].groupId = 1;
                        super.reserveIndex++;
                        if (super.reserveIndex > 9) {
                            super.reserveIndex = 0;
                        }
                        break;
                }
                // setFrame styles only ys[0], so single-bullet looks leave any further bullets
                // unstyled. Multi-bullet looks loop sliceH over all sliceW bullets because
                // setFrameAt writes bullets[ys[sliceH]]. Slots not listed, and slot 6 with a type
                // other than 4, get no look.
                switch (slot) {
                    case 0:
                        setFrame(3, 6, 6, 3);
                        super.bullets[super.ys[0]].kind = 0;
                        return;
                    case 1:
                        setFrame(4, 6, 7, 4);
                        super.bullets[super.ys[0]].kind = 1;
                        // Slot 1 links bullet and unit both ways: the bullet stores the unit index
                        // and the unit stores the bullet slot.
                        super.bullets[super.ys[0]].energy = super.gravity;
                        super.units[super.gravity].energy = super.ys[0];
                        return;
                    case 2:
                        super.sliceH = 0;
                        while (super.sliceH < super.sliceW) {
                            setFrameAt(2, 3, 3, 1);
                            super.bullets[super.ys[super.sliceH]].kind = 2;
                            super.sliceH++;
                        }
                        return;
                    case 3:
                        setFrame(2, 3, 3, 3);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 4:
                        super.sliceH = 0;
                        while (super.sliceH < super.sliceW) {
                            setFrameAt(4, 5, 5, 1);
                            super.bullets[super.ys[super.sliceH]].kind = 3;
                            super.bullets[super.ys[super.sliceH]].hp = 0;
                            super.sliceH++;
                        }
                        return;
                    case 6:
                        if (type == 4) {
                            super.sliceH = 0;
                            while (super.sliceH < super.sliceW) {
                                setFrameAt(4, 3, 3, 1);
                                super.bullets[super.ys[super.sliceH]].kind = 2;
                                super.sliceH++;
                            }
                            return;
                        }
                        break;
                    case 7:
                    case 8:
                        setFrame(2, 3, 3, 1);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 11:
                    case 17:
                        setFrame(5, 3, 3, 1);
                        super.bullets[super.ys[0]].kind = 4;
                        super.bullets[super.ys[0]].hp = 0;
                        return;
                    case 12:
                        setFrame(5, 10, 10, 1);
                        super.bullets[super.ys[0]].kind = 5;
                        super.bullets[super.ys[0]].hp = 0;
                        return;
                    case 13:
                        setFrame(3, 3, 3, 4);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 14:
                    case 51:
                        super.sliceH = 0;
                        while (super.sliceH < super.sliceW) {
                            setFrameAt(3, 3, 3, 1);
                            super.bullets[super.ys[super.sliceH]].kind = 2;
                            super.sliceH++;
                        }
                        return;
                    case 16:
                    case 25:
                    case 28:
                        setFrame(4, 3, 3, 1);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 19:
                        setFrame(4, 3, 3, 1);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 20:
                        setFrame(3, 3, 3, 1);
                        super.bullets[super.ys[0]].kind = 4;
                        super.bullets[super.ys[0]].hp = 0;
                        return;
                    case 21:
                    case 23:
                    case 24:
                        setFrame(5, 3, 3, 2);
                        super.bullets[super.ys[0]].kind = 2;
                        return;
                    case 22:
                        setFrame(5, 6, 6, 1);
                        super.bullets[super.ys[0]].kind = 0;
                        return;
                    case 26:
                        setFrame(8, 5, 5, 1);
                        super.bullets[super.ys[0]].kind = 6;
                        super.bullets[super.ys[0]].power = 0;
                        super.bullets[super.ys[0]].hp = 0;
                        return;
                    case 27:
                        // Slot 27 fired with the aimed pattern 5 gets a plain kind-2 bullet, and
                        // any other pattern gives kind 7.
                        if (type == 5) {
                            setFrame(2, 3, 3, 1);
                            super.bullets[super.ys[0]].kind = 2;
                            return;
                        } else {
                            setFrame(6, 3, 3, 1);
                            super.bullets[super.ys[0]].kind = 7;
                            super.bullets[super.ys[0]].hp = 0;
                            return;
                        }
                }
                return;
            }
            super.ys[0]++;
        }
    }

    /**
     * Styles bullets[ys[sliceH]], so set sliceH before calling. Width and height are stored
     * halved.
     */
    private void setFrameAt(int angle, int width, int height, int frame) {
        super.bullets[super.ys[super.sliceH]].angle = angle;
        super.bullets[super.ys[super.sliceH]].shape = width / 2;
        super.bullets[super.ys[super.sliceH]].height = height / 2;
        super.bullets[super.ys[super.sliceH]].frameIndex = frame;
    }

    /**
     * Like setFrameAt, but always styles ys[0]. Halving uses integer division, so odd sizes round
     * down: 3 gives 1 and 5 gives 2.
     */
    private void setFrame(int angle, int width, int height, int frame) {
        super.bullets[super.ys[0]].angle = angle;
        super.bullets[super.ys[0]].shape = width / 2;
        super.bullets[super.ys[0]].height = height / 2;
        super.bullets[super.ys[0]].frameIndex = frame;
    }

    // Gives the current bullet the fixed velocity step nearest to the direction (dx, dy).
    private void setDirection(int dx, int dy) {
        // The sign of each axis goes into the shared stepX/stepY, and only magnitudes are
        // compared. This writes bullets[ys[sliceW]], so sliceW must point at the target bullet.
        if (dx < 0) {
            super.stepX = -1;
            dx = 0 - dx;
        } else {
            super.stepX = 1;
        }
        if (dy < 0) {
            super.stepY = -1;
            dy = 0 - dy;
        } else {
            super.stepY = 1;
        }
        // Ratio thresholds pick one of five step pairs. For dx 10, dy 20: 20 < 60 but 60 >= 50,
        // giving x 1, y 2. dx and dy both 0 give straight down (0, 3).
        if (dy >= 6 * dx) {
            super.bullets[super.ys[super.sliceW]].index = 0;
            super.bullets[super.ys[super.sliceW]].groupId = 3;
        } else if (3 * dy >= 5 * dx) {
            super.bullets[super.ys[super.sliceW]].index = 1;
            super.bullets[super.ys[super.sliceW]].groupId = 2;
        } else if (5 * dy >= 3 * dx) {
            super.bullets[super.ys[super.sliceW]].index = 2;
            super.bullets[super.ys[super.sliceW]].groupId = 2;
        } else if (6 * dy >= dx) {
            super.bullets[super.ys[super.sliceW]].index = 2;
            super.bullets[super.ys[super.sliceW]].groupId = 1;
        } else {
            super.bullets[super.ys[super.sliceW]].index = 3;
            super.bullets[super.ys[super.sliceW]].groupId = 0;
        }
        super.bullets[super.ys[super.sliceW]].index *= super.stepX;
        super.bullets[super.ys[super.sliceW]].groupId *= super.stepY;
    }

    // Turns the bullet one step of twelve headings toward (dx, dy) and sets its velocity from the new heading.
    private void turnTo12(int dx, int dy, int bulletIndex) {
        // Heading 0 is straight down, and headings run through left (3), up (6) and right (9) in
        // twelfths of a turn. weight is the target heading and cost the current one.
        if (dx < 0) {
            super.stepX = -1;
            dx = 0 - dx;
        } else {
            super.stepX = 1;
        }
        if (dy < 0) {
            super.stepY = -1;
            dy = 0 - dy;
        } else {
            super.stepY = 1;
        }
        // Base heading for the down-right quadrant: 0 when nearly vertical, 9 when nearly
        // horizontal.
        if (dy >= 5 * dx) {
            super.bullets[bulletIndex].weight = 0;
        } else if (dy >= dx) {
            super.bullets[bulletIndex].weight = 11;
        } else if (5 * dy >= dx) {
            super.bullets[bulletIndex].weight = 10;
        } else {
            super.bullets[bulletIndex].weight = 9;
        }
        // An x flip maps w to 12 - w and a y flip maps it to 18 - w, both mod 12. For dx -10, dy
        // -30: the base is 11, the x flip gives 1 and the y flip gives 5, which is up-left (-1,
        // -2).
        if (super.stepX == -1) {
            super.bullets[bulletIndex].weight = (12 - super.bullets[bulletIndex].weight) % 12;
        }
        if (super.stepY == -1) {
            super.bullets[bulletIndex].weight = (12 - super.bullets[bulletIndex].weight + 6) % 12;
        }
        // Turns one step the shorter way round. It goes +1 when the target lies less than half a
        // turn ahead and -1 otherwise, and a target exactly opposite turns -1. For example, cost 0
        // with target 11 turns to 11, and cost 2 with target 5 turns to 3. Afterwards weight
        // equals cost, the heading now in use.
        if (super.bullets[bulletIndex].cost != super.bullets[bulletIndex].weight) {
            if (super.bullets[bulletIndex].cost < 6) {
                if ((super.bullets[bulletIndex].cost + 6) % 12 > super.bullets[bulletIndex].weight && super.bullets[bulletIndex].cost < super.bullets[bulletIndex].weight) {
                    super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 1) % 12;
                    super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
                } else {
                    super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 11) % 12;
                    super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
                }
            } else if ((super.bullets[bulletIndex].cost + 6) % 12 <= super.bullets[bulletIndex].weight && super.bullets[bulletIndex].cost >= super.bullets[bulletIndex].weight) {
                super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 11) % 12;
                super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
            } else {
                super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 1) % 12;
                super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
            }
        }
        switch (super.bullets[bulletIndex].weight) {
            case 0:
                super.bullets[bulletIndex].index = 0;
                super.bullets[bulletIndex].groupId = 3;
                return;
            case 1:
                super.bullets[bulletIndex].index = -1;
                super.bullets[bulletIndex].groupId = 2;
                return;
            case 2:
                super.bullets[bulletIndex].index = -2;
                super.bullets[bulletIndex].groupId = 1;
                return;
            case 3:
                super.bullets[bulletIndex].index = -3;
                super.bullets[bulletIndex].groupId = 0;
                return;
            case 4:
                super.bullets[bulletIndex].index = -2;
                super.bullets[bulletIndex].groupId = -1;
                return;
            case 5:
                super.bullets[bulletIndex].index = -1;
                super.bullets[bulletIndex].groupId = -2;
                return;
            case 6:
                super.bullets[bulletIndex].index = 0;
                super.bullets[bulletIndex].groupId = -3;
                return;
            case 7:
                super.bullets[bulletIndex].index = 1;
                super.bullets[bulletIndex].groupId = -2;
                return;
            case 8:
                super.bullets[bulletIndex].index = 2;
                super.bullets[bulletIndex].groupId = -1;
                return;
            case 9:
                super.bullets[bulletIndex].index = 3;
                super.bullets[bulletIndex].groupId = 0;
                return;
            case 10:
                super.bullets[bulletIndex].index = 2;
                super.bullets[bulletIndex].groupId = 1;
                return;
            case 11:
                super.bullets[bulletIndex].index = 1;
                super.bullets[bulletIndex].groupId = 2;
                return;
            default:
                return;
        }
    }

    // Turns the bullet one step of eight headings toward (dx, dy) and sets its velocity from the new heading.
    private void turnTo8(int dx, int dy, int bulletIndex) {
        // Same scheme as turnTo12 with eight headings: 0 down, 2 left, 4 up, 6 right. Flips use 8
        // - w and 12 - w, mod 8. For dx 10, dy 10: 50 >= 20 gives 7, down-right (2, 2).
        if (dx < 0) {
            super.stepX = -1;
            dx = 0 - dx;
        } else {
            super.stepX = 1;
        }
        if (dy < 0) {
            super.stepY = -1;
            dy = 0 - dy;
        } else {
            super.stepY = 1;
        }
        if (2 * dy >= 5 * dx) {
            super.bullets[bulletIndex].weight = 0;
        } else if (5 * dy >= 2 * dx) {
            super.bullets[bulletIndex].weight = 7;
        } else {
            super.bullets[bulletIndex].weight = 6;
        }
        super.bullets[bulletIndex].index *= super.stepX;
        super.bullets[bulletIndex].groupId *= super.stepY;
        if (super.stepX == -1) {
            super.bullets[bulletIndex].weight = (8 - super.bullets[bulletIndex].weight) % 8;
        }
        if (super.stepY == -1) {
            super.bullets[bulletIndex].weight = (8 - super.bullets[bulletIndex].weight + 4) % 8;
        }
        // Steps one heading the shorter way, with an exact opposite turning -1, as in turnTo12.
        if (super.bullets[bulletIndex].cost != super.bullets[bulletIndex].weight) {
            if (super.bullets[bulletIndex].cost < 4) {
                if ((super.bullets[bulletIndex].cost + 4) % 8 > super.bullets[bulletIndex].weight && super.bullets[bulletIndex].cost < super.bullets[bulletIndex].weight) {
                    super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 1) % 8;
                    super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
                } else {
                    super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 7) % 8;
                    super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
                }
            } else if ((super.bullets[bulletIndex].cost + 4) % 8 <= super.bullets[bulletIndex].weight && super.bullets[bulletIndex].cost >= super.bullets[bulletIndex].weight) {
                super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 7) % 8;
                super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
            } else {
                super.bullets[bulletIndex].weight = (super.bullets[bulletIndex].cost + 1) % 8;
                super.bullets[bulletIndex].cost = super.bullets[bulletIndex].weight;
            }
        }
        switch (super.bullets[bulletIndex].weight) {
            case 0:
                super.bullets[bulletIndex].index = 0;
                super.bullets[bulletIndex].groupId = 3;
                return;
            case 1:
                super.bullets[bulletIndex].index = -2;
                super.bullets[bulletIndex].groupId = 2;
                return;
            case 2:
                super.bullets[bulletIndex].index = -3;
                super.bullets[bulletIndex].groupId = 0;
                return;
            case 3:
                super.bullets[bulletIndex].index = -2;
                super.bullets[bulletIndex].groupId = -2;
                return;
            case 4:
                super.bullets[bulletIndex].index = 0;
                super.bullets[bulletIndex].groupId = -3;
                return;
            case 5:
                super.bullets[bulletIndex].index = 2;
                super.bullets[bulletIndex].groupId = -2;
                return;
            case 6:
                super.bullets[bulletIndex].index = 3;
                super.bullets[bulletIndex].groupId = 0;
                return;
            case 7:
                super.bullets[bulletIndex].index = 2;
                super.bullets[bulletIndex].groupId = 2;
                return;
            default:
                return;
        }
    }

    // Sets the current bullet's velocity from a fan position 0..9.
    private void setDirectionIndex(int direction) {
        // Positions 0 to 5 sweep from down-left (-3, 3) to down-right (3, 3), and 6 to 9 retrace
        // them. The y step is always downward and no position is straight down. This writes
        // bullets[ys[sliceW]].
        switch (direction) {
            case 0:
                super.bullets[super.ys[super.sliceW]].index = -3;
                super.bullets[super.ys[super.sliceW]].groupId = 3;
                return;
            case 1:
            case 9:
                super.bullets[super.ys[super.sliceW]].index = -2;
                super.bullets[super.ys[super.sliceW]].groupId = 4;
                return;
            case 2:
            case 8:
                super.bullets[super.ys[super.sliceW]].index = -1;
                super.bullets[super.ys[super.sliceW]].groupId = 5;
                return;
            case 3:
            case 7:
                super.bullets[super.ys[super.sliceW]].index = 1;
                super.bullets[super.ys[super.sliceW]].groupId = 5;
                return;
            case 4:
            case 6:
                super.bullets[super.ys[super.sliceW]].index = 2;
                super.bullets[super.ys[super.sliceW]].groupId = 4;
                return;
            case 5:
                super.bullets[super.ys[super.sliceW]].index = 3;
                super.bullets[super.ys[super.sliceW]].groupId = 3;
                return;
            default:
                return;
        }
    }
}
