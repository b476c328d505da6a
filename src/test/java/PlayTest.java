import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starting a game and what the player does in play: moving, shooting, items, helpers, pause. */
public class PlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    private static void playing() {
        if (Phone.state() != 100) {
            Phone.startGame(2);
        }
        Phone.set("Hud", "shield", 30000);
    }

    /**
     * Each sprite takes 8 shorts. The first active one with a positive offset 7 and a code below
     * 15 is returned, or -1 when there is none.
     */
    private static int liveEnemy() {
        short[] data = (short[]) Phone.enemies("spriteData");
        boolean[] active = (boolean[]) Phone.enemies("active");
        for (int i = 0; i < active.length; i++) {
            if (active[i] && data[i * 8 + 7] > 0 && data[i * 8] < 15) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spawns the item at the ship's start position shifted by 4 and 20, with a 16x16 size, and
     * gives the game 200 ms to act on it.
     */
    private static void pickUp(int item) {
        Phone.call(Phone.get("GameCanvas", "items"), "spawn", item, Phone.getInt("Player", "startX") + 4,
            Phone.getInt("Player", "startY") + 20, 16, 16, 0, 0, 0);
        Phone.sleep(200);
    }

    @Test
    public void aNewGameGoesThroughDifficultyAndTheStageIntroIntoPlay() {
        // This test needs the strip, so a game left running by another test is quit first.
        if (Phone.state() != 20) {
            Phone.leavePlay();
        }
        short[][][] texts = (short[][][]) Phone.get("Renderer", "texts");
        Phone.openMenuItem(0);
        Phone.waitState(24, 2000);
        Phone.choose(1);
        assertSame(texts[14], Phone.get("GameCanvas", "menuItems"));
        Phone.choose(3);
        Phone.waitState(30, 5000);
        assertSame(texts[24], Phone.get(Phone.game, "listItems"));
        Phone.tap(Phone.FIRE);
        Phone.waitState(100, 3000);
        assertEquals(0, Phone.getInt("GameCanvas", "stage"));
        assertEquals(2, Phone.getInt("GameCanvas", "selectedSlot"));
        assertEquals(3, Phone.getInt("Hud", "lives"));
        assertEquals(2 << 4, Phone.save()[124]);
    }

    @Test
    public void heldKeysMoveTheShipWithinItsBounds() {
        playing();
        Object ship = Phone.get("GameCanvas", "ship");
        int[][] moves = {{Phone.RIGHT, 0, Phone.getInt(ship, "maxX")}, {Phone.UP, 1, 1},
            {Phone.DOWN, 1, Phone.getInt(ship, "maxY")}, {Phone.LEFT, 0, 1}};
        // From (60, 80) each key is held 1.5 s and must reach its bound: maxX, then top 1, maxY
        // and left 1. Each move starts where the last one stopped.
        Phone.set("Player", "startX", 60);
        Phone.set("Player", "startY", 80);
        for (int[] move : moves) {
            String axis = move[1] == 0 ? "startX" : "startY";
            Phone.press(move[0]);
            Phone.sleep(1500);
            assertEquals(move[2], Phone.getInt("Player", axis));
            Phone.release(move[0]);
        }
    }

    @Test
    public void theWeaponFiresAndEnemiesOfTheStageCanBeShotForScore() {
        playing();
        Object shots = Phone.get("GameCanvas", "enemies");
        Phone.waitFor("a shot of the current weapon", () -> {
            short[] data = (short[]) Phone.get(shots, "spriteData");
            boolean[] active = (boolean[]) Phone.get(shots, "active");
            for (int i = 0; i < active.length; i++) {
                // A shot of the current weapon carries the phase as its code at offset 0 and a
                // positive value at offset 6.
                if (active[i] && data[i * 8 + 6] > 0 && data[i * 8] == Phone.getInt("GameCanvas", "phase")) {
                    return true;
                }
            }
            return false;
        }, 2000);
        int before = Phone.getInt("GameCanvas", "savedProgress");
        Phone.waitFor("a hit", () -> {
            int enemy = liveEnemy();
            if (enemy >= 0) {
                short[] data = (short[]) Phone.enemies("spriteData");
                assertTrue("an enemy of l1 (codes 1, 2, 7)",
                    java.util.Arrays.asList(3, 4, 9).contains((int) data[enemy * 8]));
                // Each poll sets the ship's Y to the enemy's offset 2 plus half its offset 4, less
                // 34, never below 1. The wait ends once the score has risen by 20.
                Phone.set("Player", "startY", Math.max(1, data[enemy * 8 + 2] + data[enemy * 8 + 4] / 2 - 34));
            }
            return Phone.getInt("GameCanvas", "savedProgress") >= before + 20;
        }, 20000);

        // Weapon 1 is forced through selection and phase. Its shots must carry shotPower[1][2] in
        // the high byte of offset 7, the power for selection value 2.
        Phone.set("GameCanvas", "selection", new int[] {0, 2, -1});
        Phone.set("GameCanvas", "phase", 1);
        int power = ((byte[][]) Phone.get("Renderer", "shotPower"))[1][2];
        Phone.waitFor("a shot of weapon 1 at its own level's power", () -> {
            short[] data = (short[]) Phone.get(shots, "spriteData");
            boolean[] active = (boolean[]) Phone.get(shots, "active");
            for (int i = 0; i < active.length; i++) {
                if (active[i] && data[i * 8] == 1 && data[i * 8 + 7] >> 8 == power) {
                    return true;
                }
            }
            return false;
        }, 2000);
    }

    @Test
    public void itemsChangeTheHudAndWeaponsSwitchAmongThosePickedUp() {
        playing();
        // Item 3 adds a life, 2 to 3. At three lives a second one refills health from 50 to 100
        // instead.
        Phone.set("Hud", "lives", 2);
        pickUp(3);
        assertEquals(3, Phone.getInt("Hud", "lives"));
        Phone.set("Hud", "health", 50);
        pickUp(3);
        assertEquals("at three lives time is refilled", 100, Phone.getInt("Hud", "health"));
        int score = Phone.getInt("GameCanvas", "savedProgress");
        // Item 2 adds at least 100 points and item 1 gives a shield above 1500. Item 0 adds a bomb
        // and resets slot 0's entry 6 from -40 to 100. Item 4 switches bonus mode on.
        pickUp(2);
        assertTrue(Phone.getInt("GameCanvas", "savedProgress") >= score + 100);
        Phone.set("Hud", "shield", 0);
        pickUp(1);
        assertTrue("a shield", Phone.getInt("Hud", "shield") > 1500);
        int[][] slots = (int[][]) Phone.get("Player", "slots");
        slots[0][6] = -40;
        Phone.set("Hud", "bombs", 1);
        pickUp(0);
        assertEquals(2, Phone.getInt("Hud", "bombs"));
        assertEquals(100, slots[0][6]);
        Phone.set("GameCanvas", "isNormalMode", false);
        pickUp(4);
        assertEquals(1, Phone.getInt("GameCanvas", "isNormalMode"));
        assertEquals(1, Phone.getInt("Hud", "bonusActive"));

        // With only weapon 0 held, NEXT leaves phase at 0. Item 6 brings weapon 1 and switches to
        // it. From 1, NEXT wraps to 0 past weapon 2, whose selection entry is -1.
        Phone.set("GameCanvas", "selection", new int[] {0, -1, -1});
        Phone.set("GameCanvas", "phase", 0);
        Phone.tap(Phone.NEXT);
        assertEquals("no other weapon yet", 0, Phone.getInt("GameCanvas", "phase"));
        pickUp(6);
        assertEquals("the stronger weapon is taken", 1, Phone.getInt("GameCanvas", "phase"));
        assertEquals(1, Phone.getInt("Hud", "weapon"));
        Phone.tap(Phone.PREV);
        assertEquals(0, Phone.getInt("GameCanvas", "phase"));
        Phone.tap(Phone.NEXT);
        assertEquals(1, Phone.getInt("GameCanvas", "phase"));
        Phone.tap(Phone.NEXT);
        assertEquals("weapon 2 is skipped", 0, Phone.getInt("GameCanvas", "phase"));
    }

    @Test
    public void key1RecallsTheHelpersThenLaunchesThem() {
        playing();
        Object ship = Phone.get("GameCanvas", "ship");
        int[][] slots = (int[][]) Phone.get("Player", "slots");
        Phone.set("Hud", "bombs", 2);
        // Helpers count as out when the ship's active flag is 1 and slots[0][8] is 2 or more. Key
        // 1 sets that entry to 1 until active falls to 0, then a second press launches them again.
        Phone.waitFor("helpers out", () -> Phone.getInt(ship, "active") == 1 && slots[0][8] >= 2, 3000);
        Phone.tap(Phone.HELPERS);
        assertEquals(1, slots[0][8]);
        Phone.waitFor("the helpers back on board", () -> Phone.getInt(ship, "active") == 0, 8000);
        Phone.tap(Phone.HELPERS);
        assertEquals(1, Phone.getInt(ship, "active"));
        assertTrue("in formation or on a target", slots[0][8] >= 2);
    }

    @Test
    public void fireUsesTheBonusBombOnce() {
        playing();
        // With bonus mode on, one fire kills the live enemy (offset 7 falls to 0 or below) and
        // clears both flags. A second fire does not turn the mode back on.
        Phone.set("GameCanvas", "isNormalMode", true);
        Phone.waitFor("an enemy", () -> liveEnemy() >= 0, 20000);
        int enemy = liveEnemy();
        Phone.tap(Phone.FIRE);
        assertTrue(((short[]) Phone.enemies("spriteData"))[enemy * 8 + 7] <= 0);
        assertEquals(0, Phone.getInt("GameCanvas", "isNormalMode"));
        assertEquals(0, Phone.getInt("Hud", "bonusActive"));
        Phone.waitFor("another enemy", () -> liveEnemy() >= 0, 20000);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.getInt("GameCanvas", "isNormalMode"));
    }

    @Test
    public void theSoftKeyAndShowNotifyPauseAndTheDialogGoesOnOrLeaves() {
        playing();
        // The soft key and showNotify both open the pause dialog, menuMode 5. Action 1 goes on
        // playing and action 2 leaves to the strip.
        Phone.tap(Phone.PAUSE);
        Phone.waitState(24, 2000);
        assertEquals(5, Phone.getInt("GameCanvas", "menuMode"));
        Phone.choose(1);
        Phone.waitState(100, 2000);
        Phone.call(Phone.game, "showNotify");
        Phone.waitState(24, 2000);
        assertEquals(5, Phone.getInt("GameCanvas", "menuMode"));
        Phone.choose(2);
        Phone.waitState(20, 3000);
    }
}
