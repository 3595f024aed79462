import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonCanvas extends FullCanvas implements Runnable {

	public boolean stageSelectRequested = false;
	public boolean newGameRequested = false;
	public boolean loadNextRequested = false;
	public boolean fireReleased = false;
	public int screenState = 0;
	public int menuIndex = 0;
	public String[] helpLines = null;
	public int cursorIndex;
	public int[] enemyKinds;
	public int eventCode;
	public boolean resultKeyPressed = false;

	// input latches
	public boolean key1Held = false;
	public boolean moveUp = false;
	public boolean key3Held = false;
	public boolean moveLeft = false;
	public boolean fireHeld = false;
	public boolean moveRight = false;
	public boolean moveDown = false;

	public int itemCount = 0;
	public boolean fireLatched = false;
	public boolean fireStreamActive = false;
	public boolean bossStageActive = false;
	public boolean bgHidden = false;
	public int stage;
	public int deathTimer = 0;
	public int bombTimer;
	public boolean pauseMenuOpen = false;
	public boolean introActive = false;
	public boolean recoverFlash = false;
	public int descendTimer = 0;
	public int ammo = 0;
	public int menuCursor = 1;
	public int confirmCursor = 1;
	public int optionsCursor = 0;
	public boolean frozen;
	public boolean confirmOpen = false;
	public boolean optionsOpen = false;
	public int counter = 0;
	public boolean bossAppeared = false;
	public boolean gaugeFull = false;
	public boolean bossDying = false;
	public int loadProgress;
	public int[] slotIndexes;
	public int[] slotCursors;
	public int binIndex;
	public int frameTick = 0;
	public int itemIndex;
	public int bombSlots = 0;
	public int bonusScore = 0;
	public boolean hitFlash = false;
	public boolean rangeUpgraded = false;
	public boolean deathEffect = false;
	public boolean bossHidden = false;
	public Unit player = null;
	public Unit[] enemies = null;
	public Unit[] creatures = null;
	public Unit[] shots = null;
	public Unit[] debris = null;
	public boolean allowInput = false;
	public boolean blinking = false;
	public int attackPhase;
	public int comboTimer;
	public int killCount;
	public boolean bossMode = false;
	public boolean bossActive = false;
	public int anchorIndex;
	public boolean bossSpawned = false;
	public boolean titleMenuOpen = false;
	public int breathEndFrame;
	public boolean allStagesCleared = false;
	public Unit[] neko = null;
	public int dialogChoice;
	public boolean inDialog = false;
	public int modeIndex;
	public boolean quitConfirm = false;
	public byte[] options = new byte[4];
	public int stageProgress;
	public int currentSound = 0;
	public int lastSoundIndex = 0;
	protected final Font fntNormal = Font.getFont( 0, 0, 0 );
	protected final Font fntBLarge = Font.getFont( 0, 1, 16 );
	/**
	 * The visible area excludes one line of the normal font plus 1 px.
	 */
	int VIEW_HEIGHT = 208 - fntNormal.getHeight() - 1;
	protected Image[] images = new Image[140];
	private Dragon _app = null;
	private int scrollIndex;
	int bossBarTick = 0;
	int bossLife = 0;
	int playerBarTick = 0;

	// Draw functions
	private void drawScore(Graphics g) {
		// The score is clamped to 7 digits because only 7 are drawn.
		if (player.score > 9999999)
			player.score = 9999999;

		int num = player.score;
		// Digits are drawn right to left from x = 152, 8 px apart. The loop stops once num is 0,
		// so no leading zeros appear. For example, 305 draws 5 (strip x 32) at 152, 0 (strip x 72)
		// at 144 and 3 (strip x 16) at 136.
		for (binIndex = 0; binIndex < 7; binIndex++) {
			if (num == 0) {
				// A score of 0 still shows a single "0".
				if (binIndex == 0)
					drawClippedImage(g, 152, 3, images[60], 72, 0, 8, 10);
				return;
			}

			// The digit strip holds 1-9 followed by 0
			if (num % 10 != 0)
				drawClippedImage(g, 152 - 8 * binIndex, 3, images[60], num % 10 * 8 - 8, 0, 8, 10);
			else {
				drawClippedImage(g, 152 - 8 * binIndex, 3, images[60], 72, 0, 8, 10);
			}
			num /= 10;
		}
	}

	private void drawBombIcon(Graphics g) {
		if (itemCount != 0)
			g.drawImage(images[59], 176 - 17 * (bombSlots + 1), 191, 0);
	}

	private void drawItemCounts(Graphics g) {
		for (itemIndex = 0; itemIndex < 5; itemIndex++)
			if (enemyKinds[itemIndex] != 0)
				g.drawImage(images[47 + enemyKinds[itemIndex] - 3], 176 - 17 * (itemIndex + 1), 191, 0);
	}

	private void drawHud(Graphics g) {
		if (!pauseMenuOpen)
			g.drawImage(images[53], 2, 196, 0);

		g.drawImage(images[50], 2, 3, 0);

		// Draw the boss HP
		if ((bossMode || bossActive) && !bossHidden) {
			g.drawImage(images[56], 1, 14, 0);
			drawBossBar(g);
		}
	}

	private void drawBossBar(Graphics g) {
		// Scale the boss life to the bar length for each stage
		switch (stage) {
			case 1:
				if (bossMode)
					bossLife = enemies[anchorIndex].life;
				else
					bossLife = enemies[anchorIndex].life * 2 / 3;
				break;
			case 2:
				bossLife = enemies[anchorIndex].life / 2;
				break;
			case 3:
				if (bossMode)
					bossLife = enemies[anchorIndex].life * 2 / 5;
				else
					bossLife = enemies[anchorIndex].life / 6;
				break;
			default:
				break;
		}

		// When options[2] is set, the bar is shortened by a further 2/3. For example, 60 becomes
		// 40.
		if (options[2] != 0) {
			bossLife *= 2;
			bossLife /= 3;
		}

		bossBarTick = (bossBarTick + 1) % 8;
		// At 20 px or less the bar flashes on 3 of every 8 frames (ticks 5 to 7).
		if (bossLife <= 20 && bossBarTick >= 5) {
			// Flashing bar
			g.drawImage(images[58], 28, 16, 0);
			g.setColor(0xFF6E70);
			// The empty part runs from the end of the filled part to x = 151, 120 px in total.
			g.fillRect(31 + bossLife, 19, 120 - bossLife, 2);
		} else {
			// Normal bar
			g.drawImage(images[57], 28, 16, 0);
			g.setColor(0x535970);
			g.fillRect(31 + bossLife, 19, 120 - bossLife, 2);
		}
		g.setColor(0xFFF000);
		g.fillRect(31, 19, bossLife, 2);
	}

	private void drawPlayerBar(Graphics g) {
		// Life is clamped to 0..19 because the bar is 19 cells of 3 px, which makes 57 px.
		if (player.life > 19)
			player.life = 19;

		if (player.life < 0)
			player.life = 0;

		playerBarTick = (playerBarTick + 1) % 8;
		// Low life flashes on 3 of every 8 frames, but only while the player is active.
		if (player.life <= 4 && playerBarTick >= 5 && player.active) {
			// Flashing bar
			g.drawImage(images[52], 28, 4, 0);
			g.setColor(0xFF6034);
			g.fillRect(31 + player.life * 3, 7, 57 - player.life * 3, 2);
		} else {
			// Normal bar
			g.drawImage(images[51], 28, 4, 0);
			g.setColor(0x804834);
			g.fillRect(31 + player.life * 3, 7, 57 - player.life * 3, 2);
		}

		g.setColor(0x06FF00);
		g.fillRect(31, 7, player.life * 3, 2);
	}

	private void drawPowerGauge(Graphics g) {
		if (!gaugeFull) {
			// The gauge has 17 cells of 3 px, and the first counter cells are lit. When gaugeFull
			// is set, the whole gauge alternates between two images every 4 frames.
			for (int i = 0; i < 17; i++)
				if (i < counter)
					drawClippedImage(g, 28 + i * 3, 197, images[54], 0, 0, 3, 8);
				else
					drawClippedImage(g, 28 + i * 3, 197, images[54], 30, 0, 3, 8);
		} else {
			breathEndFrame = (breathEndFrame + 1) % 8;
			if (breathEndFrame < 4) {
				for (int i = 0; i < 17; i++)
					drawClippedImage(g, 28 + i * 3, 197, images[55], 0, 0, 3, 8);
			} else {
				for (int i = 0; i < 17; i++)
					drawClippedImage(g, 28 + i * 3, 197, images[54], 0, 0, 3, 8);
			}
		}
	}

	// Draws outlined text centred on the screen
	private void drawBannerText(Graphics g, String s, int fillColor, int shadowColor) {
		g.setFont(fntBLarge);
		// The shadow is drawn one pixel left, right, below and above, then the fill goes on top.
		// The fill must be drawn last or it is covered. 88 is the horizontal centre of the 176 px
		// screen.
		g.setColor(shadowColor);
		g.drawString(s, 87, 104, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 89, 104, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 88, 105, Graphics.TOP | Graphics.HCENTER);
		g.drawString(s, 88, 103, Graphics.TOP | Graphics.HCENTER);
		g.setColor(fillColor);
		g.drawString(s, 88, 104, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawGameStart(Graphics g) {
		drawBannerText( g, "GAME START", 0xFCFCFC, 0x0000FE );
	}

	private void drawGameOver(Graphics g) {
		drawBannerText( g, "GAME OVER", 0xFF2000, 0x793311 );
		drawCommand( g );
	}

	private void drawStageClear(Graphics g) {
		drawBannerText( g, "STAGE CLEAR", 0xFCFCFC, 0x0000FE );
	}

	private void drawClippedImage(Graphics g, int x, int y, Image image, int sx, int sy, int sw, int sh) {
		// Shows only the sw by sh region starting at (sx, sy) of the image. The clip is reset to
		// the full 176x208 screen afterwards, so any clip the caller set is lost.
		g.setClip( x, y, sw, sh );
		g.drawImage( image, x - sx, y - sy, 0 );
		g.setClip( 0, 0, 176, 208 );
	}

	private void initUnits() {
		player = new Unit();
		creatures = new Unit[26];
		enemies = new Unit[25];
		shots = new Unit[41];
		debris = new Unit[6];
		neko = new Unit[31];
		enemyKinds = new int[5];
		slotIndexes = new int[26];
		slotCursors = new int[41];
		player.speedX = 3;
		player.speedY = 3;
		player.direction = 2;
		player.damaged = false;
		for ( loadProgress = 0; loadProgress < 26; loadProgress++ ) {
			creatures[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 25; loadProgress++ ) {
			enemies[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 41; loadProgress++ ) {
			shots[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 6; loadProgress++ ) {
			debris[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 31; loadProgress++ ) {
			neko[loadProgress] = new Unit();
		}

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			enemyKinds[loadProgress] = 0;
		}

		stage = 0;
	}

	private void resetPlayer() {
		player.active = true;
		player.animation = 0;
		player.life = 19;
		player.damaged = false;
		player.score = 0;

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			enemyKinds[loadProgress] = 0;
		}

		stage = 0;
		bombSlots = 0;
		itemCount = 0;
		allStagesCleared = false;
	}

	private void resetStage() {
		// The stage advances before backgrounds are built, so they get stage, stage+3, up to
		// stage+15.
		stage++;
		System.gc();

		for ( int j = 0; j < 6; j++ ) {
			buildBackground( stage + 3 * j );
		}

		deathTimer = 0;
		player.x = 88;
		player.y = 172;
		frameTick = 0;
		bonusScore = 0;

		for ( loadProgress = 0; loadProgress < 25; loadProgress++ ) {
			creatures[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 24; loadProgress++ ) {
			enemies[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 40; loadProgress++ ) {
			shots[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 5; loadProgress++ ) {
			debris[loadProgress].active = false;
		}

		for ( loadProgress = 0; loadProgress < 30; loadProgress++ ) {
			neko[loadProgress].active = false;
		}

		bgHidden = false;
		attackPhase = 0;
		fireStreamActive = false;
		bossSpawned = false;
		bossStageActive = false;
		bossMode = false;
		bossActive = false;
		bossAppeared = false;
		bossDying = false;
		hitFlash = false;
		rangeUpgraded = false;
		deathEffect = false;
		bossHidden = false;
		allowInput = false;
		blinking = false;
		gaugeFull = false;
		breathEndFrame = 0;
		fireReleased = false;
		counter = 0;
		pauseMenuOpen = false;
		introActive = false;
		recoverFlash = false;
		descendTimer = 0;
		ammo = 0;
		frozen = false;
		confirmOpen = false;
		comboTimer = 0;
		killCount = 0;
		// 16 is the same value keyReleased stores after any key release.
		eventCode = 16;
		bombTimer = 0;
		cursorIndex = 0;
		player.invincible = false;
	}

	// Splits text into lines no wider than maxWidth; '&' forces a line break and '~' marks an extra break point
	public static String[] wrapText(Font font, String text, int maxWidth) {
		int stringLength = text.length();
		// Initial capacity is three slots per full-width line, at least 10. For example, 500 px of
		// text at maxWidth 160 gives 3 * 3 = 9, which is raised to 10.
		int maxSize = font.stringWidth( text ) / maxWidth * 3;

		if ( maxSize < 10 )
			maxSize = 10;

		String result[] = new String[maxSize], sResult[];

		int newLine = 0;
		int c = 0;
		int b = 0;
		int i = 0;
		int iia = 0;
		// ii always holds the next '&' position, or the text length when none remain.
		int ii = text.indexOf( '&' );

		if ( -1 == ii ) {
			ii = stringLength;
		}

		do {
			int t = text.indexOf( "~", i + 1 );
			i = text.indexOf( ' ', i + 1 );

			if ( -1 == i )
				i = stringLength;

			if ( t != -1 && t < i )
				i = t;

			// iia is the break point after i. It is used to test whether the next word still fits
			// on the line.
			if ( -1 != i ) {
				t = text.indexOf( "~", i + 1 );
				iia = text.indexOf( ' ', i + 1 );

				if ( -1 == iia )
					iia = stringLength;

				if ( t != -1 && t < iia )
					iia = t;

				if ( ii != stringLength ) {
					int nextBreak = text.indexOf( '&', i + 1 );
					if ( nextBreak < iia )
						iia = nextBreak;
				}
			}

			if ( ii <= i ) {
				newLine = 1;
				i = ii;
				ii = text.indexOf( '&', ii + 1 );
				if ( -1 == ii )
					ii = stringLength;
			}

			// A line is closed when a forced '&' break was reached, or when extending it to the
			// following break point iia would exceed maxWidth. Otherwise the loop keeps growing
			// the current line from b.
			if ( 1 == newLine || maxWidth < font.substringWidth( text, b, iia - b ) ) {
				newLine = 0;
				// A single word wider than maxWidth is cut character by character until it fits
				// within maxWidth - 10. The extra i-- cancels the i++ below, so the next line
				// starts at the first character not emitted.
				if ( maxWidth < font.substringWidth( text, b, i - b ) ) {
					do {
						i--;
					} while ( maxWidth - 10 < font.substringWidth( text, b, i - b ) );
					result[c] = text.substring( b, i );
					i--;
				} else {
					result[c] = text.substring( b, i );

					// Only the first '~' in a line is removed. The break markers themselves never
					// appear in the output.
					int q = result[c].indexOf( '~' );
					if ( q != -1 ) {
						result[c] = result[c].substring( 0, q ) + result[c].substring( q + 1 );
					}
				}

				// When the array is full, it is doubled and the lines so far are copied across.
				if ( ++c >= maxSize ) {
					sResult = new String[maxSize];

					System.arraycopy( result, 0, sResult, 0, maxSize );
					maxSize *= 2;

					result = new String[maxSize];

					System.arraycopy( sResult, 0, result, 0, sResult.length );
					sResult = null;
				}

				// Skips the separator at i so it does not start the next line.
				i++;
				b = i;
			}
		} while ( i < stringLength );

		// Trims the result to exactly c lines.
		sResult = new String[c];

		System.arraycopy( result, 0, sResult, 0, c );

		return sResult;
	}

	protected void keyPressed(int keyCode) {
		switch (screenState) {
			case 1:
				repaint();
				break;

			case 2:
				// Open overlays take keys in a fixed priority: dialog, then quit confirm, then
				// confirm, then options.
				if (optionsOpen || inDialog || confirmOpen || quitConfirm) {
					if (inDialog) {
						handleDialogKey(keyCode);
						break;
					}
					if (quitConfirm) {
						handleQuitKey(keyCode);
						break;
					}
					if (confirmOpen) {
						handleConfirmKey(keyCode);
						break;
					}
					handleOptionsKey(keyCode);
					break;
				}

				// Negative codes are the FullCanvas device keys, and 49 to 56 are the digit keys
				// '1' to '8'. Here the right soft key (-7) opens the dialog directly and leaves
				// the menu open, with the cursor at 1.
				if (keyCode == -7 && !titleMenuOpen) {
					openQuitDialog();
					titleMenuOpen = true;
					menuCursor = 1;
					break;
				}
				if (!titleMenuOpen) {
					if (keyCode == -6)
						titleMenuOpen = true;
					break;
				}
				handlePauseKey(keyCode);
				break;

			case 3:
				if (frozen) {
					if (optionsOpen || inDialog || confirmOpen || quitConfirm) {
						if (inDialog) {
							handleDialogKey(keyCode);
							break;
						}
						if (quitConfirm) {
							handleQuitKey(keyCode);
							break;
						}
						if (confirmOpen) {
							handleConfirmKey(keyCode);
							break;
						}
						handleOptionsKey(keyCode);
						break;
					}

					if (bossHidden) {
						handlePauseKey(keyCode);
						break;
					}
					handleOptionKey(keyCode);
					break;
				}

				// During play a press only sets latches, and keyReleased clears them. -7 pauses
				// the game and stops the sound.
				eventCode = keyCode;
				switch (keyCode) {
					case -7:
						stopSound();
						frozen = true;
						if (bossHidden)
							menuCursor = 1;
						else {
							menuCursor = 0;
						}
						break;
					case -5:
					case 53:
						fireHeld = true;
						break;
					case -4:
					case 54:
						moveRight = true;
						break;
					case -3:
					case 52:
						moveLeft = true;
						break;
					case -2:
					case 56:
						moveDown = true;
						break;
					case -1:
					case 50:
						moveUp = true;
						break;
					case 49:
						key1Held = true;
						break;
					case 51:
						key3Held = true;
						break;
				}

				break;

			case 4:
				if (frozen) {
					if (optionsOpen || inDialog || confirmOpen || quitConfirm) {
						if (inDialog) {
							handleDialogKey(keyCode);
							break;
						}
						if (quitConfirm) {
							handleQuitKey(keyCode);
							break;
						}
						if (confirmOpen) {
							handleConfirmKey(keyCode);
							break;
						}
						handleOptionsKey(keyCode);
						break;
					}

					handleOptionKey(keyCode);
					break;
				}

				// The right soft key pauses the game only once bonusScore is nonzero. All keys
				// still set resultKeyPressed.
				if (keyCode == -7 && bonusScore != 0) {
					stopSound();
					frozen = true;
					menuCursor = 0;
				}
				eventCode = keyCode;
				resultKeyPressed = true;
				break;

			case 6:
				handleHelpKey(keyCode);
				break;

			case 7:
			case 8:
				// These screens return to the screen saved in menuIndex when they were opened.
				if (keyCode == -7 || keyCode == -5)
					screenState = menuIndex;
				break;
		}
	}

	private void updateCommands() {
		switch (screenState) {
			case 1:
				setCommands(null, null);
				break;

			case 2:
				if (titleMenuOpen) {
					if (!optionsOpen)
						setCommands("Select", "Back");
					else
						setCommands("Change", "Back");
				} else {
					setCommands("Menu", "Play");
				}
				break;

			case 3:
				if (frozen) {
					if (optionsOpen)
						setCommands("Change", "Back");
					else {
						if (inDialog || quitConfirm || confirmOpen)
							setCommands("Select", "Back");
						else
							setCommands("Select", bossHidden ? null : "Back");
					}
				} else {
					if (bossHidden)
						setCommands(null, "Menu");
					else
						setCommands(null, null);
				}
				break;

			case 4:
				if (frozen) {
					if (optionsOpen)
						setCommands("Change", "Back");
					else
						setCommands("Select", "Back");
				} else {
					if (stageProgress > 10) {
						if (allStagesCleared)
							setCommands("Epilogue", "Menu");
						else {
							setCommands("Next Stage", "Menu");
						}
					} else {
						setCommands("Skip", "Menu");
					}
				}
				break;

			case 6:
			case 7:
			case 8:
				setCommands(null, "Back");
				break;
		}
	}

	private void handleDialogKey(int keyCode) {
		switch (keyCode) {
			case -2:
			case 56:
			case -1:
			case 50:
				if (dialogChoice == 0)
					dialogChoice = 1;
				else {
					dialogChoice = 0;
				}
				break;

			case 53:
			case -6:
			case -5:
				// The chosen mode is stored and saved before the new game starts.
				options[2] = (byte) dialogChoice;
				saveProgress(0);
				screenState = 3;
				frozen = false;
				inDialog = false;
				newGameRequested = true;
				break;
			case -7:
				inDialog = false;
				break;
		}
	}

	private void handleHelpKey(int keyCode) {
		int itemsOnScreen = (VIEW_HEIGHT - 20) / (fntNormal.getHeight() + 1);
		switch (keyCode) {
			case -1:
			case 50:
				if (scrollIndex > 0) {
					scrollIndex--;
					repaint();
				}
				break;
			case -2:
			case 56:
				// Down scrolling stops when the last line is at the bottom. If all lines fit on
				// the screen, it never scrolls.
				if (scrollIndex < helpLines.length - itemsOnScreen) {
					scrollIndex++;
					repaint();
				}
				break;
			case -7:
			case -5:
				screenState = menuIndex;
				break;
		}
	}

	private void handlePauseKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case 50:
				// The pause menu cycles 1..7 and skips item 0.
				menuCursor--;
				if (menuCursor == 0)
					menuCursor = 7;
				break;
			case -2:
			case 56:
				menuCursor++;
				if (menuCursor == 8)
					menuCursor = 1;
				break;
			case 53:
			case -6:
			case -5:
				activateMenuItem();
				break;
			case -7:
				if (screenState == 2)
					titleMenuOpen = false;
				break;
		}
	}

	private void handleOptionKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case 50:
				menuCursor--;
				// This menu cycles 0..7, so item 0 can be reached here.
				if (menuCursor == -1)
					menuCursor = 7;
				break;
			case -2:
			case 56:
				menuCursor++;
				if (menuCursor == 8)
					menuCursor = 0;
				break;
			case 53:
			case -6:
			case -5:
				activateMenuItem();
				break;
			case -7:
				playSound(currentSound);
				frozen = false;
				break;
		}
	}

	private void activateMenuItem() {
		if (menuCursor == 0) {
			frozen = false;
			playSound(currentSound);
		} else if (menuCursor == 1) {
			openQuitDialog();
		} else if (menuCursor == 2) {
			modeIndex = 0;
			quitConfirm = true;
		} else if (menuCursor == 3) {
			scrollIndex = 0;
			// The current screen is saved so the help, info and options screens can return to it.
			menuIndex = screenState;
			screenState = 6;
		} else if (menuCursor == 4) {
			menuIndex = screenState;
			screenState = 8;
		} else if (menuCursor == 5) {
			optionsCursor = 0;
			optionsOpen = true;
		} else if (menuCursor == 6) {
			menuIndex = screenState;
			screenState = 7;
		} else if (menuCursor == 7) {
			// Item 7 exits the application from the title screen. Anywhere else it returns to the
			// title.
			if (screenState == 2) {
				stopSound();
				_app.destroyApp( false );
				_app.notifyDestroyed();
			} else {
				returnToTitle();
			}
		}
	}

	private void openQuitDialog() {
		dialogChoice = 0;
		inDialog = true;
	}

	private void handleQuitKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case 50:
			case -2:
			case 56:
				if (modeIndex == 0)
					modeIndex = 1;
				else
					modeIndex = 0;
				break;
			case -7:
				quitConfirm = false;
				break;
			case 53:
			case -6:
			case -5:
				// The mode is saved, then the confirm list opens at entry 0.
				options[2] = (byte) modeIndex;
				saveProgress(0);
				quitConfirm = false;
				confirmOpen = true;
				confirmCursor = 0;
				break;
		}
	}

	private void handleConfirmKey(int keyCode) {
		byte maxOption;
		// The list length depends on the saved mode, and the cursor wraps over 0..maxOption.
		if (options[2] == 0)
			maxOption = options[0];
		else
			maxOption = options[3];

		switch (keyCode) {
			case -1:
			case 50:
				confirmCursor--;
				if (confirmCursor == -1)
					confirmCursor = maxOption;
				break;
			case -2:
			case 56:
				confirmCursor++;
				if (confirmCursor == maxOption + 1)
					confirmCursor = 0;
				break;
			case -7:
				confirmOpen = false;
				break;
			case 53:
			case -6:
			case -5:
				// Entry 0 only closes the list, and entries above 0 start the chosen stage.
				if (confirmCursor > 0) {
					screenState = 3;
					stageSelectRequested = true;
					frozen = false;
				}
				confirmOpen = false;
				break;
		}
	}

	private void handleOptionsKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case 50:
			case -2:
			case 56:
				if (optionsCursor == 1)
					optionsCursor = 0;
				else
					optionsCursor = 1;
				break;
			case -7:
				optionsOpen = false;
				saveProgress(0);
				break;
			case 53:
			case -6:
			case -5:
				switch (optionsCursor) {
					case 0:
						optionsOpen = false;
						saveProgress(0);
						break;
					case 1:
						// Toggle sound on or off
						options[1] = (byte) (1 - options[1]);
						if (screenState == 2) {
							if (options[1] == 1)
								playSound(0);
							else
								stopSound();
						} else if (options[1] == 1) {
							currentSound = lastSoundIndex;
						} else {
							currentSound = -1;
						}
						break;
				}
				break;
		}
	}

	private void returnToTitle() {
		screenState = 2;
		loadNextRequested = true;
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
		switch (keyCode) {
			case -5:
			case 53:
				fireHeld = false;
				fireLatched = false;
				fireReleased = true;
				// Releasing fire also empties the power gauge.
				counter = 0;
				break;
			case -4:
			case 54:
				moveRight = false;
				break;
			case -3:
			case 52:
				moveLeft = false;
				break;
			case -2:
			case 56:
				moveDown = false;
				break;
			case -1:
			case 50:
				moveUp = false;
				break;
			case 49:
				key1Held = false;
				break;
			case 51:
				key3Held = false;
				break;
		}
		eventCode = 16;
	}

}
