/*
 * Enemy sprite for a tile-based MIDP game, built either from a level record (patrolling, shooting
 * or melee enemies) or from a list of waypoints (a path-following enemy). setTarget stores the
 * player position that move's attack, turn and chase checks read, so it should come before move in
 * a tick. move steps the frame-gated animation and runs the behaviour picked by kind and mode, and
 * update drives the two-second hurt blink. die starts the shared static explosion and marks the
 * sprite dead; later move calls play the explosion out and then park the sprite off-screen as
 * inactive. probe reports the map cells under the sprite's edges and centre.
 */
package base;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Two animation slots are used: slot 0 for walking or idle, slot 1 for attack or death.
 */
public final class EnemySprite extends Sprite {

    /**
     * Selects the branch in move: 0 patrols and reverses only when turnPending is set, 1 patrols
     * with behaviour picked by mode, 7 follows the waypoint path.
     */
    public int kind;
    /**
     * 1 moves along x between minBound and maxBound, 0 along y.
     */
    private int axis;
    public int variant;
    /**
     * For kind 1: 0 plain patrol, 1 patrol that fires a Shot, 2 melee that turns to face a near
     * player; set from the enemy type in the first constructor.
     */
    public int mode;
    public int startX;
    public int startY;
    /**
     * Patrol limits in pixels on the active axis, copied from the x or y bounds in the
     * constructor.
     */
    public int minBound;
    public int maxBound;
    private int minXBound;
    private int minYBound;
    private int maxXBound;
    private int maxYBound;
    /**
     * Set through this public field to make a kind 0 enemy reverse; move consumes and clears it on
     * the next tick.
     */
    public boolean turnPending;
    public Shot shot;
    /**
     * reloadCount counts up to reloadLimit in the shooting patrol and a shot is only armed once it
     * is full; both start at 100, so the first shot needs no wait.
     */
    private int reloadLimit;
    private int reloadCount;
    /**
     * True once the shot has been released and is flying; move then updates it each tick, even
     * after the owner dies.
     */
    public boolean firing;
    public boolean spawned;
    // the shot has ended its flight
    public boolean shotDone;
    // ticks since the shot was let go, and the tick on which its flight frames step on
    public int frameTick;
    public int shotFrame = 1;
    // the health that a touch or a shot takes
    public int attackPower = 1;
    /**
     * Per-tick path step of a waypoint enemy: pathDx carries the x direction, pathDy is a
     * magnitude whose sign comes from dirY, and each becomes 0 when its coordinate reaches the
     * current waypoint.
     */
    public int pathDx;
    public int pathDy;
    public int speedX;
    public int speedY;
    /**
     * True during an attack wind-up, counted by shotTimer up to attackFrames; the shooter and the
     * melee enemy stand still meanwhile.
     */
    public boolean shooting;
    public int shotTimer;
    /**
     * Melee cooldown: after a strike canAttack stays false until cooldownTimer reaches
     * attackCooldown ticks.
     */
    public boolean canAttack;
    public int attackCooldown;
    public int cooldownTimer;
    /**
     * Length in ticks of an attack wind-up, derived in the constructor from the attack frame
     * gates.
     */
    public int attackFrames;
    /**
     * Counts ticks between melee turns toward the player; a turn happens once it exceeds 10.
     */
    private int turnTimer;
    public boolean attackReady;
    public boolean idle;
    /**
     * Per animation slot: the frame sequence and how many calls each frame is held (see
     * nextFrame).
     */
    private int[][] animSeqs;
    private int[][] frameGates;
    private int frameCounter;
    private int currentAnim;
    private int initialAnim;
    private int walkAnim;
    private int attackAnim;
    private int idleAnim;
    private int deathAnim;
    public int walkLength;
    public int[] walkSequence;
    public int attackLength;
    public int[] attackSequence;
    private boolean active;
    private boolean dead;
    public boolean deathHandled;
    /**
     * One explosion shared by every enemy, so deaths that overlap drive the same effect.
     */
    public static Explosion explosionFx = new Explosion();
    private boolean hurt;
    /**
     * Time the hurt state began; 0 while not hurt.
     */
    private long hurtTime;
    public int hitsLeft;
    /**
     * Flat list of x,y pixel pairs, read as pairs 0 to waypointCount-1; waypointIndex is the
     * waypoint being approached.
     */
    private int[] waypoints;
    private int waypointCount;
    private int waypointIndex;
    private boolean chasing;
    /**
     * Fractional vertical step in 1/1024 pixel per tick; fracAccum carries the leftover and
     * fracTicks counts ticks since the last whole pixel.
     */
    int stepRemainder;
    int fracAccum;
    int fracTicks;
    /**
     * +1 when the leg goes down, -1 otherwise, including a level leg.
     */
    int dirY;
    /**
     * Calls the sprite stays shown and hidden in each hurt blink phase, counted by blinkTicks;
     * visibleState is the current phase.
     */
    int openTicks;
    int closedTicks;
    int blinkTicks;
    boolean visibleState;
    /**
     * Last player position given to setTarget.
     */
    private int targetX;
    private int targetY;
    /**
     * Single result object reused by every probe call.
     */
    Contacts contact;

    /**
     * Layout of data: [1] enemy type, [2] and [3] frame width and height, [4] kind, [5] and [6]
     * start tile, [7] variant, [8] to [11] min x, min y, max x, max y tiles, [12] walk frame count
     * n followed by n frames, then the attack frame count and its frames. Tile values are scaled
     * to pixels by tileWidth and tileHeight.
     */
    public EnemySprite(byte data[], int tileWidth, int tileHeight) {
        // A 1x1 placeholder lets the super call run before the real sheet is loaded.
        super(Image.createImage(1, 1));
        mode = 0;
        turnPending = false;
        reloadLimit = 100;
        reloadCount = 100;
        firing = false;
        spawned = true;
        shooting = false;
        shotTimer = 0;
        canAttack = true;
        attackCooldown = 10;
        cooldownTimer = 0;
        attackFrames = 10;
        turnTimer = 0;
        attackReady = false;
        idle = true;
        currentAnim = -1;
        initialAnim = 2;
        walkAnim = 0;
        attackAnim = 1;
        idleAnim = 0;
        deathAnim = 1;
        active = true;
        dead = false;
        deathHandled = false;
        hurt = false;
        hitsLeft = 2;
        chasing = false;
        stepRemainder = 0;
        fracAccum = 0;
        fracTicks = 0;
        dirY = 0;
        openTicks = 1;
        closedTicks = 1;
        blinkTicks = 0;
        visibleState = true;
        targetX = 0;
        targetY = 0;
        contact = new Contacts();
        int enemyType = data[1];
        String imagePath;
        // The type decides image, hit count and mode; types 21 and 30 are not idle and take mode 2
        // and 1.
        switch (data[1]) {
            case 21:
                imagePath = "/res/img/ded.png";
                hitsLeft = 3;
                mode = 2;
                idle = false;
                break;

            case 18:
                imagePath = "/res/img/spider.png";
                break;

            case 30:
                imagePath = "/res/img/dragon.png";
                hitsLeft = 4;
                idle = false;
                mode = 1;
                break;

            default:
                imagePath = "/res/img/enemy2.png";
                break;
        }
        // A failed image load is only logged and the sprite keeps the placeholder image.
        try {
            Image image = Image.createImage(imagePath);
            setImage(image, data[2], data[3]);
            // MicroEmulator 2.0.4: setImage keeps the old 1x1 collision rectangle
            defineCollisionRectangle(0, 0, data[2], data[3]);
        } catch (Exception exception) {
            System.out.println("enemy error");
            exception.printStackTrace();
        }
        // An index past the end of data is caught below and only logged, leaving the later fields
        // at their defaults.
        try {
            kind = data[4];
            startX = data[5] * tileWidth;
            startY = data[6] * tileHeight;
            variant = data[7];
            minXBound = data[8] * tileWidth;
            minYBound = data[9] * tileHeight;
            maxXBound = data[10] * tileWidth;
            maxYBound = data[11] * tileHeight;
            // These types sit 2 pixels lower, along with their y limits.
            if (enemyType == 30 || enemyType == 6 || enemyType == 21) {
                startY += 2;
                minYBound += 2;
                maxYBound += 2;
            }
            walkLength = data[12];
            walkSequence = new int[walkLength];
            for (int i = 0; i < walkLength; i++) {
                walkSequence[i] = data[13 + i];
            }

            // The attack count follows the walk frames: with walkLength 4 it is data[17] and its
            // frames start at data[18].
            attackLength = data[13 + walkLength];
            attackSequence = new int[attackLength];
            for (int i = 0; i < attackLength; i++) {
                attackSequence[i] = data[14 + walkLength + i];
            }

            setSpeed(2, 2);
            setPosition(startX, startY);
            // Variants 0 and 1 patrol vertically, any other variant horizontally.
            if (variant != 1 && variant != 0) {
                axis = 1;
                minBound = minXBound;
                maxBound = maxXBound;
            } else {
                axis = 0;
                minBound = minYBound;
                maxBound = maxYBound;
            }
            // initialAnim is 2, so two slots: walk in 0, attack in 1.
            allocAnims(initialAnim);
            int walkGates[] = {2};
            int attackGates[] = {2};
            if (enemyType == 6 || enemyType == 30) {
                walkGates[0] = 3;
                attackGates[0] = 6;
            }
            // Per-frame gates for the type 21 attack; they apply frame by frame only when its
            // attack sequence has four frames (see nextFrame).
            int longAttackGates[] = {2, 2, 4, 2};
            // attackFrames becomes 10 plus the gate sum: 12 normally, 16 for types 6 and 30.
            for (int i = 0; i < attackGates.length; i++) {
                attackFrames += attackGates[i];
            }

            setFrames(walkAnim, walkSequence);
            setFrameGates(walkAnim, walkGates);
            setFrames(attackAnim, attackSequence);
            if (enemyType == 21)
                setFrameGates(attackAnim, longAttackGates);
            else
                setFrameGates(attackAnim, attackGates);
            // Mode 2 times the attack by the long gates instead: 2+2+4+2 = 10 ticks.
            if (mode == 2) {
                attackFrames = 0;
                for (int i = 0; i < longAttackGates.length; i++) {
                    attackFrames += longAttackGates[i];
                }

            }
            // Variants 0 and 2 start mirrored.
            if (variant != 0 && variant != 2) {
                playAnim(walkAnim, true);
            } else {
                playAnim(walkAnim, false);
            }
            // setTransform keeps the reference pixel in place, so mirroring pivots on the centre,
            // or for mode 2 on a point 10 pixels in from the right edge.
            defineReferencePixel(getWidth() / 2, getHeight() / 2);
            if (mode == 2)
                defineReferencePixel(getWidth() - 10, getHeight() / 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a waypoint follower: enemyType picks only the image, data holds x,y tile pairs scaled
     * to pixels, and pointCount is how many pairs form the loop. The sprite starts on the first
     * waypoint, does not move until setTarget sees the player near, and shows frame 3 until then.
     */
    public EnemySprite(int enemyType, int frameWidth, int frameHeight, int pointCount, byte data[], int tileWidth, int tileHeight) {
        super(Image.createImage(1, 1));
        mode = 0;
        turnPending = false;
        reloadLimit = 100;
        reloadCount = 100;
        firing = false;
        spawned = true;
        shooting = false;
        shotTimer = 0;
        canAttack = true;
        attackCooldown = 10;
        cooldownTimer = 0;
        attackFrames = 10;
        turnTimer = 0;
        attackReady = false;
        idle = true;
        currentAnim = -1;
        initialAnim = 2;
        walkAnim = 0;
        attackAnim = 1;
        idleAnim = 0;
        deathAnim = 1;
        active = true;
        dead = false;
        deathHandled = false;
        hurt = false;
        hitsLeft = 2;
        chasing = false;
        stepRemainder = 0;
        fracAccum = 0;
        fracTicks = 0;
        dirY = 0;
        openTicks = 1;
        closedTicks = 1;
        blinkTicks = 0;
        visibleState = true;
        targetX = 0;
        targetY = 0;
        contact = new Contacts();
        String imagePath;
        switch (enemyType) {
            case 20:
                imagePath = "/res/img/bat.png";
                break;

            case 5:
                imagePath = "/res/img/SpiderEnemy1.png";
                break;

            case 6:
                imagePath = "/res/img/DragonEnemy.png";
                break;

            default:
                imagePath = "/res/img/bat.png";
                break;
        }
        idle = false;
        // An odd data length leaves the last slot at 0.
        waypoints = new int[data.length];
        for (int i = 0; i < data.length / 2; i++) {
            waypoints[2 * i] = data[2 * i] * tileWidth;
            waypoints[2 * i + 1] = data[2 * i + 1] * tileHeight;
        }

        waypointCount = pointCount;
        try {
            Image image = Image.createImage(imagePath);
            setImage(image, frameWidth, frameHeight);
            // MicroEmulator 2.0.4: setImage keeps the old 1x1 collision rectangle
            defineCollisionRectangle(0, 0, frameWidth, frameHeight);
            // kind and speedX must be set before advanceWaypoint, which divides by speedX and
            // places the sprite.
            waypointIndex = 0;
            kind = 7;
            speedX = 3;
            advanceWaypoint();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Slot 0 cycles frames 0 to 2 as the flying animation; slot 1 holds frame 3.
        allocAnims(initialAnim);
        int idleGates[] = {2};
        int deathGates[] = {2};
        int idleFrames[] = {
                0, 1, 2
        };
        int deathFrames[] = {
                3
        };
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
        setFrames(idleAnim, idleFrames);
        setFrameGates(idleAnim, idleGates);
        setFrames(deathAnim, deathFrames);
        setFrameGates(deathAnim, deathGates);
        playAnim(deathAnim, true);
    }

    /**
     * Snaps the sprite onto the waypoint just reached and plans the straight leg to the next one,
     * wrapping to index 0 after the last; waypointIndex then names the leg's target. x moves
     * speedX pixels a tick, and y is spread over the same number of ticks as a whole pathDy plus a
     * 1/1024 remainder.
     */
    private void advanceWaypoint() {

        pathDx = speedX;
        stepRemainder = 0;
        fracAccum = 0;
        fracTicks = 0;
        int nextIndex = waypointIndex + 1;
        if (nextIndex == waypointCount)
            nextIndex = 0;
        // Example: from (0,0) to (30,5) with speed 3: dxSteps 10, remDy 5120, avgDy 512, pathDy 0,
        // stepRemainder 512, so y gains one pixel every second tick and 5 over the leg.
        int axisDx = Math.abs(waypoints[2 * nextIndex] - waypoints[2 * waypointIndex]);
        int dxSteps = axisDx / pathDx;
        setPosition(waypoints[2 * waypointIndex], waypoints[2 * waypointIndex + 1]);
        if (dxSteps != 0) {
            // vertical step per horizontal step, in 1/1024 units
            int remDy = Math.abs(waypoints[2 * nextIndex + 1] - waypoints[2 * waypointIndex + 1]) << 10;
            int avgDy = remDy / dxSteps;
            pathDy = Math.abs(waypoints[2 * nextIndex + 1] - waypoints[2 * waypointIndex + 1]) / dxSteps;
            stepRemainder = Math.abs(avgDy - (pathDy << 10));
        } else {
            // Less than one x step apart, the leg is taken as vertical at speedX pixels a tick.
            pathDx = 0;
            pathDy = speedX;
        }
        if (waypoints[2 * nextIndex] > waypoints[2 * waypointIndex]) {
            pathDx = Math.abs(pathDx);
        } else {
            pathDx = -Math.abs(pathDx);
        }
        pathDy = Math.abs(pathDy);
        if (waypoints[2 * nextIndex + 1] > waypoints[2 * waypointIndex + 1]) {
            dirY = 1;
        } else {
            dirY = -1;
        }
        waypointIndex = nextIndex;
    }

    /**
     * Entering the hurt state starts the blink in its hidden phase; leaving it shows the sprite.
     */
    public final void setHurt(boolean flag) {
        hurt = flag;
        if (flag) {
            hurtTime = System.currentTimeMillis();
            visibleState = false;
            blinkTicks = 0;
        } else {
            hurtTime = 0L;
            setVisible(true);
        }
    }

    public final void update() {
        // Ends the hurt state 2 seconds after it began. While not hurt hurtTime is 0, so this also
        // runs on every call and keeps the sprite visible.
        if (System.currentTimeMillis() - hurtTime > 2000L)
            setHurt(false);
        if (isHurt()) {
            // With openTicks and closedTicks of 1, blinkTicks must reach 2 to exceed 1, so the
            // sprite is shown for two calls and hidden for two.
            if (visibleState) {
                setVisible(true);
                blinkTicks++;
                if (blinkTicks > openTicks) {
                    visibleState = false;
                    blinkTicks = 0;
                }
            } else {
                setVisible(false);
                blinkTicks++;
                if (blinkTicks > closedTicks) {
                    blinkTicks = 0;
                    visibleState = true;
                }
            }
        }
    }

    public final boolean isHurt() {
        return hurt;
    }

    /**
     * Records the player position on every call, but the visibility and chase updates run only
     * while not hurt, so the hurt blink is left alone.
     */
    public final void setTarget(int playerX, int playerY) {

        if (!isHurt()) {
            setVisible(true);
            boolean inViewX = (getX() + getWidth() >= playerX - 256) && (getX() <= playerX + 256);
            boolean inViewY = (getY() + getHeight() >= playerY - 320) && (getY() <= playerY + 320);
            if (inViewX && inViewY)
                setVisible(true);

            // waypoint enemy starts following its path once the player is near
            if (kind == 7) {
                // Chasing starts when the sprite centre is within 64 pixels horizontally and 80
                // vertically of the player, and is never turned off here; the idle animation is
                // mirrored when the path heads right.
                boolean nearX = (getX() + getWidth() / 2 >= playerX - 64) && (getX() + getWidth() / 2 <= playerX + 64);
                boolean nearY = (getY() + getHeight() / 2 >= playerY - 80) && (getY() + getHeight() / 2 <= playerY + 80);
                if (nearX && nearY) {
                    chasing = true;
                    if (pathDx > 0)
                        playAnim(idleAnim, false);
                    else
                        playAnim(idleAnim, true);
                }
            }
        }
        targetX = playerX;
        targetY = playerY;
    }

    /**
     * Advances one tick. A dead sprite only plays out the explosion; an inactive one does nothing.
     */
    public final void move() {
        if (!isActive() || isDead()) {
            if (isDead()) {
                // With a 4-frame explosion the enemy hides once frameTicks exceeds 4 and is
                // removed by kill once it exceeds 8.
                explosionFx.nextFrame();
                if (explosionFx.frameTicks > 2 * explosionFx.frames.length) {
                    explosionFx.reset();
                    explosionFx.finished = true;
                    kill();
                } else if (explosionFx.frameTicks > 2 * explosionFx.frames.length / 2)
                    setVisible(false);
                // a shot already fired keeps flying after its owner died
                if (mode == 1 && shot != null && !shot.stopped) {
                    if (firing) {
                        shot.update();
                        shotDone = shot.stopped;
                        return;
                    }
                    // A shot still in its wind-up is stopped instead.
                    shot.stopped = true;
                }
            }
            return;
        }
        try {
            // Animation errors are ignored so movement still runs.
            nextFrame();
        } catch (Exception exception) {
        }

        if (kind == 1) {
            if (mode == 1) {
                if (axis == 1) {
                    if (reloadCount < reloadLimit)
                        reloadCount++;
                    if (firing) {
                        shot.update();
                        shotDone = shot.stopped;
                        frameTick++;
                    }
                    // The shooter halts during the wind-up.
                    if (!shooting)
                        move(speedX, 0);
                    // attackReady set on an earlier tick arms a new shot: direction 2 when moving
                    // left, otherwise 3, placed near the edge the enemy faces, and flipped about
                    // its centre for direction 3.
                    if (attackReady && !isDead()) {
                        int shotDir = 3;
                        if (speedX < 0)
                            shotDir = 2;
                        shot = new Shot(shotDir, 15, 5, Math.abs(speedX) + 1);
                        spawned = true;
                        shotDone = false;
                        if (shotDir == 2)
                            shot.setPosition(getX() + 5, getY() + 6);
                        else
                            shot.setPosition((getX() + getWidth()) - 15, getY() + 6);
                        if (shotDir == 3) {
                            shot.defineReferencePixel(shot.getWidth() / 2, shot.getHeight() / 2);
                            shot.flip();
                        }
                        shooting = true;
                        shotTimer = 0;
                        shot.setVisible(true);
                        attackReady = false;
                        shot.stopped = false;
                        // Restarts the reload wait of reloadLimit ticks.
                        reloadCount = 0;
                    }
                    // release the shot once the attack animation is over
                    if (shooting) {
                        // After attackFrames ticks of wind-up the shot is released and its flight
                        // tick count restarts.
                        if (shotTimer == attackFrames) {
                            shotTimer = 0;
                            shooting = false;
                            firing = true;
                            frameTick = 0;
                            shot.nextFrame();
                        }
                        if (speedX >= 0)
                            playAnim(attackAnim, false);
                        else
                            playAnim(attackAnim, true);
                        shotTimer++;
                    }
                    // Arms an attack when the player is within 64 pixels of the centre
                    // horizontally and two sprite heights vertically, the reload is full, and the
                    // player is not behind: (targetX - getX()) / speedX is negative only on the
                    // far side, and with speedX 2 a target 1 pixel behind gives -1/2 = 0, which
                    // still counts.
                    if (Math.abs(targetX - (getX() + getWidth() / 2)) <= 64 && Math.abs(targetY - (getY() + getHeight() / 2)) <= 2 * getHeight() && reloadCount >= reloadLimit && (targetX - getX()) / speedX >= 0 && !shooting)
                        attackReady = true;
                    // Reversal waits while an attack winds up.
                    if ((getX() >= maxBound || getX() <= minBound) && !shooting)
                        speedX = -speedX;
                    if (!shooting) {
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                    }
                }
            } else if (mode == 0) {
                if (axis == 1) {
                    move(speedX, 0);
                    // Only the horizontal patrol updates its mirroring; the vertical one just
                    // flips speedY.
                    if (getX() >= maxBound || getX() <= minBound) {
                        speedX = -speedX;
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                    }
                } else {
                    move(0, speedY);
                    if (getY() >= maxBound || getY() <= minBound)
                        speedY = -speedY;
                }
            } else if (mode == 2) {
                // The player counts as near within 50 pixels horizontally and 30 vertically of the
                // centre.
                boolean playerNear = false;
                if (Math.abs(targetX - (getX() + getWidth() / 2)) <= 50 && Math.abs(targetY - (getY() + getHeight() / 2)) <= 30)
                    playerNear = true;
                if (!shooting) {
                    boolean canMove = true;
                    // Outside its limits the enemy reverses unless the player is near; then it
                    // holds position and turns to face the player.
                    if (getX() > maxBound || getX() < minBound) {
                        if (!playerNear) {
                            speedX = -speedX;
                            if (speedX > 0)
                                playAnim(walkAnim, false);
                            else
                                playAnim(walkAnim, true);
                        } else {
                            canMove = false;
                            // The new speed is the sign of the gap times |speedX|, since |d| / d
                            // is +1 or -1.
                            if (turnTimer > 10) {
                                if (targetX != getX() + getWidth() / 2)
                                    speedX = Math.abs(targetX - (getX() + getWidth() / 2)) / (targetX - (getX() + getWidth() / 2)) * Math.abs(speedX);
                                else
                                    speedX = Math.abs(speedX);
                                turnTimer = 0;
                            }
                            turnTimer++;
                            if (speedX > 0)
                                playAnim(walkAnim, false);
                            else
                                playAnim(walkAnim, true);
                        }
                    } else if (playerNear) {
                        // turn towards the player
                        if (turnTimer > 10) {
                            if (targetX != getX() + getWidth() / 2)
                                speedX = Math.abs(targetX - (getX() + getWidth() / 2)) / (targetX - (getX() + getWidth() / 2)) * Math.abs(speedX);
                            turnTimer = 0;
                        }
                        turnTimer++;
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                    }
                    // canMove is false only while standing outside the limits with the player
                    // near.
                    if (canMove)
                        move(speedX, 0);
                }
                // Strikes when the player is within one sprite width horizontally and half a
                // height vertically and the cooldown is over.
                if (canAttack && !shooting && Math.abs(targetX - (getX() + getWidth() / 2)) <= getWidth() && Math.abs(targetY - (getY() + getHeight() / 2)) <= getHeight() / 2) {
                    shooting = true;
                    shotTimer = 0;
                    if (speedX > 0)
                        playAnim(attackAnim, false);
                    else
                        playAnim(attackAnim, true);
                }
                if (!canAttack) {
                    cooldownTimer++;
                    if (cooldownTimer >= attackCooldown) {
                        canAttack = true;
                        cooldownTimer = 0;
                    }
                }
                // When the wind-up ends the cooldown starts and the walk animation resumes.
                if (shooting) {
                    shotTimer++;
                    if (shotTimer >= attackFrames) {
                        shooting = false;
                        shotTimer = 0;
                        canAttack = false;
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                    }
                }
            }
        }
        // Moves every tick on its axis and reverses only when turnPending is set; modes 0 and 1
        // behave the same.
        if (kind == 0) {
            if (mode == 1) {
                if (axis == 1) {
                    if (turnPending) {
                        speedX = -speedX;
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                        turnPending = false;
                    }
                    move(speedX, 0);
                }
                if (axis == 0) {
                    if (turnPending) {
                        speedY = -speedY;
                        if (speedY > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                        turnPending = false;
                    }
                    move(0, speedY);
                }
            } else if (mode == 0) {
                if (axis == 1) {
                    if (turnPending) {
                        speedX = -speedX;
                        if (speedX > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                        turnPending = false;
                    }
                    move(speedX, 0);
                }
                if (axis == 0) {
                    if (turnPending) {
                        speedY = -speedY;
                        if (speedY > 0)
                            playAnim(walkAnim, false);
                        else
                            playAnim(walkAnim, true);
                        turnPending = false;
                    }
                    move(0, speedY);
                }
            }
        }
        // Waypoint follower, with the same step in modes 0 and 1. y gains pathDy plus the whole
        // pixels of progress; progress grows by stepRemainder each tick until it reaches 1024, and
        // the excess carries over in fracAccum.
        if (kind == 7 && chasing) {
            if (mode == 0) {
                fracTicks++;
                int progress = stepRemainder * fracTicks + fracAccum;
                move(pathDx, dirY * (pathDy + (progress >> 10)));
                if (progress >= 1024) {
                    fracAccum = progress - 1024;
                    fracTicks = 0;
                }
                // A coordinate counts as arrived within 0 to 3 pixels past the waypoint; this
                // 4-pixel window cannot be stepped over by the 3-pixel x stride.
                if (getX() >= waypoints[2 * waypointIndex] && getX() <= waypoints[2 * waypointIndex] + 3)
                    pathDx = 0;
                if (getY() >= waypoints[2 * waypointIndex + 1] && getY() <= waypoints[2 * waypointIndex + 1] + 3)
                    pathDy = 0;
                // Both axes have arrived: snap to the waypoint, plan the next leg and face it,
                // mirrored when heading right.
                if (pathDx == 0 && pathDy == 0) {
                    advanceWaypoint();
                    playAnim(idleAnim, pathDx <= 0);
                }
            } else if (mode == 1) {
                fracTicks++;
                int progress = stepRemainder * fracTicks + fracAccum;
                move(pathDx, dirY * (pathDy + (progress >> 10)));
                if (progress >= 1024) {
                    fracAccum = progress - 1024;
                    fracTicks = 0;
                }
                if (getX() >= waypoints[2 * waypointIndex] && getX() <= waypoints[2 * waypointIndex] + 3)
                    pathDx = 0;
                if (getY() >= waypoints[2 * waypointIndex + 1] && getY() <= waypoints[2 * waypointIndex + 1] + 3)
                    pathDy = 0;
                if (pathDx == 0 && pathDy == 0) {
                    advanceWaypoint();
                    playAnim(idleAnim, pathDx <= 0);
                }
            }
        }
    }

    /**
     * Runs once: hides an unreleased shot off-screen (a missing shot throws and is ignored),
     * restarts the shared explosion at the centre, shifted 10 pixels against the walking direction
     * for mode 2, and marks the enemy dead so move plays the explosion.
     */
    public final void die() {
        if (!deathHandled) {
            try {
                if (!firing) {
                    shot.setVisible(false);
                    shot.setPosition(-100, -100);
                }
            } catch (Exception exception) {
            }
            if (explosionFx == null)
                explosionFx = new Explosion();
            else
                explosionFx.reset();
            if (mode != 2)
                explosionFx.start(getX() + getWidth() / 2, getY() + getHeight() / 2, 0);
            else if (speedX > 0)
                explosionFx.start(getX() + getWidth() / 2 - 10, getY() + getHeight() / 2, 0);
            else
                explosionFx.start(getX() + getWidth() / 2 + 10, getY() + getHeight() / 2, 0);
            markDead();
            deathHandled = true;
        }
    }

    /**
     * Parks the sprite off-screen, stopped and inactive.
     */
    private void kill() {
        setVisible(false);
        setPosition(-100, -100);
        setSpeed(0, 0);
        active = false;
    }

    private void setSpeed(int x, int y) {
        speedX = x;
        speedY = y;
    }

    /**
     * Samples the map tile under points on the top, left, right and centre of the sprite; a
     * negative index skips that lookup. Returns null when every value read is 0, otherwise the
     * shared contact object, which the next call overwrites.
     */
    public final Contacts probe(ScrollMap map) {
        contact.clear();
        contact.headCell = map.tileIndexAt(getX() + getWidth() / 2, getY());
        contact.leftCell = map.tileIndexAt(getX(), getY() + getHeight() / 2);
        contact.rightCell = map.tileIndexAt(getX() + getWidth(), getY() + getHeight() / 2);
        contact.feetCell = map.tileIndexAt(getX() + getWidth(), getY() + getHeight() / 2);
        contact.bodyCell = map.tileIndexAt(getX() + getWidth() / 2, getY() + getHeight() / 2);
        if (contact.headCell >= 0)
            contact.head = map.getCell(contact.headCell);
        if (contact.leftCell >= 0)
            contact.left = map.getCell(contact.leftCell);
        if (contact.rightCell >= 0)
            contact.right = map.getCell(contact.rightCell);
        if (contact.feetCell >= 0)
            contact.feet = map.getCell(contact.feetCell);
        if (contact.bodyCell >= 0)
            contact.body = map.getCell(contact.bodyCell);
        if (contact.head == 0 && contact.left == 0 && contact.right == 0 && contact.feet == 0 &&
                contact.body == 0)
            return null;
        else
            return contact;
    }


    public final String toString() {
        return "fds";
    }

    /**
     * Allocates count empty slots that setFrames and setFrameGates fill.
     */
    private void allocAnims(int count) {
        animSeqs = new int[count][];
        frameGates = new int[count][];
    }

    private void setFrames(int anim, int frames[]) {
        if (anim >= 0 && anim < animSeqs.length) {
            animSeqs[anim] = frames;
            frameCounter = 0;
        }
    }

    private void setFrameGates(int anim, int gates[]) {
        if (anim >= 0 && anim < frameGates.length)
            frameGates[anim] = gates;
    }

    /**
     * Passing false applies TRANS_MIRROR. The transform is set on every call, but the sequence is
     * swapped and restarted only when anim changes, so calling this each tick does not restart the
     * animation.
     */
    private void playAnim(int anim, boolean unmirrored) {
        try {
            if (!unmirrored)
                setTransform(TRANS_MIRROR);
            else
                setTransform(TRANS_NONE);
            if (anim >= 0 && anim < animSeqs.length && anim != currentAnim) {
                currentAnim = anim;
                setFrameSequence(animSeqs[anim]);
                frameCounter = 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Holds each frame for its gate count of calls. A gate array whose length differs from the
     * sequence uses gates[0] for every frame; one of equal length gives each frame its own count,
     * so type 21's {2,2,4,2} holds the third attack frame for 4 calls. A slot without gates
     * advances on every call.
     */
    public final void nextFrame() {
        // frames advance only after the gate's number of ticks
        if (frameGates[currentAnim] != null) {
            if (frameGates[currentAnim].length != animSeqs[currentAnim].length) {
                if (++frameCounter != frameGates[currentAnim][0])
                    return;
            } else {
                if (++frameCounter != frameGates[currentAnim][getFrame()])
                    return;
            }
            frameCounter = 0;
        }
        super.nextFrame();
    }

    private void markDead() {
        dead = true;
    }

    public final boolean isDead() {
        return dead;
    }

    public final boolean isActive() {
        return active;
    }
}
