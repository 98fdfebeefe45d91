/*
 * Holds a pair of fixed-point ints and measures angles and distances between them in double, so
 * squared raw values do not overflow int.
 */
package Worms2007;

/**
 * A point or direction in fixed point (see FixedMath).
 */
public final class Vector2 {
    public int x;
    public int y;

    public Vector2() {
    }

    public Vector2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The unsigned angle between this vector and v in whole degrees, 0..180. The phone's Math has
     * no arc cosine, so the degree is found by halving the range on the cosine, which falls over
     * 0..180.
     */
    public int angleTo(Vector2 v) {
        // The two squared lengths are multiplied under one root, so only one square root is taken.
        double lengths = Math.sqrt(((double) x * x + (double) y * y) * ((double) v.x * v.x + (double) v.y * v.y));
        if (lengths == 0) {
            return 0;
        }
        double cosine = ((double) x * v.x + (double) y * v.y) / lengths;
        int low = 0;
        int high = 180;
        while (high - low > 1) {
            int middle = (low + high) / 2;
            // Cosine falls over 0..180, so a cosine above the target means the angle lies above
            // middle.
            if (Math.cos(Math.toRadians(middle)) > cosine) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // The search leaves low and high one degree apart around the target, and the one nearer by
        // cosine wins.
        return Math.cos(Math.toRadians(low)) - cosine < cosine - Math.cos(Math.toRadians(high)) ? low : high;
    }

    /**
     * The distance between two points, in fixed point.
     */
    public static int distance(Vector2 a, Vector2 b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        // The cast truncates toward zero, so the result can be one raw unit short.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
