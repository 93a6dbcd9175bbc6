/*
 * Holds the static state of one loaded level and the code that loads, updates and draws it:
 * actors, animation data, tile map, camera, HUD messages, pickup effects, paged dialog and script
 * tables. loadLevelStep and loadNewGameStep spread loading over frames, one step per value of
 * GameEngine.frameCounter: they release the old level, read the animation, actor, script and map
 * resources, then snap the camera and start the level's start script. Positions of actors and
 * camera targets are 8.8 fixed point, while cameraX and cameraY are plain pixels. showDialog,
 * startFollow and moveCameraTo set the command state to 4, and drawDialog, updateFollow and
 * updateCamera set it back to 3 when their action finishes. drawTiles draws the ground layer
 * through a wrapping back buffer, drawActors draws actors sorted by posY with pickup effects, and
 * drawScene draws the HUD and dialog.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//地图资源管理函数
public final class SceneManager {


	/**
	 * Animation frame data read from /anim.bin, one entry per animation index, and cleared by
	 * releaseScene.
	 */
	public static SpriteFrames[] anims;

	/**
	 * Images decoded from /animimage.bin, matched to anims by index; a count mismatch is only
	 * logged.
	 */
	public static Image[] animImages;

	//角色信息
	public static Actor[] actors;

	/**
	 * Actors whose paramW is not 1, filled from index 0 up to activeCount. drawActors sorts this
	 * array by posY on every call, so indices do not stay stable between frames.
	 */
	public static Actor[] activeActors;

	/**
	 * Number of used entries at the front of activeActors; addActor increases it.
	 */
	public static int activeCount;

	/**
	 * Actors with paramW equal to 1. They are drawn before effects and the sorted actors, and are
	 * never sorted.
	 */
	public static Actor[] backgroundActors;

	/**
	 * Number of used entries at the front of backgroundActors.
	 */
	public static int backgroundCount;

	/**
	 * Always actors[0] of the loaded scene, created as a Player by loadScene.
	 */
	public static Player player;


	//临时变量
	private static Random random;

	/**
	 * Cached drawing context, refreshed from GameEngine.graphics by drawHud and drawHearts;
	 * drawDigits draws through this cached value.
	 */
	private static Graphics graphics;

	/**
	 * Width of powerImage, read in drawHud before the energy fill is computed.
	 */
	private static int powerBarWidth;

	/**
	 * Height of powerImage, used as the clip height of the energy bar.
	 */
	private static int powerBarHeight;

	/**
	 * X of the hearts and energy bar, just right of the roleHp panel plus 2 pixels.
	 */
	private static int barX;

	/**
	 * Pixel width of the visible part of the energy bar.
	 */
	private static int fillWidth;

	//动画数量
	private static int animCount;

	/**
	 * Actor of type 3 and id 1 from the last scene load; a later match replaces an earlier one.
	 */
	public static Actor spawnTemplate;

	/**
	 * Scratch array that addActor fills and then installs as actors.
	 */
	private static Actor[] grownActors;

	/**
	 * Scratch array that addActor fills and then installs as activeActors.
	 */
	private static Actor[] grownActive;

	/**
	 * Length of actors before addActor grows it by one.
	 */
	private static int actorCount;

	//静态变量
	static {
		// Static initializers run in textual order, so a field here that also has an initializer
		// further down, such as cameraFollowing, is assigned again by that later initializer.
		random = new Random();
		activeCount = 0;
		backgroundCount = 0;
		actorCount = 0;
		shakeDirection = 1;
		shakeAmount = 0;
		shakeOffset = 0;
		scratchC = 0;
		layerBase = 0;
		cameraFollowing = false;
		cameraDir = 0;
		scriptCount = 0;
		currentLevel = 0;
		// Captures GameEngine.graphics as it is when this class is first initialized.
		graphics = GameEngine.graphics;
		Font.getFont(0, 0, 8);
		Font.getFont(0, 0, 0);
		Font.getFont(0, 0, 16);
	}

	/**
	 * Cleared at the start of every updateActors pass. While it is true, drawHud stamps
	 * Player.hitLandedTime with the frame time.
	 */
	public static boolean hitLanded;

	//更新角色 类型13总是更新 其他仅在激活且可见或正在移动时更新
	public static void updateActors() {
		// Reset before the actors update so only this pass's events leave it set.
		hitLanded = false;
		for (int i = 0; i < actors.length; i++) {
			// Type 13 actors update every pass, even when inactive or off screen.
			if (actors[i].type != 13) {
				// Other actors need to be active and on screen, or flagged moving; startFollow
				// sets moving, so a scripted walk keeps updating off screen.
				if ((actors[i].isActive() && actors[i].isOnScreen()) || actors[i].moving) {
					actors[i].update();
				}
			}
			else {
				actors[i].update();
			}
		}
	}

	/**
	 * Draws the heart row for the player, using player.hpCap as the full width in units, two units
	 * per slot.
	 */
	public static void drawHearts(int x, int y, int hearts) {

		graphics = GameEngine.graphics;
		offX = 0;
		offY = 0;
		// Entries 2 and 3 of heartFrames give one cell's width and height. Cells sit side by side
		// in heartImage, so drawing the image n*w to the left shows cell n inside the clip.
		int w = GameEngine.heartFrames[2];
		int h = GameEngine.heartFrames[3];
		int k = 0;
		int count = player.hpCap;

		// draw hearts
		if (hearts == 1) {
			// A value of 1 shows cell 1 in the first slot.
			graphics.setClip(offX + x, offY + y, w, h);
			graphics.drawImage(GameEngine.heartImage, offX + x - w * 1, offY + y, Graphics.TOP | Graphics.LEFT);
		} else if (hearts % 2 == 0) {
			// Each pair of units fills one slot with cell 0: 6 units give slots 0, 1 and 2.
			for (k = 0; k < hearts >> 1; k++) {
				graphics.setClip(offX + x + k * w, offY + y, w, h);
				graphics.drawImage(GameEngine.heartImage, offX + x + k * w, offY + y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Odd values above 1 draw cell 0 at slot k and cell 1 at slot k+1 on each pass.
			for (k = 0; k < hearts >> 1; k++) {
				graphics.setClip(offX + x + k * w, offY + y, w, h);
				graphics.drawImage(GameEngine.heartImage, offX + x + k * w, offY + y, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(offX + x + (k + 1) * w, offY + y, w, h);
				graphics.drawImage(GameEngine.heartImage, offX + x + k * w, offY + y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw empty hearts
		for (k = 0; k < (count - hearts) / 2; k++) {
			// Missing pairs are filled with cell 2 from the right end. hpCap 10 and hearts 4 give
			// (10-4)/2 = 3 slots: 4, 3 and 2.
			graphics.setClip(offX + x + (count / 2 - 1 - k) * w, offY + y, w, h);
			graphics.drawImage(GameEngine.heartImage, offX + x + (count / 2 - 3 - k) * w, offY + y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Incremented by each drawTiles call. This is separate from GameEngine.frameCounter, which
	 * drives the load steps and dialog typing.
	 */
	public static int frameCounter = 0;

	/**
	 * Set to 240 by drawHud and showDialog and used for dialog layout.
	 */
	private static int screenW;

	/**
	 * Set to 320 by drawHud and showDialog; portrait and dialog box positions are measured from
	 * it.
	 */
	private static int screenH;

	/**
	 * Width of roleHpImage. When that image is null, the previous value is kept.
	 */
	private static int bgW;

	/**
	 * Height of roleHpImage; the energy bar is placed relative to its bottom edge.
	 */
	private static int bgH;

	/**
	 * Shared scratch values: drawHud and drawHearts set both to 0, while drawActors reuses them as
	 * the distance from an effect to the hero. This is why drawHearts resets them before drawing.
	 */
	private static int offX;

	/**
	 * Second half of the shared scratch pair; see offX.
	 */
	private static int offY;

	/**
	 * Wrapped dialog lines from segmentString; null when no dialog is loaded.
	 */
	private static String[] dialogLines = null;

	/**
	 * Index of the first line on the current page; it advances by 2.
	 */
	private static int pageStart;

	/**
	 * Lines on the current page: 2, or 1 for the final page of an odd line count.
	 */
	private static int pageLines;

	/**
	 * First line index of the final page, computed in showDialog.
	 */
	private static int lastPageStart;

	/**
	 * Reveal position inside the line being typed, advanced by findTagEnd.
	 */
	private static int charPos;

	/**
	 * How many lines of the page are revealed; a value above pageLines means the page is complete.
	 */
	private static int linesShown;

	/**
	 * faceId passed to showDialog; the portrait is drawn only when it is not negative.
	 */
	private static int dialogFace;

	/**
	 * 0 anchors the portrait at the left edge, 1 at the right edge. faceId 99 keeps the previous
	 * value.
	 */
	private static int faceSide;

	/**
	 * Left edge of the dialog box; it is set but the box draws at x 0.
	 */
	private static int dialogX;

	/**
	 * Top of the dialog box: 53 pixels above the bottom edge for bit 1, or -2 for bit 2.
	 */
	private static int dialogY;

	/**
	 * Portrait left edge, either 0 or screenW minus faceW.
	 */
	private static int portraitX;

	/**
	 * Portrait top, chosen so its bottom sits 50 pixels above the screen bottom.
	 */
	private static int portraitY;

	/**
	 * Bit 1 selects the bottom box with a portrait, and bit 2 selects the taller top box.
	 */
	private static int dialogFlags = 1;

	/**
	 * True from showDialog until the last page is dismissed; drawDialog does nothing while it is
	 * false.
	 */
	static boolean dialogActive;

	/**
	 * Animation index played by type 4..25 actors during a scripted walk.
	 */
	private static int followAnim;

	/**
	 * Walk end X in 8.8 fixed point; only directions 2 and 3 test it.
	 */
	private static int followX;

	/**
	 * Walk end Y in 8.8 fixed point; only directions 0 and 1 test it.
	 */
	private static int followY;

	/**
	 * True while a scripted walk runs. updateCamera also ends camera following while it is set.
	 */
	private static boolean followMoving;

	/**
	 * Actor walked by startFollow. While cameraFollowing is set, updateCamera tracks it instead of
	 * the fixed target.
	 */
	private static Actor followTarget;

	//绘制界面状态栏
	public static void drawHud()
	{
		graphics = GameEngine.graphics;
		screenW = 240;
		screenH = 320;
		// With no roleHp image, bgW and bgH keep their last values.
		if (GameEngine.roleHpImage != null) {
			bgW = GameEngine.roleHpImage.getWidth();
			bgH = GameEngine.roleHpImage.getHeight();
		}
		offX = 0;
		offY = 0;
		graphics.setClip(offX,offY,bgW,bgH);
		graphics.drawImage(GameEngine.roleHpImage,offX,offY,Graphics.TOP | Graphics.LEFT);
		//绘制血槽
		fillWidth = powerBarWidth * player.hp / player.hpCap;
		// The row starts 2 pixels right of the roleHp panel; offX is 0 here, so passing offX+barX
		// gives the same x.
		barX = offX + GameEngine.roleHpImage.getWidth() + 2;

		drawHearts(offX+barX,offY + 4, player.hp);


		// The bar size is read from powerImage on each call, before the fill width is computed
		// below.
		powerBarWidth = GameEngine.powerImage.getWidth();
		powerBarHeight = GameEngine.powerImage.getHeight();
		// Energy fill is proportional: energy 30 of 60 on a 50-pixel bar gives 25 pixels.
		fillWidth = powerBarWidth * Player.energy / Player.maxEnergy;
		barX = offX + GameEngine.roleHpImage.getWidth() + 2;
		// The bar sits 4 pixels above the panel's bottom, raised by the heights of powerFullImage
		// and powerImage. powerEmptyImage is drawn at full width first, then powerImage is drawn
		// clipped to fillWidth over it.
		graphics.setClip(barX,offY - 4 + bgH - GameEngine.powerFullImage.getHeight() - GameEngine.powerImage.getHeight(),powerBarWidth,powerBarHeight);
		graphics.drawImage(GameEngine.powerEmptyImage,barX,offY - 4 + bgH - GameEngine.powerFullImage.getHeight() - GameEngine.powerImage.getHeight(),Graphics.TOP | Graphics.LEFT);
		graphics.setClip(barX,offY - 4 + bgH - GameEngine.powerFullImage.getHeight() - GameEngine.powerImage.getHeight(),fillWidth,powerBarHeight);
		graphics.drawImage(GameEngine.powerImage,barX,offY - 4 + bgH - GameEngine.powerFullImage.getHeight() - GameEngine.powerImage.getHeight(),Graphics.TOP | Graphics.LEFT);

		// Stamps the time of this frame so the 3000 ms window restarts.
		if (hitLanded) {
			Player.hitLandedTime = GameEngine.frameStartTime;
		}

		// Three seconds with no new stamp reset Player.globalCounter.
		if (GameEngine.frameStartTime - Player.hitLandedTime > 3000L) {
			Player.globalCounter = 0;
			hitLanded = false;
		}

		//绘制整理过的信息提示
		GameEngine.graphics.setClip(0,0,240,320);
		// -1 means no expired message has been found yet.
		int writeIndex=-1;
		// Messages stack down from y 50, each one font height plus 5 pixels below the last.
		lineY=50;
		GameEngine.graphics.setFont(GameEngine.smallFont);
		for(int i=0;i<messageCount;i++){
			// A message shows while its timer is under 60, and each drawn frame adds 1, so a
			// message added with timer 40 stays for 20 frames.
			if(messageTimers[i] <60){
				// The color index moves on every 4 frames: timer 9 gives (9>>2)%3 = 2.
				GameEngine.graphics.setColor(messageColors[(messageTimers[i]>>2)%3]);
				GameEngine.graphics.drawString(messages[i],2 ,lineY ,Graphics.TOP | Graphics.LEFT);
				messageTimers[i]++;
				lineY+=GameEngine.smallFontHeight+5;
			}
		}
		// Compacts the live messages to the front. Timers [60, 30, 60, 10] set writeIndex to 0,
		// copy slot 1 to 0 and slot 3 to 1, and leave messageCount 2.
		for (int i = 0; i < messageCount; i++) {
			if (writeIndex == -1 && messageTimers[i] >= 60) {
				writeIndex = i;
			}
			if (writeIndex >= 0 && writeIndex < i && messageTimers[i] < 60) {
				messages[writeIndex] = messages[i];
				messageTimers[writeIndex] = messageTimers[i];
				writeIndex++;
			}
		}
		// When nothing has expired, the count stays as it was.
		if(writeIndex>=0){
			messageCount=writeIndex;
		}
		// addMessage lowers messageTime by 8 per message, so messages added later in the same
		// frame start lower and last longer: 40 lasts 20 frames, and 32 lasts 28.
		messageTime=40;
		// With 4 messages live, addMessage overwrites slots counting down from here.
		messageSlot=messageCount;


		//绘画道具栏
		GameEngine.labelSprite.setAction(0, true);
		GameEngine.labelSprite.draw(GameEngine.labelImage, 0, 0);
		//绘制装备剑盾

		if(Actor.firstAbility)
		{
			// Label rect 2 frames the first ability icon: an 18x18 clip at its corner plus 3
			// pixels shows the first skillImage cell.
			GameEngine.frameBounds=GameEngine.labelSprite.getRect(0,0,2);
			graphics.setClip(GameEngine.frameBounds[0]+3,GameEngine.frameBounds[1]+3,18,18);
			graphics.drawImage(GameEngine.skillImage,GameEngine.frameBounds[0]+3,GameEngine.frameBounds[1]+3,0);
		}
		if(Actor.secondAbility)
		{
			GameEngine.frameBounds=GameEngine.labelSprite.getRect(0,0,3);
			graphics.setClip(GameEngine.frameBounds[0]+3,GameEngine.frameBounds[1]+3,18,18);
			// The second ability uses rect 3 and shifts the image 18 pixels left, which shows the
			// next 18-pixel cell.
			graphics.drawImage(GameEngine.skillImage,GameEngine.frameBounds[0]+3-18,GameEngine.frameBounds[1]+3,0);
		}

		//装备栏
		for (int l=0;l<GameEngine.hotkeySlots.length;l++) {
			// Negative entries are empty slots; slot l is framed by label rect l+5.
			if (GameEngine.hotkeySlots[l] >= 0) {
				GameEngine.frameBounds=GameEngine.labelSprite.getRect(0, 0, l+5);
				// Bit 0x100 marks an entry drawn from skillImage through its 4-int rectangle
				// table, indexed by the low 8 bits. Others are cells of the 10-wide, 16-pixel
				// armImage grid: index 23 is column 3, row 2.
				if ((GameEngine.hotkeySlots[l] & 0x100) != 0){
					tileIndex=GameEngine.hotkeySlots[l] & 0xFF;

					GameEngine.graphics.setClip(0 + GameEngine.frameBounds[0]+4, 0 + GameEngine.frameBounds[1]+4, GameEngine.skillFrames[(tileIndex << 2) + 2], GameEngine.skillFrames[(tileIndex << 2) + 3]);
					// Shifting the image back by the rect's x and y puts that rect at the clip's
					// corner.
					GameEngine.graphics.drawImage(GameEngine.skillImage,0 + GameEngine.frameBounds[0]+4 - GameEngine.skillFrames[tileIndex << 2], 0 + GameEngine.frameBounds[1]+4 - GameEngine.skillFrames[(tileIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
				} else {
					tileIndex=GameEngine.hotkeySlots[l];
					GameEngine.graphics.setClip(0 + GameEngine.frameBounds[0]+4, 0 + GameEngine.frameBounds[1]+4, 16, 16);
					// Index 23 draws at an offset of (48, 32) with 2 pixels extra down, so that
					// cell fills the 16x16 clip.
					GameEngine.graphics.drawImage(GameEngine.armImage,0 + GameEngine.frameBounds[0]+4 - (((tileIndex % 10) << 4)), 0 +GameEngine.frameBounds[1]+4- (((tileIndex / 10) << 4))+2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	//信息提示
	private static String[] messages = new String[4];

	/**
	 * Frames each message has been shown; a message is live while this is under 60, and loading a
	 * level sets all four to 60.
	 */
	private static int[] messageTimers = new int[4];

	/**
	 * Live messages at the front of messages, at most 4.
	 */
	private static int messageCount = 0;

	/**
	 * Start value of the next message's timer: 40 after each drawHud call, lowered by 8 per added
	 * message, never below 0.
	 */
	private static int messageTime = 20;

	/**
	 * Next slot to overwrite when all 4 are live; the message is dropped once this falls below 0.
	 */
	private static int messageSlot = 0;

	/**
	 * Y of the next message line while drawHud draws them.
	 */
	private static int lineY = 0;

	/**
	 * Message colors, cycled by timer in drawHud.
	 */
	private static int[] messageColors = new int[]{65280, 65280, 65280};

	//拾取效果
	private static int[] effectTiles = new int[8];

	/**
	 * Horizontal pixels moved per frame by the effect.
	 */
	private static int[] effectVelX = new int[8];

	/**
	 * Vertical pixels moved per frame by the effect.
	 */
	private static int[] effectVelY = new int[8];

	/**
	 * 0 spreads out, 1 holds still, and 2 flies to the hero.
	 */
	private static int[] effectPhase = new int[8];

	private static int[] effectAge = new int[8];

	private static int[] effectStep = new int[8];

	/**
	 * Effect position in map pixels; the camera is subtracted when it is drawn.
	 */
	private static int[] effectX = new int[8];

	/**
	 * Effect Y in map pixels.
	 */
	private static int[] effectY = new int[8];

	/**
	 * Slot in use; it is cleared when the effect reaches the hero or a level loads.
	 */
	private static boolean[] effectActive = new boolean[8];

	/**
	 * Frames spent in phase 0.
	 */
	private static int[] effectTicks = new int[8];

	/**
	 * Frames spent in phase 1.
	 */
	private static int[] effectHold = new int[8];

	//添加信息提示及拾取效果
	public static void addMessage(int iconIndex,String text,int x,int y,int dropDir){
		// Up to 4 messages are appended. After that, messageSlot walks back from the count set in
		// drawHud: with 4 live, the first extra message replaces slot 3 and the next replaces slot
		// 2.
		if (messageCount < 4){
			messages[messageCount] = text;
			messageTimers[messageCount] = messageTime;
			messageCount++;
		}
		else {
			messageSlot--;
			if(messageSlot>=0){
				messages[messageSlot] = text;
				messageTimers[messageSlot] = messageTime;
			}
		}
		// Later messages in the same frame start with a lower timer.
		messageTime -= 8;
		if (messageTime < 0) {
			messageTime = 0;
		}

		// Takes the first free of the 8 effect slots; with all busy the effect is dropped. dropDir
		// picks which axis has a fixed sign. A value outside 0..3 leaves that slot's old velocity.
		for (int k = 0; k < 8; k++) {
			//空闲的效果槽
			if (!effectActive[k]) {
				effectTiles[k] = iconIndex;
				switch(dropDir)
				{
					case 0:
						// nextInt() % 8 lies in -7..7. The Math.abs(...) % 5 terms are 0..4, and
						// their negations are -4..0, which fixes the sign of one axis.
						effectVelX[k] = random.nextInt() % 8;
						effectVelY[k] = Math.abs(random.nextInt()) % 5;
						break;
					// Direction 1 moves up on screen: Y is zero or negative.
					case 1:
						effectVelX[k] = random.nextInt() % 8;
						effectVelY[k] = -Math.abs(random.nextInt()) % 5;
						break;
					// Direction 2 moves left: X is zero or negative.
					case 2:
						effectVelX[k] = -Math.abs(random.nextInt()) % 8;
						effectVelY[k] = random.nextInt() % 5;
						break;
					// Direction 3 moves right: X is zero or positive.
					case 3:
						effectVelX[k] = Math.abs(random.nextInt()) % 8;
						effectVelY[k] = random.nextInt() % 5;
						break;
				}
				effectPhase[k] = 0;
				effectAge[k] = 0;
				effectStep[k] = 0;
				effectX[k] = x;
				effectY[k] = y;
				//效果开启
				effectActive[k] = true;
				effectTicks[k] = 0;
				effectHold[k] = 0;
				break;
			}
		}
	}

	private static int digitX;

	private static int digitY;

	private static int digitValue;

	private static int digitCount;

	//绘画相关数字
	static void drawDigits(String text, int x, int y, int type)
	{
		// Each character is drawn at the current x, which then advances by that digit's rect
		// width, so "10" places the zero right after the width of the one.
		digitCount = text.length();
		digitX = x;
		digitY = y;
		digitValue = 0;
		for (int i = 0; i < digitCount; i++) {
			// Only characters '0'..'9' are valid; anything else indexes outside the rects of fightWordSprite.
			digitValue = text.charAt(i) - 48;
			// rects holds 4 ints per digit (x, y, width, height); the clip is that size and the
			// image is shifted back by x and y.
			graphics.setClip(digitX, digitY, GameEngine.fightWordSprite.data.rects[(digitValue << 2) + 2], GameEngine.fightWordSprite.data.rects[(digitValue << 2) + 3]);
			graphics.drawImage(GameEngine.fightWordImage, digitX - GameEngine.fightWordSprite.data.rects[digitValue << 2], digitY - GameEngine.fightWordSprite.data.rects[(digitValue << 2) + 1], Graphics.TOP | Graphics.LEFT);
			digitX += GameEngine.fightWordSprite.data.rects[(digitValue << 2) + 2];
		}
	}

	/**
	 * The portrait image and script are dropped and garbage-collected before loading the next, to
	 * keep peak memory low. faceId 99 shows no face; an unlisted value leaves faceName null and
	 * fails at compareTo.
	 */
	public static void showDialog(int type, int faceId, String text) {
		dialogLines = null;
		System.gc();
		// Key input is unlocked whenever a dialog opens.
		GameEngine.keysLocked = false;
		String faceName = null;
		GameEngine.portraitSprite = null;
		GameEngine.portraitImage=null;
		System.gc();
		dialogFace = faceId;
		int faceW = 0;
		int faceH = 0;
		if (faceId == 0) {
			faceSide = 0;
			faceName = "/roleface";
		} else if (faceId == 1) {
			faceSide = 0;
			faceName = "/nvhaiface";
		} else if (faceId == 2) {
			faceSide = 1;
			faceName = "/papaface";
		} else if (faceId == 3) {
			faceSide = 0;
			faceName = "/shenmiface";
		} else if (faceId == 99) {
			// The string "null" marks a dialog without a portrait; faceSide keeps the previous
			// dialog's value.
			faceName = "null";
		} else if (faceId == 4) {
			faceSide = 1;
			faceName = "/jinglingface";
		}  else if (faceId == 5) {
			faceSide = 1;
			faceName = "/shuijingling";
		} else if (faceId == 6) {
			faceSide = 1;
			faceName = "/tujingling";
		} else if (faceId == 7) {
			faceSide = 1;
			faceName = "/huojingling";
		} else if (faceId == 8) {
			faceSide = 1;
			faceName = "/jingnvwang";
		} else if (faceId == 9) {
			faceSide = 1;
			faceName = "/jinjingling";
		}

		// Only a real face name loads the png image and the bin animation of the same name.
		if (faceName.compareTo("null") != 0) {
			GameEngine.portraitImage = GameEngine.loadImage(faceName + ".png");
			GameEngine.portraitSprite = new ScriptRunner(GameEngine.loadAnimation(faceName + ".bin", 0));
			GameEngine.portraitSprite.setAction(0, true);
			faceW = GameEngine.portraitImage.getHeight();
			faceH = GameEngine.portraitImage.getHeight();
		}

		screenW = 240;
		screenH = 320;
		//脚本进入忙碌状态
		System.out.println("script_busy");
		// The command state stays 4 while the dialog shows; drawDialog sets 3 after the last page.
		GameEngine.setCommandState(4);
		if (faceSide == 0) {
			portraitX = 0;
			// The portrait's bottom sits 50 pixels above the screen bottom; on side 1 its right
			// edge meets the screen edge.
			portraitY = screenH - 50 - faceH;
		} else {
			portraitX = screenW - faceW;
			portraitY = screenH - 50 - faceH;
		}
		dialogFlags = type;
		// Bit 1 wins when both bits are set. With neither bit, dialogX and dialogY keep their
		// previous values.
		if ((dialogFlags & 1) != 0) {
			dialogX = 0;
			dialogY = screenH - 53;
		} else if ((dialogFlags & 2) != 0) {
			dialogX = 0;
			dialogY = -2;
		}
		// Lines wrap to 210 pixels, which is the screen width less 30.
		dialogLines = GameEngine.segmentString(text, screenW - 30);
		int lineCount = dialogLines.length;
		// Text is paged two lines at a time. lastPageStart is the index of the last page's first line:
		// 5 lines gives 4, 4 lines gives 2.
		if ((dialogLines.length & 1) == 0) {
			lastPageStart = lineCount - 2;
		} else {
			lastPageStart = lineCount - 1;
		}
		pageStart = 0;
		// Assumes segmentString returns at least one line; empty text fails at findTagEnd below.
		pageLines = dialogLines.length >= 2 ? 2 : dialogLines.length;
		// Typing starts at the first tag end of the first line.
		charPos = GameEngine.findTagEnd(dialogLines[pageStart], 0);
		linesShown = 1;
		dialogActive = true;
	}

	//绘画剧情对话
	public static void drawDialog()
	{
		if (!dialogActive) {
			return;
		}
		//绘制头像
		if (GameEngine.portraitSprite != null && dialogFace >= 0 && (dialogFlags & 1) != 0) {
			// The portrait's action is restarted whenever it finishes, so it loops.
			if (GameEngine.portraitSprite.finished(0, 0)) {
				GameEngine.portraitSprite.setAction(0, true);
			}
			GameEngine.portraitSprite.draw(GameEngine.portraitImage, portraitX, portraitY);
		}

		//画长对话框
		if ((dialogFlags & 2) != 0) {
			// The top box uses action 0 without looping and 60-pixel softkeys; the bottom box
			// keeps its current action and uses 53.
			GameEngine.rectSprite.setAction(0, false);
			GameEngine.rectSprite.draw(GameEngine.rectImage, 0, dialogY);
			GameEngine.drawSoftkeys(1, 3, 0, dialogY, 240, 60);
		} else {
			GameEngine.rectSprite.draw(GameEngine.rectImage, 0, dialogY);
			GameEngine.drawSoftkeys(1, 3, 0, dialogY, 240, 53);
		}
		// The clip is reset to the full screen before any text is drawn.
		GameEngine.graphics.setClip(0, 0, screenW, (screenH));

		GameEngine.faceSpriteIndex = 0;


		// linesShown is how many lines of the page are revealed. Once it exceeds pageLines the page
		// is complete and all its lines are drawn in full.
		for (int line = pageStart; line < pageStart + (linesShown > pageLines ? pageLines : linesShown); ++line) {
			if (linesShown > pageLines) {
				// Line n of the page draws at dialogY + 6 + n text heights, at x 12.
				GameEngine.renderText(dialogLines[line], 12, dialogY + 6 + GameEngine.textFontHeight * (line - pageStart));
			} else if (line == pageStart && linesShown > 1) {
				// While the second line types, the first line is already complete.
				GameEngine.renderText(dialogLines[line], 12, dialogY + 6 + GameEngine.textFontHeight * (line - pageStart));
			} else {
				// Only the line being typed is cut at charPos.
				GameEngine.renderText(dialogLines[line].substring(0, charPos), 12, dialogY + 6 + GameEngine.textFontHeight * (line - pageStart));
			}
		}

		// Typing moves one step every second frame of GameEngine.frameCounter.
		if(linesShown <= pageLines){
			if ((GameEngine.frameCounter & 1) == 0) {
				charPos = GameEngine.findTagEnd(dialogLines[pageStart + (linesShown > pageLines ? pageLines : linesShown) - 1], charPos);

				if (charPos < 0) {
					charPos = 0;
					++linesShown;
				}
			}
		}
		// The confirm key reveals the next line, then completes the current one, then turns the
		// page. Past lastPageStart the dialog closes and the state returns to 3.
		if(GameEngine.isKeyPressed(264)) {
			if (linesShown < pageLines) {
				++linesShown;
				charPos = 0;
			} else if (linesShown == pageLines) {
				// Setting charPos to the line length makes the next typing step pass the end, so
				// linesShown goes past pageLines.
				charPos = dialogLines[pageStart + linesShown - 1].length();
			} else {
				// The next page starts two lines on, with one line shown.
				pageStart += 2;
				linesShown = 1;
				if (pageStart > lastPageStart) {
					//剧情结束处理
					pageStart = lastPageStart;
					dialogActive = false;
					dialogLines = null;
					System.gc();
					System.out.println("script_wait");
					GameEngine.setCommandState(3);
				} else {
					// Only the final page of an odd line count has one line: 5 lines give pages
					// starting at 0, 2 and 4, and the page at 4 has 1 line.
					pageLines = (dialogLines.length & 1) == 0 || lastPageStart != pageStart ? 2 : 1;
					charPos = GameEngine.findTagEnd(dialogLines[pageStart], 0);
				}
			}
		}
	}

	//绘制状态栏与剧情对话
	public static void drawScene() {
		// The HUD is drawn first, so the dialog covers it.
		drawHud();
		drawDialog();
	}

	/**
	 * anim becomes the walk animation and dir decides which coordinate ends the walk; pixel
	 * coordinates become 8.8 fixed point. The state stays 4 until updateFollow sees the target
	 * reached.
	 */
	public static void startFollow(Actor actor, int anim, int dir, int pixelX, int pixelY) {
		if (actor != null) {
			followAnim = anim;
			followMoving = true;
			followTarget = actor;
			// The direction is set before the walk starts; updateFollow uses it to choose which
			// coordinate ends the walk.
			actor.direction = dir;
			followTarget.moving = followMoving;
			// 8.8 fixed point: pixel 10 becomes 2560.
			followX = pixelX << 8;
			followY = pixelY << 8;
			GameEngine.setCommandState(4);
		}
	}

	/**
	 * Places an actor at pixel coordinates, stored as 8.8 fixed point; a null actor is ignored.
	 */
	public static void setActorPos(Actor actor, int pixelX, int pixelY) {
		if (actor != null) {
			actor.posX = pixelX << 8;
			actor.posY = pixelY << 8;
		}

	}


	//角色移动动作播放
	public static void updateFollow()
	{
		// This method does not move the actor. It keeps the walk animation playing and checks
		// arrival against followX or followY.
		if (followMoving) {
			// Types 4..25 play followAnim. Type 0 plays walkAnimBase plus direction plus
			// actionOffset and ignores followAnim. Other types play nothing here.
			if (followTarget.type >= 4 && followTarget.type <= 25) {
				followTarget.playAnim(followAnim, false);
			} else if(followTarget.type == 0) {
				followTarget.playAnim(Actor.walkAnimBase + followTarget.direction + Actor.actionOffset,false);
			}

			// Direction 0 ends when posY grows to followY, direction 1 when it falls to it,
			// direction 2 when posX falls to followX, and direction 3 when it grows to it. A
			// direction outside 0..3 leaves followMoving set.
			switch(followTarget.direction) {
				case 0:
					if(followTarget.posY >= followY) {
						followMoving = false;
					}
					break;
				case 1:
					if(followTarget.posY <= followY) {
						followMoving = false;
					}
					break;
				case 2:
					if(followTarget.posX <= followX) {
						followMoving = false;
					}
					break;
				case 3:
					if(followTarget.posX >= followX) {
						followMoving = false;
					}
					break;
			}
			// On arrival the state goes back to 3, the moving flag is cleared, and the target is
			// dropped.
			if (!followMoving) {
				GameEngine.setCommandState(3);
				followTarget.moving = false;
				followTarget = null;
			}
		}
	}

	/**
	 * type 999 matches types 4, 5 and 6 among active actors only; other types also search background
	 * actors.
	 */
	public static Actor findActor(int type, int id) {
		int i;
		if (type == 999) {
			// Returns the first match in list order, which changes after sorting; null when none
			// match.
			for (i = 0; i < activeCount; i++) {
				if ((activeActors[i].type == 4 || activeActors[i].type == 5 || activeActors[i].type == 6) && activeActors[i].id == id) {
					return activeActors[i];
				}
			}
			return null;
		} else {
			for (i = 0; i < activeCount; i++) {
				if (activeActors[i].type == type && activeActors[i].id == id) {
					return activeActors[i];
				}
			}
			for (i = 0; i < backgroundCount; i++) {
				if (backgroundActors[i].type == type && backgroundActors[i].id == id) {
					return backgroundActors[i];
				}
			}
			return null;
		}
	}

	/**
	 * Activates or deactivates active-list actors of a type whose id lies in start..end inclusive.
	 * Type 4 also covers types 5 and 6, and background actors are not searched.
	 */
	public static void setActorsState(int type, boolean status, int start, int end) {
		int i;
		if (type == 4) {
			for (i = 0; i < activeCount; i++) {
				if ((activeActors[i].type == 4 || activeActors[i].type == 5 || activeActors[i].type == 6) && activeActors[i].id >= start && activeActors[i].id <= end) {
					if (status) {
						activeActors[i].setActive();
					} else {
						activeActors[i].clearActive();
					}
				}
			}
		} else {
			for (i = 0; i < activeCount; i++) {
				if (activeActors[i].type == type && activeActors[i].id >= start && activeActors[i].id <= end) {
					if (status) {
						activeActors[i].setActive();
					} else {
						activeActors[i].clearActive();
					}
				}
			}
		}
	}

	//记录角色X坐标
	private static int heroX = 0;

	//记录角色Y坐标
	private static int heroY = 0;

	/**
	 * Count of dead actors in this frame for which resetIfBlocked returned true.
	 */
	private static int revivedCount;

	/**
	 * Frame start time passed to resetIfBlocked for every actor in the frame.
	 */
	private static long lastUpdateTime;

	//绘制角色与拾取效果
	public static void drawActors()
	{
		//绘制场面actor
		for (int i = 0; i < backgroundCount; i++) {
			// Background actors draw first, in list order, so they appear behind effects and
			// sorted actors.
			if (backgroundActors[i].isOnScreen() && backgroundActors[i].isActive()) {
				backgroundActors[i].render(cameraX, cameraY);
			}
		}
		GameEngine.idle();
		// draw effects
		heroX = player.posX >> 8;
		// Effects fly toward a point 20 pixels above the player's position.
		heroY = (player.posY >> 8) - 20;
		for (int k = 0; k < 8; k++) {
			if (effectActive[k]) {
				// 效果扩散中
				if (effectPhase[k] == 0) {
					// Phase 0 lasts 3 frames (ticks 0, 1 and 2), then switches to phase 1 on the
					// 4th. Each frame moves every nonzero speed 1 toward zero, but never below 2
					// in size: 7 becomes 6, 5, 4, while 0 stays 0.
					if (effectTicks[k]++ < 3) {
						if (effectVelX[k] < 0) {
							effectVelX[k]++;
							if (effectVelX[k] > -2) {
								effectVelX[k] = -2;
							}
						}
						if (effectVelX[k] > 0) {
							effectVelX[k]--;
							if (effectVelX[k] < 2) {
								effectVelX[k] = 2;
							}
						}
						if (effectVelY[k] < 0) {
							effectVelY[k]++;
							if (effectVelY[k] > -2) {
								effectVelY[k] = -2;
							}
						}
						if (effectVelY[k] > 0) {
							effectVelY[k]--;
							if (effectVelY[k] < 2) {
								effectVelY[k] = 2;
							}
						}
					} else {
						// The switch happens on a frame that still moves by the current speed.
						effectPhase[k] = 1;
					}
					// 效果飞向角色
				} else if (effectPhase[k] == 2) {
					// offX and offY hold the signed distance from the effect to the hero.
					offX = heroX - effectX[k];
					offY = heroY - effectY[k];
					// Distances over 16 close a quarter of the gap each frame, otherwise half: 40
					// gives 10. The test is signed, so any negative distance takes half: -40 gives
					// -20.
					if (offX > 16) {
						effectVelX[k] = offX >> 2;
					} else {
						effectVelX[k] = offX >> 1;
					}
					if (offY > 16) {
						effectVelY[k] = offY >> 2;
					} else {
						effectVelY[k] = offY >> 1;
					}
				}
				if (effectPhase[k] == 1) {
					// The effect holds still while effectHold counts 0..5, then switches to phase
					// 2 on the 7th frame.
					if (effectHold[k]++ > 5) {
						effectPhase[k] = 2;
					}
				} else {
					effectX[k] += effectVelX[k];
					effectY[k] += effectVelY[k];
				}
				// 效果到达角色
				if (effectPhase[k] == 2 && Math.abs(effectX[k] - heroX) <= 4 && Math.abs(effectY[k] - heroY) <= 4) {
					effectActive[k] = false;
				}
				// The effect draws as a 16x16 armImage cell chosen by effectTiles, 2 pixels lower,
				// like the hotkey icons.
				GameEngine.graphics.setClip(effectX[k] - cameraX, effectY[k] - cameraY, 16, 16);
				GameEngine.graphics.drawImage(GameEngine.armImage, effectX[k] - cameraX - ((effectTiles[k] % 10) << 4), effectY[k] - cameraY - ((effectTiles[k] / 10) << 4) + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		// draw hint
		if (GameEngine.itemEffectVisible) {
			// The used-item hint shows until itemCooldown passes 30, then resets itself.
			if (++GameEngine.itemCooldown > 30) {
				GameEngine.itemEffectVisible = false;
				GameEngine.usedItem = -1;
				GameEngine.itemCooldown = 0;
			}
			graphics.setClip(GameEngine.effectX - cameraX, GameEngine.effectY - cameraY, 16, 16);
			graphics.drawImage(GameEngine.armImage, GameEngine.effectX - cameraX - ((GameEngine.usedItem % 10) << 4), GameEngine.effectY - cameraY - ((GameEngine.usedItem / 10) << 4) + 2, Graphics.TOP | Graphics.LEFT);
		}
		//按Y坐标排序后绘制
		sortActors(0, activeCount - 1, activeActors);
		revivedCount = 0;
		lastUpdateTime = GameEngine.frameStartTime;
		for (int l = 0; l < activeCount; l++) {
			if (activeActors[l].isOnScreen() && activeActors[l].isActive()) {
				activeActors[l].render(cameraX, cameraY);
			}
			// The tick loop counts at most 99 actors per frame that report true from resetIfBlocked.
			if (revivedCount < 99) {
				// Any type is either at least 10 or at most 10, so only the dead flag selects
				// actors here.
				if (activeActors[l].dead && (activeActors[l].type >= 10 || activeActors[l].type <= 10)) {
					if (activeActors[l].resetIfBlocked(lastUpdateTime)) {
						revivedCount++;
					}
				}
			}
		}
	}

	//按posY快速排序
	private static void sortActors(int begin, int end, Actor[] list) {
		// Quicksort by posY, so actors lower on screen are drawn later and appear in front. It
		// recurses on the left part and loops on the right to limit stack depth.
		while (end > begin) {
			int left = begin - 1;

			int right = end;

			// The last element is the pivot; it also stops the left scan, because its own posY
			// equals key.
			int key = list[end].posY;

			while (true) {
				// The left scan stops at the first posY not below the pivot.
				left++;
				// Without the right != begin guard the inner scan could run below the range when every
				// key is larger than the pivot.
				if (list[left].posY >= key) {
					do {
						// The right scan stops at a posY not above the pivot, or at begin.
						right--;
					} while (key < list[right].posY && right != begin);

					// Once the scans cross, the pivot is swapped to left, its final place. For
					// posY [30, 10, 20]: 30 and 10 swap, then the scans cross at 1 and the pivot
					// swap gives [10, 20, 30].
					if (left >= right) {
						Actor tmp = list[left];
						list[left] = list[end];
						list[end] = tmp;
						// The left part recurses; the right part is handled by the next pass of
						// the while loop.
						sortActors(begin, left - 1, list);
						begin = left + 1;
						break;
					}

					// Moves the large value right and the small value left, then the left scan
					// continues.
					Actor tmp = list[left];
					list[left] = list[right];
					list[right] = tmp;
				}
			}
		}

	}

	/**
	 * Level now shown; set from nextLevel only at the last load step.
	 */
	public static int currentLevel;

	/**
	 * Level being loaded; the load steps read it.
	 */
	public static int nextLevel;

	//按游戏状态处理资源加载与释放
	public final void loadLevelStep()
	{
		// Runs the step for this GameEngine.frameCounter value: release at 1, 2, 3 and 5,
		// animations at 7, actors and scripts at 9, map at 15, images at 22, camera and start
		// script at 23. Other values do nothing.
		switch (GameEngine.frameCounter)
		{
			case 1:
				GameEngine.releaseHudImages();
				break;
			case 2:
				GameEngine.releasePanelImages();
				break;
			case 3:
				// Actor and animation arrays are dropped before map data, which is dropped at step
				// 5.
				releaseScene();
				break;
			case 5:
				releaseMapData();
				break;
			case 7:
				loadAnims();
				break;
			case 9:

				System.out.println("s_nextLevel = " + nextLevel);
				// Actors must exist before step 23, because updateCamera reads the player's
				// position and hitBox.
				loadScene(nextLevel);
				loadLevelScripts(nextLevel);
				break;
			case 11:
				break;
			case 13:
				break;
			case 15:
			{
				// loadMap sets the camera limits and size that updateCamera clamps to at step 23.
				loadMap(nextLevel);
				break;
			}
			case 17:
				break;
			case 19:
				break;
			case 21:
				break;
			case 22:
			{
				GameEngine.loadBattleImages();
				GameEngine.loadPanelImages();
				// A timer of 60 marks each message as expired, and every effect slot is freed.
				for (int i = 0; i < 4; ++i)
					messageTimers[i] = 60;
				for (int i = 0; i < 8; ++i)
					effectActive[i] = false;
			}
			break;
			case 23:
			{
				currentLevel = nextLevel;
				GameEngine.clearDialogs(-1);
				// A forced update snaps the camera straight to the player and marks the back
				// buffer for a full redraw.
				updateCamera(true);

				// The start script name is built from the level number, for example level3Start.s.
				GameEngine.loadCoScript("level" + currentLevel + "Start.s");
			}
			default:
				break;
		}
	}

	//与loadLevelStep基本一致 但新游戏时播放开场剧情
	public final void loadNewGameStep()
	{
		// Runs the same step sequence as loadLevelStep, with extra new-game work keyed on whether
		// the current save slot holds data.
		switch (GameEngine.frameCounter)
		{
			case 1:
				GameEngine.releaseHudImages();
				break;
			case 2:
				GameEngine.releasePanelImages();
				break;
			case 3:
				releaseScene();
				break;
			case 5:
				releaseMapData();
				// Only an unsaved slot runs the opening startsay.s script, and roledata.s at step
				// 7.
				if(!GameEngine.slotSaved[GameEngine.slotIndex]){
					GameEngine.loadCoScript("startsay.s");
				}
				break;
			case 7:
				if(!GameEngine.slotSaved[GameEngine.slotIndex]){
					GameEngine.loadCoScript("roledata.s");
				}
				loadAnims();
				break;
			case 9:
				System.out.println("s_nextLevel = " + nextLevel);
				loadScene(nextLevel);
				loadLevelScripts(nextLevel);
				break;
			case 11:
				break;
			case 13:
				break;
			case 15:
				loadMap(nextLevel);
				break;
			case 17:
				break;
			case 19:
				// A saved slot reads its level record; an unsaved slot clears the values instead.
				if(GameEngine.slotSaved[GameEngine.slotIndex]){
					System.out.println("new game not initvar zeor");
					GameEngine.readOrWriteLevelRecord(false,GameEngine.slotIndex);
				}else
				{
					GameEngine.clearValues();
					System.out.println("new game initvar zeor");
				}
				break;
			case 21:
				break;
			case 22:
			{
				GameEngine.loadBattleImages();
				GameEngine.loadPanelImages();
				for (int i = 0; i < 4; ++i)
					messageTimers[i] = 60;
				for (int i = 0; i < 8; ++i)
					effectActive[i] = false;
			}
			break;
			case 23:
			{
				currentLevel = nextLevel;
				GameEngine.clearDialogs(-1);
				updateCamera(true);
				// Only the new-game path starts a fade at the last step.
				GameEngine.startFade(-1);
				GameEngine.loadCoScript("level" + currentLevel + "Start.s");
			}
			default:
				break;
		}
	}

	public static void releaseScene()
	{
		int i;
		// Clears each entry, drops the array, and asks for garbage collection, one group at a
		// time.
		if (anims != null) {
			for (i = 0; i < anims.length; i++) {
				anims[i] = null;
			}
			anims = null;
			System.gc();
		}
		if (animImages != null) {
			for (i = 0; i < animImages.length; i++) {
				animImages[i] = null;
			}
			animImages = null;
			System.gc();
		}
		// activeActors has the same length as actors, since loadScene and addActor size them
		// together. backgroundActors is emptied but kept, and player still refers to the old
		// player.
		if (actors != null) {
			for (i = 0; i < actors.length; i++) {
				actors[i] = null;
				activeActors[i] = null;
			}
			for (i = 0; i < backgroundActors.length; i++) {
				backgroundActors[i] = null;
			}
			actors = null;
			activeActors = null;
			System.gc();
		}
	}


	public static void releaseMapData()
	{
		// Tile data, tileset images and the back buffer are all dropped; loadMap creates them
		// again.
		layerColumns = null;
		tileLayers = null;
		tileImages = null;
		layerTilesets = null;
		System.gc();
		backBuffer = null;
		backGraphics = null;
		System.gc();
	}

	/**
	 * 加载动画资源数据
	 */
	private static void loadAnims() {
		try {
			// Layout: 4 header bytes, an unsigned short count, a table of 4 bytes per entry that
			// is skipped, then the frame records in order.
			DataInputStream dis = new DataInputStream("/anim.bin".getClass().getResourceAsStream("/anim.bin"));
			dis.skipBytes(4);
			//动画数量
			animCount = dis.readUnsignedShort();
			anims = new SpriteFrames[animCount];
			// Skips the per-animation offset table; records are read in sequence instead.
			dis.skip(animCount << 2);
			for (int i = 0; i < animCount; i++) {
				//实例化动画帧
				anims[i] = new SpriteFrames();
				anims[i].load(dis);
			}
			dis.close();
			System.gc();
			dis = new DataInputStream("/animimage.bin".getClass().getResourceAsStream("/animimage.bin"));
			// Layout: an int total size, then a block read into memory holding a short count, a
			// 4-byte-per-image table, and then an int size plus PNG bytes for each image.
			int size = dis.readInt();
			byte[] imageData = new byte[size];
			dis.readFully(imageData, 0, imageData.length);
			dis.close();
			System.gc();

			//动画帧图片数量
			short imageCount = GameEngine.readSignedShort(imageData, 0);
			//数据起始处
			int offset = 2 + (imageCount << 2);
			//动画帧与图片数量不匹配
			if (imageCount != animCount) {
				System.out.println("Read anim data number is not equal anim image......");
			}
			animImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				size = GameEngine.readInt(imageData, offset);
				offset += 4;
				animImages[i] = Image.createImage(imageData, offset, size);
				offset += size;
			}
		} catch (Exception ex) {
			System.out.println("LOAD ANIM ERROR");
			System.out.println("" + ex.getMessage());
		}
	}

	/**
	 * Grows both arrays by one and appends to the active list. This requires activeCount <
	 * actors.length; background actors leave activeActors with spare room, which the copy keeps.
	 */
	public static void addActor(Actor actor) {
		grownActors = null;
		grownActive = null;
		// New arrays are one longer than actors; the active copy keeps the same length, so its
		// spare room carries over.
		actorCount = actors.length;
		grownActors = new Actor[actorCount + 1];
		grownActive = new Actor[actorCount + 1];
		System.arraycopy(actors, 0, grownActors, 0, actorCount);
		System.arraycopy(activeActors, 0, grownActive, 0, actorCount);
		grownActors[actorCount] = actor;
		grownActive[activeCount++] = actor;
		// The old arrays are dropped before the new ones are installed.
		actors = null;
		activeActors = null;
		System.gc();
		actors = grownActors;
		activeActors = grownActive;
	}

	//加载游戏场景
	private static void loadScene(int arrayIndex) {
		try {
			// Opens the block for this level inside /sence.bin; it starts with an unsigned short
			// actor count.
			DataInputStream dis = openBlockStream("/sence.bin", arrayIndex);
			int count = dis.readUnsignedShort();
			actors = new Actor[count];
			// All three lists are sized for every actor; only the counts say how much is used.
			activeActors = new Actor[count];
			backgroundActors = new Actor[count];
			activeCount = 0;
			backgroundCount = 0;
			System.out.println("numOfActors = " + count);
			for (int i = 0; i < count; i++) {
				// Entry 0 is always made a Player and activated.
				if (i == 0) {
					//第一个person为主角
					player = new Player();
					actors[i] = player;
					player.setActive();
				}else{
					actors[i] = new Actor();
				}
				actors[i].load(dis);
				actors[i].playAll();
				if (actors[i].type == 3 && actors[i].id == 1)
				{
					spawnTemplate = actors[i];
				}

				// paramW 1 puts an actor in the background list; any other value puts it in the
				// sorted active list.
				if(actors[i].paramW == 1){
					backgroundActors[backgroundCount++] = actors[i];
				}else{
					activeActors[activeCount++] = actors[i];
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("Load Scene error.....");
		}
	}

	private void loadLevelScripts(int arrayIndex) {
		int i;
		System.out.println("loadAllScript");
		try {
			// Reads /scriptmapN.bin for level N: a 4-byte header, a signed short count, then 5
			// shorts per record.
			DataInputStream dis = new DataInputStream("/scriptmap".getClass().getResourceAsStream("/scriptmap" + arrayIndex + ".bin"));
			//抛弃4字节文件头
			dis.skip(4);
			scriptCount = dis.readShort();
			scriptMap = null;
			System.gc();
			// A zero or negative count leaves scriptMap null.
			if (scriptCount > 0) {
				scriptMap = new short[scriptCount][5];
				for (i = 0; i < scriptMap.length; i++) {
					scriptMap[i][0] = dis.readShort();
					scriptMap[i][1] = dis.readShort();
					scriptMap[i][2] = dis.readShort();
					scriptMap[i][3] = dis.readShort();
					scriptMap[i][4] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("load All script is failed..");
		}
		// The script groups are loaded even when the map file failed.
		loadLevelScriptsBin(arrayIndex);
	}

	/**
	 * For each group and line, the split parameters, or null when the line is only an opcode.
	 */
	public static String[][][] levelScriptParams;
	/**
	 * For each group and line, the opcode: the first character of the line.
	 */
	public static byte[][] levelScriptOps;
	/**
	 * Names read from /coscript.t in file order.
	 */
	public static String[] coScriptNames;
	public static String[][][] coScriptParams;
	public static byte[][] coScriptOps;
	/**
	 * Rows of 5 shorts read from the level's scriptmap file.
	 */
	public static short[][] scriptMap;
	/**
	 * Set by both loadLevelScripts and loadCoScripts, so it holds whichever ran last.
	 */
	private static int scriptCount;

	//加载剧情资源
	public static void loadCoScripts() {
		DataInputStream dis = null;
		int i;
		try {
			// Layout: 4 header bytes, a signed short count, then that many UTF strings.
			dis = new DataInputStream("/coscript.t".getClass().getResourceAsStream("/coscript.t"));
			dis.skip(4);
			coScriptNames = null;
			System.gc();
			scriptCount = dis.readShort();
			if (scriptCount > 0) {
				coScriptNames = new String[scriptCount];
				for (i = 0; i < coScriptNames.length; i++) {
					coScriptNames[i] = dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("load co script is failed..");
		}
	}

	public final void loadCoScriptData() {
		DataInputStream dis = null;
		int lineCount, i, j;
		try {
			// Same format as the level scripts: a 4-byte header, a short group count, a table of 4
			// bytes per group that is skipped, then for each group an int line count and UTF
			// lines.
			dis = new DataInputStream("/coscript.bin".getClass().getResourceAsStream("/coscript.bin"));
			dis.skip(4);
			coScriptParams = null;
			coScriptOps = null;
			System.gc();
			short groupCount = dis.readShort();
			if (groupCount > 0) {
				coScriptParams = new String[groupCount][][];
				coScriptOps = new byte[groupCount][];
				dis.skip(groupCount << 2);
				System.out.println("Co Script Count = " + groupCount);
				for (i = 0; i < groupCount; i++) {
					lineCount = dis.readInt();
					coScriptParams[i] = null;
					coScriptOps[i] = null;
					if (lineCount > 0) {
						coScriptParams[i] = new String[lineCount][];
						coScriptOps[i] = new byte[lineCount];
						for (j = 0; j < lineCount; j++) {
							String str = dis.readUTF();
							// Character 0 is the opcode. Character 1 is a single digit giving the
							// parameter count, so "A2x,y" becomes opcode 'A' with parameters "x"
							// and "y".
							coScriptOps[i][j] = (byte) str.charAt(0);
							if (str.length() > 1) {
								// The digit sizes the array first, and splitString fills it.
								coScriptParams[i][j] = new String[str.charAt(1) - 48];
								coScriptParams[i][j] = splitString(str, ",", coScriptParams[i][j]);
							}
						}
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("Load script /coscript.bin is error....");
		}
	}

	//加载本关脚本
	private void loadLevelScriptsBin(int arrayIndex) {
		DataInputStream dis = null;
		int i, j, lineCount;
		try {
			// Reads /scriptN.bin for level N in the same layout as /coscript.bin.
			dis = new DataInputStream("/script".getClass().getResourceAsStream("/script" + arrayIndex + ".bin"));
			//抛弃文件头
			dis.skip(4);
			final short groupCount = dis.readShort();
			levelScriptParams = null;
			levelScriptOps = null;
			System.gc();
			if (groupCount > 0) {
				levelScriptParams = new String[groupCount][][];
				levelScriptOps = new byte[groupCount][];
				// Skips the per-group offset table; groups are read in sequence.
				dis.skip(groupCount << 2);
				System.out.println("level Script Count = " + groupCount);

				for (i = 0; i < groupCount; i++) {
					//本组的行数
					lineCount = dis.readInt();
					levelScriptParams[i] = null;
					levelScriptOps[i] = null;
					if (lineCount > 0)
					{

						// A group with zero lines keeps null arrays.
						levelScriptParams[i] = new String[lineCount][];
						levelScriptOps[i] = new byte[lineCount];
						//取出行
						for(j = 0; j < lineCount; j++)
						{
							//遍历行
							String str = dis.readUTF();
							//首字符为指令
							levelScriptOps[i][j] = (byte) str.charAt(0);

							//第二个字符为参数个数
							if (str.length() > 1) {

								//预设置多少段
								levelScriptParams[i][j] = new String[str.charAt(1) - 48];
								//按','拆分
								levelScriptParams[i][j] = splitString(str, ",", levelScriptParams[i][j]);
							}
						}
					}
				}
			}
			dis.close();
		} catch(Exception e) {
			System.out.println("Load script== /script" + arrayIndex + " is error....");
		}
	}

	/**
	 * Splits the text after its first two characters at each separator into resultArray and
	 * returns it. It returns null for null or empty text or a null array.
	 */
	private static String[] splitString(String sourceString, String separator, String[] resultArray) {
		if (sourceString == null || sourceString.length() == 0 || resultArray == null) {
			return null;
		}
		// Index 2 skips the opcode and the count digit.
		int offset = 2;
		int pos = sourceString.indexOf(separator);
		int count = 0;
		// A separator only counts when found past index 0.
		if (pos  > 0) {
			while (pos > 0) {
				// More pieces than the array holds throw ArrayIndexOutOfBoundsException, which the
				// caller's catch logs.
				resultArray[count++] = sourceString.substring(offset, pos);
				offset = pos + separator.length();
				pos = sourceString.indexOf(separator, offset);

			}
			resultArray[count++] = sourceString.substring(offset, sourceString.length());
		}else{
			// With no separator, everything after the first two characters is the single
			// parameter.
			count++;
			resultArray[0] = sourceString.substring(2, sourceString.length());
		}
		// A count mismatch is only logged; unfilled entries stay null.
		if (count != resultArray.length) {
			System.out.println("GetSplitString Param count is failed... result.length = " + resultArray.length + "  count = " + count);
		}

		return resultArray;
	}

	//从图块集文件中载入指定图片
	private static Image loadImage(String path, int imageId) {
		try {
			// Layout: 4 header bytes, a short count, then an int file offset for each image; each
			// image is an int size followed by PNG bytes.
			DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			// The skips count bytes read so far. For imageId 2 stored at offset 500, 4+2+8+4 = 18
			// bytes are consumed, so 482 more are skipped.
			dataInputStream.skip(4);
			//读文件中存储的图片数量
			dataInputStream.readShort();
			//跳过当前序号和之前
			dataInputStream.skip(imageId << 2);
			//减去文件头和当前选择图片的数据头 跳过长度
			dataInputStream.skip(dataInputStream.readInt() - 4 - 2 - (imageId << 2) - 4);
			// 读取图片大小
			byte[] imageData = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(imageData, 0, imageData.length);
			//实例化图片
			Image image = Image.createImage(imageData, 0, imageData.length);
			dataInputStream.close();
			return image;
		} catch (Exception e) {
		}
		// Any failure returns null after logging the id.
		System.out.println("hnd load " + imageId + " failed...");
		return null;
	}

	//图块层数集合
	public static short[][] tileLayers;

	//地图图块图像
	private static Image[] tileImages;

	//地图图层使用的图块集编号
	private static int[] layerTilesets;

	//图块集每行的图块数
	private static int[] layerColumns;

	/**
	 * Map size in tiles, read from the header of layer 0 only.
	 */
	public static int mapWidth, mapHeight;

	/**
	 * A 272x352 buffer holds 17x22 tiles of layer 0, two tiles more than the 240x320 view on each
	 * axis. Tiles wrap into it modulo its size.
	 */
	private static Image backBuffer;

	/**
	 * Index of the top layer, layer count minus 1.
	 */
	public static int maxLayer = 2;

	private static int layerBase;

	/**
	 * Drawing context of backBuffer, used by drawTileRegion.
	 */
	private static Graphics backGraphics;

	/**
	 * 加载大地图
	 *
	 * @param levelIndex 地图ID
	 */
	private static void loadMap(int levelIndex) {
		DataInputStream dis = null;
		try {
			//从文件流中读取数据
			dis = openBlockStream("/mapdata.bin", levelIndex);
			dis.skipBytes(4);
			//layerCount即当前levelindex的mapData数量
			byte layerCount = dis.readByte();

			System.out.println("layer =  " + layerCount);
			tileLayers = new short[layerCount][];
			layerTilesets = new int[layerCount];
			tileImages = new Image[layerCount];
			layerColumns = new int[layerCount];
			//图层底端
			layerBase = 0;
			maxLayer = layerCount - 1;
			for (int i = 0; i < layerCount; i++) {
				// Each layer names a tileset image by a signed byte. A negative id leaves the
				// image null, so getWidth at the end of the loop throws and the catch stops the
				// load.
				layerTilesets[i] = dis.readByte();
				if (layerTilesets[i] >= 0) {
					tileImages[i] = loadImage("/tileset.bin", layerTilesets[i]);
				} else {
					System.out.println("Load image id is error....");
				}
				// Width and height come from layer 0; later layers skip theirs, so every layer is
				// read at the first layer's size.
				if (i == 0) {
					mapWidth = dis.readUnsignedShort();
					mapHeight = dis.readUnsignedShort();
				} else {
					dis.skip(4);
				}
				dis.skipBytes(2);
				int tileCount = mapWidth * mapHeight;
				tileLayers[i] = new short[tileCount];
				// Row-major order: tile (col, row) is at row * mapWidth + col.
				for (int l = 0; l < tileCount; l++) {
					tileLayers[i][l] = dis.readShort();
				}
				//获取tile列数
				layerColumns[i] = (tileImages[i].getWidth() / 16);

			}
			// The highest camera X: 40 tiles give 640 - 240 - 1 = 399.
			maxCameraX = ((mapWidth << 4) -240)-1;
			maxCameraY = ((mapHeight << 4) - 320)-1;
			cameraX = 0;
			cameraY = 0;
			// A fresh map forces drawTiles to fill the whole buffer.
			cameraDirty = true;
			backBuffer = Image.createImage(272, 352);
			backGraphics = backBuffer.getGraphics();
			// Errors while reading are swallowed and leave the fields partly set.
			dis.close();
		} catch (Exception e) {
		}
	}

	private static int blockCount;

	//打开数据文件并定位到指定数据块
	private static DataInputStream openBlockStream(String blockPath, int levelIndex) throws IOException {
		// Layout: 4 header bytes, an unsigned short block count, then an int file offset per
		// block. Index 1 at offset 300 consumes 4+2+4+4 = 14 bytes, then skips 286.
		DataInputStream dataInputStream = new DataInputStream(blockPath.getClass().getResourceAsStream(blockPath));
		dataInputStream.skip(4);
		//读取数据块的数量
		blockCount = dataInputStream.readUnsignedShort();
		System.out.println("s_blockNum = "+blockCount);
		//跳到该数据块的偏移量
		dataInputStream.skip(levelIndex << 2);
		dataInputStream.skip(dataInputStream.readInt() - 4 - 2 - (levelIndex << 2) - 4);
		return dataInputStream;
	}

	/**
	 * Top-left of the view in map pixels, kept within 0..maxCameraX and 0..maxCameraY.
	 */
	public static int cameraX, cameraY;
	private static int maxCameraX, maxCameraY;
	/**
	 * Bias added to each camera step, direction sign times cameraCount.
	 */
	private static int cameraStepX, cameraStepY;
	/**
	 * Set to 10 when the facing changes on that axis and lowered by 1 each update to a minimum of
	 * 1.
	 */
	private static int cameraCountX, cameraCountY;
	private static int cameraDirX = 1, cameraDirY = 1;
	/**
	 * Starts at a value no direction uses, so the first update always sets the bias.
	 */
	private static int lastCameraDir = -100;
	/**
	 * Camera target in 8.8 fixed point, used while cameraFollowing is set.
	 */
	private static int cameraTargetX, cameraTargetY, cameraTargetDir;
	/**
	 * Facing used for the camera's lead: 0 looks down, 1 up, 2 left, 3 right.
	 */
	private static int cameraDir;
	/**
	 * True while the camera tracks a scripted target instead of the player.
	 */
	static boolean cameraFollowing = false;

	static void jumpCamera(int pixelX, int pixelY, int dir) {
		// Resetting to 0 before a forced update makes the snap land exactly on the clamped target.
		cameraX = 0;
		cameraY = 0;
		cameraTargetX = pixelX<<8;
		cameraTargetY = pixelY<<8;
		cameraTargetDir = dir;
		cameraFollowing = true;
		updateCamera(true);
	}

	/**
	 * The camera glides to the target over several updates; the state stays 4 until updateCamera
	 * finds it there.
	 */
	static void moveCameraTo(int pixelX, int pixelY, int dir) {
		cameraTargetX = (pixelX << 8);
		cameraTargetY = (pixelY << 8);
		cameraTargetDir = dir;
		cameraFollowing = true;
		GameEngine.setCommandState(4);
	}

	/**
	 * Returns the camera move for one frame. A gap no larger than the step is taken whole.
	 * Otherwise the move is 1, 2 or 4 pixels by the size of the gap, plus the step when the step
	 * points the same way. delta 100 and step 10 give 90, then 4, then 14. delta 100 and step -5
	 * give 4. delta -40 and step 0 give -2.
	 */
	private static int approachValue(int delta, int step) {
		if (Math.abs(delta) > Math.abs(step)) {
			if (step != 0 && delta / step > 0) {
				delta -= step;
			}

			if (delta > 0) {
				if (delta < 32) {
					delta = 1;
				} else if (delta < 64) {
					delta = 2;
				} else {
					delta = 4;
				}

				if (step > 0) {
					delta += step;
				}
			} else {
				if (delta > -32) {
					delta = -1;
				} else if (delta > -64) {
					delta = -2;
				} else {
					delta = -4;
				}

				if (step < 0) {
					delta += step;
				}
			}
		}
		return delta;
	}

	//相机更新
	static void updateCamera(boolean force) {
		int desiredY = 0;
		int desiredX = 0;
		// A walking actor replaces the fixed target on every update.
		if (cameraFollowing && followTarget != null) {
			System.out.println("currMoveActor ！= null");
			System.out.println("cameraFollow");
			cameraTargetX = followTarget.posX;
			cameraTargetY = followTarget.posY;
			cameraTargetDir = followTarget.direction;
		}
		if (cameraFollowing) {
			// Centers the target: 120 and 160 are half the view. Y is aimed at the middle of the
			// player's hitBox even when following another target. y 400 with hitBox top -30 and
			// bottom 0 gives 400 - 15 - 160 = 225.
			desiredX = (cameraTargetX >> 8) - 120;
			desiredY = (cameraTargetY >> 8) + player.hitBox[1] + ((player.hitBox[3] - player.hitBox[1]) >> 1) - 160;
			cameraDir = cameraTargetDir;
		} else {
			desiredX = (player.posX >> 8) - 120;
			desiredY = (player.posY >> 8) + player.hitBox[1] + ((player.hitBox[3] - player.hitBox[1]) >> 1) - 160;
			cameraDir = player.direction;
		}
		// The view leads 40 pixels vertically or 30 pixels horizontally in the facing direction.
		if (cameraDir == 0) {
			desiredY += 40;
		} else if (cameraDir == 1) {
			desiredY -= 40;
		} else if (cameraDir == 2) {
			desiredX -= 30;
		} else if (cameraDir == 3) {
			desiredX += 30;
		}
		// A target past the map edge is reached where the clamp below stops the camera.
		desiredX = Math.min(Math.max(desiredX, 0), maxCameraX);
		desiredY = Math.min(Math.max(desiredY, 0), maxCameraY);

		int dx = desiredX - cameraX;
		int dy = desiredY - cameraY;
		//方向改变时重新设置相机加速
		if (lastCameraDir != cameraDir) {
			if (cameraDir == 0) {
				cameraCountY = 10;
				cameraDirY = 1;
			} else if (cameraDir == 1) {
				cameraCountY = 10;
				cameraDirY = -1;
			} else if (cameraDir == 2) {
				cameraCountX = 10;
				cameraDirX = -1;
			} else if (cameraDir == 3) {
				cameraCountX = 10;
				cameraDirX = 1;
			}
		}
		// The bias is read before it decays, so after a turn it runs 10, 9, ... down to 1.
		cameraStepX = cameraDirX * cameraCountX;
		cameraStepY = cameraDirY * cameraCountY;
		if (--cameraCountX <= 0) {
			cameraCountX = 1;
		}
		if (--cameraCountY <= 0) {
			cameraCountY = 1;
		}
		lastCameraDir = cameraDir;
		// Forced updates move the whole distance at once and mark the buffer for a full redraw.
		if (force) {
			cameraDirty = true;
			cameraX += dx;
			cameraY += dy;
			System.out.println("s_camX = " + cameraX);
			System.out.println("s_camY = " + cameraY);
			System.out.println("offsetX = " + dx);
			System.out.println("offsetY = " + dy);
		} else {
			cameraX += approachValue(dx, cameraStepX);
			cameraY += approachValue(dy, cameraStepY);
		}
		// Following ends on an update that starts at the target, or while a scripted walk runs.
		// State 3 is set here only with no walker, since updateFollow handles the walker's end.
		if ((cameraFollowing && dx == 0 && dy == 0) || followMoving) {
			if (followTarget == null) {
				GameEngine.setCommandState(3);
			}
			cameraFollowing = false;
		}
		// A final clamp keeps the view inside the map after any move.
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > maxCameraY) {
			cameraY = maxCameraY;
		}
	}

	/**
	 * 直接画出第二层图块 参数不使用
	 */
	protected static void drawVisibleTiles(int layerIndex) {
		//取得地图块的起始范围
		minCol = (cameraX >> 4);
		// The range is not clamped to the map. An index outside the layer throws, is caught, and
		// leaves tileValue from the previous cell.
		minRow = (cameraY >> 4);
		//取得地图块结束范围 240(宽), 320(高)
		maxCol = (cameraX + 240 >> 4);
		maxRow = (cameraY + 320 >> 4);

		//遍历图块
		for (int rowIndex = minRow; rowIndex <= maxRow; ++rowIndex) {
			for (int colIndex = minCol; colIndex <= maxCol; ++colIndex) {
				try {
					tileValue = tileLayers[1][rowIndex * mapWidth + colIndex];
				} catch (Exception ex) {
				}
				// Tiles inside the safe rectangle are skipped unless fullRedraw is set.
				if (tileValue != -1 && (fullRedraw || (colIndex < safeLeft) || (colIndex > safeRight) || (rowIndex < safeTop) || (rowIndex > safeBottom))) {
					// Screen position: with cameraX 37, minCol is 2 and the fine offset is 5, so
					// column 3 lands at x 11.
					dstX = -(cameraX & 0xF) + (colIndex - minCol << 4);
					dstY = -(cameraY & 0xF) + (rowIndex - minRow << 4);
					tileIndex = tileValue & 0x1FFF;
					flip = 0;
					//翻转方式
					flip = tileFlip((tileValue & 0x4000) != 0, (tileValue & 0x2000) != 0);
					// layerColumns gives tiles per tileset row: index 25 in a 10-wide set starts
					// at (80, 32).
					srcX = ((tileIndex % layerColumns[1]) << 4);
					srcY = ((tileIndex / layerColumns[1]) << 4);
					GameEngine.graphics.setClip(dstX, dstY, 16, 16);
					if (flip == 0) {
						GameEngine.graphics.drawImage(tileImages[1], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
					} else {
						// drawRegion is used only when a flip transform is needed.
						GameEngine.graphics.drawRegion(tileImages[1], srcX, srcY, 16, 16, flip, dstX, dstY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	//地图上四边坐标
	private static int minCol,minRow,maxCol,maxRow;

	//图块重绘制地图事件
	protected static void drawTiles() {
		// Counts calls for this class's frameCounter.
		frameCounter++;
		//地图起始格子位置
		minCol = (cameraX >> 4);
		// Visible tile range; the clamps below keep it inside the map.
		minRow = (cameraY >> 4);
		//终点格子位置
		maxCol = (cameraX + 240 >> 4);
		maxRow = (cameraY + 320 >> 4);

		if (minCol < 0) {
			minCol = 0;
		}

		if (minRow < 0) {
			minRow = 0;
		}

		if (maxCol > mapWidth - 1) {
			maxCol = mapWidth - 1;
		}

		if (maxRow > mapHeight - 1) {
			maxRow = mapHeight - 1;
		}
		//需要全部重绘缓冲
		if (cameraDirty) {
			// When the buffer is dirty, every visible tile is redrawn into it.
			drawTileRegion(minCol, minRow, maxCol, maxRow);
			prevMinCol = minCol;
			prevMaxCol = maxCol;
			prevMinRow = minRow;
			prevMaxRow = maxRow;
			cameraDirty = false;
		}else {
			// Otherwise only newly exposed columns are drawn, because the buffer is larger than
			// the view and still holds the rest. maxCol 14 moving to 15 draws column 15 alone.
			if (minCol != prevMinCol || maxCol != prevMaxCol) {
				if (maxCol > prevMaxCol) {
					drawTileRegion(prevMaxCol + 1, minRow, maxCol, maxRow);
				} else { // 左半边
					if (minCol < prevMinCol) {
						drawTileRegion(minCol, minRow, prevMinCol - 1, maxRow);
					}
				}
				prevMinCol = minCol;
				prevMaxCol = maxCol;
			}
			if (minRow != prevMinRow || maxRow != prevMaxRow) {
				// New rows are drawn across the column range updated above.
				if (maxRow > prevMaxRow) { // bottom half
					drawTileRegion(minCol, prevMaxRow + 1, maxCol, maxRow);
				} else { // 顶半边
					if (minRow < prevMinRow) {
						drawTileRegion(minCol, minRow, maxCol, prevMinRow - 1);
					}
				}
				prevMinRow = minRow;
				prevMaxRow = maxRow;
			}
		}
		// Buffer positions are view positions modulo the buffer size, matching the %17 and %22
		// tile placement in drawTileRegion.
		bufX0 = cameraX % 272;
		bufY0 = cameraY % 352;
		bufX1 = (cameraX + 240) % 272;
		bufY1 = (cameraY + 320) % 352;
		// An end position below the start means the view straddles the buffer's edge. cameraX 100
		// gives 100 and 340 % 272 = 68, so the view is split at 172 pixels.
		noWrapX = bufX0 < bufX1;
		noWrapY = bufY0 < bufY1;
		if (noWrapX && noWrapY) {
			// no wrapping; copy one region
			drawBackBuffer(bufX0, bufY0, 240, 320, 0, 0);
		} else if (noWrapY) {
			// wraps horizontally; two regions side by side
			splitW = 272 - bufX0;
			// The right strip of the buffer fills the left of the screen, and the buffer's start
			// fills the rest.
			drawBackBuffer(bufX0, bufY0, splitW, 320, 0, 0);
			drawBackBuffer(0, bufY0, bufX1, 320, splitW, 0);
		} else if (noWrapX) {
			// wraps vertically; two regions one above the other
			splitH = 352 - bufY0;
			drawBackBuffer(bufX0, bufY0, 240, splitH, 0, 0);
			drawBackBuffer(bufX0, 0, 240, bufY1, 0, splitH);
		} else {
			// wraps both ways; four regions
			splitW2 = 272 - bufX0;
			splitH2 = 352 - bufY0;
			drawBackBuffer(bufX0, bufY0, splitW2, splitH2, 0, 0);// draw "top left" region
			drawBackBuffer(0, bufY0, bufX1, splitH2, splitW2, 0); // draw "top right" region
			drawBackBuffer(bufX0, 0, splitW2, bufY1, 0, splitH2);// draw "bottom left" region
			drawBackBuffer(0, 0, bufX1, bufY1, splitW2, splitH2);// draw "bottom right" region
		}
	}

	private static int tileCol, tileRow, tileValue;

	private static int dstX, dstY, tileIndex, flip;

	private static int srcX, srcY;

	private static int splitW, splitH;

	private static int splitW2, splitH2;
	//上次更新的值，优化整个游戏界面非文字部分绘图
	private static int prevMinCol, prevMaxCol, prevMinRow, prevMaxRow;

	/**
	 * When true, drawVisibleTiles draws every visible tile of layer 1.
	 */
	public static boolean fullRedraw = true;

	/**
	 * Tile rows and columns of layer 1 that drawVisibleTiles skips while fullRedraw is false.
	 */
	public static int safeLeft, safeRight, safeTop, safeBottom;

	private static int bufX0,bufX1,bufY0,bufY1;

	public static int shakeAmount;

	public static int shakeOffset;
	public static int scratchC;
	public static int shakeDirection;
	private static boolean noWrapX,noWrapY;

	/**
	 * Set by loadMap and forced camera updates; drawTiles clears it after a full buffer redraw.
	 */
	static boolean cameraDirty;

	private static void drawTileRegion(int leftCol, int topRow, int rightCol, int bottomRow) {
		for (tileRow = topRow; tileRow <= bottomRow; ++tileRow) {
			for (tileCol = leftCol; tileCol <= rightCol; ++tileCol) {
				// Only layer 0 goes into the back buffer.
				tileValue = tileLayers[0][tileRow * mapWidth + tileCol];
				// Tiles wrap at 17 columns and 22 rows, the back buffer's size in tiles.
				dstX = (tileCol % 17 << 4);
				dstY = (tileRow % 22 << 4);
				tileIndex = tileValue & 0x1FFF;
				flip = 0;
				// set up transform matrix (flip X/Y)
				flip = tileFlip((tileValue & 0x4000) != 0, (tileValue & 0x2000) != 0);
				// calculate x/y coordinates of tile in tileset
				srcX = ((tileIndex % layerColumns[0]) << 4);
				// The source cell comes from the tile index and the tileset's column count.
				srcY = ((tileIndex / layerColumns[0]) << 4);
				// set clip region to specified tile and draw
				backGraphics.setClip(dstX, dstY, 16, 16);
				// if transform needed... use drawRegion...
				if (flip == 0) {
					backGraphics.drawImage(tileImages[0], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
				} else {
					backGraphics.drawRegion(tileImages[0], srcX, srcY, 16, 16, flip, dstX, dstY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private static void drawBackBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
		// Copies a region of the back buffer to the screen; it does nothing while there is no
		// graphics context.
		if (GameEngine.graphics != null) {
			GameEngine.graphics.setClip(destX, destY, width, height);
			// Shifting the buffer places its (srcX, srcY) at the destination, and the clip limits
			// the copy to width by height.
			GameEngine.graphics.drawImage(backBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the MIDP Sprite transform constant for drawRegion: 0 is TRANS_NONE, 2 is
	 * TRANS_MIRROR (horizontal flip), 1 is TRANS_MIRROR_ROT180 (vertical flip), and 3 is
	 * TRANS_ROT180 (both flips).
	 */
	private static int tileFlip(boolean flipX, boolean flipY) {
		if (!flipX && !flipY) {
			return 0;
		} else if (flipX && !flipY) {
			return 2;
		} else if (!flipX && flipY) {
			return 1;
		}
		return 3;
	}


}
