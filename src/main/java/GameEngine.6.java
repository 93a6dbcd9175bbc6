import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

//游戏引擎类,包括脚本解析器,绘图类
public final class GameEngine extends Canvas implements Runnable {

    private static boolean stateFlag;

    public static Graphics graphics;               //图像绘制对象

    private static int[] intBuffer = null;

    public static ScriptRunner sprite = null;

    public static ScriptRunner bgSprite = null;

    private static Image decorImage = null;

    private static ScriptRunner[] animations = null;

    public static int animationIndex = 0;

    public static int fadeCounter = 0;

    static final String[] textTable;

    static final Font uiFont;

    private static Font boldFont;

    private static Font titleFont;

    static final int lineHeight;

    private static int idleCounter;

    private static int frameCount;

    private static Player[] soundPlayers;

    static boolean musicOn;

    private static int spriteIndex;

    private static int panelWidth;

    public static int[] frameBounds;

    private static char currentChar;

    private static int textLength;

    private static int loadCount;

    private static byte[] scriptBytes;

    private static String[][] recordNames;

    private static int itemCount;

    private static String[] labelNames;

    private static int[] labelValues;

    public static int gameState2;

    private static String lowerKey;

    private static String[] comparisonOps;

    private static int lineStart;
    private static int lineEnd;
    private static int lineWidth;
    private static int strLength;
    private static int lastColor;
    private static int measuredWidth;
    private static int tempClipX;
    private static int tempClipY;
    private static int tempClipWidth;
    private static int tempClipHeight;

    private static int fadeDirection;
    private static boolean fadingIn;
    private static boolean fadeActive;
    private static int fadeStep;

    private static boolean isOptionsShown;

    private static boolean isCreditsShown;
    private static String[] creditLines3;
    private static int creditDelay;
    private static int creditTimer;

    private static boolean isFirstRun;

    // RMS
    private static RecordStore recordStore;
    private static int[] recordTimes;
    private static int[] recordLevels;
    public static boolean[] dialogFlags;
    private static byte[] recordBuffer;
    private static int bufferPos;

    // 声明带初始值的参数
    private static void declareVariable(String name, int value) {
        // The table holds at most 199 names. Declarations beyond that, and redeclarations of an
        // existing name, are ignored and keep the old value.
        if (itemCount < 199) {
            boolean isDuplicate = false;
            // lowerKey, like the other static scratch fields, is shared by all these methods, so
            // none of them may run on two threads at once.
            lowerKey = name.toLowerCase();
            for (int i = 0; i < itemCount; i++) {
                if (labelNames[i].compareTo(lowerKey) == 0)
                    isDuplicate = true;
            }
            if (!isDuplicate) {
                labelNames[itemCount] = lowerKey;
                labelValues[itemCount] = value;
                itemCount++;
            }
            lowerKey = null;
        }
    }

    private static void removeVariable(String name) {
        lowerKey = name.toLowerCase();
        for (int i = 0; i < itemCount; i++) {
            if (labelNames[i].compareTo(lowerKey) == 0) {
                // i moves along with j, so each later entry slides down one slot. The last old
                // slot is left as is, but itemCount no longer covers it.
                for (int j = i + 1; j < itemCount; j++) {
                    labelNames[i] = labelNames[j];
                    labelValues[i] = labelValues[j];
                    i++;
                }
                itemCount--;
                break;
            }
        }
        lowerKey = null;
    }

    /**
     * Names stay declared; only their values go to 0.
     */
    public static void clearValues() {
        for (int i = 0; i < itemCount; i++) {
            labelValues[i] = 0;
        }
    }

    /**
     * Names match case-insensitively. An unknown name or operator changes nothing, an empty
     * operator assigns, and "/" with value 0 throws ArithmeticException.
     */
    public static void updateVariable(String name, int value, String operator) {
        lowerKey = name.toLowerCase();
        for (int i = 0; i < itemCount; i++) {
            if (labelNames[i].compareTo(lowerKey) == 0)
                if (operator.compareTo("=") == 0 || operator.compareTo("") == 0) {
                    labelValues[i] = value;
                    break;
                } else if (operator.compareTo("+") == 0) {
                    labelValues[i] = labelValues[i] + value;
                    break;
                } else if (operator.compareTo("-") == 0) {
                    labelValues[i] = labelValues[i] - value;
                    break;
                } else if (operator.compareTo("/") == 0) {
                    labelValues[i] = labelValues[i] / value;
                    break;
                } else if (operator.compareTo("*") == 0) {
                    labelValues[i] = labelValues[i] * value;
                    break;
                }
        }
        lowerKey = null;
        System.out.println("变量" + name + "====== " + getVariable(name));
    }

    // 获取参数值
    private static int getVariable(String name) {
        lowerKey = name.toLowerCase();
        for (int i = 0; i < itemCount; i++) {
            if (labelNames[i].compareTo(lowerKey) == 0) {
                lowerKey = null;
                return labelValues[i];
            }
        }
        lowerKey = null;
        // -1 comes back both for a missing name and for a variable that holds -1.
        return -1;
    }

    // 获取方向值
    private static int getDirectionValue(String name) {
        // Any other name, "d" included, gives 0.
        if (name.toLowerCase().compareTo("u") == 0) {
            return 1;
        } else if (name.toLowerCase().compareTo("d") == 0) {
            return 0;
        } else if (name.toLowerCase().compareTo("l") == 0) {
            return 2;
        } else if (name.toLowerCase().compareTo("r") == 0) {
            return 3;
        }
        return 0;
    }

    // 获取boolean值
    private static boolean getBooleanValue(String name) {
        // Only "false", in any case, gives false. Any other text, empty included, gives true.
        if (name.toLowerCase().compareTo("false") == 0) {
            return false;
        } else {
            return true;
        }
    }

    // 比较参数
    private static boolean compareValues(String cond) {

        int i = 0;
        int comp_index = 0;
        int index = 0;
        boolean compRet = false;

        // The first entry of comparisonOps found anywhere in cond wins. Two-character operators
        // must therefore come before their one-character prefixes; otherwise ">=" would match ">"
        // and the right side "=3" would fail to parse.
        for (i = 0; i < comparisonOps.length; i++) {
            if ((index = (cond.indexOf(comparisonOps[i]))) >= 0) {
                comp_index = i;
                break;
            }
        }

        // 没有条件
        if (index < 0) {
            return false;
        }

        String firstName = cond.substring(0, index);
        int firstValue = getVariable(firstName);
        int secondValue;
        String secondName = cond.substring(index + comparisonOps[comp_index].length(), cond.length());

        // 右边不是变量时按数字解析
        if ((secondValue = getVariable(secondName)) == -1) {
            secondValue = Integer.parseInt(secondName);
        }

        // Cases 0 to 5 test >=, >, <=, <, == and != in the order of comparisonOps.
        switch (comp_index) {
            case 0:
                if (firstValue >= secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;
            case 1:
                if (firstValue > secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;

            case 2:
                if (firstValue <= secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;
            case 3:
                if (firstValue < secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;
            case 4:
                if (firstValue == secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;
            case 5:
                if (firstValue != secondValue) {
                    compRet = true;
                } else {
                    compRet = false;
                }
                break;
            default:
                compRet = true;
                break;
        }

        return compRet;

    }

    // 定位标记
    public static int findTagEnd(String s, int index) {   //以index为起始点，跳过连续的@c/@f/@m控制标记，返回其后的位置

        strLength = s.length();

        if (index >= strLength) {
            return -1;
        }

        int pos = index;

        while (pos < strLength) {
            if (pos <= strLength - 3 && s.charAt(pos) == '@') {
                currentChar = s.charAt(pos + 1);
                if (currentChar == 'c' || currentChar == 'f' || currentChar == 'm') {
                    if (currentChar == 'm') {
                        pos += 2;
                    } else {
                        pos += 3;
                    }
                    continue;
                }
            }

            pos++;
            break;
        }
        if (pos > strLength) {
            return -1;
        } else {
            return pos;
        }
    }

    //处理分片函数
    public static String[] segmentString(String str, int maxWidth)     //将多行文本进行分片
    {

        lineStart = 0;
        lineEnd = 0;
        lineWidth = 0;
        strLength = str.length();
        // 行缓存,以行为单位添加到Vector中
        Vector lines = new Vector(80);
        // Width is measured with whatever font graphics holds, so @f tags change the widths that
        // follow. The last font chosen stays set on graphics after return.
        graphics.setFont(uiFont);

        int i = 0;                      //遍历字符串的计数器
        while (i < strLength) {
            if (i <= strLength - 3          //寻找特定格式字符串
                    && str.charAt(i) == '@'  //识别命令标识符 @
                    && ((currentChar = str.charAt(i + 1)) == 'c' || currentChar == 'f' || currentChar == 'm')) {                                   //判断是为@m c f格式的字符,如@m1   ,@m2,@c1 ,@f2等

                if (currentChar == 'f')                 //移动计数器到下标为2的地方,判断命令类型
                {
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0')
                        graphics.setFont(uiFont);
                    else if (currentChar == '1')
                        graphics.setFont(boldFont);
                    else if (currentChar == '2')
                        graphics.setFont(titleFont);

                } else if (currentChar == 'm')      //如果是@m命令,更新动画帧
                {
                    currentChar = str.charAt(i + 2);
                    // The digit after @m minus '0' gives the frame index, so only frames 0 to 9
                    // can be addressed.
                    spriteIndex = currentChar - 48;    //这里计算时隐式将其转换成整型
                    animations[0].setFrame(spriteIndex, true);
                    frameBounds = animations[0].getFrameBox(0, 0, 0);
                    lineWidth += frameBounds[2];
                }
                i = i + 3;

                if (lineWidth >= maxWidth)                 //如果前面的命令越过行宽,则切断字符串
                {
                    lineEnd = i;

                    // Tags stay inside the emitted substrings, so renderText applies them again
                    // when the line is drawn.
                    lines.addElement(new String(str.substring(lineStart, lineEnd)));

                    lineStart = i;
                    lineWidth = 0;
                }
            } else {
                currentChar = str.charAt(i);
                panelWidth = graphics.getFont().charWidth(currentChar);
                lineWidth += panelWidth;

                // A line is cut when the width reaches maxWidth, at a real newline, or at the
                // two-character sequence backslash n. The character that overflowed is kept off
                // the finished line and starts the next one.
                if (lineWidth >= maxWidth || currentChar == '\n' || (currentChar == '\\' && i < strLength - 1 && str.charAt(i + 1) == 'n')) {
                    lineEnd = i;
                    lines.addElement(new String(str.substring(lineStart, lineEnd)));
                    lineStart = i;

                    // The newline itself, or both characters of backslash n, are dropped from the
                    // output.
                    if (currentChar == '\n') {
                        lineStart++;
                    }
                    if (currentChar == '\\' && i < strLength - 1 && str.charAt(i + 1) == 'n') {
                        lineStart += 2;
                        i++;
                    }

                    // With 12-pixel characters and maxWidth 100, the ninth character brings the
                    // width to 108. Eight characters are emitted, and the new line starts at 12,
                    // the ninth's width, not at 0.
                    if (lineWidth >= maxWidth)
                        lineWidth = panelWidth;
                    else
                        lineWidth = 0;
                }
                i++;
            }
        }

        if (lineStart < strLength) {
            lines.addElement(new String(str.substring(lineStart, strLength)));
        }

        String[] tempText = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            tempText[j] = (String) lines.elementAt(j);
        }
        return tempText;
    }

    // 解析文本
    public static void renderText(String str, int x, int y) {

        textLength = str.length();
        lineEnd = 0;
        lineStart = 0;
        lineWidth = 0;
        measuredWidth = 0;
        graphics.setFont(uiFont);

        int i = 0;
        while (i < textLength) {
            // Text between tags is drawn as one run at x plus lineWidth, the width of everything
            // before it. measuredWidth keeps adding character and icon widths, so the next run
            // starts after them.
            if (i <= textLength - 3
                    && str.charAt(i) == '@'
                    && ((currentChar = str.charAt(i + 1)) == 'c' || currentChar == 'f' || currentChar == 'm')) {
                lineEnd = i;
                if (i > 0 && lineEnd - lineStart > 0) {
                    graphics.drawSubstring(str, lineStart, lineEnd - lineStart, x + lineWidth, y, Graphics.TOP | Graphics.LEFT);
                    lineWidth = measuredWidth;
                }
                if (currentChar == 'm') {
                    currentChar = str.charAt(i + 2);
                    spriteIndex = currentChar - 48;


                    // The clip is saved before the icon frame is drawn and restored after, so text
                    // after the icon is drawn under the clip in force before it.
                    tempClipX = graphics.getClipX();
                    tempClipY = graphics.getClipY();
                    tempClipWidth = graphics.getClipWidth();
                    tempClipHeight = graphics.getClipHeight();

                    animations[animationIndex].setFrame(spriteIndex, false);
                    animations[animationIndex].drawFrame(decorImage, x + lineWidth, y);
                    frameBounds = animations[animationIndex].getFrameBox(0, 0, 0);
                    // Each @m uses the next entry of animations. animationIndex is not reset in
                    // this method, so the array needs an entry for every icon drawn until a caller
                    // resets it.
                    animationIndex++;
                    measuredWidth += frameBounds[2];
                    lineWidth = measuredWidth;

                    graphics.setClip(tempClipX, tempClipY, tempClipWidth, tempClipHeight);

                } else if (currentChar == 'f') {
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0')
                        graphics.setFont(uiFont);
                    else if (currentChar == '1')
                        graphics.setFont(boldFont);
                    else if (currentChar == '2')
                        graphics.setFont(titleFont);
                } else if (currentChar == 'c') {
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0')
                        graphics.setColor(0xffffff);
                    else if (currentChar == '1') {
                        graphics.setColor(0x5A3B4D);
                        lastColor = 0x5A3B4D;
                    } else if (currentChar == '2') {
                        graphics.setColor(0xffff00);
                        lastColor = 0xffff00;
                    } else if (currentChar == '3') {
                        graphics.setColor(0xff0000);
                        lastColor = 0xff0000;
                    } else if (currentChar == '4') {
                        graphics.setColor(0x3C0711);
                        lastColor = 0x3C0711;
                    }
                }
                i = i + 3;
                lineStart = i;
            } else {
                measuredWidth += graphics.getFont().charWidth(str.charAt(i));
                i++;
            }
        }
        // The final run is drawn in lastColor, which only @c1 to @c4 set.
        if (lineStart < textLength) {
            graphics.setColor(lastColor);
            graphics.drawSubstring(str, lineStart, textLength - lineStart, x + lineWidth,
                    y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static SpriteFrames loadAnimation(String s, int index) {
        try {
            DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            dataInputStream.skipBytes(4);
            dataInputStream.readUnsignedShort();
            dataInputStream.skip(0);
            // Four, two and four bytes have been read, so skipping the header int minus 10 leaves
            // the stream at the offset that int names. A value of 30 skips 20 bytes and lands on
            // byte 30. InputStream.skip may skip fewer bytes than asked.
            dataInputStream.skip(dataInputStream.readInt() - 4 - 2 - 4);
            SpriteFrames animation = new SpriteFrames();
            animation.load(dataInputStream);
            dataInputStream.close();
            System.gc();  //进行垃圾回收
            return animation;
        } catch (Exception e) {
            System.out.println("load animation " + s + " index =" + 0 + "  error!!!!!!!!!!!!!");
        }
        return null;
    }

    public static void startFade(int direction) {   // 效果渐出渐入
        gameState2 = 4;
        fadeDirection = direction;

        // A positive direction fades to black from step 0; zero or negative fades from full black
        // at step 8. gameState2 is 4 while the fade runs.
        if (direction > 0)          //渐出，从0开始
        {
            fadeStep = 0;
        } else {                   //渐入，从8开始递减
            fadeStep = 8;
        }

        fadingIn = true;        //在渐入或渐出处理状态中

        fadeActive = true;

    }

    private static void drawOverlay() {

        if (isOptionsShown) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x000000);
            // The four bars leave a 152 by 152 window in the centre: 240 minus 2 times 44, and 320
            // minus 2 times 84.
            graphics.fillRect(0, 0, 44, 320);
            graphics.fillRect(240 - 44, 0, 44, 320);
            graphics.fillRect(0, 0, 240, 84);
            graphics.fillRect(0, 236, 240, 84);
            graphics.setColor(0xffffff);
            graphics.drawString("跳过", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            // Skipping works only once, on the first run. The current script data is dropped
            // before pass.s is loaded.
            if (isFirstRun && isKeyPressed(8192)) {
                isFirstRun = false;
                gameState2 = 5;
                scriptBytes = null;
                recordNames = null;
                loadCount = 0;

                loadCoScript("pass.s");

            }

            if (isCreditsShown) {
                creditTimer++;
                // The credits stay up for creditDelay plus one calls before gameState2 becomes 3.
                if (creditTimer > creditDelay) {
                    gameState2 = 3;
                    creditTimer = 0;
                }
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 240, 320 - 50);
                graphics.setColor(0xffffffff);
                if (creditLines3 != null) {
                    for (int i = 0; i < creditLines3.length; i++) {
                        graphics.drawString(creditLines3[i],
                                240 / 16,
                                100 + i * (lineHeight + 5), 0);
                    }
                }
            }
        }

        if (fadeActive) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x00000000);

            // fadeStep moves by one per call. Fading out passes 8 on the ninth call, sets
            // gameState2 to 3 and keeps fadeActive, so the screen stays black. Fading in stops at
            // 0 and turns the overlay off.
            if (fadingIn) {
                if (fadeDirection > 0) {
                    fadeStep++;
                    if (fadeStep > 8) {
                        fadeStep = 8;
                        fadingIn = false;
                        gameState2 = 3;
                    }

                } else {
                    fadeStep--;
                    if (fadeStep < 0) {
                        fadeStep = 0;
                        fadingIn = false;
                        fadeActive = false;

                    }
                }
            }
            if (fadeStep == 8) {
                graphics.fillRect(0, 0, 240,
                        320);
            } else if (fadeStep != 0) {
                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < 15; j++) {

                        // The 240x320 screen is a 15 by 20 grid of 16-pixel cells. Each cell gets
                        // a black square of side 2*fadeStep centred in it, so step 3 fills pixels
                        // 5 to 10 of each cell. Step 8 covers every cell and is drawn as one
                        // rectangle.
                        graphics.fillRect(j * 16 + 8 - fadeStep, i * 16 + 8 - fadeStep, fadeStep << 1, fadeStep << 1);
                    }
                }
            }
        }
    }

    private static void openRecordStore(String recordName) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
        } catch (Exception e) {
            System.out.println("Open RecordStore is failed..");
        }
    }

    private static void closeRecordStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
            System.out.println("Close RecordStore is failed..");

        }
    }

    private static void readTimeRecord(boolean isWrite, int gameLevel) {
        // Both parameters are ignored; this always reads.
        openRecordStore("mfwulinlevel");
        readOrWriteTimeRecord(false, 0);
        closeRecordStore();
    }

    // 每条记录6字节: 标记, 关卡, 时间(4字节)
    private static void readOrWriteTimeRecord(boolean isWrite, int gameLevel) {
        try {
            bufferPos = 0;
            if (isWrite) {
                // A new store gets one 12-byte record with both slot flags 0. In a new store that
                // record's id is 1, which the reads below rely on.
                if (recordStore.getNumRecords() == 0) {
                    recordBuffer[0] = 0;
                    recordBuffer[6] = 0;
                    recordStore.addRecord(recordBuffer, 0, 6 + 6);
                }
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, recordBuffer, 0);
                    bufferPos = gameLevel * 6;
                    recordBuffer[bufferPos++] = 1;
                    recordBuffer[bufferPos++] = (byte) SceneManager.currentLevel;
                    int time = recordTimes[gameLevel];
                    // The time is stored big-endian: 70000, which is 0x00011170, becomes bytes 00
                    // 01 11 70.
                    recordBuffer[bufferPos] = (byte) (time >>> 24);
                    recordBuffer[bufferPos + 1] = (byte) (time >> 16);
                    recordBuffer[bufferPos + 2] = (byte) (time >> 8);
                    recordBuffer[bufferPos + 3] = (byte) time;
                    bufferPos += 4;
                    recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
                }
            } else {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, recordBuffer, 0);
                    for (int i = 0; i < 2; i++) {
                        int pos = i * 6;
                        if (recordBuffer[pos] == 1) {
                            recordLevels[i] = recordBuffer[pos + 1];
                            recordTimes[i] = (recordBuffer[pos + 2] & 0xFF) << 24
                                    | (recordBuffer[pos + 3] & 0xFF) << 16
                                    | (recordBuffer[pos + 4] & 0xFF) << 8
                                    | recordBuffer[pos + 5] & 0xFF;
                            dialogFlags[i] = true;
                        } else {
                            recordLevels[i] = 0x7;
                            recordTimes[i] = 0;
                            dialogFlags[i] = false;
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("Read or write time record is error...");

        }
    }

    /**
     * Big-endian 16 bits: 300 is stored as 0x01, 0x2C.
     */
    private static void writeShort(byte[] data, int index, int value) {
        data[index++] = (byte) (value >> 8);
        data[index] = (byte) value;
    }

    /**
     * The result is unsigned, 0 to 65535.
     */
    private static int readShort2(byte[] data, int index) {
        return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
    }
}
