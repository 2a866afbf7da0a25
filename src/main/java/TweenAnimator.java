/**
 * Produces an eased offset over duration units of the shared static clock, which callers must
 * advance. getOffset adds the clock delta since its last call to elapsed, capped at duration, so
 * time only passes as it is polled, and isFinished reflects the last poll. When not reversed it
 * returns distance minus the eased value; when reversed it returns the eased value itself.
 */
public final class TweenAnimator {

    private int amplitude;
    public int distance;
    private int offsetBase;
    private int duration;
    private int elapsed;
    private int easing;
    private boolean reversed;
    public boolean running = false;
    private boolean stopped = true;
    private long lastClock;
    static long clock = 0L;

    public final void start(int distance, int duration, boolean reversed, int easing) {
        this.distance = distance;

        if (easing == 5) {
            // Easing 5 raises the amplitude by one eighth while distance keeps the given value, so
            // distance 80 gives amplitude 90.
            distance += distance >> 3;
        }

        this.amplitude = distance;
        this.duration = duration;
        this.easing = easing;
        this.reversed = reversed;
        this.elapsed = 0;
        this.offsetBase = 0;
        this.running = true;
        this.stopped = false;
        this.lastClock = clock;
    }

    public final void restart() {
        int savedBase = this.offsetBase;
        this.start(this.distance, this.duration, this.reversed, this.easing);
        this.offsetBase = savedBase;
    }

    public final int getOffset() {
        if (!this.running) {
            return 0;
        } else {
            int step = 0;
            if (!this.stopped) {
                // Once stopped, step stays 0, so elapsed and the returned offset freeze; the clock
                // delta is narrowed to int.
                step = (int) (clock - this.lastClock);
            }

            if (step > 0) {
                this.elapsed += step;
                if (this.elapsed > this.duration) {
                    this.elapsed = this.duration;
                }

                this.lastClock = clock;
            }

            int t = this.elapsed;
            int value = 0;
            // easing curves; sin() results are scaled by 32768
            switch (this.easing) {
                case 0:
                    // Linear: amplitude 100, duration 200 and t 50 give 25, so the unreversed
                    // offset is 75. duration must not be 0 for any easing.
                    value = this.amplitude * t / this.duration;
                    break;

                case 1:
                    value = this.amplitude - (this.amplitude * ImageCache.sin(16384 + (t * 16384 / this.duration)) / 32768);
                    break;
                case 2:
                    value = this.amplitude * ImageCache.sin(t * 16384 / this.duration) / 32768;
                    break;
                case 3:
                    value = this.amplitude * ImageCache.sin(t * 32768 / this.duration) / 32768;
                    break;
                case 4:
                    value = this.amplitude - ((this.amplitude + (this.amplitude * ImageCache.sin(16384 + (t * 32768 / this.duration)) / 32768)) >> 1);
                    break;
                case 5:
                    value = this.amplitude * ImageCache.sin(t * 20480 / this.duration) / 32768;
                    break;
            }

            // offsetBase is 0 after start, and restart keeps its earlier value.
            return this.offsetBase + (this.reversed ? value : this.distance - value);
        }
    }

    /** Freezes the tween where it is: getOffset keeps its value until the next start. */
    public final void stop() {
        this.stopped = true;
    }

    public final boolean isFinished() {
        return this.elapsed >= this.duration;
    }
}
