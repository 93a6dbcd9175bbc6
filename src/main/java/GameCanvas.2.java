import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas whose state lives in static fields, so the save and load code below works on those
 * fields directly rather than on an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static boolean paused;
	public static Graphics graphics;
	private static Image background = null;
	private static Font titleFont;
	private static int frameCount;
	static boolean musicOn;
	private static String statusText;
	private static boolean dialogOpen;
	private static int savedPlayerX;
	private static int savedPlayerY;
	private static int savedAnim;
	static final int[] emptySlots;
	private static int[] slotItems;
	private static int bossPhase;
	private static byte[] bagItems;
	private static byte[] bagCounts;
	private static String[] dialogSpeakers;
	private static int[] equipSlots;
	private static int recipeCount;
	private static String[][] menuTexts;
	private static int[] slotIds;
	private static int equipSelected;
	private static int itemCount;
	private static int[] itemIds;
	private static RecordStore recordStore;
	private static int[] recordLevels;
	public static boolean[] dialogFlags;
	private static byte[] recordBuffer;
	private static int bufferPos;

	// Writes (save == true) or reads the level state of record slot min.
	public static void saveLevelRecord(boolean save, int min) {
		openRecordStore("mfwulinlevel");
		readOrWriteTimeRecord(save, min);
		try {
			// Both paths start at offset 0. The field order written below must match the read
			// order exactly, because nothing in the record marks where one field ends.
			bufferPos = 0;
			if (save) {
				// First byte 1 marks the slot as holding a save. The load path ignores a slot
				// whose first byte is anything else.
				recordBuffer[bufferPos++] = 1;
				// The count is one byte. Loading restores the slot only when this count equals the
				// itemCount at load time; otherwise nothing is loaded.
				recordBuffer[bufferPos++] = (byte) itemCount;
				for (int i = 0; i < itemCount; i++) {
					recordBuffer[bufferPos++] = (byte) itemIds[i];
				}
				byte[] bytes = statusText.getBytes("UTF-8");
				// The length is one byte and is read back with & 0xFF, so the UTF-8 text must be
				// at most 255 bytes. A CJK character takes 3 bytes, which allows about 85 of them.
				recordBuffer[bufferPos++] = (byte) bytes.length;
				System.arraycopy(bytes, 0, recordBuffer, bufferPos,
						bytes.length);
				bufferPos += bytes.length;
				// Only the title in dialogSpeakers[0] is stored. On load, dialogSpeakers[1] is
				// rebuilt from it by the chain of comparisons.
				bytes = dialogSpeakers[0].getBytes("UTF-8");
				recordBuffer[bufferPos++] = (byte) bytes.length;
				System.arraycopy(bytes, 0, recordBuffer, bufferPos,
						bytes.length);
				bufferPos += bytes.length;
				writeShort(recordBuffer, bufferPos, recipeCount);
				bufferPos += 2;
				for (int i = 0; i < recipeCount; i++) {
					writeShort(recordBuffer, bufferPos, equipSlots[i]);
					bufferPos += 2;
				}
				// The position is kept in fixed point, and only the integer part is stored. For
				// example, 0x1234 is stored as 0x12 and loads back as 0x1200, so the low 8 bits
				// are lost.
				writeShort(recordBuffer, bufferPos, savedPlayerX >> 8);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, savedPlayerY >> 8);
				bufferPos += 2;
				recordBuffer[bufferPos++] = (byte) GameWorld.player.dir;
				writeShort(recordBuffer, bufferPos, savedAnim);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.attack);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.defense);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.speed);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.magic);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.level);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.exp);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.money);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameWorld.player.luck);
				bufferPos += 2;
				if (dialogOpen) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;

				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, equipSelected);
				bufferPos += 2;
				for (int i = 0; i < slotIds.length; i++) {
					writeShort(recordBuffer, bufferPos, slotIds[i]);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, GameData.playerHealth);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameData.playerMagic);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, GameData.playerMoney);
				bufferPos += 2;
				for (int i = 0; i < bagItems.length; i++) {
					writeShort(recordBuffer, bufferPos, bagItems[i]);
					bufferPos += 2;
					writeShort(recordBuffer, bufferPos, bagCounts[i]);
					bufferPos += 2;
				}
				for (int i = 0; i < slotItems.length; i++) {
					writeShort(recordBuffer, bufferPos, slotItems[i]);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, Actor.actorOriginX);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Actor.actorOriginY);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Actor.actorMode);
				bufferPos += 2;
				if (Actor.hidden) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;
				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;

				}
				if (Actor.blocked) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;
				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;

				}
				for (int i = 0; i < emptySlots.length; i++) {
					writeShort(recordBuffer, bufferPos, emptySlots[i]);
					bufferPos += 2;

				}
				writeShort(recordBuffer, bufferPos, bossPhase);
				bufferPos += 2;
				// Only one record exists, so both slot records are added now. With a record store
				// that has only ever held record 1, they get ids 2 and 3, which lets setRecord
				// later address slot min as id min + 2. The slot not being saved gets first byte
				// 0, so it reads as empty.
				if (recordStore.getNumRecords() == 1) {
					if (min == 0) {
						recordStore.addRecord(recordBuffer, 0, bufferPos);
						recordBuffer[0] = 0;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
					} else if (min == 1) {
						recordBuffer[0] = 0;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
						recordBuffer[0] = 1;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
					}

				} else {
					// min must be 0 or 1. If another value reaches the add branch above, nothing
					// is written.
					recordStore.setRecord(min + 2, recordBuffer, 0, bufferPos);
				}
				// These are set only after the write returns. A failed write leaves both
				// unchanged.
				dialogFlags[min] = true;
				recordLevels[min] = GameWorld.currentLevel;
			} else {

				// With only the first record, no slot was ever saved, and the current state is
				// left as it is.
				if (recordStore.getNumRecords() > 1) {
					recordStore.getRecord(min + 2, recordBuffer, 0);
					// A slot whose count or flag does not match is skipped silently, and the
					// current state is kept.
					if (recordBuffer[bufferPos++] == 1) {
						byte count = recordBuffer[bufferPos++];
						if (itemCount == count) {
							for (int i = 0; i < count; i++) {
								itemIds[i] = recordBuffer[bufferPos++] & 0xFF;
							}
							int length = recordBuffer[bufferPos++] & 0xFF;
							// The old string is dropped and collected before the new one is
							// allocated, which keeps peak memory lower on small heaps.
							statusText = null;
							System.gc();
							statusText = new String(recordBuffer, bufferPos,
									length, "UTF-8");
							bufferPos += length;
							int length2 = recordBuffer[bufferPos++] & 0xFF;
							dialogSpeakers[0] = null;
							System.gc();
							dialogSpeakers[0] = new String(recordBuffer,
									bufferPos, length2, "UTF-8");
							bufferPos += length2;
							// If the title matches none of these, dialogSpeakers[1] keeps its
							// previous text.
							if (dialogSpeakers[0].compareTo("趁蚯蚓还是热的") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4趁蚯蚓还是热的，赶紧回家~!\n" +
										"任务描述：\n把烤蚯蚓肉趁热给老爹拿回去，一定要看着他吃了！哈利家在居民区的最东边，最大的那间。\n" +
										"任务目标：\n迅速回家！";
							} else if (dialogSpeakers[0].compareTo("珍妮的项链") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4珍妮的项链\n任务描述：\n" +
										"珍妮居然把家传的项链掉进井里，可怜的哈利，赶紧帮青梅竹马的姑娘取回项链吧！\n" +
										"任务目标：\n去古井中，取回珍妮的项链";
							} else if (dialogSpeakers[0].compareTo("波特达的忧郁") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4波特达的忧郁\n任务描述：\n去询问波特达关于精灵女王和汉堡包的事\n任务目标：\n回到家里，询问波特达";
							} else if (dialogSpeakers[0].compareTo("寻找“祖先”武器") == 0) {
								dialogSpeakers[1] = "@c4任务名称:\n@c4寻找“祖先”留下的屠龙武器\n任务描述：\n“祖先”曾经用屠龙武器斩杀过胖胖龙，这次为了阻止汉堡被肥肥龙吃掉，一定要找出屠龙武器。\n任务提示：\n解开谜题的机关顺序是左上角的机关第一个开，左下角的机关最后一个开，第二个要开的机关不挨着第一个";

							} else if (dialogSpeakers[0].compareTo("救出水精灵") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4救出水精灵\n任务描述：\n前往海棠森林深处，救出水精灵";
							} else if (dialogSpeakers[0].compareTo("回到村子") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4回到村子\n任务描述：\n把我的故事告诉给父亲，父亲一定会为我骄傲的！\n任务提示：\n找波特达对话";
							} else if (dialogSpeakers[0].compareTo("沙之封印") == 0) {
								dialogSpeakers[1] = "@c4任务名称:\n@c4沙之封印\n任务描述：\n“如果要救土精灵，必须先要打开封印的门！\n"
										+ "任务提示：\n寻找在沙漠中受诅咒的女神像";
							} else if (dialogSpeakers[0].compareTo("开启沙之封印") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4开启沙之封印\n任务提示：\n收集5颗五叶花子后去女神像祈祷";
							} else if (dialogSpeakers[0].compareTo("杀死小蘑菇。") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4杀死2只小蘑菇。!\n任务描述：\n杀死2只小蘑菇\n任务目标：\n杀小蘑菇的小哈利";
							} else if (dialogSpeakers[0].compareTo("救出土精灵") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4救出土精灵\n任务提示：\n沙之封印已经被开启。去救土精灵吧！";
							} else if (dialogSpeakers[0].compareTo("回家") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4回家\n任务描述：\n村长似乎对这个要拯救大陆的年轻人很有兴趣，似乎有什么话要对他说。\n"
										+ "任务提示：\n与村长对话";
							} else if (dialogSpeakers[0].compareTo("初探地下城") == 0) {
								dialogSpeakers[1] = "@c4任务名称:\n@c4初探地下城\n任务描述：\n火精灵似乎就被肥肥龙藏在了那个地洞里。\n"
										+ "任务提示：\n寻找火精灵";

							} else if (dialogSpeakers[0].compareTo("求救") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4求救\n任务描述：\n你们永远也不会找到主人的神殿！\n"
										+ "任务提示：\n回到村子询问关于肥肥龙神殿";

							} else if (dialogSpeakers[0].compareTo("前往肥肥龙神殿") == 0) {
								dialogSpeakers[1] = "@c4任务名称:\n@c4前往肥肥龙神殿\n任务描述：\n不消灭掉肥肥龙就只能与那些战死的勇士陪葬\n任务提示：\n前往神殿";
							} else if (dialogSpeakers[0].compareTo("为了大陆") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4为了大陆\n任务描述：\n杀死肥肥龙\n";
							} else if (dialogSpeakers[0].compareTo("蚯蚓等着瞧") == 0) {
								dialogSpeakers[1] = "@c3任务名称:\n@c4蚯蚓等着瞧\n任务描述：\n杀死1只蚯蚓。\n任务目标：\n杀蚯蚓啊，杀蚯蚓";

							}
							int questCount;
							recipeCount = questCount = readShort2(recordBuffer,
									bufferPos);
							bufferPos += 2;
							for (int i = 0; i < questCount; i++) {
								equipSlots[i] = readShort2(recordBuffer,
										bufferPos);
								bufferPos += 2;
								// A stored value of 1 selects the first skill quest text. Any
								// other value selects the second.
								if (equipSlots[i] == 1) {
									menuTexts[i][0] = "学习技能";
									menuTexts[i][1] = "@c4任务名称:\n@c4学习技能\n任务描述：\n传说地下城里隐藏着很多宝藏，你能给我带些纪念品回来。我也许会考虑传授你一个技能哟~\n"
											+ "任务提示：\n去地下城寻找所谓的“纪念品”";
								} else {
									menuTexts[i][0] = "学习技能2";
									menuTexts[i][1] = "@c4名称:\n@c4学习技能2\n任务描述：\n如果有命可以帮我从怪物那里找回那个药水呢，我就教你回旋斩的技能\n"
											+ "任务提示：\n寻找丢失的药水，之后还给武器店老板";
								}
							}
							GameWorld.player.posX = readShort2(recordBuffer, bufferPos) << 8;
							bufferPos += 2;
							GameWorld.player.posY = readShort2(recordBuffer, bufferPos) << 8;
							bufferPos += 2;
							GameWorld.player.dir = (byte) recordBuffer[bufferPos++];
							GameWorld.player.sprite.frame = readShort2(recordBuffer,
									bufferPos);
							bufferPos += 2;
							GameWorld.player.attack = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.defense = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.speed = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.magic = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.level = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.exp = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.money = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameWorld.player.luck = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							// This reads the slot written from dialogOpen.
							int tem = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							System.out.println("hd_tem====" + tem);
							if (tem == 1) {
								Actor.visible = true;
							} else {
								Actor.visible = false;
							}
							equipSelected = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							// 0xFFFF was stored for -1
							if (equipSelected == 65535) {
								equipSelected = -1;
							}
							// Only equipSelected, slotIds and emptySlots map 65535 back to -1. The
							// other short fields must hold values from 0 to 65535 to load back
							// unchanged.
							for (int i = 0; i < slotIds.length; i++) {
								slotIds[i] = readShort2(recordBuffer, bufferPos);
								bufferPos += 2;
								if (slotIds[i] == 65535) {
									slotIds[i] = -1;
								}
							}
							normalizeSlots();
							GameData.playerHealth = readShort2(recordBuffer,
									bufferPos);
							bufferPos += 2;
							GameData.playerMagic = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							GameData.playerMoney = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							for (int i = 0; i < bagItems.length; i++) {
								// The values are narrowed back to byte, so a saved count above 127
								// loads as a negative number.
								bagItems[i] = (byte) readShort2(recordBuffer,
										bufferPos);
								bufferPos += 2;
								bagCounts[i] = (byte) readShort2(recordBuffer,
										bufferPos);
								bufferPos += 2;
							}
							for (int i = 0; i < slotItems.length; i++) {
								slotItems[i] = readShort2(recordBuffer,
										bufferPos);
								bufferPos += 2;
							}
							Actor.actorOriginX = readShort2(recordBuffer,
									bufferPos);
							bufferPos += 2;
							Actor.actorOriginY = readShort2(recordBuffer,
									bufferPos);
							bufferPos += 2;
							Actor.actorMode = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							int hiden = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							int block = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							if (hiden == 1) {
								Actor.hidden = true;
							} else {
								Actor.hidden = false;
							}
							if (block == 1) {
								Actor.blocked = true;
							} else {
								Actor.blocked = false;
							}
							for (int i = 0; i < emptySlots.length; i++) {
								emptySlots[i] = readShort2(recordBuffer,
										bufferPos);
								bufferPos += 2;
								if (emptySlots[i] == 65535) {
									emptySlots[i] = -1;
								}
							}
							bossPhase = readShort2(recordBuffer, bufferPos);
							bufferPos += 2;
							// This must run after posX and posY are set, because focusCamera reads
							// actors[0]'s restored position.
							GameWorld.player.loadState(GameWorld.player.sprite.frame, true);
							GameWorld.player.loadState(GameWorld.player.sprite.frame);
							GameWorld.focusCamera(GameWorld.actors[0].posX >> 8, GameWorld.actors[0].posY >> 8,
									GameWorld.actors[0].facing);

						}

					}
				}
			}
		} catch (Exception e) {
			// Any failure, including reading past the buffer, is only logged. Fields assigned
			// before the failure keep their new values, and the store is still closed below.
			System.out.println("saveLevelRecord is error...");
		}
		closeRecordStore();
	}
}
