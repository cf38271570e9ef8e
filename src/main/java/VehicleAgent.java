/**
 * Simulates one race vehicle, driven either by keys or by waypoints, in packed fixed-point
 * coordinates. Each frame updateBehaviour dispatches on mode to driveByKeys or driveToWaypoints,
 * which set driving inputs such as thrust, brakeForce, turnRate and brakeOn. updateMotion turns
 * those inputs into heading and velocity, computes a proposed nextPosition with its footprint
 * corners, and runs handleCollision; markHit undoes a hit and acceptMove commits nextPosition as
 * position. collideCorners exchanges impulses with another instance through applyImpulse. Stats
 * come from tables 10 and 16 or player settings through loadStats, startBoost raises them, and
 * mode numbers move between driving, respawn, removal and halo groups.
 */
public final class VehicleAgent extends Enemy {
    /**
     * intToFixed(5) / 4 is a scale of five quarters in the fixed-point format, used on both sides
     * of every car-to-car impulse.
     */
    private static final int CAR_IMPULSE_SCALE = Main.intToFixed(5) / 4;
    /**
     * The squared length of two tiles (49152 per tile), compared with the squared distances that
     * Main.tileDistance returns.
     */
    private static final int CONTACT_RANGE = Main.fixedMul(Main.fixedMul(49152, 49152), Main.intToFixed(4));
    /**
     * Percent added to both accelerations during a boost, indexed by unitType through
     * getTableBonus.
     */
    private static final int[] BONUS_TABLE = {150, 150, 50, 100};
    /**
     * Squared length of two tiles: a waypoint this close counts as reached.
     */
    private static final int SEARCH_RADIUS = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(2)), Main.fixedMul(49152, Main.intToFixed(2)));
    /**
     * Squared length of five tiles: only cars this close affect branch scoring.
     */
    private static final int NEIGHBOR_RANGE = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(5)), Main.fixedMul(49152, Main.intToFixed(5)));
    /**
     * Minimum cross speed after a head-on player wall hit, chosen by vehicle length in
     * bounceOffTile.
     */
    private static final int MIN_SLIDE_LONGEST = Main.intToFixed(30) / 10;
    private static final int MIN_SLIDE_LONG = Main.intToFixed(32) / 10;
    private static final int MIN_SLIDE_SHORT = Main.intToFixed(18) / 10;
    private static final int MIN_SLIDE_SHORTEST = Main.intToFixed(18) / 10;
    /**
     * tryHubEncounter publishes this as Main.nearAgent, and drawNode reads table 13 at row slot -
     * 5 for nodeKind 3.
     */
    public int slot;
    /**
     * Committed heading in quarter-degree units, 1440 per turn; acceptMove copies heading into it
     * and markHit copies it back.
     */
    public int startHeading;
    /**
     * heading rounded to the nearest multiple of 90 units (22.5 degrees), the axis that
     * updateMotion pulls the car toward.
     */
    public int snappedHeading;
    public int heading;
    /**
     * Proposed position for this frame, packed with x in Main.high and y in Main.low; corners and
     * collision checks use it before it is committed.
     */
    public long nextPosition;
    public int turnRate;
    /**
     * True while the throttle methods treat backward as the driving direction; it flips only near
     * standstill.
     */
    public boolean reversing;
    public boolean brakeOn;
    /**
     * Tick at which speed first fell to the nearly-stopped level, zero when unset; the 600-tick
     * direction-change cooldown counts from it.
     */
    private int stoppedSince;
    public boolean holding;
    /**
     * Accumulated turning speed, fed by turnRate and damped each frame in updateMotion.
     */
    public int angularVel;
    /**
     * Extra heading change per frame set by wall bounces; acceptMove clears it, and so does a hit
     * streak above 10.
     */
    public int driftTurn;
    private int thrust;
    private int brakeForce;
    /**
     * prepareRace allocates this once with Main.maxCoursePoints entries and keeps it across races.
     */
    public boolean[] visited;
    public int lapsLeft;
    public int checkpointsLeft;
    public int finishTime;
    public int cellX;
    public int cellY;
    public int directionIndex;
    /**
     * Squared distance to the next checkpoint; outranks counts a lower value as further ahead.
     */
    public int distanceScore;
    public int boostCount;
    /**
     * frameNow at the start of the current boost; the boost ends 15 frames later.
     */
    public int boostTick;
    public boolean boosted;
    public boolean recentlyHit;
    /**
     * Tick stamp for checkWaitTimer, zero meaning not started; removalStart plays the same role
     * for checkRemovalTimer.
     */
    public int waitStart;
    public int removalStart;
    /**
     * Behaviour mode read by dispatchMode: 0 drives by keys and 1 by waypoints, 6 and 7 do the
     * same while a wait timer runs, 8 drives by waypoints while a removal timer runs, 9 to 14 only
     * wait, and 2 to 5 do nothing.
     */
    private int mode;
    private int unitType;
    boolean skidding;
    /**
     * Footprint corners and edge midpoints around nextPosition, rebuilt by updateCorners as packed
     * points.
     */
    public long frontLeft;
    public long frontRight;
    public long rearRight;
    public long rearLeft;
    public long leftSide;
    public long rightSide;
    /**
     * Rear corners from the previous updateCorners, where skid lines start; resetState zeroes
     * them.
     */
    private long lastRearRight;
    private long lastRearLeft;
    /**
     * Row of table 16 that supplies the stats of vehicles other than the player.
     */
    private int presetRow;
    private int upgradeLevel;
    private int brakePower;
    private int turnRateBase;
    private int baseAcceleration;
    private int highAcceleration;
    private int lowBandSpeed;
    private int topSpeed;
    private int gripLimit;
    private int fullTurnSpeed;
    private int carMass;
    public int maxBoosts;
    private boolean hasSpin;
    private int paintIndex;
    /**
     * Read from table 10 columns 15 and 14; loadStats doubles the maximum.
     */
    public int rangeMin;
    public int rangeMax;
    private int length;
    private int width;
    /**
     * Current waypoint in the track table that getTable names.
     */
    private int targetIndex;
    /**
     * Counts hit frames upward; once above 5 it drives the negative reverse-and-turn sequence in
     * driveToWaypoints.
     */
    private int stallCounter;
    /**
     * Distance and target remembered at the last 25-frame no-progress check.
     */
    private int bestDistance;
    private int bestTarget;
    /**
     * Consecutive rejected moves; acceptMove clears it.
     */
    public int hitStreak;
    /**
     * Shared by all instances: the sticky-throttle latch for key driving.
     */
    public static boolean throttleLatched;
    
    public VehicleAgent(Main main, int initialState, int mode, int slot, int unitType) {
        super(main, initialState);
        // Mode 2 leaves the inherited active flag as the superclass set it; every other mode sets
        // it.
        if (mode != 2) {
            super.active = true;
        }

        this.unitType = unitType;
        this.slot = slot;
        startHeading = 0;
        this.mode = mode;
        velocity = 0L;
        // loadStats runs last because it reads unitType and isPlayer.
        loadStats();
    }
    
    /**
     * Prepares a fresh start facing headingDegrees, in whole degrees, with zero speed.
     */
    public final void resetState(int headingDegrees) {
        // Zero rear corners make drawSkidMarks skip until updateMotion records real ones.
        lastRearRight  = lastRearLeft  = 0L;
        holding    = recentlyHit = false;
        resetPose(headingDegrees, 0);
        finishTime  = distanceScore = 0;
        // Mode 0 is key-driven, so it also clears the shared motion state and releases the sticky
        // throttle.
        if(mode == 0) {
            Main.resetMotion();
            throttleLatched = false;
        }
    }
    
    /**
     * hitStreak resets so markHit counts only consecutive rejections, and bounce drift stops at
     * the next accepted move.
     */
    public final void acceptMove() {
        hitStreak = 0;
        setPosition(nextPosition);
        startHeading = heading;
        driftTurn = 0;
    }
    
    /**
     * Reuses this instance for another role; loadStats runs last so the stats follow the new
     * unitType and nodeKind.
     */
    public final void reinit(int state, int newMode, int newSlot, int unitType) {
        this.nodeKind = state;
        mode = newMode;
        slot = newSlot;
        this.unitType = unitType;
        loadStats();
    }
    
    /**
     * Maps derived modes back: 6 and 9 to 0, 7, 8 and 10 to 1, 11 to 8 and 12 to 2, leaving the
     * others. Mode 11 needs two calls to reach 1.
     */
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

    /**
     * Moves a mode into its halo mode: 0 to 9, 1 to 10, 2 to 12 and 8 to 11. drawNode draws a halo
     * for 9 to 14, and dispatchMode only runs the wait timer there.
     */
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
    
    /**
     * Only modes 1 and 0 change, to 7 and 6.
     */
    private final void enterRespawnMode() {
        if(mode == 1) {
            mode = 7;
        } else if(mode == 0) {
            mode = 6;
        }
    }
    
    /**
     * Formats unitType and paintIndex separated by a comma, for example 2,5.
     */
    public final String toString() {
        return "" + unitType + "," + paintIndex;
    }
    
    private void resetPose(int headingDegrees, int speed) {
        revertMode();
        // << 2 converts degrees into the quarter-degree units of heading, so 90 degrees becomes
        // 360.
        startHeading = normalizeAngle(headingDegrees << 2);
        heading        = startHeading;
        velocity = Main.directionVector(startHeading >> 2, speed);
        // nextPosition must equal position before updateCorners so that the footprint is built at
        // the current spot.
        nextPosition = position;
        brakeOn = false;
        updateCorners();
        waitStart = removalStart = turnRate = stoppedSince = angularVel = driftTurn = thrust = brakeForce = 0;
        reversing = recentlyHit = false;
        boostTick  = 0;
        boosted   = false;
    }
    
    public final void prepareRace() {
        revertMode();
        if(visited == null)
            visited = new boolean[Main.maxCoursePoints];
        // The lap in progress is not counted, so a three-lap race starts with lapsLeft 2.
        lapsLeft = Main.raceLaps - 1;
        Main.layoutPieces(this, true);
        boostCount = 0;
        // Waypoint driving restarts at waypoint 0; bestTarget -1 never matches a target, so the
        // first 25-frame check only records a baseline.
        if(mode == 1) {
            targetIndex = 0;
            bestTarget = -1;
        }
    }
    
    public final int getCategory() {
        return 1;
    }
    
    /**
     * nodeKind 0 is the player; drawNode, loadStats and the stat readers branch on it.
     */
    public final boolean isPlayer() {
        if(nodeKind == 0)
            return true;
        return false;
    }
    
    /**
     * Clears turnRate so a held vehicle stops steering; the drive methods then only brake.
     */
    public final void setHolding() {
        holding   = true;
        turnRate   = 0;
    }
    
    /**
     * Rereads all stats, because the acceleration readers depend on upgradeLevel and the stats of
     * non-player vehicles depend on presetRow.
     */
    public final void configure(int presetRow, int paintIndex, int upgradeLevel) {
        this.paintIndex    = paintIndex;
        this.presetRow = presetRow;
        this.upgradeLevel  = upgradeLevel;
        loadStats();
    }
    
    // Applies a collision impulse against a body with the given velocity and mass.
    private boolean applyImpulse(int ownHeading, int partnerMass, long partnerVelocity, long contactPoint, boolean hitsPiece, int revealThreshold, int impulseScale) {
        // nodeKind 1 and 3 take no impulse and report no reveal.
        if(nodeKind == 1 || nodeKind == 3)
            return false;
        // Impulse is -(relative velocity * impulseScale) / (1/carMass + 1/partnerMass) in 4096-based fixed point, so a
        // heavier partner or a heavier car increases the exchanged impulse.
        long impulse = Main.negateLong(Main.divideVector(Main.multiplyVector(Main.subLong(velocity, partnerVelocity), impulseScale), Main.fixedDiv(4096, carMass) + Main.fixedDiv(4096, partnerMass)));
        // hitPieceAt passes a zero partner velocity, so the piece acts as a static mass and only
        // this car's velocity changes.
        if(hitsPiece) {
            long partnerVelocityChange = Main.divideVector(impulse, partnerMass);
            // If the impulse would change the piece's velocity by more than revealThreshold,
            // compared as a squared length, the car keeps half the impulse and true tells the
            // caller to reveal the tile.
            if(Main.tileDistance(partnerVelocityChange) > revealThreshold) {
                velocity = Main.addLong(velocity, Main.divideLong(Main.divideVector(impulse, carMass), 2));
                return true;
            } else {
                velocity = Main.addLong(velocity, Main.divideVector(impulse, carMass));
                return false;
            }
        } else {
            // Car contact: after the impulse, an extra push away from the contact is added.
            velocity = Main.addLong(velocity, Main.divideVector(impulse, carMass));
            long contactOffset = Main.subLong(nextPosition, contactPoint);
            int pushAngle;
            int pushStrength;
            // Beyond two tiles, the push follows the impulse direction at strength 11000; closer
            // contact pushes along the line from contactPoint toward this car.
            if(Main.tileDistance(contactOffset) > CONTACT_RANGE) {
                pushAngle = -Main.angleOf(impulse);
                pushStrength = 11000;
            } else {
                int offsetAngle = -Main.angleOf(contactOffset);
                int headingDegrees = normalizeAngle(ownHeading) >> 2;
                int headingMismatch;
                // Folds the mismatch down to at most 180 degrees before it scales the push.
                for(headingMismatch = Main.abs(angleDelta(offsetAngle, headingDegrees)); headingMismatch > 180; headingMismatch -= 180) { }
                pushAngle   = offsetAngle;
                // The push grows from 3500 by sinScale of the mismatch between the contact
                // direction and this car's heading.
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
    private boolean footprintContains(VehicleAgent vehicle, long testPoint, int edgeMargin) {
        // Car contacts pass edgeMargin 0, while hitPieceAt passes a margin from table 9 column 2;
        // the first edge that rejects the point ends the test.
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
        // Coordinates relative to the edge's start point.
        int relativeX = Main.high(testPoint) - Main.high(edgeStart);
        int relativeY = Main.low(testPoint) - Main.low(edgeStart);
        int edgeX = Main.high(edge);
        int edgeY = Main.low(edge);
        int shiftedX;
        int shiftedY;
        // Which way each coordinate is shifted by edgeMargin depends on the signs of edgeX and
        // edgeY.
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
        // pointSlope is computed only after shiftedX is known to be nonzero, and edgeSlope only
        // after edgeX is.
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
    
    /**
     * True when this vehicle is ahead of Main.player. If this one has finished, it leads an
     * unfinished player, and otherwise the earlier time wins. If not, fewer laps left, then fewer
     * checkpoints left, then a smaller distanceScore decide, and a full tie gives false.
     */
    public final boolean outranks() {
        if(finishTime != 0) {
            if(Main.player.finishTime == 0)
            	return true;
            if(Main.player.finishTime != 0){
            	if(finishTime < Main.player.finishTime) {
            		return true;
            	} else {
                    return false;
                }
            }
        }
        if(lapsLeft < Main.player.lapsLeft)
            return true;
        if(lapsLeft > Main.player.lapsLeft)
        	return false;
        if(checkpointsLeft < Main.player.checkpointsLeft)
            return true;
        if(checkpointsLeft > Main.player.checkpointsLeft)
        	return false;   
        if(distanceScore < Main.player.distanceScore)
            return true;
        return false;
    }
    
    public final void drawNode() {
        if(nodeKind == 0) {
            // In mode 6 the player blinks: it is drawn only while bit 7 of the tick is clear, so
            // it alternates in 128-tick spans. quantizeHeading picks one of 16 sprite frames.
            if(mode != 6 || mode == 6 && (Enemy.currentTick() >> 7) % 2 == 0)
                Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, paintIndex, normalizeAngle(startHeading) >> 2, true);
            drawSkidMarks();
        } else if(nodeKind == 4)
            Main.drawEnemyIcon(this, 143, 0);
        else if(nodeKind == 3)
            Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, Main.getTableCell(13, slot - 5, 1), normalizeAngle(startHeading) >> 2, true);
        else if(nodeKind == 2 || nodeKind == 1) {
            // Other racers draw normally below mode 6 and blink the same way in modes 6 to 8;
            // nodeKind 2 draws skid marks only inside the back buffer area.
            if(mode < 6 && mode < 8 || mode >= 6 && mode <= 8 && (Enemy.currentTick() >> 7) % 2 == 0) {
                Main.drawUnitCell(this, quantizeHeading(normalizeAngle(startHeading)), unitType, paintIndex, normalizeAngle(startHeading) >> 2, nodeKind != 7);
                if(nodeKind == 2 && Enemy.isInBackBuffer(tileX(), tileY(), 0))
                    drawSkidMarks();
            }
        }
        // Effect 19 follows nextPosition on every drawn frame of a boost.
        if(boosted)
            Enemy.spawnEffect(super.owner, 19, nextPosition);
        if(mode >= 9 && mode <= 14)
            Main.drawUnitHalo(this);
    }
    
    public final void updateDistanceScore() {
        // Skipped for a single racer, for raceType -1 and once finished, so the score freezes at
        // the finish.
        if(isStalledStatic() || Main.raceType == -1 || Main.racerCount <= 1 || finishTime != 0)
            return;
        // The next checkpoint is index (checkpointCount - checkpointsLeft) % checkpointCount; with
        // 5 checkpoints, 5 left gives 0 and 1 left gives 4.
        distanceScore = Main.tileDistance(Main.subLong(position, Main.checkpointNodes[(Main.checkpointCount - checkpointsLeft) % Main.checkpointCount].position));
    }
    
    /**
     * Direction of travel in degrees; at squared speed 10 or less it falls back to the committed
     * facing, so a nearly still car has a stable angle.
     */
    private int getTravelAngle() {
        if(Main.tileDistance(velocity) > 10)
            return Main.addAngle(0, -Main.angleOf(velocity));
        return normalizeAngle(startHeading) >> 2;
    }
    
    public final void updateMotion() {
        if(!super.inWorld)
            return;
        int currentTileX  = tileX();
        int currentTileY  = tileY();
        // rough ground scales steering and turning by terrainFactor/4
        int terrainFactor = 4;
        // Tiles 12 and 13 give factor 3 and tile 11 gives factor 2; for example, thrust 400 on
        // tile 11 becomes 200.
        int tile = Main.getCellFlags(currentTileX, currentTileY);
        if(tile == 12 || tile == 13)
            terrainFactor = 3;
        else if(tile == 11)
            terrainFactor = 2;
        if(terrainFactor != 4) {
            thrust *= terrainFactor;
            thrust >>= 2;
            brakeForce   *= terrainFactor;
            brakeForce   >>= 2;
            // Turn rate is pushed further from zero by 4 - terrainFactor, so rough ground adds to the existing
            // turn instead of damping it.
            turnRate += (Main.signum(turnRate) * (4 - terrainFactor));
        }
        // A player standing on agent 8's tile triggers that agent's interaction while agents are
        // placed.
        if(Main.agentsPlaced && isPlayer() && currentTileX == Main.agentX[8] && currentTileY == Main.agentY[8]) {
            Main.nearAgent = 8;
            Main.performInteraction();
        }
        // Cell tracking runs before the nodeKind return, so non-driving kinds still update their
        // cell.
        updateCell(currentTileX, currentTileY);
        // nodeKinds 4, 1 and 3 are not moved by the physics below.
        if(nodeKind == 4 || nodeKind == 1 || nodeKind == 3)
            return;
        updateDistanceScore();
        // A boost lasts while frameNow is below boostTick + 15, and refreshParams then restores
        // the unboosted stats.
        if(boosted && Main.frameNow >= boostTick + 15)
            refreshParams();
        // With no velocity, rotation, drift or thrust there is nothing to integrate.
        if(velocity == 0L && driftTurn == 0 && turnRate == 0 && thrust == 0)
            return;
        int thrustAngle;
        // The thrust direction leads the heading by a quarter of turnRate, both converted to
        // degrees with >> 2.
        if(turnRate != 0){
        	thrustAngle = Main.addAngle(heading >> 2, turnRate >> 2);
        } else {
        	thrustAngle = heading >> 2;
        }
        // turnRate feeds angularVel, which moves heading together with driftTurn; the damping of
        // angularVel comes later in this method.
        angularVel += turnRate;
        heading      += angularVel;
        heading      += driftTurn;
        // Heading 100 gives (145 / 90) * 90 = 90, and heading 1400 gives 1440, which
        // normalizeAngle below wraps to 0.
        snappedHeading = ((normalizeAngle(heading) + 45) / 90) * 90;
        int travelAngle = getTravelAngle();
        // Offset from the snapped heading to the travel direction, both in quarter degrees.
        int travelOffset = angleDelta1440(normalizeAngle(snappedHeading), travelAngle << 2);
        // Offsets past 680 (170 degrees) are taken the other way round by 720; while reversing the
        // limit is 360, so the rear lines up with the travel. For example, 500 while reversing
        // becomes -220.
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
        // Sliding more than 90 degrees off the facing adds 100 to brakeForce.
        if((slipAngle = angleDelta(normalizeAngle(heading) >> 2, travelAngle)) > 90 || slipAngle < -90)
            brakeForce += 100;
        // Thrust equal to 100 + brakeForce, such as the 100 and 0 that both drive methods start
        // from, applies neither thrust nor braking, so the car coasts. In reverse, thrust points
        // 180 degrees away from thrustAngle.
        if(thrust != 0 && thrust != 100 + brakeForce){
        	if(reversing) {
        		velocity = Main.addLong(velocity, Main.directionVector(Main.addAngle(180, thrustAngle), thrust));
        	} else {
        		velocity = Main.addLong(velocity, Main.directionVector(thrustAngle, thrust));
        	}
        }
        // Braking is applied per axis and clamped at zero, so braking can stop a component but never
        // reverse it. When thrust equals 100 + brakeForce, throttle and braking balance and
        // braking is skipped.
        if(thrust != 100 + brakeForce) {
            long braking = Main.directionVector(-Main.angleOf(velocity), -(100 + brakeForce));
            int velocityX = Main.high(velocity);
            int velocityY = Main.low(velocity);
            int brakedX = velocityX + Main.high(braking);
            int brakedY = velocityY + Main.low(braking);
            // For example, x speed 50 with braking -80 gives -30, whose sign differs, so it
            // becomes 0.
            if(brakedX * velocityX <= 0)
                brakedX = 0;
            if(brakedY * velocityY <= 0)
                brakedY = 0;
            velocity = Main.pack(brakedX, brakedY);
        }
        // Perpendicular to the thrust direction; the lateral correction pushes along its opposite.
        int sideAngle = thrustAngle + 90;
        int speedSquared = Main.tileDistance(velocity);
        // Angle in degrees between the travel direction and thrustAngle.
        int driftAngle = Main.abs(Main.addAngle(-Main.angleOf(velocity), -thrustAngle));
        // The lateral correction pulls velocity toward the facing direction, limited to ±gripLimit
        // (raised with speed while spin is on and scaled by terrain).
        if(velocity != 0L && driftAngle != 0) {
            int speed = Main.fixedSqrt(speedSquared);
            // An absolute value above 180 is folded to the short way round, leaving driftAngle negative.
            if(Main.abs(driftAngle) > 180)
            	driftAngle -= 360;
            int spinLimit = gripLimit;
            // With spin, the limit grows by half of speedSquared / topSpeed, so at topSpeed a
            // gripLimit of 1000 becomes 1500.
            if(hasSpin)
                spinLimit = Main.fixedMul(spinLimit, 4096 + Main.fixedMul(Main.fixedDiv(speedSquared, topSpeed), Main.fixedDiv(50, 100)));
            if(terrainFactor != 4){spinLimit *= terrainFactor;
            	spinLimit >>= 2;
            }
            // The correction is sinScale(driftAngle, speed) clamped to plus or minus spinLimit, so
            // more drift or speed pulls harder, up to the limit.
            long lateralCorrection = Main.directionVector(sideAngle + 180, Main.clamp(Main.sinScale(driftAngle, speed), -spinLimit, spinLimit));
            velocity = Main.addLong(velocity, lateralCorrection);
        }
        // Angular damping interpolates from turnRateBase toward turnRateBase - 1 as thrust
        // grows relative to baseAcceleration, and any spin smaller than the damping is zeroed.
        int angularDamping = turnRateBase + (getMinusRate() - turnRateBase) * thrust / baseAcceleration;
        // With turnRateBase 8 and thrust equal to baseAcceleration the damping is 8 + (7 - 8) = 7;
        // an angularVel of 5 becomes 0, and 12 becomes 5.
        if(Main.abs(angularVel) < angularDamping){
        	angularVel = 0;
        } else if(angularVel < 0){
        	angularVel += angularDamping;
        } else {
            angularVel -= angularDamping;
        }
        // nextPosition holds the proposed next position. Collision checks use it, and markHit
        // pulls it back to position.
        if(speedSquared < 1){
        	nextPosition = position;
        }else{
        	nextPosition = Main.addLong(position, velocity);
        }
        // The previous rear corners are saved before the corners move so drawSkidMarks can draw
        // skid lines from the old to the new rear corners.
        lastRearRight  = rearRight;
        lastRearLeft  = rearLeft;
        updateCorners();
        // On a hit, markHit rolls the move back and no skid is drawn; a clean move clears
        // recentlyHit, which the waypoint driver's stall counter reads.
        if(handleCollision(currentTileX, currentTileY)){
        	markHit();
        	skidding = false;
        } else {
            recentlyHit = false;
            int absoluteDrift = Main.abs(driftAngle);
            // Skid marks are flagged while sliding sideways (45 to 135 degrees off heading), while
            // pulling hard at low speed, or while braking (brakeOn).
            skidding = !reversing && absoluteDrift > 45 && absoluteDrift < 135 || speedSquared < topSpeed / 3 && thrust >= baseAcceleration || brakeOn;
        }

    }
    
    /**
     * Maps a quarter-degree angle to one of 16 sectors of 90 units, centred by the +45: 0 to 44 is
     * 0, 45 to 134 is 1, and 1400 wraps to 0.
     */
    private static int quantizeHeading(int angle) {
        return (angle + 45) % 1440 * 16 / 1440;
    }
    
    /**
     * Negative degree angle of the heading's sector; sector 4 gives -360 >> 2 = -90, so the
     * footprint turns with the 16-frame sprite rather than the exact heading.
     */
    private int getSnapOffset() {
        return -quantizeHeading(normalizeAngle(heading)) * 90 >> 2;
    }
    
    private final void updateCorners() {
        int snapAngle = getSnapOffset();
        int halfWidth = width >> 1;
        int halfLength = length >> 1;
        long oldFrontLeft  = frontLeft;
        long oldFrontRight = frontRight;
        // Offsets are (halfWidth, -halfLength) and (halfWidth, halfLength) rotated by the sector
        // angle; the rear corners mirror them through the centre.
        long frontLeftOffset = Main.rotatePoint(Main.pack(halfWidth, -halfLength), snapAngle);
        long frontRightOffset = Main.rotatePoint(Main.pack(halfWidth, halfLength), snapAngle);
        frontLeft  = Main.addLong(nextPosition, frontLeftOffset);
        frontRight = Main.addLong(nextPosition, frontRightOffset);
        // When both front corners are unchanged, the rear corners and side points keep their old
        // values.
        if(frontLeft == oldFrontLeft && frontRight == oldFrontRight)
            return;
        rearRight = Main.addLong(nextPosition, Main.negateLong(frontRightOffset));
        rearLeft  = Main.addLong(nextPosition, Main.negateLong(frontLeftOffset));
        // rightSide is the midpoint of frontRight and rearLeft, and leftSide the midpoint of
        // frontLeft and rearRight.
        long sideOffset = Main.rotatePoint(Main.pack(0, halfLength), snapAngle);
        rightSide = Main.addLong(nextPosition, sideOffset);
        leftSide  = Main.addLong(nextPosition, Main.negateLong(sideOffset));
    }
    
    /**
     * Wraps into 0 to 1439 by whole turns: -10 becomes 1430 and 2900 becomes 20.
     */
    public static int normalizeAngle(int angle) {
        int wrapped;
        for(wrapped = angle; wrapped < 0; wrapped += 1440) { }
        for(; wrapped >= 1440; wrapped -= 1440) { }
        return wrapped;
    }
    
    /**
     * Stores the anchor cell and direction index that findFreeSpot uses for repositioning.
     */
    public final void setCell(int cellX, int cellY, int directionIndex) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.directionIndex = directionIndex;
    }
    
    private final boolean hitPieceAt(int column, int row) {
        byte pieceCode = Main.getTileFlag(column, row);
        // Piece codes 2 to 19 collide, except 15, 16 and 18.
        if(pieceCode < 2 || pieceCode > 19)
            return false;
        if(pieceCode == 18 || pieceCode == 16 || pieceCode == 15)
            return false;
        long pieceCenter = Main.packTile(column, row);
        if(!footprintContains(this, pieceCenter, Main.getTableCell(9, pieceCode - 2, 2)))
            return false;
        // Table 9 row pieceCode - 2 holds the reveal threshold, mass, edge margin and impulse
        // scale in columns 0 to 3.
        int pieceMass = Main.getTableCell(9, pieceCode - 2, 1);
        int impulseScale = Main.getTableCell(9, pieceCode - 2, 3);
        int revealThreshold  = Main.getTableCell(9, pieceCode - 2, 0);
        long pieceOffset = Main.subLong(pieceCenter, position);
        // Piece 19 is revealed with a quarter of the car's velocity, and the others with zero.
        if(applyImpulse(startHeading, pieceMass, 0L, pieceOffset, true, revealThreshold, impulseScale))
            Main.revealTile(column, row, pieceCode != 19 ? 0L : Main.divideLong(velocity, 4));
        // True whenever the footprint overlapped the piece, whether it was revealed or not.
        return true;
    }
    
    /**
     * Tile codes 0, 3 to 8 and 35 to 41 stop vehicles.
     */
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
        // angle is reduced, per quadrant, to how far the velocity deviates from the axis of its
        // dominant component; exact axis directions give 0 and no turn.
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
        // bounceTurn carries that deviation with a sign set by the quadrant, and it later sets
        // angularVel and driftTurn.
        if(mostlyVertical != 0)
            if(velocityY < 0 && velocityX > 0 || velocityY > 0 && velocityX < 0)
                bounceTurn = angle;
            else
                bounceTurn = -angle;
        else if(velocityY < 0 && velocityX < 0 || velocityY > 0 && velocityX > 0)
            bounceTurn = angle;
        else
            bounceTurn = -angle;
        // A trailing corner (a rear corner going forward, a front corner in reverse) keeps the
        // velocity; a leading corner negates x when vertical speed dominates and y otherwise.
        long bouncedVelocity = !reversing && (cornerPoint == rearRight || cornerPoint == rearLeft) || reversing && (cornerPoint == frontLeft || cornerPoint == frontRight) ? velocity : Main.pack(velocityX * (mostlyVertical != 0 ? -1 : 1), velocityY * (mostlyVertical != 0 ? 1 : -1));
        // For the player, a nearly head-on hit (deviation under 20) with a cross speed below the
        // minimum gets that minimum as its cross speed and no turn, so it slides along the wall;
        // the minimum is chosen by length thresholds in table 10 column 3.
        if(isPlayer()) {
            int minSlideSpeed;
            if(length >= Main.getTableCell(10, 3, 3))
                minSlideSpeed = MIN_SLIDE_LONGEST;
            else if(length >= Main.getTableCell(10, 2, 3))
                minSlideSpeed = MIN_SLIDE_LONG;
            else if(length >= Main.getTableCell(10, 1, 3))
                minSlideSpeed = MIN_SLIDE_SHORT;
            else
                minSlideSpeed = MIN_SLIDE_SHORTEST;
            if(mostlyVertical != 0 && angle < 20 && speedX < minSlideSpeed) {
                bouncedVelocity = Main.pack(minSlideSpeed * Main.signum(Main.high(bouncedVelocity)), Main.low(bouncedVelocity));
                bounceTurn = 0;
            } else if(mostlyVertical == 0 && angle < 20 && speedY < minSlideSpeed) {
                bouncedVelocity = Main.pack(Main.high(bouncedVelocity), minSlideSpeed * Main.signum(Main.low(bouncedVelocity)));
                bounceTurn = 0;
            }
        }
        // Where the corner would be after moving by bouncedVelocity; dividing by 49152 below turns
        // coordinates into tile indices.
        long bouncedCorner = Main.addLong(Main.addLong(nextPosition, bouncedVelocity), Main.subLong(cornerPoint, nextPosition));
        long reboundVelocity;
        int keepDenominator;
        int keepNumerator;
        // If that spot is still blocked, the other component is negated instead and half the speed
        // is kept; otherwise effect 13 plays and (90 - angle / 2) percent remains, for example 85
        // for angle 10.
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
        // bounceTurn 10 gives angularVel 8 and driftTurn 32.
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
        // For a slow player (squared speed up to 1000), only the leading end is tested: the front
        // corners within 90 degrees of the heading, the rear corners beyond it, and all six points
        // at exactly 90.
        if(isPlayer() && Main.tileDistance(velocity) <= 1000) {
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
        // can hit several at once.
        for(int scanX = minX; scanX <= maxX; scanX++) {
            for(int scanY = minY; scanY <= maxY; scanY++)
                if(hitPieceAt(scanX, scanY))
                    hitPiece = true;
        }
        // The non-short-circuit | runs every enabled bounce, each starting from the velocity the
        // previous one left; the piece scan has already run.
        return (checkFrontLeft && bounceOffTile(frontLeftX, frontLeftY, frontLeft)) | (checkFrontRight && bounceOffTile(frontRightX, frontRightY, frontRight)) | (checkRearRight && bounceOffTile(rearRightX, rearRightY, rearRight)) | (checkRearLeft && bounceOffTile(rearLeftX, rearLeftY, rearLeft)) | (checkRightSide && bounceOffTile(rightSideX, rightSideY, rightSide)) | (checkLeftSide && bounceOffTile(leftSideX, leftSideY, leftSide)) | hitPiece;
    }
    
    // Returns true when the move ran into something and has to be undone.
    private boolean handleCollision(int tileX, int tileY) {
        // Leaving the map stops the car and undoes the move.
        if(!Main.isOnMap(nextPosition)) {
            velocity = 0L;
            return true;
        }
        if(hitsObstacle())
            return true;
        int tile = Main.getCellFlags(tileX, tileY);
    	// Tiles 9 and 0 count outside the halo modes 9 to 14, and tiles 42 and 59 always count;
    	// the car is affected only when at least three of its four corners are on tiles 9, 42, 59
    	// or 0.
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
    			// On tile 9 the car stops in place and enters a halo mode; on the other tiles it
    			// moves to a free spot.
    			if(tile == 9) {
    				resetPose(startHeading >> 2, 0);
    				advanceMode();
    			} else {
    				tryReposition();
    			}
    		}
    	}
        // These outcomes return false, so the caller treats the move as clean.
        return false;
    }

    /**
     * Tile code under a point, with the tile index found by fixed-point division by 49152.
     */
    private static int classifyCorner(long cornerPoint) {
        return Main.getCellFlags(Main.fixedToInt(Main.fixedDiv(Main.high(cornerPoint), 49152)), Main.fixedToInt(Main.fixedDiv(Main.low(cornerPoint), 49152)));
    }
    
    /**
     * Undoes the move. After more than 10 consecutive hits (unless nodeKind is 6) the vehicle is also
     * stopped, so it cannot jitter against a wall indefinitely.
     */
    public final void markHit() {
        hitStreak++;
        if(nodeKind != 6 && hitStreak > 10) {
            velocity = 0L;
            driftTurn = 0;
        }
        recentlyHit = true;
        nextPosition  = position;
        heading         = startHeading;
        updateCorners();
    }
    
    /**
     * Only during an event stage in preset mode with raceType -1. Whichever of the two vehicles is
     * the player and on the board supplies the event slot; the player is then frozen.
     */
    private boolean tryHubEncounter(VehicleAgent eventVehicle) {
        if(!Main.isPlaying() || !Main.presetMode || Main.raceType != -1)
            return false;
        // When this one is the agent and the other is the player, eventVehicle becomes this, so
        // eventVehicle is the vehicle accepted by Main.isAgent.
        if(!isPlayer() || !Main.isAgent(eventVehicle)) {
            if(eventVehicle.isPlayer() && Main.isAgent(this))
                eventVehicle = this;
            else
                return false;
        }
        Main.nearAgent = eventVehicle.slot;
        Main.player.thrust = 0;
        // The brake force is this vehicle's brakePower, which is the player's own only when this
        // is the player.
        Main.player.brakeForce    = brakePower;
        Main.player.velocity    = 0L;
        Main.player.markHit();
        // velocity was zeroed above and markHit can only zero it again, so savedVelocity is zero
        // here.
        Main.savedVelocity = Main.player.velocity;
        Main.performInteraction();
        return true;
    }
    
    /**
     * Tests this vehicle's corners against the other's footprint in the order frontLeft,
     * frontRight, rearRight, rearLeft; the first corner found inside ends the test.
     */
    public final boolean collideCorners(VehicleAgent other) {
        // Saved so that the other car's impulse uses this car's velocity from before its own
        // impulse changed it.
        long velocityBefore = velocity;
        if(footprintContains(other, frontLeft, 0)) {
            if(tryHubEncounter(other))
                return true;
            // Both sides use CAR_IMPULSE_SCALE and each other's mass, and effect 13 appears at the
            // touching corner.
            applyImpulse(heading, other.carMass, other.velocity, other.nextPosition, false, 0, CAR_IMPULSE_SCALE);
            other.applyImpulse(other.heading, carMass, velocityBefore, nextPosition, false, 0, CAR_IMPULSE_SCALE);
            Enemy.spawnEffect(super.owner, 13, frontLeft);
            return true;
        }
        if(footprintContains(other, frontRight, 0)) {
            if(tryHubEncounter(other))
                return true;
            applyImpulse(heading, other.carMass, other.velocity, other.nextPosition, false, 0, CAR_IMPULSE_SCALE);
            other.applyImpulse(other.heading, carMass, velocityBefore, nextPosition, false, 0, CAR_IMPULSE_SCALE);
            Enemy.spawnEffect(super.owner, 13, frontRight);
            return true;
        }
        if(footprintContains(other, rearRight, 0)) {
            if(tryHubEncounter(other))
                return true;
            applyImpulse(heading, other.carMass, other.velocity, other.nextPosition, false, 0, CAR_IMPULSE_SCALE);
            other.applyImpulse(other.heading, carMass, velocityBefore, nextPosition, false, 0, CAR_IMPULSE_SCALE);
            Enemy.spawnEffect(super.owner, 13, rearRight);
            return true;
        }
        if(footprintContains(other, rearLeft, 0)) {
            if(tryHubEncounter(other))
                return true;
            applyImpulse(heading, other.carMass, other.velocity, other.nextPosition, false, 0, CAR_IMPULSE_SCALE);
            other.applyImpulse(other.heading, carMass, velocityBefore, nextPosition, false, 0, CAR_IMPULSE_SCALE);
            Enemy.spawnEffect(super.owner, 13, rearLeft);
            return true;
        }
        return false;
    }
    
    public final void updateBehaviour() {
        dispatchMode(mode);
    }
    
    /**
     * 6, 7 and 9 to 14 break out of the switch to the wait timer, 8 runs the removal timer
     * instead, and 0, 1 and 2 to 5 return with no timer.
     */
    private void dispatchMode(int behaviourMode) {
        switch(behaviourMode) {
        case 0:
            driveByKeys();
            return;
        case 1:
            driveToWaypoints();
            return;

        case 2:
        case 3:
        case 4:
        case 5:
        default:
            return;

        case 6:
            driveByKeys();
            break;

        case 7:
            driveToWaypoints();
            break;

        case 8:
            driveToWaypoints();
            checkRemovalTimer();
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
    
    /**
     * Mode 10 goes to 11; every other mode becomes 8, which keeps driving by waypoints while the
     * removal timer runs.
     */
    public final void eliminate() {
    	if(mode == 10) {
            mode = 11;
    	} else {
            mode = 8;
        }
    }
    
    public final int getGroup() {
        return 0;
    }
    
    public final boolean isDroppable() {
        return false;
    }
    
    /**
     * The first call only stamps the tick; more than 1000 ticks later the lane for paintIndex is
     * removed and the mode reverts, 8 to 1 or 11 to 8.
     */
    private final void checkRemovalTimer() {
        if(removalStart == 0) {
            removalStart = Enemy.currentTick();
            return;
        }
        if(Enemy.currentTick() > removalStart + 1000) {
            removalStart = 0;
            Main.removeLane(this, paintIndex);
            revertMode();
        }
    }
    
    /**
     * After 1000 ticks in a waiting mode the vehicle is repositioned. waitStart stays nonzero
     * until a free spot is found.
     */
    private final void checkWaitTimer() {
        if(waitStart == 0) {
            waitStart = Enemy.currentTick();
            return;
        }
        if(Enemy.currentTick() > waitStart + 1000)
            endWait();
    }
    
    /**
     * The player releases the sticky throttle before it is moved; if no spot is free, the next
     * timer check tries again.
     */
    private void endWait() {
        if(nodeKind == 0)
            throttleLatched = false;
        tryReposition();
    }
    
    private final void tryReposition() {
        if(findFreeSpot()) {
            waitStart = 0;
            revertMode();
            refreshParams();
            updateDistanceScore();
            // A maximal bestDistance makes the next 25-frame stall check record a baseline instead
            // of flagging no progress.
            if(mode == 1 || mode == 8)
                bestDistance = 0x7fffffff;
        }
    }
    
    /**
     * Scores branch branchIndex by the angle between its cell and the first other race car in the world within
     * NEIGHBOR_RANGE. With no such actor the score is near the int maximum, with jitter, so an
     * unobstructed branch wins.
     */
    private final int scoreCandidate(int branchIndex) {
        // getSpriteDelta gives the branch's waypoint, and getSpriteWidth and getSpriteHeight give
        // its tile.
        int branchWaypoint = Main.getSpriteDelta(getTable(), targetIndex, branchIndex);
        int waypointX = Main.getSpriteWidth(getTable(), branchWaypoint);
        int waypointY = Main.getSpriteHeight(getTable(), branchWaypoint);
        long toWaypoint = Main.subLong(Main.packTile(waypointX, waypointY), position);
        for(int carIndex = 0; carIndex < Main.racerCount; carIndex++) {
            Enemy car = Main.raceCars[carIndex];
            if(car == this || !car.inWorld)
                continue;
            long toCar = Main.subLong(car.position, position);
            if(Main.tileDistance(toCar) > NEIGHBOR_RANGE)
                continue;
            int carAngle = Main.angleOf(toCar);
            int waypointAngle = Main.angleOf(toWaypoint);
            // Only the first car in range counts, and its angle difference from the branch
            // direction is the score, so the branch pointing furthest from that car scores
            // highest.
            return Main.abs(angleDelta(waypointAngle, carAngle));
        }
        // Jitter from nextRandom(32) breaks ties between branches that have no car nearby.
        return 0x3fffffff + Main.nextRandom(32);
    }
    
    private final int chooseBestTarget() {
        int branchCount = Main.getSpriteOriginX(getTable(), targetIndex);
        // With no branches the course restarts at waypoint 0, and a single branch is taken without
        // scoring.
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
            // A score of 360 or less comes only from a nearby car, because the score with no car
            // nearby is far larger.
            if(branchScore <= 360)
                actorNearby = true;
        }
        // With a car nearby, boosts left, no active boost and a best score above 5, there is a 10
        // percent chance to boost, but only when the facing is within 15 degrees of the current
        // waypoint.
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
     * Mean of two degree angles across the seam: (350, 10) takes the first branch, giving (360 +
     * 360) >> 1 = 360 and so 0, and (10, 350) reaches the same through the second branch.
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
     * Same rule as angleDelta in quarter-degree units: (1400, 40) gives 1440 - 1400 + 40 = 80.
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
    
    /**
     * Only modes 0 and 1 react.
     */
    public final void requestRespawn() {
        enterRespawnMode();
    }
    
    /**
     * Tries the anchor cell, then cells 2, 4, 6 and 8 away in six directions: +x, -x, +y, -y and
     * the two diagonals with equal signs. The first free cell wins, and the car faces the anchor's
     * direction index.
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
     * Every cell of the 3x3 block must be free of blocking tiles and of piece codes 2 to 19,
     * including the codes hitPieceAt ignores, before Main.isCellFree is asked.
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
    
    /**
     * Places the car at the cell, stopped and facing headingDegrees; for the controlled race car
     * it also resets the shared motion state and marks everything dirty.
     */
    private final void setCellAndHold(int column, int row, int headingDegrees) {
        setPosition(Main.packTilePos(column, row));
        resetPose(headingDegrees, 0);
        if(Main.raceCars[Main.vehicleIndex] == this) {
            Main.resetMotion();
            Main.markAllDirty();
        }
    }
    
    private final void driveToWaypoints() {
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
        // Every 25 frames, no progress toward the same target sends the AI into respawn mode.
        if(!stalled && Main.frameNow % 25 == 0) {
            // The same target with no gain in squared distance since the last check counts as
            // stuck.
            if(targetIndex == bestTarget && waypointDistanceSquared >= bestDistance) {
                enterRespawnMode();
                return;
            }
            bestTarget = targetIndex;
            bestDistance = waypointDistanceSquared;
        }
        // Within two tiles the next waypoint is chosen, and steering below aims at it, while
        // waypointDistanceSquared keeps the old value.
        if(!stalled && waypointDistanceSquared <= SEARCH_RADIUS) {
            targetIndex = chooseBestTarget();
            int nextWaypointX = Main.getSpriteWidth(getTable(), targetIndex);
            int nextWaypointY = Main.getSpriteHeight(getTable(), targetIndex);
            long nextWaypoint = Main.packTile(nextWaypointX, nextWaypointY);
            toWaypoint = Main.subLong(nextWaypoint, position);
        }
        boolean nearlyStopped = false;
        // fixedMul(500, 500) is about 61 in 4096-based fixed point, the squared speed treated as
        // nearly stopped.
        if(speedSquared <= Main.fixedMul(500, 500)) {
            nearlyStopped = true;
            if(stoppedSince == 0)
                stoppedSince = Enemy.currentTick();
        }
        // Baseline inputs; the throttle and turn calls below add to thrust.
        thrust = 100;
        brakeForce = 0;
        brakeOn = false;
        // 360 minus the facing puts it in the convention of angleOf, then two averages with the
        // travel angle weight the facing 3 to 1: facing 0 and travel 40 give 20, then 10.
        int facingDegrees = 360 - (normalizeAngle(startHeading) >> 2);
        int headingError = Main.angleOf(velocity);
        headingError = averageHeading(facingDegrees, headingError);
        headingError = averageHeading(facingDegrees, headingError);
        headingError = angleDelta(headingError, Main.angleOf(toWaypoint));
        if(recentlyHit && stallCounter >= 0)
            stallCounter++;
        // throttleBackward first brakes until reversing starts, then the counter goes -1, -2 and
        // so on, turning right at -3 and -4 and left from -5 while still hitting; from -8 it
        // throttles forward and resets to 0 once no longer reversing.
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
        // A boost always throttles forward. Otherwise, a heading error over 10 at squared speed
        // above 25000 brakes when the error exceeds 20 and speed is at least topSpeed / 2, and
        // coasts otherwise; smaller errors throttle forward.
        if(boosted)
            throttleForward(speedSquared, nearlyStopped);
        else
        if(Main.abs(headingError) > 10 && speedSquared > 25000)
            if(Main.abs(headingError) > 20 && speedSquared >= topSpeed / 2)
                throttleBackward(speedSquared, nearlyStopped);
            else {
                brakeOn = false;
                brakeForce = stoppedSince = 0;
            }
        else
            throttleForward(speedSquared, nearlyStopped);
        // A 5-degree dead band keeps the steering still near the target; a negative error turns
        // right.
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
     * brakePower.
     */
    private void throttleForward(int speedSquared, boolean nearlyStopped) {
        if(!reversing) {
            // Up to lowBandSpeed adds baseAcceleration, up to 4 times lowBandSpeed adds
            // highAcceleration, then half of it below topSpeed, and nothing at or above it. With
            // lowBandSpeed 1000, squared speed 3000 gets highAcceleration.
            if(speedSquared < topSpeed)
                if(speedSquared <= lowBandSpeed)
                    thrust += baseAcceleration;
                else
                if(speedSquared <= lowBandSpeed << 2)
                    thrust += highAcceleration;
                else
                    thrust += highAcceleration >> 1;
        } else
        if(nearlyStopped && (brakeForce == 0 || currentTick() - stoppedSince > 600)) {
            // Switching direction needs near standstill and either zero brakeForce or more than
            // 600 ticks since stopping; otherwise reverse motion is braked with brakePower.
            reversing = false;
            stoppedSince = brakeForce = 0;
        } else {
            brakeOn  = true;
            brakeForce = brakePower;
        }
    }
    
    private final void drawSkidMarks() {
        if(!skidding)
            return;
        int tile = Main.getCellFlags(tileX(), tileY());
        // Tiles 12, 11 and 9 leave no marks, and zero rear corners mean there is no previous frame
        // to draw from.
        boolean leavesSkidMarks = tile != 12 && tile != 11 && tile != 9;
        if(!leavesSkidMarks || lastRearRight == 0L || lastRearLeft == 0L)
            return;
        // Each rear corner draws from last frame's spot to its current one.
        Main.drawJitterLine(0, lastRearRight, rearRight);
        Main.drawJitterLine(0, lastRearLeft, rearLeft);
    }
    
    /**
     * The mirror of throttleForward: it reverses at 3/4 power below half topSpeed, or switches from
     * forward to reverse when stopped.
     */
    private final void throttleBackward(int speedSquared, boolean nearlyStopped) { if(reversing){
        // No reverse thrust at or above half topSpeed; below it, the low band adds 3/4 of
        // baseAcceleration (400 gives 300) and higher speeds 3/4 of highAcceleration.
        if(speedSquared < topSpeed >> 1)
            if(speedSquared <= lowBandSpeed){
                thrust += baseAcceleration * 3 >> 2;
            } else {
                thrust += highAcceleration * 3 >> 2;
            }
    	} else {
        // Reverse starts under the same standstill and 600-tick rule as throttleForward; otherwise
        // forward motion is braked.
        if(nearlyStopped && (brakeForce == 0 || Enemy.currentTick() - stoppedSince > 600) && !isStalledStatic()) {
            reversing = true;
            stoppedSince = brakeForce = 0;
        } else {
            brakeOn  = true;
            brakeForce = brakePower;
        }
    	}
    }
    
    /**
     * The turn rate scales with speed up to fullTurnSpeed, so slow vehicles turn gently. After a hit
     * below speed 500, full rate is used so the vehicle can get free.
     */
    private final void turnLeft(int speedSquared) {
        // turnRateBase 8, fullTurnSpeed 2000 and squared speed 500 give -8 * 500 / 2000 = -2.
        int newTurnRate = -turnRateBase;
        if(speedSquared >= 500 || !recentlyHit)
            newTurnRate = newTurnRate * Main.min(fullTurnSpeed, speedSquared) / fullTurnSpeed;
        turnRate = newTurnRate;
        // Each turn adds 200 thrust, which also breaks the coasting balance in updateMotion.
        thrust += 200;
    }
    
    /**
     * Mirror of turnLeft, with a positive rate.
     */
    private final void turnRight(int speedSquared) {
        int newTurnRate = turnRateBase;
        if(speedSquared >= 500 || !recentlyHit)
            newTurnRate = newTurnRate * Main.min(fullTurnSpeed, speedSquared) / fullTurnSpeed;
        turnRate = newTurnRate;
        thrust += 200;
    }
    
    /**
     * Above squared speed 2000 it calls the throttle for the opposite direction with nearlyStopped
     * false, so it brakes and never switches direction; slower cars coast.
     */
    private final void brake(int speedSquared) {
    	if(speedSquared > 2000) {
            if(!reversing)
                throttleBackward(speedSquared, false);
            else
                throttleForward(speedSquared, false);
        }
    }
    
    private final void driveByKeys() {
        int speedSquared = Main.tileDistance(velocity);
        if(holding) {
            brake(speedSquared);
            return;
        }
        int keys  = keyState();
        boolean nearlyStopped = false;
        if(speedSquared <= Main.fixedMul(500, 500)) {
            nearlyStopped = true;
            if(stoppedSince == 0)
                stoppedSince = Enemy.currentTick();
        }
        thrust = 100;
        brakeForce = 0;
        brakeOn = false;
        // Key 42 starts a boost, within startBoost's limits.
        if(Main.isKeyHeld(42))
            startBoost();
        boolean pedalPressed = false;
        // Down or keys 55 to 57 brake or reverse; with sticky throttle they release the latch
        // first, so the forward block below is skipped unless accelerate is also held or a boost
        // is on.
        if((keys & 4) != 0 || Main.isKeyHeld(55) || Main.isKeyHeld(56) || Main.isKeyHeld(57)) {
            throttleBackward(speedSquared, nearlyStopped);
            pedalPressed = true;
            if(Main.stickyThrottle)
                throttleLatched = false;
        }
        // With sticky throttle the last accelerate press latches in throttleLatched until the brake is
        // pressed.
        if(Main.stickyThrottle && throttleLatched || boosted || (keys & 1) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(50) || Main.isKeyHeld(51) || Main.isKeyHeld(53)) {
            throttleForward(speedSquared, nearlyStopped);
            pedalPressed = true;
            if(Main.stickyThrottle)
                throttleLatched = true;
        }
        // With neither pedal, braking and the standstill stamp are cleared, which leaves thrust
        // 100 and brakeForce 0 to coast.
        if(!pedalPressed) {
            brakeOn = false;
            brakeForce = 0;
            stoppedSince = 0;
        }
        boolean turnPressed = false;
        // Steering is mirrored in reverse: bit 2 and keys 51, 54 and 57 turn left going forward
        // and right when reversing, and the next block does the opposite.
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
     * unitType above 3 uses entry 3, so unitType 5 gives 100.
     */
    private static int getTableBonus(int unitType) {
        return BONUS_TABLE[Main.min(3, unitType)];
    }
    
    /**
     * No boost in raceType -1, during a boost, or once boostCount reaches maxBoosts.
     */
    private void startBoost() {
        if(Main.raceType == -1 || boosted || boostCount >= maxBoosts)
            return;
        boosted  = true;
        boostTick = Main.frameNow;
        boostCount++;
        hasSpin = true;
        // Accelerations scale by (100 + bonus) percent, so bonus 150 turns 400 into 1000; topSpeed
        // rises by 20 percent, and spin is switched on.
        baseAcceleration   = baseAcceleration   * (100 + getTableBonus(unitType)) / 100;
        highAcceleration   = highAcceleration   * (100 + getTableBonus(unitType)) / 100;
        topSpeed = topSpeed * 120 / 100;
    }
    
    /**
     * Ends a boost by rereading the four boosted stats; brakePower and the other stats are left
     * alone.
     */
    private final void refreshParams() {
        hasSpin  = readSpin();
        baseAcceleration   = readBaseAcceleration();
        highAcceleration   = readHighAcceleration();
        topSpeed = readTopSpeed();
        boostTick = 0;
        boosted  = false;
    }
    
    /**
     * Angular damping at full thrust, one less than turnRateBase.
     */
    private final int getMinusRate() {
        return turnRateBase - 1;
    }
    
    /**
     * The player reads its stats from preset or player settings. Other vehicles read them from
     * row presetRow of table 16, except for nodeKind 1, 3 and 7, which keep the current unitType.
     */
    public final void loadStats() {
        if(isPlayer()) {
            unitType = Main.presetMode ? Main.presetVehicleType : Main.currentSlot;
        } else if(nodeKind != 3 && nodeKind != 1 && nodeKind != 7)
            unitType = Main.clampPositive(Main.getTableCell(16, presetRow, 0));
        // Every read below depends on unitType, so it is set first. Table 10 row unitType gives
        // length (column 3), width 4, turnRateBase 5, fullTurnSpeed 6, mass 7, grip 8, brake 9,
        // top speed 10, low band 11, accelerations 12 and 13, and range 14 and 15.
        brakePower = readBrakePower();
        turnRateBase = Main.getTableCell(10, unitType, 5);
        baseAcceleration = readBaseAcceleration();
        highAcceleration = readHighAcceleration();
        lowBandSpeed = readLowBandSpeed();
        topSpeed   = readTopSpeed();
        gripLimit = readGripLimit();
        fullTurnSpeed = Main.getTableCell(10, unitType, 6);
        carMass = Main.getTableCell(10, unitType, 7);
        maxBoosts   = readMaxBoosts();
        hasSpin  = readSpin();
        paintIndex    = readPaintIndex();
        length = readLength();
        width = readWidth();
        rangeMin = readMinRange();
        // The raw maximum range is doubled by * 32 / 16.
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
    
    /**
     * Non-player vehicles keep the paintIndex that configure set.
     */
    private final int readPaintIndex() {
        if(isPlayer())
            return Main.presetMode ? Main.presetStat(7) : Main.getSlotField(7);
        return paintIndex;
    }
    
    /**
     * Stat statIndex times percentPerPoint: the player reads preset or slot field statIndex, and
     * others read table 16 column statIndex + 1, column 0 being the unitType. Stat 3 at 10 per
     * point gives 30.
     */
    private final int statPercent(int statIndex, int percentPerPoint) {
        if(isPlayer())
            return Main.presetMode ? Main.presetStat(statIndex) * percentPerPoint : Main.getSlotField(statIndex) * percentPerPoint;
        else
            return Main.getTableCell(16, presetRow, statIndex + 1) * percentPerPoint;
    }
    
    /**
     * Spin is on when field 3, or table 16 column 4 for non-players, is positive.
     */
    private final boolean readSpin() {
        if(isPlayer())
            return Main.presetMode ? Main.presetStat(3) > 0 : Main.getSlotField(3) > 0;
        else
            return Main.getTableCell(16, presetRow, 4) > 0;
    }
    
    /**
     * Field 2 for the player, table 16 column 3 for others.
     */
    private final int readMaxBoosts() {
        if(isPlayer())
            return Main.presetMode ? Main.presetStat(2) : Main.getSlotField(2);
        else
            return Main.getTableCell(16, presetRow, 3);
    }
    
    /**
     * Base 500 with stat 5 at 2 and stat 4 at 1 gives 500 * (100 + 80 + 20) / 100 = 1000.
     */
    private final int readBrakePower() {
        return Main.getTableCell(10, unitType, 9) * (100 + statPercent(5, 40) + statPercent(4, 20)) / 100;
    }
    
    /**
     * Each upgradeLevel adds 10 percent, as does each point of stats 0 and 1.
     */
    private final int readBaseAcceleration() {
        return Main.getTableCell(10, unitType, 12) * (100 + upgradeLevel * 10 + statPercent(0, 10) + statPercent(1, 10)) / 100;
    }
    
    /**
     * Same percentages as readBaseAcceleration, applied to column 13.
     */
    private final int readHighAcceleration() {
        return Main.getTableCell(10, unitType, 13) * (100 + upgradeLevel * 10 + statPercent(0, 10) + statPercent(1, 10)) / 100;
    }
    
    /**
     * Only stat 1 raises the low band, by 10 percent per point.
     */
    private final int readLowBandSpeed() {
        return Main.getTableCell(10, unitType, 11) * (100 + statPercent(1, 10)) / 100;
    }
    
    /**
     * Stat 0 adds 5 percent per point to topSpeed.
     */
    private final int readTopSpeed() {
        return Main.getTableCell(10, unitType, 10) * (100 + statPercent(0, 5)) / 100;
    }
    
    /**
     * Stat 4 adds 15 percent per point to gripLimit.
     */
    private final int readGripLimit() {
        return Main.getTableCell(10, unitType, 8) * (100 + statPercent(4, 15)) / 100;
    }


}
