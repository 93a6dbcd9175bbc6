import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingScreenPassesToTheMainMenuWhoseSelectionFollowsTheKeys() {
        Emulator emu = new Emulator("WuLin");
        assertTrue("loading screen never reached the main menu", emu.waitUntil(() -> GameEngine.state == 2, 20000));
        assertEquals(0, GameEngine.menuIndex);
        emu.press(-4);
        assertTrue(emu.waitUntil(() -> GameEngine.menuIndex == 1, 2000));
        emu.press(-3);
        emu.press(-3);
        assertTrue(emu.waitUntil(() -> GameEngine.menuIndex == 4, 2000));
    }
}
