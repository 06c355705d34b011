/*
 * Builds, serializes and parses the game's Bluetooth packets. Each setter fills the int values for
 * one packet type and sets length to 9 header bytes plus 4 bytes per value from valueCount;
 * toBytes then writes big-endian bytes into the packet's own reusable buffer. parseFrom reads the
 * same layout back from received bytes, and findHeader scans a byte stream for the first offset
 * where a consistent header starts. The type 2 snapshot reads ball, bed and object state from
 * static game classes. During buildStatusTable it uses static loop fields that all packets share.
 */
package unnamed;

import cc.jmap.btgames.jump.GameLogic;
import cc.jmap.btgames.jump.Log;
import cc.jmap.btgames.jump.MasterPlayer;
import cc.jmap.btgames.jump.SlaveBallManager;
import cc.jmap.btgames.jump.SoundManager;

/**
 * Bluetooth game packet.
 * <p>
 * Serialized layout: [type(1)][length(4)][id(4)][values(4 each)...],
 * where the number of values depends on the packet type.
 */
public final class Packet {

    /**
     * Shared by all instances and bumped once per create call, so each packet made through create
     * gets the next id in sequence.
     */
    private static int nextId = 0;

    private byte type;
    private int length;
    private int id;

    private int[] values;

    /**
     * Scratch bytes for packHeader and packStatus; each call overwrites them and returns the
     * combined int, so nothing is kept between calls.
     */
    private byte[] header;
    private byte[] flags;
    /**
     * Serialization target. toBytes always writes from index 0 and returns this same array, so a
     * later toBytes overwrites what an earlier caller got. The largest type, 2, needs 9 + 45 * 4 =
     * 189 bytes.
     */
    private byte[] buffer;
    private short timer;
    private short counter;
    private int objectIndex;
    /**
     * Loop counters for buildStatusTable, stored as static fields and so shared by every packet;
     * each loop resets its counter before running.
     */
    private static int bedIndex;
    private static int ballIndex;
    private static int baseOffset;

    public final byte getType() {
        return this.type;
    }

    public static Packet create() {
        return new Packet(nextId++);
    }

    private Packet(int messageId) {
        this.buffer = new byte[1000];
        // A type of -1 matches no case in valueCount, so an unset packet serializes 10 values.
        this.type = -1;
        this.length = 0;
        // Only the first valueCount(type) entries are written or read; the rest keep whatever an
        // earlier use left there.
        this.values = new int[240];
        this.header = new byte[4];
        this.flags = new byte[4];
        this.id = messageId;
    }

    public final void setType7(int masterGoals, int masterMisses, int masterScore, int slaveGoals, int slaveMisses, int slaveScore) {
        this.type = 7;
        // For example, type 7 carries 6 values, so length = 9 + 6 * 4 = 33.
        this.length = 9 + (4 * valueCount(this.type));
        this.values[0] = masterGoals;
        this.values[1] = masterMisses;
        this.values[2] = masterScore;
        this.values[3] = slaveGoals;
        this.values[4] = slaveMisses;
        this.values[5] = slaveScore;
        toBytes();
    }

    public final void setType8(int type, int objectType, int objectIndex, int x, int y, int unused4, int unused5, int unused6, int active, int imageIndex) {
        this.type = 8;
        this.length = 9 + (4 * valueCount(this.type));
        // Values go out in this order, not in parameter order, so objectIndex comes before
        // objectType.
        this.values[0] = objectIndex;
        this.values[1] = objectType;
        this.values[2] = x;
        this.values[3] = y;
        this.values[4] = unused4;
        this.values[5] = unused5;
        this.values[6] = unused6;
        this.values[7] = active;
        this.values[8] = imageIndex;
        toBytes();
    }

    public final void setType3() {
        this.type = 3;
        this.length = 9 + (4 * valueCount(this.type));
        this.values[0] = SoundManager.getEffects();
        toBytes();
    }

    /**
     * Fills 45 values in five groups of nine, three ints per item: master balls at 0–8, slave
     * balls at 9–17, master beds at 18–26, slave beds at 27–35 and objects at 36–44. Each ball
     * contributes a status word, its vertical speed and its packed position.
     */
    public final void buildStatusTable() {
        this.type = 2;
        this.length = 9 + (4 * valueCount(this.type));
        baseOffset = 0;
        ballIndex = 0;
        while (ballIndex < 3) {
            this.values[baseOffset + (ballIndex * 3)] = packStatus(1, MasterPlayer.balls[ballIndex].isActive() ? 1 : 0, MasterPlayer.balls[ballIndex].isAttached() ? 1 : 0, MasterPlayer.balls[ballIndex].getState(), MasterPlayer.balls[ballIndex].getFrame());
            // Speed is scaled by 10000 and truncated toward zero, so -0.25 is sent as -2500 and
            // digits past the fourth decimal place are lost.
            this.values[(baseOffset + 1) + (ballIndex * 3)] = (int) (MasterPlayer.balls[ballIndex].getVelY() * 10000.0d);
            this.values[(baseOffset + 2) + (ballIndex * 3)] = packPosition((int) MasterPlayer.balls[ballIndex].getX(), (int) MasterPlayer.balls[ballIndex].getY());
            ballIndex++;
        }
        baseOffset = 9;
        ballIndex = 0;
        while (ballIndex < 3) {
            this.values[baseOffset + (ballIndex * 3)] = packStatus(0, SlaveBallManager.balls[ballIndex].isActive() ? 1 : 0, SlaveBallManager.balls[ballIndex].isAttached() ? 1 : 0, SlaveBallManager.balls[ballIndex].getState(), SlaveBallManager.balls[ballIndex].getFrame());
            this.values[(baseOffset + 1) + (ballIndex * 3)] = (int) (SlaveBallManager.balls[ballIndex].getVelY() * 10000.0d);
            this.values[(baseOffset + 2) + (ballIndex * 3)] = packPosition((int) SlaveBallManager.balls[ballIndex].getX(), (int) SlaveBallManager.balls[ballIndex].getY());
            ballIndex++;
        }
        baseOffset = 18;
        bedIndex = 0;
        while (bedIndex < 3) {
            this.values[baseOffset + (bedIndex * 3)] = packHeader(1, MasterPlayer.beds[bedIndex].isVisible() ? 1 : 0, MasterPlayer.beds[bedIndex].isHit() ? 1 : 0, MasterPlayer.beds[bedIndex].getTargetKind(), MasterPlayer.beds[bedIndex].getState(), MasterPlayer.beds[bedIndex].getTargetIndex(), MasterPlayer.beds[bedIndex].getFrame());
            this.values[(baseOffset + 1) + (bedIndex * 3)] = packValuePair(MasterPlayer.beds[bedIndex].getX1(), MasterPlayer.beds[bedIndex].getY1());
            this.values[(baseOffset + 2) + (bedIndex * 3)] = packCellPair(MasterPlayer.beds[bedIndex].getX2(), MasterPlayer.beds[bedIndex].getY2());
            bedIndex++;
        }
        baseOffset = 27;
        bedIndex = 0;
        while (bedIndex < 3) {
            this.values[baseOffset + (bedIndex * 3)] = packHeader(0, SlaveBallManager.beds[bedIndex].isVisible() ? 1 : 0, SlaveBallManager.beds[bedIndex].isHit() ? 1 : 0, SlaveBallManager.beds[bedIndex].getTargetKind(), SlaveBallManager.beds[bedIndex].getState(), SlaveBallManager.beds[bedIndex].getTargetIndex(), SlaveBallManager.beds[bedIndex].getFrame());
            this.values[(baseOffset + 1) + (bedIndex * 3)] = packValuePair(SlaveBallManager.beds[bedIndex].getX1(), SlaveBallManager.beds[bedIndex].getY1());
            this.values[(baseOffset + 2) + (bedIndex * 3)] = packCellPair(SlaveBallManager.beds[bedIndex].getX2(), SlaveBallManager.beds[bedIndex].getY2());
            bedIndex++;
        }
        baseOffset = 36;
        objectIndex = 0;
        while (objectIndex < 3) {
            // X goes in the high 16 bits and y in the low 16 bits, and only the low 16 bits of
            // each survive, so a coordinate of -1 is sent as FFFF.
            this.values[baseOffset + (objectIndex * 3)] = (((GameLogic.objects[objectIndex].getX() & 65535) << 16) & -65536) | (GameLogic.objects[objectIndex].getY() & 65535);
            this.values[(baseOffset + 1) + (objectIndex * 3)] = (((GameLogic.objects[objectIndex].getWidth() & 65535) << 16) & -65536) | (GameLogic.objects[objectIndex].getHeight() & 65535);
            // The active flag fills the top byte, the object type the second byte and the image
            // index the low 16 bits.
            this.values[(baseOffset + 2) + (objectIndex * 3)] = ((((GameLogic.objects[objectIndex].isActive() ? 1 : 0) << 24) & -16777216) | (((GameLogic.objects[objectIndex].getType() & 255) << 16) & 16711680)) | (GameLogic.objects[objectIndex].getImageIndex() & 65535);
            objectIndex++;
        }
        toBytes();
    }

    /** Packs four flag bits and a 4-bit value into the top byte, then one byte and a 16-bit value. */
    private int packHeader(int isMaster, int visible, int hit, int targetKind, int state, int targetIndex, int frame) {
        // The frame is narrowed to a short, so only its low 16 bits reach the packet.
        this.counter = (short) frame;
        // Bits 7, 6, 5 and 4 take the flags and bits 0–3 take the state. Each flag is expected to
        // be 0 or 1.
        this.header[0] = (byte) ((((((isMaster << 7) & 255) | ((visible << 6) & 255)) | ((hit << 5) & 255)) | ((targetKind << 4) & 255)) | (state & 15));
        this.header[1] = (byte) targetIndex;
        this.header[2] = (byte) (this.counter >> 8);
        this.header[3] = (byte) this.counter;
        // The bytes are joined big-endian, and a set master bit makes the result negative.
        return (this.header[0] << 24) | ((this.header[1] & 255) << 16) | ((this.header[2] & 255) << 8) | (this.header[3] & 255);
    }

    /** Packs two 16-bit values into one int. */
    private static int packValuePair(int value0, int value1) {
        // Each value keeps only its low 16 bits; value0 3 and value1 -2 give 0003FFFE.
        return (((value0 & 65535) << 16) & -65536) | (value1 & 65535);
    }

    /** Packs two 16-bit values into one int. */
    private static int packCellPair(int posX, int posY) {
        return (((posX & 65535) << 16) & -65536) | (posY & 65535);
    }

    /** Packs the master, active and attached flags, a state byte and a 16-bit frame. */
    private int packStatus(int isMaster, int active, int attached, int state, int frame) {
        // For example, master 1, active 1, attached 0, state 2 and frame 300 give the bytes C0
        // 02 01 2C, which is a negative int.
        Log.log("isMaster = " + isMaster + " isEnable= " + active + " isCollision=" + attached + " state= " + state + " counter=" + frame);
        // The shifts put each flag in bits 7, 6 and 5 only when the flag is 0 or 1; larger inputs
        // spill into other bits or are cut off by the byte cast.
        this.flags[0] = (byte) (isMaster << 7);
        this.flags[1] = (byte) (active << 6);
        this.flags[2] = (byte) (attached << 5);
        this.timer = (short) frame;
        // Merges the three flag bits into the first byte, freeing flags[1] and flags[2] for the
        // state and frame bytes.
        this.flags[0] = (byte) ((this.flags[0] | this.flags[1]) | this.flags[2]);
        this.flags[1] = (byte) state;
        this.flags[2] = (byte) (this.timer >> 8);
        this.flags[3] = (byte) this.timer;
        return (this.flags[0] << 24) | ((this.flags[1] & 255) << 16) | ((this.flags[2] & 255) << 8) | (this.flags[3] & 255);
    }

    /** Pack 4 bytes position: [x(2)][y(2)] */
    private static int packPosition(int x, int y) {
        // Logs every packed position, so each snapshot logs six ball positions.
        Log.log("PosX=" + x + " PosY=" + y);
        return (((x & 65535) << 16) & -65536) | (y & 65535);
    }

    /**
     * Always stores twelve values whatever the type, but toBytes sends only valueCount(n) of them.
     * Types 9 and 10 take 10, so arg10 and arg11 stay in values without being sent.
     */
    public final void setFields(int n,int i, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11) {
        this.type = (byte) n;
        this.length = 9 + (4 * valueCount(this.type));
        this.values[0] = i;
        this.values[1] = arg1;
        this.values[2] = arg2;
        this.values[3] = arg3;
        this.values[4] = arg4;
        this.values[5] = arg5;
        this.values[6] = arg6;
        this.values[7] = arg7;
        this.values[8] = arg8;
        this.values[9] = arg9;
        this.values[10] = arg10;
        this.values[11] = arg11;
        toBytes();
    }

    // Sets the type and the first value without serializing.

    public final void setTypeAndValue(int messageType, int value) {
        // The buffer is not rewritten here, so its bytes still hold the previous packet until
        // toBytes or copyFrom runs.
        this.type = (byte) messageType;
        this.length = 9 + (4 * valueCount(this.type));
        this.values[0] = value;
    }
    // Number of int values carried by each packet type.

    private static int valueCount(int packetType) {
        if (packetType == 2) {
            return 45;
        }
        if (packetType == 7) {
            return 6;
        }
        if (packetType == 8) {
            return 9;
        }
        if (packetType == 9 || packetType == 10) {
            return 10;
        }

        if (packetType == 1) {
            return 1;
        }
        if (packetType == 3) {
            return 1;
        }
        // Types 1 and 3 carry one value each. Any other type not listed, including negative ones,
        // falls back to 10 values.
        return 10;
    }

    public final int[] getValues() {
        return this.values;
    }

    /**
     * The id is copied too, so the copy takes the source's id in place of the one create gave it.
     * Only the source type's value count is copied, and the buffer is then rebuilt.
     */
    public final void copyFrom(Packet copy) {
        this.type = copy.type;
        this.length = copy.length;
        this.id = copy.id;
        for (int i = 0; i < valueCount(this.type); i++) {
            this.values[i] = copy.values[i];
        }
        toBytes();
    }

    /**
     * The length field read from the data is stored as it is and not checked against the type. The
     * loop reads 9 + 4 * valueCount(type) bytes from offset, and the buffer is not refreshed.
     */
    public final void parseFrom(byte[] data, int offset) {
        this.type = data[offset + 0];
        this.length = readInt(data, offset + 1);
        this.id = readInt(data, offset + 5);
        for (int i = 0; i < valueCount(this.type); i++) {
            // Value i sits at offset + 9 + 4 * i; i << 2 equals i * 4.
            this.values[i] = readInt(data, 9 + (i << 2) + offset);
        }
    }

    public final byte[] toBytes() {
        this.buffer[0] = this.type;
        writeInt(this.length, this.buffer, 1);
        writeInt(this.id, this.buffer, 5);
        for (int i = 0; i < valueCount(this.type); i++) {
            writeInt(this.values[i], this.buffer, (i * 4) + 9);
        }
        return this.buffer;
    }

    public final int getLength() {
        return this.length;
    }

    private static void writeInt(int value, byte[] array, int offset) {
        array[offset] = (byte) (value >> 24);
        array[offset + 1] = (byte) (value >> 16);
        array[offset + 2] = (byte) (value >> 8);
        array[offset + 3] = (byte) value;
    }

    public static final int readInt(byte[] array, int offset) {
        // The first byte is left unmasked, so its sign becomes the sign of the result; the bytes
        // FF FF FF FE read as -2.
        return ((array[offset] << 24) + ((array[offset + 1] & 255) << 16) + ((array[offset + 2] & 255) << 8)) + (array[offset + 3] & 255);
    }

    /**
     * Returns the first index from start where the type byte is 1 to 10, the length field equals
     * that type's expected size and the whole packet fits before length, or -1 when none matches.
     * For example, a type 7 byte is accepted only if the next four bytes read 33.
     */
    public static final int findHeader(byte[] data, int length, int start) {
        boolean valid = false;
        // A header needs its type byte and the four length bytes within length.
        for (int i = start; i + 4 < length; i++) {
            byte type = data[i];
            int len = readInt(data, i + 1);
            if (type > 0 && type <= 10 && len == 9 + (valueCount(type) << 2) && i + len <= length) {
                valid = true;
            }
            if (valid) {
                return i;
            }
        }
        return -1;
    }  
}
