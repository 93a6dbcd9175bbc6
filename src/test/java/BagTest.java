/*
 * Runs the bag tests in one shared emulated new game. The tests run in name order, so each one
 * starts from the bag, hero and scene that the previous one left. The helpers read and write the
 * game's static and instance fields through the Emulator's reflection. bag opens scene 10 with the
 * left soft key, steps the tab right, then presses the given keys. close backs out with the right
 * soft key. The last test leaves the game for the main menu, so it has to run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag (scene 10): opened by the left soft key in play, one test per tab job, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
    /**
     * Created once in newGame and never reset, so items, equipment and elves given by one test are
     * still there in the next.
     */
    static Emulator emu;

    @BeforeClass
    public static void newGame() {
        emu = Emulator.inNewGame();
    }

    /**
     * Reads an int static of GameEngine, such as state, menuTab or itemCursor.
     */
    static int gi(String field) { return emu.getInt("GameEngine", field); }

    /**
     * Reads a numeric field of the SceneManager.player object, such as posX or attack, as an int.
     */
    static int hero(String field) { return ((Number) Emulator.field(emu.get("SceneManager", "player"), field)).intValue(); }

    /**
     * Takes pairs of item id and count and writes them into consecutive slots from 0. For example,
     * give(6, 0, 7, 0, 24, 5) puts id 6 in slot 0, id 7 in slot 1, and id 24 with count 5 in slot
     * 2. Later slots are left as they were.
     */
    static void give(int... idCount) {
        byte[] items = (byte[]) emu.get("GameEngine", "bagItems"), counts = (byte[]) emu.get("GameEngine", "bagCounts");
        for (int i = 0; i < idCount.length; i += 2) { items[i / 2] = (byte) idCount[i]; counts[i / 2] = (byte) idCount[i + 1]; }
    }

    /** Opens the bag at tab (left/right from the remembered tab), then presses the keys. */
    static void bag(int tab, int... keys) {
        emu.tap(-6);
        assertEquals(10, gi("state"));
        // The right key moves one tab per tap. The loop stops after six taps, so a tab that is
        // never reached does not hang the test; the keys then go to whichever tab is open.
        for (int i = 0; i < 6 && gi("menuTab") != tab; i++) emu.tap(-4);
        for (int k : keys) emu.tap(k);
    }

    /**
     * Opens tab 6, moves the cursor down until systemMenuCursor equals entry (at most four taps),
     * then presses fire to choose it.
     */
    static void system(int entry) {
        bag(6);
        for (int i = 0; i < 4 && gi("systemMenuCursor") != entry; i++) emu.tap(-2);
        emu.tap(-5);
    }

    /**
     * Nested pages take one right soft key each, so the key is repeated, up to six times, until
     * the scene is no longer 10.
     */
    static void close() {
        for (int i = 0; i < 6 && gi("state") == 10; i++) emu.tap(-7);
    }

    @Test
    public void a_leftSoftKeyOpensTheBagAndRightSoftKeyReturnsWhereTheHeroStood() {
        // Walks right for six frames first, so the position that must come back is one reached in
        // play.
        emu.keyDown(-4);
        emu.frames(6);
        emu.keyUp(-4);
        emu.frames(3);
        int x = hero("posX"), y = hero("posY"), dir = hero("direction");
        emu.tap(-6);
        assertEquals(10, gi("state"));
        // While the panel shows, the hero's posX is 0. The check after closing shows the earlier
        // position and direction come back.
        assertEquals("the hero is posed in the panel", 0, hero("posX"));
        emu.tap(-7);
        assertEquals(38, gi("state"));
        assertArrayEquals(new int[] {x, y, dir}, new int[] {hero("posX"), hero("posY"), hero("direction")});
    }

    @Test
    public void b_statusTabShowsTheGold() {
        bag(0);
        BufferedImage before = emu.screen();
        // Changes the gold while the status tab shows. Passes if any pixel of one row between x 60
        // and 119 differs after three frames.
        Emulator.setField(emu.get("SceneManager", "player"), "money", 98765);
        emu.frames(3);
        BufferedImage after = emu.screen();
        boolean changed = false;
        for (int x = 60; x < 120; x++) changed |= before.getRGB(x, 52 + 174) != after.getRGB(x, 52 + 174);
        assertTrue("gold digits at (87,170) of the panel", changed);
        close();
    }

    @Test
    public void c_equipChecksTheLevelAndAddsTheStatsAndUnequipTakesThemBack() {
        give(6, 0, 7, 0, 24, 5);                            // wooden sword (level 1, attack +3), iron sword (level 3), pills
        int attack = hero("attack");
        // Sequence: fire to enter the tab, right to the bag row, then fire on the first cell and
        // its menu.
        bag(2, -5, -4, -5, -5, -5);                         // the bag row, first cell, equip
        assertEquals(6, ((int[]) emu.get("GameEngine", "equippedItems"))[0]);
        assertEquals(attack + 3, hero("attack"));
        emu.tap(-5);
        emu.tap(-5);                                        // iron sword: level 3 > 1
        assertEquals("等级不够~", emu.get("GameEngine", "popupText"));
        assertEquals(6, ((int[]) emu.get("GameEngine", "equippedItems"))[0]);
        close();
        // Equipping took the wooden sword out of slot 0, and the bag closed up: iron sword in slot
        // 0, pills in slot 1. That is why the fang's count shows up in slot 2.
        emu.script(new byte[] {'R'}, new String[] {"0", "0"});  // a wolf fang into the slot the bag closed up
        assertEquals(1, ((byte[]) emu.get("GameEngine", "bagCounts"))[2]);
        bag(2, -5, -5, -5);                                 // the equipment row, slot 0
        assertEquals(-1, ((int[]) emu.get("GameEngine", "equippedItems"))[0]);
        assertEquals(attack, hero("attack"));
        // The unequipped sword goes into slot 3, the next free slot after the fang.
        assertEquals(6, ((byte[]) emu.get("GameEngine", "bagItems"))[3]);
        close();
    }

    @Test
    public void d_dropUseAndHotKeyOnAFullBagKeepEveryOtherItem() {
        byte[] items = (byte[]) emu.get("GameEngine", "bagItems"), counts = (byte[]) emu.get("GameEngine", "bagCounts");
        // Every slot gets id 6. give then turns slot 0 into the pills, which leaves no empty slot
        // for the drop to use.
        Arrays.fill(items, (byte) 6);                       // 5 small pills (heal 4) and 39 swords: no slot left
        give(24, 5);
        // Dropping 2 of the 5 pills leaves 3 in slot 0.
        bag(2, -5, -4, -5, -5, -2, -5, -4, -4, -5);         // item popup, "drop", count 2
        assertEquals(3, counts[0]);
        assertEquals(24, items[0]);
        // The last slot still holds a sword, so the drop neither shifted nor cleared the other
        // slots.
        assertEquals("the last slot kept", 6, items[39]);
        Object hero = emu.get("SceneManager", "player");
        // With hp at hpCap, "use" takes no pill. Below, at hp 10 a pill heals 4 to 14 and the
        // count falls from 3 to 2.
        Emulator.setField(hero, "hp", hero("hpCap"));
        emu.tap(-5);
        emu.tap(-1);
        emu.tap(-5);                                        // "use" at full hp: nothing taken
        assertEquals(3, counts[0]);
        Emulator.setField(hero, "hp", 10);
        emu.tap(-5);
        emu.tap(-1);
        emu.tap(-5);
        assertEquals(14, hero("hp"));
        assertEquals(2, counts[0]);
        emu.tap(-5);
        emu.tap(-5);                                        // "hot key": the picker opens
        // Bit 128 of modeFlags is set while the hot key picker is open. Fire then puts the pills
        // (id 24) into hot key slot 0.
        assertEquals(128, gi("modeFlags") & 128);
        emu.tap(-5);
        assertEquals(24, ((int[]) emu.get("GameEngine", "hotkeySlots"))[0]);
        close();
    }

    @Test
    public void d_equipmentTabOpensAgainAfterTheLastItemIsDropped() {
        // Every slot becomes -1 (empty) before the two pills are given, so dropping both empties
        // the bag and itemCursor becomes -1.
        Arrays.fill((byte[]) emu.get("GameEngine", "bagItems"), (byte) -1);
        give(24, 2);
        bag(2, -5, -4, -5, -5, -2, -5, -4, -4, -5);         // drop both: the bag is empty
        assertEquals(-1, gi("itemCursor"));
        // Two right soft keys back out of the empty tab. Fire then opens it again, which gives
        // modeFlags 1.
        emu.tap(-7);
        emu.tap(-7);
        emu.tap(-5);
        assertEquals("the tab is open again", 1, gi("modeFlags"));
        close();
    }

    @Test
    public void e_questTabOpensTheMainAndTheSideQuests() {
        // The O and P commands add a main quest and a side quest. Two fires on tab 3 open the
        // first, which shows menuTab 8.
        emu.script(new byte[] {'O', 'P'}, new String[] {"回家", "main text"}, new String[] {"1", "1", "学习技能", "side text"});
        bag(3, -5, -5);
        assertEquals(8, gi("menuTab"));
        assertEquals("main text", emu.get("GameEngine", "questText"));
        // Goes back to the list, moves down to the side quest and opens it.
        emu.tap(-7);
        emu.tap(-2);
        emu.tap(-5);
        emu.tap(-5);
        assertEquals("side text", emu.get("GameEngine", "questText"));
        close();
    }

    @Test
    public void f_minimapShowsTheHeroAndTheEnemies() {
        // Scans the whole 240x320 screen for the two exact colours that the test takes as the
        // hero's and an enemy's markers.
        bag(4);
        BufferedImage screen = emu.screen();
        boolean hero = false, enemy = false;
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 320; y++) {
                hero |= (screen.getRGB(x, y) & 0xFFFFFF) == 4645633;
                enemy |= (screen.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
            }
        }
        assertTrue(hero && enemy);
        close();
    }

    @Test
    public void g_elvesGrantedByScriptQAreEquippedSwappedAndUnequipped() {
        // The first Q command grants an elf that becomes equipped as pet 6. The swap below shows
        // that the second Q added pet 7 to slot 0.
        emu.script(new byte[] {'Q', 'Q'}, new String[] {"1", "1", "0"}, new String[] {"1", "1", "1"});
        assertEquals(6, gi("equippedPet"));
        bag(5, -5, -2, -5);                                 // swap with the elf in slot 0
        assertEquals(7, gi("equippedPet"));
        assertEquals(6, ((int[]) emu.get("GameEngine", "petSlots"))[0]);
        emu.tap(-1);
        emu.tap(-5);                                        // unequip
        assertEquals(-1, gi("equippedPet"));
        // After unequipping, both elves sit in the first two slots and the other two slots stay
        // -1.
        assertArrayEquals(new int[] {6, 7, -1, -1}, (int[]) emu.get("GameEngine", "petSlots"));
        emu.tap(-2);
        emu.tap(-5);                                        // equip from slot 0
        assertEquals(6, gi("equippedPet"));
        close();
        // Taking back elf 0 while it is equipped also clears equippedPet.
        emu.script(new byte[] {'Q'}, new String[] {"1", "false", "0"});   // the script takes elf 0 back
        assertEquals(-1, gi("equippedPet"));
    }

    @Test
    public void h_systemTabHelpAndConfirmReturnToPlayAndYesGoesToTheMainMenu() {
        // Saved so the test can check that help and a declined confirm return the hero to where he
        // stood.
        int x = hero("posX");
        system(2);                                          // help
        // Help is scene 6 and the confirm question is scene 88. The right soft key leaves both for
        // play (38).
        assertEquals(6, gi("state"));
        emu.tap(-7);
        assertEquals(38, gi("state"));
        assertEquals(x, hero("posX"));
        system(3);                                          // return to the main menu: asks first
        assertEquals(88, gi("state"));
        emu.tap(-7);                                        // no
        assertEquals(38, gi("state"));
        assertEquals(x, hero("posX"));
        system(0);                                          // return to the game
        assertEquals(38, gi("state"));
        system(3);
        emu.tap(-6);                                        // yes
        // Yes leaves the game for the main menu (scene 2), which is why this test runs last.
        assertTrue(emu.waitUntil(() -> gi("state") == 2, 10000));
    }
}
