/*
 * Draws the scrolling backdrop in one of two modes, chosen from WorldMap.mapStage and game.mode.
 * Road and town mode tiles layers and placed sprites against PlayerState.cameraX. Field mode
 * animates a sky, ground strips and wandering decorations off its own frame counter. The
 * constructor loads the sheets and coordinate lists for one mode, and each draw path reads arrays
 * that only the matching loader fills, so drawBackground must see the same mode the constructor
 * saw. Both sprite passes read triples of sprite number, world x and y, and resolve each number
 * through getSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BackgroundRenderer {

	Graphics graphics;
	GameCanvas game;
	/**
	 * Vertical offset added to every field-mode draw; loadScene starts it at -270 and drawSkyScene
	 * moves it in steps of 5, keeping it between -270 and 0.
	 */
	int scrollY;
	int skyIndex;
	/**
	 * birdX is the x of the single low bird drawn from backImg[6], with -1 meaning none is on
	 * screen; frameCount counts unpaused field frames and sets every scroll phase.
	 */
	int birdX, frameCount;
	/**
	 * Parallel arrays for three flying birds: birdStep counts frames since launch (0 means
	 * relaunch), birdSpeed is pixels per step and birdY is the row.
	 */
	int birdStep[], birdY[], birdSpeed[];
	/**
	 * Decoration slots for drawSkyScene: btk_image and sou_image hold an image index, where 0
	 * means the slot is free; dkk_y of 0 likewise marks a free dkk slot.
	 */
	int btk_image[], btk_drawX[], sou_image[], sou_y[], sou_drawX[], dkk_y[], dkk_x[];
	Image backImg[], backObj[], backDown[];

	final int sky_num = 3;
	/**
	 * backData holds scene images addressed by sprite numbers from 100, backSame the three common
	 * tiles addressed from 500; backSheet is only a temporary sheet.
	 */
	Image backData[], backSame[], backSheet[];
	int back_x;
	String back_data[];
	/**
	 * Flat triples of sprite number, world x and y, for sprites drawn behind and in front.
	 */
	int backObjData[], backFrontData[];

	/**
	 * Per-layer vertical trim in drawBackLayers, added both to a layer's y and to the running
	 * height. Layer 0 lands at 0+0-19+18 = -1, and layer 1 at 1+(h0-19)-16+18 = h0-16.
	 */
	final int back_y_cut[] = { -19,-16,-16,-2 };

	public BackgroundRenderer(GameCanvas gc) {
		System.out.println("==========BackGround============");
		game = gc;
		graphics = GameCanvas.graphics;
		// This test matches the one in drawBackground, so the arrays loaded here are the ones the
		// chosen draw path later reads.
		if (WorldMap.mapStage == 0 
				|| game.mode == 8 || game.mode == 9) {
			//ROAD
			loadSameSet();
			loadStage();
		} else {
			//平原
			//FIELD
			loadScene();
		}
	}

	public void loadScene() {
		skyIndex = 1;
		if (WorldMap.mapZone == 6)
			skyIndex = 3;
		else if (WorldMap.mapZone == 1 || WorldMap.mapZone == 3)
			skyIndex = 2;
		// -270 is the fully raised sky, the lower limit that drawSkyScene scrolls back to.
		scrollY = -270;
		birdStep = new int[3];
		birdY = new int[3];
		birdSpeed = new int[3];
		btk_image = new int[3];
		btk_drawX = new int[3];
		sou_image = new int[2];
		sou_y = new int[2];
		sou_drawX = new int[2];
		dkk_x = new int[2];
		dkk_y = new int[2];
		birdX = -1;

		// For example, zone 6 loads "back/3sky", and its ground strips come from "back/7stage".
		backImg = GameCanvas.loadImageSheet("back/" + skyIndex + "sky");
		Image backTrain[] = GameCanvas.loadImageSheet("back/" + (WorldMap.mapZone + 1) + "stage");
		backDown = new Image[3];
		backDown[0] = backTrain[0];
		backDown[1] = backTrain[1];
		backDown[2] = backTrain[2];
		// Only the first three stage images are kept, so dropping this reference lets the rest of
		// the sheet be reclaimed once nothing else holds it.
		backTrain = null;
		backObj = GameCanvas.loadImageSheet("back/objDragon");
	}

	/**
	 * Uses the same test as the constructor; the two must stay in step.
	 */
	public void drawBackground() {
		if (WorldMap.mapStage == 0
				|| game.mode == 8
				|| game.mode == 9) {
			//ROAD
			drawBackLayers();
		} else {
			//FIELD
			drawSkyScene();
		}
	}

	/**
	 * Bird x is screenWidth - birdStep*birdSpeed. With screenWidth 320 and speed 10, a bird
	 * reaches x 0 at step 32. Once it is a whole backImg[5] width past the left edge, its step
	 * returns to 0, and the next call rolls a new row and speed.
	 */
	public void drawBirds(int rand_y1, int rand_y2) {
		int temp = 0;

		// When verifyTimerB is true, no bird moves or is drawn this frame.
		if (GameCanvas.verifyTimerB())
			return;

		for (int i = 0; i < 3; i++) {
			if (birdStep[i] == 0) {
				birdY[i] = GameCanvas.randomRange(rand_y1, rand_y2);
				birdSpeed[i] = GameCanvas.randomRange(5, 30);
			}
			if (GameCanvas.screenWidth - birdStep[i] * birdSpeed[i]
					+ backImg[5].getWidth() < 0) {
				birdStep[i] = 0;
			} else {
				// 判断是否游戏处理在进行状态（非结束菜单）
				if (!game.paused) {
					// Paused frames still draw the birds, but freeze their steps.
					birdStep[i]++;
				}
			}
		}

		// 交换(排序用)
		for (int i = 0; i < 2; i++) {
			// Selection sort by row, carrying step and speed along so each bird stays whole; lower
			// rows are drawn later, on top. Because of <=, a tie picks the last equal index.
			int minIdx = i;
			// 获取最小值索引
			for (int j = i + 1; j < 3; j++)
				if (birdY[j] <= birdY[minIdx])
					minIdx = j;
			temp = birdY[minIdx];
			birdY[minIdx] = birdY[i];
			birdY[i] = temp;
			temp = birdStep[minIdx];
			birdStep[minIdx] = birdStep[i];
			birdStep[i] = temp;
			temp = birdSpeed[minIdx];
			birdSpeed[minIdx] = birdSpeed[i];
			birdSpeed[i] = temp;
		}
		for (int i = 0; i < 3; i++) {
			graphics.drawImage(backImg[5], GameCanvas.screenWidth - birdStep[i]
					* birdSpeed[i], birdY[i], Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Fills a full-width band whose top is j plus scrollY; j is absolute, not the running layer y.
	 * Nothing is drawn when verifyTimerA is true.
	 */
	public void fillBand(int color, int j, int band) {
		if (GameCanvas.verifyTimerA()) {
			return;
		}
		graphics.setColor(color);
		graphics.fillRect(0, j + scrollY, GameCanvas.screenWidth, band);
	}

	public void drawSkyScene() {
		// 根据行进进度上下移动天空
		if (PlayerState.cameraX * 100 / WorldMap.mapSlot >= 10
				&& PlayerState.cameraX * 100 / WorldMap.mapSlot < 20 && scrollY < 0) {
			// Progress is cameraX*100/mapSlot: mapSlot 2000 and cameraX 300 give 15, so the sky
			// drops 5 px per frame until scrollY is 0. From 85 on, it rises back; 270 is a
			// multiple of 5, so both limits are hit exactly.
			scrollY += 5;
		} else if (PlayerState.cameraX * 100 / WorldMap.mapSlot >= 85 && scrollY > -270) {
			scrollY -= 5;
		}
		int x, j, a, b, i, speed;
		j = a = b = 0;
		for (i = 0; i < 4; i++) {
			// Frame divisor per layer: layers 0 and 1 shift every third frame, layer 2 every
			// second frame and layer 3 every frame.
			if (i < 2)
				speed = 3;
			else if (i == 3)
				speed = 1;
			else
				speed = 2;
			// Tiles step by backImg[0]'s width with three spare tiles, and the shift
			// frameCount/speed%4*16 cycles 0, 16, 32, 48. For speed 3 and frameCount 7, it is 2*16
			// = 32.
			for (x = 0; x < GameCanvas.screenWidth / backImg[0].getWidth() + 3; x++) {
				graphics.drawImage(backImg[i], x * backImg[0].getWidth()
						- frameCount / speed % 4 * 16, j + scrollY,
						Graphics.TOP|Graphics.LEFT);
			}
			// Eight bands paint over layer 1 in a palette picked by the same zone groups as the
			// sky sheet: zone 6, zones 1 and 3, then the rest.
			if (i == 1) {
				if (WorldMap.mapZone == 6) {
					fillBand(0x836659, 35, 83);
					fillBand(0x836259, 40, 73);
					fillBand(0x835F59, 47, 59);
					fillBand(0x705F59, 52, 49);
					fillBand(0x705959, 56, 41);
					fillBand(0x615759, 62, 29);
					fillBand(0x615359, 64, 25);
					fillBand(0x836A59, 118, 2);
				} else if (WorldMap.mapZone == 1 || WorldMap.mapZone == 3) {
					fillBand(0xE2853A, 35, 83);
					fillBand(0xE2813A, 40, 73);
					fillBand(0xE27D3A, 47, 59);
					fillBand(0xDC7D3A, 52, 49);
					fillBand(0xDC793A, 56, 41);
					fillBand(0xD6773A, 62, 29);
					fillBand(0xD6733A, 64, 25);
					fillBand(0xE2893A, 118, 2);
				} else {
					fillBand(0x57BAFF, 35, 83);
					fillBand(0x57B2FF, 40, 73);
					fillBand(0x57AAFF, 47, 59);
					fillBand(0x3EAAFF, 52, 49);
					fillBand(0x3EA1FF, 56, 41);
					fillBand(0x2699FF, 62, 29);
					fillBand(0x2691FF, 64, 25);
					fillBand(0x57C2FF, 118, 2);
				}
			}
			// After the four layers, j is h0+h1+h2+h3+85-12, the base for the ground strips below.
			j += backImg[i].getHeight();
			if (i == 0)
				j += 85;
			if (i == 2)
				j -= 12;
		}
		// The ground strips sit at fixed offsets from j, and later loops paint over earlier ones
		// where they overlap. Here they are backDown[0] at j+177, backImg[0] at j+142 and
		// backImg[11] at j+101.
		for (x = 0; x < GameCanvas.screenWidth / backImg[0].getWidth() + 3; x++) {
			graphics.drawImage(backDown[0], x * backImg[0].getWidth()
					- frameCount / 3 % 4 * 16, j + 24
					+ 153 + scrollY, Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(backImg[0], x * backImg[0].getWidth()
					- frameCount / 3 % 4 * 16, j + 142 + scrollY, Graphics.TOP|Graphics.LEFT);
			graphics
					.drawImage(backImg[11], x * backImg[0].getWidth()
							- frameCount / 2 % 4 * 16, j + 101 + scrollY,
							Graphics.TOP|Graphics.LEFT);
		}
		for (x = 0; x < GameCanvas.screenWidth / backImg[0].getWidth() + 3; x++) {
			graphics.drawImage(backDown[1], x * backImg[0].getWidth()
					- frameCount / 2 % 4 * 16, j + 89
					+ 124 + scrollY, Graphics.TOP|Graphics.LEFT);
		}
		// backDown[2] is drawn twice, at j+247 and j+274, and shifts every frame.
		for (x = 0; x < GameCanvas.screenWidth / backImg[0].getWidth() + 3; x++) {
			graphics.drawImage(backDown[2], x * backImg[0].getWidth()
					- frameCount % 4 * 16, j
					+ 24 + 223 + scrollY, Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(backDown[2], x * backImg[0].getWidth()
					- frameCount % 4 * 16, j + 24 + 250
					+ scrollY, Graphics.TOP|Graphics.LEFT);
		}
		// Drawn last, so backImg[4] (at j+66 and j+31) and backImg[3] (at j-16) cover anything
		// drawn earlier here.
		for (x = 0; x < GameCanvas.screenWidth / backImg[0].getWidth() + 3; x++) {
			graphics.drawImage(backImg[4], x * backImg[0].getWidth()
					- frameCount % 4 * 16, j + 66
					+ scrollY, Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(backImg[4], x * backImg[0].getWidth()
					- frameCount % 4 * 16, j + 31 + scrollY, Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(backImg[3], x * backImg[0].getWidth()
					- frameCount % 4 * 16, j - 16
					+ scrollY, Graphics.TOP|Graphics.LEFT);
		}
		// Decorations spawn, move and draw only while the sky is fully lowered; while it scrolls,
		// their state is frozen.
		if (scrollY == 0) {
			for (i = 0; i < dkk_x.length; i++) {
				int rand = GameCanvas.randomBelow(100);
				if (dkk_y[i] == 0) {
					if (rand < 1) {
						// dkk_x keeps its old value, which is 0 at first and after each exit. With
						// the BOTTOM|RIGHT anchor, x 0 places the image fully off the left edge,
						// so it enters from there.
						dkk_y[i] = GameCanvas.randomRange(50, 100);
					}
				} else {
					graphics.drawImage(backObj[frameCount % 2], dkk_x[i],
							dkk_y[i], Graphics.BOTTOM|Graphics.RIGHT);
					// Moves right 4 px on odd frames and not at all on even ones, while the image
					// alternates between backObj[0] and backObj[1].
					dkk_x[i] += frameCount % 2 * 4;
					// The right anchor puts the left edge at x minus the width, so this is the
					// point where the image has fully left on the right and its slot is freed.
					if (dkk_x[i] >= GameCanvas.screenWidth
							+ backObj[0].getWidth()) {
						dkk_x[i] = 0;
						dkk_y[i] = 0;
					}
				}
			}
			// sou_image holds the image index: 9 at 1 percent, 10 at 4 percent, 0 when free.
			for (i = 0; i < sou_image.length; i++) {
				int rand = GameCanvas.randomBelow(100);
				if (sou_image[i] == 0) {
					if (rand < 1) {
						sou_image[i] = 9;
						// Starting at 320 minus the two-frame phase keeps the sprite aligned with
						// layers that shift every second frame.
						sou_drawX[i] = 320 - frameCount / 2 % 4 * 16;
						sou_y[i] = GameCanvas.randomRange(40, 115);
					} else if (rand < 5) {
						sou_image[i] = 10;
						sou_drawX[i] = 320 - frameCount / 2 % 4 * 16;
						sou_y[i] = GameCanvas.randomRange(40, 100);
					}
				} else {
					graphics.drawImage(backImg[sou_image[i]], sou_drawX[i], sou_y[i],
							Graphics.VCENTER | Graphics.LEFT);
					if (frameCount % 3 == 2) {
						// This runs only when frameCount%3 is 2, where (frameCount-1)%3 is 1, so
						// the step is 8 px every third frame; frameCount 5 gives 4%3 = 1.
						sou_drawX[i] -= (frameCount - 1) % 3 * 8;
					}
					// The slot frees once the sprite's right edge passes the left edge of the
					// screen.
					if (sou_drawX[i] <= -backImg[sou_image[i]].getWidth()) {
						sou_image[i] = 0;
						sou_drawX[i] = 0;
					}
				}
			}
			// btk_image holds image 7 (2 percent) or 8 (3 percent). btk_drawX is the x coordinate,
			// with y fixed at 145. It moves 16 px every third frame.
			for (i = 0; i < btk_image.length; i++) {
				if (btk_image[i] == 0) {
					int rand = GameCanvas.randomBelow(100);
					if (rand < 2) {
						btk_image[i] = 7;
						// The start uses the three-frame phase, matching the layers that shift
						// every third frame.
						btk_drawX[i] = 320 - frameCount / 3 % 4 * 16;
					} else if (rand < 5) {
						btk_image[i] = 8;
						btk_drawX[i] = 320 - frameCount / 3 % 4 * 16;
					}
				} else {
					graphics.drawImage(backImg[btk_image[i]], btk_drawX[i], 145, Graphics.BOTTOM | Graphics.LEFT);
					if (frameCount % 3 == 2) {
						btk_drawX[i] -= (frameCount - 1) % 3 * 16;
					}
					if (btk_drawX[i] <= -backImg[btk_image[i]].getWidth()) {
						btk_image[i] = 0;
						btk_drawX[i] = 0;
					}
				}
			}
			// While no low bird is present, each frame launches one when randomBelow(100) is under
			// 50.
			if (birdX == -1) {
				int rand = GameCanvas.randomBelow(100);
				if (rand < 50) {
					birdX = 320 - frameCount / 2 % 4 * 16;
				}
			} else {
				graphics.drawImage(backImg[6], 2 + birdX, 181, Graphics.BOTTOM|Graphics.LEFT);
				if (frameCount % 2 == 1) {
					// On odd frames frameCount%2*16 is 16, so the bird moves 16 px every other
					// frame.
					birdX -= frameCount % 2 * 16;
				}
				// The bird is kept until it is two image widths past the left edge.
				if (birdX <= -backImg[6].getWidth() * 2) {
					birdX = -1;
				}
			}
			drawBirds(15, 260);
		}
		// Freezing frameCount while paused holds every scroll phase still.
		if (!game.paused) {
			frameCount++;
		}
	}

	/**
	 * Days 399 and 401 in the special area draw two strips meeting at y 152. Otherwise four
	 * parallax layers scroll by cameraX divided by 3, 2, 1, 1. For example, level 300 with a
	 * 64 px tile gives layer 0 an offset of 100 % 64 = 36.
	 */
	public void drawBackLayers() {
		int x, j, i;
		int speed = 0;
		back_x = 0;
		if (game.castleMode && (game.currentMapId == 399 || game.currentMapId == 401)) {
			if (game.castleMode && game.currentMapId == 401) {
				for (x = 0; x < GameCanvas.screenWidth + backImg[0].getWidth(); x += backImg[0]
						.getWidth()) {
					// cameraX modulo the tile width makes the tiles move one-to-one with the
					// camera.
					back_x = PlayerState.cameraX % backImg[0].getWidth();
					graphics.drawImage(backImg[0], x - back_x, 152, Graphics.BOTTOM|Graphics.LEFT);
				}
				for (x = 0; x < GameCanvas.screenWidth + backImg[20].getWidth(); x += backImg[20]
						.getWidth()) {
					back_x = PlayerState.cameraX % backImg[20].getWidth();
					graphics.drawImage(backImg[20], x - back_x, 152, Graphics.TOP|Graphics.LEFT);
				}
			} else if (game.currentMapId == 399) {
				for (x = 0; x < GameCanvas.screenWidth + backData[0].getWidth(); x += backData[0]
						.getWidth()) {
					back_x = PlayerState.cameraX % backData[0].getWidth();
					// Day 399 takes its upper strip from backData[0] and its lower strip from
					// backImg[0].
					graphics.drawImage(backData[0], x - back_x, 152, Graphics.BOTTOM|Graphics.LEFT);
				}
				for (x = 0; x < GameCanvas.screenWidth + backImg[0].getWidth(); x += backImg[0]
						.getWidth()) {
					back_x = PlayerState.cameraX % backImg[0].getWidth();
					graphics.drawImage(backImg[0], x - back_x, 152, Graphics.TOP|Graphics.LEFT);
				}
			}
		} else {
			j = 0;
			for (i = 0; i < 4; i++) {
				if (speed < 3) {
					speed++;
				}
				back_x = PlayerState.cameraX / (4 - speed)
						% backImg[i].getWidth();
				for (x = 0; x < GameCanvas.screenWidth + backImg[i].getWidth(); x += backImg[i]
						.getWidth()) {
					// Each tile is drawn 10 px left of its grid position, at y = i + j +
					// back_y_cut[i] + 18.
					graphics.drawImage(backImg[i], x - back_x - 10, i + j
							+ back_y_cut[i] + 18, Graphics.TOP|Graphics.LEFT);
				}
				j += backImg[i].getHeight() + back_y_cut[i];
			}
		}
		// Sprites are drawn after every layer branch, so they appear over the layers.
		drawBackSprites();
	}

	/**
	 * Screen x is world x minus cameraX, and a sprite is drawn at x+14 only if its y is under
	 * centerY+120 and it lies within one sprite width of the screen.
	 */
	public void drawBackSprites() {
		int c, d, x;
		int cx = 0;
		for (cx = 0; cx < backObjData.length / 3; cx++) {
			x = backObjData[cx * 3 + 1] - PlayerState.cameraX;
			if (backObjData[cx * 3 + 2] < GameCanvas.centerY + 120) {
				if (x >= -getSprite(backObjData[cx * 3]).getWidth()
						&& x <= GameCanvas.screenWidth + getSprite(backObjData[cx * 3]).getWidth()) {
					graphics.drawImage(getSprite(backObjData[cx * 3]),
							x + 14, backObjData[cx * 3 + 2],
							Graphics.TOP|Graphics.LEFT);
				}
			}
			
			// Stages other than 1, 4 and 5 repeat the sprite pattern every 1500 px, using n =
			// (cameraX+screenWidth)/1500. With screenWidth 320 and cameraX 1400, n is 1, so a
			// sprite at world 100 also shows at 100-1400+1500+14 = 214. The copies skip the y
			// limit used above.
			if (GameCanvas.stage != 1 && GameCanvas.stage != 5 && GameCanvas.stage != 4) {
				int copyX;
				c = 0;
				d = 1500;
				if (PlayerState.cameraX >= d - GameCanvas.screenWidth) {
					// Past 3000 minus screenWidth, the previous period (n-1) is also drawn, so two
					// repeats can cover the screen at once.
					if (PlayerState.cameraX >= d * 2
							- GameCanvas.screenWidth) {
						copyX = x + d * ((PlayerState.cameraX + GameCanvas.screenWidth) / d - 1) + 14;
						if (copyX >= -getSprite(backObjData[cx * 3]).getWidth()
								&& copyX <= GameCanvas.screenWidth) {
							graphics
									.drawImage(
											getSprite(backObjData[cx * 3]),
											x
													+ d
													* ((PlayerState.cameraX + GameCanvas.screenWidth)
															/ d - 1) + 14,
											backObjData[cx * 3 + 2],
											Graphics.TOP|Graphics.LEFT);
						}
					}
					copyX = x + d * ((PlayerState.cameraX + GameCanvas.screenWidth) / d)
							+ 14;
					if (copyX > -getSprite(backObjData[cx * 3]).getWidth() && copyX <= GameCanvas.screenWidth) {
						graphics
								.drawImage(
										getSprite(backObjData[cx * 3]),
										x
												+ d
												* ((PlayerState.cameraX + GameCanvas.screenWidth) / d)
												+ 14,
										backObjData[cx * 3 + 2], Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Day 401 in the special area lines backImg[14] along the bottom over 960 world px, leaving
	 * tiles 7 and 8 out as a gap. With 64 px tiles that is 17 tiles, with the gap from x 448 to
	 * 576. Elsewhere, front triples draw with no y limit, and all stages except 1 repeat them.
	 */
	public void drawFrontSprites() {
		int c, d, x;
		int cx = 0;
		if (game.castleMode && game.currentMapId == 401) {
			for (int i = 0; i < 960 / backImg[14].getWidth() + 2; i++) {
				if (i != 7 && i != 8) {
					back_x = i * backImg[14].getWidth() - PlayerState.cameraX;
					if (back_x >= -backImg[14].getWidth() && back_x <= GameCanvas.screenWidth) {
						graphics.drawImage(backImg[14], back_x, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
		} else {
			for (cx = 0; cx < backFrontData.length / 3; cx++) {
				x = backFrontData[cx * 3 + 1] - PlayerState.cameraX;
				int sprd = backFrontData[cx * 3];
				if (x >= -getSprite(sprd).getWidth() && x <= GameCanvas.screenWidth + getSprite(sprd).getWidth()) {
					graphics.drawImage(getSprite(sprd), x + 14, backFrontData[cx * 3 + 2], Graphics.TOP|Graphics.LEFT);
				}
				if (GameCanvas.stage != 1) {
					int copyX;
					c = 0;
					d = 1500;
					if (PlayerState.cameraX >= d - GameCanvas.screenWidth) {
						if (PlayerState.cameraX >= d * 2
								- GameCanvas.screenWidth) {
							copyX = x + d * ((PlayerState.cameraX + GameCanvas.screenWidth) / d - 1) + 14;
							if (copyX >= -getSprite(backFrontData[cx * 3]).getWidth()
									&& copyX <= GameCanvas.screenWidth) {
								graphics.drawImage(
										getSprite(backFrontData[cx * 3]),
												x + d *
												((PlayerState.cameraX + GameCanvas.screenWidth) / d - 1) + 14,
										backFrontData[cx * 3 + 2],
										Graphics.TOP|Graphics.LEFT);
							}
						}
						copyX = x + d * ((PlayerState.cameraX + GameCanvas.screenWidth) / d)
								+ 14;
						if (copyX > -getSprite(backFrontData[cx * 3]).getWidth()
								&& copyX <= GameCanvas.screenWidth) {
							graphics.drawImage(getSprite(backFrontData[cx * 3]),
									x + d * ((PlayerState.cameraX + GameCanvas.screenWidth) / d)
									+ 14,
									backFrontData[cx * 3 + 2], Graphics.TOP|Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	public void loadStage() {
		// Days 399 and 401 in the special area load their own backImg, so the generic stage sheet
		// is skipped.
		if (!game.castleMode || game.currentMapId != 399 && game.currentMapId != 401) {
			// For example, zone 0 loads "back/1stage".
			backImg = GameCanvas.loadImageSheet("back/" + (WorldMap.mapZone + 1) + "stage");
		}
		// 更换背景图
		if (game.castleMode)
			switch (game.currentMapId) {
			// Day 399 does not call loadSameSet; in the constructor path, backSame is already
			// loaded before loadStage.
			case 399:
				//城中
				backData = GameCanvas.loadImageSheet("back/castleSame");
				backImg = GameCanvas.loadImageSheet("back/inner");
				backObjData = GameCanvas.readIntList("coord/innerBack", false);
				back_data = GameCanvas.readTsvResource("coord/innerCheck");
				break;
			case 401:
				//城埋
				backImg = GameCanvas.loadImageSheet("back/castle");
				backObjData = GameCanvas.readIntList("coord/castleBack", false);
				back_data = GameCanvas.readTsvResource("coord/castleCheck");
				loadSameSet();
				break;
			case 402:
				//农居
				backData = GameCanvas.loadImageSheet("back/home");
				backObjData = GameCanvas.readIntList("coord/homeBack", false);
				backFrontData = GameCanvas.readIntList("coord/homeFront", false);
				back_data = GameCanvas.readTsvResource("coord/homeCheck");
				loadSameSet();
				break;
			default:
				//镇中
				backSheet = GameCanvas.loadImageSheet("back/town"); 
				if (WorldMap.mapZone == 0 || WorldMap.mapZone == 1
						|| WorldMap.mapZone == 2) {
					// Only zones 0 to 2 fill slot 8, so sprite number 108 resolves only there.
					backData = new Image[9];
					backData[4] = backSheet[4];
					backData[7] = backSheet[9];
					backData[8] = backSheet[10];
				} else {
					backData = new Image[8];
					if (WorldMap.mapZone == 4) {
						backData[4] = backSheet[5];
						backData[7] = backSheet[11];
					} else {
						backData[4] = backSheet[6];
						backData[7] = backSheet[12];
					}
				}
				backData[0] = backSheet[0];
				backData[1] = backSheet[1];
				backData[2] = backSheet[2];
				backData[3] = backSheet[3];
				backData[5] = backSheet[7];
				backData[6] = backSheet[8];
				// loadSameSet overwrites backSheet and then clears it, so every copy from the town
				// sheet must come before this call.
				loadSameSet();
				backObjData = GameCanvas.readIntList("coord/" + (WorldMap.mapZone + 1)
						+ "stageBack", false);
				backFrontData = GameCanvas.readIntList("coord/" + (WorldMap.mapZone + 1)
						+ "stageFront", false);
				back_data = GameCanvas
						.readTsvResource("coord/" + (WorldMap.mapZone + 1) + "stageCheck");
				break;
			}
		else {
			//plains road
			backObjData = GameCanvas.readIntList("coord/" + (WorldMap.mapZone + 1) + "FstageBack", false);
			backFrontData = GameCanvas.readIntList("coord/" + (WorldMap.mapZone + 1) + "FstageFront", false);
		}
	}

	public void loadSameSet() {
		// 载入背景公共图块
		backSheet = GameCanvas.loadImageSheet("back/same");
		backSame = new Image[3];
		backSame[0] = backSheet[0];
		// Sprites 501 and 502 differ by zone: zones 0, 2 and 4 use sheet images 1 and 2, zone 5
		// uses 3 and 4, and the rest use 5 and 6.
		if (WorldMap.mapZone == 0 || WorldMap.mapZone == 2
				|| WorldMap.mapZone == 4) {
			backSame[1] = backSheet[1];
			backSame[2] = backSheet[2];
		} else if (WorldMap.mapZone == 5) {
			backSame[1] = backSheet[3];
			backSame[2] = backSheet[4];
		} else {
			backSame[1] = backSheet[5];
			backSame[2] = backSheet[6];
		}
		backSheet = null;
	}

	// 编号>=500取公共图，>=100取场景图，其余取背景图
	public Image getSprite(int num) {
		if (num >= 500)
			return backSame[num - 500];
		else if (num >= 100)
			return backData[num - 100];
		else
			return backImg[num];
	}

}
