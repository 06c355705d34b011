/*
 * Models one bed: a thick line segment between two end points that catches balls and bends through
 * a caught ball, driven by a numeric state. State 1 flashes in over three frames and moves to
 * state 2. In state 2, tryHit tests a ball's last move against the segment and, when the two
 * cross, attaches the ball and credits the ball's side. The bed leaves state 2 for state 4 when
 * the caught ball detaches, or when more than 50 frames pass without a hit; state 4 flashes
 * through five colors and then asks GameLogic to remove the bed. draw both renders and advances
 * the state, and its frame counter moves only when gameMode is 0 or connected is true; mode picks
 * the owning side, 1 for MasterPlayer and anything else for SlaveBallManager.
 */
package cc.jmap.btgames.jump;

import javax.microedition.lcdui.Graphics;

import unnamed.Packet;

public final class Bed
{
    public static int LIMIT_A = 10000;
    public static int LIMIT_B = 10000;
    public static int LIMIT_C = 40000;
    public final int getX1()
    {
        return this.x1;
    }
    public final int getY1()
    {
        return this.y1;
    }
    public final int getX2()
    {
        return this.x2;
    }
    public final int getY2()
    {
        return this.y2;
    }
    public final int getTargetIndex()
    {
        return this.targetIndex;
    }
    public final int getTargetKind()
    {
        return this.targetKind;
    }
    /**
     * Stored and read back only; sendBedStepCommand takes its own delay argument.
     */
    private int delay;
    public final void setDelay(int delay)
    {
        this.delay = delay;
    }
    public final int getDelay()
    {
        return this.delay;
    }
    private Ball hitSprite;
    /**
     * Kind 1 looks the ball up in MasterPlayer.balls and any other kind in SlaveBallManager.balls,
     * so index must be valid for that array.
     */
    public final void setTarget(int kind, int index)
    {
        this.hitSprite = kind == 1 ? MasterPlayer.balls[index] : SlaveBallManager.balls[index];
        this.targetIndex = index;
        this.targetKind = kind;
    }
    /**
     * Set by tryHit when a ball is caught and cleared by drawShot when it detaches; while true,
     * state 2 draws the bent line and tryHit refuses other balls.
     */
    private boolean hit;
    public final void setHit(boolean hit)
    {
        this.hit = hit;
    }
    public final boolean isHit()
    {
        return this.hit;
    }
    /**
     * Removed from the owning side's bedQueue when the bed enters state 4 and passed to
     * GameLogic.removeBed at the end of state 4; stays -1 unless setPendingTarget is called.
     */
    private int pendingTarget = -1;
    public final void setPendingTarget(int target)
    {
        this.pendingTarget = target;
    }
    private int frame = 0;
    private int targetIndex;
    private int targetKind;
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int colorHighlight;
    private int colorWhite;
    private int colorFlash;
    private int colorWarn;
    private int colorBase;

	public final int getFrame()
	{
	    return this.frame;
	}

	public final void setFrame(int frame)
	{
	    this.frame = frame;
	}

	private boolean visible;
	public final void setVisible(boolean visible)
	{
	    this.visible = visible;
	}

	public final boolean isVisible()
	{
	    return this.visible;
	}

	private int mode;
	public final int getMode()
	{
	    return this.mode;
	}

	public final void setMode(int mode)
	{
	    this.mode = mode;
	}

	/**
	 * The white used for the first appearing frame and the last state 4 frame is fixed at
	 * 0xFFFFFF, whatever is passed.
	 */
	public final void setColors(int baseColor, int shadowColor, int highlightColor, int flashColor, int warnColor, int extraColor)
	{
	    this.colorBase = baseColor;
	    this.colorHighlight = highlightColor;
	    this.colorFlash = flashColor;
	    this.colorWarn = warnColor;
	    this.colorWhite = 16777215;
	}

	public final void setBounds(int startX, int startY, int endX, int endY, int strength)
	{
	    this.x1 = startX;
	    this.y1 = startY;
	    this.x2 = endX;
	    this.y2 = endY;
	    this.strength = strength;
	}

	private int state;
	private int strength;
    private int[] pathX;
    private int[] pathY;
    public final int getState()
    {
        return this.state;
    }
    /**
     * Every state change restarts frame at 0. Entering state 4 also drops pendingTarget from
     * MasterPlayer.bedQueue when mode is 1, or from SlaveBallManager.bedQueue otherwise; this
     * happens once, at entry, while removeBed runs only at the end of state 4.
     */
    public final void setState(int state)
    {
        this.state = state;
        this.frame = 0;
        if (this.state == 4) {
            if (this.mode == 1) MasterPlayer.bedQueue.remove(this.pendingTarget);
            else SlaveBallManager.bedQueue.remove(this.pendingTarget);
        }
    }
    /**
     * index must be 0 to 4, the size of the arrays created in the constructor.
     */
    public final void setPathPoint(int px, int py, int index)
    {
        this.pathX[index] = px;
        this.pathY[index] = py;
    }
    public final void draw(Graphics g)
    {
        if (!this.visible) return;
        // Frame 0 draws white, frame 1 the flash color, and frame 2 switches to state 2 in the
        // base color; the increment below then leaves state 2 at frame 1.
        if (this.state == 1) {
            if (this.frame <= 0) g.setColor(this.colorWhite);
            else if (this.frame < 2) g.setColor(this.colorFlash);
            else if (this.frame < 3) {
                this.setState(2);
                this.frame = 0;
                g.setColor(this.colorBase);
            }
            this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
            this.drawBedIcons(g, this.x1, this.y1, this.x2, this.y2);
            this.frame++;
        } else if (this.state == 2) {
            // While a ball is caught, the bed is drawn bent through the ball, and drawShot also
            // handles the ball leaving.
            if (this.hit) {
                this.drawShot(g);
                return;
            }
            g.setColor(this.colorBase);
            this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
            this.drawBedIcons(g, this.x1, this.y1, this.x2, this.y2);
            // The condition holds when gameMode is 0 or connected is true; otherwise the bed is
            // drawn but neither counts frames nor times out.
            if (GameLogic.gameMode == 0 || (MessageHandler.connected && GameLogic.gameMode != 0) || GameLogic.gameMode == 0) {
                // More than 50 counted frames without a hit end the ready state; every branch
                // below returns with state 4 at frame 0.
                if (this.frame > 50) {
                    this.setState(4);
                    this.frame = 0;
                    if (GameLogic.gameMode != 0) {
                        if (MessageHandler.connected && this.mode == 1) {
                            this.frame = 0;
                            return;
                        }
                        if (!MessageHandler.connected && this.mode == 0) {
                            this.frame = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (GameLogic.gameMode == 0) {
                    this.frame++;
                    return;
                }
                if (MessageHandler.connected && GameLogic.gameMode != 0) this.frame++;
            }
        } else {
            // State 3 draws the bent line only while the ball stays attached and never changes
            // state here.
            if (this.state == 3) {
                if (this.hitSprite.isAttached()) this.drawShot(g);
                if (GameLogic.gameMode == 0) {
                    this.frame++;
                    return;
                }
                if (MessageHandler.connected && GameLogic.gameMode != 0) this.frame++;
            } else if (this.state == 4) {
                // Frames 0 to 4 draw the line in highlight, base, highlight, warn and white; at
                // frame 5 the bed is removed if gameMode is 0 or connected is true. If neither
                // holds, frame stays at 5 and only the end icons are drawn.
                if (this.frame <= 0) {
                    g.setColor(this.colorHighlight);
                    this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
                } else if (this.frame < 2) {
                    g.setColor(this.colorBase);
                    this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
                } else if (this.frame < 3) {
                    g.setColor(this.colorHighlight);
                    this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
                } else if (this.frame < 4) {
                    g.setColor(this.colorWarn);
                    this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
                } else if (this.frame < 5) {
                    g.setColor(this.colorWhite);
                    this.drawSimpleLine(g, this.x1, this.y1, this.x2, this.y2);
                } else if (this.frame < 6) {
                    if (GameLogic.gameMode == 0) {
                        GameLogic.removeBed(this.mode, this.pendingTarget);
                        return;
                    }
                    if (MessageHandler.connected && GameLogic.gameMode != 0) {
                        GameLogic.removeBed(this.mode, this.pendingTarget);
                        return;
                    }
                }
                this.drawBedIcons(g, this.x1, this.y1, this.x2, this.y2);
                if (GameLogic.gameMode == 0) {
                    this.frame++;
                    return;
                }
                if (MessageHandler.connected && GameLogic.gameMode != 0) this.frame++;
            } else {
                // Any other state, including 0, is only logged and nothing is drawn.
                Log.log("BED in Error State");
            }
        }
    }
    public final int getStrength()
    {
        return this.strength;
    }
    /**
     * True only in state 2, the one state in which tryHit can catch a ball.
     */
    public final boolean isReady()
    {
        return this.state == 2;
    }
    /**
     * In gameMode 0 the nail image follows the level: level 10 uses image 2, otherwise level / 3,
     * so levels 3 to 5 use image 1. In other modes, mode 1 uses image 2 and any other mode image
     * 0, centred on each end point.
     */
    private void drawBedIcons(Graphics g, int startX, int startY, int endX, int endY)
    {
        if (GameLogic.gameMode == 0) {
            g.drawImage(ImageLoader.nailImages[GameLogic.level == 10 ? 2 : GameLogic.level / 3], startX, startY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(ImageLoader.nailImages[GameLogic.level == 10 ? 2 : GameLogic.level / 3], endX, endY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (this.mode == 1) {
            g.drawImage(ImageLoader.nailImages[2], startX, startY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(ImageLoader.nailImages[2], endX, endY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.drawImage(ImageLoader.nailImages[0], startX, startY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(ImageLoader.nailImages[0], endX, endY, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * The line runs from the end with the smaller x through the ball's position to the other end,
     * so drawThickLine always gets its points left to right.
     */
    private void drawShot(Graphics g)
    {
        g.setColor(this.colorHighlight);
        int startX = this.x1;
        int startY = this.y1;
        int ballX = (int)this.hitSprite.getX();
        int ballY = (int)this.hitSprite.getY();
        int endX = this.x2;
        int endY = this.y2;
        if (startX <= endX) this.drawThickLine(g, startX, startY, ballX, ballY, endX, endY);
        else this.drawThickLine(g, endX, endY, ballX, ballY, startX, startY);
        this.drawBedIcons(g, this.x1, this.y1, this.x2, this.y2);
        if (GameLogic.gameMode == 0 || (MessageHandler.connected && GameLogic.gameMode != 0) || GameLogic.gameMode == 0) {
            // Once the ball has detached while the bed is still in state 2, the bed forgets the
            // ball, moves to state 4 and plays effect 8; in any other state it only redraws.
            if (!this.hitSprite.isAttached()) {
                if (this.state == 2) {
                    this.hit = false;
                    this.setState(4);
                    this.hitSprite = null;
                    this.targetIndex = 0;
                    this.targetKind = 0;
                    this.frame = 0;
                    SoundManager.playEffect(8);
                }
            }
        }
    }
    /**
     * Rejects a ball with negative vertical speed (moving up the screen) or already attached to
     * something, and rejects any ball when the bed is not ready or already holds one. The cheap
     * checks run first, then a bounding box check, then the exact crossing test.
     */
    public final boolean tryHit(int kind, int index)
    {
        Ball sprite = kind == 1 ? MasterPlayer.balls[index] : SlaveBallManager.balls[index];
        if (sprite.getVelY() < 0) return false;
        if (sprite.isAttached()) return false;
        if (this.state != 2) return false;
        if (this.hit) return false;
        // Integer copies feed the crossing test; the box test below reads the double values
        // directly.
        int ballX = (int)sprite.getX();
        int prevX = (int)sprite.getPrevX();
        int ballY = (int)sprite.getY();
        int prevY = (int)sprite.getPrevY();
        // The bounding boxes of the ball's path and of the bed must overlap
        double upper = Math.max(sprite.getX(), sprite.getPrevX());
        double lower = Math.min(this.x1, this.x2);
        if (upper < lower) return false;
        upper = Math.max(this.x1, this.x2);
        lower = Math.min(sprite.getX(), sprite.getPrevX());
        if (upper < lower) return false;
        upper = Math.max(sprite.getY(), sprite.getPrevY());
        lower = Math.min(this.y1, this.y2);
        if (upper < lower) return false;
        upper = Math.max(this.y1, this.y2);
        lower = Math.min(sprite.getY(), sprite.getPrevY());
        if (upper < lower) return false;
        // The segments cross when each one's end points lie on opposite sides of the other
        long side1 = this.x1 * (ballY - this.y2) + this.x2 * (this.y1 - ballY) + ballX * (this.y2 - this.y1);
        long side2 = this.x1 * (prevY - this.y2) + this.x2 * (this.y1 - prevY) + prevX * (this.y2 - this.y1);
        long side3 = ballX * (this.y1 - prevY) + prevX * (ballY - this.y1) + this.x1 * (prevY - ballY);
        long side4 = ballX * (this.y2 - prevY) + prevX * (ballY - this.y2) + this.x2 * (prevY - ballY);
        // Both products must be strictly negative, so a move that only touches the line or ends
        // exactly on it is not caught.
        if (side1 * side2 < 0 && side3 * side4 < 0) {
            this.hitSprite = sprite;
            this.targetKind = kind;
            this.targetIndex = index;
            // The attached ball is what drawShot bends the line through; the score call goes to
            // the ball's side, chosen by kind, not to the bed's mode.
            sprite.attachTo(this, true);
            this.hit = true;
            if (kind == 1) MasterPlayer.addScore(0);
            else SlaveBallManager.addScore(0);
            return true;
        }
        return false;
    }
    /**
     * Draws the two legs through the middle point, then repeats them shifted by up to 2 pixels
     * across the main direction: vertically when the outer ends differ more in x than in y,
     * horizontally otherwise, giving a band about five pixels wide.
     */
    private void drawThickLine(Graphics g, int fromX, int fromY, int midX, int midY, int toX, int toY)
    {
        g.drawLine(fromX, fromY, midX, midY);
        g.drawLine(midX, midY, toX, toY);
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            for (int offset = 0; offset <= 2; offset++) {
                g.drawLine(fromX, fromY - offset, midX, midY - offset);
                g.drawLine(midX, midY - offset, toX, toY - offset);
                g.drawLine(fromX, fromY + offset, midX, midY + offset);
                g.drawLine(midX, midY + offset, toX, toY + offset);
            }
        } else {
            for (int offset = 0; offset <= 2; offset++) {
                g.drawLine(fromX - offset, fromY, midX - offset, midY);
                g.drawLine(midX - offset, midY, toX - offset, toY);
                g.drawLine(fromX + offset, fromY, midX + offset, midY);
                g.drawLine(midX + offset, midY, toX + offset, toY);
            }
        }
    }
    /**
     * Same thickening for a straight segment; for a segment from (0,0) to (100,10), the copies are
     * shifted by -2 to +2 in y.
     */
    private void drawSimpleLine(Graphics g, int fromX, int fromY, int toX, int toY)
    {
        g.drawLine(fromX, fromY, toX, toY);
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            for (int offset = 0; offset <= 2; offset++) {
                g.drawLine(fromX, fromY - offset, toX, toY - offset);
                g.drawLine(fromX, fromY + offset, toX, toY + offset);
            }
        } else {
            for (int offset = 0; offset <= 2; offset++) {
                g.drawLine(fromX - offset, fromY, toX - offset, toY);
                g.drawLine(fromX + offset, fromY, toX + offset, toY);
            }
        }
    }
    /**
     * Sends a packet whose first field is 6, carrying index, end points, type, isMaster and delay,
     * with state 1, counter 0, visible 1 and frame 0 fixed, so the sender, state, counter, visible
     * and frame arguments do not reach it. MessageHandler's type 6 branch routes it to
     * SlaveBallManager when value 6 is 0 and to MasterPlayer otherwise.
     */
    public static void sendBedStepCommand(int sender, int index, int startX, int startY, int endX, int endY, int type, int isMaster, int state, int counter, int visible, int delay, int frame)
    {
        Log.log("start send bed step command ");
        Log.log("sendStepState type=" + type + " isMaster = " + isMaster + " idx=" + index);
        Log.log("sendStepState state=1 counter = 0");
        Packet packet = Packet.create();
        packet.setFields(6, index, startX, startY, endX, endY, type, isMaster, 1, 0, 1, delay, 0);
        GameLogic.instance.session.send(packet);
    }
    /**
     * The path arrays hold five points each, the indices setPathPoint may write.
     */
    public Bed()
    {
        this.pathX = new int[5];
        this.pathY = new int[5];
    }
}
