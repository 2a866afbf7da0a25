/**
 * Computes fixed-point sine and cosine from a 65-entry quarter-wave table: sin folds the angle
 * into the first quarter, mirrors odd quarters, negates the second half turn and interpolates
 * between neighbouring entries, while cos calls sin a quarter turn later.
 */
public final class FixedMath {
    // sin of a quarter turn in 64 steps, scaled by 32768
    private static final short[] QUARTER = {
        0, 804, 1608, 2411, 3212, 4011, 4808, 5602, 6393, 7180, 7962, 8740, 9512, 10279, 11039, 11793,
        12540, 13279, 14010, 14733, 15447, 16151, 16846, 17531, 18205, 18868, 19520, 20160, 20788, 21403, 22006, 22595,
        23170, 23732, 24279, 24812, 25330, 25833, 26320, 26791, 27246, 27684, 28106, 28511, 28899, 29269, 29622, 29957,
        30274, 30572, 30853, 31114, 31357, 31581, 31786, 31972, 32138, 32286, 32413, 32522, 32610, 32679, 32729, 32758,
        (short) 32768
    };

    // angle: 65536 units a turn; result scaled by 32768
    public static int sin(int angle) {
        angle &= 0xFFFF;
        int quarter = angle >> 14;
        int a = angle & 0x3FFF;
        if ((quarter & 1) != 0) {
            // Odd quarters run back down, so the offset is mirrored; it can reach 0x4000, giving
            // index 64.
            a = 0x4000 - a;
        }
        int index = a >> 8;
        // The mask turns the last entry, stored as a wrapped short, back into 32768.
        int value = QUARTER[index] & 0xFFFF;
        if (index < 64) {
            int next = QUARTER[index + 1] & 0xFFFF;
            value += ((next - value) * (a & 0xFF)) >> 8;
        }
        return quarter >= 2 ? -value : value;
    }

    public static int cos(int angle) {
        return sin(angle + 0x4000);
    }
}
