/*
 * Tracks one field object, whose image and lifetime come from its type, through a small state
 * machine that update advances once per tick and draw renders. spawn sets position, type and
 * lifetime, activate shows the object in state 2, and reset returns it to inactive state 0. An
 * unclaimed object blinks out in state 4 once its lifetime runs out. attach claims it for a ball:
 * type 1 enters state 5 and carries the ball away, and other types enter state 3, a short removal
 * animation followed by a rising number in state 6.
 */
package cc.jmap.btgames.jump;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Packet;

public final class GameObject
{
    /**
     * Counts active objects in the first three GameLogic.objects slots, overwriting the shared
     * static counter on each call.
     */
    public static int countActive()
    {
        activeCount = 0;
        for (int i = 0; i < 3; i++) {
            if (GameLogic.objects[i].active) activeCount++;
        }
        return activeCount;
    }
    public final int getTimer()
    {
        return this.timer;
    }
    /**
     * Sets position, type and the state-2 lifetime. Type 0 keeps whatever image was set before,
     * for example by setImageIndex. Types outside 0–4 change neither lifetime nor image.
     */
    public final void spawn(int startX, int startY, int objectType)
    {
        this.x = startX;
        this.y = startY;
        this.type = objectType;
        if (this.type == 0) {
            this.lifetime = GameLogic.sweetLifetime;
            return;
        }
        if (this.type == 1) {
            this.lifetime = GameLogic.tool1Lifetime;
            this.image = ImageLoader.tool1Image;
            return;
        }
        if (this.type == 2) {
            this.lifetime = GameLogic.tool2Lifetime;
            this.image = ImageLoader.tool2Image;
            return;
        }
        if (this.type == 3) {
            this.lifetime = GameLogic.bombLifetime;
            this.image = ImageLoader.bombImage;
            return;
        }
        if (this.type == 4) {
            this.lifetime = GameLogic.poisonLifetime;
            this.image = ImageLoader.poisonImage;
            return;
        }
    }
    /**
     * 0 until spawn or setImageIndex has set an image.
     */
    public final int getWidth()
    {
        return this.image == null ? 0 : this.image.getWidth();
    }
    public final int getHeight()
    {
        return this.image == null ? 0 : this.image.getHeight();
    }
    public final int getImageIndex()
    {
        return this.imageIndex;
    }
    /**
     * index must be valid for ImageLoader.sweetImages; it is kept so getImageIndex can return it.
     */
    public final void setImageIndex(int index)
    {
        this.image = ImageLoader.sweetImages[index];
        this.imageIndex = index;
    }
    public final int getType()
    {
        return this.type;
    }
    /**
     * Restarts the timer so the state 2 lifetime counts from this call.
     */
    public final void activate()
    {
        this.timer = 0;
        this.active = true;
        this.state = 2;
    }
    /**
     * Also clears lifetime, so until spawn runs again a reactivated slot would never time out.
     */
    public final void reset()
    {
        this.active = false;
        this.timer = 0;
        this.lifetime = 0;
        this.state = 0;
    }
    public final boolean isActive()
    {
        return this.active;
    }
    public final void setX(int value)
    {
        this.x = value;
    }
    public final void setY(int value)
    {
        this.y = value;
    }
    public final int getX()
    {
        return this.x;
    }
    public final int getY()
    {
        return this.y;
    }
    /**
     * Type 1 enters state 5, where update moves the ball along with the object; other types enter
     * state 3. The timer restarts in both cases.
     */
    public final void attach(Ball ball)
    {
        if (this.type == 1) this.state = 5;
        else this.state = 3;
        this.ball = ball;
        this.timer = 0;
    }
    public final int getState()
    {
        return this.state;
    }
    /**
     * Shared by all instances and rewritten by each countActive call.
     */
    private static int activeCount = 0;
    private int state;
    private int type;
    private int imageIndex;
    private int x;
    private int y;
    private Image image;
    private boolean active;
    /**
     * Counts update calls within the current state; each state reads it differently.
     */
    private int timer = 0;
    /**
     * Ticks allowed in state 2; 0 means no timeout.
     */
    private int lifetime;
    private Ball ball;
    public final void update()
    {
        if (!this.active) return;
        if (this.state == 2) {
            // A lifetime of 0 means the object never times out. The switch comes before the
            // increment, so state 4 starts at timer 1 and resets once timer passes 15.
            if (this.lifetime != 0 && this.timer >= this.lifetime)
                {
                this.state = 4;
                this.timer = 0;
            }
            this.timer++;
        } else if (this.state == 3) {
            // At timer 4 an object not of type 1 moves to state 6, and the increment below leaves
            // it at timer 1; a type 1 object is reset instead.
            if (this.timer >= 4) {
                if (this.type != 1)
                    {
                    this.state = 6;
                    this.timer = 0;
                } else this.reset();
            }
            this.timer++;
        } else if (this.state == 4) {
            // Runs until timer reaches 16; draw shows the image only on even timer values, which
            // makes it blink.
            this.timer++;
            if (this.timer > 15) this.reset();
        } else if (this.state == 5) {
            // y first steps 10 per tick toward 30 and is clamped there, then x steps right. The
            // ball follows at y + 80 up to maxY; the object flies on alone and is reset once it is
            // 100 pixels past the right edge.
            if (this.y > 30) {
                this.y -= 10;
                if (this.y < 30) this.y = 30;
                this.ball.setX(this.x);
                this.ball.setY(this.y + 80);
            } else if (this.y < 30) {
                this.y += 10;
                if (this.y > 30) this.y = 30;
                this.ball.setX(this.x);
                this.ball.setY(this.y + 80);
            } else if (this.x < GameLogic.maxY) {
                this.x += 10;
                this.ball.setX(this.x);
                this.ball.setY(this.y + 80);
            } else if (this.x <= GameLoop.screenWidth + 100) this.x += 10;
            else if (this.x > GameLoop.screenWidth + 100) this.reset();
        } else if (this.state == 6) {
            // Ends once timer reaches 6.
            this.timer++;
            if (this.timer >= 6) this.reset();
        }
    }
    public static void sendGameObjectCommand(int objectIndex, int objectType, int startX, int startY, int unused1, int unused2, int state, int counter, int imageIndex)
    {
        Log.log("Send GameObject BT command  ");
        Log.log("sendStepState startX=" + startX + " startY=" + startY);
        Log.log("sendStepState state=0 counter = 0");
        // Only type, index, start position and image index vary; the other packet fields are
        // fixed. The receiver handles it as type 8 in MessageHandler.processMessages.
        Packet packet = Packet.create();
        packet.setType8(8, objectType, objectIndex, startX, startY, 0, 0, 0, 1, imageIndex);
        GameLogic.instance.session.send(packet);
    }
    /**
     * Every state draws centred on the object. State 3 shows deleteImages 0 at timer 0 and 1, and
     * deleteImages 1 at timer 2 and 3.
     */
    public final void draw(Graphics g)
    {
        if (!this.active) return;
        if (this.state == 2) {
            g.drawImage(this.image, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.state == 3) {
            if (this.timer < 2) g.drawImage(ImageLoader.deleteImages[0], this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
            else if (this.timer < 4) g.drawImage(ImageLoader.deleteImages[1], this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.state == 4) {
            if (this.timer % 2 == 0) g.drawImage(this.image, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.state == 5) g.drawImage(ImageLoader.tool1Image, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
        else if (this.state == 6) {
            // The number rises 5 pixels per tick, for example 20 pixels above y at timer 4, and
            // switches from numberImages 0 to 1 at timer 3.
            if (this.timer < 3) JumpCanvas.drawNumber(g, this.x, this.y - this.timer * 5, 100, ImageLoader.numberImages[0], true);
            else if (this.timer < 6) JumpCanvas.drawNumber(g, this.x, this.y - this.timer * 5, 100, ImageLoader.numberImages[1], true);
        }
    }
}
