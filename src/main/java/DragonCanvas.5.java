import com.nokia.mid.ui.FullCanvas;

public class DragonCanvas extends FullCanvas implements Runnable
{
	// item stock: 0 means an empty slot//
	public int[] itemSlots;
	/**
	 * counts items stored; a pickup that finds no empty slot does not add to it.
	 */
	public int storedItemCount = 0;
	public boolean volleyActive = false;
	public int difficulty;
	// indices of the shot units taken by the current firing pattern//
	public int[] shotSlot;
	/**
	 * the enemy that fires in fireShot; it must be set before the call.
	 */
	public int enemyIndex;
	public int itemIndex;
	public int slotIndex;
	public boolean powerGained = false;
	public boolean energyGained = false;
	public Unit player = null;
	public Unit[] enemies = null;
	public Unit[] shots = null;
	public Unit[] debris = null;
	public int shotsCreated;
	public int shotLoop;
	/**
	 * scratch signs shared by the aiming and steering helpers; each call overwrites them.
	 */
	public int signX;
	public int signY;
	public int volleyTimer;
	public int spreadIndex;
	// horizontal offsets used in turn by pattern 17//
	public final short[] spreadOffsets = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};

	// player picks up items lying near it//
	private void checkItemPickup()
	{
		// an inactive player collects nothing.
		if (!player.active)
		{
			return;
		}
		itemIndex = 0;
		while (itemIndex < 5)
		{
			// an item counts as touched within 4 pixels beyond the two half sizes on each axis.
			if (debris[itemIndex].active && absDiff(debris[itemIndex].x, player.x) <= debris[itemIndex].halfWidth + player.halfWidth + 4
					&& absDiff(debris[itemIndex].y, player.y) <= debris[itemIndex].halfHeight + player.halfHeight + 4 && player.active)
			{
				debris[itemIndex].active = false;
				// at level 8 a category 1 item is still used up, giving no score and no level.
				if (debris[itemIndex].category == 1 && player.level < 8)
				{
					player.score += 100;
					player.flash = true;
					player.timer = 0;
					player.level++;
					powerGained = true;
				}
				else if (debris[itemIndex].category == 2)
				{
					player.score += 100;
					player.flash = true;
					player.timer = 0;
					// energy never goes past 19 here: 11 or more sets it to 19, less adds 8, so 10
					// becomes 18.
					if (player.energy >= 11)
					{
						player.energy = 19;
					}
					else
					{
						player.energy += 8;
					}
					energyGained = true;
				}
				else if (debris[itemIndex].category >= 3 && debris[itemIndex].category <= 5)
				{
					player.score += 200;
					slotIndex = 0;
					// the item goes into the first empty slot, and the return ends pickup checks
					// for this frame; with all five slots full the item is lost but the 200 points
					// are still given.
					while (slotIndex < 5)
					{
						if (itemSlots[slotIndex] == 0)
						{
							storedItemCount++;
							itemSlots[slotIndex] = debris[itemIndex].category;
							return;
						}
						slotIndex++;
					}
				}
			}
			itemIndex++;
		}
	}

	// the current enemy fires: pattern sets positions and directions, enemyType sets the shot stats//
	private void fireShot(int enemyType, short pattern)
	{
		// shotSlot[0] is the free unit found; later entries hold the extra units of spread
		// patterns, so shotSlot needs at least six entries for pattern 4's five shots.
		shotSlot[0] = 0;
		// takes the first free unit of the 40; if none is free nothing fires and no volley starts.
		// Patterns that need more units search onward from it and may make fewer shots than they
		// ask for; shotsCreated counts the ones actually made.
		while (shotSlot[0] < 40)
		{
			if (!shots[shotSlot[0]].active)
			{
				switch (pattern)
				{
					case 1:
						if (enemyType == 1)
						{
							shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 15);
						}
						else
						{
							shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						}
						shots[shotSlot[0]].dx = 0;
						shots[shotSlot[0]].dy = 1;
						shotsCreated = 1;
						// only type 0 stops firing after its single downward shot.
						if (enemyType == 0)
						{
							enemies[enemyIndex].canFire = false;
						}
						break;
					case 2:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -1;
						// difficulty 1 gives both shots dy 5, otherwise dy 4.
						shots[shotSlot[0]].dy = difficulty == 1 ? 5 : 4;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 2)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								shots[shotSlot[shotsCreated]].dx = 1;
								shots[shotSlot[shotsCreated]].dy = difficulty == 1 ? 5 : 4;
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					case 3:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -1;
						shots[shotSlot[0]].dy = 4;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 3)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								if (shotsCreated == 1)
								{
									shots[shotSlot[shotsCreated]].dx = 0;
									shots[shotSlot[shotsCreated]].dy = 4;
								}
								else if (shotsCreated == 2)
								{
									shots[shotSlot[shotsCreated]].dx = 1;
									shots[shotSlot[shotsCreated]].dy = 4;
								}
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					case 4:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].dx = -2;
						shots[shotSlot[0]].dy = 2;
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 5)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
								if (shotsCreated == 1)
								{
									shots[shotSlot[shotsCreated]].dx = -1;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 2)
								{
									shots[shotSlot[shotsCreated]].dx = 0;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 3)
								{
									shots[shotSlot[shotsCreated]].dx = 1;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								else if (shotsCreated == 4)
								{
									shots[shotSlot[shotsCreated]].dx = 2;
									shots[shotSlot[shotsCreated]].dy = 2;
								}
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					case 5:
						// shotsCreated is zeroed first so the create and aimShot both act on
						// shotSlot[0].
						shotsCreated = 0;
						if (difficulty == 1)
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						}
						else if (enemyType == 27)
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 10);
						}
						else
						{
							shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						}
						// aimShot writes to shotSlot[shotsCreated], so shotsCreated must hold the
						// index of the shot being aimed when it is called.
						aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
						shotsCreated = 1;
						break;
					case 6:
						enemies[enemyIndex].canFire = false;
						shotsCreated = 0;
						// the two shots start 10 pixels either side of the enemy, but both aim
						// from the enemy's centre.
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x - 10, enemies[enemyIndex].y + 5);
						aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
						shotsCreated = 1;
						shotSlot[shotsCreated] = shotSlot[0] + 1;
						while (shotSlot[shotsCreated] < 40 && shotsCreated < 2)
						{
							if (!shots[shotSlot[shotsCreated]].active)
							{
								shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x + 10, enemies[enemyIndex].y + 5);
								aimShot(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5);
								shotSlot[shotsCreated + 1] = shotSlot[shotsCreated] + 1;
								shotsCreated++;
							}
							shotSlot[shotsCreated]++;
						}
						break;
					case 7:
						// no shot is made here; this only starts the volley timer.
						volleyActive = true;
						volleyTimer = 0;
						break;
					case 10:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 17);
						shots[shotSlot[0]].heading = 0;
						// heading starts at 0 (straight down), so the first velocity is one step
						// from down: a player straight to the right (goal 9) gives heading 11, dx
						// 1, dy 2.
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 17, shotSlot[0]);
						shotsCreated = 1;
						break;
					case 11:
						shotsCreated = 0;
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].variant == 1 ? enemies[enemyIndex].y - 16 : enemies[enemyIndex].y - 29);
						shots[shotSlot[shotsCreated]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, enemies[enemyIndex].variant == 1 ? player.y - enemies[enemyIndex].y + 16 : player.y - enemies[enemyIndex].y + 29, shotSlot[0]);
						shotsCreated = 1;
						break;
					case 12:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						shots[shotSlot[0]].heading = 0;
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						shotsCreated = 1;
						break;
					case 13:
						shotsCreated = 0;
						shots[shotSlot[shotsCreated]].create(enemies[enemyIndex].x, enemies[enemyIndex].y);
						// link cycles through 0..9 so each shot from this enemy takes the next
						// sweep step; ten shots go out and back once.
						enemies[enemyIndex].link = (enemies[enemyIndex].link + 1) % 10;
						setSweepDirection(enemies[enemyIndex].link);
						shotsCreated = 1;
						break;
					case 14:
						shots[shotSlot[0]].create(enemies[enemyIndex].x, enemies[enemyIndex].y + 5);
						shots[shotSlot[0]].heading = 0;
						steerShot12(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y - 5, shotSlot[0]);
						shotsCreated = 1;
						break;
					case 15:
						// patterns 15 and 16 start at fixed x 45 and 131 at the top, but steer by
						// the enemy-to-player vector, not the shot's own.
						shots[shotSlot[0]].create(45, 0);
						shots[shotSlot[0]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						break;
					case 16:
						shots[shotSlot[0]].create(131, 0);
						shots[shotSlot[0]].heading = 0;
						steerShot8(player.x - enemies[enemyIndex].x, player.y - enemies[enemyIndex].y, shotSlot[0]);
						break;
					case 17:
						// offsets are taken in order and wrap after index 9, so ten shots cover
						// the spread once.
						shots[shotSlot[0]].create(enemies[enemyIndex].x + spreadOffsets[spreadIndex], enemies[enemyIndex].y + 10);
						shots[shotSlot[0]].dx = 0;
						shots[shotSlot[0]].dy = 1;
						spreadIndex++;
						if (spreadIndex > 9)
						{
							spreadIndex = 0;
						}
						break;
					default:
						break;
				}
				switch (enemyType)
				{
					case 0:
						setFirstShotStats(3, 6, 6, 6);
						shots[shotSlot[0]].level = 0;
						break;
					case 1:
						setFirstShotStats(4, 6, 7, 5);
						shots[shotSlot[0]].level = 1;
						shots[shotSlot[0]].link = enemyIndex;
						// the shot and the enemy store each other's index so either can find the
						// other later.
						enemies[enemyIndex].link = shotSlot[0];
						break;
					case 2:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(2, 3, 3, 1);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 3:
						setFirstShotStats(2, 3, 3, 6);
						shots[shotSlot[0]].level = 2;
						break;
					case 4:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(4, 5, 5, 2);
							shots[shotSlot[shotLoop]].level = 3;
							shots[shotSlot[shotLoop]].timer = 0;
							shotLoop++;
						}
						break;
					case 6:
						// type 6 sets stats only for pattern 4; with any other pattern the shot
						// keeps the stats from its previous use.
						if (pattern != 4)
						{
							break;
						}
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(4, 3, 3, 2);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 7:
					case 8:
						setFirstShotStats(2, 3, 3, 2);
						shots[shotSlot[0]].level = 2;
						break;
					case 11:
					case 17:
						setFirstShotStats(5, 3, 3, 2);
						shots[shotSlot[0]].level = 4;
						shots[shotSlot[0]].timer = 0;
						break;
					case 12:
						setFirstShotStats(5, 10, 10, 2);
						shots[shotSlot[0]].level = 5;
						shots[shotSlot[0]].timer = 0;
						break;
					case 13:
						setFirstShotStats(3, 3, 3, 7);
						shots[shotSlot[0]].level = 2;
						break;
					case 14:
					case 51:
						shotLoop = 0;
						while (shotLoop < shotsCreated)
						{
							setLoopShotStats(3, 3, 3, 2);
							shots[shotSlot[shotLoop]].level = 2;
							shotLoop++;
						}
						break;
					case 16:
					case 25:
					case 28:
						setFirstShotStats(4, 3, 3, 3);
						shots[shotSlot[0]].level = 2;
						break;
					case 19:
						setFirstShotStats(4, 3, 3, 1);
						shots[shotSlot[0]].level = 2;
						break;
					case 20:
						setFirstShotStats(3, 3, 3, 2);
						shots[shotSlot[0]].level = 4;
						shots[shotSlot[0]].timer = 0;
						break;
					case 21:
					case 23:
					case 24:
						setFirstShotStats(5, 3, 3, 2);
						shots[shotSlot[0]].level = 2;
						break;
					case 22:
						setFirstShotStats(5, 6, 6, 2);
						shots[shotSlot[0]].level = 0;
						break;
					case 26:
						setFirstShotStats(8, 5, 5, 3);
						shots[shotSlot[0]].level = 6;
						shots[shotSlot[0]].variant = 0;
						shots[shotSlot[0]].timer = 0;
						break;
					case 27:
						// type 27 gets light stats for its aimed pattern 5 and heavy ones
						// otherwise.
						if (pattern == 5)
						{
							setFirstShotStats(2, 3, 3, 2);
							shots[shotSlot[0]].level = 2;
							break;
						}
						setFirstShotStats(6, 8, 8, 2);
						shots[shotSlot[0]].level = 7;
						shots[shotSlot[0]].timer = 0;
						break;
					default:
						break;
				}
				// one call fires at most one volley, so the first free unit found ends the search.
				return;
			}
			shotSlot[0]++;
		}
	}

	/**
	 * sets stats on unit shotSlot[shotLoop], for loops over all shots of a spread.
	 */
	private void setLoopShotStats(int power, int halfWidth, int halfHeight, int life)
	{
		shots[shotSlot[shotLoop]].power = power;
		shots[shotSlot[shotLoop]].halfWidth = halfWidth;
		shots[shotSlot[shotLoop]].halfHeight = halfHeight;
		shots[shotSlot[shotLoop]].life = life;
	}

	/**
	 * sets stats on the first unit, shotSlot[0], only.
	 */
	private void setFirstShotStats(int power, int halfWidth, int halfHeight, int life)
	{
		shots[shotSlot[0]].power = power;
		shots[shotSlot[0]].halfWidth = halfWidth;
		shots[shotSlot[0]].halfHeight = halfHeight;
		shots[shotSlot[0]].life = life;
	}

	// picks the nearest of five fixed slopes toward the target for the current shot//
	private void aimShot(int distX, int distY)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		// the buckets compare distY/distX with 6, 5/3, 3/5 and 1/6. Example: distX 10, distY 10
		// fails the first two tests and passes 50 >= 30, giving dx 2, dy 2. Zero distance on both
		// axes gives straight down.
		if (distY >= 6 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 0;
			shots[shotSlot[shotsCreated]].dy = 3;
		}
		else if (3 * distY >= 5 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 1;
			shots[shotSlot[shotsCreated]].dy = 3;
		}
		else if (5 * distY >= 3 * distX)
		{
			shots[shotSlot[shotsCreated]].dx = 2;
			shots[shotSlot[shotsCreated]].dy = 2;
		}
		else if (6 * distY >= distX)
		{
			shots[shotSlot[shotsCreated]].dx = 3;
			shots[shotSlot[shotsCreated]].dy = 1;
		}
		else
		{
			shots[shotSlot[shotsCreated]].dx = 3;
			shots[shotSlot[shotsCreated]].dy = 0;
		}
		shots[shotSlot[shotsCreated]].dx *= signX;
		shots[shotSlot[shotsCreated]].dy *= signY;
	}

	// turns a homing shot one step of twelve headings toward the target//
	private void steerShot12(int distX, int distY, int shotIndex)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		if (distY >= 5 * distX)
		{
			shots[shotIndex].targetHeading = 0;
		}
		else if (distY >= distX)
		{
			shots[shotIndex].targetHeading = 11;
		}
		else if (5 * distY >= distX)
		{
			shots[shotIndex].targetHeading = 10;
		}
		else
		{
			shots[shotIndex].targetHeading = 9;
		}
		// mirroring left-right maps heading h to 12 - h, and mirroring up-down maps it to (18 - h)
		// mod 12, so down (0) becomes up (6).
		if (signX == -1)
		{
			shots[shotIndex].targetHeading = (12 - shots[shotIndex].targetHeading) % 12;
		}
		if (signY == -1)
		{
			shots[shotIndex].targetHeading = (12 - shots[shotIndex].targetHeading + 6) % 12;
		}
		// only one step is turned per call, and targetHeading is overwritten with the new heading,
		// so the velocity below follows the turned heading, not the goal; a goal exactly opposite
		// always turns by minus one.
		if (shots[shotIndex].heading != shots[shotIndex].targetHeading)
		{
			if (shots[shotIndex].heading < 6)
			{
				if ((shots[shotIndex].heading + 6) % 12 > shots[shotIndex].targetHeading && shots[shotIndex].heading < shots[shotIndex].targetHeading)
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 12;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
				else
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 11) % 12;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
			}
			else if ((shots[shotIndex].heading + 6) % 12 <= shots[shotIndex].targetHeading && shots[shotIndex].heading >= shots[shotIndex].targetHeading)
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 11) % 12;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
			else
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 12;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
		}
		// a heading outside 0..11 matches no case and leaves dx and dy unchanged.
		switch (shots[shotIndex].targetHeading)
		{
			case 0:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = 3;
				return;
			case 1:
				shots[shotIndex].dx = -1;
				shots[shotIndex].dy = 2;
				return;
			case 2:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = 1;
				return;
			case 3:
				shots[shotIndex].dx = -3;
				shots[shotIndex].dy = 0;
				return;
			case 4:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = -1;
				return;
			case 5:
				shots[shotIndex].dx = -1;
				shots[shotIndex].dy = -2;
				return;
			case 6:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = -3;
				return;
			case 7:
				shots[shotIndex].dx = 1;
				shots[shotIndex].dy = -2;
				return;
			case 8:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = -1;
				return;
			case 9:
				shots[shotIndex].dx = 3;
				shots[shotIndex].dy = 0;
				return;
			case 10:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = 1;
				return;
			case 11:
				shots[shotIndex].dx = 1;
				shots[shotIndex].dy = 2;
				return;
			default:
				return;
		}
	}

	// turns a homing shot one step of eight headings toward the target//
	private void steerShot8(int distX, int distY, int shotIndex)
	{
		if (distX < 0)
		{
			signX = -1;
			distX = 0 - distX;
		}
		else
		{
			signX = 1;
		}
		if (distY < 0)
		{
			signY = -1;
			distY = 0 - distY;
		}
		else
		{
			signY = 1;
		}
		// distY at least 2.5 times distX counts as straight down, and distX more than 2.5 times
		// distY counts as sideways; the rest is diagonal.
		if (2 * distY >= 5 * distX)
		{
			shots[shotIndex].targetHeading = 0;
		}
		else if (5 * distY >= 2 * distX)
		{
			shots[shotIndex].targetHeading = 7;
		}
		else
		{
			shots[shotIndex].targetHeading = 6;
		}
		shots[shotIndex].dx *= signX;
		shots[shotIndex].dy *= signY;
		if (signX == -1)
		{
			// same mirroring as the twelve-heading version but with eight headings: h becomes 8 -
			// h, then (12 - h) mod 8.
			shots[shotIndex].targetHeading = (8 - shots[shotIndex].targetHeading) % 8;
		}
		if (signY == -1)
		{
			shots[shotIndex].targetHeading = (8 - shots[shotIndex].targetHeading + 4) % 8;
		}
		if (shots[shotIndex].heading != shots[shotIndex].targetHeading)
		{
			if (shots[shotIndex].heading < 4)
			{
				if ((shots[shotIndex].heading + 4) % 8 > shots[shotIndex].targetHeading && shots[shotIndex].heading < shots[shotIndex].targetHeading)
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 8;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
				else
				{
					shots[shotIndex].targetHeading = (shots[shotIndex].heading + 7) % 8;
					shots[shotIndex].heading = shots[shotIndex].targetHeading;
				}
			}
			else if ((shots[shotIndex].heading + 4) % 8 <= shots[shotIndex].targetHeading && shots[shotIndex].heading >= shots[shotIndex].targetHeading)
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 7) % 8;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
			else
			{
				shots[shotIndex].targetHeading = (shots[shotIndex].heading + 1) % 8;
				shots[shotIndex].heading = shots[shotIndex].targetHeading;
			}
		}
		switch (shots[shotIndex].targetHeading)
		{
			case 0:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = 3;
				return;
			case 1:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = 2;
				return;
			case 2:
				shots[shotIndex].dx = -3;
				shots[shotIndex].dy = 0;
				return;
			case 3:
				shots[shotIndex].dx = -2;
				shots[shotIndex].dy = -2;
				return;
			case 4:
				shots[shotIndex].dx = 0;
				shots[shotIndex].dy = -3;
				return;
			case 5:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = -2;
				return;
			case 6:
				shots[shotIndex].dx = 3;
				shots[shotIndex].dy = 0;
				return;
			case 7:
				shots[shotIndex].dx = 2;
				shots[shotIndex].dy = 2;
				return;
			default:
				return;
		}
	}

	// sweeping fan: step 0..9 goes left to right and back//
	private void setSweepDirection(int step)
	{
		// steps 0 and 5 are the two ends; 1-4 and 6-9 share directions in reverse order, so the
		// fan returns the way it came. Values outside 0..9 leave the velocity unchanged.
		switch (step)
		{
			case 0:
				shots[shotSlot[shotsCreated]].dx = -6;
				shots[shotSlot[shotsCreated]].dy = 6;
				return;
			case 1:
			case 9:
				shots[shotSlot[shotsCreated]].dx = -3;
				shots[shotSlot[shotsCreated]].dy = 8;
				return;
			case 2:
			case 8:
				shots[shotSlot[shotsCreated]].dx = -1;
				shots[shotSlot[shotsCreated]].dy = 9;
				return;
			case 3:
			case 7:
				shots[shotSlot[shotsCreated]].dx = 1;
				shots[shotSlot[shotsCreated]].dy = 9;
				return;
			case 4:
			case 6:
				shots[shotSlot[shotsCreated]].dx = 3;
				shots[shotSlot[shotsCreated]].dy = 8;
				return;
			case 5:
				shots[shotSlot[shotsCreated]].dx = 6;
				shots[shotSlot[shotsCreated]].dy = 6;
				return;
			default:
				return;
		}
	}
}
