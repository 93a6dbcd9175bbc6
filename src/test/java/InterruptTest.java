/*
 * Boots the game to the main menu without starting play and runs dependent steps in name order. A
 * touch picks Start, and fire then enters play. In play, hiding the canvas pauses the game. The
 * bag's return to the main menu is declined once and then confirmed. Last, "more games" ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Touch, the pause on hideNotify, the bag's return to the main menu, then "more games" quits (ordered steps). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = new Emulator("WuLin");
        assertTrue(emu.waitUntil(() -> state() == 2, 20000));
    }

    static int state() { return emu.getInt("GameEngine", "state"); }

    static void tapTo(int key, int scene) {
        emu.tap(key);
        assertTrue("scene " + scene + " not reached", emu.waitUntil(() -> state() == scene, 5000));
    }

    @Test
    public void a_touchingTheFireRegionOfA360x640ScreenPressesFireAndLiftingReleasesIt() {
        // The touch is given in the coordinates of a 360x640 screen. keyState reads 0x100 while
        // the finger is down and 0 after it lifts.
        emu.pointerDown(185, 505);
        assertEquals(0x100, emu.getInt("GameEngine", "keyState"));
        assertTrue("fire did not pick Start", emu.waitUntil(() -> state() == 3, 2000));
        emu.pointerUp(185, 505);
        assertEquals(0, emu.getInt("GameEngine", "keyState"));
    }

    @Test
    public void b_hidingTheCanvasPausesAndAnyKeyResumesClosingTheBag() {
        tapTo(-5, 38);
        tapTo(-6, 10);
        Display display = Display.getDisplay(emu.midlet());
        Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas, which sets paused.
        display.setCurrent(new Form("call"));
        assertTrue(emu.waitUntil(() -> (Boolean) emu.get("GameEngine", "paused"), 2000));
        display.setCurrent(canvas);
        // The frame counter must not move over 300 ms after the canvas is shown again.
        Emulator.sleep(300);
        int frame = emu.getInt("GameEngine", "frameCounter");
        Emulator.sleep(300);
        assertEquals("the game runs while paused", frame, emu.getInt("GameEngine", "frameCounter"));
        BufferedImage s = emu.screen();
        // Checks for a black pixel at (10, 10) and any non-black pixel in the box where the pause
        // text is drawn.
        assertEquals(0, s.getRGB(10, 10) & 0xFFFFFF);
        boolean text = false;
        for (int y = 138; y < 158; y++) for (int x = 80; x < 160; x++) text |= (s.getRGB(x, y) & 0xFFFFFF) != 0;
        assertTrue("no pause text", text);
        // Any key resumes. Here the key also closes the bag and returns to play.
        emu.tap('7');
        assertEquals(false, emu.get("GameEngine", "paused"));
        assertEquals(38, state());
    }

    @Test
    public void c_theBagAsksBeforeReturningToTheMainMenu() {
        Object hero = emu.get("SceneManager", "player");
        Object x = Emulator.field(hero, "posX"), y = Emulator.field(hero, "posY");
        tapTo(-6, 10);
        // Left from the remembered tab reaches the system tab. Three downs then reach the
        // return-to-menu entry.
        emu.tap(-3);
        assertEquals("system tab", 6, emu.getInt("GameEngine", "menuTab"));
        for (int i = 0; i < 3; i++) emu.tap(-2);
        tapTo(-5, 88);
        tapTo(-7, 38);
        assertEquals(Arrays.asList(x, y), Arrays.asList(Emulator.field(hero, "posX"), Emulator.field(hero, "posY")));
        tapTo(-6, 10);
        tapTo(-5, 88);
        // Yes goes through scene 43 to the menu, and the actors are freed.
        tapTo(-6, 43);
        assertTrue(emu.waitUntil(() -> state() == 2, 5000));
        assertEquals(null, emu.get("SceneManager", "actors"));
    }

    @Test
    public void d_moreGamesOkOpensTheUrlAndQuits() {
        // Right moves the menu cursor, fire opens scene 11, and the left soft key confirms. The
        // recorded requests must then be exactly moreGamesUrl.
        emu.tap(-4);
        tapTo(-5, 11);
        emu.tap(-6);
        assertTrue("the MIDlet is still running", emu.waitUntil(() -> !emu.midlet().getClass().getName().equals("WuLin"), 2000));
        assertEquals(Arrays.asList(emu.get("GameEngine", "moreGamesUrl")), emu.requests);
    }
}
