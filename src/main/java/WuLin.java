/*
 * MIDlet entry point that creates a single GameEngine, initializes it and runs it on its own
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WuLin extends MIDlet {
   
    public static WuLin s_inst;
    public static GameEngine s_cGame = null;

    public WuLin() {
        s_inst = this;
    }

    public void startApp() {
        // The null check means a resume after pause reuses the running engine and starts no second
        // thread.
        if (s_cGame == null) {
            s_cGame = new GameEngine();
            new GameInitializer(this, s_cGame);
            new Thread(s_cGame).start();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        s_inst = null;
    }

    /**
     * Only works after the constructor has stored s_inst, and before destroyApp clears it.
     */
    public static void exit() {
        s_inst.destroyApp(true);
    }
}
