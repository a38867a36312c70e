package util;

/**
 * Integer base-2 logarithms, for power-of-two sample sizes.
 */
public abstract class Log2Util {

    /**
     * The largest k with 2^k <= value; value must be positive (8 gives 3, 9 gives 3).
     */
    public static int floorLog2(final int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * The smallest k with 2^k >= value; value must be positive (8 gives 3, 9 gives 4).
     */
    public static int ceilLog2(final int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }
}
