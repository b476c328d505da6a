/*
 * Holds the status-panel values in static fields and paints them into GameCanvas.bufferGraphics.
 * The constructor places the panel and resets the values, and draw() repaints the background and
 * then every widget. Each widget clears its own rectangle and then draws the sprite sheet
 * frameImages[1] shifted left and up, so that the wanted cell of the sheet lands on that
 * rectangle. The offsets table gives each widget's origin within the sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
    /**
     * Pairs of (x, y) sheet origins, indexed by widget: pair 0 is the weapon, 1 health, 2 shield,
     * 3 lives, 4 bonus and 5 the icon.
     */
    private static final int[] offsets = {0, 0, 40, 16, 48, 16, 8, 9, 8, 16, 0, 9};

    public static int panelX;
    public static int panelY;

    public static int score;
    public static int scoreY = 132;

    public static int weapon;
    public static int lives;
    public static boolean bonusActive;
    public static int health;
    public static int shield;
    public static int bombs;

    public static int iconIndex = 5;

    public Hud() {
        panelX = 0;
        panelY = 192;

        reset();
    }

    private static void reset() {
        score = 0;
        weapon = 0;
        bombs = 2;
        lives = 3;
        health = 100;
        // A shield of 1600 gives 16 cells, a full bar in drawShield.
        shield = 1600;
        bonusActive = false;
    }

    public final void draw() {
        drawBackground();

        drawScore();
        drawWeapon();
        drawLives();
        drawBonus();
        drawHealth();
        drawShield();
        drawIcon();
    }

    public static void drawIcon() {
        Renderer.clearRect(GameCanvas.bufferGraphics, 4, 2, 8, 8);
        // The icon and the bomb digit are drawn at fixed screen positions, not relative to panelY.
        GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[1], 4 - offsets[iconIndex * 2], 2 - offsets[iconIndex * 2 + 1], Graphics.LEFT | Graphics.TOP);
        Renderer.drawDigit(GameCanvas.bufferGraphics, bombs, 14, 2);
    }

    private static void drawBackground() {
        Renderer.clearRect(GameCanvas.bufferGraphics, panelX, panelY, 176, 16);
        GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[0], panelX, panelY, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawScore() {
        int place = 100000;

        // Six digits 7 px apart, highest place first: a score of 1234 shows as 001234. Scores of a
        // million or more show only their low six digits because of the % 10.
        for (int index = 0; index < 6; index++) {
            Renderer.drawDigit(GameCanvas.bufferGraphics, (score /  place) % 10, scoreY + 7 * index, 2);
            place /= 10;
        }
    }

    // Draws a row of cells; the first 'filled' cells use the filled sprite, the rest are shifted to the empty one.
    private static void drawBar(int x, int y, int stepX, int stepY, int filled, int count, int offsetIndex) {
        for (int i = 0; i < count; i++) {
            // Cell i starts at x + stepX * i; an empty cell shifts the sheet one more stepX, so
            // the empty sprite sits right after the filled one.
            Renderer.clearRect(GameCanvas.bufferGraphics, x + stepX * i, y + panelY, stepX, stepY);
            GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[1],
                    x + stepX * i - (i < filled ? 0 : stepX) - offsets[offsetIndex * 2],
                    y + panelY - offsets[offsetIndex * 2 + 1], Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawLives() {
        // Lives n selects the 22-px cell n - 1: 3 lives shift the sheet by 44 px.
        if (lives > 0) {
            Renderer.clearRect(GameCanvas.bufferGraphics, 7, panelY + 1, 22, 7);
            GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[1],
                    7 - offsets[6] - 22 * (lives - 1), panelY + 1 - offsets[7],
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawBonus() {
        Renderer.clearRect(GameCanvas.bufferGraphics, 152, panelY + 1, 16, 7);
        GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[1],
                152 - offsets[8] - 16 * (bonusActive ? 1 : 0), panelY + 1 - offsets[9],
                Graphics.LEFT | Graphics.TOP);
    }

    public static void drawWeapon() {
        Renderer.clearRect(GameCanvas.bufferGraphics, 75, panelY + 6, 25, 9);
        GameCanvas.bufferGraphics.drawImage(Renderer.frameImages[1],
                75 - offsets[0] - 25 * weapon, panelY + 6 - offsets[1],
                Graphics.LEFT | Graphics.TOP);
    }

    public final void drawHealth() {
        int counter;
        // health 100 gives 16 cells; health 5 rounds to 0 but still shows one cell while any
        // time remains.
        if ((counter = health * 10 / 60) == 0 && health > 0) {
            counter = 1;
        }

        drawBar(7, 8, 4, 6, counter, 16, 1);
    }

    public final void drawShield() {
        int counter;

        // Any amount under 100 still shows one cell, so only zero shield leaves the bar empty.
        if ((counter = shield / 100) == 0 && shield > 0)
            counter = 1;
        drawBar(104, 8, 4, 6, counter, 16, 2);
    }


}
