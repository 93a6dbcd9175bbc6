import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas whose game state lives in static fields, so every instance sees the same values. It also
 * holds an interpreter that steps through script command lists.
 */
public final class GameEngine extends Canvas implements Runnable {
   private static boolean paused;
   public static Graphics graphics;
   private static Image menuImage = null;
   public static Image itemIcons = null;
   private static Image panelImage = null;
   private static int[] jingleFrames = null;
   private static int[] buttonFrames = null;
   private static Image bgImage = null;
   private static int[] bgData = null;
   public static ScriptRunner activeSprite = null;
   private static Image menuImage2 = null;
   private static Image background = null;
   public static ScriptRunner fightWordSprite = null;
   private static Image zhizhuImage = null;
   private static ScriptRunner loadSprite = null;
   private static Image[] animFrames = null;
   private static int[][] frameIndexTable = null;
   public static Image bagImage = null;
   public static int[] clipRects = null;
   private static int[] recordFrames = null;
   public static Image rectImage = null;
   public static ScriptRunner bgSprite = null;
   public static ScriptRunner dialogSprite = null;
   private static SpriteFrames dataPack = null;
   private static ScriptRunner[] animations = null;
   public static int fadeCounter = 0;
   static final Font font;
   private static Font boldFont;
   static final int fontHeight;
   private static int loadedCount;
   private static int playerCount;
   private static Player[] soundPlayers;
   public static Image coinImage;
   public static Image logoImage;
   static Image cursorImage2;
   public static int cameraY;
   public static int cameraX;
   public static int menuCol;
   public static int cursorX;
   public static int cursorY;
   public static int battleTurn;
   public static int maxX;
   public static int itemCount2;
   public static int lastDelta;
   private static String statusText;
   private static String[] aboutLines;
   private static int animFrame;
   private static int animSpeed;
   private static int menuMode;
   private static int messageTimer;
   private static int messageType;
   static int mode;
   static int counter;
   private static boolean dialogOpen;
   private static int originX;
   private static int originY;
   static final int[] emptySlots;
   private static String[] dialogSpeakers;
   private static int[] equipSlots;
   private static int recipeCount;
   private static String[][] menuTexts;
   private static int[] slotIds;
   private static int equipSelected;
   private static String[] creditLines;
   private static Image creditsBackground;
   private static String[] creditLines2;
   private static Image creditIcon;
   private static String[] menuItems;
   private static int lootSeed;
   public static boolean conditionResult;
   private int lastKey = 0;
   private static int keyState;
   public static int gameSpeed;
   private static int pressedKeys;
   private static int loadIndex;
   private static int loadCount;
   private static byte[] scriptBytes;
   private static String[][] recordNames;
   /**
    * In runCommands, 3 means a command list is running, 4 holds it and 5 marks it ended.
    */
   public static int gameState2;
   private static String bgmName;
   private static String condRight;
   /**
    * Scratch reference to the actor a command works on.
    */
   private static Actor currentSprite;
   static boolean isFightOver;
   static int fightTurn;
   static Actor activeScene;
   private static int attackCount;
   private static int defendCount;
   private static int skillCount;
   private static int itemUseCount;
   public static boolean cameraFollow;
   private static boolean isOptionsShown;
   private static boolean isCreditsShown;
   private static String[] creditLines3;
   private static int creditDelay;
   private static int creditTimer;
   private static boolean isFirstRun;

   /**
    * A touch release is reported as the release of the key code in lastKey; the coordinates are
    * ignored.
    */
   public final void pointerReleased(int x, int y) {
      keyReleased(lastKey);
   }

   /**
    * Clears all key masks so no key reads as held after the canvas is hidden. paused is set here,
    * and showNotify does not clear it.
    */
   protected final void hideNotify() {
      paused = true;
      keyState = 0;
      gameSpeed = 0;
      pressedKeys = 0;
   }

   protected final void showNotify() {
   }

   /**
    * True when any bit of mask is set in pressedKeys; isKeyHeld does the same check against
    * gameSpeed.
    */
   public static boolean isKeyPressed(int mask) {
      if((pressedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isKeyHeld(int mask) {
      if((gameSpeed & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stops only players in the STARTED state and skips null slots. The try wraps the whole loop,
    * so an exception from one player leaves the later ones as they are.
    */
   public static void stopPlayers() {
      try {
         for(int i = 0; i < playerCount; ++i) {
            // 400 is Player.STARTED
            if(soundPlayers[i] != null && soundPlayers[i].getState() == 400) {
               soundPlayers[i].stop();
            }
         }
      } catch (Exception e) {
      }

   }

   public static int readInt(byte[] data, int offset) {
      int b0 = data[offset];
      int b1 = data[offset + 1];
      int b2 = data[offset + 2];
      offset = data[offset + 3];
      // Big-endian order: bytes 0x00 0x00 0x01 0xFF give 511. Masking each byte with 255 stops
      // sign extension; without it 0xFF would read as -1 and set every higher bit. offset is
      // reused to hold the fourth byte.
      return ((b0 | 0) & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | offset & 255;
   }

   public static short readShort3(byte[] data, int offset) {
      return (short)((data[0] & 255) << 8 | data[1] & 255);
   }

   /**
    * Returns null for a null path or any load failure, logging only the failure, so callers get no
    * exception.
    */
   public static Image loadImage(String path) {
      if(path != null) {
         try {
            Image image = Image.createImage(path);
            return image;
         } catch (Exception e) {
         }

         System.out.println(new StringBuffer().append("load ").append(path).append(" failed...").toString());
         return null;
      } else {
         return null;
      }
   }

   /**
    * Reads a block of 16-bit values from a packed file with the same header and offset table as
    * loadEmbeddedImage. The block starts with a 16-bit count and holds count * 4 values, so a
    * count of 3 gives 12 ints, each sign-extended. Returns null when the count is zero or negative
    * or when reading fails.
    */
   private static int[] loadModelData(String path, int index) {
      if(path != null) {
         failed: {
            try {
               DataInputStream stream;
               (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(4);
               stream.readUnsignedShort();
               // jump to the offset table entry of this index, then to its data block
               stream.skip((long)(index << 2));
               // Once the table entry is read, the stream sits at 4 + 2 + (index + 1) * 4 bytes,
               // so subtracting that turns the stored absolute offset into a relative skip. For
               // index 2 and an entry of 100 the position is 18 and the skip is 82.
               stream.skip((long)(stream.readInt() - 4 - 2 - (index + 1 << 2)));
               short count;
               if((count = stream.readShort()) > 0) {
                  int[] values = new int[count << 2];

                  // The index parameter is reused as the loop counter once the offset has been
                  // used.
                  for(index = 0; index < values.length; ++index) {
                     values[index] = 0 | stream.readShort();
                  }

                  return values;
               }

               stream.close();
            } catch (Exception e) {
               System.out.println(new StringBuffer().append("Load image model ").append(path).append(" is error..").toString());
               break failed;
            }

            return null;
         }
      }

      return null;
   }

   /**
    * Reads one image from a packed file. The file holds 4 skipped bytes, a 16-bit field and a
    * table of 4-byte absolute offsets. Each offset points to a 4-byte length followed by that many
    * bytes of encoded image data. On any failure the index is logged and null is returned.
    */
   private static Image loadEmbeddedImage(String path, int index) {
      try {
         Image image = null;
         DataInputStream stream;
         (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(4L);
         stream.readShort();
         stream.skip((long)(index << 2));
         // Same arithmetic as in loadModelData, written as (index << 2) + 4. For index 0 and an
         // entry of 40 the stream is at byte 10 and skips 30.
         stream.skip((long)(stream.readInt() - 4 - 2 - (index << 2) - 4));
         int length;
         byte[] bytes = new byte[length = stream.readInt()];
         stream.readFully(bytes, 0, bytes.length);
         image = Image.createImage(bytes, 0, bytes.length);
         stream.close();
         return image;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("hnd load ").append(index).append(" failed...").toString());
         return null;
      }
   }

   public static void setState(int state) {
      gameState2 = state;
   }

   public static boolean loadCommandList(int level) {
      if(level < 0) {
         return false;
      } else {
         // level must be below the table length; only negative values are rejected here. Setting
         // gameState2 to 3 is what lets runCommands start at command 0.
         if(SceneManager.levelScriptFlags[level] == null) {
            return false;
         } else {
            System.out.println(new StringBuffer().append("load Commandlist = ").append(level).toString());
            scriptBytes = SceneManager.levelScriptFlags[level];
            recordNames = SceneManager.levelScripts[level];
            loadIndex = 0;
            loadCount = scriptBytes.length;
            gameState2 = 3;
            return true;
         }
      }
   }

   public static boolean loadCoScript(String name) {
      // Only the argument is lowercased. Stored names are compared exactly, so they must already
      // be lowercase to match.
      name = name.toLowerCase();

      for(int i = 0; i < SceneManager.coScripts.length; ++i) {
         System.out.println(new StringBuffer().append("CPlayer.s_coscriptName[").append(i).append("] = ").append(SceneManager.coScripts[i]).toString());
         if(SceneManager.coScripts[i].compareTo(name) == 0) {
            // A null entry fails the load at once; later entries with the same name are not tried.
            if(SceneManager.coScriptFlags[i] == null) {
               return false;
            }

            System.out.println(new StringBuffer().append("load CO Commandlist ").append(name).append(" isOk").toString());
            scriptBytes = SceneManager.coScriptFlags[i];
            recordNames = SceneManager.coScriptLines[i];
            loadIndex = 0;
            loadCount = scriptBytes.length;
            gameState2 = 3;
            return true;
         }
      }

      System.out.println(new StringBuffer().append("load CO Commandlist ").append(name).append(" isFailed").toString());
      return false;
   }

   /**
    * Runs one command of the loaded list per call, and only while gameState2 is 3. scriptBytes
    * holds each command's opcode and recordNames its string parameters, both indexed by loadIndex.
    * Unknown opcodes, including the 54 marker, do nothing. Parameters are parsed when used, so a
    * non-numeric one throws NumberFormatException out of this method.
    */
   private static void runCommands() {
      if(gameState2 == 3) {
         if(loadIndex < loadCount) {
            int index;
            System.out.println(new StringBuffer().append("CMD[").append(loadIndex).append("]:=").append(scriptBytes[loadIndex]).toString());
            if(recordNames[loadIndex] != null) {
               for(index = 0; index < recordNames[loadIndex].length; ++index) {
                  System.out.println(new StringBuffer().append("vCommandParam[point][").append(index).append("]=").append(recordNames[loadIndex][index]).toString());
               }
            }

            int orIndex;
            String param;
            String param2;
            switch(scriptBytes[loadIndex]) {
            case 48:
               declareVariable(recordNames[loadIndex][0], Integer.parseInt(recordNames[loadIndex][1]));
               break;
            case 49:
               updateVariable(recordNames[loadIndex][0], Integer.parseInt(recordNames[loadIndex][1]), recordNames[loadIndex][2]);
               break;
            case 50:
               removeVariable(recordNames[loadIndex][0]);
               break;
            case 51:
               statusText = recordNames[loadIndex][0];
               break;
            case 52:
               conditionResult = parseBoolean(recordNames[loadIndex][0]);
               break;
            case 53:
               param = recordNames[loadIndex][0];
               index = param.indexOf("&&");
               orIndex = param.indexOf("||");
               if(index > 0 || orIndex > 0) {
                  // Only the first operator found is used, and "&&" wins when both appear. For "a
                  // && b || c" the right operand is "b || c", passed whole to evaluateCondition.
                  // An operator at position 0 does not split the string. bgmName and condRight
                  // serve only as scratch fields here.
                  int splitAt = index > 0 ? index : orIndex;
                  bgmName = param.substring(0, splitAt).trim();
                  condRight = param.substring(splitAt + 2, param.length()).trim();
               }

               boolean conditionMet;
               if(index > 0) {
                  conditionMet = evaluateCondition(bgmName) && evaluateCondition(condRight);
               } else if(orIndex > 0) {
                  conditionMet = evaluateCondition(bgmName) || evaluateCondition(condRight);
               } else {
                  conditionMet = evaluateCondition(param);
               }

               if(!conditionMet) {
                  System.out.println("is not equal");
                  // skip ahead to the next command 54, if there is one
                  for(int i = loadIndex + 1; i < loadCount; ++i) {
                     System.out.println(new StringBuffer().append("vCommandId[").append(i).append("]=").append(scriptBytes[i]).toString());
                     if(scriptBytes[i] == 54) {
                        loadIndex = i;
                        System.out.println(new StringBuffer().append("find point =").append(loadIndex).toString());
                        break;
                     }
                  }
                  break;
               }

               System.out.println("is equal");
               break;
            case 55:
               skillCount = Integer.parseInt(recordNames[loadIndex][0]);
               itemUseCount = Integer.parseInt(recordNames[loadIndex][1]);
               if((currentSprite = SceneManager.findActor(skillCount, itemUseCount)) != null) {
                  if(parseBoolean(recordNames[loadIndex][2])) {
                     currentSprite.show();
                  } else {
                     currentSprite.hide();
                  }
               }

               // The reference is dropped before System.gc() so this static field does not keep
               // the found actor reachable.
               currentSprite = null;
               System.gc();
               break;
            case 56:
               conditionResult = false;
               zhizhuImage = null;
               loadSprite = null;
               System.gc();
               setScene(38);
               break;
            case 57:
               SceneManager.viewLocked = false;
               // Each bound is shifted right by 4, so 320 becomes 20 and -1 stays -1.
               SceneManager.boundX1 = Integer.parseInt(recordNames[loadIndex][0]) >> 4;
               SceneManager.boundY1 = Integer.parseInt(recordNames[loadIndex][1]) >> 4;
               SceneManager.boundX2 = Integer.parseInt(recordNames[loadIndex][2]) >> 4;
               SceneManager.boundY2 = Integer.parseInt(recordNames[loadIndex][3]) >> 4;
               break;
            case 59:
               System.out.println(new StringBuffer().append("posx = ").append(Integer.parseInt(recordNames[loadIndex][0])).toString());
               System.out.println(new StringBuffer().append("posy = ").append(Integer.parseInt(recordNames[loadIndex][1])).toString());
               SceneManager.focusAt(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]), parseBitmask(recordNames[loadIndex][2]));
               break;
            case 60:
               SceneManager.scrollTowards(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]), parseBitmask(recordNames[loadIndex][2]));
               break;
            case 61:
               setScene(Integer.parseInt(recordNames[loadIndex][0]));
               break;
            case 62:
               Integer.parseInt(recordNames[loadIndex][0]);
               break;
            case 63:
               if((currentSprite = SceneManager.findActor(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]))) != null) {
                  activeScene = currentSprite;
                  fightTurn = Integer.parseInt(recordNames[loadIndex][2]);
                  currentSprite.setAction(fightTurn, parseBoolean(recordNames[loadIndex][3]));
                  isFightOver = true;
                  // State 4 stops runCommands from executing anything. Commands 74, 84 and 87 with
                  // parameter 11 do the same.
                  gameState2 = 4;
               }

               currentSprite = null;
               System.gc();
               break;
            case 64:
               if((currentSprite = SceneManager.findActor(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]))) != null) {
                  currentSprite.direction = parseBitmask(recordNames[loadIndex][2]);
               }

               currentSprite = null;
               System.gc();
               break;
            case 65:
               if((currentSprite = SceneManager.findActor(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]))) != null) {
                  SceneManager.moveActor(currentSprite, Integer.parseInt(recordNames[loadIndex][2]), parseBitmask(recordNames[loadIndex][3]), Integer.parseInt(recordNames[loadIndex][4]), Integer.parseInt(recordNames[loadIndex][5]));
                  // waitMove is only updated when the actor is found.
                  SceneManager.waitMove = parseBoolean(recordNames[loadIndex][6]);
               }

               currentSprite = null;
               System.gc();
               break;
            case 66:
               SceneManager.showDialog(1, Integer.parseInt(recordNames[loadIndex][0]), recordNames[loadIndex][1]);
               break;
            case 67:
               // lootSeed cycles through 0 to menuItems.length - 1; with three items it goes 0, 1,
               // 2, 0.
               if(lootSeed < menuItems.length - 1) {
                  ++lootSeed;
               } else {
                  lootSeed = 0;
               }

               if(statusText != null) {
                  showMessage(statusText, 0);
               }
               break;
            case 68:
               adjustCounter(1);
               break;
            case 69:
               adjustCounter(-1);
               break;
            case 70:
               if((currentSprite = SceneManager.findActor(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]))) != null) {
                  attackCount = Integer.parseInt(recordNames[loadIndex][2]);
                  defendCount = Integer.parseInt(recordNames[loadIndex][3]);
                  SceneManager.placeActor(currentSprite, attackCount, defendCount);
                  if(parseBoolean(recordNames[loadIndex][4])) {
                     SceneManager.focusAt(attackCount, defendCount, currentSprite.direction);
                  }
               }

               currentSprite = null;
               System.gc();
               break;
            case 71:
               SceneManager.showDialog(2, 0, recordNames[loadIndex][0]);
               break;
            case 72:
               // Actor positions are shifted right by 8 before focusing, so a posX of 2560 focuses
               // at 10. Command 70 passes its parameters unshifted.
               SceneManager.focusAt(SceneManager.actors[0].posX >> 8, SceneManager.actors[0].posY >> 8, SceneManager.actors[0].direction);
               break;
            case 73:
               SceneManager.actors[0].setAction(0 + SceneManager.actors[0].direction + Actor.actionOffset, true);
               break;
            case 74:
               gameState2 = 4;
               cameraFollow = true;
               SceneManager.actors[0].sprite.playAnimation(Integer.parseInt(recordNames[loadIndex][0]), false);
               break;
            case 75:
               param = recordNames[loadIndex][0];
               param2 = recordNames[loadIndex][1];
               SceneManager.setActorsState(Integer.parseInt(param), parseBoolean(param2), Integer.parseInt(recordNames[loadIndex][2]), Integer.parseInt(recordNames[loadIndex][3]));
               break;
            case 76:
               if(parseBoolean(recordNames[loadIndex][0])) {
                  conditionResult = true;
               } else {
                  conditionResult = false;
               }
               break;
            case 77:
               clearScene();
               break;
            case 78:
               // Copies the stats of actors[0] into these fields before the level change. Command
               // 83 fills the same fields from its nine parameters in this order, so the two lists
               // must stay aligned.
               cameraX = SceneManager.actors[0].level;
               cameraY = SceneManager.actors[0].experience;
               cursorY = SceneManager.actors[0].health;
               cursorX = SceneManager.actors[0].maxHealth;
               menuCol = SceneManager.actors[0].magic;
               battleTurn = SceneManager.actors[0].maxMagic;
               maxX = SceneManager.actors[0].attack;
               itemCount2 = SceneManager.actors[0].defense;
               lastDelta = SceneManager.actors[0].gold;
               SceneManager.nextLevel = Integer.parseInt(recordNames[loadIndex][0]);
               setScene(42);
               zhizhuImage = loadImage("/zhizhu.png");
               loadSprite = new ScriptRunner(loadAnimation("/load.bin", 0));
               stopPlayers();
               break;
            case 79:
               dialogSpeakers[0] = recordNames[loadIndex][0];
               dialogSpeakers[1] = recordNames[loadIndex][1];
               break;
            case 80:
               param = recordNames[loadIndex][0];
               if(Integer.parseInt(param) == 1) {
                  param2 = recordNames[loadIndex][1];
                  int recipeId = Integer.parseInt(param2);
                  param2 = recordNames[loadIndex][2];
                  String recipeInfo = recordNames[loadIndex][3];
                  param = param2;
                  String recipeText = recipeInfo;
                  index = recipeId;
                  // At most three entries are kept; further additions are dropped without notice.
                  if(recipeCount < 3) {
                     equipSlots[recipeCount] = index;
                     menuTexts[recipeCount][0] = param;
                     menuTexts[recipeCount][1] = recipeText;
                     ++recipeCount;
                  }
               } else {
                  param = recordNames[loadIndex][1];
                  removeRecipe(Integer.parseInt(param));
               }
               break;
            case 81:
               param = recordNames[loadIndex][0];
               if(Integer.parseInt(param) == 0) {
                  SceneManager.player.setAction(16 + SceneManager.player.direction, true);
                  Actor.actionTimer = 100;
                  Actor.actionOffset = 8;
               } else {
                  param = recordNames[loadIndex][0];
                  if(Integer.parseInt(param) == 1) {
                     Actor.partnerEnabled = parseBoolean(recordNames[loadIndex][1]);
                     if(Actor.partnerEnabled) {
                        // The id is stored with 6 added. It goes into equipSelected when that is
                        // -1, otherwise into slotIds at the id itself.
                        if(equipSelected == -1) {
                           param = recordNames[loadIndex][2];
                           equipSelected = Integer.parseInt(param) + 6;
                        } else {
                           param = recordNames[loadIndex][2];
                           param2 = recordNames[loadIndex][2];
                           slotIds[Integer.parseInt(param)] = Integer.parseInt(param2) + 6;
                        }

                        param = recordNames[loadIndex][2];
                        Actor.partnerId = Integer.parseInt(param);
                        normalizeSlots();
                     } else {
                        param = recordNames[loadIndex][2];
                        if(equipSelected == Integer.parseInt(param)) {
                           equipSelected = -1;
                        }
                     }
                  } else {
                     param = recordNames[loadIndex][0];
                     if(Integer.parseInt(param) == 2) {
                        param2 = recordNames[loadIndex][1];
                        Actor.partnerMode = Integer.parseInt(param2);
                     } else {
                        param2 = recordNames[loadIndex][0];
                        if(Integer.parseInt(param2) == 3) {
                           param2 = recordNames[loadIndex][1];
                           if(Integer.parseInt(param2) == 1) {
                              Actor.firstAbility = parseBoolean(recordNames[loadIndex][2]);
                           } else {
                              param2 = recordNames[loadIndex][1];
                              if(Integer.parseInt(param2) == 2) {
                                 Actor.secondAbility = parseBoolean(recordNames[loadIndex][2]);
                              }
                           }
                        }
                     }
                  }
               }
               break;
            case 82:
               String[] params = recordNames[loadIndex];
               int action;
               // Values 0 to 4 add an item, remove an item, change an item, add a skill or remove
               // a skill; other values do nothing.
               if((action = Integer.parseInt(params[0])) == 0) {
                  SceneManager.player.addItem(Integer.parseInt(recordNames[loadIndex][1]));
               } else if(action == 1) {
                  SceneManager.player.removeItem(Integer.parseInt(recordNames[loadIndex][1]));
               } else if(action == 2) {
                  changeItem(Integer.parseInt(recordNames[loadIndex][1]), Integer.parseInt(recordNames[loadIndex][2]), Integer.parseInt(recordNames[loadIndex][3]));
               } else if(action == 3) {
                  SceneManager.player.addSkill(Integer.parseInt(recordNames[loadIndex][1]));
               } else if(action == 4) {
                  SceneManager.player.removeSkill(Integer.parseInt(recordNames[loadIndex][1]));
               }
               break;
            case 83:
               cameraX = Integer.parseInt(recordNames[loadIndex][0]);
               cameraY = Integer.parseInt(recordNames[loadIndex][1]);
               cursorY = Integer.parseInt(recordNames[loadIndex][2]);
               cursorX = Integer.parseInt(recordNames[loadIndex][3]);
               menuCol = Integer.parseInt(recordNames[loadIndex][4]);
               battleTurn = Integer.parseInt(recordNames[loadIndex][5]);
               maxX = Integer.parseInt(recordNames[loadIndex][6]);
               itemCount2 = Integer.parseInt(recordNames[loadIndex][7]);
               lastDelta = Integer.parseInt(recordNames[loadIndex][8]);
               break;
            case 84:
               String iconPath = recordNames[loadIndex][1];
               String empty = "";
               if(iconPath.compareTo(empty) != 1) {
                  creditIcon = loadImage(recordNames[loadIndex][1]);
               }

               creditLines2 = wrapText(recordNames[loadIndex][0], 210);
               setScene(49);
               gameState2 = 4;
               break;
            case 85:
               mode = 2;
               counter = 1;
               loadShop(Integer.parseInt(recordNames[loadIndex][0]));
               break;
            case 86:
               if(Integer.parseInt(recordNames[loadIndex][0]) == 0) {
                  Actor.markerX = Integer.parseInt(recordNames[loadIndex][1]);
                  Actor.markerY = Integer.parseInt(recordNames[loadIndex][2]);
               } else {
                  Actor.markerCleared = true;
               }
               break;
            case 87:
               isFirstRun = true;
               if(Integer.parseInt(recordNames[loadIndex][0]) == 1) {
                  isOptionsShown = true;
               } else if(Integer.parseInt(recordNames[loadIndex][0]) == 2) {
                  isOptionsShown = false;
               } else if(Integer.parseInt(recordNames[loadIndex][0]) == 11) {
                  isCreditsShown = true;
                  creditLines3 = wrapText(recordNames[loadIndex][1], 210);
                  creditDelay = Integer.parseInt(recordNames[loadIndex][2]);
                  gameState2 = 4;
               } else if(Integer.parseInt(recordNames[loadIndex][0]) == 12) {
                  isCreditsShown = false;
                  creditLines3 = null;
                  creditTimer = 0;
               }
               break;
            case 88:
               if((currentSprite = SceneManager.findActor(Integer.parseInt(recordNames[loadIndex][0]), Integer.parseInt(recordNames[loadIndex][1]))) != null) {
                  currentSprite.aiMode = Integer.parseInt(recordNames[loadIndex][2]);
               }
               break;
            case 89:
               gameState2 = 5;
               // loadIndex is moved past the end, but gameState2 is already 5. The release branch
               // below is therefore not reached, and the arrays stay referenced until another list
               // is loaded.
               loadIndex = scriptBytes.length;
               break;
            case 90:
               creditLines = wrapText(recordNames[loadIndex][0], 190);
               creditsBackground = loadImage(recordNames[loadIndex][1]);
               setScene(99);
               break;
            default:
               break;
            }

            // The cursor advances after every command, including those that set gameState2 to 4.
            // If the state is set back to 3, execution resumes with the next command. After a
            // failed condition this step also moves past the 54 marker.
            ++loadIndex;
         } else {
            // Reached on the first call after the last command. State 5 makes later calls do
            // nothing until a new list is loaded, and the arrays are released here.
            gameState2 = 5;
            scriptBytes = null;
            recordNames = null;
            loadCount = 0;
         }
      }
   }
}
