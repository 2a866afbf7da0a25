public final class Counters {

    public static int hits;
    public static int misses;
    public static int streak;
    public static int bestStreak;
    public static int tries;
    public static int skips;
    public static int resets;
    public static int bestA;
    public static int bestB;
    public static int bestC;
    public static int sessionTicks;
    public static long lastFrameTime;
    public static boolean timeDirty;
    private static final int DEFAULT_BEST = 100;

    public static void resetCounters() {
        hits = 0;
        misses = 0;
        streak = 0;
        bestStreak = 0;
        tries = 0;
        skips = 0;
        resets = 0;
        bestA = DEFAULT_BEST;
        bestB = DEFAULT_BEST;
        bestC = DEFAULT_BEST;
    }

    public static void startFrame() {
        if (RaceScreen.mode == 0) {
            sessionTicks = 0;
        }
        lastFrameTime = System.currentTimeMillis();
        timeDirty = false;
    }

    public static void recordBest(int which, int value) {
        if (RaceScreen.mode != 0) {
            return;
        }
        switch (which) {
            case 0:
                if (value < bestA) {
                    bestA = value;
                }
                return;
            case 1:
                if (value < bestB) {
                    bestB = value;
                }
                return;
            case 2:
                if (value < bestC) {
                    bestC = value;
                }
                return;
            default:
                return;
        }
    }
}
