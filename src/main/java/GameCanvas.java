/*
 * Runs the whole game on one full-screen canvas: a background thread ticks about every 25 ms and
 * dispatches on Renderer.state to the intro slideshow, the sliding menu, dialogs, scroll lists,
 * in-game frames and ending screens, then repaints. All drawing goes into a 176x208 off-screen
 * buffer, which paint copies to the screen at Renderer's offset. Key handlers only set the shared
 * inputCommand code, and the state handlers read it and clear it on a later tick. Starting and
 * releasing a stage loads and frees image groups through Renderer. A single 127-byte record in the
 * record store holds high scores, resume progress and option flags, and it is written back at
 * fixed points in the flow.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the game loop thread on this instance; the
 * loop's timed wait also synchronizes on this instance.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Set by initMenu and cleared by closeMenu; updateMenu rebuilds the menu whenever this is false.
   */
  private boolean menuOpen = false;
  /**
   * Set only when the record table is reached from an ending screen; leaving that table then
   * resets the bar to the first entry.
   */
  private boolean showingTitle;
  /**
   * Strip holding every menu label, one 8-pixel row per entry, built once and reused on later menu
   * openings.
   */
  private Image menuImage = null;
  private Graphics menuGraphics = null;
  /**
   * True while the chosen entry's own screen replaces the sliding bar.
   */
  private boolean menuActive;
  /**
   * Keeps static entry screens (record table, text page) from being redrawn on every tick.
   */
  private boolean itemDrawn;
  /**
   * Set by dialogs and lists that hand control back to the menu, so updateMenu closes the active
   * entry on its next tick.
   */
  private boolean exitRequested;
  private int menuIndex;
  /**
   * Counts down from 6 to 0 while the bar slides; 0 means the label is settled.
   */
  private int slideStep;
  /**
   * -1 when moving to the next entry, 1 when moving to the previous one.
   */
  private int slideDir;
  private int animFrame;
  /**
   * Column 0..5 of the high-score name being edited, or -1 when no name is being edited.
   */
  private int cursor;
  /**
   * High-score row 0..9 shown or edited on the name-entry screen.
   */
  private int slot;
  private int scrollPos;
  /**
   * Row offset last drawn; -1 forces the first draw after initScrollList.
   */
  private int drawnScrollPos;
  private short[][] listItems;
  private int listX;
  private int listY;
  private int listWidth;
  private int listHeight;
  /**
   * 0 returns to the menu on fire over the menu backdrop; 1 starts the stage on fire over a black
   * box.
   */
  private int listStyle;
  /**
   * Chooses the dialog layout in updateDialog and drawDialogCursor, and the action table in
   * handleDialogAction.
   */
  public static int menuMode;
  /**
   * Filled by initDialog as (line index, action digit) pairs; its 14 slots leave room for seven
   * selectable lines.
   */
  public static int[] menuEntries = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
  public static short[][] menuItems;
  private static int selIndex;
  private static int itemCount;
  /**
   * Last drawn arrow positions, kept so drawDialogCursor can erase them on the next tick.
   */
  private int arrowLeftX;
  private int arrowRightX;
  private int arrowY;
  /**
   * Counts dialog ticks; a value divisible by 200 triggers a full redraw, so resetting it to 0
   * forces one.
   */
  private int blinkCounter;
  public static ParkanMidlet midlet;
  private boolean painting = false;
  /**
   * Static so the static stage setup methods can draw into the same buffer.
   */
  public static Graphics bufferGraphics = null;
  private Image bufferImage;
  /**
   * 1 up, 2 down, 3 left, 4 right, 5 fire; the digit keys 1, 9 and 7 give 6, 8 and 9.
   */
  public static int inputCommand;
  private static Random random;
  /**
   * Grows by 8 each intro tick; every 176 steps one intro picture is fully revealed.
   */
  private static int introFrame;
  private static boolean started = false;
  /**
   * Only used while loadConfig runs, and dropped at its end.
   */
  private static short[] configData;
  private static int configPos;
  // Save record: ten 12-byte high-score entries (6-char name, score at +8),
  // saved score at 120, stage (low nibble) and selected slot (high nibble) at 124,
  // option flags at 125, unlocked bonus progress at 126.
  public static byte[] saveData = null;
  /**
   * Reopened and closed on every load and every write.
   */
  public RecordStore recordStore = null;
  // Star field points as (x, y) pairs, one layer per row.
  private byte[][] starPoints = { { 3, 2, 27, 5, 41, 5, 15, 7, 34, 12, 7, 13, 8, 19, 19, 20, 14, 25, 27, 26, 37, 27, 4, 34,
    24, 37, 9, 39, 39, 42, 2, 43, 18, 44 },
    { 22, 4, 6, 6, 35, 8, 19, 13, 2, 15, 13, 16, 28, 16, 36, 20, 2, 24, 9, 29, 16, 32, 30, 33, 42, 34, 21, 40,
    13, 42, 34, 43 } };
  private int[] starColors = { 5613311, 11075583 };
  /**
   * Stages 0..5 form the normal run; stages 6, 7 and 8 are chosen from the bonus dialog.
   */
  public static int stage;
  /**
   * Score carried between stages and into the record table at the end.
   */
  public static int savedProgress;
  /**
   * Score at stage start, restored on a retry or saved on giving up.
   */
  public static int startProgress;
  /**
   * Copied into Hud.lives at stage start: 3 for a new or resumed game, 2 after a retry.
   */
  public static int savedMode;
  /**
   * Countdown for the stage-end screens, decremented by renderFrame in states 200 and 220.
   */
  public static int timer;
  /**
   * Slot 0..2 kept in the high nibble of saveData[124].
   */
  public static int selectedSlot;
  /**
   * False only in stage 7, and copied into Hud.bonusActive.
   */
  public static boolean isNormalMode;
  public static boolean busy;
  public static int phase;
  public static int[] selection = { 0, -1, -1 };
  public static Player ship;
  public static Hud hud;
  public static LevelTrack world;
  public static SpritePool enemies;
  public static SpritePool items;
  
  /**
   * Loads the stage's images and track, creates fresh Hud and Player objects, and copies the
   * carried score and lives into Hud. With withDialog the stage's text is shown first as a style-1
   * scroll list, whose fire key then calls setupStage; without it, the stage starts at once.
   * releaseStage must have freed the previous stage before this runs again.
   */
  private void startStage(boolean withDialog)
  {
    Renderer.loadImages(Renderer.helperImages, Renderer.helperIds[stage]);
    Renderer.prepareScrolling(stage);
    // Stage 7 builds its track from -1 instead of its own number.
    if (stage != 7) {
      world = new LevelTrack(stage);
    } else {
      world = new LevelTrack(-1);
    }
    Renderer.loadImages(Renderer.spriteImages, Renderer.spriteIds);
    Renderer.loadImages(Renderer.shotImages, Renderer.shotIds);
    Renderer.loadImages(Renderer.frameImages, Renderer.heroIds);
    Renderer.loadImages(Renderer.itemImages, Renderer.itemIds);
    Renderer.loadImages(Renderer.decorImages, Renderer.decorIds);
    hud = new Hud();
    ship = new Player(0);
    isNormalMode = (stage != 7);
    Hud.bonusActive = isNormalMode;
    startProgress = savedProgress;
    busy = false;
    phase = 0;
    selection[0] = 0;
    selection[1] = -1;
    selection[2] = -1;
    Hud.score = savedProgress;
    Hud.lives = savedMode;
    Hud.shield = 533;
    // Only stages below 6 are stored as resume points, in the low nibble, and the slot nibble is
    // kept.
    if (stage < 6)
    {
      saveData[124] = ((byte)(saveData[124] & 0xF0 | stage & 0xF));
      writeSave();
    }
    // At the loop's minimum of 25 ms per tick, 176 ticks last at least 4.4 seconds.
    timer = 176;
    if (withDialog)
    {
      // Region y 152, height 56 gives (56 - 16) / 8 = 5 text rows starting at y 160.
      initScrollList(Renderer.texts[24 + stage], 0, 152, 176, 56, 1);
    }
    else
    {
      setupStage();
    }
  }
  
  /**
   * Creates the sprite pools, loads boss images for stages 4..6 (codeGroups 0..2), draws the first
   * background and HUD, then sets state 100 so run starts calling renderFrame.
   */
  private static void setupStage()
  {
    enemies = new SpritePool(0, 60);
    items = new SpritePool(3, 12);
    if ((stage >= 4) && (stage <= 6)) {
      Renderer.loadImages(Renderer.bossImages, Renderer.codeGroups[(stage - 4)]);
    }
    Renderer.clearScreen(0);
    Renderer.fillBackground(bufferGraphics);
    Renderer.beginFrame(bufferGraphics);
    hud.draw();
    Renderer.state = 100;
  }
  
  /**
   * Frees everything startStage and setupStage created so the next stage or the menu can load its
   * own images; System.gc afterwards asks for the memory back.
   */
  private static void releaseStage()
  {
    hud = null;
    world.dispose();
    world = null;
    Player.releaseSlots();
    ship = null;
    enemies.release();
    enemies = null;
    items.release();
    items = null;
    Renderer.releaseBackground();
    Renderer.releaseImages(Renderer.shotImages);
    Renderer.releaseImages(Renderer.helperImages);
    Renderer.releaseImages(Renderer.spriteImages);
    Renderer.releaseImages(Renderer.frameImages);
    Renderer.releaseImages(Renderer.itemImages);
    Renderer.releaseImages(Renderer.decorImages);
    Renderer.releaseImages(Renderer.bossImages);
    System.gc();
  }
  
  /**
   * Runs one gameplay tick: clear, update, collide, draw. States 220 (stage cleared) and 200
   * (stage lost) also count down timer and then move on to the next stage, a dialog or an ending
   * picture.
   */
  private void renderFrame()
  {
    // Option bit 0 off paints a black screen; on, it paints the stage background.
    if ((saveData[125] & 0x1) == 0)
    {
      Renderer.setClipBounded(bufferGraphics, 0, 0, 176, 208);
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 176, 208);
    }
    else
    {
      Renderer.fillBackground(bufferGraphics);
    }
    // Option bit 2 adds the star field.
    if ((saveData[125] & 0x4) == 4) {
      drawStars();
    }
    Renderer.beginFrame(bufferGraphics);
    // Updates run before collisions and drawing, so every test uses this frame's positions.
    items.update();
    enemies.update();
    world.update();
    ship.update();
    // Sprite records are 8 shorts: [0] kind, [1] x, [2] y, [3] width, [4] height;
    // only records with a positive [6] are tested against the level layers.
    for (int idx = 0; idx < enemies.active.length; idx++) {
      if (enemies.active[idx])
      {
        if (enemies.spriteData[(idx * 8 + 6)] > 0)
        {
          short x1 = enemies.spriteData[(idx * 8 + 1)];
          short y1 = enemies.spriteData[(idx * 8 + 2)];
          int y2 = y1 + enemies.spriteData[(idx * 8 + 4)];
          // Kind-2 records with zero width test a box reaching the right edge (x 176) against both
          // layers and are never deactivated by the hit; other records are deactivated by the
          // first layer they touch, top before bottom.
          if (enemies.spriteData[(idx * 8 + 0)] == 2)
          {
            if (enemies.spriteData[(idx * 8 + 3)] == 0)
            {
              SpritePool top = LevelTrack.topLayer;
              // The top layer gets the high byte of word [7] as the last argument, while the
              // bottom layer always gets 1.
              top.hit(x1, y1, 176, y2, enemies.spriteData[(idx * 8 + 7)] >> 8 & 0xFF);
              LevelTrack.bottomLayer.hit(x1, y1, 176, y2, 1);
            }
          }
          else
          {
            int x2 = x1 + enemies.spriteData[(idx * 8 + 3)];
            SpritePool top = LevelTrack.topLayer;
            if (top.hit(x1, y1, x2, y2, enemies.spriteData[(idx * 8 + 7)] >> 8 & 0xFF)) {
              enemies.active[idx] = false;
            } else if (LevelTrack.bottomLayer.hit(x1, y1, x2, y2, 1)) {
              enemies.active[idx] = false;
            }
          }
        }
      }
    }
    // Hud.score is overwritten from savedProgress every frame, so the shown score follows
    // savedProgress.
    Hud.score = savedProgress;
    // Draw order gives depth: bottom layer, items, enemies, top layer, ship, then HUD.
    LevelTrack.renderBottom(bufferGraphics);
    items.draw(bufferGraphics);
    enemies.draw(bufferGraphics);
    LevelTrack.renderTop(bufferGraphics);
    ship.render();
    Hud.drawIcon();
    Hud.drawScore();
    // Stage-cleared screen. When the countdown ends, stages other than 5 and 6 record bonus
    // unlocks, save, and move straight on to the next stage with its intro text. Stages 5 and 6
    // show an ending picture and enter state 300 instead.
    if (Renderer.state == 220)
    {
      if (--timer <= 0)
      {
        // Finishing stage 5 clears the resume stage to 0 and sets bonus progress to 3.
        if (stage == 5)
        {
          saveData[124] = ((byte)(saveData[124] & 0xF0));
          saveData[126] = 3;
          writeSave();
        }
        if ((stage != 5) && (stage != 6))
        {
          // Progress only rises: clearing stage 3 with progress 1 sets it to 2, and clearing stage
          // 1 with progress 2 leaves it unchanged.
          if ((stage == 1) && (saveData[126] < 1)) {
            saveData[126] = 1;
          } else if ((stage == 3) && (saveData[126] < 2)) {
            saveData[126] = 2;
          }
          writeSave();
          savedProgress = Hud.score;
          savedMode = Hud.lives;
          releaseStage();
          showSplash();
          Renderer.setLevel(stage + 1);
          delay(200L, true);
          stage += 1;
          startStage(true);
          return;
        }
        else
        {
          showSplash();
          savedProgress = Hud.score;
          releaseStage();
          Renderer.loadImages(Renderer.pictures, Renderer.introTables[0]);
          Renderer.drawBackdrop(bufferGraphics, Renderer.pictures[0]);
          Renderer.releaseImages(Renderer.pictures);
          Renderer.state = 300;
        }
      }
      else
      {
        if (stage == 5) {
          Renderer.drawLines(Renderer.texts[7], -1, -2);
        } else if (stage == 6) {
          Renderer.drawLines(Renderer.texts[4], -1, -2);
        } else {
          // texts[5] ends at x 85, the stage digit sits at x 85 and texts[6] starts at x 91; glyph
          // stage + 49 is '1' for stage 0.
          Renderer.drawLines(Renderer.texts[5], 85 - Renderer.texts[5][0].length * 6, -2);
          Renderer.drawLines(Renderer.texts[6], 91, -2);
          Renderer.drawGlyph(bufferGraphics, stage + 49, 85, 100);
        }
        // The unlock notice appears only while that unlock is still pending, so it is shown during
        // the countdown before the save at its end raises the progress.
        if ((stage == 1) && (saveData[126] < 1)) {
          Renderer.drawBlock(Renderer.texts[1], 168);
        } else if ((stage == 3) && (saveData[126] < 2)) {
          Renderer.drawBlock(Renderer.texts[2], 168);
        } else if ((stage == 5) && (saveData[126] < 3)) {
          Renderer.drawBlock(Renderer.texts[3], 168);
        }
      }
    }
    // Stage-lost screen: after the countdown, stages below 6 open the retry dialog (mode 6); other
    // stages show the second ending picture and enter state 320.
    if (Renderer.state == 200)
    {
      if (--timer <= 0)
      {
        if (stage < 6)
        {
          initDialog(Renderer.texts[9], 6);
        }
        else
        {
          showSplash();
          savedProgress = Hud.score;
          releaseStage();
          Renderer.loadImages(Renderer.pictures, Renderer.introTables[1]);
          Renderer.drawBackdrop(bufferGraphics, Renderer.pictures[0]);
          Renderer.releaseImages(Renderer.pictures);
          Renderer.state = 320;
        }
      }
      else {
        Renderer.drawLines(Renderer.texts[8], -1, -2);
      }
    }
  }
  
  /**
   * Each point moves left by 2 pixels per painted frame on layer 0 and by 4 on layer 1, wrapping
   * across the 176-pixel width; stored coordinates are scaled by 4. For example, layer 0 point x 3
   * at frame 10 gives 175 - (12 + 20) % 176 = 143.
   */
  private void drawStars()
  {
    Renderer.setClipBounded(bufferGraphics, 0, 0, 176, 208);
    for (int layer = 0; layer < starPoints.length; layer++)
    {
      bufferGraphics.setColor(starColors[layer]);
      for (int pt = 0; pt < starPoints[layer].length; pt += 2)
      {
        int px = 175 - (starPoints[layer][pt] * 4 + Renderer.frame * (layer * 2 + 2)) % 176;
        int py = starPoints[layer][(pt + 1)] * 4;
        bufferGraphics.drawLine(px, py, px, py);
      }
    }
  }
  
  /**
   * Resets all menu state and loads the menu images. It builds menuImage on the first call only,
   * then draws the full menu backdrop and refreshes the option markers. Callers that need a
   * particular entry or a high-score edit set it after calling this.
   */
  private void initMenu()
  {
    showingTitle = false;
    itemDrawn = false;
    menuActive = false;
    exitRequested = false;
    menuIndex = 0;
    slideStep = 6;
    slideDir = 0;
    animFrame = 0;
    cursor = -1;
    slot = 0;
    Renderer.loadImages(Renderer.images, Renderer.menuBg);
    Renderer.loadImages(Renderer.itemImages, Renderer.itemIds);
    if (menuImage == null)
    {
      menuImage = Image.createImage(176, 8 * Renderer.texts[11].length);
      menuGraphics = menuImage.getGraphics();
      for (int row = 0; row < Renderer.texts[11].length; row++)
      {
        Renderer.clearRect(menuGraphics, 0, row * 8, 176, 8);
        // Each label row gets the slice of the backdrop that lies under the bar at y 194, so a
        // label drawn from the strip matches the background around it.
        menuGraphics.drawImage(Renderer.images[0], 0, row * 8 - 194, 20);
        // Centers the label in 6-pixel glyphs: 10 characters give (176 - 60) / 2 = 58.
        int startX = (176 - Renderer.texts[11][row].length * 6) / 2;
        for (int col = 0; col < Renderer.texts[11][row].length; col++) {
          Renderer.drawGlyph(menuGraphics, Renderer.texts[11][row][col], startX + col * 6, row * 8);
        }
      }
    }
    Renderer.clearRect(bufferGraphics, 0, 0, 176, 208);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image in this class.
    bufferGraphics.drawImage(Renderer.images[0], 0, 0, 20);
    updateToggleIcons();
    menuOpen = true;
  }
  
  private void closeMenu()
  {
    Renderer.releaseImages(Renderer.images);
    Renderer.releaseImages(Renderer.itemImages);
    System.gc();
    menuOpen = false;
  }
  
  /**
   * Name-entry screen for high-score row slot. The 6-character name is drawn at y 125 from x 70,
   * the score at y 85, and the cursor icon blinks under the edited column at y 133, 8 frames on
   * and 8 off.
   */
  private void drawScoreScreen()
  {
    Renderer.clearRect(bufferGraphics, 0, 0, 176, 208);
    bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
    Renderer.drawLines(Renderer.texts[19], -1, 69);
    Renderer.drawBlock(Renderer.texts[18], 208 - Renderer.texts[18].length * 8 - 8);
    Renderer.drawLines(Renderer.texts[20], -1, 109);
    for (int col = 0; col < 6; col++) {
      Renderer.drawGlyph(bufferGraphics, saveData[(slot * 12 + col)], 70 + col * 6, 125);
    }
    if (Renderer.frame % 16 >= 8)
    {
      int cursorX = 70 + 6 * cursor;
      Renderer.clearRect(bufferGraphics, cursorX, 133, 8, 8);
      bufferGraphics.drawImage(Renderer.icons[1], cursorX, 133, 20);
    }
    int scoreValue = readInt(saveData, slot * 12 + 8);
    int divisor = 100000;
    // Prints six digits with leading zeros by stepping the divisor down from 100000: 4500 gives
    // 0,0,4,5,0,0.
    for (int col = 0; col < 6; col++)
    {
      int digit = scoreValue / divisor % 10;
      Renderer.drawGlyph(bufferGraphics, digit + 48, 70 + 6 * col, 85);
      divisor /= 10;
    }
  }
  
  /**
   * Draws all ten rows 14 pixels apart from y 61, with names at x 36, scores at x 104 and a dotted
   * filler string between.
   */
  private void drawRecordTable()
  {
    Renderer.clearRect(bufferGraphics, 0, 0, 176, 208);
    bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
    for (int rec = 0; rec < 10; rec++)
    {
      int rowY = 61 + rec * 14;
      for (int col = 0; col < 6; col++) {
        Renderer.drawGlyph(bufferGraphics, saveData[(rec * 12 + col)], 36 + col * 6, rowY);
      }
      int recScore = readInt(saveData, rec * 12 + 8);
      int recDiv = 100000;
      for (int col = 0; col < 6; col++)
      {
        int digit = recScore / recDiv % 10;
        Renderer.drawGlyph(bufferGraphics, digit + 48, 104 + 6 * col, rowY);
        recDiv /= 10;
      }
      Renderer.drawString(bufferGraphics, "....", -1, rowY);
    }
  }
  
  /**
   * Puts a new score into the descending table. It finds the first row whose score is less than or
   * equal to it, so ties place the new entry above the older one. Rows from there move down one,
   * and the last row is dropped. With scores 5000..500 in steps of 500, 2600 lands at row 5 and
   * the old 500 row disappears. A score below every row changes nothing.
   */
  private void insertRecord(int newScore)
  {
    int insertAt = -1;
    for (int rec = 0; rec < 10; rec++) {
      if (readInt(saveData, rec * 12 + 8) <= newScore)
      {
        insertAt = rec;
        break;
      }
    }
    if (insertAt == -1) {
      return;
    }
    for (int rec = 9; rec > insertAt; rec--) {
      for (int col = 0; col < 12; col++) {
        saveData[(rec * 12 + col)] = saveData[((rec - 1) * 12 + col)];
      }
    }
    writeInt(saveData, newScore, insertAt * 12 + 8);
    for (int col = 0; col < 6; col++) {
      // A new name starts as six 'A' characters (code 65).
      saveData[(insertAt * 12 + col)] = 65;
    }
    // Setting cursor to 0 switches updateMenu into name editing for this row.
    slot = insertAt;
    cursor = 0;
  }
  
  /**
   * Drives the menu in one of three modes per tick: editing a high-score name when cursor is 0 or
   * more, showing a chosen entry when menuActive is set, or animating the entry bar otherwise.
   */
  private void updateMenu()
  {
    if (!menuOpen) {
      initMenu();
    }
    if (cursor >= 0)
    {
      switch (inputCommand)
      {
      case 3: 
        inputCommand = 0;cursor -= 1;
        if (cursor < 0) {
          cursor = 5;
        }
        break;
      case 4: 
        inputCommand = 0;cursor = (cursor + 1) % 6;
        break;
      case 1: 
      {
        inputCommand = 0;
        // Letters cycle through the 96 codes 32..127: up from 127 wraps to 32, and down from 32
        // wraps to 127.
        int letter = saveData[(slot * 12 + cursor)] - 32;
        if (letter + 1 >= 96) {
          letter = 0;
        } else {
          letter++;
        }
        saveData[(slot * 12 + cursor)] = ((byte)(letter + 32));
        break;
      }
      case 2: 
      {
        inputCommand = 0;
        int letter = saveData[(slot * 12 + cursor)] - 32;
        if (letter - 1 < 0) {
          letter = 95;
        } else {
          letter--;
        }
        saveData[(slot * 12 + cursor)] = ((byte)(letter + 32));
        break;
      }
      // Fire ends editing, saves the name and shows the finished table as the records entry (index
      // 2).
      case 5: 
        inputCommand = 0;cursor = -1;
        writeSave();
        drawRecordTable();
        menuIndex = 2;
        return;
      }
      drawScoreScreen();
      return;
    }
    if (menuActive)
    {
      // Entries 0, 1 and 5 open dialogs (modes 1, 8 and 4), and entry 3 opens a scroll list. Each
      // of these changes Renderer.state, so updateMenu is not called again until something sets
      // state 20.
      if ((inputCommand != 5) && (!exitRequested)) {
        switch (menuIndex)
        {
        case 0: 
          initDialog(Renderer.texts[13], 1);
          break;
        case 1: 
          initDialog(Renderer.texts[33], 8);
          break;
        case 5: 
          initDialog(Renderer.texts[12], 4);
          return;
        case 2: 
          if (!itemDrawn)
          {
            drawRecordTable();
            itemDrawn = true;
          }
          break;
        case 3: 
          initScrollList(Renderer.texts[22], 0, 56, 176, 144, 0);
          break;
        case 4: 
          if (!itemDrawn)
          {
            Renderer.drawBackdrop(bufferGraphics, Renderer.images[1]);
            Renderer.drawLines(Renderer.texts[10], -1, -1);
            itemDrawn = true;
          }
          break;
        }
      } else {
        // Fire or an exit request from a dialog or list closes the entry and repaints the menu
        // backdrop.
        if (showingTitle)
        {
          showingTitle = false;
          menuIndex = 0;
          slideStep = 6;
          slideDir = 0;
        }
        menuActive = false;
        inputCommand = 0;
        exitRequested = false;
        Renderer.drawBackdrop(bufferGraphics, Renderer.images[0]);
      }
      return;
    }
    if ((inputCommand == 3) || (inputCommand == 4) || (inputCommand == 5))
    {
      if (inputCommand == 5)
      {
        menuActive = true;
        itemDrawn = false;
        inputCommand = 0;
        return;
      }
      if (inputCommand == 4)
      {
        slideStep = 6;
        slideDir = -1;
        menuIndex = ((menuIndex + 1) % Renderer.texts[11].length);
        animFrame = 0;
      }
      else if (inputCommand == 3)
      {
        slideStep = 6;
        slideDir = 1;
        menuIndex -= 1;
        if (menuIndex < 0) {
          menuIndex = (Renderer.texts[11].length - 1);
        }
        animFrame = 0;
      }
      inputCommand = 0;
    }
    int off;
    // Settled bar: the strip is drawn shifted up by menuIndex * 8 so the current label lands at y
    // 194.
    if (slideStep == 0)
    {
      Renderer.clearRect(bufferGraphics, 0, 194, 176, 8);
      bufferGraphics.drawImage(menuImage, 0, 194 - menuIndex * 8, 20);
      // The arrows blink 10 ticks on and 10 off, placed 18 pixels left of the label and 10 pixels
      // right of it.
      if (++animFrame % 20 < 10)
      {
        int arrowL = (176 - Renderer.texts[11][menuIndex].length * 6) / 2 - 18;
        Renderer.clearRect(bufferGraphics, arrowL, 194, 8, 8);
        bufferGraphics.drawImage(Renderer.icons[1], arrowL - 16, 194, 20);
        int arrowR = 176 - (176 - Renderer.texts[11][menuIndex].length * 6) / 2 + 10;
        Renderer.clearRect(bufferGraphics, arrowR, 194, 8, 8);
        bufferGraphics.drawImage(Renderer.icons[1], arrowR - 24, 194, 20);
      }
    }
    else
    {
      // menuIndex already holds the new entry, so menuIndex + slideDir is the entry being left. It
      // moves out from 0 while the new one comes in from the opposite side. With slideDir -1 at
      // step 6 the old label is at 0 and the new at 176; at step 3 they are at -88 and 88.
      off = (6 - slideStep) * slideDir * 176 / 6;
      int nextIdx = menuIndex + slideDir;
      if (nextIdx < 0) {
        nextIdx = Renderer.texts[11].length - 1;
      } else if (nextIdx >= Renderer.texts[11].length) {
        nextIdx = 0;
      }
      Renderer.clearRect(bufferGraphics, off, 194, 176, 8);
      bufferGraphics.drawImage(menuImage, off, 194 - nextIdx * 8, 20);
      int oldOff = -slideStep * slideDir * 176 / 6;
      Renderer.clearRect(bufferGraphics, oldOff, 194, 176, 8);
      bufferGraphics.drawImage(menuImage, oldOff, 194 - menuIndex * 8, 20);
      slideStep -= 1;
    }
  }
  
  /**
   * The 8-pixel bands above and below the region stay free for the scroll arrows, so the text area
   * starts 8 pixels lower and is 16 pixels shorter. Sets state 30 so run calls updateScrollList.
   */
  private void initScrollList(short[][] items, int x, int y, int width, int height, int style)
  {
    scrollPos = 0;
    drawnScrollPos = -1;
    listItems = items;
    listX = x;
    listY = (y + 8);
    listWidth = width;
    listHeight = (height - 16);
    listStyle = style;
    Renderer.state = 30;
  }
  
  private void updateScrollList()
  {
    // An up arrow is shown only when earlier lines exist, and the up key scrolls one line.
    if (scrollPos > 0)
    {
      if (inputCommand == 1) {
        scrollPos -= 1;
      }
      Renderer.clearRect(bufferGraphics, 84, listY - 8 - 3, 8, 8);
      if (listStyle == 0) {
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
      } else if (listStyle == 1) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 208);
      }
      if (Renderer.frame % 20 < 10) {
        bufferGraphics.drawImage(Renderer.icons[1], 84, listY - 8 - 3, 20);
      }
    }
    // The largest offset is the line count minus the visible rows: 30 lines in a 128-pixel area
    // (16 rows) allow offsets 0..14.
    if (scrollPos < listItems.length - listHeight / 8)
    {
      if (inputCommand == 2) {
        scrollPos += 1;
      }
      Renderer.clearRect(bufferGraphics, 84, listY + listHeight + 3, 8, 8);
      if (listStyle == 0) {
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
      } else if (listStyle == 1) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 208);
      }
      if (Renderer.frame % 20 < 10) {
        bufferGraphics.drawImage(Renderer.icons[1], 76, listY + listHeight + 3, 20);
      }
    }
    // For style 1, setupStage switches to gameplay but this tick still finishes the list redraw
    // below.
    if (inputCommand == 5) {
      switch (listStyle)
      {
      case 0: 
        inputCommand = 0;
        Renderer.state = 20;
        exitRequested = true;
        return;
      case 1: 
        inputCommand = 0;
        setupStage();
      }
    }
    inputCommand = 0;
    // Text is redrawn only when the offset changed, so a still list costs just the arrow blinking.
    if (drawnScrollPos != scrollPos)
    {
      if (listStyle == 0) {
        Renderer.drawBackdrop(bufferGraphics, Renderer.images[1]);
      } else if (listStyle == 1) {
        bufferGraphics.setClip(listX, listY - 8, listWidth, listHeight + 16);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(listX, listY - 8, listWidth, listHeight + 16);
      }
      for (int row = 0; (row < listHeight / 8) && 
        (scrollPos + row < listItems.length); row++) {
        Renderer.drawCodedString(bufferGraphics, listItems[(scrollPos + row)], -1, listY + row * 8);
      }
      drawnScrollPos = scrollPos;
    }
  }
  
  /**
   * Records which lines are selectable, resets the selection and the blink counter, and sets state
   * 24. The arrow positions start at 196, beyond the 176-pixel buffer, so the first erase touches
   * nothing visible.
   */
  private void initDialog(short[][] dialogItems, int mode)
  {
    // Selectable lines start with '_' followed by the action digit.
    itemCount = 0;
    for (int idx = 0; idx < dialogItems.length; idx++) {
      if ((dialogItems[idx].length > 0) && (dialogItems[idx][0] == 95))
      {
        menuEntries[(itemCount * 2)] = idx;
        // The action digit is the second character minus '0' (48).
        menuEntries[(itemCount * 2 + 1)] = (dialogItems[idx][1] - 48);
        itemCount += 1;
      }
    }
    menuMode = mode;
    menuItems = dialogItems;
    selIndex = 0;
    blinkCounter = 0;
    arrowLeftX = 196;
    arrowRightX = 196;
    arrowY = 0;
    Renderer.state = 24;
  }
  
  /**
   * The first tick and every 200th tick redraw the whole dialog; other ticks only erase the
   * previous arrows. The pair is then drawn again around the selected line, and a fire press runs
   * that line's action.
   */
  private void updateDialog()
  {
    if (blinkCounter++ % 200 == 0)
    {
      drawDialogCursor(true);
      if ((menuMode == 5) || (menuMode == 6)) {
        // Modes 5 and 6 center the text on the whole screen; other modes use the lower menu area.
        Renderer.drawLines(menuItems, -1, -2);
      } else {
        Renderer.drawLines(menuItems, -1, -1);
      }
    }
    else
    {
      drawDialogCursor(false);
    }
    int phase2;
    // Renderer.frame / 2 % 8 gives 0..7, and folding values above 4 makes the arrow offset run
    // 0,1,2,3,4,2,1,0.
    if ((phase2 = Renderer.frame / 2 % 8) > 4) {
      phase2 = 7 - phase2;
    }
    // The left arrow sits one glyph before the line, which is centered with room for two extra
    // glyphs, and the right arrow mirrors it. A 10-character line gives (176 - 72) / 2 = 52 plus
    // the bounce offset.
    int arrowLX = (176 - (menuItems[menuEntries[(selIndex * 2)]].length + 2) * 6) / 2 + phase2;
    int arrowPY;
    if ((menuMode == 5) || (menuMode == 6)) {
      arrowPY = (208 - menuItems.length * 8) / 2 + menuEntries[(selIndex * 2)] * 8;
    } else {
      arrowPY = 49 + (159 - menuItems.length * 8) / 2 + menuEntries[(selIndex * 2)] * 8;
    }
    Renderer.clearRect(bufferGraphics, arrowLX, arrowPY, 8, 8);
    bufferGraphics.drawImage(Renderer.icons[1], arrowLX - 24, arrowPY, 20);
    Renderer.clearRect(bufferGraphics, 176 - arrowLX - 8, arrowPY, 8, 8);
    bufferGraphics.drawImage(Renderer.icons[1], 176 - arrowLX - 16 - 8, arrowPY, 20);
    arrowLeftX = arrowLX;
    arrowRightX = (176 - arrowLX - 5);
    arrowY = arrowPY;
    switch (inputCommand)
    {
    case 1: 
      inputCommand = 0;selIndex -= 1;
      if (selIndex < 0) {
        selIndex = (itemCount - 1);
      }
      break;
    case 2: 
      // Selection wraps both ways among the itemCount selectable lines.
      inputCommand = 0;selIndex = (++selIndex % itemCount);
      break;
    case 5: 
      inputCommand = 0;
      handleDialogAction();
    }
  }
  
  /**
   * Erases either the whole dialog (erase true) or just the two 5x8 arrow cells, each mode over
   * its own backdrop. Modes 5 and 6 draw a boxed panel on top of the game screen instead.
   */
  private void drawDialogCursor(boolean erase)
  {
    switch (menuMode)
    {
    case 1: 
    case 2: 
    case 4: 
    case 7: 
    case 8: 
      if (erase)
      {
        Renderer.drawBackdrop(bufferGraphics, Renderer.images[1]);
      }
      else
      {
        Renderer.clearRect(bufferGraphics, arrowLeftX, arrowY, 5, 8);
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
        Renderer.clearRect(bufferGraphics, arrowRightX, arrowY, 5, 8);
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
      }
      break;
    case 3: 
      if (erase)
      {
        Renderer.drawBackdrop(bufferGraphics, Renderer.images[1]);
      }
      else
      {
        Renderer.clearRect(bufferGraphics, arrowLeftX, arrowY, 5, 8);
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
        Renderer.clearRect(bufferGraphics, arrowRightX, arrowY, 5, 8);
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
      }
      // In the bonus dialog, entry 0 needs progress 1, entry 1 needs 2 and entry 2 needs 3. A
      // locked entry shows texts[17] at y 188, drawn on frames where frame % 32 is 16 and cleared
      // where it is 0.
      if (((selIndex == 0) && (saveData[126] < 1)) || ((selIndex == 1) && (saveData[126] < 2)) || ((selIndex == 2) && (saveData[126] < 3)))
      {
        if (Renderer.frame % 32 == 16) {
          Renderer.drawLines(Renderer.texts[17], -1, 188);
        } else if (Renderer.frame % 32 == 0) {
          Renderer.clearRect(bufferGraphics, 0, 188, 176, 8);
          bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
        }
      }
      else
      {
        Renderer.clearRect(bufferGraphics, 0, 188, 176, 8);
        bufferGraphics.drawImage(Renderer.images[1], 0, 0, 20);
      }
      break;
    case 5: 
    case 6: 
      // Paints a one-pixel border around a 100x38 black panel at 38,84 when erasing, then only
      // blackens the arrow cells on later ticks.
      Renderer.setClipBounded(bufferGraphics, 37, 84, 102, 40);
      if (erase)
      {
        bufferGraphics.setColor(8421504);
        bufferGraphics.fillRect(37, 84, 102, 40);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(38, 85, 100, 38);
      }
      else
      {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(arrowLeftX, arrowY, 5, 8);
        bufferGraphics.fillRect(arrowRightX, arrowY, 5, 8);
      }
      break;
    }
  }
  
  /**
   * Runs the action digit of the selected line according to menuMode. Some actions open another
   * dialog, some start or leave a stage, some return to the menu through exitRequested, and state
   * 0 ends the game loop.
   */
  private void handleDialogAction()
  {
    switch (menuMode)
    {
    case 1: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 2: 
        initDialog(Renderer.texts[16], 3);
        return;
      case 1: 
        // A saved resume stage of 1..5 picks the start dialog text that includes a continue line.
        if (((saveData[124] & 0xF) > 0) && ((saveData[124] & 0xF) < 6)) {
          initDialog(Renderer.texts[15], 2);
        } else {
          initDialog(Renderer.texts[14], 2);
        }
        break;
      case 0: 
        inputCommand = 0;
        Renderer.state = 20;
        exitRequested = true;
        return;
      }
      return;
    case 2: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 4: 
        // Continue restores the stage and slot nibbles and the saved score at offset 120, with 3
        // lives.
        stage = (saveData[124] & 0xF);
        selectedSlot = (saveData[124] >> 4 & 0xF);
        savedMode = 3;
        savedProgress = readInt(saveData, 120);
        break;
      case 1: 
      case 2: 
      case 3: 
        stage = 0;
        selectedSlot = (menuEntries[(selIndex * 2 + 1)] - 1);
        savedMode = 3;
        savedProgress = 0;
        break;
      case 0: 
        initDialog(Renderer.texts[13], 1);
        return;
      default: 
        break;
      }
      // The chosen slot goes into the high nibble, and the stage nibble is left as it was.
      saveData[124] = ((byte)(saveData[124] & 0xF | selectedSlot << 4));
      closeMenu();
      
      showSplash();
      Renderer.setLevel(stage);
      delay(200L, true);
      startStage(true);
      return;
    case 3: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 3: 
        // A locked bonus entry does nothing and leaves the dialog open.
        if (saveData[126] < 3) {
          return;
        }
        stage = 6;
        // Stages 6 and 8 first ask for a slot (mode 7); stage 7 starts at once with slot 2.
        initDialog(Renderer.texts[14], 7);
        return;
      case 2: 
        if (saveData[126] < 2) {
          return;
        }
        stage = 8;
        initDialog(Renderer.texts[14], 7);
        return;
      case 1: 
        if (saveData[126] < 1) {
          return;
        }
        stage = 7;
        selectedSlot = 2;
        savedMode = 3;
        savedProgress = 0;
        closeMenu();
        
        showSplash();
        Renderer.setLevel(stage);
        delay(200L, true);
        startStage(true);
        return;
      case 0: 
        initDialog(Renderer.texts[13], 1);
      }
      return;
    case 4: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 2: 
        inputCommand = 0;
        Renderer.state = 20;
        exitRequested = true;
        break;
      case 1: 
        // State 0 ends the run loop, which then calls destroyApp.
        Renderer.state = 0;
      }
      return;
    case 5: 
      // Pause dialog: action 2 quits to the menu and frees the stage, and action 1 resumes play in
      // state 100.
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 2: 
        inputCommand = 0;
        Renderer.state = 20;
        showSplash();
        releaseStage();
        initMenu();
        break;
      case 1: 
        inputCommand = 0;
        Renderer.state = 100; }
      return;
    case 6: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 2: 
        inputCommand = 0;
        // Giving up saves the stage-start score at offset 120 and goes to the second ending
        // picture, where fire later inserts the score into the table.
        writeInt(saveData, startProgress, 120);
        writeSave();
        showSplash();
        savedProgress = Hud.score;
        releaseStage();
        Renderer.loadImages(Renderer.pictures, Renderer.introTables[1]);
        Renderer.drawBackdrop(bufferGraphics, Renderer.pictures[0]);
        Renderer.releaseImages(Renderer.pictures);
        Renderer.state = 320;
        break;
      case 1: 
        inputCommand = 0;
        showSplash();
        releaseStage();
        // Retry restarts the saved stage from its starting score with 2 lives and no intro text.
        savedProgress = startProgress;
        savedMode = 2;
        stage = (saveData[124] & 0xF);
        startStage(false);
      }
      return;
    case 7: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 3: 
      case 2: 
      case 1: 
        selectedSlot = (menuEntries[(selIndex * 2 + 1)] - 1);
        savedMode = 3;
        savedProgress = 0;
        showSplash();
        closeMenu();
        Renderer.setLevel(stage);
        delay(200L, true);
        startStage(true);
        return;
      case 0: 
        initDialog(Renderer.texts[16], 3);
      }
      return;
    case 8: 
      switch (menuEntries[(selIndex * 2 + 1)])
      {
      case 3: 
        // Option bits: bit 2 turns the stars on and off, and turning bit 1 on also turns bit 0 on.
        // Turning bit 0 off clears bit 1 too (& 5 keeps bits 0 and 2), so flags 7 become 4.
        saveData[125] ^= 0x4;
        updateToggleIcons();
        blinkCounter = 0;
        return;
      case 2: 
        saveData[125] ^= 0x2;
        if ((saveData[125] & 0x2) == 2) {
          saveData[125] |= 1;
        }
        updateToggleIcons();
        blinkCounter = 0;
        return;
      case 1: 
        saveData[125] ^= 0x1;
        if ((saveData[125] & 0x1) == 0) {
          saveData[125] &= 5;
        }
        updateToggleIcons();
        blinkCounter = 0;
        return;
      case 0: 
        writeSave();
        inputCommand = 0;
        Renderer.state = 20;
        exitRequested = true;
      }
      return;
    }
  }
  
  /**
   * Setup order matters: the text assets must be loaded before loadSave, which copies a default
   * name from them. started must be true before the thread starts, because run and paint both
   * check it.
   */
  public GameCanvas()
  {
    System.gc();
    midlet = ParkanMidlet.getMIDlet();
    Display.getDisplay(midlet).setCurrent(this);
    bufferImage = Image.createImage(176, 208);
    bufferGraphics = bufferImage.getGraphics();
    Renderer.setScreen(getWidth(), getHeight());
    Renderer.loadAssets("/lang.bin");
    // 127 bytes match the record layout described on saveData.
    saveData = new byte[127];
    loadSave();
    random = new Random();
    Renderer.loadImages(Renderer.icons, Renderer.iconSet);
    Renderer.loadImages(Renderer.digitImages, Renderer.digitIds);
    Renderer.clearScreen(0);
    introFrame = 0;
    Renderer.state = 15;
    loadConfig();
    started = true;
    System.gc();
    new Thread(this).start();
  }
  
  /**
   * Reads count values into each of the first 3 rows of table, advancing the shared configPos and
   * keeping the low 8 bits of each short.
   */
  private static void loadConfigTable(byte[][] table, int rows)
  {
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < rows; col++) {
        table[row][col] = ((byte)configData[(configPos++)]);
      }
    }
  }
  
  /**
   * Reads 160 shorts in a fixed order, and that order is the file layout. shotParams takes
   * 3x21, levelData 21, bulletData 12, enemyPoints 21, shotPower 15, speedTable 7 and enemyData 21,
   * which adds up to exactly 160.
   */
  private static void loadConfig()
  {
    configData = new short[160];
    Renderer.loadBytes(configData, "/pconfig.bin", 160);
    
    // Rows are allocated wider than loadConfig fills: levelData and enemyPoints get 7 of their 9
    // columns.
    Player.levelData = new byte[3][9];
    Player.bulletData = new byte[3][4];
    Player.enemyData = new byte[3][7];
    Renderer.enemyPoints = new byte[3][9];
    Renderer.shotPower = new byte[3][5];
    Player.speedTable = new byte[13];
    
    configPos = 0;
    // Renderer.shotParams is not allocated here, so it must already hold 3 by 3 rows of at least 7
    // bytes each.
    for (int row = 0; row < 3; row++) {
      loadConfigTable(Renderer.shotParams[row], 7);
    }
    loadConfigTable(Player.levelData, 7);
    loadConfigTable(Player.bulletData, 4);
    loadConfigTable(Renderer.enemyPoints, 7);
    loadConfigTable(Renderer.shotPower, 5);
    // Speed table is mirrored around index 6.
    for (int idx = 0; idx < 7; idx++)
    {
      // Each value v at position i sets speedTable[6 + i] = v and speedTable[6 - i] = -v. At i 0
      // both writes hit index 6, and the positive value wins.
      Player.speedTable[(6 - idx)] = ((byte)-configData[configPos]);
      Player.speedTable[(6 + idx)] = ((byte)configData[(configPos++)]);
    }
    loadConfigTable(Player.enemyData, 7);
    configData = null;
    System.gc();
  }
  
  private static void updateToggleIcons()
  {
    byte flags = saveData[125];
    for (int idx = 0; idx < 3; idx++)
    {
      short[] strip;
      if ((flags & 1 << idx) == 0) {
        strip = Renderer.texts[35][0];
      } else {
        strip = Renderer.texts[34][0];
      }
      short[] target = Renderer.texts[33][(2 + idx)];
      for (int col = 0; col < strip.length; col++) {
        target[(target.length - strip.length + col)] = strip[col];
      }
    }
  }
  
  /**
   * Loops until Renderer.state is 0. Each tick runs the handler for the current state, then
   * repaints and waits for the paint to finish. If the tick took under 25 ms it waits out the
   * rest, otherwise it yields. Long delay calls inside handlers stall the whole loop.
   */
  public final void run()
  {
    try
    {
      while (Renderer.state != 0)
      {
        long frameStart = System.currentTimeMillis();
        if ((started) && (bufferGraphics != null)) {
          switch (Renderer.state)
          {
          case 15: 
            // Every 176 steps the next of four pictures is loaded; at the fifth boundary the intro
            // waits 500 ms and hands over to the menu. Pictures after the first are held 2.5
            // seconds first, and the fourth gets another 1.5 seconds.
            if (introFrame % 176 == 0)
            {
              Renderer.releaseImages(Renderer.pictures);
              if (introFrame / 176 == 4)
              {
                delay(500L, false);
                Renderer.state = 20;
                break;
              }
              Renderer.loadImages(Renderer.pictures, Renderer.introFrames[(introFrame / 176)]);
              if (introFrame != 0) {
                delay(2500L, false);
              }
              if (introFrame / 176 == 3) {
                delay(1500L, false);
              }
            }
            // The picture is revealed from the center in a window that grows by 8 pixels per tick,
            // from 8 to 176 pixels over 22 ticks.
            int sliceW = introFrame % 176 + 8;
            Renderer.clearRect(bufferGraphics, (176 - sliceW) / 2, 0, sliceW, 208);
            bufferGraphics.drawImage(Renderer.pictures[0], 0, 0, 20);
            introFrame += 8;
            
            break;
          case 20: 
            updateMenu();
            break;
          case 100: 
          case 200: 
          case 220: 
            renderFrame();
            break;
          case 300: 
          case 320: 
            if (inputCommand == 5)
            {
              showSplash();
              // initMenu resets slot and cursor, so it must run before insertRecord sets them for
              // name editing. A score too low for the table leaves cursor at -1 and just shows the
              // table.
              initMenu();
              inputCommand = 0;
              insertRecord(savedProgress);
              Renderer.drawBackdrop(bufferGraphics, Renderer.images[1]);
              menuIndex = 2;
              menuActive = true;
              itemDrawn = false;
              showingTitle = true;
              Renderer.state = 20;
            }
            break;
          case 24: 
            updateDialog();
            break;
          case 30: 
            updateScrollList();
          }
        }
        repaint();
        serviceRepaints();
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - frameStart) < 25L) {
          synchronized (this)
          {
            // Waits on this object's monitor for the rest of the 25 ms frame.
            wait(25L - elapsed);
          }
        } else {
          Thread.yield();
        }
      }
    }
    catch (InterruptedException ie) {}
    // Reached when the loop ends on state 0 or when the wait is interrupted.
    midlet.destroyApp(true);
  }
  
  /**
   * The painting flag stops re-entry. Renderer.frame advances once per paint, so every blink and
   * scroll speed counts painted frames.
   */
  public final void paint(Graphics graphics)
  {
    if ((!painting) && (started))
    {
      painting = true;
      // dirty, set by showNotify, blackens the whole screen once so the area around the 176x208
      // buffer is cleared.
      if (Renderer.dirty)
      {
        Renderer.clearRect(graphics, 0, 0, Renderer.screenWidth, Renderer.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
        Renderer.dirty = false;
      }
      Renderer.clearRect(graphics, Renderer.offsetX, Renderer.offsetY, 176, 208);
      graphics.drawImage(bufferImage, Renderer.offsetX, Renderer.offsetY, 20);
      Renderer.frame += 1;
      painting = false;
    }
  }
  
  /**
   * Coming back to the foreground during gameplay opens the pause dialog instead of resuming play
   * directly.
   */
  public final void showNotify()
  {
    Renderer.dirty = true;
    if (Renderer.state == 100) {
      initDialog(Renderer.texts[9], 5);
    }
  }
  
  public final void hideNotify() {}
  
  /**
   * Clears the command first so an unmapped key leaves 0. In gameplay the -7 key code opens the
   * pause dialog. Otherwise the game action is mapped first and the digit-key codes second, so a
   * digit mapping takes precedence.
   */
  public final void keyPressed(int keyCode)
  {
    inputCommand = 0;
    if ((Renderer.state == 100) && (keyCode == -7))
    {
      initDialog(Renderer.texts[9], 5);
      return;
    }
    switch (getGameAction(keyCode))
    {
    case 1: 
      inputCommand = 1;
      break;
    case 6: 
      inputCommand = 2;
      break;
    case 2: 
      inputCommand = 3;
      break;
    case 5: 
      inputCommand = 4;
      break;
    case 8: 
      inputCommand = 5;
    }
    switch (keyCode)
    {
    // Codes 50..56 are the digit keys '2'..'8', giving 2, 4, 6, 8 and 5 the same meaning as the
    // direction and fire actions.
    case 50: 
      inputCommand = 1;
      break;
    case 52: 
      inputCommand = 3;
      break;
    case 54: 
      inputCommand = 4;
      break;
    case 56: 
      inputCommand = 2;
      break;
    case 53: 
      inputCommand = 5;
      break;
    case 55: 
      inputCommand = 9;
      break;
    case 49: 
      inputCommand = 6;
      break;
    case 57: 
      inputCommand = 8;
    }
  }
  
  /**
   * Releasing any key clears the command, so a held key only acts until release or until a handler
   * consumes it.
   */
  public final void keyReleased(int keyCode)
  {
    inputCommand = 0;
  }
  
  public final void keyRepeated(int keyCode) {}
  
  public final void pointerDragged(int x, int y) {}
  
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {}
  
  /**
   * Stores value little-endian: 4500 (0x1194) becomes the bytes 0x94, 0x11, 0, 0.
   */
  private static void writeInt(byte[] bs, int value, int offset)
  {
    bs[offset] = ((byte)(value & 0xFF));
    bs[(offset + 1)] = ((byte)(value >> 8 & 0xFF));
    bs[(offset + 2)] = ((byte)(value >> 16 & 0xFF));
    bs[(offset + 3)] = ((byte)(value >> 24 & 0xFF));
  }
  
  /**
   * Turns a signed byte into 0..255: -108 becomes 148.
   */
  private static int toUnsigned(byte b)
  {
    if (b < 0) {
      return b + 256;
    }
    return b;
  }
  
  /**
   * Reverses writeInt by joining four unsigned bytes, lowest byte first.
   */
  private int readInt(byte[] bs, int offset)
  {
    return toUnsigned(bs[offset]) + (toUnsigned(bs[(offset + 1)]) << 8) + (toUnsigned(bs[(offset + 2)]) << 16) + (toUnsigned(bs[(offset + 3)]) << 24);
  }
  
  /**
   * Reads record 1 into saveData. An empty store is first filled with defaults: scores 5000 down
   * to 500 in steps of 500, a six-character name from texts[21], saved score 0, stage 0 with slot
   * 1 (16), all three option bits on (7) and no bonus unlocked. Any store error is ignored, and
   * saveData keeps whatever had been filled by then.
   */
  private void loadSave()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("ParkanRMS", true);
      if (recordStore.getNumRecords() == 0)
      {
        for (int rec = 0; rec < 10; rec++)
        {
          writeInt(saveData, (10 - rec) * 500, rec * 12 + 8);
          for (int col = 0; col < 6; col++) {
            saveData[(rec * 12 + col)] = ((byte)Renderer.texts[21][0][col]);
          }
        }
        writeInt(saveData, 0, 120);
        saveData[124] = 16;
        saveData[125] = 7;
        saveData[126] = 0;
        // The first record added to a new record store gets ID 1, which is the ID every later read
        // and write uses.
        recordStore.addRecord(saveData, 0, 127);
      }
      else
      {
        recordStore.getRecord(1, saveData, 0);
      }
    }
    catch (Exception localException1) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception localException2) {}
  }
  
  /**
   * Overwrites record 1 with all 127 bytes and ignores any store error.
   */
  private void writeSave()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("ParkanRMS", true);
      recordStore.setRecord(1, saveData, 0, 127);
    }
    catch (Exception localException1) {}
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception localException2) {}
  }
  
  /**
   * Shows the loading text texts[0] centered, forces it onto the screen, then waits 200 ms.
   */
  private void showSplash()
  {
    Renderer.clearScreen(0);
    Renderer.drawLines(Renderer.texts[0], -1, -2);
    delay(200L, true);
  }
  
  /**
   * Busy-waits with yields, which blocks the calling thread (usually the game loop). repaintFirst
   * pushes the current buffer to the screen before the wait starts.
   */
  public final void delay(long duration, boolean repaintFirst)
  {
    long startTime = System.currentTimeMillis();
    if (repaintFirst)
    {
      repaint();
      serviceRepaints();
    }
    while (System.currentTimeMillis() - startTime < duration) {
      Thread.yield();
    }
  }
  
  /**
   * Discards one value, then divides the absolute value of the next by 43 and reduces it modulo
   * bound, so bound must be nonzero. With bound 10, a draw of 4300 gives 100 % 10 = 0.
   */
  public static int nextRandom(int bound)
  {
    random.nextInt();
    return Math.abs(random.nextInt()) / 43 % bound;
  }
}
