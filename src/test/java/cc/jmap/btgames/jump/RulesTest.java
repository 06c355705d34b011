package cc.jmap.btgames.jump;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules the jobs rest on that need no running MIDlet: the bed queue, the bounce release and the
 * packet scan of the versus link.
 */
public class RulesTest {
    static int[] items(IntQueue q) {
        int[] out = new int[q.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = q.get(q.headIndex() + 1 + i);
        }
        return out;
    }

    @Test
    public void intQueueRemovesHeadTailAndMiddleKeepingOrder() {
        IntQueue q = new IntQueue();
        for (int v : new int[] {10, 11, 12, 13, 14}) {
            q.push(v);
        }
        q.push(15); // full: five values at most
        assertArrayEquals(new int[] {10, 11, 12, 13, 14}, items(q));
        q.remove(10); // head
        assertArrayEquals(new int[] {11, 12, 13, 14}, items(q));
        q.remove(14); // tail
        assertArrayEquals(new int[] {11, 12, 13}, items(q));
        q.remove(12); // middle
        assertArrayEquals(new int[] {11, 13}, items(q));
        q.remove(99); // absent
        assertArrayEquals(new int[] {11, 13}, items(q));
        // wrap past the end of the ring, then take a middle value before the wrap point
        q.push(20);
        q.push(21);
        q.push(22);
        assertArrayEquals(new int[] {11, 13, 20, 21, 22}, items(q));
        q.remove(21);
        assertArrayEquals(new int[] {11, 13, 20, 22}, items(q));
        q.remove(13);
        assertArrayEquals(new int[] {11, 20, 22}, items(q));
    }

    /** Lands a ball falling at 12 px/frame, moving right at 5, on a bed with these bits. */
    static Ball bounce(int strength) {
        Ball ball = new Ball();
        ball.setActive(true);
        ball.setState(3);
        ball.setX(100);
        ball.setY(100);
        ball.setVelX(5);
        ball.setVelY(12);
        ball.setAccelY(0.9);
        Bed bed = new Bed();
        bed.setBounds(50, 110, 150, 110, strength);
        ball.attachTo(bed, true);
        for (int frame = 0; frame < 10 && ball.isAttached(); frame++) {
            ball.update();
        }
        assertFalse("released", ball.isAttached());
        return ball;
    }

    static double velX(Ball ball) {
        return ball.getX() - ball.getPrevX();
    }

    @Test
    public void bedReleaseFollowsItsStrengthBits() {
        // the lowest of bits 1, 2, 4 sets the upward speed, never slower than 10
        assertEquals(-15.0, bounce(0x1 | 0x4).getVelY(), 1e-9);
        assertEquals(-12.0, bounce(0x2).getVelY(), 1e-9);
        assertEquals(-10.0, bounce(0x4).getVelY(), 1e-9);
        assertEquals("no length bit: the braked speed", -13.2, bounce(0x20).getVelY(), 1e-9);
        // bits 8 to 128 turn the landing velX 5 into 1, 3, 5, 7, 9; none leaves it at 0
        int[] bits = {0x08, 0x10, 0x20, 0x40, 0x80, 0};
        double[] vx = {1, 3, 5, 7, 9, 0};
        for (int i = 0; i < bits.length; i++) {
            assertEquals(vx[i], velX(bounce(0x2 | bits[i])), 1e-9);
        }
    }

    @Test
    public void packetScanStopsAtAFullBuffersEnd() {
        byte[] full = new byte[2000]; // a read that filled the link's whole buffer
        assertEquals(-1, unnamed.Packet.findHeader(full, full.length, 0));
        unnamed.Packet p = unnamed.Packet.create();
        p.setTypeAndValue(1, 104);
        System.arraycopy(p.toBytes(), 0, full, 1000, p.getLength());
        assertEquals(1000, unnamed.Packet.findHeader(full, full.length, 0));
        assertEquals("cut short", -1, unnamed.Packet.findHeader(full, 1000 + p.getLength() - 1, 0));
    }
}
