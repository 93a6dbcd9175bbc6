import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame data read from a binary stream; drawing works through shared static scratch fields, so it
 * must stay on one thread.
 */
public final class SpriteFrames {

    int groupCount;
    short[] rects;
    byte[] paletteA;
    byte[] paletteB;
    private short[][] framePoints; 
    private short[][] frameIndices;
    byte[][] frameTiles; 
    byte[] frameSizes;
    byte[] frameFlags;
    short[] frameBounds;
    private static int tempCount = 0;
    private static int tempSize = 0;
    private static int tempFlags = 0;
    private static int imageWidth;
    private static int imageHeight;
    private static int srcOffset;
    private static int transform;
    private static int srcX;
    private static int srcY;
    private static int srcWidth;
    private static int srcHeight;
    private static int dstWidth;
    private static int dstHeight;
    private static int dstX;
    private static int dstY;
    private static int[] resultBox = new int[4];
    private static short[] curPoints = null;
    private static short[] curIndices = null;

    /**
     * Reads three tables in order: source rectangles, frames built from placed parts, then tile
     * lists with flags and bounds. The order must match the stream.
     */
    public final void load(DataInputStream stream) throws IOException {
        groupCount = stream.readUnsignedShort();

        tempCount = stream.readUnsignedShort(); 
        // Four shorts per rectangle, so a count of 3 gives 12 entries.
        rects = new short[tempCount << 2]; 
        
        for (int group = 0; group < tempCount; group++) {
            
            rects[group * 4] = (short) stream.readShort(); 
            rects[group * 4 + 1] = (short) stream.readShort(); 
            rects[group * 4 + 2] = (short) stream.readShort(); 
            rects[group * 4 + 3] = (short) stream.readShort(); 
        }
        
        tempCount = stream.readUnsignedShort(); 
        paletteA = new byte[tempCount << 2]; 
        paletteB = new byte[tempCount << 2]; 
        framePoints = new short[tempCount][]; 
        frameIndices = new short[tempCount][]; 
        
        // Each frame holds a flag byte, a part count, and per part one rect index plus three
        // shorts: transform, x offset, y offset.
        for (int group = 0; group < tempCount; group++) { 
            tempFlags = stream.readUnsignedByte(); 
            tempSize = stream.readShort(); 
            frameIndices[group] = new short[tempSize]; 
            framePoints[group] = new short[tempSize * 3]; 
            for (int point = 0; point < tempSize; point++) { 
                frameIndices[group][point] = (short) stream.readShort(); 
                for (int component = 0; component < 3; component++) { 
                    framePoints[group][point * 3 + component] = (short) stream.readShort(); 
                }
            }
            
            // Only frames with bit 0x80 or 0x40 carry four palette bytes; other slots stay zero.
            if ((tempFlags & 0x80) != 0) { 
                stream.readFully(paletteA, group << 2, 4); 
            }
            
            if ((tempFlags & 0x40) != 0) { 
                stream.readFully(paletteB, group << 2, 4); 
            }
        }
        
        tempCount = stream.readUnsignedShort(); 
        frameSizes = new byte[tempCount]; 
        frameTiles = new byte[tempCount][]; 
        frameFlags = new byte[tempCount]; 
        frameBounds = new short[tempCount << 2]; 
        
        for (int group = 0; group < tempCount; group++) { 
            tempSize = stream.readUnsignedByte(); 
            frameSizes[group] = (byte) tempSize; 
            // Tiles are stored as two bytes each, so the array is twice the count.
            frameTiles[group] = new byte[tempSize << 1]; 
            
            stream.readFully(frameTiles[group], 0, tempSize << 1);
            frameFlags[group] = (byte) stream.readUnsignedByte(); 
            for (int index = 0; index < 4; index++) { 
                frameBounds[(group << 2) + index] = stream.readShort(); 
            }
        }
    }

   
    /**
     * Returns the first byte of the tile pair, read unsigned.
     */
    public final int getFrameTile(int frame, int index) {
        return frameTiles[frame][index << 1] & 0xFF; 
    }

    public final void drawFrame(Image image, int baseX, int baseY, int frame) {
        
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        curPoints = framePoints[frame];
        curIndices = frameIndices[frame];
        
        for (int idx = 0; idx < curPoints.length; idx += 3) {
            
            // Each part index selects four shorts in rects: x, y, width and height on the source
            // image. Part 2 starts at rects[8].
            srcOffset = (curIndices[idx / 3] & 0xFFFF) << 2; 
            transform = curPoints[idx] & 0xFFFF;
        
            srcX = rects[srcOffset]; 
            srcY = rects[srcOffset + 1]; 
            srcWidth = rects[srcOffset + 2]; 
            srcHeight = rects[srcOffset + 3]; 
           
            dstX = baseX;
            dstY = baseY; 
            dstX += curPoints[idx + 1]; 
            dstY += curPoints[idx + 2]; 
           
            
            // Bit 4 marks a 90 degree turn, so width and height swap and the flip bits move the
            // other axis. A 10x20 part with flags 4 becomes 20 wide and is moved left by 20.
            if ((transform & 4) != 0) {
              
                if ((transform & 1) == 0) {
                    dstX -= srcHeight;
                }
         
                if ((transform & 2) != 0) {
                    dstY -= srcWidth;
                }
                
                dstWidth = srcHeight;
                dstHeight = srcWidth;
            } else {
              
                if ((transform & 1) != 0) {
                    dstX -= srcWidth;
                }
                
                if ((transform & 2) != 0) {
                    dstY -= srcHeight;
                }
                
                dstWidth = srcWidth;
                dstHeight = srcHeight;
            }

            // Convert the stored flip/rotate flags to drawRegion transform values
            switch (transform) {
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 5;
                    break;
                case 5:
                    transform = 4;
                    break;
                case 6:
                    transform = 7;
                    break;
                case 7:
                    transform = 6;
                    break;
                default:
                    transform = 0;
            }

          
            // Clamp the source region to the image so drawRegion is never asked for pixels past
            // its edge.
            if (srcX + srcWidth > imageWidth) {
                srcWidth = imageWidth - srcX;
            }
            if (srcY + srcHeight > imageHeight) {
                srcHeight = imageHeight - srcY;
            }

            // Skip empty parts and parts entirely outside the 240x320 screen
            if (srcWidth <= 0 || srcHeight <= 0 || dstY > 320 || dstY + dstHeight < 0 || dstX > 240 || dstX + dstWidth < 0) {
                continue;
            }

           
            // The clip keeps the whole-image drawImage below to this part's box and stops at the
            // 320 pixel screen bottom or top.
            if (dstY + dstHeight > 320) {
                GameEngine.graphics.setClip(dstX, dstY, dstWidth, 320 - dstY);
            } else if (dstY < 0) {
                GameEngine.graphics.setClip(dstX, 0, dstWidth, dstHeight + dstY);
            } else {
                GameEngine.graphics.setClip(dstX, dstY, dstWidth, dstHeight);
            }
            
           
            
            // Without a transform the full image is drawn offset so the clip exposes only the
            // source rectangle, which avoids a drawRegion call.
            if (transform == 0) {
                GameEngine.graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
            } else {
                GameEngine.graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, dstX, dstY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Same placement as drawFrame for one part, with no clamping or clipping. The returned array
     * is shared and is overwritten by the next call.
     */
    final int[] computeDrawBox(int baseX, int baseY, int frame, int index) {
        curPoints = framePoints[frame];
        curIndices = frameIndices[frame];
        srcOffset = (curIndices[index] & 0xFFFF) << 2; 
        transform = curPoints[index * 3] & 0xFFFF;

        srcX = rects[srcOffset]; 
        srcY= rects[srcOffset + 1];
        srcWidth = rects[srcOffset + 2];
        srcHeight = rects[srcOffset + 3];

        dstX = baseX;
        dstY = baseY;
        dstX += curPoints[index * 3 + 1];
        dstY += curPoints[index * 3 + 2];

        if ((transform & 4) != 0) {
            if ((transform & 1) == 0) {
                dstX -= srcHeight;
            }
            if ((transform & 2) != 0) {
                dstY -= srcWidth;
            }

            dstWidth = srcHeight;
            dstHeight = srcWidth;
        } else {
            if ((transform & 1) != 0) {
                dstX -= srcWidth;
            }
            if ((transform & 2) != 0) {
                dstY -= srcHeight;
            }

            dstWidth = srcWidth;
            dstHeight = srcHeight;
        }

        resultBox[0] = dstX;
        resultBox[1] = dstY;
        resultBox[2] = dstWidth;
        resultBox[3] = dstHeight;
        
        return resultBox;
    }
}
