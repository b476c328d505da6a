/*
 * Loads stage background sheets and builds them from the tile layouts, either once into a static
 * 176x208 cache image or into a 198-px wrapping buffer that fillBackground scrolls one tile column
 * at a time. It also draws bitmap-font text, digits, cells and sprites through clip rectangles,
 * loads PNG resources by numeric id with retries, and parses a length-prefixed text resource into
 * texts. All state is static and shared with GameCanvas: the bits of GameCanvas.saveData[0x7D]
 * pick static or scrolling mode, and most drawing goes to GameCanvas.bufferGraphics. setScreen
 * must run first to allocate the image arrays. prepareScrolling or setLevel loads the sheet, and
 * after that each frame calls beginFrame (which advances scrollX) and fillBackground.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Renderer — draws stage backgrounds (static or scrolling), bitmap font text
 * and loads image and text resources.
 */
public final class Renderer {

    public static final int[][] frameOffsets = {
        {0,0,8,2,8,0,7,7,16,0,7,7},
        {0,0,15,8,15,0,11,10,26,0,11,10,37,0,11,6,48,0,8,8,56,0,8,8},
        {0,3,3,6,9,8,17,8}
    };

    public static final int[] riseSteps = {7,10};

    // clip widths of the inline images drawn by drawCodedString
    public static int[] itemWidths  = {16,16,16,16,20,20,20,20};

    public static byte[][] enemyPoints;

    public static byte[][] extraData;

    public static byte[][] shotPower = {
        {10, 20, 30, 40, 50},
        {14, 24, 38, 43, 55},
        {17, 35, 45, 57, 60}
    };

    public static byte[][][] shotParams = {
        {
            {10, 10, 11, 11, 11, 12, 1, 1, 12},
            {13, 13, 14, 14, 14, 15, 1, 1, 15},
            {16, 16, 17, 17, 17, 18, 1, 1, 18}
        },
        {
            {15, 15, 16, 16, 16, 17, 1, 1, 14},
            {17, 17, 18, 18, 18, 19, 1, 1, 17},
            {20, 20, 21, 21, 21, 22, 1, 1, 20}
        },
        {
            {20, 20, 21, 21, 21, 22, 1, 1, 17},
            {25, 25, 26, 26, 26, 27, 1, 1, 19},
            {30, 30, 30, 31, 31, 32, 1, 1, 22}
        }
    };

    /**
     * setScreen resets these to 10, 0, true and 96.
     */
    public static int state;
    public static int frame;
    public static boolean dirty;
    public static int groundY;

    // screen layout
    public static int offsetX;
    public static int offsetY;
    /**
     * setScreen stores the raw device size here, and setClipBounded uses screenWidth to push empty
     * clips off to the right of the screen.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * With 27, setScreen centres five lanes in 192 px: fieldTop = (192 - 135) / 2 = 28.
     */
    public static int laneHeight;
    public static int fieldTop;

    public static Image[] icons;    // font sheet, 8x8 glyph cells
    public static Image[] digitImages;
    public static Image[]  helperImages;
    public static Image[]  images;
    public static Image[]  dialogImages;
    public static Image[]  frameImages;
    public static Image[]  bossImages;
    public static Image[]  spriteImages;
    public static Image[]  pictures;
    public static Image[]  itemImages;
    public static Image[]  shotImages;
    public static Image[]  decorImages;

    // image resource ids ("/<id>.png")
    public static short[] iconSet = {0,1};
    public static short[] digitIds = {2};
    public static short[][] introFrames = {{15},{17},{18},{20}};
    public static short[] menuBg = {20,22};
    public static short[] spriteIds = {200,201,202,300,301,302,303,304,305,306,307,308,100,101};
    public static short[][] helperIds = {{320},{321},{322},{323},{324},{325},{320},{320},{320}};
    public static short[] heroIds = {50,51};
    public static short[][] codeGroups = {{310},{311},{312,313,314,315}};
    public static short[] decorIds = {340,341,342,343};
    /**
     * setLevel loads stageMarks[level] into the two dialogImages slots; entry 0 is drawn as the
     * top and bottom strips and entry 1 is centred.
     */
    public static short[][] stageMarks = {
        {150,152},{150,153},{150,154},{150,155},{150,156},
        {150,157},{150,151},{150,151},{150,151}
    };
    public static short[] shotIds = {180,181,182};
    public static short[] itemIds = {220,221,222,223,224,230,231,232};
    public static short[][] introTables = {{80},{81}};

    // a value of 16 means the background has an extra "l" layer
    public static final byte[] layerFlags = {
        0x20,0x10,0x20,0x20,0x20, 0x10, 0x10
    };

    // background tile layouts: rows of 12 tile numbers (1-based) into the bg sheet; the last row serves all later levels
    private static final int[][] tileMap = {
    {1,2,3,4,5,6,1,2,3,4,5,6,9,7,8,12,13,14,9,10,11,12,13,14,17,15,16,20,21,22,17,18,19,20,23,24,25,26,27,28,29,30,25,26,27,28,31,32,33,34,35,36,37,38,33,34,35,36,37,38,41,42,43,55,56,46,41,42,43,44,45,46,39,40,51,63,64,54,49,50,51,52,53,54,57,48,59,60,61,62,57,58,59,60,61,62,1,2,3,4,5,6,1,2,3,4,5,6},
    {1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18,19,20,21,22,23,24,19,20,21,22,23,24,25,26,27,28,29,30,25,26,27,28,29,30,31,32,33,34,35,36,31,32,33,34,35,36,1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18},
    {7,8,31,4,5,6,1,2,3,4,5,6,15,16,39,12,13,14,9,10,11,32,40,14,23,24,47,20,21,22,17,18,55,56,21,22,25,26,27,28,29,29,25,26,63,64,29,29,33,34,35,36,37,38,33,48,35,36,37,38,41,42,43,44,45,46,41,42,43,44,45,46,49,50,51,52,53,54,49,50,51,52,53,54,57,58,59,60,61,62,57,58,59,60,61,62,1,2,3,4,5,6,1,2,3,4,5,6},
    {1,2,3,4,5,6,1,2,3,4,5,6,9,10,11,12,13,14,7,8,11,12,13,14,17,18,19,20,24,22,15,16,19,20,21,22,25,26,27,31,32,30,25,26,27,28,29,30,33,34,35,39,40,38,33,34,35,36,37,38,41,42,43,47,44,46,41,42,43,44,45,46,49,50,51,52,53,54,49,50,51,52,55,56,57,58,59,60,63,64,57,58,59,60,63,64,1,2,3,4,5,6,1,2,3,4,5,6},
    {1,2,3,4,5,6,7,8,3,4,5,6,9,10,11,12,13,14,15,16,11,12,13,14,17,18,19,20,23,24,17,18,19,20,21,22,25,26,27,28,31,32,25,26,27,28,29,30,33,34,35,36,37,38,33,34,35,36,37,38,41,42,43,44,45,46,41,42,39,40,45,46,49,50,51,52,53,54,49,50,47,48,53,54,55,56,59,60,61,62,57,58,59,60,61,62,63,64,3,4,5,6,1,2,3,4,5,6},
    {1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18,19,20,21,22,23,24,19,20,21,22,23,24,25,26,27,28,29,30,25,26,27,28,29,30,31,32,33,34,35,36,31,32,33,34,35,36,1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18},
    {1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18,19,20,21,22,23,24,19,20,21,22,23,24,25,26,27,28,29,30,25,26,27,28,29,30,31,32,33,34,35,36,31,32,33,34,35,36,1,2,3,4,5,6,1,2,3,4,5,6,7,8,9,10,11,12,7,8,9,10,11,12,13,14,15,16,17,18,13,14,15,16,17,18}
    };

    /**
     * Holds the tile sheet; in static mode loadBackground sets it back to null once cachedBg has
     * been built, so only cachedBg is drawn in that mode.
     */
    public static Image background = null;
    public static Image lightBackground = null;

    /**
     * Advanced by one in each beginFrame call; fillBackground halves it and the light layer
     * doubles it.
     */
    public static int scrollX;
    /**
     * Ring buffer 198 px wide (nine 22-px tiles). It is created once and kept across levels,
     * because releaseBackground does not clear it.
     */
    public static Image buffer = null;
    public static Graphics bufferGraphics = null;
    /**
     * Buffer x (a multiple of 22) of the last refilled column; fillBackground refills only when
     * the scrolled tile position differs from it.
     */
    public static int lastScrollTile;
    public static boolean hasLightBg;
    /**
     * Layout row and image number in use: levels 0–5 map to themselves and anything higher maps to
     * 6.
     */
    private static int bgIndex;
    /**
     * Compared with the requested level at the start of loadBackground; releaseBackground puts
     * back -1 so that no level can match.
     */
    private static int loadedBg = -1;
    public static Image cachedBg;
    private static Graphics cacheGraphics;
    /**
     * Filled by loadAssets as 36 blocks of lines of character codes; setLevel reads blocks 23 and
     * 0.
     */
    public static short[][][] texts;

    /**
     * Centres the fixed 176x208 layout on the device, so 240x320 gives offsetX 32 and offsetY 56.
     * Each image array is sized to match its id table so that loadImages can fill it index by
     * index. This has to run before setLevel, whose two stage-mark images go into dialogImages.
     */
    public static void setScreen(int width, int height) {
            screenWidth = width;
            screenHeight = height;
            offsetX = (width - 176) / 2;
            offsetY = (height - 208) / 2;
            frame = 0;
            groundY = 96;
            state = 10;
            dirty = true;
            laneHeight = 27;
            fieldTop = (192 - laneHeight * 5) / 2;
            helperImages   = new Image[1];
            dialogImages  = new Image[2];
            pictures  = new Image[1];
            bossImages   = new Image[4];
            icons    = new Image[iconSet.length];
            digitImages    = new Image[1];
            images    = new Image[menuBg.length];
            spriteImages  = new Image[spriteIds.length];
            frameImages    = new Image[heroIds.length];
            shotImages  = new Image[shotIds.length];
            itemImages   = new Image[itemIds.length];
            decorImages  = new Image[decorIds.length];
    }

    /**
     * Tile n (1-based) sits at sheet column (n-1)&7 and sheet row (n-1)>>3 in 22-px cells. Tile 12
     * becomes 11, which is column 3, row 1, so the sheet is drawn at (-66, -22) relative to the
     * clipped cell and only that tile shows. Composition reads columns 3–11 of each 12-wide layout
     * row, and 108/12 gives nine rows.
     */
    private static void loadBackground(int level) {
            if (loadedBg == level) return;
            // Levels above 5 share layout and image 6 (bg7.png). prepareScrolling and
            // fillBackground read bgIndex after this call.
            bgIndex = level > 5 ? 6 : level;
            background = null;
            cachedBg = null;
            cacheGraphics = null;
            System.gc();
            int retryCount = 0;
            // Up to three attempts, collecting garbage after each one to free memory before the
            // next createImage; if all three fail, onError is reported.
            while (background == null && retryCount++ < 3) {
                    try {
                            background = Image.createImage("/bg" + (bgIndex + 1) + ".png");
                    } catch (Exception err) {
                            err.printStackTrace();
                    }
                    System.gc();
            }
            if (background == null) {
                GameCanvas.midlet.onError("img /bg" + (bgIndex + 1) + ".png");
            }
            // Static mode (bit value 2 clear): the whole screen is built once into cachedBg and
            // the sheet is then dropped, so fillBackground and setLevel draw only the cached
            // image.
            if ((GameCanvas.saveData[0x7D] & 2) == 0) {
                    cachedBg = Image.createImage(176, 208);
                    cacheGraphics = cachedBg.getGraphics();
                    for (int row = 0; row < tileMap[bgIndex].length / 12; row++) {
                            for (int col = 0; col < 9; col++) {
                                    int tile = tileMap[bgIndex][col + 3 + row * 12] - 1;
                                    cacheGraphics.setClip(col * 22, row * 22, 22, 22);
                                    cacheGraphics.drawImage(background,
                                        col * 22 - (tile & 7) * 22,
                                        row * 22 - ((tile & ~7) / 8) * 22,
                                        20);
                            }
                    }
                    background = null;
                    System.gc();
            }
    }

    /**
     * bgIndex is only valid after loadBackground, which is why it must come first. In scrolling
     * mode this method fills the ring buffer from layout columns 3–11 and loads the extra "l"
     * layer when layerFlags marks one.
     */
    public static void prepareScrolling(int level) {
            loadBackground(level);
            hasLightBg = layerFlags[bgIndex] == 16;
            if ((GameCanvas.saveData[0x7D] & 2) == 2) {
                    scrollX = 0;
                    // The buffer is allocated only on the first call and reused for later levels.
                    if (buffer == null) {
                            buffer = Image.createImage(198, 192);
                            bufferGraphics = buffer.getGraphics();
                            if (buffer == null || bufferGraphics == null) {
                                    GameCanvas.midlet.onError("cannot create buffer");
                            }
                    }
                    System.gc();
                    if (hasLightBg) {
                            lightBackground = null;
                            int retryCount = 0;
                            while (lightBackground == null && retryCount++ < 3) {
                                    try {
                                            lightBackground = Image.createImage("/bg" + (bgIndex + 1) + "l.png");
                                    } catch (Exception err) {
                                            err.printStackTrace();
                                    }
                                    System.gc();
                            }
                            if (lightBackground == null) {
                                GameCanvas.midlet.onError("img /bg" + (bgIndex + 1) + "l.png");
                            }
                    }
                    for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 9; col++) {
                                    int tile = tileMap[bgIndex][col + 3 + row * 12] - 1;
                                    bufferGraphics.setClip(col * 22, row * 22, 22, 22);
                                    bufferGraphics.drawImage(background,
                                        col * 22 - (tile & 7) * 22,
                                        row * 22 - ((tile & ~7) / 8) * 22,
                                        20);
                            }
                    }
            }
    }

    /**
     * Frees every per-level image except the scroll buffer, and resets loadedBg so that the next
     * loadBackground reloads from the resource.
     */
    public static void releaseBackground() {
            cachedBg = null;
            cacheGraphics = null;
            background = null;
            lightBackground = null;
            loadedBg = -1;
            System.gc();
    }

    /**
     * With bit value 1 clear, the screen is only cleared to black. With bit value 2 clear,
     * cachedBg is drawn. Otherwise the ring buffer is scrolled.
     */
    public static void fillBackground(Graphics graphics) {
            if ((GameCanvas.saveData[0x7D] & 1) == 0) {
                    clearScreen(0);
                    return;
            }
            if ((GameCanvas.saveData[0x7D] & 2) == 0) {
                    setClipBounded(graphics, 0, 0, 176, 208);
                    graphics.drawImage(cachedBg, 0, 0, 20);
                    return;
            }
            // The background moves one pixel every two calls of beginFrame, since that
            // method is what advances scrollX.
            int nativeX = scrollX / 2;
            // Example: scrollX 100 gives nativeX 50, tileX 44, colIdx (2 + 11) % 12 = 1 and
            // subPixel 50. The entering column is then written at buffer x (44 + 176) % 198 = 22,
            // taken from layout column 1.
            int tileX = nativeX / 22 * 22;
            int colIdx = (nativeX / 22 + 11) % 12;
            int subPixel = nativeX % 198;
            // the 198px wide buffer wraps around; refill the column entering the view
            if (lastScrollTile != tileX) {
                    for (int row = 0; row < 9; row++) {
                            int tile = tileMap[bgIndex][row * 12 + colIdx] - 1;
                            bufferGraphics.setClip((tileX + 176) % 198, row * 22, 22, 22);
                            bufferGraphics.drawImage(background,
                                (tileX + 176) % 198 - (tile & 7) * 22,
                                row * 22 - ((tile & ~7) / 8) * 22,
                                20);
                    }
                    lastScrollTile = tileX;
            }
            // When subPixel is at most 22, the 176-px view fits inside the buffer (22 + 176 =
            // 198), so one draw is enough. Past that point the view runs beyond the buffer's right
            // edge, and a second draw wraps the buffer's start in at the right.
            if (subPixel <= 22) {
                    setClipBounded(graphics, 0, 0, 176, 192);
                    graphics.drawImage(buffer, -subPixel, 0, 20);
                    return;
            }
            setClipBounded(graphics, 0, 0, 198 - subPixel, 192);
            graphics.drawImage(buffer, -subPixel, 0, 20);
            setClipBounded(graphics, 176 - subPixel, 0, subPixel, 192);
            graphics.drawImage(buffer, 198 - subPixel, 0, 20);
    }

    /**
     * Must be called once per frame, because it advances scrollX for fillBackground. The light
     * layer moves 2 px per call, four times as fast as the base layer. It is drawn twice, 176 px
     * apart, so that the wrap seam is covered; scrollX 100 draws it at -24 and 152, aligned to the
     * bottom of the 192-px field.
     */
    public static void beginFrame(Graphics graphics) {
            if (hasLightBg && (GameCanvas.saveData[0x7D] & 2) == 2) {
                    int imgH = lightBackground.getHeight();
                    setClipBounded(graphics, 0, 192 - imgH, 176, imgH);
                    graphics.drawImage(lightBackground, -((scrollX * 2) % 176), 192 - imgH, 20);
                    graphics.drawImage(lightBackground, -((scrollX * 2) % 176) + 176, 192 - imgH, 20);
            }
            scrollX++;
    }

    /**
     * Paints the stage intro card into GameCanvas.bufferGraphics. The background fills the band y
     * 8–146, the first stage mark goes at y 3 and y 141, the second is centred in the band, and
     * text block 23 (line chosen by level) and text block 0 go at y 0 and y 176. The mark images
     * are released at the end.
     */
    public static void setLevel(int level) {
            loadBackground(level);
            clearScreen(0);
            loadImages(dialogImages, stageMarks[level]);
            int mapIndex = level > 5 ? 6 : level;
            if ((GameCanvas.saveData[0x7D] & 2) == 0) {
                    setClipBounded(GameCanvas.bufferGraphics, 0, 8, 176, 138);
                    GameCanvas.bufferGraphics.drawImage(cachedBg, 0, 0, 20);
            } else {
                    // Scrolling mode has no cachedBg, so 6 rows of 12 tiles are drawn straight
                    // from the sheet, shifted down 12 px (8 for the band plus 4).
                    for (int row = 0; row < 6; row++) {
                            for (int col = 0; col < 12; col++) {
                                    int tile = tileMap[mapIndex][col + row * 12] - 1;
                                    GameCanvas.bufferGraphics.setClip(col * 22, 8 + row * 22 + 4, 22, 22);
                                    GameCanvas.bufferGraphics.drawImage(background,
                                        col * 22 - (tile & 7) * 22,
                                        12 + row * 22 - ((tile & ~7) / 8) * 22,
                                        20);
                            }
                    }
            }
            GameCanvas.bufferGraphics.setClip(0, 8, 176, 138);
            GameCanvas.bufferGraphics.drawImage(dialogImages[0], 0, 3, 20);
            GameCanvas.bufferGraphics.drawImage(dialogImages[0], 0, 141, 20);
            GameCanvas.bufferGraphics.drawImage(dialogImages[1],
                (176 - dialogImages[1].getWidth()) / 2,
                (138 - dialogImages[1].getHeight()) / 2 + 8, 20);
            drawShortString(texts[23][level], -1, 0);
            drawShortString(texts[0][0], -1, 176);
            releaseImages(dialogImages);
            System.gc();
    }

    // ========================================
    // UTILITIES
    // ========================================

    public static void clearRect(Graphics graphics, int x, int y, int w, int h) {
        // Only sets the clip. A negative origin is clamped to 0 and the size shrinks by the same
        // amount: x -5 with w 8 becomes x 0 with w 3, and w never drops below 0.
        if (x < 0) { w += x; if (w < 0) w = 0; x = 0; }
        if (y < 0) { h += y; if (h < 0) h = 0; y = 0; }
        graphics.setClip(x, y, w, h);
    }

    // ========================================
    // CLIPPING
    // ========================================

    public static void setClipBounded(Graphics graphics, int x, int y, int w, int h) {
        // Keeps drawing above y 192. For example, y 185 with h 16 becomes h 7, while y 200 with h
        // 8 gives h -8, and the clip is then moved off-screen with height 1 so that nothing
        // appears.
        if (y + h >= 192) {
            h = 192 - y;
        }
        if (h < 0) {
            x = screenWidth + 8;
            h = 1;
        }
        
        clearRect(graphics, x, y, w, h);
    }

    // ========================================
    // FULL-SCREEN PAINT
    // ========================================

    public static void drawBackdrop(Graphics graphics, Image image) {
        clearRect(graphics, 0, 0, 176, 208);
        graphics.drawImage(image, 0, 0, 20);
    }

    public static void drawSprite(Graphics graphics, Image image, int x, int y, boolean centered) {
        // With centered set, y is the vertical centre of the image, not its top.
        if (centered) {
            y -= image.getHeight() / 2;
        }
        setClipBounded(GameCanvas.bufferGraphics, x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, 20);
    }

    
    /**
     * Resets the clip to the full 176x208 before filling, so an earlier narrow clip cannot limit
     * the fill.
     */
    public static void clearScreen(int color) {
        clearRect(GameCanvas.bufferGraphics, 0, 0, 176, 208);
        GameCanvas.bufferGraphics.setColor(color);
        GameCanvas.bufferGraphics.fillRect(0, 0, 176, 208);
    }

    // ========================================
    // TEXT
    // ========================================

    public static void drawLines(short[][] lines, int x, int y) {
        // -1 centres the lines in a 159-px band starting at y 49 (3 lines give 49 + 67 = 116); -2
        // centres them on the full 208-px height. Each line is 8 px lower than the one before it.
        if (y == -1) {
            y = 49 + (159 - lines.length * 8) / 2;
        } else if (y == -2) {
            y = (208 - lines.length * 8) / 2;
        }
        for (int i = 0; i < lines.length; i++) {
            drawShortString(lines[i], x, y);
            y += 8;
        }
    }


    public static void drawBlock(short[][] lines, int y) {
        for (int i = 0; i < lines.length; i++) {
            drawShortString(lines[i], -1, y);
            y += 8;
        }
    }

    /**
     * Glyphs advance 6 px although cells are 8 px wide. x -1 centres the text, so "HELLO" starts
     * at (176 - 30) / 2 = 73, and y -1 means 124.
     */
    public static void drawString(Graphics graphics, String text, int x, int y) {
        if (x == -1) {
            x = (176 - text.length() * 6) / 2;
        }
        if (y == -1) {
            y = 124;
        }
        for (int i = 0; i < text.length(); i++) {
            drawGlyph(graphics, text.charAt(i), x + i * 6, y);
        }
    }

    /**
     * Draws into GameCanvas.bufferGraphics, centring on the full array length even when the '_'
     * prefix is skipped.
     */
    private static void drawShortString(short[] str, int x, int y) {
        if (x == -1) {
            x = (176 - str.length * 6) / 2;
        }
        if (y == -1) {
            y = 124;
        }
        // lines starting with '_' skip their first three characters
        if (str.length > 0 && str[0] == 95) {
            // Characters from index 3 onward keep their usual slots, moved 9 px left. A centred
            // 10-character line gets x 58, then 49, so its first drawn character lands at 67.
            x -= 9;
            for (int i = 3; i < str.length; i++) {
                drawGlyph(GameCanvas.bufferGraphics, str[i], x + i * 6, y);
            }
        } else {
            for (int i = 0; i < str.length; i++) {
                drawGlyph(GameCanvas.bufferGraphics, str[i], x + i * 6, y);
            }
        }
    }

    /**
     * Code 92 moves x to 12 and skips the marker. Glyph positions remain x + i*6, so later
     * characters keep their index-based spacing.
     */
    public static void drawCodedString(Graphics graphics, short[] str, int x, int y) {
        if (x == -1) {
            x = (176 - str.length * 6) / 2;
        }
        if (y == -1) {
            y = 124;
        }
        for (int i = 0; i < str.length; i++) {
            if (str[i] == 92) {
                x = 12;
                i++;
            }
            // '^' followed by two digits: image index and row inside that image
            if (str[i] == 94) {
                x = 18;
                // Digit characters minus 48 give numbers: "^12" picks itemImages[1], clipped to
                // itemWidths[1] by 8 px and shifted up 16 px to show its third 8-px row. i += 2
                // then skips both digits.
                int imgIdx = str[i + 1] - 48;
                int subY = str[i + 2] - 48;
                GameCanvas.bufferGraphics.setClip(16 + i * 6, y, itemWidths[imgIdx], 8);
                GameCanvas.bufferGraphics.drawImage(itemImages[imgIdx], 16 + i * 6, y - subY * 8, 20);
                i += 2;
            } else {
                drawGlyph(graphics, str[i], x + i * 6, y);
            }
        }
    }

    // ========================================
    // SPRITES
    // ========================================

    public static void drawDigit(Graphics graphics, int idx, int x, int y) {
        clearRect(graphics, x, y, 8, 8);
        // digitImages[0] is a strip of 8 px digits side by side; idx picks the column.
        graphics.drawImage(digitImages[0], x - idx * 8, y, 20);
    }

    /**
     * Character codes are turned into cell indexes in icons[0], which has 8 cells per row. 'A'
     * (65) becomes 33, which is column 1 with a y offset of 32 (row 4). Codes from 12 to 31 all
     * become cell 32, and codes below 12 are used unchanged.
     */
    public static void drawGlyph(Graphics graphics, int chr, int x, int y) {
        // map the character code to a glyph index in the font sheet
        if (chr >= 256) {
            // Codes at or above 256 are shifted down first, so the range checks below see the
            // smaller value.
            chr -= 848;
        }
        if (chr == 168) {
            chr = 197;
        }
        if (chr >= 192) {
            chr -= 128;
        } else if (chr >= 32) {
            chr -= 32;
        } else if (chr >= 12) {
            chr = 32;
        }
        // The 8x8 clip ensures that only the selected cell of the sheet is shown.
        clearRect(graphics, x, y, 8, 8);
        graphics.drawImage(icons[0],
            x - (chr & 7) * 8,
            y - (chr & ~7),
            20);
    }

    /**
     * spriteImages[13] is treated as a sheet of 40x40 cells, three per row. Index 4 is column 1,
     * row 1, so the sheet is drawn at (-40, -40).
     */
    public static void drawCell(Graphics graphics, int index, int x, int y) {
        setClipBounded(graphics, x, y, 40, 40);
        graphics.drawImage(spriteImages[13],
            x - 40 * (index % 3),
            y - 40 * (index / 3),
            20);
    }
    
    // ========================================
    // IMAGE MANAGEMENT
    // ========================================

    public static void loadImages(Image[] images, short[] resourceIds) {
        // Each slot is cleared before loading, so a failed load leaves null rather than an older
        // image. The target array needs at least resourceIds.length slots. Resource 150 is loaded
        // as "/150.png".
        for (int i = 0; i < resourceIds.length; i++) {
            images[i] = null;
            int retry = 0;
            while (images[i] == null && retry++ < 3) {
                try {
                    images[i] = Image.createImage("/" + resourceIds[i] + ".png");
                } catch (Exception err) {
                    err.printStackTrace();
                }
                System.gc();
            }
            if (images[i] == null) {
                GameCanvas.midlet.onError("img /" + resourceIds[i] + ".png");
            }
        }
    }

    public static void releaseImages(Image[] images) {
        // A null array is accepted; memory is still collected.
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        System.gc();
    }

    // ========================================
    // RESOURCE LOADING
    // ========================================

    public static void loadBytes(short[] dest, String path, int length) {
        try {
            // Each call opens the resource from its start, so loadAssets rereads the two header
            // bytes and starts parsing the body at 2.
            InputStream stream = path.getClass().getResourceAsStream(path);
            for (int i = 0; i < length; i++) {
                byte raw = (byte) stream.read();
                dest[i] = (short) (raw < 0 ? raw + 256 : raw);
            }
            stream.close();
        } catch (Exception err) {
            System.out.println("Error while loading file");
            err.printStackTrace();
        }
    }

    // text file: 2-byte little-endian length, then 36 blocks ended by 0 with lines split by '\n'
    public static void loadAssets(String path) {
        // The old texts are dropped and memory collected before the new buffers are allocated.
        texts = (short[][][]) null;
        System.gc();
        texts = new short[36][][];
        short[] header;
        loadBytes(header = new short[2], path, 2);
        // Little-endian: bytes 0x10 and 0x02 give 0x0210 = 528, so 530 bytes are read and the body
        // is parsed from index 2.
        int totalBytes = (header[1] << 8) | header[0];
        short[] rawBytes;
        loadBytes(rawBytes = new short[totalBytes + 2], path, totalBytes + 2);
        int pos = 2;
        for (int block = 0; block < 36; block++) {
            // The line count is the number of '\n' codes before the block's 0, plus one.
            int lineCount = 1;
            for (int j = pos; rawBytes[j] != 0; j++) {
                if (rawBytes[j] == 10) lineCount++;
            }
            texts[block] = new short[lineCount][];
            for (int line = 0; line < lineCount; line++) {
                int charCount = 0;
                for (int j = pos; rawBytes[j] != 10 && rawBytes[j] != 0; j++) {
                    charCount++;
                }
                // An empty line is stored as one space (32), so that no line array has length 0.
                if (charCount == 0) charCount = 1;
                texts[block][line] = new short[charCount];
                int idx = 0;
                while (rawBytes[pos] != 10 && rawBytes[pos] != 0) {
                    texts[block][line][idx++] = rawBytes[pos++];
                }
                if (idx == 0) texts[block][line][idx] = 32;
                // Skips the '\n' or the closing 0; after the last line of a block, this moves pos
                // onto the next block.
                pos++;
            }
        }
        System.gc();
    }
}
