/*
 * Starts a fresh game, sets the hero's hp to 0 and follows what happens: the death animation plays
 * in play (38), then scenes 47, 43 and the main menu (2) follow, each within its timeout. At the
 * end it checks that the actors were freed, that save slot 0 stays unsaved and that the right key
 * does not move the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    @Test
    public void atZeroHpTheDeathAnimationAndBannerPlayThenTheLoaderReturnsToTheMenuWithNothingSaved() {
        Emulator emu = Emulator.inNewGame();
        Object hero = emu.get("SceneManager", "player");
        Emulator.setField(hero, "hp", 0);
        Object sprite = Emulator.field(hero, "bodySprite");
        // Passes once the body sprite's action divided by four is 9.
        assertTrue("no death animation", emu.waitUntil(() -> (Integer) Emulator.field(sprite, "action") / 4 == 9, 2000));
        assertEquals(38, emu.getInt("GameEngine", "state"));
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 47, 5000));
        assertTrue("no banner", emu.waitUntil(() -> (emu.screen().getRGB(0, 160) & 0xFFFFFF) == 0xECAD5F, 2000));
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 43, 5000));
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 5000));
        assertNull("the game was not freed", emu.get("SceneManager", "actors"));
        assertFalse("death saved the slot", ((boolean[]) emu.get("GameEngine", "slotSaved"))[0]);
        // The menu still shows index 1 after the right key.
        emu.tap(-4);
        assertEquals("keys stay locked", 1, emu.getInt("GameEngine", "menuIndex"));
    }
}
