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
    public boolean reversing;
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
    public int directionIndex;
    public int distanceScore;
    public int boostCount;
    public int boostTick;
    public boolean boosted;
    public boolean recentlyHit;
    public int stopStart;
    public int turnStart;
    private int mode;
    private int unitType;
    boolean skidding;
    public long frontLeft;
    public long frontRight;
    public long rearRight;
    public long rearLeft;
    public long leftSide;
    public long rightSide;
    private long lastRearRight;
    private long lastRearLeft;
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
    
    public VehicleAgent(Main main, int initialState, int mode, int slot, int unitType) {
        super(main, initialState);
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
    
    public final void resetState(int headingDegrees) {
        lastRearRight  = lastRearLeft  = 0L;
        holding    = recentlyHit = false;
        resetPose(headingDegrees, 0);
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
        if(mode == 6) {
            mode = 0;
        } else if(mode == 7) {
            mode = 1;
        } else if(mode == 8) {
            mode = 1;
        } else if(mode == 9) {
            mode = 0;
        } else if(mode == 10) {
            mode = 1;
        } else if(mode == 11) {
            mode = 8;
        } else if(mode == 12) {
            mode = 2;
        }
    }

    private final void advanceMode() {
        if(mode == 8) {
            mode = 11;
        } else if(mode == 0) {
            mode = 9;
        } else if(mode == 1) {
            mode = 10;
        } else if(mode == 8) {
            mode = 11;
        } else if(mode == 2) {
            mode = 12;
        }
    }
    
    private final void enterTrackMode() {
        if(mode == 1) {
            mode = 7;
        } else if(mode == 0) {
            mode = 6;
        }
    }
    
    public final String toString() {
        return "" + unitType + "," + variant;
    }
    
    private void resetPose(int headingDegrees, int speed) {
        revertMode();
        startHeading = normalizeAngle(headingDegrees << 2);
        heading        = startHeading;
        velocity = Main.directionVector(startHeading >> 2, speed);
        basePosition = position;
        evading = false;
        updateCorners();
        stopStart = turnStart = turnRate = phaseStart = angularVel = driftTurn = steerWeight = steerBias = 0;
        reversing = recentlyHit = false;
        boostTick  = 0;
        boosted   = false;
    }
    
    public final void beginCycle() {
        revertMode();
        if(visited == null)
            visited = new boolean[Main.maxCoursePoints];
        rank = Main.raceLaps - 1;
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
    private boolean applyImpulse(int ownHeading, int partnerMass, long partnerVelocity, long contactPoint, boolean hitsPiece, int revealThreshold, int impulseScale) {
        if(state == 1 || state == 3)
            return false;
        // Impulse is -(relative velocity * impulseScale) / (1/drag + 1/partnerMass) in 4096-based fixed point, so a
        // heavier partner or a larger drag increases the exchanged impulse.
        long impulse = Main.negateLong(Main.divideVector(Main.multiplyVector(Main.subLong(velocity, partnerVelocity), impulseScale), Main.fixedDiv(4096, drag) + Main.fixedDiv(4096, partnerMass)));
        if(hitsPiece) {
            long partnerVelocityChange = Main.divideVector(impulse, partnerMass);
            // A hard hit only applies half the impulse to this body, and the caller uses the true
            // result to reveal the struck tile.
            if(Main.tileDistance(partnerVelocityChange) > revealThreshold) {
                velocity = Main.addLong(velocity, Main.divideLong(Main.divideVector(impulse, drag), 2));
                return true;
            } else {
                velocity = Main.addLong(velocity, Main.divideVector(impulse, drag));
                return false;
            }
        } else {
            velocity = Main.addLong(velocity, Main.divideVector(impulse, drag));
            long contactOffset = Main.subLong(basePosition, contactPoint);
            int pushAngle;
            int pushStrength;
            // Far from the contact point the push follows the impulse direction at a fixed 11000.
            // Near it, the push points along the contact offset and grows by 3000 scaled with the
            // heading mismatch.
            if(Main.tileDistance(contactOffset) > LOOKAHEAD_LIMIT) {
                int impulseAngle = Main.angleOf(impulse);
                pushAngle = -impulseAngle;
                pushStrength = 11000;
            } else {
                int offsetAngle = -Main.angleOf(contactOffset);
                int headingDegrees = normalizeAngle(ownHeading) >> 2;
                int headingMismatch;
                // Folds the difference down to at most 180 before it scales the extra push.
                for(headingMismatch = Main.abs(angleDelta(offsetAngle, headingDegrees)); headingMismatch > 180; headingMismatch -= 180) { }
                pushAngle   = offsetAngle;
                pushStrength = 3500 + Main.sinScale(headingMismatch, 3000);
            }
            velocity = Main.addLong(velocity, Main.directionVector(pushAngle, pushStrength));
            return false;
        }
    }
    
    /**
     * True when point testPoint lies inside all four edges of vehicle's footprint, widened by margin edgeMargin. The
     * edges are walked frontRight, rearLeft, frontLeft, rearRight because that is how
     * updateCorners labels the corners.
     */
    private boolean isBlockedBy(VehicleAgent vehicle, long testPoint, int edgeMargin) {
        long edge = Main.subLong(vehicle.frontLeft, vehicle.frontRight);
        if(isPointBeyondLine(edge, vehicle.frontRight, testPoint, edgeMargin))
            return false;
        edge = Main.subLong(vehicle.frontRight, vehicle.rearLeft);
        if(isPointBeyondLine(edge, vehicle.rearLeft, testPoint, edgeMargin))
            return false;
        edge = Main.subLong(vehicle.rearRight, vehicle.frontLeft);
        if(isPointBeyondLine(edge, vehicle.frontLeft, testPoint, edgeMargin))
            return false;
        edge = Main.subLong(vehicle.rearLeft, vehicle.rearRight);
        return !isPointBeyondLine(edge, vehicle.rearRight, testPoint, edgeMargin);
    }
    
    /**
     * Tests on which side of the edge direction edge, anchored at edgeStart, the point testPoint lies, with the
     * edge moved outward by the margin edgeMargin. It compares the slopes shiftedY/shiftedX and edgeY/edgeX so that no cross
     * product is needed.
     */
    private static boolean isPointBeyondLine(long edge, long edgeStart, long testPoint, int edgeMargin) {
        int relativeX = Main.high(testPoint) - Main.high(edgeStart);
        int relativeY = Main.low(testPoint) - Main.low(edgeStart);
        int edgeX = Main.high(edge);
        int edgeY = Main.low(edge);
        int shiftedX;
        int shiftedY;
        if(edgeX < 0) {
            shiftedY = relativeY + edgeMargin;
            if(edgeY < 0)
                shiftedX = relativeX - edgeMargin;
            else
                shiftedX = relativeX + edgeMargin;
        } else {
            shiftedY = relativeY - edgeMargin;
            if(edgeY < 0)
                shiftedX = relativeX - edgeMargin;
            else
                shiftedX = relativeX + edgeMargin;
        }
        // A vertical edge offset cannot be divided, so only the sign of the edge's x and of shiftedY
        // decides.
        if(shiftedX == 0) {
            if(edgeX > 0)
                return shiftedY > 0;
            if(edgeX < 0)
                return shiftedY < 0;
            else
                return false;
        }
        int pointSlope  = Main.fixedDiv(shiftedY, shiftedX);
        // A zero x component in the edge direction has no slope, so only the signs of edgeY and shiftedX
        // decide.
        if(edgeX == 0) {
            if(edgeY < 0){
            	if(shiftedX > 0) {
            		return true;
            	} else {
            		return false;
            	}
            } else if(shiftedX < 0) {
                return true;
            }else {
                return false;
            }
        }
        int edgeSlope = Main.fixedDiv(edgeY, edgeX);
        // Dividing by a negative x flips the inequality, so the comparison direction depends on
        // whether the signs of shiftedX and edgeX agree.
        if(shiftedX > 0 && edgeX > 0 || shiftedX < 0 && edgeX < 0){  
            if(pointSlope > edgeSlope) {
                return true;
            } else {
                return false;
            }
        } else if(pointSlope < edgeSlope) {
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
        if(isStalledStatic() || Main.raceType == -1 || Main.racerCount <= 1 || tier != 0)
            return;
        distanceScore = Main.tileDistance(Main.subLong(position, Main.checkpointNodes[(Main.checkpointCount - subRank) % Main.checkpointCount].position));
    }
    
    private int getTravelAngle() {
        if(Main.tileDistance(velocity) > 10)
            return Main.addAngle(0, -Main.angleOf(velocity));
        return normalizeAngle(startHeading) >> 2;
    }
    
    public final void updateMotion() {
        if(!super.visible)
            return;
        int currentTileX  = tileX();
        int currentTileY  = tileY();
        // rough ground scales steering and turning by terrainFactor/4
        int terrainFactor = 4;
        int tile = Main.getCellFlags(currentTileX, currentTileY);
        if(tile == 12 || tile == 13)
            terrainFactor = 3;
        else if(tile == 11)
            terrainFactor = 2;
        if(terrainFactor != 4) {
            steerWeight *= terrainFactor;
            steerWeight >>= 2;
            steerBias   *= terrainFactor;
            steerBias   >>= 2;
            // Turn rate is pushed further from zero by 4 - terrainFactor, so rough ground adds to the existing
            // turn instead of damping it.
            turnRate += (Main.signum(turnRate) * (4 - terrainFactor));
        }
        if(Main.agentsPlaced && isIdle() && currentTileX == Main.agentX[8] && currentTileY == Main.agentY[8]) {
            Main.nearAgent = 8;
            Main.performInteraction();
        }
        updateCell(currentTileX, currentTileY);
        if(state == 4 || state == 1 || state == 3)
            return;
        updateDistanceScore();
        if(boosted && Main.frameNow >= boostTick + 15)
            refreshParams();
        // A fully still vehicle skips the physics pass, so resting vehicles cost nothing per
        // frame.
        if(velocity == 0L && driftTurn == 0 && turnRate == 0 && steerWeight == 0)
            return;
        int thrustAngle;
        if(turnRate != 0){
        	thrustAngle = Main.addAngle(heading >> 2, turnRate >> 2);
        } else {
        	thrustAngle = heading >> 2;
        }
        angularVel += turnRate;
        heading      += angularVel;
        heading      += driftTurn;
        // Snaps the heading to the nearest 90 units (22.5 degrees). For example, heading 130 gives
        // (130+45)/90*90 = 90.
        snappedHeading = ((normalizeAngle(heading) + 45) / 90) * 90;
        int travelAngle = getTravelAngle();
        int travelOffset = angleDelta1440(normalizeAngle(snappedHeading), travelAngle << 2);
        // Wraps the correction across the 0/1440 seam. Reversing uses the tighter 360 bound so the
        // heading does not fight the backwards velocity.
        if(reversing && travelOffset > 360 || travelOffset > 680)
            travelOffset -= 720;
        else if(reversing && travelOffset < -360 || travelOffset < -680)
            travelOffset += 720;
        // The heading is nudged by at most 4 units per frame against the travel direction's offset
        // from the snapped heading, so a car driving along its heading settles on a snapped one.
        if(travelOffset > 4)
            heading -= 4;
        else if(travelOffset > 0)
            heading--;
        else if(travelOffset < -4)
            heading += 4;
        else if(travelOffset < 0)
            heading++;
        int slipAngle;
        if((slipAngle = angleDelta(normalizeAngle(heading) >> 2, travelAngle)) > 90 || slipAngle < -90)
            steerBias += 100;
        if(steerWeight != 0 && steerWeight != 100 + steerBias){
        	if(reversing) {
        		velocity = Main.addLong(velocity, Main.directionVector(Main.addAngle(180, thrustAngle), steerWeight));
        	} else {
        		velocity = Main.addLong(velocity, Main.directionVector(thrustAngle, steerWeight));
        	}
        }
        // Braking is applied per axis and clamped at zero, so drag can stop a component but never
        // reverse it. When steerWeight equals 100 + steerBias, throttle and drag balance and
        // braking is skipped.
        if(steerWeight != 100 + steerBias) {
            long braking = Main.directionVector(-Main.angleOf(velocity), -(100 + steerBias));
            int velocityX = Main.high(velocity);
            int velocityY = Main.low(velocity);
            int brakedX = velocityX + Main.high(braking);
            int brakedY = velocityY + Main.low(braking);
            if(brakedX * velocityX <= 0)
                brakedX = 0;
            if(brakedY * velocityY <= 0)
                brakedY = 0;
            velocity = Main.pack(brakedX, brakedY);
        }
        int sideAngle = thrustAngle + 90;
        int speedSquared = Main.tileDistance(velocity);
        int driftAngle = Main.abs(Main.addAngle(-Main.angleOf(velocity), -thrustAngle));
        // The lateral correction pulls velocity toward the facing direction, limited to ±spinRate
        // (raised with speed while spin is on and scaled by terrain).
        if(velocity != 0L && driftAngle != 0) {
            int speed = Main.fixedSqrt(speedSquared);
            // An absolute value above 180 is folded to the short way round, leaving driftAngle negative.
            if(Main.abs(driftAngle) > 180)
            	driftAngle -= 360;
            int spinLimit = spinRate;
            if(hasSpin)
                spinLimit = Main.fixedMul(spinLimit, 4096 + Main.fixedMul(Main.fixedDiv(speedSquared, farSpeed), Main.fixedDiv(50, 100)));
            if(terrainFactor != 4){spinLimit *= terrainFactor;
            	spinLimit >>= 2;
            }
            long lateralCorrection = Main.directionVector(sideAngle + 180, Main.clamp(Main.sinScale(driftAngle, speed), -spinLimit, spinLimit));
            velocity = Main.addLong(velocity, lateralCorrection);
        }
        // Angular damping interpolates from turnRateBase toward turnRateBase - 1 as steerWeight
        // grows relative to steerStep, and any spin smaller than the damping is zeroed.
        int angularDamping = turnRateBase + (getMinusRate() - turnRateBase) * steerWeight / steerStep;
        if(Main.abs(angularVel) < angularDamping){
        	angularVel = 0;
        } else if(angularVel < 0){
        	angularVel += angularDamping;
        } else {
            angularVel -= angularDamping;
        }
        // basePosition holds the proposed next position. Collision checks use it, and markHit
        // pulls it back to position.
        if(speedSquared < 1){
        	basePosition = position;
        }else{
        	basePosition = Main.addLong(position, velocity);
        }
        // The previous rear corners are saved before the corners move so syncPosition can draw
        // skid lines from the old to the new rear corners.
        lastRearRight  = rearRight;
        lastRearLeft  = rearLeft;
        updateCorners();
        if(handleCollision(currentTileX, currentTileY)){
        	markHit();
        	skidding = false;
        } else {
            recentlyHit = false;
            int absoluteDrift = Main.abs(driftAngle);
            // Skid marks are flagged while sliding sideways (45 to 135 degrees off heading), while
            // pulling hard at low speed, or while evading.
            skidding = !reversing && absoluteDrift > 45 && absoluteDrift < 135 || speedSquared < farSpeed / 3 && steerWeight >= steerStep || evading;
        }

    }
    
    /**
     * Maps a 0..1439 heading to one of 16 sprite frames, rounded by adding half a frame. For
     * example, heading 100 gives (145*16)/1440 = 1.
     */
    private static int quantizeHeading(int angle) {
        return (angle + 45) % 1440 * 16 / 1440;
    }
    
    private int getSnapOffset() {
        return -quantizeHeading(normalizeAngle(heading)) * 90 >> 2;
    }
    
    /**
     * Corners are recomputed from the snapped frame heading, not the raw heading, so the hitbox
     * matches the drawn sprite. Note that frontLeft is built from the (w/2, -l/2) offset.
     */
    private final void updateCorners() {
        int snapAngle = getSnapOffset();
        int halfWidth = width >> 1;
        int halfLength = length >> 1;
        long oldFrontLeft  = frontLeft;
        long oldFrontRight = frontRight;
        long frontLeftOffset = Main.rotatePoint(Main.pack(halfWidth, -halfLength), snapAngle);
        long frontRightOffset = Main.rotatePoint(Main.pack(halfWidth, halfLength), snapAngle);
        frontLeft  = Main.addLong(basePosition, frontLeftOffset);
        frontRight = Main.addLong(basePosition, frontRightOffset);
        // When both front corners are unchanged, the other four points are assumed unchanged too
        // and are left as they are.
        if(frontLeft == oldFrontLeft && frontRight == oldFrontRight)
            return;
        rearRight = Main.addLong(basePosition, Main.negateLong(frontRightOffset));
        rearLeft  = Main.addLong(basePosition, Main.negateLong(frontLeftOffset));
        long sideOffset = Main.rotatePoint(Main.pack(0, halfLength), snapAngle);
        rightSide = Main.addLong(basePosition, sideOffset);
        leftSide  = Main.addLong(basePosition, Main.negateLong(sideOffset));
    }
    
    /**
     * Wraps any int into 0..1439 by repeated steps. A very large magnitude therefore costs a
     * proportional number of loop passes.
     */
    public static int normalizeAngle(int angle) {
        int wrapped;
        for(wrapped = angle; wrapped < 0; wrapped += 1440) { }
        for(; wrapped >= 1440; wrapped -= 1440) { }
        return wrapped;
    }
    
    public final void setCell(int cellX, int cellY, int directionIndex) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.directionIndex = directionIndex;
    }
    
    /**
     * Object codes 2 to 19 are collidable pieces, except 15, 16 and 18. Their sprite-table row 9
     * supplies the hit margin, mass, threshold and impulse. The result is true whenever the
     * vehicle overlaps one, whether or not the tile is revealed.
     */
    private final boolean tryClaimCell(int column, int row) {
        byte pieceCode = Main.getTileFlag(column, row);
        if(pieceCode < 2 || pieceCode > 19)
            return false;
        if(pieceCode == 18 || pieceCode == 16 || pieceCode == 15)
            return false;
        long pieceCenter = Main.packTile(column, row);
        if(!isBlockedBy(this, pieceCenter, Main.getTableCell(9, pieceCode - 2, 2)))
            return false;
        int pieceMass = Main.getTableCell(9, pieceCode - 2, 1);
        int impulseScale = Main.getTableCell(9, pieceCode - 2, 3);
        int revealThreshold  = Main.getTableCell(9, pieceCode - 2, 0);
        long pieceOffset = Main.subLong(pieceCenter, position);
        if(applyImpulse(startHeading, pieceMass, 0L, pieceOffset, true, revealThreshold, impulseScale))
            Main.revealTile(column, row, pieceCode != 19 ? 0L : Main.divideLong(velocity, 4));
        return true;
    }
    
    private static boolean isBlockedTile(int tile) {
        if(tile == 0 || tile >= 3 && tile <= 8 || tile >= 35 && tile <= 41)
            return true;
        return false;
    }
    
    // Bounces the vehicle off a blocking tile touched by the corner cornerPoint.
    private final boolean bounceOffTile(int column, int row,long cornerPoint) {
        int tile = Main.getCellFlags(column, row);
        if(!isBlockedTile(tile))
            return false;
        int velocityX  = Main.high(velocity);
        int velocityY = Main.low(velocity);
        int speedX = Main.abs(velocityX);
        int speedY = Main.abs(velocityY);
        // mostlyVertical is 1 when vertical speed dominates, which selects which velocity component gets
        // reflected.
        int mostlyVertical = speedX >= speedY ? 0 : 1;
        int angle = Main.angleOf(velocity);
        int bounceTurn;
        if(angle == 90 || angle == 0 || angle == 180 || angle == 270) {
            angle = 0;
            bounceTurn = 0;
        } else if(mostlyVertical != 0) {
            if(velocityY < 0 && velocityX > 0)
                angle -= 270;
            else if(velocityY < 0 && velocityX < 0)
                angle = 270 - angle;
            else if(velocityY > 0 && velocityX < 0)
                angle -= 90;
            else if(velocityY > 0 && velocityX > 0)
                angle = 90 - angle;
        } else if(velocityY < 0 && velocityX > 0)
            angle = 360 - angle;
        else if(velocityY < 0 && velocityX < 0)
            angle -= 180;
        else if(velocityY > 0 && velocityX < 0)
            angle = 180 - angle;
        if(mostlyVertical != 0)
            if(velocityY < 0 && velocityX > 0 || velocityY > 0 && velocityX < 0)
                bounceTurn = angle;
            else
                bounceTurn = -angle;
        else if(velocityY < 0 && velocityX < 0 || velocityY > 0 && velocityX > 0)
            bounceTurn = angle;
        else
            bounceTurn = -angle;
        // A corner trailing the direction of travel keeps the velocity unchanged; a leading corner
        // bounces.
        long bouncedVelocity = !reversing && (cornerPoint == rearRight || cornerPoint == rearLeft) || reversing && (cornerPoint == frontLeft || cornerPoint == frontRight) ? velocity : Main.pack(velocityX * (mostlyVertical != 0 ? -1 : 1), velocityY * (mostlyVertical != 0 ? 1 : -1));
        if(isIdle()) {
            int minSlideSpeed;
            if(length >= Main.getTableCell(10, 3, 3))
                minSlideSpeed = APPROACH_FAST;
            else if(length >= Main.getTableCell(10, 2, 3))
                minSlideSpeed = APPROACH_MEDIUM;
            else if(length >= Main.getTableCell(10, 1, 3))
                minSlideSpeed = APPROACH_SLOW;
            else
                minSlideSpeed = APPROACH_CRAWL;
            // The player's shallow hits (under 20 degrees) at low speed are given a minimum speed
            // chosen by vehicle length, so they slide along the wall instead of sticking.
            if(mostlyVertical != 0 && angle < 20 && speedX < minSlideSpeed) {
                bouncedVelocity = Main.pack(minSlideSpeed * Main.signum(Main.high(bouncedVelocity)), Main.low(bouncedVelocity));
                bounceTurn = 0;
            } else if(mostlyVertical == 0 && angle < 20 && speedY < minSlideSpeed) {
                bouncedVelocity = Main.pack(Main.high(bouncedVelocity), minSlideSpeed * Main.signum(Main.low(bouncedVelocity)));
                bounceTurn = 0;
            }
        }
        long bouncedCorner = Main.addLong(Main.addLong(basePosition, bouncedVelocity), Main.subLong(cornerPoint, basePosition));
        long reboundVelocity;
        int keepDenominator;
        int keepNumerator;
        // If the bounced position is still blocked, the reflection is reversed and reduced to 5/10
        // of the speed. Otherwise the slide keeps (90 - angle/2)% of it, for example 80% at 20
        // degrees.
        if(isBlockedTile(Main.getCellFlags(Main.high(bouncedCorner) / 49152, Main.low(bouncedCorner) / 49152))) {
            reboundVelocity = Main.pack(velocityX * (mostlyVertical != 0 ? 1 : -1), velocityY * (mostlyVertical != 0 ? -1 : 1));
            keepNumerator = 5;
            keepDenominator = 10;
        } else{
            Enemy.spawnEffect(super.owner, 13, cornerPoint);
            reboundVelocity = bouncedVelocity;
            keepNumerator = 90 - (angle >> 1);
            keepDenominator = 100;
        }
        
        velocity = Main.multiplyVector(reboundVelocity, Main.fixedDiv(keepNumerator, keepDenominator));
        angularVel   = (bounceTurn << 3) / 10;
        driftTurn = (bounceTurn << 5) / 10;
        return true;
    }
    
    /**
     * Whether any corner or side hit a blocking tile or collidable
     * piece. It is never true when velocity is zero.
     */
    private final boolean hitsObstacle() {
        if(velocity == 0L)
            return false;
        boolean checkFrontLeft = true;
        boolean checkFrontRight = true;
        boolean checkRearRight = true;
        boolean checkRearLeft = true;
        boolean checkRightSide = true;
        boolean checkLeftSide = true;
        // A slow player only checks the corners on the side it is moving toward. This stops a
        // vehicle that is nearly at rest from bouncing off the wall behind it.
        if(isIdle() && Main.tileDistance(velocity) <= 1000) {
            int travelOffset = Main.angleDiff(normalizeAngle(-Main.angleOf(velocity) << 2) >> 2, normalizeAngle(heading) >> 2);
            if(travelOffset >= 90 || travelOffset <= -90) {
                if(travelOffset > 90 || travelOffset < -90) {
                    checkFrontLeft = false;
                    checkFrontRight = false;
                    checkRightSide = false;
                    checkLeftSide = false;
                }
            } else {
                checkRearRight = false;
                checkRearLeft = false;
                checkLeftSide = false;
                checkRightSide = false;
            }
        }
        int frontLeftX = Main.high(frontLeft) / 49152;
        int frontLeftY = Main.low(frontLeft) / 49152;
        int frontRightX = Main.high(frontRight) / 49152;
        int frontRightY = Main.low(frontRight) / 49152;
        int rearRightX = Main.high(rearRight) / 49152;
        int rearRightY = Main.low(rearRight) / 49152;
        int rearLeftX = Main.high(rearLeft) / 49152;
        int rearLeftY = Main.low(rearLeft) / 49152;
        int rightSideX = Main.high(rightSide) / 49152;
        int rightSideY = Main.low(rightSide) / 49152;
        int leftSideX = Main.high(leftSide) / 49152;
        int leftSideY = Main.low(leftSide) / 49152;
        int minX = Main.min(Main.min(frontLeftX, frontRightX), Main.min(rearRightX, rearLeftX));
        int minY = Main.min(Main.min(frontLeftY, frontRightY), Main.min(rearRightY, rearLeftY));
        int maxX = Main.max(Main.max(frontLeftX, frontRightX), Main.max(rearRightX, rearLeftX));
        int maxY = Main.max(Main.max(frontLeftY, frontRightY), Main.max(rearRightY, rearLeftY));
        boolean hitPiece = false;
        // Every tile in the footprint's bounding box is checked against pieces, so a wide vehicle
        // can claim several at once.
        for(int scanX = minX; scanX <= maxX; scanX++) {
            for(int scanY = minY; scanY <= maxY; scanY++)
                if(tryClaimCell(scanX, scanY))
                    hitPiece = true;
        }
        // The bitwise ORs make every corner's bounce run even after one has already hit.
        return (checkFrontLeft && bounceOffTile(frontLeftX, frontLeftY, frontLeft)) | (checkFrontRight && bounceOffTile(frontRightX, frontRightY, frontRight)) | (checkRearRight && bounceOffTile(rearRightX, rearRightY, rearRight)) | (checkRearLeft && bounceOffTile(rearLeftX, rearLeftY, rearLeft)) | (checkRightSide && bounceOffTile(rightSideX, rightSideY, rightSide)) | (checkLeftSide && bounceOffTile(leftSideX, leftSideY, leftSide)) | hitPiece;
    }
    
    // Returns true when the move ran into something and has to be undone.
    private boolean handleCollision(int tileX, int tileY) {
        if(!Main.isOnMap(basePosition)) {
            velocity = 0L;
            return true;
        }
        if(hitsObstacle())
            return true;
        int tile = Main.getCellFlags(tileX, tileY);
    	// Tiles 42 and 59 always count. Tiles 0 and 9 only count outside modes 9 to 14. Three or
    	// more corners over such tiles trigger a respawn. On tile 9 the vehicle is reset in place
    	// and its mode advanced; on the others it is moved to a free spot.
    	if((tile == 9 || tile == 0) && (mode < 9 || mode > 14) || tile == 42 || tile == 59){
    		int hazardCorners = 0;
    		int corner;
    		if((corner = classifyCorner(frontLeft)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			hazardCorners++;
    		if((corner = classifyCorner(frontRight)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			hazardCorners++;
    		if((corner = classifyCorner(rearRight)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			hazardCorners++;
    		if((corner = classifyCorner(rearLeft)) == 9 || corner == 42 || corner == 59 || corner == 0)
    			hazardCorners++;
    		if(hazardCorners >= 3) {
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

    private static int classifyCorner(long cornerPoint) {
        return Main.getCellFlags(Main.fixedToInt(Main.fixedDiv(Main.high(cornerPoint), 49152)), Main.fixedToInt(Main.fixedDiv(Main.low(cornerPoint), 49152)));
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
    private boolean tryLockTarget(VehicleAgent eventVehicle) {
        if(!Main.isPlaying() || !Main.presetMode || Main.raceType != -1)
            return false;
        if(!isIdle() || !Main.isAgent(eventVehicle)) {
            if(eventVehicle.isIdle() && Main.isAgent(this))
                eventVehicle = this;
            else
                return false;
        }
        Main.nearAgent = eventVehicle.slot;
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
    public final boolean attemptAttack(VehicleAgent other) {
        long velocityBefore = velocity;
        if(isBlockedBy(other, frontLeft, 0)) {
            if(tryLockTarget(other))
                return true;
            applyImpulse(heading, other.drag, other.velocity, other.basePosition, false, 0, STEER_MARGIN);
            other.applyImpulse(other.heading, drag, velocityBefore, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, frontLeft);
            return true;
        }
        if(isBlockedBy(other, frontRight, 0)) {
            if(tryLockTarget(other))
                return true;
            applyImpulse(heading, other.drag, other.velocity, other.basePosition, false, 0, STEER_MARGIN);
            other.applyImpulse(other.heading, drag, velocityBefore, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, frontRight);
            return true;
        }
        if(isBlockedBy(other, rearRight, 0)) {
            if(tryLockTarget(other))
                return true;
            applyImpulse(heading, other.drag, other.velocity, other.basePosition, false, 0, STEER_MARGIN);
            other.applyImpulse(other.heading, drag, velocityBefore, basePosition, false, 0, STEER_MARGIN);
            Enemy.spawnEffect(super.owner, 13, rearRight);
            return true;
        }
        if(isBlockedBy(other, rearLeft, 0)) {
            if(tryLockTarget(other))
                return true;
            applyImpulse(heading, other.drag, other.velocity, other.basePosition, false, 0, STEER_MARGIN);
            other.applyImpulse(other.heading, drag, velocityBefore, basePosition, false, 0, STEER_MARGIN);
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
    private void dispatchMode(int behaviourMode) {
        switch(behaviourMode) {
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
    	if(mode == 10) {
            mode = 11;
    	} else {
            mode = 8;
        }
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
     * Scores branch branchIndex by the angle between its cell and the first visible actor within
     * NEIGHBOR_RANGE. With no such actor the score is near the int maximum, with jitter, so an
     * unobstructed branch wins.
     */
    private final int scoreCandidate(int branchIndex) {
        int branchWaypoint = Main.getSpriteDelta(getTable(), targetIndex, branchIndex);
        int waypointX = Main.getSpriteWidth(getTable(), branchWaypoint);
        int waypointY = Main.getSpriteHeight(getTable(), branchWaypoint);
        long toWaypoint = Main.subLong(Main.packTile(waypointX, waypointY), position);
        for(int allyIndex = 0; allyIndex < Main.racerCount; allyIndex++) {
            Enemy ally = Main.raceCars[allyIndex];
            if(ally == this || !ally.visible)
                continue;
            long toAlly = Main.subLong(ally.position, position);
            if(Main.tileDistance(toAlly) > NEIGHBOR_RANGE)
                continue;
            int allyAngle = Main.angleOf(toAlly);
            int waypointAngle = Main.angleOf(toWaypoint);
            return Main.abs(angleDelta(waypointAngle, allyAngle));
        }
        return 0x3fffffff + Main.nextRandom(32);
    }
    
    /**
     * Picks the branch with the largest score. A boost may be tried (10% chance) when some branch
     * is within 360 of another actor and boosts remain.
     */
    private final int chooseBestTarget() {
        int branchCount = Main.getSpriteOriginX(getTable(), targetIndex);
        if(branchCount == 0)
            return 0;
        if(branchCount == 1)
            return Main.getSpriteDelta(getTable(), targetIndex, 0);
        boolean actorNearby = false;
        int bestBranch = 0;
        int bestScore = 0;
        for(int branchIndex = 0; branchIndex < branchCount; branchIndex++) {
            int branchScore = scoreCandidate(branchIndex);
            if(branchScore > bestScore) {
                bestScore = branchScore;
                bestBranch = branchIndex;
            }
            if(branchScore <= 360)
                actorNearby = true;
        }
        if(actorNearby && maxBoosts > boostCount && !boosted && bestScore > 5) {
            int roll = Main.randomMod(100);
            if(roll < 10) {
                int waypointX = Main.getSpriteWidth(getTable(), targetIndex);
                int waypointY = Main.getSpriteHeight(getTable(), targetIndex);
                long waypoint = Main.packTile(waypointX, waypointY);
                int bearing = Main.angleOf(Main.subLong(waypoint, position));
                // How far the facing (in degrees) is off the bearing to the waypoint.
                int facingError = Main.abs(angleDelta(360 - (normalizeAngle(startHeading) >> 2), bearing));
                if(facingError < 15)
                    startBoost();
            }
        }
        return Main.getSpriteDelta(getTable(), targetIndex, bestBranch);
    }
    
    private static int getTable() {
		return Main.raceTrack;
    }

    /**
     * Averages two degree angles across the 0/360 seam. For example, 350 and 10 give 0 rather than
     * 180.
     */
    private static int averageHeading(int angleA, int angleB) {
        int firstTerm;
        int secondTerm;
        if(angleA > 180 && angleB < angleA + 180 - 360) {
            firstTerm = angleA + angleB;
            secondTerm  = 360;
        } else if(angleB > 180 && angleA < angleB + 180 - 360) {
            firstTerm = angleA;
            secondTerm  = angleB + 360;
        } else {
            firstTerm = angleA;
            secondTerm  = angleB;
        }
        int average = firstTerm + secondTerm >> 1;
        if(average >= 360) {
            average -= 360;
        }
        return average;
    }
    
    /**
     * Signed shortest turn from fromAngle to toAngle in degrees, with the seam handled. For example, (350, 10)
     * gives 20.
     */
    private static int angleDelta(int fromAngle, int toAngle) {
        int delta;
        if(fromAngle > 180 && toAngle < fromAngle - 180)
            delta = 360 - fromAngle + toAngle;
        else
        if(toAngle > 180 && fromAngle < toAngle - 180)
            delta = -(360 - toAngle + fromAngle);
        else{
            delta = toAngle - fromAngle;
        }
        return delta;
    }
    
    /**
     * Same as angleDelta but on the 1440-unit scale.
     */
    private static int angleDelta1440(int fromAngle, int toAngle) {
        int delta;
        if(fromAngle > 720 && toAngle < fromAngle - 720)
            delta = 1440 - fromAngle + toAngle;
        else
        if(toAngle > 720 && fromAngle < toAngle - 720)
            delta = -(1440 - toAngle + fromAngle);
        else
            delta = toAngle - fromAngle;
        return delta;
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
            setCellAndHold(cellX, cellY, Main.angleForIndex(directionIndex));
            return true;
        }
        for(int offset = 2; offset <= 8; offset += 2) {
            if(findFreeSpotAt(cellX + offset, cellY, this)) {
                setCellAndHold(cellX + offset, cellY, Main.angleForIndex(directionIndex));
                return true;
            }
            if(findFreeSpotAt(cellX - offset, cellY, this)) {
                setCellAndHold(cellX - offset, cellY, Main.angleForIndex(directionIndex));
                return true;
            }
            if(findFreeSpotAt(cellX, cellY + offset, this)) {
                setCellAndHold(cellX, cellY + offset, Main.angleForIndex(directionIndex));
                return true;
            }
            if(findFreeSpotAt(cellX, cellY - offset, this)) {
                setCellAndHold(cellX, cellY - offset, Main.angleForIndex(directionIndex));
                return true;
            }
            if(findFreeSpotAt(cellX + offset, cellY + offset, this)) {
                setCellAndHold(cellX + offset, cellY + offset, Main.angleForIndex(directionIndex));
                return true;
            }
            if(findFreeSpotAt(cellX - offset, cellY - offset, this)) {
                setCellAndHold(cellX - offset, cellY - offset, Main.angleForIndex(directionIndex));
                return true;
            }
        }
        return false;
    }
    
    /**
     * The whole 3x3 neighbourhood must be free of blocking tiles and pieces before the spot itself
     * is asked about.
     */
    private final boolean findFreeSpotAt(int cellX, int cellY, VehicleAgent vehicle) {
    	for(int x = cellX - 1; x <= cellX + 1; x++){
 		    for(int y = cellY - 1; y <= cellY + 1; y++) {
 			if(isBlockedTile(Main.getCellFlags(x, y)))
 				return false;
 		    	byte pieceCode = Main.getTileFlag(x, y);
 			if(pieceCode >= 2 && pieceCode <= 19)
 		        return false;
 			}
        }
        return Main.isCellFree(cellX, cellY, vehicle, true);
    }
    
    private final void setCellAndHold(int column, int row, int headingDegrees) {
        setPosition(Main.packTilePos(column, row));
        resetPose(headingDegrees, 0);
        if(Main.raceCars[Main.vehicleIndex] == this) {
            Main.resetMotion();
            Main.markAllDirty();
        }
    }
    
    private final void behaveActive() {
        boolean stalled  = isStalledStatic();
        int speedSquared = Main.tileDistance(velocity);
        if(holding) {
            brake(speedSquared);
            return;
        }
        int waypointX = Main.getSpriteWidth(getTable(), targetIndex);
        int waypointY = Main.getSpriteHeight(getTable(), targetIndex);
        long waypoint = Main.packTile(waypointX, waypointY);
        long toWaypoint = Main.subLong(waypoint, position);
        int waypointDistanceSquared = Main.tileDistance(toWaypoint);
        // Every 25 frames, no progress toward the same target sends the AI into track mode.
        if(!stalled && Main.frameNow % 25 == 0) {
            if(targetIndex == bestTarget && waypointDistanceSquared >= bestDistance) {
                enterTrackMode();
                return;
            }
            bestTarget = targetIndex;
            bestDistance = waypointDistanceSquared;
        }
        // Within SEARCH_RADIUS of the current waypoint, the AI steers toward the next one.
        if(!stalled && waypointDistanceSquared <= SEARCH_RADIUS) {
            targetIndex = chooseBestTarget();
            int nextWaypointX = Main.getSpriteWidth(getTable(), targetIndex);
            int nextWaypointY = Main.getSpriteHeight(getTable(), targetIndex);
            long nextWaypoint = Main.packTile(nextWaypointX, nextWaypointY);
            toWaypoint = Main.subLong(nextWaypoint, position);
        }
        boolean nearlyStopped = false;
        if(speedSquared <= Main.fixedMul(500, 500)) {
            nearlyStopped = true;
            if(phaseStart == 0)
                phaseStart = Enemy.currentTick();
        }
        steerWeight = 100;
        steerBias = 0;
        evading = false;
        // The facing is blended toward the velocity twice, giving roughly 3/4 facing and 1/4
        // velocity before comparing with the target bearing.
        int facingDegrees = 360 - (normalizeAngle(startHeading) >> 2);
        int headingError = Main.angleOf(velocity);
        headingError = averageHeading(facingDegrees, headingError);
        headingError = averageHeading(facingDegrees, headingError);
        headingError = angleDelta(headingError, Main.angleOf(toWaypoint));
        if(recentlyHit && stallCounter >= 0)
            stallCounter++;
        // A positive stallCounter counts hits. Once it passes 5 the AI reverses; a negative
        // counter then times the reverse turn, and at -8 or below it drives forward again.
        if(stallCounter > 5 || stallCounter < 0) {
            if(!reversing) {
                throttleBackward(speedSquared, nearlyStopped);
                return;
            }
            throttleBackward(speedSquared, nearlyStopped);
            turnRate = 0;
            if(stallCounter >= 0)
                stallCounter = -1;
            else
                stallCounter--;
            if(stallCounter <= -3 && stallCounter > -5 && recentlyHit)
                turnRight(speedSquared);
            if(stallCounter <= -5 && recentlyHit)
                turnLeft(speedSquared);
            if(stallCounter <= -8) {
                throttleForward(speedSquared, nearlyStopped);
                if(!reversing)
                    stallCounter = 0;
            }
            return;
        }
        if(boosted)
            throttleForward(speedSquared, nearlyStopped);
        else
        if(Main.abs(headingError) > 10 && speedSquared > 25000)
            if(Main.abs(headingError) > 20 && speedSquared >= farSpeed / 2)
                throttleBackward(speedSquared, nearlyStopped);
            else {
                evading = false;
                steerBias = phaseStart = 0;
            }
        else
            throttleForward(speedSquared, nearlyStopped);
        if(headingError < -5)
            turnRight(speedSquared);
        else
        if(headingError > 5)
            turnLeft(speedSquared);
        else
            turnRate = 0;
    }
    
    /**
     * When moving forward this accelerates in three speed bands. When reversing it either switches
     * to forward (after stopping, once the 600-tick cooldown has passed) or brakes with
     * cooldownTicks.
     */
    private void throttleForward(int speedSquared, boolean nearlyStopped) {
        if(!reversing) {
            if(speedSquared < farSpeed)
                if(speedSquared <= nearSpeed)
                    steerWeight += steerStep;
                else
                if(speedSquared <= nearSpeed << 2)
                    steerWeight += steerStepSmall;
                else
                    steerWeight += steerStepSmall >> 1;
        } else
        if(nearlyStopped && (steerBias == 0 || currentTick() - phaseStart > 600)) {
            reversing = false;
            phaseStart = steerBias = 0;
        } else {
            evading  = true;
            steerBias = cooldownTicks;
        }
    }
    
    private final void syncPosition() {
        if(!skidding)
            return;
        int tile = Main.getCellFlags(tileX(), tileY());
        boolean leavesSkidMarks = tile != 12 && tile != 11 && tile != 9;
        if(!leavesSkidMarks || lastRearRight == 0L || lastRearLeft == 0L)
            return;
        Main.drawJitterLine(0, lastRearRight, rearRight);
        Main.drawJitterLine(0, lastRearLeft, rearLeft);
    }
    
    /**
     * The mirror of throttleForward: it reverses at 3/4 power below half farSpeed, or switches from
     * forward to reverse when stopped.
     */
    private final void throttleBackward(int speedSquared, boolean nearlyStopped) { if(reversing){
        if(speedSquared < farSpeed >> 1)
            if(speedSquared <= nearSpeed){
                steerWeight += steerStep * 3 >> 2;
            } else {
                steerWeight += steerStepSmall * 3 >> 2;
            }
    	} else {
        if(nearlyStopped && (steerBias == 0 || Enemy.currentTick() - phaseStart > 600) && !isStalledStatic()) {
            reversing = true;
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
    private final void turnLeft(int speedSquared) {
        int newTurnRate = -turnRateBase;
        if(speedSquared >= 500 || !recentlyHit)
            newTurnRate = newTurnRate * Main.min(turnScale, speedSquared) / turnScale;
        turnRate = newTurnRate;
        steerWeight += 200;
    }
    
    private final void turnRight(int speedSquared) {
        int newTurnRate = turnRateBase;
        if(speedSquared >= 500 || !recentlyHit)
            newTurnRate = newTurnRate * Main.min(turnScale, speedSquared) / turnScale;
        turnRate = newTurnRate;
        steerWeight += 200;
    }
    
    private final void brake(int speedSquared) {
    	if(speedSquared > 2000) {
            if(!reversing)
                throttleBackward(speedSquared, false);
            else
                throttleForward(speedSquared, false);
        }
    }
    
    private final void behaveCruise() {
        int speedSquared = Main.tileDistance(velocity);
        if(holding) {
            brake(speedSquared);
            return;
        }
        int keys  = keyState();
        boolean nearlyStopped = false;
        if(speedSquared <= Main.fixedMul(500, 500)) {
            nearlyStopped = true;
            if(phaseStart == 0)
                phaseStart = Enemy.currentTick();
        }
        steerWeight = 100;
        steerBias = 0;
        evading = false;
        if(Main.isKeyHeld(42))
            startBoost();
        boolean pedalPressed = false;
        if((keys & 4) != 0 || Main.isKeyHeld(55) || Main.isKeyHeld(56) || Main.isKeyHeld(57)) {
            throttleBackward(speedSquared, nearlyStopped);
            pedalPressed = true;
            if(Main.stickyThrottle)
                sharedEvade = false;
        }
        // With sticky throttle the last accelerate press latches in sharedEvade until the brake is
        // pressed.
        if(Main.stickyThrottle && sharedEvade || boosted || (keys & 1) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(50) || Main.isKeyHeld(51) || Main.isKeyHeld(53)) {
            throttleForward(speedSquared, nearlyStopped);
            pedalPressed = true;
            if(Main.stickyThrottle)
                sharedEvade = true;
        }
        if(!pedalPressed) {
            evading = false;
            steerBias = 0;
            phaseStart = 0;
        }
        boolean turnPressed = false;
        if((keys & 2) != 0 || Main.isKeyHeld(51) || Main.isKeyHeld(54) || Main.isKeyHeld(57)) {
            if(reversing)
                turnRight(speedSquared);
            else
                turnLeft(speedSquared);
            turnPressed = true;
        }
        if((keys & 8) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(52) || Main.isKeyHeld(55)) {
            if(reversing)
                turnLeft(speedSquared);
            else
                turnRight(speedSquared);
            turnPressed = true;
        }
        if(!turnPressed)
            turnRate = 0;
    }
    
    /**
     * The held arrows as a mask, several at once: up 1, right 2, down 4, left 8 (the bits of
     * Main.getHeldDirection, which reports only one of them).
     */
    private static int keyState() {
        int keys = 0;
        if(Main.isKeyPressed(1))
            keys |= 1;
        if(Main.isKeyPressed(5))
            keys |= 2;
        if(Main.isKeyPressed(6))
            keys |= 4;
        if(Main.isKeyPressed(2))
            keys |= 8;
        return keys;
    }
    
    /**
     * Unit types above 3 use the last bonus entry.
     */
    private static int getTableBonus(int unitType) {
        return BONUS_TABLE[Main.min(3, unitType)];
    }
    
    private void startBoost() {
        if(Main.raceType == -1 || boosted || boostCount >= maxBoosts)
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
    
    private final int statPercent(int statIndex, int percentPerPoint) {
        if(isIdle())
            return Main.presetMode ? Main.presetStat(statIndex) * percentPerPoint : Main.getSlotField(statIndex) * percentPerPoint;
        else
            return Main.getTableCell(16, groupIndex, statIndex + 1) * percentPerPoint;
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
        return Main.getTableCell(10, unitType, 9) * (100 + statPercent(5, 40) + statPercent(4, 20)) / 100;
    }
    
    private final int readSteerStep() {
        // Each upgrade level and each point of stats 0 and 1 adds 10%.
        return Main.getTableCell(10, unitType, 12) * (100 + upgradeLevel * 10 + statPercent(0, 10) + statPercent(1, 10)) / 100;
    }
    
    private final int readSteerStepSmall() {
        return Main.getTableCell(10, unitType, 13) * (100 + upgradeLevel * 10 + statPercent(0, 10) + statPercent(1, 10)) / 100;
    }
    
    private final int readNearSpeed() {
        return Main.getTableCell(10, unitType, 11) * (100 + statPercent(1, 10)) / 100;
    }
    
    private final int readFarSpeed() {
        return Main.getTableCell(10, unitType, 10) * (100 + statPercent(0, 5)) / 100;
    }
    
    private final int readSpinRate() {
        return Main.getTableCell(10, unitType, 8) * (100 + statPercent(4, 15)) / 100;
    }


}
