import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements Runnable {
    private static boolean initialized;

    public static Graphics graphics;
    private static SceneManager gameState;
    public static Image itemIcons = null;
    private static Image panelImage = null;
    private static Image jinglingImage = null;
    private static int[] jingleFrames = null;
    private static Image buttonImage = null;
    private static int[] buttonFrames = null;
    private static Image bgImage = null;
    private static int[] bgData = null;
    public static Image cursorImage = null;
    public static ScriptRunner activeSprite = null;
    private static Image menuImage2 = null;
    private static int[] menuFrames = null;
    private static Image background = null;
    private static int[] bgFrames = null;
    public static Image fightWordImage = null;
    public static ScriptRunner fightWordSprite = null;
    private static Image zhizhuImage = null;
    private static ScriptRunner loadSprite = null;
    private static Image packageImage = null;
    private static ScriptRunner packageSprite = null;
    private static ScriptRunner packageSelSprite = null;
    private static int[][] frameIndexTable = null;
    public static Image bagImage = null;
    public static int[] clipRects = null;
    private static Image recordImage = null;
    private static int[] recordFrames = null;
    private static Image decorImage = null;
    static final Font font;
    static final int lineHeight;
    private static int mainCursor;
    private static Player[] soundPlayers;
    static Image backgroundImage;
    public static Image heartImage;
    public static int[] heartLayout;
    public static Image bufferImage;
    public static Image coinImage;
    public static Image logoImage;
    static Image cursorImage2;
    public static ScriptRunner gameSprite;
    private static String statusText;
    private static int spriteIndex;
    private static boolean dialogOpen;
    private static boolean isRunning;
    private static int originX;
    private static int originY;
    private static int panelWidth;
    private static int panelHeight;
    public static int[] frameBounds;
    private static int[] anchorRect;
    private static int[] outerRect;
    static final int[] emptySlots;
    private static int[] itemStats;
    private static int turnLimit;
    private static byte[] bagItems;
    private static byte[] bagCounts;
    private static byte[] stockTier2;
    private static byte[] armorTypes;
    private static byte[] accessoryTypes;
    private static int[] attackPair;
    private static int[] cursorMax;
    private static int[] cursorStep;
    private static int[] critPair;
    private static int modeFlags;
    private static int eventCount;
    private static int eventIndex;
    private static int eventTimer;
    private static int dropCount;
    private static String confirmText;
    private static String promptText;
    private static int[] slotIds;
    private static int equipMax;
    private static int equipSelected;
    private static int levelRank;
    private static int[] cursorResult;
    private static int itemKind;
    private static String[] statLabels;
    private static boolean isShopOpen;
    private static int inventoryPage;
    private static int inventoryCursor;
    private static int equipCursor;
    private static String[] skillNames;
    private static int craftCount;
    private static int craftTimer;
    private static int dialogStep;
    private static int dialogIndex;
    private static int dialogLength;
    private static int dialogSpeed;
    private static boolean dialogDone;
    private static int bagCursor;
    private static int pendingAction;
    private static int cursorFrame;
    private static int[] itemFrameIds;
    private static byte[] pixelBuffer;
    static int frameTick;

    private static int pressedKeys;

    private static String[] itemNames2;
    private static String[] itemDescs;
    private static String[] itemNames3;
    private static String[] armDescs;

    /**
     * Maps equip choices 6 to 9 and -1 to a rank and Actor.rankValue. Any other value leaves both
     * as they were, but the slots are still compacted.
     */
    private static void normalizeSlots() {
        if (equipSelected == 7) {
            levelRank = 2;
            Actor.rankValue = 64;
        } else if (equipSelected == 8) {
            levelRank = 3;
            Actor.rankValue = 32;
        } else if (equipSelected == 9) {
            levelRank = 4;
            Actor.rankValue = 16;
        } else if (equipSelected == 6) {
            levelRank = 1;
            Actor.rankValue = 0;
        } else if (equipSelected == -1) {
            levelRank = 0;
            Actor.rankValue = 0;
        }

        // Compact the used slots to the front
        int count = 0;
        int[] slots = {-1, -1, -1, -1};
        int filled = 0;
        for (int idx = 0; idx < slotIds.length; idx++) {
            if (slotIds[idx] != -1) {
                count++;
                slots[filled] = slotIds[idx];
                filled++;
            }
        }
        System.arraycopy(slots, 0, slotIds, 0, slots.length);
        equipMax = count;
    }

    /**
     * Draws one scrolling grid of item icons. attackPair[group] is the top row, cursorMax[group]
     * the number of visible rows and cursorStep[group] the number of columns. As a side effect,
     * the count of entries that are not negative is stored into critPair[group], which the cursor
     * code later reads as the item count.
     */
    private static void drawItemGrid(ScriptRunner sprite, byte[] items, byte[] counts, int startIndex, int baseX, int baseY, int group) {
        int[] critArr = critPair;
        byte[] itemsCopy = items;
        turnLimit = 0;

        for (int k = 0; k < itemsCopy.length; k++) {
            if (itemsCopy[k] >= 0) {
                turnLimit++;
            }
        }

        critArr[group] = turnLimit;

        int rowEnd = attackPair[group] + cursorMax[group];

        // Stop at the last row that holds items
        if (attackPair[group] + cursorMax[group] > (critPair[group] % cursorStep[group] == 0 ? critPair[group] / cursorStep[group] : critPair[group] / cursorStep[group] + 1)) {
            rowEnd = critPair[group] % cursorStep[group] == 0 ? critPair[group] / cursorStep[group] : critPair[group] / cursorStep[group] + 1;
        }

        for (int row = attackPair[group]; row < rowEnd; row++) {
            for (int col = 0; col < cursorStep[group]; col++) {
                int index;

                if ((index = row * cursorStep[group] + col) < items.length && items[index] >= 0) {
                    // Cell frames are numbered from startIndex by position inside the visible
                    // window, not by absolute row.
                    frameBounds = sprite.getRect(0, 0, startIndex + (row - attackPair[group]) * cursorStep[group] + col);
                    graphics.setClip(baseX + frameBounds[0], baseY + frameBounds[1], 16, 16);
                    // The icon sheet has 10 icons per row in 16-pixel cells. Item 23 shifts the
                    // sheet left by 48 and up by 32, so only its cell shows through the 16x16
                    // clip.
                    graphics.drawImage(itemIcons, baseX + frameBounds[0] - (items[index] % 10 << 4), baseY + frameBounds[1] - (items[index] / 10 << 4) + 2, 20);

                    if (counts != null && counts[index] > 0) {
                        drawSpriteText(String.valueOf(counts[index]), baseX + frameBounds[0] + frameBounds[2], baseY + frameBounds[1] + 4, -1, 0);
                    }
                }
            }
        }
    }

    /**
     * Grid cursor shared by the shop and bag grids. count is the row count, size the item count,
     * visible the shown rows and step the columns. Bits 4 and 8 move a whole row, bits 1 and 2 one
     * cell. Returns the shared cursorResult array as {cursor, top}, so read it before the next
     * call.
     */
    private static int[] moveCursor(int count, int size, int cursor, int top, int visible, int step) {
        // Tests the field eventIndex, not the cursor argument. An empty grid reports -1 and top 0.
        if (eventIndex < 0) {
            cursorResult[0] = -1;
            cursorResult[1] = 0;
            return cursorResult;
        }

        if (isKeyPressed(4)) {
            if ((cursor -= step) < 0) {
                cursor += step;
            }

            if (--top < 0) {
                top = 0;
            }
        } else if (isKeyPressed(8)) {
            // While there are more rows than visible ones, moving down past the window scrolls top
            // and clamps the cursor to the last item.
            cursor += step;
            if (count <= visible) {
                if (cursor > size - 1) {
                    cursor -= step;
                }
            } else if (cursor >= visible * step) {
                top++;
                if (top + visible > count) {
                    top = count - visible;
                }

                if (size % visible != 0) {
                    if (cursor <= count * step - 1) {
                        if (cursor > size - 1) {
                            cursor = size - 1;
                        }
                    } else if (cursor > size - 1) {
                        cursor -= step;
                    }
                } else if (cursor > size - 1) {
                    cursor -= step;
                }
            }
        } else if (isKeyPressed(1)) {
            if (--cursor < 0) {
                cursor = 0;
            }
            if (count > visible) {
                if (cursor >= visible * step) {
                    // Keeps the cursor's row as the last visible one. Example: step 4, visible 5,
                    // cursor 23 is row 5, so top becomes 1.
                    top = cursor / step + 1 - visible;
                } else {
                    top = 0;
                }
            }
        } else if (isKeyPressed(2)) {
            cursor++;
            if (cursor > size - 1) {
                cursor = size - 1;
            }
            if (count > visible) {
                if (cursor >= visible * step) {
                    top = cursor / step + 1 - visible;
                } else {
                    top = 0;
                }
            }
        }

        cursorResult[0] = cursor;
        cursorResult[1] = top;
        return cursorResult;
    }

    /**
     * which 0 frames the cell at eventIndex; any other value frames the one at eventTimer.
     */
    private static void drawSelectedItem(int which, int x, int y) {
        frameBounds = packageSprite.getRect(0, 0, 39);
        x += 5;
        y += 15;

        activeSprite.setAction(1, true);
        activeSprite.paint(cursorImage, x + frameBounds[0], y + frameBounds[1]);
        // Kept aside because frameBounds is overwritten by each getRect call below.
        System.arraycopy(frameBounds, 0, anchorRect, 0, anchorRect.length);

        for (int i = 0; i < emptySlots.length; i++) {
            if (emptySlots[i] >= 0) {
                frameBounds = activeSprite.getRect(0, 0, i);
                // Bit 0x100 marks an entry drawn from the bag image
                if ((emptySlots[i] & 0x100) != 0) {
                    spriteIndex = emptySlots[i] & 0xff;
                    graphics.setClip(x + anchorRect[0] + frameBounds[0] + 4, y + anchorRect[1] + frameBounds[1] + 4, clipRects[(spriteIndex << 2) + 2], clipRects[(spriteIndex << 2) + 3]);
                    graphics.drawImage(bagImage, x + anchorRect[0] + frameBounds[0] + 4 - clipRects[spriteIndex << 2], y + anchorRect[1] + frameBounds[1] + 4 - clipRects[(spriteIndex << 2) + 1], 20);
                } else {
                    spriteIndex = emptySlots[i];
                    graphics.setClip(x + anchorRect[0] + frameBounds[0] + 4, y + anchorRect[1] + frameBounds[1] + 4, 16, 16);
                    graphics.drawImage(itemIcons, x + anchorRect[0] + frameBounds[0] + 4 - (spriteIndex % 10 << 4), y + anchorRect[1] + frameBounds[1] + 4 - (spriteIndex / 10 << 4) + 2, 20);
                }
            }
        }

        activeSprite.setAction(1, true);
        if (which == 0) {
            frameBounds = activeSprite.getRect(0, 0, eventIndex);
        } else {
            frameBounds = activeSprite.getRect(0, 0, eventTimer);
        }

        drawCorners(x + anchorRect[0] + frameBounds[0] - 2, y + anchorRect[1] + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
    }

    private static void clearSlotCounts() {
        for (int i = 0; i < itemStats.length; i++) {
            itemStats[i] = 0;
        }
    }

    private static void buildItemDetail(int index) {
        // An out-of-range index clears confirmText instead of throwing. Lines use readMap fields 2
        // to 5 of the entry.
        if (index >= 0 && index < itemNames2.length) {
            confirmText = new StringBuffer().append("@c3").append(itemNames2[index]).append("\n").append("@c4").append(itemDescs[index]).append("\n").append("增加攻击力：").append(readMap(index, 2)).append("\n").append("消耗灵力：").append(readMap(index, 3)).append("\n").append("冷却时间：").append(readMap(index, 4)).append("秒").append("\n").append("需要元神：").append(readMap(index, 5)).append("个").toString();
        } else {
            confirmText = null;
        }
    }

    private static void buildTipText(int index) {
        if (index >= 0 && index < itemNames3.length) {
            promptText = new StringBuffer().append("@c3").append(itemNames3[index]).append("\n").append("@c4").append(armDescs[index]).toString();

            for (int i = 0; i < statLabels.length; i++) {
                // Only stats above zero are listed. Stat label i pairs with readTile column i + 2,
                // and itemKind serves only as scratch here.
                if ((itemKind = readTile(index, i + 2)) > 0) {
                    promptText = new StringBuffer().append(promptText).append("\n").append(statLabels[i]).append(itemKind).toString();
                }
            }
        } else {
            promptText = null;
        }
    }

    /**
     * Lays out the text once, until resetText clears dialogDone, so any new text needs resetText
     * first or the old lines stay.
     */
    private static void startText(String text, int x, int y, int width, int height) {
        if (text != null) {
            if (!dialogDone) {
                skillNames = wrapText(text, width - 20);
                inventoryPage = 0;
                equipCursor = lineHeight + 4;
                // Visible lines come from the height less a 4-pixel margin, and the block is
                // centred. Example: lineHeight 16 and height 100 give 20-pixel lines, 4 of them,
                // an 80-pixel window, starting 10 pixels below y.
                inventoryCursor = (height - 4) / equipCursor;
                dialogSpeed = 0;
                dialogStep = width - 20;
                dialogIndex = inventoryCursor * equipCursor;
                craftCount = x + 10;
                craftTimer = dialogLength = y + (height - dialogIndex >> 1);
                dialogDone = true;
            }

            // Start scrolling after a short delay
            if (bagCursor++ > 30) {
                isShopOpen = true;
            }
        }
    }

    private static void resetText() {
        dialogDone = false;
        bagCursor = 0;
        isShopOpen = false;
        skillNames = null;
        System.gc();
    }

    /**
     * Draws one extra line so the one scrolling in from below is visible. Each call with scrolling
     * on moves the text up one pixel. After a full line height the next line becomes the first and
     * the offset resets.
     */
    private static void scrollText() {
        if (skillNames != null) {
            graphics.setClip(craftCount, craftTimer, dialogStep, dialogIndex);
            graphics.setColor(9257224);
            if (inventoryPage < skillNames.length) {
                for (int line = inventoryPage; line < inventoryPage + inventoryCursor + 1; line++) {
                    if (line < skillNames.length) {
                        drawFormattedText(skillNames[line], craftCount, dialogLength + (line - inventoryPage) * equipCursor);
                    }
                }

                if (isShopOpen && --dialogLength < craftTimer - equipCursor) {
                    dialogLength = craftTimer;
                    inventoryPage++;
                    return;
                }
            } else if (dialogSpeed++ > 30) {
                dialogSpeed = 0;
                inventoryPage = 0;
                dialogLength = craftTimer + dialogIndex;
            }
        }
    }

    /**
     * max must not be zero. Example: width 101, value 30, max 60 fills 50 pixels.
     */
    private static void drawProgressBar(int x, int y, int width, int height, int color, int value, int max) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        int barWidth = (width - 1) * value / max;
        graphics.fillRoundRect(x, y, barWidth, height - 1, 8, 8);
    }

    private static void drawOutlinedText(String text, int x, int y, int extra1, int extra2) {
        // Four copies offset by one pixel form the outline; the white copy is drawn last so it
        // sits on top.
        graphics.setColor(6702642);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * shopKind 0, 1 and 2 choose the stock list and panel action. Other values set no action and
     * keep the previous pixelBuffer.
     */
    private static void loadShop(int shopKind) {
        pendingAction = shopKind;
        packageImage = loadImage("/package.png");
        packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
        packageSelSprite = new ScriptRunner(loadAnimation("/packagesel.bin", 0));
        jinglingImage = loadImage("/jingling.png");
        jingleFrames = loadModelData("/jingling.bin", 0);

        if (shopKind == 0) {
            packageSprite.setAction(11, true);
            cursorFrame = 11;
        } else if (shopKind == 1) {
            packageSprite.setAction(10, true);
            cursorFrame = 10;
        } else if (shopKind == 2) {
            packageSprite.setAction(10, true);
            cursorFrame = 10;
        }

        // Copy the stock list of this shop
        int kind = shopKind;
        if (shopKind == 0) {
            pixelBuffer = new byte[accessoryTypes.length];
            System.arraycopy(accessoryTypes, 0, pixelBuffer, 0, pixelBuffer.length);
        } else if (kind == 1) {
            pixelBuffer = new byte[armorTypes.length];
            System.arraycopy(armorTypes, 0, pixelBuffer, 0, pixelBuffer.length);
        } else if (kind == 2) {
            pixelBuffer = new byte[stockTier2.length];
            System.arraycopy(stockTier2, 0, pixelBuffer, 0, pixelBuffer.length);
        }

        eventCount = 0;
        eventIndex = 0;
        int[] attackLocal = attackPair;
        attackPair[1] = 0;
        attackLocal[0] = 0;
        int[] maxLocal = cursorMax;
        // Both grids show 5 rows of 4 columns, starting at the top.
        cursorMax[1] = 5;
        maxLocal[0] = 5;
        int[] stepLocal = cursorStep;
        cursorStep[1] = 4;
        stepLocal[0] = 4;
        mergeStacks();
        removeSlot(0);
        setScene(33);
        resetText();
    }

    private static void drawShop() {
        panelWidth = 174;
        panelHeight = 216;
        // Shifts bind looser than minus, so this centres the panel on a 240x320 screen. 174x216
        // gives an origin of 33, 52.
        originX = 240 - panelWidth >> 1;
        originY = 320 - panelHeight >> 1;

        if (packageSprite.checkAction(10, 11)) {
            packageSprite.setAction(cursorFrame, true);
        }

        packageSprite.paint(packageImage, originX, originY);
        frameBounds = packageSprite.getRect(0, 0, 7);
        drawSpriteText(String.valueOf(SceneManager.player.money), originX + frameBounds[0] + frameBounds[2] - 4, originY + frameBounds[1], -1, 0);
        drawItemGrid(packageSprite, pixelBuffer, null, 11, originX, originY, 0);
        drawItemGrid(packageSprite, bagItems, bagCounts, 31, originX, originY, 1);

        // modeFlags 0 picks between the shop and bag tabs. Bit 1 browses the shop grid, bit 2 the
        // bag, bit 4 the buy count popup and bit 8 the sell count popup.
        if (modeFlags == 0) {
            // itemFrameIds holds a first and last frame per tab; the frame spans both.
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, itemFrameIds[eventCount << 1]), 0, anchorRect, 0, anchorRect.length);
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, itemFrameIds[(eventCount << 1) + 1]), 0, outerRect, 0, outerRect.length);
            drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, outerRect[0] + outerRect[2] - anchorRect[0] + 4, outerRect[1] + outerRect[3] - anchorRect[1] + 4);
        } else if ((modeFlags & 4) != 0 || (modeFlags & 8) != 0) {
            // Quantity popup for buying or selling
            panelWidth = 50;
            panelHeight = 34;
            originX = 240 - panelWidth >> 1;
            originY = 320 - panelHeight >> 1;
            packageSelSprite.setAction(2, false);
            packageSelSprite.paint(packageImage, originX, originY);

            // Two-digit counts start further left so the number stays inside the popup.
            if (dropCount >= 10) {
                drawSpriteText(String.valueOf(dropCount), originX + 31, originY + 24, 1, 0);
            } else {
                drawSpriteText(String.valueOf(dropCount), originX + 38, originY + 24, 1, 0);
            }
        } else if ((modeFlags & 1) != 0) {
            if (eventIndex >= 0) {
                // Shop cells start at frame 11 and bag cells at frame 31, offset by the
                // scrolled-away rows.
                frameBounds = packageSprite.getRect(0, 0, 11 + eventIndex - attackPair[0] * cursorStep[0]);
                drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
            }
        } else if ((modeFlags & 2) != 0 && eventIndex >= 0) {
            frameBounds = packageSprite.getRect(0, 0, 31 + eventIndex - attackPair[1] * cursorStep[1]);
            drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
        }

        // Restores the full panel geometry the popup overwrote before laying out the tip text.
        if (modeFlags != 0) {
            panelWidth = 174;
            panelHeight = 216;
            originX = 240 - panelWidth >> 1;
            originY = 320 - panelHeight >> 1;
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 51), 0, anchorRect, 0, anchorRect.length);
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 8), 0, outerRect, 0, outerRect.length);
            panelWidth = outerRect[0] + outerRect[2] - anchorRect[0];
            panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
            startText(promptText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
            scrollText();
        }
        drawMessage();

        if (modeFlags == 0) {
            if (isKeyPressed(1)) {
                // The two tabs wrap around in both directions.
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
                if (isKeyPressed(4360)) {
                    eventIndex = 0;
                    if (eventCount == 0) {
                        modeFlags |= 1;
                    } else if (eventCount == 1) {
                        modeFlags |= 2;
                        eventIndex = findValidIndex(bagItems, eventIndex, 1);
                    }
                    int[] attackLocal = attackPair;
                    attackPair[1] = 0;
                    attackLocal[0] = 0;
                    return;
                }

                // Drops the shop images before leaving; Actor.active is restored from dialogOpen.
                if (isKeyPressed(8192)) {
                    packageImage = null;
                    packageSprite = null;
                    packageSelSprite = null;
                    jinglingImage = null;
                    jingleFrames = null;
                    System.gc();
                    Actor.active = dialogOpen;
                    setScene(38);
                    return;
                }
            }
        } else if ((modeFlags & 4) != 0 || (modeFlags & 8) != 0) {
            if (isKeyPressed(1)) {
                if (--dropCount < 0) {
                    dropCount = 0;
                    return;
                }
            } else if (isKeyPressed(2)) {
                if ((modeFlags & 4) != 0) {
                    // Buying is capped at 40 per purchase and selling at the size of the selected
                    // stack.
                    if (++dropCount > 40) {
                        dropCount = 40;
                        return;
                    }
                } else if ((modeFlags & 8) != 0) {
                    if (++dropCount > bagCounts[eventIndex]) {
                        dropCount = bagCounts[eventIndex];
                        return;
                    }
                }
            } else if (isKeyPressed(4352)) {
                if ((modeFlags & 4) != 0) {
                    if (dropCount > 0) {
                        System.out.println(new StringBuffer().append("sIndex111===").append(eventIndex).toString());
                        // Column 8 is the unit price. The total is charged, and its sign is
                        // flipped to lower the money.
                        SceneManager.player.addMoney(-readTile(pixelBuffer[eventIndex], 8) * dropCount);
                        changeItem(0, pixelBuffer[eventIndex], dropCount);
                        eventIndex = findValidIndex(pixelBuffer, eventIndex, 1);
                        System.out.println(new StringBuffer().append("sIndex222===").append(eventIndex).toString());
                        showMessage("购买成功~", 1);
                    }
                    buildTipText(pixelBuffer[eventIndex]);
                    resetText();
                    modeFlags &= ~4;
                    return;
                } else if ((modeFlags & 8) != 0) {
                    if (dropCount > 0) {
                        // The multiply binds before the shift, so the refund is half the total.
                        // Example: price 30, count 3 pays 45.
                        SceneManager.player.addMoney(readTile(bagItems[eventIndex], 8) * dropCount >> 1);
                        changeItem(1, eventIndex, dropCount);
                        eventIndex = findValidIndex(bagItems, eventIndex, -1);
                        showMessage("卖出成功~", 1);
                    }

                    if (eventIndex >= 0) {
                        buildTipText(bagItems[eventIndex]);
                    } else {
                        buildTipText(-1);
                    }

                    resetText();
                    modeFlags &= ~8;
                    return;
                }
            } else if (isKeyPressed(8192)) {
                if ((modeFlags & 4) != 0) {
                    modeFlags &= ~4;
                    return;
                } else if ((modeFlags & 8) != 0) {
                    modeFlags &= ~8;
                    return;
                }
            }
        } else if ((modeFlags & 1) != 0) {
            eventIndex = (cursorResult = moveCursor(critPair[0] % cursorStep[0] == 0 ? critPair[0] / cursorStep[0] : critPair[0] / cursorStep[0] + 1, critPair[0], eventIndex, attackPair[0], cursorMax[0], cursorStep[0]))[0];
            attackPair[0] = cursorResult[1];
            // Any direction bit in the low four bits refreshes the tip for the new cell.
            if ((pressedKeys & 0xf) != 0) {
                if (eventIndex >= 0) {
                    buildTipText(pixelBuffer[eventIndex]);
                    resetText();
                    return;
                }
            } else if (isKeyPressed(4352)) {
                if (eventIndex >= 0 && pixelBuffer[eventIndex] >= 0) {
                    // Only one unit's price is checked against the money here.
                    if (readTile(pixelBuffer[eventIndex], 8) > SceneManager.player.money) {
                        showMessage("金钱不足~~\n", 1);
                        return;
                    } else if (pendingAction == 0) {
                        modeFlags |= 4;
                        promptText = "选择购买数量~~\n";
                        dropCount = 0;
                        resetText();
                        return;
                    } else {
                        changeItem(0, pixelBuffer[eventIndex], dropCount);
                        SceneManager.player.addMoney(-readTile(pixelBuffer[eventIndex], 8));
                        eventIndex = findValidIndex(bagItems, eventIndex, 1);
                        showMessage("购买成功~", 1);
                        return;
                    }
                }
            } else if (isKeyPressed(8192)) {
                modeFlags = 0;
                return;
            }
        } else if ((modeFlags & 2) != 0) {
            eventIndex = (cursorResult = moveCursor(critPair[1] % cursorStep[1] == 0 ? critPair[1] / cursorStep[1] : critPair[1] / cursorStep[1] + 1, critPair[1], eventIndex, attackPair[1], cursorMax[1], cursorStep[1]))[0];
            attackPair[1] = cursorResult[1];
            if ((pressedKeys & 0xf) != 0) {
                if (eventIndex >= 0) {
                    buildTipText(bagItems[eventIndex]);
                    resetText();
                    return;
                }
            } else if (isKeyPressed(4352)) {
                if (eventIndex >= 0 && bagItems[eventIndex] >= 0) {
                    // Entries whose column 1 is zero or less get a count popup; the rest sell one
                    // at a time at half price.
                    if (readTile(bagItems[eventIndex], 1) <= 0) {
                        modeFlags |= 8;
                        promptText = "选择出售数量~~\n";
                        dropCount = 0;
                        resetText();
                        return;
                    } else {
                        SceneManager.player.addMoney(readTile(bagItems[eventIndex], 8) >> 1);
                        changeItem(1, eventIndex, 1);
                        eventIndex = findValidIndex(bagItems, eventIndex, -1);
                        showMessage("卖出成功~", 1);
                        if (eventIndex >= 0) {
                            buildTipText(bagItems[eventIndex]);
                        } else {
                            buildTipText(-1);
                        }

                        resetText();
                        return;
                    }
                }
            } else if (isKeyPressed(8192)) {
                modeFlags = 0;
                return;
            }
        }
    }

    /**
     * Drops the references so the following gc call can reclaim them.
     */
    public static void releaseImages2() {
        backgroundImage = null;
        heartImage = null;
        heartLayout = null;
        bufferImage = null;
        coinImage = null;
        logoImage = null;
        cursorImage2 = null;
        gameSprite = null;
        fightWordImage = null;
        fightWordSprite = null;
        bagImage = null;
        clipRects = null;
        System.gc();
    }

    /**
     * Each call runs at most one step, chosen by frameTick, so releasing and loading are spread
     * over several calls. Ticks not listed do nothing. Releases come before loads so memory is
     * freed first.
     */
    private static void loadStage() {
        switch (frameTick) {
            case 1:
                return;
            case 2:
                releaseImages2();
                return;
            case 3:
                releaseImages();
                return;
            case 5:
                SceneManager.releaseScene();
                return;
            case 7:
                return;
            case 9:
                SceneManager.releaseMapData();
                return;
            case 11:
                readTimeRecord(false, 0);
                return;
            case 13:
                buttonImage = loadImage("/button.png");
                buttonFrames = loadModelData("/button.bin", 0);
                return;
            case 15:
                menuImage2 = loadImage("/menu.png");
                menuFrames = loadModelData("/menu.bin", 0);
                return;
            case 17:
                return;
            case 19:
                packageImage = loadImage("/package.png");
                packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
                return;
            case 21:
                recordImage = loadImage("/record.png");
                recordFrames = loadModelData("/record.bin", 0);
                return;
            case 22:
                jinglingImage = loadImage("/jingling.png");
                jingleFrames = loadModelData("/jingling.bin", 0);
                return;
            case 23:
                // The last step drops the loading sprite, loads the main image and moves to scene
                // 2.
                zhizhuImage = null;
                loadSprite = null;
                System.gc();
                panelImage = loadImage("/main.png");
                mainCursor = 0;
                isRunning = false;
                setScene(2);
                break;
            default:
                break;
        }
    }
}
