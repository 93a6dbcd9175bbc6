/*
 * Saves a game from the bag's system tab, then reads the slot back from the menu, restarts the
 * MIDlet on the same record stores and continues, and finally deletes the slot. All of this runs
 * in name order on one emulator. A restart loads the game classes again, so game fields are read
 * through g, which looks the class up in the running MIDlet's class loader. Keys are pressed with
 * key, which counts frames on those classes. savedState joins the fields a save must keep into one
 * string; step a stores it and step c compares against it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save from the bag's system tab, the slot screen, continue after a MIDlet restart, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Emulator emu;
    /**
     * The savedState string taken just before saving in step a, compared again after the restart
     * in step c.
     */
    static String saved;

    @BeforeClass
    public static void newGame() {
        emu = new Emulator("WuLin");
        assertTrue(emu.waitUntil(() -> gi("state") == 2, 20000));
        // Fire on the menu, then fire on the slot screen, starts a new game in the first slot.
        key(-5);
        key(-5);
        assertTrue("no level", emu.waitUntil(() -> gi("state") == 38, 20000));
    }

    /** A static of the running MIDlet's classes (after a restart they are new classes). */
    static Object g(String cls, String field) {
        try {
            // Resolving the class through the running MIDlet's loader gives the statics of the
            // classes now in use, not those from before a restart.
            Field f = Class.forName(cls, true, emu.midlet().getClass().getClassLoader()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static int gi(String field) { return ((Number) g("GameEngine", field)).intValue(); }

    static Object hero(String field) { return Emulator.field(g("SceneManager", "player"), field); }

    /** Holds a key for 3 frames, then waits 3 (Emulator.tap, for the current MIDlet's classes). */
    static void key(int code) {
        // The key goes down before the first of six frame waits and comes up before the fourth,
        // with a 60 ms sleep after the release.
        for (int i = 0; i < 6; i++) {
            if (i == 0) emu.keyDown(code);
            if (i == 3) { emu.keyUp(code); Emulator.sleep(60); }
            int f = gi("frameCounter");
            // Each wait ends when frameCounter changes, or after 2 s.
            emu.waitUntil(() -> gi("frameCounter") != f, 2000);
        }
    }

    static void system(int entry) {
        key(-6);
        // Both loops are capped, at six tab presses and four cursor presses, so a menu that misses
        // its target falls through to the fire press instead of looping.
        for (int i = 0; i < 6 && gi("menuTab") != 6; i++) key(-3);
        for (int i = 0; i < 4 && gi("systemMenuCursor") != entry; i++) key(-2);
        key(-5);
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("mfwulinlevel", false);
        // The store is closed even when the read throws.
        try { return store.getRecord(id); } finally { store.closeRecordStore(); }
    }

    /** What the save must bring back: variables, quests, pose, stats, bag, equipment, elves, hot keys. */
    static String savedState() {
        // Hero stats, Player statics, the position in pixels, the GameEngine arrays and the quest
        // titles and counts are joined into one string, so a single equality check compares them
        // all.
        String[] stats = {"attack", "defense", "hpCap", "paramJ", "money", "direction"};
        StringBuilder b = new StringBuilder();
        for (String s : stats) b.append(s).append(hero(s)).append(' ');
        for (String s : new String[] {"speed", "maxEnergy", "energy", "level", "luck"}) b.append(s).append(g("Player", s)).append(' ');
        b.append(((Integer) hero("posX")) >> 8).append(',').append(((Integer) hero("posY")) >> 8).append(' ');
        for (String s : new String[] {"variableValues", "equippedItems", "petSlots", "hotkeySlots"}) b.append(Arrays.toString((int[]) g("GameEngine", s)));
        b.append(Arrays.toString((byte[]) g("GameEngine", "bagItems"))).append(Arrays.toString((byte[]) g("GameEngine", "bagCounts")));
        b.append(((String[]) g("GameEngine", "mainQuest"))[0]).append(((String[][]) g("GameEngine", "sideQuests"))[0][0]);
        return b.append(gi("sideQuestCount")).append(gi("equippedPet")).append(gi("quickSlotIndex")).toString();
    }

    @Test
    public void a_saveFromTheSystemTabWritesTheSlot() throws Exception {
        emu.keyDown(-4);
        // The hero walks right until posX exceeds 52200 in fixed point, just under 204 pixels,
        // since 51200 is 200 shifted left by 8.
        emu.waitUntil(() -> (Integer) hero("posX") > 51200 + 2000, 3000);
        emu.keyUp(-4);
        // as the level's scripts and the bag would leave them: a variable, quests, two elves, items, gear
        emu.set("GameEngine", "commandOps", new byte[] {'1', 'O', 'P', 'Q', 'Q'});
        emu.set("GameEngine", "commandParams", new String[][] {{"gs", "1", "="}, {"回家", "x"}, {"1", "1", "学习技能", "y"}, {"1", "1", "0"}, {"1", "1", "1"}});
        emu.set("GameEngine", "commandCount", 5);
        emu.set("GameEngine", "commandIndex", 0);
        emu.set("GameEngine", "commandState", 3);
        assertTrue(emu.waitUntil(() -> gi("commandIndex") == 5, 2000));
        byte[] items = (byte[]) g("GameEngine", "bagItems"), counts = (byte[]) g("GameEngine", "bagCounts");
        // Bag slot 0 gets 5 of item 24 and slot 1 gets item 7, with gear 6 equipped and item 24 on
        // hot key 0.
        items[0] = 24; counts[0] = 5; items[1] = 7;
        ((int[]) g("GameEngine", "equippedItems"))[0] = 6;
        ((int[]) g("GameEngine", "hotkeySlots"))[0] = 24;
        emu.set("Player", "luck", 7);
        Emulator.setField(g("SceneManager", "player"), "paramJ", 55);
        saved = savedState();
        // System entry 1 saves.
        system(1);
        assertEquals("保存成功。", g("GameEngine", "popupText"));
        byte[] slots = record(1);
        assertEquals(1, slots[0]);                          // slot 0 used, level 7, play time > 0
        assertEquals(7, slots[1]);
        // Bytes 2 to 5 of record 1 are read as a big-endian int and must equal the slot's play
        // time. Masking each byte with 255 keeps it unsigned.
        assertEquals(((int[]) g("GameEngine", "recordTimes"))[0], (slots[2] & 255) << 24 | (slots[3] & 255) << 16 | (slots[4] & 255) << 8 | slots[5] & 255);
        assertEquals(1, record(2)[0]);
        assertEquals(0, record(3)[0]);                      // slot 1 still empty
    }

    @Test
    public void b_slotScreenShowsTheSlotAfterReturningToTheMenu() {
        // System entry 3 leads to the question whether to leave for the main menu.
        system(3);
        key(-6);                                            // yes, to the main menu
        assertTrue(emu.waitUntil(() -> gi("state") == 2, 10000));
        key(-5);
        assertEquals(3, gi("state"));
        assertTrue(((boolean[]) g("GameEngine", "slotSaved"))[0]);
        assertEquals(7, ((int[]) g("GameEngine", "recordLevels"))[0]);
        assertTrue(((int[]) g("GameEngine", "recordTimes"))[0] > 0);
    }

    @Test
    public void c_afterARestartContinueBringsTheSavedGameBack() throws Exception {
        // Slot 0's time is kept to check that the new MIDlet reads it back from the store.
        int time = ((int[]) g("GameEngine", "recordTimes"))[0];
        // Common's singleton is reached by reflection so that a new MIDlet can be started on the
        // same record stores.
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);     // a new MIDlet, the same record stores
        assertTrue(emu.waitUntil(() -> gi("state") == 2, 20000));
        key(-5);
        assertEquals(time, ((int[]) g("GameEngine", "recordTimes"))[0]);
        key(-5);
        assertTrue(emu.waitUntil(() -> gi("state") == 38, 20000));
        // Every saved field must match the string taken before saving.
        assertEquals(saved, savedState());
    }

    @Test
    public void d_deleteClearsTheSlot() throws Exception {
        system(3);
        key(-6);
        assertTrue(emu.waitUntil(() -> gi("state") == 2, 10000));
        key(-5);
        key(-4);                                            // "delete"
        key(-5);
        // Delete writes 0 to the first byte of record 1 and clears the slot's time and flag in
        // memory.
        assertEquals(0, record(1)[0]);
        assertEquals(0, ((int[]) g("GameEngine", "recordTimes"))[0]);
        assertTrue(!((boolean[]) g("GameEngine", "slotSaved"))[0]);
    }
}
