/*
 * Plays level 7 in a new game with the actors at indexes 3 to 5 switched off, so each step acts on
 * the hero without enemies moving in. Helpers read actor fields through reflection and convert
 * positions from the fixed point the game stores (pixels shifted left by 8). The at helper places
 * the hero directly. The steps run in name order and share one game: the quick-slot item set in f
 * is the icon j looks for, and g begins by waiting out f's effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in level 7 (scene 38) without enemies: moving, eating, items, skills, blocks, zones, HUD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Emulator emu;
    /**
     * Taken once from SceneManager.player after the new game; every step reads and moves this
     * object.
     */
    static Object hero;

    @BeforeClass
    public static void newGameWithTheEnemiesAway() {
        emu = Emulator.inNewGame();
        hero = emu.get("SceneManager", "player");
        for (int i = 3; i <= 5; i++) Emulator.setField(actor(i), "state", (byte) 0);   // wolf, monster, boss inactive
    }

    static Object actor(int i) { return ((Object[]) emu.get("SceneManager", "actors"))[i]; }

    /**
     * Any boxed numeric field, byte fields included, is widened to int.
     */
    static int get(Object o, String f) { return ((Number) Emulator.field(o, f)).intValue(); }

    /**
     * Positions carry 8 fraction bits, so shifting right by 8 gives pixels; at shifts the other
     * way. For example, 51200 is pixel 200.
     */
    static int px(Object o, String f) { return get(o, f) >> 8; }

    static int action() { return get(Emulator.field(hero, "bodySprite"), "action"); }

    static int energy() { return emu.getInt("Player", "energy"); }

    static void at(int x, int y, int dir) {
        Emulator.setField(hero, "posX", x << 8);
        Emulator.setField(hero, "posY", y << 8);
        Emulator.setField(hero, "direction", dir);
    }

    /**
     * After release, two more frames are run so that movement and animation have settled before
     * anything is read.
     */
    static void hold(int key, int frames) { emu.keyDown(key); emu.frames(frames); emu.keyUp(key); emu.frames(2); }


    @Test
    public void a_heldArrowWalksTheHeroWithTheWalkAnimation() {
        int y = px(hero, "posY");
        Set<Integer> steps = new HashSet<>();
        emu.keyDown(-2);
        // The walk step is collected every frame to show the animation advances while the key is
        // held.
        for (int i = 0; i < 8; i++) { emu.frames(1); steps.add(get(Emulator.field(hero, "bodySprite"), "step")); }
        assertEquals("walk down", 4, action());
        emu.keyUp(-2);
        emu.frames(3);
        // The hero must cover at least 15 pixels over 8 held frames plus 3 after release.
        assertTrue("moved " + (px(hero, "posY") - y), px(hero, "posY") - y >= 15);
        assertTrue("walk animation runs " + steps, steps.size() >= 2);
        assertEquals("idle again", 0, action());
    }

    @Test
    public void b_theCollisionLayerAndSolidActorsBlock() {
        at(40, 256, 2);
        hold(-3, 15);
        // With the hit box edge 6 pixels left of posX, the hero must stop with that edge at 16 to
        // 18, within three pixels of the wall.
        int left = px(hero, "posX") - 6;                 // hit box left edge; the wall is column 0 (x < 16)
        assertTrue("stopped at the wall: " + left, left >= 16 && left < 19);
        Object merchant = actor(2);
        // Starting 40 pixels below the merchant and walking up for 15 frames, the hero has to stop
        // 17 to 19 pixels below it rather than pass through.
        at(px(merchant, "posX"), px(merchant, "posY") + 40, 1);
        hold(-1, 15);
        int gap = px(hero, "posY") - px(merchant, "posY");
        assertTrue("stopped below the merchant: " + gap, gap > 16 && gap <= 19);
    }

    @Test
    public void c_fireAttacksForFiveEnergyAndEnergyRefillsFiveEvery600Ticks() {
        at(200, 256, 0);
        emu.set("Player", "energy", 50);
        emu.keyDown(-5);
        // Actions 40 to 43 are the attack, so fire is held until one of them shows.
        assertTrue(emu.waitUntil(() -> action() >= 40 && action() <= 43, 1000));
        emu.keyUp(-5);
        emu.frames(10);
        assertEquals(45, energy());
        // Moving the scene's frame counter ahead by 601 crosses one 600-tick refill point, which
        // adds 5 back: 45 becomes 50.
        emu.set("SceneManager", "frameCounter", emu.getInt("SceneManager", "frameCounter") + 601);
        emu.frames(5);
        assertEquals(50, energy());
    }

    @Test
    public void d_key0EatsTheObjectInFrontWithItsReward() {
        Object food = actor(6);
        // Starting 30 pixels above the food and walking down for 10 frames leaves the hero in
        // front of it, facing it.
        at(px(food, "posX"), px(food, "posY") - 30, 0);
        hold(-2, 10);
        Emulator.setField(hero, "hp", 10);
        emu.set("Player", "energy", 10);
        emu.tap('0');
        assertTrue("eaten", emu.waitUntil(() -> emu.getInt("Player", "hitCount") == 1, 2000));
        emu.frames(2);
        int hp = get(hero, "hp");
        // The reward is exactly one of two outcomes: energy 10 to 15 with hp unchanged, or hp 10
        // to 12 with energy unchanged.
        assertTrue("+5 energy or +2 hp: " + energy() + "/" + hp, energy() == 15 && hp == 10 || energy() == 10 && hp == 12);
    }

    @Test
    public void e_eatingAFatMakingObjectGivesTheFatFormFor100Frames() {
        // Setting the food sprite's action to 8 makes the next bite at the same spot the
        // fat-making kind.
        Emulator.setField(Emulator.field(actor(6), "bodySprite"), "action", 8);
        emu.tap('0');
        assertTrue("fat", emu.waitUntil(() -> emu.getInt("Actor", "actionOffset") == 8, 2000));
        int from = emu.getInt("SceneManager", "frameCounter");
        assertEquals(1, emu.variable("pangzi"));
        assertTrue("fat form ends", emu.waitUntil(() -> emu.getInt("Actor", "actionOffset") == 0 && emu.variable("pangzi") == 0, 15000));
        // The form must last at least 95 of the scene's frames, counted from when it was first
        // seen.
        assertTrue(emu.getInt("SceneManager", "frameCounter") - from >= 95);
    }

    @Test
    public void f_poundUsesTheItemOnTheQuickSlot() {
        ((byte[]) emu.get("GameEngine", "bagItems"))[0] = 24;
        ((byte[]) emu.get("GameEngine", "bagCounts"))[0] = 2;
        ((int[]) emu.get("GameEngine", "hotkeySlots"))[0] = 24;
        // Item 24 is placed in bag slot 0 with count 2 and on hot key 0, the selected quick slot.
        // Pressing '#' uses it, leaving 1 and recording 24 as usedItem.
        emu.set("GameEngine", "quickSlotIndex", 0);
        emu.tap('#');
        assertEquals(1, ((byte[]) emu.get("GameEngine", "bagCounts"))[0]);
        assertEquals(24, emu.getInt("GameEngine", "usedItem"));
    }

    @Test
    public void g_keys1And3CastLearnedSkillsWithSeventyEnergy() {
        emu.frames(35);                                   // the quick-slot effect has ended
        emu.set("Player", "energy", 100);
        emu.tap('1');
        // Before the ability flags are set, '1' casts nothing and energy stays at 100.
        assertEquals("not learned", 100, energy());
        emu.set("Actor", "firstAbility", true);           // as script Q 3,1,1 and 3,2,1 do
        emu.set("Actor", "secondAbility", true);
        emu.keyDown('1');
        assertTrue(emu.waitUntil(() -> action() >= 120 && action() <= 123, 1000));
        emu.keyUp('1');
        // The skill on '1' shows actions 120 to 123 and costs 70, taking energy from 100 to 30.
        assertEquals(30, energy());
        assertTrue(emu.waitUntil(() -> action() < 8, 2000));
        emu.tap('1');
        emu.tap('3');
        // At 30 energy neither key casts, since each skill needs 70.
        assertEquals("below 70", 30, energy());
        emu.set("Player", "energy", 75);
        emu.keyDown('3');
        assertTrue(emu.waitUntil(() -> action() >= 52 && action() <= 55, 1000));
        emu.keyUp('3');
        // The skill on '3' shows actions 52 to 55 and takes energy from 75 to 5.
        assertEquals(5, energy());
    }

    @Test
    public void h_pushingTheBlockMovesIt() {
        Object block = actor(7);
        int y = px(block, "posY");
        at(px(block, "posX"), y - 30, 0);
        // Walking down into the block for 20 frames must push it at least 5 pixels.
        hold(-2, 20);
        assertTrue("pushed " + (px(block, "posY") - y), px(block, "posY") - y >= 5);
    }

    @Test
    public void i_walkingIntoTheTriggerZoneRunsItsScriptOnce() {
        at(200, 90, 1);
        emu.keyDown(-1);
        // Holding up from (200,90) walks the hero into the zone until its script opens a dialog.
        assertTrue("zone script", emu.waitUntil(() -> (Boolean) emu.get("SceneManager", "dialogActive"), 3000));
        emu.keyUp(-1);
        // Fire pages through the dialog, with at most ten taps.
        for (int i = 0; i < 10 && (Boolean) emu.get("SceneManager", "dialogActive"); i++) emu.tap(-5);
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "commandState") == 5, 2000));
        emu.frames(10);
        // A commandState of 5 means the list has finished; ten more frames inside the zone must
        // not start it again.
        assertFalse("still in the zone: not again", (Boolean) emu.get("SceneManager", "dialogActive"));
        assertEquals(5, emu.getInt("GameEngine", "commandState"));
    }

    @Test
    public void j_theHudShowsHeartsEnergyAndTheQuickSlot() {
        Emulator.setField(hero, "hp", 13);
        emu.set("Player", "energy", 50);
        emu.frames(3);
        BufferedImage s = emu.screen();
        int[] hearts = new int[10];
        // Hearts sit 10 pixels apart from x 43 on row 8. With hp 13 the HUD shows six full hearts,
        // a half heart and three empty ones, so each heart stands for 2 hp.
        for (int k = 0; k < 10; k++) hearts[k] = s.getRGB(43 + 10 * k, 8) & 0xFFFFFF;
        for (int k = 0; k < 6; k++) assertEquals("full heart " + k, 0xE6283C, hearts[k]);
        assertEquals("half heart", 0xF096A0, hearts[6]);
        for (int k = 7; k < 10; k++) assertEquals("empty heart " + k, 0x464646, hearts[k]);
        // The energy bar starts at x 38. At 50 of 100, the point 25 pixels in is filled and the
        // point 35 pixels in is empty.
        assertEquals("energy 50 of 100: fill", 0x4678FA, s.getRGB(38 + 25, 20) & 0xFFFFFF);
        assertEquals("energy 50 of 100: empty part", 0x1E1E3C, s.getRGB(38 + 35, 20) & 0xFFFFFF);
        boolean icon = false;
        // The icon of item 24 is found as any pixel of this colour in the bottom 50 rows.
        for (int y = 270; y < 320; y++) for (int x = 0; x < 240; x++) icon |= (s.getRGB(x, y) & 0xFFFFFF) == 0xE64646;
        assertTrue("quick slot shows item 24", icon);
    }
}
