/*
 * Checks the game's play rules through Phone, which boots the game once and then reads, writes and
 * calls the game's class members by class and member name. One test loads a stage file into lane
 * events. Others check that sprite pools spawn into free slots and refuse when full, that hits
 * need strict overlap and add score, that lanes keep live targets, and that the config bytes land
 * in fixed tables. Tests that replace shared static members such as GameCanvas.items or
 * LevelTrack.topLayer reset them at the end, so later tests do not see the test's pools.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: stage files, the sprite pool, hits and the config layout. */
public class RulesTest {

    /**
     * Runs once before any test in the class, so all tests share one booted game and its static
     * state.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    /**
     * Reads exactly length bytes from a classpath resource: readFully throws if the resource is
     * shorter, and any bytes past length are ignored.
     */
    private static byte[] resource(String path, int length) throws IOException {
        byte[] data = new byte[length];
        try (DataInputStream in = new DataInputStream(RulesTest.class.getResourceAsStream(path))) {
            in.readFully(data);
        }
        return data;
    }

    @Test
    public void aStageFileIsScaledPutOnLanesAndSortedByTime() throws Exception {
        // Records are five bytes each, so 375 bytes give 75 events.
        byte[] raw = resource("/l1.bin", 375);
        Object track = Phone.create("LevelTrack", 0);
        short[] events = (short[]) Phone.get(track, "events");
        int top = Phone.getInt("Renderer", "fieldTop");
        int lane = Phone.getInt("Renderer", "laneHeight");
        List<String> expected = new ArrayList<>();
        List<String> loaded = new ArrayList<>();
        // Each five-short event mirrors one five-byte record, so i walks both arrays together.
        for (int i = 0; i < raw.length; i += 5) {
            // The loaded lane field is a pixel row: fieldTop plus the lane byte times laneHeight,
            // so lane 2 becomes fieldTop + 2 * laneHeight.
            expected.add(raw[i] + " " + (top + raw[i + 1] * lane) + " " + raw[i + 2] + " " + raw[i + 3] + " " + raw[i + 4]);
            // Times are stored scaled by 35 with up to 7 of jitter, so a raw time of 4 may load as
            // anything from 133 to 147 and still rounds back to 4.
            assertTrue("jitter within 7", Math.abs(events[i] - Math.round(events[i] / 35.0) * 35) <= 7);
            loaded.add(Math.round(events[i] / 35.0) + " " + events[i + 1] + " " + events[i + 2] + " " + events[i + 3]
                + " " + events[i + 4]);
            assertTrue("sorted", i == 0 || events[i] >= events[i - 5]);
        }
        // Loading reorders records by time, so both lists are sorted as strings and compared as
        // multisets.
        expected.sort(null);
        loaded.sort(null);
        assertEquals(expected, loaded);
        // levelEnd must equal the time of the last event, which the sort makes the latest.
        assertEquals(events[events.length - 5], Phone.getInt("LevelTrack", "levelEnd"));
    }

    @Test
    public void spawnSearchesTheRingAndAFullPoolRefuses() throws Exception {
        // Three spawns fill all three slots of this pool, so a fourth finds no free slot.
        Object pool = Phone.create("SpritePool", 1, 3);
        for (int i = 0; i < 3; i++) {
            assertTrue((Boolean) Phone.call(pool, "spawn", 3, 10, 100, 24, 16, 1, 0, 5));
        }
        assertFalse((Boolean) Phone.call(pool, "spawn", 4, 10, 100, 24, 16, 1, 0, 5));
        boolean[] active = (boolean[]) Phone.get(pool, "active");
        // Freeing slot 1 by hand lets the next spawn reuse it, so that sprite's eight shorts sit
        // at 8 to 15.
        active[1] = false;
        assertTrue((Boolean) Phone.call(pool, "spawn", 4, 10, 100, 24, 16, 1, 0, 5));
        short[] data = (short[]) Phone.get(pool, "spriteData");
        // A spawn y of 100 with a height of 16 is stored as a top of 100 - 16 / 2 = 92.
        assertArrayEquals("type, x, top (y less half the height), size, state, direction, value",
            new short[] {4, 10, 92, 24, 16, 1, 0, 5}, java.util.Arrays.copyOfRange(data, 8, 16));
    }

    @Test
    public void hitsNeedOverlapKillsScoreAndACarrierDropsItsItem() throws Exception {
        // A carrier's drop lands in GameCanvas.items; savedProgress starts at 0 so the score gains
        // can be read directly.
        Object items = Phone.create("SpritePool", 3, 12);
        Phone.set("GameCanvas", "items", items);
        Phone.set("GameCanvas", "savedProgress", 0);
        Object enemies = Phone.create("SpritePool", 1, 4);
        // The enemy spans x 100 to 124 and, with a top of 88, y 88 to 112; its last field, 30,
        // drops as damage lands.
        Phone.call(enemies, "spawn", 3, 100, 100, 24, 24, 1, 0, 30);
        short[] data = (short[]) Phone.get(enemies, "spriteData");
        // A box whose left edge is 124 only touches the enemy's right edge, and overlap must be
        // strict, so this is no hit.
        assertFalse("touching edges", (Boolean) Phone.call(enemies, "hit", 124, 88, 150, 112, 10));
        assertFalse((Boolean) Phone.call(enemies, "hit", 90, 112, 110, 130, 10));
        assertEquals(30, data[7]);
        // An overlapping box dealing 10 takes the value from 30 to 20 and savedProgress from 0 to
        // 20.
        assertTrue((Boolean) Phone.call(enemies, "hit", 120, 110, 130, 130, 10));
        assertEquals(20, data[7]);
        assertEquals(20, Phone.getInt("GameCanvas", "savedProgress"));
        // Damage of 25 against the 20 left ends the value at 0 and raises savedProgress from 20 to
        // 90.
        assertTrue((Boolean) Phone.call(enemies, "hit", 90, 80, 110, 100, 25));
        assertEquals("killed", 0, data[7]);
        assertEquals(90, Phone.getInt("GameCanvas", "savedProgress"));
        assertFalse("the dead take no hits", (Boolean) Phone.call(enemies, "hit", 90, 80, 110, 100, 25));

        // Type 9 with direction 2 and value 10 at y 50 spans x 100 to 130 and y 38 to 62, so one
        // hit of 10 kills it.
        Phone.call(enemies, "spawn", 9, 100, 50, 30, 24, 1, 2, 10);
        assertTrue((Boolean) Phone.call(enemies, "hit", 100, 40, 110, 60, 10));
        short[] dropped = (short[]) Phone.get(items, "spriteData");
        int width = ((int[]) Phone.get("Renderer", "itemWidths"))[7];
        // The drop's type is 5 plus direction 2, giving 7. Its x is the carrier's centre, 100 + 30
        // / 2, less half the item's width, its y is 50 - 8, and its height is 16.
        assertArrayEquals("item 5 + direction, centred on the carrier",
            new short[] {7, (short) (100 + 15 - width / 2), 50 - 8, (short) width, 16},
            java.util.Arrays.copyOfRange(dropped, 0, 5));
        // Clears the shared items pool so later hits have nowhere to drop items.
        Phone.set("GameCanvas", "items", null);
    }

    @Test
    public void aLaneKeepsItsLiveTargetAndRetargetsWhenItDies() throws Exception {
        // topLayer is swapped for a fresh eight-slot pool and put back at the end.
        Object saved = Phone.get("LevelTrack", "topLayer");
        Object pool = Phone.create("SpritePool", 1, 8);
        Phone.set("LevelTrack", "topLayer", pool);
        // Six sprites fill slots 0 to 5 in order, at x 120, then four at 10, then 150.
        for (int x : new int[] {120, 10, 10, 10, 10, 150}) {
            Phone.call(pool, "spawn", 3, x, 100, 24, 16, 1, 0, 5);
        }
        int[] targets = (int[]) Phone.get("LevelTrack", "laneTargets");
        // Lane 0 starts on live slot 5 and lane 1 starts with no target, -1.
        targets[0] = 5;
        targets[1] = -1;
        Phone.call("LevelTrack", "updateTargets");
        // Lane 0 keeps slot 5 because it is alive, and lane 1 picks slot 0.
        assertArrayEquals(new int[] {5, 0}, targets);
        ((short[]) Phone.get(pool, "spriteData"))[5 * 8 + 7] = 0;
        Phone.call("LevelTrack", "updateTargets");
        assertArrayEquals("the dead target is dropped; slot 0 is the other lane's", new int[] {-1, 0}, targets);
        Phone.set("LevelTrack", "topLayer", saved);
    }

    @Test
    public void theConfigIsReadInFileOrderWithTheSpeedsMirrored() throws Exception {
        // The 160 bytes are read in file order: 63 shot params, then 21, 12, 21, 15, 7 speeds and
        // 21.
        byte[] cfg = resource("/pconfig.bin", 160);
        byte[][][] shotParams = (byte[][][]) Phone.get("Renderer", "shotParams");
        byte[][] contact = (byte[][]) Phone.get("Player", "levelData");
        byte[][] decor = (byte[][]) Phone.get("Player", "bulletData");
        byte[][] points = (byte[][]) Phone.get("Renderer", "enemyPoints");
        byte[][] power = (byte[][]) Phone.get("Renderer", "shotPower");
        byte[] speeds = (byte[]) Phone.get("Player", "speedTable");
        byte[][] helpers = (byte[][]) Phone.get("Player", "enemyData");
        for (int d = 0; d < 3; d++) {
            for (int t = 0; t < 7; t++) {
                for (int k = 0; k < 3; k++) {
                    // Within each d the bytes run k-major, so byte d*21 + k*7 + t goes to
                    // shotParams[d][k][t]; for example, d 1, k 2, t 3 reads byte 38.
                    assertEquals(cfg[d * 21 + k * 7 + t], shotParams[d][k][t]);
                }
                assertEquals(cfg[63 + d * 7 + t], contact[d][t]);
                assertEquals(cfg[96 + d * 7 + t], points[d][t]);
                // These seven-wide rows start after the speeds, so their last byte, 139 + 20, is
                // the file's final byte, 159.
                assertEquals(cfg[139 + d * 7 + t], helpers[d][t]);
            }
            for (int i = 0; i < 4; i++) {
                assertEquals(cfg[84 + d * 4 + i], decor[d][i]);
            }
            for (int l = 0; l < 5; l++) {
                assertEquals(cfg[117 + d * 5 + l], power[d][l]);
            }
        }
        for (int i = 0; i < 7; i++) {
            // The seven speed bytes fill entries 6 to 12 and their negations fill 6 down to 0; for
            // example, byte 135 sets speeds[9] and its negation sets speeds[3].
            assertEquals(cfg[132 + i], speeds[6 + i]);
            // For i of 0 both checks land on entry 6, so they pass together only when byte 132 is
            // 0.
            assertEquals(i == 0 ? 0 : -cfg[132 + i], speeds[6 - i]);
        }
    }
}
