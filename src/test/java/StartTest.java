/*
 * Boots a fresh game, waits up to 20000 for the main menu (state 2), then checks the selection
 * starts at 0, moves to 1 on -4, and reaches 4 after two taps of -3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingScreenPassesToTheMainMenuWhoseSelectionFollowsTheKeys() {
        Emulator emu = new Emulator("WuLin");
        assertTrue("loading screen never reached the main menu", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 20000));
        assertEquals(0, emu.getInt("GameEngine", "menuIndex"));
        emu.tap(-4);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "menuIndex") == 1, 2000));
        emu.tap(-3);
        emu.tap(-3);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "menuIndex") == 4, 2000));
    }
}
