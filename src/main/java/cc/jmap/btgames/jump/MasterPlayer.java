/*
 * Keeps the master side's game state in static fields: three balls, three beds, a queue of bed
 * slots in placement order, goals, misses, score and a cooldown. Construction fills the ball and
 * bed arrays, so a MasterPlayer must be built before any method that touches ball or bed elements.
 * Local requests claim the first inactive ball or invisible bed, while bed requests flagged
 * fromSlave name their slot directly. Beds placed locally in a non-zero game mode are also sent
 * out through Bed.sendBedStepCommand.
 */
package cc.jmap.btgames.jump;

public final class MasterPlayer {
  static boolean        running   = false;
  /**
   * Holds bed slot numbers oldest first; enqueueBed treats its size as the count of placed beds.
   */
  static IntQueue       bedQueue  = new IntQueue();

  public static Bed[]   beds      = new Bed[3];
  public static Ball[]  balls     = new Ball[3];
  public static int     goals;
  public static int     misses;

  public static int     score     = 0;
  public static int     scoreBase = 0;
  public static int     height    = 0;

  /**
   * Set to 1000 by initialize and resetAll; addGoal and recordMiss set it to 0.
   */
  public static int     cooldown  = 1000;

  /**
   * Scratch total written by countActiveBalls.
   */
  private static int    activeCount = 0;

  /**
   * Builds new Ball and Bed objects in all three slots with starting values; an exception is
   * printed and logged, leaving later slots unfilled.
   */
  private static void initialize() {
      try {
          for (int i = 0; i < 3; i++) {
              balls[i] = new Ball();
              balls[i].setX(0.0);
              balls[i].setY((double) (GameLogic.startCliffY + 40));
              balls[i].setState(0);
              balls[i].resetAccelX(0.0);
              balls[i].setAccelY(0.0);
              balls[i].setVelX(0.0);
              balls[i].setVelY(0.0);
              balls[i].setFrame(0);
              balls[i].setActive(false);
              balls[i].setPlayer(1);
              balls[i].setIndex(i);
          }
          for (int i = 0; i < 3; i++) {
              beds[i] = new Bed();
              beds[i].setColors(0x88c8, 0xb0c8, 0xcec8, 0xecc8, 0xffc8, 0xffffff);
              beds[i].setVisible(false);
              beds[i].setMode(1);
              beds[i].setPendingTarget(i);
          }
          goals = 0;
          misses = 0;
          cooldown = 1000;
      } catch (Exception e) {
          e.printStackTrace();
          Log.log("Exception " + e.toString());
      }
  }

  /**
   * Resets the existing objects without creating new ones, and also detaches balls, clears bed
   * frame and hit flags, empties bedQueue and zeroes score; height keeps its value.
   */
  public static void resetAll() {
      for (int i = 0; i < 3; i++) {
          balls[i].setX(0.0);
          balls[i].setY((double) (GameLogic.startCliffY + 40));
          balls[i].setState(0);
          balls[i].resetAccelX(0.0);
          balls[i].setAccelY(0.0);
          balls[i].setVelX(0.0);
          balls[i].setVelY(0.0);
          balls[i].setFrame(0);
          balls[i].setActive(false);
          balls[i].setPlayer(1);
          balls[i].setIndex(i);
          balls[i].attachTo(null, false);
      }
      for (int i = 0; i < 3; i++) {
          beds[i].setColors(0x88c8, 0xb0c8, 0xcec8, 0xecc8, 0xffc8, 0xffffff);
          beds[i].setVisible(false);
          beds[i].setMode(1);
          beds[i].setPendingTarget(i);
          beds[i].setFrame(0);
          beds[i].setHit(false);
      }
      goals = 0;
      misses = 0;
      bedQueue.clear();
      score = 0;
      scoreBase = 0;
      cooldown = 1000;
  }

  MasterPlayer() {
      Log.log("Master player constructor");
      // Each construction reruns initialize, replacing the shared static ball and bed objects.
      initialize();
  }

  static void addBall() {
      Log.log("Master add ball ");
      int slot = -1;
      // Only the first maxBalls slots are scanned; a maxBalls above 3 would index past the
      // arrays.
      for (int i = 0; i < GameLogic.maxBalls; i++) {
          if (!balls[i].isActive()) {
              slot = i;
              break;
          }
      }
      if (slot == -1) return;

      // The ball's start frame is recorded startDelay frames after the current frame.
      int frame = GameLoop.getFrameCount() + GameLoop.startDelay;

      Log.log("Master add ball idx = " + slot);
      balls[slot].resetPrevX(0.0);
      balls[slot].setPrevX((double) (GameLogic.startCliffY + 40));
      balls[slot].setX(0.0);
      balls[slot].setY((double) (GameLogic.startCliffY + 40));
      balls[slot].resetAccelX(0.0);
      balls[slot].setAccelY(0.0);
      // The ball leaves from x 0 at startCliffY+40 with horizontal velocity 9 and no vertical
      // velocity.
      balls[slot].setVelX(9.0);
      balls[slot].setVelY(0.0);
      balls[slot].setState(1);
      balls[slot].setFrame(0);
      balls[slot].setActive(true);
      balls[slot].chooseFrames();
      balls[slot].setStartFrame(frame);

      // Only game mode 0 counts spawned balls.
      if (GameLogic.gameMode == 0) {
          GameLogic.ballsSpawned++;
      }
  }

  private static void addBed(int x, int y, int w, int h, int mode, boolean fromSlave, int localSlot, int frame) {
      // Local requests take the first invisible bed and give up when all three are visible;
      // fromSlave requests use localSlot as given and keep the caller's frame as delay, while
      // local ones use the current frame plus startDelay.
      int slot = -1;

      if (!fromSlave) {
          for (int i = 0; i < 3; i++) {
              if (!beds[i].isVisible()) {
                  slot = i;
                  break;
              }
          }
          if (slot == -1) return;
      } else {
          slot = localSlot;
      }

      int systemTick = GameLoop.getFrameCount() + GameLoop.startDelay;
      beds[slot].setBounds(x, y, w, h, mode);
      beds[slot].setState(1);
      beds[slot].setVisible(true);
      beds[slot].setFrame(0);
      beds[slot].setDelay(fromSlave ? frame : systemTick);
      // The push is logged and dropped once the queue already holds five slots.
      bedQueue.push(slot);

      // Only locally placed beds are sent, so beds arriving fromSlave are not sent again.
      if (GameLogic.gameMode != 0 && !fromSlave) {
          Bed.sendBedStepCommand(6, slot, x, y, w, h, mode, beds[slot].getMode(), 1, 0, 1, systemTick, 0);
      }
      Log.log("MasterPlayer add bed -systemTick = " + beds[slot].getDelay() + " EngineTick =" + GameLoop.getFrameCount());
  }

  static int countActiveBalls() {
      // Only the first maxBalls slots are counted, matching addBall's scan.
      activeCount = 0;
      for (int i = 0; i < GameLogic.maxBalls; i++) {
          if (balls[i].isActive()) {
              activeCount++;
          }
      }
      return activeCount;
  }

  static void enqueueBed(int x, int y, int w, int h, int mode, boolean fromSlave, int localSlot, int frame) {
      // E.g. with maxBeds 3 and two queued slots, size 2 is below 3, so the bed is added directly.
      if (bedQueue.size() < GameLogic.maxBeds) {
          Log.log("queue.size()=" + bedQueue.size());
          addBed(x, y, w, h, mode, fromSlave, localSlot, frame);
          return;
      }
      Log.log("queue.size()=" + bedQueue.size());
      int idx;
      int reused = 0;
      // At maxBeds or more, walk the live entries oldest first (head+1 to tail) and mark the
      // first bed in state 2 that was not hit as state 4. The new bed is added only if one was
      // marked; otherwise the request is dropped.
      for (int i = 0; i < bedQueue.tailIndex() - bedQueue.headIndex(); i++) {
          idx = bedQueue.get(bedQueue.headIndex() + i + 1);
          Log.log("idx==" + idx);
          if (beds[idx].getState() == 2 && !beds[idx].isHit()) {
              beds[idx].setState(4);
              reused = 1;
              break;
          }
      }
      // Marking a bed state 4 neither hides it nor removes it from bedQueue, so for a local
      // request addBed still needs an invisible bed to add anything.
      if (reused != 0) {
          addBed(x, y, w, h, mode, fromSlave, localSlot, frame);
      }
  }

  static void releaseBed(int idx) {
      // Only hides the bed; its slot stays in bedQueue, but addBed's scan can pick it again.
      beds[idx].setVisible(false);
  }

  static void releaseBall(int idx) {
      balls[idx].setActive(false);
      balls[idx].setState(0);
  }

  static void configureBed(int bedIdx, int state, int visible, int frame, int hit,
   int targetIndex, int targetKind, int x1, int y1, int x2, int y2, int unused) {
      // Ints stand for flags: 1 means true for visible and hit, any other value false. setTarget
      // receives kind before index, bounds use mode 0, and the last argument is not read.
      beds[bedIdx].setState(state);
      beds[bedIdx].setVisible(visible == 1);
      beds[bedIdx].setFrame(frame);
      beds[bedIdx].setHit(hit == 1);
      beds[bedIdx].setTarget(targetKind, targetIndex);
      beds[bedIdx].setBounds(x1, y1, x2, y2, 0);
  }

  static void configureBall(int ballIdx, int state, int active, int frame, int attached,
   int velY10000, int x, int y) {
      balls[ballIdx].setState(state);
      balls[ballIdx].setActive(active == 1);
      balls[ballIdx].setFrame(frame);
      balls[ballIdx].setAttached(attached == 1);
      balls[ballIdx].chooseFrames();
      // Vertical velocity arrives scaled by 10000, e.g. 25000 becomes 2.5 and -5000 becomes -0.5.
      balls[ballIdx].setVelY((double) velY10000 / (double) 10000);
      balls[ballIdx].setX((double) x);
      balls[ballIdx].setY((double) y);
  }

  static void addGoal() {
      goals++;
      // At level 10 each goal raises retryCount up to a cap of 5 (4 becomes 5, 5 stays). The
      // cooldown is zeroed only when the count rises.
      if (GameLogic.level == 10 && GameLogic.retryCount + 1 <= 5) {
          GameLogic.retryCount++;
          cooldown = 0;
      }
  }

  static int getGoals() {
      return goals;
  }

  static void recordMiss() {
      // Every miss zeroes the cooldown; at level 10 it also lowers retryCount by one, with no
      // bound checked here.
      misses++;
      if (GameLogic.level == 10) {
          GameLogic.retryCount--;
      }
      cooldown = 0;
  }

  static int getMisses() {
      return misses;
  }

  public static int getScore() {
      return score;
  }

  public static void resetScore() {
      // Height is left unchanged until the next setScore or addScore.
      score = 0;
      scoreBase = 0;
  }

  public static void setScore(int value) {
      score = value;
      // Integer division truncates toward zero: score 257 with scoreBase 0 gives height 25, and
      // score 85 with scoreBase 100 gives -1.
      height = (value - scoreBase) / 10;
  }

  public static void addScore(int type) {
      // Type 0 adds bouncePoints, 1 adds passPoints and 2 adds a fixed 100; any other type adds
      // nothing, but height is still recomputed.
      if (type == 0) {
          score += GameLogic.bouncePoints;
      } else if (type == 1) {
          score += GameLogic.passPoints;
      } else if (type == 2) {
          score += 100;
      }
      height = (score - scoreBase) / 10;
  }

  public static boolean hasLowActiveBall() {
      // True when any active ball among the first maxBalls has state 2 or less; inactive balls are
      // ignored whatever their state.
      for (int i = 0; i < GameLogic.maxBalls; i++) {
          if (balls[i].getState() <= 2 && balls[i].isActive()) {
              return true;
          }
      }
      return false;
  }
}
