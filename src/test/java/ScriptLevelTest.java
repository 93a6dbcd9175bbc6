import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Script N changes the level with the hero's stats; in level 8 a zone plays the ending (Z), which returns to the main menu. */
public class ScriptLevelTest {
    static final String[] STATS = {"paramK", "paramJ", "hp", "paramM", "paramP", "paramQ", "paramS"};

    static List<Integer> stats(Object hero) {
        Integer[] v = new Integer[STATS.length];
        for (int i = 0; i < v.length; i++) v[i] = (Integer) Emulator.field(hero, STATS[i]);
        return Arrays.asList(v);
    }

    @Test
    public void levelChangeKeepsTheHeroStatsAndTheEndingReturnsToTheMenu() throws Exception {
        Emulator emu = new Emulator("WuLin");
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 20000));
        emu.tap(-5);
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38 && emu.getInt("GameEngine", "gameState2") == 5
                && !(Boolean) emu.get("GameEngine", "fadeActive"), 15000));
        Object hero = emu.get("SceneManager", "player");
        Object[] values = {2, 11, 15, 22, 13, 4, 345};
        for (int i = 0; i < STATS.length; i++) Emulator.setField(hero, STATS[i], values[i]);
        emu.set("Player", "score", 50);
        emu.set("Player", "maxScore", 120);

        int groups = ((Object[]) emu.get("SceneManager", "levelScripts")).length;    // the last level-7 scene is N18
        Class.forName("GameEngine", true, emu.midlet().getClass().getClassLoader()).getMethod("loadCommandList", int.class).invoke(null, groups - 1);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 42, 2000));
        assertTrue("level 8 never started", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 10000));
        assertEquals(8, emu.getInt("SceneManager", "currentLevel"));
        assertEquals("level8start.s ran", "山林", emu.get("GameEngine", "statusText"));
        assertEquals(1, ((Object[]) emu.get("SceneManager", "actors")).length);
        Object next = emu.get("SceneManager", "player");
        assertNotSame(hero, next);
        assertEquals(stats(hero), stats(next));
        assertEquals(Arrays.asList(50, 120), Arrays.asList(emu.getInt("Player", "score"), emu.getInt("Player", "maxScore")));

        emu.keyDown(-1);
        assertTrue("the ending zone never fired", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 99, 10000));
        emu.keyUp(-1);
        emu.frames(30);
        java.awt.image.BufferedImage screen = emu.screen();
        assertEquals("the ending image", 0x28325A, screen.getRGB(120, 100) & 0xFFFFFF);
        boolean text = false;
        for (int y = 220; y < 320; y++) for (int x = 0; x < 240; x++) text |= (screen.getRGB(x, y) & 0xE0E0E0) == 0xE0E000;
        assertTrue("no credits text rising", text);
        assertTrue("the ending never returned to the menu", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 30000));
    }
}
