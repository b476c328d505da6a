/*
 * Tests the menu strip, the screens behind its six entries and the save-data rules under them,
 * starting from the state boot leaves. The save rules are run by calling the game's methods
 * directly. pause sets the renderer to state 1, which has no handlers, and keeps a copy of the
 * save bytes. resume restores that copy, writes it to storage and goes back to state 20, so later
 * tests still see the starting table. From the checks below, each record takes 12 bytes, a
 * 6-character name and then a score int at offset 8. Bytes 120 to 123 hold a score, byte 124 holds
 * the stage and slot nibbles, and byte 125 holds the option bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu strip's jobs and the rules under them, from the start of the MIDlet. */
public class MenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    private static int menuIndex() {
        return Phone.getInt(Phone.game, "menuIndex");
    }

    /**
     * Record 0's score is at byte 8 and record 9's at 116, just below the separate score at 120.
     */
    private static int score(int record) {
        return (Integer) Phone.call(Phone.game, "readInt", Phone.save(), record * 12 + 8);
    }

    /** Stops the frame loop's handlers (state 1 has none) so a rule can be run on its own. */
    private static byte[] pause() {
        Phone.set("Renderer", "state", 1);
        Phone.sleep(100);
        // The clone is the snapshot resume writes back after a rule test has changed the table.
        return Phone.save().clone();
    }

    private static void resume(byte[] saved) {
        // The copy goes into the game's existing array rather than replacing it, so saveData keeps
        // its reference.
        System.arraycopy(saved, 0, Phone.save(), 0, saved.length);
        Phone.call(Phone.game, "writeSave");
        // Setting cursor to -1 ends any name entry a rule test left open before the handlers run
        // again.
        Phone.set(Phone.game, "cursor", -1);
        Phone.set("Renderer", "state", 20);
        Phone.sleep(100);
    }

    @Test
    public void startShowsTheIntroThenTheMenuWithItsTexts() {
        assertTrue("an intro picture was shown", Phone.introPictureSeen);
        assertEquals(20, Phone.state());
        short[][][] texts = (short[][][]) Phone.get("Renderer", "texts");
        // Text block 11, the strip's entries, has one line for each of the six entries.
        assertEquals(36, texts.length);
        assertEquals(6, texts[11].length);
    }

    @Test
    public void theStripCyclesThroughSixEntriesBothWays() {
        // Tapping right until index 0 gives a known start whatever the previous test left.
        while (menuIndex() != 0) {
            Phone.tap(Phone.RIGHT);
        }
        for (int i = 1; i <= 6; i++) {
            Phone.tap(Phone.RIGHT);
            // i % 6 makes the sixth tap check the wrap from 5 back to 0.
            assertEquals(i % 6, menuIndex());
        }
        Phone.tap(Phone.LEFT);
        assertEquals(5, menuIndex());
        Phone.tap(Phone.RIGHT);
        assertEquals(0, menuIndex());
    }

    @Test
    public void optionsToggleByTheirRulesShowTheStripAndAreSaved() {
        Phone.openMenuItem(1);
        Phone.waitState(24, 2000);
        assertEquals(8, Phone.getInt("GameCanvas", "menuMode"));
        short[][][] texts = (short[][][]) Phone.get("Renderer", "texts");
        // The options start with all three bits set (7). Choose 1 drops to 4, clearing the two low
        // bits together. Choose 2 sets both again (7). Choose 3 clears only the bit worth 4 (3).
        assertEquals(7, Phone.save()[125]);
        Phone.choose(1);
        assertEquals("background off turns scrolling off", 4, Phone.save()[125]);
        // An option line of block 33 ends with the word of block 35 when off and the word of block
        // 34 when on.
        assertTrue(Phone.text(texts[33][2]).endsWith(Phone.text(texts[35][0])));
        assertTrue(Phone.text(texts[33][3]).endsWith(Phone.text(texts[35][0])));
        Phone.choose(2);
        assertEquals("scrolling on turns the background on", 7, Phone.save()[125]);
        assertTrue(Phone.text(texts[33][2]).endsWith(Phone.text(texts[34][0])));
        Phone.choose(3);
        assertEquals(3, Phone.save()[125]);
        assertTrue(Phone.text(texts[33][4]).endsWith(Phone.text(texts[35][0])));
        Phone.choose(0);
        Phone.waitState(20, 2000);
        Phone.sleep(200);
        byte[] saved = pause();
        // Zeroing byte 125 before loadSave shows the 3 came from storage, written when the dialog
        // closed.
        Phone.save()[125] = 0;
        Phone.call(Phone.game, "loadSave");
        assertEquals("leaving saved the options", 3, Phone.save()[125]);
        // The snapshot was taken after the changes, so its option byte is set back to 7 for resume
        // to restore.
        saved[125] = 7;
        resume(saved);
    }

    @Test
    public void recordsShowTenEntriesFrom5000DownTo500() {
        Phone.openMenuItem(2);
        Phone.waitFor("the table", () -> Phone.getInt(Phone.game, "itemDrawn") == 1, 2000);
        short[] name = ((short[][][]) Phone.get("Renderer", "texts"))[21][0];
        for (int rec = 0; rec < 10; rec++) {
            // Record rec holds (10 - rec) * 500, from 5000 at record 0 down to 500 at record 9.
            // Every name matches the first six characters of texts[21][0].
            assertEquals((10 - rec) * 500, score(rec));
            for (int col = 0; col < 6; col++) {
                assertEquals(name[col], Phone.save()[rec * 12 + col]);
            }
        }
        int glyph = Phone.pixel((Image) ((Object[]) Phone.get("Renderer", "icons"))[0], 0, 0);
        // Rows are 14 pixels apart from y 61, so the tenth row is tested at 61 + 126 + 1 = 188.
        assertEquals("the tenth name is drawn", glyph, Phone.pixel(37, 61 + 9 * 14 + 1));
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.getInt(Phone.game, "menuActive"));
    }

    @Test
    public void helpScrollsWithinItsBoundsAndFireLeaves() {
        Phone.openMenuItem(3);
        Phone.waitState(30, 2000);
        int rows = ((short[][][]) Phone.get("Renderer", "texts"))[22].length;
        Phone.tap(Phone.UP);
        assertEquals(0, Phone.getInt(Phone.game, "scrollPos"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.getInt(Phone.game, "scrollPos"));
        for (int i = 0; i < rows; i++) {
            Phone.tap(Phone.DOWN);
        }
        // After rows further DOWN taps the position must stop at rows - 16, the last row being
        // shown, and one UP gives rows - 17. UP at the top stays at 0.
        assertEquals("stops with the last row shown", rows - 16, Phone.getInt(Phone.game, "scrollPos"));
        Phone.tap(Phone.UP);
        assertEquals(rows - 17, Phone.getInt(Phone.game, "scrollPos"));
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.state() == 20 && Phone.getInt(Phone.game, "menuActive") == 0, 2000);
    }

    @Test
    public void aboutIsShownOnTheSubScreenBackdropAndFireLeaves() {
        Object[] backdrops = (Object[]) Phone.get("Renderer", "images");
        Phone.openMenuItem(4);
        Phone.waitFor("the about text", () -> Phone.getInt(Phone.game, "itemDrawn") == 1, 2000);
        // Pixel (2, 2) matches images[1] while the about screen is up and images[0] once the strip
        // is back.
        assertEquals(Phone.pixel((Image) backdrops[1], 2, 2), Phone.pixel(2, 2));
        Phone.tap(Phone.FIRE);
        Phone.sleep(100);
        assertEquals(0, Phone.getInt(Phone.game, "menuActive"));
        assertEquals(Phone.pixel((Image) backdrops[0], 2, 2), Phone.pixel(2, 2));
    }

    @Test
    public void exitBackReturnsToTheMenu() {
        Phone.openMenuItem(5);
        Phone.waitState(24, 2000);
        // menuMode 4 is the exit dialog. Action 2 returns to the strip, where ExitTest's action 1
        // ends the MIDlet.
        assertEquals(4, Phone.getInt("GameCanvas", "menuMode"));
        Phone.choose(2);
        Phone.waitState(20, 2000);
        Phone.sleep(100);
        assertEquals(0, Phone.getInt(Phone.game, "menuActive"));
    }

    @Test
    public void aRecordRanksAboveEqualScoresDropsTheLastAndALowScoreIsIgnored() {
        byte[] saved = pause();
        // A new 5000 ranks above the existing 5000. It takes slot 0 with the name "AAAAAA" and the
        // cursor on it, and the old top moves to record 1 (its name starts at byte 12). Everything
        // shifts down one, so 1000 becomes record 9 and 500 is dropped.
        Phone.call(Phone.game, "insertRecord", 5000);
        assertEquals(0, Phone.getInt(Phone.game, "slot"));
        assertEquals(0, Phone.getInt(Phone.game, "cursor"));
        assertEquals("AAAAAA", new String(Phone.save(), 0, 6));
        assertEquals(5000, score(1));
        assertEquals(saved[0], Phone.save()[12]);
        assertEquals("500 dropped off", 1000, score(9));
        byte[] table = Phone.save().clone();
        Phone.set(Phone.game, "cursor", -1);
        // 999 is below the lowest kept score, 1000, so every save byte stays the same and no name
        // entry begins.
        Phone.call(Phone.game, "insertRecord", 999);
        assertArrayEquals(table, Phone.save());
        assertEquals(-1, Phone.getInt(Phone.game, "cursor"));
        resume(saved);
    }

    @Test
    public void nameEntryWrapsLettersAndCursorThenSaves() {
        byte[] saved = pause();
        Phone.call(Phone.game, "insertRecord", 7000);
        // The handlers are turned back on with the first letter at 127. UP wraps it to 32 and DOWN
        // wraps back, so letters run from 32 to 127.
        Phone.save()[0] = 127;
        Phone.set("Renderer", "state", 20);
        Phone.tap(Phone.UP);
        assertEquals(32, Phone.save()[0]);
        Phone.tap(Phone.DOWN);
        assertEquals(127, Phone.save()[0]);
        // LEFT from character 0 wraps to 5, the last of the six, and RIGHT wraps back to 0.
        Phone.tap(Phone.LEFT);
        assertEquals(5, Phone.getInt(Phone.game, "cursor"));
        Phone.tap(Phone.RIGHT);
        assertEquals(0, Phone.getInt(Phone.game, "cursor"));
        Phone.tap(Phone.FIRE);
        assertEquals(-1, Phone.getInt(Phone.game, "cursor"));
        assertEquals(2, menuIndex());
        // The handlers are stopped again so that only loadSave touches the bytes while the stored
        // name is checked.
        Phone.set("Renderer", "state", 1);
        Phone.sleep(100);
        Phone.save()[0] = 0;
        Phone.call(Phone.game, "loadSave");
        assertEquals("the name was saved", 127, Phone.save()[0]);
        assertEquals(7000, score(0));
        resume(saved);
    }

    @Test
    public void theSaveRecordKeepsScoreStageAndSlot() {
        byte[] saved = pause();
        // Stage 3 in the low nibble and slot 2 in the high nibble make byte 0x23.
        Phone.save()[124] = (byte) (3 | 2 << 4);
        Phone.call("GameCanvas", "writeInt", Phone.save(), 123456, 120);
        Phone.call(Phone.game, "writeSave");
        java.util.Arrays.fill(Phone.save(), (byte) 0);
        Phone.call(Phone.game, "loadSave");
        // 123456 is 0x0001E240, stored low byte first as 40 E2 01 00.
        assertArrayEquals(new byte[] {0x40, (byte) 0xE2, 0x01, 0}, java.util.Arrays.copyOfRange(Phone.save(), 120, 124));
        assertEquals(123456, Phone.call(Phone.game, "readInt", Phone.save(), 120));
        assertEquals(3, Phone.save()[124] & 0xF);
        assertEquals(2, Phone.save()[124] >> 4 & 0xF);
        resume(saved);
    }

    @Test
    public void textsSplitIntoBlocksAndLinesWithEmptyLinesAsOneSpace() {
        short[][][] texts = (short[][][]) Phone.get("Renderer", "texts");
        assertEquals(5, texts[13].length);
        // Text block 13 has five lines, and its empty second line is kept as one space, code 32.
        assertArrayEquals(new short[] {32}, texts[13][1]);
        // 0xC8 reads as 200, not as a negative byte, so text lines keep bytes unsigned.
        assertEquals("first byte of the menu, Cyrillic, unsigned", 0xC8, texts[11][0][0]);
        assertEquals("PLAYER", Phone.text(texts[21][0]));
        assertEquals(9, texts[23].length);
        assertEquals(Phone.text(texts[34][0]).length(), Phone.text(texts[35][0]).length());
    }
}
