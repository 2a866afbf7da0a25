/*
 * Builds a timed sequence of sprite parts from a resource stream. The stream holds a flags byte,
 * the part count, looping and relative-time bytes, a base box, one index byte per part, per-part
 * durations and an optional anchor box with six Curve channels, followed by sprite data for each
 * part that owns its own data. Shared parts are then pointed at the Sprite of the part their index
 * names. drawAt picks the latest part whose start time has passed and paints it. Resource id -1
 * yields a one-part set built on a single static Sprite, lasting forever.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameSet {

    private int baseX;
    private int[] startTimes;
    private Sprite[] parts;
    private int anchorHeight;
    private int duration;
    private int baseY;
    private Curve[] channels;
    private int[] partIndices;
    private int baseWidth;
    private int baseHeight;
    private boolean looping;
    private boolean active;
    private int[] durations;
    private int anchorX;
    private int anchorWidth;
    private int anchorY;

    public FrameSet(int resourceId, boolean cached) throws IOException {
        // The maximum int stands for "never ends"; it stays unless every part has a finite
        // duration.
        duration = 0x7FFFFFFF;
        active = true;
        if (resourceId == -1) {
            // The placeholder Sprite is created once, with the first placeholder set as its owner,
            // and every later placeholder reuses it.
            if (sharedParts == null) {
                sharedParts = new Sprite[1];
                sharedParts[0] = new Sprite(true, this);
            }
            parts = sharedParts;
            // One part starting at time 0 and lasting forever; with a single part, isSharedPart
            // never reads partIndices.
            durations = maxInts;
            startTimes = zeroInts;
            partIndices = zeroInts;
            return;
        }

        if (!cached) {
            ImageCache.rewindQueue();
        }

        DataInputStream stream = Display2.openResource(resourceId);
        int flags = stream.read();
        // A clear bit 0 selects one-byte header fields (signed position, unsigned size) and a
        // clear bit 1 selects one-byte durations; a set bit switches that group to 16-bit values.
        boolean compactHeader = (flags & 1) == 0;
        boolean shortDurations = (flags & 2) == 0;
        int partCount = stream.read();
        durations = new int[partCount];
        startTimes = new int[partCount];
        // partIndices exists only for two or more parts, matching the parts.length check in
        // isSharedPart.
        if (partCount > 1) {
            partIndices = new int[partCount];
        }
        parts = new Sprite[partCount];

        looping = stream.read() == 1;
        relativeTimes = stream.read() == 1;

        if (compactHeader) {
            baseX = stream.readByte();
            baseY = stream.readByte();
            baseWidth = stream.read();
            baseHeight = stream.read();
        } else {
            baseX = stream.readShort();
            baseY = stream.readShort();
            baseWidth = stream.readShort();
            baseHeight = stream.readShort();
        }
        // This header byte is read and skipped.
        stream.read();

        for (int p = 0; p < partCount; p++) {
            int partIndex = stream.read();
            if (partCount > 1) {
                partIndices[p] = partIndex;
            }
            // Only parts that own their data get a Sprite here; shared slots stay null until the
            // aliasing pass at the end.
            if (!isSharedPart(p)) {
                parts[p] = new Sprite(false, this);
            }
        }

        int hasInfinite = 0;
        int elapsed = 0;
        for (int d = 0; d < partCount; d++) {
            int partDuration;
            if (shortDurations) {
                partDuration = stream.read();
            } else {
                // Masking reads the short as unsigned, giving 0 to 65535.
                partDuration = stream.readShort() & 0xFFFF;
            }
            // a zero duration means the part lasts forever
            if (partDuration == 0) {
                partDuration = 0x7FFFFFFF;
                hasInfinite = 1;
            }
            durations[d] = partDuration;
            // Durations 3, 5, 4 give start times 0, 3, 8; had the last been 0, it would become the
            // maximum int and the set duration would stay unending.
            startTimes[d] = elapsed;
            elapsed += partDuration;
        }

        if (hasInfinite == 0) {
            // With durations 3, 5, 4 the total is 8 + 4 = 12.
            duration = startTimes[partCount - 1] + durations[partCount - 1];
        }

        int hasAnchor = stream.read() == 1 ? 1 : 0;
        // Without anchor data the anchor box equals the base box.
        anchorX = baseX;
        anchorY = baseY;
        anchorWidth = baseWidth;
        anchorHeight = baseHeight;
        if (hasAnchor == 1) {
            if (compactHeader) {
                anchorX = stream.readByte();
                anchorY = stream.readByte();
                anchorWidth = stream.read();
                anchorHeight = stream.read();
            } else {
                anchorX = stream.readShort();
                anchorY = stream.readShort();
                anchorWidth = stream.readShort();
                anchorHeight = stream.readShort();
            }

            // The curves receive the final duration, so this must follow the duration loop.
            channels = new Curve[6];
            for (int channel = 0; channel < 6; channel++) {
                channels[channel] = new Curve(channel, duration);
                channels[channel].load(stream, compactHeader);
            }
        }

        // Sprite data follows the curves in the stream, in part order, for owning parts only;
        // shared parts read nothing.
        for (int p = 0; p < partCount; p++) {
            if (!isSharedPart(p)) {
                parts[p].load(stream, compactHeader, cached);
            }
        }
        stream.close();

        // Aliasing waits until every owner is loaded, so an owner with a higher index than the
        // sharer is already filled in.
        if (partCount > 1) {
            for (int p = 0; p < partCount; p++) {
                int ownerIndex = partIndices[p];
                if (isSharedPart(p)) {
                    parts[p] = parts[ownerIndex];
                }
            }
        }
    }

    public final int getBaseX() {
        return baseX;
    }

    public final int getBaseY() {
        return baseY;
    }

    public final int getBaseWidth() {
        return baseWidth;
    }

    public final int getBaseHeight() {
        return baseHeight;
    }

    public final int getX() {
        return anchorX;
    }

    public final int getY() {
        return anchorY;
    }

    public final int getWidth() {
        return anchorWidth;
    }

    public final int getHeight() {
        return anchorHeight;
    }

    public final int getPartCount() {
        return parts.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getDuration() {
        return duration;
    }

    public final int getStartTime(int i) {
        return startTimes[i];
    }

    public final int getPartDuration(int i) {
        return durations[i];
    }

    /**
     * Searching from the last part backward returns the latest start; with start times 0, 3, 8 and
     * time 5, part 1 is drawn.
     */
    public final void drawAt(int x, int y, int time) {
        int part = -1;
        // find the last part that has started at this time
        for (int i = durations.length; --i >= 0;) {
            if (time >= startTimes[i]) {
                part = i;
                break;
            }
        }
        int partTime = time;
        // With the relative-time flag off, the part gets time from its own start (5 - 3 = 2); with
        // it on, it gets the set's overall time.
        if (!relativeTimes) {
            partTime = time - startTimes[part];
        }
        parts[part].paint(x, y, partTime);
    }

    public final Sprite getPart(int i) {
        return parts[i];
    }

    // an index of 0xFF marks a part with its own sprite data
    public final boolean isSharedPart(int i) {
        // A set with a single part has no shared parts.
        if (parts.length > 1 && partIndices[i] != 0xFF) {
            return true;
        }
        return false;
    }

    public final int getChannelValue(int channel, int time, boolean wrap) {
        // channels is only created when the resource carried anchor data.
        return channels[channel].valueAt(time, wrap);
    }

    public final boolean hasChannelEvents() {
        if (channels != null) {
            // True as soon as any of the six curves holds an entry.
            for (int c = 6; --c >= 0;) {
                if (channels[c].size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void dispose() {
        // Aliased slots refer to their owner's Sprite object, so that Sprite is released once per
        // slot that points at it.
        for (int i = parts.length; --i >= 0;) {
            parts[i].releaseBitmap();
        }
        // Lowers this set's usage count in the image cache by one.
        ImageCache.adjustUsage(this, -1);
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Single zero start time and index shared by every placeholder set.
     */
    private static final int[] zeroInts = new int[1];
    private static final int[] maxInts = new int[] { 0x7FFFFFFF };
    private static Sprite[] sharedParts;
    /**
     * Set from the header and read by drawAt to choose between part-local and overall time.
     */
    private boolean relativeTimes;
}
