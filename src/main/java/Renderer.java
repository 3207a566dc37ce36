/*
 * Moves one board character through a level, with all state held in static fields. update advances
 * it by one frame, render paints it, and drawHud paints the score panels. Motion comes from two
 * Tween objects, boardA for X and boardB for Y, in fixed point with 256 units per pixel. The
 * action field holds one power-of-two phase, and setPhase switches it while running exit and entry
 * side effects. Ground and hazards come from TileLayer rows through findGround, hitsTile and
 * checkAt. Tricks queue on tokenStack, startTrick and addToken turn them into tokens, tallyCombo
 * scores them and bankCombo moves the points into score.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static. scratch, scratch2 and tempValue are shared working registers that most
 * methods overwrite, so a caller cannot count on them surviving a call into another method here.
 * For example, tallyCombo uses scratch first for its token count and then for a point value.
 */
class Renderer {
    /**
     * Numbered switches shared across methods. 0 lets hazards and falls take effect and is off
     * during respawn grace. 1 loops the animation, 2 marks it finished and 3 forces a restart. 4
     * blinks the sprite and 5 shakes it. 6 marks a tile rail, 7 a surface other than types 1 and
     * 4, and 8 the early jump window. 10 marks a boost, 12 an open combo and 13 a blocked stumble
     * switch. 14 follows a grind, 15 marks a fast fall and 16 stops the camera near the finish. 17
     * blocks moving toward a lower row and 18 marks that check.
     */
    static boolean[] flags = new boolean[19];
    static Graphics graphics = null;
    static int scratch;
    static int scratch2;
    static int tempValue;
    static SpriteSet spriteSet;
    static byte[] tableRef;
    /**
     * Number of look-ahead steps, 1 to 3, until the board meets ground. update keeps it only in
     * phases 4 and 8 and sets it to -1 otherwise.
     */
    static byte stepsToLand;
    static SpriteSet textFont;
    static SpriteSet symbolFont;
    /**
     * Animation index into textFont; render clamps it to 0..47. animStep is the weighted step, or
     * -1 while the fixed heldFrame is shown.
     */
    static int currentAnim;
    static int animStep;
    static int heldFrame;
    /**
     * Horizontal tween. update moves boardX toward boardA.value() by a capped step each frame, so
     * boardX can lag behind the tween. boardB is the vertical tween, followed by at most 16 px per
     * frame.
     */
    static Tween boardA;
    static Tween boardB;
    /**
     * Board position in 1/256 px. update clears the low byte of boardY, so boardY is always a
     * whole pixel after a frame.
     */
    static int boardX;
    static int boardY;
    /**
     * Position before this frame's move. finishAction restarts the X tween from prevBoardX when a
     * fall begins.
     */
    static int prevBoardX = -1;
    static int prevBoardY = -1;
    /**
     * Position at the last TileLayer.updateEntityPositions call. The -1000 set by reset forces a
     * refresh on the first frame.
     */
    static int lastBoardX;
    static int lastBoardY;
    /**
     * Ground or rail top under the board in 1/256 px, with nudge and wall offsets applied by
     * update, or -1 when there is none. setBounds sets it together with groundGap.
     */
    static int targetY;
    /**
     * Surface code set by updateMode. Types 2 and 3 change poses, shadow icons and step heights.
     * Type 4 slows the board and makes it fall. Type 5 speeds it up and costs stats[6]. Type 6
     * slows it slightly.
     */
    static byte surfaceType;
    static int jumpSpeed = 0;
    static int foundX;
    static int hitPos;
    static int hitIndex;
    /**
     * Current slot. After setSlot, rowIndex always equals slotRows[direction]; reset sets them as
     * the pair 6 and 3.
     */
    static int direction;
    static int rowIndex;
    /**
     * Ground of the current row, refreshed by computeTarget outside rail phases. resolveMove
     * measures switch distances from it.
     */
    static int currentGround;
    static int selectionTarget;
    /**
     * Destination slot of a row switch in progress, or 0 when there is none. selectionRow is its
     * row, and much movement code branches on selection != 0.
     */
    static int selection = 0;
    static byte selectionRow;
    /**
     * Vertical offset, in 1/256 px, that update adds to the ground target while switching.
     * resolveMove moves it 3 px per frame toward the height gap between the rows.
     */
    static int nudgeTarget = 0;
    /**
     * Maps a slot number to its row, with -1 for slots that have no row. rowSlots below is its
     * inverse: rowSlots[slotRows[s]] == s for slots 4, 5, 6, 8, 10 and 14. Passing any other slot
     * to setSlot or setSelection yields row -1.
     */
    static final byte[] slotRows = {-1, -1, -1, -1, 2, 0, 3, -1, 1, -1, 4, -1, -1, -1, 5};
    /**
     * Indexed by row 0..5. switchRow only moves within rows 1 to 5.
     */
    static byte[] rowSlots = {5, 8, 4, 6, 10, 14};
    /**
     * Current phase, a power of two. Mask 0x5e (2, 4, 8, 16 and 64) sets busy. Mask 0x1c (4, 8 and
     * 16) is the falling branch of update. 0xc0 covers the rail phases 64 and 128, and 0xc00 the
     * tap phases. Phase 1 runs stepGame, 256 runs updateLanding and 4096 runs placeStep.
     */
    static int action = 32;
    /**
     * Probe box relative to the board: 16 px wide, from 10 to 6 px above its Y. hitsTile tests it
     * with dropOffset added to the Y.
     */
    static CollisionBox pathHelper;
    /**
     * Vertical shift, in pixels, of the probe box in hitsTile. It is -16 or -2 while rising and 0
     * once the jump or fall phase is left.
     */
    static byte dropOffset;
    /**
     * -1 away from a wall tile. Otherwise it is the wall height at the foot in 1/256 px, or 0 when
     * that data is not positive. update subtracts it from the target, and updateMode treats any
     * value of 0 or more as surface 2.
     */
    static int wallLimit = -1;
    /**
     * Key index that applyUnlock presses for the board once action equals unlockAction, or at once
     * when unlockAction is -1. 0 means nothing is pending. It buffers a jump (14) or a trick key
     * (12 or 13) pressed too early.
     */
    static byte pendingUnlock = 0;
    static int unlockAction = 0;
    static boolean unlocked;
    /**
     * Particle burst state. [0] is set while a particle is in flight, [1] restarts particles when
     * they finish, [2] and [3] are the origin, [4] and [5] the speeds, [6] the line colour and [7]
     * the X offset from the board.
     */
    static int[] coords;
    static Tween[][] particles;
    /**
     * Frames since the last phase change. setPhase zeroes it and update increments it at the end
     * of each call.
     */
    static int phaseCounter = -1;
    static int actionStartTime = -1;
    static int spareCounter = 0;
    /**
     * Horizontal speed before changeSpeed ran. It is the start of the ramp in phase 8192.
     */
    static int prevSpeed = 0;
    /**
     * railSlot is the slot of the rail found by tryGrind. railIndex is the tile index of a tile
     * rail, or -1, and applyMotion uses it to pick TileLayer.tileAccel.
     */
    static int railSlot = -1;
    static byte railIndex = -1;
    /**
     * aimSlot is the slot that resetSlot returns to after a grind. aimIndex indexes grindAnims,
     * grindTokens, aimFlags and aimOrder, and is -1 until an aim is chosen.
     */
    static int aimSlot = -1;
    static int aimIndex = -1;
    /**
     * railStartX is the pixel column where the rail probe hit. railTop is the rail surface row
     * from findSlot, or -1.
     */
    static int railStartX;
    static int railTop;
    /**
     * Vertical launch speeds for charge levels 0 to 2, negative and growing stronger. trickReady
     * recognises a jump's level by comparing boardB.speed with these values.
     */
    static int[] jumpSpeeds = {-17152, -21248, -25344};
    /**
     * Row switches in the current jump. jump resets it to 0, and switchRow allows one switch in
     * the air.
     */
    static byte switchCount = 0;
    static int jumpStartY = -1;
    /**
     * Grace after a respawn: graceSeconds whole seconds counted from graceStart in frameScale
     * units. graceStart is -1 once the grace is over.
     */
    static byte graceSeconds = 0;
    static int graceStart = 0;
    /**
     * Whole pixels between the board (or its sprite's lowest point) and targetY, or -1 with no
     * ground.
     */
    static int groundGap;
    /**
     * Landing animation chosen in the air. update applies it on touchdown and updateLanding
     * applies it afterwards; 15 is the stumbling landing.
     */
    static byte queuedAnim = -1;
    static long lastTapTime = -1L;
    static int boostStart = -1;
    /**
     * Tokens of the open combo, filled from index 0 and ended by the first -1. The values index
     * trickPoints and the hint texts 372 + token.
     */
    static byte[] tokens = null;
    /**
     * score is the banked total, capped at 65535. shownScore and shownCombo are the values last
     * drawn; -1 or -2 forces a redraw.
     */
    static int score;
    static int shownScore;
    static int comboPoints;
    static int shownCombo;
    /**
     * Point multiplier from the nearest scoring tile, set by hitsTile when updateScale is true. It
     * is 1 with no such tile, and also on the ground outside a grind.
     */
    static byte scale;
    /**
     * tallyCombo adds bonusPoints - bonusCounted to the combo when that difference is positive,
     * then marks it counted.
     */
    static int bonusPoints;
    static int bonusCounted;
    /**
     * Token count that drawHint last showed. tallyCombo scores the newest token while the count
     * differs, and 127 or -1 forces one more pass.
     */
    static byte tokenCount = -1;
    /**
     * 0 on the first frame of a stumble and 1 after it.
     */
    static byte fallStep = 0;
    static Tween[] spareMotions = new Tween[3];
    static Tween[] trailMotions = new Tween[3];
    /**
     * -1 when idle. updateSlots steps it from 0 to 5 and then returns it to -1.
     */
    static int saveStep = -1;
    static byte fadeMode = -1;
    /**
     * Counters. [0] counts banked trick tokens, [1] grind tokens and [4] switch tokens (11). [2]
     * gains 56 per tap-phase frame. [3] counts combos reaching their first link and [5] banked
     * non-leader units. [6] starts at 10 and loses 1 per fall, stumble, stumbled landing or
     * surface-5 penalty.
     */
    static int[] stats = new int[9];
    /**
     * Set to 9 with each stats[6] loss. render counts it down and shows text 253 above the board
     * while it is between 8 and 0.
     */
    static int cooldown;
    /**
     * findGround results for up to five lookups, keyed by column, slot and scan row. cacheCount
     * keeps counting past 5, but only the first five are stored.
     */
    static int cacheCount = 0;
    static int[] cacheColumns = new int[5];
    static int[] cacheTops = new int[5];
    static int[] cacheBottoms = new int[5];
    static int[] cacheSlots = new int[5];
    static int[] cacheHitXs = new int[5];
    static int[] cacheHitYs = new int[5];
    static short[] cacheEntries = new short[5];
    /**
     * Bonus per combo link, indexed by the number of earlier tokens other than 0 and 11, capped at
     * 3. addToken only reads it when that number is at least 1, so entry 0 goes unused.
     */
    static int[] comboBonus = {50, 200, 100, 100};
    /**
     * Base points per token value.
     */
    static byte[] trickPoints = {10, 15, 20, 30, 40, 30, 30, 25, 20, 20, 30, 100, 25, 1, 2, 2, 2, 2, 2, 5, 7};
    /**
     * Multiplier per tile index, copied into scale when the board is within 20 px of a scoring
     * tile.
     */
    static byte[] tileMultipliers = {10, 20, 15, 5, 1, 7, 7, 7, 5, 20, 5, 11, 10, 9, 8, 20, 20, 20, 3, 5, 7, 1, 1, 1, 1, 2, 3,
            4, 1, 1, 1, 1, 20, 10, 6, 6, 8, 1, 1, 1, 10, 8, 8, 8, 8, 4, 10, 10, 10, 1, 1, 20, 10, 20, 20, 3, 5, 7, 9, 10,
            23, 23, 23, 14, 13, 12, 25, 25, 25, 17, 16, 15, 11, 11, 11, 11, 11, 14, 14, 14, 14, 14, 9, 12, 9, 12, 9, 12,
            9, 1, 6, 7, 8, 9, 22, 24, 24, 9, 26, 27, 28, 26, 12};
    /**
     * Countdown after bankCombo, which sets it to 13, before drawHint may clear the hint area. -1
     * when idle.
     */
    static byte busyCounter = -1;
    /**
     * [0] is the frameScale value when a combo link was made, or -1. [1] is the link count shown
     * as "Combo xN".
     */
    static int[] pendingToken = new int[2];
    /**
     * Text id for the HUD message line. -1 makes drawHud fall back to 244.
     */
    static int messageId = -1;
    static int shownMessageId;
    static int comboBlink;
    /**
     * Points the newest token scored after multiplying. startTrick and a bad landing use it to
     * take those points back.
     */
    static int lastTrickPoints;
    static Unit selectedTile = null;
    static int[] extraX = new int[4];
    static int[] extraY = new int[4];
    static int[] extraTable = null;
    static boolean fadingIn;
    static byte fadeStep = -1;
    /**
     * True while standing on a positive wall height. jump then adds an impulse that grows with
     * speed.
     */
    static boolean fitFlag = false;
    /**
     * Phase at the last jump, reset to -1 whenever update finds the board grounded.
     */
    static int airAction = -1;
    /**
     * Respawn target in 1/256 px, -1 when not respawning. respawnStart is the frameScale value
     * when the fall began.
     */
    static int respawnX = -1;
    static int respawnY = -1;
    static int respawnStart = -1;
    static int lastMarker = -1;
    static int nextMarker = -1;
    static int spareMarker = -1;
    /**
     * After the fall animation: 0 starts the camera move and 1 places the board.
     */
    static byte respawnStage;
    /**
     * animTimer value of the last surface-5 penalty, or -1.
     */
    static long boostTime;
    /**
     * 0 while riding. 3 waits 30 animTimer ticks before results, and 4 records the result.
     */
    static byte finishStage = 0;
    /**
     * 0 for none. 1 when the silverItems and silverScores requirement is met. 2 for the gold
     * requirement, or for a new best in GameCanvas.flags[10] mode.
     */
    static byte medal = 0;
    static byte currentTrick = 0;
    /**
     * Per-trick tables filled by defineTrick. Flag bit 4 plays trickAnims[trick], bit 8 ties the
     * trick to a held key, and bit 0x20 reads the rise from trickHeights. trickDelays counts extra
     * calls trickReady waits.
     */
    static byte[] trickAnims = null;
    static byte[] trickFlags = null;
    static byte[] trickHeights = {10, 16, 23};
    static byte[] trickDelays = null;
    /**
     * trickWait counts trickReady calls, with -1 meaning none. trickTime is the start in
     * frameScale units. trickAge is how long the trick's key has been held, -1 when released.
     * trickKey is that key.
     */
    static byte trickWait = -1;
    static int trickTime = -1;
    static int trickAge = -1;
    static int trickKey = -1;
    /**
     * Queued trick numbers. queueTrick inserts at the bottom and peekTrick reads the top, so
     * queued tricks run first in, first out. updateBoost pushes 9 on top, so it runs next.
     */
    static Stack tokenStack = new Stack<>();
    /**
     * False for switches that placeStep started. resolveMove may cancel such a switch when no key
     * is held and the nudge is small.
     */
    static boolean manualSwitch = true;
    /**
     * 1 after a blocked switch and 2 after a hazard; both set up a stumble.
     */
    static int fallReason = -1;
    /**
     * Per-aim tables indexed by aimIndex. grindAnims gives the grind animation, which updateGrind
     * raises by 1 when aimFlags is set and resetSlot by 2 for a high exit. grindTokens gives the
     * token. aimFlags marks aims with a pre-grind pose. aimOrder gives the key tested for each
     * aim; index 0 has none.
     */
    static byte[] grindAnims = {20, 17, 23, 27, 29, 30};
    static byte[] grindTokens = {13, 14, 16, 15, 17, 18};
    static boolean[] aimFlags = {true, true, true, false, false, false};
    static byte[] aimOrder = {-1, 17, 15, 11, 13, 12};
    /**
     * Recomputed as (action & 0x5e) != 0 before most decisions, because phases change in the
     * middle of a frame.
     */
    static boolean busy;
    /**
     * Vertical move this frame, in whole pixels after update shifts it.
     */
    static int fallStepY;

    /**
     * dir -1 brakes from a positive speed into phase 16384. dir 1 starts the speed-up phase 8192.
     */
    static final void changeSpeed(int dir) {
        // Speeding up is refused while moving on surfaces 2 and 3.
        if (dir == 1 && boardA.currentSpeed != 0 && (surfaceType == 3 || surfaceType == 2)) {
            return;
        }
        prevSpeed = boardA.currentSpeed;
        if (dir == -1 && boardA.currentSpeed > 0) {
            // The brake pose and sparks only play when the board is not busy; the phase changes
            // either way.
            if (!busy) {
                setAnimation(29, false, false, false, 0);
                if (prevSpeed > 0) {
                    startSparks(0);
                }
            }
            setPhase(16384);
        } else if (dir == 1) {
            setPhase(8192);
        }
    }

    /**
     * Plays animation anim once, without looping, and restarts it only if a different animation
     * was playing.
     */
    private static final void setDrawState(int anim) {
        setAnimation(anim, true, false, false, 0);
    }

    /**
     * When animated, the sequence restarts from its first weighted frame unless the same animation
     * is already playing and restart is false. Otherwise a fixed frame is held, animStep is -1
     * and the animation counts as finished at once; the frame is truncated to a byte.
     */
    private static final void setAnimation(int anim, boolean animated, boolean loop, boolean restart, int frame) {
        flags[3] = restart;
        if (animated) {
            flags[1] = loop;
            if (currentAnim == anim && !flags[3]) {
                return;
            }
            currentAnim = anim;
            animStep = 0;
            flags[2] = false;
            heldFrame = 0;
        } else {
            currentAnim = anim;
            animStep = -1;
            flags[1] = false;
            flags[2] = true;
            heldFrame = (byte) frame;
        }
    }

    /**
     * Finds the first row at or below y, down to limit, in column x whose field 1 equals slot;
     * results are in foundX and hitPos (pixels times 256), or -1 if there is none.
     */
    static final void findGround(int x, int y, int limit, int slot) {
        int col = x >> 8;
        int top = y >> 8;
        int bottom = limit >> 8;
        // A cached entry answers when the column and slot match, its scan row is at or above this
        // start and its hit row reaches the new limit. It also restores TileLayer's tile
        // selection. A cached miss stores -1, so it never matches a non-negative limit.
        for (int n = 0; n < cacheCount && n < 5; n++) {
            if (cacheColumns[n] == col && cacheSlots[n] == slot && cacheTops[n] <= top && cacheHitYs[n] >> 8 >= bottom) {
                foundX = cacheHitXs[n];
                hitPos = cacheHitYs[n];
                TileLayer.currentEntry = cacheEntries[n];
                TileLayer.selectTile(cacheColumns[n]);
                return;
            }
        }
        foundX = -1;
        hitPos = -1;
        // coarse scan in steps of 8, then fine scan within the block that matched
        for (; top <= bottom; top += 8 - top % 8) {
            // After the first probe, top jumps to the next multiple of 8. A start row of 13 probes
            // rows 13, 16, 24, 32 and so on until bottom.
            TileLayer.loadTileData(col, top, 2);
            if (TileLayer.extractField(1) == slot) {
                // The fine scan walks single rows from the coarse row that matched. Reaching
                // bottom first leaves foundX and hitPos at -1.
                while (true) {
                    if (top == bottom) {
                        break;
                    }
                    TileLayer.loadTileData(col, top, 1);
                    if (TileLayer.extractField(1) == slot) {
                        // foundX is the column in 1/256 px, not the board's X.
                        foundX = col << 8;
                        hitPos = top << 8;
                        break;
                    }
                    top++;
                }
                break;
            }
        }
        // Stores hits and misses alike. top here is the row where the scan stopped, so the entry
        // serves later searches that start at or below it.
        if (cacheCount < 5) {
            cacheColumns[cacheCount] = col;
            cacheTops[cacheCount] = top;
            cacheBottoms[cacheCount] = bottom;
            cacheSlots[cacheCount] = slot;
            cacheHitXs[cacheCount] = foundX;
            cacheHitYs[cacheCount] = hitPos;
            cacheEntries[cacheCount] = TileLayer.currentEntry;
        }
        cacheCount++;
    }

    /**
     * The first call, with textFont still null, loads both sprite sets from pack 428 and builds
     * the trick tables, tweens and particles. Every call then resets the run for a new start at X
     * 96 px in slot 6.
     */
    static final void reset() {
        if (textFont == null) {
            GameCanvas.openPack(428);
            textFont = new SpriteSet(GameCanvas.packStream, 3, false, true, (byte) 9, true);
            symbolFont = new SpriteSet(GameCanvas.packStream, 1, false, true, (byte) 9, true);
            GameCanvas.closePack();
            pathHelper = new CollisionBox();
            pathHelper.left = -8;
            pathHelper.top = -10;
            pathHelper.right = 8;
            pathHelper.bottom = -6;
            tokens = new byte[32];
            clearTokens();
            trickDelays = new byte[13];
            trickAnims = new byte[13];
            trickFlags = new byte[13];
            // Flag bytes by bit: 36 is 0x24, so the trick plays its own animation (4) and reads
            // trickHeights (0x20). 40 is 0x28, a held-key trick (8) with heights. 34 (0x22) and 2
            // set neither 4 nor 8.
            defineTrick(1, 34, 0, 0);
            defineTrick(9, 2, 0, 0);
            defineTrick(3, 36, 31, 0);
            defineTrick(4, 36, 32, 0);
            defineTrick(5, 40, 35, 0);
            defineTrick(6, 36, 38, 0);
            defineTrick(7, 36, 39, 0);
            defineTrick(8, 36, 39, 0);
            defineTrick(10, 36, 40, 0);
            defineTrick(11, 36, 41, 0);
            defineTrick(12, 36, 42, 0);
            boardA = new Tween();
            boardB = new Tween();
            flags[0] = true;
            particles = new Tween[3][];
            coords = new int[8];
            scratch = 0;
            while (scratch < 3) {
                particles[scratch] = new Tween[2];
                particles[scratch][0] = new Tween();
                particles[scratch][1] = new Tween();
                scratch++;
            }
        }
        boardA.begin(24576, 0, 0, false);
        boardX = 24576;
        direction = 6;
        rowIndex = 3;
        action = 32;
        queuedAnim = -1;
        nudgeTarget = 0;
        // direction and rowIndex are set directly rather than through setSlot, so no ground lookup
        // happens here.
        setSelection(0);
        flags[5] = false;
        TileLayer.stateBytes[0] = 0;
        clearCombo();
        score = 0;
        shownScore = -1;
        shownCombo = -1;
        comboPoints = 0;
        bonusCounted = 0;
        bonusPoints = 0;
        busyCounter = -1;
        boostTime = -1L;
        messageId = -1;
        cooldown = -1;
        scratch = 0;
        while (scratch < 7) {
            stats[scratch] = 0;
            scratch++;
        }
        stats[6] = 10;
        flags[16] = false;
        lastBoardY = -1000;
        lastBoardX = -1000;
    }

    /**
     * Paints the shadow icon and, unless shadowOnly is true, the sprite, cooldown text and landing
     * overlay. It also advances the animation one step per call, so animation speed follows render
     * calls, and flags[2] is raised here.
     */
    static final void render(boolean shadowOnly) {
        scratch = (int) GameCanvas.animTimer;
        // During grace, flags[4] skips drawing on every fourth animTimer tick, so the board
        // blinks.
        if (flags[4] && scratch % 4 == 0) {
            return;
        }
        int x = boardX - GameCanvas.cameraX >> 8;
        int shadowY = targetY - GameCanvas.cameraY >> 8;
        // Shadow icon: 0 on the ground, 1 up to 48 px above it, 2 higher. When not switching,
        // surface 2 adds 3 and surface 3 adds 6, so 20 px above surface 3 gives icon 7. Phase 128
        // always uses 2.
        if (targetY > 0) {
            int iconBase = 2;
            if (groundGap == 0) {
                iconBase = 0;
            } else if (groundGap <= 48) {
                iconBase = 1;
            }
            if (action == 128) {
                iconBase = 2;
            } else {
                // render itself refreshes surfaceType and flags[7] here, so drawing changes state
                // that tapTrick reads.
                updateMode();
                if (selection == 0) {
                    if (surfaceType == 2) {
                        iconBase += 3;
                    }
                    if (surfaceType == 3) {
                        iconBase += 6;
                    }
                }
            }
            // In a fall that has dropped below its ground, the shadow follows the board 1 px
            // lower.
            if (action == 1 && boardY > targetY) {
                shadowY = (boardY - GameCanvas.cameraY >> 8) + 1;
                iconBase = 0;
            }
            symbolFont.paintAt(graphics, iconBase, 0, x, shadowY);
        }
        if (shadowOnly) {
            return;
        }
        if (currentAnim < 0 || currentAnim > 47) {
            currentAnim = 0;
        }
        textFont.selectFrame(currentAnim);
        int frame;
        // animStep -1 shows the fixed frame. Otherwise the sequence advances one step per render:
        // at its end it either wraps to 0 when looping, or raises flags[2] and holds the last
        // frame.
        if (animStep == -1) {
            frame = heldFrame;
        } else {
            frame = textFont.indexOfWeight(animStep);
            if (frame == -1) {
                if (flags[1]) {
                    animStep = 0;
                    frame = 0;
                } else {
                    flags[2] = true;
                    frame = textFont.indexOfWeight(animStep - 1);
                }
            } else {
                animStep++;
            }
        }
        int y = boardY - GameCanvas.cameraY >> 8;
        if (flags[5]) {
            // flags[5] shakes the sprite 1 px right on even ticks and 1 px left on odd ones.
            x += 1 - scratch % 2 * 2;
        }
        textFont.paintAt(graphics, currentAnim, frame, x, y);
        // The text stays at least at offsetY. It shows for cooldown values 8 down to 0, and
        // cooldown then keeps counting down to -1.
        if (cooldown >= 0) {
            tempValue = y - 48;
            if (tempValue < GameCanvas.offsetY) {
                tempValue = GameCanvas.offsetY;
            }
            if (cooldown < 9) {
                drawText(x - 16, tempValue, GameCanvas.getText(253), false, true);
            }
            cooldown--;
        }
        // For the first five frames of landing phase 256, overlay animation 43 shows one frame per
        // phaseCounter value.
        if (action == 256 && phaseCounter < 5) {
            GameCanvas.clipToScreen();
            textFont.paintAt(graphics, 43, phaseCounter, x, y + 3);
        }
        // Reselects the painted animation and frame on textFont, whose state targetPos and
        // setBounds read next.
        textFont.selectIndex(currentAnim, frame);
    }

    /**
     * Repaints a w by h area from title sprite 0, erasing a HUD region before new text or digits
     * are drawn on it.
     */
    static final void drawPanel(int x, int y, int w, int h) {
        GameCanvas.titleSprites.paintIndexed(graphics, 0, 0, 0, 0, x, y, w, h, false);
    }

    /**
     * Scores the tokens through tallyCombo first, then redraws the score, combo and message panels
     * only when their values or the throttling allow.
     */
    static final void drawHud() {
        tallyCombo();
        // When the countdown from bankCombo reaches -1, tokenCount 127 makes drawHint clear the
        // hint area.
        if (busyCounter >= 0) {
            busyCounter--;
            if (busyCounter == -1) {
                tokenCount = 127;
            }
        }
        // The score redraws when an action is pending, when shownScore is -2, or when the score
        // changed and animTimer is on ticks 3 to 7 of every 8.
        if (GameCanvas.pendingAction != -1 || shownScore == -2 || shownScore != score && GameCanvas.animTimer % 8 >= 3) {
            drawPanel(69, 0, 60, 19);
            shownScore = score;
            drawNumber(69, 3, score, 60, true);
        }
        // Each change to the combo restarts a 7-frame redraw window. --comboBlink only runs when
        // the first two tests fail.
        if (GameCanvas.pendingAction != -1 || shownCombo != comboPoints || --comboBlink > 0) {
            drawPanel(65, 28, 68, 16);
            if (comboPoints > 0) {
                GameCanvas.iconSprites.paintPart(GameCanvas.gameGraphics, 10, 0, 65, 28, false);
                drawNumber(65, 28, comboPoints, 64, false);
            }
            if (shownCombo != comboPoints) {
                comboBlink = 7;
                shownCombo = comboPoints;
            }
        }
        // The "Combo xN" label is drawn only in the frameScale unit it was stamped. While the
        // board is airborne or grinding, the stamp is renewed each frame, so it keeps redrawing.
        // Once it is more than 128 units old (half a second at 256 per second) on the ground, the
        // panel is cleared.
        scratch = pendingToken[0];
        if (scratch != -1) {
            scratch = GameCanvas.frameScale() - scratch;
            boolean holding = busy || action == 128;
            if (scratch > 128 && !holding) {
                pendingToken[0] = -1;
                drawPanel(4, 5, 72, 16);
            } else if (scratch == 0) {
                drawPanel(4, 5, 72, 16);
                scratch2 = pendingToken[1];
                // Counts below 2 get no label. A lane of 8 px fits one digit and 16 px two, so
                // drawNumber right-aligns the count just after the label.
                if (scratch2 >= 2) {
                    String label = "Combo x";
                    int width = drawText(4, 5, label, true, false);
                    drawText(4, 5, label, false, false);
                    tempValue = 8;
                    if (scratch2 > 9) {
                        tempValue *= 2;
                    }
                    drawNumber(4 + width + 2, 5, scratch2, tempValue, true);
                }
            } else if (holding) {
                pendingToken[0] = GameCanvas.frameScale();
            }
        } else if (GameCanvas.gameState == 3 && GameCanvas.nextState == -1 && GameCanvas.pendingAction == -1) {
            if (messageId == -1) {
                shownMessageId = -1;
                messageId = 244;
            }
            if (messageId != shownMessageId) {
                drawPanel(4, 5, 72, 16);
                if (messageId != -1) {
                    drawText(4, 5, GameCanvas.getText(messageId), false, false);
                }
                shownMessageId = messageId;
            }
        }
    }

    private static final void clearCombo() {
        comboPoints = 0;
    }

    /**
     * Drops tokens, points and the unit selection without scoring them, unlike bankCombo.
     */
    private static final void cancelCombo() {
        clearTokens();
        clearCombo();
        Unit.flushSelection();
        currentTrick = 0;
    }

    /**
     * Moves the open combo into score. Each token type is counted into stats, up to the first -1.
     * The message is picked by points: 180 gives 247, 1000 or more gives 245. The points are then
     * added with a 65535 cap.
     */
    private static final void bankCombo() {
        tempValue = 0;
        while (tempValue < 32) {
            scratch2 = tokens[tempValue];
            if (scratch2 == -1) {
                break;
            }
            if (scratch2 >= 0 && scratch2 <= 10) {
                stats[0]++;
            }
            if (scratch2 == 11) {
                stats[4]++;
            }
            if (scratch2 >= 13 && scratch2 <= 18) {
                stats[1]++;
            }
            tempValue++;
        }
        if (comboPoints > 0) {
            messageId = 249;
        }
        if (comboPoints >= 50) {
            messageId = 248;
        }
        if (comboPoints >= 150) {
            messageId = 247;
        }
        if (comboPoints >= 500) {
            messageId = 246;
        }
        if (comboPoints >= 1000) {
            messageId = 245;
        }
        score += comboPoints;
        if (score > 65535) {
            score = 65535;
        }
        // A non-empty combo keeps its hint text up for 13 more drawHud calls.
        busyCounter = -1;
        if (comboPoints > 0) {
            busyCounter = 13;
        }
        clearTokens();
        clearCombo();
        // Units are counted before clearSelection empties the list.
        for (int n = 0; n < Unit.selectionCount; n++) {
            Unit entity = Unit.selectionList[n];
            if (!entity.leader && !entity.hidden) {
                stats[5]++;
            }
        }
        Unit.clearSelection();
        currentTrick = 0;
        bonusPoints = 0;
        bonusCounted = 0;
    }

    private static final void tallyCombo() {
        scratch = 0;
        // Counts the tokens; the newest is tokens[count - 1].
        for (int n = 0; n < 32; n++) {
            if (tokens[n] != -1) {
                scratch++;
            }
        }
        if (scratch > 0) {
            scratch2 = tokens[scratch - 1];
            // Tokens 0..12 score only while the count differs from tokenCount. drawHint syncs that
            // count, so until it runs the token scores again on each call. Token 11 is unscaled.
            // The others are multiplied by scale, or by 10 on levels 10 to 13 between X 500 and
            // 2066 px. Token 3 (20 points) at scale 5 adds 100.
            if (scratch2 <= 12) {
                if (tokenCount != scratch) {
                    lastTrickPoints = trickPoints[scratch2];
                    if (scratch2 != 11) {
                        if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13 && boardX > 128000 && boardX < 528896) {
                            lastTrickPoints *= 10;
                        } else {
                            lastTrickPoints *= scale;
                        }
                    }
                    comboPoints += lastTrickPoints;
                }
            } else if (scratch2 < 19) {
                if (action == 128) {
                    if (phaseCounter == 1 && scratch >= 2) {
                        tempValue = tokens[scratch - 2];
                        if (tempValue >= 1 && tempValue < 11) {
                            if (flags[6]) {
                                comboPoints += trickPoints[tempValue] * (scale - 1);
                            } else {
                                comboPoints += trickPoints[tempValue] * 9;
                            }
                        }
                    }
                    if (phaseCounter > 1) {
                        scratch = trickPoints[scratch2];
                        if (flags[6]) {
                            scratch *= scale;
                        } else {
                            scratch *= 10;
                        }
                        comboPoints += scratch;
                    }
                }
            } else if (action == 1024 || action == 2048) {
                comboPoints += trickPoints[scratch2];
            }
            // Token 12 adds scale on each call once its animation is past step 2.
            if (scratch2 == 12 && animStep > 2) {
                comboPoints += scale;
            }
        }
        if (bonusCounted != bonusPoints) {
            scratch = bonusPoints - bonusCounted;
            if (scratch > 0) {
                comboPoints += scratch;
                bonusCounted = bonusPoints;
            }
        }
    }

    /**
     * Right-aligns value in a lane of lane px, at 8 px per digit: 123 in a 60 px lane starts at x
     * + 36. Large digits are glyphs 0..9 of iconSprites, and small ones glyphs 26..35 of
     * frameSprites.
     */
    private static final void drawNumber(int x, int y, int value, int lane, boolean largeFont) {
        String s = new Integer(value).toString();
        SpriteSet sprites = GameCanvas.frameSprites;
        if (largeFont) {
            sprites = GameCanvas.iconSprites;
        }
        int drawX = x + lane - 8 * s.length();
        scratch = 0;
        while (scratch < s.length()) {
            scratch2 = Character.digit(s.charAt(scratch), 10);
            if (!largeFont) {
                scratch2 += 26;
            }
            sprites.paintPart(GameCanvas.gameGraphics, scratch2, 0, drawX, y, false);
            drawX += 8;
            scratch++;
        }
    }

    static final void drawCentered(int y, String s) {
        // Measures first, then draws starting half the width left of the screen centre.
        int w = drawText(0, y, s, true, false);
        drawText(GameCanvas.screenWidth / 2 - w / 2, y, s, false, false);
    }

    /**
     * With measureOnly true nothing is painted and the width in pixels is returned; otherwise 0 is
     * returned. Letters map to glyphs 0..25, '-' to 36 and other characters below 'A' to c - 22,
     * so '0' maps to 26. Spaces and non-ASCII bytes advance 4 px.
     */
    static final int drawText(int x, int y, String str, boolean measureOnly, boolean specialColor) {
        int cursorX = x;
        String text = str.toUpperCase();
        byte[] bytes = text.getBytes();

        // Holds frameSprites' lock while selecting, measuring and painting, since each glyph
        // changes the set's selected index and bounds.
        synchronized (GameCanvas.frameSprites) {
            if (bytes == null) {
                if (measureOnly) {
                    return cursorX - x;
                }
                return 0;
            }

            for (int i = 0; i < text.length(); i++) {
                int c = bytes[i] & 255;
                // fold accented Latin-1 letters onto their base letter
                if ((c >= 224 && c <= 230) || (c >= 192 && c <= 198)) {
                    c = 65;
                }
                if ((c >= 232 && c <= 235) || (c >= 200 && c <= 203)) {
                    c = 69;
                }
                if ((c >= 236 && c <= 239) || (c >= 204 && c <= 207)) {
                    c = 73;
                }
                if ((c >= 249 && c <= 252) || (c >= 217 && c <= 220)) {
                    c = 85;
                }
                if ((c >= 242 && c <= 246) || (c >= 210 && c <= 214)) {
                    c = 79;
                }
                if (c == 223) {
                    c = 66;
                }

                if (c < 128 && c != 32) {
                    if (c == 45) {
                        c = 36;
                    } else if (c >= 65) {
                        c -= 65;
                    } else {
                        c -= 22;
                    }

                    // An index the set rejects throws. The character is then skipped without
                    // moving the cursor.
                    try {
                        GameCanvas.frameSprites.selectIndex(c, 0);
                    } catch (Throwable err) {
                        continue;
                    }

                    GameCanvas.frameSprites.computeBounds();
                    if (!measureOnly) {
                        GameCanvas.frameSprites.paintFlagged(GameCanvas.gameGraphics, cursorX, y, specialColor);
                    }
                    cursorX += GameCanvas.frameSprites.boundsWidth;
                } else {
                    cursorX += 4;
                }
            }

            text = null;
            bytes = null;
            if (measureOnly) {
                return cursorX - x;
            }
            return 0;
        }
    }

    /**
     * tokenCount 127 makes drawHint and tallyCombo treat the list as changed. flags[12] false
     * closes the combo, so the next addToken opens a fresh one.
     */
    private static final void clearTokens() {
        for (int n = 0; n < 32; n++) {
            tokens[n] = -1;
        }
        tokenCount = 127;
        flags[12] = false;
        while (!tokenStack.empty()) {
            tokenStack.pop();
        }
    }

    /**
     * Appends at the first -1 slot and drops the token when all 32 are used. Opening a combo
     * clears points and tokens but keeps positive bonusPoints to be counted again. A token other
     * than 9, 10 and 11 that follows earlier tokens other than 0 and 11 links the combo: the third
     * such token has tempValue 2, shows "Combo x3" and adds comboBonus[2], which is 100.
     */
    private static final void addToken(int token) {
        tempValue = 0;
        scratch = 0;
        while (scratch < 32 && tokens[scratch] != -1) {
            if (tokens[scratch] != 11 && tokens[scratch] != 0) {
                tempValue++;
            }
            scratch++;
        }
        if (scratch == 32) {
            return;
        }
        if (!flags[12]) {
            messageId = -1;
            int keptBonus = 0;
            if (bonusPoints > 0) {
                keptBonus = bonusPoints;
            }
            clearCombo();
            clearTokens();
            if (keptBonus != 0) {
                bonusPoints = keptBonus;
                bonusCounted = 0;
            }
            busyCounter = -1;
            flags[12] = true;
        }
        tokens[scratch] = (byte) token;
        if (tempValue != 0 && token != 11 && token != 9 && token != 10) {
            pendingToken[0] = GameCanvas.frameScale();
            pendingToken[1] = 2 + tempValue - 1;
            if (tempValue > 3) {
                tempValue = 3;
            }
            comboPoints += comboBonus[tempValue];
            if (tempValue == 1) {
                stats[3]++;
            }
        }
    }

    /**
     * With the combo closed and the bank countdown over, clears the 112 by 16 area once; setting
     * tokenCount to 0 stops repeats. Otherwise it repaints the newest token's text whenever the
     * count changes. Either way it stores the count that tallyCombo compares against.
     */
    static final void drawHint(int x, int y) {
        if (!flags[12] && tokenCount > 0 && busyCounter <= 0) {
            drawPanel(x, y, 112, 16);
            tokenCount = 0;
            return;
        }

        scratch = 0;
        for (int i = 0; i < 32; i++) {
            if (tokens[i] != -1) {
                scratch++;
            }
        }

        if (scratch > 0 && tokenCount != scratch) {
            GameCanvas.clipToScreen();
            drawPanel(x, y, 112, 16);

            GameCanvas.clipToScreen();
            int tokenTextBase = 372;
            drawText(x, y, GameCanvas.getText(tokenTextBase + tokens[scratch - 1]), false, false);
        }

        tokenCount = (byte) scratch;
    }

    /**
     * Runs stumble phase 4096. Its first frame finds a row to step to or starts a fall. Later
     * frames wait for the animation to end, then return to riding. finishAction keeps the board on
     * its ground each frame.
     */
    private static final void placeStep() {
        if (fallStep == 0) {
            if (selection == 0) {
                // Probes rows 5 down to 1 that have ground and are the current row or next to it.
                // A row qualifies when hitsTile finds nothing at the board and 12 and 24 px ahead,
                // so samples reaches 3. Here selection briefly holds a row number, not a slot.
                for (int probeRow = 5; probeRow > 0; probeRow--) {
                    int probeGround = groundOfRow(TileLayer.lastDistances[probeRow], probeRow);
                    if (probeGround != -1
                            && ((rowIndex - probeRow > 0 ? rowIndex - probeRow : -(rowIndex - probeRow)) == 1
                            || rowIndex == probeRow)) {
                        int samples;
                        for (samples = 0; samples < 3
                                && !hitsTile(boardX + samples * 3072, probeGround, rowSlots[probeRow], false); samples++) {}
                        if (samples == 3) {
                            selection = (byte) probeRow;
                            break;
                        }
                    }
                }
                // With no free row and hurting allowed, the stumble becomes a fall.
                if (selection == 0 && flags[0]) {
                    setPhase(1);
                    return;
                }
                // scratch is +1 toward a higher row and -1 otherwise, including when the current
                // row was chosen. flags[13], set when a failed switchRow started this stumble,
                // skips switching again.
                scratch = -1;
                if (selection > rowIndex) {
                    scratch = 1;
                }
                selection = 0;
                if (!flags[13]) {
                    switchRow(scratch, true);
                }
            } else {
                // Commits mid-switch to the destination slot and makes the old slot the pending
                // selection. nudgeTarget is then measured from the new row: with rows 20 px apart,
                // a 5 px positive nudge becomes 15 px.
                int destGround = groundOfRow(TileLayer.lastDistances[selectionRow], selectionRow);
                int dist = destGround - currentGround > 0 ? destGround - currentGround : -(destGround - currentGround);
                int destSlot = selection;
                setSelection(direction);
                setSlot(destSlot);
                if (nudgeTarget != 0) {
                    if (nudgeTarget > 0) {
                        nudgeTarget = dist - nudgeTarget;
                    } else {
                        nudgeTarget += dist;
                    }
                }
                setBounds(boardY, boardY);
            }
            // The shake and stumble animation 15 start on this first frame.
            flags[5] = true;
            setDrawState(15);
            fallStep++;
        } else if (flags[2] && selection == 0) {
            setPhase(32);
        }

        finishAction(false, true, false);
    }

    /**
     * Searches column x from y down to the bottom of its sheet. It returns the hit row in 1/256
     * px, or -1, and overwrites scratch.
     */
    static final int groundAt(int x, int y, int slot) {
        scratch = TileLayer.getSheetBottom(x >> 8) << 8;
        findGround(x, y, scratch, slot);
        return hitPos;
    }

    private static final int computeTarget() {
        boolean railPhase = (action & 0xC0) != 0;
        // In rail phases 64 and 128 on a tile rail, the target is the rail top under the board, or
        // -1. Otherwise it is the current row's ground, which is also stored in currentGround.
        if (railPhase && flags[6]) {
            findSlot(boardX, boardY);
            int snapTarget = railTop;
            if (snapTarget != -1) {
                return snapTarget << 8;
            }
            return -1;
        }

        currentGround = TileLayer.lastDistances[rowIndex];
        currentGround = groundOfRow(currentGround, rowIndex);
        return currentGround;
    }

    /**
     * -1 asks whether a grounded board should start falling. Other phases apply only when the
     * board is not already in 4, 8 or 16, and each of them except 4 opens the flags[8] jump
     * window.
     */
    private static final void requestPhase(int phase) {
        flags[8] = false;
        if (phase == -1) {
            if (selection != 0) {
                return;
            }
            scratch = 5;
            if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13) {
                scratch *= 2;
            }
            // A fall starts 5 px above ground (10 px on levels 10 to 13), or straight from jump
            // phase 2. 7 px above ground on another level gives phase 8.
            if (targetY - boardY >> 8 >= scratch || action == 2) {
                scratch = 5;
                requestPhase(8);
            }
        } else {
            if (action == 8 || action == 16 || action == 4) {
                return;
            }
            setPhase(phase);
            if (phase != 4) {
                flags[8] = true;
            }
        }
    }

    /**
     * Reads a 64-entry table from menuTables[2]. The angle is wrapped into 0..359, folded into
     * 0..90 with sign flips, then scaled by 182/256 into an index. 200 folds to 20, index 14,
     * negated; 120 folds to 60, index 42, also negated.
     */
    static final int trigValue(int angle) {
        int sign = 1;
        tableRef = GameCanvas.menuTables[2];
        for (; angle < 0; angle = 360 + angle) {}
        int reduced = angle % 360;
        if (reduced >= 180) {
            reduced -= 180;
            sign *= -1;
        }
        if (reduced >= 90 && reduced < 180) {
            reduced -= 90;
            reduced = 90 - reduced;
            sign *= -1;
        }
        return (tableRef[182 * reduced >> 8] & 0xff) * sign;
    }

    /**
     * Starts three particles at (x + coords[7], y). Each is delayed by up to maxDelay units and
     * has a Y tween with accel 52224. The random spread is added to coords[4] and coords[5] in
     * place, so jitter accumulates from one particle to the next.
     */
    static final void initBurst(int x, int y, int speedX, int speedY, int spread, int maxDelay) {
        coords[2] = x + coords[7];
        coords[3] = y;
        coords[4] = speedX;
        coords[5] = speedY;
        coords[0] = 1;
        scratch = 0;
        while (scratch < 3) {
            int delay = GameCanvas.randomInRange(0, maxDelay);
            scratch2 = 0;
            while (scratch2 < 2) {
                coords[4 + scratch2] += GameCanvas.randomInRange(-spread, spread);
                particles[scratch][scratch2].begin(coords[2 + scratch2], coords[4 + scratch2], scratch2 * 52224, true);
                particles[scratch][scratch2].startTime += delay;
                scratch2++;
            }
            scratch++;
        }
    }

    /**
     * Re-anchors live particles to the board each frame. After 128 units a particle restarts when
     * coords[1] is 1 and is retired otherwise. Each younger particle is drawn as a line of its
     * velocity times 20 shifted right by 16, in colour coords[6].
     */
    static final void updateParticles() {
        if (coords[0] == 0) {
            return;
        }

        coords[0] = 0;

        GameCanvas.clipToView();
        scratch = 0;
        while (scratch < 3) {
            Tween sx = particles[scratch][0];
            Tween sy = particles[scratch][1];
            if (sx.start != -1) {
                sx.start = boardX + coords[7];
                sy.start = boardY;

                int x = sx.value() >> 8;
                int y = sy.value() >> 8;
                if (sx.elapsed >= 128) {
                    if (coords[1] == 1) {
                        tempValue = GameCanvas.frameScale();
                        sx.startTime = tempValue;
                        sy.startTime = tempValue;
                    } else {
                        sx.start = -1;
                    }
                } else {
                    // coords[0] stays 1 only while some particle is still under 128 units old.
                    coords[0] = 1;

                    if (sx.elapsed >= 0) {
                        int x1 = x - (GameCanvas.cameraX >> 8);
                        int y1 = y - ((GameCanvas.cameraY >> 8) - GameCanvas.offsetY);
                        tempValue = 20;
                        graphics.setColor(coords[6]);
                        graphics.drawLine(
                                x1,
                                y1,
                                x1 + (sx.currentSpeed * tempValue >> 16),
                                y1 + (sy.currentSpeed * tempValue >> 16)
                        );
                    }
                }
            }
            scratch++;
        }
    }

    /**
     * surfaceType is the type of surface under the board. During a switch with more than 8 px of nudge
     * the destination row's type is used. A wall forces type 2, and type 4 becomes 1 while
     * airborne or on a tile rail.
     */
    private static final void updateMode() {
        // A zero nearest surface while surfaceType is 0 is read as 1, and flags[7] is left
        // unchanged.
        if (TileLayer.nearestA == 0 && surfaceType == 0) {
            surfaceType = 1;
            return;
        }

        int targetDist = nudgeTarget > 0 ? nudgeTarget : -nudgeTarget;

        if (selection > 0 && targetDist > 2048) {
            surfaceType = TileLayer.nearestB;
        } else {
            surfaceType = TileLayer.nearestA;
        }

        if (wallLimit >= 0) {
            surfaceType = 2;
        } else if ((busy || flags[6]) && surfaceType == 4) {
            surfaceType = 1;
        }

        flags[7] = surfaceType != 1 && surfaceType != 4;
    }

    /**
     * Ends a switch. advance takes the destination slot; otherwise the current slot is kept.
     * complete also snaps boardY and the target to the row's ground.
     */
    private static final void commitMove(boolean advance, boolean complete) {
        nudgeTarget = 0;
        if (advance) {
            setSlot(selection);
        } else {
            setSlot(direction);
        }

        setSelection(0);
        TileLayer.updateEntityPositions();
        if (complete) {
            boardY = computeTarget();
            setBounds(boardY, boardY);
        }
    }

    /**
     * Runs each frame of a switch and moves nudgeTarget toward the height gap between the rows. An
     * airborne board, or one at a wall, commits at once without snapping.
     */
    private static final void resolveMove() {
        if (selection == 0) {
            return;
        }

        busy = (action & 0x5e) != 0;
        if (!busy && wallLimit == -1) {
            tableRef = GameCanvas.keyState;
            // With no key beyond state 1 and an automatic switch, a nudge within 8 px is taken
            // back out of targetY. Under 4 px, the board stays in its row.
            if (tableRef[11] <= 1 && tableRef[1] <= 1 && tableRef[1] <= 1 && tableRef[17] <= 1 && tableRef[2] <= 1
                    && tableRef[2] <= 1 && !manualSwitch) {
                scratch = nudgeTarget >> 8;
                if (scratch < 0) {
                    scratch *= -1;
                }
                if (scratch <= 8) {
                    targetY -= nudgeTarget;
                    if (scratch < 4) {
                        commitMove(false, true);
                        return;
                    }
                }
            }

            applyMotion();
            // Outside phases 1024, 2048 and 4096, pose 3 plays for a move to a higher row index
            // and pose 4 otherwise. Speed is set to 20224 except on levels 10 to 13.
            if ((action & 0x1c00) == 0) {
                scratch = 3;
                if (selectionRow > rowIndex) {
                    scratch = 4;
                }
                setDrawState(scratch);

                if ((GameCanvas.selectedLevel < 10 || GameCanvas.selectedLevel > 13) && boardA.currentSpeed != 20224) {
                    boardA.begin(boardX, 20224, boardA.accel, false);
                }
            }

            scratch = TileLayer.lastDistances[selectionRow];
            scratch = groundOfRow(scratch, selectionRow);
            scratch2 = scratch - currentGround;
            boolean done;
            // The destination lies lower on screen (larger Y). A drop bigger than slotSize (16 px,
            // or 24 between two type-2 or two type-3 surfaces, doubled on levels 10 to 13) starts
            // fall phase 8 instead of nudging, except in phase 4096.
            if (scratch > currentGround) {
                int size = slotSize(surfaceType, TileLayer.nearestB);
                if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13) {
                    size *= 2;
                }

                if (scratch2 >> 8 > size && action != 4096) {
                    requestPhase(8);
                    commitMove(true, false);
                    return;
                }

                // Nudges 3 px per frame. A 10 px drop (2560) completes on the fourth frame at
                // 3072. The 512 overshoot carries over if a held key chains another switch;
                // otherwise the board snaps to the new ground.
                nudgeTarget += 768;
                done = nudgeTarget >= scratch2;
            } else {
                nudgeTarget -= 768;
                done = nudgeTarget <= scratch2;
            }

            if (done) {
                tempValue = nudgeTarget - scratch2;
                commitMove(true, true);

                scratch = GameCanvas.keyDirection();
                if (scratch != 0) {
                    switchRow(scratch, false);
                }

                if (selection != 0) {
                    nudgeTarget = tempValue;
                } else {
                    scratch = TileLayer.lastDistances[rowIndex];
                    scratch = groundOfRow(scratch, rowIndex);
                    setBounds(scratch, scratch);
                    boardB.begin(boardY, 0, 0, true);
                }
            }
            return;
        }
        commitMove(true, false);
    }

    /**
     * Mode 1 keeps an active boost for 256 frameScale units. Mode 2 starts one on the ground and
     * queues trick 9 at the top of tokenStack. Mode 3 ends it in any phase other than 2, 32, 512
     * and 8192. boostStart returns to -1 whenever the boost is off.
     */
    static final void updateBoost(int mode) {
        if (mode == 1) {
            if (boostStart == -1) {
                return;
            }
            flags[10] = GameCanvas.frameScale() - boostStart < 256;
        }
        if (mode == 2 && !busy) {
            boostStart = GameCanvas.frameScale();
            tokenStack.push(new Byte((byte) 9));
            flags[10] = true;
        }
        if (mode == 3 && (action & 0x2222) == 0) {
            flags[10] = false;
        }
        if (!flags[10]) {
            boostStart = -1;
        }
    }

    /**
     * Advances saveStep once per call from 0 to 6, then returns it to -1 with fadeMode 0. Step 0
     * paints top and bottom bars, each a sixth of the view high. Step 1 appends a 6-short record
     * to menuTable while fewer than 8 exist: animation range, direction, X and Y in px, and a unit
     * index.
     */
    static final void updateSlots() {
        if (saveStep == 1) {
            GameCanvas.playSound(GameCanvas.NO_SOUND, 1);
            selectedTile = null;

            if (GameCanvas.maxMenuItems < 8) {
                scratch = GameCanvas.maxMenuItems * 6;
                if (scratch + 4 < GameCanvas.menuTable.length) {
                    GameCanvas.menuTable[scratch + 0] = (short) textFont.rangeStart;
                    GameCanvas.menuTable[scratch + 1] = (short) textFont.rangeEnd;
                    GameCanvas.menuTable[scratch + 2] = (short) direction;
                    GameCanvas.menuTable[scratch + 3] = (short) (boardX >> 8);
                    GameCanvas.menuTable[scratch + 4] = (short) (boardY >> 8);

                    Unit target;
                    if (Unit.selectionCount >= 1) {
                        target = Unit.selectionList[Unit.selectionCount - 1];
                    } else {
                        target = Unit.selectionList[0];
                    }

                    if (target != null) {
                        scratch2 = 0;
                        while (scratch2 < Unit.units.length && target != Unit.units[scratch2]) {
                            scratch2++;
                        }

                        // The unit index is stored only when the last selected unit is found in
                        // Unit.units; otherwise that short keeps its old value.
                        if (scratch2 < Unit.units.length) {
                            selectedTile = target;
                            GameCanvas.menuTable[scratch + 5] = (short) (byte) scratch2;
                        }
                    }

                    GameCanvas.maxMenuItems++;
                }
            }
        }

        if (saveStep == 0) {
            flags[4] = false;

            scratch = GameCanvas.viewWidth;
            scratch2 = GameCanvas.viewHeight / 6;
            GameCanvas.clipToView();
            GameCanvas.fillColorRect((byte) 1, 0, GameCanvas.offsetY, scratch, scratch2);
            GameCanvas.fillColorRect((byte) 1, 0, GameCanvas.screenHeight - scratch2, scratch, scratch2);
        }

        if (saveStep > 5) {
            saveStep = -1;
            fadeMode = 0;
        }

        if (saveStep != -1) {
            saveStep++;
        }
    }

    /**
     * Covers the rectangle (x, y, w, h) with colour GameCanvas.colorTable[colorIndex] at
     * the given alpha (0 to 255). The rectangle is cut to the clip first: drawRGB may not reach past
     * its target.
     */
    static final void drawBar(Graphics g, int alpha, int colorIndex, int x, int y, int w, int h) {
        w = Math.max(0, Math.min(w, g.getClipX() + g.getClipWidth() - x));
        h = Math.min(h, g.getClipY() + g.getClipHeight() - y);
        int[] row = new int[w];
        // Alpha goes in the top byte over the colour's RGB. drawRGB with processAlpha true blends
        // each 1-pixel row.
        int argb = alpha << 24 | GameCanvas.colorTable[colorIndex] & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    /**
     * Covers a full screen-sized rectangle starting at half of offsetX.
     */
    private static final void drawFrame(Graphics g, int alpha, int colorIndex) {
        drawBar(g, alpha, colorIndex, GameCanvas.offsetX / 2, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Modes 1 and 2 start a 4-step fade; mode 1 also sets state 0. Mode 4 reports whether steps 0
     * to 3 are running. When fadingIn is true, alpha is 63, 127, 191 and 255, after which state 3
     * is set. Otherwise it is 192, 128 and 64, and at 0 each call returns false without drawing.
     */
    static final boolean animateFade(int mode) {
        if (mode == 1) {
            GameCanvas.setState(0, 32L);
            fadeStep = 1;
            fadingIn = true;
            fadeMode = 3;
        } else if (mode == 2) {
            fadeStep = 1;
            fadingIn = false;
            fadeMode = 3;
        } else if (mode == 4) {
            if (fadeStep >= 0 && fadeStep < 4) {
                return true;
            }
            return false;
        }
        if (fadeMode == 3) {
            if (fadeStep < 0) {
                return false;
            }
            if (fadeStep > 4) {
                fadeMode = 0;
                fadeStep = 4;
                GameCanvas.setState(3, 0L);
            }
            int level = 16320 * fadeStep >> 8;
            if (!fadingIn) {
                level = 255 - level;
            }
            if (level == 0 && !fadingIn) {
                return false;
            }
            drawFrame(GameCanvas.gameGraphics, level, 0);
            fadeStep++;
        }
        return true;
    }

    static final void jump() {
        if (action != 64 && action != 2) {
            if (action == 128 && phaseCounter <= 3) {
                return;
            }
            busy = (action & 0x5e) != 0;
            // In landing phase the jump is buffered. Near the animation's end, key 14 is queued to
            // be pressed through applyUnlock once the phase is 32.
            if (action == 256) {
                if (animStep >= textFont.frameWeight() - 2 && pendingUnlock == 0) {
                    pendingUnlock = 14;
                    unlockAction = 32;
                }
                return;
            }
            // An airborne board can only jump inside the flags[8] window.
            if (busy && !flags[8]) {
                return;
            }
            if (boardA.speed == 0) {
                return;
            }
            int minSpeed = jumpSpeeds[0];
            // jumpSpeed is negative, meaning up; anything weaker than jumpSpeeds[0] is raised to
            // it.
            if (jumpSpeed >= minSpeed) {
                jumpSpeed = minSpeed;
            }
            // Without a wall, fit or surface 2, a jump from phase 16 or 128, or inside the early
            // window, uses the weakest speed. Otherwise an impulse grows with the square of the
            // speed ratio: at 20224 the ratio caps at 255, 255*255>>8 is 254, and -8576*254>>8
            // adds -8509. Surface 2 without a wall, and levels 10 to 13, use -15008.
            if (wallLimit <= 0 && !fitFlag && surfaceType != 2) {
                if ((action & 0x90) != 0 || flags[8]) {
                    jumpSpeed = minSpeed;
                }
            } else {
                int ratio = (boardA.currentSpeed << 8) / 20224;
                if (ratio > 255) {
                    ratio = 255;
                }
                scratch = -8576;
                if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13 || wallLimit <= 0 && !fitFlag) {
                    scratch = -15008;
                }
                jumpSpeed += scratch * (ratio * ratio >> 8) >> 8;
            }
            if (flags[10]) {
                addToken(0);
            }
            airAction = action;
            setPhase(2);
            if (boardA.currentSpeed < 20224) {
                boardA.begin(boardX, 20224, boardA.accel, false);
            }
            // Vertical tween from the current Y with jumpSpeed and gravity 52224.
            boardB.begin(boardY, jumpSpeed, 52224, true);
            switchCount = 0;
            jumpStartY = targetY;
        }
    }

    private static final void updateJump() {
        if (phaseCounter == 0) {
            GameCanvas.playSound(0, 1);
        }
        int threshold = 2;
        if (flags[10]) {
            dropOffset = -2;
        } else {
            dropOffset = -16;
        }
        // Once the board stops rising, phase 4 takes over and restores dropOffset -16.
        if (boardB.currentSpeed >= 0) {
            requestPhase(4);
            dropOffset = -16;
            return;
        }
        int anim = 8;
        if (flags[10]) {
            anim = 11;
        }
        if (currentTrick == 0) {
            // With no trick, pose frame 5 shows once trick 1's rise is reached. Before that, frame
            // 3 shows up to phaseCounter 2, or only on frame 0 of the weakest jump, and frame 4
            // after.
            int frame;
            if (trickReady(1)) {
                dropOffset = -16;
                frame = 5;
            } else {
                if (boardB.speed == -17152) {
                    threshold = 0;
                }
                if (phaseCounter <= threshold) {
                    frame = 3;
                } else {
                    frame = 4;
                }
            }
            setAnimation(anim, false, false, true, frame);
        }
    }

    /**
     * Enters charge phase 512, where update raises jumpSpeed as phaseCounter grows.
     */
    static final void launch() {
        if (boardA.speed == 0) {
            return;
        }
        updateBoost(1);
        setPhase(512);
    }

    /**
     * Picks acceleration from a tile rail's TileLayer.tileAccel, from surfaces 5, 4 and 6, or from
     * surface 3 on levels 10 to 13, which also ends phase 8192; otherwise 0. boardA then restarts
     * from boardX at its current speed.
     */
    private static final void applyMotion() {
        int accel;
        if (flags[6] && (action & 0x80) != 0 && railIndex > 0 && railIndex < TileLayer.tileAccel.length) {
            accel = TileLayer.tileAccel[railIndex];
        } else if (surfaceType == 5) {
            accel = 3468;
        } else if (surfaceType == 4) {
            accel = -4352;
        } else if (surfaceType == 6) {
            accel = -408;
        } else if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13 && surfaceType == 3) {
            accel = 13872;
            if (action == 8192) {
                setPhase(32);
            }
        } else {
            accel = 0;
        }
        boardA.begin(boardX, boardA.currentSpeed, accel, false);
    }

    private static final void stepGame() {
        TileLayer.stateBytes[0] = 0;
        flags[5] = false;

        // First call of a fall: picks the checkpoint, records the start time and plays the fall or
        // stumble animation.
        if (respawnX == -1) {
            flags[16] = false;

            short column = (short) (boardX >> 8);
            // Later checkpoints overwrite earlier ones, so the last range covering the column
            // wins. With none, the first or the last checkpoint is used, depending on the side.
            for (int i = 0; i < TileLayer.checkpointCount; i++) {
                short[] row = TileLayer.checkpoints[i];
                if (row[0] <= column && column <= row[1]) {
                    respawnX = row[2] << 8;
                }
            }

            if (selection != 0) {
                commitMove(true, false);
            }

            if (respawnX == -1) {
                short[] row;
                if (column < TileLayer.checkpoints[0][0]) {
                    row = TileLayer.checkpoints[0];
                } else {
                    row = TileLayer.checkpoints[TileLayer.checkpointCount - 1];
                }
                respawnX = row[2] << 8;
            }

            respawnStart = GameCanvas.frameScale();
            respawnStage = 0;
            // respawnY is the ground of slot 6, searched from the top of the column.
            respawnY = groundAt(respawnX, 0, 6);

            int anim = 16;
            if (boardA.currentSpeed == 0 && !busy) {
                anim = 15;
            }
            setDrawState(anim);
        } else {
            int elapsed = GameCanvas.frameScale() - respawnStart;
            // A negative elapsed time counts as finished.
            if (elapsed < 0) {
                elapsed = 256;
            }

            if (elapsed < 256) {
                TileLayer.updateEntityPositions();
                int ground = computeTarget();
                if (ground == -1) {
                    boardA.begin(boardX, 0, 0, false);
                }
                setBounds(ground, boardY);

                // Unless the pose is 15, the board drifts 7 px per frame while moving. It drops 24
                // px per frame until it reaches its ground. On a fast fall it then raises
                // TileLayer state and, at step 5, starts a particle burst.
                if (currentAnim != 15 && boardA.speed > 0) {
                    boardX += 1792;
                }

                if (targetY != -1 && boardY < targetY) {
                    boardY += 6144;
                    if (boardY > targetY) {
                        boardY = targetY;
                    }
                } else if (animStep >= 5 && flags[15] && boardA.speed > 0) {
                    if (currentAnim != 15 && animStep <= 9) {
                        TileLayer.stateBytes[0] = 1;
                        TileLayer.stateBytes[2] = 3;
                    }

                    if (animStep == 5) {
                        coords[1] = 0;
                        coords[6] = -65536;
                        coords[7] = 9216;
                        initBurst(boardX, boardY, 17920, -30720, 11520, 16);
                    }
                }

                flags[5] = currentAnim == 15 && animStep <= 2;
            } else if (respawnStage == 0) {
                // Ahead of the board, the camera slides to the checkpoint through state 11; behind
                // it, a fade runs instead.
                if (respawnX > boardX) {
                    GameCanvas.slideParams[0] = boardX;
                    GameCanvas.slideParams[1] = respawnX;
                    GameCanvas.slideParams[2] = -1;
                    GameCanvas.slideParams[3] = 0;
                    GameCanvas.slideParams[4] = 2;
                    GameCanvas.nextState = 11;
                } else {
                    animateFade(1);
                }

                respawnStage = 1;
                coords[0] = 0;
            } else if (respawnStage == 1) {
                // Places the board at the checkpoint in slot 6 and clears switch, wall and aim
                // state. processTokens drops queued tricks. 3 s of grace follow, during which
                // update blinks the board and turns hurting off.
                setSlot(6);
                setDrawState(0);

                boolean forward = respawnX > boardX;
                boardX = respawnX;
                boardY = respawnY;
                targetY = respawnY;

                boardA.begin(respawnX, 0, 0, false);
                boardB.begin(respawnY, 0, 0, true);

                respawnX = -1;
                wallLimit = -1;
                setSelection(0);
                nudgeTarget = 0;
                aimIndex = -1;

                flags[11] = false;
                TileLayer.lastScanX = -1;
                TileLayer.lastRowIndex = -1;

                processTokens();
                setPhase(32);
                TileLayer.updateEntityPositions();

                if (!forward) {
                    scrollCamera(true, true, false);
                }

                graceSeconds = 3;
                graceStart = GameCanvas.frameScale();
                TileLayer.scanState[0] = -1;
            }
        }
    }

    private static final void updateLanding() {
        // Banks the combo when phaseCounter reaches 2 in landing phase.
        if (phaseCounter == 2) {
            bankCombo();
        }
        jumpSpeed = 0;
        if (selection != 0) {
            resolveMove();
        }
        finishAction(false, true, true);
        if (action == 1) {
            return;
        }
        if (queuedAnim != -1 && currentAnim != queuedAnim) {
            // Landing animations 29 and 30 loop.
            boolean leftFoot = queuedAnim == 29;
            boolean rightFoot = queuedAnim == 30;
            setAnimation(queuedAnim, true, leftFoot | rightFoot, false, 0);
        }
        queuedAnim = -1;
        // When the landing animation ends, riding resumes. After a grind (flags[14]) the speed
        // resets to 20224, except on levels 10 to 13.
        if (flags[2]) {
            if (flags[14] && (GameCanvas.selectedLevel < 10 || GameCanvas.selectedLevel > 13) && boardA.currentSpeed != 20224) {
                boardA.begin(boardX, 20224, 0, false);
            }
            flags[14] = false;
            setPhase(32);
        }
    }

    /**
     * Needs a surface other than the flags[7] types and a moving board. A second tap of the same
     * trick within 2 animTimer ticks turns 1024 into a fall that cancels the combo, and 2048 into
     * a brake that banks it.
     */
    static final void tapTrick(int trick) {
        if (!flags[7] && boardA.currentSpeed != 0) {
            int anim = 30;
            if (trick == 2048) {
                anim = 29;
            }
            if (trick == action) {
                // a second tap within two frames triggers the special move
                scratch = (int) (GameCanvas.animTimer - lastTapTime);
                if (lastTapTime != -1 && scratch >= 0 && scratch <= 2) {
                    if (trick == 1024) {
                        setPhase(1);
                        cancelCombo();
                    } else if (trick == 2048) {
                        changeSpeed(-1);
                        bankCombo();
                    }
                    lastTapTime = -1L;
                } else {
                    lastTapTime = GameCanvas.animTimer;
                }
            } else if (selection == 0) {
                // A new tap starts only from phases 32, 256 and 8192, and not during stumble pose
                // 15. In fall phase 4 it instead buffers key 12 or 13 for the landing.
                boolean start = false;
                if ((action & 0x2120) != 0) {
                    if (currentAnim != 15) {
                        start = true;
                    }
                } else if (action == 4 && pendingUnlock == 0) {
                    if (trick == 1024) {
                        pendingUnlock = 12;
                    } else {
                        pendingUnlock = 13;
                    }
                    unlockAction = 256;
                }
                if (start) {
                    currentTrick = 0;
                    lastTapTime = GameCanvas.animTimer;
                    setPhase(trick);
                    if ((GameCanvas.selectedLevel < 10 || GameCanvas.selectedLevel > 13) && boardA.currentSpeed != 20224) {
                        boardA.begin(boardX, 20224, boardA.accel, false);
                    }
                    setAnimation(anim, true, true, false, 0);
                    if (trick == 1024) {
                        addToken(20);
                    } else {
                        startSparks(0);
                        addToken(19);
                    }
                    jumpSpeed = jumpSpeeds[0];
                }
            }
        }
    }

    /**
     * Shared grounded step. It refreshes surfaceType, and optionally the acceleration and a pose.
     * With land set, it snaps the board onto targetY or starts a fall.
     */
    private static final void finishAction(boolean pickAnim, boolean land, boolean applyAccel) {
        busy = (action & 0x5e) != 0;
        if (selection == 0) {
            updateMode();
            if (applyAccel) {
                applyMotion();
            }
            if (pickAnim) {
                // Pose choice: phase 512 uses 8, or 11 when boosted, with frame 2 from
                // phaseCounter 5. Surfaces 2 and 3 add surfaceType - 1 (boost resets to 8 first),
                // so a boosted board on surface 3 gets 10.
                int anim = 0;
                int frame = 0;
                if (action == 512) {
                    if (flags[10]) {
                        anim = 11;
                    } else {
                        anim = 8;
                    }
                    if (phaseCounter >= 5) {
                        frame = 2;
                    }
                }
                if (surfaceType == 2 || surfaceType == 3) {
                    if (flags[10]) {
                        anim = 8;
                    }
                    anim += surfaceType - 1;
                }
                if (anim >= 0) {
                    setAnimation(anim, false, false, false, frame);
                }
            }
        }
        if (land) {
            flags[6] = false;
            // The board falls when there is no ground, or when it is more than 8 px above ground,
            // hurting is allowed, the surface is not 4, and it is grounded or moved down 1..8 px
            // this frame. X restarts from prevBoardX rounded down to a multiple of 16, with zero
            // speed.
            if (targetY == -1
                    || groundGap > 8 && (!busy || fallStepY > 0 && fallStepY <= 8) && flags[0] && surfaceType != 4) {
                setPhase(1);
                boardA.begin(prevBoardX / 16 * 16, 0, 0, false);
                boardX = boardA.value();
                setBounds(boardY, boardY);
                return;
            }
            boardY = targetY;
            setBounds(boardY, targetY);
            // flags[15] survives only in phases 4, 8, 16 and 256.
            if ((action & 0x11c) == 0) {
                flags[15] = false;
            }
            if (boardA.currentSpeed > 20224 && (GameCanvas.selectedLevel < 10 || GameCanvas.selectedLevel > 13)) {
                boardA.begin(boardX, 20224, boardA.accel, false);
            }
            boardB.begin(boardY, 0, 0, true);
            if (surfaceType == 4 && flags[0] && action != 1) {
                surfaceType = 1;
                setPhase(1);
            }
            // Surface 5 counts as 1 after touching. The first touch costs one stats[6] and shows
            // the cooldown. Touches within 65 ticks are free, and the next touch after that costs
            // again. Leaving the surface resets the timer.
            if (surfaceType == 5) {
                surfaceType = 1;
                if (boostTime == -1) {
                    stats[6]--;
                    cooldown = 9;
                    boostTime = GameCanvas.animTimer;
                } else {
                    scratch = (int) (GameCanvas.animTimer - boostTime);
                    if (scratch > 65) {
                        boostTime = -1L;
                    }
                }
            } else {
                boostTime = -1L;
            }
        }
    }

    /**
     * True when enough units are moving, the score reaches points and Unit.rally is 0.
     */
    private static final boolean meetsRequirement(int items, int points) {
        if (Unit.movingCount >= items && score >= points && Unit.rally == 0) {
            return true;
        }
        return false;
    }

    static final void drawTimer() {
        String text = GameCanvas.getText(442);
        boolean passed = meetsRequirement(TileLayer.silverItems, TileLayer.silverScores[GameCanvas.settings[3]]);
        if (passed) {
            text = GameCanvas.getText(441);
        }
        // Over animTimer 0..5 the text slides from the top to a third of the way down, eased by
        // the square of the fraction. At tick 3, delta is 153, and (153>>4)^2 gives 81 of 256.
        int y = GameCanvas.offsetY + GameCanvas.viewHeight / 3;

        if (GameCanvas.animTimer < 6) {
            int delta = (int) ((GameCanvas.animTimer << 8) / 5);
            y = GameCanvas.lerpValue(GameCanvas.offsetY, y, (delta >> 4) * (delta >> 4));
        }

        if (GameCanvas.animTimer == 6) {
            if (passed) {
                GameCanvas.playSound(8, 1);
            } else {
                GameCanvas.playSound(7, 1);
            }
        }

        GameCanvas.clipToView();
        drawCentered(y, text);
    }

    /**
     * With commit false it only sets medal. With commit true it also stores a new best score, the
     * medal record and the result screen, and saves.
     */
    private static final void saveResult(boolean commit) {
        int screen = 3;
        int slot = GameCanvas.findLevelIndex(GameCanvas.selectedLevel);
        byte difficulty = GameCanvas.settings[3];
        scratch2 = GameCanvas.readWord(GameCanvas.selectedLevel);
        if (commit && score > scratch2) {
            if (score < 0) {
                score = 0;
            }
            if (score > 65535) {
                score = 65535;
            }
            // The score is stored big-endian in two bytes per level slot, and only when it beats
            // the stored best.
            GameCanvas.recordData2[slot * 2] = (byte) ((score & 0xff00) >> 8);
            GameCanvas.recordData2[slot * 2 + 1] = (byte) (score & 0xff);
        }
        // In flags[10] mode only beating the best score counts, as medal 2.
        if (GameCanvas.flags[10]) {
            if (commit) {
                GameCanvas.pendingAction = -5;
            }
            medal = 0;
            if (score > scratch2) {
                medal = 2;
                if (commit) {
                    GameCanvas.pendingAction = -4;
                }
            }
            if (commit) {
                GameCanvas.flags[16] = false;
                GameCanvas.saveRecords(true);
            }
            return;
        }
        // Gold applies when its items and score are met, or when GameCanvas.flags[16] is already
        // set. Silver ORs bit 1 into recordData1[slot + difficulty * 18], and gold stores 3 there.
        if (!GameCanvas.flags[16] && !meetsRequirement(TileLayer.goldItems, TileLayer.goldScores[difficulty])) {
            if (meetsRequirement(TileLayer.silverItems, TileLayer.silverScores[difficulty])) {
                if (commit) {
                    screen = 1;
                    GameCanvas.recordData1[slot + difficulty * 18] |= 1;
                }
                medal = 1;
            } else {
                medal = 0;
            }
        } else {
            if (commit) {
                screen = 2;
                GameCanvas.recordData1[slot + difficulty * 18] = 3;
            }
            medal = 2;
        }
        if (commit) {
            GameCanvas.flags[16] = false;
            GameCanvas.saveRecords(true);
            GameCanvas.pendingAction = TileLayer.stageTexts[screen];
        }
    }

    private static final void checkFinish() {
        if (action == 1) {
            return;
        }
        // The finish line lies viewWidth * 2 + 20 px before the level end; within 16 px of it
        // flags[16] stops the camera.
        int finishX = TileLayer.levelWidth - (GameCanvas.viewWidth * 2 + 20 << 8);
        if (boardX >= finishX - 4096) {
            flags[16] = true;
            if (boardX >= finishX || boardA.currentSpeed == 0) {
                byte difficulty = GameCanvas.settings[3];
                // Stage 0 banks the combo and enters phase 65536 when grounded; an airborne board
                // is stopped until it lands. update moves finishStage to 3 or 4 once the board has
                // stopped.
                if (finishStage == 0) {
                    busy = (action & 0x5e) != 0;
                    if (!busy && action != 65536) {
                        bankCombo();
                        setPhase(65536);
                        saveResult(false);
                    } else if (busy) {
                        boardA.begin(boardX, 0, 0, false);
                    }
                } else if (finishStage == 3) {
                    // GameCanvas.animTimer is reset and reused as the stage timer, and drawTimer reads it as
                    // well; the results wait 30 frames.
                    if (GameCanvas.animTimer > 29) {
                        finishStage = 4;
                        GameCanvas.animTimer = 0L;
                    }
                } else if (finishStage == 4) {
                    // Stage 4 repeats saveResult(true)'s scoring on each call, adding sound 8 or 7
                    // in GameCanvas.flags[10] mode.
                    if (action == 1) {
                        setPhase(32);
                    }
                    boardA.begin(boardX, 0, 0, false);
                    boardB.begin(boardY, 0, 0, false);
                    int screen = 3;
                    int slot = GameCanvas.findLevelIndex(GameCanvas.selectedLevel);
                    scratch2 = GameCanvas.readWord(GameCanvas.selectedLevel);
                    if (score > scratch2) {
                        if (score < 0) {
                            score = 0;
                        }
                        if (score > 65535) {
                            score = 65535;
                        }
                        GameCanvas.recordData2[slot * 2] = (byte) ((score & 0xff00) >> 8);
                        GameCanvas.recordData2[slot * 2 + 1] = (byte) (score & 0xff);
                    }
                    if (GameCanvas.flags[10]) {
                        GameCanvas.pendingAction = -5;
                        medal = 0;
                        if (score > scratch2) {
                            medal = 2;
                            GameCanvas.playSound(8, 1);
                            GameCanvas.pendingAction = -4;
                        } else {
                            GameCanvas.playSound(7, 1);
                        }
                        GameCanvas.flags[16] = false;
                        GameCanvas.saveRecords(true);
                        return;
                    }
                    if (!GameCanvas.flags[16] && !meetsRequirement(TileLayer.goldItems, TileLayer.goldScores[difficulty])) {
                        if (meetsRequirement(TileLayer.silverItems, TileLayer.silverScores[difficulty])) {
                            screen = 1;
                            GameCanvas.recordData1[slot + difficulty * 18] |= 1;
                            medal = 1;
                        } else {
                            medal = 0;
                        }
                    } else {
                        screen = 2;
                        GameCanvas.recordData1[slot + difficulty * 18] = 3;
                        medal = 2;
                    }
                    GameCanvas.flags[16] = false;
                    GameCanvas.saveRecords(true);
                    GameCanvas.pendingAction = TileLayer.stageTexts[screen];
                }
            }
        } else {
            finishStage = 0;
        }
    }

    private static final void defineTrick(int trick, int flagBits, int anim, int delay) {
        trickFlags[trick] = (byte) flagBits;
        trickDelays[trick] = (byte) delay;
        trickAnims[trick] = (byte) anim;
    }

    /**
     * Trick 9 needs phase 2, and phase 4 allows any trick. Otherwise the launch speed picks level
     * 0, 1 or 2. With flag 0x20 that level becomes 10, 16 or 23 px of rise; without it, the level
     * itself is the rise in px. Once risen enough, or past the top, a delayed trick waits until
     * trickWait exceeds its delay.
     */
    private static final boolean trickReady(int trick) {
        if (trick <= 0) {
            return false;
        }
        if (trick == 9 && action != 2) {
            return false;
        }
        if (action == 4) {
            return true;
        }
        byte height = 0;
        int launchSpeed = boardB.speed;
        if (launchSpeed != -17152) {
            if (launchSpeed == -21248) {
                height = 1;
            } else if (launchSpeed <= -25344) {
                height = 2;
            }
        }
        if ((trickFlags[trick] & 0x20) != 0) {
            height = trickHeights[height];
        }
        int rise = boardB.start - boardY >> 8;
        boolean ready = false;
        if (rise >= height || boardB.currentSpeed >= 0) {
            byte delay = trickDelays[trick];
            if (delay != 0) {
                if (trickWait == -1) {
                    trickWait = 1;
                } else {
                    trickWait++;
                    if (trickWait > delay) {
                        ready = true;
                    }
                }
            } else {
                ready = true;
            }
        }
        return ready;
    }

    /**
     * 0 when the queue is empty.
     */
    private static final byte peekTrick() {
        if (tokenStack.empty()) {
            return 0;
        }
        return (Byte) tokenStack.peek();
    }

    /**
     * Pops the next queued trick, maps it to its token and stamps trickTime. The in-place upgrade
     * returns before the stamp.
     */
    private static final void startTrick() {
        int token = -1;
        currentTrick = peekTrick();
        if (currentTrick == 0) {
            return;
        }
        tokenStack.pop();
        // Consecutive presses of 3 merge into token 2 and trick 4. A single press early in
        // animation 31 right after token 1 upgrades that token in place. Its points, as tallyCombo
        // multiplied them, are taken back and tokenCount -1 makes tallyCombo add the new value.
        if (currentTrick == 3) {
            tempValue = 0;
            while (peekTrick() == 3) {
                tempValue++;
                tokenStack.pop();
            }
            if (tempValue == 0) {
                byte last = -1;
                int n;
                for (n = 0; n < 32 && tokens[n] != -1; n++) {
                    last = tokens[n];
                }
                if (last == 1 && currentAnim == 31 && animStep < 4) {
                    currentAnim = 32;
                    tokens[n - 1] = 2;
                    comboPoints -= lastTrickPoints;
                    tokenCount = -1;
                    return;
                }
            }
            if (tempValue > 1) {
                tempValue = 1;
            }
            token = 1 + tempValue;
            currentTrick = (byte) (3 + tempValue);
        }
        // Tricks 6, 7, 8, 5, 10, 12 and 11 map to tokens 8, 9, 10, 12, 5, 7 and 6. Other tricks
        // play without adding a token.
        if (currentTrick == 6) {
            token = 8;
        }
        if (currentTrick == 7) {
            token = 9;
        }
        if (currentTrick == 8) {
            token = 10;
        }
        if (currentTrick == 5) {
            token = 12;
        }
        if (currentTrick == 10) {
            token = 5;
        }
        if (currentTrick == 12) {
            token = 7;
        }
        if (currentTrick == 11) {
            token = 6;
        }
        if (token != -1) {
            addToken(token);
        }
        trickTime = GameCanvas.frameScale();
        trickWait = -1;
    }

    /**
     * Accepts a trick only in phases 2 and 4. Within two look-ahead steps of landing, it refuses
     * and queues stumble landing 15 instead.
     */
    static final boolean queueTrick(byte trick, int key) {
        if (action != 2 && action != 4) {
            return false;
        }
        if (stepsToLand != -1 && stepsToLand <= 2 && boardB.currentSpeed < 0) {
            queuedAnim = 15;
            return false;
        }
        // Trick 7 follows animation 38 or 39 once it has played through. After 39 it becomes trick
        // 8 and restarts the step count; a repeated 8 is refused.
        if (trick == 7) {
            if (currentAnim == 38) {
                if (animStep < textFont.frameWeight()) {
                    return false;
                }
                currentTrick = 0;
            } else {
                if (currentAnim != 39) {
                    return false;
                }
                if (animStep < textFont.frameWeight()) {
                    return false;
                }
                if (currentTrick == 8) {
                    return false;
                }
                currentTrick = 0;
                animStep = 0;
                trick = 8;
            }
        }
        // Trick 5 is refused while already queued or when the newest token is 12.
        if (trick == 5) {
            scratch2 = 0;
            while (scratch2 < tokenStack.size()) {
                if (((Byte) tokenStack.elementAt(scratch2)).byteValue() == 5) {
                    return false;
                }
                scratch2++;
            }
            scratch2 = 0;
            while (scratch2 < 32 && tokens[scratch2] != -1) {
                scratch2++;
            }
            if (scratch2 > 0 && tokens[scratch2 - 1] == 12) {
                return false;
            }
        }
        // Held-key tricks (flag 8) remember the key that queued them.
        tokenStack.insertElementAt(new Byte(trick), 0);
        trickKey = -1;
        if ((trickFlags[trick] & 8) != 0) {
            trickKey = key;
        }
        return true;
    }

    private static final void processTokens() {
        updateBoost(3);
        if (busy) {
            // Starts the next queued trick when none plays, or when a 3 is merging with another 3,
            // once trickReady allows.
            if ((currentTrick == 0 || currentTrick == 3 && peekTrick() == 3) && trickReady(peekTrick())) {
                startTrick();
            }
            if (currentTrick == 9) {
                currentTrick = 0;
            } else if (currentTrick != 0) {
                byte bits = trickFlags[currentTrick];
                boolean finished = flags[2];
                byte anim = -1;
                // Held-key tricks measure how long their key stays in state 2 or 3. Trick 5 shows
                // 35 while held and switches to 36 once released after it finishes or reaches step
                // 4.
                if ((bits & 8) != 0) {
                    if (trickKey != -1 && (GameCanvas.keyState[trickKey] == 2 || GameCanvas.keyState[trickKey] == 3)) {
                        trickAge = GameCanvas.frameScale() - trickTime;
                    } else {
                        trickAge = -1;
                    }
                    if (currentTrick == 5) {
                        if (currentAnim != 36) {
                            anim = 35;
                        }
                        if (trickAge == -1) {
                            if (currentAnim == 36 && finished) {
                            } else if (finished || animStep >= 4) {
                                anim = 36;
                            }
                        }
                    }
                }
                if ((bits & 4) != 0) {
                    anim = trickAnims[currentTrick];
                }
                if (anim != -1) {
                    setDrawState(anim);
                }
            }
        } else if (boostStart == -1) {
            while (!tokenStack.empty()) {
                tokenStack.pop();
            }
        }
        // Any finished animation other than 35 ends the trick.
        if (currentAnim != 35 && flags[2]) {
            currentTrick = 0;
            trickAge = -1;
            trickWait = -1;
        }
    }

    /**
     * Returns field 3 of the tile at the point, or -1 when the tile entry is empty.
     */
    private static final int tileAt(int x, int y) {
        TileLayer.loadTileData(x >> 8, y >> 8, 2);
        if (TileLayer.currentEntry != 0) {
            return TileLayer.extractField(3);
        }
        return -1;
    }

    /**
     * Largest step in px between rows: 16, or 24 when both surfaces are the same type 2 or type 3.
     */
    private static final int slotSize(int slotA, int slotB) {
        int size = 16;
        if (slotA == slotB && (slotA == 2 || slotA == 3)) {
            size = 24;
        }
        return size;
    }

    static final void switchRow(int dir, boolean manual) {
        if (selection != 0) {
            return;
        }
        if (boardA.speed == 0) {
            return;
        }
        if (action != 64 && action != 512) {
            manualSwitch = manual;
            setSelection(0);
            // The target row is clamped to 1..5, so a move past an edge does nothing.
            byte row = (byte) GameCanvas.clampValue(rowIndex + dir, 1, 5);
            if (row == rowIndex) {
                return;
            }
            int rowTarget = groundOfRow(TileLayer.lastDistances[row], row);
            boolean allowed = false;
            busy = (action & 0x5e) != 0;
            // From a grind, after its first three frames, the switch jumps off and scores token
            // 11.
            if (action == 128) {
                if (phaseCounter <= 2) {
                    return;
                }
                allowed = true;
                jump();
                switchCount = 1;
                addToken(11);
            } else if (busy && tokenStack.empty()) {
                if (switchCount == 0) {
                    switchCount++;
                    if (stepsToLand == -1 || stepsToLand > 1) {
                        int feet = targetPos();
                        if (feet > boardY) {
                            feet = boardY;
                        }
                        if (action != 8 && action != 4) {
                            allowed = true;
                        } else if (feet < rowTarget) {
                            allowed = true;
                        }
                        if (allowed) {
                            addToken(11);
                        }
                    }
                }
            } else if (wallLimit != -1) {
                allowed = true;
                switchCount = 1;
            } else {
                // On the ground, switches start only from phases 32, 1024, 2048, 4096 and 8192.
                // Toward a lower row index the move fails while flags[17] is set. It also fails
                // when the destination ground, or that row's ground 32 px ahead, rises more than
                // slotSize px above. hitsTile must then find the destination clear.
                if ((action & 0x3c20) == 0) {
                    return;
                }
                if (flags[17] && dir == -1) {
                    allowed = false;
                } else {
                    allowed = true;
                    if (dir == -1) {
                        int surface = tileAt(boardX, rowTarget);
                        allowed = currentGround - rowTarget >> 8 <= slotSize(surfaceType, surface);
                        int ahead = groundAt(boardX + 8192, 0, rowSlots[row]);
                        if (boardY - ahead >> 8 > slotSize(surfaceType, surface)) {
                            allowed = false;
                        }
                    }
                    if (allowed) {
                        if (dir == -1) {
                            flags[18] = true;
                        }
                        allowed = !hitsTile(boardX, rowTarget, rowSlots[row], false);
                        flags[18] = false;
                    }
                    if (action == 8192) {
                        setPhase(32);
                    }
                }
            }
            // Success sets the destination. At a wall, a grounded board commits at once, falls and
            // shows pose 12. A refused grounded switch starts a stumble with flags[13] set.
            if (allowed) {
                if (row != rowIndex) {
                    setSelection(rowSlots[row]);
                }
                if (wallLimit != -1 && !busy) {
                    commitMove(true, false);
                    requestPhase(8);
                    setDrawState(12);
                }
            } else if (!busy) {
                flags[13] = true;
                setPhase(4096);
                fallReason = 1;
            }
        }
    }

    /**
     * Keeps an aim above index 0 once chosen. Otherwise it picks the first aimOrder entry whose
     * key state is 1 or 2.
     */
    private static final void chooseTarget() {
        if (aimIndex > 0) {
            return;
        }

        byte[] keys = GameCanvas.keyState;
        for (int idx = 0; idx < aimOrder.length; idx++) {
            byte type = aimOrder[idx];
            if (type != -1) {
                int priority = 0;
                if (keys[type] == 2 || keys[type] == 1) {
                    priority = 1;
                }
                if (type == 12) {
                    priority |= keys[12] == 2 || keys[12] == 1 ? 1 : 0;
                }
                if (priority != 0) {
                    aimIndex = idx;
                    return;
                }
            }
        }
    }

    /**
     * True only in phases 2 (after its first frames), 4 and 16 when no trick plays or the trick is
     * at its last step. Otherwise it buffers key 14 for phase 4, or for phase 2 when called in
     * charge phase 512.
     */
    static final boolean canLand() {
        if (busy && (action & 0xc8) == 0) {
            if (action == 2 && phaseCounter <= 2) {
                return false;
            }
            if (currentTrick == 0) {
                return true;
            }
            if (animStep >= textFont.frameWeight() - 1) {
                return true;
            }
            if (pendingUnlock == 0) {
                pendingUnlock = 14;
                unlockAction = 4;
                return false;
            }
        } else if (action == 512 && pendingUnlock == 0) {
            pendingUnlock = 14;
            unlockAction = 2;
            return false;
        }
        return false;
    }

    /**
     * Board Y plus the current sprite frame's lowest offset, in 1/256 px.
     */
    static final int targetPos() {
        textFont.computeBounds();
        int offset = textFont.maxY << 8;
        return boardY + offset;
    }

    static final boolean tryGrind() {
        boolean found = false;
        flags[6] = false;
        targetPos();
        int probeX = -1;
        int railX = -1;
        int railY = -1;
        // Probes 0, 16, 32 and 48 px ahead. In slot 8 the ground of slot 5 counts as the rail;
        // otherwise findSlot looks for rail tiles.
        for (int step = 0; step <= 3 && !found; step++) {
            probeX = boardX + (step * 16 << 8);
            int probeY = GameCanvas.cameraY;
            if (direction == 8) {
                findGround(probeX, probeY, TileLayer.getSheetBottom(probeX >> 8) << 8, 5);
                if (foundX != -1) {
                    found = true;
                    railSlot = 5;
                    railX = probeX;
                    railY = hitPos;
                }
            }
            if (!found) {
                railSlot = findSlot(probeX, probeY);
                found = railSlot != -1;
                flags[6] = found;
                railX = probeX;
                railY = railTop << 8;
            }
        }
        if (found) {
            chooseTarget();
            boolean onRail = false;
            int feet = targetPos() >> 8;
            int low = (railY >> 8) - 8;
            int high = (railY >> 8) + 12;
            // Past the rail start, feet from 8 px above the rail to 12 px below it attach at once,
            // and lower feet cancel. Otherwise aim phase 64 lets updateAim attach later.
            if (boardX >= railX) {
                if (feet >= low && feet <= high) {
                    onRail = true;
                } else if (feet > high) {
                    aimSlot = -1;
                    railSlot = -1;
                    return false;
                }
            }
            fitFlag = false;
            // Slot 5 is remembered as 8 for the return.
            if (direction != 5) {
                aimSlot = direction;
            } else {
                aimSlot = 8;
            }
            setSlot(railSlot);
            railStartX = probeX >> 8;
            flags[11] = true;
            setPhase(64);
            if (onRail) {
                startShot();
            }
            return true;
        }
        aimSlot = -1;
        railSlot = -1;
        return false;
    }

    private static final void startShot() {
        currentTrick = 0;
        if (aimIndex <= -1) {
            aimIndex = 0;
        }
        setPhase(128);
        if (flags[6]) {
            GameCanvas.playSound(2, 1);
        }
        addToken(grindTokens[aimIndex]);
    }

    private static final void updateAim() {
        chooseTarget();
        int railY = targetY;

        int feet = targetPos();
        int upper = railY + 3072;
        int lower = railY - 2048;
        boolean pastBottom = false;

        int projectedDrop = (groundOfRow(TileLayer.lastDistances[slotRows[aimSlot]], slotRows[aimSlot]) >> 8) - (feet >> 8);
        // With no rail target, the aim ends once the board passes railStartX; with one, it ends
        // when the feet sink more than 12 px below it. The return runs through resetSlot and phase
        // 4.
        if (railY == -1) {
            if (boardX >> 8 >= railStartX) {
                pastBottom = true;
            }
        } else if (feet > upper) {
            pastBottom = true;
        }

        if (pastBottom) {
            resetSlot();
            requestPhase(4);
            return;
        }

        // In range (8 px above to 12 px below), the grind starts. Above it, aims with a pre-pose
        // switch to their grind animation when the gap divided by the per-frame fall (at least 8
        // px) is 2 or less.
        if (railY != -1 && feet <= upper && feet >= lower) {
            startShot();
        } else if (railY != -1) {
            projectedDrop = railY - feet >> 8;
            int fallPerFrame = boardB.currentSpeed * GameCanvas.frameStep >> 16;
            int aim = aimIndex;
            if (aim <= -1) {
                aim = 0;
            }
            if (aim != -1 && aim < aimFlags.length && aimFlags[aim] && fallPerFrame >= 0
                    && projectedDrop / (fallPerFrame < 8 ? 8 : fallPerFrame) <= 2) {
                int anim = grindAnims[aim];
                if (currentAnim != anim) {
                    setDrawState(anim);
                }
            }
        }
    }

    /**
     * A new burst only starts when no particle is in flight. repeat 1 keeps the particles cycling.
     */
    private static final void startSparks(int repeat) {
        if (coords[0] == 0) {
            coords[1] = repeat;
            coords[6] = -256;
            coords[7] = -2048;
            // Frame 24 mirrors the X offset to the other side.
            if (textFont.frameIndex == 24) {
                coords[7] *= -1;
            }
            initBurst(boardX, boardY, -14080, -19200, 5120, 32);
        }
    }

    private static final void updateGrind() {
        flags[14] = true;
        // A grind needs a target and a speed above 6528; otherwise phase 16 starts.
        if (targetY >= 0 && boardA.currentSpeed > 6528) {
            boardY = targetY;
            boardB.begin(boardY, 0, 0, true);
            if (aimIndex >= 0) {
                int anim = grindAnims[aimIndex];
                if (aimFlags[aimIndex]) {
                    anim++;
                }
                setAnimation(anim, true, true, false, 0);
            }
            finishAction(false, false, true);
            startSparks(1);
            int topSpeed = 30336;
            // Above 20224, TileLayer state rises with speed: 25280 gives ratio 128, and 128*10>>8
            // is 5, capped at 3.
            if (boardA.currentSpeed > 20224) {
                int ratio = (boardA.currentSpeed - 20224 << 8) / (topSpeed - 20224);
                TileLayer.stateBytes[0] = 1;
                TileLayer.stateBytes[1] = 0;
                scratch = (byte) (ratio * 10 >> 8);
                if (scratch > 3) {
                    scratch = 3;
                }
                TileLayer.stateBytes[2] = (byte) scratch;
            }
            // On a row rail (railIndex -1) the device vibrates every 13th frame.
            if (railIndex == -1 && phaseCounter % 13 == 0) {
                GameCanvas.vibrateIfEnabled((byte) 0);
            }
        } else {
            requestPhase(16);
        }
    }

    /**
     * With both values known, targetY becomes ground, and groundGap is the pixel gap from the
     * sprite's lowest point (when maxY is negative) or from boardY. Either value being -1 clears
     * both.
     */
    static final void setBounds(int ground, int y) {
        if (ground != -1 && y != -1) {
            targetY = ground;
            textFont.computeBounds();
            if (textFont.maxY < 0) {
                groundGap = (short) (targetPos() - targetY >> 8);
            } else {
                groundGap = (short) (boardY - targetY >> 8);
            }
        } else {
            targetY = -1;
            groundGap = -1;
        }
    }

    /**
     * Slot 0 clears the switch. Otherwise the slot's row and its ground are looked up.
     */
    private static final void setSelection(int slot) {
        if (slot == 0) {
            selection = 0;
            selectionRow = -1;
            selectionTarget = -1;
        } else {
            selection = slot;
            selectionRow = slotRows[slot];
            selectionTarget = TileLayer.lastDistances[selectionRow];
            selectionTarget = groundOfRow(selectionTarget, selectionRow);
        }
    }

    /**
     * direction and rowIndex must change before computeTarget runs, since it reads rowIndex.
     */
    static final void setSlot(int slot) {
        direction = slot;
        rowIndex = slotRows[slot];
        TileLayer.updateEntityPositions();
        setBounds(computeTarget(), boardY);
    }

    /**
     * Returns from a grind to aimSlot. If that row's ground is more than 20 px below, aims with a
     * pre-pose show the exit animation (grind + 2). The particles' repeat is switched off and
     * TileLayer state cleared.
     */
    private static final void resetSlot() {
        byte row = slotRows[aimSlot];
        int targetPx = groundOfRow(TileLayer.lastDistances[row], row);
        if (targetPx != -1) {
            int reach = targetPx - boardY >> 8;
            if (aimIndex >= 0 && aimFlags[aimIndex] && reach > 20) {
                setDrawState(grindAnims[aimIndex] + 2);
            }
        }

        setSlot(aimSlot);
        railSlot = -1;
        aimSlot = -1;
        aimIndex = -1;
        boardA.begin(boardX, boardA.currentSpeed, 0, false);
        coords[1] = 0;
        flags[6] = false;
        TileLayer.stateBytes[0] = 0;
    }

    /**
     * Scans the visible tiles for a rail (flag 4) on the slot's row, or a flag-1 tile within one
     * row. The sample is taken 2 px right and 8 px up. The first tile whose width covers the
     * column stops the scan, even when its sample is -1. The slot is returned only if the probe
     * point is above the rail top.
     */
    private static final int findSlot(int x, int y) {
        railTop = -1;

        int cx = x >> 8;
        int cy = y >> 8;

        byte visible = TileLayer.visibleCount;
        int slotVal = direction;
        if (visible != 0) {
            if (selection != 0) {
                slotVal = selection;
            }

            cx += 2;
            cy -= 8;
            railIndex = -1;
            for (int i = 0; i < TileLayer.visibleCount; i++) {
                int record = TileLayer.visibleIndexes[i] & 0xff;
                TileLayer.selectFrameFromRecord(record);

                scratch = TileLayer.tileFlagTable[TileLayer.currentIndex];
                if ((scratch & 4) != 0
                        && (slotVal == rowSlots[TileLayer.currentLayerType]
                        || (scratch & 1) != 0
                        && (slotRows[slotVal] - TileLayer.currentLayerType > 0
                        ? slotRows[slotVal] - TileLayer.currentLayerType
                        : -(slotRows[slotVal] - TileLayer.currentLayerType)) <= 1)) {

                    int tileX = cx - TileLayer.packedX;
                    CollisionBox tileRect = TileLayer.tileRects[TileLayer.currentIndex];
                    int tileWidth = tileRect.right - tileRect.left;
                    if (tileX >= 0 && tileX < tileWidth) {
                        short sampleValue = (short) TileLayer.tileBlocks[TileLayer.currentIndex][tileX];
                        if (sampleValue != -1) {
                            railIndex = TileLayer.currentIndex;
                            railTop = TileLayer.yPositions[record] - sampleValue;
                        }
                        break;
                    }
                }
            }

            if (railTop != -1 && cy < railTop) {
                return slotVal;
            }
            return -1;
        }

        return -1;
    }

    /**
     * The camera targets X 32 px behind the board and Y from the best ground, rounded down to a
     * multiple of 16. The board is kept within 75 px of the top and inside the view at the bottom.
     * Gaps larger than the view snap.
     */
    static final void scrollCamera(boolean snapX, boolean snapY, boolean scaled) {
        if (!scaled && (action == 32768 || flags[16])) {
            return;
        }

        int bestDistance = TileLayer.bestDistance;
        // Falls back to row 1's ground, then to targetY.
        if (bestDistance == -1) {
            if (TileLayer.lastDistances != null) {
                bestDistance = TileLayer.lastDistances[1];
            }
            bestDistance = groundOfRow(bestDistance, 1);
            if (bestDistance == -1) {
                bestDistance = targetY;
            }
        }
        bestDistance /= 16;
        bestDistance *= 16;

        int targetCamX = boardX - 32 * 256;
        int targetCamY = bestDistance + (10 - GameCanvas.viewHeight << 8);
        textFont.computeBounds();

        int TOP_MARGIN = 75;
        int topLimit = (boardY >> 8) - TOP_MARGIN;
        int bottomLimit = (boardY >> 8) + textFont.maxY;
        int minScroll = targetCamY >> 8;
        int maxScroll = minScroll + GameCanvas.viewHeight;

        if (topLimit < minScroll) {
            targetCamY = topLimit << 8;
            if (GameCanvas.gameState == 6) {
                targetCamY -= 5 * 1024;
            }
        } else if (bottomLimit > maxScroll) {
            targetCamY = bottomLimit - GameCanvas.viewHeight + 8 << 8;
        }

        int dx = (targetCamX - GameCanvas.cameraX) >> 8;
        int dy = (targetCamY - GameCanvas.cameraY) >> 8;
        if ((dx > 0 ? dx : -dx) > GameCanvas.viewWidth) {
            snapX = true;
        }
        if ((dy > 0 ? dy : -dy) > GameCanvas.viewHeight) {
            snapY = true;
        }

        if (snapX) {
            GameCanvas.cameraX = targetCamX;
        } else {
            // X moves at most 8 px per frame, or 16 forward on levels 10 to 13.
            if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13) {
                dx = GameCanvas.clampValue(dx, -8, 16);
            } else {
                dx = GameCanvas.clampValue(dx, -8, 8);
            }
            GameCanvas.cameraX += dx << 8;
        }

        if (snapY) {
            GameCanvas.cameraY = targetCamY;
        } else {
            int speed = 2;
            if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13 && topLimit < minScroll) {
                speed = 6;
            }

            int blended = GameCanvas.lerpValue(GameCanvas.cameraY, targetCamY, speed * GameCanvas.frameStep);
            dy = (blended - GameCanvas.cameraY) >> 8;

            // Y blends toward the target, then moves at most 2 px per frame while X is still and
            // 16 px otherwise.
            if (dx == 0) {
                dy = GameCanvas.clampValue(dy, -2, 2);
            } else {
                dy = GameCanvas.clampValue(dy, -16, 16);
            }

            GameCanvas.cameraY += dy << 8;
        }
    }

    static final void setPhase(int next) {
        // Only a real change runs the side effects and zeroes the counter. The tests below read
        // the old action before it is replaced.
        if (next != action) {
            actionStartTime = GameCanvas.frameScale();
            if (action == 8192 && next != 1 && boardA.currentSpeed < 20224) {
                boardA.begin(boardX, 20224, boardA.accel, false);
            }
            if (next == 512) {
                jumpSpeed = jumpSpeeds[0];
            }
            // Leaving a stumble costs one stats[6], shows the cooldown, banks the combo and picks
            // a message from 250 to 252.
            if (action == 4096) {
                fallStep = 0;
                flags[13] = false;
                flags[5] = false;
                stats[6]--;
                cooldown = 9;
                bankCombo();
                messageId = GameCanvas.randomInRange(250, 252);
            }
            if (action == 128) {
                resetSlot();
            } else if (action == 1024 || action == 2048) {
                lastTapTime = -1L;
            }
            if (action == 2 && next != 4) {
                dropOffset = 0;
            }
            if (action == 4) {
                dropOffset = 0;
            }
            // A jump out of a tap phase banks the combo unless the first token is a tap token (19
            // or more).
            if ((action & 0xc00) != 0 && next == 2 && tokens[0] < 19) {
                bankCombo();
            }
            // Entering a fall cancels the combo and costs one stats[6]. Above difficulty 0 it also
            // takes 200 points, or 500 at difficulty 2, never going below 0.
            if (next == 1) {
                cancelCombo();
                flags[5] = false;
                stats[6]--;
                cooldown = 9;
                GameCanvas.vibrateIfEnabled((byte) 0);
                scratch2 = GameCanvas.settings[3];
                if (scratch2 >= 1) {
                    scratch = 200;
                    if (scratch2 == 2) {
                        scratch = 500;
                    }
                    if (score >= scratch) {
                        score -= scratch;
                    } else {
                        score = 0;
                    }
                }
                messageId = GameCanvas.randomInRange(250, 252);
            }
            if (next == 4096) {
                GameCanvas.vibrateIfEnabled((byte) 0);
            }
            action = next;
            phaseCounter = 0;
        }
    }

    static final void update() {
        // Grace ends once the whole seconds since graceStart reach graceSeconds. Until then the
        // board blinks and cannot be hurt.
        if (graceStart == -1) {
            flags[4] = false;
            flags[0] = true;
        } else {
            int seconds = graceSeconds & 0xff;
            if (seconds > 0) {
                // GameCanvas.frameScale() counts 1/256 s, so shifting the difference by 8 compares whole
                // seconds against graceSeconds.
                if (GameCanvas.frameScale() - graceStart >> 8 >= seconds) {
                    graceStart = -1;
                } else {
                    flags[4] = true;
                    flags[0] = false;
                }
            }
        }
        if (action == 1) {
            stepGame();
            return;
        }
        busy = (action & 0x5e) != 0;
        prevBoardX = boardX;
        prevBoardY = boardY;
        // X follows the tween forward only, by up to 16 px per frame on levels 10 to 13 and 8 px
        // otherwise. A fraction above 127 adds one more pixel: dx 1500 moves 1756.
        if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13) {
            boardX += GameCanvas.clampValue(boardA.value() - boardX, 0, 4097);
        } else {
            int dx = boardA.value() - boardX;
            boardX += GameCanvas.clampValue(dx, 0, 2049);
            if (dx % 256 > 127) {
                boardX += 256;
            }
        }
        // Y follows by up to 16 px either way; fallStepY keeps the move in whole pixels.
        fallStepY = GameCanvas.clampValue(boardB.value() - boardY, -4096, 4097);
        boardY += fallStepY;
        fallStepY >>= 8;
        boardY &= ~0xff;
        // The destination row is checked before the current one. Either check can start phase 1 or
        // 4096.
        if (selection != 0) {
            checkAt(true);
        }
        checkAt(false);
        if (action == 1) {
            stepGame();
            phaseCounter++;
            return;
        }
        resolveMove();
        busy = (action & 0x5e) != 0;
        if (boardX != lastBoardX || lastBoardY != boardY) {
            lastBoardY = boardY;
            lastBoardX = boardX;
            TileLayer.updateEntityPositions();
        }
        // The ground target includes the switch nudge and rises by any wall height.
        int target = computeTarget();
        if (target != -1) {
            target += nudgeTarget;
            if (wallLimit != -1) {
                target -= wallLimit;
            }
        }
        setBounds(target, boardY);
        processTokens();
        // A board riding outside the rail and landing phases may start a fall here.
        if (!busy && (action & 0x1c0) == 0) {
            requestPhase(-1);
        }
        busy = (action & 0x5e) != 0;
        Unit.issueOrders();
        // Falling phases 4, 8 and 16. For the first four frames, except in phase 4, the jump
        // window is open and hurting is off. Gravity restarts if its acceleration changed.
        if ((action & 0x1c) != 0) {
            flags[8] = false;
            flags[0] = true;
            if (action != 4 && phaseCounter < 4) {
                flags[8] = true;
                flags[0] = false;
            }
            if (boardB.accel != 52224) {
                boardB.begin(boardY, 0, 52224, true);
            }
            int ground = targetY;
            if (selection != 0 && selectionRow >= 0 && selectionRow < TileLayer.lastDistances.length) {
                ground = TileLayer.lastDistances[selectionRow];
            }
            tempValue = boardB.currentSpeed >> 8;
            flags[15] = false;
            if (tempValue >= 120) {
                flags[15] = true;
            }
            // A fast fall (at least 60, or 50 after a medium jump) toward ground farther than the
            // sprite's base shows hard-fall pose 12. Otherwise frame 5 of animation 8 shows.
            if (!flags[8] && aimIndex <= -1 && currentTrick == 0 && currentAnim != 12 && ground != -1) {
                scratch2 = 60;
                if (boardB.speed == -21248) {
                    scratch2 = 50;
                }
                int toFloor = boardY - targetPos() >> 8;
                int toGround = ground - targetPos() >> 8;
                if (toGround > 0 && toGround >= toFloor && tempValue >= scratch2) {
                    dropOffset = 0;
                    setDrawState(12);
                } else if (currentTrick == 0) {
                    setAnimation(8, false, false, true, 5);
                    dropOffset = -16;
                }
            }
            finishAction(false, false, false);
            if (ground != -1) {
                int feet = targetPos();
                if (feet > boardY) {
                    feet = boardY;
                }
                // Touchdown happens when the remaining gap is no more than this frame's fall.
                if ((ground >> 8) - (feet >> 8) <= fallStepY) {
                    finishAction(false, true, false);
                    if (action == 1) {
                        return;
                    }
                    if (queuedAnim != 15) {
                        queuedAnim = 14;
                        if (tempValue < 100) {
                            queuedAnim = 13;
                        }
                        // A held-key trick still in its animation makes the landing a fall. Other
                        // tricks before their last step make it a fall too, unless they are within
                        // three steps of the end. With frameWeight 12, steps 8 to 10 lose half the
                        // points and land stumbling.
                        if (currentTrick != 0) {
                            if ((trickFlags[currentTrick] & 8) != 0) {
                                if (currentAnim == trickAnims[currentTrick] && flags[0]) {
                                    setPhase(1);
                                    return;
                                }
                            } else if (animStep < textFont.frameWeight() - 1) {
                                if (animStep >= textFont.frameWeight() - 4) {
                                    comboPoints -= lastTrickPoints / 2;
                                    queuedAnim = 15;
                                } else if (flags[0]) {
                                    setPhase(1);
                                    return;
                                }
                            }
                        }
                    }
                    // Buffered keys 12 and 13 choose landing animations 30 and 29.
                    if (pendingUnlock == 12) {
                        queuedAnim = 30;
                    } else if (pendingUnlock == 13) {
                        queuedAnim = 29;
                    }
                    if (queuedAnim == 15) {
                        stats[6]--;
                        cooldown = 9;
                    }
                    setDrawState(queuedAnim);
                    queuedAnim = -1;
                    flags[0] = true;
                    setPhase(256);
                    GameCanvas.playSound(1, 1);
                }
            } else if (phaseCounter > 3) {
                setPhase(1);
            }
        } else if (action == 256) {
            updateLanding();
        } else if (action == 512) {
            finishAction(true, true, true);
            int level = 1;
            // Charge level 0 up to phaseCounter 3, level 1 at 4, and level 2 from 5.
            if (phaseCounter <= 3) {
                level = 0;
            } else if (phaseCounter >= 5) {
                level = 2;
            }
            jumpSpeed = jumpSpeeds[level];
        } else if (action == 2) {
            updateJump();
        } else if (action == 32) {
            finishAction(true, true, true);
        } else if (action == 64) {
            updateAim();
        } else if (action == 128) {
            updateGrind();
        } else if (action == 1) {
            stepGame();
        } else if ((action & 0xc00) != 0) {
            finishAction(false, true, true);
            if (action != 1) {
                if (GameCanvas.animTimer - lastTapTime > 6 || flags[7]) {
                    bankCombo();
                    setPhase(32);
                    setAnimation(0, true, false, false, 0);
                }
                stats[2] += 56;
            }
        } else if (action == 8192) {
            finishAction(false, true, true);
            boolean coasting = wallLimit == -1 && !flags[7];
            if (selection == 0 && coasting) {
                setAnimation(5, true, true, false, 0);
            }
            if (!coasting) {
                finishAction(true, true, true);
            }
            if (action != 1) {
                int accel = boardA.accel;
                if (accel < 0) {
                    accel = 0;
                }
                if (animStep >= 4 && animStep < 9) {
                    scratch = (animStep - 4 << 8) / 4;
                    if (prevSpeed >= 0 && prevSpeed < 20224) {
                        scratch = GameCanvas.lerpValue(prevSpeed, 20224, scratch);
                        boardA.begin(boardX, scratch, accel, false);
                    } else {
                        boardA.begin(boardX, 20224, accel, false);
                    }
                }
                if (!coasting && boardA.currentSpeed < 20224) {
                    boardA.begin(boardX, 20224, accel, false);
                }
                if (animStep >= 13) {
                    setPhase(32);
                }
            }
        } else if (action == 16384) {
            // Braking removes 40448 scaled by frameStep each frame and returns to riding when
            // speed would go below zero.
            int decel = 40448 * GameCanvas.frameStep >> 8;
            int speed = 0;
            int current = boardA.currentSpeed;
            if (current - decel >= 0) {
                speed = current - decel;
            } else {
                setPhase(32);
            }
            boardA.begin(boardX, speed, 0, false);
            finishAction(false, true, false);
            bankCombo();
        } else if (action == 32768) {
            // Intro: X moves from 8192 by 1365 per frame for 13 frames (reaching 24572), holds at
            // 24576 and then rides.
            if (phaseCounter < 13) {
                if (currentAnim != 18) {
                    setDrawState(45);
                }
                scratch2 = 1365;
                scratch = 8192 + phaseCounter * scratch2;
                boardA.begin(scratch, 0, 0, false);
                boardX = scratch;
            } else if (phaseCounter < 18) {
                boardX = 24576;
            } else {
                boardX = 24576;
                setPhase(32);
            }
        } else if (action == 4096) {
            placeStep();
        } else if (action == 65536) {
            // Finish: speed halves each frame (eighths on levels 10 to 13). Once stopped with the
            // animation done, finishStage becomes 4 in GameCanvas.flags[10] mode and 3 otherwise.
            GameCanvas.hintShown = true;
            setDrawState(46);
            if (boardA.currentSpeed > 0) {
                int divisor = 2;
                if (GameCanvas.selectedLevel >= 10 && GameCanvas.selectedLevel <= 13) {
                    divisor = 8;
                }
                boardA.begin(boardX, boardA.currentSpeed / divisor, 0, false);
            } else if (flags[2] && finishStage == 0) {
                GameCanvas.resultsShown = true;
                if (GameCanvas.flags[10]) {
                    finishStage = 4;
                } else {
                    finishStage = 3;
                }
                GameCanvas.animTimer = 0L;
            }
        }
        busy = (action & 0x5e) != 0;
        if (busy) {
            // look ahead up to three steps to see how soon the board meets the ground
            stepsToLand = 1;
            int x = boardX;
            int y = boardY;
            int step;
            for (step = 1; step <= 3; step++) {
                GameCanvas.cachedScale += GameCanvas.frameStep * step;
                x += GameCanvas.clampValue(boardA.value() - x, 0, 2048);
                y += GameCanvas.clampValue(boardB.value() - y, -4096, 4096);
                GameCanvas.cachedScale -= GameCanvas.frameStep * step;
                if (y >= groundAt(x, y, direction)) {
                    step = -1;
                    break;
                }
                stepsToLand++;
            }
            if (step != -1 || action != 4 && action != 8) {
                stepsToLand = -1;
            }
        } else {
            stepsToLand = -1;
        }
        if (!busy) {
            airAction = -1;
        }
        checkFinish();
        phaseCounter++;
    }

    /**
     * Presses the buffered key once the phase matches, as if the player had just pressed it.
     */
    static final void applyUnlock() {
        byte unlock = pendingUnlock;
        if (unlock != 0 && (action == unlockAction || unlockAction == -1)) {
            GameCanvas.keyPressedThisFrame[unlock] = true;
            GameCanvas.keyState[unlock] = 2;
            pendingUnlock = 0;
            unlockAction = 0;
            unlocked = true;
            busy = (action & 0x5e) != 0;
        }
    }

    /**
     * Returns true and sets hitIndex (a visible-list index) when the path box meets a tile shape
     * on the slot's row. Flag 1 tiles also match up to two rows above through their shape variant.
     * Flag 2 walls count from 13 px before the tile to 4 px past its data. With updateScale, scale
     * becomes the multiplier of a tile within 20 px, or 1 on the ground.
     */
    private static final boolean hitsTile(int x, int y, int targetSlot, boolean updateScale) {
        int variant = 0;
        spriteSet = TileLayer.tileRenderer;
        if (updateScale) {
            scale = 1;
        }

        hitIndex = -1;
        for (int i = 0; i < TileLayer.visibleCount; i++) {
            short selectedIndex = TileLayer.visibleIndexes[i];
            TileLayer.selectFrameFromRecord(selectedIndex);

            boolean onRow = targetSlot == rowSlots[TileLayer.currentLayerType];
            // Tile 49 also counts as on the row while scanState[1] is at least 8 past
            // scanState[2].
            if (TileLayer.currentIndex == 49 && TileLayer.scanState[1] >= TileLayer.scanState[2] + 8) {
                onRow = true;
            }

            // Flag-1 tiles match a target one or two rows above when they have a shape part for
            // that variant. The variant then chooses which shapes are tested.
            if ((TileLayer.currentFlags & 1) != 0) {
                scratch = 1;
                while (scratch <= 2) {
                    int neighborRow = TileLayer.currentLayerType - scratch;
                    if (neighborRow > 0
                            && spriteSet.findPartByType(TileLayer.currentIndex, 0, 0, scratch) != null
                            && targetSlot == rowSlots[neighborRow]) {
                        variant = scratch;
                        onRow = true;
                        break;
                    }
                    scratch++;
                }
            }

            if (onRow) {
                int baseLeft = TileLayer.packedX;
                byte tileIndex = TileLayer.currentIndex;
                // Wall tiles (flags exactly 2) match by foot column alone, from 13 px before the
                // tile to 4 px past its data. The loop continues, so a later shape hit still
                // returns at once.
                if (TileLayer.currentFlags == 2) {
                    int footX = (boardX >> 8) + 13;
                    int wallSpan = TileLayer.tileBlocks[tileIndex].length + 13 + 4;
                    if (footX >= baseLeft && footX < baseLeft + wallSpan) {
                        hitIndex = i;
                    }
                } else if ((TileLayer.currentFlags & 0x10) != 0
                        && (!flags[18] || (TileLayer.currentFlags & 0x40) == 0)) {
                    short top = TileLayer.yPositions[selectedIndex];
                    if (updateScale && scale == 1) {
                        int footX = boardX >> 8;
                        spriteSet.selectFrame(TileLayer.currentIndex);
                        spriteSet.offsetEntry(0);
                        spriteSet.computeBounds();
                        int spriteWidth = spriteSet.boundsWidth;
                        scratch2 = baseLeft - 20;
                        tempValue = baseLeft + spriteWidth;
                        tempValue += 20;
                        if (footX >= scratch2 && footX < tempValue) {
                            scale = tileMultipliers[TileLayer.currentIndex];
                            if (!busy && action != 128) {
                                scale = 1;
                            }
                        }
                    }

                    // Up to eight shape parts per tile; the first missing part ends the list.
                    for (int shapeIdx = 0; shapeIdx < 8; shapeIdx++) {
                        CollisionBox shape = spriteSet.findPartByType(tileIndex, 0, shapeIdx, variant);
                        if (shape == null) {
                            break;
                        }

                        if (CollisionBox.intersects(pathHelper, x >> 8, (y >> 8) + dropOffset, shape, baseLeft, top)) {
                            hitIndex = i;
                            return true;
                        }
                    }
                }
            }
        }

        if (hitIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Sets wallLimit and fitFlag from a wall under the foot, or reacts to a hazard tile. Nothing
     * runs during a stumble.
     */
    private static final void checkAt(boolean destination) {
        flags[17] = false;
        if (action == 4096) {
            return;
        }

        wallLimit = -1;
        fitFlag = false;
        int targetSlot = direction;
        if (destination) {
            targetSlot = selection;
        }
        if (hitsTile(boardX, boardY, targetSlot, true)) {
            TileLayer.selectFrameFromRecord(TileLayer.visibleIndexes[hitIndex]);

            if (TileLayer.currentFlags == 2) {
                if (destination) {
                    return;
                }

                int contentStart = (boardX >> 8) + 13 - TileLayer.packedX;
                int contentWidth = TileLayer.tileBlocks[TileLayer.currentIndex].length;
                int contentEnd = contentWidth + 13 + 4;
                byte[] data = TileLayer.tileBlocks[TileLayer.currentIndex];
                if (contentStart >= 0 && contentStart < contentEnd) {
                    // The first 13 px of lead-in and the first 4 px of data give no limit. Past
                    // the data the limit is also -1.
                    if (contentStart < 13) {
                        wallLimit = -1;
                    } else {
                        contentStart -= 13;
                        if (contentStart < 4) {
                            wallLimit = -1;
                        } else if (contentStart < contentWidth) {
                            byte height = data[contentStart];
                            if (height > 0) {
                                wallLimit = height << 8;
                                fitFlag = true;
                            } else {
                                wallLimit = 0;
                            }
                        } else {
                            wallLimit = -1;
                        }
                    }
                }
            } else {
                boolean railPhase = (action & 0xc0) != 0;
                if (railPhase) {
                    return;
                }

                boolean hurts = true;
                // 0x40 tiles never hurt; they set flags[17], which blocks switching toward a lower
                // row.
                if ((TileLayer.currentFlags & 0x40) != 0) {
                    flags[17] = true;
                    if (selection == 0) {
                        return;
                    }
                    hurts = false;
                } else if ((TileLayer.currentFlags & 4) != 0) {
                    if (rowSlots[TileLayer.currentLayerType] == targetSlot) {
                        hurts = !busy && !railPhase;
                    } else {
                        hurts = true;
                    }
                }

                // A hit needs hurting to be allowed and a board that is not switching, is checking
                // its destination, or is airborne. Grounded boards outside landing stumble with
                // reason 2; others fall.
                if (hurts && flags[0] && (selection == 0 || destination || busy)) {
                    if (!busy && action != 256) {
                        setPhase(4096);
                        fallReason = 2;
                    } else {
                        setPhase(1);
                    }
                }
            }
        }
    }

    /**
     * Uses the cached distance when known. Otherwise it searches the board's column from the top
     * of the active sheet, or from 0, in the row's slot.
     */
    private static final int groundOfRow(int cached, int row) {
        if (cached == -1) {
            TileLayer.selectTile(boardX >> 8);
            int y = TileLayer.primarySheetTop[TileLayer.activeSheetIndex] << 8;
            if (y < 0) {
                y = 0;
            }
            return groundAt(boardX, y, rowSlots[row]);
        }
        return cached;
    }
}
