/*
 * Runs a fixed-size pool of game objects held as eight shorts per slot in one flat array plus a
 * parallel active-flag array, with the mode passed to the constructor choosing which movement, hit
 * and drawing routines apply. spawn fills the next free slot in ring order, update moves or lays
 * out every live slot, and draw renders them. draw also advances per-slot counters, namely the
 * countdown in field 7 and the beam and blink steps in field 6, so animation timing counts draw
 * calls as well as update calls. Field 7 acts as hit points while positive, and at zero or below
 * it counts down a destruction animation until the slot is freed. hit, collectBonus and fireShots
 * reach into GameCanvas statics: they add score to savedProgress, push new shots into
 * GameCanvas.enemies and drops into GameCanvas.items. Renderer.frame serves as the shared clock.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {
    /**
     * Fixed at construction. update and draw switch on it: 0 uses moveBullets and drawSprites, 1
     * the enemy and wave code, 2 moveLeft and drawDecor, and 3 moveLeftAlways and drawItems. hit
     * only acts in modes 1 and 2, and collectBonus and fireShots only in mode 1.
     */
    private int mode;
    // Eight shorts per slot: type, x, y, width, height, state, direction, value.
    public short[] spriteData;
    /**
     * Parallel to spriteData: entry i says whether the eight shorts starting at i * 8 belong to a
     * live slot. Clearing a flag is the only way a slot is freed, and nothing zeroes its shorts,
     * so a reused slot relies on spawn overwriting all eight.
     */
    public boolean[] active;
    /**
     * Ring cursor for spawn. It is left on the slot just filled, so the next spawn starts scanning
     * there and steps past it.
     */
    public int nextSlot;
    /**
     * Indexed by enemy type minus 3, so types 3 to 11 map to its nine entries. fireShots ORs the
     * entry into the low byte of a shot's field 7, which drawSprites and drawSprites' beam branch
     * read back with & 0xFF.
     */
    private int[] kindCodes = {0, 1, 2, 3, 4, 5, 0, 0, 5};
    /**
     * Also indexed by enemy type minus 3: the firing period in frames used by fireShots. The
     * entries equal to 1, for types 9 and 10, make (n % 1 == 2) impossible, so those types never
     * fire.
     */
    private int[] spawnIntervals = {40, 40, 40, 40, 40, 40, 1, 1, 40};
    /**
     * Latched true once by layoutWave6 and never reset for the life of the pool; drawEnemies reads
     * it to start the cycling blink on type 20 parts.
     */
    private boolean started = false;
    
    /**
     * Two lookup tables of signed offsets. Table 0 has 100 entries between 27 and 162 and is
     * indexed modulo its length by moveEnemies. Table 1 has 301 entries running from 0 up to 67,
     * down to -67 and back, and the layouts index it modulo 300 or as (n % 150) * 2, so only
     * indices 0 to 299 are reached.
     */
    private short[][] waveTables = {
        {
            94, 98, 102, 107, 111, 115, 119, 123, 127, 130,
            134, 137, 140, 143, 146, 149, 151, 153, 155, 157,
            158, 159, 160, 161, 161, 162, 161, 161, 160, 159,
            158, 157, 155, 153, 151, 149, 146, 143, 140, 137,
            134, 130, 127, 123, 119, 115, 111, 107, 102, 98,
            94, 90, 86, 81, 77, 73, 69, 65, 61, 58,
            54, 51, 48, 45, 42, 39, 37, 35, 33, 31,
            30, 29, 28, 27, 27, 27, 27, 27, 28, 29,
            30, 31, 33, 35, 37, 39, 42, 45, 48, 51,
            54, 58, 61, 65, 69, 73, 77, 81, 86, 90
        },
        
        {
            0, 1, 2, 4, 5, 7, 8, 9, 11, 12,
            14, 15, 16, 18, 19, 20, 22, 23, 24, 26,
            27, 28, 30, 31, 32, 33, 34, 36, 37, 38,
            39, 40, 41, 43, 44, 45, 46, 47, 48, 49,
            50, 51, 52, 52, 53, 54, 55, 56, 56, 57,
            58, 59, 59, 60, 61, 61, 62, 62, 63, 63,
            64, 64, 65, 65, 65, 66, 66, 66, 66, 66,
            67, 67, 67, 67, 67, 67, 67, 67, 67, 67,
            67, 67, 66, 66, 66, 66, 66, 65, 65, 65,
            64, 64, 63, 63, 62, 62, 61, 61, 60, 59,
            59, 58, 57, 56, 56, 55, 54, 53, 52, 52,
            51, 50, 49, 48, 47, 46, 45, 44, 43, 41,
            40, 39, 38, 37, 36, 34, 33, 32, 31, 30,
            28, 27, 26, 24, 23, 22, 20, 19, 18, 16,
            15, 14, 12, 11, 9, 8, 7, 5, 4, 2,
            1, 0, -1, -2, -4, -5, -7, -8, -9, -11,
            -12, -14, -15, -16, -18, -19, -20, -22, -23, -24,
            -26, -27, -28, -30, -31, -32, -33, -34, -36, -37,
            -38, -39, -40, -41, -43, -44, -45, -46, -47, -48,
            -49, -50, -51, -52, -52, -53, -54, -55, -56, -56,
            -57, -58, -59, -59, -60, -61, -61, -62, -62, -63,
            -63, -64, -64, -65, -65, -65, -66, -66, -66, -66,
            -66, -67, -67, -67, -67, -67, -67, -67, -67, -67,
            -67, -67, -66, -66, -66, -66, -66, -65, -65, -65,
            -64, -64, -63, -63, -62, -62, -61, -61, -60, -59,
            -59, -58, -57, -56, -56, -55, -54, -53, -52, -52,
            -51, -50, -49, -48, -47, -46, -45, -44, -43, -41,
            -40, -39, -38, -37, -36, -34, -33, -32, -31, -30,
            -28, -27, -26, -24, -23, -22, -20, -19, -18, -16,
            -15, -14, -12, -11, -9, -8, -7, -5, -4, -2,
            -1
        }
    };
    
    /**
     * Horizontal step per update for non-bullet shots in moveBullets; 29 is set in the constructor
     * and never changed.
     */
    private int scrollSpeed;
    /**
     * Public horizontal shift for the wave layouts, presumably set from outside. updateWave lowers
     * it by one per call down to 0, so every layout x built as offset + 176 + ... slides one pixel
     * left per frame until it settles.
     */
    public int offset;
    /**
     * Shared counter with two uses. drawEnemies loads 18 into it and counts it down to time a type
     * 15 blink. layoutWave6 resets it and then counts it up after the start, both to end the stage
     * after 220 and to push the parts down.
     */
    public int timer;
    
    /**
     * Builds maxCount empty slots. spawn indexes active[nextSlot] before checking the length, so
     * the pool needs maxCount of at least 1.
     */
    public SpritePool(int mode, int maxCount) {
        this.timer = 0;
        this.nextSlot = 0;
        this.mode = mode;
        this.spriteData = new short[maxCount * 8];
        this.active = new boolean[maxCount];
        
        for (int i = 0; i < maxCount; i++) {
            this.active[i] = false;
            // Empty slots get -20 in field 7, below every death threshold used in the draw
            // routines (-6, -15, -18), so a slot that is activated without rewriting field 7 would
            // not start mid-animation.
            this.spriteData[i * 8 + 7] = -20;
        }
        
        // timer is zeroed again here, which has the same effect as the first assignment.
        this.scrollSpeed = 29;
        this.timer = 0;
    }
    
    /**
     * Drops both arrays and requests a collection; afterwards every other method dereferences a
     * null array and throws NullPointerException, so this must be the last call on the pool.
     */
    public final void release() {
        this.spriteData = null;
        this.active = null;
        System.gc();
    }
    
    /**
     * Returns false without changing anything when every slot is active. y is taken as the
     * object's vertical center and stored as the top edge, and all eight values are narrowed to
     * short, so values outside the short range wrap.
     */
    public final boolean spawn(int spriteType, int x, int y, int width, int height, int animFrame, int direction, int param) {
        // Walks forward from nextSlot, wrapping at the end, until it finds a free slot or has made
        // active.length steps. For example, with four slots, nextSlot 2 and slots 2 and 3 busy,
        // the cursor moves 2 to 3 to 0 and stops on free slot 0.
        for (int attempts = 0; this.active[this.nextSlot] && attempts < this.active.length; attempts++) {
            this.nextSlot++;
            this.nextSlot %= this.active.length;
        }
        
        // After a full lap the cursor is back on a busy slot, which this catches as the pool being
        // full.
        if (this.active[this.nextSlot]) {
            return false;
        }
        
        this.active[this.nextSlot] = true;
        // This local shadows the offset field; it is only the base index of the slot's eight
        // shorts.
        int offset = this.nextSlot * 8;
        this.spriteData[offset + 0] = (short)spriteType;
        this.spriteData[offset + 1] = (short)x;
        // Example: y 100 and height 16 store a top of 92. Other modes' hit tests and drawing all
        // treat field 2 as the top edge.
        this.spriteData[offset + 2] = (short)(y - height / 2);
        this.spriteData[offset + 3] = (short)width;
        this.spriteData[offset + 4] = (short)height;
        this.spriteData[offset + 5] = (short)animFrame;
        this.spriteData[offset + 6] = (short)direction;
        this.spriteData[offset + 7] = (short)param;
        return true;
    }
    
    /**
     * Linear scan; true as soon as one flag is set, regardless of field 7, so slots still playing
     * a destruction animation count as active.
     */
    public final boolean isAnyActive() {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The rectangle runs from (x0, y0) to (x1, y1) with x1 and y1 as the far edges. Modes 0 and 3
     * never register hits.
     */
    public final boolean hit(int x0, int y0, int x1, int y1, int damage) {
        switch (this.mode) {
            case 1:
            case 2:
                return this.hitSprites(x0, y0, x1, y1, damage);
            default:
                return false;
        }
    }
    
    /**
     * Mode 1 only. Each live enemy is worth 40 points and has its field 7 zeroed without clearing
     * active, so the enemy then falls and plays its destruction blink through moveEnemies and
     * drawEnemies before its slot is freed.
     */
    public final void collectBonus() {
        if (this.mode != 1) {
            return;
        }
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                GameCanvas.savedProgress += 40;
                this.spriteData[i * 8 + 7] = 0;
            }
        }
    }
    
    /**
     * One simulation step, dispatched on mode. Mode 1 switches from free movement to the scripted
     * stage layout once GameCanvas.world.finished is set.
     */
    public final void update() {
        switch (this.mode) {
            case 0:
                this.moveBullets();
                break;
            case 1:
                if (!GameCanvas.world.finished) {
                    this.moveEnemies();
                } else {
                    this.updateWave();
                }
                break;
            case 2:
                this.moveLeft();
                break;
            case 3:
                this.moveLeftAlways();
        }
    }
    
    /**
     * Drawing is dispatched on the same modes as update. Several of these routines also decrement
     * or step fields 5, 6 and 7, so skipping draw stalls those animations.
     */
    public final void draw(Graphics g) {
        switch (this.mode) {
            case 0:
                this.drawSprites(g);
                break;
            case 1:
                this.drawEnemies(g);
                break;
            case 2:
                this.drawDecor(g);
                break;
            case 3:
                this.drawItems(g);
        }
    }
    
    /**
     * Damages every overlapping live slot, not just the first, and reports whether any was hit.
     * Only slots with positive field 7 can be hit, so dying slots are ignored.
     */
    private boolean hitSprites(int x0, int y0, int x1, int y1, int damage) {
        // A rectangle wholly outside the 0..176 by 0..208 area is rejected first; the rest is then
        // clamped to that area, so objects hanging past an edge can only be hit on their visible
        // part.
        if (x0 > 176 || x1 < 0 || y0 > 208 || y1 < 0) {
            return false;
        }
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 > 176) {
            x1 = 176;
        }
        if (y1 > 208) {
            y1 = 208;
        }
        
        boolean didHit = false;
        
        // Each candidate's box is computed from its stored top-left and its width and height
        // fields.
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                short sx = this.spriteData[i * 8 + 1];
                short sy = this.spriteData[i * 8 + 2];
                int ex = sx + this.spriteData[i * 8 + 3];
                int ey = sy + this.spriteData[i * 8 + 4];
                
                // The overlap test is strict on all four sides, so rectangles that only share an
                // edge do not count.
                if (x0 < ex && x1 > sx && y1 > sy && y0 < ey) {
                    // Mode 1 scoring: 20 per hit, plus 50 more when the hit drops field 7 to zero
                    // or below. Example: field 7 of 30 and damage 40 gives -10, which is reset to
                    // 0, for 70 points in total.
                    if (this.mode == 1) {
                        GameCanvas.savedProgress += 20;
                        // A short compound assignment narrows the result back to short implicitly.
                        this.spriteData[i * 8 + 7] -= damage;
                        if (this.spriteData[i * 8 + 7] <= 0) {
                            // A killed type 9 spawns an item into GameCanvas.items. The item's
                            // kind is 5 plus the enemy's direction field.
                            if (this.spriteData[i * 8 + 0] - 3 == 6) {
                                GameCanvas.items.spawn(
                                    5 + this.spriteData[i * 8 + 6], 
                                    this.spriteData[i * 8 + 1] + this.spriteData[i * 8 + 3] / 2 - Renderer.itemWidths[5 + this.spriteData[i * 8 + 6]] / 2, 
                                    this.spriteData[i * 8 + 2] + this.spriteData[i * 8 + 4] / 2, 
                                    Renderer.itemWidths[5 + this.spriteData[i * 8 + 6]], 
                                    16, 0, 0, 0
                                );
                            }
                            // Clamping to exactly 0 makes the destruction countdown in drawEnemies
                            // start from frame 0 however much overkill there was.
                            this.spriteData[i * 8 + 7] = 0;
                            GameCanvas.savedProgress += 50;
                        }
                        didHit = true;
                    } else if (this.spriteData[i * 8 + 0] > 1 && this.mode == 2) {
                        GameCanvas.savedProgress += 10;
                        this.spriteData[i * 8 + 7] -= damage;
                        // Field 7 is floored at 0 here too, so drawDecor's burst countdown always
                        // begins at 0.
                        if (this.spriteData[i * 8 + 7] <= 0) {
                            this.spriteData[i * 8 + 7] = 0;
                        }
                        didHit = true;
                    }
                }
            }
        }
        return didHit;
    }
    
    /**
     * Mode 1 only. Each live enemy may emit shots into GameCanvas.enemies when Renderer.frame
     * reaches its phase. Shot field 7 packs a kind code in the low byte and a value from
     * Renderer.shotParams, chosen by GameCanvas.selectedSlot, shot kind and enemy type, shifted
     * left 8 bits.
     */
    public final void fireShots() {
        if (this.mode != 1) {
            return;
        }
        
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                // Types below 15 are looked up at type minus 3 in spawnIntervals, kindCodes and
                // shotParams, so they must be 3 to 11; smaller types would index at a negative
                // position and throw.
                if (this.spriteData[i * 8 + 0] < 15) {
                    int interval = this.spawnIntervals[this.spriteData[i * 8 + 0] - 3];
                    // Adding i * 17 staggers slots with the same interval. Example: interval 40
                    // and slot 1 fire when (frame + 17) % 40 == 2, that is at frames 25, 65 and so
                    // on, while slot 0 fires at frames 2, 42 and so on.
                    if ((Renderer.frame + i * 17) % interval == 2) {
                        // Field 6 picks the shot kind, 0, 1 or 2. Any other value fires nothing.
                        switch (this.spriteData[i * 8 + 6]) {
                            case 0:
                                // Kinds 0 and 1 are placed with their right edge at the enemy's
                                // left edge, using the frame width stored at
                                // frameOffsets[kind][2], and centered on the enemy's vertical
                                // middle, because spawn subtracts half of the height passed in.
                                int param = Renderer.shotParams[GameCanvas.selectedSlot][0][this.spriteData[i * 8 + 0] - 3] << 8;
                                // The shot gets direction -1, which moveBullets turns into 4
                                // pixels left per update.
                                GameCanvas.enemies.spawn(
                                    0, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[0][2], 
                                    this.spriteData[i * 8 + 2] + this.spriteData[i * 8 + 4] / 2, 
                                    Renderer.frameOffsets[0][2], 
                                    Renderer.frameOffsets[0][3], 
                                    0, -1, this.kindCodes[this.spriteData[i * 8 + 0] - 3] | param
                                );
                                break;
                            case 1:
                                param = Renderer.shotParams[GameCanvas.selectedSlot][1][this.spriteData[i * 8 + 0] - 3] << 8;
                                GameCanvas.enemies.spawn(
                                    1, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[1][2], 
                                    this.spriteData[i * 8 + 2] + this.spriteData[i * 8 + 4] / 2, 
                                    Renderer.frameOffsets[1][2], 
                                    Renderer.frameOffsets[1][3], 
                                    0, -1, this.kindCodes[this.spriteData[i * 8 + 0] - 3] | param
                                );
                                break;
                            case 2:
                                param = Renderer.shotParams[GameCanvas.selectedSlot][2][this.spriteData[i * 8 + 0] - 3] << 8;
                                // Kind 2 starts at the enemy's left edge with width 0 and frame 2;
                                // moveBullets then grows its width by one per update and moves it
                                // by scrollSpeed.
                                GameCanvas.enemies.spawn(
                                    2, 
                                    this.spriteData[i * 8 + 1], 
                                    this.spriteData[i * 8 + 2] + this.spriteData[i * 8 + 4] / 2, 
                                    0, 
                                    Renderer.frameOffsets[2][5], 
                                    2, -1, this.kindCodes[this.spriteData[i * 8 + 0] - 3] | param
                                );
                        }
                    }
                } else if (this.spriteData[i * 8 + 0] == 15) {
                    // Type 15 fires on fixed phases of a 60-frame cycle, with patterns for stages
                    // 4 and 5 only. Field 5, which drawEnemies lowers from 3 to 2 below 450 hit
                    // points and from 2 to 1 below 200, gates the extra guns: above 1 adds a
                    // second shot, above 2 a third. These shots carry no kind code, so their low
                    // byte is 0.
                    switch (GameCanvas.stage) {
                        case 4:
                            int param;
                            // Phase 2 of each 60 frames fires kind 2 from a fixed point 31 pixels
                            // below the top.
                            if (Renderer.frame % 60 == 2) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][0][4] << 8;
                                GameCanvas.enemies.spawn(
                                    2, this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2] + 31, 0, Renderer.frameOffsets[2][5], 2, -1, param
                                );
                            }
                            // Directions -2 and -3 make these shots travel diagonally up-left and
                            // down-left in moveBullets.
                            if (this.spriteData[i * 8 + 5] > 1 && Renderer.frame % 60 == 22) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                                GameCanvas.enemies.spawn(
                                    1, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[1][6] + 8, 
                                    this.spriteData[i * 8 + 2] + 14, 
                                    Renderer.frameOffsets[1][6], 
                                    Renderer.frameOffsets[1][7], 
                                    1, -2, param
                                );
                            }
                            if (this.spriteData[i * 8 + 5] > 2 && Renderer.frame % 60 == 42) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                                GameCanvas.enemies.spawn(
                                    1, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[1][10] + 9, 
                                    this.spriteData[i * 8 + 2] + 48, 
                                    Renderer.frameOffsets[1][10], 
                                    Renderer.frameOffsets[1][11], 
                                    2, -3, param
                                );
                            }
                            break;
                        case 5:
                            if (Renderer.frame % 60 == 2) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][2][4] << 8;
                                GameCanvas.enemies.spawn(
                                    2, this.spriteData[i * 8 + 1] + 3, this.spriteData[i * 8 + 2] + 43, 0, Renderer.frameOffsets[2][5], 2, -1, param
                                );
                            }
                            if (this.spriteData[i * 8 + 5] > 2 && Renderer.frame % 60 == 32) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][2][4] << 8;
                                GameCanvas.enemies.spawn(
                                    2, this.spriteData[i * 8 + 1] + 1, this.spriteData[i * 8 + 2] + 22, 0, Renderer.frameOffsets[2][5], 2, -1, param
                                );
                            }
                            if (this.spriteData[i * 8 + 5] > 1 && Renderer.frame % 60 == 22) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                                GameCanvas.enemies.spawn(
                                    1, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[1][6] + 24, 
                                    this.spriteData[i * 8 + 2] + 7, 
                                    Renderer.frameOffsets[1][6], 
                                    Renderer.frameOffsets[1][7], 
                                    1, -2, param
                                );
                            }
                            if (this.spriteData[i * 8 + 5] > 2 && Renderer.frame % 60 == 42) {
                                param = Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                                GameCanvas.enemies.spawn(
                                    1, 
                                    this.spriteData[i * 8 + 1] - Renderer.frameOffsets[1][10], 
                                    this.spriteData[i * 8 + 2] + 58, 
                                    Renderer.frameOffsets[1][10], 
                                    Renderer.frameOffsets[1][11], 
                                    2, -3, param
                                );
                            }
                    }
                }
            }
        }
    }
    
    /**
     * Mode 0 movement. Types 0 and 1 step 4 pixels per update along a direction code. All other
     * types are treated as beams that grow and slide sideways.
     */
    private void moveBullets() {
        for (int i = 0; i < this.active.length; i++) {
            if (!this.active[i]) continue;
            // Each slot's eight shorts are read again every time rather than cached, so writes
            // made by drawSprites in between are seen.
            if (this.spriteData[i * 8 + 0] == 0 || this.spriteData[i * 8 + 0] == 1) {
                int nextX = this.spriteData[i * 8 + 1];
                int nextY = this.spriteData[i * 8 + 2];
                
                // Negative codes head left and positive codes head right. -2 and 2 also rise 4,
                // while -3 and 3 also fall 4. 4 and 5 rise or fall only on odd frames, about 2
                // pixels per update on average. Codes not listed, such as 0, leave the shot in
                // place.
                switch (this.spriteData[i * 8 + 6]) {
                    case -3:
                        nextX -= 4;
                        nextY += 4;
                        break;
                    case -2:
                        nextX -= 4;
                        nextY -= 4;
                        break;
                    case -1:
                        nextX -= 4;
                        break;
                    case 1:
                        nextX += 4;
                        break;
                    case 2:
                        nextX += 4;
                        nextY -= 4;
                        break;
                    case 3:
                        nextX += 4;
                        nextY += 4;
                        break;
                    // Renderer.frame % 2 == 1 alternates, so code 4 climbs at half the rate of
                    // code 2.
                    case 4:
                        nextX += 4;
                        if (Renderer.frame % 2 == 1) {
                            nextY -= 4;
                        }
                        break;
                    case 5:
                        nextX += 4;
                        if (Renderer.frame % 2 == 1) {
                            nextY += 4;
                        }
                }
                
                // A shot is freed once it lies entirely off the left edge or above the top, or
                // past x 176, or more than its own height below 208. The moved position is only
                // stored for shots that stay.
                if (nextX < -this.spriteData[i * 8 + 3] || nextX > 176 || nextY < -this.spriteData[i * 8 + 4] || nextY > 208 + this.spriteData[i * 8 + 4]) {
                    this.active[i] = false;
                } else {
                    this.spriteData[i * 8 + 1] = (short)nextX;
                    this.spriteData[i * 8 + 2] = (short)nextY;
                }
            } else {
                // Beams widen by one pixel each update.
                this.spriteData[i * 8 + 3]++;
                // The sign of field 6 gives the beam's direction. drawSprites steps the field
                // toward 3 or -3 without changing its sign, so the direction is stable.
                if (this.spriteData[i * 8 + 6] > 0) {
                    this.spriteData[i * 8 + 1] += this.scrollSpeed;
                    if (this.spriteData[i * 8 + 1] > 176) {
                        this.active[i] = false;
                    }
                } else {
                    this.spriteData[i * 8 + 1] -= this.scrollSpeed;
                    if (this.spriteData[i * 8 + 1] < 0) {
                        this.active[i] = false;
                    }
                }
            }
        }
    }
    
    /**
     * Mode 1 free movement, chosen by field 5. Live enemies move and are freed once fully past the
     * left edge. Dying enemies, which are still active with field 7 at zero or below, fall
     * instead.
     */
    private void moveEnemies() {
        short state;
        
        for (int i = 0; i < this.active.length; i++) {
            // Liveness is field 7 above zero; hit and collectBonus end it by writing 0 there.
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                int x = this.spriteData[i * 8 + 1];
                int y = this.spriteData[i * 8 + 2];
                
                // States 1 to 3 drift left at that many pixels per update, and states above 7 or
                // at 0 do not move.
                switch (state = this.spriteData[i * 8 + 5]) {
                    case 1: x--; break;
                    case 2: x -= 2; break;
                    case 3: x -= 3; break;
                    case 4:
                        x--;
                        // The vertical position comes from wave table 0, indexed by the already
                        // decremented x / 4 plus the frame, and is centered on the sprite's
                        // height. Example: x 100 becomes 99, 99 / 4 + frame 10 = 34, table 0 gives
                        // 151, and height 20 yields a top of 141.
                        y = this.waveTables[0][(x / 4 + Renderer.frame) % this.waveTables[0].length] - this.spriteData[i * 8 + 4] / 2;
                        break;
                    case 5:
                        x--;
                        y = this.waveTables[0][(x / 4 + Renderer.frame + 25) % this.waveTables[0].length] - this.spriteData[i * 8 + 4] / 2;
                        break;
                    case 6:
                        x--;
                        // State 6 climbs one pixel per update until its center reaches
                        // Renderer.fieldTop, then holds that height while drifting left.
                        if (y > Renderer.fieldTop - this.spriteData[i * 8 + 4] / 2) {
                            y--;
                        }
                        break;
                    case 7:
                        x--;
                        // State 7 sinks until its center reaches fieldTop plus five laneHeight
                        // units.
                        if (y < Renderer.fieldTop + Renderer.laneHeight * 5 - this.spriteData[i * 8 + 4] / 2) {
                            y++;
                        }
                }
                
                // An enemy is freed only by leaving to the left. Nothing here frees it for the top
                // or bottom.
                if (x < -this.spriteData[i * 8 + 3]) {
                    this.active[i] = false;
                } else {
                    this.spriteData[i * 8 + 1] = (short)x;
                    this.spriteData[i * 8 + 2] = (short)y;
                }
            } else if (this.active[i]) {
                this.spriteData[i * 8 + 2] = (short)(this.spriteData[i * 8 + 2] + Math.abs(this.spriteData[i * 8 + 7]) / 2);
            }
        }
    }
    
    /**
     * Scripted stage layout used once the world is finished. Each stage routine overwrites the
     * positions of its fixed slot indices from Renderer.frame, offset and LevelTrack data. A stage
     * above 6 only decays offset.
     */
    private void updateWave() {
        switch (GameCanvas.stage) {
            case 0: this.layoutWave0(); break;
            case 1: this.layoutWave1(); break;
            case 2: this.layoutWave2(); break;
            case 3: this.layoutWave3(); break;
            case 4: this.layoutWave4(); break;
            case 5: this.layoutWave5(); break;
            case 6: this.layoutWave6();
        }
        
        // offset stops at 0, so the layouts settle at their base x of 176 plus the pattern value.
        if (this.offset > 0) {
            this.offset--;
        }
    }
    
    /**
     * Stage 0 uses slots 0 to 2. levelPatterns holds five values per slot. The first is an x
     * offset and the second is a row count, multiplied by laneHeight, below groundY.
     */
    private void layoutWave0() {
        // Only live slots are placed. Dying ones keep their last position, because moveEnemies,
        // which would make them fall, is not called in this phase.
        for (int i = 0; i < 3; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                // x sways by one eighth of table 1, sampled at frame * 5 modulo 300, the same
                // value for all three slots, so the group sways together.
                this.spriteData[i * 8 + 1] = (short)(
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5] + this.offset + 176 + 
                    this.waveTables[1][Renderer.frame * 5 % 300] / 8
                );
                // Each slot's y adds 8/10 of a table 1 value at an even index, (frame + 5i) % 150
                // * 2, so the three slots bob 10 entries apart. Example: frame 3 and i 1 give
                // index 16, value 22 and a shift of 17.
                this.spriteData[i * 8 + 2] = (short)(
                    -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5 + 1] * Renderer.laneHeight + 
                    this.waveTables[1][(Renderer.frame + 5 * i) % 150 * 2] * 8 / 10
                );
            }
        }
    }
    
    /**
     * Same scheme as stage 0 for five slots, with the horizontal sway phased 3 entries apart per
     * slot.
     */
    private void layoutWave1() {
        for (int i = 0; i < 5; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                this.spriteData[i * 8 + 1] = (short)(
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5] + this.offset + 176 + 
                    this.waveTables[1][(Renderer.frame * 5 + 3 * i) % 300] / 8
                );
                // The vertical bob runs at twice the frame rate and at half the table amplitude.
                this.spriteData[i * 8 + 2] = (short)(
                    -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5 + 1] * Renderer.laneHeight + 
                    this.waveTables[1][(Renderer.frame * 2 + 5 * i) % 150 * 2] / 2
                );
            }
        }
    }
    
    /**
     * Five slots share the sliding x from levelPatterns with no sway.
     */
    private void layoutWave2() {
        for (int i = 0; i < 5; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                this.spriteData[i * 8 + 1] = (short)(
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5] + this.offset + 176
                );
                // Slot 0 sits on its pattern row and bobs at half amplitude.
                if (i == 0) {
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        LevelTrack.levelPatterns[GameCanvas.stage][i * 5 + 1] * Renderer.laneHeight + 
                        this.waveTables[1][Renderer.frame * 2 % 300] / 2
                    );
                } else {
                    // The other slots ignore the pattern row and swing around groundY at 5/4 of
                    // the table amplitude, 75 entries apart. Example: slot 2 at frame 0 reads
                    // index 150.
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][(Renderer.frame + 75 * i) % 300] * 5 / 4
                    );
                }
            }
        }
    }
    
    /**
     * Six slots share the sliding pattern x, and each group of slots gets its own vertical motion.
     */
    private void layoutWave3() {
        for (int i = 0; i < 6; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                this.spriteData[i * 8 + 1] = (short)(
                    LevelTrack.levelPatterns[GameCanvas.stage][i * 5] + this.offset + 176
                );
                // Slots 0 and 1 use the same quarter-amplitude wave 150 entries apart, so they
                // move in opposite directions.
                if (i == 0) {
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][Renderer.frame * 5 % 300] / 4
                    );
                } else if (i == 1) {
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][(Renderer.frame * 5 + 150) % 300] / 4
                    );
                } else if (i > 3) {
                    // Slots 4 and 5 take 150 * i modulo 300, which is 0 for slot 4 and 150 for
                    // slot 5, again in opposite directions, at 5/4 amplitude.
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][(Renderer.frame * 3 + 150 * i) % 300] * 5 / 4
                    );
                } else {
                    // Slots 2 and 3 land 150 entries apart too, at 75 and 225, at full amplitude.
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][(Renderer.frame * 2 + 75 + 150 * i) % 300]
                    );
                }
            }
        }
    }
    
    /**
     * Stage 4 ignores levelPatterns. Slot 0 and the rest get fixed base offsets of -60 and -90
     * from the sliding 176 + offset.
     */
    private void layoutWave4() {
        for (int i = 0; i < 6; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                // The shots of type 15 that fireShots aims relative to x and y come from the slot
                // placed here.
                if (i == 0) {
                    this.spriteData[i * 8 + 1] = (short)(
                        -60 + this.offset + 176 + this.waveTables[1][Renderer.frame * 5 % 300] / 8
                    );
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][Renderer.frame * 2 % 150 * 2] / 2
                    );
                } else {
                    // The other slots sway 20 entries apart per slot and bob at full amplitude, 50
                    // entries apart and 75 ahead of the sway.
                    this.spriteData[i * 8 + 1] = (short)(
                        -90 + this.offset + 176 + 
                        this.waveTables[1][(Renderer.frame * 5 + 20 * i) % 300] / 8
                    );
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][(Renderer.frame * 3 + 50 * i + 75) % 300]
                    );
                }
            }
        }
    }
    
    /**
     * Seven slots. Slot 0 is centered on its own width and height at a base point, and slots 1 to
     * 6 move relative to the same point.
     */
    private void layoutWave5() {
        for (int i = 0; i < 7; i++) {
            if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                if (i == 0) {
                    this.spriteData[i * 8 + 1] = (short)(
                        -15 + this.offset + 176 - this.spriteData[i * 8 + 3] / 2 + 
                        this.waveTables[1][Renderer.frame * 5 % 300] / 8
                    );
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][Renderer.frame % 150 * 2] / 2
                    );
                } else {
                    // Each other slot adds two thirds of table 1 to x and y at frame * 2 + 50i,
                    // with the y lookup 75 entries ahead of the x lookup, so the six slots are
                    // spread 50 entries apart around the base point.
                    this.spriteData[i * 8 + 1] = (short)(
                        -15 + this.offset + 176 - this.spriteData[i * 8 + 3] / 2 + 
                        this.waveTables[1][Renderer.frame * 5 % 300] / 8 + 
                        2 * this.waveTables[1][(Renderer.frame * 2 + 50 * i) % 300] / 3
                    );
                    this.spriteData[i * 8 + 2] = (short)(
                        -this.spriteData[i * 8 + 4] / 2 + Renderer.groundY + 
                        this.waveTables[1][Renderer.frame % 150 * 2] / 2 + 
                        2 * this.waveTables[1][(Renderer.frame * 2 + 50 * i + 75) % 300] / 3
                    );
                }
            }
        }
    }
    
    /**
     * Stage 6 places the four parts in slots 0 to 3 around one moving base point, fires from the
     * intact parts, and ends the stage once parts 1 to 3 are destroyed. It runs even for inactive
     * slots, so positions keep updating.
     */
    private void layoutWave6() {
        // Parts 1 to 3 count as done when field 5 has reached 2, which drawEnemies sets after
        // field 7 reaches 0, and when their blink counter in field 6 has run down to 0.
        if (!this.started) {
            boolean allReady = true;
            for (int i = 1; i < 4; i++) {
                // Part 0 is not checked, so only the three outer parts decide the start of the
                // ending.
                if (this.spriteData[i * 8 + 5] < 2 || this.spriteData[i * 8 + 6] != 0) {
                    allReady = false;
                }
            }
            if (allReady) {
                this.timer = 0;
                this.started = true;
            }
        } else {
            // After the start, timer grows once per call; since baseY adds timer, the parts also
            // slide down one pixel per frame.
            this.timer++;
            // After 220 further calls all four parts are freed.
            if (this.timer > 220) {
                for (int i = 0; i < 4; i++) {
                    this.active[i] = false;
                }
            }
        }
        
        // baseX and baseY are the same for every i within one call; they are recomputed inside the
        // loop.
        for (int i = 0; i < 4; i++) {
            int baseX = -75 + this.offset + 176 + this.waveTables[1][Renderer.frame * 5 % 300] / 8;
            // Renderer.fieldTop / 2 anchors the base vertically, and a third of a table 1 value
            // gives the bob.
            int baseY = this.timer + Renderer.fieldTop / 2 + this.waveTables[1][Renderer.frame * 4 % 300] / 3;
            // LevelTrack.bossRects holds four values per part. The first two give the part's
            // offset from the shared base.
            this.spriteData[i * 8 + 1] = (short)(baseX + LevelTrack.bossRects[i * 4]);
            this.spriteData[i * 8 + 2] = (short)(baseY + LevelTrack.bossRects[i * 4 + 1]);
            
            // Only parts 1 to 3 fire, and only while field 5 is below 2, meaning not yet
            // destroyed.
            if (i > 0 && this.spriteData[i * 8 + 5] < 2) {
                int shotParam;
                // The low byte 3 or 5 ORed into these params is the kind code that drawSprites
                // multiplies into a shot's upward lift.
                if (i == 1 && Renderer.frame % 60 == 2) {
                    shotParam = 3 | Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                    GameCanvas.enemies.spawn(
                        1, 
                        baseX + 40 - Renderer.frameOffsets[1][2], 
                        baseY + 11, 
                        Renderer.frameOffsets[1][2], 
                        Renderer.frameOffsets[1][3], 
                        0, -1, shotParam
                    );
                }
                // Part 2 fires four shots per 60-frame cycle, two of them together at phase 42
                // going in two diagonal directions.
                if (i == 2) {
                    if (Renderer.frame % 60 == 52) {
                        shotParam = Renderer.shotParams[GameCanvas.selectedSlot][2][4] << 8;
                        GameCanvas.enemies.spawn(
                            2, baseX + 13, baseY + 45, 0, Renderer.frameOffsets[2][5], 2, -1, shotParam
                        );
                    }
                    if (Renderer.frame % 60 == 12) {
                        shotParam = 5 | Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                        GameCanvas.enemies.spawn(
                            1, 
                            baseX + 13 - Renderer.frameOffsets[1][2], 
                            baseY + 97, 
                            Renderer.frameOffsets[1][2], 
                            Renderer.frameOffsets[1][3], 
                            0, -1, shotParam
                        );
                    }
                    // Frames 6 and 10 of frameOffsets[1] give the width and height of the diagonal
                    // shot frames 1 and 2.
                    if (Renderer.frame % 60 == 42) {
                        shotParam = 5 | Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                        GameCanvas.enemies.spawn(
                            1, 
                            baseX + 13 - Renderer.frameOffsets[1][6], 
                            baseY + 97, 
                            Renderer.frameOffsets[1][6], 
                            Renderer.frameOffsets[1][7], 
                            1, -2, shotParam
                        );
                    }
                    if (Renderer.frame % 60 == 42) {
                        shotParam = 5 | Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                        GameCanvas.enemies.spawn(
                            1, 
                            baseX + 13 - Renderer.frameOffsets[1][10], 
                            baseY + 97, 
                            Renderer.frameOffsets[1][10], 
                            Renderer.frameOffsets[1][11], 
                            2, -3, shotParam
                        );
                    }
                }
                // Part 3 fires at phase 32 from 127 pixels below the base.
                if (i == 3 && Renderer.frame % 60 == 32) {
                    shotParam = 3 | Renderer.shotParams[GameCanvas.selectedSlot][1][4] << 8;
                    GameCanvas.enemies.spawn(
                        1, 
                        baseX + 40 - Renderer.frameOffsets[1][2], 
                        baseY + 127, 
                        Renderer.frameOffsets[1][2], 
                        Renderer.frameOffsets[1][3], 
                        0, -1, shotParam
                    );
                }
            }
        }
    }
    
    /**
     * Mode 2 movement: one pixel left per update. The bounds check uses the moved x and the
     * unchanged y, and a slot that fails is freed without storing the new position.
     */
    private void moveLeft() {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                int x = this.spriteData[i * 8 + 1];
                short y = this.spriteData[i * 8 + 2];
                x--;
                // y never changes here, so the vertical tests only free objects that were spawned
                // outside the band from minus their height to 208 plus it.
                if (x < -this.spriteData[i * 8 + 3] || x > 176 || y < -this.spriteData[i * 8 + 4] || y > 208 + this.spriteData[i * 8 + 4]) {
                    this.active[i] = false;
                } else {
                    this.spriteData[i * 8 + 1] = (short)x;
                    this.spriteData[i * 8 + 2] = y;
                }
            }
        }
    }
    
    /**
     * Same as moveLeft except the moved position is stored even on the update that frees the slot.
     */
    private void moveLeftAlways() {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                int x = this.spriteData[i * 8 + 1];
                short y = this.spriteData[i * 8 + 2];
                x--;
                // Example: x 5 and width 4 give 4, which is kept; x -4 gives -5, which is below
                // -4, so the slot is freed.
                if (x < -this.spriteData[i * 8 + 3] || x > 176 || y < -this.spriteData[i * 8 + 4] || y > 208 + this.spriteData[i * 8 + 4]) {
                    this.active[i] = false;
                }
                this.spriteData[i * 8 + 1] = (short)x;
                this.spriteData[i * 8 + 2] = y;
            }
        }
    }
    
    /**
     * Mode 0 drawing. Types 0 and 1 draw one frame from their shot sheet. Other types draw a row
     * of 10-pixel beam tiles and step field 6 as an animation counter.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                if (this.spriteData[i * 8 + 0] == 0 || this.spriteData[i * 8 + 0] == 1) {
                    int m;
                    // Shots moving right are drawn unlifted. The others are raised by
                    // riseSteps[type] times the kind code in the low byte of field 7 plus 1; kind
                    // 0 still lifts by one step.
                    if (this.spriteData[i * 8 + 6] > 0) {
                        m = 0;
                    } else {
                        m = Renderer.riseSteps[this.spriteData[i * 8 + 0]] * ((this.spriteData[i * 8 + 7] & 0xFF) + 1);
                    }
                    // The shot's stored rectangle is passed to Renderer.setClipBounded before the
                    // sheet is drawn, shifted by the frame's x and y offsets taken from
                    // frameOffsets at field 5 * 4.
                    Renderer.setClipBounded(g, this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], this.spriteData[i * 8 + 3], this.spriteData[i * 8 + 4]);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the shifted image is placed by
                    // its top-left corner.
                    g.drawImage(
                        Renderer.shotImages[this.spriteData[i * 8 + 0]], 
                        this.spriteData[i * 8 + 1] - Renderer.frameOffsets[this.spriteData[i * 8 + 0]][this.spriteData[i * 8 + 5] * 4], 
                        this.spriteData[i * 8 + 2] - Renderer.frameOffsets[this.spriteData[i * 8 + 0]][this.spriteData[i * 8 + 5] * 4 + 1] - m, 
                        20
                    );
                } else {
                    // Beam tiles start at the stored x and repeat every 10 pixels toward the edge
                    // the beam points at.
                    int tileX = this.spriteData[i * 8 + 1];
                    int tileY = this.spriteData[i * 8 + 2];
                    int tileH = this.spriteData[i * 8 + 4];
                    if (this.spriteData[i * 8 + 6] > 0) {
                        // A right-pointing beam tiles from x to 176 using the full stored height.
                        while (tileX < 176) {
                            Renderer.setClipBounded(g, tileX, tileY, 10, tileH);
                            // The sheet is shifted by field 6 * 10 - 10, so values 1, 2 and 3 pick
                            // columns 0, 10 and 20; the row comes from frameOffsets[2] at field 5
                            // * 2.
                            g.drawImage(Renderer.shotImages[2], tileX - this.spriteData[i * 8 + 6] * 10 + 10, tileY - Renderer.frameOffsets[2][this.spriteData[i * 8 + 5] * 2], 20);
                            tileX += 10;
                        }
                        // The column steps once per draw and stops at 3, so the beam settles on
                        // its last column.
                        if (this.spriteData[i * 8 + 6] < 3) {
                            this.spriteData[i * 8 + 6]++;
                        }
                    } else {
                        // A left-pointing beam tiles from x down toward 0, taking its tile
                        // position before drawing, so it covers the pixels to the left of x. At x
                        // 0 or less nothing is drawn.
                        while (tileX > 0) {
                            tileX -= 10;
                            // Left tiles use a fixed clip height of 6 and choose the sheet row
                            // from 25 pixels down plus 6 per kind code in field 7's low byte.
                            Renderer.setClipBounded(g, tileX, tileY, 10, 6);
                            g.drawImage(
                                Renderer.shotImages[2], 
                                tileX - Math.abs(this.spriteData[i * 8 + 6]) * 10 + 10, 
                                tileY - 25 - (this.spriteData[i * 8 + 7] & 0xFF) * 6, 
                                20
                            );
                        }
                        // This mirrors the right branch: field 6 steps from -1 to -3 and holds
                        // there.
                        if (this.spriteData[i * 8 + 6] > -3) {
                            this.spriteData[i * 8 + 6]--;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws one cell of a 40 by 40 effect centered on the slot. Example: width 24 puts the cell 8
     * pixels left of the slot's x.
     */
    private void drawBlink(Graphics g, int i, int frame) {
        Renderer.drawCell(g, frame, this.spriteData[i * 8 + 1] + (this.spriteData[i * 8 + 3] - 40) / 2, this.spriteData[i * 8 + 2] + (this.spriteData[i * 8 + 4] - 40) / 2);
    }
    
    /**
     * Mode 1 drawing, split by type: types below 15 are ordinary enemies, 15 is a single large foe
     * drawn from a 2 by 2 grid of 64-pixel cells, and 20 marks the stage 6 parts, each drawn from
     * its own image.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < this.active.length; i++) {
            // The type test comes before the active test, so slot types are read even for free
            // slots.
            if (this.spriteData[i * 8 + 0] < 15) {
                if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                    Renderer.drawSprite(g, Renderer.spriteImages[this.spriteData[i * 8 + 0]], this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], false);
                } else if (this.active[i]) {
                    // A dying enemy keeps its sprite for the first six draws, while field 7 goes
                    // from 0 to -5, with the blink cell drawn over it. Blink frames |field 7| / 2
                    // run 0 to 9, and the slot is freed after the draw at -18, 19 draws in all.
                    if (this.spriteData[i * 8 + 7] > -6) {
                        Renderer.drawSprite(g, Renderer.spriteImages[this.spriteData[i * 8 + 0]], this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], false);
                    }
                    // The countdown lives in draw, so the enemy is freed only as it is drawn.
                    this.drawBlink(g, i, Math.abs(this.spriteData[i * 8 + 7]) / 2);
                    this.spriteData[i * 8 + 7]--;
                    if (this.spriteData[i * 8 + 7] < -18) {
                        this.active[i] = false;
                    }
                }
            } else if (this.spriteData[i * 8 + 0] == 15) {
                // Health bands pick the cell: 450 or more gives state 0, cell (0,0); 200 to 449
                // gives state 1, cell (64,0); below 200 gives state 2, cell (0,64).
                if (this.active[i] && this.spriteData[i * 8 + 7] > 0) {
                    int bossState;
                    if (this.spriteData[i * 8 + 7] >= 450) {
                        bossState = 0;
                    } else if (this.spriteData[i * 8 + 7] >= 200) {
                        bossState = 1;
                    } else {
                        bossState = 2;
                    }
                    Renderer.setClipBounded(g, this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], this.spriteData[i * 8 + 3], this.spriteData[i * 8 + 4]);
                    // bossState % 2 picks the column and bossState / 2 the row of the 64-pixel
                    // grid.
                    g.drawImage(Renderer.bossImages[0], this.spriteData[i * 8 + 1] - 64 * (bossState % 2), this.spriteData[i * 8 + 2] - 64 * (bossState / 2), 20);
                    // Field 5 steps down once per threshold crossing, 3 to 2 below 450 and 2 to 1
                    // below 200, each time starting an 18-draw blink through the shared timer;
                    // fireShots reads field 5 to choose how many guns fire.
                    if (this.spriteData[i * 8 + 5] == 3 && this.spriteData[i * 8 + 7] < 450) {
                        this.spriteData[i * 8 + 5]--;
                        this.timer = 18;
                    } else if (this.spriteData[i * 8 + 5] == 2 && this.spriteData[i * 8 + 7] < 200) {
                        this.spriteData[i * 8 + 5]--;
                        this.timer = 18;
                    }
                    // timer runs 17 down to 0, giving blink frames (17 - timer) / 2 from 0 to 8.
                    if (this.timer > 0) {
                        this.timer--;
                        this.drawBlink(g, i, (17 - this.timer) / 2);
                    }
                } else if (this.active[i]) {
                    // A destroyed type 15 keeps the state-2 cell while field 7 is above -6, then
                    // is freed after the same 19-draw countdown as ordinary enemies.
                    if (this.spriteData[i * 8 + 7] > -6) {
                        Renderer.setClipBounded(g, this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], this.spriteData[i * 8 + 3], this.spriteData[i * 8 + 4]);
                        g.drawImage(Renderer.bossImages[0], this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2] - 64, 20);
                    }
                    this.drawBlink(g, i, Math.abs(this.spriteData[i * 8 + 7]) / 2);
                    this.spriteData[i * 8 + 7]--;
                    if (this.spriteData[i * 8 + 7] < -18) {
                        this.active[i] = false;
                    }
                }
            } else if (this.spriteData[i * 8 + 0] == 20) {
                // Type 20 parts are drawn regardless of their active flag. The sheet is shifted
                // left by field 5 times the width, so each damage state shows the next frame
                // along.
                Renderer.setClipBounded(g, this.spriteData[i * 8 + 1], this.spriteData[i * 8 + 2], this.spriteData[i * 8 + 3], this.spriteData[i * 8 + 4]);
                g.drawImage(
                    Renderer.bossImages[i], 
                    this.spriteData[i * 8 + 1] - this.spriteData[i * 8 + 5] * this.spriteData[i * 8 + 3], 
                    this.spriteData[i * 8 + 2], 20
                );
                // Field 6 counts an 18-draw blink down after each state change; layoutWave6 waits
                // for it to reach 0.
                if (this.spriteData[i * 8 + 6] > 0) {
                    this.spriteData[i * 8 + 6]--;
                    this.drawBlink(g, i, (17 - this.spriteData[i * 8 + 6]) / 2);
                }
                // Once stage 6 has started, every part blinks continuously, offset 2 frames per
                // slot through a 9-frame cycle driven by timer.
                if (this.started) {
                    this.drawBlink(g, i, (this.timer / 2 + i * 2) % 9);
                }
                // Parts 1 to 3 advance state 0 to 1 when field 7 drops below 500, and state 1 to 2
                // once it reaches 0 or less; each step restarts the blink. Part 0 never changes
                // state here.
                if (i > 0 && ((this.spriteData[i * 8 + 5] == 0 && this.spriteData[i * 8 + 7] < 500) || (this.spriteData[i * 8 + 5] == 1 && this.spriteData[i * 8 + 7] <= 0))) {
                    this.spriteData[i * 8 + 6] = 18;
                    this.spriteData[i * 8 + 5]++;
                }
            }
        }
    }
    
    /**
     * Mode 2 drawing. Objects with positive field 7 draw their decorImages entry, and the rest
     * play a 24 by 24 burst and are then freed.
     */
    private void drawDecor(Graphics g) {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                short x = this.spriteData[i * 8 + 1];
                short y = this.spriteData[i * 8 + 2];
                short w = this.spriteData[i * 8 + 3];
                short h = this.spriteData[i * 8 + 4];
                // The clip is the stored rectangle and the image is drawn unshifted at the
                // top-left.
                if (this.spriteData[i * 8 + 7] > 0) {
                    Renderer.setClipBounded(g, x, y, w, h);
                    g.drawImage(Renderer.decorImages[this.spriteData[i * 8 + 0]], x, y, 20);
                } else {
                    // The burst is centered on the object. Example: a 40 by 40 object puts it 8
                    // pixels in on each axis.
                    int burstX = x + (w - 24) / 2;
                    int burstY = y + (h - 24) / 2;
                    int blinkFrame = Math.abs(this.spriteData[i * 8 + 7]) / 2;
                    Renderer.setClipBounded(g, burstX, burstY, 24, 24);
                    // Burst frames come from spriteImages[12], four per row: frame & 3 gives the
                    // column and frame / 4 the row. Example: field 7 at -10 gives frame 5, column
                    // 1, row 1.
                    g.drawImage(Renderer.spriteImages[12], burstX - 24 * (blinkFrame & 3), burstY - 24 * (blinkFrame / 4), 20);
                    this.spriteData[i * 8 + 7]--;
                    // Frames 0 to 7 are shown over 16 draws, field 7 running 0 to -15, before the
                    // slot is freed.
                    if (this.spriteData[i * 8 + 7] < -15) {
                        this.active[i] = false;
                    }
                }
            }
        }
    }
    
    /**
     * Mode 3 drawing: each item type cycles through four frames laid side by side in its
     * itemImages entry, one step per Renderer.frame.
     */
    private void drawItems(Graphics g) {
        for (int i = 0; i < this.active.length; i++) {
            if (this.active[i]) {
                short x = this.spriteData[i * 8 + 1];
                short y = this.spriteData[i * 8 + 2];
                // dir holds the slot's width field, which serves here as the stride between
                // frames.
                int f = Renderer.frame % 4;
                short dir = this.spriteData[i * 8 + 3];
                Renderer.setClipBounded(g, x, y, dir, this.spriteData[i * 8 + 4]);
                // With width 16 and frame % 4 equal to 3, the sheet shifts 48 pixels left and the
                // fourth cell shows in the clip.
                g.drawImage(Renderer.itemImages[this.spriteData[i * 8 + 0]], x - dir * f, y, 20);
            }
        }
    }
}
