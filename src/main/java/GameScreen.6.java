import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game on a fixed 96 x 65 canvas. The fields shotDelay, fuelLeft and
 * defense also serve as loop counters here, so drawing overwrites their values.
 */
public class GameScreen extends PlayCanvas implements Runnable {
	
	public Image titleImage = null;
	public Image arrowImage = null;
	public Image logoImage = null;
	public Image buttonImage = null;
	public Image backImage = null;
 
	private Image[] images = new Image[5];
	private Graphics[] graphicsBuffers = new Graphics[5];
	public final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * The bottom message bar starts here, one font line plus a pixel above the screen's 65 px
	 * bottom.
	 */
	public int listBottom = 65 - font.getHeight() - 1;
	
	public Image[] images3 = new Image[76];
	public Image[] images2 = new Image[4];

	private Midlet midlet = null;
	public int counter;
	public int[] highScores = new int[5];
	
	public static final String[] difficultyItems = {"Easy Mode", "Hard Mode"};
	public static final String[] stageItems = {"Menu", "Stage 1", "Stage 2", "Stage 3"};
	public static final String[] menuItems = {"Settings", "Sound On"};
	public static final String[] soundOffItems = {"Settings", "Sound Off"};
	
	private int pageIndex;
	private byte mode = 0;
	public byte[] levelData = null;
	private int animFrame = 0;
	public DirectGraphics directGraphics;


	private void drawScoreScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		
		graphics.setFont(font);
		graphics.setColor(0xff0000);
		graphics.drawString("Score", 48, 3, Graphics.HCENTER | Graphics.TOP);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		
		// Only the first three of the five stored scores are shown, 15 px apart.
		for (int rank = 0; rank < 3; ++rank) {
			
			graphics.drawString(new StringBuffer().append(String.valueOf(rank + 1)).append(".").toString(), 3, 15 + rank * 15, 0);
			graphics.drawString(new StringBuffer().append(highScores[rank]).append(" ").append("Points").toString(), 14, 15 + rank * 15, 0);
		}
	}

	
	private void drawAboutScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(font);
		graphics.setColor(0xff0000);
		graphics.drawString("About", 48, 0, Graphics.HCENTER | Graphics.TOP);
		
		if (images2[0] == null) {
			loadImage((short) 0, "about");
		}
		
		// Anchor 3 is HCENTER | VCENTER.
		graphics.drawImage(images2[0], 48, 31, 3);
	}
	
	
	private void drawMessageBar(Graphics graphics) {
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x091ae3);
		graphics.fillRect(0, listBottom, 96, 11);
		graphics.setColor(0x000000);
		graphics.setFont(font);
		
		if (titleText != null) {
			
			graphics.drawString(titleText, 2, 64, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if (message != null) {
			
			graphics.drawString(message, 94, 64, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void drawInstructions(Graphics graphics) {
		
		// Each page scrolls the text up by one font line plus a pixel.
		int lineOffset = pageIndex * (font.getHeight() + 1);
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(font);
		drawScrollbar(graphics, listBottom, 6);
		graphics.setColor(0xff0000);
		
		if (pageIndex == 0) {
			
			graphics.drawString("Instructions", 48, 2, Graphics.HCENTER | Graphics.TOP);
		}
		
		graphics.setColor(0xffffff);
		graphics.setFont(font);
		// The clip stops 2 px short of the 6 px scrollbar at x 90.
		graphics.setClip(0, 0, 88, listBottom);
		drawTextLines(graphics, 0, listBottom, font, labels, 2, 15 - lineOffset, Graphics.TOP | Graphics.LEFT);
		
	}
	
	/**
	 * Lines are spaced 10 px apart whatever the font. Only lines whose y lies in [top, bottom) are
	 * drawn. Returns the y just below the last line.
	 */
	public static int drawTextLines(Graphics graphics, int top, int bottom, Font font, String[] lines, int x, int y, int anchor) {
		
		int currentY = y;
		
		for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
			
			if ((top <= currentY) && (currentY < bottom)) {
				
				graphics.drawString(lines[lineIndex], x, currentY, anchor);
			}
			
			currentY += 10;
		}
		
		return currentY;
	}


	public void drawScrollbar(Graphics graphics, int height, int width) {
		
		// By precedence this is ((height * pageIndex / labels.length) << 3) / 9, the page share of
		// height scaled by 8/9. With height 54 and page 3 of 18: 54 * 3 / 18 = 9, 9 << 3 = 72, 72
		// / 9 = 8.
		int thumbTop = (height * pageIndex / labels.length << 3) / 9;
		graphics.setColor(0x000000);
		graphics.fillRect(96 - width, 0, width, height);
		graphics.setColor(0xc0c0c0);
		graphics.fillRect(97 - width, 1, width - 2, height);
		graphics.setColor(0x499090);
		graphics.fillRect(97 - width, thumbTop + 1, width - 2, 7);
	}


	private void drawOptionLabels(Graphics graphics) {
		
		if (blinking) {
			drawMenuList(graphics, difficultyItems, heroRow, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (inputLocked) {
			drawMenuList(graphics, difficultyItems, heroCol, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (focused) {
			// The row count is keyBuf[0] + 1 or keyBuf[3] + 1, and it must not exceed the four
			// stageItems.
			drawMenuList(graphics, stageItems, scale, 0, keyBuf[2] == 0 ? keyBuf[0] + 1 : keyBuf[3] + 1, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff, -1);
		}
		
		if (exploded) {
			// keyBuf[1] == 1 picks the "Sound On" label. The second row is always the one
			// highlighted.
			drawMenuList(graphics, keyBuf[1] == 1 ? menuItems : soundOffItems, 1, 0, 2, 0xceffff, 0x404040, 0x000000, 0xffffff, 0x000000, 0x8080ff,  -1);
		}
	}

	
	/**
	 * items needs at least firstIndex + visibleRows entries, since every visible row is drawn. A
	 * selected index below firstIndex is raised to it.
	 */
	public void drawMenuList(Graphics graphics, String[] items, int selected, int firstIndex, int visibleRows, int frameColor, int shadowColor, int fillColor, int innerColor, int textColor, int highlightColor, int drawSelected) {
		
		int itemsHeight = visibleRows * font.getHeight() + 7;
		
		if (selected < firstIndex) {
			selected = firstIndex;
		}
		
		// When the requested rows do not fit above listBottom, the list shrinks to three rows and
		// scrolls so the selected item is the last visible one. Selected 5 with firstIndex 0 gives
		// firstIndex 3, showing items 3 to 5.
		if (itemsHeight > listBottom) {
			
			visibleRows = 3;
			itemsHeight = 3 * font.getHeight() + 7;
			
			if (selected - firstIndex >= visibleRows) {
				firstIndex = selected - visibleRows + 1;
			}
		}
		
		drawPanel(graphics, listBottom, itemsHeight, frameColor, shadowColor, fillColor, innerColor);
		graphics.setColor(highlightColor);
		graphics.fillRect(3, listBottom - itemsHeight + 3 + font.getHeight() * (selected - firstIndex), 89, font.getHeight());
		graphics.setFont(font);
		graphics.setColor(textColor);
		int itemY = listBottom - itemsHeight + 3;
		
		for (int itemIndex = firstIndex; itemIndex < firstIndex + visibleRows; ++itemIndex) {
			
			graphics.drawString(items[itemIndex], 4, itemY, Graphics.TOP | Graphics.LEFT);
			itemY += font.getHeight();
		}
		
		if (drawSelected != -1) {
			
			graphics.setColor(frameColor);
			graphics.drawString(items[selected], 4, listBottom - itemsHeight + 3 + font.getHeight() * (selected - firstIndex), Graphics.TOP | Graphics.LEFT);
		}
		
		if (!focused) {
			
			if (selected == 3 || selected == 4 || selected == 5 || selected == 6 || (selected == 2 && score != 2)) {
				
				graphics.drawImage(arrowImage, 82, 44, 0);
			}
			
			if (selected == 4 || selected == 5 || selected == 6 || selected == 7 || (selected == 3 && score != 2)) {
				
				directGraphics.drawImage(arrowImage, 82, 26, 0, DirectGraphics.FLIP_VERTICAL);
			}
		}
	}
	
	
	/**
	 * Layers are painted outer to inner. The shadow is offset 2 px right and down from the fill,
	 * so it shows along those edges.
	 */
	public void drawPanel(Graphics graphics, int bottom, int height, int outerColor, int shadowColor, int fillColor, int innerColor) {
		
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(outerColor);
		graphics.fillRect(0, bottom - height, 96, height);
		graphics.setColor(shadowColor);
		graphics.fillRect(4, bottom - height + 4, 91, height - 5);
		graphics.setColor(fillColor);
		graphics.fillRect(2, bottom - height + 2, 91, height - 5);
		graphics.setColor(innerColor);
		graphics.fillRect(3, bottom - height + 3, 89, height - 7);
	}
	

	private void drawEndMessage(Graphics graphics) {
		
		graphics.setColor(0xffffff);
		graphics.setClip(1, 1, 96, 54);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString("To be Continued", 1, 22, 0);
		graphics.drawString("in Episode2...", 1, 42, 0);
	}
	
	
	private void clearScreen(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
	}
	
	
	private void clearScreenWhite(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
		graphics.setColor(0xffffff);
	}

	
	private void drawResultScreen(Graphics graphics, int step) {
		
		if (step > 11) {
			step = 11;
		}
		
		if (step >= 1) {
			
			graphics.setFont(font);
			
			switch (step) {
				
			case 1:
				break;
			// The cases fall through: each step adds one item and redraws every lower one. Step 11
			// shows the whole table, step 1 only the header. Steps above 11 are clamped to 11, and
			// steps below 1 draw nothing.
			case 11:
				drawNumber(graphics, 90, 45, hero.scoreValue);
			case 10:
				drawText(graphics, 1, 43, "Total:", 0xff2200);
			case 9:
				drawNumber(graphics, 90, 35, startY);
			case 8:
				drawText(graphics, 1, 33, "Point:", 0xfffc00);
			case 7:
				drawNumber(graphics, 90, 25, startX);
			case 5:
			case 6:
				drawText(graphics, 1, 23, "HP point:", 0xfffc00);
			case 4:
				drawNumber(graphics, 90, 15, levelSeed);
			case 3:
				drawNumber(graphics, 54, 15, timeLeft);
				
				if (images2[3] == null) {
					loadImage((short) 3, "%");
				}
				graphics.drawImage(images2[3], 60, 16, 0);
			case 2:
				drawText(graphics, 1, 13, "Kill rate:", 0xfffc00);
				break;
			default:
				return;
			}
			
			graphics.setFont(font);
			
			// Wave 1 is labelled "STAGE 3" and any other wave as wave - 1, so wave 2 shows "STAGE
			// 1" and wave 3 shows "STAGE 2".
			if (wave == 1) {
				
				drawText(graphics, 6, 1, new StringBuffer().append("STAGE ").append(wave + 2).toString(), 0x0000fe);
			} else {
				
				drawText(graphics, 6, 1, new StringBuffer().append("STAGE ").append(wave - 1).toString(), 0x0000fe);
			}
			
			drawText(graphics, 55, 1, "RESULT", 0x0000fe);
		}
	}
	
	
	private void drawText(Graphics graphics, int x, int y, String text, int color) {
		
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}
	
	
	/**
	 * Draws value right-aligned, with its last digit at x and each further digit 5 px to the left,
	 * for at most 7 digits. Digit d comes from sprite column (d - 1) * 5 and zero from column 45.
	 * For 205 it draws 5 at x, 0 at x - 5 and 2 at x - 10. A value of 0 draws a single 0, and no
	 * leading zeros are drawn.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value) {
		
		int remaining = value;
		
		for (shotDelay = 0; shotDelay < 7; ++shotDelay) {
			
			if (remaining == 0) {
				
				if (shotDelay == 0) {
					drawClipped(graphics, x - 5 * shotDelay, y, images3[40], 45, 0, 5, 7);
				}
				
				return;
			}
			
			if (remaining % 10 != 0) {
				drawClipped(graphics, x - 5 * shotDelay, y, images3[40], remaining % 10 * 5 - 5, 0, 5, 7);
			} else {
				drawClipped(graphics, x - 5 * shotDelay, y, images3[40], 45, 0, 5, 7);
			}
			
			remaining /= 10;
		}
	}
	
	
	
	
	
	private void drawLoadingScreen(Graphics graphics) {
		
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(titleImage, 48, 27, Graphics.HCENTER | Graphics.TOP);
		// directGraphics is only set here, and the flipped arrow and both rotate helpers draw
		// through it. This screen therefore has to be painted before them.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		
		if (chainCount == 0) {
			
			graphics.setColor(0xff0000);
			graphics.fillRect(19, 56, unitIndex, 3);
			graphics.setColor(0x000000);
			graphics.setFont(font);
			graphics.drawString("Loading...", 18, 45, 0);
			// The outline spans x 18 to 78 and y 55 to 59. The bar starts one pixel inside it, so
			// unitIndex is the bar width in pixels and fits up to 59.
			graphics.drawRect(18, 55, 59 + 1, 3 + 1);
		}
	}
	

	
	private void drawTitleScreen(Graphics graphics) {
		
		if (images2[2] == null) {
			loadImage((short) 2, "title");
		}
		
		if (images2[1] == null) {
			loadImage((short) 1, "copyright");
		}
		
		graphics.drawImage(images2[2], 48, 27, 3);
		graphics.drawImage(images2[1], 48, listBottom - 2, 3);
	}
	

	
	/**
	 * Renders one 99 x 20 strip of 9 x 5 tiles, 11 columns by 4 rows, into buffer ((step - 1) / 3)
	 * % 5. step % 3 picks the sheet: 1 uses part1 with 12 tiles per sheet row, 2 uses part2 with
	 * 8, and 0 uses part3 with 18.
	 */
	private void loadLevelTiles(int step) {
		
		levelData = readLevelData();
		
		try {			
			System.gc();
			
			if (step % 3 == 1) {
				
				mode = (byte) ((step - 1) / 3 % 5);
				
				try {
					logoImage = Image.createImage("/part1.png");
				} catch  (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						// For step 1, row 3: (15 + 426) / 5 + 12 = 100, so bytes 1100 to 1110 are
						// read. Each later group of three steps moves 4 map rows up.
						byte data4 = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 12) + col];
						drawClipped(graphicsBuffers[mode], col * 9, row * 5, logoImage, data4 % 12 * 9, data4 / 12 * 5, 9, 5);	
					}
				}
				// The sheet is dropped after drawing, and the map and collector follow at the end,
				// so only one sheet is held at a time.
				logoImage = null;
			} else if (step % 3 == 2) {
				
				mode = (byte) ((step - 1) / 3 % 5);
				
				try {
					buttonImage = Image.createImage("/part2.png");
				} catch (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						byte data3 = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 19) + col];
						drawClipped(graphicsBuffers[mode], col * 9, row * 5, buttonImage, data3 % 8 * 9, data3 / 8 * 5, 9, 5);	
					}
				}
				buttonImage = null;
			} else if (step % 3 == 0) {
				
				mode = (byte) ((step - 1) / 3 % 5);
				
				try {
					backImage = Image.createImage("/part3.png");
				} catch  (Exception e) {
					}
				
				for (byte row = 3; row >= 0; row--) {
					for (byte col = 0; col < 11; col++) {
						
						byte data2 = levelData[11 * ((row * 5 + (426 - 20 * ((step - 1) / 3))) / 5 + 21) + col];
						drawClipped(graphicsBuffers[mode], col * 9, row * 5, backImage, data2 % 18 * 9, data2 / 18 * 5, 9, 5);
					}	
				}
				backImage = null;
			}
		} catch (Exception e) {
			}
		
		System.gc();
		levelData = null;
		alive = false;
	}

	
	private byte[] readLevelData() {
		
		// These are the byte counts of Level1 to Level3.dat, indexed by wave - 1, so wave must be
		// 1 to 3. The name has no leading slash, so it resolves relative to this class's package.
		short[] sizes = {1112, 1200, 1210};
		byte[] data = new byte[sizes[wave - 1]];
		InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("Level").append(wave).append(".dat").toString());
		
		try {
			stream.read(data, 0, sizes[wave - 1]);
			stream.close();
		} catch (Exception e) {
			}
		return data;
	}
	
	
	
	private void drawBackground(Graphics graphics) {
		
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 96, 65);
		graphics.fillRect(0, 0, 96, 65);
		
		if (!hero.active) {
			bossFight = false;
		}
		
		// The background is skipped on 8 of every 16 phase values, which makes it flash during a
		// boss fight.
		if (bossFight && (phase % 16 == 0 || phase % 16 == 1 || phase % 16 == 4 || phase % 16 == 5 || phase % 16 == 6 || phase % 16 == 7 || phase % 16 == 10 || phase % 16 == 11)) {
			
			// background left out on these frames of the boss-fight flash
		} else {
			
			shotDelay = 4;
			
			while (shotDelay >= 0) {
				
				// Five 20 px strips are stacked. Adding 5 keeps the index non-negative and puts
				// strip mode in the top slot. With mode 2, strip 2 sits at offset 0, strip 1 at 20
				// and strip 4 at 60.
				graphics.drawImage(images[shotDelay], 0, 20 * ((mode + 5 - shotDelay) % 5) + ammo - 40 + 5, 0);
				shotDelay--;
			}
		}
	}

	
	private void drawPlayerEffects(Graphics graphics) {
		
		++stage;
		
		// stage cycles 0 to 11: sprite 0 shows for 4 frames, sprite 1 for 2, sprite 2 for 5, then
		// sprite 1 once.
		if (stage >= 12) {
			stage = 0;
		}
		
		if (stage < 4 && canMove()) {
			graphics.drawImage(images3[0], hero.posX - 8, hero.posY - 8, 0);
		} else if (stage < 6 && canMove()) {
			graphics.drawImage(images3[1], hero.posX - 8, hero.posY - 8, 0);
		} else if (stage < 11 && canMove()) {
			graphics.drawImage(images3[2], hero.posX - 8, hero.posY - 8, 0);
		} else if (stage <= 12 && canMove()) {
			graphics.drawImage(images3[1], hero.posX - 8, hero.posY - 8, 0);
		}
		
		if (wandering) {
			
			if (frameCounter > 22) {
				
				wandering = false;
				frameCounter = -1;
			}
			
			++frameCounter;
		}
		
		if (flipped && hero.frozen) {
			
			// hp counts 0 to 14 while frozen, giving three sprites of 5 frames each (hp / 5 = 0,
			// 1, 2).
			if (hero.hp < 3 * 5) {
				
				graphics.drawImage(images3[21 + hero.hp / 5], hero.posX - 9, hero.posY - 9, 0);
			} else {
				
				hero.frozen = false;
				flipped = false;
			}
			
			++hero.hp;
		} else if (hero.frozen) {
			
			if (hero.hp < 3 * 5) {
				
				graphics.drawImage(images3[24 + hero.hp / 5], hero.posX - 9, hero.posY - 9, 0);
			} else {
				flipped = false;
			}
			
			++hero.hp;
		}
		
		if (hero.dead) {
			
			++hero.timer;
			
			// After 35 frames dead, the hero goes inactive.
			if (hero.timer >= 5 * 7) {
				
				hero.active = false;
				airborne = true;
			}
		}
		
		if (shielded) {
			
			// The shield blinks near the end: it is drawn below 82, at 85 to 87, at 91 to 93 and
			// from 97 on, and it ends at 100.
			if (spawnCount < 82) {
				
				graphics.drawImage(images3[20], hero.posX - 10, hero.posY - 10, 0);
			} else if (spawnCount >= 85) {
				
				if (spawnCount < 88) {
					
					graphics.drawImage(images3[20], hero.posX - 10, hero.posY - 10, 0);
				} else if (spawnCount >= 91) {
					
					if (spawnCount < 94) {
						
						graphics.drawImage(images3[20], hero.posX - 10, hero.posY - 10, 0);
					} else if (spawnCount >= 97) {
						
						graphics.drawImage(images3[20], hero.posX - 10, hero.posY - 10, 0);
					}
				}
			}
			
			if (spawnCount >= 100) {
				shielded = false;
			}
			
			++spawnCount;
		}
		
		if (hero.isHidden) {
			
			// sizeTier 0 to 5 selects sprites 44 to 46, two frames each.
			graphics.drawImage(images3[44 + hero.sizeTier / 2], hero.posX + hero.layer - 3, hero.posY + hero.delay - 5, 0);
			++hero.sizeTier;
			
			if (hero.sizeTier > 5) {
				
				hero.isHidden = false;
				hero.sizeTier = 0;
			}
		}
	}
	
	
	private void drawSmokeEffect(Graphics graphics) {
		
		// These loops only clamp: a damage above 12 becomes 12, 10 or 11, keeping its remainder
		// mod 3. Damage 20 gives 11, so puffs are drawn at 11, 8, 5 and 2.
		for (defense = damage; defense > 4 * 3 && defense % 3 == 0; defense = 12) {}
		
		for (; defense > 4 * 3 && defense % 3 == 1; defense = 10) {;}
		
		for (; defense > 4 * 3 && defense % 3 == 2; defense = 11) {;}
		
		while (defense >= 0) {
			
			graphics.drawImage(images3[flashFrame(defense)], hero.posX - defense / 2 - 7 - 2, hero.posY - 15 - (defense << 1), 0);
			graphics.drawImage(images3[flashFrame(defense)], hero.posX + defense / 2 - 7 + 2, hero.posY - 15 - (defense << 1), 0);
			defense -= 3;
		}
		
		// The effect stops once damage passes 50, and damage resets to 0.
		++damage;
		
		if (damage > 10 * 5) {
			started = false;
			damage = 0;
		}
	}
	
	
	/**
	 * Index 0 to 2 gives frame 12, 3 to 7 gives 13, and 8 or more gives 14.
	 */
	private int flashFrame(int index) {
		
		if (index <= 2) {
			return 12;
		} else if (index <= 7) {
			return 13;
		} else {
			return 14;
		}
	}

	
	private int smokeFrame(int smokeIndex) {
		
		if (smokeIndex <= 3) {
			return 54;
		} else if (smokeIndex <= 8) {
			return 55;
		} else if (smokeIndex <= 13) {
			return 56;
		} else {
			return 57;
		}
	}

	
	private void drawBullets(Graphics graphics) {
		
		for (shotDelay = 0; shotDelay < 16; ++shotDelay) {
			
			if (enemies[shotDelay].active) {
				
				// kind % 3 picks one of three sizes, drawn offset by 2, 4 or 7 px. A negative kind
				// gives a negative remainder and draws nothing.
				switch (enemies[shotDelay].kind % 3) {
				
				case 0:
					drawFlippedFrame(3, enemies[shotDelay].level, enemies[shotDelay].posX - 2, enemies[shotDelay].posY - 2);
					break;	
				case 1:
					drawFlippedFrame(6, enemies[shotDelay].level, enemies[shotDelay].posX - 4, enemies[shotDelay].posY - 4);
					break;
				case 2:
					drawFlippedFrame(9, enemies[shotDelay].level, enemies[shotDelay].posX - 7, enemies[shotDelay].posY - 7);
					break;
				default:
					break;
				}
			}
		}
	}

	
	private void drawBeam(Graphics graphics) {
		
		// The beam length is heroType * 3 px. The loop takes 4 units, or 12 px, per sprite.
		fuelLeft = heroType;
		drawClipped(graphics, hero.posX-7, hero.posY-fuelLeft * 3-7, images3[15], 0, 0, 14, fuelLeft * 3);
		
		if (fuelLeft > 4) {
			
			fuelLeft -= 4;
			
			while (fuelLeft > 4) {
				
				graphics.drawImage(images3[15], hero.posX - 7, hero.posY - fuelLeft * 3-7, 0);
				fuelLeft -= 4;
			}
			
			drawClipped(graphics, hero.posX - 7, hero.posY - fuelLeft * 3-7, images3[15], 0, 0, 14, fuelLeft * 3);
		}
	}

	
	private void drawGroundRow(Graphics graphics) {
		
		fuelLeft = 0;
		
		while (fuelLeft < 6) {
			
			graphics.drawImage(images3[15], offsetX - 7, offsetY - fuelLeft * 12 - 12 - heroType * 3, 0);
			++fuelLeft;
		}
	}
	
	
	private void drawRingEffect(Graphics graphics) {
		
		// The ring runs for 36 calls and then clears the boss-fight flag. animFrame alternates
		// between two sprites on each call.
		if (phase >= 18 * 2) {
			bossFight = false;
		} else {
			
			if (animFrame == 0) {
				animFrame = 1;
			} else {
				animFrame = 0;
			}
			
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY - 10 - 36);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY - 10 - 36 - 36);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY + 10);
			drawRotatedRight(16 + animFrame, hero.posX - 3, hero.posY + 10 + 36);
			
			graphics.drawImage(images3[16 + animFrame], hero.posX - 10 - 36, hero.posY - 3, 0);
			graphics.drawImage(images3[16 + animFrame], hero.posX - 10 - 36 - 36, hero.posY - 3, 0);
			graphics.drawImage(images3[16 + animFrame], hero.posX - 10 - 36 - 36 - 36, hero.posY - 3, 0);
			graphics.drawImage(images3[16 + animFrame], hero.posX + 10, hero.posY - 3, 0);
			graphics.drawImage(images3[16 + animFrame], hero.posX + 10 + 36, hero.posY - 3, 0);
			graphics.drawImage(images3[16 + animFrame], hero.posX + 10 + 36 + 36, hero.posY - 3, 0);
			
			graphics.drawImage(images3[18 + animFrame], hero.posX - 8 - 28, hero.posY - 8 - 24, 0);
			graphics.drawImage(images3[18 + animFrame], hero.posX - 8 - 28 - 28 + 2, hero.posY - 8 - 24 - 24 + 2, 0);
			graphics.drawImage(images3[18 + animFrame], hero.posX - 8 - 28 - 28 - 28 + 2, hero.posY - 8 - 24 - 24 - 24 + 2, 0);
			drawRotatedRight(18 + animFrame, hero.posX + 8, hero.posY - 8 - 28);
			drawRotatedRight(18 + animFrame, hero.posX + 8 + 24 - 2, hero.posY - 8 - 28 - 28 + 2);
			drawRotatedLeft(18 + animFrame, hero.posX - 8 - 24, hero.posY + 8);
			drawRotatedLeft(18 + animFrame, hero.posX - 8 - 24 - 24 + 2, hero.posY + 8 + 28 - 2);
			graphics.drawImage(images3[18 + animFrame], hero.posX + 8, hero.posY + 8, 0);
			graphics.drawImage(images3[18 + animFrame], hero.posX + 8 + 28 - 2, hero.posY + 8 + 24 - 2, 0);
			
			++phase;
		}
	}
	
	
	private void drawRotatedRight(int frame, int x, int y) {
		
		directGraphics.drawImage(images3[frame], x, y, 0, DirectGraphics.ROTATE_90);
	}

	
	private void drawRotatedLeft(int frame, int x, int y) {
		
		directGraphics.drawImage(images3[frame], x, y, 0, DirectGraphics.ROTATE_270);
	}
}
