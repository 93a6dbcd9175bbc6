import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game's canvas; WuLin creates the engine and starts its thread itself.
 */
final class GameInitializer {
    GameInitializer(MIDlet midlet, Displayable canvas) {
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
