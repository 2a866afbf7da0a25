/**
 * Signed fixed-point arithmetic on int values with 18 fractional bits, so 1.0 is 262144 and whole
 * numbers span about -8192 to 8191; divide, multiply and fromInt compute in long, print a console
 * warning when the exact result leaves int range, then clamp it to Integer.MIN_VALUE or MAX_VALUE.
 */
public final class FixedPoint {

    public static final int divide(int dividend, int divisor) {
        long result;
        // A zero divisor saturates by the dividend's sign; a zero dividend falls into the else
        // branch and gives MIN_VALUE.
        if (divisor == 0) {
            if (dividend > 0) {
                return Integer.MAX_VALUE;
            } else {
                return Integer.MIN_VALUE;
            }
        }
        // Shifting the dividend up first keeps 18 fractional bits: divide(1, 2) is 262144 / 2 =
        // 131072, which is 0.5.
        result = (((long) dividend) << 18) / divisor;
        if ((result < Integer.MIN_VALUE) || (result > Integer.MAX_VALUE)) {
            System.out.println("[FP div] warning: loss of precission");
        }
        if ((result == 0) && (dividend != 0)) {
            System.out.println("[FP div] result too small: " + dividend + "/" + divisor);
        }
        if (result < Integer.MIN_VALUE) {
            result = Integer.MIN_VALUE;
        }
        if (result > Integer.MAX_VALUE) {
            result = Integer.MAX_VALUE;
        }
        return ((int) result);
    }

    public static final int multiply(int multiplicand, int multiplier) {
        long result = (((long) multiplicand) * multiplier) >> 18;
        if (result > Integer.MAX_VALUE || result < Integer.MIN_VALUE) {
            System.out.println("[FP mul] result too large: " + multiplicand + "*" + multiplier);
        }
        if (result < Integer.MIN_VALUE) {
            result = Integer.MIN_VALUE;
        }
        if (result > Integer.MAX_VALUE) {
            result = Integer.MAX_VALUE;
        }
        return (int) result;
    }

    public static final int reciprocal(int value) {
        // The constant is 2^36, so 2^36 / v is 1/x in the same format; value must not be 0.
        return (int) (68719476736L / value);
    }

    public static final int square(int value) {
        return (int) ((((long) value) * value) >> 18);
    }

    public static final int toInt(int fixed) {
        // The arithmetic shift rounds toward negative infinity, so -1.5 gives -2.
        return fixed >> 18;
    }

    public static final int fromInt(int integer) {
        long result = ((long) integer) << 18;
        if (result > Integer.MAX_VALUE || result < Integer.MIN_VALUE) {
            System.out.println("[FP toFP] warning: out of FP range");
        }
        if (result < Integer.MIN_VALUE) {
            result = Integer.MIN_VALUE;
        }
        if (result > Integer.MAX_VALUE) {
            result = Integer.MAX_VALUE;
        }
        return (int) result;
    }
}
