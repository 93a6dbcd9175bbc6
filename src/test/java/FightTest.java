/*
 * Tests fighting in one shared new game, run in name order, so the wolf's lost hp and the defeated
 * enemies carry over from test to test. Actors are picked by fixed indexes into
 * SceneManager.actors. Positions are stored shifted left by 8 bits: place writes pixels shifted up
 * and px reads them shifted down. defeat swings at an enemy until it is dead, and message looks
 * for the reward text in SceneManager.messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting in level 7: hits, enemy AI, rewards, a flagged enemy and the boss (type 21), whose defeat ends in the victory banner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Emulator emu;
    static Object hero;
    /**
     * Indexes into SceneManager.actors for the wolf, the flagged monster and the boss.
     */
    static final int WOLF = 3, MONSTER = 4, BOSS = 5;

    @BeforeClass
    public static void newGame() {
        emu = Emulator.inNewGame();
        hero = emu.get("SceneManager", "player");
    }

    static Object actor(int i) { return ((Object[]) emu.get("SceneManager", "actors"))[i]; }

    static int get(Object o, String f) { return ((Number) Emulator.field(o, f)).intValue(); }

    /**
     * Turns a stored position into pixels. For example, 51200 >> 8 is 200.
     */
    static int px(Object o, String f) { return get(o, f) >> 8; }

    static void place(Object a, int x, int y) {
        Emulator.setField(a, "posX", x << 8);
        Emulator.setField(a, "posY", y << 8);
    }

    /**
     * Bit value 8 of an actor's state marks it active. defeat waits for this bit to clear after
     * the dead flag is set.
     */
    static boolean active(Object a) { return (get(a, "state") & 8) != 0; }

    /** The hero stands at (200,256) facing down; the enemy is put just below him before each swing. */
    static void defeat(Object enemy) {
        place(hero, 200, 256);
        Emulator.setField(hero, "direction", 0);
        // Swings at most 40 times. Each swing first refills hp to 20 and energy to 100, so the
        // hero neither falls nor runs out. The enemy is put back 20 px below because each hit
        // knocks it away.
        for (int i = 0; i < 40 && !(Boolean) Emulator.field(enemy, "dead"); i++) {
            Emulator.setField(hero, "hp", 20);
            emu.set("Player", "energy", 100);
            place(enemy, 200, 276);
            emu.tap(-5);
            emu.frames(4);
        }
        assertTrue("falls", emu.waitUntil(() -> !active(enemy), 5000));
    }

    static boolean message(String text) { return Arrays.asList((String[]) emu.get("SceneManager", "messages")).contains("\u83b7\u5f97\uff1a" + text); }

    @Test
    public void a_fireHitsAnEnemyWhichLosesHpAndIsKnockedBack() {
        Object wolf = actor(WOLF);
        place(hero, 200, 256);
        Emulator.setField(hero, "direction", 0);
        place(wolf, 200, 276);
        emu.tap(-5);
        // The wolf starts with 24 hp. The wait ends at the first drop, and the next line checks
        // its size.
        assertTrue(emu.waitUntil(() -> get(wolf, "hp") < 24, 2000));
        assertEquals("attack 10 - defense 2", 16, get(wolf, "hp"));
        emu.frames(12);
        // Twelve frames after the hit, the wolf must be at least 30 px lower than where it stood.
        assertTrue("knocked back to " + px(wolf, "posY"), px(wolf, "posY") >= 276 + 30);
    }

    @Test
    public void b_enemyAiHurtsTheHeroWithKnockBackBlinkingAndFallingHearts() {
        // Moves the wolf away so that only the monster can reach the hero.
        place(actor(WOLF), 88, 288);
        place(hero, 200, 256);
        Emulator.setField(hero, "direction", 0);
        Emulator.setField(hero, "hp", 20);
        place(actor(MONSTER), 200, 274);
        assertTrue("hit", emu.waitUntil(() -> get(hero, "invulnTimer") > 0, 5000));   // set after hp and the hurt pose
        // Moves the monster far off right after the first hit, so no second hit lowers hp below
        // 19.
        place(actor(MONSTER), 200, 416);
        assertEquals("attack 3 - defense 2", 19, get(hero, "hp"));
        int hurt = get(Emulator.field(hero, "bodySprite"), "action");
        // Actions 24 to 27 are taken as the hurt pose.
        assertTrue("hurt animation " + hurt, hurt >= 24 && hurt <= 27);
        assertTrue("blinking", get(hero, "invulnTimer") > 0);
        assertTrue("knocked back", emu.waitUntil(() -> px(hero, "posY") < 256, 2000));
        emu.frames(2);
        assertEquals("last heart is half", 0xF096A0, emu.screen().getRGB(43 + 90, 8) & 0xFFFFFF);
    }

    @Test
    public void c_aDefeatedEnemyGivesItsGoldWithAMessage() {
        int gold = get(hero, "money");
        defeat(actor(WOLF));
        // The wolf is worth 30 gold.
        assertEquals(gold + 30, get(hero, "money"));
        assertTrue("gold message", message("\u91d1\u5e0130"));
        emu.frames(1);
        BufferedImage s = emu.screen();
        boolean green = false;
        // Passes if any pure green pixel appears in the strip where messages are drawn.
        for (int y = 50; y < 64; y++) for (int x = 2; x < 120; x++) green |= (s.getRGB(x, y) & 0xFFFFFF) == 0x00FF00;
        assertTrue("message drawn", green);
    }

    @Test
    public void d_theFlaggedEnemyRunsItsScriptWhenItFalls() {
        defeat(actor(MONSTER));
        // The monster's defeat runs a script that sets the variable gs to 1.
        assertTrue("script 1 sets gs to 1", emu.waitUntil(() -> emu.variable("gs") == 1, 3000));
        // Taps fire at most ten times, until the letterbox shows. Play (38) with commandState 5
        // then marks the command list as ended.
        for (int i = 0; i < 10 && !(Boolean) emu.get("GameEngine", "letterboxShown"); i++) emu.tap(-5);
        assertTrue("the list never ended in play", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38 && emu.getInt("GameEngine", "commandState") == 5, 10000));
    }

    @Test
    public void e_theBossChangesFormChargesTakesOneHitASwingAndDropsTheDragonWing() {
        Object boss = actor(BOSS);
        place(boss, 312, 416);
        place(hero, 232, 416);
        Emulator.setField(hero, "hp", 20);
        // The boss is 80 px from the hero (312 minus 232), which is inside the 96 px that the form
        // change needs.
        assertTrue("form change within 96 px", emu.waitUntil(() -> emu.getInt("Actor", "formOffset") == 8, 3000));
        assertTrue("charge", emu.waitUntil(() -> {
            int a = get(Emulator.field(boss, "bodySprite"), "action");
            return a >= 16 && a <= 19;
        }, 3000));
        int hp = get(boss, "hp");
        emu.set("Player", "energy", 100);
        place(hero, 200, 256);
        Emulator.setField(hero, "direction", 0);
        // The boss is not knocked back, so it is held just below the hero on each poll. Clearing
        // vulnerable keeps its contact from cutting the swing short.
        Runnable hold = () -> {                             // the boss is not knocked back: held in the swing
            place(boss, 200, 276);
            Emulator.setField(hero, "vulnerable", false);
        };
        emu.keyDown(-5);
        // Holds fire until the hero's action reaches 40 or more, the swing.
        boolean swings = emu.waitUntil(() -> { hold.run(); return get(Emulator.field(hero, "bodySprite"), "action") >= 40; }, 2000);
        emu.keyUp(-5);
        assertTrue("no swing", swings);
        // Keeps the boss in place for nine more frames, so the check below sees the whole swing
        // landing only once, 6 hp.
        for (int i = 0; i < 9; i++) {
            hold.run();
            emu.frames(1);
        }
        assertEquals("one swing, one hit", hp - 6, get(boss, "hp"));
        int gold = get(hero, "money");
        defeat(boss);
        assertEquals(gold + 100, get(hero, "money"));
        // The rare drop raises hpCap to 22.
        assertEquals("rare drop: one more heart", 22, get(hero, "hpCap"));
        assertTrue("dragon wing in the bag", indexOf((byte[]) emu.get("GameEngine", "bagItems"), 20) >= 0);
        assertTrue("heart message", message("\u751f\u547d\u4e4b\u5fc32"));
        // Taps fire at most ten times to run the boss's list until the victory banner (48) shows.
        for (int i = 0; i < 10 && emu.getInt("GameEngine", "state") != 48; i++) emu.tap(-5);
        assertEquals("its list shows the victory banner", 48, emu.getInt("GameEngine", "state"));
        assertTrue("then the main menu", emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 10000));
    }

    /**
     * Gives the first index that holds v, or -1 when none does.
     */
    static int indexOf(byte[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }
}
