/*
 * Drives the booted game through Phone from the menu into play at a saved stage, then clears
 * stages by running out the event track and killing the end wave. It then reads the save bytes the
 * game writes back. Byte 124 holds the saved stage in its low four bits, byte 126 the count the
 * assertions read as unlocked bonuses, and the score is written from byte 120. Tests share one
 * booted game, so each starts through continueAt, which first leaves play if a previous test
 * stayed in it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Continuing a saved stage, and clearing stages: the next stage, unlocks and the win screen. */
public class StageTest {

    /**
     * Runs once per class, so the tests share one game and its save bytes.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    /** From the menu (or play), continues at the given saved stage with a saved score of 777. */
    private static void continueAt(int stage) {
        // leavePlay is called only when the state is 100, the state continueAt itself ends in.
        if (Phone.state() == 100) {
            Phone.leavePlay();
        }
        // The low four bits hold the stage and bit 4 is set too, so stage 2 gives 0x12.
        Phone.save()[124] = (byte) (stage | 1 << 4);
        Phone.call("GameCanvas", "writeInt", Phone.save(), 777, 120);
        Phone.openMenuItem(0);
        Phone.waitState(24, 2000);
        Phone.choose(1);
        // The second menu must be the very texts[15] array, checked by identity.
        assertSame(((short[][][]) Phone.get("Renderer", "texts"))[15], Phone.get("GameCanvas", "menuItems"));
        Phone.choose(4);
        Phone.waitState(30, 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitState(100, 3000);
        // A large shield keeps the player alive while a test runs out the stage.
        Phone.set("Hud", "shield", 30000);
    }

    /** Checks the end wave's kinds, in slots from 0, and kills it. */
    private static void killEndWave(boolean[] active, int... types) {
        // Each slot is eight shorts, with type at 0 and value at 7.
        short[] data = (short[]) Phone.enemies("spriteData");
        for (int i = 0; i < active.length; i++) {
            // Exactly the first types.length slots must be live; zeroing each one's value kills
            // it.
            assertEquals("slot " + i, i < types.length, active[i]);
            if (i < types.length) {
                assertEquals(types[i], data[i * 8]);
                data[i * 8 + 7] = 0;
            }
        }
    }

    @Test
    public void continueStartsTheSavedStageWithTheSavedScore() {
        continueAt(2);
        assertEquals(2, Phone.getInt("GameCanvas", "stage"));
        assertEquals(777, Phone.getInt("Hud", "score"));
        assertEquals(1, Phone.getInt("GameCanvas", "selectedSlot"));
        assertEquals(3, Phone.getInt("Hud", "lives"));
    }

    @Test
    public void aClearedStageStartsTheNextWithScoreAndLivesAndRaisesTheSaves() {
        continueAt(1);
        // Clearing the unlocks and setting lives to 2 makes both carry-overs checkable.
        Phone.save()[126] = 0;
        Phone.set("Hud", "lives", 2);
        boolean[] wave = Phone.runOutOfEvents();
        killEndWave(wave, 6, 6, 6, 6, 6);
        Phone.waitState(220, 3000);
        // The score read in state 220 must match the next stage's starting score.
        int score = Phone.getInt("GameCanvas", "savedProgress");
        Phone.waitState(30, 10000);
        assertEquals(2, Phone.getInt("GameCanvas", "stage"));
        assertEquals(score, Phone.getInt("Hud", "score"));
        assertEquals(2, Phone.getInt("Hud", "lives"));
        assertEquals("bonus 1 unlocked", 1, Phone.save()[126]);
        assertEquals(2, Phone.save()[124] & 0xF);
        // Returns to play so the next continueAt takes its leavePlay path.
        Phone.tap(Phone.FIRE);
        Phone.waitState(100, 3000);
    }

    @Test
    public void clearingTheBossStageWinsTheGame() {
        continueAt(5);
        // One bonus starts unlocked, and winning raises the count to 3.
        Phone.save()[126] = 1;
        boolean[] wave = Phone.runOutOfEvents();
        // The boss stage's end wave has type 15 in slot 0, then types 5 and 4 alternating in slots
        // 1 to 6.
        killEndWave(wave, 15, 5, 4, 5, 4, 5, 4);
        Phone.waitState(220, 3000);
        Phone.waitState(300, 10000);
        assertEquals("the saved stage goes back to 0", 0, Phone.save()[124] & 0xF);
        assertEquals("every bonus unlocked", 3, Phone.save()[126]);
        Phone.leaveEndScreen();
    }
}
