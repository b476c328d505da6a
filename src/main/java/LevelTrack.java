/*
 * Runs one level's spawning. It loads a table of five-short event records, sorts it by time, and
 * on each update spawns enemies into topLayer, decor into bottomLayer and pickups into
 * GameCanvas.items when the running tick reaches an event's time. Below stage 7 the table plays
 * once; after a delay a closing wave spawns, and Renderer.state is set once that wave is cleared.
 * Stage 7 spawns random decor without end, and stage 8 replays random runs of the table with gaps
 * that shrink as a difficulty counter falls. Both pools and the lane targets are static, so each
 * construction replaces them and dispose releases them.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelTrack {
   /**
    * Frame counter compared with event times; it starts at 176, so events timed earlier are passed
    * over on the first update.
    */
   private int tick;
   /**
    * Offset of the next unplayed record in events; it moves only in steps of 5 from 0.
    */
   private int eventIndex;
   public static SpritePool topLayer;
   public static SpritePool bottomLayer;
   /**
    * Frames until the next decor spawn (or item spawn in stage 6), shared by every branch of
    * update.
    */
   public static int spawnTimer;
   /**
    * Time of the last sorted event for a normal level, the event count for level 8, and -1 with no
    * level; stage 8 uses it as a count when it picks a run start.
    */
   public static int levelEnd;
   public static int levelLength;
   /**
    * topLayer slot aimed at by each lane, -1 for none; only updateTargets fills it.
    */
   public static int[] laneTargets = new int[]{-1, -1};
   public boolean finished;
   /**
    * Frames to wait after the last event before the closing wave may spawn.
    */
   private int endDelay;
   /**
    * In stage 7, frames before kinds 0 and 1 may spawn again; it counts down only in stage 7 and 8
    * updates.
    */
   private int cooldown;
   private int itemTimer;
   private int hazardTimer;
   private int hazardCount;
   private int hazardIndex;
   private int lastHazardTime;
   /**
    * Falls by one per stage 7 or 8 update, floored at 0; each interval formula adds a share of it,
    * so spawns come faster as play goes on.
    */
   private int difficulty;
   /**
    * Short count per level file, each a multiple of 5 (375 is 75 events); it also sizes both event
    * arrays.
    */
   private short[] levelLengths = new short[]{375, 675, 670, 695, 805, 865, 145};
   // Boss parts for stage 6, four bytes each: unused, y, width, height
   public static byte[] bossRects = new byte[]{49, 30, 35, 76, 37, 0, 47, 30, 0, 30, 49, 76, 37, 106, 47, 31};
   /**
    * Indexed by stage and written to topLayer.offset when the closing wave spawns.
    */
   public static int[] levelTypes = new int[]{81, 81, 81, 91, 90, 90, 90};
   /**
    * Closing waves for stages 0 to 3, five ints per sprite; only the lane offset from y 104, the
    * sprite kind added to 3 and a spawn parameter (the second to fourth ints) are read.
    */
   public static int[][] levelPatterns = new int[][]{{-50, -1, 1, 0, 81, -50, 1, 1, 0, 81, -80, 0, 2, 1, 81}, {-80, 0, 3, 1, 81, -65, -1, 3, 0, 81, -65, 1, 3, 0, 81, -50, -2, 3, 1, 81, -50, 2, 3, 1, 81}, {-44, 0, 5, 2, 81, -62, -1, 4, 1, 81, -80, -2, 3, 1, 81, -62, 1, 4, 1, 81, -80, 2, 3, 1, 81}, {-56, 0, 8, 2, 91, -90, 0, 4, 1, 91, -69, -1, 4, 1, 91, -69, 1, 4, 1, 91, -35, -2, 4, 2, 91, -35, 2, 4, 2, 91}};
   // Level events, five shorts each: time, y, kind, and two spawn parameters
   private short[] events;
   /**
    * Unsorted load buffer, set to null again before loadLevel returns.
    */
   private short[] eventsRaw;

   private void loadLevel(int level, boolean jitter) {
      String path = new StringBuffer().append("/l").append(level + 1).append(".bin").toString();
      levelLength = this.levelLengths[level];
      this.events = new short[levelLength];
      this.eventsRaw = new short[levelLength];
      Renderer.loadBytes(this.eventsRaw, path, levelLength);

      for(int i = 0; i < this.eventsRaw.length; i += 5) {
         if(jitter) {
            short[] raw = this.eventsRaw;
            // Row times are scaled to frames: a raw time of 4 becomes 140, plus nextRandom(14),
            // minus 7.
            raw[i] = (short)(raw[i] * 35 + GameCanvas.nextRandom(14) - 7);
         }

         // Turns a lane number into a pixel y below Renderer.fieldTop.
         this.eventsRaw[i + 1] = (short)(Renderer.fieldTop + this.eventsRaw[i + 1] * Renderer.laneHeight);
      }

      // Selection sort of the events by time; used entries are marked with 25000
      for(int target = 0; target < this.eventsRaw.length; target += 5) {
         int earliest = 0;
         // Times of 20000 or more, the 25000 marker among them, and negative times are never
         // picked; if nothing qualifies, entry 0 is copied again.
         short earliestTime = 20000;

         for(int i = 0; i < this.eventsRaw.length; i += 5) {
            // With <= the later of equal times wins, so for times 70, 35, 35 the third record
            // comes out first, then the second, then the first.
            if(this.eventsRaw[i] >= 0 && this.eventsRaw[i] <= earliestTime) {
               earliestTime = this.eventsRaw[i];
               earliest = i;
            }
         }

         for(int j = 0; j < 5; ++j) {
            this.events[target + j] = this.eventsRaw[earliest + j];
         }

         this.eventsRaw[earliest] = 25000;
      }

      this.eventsRaw = null;
      System.gc();
   }

   /**
    * A negative level loads no table; level 8 loads level file 6 untouched by jitter for stage 8's
    * random replay.
    */
   public LevelTrack(int level) {
      if(level == 8) {
         this.loadLevel(5, false);
         levelEnd = this.events.length / 5;
      } else if(level >= 0) {
         this.loadLevel(level, true);
         // The table is sorted, so the last record holds the latest time.
         levelEnd = this.events[this.events.length - 5];
      } else {
         levelEnd = -1;
      }

      this.tick = 176;
      this.eventIndex = 0;
      this.finished = false;
      this.endDelay = 176;
      this.cooldown = 176;
      this.hazardTimer = 176;
      this.hazardCount = 0;
      this.hazardIndex = 0;
      this.itemTimer = 352;
      // Stage 8 starts harder to reach its floor, giving longer early gaps.
      if(GameCanvas.stage == 8) {
         this.difficulty = 6000;
      } else {
         this.difficulty = 3200;
      }

      // All static state is reset here, so only one instance should be live at a time.
      laneTargets[0] = -1;
      laneTargets[1] = -1;
      spawnTimer = 88;
      topLayer = new SpritePool(1, 20);
      bottomLayer = new SpritePool(2, 15);
   }

   /**
    * Both static pools become null, so renderTop and renderBottom must not run until a new
    * LevelTrack is built.
    */
   public final void dispose() {
      topLayer.release();
      topLayer = null;
      bottomLayer.release();
      bottomLayer = null;
      this.events = null;
      System.gc();
   }

   public static void renderTop(Graphics g) {
      topLayer.draw(g);
   }

   public static void renderBottom(Graphics g) {
      bottomLayer.draw(g);
   }

   public final void update() {
      bottomLayer.update();
      // Stages 7 and 8 never read the event cursor, so they run without end; Renderer.state is set
      // only in the branch for lower stages.
      if(GameCanvas.stage >= 7) {
         if(GameCanvas.stage == 7) {
            --spawnTimer;
            if(spawnTimer <= 0) {
               int kind = 2;
               int roll = GameCanvas.nextRandom(30);
               // Kinds 0 and 1 need a roll below 15 and an expired cooldown; otherwise kind ends
               // as 2 or 3 by the parity of the roll.
               if(roll < 15 && this.cooldown <= 0) {
                  kind = 0;
                  // At difficulty 3200 this is 151 + 21 = 172 frames.
                  this.cooldown = 151 + this.difficulty / 150;
               }

               kind += roll % 2;
               bottomLayer.spawn(kind, 176, Renderer.fieldTop + GameCanvas.nextRandom(Renderer.laneHeight * 5), Renderer.decorImages[kind].getWidth(), Renderer.decorImages[kind].getHeight(), 0, 0, 1);
               // At difficulty 3200 this is 62 - 10 = 52 plus nextRandom(5); at 0 it is 20 plus
               // nextRandom(5).
               spawnTimer = (this.difficulty + 3000) / 100 + GameCanvas.nextRandom(5) - 10;
            }

            if(Renderer.frame % 6 == 1) {
               ++GameCanvas.savedProgress;
            }
         } else if(GameCanvas.stage == 8) {
            --this.hazardTimer;
            if(this.hazardTimer <= 0) {
               --this.hazardCount;
               if(this.hazardCount <= 0) {
                  // Picks a run start one record or more into the table, so the lookup of the
                  // record before it stays in range; with 173 events and difficulty 6000 the range
                  // passed is 173 - 100 - 12 = 61, widening to 161 at difficulty 0.
                  this.hazardIndex = (GameCanvas.nextRandom(levelEnd - this.difficulty / 60 - 12) + 1) * 5;
                  // A run lasts 4 plus nextRandom(7) spawns before a new start is chosen.
                  this.hazardCount = 4 + GameCanvas.nextRandom(7);
                  this.lastHazardTime = this.events[this.hazardIndex - 5];
               }

               int kind;
               // Same kind decoding as the event loop below: below 11 an enemy sprite kind + 2, 11
               // to 13 items 5 to 7, 15 to 19 items 0 to 4, anything else spawns nothing.
               if(this.events[this.hazardIndex + 2] < 11) {
                  kind = this.events[this.hazardIndex + 2] - 1;
                  topLayer.spawn(3 + kind, 176, this.events[this.hazardIndex + 1], Renderer.spriteImages[3 + kind].getWidth(), Renderer.spriteImages[3 + kind].getHeight(), this.events[this.hazardIndex + 4], this.events[this.hazardIndex + 3], Renderer.enemyPoints[GameCanvas.selectedSlot][kind]);
               } else if(this.events[this.hazardIndex + 2] >= 11 && this.events[this.hazardIndex + 2] <= 13) {
                  kind = 5 + this.events[this.hazardIndex + 2] - 11;
                  GameCanvas.items.spawn(kind, 176, this.events[this.hazardIndex + 1], Renderer.itemWidths[kind], 16, 0, 0, 0);
               } else if(this.events[this.hazardIndex + 2] >= 15 && this.events[this.hazardIndex + 2] <= 19) {
                  kind = this.events[this.hazardIndex + 2] - 15;
                  GameCanvas.items.spawn(kind, 176, this.events[this.hazardIndex + 1], Renderer.itemWidths[kind], 16, 0, 0, 0);
               }

               this.hazardIndex += 5;
               // The wait is the raw time gap times a factor: a gap of 3 at difficulty 6000 gives
               // 3 × (40 + 46) = 258 frames.
               this.hazardTimer = Math.abs(this.events[this.hazardIndex] - this.lastHazardTime) * (40 + this.difficulty / 130);
               this.lastHazardTime = this.events[this.hazardIndex];
            }

            --this.itemTimer;
            if(this.itemTimer <= 0) {
               int item = GameCanvas.nextRandom(8);
               GameCanvas.items.spawn(item, 176, Renderer.fieldTop / 2 + GameCanvas.nextRandom(Renderer.laneHeight * 5 + Renderer.fieldTop), Renderer.itemWidths[item], 16, 0, 0, 0);
               // At difficulty 6000 this is 528 + 60 = 588, give or take 25.
               this.itemTimer = 528 + this.difficulty / 100 + GameCanvas.nextRandom(50) - 25;
            }

            --spawnTimer;
            if(spawnTimer <= 0) {
               int decor = GameCanvas.nextRandom(4);
               bottomLayer.spawn(decor, 176, Renderer.fieldTop + GameCanvas.nextRandom(Renderer.laneHeight * 5), Renderer.decorImages[decor].getWidth(), Renderer.decorImages[decor].getHeight(), 0, 0, 1);
               spawnTimer = 176 + this.difficulty / 100 + GameCanvas.nextRandom(20) - 10;
            }
         }

         topLayer.update();
         topLayer.fireShots();
         updateTargets();
         // The floor keeps every interval formula from falling below its base value.
         --this.difficulty;
         if(this.difficulty < 0) {
            this.difficulty = 0;
         }

         --this.cooldown;
      } else {
         int kind;
         // Decor spawns only while events remain; once busy is set, only stage 6 keeps spawning
         // here.
         if(!GameCanvas.busy) {
            --spawnTimer;
            if(spawnTimer <= 0) {
               kind = GameCanvas.nextRandom(4);
               bottomLayer.spawn(kind, 176, Renderer.fieldTop + GameCanvas.nextRandom(Renderer.laneHeight * 5), Renderer.decorImages[kind].getWidth(), Renderer.decorImages[kind].getHeight(), 0, 0, 1);
               spawnTimer = 352 + GameCanvas.nextRandom(40) - 20;
            }
         }

         if(GameCanvas.busy && GameCanvas.stage == 6) {
            --spawnTimer;
            if(spawnTimer <= 0) {
               // Rolls 0 to 3 give decor; higher rolls give item kind roll minus 4, with a shorter
               // wait.
               kind = GameCanvas.nextRandom(11);
               if(kind < 4) {
                  bottomLayer.spawn(kind, 176, Renderer.fieldTop + GameCanvas.nextRandom(Renderer.laneHeight * 5), Renderer.decorImages[kind].getWidth(), Renderer.decorImages[kind].getHeight(), 0, 0, 1);
                  spawnTimer = 352 + GameCanvas.nextRandom(40) - 20;
               } else {
                  kind -= 4;
                  GameCanvas.items.spawn(kind, 176, Renderer.fieldTop + GameCanvas.nextRandom(Renderer.laneHeight * 5), Renderer.itemWidths[kind], 16, 0, 0, 0);
                  spawnTimer = 264 + GameCanvas.nextRandom(30) - 15;
               }
            }
         }

         topLayer.update();
         topLayer.fireShots();
         updateTargets();

         // Drops records whose time the tick has already passed, which works only because the
         // table is sorted.
         while(this.eventIndex < this.events.length && this.tick > this.events[this.eventIndex]) {
            this.eventIndex += 5;
         }

         if(this.eventIndex < this.events.length) {
            if(this.tick == this.events[this.eventIndex]) {
               // All records sharing this tick fire in one call; sorting keeps them next to each
               // other.
               while(this.eventIndex < this.events.length && this.tick == this.events[this.eventIndex]) {
                  if(this.events[this.eventIndex + 2] < 11) {
                     kind = this.events[this.eventIndex + 2] - 1;
                     topLayer.spawn(3 + kind, 176, this.events[this.eventIndex + 1], Renderer.spriteImages[3 + kind].getWidth(), Renderer.spriteImages[3 + kind].getHeight(), this.events[this.eventIndex + 4], this.events[this.eventIndex + 3], Renderer.enemyPoints[GameCanvas.selectedSlot][kind]);
                  } else if(this.events[this.eventIndex + 2] >= 11 && this.events[this.eventIndex + 2] <= 13) {
                     kind = 5 + this.events[this.eventIndex + 2] - 11;
                     GameCanvas.items.spawn(kind, 176, this.events[this.eventIndex + 1], Renderer.itemWidths[kind], 16, 0, 0, 0);
                  } else if(this.events[this.eventIndex + 2] >= 15 && this.events[this.eventIndex + 2] <= 19) {
                     kind = this.events[this.eventIndex + 2] - 15;
                     GameCanvas.items.spawn(kind, 176, this.events[this.eventIndex + 1], Renderer.itemWidths[kind], 16, 0, 0, 0);
                  }

                  this.eventIndex += 5;
               }
            }
         } else {
            // Running past the last record marks the level busy and starts the end sequence.
            GameCanvas.busy = true;
            // Checked before finished is set, so state 220 comes on a later frame, once the
            // closing wave is gone.
            if(this.finished && !topLayer.isAnyActive()) {
               Renderer.state = 220;
            } else if(this.endDelay == 0 && !this.finished && !topLayer.isAnyActive()) {
               this.finished = true;
               GameCanvas.isNormalMode = false;
               Hud.bonusActive = false;
               Hud.drawBonus();
               // Resets the pool's next slot so the wave fills it from the start.
               topLayer.nextSlot = 0;
               topLayer.offset = levelTypes[GameCanvas.stage];
               int index;
               int n;
               if(GameCanvas.stage < 4) {
                  for(index = 0; index < levelPatterns[GameCanvas.stage].length; index += 5) {
                     // Each pattern row sets lane y = 104 + offset × laneHeight and sprite kind 3
                     // + the third int.
                     topLayer.spawn(3 + levelPatterns[GameCanvas.stage][index + 2], 176, 104 + levelPatterns[GameCanvas.stage][index + 1] * Renderer.laneHeight, Renderer.spriteImages[3 + levelPatterns[GameCanvas.stage][index + 2]].getWidth(), Renderer.spriteImages[3 + levelPatterns[GameCanvas.stage][index + 2]].getHeight(), 0, levelPatterns[GameCanvas.stage][index + 3], 350);
                  }
               } else if(GameCanvas.stage == 4) {
                  // A 64-by-64 sprite of kind 15 leads five others that alternate kinds 7, 8, 7,
                  // 8, 7.
                  topLayer.spawn(15, 176, Renderer.groundY, 64, 64, 3, 0, 650);

                  for(n = 1; n < 6; ++n) {
                     index = n % 2 == 0?5:4;
                     topLayer.spawn(3 + index, 176, Renderer.groundY, Renderer.spriteImages[3 + index].getWidth(), Renderer.spriteImages[3 + index].getHeight(), 0, 0, 450);
                  }
               } else if(GameCanvas.stage == 5) {
                  topLayer.spawn(15, 176, Renderer.groundY, 64, 64, 3, 0, 750);

                  for(n = 1; n < 7; ++n) {
                     // Odd n gives kind 5 and even n kind 4, so six sprites alternate 5, 4, 5, 4,
                     // 5, 4.
                     index = n % 2 == 0?1:2;
                     topLayer.spawn(3 + index, 176, Renderer.groundY, Renderer.spriteImages[3 + index].getWidth(), Renderer.spriteImages[3 + index].getHeight(), 0, 0, 500);
                  }
               } else if(GameCanvas.stage == 6) {
                  for(n = 0; n < 4; ++n) {
                     // Spawns at each part's centre y: the first part sits at 30 + 76 / 2 = 68,
                     // with width 35 and height 76.
                     topLayer.spawn(20, 176, bossRects[n * 4 + 1] + bossRects[n * 4 + 3] / 2, bossRects[n * 4 + 2], bossRects[n * 4 + 3], 0, 0, 900);
                  }
               }
            }

            // endDelay stops at 0, which is the value the wave check looks for.
            if(this.endDelay > 0) {
               --this.endDelay;
            }
         }
      }

      // The tick advances in every stage, even where no event is read.
      ++this.tick;
   }

   // Keeps one target per lane: the nearest live sprite past x 100
   private static void updateTargets() {
      int lane;
      // Drops a lane's target once its slot is inactive, its eighth short is no longer positive,
      // or its x is 100 or less.
      for(lane = 0; lane < 2; ++lane) {
         if(laneTargets[lane] >= 0 && topLayer.active[laneTargets[lane]]) {
            short[] data = topLayer.spriteData;
            if(data[laneTargets[lane] * 8 + 7] > 0) {
               data = topLayer.spriteData;
               if(data[laneTargets[lane] * 8 + 1] > 100) {
                  continue;
               }
            }
         }

         laneTargets[lane] = -1;
      }

      // Lane 0 is filled first, so if both lanes are empty, lane 0 takes the nearest sprite and
      // lane 1 the next one.
      for(lane = 0; lane < 2; ++lane) {
         if(laneTargets[lane] < 0) {
            // The other lane's slot is skipped, so the two lanes never share a target.
            int other = (lane + 1) % 2;
            // Only x values below 300 count; with sprites at x 120 and 140, lane 0 takes 120 and
            // lane 1 takes 140.
            short nearest = 300;
            int best = -1;

            int slot;
            short x;
            for(slot = 0; slot < topLayer.active.length; ++slot) {
               if(topLayer.active[slot]) {
                  short[] data = topLayer.spriteData;
                  if(data[slot * 8 + 7] > 0) {
                     data = topLayer.spriteData;
                     x = data[slot * 8 + 1];
                     if(x > 100 && x < nearest && slot != laneTargets[other]) {
                        nearest = x;
                        best = slot;
                     }
                  }
               }
            }

            // With no candidate the lane stays at -1 and is searched again next frame.
            if(best >= 0) {
               laneTargets[lane] = best;
            }
         }
      }

   }
}
