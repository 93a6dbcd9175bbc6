import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 7's merchant (talk/shop menu) and elder (talk only), reached on foot from the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    static Emulator emu;

    @BeforeClass
    public static void newGame() {
        emu = Emulator.inNewGame();
    }

    static int state() { return emu.getInt("GameEngine", "state"); }

    static int heroX() { return (Integer) Emulator.field(emu.get("SceneManager", "player"), "posX") >> 8; }

    static int sm(String field) { return emu.getInt("SceneManager", field); }

    @Test
    public void a_merchantMenuTalksOpensTheShopAndGoesBack() {
        emu.walk(-4, () -> heroX() >= 262);
        emu.walk(-1, () -> emu.promptingNpc() != null);       // next to the merchant: the prompt shows
        emu.tap(-5);
        assertEquals(8, state());
        assertEquals(2, emu.getInt("GameEngine", "menuType"));   // talk / shop
        emu.tap(-7);
        assertEquals(38, state());
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(33, state());                          // second entry: the shop of kind 0
        assertEquals(0, emu.getInt("GameEngine", "shopType"));
        emu.tap(-7);
        assertEquals(38, state());
        emu.tap(-5);
        emu.tap(-5);                                        // "talk" runs script 3 of script7.bin
        assertTrue(emu.waitUntil(() -> (Boolean) emu.get("SceneManager", "dialogActive"), 2000));
        assertEquals(40, state());
        for (int i = 0; i < 6 && state() != 38; i++) emu.tap(-5);
        assertEquals(38, state());
    }

    @Test
    public void b_elderDialogTypesTurnsPagesAndHoldsTheScript() {
        emu.walk(-3, () -> heroX() <= 140);
        emu.walk(-1, () -> emu.promptingNpc() != null);
        emu.tap(-5);
        assertEquals(1, emu.getInt("GameEngine", "menuType"));  // talk only
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> (Boolean) emu.get("SceneManager", "dialogActive"), 2000));
        emu.frames(1);                                      // the portrait is drawn and the command index moves on after the dialog opens
        String[] lines = (String[]) emu.get("SceneManager", "dialogLines");
        assertEquals("two pages (wrapped with a CJK font, as on a phone)", 3, lines.length);
        assertTrue("typewriter", sm("linesShown") == 1 && sm("charPos") < lines[0].length());
        assertEquals("portrait 3 at the left", 0xFF78_3CA0, emu.screen().getRGB(10, 250));
        int command = emu.getInt("GameEngine", "commandIndex");
        emu.tap(-5);                                        // reveals the second line
        assertEquals(2, sm("linesShown"));
        emu.tap(-5);                                        // completes it
        emu.tap(-5);                                        // turns the page
        assertEquals(2, sm("pageStart"));
        assertEquals("script waits", command, emu.getInt("GameEngine", "commandIndex"));
        emu.tap(-5);
        emu.tap(-5);                                        // last page closes: the hero answers
        assertTrue(emu.waitUntil(() -> sm("dialogFace") == 0 && (Boolean) emu.get("SceneManager", "dialogActive"), 2000));
        emu.tap(-5);
        emu.tap(-5);                                        // then the top narration box (G)
        assertTrue(emu.waitUntil(() -> sm("dialogFlags") == 2, 2000));
        emu.frames(3);
        assertEquals("top box", 0xFF1E_1E46, emu.screen().getRGB(200, 30));
        emu.tap(-5);
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> state() == 38, 2000));
    }
}
