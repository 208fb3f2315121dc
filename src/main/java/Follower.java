/*
 * Runs the player's group of followers as a doubly linked chain of Follower objects headed by the
 * static leader. register joins the chain, and unregister splices a member out and renumbers rank
 * from 0. Each frame, update sends the rank-0 member through handleTargets (which may call
 * processInput to turn key flags into cursor motion, camera pans and orders) and every other
 * member through updateMovement; both return a step direction that update turns into velocity and
 * animation. Orders pass through shared static state: tryMoveTo sets the leader's targetPos and
 * focusTarget, stateFlags holds the pending order bits, and setGroupState, regroup and
 * dispatchFollowers hand destinations and groupState values down the chain. reset must run before
 * setPosition or register, since both use the sprite that reset(false) creates, and register also
 * needs cursor to be set already.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled entity.
 */
public final class Follower extends Actor {
    /**
     * Chain-action counter: -1 means idle. While it is 0 or more, update in groupState 9
     * increments it and calls moveChain, which starts the pose at value 1 and nudges the cursor
     * while it is between 3 and 8.
     */
    public static byte actionTimer = -1;
    /**
     * Counts chain actions started by a key press in update; beginAdvance sets it back to 0.
     */
    public static byte actionCount = 0;
    /**
     * Shared pointer actor that processInput moves and update faces towards. register places it
     * ahead of a new leader, and its mode picks the animation applied at the end of processInput.
     */
    public static Actor cursor;
    /**
     * The actor under the cursor as this class reads it. register clears it, and its type decides
     * cursor modes, whether a click attacks, and how tryMoveTo places the leader.
     */
    public static Actor target;
    /**
     * Clone of the cursor made once by register and reused afterwards; flag bit 0x200 shows it,
     * and updateCursorState places it when called with placeMarker true.
     */
    public static Actor marker;
    /**
     * When set, reset copies its health into a follower and register skips the HUD health draw;
     * updateCursorState clears it when it places the marker.
     */
    public static Actor rallyPoint;
    /**
     * Clone of the cursor drawn at the leader's feet by paint on frames where showShadow is set.
     */
    public static Actor shadow;
    /**
     * While positive, cursor steps are zeroed in processInput and clicks dispatch followers;
     * handleTargets lowers it every 15 frames, and on reaching 0 it restores the cursor and
     * deactivates special entities.
     */
    public static byte delay = -1;
    /**
     * Modes 0 and 8 share the normal click handling, mode 1 selects and drags towards targets, and
     * mode 2 keeps the cursor within 350 of the leader with a clear line and pans the camera
     * straight onto it; modes 1 and 2 return to params[8].
     */
    public static byte inputMode; // input handling mode
    /**
     * When set, handleTargets runs processInput itself at the start of the leader's update.
     */
    public static boolean repeatInput;
    /**
     * Cursor acceleration on the x axis: each held frame moves it one step towards the pressed
     * side up to 12, a reversal resets it to 0 first, and a frame with no step on the axis zeroes
     * it.
     */
    public static byte cursorVelX;
    /**
     * Same acceleration as cursorVelX, for the y axis.
     */
    public static byte cursorVelY;
    /**
     * While positive, tryMoveTo refuses every move and tryInteract ignores type 7 targets; an
     * attack sets it to 5, handleTargets counts it down once per frame, and cursor movement clears
     * it.
     */
    public static byte pendingHold;
    /**
     * Set in input mode 1 when a move onto an attackable target is accepted; the leader then paths
     * to focusTarget and, within 16 units, attacks it with kind 5.
     */
    public static boolean dragging;
    /**
     * Passed as the attack kind and shown as the cursor mode over enemies; input mode 1 sets it to
     * 5, and a click on an enemy turns 0 into 2.
     */
    public static byte aimState;
    /**
     * Chooses the leader's damage in attack; each click in input modes 0 and 8 resets it to
     * defaultStance.
     */
    public static byte stance;
    public static byte defaultStance;
    /**
     * Starting length of the current interaction swing, set together with swingTimer.
     */
    public static short swingMax;
    /**
     * Frames left in the interaction with focusTarget, with -1 meaning none; its count is copied
     * to cooldowns[10]. A retried move order (stateFlags bit 1) also uses it as a wait.
     */
    public static short swingTimer;
    /**
     * Facing recorded by tryMoveTo: the leader's direction for a plain move, or the reverse of the
     * target's params[7]. regroup, fitsFormation and line formation all rotate from it.
     */
    private static byte heading;
    /**
     * Head of the chain and the member with rank 0; null when no follower is registered.
     */
    public static Follower leader;
    /**
     * The actor the current order is about, copied from target by tryMoveTo and cleared when an
     * attack or interaction ends.
     */
    public static Actor focusTarget;
    /**
     * Actor ids indexed by spawn slot; -1 marks a free slot, and onHit ORs 0x800 into the entry of
     * a slot whose follower died.
     */
    public static short[] slots = new short[4];
    /**
     * Two remaining counts that fireProjectile spends by index 0 or 1; chooseCommandIcon reads
     * which of them are non-zero.
     */
    public static int[] sideCounts = new int[2];
    /**
     * Current member count. It indexes FOLLOWER_FORMATIONS, sets line spacing in fitsFormation,
     * and limits how many squad entries a paused click may fill.
     */
    public static int groupSize;
    /**
     * Registrations since the group formed; it becomes the next slot and is reset only when a new
     * leader registers.
     */
    public static int spawnCount;
    /**
     * Bits of the pending order: 0x1 a move, 0x4 and 0x8 a fireProjectile request, 0x40 an
     * interaction swing, 0x100 regroup, 0x200 engage, 0x400 line formation, 0x2000 dispatch, and
     * 0x4000 set when a control target is reached.
     */
    public static int stateFlags;
    /**
     * Set when a delayed move retry succeeds; on arrival handleTargets turns it into the engage
     * bit 0x200.
     */
    public static boolean attachPending = false;
    /**
     * Set by dispatchFollowers; the first member to reach its dispatch spot applies queuedAction
     * and clears it.
     */
    public static boolean pathQueued = false;
    public static boolean debugFlag;
    /**
     * Actor this member shoots at; updateMovement and handleTargets clear it after a shot or when
     * it dies.
     */
    public Actor attackTarget;
    /**
     * Destination x and y that the pathing calls walk towards.
     */
    public short[] targetPos = new short[2];
    /**
     * Region pair found for targetPos, passed to findNextStep as the destination's regions.
     */
    public byte[] targetTile = new byte[2];
    /**
     * Next member towards the tail of the chain, or null at the tail.
     */
    public Follower next;
    /**
     * Member ahead in the chain; updateMovement follows prev's position in groupStates 1 and 6.
     */
    public Follower prev;
    /**
     * Index into slots and the HUD, or -1 after reset until register assigns one; slotless actors
     * take fixed damage in onHit.
     */
    public int slot;
    /**
     * Second actor drawn with this one and kept at the same position. Its mode is set together
     * with mode, for example 91 with 45, 71 with 20 or 30, and 76 with 25.
     */
    public Actor sprite;
    /**
     * Created lazily by paint from indicatorTemplate the first time this member stands on tile 4.
     */
    public Actor indicatorSprite = null;
    public static Actor indicatorTemplate = null;
    /**
     * HUD actor made in reset(false); onHit moves it to the slot's column and plays state 2.
     */
    public Actor hudIcon;
    /**
     * Direction of the last fireProjectile, used by update when mode 35 is applied.
     */
    public int attackDirection = -1;
    /**
     * Per-member order state: 1 heading to a target, 2 walking to a formation spot, 3 in place, 4
     * walking to a line spot, 5 holding the line, 6 following, 9 escort hold, and 11 which blocks
     * painting.
     */
    public byte groupState;
    /**
     * Holds slot, rank and targetPos for restoreState; restoreState reads back only the two
     * position entries.
     */
    public int[] savedState = new int[4];
    /**
     * Wobble counters for the idle cursor in input mode 2: each frame they step up and wrap from 4
     * to -4 or from 8 to -8, and their sign gives the cursor offset.
     */
    private static short wobbleX;
    private static short wobbleY;
    /**
     * Halves cursor velocity for one processInput call, which then clears it.
     */
    public static boolean slowDown = false;
    /**
     * Set by tryInteract on a type 7 target; when the leader comes within 8 of targetPos and the
     * target's timer is 0, processInput calls chooseCommandIcon.
     */
    public static boolean updatePending = false;
    /**
     * Target remembered when a click only resets the group to state 1; handleTargets compares it
     * with target when controlTargetId is -2.
     */
    public static Actor lastTarget = null;
    /**
     * Up to three enemies marked by clicks while paused; followers take these before other
     * targets, and the leader's attack clears them.
     */
    public static Actor[] squad = new Actor[3];
    /**
     * Count of filled squad entries.
     */
    public static byte squadCount = 0;
    /**
     * Direction offsets indexed by groupSize and then rank, rotated from a heading to place each
     * member. For example, with groupSize 3 rank 1 uses offset 3 and rank 2 uses offset 5, while
     * rank 0, the leader, uses 0.
     */
    private static final byte[][] FOLLOWER_FORMATIONS = {
        { 0 },
        { 0 },
        { 0, 4 },
        { 0, 3, 5 },
        { 0, 2, 6, 4 }
    };
    /**
     * Lowered once per processInput call.
     */
    public static int idleTimer;
    /**
     * Position in the chain counted from the leader at 0; it indexes FOLLOWER_FORMATIONS and
     * formationLine and is renumbered by unregister.
     */
    private int rank;
    /**
     * Set while members follow the leader in groupState 6; followers then move at half speed and
     * pick their own targets.
     */
    public static boolean isFollowing;
    /**
     * Frames since the follow spot was last recomputed in groupState 6; the spot is refreshed when
     * it passes 20.
     */
    private int repathTimer;
    /**
     * Frame counter for turning and wandering; register starts it at slot * 20 so members turn on
     * different frames.
     */
    private int animTimer;
    /**
     * Counts processInput calls; followers only re-pick targets once it is past 5.
     */
    private static int globalTick = 0;
    /**
     * Extra turn offset while following: with wanderStep flipping at the ends it runs 0, 1, 0, -1,
     * 0, 1, changing once every 51 frames.
     */
    private int wanderOffset;
    private int wanderStep = 1;
    /**
     * Set with the engage bit when a regrouping check finds an alerted enemy; updateMovement
     * clears it when no targets remain.
     */
    public static boolean holdingPosition = false;
    /**
     * Marks a member that was given its own target or spot; regroup stops at the first such
     * member, and setGroupState skips those members.
     */
    public boolean hasOwnOrder = false;
    /**
     * -1 means idle; an attack by the leader sets it to 0, and handleTargets counts it up to 8 and
     * back to -1, so tryMoveTo refuses moves for 8 frames after a shot.
     */
    public static byte cooldownWait = -1;
    /**
     * Action bits copied from params[4] of the last dispatched entry and applied on arrival: 4
     * becomes stateFlags 0xc, 2 becomes 0x4, and 1 starts the engage bit with recruitNearby.
     */
    public static short queuedAction = 0;
    /**
     * Heading copied from params[3] of the dispatched entry and rotated per rank to place each
     * member.
     */
    public static short queuedHeading = -1;
    /**
     * Direction of the scripted camera pan, or -1 when none; dispatchFollowers sets it from
     * params[5] of an entry.
     */
    public static short moveDirection = -1;
    /**
     * Pan sub-state: 0 keeps the fixed direction, a positive value pauses the pan and counts down,
     * and -1 steers towards the cursor.
     */
    public static byte moveCountdown = 0;
    /**
     * Pan point x; processInput moves it up to 20 units per frame and centres the camera between
     * it and the leader.
     */
    public static short moveX = -1;
    /**
     * Pan point y, moved together with moveX.
     */
    public static short moveY = -1;
    /**
     * Set when a type 60 target is clicked; when the leader comes within 8 of targetPos,
     * processInput sets stateFlags to 0x4000 and starts waitingForTarget.
     */
    public static boolean pendingAttack = false;
    /**
     * Set once the leader has reached a control target; members then stand still and may be hidden
     * by paint.
     */
    public static boolean waitingForTarget = false;
    /**
     * Index into GameCanvas.sprites of the type 60 control target being approached, or -1 for
     * none; -2 and -3 are extra states read by handleTargets and processInput.
     */
    public static short controlTargetId = -1;
    /**
     * Set while followers carry targets from assignFollowers or recruitNearby; setGroupState then
     * leaves non-leaders alone.
     */
    public static boolean regrouping = false;
    /**
     * Requests the shadow under the leader on the next paint, which clears it.
     */
    public static boolean showShadow = false;
    /**
     * Set while a member crouches at cover or on tile 4, or sits in groupState 4 or 5; onHit
     * ignores hits from the formation direction while it is set.
     */
    public boolean inCover;
    /**
     * Line formation start x and y, then the per-rank step in x and y, filled by fitsFormation.
     */
    public static short[] formationLine = new short[4];
    /**
     * Heading of the last line formation, used by isNearFormation; -1 before any.
     */
    public static byte formationDir = -1;
    /**
     * Counts frames with the target in range; a follower shoots on every second one.
     */
    private int retargetCount;

    /**
     * Keeps the sprite on top of this actor and refreshes the region pair that pathing uses as
     * this actor's start; sprite must already exist.
     */
    public final void setPosition(short x, short y)
    {
        super.setPosition(x, y);

        sprite.posX = x;
        sprite.posY = y;
        // A null hint lets findRegionsAt search without a preferred region pair.
        byte[] tile = GameCanvas.findRegionsAt(this.posX, this.posY, null);
        firstRegion = tile[0];
        secondRegion = tile[1];
    }

    /**
     * Readies this member either to resume at its current position (resume true) or to start from
     * its packed spawn state, where it also creates its sprite and HUD icon.
     */
    public final void reset(boolean resume)
    {
        // Cleared so the member counts as slotless until register gives it a slot.
        slot = -1;
        if (resume)
        {
            // Mode 569 is the mode update gives a finished death, so a member at zero health
            // resumes dead.
            mode = health != 0 ? 0 : 569;
            prevMode = -1;
            sprite.posX = posX;
            sprite.posY = posY;
            inCover = false;
        }
        else
        {
            // state packs a mode and a direction in steps of five: mode = state rounded down to a
            // multiple of 5, direction = the remainder. For example, 47 gives mode 45, direction 2.
            mode = state / 5 * 5;
            direction = state - mode;
            // Flag bit 1 mirrors the direction. For example, direction 2 becomes 6, and 0 becomes 8.
            if ((flags & 1) != 0)
            {
                direction = 8 - direction;
            }
            // The companion sprite is cloned from the shared player sprite at this position and
            // given palette 3.
            sprite = GameCanvas.playerSprite.cloneAt(posX, posY, 0, GameCanvas.playerSprite.state);
            sprite.palette = 3;
            timer = 0;
            hudIcon = GameCanvas.hudSprite.cloneAt((short) 21, (short) (Viewport.viewTop + Viewport.viewHeight), 0, 0);
        }
        // The base reset runs after mode and direction are set, so it sees the unpacked values.
        super.reset(resume);
        flags &= ~0x40;
        // A rally point carries health over; otherwise the full value in params[6] is used.
        if (rallyPoint != null)
        {
            health = rallyPoint.health;
        }
        else
        {
            health = params[6];
        }

        // Maps the body mode to the sprite's mode: 45 gives 91, 50 gives 101, 10 gives 1, and any
        // other gives 61.
        sprite.mode = mode == 45 ? 91 : mode == 50 ? 101 : mode == 10 ? 1 : 61;
        sprite.setAnimationForDirection(sprite.mode, direction);

        // params[7] equal to 1 makes this the current follower with no target.
        if (params[7] == 1)
        {
            GameCanvas.currentFollower = this;
            attackTarget = null;
        }
    }

    /**
     * Saves slot, rank and destination alongside the base state.
     */
    public final void saveState()
    {
        super.saveState();
        savedState[0] = slot;
        savedState[1] = rank;
        savedState[2] = targetPos[0];
        savedState[3] = targetPos[1];
    }

    /**
     * Brings back a saved member detached from the chain and standing still; register must relink
     * it.
     */
    public final void restoreState()
    {
        next = null;
        prev = null;
        super.restoreState();
        velY = 0;
        velX = 0;
        cooldown = -1;
        targetPos[0] = (short) savedState[2];
        targetPos[1] = (short) savedState[3];
        // A member whose timer is not -1 and who is not dead is restored with 200 health.
        if (timer != -1 && mode != 569)
        {
            health = 200;
        }
        // Any pending control target is dropped, because the chain it belonged to is gone.
        controlTargetId = -1;
        waitingForTarget = false;
    }

    /**
     * Adds this member to the chain: the first one becomes leader and resets the group-wide state,
     * and later ones append at the tail. It then picks a pose, marks membership with flag 8, and
     * takes the next slot.
     */
    public final void register()
    {
        // A member that was the current follower gives up that role on joining.
        if (GameCanvas.currentFollower == this)
        {
            GameCanvas.currentFollower = null;
            params[7] = 0;
        }
        if (leader == null)
        {
            leader = this;
            next = null;
            prev = null;

            // A new group starts with all four slots free.
            slots[0] = slots[1] = slots[2] = slots[3] = -1;

            cursor.mode = 27;
            cursor.setState(cursor.mode);
            // The cursor starts ahead of the leader, offset by 48 times dirX and 144 times dirY of
            // its direction.
            cursor.posX = (short) (leader.posX + 48 * Actor.dirX[leader.direction]);
            cursor.posY = (short) (leader.posY + 144 * Actor.dirY[leader.direction]);
            // Marker and shadow are created once, from the cursor, and kept for later groups.
            if (marker == null)
            {
                marker = cursor.cloneAt(cursor.posX, cursor.posY, 8, cursor.mode);
            }
            if (shadow == null)
            {
                shadow = cursor.cloneAt(leader.posX, leader.posY, 8, 16);
            }

            cursorVelX = 0;
            cursorVelY = 0;
            focusTarget = null;
            dragging = false;
            inputMode = (byte) params[8];
            target = null;
            stateFlags = 0;
            sideCounts[0] = sideCounts[1] = 0;
            groupSize = spawnCount = 0;
            GameCanvas.drawHud(0, 0, 0);
        }
        else
        {
            // A member joining a group that is moving to or holding a line takes the same state.
            if (leader.groupState == 4 || leader.groupState == 5)
            {
                groupState = leader.groupState;
            }
            // Walks to the tail so the newcomer is appended last.
            Follower last = leader;
            while (last.next != null)
            {
                last = last.next;
            }
            last.next = this;
            prev = last;
            next = null;
        }
        // In attack mode other members take sheet 28 and groupState 9, and the leader takes sheet
        // 2.
        if (GameCanvas.attackMode)
        {
            if (this != leader)
            {
                sheetId = 28;
                setAnimationForDirection(0, 0);
                groupState = 9;
            }
            else
            {
                sheetId = 2;
                setAnimationForDirection(0, 0);
            }
        }
        else if (groupState == 9)
        {
            sheetId = 28;
            setAnimationForDirection(0, 0);
        }
        else
        {
            // Otherwise the member faces the cursor and starts in groupState 1.
            direction = GameCanvas.computeDirection(8, cursor.posX - posX, cursor.posY - posY);
            setAnimationForDirection(mode, direction);
            groupState = 1;
        }
        sprite.setAnimationForDirection(61, direction);
        // Flag 8 marks membership; unregister acts only when it is set.
        flags |= 8;

        // The newcomer is at the tail, so its rank equals the member count before it joined.
        slot = spawnCount;
        rank = groupSize;
        slots[slot] = id;
        ++spawnCount;
        ++groupSize;

        // Staggers turning: slot 2 starts at 40, so its first 50-frame turn comes 10 frames after
        // joining.
        animTimer = slot * 20;
        hasOwnOrder = false;
        attackTarget = null;

        if (rallyPoint == null)
        {
            GameCanvas.drawHud(3, slot, health);
        }
    }

    /**
     * Removes a member that is in the chain and does not have flag 0x8000: the base register runs,
     * a leader hands its role and destination to the next member, the chain is spliced, and ranks
     * are renumbered.
     */
    public final void unregister()
    {
        if ((flags & 8) != 0 && (flags & 0x8000) == 0)
        {
            super.register();

            --groupSize;
            // Except for timer 1, the timer becomes -1, which also stops restoreState from
            // restoring health.
            if (timer != 1)
            {
                timer = -1;
            }
            if (this == leader)
            {
                stateFlags = 0;
                focusTarget = null;
                if (leader.next == null)
                {
                    // The last member leaving pans the camera to it if it is off screen, and the
                    // group is empty afterwards.
                    if (!GameCanvas.containsPoint(GameCanvas.viewBounds, posX, posY))
                    {
                        GameCanvas.startPan(posX, posY, 4);
                    }
                    leader = null;
                }
                else
                {
                    // the next follower takes over the leader's destination
                    leader.next.targetPos[0] = leader.targetPos[0];
                    leader.next.targetPos[1] = leader.targetPos[1];
                    leader.next.targetTile[0] = leader.targetTile[0];
                    leader.next.targetTile[1] = leader.targetTile[1];
                    leader = leader.next;
                    leader.hasOwnOrder = false;
                }
            }
            // Splices this member out by linking its neighbours.
            if (next != null)
            {
                next.prev = prev;
            }
            if (prev != null)
            {
                prev.next = next;
            }
            // Renumbers ranks from the leader: removing the middle member of three leaves the tail
            // member with rank 1.
            Follower follower = leader;
            int position = 0;
            while (follower != null)
            {
                follower.rank = position++;
                follower = follower.next;
            }
            // A lone member cannot be following anyone.
            if (groupSize == 1)
            {
                isFollowing = false;
            }
        }
    }

    /**
     * Hits other by calling its onHit with a packed damage value: the low byte is the amount a
     * Follower loses, and higher bits change how it is taken. The attacker's animation, sound and
     * effect are set first, and kind 5 means the leader's drag attack.
     */
    private void attack(Actor other, int kind)
    {
        if (other != null)
        {
            // In attack mode, hitting a type 2 actor sets the attacker's own health to 1, which
            // updateMovement treats as the start of release.
            if (GameCanvas.attackMode && other.type == 2)
            {
                health = 1;
            }
            else
            {
                // Queues the shooting animation; update maps both 20 and 30 to sprite mode 71.
                if (inputMode == 8)
                {
                    prevMode = 30;
                }
                else
                {
                    prevMode = 20;
                }
                // Base amount 20, doubled to 40 while following or with flag 0x80000.
                int damage = 20 << (!isFollowing && (flags & 0x80000) == 0 ? 0 : 1);
                // turn cycles 0 to 3 with the frame counter; the shot effect shows only when it
                // equals the slot, so each of four slots shows it on one frame in four, and
                // slotless actors every frame.
                int turn = GameCanvas.frameCounter & 3;

                if (kind != 5)
                {
                    Enemy.enqueue(this);
                    if (this == leader && !GameCanvas.attackMode)
                    {
                        GameCanvas.playSound(6);
                    }
                    if (turn == slot || slot < 0)
                    {
                        // The effect's last argument packs posX in the high 16 bits and posY - 18
                        // in the low bits.
                        GameCanvas.addEffect(2, (short) (other.posX - posX), (short) (other.posY - posY), (posX << 16) + posY - 18);
                    }
                    // Slotless shooters only show the shot and deal no damage.
                    if (slot < 0)
                    {
                        return;
                    }
                }
                // Only type 0 targets use the kind and stance table; weakened means an idle or
                // stunned enemy.
                if (other.type == 0)
                {
                    int weakened = 0;
                    if (((Enemy) other).aiState == 0 || ((Enemy) other).stunTimer > 0)
                    {
                        weakened = 1;
                    }
                    switch (kind)
                    {
                        case 5:
                            // Only the leader's kind 5 hit counts: 762 has low byte 250, and the
                            // target gets flag 0x4000000.
                            if (this == leader)
                            {
                                damage = 762;
                                prevMode = 40;
                                other.flags |= 0x4000000;
                            }
                            else
                            {
                                return;
                            }
                            break;
                        case 27:
                            damage = 0;
                            break;
                        default:
                            if (leader == this)
                            {
                                // Leader amounts by stance: 1 gives 0, 2 gives 506 (low byte 250,
                                // bit 0x100), 3 gives 250 on a weakened enemy or 100 otherwise,
                                // and 4 gives 150 or 80; other stances keep the base amount.
                                switch (stance)
                                {
                                    case 1:
                                        damage = 0;
                                        break;
                                    case 2:
                                        damage = 506;
                                        break;
                                    case 3:
                                        if (weakened != 0)
                                        {
                                            damage = 250;
                                        }
                                        else if (groupState != 5 && turn == 0)
                                        {
                                            damage = 100;
                                        }
                                        else
                                        {
                                            damage = 100;
                                        }
                                        break;
                                    case 4:
                                        if (weakened != 0)
                                        {
                                            damage = 150;
                                        }
                                        else if (groupState != 5 && turn == 0)
                                        {
                                            damage = 80;
                                        }
                                        else
                                        {
                                            damage = 80;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                // Other members deal 10, or 250 to a weakened enemy while the
                                // group's dispatch bit 0x2000 is set.
                                if (weakened != 0 && (stateFlags & 0x2000) != 0)
                                {
                                    damage = 250;
                                }
                                else
                                {
                                    damage = 10;
                                }
                            }
                            break;
                    }
                }
                // In input mode 2 any amount without bit 0x100 becomes 250; stance 2's 506 keeps
                // its value.
                if (2 == inputMode && (damage & 0x100) == 0)
                {
                    damage = 250;
                }
                // In mode 8 the leader's amount gains the bits of 100: 80 becomes 116 and 250
                // becomes 254.
                if (8 == inputMode && leader == this)
                {
                    damage |= 0x64;
                }
                // Type 1 targets ignore all the above and take 100 from the leader in mode 8,
                // otherwise 20.
                if (other.type == 1)
                {
                    if (8 == inputMode && leader == this)
                    {
                        damage = 100;
                    }
                    else
                    {
                        damage = 20;
                    }
                }
                other.onHit(this, damage);
            }
        }
    }

    /**
     * Takes a hit on this member: it filters ignored hits, subtracts the low byte of damage,
     * updates HUD and cover, and on zero health starts the death animation and leaves the chain.
     */
    public final void onHit(Actor source, int damage)
    {
        // The hit is ignored when flag 0x8000 is set, or when all of these hold: the tile has flag
        // 2, there is a source, traceLine from here to it returns true, mode is 45, and
        // findNearbyEntity returns another actor.
        if ((flags & 0x8000) == 0 && (GameCanvas.getTileFlags(posX, posY, true, 2) != 2 || source == null
                || !GameCanvas.traceLine(posX, posY, source.posX, source.posY, 5, 55, Actor.scratch)
                || mode != 45 || GameCanvas.findNearbyEntity(this) == this))
        {
            // During an interaction swing every hit counts as 100.
            if ((stateFlags & 0x40) != 0)
            {
                damage = 100;
            }
            // Bit 0x800 in damage skips the formation check. Without it, a hit from a direction
            // within one step of formationDir is ignored while this follower is inCover.
            if ((damage & 0x800) != 2048 && source != null && isNearFormation(GameCanvas.computeDirection(8, source.posX - posX, source.posY - posY)))
            {
                return;
            }
            // A following member struck by an enemy with flag 8 turns on it, and any drag ends.
            if (isFollowing && source != null && (source.type == 0 || source.type == 1))
            {
                if ((source.flags & 8) != 0)
                {
                    attackTarget = source;
                }
                dragging = false;
            }

            // A slotless follower always takes 50, and a source with flag 8 becomes its target.
            if (slot < 0)
            {
                damage = 50;
                if (source != null && (source.flags & 8) != 0)
                {
                    attackTarget = source;
                }
            }
            // A zero or negative amount only shows a spark, type 3 when in modes 15 or 10 and type
            // 2 otherwise; a positive amount with bit 0x400 does nothing.
            if (damage <= 0 || (damage & 0x400) == 0x400)
            {
                if (damage <= 0)
                {
                    if (mode == 15 || mode == 10)
                    {
                        spawnSpark(3);
                        return;
                    }
                    spawnSpark(2);
                }
                return;
            }
            if (health > 0)
            {
                // Only the low byte counts: 506 removes 250 and 116 removes 116; cooldown 20 makes
                // paint show the health bar for 19 frames.
                health -= damage & 0xff;
                cooldown = 20;

                if (slot >= 0)
                {
                    GameCanvas.drawHud(3, slot, health);
                }

                // A slotless actor with flag 0x400 dies from any hit that gets this far.
                if (slot < 0 && (flags & 0x400) != 0)
                {
                    health = 0;
                }

                if (health <= 0)
                {
                    health = 0;
                    cooldown = -1;
                    // Queues the death animation; update turns it into mode 569 when it ends.
                    prevMode = 567;

                    if (GameCanvas.gameState == 0)
                    {
                        GameCanvas.queueMessage(46, (byte) 0, 0);
                    }

                    if (slot >= 0)
                    {
                        // The dead member's slot keeps its id with bit 0x800 added before it
                        // leaves the chain.
                        slots[slot] |= 0x800;
                        unregister();
                    }
                    else
                    {
                        // Slotless actors switch to state 57 instead and finish at once if they
                        // have flag 0x400.
                        setState(57);

                        if ((flags & 0x400) != 0)
                        {
                            onFinished(false);
                        }
                    }
                }
                else
                {
                    // A survivor plays the hit animation, and its HUD icon moves to x = 150 + 22 *
                    // slot, for example 194 for slot 2.
                    prevMode = 25;

                    if (slot >= 0)
                    {
                        hudIcon.setPosition((short) (150 + slot * 22), (short) (22 + Viewport.viewHeight + Viewport.viewTop));
                        // State 2 restarts only when not already playing, so quick repeated hits
                        // do not reset it.
                        if (state != 2 || animDone)
                        {
                            hudIcon.setState(2);
                        }
                    }
                    if (groupState != 11)
                    {
                        GameCanvas.addEffect(0, posX, (short) (posY - 8), 0);
                    }
                }
                if (source != null)
                {
                    // Any hit with a source sets cooldowns[3] to 1.
                    GameCanvas.cooldowns[3] = 1;
                }
            }
        }
    }

    /**
     * Per-frame input for the group: it handles arrival at a deferred target, turns held key masks
     * into an accelerating cursor step, runs the scripted pan, applies the modifiers and limits,
     * moves the cursor inside the view, handles clicks for the current inputMode, and finally pans
     * the camera.
     */
    public final void processInput()
    {
        // The command icon waits until the leader has arrived within 8 units of the spot tryMoveTo
        // chose.
        if (updatePending && isWithin(targetPos[0], targetPos[1], 8))
        {
            if (focusTarget != null && focusTarget.type == 7 && focusTarget.timer == 0)
            {
                chooseCommandIcon();
            }
            updatePending = false;
        }

        // Reaching a clicked control target replaces all order bits with 0x4000 and starts
        // waiting.
        if (pendingAttack && isWithin(targetPos[0], targetPos[1], 8))
        {
            stateFlags = 16384;
            pendingAttack = false;
            waitingForTarget = true;
        }
        cursor.advanceFrame();
        marker.advanceFrame();
        idleTimer--;
        globalTick++;

        // Each pressed axis starts from a base step of 5; the accelerated velocity is added
        // further down.
        int directionX = 0, directionY = 0;
        // Negative x: step -5, and velocity falls by one per held frame to -12. Held from rest for
        // three frames it reaches -3, so the step on that frame is -5 + -3 = -8.
        if (GameCanvas.takeFlag(260, false))
        {
            directionX = -5;
            if (cursorVelX > 0)
            {
                cursorVelX = 0;
            }
            if (cursorVelX > -12)
            {
                --cursorVelX;
            }
        }
        if (GameCanvas.takeFlag(1032, false))
        {
            directionX = 5;
            if (cursorVelX < 0)
            {
                cursorVelX = 0;
            }
            if (cursorVelX < 12)
            {
                ++cursorVelX;
            }
        }
        if (GameCanvas.takeFlag(65, false))
        {
            // Negative y is blocked only while the target is an enemy (type 0 or 1) whose
            // stateTimer is 13 or 14.
            if (target == null || (target.type != 0 && target.type != 1) || (target.stateTimer <= 12 || target.stateTimer >= 15))
            {
                directionY = -5;
                if (cursorVelY > 0)
                {
                    cursorVelY = 0;
                }
                if (cursorVelY > -12)
                {
                    --cursorVelY;
                }
            }
        }
        if (GameCanvas.takeFlag(4098, false))
        {
            directionY = 5;
            if (cursorVelY < 0)
            {
                cursorVelY = 0;
            }
            if (cursorVelY < 12)
            {
                ++cursorVelY;
            }
        }
        // scripted pan of the view point towards the cursor
        if (moveDirection > -1)
        {
            // Directions number clockwise from 0, which is negative y; odd directions are
            // diagonals. speed is 20 units, or the remaining distance in tracking mode.
            int xo = 0, yo = 0, speed = 20;
            if (moveCountdown == -1)
            {
                moveDirection = GameCanvas.computeDirection(8, cursor.posX - moveX, cursor.posY - moveY);
                speed = Math.min(GameCanvas.approxDistance(cursor.posX - moveX, cursor.posY - moveY), 20);
            }

            if (moveDirection == 0)
            {
                yo = -speed;
            }
            if (moveDirection == 1)
            {
                xo = speed;
                yo = -speed;
            }
            if (moveDirection == 2)
            {
                xo = speed;
            }
            if (moveDirection == 3)
            {
                xo = speed;
                yo = speed;
            }
            if (moveDirection == 4)
            {
                yo = speed;
            }
            if (moveDirection == 5)
            {
                xo = -speed;
                yo = speed;
            }
            if (moveDirection == 6)
            {
                xo = -speed;
            }
            if (moveDirection == 7)
            {
                xo = -speed;
                yo = -speed;
            }

            // A positive countdown stops the pan point; when it reaches 0 the pan switches to
            // tracking the cursor (-1).
            if (moveCountdown > 0)
            {
                yo = xo = 0;
                if (--moveCountdown == 0)
                {
                    moveCountdown = -1;
                }
            }
            int nextMoveX = xo + moveX, nextMoveY = yo + moveY;
            // A step that would leave the view clamps the point to the camera rectangle and pauses
            // for 20 frames.
            if (!GameCanvas.containsPoint(GameCanvas.viewBounds, nextMoveX, nextMoveY))
            {
                moveX = (short) Math.max(moveX, GameCanvas.cameraX);
                moveX = (short) Math.min(moveX, GameCanvas.cameraX + Viewport.viewWidth);
                moveY = (short) Math.max(moveY, GameCanvas.cameraY);
                moveY = (short) Math.min(moveY, GameCanvas.cameraY + Viewport.viewHeight);
                moveCountdown = 20;
            }
            else
            {
                moveX = (short) nextMoveX;
                moveY = (short) nextMoveY;
            }
            // Tracking ends once the point is within 7 units of the cursor.
            if (moveCountdown == -1 && GameCanvas.approxDistance(moveX - cursor.posX, moveY - cursor.posY) < 7)
            {
                moveDirection = -1;
                moveCountdown = 0;
            }
        }
        if (GameCanvas.attackMode)
        {
            // In attack mode four more masks each step both axes at once, one per diagonal.
            if (GameCanvas.takeFlag(32, false))
            {
                directionX = -5;
                if (cursorVelX > 0)
                {
                    cursorVelX = 0;
                }
                if (cursorVelX > -12)
                {
                    --cursorVelX;
                }
                directionY = -5;
                if (cursorVelY > 0)
                {
                    cursorVelY = 0;
                }
                if (cursorVelY > -12)
                {
                    --cursorVelY;
                }
            }

            if (GameCanvas.takeFlag(128, false))
            {
                directionX = 5;
                if (cursorVelX < 0)
                {
                    cursorVelX = 0;
                }
                if (cursorVelX < 12)
                {
                    ++cursorVelX;
                }
                directionY = -5;
                if (cursorVelY > 0)
                {
                    cursorVelY = 0;
                }
                if (cursorVelY > -12)
                {
                    --cursorVelY;
                }
            }

            if (GameCanvas.takeFlag(2048, false))
            {
                directionX = -5;
                if (cursorVelX > 0)
                {
                    cursorVelX = 0;
                }
                if (cursorVelX > -12)
                {
                    --cursorVelX;
                }
                directionY = 5;
                if (cursorVelY < 0)
                {
                    cursorVelY = 0;
                }
                if (cursorVelY < 12)
                {
                    ++cursorVelY;
                }
            }

            if (GameCanvas.takeFlag(8192, false))
            {
                directionX = 5;
                if (cursorVelX < 0)
                {
                    cursorVelX = 0;
                }
                if (cursorVelX < 12)
                {
                    ++cursorVelX;
                }
                directionY = 5;
                if (cursorVelY < 0)
                {
                    cursorVelY = 0;
                }
                if (cursorVelY < 12)
                {
                    ++cursorVelY;
                }
            }

            if (GameCanvas.takeFlag(16, true))
            {
                // The mask 16 press toggles: from -2 or any value of 0 or more it becomes -1, and
                // from -1 or below -2 it becomes 90.
                if (GameCanvas.introTimer != -1 && GameCanvas.introTimer >= -2)
                {
                    GameCanvas.introTimer = -1;
                }
                else
                {
                    GameCanvas.introTimer = 90;
                }
            }
        }
        if (GameCanvas.clampInput)
        {
            // Limits the step to 4 and sets velocity to 1 against its sign; a held step of 5 with
            // velocity 3 becomes 4 + (-1) = 3 unless later steps change it.
            if (directionX > 4)
            {
                directionX = 4;
            }
            else if (directionX < -4)
            {
                directionX = -4;
            }
            if (directionY > 4)
            {
                directionY = 4;
            }
            else if (directionY < -4)
            {
                directionY = -4;
            }
            cursorVelX = cursorVelX > 0 ? (byte) -1 : (byte) 1;
            cursorVelY = cursorVelY > 0 ? (byte) -1 : (byte) 1;
        }
        if (GameCanvas.introTimer > 0)
        {
            // While introTimer is positive, velocity is shifted down by 3 and the step pulled one
            // towards 0: velocity 12 becomes 1, and -12 becomes -2 because the shift rounds down.
            cursorVelX = (byte) (cursorVelX >> 3);
            if (directionX > 0)
            {
                --directionX;
            }
            else if (directionX < 0)
            {
                ++directionX;
            }
            cursorVelY = (byte) (cursorVelY >> 3);
            if (directionY > 0)
            {
                --directionY;
            }
            else if (directionY < 0)
            {
                ++directionY;
            }
        }
        if (slowDown)
        {
            cursorVelX = (byte) (cursorVelX >> 1);
            cursorVelY = (byte) (cursorVelY >> 1);
        }
        // Releasing an axis zeroes its velocity, so the next press accelerates from rest.
        if (directionX == 0)
        {
            cursorVelX = 0;
        }
        else
        {
            directionX += cursorVelX;
        }
        if (directionY == 0)
        {
            cursorVelY = 0;
        }
        else
        {
            directionY += cursorVelY;
        }

        slowDown = false;
        // With no step at all in input mode 2, targets and order bits are cleared, and introTimer
        // plays a short scripted cursor motion.
        if (directionX == 0 && directionY == 0)
        {
            if (inputMode == 2)
            {
                regrouping = false;
                setAllTargets(null);
                stateFlags = 0;
                if (GameCanvas.introTimer <= -1)
                {
                    // Traced from -30, which a click in attack mode sets: steps -12, -12, +13, +13
                    // over four frames, a net +2, and on reaching -26 it returns to -1.
                    if (GameCanvas.introTimer < -28)
                    {
                        directionY = -12;
                        ++GameCanvas.introTimer;
                    }
                    else if (GameCanvas.introTimer < -26)
                    {
                        directionY = 13;
                        ++GameCanvas.introTimer;
                        if (GameCanvas.introTimer == -26)
                        {
                            GameCanvas.introTimer = -1;
                        }
                    }
                    else if (GameCanvas.introTimer == -2)
                    {
                        if (++wobbleX <= 0)
                        {
                            directionX = -2;
                        }
                        else
                        {
                            directionX = 2;
                            if (wobbleX > 4)
                            {
                                wobbleX = -4;
                            }
                        }
                        if (++wobbleY <= 0)
                        {
                            directionY = -2;
                        }
                        else
                        {
                            directionY = 2;
                            if (wobbleY > 4)
                            {
                                wobbleY = -4;
                            }
                        }
                        GameCanvas.introTimer = -1;
                    }
                    else if (GameCanvas.introTimer < -2)
                    {
                        if (!GameCanvas.cursorMode)
                        {
                            --GameCanvas.introTimer;
                        }
                        if (GameCanvas.introTimer == -15)
                        {
                            GameCanvas.introTimer = -1;
                        }
                    }
                    else if (GameCanvas.introTimer == -1)
                    {
                        // Idle wobble: the cursor drifts one unit per frame on each axis, about 8
                        // frames one way and 9 the other.
                        if (++wobbleX <= 0)
                        {
                            directionX = -1;
                        }
                        else
                        {
                            directionX = 1;
                            if (wobbleX > 8)
                            {
                                wobbleX = -8;
                            }
                        }
                        if (++wobbleY <= 0)
                        {
                            directionY = -1;
                        }
                        else
                        {
                            directionY = 1;
                            if (wobbleY > 8)
                            {
                                wobbleY = -8;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (GameCanvas.introTimer < 0)
            {
                // Any movement restarts the settle countdown at -3 if the timer is negative, and
                // clears pendingHold.
                GameCanvas.introTimer = -3;
            }
            pendingHold = 0;
        }
        if (GameCanvas.attackMode && GameCanvas.cursorMode)
        {
            directionY = directionX = 0;
        }
        // While an escort runs, the cursor x stays within 96 of the second member: with that
        // member at 300 and the cursor at 390, a step of 10 is cut to 6.
        if (GameCanvas.attackMode && GameCanvas.escortCountdown > 0 && directionX != 0 && leader.next != null)
        {
            if (directionX + cursor.posX > leader.next.posX + 96)
            {
                directionX = leader.next.posX + 96 - cursor.posX;
            }
            else if (directionX + cursor.posX < leader.next.posX - 96)
            {
                directionX = leader.next.posX - 96 - cursor.posX;
            }
        }
        if (!GameCanvas.attackMode && leader != null && leader.groupState == 9)
        {
            directionX = directionY = 0;
        }
        if (delay > 0)
        {
            directionX = directionY = 0;
        }
        int nextX = directionX + cursor.posX, nextY = directionY + cursor.posY;
        // Attack mode limits: an x whose third plus 17 passes 204 becomes 204 (600 gives 217, so
        // 204), an x below 144 becomes 36, a y whose third plus 50 passes 284 becomes 284, and a y
        // below 144 becomes 36.
        if (GameCanvas.attackMode)
        {
            if (nextX / 3 + 17 > 204)
            {
                nextX = 204;
            }
            else if (nextX / 3 - 12 < 36)
            {
                nextX = 36;
            }

            if (nextY / 3 + 50 > 284)
            {
                nextY = 284;
            }
            else if (nextY >> 2 < 36)
            {
                nextY = 36;
            }
        }

        // A step leaving the view clamps the cursor to the camera rectangle instead of moving it.
        if (!GameCanvas.containsPoint(GameCanvas.viewBounds, nextX, nextY))
        {
            cursor.posX = (short) Math.max(cursor.posX, GameCanvas.cameraX);
            cursor.posX = (short) Math.min(cursor.posX, GameCanvas.cameraX + Viewport.viewWidth);
            cursor.posY = (short) Math.max(cursor.posY, GameCanvas.cameraY);
            cursor.posY = (short) Math.min(cursor.posY, GameCanvas.cameraY + Viewport.viewHeight);
        }
        else if ((inputMode != 2 || leader.isWithin(nextX, nextY, 350) && !GameCanvas.traceLine(leader.posX, leader.posY, nextX, nextY, 6, 55, Actor.scratch))
                && (!GameCanvas.paused || GameCanvas.getTileFlags(nextX, nextY, true, 64) != 0))
        {
            cursor.posX = (short) nextX;
            cursor.posY = (short) nextY;
        }
        // Outside cursor mode, attack mode moves the leader onto the cursor, and the inset is a
        // third of the cursor position minus 48.
        if (GameCanvas.attackMode && !GameCanvas.cursorMode)
        {
            leader.posX = cursor.posX;
            leader.posY = cursor.posY;
            GameCanvas.startPan(leader.posX, leader.posY, 1);
            leader.updateGridCell();
            GameCanvas.insetX = cursor.posX / 3 - 48;
            GameCanvas.insetY = cursor.posY / 3 - 48;
        }
        // Enemies (types 0, 1 and 44) can always be attacked; other targets only when they can
        // collide with this member and the line from the leader is clear.
        boolean targetAttackable = false;
        if (target != null)
        {
            if (target.type == 0 || target.type == 1 || target.type == 44)
            {
                targetAttackable = true;
            }
            else if (target.canCollideWith(this))
            {
                if (!GameCanvas.traceLine(leader.posX, leader.posY, target.posX, target.posY, 6, 55, Actor.scratch))
                {
                    targetAttackable = true;
                }
            }
        }
        // Attack orders reset every frame: while following only the leader's; outside a regroup
        // every member's.
        if (isFollowing)
        {
            leader.attackTarget = null;
        }
        else if (!regrouping)
        {
            setAllTargets(null);
        }
        else
        {
            leader.attackTarget = null;
        }
        switch (inputMode)
        {
            case 0:
            case 8:
                // While paused the cursor look is refreshed before the click checks.
                if (GameCanvas.paused)
                {
                    updateCursorState(false, 27);
                }

                // Mask 16 switches to input mode 1 unless the group is moving to or holding a
                // line, the game is paused, or this member has flag 0x80000.
                if (groupState != 5 && groupState != 4 && !GameCanvas.paused && GameCanvas.takeFlag(16, true) && (flags & 0x80000) == 0)
                {
                    inputMode = 1;
                    GameCanvas.drawHud(7, 0, 0);
                }
                else if (GameCanvas.takeFlag(262656, false))
                {
                    // Mask 262656 is 0x40200, so controlTargetId -3 clears the same key bits and
                    // returns to -1.
                    if (controlTargetId == -3)
                    {
                        GameCanvas.keyFlags &= ~0x40200;
                        controlTargetId = -1;
                    }
                    stance = defaultStance;
                    if (targetAttackable)
                    {
                        // In groupState 11 or with a control target, a click on an attackable
                        // target only resets the group to state 1 and remembers it as lastTarget.
                        if (groupState == 11 || controlTargetId > -1)
                        {
                            setGroupState((byte) 1);
                            stateFlags = 0;
                            lastTarget = target;
                            break;
                        }
                        attackTarget = target;
                        // Group orders need aimState other than 5, no following, and a cursor not
                        // in mode 1; an enemy click also turns aimState 0 into 2.
                        if (5 != aimState && !isFollowing && cursor.mode != 1)
                        {
                            if (attackTarget.type != 0 && attackTarget.type != 1)
                            {
                                setAllTargets(target);
                            }
                            else
                            {
                                if (aimState == 0)
                                {
                                    aimState = 2;
                                }
                                setAllTargets(target);
                            }
                        }
                    }
                    else if (delay > 0)
                    {
                        dispatchFollowers(true);
                        delay = -1;
                        cursor.setState(27);
                    }
                    else
                    {
                        tryInteract();
                    }
                }
                // A running delay keeps cursor mode 27 and skips the usual cursor refresh.
                if (delay > 0)
                {
                    cursor.mode = 27;
                    break;
                }
                if (!GameCanvas.paused)
                {
                    updateCursorState(false, 27);
                }
                break;
            case 1:
                // Mode 1 leaves on mask 16 or as soon as an enemy is alerted; a drag in progress
                // ends and the group settles into state 3.
                aimState = 5;
                if (!GameCanvas.paused)
                {
                    updateCursorState(false, 5);
                }
                if ((!GameCanvas.paused && GameCanvas.takeFlag(16, true)) || Enemy.alertedCount > 0)
                {
                    inputMode = (byte) params[8];
                    GameCanvas.drawHud(7, 0, 0);
                    if (dragging)
                    {
                        dragging = false;
                        setGroupState((byte) 3);
                        stateFlags &= ~1;
                        marker.flags &= ~0x200;
                    }
                    break;
                }
                // Type 1 targets cannot be dragged in this mode.
                if (target != null && target.type == 1)
                {
                    targetAttackable = false;
                }
                if (targetAttackable)
                {
                    // Cursor 9 marks an enemy without flag 0x80000; other targets show cursor 1.
                    if ((target.flags & 0x80000) == 0 && (target.type == 0 || target.type == 1))
                    {
                        cursor.mode = 9;
                    }
                    else
                    {
                        cursor.mode = 1;
                    }
                    if (GameCanvas.takeFlag(262656, true) && tryMoveTo(target.posX, target.posY))
                    {
                        stateFlags = 1;
                        dragging = true;
                        // A positive controlTargetId that was not yet reached is dropped by the
                        // drag; one already reached ends the drag at once.
                        if (controlTargetId > 0 && !waitingForTarget)
                        {
                            pendingAttack = false;
                            controlTargetId = -1;
                        }
                        if (waitingForTarget)
                        {
                            dragging = false;
                            marker.flags &= ~0x200;
                        }
                    }
                }
                else if (GameCanvas.takeFlag(262656, true))
                {
                    tryInteract();
                }
                if (dragging)
                {
                    // the marker follows the dragged target while it can still be attacked
                    if (focusTarget != null && focusTarget.health > 0 && (focusTarget.type == 0 || focusTarget.type == 1))
                    {
                        marker.posX = focusTarget.posX;
                        marker.posY = (short) (focusTarget.posY - 8);
                        marker.flags |= 0x200;
                        break;
                    }
                    dragging = false;
                    marker.flags &= ~0x200;
                }
                break;
            case 2:
                // Mode 2 keeps cooldowns[6] at 1; mask 16384 outside attack mode returns to the
                // saved mode, recentres the cursor on the leader, and clamps the camera to 0
                // through its maximum.
                cursor.mode = 13;
                GameCanvas.cooldowns[6] = 1;
                if (GameCanvas.takeFlag(16384, true) && !GameCanvas.attackMode)
                {
                    inputMode = (byte) params[8];
                    cursor.posX = leader.posX;
                    cursor.posY = leader.posY;
                    GameCanvas.startPan(cursor.posX, cursor.posY, 1);
                    GameCanvas.updateCamera();
                    if (GameCanvas.cameraX < 0)
                    {
                        GameCanvas.cameraX = 0;
                    }
                    else if (GameCanvas.cameraX > GameCanvas.cameraMaxX)
                    {
                        GameCanvas.cameraX = GameCanvas.cameraMaxX;
                    }
                    if (GameCanvas.cameraY < 0)
                    {
                        GameCanvas.cameraY = 0;
                    }
                    else if (GameCanvas.cameraY > GameCanvas.cameraMaxY)
                    {
                        GameCanvas.cameraY = GameCanvas.cameraMaxY;
                    }
                    GameCanvas.redrawBackdrop = true;
                    GameCanvas.cooldowns[6] = 0;
                    break;
                }
                if (GameCanvas.attackMode)
                {
                    // In attack mode a click with no dialog and no cursor mode sets
                    // leader.attackTarget to the leader itself, which handleTargets treats as a
                    // shot at the cursor, and starts the -30 cursor motion; while the dialog runs,
                    // a click sets dialogFlag.
                    if (GameCanvas.takeFlag(262656, true))
                    {
                        if (GameCanvas.dialogTimer == -1 && !GameCanvas.cursorMode)
                        {
                            GameCanvas.showHint(10);
                            GameCanvas.playSound(5);
                            leader.attackTarget = leader;
                            GameCanvas.dialogTimer = 1;
                            GameCanvas.introTimer = -30;
                        }
                        else if (GameCanvas.dialogTimer > 0)
                        {
                            GameCanvas.dialogFlag = 1;
                        }
                    }

                    if (GameCanvas.cursorMode)
                    {
                        GameCanvas.introTimer = -1;
                    }
                    break;
                }
                // Outside attack mode a click on an attackable target aims the leader at it.
                if (targetAttackable && GameCanvas.takeFlag(262656, true))
                {
                    leader.attackTarget = target;
                }
                break;
            default:
                break;
        }
        cursor.switchAnimation(cursor.mode, true);

        // Mode 2 pans the camera straight to the cursor and skips the centring below.
        if (inputMode == 2)
        {
            GameCanvas.startPan(cursor.posX, cursor.posY, 1);
            return;
        }
        // The camera aims at the midpoint of the leader and the cursor or pan point (+ binds
        // tighter than >>), clamped to panRange from the leader: leader 100, cursor 400 and range
        // 80 give 250, clamped to 180.
        int maxX = Viewport.panRangeX;
        int maxY = Viewport.panRangeY;
        int centerX, centerY;
        if (moveDirection > -1)
        {
            centerX = leader.posX + moveX >> 1;
            centerY = leader.posY + moveY >> 1;
        }
        else
        {
            centerX = leader.posX + cursor.posX >> 1;
            centerY = leader.posY + cursor.posY >> 1;
        }
        if (Math.abs(centerX - leader.posX) > maxX)
        {
            centerX = leader.posX + (centerX > leader.posX ? maxX : -maxX);
        }
        if (Math.abs(centerY - leader.posY) > maxY)
        {
            centerY = leader.posY + (centerY > leader.posY ? maxY : -maxY);
        }
        // A normal centring pan yields to any cameraTarget; a scripted pan uses speed 3.
        if (moveDirection < 0)
        {
            if (GameCanvas.cameraTarget == null)
            {
                GameCanvas.startPan(centerX, centerY, 1);
            }
        }
        else if (moveDirection > -1)
        {
            GameCanvas.startPan(centerX, centerY, 3);
        }
    }

    /**
     * Acts on a click: a type 7 target without flag 0x10 only shows its message (params[12], or 56
     * when negative), otherwise the leader moves to it; any other click moves the leader and
     * selectTargetAction sets the order bits.
     */
    public static final void tryInteract()
    {
        if (target != null && target.type == 7)
        {
            pendingAttack = false;
            // Clicking a new type 7 target releases a control cursor not yet reached. A reached
            // one whose state is 0 blocks the click.
            if (controlTargetId > -1 && !waitingForTarget)
            {
                GameCanvas.sprites[controlTargetId].setState(0);
                controlTargetId = -1;
            }
            else if (controlTargetId > -1 && waitingForTarget && GameCanvas.sprites[controlTargetId].state == 0)
            {
                return;
            }
            if (pendingHold <= 0)
            {
                if ((target.flags & 0x10) == 0)
                {
                    if (target.params[12] >= 0)
                    {
                        GameCanvas.queueMessage(target.params[12], (byte) 0, 0);
                        return;
                    }
                    GameCanvas.queueMessage(56, (byte) 0, 0);
                    return;
                }
                // A successful move onto a usable type 7 target is a plain move whose command icon
                // is deferred through updatePending, unless a swing is running.
                if (tryMoveTo(cursor.posX, cursor.posY))
                {
                    stateFlags = 1;
                }
                GameCanvas.keyFlags &= ~0x40200;
                if (swingTimer < 0)
                {
                    updatePending = true;
                }
            }
        }
        else if (tryMoveTo(cursor.posX, cursor.posY))
        {
            selectTargetAction();
        }
    }

    /**
     * Runs when the leader reaches a type 7 focus: it resolves the room linked through params[2],
     * then either sets stateFlags 66 or picks the command icon from which counts are non-zero and
     * from params[14] and params[15].
     */
    public static final void chooseCommandIcon()
    {
        short index = focusTarget.params[2];
        if (index >= 0)
        {
            // Only a tracked type 6 actor with flag 8 becomes the current room, and it is flagged
            // 0x2000. Its own params[2] link may add a linked room the same way.
            if (GameCanvas.sprites[index].type == 6 && GameCanvas.spriteList.contains(GameCanvas.sprites[index]) && (GameCanvas.sprites[index].flags & 8) != 0)
            {
                GameCanvas.sprites[index].flags |= 0x2000;
                GameCanvas.currentRoom = GameCanvas.sprites[index];
                if (GameCanvas.currentRoom != null)
                {
                    short linkedIndex = GameCanvas.currentRoom.params[2];
                    GameCanvas.linkedRoom = null;
                    Actor linked;
                    if (linkedIndex >= 0 && (linked = GameCanvas.sprites[linkedIndex]).type == 6
                            && GameCanvas.spriteList.contains(GameCanvas.sprites[linkedIndex]) && (linked.flags & 8) != 0)
                    {
                        GameCanvas.linkedRoom = linked;
                        GameCanvas.linkedRoom.flags |= 0x2000;
                    }
                }
            }
            else
            {
                // A link that does not qualify clears both rooms; a negative link leaves the
                // previous rooms as they were.
                GameCanvas.currentRoom = null;
                GameCanvas.linkedRoom = null;
            }
        }
        if (GameCanvas.currentRoom == null)
        {
            // 66 is 0x40 plus 0x2, so handleTargets, once the group is in state 3, runs the timed
            // interaction with focusTarget.
            stateFlags = 66;
        }
        else
        {
            GameCanvas.setState((byte) 1, -1);
            GameCanvas.cooldowns[12] = 1;
            GameCanvas.cooldowns[19] = focusTarget.params[13];
            short allowedCommand = focusTarget.params[14];
            short fourthCommand = focusTarget.params[15];
            // The branches tell apart no counts, only the first count non-zero, only the second,
            // and both. For example counts {2, 0} with params[15] 3 and params[14] 2 pick mode 16.
            int totalCount = sideCounts[0] + sideCounts[1];
            if (totalCount == 0)
            {
                if (fourthCommand < 0)
                {
                    GameCanvas.commandIcon.mode = 45;
                }
                else if (allowedCommand == 4)
                {
                    GameCanvas.commandIcon.mode = 23;
                }
                else
                {
                    GameCanvas.commandIcon.mode = 24;
                }
            }
            else if (totalCount == sideCounts[0])
            {
                if (fourthCommand < 0)
                {
                    if (allowedCommand == 2)
                    {
                        GameCanvas.commandIcon.mode = 35;
                    }
                    else
                    {
                        GameCanvas.commandIcon.mode = 36;
                    }
                }
                else if (allowedCommand == 4)
                {
                    GameCanvas.commandIcon.mode = 17;
                }
                else if (allowedCommand == 2)
                {
                    GameCanvas.commandIcon.mode = 16;
                }
                else
                {
                    GameCanvas.commandIcon.mode = 18;
                }
            }
            else if (totalCount == sideCounts[1])
            {
                if (fourthCommand < 0)
                {
                    if (allowedCommand == 6)
                    {
                        GameCanvas.commandIcon.mode = 40;
                    }
                    else
                    {
                        GameCanvas.commandIcon.mode = 41;
                    }
                }
                else if (allowedCommand == 4)
                {
                    GameCanvas.commandIcon.mode = 17;
                }
                else if (allowedCommand == 6)
                {
                    GameCanvas.commandIcon.mode = 16;
                }
                else
                {
                    GameCanvas.commandIcon.mode = 11;
                }
            }
            else
            {
                if (fourthCommand < 0)
                {
                    if (allowedCommand == 2)
                    {
                        GameCanvas.commandIcon.mode = 29;
                    }
                    else if (allowedCommand == 6)
                    {
                        GameCanvas.commandIcon.mode = 28;
                    }
                    else
                    {
                        GameCanvas.commandIcon.mode = 30;
                    }
                }
                else
                {
                    if (allowedCommand == 4)
                    {
                        GameCanvas.commandIcon.mode = 0;
                    }
                    else
                    {
                        if (allowedCommand == 2)
                        {
                            GameCanvas.commandIcon.mode = 2;
                        }
                        else if (allowedCommand == 6)
                        {
                            GameCanvas.commandIcon.mode = 1;
                        }
                        else
                        {
                            GameCanvas.commandIcon.mode = 3;
                        }
                    }
                }
            }
            GameCanvas.commandIcon.setState(GameCanvas.commandIcon.mode);
        }
        // The focus becomes the current door in both branches.
        GameCanvas.currentDoor = focusTarget;
        GameCanvas.cooldowns[23] = -1;
    }

    // picks the cursor animation for whatever lies under the cursor
    public static final void updateCursorState(boolean placeMarker, int defaultState)
    {
        // -1 leaves the marker hidden; a chosen state places it at the cursor.
        int markerState = -1;
        if (target == null)
        {
            if (GameCanvas.paused)
            {
                cursor.mode = 15;
            }
            else
            {
                // A leader with flag 0x80000 forces cursor mode 1 unless the marker is being
                // placed.
                if (!placeMarker && (leader.flags & 0x80000) != 0)
                {
                    cursor.mode = 1;
                    return;
                }
                if (placeMarker)
                {
                    // Placing the marker does not change cursor.mode here; tryMoveTo passes the
                    // current mode back in.
                    markerState = 26;
                    rallyPoint = null;
                }
                else
                {
                    cursor.mode = defaultState;
                }
                byte tileId;
                // Tile checks: value 16 gives mode 6; values above 4, or 4 where the screen y
                // (cursor y - cameraY + viewTop) is above groundLimit, give mode 1; value 2 gives
                // 12; others keep the mode.
                if ((tileId = GameCanvas.getTileFlags(cursor.posX, cursor.posY, true, 55)) == 16)
                {
                    cursor.mode = 6;
                }
                else if (tileId <= 4 && (tileId != 4 || cursor.posY - GameCanvas.cameraY + Viewport.viewTop >= GameCanvas.groundLimit))
                {
                    if (tileId >= 2 && tileId <= 2)
                    {
                        cursor.mode = 12;
                    }
                }
                else
                {
                    cursor.mode = 1;
                }
            }
        }
        else
        {
            switch (target.type)
            {
                case 0:
                case 1:
                    if (GameCanvas.paused)
                    {
                        cursor.mode = 14;
                        // A paused click on an enemy toggles it in the squad; a new one fills the
                        // first empty entry among the first groupSize - 1, or replaces the last of
                        // those when all are full. With groupSize 3 only entries 0 and 1 are used.
                        if (GameCanvas.takeFlag(262656, true) && groupSize > 1)
                        {
                            int foundCount = 0;
                            for (int i = 0; i < 3; ++i)
                            {
                                if (squad[i] == target)
                                {
                                    Enemy.squadMarker.posX = 0;
                                    Enemy.squadMarker.posY = 0;
                                    squad[i] = null;
                                    if (squadCount > 0)
                                    {
                                        squadCount--;
                                    }
                                    foundCount = 1;
                                }
                            }

                            if (foundCount == 0)
                            {
                                for (int i = 0; i < groupSize - 1; ++i)
                                {
                                    if (squad[i] == null)
                                    {
                                        squad[i] = target;
                                        squadCount++;
                                        if (Enemy.squadMarker == null)
                                        {
                                            Enemy.squadMarker = cursor.cloneAt(target.posX, (short) (target.posY - 18), 4, 17);
                                        }
                                        break;
                                    }
                                    if (i == groupSize - 2)
                                    {
                                        squad[i] = target;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Unpaused, the cursor shows aimState over enemies; in aimState 5 a type 1
                    // target shows mode 1 with help code 3, and others get marker state 9.
                    if (aimState != 5)
                    {
                        cursor.mode = aimState;
                        break;
                    }
                    if (target.type == 1)
                    {
                        cursor.mode = 1;
                        GameCanvas.cooldowns[19] = 3;
                        break;
                    }
                    cursor.mode = aimState;
                    markerState = 9;
                    break;
                case 2:
                    cursor.mode = 8;
                    break;
                case 5:
                    cursor.mode = 7;
                    break;
                case 7:
                    cursor.mode = 6;
                    break;
                case 17:
                case 61:
                case 72:
                case 80:
                case 81:
                    // These types show cursor 0 with a clear line from the leader and 1 otherwise;
                    // type 44 traces to a point 10 units right of it.
                    if (!GameCanvas.traceLine(leader.posX, leader.posY, target.posX, target.posY, 6, 55, Actor.scratch))
                    {
                        cursor.mode = 0;
                    }
                    else
                    {
                        cursor.mode = 1;
                    }
                    break;
                case 19:
                    cursor.mode = 10;
                    break;
                case 20:
                    cursor.mode = 11;
                    break;
                case 44:
                    if (!GameCanvas.traceLine(leader.posX, leader.posY, target.posX + 10, target.posY, 6, 55, Actor.scratch))
                    {
                        cursor.mode = 0;
                    }
                    else
                    {
                        cursor.mode = 1;
                    }
                    break;
                case 57:
                    cursor.mode = 1;
                    break;
                case 58:
                    // Type 58 is usable with flag 0x10, timer not 1 and state above 4; only states
                    // 16, 10 and 11 show mode 8, and other usable states keep the earlier mode.
                    if ((target.flags & 0x10) != 0 && target.timer != 1 && target.state > 4)
                    {
                        if (target.state == 16 || target.state == 10 || target.state == 11)
                        {
                            cursor.mode = 8;
                        }
                    }
                    else
                    {
                        cursor.mode = 1;
                    }
                    break;
                case 59:
                case 83:
                    cursor.mode = 1;
                    break;
                case 60:
                    cursor.mode = 6;
                    break;
                default:
                    cursor.mode = defaultState;
                    break;
            }
        }
        // While paused, any non-enemy target shows mode 15.
        if (GameCanvas.paused && target != null && target.type != 0 && target.type != 1)
        {
            cursor.mode = 15;
        }
        // Only a call with placeMarker true moves the marker. It is placed at the cursor when a marker
        // state was chosen, and hidden otherwise.
        if (placeMarker && !GameCanvas.paused)
        {
            if (markerState >= 0)
            {
                marker.posX = cursor.posX;
                marker.posY = cursor.posY;
                marker.mode = markerState;
                marker.setState(marker.mode);
                marker.flags |= 0x200;
            }
            else
            {
                marker.flags &= ~0x200;
            }
        }
    }

    /**
     * Picks a spot 17 units from the anchor in dir; an unreachable anchor is replaced by the
     * leader's position, an unreachable spot by the one on the opposite side (dir 6 tries 2), and
     * if that also fails the member stays where it is.
     */
    public final void moveInDirection(int atX, int atY, byte dir)
    {
        if (GameCanvas.findNextStep(this, atX, atY, targetTile) < 0)
        {
            atX = leader.posX;
            atY = leader.posY;
        }
        int destX = atX + Actor.dirX[dir] * 17;
        int destY = atY + Actor.dirY[dir] * 17;
        if (GameCanvas.findNextStep(this, destX, destY, targetTile) < 0)
        {
            // try the opposite side, then stay put
            destX = atX + Actor.dirX[dir + 4 & 7] * 17;
            destY = atY + Actor.dirY[dir + 4 & 7] * 17;
            if (GameCanvas.findNextStep(this, destX, destY, targetTile) < 0)
            {
                destX = posX;
                destY = posY;
            }
        }
        targetPos[0] = (short) destX;
        targetPos[1] = (short) destY;
        // The region lookup prefers the leader's region pair.
        byte[] tileData = GameCanvas.findRegionsAt(destX, destY, new byte[] {leader.firstRegion, leader.secondRegion});
        targetTile[0] = tileData[0];
        targetTile[1] = tileData[1];
    }

    /**
     * Like moveInDirection without an offset: an unreachable point is replaced by the member's own
     * position.
     */
    public final void setTargetPos(int atX, int atY)
    {
        if (GameCanvas.findNextStep(this, atX, atY, targetTile) < 0)
        {
            atX = posX;
            atY = posY;
        }
        targetPos[0] = (short) atX;
        targetPos[1] = (short) atY;
        byte[] tileData = GameCanvas.findRegionsAt(atX, atY, new byte[] {leader.firstRegion, leader.secondRegion});
        targetTile[0] = tileData[0];
        targetTile[1] = tileData[1];
    }

    /**
     * Sends each member after the leader to its formation spot, stopping at the first one with its
     * own order; it then marks the leader as in place and hides the marker.
     */
    public static final void regroup()
    {
        // The anchor is 17 units behind the leader, opposite its facing.
        short atX = (short) (leader.posX - Actor.dirX[leader.direction] * 17);
        short atY = (short) (leader.posY - Actor.dirY[leader.direction] * 17);
        byte originTile = GameCanvas.getTileFlags(leader.posX, leader.posY, true, 63);
        Follower follower = leader.next;
        while (follower != null && !follower.hasOwnOrder)
        {
            // With the leader on tile value 2 or 3, each member takes the first of the four
            // neighbours 17 units left, right, up or down that also has value 2 or 3; a member
            // with none keeps its old spot.
            if (originTile > 1 && originTile < 4)
            {
                // on this ground the followers take the free neighbouring spots
                short leaderX = leader.posX;
                short leaderY = leader.posY;
                byte tile;
                if ((tile = GameCanvas.getTileFlags(leaderX - 17, leaderY, true, 63)) > 1 && tile < 4)
                {
                    follower.setTargetPos(leaderX - 17, leaderY);
                    follower.groupState = 2;
                    follower = follower.next;
                    continue;
                }
                if ((tile = GameCanvas.getTileFlags(leaderX + 17, leaderY, true, 63)) > 1 && tile < 4)
                {
                    follower.setTargetPos(leaderX + 17, leaderY);
                    follower.groupState = 2;
                    follower = follower.next;
                    continue;
                }
                if ((tile = GameCanvas.getTileFlags(leaderX, leaderY - 17, true, 63)) > 1 && tile < 4)
                {
                    follower.setTargetPos(leaderX, leaderY - 17);
                    follower.groupState = 2;
                    follower = follower.next;
                    continue;
                }
                if ((tile = GameCanvas.getTileFlags(leaderX, leaderY + 17, true, 63)) > 1 && tile < 4)
                {
                    follower.setTargetPos(leaderX, leaderY + 17);
                    follower.groupState = 2;
                    follower = follower.next;
                    continue;
                }
                follower = follower.next;
                continue;
            }
            // In a pair, headings 0 and 4 are turned one step to 1 and 3 before the follower's
            // offset of 4 is applied.
            byte formationHeading = heading;
            if (groupSize == 2)
            {
                if (heading == 0)
                {
                    formationHeading = 1;
                }
                else if (heading == 4)
                {
                    formationHeading = 3;
                }
            }
            follower.moveInDirection(atX, atY, Actor.rotateDirection(formationHeading, FOLLOWER_FORMATIONS[groupSize][follower.rank]));
            follower.groupState = 2;
            follower = follower.next;
        }
        leader.groupState = 3;
        marker.flags &= ~0x200;
    }

    /**
     * Spends one of the two counts to launch a child towards the aim point and returns it, or
     * returns null; checked calls refuse with message 41 when the cursor line is blocked off an
     * enemy, in mode 2, while paused, or with cursor mode 1.
     */
    public final Actor fireProjectile(int attackDir, short aimX, short aimY, byte index, boolean checked)
    {
        int remaining = -1;
        boolean blocked = GameCanvas.traceLine(posX, posY, cursor.posX, cursor.posY, 6, 55, Actor.scratch);
        boolean onEnemy = false;
        if (target != null && (target.type == 0 || target.type == 1))
        {
            onEnemy = true;
        }
        if (checked && (blocked && !onEnemy || inputMode == 2 || GameCanvas.paused || cursor.mode == 1))
        {
            GameCanvas.queueMessage(41, (byte) 0, 0);
        }
        else
        {
            // Only indexes 0 and 1 with a positive count fire; the HUD shows the new count.
            if (index < 2 && sideCounts[index] > 0)
            {
                remaining = --sideCounts[index];
            }
            if (remaining >= 0)
            {
                GameCanvas.drawHud(2, index, remaining);
                // An enemy target behind an obstacle snaps the aim to the enemy itself.
                if (onEnemy && blocked)
                {
                    aimX = target.posX;
                    aimY = target.posY;
                }
                prevMode = 35;
                this.attackDirection = attackDir;
                // Close aims, within 10 units of 8 below the point, pass true to spawnChild.
                if (isWithin(aimX, aimY + 8, 10))
                {
                    return super.spawnChild(attackDir, aimX, aimY, id, index, true);
                }
                return super.spawnChild(attackDir, aimX, aimY, id, index, false);
            }
        }
        return null;
    }

    /**
     * Writes the same attack target into every member from the leader to the tail; null clears
     * them all.
     */
    public static final void setAllTargets(Actor newTarget)
    {
        Follower follower = leader;
        while (follower != null)
        {
            follower.attackTarget = newTarget;
            follower = follower.next;
        }
    }

    /**
     * Per-frame step for one member: applies a pending mode, finishes one-shot animations, runs
     * the leader or follower logic for a step direction, handles groupStates 4, 5 and 9, moves by
     * that step, and picks the standing pose.
     */
    public final void update()
    {
        // Attack mode forces input mode 2 and clears aiming each frame.
        if (GameCanvas.attackMode)
        {
            inputMode = 2;
            updatePending = false;
            aimState = 0;
        }
        // A pending prevMode is applied here, and the rest of the update is skipped for this
        // frame.
        if (prevMode != -1 && mode != prevMode)
        {
            mode = prevMode;
            setAnimationForDirection(mode, direction);
            // A hit (25) sets sprite mode 76 and a shot (20 or 30) sets 71, both facing the body;
            // mode 35 turns body and sprite to attackDirection.
            if (mode == 25)
            {
                sprite.mode = 76;
                sprite.direction = direction;
                sprite.setAnimationForDirection(sprite.mode, sprite.direction);
                return;
            }
            if (mode == 20 || mode == 30)
            {
                sprite.mode = 71;
                sprite.direction = direction;
                sprite.setAnimationForDirection(sprite.mode, sprite.direction);
                return;
            }
            if (mode == 35)
            {
                setAnimationForDirection(mode, attackDirection);
                sprite.setAnimationForDirection(sprite.mode, attackDirection);
                return;
            }
            sprite.advanceFrame();
            return;
        }
        // The frame after a pending mode is applied it equals mode, so this path runs and clears
        // it.
        advanceFrame();
        sprite.advanceFrame();
        prevMode = -1;

        // Modes 20 to 567 play to their end outside attack mode; the death mode 567 is pushed out
        // of walls while it plays and then becomes the final mode 569 with flag 0x1000000.
        if (!GameCanvas.attackMode && mode >= 20 && mode <= 567)
        {
            if (!animDone)
            {
                if (mode == 567)
                {
                    pushOutOfWalls();
                    sprite.posX = posX;
                    sprite.posY = posY;
                }
                return;
            }
            if (mode == 567)
            {
                mode = 569;
                setAnimationForDirection(mode, direction);
                flags |= 0x1000000;
                super.unregister();
                if (GameCanvas.currentFollower == this)
                {
                    GameCanvas.currentFollower = null;
                }
                return;
            }
        }
        // The current follower idles in pose 45 after its animation; nextInt() % 10 ranges from -9
        // to 9, so only a value of 9, about one frame in twenty, fires at its target.
        if (GameCanvas.currentFollower == this && animDone)
        {
            prevMode = 45;
            sprite.mode = 91;
            sprite.setAnimationForDirection(sprite.mode, sprite.direction);
            if (GameCanvas.random.nextInt() % 10 > 8)
            {
                attack(attackTarget, 2);
            }
            return;
        }
        boolean isLead = rank == 0;
        // On even frames the leader, or any member not following, faces the cursor or the dragged
        // focus unless it carries its own order.
        if ((isLead || !isFollowing) && 0 == (GameCanvas.frameCounter & 1))
        {
            if (!hasOwnOrder)
            {
                direction = GameCanvas.computeDirection(8, (dragging && focusTarget != null ? focusTarget.posX : cursor.posX) - posX,
                        (dragging && focusTarget != null ? focusTarget.posY : cursor.posY) - posY);
            }

            // A member in place ends a regroup unless some enemy is alerted (aiState 1 or 2),
            // which instead sets the engage bit and holds position.
            if (regrouping && (stateFlags & 0x200) == 0 && this != leader && groupState == 3)
            {
                regrouping = false;
                int size = GameCanvas.activeEntities.size();
                for (int i = 0; i < size; ++i)
                {
                    Actor enemy;
                    if ((enemy = (Actor) GameCanvas.activeEntities.elementAt(i)) != null && enemy.type == 0
                            && (((Enemy) enemy).aiState == 1 || ((Enemy) enemy).aiState == 2))
                    {
                        stateFlags |= 0x200;
                        holdingPosition = true;
                        regrouping = true;
                        break;
                    }
                }
            }
        }
        int stepDir;
        if (isLead)
        {
            stepDir = handleTargets();
        }
        else
        {
            stepDir = updateMovement();
        }
        // groupState 4 walks to the line spot; on arrival the member faces heading.
        if (4 == groupState)
        {
            // Arriving within 4 units or losing the route sets groupState 5 and inputMode 0.
            if (isWithin(targetPos[0], targetPos[1], 4) || (stepDir = GameCanvas.findNextStep(this, targetPos[0], targetPos[1], targetTile)) < 0)
            {
                groupState = 5;
                inputMode = 0;
                GameCanvas.cooldowns[6] = 0;
                isFollowing = false;
                sprite.direction = heading;
            }
        }
        else if (5 == groupState)
        {
            // Holding the line crouches in cover only while no mode is pending.
            if (-1 == prevMode)
            {
                inCover = true;
                mode = 45;
                sprite.mode = 91;
            }
            else
            {
                inCover = false;
                sprite.mode = 61;
            }
        }
        else if (9 == groupState)
        {
            // In attack mode with escortPhase 1, members behind the leader start a chain step
            // every 30 frames, unless one is already running.
            if (GameCanvas.attackMode && this != leader && escortPhase == 1 && GameCanvas.frameCounter % 30 == 0)
            {
                if (actionTimer >= 0)
                {
                    return;
                }
                actionTimer = 0;
            }
            else if (!GameCanvas.attackMode && GameCanvas.takeFlag(4098, true))
            {
                // Outside attack mode a key press plays sound 3.
                GameCanvas.playSound(3);
                // A key press starts an action only when none is running and state is not 3,
                // and it counts actionCount.
                if (actionTimer < 0 && state != 3)
                {
                    actionTimer = 0;
                    ++actionCount;
                }
            }
            if (actionTimer >= 0)
            {
                ++actionTimer;
                moveChain();
            }
            return;
        }
        // A member that waits for the squad's grenade holds still until it goes off.
        if (frozen && waiting)
        {
            stepDir = -1;
        }
        // Velocity is recomputed every frame; members with flag 0x80000 or in input mode 2 do not
        // walk.
        velY = 0;
        velX = 0;
        if (stepDir >= 0 && 0 == (flags & 0x80000) && inputMode != 2)
        {
            // oppositeDirection holds the opposite direction. For example, moving in direction 6
            // stores 2.
            oppositeDirection = (stepDir + 4) % 8;
            sprite.direction = (byte) stepDir;
            // A step 3, 4 or 5 directions off the facing picks sprite mode 81, and closer steps
            // pick 66.
            int offset = direction > stepDir ? direction - stepDir : stepDir - direction;
            boolean sideways = offset > 2 && offset < 6;
            if (!isFollowing && inputMode != 6)
            {
                // Walking on tile value 4 uses mode 10 and its indicator animation.
                if (GameCanvas.getTileFlags(posX, posY, true, 63) == 4)
                {
                    mode = 10;
                    if (indicatorSprite != null)
                    {
                        indicatorSprite.setAnimationForDirection(1, direction);
                    }
                }
                else
                {
                    mode = 5;
                    sprite.mode = sideways ? 81 : 66;
                }
            }
            // Followers move at half speed; more than 50 units from the leader they drop their
            // target, move at full speed, and set repathTimer 20 so their spot is recomputed on
            // the next updateMovement.
            int speedShift = isFollowing ? 1 : 0;
            if (isFollowing && GameCanvas.approxDistance(leader.posX - posX, leader.posY - posY) > 50)
            {
                attackTarget = null;
                speedShift = 0;
                repathTimer = 20;
            }
            // Step 5 along the axes and 4 on the diagonals (odd directions).
            int speed = (stepDir & 1) == 0 ? 5 : 4;
            velX = (byte) (Actor.dirX[stepDir] * speed >> speedShift);
            velY = (byte) (Actor.dirY[stepDir] * speed >> speedShift);
            // Members waiting at a control target stand still.
            if (controlTargetId > -1 && waitingForTarget)
            {
                velX = 0;
                velY = 0;
            }
            if (!move(false, true))
            {
                velY = 0;
                velX = 0;
            }
            sprite.posX = posX;
            sprite.posY = posY;
        }
        // Standing still picks the cover pose: tile value 2 or 3 crouches only in state 3 with no
        // pending mode, value 4 uses mode 15, and other tiles leave cover unless in state 4 or 5.
        if (velX == 0 && velY == 0)
        {
            sprite.direction = direction;
            byte tile;
            if ((tile = GameCanvas.getTileFlags(posX, posY, true, 63)) > 1 && tile < 4)
            {
                if (groupState == 3 && -1 == prevMode)
                {
                    inCover = true;
                    mode = 45;
                    sprite.mode = 91;
                }
            }
            else if (tile == 4)
            {
                inCover = true;
                mode = 15;
                if (indicatorSprite != null)
                {
                    indicatorSprite.setAnimationForDirection(6, direction);
                }
            }
            else if (groupState != 4 && groupState != 5)
            {
                inCover = false;
            }
            if (!inCover)
            {
                sprite.mode = 61;
                mode = 0;
            }
            // -1 marks a member that is not moving.
            oppositeDirection = -1;
        }
        // The dragging leader faces the focus in pose 40; it relies on focusTarget being set while
        // dragging.
        if (dragging && isLead)
        {
            direction = GameCanvas.computeDirection(8, focusTarget.posX - posX, focusTarget.posY - posY);
            // state -1 makes the drag pose start fresh each frame while dragging.
            state = -1;
            setAnimationForDirection(40, direction);
        }
        else
        {
            setAnimationForDirection(mode, direction);
        }
        sprite.setAnimationForDirection(sprite.mode, sprite.direction);
    }

    /**
     * While paused, adjusts the help code in cooldowns[19] for the squad cursor: with bit 0x40 set
     * it keeps only that bit and adds 2 when a squad entry exists or the group is alone, else 1
     * (so 0x43 becomes 65 in a pair); cursor 15 resets it to 64 unless it is 66.
     */
    public static final void updateHelpBar()
    {
        if (GameCanvas.paused)
        {
            if (cursor.mode == 14)
            {
                if (GameCanvas.cooldowns[19] != -1 && (GameCanvas.cooldowns[19] & 0x40) > 0)
                {
                    GameCanvas.cooldowns[19] &= 0x40;
                    if (squad[0] == null)
                    {
                        if (groupSize == 1)
                        {
                            GameCanvas.cooldowns[19] |= 2;
                            return;
                        }
                        GameCanvas.cooldowns[19] |= 1;
                        return;
                    }
                    GameCanvas.cooldowns[19] |= 2;
                    return;
                }
            }
            else if (cursor.mode == 15 && GameCanvas.cooldowns[19] != -1 && (GameCanvas.cooldowns[19] & 0x40) > 0 && GameCanvas.cooldowns[19] != 66)
            {
                GameCanvas.cooldowns[19] = 64;
            }
        }
    }

    /**
     * The leader's per-frame logic: attack-mode clicks, the leader's own attack, keyed throws, the
     * delay countdown, and the order in progress for its groupState; returns the step towards the
     * current goal or -1.
     */
    public final int handleTargets()
    {
        if (repeatInput)
        {
            processInput();
        }
        int stepDir = -1;
        if (GameCanvas.attackMode)
        {
            // A leader aimed at itself means an attack-mode click; a cursor over a type 64 actor
            // cancels it, and otherwise each actor of types 45, 46, 47 or 2 with flag 8 under the
            // cursor is attacked with aimState.
            if (attackTarget == leader && !GameCanvas.cursorMode)
            {
                Actor act = null;
                int maxActors = GameCanvas.sprites.length;
                boolean onResource = false;
                for (int i = 0; i < maxActors; ++i)
                {
                    if ((act = GameCanvas.sprites[i]).type == 64 && GameCanvas.containsPoint(act.getBounds(), cursor.posX, cursor.posY))
                    {
                        onResource = true;
                        break;
                    }
                }

                if (!onResource)
                {
                    int clickPick = 0;
                    for (int i = 0; i < maxActors; ++i)
                    {
                        if (((act = GameCanvas.sprites[i]).type == 46 || act.type == 47 || act.type == 45 || act.type == 2)
                                && (act.flags & 8) != 0 && act != leader)
                        {
                            short[] actBounds;
                            if (GameCanvas.containsPoint(actBounds = act.getBounds(), cursor.posX, cursor.posY))
                            {
                                if (act.type == 46 && act.state == 16 || act.type == 47 && act.state == 16)
                                {
                                    // Types 46 and 47 in state 16 have a small 5 by 6 box 45
                                    // units above them. A click in that box acts only on type 46,
                                    // and a click elsewhere on the shape acts on both types.
                                    short[] clickBox = new short[4];
                                    clickBox[0] = act.posX;
                                    clickBox[1] = (short) (act.posY - 45);
                                    clickBox[2] = (short) (act.posX + 5);
                                    clickBox[3] = (short) (act.posY - 39);
                                    if (GameCanvas.containsPoint(clickBox, cursor.posX, cursor.posY))
                                    {
                                        if (act.type == 46)
                                        {
                                            attack(act, aimState);
                                            GameCanvas.addEffect(0, cursor.posX, cursor.posY, 0);
                                        }
                                    }
                                    else
                                    {
                                        attack(act, aimState);
                                        GameCanvas.addEffect(0, cursor.posX, cursor.posY, 0);
                                    }
                                }
                                else
                                {
                                    if (act.type == 46)
                                    {
                                        if (act.type == 46 && GameCanvas.alertSprite == null)
                                        {
                                            GameCanvas.alertSprite = act.cloneAt(act.posX, act.posY, 0, 0);
                                            GameCanvas.alertSprite.sheetId = 27;
                                        }
                                        // The hover offset is relative to the actor, shifted by 8
                                        // and 43. Low clicks on state 24 are ignored.
                                        GameCanvas.hitOffsetX = (short) (cursor.posX - act.posX + 8);
                                        GameCanvas.hitOffsetY = (short) (cursor.posY - act.posY + 43);
                                        if (GameCanvas.hitOffsetY < 25 && act.state == 24)
                                        {
                                            continue;
                                        }
                                        clickPick++;
                                        GameCanvas.hitStreak++;
                                    }
                                    attack(act, aimState);
                                    if (act.type == 46 || act.type == 47)
                                    {
                                        GameCanvas.addEffect(0, cursor.posX, cursor.posY, 0);
                                    }
                                }
                            }
                            else if (act.type == 46 && cursor.posY >= actBounds[3] - 85 && cursor.posY <= actBounds[3])
                            {
                                if (act.mode == 2 || act.mode == 3 || act.mode == 1)
                                {
                                    act.prevState = act.state;
                                    act.prevMode = act.mode;
                                    act.mode = 7;
                                }
                                act.flags |= 0x4000000;
                            }
                        }
                    }
                    // Any type 46 hit records the count and shows the alert, and outside altMode
                    // the shot is rated.
                    if (clickPick > 0)
                    {
                        GameCanvas.lastShotHits = clickPick;
                        GameCanvas.showAlert(act, true);
                        if (!GameCanvas.altMode)
                        {
                            GameCanvas.rateHit();
                        }
                    }
                }
                lastTarget = leader;
            }
            // In attack mode the marker set by the click lasts one frame.
            attackTarget = null;
        }
        else if (cooldownWait > -1)
        {
            ++cooldownWait;
            if (cooldownWait > 7)
            {
                cooldownWait = -1;
            }
        }
        if (attackTarget != null)
        {
            // The leader's own attack: it clears the squad, fires, starts cooldownWait, settles
            // state 1 into 3, hides the marker, blocks moves for 5 frames, and drops the focus;
            // the engage bit keeps the order bits.
            if (cursor.mode != 1 && !GameCanvas.paused)
            {
                if (squadCount > 0)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        squad[i] = null;
                    }
                    squadCount = 0;
                }
                attack(attackTarget, aimState);
                GameCanvas.playSound(6);
                cooldownWait = 0;
                if (groupState == 1)
                {
                    groupState = 3;
                }
                if ((stateFlags & 0x200) != 0)
                {
                    marker.flags &= ~0x200;
                    pendingHold = 5;
                    focusTarget = null;
                }
                else
                {
                    if (groupState == 1)
                    {
                        setGroupState((byte) 3);
                    }
                    marker.flags &= ~0x200;
                    pendingHold = 5;
                    stateFlags = 0;
                    focusTarget = null;
                }
            }
            else
            {
                GameCanvas.queueMessage(41, (byte) 0, 0);
            }
        }
        else if (pendingHold > 0)
        {
            --pendingHold;
        }

        // Attack mode does no walking.
        if (GameCanvas.attackMode)
        {
            return -1;
        }
        // Mask 8192 throws from index 0 and mask 2048 from index 1, towards the cursor, each
        // ending the current order.
        if (GameCanvas.takeFlag(8192, true))
        {
            fireProjectile(this.direction, cursor.posX, cursor.posY, (byte) 0, true);
            stateFlags = 0;
            focusTarget = null;
        }
        else if (GameCanvas.takeFlag(2048, true))
        {
            fireProjectile(this.direction, cursor.posX, cursor.posY, (byte) 1, true);
            stateFlags = 0;
            focusTarget = null;
        }
        // delay falls by one every 15 frames, so a delay of 3 lasts about 45 frames.
        if (delay > 0 && GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0)
        {
            --delay;
            if (delay <= 0)
            {
                updateCursorState(false, 27);
                GameCanvas.deactivateSpecialEntities();
            }
        }
        switch (groupState)
        {
            case 1:
                // While paused the leader only keeps heading to a type 7 focus.
                if (GameCanvas.paused && (focusTarget == null || focusTarget.type != 7))
                {
                    break;
                }
                if ((stateFlags & 0x2000) != 0)
                {
                    dispatchFollowers(false);
                    stateFlags &= ~0x2000;
                    break;
                }
                // Dragging paths to the focus until within 16, then regroups and strikes it with
                // kind 5.
                if (dragging)
                {
                    if (focusTarget != null && !isWithin(focusTarget.posX, focusTarget.posY, 16))
                    {
                        stepDir = GameCanvas.findNextStep(this, focusTarget.posX, focusTarget.posY, new byte[] {focusTarget.firstRegion, focusTarget.secondRegion});
                        break;
                    }
                    stateFlags &= ~1;
                    regroup();
                    marker.flags &= ~0x200;
                    attack(focusTarget, 5);
                    dragging = false;
                    break;
                }
                // Arrival within 8: a line order lines the group up when the focus edge is long
                // enough and otherwise regroups; a plain move regroups and turns attachPending
                // into the engage bit.
                if (isWithin(targetPos[0], targetPos[1], 8))
                {
                    if ((stateFlags & 0x400) != 0)
                    {
                        if (fitsFormation(focusTarget, heading))
                        {
                            // line the group up along the target's edge
                            for (Follower follower = leader; follower != null; follower = follower.next)
                            {
                                // Each rank steps back along the line: start (100, 50) with step
                                // (20, 0) gives rank 0 at 100, rank 1 at 80 and rank 2 at 60.
                                follower.targetPos[0] = (short) (formationLine[0] - follower.rank * formationLine[2]);
                                follower.targetPos[1] = (short) (formationLine[1] - follower.rank * formationLine[3]);
                                byte[] finalTile = GameCanvas.findRegionsAt(follower.targetPos[0], follower.targetPos[1], new byte[] {leader.firstRegion, leader.secondRegion});
                                follower.targetTile[0] = finalTile[0];
                                follower.targetTile[1] = finalTile[1];
                            }
                            formationDir = heading;
                            stateFlags &= ~0x400;
                            setGroupState((byte) 4);
                            break;
                        }
                        stateFlags &= ~0x401;
                        regroup();
                        break;
                    }
                    stateFlags &= ~1;
                    regroup();
                    if (attachPending)
                    {
                        stateFlags |= 0x200;
                        attachPending = false;
                    }
                    break;
                }
                // A destination with no path ends the order and regroups.
                if ((stepDir = GameCanvas.findNextStep(this, targetPos[0], targetPos[1], targetTile)) < 0)
                {
                    stateFlags = 0;
                    regroup();
                }
                break;
            case 3:
                // controlTargetId -2 either re-arms the same target, setting the 0x40200 key bits
                // and -3, or forgets lastTarget and any non-type 7 focus.
                if (controlTargetId == -2)
                {
                    if (target != null && target == lastTarget)
                    {
                        GameCanvas.keyFlags |= 0x40200;
                        controlTargetId = -3;
                    }
                    else
                    {
                        lastTarget = null;
                        if (focusTarget != null && focusTarget.type != 7)
                        {
                            focusTarget = null;
                        }
                        controlTargetId = -1;
                    }
                }
                if (stateFlags != 0)
                {
                    // Swing start: type 5 takes 50 frames and flags the sprite in params[12] with
                    // 0x10; otherwise only at timer 0, types 7 and 58 take 20, type 2 takes 40,
                    // and others 10. Types 19 and 20 never start one.
                    if ((stateFlags & 0x40) != 0)
                    {
                        if (swingTimer < 0 && focusTarget.type != 20 && focusTarget.type != 19)
                        {
                            if (focusTarget.type == 5)
                            {
                                swingMax = 50;
                                swingTimer = 50;
                                if (focusTarget.params[12] >= 0)
                                {
                                    GameCanvas.sprites[focusTarget.params[12]].flags |= 0x10;
                                }
                            }
                            else if (focusTarget.timer == 0)
                            {
                                if (focusTarget.type != 7 && focusTarget.type != 58)
                                {
                                    if (focusTarget.type == 2)
                                    {
                                        swingMax = 40;
                                        swingTimer = 40;
                                    }
                                    else
                                    {
                                        swingMax = 10;
                                        swingTimer = 10;
                                    }
                                }
                                else
                                {
                                    swingMax = 20;
                                    swingTimer = 20;
                                }
                            }
                            if (focusTarget.type != 7 && focusTarget.type != 60)
                            {
                                Actor.waitingList.addElement(focusTarget);
                            }
                            break;
                        }
                        // When the swing ends, the focus's onFinished runs and the focus is dropped.
                        // The HUD progress is reset to 0.
                        if (--swingTimer < 0)
                        {
                            stateFlags &= ~0x40;
                            focusTarget.onFinished(true);
                            boolean squadEmpty = true;
                            // A type 7 interaction with an empty squad also ends the dispatch
                            // order and deactivates special entities.
                            for (int i = 0; i < 3; i++)
                            {
                                if (squad[i] != null)
                                {
                                    squadEmpty = false;
                                }
                            }
                            if (focusTarget.type == 7 && squadEmpty)
                            {
                                stateFlags &= ~0x2000;
                                GameCanvas.deactivateSpecialEntities();
                            }
                            focusTarget = null;
                            GameCanvas.cooldowns[10] = 0;
                            break;
                        }
                        // A 10-frame swing shows 9 down to 0 in cooldowns[10] and ends on the next
                        // frame.
                        GameCanvas.cooldowns[10] = swingTimer;
                        break;
                    }
                    // Throw order: aims 80 units ahead of heading from targetPos, raised by 18 for
                    // direction 0, and shortened to the first hit that traceLine reports in
                    // scratch; bit 0x4 alone selects index 0, and 0x8 or 0xc selects index 1.
                    if ((stateFlags & 0xc) != 0)
                    {
                        short aimX = (short) (targetPos[0] + Actor.dirX[heading] * 80);
                        short aimY = (short) (targetPos[1] + Actor.dirY[heading] * 80);
                        byte aimDir;
                        if ((aimDir = GameCanvas.computeDirection(8, aimX - posX, aimY - posY)) == 0)
                        {
                            aimY -= 18;
                        }
                        if (GameCanvas.traceLine(targetPos[0], targetPos[1], aimX, aimY, 6, 255, Actor.scratch))
                        {
                            aimX = (short) Actor.scratch[0];
                            aimY = (short) Actor.scratch[1];
                        }
                        GameCanvas.cameraTarget = fireProjectile(aimDir, aimX, aimY, (byte) ((stateFlags & 0xc) >> 3), false);
                        if (GameCanvas.cameraTarget != null)
                        {
                            // A launched child becomes the camera target, and the group holds
                            // still for it.
                            holdForBlast();
                        }
                        stateFlags &= ~0xc;
                        setGroupState((byte) 3);
                        // A throw that came with a move retries the move after 15 frames.
                        if ((stateFlags & 1) != 0)
                        {
                            swingTimer = 15;
                        }
                        cursor.posX = aimX;
                        cursor.posY = aimY;
                        break;
                    }
                    // Regroup request: only the leader is reset while a regroup runs.
                    if ((stateFlags & 0x100) != 0)
                    {
                        stateFlags &= ~0x100;
                        if (regrouping)
                        {
                            leader.groupState = 3;
                            break;
                        }
                        regroup();
                        break;
                    }
                    if ((stateFlags & 0x2000) != 0)
                    {
                        dispatchFollowers(false);
                        stateFlags &= ~0x2000;
                        break;
                    }
                    // Delayed move retry: when the wait runs out the leader tries the cursor spot
                    // again and engages on arrival.
                    if ((stateFlags & 1) != 0 && --swingTimer < 0)
                    {
                        if (tryMoveTo(cursor.posX, cursor.posY))
                        {
                            stateFlags = 1;
                            attachPending = true;
                        }
                        break;
                    }
                }
                break;
            // A leader put into follow state simply counts as in place.
            case 6:
                groupState = 3;
                break;
            default:
                break;
        }
        return stepDir;
    }

    /**
     * Per-frame logic for members other than the leader: shooting at their target or squad,
     * re-picking targets, and the walking goal for their groupState; returns the step or -1.
     */
    public final int updateMovement()
    {
        int stepDir = -1;
        // In hold mode followers sit in groupState 9. Animation state 3 releases the follower,
        // and health 1 or less starts that release.
        if (GameCanvas.attackMode)
        {
            GameCanvas.attackMode = true;
            setGroupState((byte) 9);
            if (state == 3)
            {
                // Animation state 3 ends the mission for this member, sets health 0 and switches
                // to cursor mode.
                GameCanvas.endMission(this, -1);
                GameCanvas.setState((byte) 5, 0);
                health = 0;
                GameCanvas.setCursorMode(true, posX, posY);
            }
            if (health <= 1 && state != 3)
            {
                setState(3);
                // The trigger in params[5] fires once, after which the link is cleared.
                if (params[5] > -1)
                {
                    GameCanvas.sprites[params[5]].onTriggered(1, id, id);
                    params[5] = -1;
                }
            }
            return -1;
        }
        // Not following: squad targets with a clear line are shot every 5 frames, an engaged
        // member in state 3 fires every 20 frames at a visible target, and otherwise one shot with
        // a clear line is fired and the target dropped.
        if (attackTarget != null && !isFollowing && !GameCanvas.paused)
        {
            if (squadCount > 0)
            {
                if (0 == GameCanvas.frameCounter % 5)
                {
                    for (int i = 0; i < 3; ++i)
                    {
                        if (squad[i] != null && squad[i].health > 0
                                && !GameCanvas.traceLine(posX, posY, squad[i].posX, squad[i].posY, 6, 55, Actor.scratch))
                        {
                            attack(squad[i], 2);
                            pendingHold = 0;
                        }
                    }
                }
                else if (!inCover)
                {
                    prevMode = 0;
                }
            }
            else if (groupState == 3 && (stateFlags & 0x200) != 0)
            {
                if (0 == GameCanvas.frameCounter % 20)
                {
                    if (GameCanvas.isEntityVisible(attackTarget))
                    {
                        attack(attackTarget, 2);
                    }
                    pendingHold = 0;
                }
                else if (!inCover)
                {
                    prevMode = 0;
                }
            }
            else
            {
                if (!GameCanvas.traceLine(posX, posY, attackTarget.posX, attackTarget.posY, 6, 55, Actor.scratch))
                {
                    attack(attackTarget, 2);
                }
                pendingHold = 5;
                hasOwnOrder = false;
                attackTarget = null;
            }
            if (attackTarget != null && attackTarget.health <= 0)
            {
                hasOwnOrder = false;
                attackTarget = null;
            }
        }

        // findNearestUnit returns null when the game is not paused, so this clears following
        // members' targets then.
        if (isFollowing && globalTick > 5)
        {
            attackTarget = findNearestUnit(attackTarget);
        }

        switch (groupState)
        {
            case 1:
                // Follow the member ahead until within 16; every 51 frames a following member
                // turns to its formation offset from the leader's facing.
                if (GameCanvas.paused && (focusTarget == null || focusTarget.type != 7) || isWithin(prev.posX, prev.posY, 16))
                {
                    break;
                }
                stepDir = GameCanvas.findNextStep(this, prev.posX, prev.posY, new byte[] {prev.firstRegion, prev.secondRegion});
                if (isFollowing && ++animTimer > 50)
                {
                    animTimer = 0;
                    direction = Actor.rotateDirection(leader.direction, FOLLOWER_FORMATIONS[groupSize][rank]);
                }
                break;
            case 2:
                // A member within 17 of its spot or with no path is in place.
                if (!isWithin(targetPos[0], targetPos[1], 17) && (stepDir = GameCanvas.findNextStep(this, targetPos[0], targetPos[1], targetTile)) >= 0)
                {
                    break;
                }
                groupState = 3;
                hasOwnOrder = false;
                // stateFlags is static, so the first member to arrive applies the queued actions
                // for the whole group: queuedAction 3 adds 0x4 and the engage bit 0x200.
                if (pathQueued)
                {
                    // run the follow-up actions queued with the last dispatch
                    if (queuedAction > 0)
                    {
                        if ((queuedAction & 4) != 0)
                        {
                            stateFlags |= 0xc;
                        }
                        if ((queuedAction & 2) != 0)
                        {
                            stateFlags |= 4;
                        }
                        if ((queuedAction & 1) != 0)
                        {
                            stateFlags |= 0x200;
                            recruitNearby();
                        }
                    }
                    pathQueued = false;
                }
                break;
            case 3:
                if (isFollowing)
                {
                    groupState = 6;
                }
                // Engaging: when assignFollowers finds no targets the engage bit ends, and message
                // 42 shows unless an alerted enemy remains in a holding position.
                if ((stateFlags & 0x200) != 0)
                {
                    if (holdingPosition)
                    {
                        if (!assignFollowers(false))
                        {
                            stateFlags &= ~0x200;
                            holdingPosition = false;
                            boolean alerted = false;
                            for (int i = 0; i < GameCanvas.activeEntities.size(); ++i)
                            {
                                Actor enemy;
                                if ((enemy = (Actor) GameCanvas.activeEntities.elementAt(i)) != null && enemy.type == 0
                                        && (((Enemy) enemy).aiState == 1 || ((Enemy) enemy).aiState == 2))
                                {
                                    alerted = true;
                                    break;
                                }
                            }
                            if (!alerted)
                            {
                                GameCanvas.queueMessage(42, (byte) 0, 0);
                            }
                        }
                    }
                    else if (!assignFollowers(false))
                    {
                        stateFlags &= ~0x200;
                        GameCanvas.queueMessage(42, (byte) 0, 0);
                    }
                }
                // During a regroup, a member more than 150 units away walks back to its formation
                // spot.
                if (regrouping && GameCanvas.approxDistance(posX - leader.posX, posY - leader.posY) > 150)
                {
                    groupState = 2;
                    moveInDirection((short) (leader.posX - Actor.dirX[leader.direction] * 17), (short) (leader.posY - Actor.dirY[leader.direction] * 17),
                            Actor.rotateDirection(heading, FOLLOWER_FORMATIONS[groupSize][rank]));
                }
                break;
            case 6:
                if (attackTarget != null && !dragging)
                {
                    // Within 135 with a clear line the member faces the target and fires every
                    // second such frame with kind 1 + nextInt() % 4, which ranges from -2 to 4.
                    if (GameCanvas.approxDistance(attackTarget.posX - posX, attackTarget.posY - posY) < 135
                            && !GameCanvas.traceLine(posX, posY, attackTarget.posX, attackTarget.posY, 6, 55, Actor.scratch))
                    {
                        if (++retargetCount >= 2)
                        {
                            retargetCount = 0;
                            attack(attackTarget, 1 + GameCanvas.random.nextInt() % 4);
                        }
                        direction = GameCanvas.computeDirection(8, attackTarget.posX - posX, attackTarget.posY - posY);
                    }
                    else
                    {
                        stepDir = GameCanvas.findNextStep(this, attackTarget.posX, attackTarget.posY, new byte[] {attackTarget.firstRegion, attackTarget.secondRegion});
                    }
                    // In range stepDir stays -1, so the target is dropped after the shot and must
                    // be chosen again.
                    if (attackTarget.timer != 1 && stepDir >= 0)
                    {
                        break;
                    }
                    attackTarget = null;
                    break;
                }
                // no target: keep a wandering spot around the leader
                if (++animTimer > 50)
                {
                    animTimer = 0;
                    wanderOffset += wanderStep;
                    if (wanderOffset > 1 || wanderOffset < -1)
                    {
                        wanderOffset = 0;
                        wanderStep = -wanderStep;
                    }
                }
                // The follow spot is rotated from the leader sprite's facing and recomputed every
                // 21 frames; without a path to it the member walks towards the one ahead.
                byte slotDir = Actor.rotateDirection(leader.sprite.direction, FOLLOWER_FORMATIONS[groupSize][rank]);
                if (++repathTimer > 20)
                {
                    repathTimer = 0;
                    moveInDirection(leader.posX - Actor.dirX[leader.direction] * 17, leader.posY - Actor.dirY[leader.direction] * 17, slotDir);
                }
                if (!isWithin(targetPos[0], targetPos[1], 8) && (stepDir = GameCanvas.findNextStep(this, targetPos[0], targetPos[1], targetTile)) < 0
                        && !isWithin(prev.posX, prev.posY, 16))
                {
                    stepDir = GameCanvas.findNextStep(this, prev.posX, prev.posY, new byte[] {prev.firstRegion, prev.secondRegion});
                }
                byte wanted;
                // Turns one step a frame the short way round: direction 7 with wanted 1 gives a
                // delta of -6, so the turn is +1.
                if ((wanted = Actor.rotateDirection(slotDir, wanderOffset)) != direction)
                {
                    int dirDelta, turn;
                    if ((dirDelta = wanted - direction) <= 4 && dirDelta >= -4)
                    {
                        turn = dirDelta > 0 ? 1 : -1;
                    }
                    else
                    {
                        turn = dirDelta > 0 ? -1 : 1;
                    }
                    direction = Actor.rotateDirection(direction, turn);
                }
                break;
            default:
                break;
        }
        return stepDir;
    }

    /**
     * Pairs members after the leader with targets from findTargetEntities, preferring squad
     * entries; returns true if any member was given one or a drag attack fired.
     */
    public final boolean assignFollowers(boolean isDrag)
    {
        Actor[] targets = GameCanvas.findTargetEntities();
        boolean valid = false;
        int followIndex = 0;
        if (isDrag && targets[0] != null && leader != null)
        {
            attack(targets[0], 2);
            valid = true;
        }
        Follower follower = leader.next;
        // A member takes the next target when one follows, otherwise the current one: with targets
        // A, B and then null, the first member without a target gets B, and so does the next.
        while (follower != null && targets[followIndex] != null)
        {
            if (follower.attackTarget == null)
            {
                if (squad[followIndex] != null)
                {
                    follower.attackTarget = squad[followIndex];
                }
                else if (targets[followIndex + 1] == null)
                {
                    follower.attackTarget = targets[followIndex];
                }
                else
                {
                    follower.attackTarget = targets[++followIndex];
                }
            }
            follower.direction = GameCanvas.computeDirection(8, targets[followIndex].posX - follower.posX, targets[followIndex].posY - follower.posY);
            // A member still walking to its spot keeps walking and loses the target.
            if (follower.groupState == 2)
            {
                follower.attackTarget = null;
            }
            else
            {
                follower.groupState = 3;
            }
            follower.hasOwnOrder = true;
            follower = follower.next;
            valid = true;
            regrouping = true;
        }
        return valid;
    }

    /**
     * Collects up to four live, visible type 0 enemies with flag 8 that can collide with the
     * anchor (the second member, or the leader when alone) and have a clear line from it, then
     * pairs members with them as assignFollowers does.
     */
    public final void recruitNearby()
    {
        Actor[] targets = new Actor[4];
        int index = 0;
        Follower anchor;
        short anchorX, anchorY;
        if ((anchor = leader.next) != null)
        {
            anchorX = leader.next.posX;
            anchorY = leader.next.posY;
        }
        else
        {
            anchor = leader;
            anchorX = leader.posX;
            anchorY = leader.posY;
        }

        for (int i = 0; i < GameCanvas.sprites.length; ++i)
        {
            if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].type == 0 && GameCanvas.sprites[i].health > 0
                    && (GameCanvas.sprites[i].flags & 8) != 0 && GameCanvas.isEntityVisible(GameCanvas.sprites[i])
                    && index < 4 && GameCanvas.sprites[i].canCollideWith(anchor)
                    && !GameCanvas.traceLine(anchorX, anchorY, GameCanvas.sprites[i].posX, GameCanvas.sprites[i].posY, 6, 55, Actor.scratch))
            {
                targets[index++] = GameCanvas.sprites[i];
            }
        }
        int followIndex = 0;
        Follower follower = leader.next;
        while (follower != null && targets[followIndex] != null)
        {
            if (follower.attackTarget == null)
            {
                if (squad[followIndex] != null)
                {
                    follower.attackTarget = squad[followIndex];
                }
                else if (targets[followIndex + 1] == null)
                {
                    follower.attackTarget = targets[followIndex];
                }
                else
                {
                    follower.attackTarget = targets[++followIndex];
                }
            }
            follower.direction = GameCanvas.computeDirection(8, targets[followIndex].posX - follower.posX, targets[followIndex].posY - follower.posY);
            follower.groupState = 3;
            follower.hasOwnOrder = true;
            follower = follower.next;
            regrouping = true;
        }
    }

    /**
     * Sends one member to each entry of collectSpecialEntities, in order until either runs out,
     * queuing the entry's actions and pan; the leader goes first when includeLeader is true.
     */
    public final void dispatchFollowers(boolean includeLeader)
    {
        Actor[] selectList = GameCanvas.collectSpecialEntities();
        int index = 0;
        pathQueued = false;
        Follower follower = leader.next;
        if (includeLeader)
        {
            follower = leader;
        }
        while (follower != null && selectList[index] != null)
        {
            short anchorX = selectList[index].posX, anchorY = selectList[index].posY;
            // An entry with no path from this member uses the leader's position as anchor.
            if (GameCanvas.findNextStep(this, anchorX, anchorY, targetTile) < 0)
            {
                anchorX = leader.posX;
                anchorY = leader.posY;
            }
            queuedHeading = selectList[index].params[3];
            byte directionIndex = Actor.rotateDirection(queuedHeading, FOLLOWER_FORMATIONS[groupSize][follower.rank]);
            // The spot is one dirX or dirY unit from the anchor in the rotated direction, and this
            // member's position when unreachable.
            int destX = anchorX + Actor.dirX[directionIndex];
            int destY = anchorY + Actor.dirY[directionIndex];
            if (GameCanvas.findNextStep(this, destX, destY, targetTile) < 0)
            {
                destX = posX;
                destY = posY;
            }
            follower.targetPos[0] = (short) destX;
            follower.targetPos[1] = (short) destY;
            byte[] finalTile = GameCanvas.findRegionsAt(destX, destY, null);
            follower.targetTile[0] = finalTile[0];
            follower.targetTile[1] = finalTile[1];
            if (follower == leader)
            {
                leader.groupState = 1;
            }
            else
            {
                follower.groupState = 2;
            }
            pathQueued = true;
            follower.hasOwnOrder = true;
            follower = follower.next;
            queuedAction = selectList[index].params[4];
            moveDirection = selectList[index].params[5];
            moveCountdown = 0;
            moveX = cursor.posX;
            moveY = cursor.posY;
            // An entry with positive params[6] also sends the leader to its own formation spot
            // beside the entry.
            if (selectList[index].params[6] > 0)
            {
                leader.moveInDirection(selectList[index].posX, selectList[index].posY, Actor.rotateDirection(queuedHeading, FOLLOWER_FORMATIONS[groupSize][leader.rank]));
                leader.groupState = 1;
            }
            index++;
            GameCanvas.queueMessage(91, (byte) 0, 0);
        }

        marker.flags &= ~0x200;
        GameCanvas.deactivateSpecialEntities();
    }

    /**
     * Draws a two-pixel black line from a fixed point at the top of the view (x 114 for the
     * leader, 126 for others) to this actor's draw position, clipped to the view; in attack mode
     * only within 48 units of the leader, with 60 extra below.
     */
    public final void paintTether(Graphics graphics)
    {
        if (!GameCanvas.attackMode || GameCanvas.cursorMode
                || posX >= leader.posX - 48 && posY >= leader.posY - 48 && posX <= leader.posX + 48 && posY - 60 <= leader.posY + 48)
        {
            int startX;
            if (this == leader)
            {
                startX = 114;
            }
            else
            {
                startX = 126;
            }
            int endX = Actor.drawX + 5;
            int endY = Actor.drawY;
            graphics.setColor(0);
            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            graphics.drawLine(startX, 0, endX, endY);
            graphics.drawLine(startX + 1, 0, endX + 1, endY);
        }
    }

    /**
     * Plays one chain step: at actionTimer 1 the members start state 1, and when an animation ends
     * they return to state 0 and move 36 units down while the cursor moves 18 up.
     */
    public static final void moveChain()
    {
        if (actionTimer == 1)
        {
            leader.setState(1);
        }
        Follower follower = leader.next;
        if (follower == null)
        {
            if (leader.state == 1 && leader.animDone)
            {
                actionTimer = -1;
                if (!GameCanvas.attackMode)
                {
                    leader.setState(0);
                    leader.posY += 36;
                    leader.updateGridCell();
                    leader.sprite.posX = leader.posX;
                    leader.sprite.posY = leader.posY;
                    cursor.posY -= 18;
                }
            }
        }
        else
        {
            while (follower != null)
            {
                if (actionTimer == 1)
                {
                    follower.setState(1);
                }
                if (follower.animDone)
                {
                    actionTimer = -1;
                    if (!GameCanvas.attackMode)
                    {
                        leader.setState(0);
                        leader.posY += 36;
                        leader.updateGridCell();
                        cursor.posY -= 18;
                    }
                    follower.setState(0);
                    follower.posY += 36;
                    follower.updateGridCell();
                }
                if (!GameCanvas.attackMode)
                {
                    leader.sprite.posX = leader.posX;
                    leader.sprite.posY = leader.posY;
                }
                follower.sprite.posX = follower.posX;
                follower.sprite.posY = follower.posY;

                follower = follower.next;
            }
        }
        // Values 3 to 8 move the cursor down 9 each, 54 in all; with the 18 taken back at the end,
        // a lone leader's cursor moves a net 36, the same as the leader.
        if (!GameCanvas.attackMode && actionTimer > 2 && actionTimer < 9)
        {
            cursor.posY += 9;
        }
    }

    /**
     * Draws this member unless it is the attack-mode leader, is in state 11, waits at a control
     * target whose state is positive, or stands on a tile with bit 0x20 outside preview mode; then
     * the shadow, health bar, companion sprite and tether are drawn as needed.
     */
    public final void paint(Graphics graphics)
    {
        byte tile;
        if ((!GameCanvas.attackMode || this != leader) && groupState != 11
                && (groupState == 11 || controlTargetId <= -1 || !waitingForTarget || GameCanvas.sprites[controlTargetId].state <= 0)
                && (((tile = GameCanvas.getTileFlags(posX, posY, true, 63)) & 0x20) == 0 || GameCanvas.previewMode))
        {
            boolean showSprite = true;
            // The companion sprite is hidden during most of the drag and throw poses and in attack
            // mode.
            if (mode == 40 && frameTick > 0 || mode == 35 && frameTick > 1 || GameCanvas.attackMode)
            {
                showSprite = false;
            }
            // standing in water
            if (tile == 4)
            {
                showSprite = false;
                // On tile value 4 the companion sprite gives way to the indicator, created once
                // from the template.
                if (indicatorSprite == null && indicatorTemplate != null)
                {
                    indicatorSprite = indicatorTemplate.cloneAt(posX, posY, 0, 6);
                }
                if (indicatorSprite != null)
                {
                    indicatorSprite.posX = posX;
                    indicatorSprite.posY = posY;
                    if (GameCanvas.gameState == 4 && 45 < state && state < 19)
                    {
                        indicatorSprite.switchAnimation(state + 1 - 45, true);
                    }
                    indicatorSprite.advanceFrame();
                    indicatorSprite.drawSprite(graphics, false);
                }
            }
            if (showShadow && leader != null && leader.groupState != 9)
            {
                shadow.posX = leader.posX;
                shadow.posY = leader.posY;
                if (tile == 4 && mode != 15)
                {
                    shadow.posY -= 8;
                }
                shadow.advanceFrame();
                shadow.drawSprite(graphics, false);
                showShadow = false;
            }
            // health bar while the hit cooldown runs
            if (cooldown > -1 && --cooldown > 0 && GameCanvas.gameState == 0)
            {
                int fillColor;
                if (health > 132)
                {
                    fillColor = -16711936;
                }
                else if (health > 66)
                {
                    fillColor = 14013549;
                }
                else
                {
                    fillColor = 16711680;
                }
                GameCanvas.drawHorizontalBars(graphics, posX - 10 - GameCanvas.cameraX + Viewport.viewLeft, posY - 40 - GameCanvas.cameraY + Viewport.viewTop,
                        20, 20 * health / params[6], fillColor, -7829368);
            }
            // The companion sprite is drawn first so the body appears over it.
            if (health > 0 && showSprite)
            {
                sprite.drawSprite(graphics, false);
            }

            drawSprite(graphics, false);
            if (9 == groupState)
            {
                paintTether(graphics);
            }
        }
    }

    /**
     * Walks the chain from the leader, writing newState and the matching cover flag.
     */
    public static final void setGroupState(byte newState)
    {
        Follower follower = leader;
        while (follower != null)
        {
            // The leader is always set. Other members keep their state while they carry their own
            // order or a regroup is running.
            if (follower != leader && (follower.hasOwnOrder || regrouping))
            {
                follower = follower.next;
                continue;
            }
            follower.groupState = newState;
            // Set for states 4 and 5, cleared for the others.
            follower.inCover = newState == 4 || newState == 5;
            follower = follower.next;
        }
    }

    /**
     * stateFlags encodes the order for the target type: 81 for type 5, 67 for 7, 65 for 19 and 20,
     * and 97 for 2 and 58 in state 10 or 11.
     */
    private static void selectTargetAction()
    {
        // The default order is a plain move; 81, 67, 65 and 97 all contain 0x40 (interaction) and
        // 0x1 (move).
        stateFlags = 1;
        pendingAttack = false;
        if (target != null)
        {
            switch (target.type)
            {
                case 2:
                    break;
                case 5:
                    stateFlags = 81;
                    return;
                case 7:
                    stateFlags = 67;
                    return;
                case 19:
                case 20:
                    stateFlags = 65;
                    return;
                case 58:
                    if (target.state != 10 && target.state != 11)
                    {
                        return;
                    }
                    break;
                case 60:
                    // The first click on an idle type 60 target records it as the control target
                    // and arms pendingAttack.
                    if (target.state == 0 && controlTargetId < 0)
                    {
                        stateFlags = 1;
                        pendingAttack = true;
                        controlTargetId = target.id;
                        return;
                    }
                    // A second click while waiting, before the target reaches state 3, stops the
                    // group in state 11.
                    if (waitingForTarget && target.state != 3)
                    {
                        stateFlags = 0;
                        setGroupState((byte) 11);
                        return;
                    }
                    return;
                default:
                    return;
            }
            stateFlags = 97;
            return;
        }
        // A paused click on empty ground cancels the order and settles the group.
        if (GameCanvas.paused)
        {
            stateFlags = 0;
            setGroupState((byte) 3);
        }
    }

    /**
     * Sets the leader's destination for the click and, if a path exists, makes target the focus
     * and moves the group to state 1; returns false with no change of state while a hold, cooldown
     * or blocked cursor applies.
     */
    public static final boolean tryMoveTo(short atX, short atY)
    {
        if (pendingHold > 0)
        {
            return false;
        }
        if (cursor.mode == 1 && GameCanvas.gameState == 0)
        {
            GameCanvas.queueMessage(41, (byte) 0, 0);
            return false;
        }
        byte[] tilePosition;
        if (target == null)
        {
            // Empty ground: an unreachable spot shows message 41, and an unreached control target
            // is released.
            tilePosition = GameCanvas.findRegionsAt(atX, atY, null);
            if (GameCanvas.findNextStep(leader, atX, atY, tilePosition) == -1)
            {
                GameCanvas.queueMessage(41, (byte) 0, 0);
                return false;
            }
            pendingAttack = false;
            if (controlTargetId > -1 && !waitingForTarget)
            {
                GameCanvas.sprites[controlTargetId].setState(0);
                controlTargetId = -1;
            }
            else if (controlTargetId > -1 && waitingForTarget && GameCanvas.sprites[controlTargetId].state == 0)
            {
                return false;
            }
            leader.targetPos[0] = atX;
            leader.targetPos[1] = atY;
            heading = (byte) leader.direction;
        }
        else
        {
            switch (target.type)
            {
                // Cases fall through: type 7 and type 60 each refuse a repeat click on the current
                // focus, then share the placement for types 5 and 58.
                case 7:
                    if (target == focusTarget && sideCounts[0] == 0 && sideCounts[1] == 0)
                    {
                        return false;
                    }
                case 60:
                    if (target == focusTarget)
                    {
                        return false;
                    }
                case 5:
                case 58:
                    // The leader stands off the target along its params[7] direction, 32 units for
                    // type 7 at headings 0 and 4 and 16 otherwise, and heading is then reversed to
                    // face it.
                    heading = (byte) target.params[7];
                    if (target.type == 7)
                    {
                        int dist = heading % 4 == 0 ? 32 : 16;
                        leader.targetPos[0] = (short) (target.posX + Actor.dirX[heading] * dist);
                        leader.targetPos[1] = (short) (target.posY + Actor.dirY[heading] * dist);
                    }
                    else
                    {
                        leader.targetPos[0] = (short) (target.posX + Actor.dirX[heading] * 16);
                        leader.targetPos[1] = (short) (target.posY + Actor.dirY[heading] * 16);
                    }
                    heading = Actor.rotateDirection(heading, 4);
                    break;
                case 19:
                case 20:
                    leader.targetPos[0] = target.posX;
                    leader.targetPos[1] = target.posY;
                    break;
                default:
                    leader.targetPos[0] = atX;
                    leader.targetPos[1] = atY;
                    break;
            }
            tilePosition = GameCanvas.findRegionsAt(leader.targetPos[0], leader.targetPos[1], null);
            if (GameCanvas.findNextStep(leader, leader.targetPos[0], leader.targetPos[1], tilePosition) == -1)
            {
                // The region pair is stored even when the spot is unreachable.
                leader.targetTile[0] = tilePosition[0];
                leader.targetTile[1] = tilePosition[1];
                GameCanvas.queueMessage(41, (byte) 0, 0);
                return false;
            }
        }
        // The cooldown is checked after leader.targetPos has been written.
        if (cooldownWait > -1)
        {
            return false;
        }
        updateCursorState(true, cursor.mode);
        // A running swing stops waiting on its focus before the focus changes.
        if (swingTimer > 0)
        {
            Actor.waitingList.removeElement(focusTarget);
        }
        focusTarget = target;
        GameCanvas.cooldowns[10] = 0;
        swingTimer = -1;
        updatePending = false;
        setGroupState((byte) 1);
        leader.targetTile[0] = tilePosition[0];
        leader.targetTile[1] = tilePosition[1];
        return true;
    }

    // lays out a line of slots along one edge of src; false if the edge is too short for the group
    public static final boolean fitsFormation(Actor src, byte direction)
    {
        // Odd directions bit 2 clear (0, 1, 4, 5) lay the line along x, others along y; spacing is
        // the edge length over groupSize. With x from 100 to 180, groupSize 4 and alignDir 1:
        // spacing 20, start 180 - 10 = 170, then 150, 130, 110; 80 is at least 64, so it fits.
        formationLine[0] = formationLine[1] = -1;
        short[] bounds = src.getBounds();
        short alignDir = src.params[4];
        int breadth;
        if ((direction & 2) == 0)
        {
            breadth = bounds[2] - bounds[0];
            formationLine[0] = (short) ((alignDir > 0 ? bounds[2] : bounds[0]) - alignDir * ((bounds[2] - bounds[0]) / groupSize >> 1));
            formationLine[1] = leader.targetPos[1];
            formationLine[2] = (short) (alignDir * (bounds[2] - bounds[0]) / groupSize);
            formationLine[3] = 0;
        }
        else
        {
            breadth = bounds[3] - bounds[1];
            formationLine[0] = leader.targetPos[0];
            formationLine[1] = (short) ((alignDir > 0 ? bounds[3] : bounds[1]) - alignDir * ((bounds[3] - bounds[1]) / groupSize >> 1));
            formationLine[2] = 0;
            formationLine[3] = (short) (alignDir * (bounds[3] - bounds[1]) / groupSize);
        }
        return breadth >= groupSize * 16;
    }

    /**
     * True when this member is in cover and the attacker's direction is within one step of
     * formationDir; for formationDir 0 directions 7, 0 and 1 match.
     */
    public final boolean isNearFormation(int attackerDir)
    {
        int adjusted = formationDir == 0 && attackerDir == 7 ? -1 : attackerDir;
        if (inCover && adjusted <= formationDir + 1 && adjusted >= formationDir - 1)
        {
            return true;
        }
        return false;
    }

    /**
     * While paused, returns the closest live type 0 or 1 enemy within 135 that distanceIfVisible
     * accepts and whose params[14] is at least that of the current pick; returns the given actor
     * when none is closer, and null when not paused.
     */
    public final Actor findNearestUnit(Actor nearest)
    {
        if (!GameCanvas.paused)
        {
            return null;
        }
        int lowDist = 10000;
        for (int i = 0; i < GameCanvas.activeEntities.size(); i++)
        {
            Actor enemy;
            int distance;
            if (((enemy = (Actor) GameCanvas.activeEntities.elementAt(i)).type == 0 || enemy.type == 1) && enemy.health > 0
                    && (nearest == null || nearest.params[14] <= enemy.params[14])
                    && (distance = distanceIfVisible(enemy, lowDist, 1, 135)) >= 0 && distance < lowDist)
            {
                lowDist = distance;
                nearest = enemy;
            }
        }
        return nearest;
    }

    /**
     * Applies the base animation and then unpacks mode and direction from the new state to match
     * the companion sprite.
     */
    public final void setAnimationAt(int anim, int seed, int x, int y)
    {
        super.setAnimationAt(anim, seed, x, y);
        // Same unpacking as in reset: state 7 gives mode 5, direction 2, and flag bit 1 mirrors
        // direction to 8 - direction.
        mode = state / 5 * 5;
        direction = state - mode;
        if ((flags & 1) != 0)
        {
            direction = 8 - direction;
        }
        // The sprite walks (66) in mode 5 and idles (61) otherwise, then copies the seed and
        // position.
        sprite.setAnimationForDirection(mode == 5 ? 66 : 61, direction);
        sprite.setAnimationAt(sprite.state, seed, x, y);
    }

    // ---- grenade hold, escort advance, restart flags ----

    /** Set while a grenade the squad threw is in flight; Actor type 14 clears it when it goes off. */
    public static boolean frozen;
    /** This member holds still until that grenade has gone off (cleared with frozen). */
    public boolean waiting;

    /**
     * 1 while the escort started by a type 49 actor advances: the members behind the leader, in
     * groupState 9, take a chain step every 30 frames (update). 0 otherwise.
     */
    public static int escortPhase;

    // Reset on restart (GameCanvas.restartLevel); nothing else in the sources uses them.
    public static boolean flagO;
    public static short engagedIndex = -1;
    public static short regroupTarget = -1;

    /**
     * Makes every member hold still until the grenade just thrown goes off; Actor type 14 clears
     * frozen and waiting again.
     */
    public static final void holdForBlast()
    {
        // Every member from the leader on is marked waiting, and update stops their steps while
        // frozen is set.
        frozen = true;
        for (Follower follower = leader; follower != null; follower = follower.next)
        {
            follower.waiting = true;
        }
    }

    /**
     * Starts the escort's advance: the chain takes its first step on the next update instead of
     * on the next 30-frame beat (moveChain runs while actionTimer is not negative).
     */
    public static final void beginAdvance()
    {
        // A timer of 0 runs moveChain on the next update; its first increment brings it to 1, when
        // the members start their pose.
        actionCount = 0;
        actionTimer = 0;
    }
}
