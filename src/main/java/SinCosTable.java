/**
 * Looks up sine and cosine for angles on a 256-step circle from 64-entry quarter-wave tables. The
 * index is mirrored in odd quarters and the result negated where the function is negative; both
 * tables must be assigned before any call.
 */
public final class SinCosTable {
    static short[] sinTable;
    static short[] cosTable;
    static short[] tanTable;

    public SinCosTable() {
    }

    public static int sin(int angle) {
        angle &= 255;
        int sinVal;
        if((angle & 64) == 0) {
            sinVal = sinTable[angle & 63];
        } else {
            sinVal = sinTable[63 - (angle & 63)];
        }

        if(angle >= 128) {
            sinVal = -sinVal;
        }

        return sinVal;
    }

    public static int cos(int angle) {
        angle &= 255;
        int cosVal = (angle & 64) == 0 ? cosTable[angle & 63] : cosTable[63 - (angle & 63)];
        if(angle >= 64 && angle < 192) {
            cosVal = -cosVal;
        }

        return cosVal;
    }
}
