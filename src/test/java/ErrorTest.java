/*
 * Points stage mark 0 at an index with no picture and starts a game, then checks that the error
 * screen appears with its message and stays until fire is pressed. Fire then destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A picture that cannot be loaded ends on the error screen, which fire closes. */
public class ErrorTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void aMissingPictureShowsTheErrorScreenAndFireEndsTheMidlet() {
        ((short[][]) Phone.get("Renderer", "stageMarks"))[0] = new short[] {150, 999};
        Phone.openMenuItem(0);
        Phone.waitState(24, 2000);
        Phone.choose(1);
        Phone.choose(1);
        Phone.waitFor("the error screen", () -> Phone.pixel(0, 0) == 0x80d2ff, 5000);
        Phone.sleep(300);
        boolean text = false;
        // Any black pixel on row 42 between x 6 and 99 counts as the message being drawn.
        for (int x = 6; x < 100; x++) {
            text |= Phone.pixel(x, 42) == 0;
        }
        assertTrue("the message is written", text);
        Phone.sleep(500);
        // The backdrop still showing 800 ms after the screen appeared shows it does not close by
        // itself.
        assertEquals("it waits for fire", 0x80d2ff, Phone.pixel(0, 0));
        // Fire is held for 400 ms before release, not tapped.
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        Phone.release(Phone.FIRE);
        Phone.waitEnded();
    }
}
