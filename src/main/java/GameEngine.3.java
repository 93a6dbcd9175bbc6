import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas; this part draws the in-game menu tabs on the 240x320 screen and applies their key
 * input. All menu state is kept in static fields.
 */
public final class GameEngine extends Canvas implements Runnable {
   private static boolean paused;
   public static Graphics graphics;
   private static SceneManager gameState;
   private static Image menuImage = null;
   public static Image itemIcons = null;
   private static Image panelImage = null;
   private static Image jinglingImage = null;
   private static int[] jingleFrames = null;
   private static int[] buttonFrames = null;
   private static Image bgImage = null;
   private static int[] bgData = null;
   public static Image cursorImage = null;
   public static ScriptRunner activeSprite = null;
   private static Image menuImage2 = null;
   private static int[] menuFrames = null;
   private static Image background = null;
   private static int[] bgFrames = null;
   private static Image zhizhuImage = null;
   private static Image packageImage = null;
   private static ScriptRunner packageSprite = null;
   private static ScriptRunner packageSelSprite = null;
   private static Image[] animFrames = null;
   public static Image bagImage = null;
   public static int[] clipRects = null;
   private static Image recordImage = null;
   public static ScriptRunner dialogSprite = null;
   static final Font font;
   static int pageIndex;
   /**
    * Current menu tab: 0..6 while browsing, or 8 while an entry of tab 3 is open.
    */
   private static int loadedCount;
   private static int idleCounter;
   public static int[] heartLayout;
   public static Image bufferImage;
   public static Image logoImage;
   private static String statusText;
   private static String[] helpLines;
   private static int helpPage;
   private static int menuMode;
   private static int spriteIndex;
   private static int messageTimer;
   private static boolean buttonHeld;
   static int mode;
   static int counter;
   private static boolean dialogOpen;
   private static String playerName;
   private static int originX;
   private static int originY;
   private static int panelWidth;
   private static int panelHeight;
   public static int[] frameBounds;
   private static int[] anchorRect;
   private static int[] outerRect;
   private static int[] hitboxX;
   private static int[] frameIndexes;
   private static int[] animDurations;
   private static int[] animFrames2;
   /**
    * Hotkey slots: -1 when empty, otherwise a bag item id, or 256 | skill index, with bit 256
    * telling the two apart.
    */
   static final int[] emptySlots;
   private static int[] slotItems;
   private static int[] itemStats;
   private static int[] deltaFrames;
   private static int[] equipIds;
   private static int bagFullCode;
   private static int emptyCode;
   private static int lastResult;
   private static int bossPhase;
   /**
    * Parallel with bagCounts: the item id and the stack size of each bag cell.
    */
   private static byte[] bagItems;
   private static byte[] bagCounts;
   private static int[] attackPair;
   private static int[] cursorMax;
   private static int[] cursorStep;
   private static int[] critPair;
   /**
    * Bits for the open layers of the current tab. Bit 1 means the tab has focus and higher bits
    * are popups whose meaning depends on the tab; 0 means the tabs themselves are being switched.
    */
   private static int modeFlags;
   private static int eventCount;
   private static int eventIndex;
   private static int eventTimer;
   private static int dropCount;
   private static String confirmText;
   private static String promptText;
   private static String descText;
   private static String[] dialogSpeakers;
   private static int recipeCount;
   private static String[][] menuTexts;
   private static int[] slotIds;
   private static int equipMax;
   private static int equipSelected;
   private static int levelRank;
   private static int[] cursorResult;
   private static int itemKind;
   private static boolean confirmFlag;
   private static int pressedKeys;
   private static long lastKeyTime;
   private static String[][] recordNames;
   private static long lastSaveTime;
   /**
    * Play time per record page in milliseconds.
    */
   private static int[] recordTimes;
   private static String[] itemNames3;
   private static String descText2;

   // Draws the current tab of the in-game menu and handles its keys.
   private static void renderAndUpdate() {
      panelWidth = 174;
      panelHeight = 216;
      // Centres the 174x216 panel on the 240x320 screen; subtraction binds tighter than >>, so x
      // is (240 - 174) >> 1 = 33 and y is (320 - 216) >> 1 = 52.
      originX = 240 - panelWidth >> 1;
      originY = 320 - panelHeight >> 1;
      if (loadedCount == 4) {
         packageSprite.setAction(loadedCount, false);
         packageSprite.draw(packageImage, originX, originY);
         graphics.setClip(0, 0, 240, 320);
         graphics.setFont(font);
         drawShadowText(statusText, 240 - graphics.getFont().stringWidth(statusText) >> 1, 80, 16777215, 6702642);
         // Each map tile becomes 2 pixels, so the minimap is mapWidth*2 by mapHeight*2 and is
         // centred the same way; a 40x30 map gives origin (80, 130).
         originX = 240 - (SceneManager.mapWidth << 1) >> 1;
         originY = 320 - (SceneManager.mapHeight << 1) >> 1;
         graphics.setColor(6612223);
         // The border sits 3 pixels outside the map area and the fill 1 pixel outside.
         graphics.drawRect(originX - 3, originY - 3, (SceneManager.mapWidth << 1) + 6, (SceneManager.mapHeight << 1) + 6);
         graphics.setColor(374271);
         graphics.fillRect(originX - 1, originY - 1, (SceneManager.mapWidth << 1) + 2, (SceneManager.mapHeight << 1) + 2);
         graphics.setColor(11263);
         // minimap: one 2x2 dot per non-empty tile
         for (int row = 0; row < SceneManager.mapHeight; row++) {
            for (int col = 0; col < SceneManager.mapWidth; col++) {
               // Negative tile values mark empty cells; the layer is row-major with mapWidth
               // entries per row.
               if (SceneManager.tileLayers[SceneManager.bufferImage][row * SceneManager.mapWidth + col] >= 0) {
                  graphics.fillRect(originX + (col << 1), originY + (row << 1), 2, 2);
               }
            }
         }

         for (int i = 0; i < SceneManager.activeCount; i++) {
            // Only kind 0 and kinds 7 through 25 that are visible appear on the minimap; kind 0
            // gets its own colour and the rest are red (0xFF0000).
            if ((SceneManager.activeActors[i].kind == 0 || SceneManager.activeActors[i].kind >= 7 && SceneManager.activeActors[i].kind <= 25) && SceneManager.activeActors[i].isVisible()) {
               if (SceneManager.activeActors[i].kind == 0) {
                  graphics.setColor(4645633);
               } else {
                  graphics.setColor(16711680);
               }

               // Positions are fixed point with 8 fraction bits: >> 8 gives pixels, adding
               // hitOffset and >> 4 gives a 16-pixel tile, and << 1 gives the minimap dot.
               // Example: posX 20480 with hitOffset 0 is pixel 80, tile 5, dot at originX + 10.
               graphics.fillRect(originX + ((SceneManager.activeActors[i].posX >> 8) + SceneManager.activeActors[i].hitOffset[0] >> 4 << 1),
                       originY + ((SceneManager.activeActors[i].posY >> 8) + SceneManager.activeActors[i].hitOffset[1] >> 4 << 1), 2, 2);
            }
         }
      } else {
         packageSprite.setAction(loadedCount, false);
         packageSprite.draw(packageImage, originX, originY);
         if (loadedCount == 0) {
            SceneManager.player.sprite.setAction(SceneManager.player.sprite.action, false);
            SceneManager.player.drawAt(-originX - 31, -originY - 51);
            drawSpriteText(String.valueOf(Player.playerName), originX + 42, originY + 63, -1, 0);
            SceneManager.drawNumber(originX + 87, originY + 35, SceneManager.player.rank);
            frameBounds = packageSprite.getFrame(0, 0, 27);
            drawProgressBar(originX + frameBounds[0], originY + frameBounds[1], frameBounds[2], frameBounds[3], 255, Player.mp, Player.maxMp);
            drawSpriteText(String.valueOf(Player.mp) + "/", originX + 117, originY + 60, -1, 0);
            drawSpriteText(String.valueOf(Player.maxMp), originX + 117, originY + 60, 1, 0);
            drawSpriteText(String.valueOf(SceneManager.player.attack), originX + 87, originY + 79, -1, 0);
            drawImageRegion(jinglingImage, originX + 87 + 25, originY + 78, jingleFrames, levelRank, 0);
            drawSpriteText(String.valueOf(SceneManager.player.defense), originX + 87, originY + 96, -1, 0);
            drawSpriteText(String.valueOf(SceneManager.player.agility), originX + 87, originY + 113, -1, 0);
            drawProgressBar(originX + 41, originY + 135, 117, 12, 65280, Player.hitCount, Player.hitLimit);
            drawSpriteText(String.valueOf(Player.hitCount) + "/", originX + 96, originY + 135, -1, 0);
            drawSpriteText(String.valueOf(Player.hitLimit), originX + 96, originY + 135, 1, 0);
            drawSpriteText(String.valueOf(SceneManager.player.luck), originX + 87, originY + 153, -1, 0);
            drawSpriteText(String.valueOf(Player.gold), originX + 87, originY + 170, -1, 0);
         } else if (loadedCount == 1) {
            SceneManager.player.sprite.setAction(SceneManager.player.sprite.action, false);
            SceneManager.player.drawAt(-originX - 37, -originY - 78);
            drawSpriteText(String.valueOf(SceneManager.player.level), originX + 49, originY + 91, -1, 0);

            for (int i = 0; i < hitboxX.length; i++) {
               frameBounds[0] = 84;
               // clipRects holds four ints per row: x, y, width, height of a region of bagImage.
               // Clipping to that size and offsetting the image by (x, y) draws only that region.
               // Anchor 20 is Graphics.TOP | LEFT.
               graphics.setClip(originX + frameBounds[0] + 2, originY + hitboxX[i], clipRects[(i << 2) + 2], clipRects[(i << 2) + 3]);
               graphics.drawImage(bagImage, originX + frameBounds[0] + 2 - clipRects[i << 2], originY + hitboxX[i] - clipRects[(i << 2) + 1], 20);
               drawSpriteText(String.valueOf(animFrames2[i]) + "/", originX + 115, originY + hitboxX[i] + 1, -1, 0);
               drawSpriteText(String.valueOf(animDurations[i]), originX + 115, originY + hitboxX[i] + 1, 1, 0);
            }

            if ((modeFlags & 1) != 0) {
               if ((modeFlags & 4) != 0) {
                  if (!buttonHeld) {
                     // -5 and -3 clear bits 4 and 2, so the message layer and the upgrade prompt
                     // both close once buttonHeld is false.
                     modeFlags = (modeFlags &= -5) & -3;
                  }
               } else if ((modeFlags & 8) != 0) {
                  drawSelectedItem(0, originX, originY);
               } else if ((modeFlags & 2) != 0) {
                  panelWidth = 34;
                  panelHeight = 43;
                  originX = 240 - panelWidth >> 1;
                  originY = 320 - panelHeight >> 1;
                  packageSelSprite.setAction(0, true);
                  packageSelSprite.draw(packageImage, originX, originY);
                  frameBounds = packageSelSprite.getFrame(0, 0, 6 + eventIndex);
                  drawCorners(originX + frameBounds[0] - 4, originY + frameBounds[1] - 2, 31, 16);
               } else {
                  frameBounds[0] = 94;
                  drawCorners(originX + frameBounds[0], originY + hitboxX[eventCount], 40, 15);
                  panelWidth = 153;
                  panelHeight = 52;
                  startText(confirmText, originX + 4, originY + 133, panelWidth, panelHeight);
                  scrollText();
               }
            }
         } else if (loadedCount == 2) {
            SceneManager.player.sprite.setAction(SceneManager.player.sprite.action, false);
            SceneManager.player.drawAt(-originX - 45, -originY - 57);

            for (int slot = 0; slot < slotItems.length; slot++) {
               if (slotItems[slot] >= 0) {
                  frameBounds = packageSprite.getFrame(0, 0, slot + 14);
                  graphics.setClip(originX + frameBounds[0], originY + frameBounds[1], 16, 16);
                  // itemIcons is a sheet of 16x16 icons, 10 per row: item 23 is column 3, row 2,
                  // so the sheet is shifted by (48, 32) under the 16x16 clip. The extra 2 moves
                  // the icon 2 pixels down inside its cell.
                  graphics.drawImage(itemIcons, originX + frameBounds[0] - (slotItems[slot] % 10 << 4), originY + frameBounds[1] - (slotItems[slot] / 10 << 4) + 2, 20);
               }
            }

            // Entry 1 is never shown: the index jumps from 0 to 2.
            for (int i = 0; i < deltaFrames.length; i++) {
               if (i == 1) {
                  i = 2;
               }

               // Colour 2 for a gain, 1 for a loss, 0 for no change.
               int color = 0;
               if (itemStats[i] > 0) {
                  color = 2;
               } else if (itemStats[i] < 0) {
                  color = 1;
               }

               frameBounds = packageSprite.getFrame(0, 0, deltaFrames[i]);
               // Positive values get an explicit plus sign; negative ones already carry a minus
               // from String.valueOf.
               if (itemStats[i] > 0) {
                  descText2 = "+" + itemStats[i];
               } else {
                  descText2 = String.valueOf(itemStats[i]);
               }

               drawSpriteText(descText2, originX + frameBounds[0] + 66, originY + frameBounds[1] + 2, -1, color);
            }

            drawItemGrid(packageSprite, bagItems, bagCounts, 19, originX, originY, 1);
            if ((modeFlags & 1) != 0) {
               if ((modeFlags & 2) != 0) {
                  frameBounds = packageSprite.getFrame(0, 0, 14 + eventIndex);
                  drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
               } else if ((modeFlags & 4) != 0) {
                  int popup = -1;
                  if ((modeFlags & 128) != 0) {
                     drawSelectedItem(1, originX, originY);
                  } else if ((modeFlags & 64) != 0) {
                     panelWidth = 50;
                     panelHeight = 34;
                     originX = 240 - panelWidth >> 1;
                     originY = 320 - panelHeight >> 1;
                     packageSelSprite.setAction(2, false);
                     packageSelSprite.draw(packageImage, originX, originY);
                     // Two-digit counts start further left so they stay inside the 50-pixel box.
                     if (dropCount >= 10) {
                        drawSpriteText(String.valueOf(dropCount), originX + 31, originY + 24, 1, 0);
                     } else {
                        drawSpriteText(String.valueOf(dropCount), originX + 38, originY + 24, 1, 0);
                     }
                  } else if ((modeFlags & 8) != 0) {
                     spriteIndex = 1;
                     popup = 0;
                     panelWidth = 40;
                     panelHeight = 17;
                  } else if ((modeFlags & 16) != 0) {
                     spriteIndex = 3;
                     popup = 1;
                     panelWidth = 34;
                     panelHeight = 42;
                  } else if ((modeFlags & 32) != 0) {
                     spriteIndex = 7;
                     popup = 2;
                     panelWidth = 34;
                     panelHeight = 42;
                  } else if (eventIndex >= 0) {
                     // Grid frames start at 19 and cover only the visible rows, so the scroll
                     // offset times the row length is subtracted. Example: index 9 with one row
                     // scrolled at 4 per row uses frame 24.
                     frameBounds = packageSprite.getFrame(0, 0, 19 + eventIndex - attackPair[1] * cursorStep[1]);
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
                  }

                  if (popup != -1) {
                     originX = 240 - panelWidth >> 1;
                     originY = 320 - panelHeight >> 1;
                     packageSelSprite.setAction(spriteIndex, true);
                     packageSelSprite.draw(packageImage, originX, originY);
                     if (popup == 0) {
                        drawCorners(originX, originY, panelWidth, panelHeight);
                     } else if (popup == 1) {
                        frameBounds = packageSelSprite.getFrame(0, 0, 6 + eventTimer);
                        // The width is doubled plus the margin, so the corners wrap both choices
                        // of the pair.
                        drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
                     } else if (popup == 2) {
                        frameBounds = packageSelSprite.getFrame(0, 0, 8 + eventTimer);
                        drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
                     }
                  }
               } else {
                  frameBounds = packageSprite.getFrame(0, 0, frameIndexes[eventCount]);
                  if (eventCount == 1) {
                     // The highlight stretches to fixed inner edges of the panel, 160x133 for the
                     // bag row and 84x72 for the equipment row.
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, 160 - frameBounds[0], 133 - frameBounds[1]);
                  } else {
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, 84 - frameBounds[0], 72 - frameBounds[1]);
                  }
               }

               // The prompt text shows in the equipment list and the bag, but not while assigning
               // a hotkey. Geometry is reset first because the popup branches above moved the
               // origin.
               if ((modeFlags & 2) != 0 || (modeFlags & 4) != 0 && (modeFlags & 128) == 0) {
                  panelWidth = 174;
                  panelHeight = 216;
                  originX = 240 - panelWidth >> 1;
                  originY = 320 - panelHeight >> 1;
                  frameBounds = packageSprite.getFrame(0, 0, 61);
                  // The first frame's rect is copied into anchorRect because frameBounds is
                  // replaced by later frame lookups.
                  System.arraycopy(frameBounds, 0, anchorRect, 0, anchorRect.length);
                  panelWidth = 158 - anchorRect[0];
                  panelHeight = 188 - anchorRect[1];
                  startText(promptText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  scrollText();
               }
            }
         } else if (loadedCount != 3 && loadedCount != 8) {
            if (loadedCount == 5) {
               SceneManager.player.sprite.setAction(SceneManager.player.sprite.action, false);
               SceneManager.player.drawAt(-originX - 35, -originY - 81);

               for (int i = 0; i < slotIds.length; i++) {
                  frameBounds = packageSprite.getFrame(0, 0, 30 + (i << 3));
                  if (slotIds[i] != -1) {
                     drawImageRegion(jinglingImage, originX + frameBounds[0] + 25, originY + frameBounds[1] + 3, jingleFrames, slotIds[i], 0);
                  }
               }

               if (equipSelected != -1) {
                  frameBounds = packageSprite.getFrame(0, 0, 23);
                  drawImageRegion(jinglingImage, originX + frameBounds[0] + 15, originY + frameBounds[1] + 2, jingleFrames, equipSelected, 0);
                  frameBounds = packageSprite.getFrame(0, 0, 22);
                  drawImageRegion(jinglingImage, originX + frameBounds[0] + 2, originY + frameBounds[1] + 2, jingleFrames, equipSelected + 5, 0);
               }

               if ((modeFlags & 1) != 0 && (modeFlags & 2) == 0) {
                  // Each pet row spans 8 frames: the highlight runs from the left edge of frame 22
                  // + 8n to the right edge of frame 29 + 8n.
                  System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 22 + (eventCount << 3)), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getFrame(0, 0, 29 + (eventCount << 3)))[0] + frameBounds[2] - anchorRect[0];
                  drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, panelWidth + 4, frameBounds[3] + 4);
               }

               System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 20), 0, anchorRect, 0, anchorRect.length);
               System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 18), 0, outerRect, 0, outerRect.length);
               // The hint text box runs from frame 20's top-left to frame 18's bottom-right.
               panelWidth = outerRect[0] + outerRect[2] - anchorRect[0];
               panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
               startText("上下选择使用哪个小精灵", originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
               scrollText();
               if ((modeFlags & 2) != 0) {
                  System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 30 + (eventCount << 3)), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getFrame(0, 0, 37 + (eventCount << 3)))[0] + frameBounds[2] - anchorRect[0];
                  drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, panelWidth + 4, frameBounds[3] + 4);
               }
            } else if (loadedCount == 6) {
               panelWidth = 174;
               panelHeight = 216;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               frameBounds = packageSprite.getFrame(0, 0, idleCounter + 22);
               drawCorners(originX + frameBounds[0] - 5, originY + frameBounds[1] - 3, frameBounds[2] + 10, frameBounds[3] + 8);
            }
         } else {
            if ((modeFlags & 2) != 0) {
               System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 18), 0, anchorRect, 0, anchorRect.length);
               System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, 19), 0, outerRect, 0, outerRect.length);
               // The description box is frame 18's width and reaches the bottom of frame 19.
               panelWidth = anchorRect[2];
               panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
               startText(descText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
               scrollText();
            } else if ((modeFlags & 1) != 0 || modeFlags == 0 || (modeFlags & 4) != 0) {
               panelWidth = 174;
               panelHeight = 216;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(9257224);

               // Row 0 is the dialogSpeakers entry; rows 1..recipeCount read menuTexts[row - 1].
               // equipIds holds two frame numbers per row, whose rect runs from the first frame's
               // top-left to the bottom of the second.
               for (int i = 0; i < recipeCount + 1; i++) {
                  System.arraycopy(frameBounds = packageSprite.getFrame(0, 0, equipIds[i << 1]), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getFrame(0, 0, equipIds[(i << 1) + 1]))[2];
                  panelHeight = frameBounds[1] + frameBounds[3] - anchorRect[1];
                  graphics.setClip(originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  graphics.setFont(font);
                  if (i == 0 && dialogSpeakers[0] != null) {
                     // Centres the string in the row: half the spare width and half the spare
                     // height past the font height.
                     graphics.drawString(dialogSpeakers[0], originX + anchorRect[0] + (panelWidth - graphics.getFont().stringWidth(dialogSpeakers[0]) >> 1), originY + anchorRect[1] + (panelHeight - graphics.getFont().getHeight() >> 1), 20);
                  } else {
                     graphics.drawString(menuTexts[i - 1][0], originX + anchorRect[0] + (panelWidth - graphics.getFont().stringWidth(menuTexts[i - 1][0]) >> 1), originY + anchorRect[1] + (panelHeight - graphics.getFont().getHeight() >> 1), 20);
                  }

                  if (i == eventCount && (modeFlags & 1) != 0 && (modeFlags & 4) == 0) {
                     drawCorners(originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  }
               }
            }

            if ((modeFlags & 4) != 0) {
               panelWidth = 34;
               panelHeight = 43;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               packageSelSprite.setAction(5, true);
               packageSelSprite.draw(packageImage, originX, originY);
               frameBounds = packageSelSprite.getFrame(0, 0, 6 + eventIndex);
               drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
            }
         }
      }

      // The message is drawn after the panel so it stays on top. The main panel geometry is
      // restored because popup branches overwrote it.
      drawMessage();
      panelWidth = 174;
      panelHeight = 216;
      originX = 240 - panelWidth >> 1;
      originY = 320 - panelHeight >> 1;
      // Tabs change only while modeFlags is 0, so the tab-3 detail view (8) is always left through
      // the close key first. Throughout this method key bit 8192 closes the current layer and 4352
      // confirms; 4360 is 4352 plus bit 8.
      if (modeFlags == 0) {
         if (isKeyPressed(1)) {
            // Tab switching cycles 0..6 and skips tab 1 both ways: left from 2 lands on 0, right
            // from 0 lands on 2. Tab 1 is never reached by these keys.
            if (--loadedCount < 0) {
               loadedCount = 6;
            }

            if (loadedCount == 1) {
               loadedCount = 0;
            }

            if (loadedCount == 4) {
               restorePlayer();
            } else {
               idleCounter = 0;
               resetPlayer();
            }

            clearSlotCounts();
            // Bag grid scroll is reset to the top for the next visit, with 4 entries per row, the
            // step also used at frame lookup and cursor movement.
            attackPair[1] = 0;
            cursorMax[1] = 5;
            cursorStep[1] = 4;
            resetText();
         } else if (isKeyPressed(2)) {
            if (++loadedCount > 6) {
               loadedCount = 0;
            }

            if (loadedCount == 1) {
               loadedCount = 2;
            }

            if (loadedCount == 4) {
               restorePlayer();
            } else {
               idleCounter = 0;
               resetPlayer();
            }

            clearSlotCounts();
            attackPair[1] = 0;
            cursorMax[1] = 5;
            cursorStep[1] = 4;
            resetText();
         } else if (isKeyPressed(8192)) {
            // Menu images and sprites are dropped before leaving so the collector can reclaim them
            // ahead of the next scene; the saved dialog flag is put back on Actor.
            packageImage = null;
            packageSprite = null;
            packageSelSprite = null;
            jinglingImage = null;
            jingleFrames = null;
            System.gc();
            Actor.dialogOpen = dialogOpen;
            restorePlayer();
            setScene(38);
         }
      }

      if (loadedCount == 1) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               eventCount = 0;
               buildItemDetail(0);
               resetText();
               return;
            }
         } else if ((modeFlags & 4) == 0) {
            if ((modeFlags & 8) != 0) {
               if (isKeyPressed(1)) {
                  if (--eventIndex < 0) {
                     eventIndex = 5;
                     return;
                  }
               } else if (isKeyPressed(2)) {
                  if (++eventIndex > 5) {
                     eventIndex = 0;
                     return;
                  }
               } else {
                  if (isKeyPressed(4352)) {
                     // Hotkey entries with bit 256 hold a skill index in the low 8 bits, so skill
                     // 3 is stored as 259. Confirming the same skill again clears the slot;
                     // anything else is overwritten.
                     if (emptySlots[eventIndex] >= 0 && (emptySlots[eventIndex] & 256) != 0) {
                        if ((emptySlots[eventIndex] & 255) == eventCount) {
                           emptySlots[eventIndex] = -1;
                           return;
                        }
                        emptySlots[eventIndex] = 256 | eventCount;
                        return;
                     }
                     emptySlots[eventIndex] = 256 | eventCount;
                     return;
                  }
                  if (isKeyPressed(8192)) {
                     modeFlags = (modeFlags &= -9) & -3;
                     return;
                  }
               }
            } else if ((modeFlags & 2) != 0) {
               if (isKeyPressed(4)) {
                  if (--eventIndex < 0) {
                     eventIndex = 1;
                     return;
                  }
               } else if (isKeyPressed(8)) {
                  if (++eventIndex > 1) {
                     eventIndex = 0;
                     return;
                  }
               } else if (isKeyPressed(4352)) {
                  if (eventIndex == 0) {
                     // The upgrade cost, field 5 of this entry, is checked before the level cap.
                     // At the cap nothing happens and the prompt stays open.
                     if (Player.gold < readMap(eventCount, 5)) {
                        showMessage("升级不成功~", 1);
                        modeFlags |= 4;
                        return;
                     }

                     if (animFrames2[eventCount] < animDurations[eventCount]) {
                        Player.gold -= readMap(eventCount, 5);
                        animFrames2[eventCount]++;
                        modeFlags &= -3;
                        return;
                     }
                  } else if (eventIndex == 1) {
                     modeFlags |= 8;
                     eventIndex = 0;
                     return;
                  }
               } else if (isKeyPressed(8192)) {
                  modeFlags &= -3;
                  return;
               }
            } else if ((modeFlags & 1) != 0) {
               if (isKeyPressed(4)) {
                  if (--eventCount < 0) {
                     eventCount = hitboxX.length - 1;
                  }
               } else if (isKeyPressed(8)) {
                  if (++eventCount > hitboxX.length - 1) {
                     eventCount = 0;
                  }
               } else if (!isKeyPressed(1) && !isKeyPressed(2)) {
                  if (isKeyPressed(8192)) {
                     modeFlags &= -2;
                  } else if (isKeyPressed(4352)) {
                     modeFlags |= 2;
                     eventIndex = 0;
                  }
               }

               // 15 covers key bits 1, 2, 4 and 8, so any of these refreshes the detail for the
               // new row.
               if ((pressedKeys & 15) != 0) {
                  buildItemDetail(eventCount);
                  resetText();
                  return;
               }
            }
         }
      } else if (loadedCount == 2) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               computeItemStats(bagItems[eventIndex]);
               modeFlags |= 1;
               eventCount = 0;
               return;
            }
         } else if ((modeFlags & 1) != 0) {
            if ((modeFlags & 2) != 0) {
               // 3 is either of bits 1 and 2. It pairs cells 0 with 2 and 1 with 3, and sends 4 to
               // 1.
               if (isKeyPressed(3)) {
                  if (eventIndex == 4) {
                     eventIndex = 1;
                  } else if (eventIndex <= 1) {
                     eventIndex += 2;
                  } else {
                     eventIndex -= 2;
                  }

                  buildTipText(slotItems[eventIndex]);
                  resetText();
                  return;
               }

               if (isKeyPressed(4)) {
                  if (--eventIndex < 0) {
                     eventIndex = slotItems.length - 1;
                  }

                  buildTipText(slotItems[eventIndex]);
                  resetText();
                  return;
               }

               if (isKeyPressed(8)) {
                  if (++eventIndex > slotItems.length - 1) {
                     eventIndex = 0;
                  }

                  buildTipText(slotItems[eventIndex]);
                  resetText();
                  return;
               }

               if (isKeyPressed(4352)) {
                  if (slotItems[eventIndex] >= 0) {
                     // changeItem returns emptyCode when the item went back into the bag; only
                     // then are stats removed and the slot cleared. On bagFullCode the item stays
                     // equipped.
                     if ((lastResult = changeItem(0, slotItems[eventIndex], 1)) == emptyCode) {
                        int item = slotItems[eventIndex];
                        // Unequipping subtracts the item's fixed values from fields 3 to 7, which
                        // are not the itemStats differences used when equipping.
                        SceneManager.player.strength -= readTile(item, 3);
                        SceneManager.player.stamina -= readTile(item, 4);
                        SceneManager.player.attack -= readTile(item, 5);
                        SceneManager.player.defense -= readTile(item, 6);
                        SceneManager.player.agility -= readTile(item, 7);
                        if (item == 6 || item == 7 || item == 8) {
                           Actor.weaponStyle = 0;
                        }

                        slotItems[eventIndex] = -1;
                        return;
                     }

                     if (lastResult == bagFullCode) {
                        showMessage("背包已满！！", 1);
                        return;
                     }
                  }
               } else if (isKeyPressed(8192)) {
                  modeFlags &= -3;
                  return;
               }
            } else if ((modeFlags & 4) != 0) {
               if ((modeFlags & 128) != 0) {
                  if (isKeyPressed(1)) {
                     // Both keys pin eventTimer to 0, so only hotkey slot 0 is reachable from the
                     // bag.
                     if (--eventTimer < 0) {
                        eventTimer = 0;
                        return;
                     }
                  } else if (isKeyPressed(2)) {
                     if (++eventTimer > 0) {
                        eventTimer = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(4352)) {
                        // Here the slot gets a plain bag item id, without bit 256. Confirming the
                        // id already stored clears it.
                        if (emptySlots[eventTimer] >= 0 && (emptySlots[eventTimer] & 256) == 0) {
                           if (emptySlots[eventTimer] == bagItems[eventIndex]) {
                              emptySlots[eventTimer] = -1;
                              return;
                           }
                           emptySlots[eventTimer] = bagItems[eventIndex];
                           return;
                        }
                        emptySlots[eventTimer] = bagItems[eventIndex];
                        return;
                     }

                     if (isKeyPressed(8192)) {
                        modeFlags &= -129;
                        return;
                     }
                  }
               } else if ((modeFlags & 64) != 0) {
                  if (isKeyPressed(1)) {
                     if (--dropCount < 0) {
                        dropCount = 0;
                        return;
                     }
                  } else if (isKeyPressed(2)) {
                     // The drop amount stays between 0 and the stack size of the selected cell.
                     if (++dropCount > bagCounts[eventIndex]) {
                        dropCount = bagCounts[eventIndex];
                        return;
                     }
                  } else {
                     if (isKeyPressed(4352)) {
                        changeItem(1, eventIndex, dropCount);
                        // After removing items the cursor moves to a valid cell; a negative result
                        // means the bag is empty and the tip is cleared with -1.
                        eventIndex = findValidIndex(bagItems, eventIndex, -1);
                        // Keeping only bits 1, 2 and 4 closes every bag popup and returns to the
                        // grid.
                        modeFlags &= 7;
                        if (eventIndex >= 0) {
                           buildTipText(bagItems[eventIndex]);
                        } else {
                           buildTipText(-1);
                        }

                        resetText();
                        return;
                     }

                     if (isKeyPressed(8192)) {
                        modeFlags &= 7;
                        return;
                     }
                  }
               } else if ((modeFlags & 8) != 0) {
                  if (isKeyPressed(8192)) {
                     modeFlags &= -9;
                     return;
                  }

                  if (isKeyPressed(4352)) {
                     modeFlags |= 64;
                     dropCount = 0;
                     promptText = "请选择丢弃数量。\n";
                     resetText();
                     return;
                  }
               } else if ((modeFlags & 16) != 0) {
                  if (isKeyPressed(4)) {
                     if (--eventTimer < 0) {
                        eventTimer = 1;
                        return;
                     }
                  } else if (isKeyPressed(8)) {
                     if (++eventTimer > 1) {
                        eventTimer = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(8192)) {
                        modeFlags &= -17;
                        return;
                     }

                     if (isKeyPressed(4352)) {
                        if (eventTimer == 0) {
                           // equip the item; the previously equipped one goes back to the bag
                           byte item;
                           int result;
                           if ((item = bagItems[eventIndex]) >= 0 && item <= itemNames3.length - 1) {
                              int slot;
                              // Field 1 is a 1-based equipment slot; 0 or less means the item
                              // cannot be equipped.
                              if ((slot = readTile(item, 1)) <= 0) {
                                 result = -2;
                              } else {
                                 int previous;
                                 // Equipping the item already in that slot changes nothing.
                                 if ((previous = slotItems[slot - 1]) == item) {
                                    result = -2;
                                 } else if (readTile(item, 2) <= SceneManager.player.level) {
                                    // itemStats holds the signed differences shown in the
                                    // equipment panel, so adding them is the only stat change on
                                    // equip; the replaced item's own values are not subtracted
                                    // separately here.
                                    SceneManager.player.strength += itemStats[0];
                                    SceneManager.player.stamina += itemStats[1];
                                    SceneManager.player.attack += itemStats[2];
                                    SceneManager.player.defense += itemStats[3];
                                    SceneManager.player.agility += itemStats[4];
                                    slotItems[slot - 1] = item;
                                    if (item == 6) {
                                       Actor.weaponStyle = 0;
                                    } else if (item == 7) {
                                       Actor.weaponStyle = 4;
                                    } else if (item == 8) {
                                       Actor.weaponStyle = 8;
                                    }

                                    // The replaced item, or -1 for an empty slot, takes the new
                                    // item's place in the bag.
                                    result = previous;
                                 } else {
                                    showMessage("等级不够~", 1);
                                    result = -2;
                                 }
                              }
                           } else {
                              result = -2;
                           }

                           if (result != -2) {
                              // Bag ids are bytes, so item ids must stay within -128..127.
                              bagItems[eventIndex] = (byte) result;
                              removeSlot(eventIndex);
                              if (eventIndex >= 0) {
                                 buildTipText(bagItems[eventIndex]);
                              } else {
                                 buildTipText(-1);
                              }
                           }

                           modeFlags &= -17;
                        } else {
                           changeItem(1, eventIndex, 1);
                           if ((eventIndex = findValidIndex(bagItems, eventIndex, -1)) >= 0) {
                              buildTipText(bagItems[eventIndex]);
                           } else {
                              buildTipText(-1);
                           }

                           modeFlags &= -17;
                        }

                        resetText();
                        return;
                     }
                  }
               } else if ((modeFlags & 32) != 0) {
                  if (isKeyPressed(4)) {
                     if (--eventTimer < 0) {
                        eventTimer = 1;
                        return;
                     }
                  } else if (isKeyPressed(8)) {
                     if (++eventTimer > 1) {
                        eventTimer = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(8192)) {
                        modeFlags &= -33;
                        return;
                     }

                     if (isKeyPressed(4360)) {
                        if (eventTimer == 8) {
                           useItem(eventIndex, bagItems[eventIndex]);
                           if ((eventIndex = findValidIndex(bagItems, eventIndex, -1)) >= 0) {
                              buildTipText(bagItems[eventIndex]);
                           } else {
                              buildTipText(-1);
                           }

                           modeFlags &= -33;
                        } else if (eventTimer == 0) {
                           bossPhase = eventIndex;
                           eventIndex = findValidIndex(bagItems, eventIndex, -1);
                           // Keeps the base bits and opens the hotkey picker for the selected bag
                           // cell.
                           modeFlags = (modeFlags &= 7) | 128;
                           eventTimer = 0;
                        } else if (eventTimer == 1) {
                           modeFlags |= 64;
                           dropCount = 0;
                           promptText = "请选择丢弃数量。\n";
                        }

                        resetText();
                        return;
                     }
                  }
               } else {
                  // Row count is critPair[1] / cursorStep[1] rounded up; 10 entries at 4 per row
                  // give 3 rows. moveCursor returns the new index and the new scroll row.
                  eventIndex = (cursorResult = moveCursor(critPair[1] % cursorStep[1] == 0 ? critPair[1] / cursorStep[1] : critPair[1] / cursorStep[1] + 1, critPair[1], eventIndex, attackPair[1], cursorMax[1], cursorStep[1]))[0];
                  attackPair[1] = cursorResult[1];
                  if ((pressedKeys & 15) != 0 && eventIndex >= 0) {
                     buildTipText(bagItems[eventIndex]);
                     computeItemStats(bagItems[eventIndex]);
                     resetText();
                  }

                  if (isKeyPressed(4352)) {
                     if (eventIndex >= 0 && bagItems[eventIndex] >= 0) {
                        // The same item field 1 chooses the popup: -1 opens drop only (8), 0 opens
                        // use/hotkey/drop (32), and a positive value is an equipment slot and
                        // opens equip/drop (16).
                        if ((itemKind = readTile(bagItems[eventIndex], 1)) == -1) {
                           modeFlags |= 8;
                        } else if (itemKind == 0) {
                           modeFlags |= 32;
                        } else if (itemKind > 0) {
                           modeFlags |= 16;
                        }

                        eventTimer = 0;
                        return;
                     }
                  } else if (isKeyPressed(8192)) {
                     // Leaving the bag also clears the slot counters shown for the last selection.
                     modeFlags &= -5;
                     clearSlotCounts();
                     return;
                  }
               }
            } else if (isKeyPressed(1)) {
               if (--eventCount < 0) {
                  eventCount = 1;
                  return;
               }
            } else if (isKeyPressed(2)) {
               if (++eventCount > 1) {
                  eventCount = 0;
                  return;
               }
            } else {
               // Row 0 opens the equipment slots; row 1 opens the bag at its first valid cell with
               // scroll at the top.
               if (isKeyPressed(4360)) {
                  eventIndex = 0;
                  if (eventCount == 0) {
                     modeFlags |= 2;
                     buildTipText(slotItems[eventIndex]);
                  } else {
                     eventIndex = findValidIndex(bagItems, eventIndex, 0);
                     modeFlags |= 4;
                     if (eventIndex >= 0) {
                        buildTipText(bagItems[eventIndex]);
                     } else {
                        buildTipText(-1);
                     }

                     attackPair[1] = 0;
                  }

                  resetText();
                  return;
               }

               if (isKeyPressed(8192)) {
                  modeFlags &= -2;
                  return;
               }
            }
         }
      } else if (loadedCount == 3 || loadedCount == 8) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               eventCount = 0;
               return;
            }
         } else if ((modeFlags & 4) != 0) {
            if (isKeyPressed(4)) {
               if (--eventIndex < 0) {
                  eventIndex = 0;
                  return;
               }
            } else if (isKeyPressed(8)) {
               if (++eventIndex > 0) {
                  eventIndex = 0;
                  return;
               }
            } else if (isKeyPressed(4352)) {
               if (eventIndex == 0) {
                  modeFlags = (modeFlags &= -5) | 2;
                  // Opening an entry switches to view 8 with bit 2 set; the close key at 944
                  // restores tab 3.
                  loadedCount = 8;
                  descText = menuTexts[eventCount - 1][1];
                  resetText();
                  return;
               }

               if (eventIndex == 1) {
                  removeRecipe(eventCount - 1);
                  modeFlags &= -5;

                  // After a removal the cursor moves to the nearest entry at or above it that
                  // still has a title, or to row 0 if there is none.
                  for (int entry = eventCount; entry >= 0; entry--) {
                     if (entry == 0) {
                        eventCount = 0;
                     } else if (menuTexts[entry - 1][0] != null) {
                        eventCount = entry;
                        return;
                     }
                  }
               }
            } else if (isKeyPressed(8192)) {
               modeFlags &= -5;
               return;
            }
         } else if ((modeFlags & 2) != 0) {
            if (isKeyPressed(8192)) {
               modeFlags &= -3;
               loadedCount = 3;
               return;
            }
         } else if (isKeyPressed(4)) {
            if (--eventCount < 0) {
               if (recipeCount > 0) {
                  eventCount = recipeCount - 1;
                  return;
               }
               eventCount = 0;
               return;
            }
         } else if (isKeyPressed(8)) {
            if (++eventCount > recipeCount) {
               eventCount = 0;
               return;
            }
         } else if (isKeyPressed(4352)) {
            if (eventCount == 0 && dialogSpeakers[0] != null) {
               modeFlags |= 2;
               loadedCount = 8;
               descText = dialogSpeakers[1];
               resetText();
               return;
            }

            if (eventCount > 0 && menuTexts[eventCount - 1][0] != null) {
               modeFlags |= 4;
               eventIndex = 0;
               return;
            }
         } else if (isKeyPressed(8192)) {
            modeFlags &= -2;
            return;
         }
      } else if (loadedCount == 5) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               eventCount = 0;
               return;
            }
         } else if ((modeFlags & 2) != 0) {
            if (!isKeyPressed(4352) && isKeyPressed(8192)) {
               modeFlags &= -3;
               return;
            }
         } else if ((modeFlags & 1) != 0) {
            // Row 0 is the equipped pet and rows 1..equipMax map to slotIds[row - 1].
            if (isKeyPressed(4)) {
               if (--eventCount < 0) {
                  eventCount = equipMax;
               }
            } else if (isKeyPressed(8) && ++eventCount > equipMax) {
               eventCount = 0;
            }

            if (isKeyPressed(4352)) {
               if (eventCount == 0) {
                  if (equipSelected != -1) {
                     // An unequipped pet goes into the last slot, slotIds[equipMax], before
                     // normalizeSlots runs.
                     slotIds[equipMax] = equipSelected;
                     equipSelected = -1;
                     Actor.petIndex = 0;
                  }
               } else if (equipSelected == -1) {
                  // Taking a pet out empties its slot and moves the cursor to row 0, the equipped
                  // row. Pet ids start at 6, so pet 6 gives petIndex 0.
                  Actor.petIndex = (equipSelected = slotIds[eventCount - 1]) - 6;
                  slotIds[eventCount - 1] = -1;
                  eventCount = 0;
               } else {
                  // With a pet already equipped, the chosen slot and the equipped pet are swapped.
                  int previous = equipSelected;
                  equipSelected = slotIds[eventCount - 1];
                  slotIds[eventCount - 1] = previous;
                  Actor.petIndex = equipSelected - 6;
               }

               normalizeSlots();
               return;
            }

            if (isKeyPressed(8192)) {
               modeFlags &= -2;
               return;
            }
         }
      } else if (loadedCount == 6) {
         if (isKeyPressed(4)) {
            if (--idleCounter < 0) {
               idleCounter = 3;
               return;
            }
         } else if (isKeyPressed(8)) {
            if (++idleCounter > 3) {
               idleCounter = 0;
               return;
            }
         } else {
            if (isKeyPressed(8192)) {
               packageImage = null;
               packageSprite = null;
               jinglingImage = null;
               jingleFrames = null;
               System.gc();
               Actor.dialogOpen = dialogOpen;
               setScene(38);
               return;
            }

            if (isKeyPressed(4352)) {
               switch (idleCounter) {
                  case 0:
                     packageImage = null;
                     packageSprite = null;
                     packageSelSprite = null;
                     jinglingImage = null;
                     jingleFrames = null;
                     System.gc();
                     restorePlayer();
                     Actor.dialogOpen = dialogOpen;
                     setScene(38);
                     return;
                  case 1:
                     // add the play time since the last save before saving
                     recordTimes[pageIndex] += (int) (System.currentTimeMillis() - lastSaveTime);
                     saveLevelRecord(true, pageIndex);
                     lastSaveTime = System.currentTimeMillis();
                     showMessage("保存成功。", 1);
                     return;
                  case 2:
                     helpPage = 2;
                     // Help lines are wrapped to 220 pixels, leaving a margin on the 240-pixel
                     // screen.
                     helpLines = wrapText(" 方向键或2,4,6,8=4方向行走\n 数字0键=吃东西\n #键=物品快捷键 \n 数字5键=攻击\n 数字1,3键=释放技能\n 左软键=菜单", 220);
                     setScene(6);
                     return;
                  case 3:
                     // break instead of return, which has the same effect since nothing follows
                     // the switch.
                     confirmFlag = true;
                     setScene(88);
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
}
