/*
 * Runs the jumping-ball game's rules on shared static state: the mode, a numeric state code, the
 * current level's parameters and three bonus-object slots. The constructor must run first, since
 * it sets instance, creates the players and fills objects. resetGame loads a level row from
 * JumpTables through loadLevel and sets state 1. GameLoop then calls update once per frame, which
 * spawns balls and objects, moves everything, checks bed hits and collisions, and finally ends the
 * round, levels up or wins. In any mode but 0, pause, resume, retry, round-end and abort send a
 * type-1 command packet to the peer, and the best level is kept in record 1 of the "level" record
 * store.
 */
package cc.jmap.btgames.jump;

import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BluetoothClient;
import unnamed.BluetoothServer;
import unnamed.Packet;

public final class GameLogic {
    public static GameLogic instance = null;
    /**
     * Lives left in level 10: resetGame sets 5, and update ends the round once it drops below
     * zero.
     */
    public static int retryCount = 0;
    /**
     * 0 is the single-player mode: the constructor then makes no SlaveBallManager and sendCommand
     * sends nothing. Any other value plays against a peer.
     */
    public static int gameMode = 2;
    /**
     * Game state code. update acts only in 1; pauseGame sets 2, pauseByPeer 3, onBtError 4,
     * endRound and finishLevel 5, endGame 6, a level-up 7 and the final win 9.
     */
    public static int state = 0;
    /**
     * Set by the first requestRestart call; while it is true, later calls restart the game at
     * once.
     */
    public static boolean beingUpdated = false;
    static Random random = new Random();
    /**
     * Frames since the last ball spawn; a spawn happens once it passes 10 + spawnDelay.
     */
    private int spawnTimer = 0;
    private int spawnDelay = 0;
    /**
     * Start of the current game in ms; GameLoop moves it forward by each pause's length so time
     * paused does not count.
     */
    public static long gameStartTime = 0L;
    /**
     * Time the GameLoop auto-pause began, or 0 when there is none to account for.
     */
    public static long pauseStartTime = 0L;
    public MessageHandler session = null;
    /**
     * With this width spawnRangeX is 368, so objects spawn at x from 180 to 547.
     */
    public static int playWidth = 528;
    public static int maxX;
    public static int maxY;
    public static int goalCliffY;
    public static int startCliffY;
    private static int ballLimit;
    private static int targetScore;
    public static int ballsSpawned;
    public static int maxBalls;
    public static int maxBeds;
    public static int sweetLifetime;
    private static int sweetChance;
    public static int tool2Lifetime;
    private static int tool2Chance;
    public static int tool1Lifetime;
    private static int tool1Chance;
    public static int bombLifetime;
    private static int bombChance;
    public static int poisonLifetime;
    public static double bedScale;
    public static int bouncePoints;
    public static int passPoints;
    private static boolean freeLevelPending;
    /**
     * Counts spawn turns in multiplayer; even values give the master a ball, odd ones the slave.
     */
    private static int spawnToggle = 0;
    /**
     * Goals either side needs to end a multiplayer round.
     */
    private static int finishLimit = 5;
    public static int level;
    public static int bestLevel;
    private static int spawnRangeX;
    /**
     * Three bonus-object slots; the elements stay null until the constructor fills them.
     */
    public static GameObject[] objects = new GameObject[3];
    /**
     * freeSlot through roll are scratch values shared by spawnObject and update.
     */
    private static int freeSlot;
    private static int spawnX;
    private static int spawnY;
    private static int retries;
    private static int subType;
    private static int roll;
    /**
     * Spawn turns in a row with no active object; each one lowers spawnWeight by one, which raises
     * the odds of an object.
     */
    private int idleTicks = 0;
    private int spawnWeight;
    private int delayBonus = 0;
    /**
     * State to return to after pauseGame or pauseByPeer; both set it only from state 1.
     */
    private int stateBeforePause;
    /**
     * One-byte record body read from and written to record 1 of the "level" store.
     */
    private static byte[] saveBuffer = new byte[1];
    private static int poisonChance;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getBallLimit() {
        return ballLimit;
    }

    public static int getTargetScore() {
        return targetScore;
    }

    /**
     * Sets the shared instance first, as static methods such as sendCommand reach the session
     * through it.
     */
    public GameLogic() {
        instance = this;
        this.session = new MessageHandler();
        // Solo needs only the master side; multiplayer also tracks the peer's balls and beds in
        // SlaveBallManager.
        if (gameMode == 0) {
            new MasterPlayer();
        } else {
            new MasterPlayer();
            new SlaveBallManager();
        }

        for(int i = 0; i < 3; ++i) {
            objects[i] = new GameObject();
            objects[i].reset();
        }

        spawnRangeX = playWidth - 160;
    }

    /**
     * In solo, and while MessageHandler.connected is true, the bed is queued on MasterPlayer.
     * Otherwise it goes to SlaveBallManager.handleBedHit with the same values.
     */
    public static void addBed(int index, int x, int y, int width, int dir) {
        if (gameMode == 0) {
            MasterPlayer.enqueueBed(index, x, y, width, dir, false, 0, 0);
            Log.log("* addBed(" + index + "," + x + "," + y + "," + width + "," + dir + ")");
        } else if (MessageHandler.connected) {
            MasterPlayer.enqueueBed(index, x, y, width, dir, false, 0, 0);
        } else {
            SlaveBallManager.handleBedHit(index, x, y, width, dir, false, 0, 0);
        }

    }

    /**
     * isMaster 1 frees the master's bed; any other value frees the slave's.
     */
    public static void removeBed(int isMaster, int index) {
        Log.log("removeBed isMaster=" + isMaster + " idx=" + index);
        if (isMaster == 1) {
            MasterPlayer.releaseBed(index);
        } else {
            SlaveBallManager.releaseBed(index);
        }

    }

    /**
     * Places a bonus object of the given type in the first inactive slot at a random free spot and
     * returns whether one was placed. It returns false when all three slots are active or no free
     * spot turns up.
     */
    private static boolean spawnObject(int type) {
        Log.log("add object type=" + type);
        retries = 0;
        freeSlot = -1;

        for(int slot = 0; slot < 3; ++slot) {
            if (!objects[slot].isActive()) {
                freeSlot = slot;
                break;
            }
        }

        if (freeSlot == -1) {
            return false;
        } else {
            Log.log("Object add  ");
            // Math.abs of the remainder keeps it in 0 to range-1. With a 360-pixel screen, y falls
            // in 80 to 289.
            spawnX = Math.abs(random.nextInt() % spawnRangeX) + 180;
            spawnY = Math.abs(random.nextInt() % (GameLoop.screenHeight - 150)) + 80;
            // There are at most five re-rolls, after which a still blocked spawn is given up.
            while(isPositionBlocked(spawnX, spawnY, type) && retries < 5) {
                Log.log("renew obj position  ");
                spawnX = Math.abs(random.nextInt() % spawnRangeX) + 180;
                spawnY = Math.abs(random.nextInt() % (GameLoop.screenHeight - 150)) + 80;
                ++retries;
            }

            // With retries below 5 the loop ended on a clear spot, so the spot is checked again
            // only after the last re-roll.
            if (retries >= 5 && isPositionBlocked(spawnX, spawnY, type)) {
                return false;
            } else {
                objects[freeSlot].spawn(spawnX, spawnY, type);
                objects[freeSlot].activate();
                // Type 0 gets one of six random images, picked from 0 to 5.
                if (type == 0) {
                    subType = Math.abs(random.nextInt() % 6);
                    objects[freeSlot].setImageIndex(subType);
                }

                // The peer is sent the slot, type, position and image index.
                if (gameMode != 0) {
                    GameObject.sendGameObjectCommand(freeSlot, type, spawnX, spawnY, 0, 0, 0, 1, subType);
                }

                return true;
            }
        }
    }

    /**
     * A spot is blocked when an active object lies less than 130 pixels away on both axes. For
     * types 3 and 4 it is also blocked by any active ball of either side whose x is up to 140 to
     * the left or 70 to the right: with x 300, a ball at 200 (difference 100) blocks, and one at
     * 380 (difference -80) does not.
     */
    private static boolean isPositionBlocked(int x, int y, int type) {
        int i;
        for(i = 0; i < 3; ++i) {
            if (objects[i].isActive() && Math.abs(objects[i].getX() - x) < 130 && Math.abs(objects[i].getY() - y) < 130) {
                return true;
            }
        }

        if (type == 3 || type == 4) {
            for(i = 0; i < 3; ++i) {
                if (MasterPlayer.balls[i].isActive() && (double)x - MasterPlayer.balls[i].getX() < 140.0 && (double)x - MasterPlayer.balls[i].getX() > -70.0 || SlaveBallManager.balls[i].isActive() && (double)x - SlaveBallManager.balls[i].getX() < 140.0 && (double)x - SlaveBallManager.balls[i].getX() > -70.0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Applies an object state by slot: active 1 places and shows it, with the image used only for
     * type 0, and any other value clears the slot. index must be 0 to 2.
     */
    public static void updateBall(int index, int type, int x, int y, int active, int imageIndex) {
        if (active == 1) {
            objects[index].spawn(x, y, type);
            if (type == 0) {
                objects[index].setImageIndex(imageIndex);
            }

            objects[index].activate();
        } else {
            objects[index].reset();
        }

    }

    /**
     * Same split as removeBed, for balls.
     */
    public static void removeBall(int isMaster, int index) {
        Log.log("removeBall isMaster=" + isMaster + " idx=" + index);
        if (isMaster == 1) {
            MasterPlayer.releaseBall(index);
        } else {
            SlaveBallManager.releaseBall(index);
        }

    }

    /**
     * Copies row idx of the level tables into the live parameters. Row 10 leaves ballLimit,
     * targetScore, the goal-bar divisions and the cooldown as they were. Every call restarts the
     * spawned-ball count and clears a pending level-10 load.
     */
    private static void loadLevel(int idx) {
        maxX = playWidth;
        maxY = playWidth;
        goalCliffY = JumpTables.levelTable[idx][12];
        startCliffY = JumpTables.levelTable[idx][11];
        if (idx != 10) {
            ballLimit = JumpTables.levelTable[idx][13];
            targetScore = JumpTables.levelTable[idx][14];
            // A target score of 30 gives 6.0 goals per row and 2.0 per mark.
            JumpCanvas.goalsPerRow = ((double)targetScore / 5.0);
            JumpCanvas.goalsPerMark = (JumpCanvas.goalsPerRow / 3.0);
            MasterPlayer.cooldown = 1000;
        }

        ballsSpawned = 0;
        maxBalls = JumpTables.levelTable[idx][1];
        maxBeds = JumpTables.levelTable[idx][2];
        sweetChance = JumpTables.levelTable[idx][3];
        sweetLifetime = JumpTables.levelTable[idx][4];
        tool2Chance = JumpTables.levelTable[idx][5];
        tool2Lifetime = JumpTables.levelTable[idx][6];
        tool1Chance = JumpTables.levelTable[idx][7];
        tool1Lifetime = JumpTables.levelTable[idx][8];
        bombChance = JumpTables.levelTable[idx][9];
        bombLifetime = JumpTables.levelTable[idx][10];
        poisonChance = JumpTables.levelTable[idx][15];
        poisonLifetime = JumpTables.levelTable[idx][16];
        bedScale = JumpTables.bedScales[idx];
        bouncePoints = JumpTables.bouncePoints[idx];
        passPoints = JumpTables.passPoints[idx];
        freeLevelPending = false;
        Log.log("loadGameLevel");
    }

    /**
     * Runs one frame, but only in state 1. Any exception is logged and the rest of that frame is
     * skipped, so the loop thread keeps running.
     */
    public final void update() {
        try {
            if (state == 1) {
                ++this.spawnTimer;
                if (gameMode == 0) {
                    // With no ball in play the delay drops to 0, so the next spawn comes after 11
                    // frames.
                    if (MasterPlayer.countActiveBalls() == 0) {
                        this.spawnDelay = 0;
                    }
                } else if (MasterPlayer.countActiveBalls() == 0 && SlaveBallManager.countActiveBalls() == 0) {
                    this.spawnDelay = 0;
                }

                if (this.spawnTimer > 10 + this.spawnDelay) {
                    if (gameMode == 0) {
                        // Outside level 10, balls stop at ballLimit. Level 10 has no limit, but
                        // spawning waits while a level load is pending.
                        if ((ballsSpawned < ballLimit || level == 10) && (level != 10 || !freeLevelPending)) {
                            MasterPlayer.addBall();
                            Log.log("Master addBall from gamelogic");
                        }
                    } else if (MessageHandler.connected) {
                        // Alternates which side gets the ball; nothing spawns while the link is
                        // down.
                        if (Math.abs(spawnToggle) % 2 == 0) {
                            MasterPlayer.addBall();
                        } else {
                            SlaveBallManager.addSlaveBall();
                        }

                        ++spawnToggle;
                    }

                    // Objects are rolled only after a spawn with a non-zero delay, only while
                    // connected, and not in the first 300 frames of level 0.
                    if (this.spawnDelay != 0 && MessageHandler.connected && (level != 0 || GameLoop.getFrameCount() >= 300)) {
                        // Each roll is taken below spawnWeight, so a lower weight means better
                        // odds. With sweetChance 10, a weight of 50 gives 10 in 50, and two or
                        // more objects on screen halve that to 10 in 100.
                        if (GameObject.countActive() == 0) {
                            ++this.idleTicks;
                            this.spawnWeight = 50 - this.idleTicks;
                        } else if (GameObject.countActive() == 1) {
                            this.spawnWeight = 50;
                        } else {
                            this.spawnWeight = 100;
                        }

                        roll = Math.abs(random.nextInt() % this.spawnWeight);
                        if (roll < sweetChance && spawnObject(0)) {
                            this.idleTicks = 0;
                        }

                        // Later levels unlock more types: 2 from level 1, 1 from level 2, 3 from
                        // level 3 and 4 from level 4.
                        if (level > 0) {
                            roll = Math.abs(random.nextInt() % this.spawnWeight);
                            if (roll < tool2Chance && spawnObject(2)) {
                                this.idleTicks = 0;
                            }

                            if (level >= 2) {
                                roll = Math.abs(random.nextInt() % this.spawnWeight);
                                if (roll < tool1Chance && spawnObject(1)) {
                                    this.idleTicks = 0;
                                }

                                if (level >= 3) {
                                    roll = Math.abs(random.nextInt() % this.spawnWeight);
                                    if (roll < bombChance && spawnObject(3)) {
                                        this.idleTicks = 0;
                                    }

                                    if (level >= 4) {
                                        roll = Math.abs(random.nextInt() % this.spawnWeight);
                                        if (roll < poisonChance && spawnObject(4)) {
                                            this.idleTicks = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    this.spawnTimer = 0;
                    this.delayBonus = 0;
                    // The delay is measured after this spawn. With one ball now in play it is 40
                    // plus 0 to 19, so the next ball waits 51 to 70 frames; in multiplayer the
                    // delay is always 50 to 89.
                    if (gameMode == 0) {
                        if (MasterPlayer.countActiveBalls() == 1) {
                            this.delayBonus = 40;
                        } else if (MasterPlayer.countActiveBalls() == 2) {
                            this.delayBonus = 55;
                        }

                        this.spawnDelay = Math.abs(random.nextInt() % 20) + this.delayBonus;
                    } else {
                        this.spawnDelay = Math.abs(random.nextInt() % 40) + 50;
                    }
                }

                // Everything moves before hits are checked, so the checks see this frame's
                // positions.
                int ball;
                for(ball = 0; ball < MasterPlayer.balls.length; ++ball) {
                    MasterPlayer.balls[ball].update();
                }

                for(ball = 0; ball < SlaveBallManager.balls.length; ++ball) {
                    SlaveBallManager.balls[ball].update();
                }

                for(ball = 0; ball < 3; ++ball) {
                    objects[ball].update();
                }

                if (gameMode == 0) {
                    // Only balls in state 3 are tested: first against each ready bed, where 1
                    // marks a master ball, then against every active object.
                    for(int bed = 0; bed < MasterPlayer.beds.length; ++bed) {
                        for(ball = 0; ball < MasterPlayer.balls.length; ++ball) {
                            if (MasterPlayer.balls[ball].getState() == 3) {
                                if (MasterPlayer.beds[bed].isReady()) {
                                    MasterPlayer.beds[bed].tryHit(1, ball);
                                }

                                for(int obj = 0; obj < 3; ++obj) {
                                    if (objects[obj].isActive()) {
                                        MasterPlayer.balls[ball].collide(objects[obj]);
                                    }
                                }
                            }
                        }
                    }

                    // Level 10 loads table row goals / 15 at every 15th goal up to row 8, so 45
                    // goals give row 3. While hasLowActiveBall is true the load is deferred to a
                    // later tick.
                    if (level == 10) {
                        if (freeLevelPending && !MasterPlayer.hasLowActiveBall()) {
                            Log.log("b_freeModeLoadLevel");
                            loadLevel(MasterPlayer.goals / 15);
                        }

                        if (MasterPlayer.goals % 15 == 0 && MasterPlayer.goals / 15 <= 8) {
                            if (!MasterPlayer.hasLowActiveBall()) {
                                Log.log("b_freeModeLoadLevel 12");
                                loadLevel(MasterPlayer.goals / 15);
                            } else {
                                Log.log("b_freeModeLoadLevel = true");
                                freeLevelPending = true;
                            }
                        }

                        if (retryCount < 0) {
                            endRound();
                        }

                        // Level 10 has no target score, so the checks below are skipped.
                        return;
                    }

                    // The round goes on until the target is met or misses exceed ballLimit -
                    // targetScore. With 40 balls and a target of 30, the eleventh miss ends it.
                    if (MasterPlayer.goals < targetScore && ballLimit - targetScore - MasterPlayer.getMisses() >= 0) {
                        return;
                    }

                    // With this flag set, a finished round always goes to endRound rather than to
                    // a level-up or the win.
                    if (BallJumpMidlet.jmapDefineEnabled) {
                        endRound();
                        return;
                    }

                    if (MasterPlayer.goals >= targetScore) {
                        // Beating level 8 wins the game. The level is raised only for saveLevel,
                        // so 9 is stored as reached while level stays 8.
                        if (level == 8) {
                            Log.log("win Game");
                            SoundManager.stopTrack(1);
                            SoundManager.playEffect(2);
                            state = 9;
                            ++level;
                            saveLevel();
                            --level;
                        } else {
                            // Any other level moves to state 7 with the next level number stored;
                            // the next resetGame reads level and loads its row.
                            state = 7;
                            SoundManager.stopBgmAndGameOver();
                            this.spawnDelay = 0;
                            this.spawnTimer = 0;
                            Log.log("level up");
                            ++level;
                            saveLevel();
                            JumpCanvas.animStep = 0;
                            JumpCanvas.instance.repaint();
                        }

                        return;
                    }

                    // Reached when misses ran out before the target was met.
                    endRound();
                } else {
                    // Every pairing of side and bed owner is checked: slave balls on master beds,
                    // master balls on slave beds, then each side's balls on its own beds. tryHit
                    // gets 1 for a master ball and 0 for a slave ball.
                    for(int bed = 0; bed < MasterPlayer.beds.length; ++bed) {
                        for(ball = 0; ball < SlaveBallManager.balls.length; ++ball) {
                            if (SlaveBallManager.balls[ball].getState() == 3) {
                                if (MasterPlayer.beds[bed].isReady()) {
                                    MasterPlayer.beds[bed].tryHit(0, ball);
                                }

                                for(int obj = 0; obj < 3; ++obj) {
                                    if (objects[obj].isActive()) {
                                        SlaveBallManager.balls[ball].collide(objects[obj]);
                                    }
                                }
                            }
                        }
                    }

                    for(int bed = 0; bed < SlaveBallManager.beds.length; ++bed) {
                        for(ball = 0; ball < MasterPlayer.balls.length; ++ball) {
                            if (MasterPlayer.balls[ball].getState() == 3) {
                                if (SlaveBallManager.beds[bed].isReady()) {
                                    SlaveBallManager.beds[bed].tryHit(1, ball);
                                }

                                for(int obj = 0; obj < 3; ++obj) {
                                    if (objects[obj].isActive()) {
                                        MasterPlayer.balls[ball].collide(objects[obj]);
                                    }
                                }
                            }
                        }
                    }

                    for(int bed = 0; bed < MasterPlayer.beds.length; ++bed) {
                        for(ball = 0; ball < MasterPlayer.balls.length; ++ball) {
                            if (MasterPlayer.balls[ball].getState() == 3) {
                                if (MasterPlayer.beds[bed].isReady()) {
                                    MasterPlayer.beds[bed].tryHit(1, ball);
                                }

                                for(int obj = 0; obj < 3; ++obj) {
                                    if (objects[obj].isActive()) {
                                        MasterPlayer.balls[ball].collide(objects[obj]);
                                    }
                                }
                            }
                        }
                    }

                    for(int bed = 0; bed < SlaveBallManager.beds.length; ++bed) {
                        for(ball = 0; ball < SlaveBallManager.balls.length; ++ball) {
                            if (SlaveBallManager.balls[ball].getState() == 3) {
                                if (SlaveBallManager.beds[bed].isReady()) {
                                    SlaveBallManager.beds[bed].tryHit(0, ball);
                                }

                                for(int obj = 0; obj < 3; ++obj) {
                                    if (objects[obj].isActive()) {
                                        SlaveBallManager.balls[ball].collide(objects[obj]);
                                    }
                                }
                            }
                        }
                    }

                    // The round ends once either side has finishLimit goals, and only while
                    // connected.
                    if (!MessageHandler.connected || MasterPlayer.goals < finishLimit && SlaveBallManager.goals < finishLimit) {
                        return;
                    }

                    endRound();
                }

                return;
            }
        } catch (Exception ex) {
            Log.log("GameLogic update Exception " + ex.toString());
            Log.log("GameLogic updateException " + ex.getMessage());
        }

    }

    /**
     * The host marks the link as up before the server opens, so from then on update spawns balls
     * and addBed queues beds on MasterPlayer.
     */
    public final void hostGame() {
        MessageHandler.connected = true;
        this.session.openAsServer();
    }

    /**
     * The client starts with the link marked down, so addBed hands beds to SlaveBallManager and
     * update spawns nothing.
     */
    public final void joinGame(String url) {
        MessageHandler.connected = false;
        this.session.connectAsClient(url);
    }

    /**
     * Restarts only from the end screens, state 6 or the win in 9, with the score cleared, and
     * tells the peer with 102.
     */
    public static void retryAfterEnd(boolean flag) {
        if (state == 6 || state == 9) {
            SoundManager.playEffect(1);
            instance.resetGame(true);
            if (gameMode != 0) {
                sendCommand(1, 102);
            }
        }

    }

    /**
     * State 4 is one of the states in which returnToMenu leaves the game.
     */
    public static void onBtError(String reason) {
        SoundManager.stopBgmAndGameOver();
        BallJumpCanvas.logBtStatus("onBTError." + reason);
        state = 4;
    }

    /**
     * In solo, resetScore decides whether MasterPlayer's score is cleared. Multiplayer always
     * clears both sides and plays row 5.
     */
    public final void resetGame(boolean resetScore) {
        // The frame count restarts, so level 0 again waits 300 frames before objects appear.
        GameLoop.resetFrameCount(0);
        if (GameLogic.gameMode == 0) {
            if (resetScore) {
                MasterPlayer.resetScore();
            }

            if (GameLogic.level != 10) {
                loadLevel(GameLogic.level);
            } else {
                // Level 10 starts with five lives on row 0 and moves up the rows as goals come in.
                retryCount = 5;
                loadLevel(0);
            }

            this.spawnDelay = 0;
            this.spawnTimer = 0;
        } else {
            spawnToggle = 0;
            loadLevel(5);
            MasterPlayer.resetScore();
            SlaveBallManager.resetScore();
        }

        GameLogic.pauseStartTime = 0L;
        // Restarting the clock also restarts GameLoop's 5 s window before pause checks apply.
        GameLogic.gameStartTime = System.currentTimeMillis();
        BluetoothServer.touch();
        BluetoothClient.touch();
        if (GameLogic.gameMode != 0) {
            SlaveBallManager.reset();
        }

        // Balls, beds and objects are cleared before state 1 lets update run again.
        MasterPlayer.resetAll();

        for(int i = 0; i < 3; ++i) {
            objects[i].reset();
        }

        SoundManager.playEffect(1);
        GameLogic.state = 1;
    }

    public static void endGame() {
        Log.log("end Game");
        JumpCanvas.instance.repaint();
        state = 6;
    }

    public static int getState() {
        return state;
    }

    public final void tickSession() {
        this.session.processMessages();
    }

    /**
     * Reads the best level from byte 0 of record 1. Any failure, such as a new store with no
     * record 1, writes a fresh record through saveLevel.
     */
    public static void loadSavedLevel() {
        System.out.println("GameLogic restoreData ");

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("level", true);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            saveBuffer[0] = record[0];
            System.out.println("GameLogic restoreData() data[0]:" + saveBuffer[0]);
            bestLevel = saveBuffer[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // Closes the store when reading record 1 failed while it was open.
                if (store != null) store.closeRecordStore();
            } catch (Exception closeError) {
            }
            saveLevel();
        }

        System.out.println("GameLogic restoreData #N");
    }

    /**
     * Master wins with more goals, and on equal goals it wins only with a strictly higher score.
     * Solo level 10 always ends with running false.
     */
    private static void endRound() {
        if (level != 10 || gameMode != 0) {
            if (MasterPlayer.goals > SlaveBallManager.goals) {
                MasterPlayer.running = true;
            } else if (MasterPlayer.goals < SlaveBallManager.goals || MasterPlayer.getScore() <= SlaveBallManager.getScore()) {
                MasterPlayer.running = false;
            } else {
                MasterPlayer.running = true;
            }
        } else {
            MasterPlayer.running = false;
        }

        state = 5;
        SoundManager.stopTrack(1);
        SoundManager.playEffect(2);
        sendCommand(1, 105);
    }

    /**
     * Stores the higher of bestLevel and level, so a lower level never overwrites progress: best 5
     * and level 3 store 5. bestLevel itself is left unchanged.
     */
    private static void saveLevel() {
        saveBuffer[0] = (byte)(bestLevel > level ? bestLevel : level);

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("level", true);
            // A next ID of 1 means the store has never held a record, so record 1 is created;
            // otherwise record 1 is overwritten.
            if (store.getNextRecordID() == 1) {
                store.addRecord(saveBuffer, 0, 1);
                System.out.println("GameLogic saveData #1 " + saveBuffer[0]);
            } else {
                store.setRecord(1, saveBuffer, 0, 1);
                System.out.println("GameLogic saveData #1B " + saveBuffer[0]);
            }
        } catch (RecordStoreFullException fullError) {
            fullError.printStackTrace();
        } catch (RecordStoreNotFoundException notFoundError) {
            notFoundError.printStackTrace();
        } catch (RecordStoreException storeError) {
            storeError.printStackTrace();
        } finally {
            // Closed here, so a failed write does not leave the store open.
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException closeError) {
                closeError.printStackTrace();
            }
        }

        System.out.println("GameLogic saveData #N " + saveBuffer[0]);
    }

    public static void clampLevel() {
        if (level < 9) {
            level = level;
        }

    }

    /**
     * Local pause: only from play, into state 2, telling the peer with 103. resumeGameSynced
     * undoes it.
     */
    public final void pauseGame() {
        if (state == 1) {
            stateBeforePause = state;
            state = 2;
            SoundManager.stopBgmAndGameOver();
            BallJumpMidlet.game.pause();
            JumpCanvas.instance.repaint();
            Log.log("GmaeLogic pauseGame()");
            if (gameMode != 0) {
                sendCommand(1, 103);
            }
        }

    }

    /**
     * This leaves only state 3, which pauseByPeer sets, and sends nothing to the peer.
     */
    public final void resumeByPeer() {
        if (state == 3) {
            state = stateBeforePause;
            BluetoothServer.touch();
            BluetoothClient.touch();
            SoundManager.playBgm();
            BallJumpMidlet.game.resume();
            Log.log("GmaeLogic resumeGame()");
        }

    }

    /**
     * This leaves only state 2, which pauseGame sets, and tells the peer with 104.
     */
    public final void resumeGameSynced() {
        if (state == 2) {
            state = stateBeforePause;
            BluetoothServer.touch();
            BluetoothClient.touch();
            SoundManager.playBgm();
            BallJumpMidlet.game.resume();
            Log.log("GmaeLogic resumeGame()");
            if (gameMode != 0) {
                sendCommand(1, 104);
            }
        }

    }

    /**
     * Unlike endRound, equal goals always give running false, and no command goes to the peer.
     */
    public static void finishLevel() {
        if (MasterPlayer.goals > SlaveBallManager.goals) {
            MasterPlayer.running = true;
        } else {
            MasterPlayer.running = false;
        }

        state = 5;
        SoundManager.stopTrack(1);
        SoundManager.playEffect(2);
    }

    /**
     * Pause asked for by the peer: it goes into state 3, sends nothing back, and is undone by
     * resumeByPeer.
     */
    public final void pauseByPeer() {
        if (state == 1) {
            stateBeforePause = state;
            state = 3;
            SoundManager.stopBgmAndGameOver();
            BallJumpMidlet.game.pause();
            JumpCanvas.instance.repaint();
            System.out.println("GmaeLogic pauseGame()");
        }

    }

    /**
     * returnToMenu acts only in states 2, 3, 4, 6 and 9, so this does nothing during play or in
     * endRound's state 5.
     */
    public static void syncAbortGame() {
        BallJumpCanvas.logBtStatus("syncAbortGame()");
        returnToMenu();
    }

    /**
     * This only notifies the peer, and the local game keeps its state. The link thread sends
     * queued packets every 50 ms and the menu that callers return to closes the link, so 106 is
     * given time to go out first.
     */
    public static void abortGame() {
        BallJumpCanvas.logBtStatus("abortGame()");
        sendCommand(1, 106);
        if (gameMode != 0) {
            try { Thread.sleep(200); } catch (InterruptedException e) { }
        }
    }

    /**
     * Keeps the solo score, unlike retryAfterEnd; multiplayer clears it anyway.
     */
    public final void startGame() {
        this.resetGame(false);
    }

    /**
     * The first call only moves to state 0 and sets beingUpdated. Nothing in this class clears
     * that flag, so every later call restarts with the score cleared.
     */
    public final void requestRestart() {
        if (beingUpdated) {
            this.resetGame(true);
        } else {
            state = 0;
            beingUpdated = true;
        }

    }

    public static void submitScore() {
        BallJumpMidlet.submitScore(MasterPlayer.score);
    }

    public static void returnToMenu() {
        if (state == 6 || state == 2 || state == 3 || state == 4 || state == 9) {
            BallJumpMidlet.instance.showMenu();
        }

    }

    /**
     * Sends a type-1 packet carrying commandId; nothing is sent in solo. The ids used are 102
     * retry, 103 pause, 104 resume, 105 round end, 106 abort and 107 from GameLoop.tick.
     */
    public static void sendCommand(int commandGroup, int commandId) {
        if (gameMode != 0) {
            Packet packet = Packet.create();
            packet.setTypeAndValue(1, commandId);
            instance.session.send(packet);
        }

    }
}
