/**
 * A creature in the park. Each visitor tracks its needs and stats and drives
 * its behaviour with a state machine.
 */
public final class Visitor extends Track {

    //-------------------------------------------------------------------------
    // Registry - maintains doubly-linked list of all visitors in the world
    //-------------------------------------------------------------------------

    /** Next visitor in global list. */
    public Visitor nextVisitor;

    /** Previous visitor in global list. */
    public Visitor prevVisitor;

    //-------------------------------------------------------------------------
    // Identity
    //-------------------------------------------------------------------------

    /** 0 female, 1 male; partners must have different values. */
    public int sex;

    /** Favourite toy colour (-3 to -1), chosen on reset. */
    public int favoriteColor;

    /** Same-profile partner of the other sex; null if none. */
    public Visitor partner;

    /** Visitor of a profile this one tolerates none of, fought in state 9; null if none. */
    public Visitor foe;

    //-------------------------------------------------------------------------
    // Target
    //-------------------------------------------------------------------------

    /** Object chased in state 10; null if none. */
    public Track target;

    //-------------------------------------------------------------------------
    // Scheduling timestamps (system time ms)
    //-------------------------------------------------------------------------

    /** Timestamp (ms) until which the baby sign is shown after a renewal. */
    public long babyUntil;

    /** Timestamp (ms) at which this visitor is renewed and renamed; Long.MAX_VALUE when unset. */
    public long spawnTime;

    //-------------------------------------------------------------------------
    // Event flags
    //-------------------------------------------------------------------------

    /** Set by emote 0 (happy); selects state 3 next. */
    public boolean cheered;

    /** Set by emote 1 (unhappy); selects state 7 next. */
    public boolean upset;

    //-------------------------------------------------------------------------
    // Shared tuning tables (indexed by need category 0-4)
    //-------------------------------------------------------------------------

    /** Point reaction given when a need runs low; -1 for none. */
    public static byte[] reactions = { 2, 1, -1, 3, 4 };

    /** Need level at or below which a low-need dialog is shown. */
    public static byte[] lowLimits = { 50, 60, 60, 40, 65 };

    /** Need level above which a need counts as fully met. */
    public static byte[] thresholds = { 93, 90, 80, 75, 90 };

    /** Time (ms) a need may stay low before its reserve grows. */
    public static int[] decayDelays = { 10000, 10000, 0, 10000, 10000 };

    /** Need level above which a need counts as satisfied. */
    public static byte[] lowMarks = { 10, 30, 60, -100, 5 };

    /** Step between need levels that trigger a reaction. */
    public static byte[] periods = { 3, 5, 20, 15, 5 };

    /** String ids of the low-need messages. */
    public static int[] messageKeys = { 168, 167, 171, 170, 172 };

    //-------------------------------------------------------------------------
    // Per-instance need tracking arrays
    //-------------------------------------------------------------------------

    /** Current weights for profile slots 9-14. */
    public int[] slotValues = new int[6];

    /** Timer durations (ms): [need category][timer]. */
    public int[][] cooldowns = new int[5][];

    /** Timer expiry times (ms): [need category][timer]. */
    public long[][] readyTimes = new long[5][];

    /** Current need level per category; 0-100, may briefly go negative. */
    public byte[] needs = new byte[5];

    /** Last time (ms) each need was above its low mark. */
    public long[] lastSatisfied = new long[5];

    /** Per-need reserve used to rebalance the slot weights. */
    public int[] reserves = new int[5];

    /** Interval between updates of stat 3 (ms). */
    public int surroundingsInterval;

    /** Next scheduled update of stat 3. */
    public long nextSurroundingsTime;

    /** Interval between updates of stat 0 and the score (ms). */
    public int happinessInterval;

    /** Next scheduled update of stat 0 and the score. */
    public long nextHappinessTime;

    /** Stats: [0] overall, [1] need 0, [2] need 1, [3] from the environment score. */
    public int[] stats = new int[4];

    /** Stats from the previous update. */
    public int[] prevStats = new int[4];

    /** Last environment score from computeScore(). */
    public int lastScore;

    /** Timestamp at which state 5 (droppings) is entered; Long.MAX_VALUE when unset. */
    public long droppingTime;

    /** Timestamp when the current state may end; -1 = no time limit, -2 = ends with the animation. */
    public long actionDeadline;

    //-------------------------------------------------------------------------
    // Animation engine
    //-------------------------------------------------------------------------

    /** Current animation frame index. */
    public int animFrame;

    /** Render direction: 0 = up, 1 = right, 2 = down, 3 = left. */
    public byte facing;

    /** Sub-timer for the current state/animation. */
    public long stateDeadline;

    /** Sub-phase within the current state. */
    public byte subState;

    /** True to repeat the sequence on completion. */
    public boolean looping;

    /** True to play the sequence in reverse. */
    public boolean reverse;

    //-------------------------------------------------------------------------
    // Movement
    //-------------------------------------------------------------------------

    /** Next waypoint in 8.8 fixed-point tile coordinates. */
    public short[] goalPos = new short[2];

    /** True when changed this tick; triggers re-render. */
    public boolean moved;

    /** True after a shared bonus with the partner; selects state 8 next. */
    public boolean pairing;

    //-------------------------------------------------------------------------
    // Overrides
    //-------------------------------------------------------------------------

    public final void addEntry(int id, int duration) {
        // Emotes 0 and 1 exclude each other: the later one clears the other's flag, so
        // pickNextAction follows the most recent.
        if (id == 1) {
            upset = true;
            cheered = false;
        } else if (id == 0) {
            cheered = true;
            upset = false;
        }
        super.addEntry(id, duration);
    }

    /**
     * Stamps the current system time plus cooldowns[need][timer]
     * into readyTimes[need][timer].
     *
     * @param need need category 0-4
     * @param timer timer index 0-2
     * @throws IllegalArgumentException if timer is out of range
     */
    public final void startCooldown(int need, int timer) {
        int i;
        // The switch only checks that timer is 0-2 before any array is touched. cooldowns[need]
        // must already be allocated by reset, and a need outside 0-4 throws
        // ArrayIndexOutOfBoundsException.
        switch (timer) {
            case 0:
                i = 0;
                break;
            case 1:
                i = 1;
                break;
            case 2:
                i = 2;
                break;
            default:
                throw new IllegalArgumentException();
        }
        readyTimes[need][timer] = System.currentTimeMillis() + cooldowns[need][i];
    }

    /**
     * Sets the weight of {@code slot} to the profile value plus {@code gained}
     * and scales all other slots so the total stays the same.
     *
     * @param slot slot index (0-5)
     * @param gained amount added to the slot
     */
    public final void rebalanceSlots(int slot, int gained) {
        // Every value is derived from the profile, never from the previous slotValues, so a call
        // with gained 0 restores all six profile weights.
        int base = profile.getProperty(slot + 9);
        int capacity = 65536 - base;
        // A slot already at 65536 leaves nothing to take from the others, and capacity is the
        // divisor below, so the method returns before it could divide by zero.
        if (capacity == 0) return;
        slotValues[slot] = base + gained;
        // Slot 3 never drops below half the total weight (32768); the other slots may go down to
        // 0.
        int floor = slot == 3 ? 32768 : 0;
        if (slotValues[slot] > 65536) {
            slotValues[slot] = 65536;
        } else if (slotValues[slot] < floor) {
            slotValues[slot] = floor;
        }
        int delta = slotValues[slot] - base;
        for (int i = 0; i < slotValues.length; i++) {
            if (i != slot) {
                int otherBase = profile.getProperty(i + 9);
                // Each other slot gives up a part of delta in proportion to its own profile value.
                // So when the six profile values sum to 65536, the others end up summing to 65536
                // minus this slot's value. Example: base 16384 (capacity 49152) and gained 8192
                // give this slot 24576 and delta 8192; a slot with profile value 24576 becomes
                // 24576 - 8192 * 24576 / 49152 = 20480. The long cast keeps delta * otherBase from
                // overflowing int.
                slotValues[i] = otherBase - (int) ((long) delta * otherBase / capacity);
            }
        }
    }

    /**
     * Returns the slot value for tracker index {@code slot} (9-14).
     *
     * @param slot tracker id (9-14)
     * @return current slot value
     */
    public final int getSlot(int slot) {
        // Tracker ids 9-14 map to indices 0-5; other ids throw ArrayIndexOutOfBoundsException.
        return slotValues[slot - 9];
    }

    /**
     * Re-initialises all per-instance tracking for this visitor.
     * Seeds slot values and initialises all timers.
     */
    public final void reset() {
        for (int slot = 9; slot <= 14; slot++) {
            slotValues[slot - 9] = profile.getProperty(slot);
        }
        // The rows are allocated before any startCooldown, which reads them. Each need's durations
        // are set before its timers start.
        for (int need = 0; need < cooldowns.length; need++) {
            cooldowns[need] = new int[3];
            readyTimes[need] = new long[3];
        }
        long now = System.currentTimeMillis();
        // This is the integer part of profile property 18. updateVisitor skips the visitor while
        // it is 0 or less.
        cooldown = (byte) (profile.getProperty(18) >> 16);
        // The surroundings interval counts in units of 10 ms; the happiness interval counts in
        // whole seconds.
        surroundingsInterval = 10 * (1 + ZooMIDlet.nextRandom(9));
        nextSurroundingsTime = now + surroundingsInterval;
        happinessInterval = 1000 * (3 + ZooMIDlet.nextRandom(4));
        nextHappinessTime = now + happinessInterval;
        cooldowns[0][0] = 1000 * (10 + ZooMIDlet.nextRandom(30));
        cooldowns[0][1] = 1000 * (10 + ZooMIDlet.nextRandom(10));
        cooldowns[0][2] = 1000 * (5 + ZooMIDlet.nextRandom(10));
        startCooldown(0, 0);
        startCooldown(0, 2);
        startCooldown(0, 1);
        cooldowns[1][0] = 1000 * (30 + ZooMIDlet.nextRandom(60));
        cooldowns[1][1] = 1000 * (10 + ZooMIDlet.nextRandom(15));
        cooldowns[1][2] = 1000 * (5 + ZooMIDlet.nextRandom(10));
        startCooldown(1, 0);
        startCooldown(1, 2);
        startCooldown(1, 1);
        cooldowns[2][0] = 1000 * (30 + ZooMIDlet.nextRandom(30));
        cooldowns[2][1] = 1000 * (5 + ZooMIDlet.nextRandom(15));
        cooldowns[2][2] = 1000 * (5 + ZooMIDlet.nextRandom(10));
        startCooldown(2, 0);
        startCooldown(2, 2);
        startCooldown(2, 1);
        cooldowns[3][0] = 1000 * (60 + ZooMIDlet.nextRandom(60));
        cooldowns[3][1] = 1000 * (10 + ZooMIDlet.nextRandom(10));
        cooldowns[3][2] = 1000 * (5 + ZooMIDlet.nextRandom(10));
        startCooldown(3, 0);
        startCooldown(3, 2);
        startCooldown(3, 1);
        cooldowns[4][0] = 1000 * (30 + ZooMIDlet.nextRandom(20));
        cooldowns[4][1] = 1000 * (10 + ZooMIDlet.nextRandom(15));
        cooldowns[4][2] = 1000 * (5 + ZooMIDlet.nextRandom(10));
        startCooldown(4, 0);
        startCooldown(4, 2);
        startCooldown(4, 1);
        for (int i = 0; i < needs.length; i++) {
            needs[i] = 100;
        }
        // * binds before >>, so the 16.16 score becomes a percent: 32768 gives 50.
        stats[3] = 100 * computeScore() >> 16;
        if (stats[3] < 0) stats[3] = 0;
        stats[1] = 100;
        stats[2] = 100;
        // totalNeed reads needs and stats[3], so both must be set before this line.
        stats[0] = totalNeed();
        droppingTime = Long.MAX_VALUE;
        spawnTime = Long.MAX_VALUE;
        // 32768 is 0.5 in 16.16; the first reactTo compares against it.
        lastScore = 32768;
        favoriteColor = -ZooMIDlet.nextRandom(3) - 1;
        super.reset();
    }

    /**
     * Inserts this visitor at the head of the visitor linked list.
     */
    public final void apply() {
        // Precondition: this visitor is not already in the list. If it is the head, a second call
        // makes nextVisitor point to itself.
        prevVisitor = null;
        nextVisitor = world.firstVisitor;
        if (world.firstVisitor != null) {
            world.firstVisitor.prevVisitor = this;
        }
        world.firstVisitor = this;
        // A locked visitor keeps its state. Any other starts wandering in place, with the goal
        // equal to its position.
        if (!locked) {
            showIcon = false;
            facing = 1;
            setState(0, 15000);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
        }
        super.apply();
    }

    /**
     * Removes this visitor from the list and clears partner/foe links.
     */
    public final void applyOutline() {
        showIcon = false;
        // Removing the head moves world.firstVisitor to the next visitor.
        if (nextVisitor != null) nextVisitor.prevVisitor = prevVisitor;
        if (prevVisitor != null) {
            prevVisitor.nextVisitor = nextVisitor;
        } else {
            world.firstVisitor = nextVisitor;
        }
        nextVisitor = null;
        prevVisitor = null;
        // Clearing both sides leaves no visitor pointing at this one.
        if (foe != null) {
            foe.foe = null;
            foe = null;
        }
        if (partner != null) {
            partner.partner = null;
            partner = null;
        }
        super.applyOutline();
    }

    /**
     * Copy override - copies into {@code other}, or into a new visitor when it is null.
     *
     * @param other destination object, or null
     * @return the copy
     */
    public final Track copyTo(Track other) {
        // A null destination gets a new Visitor, so the copy is of this class.
        if (other == null)
            other = new Visitor();
        return super.copyTo(other);
    }

    //-------------------------------------------------------------------------
    // Score helpers
    //-------------------------------------------------------------------------

    /**
     * Rates value v against target maxVal: returns v up to the target, then a
     * value falling with the excess; -v when the target is 0.
     */
    private static final int interpolate(int v, int maxVal) {
        // Above the target, the result falls linearly from maxVal at v = maxVal to 0 at v = 4 *
        // maxVal, and goes negative beyond that. Example: maxVal 16384 and v 32768 give 16384 *
        // 32768 / 49152 = 10922.
        if (v <= maxVal) {
            return v;
        }
        // The falling branch divides by 3 * maxVal, so a zero target is handled apart.
        if (maxVal == 0) {
            return -v;
        }
        int capacity = maxVal << 2;
        return (int) ((long) maxVal * (capacity - v) / (capacity - maxVal));
    }

    /**
     * Environment score, in 16.16 fixed point, from how well the surroundings
     * match this visitor's profile.
     *
     * @return current environment score
     */
    public final int computeScore() {
        int total = 100;
        short cellCnt = world.totalCells;
        // cell distribution against the profile's targets
        int fit = 0;
        for (int i = 1; i <= 8; i++) {
            // cellCnt is a divisor, so a world with totalCells 0 throws ArithmeticException. a is
            // the share of cells of kind i, in 16.16.
            int a = (world.cellCounts[i - 1] << 16) / cellCnt;
            int targetFrac = profile.getProperty(i);
            // The target share is turned into a cell count, rounded up to a multiple of 4 cells,
            // and turned back into a 16.16 share. Example: 100 cells and target 6553 give 9 cells,
            // rounded up to 12, so b is 7864.
            int b = (((targetFrac * cellCnt >> 16) + 3) / 4 * 4 << 16) / cellCnt;
            fit += interpolate(a, b);
        }
        // The cell fit is averaged with 65536, so terrainFit stays at half or more whenever fit is
        // not negative.
        int terrainFit = (65536 + fit) >> 1;
        int plantFit = 0;
        int freeShare = 65536;
        int freeTarget = 65536;
        for (int i = 28; i <= 36; i++) {
            // Ten objects of a type count as a full share of 65536.
            int a = (world.typeCounts[i - 28 + 9] << 16) / 10;
            // The target is rounded to the nearest tenth. Example: 17039 * 10 + 32768 = 203158,
            // masked to 196608, then divided by 10 gives 19660.
            int plantTarget = (profile.getProperty(i) * 10 + 32768 & -65536) / 10;
            plantFit += interpolate(a, plantTarget);
            freeTarget -= plantTarget;
            freeShare -= a;
        }
        // Free share above its target is capped, so surplus free space scores the full target
        // instead of falling under interpolate.
        if (freeShare > freeTarget) {
            freeShare = freeTarget;
        }
        fit = plantFit + interpolate(freeShare, freeTarget);
        // too many objects of a limited type
        for (int i = 20; i <= 27; i++) {
            int animalType = i - 20 + 1;
            int allowed = profile.getProperty(i) >> 16;
            if (animalType == profile.registryIndex) allowed++;
            if (world.typeCounts[animalType] > allowed) {
                // The penalty is taken once, however many types are over their limit.
                total -= 30;
                break;
            }
        }
        if (world.typeCounts[0] != 0) {
            total -= 50;
        }
        if (total < 0) total = 0;
        // Terrain fit weighs three quarters and plant fit one quarter; + binds before >>, so the
        // whole sum is shifted. Example: total 70 with both fits at 65536 gives 70 * 65536 / 100 =
        // 45875.
        total = total * (192 * terrainFit + 64 * fit >> 8);
        return total / 100;
    }

    //-------------------------------------------------------------------------
    // Integer maths helpers
    //-------------------------------------------------------------------------

    /**
     * Signed delta from {@code fromI} toward {@code toI} clamped to +-{@code maxStep}.
     *
     * @param fromI current coordinate
     * @param toI target coordinate
     * @param maxStep maximum step size
     * @return signed delta from {@code fromI} toward {@code toI}, clamped to +-{@code maxStep}
     */
    public final int clampedDelta(int fromI, int toI, int maxStep) {
        int delta = toI - fromI;
        int absDelta = delta < 0 ? -delta : delta;
        if (maxStep > absDelta) maxStep = absDelta;
        return delta < 0 ? -maxStep : maxStep;
    }

    //-------------------------------------------------------------------------
    // Need tracking
    //-------------------------------------------------------------------------

    /**
     * Reacts with points to a placed or removed object, or otherwise to a
     * change of the environment score.
     *
     * @param ref object that was placed or removed, or null
     */
    public final void reactTo(Track ref) {
        if (ref != null && ref.isFood()) {
            int foodCat = (profile.getProperty(17) >> 16) + 25;
            // Whether ref was placed or removed is judged by whether it is still in the object
            // list, so this must be called after the list has changed.
            boolean removed = true;
            for (Track v = world.firstObject; v != null; v = v.next) {
                if (v == ref) {
                    removed = false;
                    break;
                }
            }
            // For favourite food, removal gives point 1 and placement point 0. Other food reacts
            // only while stat 1 is below lowLimits[0], with the points swapped.
            if (foodCat == ref.profile.registryIndex) {
                addPoint(removed ? 1 : 0);
                return;
            }
            if (stats[1] < lowLimits[0]) {
                addPoint(removed ? 0 : 1);
            }
            return;
        }
        int cur = computeScore();
        int delta = cur - lastScore;
        // lastScore updates on every call, so repeated calls without a change give no point.
        lastScore = cur;
        if (delta < 0) {
            addPoint(1);
            return;
        }
        if (delta > 0) {
            addPoint(0);
        }
    }

    /**
     * Looks for a fence that is worn far enough and assigns it to target.
     *
     * @return true when such an object was found
     */
    public final boolean seekTarget() {
        target = null;
        // Only the first fence in list order with frame at least 10 is tested. If it is not worn
        // to within 4 of its outline height, the result is false without looking at other fences.
        for (Track obj = world.firstObject; obj != null; obj = obj.next) {
            if (obj.isFence() && obj.frame >= 10) {
                target = obj;
                break;
            }
        }
        if (target != null) {
            short[] outline = target.getOutline();
            int height = outline[3] - outline[1];
            if (target.frame >= height - 4) {
                return true;
            }
            target = null;
        }
        return false;
    }

    //-------------------------------------------------------------------------
    // State machine
    //-------------------------------------------------------------------------

    /**
     * Chooses the next state by priority.
     * Handles renewal, leaving the view, needs, partners and random wandering.
     */
    public final void pickNextAction() {
        // Snaps to the centre of the current tile: masking with -256 floors the 8.8 value to the
        // tile, and 128 adds half a tile. Example: 0x0345 becomes 0x0380.
        position[0] = (short) ((position[0] & -256) + 128);
        position[1] = (short) ((position[1] & -256) + 128);
        subState = 0;
        actionDeadline = 0;
        long now = System.currentTimeMillis();
        // renewal: reset under a new unique name
        if (spawnTime < now) {
            spawnTime = Long.MAX_VALUE;
            int i = 1;
            // Finds the lowest i for which "name i" is used by no visitor, this one included; any
            // match restarts the scan with the next i. Every label in the list must be non-null.
            naming: while (true) {
                String key = new StringBuffer().append(profile.getName()).append(" ").append(i).toString();
                for (Visitor visitor = world.firstVisitor; visitor != null; visitor = visitor.nextVisitor) {
                    if (visitor.label.equals(key)) {
                        i++;
                        continue naming;
                    }
                }
                this.babyUntil = now + 120000;
                this.showBaby = true;
                // The message is built while label still holds the old name; label takes the new
                // key only after reset.
                String msg = new StringBuffer().append(ZooResources.getString(178))
                        .append(this.label)
                        .append(ZooResources.getString(179))
                        .append(key)
                        .append(ZooResources.getString(180))
                        .toString();
                world.screen.showChoiceDialog(ZooResources.getString(161), msg, -1, 23, 34);
                world.scoreBonus += 3000;
                world.score += 3000;
                world.invalidateAll();
                // Links are cleared on both sides here because reset does not touch them.
                if (this.partner != null) this.partner.partner = null;
                if (this.foe != null) this.foe.foe = null;
                this.partner = null;
                this.foe = null;
                this.reset();
                // reset leaves lastScore at 32768; recomputing it keeps the next reactTo from
                // reacting to the jump away from that value.
                this.lastScore = this.computeScore();
                this.label = key;
                break;
            }
        }
        // in mode 9, head back when outside the visible area
        if (world.mode == 9) {
            world.mapToScreen(scratchPos, position);
            // The margins are 16 pixels at the sides, 40 at the top and 30 at the bottom. Outside
            // them the visitor walks to the cursor (state 6).
            if (scratchPos[0] < 16
                    || scratchPos[0] > ZooMIDlet.canvas.width - 16
                    || scratchPos[1] < 40
                    || scratchPos[1] > ZooMIDlet.canvas.height - 30) {
                setState(6, -1);
                return;
            }
        }
        int foodCat = (profile.getProperty(17) >> 16) + 25;
        // The order of the checks below is their priority: fence target, cheer, upset, hunger,
        // foe, partner, droppings, low stat 2, then the random choice.
        if (seekTarget()) {
            setState(10, -1);
            return;
        }
        if (cheered) {
            setState(3, -1);
            cheered = false;
            return;
        }
        if (upset) {
            setState(7, -1);
            upset = false;
            return;
        }
        // Hunger counts while stat 1 is below thresholds[0] + 4 = 97 and food of its category
        // exists.
        if (stats[1] < thresholds[0] + 4
                && world.typeCounts[foodCat] != 0
                && ZooMIDlet.nextRandom(100) > 33) {
            setState(4, -1);
            return;
        }
        // No fight or pairing starts while either side shows the baby sign.
        if (!showBaby && foe != null && !foe.showBaby && ZooMIDlet.nextRandom(100) > 33) {
            setState(9, -1);
            return;
        }
        if (!showBaby && pairing && partner != null && !partner.showBaby && ZooMIDlet.nextRandom(100) > 33) {
            setState(8, -1);
            pairing = false;
            return;
        }
        if (droppingTime < now) {
            setState(5, 3000);
            droppingTime = Long.MAX_VALUE;
            return;
        }
        if (stats[2] < thresholds[1] && ZooMIDlet.nextRandom(100) > 33) {
            setState(7, -1);
            return;
        }
        // weighted random choice between sleeping, wandering and cheering
        int sleepWeight = stats[1] >> 2;
        int wanderWeight = 100 - sleepWeight;
        int cheerWeight = stats[0];
        int sleepRoll = ZooMIDlet.nextRandom(sleepWeight);
        int wanderRoll = ZooMIDlet.nextRandom(wanderWeight);
        int cheerRoll = ZooMIDlet.nextRandom(cheerWeight);
        if (sleepRoll > wanderRoll && sleepRoll > cheerRoll) {
            setState(2, 5000 + ZooMIDlet.nextRandom(10) * 1000);
            return;
        }
        if (wanderRoll > sleepRoll && wanderRoll > cheerRoll) {
            setState(0, 15000);
            return;
        }
        // In mode 7 the cheer branch wanders instead; with flag 8 set, the visitor may walk to the
        // cursor rather than cheer.
        if (world.mode != 7) {
            if ((world.flags & 8) != 0 && ZooMIDlet.nextRandom(2) != 1) {
                setState(6, -1);
                return;
            }
            setState(3, -1);
        } else {
            setState(0, 15000);
        }
    }

    /**
     * Steps this visitor toward goalPos, first along x and then along y,
     * and sets the moved flag when the position changed.
     */
    public final void moveStep() {
        // The step per tick is speed >> 8 position units; speed 16384 gives 64, a quarter tile.
        // Movement is along x until x matches, then along y, so paths are L-shaped.
        int speed = profile.getProperty(0);
        int prevX = position[0];
        int prevY = position[1];
        if (goalPos[0] != position[0]) {
            position[0] += clampedDelta(position[0], goalPos[0], speed >> 8);
            // At the corner, the visitor turns toward the remaining y leg and restarts the walk
            // animation.
            if (goalPos[0] == position[0] && goalPos[1] != position[1]) {
                faceGoal();
                setAnim(0);
            }
        } else {
            position[1] += clampedDelta(position[1], goalPos[1], speed >> 8);
        }
        if (position[0] != prevX || position[1] != prevY) {
            moved = true;
        }
    }

    /**
     * Per-tick update: links partners, updates needs, runs the current state
     * and marks the changed area dirty.
     */
    public final void updateVisitor() {
        // A visitor with cooldown 0 or less does nothing; runFightState sets a beaten foe's
        // cooldown to 0.
        if (cooldown <= 0) return;
        showIcon = action == 2;
        if (world.mode != 9) {
            long now = System.currentTimeMillis();
            showBaby = babyUntil > now;
            // link the first free foe and partner
            for (Visitor visitor = world.firstVisitor; visitor != null && (foe == null || partner == null); visitor = visitor.nextVisitor) {
                if (visitor != this) {
                    if (foe == null && visitor.profile != profile && visitor.foe == null) {
                        if (profile.getProperty(visitor.profile.registryIndex - 1 + 20) == 0) {
                            visitor.foe = this;
                            foe = visitor;
                        }
                    }
                    if (partner == null && visitor.profile == profile && visitor.sex != sex && visitor.partner == null) {
                        visitor.partner = this;
                        partner = visitor;
                    }
                }
            }
        }
        // The outline before moving is kept so the dirty rectangle covers both the old and the new
        // area, with a margin of 2.
        short[] bounds = getOutline();
        short oldLeft = bounds[0];
        short oldTop = bounds[1];
        short oldRight = bounds[2];
        short oldBottom = bounds[3];
        moved = false;
        // Once world.updated is set, it is never cleared here.
        if (!world.updated) {
            int fenceNeed = profile.getProperty(19) >> 16;
            if (fenceNeed == 0 && world.typeCounts[18] == 0) {
                world.updated = true;
            } else if (fenceNeed == 1 && world.typeCounts[20] != 0) {
                world.updated = true;
            }
        }
        if (world.mode != 9) {
            updateNeeds();
        }
        // While the cursor moves, states and animation pause, but needs keep updating.
        if (world.cursorDelta[0] == 0 && world.cursorDelta[1] == 0) {
            runState();
            advanceFrame();
        }
        if (moved) {
            bounds = getOutline();
            int minX = oldLeft < bounds[0] ? oldLeft : bounds[0];
            int minY = oldTop < bounds[1] ? oldTop : bounds[1];
            int maxX = oldRight > bounds[2] ? oldRight : bounds[2];
            int maxY = oldBottom > bounds[3] ? oldBottom : bounds[3];
            world.addDirtyRect(minX - 2, minY - 2, maxX + 2, maxY + 2);
        }
    }

    /**
     * Dispatches to the active state handler by action.
     */
    public final void runState() {
        switch (action) {
        case 0:
            runRoamState();
            return;
        case 2:
            runSleepState();
            return;
        case 3:
            runCheerState();
            return;
        case 4:
            runSeekFood();
            return;
        case 5:
            runDroppingState();
            return;
        case 6:
            runGoToView();
            return;
        case 7:
            runUpsetState();
            break;
        case 8:
            runFollowPartner();
            return;
        case 9:
            runFightState();
            return;
        case 10:
            chaseTarget();
            return;
        default:
            break;
        }
    }

    /**
     * Switches to a new state with a randomised time limit.
     *
     * @param state state number (0-10)
     * @param durationMs base duration in milliseconds; negative values are stored as they are
     */
    public final void setState(int state, int durationMs) {
        action = (byte) state;
        subState = 0;
        stateDeadline = -1;
        if (durationMs < 0) {
            // no time limit
            actionDeadline = durationMs;
            return;
        }
        // The deadline is 1.5 times durationMs minus a random amount; 15000 gives 22500 ms minus
        // nextRandom(15000).
        actionDeadline = System.currentTimeMillis() + durationMs + (durationMs >> 1) - ZooMIDlet.nextRandom(durationMs);
    }

    /**
     * Returns true when the sprite sequence for {@code anim} exists for the
     * {@code facing} direction.
     *
     * @param anim animation id
     * @param facing sprite direction index (0-3)
     * @return true when frame data exists for {@code anim} at {@code facing}
     */
    public final boolean hasAnimation(int anim, int facing) {
        // Left (3) shares the up sequence and down (2) the right sequence; setAction mirrors those
        // two.
        switch (facing) {
        case 0:
        case 3:
            if (profile.hasAnimation(anim) && profile.getUpFrames(anim) != null) return true;
            return false;
        case 1:
        case 2:
            if (profile.hasAnimation(anim) && profile.getRightFrames(anim) != null) return true;
            return false;
        default:
            return false;
        }
    }

    /**
     * Shortcut; sets a looping forward play-sequence action.
     *
     * @param anim animation id
     */
    public final void setAnim(int anim) {
        setAction(anim, true, false);
    }

    /**
     * Activates an animation, turning {@code facing} around when the
     * sequence is missing for the current direction.
     *
     * @param anim animation id
     * @param looping when true, the sequence restarts on completion
     * @param reverse when true, the sequence plays in reverse
     */
    public final void setAction(int anim, boolean looping, boolean reverse) {
        moved = true;
        this.looping = looping;
        this.animation = anim;
        // Facings 0 and 1 draw unmirrored and 2 and 3 mirrored. hasAnimation maps 0 and 3 to the
        // up sequence and 1 and 2 to the right sequence.
        switch (facing) {
        case 0:
        case 1:
            flipped = false;
            break;
        case 2:
        case 3:
            flipped = true;
            break;
        default:
            break;
        }
        // There are at most two turns, each swapping within one mirror group (0 and 1, or 2 and
        // 3). When neither direction has the sequence, facing ends where it started.
        for (int i = 0; i < 2 && !hasAnimation(this.animation, facing); i++) {
            switch (facing) {
            case 0:
                facing = 1;
                flipped = false;
                break;
            case 1:
                facing = 0;
                flipped = false;
                break;
            case 2:
                facing = 3;
                flipped = true;
                break;
            case 3:
                facing = 2;
                flipped = true;
                break;
            default:
                break;
            }
        }
        if (!reverse) {
            animFrame = 0;
        } else {
            // Starting at the last frame reads the frame array's length, so the sequence must
            // exist for the facing left after the turns.
            switch (facing) {
            case 0:
            case 3:
                animFrame = profile.getUpFrames(this.animation).length - 1;
                break;
            case 1:
            case 2:
                animFrame = profile.getRightFrames(this.animation).length - 1;
                break;
            default:
                break;
            }
        }
        this.reverse = reverse;
    }

    /**
     * Advances the animation by one frame and updates the displayed frame.
     */
    public final void advanceFrame() {
        byte old = state;
        byte[] seq = null;
        int len = 0;
        // seq.length and seq[animFrame] are read, so the current animation must have frames for
        // the current facing.
        switch (facing) {
        case 0:
        case 3:
            seq = profile.getUpFrames(animation);
            len = seq.length;
            break;
        case 1:
        case 2:
            seq = profile.getRightFrames(animation);
            len = seq.length;
            break;
        default:
            break;
        }
        // At the end, a non-looping sequence holds its last frame. With actionDeadline -2 the
        // state ends and pickNextAction runs, whether or not looping is set.
        if (!reverse) {
            if (animFrame < len - 1) {
                animFrame++;
            } else {
                if (actionDeadline != -2) {
                    if (looping) {
                        animFrame = 0;
                    }
                } else {
                    actionDeadline = 0;
                    animFrame = len - 1;
                    pickNextAction();
                }
            }
        } else {
            if (animFrame > 0) {
                animFrame--;
            } else {
                if (actionDeadline != -2) {
                    if (looping) {
                        animFrame = len - 1;
                    }
                } else {
                    actionDeadline = 0;
                    animFrame = 0;
                    pickNextAction();
                }
            }
        }
        // A change of the displayed frame sets moved, so the area gets redrawn.
        state = seq[animFrame];
        if (state != old) moved = true;
    }

    /**
     * Overall value: stat 3 and each need weighted by the slot weights.
     *
     * @return weighted total
     */
    public final int totalNeed() {
        // Each term is a value times a 16.16 weight, plus 32768 so that the shift rounds half up.
        // Example: stats[3] 70 with a slot 14 weight of 16384 gives (1146880 + 32768) >> 16 = 18.
        // With the six weights summing to 65536 and all values in 0-100, the result is a weighted
        // mean; rounding may add up to one point per term.
        int score = stats[3] * getSlot(14) + 32768 >> 16;
        for (int i = 0; i < needs.length; i++) {
            int val = needs[i];
            if (val < 0) {
                val = 0;
            } else if (val > thresholds[i]) {
                // above the threshold a need counts as fully met
                val = 100;
            }
            score += val * getSlot(i + 9) + 32768 >> 16;
        }
        return score;
    }

    /**
     * Lets the needs decay, reacts to low needs, rebalances the slot weights
     * and updates the stats and the score.
     */
    public final void updateNeeds() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < stats.length; i++) {
            prevStats[i] = stats[i];
        }
        int n = cooldowns.length;
        for (int i = 0; i < n; i++) {
            // While the need is above its low mark, each timer-2 period drains 8192 from its
            // reserve, the reverse of the growth below. A full reserve of 65536 empties in eight
            // steps.
            if (needs[i] > lowMarks[i] && reserves[i] > 0 && readyTimes[i][2] <= now) {
                startCooldown(i, 2);
                reserves[i] -= 8192;
                if (reserves[i] < 0) reserves[i] = 0;
            }
            // decay step is ready when both timers have expired
            if (readyTimes[i][0] <= now && readyTimes[i][1] <= now) {
                startCooldown(i, 1);
                // The decay takes levels from 100 down to -9; a need already at -9 jumps back to 0
                // instead of dropping further.
                if (needs[i] > -9) {
                    needs[i]--;
                } else {
                    needs[i] = 0;
                }
                // lowMarks[3] is -100, below the lowest level the decay reaches, so need 3 always
                // counts as satisfied and its reserve never grows.
                if (needs[i] > lowMarks[i]) {
                    lastSatisfied[i] = now;
                } else {
                    // reserve grows while the need stays low; capped at 65536
                    if (now - lastSatisfied[i] > decayDelays[i]) {
                        reserves[i] += 8192;
                        if (reserves[i] > 65536) reserves[i] = 65536;
                    }
                }
                // Java's % keeps the sign, so negative multiples of the period (for example -3
                // with period 3) trigger here too. A need at 100 never does.
                if (needs[i] < 100 && needs[i] % periods[i] == 0) {
                    // Without a partner, need 3 is refilled when countKindOf(1) is at least 4 and
                    // no type is present for which this profile's property 20-27 is 0.
                    if (partner == null && i == 3 && world.countKindOf(1) >= 4) {
                        boolean hostilePresent = false;
                        for (int z = 20; z <= 27; z++) {
                            if (profile.getProperty(z) == 0 && world.typeCounts[z - 20 + 1] != 0) {
                                hostilePresent = true;
                                break;
                            }
                        }
                        if (!hostilePresent) {
                            needs[i] = 100;
                        }
                    }
                    if (i == 3 && partner != null) {
                        // need 3 is met together with the partner
                        needs[3] = 100;
                        startCooldown(3, 0);
                        partner.needs[3] = 100;
                        partner.startCooldown(3, 0);
                        // The shared bonus needs stat 0 of at least 90. It sets pairing on both
                        // visitors, which makes pickNextAction choose state 8.
                        if (!partner.showBaby && stats[0] >= 90) {
                            addPoint(5);
                            partner.addPoint(5);
                            pairing = true;
                            partner.pairing = true;
                        }
                    } else {
                        if (needs[i] <= lowLimits[i] && world.mode != 9) {
                            world.screen.showChoiceDialog(ZooResources.getString(161), new StringBuffer().append(label).append(ZooResources.getString(messageKeys[i])).toString(), -1, 23, 34);
                            world.invalidateAll();
                        }
                        if (reactions[i] >= 0 && needs[i] < thresholds[i]) {
                            int foodCat = (profile.getProperty(17) >> 16) + 25;
                            // Hunger yields no reaction point while food of the favourite category
                            // is in the park.
                            if (i != 0 || world.typeCounts[foodCat] == 0) {
                                addPoint(reactions[i]);
                            }
                        }
                    }
                }
            }
        }
        int most = 0;
        int mostVal = 0;
        for (int i = 0; i < n; i++) {
            if (reserves[i] > mostVal) {
                most = i;
                mostVal = reserves[i];
            }
        }
        // The need with the largest reserve gets the extra weight, and ties keep the lower index.
        // When all reserves are 0, slot 0 gets gained 0, which restores the profile weights; this
        // runs on every update.
        rebalanceSlots(most, mostVal);
        // lastScore is 16.16; times 100 and shifted by 16 it becomes a percent, and negatives
        // count as 0. Example: 45875 gives 70.
        int goal = (lastScore < 0 ? 0 : lastScore) * 100 >> 16;
        // stats[3] moves only one point toward the goal per surroundings interval, so it lags
        // behind changes of the score.
        if (nextSurroundingsTime < now) {
            if (goal != stats[3]) {
                if (goal < stats[3]) {
                    stats[3]--;
                } else {
                    stats[3]++;
                }
                if (stats[3] < 0) {
                    stats[3] = 0;
                } else if (stats[3] > 100) {
                    stats[3] = 100;
                }
            }
            nextSurroundingsTime = now + surroundingsInterval;
        }
        stats[1] = needs[0];
        if (stats[1] < 0) stats[1] = 0;
        stats[2] = needs[1];
        if (stats[2] < 0) stats[2] = 0;
        goal = totalNeed();
        if (nextHappinessTime < now) {
            // The score band is taken from stats[0] before this interval's step.
            if (stats[0] > 94) {
                world.score += 200;
            } else if (stats[0] > 89) {
                world.score += 100;
            } else if (stats[0] > 79) {
                world.score += 15;
            } else {
                if (stats[0] < 30) {
                    world.score -= 100;
                } else if (stats[0] < 40) {
                    world.score -= 50;
                }
            }
            if (goal != stats[0]) {
                if (goal > stats[0]) {
                    stats[0]++;
                    // Rising to 85, 90, 95 and 100 each gives point 0; falling gives nothing.
                    if (stats[0] > 80 && stats[0] % 5 == 0) {
                        addPoint(0);
                    }
                } else {
                    stats[0]--;
                }
            }
            nextHappinessTime = now + happinessInterval;
        }
        // needs[2] ranges from -9 to 100, so flies ranges from 0 to 109.
        flies = (short) (100 - needs[2]);
    }

    /**
     * Faces the visitor toward goalPos.
     */
    public final void faceGoal() {
        int dx = goalPos[0] - position[0];
        int dy = goalPos[1] - position[1];
        if (dx > 0) {
            facing = 1;
            flipped = false;
            return;
        }
        if (dx < 0) {
            facing = 3;
            flipped = true;
            return;
        }
        if (dy > 0) {
            facing = 2;
            flipped = true;
            return;
        }
        if (dy < 0) {
            facing = 0;
            flipped = false;
        }
    }

    /**
     * Returns the index of the tile area at the given subpixel world position, or -1.
     */
    public final int findSpotAt(int px, int py) {
        int cellX = px >> 8;
        int cellY = py >> 8;
        // Areas are rectangles of tile cells with inclusive bounds, origin from tileOrigins and
        // size from tileData; the first match wins. The shift floors, so negative positions map to
        // negative cells.
        for (int i = 0; i < world.tileData.length; i++) {
            byte xMinVal = world.tileOrigins[i << 1];
            byte yMinVal = world.tileOrigins[(i << 1) + 1];
            int xMax = xMinVal + GameScreen.tileX(world.tileData[i]) - 1;
            int yMax = yMinVal + GameScreen.tileY(world.tileData[i]) - 1;
            if (cellX >= xMinVal && cellX <= xMax && cellY >= yMinVal && cellY <= yMax) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as findSpotAt but includes one more cell at the far edges.
     */
    public final int hitSpotLoose(int px, int py) {
        int cellX = px >> 8;
        int cellY = py >> 8;
        for (int i = 0; i < world.tileData.length; i++) {
            byte xMinVal = world.tileOrigins[i << 1];
            byte yMinVal = world.tileOrigins[(i << 1) + 1];
            // Each area's far column and row are widened by one cell.
            int xMax = xMinVal + GameScreen.tileX(world.tileData[i]);
            int yMax = yMinVal + GameScreen.tileY(world.tileData[i]);
            if (cellX >= xMinVal && cellX <= xMax && cellY >= yMinVal && cellY <= yMax) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays the sleep animation forward and back, turning around when it is
     * missing for the current direction.
     */
    public final void runSleepState() {
        long now = System.currentTimeMillis();
        switch (subState) {
        case 0:
            // no sleep animation this way: turn around and retry shortly
            if (!hasAnimation(5, facing)) {
                // A turn swaps within the mirror group. If neither direction has animation 5, this
                // retries every second.
                switch (facing) {
                case 0:
                    facing = 1;
                    flipped = false;
                    break;
                case 1:
                    facing = 0;
                    flipped = false;
                    break;
                case 2:
                    facing = 3;
                    flipped = true;
                    break;
                case 3:
                    facing = 2;
                    flipped = true;
                    break;
                default:
                    break;
                }
                subState = 2;
                stateDeadline = now + 1000;
                setAnim(1);
                return;
            }
            subState = 1;
            setAction(5, false, false);
            return;
        case 1:
            // Sleep lasts until the setState deadline; then the animation plays backwards before
            // the next state.
            if (actionDeadline < now) {
                subState = 3;
                stateDeadline = now + 1000 + (1000 * ZooMIDlet.nextRandom(3));
                setAction(5, false, true);
                return;
            }
            break;
        case 2:
            if (stateDeadline < now) {
                subState = 0;
                return;
            }
            break;
        case 3:
            if (stateDeadline < now) {
                pickNextAction();
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Steps one tile sideways to its facing then idles for 1-3 s.
     */
    public final void runRoamState() {
        long now = System.currentTimeMillis();
        int offset;
        switch (subState) {
        case 0:
            // goal one tile perpendicular to facing, +-1 sign chosen randomly
            subState = 1;
            // Facing 0 or 2 steps along x, and facing 1 or 3 along y.
            offset = ZooMIDlet.nextRandom(2) == 1 ? -1 : 1;
            switch (facing) {
            case 0:
                goalPos[0] = (short) (position[0] - (offset << 8));
                break;
            case 1:
                goalPos[1] = (short) (position[1] - (offset << 8));
                break;
            case 2:
                goalPos[0] = (short) (position[0] + (offset << 8));
                break;
            case 3:
                goalPos[1] = (short) (position[1] + (offset << 8));
                break;
            default:
                break;
            }
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                setAnim(0);
                return;
            }
            // Off the tile areas, the visitor stays put: goal equals position, so the next
            // moveStep arrives at once and it idles.
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            return;
        case 1:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                subState = 2;
                stateDeadline = now + 1000 + ZooMIDlet.nextRandom(2000);
                setAnim(1);
                return;
            }
            break;
        case 2:
            if (cheered || upset) {
                subState = 0;
                pickNextAction();
                return;
            }
            // After each idle another step starts, until actionDeadline has passed.
            if (stateDeadline < now) {
                subState = 0;
                if (actionDeadline < now) {
                    pickNextAction();
                    return;
                }
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Plays the cheer animation; the state ends when the animation ends.
     */
    public final void runCheerState() {
        long now = System.currentTimeMillis();
        switch (subState) {
        case 0:
            if (!hasAnimation(3, facing)) {
                switch (facing) {
                case 0:
                    facing = 1;
                    flipped = false;
                    break;
                case 1:
                    facing = 0;
                    flipped = false;
                    break;
                case 2:
                    facing = 3;
                    flipped = true;
                    break;
                case 3:
                    facing = 2;
                    flipped = true;
                    break;
                default:
                    break;
                }
                subState = 2;
                stateDeadline = now + 1000;
                setAnim(1);
                return;
            }
            subState = 1;
            // -2: the next state is picked when the animation ends
            actionDeadline = -2;
            // setAnim sets looping, but with actionDeadline -2 advanceFrame ends the state at the
            // last frame.
            setAnim(3);
            return;
        case 1:
            // waits for the animation to end
            return;
        case 2:
            if (stateDeadline < now) {
                subState = 0;
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Approaches and feeds on the nearest food of the matching category.
     */
    public final void runSeekFood() {
        long now = System.currentTimeMillis();
        Track food = null;
        // The nearest food by squared tile distance is searched every tick, so a nearer item is
        // picked up at once. No food ends the state from any sub-phase.
        int best = 8388607;
        int foodCat = 25 + (profile.getProperty(17) >> 16);
        for (Track v = world.firstObject; v != null; v = v.next) {
            if (v.profile.registryIndex == foodCat) {
                int dx = (v.position[0] - position[0]) >> 8;
                int dy = (v.position[1] - position[1]) >> 8;
                int val = dx * dx + dy * dy;
                if (val < best) {
                    best = val;
                    food = v;
                }
            }
        }
        switch (subState) {
        case 0:
            if (food == null) {
                subState = 0;
                setAnim(1);
                pickNextAction();
                return;
            }
            // The goal is set only to compute facing and is then reset to position, so nothing
            // moves in this phase.
            goalPos[0] = food.position[0];
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            subState = 1;
            return;
        case 1:
            if (food == null) {
                subState = 0;
                setAnim(1);
                pickNextAction();
                return;
            }
            goalPos[0] = food.position[0];
            goalPos[1] = food.position[1];
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            subState = 2;
            return;
        case 2:
            if (food == null) {
                subState = 0;
                setAnim(1);
                pickNextAction();
                return;
            }
            short fx = food.position[0];
            short fy = food.position[1];
            int nx;
            int ny;
            int spotX = fx;
            int spotY = fy;
            // pick the nearer side of the food that has an eating animation
            if (hasAnimation(4, 0)) {
                int da = ((fx - position[0]) >> 8) * ((fx - position[0]) >> 8) + ((fy + 256 - position[1]) >> 8) * ((fy + 256 - position[1]) >> 8);
                int db = (((fx + 256) - position[0]) >> 8) * (((fx + 256) - position[0]) >> 8) + ((fy - position[1]) >> 8) * ((fy - position[1]) >> 8);
                if (da < db) {
                    nx = fx;
                    ny = fy + 256;
                } else {
                    nx = fx + 256;
                    ny = fy;
                }
                spotX = nx;
                spotY = ny;
            }
            if (hasAnimation(4, 1)) {
                int da = ((fx - position[0]) >> 8) * ((fx - position[0]) >> 8) + ((fy - 256 - position[1]) >> 8) * ((fy - 256 - position[1]) >> 8);
                int db = (((fx - 256) - position[0]) >> 8) * (((fx - 256) - position[0]) >> 8) + ((fy - position[1]) >> 8) * ((fy - position[1]) >> 8);
                if (da < db) {
                    nx = fx;
                    ny = fy - 256;
                } else {
                    nx = fx - 256;
                    ny = fy;
                }
                spotX = nx;
                spotY = ny;
            }
            int dlx = spotX - position[0];
            int dly = spotY - position[1];
            int sx = dlx < 0 ? -1 : dlx > 0 ? 1 : 0;
            int sy = dly < 0 ? -1 : dly > 0 ? 1 : 0;
            // One tile step toward the spot, diagonals allowed. A step off the tile areas is not
            // taken, and phase 2 repeats next tick.
            goalPos[0] += sx << 8;
            goalPos[1] += sy << 8;
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                subState = 3;
                setAnim(0);
            } else {
                setAnim(1);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
            }
            return;
        case 3:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                if (food == null) {
                    subState = 0;
                    setAnim(1);
                    pickNextAction();
                    return;
                }
                int dx = food.position[0] - position[0];
                int dy = food.position[1] - position[1];
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                // not directly next to the food yet
                if ((dx != 256 || dy != 0) && (dy != 256 || dx != 0)) {
                    subState = 2;
                    break;
                }
                // face the food and start eating
                goalPos[0] = food.position[0];
                goalPos[1] = food.position[1];
                faceGoal();
                setAnim(4);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
                subState = 4;
                return;
            }
            break;
        case 4:
            if (food == null) {
                subState = 0;
                setAnim(1);
                pickNextAction();
                return;
            }
            // Each tick adds one point of need and takes one unit off the food.
            needs[0]++;
            food.cooldown--;
            if (needs[0] < 100 && food.cooldown > 0) {
                break;
            }
            // When eating stops, more than 50 left is cut to 50, and less than 50 to 0, which
            // removes the food; exactly 50 is kept.
            if (food.cooldown > 50) {
                food.cooldown = 50;
            } else if (food.cooldown < 50) {
                food.cooldown = 0;
            }
            if (food.cooldown <= 0) {
                world.removeObject(food, this);
            }
            if (needs[0] >= 100) {
                needs[0] = 100;
                // Restarting timer 0 holds the full need until the timer expires.
                startCooldown(0, 0);
            }
            // Droppings are only scheduled when none are pending.
            if (droppingTime == Long.MAX_VALUE) {
                droppingTime = now + ((30 + ZooMIDlet.nextRandom(30)) * 1000);
            }
            subState = 0;
            setAnim(1);
            setState(0, 5000);
            return;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Steps aside, then places droppings behind itself and waits 1-3 s.
     */
    public final void runDroppingState() {
        long now = System.currentTimeMillis();
        switch (subState) {
        case 0:
            // goal one tile perpendicular to facing, +-1 sign chosen randomly
            subState = 1;
            int offset = ZooMIDlet.nextRandom(2) == 1 ? -1 : 1;
            switch (facing) {
            case 0:
                goalPos[0] = (short) (position[0] - (offset << 8));
                break;
            case 1:
                goalPos[1] = (short) (position[1] - (offset << 8));
                break;
            case 2:
                goalPos[0] = (short) (position[0] + (offset << 8));
                break;
            case 3:
                goalPos[1] = (short) (position[1] + (offset << 8));
                break;
            default:
                break;
            }
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                setAnim(0);
                return;
            }
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            return;
        case 1:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                subState = 2;
                stateDeadline = now + 1000 + ZooMIDlet.nextRandom(2000);
                setAnim(1);
                return;
            }
            break;
        case 2:
            // This also waits for the actionDeadline from setState(5, 3000).
            if (stateDeadline < now && actionDeadline < now) {
                Track dropping = new Track();
                dropping.profile = ZooResources.sprites[0][0];
                dropping.reset();
                dropping.flies = 100;
                int dx;
                int dy;
                // one tile along the facing direction; placed behind the visitor
                switch (facing) {
                case 0:
                    dx = 0;
                    dy = -256;
                    break;
                case 1:
                    dx = 256;
                    dy = 0;
                    break;
                case 2:
                    dx = 0;
                    dy = 256;
                    break;
                case 3:
                    dx = -256;
                    dy = 0;
                    break;
                default:
                    dy = 0;
                    dx = 0;
                    break;
                }
                // Subtracting the facing offset puts the dropping one tile behind the visitor.
                dropping.position[0] = (short) (position[0] - dx);
                dropping.position[1] = (short) (position[1] - dy);
                // The dropping's cooldown takes need 1's current level.
                dropping.cooldown = needs[1];
                world.addObject(dropping);
                subState = 3;
                stateDeadline = now + 1000 + ZooMIDlet.nextRandom(2000);
                return;
            }
            break;
        case 3:
            if (stateDeadline < now) {
                setState(0, 5000);
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Walks to the tile under the cursor and then switches to state 3.
     */
    public final void runGoToView() {
        // The target is recomputed from the cursor every tick, so the visitor follows a moving
        // cursor and cheers on reaching it.
        world.screenToMap(world.cursorPos, world.tmpPoint);
        int targetX = (world.tmpPoint[0] & -256) + 128;
        int targetY = (world.tmpPoint[1] & -256) + 128;
        switch (subState) {
        case 0:
            goalPos[0] = (short) targetX;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            subState = 1;
            return;
        case 1:
            goalPos[0] = (short) targetX;
            goalPos[1] = (short) targetY;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            subState = 2;
            return;
        case 2:
            int dlx = targetX - position[0];
            int dly = targetY - position[1];
            int sx = dlx < 0 ? -1 : dlx > 0 ? 1 : 0;
            int sy = dly < 0 ? -1 : dly > 0 ? 1 : 0;
            goalPos[0] += sx << 8;
            goalPos[1] += sy << 8;
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                subState = 3;
                setAnim(0);
            } else {
                setAnim(1);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
            }
            return;
        case 3:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                if (targetX == position[0] && targetY == position[1]) {
                    setState(3, -1);
                    return;
                } else {
                    subState = 2;
                    return;
                }
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Walks to the partner and meets it when adjacent.
     */
    public final void runFollowPartner() {
        if (partner == null) {
            setState(0, 5000);
            return;
        }
        long now = System.currentTimeMillis();
        int targetX = (partner.position[0] & -256) + 128;
        int targetY = (partner.position[1] & -256) + 128;
        switch (subState) {
        case 0:
            goalPos[0] = (short) targetX;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            subState = 1;
            return;
        case 1:
            goalPos[0] = (short) targetX;
            goalPos[1] = (short) targetY;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            subState = 2;
            return;
        case 2:
            int dlx = targetX - position[0];
            int dly = targetY - position[1];
            int sx = dlx < 0 ? -1 : dlx > 0 ? 1 : 0;
            int sy = dly < 0 ? -1 : dly > 0 ? 1 : 0;
            goalPos[0] += sx << 8;
            goalPos[1] += sy << 8;
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                subState = 3;
                setAnim(0);
            } else {
                setAnim(1);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
            }
            return;
        case 3:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                // adjacent when the distance on both axes is at most one tile
                int dx = (partner.position[0] - position[0]) >> 8;
                int dy = (partner.position[1] - position[1]) >> 8;
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                if (dx <= 1 && dy <= 1) {
                    addPoint(6);
                    // The partner is put into sub-phase 4 with a 10 s wait, whatever state it is
                    // running; this visitor waits 3 s.
                    partner.setAnim(1);
                    setAnim(1);
                    partner.stateDeadline = now + 10000;
                    partner.subState = 4;
                    subState = 4;
                    stateDeadline = now + 3000;
                    return;
                } else {
                    subState = 2;
                    return;
                }
            }
            break;
        case 4:
            moveStep();
            // The remaining step is finished before the timer counts.
            if (position[0] == goalPos[0] && position[1] == goalPos[1] && now > stateDeadline) {
                if (ZooMIDlet.nextRandom(2) == 1) {
                    setState(2, 10000);
                } else {
                    setState(0, 5000);
                }
                // a female schedules a renewal one time in three
                if (sex == 0 && ZooMIDlet.nextRandom(3) == 2) {
                    // pickNextAction carries out the renewal once spawnTime has passed.
                    spawnTime = now + 120000;
                    return;
                }
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Walks to the foe, stays beside it and removes it when its value is not
     * higher than this visitor's.
     */
    public final void runFightState() {
        if (this.foe == null) {
            setState(0, 5000);
            return;
        }
        long now = System.currentTimeMillis();
        int targetX = (this.foe.position[0] & -256) + 128;
        int targetY = (this.foe.position[1] & -256) + 128;
        switch (subState) {
        case 0:
            goalPos[0] = (short) targetX;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            subState = 1;
            return;
        case 1:
            goalPos[0] = (short) targetX;
            goalPos[1] = (short) targetY;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            subState = 2;
            return;
        case 2:
            int dlx = targetX - position[0];
            int dly = targetY - position[1];
            int sx = dlx < 0 ? -1 : dlx > 0 ? 1 : 0;
            int sy = dly < 0 ? -1 : dly > 0 ? 1 : 0;
            goalPos[0] += sx << 8;
            goalPos[1] += sy << 8;
            faceGoal();
            if (findSpotAt(goalPos[0], goalPos[1]) >= 0) {
                subState = 3;
                setAnim(0);
            } else {
                setAnim(1);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
            }
            return;
        case 3:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                // adjacent when the distance on both axes is at most one tile
                int dx = (this.foe.position[0] - position[0]) >> 8;
                int dy = (this.foe.position[1] - position[1]) >> 8;
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                if (dx <= 1 && dy <= 1) {
                    // Both visitors are flagged; the foe waits 10 s and this visitor 3 s.
                    fighting = true;
                    this.foe.fighting = true;
                    this.foe.stateDeadline = now + 10000;
                    this.foe.subState = 4;
                    subState = 4;
                    stateDeadline = now + 3000;
                    return;
                } else {
                    subState = 2;
                    return;
                }
            }
            break;
        case 4:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1] && now > stateDeadline) {
                // A tie goes to this visitor. A cooldown of 0 stops the foe's updateVisitor at
                // once.
                if (this.foe.cooldown <= cooldown) {
                    // keep the reference; applyOutline() clears this.foe
                    Visitor foe = this.foe;
                    foe.cooldown = 0;
                    foe.applyOutline();
                    world.removeObject(foe);
                }
                setState(0, 5000);
                fighting = false;
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Plays animation 2 and keeps waiting while need 1 stays low.
     */
    public final void runUpsetState() {
        long now = System.currentTimeMillis();
        switch (subState) {
        case 0:
            setAnim(2);
            subState = 1;
            return;
        case 1:
            stateDeadline = now + 15000;
            subState = 2;
            return;
        case 2:
            // The roll repeats every tick, so the state ends at the first tick whose roll is above
            // 33, or once stat 2 reaches lowLimits[1]. While it lasts, phase 1 renews the 15 s
            // deadline each time it expires.
            if (stats[2] < lowLimits[1] && ZooMIDlet.nextRandom(100) <= 33) {
                if (stateDeadline < now) {
                    subState = 1;
                    return;
                }
                break;
            }
            subState = 0;
            pickNextAction();
            return;
        default:
            pickNextAction();
            break;
        }
    }

    /**
     * Walks to the target, then heads away from it and leaves the park once
     * the time runs out or it is off the tile areas.
     */
    public final void chaseTarget() {
        if (target == null) {
            setState(0, 5000);
            return;
        }
        long now = System.currentTimeMillis();
        int targetX = (target.position[0] & -256) + 128;
        int targetY = (target.position[1] & -256) + 128;
        switch (subState) {
        case 0:
            goalPos[0] = (short) targetX;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            subState = 1;
            return;
        case 1:
            goalPos[0] = (short) targetX;
            goalPos[1] = (short) targetY;
            faceGoal();
            setAnim(1);
            goalPos[0] = position[0];
            goalPos[1] = position[1];
            subState = 2;
            return;
        case 2:
            int dlx = targetX - position[0];
            int dly = targetY - position[1];
            int sx = dlx < 0 ? -1 : dlx > 0 ? 1 : 0;
            int sy = dly < 0 ? -1 : dly > 0 ? 1 : 0;
            goalPos[0] += sx << 8;
            goalPos[1] += sy << 8;
            faceGoal();
            // The loose test lets the visitor step one cell past an area's far edge.
            if (hitSpotLoose(goalPos[0], goalPos[1]) >= 0) {
                subState = 3;
                setAnim(0);
            } else {
                setAnim(1);
                goalPos[0] = position[0];
                goalPos[1] = position[1];
            }
            return;
        case 3:
            moveStep();
            if (position[0] == goalPos[0] && position[1] == goalPos[1]) {
                // seekTarget runs only when standing on area 0, and it may switch to another
                // fence; with none left, the chase ends.
                if (hitSpotLoose(position[0], position[1]) == 0 && !seekTarget()) {
                    target = null;
                    subState = 0;
                    stateDeadline = 0;
                    pickNextAction();
                    return;
                }
                int dx = (target.position[0] - position[0]) >> 8;
                int dy = (target.position[1] - position[1]) >> 8;
                if (dx < 0) dx = -dx;
                if (dy < 0) dy = -dy;
                if (dx <= 1 && dy <= 1) {
                    int dlx2 = target.position[0] - position[0];
                    int dly2 = target.position[1] - position[1];
                    int sx2 = dlx2 < 0 ? -1 : dlx2 > 0 ? 1 : 0;
                    int sy2 = dly2 < 0 ? -1 : dly2 > 0 ? 1 : 0;
                    // far goal in the target's direction
                    goalPos[0] = (short) (position[0] + 25600 * sx2);
                    goalPos[1] = (short) (position[1] + 25600 * sy2);
                    faceGoal();
                    subState = 4;
                    stateDeadline = now + 15000;
                    return;
                } else {
                    subState = 2;
                    return;
                }
            }
            break;
        case 4:
            moveStep();
            // leaves when the time is up or it is no longer on a tile area
            if (stateDeadline < now || hitSpotLoose(position[0], position[1]) < 0) {
                world.screen.showChoiceDialog(ZooResources.getString(161), new StringBuffer().append(label).append(ZooResources.getString(246)).toString(), -1, 23, 34);
                world.invalidateAll();
                applyOutline();
                world.removeObject(this);
                return;
            }
            break;
        default:
            pickNextAction();
            break;
        }
    }

}
