/*
 * Drives one WuLin MIDlet through its main menu from a single emulator booted once. The test
 * methods run in name order, so each step starts where the previous one left the game. Each screen
 * test opens its entry with choose, which moves the menu cursor and waits for the engine's state
 * field to reach that entry's scene. Most steps return with back, which waits for state 2, the
 * menu, again. The last step quits the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The five main-menu entries and their screens (one game, ordered steps; the last one quits). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Emulator emu;

    @BeforeClass
    public static void boot() {
        emu = new Emulator("WuLin");
        // Up to 20 s is allowed for the first boot to reach the menu before any step runs.
        assertTrue(emu.waitUntil(() -> state() == 2, 20000));
    }

    static int state() { return emu.getInt("GameEngine", "state"); }

    /** Right until the carousel shows the entry, then fire; waits for the entry's scene. */
    static void choose(int entry, int scene) {
        // The loop stops after five right presses, one per entry, so a cursor that never reaches
        // the entry fails in the wait below instead of looping forever.
        for (int i = 0; i < 5 && emu.getInt("GameEngine", "menuIndex") != entry; i++) emu.tap(-4);
        emu.tap(-5);
        assertTrue("entry " + entry + " did not open scene " + scene, emu.waitUntil(() -> state() == scene, 2000));
    }

    /**
     * helpScroll is read from the s_cGame object held by WuLin rather than from a GameEngine
     * static.
     */
    static int helpScroll() { return (Integer) Emulator.field(emu.get("WuLin", "s_cGame"), "helpScroll"); }

    static void back(int key) {
        emu.tap(key);
        assertTrue(emu.waitUntil(() -> state() == 2, 2000));
    }

    @Test
    public void a_startOpensTheSlotScreenWhereDeleteClearsTheSlot() throws Exception {
        // Entry 0 opens scene 3, where down moves slotIndex to 1 and up moves it back to 0. The
        // right key then selects option 8, the one the message calls delete.
        choose(0, 3);
        emu.tap(-2);
        assertEquals(1, emu.getInt("GameEngine", "slotIndex"));
        emu.tap(-1);
        assertEquals(0, emu.getInt("GameEngine", "slotIndex"));
        emu.tap(-4);
        assertEquals("delete", 8, emu.getInt("GameEngine", "slotOption"));
        // a saved slot 0 at level 9 after 1:02:03, as the game would have written it
        RecordStore rs = RecordStore.openRecordStore("mfwulinlevel", true);
        byte[] rec = {1, 9, 0, 0x38, (byte) 0xCE, 0x78, 0, 7, 0, 0, 0, 0};
        // Record 1 is written whether the store is new or left over from an earlier run.
        if (rs.getNumRecords() == 0) rs.addRecord(rec, 0, 12); else rs.setRecord(1, rec, 0, 12);
        rs.closeRecordStore();
        ((boolean[]) emu.get("GameEngine", "slotSaved"))[0] = true;
        ((int[]) emu.get("GameEngine", "recordLevels"))[0] = 9;
        ((int[]) emu.get("GameEngine", "recordTimes"))[0] = 3723000;
        // Firing on delete clears the in-memory flag and time and sets the level to 7. It also
        // rewrites the first byte of record 1 to 0.
        emu.tap(-5);
        assertFalse(((boolean[]) emu.get("GameEngine", "slotSaved"))[0]);
        assertEquals(7, ((int[]) emu.get("GameEngine", "recordLevels"))[0]);
        assertEquals(0, ((int[]) emu.get("GameEngine", "recordTimes"))[0]);
        rs = RecordStore.openRecordStore("mfwulinlevel", false);
        assertEquals("slot flag in the store", 0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        // The -7 key leaves the slot screen for the menu.
        back(-7);
    }

    @Test
    public void b_helpScrollsAndGoesBack() {
        choose(2, 6);
        assertNotNull(emu.get("GameEngine", "helpLines"));
        emu.tap(-2);
        // One down press gives -10, and two up presses from there give +10, so each press moves
        // the help text by 10. Leaving the screen resets the scroll to 0.
        assertEquals(-10, helpScroll());
        emu.tap(-1);
        emu.tap(-1);
        assertEquals(10, helpScroll());
        back(-7);
        assertEquals(0, helpScroll());
    }

    @Test
    public void c_aboutGoesBack() {
        choose(3, 7);
        assertNotNull(emu.get("GameEngine", "aboutLines"));
        back(-7);
    }

    @Test
    public void d_moreGamesShowsLastPngAndGoesBack() {
        choose(1, 11);
        assertNotNull(emu.get("GameEngine", "lastImage"));
        back(-7);
        // Leaving the more-games screen drops its image, and only browsing it has sent no request.
        assertNull(emu.get("GameEngine", "lastImage"));
        assertTrue(emu.requests.isEmpty());
    }

    @Test
    public void e_exitAsksNoReturnsYesShowsMoreGamesWhoseOkOpensTheUrlAndQuits() {
        // Scene 88 asks for confirmation. The -6 key answers no and returns to the menu; -7
        // answers yes but stays in scene 88 with the more-games prompt shown.
        choose(4, 88);
        back(-6);
        choose(4, 88);
        emu.tap(-7);
        assertTrue((Boolean) emu.get("GameEngine", "showMoreGames"));
        assertEquals(88, state());
        // The URL is read before OK so that the one request recorded after quitting can be
        // compared with it.
        Object url = emu.get("GameEngine", "moreGamesUrl");
        emu.tap(-6);
        // Quitting is detected when the emulator's current MIDlet is no longer of class WuLin.
        assertTrue("the MIDlet is still running", emu.waitUntil(() -> !emu.midlet().getClass().getName().equals("WuLin"), 2000));
        assertEquals(Arrays.asList(url), emu.requests);
    }
}
