/*
 * Keeps three ball slots and three bed slots in static arrays, along with goal, miss and score
 * counters. The constructor runs initialize to build the slot objects, so it must run before reset
 * or any other method touches a slot. reset puts every slot back to idle and empties bedQueue.
 * addSlaveBall and handleBedHit each claim the first free slot. bedQueue records bed slots in the
 * order they were placed, so the oldest resting bed can be retired once the limit is reached.
 * setBallState and setBedState overwrite a slot from plain int arguments. addScore folds points
 * into score and progress before reporting.
 */
package cc.jmap.btgames.jump;

public final class SlaveBallManager {
    /**
     * Holds bed slot indices in the order addBed claimed them; handleBedHit reads the entries at
     * headIndex()+1 through tailIndex(), oldest first.
     */
    static IntQueue bedQueue = new IntQueue();
    public static int goals;
    /**
     * Elements are null until initialize fills them, so no slot can be used before the constructor
     * has run.
     */
    public static Ball[] balls = new Ball[3];
    public static Bed[] beds = new Bed[3];
    public static int missCount;
    /**
     * setScore and addScore recompute progress from this value, while resetScore clears score and
     * scoreOffset but leaves progress as it was.
     */
    private static int score = 0;
    /**
     * Subtracted from score before dividing by ten to get progress; for example, score 250 with
     * offset 50 gives progress 20.
     */
    public static int scoreOffset = 0;
    public static int progress = 0;
    /**
     * Holds the result of the last countActiveBalls call.
     */
    private static int activeBallCount = 0;

    /**
     * Allocates a new Ball and Bed for every slot. Each ball is left inactive and detached at x 0
     * and y startCliffY plus 40. Each bed is left hidden, with its pending target set to its own
     * slot index.
     */
    private static void initialize() {
        int i, j;
        for (i = 0; i < 3; i++) {
            balls[i] = new Ball();
            balls[i].setX(0.0D);
            balls[i].setY((double) (40 + GameLogic.startCliffY));
            balls[i].setState(0);
            balls[i].resetAccelX(0.0D);
            balls[i].setAccelY(0.0D);
            balls[i].setVelX(0.0D);
            balls[i].setVelY(0.0D);
            balls[i].setFrame(0);
            balls[i].attachTo(null, false);
            balls[i].setActive(false);
            balls[i].setPlayer(0);
            balls[i].setIndex(i);
        }
        for (j = 0; j < 3; j++) {
            beds[j] = new Bed();
            beds[j].setColors(13142060, 13152300, 13159980, 13167660, 13172524, 16777215);
            beds[j].setVisible(false);
            beds[j].setMode(0);
            beds[j].setPendingTarget(j);
        }
        goals = 0;
        missCount = 0;
    }

    /**
     * Reuses the existing objects instead of allocating new ones, so initialize must have run
     * first. Unlike initialize, it also clears each bed's frame and hit flag and empties bedQueue,
     * which keeps the queue in step with the beds it has just hidden.
     */
    static void reset() {
        int i, j;
        for (i = 0; i < 3; i++) {
            balls[i].setX(0.0D);
            balls[i].setY((double) (40 + GameLogic.startCliffY));
            balls[i].setState(0);
            balls[i].resetAccelX(0.0D);
            balls[i].setAccelY(0.0D);
            balls[i].setVelX(0.0D);
            balls[i].setVelY(0.0D);
            balls[i].setFrame(0);
            balls[i].attachTo(null, false);
            balls[i].setActive(false);
            balls[i].setPlayer(0);
            balls[i].setIndex(i);
            balls[i].attachTo(null, false);
        }
        for (j = 0; j < 3; j++) {
            beds[j].setColors(13142060, 13152300, 13159980, 13167660, 13172524, 16777215);
            beds[j].setVisible(false);
            beds[j].setMode(0);
            beds[j].setPendingTarget(j);
            beds[j].setFrame(0);
            beds[j].setHit(false);
        }
        goals = 0;
        missCount = 0;
        bedQueue.clear();
    }

    SlaveBallManager() {
        initialize();
    }

    /**
     * Launches a ball in the first inactive slot among the first maxBalls slots. When all of them
     * are active it returns without changing anything, so ballsSpawned counts only balls that were
     * actually placed.
     */
    static void addSlaveBall() {
        Log.log("slave add ball ");
        int slot = -1;
        int i;
        // Only the first maxBalls slots are searched, so maxBalls must stay at or below 3.
        for (i = 0; i < GameLogic.maxBalls; i++) {
            if (!balls[i].isActive()) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        // The start frame is offset by GameLoop.startDelay; for example, frame 100 with a delay of
        // 5 stamps the ball as starting at frame 105.
        int tick = GameLoop.getFrameCount() + GameLoop.startDelay;
        Log.log("slave add ball ");
        balls[slot].resetPrevX(0.0D);
        balls[slot].setPrevX((double) (40 + GameLogic.startCliffY));
        balls[slot].setX(0.0D);
        balls[slot].setY((double) (40 + GameLogic.startCliffY));
        balls[slot].resetAccelX(0.0D);
        balls[slot].setAccelY(0.0D);
        // At launch only the horizontal velocity is nonzero, and the ball enters state 1 with
        // frame 0 before chooseFrames is called.
        balls[slot].setVelX(9.0D);
        balls[slot].setVelY(0.0D);
        balls[slot].setState(1);
        balls[slot].setFrame(0);
        balls[slot].setActive(true);
        balls[slot].chooseFrames();
        balls[slot].setStartFrame(tick);
        GameLogic.ballsSpawned++;
    }

    /**
     * Places a bed in the first hidden slot and appends that slot to bedQueue. When all three beds
     * are visible it does nothing, and the queue is left unchanged.
     */
    private static void addBed(int x1, int y1, int x2, int y2, int extra) {
        int slot = -1;
        int i;
        for (i = 0; i < 3; i++) {
            if (!beds[i].isVisible()) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return;
        }
        int tick = GameLoop.getFrameCount() + GameLoop.startDelay;
        beds[slot].setBounds(x1, y1, x2, y2, extra);
        beds[slot].setState(1);
        beds[slot].setVisible(true);
        beds[slot].setFrame(0);
        beds[slot].setDelay(tick);
        // The slot is pushed only after the bed is set visible, so each index added here refers to
        // a bed that is showing.
        bedQueue.push(slot);
        Log.log("SlavePlayer add bed -systemTick = " + beds[slot].getDelay() + " EngineTick =" + GameLoop.getFrameCount());
    }

    /**
     * Counts only the first maxBalls slots, the same range that addSlaveBall searches.
     */
    static int countActiveBalls() {
        activeBallCount = 0;
        for (int i = 0; i < GameLogic.maxBalls; i++) {
            if (balls[i].isActive()) {
                activeBallCount++;
            }
        }
        return activeBallCount;
    }

    /**
     * In a non-zero game mode while connected, the bed is added here. If fewer than maxBeds
     * entries are queued it is added directly; otherwise it is added only after the oldest queued
     * bed in state 2 that has not been hit is switched to state 4. In a non-zero mode without a
     * connection, the bounds and tick are passed to Bed.sendBedStepCommand instead. In mode 0
     * nothing happens.
     */
    static void handleBedHit(int x1, int y1, int x2, int y2, int extra, boolean flag, int reserved, int tick) {
        if (GameLogic.gameMode != 0 && MessageHandler.connected) {
            if (bedQueue.size() < GameLogic.maxBeds) {
                Log.log("queue.size()=" + bedQueue.size());
                addBed(x1, y1, x2, y2, extra);
            } else {
                Log.log("queue.size()=" + bedQueue.size());
                boolean found = false;
                // Scans from the oldest queued bed to the newest and stops at the first match; if
                // no bed matches, found stays false and the new bed is dropped.
                for (int i = 0; i < bedQueue.tailIndex() - bedQueue.headIndex(); i++) {
                    int idx = bedQueue.get(bedQueue.headIndex() + i + 1);
                    Log.log("idx==" + idx);
                    if (beds[idx].getState() == 2 && !beds[idx].isHit()) {
                        beds[idx].setState(4);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    addBed(x1, y1, x2, y2, extra);
                }
            }
        } else {
            if (GameLogic.gameMode != 0) {
                Bed.sendBedStepCommand(6, 0, x1, y1, x2, y2, extra, beds[0].getMode(), 1, 0, 1, tick, 0);
            }
            return;
        }
    }

    /**
     * Only hides the bed and leaves bedQueue untouched; the hidden slot becomes free for addBed.
     */
    static void releaseBed(int n) {
        beds[n].setVisible(false);
    }

    /**
     * Marks the slot inactive and idle so addSlaveBall can reuse it; its position and velocity are
     * left as they were.
     */
    static void releaseBall(int n) {
        balls[n].setActive(false);
        balls[n].setState(0);
    }

    /**
     * Overwrites a bed slot from int flags, where 1 means true for visible and hit and any other
     * value means false. The extra bounds value is always set to 0, and the slot is not added to
     * bedQueue.
     */
    static void setBedState(int n, int state, int visible, int frame, int hit, int targetIndex,
                             int targetKind, int x1, int y1, int x2, int y2, int extra) {
        beds[n].setState(state);
        beds[n].setVisible(visible == 1);
        beds[n].setFrame(frame);
        beds[n].setHit(hit == 1);
        // setTarget takes the kind first, which is the reverse of this method's parameter order.
        beds[n].setTarget(targetKind, targetIndex);
        beds[n].setBounds(x1, y1, x2, y2, 0);
    }

    /**
     * velY arrives as an int scaled by 10000, so 25000 becomes 2.5. x and y arrive as whole
     * numbers, and attached counts as true only when it is 1.
     */
    static void setBallState(int n, int state, int active, int frame, int attached, int velY, int x, int y) {
        balls[n].setState(state);
        balls[n].setActive(active == 1);
        balls[n].setFrame(frame);
        balls[n].setAttached(attached == 1);
        balls[n].chooseFrames();
        balls[n].setVelY(velY / 10000.0D);
        balls[n].setX((double) x);
        balls[n].setY((double) y);
    }

    static void addGoal() {
        goals++;
    }

    static int getGoals() {
        return goals;
    }

    static void incrementMiss() {
        missCount++;
    }

    static int getMissCount() {
        return missCount;
    }

    public static int getScore() {
        return score;
    }

    public static void resetScore() {
        score = 0;
        scoreOffset = 0;
    }

    public static void setScore(int scoreVal) {
        score = scoreVal;
        // Integer division truncates, so score 125 with offset 0 gives progress 12.
        progress = (scoreVal - scoreOffset) / 10;
    }

    /**
     * 依原因累計分數，更新 progress，再回報結果
     */
    public static void addScore(int reason) {
        // Reason 0 adds bouncePoints, 1 adds passPoints and 2 adds a flat 100; any other reason
        // adds nothing, yet progress is still recomputed and reportResult is still called.
        if (reason == 0) {
            score += GameLogic.bouncePoints;
        } else if (reason == 1) {
            score += GameLogic.passPoints;
        } else if (reason == 2) {
            score += 100;
        }
        progress = (score - scoreOffset) / 10;

        Ball.reportResult();
    }

}
