package cc.jmap.btgames.jump;

import unnamed.BtConnection;
import unnamed.Packet;

public final class MessageHandler
{
    public MessageHandler()
    {
        // Placeholder only; each received packet replaces this array with its own values.
        this.packetData = new int[240];
        this.btConnection = null;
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
    private void decodeHeader(int word)
    {
        // Layout: bit 31 flagHigh, 30 flagMid, 29 flagLow, 28 flagTop, bits 24–27 kind, 16–23
        // value, 0–15 extra. For example, 0x43050010 gives flagMid 1, kind 3, value 5, extra 16.
        // Masking after each shift discards sign extension.
        this.flagHigh = word >> 31 & 1;
        this.flagMid = word >> 30 & 1;
        this.flagLow = word >> 29 & 1;
        this.flagTop = word >> 28 & 1;
        this.kind = word >> 24 & 0xf;
        this.value = word >> 16 & 0xff;
        this.extra = word & 0xffff;
    }
    private void decodeParamsA(int word)
    {
        // Both halves are unsigned 0–65535, so a negative value does not come back negative.
        this.paramX = word >> 16 & 0xffff;
        this.paramY = word & 0xffff;
    }
    private void decodeParamsB(int word)
    {
        this.paramA = word >> 16 & 0xffff;
        this.paramB = word & 0xffff;
    }
    private void decodeBits(int word)
    {
        // Layout: bit 31 bitZ, 30 bitA, 29 bitB, bits 16–23 bitC, 0–15 bitD. Bits 24–28 are not
        // read.
        this.bitZ = word >> 31 & 1;
        this.bitA = word >> 30 & 1;
        this.bitB = word >> 29 & 1;
        this.bitC = word >> 16 & 0xff;
        this.bitD = word & 0xffff;
    }
    private void decodeExtra(int word)
    {
        this.extraX = word >> 16 & 0xffff;
        this.extraY = word & 0xffff;
    }
    public final void close()
    {
        // Closes the link and clears its counters.
        this.btConnection.shutdown();
        this.btConnection.resetCounters();
    }
    public static boolean connected = true;
    public final void processMessages()
    {
        Packet packet;
        // Drains every queued packet in one call, so several snapshots can be applied within one
        // frame.
        while ((packet = this.btConnection.pollReceived()) != null)
            {
            this.packetData = packet.getValues();
            if (packet.getType() == 2) {
                // Type 2 is a full snapshot of 45 words: five groups of three entries, each entry
                // three words, at offsets 0, 9, 18, 27 and 36. Entry i of a group starts at offset
                // + 3i. For example, slave ball 2 reads words 15–17.
                int[] arr = this.packetData;
                int[] data = arr;
                objIndex = 0;
                baseOffset = 0;
                for (objIndex = 0; objIndex < 3; objIndex++)
                    {
                    // Word 1 of each ball entry is passed through undecoded.
                    this.decodeBits(data[objIndex * 3 + baseOffset]);
                    this.decodeExtra(data[objIndex * 3 + (baseOffset + 2)]);
                    MasterPlayer.configureBall(objIndex, this.bitC, this.bitA, this.bitD, this.bitB, data[objIndex * 3 + (baseOffset + 1)], this.extraX, this.extraY);
                }
                baseOffset = 9;
                for (objIndex = 0; objIndex < 3; objIndex++)
                    {
                    this.decodeBits(data[objIndex * 3 + baseOffset]);
                    this.decodeExtra(data[objIndex * 3 + (baseOffset + 2)]);
                    SlaveBallManager.setBallState(objIndex, this.bitC, this.bitA, this.bitD, this.bitB, data[objIndex * 3 + (baseOffset + 1)], this.extraX, this.extraY);
                }
                baseOffset = 18;
                for (bedIndex = 0; bedIndex < 3; bedIndex++)
                    {
                    this.decodeHeader(data[bedIndex * 3 + baseOffset]);
                    this.decodeParamsA(data[bedIndex * 3 + (baseOffset + 1)]);
                    this.decodeParamsB(data[bedIndex * 3 + (baseOffset + 2)]);
                    MasterPlayer.configureBed(bedIndex, this.kind, this.flagMid, this.extra, this.flagLow, this.value, this.flagTop, this.paramX, this.paramY, this.paramA, this.paramB, 0);
                }
                baseOffset = 27;
                for (bedIndex = 0; bedIndex < 3; bedIndex++)
                    {
                    this.decodeHeader(data[bedIndex * 3 + baseOffset]);
                    this.decodeParamsA(data[bedIndex * 3 + (baseOffset + 1)]);
                    this.decodeParamsB(data[bedIndex * 3 + (baseOffset + 2)]);
                    SlaveBallManager.setBedState(bedIndex, this.kind, this.flagMid, this.extra, this.flagLow, this.value, this.flagTop, this.paramX, this.paramY, this.paramA, this.paramB, 0);
                }
                baseOffset = 36;
                // In the last group, word 0 holds x and y and word 1 holds width and height. Word
                // 2 holds the active flag at bit 24, the type at bits 16–23 and the image index in
                // the low 16 bits.
                for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex++)
                    {
                    int ballInt0 = data[this.loopIndex * 3 + baseOffset];
                    this.xPos = ballInt0 >> 16 & 0xffff;
                    this.yPos = ballInt0 & 0xffff;
                    int ballInt1 = data[this.loopIndex * 3 + (baseOffset + 1)];
                    this.sizeW = ballInt1 >> 16 & 0xffff;
                    this.sizeH = ballInt1 & 0xffff;
                    int ballInt2 = data[this.loopIndex * 3 + (baseOffset + 2)];
                    this.flag = ballInt2 >> 24 & 1;
                    this.level = ballInt2 >> 16 & 0xff;
                    this.speed = ballInt2 & 0xffff;
                    GameLogic.updateBall(this.loopIndex, this.level, this.xPos, this.yPos, this.flag, this.speed);
                }
                // One tick per snapshot keeps this side stepping in time with the sender.
                GameLoop.tick();
            } else if (packet.getType() == 3) {
                int[] arr = this.packetData;
                int[] soundFlags = arr;
                // Bits 0–5 map to effects 3–8, and several can play from one packet.
                if ((soundFlags[0] & 1) != 0) SoundManager.playEffect(3);
                if ((soundFlags[0] & 2) != 0) SoundManager.playEffect(4);
                if ((soundFlags[0] & 4) != 0) SoundManager.playEffect(5);
                if ((soundFlags[0] & 8) != 0) SoundManager.playEffect(6);
                if ((soundFlags[0] & 16) != 0) SoundManager.playEffect(7);
                if ((soundFlags[0] & 32) != 0) SoundManager.playEffect(8);
            } else if (packet.getType() == 6) {
                // packetData[6] picks the side: 0 goes to SlaveBallManager, any other value to
                // MasterPlayer's queue.
                if (this.packetData[6] == 0) SlaveBallManager.handleBedHit(this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[4], this.packetData[5], true, this.packetData[0], this.packetData[10]);
                else MasterPlayer.enqueueBed(this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[4], this.packetData[5], true, this.packetData[0], this.packetData[10]);
            } else if (packet.getType() == 8) GameLogic.updateBall(this.packetData[0], this.packetData[1], this.packetData[2], this.packetData[3], this.packetData[7], this.packetData[8]);
            else if (packet.getType() == 7) {
                // Scores are applied only where connected is false. The order is master ticks,
                // misses, score, then slave bounces, misses, score.
                if (!connected) {
                    Log.log("Sync score");
                    MasterPlayer.ticks = this.packetData[0];
                    MasterPlayer.misses = this.packetData[1];
                    MasterPlayer.setScore(this.packetData[2]);
                    SlaveBallManager.bounceCount = this.packetData[3];
                    SlaveBallManager.missCount = this.packetData[4];
                    SlaveBallManager.setScore(this.packetData[5]);
                }
            } else if (packet.getType() == 9) {
            } else if (packet.getType() == 10) {
            } else if (packet.getType() == 1) {
                // Control codes run 101–107. Unlisted codes and packet types fall through with no
                // effect.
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
    private BtConnection btConnection;
    private int[] packetData;
    public final void send(Packet packet)
    {
        // Only queues the packet; the connection does the sending.
        this.btConnection.enqueueSent(packet);
    }
    private static int bedIndex = 0;
    private static int objIndex = 0;
    private static int baseOffset = 0;
    private int bitA;
    private int bitB;
    private int bitC;
    private int bitD;
    private int bitZ;
    private int extra;
    private int extraX;
    private int extraY;
    private int flag;
    private int flagHigh;
    private int flagLow;
    private int flagMid;
    private int flagTop;
    private int kind;
    private int level;
    private int loopIndex = 0;
    private int paramA;
    private int paramB;
    private int paramX;
    private int paramY;
    private int sizeH;
    private int sizeW;
    private int speed;
    private int value;
    private int xPos;
    private int yPos;
}
