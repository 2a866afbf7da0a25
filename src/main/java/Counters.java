/**
 * Keeps global game tallies and three best values as static fields. resetCounters zeroes every
 * tally and starts each best at 100. startFrame stamps the current time, and clears the session
 * timer only while RaceScreen.mode is 0. recordBest, also only in mode 0, keeps the lowest value
 * seen for the chosen slot.
 */
public final class Counters {

    public static int matchesWon;
    public static int matchesLost;
    public static int matchesDrawn;
    public static int totalCatch;
    public static int fishCaught;
    public static int heaviestFish;
    public static int secondsFishing;
    public static int bestA;
    public static int bestB;
    public static int bestC;
    public static int sessionMillis;
    public static long lastFrameTime;
    public static boolean timeDirty;
    /**
     * Bests are minimums, so a value of 100 or more never replaces this starting value.
     */
    private static final int DEFAULT_BEST = 100;

    public static void resetCounters() {
        matchesWon = 0;
        matchesLost = 0;
        matchesDrawn = 0;
        totalCatch = 0;
        fishCaught = 0;
        heaviestFish = 0;
        secondsFishing = 0;
        bestA = DEFAULT_BEST;
        bestB = DEFAULT_BEST;
        bestC = DEFAULT_BEST;
    }

    public static void startFrame() {
        if (RaceScreen.mode == 0) {
            sessionMillis = 0;
        }
        lastFrameTime = System.currentTimeMillis();
        timeDirty = false;
    }

    public static void recordBest(int which, int value) {
        if (RaceScreen.mode != 0) {
            return;
        }
        // Slot 0, 1 or 2 selects bestA, bestB or bestC; any other slot is ignored.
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
