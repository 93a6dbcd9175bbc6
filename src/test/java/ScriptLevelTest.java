/*
 * Plays the level 7 story in one test from a new game, moving the hero with held keys and
 * finishing each dialog with readOn. Only the monster fight is forced, by setting the monster's hp
 * and placing it on each try. The story variable gs is checked after each part, going 0, 1, 2. The
 * hero's stats are then compared across the zone into level 8, where a new hero object is built,
 * and the run ends when the ending returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Level 7's story played with the keys from a new game: elder, monster, elder's reward, story screen,
 *  stage result, the zone's road into level 8 (script N, the hero's stats kept), and level 8's ending. */
public class ScriptLevelTest {
    /**
     * These are the fields compared across the level change; the position is not among them.
     */
    static final String[] STATS = {"paramK", "paramJ", "hp", "hpCap", "attack", "defense", "money"};
    static Emulator emu;

    /**
     * Each field is boxed into a list so that two snapshots can be compared with equals.
     */
    static List<Integer> stats(Object hero) {
        Integer[] v = new Integer[STATS.length];
        for (int i = 0; i < v.length; i++) v[i] = (Integer) Emulator.field(hero, STATS[i]);
        return Arrays.asList(v);
    }

    static int state() { return emu.getInt("GameEngine", "state"); }

    static Object hero() { return emu.get("SceneManager", "player"); }

    static int heroX() { return (Integer) Emulator.field(hero(), "posX") >> 8; }

    static int heroY() { return (Integer) Emulator.field(hero(), "posY") >> 8; }

    /** Taps fire until the running list has ended back in play. */
    static void readOn() {
        // State 38 with commandState 5 means play has resumed with the command list finished; fire
        // is tapped at most 20 times to get there.
        for (int i = 0; i < 20 && !(state() == 38 && emu.getInt("GameEngine", "commandState") == 5); i++) emu.tap(-5);
        assertEquals(38, state());
    }

    static void talkToElder() {
        // The hero walks up until an NPC prompt shows; then fire opens its menu and fire again
        // chooses talk.
        emu.walk(-1, () -> emu.promptingNpc() != null);
        emu.tap(-5);
        emu.tap(-5);
    }

    @Test
    public void theStoryLeadsThroughLevel7IntoLevel8AndItsEnding() throws Exception {
        emu = Emulator.inNewGame();
        // The test waits for the start list to finish and the fade to end before moving the hero.
        assertTrue(emu.waitUntil(() -> emu.getInt("GameEngine", "commandState") == 5 && !(Boolean) emu.get("GameEngine", "fadeActive"), 15000));
        emu.walk(-3, () -> heroX() <= 140);
        talkToElder();
        readOn();
        assertEquals("the quest only", 0, emu.variable("gs"));

        // the flagged monster, weakened, falls to one blow while the hero walks down at it
        Object monster = ((Object[]) emu.get("SceneManager", "actors"))[4];
        Emulator.setField(monster, "hp", 1);
        // A tap on down turns the hero to face downward before the key is held.
        emu.tap(-2);
        emu.keyDown(-2);
        for (int i = 0; i < 10 && !(Boolean) Emulator.field(monster, "dead"); i++) {
            Emulator.setField(monster, "posX", heroX() << 8);
            // Each try puts the monster 20 pixels below the hero until its dead flag is set. The
            // shift binds after the addition, so the value is (heroY + 20) << 8.
            Emulator.setField(monster, "posY", heroY() + 20 << 8);
            emu.tap(-5);
        }
        assertTrue("the monster's list never ran", emu.waitUntil(() -> (Boolean) emu.get("SceneManager", "dialogActive"), 3000));
        emu.keyUp(-2);
        assertEquals(1, emu.variable("gs"));
        int x = heroX(), y = heroY();
        emu.frames(10);
        assertEquals("the hero stands while the narration shows", Arrays.asList(x, y), Arrays.asList(heroX(), heroY()));
        // Fire is tapped through the narration until the caption shows, at most ten times.
        for (int i = 0; i < 10 && !(Boolean) emu.get("GameEngine", "captionShown"); i++) emu.tap(-5);
        assertTrue("no caption", (Boolean) emu.get("GameEngine", "captionShown"));
        assertTrue(emu.waitUntil(() -> state() == 38 && emu.getInt("GameEngine", "commandState") == 5, 10000));

        // the elder's reward: skills, then the story screen and the stage result
        talkToElder();
        // State 49 is the story screen. The -7 key leaves it for the stage result, state 44, which
        // waits for fire.
        for (int i = 0; i < 10 && state() != 49; i++) emu.tap(-5);
        assertEquals("story screen", 49, state());
        assertEquals(2, emu.variable("gs"));
        emu.tap(-7);
        assertTrue(emu.waitUntil(() -> state() == 44, 2000));
        emu.frames(5);
        assertEquals("the result waits for OK", 44, state());
        emu.tap(-5);
        assertTrue(emu.waitUntil(() -> state() == 38, 2000));
        int energy = emu.getInt("Player", "energy");
        emu.tap('1');
        // The rewarded skills cost 70 each: '1' takes 70 from the current energy, and '3' takes
        // energy from 100 to 30.
        assertTrue("skill 1", emu.waitUntil(() -> emu.getInt("Player", "energy") == energy - 70, 2000));
        emu.set("Player", "energy", 100);
        emu.tap('3');
        assertTrue("skill 2", emu.waitUntil(() -> emu.getInt("Player", "energy") == 30, 2000));

        // the zone at the north edge now leads into level 8 with the hero's stats
        emu.walk(-4, () -> heroX() >= 196);
        Object hero = hero();
        List<Integer> before = stats(hero);
        // From x 196 or beyond, holding up walks into the north zone. Its list shows state 40,
        // then 42, then play in level 8.
        emu.keyDown(-1);
        assertTrue("the zone's list never ran", emu.waitUntil(() -> state() == 40, 10000));
        emu.keyUp(-1);
        assertTrue(emu.waitUntil(() -> state() == 42, 10000));
        assertTrue("level 8 never started", emu.waitUntil(() -> state() == 38, 10000));
        assertEquals(8, emu.getInt("SceneManager", "currentLevel"));
        assertEquals("level8start.s ran", "山林", emu.get("GameEngine", "areaName"));
        assertTrue("level 8 fades in", emu.waitUntil(() -> !(Boolean) emu.get("GameEngine", "fadeActive"), 3000));
        // Level 8 has a single actor, and the hero is a new object carrying the same stats.
        assertEquals(1, ((Object[]) emu.get("SceneManager", "actors")).length);
        assertNotSame(hero, hero());
        assertEquals(before, stats(hero()));

        emu.keyDown(-1);
        assertTrue("the ending zone never fired", emu.waitUntil(() -> state() == 99, 10000));
        emu.keyUp(-1);
        // Thirty frames after the ending starts, the image colour and the rising text are sampled.
        emu.frames(30);
        java.awt.image.BufferedImage screen = emu.screen();
        assertEquals("the ending image", 0x28325A, screen.getRGB(120, 100) & 0xFFFFFF);
        boolean text = false;
        // The 0xE0E0E0 mask keeps the top three bits of each channel, so a match means red and
        // green high and blue low, searched in the bottom 100 rows.
        for (int row = 220; row < 320; row++) for (int col = 0; col < 240; col++) text |= (screen.getRGB(col, row) & 0xE0E0E0) == 0xE0E000;
        assertTrue("no credits text rising", text);
        assertTrue("the ending never returned to the menu", emu.waitUntil(() -> state() == 2, 30000));
    }
}
