package unnamed;

import cc.jmap.btgames.jump.BallJumpMidlet;

/**
 * Bluetooth connection lifecycle and packet queue bridge.
 */
public final class BtConnection {

    private BluetoothServer server;
    private BluetoothClient client;

    private int outWrite = 0;
    private int outRead = 0;
    private Packet[] outQueue;
    private int inWrite = 0;
    private int inRead = 0;
    private Packet[] inQueue;

    /**
     * Create a connection and initialize in/out queues.
     */
    public BtConnection() {
        // Only the first 20 slots are filled and every index is taken modulo 20, so slots 20–49
        // stay null and are never read.
        this.outQueue = new Packet[50];
        for (int i = 0; i < 20; i++) {
            this.outQueue[i] = Packet.create();
        }

        this.inQueue = new Packet[50];
        for (int i = 0; i < 20; i++) {
            this.inQueue[i] = Packet.create();
        }
    }

    /**
     * Reset queue counters.
     */
    public final void resetCounters() {
        this.outWrite = 0;
        this.outRead = 0;
        this.inWrite = 0;
        this.inRead = 0;
    }

    /**
     * Open as Bluetooth server.
     */
    public final void openAsServer() {
        System.out.println("openAsServer()");
        this.server = new BluetoothServer(BallJumpMidlet.instance, this);
    }

    /**
     * Open as Bluetooth client and search for server.
     * @param deviceUrl server to connect to.
     */
    public final void connectAsClient(String deviceUrl) {
        this.client = new BluetoothClient(BallJumpMidlet.instance, this);
        this.client.requestSearch(deviceUrl);
    }

    /**
     * Stop server/client connection resources.
     */
    public final void shutdown() {
        if (this.server != null) {
            this.server.stop();
        }

        if (this.client != null) {
            this.client.disconnect();
        }
    }

    /**
     * Parse incoming packet data into an inbound queue packet.
     * @param buffer source buffer.
     * @param length source length.
     * @param offset source offset.
     * @return parsed packet.
     */
    public final Packet receiveFrom(byte[] buffer, int length, int offset) {

        // A slot is reused after 20 writes, so the returned packet and any unpolled one are
        // overwritten once 20 more arrive.
        Packet parsedPacket = this.inQueue[this.inWrite % 20];
        parsedPacket.parseFrom(buffer, offset);
        this.inWrite++;
        return parsedPacket;
    }

    /**
     * Store outbound packet payload and enqueue.
     * @param packet outbound packet.
     */
    public final void enqueueSent(Packet packet) {

        // Copies into a ring slot, so the caller may reuse its own packet straight away.
        Packet queuedPacket = this.outQueue[this.outWrite % 20];
        queuedPacket.copyFrom(packet);
        this.outWrite++;
    }

    /**
     * Dequeue next outbound packet if available.
     * @return next packet or null.
     */
    public final Packet pollSent() {

        Packet nextPacket = null;
        // The counters only grow until resetCounters. A write count ahead of the read count means
        // a packet is waiting.
        if (this.outWrite > this.outRead) {
            nextPacket = this.outQueue[this.outRead % 20];
            this.outRead++;
        }
        return nextPacket;
    }

    /**
     * Dequeue next inbound packet if available.
     * @return next packet or null.
     */
    public final Packet pollReceived() {

        Packet nextPacket = null;
        if (this.inWrite > this.inRead) {
            nextPacket = this.inQueue[this.inRead % 20];
            this.inRead++;
        }
        return nextPacket;
    }
}
