/*
 * Drives one enemy actor per frame: update counts on-screen enemies and then, by aiState, runs
 * patrol, script or idle behaviour, watches a sighted target, chases and shoots (updateAI,
 * fireAt), walks to a waypoint post, or plays the dying sequence. The statics behaviour, tmpMask,
 * subType, chaseRange, fireRange and longRange are shared scratch values. update and loadPathData
 * recompute them for the current enemy before findTarget, updateAI and fireAt read them. Shots
 * either hit the target directly through onHit, spawn a child (subType 5), or sweep a ray through
 * strikeTarget (sheetId 1). Two action queues alternate by frame parity: enqueue writes one and
 * findTarget reads the other. saveState and restoreState copy the AI fields to and from savedState
 * in matching slot order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The two sheets use different mode numbers. Standing is 5 for sheetId 0 and 10 for sheetId 1.
 * Moving is 15 for sheetId 0 and 5 for sheetId 1, as pathTo sets it.
 */
public final class Enemy extends Actor {
	/**
	 * Static counters that update increments. In this class only runScript action 11 clears
	 * visibleCount, and nothing here clears alertedCount.
	 */
	public static int  visibleCount, alertedCount;
	/**
	 * Per-subType tuning rows, indexed by params[14] (0..6). Column use shown here: [0] chase
	 * range, [1] fire range, [2] attack animation state, [3] weapon class (30 selects the lighter
	 * damage table in fireAt), [4] reload frames, [5] initial reloadTimer before the first
	 * shot, [6] shots per burst before the alert pause.
	 */
	public static final short[][] stats = { { 300, 300, 10, 300, 100, 30, 32767 }, { 160, 125, 10, 30, 5, 10, 6 }, { 300, 300, 10, 150, 40, 40, 32767 }, { 160, 187, 10, 30, 5, 10, 6 }, { 180, 125, 10, 300, 70, 3, 32767 }, { 180, 125, 10, 300, 70, 3, 32767 }, { 160, 160, 10, 45, 12, 10, 6 } };
	/**
	 * Same row layout as stats, read for sheetId 1. update takes column 0 from here, so every
	 * sheetId 1 enemy chases within 200 px, whatever its subType.
	 */
	public static final short[][] altStats = { { 200, 300, 0, 300, 100, 30, 32767 }, { 200, 125, 0, 30, 5, 10, 6 }, { 200, 300, 0, 150, 40, 40, 32767 }, { 200, 187, 0, 30, 5, 10, 6 }, { 200, 125, 0, 300, 70, 3, 32767 }, { 200, 125, 0, 300, 70, 3, 32767 }, { 200, 160, 0, 45, 12, 10, 6 } };
	/**
	 * Patrol routes for behaviour 2, one row per route number taken from bits 4..6 of params[7].
	 * Each byte is a direction index into Actor.dirX and Actor.dirY. A leg moves the target by
	 * params[12] horizontally and params[13] vertically according to the signs of that direction.
	 */
	public static final byte[][] patrolPaths = { { 3, 7 }, { 2, 6, 4, 0 }, { 4, 0, 6, 2, 0, 4, 2, 6 }, { 2, 4, 6, 0 }, { 4, 2, 0, 6 }, { 2, 4, 0, 6 }, { 4, 2, 6, 0 } };
	/**
	 * fireAt cycles through this using patternIdx. For subType 1 and 3, an entry of 0 turns the
	 * shot into a zero-damage shot, so one shot in every three deals no damage.
	 */
	public static final byte[] hitPattern = { 1, 0, 1 };
	/**
	 * fireAt assigns this to hitPattern right before it indexes it.
	 */
	public static byte[] shotPattern;
	/**
	 * Six-entry buffers that fireAt fills for subType 2: the aim point (Y raised 8 px) and the
	 * reload count at that moment. trailLen is the number of filled entries, and no entry is
	 * written once it reaches 6.
	 */
	public static short[] trailX, trailY, trailTimes;
	public static int trailLen;
	public static int chaseRange, fireRange, subType, behaviour, tmpMask;
	/**
	 * firstTime is a single class-wide flag. Only the first subType 6 shot to fire after class
	 * load deals 0 damage, and then the flag is cleared.
	 */
	public static boolean longRange, firstTime;
	/**
	 * Index into GameCanvas.sprites of the current target, or -1 for none.
	 */
	public short selTarget;
	/**
	 * aiState values used here: 0 idle or patrol, 1 watching, 2 chasing, 11 and 15 walking to a
	 * post, 17 dying, 18 dead. waypointMode 1 runs the post logic in updateAI, 0 is a direct
	 * chase, and 3 stops the watch state from assigning a post.
	 */
	public int aiState, waypointMode;
	/**
	 * Next position in the patrolPaths row. It wraps to 0 after the last entry.
	 */
	public byte pathIdx;
	/**
	 * Starting position in shotPattern, drawn once per enemy.
	 */
	public int patternIdx = Math.abs(GameCanvas.random.nextInt()) % 3;
	/**
	 * Set to 200 by a hit carrying bit 1024. While it is positive the enemy stands and slowly
	 * turns, and a hit from the leader without bit 1024 kills it outright.
	 */
	public int stunTimer = 0;
	// Patrol
	public int patrolStep;
	/**
	 * holdTimer counts frames at the post or the stand-off point before switching between them.
	 * aggroTimer is reset on every watch frame and counts down while chasing, and paint shows icon
	 * 0 while it is positive.
	 */
	public int holdTimer = 0, aggroTimer = 0;
	/**
	 * Frames left before the next shot. fireAt caps it at the reload column and fires when it
	 * drops below 0.
	 */
	public int reloadTimer;
	/**
	 * Shots fired in the current burst, counted when an attack animation finishes. It is compared
	 * against column 6 of stats.
	 */
	public int burstCount = 0;
	/**
	 * True when a sheetId 0 enemy stands on a cell with tile flag 2. It picks mode 30 instead of 5
	 * when standing and raises shot damage to 70.
	 */
	public boolean atWall = false;
	// Saved state
	public int[] savedState = new int[13];
	/**
	 * Horizontal muzzle offset for each facing. strikeTarget adds it to posX.
	 */
	public static final byte[] dirOffsets = { 0, 2, 4, 2, 0, -2, -4, -2 };
	// Route finding
	public static int[] followData = new int[13], waypointData = new int[14], pathData;
	/**
	 * True while the enemy is at (or heading back to) the post point rather than the stand-off
	 * point.
	 */
	public boolean holdingPost;
	public static Actor squadMarker;
	/**
	 * burstPauseTimer runs from 0 to 30 after a full burst. waitTimer is used only by fireSweep:
	 * it counts up to 30, and a sweep fires only at 30.
	 */
	public int burstPauseTimer = -1, waitTimer = -1;
	/**
	 * enqueue writes at most 10 entries into each queue, and onHit clears the first 10 slots of
	 * both.
	 */
	public static Actor[] actorQueueA;
	public static int queueACount;
	public static Actor[] actorQueueB;
	public static int queueBCount;

	/**
	 * With resume true, only the sheetId 1 sweep timers are reset before super.reset, and AI
	 * fields and health keep their values. With resume false, the whole spawn setup runs.
	 */
	public final void reset(boolean resume) {
		if(!resume) {
			// Spawn path only. The existing state number encodes pose and facing as state =
			// subState*5 + dir, so 23 splits into subState 20 and dir 3. A mirrored sprite (flag
			// bit 0) flips the facing to 8 - dir, and facing 0 (up) stays 0.
			this.flags |= 1048576; this.flags |= 32;
			this.mode = this.state / 5 * 5; this.direction = this.state - this.mode;
			if((this.flags & 1) == 1) { this.direction = (8 - this.direction) & 7; }
			this.aiState = 0;
			// Enemies placed in a specific pose start already alerted (aiState 2) in waypoint mode,
			// with the flee countdown primed to 30.
			if(this.mode == 10 && this.sheetId == 0 || this.mode == 0 && this.sheetId == 1) {
				this.aiState = 2; this.mode = this.sheetId == 1 ? 10 : 5; this.waypointMode = 1;
				this.holdingPost = false; this.holdTimer = 30;
			}
			// Setting the targets to the spawn position means pathTo and runScript start from
			// where the enemy stands instead of a stale point.
			this.selTarget = -1;
			this.status = 0; this.flags |= 1024;
			this.targetX = this.posX; this.targetY = this.posY;
		}
		// timer -8 is the first step of fireSweep's 16-step sweep. waitTimer 30 lets the first
		// sweep start without waiting.
		if(this.sheetId == 1) { this.timer = -8; this.waitTimer = 30; }
		super.reset(resume);
		// Starting health is read as an unsigned 16-bit value: params[5] for sheetId 1, params[11]
		// otherwise. It is also the divisor for the health bar in paint.
		if(!resume) { this.health = this.sheetId == 1 ? this.params[5] & 0xFFFF : this.params[11] & 0xFFFF; }
	}

	/**
	 * Slots must match restoreState. Slots 2 and 9 both store selTarget.
	 */
	public final void saveState() {
		super.saveState();
		this.savedState[0] = this.waypointMode; this.savedState[1] = this.aiState;
		this.savedState[2] = this.selTarget; this.savedState[3] = this.pathIdx;
		this.savedState[4] = this.patrolStep; this.savedState[5] = this.holdTimer;
		this.savedState[6] = this.reloadTimer; this.savedState[7] = this.stunTimer;
		this.savedState[8] = this.aggroTimer; this.savedState[9] = this.selTarget;
		this.savedState[10] = this.burstPauseTimer; this.savedState[11] = this.burstCount;
		if(this.holdingPost) { this.savedState[12] = 1; } else { this.savedState[12] = 0; }
	}

	public final void restoreState() {
		// Makes the same fillRect call with 8 and true at the enemy's position that onHit makes on
		// death, before the base state is restored.
		GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 8, true);
		super.restoreState();
		this.waypointMode = this.savedState[0]; this.aiState = this.savedState[1];
		this.selTarget = (short)this.savedState[2]; this.pathIdx = (byte)this.savedState[3];
		this.patrolStep = this.savedState[4]; this.holdTimer = this.savedState[5];
		this.reloadTimer = this.savedState[6]; this.stunTimer = this.savedState[7];
		this.aggroTimer = this.savedState[8]; this.selTarget = (short)this.savedState[9];
		this.burstPauseTimer = this.savedState[10]; this.burstCount = this.savedState[11];
		if(this.savedState[12] == 1) { this.holdingPost = true; } else { this.holdingPost = false; }
		// onHit sets status 1 on death. A restored enemy that is alive again is put back to status
		// 0.
		if(this.health > 0) this.status = 0;
	}

	/**
	 * Writes into the shared lastBounds array and returns it, so a caller must use the box before
	 * another getBounds call overwrites it. For sheetId 0 the box is 20 px wide and 32 px tall,
	 * with the feet at posY.
	 */
	public final short[] getBounds() {
		if(this.sheetId == 0) {
			lastBounds[0] = (short)(this.posX - 10);
			lastBounds[2] = (short)(this.posX + 10);
			lastBounds[1] = (short)(this.posY - 32);
			lastBounds[3] = (short)(this.posY + 0);
		} else { super.getBounds(); }
		return lastBounds;
	}

	public final boolean isVisibleToLeader() {
		// Checks four leader/enemy sight lines: feet and head (14 px up) at each end. The enemy
		// is visible as soon as any one is clear, and hidden only when all four are blocked.
		if(!GameCanvas.traceLine(Follower.leader.posX, Follower.leader.posY - 14, this.posX, this.posY - 14, 6, 55, scratch)) return true;
		if(!GameCanvas.traceLine(Follower.leader.posX, Follower.leader.posY, this.posX, this.posY, 6, 55, scratch)) return true;
		if(!GameCanvas.traceLine(Follower.leader.posX, Follower.leader.posY - 14, this.posX, this.posY, 6, 55, scratch)) return true;
		if(!GameCanvas.traceLine(Follower.leader.posX, Follower.leader.posY, this.posX, this.posY - 14, 6, 55, scratch)) return true;
		return false;
	}

	// Sets the cursor's stance and animation from where the cursor lies on this enemy.
	private void setAimStance(short[] bounds) {
		// The head zone is the top 3 px of the box. For sheetId 0, bounds[1] is posY-32, so headY
		// is posY-29.
		int headY = bounds[1] + 3;
		// This is a quarter of the width left after a 3 px margin on each side. For a 20 px box,
		// (20-6)>>2 gives 3. A cursor above headY triggers the head stance only when it is more than
		// that far from both edges.
		int edgeMargin = bounds[2] - bounds[0] - 6 >> 2;
		if(Follower.inputMode == 0 || Follower.inputMode == 8) {
			if(Follower.cursor.posY <= headY) {
				if(Follower.cursor.posX - bounds[0] > edgeMargin && bounds[2] - Follower.cursor.posX > edgeMargin) {
					Follower.aimState = this.sheetId == 1 ? (byte)0 : (byte)4;
					Follower.defaultStance = 2;
				}
			} else if(Follower.cursor.posY <= bounds[3] && bounds[2] > Follower.cursor.posX) {
				Follower.aimState = 0;
				// With sheetId 0, cursor Y from posY-28 to posY-17 gives stance 3, and the lowest
				// 17 px give stance 4.
				if(Follower.cursor.posY <= bounds[3] - 17 && Follower.cursor.posY > headY) { Follower.defaultStance = 3; } else { Follower.defaultStance = 4; }
			}
			// When takeFlag reports the flag, aimState 0 becomes 2 and plays animation 2, any
			// other state except 27 plays animation 2, and 27 leaves the cursor animation alone.
			// Without the flag the chosen aimState is played.
			if(GameCanvas.takeFlag(262656, false)) {
				if(Follower.aimState == 0) { Follower.aimState = 2; Follower.cursor.switchAnimation(2, true); return; }
				if(Follower.aimState != 27) { Follower.cursor.switchAnimation(2, true); return; }
			} else { Follower.cursor.switchAnimation(Follower.aimState, true); }
		}
	}

	/**
	 * Returns true only when the cursor is inside this enemy's box, the leader can see it and the
	 * aimState 5 / type 1 case does not apply. Follower.target is set whenever the cursor is
	 * inside, even when false is returned.
	 */
	public final boolean updateCursorTarget() {
		short[] bounds = getBounds();
		// In input mode 1 the box is extended 5 px below the feet. This changes the shared
		// lastBounds array in place.
		if(Follower.inputMode == 1) bounds[3] = (short)(bounds[3] + 5);
		if(GameCanvas.containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
			Follower.target = this;
			// A type 1 enemy under aimState 5 sets the cursor to mode 1 and palette 0 and reports
			// no aim.
			if(Follower.aimState == 5 && this.type == 1) {
				Follower.cursor.mode = 1; Follower.cursor.palette = 0;
				return false;
			} else {
				Follower.defaultStance = 1;
				if(this.isVisibleToLeader()) {
					// When the leader can see it, a type 0 enemy within 20 px of the leader gets
					// idle state 5 instead of the aimed stances.
					if(this.type == 0 && this.isWithin(Follower.leader.posX, Follower.leader.posY, 20)) {
						Follower.aimState = 5;
					} else { this.setAimStance(bounds); }
					return true;
				} else { Follower.aimState = 1; return false; }
			}
		} else { return false; }
	}


	/** Runs the script's action sequence. */
	public final boolean runScript() {
		// Script records are 8 bytes: [0..1] target X and [2..3] target Y as big-endian unsigned
		// 16-bit values, [4] action code, [6] actor slot for actions 4/5, [7] repeat count.
		// waitTicks counts the frames the current action keeps running after arriving.
		if(this.isWithin(this.targetX, this.targetY, 4)) {
			// params[10] selects the script, and -1 means none. update only calls here while it is
			// 0 or more.
			byte[] script = GameCanvas.paths[this.params[10]];
			if(--this.waitTicks < 0) {
				this.pathOffset += 8;
				if(this.pathOffset >= script.length) {
					// On reaching the end, a last record with action 14 makes the script loop back
					// to offset 0. Otherwise the script is cleared and true is returned. For three
					// records (24 bytes), offset 16 moves to 24 and script[20] is checked.
					if(14 != script[this.pathOffset - 8 + 4]) { this.params[10] = -1; return true; }
					this.pathOffset = 0;
				}
				// Only a new record updates targetX and targetY. The action switch below
				// runs only after arrival, once per frame until waitTicks runs out.
				this.targetX = (short)((script[this.pathOffset + 0] & 255) << 8 | script[this.pathOffset + 0 + 1] & 255);
				this.targetY = (short)((script[this.pathOffset + 2] & 255) << 8 | script[this.pathOffset + 2 + 1] & 255);
				this.waitTicks = (short)(script[this.pathOffset + 7] & 255);
			} else {
				this.pathAction = script[this.pathOffset + 4];
				switch(this.pathAction) {
				// Action 0 on sheetId 0 uses the same mode 60 / facing 4 pose as behaviour 6. In
				// update, mode 60 plays once and is then fixed with setState.
				case 0: if(this.sheetId != 1) { this.mode = 60; this.direction = 4; } break;
				case 1: this.mode = this.sheetId == 1 ? 5 : 15; break;
				case 2: this.mode = this.sheetId == 1 ? 10 : 5; break;
				// Returning false lets update fall through to the behaviour handling for this
				// frame.
				case 3: return false;
				case 4:
				case 5:
				{
					Actor slotActor;
				if((slotActor = GameCanvas.sprites[script[this.pathOffset + 6]]) != null) {
					short[] slotBounds;
					// Fills the slot actor's box with value 16, passing true for action 4 and
					// false for 5. Action 4 also sets its status to 9, and 5 sets it to 0.
					GameCanvas.fillRect((slotBounds = slotActor.getBounds())[0], slotBounds[1], slotBounds[2], slotBounds[3], 16, this.pathAction == 4);
					if(this.pathAction == 4) { slotActor.status = 9; } else { slotActor.status = 0; }
				}
				break;
			}
				case 6: break;
				case 7:
					// Action 7 sends the enemy back to plain aiState 0 at its current spot and
					// unregisters it.
					this.aiState = 0; this.waitTicks = 0; this.pathIdx = 0; this.patrolStep = 0;
					this.targetX = this.posX; this.targetY = this.posY;
					this.unregister(); break;
				case 9:
					if(this.sheetId != 1) {
						// Action 9 holds mode 1071. Each time the animation finishes and the
						// follow data is loaded, the followed sprite restarts animation 16.
						this.mode = 1071;
						if(this.animDone && this.loadPathData(false) == 0) {
							this.animDone = false;
							GameCanvas.sprites[pathData[1]].switchAnimation(16, true);
						}
					}
					break;
				// Action 10 sets status -1 and raises GameCanvas.statusChanged.
				case 10: this.status = -1; GameCanvas.statusChanged = true; break;
				case 11:
					// Action 11 extends its own duration while visibleCount is non-zero, adding one
					// frame and resetting the counter. When visibleCount stays 0, it adds a
					// camera waypoint at the enemy.
					if(visibleCount == 0) {
						this.waitTicks = 0;
						this.mode = this.sheetId == 1 ? 5 : 15;
						GameCanvas.addWaypoint(this.posX, this.posY, -1);
					} else {
						++this.waitTicks; this.mode = this.sheetId == 1 ? 10 : 5; visibleCount = 0;
					}
					break;
				// Any other action code makes the enemy stand.
				default: this.mode = this.sheetId == 1 ? 10 : 5;
				}
			}
		} else { pathTo(this.targetX, this.targetY, null, true);
			if(this.pathAction != 1) { this.pathAction = -1; this.mode = 0; }
		}
		return true;
	}

	// AI main loop. Branches:
	//   health>0 → by aiState:
	//     aiState=0: patrol, script or idle; a target seen goes to 1
	//     aiState=1: target seen, watch briefly
	//     aiState=2: chase the target (updateAI)
	//     aiState=11/15: go to the waypoint post
	//   health<=0 → dying: 17 (death animation) → 18 (waiting to be removed)
	public final void update() {
		// The animation advances every frame before any AI, even for dying or dead enemies.
		this.advanceFrame();
		// burstPauseTimer is -1 when inactive. Once started by fireAt it counts to 30, then clears
		// burstCount so the next burst may begin.
		if(this.burstPauseTimer > -1) { ++this.burstPauseTimer; if(this.burstPauseTimer == 30) { this.burstPauseTimer = -1; this.burstCount = 0; } }
		if(this.health > 0 && GameCanvas.intersects(GameCanvas.viewBounds, this.getBounds())) {
			// visibleCount and alertedCount are static and shared by all enemies. They count how many
			// enemies overlap GameCanvas.viewBounds this frame, not per-enemy values.
			++visibleCount;
			if(this.aiState != 0 && this.stunTimer <= 0) { ++alertedCount; }
		}
		// Keeps the facing from before the AI ran, so the turn step near the end can change
		// direction one step at a time.
		int prevDir = this.direction;
		// A prevMode left by onHit (20 flinch, 30 cover, or a death pose) replaces mode for
		// exactly one frame, and the AI is skipped that frame.
		if(this.prevMode >= 0) { this.mode = this.prevMode; this.prevMode = -1; }
		else {
			// These statics are recomputed per enemy each frame before findTarget and fireAt
			// use them, so they are only valid inside this enemy's update.
			behaviour = this.params[7] & 15;
			tmpMask = this.params[15] & 112;
			if(this.health > 0) {
				subType = this.params[14];
				chaseRange = this.sheetId == 1 ? altStats[subType][0] : stats[subType][0];
				fireRange = stats[subType][1];
				// longRange makes findTarget search out to fireRange instead of chaseRange, and
				// makes updateAI shoot from where it stands instead of chasing.
				longRange = tmpMask == 96 || behaviour == 5 || (this.flags & 524288) != 0;
				// Flag 524288 forces behaviour 1 and mask 96, as loadPathData does. In state 49
				// the enemy returns here and skips movement and animation entirely.
				if((this.flags & 524288) == 524288) {
					if(this.state == 49) return;
					behaviour = 1; tmpMask = 96;
				}
				// A stunned enemy stands and turns one step each time the decremented timer is a
				// multiple of 4: clockwise or counter-clockwise by id parity. From 200 it makes 50
				// turns (at 196, 192, ..., 0).
				if(this.stunTimer > 0) {
					this.mode = this.sheetId == 1 ? 10 : 5;
					if(((--this.stunTimer) & 3) == 0) { this.direction = Actor.rotateDirection(this.direction, (this.id & 1) != 0 ? 1 : -1); }
				} else { switch(this.aiState) {
			case 0:
			{
				Actor found;
				// A sighted target takes priority over the script and the behaviour, and
				// onTriggered(9) moves the enemy to aiState 1.
				if((found = findTarget()) != null) {
					this.selTarget = found.id; this.onTriggered(9, this.id, this.id);
					break;
				}
				if(this.params[10] >= 0) {
					// sheetId 1 enemies follow their path through followPath instead of runScript.
					if(this.sheetId == 1) { this.followPath(); break; }
					if(this.runScript()) { break; }
				}
				if(behaviour == 4) { this.mode = this.sheetId == 1 ? 10 : 5; break; }
				if(behaviour == 2) {
					// Route number from bits 4..6 of params[7].
					int pathNo = (this.params[7] & 112) >> 4;
					// Post-decrement: the leg is chosen on the frame patrolStep was 0, leaving it
					// at -1 so the following frames walk. Arriving sets it to 40, which gives 40
					// standing frames before the next leg.
					if((this.patrolStep)-- == 0) {
						byte stepDir = patrolPaths[pathNo][this.pathIdx++];
						if(this.pathIdx >= patrolPaths[pathNo].length) { this.pathIdx = 0; }
						if(Actor.dirX[stepDir] < 0) { this.targetX = (short)(this.targetX - this.params[12]); }
						else if(Actor.dirX[stepDir] > 0) { this.targetX = (short)(this.targetX + this.params[12]); }
						if(Actor.dirY[stepDir] < 0) { this.targetY = (short)(this.targetY - this.params[13]); break; }
						if(Actor.dirY[stepDir] > 0) { this.targetY = (short)(this.targetY + this.params[13]); }
						break;
					}
					if(this.patrolStep < 0) {
						if(this.isWithin(this.targetX, this.targetY, 4)) {
							this.mode = this.sheetId == 1 ? 10 : 5; this.patrolStep = 40; break;
						}
						// Walks toward the leg target in mode 0, the slow walk for sheetId 0, or
						// mode 5 for sheetId 1.
						this.direction = GameCanvas.computeDirection(8, this.targetX - this.posX, this.targetY - this.posY); this.mode = this.sheetId == 1 ? 5 : 0;
					}
					break;
				}
				if(this.sheetId != 1 && behaviour == 6) { this.mode = 60; this.direction = 4; break; }
				// Behaviour 7 uses the same mode and followed-sprite animation as script action 9,
				// but restarts animation 16 on every frame the follow data loads, not only when
				// the animation finishes.
				if(behaviour == 7) {
					this.mode = 1071;
					if(this.loadPathData(false) == 0) GameCanvas.sprites[pathData[1]].switchAnimation(16, true);
					break;
				}
				if(behaviour == 8) { this.mode = 1074; break; }
				if(behaviour == 9) { this.mode = 1079; break; }
				this.mode = this.sheetId == 1 ? 10 : 5;
				break;
			}
			case 1:
				// subType 5 commits to a chase as soon as aggroTimer is not positive, then primes
				// it to 2×difficulty. Every other subType resets it each watch frame to
				// 8×difficulty (20 for sheetId 1), so it only counts down after the chase begins.
				// With difficulty 4 that is 8 or 32.
				if(this.params[14] == 5) {
					if(this.aggroTimer <= 0) { this.aggroTimer = 2 * GameCanvas.difficultyLevel; this.aiState = 2; Follower.regrouping = true; }
				} else { this.aggroTimer = 8 * GameCanvas.difficultyLevel; if(this.sheetId == 1) this.aggroTimer = 20; }
				this.mode = this.sheetId == 1 ? 10 : 5;
				// While watching, the enemy stands facing the remembered target.
				if(this.selTarget >= 0) this.direction = GameCanvas.computeDirection(8, GameCanvas.sprites[this.selTarget].posX - this.posX, GameCanvas.sprites[this.selTarget].posY - this.posY);
				Follower.regrouping = true;
				// patrolStep, seeded in onTriggered(9, ...), is the number of frames spent watching
				// before committing.
				if((--this.patrolStep) < 0) {
					// The first shot of the chase waits column 5 frames, for example 10 for
					// subType 1.
					this.reloadTimer = stats[subType][5];
					// A waypoint assignment (pathData[0] == 2) sends the enemy to its post (state
					// 15), unless waypointMode is already 3. Otherwise it chases directly.
					if(this.loadPathData(true) == 2 && this.waypointMode != 3) {
						this.aiState = 15; this.waypointMode = 1; this.holdingPost = false; this.holdTimer = 30;
					} else { this.aiState = 2; this.waypointMode = 0; }
					// Announces the newly alerted enemy through the action queue, where findTarget
					// on other enemies can see it.
					enqueue(this); Follower.regrouping = true;
				}
				break;
			case 2:
				// While chasing, aggroTimer runs down to -1. updateAI treats a value below 0 with
				// a type 5 target as the end condition.
				if(this.aggroTimer >= 0) --this.aggroTimer;
				if(!GameCanvas.paused) { this.updateAI(); }
				break;
			case 11:
			case 15:
			{
				// Refreshes pathData, which another enemy may have overwritten since this one last
				// read it.
				this.loadPathData(false);
				// pathTo returns 1 within 4 px of the stand-off point. In aiState 15, findTarget
				// is called with the facing set first to the record facing and then to its
				// opposite. A target found on the second call replaces one found on the first.
				if(this.pathTo(pathData[3], pathData[4], null, true) == 1) {
					if(this.aiState == 15) {
						Actor.dirIndex = pathData[7]; this.direction = Actor.dirIndex;
						Actor ahead;
						if((ahead = this.findTarget()) != null) { this.selTarget = ahead.id; }
						this.direction = (Actor.dirIndex + 4) % 8;
						Actor behind;
						if((behind = this.findTarget()) != null) { this.selTarget = behind.id; }
						// Aims 200 px beyond the stand-off point along the record facing.
						this.targetX = (short)(pathData[3] + Actor.dirX[Actor.dirIndex] * 200);
						this.targetY = (short)(pathData[4] + Actor.dirY[Actor.dirIndex] * 200);
					}
					// After arriving, the enemy switches to a direct chase (waypointMode 0) facing
					// the record direction, whatever aiState it arrived in.
					this.aiState = 2; this.mode = this.sheetId == 1 ? 10 : 5;
					this.direction = pathData[7]; this.waypointMode = 0;
					break;
				}
				Actor near = this.findTarget();
				// With mask 16, a target within 50 px with a clear sight line cancels the walk
				// to the post and switches to direct chase.
				if(tmpMask == 16 && near != null && GameCanvas.approxDistance(near.posX - this.posX, near.posY - this.posY) < 50 && !GameCanvas.traceLine(near.posX, near.posY, this.posX, this.posY, 6, 55, scratch)) { this.waypointMode = 0; this.aiState = 2; }
				break;
			}
			default:
				break;
			}
		}
		} else if(this.aiState == 18) {
			// Once the corpse animation has finished, the enemy is removed from any squad slot and
			// params[0] counts up by one per frame. When it passes 126 the enemy unregisters and
			// leaves waitingList.
			if(this.animDone) {
				int slot = 0;
				while(slot < 3) {
					if(this == Follower.squad[slot]) { Follower.squad[slot] = null; if(Follower.squadCount > 0) { Follower.squadCount--; } break; }
					++slot;
				}
				++this.params[0];
				if(this.params[0] > 126) { this.unregister(); waitingList.removeElement(this); }
				return;
			}
			return;
		} else if(this.aiState == 17) {
			// In input mode 8 the leader pushes the falling body away from itself with knockback
			// 13, unless flag 67108864, set by a type 61 attacker, is present.
			int push = 0;
			if(8 == Follower.inputMode && (this.flags & 67108864) == 0 && Follower.leader != null) {
				push = this.knockback(GameCanvas.computeDirection(8, this.posX - Follower.leader.posX, this.posY - Follower.leader.posY), 13);
			}
			// When the death animation ends, the enemy becomes a corpse in state 18 with pose 547
			// (17 for sheetId 1), and it fires link messages 3, 1 and 2 with its id.
			if(this.animDone) {
				GameCanvas.statusChanged = true;
				this.aiState = 18; this.flags &= -67108865;
				this.mode = this.sheetId == 1 ? 17 : 547; this.direction = 0;
				this.flags |= 16777216;
				this.triggerLink(3, this.id); this.triggerLink(1, this.id); this.triggerLink(2, this.id);
			}
			if((this.params[15] & 112) == 32) {
				// Mask 32 enemies fall to the ground found in onHit. They drop stepY per early
				// frame and are also shifted by the knockback.
				if(this.frameTick <= 1 && super.stepY > 0) this.posY = (short)(this.posY + super.stepY);
				this.posY = (short)(this.posY - push);
			} else { this.pushOutOfWalls(); }
		} }
				// Picks the animation for the chosen mode. An alerted sheetId 0 enemy standing in
				// mode 5 shows 25. A chasing sheetId 1 enemy in mode 10 shows 531 while waitTimer
				// is below 25.
				int anim = this.mode;
				if(this.sheetId == 1) {
					if(this.mode == 10 && this.aiState == 2 && this.waitTimer < 25) { anim = 531; }
				} else if(this.mode == 5 && this.aiState != 0) { anim = 25; }
				// Velocity comes from the mode only when nothing earlier this frame, such as
				// knockback, has already set it.
				boolean idle = this.velX == 0 && this.velY == 0;
				if(idle && anim != 60) {
					int speed;
					// Running: odd directions get speed 3 and even ones 4.
					if(this.mode == 15 && this.sheetId == 0 || this.mode == 5 && this.sheetId == 1 && this.aiState != 0) { speed = (this.direction & 1) != 0 ? 3 : 4; }
					else if(this.mode == 0 && this.sheetId == 0 || this.mode == 5 && this.sheetId == 1 && this.aiState == 0) { speed = (this.direction & 1) != 0 ? 2 : 1; }
					else {
						// Any other mode gives speed 0 and turns the facing one step from prevDir
						// toward the new direction. For example, prevDir 1 and new 6 gives
						// (6-1+8)&7 = 5, which is more than 4, so direction becomes 0.
						speed = 0; Actor.dirIndex = this.direction - prevDir + 8 & 7;
						if(Actor.dirIndex > 4) { this.direction = prevDir - 1; }
						else if(Actor.dirIndex > 0) { this.direction = prevDir + 1; }
						this.direction &= 7;
					}
					this.velX = (byte)(Actor.dirX[this.direction] * speed); this.velY = (byte)(Actor.dirY[this.direction] * speed);
				}

				// subType 5 shrinks each velocity component by 1 toward zero, leaving magnitudes
				// of 0 or 1 alone, so speed 4 becomes 3 and 3 becomes 2.
				if(subType == 5) {
					if(this.velX > 1) { --this.velX; } else if(this.velX < -1) { ++this.velX; }
					if(this.velY > 1) { --this.velY; } else if(this.velY < -1) { ++this.velY; }
				}
				if(this.velX != 0 || this.velY != 0) {
					if(Follower.leader != null) {
						byte probeX = 0; byte probeY = 0;
						// Probes 4 px beyond the step on each axis. A tile reading 4 under mask 23
						// on either axis cancels the move and shows a standing animation.
						if(this.velX > 0) { probeX = (byte)(this.velX + 4); } else if(this.velX < 0) { probeX = (byte)(this.velX - 4); }
						if(this.velY > 0) { probeY = (byte)(this.velY + 4); } else if(this.velY < 0) { probeY = (byte)(this.velY - 4); }
						// move's second argument is true only for an alerted enemy (aiState not 0
						// or 13) whose velocity was derived from its mode in this frame.
						if(GameCanvas.getTileFlags(this.posX + probeX, this.posY, true, 23) != 4 && GameCanvas.getTileFlags(this.posX, this.posY + probeY, true, 23) != 4) { this.move(true, this.aiState != 0 && this.aiState != 13 && idle); }
						else { if(this.sheetId == 1) { anim = 10; } else { anim = this.atWall ? 30 : 5; } }
					} else { this.move(true, this.aiState != 0 && this.aiState != 13 && idle); }
					// Movement is consumed each frame. Anything that wants motion must set velX
					// or velY again.
					this.velY = 0; this.velX = 0;
				}
				// A mode 60 pose on sheetId 0 is applied with setState once its animation
				// finishes, and the method returns.
				if(anim == 60 && this.sheetId == 0) { if(this.animDone) { this.setState(anim); return; } }
				else { this.setAnimationForDirection(anim, this.direction); }
	}

	// Distance check, turn and animation: the one routine for approaching or chasing a target.
	public final int pathTo(int x, int y, byte[] path, boolean usePath) {
		if(this.isWithin(x, y, 4)) { this.mode = this.sheetId == 1 ? 10 : 5; this.oppositeDirection = -1; return 1; }
		if(usePath) {
			// A null path uses the regions at the destination point.
			if(path == null) { path = GameCanvas.findRegionsAt(x, y, null); }
			Actor.dirIndex = GameCanvas.findNextStep(this, x, y, path);
			// oppositeDirection holds the opposite facing, (dir+4)&7, when route finding is used.
			this.oppositeDirection = Actor.dirIndex + 4 & 7;
		} else { Actor.dirIndex = GameCanvas.computeDirection(8, x - this.posX, y - this.posY); }
		if(Actor.dirIndex >= 0) { this.direction = Actor.dirIndex; this.mode = this.sheetId == 1 ? 5 : 15; return 0; }
		else { this.mode = this.sheetId == 1 ? 10 : 5; return -1; }
	}

	/** Traces the shot along its line for a hit and queues the shot effect. */
	public static final void strikeTarget(Actor shooter, int x, int y) {
		// The ray starts at the muzzle offset of the shooter's facing, at foot height.
		int originX = shooter.posX + dirOffsets[shooter.direction]; short originY = shooter.posY;
		int bestDist = GameCanvas.approxDistance(x - originX, y - originY);
		// A blocked ray is cut short at the first obstacle hit point that traceLine writes
		// into scratch.
		if(GameCanvas.traceLine(x, y, originX, originY, 6, 55, scratch)) { x = scratch[0]; y = scratch[1]; bestDist = GameCanvas.approxDistance(originX - x, originY - y); }
		// The sign bit marks the packed origin (X in the high 16 bits, Y in the low) for
		// addEffect.
		GameCanvas.addEffect(2, (short)(x - originX >> 1), (short)(y - originY >> 1), (originX << 16) + originY | -2147483648);
		// Only a follower can become hit. Entities are damaged inside the first loop as they are
		// found.
		Actor hit = null;
		int idx; Actor other;
		// Every living entity other than the shooter that accepts the collision, whose box the ray
		// crosses, and whose near side is closer than the ray's end takes a hit: 150 for type 44,
		// 30 otherwise. bestDist is not reduced here, so several entities can be hit by one ray.
		for(idx = 0; idx < GameCanvas.activeEntities.size(); ++idx) {
			if((other = (Actor)GameCanvas.activeEntities.elementAt(idx)) != shooter && other.health > 0 && other.canCollideWith(shooter)) {
				short[] box = other.getBounds();
				if(clipLine(originX, originY, x, y, box[0], box[1], box[2], box[3])) {
					if(GameCanvas.approxDistance(other.posX - originX, other.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0]) < bestDist) {
						if(other.type == 44) { other.onHit(shooter, 150); }
						else { other.onHit(shooter, 30); }
					}
				}
			}
		}
		// Followers are tested only when the shooter is not itself type 2. The walk stops at the
		// first dead follower in the chain, and only the closest follower the ray crosses is hit.
		if(shooter.type != 2) {
			for(Follower unit = Follower.leader; unit != null && unit.health > 0; unit = unit.next) {
				short[] box = unit.getBounds(); int dist;
				if(clipLine(originX, originY, x, y, box[0], box[1], box[2], box[3])) {
					// The distance to the follower minus its larger box side approximates the near
					// side. A 20×32 box whose centre is 100 px away counts as 68.
					if((dist = GameCanvas.approxDistance(unit.posX - originX, unit.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0])) < bestDist) { bestDist = dist; hit = unit; }
				}
			}
		}
		// With no follower struck, an impact effect is placed at the ray's end point, even if the
		// first loop damaged an entity.
		if(hit != null) hit.onHit(shooter, 30);
		else { GameCanvas.addEffect(0, (short)x, (short)y, 256); }
	}

	/**
	 * Returns -1 when params[8] is negative, 0 for follow data and 2 for a waypoint. force refills
	 * the shared buffer even when this enemy filled it last.
	 */
	public final int loadPathData(boolean force) {
		// Sets the behaviour and tmpMask statics the same way update does, so they match this
		// enemy afterwards.
		Actor.tmpA = this.params[8]; behaviour = this.params[7] & 15;
		tmpMask = this.params[15] & 112;
		if((this.flags & 524288) == 524288) { behaviour = 1; tmpMask = 96; }
		if(Actor.tmpA >= 0) {
			// Bit 1024 of params[8] selects a waypoint record. Its low 8 bits are the record
			// index.
			if((Actor.tmpA & 1024) == 1024 && Actor.tmpA >= 0) {
				pathData = waypointData;
				if(pathData[2] != this.id || force) {
					pathData[0] = 2;
					// Waypoint records are 8 bytes in waypointRecords: big-endian post X and Y, a
					// signed step-out delta X and Y, and a facing. Slots 3 and 4 hold the
					// stand-off point, which is the post plus the delta.
					byte[] data = GameCanvas.waypointRecords; int offset = (Actor.tmpA & 255) << 3;
					pathData[2] = offset;
					pathData[5] = (data[offset + 0] & 255) << 8 | data[offset + 0 + 1] & 255;
					pathData[6] = (data[offset + 2] & 255) << 8 | data[offset + 2 + 1] & 255;
					Actor.deltaX = data[offset + 4]; Actor.deltaY = data[offset + 5]; Actor.dirIndex = data[offset + 6];
					pathData[3] = pathData[5] + Actor.deltaX; pathData[4] = pathData[6] + Actor.deltaY; pathData[7] = Actor.dirIndex;
					// Defaults: 30 frames at each point, the standing mode at the post, and the
					// record facing at the post.
					pathData[12] = 30; pathData[13] = 30; pathData[11] = this.sheetId == 1 ? 10 : 5; pathData[10] = Actor.dirIndex;
					// Mask 16 uses mode 30 at the post (10 for sheetId 1) when the post and
					// stand-off point coincide, and otherwise faces along the step-out delta. Mask
					// 32 spends 10 frames at the post and 20 at the stand-off point. Mask 64
					// spends 0 and 20.
					if(tmpMask == 16) {
						if(Actor.deltaX == 0 && Actor.deltaY == 0) pathData[11] = this.sheetId == 1 ? 10 : 30;
						else pathData[10] = GameCanvas.computeDirection(8, Actor.deltaX, Actor.deltaY);
					} else if(tmpMask == 32) { pathData[12] = 10; pathData[13] = 20; }
					else if(tmpMask == 64) { pathData[12] = 0; pathData[13] = 20; }
					// Slot 2 briefly held the record offset and now records the owner, which keeps
					// the cache test at the top working.
					pathData[2] = this.id;
				}
			} else {
				pathData = followData;
				if(pathData[2] != this.id || force) {
					// Without bit 1024, params[8] is the sprite index of the actor to follow.
					Actor leaderActor = GameCanvas.sprites[Actor.tmpA];
					pathData[0] = 0; pathData[1] = leaderActor.id; pathData[2] = this.id;
				}
			}
			return pathData[0];
		} else { return -1; }
	}

	/** Draws one enemy: health bar and state icon. */
	public final void paint(Graphics g) {
		// Preview mode skips both visibility checks.
		if(!GameCanvas.previewMode) {
			// Hidden when the cell has bit 32 without bit 64, unless full visibility is on. In
			// fast mode it is drawn only inside currentRoom's or linkedRoom's box.
			if(GameCanvas.getTileFlags(this.posX, this.posY, true, 32) != 0 && GameCanvas.getTileFlags(this.posX, this.posY, true, 64) == 0) return;
			if(GameCanvas.paused) {
				boolean visible = false;
				if(GameCanvas.containsPoint(GameCanvas.currentRoom.getBounds(), this.posX, this.posY)) visible = true;
				else if(GameCanvas.linkedRoom != null && GameCanvas.containsPoint(GameCanvas.linkedRoom.getBounds(), this.posX, this.posY)) visible = true;
				if(!visible) return;
			}
		}
		// For sheetId 0, GameCanvas.bulletSprite is first given this enemy's state, frame,
		// position, palette and flags and drawn, so it appears beneath the enemy.
		if(this.sheetId == 0) { Actor shadow; (shadow = GameCanvas.bulletSprite).setAnimationAt(this.state, this.frameTick, this.posX, this.posY); shadow.palette = this.palette; shadow.flags = this.flags; shadow.drawSprite(g, false); }
		this.drawSprite(g, false);
		int icon = 0; boolean showIcon = true;
		Actor hud = GameCanvas.iconSprite;
		if(this.health > 0) {
			// Icon priority, first match wins: stunned 1, aggro 0, behaviour 4 gives 3, follow
			// data gives 2, subType 5 gives 8, and a running script action 2 gives 10. Otherwise
			// no icon is shown.
			if(this.stunTimer > 0) { icon = 1; }
			else if(this.aggroTimer > 0) { icon = 0; }
			else if((this.params[7] & 15) == 4) { icon = 3; }
			else if(this.loadPathData(false) == 0 && this.params[7] != 7) { icon = 2; }
			else if(this.params[14] == 5) { icon = 8; }
			else if(this.pathAction == 2 && this.waitTicks >= 0) { icon = 10; } else { showIcon = false; }
			// The health bar appears only when alerted and params[7] is not 3.
			if(this.aiState != 0 && this.params[7] != 3) {
				// World coordinates are converted to screen ones by subtracting the camera and
				// adding the viewport origin. The 20 px bar starts 7 px left of posX and 35 px
				// above the feet.
				int barX = this.posX + 3 - 10 - GameCanvas.cameraX + Viewport.viewLeft;
				int barY = this.posY - 40 - GameCanvas.cameraY + Viewport.viewTop + 5;
				if(this.sheetId == 1) { ++barX; barY -= 9; }
				// The colour changes at health above 132, above 66, and otherwise.
				int barColor = this.health > 132 ? -16711936 : (this.health > 66 ? 14013549 : 16711680);
				int maxIdx = this.sheetId == 1 ? 5 : 11;
				// The filled width is 20×max(health,10)/maxHealth. Health 150 of 300 fills 10 px.
				GameCanvas.drawHorizontalBars(g, barX, barY, 20, 20 * Math.max(this.health, 10) / this.params[maxIdx], barColor, -7829368);
			}
			if(showIcon) {
				int iconX = this.posX; int iconY = this.posY;
				if(this.sheetId == 1) { iconX += 3; iconY -= 9; }
				hud.setAnimationAt(icon, GameCanvas.elapsedTicks, iconX, iconY); hud.paint(g);
			}
		}
	}

	/**
	 * Returns the first target that qualifies in this order: the followed actor, the remembered
	 * follower, the closest visible follower, then a listed actor, or null. range shrinks as
	 * closer followers are found, so the nearest one wins.
	 */
	public final Actor findTarget() {
		if(GameCanvas.paused) return null;
		int range = longRange ? fireRange : chaseRange;
		int alerted = this.aiState != 0 ? 1 : 0; Actor candidate; int idx;
		// An idle enemy with behaviour 4 skips the follower and list searches and checks only the
		// action queue.
		if(alerted != 0 || behaviour != 4) {
			Actor best;
			// An alerted enemy under follow data returns the followed actor when it is alive, seen
			// with mode 2, params[7] is not 7 and its status is not 1.
			if(alerted != 0 && this.loadPathData(false) == 0 && (best = GameCanvas.sprites[pathData[1]]).health > 0 && this.distanceIfVisible(best, range, 2, chaseRange) >= 0 && this.params[7] != 7 && best.status != 1) return best;
			// A remembered follower is kept while alive. A long-range enemy also needs a positive
			// sighting distance.
			if(alerted != 0 && this.selTarget >= 0) { best = GameCanvas.sprites[this.selTarget]; if(best.type == 2 && best.health > 0 && (!longRange || this.distanceIfVisible(best, range, alerted != 0 ? 1 : 0, chaseRange) > 0)) return best; }
			best = null;
			for(candidate = Follower.leader; candidate != null; candidate = ((Follower)candidate).next) {
				// Followers in group state 11 or mode 15 are skipped.
				if(candidate.health > 0 && ((Follower)candidate).groupState != 11 && ((Follower)candidate).mode != 15) {
					int dist = this.distanceIfVisible(candidate, range, alerted != 0 ? 1 : 0, chaseRange);
					// When sight fails and the enemy is alerted or is sheetId 1, a follower within
					// 25 px still counts. The distance is measured from 20 px higher for sheetId
					// 1.
					if((alerted != 0 && dist < 0 || this.sheetId == 1 && dist < 0) && (dist = GameCanvas.approxDistance(this.posX - candidate.posX, this.posY - candidate.posY - (this.sheetId == 1 ? 20 : 0))) > 25) dist = -1;
					if(dist >= 0 && dist < range) { range = dist; best = candidate; }
				}
			}
			if(best != null) return best;
			// Alerted enemies look through queuedList. Idle ones look through waitingList, which
			// holds enemies that have been alerted or killed, so an idle enemy that sees one
			// returns it.
			if(alerted != 0) {
				for(idx = 0; idx < queuedList.size(); ++idx) {
					candidate = (Actor)queuedList.elementAt(idx);
					if(this.distanceIfVisible(candidate, range, 1, chaseRange) >= 0) return candidate;
				}
				return null;
			}
			for(idx = 0; idx < waitingList.size(); ++idx) {
				candidate = (Actor)waitingList.elementAt(idx);
				if(this.distanceIfVisible(candidate, range, 0, chaseRange) >= 0) return candidate;
			}
		}
		Actor[] queue;
		// Last resort: this frame's action queue at a fixed 150 px sight range.
		if((GameCanvas.elapsedTicks & 1) != 0) { queue = actorQueueA; Actor.tmpA = queueACount; }
		else { queue = actorQueueB; Actor.tmpA = queueBCount; }
		for(idx = 0; idx < Actor.tmpA; ++idx) {
			candidate = queue[idx];
			if(this.distanceIfVisible(candidate, 150, 2, chaseRange) >= 0) return candidate;
		}
		return null;
	}

	/**
	 * Used by sheetId 1 enemies in place of the normal shot, and only while aggroTimer is below
	 * 10.
	 */
	private void fireSweep(Actor target, int x, int y) {
		if(this.aggroTimer < 10) {
			if(target != null) { x = target.posX; y = target.posY; }
			// Shots are fired only in game state 0. The facing below is updated in any state.
			if(GameCanvas.gameState == 0) {
				if(this.waitTimer < 30) ++this.waitTimer;
				this.mode = this.sheetId == 1 ? 10 : 5;
				if(this.waitTimer == 30) {
					if(this.timer == -8) { GameCanvas.playSound(6); }
					// Over 16 frames timer runs from -8 to 7, and timer/2 (rounded toward zero)
					// goes from -4 to 3. With the target 80 px to the right, the aim moves from 40
					// px short of it to 30 px beyond it, one strikeTarget per frame.
					int aimX = x + this.timer / 2 * (x - this.posX) / 8;
					int aimY = y + this.timer / 2 * (y - this.posY) / 8;
					// After the last step the sweep resets, and waitTimer restarts at -1, which
					// gives a 31-frame pause before the next sweep.
					if(++this.timer == 8) { this.timer = -8; this.waitTimer = -1; }
					strikeTarget(this, aimX, aimY);
					this.mode = this.sheetId == 1 ? 0 : 5;
				}
			}
			this.direction = GameCanvas.computeDirection(8, x - this.posX, y - this.posY);
		}
	}

	/**
	 * Runs the chase for one frame: refreshes the target, then either runs the post logic
	 * (waypointMode 1) or closes in and shoots.
	 */
	public final void updateAI() {
		Actor target;
		if((target = this.findTarget()) != null) { this.selTarget = target.id; this.targetX = target.posX; this.targetY = target.posY; }
		else { this.selTarget = -1; }
		// When aggroTimer has run out and the target is type 5, this enemy becomes the locked
		// target unless one is already set, and checkEnd is called.
		if(this.aggroTimer < 0 && target != null && target.type == 5) {
			if(GameCanvas.lockedTarget == null) { GameCanvas.lockedTarget = this; }
			GameCanvas.checkEnd();
		}
		if(this.sheetId == 0) { if(GameCanvas.getTileFlags(this.posX, this.posY, true, 2) == 2) this.atWall = true; else this.atWall = false; }
		// The post logic alternates between two points: the post (slots 5,6) for pathData[12]
		// frames and the stand-off point (slots 3,4) for pathData[13] frames. holdTimer switches
		// holdingPost when it drops below 0.
		if(this.waypointMode == 1) {
			this.loadPathData(false);
			if(this.holdingPost) {
				if(!this.isWithin(pathData[5], pathData[6], 4)) { this.pathTo(pathData[5], pathData[6], null, false); return; }
				// Mask 32 clears flag 512 at the post and sets it again at the stand-off point.
				if(tmpMask == 32) { this.flags &= -513; }
				if(--this.holdTimer < 0) { this.holdTimer = pathData[13]; this.holdingPost = false; }
				this.mode = this.atWall ? 30 : pathData[11];
				// When the post differs from the stand-off point, the enemy at the post faces the
				// target, or the post facing when there is none.
				if(pathData[5] != pathData[3] || pathData[6] != pathData[4]) { if(target != null) { this.direction = GameCanvas.computeDirection(8, target.posX - this.posX, target.posY - this.posY); return; } this.direction = pathData[10]; return; }
			} else if(this.isWithin(pathData[3], pathData[4], 4)) {
				if(tmpMask == 32) { this.flags |= 512; }
				if(--this.holdTimer < 0) { this.holdTimer = pathData[12]; this.holdingPost = true; }
				// With no target or a blocked line from the stand-off point: mask 64 fires blind
				// 200 px along the record facing, and other masks stand facing it. Mask 16 with a
				// target drops back to a direct chase.
				if(target == null || GameCanvas.traceLine(target.posX, target.posY, pathData[3], pathData[4], 6, 55, scratch)) {
					if(tmpMask == 64) {
						Actor.dirIndex = pathData[7]; this.targetX = (short)(pathData[3] + Actor.dirX[Actor.dirIndex] * 200); this.targetY = (short)(pathData[4] + Actor.dirY[Actor.dirIndex] * 200);
						this.fireAt(null, this.targetX, this.targetY); return;
					}
					this.mode = this.sheetId == 1 ? 10 : 5; this.direction = pathData[7];
					if(tmpMask == 16 && target != null) { this.waypointMode = 0; return; }
				} else {
					int dist;
					// A target beyond fireRange is replaced by the point fireRange along the line.
					// For example, a distance of 250 with fireRange 125 aims halfway, and fireAt
					// receives only that point.
					if((dist = GameCanvas.approxDistance(this.posX - target.posX, this.posY - target.posY)) > fireRange) {
						this.targetX = (short)(this.posX + (target.posX - this.posX) * fireRange / dist);
						this.targetY = (short)(this.posY + (target.posY - this.posY) * fireRange / dist);
						target = null;
					}
					// Mask 32 fires only when the target is ahead according to isAhead with 4.
					if(target != null && tmpMask == 32 && !GameCanvas.isAhead(4, target.posX - this.posX, target.posY - this.posY)) return;
					this.fireAt(target, this.targetX, this.targetY); return;
				}
			} else { this.pathTo(pathData[3], pathData[4], null, false); }
			return;
		}
		// In a direct chase the leader is the default target.
		if(target == null) target = Follower.leader;
		if(target != null) {
			boolean canShoot = true; boolean flank = false;
			// Range limits: subType 5 must be within 8 px, subType 3 within half of fireRange, and
			// others within fireRange. A blocked line always prevents a shot.
			if(GameCanvas.traceLine(target.posX, target.posY, this.posX, this.posY, 6, 55, scratch)) canShoot = false;
			deltaX = this.posX - target.posX; deltaY = this.posY - target.posY;
			if(subType == 5 && GameCanvas.approxDistance(deltaX, deltaY) > 8) canShoot = false;
			else if(subType == 3 && GameCanvas.approxDistance(deltaX, deltaY) > fireRange >> 1) canShoot = false;
			else if(GameCanvas.approxDistance(deltaX, deltaY) > fireRange) canShoot = false;
			boolean inRange = canShoot;
			// A follower near its formation, from this side, is not shot at. Instead the enemy
			// tries to reach the point 30 px behind the follower's facing.
			if(target.type == 2 && ((Follower)target).isNearFormation(GameCanvas.computeDirection(8, deltaX, deltaY)) && subType != 5) { canShoot = false; flank = true; }
			if(target.type == 2 && Follower.debugFlag) { canShoot = false; }
			if(target.type == 58 && target.moveSteps > 0 && this.mode == 15 && this.sheetId == 0 && GameCanvas.approxDistance(deltaX, deltaY) > 30) canShoot = false;
			// Outside the post logic, a shot also needs the tile bits above 127 at the enemy's
			// cell to be clear.
			boolean fire = canShoot && (this.waypointMode == 1 || (GameCanvas.getTileFlags(this.posX, this.posY, true, 255) & -128) == 0);
			GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, -128, true);
			if(fire) { this.fireAt(target, 0, 0); return; }
			// Long-range enemies never move here: they shoot at the target's position when in
			// range and otherwise stand.
			if(longRange) {
				if(inRange && target != null) { this.fireAt(null, target.posX, target.posY); return; }
				if(this.sheetId == 1) { this.mode = 10; return; }
				this.mode = this.atWall ? 30 : 5; return;
			}
			// Each frame spent approaching resets the reload, so the first shot after closing in
			// waits the column 5 time.
			this.reloadTimer = stats[subType][5]; Actor.dirIndex = -1;
			if(flank) {
				short behindX = (short)(target.posX + Actor.dirX[target.direction] * -1 * 30);
				short behindY = (short)(target.posY + Actor.dirY[target.direction] * -1 * 30);
				Actor.dirIndex = GameCanvas.findNextStep(this, behindX, behindY, GameCanvas.findRegionsAt(behindX, behindY, null));
				this.oppositeDirection = Actor.dirIndex + 4 & 7;
			}
			// Without a flank step, the route leads to the target's own regions.
			if(Actor.dirIndex < 0 || !flank) { Actor.dirIndex = GameCanvas.findNextStep(this, target.posX, target.posY, new byte[]{ target.firstRegion, target.secondRegion }); this.oppositeDirection = Actor.dirIndex + 4 & 7; }
			// With no route at all, the enemy faces the target and stands.
			if(Actor.dirIndex < 0) { this.direction = GameCanvas.computeDirection(8, target.posX - this.posX, target.posY - this.posY); this.oppositeDirection = -1; if(this.sheetId == 1) { this.mode = 10; return; } this.mode = this.atWall ? 30 : 5; return; }
			this.direction = Actor.dirIndex; this.mode = this.sheetId == 1 ? 5 : 15;
		}
	}

	/**
	 * Message 9 alerts the enemy. 3 alerts it unless the sender is type 22, in which case it only
	 * registers. 5 registers and then falls through into the handling of 3. 1 forwards to links
	 * when dead.
	 */
	public final void onTriggered(int msg, int sender, int source) {
		switch(msg) {
		case 1: if(this.health <= 0) { this.triggerLink(1, sender); return; } break;
		case 5: this.register(); this.flags |= 512;
		case 3:
			if(GameCanvas.sprites[sender].type != 22) { this.onTriggered(9, this.id, source); }
			else { this.register(); this.flags |= 512; this.linkToGrid(); }
			break;
		case 9: {
			// The alert runs only once, from aiState 0. It adds the enemy to waitingList,
			// registers it and links it to the grid.
			if(this.health > 0 && this.aiState == 0) {
				waitingList.addElement(this); this.register(); this.flags |= 512; this.linkToGrid();
				// The watch time is 3×difficulty frames (8 for sheetId 1), so difficulty 4 gives
				// 12.
				this.aiState = 1; this.patrolStep = 3 * GameCanvas.difficultyLevel;
				if(this.sheetId == 1) this.patrolStep = 8;
				// Any params[7] other than 1, 3 or 7 is replaced by 1. This also clears an idle
				// behaviour 4.
				if(this.params[7] != 1 && this.params[7] != 3 && this.params[7] != 7) this.params[7] = 1;
			}
			short sourceTarget;
			// When the source is an enemy (type 0 or 1) with a target that this enemy has a clear
			// line to, that target is taken over.
			if((GameCanvas.sprites[source].type == 0 || GameCanvas.sprites[source].type == 1) && (sourceTarget = ((Enemy)GameCanvas.sprites[source]).selTarget) != -1 && !GameCanvas.traceLine(this.posX, this.posY, GameCanvas.sprites[sourceTarget].posX, GameCanvas.sprites[sourceTarget].posY, 6, 55, scratch)) { this.selTarget = sourceTarget; }
			// Message 9 is passed on along links and returns without reaching the base handler.
			this.triggerLink(msg, sender); return;
		}
		default:
			break;
		}
		// Message 3 and alerted message 9 never reach the base handler, while 1, 5 and other
		// messages do.
		if(msg != 3) { super.onTriggered(msg, sender, source); }
	}

	/** Takes a hit: works out the damage, the alert and death. */
	public final void onHit(Actor attacker, int damage) {
		// Hits on a dead enemy or from an actor of the same type are ignored.
		if(this.health <= 0 || attacker.type == this.type) return;
		if(attacker.type == 61) { this.flags |= 67108864; }
		byte cell = -1; boolean ambush = false;
		// A follower hitting an enemy on a cell with flag 2, out of the leader's sight, sets cell to
		// -127. It also turns the hit into a 40 point ambush when the enemy is not in its attack
		// pose.
		if(attacker.type == 2 && (Follower.inputMode == 0 || Follower.inputMode == 8) && (cell = GameCanvas.getTileFlags(this.posX, this.posY, true, 2)) == 2 && GameCanvas.traceLine(this.posX, this.posY, Follower.leader.posX, Follower.leader.posY, 5, 55, scratch)) {
			if(this.sheetId == 0 && stats[subType][2] != this.mode) { ambush = true; damage = 40; }
			cell = -127;
		}
		// The leader hitting from a flag 2 cell with no clear line to it kills a sheetId 0 enemy
		// outright, unless it was an ambush.
		if(attacker == Follower.leader && GameCanvas.getTileFlags(Follower.leader.posX, Follower.leader.posY, true, 2) == 2 && GameCanvas.traceLine(Follower.leader.posX, Follower.leader.posY, this.posX, this.posY, 5, 55, scratch) && !ambush && this.sheetId == 0) { this.health = 0; }
		boolean inSquad = false;
		// A squad member loses a fixed amount instead of the hit's damage: 250 if idle, otherwise
		// 85, 30 or 50 by difficulty, halved with more than one squad member or on sheetId 1. For
		// example, an idle member in a two-member squad loses 125.
		for(int slot = 0; slot < 3; ++slot) {
			if(this == Follower.squad[slot]) {
				inSquad = true; int loss;
				if(this.aiState == 0) loss = 250;
				else if(GameCanvas.difficultyLevel == 8) loss = 85;
				else if(GameCanvas.difficultyLevel == 2) loss = 30;
				else loss = 50;
				if(Follower.squadCount > 1 || this.sheetId == 1) loss /= 2;
				this.health -= loss;
			}
		}
		// A stunned enemy hit by the leader without bit 1024 dies.
		if(this.stunTimer > 0 && (damage & 1024) != 1024 && attacker == Follower.leader) this.health = 0;
		int oldState = this.aiState;
		if(attacker.type == 2 && this.selTarget < 0) this.selTarget = attacker.id;
		// The damage word packs flags: bits 256, 512, 1024 and 2048 each select a handling below,
		// and the low byte is the amount.
		if(attacker.type == 2 && Follower.inputMode != 2 && (damage & 512) != 512 || (this.params[15] & 15) == 0) { this.onTriggered(9, this.id, this.id); }
		// A type 14 attacker is replaced by the sprite named in its params[6] for the knockback
		// and cover checks.
		if(attacker.type == 14) attacker = GameCanvas.sprites[attacker.params[6]];
		if((damage & 1024) == 1024) {
			this.stunTimer = 200;
			if(GameCanvas.lockedTarget == this) GameCanvas.lockedTarget = null;
			if((this.params[15] & 112) == 64) { this.waypointMode = 0; }
		}
		// Bit 512 knocks the enemy 16 away from the attacker. A follower hit in input mode 2
		// empties both action queues. Otherwise both attacker and victim are queued.
		if((damage & 512) == 512) { Actor.dirIndex = GameCanvas.computeDirection(8, this.posX - attacker.posX, this.posY - attacker.posY); this.knockback(Actor.dirIndex, 16); }
		else if(attacker.type == 2 && Follower.inputMode == 2) { queueACount = 0; queueBCount = 0; for(int slot = 0; slot < 10; ++slot) { actorQueueA[slot] = null; actorQueueB[slot] = null; } }
		else { enqueue(attacker); enqueue(this); }
		int amount = damage & 255; boolean effectShown = false;
		// A zero-amount hit shows an effect 15 px toward the leader when it came from a hidden
		// follower, and a spark otherwise.
		if(cell == -127 && amount == 0) {
			byte toLeader = GameCanvas.computeDirection(8, Follower.leader.posX - this.posX, Follower.leader.posY - this.posY);
			GameCanvas.addEffect(0, (short)(this.posX + Actor.dirX[toLeader] * 15), (short)(this.posY + Actor.dirY[toLeader] * 15), 256); effectShown = true;
		} else if(amount == 0) { this.spawnSpark(2); effectShown = true; }
		// A sheetId 0 enemy in mode 30 with an obstacle within 30 px on the line to the attacker
		// keeps mode 30 for the next frame, and the effect appears at the obstacle point.
		if((damage & 2048) == 0 && this.mode == 30 && this.sheetId == 0 && GameCanvas.traceLine(this.posX, this.posY, attacker.posX, attacker.posY, 4, 55, scratch) && GameCanvas.approxDistance(scratch[0] - this.posX, scratch[1] - this.posY) < 30) {
			this.prevMode = 30;
			if(!effectShown) { GameCanvas.addEffect(0, (short)scratch[0], (short)scratch[1], 512); effectShown = true; }
		}
		if((damage & 2048) != 0) this.health = 0;
		if(!effectShown) GameCanvas.addEffect(0, this.posX, (short)(this.posY - 8), 0);
		// An idle victim takes double damage, so 30 becomes 60.
		if(oldState == 0) { amount <<= 1; }
		// Alerted sheetId 0 enemies scale the amount by difficulty/4: 30 becomes 15 at difficulty
		// 2 and 60 at difficulty 8.
		if((damage & 512) != 512 && (damage & 256) != 256 && oldState != 0 && this.aiState != 0 && this.stunTimer <= 0 && this.sheetId == 0 && Follower.inputMode != 8) { amount = amount * GameCanvas.difficultyLevel >> 2; }
		// The leader deals 300 to subType 5 unless the hit stuns.
		if(this.params[14] == 5 && attacker == Follower.leader && (damage & 1024) != 1024) { amount = 300; }
		if(!inSquad) { this.health -= amount; }
		if(this.health <= 0) {
			if(GameCanvas.lockedTarget == this) { GameCanvas.lockedTarget = null; }
			// A subType 5 enemy spawns a child as it dies, unless the hit carries bit 512.
			if(this.params[14] == 5 && (damage & 512) != 512) this.spawnChild(this.direction, this.posX, this.posY, this.id, (byte)0, true);
			this.aiState = 17; if(this.sheetId == 1) { this.direction = 0; }
			waitingList.addElement(this); this.status = 1;
			++GameCanvas.kills; GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 8, true);
			this.aggroTimer = 0;
			// The death pose follows the hit: bit 256 gives 553, bit 512 gives 551, and others
			// give 549. sheetId 1 always uses 15.
			if((damage & 256) != 0) { ++GameCanvas.missionResults[3]; this.prevMode = this.sheetId == 1 ? 15 : 553; }
			else if((damage & 512) != 0) { if(oldState == 0) { ++GameCanvas.missionResults[2]; } this.prevMode = this.sheetId == 1 ? 15 : 551; }
			else if((damage & 100) != 0) { this.prevMode = this.sheetId == 1 ? 15 : 549; }
			else { this.prevMode = this.sheetId == 1 ? 15 : 549; }
			if((this.params[15] & 112) == 32) {
				this.flags |= 512; this.targetY = this.posY;
				// Mask 32 bodies search downward in tileSize steps for the first free cell and
				// fall there over 6 steps.
				while(GameCanvas.getTileFlags(this.posX, this.targetY, true, 63) >= 1) { this.targetY = (short)(this.targetY + GameCanvas.tileSize); }
				// The fall is spread over 6 equal steps.
				super.stepY = (short)((this.targetY - this.posY) / 6);
			}
			if((damage & 2048) == 0) { GameCanvas.playSound(1); }
			// An enemy with params[7] 3 ends the mission when it dies.
			if(this.params[7] == 3) { GameCanvas.endMission(this, 1); }
		} else if(this.sheetId != 1) { this.prevMode = 20; }
	}

	/**
	 * Returns true while the attack animation plays or after a shot lands, and false when no shot
	 * is fired this frame. sheetId 1 is always handled by fireSweep.
	 */
	public final boolean fireAt(Actor target, int x, int y) {
		if(this.sheetId == 1) { this.fireSweep(target, x, y); return true; }
		if(!GameCanvas.isEntityVisible(this) && target != null && target.type == 2) return false;
		short attackAnim = this.sheetId == 1 ? altStats[subType][2] : stats[subType][2];
		short weaponClass = stats[subType][3]; int damage;
		// Damage by difficulty, light weapon / heavy weapon: 18/26 at 4, 10/18 at 8, and 22/34
		// otherwise.
		if(GameCanvas.difficultyLevel == 4) { if(weaponClass == 30) { damage = 18; } else { damage = 26; } }
		else if(GameCanvas.difficultyLevel == 8) { if(weaponClass == 30) { damage = 10; } else { damage = 18; } }
		else { if(weaponClass == 30) { damage = 22; } else { damage = 34; } }
		short reload = stats[subType][4]; short maxBurst = stats[subType][6];
		// Without a target, a blocked line shortens the aim to the first obstacle.
		if(target != null) { x = target.posX; y = target.posY; }
		else if(GameCanvas.traceLine(this.posX, this.posY, x, y, 6, 55, scratch)) { x = scratch[0]; y = scratch[1]; }
		// After maxBurst shots the enemy stands until burstPauseTimer finishes counting, then
		// burstCount resets.
		if(this.burstCount == maxBurst) {
			if(this.burstPauseTimer == -1) this.burstPauseTimer = 0;
			this.mode = this.sheetId == 1 ? 10 : 5;
			this.setAnimationForDirection(this.mode, this.direction); return false;
		}
		// A shot counts toward the burst only when its attack animation has finished. Until then
		// the method returns true.
		if(this.mode == attackAnim) { if(!this.animDone) { return true; } ++this.burstCount; }
		this.direction = GameCanvas.computeDirection(8, x - this.posX, y - this.posY);
		// reloadTimer is capped at the reload time, then counts down. At -1 the enemy fires and
		// the count restarts.
		if(this.reloadTimer > reload) this.reloadTimer = reload;
		if((--this.reloadTimer) < 0) {
			this.reloadTimer = reload; this.mode = attackAnim;
			// subType 5 spawns a child in its facing instead of hitting directly.
			if(subType != 5) {
				shotPattern = hitPattern;
				// A follower in cover or in states 4/5 with a partial sight line is replaced by
				// the one findNearbyEntity finds. With none, the shot is lost.
				if(target != null && target.type == 2 && (((Follower)target).groupState == 5 || ((Follower)target).groupState == 4 || ((Follower)target).inCover) && GameCanvas.traceLine(this.posX, this.posY, target.posX, target.posY, 4, 63, scratch) && (!((Follower)target).inCover || GameCanvas.traceLine(this.posX, this.posY, target.posX, target.posY, 5, 55, scratch)) && (target = GameCanvas.findNearbyEntity(target)) == null) {
					return false;
				}
				// patternIdx wraps back into the three-entry pattern before it is read.
				if(this.patternIdx >= shotPattern.length) this.patternIdx = 0;
				if(subType == 6 && firstTime) { damage = 0; firstTime = false; }
				if((subType == 1 || subType == 3) && shotPattern[this.patternIdx++] == 0) { damage = 0; }
				// Cells with tile bits 96 suppress the miss and tracer effects.
				boolean covered = !GameCanvas.paused && GameCanvas.getTileFlags(this.posX, this.posY, true, 96) != 0;
				if(target != null) {
					// Wall cover and an active cooldown slot 10 override the damage table.
					if(this.atWall) { damage = 70; }
					if(GameCanvas.cooldowns[10] > 0) { damage = 100; }
					target.onHit(this, damage); Follower.stateFlags |= 512;
					Follower.holdingPosition = true;
				} else if(!covered) {
					GameCanvas.addEffect(0, (short)x, (short)y, 512);
				}
				// The tracer starts 8 px above the feet, with the origin packed as X in the high
				// 16 bits and Y in the low bits.
				if(!covered) GameCanvas.addEffect(2, (short)(x - this.posX), (short)(y - this.posY), (this.posX << 16) + this.posY - 8);
				enqueue(this); return true;
			}
			this.spawnChild(this.direction, this.posX, this.posY, this.id, (byte)0, true);
		} else {
			// While reloading, the enemy stands, in mode 30 at a wall.
			if(this.sheetId == 1) this.mode = 10;
			else this.mode = this.atWall ? 30 : 5;
			if(target == null) return false;
			// A subType 2 enemy drifts its aim point toward the target while it reloads. A
			// follower near its formation resets the reload to 30.
			if(subType == 2 && this.reloadTimer < 30) {
				if(((Follower)target).isNearFormation(GameCanvas.computeDirection(8, this.posX - target.posX, this.posY - target.posY))) { this.reloadTimer = 30; }
				else if(trailLen < 6) {
					deltaX = target.posX - this.targetX; deltaY = target.posY - this.targetY;
					if(deltaX != 0 || deltaY != 0) {
						offsetX = deltaX < 0 ? -deltaX : deltaX; offsetY = deltaY < 0 ? -deltaY : deltaY;
						// Each axis moves by half its gap, with any half above 8 replaced by 15,
						// and a gap above 20 adds a frame. A gap of (40,-6) adds one frame and
						// moves the aim by (+15,-3).
						if((offsetX < offsetY ? offsetY : offsetX) > 20) ++this.reloadTimer;
						if(offsetX > 1) offsetX >>= 1; if(offsetY > 1) offsetY >>= 1;
						if(offsetX > 8) offsetX = 15; if(offsetY > 8) offsetY = 15;
						if(deltaX < 0) { deltaX = -offsetX; } else { deltaX = offsetX; }
						if(deltaY < 0) { deltaY = -offsetY; } else { deltaY = offsetY; }
						this.targetX = (short)(this.targetX + deltaX);
						this.targetY = (short)(this.targetY + deltaY);
					}
					trailX[trailLen] = this.targetX;
					trailY[trailLen] = (short)(this.targetY - 8);
					// With more than 12 frames left, a moving target over 20 px away adds one
					// frame when the facings differ by anything other than 0 or 4, one more when
					// the difference is odd, and another beyond 80 px.
					if(this.reloadTimer > 12) {
						deltaX = target.posX - this.posX; deltaY = target.posY - this.posY;
						offsetX = deltaX < 0 ? -deltaX : deltaX; offsetY = deltaY < 0 ? -deltaY : deltaY;
						int spread;
						if((spread = offsetX < offsetY ? offsetY : offsetX) > 20 && (target.velX != 0 || target.velY != 0)) {
							byte turn;
							if(((turn = (byte)(target.direction - this.direction + 8 & 7)) & 3) != 0) { ++this.reloadTimer; if((turn & 1) != 0) { ++this.reloadTimer; } }
							if(spread > 80) ++this.reloadTimer;
						}
					}
					if(this.reloadTimer > 30) { this.reloadTimer = 30; }
					// Each trail entry records the reload count, which is capped at 30.
					trailTimes[trailLen] = (short)this.reloadTimer; ++trailLen;
				}
			}
		}
		return false;
	}

	// Adds the actor to this frame's action queue.
	public static final void enqueue(Actor actor) {
		// Bit 0 of GameCanvas.elapsedTicks chooses the queue: clear uses queue A and set uses
		// queue B. Each holds at most 10, and extra actors are dropped. findTarget reads A when the
		// bit is set and B when it is clear.
		if((GameCanvas.elapsedTicks & 1) == 0) { if(queueACount < 10) { actorQueueA[queueACount++] = actor; } }
		else if(queueBCount < 10) { actorQueueB[queueBCount++] = actor; }
	}

	/** States 35 and 36 count as dead once placed. */
	public final void setAnimationAt(int newState, int frame, int x, int y) {
		// The base placement runs first so that state holds the new value when it is tested.
		super.setAnimationAt(newState, frame, x, y);
		// The enemy becomes a corpse at once, as at the end of dying, and is added to waitingList
		// only if it is not there yet.
		if(this.state == 35 || this.state == 36) { this.health = 0; this.aiState = 18; this.mode = this.sheetId == 1 ? 17 : 547; this.flags |= 16777216; if(!waitingList.contains(this)) waitingList.addElement(this); this.status = 1; }
	}

	static {
		// Six entries each, matching the trailLen limit of 6 that fireAt checks before writing.
		trailX = new short[6]; trailY = new short[6]; trailTimes = new short[6];
		trailLen = 0; firstTime = true;
		squadMarker = null; queueACount = 0; queueBCount = 0;
	}
}
