/*
 * Holds the game's shared state and answers the menu flow's calls for it: which screen code each
 * node runs, what conditions and link actions do, and how screens are loaded, drawn and fed keys.
 * A tournament runs as newTournament, then for each round makePairs, a played match, simulateRound
 * and rankTeams, and after the last round finishCup. Almost all of the state is static and is read
 * and written directly by the screen classes, RaceScreen, GridMenu and Counters. Progress is
 * written to a single record by save and read back by load in the constructor, so saveBytes and
 * loadBytes must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The event sink of the menu flow (TileMapDecoder, resource 65546) and the game's state:
 * the tournament, the free fishing record, the album and the save.
 * Node and link numbers below are those of src/main/resources/res/make_flow.py.
 */
public final class GameScreen {

    // nodes: menus, code-driven screens, conditions
    static final int MAIN_MENU = 0;
    /**
     * Node numbers are matched against the ids the flow passes to the switches below, so a
     * renumbering here must agree with the flow data.
     */
    static final int STATS_MENU = 1;
    static final int FISH_MENU = 2;
    static final int PAUSE_MENU = 3;
    static final int INTRO = 4;
    static final int HOW_TO_PLAY = 5;
    static final int TEAM_SELECT = 6;
    static final int CUP_SELECT = 7;
    static final int FIXTURES = 8;
    static final int MATCH = 9;
    static final int STANDINGS = 10;
    static final int UPGRADE = 11;
    static final int CUP_RESULT = 12;
    static final int CUP_UNLOCKED = 13;
    static final int ALBUM = 14;
    static final int IF_INTRO_PLAYED = 15;
    static final int IF_POINT_TO_SPEND = 16;
    static final int IF_CUP_OVER = 17;
    static final int IF_NEW_CUP = 18;

    // link codes (19, 21 and 23 are hard-wired in ItemListScreen, SettingsMenu and MenuScreen2)
    static final int TOURNAMENT = 1;
    /**
     * Link codes arrive as the code argument of onAction and are returned by updateScreen to take
     * a link, so their values are fixed by the flow data.
     */
    static final int FREE_FISHING = 2;
    static final int EXIT = 6;
    static final int CUP_START = 9;
    static final int PLAY_MATCH = 10;
    static final int PAUSE = 11;
    static final int RESUME = 12;
    static final int QUIT_MATCH = 13;
    static final int MATCH_OVER = 14;
    static final int NEXT_ROUND = 15;
    static final int UPGRADE_DONE = 16;
    static final int QUIT_TOURNAMENT = 19;
    static final int PLAY_AGAIN = 24;
    static final int FREE_OVER = 25;
    static final int INTRO_DONE = 29;

    // group 0: the match and its pause menu
    static final int MATCH_GROUP = 0;

    /**
     * Name of the record store that Display2.saveRecord and loadRecord use; the game writes only
     * its first record.
     */
    static final String SAVE_NAME = "save";
    // upgrade points a cup lets you have spent in all (MenuScreen's messages 129, 128, 130)
    static final int[] POINT_CAPS = {3, 12, 15};

    /**
     * Index of the cup being played (0 to 2); it selects racesPerCup, stageSizes and POINT_CAPS.
     */
    public static int level;
    /**
     * Number of rounds already finished in the current cup; NEXT_ROUND increments it and
     * checkCondition compares it with racesPerCup[level].
     */
    public static int raceIndex;
    /**
     * Highest cup opened so far; finishCup raises it by one when the player wins the newest cup.
     */
    public static int stage;
    public static int stageCount = 3;
    public static int choiceIndex;
    /**
     * Rounds per cup equal stageSizes minus one (4-1, 6-1, 8-1), so with makePairs every team
     * meets every other once.
     */
    public static int[] racesPerCup = {3, 5, 7};
    public static int[] stageSizes = {4, 6, 8};
    public static int[] titleKeys = {96, 97, 98};
    public static boolean[] unlocked = new boolean[3];
    /**
     * Text ids 32 to 47 and resource ids 66236 to 66251, one of each per team, are filled by the
     * static block below.
     */
    public static int[] teamNameIds = new int[16];
    public static int[] teamIconIds = new int[16];
    /**
     * The team the player picked; newTournament keeps it out of the draw and puts it in slot 0.
     */
    public static int selectedValue;
    /**
     * Per-slot tables sized by newTournament: shuffleOrder maps a slot to a team, winCounts and
     * scoreTotals are kept per slot, rankOrder lists slots best first and currentPairs holds the
     * round's pairs.
     */
    public static int[] shuffleOrder = {0, 1, 2, 3};
    public static int[] currentPairs = {0, 1, 2, 3};
    public static int[] winCounts = new int[4];
    public static int[] scoreTotals = new int[4];
    public static int[] rankOrder = {0, 1, 2, 3};
    /**
     * Defaults for a 240-pixel screen; the constructor rescales both to the real width.
     */
    public static int rowPadding = 10;
    public static int columnPadding = 5;
    public static AnimationPlayer[] focusCorners;
    public static AnimationPlayer[] itemFrame;
    public static AnimationPlayer[] lockedFrame;
    public static AnimationPlayer[] focusFrame;
    /**
     * Set in the constructor after the skins load.
     */
    public static boolean fontsLoaded;
    public static int currentScreenId = -1;
    public static boolean introPlayed;
    public static boolean hintsDone;
    public static int bestScore;
    public static int savedProgress;
    public static int pointsSpent;
    public static int currentMusic = -1;
    /**
     * Cleared by PLAY_MATCH in onAction.
     */
    public static boolean raceFinished;
    // set at a cup's end: a new cup opened (or the last one was won for the first time)
    static boolean newCupOpened;

    /**
     * Shared by drawBackground and renderTransition; null until the constructor loads it, which
     * drawBackground checks for.
     */
    private static AnimationPlayer backdrop;
    private static RaceScreen race;
    private static GameMidlet midlet;
    static Random random = new Random();

    static {
        // Team i gets text 32+i and resource 66236+i, so the 16 entries cover 32..47 and
        // 66236..66251.
        for (int i = 0; i < 16; i++) {
            teamNameIds[i] = 32 + i;
            teamIconIds[i] = 66236 + i;
        }
    }

    /**
     * Builds the match screen and the menu skins, then calls load last so saved progress
     * overwrites the field defaults rather than the other way round.
     */
    public GameScreen(GameMidlet owner, OutlinedFont mainFont, OutlinedFont smallFont, OutlinedFont hudFont) {
        midlet = owner;
        race = new RaceScreen(this, mainFont, smallFont, hudFont);
        // Integer scaling against a 240-pixel width: a 176-pixel screen gets 10*176/240 = 7 and
        // 5*176/240 = 3.
        rowPadding = 10 * Display2.getScreenWidth() / 240;
        columnPadding = 5 * Display2.getScreenWidth() / 240;
        focusCorners = loadPlayers(new int[]{65675, 65674, 65673, 65676});
        itemFrame = loadPlayers(sliceIds(66256));
        lockedFrame = loadPlayers(sliceIds(66265));
        focusFrame = loadPlayers(sliceIds(66274));
        backdrop = loadPlayers(new int[]{66283})[0];
        fontsLoaded = true;
        load();
    }

    /**
     * Returns nine consecutive resource ids from first, e.g. 66256..66264 for itemFrame.
     */
    private static int[] sliceIds(int first) {
        int[] ids = new int[9];
        for (int i = 0; i < 9; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /** The players of a skin. */
    private static AnimationPlayer[] loadPlayers(int[] ids) {
        AnimationPlayer[] players = new AnimationPlayer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            players[i] = new AnimationPlayer(ImageCache.loadFrames(ids[i]), true);
        }
        return players;
    }

    //-----------------------------------------------------------------------------
    // The tournament

    /** A new cup for the chosen team: slot 0 is the player, the other teams are drawn at random. */
    static void newTournament() {
        // The slot tables are reallocated at the cup's size, e.g. 4 slots for level 0, which also
        // clears last cup's wins and weights.
        int n = stageSizes[level];
        shuffleOrder = new int[n];
        winCounts = new int[n];
        scoreTotals = new int[n];
        rankOrder = new int[n];
        currentPairs = new int[n];
        // The pool holds the 15 other teams; each pick moves the last pool entry into the picked
        // place and shrinks the pool, so no team is drawn twice.
        int[] pool = new int[teamNameIds.length - 1];
        int poolSize = 0;
        for (int team = 0; team < teamNameIds.length; team++) {
            if (team != selectedValue) {
                pool[poolSize++] = team;
            }
        }
        shuffleOrder[0] = selectedValue;
        for (int slot = 1; slot < n; slot++) {
            int pick = Math.abs(random.nextInt()) % poolSize;
            shuffleOrder[slot] = pool[pick];
            pool[pick] = pool[--poolSize];
        }
        // Round 0 pairs are made and the table ranked right away so the first fixtures and
        // standings have data.
        raceIndex = 0;
        newCupOpened = false;
        makePairs(0);
        rankTeams();
    }

    /** Round robin by the circle method: slot 0 stays, the others turn; [0] is the player, [1] the opponent. */
    static void makePairs(int round) {
        // circle[0] stays 0, the player's slot. Example n=4: round 0 gives circle 0,1,2,3 and
        // pairs (0,3),(1,2); round 1 gives 0,2,3,1 and pairs (0,1),(2,3); round 2 gives 0,3,1,2
        // and pairs (0,2),(3,1).
        int n = currentPairs.length;
        int[] circle = new int[n];
        for (int k = 1; k < n; k++) {
            circle[k] = (k - 1 + round) % (n - 1) + 1;
        }
        for (int i = 0; i < n >> 1; i++) {
            currentPairs[i << 1] = circle[i];
            currentPairs[(i << 1) + 1] = circle[n - 1 - i];
        }
    }

    /** The other pairs' matches: a weight for each side around what the rival rod caught; more weight wins. */
    static void simulateRound(int reference) {
        // The floor of 1000 keeps a low or zero catch from giving the simulated teams tiny weights
        // and avoids a zero modulus below.
        if (reference < 1000) {
            reference = 1000;
        }
        // Starts at index 2 because pair 0 is the player's own match, which this method does not
        // score.
        for (int i = 2; i < currentPairs.length; i += 2) {
            int a = currentPairs[i];
            int b = currentPairs[i + 1];
            // Each weight falls in reference/2 to reference*3/2-1 and is then cut to a multiple of
            // 10; with reference 1000 a draw of 1234 becomes 1230. Equal weights give neither side
            // a win but both totals still grow.
            int weightA = reference / 2 + Math.abs(random.nextInt()) % reference;
            int weightB = reference / 2 + Math.abs(random.nextInt()) % reference;
            weightA -= weightA % 10;
            weightB -= weightB % 10;
            if (weightA > weightB) {
                winCounts[a]++;
            } else if (weightB > weightA) {
                winCounts[b]++;
            }
            scoreTotals[a] += weightA;
            scoreTotals[b] += weightB;
        }
    }

    /** Slots by wins, then total weight, then slot. */
    static void rankTeams() {
        // An insertion sort over slot numbers; because ties end on the lower slot, the order is
        // fully determined by the counts.
        int n = winCounts.length;
        rankOrder = new int[n];
        for (int i = 0; i < n; i++) {
            rankOrder[i] = i;
        }
        for (int i = 1; i < n; i++) {
            int slot = rankOrder[i];
            int j = i - 1;
            while (j >= 0 && ranksBefore(slot, rankOrder[j])) {
                rankOrder[j + 1] = rankOrder[j];
                j--;
            }
            rankOrder[j + 1] = slot;
        }
    }

    private static boolean ranksBefore(int a, int b) {
        if (winCounts[a] != winCounts[b]) {
            return winCounts[a] > winCounts[b];
        }
        if (scoreTotals[a] != scoreTotals[b]) {
            return scoreTotals[a] > scoreTotals[b];
        }
        // Last tie-break: with equal wins and weights the lower slot, so the player (slot 0) leads
        // any such tie.
        return a < b;
    }

    /** The player's place in the standings, 0 for the first. */
    public static int findLowestRank() {
        // Looks for slot 0, the player, in the ranking; the fallback returns the last place.
        for (int i = 0; i < rankOrder.length; i++) {
            if (rankOrder[i] == 0) {
                return i;
            }
        }
        return rankOrder.length - 1;
    }

    /** After the cup's last race: a win marks the cup won and opens the next one. */
    static void finishCup() {
        // Cleared first so a cup that is lost leaves IF_NEW_CUP false.
        newCupOpened = false;
        if (findLowestRank() != 0) {
            return;
        }
        // Winning the last cup cannot open a further cup, so its first win alone sets the flag;
        // later wins of it do not.
        if (!unlocked[level] && level == stageCount - 1) {
            newCupOpened = true;
        }
        unlocked[level] = true;
        // Only winning the newest opened cup moves stage on. Example: stage 0, level 0 won gives
        // stage 1 and the flag; replaying level 0 at stage 1 changes nothing but unlocked.
        if (level == stage && stage < stageCount - 1) {
            stage++;
            newCupOpened = true;
        }
    }

    /** A point to spend: one for each match won, up to the cup's cap, while a rod stat is below 5. */
    static boolean canUpgrade() {
        // Example: level 0 caps at 3, so 5 matches won give 3 points; with 2 spent and any stat
        // still under 5 a point is left to spend.
        int earned = Math.min(Counters.matchesWon, POINT_CAPS[level]);
        return pointsSpent < earned
                && (RaceScreen.lifeCountA < 5 || RaceScreen.lifeCountB < 5 || RaceScreen.lifeCountC < 5);
    }

    //-----------------------------------------------------------------------------
    // The save

    static byte[] saveBytes() {
        // Layout: version 1, stage, three unlocked flags, level, GridMenu's data, savedProgress,
        // two flags, three rod stats, pointsSpent, then ten counters as ints. loadBytes must read
        // in exactly this order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The version byte loadBytes checks before reading anything else.
            out.writeByte(1);
            out.writeByte(stage);
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(unlocked[i]);
            }
            out.writeByte(level);
            GridMenu.saveState(out);
            out.writeInt(savedProgress);
            out.writeBoolean(introPlayed);
            out.writeBoolean(hintsDone);
            // Each stat and pointsSpent is written as one byte, which holds values up to 127 as
            // readByte returns them.
            out.writeByte(RaceScreen.lifeCountA);
            out.writeByte(RaceScreen.lifeCountB);
            out.writeByte(RaceScreen.lifeCountC);
            out.writeByte(pointsSpent);
            int[] counters = {Counters.matchesWon, Counters.matchesLost, Counters.matchesDrawn, Counters.totalCatch, Counters.fishCaught,
                    Counters.heaviestFish, Counters.secondsFishing, Counters.bestA, Counters.bestB, Counters.bestC};
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            out.flush();
            // Returns null if writing throws; save then skips storing anything.
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static void loadBytes(byte[] data) {
        // Counters are reset first, so a missing record, a wrong version or a failed read all
        // begin from zeroed counters.
        Counters.resetCounters();
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record of another version is ignored and the remaining fields keep their current
            // values.
            if (in.readByte() != 1) {
                return;
            }
            stage = in.readByte();
            for (int i = 0; i < 3; i++) {
                unlocked[i] = in.readBoolean();
            }
            level = in.readByte();
            // The cup cursor starts on the last cup played, and bestScore starts from the stored
            // free-fishing record.
            choiceIndex = level;
            // GridMenu reads its own block at the same point saveBytes let it write it.
            GridMenu.loadState(in);
            savedProgress = in.readInt();
            bestScore = savedProgress;
            introPlayed = in.readBoolean();
            hintsDone = in.readBoolean();
            RaceScreen.lifeCountA = in.readByte();
            RaceScreen.lifeCountB = in.readByte();
            RaceScreen.lifeCountC = in.readByte();
            pointsSpent = in.readByte();
            Counters.matchesWon = in.readInt();
            Counters.matchesLost = in.readInt();
            Counters.matchesDrawn = in.readInt();
            Counters.totalCatch = in.readInt();
            Counters.fishCaught = in.readInt();
            Counters.heaviestFish = in.readInt();
            Counters.secondsFishing = in.readInt();
            Counters.bestA = in.readInt();
            Counters.bestB = in.readInt();
            Counters.bestC = in.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Nothing is written when saveBytes fails, so the previous record stays as it was.
     */
    static void save() {
        byte[] data = saveBytes();
        if (data != null) {
            Display2.saveRecord(SAVE_NAME, data, data.length);
        }
    }

    static void load() {
        loadBytes(Display2.loadRecord(SAVE_NAME));
    }

    //-----------------------------------------------------------------------------
    // Helpers the screens call

    public static int toScreen(int world) {
        // World and screen coordinates are the same, so both conversions return their argument.
        return world;
    }

    public static int fromScreen(int screen) {
        return screen;
    }

    /** A weight in grams as kilograms with two decimals ("888.88"). */
    public static String formatNumber(int grams) {
        // Example: 123456 gives 456/10 = 45 and "123.45"; 2070 gives 7 and "2.07", the ".0"
        // padding the single digit. The last gram digit is dropped, not rounded.
        int hundredths = (grams % 1000) / 10;
        return (grams / 1000) + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    /** The menu backdrop: water behind the backdrop animation. */
    public static void drawBackground(Graphics g) {
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        ScrollMenu.fillGradientRect(g, 0, 0, w, h, 0xCCEEFF, 0x66BBEE, 4);
        if (backdrop != null) {
            backdrop.paintAt(g, w >> 1, h >> 1);
        }
    }

    /** A full-screen fade towards color: rows of it in a stipple as dense as offset / distance (no alpha blending needed). */
    public final void drawFade(int color, int offset, int distance, Graphics g) {
        // Steps run 0 to 8 as the share of offset in distance; a zero distance means fully faded.
        // Example: offset 3 of 8 gives 3 steps.
        int steps = distance == 0 ? 8 : offset * 8 / distance;
        if (steps <= 0) {
            return;
        }
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        g.setColor(color);
        if (steps >= 8) {
            g.fillRect(0, 0, w, h);
            return;
        }
        for (int y = 0; y < h; y++) {
            // y*5 & 7 runs through 0,5,2,7,4,1,6,3 in each block of eight rows, so exactly steps
            // of every eight rows are drawn and they are spread out; with 3 steps rows 0, 2 and 5
            // of each block are filled.
            if ((y * 5 & 7) < steps) {
                g.drawLine(0, y, w - 1, y);
            }
        }
    }

    /** Free fishing's results are showing: RaceScreen has moved the record into savedProgress. */
    public final void onResultsShown() {
        save();
    }

    //-----------------------------------------------------------------------------
    // Groups and loading

    public final boolean sharesGroup(int a, int b) {
        // Two nodes share resources only when they are the same group.
        return a == b;
    }

    public final int groupLoadCost(int group) {
        // Only the match group has resources to load, and RaceScreen says how many steps that
        // takes.
        return group == MATCH_GROUP ? RaceScreen.getLoadStepCount() : 0;
    }

    public final void loadResourceStep(int group, int step) {
        if (group == MATCH_GROUP) {
            race.loadStep(step);
        }
    }

    public final void unloadGroup(int group) {
        if (group == MATCH_GROUP) {
            race.release();
        }
    }

    /**
     * Every menu asks to be preloaded.
     */
    public final boolean needsPreload(int menu) {
        return true;
    }

    /**
     * Number of load steps for a node's own screen; loadCursorStep must dispatch the same nodes,
     * or a screen would be asked for steps it does not have or never loaded.
     */
    public final int screenLoadCost(int node) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                return 4;
            case TEAM_SELECT:
                return 16;
            case CUP_SELECT:
            case FIXTURES:
            case STANDINGS:
            case CUP_RESULT:
                return 3;
            case UPGRADE:
                return 5;
            case CUP_UNLOCKED:
                return 1;
            case ALBUM:
                return 28;
            default:
                return 0;
        }
    }

    public final void loadCursorStep(int node, int step) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                TextScreen.loadFrame(step);
                break;
            case TEAM_SELECT:
                MenuScreen2.loadSprites(step);
                break;
            case CUP_SELECT:
                SettingsMenu.loadButtons(step);
                break;
            case FIXTURES:
                StatusScreen.loadImages(step);
                break;
            case STANDINGS:
                ItemListScreen.loadButtons(step);
                break;
            case UPGRADE:
                MenuScreen.initSprites(step);
                break;
            case CUP_RESULT:
                ConfirmScreen.loadButtons(step);
                break;
            case CUP_UNLOCKED:
                TextListScreen.loadStage(step);
                break;
            case ALBUM:
                GridMenu.loadStage(step);
                break;
            default:
                break;
        }
    }

    public final void setLoading(boolean loading) {
    }

    public final void renderTransition(Graphics g, int percent) {
        // The menu backdrop is drawn under a centred progress bar.
        drawBackground(g);
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        int barWidth = w >> 1;
        int barHeight = 8;
        // Shift binds looser than minus, so this is (w - barWidth) / 2. Example: w=240 gives a
        // 120-wide bar at x=60, and 50 percent fills (120-4)*50/100 = 58 pixels.
        int x = w - barWidth >> 1;
        int y = h - barHeight >> 1;
        g.setColor(0);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        g.fillRect(x + 2, y + 2, (barWidth - 4) * Math.max(0, Math.min(percent, 100)) / 100, barHeight - 4);
    }

    //-----------------------------------------------------------------------------
    // Menus built from the flow

    public final void configureMenu(int menuId, ScrollMenu menu, int phase) {
    }

    public final void setMenuLayout(ScrollMenu menu, int layout, int itemCount, int flags) {
        // Settings arrive from the flow and are passed to ScrollMenu unchanged.
        menu.initialize(layout, itemCount, flags);
    }

    public final void setMenuStyle(ScrollMenu menu, int style) {
        menu.setStyle(style);
    }

    /** Texts of the flow's menus; the statistics and the fish page fill theirs in here. */
    public final String getText(int menuId, int textId, int item) {
        // An id of -1 means the menu has no text at that place, so null is returned.
        if (textId == -1) {
            return null;
        }
        // Statistics lines get their value from statistic(item) put into the text's %s; the menu's
        // own texts (item negative) are returned plain.
        if (menuId == STATS_MENU && item >= 0) {
            return Display2.format(Display2.getText(textId), new String[]{statistic(item)});
        }
        if (menuId == FISH_MENU) {
            // The fish page shows the fish picked in GridMenu; a fish not yet caught shows texts
            // 72 and 73 in place of its name and description.
            int fish = GridMenu.selectedIndex;
            if (!GridMenu.collected[fish]) {
                return Display2.getText(item < 0 ? 72 : 73);
            }
            // A negative item asks for the name, any other for the description.
            return Display2.getText(item < 0 ? GridMenu.nameIds[fish] : GridMenu.descriptionIds[fish]);
        }
        return Display2.getText(textId);
    }

    /** The value of statistics line i (texts 59-68). */
    static String statistic(int i) {
        switch (i) {
            case 0:
                return String.valueOf(Counters.matchesWon);
            case 1:
                return String.valueOf(Counters.matchesLost);
            case 2:
                return String.valueOf(Counters.matchesDrawn);
            case 3:
                return String.valueOf(Counters.fishCaught);
            case 4:
                return formatNumber(Counters.totalCatch) + " " + Display2.getText(10);
            case 5:
                return formatNumber(Counters.heaviestFish) + " " + Display2.getText(10);
            case 6:
                // Seconds are shown as whole minutes: 125 seconds read "2".
                return String.valueOf(Counters.secondsFishing / 60);
            case 7:
                return formatNumber(savedProgress) + " " + Display2.getText(10);
            case 8:
                return String.valueOf(GridMenu.countCollected());
            default:
                int won = 0;
                for (int k = 0; k < stageCount; k++) {
                    if (unlocked[k]) {
                        won++;
                    }
                }
                return String.valueOf(won);
        }
    }

    public final void setMenuTitleAnimation(ScrollMenu menu, String title, AnimationPlayer player, int anchor) {
        // The title's image slot is left empty and the animation is stored as the title widget
        // instead.
        menu.setTitle(title, null, anchor);
        menu.titleWidget = player;
    }

    public final void setMenuTitleImage(ScrollMenu menu, String title, Image image, int anchor) {
        menu.setTitle(title, image, anchor);
    }

    public final void setMenuCommand(ScrollMenu menu, int command, int slot) {
        // Soft-key commands are kept on the menu; slot is its index in menu.softKeys.
        menu.softKeys[slot] = command;
    }

    public final void addMenuItem(int menuId, ScrollMenu menu, int item, int type, String text, AnimationPlayer player, Image[] images, int target) {
        // An animation takes the place of the images when both are given.
        if (player != null) {
            menu.setItem(item, type, text, player, target);
        } else {
            menu.setItem(item, type, text, images, target);
        }
    }

    public final void addChoiceItem(int menuId, ScrollMenu menu, int item, String text, AnimationPlayer player, Image[] images,
            String[] choices, AnimationPlayer choicePlayer, Image[] choiceImages, int target) {
        // The item's and the choices' animations are stored beside the entry in the menu's widget
        // tables.
        menu.setChoiceItem(item, text, images, choices, choiceImages, target);
        menu.itemWidgets[item] = player;
        menu.optionWidgets[item] = choicePlayer;
    }

    public final void addRangeItem(int menuId, ScrollMenu menu, int item, String text, AnimationPlayer player, Image[] images,
            int from, int to, int target) {
        menu.setRangeItem(item, text, images, from, to, target);
        menu.itemWidgets[item] = player;
    }

    public final void finishMenu(ScrollMenu menu) {
        // The menu is laid out above the soft-key bar, whose height Display2 computes from its bar
        // font.
        menu.layout(Display2.getScreenWidth(), Display2.getScreenHeight() - Display2.getCommandBarHeight(), false);
    }

    public final void onMenuEvent(int node, ScrollMenu menu, int phase) {
    }

    //-----------------------------------------------------------------------------
    // Nodes

    public final boolean recordsHistory(int node) {
        // Only the main menu and the album are reported as recording history.
        return node == MAIN_MENU || node == ALBUM;
    }

    public final void enterScreen(int from, int to, ScrollMenu menu) {
        currentScreenId = to;
        // Any node but the match starts the menu music, looped without end, and only when it is
        // not already the current track, so moving between menus does not restart it.
        if (to != MATCH && currentMusic != 65539) {
            currentMusic = 65539;
            Display2.playMusic(65539, -1);
        }
        switch (to) {
            case INTRO:
            case HOW_TO_PLAY:
                TextScreen.init();
                break;
            case TEAM_SELECT:
                MenuScreen2.reset(true);
                break;
            case CUP_SELECT:
                SettingsMenu.init();
                break;
            case FIXTURES:
                StatusScreen.init();
                break;
            case MATCH:
                // Back from the pause menu only Counters.timeDirty is set; from the match itself
                // (play again) the race is restarted and resumed; from anywhere else it is
                // resumed. init runs in every case.
                if (from == PAUSE_MENU) {
                    Counters.timeDirty = true;
                } else {
                    if (from == MATCH) {
                        race.restart();
                    }
                    race.resume();
                }
                race.init();
                break;
            case STANDINGS:
                ItemListScreen.init();
                break;
            case UPGRADE:
                MenuScreen.init();
                break;
            case CUP_RESULT:
                ConfirmScreen.init();
                break;
            case CUP_UNLOCKED:
                TextListScreen.init();
                break;
            case ALBUM:
                // The album is reset unless it comes back from a fish page.
                GridMenu.enter(from != FISH_MENU);
                break;
            default:
                break;
        }
    }

    public final void leaveScreen(int node) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                TextScreen.dispose();
                break;
            case TEAM_SELECT:
                MenuScreen2.dispose();
                break;
            case CUP_SELECT:
                SettingsMenu.releaseAll();
                break;
            case FIXTURES:
                StatusScreen.release();
                break;
            case STANDINGS:
                ItemListScreen.releaseAll();
                break;
            case UPGRADE:
                MenuScreen.release();
                break;
            case CUP_RESULT:
                ConfirmScreen.releaseAll();
                break;
            case CUP_UNLOCKED:
                TextListScreen.unloadImages();
                break;
            case ALBUM:
                GridMenu.unloadImages();
                break;
            default:
                break;
        }
    }

    public final int updateScreen(int node, int dt) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                return TextScreen.update(dt);
            case TEAM_SELECT:
                return MenuScreen2.update(dt);
            case CUP_SELECT:
                return SettingsMenu.update(dt);
            case FIXTURES:
                return StatusScreen.update(dt);
            case MATCH: {
                // Race results become links: 1 pause, 2 match over, 8 play again, 10 free fishing
                // over; any other value returns -1 and the match node stays.
                int result = race.update(dt);
                if (result == 1) {
                    return PAUSE;
                }
                if (result == 2) {
                    return MATCH_OVER;
                }
                if (result == 8) {
                    return PLAY_AGAIN;
                }
                if (result == 10) {
                    return FREE_OVER;
                }
                return -1;
            }
            case STANDINGS:
                return ItemListScreen.update(dt);
            case UPGRADE:
                return MenuScreen.update(dt);
            case CUP_RESULT:
                return ConfirmScreen.update(dt);
            case CUP_UNLOCKED:
                return TextListScreen.update(dt);
            case ALBUM:
                return GridMenu.update(dt);
            default:
                return -1;
        }
    }

    public final void renderScreen(int node, Graphics g) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                TextScreen.paint(g);
                break;
            case TEAM_SELECT:
                MenuScreen2.paint(g);
                break;
            case CUP_SELECT:
                SettingsMenu.paint(g);
                break;
            case FIXTURES:
                StatusScreen.paint(g);
                break;
            case MATCH:
            // The pause node draws the match scene as its screen too.
            case PAUSE_MENU:
                race.paint(g);
                break;
            case STANDINGS:
                ItemListScreen.paint(g);
                break;
            case UPGRADE:
                MenuScreen.render(g);
                break;
            case CUP_RESULT:
                ConfirmScreen.paint(g);
                break;
            case CUP_UNLOCKED:
                TextListScreen.paint(g);
                break;
            case ALBUM:
                GridMenu.paint(g);
                break;
            default:
                // Nodes without their own screen code, such as the plain menus, get the backdrop.
                drawBackground(g);
                break;
        }
    }

    public final void renderMenu(int node, Graphics g, ScrollMenu menu) {
        menu.paint(g);
    }

    public final void handleKey(int node, int key, int type) {
        switch (node) {
            case INTRO:
            case HOW_TO_PLAY:
                TextScreen.handleKey(key, type);
                break;
            case TEAM_SELECT:
                MenuScreen2.handleKey(key, type);
                break;
            case CUP_SELECT:
                SettingsMenu.onCommand(key, type);
                break;
            case FIXTURES:
                StatusScreen.handleKeyEvent(key, type);
                break;
            case MATCH:
                race.handleKey(key, type);
                break;
            case STANDINGS:
                ItemListScreen.onCommand(key, type);
                break;
            case UPGRADE:
                MenuScreen.onKey(key, type);
                break;
            case CUP_RESULT:
                ConfirmScreen.onCommand(key, type);
                break;
            case CUP_UNLOCKED:
                TextListScreen.handleKey(key, type);
                break;
            case ALBUM:
                GridMenu.handleKey(key, type);
                break;
            default:
                break;
        }
    }

    /** The application resumes: keys held when it was paused are let go (the menus clear their own scrolling). */
    public final void clearInput() {
        // Key codes 50, 52, 53, 54 and 56 are the characters '2', '4', '5', '6' and '8' that
        // Display2.mapKey produces, each sent as a release (type 1) so the match stops acting on a
        // key held across the pause.
        if (currentScreenId == MATCH) {
            int[] keys = {50, 52, 53, 54, 56};
            for (int i = 0; i < keys.length; i++) {
                race.handleKey(keys[i], 1);
            }
        }
    }

    /** The trial time ran out: the engine shows its screen over the game, which keeps its state. */
    public final void redraw() {
        // Only saves, so progress is stored while the trial screen holds the game.
        save();
    }

    public final boolean checkCondition(int node) {
        switch (node) {
            case IF_INTRO_PLAYED:
                return introPlayed;
            case IF_POINT_TO_SPEND:
                return canUpgrade();
            case IF_CUP_OVER:
                // True once raceIndex reaches the cup's round count, e.g. 3 at level 0 after the
                // third NEXT_ROUND.
                return raceIndex >= racesPerCup[level];
            case IF_NEW_CUP:
                return newCupOpened;
            default:
                return false;
        }
    }

    /** The game logic of a link. */
    public final void onAction(int from, int code) {
        switch (code) {
            case EXIT:
                save();
                // Progress is saved before the midlet is marked destroyed.
                midlet.destroyed = true;
                break;
            case INTRO_DONE:
                introPlayed = true;
                save();
                break;
            case CUP_START:
                newTournament();
                break;
            case PLAY_MATCH:
                RaceScreen.mode = 0;
                raceFinished = false;
                // Rewrites the player's team from slot 0 of the draw, the slot that newTournament
                // gave it.
                selectedValue = shuffleOrder[0];
                break;
            case FREE_FISHING:
                RaceScreen.mode = 1;
                break;
            case MATCH_OVER:
                // The other pairs are scored from the second entry of GameHud.scores, then the
                // table is re-ranked and saved.
                simulateRound(GameHud.scores[1]);
                rankTeams();
                save();
                break;
            case NEXT_ROUND:
                // After the cup's last round finishCup runs in place of new pairs, so IF_CUP_OVER
                // and IF_NEW_CUP hold valid values when checked next.
                raceIndex++;
                if (raceIndex < racesPerCup[level]) {
                    makePairs(raceIndex);
                } else {
                    finishCup();
                }
                save();
                break;
            case UPGRADE_DONE:
            case QUIT_MATCH:
            case QUIT_TOURNAMENT:
            case PLAY_AGAIN:
            case FREE_OVER:
                // These links change no state here but save the progress reached.
                save();
                break;
            default:
                break;
        }
    }
}
