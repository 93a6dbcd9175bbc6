import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, and each scene's update method both draws and reads keys in the same call.
 */
public final class GameEngine extends Canvas implements Runnable {
   private static boolean running;
   public static Graphics graphics;
   private static SceneManager gameState;
   private static Image splashImage = null;
   private static Image menuBackground = null;
   private static Image elfImage = null;
   private static int[] elfData = null;
   private static Image iconImage = null;
   private static int[] iconFrames = null;
   private static Image panelImage = null;
   private static int[] panelFrames = null;
   public static ScriptRunner panelAnimation = null;
   private static Image menuImage = null;
   private static int[] menuFrames = null;
   private static Image spiderImage = null;
   private static ScriptRunner loadingAnimation = null;
   private static Image packageImage = null;
   private static ScriptRunner packageAnimation = null;
   private static ScriptRunner packageSelAnimation = null;
   private static Image[] imageSet = null;
   private static int[][] frameSets = null;
   public static Image hudImage = null;
   public static int[] hudFrames = null;
   private static Image digitImage = null;
   private static int[] digitFrames = null;
   public static Image effectImage = null;
   public static ScriptRunner effectAnimation = null;
   public static Image gameMenuImage = null;
   public static ScriptRunner gameMenuAnimation = null;
   private static ScriptRunner[] animations = null;
   public static int sceneTimer = 0;
   public static int menuState = 0;
   static final Font mainFont;
   private static Font smallFont;
   static final int fontHeight;
   private static int menuIndex;
   static int slotIndex;
   private static int slotOption;
   private static int returnMode;
   private static int scrollX;
   private static int scrollY;
   private static Player[] players;
   public static Image cursorImage;
   static Image frameImage;
   public static ScriptRunner cursorAnimation;
   public static int currentScene;
   private static String messageText;
   private static String[] helpLines;
   private static int helpPage;
   private static String[] aboutLines;
   private static int textScroll;
   private static int textLines;
   private static int frameIndex;
   static int menuType;
   static int menuCursor;
   private static int menuItemCount;
   private static int savedCameraX;
   private static int savedCameraY;
   private static boolean savedSpecialState;
   private static boolean startRequested;
   private static int digitFormat;
   private static int timeFormat;
   private static int[] timeUnits;
   private static int remainingTime;
   private static int unitValue;
   private static String unitText;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int buttonX;
   private static int buttonY;
   public static int[] frameRect;
   private static int[] firstRect;
   private static int[] lastRect;
   private static int savedPlayerX;
   private static int savedPlayerY;
   private static int savedDirection;
   private static int savedAction;
   static final int[] quickSlots;
   private static int[] equipped;
   private static int[] statDelta;
   private static int resultInvalid;
   private static int resultFull;
   private static int resultDone;
   private static int resultAdded;
   static int usedItem;
   private static int quickSlotIndex;
   static int itemCooldown;
   static boolean itemEffectVisible;
   static int effectX;
   static int effectY;
   private static byte[] itemIds;
   private static byte[] itemCounts;
   private static int[] recipeIds;
   private static int recipeCount;
   private static String[][] recipeTexts;
   private static int itemType;
   private static char currentChar;
   private static int textLength;
   private static int drawX;
   private static int drawY;
   private static int glyphIndex;
   private static Image lastImage;
   private static boolean confirmFlag;
   static int frameTick;
   public static boolean loading;
   private static long lastTime;
   private static int commandIndex;
   private static int commandCount;
   private static boolean fading;
   private static RecordStore recordStore;
   private static long playStartTime;
   private static int[] playTimes;
   private static int[] slotLevels;
   public static boolean[] slotUsed;
   private static byte[] recordData;
   private static int recordIndex;
   private static String[] itemNames;

   private static void updateGameMenu() {
      SceneManager.drawTiles();
      SceneManager.updateScene();
      SceneManager.drawScene();
      if(menuType == 1) {
         gameMenuAnimation.setAnimation(3, false);
         menuItemCount = 1;
      } else if(menuType == 2) {
         gameMenuAnimation.setAnimation(4, false);
         menuItemCount = 2;
      } else if(menuType == 4) {
         gameMenuAnimation.setAnimation(5, false);
         menuItemCount = 3;
      } else if(menuType == 5) {
         gameMenuAnimation.setAnimation(6, false);
         menuItemCount = 3;
      } else if(menuType == 7) {
         gameMenuAnimation.setAnimation(7, false);
         menuItemCount = 1;
      }

      frameRect = gameMenuAnimation.getFrameRect(0, 0, 0);
      System.arraycopy(frameRect, 0, firstRect, 0, firstRect.length);
      frameRect = gameMenuAnimation.getFrameRect(0, 0, 3);
      System.arraycopy(frameRect, 0, lastRect, 0, lastRect.length);
      // The panel spans from frame 0's top-left to frame 3's bottom-right. For example, with first
      // (10,5) and last (150,80,40,20), the size is 180x95.
      panelWidth = lastRect[0] + lastRect[2] - firstRect[0];
      panelHeight = lastRect[1] + lastRect[3] - firstRect[1];
      // Shift binds looser than minus, so this is (240 - width) / 2. That centres the panel on the
      // 240x320 screen, for example (240-180)>>1 = 30.
      panelX = 240 - panelWidth >> 1;
      panelY = 320 - panelHeight >> 1;
      gameMenuAnimation.draw(gameMenuImage, panelX, panelY);
      drawFrame(1, 3, panelX, panelY, panelWidth, panelHeight);
      // These are reused as the 53x16 highlight box size, which is why they are reassigned only
      // after the panel frame has been drawn.
      panelWidth = 53;
      panelHeight = 16;
      // Menu types 1 and 7 have a single entry, so frame 22 is highlighted. The others offset
      // their highlight frame by the cursor.
      if(menuType != 1 && menuType != 7) {
         if(menuType == 2) {
            frameIndex = menuCursor + 33;
         } else if(menuType == 4 || menuType == 5) {
            frameIndex = menuCursor + 40;
         }
      } else {
         frameIndex = 22;
      }

      frameRect = gameMenuAnimation.getFrameRect(0, 0, frameIndex);
      drawCorners(panelX + frameRect[0], panelY + frameRect[1], panelWidth, panelHeight);
      // Up and down wrap around within menuItemCount. Cancel restores the saved special state.
      if(isKeyPressed(4)) {
         menuCursor += -1;
         if(menuCursor < 0) {
            menuCursor = menuItemCount - 1;
         }
      } else if(isKeyPressed(8)) {
         menuCursor += 1;
         if(menuCursor > menuItemCount - 1) {
            menuCursor = 0;
         }
      } else if(isKeyPressed(8192)) {
         PlayerState.specialState = savedSpecialState;
         setScene(38);
      } else if(isKeyPressed('\u1100')) {
         if(menuType == 5) {
            if(menuCursor == 1) {
               // Elapsed time is added before saving and the start time is reset afterwards, so
               // the saved interval is not counted again at the next save.
               playTimes[slotIndex] += (int)(System.currentTimeMillis() - playStartTime);
               saveProgress(true, slotIndex);
               playStartTime = System.currentTimeMillis();
               showMessage("保存成功。", 1);
               setScene(38);
            }
         } else if(menuType == 2 && menuCursor == 1) {
            // the shop opened depends on the action of the actor being talked to
            if(ActorManager.target.sprite.action == 0) {
               loadShop(0);
            } else if(ActorManager.target.sprite.action == 1) {
               loadShop(1);
            } else if(ActorManager.target.sprite.action == 2) {
               loadShop(2);
            }
         } else if(ActorManager.target.hasScript() && ActorManager.target.scriptId >= 0) {
            loadCommandList(ActorManager.target.scriptId);
         }
      }

   }

   public static void idle() {}

   private static void updateGame() {
      SceneManager.updateActors();
      SceneManager.updateCamera(false);
      // screen shake: the amount decays every other frame and the direction flips each frame
      if((SceneManager.frameCounter & 1) == 0) {
         --SceneManager.shakeAmount;
      }

      if(SceneManager.shakeAmount < 0) {
         SceneManager.shakeAmount = 0;
      }

      SceneManager.shakeOffset = (SceneManager.shakeDirection = -SceneManager.shakeDirection) * SceneManager.shakeAmount;
      // The shake is applied to cameraY only while tiles and the upper layer draw. The saved
      // camera must be restored before drawScene, or the offset would accumulate into the real
      // camera every frame.
      savedCameraX = SceneManager.cameraX;
      savedCameraY = SceneManager.cameraY;
      SceneManager.cameraY += SceneManager.shakeOffset;
      SceneManager.drawTiles();
      SceneManager.updateScene();
      // Layer 1 is redrawn above the scene only when the map has more than two tile layers.
      if(SceneManager.tileLayers.length > 2) {
         SceneManager.drawVisibleTiles(1);
      }

      SceneManager.cameraX = savedCameraX;
      SceneManager.cameraY = savedCameraY;
      SceneManager.drawScene();
      drawMessage();
      drawOverlay();
      // While key 8192 is pressed, no other game action is taken this frame.
      if(!isKeyPressed(8192)) {
         if(isKeyPressed(4096)) {
            stopPlayers();
            packageImage = loadImage("/package.png");
            packageAnimation = new ScriptRunner(loadAnimation("/package.bin", 0));
            packageAnimation.setAnimation(0, true);
            packageSelAnimation = new ScriptRunner(loadAnimation("/packagesel.bin", 0));
            elfImage = loadImage("/jingling.png");
            elfData = loadModelData("/jingling.bin", 0);
            // The pose is stored so it can be restored when the bag closes. The stacks are merged
            // and then compacted, because merging leaves empty ids behind.
            savedPlayerX = SceneManager.player.x;
            savedPlayerY = SceneManager.player.y;
            savedDirection = SceneManager.player.direction;
            savedAction = SceneManager.player.sprite.action;
            savedSpecialState = PlayerState.specialState;
            // Return mode 4 puts back the pose saved above; any other mode moves the player to the
            // origin facing direction 0.
            if(returnMode == 4) {
               restorePlayer();
            } else {
               resetPlayer();
            }

            mergeStacks();
            removeSlot(0);
            setScene(10);
            resetText();
         } else if(!isKeyPressed(32)) {
            if(isKeyPressed(64)) {
               int slot = quickSlotIndex;
               byte itemId = itemIds[quickSlotIndex];
               // Ids below 24 are not usable from the quick slot; the quick slot and usedItem are
               // cleared instead.
               if(itemIds[slot] < 24) {
                  quickSlots[0] = usedItem = -1;
                  showMessage("没有物品了", 1);
               } else if(itemCooldown == 0) {
                  // Only type 0 items (column 1) are used here, and only while itemCooldown is 0.
                  if(readTile(itemId, 1) == 0) {
                     usedItem = itemId;
                     itemEffectVisible = true;
                     if(SceneManager.player.direction == 0) {
                        // Player coordinates are fixed point with 8 fraction bits, for example x =
                        // 25600 is pixel 100. The effect is placed in front of the player for
                        // directions 0 to 3.
                        effectX = (SceneManager.player.x >> 8) - 7;
                        effectY = (SceneManager.player.y >> 8) + 20;
                     } else if(SceneManager.player.direction == 1) {
                        effectX = (SceneManager.player.x >> 8) - 7;
                        effectY = (SceneManager.player.y >> 8) - 70;
                     } else if(SceneManager.player.direction == 2) {
                        effectX = (SceneManager.player.x >> 8) - 50;
                        effectY = (SceneManager.player.y >> 8) - 18;
                     } else if(SceneManager.player.direction == 3) {
                        effectX = (SceneManager.player.x >> 8) + 45;
                        effectY = (SceneManager.player.y >> 8) - 18;
                     }

                     changeItem(1, slot, 1);
                  }

                  if(itemCounts[slot] <= 0) {
                     quickSlots[0] = -1;
                  }
               }
            } else if(isKeyPressed(128)) {
               // A skill needs the learned flag and at least 70 energy, so energy never drops
               // below 0 here.
               if(PlayerState.skillOneLearned && ActorManager.energy >= 70) {
                  ActorManager.energy -= 70;
                  SceneManager.player.setAction(120 + SceneManager.player.direction, false);
               }
            } else if(isKeyPressed(2048)) {
               if(PlayerState.skillTwoLearned && ActorManager.energy >= 70) {
                  ActorManager.energy -= 70;
                  SceneManager.player.setAction(52 + SceneManager.player.direction, false);
               }
            } else if(!isKeyPressed(512)) {
               if(isKeyPressed(1024)) {
                  System.out.println("变量gs====== " + getVariable("gs"));
               } else if(isKeyPressed(16)) {
                  // A new attack is not started while the current action is in the 8 to 19 range.
                  // The sound plays only if it is loaded and sound is on.
                  if(!SceneManager.player.sprite.isActionBetween(8, 19)) {
                     SceneManager.player.setAction(32 + SceneManager.player.direction, true);
                     if(ActorManager.attackSound != null && ActorManager.isSoundOn()) {
                        ActorManager.attackSound.play();
                     }
                  }
               }
            }
         }
      }

      // Form 8 lasts 100 frames, then reverts to form 0 and resets the "pangzi" variable.
      if(PlayerState.form != 8) {
         return;
      }

      PlayerState.formTimer += 1;
      if(PlayerState.formTimer >= 100) {
         PlayerState.form = 0;
         PlayerState.formTimer = 0;
         updateVariable("pangzi", 0, "");
      }

   }

   private static void resetPlayer() {
      SceneManager.player.x = 0;
      SceneManager.player.y = 0;
      SceneManager.player.direction = 0;
      // The base action is offset by the current form.
      SceneManager.player.sprite.action = 0 + PlayerState.form;
      SceneManager.player.setAction(0 + PlayerState.form, true);
      PlayerState.specialState = false;
   }

   private static void restorePlayer() {
      SceneManager.player.x = savedPlayerX;
      SceneManager.player.y = savedPlayerY;
      SceneManager.player.direction = savedDirection;
      SceneManager.player.sprite.action = savedAction;
      SceneManager.player.setAction(SceneManager.player.sprite.action, true);
   }

   private static void updateMainMenu() {
      if(menuState == 3) {
         packageAnimation.setAnimation(7, false);
         panelX = 38;
         panelY = 62;
         packageAnimation.draw(packageImage, panelX, panelY);

         for(int slot = 0; slot < 2; ++slot) {
            if(slot == 0) {
               frameRect = packageAnimation.getFrameRect(0, 0, 28);
               panelWidth = 159 - frameRect[0];
               panelHeight = 91 - frameRect[1];
            } else {
               frameRect = packageAnimation.getFrameRect(0, 0, 17);
               panelWidth = 159 - frameRect[0];
               panelHeight = 168 - frameRect[1];
            }

            if(slotIndex == slot) {
               drawCorners(panelX + frameRect[0], panelY + frameRect[1], panelWidth, panelHeight);
            }

            frameIndex = 11;
            // digitFrames holds 4 ints per frame (x, y, width, height in the source image).
            // Clipping to the frame and offsetting the image by -x,-y shows only that frame.
            // Anchor 20 is Graphics.TOP|LEFT.
            graphics.setClip(panelX + frameRect[0] + (panelWidth - digitFrames[(frameIndex << 2) + 2] >> 1), panelY + frameRect[1] + 4, digitFrames[(frameIndex << 2) + 2], digitFrames[(frameIndex << 2) + 3]);
            graphics.drawImage(digitImage, panelX + frameRect[0] + (panelWidth - digitFrames[(frameIndex << 2) + 2] >> 1) - digitFrames[frameIndex << 2], panelY + frameRect[1] + 4 - digitFrames[(frameIndex << 2) + 1], 20);
            drawNumber(digitFormat, panelX + frameRect[0] + (panelWidth + digitFrames[(frameIndex << 2) + 2] >> 1) + 5, panelY + frameRect[1] + 4 - digitFrames[(frameIndex << 2) + 1], String.valueOf(slot));
            frameIndex = 12;
            graphics.setClip(panelX + frameRect[0] + 8, panelY + frameRect[1] + 4 + 20, digitFrames[(frameIndex << 2) + 2], digitFrames[(frameIndex << 2) + 3]);
            graphics.drawImage(digitImage, panelX + frameRect[0] + 8 - digitFrames[frameIndex << 2], panelY + frameRect[1] + 4 + 20 - digitFrames[(frameIndex << 2) + 1], 20);
            drawNumber(digitFormat, panelX + frameRect[0] + 8 + digitFrames[(frameIndex << 2) + 2] + 2, panelY + frameRect[1] + 4 + 20, ":");
            drawNumber(timeFormat, panelX + frameRect[0] + 8 + digitFrames[(frameIndex << 2) + 2] + 2 + 10, panelY + frameRect[1] + 4 + 20, String.valueOf(playTimes[slot]));
         }
      } else {
         graphics.drawImage(menuBackground, 240 - menuBackground.getWidth() >> 1, 320 - menuBackground.getHeight() >> 1, 20);
      }

      frameIndex = 5;
      // This centres two copies of frame 5 side by side. menuFrames[22] and [23] are frame 5's
      // width and height. For example, width 60 gives (240-120)>>1 = 60.
      buttonX = 240 - (menuFrames[(frameIndex << 2) + 2] << 1) >> 1;
      buttonY = 270;
      drawImageRegion(menuImage, buttonX, buttonY, menuFrames, frameIndex, 0);
      drawImageRegion(menuImage, buttonX + menuFrames[(frameIndex << 2) + 2], buttonY, menuFrames, frameIndex, 2);
      frameIndex = 6;
      // The side arrows shift by one pixel every two ticks.
      drawImageRegion(menuImage, buttonX - 5 + (frameTick >> 1 & 1), buttonY + 3, menuFrames, frameIndex, 0);
      drawImageRegion(menuImage, buttonX + (menuFrames[22] << 1) - menuFrames[(frameIndex << 2) + 2] + 5 + (frameTick >> 1 & 1), buttonY + 3, menuFrames, frameIndex, 2);
      // On the slot screen the label frame is slotOption (7 or 8); otherwise it is menuIndex (0 to
      // 4).
      if(menuState == 3) {
         frameIndex = slotOption;
      } else {
         frameIndex = menuIndex;
      }

      buttonX = 240 - menuFrames[(frameIndex << 2) + 2] >> 1;
      drawImageRegion(menuImage, buttonX, buttonY + (menuFrames[23] - menuFrames[(frameIndex << 2) + 3] >> 1), menuFrames, frameIndex, 0);
      drawOverlay();
      // The five main entries wrap around. Entries 1 and 4 load last.png only the first time.
      if(menuState == 2) {
         if(isKeyPressed(1)) {
            --menuIndex;
            if(menuIndex < 0) {
               menuIndex = 4;
            }
         } else if(isKeyPressed(2)) {
            ++menuIndex;
            if(menuIndex > 4) {
               menuIndex = 0;
            }
         } else if(isKeyPressed('\u1100')) {
            switch(menuIndex) {
            case 0:
               slotOption = 7;
               setScene(3);
               break;
            case 1:
               if(lastImage == null) {
                  lastImage = loadImage("/last.png");
               }

               setScene(11);
               break;
            case 2:
               helpLines = wrapText(" 方向键或2,4,6,8=4方向行走\n 数字0键=吃东西\n #键=物品快捷键 \n 数字5键=攻击\n 数字1,3键=释放技能\n 左软键=菜单", 220);
               helpPage = 1;
               setScene(6);
               break;
            case 3:
               aboutLines = wrapText("\n示例游戏工作室\n负责人：张三\n电话：000-00000000\n联系邮箱：contact@studio.example", 220);
               setScene(7);
               break;
            case 4:
               if(lastImage == null) {
                  lastImage = loadImage("/last.png");
               }

               confirmFlag = false;
               setScene(88);
            }
         }
      } else if(menuState == 3) {
         // Left and right choose slot 0 or 1, and up and down toggle between options 7 and 8.
         if(isKeyPressed(4)) {
            --slotIndex;
            if(slotIndex < 0) {
               slotIndex = 1;
            }
         } else if(isKeyPressed(8)) {
            ++slotIndex;
            if(slotIndex > 1) {
               slotIndex = 0;
            }
         } else if(isKeyPressed(1)) {
            --slotOption;
            if(slotOption < 7) {
               slotOption = 8;
            }
         } else if(isKeyPressed(2)) {
            ++slotOption;
            if(slotOption > 8) {
               slotOption = 7;
            }
         } else if(isKeyPressed('\u1100')) {
            // Option 7 only starts the fade; the game is actually entered in the block below once
            // fading has ended.
            if(slotOption == 7) {
               startFade(1);
               loading = true;
               startRequested = true;
            } else {
               // clear the selected save slot
               int slot = slotIndex;
               openRecordStore("mfwulinlevel");

               try {
                  recordIndex = 0;
                  // Record 1 holds both slots, 6 bytes each, 12 bytes in all. Zeroing a slot's
                  // first byte marks it empty, and its level goes back to 7. Any store error is
                  // only printed, and the store is closed either way.
                  if(recordStore.getNumRecords() > 0) {
                     recordStore.getRecord(1, recordData, 0);
                     recordData[slot * 6] = 0;
                     recordStore.setRecord(1, recordData, 0, 12);
                     slotUsed[slot] = false;
                     slotLevels[slot] = 7;
                  }
               } catch (Exception e) {
                  System.out.println("Clear recordStore is error...");
               }

               closeRecordStore();
               // The play time is cleared even when the store had no record.
               playTimes[slotIndex] = 0;
            }
         } else if(isKeyPressed(8192)) {
            setScene(2);
         }
      }

      // once the fade has finished, release the menu resources and start the game
      if(startRequested && !fading) {
         // These references are dropped before System.gc() so the menu assets can be reclaimed
         // before the level scripts load.
         packageImage = null;
         packageAnimation = null;
         packageSelAnimation = null;
         elfImage = null;
         elfData = null;
         digitImage = null;
         digitFrames = null;
         menuBackground = null;
         menuImage = null;
         menuFrames = null;
         System.gc();
         SceneManager.loadCoScripts();
         gameState.loadCoScriptsBin();
         loadCoScript("var.s");

         // All commands from var.s run to completion before the level starts.
         while(commandIndex < commandCount) {
            runCommands();
         }

         playStartTime = System.currentTimeMillis();
         spiderImage = loadImage("/zhizhu.png");
         loadingAnimation = new ScriptRunner(loadAnimation("/load.bin", 0));
         // The level to load comes from the chosen slot.
         SceneManager.nextLevel = slotLevels[slotIndex];
         setScene(41);
         loading = false;
         startRequested = false;
      }

   }

   // draws digits and ':' with the digit glyph image at drawX, drawY
   private static void drawDigits(String text) {
      textLength = text.length();

      for(int i = 0; i < textLength; ++i) {
         currentChar = text.charAt(i);
         // '0' to '9' map to glyphs 0 to 9 and ':' maps to glyph 10. One pixel of space goes
         // before a digit, 3 before a colon and 2 after it.
         if(currentChar == 58) {
            glyphIndex = 10;
            drawX += 3;
         } else {
            glyphIndex = currentChar - 48;
            ++drawX;
         }

         graphics.setClip(drawX, drawY, digitFrames[(glyphIndex << 2) + 2], digitFrames[(glyphIndex << 2) + 3]);
         graphics.drawImage(digitImage, drawX - digitFrames[glyphIndex << 2], drawY - digitFrames[(glyphIndex << 2) + 1], 20);
         drawX += digitFrames[(glyphIndex << 2) + 2];
         if(glyphIndex == 10) {
            drawX += 2;
         }
      }

   }

   // draws the text as plain digits, or a millisecond count as hh:mm:ss
   private static void drawNumber(int format, int x, int y, String text) {
      drawX = x;
      drawY = y;
      textLength = text.length();
      // Each format is tested against bit masks, and the digit format takes precedence when both
      // bits are set.
      if((format & digitFormat) != 0) {
         if(textLength > 0) {
            drawX = x;
            drawY = y;
            drawDigits(text);
         }
      } else if((format & timeFormat) != 0 && textLength > 0) {
         remainingTime = Integer.valueOf(text).intValue();
         // 216000000 ms is 60 hours, so the hour field wraps back to 0 at 60 hours. The text must
         // be a decimal integer, or Integer.valueOf throws.
         remainingTime %= 216000000;

         for(int i = 0; i < 3; ++i) {
            unitValue = remainingTime / timeUnits[i];
            // A unit of 0 still prints as "00" (with ':' except for the last unit), and values
            // under 10 get a leading zero. A count of 100 or more hours cannot occur after the
            // modulo above.
            if(unitValue > 0) {
               if(unitValue >= 10) {
                  unitText = String.valueOf(unitValue);
               } else {
                  unitText = "0" + String.valueOf(unitValue);
               }

               if(i < 2) {
                  unitText = unitText + ":";
               }

               drawDigits(unitText);
               remainingTime %= timeUnits[i];
            } else if(i == 2) {
               drawDigits("00");
            } else {
               drawDigits("00:");
            }
         }
      }

   }

   // mode 0 adds amount of item index to the bag, mode 1 takes amount from bag slot index
   static int changeItem(int mode, int index, int amount) {
      // Stacks hold at most 40, and only items of type 0 or below stack. Slots are scanned in
      // order. A same-id stack that is not full takes what fits and carries the rest on, for
      // example 35 + 10 leaves the stack at 40 and carries 5. An empty slot (id below 0) takes the
      // item.
      if(mode == 0) {
         if(index >= 0 && index <= itemNames.length - 1) {
            for(int slot = 0; slot < itemIds.length; ++slot) {
               if(itemIds[slot] >= 0 && itemIds[slot] == index && itemCounts[slot] < 40 && readTile(index, 1) <= 0) {
                  if(itemCounts[slot] + amount <= 40) {
                     itemCounts[slot] += amount;
                     return resultAdded;
                  }

                  amount -= 40 - itemCounts[slot];
                  itemCounts[slot] = 40;
               } else if(itemIds[slot] < 0) {
                  itemIds[slot] = (byte)index;
                  // Items with a type above 0 occupy a whole slot with count 0.
                  if(readTile(index, 1) > 0) {
                     itemCounts[slot] = 0;
                     return resultAdded;
                  }

                  if(itemCounts[slot] + amount <= 40) {
                     itemCounts[slot] += amount;
                     return resultAdded;
                  }

                  amount -= 40 - itemCounts[slot];
                  itemCounts[slot] = 40;
               }
            }

            // Whatever was added before running out of slots is kept.
            return resultFull;
         }

         return resultInvalid;
      } else if(mode == 1) {
         if(index >= 0 && index <= itemIds.length - 1) {
            if(itemIds[index] < 0) {
               return resultInvalid;
            }

            // A stackable item is taken only when the slot holds at least amount, and its id is
            // cleared at 0. A typed item is removed outright.
            if(readTile(itemIds[index], 1) <= 0) {
               if(amount <= itemCounts[index]) {
                  itemCounts[index] -= amount;
                  if(itemCounts[index] <= 0) {
                     itemIds[index] = -1;
                  }
               }
            } else {
               itemIds[index] = -1;
            }

            // Compacting afterwards moves later slots down, so slot indexes held by callers can
            // shift.
            removeSlot(index);
            return resultDone;
         }

         return resultInvalid;
      } else {
         return resultDone;
      }
   }

   /**
    * Returns start if that slot is used. Otherwise direction < 0 searches backward from start, and
    * direction > 0 searches forward from 0, not from start. It returns -1 when nothing is found or
    * when direction is 0.
    */
   private static int findValidIndex(byte[] values, int start, int direction) {
      if(start >= 0 && values[start] >= 0) {
         return start;
      } else {
         int i;
         if(direction < 0) {
            for(i = start; i >= 0; --i) {
               if(values[i] >= 0) {
                  return i;
               }
            }
         } else if(direction > 0) {
            for(i = 0; i < values.length; ++i) {
               if(values[i] >= 0) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Equal stackable items are pooled into the earlier slot, up to 40. For example, 30 + 15 leaves
    * 40 and 5, and the overflow stays in the later slot. Merged-away slots become holes that
    * removeSlot must close.
    */
   private static void mergeStacks() {
      for(int first = 0; first < itemIds.length; ++first) {
         if(itemIds[first] >= 0 && readTile(itemIds[first], 1) <= 0 && itemCounts[first] < 40) {
            for(int second = first + 1; second < itemIds.length; ++second) {
               if(itemIds[first] == itemIds[second]) {
                  if(itemCounts[first] + itemCounts[second] > 40) {
                     itemCounts[second] = (byte)(itemCounts[second] - (40 - itemCounts[first]));
                     itemCounts[first] = 40;
                     break;
                  }

                  itemCounts[first] += itemCounts[second];
                  itemIds[second] = -1;
               }
            }
         }
      }

   }

   // moves the used slots from start onward together, leaving the empty ones at the end
   private static void removeSlot(int start) {
      int target = start;

      int i;
      // Order among used slots is kept. Only ids are reset in the tail; counts there are left as
      // they were.
      for(i = start; i < itemIds.length; ++i) {
         if(itemIds[i] < 0) {
            target = i;
            break;
         }
      }

      for(i = target + 1; i < itemIds.length; ++i) {
         if(itemIds[i] >= 0) {
            itemIds[target] = itemIds[i];
            itemCounts[target] = itemCounts[i];
            ++target;
         }
      }

      for(i = target; i < itemIds.length; ++i) {
         itemIds[i] = -1;
      }

   }

   private static void useItem(int slot, int itemId) {
      if(itemId >= 0 && itemId <= itemNames.length - 1) {
         itemType = readTile(itemId, 1);
         // Nothing is consumed at full hp. Otherwise the player heals by column 3 and one item is
         // taken.
         if(SceneManager.player.hp == SceneManager.player.maxHp) {
            showMessage("不需要使用该物品~", 1);
         } else {
            SceneManager.player.heal(readTile(itemId, 3));
            changeItem(1, slot, 1);
         }

      }
   }

   // fills statDelta with the item's stats, relative to the item equipped in the same place
   private static void computeItemStats(int itemId) {
      if(itemId >= 0 && itemId <= itemNames.length - 1) {
         int type;
         if((type = readTile(itemId, 1)) <= 0) {
            return;
         }

         int i;
         if(equipped[type - 1] < 0) {
            for(i = 0; i < statDelta.length; ++i) {
               statDelta[i] = readTile(itemId, i + 3);
            }
         } else {
            for(i = 0; i < statDelta.length; ++i) {
               // A stored 65535 is treated the same as -1, meaning nothing equipped.
               if(equipped[type - 1] == '\uffff') {
                  equipped[type - 1] = -1;
               }

               // If a read fails, that delta entry keeps its previous value.
               try {
                  statDelta[i] = readTile(itemId, i + 3) - readTile(equipped[type - 1], i + 3);
               } catch (Exception e) {
                  ;
               }
            }
         }

      }
   }

   /**
    * Shifts later recipes down one place and clears the last used entry. index must be below
    * recipeCount. For example, with count 3 and index 0, entries 1 and 2 move to 0 and 1, entry 2
    * is cleared, and count becomes 2.
    */
   private static void removeRecipe(int index) {
      for(int next = index + 1; next < recipeCount; ++next) {
         recipeIds[index] = recipeIds[next];
         recipeTexts[index][0] = recipeTexts[next][0];
         recipeTexts[index][1] = recipeTexts[next][1];
         ++index;
      }

      recipeIds[index] = -1;
      recipeTexts[index][0] = null;
      recipeTexts[index][1] = null;
      --recipeCount;
   }
}
