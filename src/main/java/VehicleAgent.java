public final class VehicleAgent extends Enemy {
    private static final int STEER_MARGIN = Main.intToFixed(5) / 4;
    private static final int LOOKAHEAD_LIMIT = Main.fixedMul(Main.fixedMul(49152, 49152), Main.intToFixed(4));
    private static final int[] BONUS_TABLE = {150, 150, 50, 100};
    private static final int SEARCH_RADIUS = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(2)), Main.fixedMul(49152, Main.intToFixed(2)));
    private static final int NEIGHBOR_RANGE = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(5)), Main.fixedMul(49152, Main.intToFixed(5)));
    private static final int APPROACH_FAST = Main.intToFixed(30) / 10;
    private static final int APPROACH_MEDIUM = Main.intToFixed(32) / 10;
    private static final int APPROACH_SLOW = Main.intToFixed(18) / 10;
    private static final int APPROACH_CRAWL = Main.intToFixed(18) / 10;
    public int slot;
    public int startHeading;
    public int snappedHeading;
    public int heading;
    public long basePosition;
    public int turnRate;
    public boolean retreating;
    public boolean evading;
    private int phaseStart;
    public boolean holding;
    public int angularVel;
    public int driftTurn;
    private int steerWeight;
    private int steerBias;
    public boolean[] visited;
    public int rank;
    public int subRank;
    public int tier;
    public int cellX;
    public int cellY;
    public int zoomLevel;
    public int distanceScore;
    public int boostCount;
    public int boostTick;
    public boolean boosted;
    public boolean recentlyHit;
    public int stopStart;
    public int turnStart;
    private int mode;
    private int unitType;
    boolean wasDirected;
    public long frontLeft;
    public long frontRight;
    public long rearRight;
    public long rearLeft;
    public long leftSide;
    public long rightSide;
    private long lastLeft;
    private long lastRight;
    private int groupIndex;
    private int upgradeLevel;
    private int cooldownTicks;
    private int turnRateBase;
    private int steerStep;
    private int steerStepSmall;
    private int nearSpeed;
    private int farSpeed;
    private int spinRate;
    private int turnScale;
    private int drag;
    public int maxBoosts;
    private boolean hasSpin;
    private int variant;
    public int rangeMin;
    public int rangeMax;
    private int length;
    private int width;
    private int targetIndex;
    private int stallCounter;
    private int bestDistance;
    private int bestTarget;
    public int updateCount;
    public static boolean sharedEvade;
    
    public VehicleAgent(Main main, int i, int mode, int slot, int unitType) {
        super(main, i);
        if (mode != 2) {
            super.active = true;
        }

        this.unitType = unitType;
        this.slot = slot;
        startHeading = 0;
        this.mode = mode;
        velocity = 0L;
        loadStats();
    }
    
    public final void resetState(int i) {
        lastLeft  = lastRight  = 0L;
        holding    = recentlyHit = false;
        resetPose(i, 0);
        tier  = distanceScore = 0;
        if(mode == 0) {
            Main.resetMotion();
            sharedEvade = false;
        }
    }
    
    public final void restart() {
        updateCount = 0;
        setPosition(basePosition);
        startHeading = heading;
        driftTurn = 0;
    }
    
    public final void reinit(int state, int newMode, int newSlot, int unitType) {
        this.state = state;
        mode = newMode;
        slot = newSlot;
        this.unitType = unitType;
        loadStats();
    }
    
    private final void revertMode() {
        VehicleAgent lb;
        short mode2;
        if(mode == 6) {
            lb = this;
            mode2 = 0;
        } else if(mode == 7) {
            lb = this;
            mode2 = 1;
        } else if(mode == 8) {
            lb = this;
            mode2 = 1;
        } else if(mode == 9) {
            lb = this;
            mode2 = 0;
        } else if(mode == 10) {
            lb = this;
            mode2 = 1;
        } else if(mode == 11) {
            lb = this;
            mode2 = 8;
        } else if(mode == 12) {
            lb = this;
            mode2 = 2;
        } else
            return;
        lb.mode = mode2;
    }

    private final void advanceMode() {
        VehicleAgent lb;
        short s;
        if(mode == 8) {
            lb = this;
            s = 11;
        } else if(mode == 0) {
            lb = this;
            s = 9;
        } else if(mode == 1) {
            lb = this;
            s = 10;
        } else if(mode == 8) {
            lb = this;
            s = 11;
        } else if(mode == 2) {
            lb = this;
            s = 12;
        } else
            return;
        lb.mode = s;
    }
    
    private final void enterTrackMode() {
        VehicleAgent lb;
        short s;
        if(mode == 1) {
            lb = this;
            s = 7;
        } else if(mode == 0) {
            lb = this;
            s = 6;
        } else
            return;
        lb.mode = s;
    }
    
    public final String toString() {
        return "" + unitType + "," + variant;
    }
    
    private void resetPose(int i, int i1) {
        revertMode();
        startHeading = normalizeAngle(i << 2);
        heading        = startHeading;
        velocity = Main.directionVector(startHeading >> 2, i1);
        basePosition = position;
        evading = false;
        updateCorners();
        stopStart = turnStart = turnRate = phaseStart = angularVel = driftTurn = steerWeight = steerBias = 0;
        retreating = recentlyHit = false;
        boostTick  = 0;
        boosted   = false;
    }
    
    public final void beginCycle() {
        revertMode();
        if(visited == null)
            visited = new boolean[Main.goldCount];
        rank = Main.speedClass - 1;
        Main.layoutPieces(this, true);
        boostCount = 0;
        if(mode == 1) {
            targetIndex = 0;
            bestTarget = -1;
        }
    }
    
    public final int getCategory() {
        return 1;
    }
    
    public final boolean isIdle() {
        if(state == 0)
            return true;
        return false;
    }
    
    public final void setHolding() {
        holding   = true;
        turnRate   = 0;
    }
    
    public final void configure(int groupIndex, int variant, int upgradeLevel) {
        this.variant    = variant;
        this.groupIndex = groupIndex;
        this.upgradeLevel  = upgradeLevel;
        loadStats();
    }
    
    // Applies a collision impulse against a body with the given velocity and mass.
    private boolean trySteer(int i, int i1, long l, long l1, boolean flag, int i2, int i3) {
        if(state == 1 || state == 3)
            return false;
        // Impulse is -(relative velocity * i3) / (1/drag + 1/i1) in 4096-based fixed point, so a
        // heavier partner or a larger drag increases the exchanged impulse.
        long l2 = Main.negateLong(Main.divideVector(Main.multiplyVector(Main.subLong(velocity, l), i3), Main.fixedDiv(4096, drag) + Main.fixedDiv(4096, i1)));
        if(flag) {
            long l4 = Main.divideVector(l2, i1);
            // A hard hit only applies half the impulse to this body, and the caller uses the true
            // result to reveal the struck tile.
            if(Main.tileDistance(l4) > i2) {
                velocity = Main.addLong(velocity, Main.divideLong(Main.divideVector(l2, drag), 2));
                return true;
            } else {
                velocity = Main.addLong(velocity, Main.divideVector(l2, drag));
                return false;
            }
        } else {
            velocity = Main.addLong(velocity, Main.divideVector(l2, drag));
            long l3 = Main.subLong(basePosition, l1);
            int i8;
            int i6;
            // Far from the contact point the push follows the impulse direction at a fixed 11000.
            // Near it, the push points along the contact offset and grows by 3000 scaled with the
            // heading mismatch.
            if(Main.tileDistance(l3) > LOOKAHEAD_LIMIT) {
                int i4 = Main.angleOf(l2);
                i8 = -i4;
                i6 = 11000;
            } else {
                int i5 = -Main.angleOf(l3);
                int i9 = normalizeAngle(i) >> 2;
                int i10;
                // Folds the difference down to at most 180 before it scales the extra push.
                for(i10 = Main.abs(angleDelta(i5, i9)); i10 > 180; i10 -= 180) { }
                i8   = i5;
                i6 = 3500 + Main.sinScale(i10, 3000);
            }
            velocity = Main.addLong(velocity, Main.directionVector(i8, i6));
            return false;
        }
    }
    
    /**
     * True when point l lies inside all four edges of lb's footprint, widened by margin i. The
     * edges are walked frontRight, rearLeft, frontLeft, rearRight because that is how
     * updateCorners labels the corners.
     */
    private boolean isBlockedBy(VehicleAgent lb, long l, int i) {
        long l1 = Main.subLong(lb.frontLeft, lb.frontRight);
        if(isPointBeyondLine(l1, lb.frontRight, l, i))
            return false;
        l1 = Main.subLong(lb.frontRight, lb.rearLeft);
        if(isPointBeyondLine(l1, lb.rearLeft, l, i))
            return false;
        l1 = Main.subLong(lb.rearRight, lb.frontLeft);
        if(isPointBeyondLine(l1, lb.frontLeft, l, i))
            return false;
        l1 = Main.subLong(lb.rearLeft, lb.rearRight);
        return !isPointBeyondLine(l1, lb.rearRight, l, i);
    }
    
    /**
     * Tests on which side of the edge direction l, anchored at l1, the point l2 lies, with the
     * edge moved outward by the margin i. It compares the slopes j2/i3 and j1/i2 so that no cross
     * product is needed.
     */
    private static boolean isPointBeyondLine(long l, long l1, long l2, int i) {
        int i1 = Main.high(l2) - Main.high(l1);
        int j = Main.low(l2) - Main.low(l1);
        int i2 = Main.high(l);
        int j1 = Main.low(l);
        int i3;
        int j2;
        if(i2 < 0) {
            j2 = j + i;
            if(j1 < 0)
                i3 = i1 - i;
            else
                i3 = i1 + i;
        } else {
            j2 = j - i;
            if(j1 < 0)
                i3 = i1 - i;
            else
                i3 = i1 + i;
        }
        // A vertical edge offset cannot be divided, so only the sign of the edge's x and of j2
        // decides.
        if(i3 == 0) {
            if(i2 > 0)
                return j2 > 0;
            if(i2 < 0)
                return j2 < 0;
            else
                return false;
        }
        int k  = Main.fixedDiv(j2, i3);
        // A zero x component in the edge direction has no slope, so only the signs of j1 and i3
        // decide.
        if(i2 == 0) {
            if(j1 < 0){
            	if(i3 > 0) {
            		return true;
            	} else {
            		return false;
            	}
            } else if(i3 < 0) {
                return true;
            }else {
                return false;
            }
        }
        int k1 = Main.fixedDiv(j1, i2);
        // Dividing by a negative x flips the inequality, so the comparison direction depends on
        // whether the signs of i3 and i2 agree.
        if(i3 > 0 && i2 > 0 || i3 < 0 && i2 < 0){  
            if(k > k1) {
                return true;
            } else {
                return false;
            }
        } else if(k < k1) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean outranks() {
        if(tier != 0) {
            if(Main.player.tier == 0)
            	return true;
            if(Main.player.tier != 0){
            	if(tier < Main.player.tier) {
            		return true;
            	} else {
                    return false;
                }
            }
        }
        if(rank < Main.player.rank)
            return true;
        if(rank > Main.player.rank)
        	return false;
        if(subRank < Main.player.subRank)
            return true;
        if(subRank > Main.player.subRank)
        	return false;   
        if(distanceScore < Main.player.distanceScore)
            return true;
        return false;
    }
    
    public final void tick() {
        if(state == 0) {
            if(mode != 6 || mode == 6 && (Enemy.currentTick() >> 7) % 2 == 0)
                Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, variant, normalizeAngle(startHeading) >> 2, true);
            syncPosition();
        } else if(state == 4)
            Main.drawEnemyIcon(this, 143, 0);
        else if(state == 3)
            Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, Main.getTableCell(13, slot - 5, 1), normalizeAngle(startHeading) >> 2, true);
        else if(state == 2 || state == 1) {
            if(mode < 6 && mode < 8 || mode >= 6 && mode <= 8 && (Enemy.currentTick() >> 7) % 2 == 0) {
                Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, variant, normalizeAngle(startHeading) >> 2, state != 7);
                if(state == 2 && Enemy.isCellOccupied(tileX(), tileY(), 0))
                    syncPosition();
            }
        }
        if(boosted)
            Enemy.spawnEffect(super.owner, 19, basePosition);
        if(mode >= 9 && mode <= 14)
            Main.drawUnitHalo(this);
    }
    
    public final void updateDistanceScore() {
        if(isStalledStatic() || Main.selectedMode == -1 || Main.lapCount <= 1 || tier != 0)
            return;
        distanceScore = Main.tileDistance(Main.subLong(position, Main.enemies[(Main.levelHigh - subRank) % Main.levelHigh].position));
    }
    
    private int computeTurnOffset() {
        if(Main.tileDistance(velocity) > 10)
            return Main.addAngle(0, -Main.angleOf(velocity));
        return normalizeAngle(startHeading) >> 2;
    }
    
    public final void updateMotion() {
        if(!super.visible)
            return;
        int i  = tileX();
        int j  = tileY();
        // rough ground scales steering and turning by k/4
        int k = 4;
        int tile = Main.getCellFlags(i, j);
        if(tile == 12 || tile == 13)
            k = 3;
        else if(tile == 11)
            k = 2;
        if(k != 4) {
            steerWeight *= k;
            steerWeight >>= 2;
            steerBias   *= k;
            steerBias   >>= 2;
            // Turn rate is pushed further from zero by 4 - k, so rough ground adds to the existing
            // turn instead of damping it.
            turnRate += (Main.signum(turnRate) * (4 - k));
        }
        if(Main.agentsPlaced && isIdle() && i == Main.agentX[8] && j == Main.agentY[8]) {
            Main.nearAgent = 8;
            Main.performInteraction();
        }
        updateCell(i, j);
        if(state == 4 || state == 1 || state == 3)
            return;
        updateDistanceScore();
        if(boosted && Main.frameNow >= boostTick + 15)
            refreshParams();
        // A fully still vehicle skips the physics pass, so resting vehicles cost nothing per
        // frame.
        if(velocity == 0L && driftTurn == 0 && turnRate == 0 && steerWeight == 0)
            return;
        int i4;
        if(turnRate != 0){
        	i4 = Main.addAngle(heading >> 2, turnRate >> 2);
        } else {
        	i4 = heading >> 2;
        }
        angularVel += turnRate;
        heading      += angularVel;
        heading      += driftTurn;
        // Snaps the heading to the nearest 90 units (22.5 degrees). For example, heading 130 gives
        // (130+45)/90*90 = 90.
        snappedHeading = ((normalizeAngle(heading) + 45) / 90) * 90;
        int j7 = computeTurnOffset();
        int j5 = angleDelta1440(normalizeAngle(snappedHeading), j7 << 2);
        // Wraps the correction across the 0/1440 seam. Reversing uses the tighter 360 bound so the
        // heading does not fight the backwards velocity.
        if(retreating && j5 > 360 || j5 > 680)
            j5 -= 720;
        else if(retreating && j5 < -360 || j5 < -680)
            j5 += 720;
        // The heading is nudged by at most 4 units per frame against the travel direction's offset
        // from the snapped heading, so a car driving along its heading settles on a snapped one.
        if(j5 > 4)
            heading -= 4;
        else if(j5 > 0)
            heading--;
        else if(j5 < -4)
            heading += 4;
        else if(j5 < 0)
            heading++;
        int j8;
        if((j8 = angleDelta(normalizeAngle(heading) >> 2, j7)) > 90 || j8 < -90)
            steerBias += 100;
        if(steerWeight != 0 && steerWeight != 100 + steerBias){
        	if(retreating) {
        		velocity = Main.addLong(velocity, Main.directionVector(Main.addAngle(180, i4), steerWeight));
        	} else {
        		velocity = Main.addLong(velocity, Main.directionVector(i4, steerWeight));
        	}
        }
        // Braking is applied per axis and clamped at zero, so drag can stop a component but never
        // reverse it. When steerWeight equals 100 + steerBias, throttle and drag balance and
        // braking is skipped.
        if(steerWeight != 100 + steerBias) {
            long l = Main.directionVector(-Main.angleOf(velocity), -(100 + steerBias));
            int k1 = Main.high(velocity);
            int i2 = Main.low(velocity);
            int k2 = k1 + Main.high(l);
            int i3 = i2 + Main.low(l);
            if(k2 * k1 <= 0)
                k2 = 0;
            if(i3 * i2 <= 0)
                i3 = 0;
            velocity = Main.pack(k2, i3);
        }
        int j3 = i4 + 90;
        int i5 = Main.tileDistance(velocity);
        int l4 = Main.abs(Main.addAngle(-Main.angleOf(velocity), -i4));
        // The lateral correction pulls velocity toward the facing direction, limited to ±spinRate
        // (raised with speed while spin is on and scaled by terrain).
        if(velocity != 0L && l4 != 0) {
            int j1 = Main.fixedSqrt(i5);
            // An absolute value above 180 is folded to the short way round, leaving l4 negative.
            if(Main.abs(l4) > 180)
            	l4 -= 360;
            int k5 = spinRate;
            if(hasSpin)
                k5 = Main.fixedMul(k5, 4096 + Main.fixedMul(Main.fixedDiv(i5, farSpeed), Main.fixedDiv(50, 100)));
            if(k != 4){k5 *= k;
            	k5 >>= 2;
            }
            long l1 = Main.directionVector(j3 + 180, Main.clamp(Main.sinScale(l4, j1), -k5, k5));
            velocity = Main.addLong(velocity, l1);
        }
        // Angular damping interpolates from turnRateBase toward turnRateBase - 1 as steerWeight
        // grows relative to steerStep, and any spin smaller than the damping is zeroed.
        int k5 = turnRateBase + (getMinusRate() - turnRateBase) * steerWeight / steerStep;
        if(Main.abs(angularVel) < k5){
        	angularVel = 0;
        } else if(angularVel < 0){
        	angularVel += k5;
        } else {
            angularVel -= k5;
        }
        // basePosition holds the proposed next position. Collision checks use it, and markHit
        // pulls it back to position.
        if(i5 < 1){
        	basePosition = position;
        }else{
        	basePosition = Main.addLong(position, velocity);
        }
        // The previous rear corners are saved before the corners move so syncPosition can draw
        // skid lines from the old to the new rear corners.
        lastLeft  = rearRight;
        lastRight  = rearLeft;
        updateCorners();
        if(handleCollision(i, j)){
        	markHit();
        	wasDirected = false;
        } else {
            recentlyHit = false;
            int k6 = Main.abs(l4);
            // Skid marks are flagged while sliding sideways (45 to 135 degrees off heading), while
            // pulling hard at low speed, or while evading.
            wasDirected = !retreating && k6 > 45 && k6 < 135 || i5 < farSpeed / 3 && steerWeight >= steerStep || evading;
        }

    }
    
    /**
     * Maps a 0..1439 heading to one of 16 sprite frames, rounded by adding half a frame. For
     * example, heading 100 gives (145*16)/1440 = 1.
     */
    private static int quantizeHeading(int i) {
        return (i + 45) % 1440 * 16 / 1440;
    }
    
    private int getSnapOffset() {
        return -quantizeHeading(normalizeAngle(heading)) * 90 >> 2;
    }
    
    /**
     * Corners are recomputed from the snapped frame heading, not the raw heading, so the hitbox
     * matches the drawn sprite. Note that frontLeft is built from the (w/2, -l/2) offset.
     */
    private final void updateCorners() {
        int j = getSnapOffset();
        int i1 = width >> 1;
        int k = length >> 1;
        long old_frontLeft  = frontLeft;
        long old_frontRight = frontRight;
        long front_right_offsets = Main.rotatePoint(Main.pack(i1, -k), j);
        long front_left_offsets = Main.rotatePoint(Main.pack(i1, k), j);
        frontLeft  = Main.addLong(basePosition, front_right_offsets);
        frontRight = Main.addLong(basePosition, front_left_offsets);
        // When both front corners are unchanged, the other four points are assumed unchanged too
        // and are left as they are.
        if(frontLeft == old_frontLeft && frontRight == old_frontRight)
            return;
        rearRight = Main.addLong(basePosition, Main.negateLong(front_left_offsets));
        rearLeft  = Main.addLong(basePosition, Main.negateLong(front_right_offsets));
        long l = Main.rotatePoint(Main.pack(0, k), j);
        rightSide = Main.addLong(basePosition, l);
        leftSide  = Main.addLong(basePosition, Main.negateLong(l));
    }
    
    /**
     * Wraps any int into 0..1439 by repeated steps. A very large magnitude therefore costs a
     * proportional number of loop passes.
     */
    public static int normalizeAngle(int i) {
        int k;
        for(k = i; k < 0; k += 1440) { }
        for(; k >= 1440; k -= 1440) { }
        return k;
    }
    
    public final void setCell(int cellX, int cellY, int zoomLevel) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.zoomLevel = zoomLevel;
    }
    
    /**
     * Object codes 2 to 19 are collidable pieces, except 15, 16 and 18. Their sprite-table row 9
     * supplies the hit margin, mass, threshold and impulse. The result is true whenever the
     * vehicle overlaps one, whether or not the tile is revealed.
     */
    private final boolean tryClaimCell(int i, int j) {
        byte byte0 = Main.getTileFlag(i, j);
        if(byte0 < 2 || byte0 > 19)
            return false;
        if(byte0 == 18 || byte0 == 16 || byte0 == 15)
            return false;
        long l = Main.packTile(i, j);
        if(!isBlockedBy(this, l, Main.getTableCell(9, byte0 - 2, 2)))
            return false;
        int i1 = Main.getTableCell(9, byte0 - 2, 1);
        int j1 = Main.getTableCell(9, byte0 - 2, 3);
        int k  = Main.getTableCell(9, byte0 - 2, 0);
        long l1 = Main.subLong(l, position);
        if(trySteer(startHeading, i1, 0L, l1, true, k, j1))
            Main.revealTile(i, j, byte0 != 19 ? 0L : Main.divideLong(velocity, 4));
        return true;
    }
    
    private static boolean isBlockedTile(int tile) {
        if(tile == 0 || tile >= 3 && tile <= 8 || tile >= 35 && tile <= 41)
            return true;
        return false;
    }
    
    // Bounces the vehicle off a blocking tile touched by the corner l.
    private final boolean planRoute(int i, int j,long l) {
        int tile = Main.getCellFlags(i, j);
        if(!isBlockedTile(tile))
            return false;
        int k  = Main.high(velocity);
        int i1 = Main.low(velocity);
        int j1 = Main.abs(k);
        int k1 = Main.abs(i1);
        // l1 is 1 when vertical speed dominates, which selects which velocity component gets
        // reflected.
        int l1 = j1 >= k1 ? 0 : 1;
        int angle = Main.angleOf(velocity);
        int i4;
        if(angle == 90 || angle == 0 || angle == 180 || angle == 270) {
            angle = 0;
            i4 = 0;
        } else if(l1 != 0) {
            if(i1 < 0 && k > 0)
                angle -= 270;
            else if(i1 < 0 && k < 0)
                angle = 270 - angle;
            else if(i1 > 0 && k < 0)
                angle -= 90;
            else if(i1 > 0 && k > 0)
                angle = 90 - angle;
        } else if(i1 < 0 && k > 0)
            angle = 360 - angle;
        else if(i1 < 0 && k < 0)
            angle -= 180;
        else if(i1 > 0 && k < 0)
            angle = 180 - angle;
        if(l1 != 0)
            if(i1 < 0 && k > 0 || i1 > 0 && k < 0)
                i4 = angle;
            else
                i4 = -angle;
        else if(i1 < 0 && k < 0 || i1 > 0 && k > 0)
            i4 = angle;
        else
            i4 = -angle;
        // A corner trailing the direction of travel keeps the velocity unchanged; a leading corner
        // bounces.
        long l2 = !retreating && (l == rearRight || l == rearLeft) || retreating && (l == frontLeft || l == frontRight) ? velocity : Main.pack(k * (l1 != 0 ? -1 : 1), i1 * (l1 != 0 ? 1 : -1));
        if(isIdle()) {
            int k4;
            if(length >= Main.getTableCell(10, 3, 3))
                k4 = APPROACH_FAST;
            else if(length >= Main.getTableCell(10, 2, 3))
                k4 = APPROACH_MEDIUM;
            else if(length >= Main.getTableCell(10, 1, 3))
                k4 = APPROACH_SLOW;
            else
                k4 = APPROACH_CRAWL;
            // The player's shallow hits (under 20 degrees) at low speed are given a minimum speed
            // chosen by vehicle length, so they slide along the wall instead of sticking.
            if(l1 != 0 && angle < 20 && j1 < k4) {
                l2 = Main.pack(k4 * Main.signum(Main.high(l2)), Main.low(l2));
                i4 = 0;
            } else if(l1 == 0 && angle < 20 && k1 < k4) {
                l2 = Main.pack(Main.high(l2), k4 * Main.signum(Main.low(l2)));
                i4 = 0;
            }
        }
        long l3 = Main.addLong(Main.addLong(basePosition, l2), Main.subLong(l, basePosition));
        long l5;
        int j4;
        int j5;
        // If the bounced position is still blocked, the reflection is reversed and reduced to 5/10
        // of the speed. Otherwise the slide keeps (90 - angle/2)% of it, for example 80% at 20
        // degrees.
        if(isBlockedTile(Main.getCellFlags(Main.high(l3) / 49152, Main.low(l3) / 49152))) {
            l5 = Main.pack(k * (l1 != 0 ? 1 : -1), i1 * (l1 != 0 ? -1 : 1));
            j5 = 5;
            j4 = 10;
        } else{
            Enemy.spawnEffect(super.owner, 13, l);
            l5 = l2;
            j5 = 90 - (angle >> 1);
            j4 = 100;
        }
        
        velocity = Main.multiplyVector(l5, Main.fixedDiv(j5, j4));
        angularVel   = (i4 << 3) / 10;
        driftTurn = (i4 << 5) / 10;
        return true;
    }
    
    /**
     * Despite the name, this returns whether any corner or side hit a blocking tile or collidable
     * piece. It is never true when velocity is zero.
     */
    private final boolean isStalled() {
        if(velocity == 0L)
            return false;
        boolean flag = true;
        boolean flag1 = true;
        boolean flag2 = true;
        boolean flag3 = true;
        boolean flag4 = true;
        boolean flag5 = true;
        // A slow player only checks the corners on the side it is moving toward. This stops a
        // vehicle that is nearly at rest from bouncing off the wall behind it.
        if(isIdle() && Main.tileDistance(velocity) <= 1000) {
            int i = Main.angleDiff(normalizeAngle(-Main.angleOf(velocity) << 2) >> 2, normalizeAngle(heading) >> 2);
            if(i >= 90 || i <= -90) {
                if(i > 90 || i < -90) {
                    flag = false;
                    flag1 = false;
                    flag4 = false;
                    flag5 = false;
                }
            } else {
                flag2 = false;
                flag3 = false;
                flag5 = false;
                flag4 = false;
            }
        }
        int j = Main.high(frontLeft) / 49152;
        int k = Main.low(frontLeft) / 49152;
        int i1 = Main.high(frontRight) / 49152;
        int j1 = Main.low(frontRight) / 49152;
        int k1 = Main.high(rearRight) / 49152;
        int l1 = Main.low(rearRight) / 49152;
        int i2 = Main.high(rearLeft) / 49152;
        int j2 = Main.low(rearLeft) / 49152;
        int k2 = Main.high(rightSide) / 49152;
        int l2 = Main.low(rightSide) / 49152;
        int i3 = Main.high(leftSide) / 49152;
        int j3 = Main.low(leftSide) / 49152;
        int k3 = Main.min(Main.min(j, i1), Main.min(k1, i2));
        int l3 = Main.min(Main.min(k, j1), Main.min(l1, j2));
        int i4 = Main.max(Main.max(j, i1), Main.max(k1, i2));
        int j4 = Main.max(Main.max(k, j1), Main.max(l1, j2));
        boolean flag6 = false;
        // Every tile in the footprint's bounding box is checked against pieces, so a wide vehicle
        // can claim several at once.
        for(int k4 = k3; k4 <= i4; k4++) {
            for(int l4 = l3; l4 <= j4; l4++)
                if(tryClaimCell(k4, l4))
                    flag6 = true;
        }
        // The bitwise ORs make every corner's bounce run even after one has already hit.
        return (flag && planRoute(j, k, frontLeft)) | (flag1 && planRoute(i1, j1, frontRight)) | (flag2 && planRoute(k1, l1, rearRight)) | (flag3 && planRoute(i2, j2, rearLeft)) | (flag4 && planRoute(k2, l2, rightSide)) | (flag5 && planRoute(i3, j3, leftSide)) | flag6;
    }
    
    // Returns true when the move ran into something and has to be undone.
    private boolean handleCollision(int tileX, int tileY) {
        if(!Main.isOnMap(basePosition)) {
            velocity = 0L;
            return true;
        }
        if(isStalled())
            return true;
        int tile = Main.getCellFlags(tileX, tileY);
    	// Tiles 42 and 59 always count. Tiles 0 and 9 only count outside modes 9 to 14. Three or
    	// more corners over such tiles trigger a respawn. On tile 9 the vehicle is reset in place
    	// and its mode advanced; on the others it is moved to a free spot.
    	if((tile == 9 || tile == 0) && (mode < 9 || mode > 14) || tile == 42 || tile == 59){
    		int i1 = 0;
    		int corner;
    		if((corner = classifyCorner(frontLeft)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			i1++;
    		if((corner = classifyCorner(frontRight)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			i1++;
    		if((corner = classifyCorner(rearRight)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			i1++;
    		if((corner = classifyCorner(rearLeft)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			i1++;
    		if(i1 >= 3) {
    			if(tile == 9) {
    				resetPose(startHeading >> 2, 0);
    				advanceMode();
    			} else {
    				tryReposition();
    			}
    		}
    	}
        return false;
    }

    private static int classifyCorner(long dst) {
        return Main.getCellFlags(Main.fixedToInt(Main.fixedDiv(Main.high(dst), 49152)), Main.fixedToInt(Main.fixedDiv(Main.low(dst), 49152)));
    }
    
    /**
     * Undoes the move. After more than 10 consecutive hits (unless state is 6) the vehicle is also
     * stopped, so it cannot jitter against a wall indefinitely.
     */
    public final void markHit() {
        updateCount++;
        if(state != 6 && updateCount > 10) {
            velocity = 0L;
            driftTurn = 0;
        }
        recentlyHit = true;
        basePosition  = position;
        heading         = startHeading;
        updateCorners();
    }
    
    /**
     * Only during an event stage in preset mode with gameMode -1. Whichever of the two vehicles is
     * the player and on the board supplies the event slot; the player is then frozen.
     */
    private boolean tryLockTarget(VehicleAgent lb) {
        if(!Main.isPlaying() || !Main.presetMode || Main.selectedMode != -1)
            return false;
        if(!isIdle() || !Main.containsReport(lb)) {
            if(lb.isIdle() && Main.containsReport(this))
                lb = this;
            else
                return false;
        }
        Main.nearAgent = lb.slot;
        Main.player.steerWeight = 0;
        Main.player.steerBias    = cooldownTicks;
        Main.player.velocity    = 0L;
        Main.player.markHit();
        Main.savedVelocity = Main.player.velocity;
        Main.performInteraction();
        return true;
    }
    
    /**
     * Velocity is captured before the first impulse so that both bodies react to the pre-collision
     * velocities. Only the first overlapping corner is handled.
     */
    public final boolean attemptAttack(VehicleAgent lb) {
        long l = velocity;
        if(isBlockedBy(lb, frontLeft, 0)) {
            if(tryLockTarget(lb))
                return true;
            trySteer(heading, lb.drag, lb.velocity, lb.basePosition, false, 0, STEER_MARGIN);
            lb.trySteer(lb.heading, drag, l, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, frontLeft);
            return true;
        }
        if(isBlockedBy(lb, frontRight, 0)) {
            if(tryLockTarget(lb))
                return true;
            trySteer(heading, lb.drag, lb.velocity, lb.basePosition, false, 0, STEER_MARGIN);
            lb.trySteer(lb.heading, drag, l, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, frontRight);
            return true;
        }
        if(isBlockedBy(lb, rearRight, 0)) {
            if(tryLockTarget(lb))
                return true;
            trySteer(heading, lb.drag, lb.velocity, lb.basePosition, false, 0, STEER_MARGIN);
            lb.trySteer(lb.heading, drag, l, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, rearRight);
            return true;
        }
        if(isBlockedBy(lb, rearLeft, 0)) {
            if(tryLockTarget(lb))
                return true;
            trySteer(heading, lb.drag, lb.velocity, lb.basePosition, false, 0, STEER_MARGIN);
            lb.trySteer(lb.heading, drag, l, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, rearLeft);
            return true;
        }
        return false;
    }
    
    public final void handleBlock() {
        dispatchMode(mode);
    }
    
    /**
     * Modes 6 and 7 and modes 9 to 14 fall through to the wait timer. Modes 0, 1 and 8 return
     * early, and 2 to 5 do nothing.
     */
    private void dispatchMode(int i) {
        switch(i) {
        case 0:
            behaveCruise();
            return;
        case 1:
            behaveActive();
            return;

        case 2:
        case 3:
        case 4:
        case 5:
        default:
            return;

        case 6:
            behaveCruise();
            break;

        case 7:
            behaveActive();
            break;

        case 8:
            behaveActive();
            useBoost();
            return;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            break;
        }
        checkWaitTimer();
    }
    
    public final void switchToAlternateMode() {
    	short s;
    	VehicleAgent lb;
    	if(mode == 10) {
            lb = this;
            s = 11;
    	} else {
            lb = this;
            s = 8;
        }
        lb.mode = s;
    }
    
    public final int getGroup() {
        return 0;
    }
    
    public final boolean canCapture() {
        return false;
    }
    
    /**
     * Mode 8 lasts 1000 ticks from its first call. After that the lane is released and the mode
     * reverts.
     */
    private final void useBoost() {
        if(turnStart == 0) {
            turnStart = Enemy.currentTick();
            return;
        }
        if(Enemy.currentTick() > turnStart + 1000) {
            turnStart = 0;
            Main.removeLane(this, variant);
            revertMode();
        }
    }
    
    /**
     * After 1000 ticks in a waiting mode the vehicle is repositioned. stopStart stays nonzero
     * until a free spot is found.
     */
    private final void checkWaitTimer() {
        if(stopStart == 0) {
            stopStart = Enemy.currentTick();
            return;
        }
        if(Enemy.currentTick() > stopStart + 1000)
            endWait();
    }
    
    private void endWait() {
        if(state == 0)
            sharedEvade = false;
        tryReposition();
    }
    
    private final void tryReposition() {
        if(findFreeSpot()) {
            stopStart = 0;
            revertMode();
            refreshParams();
            updateDistanceScore();
            if(mode == 1 || mode == 8)
                bestDistance = 0x7fffffff;
        }
    }
    
    /**
     * Scores branch i1 by the angle between its cell and the first visible actor within
     * NEIGHBOR_RANGE. With no such actor the score is near the int maximum, with jitter, so an
     * unobstructed branch wins.
     */
    private final int scoreCandidate(int i1) {
        int i2 = Main.getSpriteDelta(getTable(), targetIndex, i1);
        int i3 = Main.getSpriteWidth(getTable(), i2);
        int i4 = Main.getSpriteHeight(getTable(), i2);
        long l = Main.subLong(Main.packTile(i3, i4), position);
        for(int j4 = 0; j4 < Main.lapCount; j4++) {
            Enemy lb = Main.allies[j4];
            if(lb == this || !lb.visible)
                continue;
            long l1 = Main.subLong(lb.position, position);
            if(Main.tileDistance(l1) > NEIGHBOR_RANGE)
                continue;
            int i5 = Main.angleOf(l1);
            int j5 = Main.angleOf(l);
            return Main.abs(angleDelta(j5, i5));
        }
        return 0x3fffffff + Main.nextRandom(32);
    }
    
    /**
     * Picks the branch with the largest score. A boost may be tried (10% chance) when some branch
     * is within 360 of another actor and boosts remain.
     */
    private final int chooseBestTarget() {
        int i1 = Main.getSpriteOriginX(getTable(), targetIndex);
        if(i1 == 0)
            return 0;
        if(i1 == 1)
            return Main.getSpriteDelta(getTable(), targetIndex, 0);
        boolean flag = false;
        int j1 = 0;
        int k1 = 0;
        for(int l1 = 0; l1 < i1; l1++) {
            int i2 = scoreCandidate(l1);
            if(i2 > k1) {
                k1 = i2;
                j1 = l1;
            }
            if(i2 <= 360)
                flag = true;
        }
        if(flag && maxBoosts > boostCount && !boosted && k1 > 5) {
            int k2 = Main.randomMod(100);
            if(k2 < 10) {
                int i3 = Main.getSpriteWidth(getTable(), targetIndex);
                int j3 = Main.getSpriteHeight(getTable(), targetIndex);
                long l3 = Main.packTile(i3, j3);
                int k3 = Main.angleOf(Main.subLong(l3, position));
                // How far the facing (in degrees) is off the bearing to the waypoint.
                int l2 = Main.abs(angleDelta(360 - (normalizeAngle(startHeading) >> 2), k3));
                if(l2 < 15)
                    startBoost();
            }
        }
        return Main.getSpriteDelta(getTable(), targetIndex, j1);
    }
    
    private static int getTable() {
		return Main.scoreSlot;
    }

    /**
     * Averages two degree angles across the 0/360 seam. For example, 350 and 10 give 0 rather than
     * 180.
     */
    private static int averageHeading(int i, int j) {
        int k;
        int i1;
        if(i > 180 && j < i + 180 - 360) {
            k = i + j;
            i1  = 360;
        } else if(j > 180 && i < j + 180 - 360) {
            k = i;
            i1  = j + 360;
        } else {
            k = i;
            i1  = j;
        }
        int l = k + i1 >> 1;
        if(l >= 360) {
            l -= 360;
        }
        return l;
    }
    
    /**
     * Signed shortest turn from i to j in degrees, with the seam handled. For example, (350, 10)
     * gives 20.
     */
    private static int angleDelta(int i, int j) {
        int k;
        if(i > 180 && j < i - 180)
            k = 360 - i + j;
        else
        if(j > 180 && i < j - 180)
            k = -(360 - j + i);
        else{
            k = j - i;
        }
        return k;
    }
    
    /**
     * Same as angleDelta but on the 1440-unit scale.
     */
    private static int angleDelta1440(int i, int j) {
        int k;
        if(i > 720 && j < i - 720)
            k = 1440 - i + j;
        else
        if(j > 720 && i < j - 720)
            k = -(1440 - j + i);
        else
            k = j - i;
        return k;
    }
    
    public final void pressFire() {
        enterTrackMode();
    }
    
    /**
     * Tries the current cell, then offsets of 2, 4, 6 and 8 along the axes and the main diagonal
     * only.
     */
    private final boolean findFreeSpot() {
        if(findFreeSpotAt(cellX, cellY, this)) {
            setCellAndHold(cellX, cellY, Main.angleForIndex(zoomLevel));
            return true;
        }
        for(int i1 = 2; i1 <= 8; i1 += 2) {
            if(findFreeSpotAt(cellX + i1, cellY, this)) {
                setCellAndHold(cellX + i1, cellY, Main.angleForIndex(zoomLevel));
                return true;
            }
            if(findFreeSpotAt(cellX - i1, cellY, this)) {
                setCellAndHold(cellX - i1, cellY, Main.angleForIndex(zoomLevel));
                return true;
            }
            if(findFreeSpotAt(cellX, cellY + i1, this)) {
                setCellAndHold(cellX, cellY + i1, Main.angleForIndex(zoomLevel));
                return true;
            }
            if(findFreeSpotAt(cellX, cellY - i1, this)) {
                setCellAndHold(cellX, cellY - i1, Main.angleForIndex(zoomLevel));
                return true;
            }
            if(findFreeSpotAt(cellX + i1, cellY + i1, this)) {
                setCellAndHold(cellX + i1, cellY + i1, Main.angleForIndex(zoomLevel));
                return true;
            }
            if(findFreeSpotAt(cellX - i1, cellY - i1, this)) {
                setCellAndHold(cellX - i1, cellY - i1, Main.angleForIndex(zoomLevel));
                return true;
            }
        }
        return false;
    }
    
    /**
     * The whole 3x3 neighbourhood must be free of blocking tiles and pieces before the spot itself
     * is asked about.
     */
    private final boolean findFreeSpotAt(int cellX, int cellY, VehicleAgent lb) {
    	for(int x = cellX - 1; x <= cellX + 1; x++){
 		    for(int y = cellY - 1; y <= cellY + 1; y++) {
 			if(isBlockedTile(Main.getCellFlags(x, y)))
 				return false;
 		    	byte tile = Main.getTileFlag(x, y);
 			if(tile >= 2 && tile <= 19)
 		        return false;
 			}
        }
        return Main.isCellFree(cellX, cellY, lb, true);
    }
    
    private final void setCellAndHold(int i, int j, int k) {
        setPosition(Main.packTilePos(i, j));
        resetPose(k, 0);
        if(Main.allies[Main.vehicleIndex] == this) {
            Main.resetMotion();
            Main.markAllDirty();
        }
    }
    
    private final void behaveActive() {
        boolean flag  = isStalledStatic();
        int j = Main.tileDistance(velocity);
        if(holding) {
            adjustSpeedByDistance(j);
            return;
        }
        int k = Main.getSpriteWidth(getTable(), targetIndex);
        int l = Main.getSpriteHeight(getTable(), targetIndex);
        long l1 = Main.packTile(k, l);
        long k1 = Main.subLong(l1, position);
        int j2 = Main.tileDistance(k1);
        // Every 25 frames, no progress toward the same target sends the AI into track mode.
        if(!flag && Main.frameNow % 25 == 0) {
            if(targetIndex == bestTarget && j2 >= bestDistance) {
                enterTrackMode();
                return;
            }
            bestTarget = targetIndex;
            bestDistance = j2;
        }
        // Within SEARCH_RADIUS of the current waypoint, the AI steers toward the next one.
        if(!flag && j2 <= SEARCH_RADIUS) {
            targetIndex = chooseBestTarget();
            int k2 = Main.getSpriteWidth(getTable(), targetIndex);
            int l2 = Main.getSpriteHeight(getTable(), targetIndex);
            long l3 = Main.packTile(k2, l2);
            k1 = Main.subLong(l3, position);
        }
        boolean flag1 = false;
        if(j <= Main.fixedMul(500, 500)) {
            flag1 = true;
            if(phaseStart == 0)
                phaseStart = Enemy.currentTick();
        }
        steerWeight = 100;
        steerBias = 0;
        evading = false;
        // The facing is blended toward the velocity twice, giving roughly 3/4 facing and 1/4
        // velocity before comparing with the target bearing.
        int i3 = 360 - (normalizeAngle(startHeading) >> 2);
        int i4 = Main.angleOf(velocity);
        i4 = averageHeading(i3, i4);
        i4 = averageHeading(i3, i4);
        i4 = angleDelta(i4, Main.angleOf(k1));
        if(recentlyHit && stallCounter >= 0)
            stallCounter++;
        // A positive stallCounter counts hits. Once it passes 5 the AI reverses; a negative
        // counter then times the reverse turn, and at -8 or below it drives forward again.
        if(stallCounter > 5 || stallCounter < 0) {
            if(!retreating) {
                trySteerRight(j, flag1);
                return;
            }
            trySteerRight(j, flag1);
            turnRate = 0;
            if(stallCounter >= 0)
                stallCounter = -1;
            else
                stallCounter--;
            if(stallCounter <= -3 && stallCounter > -5 && recentlyHit)
                turnRight(j);
            if(stallCounter <= -5 && recentlyHit)
                turnLeft(j);
            if(stallCounter <= -8) {
                trySteerLeft(j, flag1);
                if(!retreating)
                    stallCounter = 0;
            }
            return;
        }
        if(boosted)
            trySteerLeft(j, flag1);
        else
        if(Main.abs(i4) > 10 && j > 25000)
            if(Main.abs(i4) > 20 && j >= farSpeed / 2)
                trySteerRight(j, flag1);
            else {
                evading = false;
                steerBias = phaseStart = 0;
            }
        else
            trySteerLeft(j, flag1);
        if(i4 < -5)
            turnRight(j);
        else
        if(i4 > 5)
            turnLeft(j);
        else
            turnRate = 0;
    }
    
    /**
     * When moving forward this accelerates in three speed bands. When reversing it either switches
     * to forward (after stopping, once the 600-tick cooldown has passed) or brakes with
     * cooldownTicks.
     */
    private void trySteerLeft(int i, boolean flag) {
        if(!retreating) {
            if(i < farSpeed)
                if(i <= nearSpeed)
                    steerWeight += steerStep;
                else
                if(i <= nearSpeed << 2)
                    steerWeight += steerStepSmall;
                else
                    steerWeight += steerStepSmall >> 1;
        } else
        if(flag && (steerBias == 0 || currentTick() - phaseStart > 600)) {
            retreating = false;
            phaseStart = steerBias = 0;
        } else {
            evading  = true;
            steerBias = cooldownTicks;
        }
    }
    
    private final void syncPosition() {
        if(!wasDirected)
            return;
        int tile = Main.getCellFlags(tileX(), tileY());
        boolean flag = tile != 12 && tile != 11 && tile != 9;
        if(!flag || lastLeft == 0L || lastRight == 0L)
            return;
        Main.drawJitterLine(0, lastLeft, rearRight);
        Main.drawJitterLine(0, lastRight, rearLeft);
    }
    
    /**
     * The mirror of trySteerLeft: it reverses at 3/4 power below half farSpeed, or switches from
     * forward to reverse when stopped.
     */
    private final void trySteerRight(int i, boolean flag) { if(retreating){
        if(i < farSpeed >> 1)
            if(i <= nearSpeed){
                steerWeight += steerStep * 3 >> 2;
            } else {
                steerWeight += steerStepSmall * 3 >> 2;
            }
    	} else {
        if(flag && (steerBias == 0 || Enemy.currentTick() - phaseStart > 600) && !isStalledStatic()) {
            retreating = true;
            phaseStart = steerBias = 0;
        } else {
            evading  = true;
            steerBias = cooldownTicks;
        }
    	}
    }
    
    /**
     * The turn rate scales with speed up to turnScale, so slow vehicles turn gently. After a hit
     * below speed 500, full rate is used so the vehicle can get free.
     */
    private final void turnLeft(int i) {
        int j = -turnRateBase;
        if(i >= 500 || !recentlyHit)
            j = j * Main.min(turnScale, i) / turnScale;
        turnRate = j;
        steerWeight += 200;
    }
    
    private final void turnRight(int i) {
        int j = turnRateBase;
        if(i >= 500 || !recentlyHit)
            j = j * Main.min(turnScale, i) / turnScale;
        turnRate = j;
        steerWeight += 200;
    }
    
    private final void adjustSpeedByDistance(int v) {
    	if(v > 2000) {
            if(!retreating)
                trySteerRight(v, false);
            else
                trySteerLeft(v, false);
        }
    }
    
    private final void behaveCruise() {
        int j = Main.tileDistance(velocity);
        if(holding) {
            adjustSpeedByDistance(j);
            return;
        }
        int k  = keyState();
        boolean flag = false;
        if(j <= Main.fixedMul(500, 500)) {
            flag = true;
            if(phaseStart == 0)
                phaseStart = Enemy.currentTick();
        }
        steerWeight = 100;
        steerBias = 0;
        evading = false;
        if(Main.isKeyHeld(42))
            startBoost();
        boolean flag1 = false;
        if((k & 4) != 0 || Main.isKeyHeld(55) || Main.isKeyHeld(56) || Main.isKeyHeld(57)) {
            trySteerRight(j, flag);
            flag1 = true;
            if(Main.gameOver)
                sharedEvade = false;
        }
        // With sticky throttle the last accelerate press latches in sharedEvade until the brake is
        // pressed.
        if(Main.gameOver && sharedEvade || boosted || (k & 1) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(50) || Main.isKeyHeld(51) || Main.isKeyHeld(53)) {
            trySteerLeft(j, flag);
            flag1 = true;
            if(Main.gameOver)
                sharedEvade = true;
        }
        if(!flag1) {
            evading = false;
            steerBias = 0;
            phaseStart = 0;
        }
        boolean flag2 = false;
        if((k & 2) != 0 || Main.isKeyHeld(51) || Main.isKeyHeld(54) || Main.isKeyHeld(57)) {
            if(retreating)
                turnRight(j);
            else
                turnLeft(j);
            flag2 = true;
        }
        if((k & 8) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(52) || Main.isKeyHeld(55)) {
            if(retreating)
                turnLeft(j);
            else
                turnRight(j);
            flag2 = true;
        }
        if(!flag2)
            turnRate = 0;
    }
    
    /**
     * The held arrows as a mask, several at once: up 1, right 2, down 4, left 8 (the bits of
     * Main.getHeldDirection, which reports only one of them).
     */
    private static int keyState() {
        int k = 0;
        if(Main.isKeyPressed(1))
            k |= 1;
        if(Main.isKeyPressed(5))
            k |= 2;
        if(Main.isKeyPressed(6))
            k |= 4;
        if(Main.isKeyPressed(2))
            k |= 8;
        return k;
    }
    
    /**
     * Unit types above 3 use the last bonus entry.
     */
    private static int getTableBonus(int unitType) {
        return BONUS_TABLE[Main.min(3, unitType)];
    }
    
    private void startBoost() {
        if(Main.selectedMode == -1 || boosted || boostCount >= maxBoosts)
            return;
        boosted  = true;
        boostTick = Main.frameNow;
        boostCount++;
        hasSpin = true;
        // The boost raises acceleration by the type's bonus (for example 150 gives ×2.5) and top
        // speed by 20%. refreshParams restores them 15 frames later.
        steerStep   = steerStep   * (100 + getTableBonus(unitType)) / 100;
        steerStepSmall   = steerStepSmall   * (100 + getTableBonus(unitType)) / 100;
        farSpeed = farSpeed * 120 / 100;
    }
    
    private final void refreshParams() {
        hasSpin  = readSpin();
        steerStep   = readSteerStep();
        steerStepSmall   = readSteerStepSmall();
        farSpeed = readFarSpeed();
        boostTick = 0;
        boosted  = false;
    }
    
    private final int getMinusRate() {
        return turnRateBase - 1;
    }
    
    /**
     * The player reads its stats from preset or player settings. Other vehicles read them from
     * group row 16, except in states 1, 3 and 7, which keep the current unitType.
     */
    public final void loadStats() {
        if(isIdle()) {
            unitType = Main.presetMode ? Main.presetVehicleType : Main.currentSlot;
        } else if(state != 3 && state != 1 && state != 7)
            unitType = Main.clampPositive(Main.getTableCell(16, groupIndex, 0));
        cooldownTicks = readCooldown();
        turnRateBase = Main.getTableCell(10, unitType, 5);
        steerStep = readSteerStep();
        steerStepSmall = readSteerStepSmall();
        nearSpeed = readNearSpeed();
        farSpeed   = readFarSpeed();
        spinRate = readSpinRate();
        turnScale = Main.getTableCell(10, unitType, 6);
        drag = Main.getTableCell(10, unitType, 7);
        maxBoosts   = readMaxBoosts();
        hasSpin  = readSpin();
        variant    = readVariant();
        length = readLength();
        width = readWidth();
        rangeMin = readMinRange();
        // For example, a raw 10 gives 20.
        rangeMax   = readMaxRangeRaw() * 32 / 16;
    }
    
    private static boolean isStalledStatic() {
        return false;
    }
    
    private final int readLength() {
        return Main.getTableCell(10, unitType, 3);
    }
    
    private final int readWidth() {
        return Main.getTableCell(10, unitType, 4);
    }
    
    private final int readMinRange() {
        return Main.getTableCell(10, unitType, 15);
    }
    
    private final int readMaxRangeRaw() {
        return Main.getTableCell(10, unitType, 14);
    }
    
    private final int readVariant() {
        if(isIdle())
            return Main.presetMode ? Main.presetStat(7) : Main.getSlotField(7);
        return variant;
    }
    
    private final int getSpriteDeltaOf(int i, int j) {
        if(isIdle())
            return Main.presetMode ? Main.presetStat(i) * j : Main.getSlotField(i) * j;
        else
            return Main.getTableCell(16, groupIndex, i + 1) * j;
    }
    
    private final boolean readSpin() {
        if(isIdle())
            return Main.presetMode ? Main.presetStat(3) > 0 : Main.getSlotField(3) > 0;
        else
            return Main.getTableCell(16, groupIndex, 4) > 0;
    }
    
    private final int readMaxBoosts() {
        if(isIdle())
            return Main.presetMode ? Main.presetStat(2) : Main.getSlotField(2);
        else
            return Main.getTableCell(16, groupIndex, 3);
    }
    
    private final int readCooldown() {
        // The base value is raised 40% per stat-5 point and 20% per stat-4 point.
        return Main.getTableCell(10, unitType, 9) * (100 + getSpriteDeltaOf(5, 40) + getSpriteDeltaOf(4, 20)) / 100;
    }
    
    private final int readSteerStep() {
        // Each upgrade level and each point of stats 0 and 1 adds 10%.
        return Main.getTableCell(10, unitType, 12) * (100 + upgradeLevel * 10 + getSpriteDeltaOf(0, 10) + getSpriteDeltaOf(1, 10)) / 100;
    }
    
    private final int readSteerStepSmall() {
        return Main.getTableCell(10, unitType, 13) * (100 + upgradeLevel * 10 + getSpriteDeltaOf(0, 10) + getSpriteDeltaOf(1, 10)) / 100;
    }
    
    private final int readNearSpeed() {
        return Main.getTableCell(10, unitType, 11) * (100 + getSpriteDeltaOf(1, 10)) / 100;
    }
    
    private final int readFarSpeed() {
        return Main.getTableCell(10, unitType, 10) * (100 + getSpriteDeltaOf(0, 5)) / 100;
    }
    
    private final int readSpinRate() {
        return Main.getTableCell(10, unitType, 8) * (100 + getSpriteDeltaOf(4, 15)) / 100;
    }


}
