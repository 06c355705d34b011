/*
 * Simulates and draws one jumper as a state machine on the integer state field. update moves it
 * each frame, render draws it and also launches a walking ball into flight, and collide reacts to
 * game objects. All three change the shared position, velocity and acceleration fields, so a
 * walking ball only leaves state 2 if both update and render run. While attached to a Bed, update
 * takes over the motion, writes path points into that Bed and rebounds using its strength bits.
 * Scores, goals and misses go to MasterPlayer for player 1 and to SlaveBallManager otherwise.
 */
package cc.jmap.btgames.jump;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Packet;

public final class Ball {
    /**
     * When set, the next update only clears it and skips that frame's movement, but the off-screen
     * checks and the frame count still run.
     */
    private boolean hit;
    private double x;
    private double y;
    private double accelX;
    private double accelY;
    private double velX;
    private double velY;
    /**
     * Position before the latest move, refreshed in states 3 and 5; state 2 refreshes only prevX.
     */
    private double prevX;
    private double prevY;
    private int player;
    private Image[] frames;
    private int frame;
    /**
     * States used by update and render: 1 waits for startFrame, 2 walks, 3 flies, 4 drops, 5 flies
     * past the goal, 6 runs along the goal cliff and 7 is carried; 0 from the constructor does
     * nothing until changed.
     */
    private int state;
    private boolean attached = false;
    /**
     * Bed being bounced on; the bed branch of update dereferences it whenever attached is true,
     * and clears it after the rebound.
     */
    private Bed hook = null;
    /**
     * Per-frame vertical change while on a bed: seven times accelY, signed against the landing
     * speed.
     */
    private double bounceAccel;
    /**
     * Velocity at landing. A savedVelY of 0.0 doubles as "landing not yet recorded", so the
     * capture block in update reruns on every bed frame while it stays 0.
     */
    private double savedVelX;
    private double savedVelY;
    private boolean active;
    private int startFrame;
    /**
     * Slot handed to GameLogic.removeBall; stays -1 until setIndex is called.
     */
    private int index = -1;
    /**
     * Static, so every ball shares the last random pick made by chooseFrames.
     */
    private static int variant = 0;

    /**
     * Starts in state 0 at startCliffY + 40. The 9 px horizontal step is what state 2 walks with
     * unless changed before then.
     */
    public Ball() {
        this.hit = false;
        this.state = 0;
        this.frame = 0;
        this.x = 0.0;
        this.y = (double)(GameLogic.startCliffY + 40);
        this.accelX = 0.0;
        this.accelY = 0.0;
        this.velX = 9.0;
        this.velY = 0.0;
    }

    public final void setAttached(boolean a) {
        this.attached = a;
    }

    /**
     * Order per call: end-of-course transitions first, then one per-state motion step, then the
     * off-screen checks, then the frame counter. Inactive balls neither move nor count frames.
     */
    public final void update() {
        if (!this.active) {
            return;
        }
        // A waiting ball starts walking while its start frame is still at or above the loop's
        // frame count.
        if (this.state == 1 && this.startFrame >= GameLoop.getFrameCount()) {
            this.state = 2;
        }
        // Passing maxX while still above goalCliffY in free flight starts the goal run. It is
        // tested first, so it wins over the drop test below.
        if (this.x > (double)GameLogic.maxX && this.y < (double)GameLogic.goalCliffY && this.state == 3 && !this.attached) {
            this.state = 5;
        } else if (this.x > (double)GameLogic.playWidth && this.y > (double)GameLogic.goalCliffY && this.state != 4 && !this.attached && this.state != 5 && this.state != 6) {
            this.velY = 0.0;
            this.velX = 0.0;
            this.accelY = 2.0;
            SoundManager.playEffect(6);
            this.state = 4;
        } else if (this.hit) {
            this.hit = false;
        } else {
            if (this.state == 2) {
                // Walks only for frames 0 to 7; with velX 9 that is 72 px, after which render
                // launches it.
                if (this.frame < 8) {
                    this.prevX = this.x;
                    this.x += this.velX;
                }
            } else if (this.state == 4) {
                // Drop: vertical motion only; x is left where it stopped.
                this.velY += this.accelY;
                this.y += this.velY;
            } else if (this.state == 3) {
                if (!this.attached) {
                    this.prevX = this.x;
                    this.prevY = this.y;
                    this.velX += this.accelX;
                    // Table bounds: velX is kept in [2, 10] and velY in [-20, 20].
                    if (this.velX > (double)JumpTables.bounceOffsets[9]) {
                        this.velX = (double)JumpTables.bounceOffsets[9];
                    } else if (this.velX <= (double)JumpTables.bounceOffsets[10]) {
                        this.velX = (double)JumpTables.bounceOffsets[10];
                    }
                    this.velY += this.accelY;
                    if (this.velY > (double)JumpTables.bounceOffsets[11]) {
                        this.velY = (double)JumpTables.bounceOffsets[11];
                    } else if (this.velY < (double)JumpTables.bounceOffsets[12]) {
                        this.velY = (double)JumpTables.bounceOffsets[12];
                    }
                    this.x += this.velX;
                    this.y += this.velY;
                } else {
                    // On the bed: brake the vertical speed, then rebound using the bed's strength bits
                    if (this.savedVelY == 0.0) {
                        this.savedVelX = this.velX;
                        this.savedVelY = this.velY;
                        this.velX = 0.0;
                        if (this.velY > 0.0) {
                            // Example: landing with velY 8 and accelY 0.9 gives bounceAccel -6.3,
                            // so velY goes 8, 1.7, -4.6, -10.9 over the next frames.
                            this.bounceAccel = -this.accelY * 7.0;
                        } else if (this.velY < 0.0) {
                            this.bounceAccel = this.accelY * 7.0;
                        }
                        this.hook.setPathPoint((int)this.x, (int)this.y, 2);
                    }
                    this.velY += this.bounceAccel;
                    // The window lies between savedVelY/2 + bounceAccel and savedVelY/2, so it
                    // fires once, on the frame velY first drops below half the landing speed. In
                    // the example, 1.7 lies in (-2.3, 4). For an upward landing the window is
                    // empty.
                    if (this.velY < this.savedVelY / 2.0 && this.velY > this.savedVelY / 2.0 + this.bounceAccel) {
                        this.hook.setPathPoint((int)this.x, (int)this.y, 3);
                    }
                    // Uses the truncated speed: in the example 1 - 6.3 and 4 - 6.3 are both at
                    // most 0, so point 4 is set on two frames.
                    if ((double)Math.abs((int)this.velY) + this.bounceAccel <= 0.0) {
                        this.hook.setPathPoint((int)this.x, (int)this.y, 4);
                    }
                    // In the example, at -10.9 the truncated speed 10 exceeds half of 8 by 6,
                    // which is within |(int)-6.3| = 6, so point 1 is set.
                    if (Math.abs((int)this.velY) - Math.abs((int)this.savedVelY) / 2 > 0 && Math.abs((int)this.velY) - Math.abs((int)this.savedVelY) / 2 <= Math.abs((int)this.bounceAccel)) {
                        this.hook.setPathPoint((int)this.x, (int)this.y, 1);
                    }
                    // Rebound once the truncated speed is back to the landing speed, 10 >= 8 in
                    // the example. Only the first of bits 1, 2 and 4 applies. With bit 1 the new
                    // velY is -8 - 3 = -11, which passes the cap; anything above -10 is raised to
                    // -10.
                    if (Math.abs((int)this.velY) >= Math.abs((int)this.savedVelY)) {
                        if ((this.hook.getStrength() & 1) != 0) {
                            this.velY = - this.savedVelY + (double)JumpTables.bounceOffsets[0];
                            if (this.velY > (double)JumpTables.bounceOffsets[3]) {
                                this.velY = (double)JumpTables.bounceOffsets[3];
                            }
                        } else if ((this.hook.getStrength() & 2) != 0) {
                            this.velY = - this.savedVelY + (double)JumpTables.bounceOffsets[1];
                            if (this.velY > (double)JumpTables.bounceOffsets[3]) {
                                this.velY = (double)JumpTables.bounceOffsets[3];
                            }
                        } else if ((this.hook.getStrength() & 4) != 0) {
                            this.velY = - this.savedVelY + (double)JumpTables.bounceOffsets[2];
                            if (this.velY > (double)JumpTables.bounceOffsets[3]) {
                                this.velY = (double)JumpTables.bounceOffsets[3];
                            }
                        }
                        // Only the first set bit among 8 to 128 applies, adding -4, -2, 0, 2 or 4
                        // to the landing velX; with none set, velX stays 0.
                        if ((this.hook.getStrength() & 8) != 0) {
                            this.velX = this.savedVelX + (double)JumpTables.bounceOffsets[4];
                        } else if ((this.hook.getStrength() & 16) != 0) {
                            this.velX = this.savedVelX + (double)JumpTables.bounceOffsets[5];
                        } else if ((this.hook.getStrength() & 32) != 0) {
                            this.velX = this.savedVelX + (double)JumpTables.bounceOffsets[6];
                        } else if ((this.hook.getStrength() & 64) != 0) {
                            this.velX = this.savedVelX + (double)JumpTables.bounceOffsets[7];
                        } else if ((this.hook.getStrength() & 128) != 0) {
                            this.velX = this.savedVelX + (double)JumpTables.bounceOffsets[8];
                        }
                        // Releasing the bed and zeroing savedVelY re-arms the capture block for
                        // the next landing.
                        this.hook.setPathPoint((int)this.x, (int)this.y, 0);
                        this.hook = null;
                        this.attached = false;
                        this.savedVelY = 0.0;
                        this.savedVelX = 0.0;
                    }
                    // Moving after the rebound lets the new velocity act in the same frame.
                    this.prevX = this.x;
                    this.prevY = this.y;
                    this.x += this.velX;
                    this.y += this.velY;
                }
            } else if (this.state == 5) {
                this.prevX = this.x;
                this.prevY = this.y;
                this.velX += this.accelX;
                // The goal run uses fixed bounds of [2, 10] and [-25, 25] instead of the table.
                if (this.velX > 10.0) {
                    this.velX = 10.0;
                } else if (this.velX <= 2.0) {
                    this.velX = 2.0;
                }
                this.velY += this.accelY;
                if (this.velY > 25.0) {
                    this.velY = 25.0;
                } else if (this.velY < -25.0) {
                    this.velY = -25.0;
                }
                this.x += this.velX;
                this.y += this.velY;
                // Since x just grew by velX, this window holds only on the frame that crosses
                // screenWidth - 40, so the point is scored once.
                if (this.x >= (double)(GameLoop.screenWidth - 40) && this.x < (double)(GameLoop.screenWidth - 40) + this.velX) {
                    SoundManager.playEffect(4);
                    if (this.player == 1) {
                        MasterPlayer.addScore(1);
                    } else {
                        SlaveBallManager.addScore(1);
                    }
                }
                if (this.x > (double)(GameLoop.screenWidth + 45)) {
                    // In mode 0 or while connected, the goal is credited. The ball is removed in
                    // either case.
                    if (GameLogic.gameMode == 0 || GameLogic.gameMode != 0 && MessageHandler.connected) {
                        if (this.player == 1) {
                            MasterPlayer.addGoal();
                        } else {
                            SlaveBallManager.addGoal();
                        }
                        Ball.reportResult();
                    }
                    GameLogic.removeBall(this.player, this.index);
                } else if (this.y >= (double)(GameLogic.goalCliffY + 30)) {
                    this.y = (double)(GameLogic.goalCliffY + 30);
                    this.state = 6;
                }
            } else if (this.state == 6) {
                // Fixed 5 px step; the 5-wide window below again matches only the crossing frame.
                this.x += 5.0;
                if (this.x >= (double)(GameLoop.screenWidth - 40) && this.x < (double)(GameLoop.screenWidth - 40) + 5.0) {
                    SoundManager.playEffect(4);
                    if (this.player == 1) {
                        MasterPlayer.addScore(1);
                    } else {
                        SlaveBallManager.addScore(1);
                    }
                }
                if (this.x >= (double)(GameLoop.screenWidth + 45)) {
                    if (GameLogic.gameMode == 0 || GameLogic.gameMode != 0 && MessageHandler.connected) {
                        if (this.player == 1) {
                            MasterPlayer.addGoal();
                        } else {
                            SlaveBallManager.addGoal();
                        }
                        Ball.reportResult();
                    }
                    GameLogic.removeBall(this.player, this.index);
                }
            } else if (this.state == 7 && this.x >= (double)GameLogic.maxY) {
                this.velY = 5.0;
                this.state = 5;
            }
        }
        // Leaving the screen counts as a miss
        if (this.x > (double)(GameLoop.screenWidth + 200) || this.y < -200.0) {
            if (GameLogic.gameMode == 0 || GameLogic.gameMode != 0 && MessageHandler.connected) {
                if (this.player == 1) {
                    MasterPlayer.recordMiss();
                } else {
                    SlaveBallManager.incrementMiss();
                }
                Ball.reportResult();
            }
            GameLogic.removeBall(this.player, this.index);
        } else if (this.y > (double)(GameLoop.screenHeight + 50) && this.state == 3 && !this.attached) {
            this.velY = -100.0;
            this.accelY = 18.0;
            this.velX = 0.0;
            SoundManager.playEffect(6);
            this.state = 4;
        } else if (this.y > (double)(GameLoop.screenHeight + 50) && this.state == 4) {
            if (GameLogic.gameMode == 0 || GameLogic.gameMode != 0 && MessageHandler.connected) {
                if (this.player == 1) {
                    MasterPlayer.recordMiss();
                } else {
                    SlaveBallManager.incrementMiss();
                }
                Ball.reportResult();
            }
            GameLogic.removeBall(this.player, this.index);
        }
        // Counts every active update; render uses it for walk animation and marker timing.
        ++this.frame;
    }

    /**
     * Not draw-only: the walking-to-flight launch happens here. x and y are the bottom centre of
     * every image.
     */
    public final void render(Graphics g) {
        if (this.state == 2) {
            if (this.frame < 8) {
                if (GameLogic.gameMode != 0) {
                    if (this.player == 1) {
                        // x, y is the bottom centre of each image. The player marker sits 90 px
                        // higher.
                        g.drawImage(ImageLoader.playerImages[0], (int)this.x, (int)this.y - 90, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.drawImage(ImageLoader.playerImages[1], (int)this.x, (int)this.y - 90, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                g.drawImage(this.frames[this.frame % 4], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (GameLogic.gameMode == 0 || MessageHandler.connected) {
                this.velX = (double)(3 + GameLogic.random.nextInt() % 4);
                this.velY = (double)(-10 + GameLogic.random.nextInt() % 5);
                this.accelY = 0.9;
                SoundManager.playEffect(3);
                this.state = 3;
                // Resetting frame makes the marker below show for the first 16 flight frames.
                this.frame = 0;
            }
        } else if (this.state == 3) {
            if (this.frame < 16 && GameLogic.gameMode != 0) {
                if (this.player == 1) {
                    g.drawImage(ImageLoader.playerImages[0], (int)this.x, (int)this.y - 90, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    g.drawImage(ImageLoader.playerImages[1], (int)this.x, (int)this.y - 90, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            if (this.attached) {
                g.drawImage(this.frames[8], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (this.velY < 0.0) {
                g.drawImage(this.frames[9], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (this.velY > 0.0) {
                g.drawImage(this.frames[10], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if (this.state == 5) {
            g.drawImage(this.frames[10], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (this.state == 6) {
            g.drawImage(this.frames[this.frame % 4], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (this.state == 4) {
            g.drawImage(this.frames[11], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (this.state == 7) {
            g.drawImage(this.frames[10], (int)this.x, (int)this.y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setPlayer(int p) {
        this.player = p;
    }

    /**
     * In mode 0 the set follows GameLogic.level, with levels 3 to 5 picking at random from subsets
     * and other levels from any of sets 0 to 4. In other modes the set depends on player, so
     * setPlayer must be called first. render needs frames set before it draws.
     */
    public final void chooseFrames() {
        if (GameLogic.gameMode == 0) {
            if (GameLogic.level == 0) {
                this.frames = ImageLoader.animalFrames[0];
            } else if (GameLogic.level == 1) {
                this.frames = ImageLoader.animalFrames[2];
            } else if (GameLogic.level == 2) {
                this.frames = ImageLoader.animalFrames[3];
            } else if (GameLogic.level == 3) {
                // Math.abs of nextInt() % 2 gives 0 or 1.
                variant = Math.abs(GameLogic.random.nextInt() % 2);
                this.frames = variant == 0 ? ImageLoader.animalFrames[2] : ImageLoader.animalFrames[4];
            } else if (GameLogic.level == 4) {
                variant = Math.abs(GameLogic.random.nextInt() % 2);
                this.frames = variant == 0 ? ImageLoader.animalFrames[0] : ImageLoader.animalFrames[4];
            } else if (GameLogic.level == 5) {
                variant = Math.abs(GameLogic.random.nextInt() % 3);
                switch (variant) {
                    case 0: {
                        this.frames = ImageLoader.animalFrames[0];
                        break;
                    }
                    case 1: {
                        this.frames = ImageLoader.animalFrames[1];
                        break;
                    }
                    case 2: {
                        this.frames = ImageLoader.animalFrames[4];
                        break;
                    }
                    default: {
                        this.frames = ImageLoader.animalFrames[1];
                    }
                }
            } else {
                int index = Math.abs(GameLogic.random.nextInt() % 5);
                this.frames = ImageLoader.animalFrames[index];
            }
        } else if (this.player == 1) {
            this.frames = ImageLoader.animalFrames[0];
        } else {
            this.frames = ImageLoader.animalFrames[3];
        }
    }

    public final void setActive(boolean a) {
        this.active = a;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void setFrame(int f) {
        this.frame = f;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int s) {
        this.state = s;
    }

    /**
     * Sets prevX to 0 regardless of the argument.
     */
    public final void resetPrevX(double px) {
        this.prevX = 0.0;
    }

    public final void setPrevX(double px) {
        this.prevX = px;
    }

    public final double getPrevX() {
        return this.prevX;
    }

    public final double getPrevY() {
        return this.prevY;
    }

    public final void setX(double ax) {
        this.x = ax;
    }

    public final void setY(double ay) {
        this.y = ay;
    }

    public final double getX() {
        return this.x;
    }

    public final double getY() {
        return this.y;
    }

    /**
     * Sets accelX to 0 regardless of the argument.
     */
    public final void resetAccelX(double ax) {
        this.accelX = 0.0;
    }

    public final void setAccelY(double ay) {
        this.accelY = ay;
    }

    public final void setVelX(double vx) {
        this.velX = vx;
    }

    public final void setVelY(double vy) {
        this.velY = vy;
    }

    public final double getVelY() {
        return this.velY;
    }

    public final boolean isAttached() {
        return this.attached;
    }

    /**
     * The flag is stored independently of bed, so passing true with a null bed leaves update's bed
     * branch with no hook to use.
     */
    public final void attachTo(Bed bed, boolean att) {
        if (bed == null) {
            this.hook = null;
        } else {
            this.hook = bed;
        }
        this.attached = att;
    }

    public final void setStartFrame(int frame) {
        this.startFrame = frame;
    }

    /**
     * Only a free-flying, unattached ball reacts, and only to an object in state 2. The outer box
     * is |dx| < 65 with dy between -25 and 105.
     */
    public final void collide(GameObject obj) {
        if (this.state == 3 && !this.attached && obj.getState() == 2) {
            if (Math.abs(this.x - obj.getX()) < 65.0 && this.y - obj.getY() < 105.0 && this.y - obj.getY() > -25.0 && obj.getState() == 2) {
                if (obj.getType() == 0) {
                    SoundManager.playEffect(5);
                    obj.attach(this);
                    if (this.player == 1) {
                        MasterPlayer.addScore(2);
                    } else {
                        SlaveBallManager.addScore(2);
                    }
                } else if (obj.getType() == 2) {
                    // Boost depends on height: y above 300 gives -25, above 200 gives -20, above
                    // 100 gives -15; at y 100 or less velY is kept and only velX grows.
                    if (this.y > 300.0) {
                        this.velY = -25.0;
                    } else if (this.y > 200.0) {
                        this.velY = -20.0;
                    } else if (this.y > 100.0) {
                        this.velY = -15.0;
                    }
                    this.velX += 1.0;
                    SoundManager.playEffect(8);
                    obj.attach(this);
                    if (this.player == 1) {
                        MasterPlayer.addScore(2);
                    } else {
                        SlaveBallManager.addScore(2);
                    }
                } else if (obj.getType() == 1 && Math.abs(this.x - obj.getX()) < 45.0) {
                    // Carry: the object is moved to the ball's x, 80 px above it, and the ball
                    // waits in state 7.
                    this.state = 7;
                    obj.attach(this);
                    obj.setX((int)this.x);
                    obj.setY((int)this.y - 80);
                    if (this.player == 1) {
                        MasterPlayer.addScore(2);
                    } else {
                        SlaveBallManager.addScore(2);
                    }
                }
                // Types 3 and 4 use a tighter box: |dx| < 45 with dy in (-25, 65], or |dx| < 55
                // with dy in (65, 105). The hit turns into a drop with velocities -35, -20, -5, a
                // 60 px rise before falling.
                if (obj.getType() == 4) {
                    if (Math.abs(this.x - obj.getX()) < 45.0 && this.y - obj.getY() <= 65.0 && this.y - obj.getY() > -25.0 || Math.abs(this.x - obj.getX()) < 55.0 && this.y - obj.getY() < 105.0 && this.y - obj.getY() > 65.0) {
                        this.accelY = 15.0;
                        this.velX = 0.0;
                        this.velY = -50.0;
                        this.state = 4;
                        SoundManager.playEffect(7);
                        BallJumpMidlet.vibrate();
                        obj.attach(this);
                        if (this.player == 1) {
                            MasterPlayer.addScore(2);
                        } else {
                            SlaveBallManager.addScore(2);
                        }
                    }
                } else if (obj.getType() == 3 && (Math.abs(this.x - obj.getX()) < 45.0 && this.y - obj.getY() <= 65.0 && this.y - obj.getY() > -25.0 || Math.abs(this.x - obj.getX()) < 55.0 && this.y - obj.getY() < 105.0 && this.y - obj.getY() > 65.0)) {
                    this.accelY = 15.0;
                    this.velX = 0.0;
                    this.velY = -50.0;
                    this.state = 4;
                    SoundManager.playEffect(7);
                    BallJumpMidlet.vibrate();
                    obj.attach(this);
                    if (this.player == 1) {
                        MasterPlayer.addScore(2);
                    } else {
                        SlaveBallManager.addScore(2);
                    }
                }
            }
        }
    }

    /**
     * Sends both sides' goals, misses and scores in one packet. Does nothing in single mode or when
     * disconnected.
     */
    public static void reportResult() {
        if (GameLogic.gameMode != 0 && MessageHandler.connected) {
            Packet packet = Packet.create();
            // Field order: master goals, misses and score, then the same three for the slave side.
            packet.setType7(MasterPlayer.getGoals(), MasterPlayer.getMisses(), MasterPlayer.getScore(), SlaveBallManager.getGoals(), SlaveBallManager.getMissCount(), SlaveBallManager.getScore());
            GameLogic.instance.session.send(packet);
        }
    }
}
