import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static int frameDelay = 60;

	private static boolean paused;

	public static Graphics graphics;

	private static GameScene scene;

	private static Image loadingImage = null;

	private static Image mainImage = null;

	private static Image spriteImage = null;

	private static int spriteData[] = null;

	private static Image buttonImage = null;

	private static int buttonData[] = null;

	private static Image selImage = null;

	private static int selData[] = null;

	public static Sprite animation = null;

	private static Image menuImage = null;

	private static int menuData[] = null;

	private static Image soundPromptImage = null;

	private static int soundPromptData[] = null;

	private static Image progressImage = null;

	private static Sprite progressAnimation = null;

	private static Image packageImage = null;

	private static Sprite packageAnimation = null;

	private static Sprite itemAnimation = null;

	private static Image numberImages[] = null;

	private static int numberData[][] = null;

	public static Image frameImage = null;

	public static int frameData[] = null;

	private static Image recordImage = null;

	private static int recordData[] = null;

	public static Image selectImage = null;

	public static Sprite selectAnimation = null;

	private static Image overlayImage = null;

	private static SpriteData animationData = null;

	public static int state = 0;

	static final Font font;

	private static Font smallFont;

	static final int LINE_H;

	private static int selection;

	private static int menuIndex;

	private static int subSelection;

	private static int optionIndex;

	private static int optionCount;

	private static int volume;

	private static boolean soundOn;

	private static boolean vibrateOn;

	private static int playerCount;

	private static Player players[];

	public static int layoutData[];

	public static Image logoImage;

	static Image titleImage;

	private static int loadStep;

	private static int promptLine;

	private static boolean savedMenuFlag;

	private static boolean menuSelected;

	private static int progressX;

	private static int progressY;

	private static int promptX;

	private static int promptY;

	private static int itemSlots[];

	private static byte skillSlots[];

	private static int statValues[];

	private static int slotLevels[];

	private static int slotTargets[];

	private static int slotTimers[];

	private static char currentChar;

	private static int textLength;

	private static int drawX;

	private static int drawY;

	private static int glyphIndex;

	private static int charPos;

	private static int charEnd;

	private static String creditLines[];

	private static Image creditsImage;

	private static int creditsScroll;

	private static Image exitImage;

	private static String moreGamesUrl;

	private static boolean confirmReturnToMenu;

	private static boolean showMoreGames;

	private static String introLines[];

	private static Image introImage;

	private static int introScroll;

	public static long frameStartTime;

	static int frameCounter;

	private static String tipLines[];

	private static String tips[];

	private static int tipIndex;

	public static boolean inputLocked;

	private int lastKeyCode = 0;

	private static int keyState;

	public static int previousKeyState;

	private static int pressedKeys;

	private static long lastKeyTime;

	private static long keyTimes[];

	private static int keyHistory[];

	private static int keyCount;

	private static int keyHistoryStart;

	private static int lastKey;

	private static byte scriptData[];

	private static String scriptLines[][];

	public static int pendingState;

	private static boolean updateSuspended;

	private static RecordStore recordStore;

	private static byte settingsRecord[];

	private static byte skillData[];

	private static String skillNames[];

	private static String skillDescriptions[];

	private static byte skillRecordSize;

	private static byte armData[];

	private static String armNames[];

	private static String armDescriptions[];

	private static byte armRecordSize;

	private static int dataLength;

	private static String descriptionText;

	// Draws a number string glyph by glyph; direction 1 draws left to right, -1 right to left.
	static void drawNumber(String text, int x, int y, int direction, int fontIndex) {
		textLength = text.length();
		drawX = x;
		drawY = y;
		if (direction == 1) {
			charPos = 0;
			charEnd = textLength;
		} else if (direction == -1) {
			charPos = textLength - 1;
			charEnd = -1;
		}
		while (charPos != charEnd) {
			// glyph 10 is the sign, 11 the percent sign, 12 the slash, digits are 0-9
			if ((currentChar = text.charAt(charPos)) != '+' && currentChar != '-') {
				if (currentChar == '%') {
					glyphIndex = 11;
				} else if (currentChar == '/') {
					glyphIndex = 12;
				} else {
					glyphIndex = currentChar - 48;
				}
			} else {
				glyphIndex = 10;
			}
			if (direction == -1) {
				// Right to left, step back by the glyph width before drawing so the glyph ends
				// where the previous one began.
				drawX += direction * numberData[fontIndex][(glyphIndex << 2) + 2];
			}
			// The clip limits drawing to one glyph cell. Shifting the whole strip image by the
			// source offset places that cell at drawX, drawY.
			graphics.setClip(drawX, drawY, numberData[fontIndex][(glyphIndex << 2) + 2], numberData[fontIndex][(glyphIndex << 2) + 3]);
			graphics.drawImage(numberImages[fontIndex], drawX - numberData[fontIndex][glyphIndex << 2], drawY - numberData[fontIndex][(glyphIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
			if (direction == 1) {
				drawX += direction * numberData[fontIndex][(glyphIndex << 2) + 2];
			}
			charPos += direction;
		}
	}

	/**
	 * -1 marks an empty slot. skillSlots is cleared for a fixed 40 entries, so it must hold at
	 * least 40.
	 */
	private static void resetSlots() {
		for (int idx = 0; idx < itemSlots.length; idx++) {
			itemSlots[idx] = -1;
		}

		for (int idx = 0; idx < 40; idx++) {
			skillSlots[idx] = -1;
		}

		for (int idx = 0; idx < slotLevels.length; idx++) {
			slotLevels[idx] = 10;
			slotTargets[idx] = -1;
			slotTimers[idx] = 0;
		}
	}

	public final void paint(Graphics g) {
		graphics = g;
		// Edge detection: a bit is set in pressedKeys only on the first frame its key is held.
		// With previousKeyState 0x1000 and keyState 0x1001, pressedKeys is 0x0001. This must run
		// before previousKeyState is overwritten.
		pressedKeys = ~previousKeyState & keyState;
		previousKeyState = keyState;

		updateFrame();

		switch (state) {
			case 0: {
				// loadStep advances once per painted frame, which spreads the loading over frames
				// so the loading image stays on screen. Step 0 loads settings and sounds, 5 loads
				// data tables, 8 loads selection graphics, 20 swaps the loading image, and 50
				// loads the menu assets and leaves for state 2.
				if (loadStep == 0) {
					scene = new GameScene();
					prepareGame(false, 0);
					openRecordStore("mfwulinsnd");

					try {
						if (recordStore != null) {
							if (recordStore.getNumRecords() > 0) {
								// The settings record is byte 0 for sound, byte 1 for vibration
								// and byte 2 for volume. With no store open, the fields keep their
								// current values.
								recordStore.getRecord(1, settingsRecord, 0);
								soundOn = settingsRecord[0] == 1;
								vibrateOn = settingsRecord[1] == 1;
								volume = settingsRecord[2];
							} else {
								soundOn = true;
								vibrateOn = false;
								volume = 5;
							}
						}
					} catch (Exception e) {
						System.out.println("Save/Load sound setting failed..");
					}

					closeRecordStore();

					try {
						// The sound.bin layout is 4 skipped bytes, a short clip count, and a table
						// of 4 bytes per clip that is skipped. Each clip then follows as an int
						// length and its bytes. Any exception stops the loop and leaves the later
						// players null.
						DataInputStream dis = new DataInputStream("/sound.bin".getClass().getResourceAsStream("/sound.bin"));
						dis.skip(4L);
						short count = dis.readShort();
						playerCount = count;
						players = new Player[count];
						dis.skip(count << 2);
						for (int idx = 0; idx < count; idx++) {
							byte[] b = new byte[dis.readInt()];
							dis.read(b);
							InputStream bais = new ByteArrayInputStream(b);
							String mime = "audio/midi";
							// Clips 0 and 1 are MIDI and the rest are WAV, so the file order must
							// match.
							if (idx >= 2) {
								mime = "audio/x-wav";
							}
							players[idx] = Manager.createPlayer(bais, mime);
							players[idx].realize();
							bais.close();
						}
						dis.close();
					} catch (Exception ignored) {
					}

					scriptData = null;
					scriptLines = null;
					pendingState = 5;
					loadingImage = loadPackedImage("/data.gdi", 0);
				} else if (loadStep == 5) {
					try {
						DataInputStream dis = new DataInputStream("/wulin.arm".getClass().getResourceAsStream("/wulin.arm"));
						dataLength = dis.readShort();
						// Each record takes recordSize * 2 bytes, so 10 records of size 6 need 120
						// bytes. The name and description arrays are sized here, which is why this
						// block must run before the arm.b parse.
						armData = new byte[dataLength * (armRecordSize << 1)];
						armNames = new String[dataLength];
						armDescriptions = new String[dataLength];
						dis.read(armData, 0, armData.length);
						dis.close();
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm data is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/arm.b".getClass().getResourceAsStream("/arm.b"));
						// available() is taken as the whole resource length. When it is 0,
						// descriptionText keeps whatever it held before.
						dataLength = dis.available();
						if (dataLength > 0) {
							byte[] buf = new byte[dataLength];
							dis.read(buf, 0, buf.length);
							dis.close();
							descriptionText = new String(buf, 0, buf.length, "UTF-8");
							System.gc();
						} else {
							dis.close();
						}
						parseDescriptions(descriptionText, armNames, armDescriptions);
						descriptionText = null;
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm des is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/wulin.ski".getClass().getResourceAsStream("/wulin.ski"));
						dataLength = dis.readShort();
						skillData = new byte[dataLength * (skillRecordSize << 1)];
						skillNames = new String[dataLength];
						skillDescriptions = new String[dataLength];
						dis.read(skillData, 0, skillData.length);
						dis.close();
						System.gc();
					} catch (Exception e) {
						System.out.println("Load skill data is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/skill.b".getClass().getResourceAsStream("/skill.b"));
						dataLength = dis.available();
						if (dataLength > 0) {
							byte[] buf = new byte[dataLength];
							dis.read(buf, 0, buf.length);
							dis.close();
							descriptionText = new String(buf, 0, buf.length, "UTF-8");
							System.gc();
						} else {
							dis.close();
						}
						parseDescriptions(descriptionText, skillNames, skillDescriptions);
						descriptionText = null;
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm des is error...");
					}

					// Slots are reset only after the tables are loaded.
					resetSlots();
				} else if (loadStep == 8) {
					selImage = loadImage("/sel.png");
					selData = loadFrameData("/sel.bin", 0);
					selectImage = loadImage("/select.png");
					selectAnimation = new Sprite(loadSpriteData("/select.bin", 0));
				}

				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				// Subtraction binds tighter than the shift, so this is (240 - width) / 2. A width
				// of 100 gives x = 70.
				graphics.drawImage(loadingImage, 240 - loadingImage.getWidth() >> 1, 320 - loadingImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

				if (loadStep == 20) {
					// The old image is dropped and collected before the next one loads, so both
					// never sit in memory together.
					loadingImage = null;
					System.gc();
					loadingImage = loadPackedImage("/data.gdi", 1);
				} else if (loadStep == 50) {
					loadingImage = null;
					System.gc();
					mainImage = loadImage("/main.png");
					buttonImage = loadImage("/button.png");
					buttonData = loadFrameData("/button.bin", 0);
					menuImage = loadImage("/menu.png");
					menuData = loadFrameData("/menu.bin", 0);
					spriteImage = loadImage("/jingling.png");
					spriteData = loadFrameData("/jingling.bin", 0);
					packageImage = loadImage("/package.png");
					packageAnimation = new Sprite(loadSpriteData("/package.bin", 0));
					recordImage = loadImage("/record.png");
					recordData = loadFrameData("/record.bin", 0);
					numberImages = new Image[3];
					for (int idx2 = 0; idx2 < numberImages.length; idx2++) {
						numberImages[idx2] = loadImage("/number" + idx2 + ".png");
					}
					numberData = new int[3][];
					for (int idx2 = 0; idx2 < numberData.length; idx2++) {
						numberData[idx2] = loadFrameData("/number.bin", idx2);
					}

					// Both branches go to the main menu.
					try {
						if (recordStore != null && recordStore.getNumRecords() > 0) {
							menuIndex = 0;
							menuSelected = false;
							setScene(2);
						} else {
							menuIndex = 0;
							menuSelected = false;
							setScene(2);
						}
					} catch (Exception e) {
					}
				}
				loadStep++;
				break;
			}

			case 1: {
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				promptLine = 0;
				promptX = 240 - ((int[]) null)[(promptLine << 2) + 2] >> 1;
				promptY = 160;
				drawFramePart(null, promptX, promptY, null, promptLine, 0);
				promptY += ((int[]) null)[(promptLine << 2) + 3] + 2;
				promptLine = 1;
				promptX = 240 - ((int[]) null)[(promptLine << 2) + 2] >> 1;
				drawFramePart(null, promptX, promptY, null, promptLine, 0);
				drawSoftKeys(1, 3, 0, 0, 240, 320);

				// 12288 is 0x1000 | 0x2000, so either soft key answers the prompt.
				if (isKeyPressed(12288)) {
					if (isKeyPressed(0x1000)) {
						soundOn = true;
						vibrateOn = false;
					} else {
						soundOn = false;
						vibrateOn = false;
					}
					soundPromptImage = null;
					soundPromptData = null;
					System.gc();
					menuIndex = 0;
					menuSelected = false;
					setScene(2);
				}
				break;
			}

			case 2:
			case 3: {
				drawMainMenu();
				break;
			}

			case 6: {
				drawHelp();
				break;
			}

			case 7: {
				drawAbout();
				break;
			}

			case 8: {
				drawSelectScreen();
				break;
			}

			case 10: {
				drawPackageMenu();
				break;
			}

			case 11: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(exitImage, 0, 0, 0);
				// -1 sets white, since only the low 24 bits are used.
				graphics.setColor(-1);
				graphics.drawString("\u4f60\u786e\u8ba4\u8981\u8bbf\u95ee\u6e38\u620f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\uff1f", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("\u786e\u8ba4", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("\u8fd4\u56de", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

				if (isKeyPressed(0x1000)) {
					try {
						// The browser request comes before the app closes, and a failure of either
						// is only printed.
						WuLin.s_inst.platformRequest(moreGamesUrl);
						WuLin.s_inst.destroyApp(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (isKeyPressed(0x2000)) {
					exitImage = null;
					setScene(2);
				}
				break;
			}

			case 33: {
				drawShop();
				break;
			}

			case 38: {
				drawPauseMenu();
				break;
			}

			case 40: {
				GameScene.updateCamera();
				if (!GameScene.frozen && !updateSuspended) {
					GameScene.updateActors();
				}
				// state is checked again because the actor update can switch scenes within this
				// frame.
				if (state == 40) {
					GameScene.updateEffects(false);
				}
				GameScene.drawBackground();
				GameScene.drawActors();
				// Layer 1 is drawn over the actors only when the scene has more than two layers.
				if (GameScene.layers.length > 2) {
					GameScene.drawLayer(1);
				}
				GameScene.drawForeground();
				GameScene.drawInterface();
				drawBattleHud();
				break;
			}

			case 41: {
				drawLoadingTips();
				scene.loadStage();
				break;
			}

			case 42: {
				drawLoadingTips();
				scene.loadResources();
				break;
			}

			case 43: {
				drawLoadingTips();
				drawStageScreen();
				break;
			}

			case 44: {
				drawStageResult();
				break;
			}

			case 47: {
				drawTransition(2);
				break;
			}

			case 48: {
				drawTransition(1);
				break;
			}

			case 49: {
				drawIntro();
				break;
			}

			case 88: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				if (exitImage != null) {
					graphics.drawImage(exitImage, 0, 0, 0);
				}
				graphics.setColor(-1);

				// State 88 serves three dialogs: the exit prompt, the follow-up prompt, and
				// return-to-main-menu confirmation. The soft keys mean different things in each.
				if (!confirmReturnToMenu) {
					if (!showMoreGames) {
						graphics.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u5426", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("\u662f", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
					} else {
						graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u786e\u5b9a", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("\u9000\u51fa", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
					}
				} else {
					graphics.drawString("\u4f60\u786e\u8ba4\u8981\u8fd4\u56de", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
					graphics.drawString("\u4e3b\u83dc\u5355\uff1f", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
					graphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
				}

				if (!confirmReturnToMenu) {
					if (!showMoreGames) {
						if (isKeyPressed(0x2000)) {
							showMoreGames = true;
						} else if (isKeyPressed(0x1000)) {
							exitImage = null;
							setScene(2);
						}
					} else {
						if (isKeyPressed(0x1000)) {
							try {
								WuLin.s_inst.platformRequest(moreGamesUrl);
								WuLin.s_inst.destroyApp(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (isKeyPressed(0x2000)) {
							WuLin.s_inst.destroyApp(true);
						}
					}
				} else {
					if (isKeyPressed(0x1000)) {
						returnToMainMenu();
					} else if (isKeyPressed(0x2000)) {
						// Resuming the game frees the package screen assets, rebuilds the pause
						// menu and restores the menu flag saved on entry. keyPressed repeats these
						// steps when unpausing from state 10.
						packageImage = null;
						packageAnimation = null;
						itemAnimation = null;
						spriteImage = null;
						spriteData = null;
						System.gc();
						loadPauseMenu();
						GameData.menuFlag = savedMenuFlag;
						setScene(38);
					}
				}
				break;
			}

			case 99: {
				drawCredits();
				break;
			}

			default:
				break;
		}

		frameCounter++;
		// The pause screen is drawn last so it covers whatever the current state drew.
		if (paused) {
			g.setColor(0x000000);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			g.setColor(-1);
			g.drawString("\u6e38\u620f\u6682\u505c", 120, 138, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawCredits() {
		creditsScroll++;
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		if (creditsImage != null) {
			graphics.drawImage(creditsImage, 0, 0, 0);
		}
		graphics.setColor(255, 255, 0);
		// Credits show only in the band from y = 220 to 320. Line i sits at 320 + 30i - scroll and
		// rises one pixel per frame, and after 250 frames the menu returns.
		graphics.setClip(0, 220, 240, 100);
		for (int idx = 0; idx < creditLines.length; idx++) {
			graphics.drawString(creditLines[idx], 25, 320 + idx * 30 - creditsScroll, 0);
		}

		if (creditsScroll > 250) {
			returnToMainMenu();
		}
	}

	private static void drawIntro() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		int top = 0;

		if (introImage != null) {
			top = introImage.getHeight();
			graphics.drawImage(introImage, 240 - introImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, introImage.getHeight() + 10, 240, 320 - introImage.getHeight() - 10);
		}

		// The intro ends once scrolled by (lines - 3) * (LINE_H + 5), so the last three lines stay
		// visible. With 10 lines and LINE_H 20 that takes 175 frames.
		if (++introScroll > (introLines.length - 3) * (LINE_H + 5)) {
			introImage = null;
			introLines = null;
			introScroll = 0;
			pendingState = 3;
		}

		if (introLines != null) {
			graphics.setColor(-1);
			for (int idx = 0; idx < introLines.length; idx++) {
				graphics.drawString(introLines[idx], 15, top + 55 + idx * (LINE_H + 5) - introScroll, 0);
			}
		}

		graphics.setColor(0x000000);
		// The strip is painted after the text so scrolled lines never run under the skip label.
		graphics.fillRect(0, 320 - LINE_H, 240, LINE_H);
		graphics.setColor(-1);
		graphics.drawString("\u8df3\u8fc7", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setClip(0, 0, 240, 320);

		if (isKeyPressed(0x2000)) {
			// Skipping sets the scroll to the limit, and the next frame's increment passes it and
			// ends the intro.
			introScroll = (introLines.length - 3) * (LINE_H + 5);
		}
	}

	/**
	 * frameCounter restarts with each scene, and the progress bar and other frame-based timing
	 * depend on that.
	 */
	public static void setScene(int newState) {
		frameCounter = 0;
		state = newState;
	}

	public final void run() {
		// The loop runs until state 5. While paused it only yields, so frameCounter does not
		// advance.
		while (state != 5) {
			if (paused) {
				Thread.yield();
				continue;
			}
			frameStartTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// A collection runs every 32 frames.
			if ((frameCounter & 0x1f) == 0) {
				System.gc();
			}
			// Busy-wait until frameDelay ms have passed since the frame began. At 60 ms that caps
			// the rate near 16 frames per second.
			while (frameStartTime + frameDelay > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		WuLin.s_inst.destroyApp(true);
	}

	private static void drawLoadingTips() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x442A49);
		graphics.fillRect(0, 0, 240, 320);
		progressAnimation.setAction(0, false);
		progressX = 18;
		progressY = 270;
		// The marker moves from x 18 to 199 over the first 23 frames of a scene. At frame 10 it is
		// at 18 + 181 * 10 / 23 = 96.
		progressAnimation.draw(progressImage, progressX + 181 * (frameCounter > 23 ? 23 : frameCounter) / 23, progressY);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		// Tips wrap to 210 px and each line is centred.
		tipLines = wrapText(tips[tipIndex], 210);

		for (int line = 0; line < tipLines.length; line++) {
			graphics.drawString(tipLines[line], 240 - graphics.getFont().stringWidth(tipLines[line]) >> 1, 190 + line * LINE_H, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int keyCode) {
		// While paused, any key only unpauses and is not recorded as input.
		if (paused) {
			paused = false;

			if (state == 10) {
				packageImage = null;
				packageAnimation = null;
				itemAnimation = null;
				spriteImage = null;
				spriteData = null;
				System.gc();
				loadPauseMenu();
				GameData.menuFlag = savedMenuFlag;
				setScene(38);
			}
			return;
		}

		this.lastKeyCode = keyCode;

		// When locked, the key code is still stored, but no key bit or history entry is made.
		if (inputLocked) {
			return;
		}

		// Keys with no mapping go into the history as 999.
		lastKey = 999;

		// Each logical key is one bit. Negative codes, small positive codes and digit codes share
		// the same bits, and 0x1000 and 0x2000 are the soft keys tested by menus.
		switch (keyCode) {
			case -7: // right soft key
			case 22: {
				keyState |= 0x2000;
				lastKey = 0x2000;
				break;
			}
			case -6: // left soft key
			case 21: {
				keyState |= 0x1000;
				lastKey = 0x1000;
				break;
			}
			case -5:
			case 20:
			case 53: {
				keyState |= 0x100;
				lastKey = 0x100;
				break;
			}
			case -4:
			case 5:
			case 54: {
				keyState |= 0x2;
				lastKey = 0x2;
				break;
			}
			case -3:
			case 2:
			case 52: {
				keyState |= 0x1;
				lastKey = 0x1;
				break;
			}
			case -2:
			case 6:
			case 56: {
				keyState |= 0x8;
				lastKey = 0x8;
				break;
			}
			case -1:
			case 1:
			case 50: {
				keyState |= 0x4;
				lastKey = 0x4;
				break;
			}
			case 35: {
				keyState |= 0x40;
				lastKey = 0x40;
				break;
			}
			case 42: {
				keyState |= 0x20;
				lastKey = 0x20;
				break;
			}
			case 48: {
				keyState |= 0x10;
				lastKey = 0x10;
				break;
			}
			case 49: {
				keyState |= 0x80;
				lastKey = 0x80;
				break;
			}
			case 51: {
				keyState |= 0x800;
				lastKey = 0x800;
				break;
			}
			case 55: {
				keyState |= 0x200;
				lastKey = 0x200;
				break;
			}
			case 57: {
				keyState |= 0x400;
				lastKey = 0x400;
				break;
			}
			default:
				break;
		}

		// remember the last three key presses and their times
		keyTimes[keyCount % 3] = System.currentTimeMillis();
		keyHistory[keyCount % 3] = lastKey;
		if (++keyCount - keyHistoryStart >= 3) {
			keyHistoryStart++;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Releases are handled even when paused or locked, so bits set earlier always clear.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
			case -7:
			case 22: {
				keyState &= ~0x2000;
				break;
			}
			case -6:
			case 21: {
				keyState &= ~0x1000;
				break;
			}
			case -5:
			case 20:
			case 53: {
				keyState &= ~0x100;
				break;
			}
			case -4:
			case 5:
			case 54: {
				keyState &= ~0x2;
				break;
			}
			case -3:
			case 2:
			case 52: {
				keyState &= ~0x1;
				break;
			}
			case -2:
			case 6:
			case 56: {
				keyState &= ~0x8;
				break;
			}
			case -1:
			case 1:
			case 50: {
				keyState &= ~0x4;
				break;
			}
			case 35: {
				keyState &= ~0x40;
				break;
			}
			case 42: {
				keyState &= ~0x20;
				break;
			}
			case 48: {
				keyState &= ~0x10;
				break;
			}
			case 49: {
				keyState &= ~0x80;
				break;
			}
			case 51: {
				keyState &= ~0x800;
				break;
			}
			case 55: {
				keyState &= ~0x200;
				break;
			}
			case 57: {
				keyState &= ~0x400;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Taps map to key presses by fixed screen regions. Each soft key has two regions, and the
	 * later checks form the directional pad with fire in its centre.
	 */
	public final void pointerPressed(int x, int y) {
		if ((x > 62) && (x < 92) && (y > 362) && (y < 386)) {
			keyPressed(-6);
		} else if ((x > 272) && (x < 302) && (y > 362) && (y < 386)) {
			keyPressed(-7);
		}

		if ((x > 21) && (x < 103) && (y > 593) && (y < 618)) {
			keyPressed(-6);
			return;
		}
		if ((x > 257) && (x < 337) && (y > 592) && (y < 619)) {
			keyPressed(-7);
			return;
		}
		if ((x > 163) && (x < 204) && (y > 430) && (y < 472)) {
			keyPressed(-1);
			return;
		}
		if ((x > 163) && (x < 204) && (y > 538) && (y < 581)) {
			keyPressed(-2);
			return;
		}
		if ((x > 101) && (x < 148) && (y > 488) && (y < 528)) {
			keyPressed(-3);
			return;
		}
		if ((x > 216) && (x < 265) && (y > 487) && (y < 529)) {
			keyPressed(-4);
			return;
		}
		if ((x > 167) && (x < 201) && (y > 489) && (y < 522)) {
			keyPressed(-5);
		}
	}

}
