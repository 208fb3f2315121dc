/*
 * Runs every map object of the game. Each actor's numeric type picks its behaviour in reset,
 * onHit, onFinished, onTriggered and update, and shared static tables drive its animation and
 * drawing. Actors sit in an update list chosen by register and in a per-cell doubly linked list of
 * GameCanvas.actorGrid, which updateGridCell keeps current as they move. Params slots name other
 * actors by index into GameCanvas.sprites, so triggerLink and onTriggered pass events along chains
 * of actors. saveState and restoreState write and read one shared buffer in the same field order,
 * and several methods overwrite the static scratch fields on every call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A game entity with its own position, animation, linked triggers and
 * type-specific behaviour.
 */
public class Actor {
    /** Input masks selected by params[6] of objective markers */
    public static int[] flagMasks = new int[]{16384, 16, 128, 262656, 2048, 8192};
    /**
     * Shared counter. reset raises it for grid-linked types 38 and 47, and for type 58 actors with
     * flag 1024 outside states 10 and 11. A type 58 lowers it when neither of its params[13] and
     * params[14] actors is alive, and update queues message 47 only while it stays above zero.
     */
    public static int kills = 0;
    /**
     * Raised once for each type 58 actor with flag 1024 on a fresh reset. reset(true) from
     * restoreState skips the increment, so restoring a save does not count the same actor twice.
     */
    public static int escapes = 0;
    /**
     * Counts type 58 actors that onHit brings to zero health. Type 47's update can force it to 10,
     * and onFinished ends the mission for a defeated type 58 once it is at least 10 while
     * cooldowns[18] is positive.
     */
    public static int deaths = 0;
    /**
     * reset adds one for each type 5 actor with flag 1024, and onFinished takes one away when a
     * type 5 is completed or defeated. The check pendingCount <= 0 there helps pick the message
     * that is queued.
     */
    public static int pendingCount = 0;
    /** True while at most one pending actor of type 5 is registered */
    public static boolean lastOne = false;
    /**
     * Raised by onFinished each time a type 2 actor with a negative slot and health left is taken
     * on.
     */
    public static int selected = 0;
    /** Unit step along X for each direction index (index 8 = no movement) */
    public static final int[] dirX = new int[]{0, 1, 1, 1, 0, -1, -1, -1, 0};
    /** Unit step along Y for each direction index (index 8 = no movement) */
    public static final int[] dirY = new int[]{-1, -1, 0, 1, 1, 1, 0, -1, 0};
    /**
     * Type 5 and type 58 actors that onFinished has handled. The contains check keeps each actor
     * in the list at most once.
     */
    public static Vector waitingList = new Vector(5);
    /**
     * Type 58 actors in states 10 or 11. onTriggered and restoreState add them unless params[15]
     * is 1. onFinished, or update once the status turns negative, removes them.
     */
    public static Vector queuedList = new Vector(3);
    /** Sprite sheet / image index for each animation set */
    public static int[] spriteIndex;
    /** Module rectangles (x, y, width, height) per animation set */
    public static byte[][] moduleRects;
    /** Frame module entries (module, transform, dx, dy) per animation set */
    public static byte[][] regionData;
    /** Start offsets of each frame inside regionData */
    public static short[][] regionOffsets;
    /** Frame sequences of each animation */
    public static byte[][] frameData;
    /** Start offsets of each animation inside frameData */
    public static short[][] frameIndexTable;
    /**
     * Index into spriteIndex and into every per-set animation table (frameIndexTable, frameData,
     * regionOffsets, regionData, moduleRects). cloneAt copies it from the template.
     */
    public int sheetId;
    /**
     * Passed to SpriteSheet.selectPalette before drawing. reset takes it from params[5] for types
     * 0 and 58 (0 when negative), fixes it at 0 for type 47 and 1 for type 46, and uses 0 for
     * every other type.
     */
    public byte palette;
    /** Current animation index */
    public short state;
    /**
     * Type 46 stores its animation here when it leaves modes 1, 2 or 3 for mode 4. It goes back to
     * this animation when it has no target or loses one after mode 3.
     */
    public short prevState;
    /** Position inside the current animation */
    public int frameTick;
    /** Frame currently shown */
    public int frame;
    /** Set when the current animation has wrapped around */
    public boolean animDone;
    /** Type-specific parameters; slots holding actor indices link triggers */
    public short[] params;
    /** Collision box [left, top, right, bottom] */
    public short[] bounds;
    /** Index into GameCanvas.sprites */
    public short id;
    /**
     * Selects the branch taken in reset, onHit, onFinished, onTriggered, update and paint. Some
     * branches also cast by it, such as type 2 to Follower and type 58 guards to Enemy.
     */
    public short type;
    /**
     * Bit field read throughout the class. Bit 1 mirrors horizontally, bit 2 vertically, and bit 8
     * marks membership in an update list. Bit 32 makes bounds relative to the position, 0x8000
     * marks an actor taken off the grid, 0x100000 enables path following, and 0x200000 is what
     * canCollideWith requires.
     */
    public int flags;
    public short posX;
    public short posY;
    /**
     * General tick counter. Types 46 and 47 count walking ticks in it to measure distance
     * travelled, and type 46 also counts pause lengths in it. reset clears it.
     */
    public int timer;
    public int oppositeDirection = -1;
    /**
     * Pixels added to posX on each update tick when no path is followed. As a byte it holds -128
     * to 127, and spawnChild casts its computed launch speed into that range.
     */
    public byte velX;
    public byte velY;
    /**
     * Type 46 saves its mode here before switching to mode 4. reset sets -1, which equals no mode,
     * so checks against prevMode 3 fail until a real mode is stored.
     */
    public int prevMode;
    /**
     * Per-type state. Type 46 runs its state machine on it, starting from params[6]. Type 14
     * counts it down each tick, and type 58 keeps the animation base it passes to
     * setAnimationForDirection in it.
     */
    public int mode;
    /**
     * Index 0 to 7 into dirX and dirY; 8 gives no movement. rotateDirection wraps it, and
     * setAnimationForDirection turns it into an animation offset.
     */
    public int direction;
    /** 0 = active, 1 = done, -1 = defeated */
    public int status;
    /**
     * reset sets it by type: 100 by default, 20 for types 72, 80 and 81, 2400 or 0 for type 57,
     * and params[8] for types 17 and 58. onHit lowers it, and most types treat zero or below as
     * defeated.
     */
    public int health;
    /**
     * Region pair that GameCanvas.findRegionsAt returns for the current position. updateGridCell
     * refreshes both values.
     */
    public byte firstRegion;
    public byte secondRegion;
    /**
     * Cell of GameCanvas.actorGrid whose list holds this actor. Both indices are bytes, so only
     * rows and columns up to 127 fit.
     */
    public byte gridY;
    public byte gridX;
    /** Previous actor in the grid cell's linked list */
    public Actor prevNode;
    /** Next actor in the grid cell's linked list */
    public Actor nextNode;
    /**
     * Scratch offsets shared by the whole class. distanceIfVisible leaves the target offset here,
     * while pushOutOfWalls and knockback overwrite the values, so a caller must read them before
     * the next such call.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * Scratch values used by move for tile-aligned positions and by pushOutOfWalls as the
     * accumulated push.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Scratch value: onHit keeps the full damage code here, move keeps half a tile, and paint
     * keeps a ring radius.
     */
    public static int tmpA;
    /**
     * Loop index of pushOutOfWalls, kept static with the other scratch fields.
     */
    public static int dirIndex;
    /** Scratch buffer handed to the line-of-sight test */
    public static int[] scratch = new int[2];
    /**
     * Flat save area shared by all actors. Each saveState call appends one variable-length record
     * at saveCursor.
     */
    public static short[] saveBuffer;
    /**
     * Start offset of each actor's record, indexed by id. It is only filled and read in
     * GameCanvas.altMode, where restoreState seeks to the actor's own record instead of reading on
     * from the cursor.
     */
    public static int[] saveIndex;
    /**
     * Read and write position in saveBuffer. Outside altMode, restoreState reads each record from
     * wherever the cursor stands, so actors must be restored in the order saveState wrote them.
     */
    public static int saveCursor = 0;
    /** Bounds most recently returned by getBounds() */
    public static short[] lastBounds = new short[4];
    /** Byte offset of the current step inside the path data */
    public short pathOffset;
    /**
     * Byte 4 of the current path step, saved and restored with the other path fields.
     */
    public byte pathAction;
    /** Remaining movement steps of the current path segment */
    public short moveSteps = 0;
    /** Remaining wait ticks after the current path segment */
    public short waitTicks = 0;
    /**
     * End point of the current path segment, or, for children made by spawnChild, the point they
     * were sent to. A type 14 actor is placed on it when its mode count drops below zero.
     */
    public short targetX;
    public short targetY;
    /** Per-step movement along X in 1/256 pixels */
    public short stepX;
    /** Per-step movement along Y in 1/256 pixels */
    public short stepY;
    /** Sub-pixel X remainder */
    public short subX = 0;
    /** Sub-pixel Y remainder */
    public short subY = 0;
    /** Screen position of the last drawn sprite module */
    public static int drawX;
    /**
     * Top edge of the same module. drawTether reads drawX and drawY, so it only makes sense right
     * after drawSprite.
     */
    public static int drawY;
    /**
     * Per-type counter for waits, phases, shot timers and platform pauses. restoreState resets it
     * to -1, which types 84 and 85 read as their first tick.
     */
    public short stateTimer = -1;
    /**
     * Per-type countdown. onHit sets it for types 17 and 57, paint lowers type 57's value while
     * drawing its bar, and type 59 counts it up from -30 while it re-marks its tiles.
     */
    public byte cooldown = -1;

    /**
     * Marks this actor's bounds in the tile flag map. Type 7 first snaps its
     * bounds to the tile grid.
     */
    public final void markTileFlags() {
        // Throughout this class, fillRect and fillRectFromBounds take false to mark a flag and
        // true to clear it, the pairing register and unregister use.
        switch (this.type) {
            case 6:
                // Type 6 marks tile flag 32 over its whole box, the same mark register sets.
                GameCanvas.fillRectFromBounds(this.getBounds(), 32, false);
                break;
            case 7:
                if (this.status == 0) {
                    this.flags |= 64;
                    // Left and top round to the nearest tile edge by adding half a tile before
                    // clearing the low bits. Right and bottom subtract half a tile, round down,
                    // and then reach the last pixel of that tile. With tileSize 16, left 30 gives
                    // 32 and right 40 gives 32 + 15 = 47.
                    this.bounds[0] = (short)((this.bounds[0] + (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[1] = (short)((this.bounds[1] + (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[2] = (short)((this.bounds[2] - (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[3] = (short)((this.bounds[3] - (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[2] += GameCanvas.tileSize - 1;
                    this.bounds[3] += GameCanvas.tileSize - 1;
                    // Flag 16 is marked from the snapped left and top to right - 1 and bottom - 1.
                    GameCanvas.fillRect(this.bounds[0], this.bounds[1], this.bounds[2] - 1, this.bounds[3] - 1, 16, false);
                }
            default:
        }
    }

    /**
     * Moves the actor to a new world position and updates its grid cell.
     * @param x target world X position
     * @param y target world Y position
     */
    public void setPosition(short x, short y) {
        // Both coordinates are set before updateGridCell, so the region lookup and cell check see
        // the new point together.
        this.posX = x;
        this.posY = y;
        this.updateGridCell();
    }

    /**
     * Initialises animation, tile and grid state and applies type-specific setup.
     * @param resume true when restoring saved state, which skips the template setup
     */
    public void reset(boolean resume) {
        // Template setup runs only on a fresh reset. On resume, restoreState has already put back
        // position, flags, palette and the path fields.
        if (!resume) {
            this.pathOffset = -8;
            this.prevMode = -1;
            // Without flag 32 the box is stored in world coordinates, so the template's relative
            // box is shifted by the position once here. With flag 32, getBounds adds the position
            // on every call. Skipping this on resume keeps the shift from being applied twice.
            if ((this.flags & 32) == 0) {
                this.bounds[0] += this.posX;
                this.bounds[2] += this.posX;
                this.bounds[1] += this.posY;
                this.bounds[3] += this.posY;
            }

            // Default health by type. The switch below sets it again for types 5, 17, 44 and 58.
            if (this.type == 57) {
                if (this.state == 2) {
                    this.health = 0;
                } else {
                    this.health = 2400;
                }
            } else if (this.type != 72 && this.type != 81 && this.type != 80) {
                this.health = 100;
            } else {
                this.health = 20;
            }

            // Actors with flag 1024 start active with status 0. onFinished clears this flag for
            // most types when they finish.
            if ((this.flags & 1024) != 0) {
                this.status = 0;
            }

            if (this.type != 0 && this.type != 58) {
                this.palette = 0;
            } else {
                this.palette = (byte) this.params[5];
                if (this.palette < 0) {
                    this.palette = 0;
                }
            }
        }

        // An out-of-range state makes the table lookup in setState throw. The exception is printed
        // and reset carries on with the rest of the setup.
        try {
            this.setState(this.state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Movement is cleared on every reset, resumed or not, so restored actors start standing
        // still.
        this.timer = 0;
        this.velX = 0;
        this.velY = 0;
        // The region pair is looked up with no previous pair, unlike updateGridCell, which passes
        // the current one.
        byte[] regions = GameCanvas.findRegionsAt(this.posX, this.posY, null);
        this.firstRegion = regions[0];
        this.secondRegion = regions[1];

        // Actors whose flags carry 8 go back on their update list. register ignores actors already
        // listed, so repeated resets do not add them twice.
        if ((this.flags & 8) != 0) {
            this.register();
        }

        // The grid cell is the position divided by the cell size. For example, posX 250 with a
        // cell width of 100 gives column 2.
        this.gridY = (byte) (this.posY / Viewport.gridCellHeight);
        this.gridX = (byte) (this.posX / Viewport.gridCellWidth);

        // Only actors with flag 512 that are not type 10 and are not marked off-grid (0x8000)
        // enter their cell's list.
        if ((this.flags & 512) != 0 && this.type != 10 && (this.flags & 0x8000) == 0) {
            this.linkToGrid();
        }

        // Several cases fall through. Types 38 and 47 also run the type 46 block, and types 38,
        // 47, 46, 0, 1, 2 and 45 all end by setting the collision bit 0x200000.
        switch (this.type) {
            case 38:
            case 47:
                if (this.type == 47) {
                    this.palette = 0;
                }
                this.cooldown = 0;
                this.stateTimer = 0;
                this.velX = 0;
                this.velY = 0;
                this.timer = 0;
                this.stateTimer = -1;
                // Clears bit 0x4000000, which onHit sets on a type 58 that survives a hit and type
                // 46 sets on its target.
                this.flags &= 0xfbffffff;
                if ((this.flags & 0x8000) == 0) {
                    // Counted only for actors not marked off the grid.
                    ++kills;
                }
            case 46:
                if (this.type == 46) {
                    this.palette = 1;
                }
                this.cooldown = 0;
                this.stateTimer = 0;
                this.velX = 0;
                this.velY = 0;
                this.timer = 0;
                this.stateTimer = -1;
                this.flags &= 0xfbffffff;
                // Types 38, 47 and 46 all take their starting mode from params[6], and type 46's
                // update runs its state machine on it.
                this.mode = this.params[6];
            case 0:
            case 1:
            case 2:
            case 45:
                // Bit 0x200000 is the one canCollideWith requires.
                this.flags |= 2097152;
                break;

            case 5:
            case 44:
                // Types 5 and 44 always restart with 100 health and the collision bit.
                this.flags |= 2097152;
                this.health = 100;
                if (this.type == 5 && 0 != (this.flags & 1024)) {
                    ++pendingCount;
                    // lastOne stays true only while at most one pending type 5 actor is
                    // registered. onFinished uses it to choose which event to queue when the count
                    // reaches zero.
                    lastOne = pendingCount <= 1;
                }
                break;

            case 7:
                if (this.status == 0) {
                    this.flags |= 64;
                    // Same snapping as in markTileFlags: a type 7 actor that is still active only
                    // occupies whole tiles. With tileSize 16, bounds 21..45 become 16..47.
                    this.bounds[0] = (short) ((this.bounds[0] + (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[1] = (short) ((this.bounds[1] + (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[2] = (short) ((this.bounds[2] - (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[3] = (short) ((this.bounds[3] - (GameCanvas.tileSize >> 1)) >> GameCanvas.tileShift << GameCanvas.tileShift);
                    this.bounds[2] += GameCanvas.tileSize - 1;
                    this.bounds[3] += GameCanvas.tileSize - 1;
                    GameCanvas.fillRect(this.bounds[0], this.bounds[1], this.bounds[2] - 1, this.bounds[3] - 1, 16, false);
                }
                break;

            case 17:
                // A type 17 with flag 1024 marks tile flag 6 on its own point. A resumed one that
                // is already done (status 1) clears that point instead, so a reload leaves no
                // mark.
                if (resume && this.status == 1) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, true);
                } else if ((this.flags & 1024) != 0) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, false);
                }
                this.flags |= 2097152;
                // Type 17 takes its health from params[8], replacing the default of 100.
                this.health = this.params[8];
                break;

            case 22:
                // Type 22 always carries the path bit 0x100000, so update hands it to followPath
                // whenever params[10] is set.
                this.flags |= 1048576;
                break;

            case 51:
                // Type 51 carries bit 128, the same bit spawnChild gives its children.
                this.flags |= 128;
                break;

            case 57:
                if (resume && this.status == 1) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, true);
                } else if ((this.flags & 1024) != 0) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, false);
                }
                this.flags |= 2097152;
                break;

            case 58:
                // Type 58 gets the collision bit, and also the path bit when flag 16 is set. Its
                // health comes from params[8], which paint also uses as the maximum for its bar.
                this.flags |= 2097152;
                if ((this.flags & 16) != 0) {
                    this.flags |= 1048576;
                }
                this.health = this.params[8];
                if (this.type == 58) {
                    if ((this.flags & 1024) != 0) {
                        if (this.state != 10 && this.state != 11) {
                            ++kills;
                        }

                        if (!resume) {
                            ++escapes;
                        }
                    }

                    if (this.type == 58) {
                        // The direction is the state modulo 5, turned into 8 minus that value when
                        // mirrored. State 7 gives direction 2, or 6 with flag 1.
                        this.direction = this.state % 5;
                    }

                    if ((this.flags & 1) != 0) {
                        this.direction = 8 - this.direction;
                    }
                }
                break;

            case 59:
                // Type 59 starts at -30, so its update calls replaceTileValues on its box for 29
                // ticks (cooldown -30 up to -2) before it starts to move.
                this.cooldown = -30;
                break;

            case 61:
                // restoreState puts the saved health back before reset for type 61, so on resume
                // this choice follows the saved value. A fresh reset has 100 health and picks
                // animation 3.
                if (this.health > 0) {
                    this.setState(3);
                } else if (this.health <= 0) {
                    this.setState(2);
                }

                if (resume && this.status == 1) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, true);
                } else if ((this.flags & 1024) != 0) {
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, false);
                }
                this.flags |= 2097152;
                break;

            case 72:
                // Types 72, 80 and 81 pick their animation from whether health is left. Type 72
                // uses 1 alive and 2 down; types 80 and 81 use 2 alive and 1 down.
                if (this.health > 0) {
                    this.setState(1);
                } else if (this.health <= 0) {
                    this.setState(2);
                }
                this.flags |= 2097152;
                break;

            case 80:
                if (this.health > 0) {
                    this.setState(2);
                } else if (this.health <= 0) {
                    this.setState(1);
                }
                this.flags |= 2097152;
                break;

            case 81:
                if (this.health > 0) {
                    this.setState(2);
                } else if (this.health <= 0) {
                    this.setState(1);
                }
                this.flags |= 2097152;
                break;

            default:
                break;
        }

        // Every reset, fresh or resumed, ends with -127 in params[0].
        this.params[0] = -127;
    }

    /**
     * Writes the actor's state into the save buffer. In arena mode each actor
     * remembers its own start offset.
     */
    public void saveState() {
        // In altMode each actor records where its record starts, so restoreState can seek to it in
        // any order. Otherwise records must be read back in the order they were written.
        if (GameCanvas.altMode) {
            saveIndex[this.id] = saveCursor;
        }

        // Every record starts with the same eleven shorts, from state to params[0], and
        // restoreState reads them in exactly this order.
        saveBuffer[saveCursor++] = this.state;
        saveBuffer[saveCursor++] = this.palette;
        // The buffer holds shorts, so flags are split into a low and a high half. restoreState
        // masks the low half with 0xffff to undo sign extension.
        saveBuffer[saveCursor++] = (short)(this.flags & 0xffff);
        saveBuffer[saveCursor++] = (short)(this.flags >> 16);
        saveBuffer[saveCursor++] = this.posX;
        saveBuffer[saveCursor++] = this.posY;
        // mode, direction, status and health are cast to short, so only values in -32768..32767
        // come back unchanged.
        saveBuffer[saveCursor++] = (short)this.mode;
        saveBuffer[saveCursor++] = (short)this.direction;
        saveBuffer[saveCursor++] = (short)this.status;
        saveBuffer[saveCursor++] = (short)this.health;
        saveBuffer[saveCursor++] = this.params[0];
        // params[1] is written only when params has more than one entry. restoreState checks the
        // same length, so the layouts match.
        if (this.params.length > 1) {
            saveBuffer[saveCursor++] = this.params[1];
        }

        // Types 0 and 1 add params[9] and then params[7]; type 2 adds only params[7].
        if (this.type != 0 && this.type != 1) {
            if (this.type == 2) {
                saveBuffer[saveCursor++] = this.params[7];
            }
        } else {
            saveBuffer[saveCursor++] = this.params[9];
            saveBuffer[saveCursor++] = this.params[7];
        }

        // Actors with the path bit add eleven more shorts. A type 58 with the path bit and at
        // least two params therefore writes 11 + 1 + 11 = 23 shorts.
        if ((this.flags & 1048576) != 0) {
            saveBuffer[saveCursor++] = this.params[10];
            saveBuffer[saveCursor++] = this.pathOffset;
            saveBuffer[saveCursor++] = this.pathAction;
            saveBuffer[saveCursor++] = this.moveSteps;
            saveBuffer[saveCursor++] = this.waitTicks;
            saveBuffer[saveCursor++] = this.targetX;
            saveBuffer[saveCursor++] = this.targetY;
            saveBuffer[saveCursor++] = this.stepX;
            saveBuffer[saveCursor++] = this.stepY;
            saveBuffer[saveCursor++] = this.subX;
            saveBuffer[saveCursor++] = this.subY;
        }

    }

    /**
     * Reads back the state written by saveState and re-initialises the actor.
     * Type 58 actors in state 10 or 11 are queued again.
     */
    public void restoreState() {
        // Outside altMode the record is read from the current cursor, which only matches if actors
        // are restored in save order.
        if (GameCanvas.altMode) {
            saveCursor = saveIndex[this.id];
        }

        // Clearing both links lets reset relink the actor, since linkToGrid skips actors that
        // still have a neighbour. Type 10 keeps its links.
        if (this.type != 10) {
            this.nextNode = null;
            this.prevNode = null;
        }

        this.state = saveBuffer[saveCursor++];
        this.palette = (byte)saveBuffer[saveCursor++];
        // Reassembles the flags from the two saved halves. For halves -32760 and 0x21, the low
        // half masks to 0x8008 and the high half adds 0x210000, giving 0x218008.
        this.flags = saveBuffer[saveCursor++] & 0xffff;
        this.flags += saveBuffer[saveCursor++] << 16;
        this.posX = saveBuffer[saveCursor++];
        this.posY = saveBuffer[saveCursor++];
        this.mode = saveBuffer[saveCursor++];
        this.direction = saveBuffer[saveCursor++];
        this.status = saveBuffer[saveCursor++];
        // Health is held aside because reset sets it again by type. It is put back after reset.
        short savedHealth = saveBuffer[saveCursor++];
        this.params[0] = saveBuffer[saveCursor++];
        if (this.params.length > 1) {
            this.params[1] = saveBuffer[saveCursor++];
        }

        if (this.type != 0 && this.type != 1) {
            if (this.type == 2) {
                this.params[7] = saveBuffer[saveCursor++];
            }
        } else {
            this.params[9] = saveBuffer[saveCursor++];
            this.params[7] = saveBuffer[saveCursor++];
        }

        // The path block exists only when the restored flags carry 0x100000, the same test
        // saveState used.
        if ((this.flags & 1048576) != 0) {
            this.params[10] = saveBuffer[saveCursor++];
            this.pathOffset = saveBuffer[saveCursor++];
            this.pathAction = (byte)saveBuffer[saveCursor++];
            this.moveSteps = saveBuffer[saveCursor++];
            this.waitTicks = saveBuffer[saveCursor++];
            this.targetX = saveBuffer[saveCursor++];
            this.targetY = saveBuffer[saveCursor++];
            this.stepX = saveBuffer[saveCursor++];
            this.stepY = saveBuffer[saveCursor++];
            this.subX = saveBuffer[saveCursor++];
            this.subY = saveBuffer[saveCursor++];
        } else {
            // Without a path, the counters are zeroed and pathOffset is -8, so a path started
            // later begins at its first step.
            this.pathOffset = -8;
            this.moveSteps = 0;
            this.waitTicks = 0;
        }

        // stateTimer goes back to -1, which types 84 and 85 read as their first tick.
        this.stateTimer = -1;
        if (this.type == 61) {
            this.health = savedHealth;
        }

        // reset(true) skips template setup but redoes the animation, regions, list membership and
        // grid link from the restored flags.
        this.reset(true);
        this.health = savedHealth;
        // A still-active type 58 with flag 8 in state 10 or 11 is queued again unless params[15]
        // is 1, the same rule onTriggered applies for slot 1.
        if (this.type == 58 && this.status == 0) {
            if ((this.flags & 8) != 0 && this.params[15] != 1) {
                if (this.state == 10 || this.state == 11) {
                    queuedList.addElement(this);
                }
            }
        }

    }

    /**
     * Creates a copy of this actor at a given position with a given animation.
     *
     * @param copyPosX world X position for the new actor
     * @param copyPosY world Y position for the new actor
     * @param flags   flags added to the clone
     * @param state   initial animation of the clone
     * @return the newly created and initialised clone
     */
    public final Actor cloneAt(short copyPosX, short copyPosY, int flags, int state) {
        Actor clone;
        (clone = new Actor()).id = -1;
        clone.type = this.type;
        // A new actor starts with flags 0, so the clone carries exactly the given flags and none
        // of the template's. spawnChild passes 524, which is 512 | 8 | 4, so the reset below
        // registers the clone and links it into the grid.
        clone.flags |= flags;
        clone.sheetId = this.sheetId;
        clone.state = (short)state;
        clone.direction = this.direction;
        clone.posX = copyPosX;
        clone.posY = copyPosY;
        int length;
        // params and bounds are copied element by element, so changes the clone makes do not reach
        // the template.
        if ((length = this.params.length) > 0) {
            clone.params = new short[length];
            System.arraycopy(this.params, 0, clone.params, 0, length);
        }

        // The template's bounds are copied as stored. reset(false) then shifts them by the clone's
        // position unless flag 32 is set.
        clone.bounds = new short[4];
        System.arraycopy(this.bounds, 0, clone.bounds, 0, 4);
        clone.reset(false);
        return clone;
    }

    /**
     * Adds this actor to its update list: type 6 to the platforms (also marking
     * its area), type 10 to the group actors, all others to the active actors.
     */
    public void register() {
        // Flag 8 is set first, so saveState records the membership and reset after a restore
        // registers the actor again.
        this.flags |= 8;
        Vector list;
        if (this.type == 6) {
            // Type 6 also marks tile flag 32 over its box, the mark unregister clears.
            list = GameCanvas.spriteList;
            GameCanvas.fillRectFromBounds(this.getBounds(), 32, false);
        } else if (this.type == 10) {
            list = GameCanvas.pendingEvents;
        } else {
            list = GameCanvas.activeEntities;
        }

        // The contains check keeps each actor in its list once, however many times register is
        // called.
        if (!list.contains(this)) {
            list.addElement(this);
        }

    }

    /**
     * Removes this actor from its update list. Type 6 also clears its area flags.
     */
    public void unregister() {
        // Clears flag 8 so a later restore does not put the actor back on its list.
        this.flags &= -9;
        if (this.type == 6) {
            // Type 6 clears both tile flags 64 and 32 over its box, since its update switches
            // between them with GameCanvas.paused.
            GameCanvas.fillRectFromBounds(this.getBounds(), 64, true);
            GameCanvas.fillRectFromBounds(this.getBounds(), 32, true);
            // Removing a type 6 also resets GameCanvas.paused and sets redrawBackdrop.
            if (GameCanvas.paused) {
                GameCanvas.paused = false;
            }

            GameCanvas.redrawBackdrop = true;
            GameCanvas.spriteList.removeElement(this);
        } else {
            // Non-platform actors leave the list register used: pendingEvents for type 10,
            // activeEntities for all others.
            if (this.type != 10) {
                GameCanvas.activeEntities.removeElement(this);
                return;
            }

            GameCanvas.pendingEvents.removeElement(this);
        }

    }

    /**
     * Pushes this actor onto the head of its cell's list. The guard skips an actor that already
     * has a neighbour or already heads the cell, so a second call cannot create a loop. Flag
     * 0x8000 is cleared in every case.
     */
    public final void linkToGrid() {
        Actor nextInGrid = GameCanvas.actorGrid[this.gridY][this.gridX];
        if (this.nextNode == null && this.prevNode == null && this != nextInGrid) {
            this.nextNode = nextInGrid;
            this.prevNode = null;
            if (nextInGrid != null) {
                nextInGrid.prevNode = this;
            }

            GameCanvas.actorGrid[this.gridY][this.gridX] = this;
        }

        this.flags &= -32769;
    }

    /**
     * Splices this actor out of its cell's list and, if it was the head, makes the next actor the
     * head. It uses the current gridX and gridY, so updateGridCell calls it before changing them.
     * Flag 0x8000 then keeps reset from linking the actor again.
     */
    public final void unlinkFromGrid() {
        Actor previous = this.prevNode;
        Actor next = this.nextNode;
        this.prevNode = null;
        this.nextNode = null;
        if (next != null) {
            next.prevNode = previous;
        }

        if (previous != null) {
            previous.nextNode = next;
        } else if (this == GameCanvas.actorGrid[this.gridY][this.gridX]) {
            GameCanvas.actorGrid[this.gridY][this.gridX] = next;
        }

        this.flags |= 0x8000;
    }

    /**
     * Handles this actor being completed or defeated; only acts while status is 0.
     * @param fromPlayer true when completed by the player, false when defeated
     */
    public final void onFinished(boolean fromPlayer) {
        // onFinished acts only once, while status is 0. The first call sets status to 1 or -1 and
        // later calls do nothing.
        if (this.status == 0) {
            // Every first call sets GameCanvas.statusChanged, even for types that change nothing
            // else.
            GameCanvas.statusChanged = true;
            switch (this.type) {
                case 2:
                    // Type 2 actors are Follower instances. One with a negative slot and health
                    // left is taken on: it is counted in selected, registered, fires its slot 3
                    // link and queues message 54 + slot - 1, which is 52 for slot -1.
                    if (((Follower) this).slot < 0 && this.health > 0) {
                        ++selected;
                        this.flags &= -1025;
                        this.register();
                        this.triggerLink(3, this.id);
                        this.status = 1;
                        GameCanvas.queueMessage((short)(54 + ((Follower) this).slot - 1), (byte)1, 0);
                        return;
                    }

                    // A type 2 that is not taken on is marked defeated with status -1.
                    this.status = -1;
                    return;
                case 5: {
                    // On either outcome, a type 5 is added to waitingList, loses flag 1024 and
                    // lowers pendingCount by one.
                    if (!waitingList.contains(this)) {
                        waitingList.addElement(this);
                    }

                    this.flags &= -1025;
                    --pendingCount;
                    if (fromPlayer) {
                        // Completion by the player clears bit 0x40000, so the per-tick health
                        // drain in update stops, and fires links 5, 2, 1, 3 and 9 in that order.
                        // state is assigned directly, so frameTick is not reset.
                        this.flags &= -262145;
                        this.status = 1;
                        this.state = 1;
                        this.triggerLink(5, this.id);
                        this.triggerLink(2, this.id);
                        this.triggerLink(1, this.id);
                        this.triggerLink(3, this.id);
                        this.triggerLink(9, this.id);
                        // Message 61 is queued when pendingCount has reached zero or less and
                        // lastOne is false; any other case queues message 48.
                        if (pendingCount <= 0 && !lastOne) {
                            GameCanvas.queueMessage(61, (byte)1, 0);
                            return;
                        }
                        GameCanvas.queueMessage(48, (byte)1, 0);
                        return;
                    }

                    // A defeated type 5 is marked off-grid and scatters four template 0 children:
                    // one at its own point and three within 29 pixels of it, since nextInt() % 30
                    // lies in -29..29. It then defeats the actor in params[9] if there is one,
                    // clears cameraTarget and calls endMission with -1.
                    this.status = -1;
                    this.flags |= 0x8000;
                    this.spawnChild(this.direction, this.posX, this.posY, this.type, (byte)0, true);
                    this.spawnChild(0, (short)(this.posX + GameCanvas.random.nextInt() % 30), (short)(this.posY + GameCanvas.random.nextInt() % 30), this.type, (byte)0, true);
                    this.spawnChild(0, (short)(this.posX + GameCanvas.random.nextInt() % 30), (short)(this.posY + GameCanvas.random.nextInt() % 30), this.type, (byte)0, true);
                    this.spawnChild(0, (short)(this.posX + GameCanvas.random.nextInt() % 30), (short)(this.posY + GameCanvas.random.nextInt() % 30), this.type, (byte)0, true);
                    if (this.params[9] >= 0) {
                        GameCanvas.sprites[this.params[9]].onFinished(false);
                    }

                    GameCanvas.cameraTarget = null;
                    GameCanvas.endMission(this, -1);
                    return;
                }
                case 7: {
                    // A type 7 finished without the player keeps status 0, so onFinished can run
                    // for it again; completion by the player sets status 1.
                    this.status = fromPlayer ? 1 : 0;
                    this.unlinkFromGrid();
                    this.triggerLink(5, this.id);
                    if (fromPlayer) {
                        // In alternateMode, slot 1 goes through triggerLinkForced and slot 4 is
                        // skipped.
                        if (GameCanvas.alternateMode) {
                            this.triggerLinkForced(1, this.id, GameCanvas.alternateMode);
                        } else {
                            this.triggerLink(1, this.id);
                        }

                        this.triggerLink(2, this.id);
                        this.triggerLink(8, this.id);
                        this.triggerLink(9, this.id);
                        if (!GameCanvas.alternateMode) {
                            this.triggerLink(4, this.id);
                        }

                        this.triggerLink(3, this.id);
                        GameCanvas.playSound(7);
                    }

                    // The state steps forward on completion and back otherwise, for example from 4
                    // to 5, or from 4 to 3. Tile flag 16 over the box is cleared on completion and
                    // marked otherwise.
                    this.state = (short)(this.state + (fromPlayer ? 1 : -1));
                    short[] area = this.getBounds();
                    GameCanvas.fillRect(area[0], area[1], area[2], area[3], 16, fromPlayer);
                    this.setState(this.state);
                    return;
                }
                case 11:
                    // A type 11 with params[10] set copies that value into cooldowns[21] and calls
                    // GameCanvas.setState with 3 and 20.
                    if (this.params[10] != -1) {
                        GameCanvas.cooldowns[21] = this.params[10];
                        GameCanvas.setState((byte)3, 20);
                    }

                    this.flags &= -1025;
                    this.status = 1;
                    return;
                case 57:
                    // Type 57 activates the actor in params[6] with the register, flag 512,
                    // linkToGrid and move sequence used elsewhere, then falls into type 17's step,
                    // which clears tile flag 6 at its own point.
                    if (this.params[6] > -1) {
                        GameCanvas.sprites[this.params[6]].register();
                        GameCanvas.sprites[this.params[6]].flags |= 512;
                        GameCanvas.sprites[this.params[6]].linkToGrid();
                        GameCanvas.sprites[this.params[6]].move(false, false);
                        Follower.stateFlags = 8192;
                    }
                case 17:
                    GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 6, true);
                    // break leads to the shared tail below, which clears flag 1024 and sets status
                    // 1.
                    break;
                case 19:
                case 20: {
                    // Type 19 gives side 0 and type 20 side 1, which picks message 49 or 50 and
                    // the matching sideCounts entry.
                    int side = this.type - 19;
                    this.unlinkFromGrid();
                    this.status = 1;
                    GameCanvas.queueMessage((byte)(49 + side), (byte)1, 0);
                    int limit = 4;
                    int amount = 2;
                    if (GameCanvas.difficultyLevel == 8) {
                        amount = 4;
                        limit = 8;
                    }

                    // The side count is capped at 4, or 8 when difficultyLevel is 8. For example, 3 + 2
                    // gives 4.
                    Follower.sideCounts[side] += amount;
                    if (Follower.sideCounts[side] > limit) {
                        Follower.sideCounts[side] = limit;
                    }

                    GameCanvas.drawHud(2, side, Follower.sideCounts[side]);
                    this.triggerLink(1, this.id);
                    return;
                }
                case 21:
                    // Type 21 clears bits 16 and 8 and saves a checkpoint under its id. It returns
                    // before the shared tail, so its status stays 0.
                    this.flags &= -17;
                    this.flags &= -9;
                    GameCanvas.queueMessage(92, (byte)0, 0);
                    GameCanvas.saveCheckpoint(this.id);
                    return;
                case 22:
                // Types 22 and 44 only take the shared tail.
                case 44:
                    break;
                case 49:
                    this.flags &= -1025;
                    this.status = 1;
                    return;
                case 58: {
                    if (!waitingList.contains(this)) {
                        waitingList.addElement(this);
                    }

                    // A defeated type 58 moves one from missionResults[4] to lostCount, but only if
                    // missionResults[4] is positive.
                    if (!fromPlayer && GameCanvas.missionResults[4] > 0) {
                        --GameCanvas.missionResults[4];
                        ++GameCanvas.lostCount;
                    }

                    if (fromPlayer) {
                        this.triggerLink(1, this.id);
                        this.triggerLink(3, this.id);
                        this.triggerLink(9, this.id);
                        this.status = 1;
                        if (this.type == 58) {
                            this.mode = 4;
                            this.direction = 0;
                            this.setState(this.mode);
                        }

                        // A type 58 completed by the player turns to mode 4 and direction 0, and
                        // adds one to missionResults[4].
                        ++GameCanvas.missionResults[4];
                        GameCanvas.playSound(11);
                    } else {
                        this.status = -1;
                        // Two passes of pushOutOfWalls can move the actor up to twice as far from
                        // nearby walls as one pass.
                        this.pushOutOfWalls();
                        this.pushOutOfWalls();
                        if (this.type == 58) {
                            // Base 526 carries bit 0x200 and offset 14, so the four-way rule
                            // applies: direction 2 gives state 15, and direction 6 gives state 14
                            // mirrored. setAnimationAt treats these two states as defeated.
                            this.setAnimationForDirection(526, this.direction);
                            this.flags &= -129;
                            this.flags |= 64;
                        }

                        if (this.params[15] == 1) {
                            GameCanvas.endMission(this, -1);
                        } else if (GameCanvas.cooldowns[18] > 0 && deaths >= 10) {
                            GameCanvas.endMission(this, -1);
                        }
                    }

                    // Either outcome clears bit 0x4000000, fires link 2, leaves queuedList and
                    // calls register, so the actor stays on its list.
                    this.flags &= 0xfbffffff;
                    this.triggerLink(2, this.id);
                    queuedList.removeElement(this);
                    this.register();
                    return;
                }
                case 74:
                    // A type 74 completed by the player clears tile flag 7 over its box, the flag
                    // its update marks every tick.
                    if (fromPlayer) {
                        GameCanvas.fillRectFromBounds(this.getBounds(), 7, true);
                        return;
                    }
                    return;
                case 86:
                    // Type 86 changes only when defeated; completion by the player leaves it
                    // active.
                    if (!fromPlayer) {
                        this.flags &= -1025;
                        this.status = -1;
                        return;
                    }
                    return;
                default:
                    return;
            }

            // Types that break out of the switch (17, 57, 22 and 44) end here on either outcome.
            this.flags &= -1025;
            this.status = 1;
        }
    }

    /**
     * Applies a hit from another actor.
     * @param source the attacking actor
     * @param damage damage in the low byte plus hit flags (0x400, 0x800)
     */
    public void onHit(Actor source, int damage) {
        // Hits on an actor with no health left are ignored.
        if (this.health > 0) {
            // The low byte is the damage amount. Bit 0x400 makes most types skip the damage, and
            // bit 0x800 forces a type 58 or type 5 down.
            tmpA = damage;
            int amount = damage & 0xff;
            // A type 58 takes the full amount only while params[11] is 10 and params[10] names a
            // path; otherwise every hit costs 4, so 100 health lasts 25 hits. The effect is added
            // only when neither 0x400 nor 0x800 is set.
            if (this.type == 58) {
                if ((tmpA & 0x400) != 1024) {
                    if ((tmpA & 0xc00) == 0) {
                        GameCanvas.addEffect(0, this.posX, (short)(this.posY - 8), 0);
                    }

                    if (this.params[11] == 10 && this.params[10] >= 0) {
                        this.health -= amount;
                    } else {
                        this.health -= 4;
                    }

                    if ((tmpA & 0x800) == 2048) {
                        this.health = 0;
                    }
                }

                if (this.health <= 0) {
                    // A type 58 that was done, or carried flag 0x10000, is set back to active
                    // before onFinished, because onFinished ignores any status other than 0.
                    if (this.status == 1 || (this.flags & 0x10000) == 65536) {
                        this.status = 0;

                        this.flags &= -65537;
                    }

                    // Bit 0x1000000 marks a type 58 brought down by damage, and deaths counts it.
                    this.flags |= 0x1000000;
                    ++deaths;
                    this.onFinished(false);
                    this.flags &= 0xfbffffff;
                } else {
                    // A type 58 that survives carries 0x4000000, which makes paint draw its health
                    // bar.
                    this.flags |= 0x4000000;
                }
            } else if (this.type == 5) {
                // Any hit without 0x400 sets a type 5's health to 0 and finishes it; with 0x400,
                // only 0x800 finishes it.
                if ((tmpA & 0x400) != 1024) {
                    this.health = 0;
                }

                if (this.health <= 0 || 0 != (tmpA & 0x800)) {
                    this.onFinished(false);
                }
            } else if (this.type == 46) {
                // Type 46 drops to zero health and picks an animation from its state and motion.
                // For example, code 131104 is animation 32 with bit 0x20000, mirrored when velX is
                // negative.
                if ((tmpA & 0x400) != 1024) {
                    this.health = 0;
                    this.cooldown = 0;
                    if (this.state == 262160) {
                        this.setAnimationFacing(262181, true);
                        short partnerSlot;
                        if ((partnerSlot = this.params[7]) != -1 && GameCanvas.sprites[partnerSlot] != null) {
                            GameCanvas.sprites[partnerSlot].setAnimationFacing(11, false);
                        }
                    } else {
                        this.setAnimationFacing(131104, this.velX < 0);
                    }
                }
            } else if (this.type == 47) {
                // Type 47 counts the hit in comboCount only while alive. It sets cooldowns[11] to
                // 20 when the source is type 46 and cooldowns[14] otherwise, and, unless the
                // source is type 2, fires link 1 if it carries 0x4000000 and link 3 if not.
                if ((tmpA & 0x400) != 1024) {
                    if (this.health > 0) {
                        ++GameCanvas.comboCount;
                        if (source.type == 46) {
                            GameCanvas.cooldowns[11] = 20;
                        } else {
                            GameCanvas.cooldowns[14] = 20;
                        }

                        if (source.type != 2) {
                            if ((this.flags & 0x4000000) != 0) {
                                this.triggerLink(1, this.id);
                            } else {
                                this.triggerLink(3, this.id);
                            }
                        }
                    }

                    this.health = 0;
                    // The animation depends on the current state and on the source. Every branch
                    // returns, so the shared damage code below is skipped.
                    if (this.state == 11) {
                        if (source.type != 2 && source.state == 131100) {
                            this.setAnimationFacing(65548, this.posX < source.posX);
                            return;
                        }

                        this.setAnimationFacing(262156, this.velX < 0);
                        return;
                    }

                    if (source.type == 2) {
                        if (this.state == 262160) {
                            this.setAnimationFacing(262181, this.velX < 0);
                            return;
                        }

                        this.setAnimationFacing(262153, this.velX < 0);
                        return;
                    }

                    if (this.state == 262159) {
                        this.setAnimationFacing(262159, this.velX < 0);
                        return;
                    }

                    this.setAnimationFacing(131075, this.velX < 0);
                    return;
                }
            } else if (this.type == 45 && (tmpA & 0x400) != 1024) {
                this.health = 0;
                this.setState(2);
            }

            // Type 17 takes the full amount and sets cooldown to 120. At zero it leaves its list
            // and the grid, scatters one child and finishes as completed.
            if (this.type == 17) {
                this.health -= amount;
                this.cooldown = 120;
                if (this.health <= 0) {
                    this.unregister();
                    this.spawnChild(0, this.posX, this.posY, this.type, (byte)0, true);
                    this.unlinkFromGrid();
                    this.onFinished(true);
                    return;
                }
            } else if (this.type != 72 && this.type != 81 && this.type != 80) {
                if (this.type == 75) {
                    // nextInt() % 4 lies in -3..3; zero becomes one effect, and a negative count
                    // adds none. A type 1 source always gives three effects in a tighter 10-pixel
                    // spread.
                    int count = GameCanvas.random.nextInt() % 4;
                    int spread = 20;
                    if (count == 0) {
                        count = 1;
                    }

                    if (source.type == 1) {
                        count = 3;
                        spread = 10;
                    }

                    for (int n = 0; n < count; n++) {
                        GameCanvas.addEffect(0, (short)(this.posX + GameCanvas.random.nextInt() % spread), (short)(this.posY + GameCanvas.random.nextInt() % spread), 1024);
                    }
                } else if (this.type == 57) {
                    // Type 57 takes the full amount and sets cooldown to 20, which paint counts
                    // down while drawing its bar. Its effects appear 30 pixels above its position.
                    this.health -= amount;
                    this.cooldown = 20;
                    int count = GameCanvas.random.nextInt() % 4;
                    int spread = 25;
                    if (count == 0) {
                        count = 1;
                    }

                    if (source.type == 1) {
                        count = 3;
                        spread = 10;
                    }

                    for (int n = 0; n < count; n++) {
                        GameCanvas.addEffect(0, (short)(this.posX + GameCanvas.random.nextInt() % spread), (short)(this.posY - 30 + GameCanvas.random.nextInt() % spread), 1024);
                    }

                    // At zero, type 57 loses flag 1024, shows animation 2, finishes and redraws
                    // the backdrop around itself.
                    if (this.health <= 0) {
                        this.flags |= 64;
                        this.flags &= -1025;
                        this.setState(2);
                        this.onFinished(true);
                        this.redrawNearby();
                        return;
                    }
                } else if (this.type == 61) {
                    if ((tmpA & 0x400) != 1024) {
                        // Type 61 loses a fixed 400 for each hit without 0x400, so the 100 health
                        // of a fresh reset is gone after one hit.
                        this.health -= 400;
                        this.cooldown = 20;
                        if (this.health <= 0) {
                            this.flags &= -1025;
                            this.setState(0);
                            this.onFinished(true);
                            this.redrawNearby();
                            return;
                        }
                    }
                } else if (this.type == 44) {
                    // Type 44 changes only when health goes below zero, so 100 health survives
                    // exactly 100 damage.
                    this.health -= amount;
                    if (this.health < 0) {
                        this.setState(1);
                        this.flags |= 64;
                        this.flags &= -1025;
                    }
                }
            } else {
                // Types 72, 80 and 81 take the full amount and show animation 0 once health
                // reaches zero.
                this.health -= amount;
                if (this.health <= 0) {
                    this.flags |= 64;
                    this.flags &= -1025;
                    if (this.type == 72) {
                        this.setState(0);
                    } else if (this.type == 80) {
                        this.setState(0);
                    } else if (this.type == 81) {
                        this.setState(0);
                    }

                    this.onFinished(true);
                    return;
                }
            }
        }
    }

    /**
     * Triggers the actor linked in params[slot] unless it is the source itself.
     */
    public final void triggerLink(int slot, int sourceId) {
        // The slot must lie inside params and hold a non-negative index that is not the source, so
        // a chain never triggers the actor that started it. Slot 1 fires once: it is set to -1
        // after firing.
        short target;
        if (slot < this.params.length && (target = this.params[slot]) >= 0 && sourceId != target) {
            GameCanvas.sprites[target].onTriggered(slot, sourceId, this.id);
            if (slot == 1) {
                this.params[slot] = -1;
            }
        }
    }

    /**
     * A target of type 22, 51 or 40 is triggered only when instant is true; otherwise the call
     * passes on through that target's own link in the same slot. Every other target runs
     * onTriggeredForced. Unlike triggerLink, this does not clear slot 1.
     */
    public final void triggerLinkForced(int slot, int sourceId, boolean instant) {
        short target;
        if (slot < this.params.length && (target = this.params[slot]) >= 0 && sourceId != target) {
            if (GameCanvas.sprites[target].type == 22 || GameCanvas.sprites[target].type == 51 || GameCanvas.sprites[target].type == 40) {
                if (instant) {
                    GameCanvas.sprites[target].onTriggeredForced(slot, sourceId, this.id, instant);
                    return;
                }

                GameCanvas.sprites[target].triggerLinkForced(slot, sourceId, instant);
                return;
            }

            GameCanvas.sprites[target].onTriggeredForced(slot, sourceId, this.id, instant);
        }
    }

    /**
     * Reacts to a trigger arriving through link slot {@code slot} and passes it on.
     */
    public void onTriggered(int slot, int sourceId, int selfId) {
        // Slot 1 activates, slots 2 and 8 deactivate, slot 3 sets flag 16 and activates some
        // types, slot 4 adds a waypoint, slot 5 finishes, and slot 9 starts a per-type effect.
        // Every slot except 3 is then passed on to this actor's own link in the same slot.
        switch (slot) {
            case 1: {
                // A Follower finishes as completed and fires its own slot 3 link.
                if (this.type == 2) {
                    this.onFinished(true);
                    this.triggerLink(3, this.id);
                } else {
                    if (this.type == 22) {
                        // Type 22 becomes GameCanvas.cameraTarget. With params[7] set, it moves to
                        // the screen centre and starts cutscene path params[7] in game state 4.
                        GameCanvas.cameraTarget = this;
                        if (GameCanvas.attackMode) {
                            GameCanvas.setCursorMode(true, this.posX, this.posY);
                            GameCanvas.startPan(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.posY, 1);
                            GameCanvas.updateCamera();
                        }

                        short pathIndex;
                        if ((pathIndex = this.params[7]) >= 0) {
                            this.posX = (short)(GameCanvas.cameraX + Viewport.centerX);
                            this.posY = (short)(GameCanvas.cameraY + Viewport.centerY);
                            GameCanvas.cutscenePath = GameCanvas.cutscenePaths[pathIndex];
                            GameCanvas.cutsceneStep = 0;
                            GameCanvas.setState((byte)4, -1);
                            GameCanvas.cutsceneDone = false;
                            Follower follower = Follower.leader;
                            for (int n = 0; n < GameCanvas.cutscenePath.length; n++) {
                                // The skip bit 0x8000 is cleared first, because entries of
                                // cutscenePaths are reused from one run to the next.
                                GameCanvas.cutscenePath[n][0] &= ~0x8000;
                                Actor member;
                                // Each entry naming a type 2 actor with a slot, other than one in
                                // state 66, is replaced by the next follower from the leader
                                // chain, in order. It gets the skip bit instead when no follower
                                // is left or the named actor has no health; other actors with no
                                // health get the skip bit too.
                                if ((member = GameCanvas.sprites[GameCanvas.cutscenePath[n][0]]).type == 2) {
                                    if (member.state != 66 && ((Follower) member).slot >= 0) {
                                        if (follower == null || member.health <= 0) {
                                            GameCanvas.cutscenePath[n][0] |= 0x8000;
                                            continue;
                                        }

                                        GameCanvas.cutscenePath[n][0] = follower.id;
                                        member = follower;
                                        follower = follower.next;
                                    }
                                } else if (member.health <= 0) {
                                    GameCanvas.cutscenePath[n][0] |= 0x8000;
                                }

                                // Columns 2 and 3 receive the current position of the actor that
                                // will play the entry.
                                GameCanvas.cutscenePath[n][2] = member.posX;
                                GameCanvas.cutscenePath[n][3] = member.posY;
                            }

                            // Type 14 actors are taken off the grid and cooldowns[2] is zeroed
                            // before the path runs.
                            for (int n = 0; n < GameCanvas.activeEntities.size(); n++) {
                                Actor other;
                                if ((other = (Actor) GameCanvas.activeEntities.elementAt(n)).type == 14) {
                                    other.unlinkFromGrid();
                                }

                                GameCanvas.cooldowns[2] = 0;
                            }

                            GameCanvas.cooldowns[2] = 0;
                        }
                    } else if (this.type == 58) {
                        if ((this.state == 10 || this.state == 11) && !queuedList.contains(this) && this.params[15] != 1) {
                            queuedList.addElement(this);
                        }
                    } else if (this.type == 28) {
                        GameCanvas.currentObjective = this;
                        if (9 == this.params[5]) {
                            Follower.regroup();
                        }

                        // Type 28 becomes currentObjective and resets objectiveSlots: entry 0 to
                        // 0, and entries 3, 6, ..., 30 to -1.
                        GameCanvas.objectiveSlots[0] = 0;
                        for (int n = 0; n < 10; n++) {
                            GameCanvas.objectiveSlots[n * 3 + 3] = -1;
                        }
                    } else if (this.type == 11) {
                        // Type 11 only gets flag 16. It neither registers nor passes the trigger
                        // on.
                        this.flags |= 16;
                        return;
                    }

                    // Every other type is registered, given flag 512 and linked into the grid.
                    this.register();
                    this.flags |= 512;
                    this.linkToGrid();
                }

                // move without collision applies any velocity and refreshes the grid cell. Types
                // 19 and 20 then return without passing the trigger on.
                this.move(false, false);
                if (this.type != 19 && this.type != 20) {
                    break;
                }

                return;
            }
            case 2:
            case 8:
                // Deactivation takes the actor off the grid and its list and clears flags 512 and
                // 8. slot becomes 2, so a slot 8 trigger is passed on as slot 2.
                this.unlinkFromGrid();
                this.flags &= -513;
                this.flags &= -9;
                this.unregister();
                slot = 2;
                // Type 51 also sets cooldowns[23] to -1 and stops the chain here.
                if (this.type == 51) {
                    GameCanvas.cooldowns[23] = -1;
                    return;
                }

                if (this.type == 7 || this.type == 74) {
                    this.onFinished(true);
                }

                // Type 6 fires its own links 3 and 1 before the slot 2 link at the end.
                if (this.type == 6) {
                    this.triggerLink(3, this.id);
                    this.triggerLink(1, this.id);
                    break;
                }

                // If this type 28 was currentObjective, that field is cleared and drawHud(7, 0, 0)
                // runs.
                if (this.type == 28 && GameCanvas.currentObjective == this) {
                    GameCanvas.currentObjective = null;
                    GameCanvas.drawHud(7, 0, 0);
                }
                break;
            case 3:
                // Slot 3 sets flag 16, and types 22, 28 and 58 then activate themselves through
                // slot 1.
                this.flags |= 16;
                if (this.type == 22 || this.type == 28 || this.type == 58) {
                    this.onTriggered(1, this.id, this.id);
                }

                // Types 49, 46 and 21 are registered, flagged and linked directly.
                if (this.type == 49 || this.type == 46 || this.type == 21) {
                    this.register();
                    this.flags |= 512;
                    this.flags |= 16;
                    this.linkToGrid();
                    this.move(false, false);
                }

                // Type 58 also turns on its path bit through slot 9.
                if (this.type == 58) {
                    this.onTriggered(9, this.id, this.id);
                    break;
                }

                if (this.type == 42) {
                    this.register();
                }
                break;
            case 4:
                // Slot 4 adds a waypoint at this actor's position.
                GameCanvas.addWaypoint(this.posX, this.posY, -1);
                break;
            case 5:
                this.onFinished(true);
                break;
            case 9:
                // Slot 9 turns on the health drain bit 0x40000 for type 5 and stops the chain
                // there.
                if (this.type == 5) {
                    this.flags |= 262144;
                    return;
                }

                if (this.type == 58) {
                    this.flags |= 1048576;
                }
                break;
            default:
                break;
        }

        if (slot != 3) {
            this.triggerLink(slot, sourceId);
        }
    }

    /**
     * Variant of onTriggered for slot 1 that can run a cutscene path to its end at once.
     */
    public final void onTriggeredForced(int slot, int sourceId, int selfId, boolean instant) {
        // Only slot 1 has a local effect here; every other slot is just passed on with
        // triggerLinkForced.
        switch (slot) {
            case 1: {
                if (this.type == 2) {
                    this.onFinished(true);
                    this.triggerLink(3, this.id);
                } else {
                    if (this.type == 22) {
                        GameCanvas.cameraTarget = this;
                        if (GameCanvas.attackMode) {
                            GameCanvas.setCursorMode(true, this.posX, this.posY);
                            GameCanvas.startPan(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.posY, 1);
                            GameCanvas.updateCamera();
                        }

                        short pathIndex;
                        if ((pathIndex = this.params[7]) >= 0) {
                            this.posX = (short)(GameCanvas.cameraX + Viewport.centerX);
                            this.posY = (short)(GameCanvas.cameraY + Viewport.centerY);
                            GameCanvas.cutscenePath = GameCanvas.cutscenePaths[pathIndex];
                            GameCanvas.cutsceneStep = 0;
                            GameCanvas.setState((byte)4, -1);
                            GameCanvas.cutsceneDone = false;
                            Follower follower = Follower.leader;
                            for (int n = 0; n < GameCanvas.cutscenePath.length; n++) {
                                GameCanvas.cutscenePath[n][0] &= ~0x8000;
                                Actor member;
                                // Unlike onTriggered, this substitution ignores state 66 and the
                                // named actor's health for type 2 entries. Only running out of
                                // followers sets the skip bit.
                                if ((member = GameCanvas.sprites[GameCanvas.cutscenePath[n][0]]).type == 2 && ((Follower) member).slot >= 0) {
                                    if (follower == null) {
                                        GameCanvas.cutscenePath[n][0] |= 0x8000;
                                        continue;
                                    }

                                    GameCanvas.cutscenePath[n][0] = follower.id;
                                    member = follower;
                                    follower = follower.next;
                                } else if (member.health <= 0) {
                                    GameCanvas.cutscenePath[n][0] |= 0x8000;
                                }

                                GameCanvas.cutscenePath[n][2] = member.posX;
                                GameCanvas.cutscenePath[n][3] = member.posY;
                            }

                            for (int n = 0; n < GameCanvas.activeEntities.size(); n++) {
                                Actor other;
                                if ((other = (Actor) GameCanvas.activeEntities.elementAt(n)).type == 14) {
                                    other.unlinkFromGrid();
                                }

                                GameCanvas.cooldowns[2] = 0;
                            }

                            GameCanvas.cooldowns[2] = 0;
                        }

                        // With instant set, updateTracks is stepped until cutsceneDone, so the
                        // whole path plays within this call.
                        if (instant && GameCanvas.cutscenePath != null) {
                            while (!GameCanvas.cutsceneDone) {
                                GameCanvas.updateTracks(GameCanvas.cutscenePath, GameCanvas.cutsceneStep++);
                            }

                            if (GameCanvas.cutsceneDone) {
                                // The cutscene state and cameraTarget are then cleared. In screen
                                // state 0 the followers regroup, and the camera is centred on the
                                // leader unless lockInput is set.
                                Actor trigger = GameCanvas.cameraTarget;
                                GameCanvas.cutsceneStep = -1;
                                GameCanvas.setState((byte)0, -1);
                                GameCanvas.cameraTarget = null;
                                GameCanvas.cutscenePath = (short[][]) null;
                                if (GameCanvas.screenState == 0) {
                                    Follower.stateFlags = 0;
                                    Follower.target = null;
                                    Follower.regroup();
                                    if (!GameCanvas.lockInput) {
                                        GameCanvas.centerCamera(Follower.leader.posX, Follower.leader.posY);
                                    }

                                    Follower.marker.flags &= -513;
                                    // setPosition on each follower refreshes its grid cell after
                                    // the path moved it.
                                    for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                                        follower.setPosition(follower.posX, follower.posY);
                                    }

                                    GameCanvas.updateCamera();
                                    GameCanvas.redrawBackdrop = true;
                                }

                                // The trigger then finishes, fires its slot 3 link, and saves a
                                // checkpoint when its params[8] is positive.
                                trigger.onFinished(true);
                                trigger.triggerLink(3, trigger.id);
                                if (trigger.params[8] > 0) {
                                    GameCanvas.saveCheckpoint(-1);
                                }
                            }
                        }
                    } else if (this.type == 58) {
                        // Type 58 is queued here whatever its state.
                        if (!queuedList.contains(this) && this.params[15] != 1) {
                            queuedList.addElement(this);
                        }
                    } else if (this.type == 28) {
                        GameCanvas.currentObjective = this;
                        if (9 == this.params[5]) {
                            Follower.regroup();
                        }

                        GameCanvas.objectiveSlots[0] = 0;
                        for (int n = 0; n < 10; n++) {
                            GameCanvas.objectiveSlots[n * 3 + 3] = -1;
                        }
                    } else if (this.type == 11) {
                        this.flags |= 16;
                        return;
                    }

                    this.register();
                    this.flags |= 512;
                    this.linkToGrid();
                }

                this.move(false, false);
                if (this.type != 19 && this.type != 20) {
                    break;
                }

                return;
            }
            default:
                break;
        }

        if (slot != 3) {
            this.triggerLinkForced(slot, sourceId, instant);
        }
    }

    /**
     * Switches to another animation.
     * @return false if the animation is already playing
     */
    public final boolean switchAnimation(int anim, boolean force) {
        // A playing animation is left untouched, so calling this every tick does not restart it.
        if (this.state == anim) {
            return false;
        }

        this.setState(anim);
        return true;
    }

    /**
     * Starts the animation in the low byte of {@code code}; bits 0x10000 and
     * 0x20000 select the facing, bit 0x40000 keeps it unflipped.
     */
    public final void setAnimationFacing(int code, boolean flip) {
        // Mirroring is cleared first, so bit 0x40000 always leaves the actor unflipped.
        if (this.isFlipped()) {
            this.flags &= -2;
        }

        if ((code & 0x40000) == 0) {
            // flip swaps the meaning of the two facing bits: with flip, 0x20000 mirrors and
            // 0x10000 does not; without it, 0x10000 mirrors. Code 131097 (0x20000 + 25) with flip
            // true shows animation 25 mirrored.
            if (flip) {
                if ((code & 0x10000) != 0) {
                    this.flags &= -2;
                } else if ((code & 0x20000) != 0) {
                    this.flags |= 1;
                }
            } else if ((code & 0x20000) != 0) {
                this.flags &= -2;
            } else if ((code & 0x10000) != 0) {
                this.flags |= 1;
            }
        }

        // Only the low byte names the animation, so changing just the facing does not restart it.
        this.switchAnimation(code & 0xff, true);
    }

    /**
     * Bit 1 is the horizontal mirror that drawSprite and drawSpriteInRect apply.
     */
    public final boolean isFlipped() {
        return (this.flags & 1) != 0;
    }

    /** Starts animation {@code anim} from its first frame. */
    public final void setState(int anim) {
        // Nothing changes while the current state is negative. Otherwise the animation restarts at
        // its first frame, read as an unsigned byte from frameData at the offset frameIndexTable
        // gives.
        if (this.state >= 0) {
            this.animDone = false;
            this.state = (short) anim;
            this.frameTick = 0;
            short start = frameIndexTable[this.sheetId][this.state];
            this.frame = frameData[this.sheetId][start + this.frameTick] & 0xff;
        }
    }

    /**
     * Selects the animation {@code base + direction}, mirroring directions
     * as the flags in {@code base} require.
     */
    public final void setAnimationForDirection(int base, int dir) {
        short oldState = this.state;
        // Bit 0x400 uses a single animation for every direction.
        if ((base & 0x400) != 0) {
            dir = 0;
        } else if ((base & 0x200) != 0) {
            // Bit 0x200 folds eight directions into four. dir / 2 gives 0 to 3, and 2 or 3 become
            // 1 or 0 mirrored, so direction 5 shows offset 1 mirrored.
            if ((dir >>= 1) > 1) {
                dir = 3 - dir;
                this.flags |= 1;
            } else {
                this.flags &= -2;
            }
        } else if ((base & 0x800) != 0) {
            // Bit 0x800 handles only directions 0, 2 and 6, with 6 shown as 2 mirrored; any other
            // direction returns with the state unchanged. The halving then gives offset 0 or 1.
            this.flags &= -2;
            if (dir == 6) {
                dir = 2;
                this.flags |= 1;
            } else if (dir != 0 && dir != 2) {
                return;
            }

            dir >>= 1;
        } else if (dir >= 5) {
            if ((base & 0x100) != 0) {
                if (dir >= 7) {
                    dir = 12 - dir;
                    this.flags |= 1;
                } else {
                    this.flags &= -2;
                }
            } else {
                dir = 8 - dir;
                this.flags |= 1;
            }
        } else {
            this.flags &= -2;
        }

        // The low seven bits of base give the first animation of the set. setState runs only if
        // the result differs, so an unchanged direction keeps the current frame going.
        this.state = (short) ((base & 0x7f) + dir);
        if (oldState != this.state) {
            this.setState(this.state);
        }
    }

    /**
     * Jumps to a frame of the current animation, wrapping by the frame count only when index
     * exceeds it. With 4 frames, index 6 becomes 2.
     */
    public final void setFrame(int index) {
        this.frameTick = index;
        short start = frameIndexTable[this.sheetId][this.state];
        int count;
        if ((count = frameIndexTable[this.sheetId][this.state + 1] - start) < index) {
            this.frameTick %= count;
        }

        this.frame = frameData[this.sheetId][start + this.frameTick] & 0xff;
    }

    /**
     * The frame count is the gap to the next animation's offset, so frameIndexTable needs one
     * entry past the last animation.
     */
    public final int getFrameCount() {
        short start = frameIndexTable[this.sheetId][this.state];
        return frameIndexTable[this.sheetId][this.state + 1] - start;
    }

    /**
     * Places the actor at (x, y) showing a frame of {@code anim} picked by {@code seed}.
     */
    public void setAnimationAt(int anim, int seed, int x, int y) {
        // A negative seed is replaced by a fixed positive value, so the modulo below never gives a
        // negative index.
        if (seed < 0) {
            seed = 575769600;
        }

        short start = frameIndexTable[this.sheetId][anim];
        // The seed picks the frame: with 4 frames, seed 10 shows index 2. paint passes
        // GameCanvas.elapsedTicks, so icons step through their frames over time.
        int index = seed % (frameIndexTable[this.sheetId][anim + 1] - start);
        this.frame = frameData[this.sheetId][start + index] & 0xff;
        this.frameTick = index;
        this.state = (short) anim;
        this.posX = (short) x;
        this.posY = (short) y;
        // States 14 and 15 are the ones onFinished gives a defeated type 58, so placing one in
        // them marks it defeated too.
        if (this.type == 58 && (this.state == 15 || this.state == 14)) {
            this.health = 0;
            this.flags |= 0x1000000;
            this.status = -1;
        }
    }

    /**
     * Gets the actor's bounding box in world coordinates. With flag 0x20 the
     * stored box is relative and the position is added.
     * @return [left, top, right, bottom]
     */
    public short[] getBounds() {
        // A new array is returned on each call, so callers may keep it; lastBounds is pointed at
        // that same array.
        short[] area = new short[4];
        if ((this.flags & 32) == 0) {
            area[0] = this.bounds[0];
            area[2] = this.bounds[2];
            area[1] = this.bounds[1];
            area[3] = this.bounds[3];
        } else {
            area[0] = (short) (this.posX + this.bounds[0]);
            area[2] = (short) (this.posX + this.bounds[2]);
            area[1] = (short) (this.posY + this.bounds[1]);
            area[3] = (short) (this.posY + this.bounds[3]);
        }

        lastBounds = area;
        return area;
    }

    /** Per-frame update: animation, type-specific behaviour and movement. */
    public void update() {
        // advanceFrame runs first, so animDone is true only on the tick where the animation
        // wrapped.
        this.advanceFrame();
        // Type 5, and type 58 at the end of its branch, leave this block through break countdown
        // and reach the drain check at the bottom. Every other path applies path or velocity
        // movement and returns, and type 6 returns with no movement at all.
        countdown: {
            switch (this.type) {
                case 5:
                    break countdown;
                case 6:
                    // Type 6 shows flag 64 over its box while paused and flag 32 otherwise,
                    // writing both every tick.
                    if (GameCanvas.paused) {
                        GameCanvas.fillRectFromBounds(this.getBounds(), 32, true);
                        GameCanvas.fillRectFromBounds(this.getBounds(), 64, false);
                    } else {
                        GameCanvas.fillRectFromBounds(this.getBounds(), 64, true);
                        GameCanvas.fillRectFromBounds(this.getBounds(), 32, false);
                    }

                    GameCanvas.redrawBackdrop = true;
                    return;
                case 14:
                    // Type 14 counts mode down by one every tick, in every state.
                    this.mode--;
                    if (this.state == 4) {
                        // State 4 waits for its animation to end, then goes to state 0, drops flag
                        // 512 and sets cooldowns[2] to 1.
                        if (this.animDone) {
                            this.setState(0);
                            this.flags &= -513;
                            GameCanvas.cooldowns[2] = 1;
                        }
                        return;
                    }

                    if (this.state == 0) {
                        // State 0 calls attackNearby on its second frame. When the animation ends,
                        // the actor removes itself, clears Follower.frozen and each follower's
                        // waiting flag, and clears cameraTarget if it was this actor.
                        if (this.frameTick == 1) {
                            GameCanvas.attackNearby(this);
                        }

                        if (this.animDone) {
                            this.unlinkFromGrid();
                            this.unregister();
                            Follower follower = Follower.leader;
                            Follower.frozen = false;
                            for (; follower != null; follower = follower.next) {
                                follower.waiting = false;
                            }

                            GameCanvas.cooldowns[2] = 0;
                            GameCanvas.cooldowns[7] = 1;
                            if (GameCanvas.cameraTarget == this) {
                                GameCanvas.cameraTarget = null;
                            }
                        }
                        return;
                    }

                    if (this.state == 3) {
                        // State 3 counts params[5] down. When it goes below zero, playSound(8)
                        // runs and the actor goes to state 4 if params[1] is 1, or to state 0
                        // otherwise.
                        this.params[5]--;
                        if (this.params[5] < 0) {
                            GameCanvas.playSound(8);
                            if (this.params[1] == 1) {
                                this.setState(4);
                                return;
                            }

                            this.setState(0);
                        }
                        return;
                    }

                    if (this.state == 1) {
                        byte heading;
                        // In state 1 the heading is a quarter turn from the direction: -2 for
                        // directions 1 to 4, +2 otherwise. For direction 2 it is 0.
                        if (this.direction <= 4 && this.direction != 0) {
                            heading = rotateDirection(this.direction, -2);
                        } else {
                            heading = rotateDirection(this.direction, 2);
                        }

                        // Once the count drops below zero, the actor is placed exactly on its
                        // target and switches to state 3.
                        if (this.mode < 0) {
                            this.posX = this.targetX;
                            this.posY = this.targetY;
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(3);
                            break;
                        }

                        // On other ticks velocity bends by one unit against the heading, so the
                        // path curves. When mode reaches 1, velocity is reset to four units along
                        // the direction (2d + 2d).
                        if (this.mode - 1 != 0) {
                            this.velX -= dirX[heading];
                            this.velY -= dirY[heading];
                            break;
                        }

                        if (this.mode - 1 == 0) {
                            this.velX = (byte) (2 * dirX[this.direction] + (dirX[this.direction] << 1));
                            this.velY = (byte) (2 * dirY[this.direction] + (dirY[this.direction] << 1));
                        }
                    }
                    break;
                case 19:
                case 20:
                    // Types 19 and 20 finish as soon as the leader stands inside their box.
                    if (Follower.leader != null && GameCanvas.containsPoint(this.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                        this.onFinished(true);
                    }
                    break;
                case 28: {
                    int completed = 0;
                    short[] area = this.getBounds();
                    // allowed is the fixed set of input bits kept while this marker runs, and
                    // keyMask adds the bit chosen by params[6]. With params[6] negative, keyMask
                    // is -1, so inputs is all ones and the final mask removes nothing.
                    int allowed = 136527;
                    int keyMask = -1;
                    if (this.params[6] >= 0) {
                        keyMask = flagMasks[this.params[6]];
                    }

                    boolean keyHeld = GameCanvas.takeFlag(keyMask, false);
                    int inputs = allowed | keyMask;
                    // inside is 1 when Follower.marker stands in the box, and it picks which
                    // params text drawHud shows.
                    int inside = Follower.marker != null && GameCanvas.containsPoint(area, Follower.marker.posX, Follower.marker.posY) ? 1 : 0;
                    switch (this.params[5]) {
                        case 3:
                        case 4:
                            // Kinds 3 and 4 complete when sideCounts[0] or sideCounts[1] has run
                            // out. Otherwise they fall into kind 2, which needs the marker inside
                            // and the key bit held.
                            if (Follower.sideCounts[0] <= 0 && 3 == this.params[5] || Follower.sideCounts[1] <= 0 && 4 == this.params[5]) {
                                completed = 1;
                                break;
                            }
                        case 2:
                            if (inside != 0 && keyHeld) {
                                completed = 1;
                            } else {
                                // While kind 2 is not met, the key bit is removed from the allowed
                                // inputs and any drag is cancelled.
                                inputs &= ~keyMask;
                                if (Follower.dragging) {
                                    Follower.dragging = false;
                                    Follower.setGroupState((byte) 2);
                                }
                            }
                            break;
                        case 7:
                            // Kind 7 completes once the key bit is held or a drag is going; until
                            // then GameCanvas.setState(6, keyMask) runs.
                            if (!keyHeld && !Follower.dragging) {
                                GameCanvas.setState((byte) 6, keyMask);
                                break;
                            }

                            completed = 1;
                            break;
                        case 8:
                            // Kind 8 completes when no drag is going, and kind 9 when
                            // Follower.inputMode is 2.
                            if (!Follower.dragging) {
                                completed = 1;
                            }
                            break;
                        case 9:
                            if (Follower.inputMode == 2) {
                                completed = 1;
                            }
                            break;
                        case 14:
                            // Kinds 14 and 12 fall through into 11 and 13, so each also completes
                            // on the inside-with-key rule, and all four widen the allowed inputs
                            // by 0x6810.
                            if (Follower.leader != null && Follower.leader.groupState == 5) {
                                completed = 1;
                            }
                        case 12:
                            if (Follower.target != null && Follower.target.type == 5) {
                                completed = 1;
                            }
                        case 11:
                        case 13:
                            if (inside != 0 && keyHeld) {
                                completed = 1;
                            }

                            inputs |= 0x6810;
                            if (Follower.inputMode == 2) {
                                // In input mode 2, key bit 0x4000 is forced on.
                                GameCanvas.keyFlags |= 0x4000;
                            }
                            break;
                        default:
                            break;
                    }

                    // A completed marker sets flag 0x8000, fires link 3, stops being
                    // currentObjective and calls drawHud(7, 0, 0).
                    if (completed != 0) {
                        this.flags |= 0x8000;
                        this.triggerLink(3, this.id);
                        if (GameCanvas.currentObjective == this) {
                            GameCanvas.currentObjective = null;
                        }

                        GameCanvas.drawHud(7, 0, 0);
                        break;
                    }

                    if (inside != 0) {
                        GameCanvas.drawHud(5, 0, this.params[8]);
                    } else {
                        GameCanvas.drawHud(5, 0, this.params[7]);
                    }

                    // Inputs outside the allowed set are dropped for this tick.
                    GameCanvas.keyFlags &= inputs;
                    break;
                }
                case 42:
                    if (Follower.leader != null && GameCanvas.containsPoint(this.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                        // Type 42 fills the load fields. params[2] and params[3] are tile
                        // coordinates read as unsigned bytes and turned into pixels: 5 becomes 80
                        // with tileShift 4.
                        GameCanvas.loadTarget = (byte) this.params[1];
                        GameCanvas.loadX = (short) ((this.params[2] & 0xff) << GameCanvas.tileShift);
                        GameCanvas.loadY = (short) ((this.params[3] & 0xff) << GameCanvas.tileShift);
                        GameCanvas.lockInput = this.params[4] > 0;
                        GameCanvas.entryDirection = this.params[5];
                        // screenState becomes 9, and flag 8 is cleared, only when loadTarget
                        // differs from currentArea and is not -1.
                        if (GameCanvas.loadTarget != GameCanvas.currentArea && GameCanvas.loadTarget != -1) {
                            GameCanvas.screenState = 9;
                            this.flags &= -9;
                        }
                    }
                    break;
                case 44:
                    // Type 44 moves from animation 1 to animation 2 when 1 ends.
                    if (this.state == 1 && this.animDone) {
                        this.setState(2);
                    }
                    break;
                case 45:
                    // Type 45 shows animation 3 and leaves its list once its animation ends with
                    // no health left.
                    if (this.health <= 0 && this.animDone) {
                        this.setState(3);
                        this.unregister();
                    }
                    break;
                case 46: {
                    if (this.health <= 0) {
                        // A type 46 with no health calls addScore(10) and playSound(1) on the
                        // fourth frame of its animation.
                        if (this.frameTick == 3) {
                            GameCanvas.addScore(10);
                            GameCanvas.playSound(1);
                        }

                        short targetSlot = this.params[7];
                        // When that animation ends, it leaves its list and the grid, then releases
                        // its target in params[7] unless another living type 46 still points at
                        // it.
                        if (this.animDone) {
                            this.unregister();
                            this.unlinkFromGrid();
                            if (targetSlot != -1) {
                                Actor target;
                                if ((target = GameCanvas.sprites[targetSlot]).health > 0) {
                                    // Each pass sets 0x4000000 on the target, and the bit is
                                    // cleared on finding another living type 46 with a positive id
                                    // pointing at the same target. The bit therefore survives only
                                    // when no such actor is found.
                                    for (int n = 0; n < GameCanvas.activeEntities.size(); n++) {
                                        target.flags |= 0x4000000;
                                        Actor other;
                                        short otherSlot;
                                        if ((other = (Actor) GameCanvas.activeEntities.elementAt(n)).type == 46 && other != this && other.health > 0
                                                && other.id > 0 && (otherSlot = other.params[7]) != -1 && GameCanvas.sprites[otherSlot] == target) {
                                            target.flags &= 0xfbffffff;
                                            break;
                                        }
                                    }

                                    if ((target.flags & 0x4000000) != 0) {
                                        // A target with params[7] 1 and params[5] at most 0 is
                                        // left as it is. This break leaves the whole type 46
                                        // branch, so missionResults[3] and link 3 below are
                                        // skipped too.
                                        if (target.params[7] == 1 && target.params[5] <= 0) {
                                            break;
                                        }

                                        if ((target.flags & 8) != 0) {
                                            // Released targets, and the partner in params[8], play
                                            // animation 1 with facing bit 0x20000, mirrored when
                                            // their params[6] is 6.
                                            target.setAnimationFacing(131073, target.params[6] == 6);
                                        }

                                        short partnerSlot;
                                        if ((partnerSlot = this.params[8]) != -1) {
                                            Actor partner;
                                            if ((partner = GameCanvas.sprites[partnerSlot]).params[7] == 1 && partner.params[5] <= 0) {
                                                break;
                                            }

                                            partner.setAnimationFacing(131073, partner.params[6] == 6);
                                        }
                                    }
                                } else {
                                    short partnerSlot;
                                    if ((partnerSlot = this.params[8]) != -1) {
                                        Actor partner;
                                        if ((partner = GameCanvas.sprites[partnerSlot]).params[7] == 1 && partner.params[5] <= 0) {
                                            break;
                                        }

                                        partner.setAnimationFacing(131073, partner.params[6] == 6);
                                    }
                                }
                            }

                            // In altMode each such defeat adds computeScore(false) to scopeScore.
                            if (GameCanvas.altMode) {
                                GameCanvas.scopeScore += GameCanvas.computeScore(false);
                            }

                            GameCanvas.missionResults[3]++;
                            this.triggerLink(3, this.id);
                        }
                        break;
                    }

                    // While escortCountdown is positive, the actor watches the follower behind the
                    // leader. When that follower's y lies between box bottom - 76 and bottom + 20,
                    // it faces it, and on every 61st tick in range sets that follower's health to
                    // 1.
                    if (GameCanvas.escortCountdown > 0) {
                        short[] area = this.getBounds();
                        if (Follower.leader.next != null) {
                            if (Follower.leader.next.posY - 40 >= area[3] - 116 && Follower.leader.next.posY - 20 <= area[3]) {
                                this.cooldown = 1;
                                this.setAnimationFacing(131103, this.posX > Follower.leader.next.posX);
                                if (++this.stateTimer > 60) {
                                    this.setAnimationFacing(131097, this.posX > Follower.leader.next.posX);
                                    Follower.leader.next.health = 1;
                                    this.stateTimer = 0;
                                }
                                break;
                            }

                            // Out of range, the count continues only if it has already started.
                            if (this.stateTimer > 0 && ++this.stateTimer > 60) {
                                this.setAnimationFacing(131097, this.posX > Follower.leader.next.posX);
                                Follower.leader.next.health = 1;
                                this.stateTimer = 0;
                            }
                        }
                        break;
                    }

                    Actor target = null;
                    short targetSlot;
                    // If the target is off every list, the actor switches to the partner in
                    // params[8]. It removes itself when the partner is off its list too, or when
                    // there is no partner and mode 3 is neither current nor previous.
                    if ((targetSlot = this.params[7]) != -1 && ((target = GameCanvas.sprites[targetSlot]).flags & 8) == 0) {
                        short partnerSlot;
                        if ((partnerSlot = this.params[8]) != -1) {
                            if (((target = GameCanvas.sprites[partnerSlot]).flags & 8) == 0) {
                                this.unlinkFromGrid();
                                this.unregister();
                            }
                        } else if (this.prevMode != 3 && this.mode != 3) {
                            this.unlinkFromGrid();
                            this.unregister();
                        }
                    }

                    // Mode 6 calls onHit with 20 on the target, and on the partner if different,
                    // while the target stays registered. Once it is not, an actor that came from
                    // mode 3 drops the target and returns to its saved state and mode; any other
                    // removes itself.
                    if (this.mode == 6) {
                        if (targetSlot != -1) {
                            if ((target.flags & 8) != 0) {
                                this.cooldown = 0;
                                target.onHit(this, 20);
                                short partnerSlot;
                                if ((partnerSlot = this.params[8]) != -1 && target != GameCanvas.sprites[partnerSlot]) {
                                    GameCanvas.sprites[partnerSlot].onHit(this, 20);
                                }
                                break;
                            }

                            if (this.prevMode == 3) {
                                if ((this.flags & 1) != 0) {
                                    this.flags &= -2;
                                }

                                this.params[7] = -1;
                                this.state = this.prevState;
                                this.mode = this.prevMode;
                            } else {
                                this.unlinkFromGrid();
                                this.unregister();
                            }

                            this.stateTimer = 0;
                        }
                        break;
                    }

                    if (this.mode == 1) {
                        if (targetSlot != -1) {
                            // Mode 1 waits params[11] * 15 ticks, or until the target moves, then
                            // switches to mode 4; with params[11] 2 that is 30 ticks. The count
                            // pauses while cursorMode is set.
                            if (!GameCanvas.cursorMode) {
                                this.stateTimer++;
                            }

                            short wait = this.params[11];
                            if (this.stateTimer <= wait * 15 && target.velX == 0) {
                                break;
                            }

                            this.prevState = this.state;
                            this.prevMode = this.mode;
                            this.mode = 4;
                            this.stateTimer = 0;
                        }
                        break;
                    }

                    if (this.mode == 7) {
                        // Mode 7 goes to mode 5 if params[12] names a marker. Otherwise it shows
                        // animation 24, lowers timer every 15th frame, and switches to mode 4 once
                        // timer falls below -2.
                        if (this.params[12] != -1) {
                            this.mode = 5;
                        } else {
                            this.setAnimationFacing(262168, true);
                            if (GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0 && --this.timer < -2) {
                                this.mode = 4;
                                this.timer = 0;
                            }
                        }

                        this.stateTimer = 0;
                        this.velX = 0;
                        break;
                    }

                    if (this.mode == 4) {
                        this.velX = 0;
                        if (targetSlot != -1) {
                            this.cooldown = 1;
                            // Mode 4 faces the target, with an animation that depends on the
                            // target's state.
                            if (target.state == 11) {
                                this.setAnimationFacing(131101, target.posX < this.posX);
                            } else if (this.state != 38) {
                                this.setAnimationFacing(131103, target.posX < this.posX);
                            }

                            if (!GameCanvas.cursorMode) {
                                this.stateTimer++;
                            }

                            // The wait is params[10] * 15 ticks, shortened in altMode by 2, 4 or 6
                            // units at attack levels 2, 3 and 4 when positive. params[10] 5 at
                            // level 3 gives 15 ticks.
                            short wait = this.params[10];
                            if (GameCanvas.altMode) {
                                if (GameCanvas.attackLevel == 2) {
                                    if (wait > 0) {
                                        wait -= 2;
                                    }
                                } else if (GameCanvas.attackLevel == 3) {
                                    if (wait > 0) {
                                        wait -= 4;
                                    }
                                } else if (GameCanvas.attackLevel == 4 && wait > 0) {
                                    wait -= 6;
                                }
                            }

                            // The switch also comes early, after 15 ticks, when the actor came
                            // from mode 3 and the target's params[7] is 2.
                            if (this.stateTimer <= wait * 15 && (this.stateTimer <= 15 || this.prevMode != 3 || target.params[7] != 2)) {
                                break;
                            }

                            // Coming from mode 3 clears params[10], so later waits in mode 4 last
                            // a single tick.
                            if (this.prevMode == 3) {
                                this.params[10] = 0;
                            }

                            if (target != null) {
                                // The animation depends on the current state. State 16 plays code
                                // 262159 (animation 15, unflipped by bit 0x40000) on both the
                                // actor and the target.
                                if (this.state == 29) {
                                    this.setAnimationFacing(131100, target.posX < this.posX);
                                } else if (this.state != 16) {
                                    this.setAnimationFacing(131097, target.posX < this.posX);
                                } else {
                                    this.setAnimationFacing(262159, this.velX < 0);
                                    target.setAnimationFacing(262159, this.velX < 0);
                                }

                                this.velX = 0;
                            }

                            this.stateTimer = 0;
                            this.mode = 6;
                            break;
                        }

                        // With no target, mode 4 returns to the saved mode and animation.
                        this.mode = this.prevMode;
                        this.setState(this.prevState);
                        this.velX = 0;
                        break;
                    }

                    if (this.mode == 2) {
                        // Mode 2 walks params[9] pixels at one pixel a tick: state 19 walks right,
                        // 20 pauses, 21 walks left, 22 pauses, then 19 again. With params[9] 30,
                        // each walk takes 30 ticks.
                        short distance = this.params[9];
                        if (targetSlot != -1) {
                            if (!GameCanvas.cursorMode) {
                                this.stateTimer++;
                            }

                            // A moving target, or a wait past params[11] * 15 ticks, switches the
                            // actor to mode 4.
                            if (this.stateTimer > this.params[11] * 15 || target.velX != 0) {
                                this.prevState = this.state;
                                this.prevMode = this.mode;
                                this.mode = 4;
                                this.stateTimer = 0;
                                break;
                            }
                        }

                        if (this.state == 21) {
                            this.velX = -1;
                            this.timer++;
                            if (distance <= Math.abs(this.velX) * this.timer) {
                                this.setState(22);
                                this.timer = 0;
                                this.velX = 0;
                            }
                        } else if (this.state == 19) {
                            this.velX = 1;
                            this.timer++;
                            if (distance <= Math.abs(this.velX) * this.timer) {
                                this.setState(20);
                                this.timer = 0;
                                this.velX = 0;
                            }
                        }

                        if (this.state == 20) {
                            // Pauses count every 15th frame and end when timer passes 2, that is
                            // after three counted frames.
                            if (GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0 && ++this.timer > 2) {
                                this.setState(21);
                                this.timer = 0;
                            }
                            break;
                        }

                        if (this.state == 22 && GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0 && ++this.timer > 2) {
                            this.setState(19);
                            this.timer = 0;
                        }
                        break;
                    }

                    if (this.mode == 3) {
                        // Mode 3 walks the same way until it reaches animation 39 (code 65575
                        // carries bit 0x10000). State 20 leads into it mirrored and state 22
                        // unmirrored, and here the pauses end after two counted frames.
                        if (this.state != 39 && this.stateTimer == 0) {
                            short distance = this.params[9];
                            if (this.state == 21) {
                                this.velX = -1;
                                this.timer++;
                                if (distance <= Math.abs(this.velX) * this.timer) {
                                    this.setState(22);
                                    this.timer = 0;
                                    this.velX = 0;
                                }
                            } else if (this.state == 19) {
                                this.velX = 1;
                                this.timer++;
                                if (distance <= Math.abs(this.velX) * this.timer) {
                                    this.setState(20);
                                    this.timer = 0;
                                    this.velX = 0;
                                }
                            }

                            if (this.state == 20) {
                                if (GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0 && ++this.timer > 1) {
                                    this.setAnimationFacing(65575, false);
                                    this.timer = 0;
                                }
                                break;
                            }

                            if (this.state == 22 && GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0 && ++this.timer > 1) {
                                this.setAnimationFacing(65575, true);
                                this.timer = 0;
                            }
                            break;
                        }

                        // In animation 39, or once stateTimer is running, it waits params[11] * 15
                        // ticks before mode 4. In the last 15 of them, the target starts animation
                        // 1 unless its params[7] is 1 with params[5] at most 0.
                        if (targetSlot != -1) {
                            if (!GameCanvas.cursorMode) {
                                this.stateTimer++;
                            }

                            if (this.stateTimer > this.params[11] * 15) {
                                this.prevState = this.state;
                                this.prevMode = this.mode;
                                this.mode = 4;
                                this.stateTimer = 0;
                                break;
                            }

                            if (this.stateTimer > (this.params[11] - 1) * 15 && (target.params[7] != 1 || target.params[5] > 0)) {
                                target.setAnimationFacing(131073, target.params[6] == 6);
                            }
                        }
                        break;
                    }

                    if (this.mode == 5) {
                        // Mode 5 walks three pixels a tick toward the actor in params[12] and
                        // stops within 6 pixels of it. A marker whose params[2] is 13 removes the
                        // actor on arrival.
                        short markerSlot = this.params[12];
                        Actor marker = GameCanvas.sprites[markerSlot];
                        if (this.posX > marker.posX - 7 && this.posX < marker.posX + 7) {
                            this.velX = 0;
                            if (marker.params[2] == 13) {
                                this.unregister();
                                this.unlinkFromGrid();
                                break;
                            }

                            this.setAnimationFacing(262168, true);
                            // pathAction is used as a tick counter here. The actor returns to mode
                            // 4 after 17 ticks at the marker.
                            if (this.pathAction++ > 15) {
                                this.pathAction = 0;
                                this.mode = 4;
                                this.timer = 0;
                                this.velX = 0;
                            }
                            break;
                        }

                        this.setAnimationFacing(131095, this.posX > marker.posX);
                        this.velX = (byte) (this.posX > marker.posX ? -3 : 3);
                        this.timer = 0;
                    }
                    break;
                }
                case 47: {
                    if (this.health <= 0 && this.animDone) {
                        // A type 47 with no health leaves its list, holds its last frame and
                        // leaves the grid once its animation ends.
                        this.unregister();
                        this.setFrame(this.getFrameCount() - 1);
                        this.unlinkFromGrid();
                        GameCanvas.enemyAlert = false;
                        // Message 58 is queued when cooldowns[14] was set, which onHit does for
                        // any source that is not type 46.
                        if (GameCanvas.cooldowns[14] > 0 && !GameCanvas.altMode) {
                            GameCanvas.queueMessage(58, (byte) 1, 0);
                            GameCanvas.cooldowns[14] = 0;
                        }

                        // A positive params[8] makes this defeat call endMission.
                        if (this.params[8] > 0) {
                            GameCanvas.endMission(this, -1);
                            GameCanvas.activeGroups = 1;
                        }

                        this.triggerLink(2, this.id);
                        if (GameCanvas.altMode) {
                            // In altMode the score gains computeScore(true) and is held at zero or
                            // above.
                            GameCanvas.scopeScore += GameCanvas.computeScore(true);
                            if (GameCanvas.scopeScore < 0) {
                                GameCanvas.scopeScore = 0;
                            }
                            break;
                        }

                        // Once hits reach the mission limit in params[5], deaths is forced to 10.
                        // This switches type 58 defeats to removal in onFinished.
                        if (GameCanvas.comboCount >= GameCanvas.missionActor.params[5]) {
                            GameCanvas.endMission(this, -1);
                            GameCanvas.cooldowns[18] = 1;
                            deaths = 10;
                            GameCanvas.activeGroups = 1;
                        }
                        break;
                    }

                    short distance = this.params[5];
                    // A type 47 with params[7] 1 and a params[5] of zero or less stays where it
                    // is.
                    if (this.params[7] == 1 && distance <= 0) {
                        break;
                    }

                    // In state 1 it walks 2 pixels a tick in its facing. After params[5] pixels
                    // (30 ticks for 60), it leaves its list and the grid and adds one to
                    // escapedCount.
                    if (this.state == 1) {
                        this.velX = (byte) (this.isFlipped() ? -2 : 2);
                        this.timer++;
                    }

                    if (this.state != 10 && distance <= Math.abs(this.velX) * this.timer) {
                        this.velX = 0;
                        this.timer = 0;
                        this.unregister();
                        this.unlinkFromGrid();
                        GameCanvas.escapedCount++;
                        GameCanvas.cooldowns[9] = 20;
                    }
                    break;
                }
                case 49:
                    // On its first tick, a type 49 activates the actors in params[7] to
                    // params[12]. onFinished then sets status 1, so this block runs once.
                    if (this.status != 1) {
                        for (int n = 7; n < 13; n++) {
                            if (this.params[n] >= 0) {
                                if (GameCanvas.sprites[this.params[n]].type == 22) {
                                    // A type 22 member is triggered through slot 1 instead of
                                    // being registered.
                                    GameCanvas.sprites[this.params[n]].onTriggered(1, this.id, this.id);
                                    GameCanvas.setCursorMode(true, this.posX, this.posY);
                                } else {
                                    // A type 47 member sets timerVisible when escortCountdown is
                                    // negative and params[15] is 1.
                                    if (GameCanvas.sprites[this.params[n]].type == 47 && GameCanvas.escortCountdown < 0 && this.params[15] == 1) {
                                        GameCanvas.timerVisible = true;
                                    }

                                    GameCanvas.sprites[this.params[n]].register();
                                    GameCanvas.sprites[this.params[n]].flags |= 512;
                                    GameCanvas.sprites[this.params[n]].flags |= 16;
                                    GameCanvas.sprites[this.params[n]].linkToGrid();
                                    GameCanvas.sprites[this.params[n]].move(false, false);
                                    // A type 2 member starts the escort. The countdown comes from
                                    // params[4], and each follower behind the leader, up to the
                                    // first with no health, switches to sheet 28 and groupState 9
                                    // before Follower.beginAdvance runs.
                                    if (GameCanvas.sprites[this.params[n]].type == 2) {
                                        GameCanvas.escortCountdown = (byte) this.params[4];
                                        GameCanvas.escortState = 5;
                                        GameCanvas.activeGroups--;
                                        GameCanvas.timerVisible = false;
                                        GameCanvas.setCursorMode(true, this.posX, this.posY);
                                        for (Follower follower = Follower.leader.next; follower != null && follower.health > 0; follower = follower.next) {
                                            follower.sheetId = 28;
                                            follower.setAnimationForDirection(0, 0);
                                            follower.groupState = 9;
                                        }

                                        Follower.escortPhase = 1;
                                        Follower.beginAdvance();
                                    }
                                }
                            }
                        }

                        this.onFinished(true);
                        GameCanvas.activeWaveId = this.params[13];
                        // stateTimer holds the wave's time in steps of 15 frames, and the byte
                        // cast keeps only the low 8 bits of params[4].
                        this.stateTimer = (byte) this.params[4];
                        break;
                    }

                    // The wave clock ticks once every 15 frames.
                    if (GameCanvas.frameCounter > 0 && GameCanvas.frameCounter % 15 == 0) {
                        this.stateTimer--;
                    }

                    // When time is up, type 64 members leave the grid, members other than types 47
                    // and 2 drop to zero health, and the wave removes itself.
                    if (this.stateTimer <= 0) {
                        for (int n = 7; n < 13; n++) {
                            if (this.params[n] >= 0) {
                                if (GameCanvas.sprites[this.params[n]].type == 64) {
                                    GameCanvas.sprites[this.params[n]].unlinkFromGrid();
                                } else if (GameCanvas.sprites[this.params[n]].type != 47 && GameCanvas.sprites[this.params[n]].type != 2) {
                                    GameCanvas.sprites[this.params[n]].health = 0;
                                }
                            }
                        }

                        if (this.params[14] > 0) {
                            GameCanvas.cursorMode = false;
                            this.params[14] = -1;
                        }

                        GameCanvas.activeWaveId = -1;
                        this.unregister();
                        this.unlinkFromGrid();
                        GameCanvas.activeGroups--;
                        // In altMode the wave and its members are restored from their saved
                        // records.
                        if (GameCanvas.altMode) {
                            this.restoreState();
                            for (int n = 7; n < 13; n++) {
                                if (this.params[n] >= 0) {
                                    GameCanvas.sprites[this.params[n]].restoreState();
                                }
                            }

                            GameCanvas.updateRunningWave(this.id, false);
                            break;
                        }

                        // With no group left, the next waves in params[1] to params[3] start, each
                        // counted as a group.
                        if (GameCanvas.activeGroups <= 0) {
                            if (this.params[5] > -1) {
                                GameCanvas.queueMessage(this.params[5], (byte) 1, 30);
                            }

                            for (int n = 1; n < 4; n++) {
                                if (this.params[n] >= 0) {
                                    GameCanvas.sprites[this.params[n]].register();
                                    GameCanvas.sprites[this.params[n]].flags |= 512;
                                    GameCanvas.sprites[this.params[n]].linkToGrid();
                                    GameCanvas.sprites[this.params[n]].move(false, false);
                                    GameCanvas.activeGroups++;
                                }
                            }

                            // The stage is won when its last wave ends with no wave after it.
                            if (this.params[1] < 0 && this.params[2] < 0 && this.params[3] < 0) {
                                GameCanvas.endMission(this, 1);
                            }
                        }
                        break;
                    }

                    // elapsed is params[4] - stateTimer. During the first 3 steps, a wave with
                    // params[14] keeps the cursor on itself until takeFlag(262656, true) succeeds;
                    // a wave without params[14] jumps straight to step 4.
                    if (this.params[4] - this.stateTimer < 4) {
                        if (this.params[14] > 0) {
                            if (GameCanvas.takeFlag(262656, true)) {
                                this.stateTimer = (byte) (this.params[4] - 4);
                                break;
                            }

                            GameCanvas.setCursorMode(true, this.posX, this.posY);
                            break;
                        }

                        this.stateTimer = (byte) (this.params[4] - 4);
                        break;
                    }

                    // At steps 4 and 5, with a follower behind the leader, a wave with params[14]
                    // ends cursor mode. With no escort it only redraws; with one, the marker and
                    // leader move onto that follower and the camera pans there. Both paths set the
                    // clock to step 6.
                    if (this.params[4] - this.stateTimer <= 5 && Follower.leader.next != null) {
                        if (this.params[14] > 0 && GameCanvas.cursorMode) {
                            if (GameCanvas.escortCountdown < 0) {
                                GameCanvas.setCursorMode(false, (short) 0, (short) 0);
                                this.stateTimer = (short) (this.params[4] - 6);
                                GameCanvas.redrawBackdrop = true;
                                GameCanvas.updateCamera();
                                GameCanvas.updateCamera();
                                GameCanvas.updateCamera();
                                break;
                            }

                            Follower.marker.posX = Follower.leader.next.posX;
                            Follower.marker.posY = Follower.leader.next.posY;
                            Follower.leader.posX = Follower.leader.next.posX;
                            Follower.leader.posY = Follower.leader.next.posY;
                            GameCanvas.startPan(Follower.marker.posX, Follower.marker.posY, 1);
                            Follower.leader.updateGridCell();
                            this.stateTimer = (short) (this.params[4] - 6);
                            GameCanvas.updateCamera();
                            GameCanvas.updateCamera();
                            GameCanvas.updateCamera();
                            Follower.marker.posY += 36;
                            GameCanvas.redrawBackdrop = true;
                            GameCanvas.cursorMode = false;
                        }
                        break;
                    }

                    // This test is the same as stateTimer < 5. During those steps cursorMode is
                    // cleared and every member gets cooldown 1.
                    if (this.params[4] - this.stateTimer > this.params[4] - 5) {
                        GameCanvas.cursorMode = false;
                        for (int n = 7; n < 13; n++) {
                            if (this.params[n] >= 0) {
                                GameCanvas.sprites[this.params[n]].cooldown = 1;
                            }
                        }
                        break;
                    }

                    // After its first tick, the wave checks whether any member other than type 64
                    // is still on a list.
                    if (this.status == 1) {
                        int cleared = 1;
                        if (GameCanvas.cursorMode && this.params[14] > 0) {
                            if (GameCanvas.escortCountdown < 0) {
                                GameCanvas.setCursorMode(false, (short) 0, (short) 0);
                                GameCanvas.redrawBackdrop = true;
                            } else {
                                Follower.marker.posX = Follower.leader.next.posX;
                                Follower.marker.posY = Follower.leader.next.posY;
                                Follower.leader.posX = Follower.leader.next.posX;
                                Follower.leader.posY = Follower.leader.next.posY;
                                GameCanvas.startPan(Follower.marker.posX, Follower.marker.posY, 1);
                                GameCanvas.updateCamera();
                                Follower.leader.updateGridCell();
                                GameCanvas.cursorMode = false;
                            }
                        }

                        for (int n = 7; n < 13; n++) {
                            if (this.params[n] >= 0 && GameCanvas.sprites[this.params[n]].type != 64 && (GameCanvas.sprites[this.params[n]].flags & 8) != 0) {
                                cleared = 0;
                                break;
                            }
                        }

                        // params[6] is a grace count that drops only on cleared ticks. With
                        // params[6] 2, the wave must be clear on three ticks before it ends.
                        if (cleared != 0 && --this.params[6] < 0) {
                            GameCanvas.cursorMode = false;
                            GameCanvas.activeWaveId = -1;
                            int hasNext = 0;
                            for (int n = 1; n < 4; n++) {
                                if (this.params[n] >= 0) {
                                    hasNext = 1;
                                }
                            }

                            // altMode never chains to further waves.
                            if (GameCanvas.altMode) {
                                hasNext = 0;
                            }

                            // A last wave removes itself. Outside altMode it calls endMission with
                            // 1 once no group is left.
                            if (hasNext == 0) {
                                this.unregister();
                                this.unlinkFromGrid();
                                GameCanvas.activeGroups--;
                                if (GameCanvas.altMode) {
                                    this.restoreState();
                                    // allDefeated stays 1 unless a type 46 member still has
                                    // health.
                                    int allDefeated = 1;
                                    for (int n = 7; n < 13; n++) {
                                        if (this.params[n] >= 0) {
                                            if (GameCanvas.sprites[this.params[n]].type == 46 && GameCanvas.sprites[this.params[n]].health > 0) {
                                                allDefeated = 0;
                                            }

                                            GameCanvas.sprites[this.params[n]].restoreState();
                                        }
                                    }

                                    GameCanvas.updateRunningWave(this.id, false);
                                    if (allDefeated != 0) {
                                        // In arena mode, clearing a wave with no type 46 left
                                        // standing lowers elapsedSeconds by a step that depends on the
                                        // wave level.
                                        if (GameCanvas.attackLevel == 1) {
                                            GameCanvas.elapsedSeconds -= 8;
                                            GameCanvas.queueMessage(1033, (byte) 0, 0);
                                            break;
                                        }

                                        if (GameCanvas.attackLevel == 2) {
                                            GameCanvas.elapsedSeconds -= 6;
                                            GameCanvas.queueMessage(1034, (byte) 0, 0);
                                            break;
                                        }

                                        if (GameCanvas.attackLevel == 3) {
                                            GameCanvas.elapsedSeconds -= 4;
                                            GameCanvas.queueMessage(1035, (byte) 0, 0);
                                            break;
                                        }

                                        GameCanvas.elapsedSeconds -= 2;
                                        GameCanvas.queueMessage(1036, (byte) 0, 0);
                                    }
                                    break;
                                }

                                this.params[14] = -1;
                                for (int n = 7; n < 13; n++) {
                                    if (this.params[n] >= 0 && GameCanvas.sprites[this.params[n]].type == 64) {
                                        GameCanvas.sprites[this.params[n]].unlinkFromGrid();
                                    }
                                }
                                if (GameCanvas.activeGroups <= 0) {
                                    GameCanvas.endMission(this, 1);
                                }
                                break;
                            }

                            // With more waves to come, they start only when at most one group is
                            // active. The wave removes itself, queues message params[5] and starts
                            // each wave named in params[1] to params[3].
                            if (GameCanvas.activeGroups <= 1) {
                                this.unregister();
                                this.unlinkFromGrid();
                                this.params[14] = -1;
                                for (int n = 7; n < 13; n++) {
                                    if (this.params[n] >= 0 && GameCanvas.sprites[this.params[n]].type == 64) {
                                        GameCanvas.sprites[this.params[n]].unlinkFromGrid();
                                    }
                                }

                                if (GameCanvas.activeGroups > 0) {
                                    GameCanvas.activeGroups--;
                                }

                                if (this.params[5] > -1) {
                                    GameCanvas.queueMessage(this.params[5], (byte) 1, 30);
                                }

                                for (int n = 1; n < 4; n++) {
                                    if (this.params[n] >= 0) {
                                        GameCanvas.sprites[this.params[n]].register();
                                        GameCanvas.sprites[this.params[n]].flags |= 512;
                                        GameCanvas.sprites[this.params[n]].linkToGrid();
                                        GameCanvas.sprites[this.params[n]].move(false, false);
                                        GameCanvas.activeGroups++;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 51:
                    // Type 51 runs only while gameState is 0.
                    if (GameCanvas.gameState == 0) {
                        if (this.params[3] > -1) {
                            // While the actor in params[3] has health, stateTimer cycles 0 to 31,
                            // and at 10 it triggers params[6] if that actor lacks flag 512. Once
                            // it has none, stateTimer becomes 46, so this actor ends on the same
                            // tick.
                            if (GameCanvas.sprites[this.params[3]].health > 0) {
                                if (this.stateTimer == 10 && this.params[6] > -1 && (GameCanvas.sprites[this.params[6]].flags & 512) == 0) {
                                    GameCanvas.sprites[this.params[6]].onTriggered(1, this.id, this.id);
                                }

                                if (this.stateTimer > 30) {
                                    this.stateTimer = 0;
                                }
                            } else {
                                this.stateTimer = 46;
                            }
                        }

                        // Past 45, cooldowns[23] is set to -1, the actor leaves its list and the
                        // grid, and params[6] is triggered if it still lacks flag 512.
                        if (this.stateTimer++ > 45) {
                            GameCanvas.cooldowns[23] = -1;
                            this.unregister();
                            this.unlinkFromGrid();
                            if (this.params[6] > -1 && (GameCanvas.sprites[this.params[6]].flags & 512) == 0) {
                                GameCanvas.sprites[this.params[6]].onTriggered(1, this.id, this.id);
                            }
                            break;
                        }

                        // After 3 ticks, cooldowns[23] is set to 1 and alertId and alertType take
                        // params[2] and params[5].
                        if (this.stateTimer > 3) {
                            GameCanvas.cooldowns[23] = 1;
                            GameCanvas.alertId = this.params[2];
                            GameCanvas.alertType = this.params[5];
                        }
                    }
                    break;
                case 57:
                    // Type 57 shows animation 2 and leaves its list after animation 0 ends.
                    if (this.state == 0 && this.animDone) {
                        this.setState(2);
                        this.unregister();
                    }
                    break;
                case 58:
                    // A type 58 with status 1 skips the rest but still moves below.
                    if (this.status == 1) {
                        break;
                    }

                    // A defeated one clears flag 8, leaves queuedList and stops here.
                    if (this.status != 0) {
                        this.flags &= -9;
                        queuedList.removeElement(this);
                        return;
                    }

                    // A type 58 with params[11] 10 and a path only moves along that path.
                    if (this.params[10] >= 0 && this.params[11] == 10) {
                        break;
                    }

                    // Animation 16 hands over to animation 11 when it ends.
                    if (this.type == 58 && 16 == this.state && this.animDone) {
                        this.switchAnimation(11, true);
                    }

                    // With flag 0x10000, the actor depends on the actors in params[13] and
                    // params[14]. The loop stops at the first slot holding one with health.
                    if ((this.flags & 0x10000) == 65536) {
                        int slot;
                        Actor guard;
                        for (slot = 13; slot <= 14 && (this.params[slot] < 0 || (guard = (Enemy) GameCanvas.sprites[this.params[slot]]) == null || guard.health <= 0); slot++) {
                        }

                        // When neither has health, the actor gets status 1 and mode 0 and lowers
                        // kills. Message 47 is queued if params[11] is not 10 and kills stays
                        // positive.
                        if (slot > 14) {
                            this.status = 1;
                            if (this.type == 58) {
                                this.mode = 0;
                            }

                            this.setAnimationForDirection(this.mode, this.direction);
                            GameCanvas.statusChanged = true;
                            kills--;
                            if (this.params[11] != 10 && kills > 0) {
                                GameCanvas.queueMessage(47, (byte) 1, 0);
                            }
                        }
                    }
                    // break countdown skips movement and goes straight to the drain check.
                    break countdown;
                case 59: {
                    // Type 59 calls replaceTileValues with 6 and 7 over its box while cooldown
                    // climbs from -30.
                    if (this.cooldown < -1) {
                        short[] area;
                        GameCanvas.replaceTileValues((area = this.getBounds())[0], area[1], area[2], area[3], 6, 7);
                        this.cooldown++;
                        break;
                    }

                    // A stateTimer beyond ±1 is a pause at one end of travel; 30 or -30 lasts 29
                    // ticks.
                    if (this.stateTimer < -1) {
                        this.stateTimer++;
                        break;
                    }

                    if (this.stateTimer > 1) {
                        this.stateTimer--;
                        break;
                    }

                    // A moving type 59 first calls replaceTileValues with the pair reversed over
                    // its whole travel strip, then with 6 and 7 over its new box at the end.
                    if (this.params[9] > 0 || this.params[10] > 0) {
                        if (this.params[9] > 0) {
                            GameCanvas.replaceTileValues(this.params[7], this.params[8], this.params[7] + GameCanvas.tileSize * (this.params[9] + this.params[11] + 2),
                                    this.params[8] + GameCanvas.tileSize * this.params[11], 7, 6);
                        } else if (this.params[10] > 0) {
                            GameCanvas.replaceTileValues(this.params[7], this.params[8], this.params[7] + GameCanvas.tileSize * this.params[11],
                                    this.params[8] + GameCanvas.tileSize * (this.params[10] + this.params[11] + 3), 7, 6);
                        }

                        // It moves 2 pixels along whichever axis has a length: forward while
                        // stateTimer is negative, back while positive, and not at all at 0.
                        int stepH = 0;
                        int stepV = 0;
                        if (this.params[9] > 0) {
                            if (this.stateTimer < 0) {
                                stepH = 2;
                            } else if (this.stateTimer > 0) {
                                stepH = -2;
                            }
                        }

                        if (this.params[10] > 0) {
                            if (this.stateTimer < 0) {
                                stepV = 2;
                            } else if (this.stateTimer > 0) {
                                stepV = -2;
                            }
                        }

                        short newX = (short) (stepH + this.posX);
                        short newY = (short) (stepV + this.posY);
                        // Reaching an end clamps the position and sets stateTimer to -30 or 30.
                        // Horizontally, the ends are params[7] + 30 and params[7] + tileSize *
                        // (params[9] + params[11]).
                        if (this.params[9] > 0) {
                            if (newX <= this.params[7] + 30) {
                                newX = (short) (this.params[7] + 30);
                                this.stateTimer = -30;
                            } else if (newX >= this.params[7] + GameCanvas.tileSize * (this.params[9] + this.params[11])) {
                                newX = (short) (this.params[7] + GameCanvas.tileSize * (this.params[9] + this.params[11]));
                                this.stateTimer = 30;
                            }
                        }

                        if (this.params[10] > 0) {
                            if (newY <= this.params[8]) {
                                newY = this.params[8];
                                this.stateTimer = -30;
                            } else if (newY >= this.params[8] + GameCanvas.tileSize * (this.params[10] + this.params[11])) {
                                newY = (short) (this.params[8] + GameCanvas.tileSize * (this.params[10] + this.params[11]));
                                this.stateTimer = 30;
                            }
                        }

                        this.posX = newX;
                        this.posY = newY;
                    }

                    short[] area;
                    GameCanvas.replaceTileValues((area = this.getBounds())[0], area[1], area[2], area[3], 6, 7);
                    break;
                }
                case 60:
                    // Type 60 runs a fixed cycle only while it is Follower.controlTargetId: 0 to 2
                    // while waitingForTarget, 2 to 4 when 2 ends, 4 to 3 once the leader leaves
                    // groupState 11, and 3 back to 0, which resets controlTargetId to -2.
                    if (this.state == 0 && this.id == Follower.controlTargetId && Follower.waitingForTarget) {
                        this.setState(2);
                        break;
                    }

                    if (this.state == 2 && this.id == Follower.controlTargetId) {
                        if (this.animDone) {
                            this.setState(4);
                        }

                        // During state 2, every follower is held in groupState 11.
                        for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                            follower.groupState = 11;
                        }
                        break;
                    }

                    if (this.state == 4 && this.id == Follower.controlTargetId && Follower.leader != null && Follower.leader.groupState != 11) {
                        this.setState(3);
                        break;
                    }

                    if (this.state == 3 && this.id == Follower.controlTargetId && this.animDone) {
                        this.setState(0);
                        Follower.controlTargetId = -2;
                        Follower.waitingForTarget = false;
                    }
                    break;
                case 61:
                    // Type 61 calls sweepAttack with 200 when animation 0 ends and on 20 more
                    // ticks in state 1 (21 calls in all), then settles in state 2.
                    if (this.state == 0 && this.animDone) {
                        GameCanvas.sweepAttack(this, 200);
                        this.setState(1);
                        this.stateTimer = 20;
                        break;
                    }

                    if (this.state == 1) {
                        GameCanvas.sweepAttack(this, 200);
                        if (--this.stateTimer <= 0) {
                            this.setState(2);
                        }
                    }
                    break;
                case 65: {
                    // Type 65 moves speed pixels a tick back and forth, with stateTimer measuring
                    // distance. For a positive params[6] it moves right until the count reaches
                    // params[6], then left until it passes twice that, then restarts at 1;
                    // negative values run the mirror image.
                    short speed = this.params[8];
                    if (this.params[6] > 0) {
                        if (this.stateTimer < this.params[6]) {
                            this.stateTimer += speed;
                            this.posX += speed;
                        }

                        if (this.stateTimer >= this.params[6]) {
                            this.stateTimer += speed;
                            this.posX -= speed;
                            if (this.stateTimer > this.params[6] << 1) {
                                this.stateTimer = 1;
                            }
                        }
                    } else if (this.params[6] < 0) {
                        if (this.stateTimer > this.params[6]) {
                            this.stateTimer -= speed;
                            this.posX -= speed;
                        }

                        if (this.stateTimer <= this.params[6]) {
                            this.stateTimer -= speed;
                            this.posX += speed;
                            if (this.stateTimer < this.params[6] << 1) {
                                this.stateTimer = -1;
                            }
                        }
                    }

                    // params[7] works the same way on posY, restarting at -1.
                    if (this.params[7] > 0) {
                        this.stateTimer += speed;
                        if (this.stateTimer < this.params[7]) {
                            this.posY += speed;
                        }

                        if (this.stateTimer > this.params[7]) {
                            this.posY -= speed;
                            if (this.stateTimer > this.params[7] << 1) {
                                this.stateTimer = -1;
                            }
                        }
                        break;
                    }

                    if (this.params[7] < 0) {
                        this.stateTimer -= speed;
                        if (this.stateTimer > this.params[7]) {
                            this.posY -= speed;
                        }

                        if (this.stateTimer < this.params[7]) {
                            this.posY += speed;
                            if (this.stateTimer < this.params[7] << 1) {
                                this.stateTimer = -1;
                            }
                        }
                    }
                    break;
                }
                case 66:
                    // Types 66 and 68 share one cycle. State 0 waits params[3] ticks (when
                    // positive) and plays state 1 once; state 2 plays out into 3 and triggers
                    // params[2] through slot 1; state 3 leaves the list.
                    if (this.state == 0) {
                        if (this.params[3] > 0 && ++this.stateTimer > this.params[3]) {
                            this.stateTimer = -1;
                            // state is set directly here, so frameTick carries over into the new
                            // animation.
                            this.state = 1;
                        }
                        break;
                    }

                    if (this.state == 1 && this.animDone) {
                        this.state = 0;
                        break;
                    }

                    if (this.state == 2 && this.animDone) {
                        this.setState(3);
                        if (this.params[2] > -1) {
                            GameCanvas.sprites[this.params[2]].onTriggered(1, this.id, this.id);
                        }
                        break;
                    }

                    if (this.state == 3) {
                        this.unregister();
                    }
                    break;
                case 68:
                    if (this.state == 0) {
                        if (this.params[3] > 0 && ++this.stateTimer > this.params[3]) {
                            this.stateTimer = -1;
                            this.state = 1;
                        }
                        break;
                    }

                    if (this.state == 1 && this.animDone) {
                        this.state = 0;
                        break;
                    }

                    if (this.state == 2 && this.animDone) {
                        this.setState(3);
                        if (this.params[2] > -1) {
                            GameCanvas.sprites[this.params[2]].onTriggered(1, this.id, this.id);
                        }
                        break;
                    }

                    if (this.state == 3) {
                        this.unregister();
                    }
                    break;
                case 72:
                    // Types 72, 80 and 81 show their last animation and leave their list once
                    // animation 0 ends.
                    if (this.state == 0 && this.animDone) {
                        this.setState(2);
                        this.unregister();
                    }
                    break;
                case 73:
                    // Type 73 checks every 10th frame whether the leader or any active type 58
                    // stands in its box. The first match fires links 1, 2 and 3 and removes the
                    // actor.
                    if (GameCanvas.frameCounter % 10 == 0) {
                        short[] area = this.getBounds();
                        if (Follower.leader != null && GameCanvas.containsPoint(area, Follower.leader.posX, Follower.leader.posY)) {
                            this.triggerLink(1, this.id);
                            this.triggerLink(2, this.id);
                            this.triggerLink(3, this.id);
                            this.unregister();
                            this.unlinkFromGrid();
                            break;
                        }

                        for (int n = 0; n < GameCanvas.activeEntities.size(); n++) {
                            Actor other;
                            if ((other = (Actor) GameCanvas.activeEntities.elementAt(n)).type == 58 && GameCanvas.containsPoint(area, other.posX, other.posY)) {
                                this.triggerLink(1, this.id);
                                this.triggerLink(2, this.id);
                                this.triggerLink(3, this.id);
                                this.unregister();
                                this.unlinkFromGrid();
                                // The break ends the scan right after unregister has changed
                                // activeEntities.
                                break;
                            }
                        }
                    }
                    break;
                case 74:
                    // Type 74 marks tile flag 7 over its box on every tick.
                    GameCanvas.fillRectFromBounds(this.getBounds(), 7, false);
                    break;
                case 80:
                    if (this.state == 0 && this.animDone) {
                        this.setState(1);
                        this.unregister();
                    }
                    break;
                case 81:
                    if (this.state == 0 && this.animDone) {
                        this.setState(1);
                        this.unregister();
                    }
                    break;
                case 84: {
                    // On its first tick, a type 84 queues message params[13].
                    if (this.stateTimer < 0) {
                        this.stateTimer = 1;
                        if (this.params[13] > -1) {
                            GameCanvas.queueMessage(this.params[13], (byte) 1, 30);
                        }
                    }

                    // Once waveProgress passes waveTimeLow, minSlot becomes 4. Passing waveTimeMid
                    // or waveTimeHigh also raises attackLevel from 2 to 3, or from 3 to 4.
                    int minSlot = 1;
                    if (GameCanvas.waveProgress > GameCanvas.waveTimeHigh) {
                        minSlot = 4;
                        if (GameCanvas.attackLevel == 3) {
                            GameCanvas.attackLevel = 4;
                        }
                    } else if (GameCanvas.waveProgress > GameCanvas.waveTimeMid) {
                        minSlot = 4;
                        if (GameCanvas.attackLevel == 2) {
                            GameCanvas.attackLevel = 3;
                        }
                    } else if (GameCanvas.waveProgress > GameCanvas.waveTimeLow) {
                        minSlot = 4;
                    }

                    // New groups spawn only while at most one is active, with up to 20 attempts to
                    // find a slot.
                    if (GameCanvas.activeGroups <= 1) {
                        for (int attempt = 0; attempt < 20; attempt++) {
                            int slot;
                            // nextInt() % 12 gives -11..11, and the sign is dropped. A slot below
                            // minSlot becomes minSlot + 1, so 2 becomes 5 when minSlot is 4.
                            if ((slot = GameCanvas.random.nextInt() % 12) < 0) {
                                slot = Math.abs(slot);
                            }

                            if (slot < minSlot || slot > 12) {
                                if (GameCanvas.frameCounter % 1 == 0) {
                                    slot = minSlot + 1;
                                } else {
                                    slot = 11;
                                }

                                if (slot > 12) {
                                    slot = 6;
                                }
                            }

                            // Above attack level 1 the last slot is not picked again; at level 1
                            // slots are taken in order after the last one.
                            if (GameCanvas.attackLevel > 1) {
                                if (slot == GameCanvas.lastSpawnSlot) {
                                    continue;
                                }
                            } else {
                                slot = GameCanvas.lastSpawnSlot + 1;
                            }

                            // A slot spawns only if it names an actor and updateRunningWave
                            // returns false for that actor's id.
                            if (this.params[slot] > 0 && !GameCanvas.updateRunningWave(GameCanvas.sprites[this.params[slot]].id, true)) {
                                GameCanvas.sprites[this.params[slot]].register();
                                GameCanvas.sprites[this.params[slot]].flags |= 512;
                                GameCanvas.sprites[this.params[slot]].flags |= 16;
                                GameCanvas.sprites[this.params[slot]].linkToGrid();
                                GameCanvas.sprites[this.params[slot]].move(false, false);
                                GameCanvas.activeGroups++;
                                GameCanvas.lastSpawnSlot = (short) slot;
                                // Spawning slot 12 at level 1 moves to level 2 and pushes
                                // waveProgress past waveTimeLow.
                                if (GameCanvas.attackLevel == 1 && GameCanvas.lastSpawnSlot == 12) {
                                    GameCanvas.attackLevel++;
                                    GameCanvas.waveProgress = GameCanvas.waveTimeLow + 1;
                                }
                                break;
                            }

                            if (attempt >= 20) {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 85:
                    // On its first tick, type 85 sets timerVisible, takes maxSquadSize from
                    // params[3], resets scopeScore and takes the three wave thresholds from
                    // params[5], [7] and [9]. It then activates params[1] and removes itself.
                    if (this.stateTimer < 0) {
                        GameCanvas.timerVisible = true;
                        GameCanvas.maxSquadSize = this.params[3];
                        GameCanvas.scopeScore = 0;
                        GameCanvas.waveTimeLow = this.params[5];
                        GameCanvas.waveTimeMid = this.params[7];
                        GameCanvas.waveTimeHigh = this.params[9];
                        if (this.params[1] > -1) {
                            GameCanvas.sprites[this.params[1]].register();
                            GameCanvas.sprites[this.params[1]].flags |= 512;
                            GameCanvas.sprites[this.params[1]].flags |= 16;
                            GameCanvas.sprites[this.params[1]].linkToGrid();
                            GameCanvas.sprites[this.params[1]].move(false, false);
                        }

                        this.unregister();
                        this.unlinkFromGrid();
                    }
                    break;
                case 87: {
                    int allDown = 1;
                    int allInside = 1;
                    short[] area = this.getBounds();
                    // Type 87 watches params[4] to params[11], and stateTimer keeps the index of
                    // the last one that still has health.
                    for (int n = 4; n < 12; n++) {
                        if (this.params[n] >= 0 && GameCanvas.sprites[this.params[n]].health > 0) {
                            allDown = 0;
                            this.stateTimer = this.params[n];
                            if (!GameCanvas.containsPoint(area, GameCanvas.sprites[this.params[n]].posX, GameCanvas.sprites[this.params[n]].posY)) {
                                allInside = 0;
                            }
                        }
                    }

                    // With all of them down, endMission is called with the last remembered one,
                    // and this actor leaves its list.
                    if (allDown != 0) {
                        this.onFinished(false);
                        GameCanvas.endMission(GameCanvas.sprites[this.stateTimer], -1);
                        this.unregister();
                        break;
                    }

                    // While every living one stands inside the box, link 3 fires on each tick.
                    if (allInside != 0) {
                        this.triggerLink(3, this.id);
                    }
                    break;
                }
                default:
                    break;
            }

            // Path following replaces velocity movement. The length check keeps short params
            // arrays from being read at index 10.
            if ((this.flags & 1048576) != 0 && this.params.length > 10 && this.params[10] >= 0) {
                this.followPath();
                return;
            }

            // Velocity moves the actor without collision checks, and the grid cell is refreshed
            // only when the actor moved.
            if (this.velX != 0 || this.velY != 0) {
                this.posX += this.velX;
                this.posY += this.velY;
                this.updateGridCell();
            }
            return;
        }

        // Flag 0x40000 drains one health point per tick and mirrors it to cooldowns[20]. Type 5
        // gets it from a slot 9 trigger and loses it on completion by the player.
        if ((this.flags & 262144) != 0) {
            this.health--;
            if (this.health <= 0) {
                this.onFinished(false);
                return;
            }

            GameCanvas.cooldowns[20] = this.health;
        }
    }

    /**
     * Moves along the path selected by params[10]; each 8-byte step holds the
     * target position, a speed flag, the step count and a wait count.
     */
    public final void followPath() {
        // Each step is 8 bytes: target x in bytes 0 and 1, y in bytes 2 and 3 (big-endian), the
        // action byte in 4, the step count in 5 and the wait count in 7.
        byte[] path = GameCanvas.paths[this.params[10]];
        // A new step starts only when both the move count and the wait count are used up.
        if (this.moveSteps + this.waitTicks == 0) {
            // pathOffset starts at -8, set in reset and restoreState, so the first advance lands on
            // offset 0 of the path.
            this.pathOffset += 8;
            if (this.pathOffset >= path.length) {
                // params[11] 1 loops the path from its first step.
                if (this.params[11] == 1) {
                    this.pathOffset = -8;
                    return;
                }

                // Otherwise the path ends: params[10] and the path bit are cleared, the target is
                // set to the current point, a type 58 finishes as completed, and a type 22 clears
                // cameraTarget.
                this.params[10] = -1;
                this.flags &= -1048577;
                this.targetX = this.posX;
                this.targetY = this.posY;
                if (this.type == 58) {
                    this.onFinished(true);
                    return;
                }

                if (this.type == 22) {
                    GameCanvas.cameraTarget = null;
                }
                return;
            }

            // Coordinates are unsigned and big-endian, so bytes 0x01 and 0x2C give 300.
            this.targetX = (short) ((path[this.pathOffset + 0] & 0xff) << 8 | path[this.pathOffset + 0 + 1] & 0xff);
            this.targetY = (short) ((path[this.pathOffset + 2] & 0xff) << 8 | path[this.pathOffset + 2 + 1] & 0xff);
            // The speed flag byte is kept in pathAction. Type 1 uses it below to choose between
            // modes 5 and 10. Type 46 reuses the same field as a tick counter in its mode 5.
            this.pathAction = (byte) (path[this.pathOffset + 4] & 0xff);
            this.moveSteps = (short) (path[this.pathOffset + 5] & 0xff);
            this.waitTicks = (short) (path[this.pathOffset + 7] & 0xff);
            // Movement per step is in 1/256 pixels. From x 100 to 135 in 10 steps, (35 << 8) / 10
            // = 896, which is 3.5 pixels a step.
            this.stepX = (short) ((this.targetX - this.posX << 8) / this.moveSteps);
            this.stepY = (short) ((this.targetY - this.posY << 8) / this.moveSteps);
            return;
        }

        if (this.moveSteps > 0) {
            this.subX += this.stepX;
            this.subY += this.stepY;
            // Whole pixels come from an arithmetic shift, and the fraction stays in the low 8
            // bits. With 896, the first step moves 3 and keeps 128, the second moves 4 and keeps
            // 0. A step of -384 moves -2 and keeps 128, then -1 and keeps 0.
            short dx = (short) (this.subX >> 8);
            short dy = (short) (this.subY >> 8);
            this.subX &= 0xff;
            this.subY &= 0xff;
            this.posX += dx;
            this.posY += dy;
            this.updateGridCell();
            // The direction is recomputed toward the target on each step. Type 58 uses animation
            // set 5, and type 1 uses set 5 when the action byte is 1 and set 10 otherwise.
            this.direction = GameCanvas.computeDirection(8, this.targetX - this.posX, this.targetY - this.posY);
            if (this.type == 58) {
                this.setAnimationForDirection(5, this.direction);
            }

            if (this.type == 1) {
                if (this.pathAction == 1) {
                    this.mode = 5;
                } else {
                    this.mode = 10;
                }

                this.setAnimationForDirection(this.mode, this.direction);
            }

            this.moveSteps--;
            return;
        }

        // Once the wait count runs out, the fractions are cleared, so the next segment starts on
        // whole pixels.
        this.waitTicks--;
        if (this.waitTicks == 0) {
            this.subX = 0;
            this.subY = 0;
        }
    }

    /** Advances the current animation by one frame, wrapping at its end. */
    public final void advanceFrame() {
        // Each animation wraps back to index 0. With 3 frames the index goes 1, 2, then 0, and
        // animDone is set for that one tick.
        this.animDone = false;
        this.frameTick++;
        short start = frameIndexTable[this.sheetId][this.state];
        int count = frameIndexTable[this.sheetId][this.state + 1] - start;
        if (this.frameTick >= count) {
            this.frameTick = 0;
            this.animDone = true;
        }

        this.frame = frameData[this.sheetId][start + this.frameTick] & 0xff;
    }

    /** Updates the regions and moves the actor to a neighbouring grid cell if needed. */
    public final void updateGridCell() {
        // The current regions are passed in as the previous pair for the lookup.
        byte[] regions = GameCanvas.findRegionsAt(this.posX, this.posY, new byte[]{this.firstRegion, this.secondRegion});
        if (this.firstRegion != regions[0] || this.secondRegion != regions[1]) {
            // Flag 0x2000000 records that the regions changed; findNextStep reads and clears it.
            this.flags |= 0x2000000;
        }

        this.firstRegion = regions[0];
        this.secondRegion = regions[1];
        byte column = this.gridX;
        byte row = this.gridY;
        // The cell moves at most one step per axis per call, judged against the cell's pixel
        // origin in columnPixelX and rowPixelY.
        if (this.posX < GameCanvas.columnPixelX[this.gridX]) {
            column--;
        } else if (this.posX > GameCanvas.columnPixelX[this.gridX] + Viewport.gridCellWidth) {
            column++;
        }

        if (this.posY < GameCanvas.rowPixelY[this.gridY]) {
            row--;
        } else if (this.posY > GameCanvas.rowPixelY[this.gridY] + Viewport.gridCellHeight) {
            row++;
        }

        // The actor is unlinked under its old cell before the indices change and linked under the
        // new one. linkToGrid clears 0x8000, so an actor taken off the grid goes back on it when
        // it crosses a cell edge.
        if (column != this.gridX || row != this.gridY) {
            this.unlinkFromGrid();
            this.gridX = column;
            this.gridY = row;
            this.linkToGrid();
        }
    }

    /**
     * Applies the current velocity.
     * @param markCell clear the actor's occupancy flag before moving and set it afterwards
     * @param checkCollision stop at blocking tiles and keep 5 pixels away from walls
     * @return true if the position changed
     */
    public final boolean move(boolean markCell, boolean checkCollision) {
        // The mask selects which tile flags block. With markCell, bit 8 is added after this
        // actor's own occupancy mark has been cleared, so only the marks of other actors block it.
        short oldX = this.posX;
        short oldY = this.posY;
        int mask = 23;
        if (markCell) {
            GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 8, true);
            mask = 31;
        }

        if (checkCollision) {
            // X and Y are tried separately, so a blocked axis does not stop sliding along the
            // other. Tile values below 6 let the actor pass.
            if (GameCanvas.getTileFlags(this.posX + this.velX, this.posY, true, mask) < 6) {
                this.posX += this.velX;
            }

            if (GameCanvas.getTileFlags(this.posX, this.posY + this.velY, true, mask) < 6) {
                this.posY += this.velY;
            }

            // The actor is then kept 5 pixels from a wall on the side of its tile it is nearer to.
            // With tileSize 16 and posX 66, the check looks at 61, and a wall there sets posX to
            // 69.
            tmpA = GameCanvas.tileSize >> 1;
            offsetX = this.posX >> GameCanvas.tileShift << GameCanvas.tileShift;
            if (this.posX - offsetX < tmpA) {
                if (GameCanvas.getTileFlags(this.posX - 5, this.posY, true, mask) >= 6) {
                    this.posX = (short) (offsetX + 5);
                }
            } else if (GameCanvas.getTileFlags(this.posX + 5, this.posY, true, mask) >= 6) {
                this.posX = (short) (offsetX - 5 + GameCanvas.tileSize);
            }

            offsetY = this.posY >> GameCanvas.tileShift << GameCanvas.tileShift;
            if (this.posY - offsetY < tmpA) {
                if (GameCanvas.getTileFlags(this.posX, this.posY - 5, true, mask) >= 6) {
                    this.posY = (short) (offsetY + 5);
                }
            } else if (GameCanvas.getTileFlags(this.posX, this.posY + 5, true, mask) >= 6) {
                this.posY = (short) (offsetY - 5 + GameCanvas.tileSize);
            }
        } else {
            this.posX += this.velX;
            this.posY += this.velY;
        }

        if (markCell) {
            GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 8, false);
        }

        // The grid cell is refreshed even when the move was blocked, and the return value tells
        // whether the point changed.
        this.updateGridCell();
        if (oldX == this.posX && oldY == this.posY) {
            return false;
        }

        return true;
    }

    public void paint(Graphics graphics) {
        // Preview mode draws everything. Otherwise an actor standing where tile flag 32 is set
        // without 64 is hidden, except type 14, and type 15 outside states 44 to 47.
        if (!GameCanvas.previewMode) {
            int hideable = 1;
            if (this.type == 15 && (this.state < 44 || this.state > 47)) {
                hideable = 0;
            }

            if (this.type == 14) {
                hideable = 0;
            }

            if (GameCanvas.getTileFlags(this.posX, this.posY, true, 32) != 0 && GameCanvas.getTileFlags(this.posX, this.posY, true, 64) == 0 && hideable != 0) {
                return;
            }

            // While paused, only actors inside currentRoom or linkedRoom are drawn; type 7 is
            // always drawn.
            if (GameCanvas.paused && this.type != 7) {
                int visible = 0;
                if (GameCanvas.containsPoint(GameCanvas.currentRoom.getBounds(), this.posX, this.posY)) {
                    visible = 1;
                } else if (GameCanvas.linkedRoom != null && GameCanvas.containsPoint(GameCanvas.linkedRoom.getBounds(), this.posX, this.posY)) {
                    visible = 1;
                }

                if (visible == 0) {
                    return;
                }
            }
        }

        // A type 14 in state 0 draws a red ring whose radius grows toward 50 pixels over the
        // animation. With 10 frames, tick 4 gives 20.
        if (this.type == 14 && this.state == 0) {
            short start = frameIndexTable[this.sheetId][this.state];
            int count = frameIndexTable[this.sheetId][this.state + 1] - start;
            tmpA = this.frameTick * 50 / count;
            if (tmpA > 0) {
                graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                graphics.setColor(16711680);
                graphics.drawArc(this.posX - GameCanvas.cameraX + Viewport.viewLeft - tmpA, this.posY - GameCanvas.cameraY + Viewport.viewTop - tmpA, tmpA << 1, tmpA << 1, 0, 360);
            }
        }

        // The type 57 bar shows while cooldown counts down after a hit and health is below 2400,
        // and this paint call does the counting. Its width is 50 * (health + 3) / 2403, so 1200
        // health gives 25 pixels.
        if (this.type == 57 && this.cooldown > -1 && --this.cooldown > 0 && this.health < 2400) {
            GameCanvas.drawBar(graphics, this.posX - 25 - GameCanvas.cameraX + Viewport.viewLeft, this.posY - 80 - GameCanvas.cameraY + Viewport.viewTop, 50,
                    50 * (this.health + 3) / 2403, -16711936);
        }

        // A type 58 shows its bar after a hit it survived, or in states 5 to 9, while alive and
        // with gameState 0. States other than 10, 11 and 16 move the bar 3 pixels right and 10
        // pixels up.
        if (this.type == 58 && ((this.flags & 0x4000000) != 0 || this.state >= 5 && this.state <= 9) && this.health > 0 && GameCanvas.gameState == 0) {
            int barX = this.posX - 10 - GameCanvas.cameraX + Viewport.viewLeft;
            int barY = this.posY - 30 - GameCanvas.cameraY + Viewport.viewTop;
            if (this.state != 10 && this.state != 11 && this.state != 16) {
                barX += 3;
                barY -= 10;
            }

            short maxHealth = this.params[8];
            // The first time any bar would be drawn, only barsReady is set. The width uses 16.16
            // fixed point, so health 50 of 100 gives 10 of 20 pixels.
            if (GameCanvas.barsReady) {
                GameCanvas.drawBar(graphics, barX, barY, 20, 20 * ((short) this.health << 16) / maxHealth >> 16, -16711936);
            } else {
                GameCanvas.barsReady = true;
            }
        } else if (this.type == 58 && this.status == 1 && this.stateTimer++ < 50) {
            GameCanvas.iconSprite.setAnimationAt(13, GameCanvas.elapsedTicks, this.posX, this.posY - 0 - 13 - 20);
            GameCanvas.iconSprite.paint(graphics);
        }

        if (this.type == 51) {
            this.drawSprite(graphics, false);
            return;
        }

        if (this.type == 46) {
            // A type 46 with no health is not drawn once its animation has ended.
            if (this.health == 0 && this.animDone) {
                return;
            }

            // In mode 4 it shows a bar shrinking over the wait, computed the same way update
            // computes it, or 15 ticks after mode 3. With 30 ticks and stateTimer 12, the bar is
            // 12 pixels wide.
            if (this.stateTimer > 0 && this.mode == 4) {
                short wait = this.params[10];
                if (GameCanvas.altMode) {
                    if (GameCanvas.attackLevel == 2) {
                        if (wait > 0) {
                            wait -= 2;
                        }
                    } else if (GameCanvas.attackLevel == 3) {
                        if (wait > 0) {
                            wait -= 4;
                        }
                    } else if (GameCanvas.attackLevel == 4 && wait > 0) {
                        wait -= 6;
                    }
                }

                int total = this.prevMode == 3 ? 15 : wait * 15;
                GameCanvas.drawHorizontalBars(graphics, this.posX - 10 - GameCanvas.cameraX + Viewport.viewLeft, this.posY - 40 - GameCanvas.cameraY + Viewport.viewTop - 7, 20,
                        20 * (total - this.stateTimer) / total, 16711680, 7734019);
                GameCanvas.iconSprite.setAnimationAt(11, GameCanvas.elapsedTicks, this.posX, this.posY - 0 - 13);
                GameCanvas.iconSprite.paint(graphics);
            }

            // While escortCountdown is positive, the bar counts the 60-tick timer instead.
            if (this.stateTimer > 0 && GameCanvas.escortCountdown > 0) {
                GameCanvas.drawHorizontalBars(graphics, this.posX - 10 - GameCanvas.cameraX + Viewport.viewLeft, this.posY - 40 - GameCanvas.cameraY + Viewport.viewTop - 7, 20,
                        20 * (60 - this.stateTimer) / 60, 16711680, 7734019);
                GameCanvas.iconSprite.setAnimationAt(11, GameCanvas.elapsedTicks, this.posX, this.posY - 0 - 13);
                GameCanvas.iconSprite.paint(graphics);
            }

            if (this.state == 262168) {
                GameCanvas.iconSprite.setAnimationAt(0, GameCanvas.elapsedTicks, this.posX, this.posY - 0 - 3);
                GameCanvas.iconSprite.paint(graphics);
            }

            // Animation 39 adds icon animation 10, 10 pixels to the left.
            if (this.state == 39) {
                GameCanvas.iconSprite.setAnimationAt(10, GameCanvas.elapsedTicks, this.posX - 10, this.posY - 0 - 5);
                GameCanvas.iconSprite.paint(graphics);
            }
        }

        // Type 38 draws its tether after the sprite, because drawTether reads the last module
        // position that drawSprite stored.
        this.drawSprite(graphics, false);
        if (this.type == 38) {
            this.drawTether(graphics);
        }
    }

    /** Draws a line from the fixed top anchor to the last drawn sprite module. */
    public void drawTether(Graphics graphics) {
        // Two lines one pixel apart, from the fixed screen points (114, 0) and (115, 0), make a
        // tether two pixels wide that ends 5 pixels right of the last module drawn.
        int endX = drawX + 5;
        int endY = drawY;
        graphics.setColor(0);
        graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        graphics.drawLine(114, 0, endX, endY);
        graphics.drawLine(115, 0, endX + 1, endY);
    }

    /**
     * Checks whether {@code target} is within range and visible.
     * @param sightMode 0 = cone in front, 1 = facing direction, 2 = ignore walls on open ground
     * @return the distance, or -1 if the target cannot be seen
     */
    public final int distanceIfVisible(Actor target, int range, int sightMode, int maxDistance) {
        // The offsets are left in deltaX and deltaY.
        deltaX = target.posX - this.posX;
        deltaY = target.posY - this.posY;
        int distance;
        // range is exclusive and maxDistance is inclusive.
        if ((distance = GameCanvas.approxDistance(deltaX, deltaY)) >= range) {
            return -1;
        }

        if (distance > maxDistance) {
            return -1;
        }

        // Targets closer than 30 pixels only need to be ahead in the facing direction.
        if (distance < 30 && sightMode == 0) {
            sightMode = 1;
        }

        // The cone test needs the target ahead of both neighbouring directions (direction ± 1).
        // Each test also passes with the point shifted 8 pixels further along its vertical offset.
        if (sightMode == 0) {
            int offset = 8;
            if (deltaY < 0) {
                offset = -8;
            }

            if (!GameCanvas.isAhead(this.direction + 1 & 7, deltaX, deltaY) && !GameCanvas.isAhead(this.direction + 1 & 7, deltaX, deltaY + offset)) {
                return -1;
            }

            if (!GameCanvas.isAhead(this.direction + 7 & 7, deltaX, deltaY) && !GameCanvas.isAhead(this.direction + 7 & 7, deltaX, deltaY + offset)) {
                return -1;
            }
        } else if (sightMode == 1 && !GameCanvas.isAhead(this.direction, deltaX, deltaY)) {
            return -1;
        }

        // Line of sight is skipped only in mode 2 where tile flags 32 and 64 are both clear. A
        // true result from traceLine makes the target unseen.
        if (sightMode != 2 || GameCanvas.getTileFlags(this.posX, this.posY, true, 96) != 0) {
            // Facing directions 3 to 5 on tile values up to 6, both ends of the ray are raised 8
            // pixels. For a type 2 target, a second ray to 18 pixels above it still sees it when
            // the first ray is blocked.
            if (this.direction > 2 && this.direction < 6 && GameCanvas.getTileFlags(this.posX, this.posY, true, 55) <= 6) {
                if (GameCanvas.traceLine(this.posX, this.posY - 8, target.posX, target.posY - 8, 6, 55, scratch)
                        && (target.type != 2 || GameCanvas.traceLine(this.posX, this.posY - 8, target.posX, target.posY - 18, 0, 55, scratch))) {
                    return -1;
                }
            } else if (GameCanvas.traceLine(this.posX, this.posY, target.posX, target.posY, 6, 55, scratch)
                    && (target.type != 2 || GameCanvas.traceLine(this.posX, this.posY, target.posX, target.posY - 18, 0, 55, scratch))) {
                return -1;
            }
        }

        return distance;
    }

    /**
     * Creates an actor from a projectile template, either scattered at (x, y)
     * or launched from this actor towards (x, y).
     */
    public final Actor spawnChild(int dir, short x, short y, short kind, byte template, boolean scatter) {
        Actor child;
        // Scattered children start at (x, y) with mode -1, using animation 0 for template 0, 4 for
        // template 1 and 3 otherwise.
        if (scatter) {
            int anim = 3;
            if (template == 0) {
                anim = 0;
            } else if (template == 1) {
                anim = 4;
            }

            (child = GameCanvas.projectileTemplates[template].cloneAt(x, y, 524, anim)).mode = -1;
            child.params[5] = -1;
            GameCanvas.playSound(8);
        } else {
            // A launched child starts 20 pixels above this actor, with a sideways heading a
            // quarter turn from dir, chosen the same way as in type 14's state 1.
            child = GameCanvas.projectileTemplates[template].cloneAt(this.posX, (short) (this.posY - 20), 524, 1);
            byte heading;
            if (dir <= 4 && dir != 0) {
                heading = rotateDirection(dir, -2);
            } else {
                heading = rotateDirection(dir, 2);
            }

            // A point within 16 pixels of (x, y + 8) gives mode 2, otherwise mode 5. Velocity
            // covers the distance in mode - 1 ticks plus four units sideways, so a target 80
            // pixels right in mode 5 gives 80 / 4 = 20 plus the sideways part. The byte cast keeps
            // the result within -128..127.
            if (this.isWithin(x, y + 8, 16)) {
                child.mode = 2;
            } else {
                child.mode = 5;
            }

            child.velX = (byte) ((x - child.posX) / (child.mode - 1) + (dirX[heading] << 2));
            child.velY = (byte) ((y - child.posY) / (child.mode - 1) + (dirY[heading] << 2));
            child.direction = dir;
            // params[5] is 0 for a child of type 2 and 40 for any other.
            if (this.type == 2) {
                child.params[5] = 0;
            } else {
                child.params[5] = 40;
            }
        }

        // Both kinds store the target point, the kind in params[6] and bit 128.
        child.targetX = x;
        child.targetY = y;
        child.params[6] = kind;
        child.flags |= 128;
        return child;
    }

    /**
     * Inclusive test using GameCanvas.approxDistance.
     */
    public final boolean isWithin(int x, int y, int radius) {
        return GameCanvas.approxDistance(this.posX - x, this.posY - y) <= radius;
    }

    /** Rotates a direction index (0-7) by {@code delta} steps. */
    public static final byte rotateDirection(int dir, int delta) {
        // Adding 56 keeps the sum non-negative for deltas down to -56 before masking. Direction 1
        // turned by -2 gives 55 & 7 = 7.
        return (byte) (dir + delta + 56 & 7);
    }

    /** Probes the four main directions and pushes the actor away from nearby walls. */
    public final void pushOutOfWalls() {
        // Only directions 0, 2, 4 and 6 are probed, at 8 and 16 pixels out.
        offsetX = 0;
        offsetY = 0;
        dirIndex = 0;
        while (dirIndex < 7) {
            deltaX = dirX[dirIndex] << 3;
            deltaY = dirY[dirIndex] << 3;
            int right;
            int left = right = this.posX;
            int bottom;
            int top = bottom = this.posY;
            // Types 0 and 2 probe from the matching edge of a small box around them instead of
            // from the centre: direction 0 uses the top edge, 2 the right, 4 the bottom and 6 the
            // left.
            if (this.type == 0 || this.type == 2) {
                int side;
                if ((side = this.direction >> 1) > 1) {
                    side = 3 - side;
                }

                if (this.type == 0) {
                    if (side == 0) {
                        left -= 5;
                        top -= 5;
                        right += 5;
                        bottom += 3;
                    } else {
                        left -= 4;
                        top -= 4;
                        right += 5;
                        bottom += 3;
                    }
                } else {
                    left -= 7;
                    top -= 3;
                    right += 5;
                    bottom += 3;
                }

                if (dirIndex == 0) {
                    bottom = top;
                } else if (dirIndex == 2) {
                    left = right;
                } else if (dirIndex == 4) {
                    top = bottom;
                } else {
                    right = left;
                }
            }

            // Each blocked probe (tile value above 4) adds 2 pixels toward it, and the total is
            // subtracted at the end, so a wall caught by both probes pushes the actor 4 pixels
            // away.
            if (GameCanvas.getTileFlags(left + deltaX, top + deltaY, true, 63) > 4 || GameCanvas.getTileFlags(right + deltaX, bottom + deltaY, true, 63) > 4) {
                offsetX += dirX[dirIndex] + dirX[dirIndex];
                offsetY += dirY[dirIndex] + dirY[dirIndex];
            }

            if (GameCanvas.getTileFlags(left + deltaX + deltaX, top + deltaY + deltaY, true, 63) > 4
                    || GameCanvas.getTileFlags(right + deltaX + deltaX, bottom + deltaY + deltaY, true, 63) > 4) {
                offsetX += dirX[dirIndex] + dirX[dirIndex];
                offsetY += dirY[dirIndex] + dirY[dirIndex];
            }

            dirIndex += 2;
        }

        this.posX -= offsetX;
        this.posY -= offsetY;
        this.updateGridCell();
    }

    /**
     * Pushes the actor in direction {@code dir}, stopping at walls.
     * @return the vertical distance moved
     */
    public final int knockback(int dir, int force) {
        int movedY = 0;
        // Only types 58, 2, 0 and 1 are pushed, and only while alive, except type 0, which is
        // pushed at any health.
        if (this.health <= 0 && this.type != 0) {
            return 0;
        }

        if (this.type != 58 && this.type != 2 && this.type != 0 && this.type != 1) {
            return 0;
        }

        if ((dir & 1) == 1) {
            // Diagonal directions keep three quarters of the force, so 20 becomes 15.
            force -= force >> 2;
        }

        // The occupancy mark at the old point is cleared before moving.
        GameCanvas.fillRect(this.posX, this.posY, this.posX, this.posY, 8, true);
        if (dirX[dir] > 0) {
            deltaX = (byte) force;
        } else if (dirX[dir] < 0) {
            deltaX = (byte) -force;
        } else {
            deltaX = 0;
        }

        if (dirY[dir] > 0) {
            deltaY = (byte) force;
        } else if (dirY[dir] < 0) {
            deltaY = (byte) -force;
        } else {
            deltaY = 0;
        }

        int shift = GameCanvas.tileShift;
        // The push is split into one step per tile crossed plus one, and each step is checked.
        // Force 40 with tileShift 4 gives 3 steps of 13, 39 pixels in all. The first step onto a
        // tile value of 4 or more is undone and ends the push.
        int steps = Math.max(Math.abs(deltaX) >> shift, Math.abs(deltaY) >> shift) + 1;
        int stepH = deltaX / steps;
        int stepV = deltaY / steps;
        for (int n = 0; n < steps; n++) {
            this.posX += stepH;
            this.posY += stepV;
            movedY += stepV;
            if (GameCanvas.getTileFlags(this.posX, this.posY, true, 63) >= 4) {
                this.posX -= stepH;
                this.posY -= stepV;
                movedY -= stepV;
                break;
            }
        }

        // A type 2 actor's Follower shadow is moved to the new point.
        if (this.type == 2) {
            Follower follower;
            (follower = (Follower) this).shadow.posX = this.posX;
            follower.shadow.posY = this.posY;
        }

        this.updateGridCell();
        return movedY;
    }

    /** Cohen-Sutherland outcode of a point relative to a rectangle. */
    public static final int outCode(int x, int y, int left, int top, int right, int bottom) {
        // Bits: 1 below bottom, 2 above top, 4 right of right, 8 left of left. 0 means inside or
        // on the border.
        int code = 0;
        if (y > bottom) {
            code = 1;
        }

        if (y < top) {
            code |= 2;
        }

        if (x > right) {
            code |= 4;
        }

        if (x < left) {
            code |= 8;
        }

        return code;
    }

    /**
     * Clips the segment against the rectangle.
     * @return false if the segment lies entirely on one outer side
     */
    public static final boolean clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // The loop runs only while both endpoints are outside, and endpoints that share an outside
        // bit cannot cross. Otherwise the outside endpoint is moved onto the edge it violates and
        // recoded. For (0, 5)-(20, 5) against x 5..15 and y 0..10, the first point moves to (5,
        // 5), which is inside, so the result is true.
        int clipX = 0;
        int clipY = 0;
        int code1 = outCode(x1, y1, left, top, right, bottom);
        int code2 = outCode(x2, y2, left, top, right, bottom);
        while (code1 != 0 && code2 != 0) {
            if ((code1 & code2) != 0) {
                return false;
            }

            int code;
            if (((code = code1 != 0 ? code1 : code2) & 1) != 0) {
                clipX = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
                clipY = bottom;
            } else if ((code & 2) != 0) {
                clipX = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
                clipY = top;
            } else if ((code & 4) != 0) {
                clipY = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
                clipX = right;
            } else if ((code & 8) != 0) {
                clipY = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
                clipX = left;
            }

            if (code == code1) {
                x1 = clipX;
                y1 = clipY;
                code1 = outCode(x1, y1, left, top, right, bottom);
                continue;
            }

            x2 = clipX;
            y2 = clipY;
            code2 = outCode(x2, y2, left, top, right, bottom);
        }

        // true means the segment may cross the rectangle; the clipped points are not returned.
        return true;
    }

    /** Spawns a particle at a random point on the left or right edge of the bounds. */
    public final void spawnSpark(int size) {
        // x is the right edge, or 5 pixels left of the left edge by a coin flip, plus 0 to 4. y
        // lies in [top, bottom). size goes into the high byte of the last argument.
        short[] area;
        short sparkX = (area = this.getBounds())[2];
        if (0 == Math.abs(GameCanvas.random.nextInt()) % 2) {
            sparkX = (short) (area[0] - 5);
        }

        GameCanvas.addEffect(0, (short) (sparkX + Math.abs(GameCanvas.random.nextInt()) % 5),
                (short) (area[1] + Math.abs(GameCanvas.random.nextInt()) % (area[3] - area[1])), size << 8);
    }

    /**
     * Actors of the same type never collide, and types 58, 57 and 5 ignore type 2 actors.
     * Otherwise this actor needs bit 0x200000, which reset sets.
     */
    public final boolean canCollideWith(Actor other) {
        if (other.type == this.type) {
            return false;
        }

        if (other.type == 2 && (this.type == 58 || this.type == 57 || this.type == 5)) {
            return false;
        }

        return (this.flags & 2097152) != 0;
    }

    /**
     * Draws the current frame module by module.
     * @param absolute draw at the stored position without camera offset or view clipping
     */
    public final void drawSprite(Graphics graphics, boolean absolute) {
        // Screen position is the world position minus the camera plus the view origin.
        int x = this.posX;
        int y = this.posY;
        if (!absolute) {
            x -= GameCanvas.cameraX - Viewport.viewLeft;
            y -= GameCanvas.cameraY - Viewport.viewTop;
        }

        int imageWidth = 0;
        int imageHeight = 0;
        Image image = null;
        int useSheet = 0;
        SpriteSheet sheet = GameCanvas.spriteSheets[spriteIndex[this.sheetId]];
        int clipBottom = Viewport.viewTop + Viewport.viewHeight;
        // Standing on tile value 1, without flag 0x400000 and not paused, the sprite is cut at the
        // top of its tile row. With tileSize 16 and posY 70, the cut is 6 pixels above y. Type 15
        // is cut only outside input mode 2 and below the first tile, and is raised 12 pixels.
        if (!absolute && GameCanvas.tileFlipBits != null) {
            byte cell = GameCanvas.getTileFlags(this.posX, this.posY, true, 55);
            if (0 == (this.flags & 0x400000) && cell == 1 && !GameCanvas.paused) {
                if (this.type == 15) {
                    if (Follower.inputMode != 2 && y > GameCanvas.tileSize) {
                        clipBottom = y - this.posY % GameCanvas.tileSize;
                        y -= 12;
                    }
                } else {
                    clipBottom = y - this.posY % GameCanvas.tileSize;
                }
            }
        }

        // The effective bottom is the nearer of the view bottom and the cut.
        int bottom = Viewport.viewTop + Viewport.viewHeight < clipBottom ? Viewport.viewTop + Viewport.viewHeight : clipBottom;
        // A sprite sheet draws with the actor's palette. Without one the plain image is used, and
        // without either nothing is drawn.
        if (sheet != null) {
            useSheet = 1;
            sheet.selectPalette(this.palette);
        } else {
            if ((image = GameCanvas.images[spriteIndex[this.sheetId]]) == null) {
                return;
            }

            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }

        int srcX = 0;
        int srcY = 0;
        // A frame is the run of 4-byte entries from regionOffsets[frame] to regionOffsets[frame +
        // 1]: module, transform, then signed x and y offsets.
        byte[] modules = regionData[this.sheetId];
        short first = regionOffsets[this.sheetId][this.frame];
        short last = regionOffsets[this.sheetId][this.frame + 1];
        byte[] rects = moduleRects[this.sheetId];
        for (int n = first; n < last; n += 4) {
            int module = modules[n] & 0xff;
            int transform = modules[n + 1] & 0xff;
            int width;
            int height;
            // Sheet sizes take 2 bytes per module, and image rectangles take 4 (x, y, width,
            // height).
            if (useSheet != 0) {
                int sizeIndex = module << 1;
                width = sheet.frameSizes[sizeIndex] & 0xff;
                height = sheet.frameSizes[sizeIndex + 1] & 0xff;
            } else {
                module <<= 2;
                srcX = rects[module] & 0xff;
                srcY = rects[module + 1] & 0xff;
                width = rects[module + 2] & 0xff;
                height = rects[module + 3] & 0xff;
            }

            int drawLeft;
            // Mirroring negates the offset and flips the transform bit, so offset 6 at x 100 lands
            // at 94.
            if ((this.flags & 1) != 0) {
                drawLeft = x - modules[n + 2];
                transform ^= 1;
            } else {
                drawLeft = x + modules[n + 2];
            }

            int drawTop;
            if ((this.flags & 2) != 0) {
                drawTop = y - modules[n + 3];
                transform ^= 2;
            } else {
                drawTop = y + modules[n + 3];
            }

            int drawWidth;
            int drawHeight;
            // Transform bit 4 swaps width and height, and the corner is moved so the anchor stays
            // where the flip bits put it.
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) {
                    drawLeft -= height;
                }

                if ((transform & 2) != 0) {
                    drawTop -= width;
                }

                drawWidth = height;
                drawHeight = width;
            } else {
                if ((transform & 1) != 0) {
                    drawLeft -= width;
                }

                if ((transform & 2) != 0) {
                    drawTop -= height;
                }

                drawWidth = width;
                drawHeight = height;
            }

            int rotation;
            // Transforms 1 to 3 map to Sprite constants; every other value draws with TRANS_NONE.
            switch (transform) {
                case 1:
                    rotation = Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    rotation = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    rotation = Sprite.TRANS_ROT180;
                    break;
                default:
                    rotation = Sprite.TRANS_NONE;
                    break;
            }

            // The module's corner is stored for drawTether before culling, so it is set even for
            // modules off screen.
            drawX = drawLeft;
            drawY = drawTop;
            if (!absolute) {
                // Modules outside the view are skipped, and the rest are cut at the effective
                // bottom.
                if (drawTop + drawHeight < Viewport.viewTop || drawTop >= bottom || drawLeft + drawWidth < Viewport.viewLeft || drawLeft >= Viewport.viewLeft + Viewport.viewWidth) {
                    continue;
                }

                if (drawTop + drawHeight > bottom) {
                    drawHeight = bottom - drawTop;
                }
            }

            if (useSheet != 0) {
                if (absolute) {
                    // Absolute drawing clips to the full 240 x 320 screen.
                    graphics.setClip(0, 0, 240, 320);
                } else if (GameCanvas.attackMode) {
                    // In cursor mode, viewTop moves down 13 pixels only while the clip is chosen
                    // and is restored right after.
                    if (GameCanvas.cursorMode) {
                        Viewport.viewTop += 13;
                    }

                    // The clip is narrowed to the view when the module crosses its top, left or
                    // right edge.
                    if (drawTop <= Viewport.viewTop && drawLeft <= Viewport.viewLeft + Viewport.viewWidth && drawLeft + drawWidth > Viewport.viewLeft + Viewport.viewWidth) {
                        graphics.setClip(drawLeft, Viewport.viewTop, Viewport.viewLeft + Viewport.viewWidth - drawLeft, drawHeight - Viewport.viewTop + drawTop);
                    } else if (drawTop <= Viewport.viewTop && drawLeft <= Viewport.viewLeft) {
                        graphics.setClip(Viewport.viewLeft, Viewport.viewTop, drawWidth, drawHeight - Viewport.viewTop + drawTop);
                    } else if (drawTop < Viewport.viewTop) {
                        graphics.setClip(drawLeft, Viewport.viewTop, drawWidth, drawHeight - Viewport.viewTop + drawTop);
                    } else if (drawLeft < Viewport.viewLeft) {
                        graphics.setClip(Viewport.viewLeft, drawTop, drawWidth, drawHeight);
                    } else if (drawLeft <= Viewport.viewLeft + Viewport.viewWidth && drawLeft + drawWidth > Viewport.viewLeft + Viewport.viewWidth) {
                        graphics.setClip(drawLeft, drawTop, Viewport.viewLeft + Viewport.viewWidth - drawLeft, drawHeight);
                    } else {
                        graphics.setClip(drawLeft, drawTop, drawWidth, drawHeight);
                    }

                    if (GameCanvas.cursorMode) {
                        Viewport.viewTop -= 13;
                    }
                } else {
                    graphics.setClip(drawLeft, drawTop, drawWidth, drawHeight);
                }

                sheet.drawFrame(graphics, module, drawLeft, drawTop, rotation);
            } else {
                // Image modules are cropped to the image and skipped when nothing is left.
                if (srcX + width > imageWidth) {
                    width = imageWidth - srcX;
                }

                if (srcY + height > imageHeight) {
                    height = imageHeight - srcY;
                }

                if (width > 0 && height > 0) {
                    graphics.setClip(drawLeft, drawTop, drawWidth, drawHeight);
                    graphics.drawRegion(image, srcX, srcY, width, height, rotation, drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Redraws the visible map area with this actor as the only actor in the list. */
    public final void redrawNearby() {
        // Computes the tile range of the view. Java division truncates toward zero, so a negative
        // camera position not on a tile edge needs one less: cameraX -5 with tileSize 16 gives -1.
        int left = GameCanvas.cameraX / GameCanvas.tileSize;
        if (GameCanvas.cameraX < 0 && GameCanvas.cameraX % GameCanvas.tileSize != 0) {
            left--;
        }

        int right = left + Viewport.viewWidth / GameCanvas.tileSize;
        int top = GameCanvas.cameraY / GameCanvas.tileSize;
        if (GameCanvas.cameraY < 0 && GameCanvas.cameraY % GameCanvas.tileSize != 0) {
            top--;
        }

        // One extra row covers a view that is not aligned to tiles.
        int bottom = top + (Viewport.viewHeight / GameCanvas.tileSize + 1);
        // During the redraw the deferred list holds only this actor; drawCount then goes back to
        // 0.
        GameCanvas.deferredList[0] = this;
        GameCanvas.drawCount = 1;
        GameCanvas.drawBackdropTiles(GameCanvas.backdropGraphics, left, top, right, bottom);
        GameCanvas.drawCount = 0;
    }

    /**
     * Draws only the sprite modules that overlap the given rectangle, with the
     * actor's position taken relative to (originX, originY).
     */
    public final void drawSpriteInRect(Graphics graphics, int originX, int originY, int rectX, int rectY, int rectWidth, int rectHeight) {
        int baseX = this.posX - (originX - rectX);
        int baseY = this.posY - (originY - rectY);
        int imageWidth = 0;
        int imageHeight = 0;
        Image image = null;
        int useSheet = 0;
        SpriteSheet sheet;
        if ((sheet = GameCanvas.spriteSheets[spriteIndex[this.sheetId]]) != null) {
            useSheet = 1;
            sheet.selectPalette(this.palette);
        } else {
            if ((image = GameCanvas.images[spriteIndex[this.sheetId]]) == null) {
                return;
            }

            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }

        int srcX = 0;
        int srcY = 0;
        byte[] modules = regionData[this.sheetId];
        short first = regionOffsets[this.sheetId][this.frame];
        short last = regionOffsets[this.sheetId][this.frame + 1];
        byte[] rects = moduleRects[this.sheetId];
        for (int n = first; n < last; n += 4) {
            int module = modules[n] & 0xff;
            int transform = modules[n + 1] & 0xff;
            int width;
            int height;
            if (useSheet != 0) {
                int sizeIndex = module << 1;
                width = sheet.frameSizes[sizeIndex] & 0xff;
                height = sheet.frameSizes[sizeIndex + 1] & 0xff;
            } else {
                module <<= 2;
                srcX = rects[module] & 0xff;
                srcY = rects[module + 1] & 0xff;
                width = rects[module + 2] & 0xff;
                height = rects[module + 3] & 0xff;
            }

            int drawLeft;
            if ((this.flags & 1) != 0) {
                drawLeft = baseX - modules[n + 2];
                transform ^= 1;
            } else {
                drawLeft = baseX + modules[n + 2];
            }

            int drawTop;
            if ((this.flags & 2) != 0) {
                drawTop = baseY - modules[n + 3];
                transform ^= 2;
            } else {
                drawTop = baseY + modules[n + 3];
            }

            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) {
                    drawLeft -= height;
                }

                if ((transform & 2) != 0) {
                    drawTop -= width;
                }
            } else {
                if ((transform & 1) != 0) {
                    drawLeft -= width;
                }

                if ((transform & 2) != 0) {
                    drawTop -= height;
                }
            }

            int rotation;
            switch (transform) {
                case 1:
                    rotation = Sprite.TRANS_MIRROR;
                    break;
                case 2:
                    rotation = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 3:
                    rotation = Sprite.TRANS_ROT180;
                    break;
                default:
                    rotation = Sprite.TRANS_NONE;
                    break;
            }

            int centerDX = rectX + rectWidth / 2 - drawLeft - width / 2;
            int centerDY = rectY + rectHeight / 2 - drawTop - height / 2;
            int absDX = centerDX > 0 ? centerDX : -centerDX;
            int absDY = centerDY > 0 ? centerDY : -centerDY;
            if (absDX <= (rectWidth + width) / 2 && absDY <= (rectHeight + height) / 2) {
                if (useSheet != 0) {
                    sheet.drawFrame(graphics, module, drawLeft, drawTop, rotation);
                } else {
                    if (srcX + width > imageWidth) {
                        width = imageWidth - srcX;
                    }

                    if (srcY + height > imageHeight) {
                        height = imageHeight - srcY;
                    }

                    if (width > 0 && height > 0) {
                        graphics.drawRegion(image, srcX, srcY, width, height, rotation, drawLeft, drawTop, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }
}
