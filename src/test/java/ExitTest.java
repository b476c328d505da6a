import org.junit.BeforeClass;
import org.junit.Test;

/** Leaving the game from the menu's exit dialog. */
public class ExitTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.openMenuItem(5);
        Phone.waitState(24, 2000);
        Phone.choose(1);
        Phone.waitState(0, 2000);
        Phone.waitEnded();
    }
}
