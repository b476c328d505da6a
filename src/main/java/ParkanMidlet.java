/*
 * Builds the display and the GameCanvas when constructed and keeps the only reference in a static
 * field for getMIDlet. startApp and pauseApp do nothing. onError shows a fixed message over the
 * whole 176x208 screen and blocks until command 5 arrives, then exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ParkanMidlet extends MIDlet {
    public Display display;

    private static ParkanMidlet instance;
    public GameCanvas game;

    public ParkanMidlet() {
        // Set first so that getMIDlet already returns this object while GameCanvas is being
        // constructed.
        instance = this;
        display = Display.getDisplay(this);
        game = new GameCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }


    public void onError(String error) {
        // Clears any pending command so that an earlier key press can't dismiss the message at
        // once.
        GameCanvas.inputCommand = 0;
        GameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
        GameCanvas.bufferGraphics.setColor(0x80d2ff);
        GameCanvas.bufferGraphics.fillRect(0, 0, 176, 208);
        GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.drawString("Неустранимая", 6, 35, 0);
        GameCanvas.bufferGraphics.drawString("ошибка телефона.", 6, 50, 0);
        // Polls every 200 ms.
        while (GameCanvas.inputCommand != 5) {
            game.delay(200L, true);
        }
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public static ParkanMidlet getMIDlet() {
        return instance;
    }
}
