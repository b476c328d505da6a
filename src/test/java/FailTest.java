/*
 * Tests what follows the loss of the last life in a normal game: the failure dialog's retry and
 * give-up lines, and the score stored in the save. It also checks where fire on the lose screen
 * leads, depending on whether the score reaches the record table. failAndGiveUp sets the score,
 * loses the last life and gives up on the lose screen (state 320). Each test starts its own game
 * and leaves on the strip at rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Losing the last life: the failure dialog, retrying, giving up, and the screen after it. */
public class FailTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    /** Ends the run on the lose screen with the given score. */
    private static void failAndGiveUp(int score) {
        // The score is set just before the loss, so the lose screen and the table see exactly this
        // value.
        Phone.set("GameCanvas", "savedProgress", score);
        Phone.loseLastLife();
        Phone.waitState(24, 8000);
        Phone.choose(2);
        Phone.waitState(320, 3000);
    }

    @Test
    public void failingOffersRetryWithTwoLivesThenGivingUpEndsTheRun() {
        Phone.startGame(1);
        Phone.loseLastLife();
        Phone.waitState(24, 8000);
        assertEquals(6, Phone.getInt("GameCanvas", "menuMode"));
        // Comparing by identity shows the dialog lists the lines of text block 9 itself.
        assertSame(((short[][][]) Phone.get("Renderer", "texts"))[9], Phone.get("GameCanvas", "menuItems"));
        Phone.choose(1);
        Phone.waitState(100, 3000);
        assertEquals(2, Phone.getInt("Hud", "lives"));
        assertEquals(0, Phone.getInt("GameCanvas", "stage"));
        // 999 is put into the saved score at byte 120 so the check below can see it replaced by 0,
        // the score stage 0 started with.
        Phone.call("GameCanvas", "writeInt", Phone.save(), 999, 120);
        failAndGiveUp(150);
        assertEquals("the score the stage began with is saved", 0,
            Phone.call(Phone.game, "readInt", Phone.save(), 120));
        Phone.fireOnEndScreen();
        Phone.leaveTable();
    }

    @Test
    public void fireAfterALowScoreShowsTheRecordTable() {
        Phone.startGame(1);
        // 120 is below every record, so fire leads to the table with no name entry: index 2,
        // cursor -1.
        failAndGiveUp(120);
        Phone.fireOnEndScreen();
        assertEquals(2, Phone.getInt(Phone.game, "menuIndex"));
        assertEquals(-1, Phone.getInt(Phone.game, "cursor"));
        Phone.waitFor("the table", () -> Phone.getInt(Phone.game, "itemDrawn") == 1, 2000);
        assertEquals("no dialog opened", 20, Phone.state());
        Phone.leaveTable();
        assertEquals(0, Phone.getInt(Phone.game, "menuIndex"));
    }

    @Test
    public void fireAfterARecordScoreGoesToNameEntry() {
        Phone.startGame(1);
        // 6000 beats the top record, so the new entry takes slot 0 with the name cursor on its
        // first letter.
        failAndGiveUp(6000);
        Phone.fireOnEndScreen();
        assertEquals(0, Phone.getInt(Phone.game, "cursor"));
        assertEquals(0, Phone.getInt(Phone.game, "slot"));
        // Fire confirms the name; leaveTable then closes the table.
        Phone.tap(Phone.FIRE);
        Phone.sleep(200);
        Phone.leaveTable();
    }
}
