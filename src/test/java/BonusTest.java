/*
 * Tests the bonus entries of the game dialog through the Phone harness. Each test writes an unlock
 * level into the save bytes and opens the bonus dialog. It then either checks the locked behaviour
 * or plays a stage far enough to assert on it. All tests share one booted MIDlet, so each must end
 * back on the menu strip (state 20) for the next one to open the dialog again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bonus stages: locked below their unlock level, then stages 7, 8 and 6 from start to end. */
public class BonusTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Phone.boot returns at once when the MIDlet is already running, so every test class can
        // call it safely in any order.
        Phone.boot();
    }

    private static void openBonusDialog(int unlocked) {
        // Save byte 126 holds the bonus unlock level. It is written before the dialog opens so the
        // dialog reads the new value.
        Phone.save()[126] = (byte) unlocked;
        Phone.openMenuItem(0);
        Phone.waitState(24, 2000);
        // The game dialog's line with action 2 leads to the bonus dialog, which the wait
        // recognises by menuMode 3.
        Phone.choose(2);
        Phone.waitFor("the bonus dialog", () -> Phone.getInt("GameCanvas", "menuMode") == 3, 2000);
    }

    /** Plays from the slot dialog (when there is one) through the stage intro. */
    private static void play(int stage) {
        // menuMode 7 is the slot dialog that stages 8 and 6 show first. Stage 7 goes straight to
        // the intro, so there is nothing to choose.
        if (Phone.getInt("GameCanvas", "menuMode") == 7) {
            Phone.choose(2);
        }
        Phone.waitState(30, 5000);
        Phone.tap(Phone.FIRE);
        Phone.waitState(100, 3000);
        assertEquals(stage, Phone.getInt("GameCanvas", "stage"));
        // A shield of 30000 stops the ship dying on its own while the test waits, so only
        // loseLastLife ends the run.
        Phone.set("Hud", "shield", 30000);
    }

    private static void loseAndLeave() {
        Phone.loseLastLife();
        Phone.waitState(320, 8000);
        Phone.leaveEndScreen();
    }

    /** Whether the locked hint shows below the dialog within two blinks. */
    private static boolean hintShown() {
        // The first icon's top-left pixel gives the colour the hint is drawn in. The hint blinks,
        // so one screen pixel is polled every 10 ms for two seconds instead of read once.
        int glyph = Phone.pixel((Image) ((Object[]) Phone.get("Renderer", "icons"))[0], 0, 0);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (Phone.pixel(68, 190) == glyph) {
                return true;
            }
            Phone.sleep(10);
        }
        return false;
    }

    @Test
    public void lockedEntriesDoNothingAndShowTheLockedHint() {
        openBonusDialog(0);
        assertTrue(hintShown());
        Phone.tap(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(24, Phone.state());
        assertEquals(3, Phone.getInt("GameCanvas", "menuMode"));
        // Raising the level while the dialog stays open should hide the hint for the first entry,
        // showing the lock is read from save data on each frame.
        Phone.save()[126] = 1;
        Phone.sleep(300);
        assertTrue("bonus 1 is open at level 1", !hintShown());
        Phone.choose(2);
        Phone.sleep(300);
        assertEquals("bonus 2 is still locked", 3, Phone.getInt("GameCanvas", "menuMode"));
        // The first choose(0) closes the bonus dialog and the second closes the game dialog, back
        // to the strip.
        Phone.choose(0);
        Phone.choose(0);
        Phone.waitState(20, 2000);
    }

    @Test
    public void stage7IsEndlessAndScoresOverTime() {
        openBonusDialog(1);
        Phone.choose(1);
        play(7);
        int score = Phone.getInt("GameCanvas", "savedProgress");
        Phone.sleep(1500);
        // At least 5 points of savedProgress in 1.5 s, with nothing shot, shows that the score
        // grows with time alone.
        assertTrue(Phone.getInt("GameCanvas", "savedProgress") >= score + 5);
        loseAndLeave();
    }

    @Test
    public void stage8SendsHazardsFromTheSixthStageFile() {
        openBonusDialog(2);
        Phone.choose(2);
        assertEquals("the slot dialog first", 7, Phone.getInt("GameCanvas", "menuMode"));
        play(8);
        assertEquals(1, Phone.getInt("GameCanvas", "selectedSlot"));
        Object track = Phone.get("GameCanvas", "world");
        assertEquals(865, ((short[]) Phone.get(track, "events")).length);
        Phone.waitFor("a hazard", () -> {
            for (boolean on : (boolean[]) Phone.enemies("active")) {
                if (on) {
                    return true;
                }
            }
            return false;
        }, 30000);
        loseAndLeave();
    }

    @Test
    public void stage6FightsTheFourPartBossAndEndsOnTheWinScreen() {
        openBonusDialog(3);
        Phone.choose(3);
        assertEquals("the slot dialog first", 7, Phone.getInt("GameCanvas", "menuMode"));
        play(6);
        // The boss must take exactly slots 0 to 3, each with code 20 at offset 0 of its 8-short
        // record. Offset 7 of parts 1 to 3 is zeroed so the fight can end and the win screen
        // follow.
        boolean[] parts = Phone.runOutOfEvents();
        short[] data = (short[]) Phone.enemies("spriteData");
        for (int i = 0; i < parts.length; i++) {
            assertEquals(i < 4, parts[i]);
            if (i < 4) {
                assertEquals(20, data[i * 8]);
                if (i > 0) {
                    data[i * 8 + 7] = 0;
                }
            }
        }
        Phone.waitState(220, 15000);
        Phone.waitState(300, 10000);
        Phone.leaveEndScreen();
    }
}
