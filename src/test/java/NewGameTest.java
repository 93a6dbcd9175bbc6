/*
 * Starts a fresh game from the main menu by firing twice, once on the first entry and once on the
 * slot screen, then waits for the loading screen, state 41. The steps run in name order against
 * that one emulator. First the variable script's results are checked while loading, then the
 * loading screen's pixels. After that comes the start of play (state 38), and finally the HUD,
 * which is drawn once the fade has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** "Start" on an empty slot, step by step into level 7 (one game, ordered steps). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static Emulator emu;

    @BeforeClass
    public static void startOnAnEmptySlot() {
        emu = new Emulator("WuLin");
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 20000));
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 3, 3000));
        emu.tap(-5);
        assertTrue("start never reached the loading screen", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 41, 5000));
    }

    @Test
    public void a_varScriptRanToItsEndBeforeTheLoadingScreen() {
        // Only the first variableCount entries of variableNames are in use, so the array is cut to
        // that length before the lookup.
        String[] names = Arrays.copyOf((String[]) emu.get("GameEngine", "variableNames"), emu.getInt("GameEngine", "variableCount"));
        assertTrue(Arrays.asList(names).containsAll(Arrays.asList("pangzi", "gs")));
        assertEquals("竹林村", emu.get("GameEngine", "areaName"));
        assertNotNull("quest title", ((String[]) emu.get("GameEngine", "mainQuest"))[0]);
        assertEquals(20, emu.getInt("GameEngine", "carriedHp"));        // S: hero hp, read when the hero is built
    }

    @Test
    public void b_loadingScreenShowsTheSpiderBarAndATip() {
        // Waiting for at least 12 frames ensures the loading screen has been drawn before its
        // pixels are sampled.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "frameCounter") >= 12, 3000));
        BufferedImage s = emu.screen();
        boolean spider = false, tip = false;
        // The spider marker is searched for along row 275 between x 18 and 229. The tip is any
        // pure white pixel in rows 190 to 205 across the 240-pixel width. The alpha byte is masked
        // off in both checks.
        for (int x = 18; x < 230; x++) spider |= (s.getRGB(x, 275) & 0xFFFFFF) == 0xC8C8DC;
        for (int y = 190; y < 206; y++) for (int x = 0; x < 240; x++) tip |= (s.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
        assertTrue("no spider marker", spider);
        assertTrue("no tip text", tip);
    }

    @Test
    public void c_levelStartScriptRunsFrameByFrameAndItsCommand8EntersPlay() {
        // From loading, play must be reached within 5 s, with the start script's command 8 making
        // the switch.
        assertTrue("level7start.s never entered play", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 5000));
        assertNull("command 8 frees the loading marker", emu.get("GameEngine", "loadingSprite"));
        Object hero = emu.get("SceneManager", "player");
        assertEquals(20, Emulator.field(hero, "hp"));
        assertEquals(100, emu.getInt("Player", "energy"));
        assertTrue("hero, NPCs, enemies, boss, food, block", ((Object[]) emu.get("SceneManager", "actors")).length >= 8);
        assertNotNull(emu.get("SceneManager", "scriptMap"));
    }

    @Test
    public void d_hudImagesAreLoadedAndTheHudIsDrawn() {
        // The HUD is sampled only after the fade ends and two more frames have passed, so the
        // colours are not taken mid-fade.
        assertTrue(emu.waitUntil(() -> !(Boolean) emu.get("GameEngine", "fading"), 3000));
        emu.frames(2);
        assertNotNull(emu.get("GameEngine", "roleHpImage"));
        assertNotNull(emu.get("GameEngine", "rectSprite"));
        BufferedImage s = emu.screen();
        // Exact colours are checked at two fixed points: the plate corner at (2,2) and the first
        // heart at (43,8), the same spot PlayTest uses for heart 0.
        assertEquals("HUD plate", 0x6E2828, s.getRGB(2, 2) & 0xFFFFFF);
        assertEquals("first heart", 0xE6283C, s.getRGB(43, 8) & 0xFFFFFF);
    }
}
