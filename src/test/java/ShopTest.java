/*
 * Walks the hero of one new game to the merchant, opens the shop (state 33) through the NPC's
 * menu, then drives it with key taps in name order: buying with the count popup, refusals for
 * short gold and a full bag, selling from the bag tab, then the smith and equipping the bought
 * weapon. The tests hold the bag arrays and overwrite them directly to set up cases, and each test
 * starts on the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchant's shop (kind 0: items 24, 25, 26 at 10, 40, 100 gold), opened from its menu; the smith's (kind 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static Emulator emu;
    static Object hero;
    /**
     * Fetched once in openShop; the tests rely on writes through these arrays reaching the game's
     * bag.
     */
    static byte[] items, counts;

    @BeforeClass
    public static void openShop() {
        emu = Emulator.inNewGame();
        hero = emu.get("SceneManager", "player");
        // Walks right until the hero's pixel x (posX >> 8) reaches 262.
        emu.walk(-4, () -> (Integer) Emulator.field(hero, "posX") >> 8 >= 262);   // to the merchant
        emu.walk(-1, () -> emu.promptingNpc() != null);
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(33, state());
        items = (byte[]) emu.get("GameEngine", "bagItems");
        counts = (byte[]) emu.get("GameEngine", "bagCounts");
    }

    static int state() { return emu.getInt("GameEngine", "state"); }

    static int gold() { return (Integer) Emulator.field(hero, "money"); }

    static int ge(String field) { return emu.getInt("GameEngine", field); }

    @Test
    public void a_tabsAndBuyingWithTheCountPopup() {
        emu.tap(-4);
        assertEquals(1, ge("rowCursor"));                  // tab bar: bag
        emu.tap(-3);
        assertEquals(0, ge("rowCursor"));                  // shop
        emu.tap(-5);
        emu.tap(-5);                                        // item 24: the count popup
        // modeFlags 5 is the buy count popup.
        assertEquals(5, ge("modeFlags"));
        emu.tap(-4);
        emu.tap(-4);
        emu.tap(-4);
        emu.tap(-3);
        emu.tap(-4);
        assertEquals(3, ge("itemAmount"));
        emu.tap(-5);
        // Three pills at 10 gold each cost 30, so 100 leaves 70.
        assertEquals(100 - 3 * 10, gold());
        assertEquals(24, items[0]);
        assertEquals(3, counts[0]);
    }

    @Test
    public void b_refusesWhenGoldIsShortOrTheBagIsFull() {
        // 9 gold is below item 24's price of 10, so the first confirm is already refused and the
        // mode returns to 1.
        Emulator.setField(hero, "money", 9);
        emu.tap(-5);
        assertEquals("金钱不足~~\n", emu.get("GameEngine", "popupText"));
        assertEquals(1, ge("modeFlags"));
        // 15 gold pays for one pill at 10 but not three at 30, so the confirm is refused and gold
        // and count stay unchanged.
        Emulator.setField(hero, "money", 15);              // one pill, not three
        emu.tap(-5);
        for (int i = 0; i < 3; i++) emu.tap(-4);
        emu.tap(-5);
        assertEquals("金钱不足~~\n", emu.get("GameEngine", "popupText"));
        assertEquals(15, gold());
        assertEquals(3, counts[0]);
        assertEquals(1, ge("modeFlags"));
        Emulator.setField(hero, "money", 1000);
        // Every slot holds item 6 with count 0, leaving no free slot; afterwards the bag is reset
        // to empty (-1) with slot 0 holding the three pills again for the next test.
        Arrays.fill(items, (byte) 6);                       // 40 swords: no slot left
        Arrays.fill(counts, (byte) 0);
        emu.tap(-5);
        emu.tap(-4);
        emu.tap(-5);
        assertEquals("背包已满！！", emu.get("GameEngine", "popupText"));
        assertEquals(1000, gold());
        Arrays.fill(items, (byte) -1);
        items[0] = 24;
        counts[0] = 3;
    }

    @Test
    public void c_sellsFromTheBagTabAtHalfPrice() {
        Emulator.setField(hero, "money", 70);
        emu.tap(-7);
        emu.tap(-4);
        emu.tap(-5);                                        // bag tab, first cell
        emu.tap(-5);
        assertEquals(10, ge("modeFlags"));                  // sell count popup
        emu.tap(-4);
        emu.tap(-4);
        emu.tap(-5);
        // Selling pays half of 10, so two pills give 10 gold: 70 becomes 80 and one pill is left.
        assertEquals(70 + 2 * 10 / 2, gold());
        assertEquals(1, counts[0]);
        emu.tap(-7);
        emu.tap(-7);
        assertEquals(38, state());
    }

    @Test
    public void d_theSmithSellsAWeaponTheHeroCanWear() {
        // Gold is 80 from the previous test.
        emu.walk(-4, () -> (Integer) Emulator.field(hero, "posX") >> 8 >= 326);
        emu.walk(-1, () -> { Object npc = emu.promptingNpc();
            return npc != null && (Integer) Emulator.field(npc, "id") == 4; });
        emu.tap(-5);
        emu.tap(-2);
        emu.tap(-5);
        assertEquals(33, state());
        assertEquals("weapons", 2, ge("shopType"));
        emu.tap(-5);
        emu.tap(-5);                                        // the wooden sword (6), 50 gold, level 1
        // 80 - 50 leaves 30; the sword takes slot 1 because slot 0 still holds the pill.
        assertEquals(80 - 50, gold());
        assertEquals(6, items[1]);
        emu.tap(-7);
        emu.tap(-7);
        emu.tap(-6);                                        // the bag: tab 2, bag row, second cell, equip
        // Bounded loops, so a missing tab or row fails the assertion instead of looping forever.
        for (int i = 0; i < 6 && ge("menuTab") != 2; i++) emu.tap(-4);
        emu.tap(-5);
        for (int i = 0; i < 2 && ge("rowCursor") != 1; i++) emu.tap(-4);
        for (int k : new int[] {-5, -4, -5, -5}) emu.tap(k);
        // Slot 0 of equippedItems must now hold the sword's id 6.
        assertEquals(6, ((int[]) emu.get("GameEngine", "equippedItems"))[0]);
    }
}
