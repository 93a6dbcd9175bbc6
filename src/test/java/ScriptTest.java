/*
 * Drives one shared new game through scenes of script7.bin, each loaded by calling the static
 * GameEngine.loadCommandList reflectively, then checks the fields, actors and screen pixels the
 * scene should have changed. The tests run in name order on the same emulator, so each one starts
 * where the last scene left the game; scene() fails if a list is still running or a fade is still
 * active. Helpers read game fields through Emulator reflection: actor() finds an actor by type and
 * id, active() tests bit 8 of its state, and black() and orange() sample screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Script commands, one level-7 scene (script7.bin, counted from the end) per group of opcodes, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Created once by newGame and shared by every test, so variables, bag and hero state carry
     * over from one scene to the next.
     */
    static Emulator emu;

    @BeforeClass
    public static void newGame() {
        emu = Emulator.inNewGame();
    }

    /** Runs the scene that is fromEnd groups before the end of script7.bin, as a trigger zone does. */
    static void scene(int fromEnd) {
        // commandState 5 is the value ended() treats as a finished list; the fade check keeps a
        // new scene from starting while a fade is still running. The test fails here if neither
        // clears within 3000.
        assertTrue("a script is still running", emu.waitUntil(() -> emu.getInt("GameEngine", "commandState") == 5 && !(Boolean) emu.get("GameEngine", "fadeActive"), 3000));
        emu.frames(1);
        try {
            // The index is counted from the end: with n groups in levelScriptParams, scene(13)
            // loads group n - 13, so n = 20 gives group 7.
            int n = ((Object[]) emu.get("SceneManager", "levelScriptParams")).length;
            // The class is resolved through the MIDlet's class loader, the one that loaded the
            // game classes, and invoked with a null target because the method is static;
            // reflective failures are rethrown unchecked so the test errors out.
            Class.forName("GameEngine", true, emu.midlet().getClass().getClassLoader())
                    .getMethod("loadCommandList", int.class).invoke(null, n - fromEnd);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /**
     * Unlike scene(), this checks only that the list reached state 5 within ms, not that a fade
     * finished.
     */
    static boolean ended(long ms) { return emu.waitUntil(() -> emu.getInt("GameEngine", "commandState") == 5, ms); }

    /**
     * Linear search of SceneManager.actors; the first actor matching both type and id is returned,
     * and a missing one fails the test instead of returning null.
     */
    static Object actor(int type, int id) {
        for (Object a : (Object[]) emu.get("SceneManager", "actors"))
            if ((int) Emulator.field(a, "type") == type && (int) Emulator.field(a, "id") == id) return a;
        throw new AssertionError("no actor " + type + "/" + id);
    }

    /**
     * Widens any Number field (byte, short, int, long) to int, so callers can compare it with int
     * literals.
     */
    static int get(Object o, String field) { return ((Number) Emulator.field(o, field)).intValue(); }

    /**
     * Bit 3 (value 8) of an actor's state is what the cutscene test reads as shown or hidden.
     */
    static boolean active(Object a) { return (get(a, "state") & 8) != 0; }

    @Test
    public void a_statsScriptFillsEveryHeroField() {
        Object hero = emu.get("SceneManager", "player");
        assertEquals(Arrays.asList(1, 0, 20, 20, 100, 100, 10, 2, 100), Arrays.asList(get(hero, "paramK"), get(hero, "paramJ"), get(hero, "hp"),
                get(hero, "hpCap"), emu.getInt("Player", "energy"), emu.getInt("Player", "maxEnergy"), get(hero, "attack"), get(hero, "defense"), get(hero, "money")));
    }

    @Test
    public void b_variablesConditionsAreaNameAndEndOfList() {
        // Captured before the scene so the later check can expect exactly one step that wraps at
        // 10, for example 9 becoming 0.
        int tip = emu.getInt("GameEngine", "loadingTipIndex");
        scene(13);
        assertTrue(ended(5000));
        assertEquals("5 +3 *2 -4 /3 =7, redeclaring keeps the value", 7, emu.variable("tv"));
        // Integer.MIN_VALUE is what every test here reads for a variable that was never assigned.
        assertEquals(Integer.MIN_VALUE, emu.variable("tw"));
        assertEquals("true conditions (==, >= && <=, < || >) run their body", Arrays.asList(1, 1, 1), Arrays.asList(emu.variable("ok1"), emu.variable("ok2"), emu.variable("ok3")));
        for (String bad : new String[] {"bad1", "bad2", "bad3", "bad4"})
            assertEquals(bad + " ran", Integer.MIN_VALUE, emu.variable(bad));
        assertEquals("林间空地", emu.get("GameEngine", "areaName"));
        assertEquals("林间空地", emu.get("GameEngine", "popupText"));
        assertTrue((Boolean) emu.get("GameEngine", "popupVisible"));
        assertEquals((tip + 1) % 10, emu.getInt("GameEngine", "loadingTipIndex"));
        // An ad-hoc list that sets tn to -1 and then tests tv>tn, which is 7 > -1, before setting
        // ok4, so ok4 is 1 only if a negative value on the right side compares correctly.
        emu.script(new byte[] {'0', '5', '0', '6'}, new String[] {"tn", "-1"}, new String[] {"tv>tn"}, new String[] {"ok4", "1"}, null);
        assertEquals("a variable holding -1 on the right", 1, emu.variable("ok4"));
    }

    @Test
    public void c_cutsceneMovesActorsWithoutThePlayer() {
        Object hero = emu.get("SceneManager", "player");
        scene(12);
        // State 40 is the cutscene state; positions are fixed point with 8 fractional bits, so 200
        // << 8 is pixel 200.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 40, 2000));
        assertTrue("the hero never walked", emu.waitUntil(() -> get(hero, "posX") > 200 << 8, 5000));
        int x = get(hero, "posX");
        // Holding left during the cutscene must change nothing: the hero keeps moving right and
        // the walk command keeps waiting in commandState 4.
        emu.keyDown(-3);
        emu.frames(4);
        assertTrue("left held, the hero still walks right", get(hero, "posX") > x);
        assertEquals(40, emu.getInt("GameEngine", "state"));
        assertEquals("the walk waits", 4, emu.getInt("GameEngine", "commandState"));
        emu.keyUp(-3);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 5000));
        // The walk must stop inside pixels 248 to 255 once play state 38 returns.
        assertTrue(get(hero, "posX") >= 248 << 8 && get(hero, "posX") < 256 << 8);
        assertFalse("wolf shown", active(actor(10, 3)));
        assertFalse("food shown", active(actor(5, 6)));
        assertTrue(active(actor(5, 999)));
        assertEquals(2, get(actor(7, 1), "direction"));
        assertEquals("animated", 1, get(Emulator.field(actor(7, 1), "bodySprite"), "action"));
        assertEquals(216 << 8, get(actor(7, 2), "posX"));
        assertEquals(200 << 8, get(actor(7, 2), "posY"));
        assertEquals(2, get(actor(9, 4), "aiMode"));
    }

    @Test
    public void d_cameraJumpsPansToTheMapEdgeAndReturnsToTheHero() {
        scene(11);
        // the jump cuts to the top left corner, and the camera glides from there
        assertTrue("no jump to the top left", emu.waitUntil(() -> emu.getInt("SceneManager", "cameraX") < 20 && emu.getInt("SceneManager", "cameraY") < 20, 3000));
        // commandIndex 3 is reached while the pan runs; commandState 4 means the list is blocked
        // on it.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "commandIndex") == 3, 1000));
        assertEquals("the pan waits", 4, emu.getInt("GameEngine", "commandState"));
        assertTrue("the pan never reached the corner", emu.waitUntil(() -> emu.getInt("SceneManager", "cameraX") == 143 && emu.getInt("SceneManager", "cameraY") == 159, 8000));
        assertTrue("the pan never ended", ended(3000));
        assertEquals(38, emu.getInt("GameEngine", "state"));
        Object hero = emu.get("SceneManager", "player");
        // After the pan the camera follows the hero again: with the hero at pixel y 300, cameraY
        // must be 300 - 6 - 160 = 134.
        assertEquals((get(hero, "posY") >> 8) - 6 - 160, emu.getInt("SceneManager", "cameraY"));
        assertFalse((Boolean) emu.get("SceneManager", "fullRedraw"));
        assertEquals(Arrays.asList(4, 4, 20, 25), Arrays.asList(emu.getInt("SceneManager", "safeLeft"), emu.getInt("SceneManager", "safeTop"),
                emu.getInt("SceneManager", "safeRight"), emu.getInt("SceneManager", "safeBottom")));
    }

    /**
     * Reads a boolean GameEngine field by name.
     */
    static boolean on(String field) { return (Boolean) emu.get("GameEngine", field); }

    /**
     * The alpha byte is masked off so only the RGB value is compared with zero.
     */
    static boolean black(int x, int y) { return (emu.screen().getRGB(x, y) & 0xFFFFFF) == 0; }

    @Test
    public void e_letterboxShowsACaptionForItsDelayThenGoesOff() {
        scene(10);
        assertTrue(emu.waitUntil(() -> on("captionShown"), 3000));
        assertTrue(on("letterboxShown"));
        emu.frames(3);
        assertEquals("the caption waits", 4, emu.getInt("GameEngine", "commandState"));
        // Pixels at y 300 near both screen edges lie in the letterbox bars while the caption is
        // up.
        assertTrue("bars", black(10, 300) && black(230, 300));
        assertTrue(ended(3000));
        assertFalse(on("letterboxShown") || on("captionShown"));
        emu.frames(2);
        // Two frames after the list ends the bars must be gone from the drawn screen, not just
        // flagged off.
        assertFalse(black(10, 300));
    }

    @Test
    public void f_rightSoftKeySkipsTheLetterboxToPassScript() {
        scene(9);
        assertTrue(emu.waitUntil(() -> on("captionShown"), 3000));
        // The right soft key (-7) while the caption shows must jump to the pass script instead of
        // finishing the list.
        emu.tap(-7);
        assertTrue("pass.s never ran", emu.waitUntil(() -> !on("letterboxShown") && emu.getInt("GameEngine", "state") == 38, 3000));
        assertTrue(ended(2000));
        // bad5 stays unset, proving the commands after the skip point never ran.
        assertEquals("the skipped list went on", Integer.MIN_VALUE, emu.variable("bad5"));
    }

    /**
     * Waits for a dialog, checks its flags (1 and 2 for the top and bottom boxes in this scene),
     * then taps -5 up to ten times until commandIndex moves, failing if it never does.
     */
    static void readDialog(int flags) {
        assertTrue(emu.waitUntil(() -> (Boolean) emu.get("SceneManager", "dialogActive"), 3000));
        emu.frames(1);                                      // the command index moves on after the dialog opens
        assertEquals(flags, emu.getInt("SceneManager", "dialogFlags"));
        assertEquals("a dialog waits", 4, emu.getInt("GameEngine", "commandState"));
        int at = emu.getInt("GameEngine", "commandIndex");
        for (int i = 0; i < 10 && emu.getInt("GameEngine", "commandIndex") == at; i++) emu.tap(-5);
        assertTrue("the list never went on", emu.getInt("GameEngine", "commandIndex") > at);
    }

    @Test
    public void g_dialogsTopAndBottomThenMainAndSideQuests() {
        scene(8);
        readDialog(1);
        readDialog(2);
        assertTrue(ended(3000));
        assertEquals(Arrays.asList("进山", "去山里看看。"), Arrays.asList((String[]) emu.get("GameEngine", "mainQuest")));
        assertEquals("two added, the first removed", 1, emu.getInt("GameEngine", "sideQuestCount"));
        assertEquals("寻剑", ((String[][]) emu.get("GameEngine", "sideQuests"))[0][0]);
        assertEquals(6, ((int[]) emu.get("GameEngine", "sideQuestIds"))[0]);
        // The @c3 and @c0 markers are expected to switch the text colour to red and then back to
        // white within one line.
        emu.script(new byte[] {'B'}, new String[] {"99", "@c3红红红红@c0白白白白"});
        // linesShown passing pageLines means the whole text has been revealed.
        assertTrue(emu.waitUntil(() -> emu.getInt("SceneManager", "linesShown") > emu.getInt("SceneManager", "pageLines"), 3000));
        emu.frames(2);
        BufferedImage screen = emu.screen();
        // Scans x 12 to 239 across one font height of rows, starting 6 pixels below the dialog box
        // top, where the first text line is drawn.
        int top = emu.getInt("SceneManager", "dialogY") + 6, red = 0, white = 0;
        for (int x = 12; x < 240; x++) for (int y = top; y < top + emu.getInt("GameEngine", "textFontHeight"); y++) {
            int c = screen.getRGB(x, y), r = c >> 16 & 0xFF, g = c >> 8 & 0xFF;
            red += r > 120 && g < 60 ? 1 : 0;               // the glyphs' edges are blended with the box
            white += r > 150 && g > 150 ? 1 : 0;
        }
        assertTrue("red " + red + ", then white " + white, red > 0 && white > 0);
        // Up to five confirm taps close the dialog so the list can end.
        for (int i = 0; i < 5 && (Boolean) emu.get("SceneManager", "dialogActive"); i++) emu.tap(-5);
        assertTrue(ended(2000));
    }

    /**
     * Sums the counts of every bag slot holding this item id, since one item may occupy several
     * slots.
     */
    static int count(int item) {
        byte[] ids = (byte[]) emu.get("GameEngine", "bagItems"), n = (byte[]) emu.get("GameEngine", "bagCounts");
        int c = 0;
        for (int i = 0; i < ids.length; i++) if (ids[i] == item) c += n[i];
        return c;
    }

    @Test
    public void h_heroFlagsElfItemsSkillMarkerAndForm() {
        // Counted before the scene, which adds two pills and removes one, so the net change must
        // be one.
        int pills = count(25);
        scene(7);
        assertTrue(ended(3000));
        assertEquals(1, emu.getInt("Actor", "partnerMode"));
        assertTrue((Boolean) emu.get("Actor", "secondAbility"));
        assertTrue("elf given", (Boolean) emu.get("Actor", "partnerEnabled"));
        assertEquals(1, emu.getInt("Actor", "partnerId"));
        assertEquals("two added, one removed", pills + 1, count(25));
        assertTrue("skill 1 learned", (Boolean) emu.get("Actor", "firstAbility"));
        assertEquals(Arrays.asList(120, 64), Arrays.asList(emu.getInt("Actor", "markerX"), emu.getInt("Actor", "markerY")));
        assertTrue((Boolean) emu.get("Actor", "markerCleared"));
        assertEquals("the second form ends", Arrays.asList(0, 0, 0), Arrays.asList(emu.getInt("Actor", "actionOffset"), emu.getInt("Actor", "actionTimer"), emu.variable("pangzi")));
    }

    @Test
    public void i_shopOpensAndTheRightSoftKeyReturnsToPlay() {
        scene(6);
        // State 33 is the shop screen; shopType 0 is the merchant's kind.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 33, 3000));
        assertEquals(0, emu.getInt("GameEngine", "shopType"));
        // The list ends while the shop stays open; only the right soft key returns to play state
        // 38.
        assertTrue(ended(2000));
        emu.tap(-7);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 3000));
    }

    @Test
    public void j_fadeOutAndInWaitThenClearSceneDropsLetterboxAndPopup() {
        scene(5);
        // The fade command blocks the list (commandState 4) while the fade is active.
        assertTrue(emu.waitUntil(() -> on("fadeActive") && emu.getInt("GameEngine", "commandState") == 4, 2000));
        // Both the centre and a corner pixel must go black, so the whole screen faded.
        assertTrue("never black", emu.waitUntil(() -> black(120, 160) && black(5, 5), 3000));
        assertTrue(emu.waitUntil(() -> !on("fadeActive"), 3000));
        assertTrue(ended(2000));
        assertFalse("letterbox", on("letterboxShown"));
        assertFalse("popup", on("popupVisible"));
        emu.frames(2);
        assertFalse(black(120, 160));
    }

    @Test
    public void k_storyTextScrollsOverItsImageAndTheRightSoftKeySkipsIt() {
        scene(4);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 49, 2000));
        emu.frames(3);
        // A fixed pixel of the story image, RGB only, proves the image is drawn behind the text.
        assertEquals(0x5A4628, emu.screen().getRGB(120, 30) & 0xFFFFFF);
        int scroll = emu.getInt("GameEngine", "introScroll");
        emu.frames(3);
        assertTrue("no scroll", emu.getInt("GameEngine", "introScroll") > scroll);
        emu.tap(-7);
        assertTrue("not skipped", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 500));
        assertTrue(ended(1000));
    }

    @Test
    public void l_stageResultShowsUntilConfirmed() {
        scene(3);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 44, 2000));
        // The list ends while the result screen (state 44) stays up; three more frames later it
        // still does, until -5 confirms it.
        assertTrue(ended(2000));
        emu.frames(3);
        assertEquals(44, emu.getInt("GameEngine", "state"));
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 2000));
    }

    /**
     * Orange here means red above 0xE0, green above 0xA0 and blue below 0x70.
     */
    static boolean orange(int x, int y) { int c = emu.screen().getRGB(x, y); return (c >> 16 & 0xFF) > 0xE0 && (c >> 8 & 0xFF) > 0xA0 && (c & 0xFF) < 0x70; }

    @Test
    public void m_bannerLeadsToTheMainMenu() {
        scene(2);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 48, 2000));
        emu.frames(3);
        // Partway through, the strip covers the middle row at the left edge but not yet the top of
        // the screen.
        assertTrue("the strip grows from the middle", !orange(120, 20) && orange(20, 160));
        // State 2 is the main menu, reached after the banner without further input.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 10000));
    }
}
