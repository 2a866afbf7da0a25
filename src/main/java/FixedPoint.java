public final class FixedPoint {

    public static final int divide(int dividend, int divisor) {
        long function;
        if (divisor == 0) {
            if (dividend > 0) {
                return Integer.MAX_VALUE;
            } else {
                return Integer.MIN_VALUE;
            }
        }
        function = (((long) dividend) << 18) / ((long) divisor);
        if ((function < Integer.MIN_VALUE) || (function > Integer.MAX_VALUE)) {
            System.out.println("[FP div] warning: loss of precission");
        }
        if ((function == 0) && (dividend != 0)) {
            System.out.println("[FP div] result too small: " + dividend + "/" + divisor);
        }
        if (function < Integer.MIN_VALUE) {
            function = Integer.MIN_VALUE;
        }
        if (function > Integer.MAX_VALUE) {
            function = Integer.MAX_VALUE;
        }
        return ((int) function);
    }

    public static final int multiply(int multiplicand, int multiplier) {
        long function = (((long) multiplicand) * ((long) multiplier)) >> 18;
        if (function > Integer.MAX_VALUE || function < Integer.MIN_VALUE) {
            System.out.println("[FP mul] result too large: " + multiplicand + "*" + multiplier);
        }
        if (function < Integer.MIN_VALUE) {
            function = Integer.MIN_VALUE;
        }
        if (function > Integer.MAX_VALUE) {
            function = Integer.MAX_VALUE;
        }
        return (int) function;
    }

    public static final int reciprocal(int value) {
        return (int) (68719476736L / (long) value);
    }

    public static final int square(int value) {
        return (int) ((((long) value) * ((long) value)) >> 18);
    }

    public static final int toInt(int integer) {
        return integer >> 18;
    }

    public static final int fromInt(int integer) {
        long function = ((long) integer) << 18;
        if (function > Integer.MAX_VALUE || function < Integer.MIN_VALUE) {
            System.out.println("[FP toFP] warning: out of FP range");
        }
        if (function < Integer.MIN_VALUE) {
            function = Integer.MIN_VALUE;
        }
        if (function > Integer.MAX_VALUE) {
            function = Integer.MAX_VALUE;
        }
        return (int) function;
    }
}
