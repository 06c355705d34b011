/*
 * Holds constant tuning tables as public static arrays; Ball reads only bounceOffsets, at fixed
 * indices.
 */
package cc.jmap.btgames.jump;

public final class JumpTables {
    public static final double[] bedScales = new double[]{0.9, 0.9, 0.9, 0.7, 0.7, 0.7, 0.45, 0.45, 0.45};
    public static final int[] passPoints = new int[]{50, 50, 50, 60, 60, 60, 80, 80, 80, 100};
    public static final int[] bouncePoints = new int[]{10, 10, 10, 15, 15, 15, 20, 20, 20, 20};
    /**
     * Nine rows of 17 values, each starting with its own row index 0 to 8.
     */
    public static final int[][] levelTable = new int[][]{{0, 1, 3, 20, 0, 15, 0, 15, 0, 5, 100, 100, 280, 17, 9, 0, 0}, {1, 1, 3, 20, 0, 15, 0, 10, 0, 5, 100, 150, 250, 18, 12, 0, 0}, {2, 2, 3, 20, 0, 15, 0, 5, 0, 5, 100, 150, 280, 19, 15, 0, 0}, {3, 2, 2, 15, 200, 10, 200, 5, 200, 5, 150, 100, 280, 19, 15, 5, 100}, {4, 2, 3, 15, 150, 10, 100, 5, 150, 7, 150, 100, 280, 23, 20, 5, 100}, {5, 3, 3, 15, 100, 10, 100, 5, 100, 7, 150, 125, 250, 27, 25, 5, 100}, {6, 3, 2, 5, 200, 5, 100, 5, 200, 8, 200, 150, 250, 20, 18, 5, 100}, {7, 3, 2, 5, 100, 5, 100, 5, 100, 9, 200, 180, 230, 26, 24, 8, 150}, {8, 3, 2, 5, 100, 5, 100, 5, 100, 10, 250, 200, 200, 32, 30, 8, 0}};
    /**
     * Index roles in Ball: 0 to 2 add to the rebound velY, 3 is the upward cap, 4 to 8 add to
     * rebound velX, 9 and 10 bound flight velX, 11 and 12 bound flight velY.
     */
    public static final int[] bounceOffsets = new int[]{-3, 0, 3, -10, -4, -2, 0, 2, 4, 10, 2, 20, -20};
}
