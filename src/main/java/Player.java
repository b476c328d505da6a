/**
 * Runs the player ship and its two helpers once per frame. update reads directional input into
 * eased speeds, moves and clamps the ship, and cycles weapons. It then tests the ship against
 * enemy shots, both level layers and pickups, moves and fires the helpers, handles lost lives,
 * fires the current weapon, and damages helpers that are hit. render counts down the blink, fade,
 * explosion and shield timers and draws the ship, helpers, shield and a direction overlay. Much of
 * the state is static and shared with GameCanvas, Hud, Renderer and LevelTrack, so update is
 * expected to run before render in each frame.
 */
public final class Player {
	/**
	 * The ship's top-left position and its sprite size; the constructor sets all four, and update
	 * moves startX and startY.
	 */
	public static int startX; public static int startY; public static int spriteWidth; public static int spriteHeight;
	/**
	 * maxX and maxY are the highest top-left coordinates the ship may reach; update clamps startX
	 * and startY to them.
	 */
	private int imageIndex; private int maxX; private int maxY;
	/**
	 * blinkTimer is set to 40 when a life is lost and counts down in render to make the ship
	 * flicker; fadeTimer counts down from 0 after the last life is lost.
	 */
	private int blinkTimer; private int fadeTimer; private int cooldown;
	/**
	 * active gates helper movement and drawing. offsetX/offsetY is the point on the ship where
	 * helpers start and return to. spawnOffsets holds an (x, y) formation offset per slot: slot 0
	 * at (16, -2) and slot 1 at (16, 38).
	 */
	private boolean active; private int offsetX = 1; private int offsetY = 10; private int[] spawnOffsets = {16, -2, 16, 38, 20, 0};
	/**
	 * Each slots row is one helper: [0],[1] position, [2],[3] target, [4],[5] speed in -6..6, [6]
	 * health (above 0 alive, 0 down to -31 exploding), [7] fire counter, [8] mode (0 off, 1
	 * recalled, 2 formation, 3 locked on a lane target). The three byte tables are damage values
	 * indexed by GameCanvas.selectedSlot.
	 */
	public static byte[][] levelData; public static byte[][] bulletData; public static byte[][] enemyData; private static int[][] slots; private byte[] bobOffsets;
	/**
	 * speedTable maps swayX or swayY plus 6 (so index 0..12) to pixels moved per frame; the sway
	 * values ease between -6 and 6 in update.
	 */
	private int shotsLeft; public static byte[] speedTable; private byte swayX; private byte swayY;
	/**
	 * One row per level of weapon 0 (selection 0..4) and one column per shot pattern; for example,
	 * at level 2 columns 0 and 1 both fire every 30 frames.
	 */
	private final byte[][] frameTableA = {{30, 1, 1, 1, 1, 1}, {20, 1, 1, 1, 1, 1}, {30, 30, 1, 1, 1, 1}, {30, 1, 1, 1, 30, 30}, {30, 30, 30, 30, 1, 1}};
	/**
	 * Same layout for weapon 1 with four patterns; at level 4 patterns 2 and 3 fire every 30
	 * frames.
	 */
	private final byte[][] frameTableB = {{30, 1, 1, 1}, {20, 1, 1, 1}, {1, 30, 1, 1}, {1, 20, 1, 1}, {1, 1, 30, 30}};
	/**
	 * Same layout for weapon 2 with five patterns; at level 2 patterns 0 and 2 fire every 46
	 * frames, staggered by half a period.
	 */
	private final byte[][] frameTableC = {{30, 1, 1, 1, 1}, {1, 30, 1, 1, 1}, {46, 1, 46, 1, 1}, {1, 1, 1, 30, 1}, {1, 1, 1, 1, 20}};
	/**
	 * Three entries per stage 0..5: [stage*3] is the firing period of a locked-on helper, and
	 * [stage*3+2] chooses spawn kind 0 or 1. For example, stage 3 reads 30 and 1.
	 */
	private int[] phaseTable = {32, 5, 0, 26, 5, 0, 19, 5, 0, 30, 8, 1, 26, 8, 1, 21, 8, 1};
	/**
	 * Scratch bounds for overlap tests: view* is the ship's or a helper's box, obj* the sprite
	 * being tested.
	 */
	private int objLeft; private int objRight; private int viewLeft; private int viewRight; private int objTop;
	/**
	 * Ping-pong order of shield animation frames, advanced every 6 frames in render.
	 */
	private int objBottom; private int viewTop; private int viewBottom; private int[] bobCycle = {0, 1, 2, 3, 3, 2, 1};
	
	public Player(int imageIndex) {
		int[][] sizes = {{4, 6, 10}, {8, 11, 21}, {13, 18, 35}};
		// A 20-step vertical wobble between -3 and 3, used for helpers in formation.
		bobOffsets = new byte[]{0, 0, 1, 2, 2, 3, 2, 2, 1, 0, 0, 0, -1, -2, -2, -3, -2, -2, -1, 0};
		byte[] timings = {27, 27, 55, 55};
		this.imageIndex = imageIndex; spriteWidth = Renderer.spriteImages[this.imageIndex].getWidth();
		// The ship starts a sixth of the way into a 176-wide area; a 32-wide sprite gives (176 -
		// 32) / 6 = 24. Vertically it is centred in 208, so a 40-high sprite gives (208 - 40) / 2
		// = 84.
		spriteHeight = Renderer.spriteImages[this.imageIndex].getHeight(); startX = (176 - spriteWidth) / 6;
		// Keeps a 20-pixel right margin; a 32-wide sprite gives 176 - 32 - 1 - 20 = 123. maxY
		// keeps a 16-pixel bottom margin.
		startY = (208 - spriteHeight) / 2; maxX = 176 - spriteWidth - 1 - 20;
		maxY = 208 - spriteHeight - 1 - 16; swayX = 0; swayY = 0;
		blinkTimer = 0; fadeTimer = 0; cooldown = 0; active = false;
		// The bomb count starts at 2 to match the two helpers, which begin at full health of 100.
		Hud.bombs = 2; slots = new int[2][9];
		for (int i = 0; i < 2; i++) {
			slots[i][6] = 100;
		}
		// reset reads slots, so it must come after the array is allocated and filled.
		reset();
	}

	/**
	 * Drops the shared helper table. Until a new Player is constructed, any Player method that
	 * indexes slots throws NullPointerException.
	 */
	public static void releaseSlots() {
		Player.slots = null; System.gc();
	}

	// Spawns the shots of the selected weapon at its current level.
	private void fireWeapon() {
		// The selected level of the current weapon picks the row of its timing table.
		int frameIndex = GameCanvas.selection[GameCanvas.phase];
		if (GameCanvas.phase == 0) {
			// Shifts the weapon's shot power into bits 8 and up of the value passed to spawn.
			int power = Renderer.shotPower[0][GameCanvas.selection[0]] << 8;
			// Each column is a firing period in frames; 1 disables it. The shot fires when
			// Renderer.frame modulo the period equals the offset.
			if (frameTableA[frameIndex][0] > 1 && Renderer.frame % frameTableA[frameIndex][0] == 2) {
				// Places the shot flush with the ship's right edge, five pixels above its bottom,
				// and raised by half the shot height.
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][2], startY + spriteHeight - 5 - Renderer.frameOffsets[0][3] / 2, Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 1, power);
			}
			if (frameTableA[frameIndex][1] > 1 && Renderer.frame % frameTableA[frameIndex][1] == 2) {
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][2], startY + spriteHeight - 5 - Renderer.frameOffsets[0][3] * 2, Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 1, power);
			}
			// The offset of a third of the period plus 2 staggers this pattern after columns 0 and
			// 1; a period of 30 fires when frame % 30 == 12.
			if (frameTableA[frameIndex][2] > 1 && Renderer.frame % frameTableA[frameIndex][2] == frameTableA[frameIndex][2] / 3 + 2) {
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][6], startY + spriteHeight - 5 - Renderer.frameOffsets[0][7], Renderer.frameOffsets[0][6], Renderer.frameOffsets[0][7], 1, 2, power);
			}
			if (frameTableA[frameIndex][3] > 1 && Renderer.frame % frameTableA[frameIndex][3] == frameTableA[frameIndex][3] / 3 + 2) {
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][10], startY + spriteHeight - 5 - Renderer.frameOffsets[0][11], Renderer.frameOffsets[0][10], Renderer.frameOffsets[0][11], 2, 3, power);
			}
			if (frameTableA[frameIndex][4] > 1 && Renderer.frame % frameTableA[frameIndex][4] == frameTableA[frameIndex][2] / 3 + 2) {
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][2], startY + spriteHeight - 5 - Renderer.frameOffsets[0][3], Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 4, power);
			}
			if (frameTableA[frameIndex][5] > 1 && Renderer.frame % frameTableA[frameIndex][5] == frameTableA[frameIndex][3] / 3 + 2) {
				GameCanvas.enemies.spawn(0, startX + spriteWidth - Renderer.frameOffsets[0][2], startY + spriteHeight - 5 - Renderer.frameOffsets[0][3], Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 5, power);
			}
		} else if (GameCanvas.phase == 1) {
			int power = Renderer.shotPower[1][GameCanvas.selection[1]] << 8;
			// Weapon 1 aims around a fixed height of startY + 24 rather than one derived from the
			// sprite height.
			if (frameTableB[frameIndex][0] > 1 && Renderer.frame % frameTableB[frameIndex][0] == 2) {
				GameCanvas.enemies.spawn(1, startX + spriteWidth - Renderer.frameOffsets[1][14], startY + 24 - Renderer.frameOffsets[1][15] / 2, Renderer.frameOffsets[1][14], Renderer.frameOffsets[1][15], 3, 1, power);
			}
			if (frameTableB[frameIndex][1] > 1 && Renderer.frame % frameTableB[frameIndex][1] == 2) {
				GameCanvas.enemies.spawn(1, startX + spriteWidth - Renderer.frameOffsets[1][2], startY + 24 - Renderer.frameOffsets[1][3] / 2, Renderer.frameOffsets[1][2], Renderer.frameOffsets[1][3], 0, 1, power);
			}
			if (frameTableB[frameIndex][2] > 1 && Renderer.frame % frameTableB[frameIndex][2] == 2) {
				GameCanvas.enemies.spawn(1, startX + spriteWidth - Renderer.frameOffsets[1][2], startY + 24, Renderer.frameOffsets[1][2], Renderer.frameOffsets[1][3], 0, 1, power);
			}
			// Half a period later than the other patterns; a period of 20 fires when frame % 20 ==
			// 12.
			if (frameTableB[frameIndex][3] > 1 && Renderer.frame % frameTableB[frameIndex][3] == frameTableB[frameIndex][3] / 2 + 2) {
				GameCanvas.enemies.spawn(1, startX + spriteWidth - Renderer.frameOffsets[1][2], startY + 24 - Renderer.frameOffsets[1][3] / 2, Renderer.frameOffsets[1][2], Renderer.frameOffsets[1][3], 0, 1, power);
			}
		} else {
			int power = Renderer.shotPower[2][GameCanvas.selection[2]] << 8;
			if (frameTableC[frameIndex][0] > 1 && Renderer.frame % frameTableC[frameIndex][0] == 2) {
				// Weapon 2 spawns at the ship's right edge and passes width 0.
				GameCanvas.enemies.spawn(2, startX + spriteWidth, startY + 24 - Renderer.frameOffsets[2][1] / 2, 0, Renderer.frameOffsets[2][1], 0, 1, power);
			}
			if (frameTableC[frameIndex][1] > 1 && Renderer.frame % frameTableC[frameIndex][1] == 2) {
				GameCanvas.enemies.spawn(2, startX + spriteWidth, startY + 24 - Renderer.frameOffsets[2][3] / 2, 0, Renderer.frameOffsets[2][3], 1, 1, power);
			}
			if (frameTableC[frameIndex][2] > 1 && Renderer.frame % frameTableC[frameIndex][2] == frameTableC[frameIndex][2] / 2 + 2) {
				// Same shot as pattern 0, four pixels lower and half a period later.
				GameCanvas.enemies.spawn(2, startX + spriteWidth, startY + 24 - Renderer.frameOffsets[2][1] / 2 + 4, 0, Renderer.frameOffsets[2][1], 0, 1, power);
			}
			if (frameTableC[frameIndex][3] > 1 && Renderer.frame % frameTableC[frameIndex][3] == 2) {
				GameCanvas.enemies.spawn(2, startX + spriteWidth, startY + 24 - Renderer.frameOffsets[2][5] / 2, 0, Renderer.frameOffsets[2][5], 2, 1, power);
			}
			if (frameTableC[frameIndex][4] > 1 && Renderer.frame % frameTableC[frameIndex][4] == 2) {
				GameCanvas.enemies.spawn(2, startX + spriteWidth, startY + 24 - Renderer.frameOffsets[2][7] / 2, 0, Renderer.frameOffsets[2][7], 3, 1, power);
			}
		}
	}

	/**
	 * Raises a speed by one and caps it at 6. With resetAtZero, any positive result snaps to 0, so
	 * a negative speed decays toward zero without overshooting: -3 becomes -2, and 0 stays 0.
	 */
	private static int stepUp(int value, boolean resetAtZero) {
		if (++value > 6) {
			value = 6;
		}
		if (resetAtZero && value > 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * Mirror of stepUp: lowers by one with a floor of -6. With resetAtZero, a negative result
	 * snaps to 0, so 2 becomes 1, and -2 becomes 0.
	 */
	private static int stepDown(int value, boolean resetAtZero) {
		if (--value < -6) {
			value = -6;
		}
		if (resetAtZero && value < 0) {
			value = 0;
		}
		return value;
	}

	private void updateSlots() {
		if (!active) {
			return;
		}
		// Sums the modes of helpers that still exist, including exploding ones. If every mode is
		// 0, the group stops.
		int total = 0;
		for (int slot = 0; slot < 2; slot++) {
			if (slots[slot][6] > -32) {
				total += slots[slot][8];
			}
		}
		if (total == 0) {
			active = false; return;
		}
		for (int slot = 0; slot < 2; slot++) {
			// Only helpers with positive health steer and fire.
			if (slots[slot][6] > 0) {
				if (slots[slot][8] > 0) {
					// In recall mode the target is the ship anchor. shotsLeft is only refilled by
					// reset, so once it has run out a recalled helper turns off as soon as both of
					// its speeds are zero.
					if (slots[slot][8] == 1) {
						if (shotsLeft <= 0) {
							if (slots[slot][4] == 0 && slots[slot][5] == 0) {
								slots[slot][8] = 0;
							}
						}
						slots[slot][2] = startX + offsetX;
						slots[slot][3] = startY + offsetY;
						--shotsLeft;
					} else {
						// Any other mode re-targets the formation point every frame, unless the
						// lane for this slot has a target sprite, which switches the helper to
						// mode 3.
						slots[slot][8] = 2;
						slots[slot][2] = startX + spawnOffsets[slot * 2];
						slots[slot][3] = startY + spawnOffsets[slot * 2 + 1];
						if (LevelTrack.laneTargets[slot] >= 0) {
							// The target comes from fields 1 and 2 of that top-layer sprite; x is
							// mapped through (x - 30) / 3, so x = 120 gives 30.
							slots[slot][2] = ((LevelTrack.topLayer.spriteData[LevelTrack.laneTargets[slot] * 8 + 1] - 30) / 3);
							slots[slot][3] = LevelTrack.topLayer.spriteData[LevelTrack.laneTargets[slot] * 8 + 2] + 2;
							slots[slot][8] = 3;
						}
						// Clearing the counter in formation makes firing restart from zero after
						// the next lock-on.
						if (slots[slot][8] == 2) {
							slots[slot][7] = 0;
						}
					}
					int diffX;
					// Beyond 6 pixels the helper speeds toward the target. Within 6 pixels its
					// speed shrinks, and a speed pointing away snaps to 0. For example, diffX = 10
					// with speed 2 gives 3, while diffX = 3 with speed -2 gives 0.
					if ((diffX = slots[slot][2] - slots[slot][0]) > 6) {
						slots[slot][4] = stepUp(slots[slot][4], false);
					} else if (diffX > 0) {
						slots[slot][4] = stepDown(slots[slot][4], true);
					}
					if (diffX < -6) {
						slots[slot][4] = stepDown(slots[slot][4], false);
					} else if (diffX < 0) {
						slots[slot][4] = stepUp(slots[slot][4], true);
					}
					if (diffX == 0) {
						slots[slot][4] = 0;
					}
					int diffY;
					if ((diffY = slots[slot][3] - slots[slot][1]) > 6) {
						slots[slot][5] = stepUp(slots[slot][5], false);
					} else if (diffY > 0) {
						slots[slot][5] = stepDown(slots[slot][5], true);
					}
					if (diffY < -6) {
						slots[slot][5] = stepDown(slots[slot][5], false);
					} else if (diffY < 0) {
						slots[slot][5] = stepUp(slots[slot][5], true);
					}
					if (diffY == 0) {
						slots[slot][5] = 0;
					}
					// Moves by half the speed, truncated toward zero, so a speed of ±1 does not
					// move the helper and the top speed is 3 pixels per frame.
					slots[slot][0] += (slots[slot][4] / 2);
					slots[slot][1] += (slots[slot][5] / 2);
					// After stage 5 a locked-on helper fires every 30 frames, only when within 30
					// pixels vertically of its target, using enemyData column 0 for power. The
					// continue skips the stage-based branch.
					if (GameCanvas.stage > 5 && slots[slot][8] == 3) {
						if (++slots[slot][7] % 30 == 2 && Math.abs(slots[slot][1] - slots[slot][3]) < 30) {
							GameCanvas.enemies.spawn(0, slots[slot][0] + 16, slots[slot][1] + 8, Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 1, enemyData[GameCanvas.selectedSlot][0] << 8);
						}
						continue;
					}
					if (GameCanvas.stage <= 5 && slots[slot][8] == 3) {
						// Up to stage 5 the period and spawn kind come from phaseTable, and power
						// comes from enemyData column stage + 1.
						if (++slots[slot][7] % phaseTable[GameCanvas.stage * 3] == 2 && Math.abs(slots[slot][1] - slots[slot][3]) < 30) {
							if (phaseTable[GameCanvas.stage * 3 + 2] == 0) {
								GameCanvas.enemies.spawn(0, slots[slot][0] + 16, slots[slot][1] + 8, Renderer.frameOffsets[0][2], Renderer.frameOffsets[0][3], 0, 1, enemyData[GameCanvas.selectedSlot][GameCanvas.stage + 1] << 8);
							} else {
								GameCanvas.enemies.spawn(1, slots[slot][0] + 16, slots[slot][1] + 8, Renderer.frameOffsets[1][14], Renderer.frameOffsets[1][15], 3, 1, enemyData[GameCanvas.selectedSlot][GameCanvas.stage + 1] << 8);
							}
						}
					}
				}
			}
		}
	}

	private void reset() {
		// At stage 7 nothing is re-placed, and active keeps its value.
		if (GameCanvas.stage == 7) {
			return;
		}
		shotsLeft = 4;
		for (int i = 0; i < 2; i++) {
			// Only living helpers go back to the ship anchor in formation mode; destroyed ones
			// stay down, yet active is still set.
			if (slots[i][6] > 0) {
				slots[i][0] = startX + offsetX;
				slots[i][1] = startY + offsetY;
				slots[i][2] = startX + spawnOffsets[i * 2];
				slots[i][3] = startY + spawnOffsets[i * 2 + 1];
				slots[i][4] = 0;
				slots[i][5] = 0;
				slots[i][6] = 100;
				slots[i][7] = 0;
				slots[i][8] = 2;
			}
		}
		active = true;
	}

	public final void update() {
		// With no bombs left, the group stays active only while a helper is still exploding, so
		// render can finish its animation.
		if (Hud.bombs == 0) {
			active = false;
			for (int i = 0; i < 2; i++) {
				if (slots[i][6] > -32) {
					active = true;
				}
			}
		}
		// The ship moves, collides and fires only in state 100.
		if (Renderer.state == 100) {
			if (GameCanvas.inputCommand == 1) {
				// Commands 1 and 2 push the vertical speed toward -6 or 6 one step per frame;
				// without either command it eases one step back toward 0.
				swayY = --swayY < -6 ? (byte) -6 : swayY;
			} else if (GameCanvas.inputCommand == 2) {
				swayY = ++swayY > 6 ? (byte) 6 : swayY;
			} else if (swayY != 0) {
				if (swayY > 0) {
					swayY--;
				} else {
					swayY++;
				}
			}
			startY += speedTable[swayY + 6];
			if (GameCanvas.inputCommand == 3) {
				swayX = --swayX < -6 ? (byte) -6 : swayX;
			} else if (GameCanvas.inputCommand == 4) {
				swayX = ++swayX > 6 ? (byte) 6 : swayX;
			} else if (swayX != 0) {
				if (swayX > 0) {
					swayX--;
				} else {
					swayX++;
				}
			}
			startX += speedTable[swayX + 6];
			// The clamp runs after the move, so the ship can never rest outside 1..maxY or
			// 1..maxX.
			if (startY < 1) {
				startY = 1;
			} else if (startY > maxY) {
				startY = maxY;
			}
			if (startX < 1) {
				startX = 1;
			} else if (startX > maxX) {
				startX = maxX;
			}
			// Command 8 steps the weapon forward, skipping weapons whose selection is negative.
			// This needs at least one weapon with a non-negative selection, or the loop never
			// ends.
			if (GameCanvas.inputCommand == 8) {
				do {
					GameCanvas.phase++;
					GameCanvas.phase %= 3;
				} while (GameCanvas.selection[GameCanvas.phase] < 0);
				Hud.weapon = GameCanvas.phase;
				Hud.drawWeapon();
				// Clears the command so one press switches weapons only once.
				GameCanvas.inputCommand = 0;
			}
			if (GameCanvas.inputCommand == 9) {
				do {
					GameCanvas.phase--;
					if (GameCanvas.phase < 0) {
						GameCanvas.phase = 2;
					}
				} while (GameCanvas.selection[GameCanvas.phase] < 0);
				Hud.weapon = GameCanvas.phase;
				Hud.drawWeapon();
				GameCanvas.inputCommand = 0;
			}
			// The bonus can be used only after pickup type 4 has set isNormalMode, and the flag is
			// cleared after one use.
			if (GameCanvas.isNormalMode && GameCanvas.inputCommand == 5) {
				LevelTrack.topLayer.collectBonus();
				GameCanvas.inputCommand = 0;
				GameCanvas.isNormalMode = false;
				Hud.bonusActive = false;
				Hud.drawBonus();
			}
			viewLeft = startX;
			viewRight = startX + spriteWidth;
			viewTop = startY;
			viewBottom = startY + spriteHeight;
			for (int i = 0; i < GameCanvas.enemies.active.length; i++) {
				// Only enemy-list sprites with a negative field 6 are tested against the ship.
				if (GameCanvas.enemies.active[i] && GameCanvas.enemies.spriteData[i * 8 + 6] < 0) {
					objLeft = GameCanvas.enemies.spriteData[i * 8 + 1];
					objTop = GameCanvas.enemies.spriteData[i * 8 + 2];
					objBottom = objTop + GameCanvas.enemies.spriteData[i * 8 + 4];
					// A type-2 sprite with width 0 is treated as spanning from x 0 to its own x.
					// It is not removed on contact, so it deals damage on every frame of overlap.
					if (GameCanvas.enemies.spriteData[i * 8 + 0] == 2) {
						if (GameCanvas.enemies.spriteData[i * 8 + 3] == 0) {
							objRight = objLeft;
							objLeft = 0;
							if (objLeft < viewRight && objRight > viewLeft && objBottom > viewTop && objTop < viewBottom && Hud.shield <= 0) {
								// Damage is taken from bits 8 to 15 of field 7. While shield is
								// positive, the ship takes no damage.
								Hud.health -= (GameCanvas.enemies.spriteData[i * 8 + 7] >> 8) & 0xFF;
							}
						}
					} else {
						// Any other sprite is removed on contact even while the shield is up; only
						// the damage is skipped.
						objRight = objLeft + GameCanvas.enemies.spriteData[i * 8 + 3];
						if (objLeft < viewRight && objRight > viewLeft && objBottom > viewTop && objTop < viewBottom) {
							if (Hud.shield <= 0) {
								Hud.health -= (GameCanvas.enemies.spriteData[i * 8 + 7] >> 8) & 0xFF;
							}
							GameCanvas.enemies.active[i] = false;
						}
					}
				}
			}
			int maxType;
			if (GameCanvas.stage == 7) {
				maxType = 5;
			} else {
				// Bottom-layer sprites of type maxType or higher never hurt the ship; with
				// selectedSlot 1, types 0 to 2 can.
				maxType = GameCanvas.selectedSlot + 2;
			}
			for (int index = 0; index < LevelTrack.bottomLayer.active.length; index++) {
				if (!LevelTrack.bottomLayer.active[index]) {
					continue;
				}
				if (LevelTrack.bottomLayer.spriteData[index * 8 + 0] >= maxType) {
					continue;
				}
				// Field 7 above 0 marks a sprite that can still hit. It is zeroed on contact, so
				// each sprite hits only once.
				if (LevelTrack.bottomLayer.spriteData[index * 8 + 7] > 0) {
					int left = LevelTrack.bottomLayer.spriteData[index * 8 + 1];
					int top = LevelTrack.bottomLayer.spriteData[index * 8 + 2];
					int right = left + LevelTrack.bottomLayer.spriteData[index * 8 + 3];
					int bottom = top + LevelTrack.bottomLayer.spriteData[index * 8 + 4];
					if (left < viewRight && right > viewLeft && bottom > viewTop && top < viewBottom) {
						if (Hud.shield <= 0) {
							Hud.health -= bulletData[GameCanvas.selectedSlot][LevelTrack.bottomLayer.spriteData[index * 8 + 0]];
						}
						LevelTrack.bottomLayer.spriteData[index * 8 + 7] = 0;
					}
				}
			}
			// The top layer is skipped while GameCanvas.busy is set, and only its types 3 and up
			// hurt the ship, using levelData[type - 3].
			if (!GameCanvas.busy) {
				for (int index = 0; index < LevelTrack.topLayer.active.length; index++) {
					if (!LevelTrack.topLayer.active[index]) {
						continue;
					}
					if (LevelTrack.topLayer.spriteData[index * 8 + 0] >= 3) {
						if (LevelTrack.topLayer.spriteData[index * 8 + 7] > 0) {
							int left = LevelTrack.topLayer.spriteData[index * 8 + 1];
							int top = LevelTrack.topLayer.spriteData[index * 8 + 2];
							int right = left + LevelTrack.topLayer.spriteData[index * 8 + 3];
							int bottom = top + LevelTrack.topLayer.spriteData[index * 8 + 4];
							if (left < viewRight && right > viewLeft && bottom > viewTop && top < viewBottom) {
								if (Hud.shield <= 0) {
									Hud.health -= levelData[GameCanvas.selectedSlot][LevelTrack.topLayer.spriteData[index * 8 + 0] - 3];
								}
								LevelTrack.topLayer.spriteData[index * 8 + 7] = 0;
							}
						}
					}
				}
			}
			// Touching an item removes it at once, and then its type decides the effect.
			for (int index = 0; index < GameCanvas.items.active.length; index++) {
				if (GameCanvas.items.active[index]) {
					int left = GameCanvas.items.spriteData[index * 8 + 1];
					int top = GameCanvas.items.spriteData[index * 8 + 2];
					int right = left + GameCanvas.items.spriteData[index * 8 + 3];
					int bottom = top + GameCanvas.items.spriteData[index * 8 + 4];
					if (left < viewRight && right > viewLeft && bottom > viewTop && top < viewBottom) {
						GameCanvas.items.active[index] = false;
						if (GameCanvas.items.spriteData[index * 8 + 0] >= 5) {
							// Item types 5 and up upgrade weapon type - 5 to at most level 4. A
							// negative selection becomes 0, which also makes that weapon reachable
							// by commands 8 and 9.
							if (GameCanvas.selection[GameCanvas.items.spriteData[index * 8 + 0] - 5] < 4) {
								GameCanvas.selection[GameCanvas.items.spriteData[index * 8 + 0] - 5]++;
								byte currentPower = Renderer.shotPower[GameCanvas.phase][GameCanvas.selection[GameCanvas.phase]];
								// Switches to the upgraded weapon only if its new shot power beats the
								// current weapon's.
								if (Renderer.shotPower[GameCanvas.items.spriteData[index * 8 + 0] - 5][GameCanvas.selection[GameCanvas.items.spriteData[index * 8 + 0] - 5]] > currentPower) {
									GameCanvas.phase = GameCanvas.items.spriteData[index * 8 + 0] - 5;
									Hud.weapon = GameCanvas.phase;
									Hud.drawWeapon();
								}
							}
							Hud.drawWeapon();
						} else if (GameCanvas.items.spriteData[index * 8 + 0] == 0) {
							// A type-0 item revives the first dead helper and adds a bomb. reset
							// then puts every living helper back in formation.
							if (slots[0][6] <= 0) {
								slots[0][6] = 100;
								++Hud.bombs;
							} else if (slots[1][6] <= 0) {
								slots[1][6] = 100;
								++Hud.bombs;
							}
							Hud.drawIcon();
							reset();
						} else if (GameCanvas.items.spriteData[index * 8 + 0] == 1) {
							// With render draining 5 per frame, this shield lasts 320 frames.
							Hud.shield = 1600;
							GameCanvas.hud.drawShield();
						} else if (GameCanvas.items.spriteData[index * 8 + 0] == 2) {
							// The score shown is taken from savedProgress, so it rises by the same
							// 100.
							GameCanvas.savedProgress += 100;
							Hud.score = GameCanvas.savedProgress;
						} else if (GameCanvas.items.spriteData[index * 8 + 0] == 3) {
							// Adds a life up to 3. At 3 lives it refills health to 100 instead.
							if (Hud.lives < 3) {
								Hud.lives++;
							} else {
								Hud.health = 100;
							}
							Hud.drawLives();
							GameCanvas.hud.drawHealth();
						} else if (!GameCanvas.busy && GameCanvas.items.spriteData[index * 8 + 0] == 4) {
							GameCanvas.isNormalMode = true;
							Hud.bonusActive = true;
							Hud.drawBonus();
						}
					}
				}
			}
			// Helpers move after the ship's collisions and before the new fire check and their own
			// collisions.
			updateSlots();
			if (cooldown > 0) {
				--cooldown;
			}
			// Command 6 redeploys the helpers if the group is stopped and bombs remain; otherwise
			// it recalls every slot to the ship.
			if (GameCanvas.inputCommand == 6) {
				if (!active && Hud.bombs > 0) {
					reset();
				} else if (active) {
					for (int slot = 0; slot < 2; slot++) {
						slots[slot][8] = 1;
					}
				}
				GameCanvas.inputCommand = 0;
			}
			int slot;
			// Health at or below 0 costs a life. With lives left, health refills, the ship blinks
			// for 40 frames and gets a shield of 533 (about 106 frames).
			if (Hud.lives > 0) {
				if (Hud.health <= 0) {
					if (--Hud.lives > 0) {
						Hud.health = 100;
						blinkTimer = 40;
						Hud.shield = 533;
						GameCanvas.hud.drawShield();
					} else {
						// On the last life the state becomes 200. Setting helper health to 0
						// starts their explosion animation in render.
						fadeTimer = 0;
						blinkTimer = 0;
						if (Hud.bombs > 0) {
							for (slot = 0; slot < 2; slot++) {
								slots[slot][6] = 0;
							}
							Hud.bombs = 0;
							Hud.drawIcon();
						}
						Renderer.state = 200;
						GameCanvas.hud.draw();
					}
					Hud.drawLives();
				} else if (Hud.lives > 0) {
					// The weapon fires only on frames where the ship still has lives and positive
					// health.
					fireWeapon();
				}
			}
			GameCanvas.hud.drawHealth();
			if (active) {
				// Each living helper is a 16x16 box tested against the same enemy shots as the
				// ship, but damage lowers its own health.
				for (slot = 0; slot < 2; slot++) {
					if (slots[slot][6] > 0) {
						viewLeft = slots[slot][0];
						viewRight = viewLeft + 16;
						viewTop = slots[slot][1];
						viewBottom = viewTop + 16;
						for (int spriteIndex = 0; spriteIndex < GameCanvas.enemies.active.length; spriteIndex++) {
							if (GameCanvas.enemies.active[spriteIndex] && GameCanvas.enemies.spriteData[spriteIndex * 8 + 6] < 0) {
								int left = GameCanvas.enemies.spriteData[spriteIndex * 8 + 1];
								int top = GameCanvas.enemies.spriteData[spriteIndex * 8 + 2];
								int bottom = top + GameCanvas.enemies.spriteData[spriteIndex * 8 + 4];
								int right;
								if (GameCanvas.enemies.spriteData[spriteIndex * 8 + 0] == 2) {
									if (GameCanvas.enemies.spriteData[spriteIndex * 8 + 3] == 0) {
										right = left;
										left = 0;
										if (left < viewRight && right > viewLeft && bottom > viewTop && top < viewBottom && Hud.shield <= 0) {
											slots[slot][6] -= (GameCanvas.enemies.spriteData[spriteIndex * 8 + 7] >> 8) & 0xFF;
										}
									}
								} else {
									right = left + GameCanvas.enemies.spriteData[spriteIndex * 8 + 3];
									if (left < viewRight && right > viewLeft && bottom > viewTop && top < viewBottom) {
										if (Hud.shield <= 0) {
											slots[slot][6] -= (GameCanvas.enemies.spriteData[spriteIndex * 8 + 7] >> 8) & 0xFF;
										}
										GameCanvas.enemies.active[spriteIndex] = false;
									}
								}
							}
						}
						// Clamping to 0 starts the explosion. The next frame fails the health
						// check above, so each helper costs only one bomb.
						if (slots[slot][6] <= 0) {
							slots[slot][6] = 0;
							--Hud.bombs;
							Hud.drawIcon();
						}
					}
				}
			}
		}
	}

	public final void render() {
		if (blinkTimer > 0) {
			blinkTimer--;
		}
		// While blinkTimer counts down from 40, frames where timer % 8 is 4..7 draw nothing, which
		// makes the ship flicker; at 0 it always draws.
		if (blinkTimer % 8 < 4) {
			if (active && Renderer.state != 220) {
				for (int i = 0; i < 2; i++) {
					if (slots[i][6] > 0) {
						if (slots[i][8] > 0) {
							// Formation helpers bob, and the i * 3 shift keeps the two helpers
							// three steps apart in the wobble.
							if (slots[i][8] == 2) {
								Renderer.drawSprite(GameCanvas.bufferGraphics, Renderer.helperImages[0], slots[i][0], bobOffsets[(Renderer.frame + (i * 3)) % 20] + slots[i][1], false);
							} else {
								Renderer.drawSprite(GameCanvas.bufferGraphics, Renderer.helperImages[0], slots[i][0], slots[i][1], false);
							}
						}
					}
					// A helper explodes while health is between 0 and -31. A 24x24 clip shows one
					// cell of spriteImages[12], chosen from the health value, and health drops by
					// one per frame. At -32 the helper is no longer drawn or counted by
					// updateSlots.
					if (slots[i][6] > -32 && slots[i][6] <= 0 && slots[i][8] > 0) {
						Renderer.setClipBounded(GameCanvas.bufferGraphics, slots[i][0] - 4, slots[i][1] - 4, 24, 24);
						GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[12], slots[i][0] - 4 - 24 * ((slots[i][6] / 4) & 3), slots[i][1] - 4 - 24 * (slots[i][6] / 16), 20);
						--slots[i][6];
					}
				}
			}
			if (Renderer.state == 200 && fadeTimer > -32) {
				int digit;
				// Game over shows digits 0 to 8 for 3 frames each (|fadeTimer| / 3). After that
				// fadeTimer keeps falling until it passes -32, then stops.
				if ((digit = Math.abs(fadeTimer) / 3) < 9) {
					Renderer.drawDigit(GameCanvas.bufferGraphics, digit, startX - 4, startY - 4);
				}
				--fadeTimer;
			}
			if (Renderer.state == 100) {
				if (Hud.shield > 0) {
					// The shield image is a strip of 40-pixel cells shown through a 40x40 clip,
					// with bobCycle choosing the cell.
					Renderer.setClipBounded(GameCanvas.bufferGraphics, startX - 4, startY - 4, 40, 40);
					GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[2], (startX - 4) - bobCycle[(Renderer.frame / 6) % bobCycle.length] * 40, startY - 4, 20);
				}
				// The shield drains 5 per frame and is clamped at 0.
				Hud.shield -= 5;
				if (Hud.shield < 0) {
					Hud.shield = 0;
				}
				GameCanvas.hud.drawShield();
				Renderer.drawSprite(GameCanvas.bufferGraphics, Renderer.spriteImages[0], startX, startY, false);
				// Each direction command draws a small clipped strip of spriteImages[1] beside the
				// ship. It steps through 3 cells, changing every 2 frames.
				switch (GameCanvas.inputCommand) {
				case 1:
					Renderer.setClipBounded(GameCanvas.bufferGraphics, startX + 5, startY + 33, 5, 9);
					GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[1], (startX + 5) - (Renderer.frame / 2) % 3 * 5, (startY + 33) - 10, 20);
					break;
				case 2:
					Renderer.setClipBounded(GameCanvas.bufferGraphics, startX + 4, startY - 10, 5, 9);
					GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[1], (startX + 4) - 15 - (Renderer.frame / 2) % 3 * 5, (startY - 10) - 10, 20);
					break;
				case 3:
					Renderer.setClipBounded(GameCanvas.bufferGraphics, startX + 33, startY + 23, 9, 5);
					GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[1], (startX + 33) - (Renderer.frame / 2) % 3 * 9, (startY + 23) - 5, 20);
					break;
				case 4:
					Renderer.setClipBounded(GameCanvas.bufferGraphics, startX - 10, startY + 20, 9, 5);
					GameCanvas.bufferGraphics.drawImage(Renderer.spriteImages[1], (startX - 10) - (Renderer.frame / 2) % 3 * 9, startY + 20, 20);
					break;
				}
			}
		}
	}
}
