/*
 * Runs the title screen: a background, a scrolling strip, twinkling stars and a three-row menu
 * carousel that rotates through ten labels. load must run before update or paint, because it loads
 * the images they draw and arms the star timers. update starts the music and advances the scroll,
 * and paint draws everything. handleKey rotates the carousel or, on select, sets
 * GameCanvas.nextState. Entry 0 is offered only when app.nameEntered is set, and entry 8 is
 * skipped whenever app.wapEnabled is false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {
	static GameCanvas app;
	/**
	 * Label indices into GameText.titleMenuLabels for the row above, the highlighted row and the
	 * row below; options[1] moves in step with currOption.
	 */
	public int[] options;
	public Image spr, bgrnd;
	/**
	 * Highlighted menu entry, 0 to 9; it is the entry that select acts on.
	 */
	public static int currOption;
	public int counter;
	public static int noOptions;
	/**
	 * Per-star timers: starCounter counts frames, and a star is drawn only once its counter
	 * reaches its starDelay.
	 */
	public int[] starDelay, starCounter;


	public TitleScreen(GameCanvas theApp) {
		app = theApp;
		scroll = 0;

		options = new int[3];
		// Without a saved name, entry 0 is left out of the rotation, so the carousel starts with 1
		// highlighted, 9 above it and 2 below.
		if (app.nameEntered) {
			options[0] = 9;
			options[1] = 0;
			options[2] = 1;
			currOption = 0;
		} else {
			options[0] = 9;
			options[1] = 1;
			options[2] = 2;
			currOption = 1;
		}

		// STAR_POSITIONS holds x,y pairs, one per star.
		starDelay = new int[GameData.STAR_POSITIONS.length / 2];
		starCounter = new int[GameData.STAR_POSITIONS.length / 2];


	}

	public void reset() {

	}

	public void load() {
		// Frees the app's other images first, then loads the title images only when they aren't
		// already held, so a later return to the title reuses them.
		app.releaseImages();

		// Title screen images
		if (bgrnd == null) {
			bgrnd = app.loader.loadImage("baseMap0");
			spr = app.loader.loadImage("baseMap1");
		}

		// reset stars
		for (int c = 0; c < starDelay.length; c++) {
			starDelay[c] = RandomUtil.next(50);
			// Delays are clamped to at least 10 frames, and each counter starts at a random phase,
			// so the stars start out of step.
			if (starDelay[c] < 10) {
				starDelay[c] = 10;
			}
			starCounter[c] = RandomUtil.next(30);
		}

		// Leaving a game for the title destroys the current stage's scene and clears it before the
		// flag is reset.
		if (GameCanvas.gameActive) {
			if (GameCanvas.scene != null) {
				GameCanvas.scene.destroyStage(GameCanvas.stageOrder[GameCanvas.stage]);
				GameCanvas.scene = null;
			}
			GameCanvas.gameActive = false;
		}


	}


	public int update() {
		// Starts track 0 once; soundState 1 marks it as playing, so later frames don't restart it.
		if (app.soundOn && app.soundState != 1) {
			app.sound.select(0);
			app.sound.setVolume(app.savedVolume);
			app.sound.play(-1);
			app.soundState = 1;
		}

		advanceScroll();
		// update never requests a state change itself; handleKey does that through
		// GameCanvas.nextState.
		return -1;
	}

	public int scroll = 0;


	public void advanceScroll() {
		scroll++;
		// Wraps after one full strip width, so the copies in drawBackground repeat without a jump.
		if (scroll == spr.getWidth()) {
			scroll = 0;
		}
	}


	public void drawBackground(Graphics g) {
		g.drawImage(bgrnd, 0, 0, 0);
		for (int x = 0; x < 3; x++) {
			// Three copies side by side, shifted left by scroll and aligned to the bottom of the
			// 240-pixel screen.
			g.drawImage(spr, spr.getWidth() * x - scroll, 240 - spr.getHeight(), 0);
		}
	}

	public void paint(Graphics g) {

		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);

		drawBackground(g);
		drawStars(g);
		// Example: with a panel 100 pixels high, (240-100)>>1 = 70, so the panel is drawn at y 71,
		// the highlighted label at 70, and the dim neighbours at 45 and 97, all in 9x17 glyph
		// cells.
		g.drawImage(app.panelImage, 0, ((240 - app.panelImage.getHeight()) >> 1) + 1, 0);
		app.glyphFont.drawString(g, GameText.titleMenuLabels[options[0]], 320 >> 1, ((240 - app.panelImage.getHeight()) >> 1) - 25, Graphics.HCENTER | Graphics.TOP, app.dimFontImage2, 9, 17);
		app.glyphFont.drawString(g, GameText.titleMenuLabels[options[1]], 320 >> 1, (240 - app.panelImage.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP, app.fontImage2, 9, 17);
		app.glyphFont.drawString(g, GameText.titleMenuLabels[options[2]], 320 >> 1, ((240 - app.panelImage.getHeight()) >> 1) + 27, Graphics.HCENTER | Graphics.TOP, app.dimFontImage2, 9, 17);

		// Each 16x16 clip shows one cell of cornerImage: drawn at x 136 it shows image pixels 16
		// to 31 above the menu, and drawn at 152 it shows pixels 0 to 15 below it.
		g.setClip(152, ((240 - app.panelImage.getHeight()) >> 1) - 45, 16, 16);
		g.drawImage(app.cornerImage, 136, ((240 - app.panelImage.getHeight()) >> 1) - 45, 0);

		g.setClip(152, ((240 - app.panelImage.getHeight()) >> 1) + 50, 16, 16);
		g.drawImage(app.cornerImage, 152, ((240 - app.panelImage.getHeight()) >> 1) + 50, 0);

		RandomUtil.drawLabel(g, app.cornerImage, GameText.buttonLabels[0], 1);

	}


	public void drawStars(Graphics g) {
		for (int c = 0; c < GameData.STAR_POSITIONS.length / 2; c++) {
			// A star stays hidden until its counter reaches starDelay, then shows grey and then
			// white; when the counter hits delay+2, the star gets a fresh delay of at least 10 and
			// its counter restarts at 0.
			if (starCounter[c] >= starDelay[c]) {
				if (starCounter[c] == starDelay[c] + 2) {
					starDelay[c] = RandomUtil.next(50);
					if (starDelay[c] < 10) {
						starDelay[c] = 10;
					}
					starCounter[c] = 0;
				}

				g.setClip(0, 0, 320, 240);
				if (starCounter[c] == starDelay[c]) {
					g.setColor(0x848383);
				} else if (starCounter[c] == starDelay[c] + 1) {
					g.setColor(0xffffff);
				} else if (starCounter[c] == starDelay[c] + 2) {
					g.setColor(0x848383);
				}
				g.fillRect(GameData.STAR_POSITIONS[c * 2], GameData.STAR_POSITIONS[c * 2 + 1], 2, 2);
				starCounter[c]++;
			} else {
				starCounter[c]++;
			}

		}
	}

	public void handleKey(int code) {
		switch (code) {
			case 2:
			case 50: // up, or the '2' key
				// Up moves the highlight back one entry and wraps from the lowest entry (0, or 1
				// without a saved name) round to 9.
				if (app.nameEntered) {
					if (currOption > 0) {
						currOption--;
						// Option 8 is skipped when wapEnabled is false, in both directions.
						if (!app.wapEnabled && currOption == 8) {
							currOption--;
						}
					} else {
						currOption = 9;
					}
				} else {
					if (currOption > 1) {
						currOption--;
						if (!app.wapEnabled && currOption == 8) {
							currOption--;
						}
					} else {
						currOption = 9;
					}
				}
				// Each visible label rotates by the same rule as currOption; example: with
				// nameEntered set and wapEnabled false, labels {9,0,1} become {7,9,0}.
				for (int x = 0; x < options.length; x++) {
					if (app.nameEntered) {
						if (options[x] > 0) {
							options[x]--;
							if (!app.wapEnabled && options[x] == 8) {
								options[x]--;
							}
						} else {
							options[x] = 9;
						}
					} else {
						if (options[x] > 1) {
							options[x]--;
							if (!app.wapEnabled && options[x] == 8) {
								options[x]--;
							}
						} else {
							options[x] = 9;
						}
					}

				}
				break;
			case 8:
			case 56: // down, or the '8' key
				// Down wraps from 9 to 0, or to 1 when no name is entered; with wapEnabled false,
				// 7 steps straight to 9.
				if (app.nameEntered) {
					if (currOption < 9) {
						currOption++;
						if (!app.wapEnabled && currOption == 8) {
							currOption++;
						}
					} else {
						currOption = 0;
					}
				} else {
					if (currOption < 9) {
						currOption++;
						if (!app.wapEnabled && currOption == 8) {
							currOption++;
						}
					} else {
						currOption = 1;
					}
				}
				for (int x = 0; x < options.length; x++) {
					if (app.nameEntered) {
						if (options[x] < 9) {
							options[x]++;
							if (!app.wapEnabled && options[x] == 8) {
								options[x]++;
							}
						} else {
							options[x] = 0;
						}
					} else {
						if (options[x] < 9) {
							options[x]++;
							if (!app.wapEnabled && options[x] == 8) {
								options[x]++;
							}
						} else {
							options[x] = 1;
						}
					}
				}
				break;
			case 10: // select
				switch (currOption) {
					case 0:
						// Record 2 is parsed field by field in this fixed order, so the read
						// sequence defines its layout; a missing record skips loading, and a read
						// exception is printed and ignored, which keeps the fields already read
						// and leaves the rest unchanged.
						byte[] data = app.store.readRecord(2);
						if (data != null) {
							DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
							try {
								app.nameEntered = in.readBoolean();
								app.playerName = in.readUTF();
								app.unlockedStages = in.readInt();
								GameCanvas.stage = in.readInt();
								app.stageIndex = in.readInt();
								GameCanvas.phase = in.readInt();
								for (int c = 0; c < app.ratings.length; c++) {
									app.ratings[c] = in.readInt();
								}
								app.unlocked = in.readBoolean();
								app.mode = in.readByte();
								app.difficulty = in.readInt();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
						// Set even when no record was found or parsing failed.
						GameCanvas.nextState = -15;
						break;
					case 1:
						if (!app.nameEntered) {
							GameCanvas.nextState = -28;
						} else {
							GameCanvas.nextState = -24;
						}
						break;
					case 2:
						// Entries 2, 3, 5, 6 and 9 open the menu at bar level 0 with the overlay
						// hidden before the state changes; entry 2 also clears showRanking.
						app.menuOpen = true;
						app.menuBarLevel = 0;
						app.showOverlayFlag = false;
						app.showRanking = false;
						GameCanvas.nextState = -18;
						break;
					case 3:
						app.menuOpen = true;
						app.menuBarLevel = 0;
						app.showOverlayFlag = false;
						GameCanvas.nextState = -10;

						break;
					case 4:
						GameCanvas.nextState = -21;
						break;

					case 5:
						app.menuOpen = true;
						app.menuBarLevel = 0;
						app.showOverlayFlag = false;
						GameCanvas.nextState = -11;
						break;
					case 6:
						app.menuOpen = true;
						app.menuBarLevel = 0;
						app.showOverlayFlag = false;
						GameCanvas.nextState = -8;
						break;
					case 7:
						GameCanvas.nextState = -27;
						break;
					case 8:
						GameCanvas.nextState = -26;
						break;
					case 9:
						app.menuOpen = true;
						app.menuBarLevel = 0;
						app.showOverlayFlag = false;
						GameCanvas.nextState = -7;
						break;


				}
				break;
		}
	}

	public void onKeyReleased(int keyCode) {
	}
}
