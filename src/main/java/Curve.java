/*
 * Reads a keyframed integer track into parallel time, kind and value arrays and samples it.
 * valueAt finds the latest key not after a time, then either holds that key's value or
 * interpolates toward the next key. When wrap is set, it runs from the last key back to the first
 * across the curve length. The arrays exist only after load, so load must run before valueAt or
 * size.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Curve {
    private int type;
    private int[] values;
    private int[] times;
    private int[] kinds;
    private int length;
    private static final int[] EMPTY = new int[0];

    public Curve(int type, int length) {
        this.type = type;
        this.length = length;
    }

    /**
     * The count is a single unsigned byte, so a track has at most 255 keys. Every count-zero curve
     * shares the one static empty array.
     */
    public final void load(DataInputStream stream, boolean eightBit) throws IOException {
        int count;
        if ((count = stream.read()) == 0) {
            this.values = EMPTY;
            this.times = EMPTY;
            this.kinds = EMPTY;
        } else {
            this.values = new int[count];
            this.times = new int[count];
            this.kinds = new int[count];
        }

        for (int i = 0; i < count; i++) {
            this.times[i] = stream.readInt();
            this.kinds[i] = stream.read();
            int value = -1;
            if (this.type == 0 || this.type == 3 || this.type == 4) {
                value = stream.readInt();
            } else if (this.type == 1 || this.type == 2) {
                // Types 1 and 2 store a sign-extended byte or short depending on eightBit; a type
                // outside 0 to 5 stores -1 for every key.
                value = eightBit ? stream.readByte() : stream.readShort();
            } else if (this.type == 5) {
                value = stream.readInt();
            }
            this.values[i] = value;
        }
    }

    public final int valueAt(int t, boolean wrap) {
        if (this.times.length == 0) {
            if (this.type == 0) {
                return -8355712;
            } else if (this.type == 3 || this.type == 4) {
                return 1024;
            } else {
                return 0;
            }
        }
        int idx = -1;
        // Scanning from the end makes the first match the latest key at or before t, given
        // ascending times. For example, times {0, 100, 200} and t=150 give idx 1, elapsed 50 and
        // duration 100.
        for (int i = this.times.length; --i >= 0;) {
            if (t >= this.times[i]) {
                idx = i;
                break;
            }
        }
        // before the first key its value holds
        if (idx == -1) {
            return values[0];
        }
        if (kinds[idx] == 1) {
            return values[idx];
        }
        int elapsed = t - times[idx];
        int nextIdx = idx + 1;
        int duration;
        // Past the last key, wrap measures the span to the curve length. With length 300, a last
        // key at 200 and t=250, the value blends toward key 0 with elapsed 50 of duration 100.
        if (nextIdx == times.length) {
            if (!wrap) {
                return values[idx];
            }
            nextIdx = 0;
            duration = this.length - times[idx];
        } else {
            duration = times[nextIdx] - times[idx];
        }
        if (kinds[idx] == 0) {
            if (type == 0) {
                return ImageCache.blendArgb(values[idx], values[nextIdx], elapsed, duration);
            } else {
                return ImageCache.lerp(values[idx], values[nextIdx], elapsed, duration);
            }
        } else {
            return -1;
        }
    }

    public final int size() {
        return this.times.length;
    }
}
