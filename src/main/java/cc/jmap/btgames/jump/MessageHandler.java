/*
 * Owns the peer connection and turns incoming packets into game updates. openAsServer and
 * connectAsClient set the shared connected flag before opening the link, send hands packets to the
 * connection's outgoing queue, and processMessages drains every received packet and dispatches it
 * on its type. A type 2 packet carries a full snapshot of balls, beds and objects, packed as
 * 16-bit and smaller fields in 32-bit words. The decode helpers unpack one word each into instance
 * fields, which the caller reads at once and passes on to MasterPlayer, SlaveBallManager or
 * GameLogic. Other packet types carry sounds, new beds, single object updates, scores and system
 * commands.
 */
package cc.jmap.btgames.jump;

import unnamed.BtConnection;
import unnamed.Packet;

public final class MessageHandler
{
    /**
     * packetData starts as a 240-word buffer but is replaced by each received packet's values.
     */
    public MessageHandler()
    {
        this.packetData = new int[240];
        this.btConnection = new BtConnection();
    }
    public final void openAsServer()
    {
        // This is true on the server path and false on the client path in connectAsClient. Bed and
        // the type 7 handler branch on it.
        connected = true;
        this.btConnection.openAsServer();
    }
    public final void connectAsClient(String url)
    {
        connected = false;
        this.btConnection.connectAsClient(url);
    }
    // Splits a packed bed header word into its flag and value fields
    private void decodeBedHeader(int word)
    {
        // Layout: bit 31 isMaster, 30 visible, 29 hit, 28 targetKind, bits 24–27 state, 16–23
        // targetIndex, 0–15 frame. For example, 0x43050010 gives visible 1, state 3, targetIndex 5,
        // frame 16.
        // Masking after each shift discards sign extension.
        this.isMaster = word >> 31 & 1;
        this.visible = word >> 30 & 1;
        this.hit = word >> 29 & 1;
        this.targetKind = word >> 28 & 1;
        this.state = word >> 24 & 0xf;
        this.targetIndex = word >> 16 & 0xff;
        this.frame = word & 0xffff;
    }
    /**
     * x sits in the high 16 bits and y in the low 16, both read as 0 to 65535; 0x00640032 gives x1
     * 100 and y1 50.
     */
    private void decodeBedStart(int word)
    {
        this.x1 = word >> 16 & 0xffff;
        this.y1 = word & 0xffff;
    }
    /**
     * Same layout as decodeBedStart, for the other end point.
     */
    private void decodeBedEnd(int word)
    {
        this.x2 = word >> 16 & 0xffff;
        this.y2 = word & 0xffff;
    }
    private void decodeBallStatus(int word)
    {
        // Layout: bit 31 ballIsMaster, 30 ballActive, 29 ballAttached, bits 16–23 ballState, 0–15
        // ballFrame. Bits 24–28 are not read.
        this.ballIsMaster = word >> 31 & 1;
        this.ballActive = word >> 30 & 1;
        this.ballAttached = word >> 29 & 1;
        this.ballState = word >> 16 & 0xff;
        this.ballFrame = word & 0xffff;
    }
    private void decodeBallPosition(int word)
    {
        // Same 16-bit x and y layout as the bed end points.
        this.ballX = word >> 16 & 0xffff;
        this.ballY = word & 0xffff;
    }
    /**
     * Shuts the connection down first, then resets its counters.
     */
    public final void close()
    {
        this.btConnection.shutdown();
        this.btConnection.resetCounters();
    }
    /**
     * Shared by every instance and read by Bed; it starts true, so checks that accept gameMode 0
     * or connected pass before any link is opened.
     */
    public static boolean connected = true;
    public final void processMessages()
    {
        Packet packet;
        // Loops until pollReceived returns null, so all packets already received are handled in
        // this call.
        while ((packet = this.btConnection.pollReceived()) != null)
            {
            this.packetData = packet.getValues();
            // A snapshot has 15 groups of three words: master balls at offset 0, slave balls at 9,
            // master beds at 18, slave beds at 27 and objects at 36, 45 words in all. For example,
            // slave ball 1 starts at 1 * 3 + 9 = 12, so its position word is data[14].
            if (packet.getType() == 2) {
                int[] data = this.packetData;
                ballIndex = 0;
                baseOffset = 0;
                for (ballIndex = 0; ballIndex < 3; ballIndex++)
                    {
                    // Ball groups are a status word, a middle word passed through undecoded, and a
                    // position word.
                    this.decodeBallStatus(data[ballIndex * 3 + baseOffset]);
                    this.decodeBallPosition(data[ballIndex * 3 + (baseOffset + 2)]);
                    MasterPlayer.configureBall(ballIndex, this.ballState, this.ballActive, this.ballFrame, this.ballAttached, data[ballIndex * 3 + (baseOffset + 1)], this.ballX, this.ballY);
                }
                baseOffset = 9;
                for (ballIndex = 0; ballIndex < 3; ballIndex++)
                    {
                    this.decodeBallStatus(data[ballIndex * 3 + baseOffset]);
                    this.decodeBallPosition(data[ballIndex * 3 + (baseOffset + 2)]);
                    SlaveBallManager.setBallState(ballIndex, this.ballState, this.ballActive, this.ballFrame, this.ballAttached, data[ballIndex * 3 + (baseOffset + 1)], this.ballX, this.ballY);
                }
                baseOffset = 18;
                for (bedIndex = 0; bedIndex < 3; bedIndex++)
                    {
                    // Bed groups are header, start point and end point; each call passes 0 as the
                    // last argument.
                    this.decodeBedHeader(data[bedIndex * 3 + baseOffset]);
                    this.decodeBedStart(data[bedIndex * 3 + (baseOffset + 1)]);
                    this.decodeBedEnd(data[bedIndex * 3 + (baseOffset + 2)]);
                    MasterPlayer.configureBed(bedIndex, this.state, this.visible, this.frame, this.hit, this.targetIndex, this.targetKind, this.x1, this.y1, this.x2, this.y2, 0);
                }
                baseOffset = 27;
                for (bedIndex = 0; bedIndex < 3; bedIndex++)
                    {
                    this.decodeBedHeader(data[bedIndex * 3 + baseOffset]);
                    this.decodeBedStart(data[bedIndex * 3 + (baseOffset + 1)]);
                    this.decodeBedEnd(data[bedIndex * 3 + (baseOffset + 2)]);
                    SlaveBallManager.setBedState(bedIndex, this.state, this.visible, this.frame, this.hit, this.targetIndex, this.targetKind, this.x1, this.y1, this.x2, this.y2, 0);
                }
                baseOffset = 36;
                // In the last group, word 0 holds x and y and word 1 holds width and height. Word
                // 2 holds the active flag at bit 24, the type at bits 16–23 and the image index in
                // the low 16 bits.
                for (this.objectIndex = 0; this.objectIndex < 3; this.objectIndex++)
                    {
                    int objectWord0 = data[this.objectIndex * 3 + baseOffset];
                    this.xPos = objectWord0 >> 16 & 0xffff;
                    this.yPos = objectWord0 & 0xffff;
                    int objectWord1 = data[this.objectIndex * 3 + (baseOffset + 1)];
                    this.sizeW = objectWord1 >> 16 & 0xffff;
                    this.sizeH = objectWord1 & 0xffff;
                    int objectWord2 = data[this.objectIndex * 3 + (baseOffset + 2)];
                    this.objectActive = objectWord2 >> 24 & 1;
                    this.objectType = objectWord2 >> 16 & 0xff;
                    this.objectImage = objectWord2 & 0xffff;
                    GameLogic.updateBall(this.objectIndex, this.objectType, this.xPos, this.yPos, this.objectActive, this.objectImage);
                }
                // The tick runs once per snapshot, after all groups are applied.
                GameLoop.tick();
            } else if (packet.getType() == 3) {
                // Each of the six low bits of the first value plays one effect, bit 0 effect 3 up
                // to bit 5 effect 8, in bit order; a value of 5 plays effects 3 and 5.
                int[] soundFlags = this.packetData;
                if ((soundFlags[0] & 1) != 0) SoundManager.playEffect(3);
                if ((soundFlags[0] & 2) != 0) SoundManager.playEffect(4);
                if ((soundFlags[0] & 4) != 0) SoundManager.playEffect(5);
                if ((soundFlags[0] & 8) != 0) SoundManager.playEffect(6);
                if ((soundFlags[0] & 16) != 0) SoundManager.playEffect(7);
                if ((soundFlags[0] & 32) != 0) SoundManager.playEffect(8);
            } else if (packet.getType() == 6) {
                // Value 6 chooses the side: 0 goes to SlaveBallManager.handleBedHit and anything
                // else to MasterPlayer.enqueueBed. Both get values 1 to 5, true, value 0 and value
                // 10.
                if (this.packetData[6] == 0) SlaveBallManager.handleBedHit(this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[4], this.packetData[5], true, this.packetData[0], this.packetData[10]);
                else MasterPlayer.enqueueBed(this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[4], this.packetData[5], true, this.packetData[0], this.packetData[10]);
            } else if (packet.getType() == 8) GameLogic.updateBall(this.packetData[0], this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[7], this.packetData[8]);
            else if (packet.getType() == 7) {
                // Scores are applied only where connected is false. The order is master goals,
                // misses, score, then slave goals, misses, score.
                if (!connected) {
                    Log.log("Sync score");
                    MasterPlayer.goals = this.packetData[0];
                    MasterPlayer.misses = this.packetData[1];
                    MasterPlayer.setScore(this.packetData[2]);
                    SlaveBallManager.goals = this.packetData[3];
                    SlaveBallManager.missCount = this.packetData[4];
                    SlaveBallManager.setScore(this.packetData[5]);
                }
            } else if (packet.getType() == 9) {
            } else if (packet.getType() == 10) {
            } else if (packet.getType() == 1) {
                // The first value is a command code from 101 to 107; any other code is ignored,
                // and 107 is only logged.
                if (this.packetData[0] == 101) BallJumpCanvas.onClientStartToPlay();
                else if (this.packetData[0] == 105) GameLogic.finishLevel();
                else if (this.packetData[0] == 102) GameLogic.instance.startGame();
                else if (this.packetData[0] == 103) GameLogic.instance.pauseByPeer();
                else if (this.packetData[0] == 104) GameLogic.instance.resumeByPeer();
                else if (this.packetData[0] == 106) GameLogic.syncAbortGame();
                else if (this.packetData[0] == 107) Log.log("get SYS_GAME_SYNC_TICK_REQ");
            }
        }
    }
    /**
     * Created in the constructor and kept for this handler's whole life; close shuts it down.
     */
    private BtConnection btConnection;
    private int[] packetData;
    /**
     * Queues through enqueueSent rather than writing to the link directly.
     */
    public final void send(Packet packet)
    {
        this.btConnection.enqueueSent(packet);
    }
    /**
     * The loop counters are static, so all instances share them.
     */
    private static int bedIndex = 0;
    private static int ballIndex = 0;
    private static int baseOffset = 0;
    /**
     * Scratch fields filled by the decode helpers; each value holds only until the next decode
     * call.
     */
    private int ballActive;
    private int ballAttached;
    private int ballState;
    private int ballFrame;
    private int ballIsMaster;
    private int frame;
    private int ballX;
    private int ballY;
    private int objectActive;
    private int isMaster;
    private int hit;
    private int visible;
    private int targetKind;
    private int state;
    private int objectType;
    private int objectIndex = 0;
    private int x2;
    private int y2;
    private int x1;
    private int y1;
    private int sizeH;
    private int sizeW;
    private int objectImage;
    private int targetIndex;
    private int xPos;
    private int yPos;
}
