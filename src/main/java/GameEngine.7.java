import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    private static boolean paused;

    public static Graphics graphics;

    private static String statusText;

    /** Grid of big-endian 16-bit values, read by {@link #readMap}. */
    private static byte[] mapData;

    /** Column count of {@link #mapData}. */
    private static byte defaultSpeed;

    /** Grid of big-endian 16-bit values, read by {@link #readTile}. */
    private static byte[] armData;

    /** Column count of {@link #armData}. */
    private static byte armStride;

    /** Number of tokens found so far by {@link #splitPairs}. */
    private static int fieldIndex;

    /** Start index of the current token in {@link #splitPairs}. */
    private static int loadProgress;

    private static int cellIndex;

    /**
     * Fills two parallel string arrays by scanning a compound string in which
     * items at even indexes serve as keys and items at odd indexes serve as values.
     * Tokens are separated by the pipe character {@code |}.
     */
    private static void splitPairs(String s, String[] keys, String[] values) {
        // A null string leaves both arrays untouched. Text after the last '|' is never stored, so
        // every token needs a trailing '|': "a|1|b|2|" fills keys {a,b} and values {1,2}.
        if (s != null) {
            fieldIndex = 0;
            loadProgress = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '|') {
                    if (fieldIndex % 2 == 0) {
                        // Token n lands at index n>>1, so each array needs room for half the
                        // tokens, rounded up.
                        keys[fieldIndex >> 1] = new String(s.substring(loadProgress, i));
                    } else {
                        values[fieldIndex >> 1] = new String(s.substring(loadProgress, i));
                    }
                    ++fieldIndex;
                    loadProgress = i + 1;
                }
            }
        }
    }

    /** Reads a big-endian 16-bit value from the arm data array at (row, col). */
    private static int readTile(int row, int col) {
        // Each cell is two bytes. With stride 10, (2,3) starts at 2*20+6 = 46.
        cellIndex = row * (armStride << 1) + (col << 1);
        // The high byte keeps its sign, so the result is signed, from -32768 to 32767.
        return (armData[cellIndex] << 8) | (armData[cellIndex + 1] & 0xFF);
    }

    /** Reads a big-endian 16-bit value from the map-data array at (row, col). */
    private static int readMap(int row, int col) {
        cellIndex = row * (defaultSpeed << 1) + (col << 1);
        return (mapData[cellIndex] << 8) | (mapData[cellIndex + 1] & 0xFF);
    }
}
