/*
 * Loads a sprite sheet description from a stream and draws its frames onto the shared GameEngine
 * graphics. load must run first, because it fills the rectangle, frame and action tables that
 * every other method indexes into. A frame is a list of parts; each part picks a source rectangle
 * and carries a flip or rotate code plus an offset. drawFrame places, trims, clips and draws each
 * part. computeDrawBox repeats the same placement for one part without drawing. Both methods write
 * the same static scratch fields and the same result array, shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {

    int groupCount;
    /**
     * Four shorts per source rectangle (x, y, width, height); rectangle r starts at index r * 4.
     */
    short[] rects;
    /**
     * Four bytes per frame, at frame * 4.
     */
    byte[] bodyBoxes;
    byte[] attackBoxes;
    /**
     * Three shorts per part: the transform code, then the x and y offsets from the draw origin.
     */
    private short[][] framePoints; 
    /**
     * One source rectangle index per part, read unsigned when used.
     */
    private short[][] frameIndices;
    byte[][] actionSteps; 
    byte[] actionStepCounts;
    byte[] moveFlags;
    /**
     * Four shorts per action, starting at action * 4.
     */
    short[] moveSpeeds;
    /**
     * Static scratch state, overwritten by load, drawFrame and computeDrawBox alike.
     */
    private static int tempCount = 0;
    private static int tempSize = 0;
    private static int frameFlags = 0;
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
    /**
     * Returned by computeDrawBox and overwritten on every call, so callers must copy the values
     * before calling again.
     */
    private static int[] resultBox = new int[4];
    private static short[] curPoints = null;
    private static short[] curIndices = null;

    /**
     * Reads three tables in order: source rectangles, frames built from placed parts, then actions:
     * step lists with move flags and speeds. The order must match the stream.
     */
    public final void load(DataInputStream stream) throws IOException {
        groupCount = stream.readUnsignedShort();

        tempCount = stream.readUnsignedShort(); 
        // Shifting left by 2 multiplies by four, one slot per rectangle component; 10 rectangles
        // need 40 shorts.
        rects = new short[tempCount << 2]; 
        
        for (int rect = 0; rect < tempCount; rect++) {
            
            rects[rect * 4] = stream.readShort(); 
            rects[rect * 4 + 1] = stream.readShort(); 
            rects[rect * 4 + 2] = stream.readShort(); 
            rects[rect * 4 + 3] = stream.readShort(); 
        }
        
        tempCount = stream.readUnsignedShort(); 
        bodyBoxes = new byte[tempCount << 2]; 
        attackBoxes = new byte[tempCount << 2]; 
        framePoints = new short[tempCount][]; 
        frameIndices = new short[tempCount][]; 
        
        for (int frame = 0; frame < tempCount; frame++) { 
            frameFlags = stream.readUnsignedByte(); 
            // The part count is read signed, unlike the other counts.
            tempSize = stream.readShort(); 
            frameIndices[frame] = new short[tempSize]; 
            // Three shorts per part, so 5 parts need 15 entries.
            framePoints[frame] = new short[tempSize * 3]; 
            for (int part = 0; part < tempSize; part++) { 
                frameIndices[frame][part] = stream.readShort(); 
                for (int component = 0; component < 3; component++) { 
                    framePoints[frame][part * 3 + component] = stream.readShort(); 
                }
            }
            
            // Only frames with bit 0x80 or 0x40 carry a four-byte body or attack box; other slots
            // stay zero.
            if ((frameFlags & 0x80) != 0) { 
                stream.readFully(bodyBoxes, frame << 2, 4); 
            }
            
            if ((frameFlags & 0x40) != 0) { 
                stream.readFully(attackBoxes, frame << 2, 4); 
            }
        }
        
        tempCount = stream.readUnsignedShort(); 
        actionStepCounts = new byte[tempCount]; 
        actionSteps = new byte[tempCount][]; 
        moveFlags = new byte[tempCount]; 
        // Sized as four shorts per action.
        moveSpeeds = new short[tempCount << 2]; 
        
        for (int action = 0; action < tempCount; action++) { 
            tempSize = stream.readUnsignedByte(); 
            actionStepCounts[action] = (byte) tempSize; 
            // Steps are stored as two bytes each (frame id, duration), so the array is twice the count.
            actionSteps[action] = new byte[tempSize << 1]; 
            
            stream.readFully(actionSteps[action], 0, tempSize << 1);
            moveFlags[action] = (byte) stream.readUnsignedByte(); 
            for (int index = 0; index < 4; index++) { 
                moveSpeeds[(action << 2) + index] = stream.readShort(); 
            }
        }
    }

   
    /**
     * Returns the frame id of one step of an action, read unsigned.
     */
    public final int getStepFrame(int action, int step) {
        // Step s sits at byte 2s, so step 3 reads byte 6; masking with 0xFF lets ids up to 255.
        return actionSteps[action][step << 1] & 0xFF; 
    }

    /**
     * Draws every part of the frame in stored order, so later parts paint over earlier ones.
     */
    public final void drawFrame(Image image, int baseX, int baseY, int frame) {
        
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        curPoints = framePoints[frame];
        curIndices = frameIndices[frame];
        
        for (int idx = 0; idx < curPoints.length; idx += 3) {
            
            // The part index is the loop index divided by 3; rectangle index 5 gives offset 20
            // into rects.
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
           
            
            // Bit 4 swaps width and height. Bit 1 or bit 2 moves the origin so the part grows left
            // or up from its anchor. For a 16x8 rectangle with code 4, dstX drops by 8 and the box
            // is 8 wide by 16 tall; with code 5 dstX is unchanged.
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
              
                // Without the swap, bit 1 mirrors left (dstX -= width) and bit 2 mirrors up (dstY
                // -= height).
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
                // Codes 1 and 2 trade places, as do 4 and 5, and 6 and 7. Code 3 keeps its value,
                // and any other code draws untransformed.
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

          
            // Trims a rectangle that runs past the image edge. With an image 64 wide, srcX 56 and
            // srcWidth 16, the width becomes 8.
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

           
            // The clip cuts off only the part of the box below 320 or above 0, limiting drawing to
            // the part's own box on screen.
            if (dstY + dstHeight > 320) {
                GameEngine.graphics.setClip(dstX, dstY, dstWidth, 320 - dstY);
            } else if (dstY < 0) {
                GameEngine.graphics.setClip(dstX, 0, dstWidth, dstHeight + dstY);
            } else {
                GameEngine.graphics.setClip(dstX, dstY, dstWidth, dstHeight);
            }
            
           
            
            if (transform == 0) {
                // The whole image is drawn shifted so that the source rectangle lands on dstX,
                // dstY, and the clip set above hides the rest.
                GameEngine.graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
            } else {
                GameEngine.graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, dstX, dstY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Places one part of a frame the way drawFrame does, without trimming to the image, clipping
     * or drawing.
     */
    final int[] computeDrawBox(int baseX, int baseY, int frame, int part) {
        curPoints = framePoints[frame];
        curIndices = frameIndices[frame];
        srcOffset = (curIndices[part] & 0xFFFF) << 2; 
        transform = curPoints[part * 3] & 0xFFFF;

        srcX = rects[srcOffset]; 
        srcY= rects[srcOffset + 1];
        srcWidth = rects[srcOffset + 2];
        srcHeight = rects[srcOffset + 3];

        dstX = baseX;
        dstY = baseY;
        dstX += curPoints[part * 3 + 1];
        dstY += curPoints[part * 3 + 2];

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

        // The result holds x, y, width and height in that order, with width and height already
        // swapped for rotated parts.
        resultBox[0] = dstX;
        resultBox[1] = dstY;
        resultBox[2] = dstWidth;
        resultBox[3] = dstHeight;
        
        return resultBox;
    }
}
