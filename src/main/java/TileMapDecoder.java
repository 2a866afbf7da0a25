/*
 * Decodes a packed navigation resource into screen tables and drives moves between screens through
 * a phased load cycle. load splits entry indices into three consecutive ranges: fixed entries that
 * own a ScrollMenu, entries with a list of step codes, and conditional entries holding two
 * alternative codes. applyStep turns an action code into a new cursor target and keeps a
 * back-history stack; planMove resolves conditional entries, counts the loading work and calls
 * runPhases. runPhases leaves the previous screen, may stop at phase 3 while progress reports the
 * work, and on a later call enters the target and returns phase to 0. Every stage reports to the
 * GameScreen held in eventSink.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileMapDecoder {
    /**
     * Raw resource bytes; rows of step-list and conditional entries are read from it at the
     * offsets in rowOffsets.
     */
    byte[]          data;

    /**
     * Maps an action code to a screen index; -1 means the code causes no move.
     */
    private short[] remap;
    /**
     * One flag per resource group, set when a screen of that group is entered and cleared when
     * phase 1 unloads the group.
     */
    private boolean[] visited;
    /**
     * Fixed entries are [0, fixedCount), step-list entries [rangeStart, rangeEnd), conditional
     * entries [rangeEnd, rangeEnd + extraCount); rangeStart always equals fixedCount.
     */
    private int fixedCount;
    private int rangeStart;
    private int rangeCount;
    private int rangeEnd;
    private int extraCount;
    /**
     * Set by a forward move so the entered menu focuses item 0; cleared by a back step so the
     * saved focus is restored.
     */
    private boolean resetFocus;
    /**
     * Whether a forward move away from the current screen pushes it onto history; selectBranches
     * sets it false for conditional entries.
     */
    private boolean recordsCurrent;

    short[]         rowOffsets;
    ScrollMenu[] tiles;
    ScrollMenu       currentTile;
    /**
     * Back stack of screen indices, sized to the total entry count; historyDepth is the number in
     * use.
     */
    private short[]      history;
    private int         historyDepth;
    /**
     * Step codes of the current step-list entry; code -2 follows its first element.
     */
    private short[]     subSteps;
    /**
     * Two codes of a conditional entry: [0] when checkCondition holds, [1] otherwise.
     */
    private short[]     branches;
    boolean     finished;

    short[][]  slotLists;
    private short[][] stepTable;
    private short[][] branchTable;
    /**
     * Resource group of each entry, or -1 when the entry belongs to no group.
     */
    byte[]         cursorStages;
    /**
     * Last focused item of each fixed menu, stored as a byte and read back with & 0xFF.
     */
    byte[]         focusIndexes;

    /**
     * planMove sets this to resourceStepCount + cursorStepCount + menuIds.length; doneWork counts
     * finished units during phase 3.
     */
    int totalWork;
    int doneWork;
    int resourceStepCount;
    int cursorStepCount;
    boolean queueLoading;
    /**
     * Percent of the progress range given to the queue stage; planMove sets 75, leaving 25 for the
     * stage before it.
     */
    private int queueShare;

    short[] menuIds;
    GameScreen eventSink;
    long finishedTime;
    /**
     * Shared by loadImages and keyed by Integer id; set to null when a screen is entered.
     */
    static Hashtable decodeCache;

    int phase;

    /**
     * Screen currently shown, -1 before the first entry; cursor is the pending target, -1 once it
     * has been entered.
     */
    int prevIndex = -1;
    int cursor = -1;

    private int savedIndex;
    private int targetIndex;

    public TileMapDecoder(int mapResId, GameScreen caller) {
        load(mapResId, caller);
    }

    boolean isMidPhase() {
        return phase >= 2 && phase <= 4;
    }

    private void load(int mapResId, GameScreen caller) {
        eventSink = caller;
        byte[] raw = Display2.getResourceBytes(mapResId);
        data = raw;
        // raw[0] is the remap length; raw[1] is skipped.
        int pos = 2;

        int mapSize = raw[0] & 0xFF;
        remap = new short[mapSize];
        for (int i = 0; i < mapSize; i++) {
            // Java evaluates operands left to right, so the first byte is the high byte: bytes
            // 0x01 0x2C give 300.
            remap[i] = (short) (((raw[pos++] & 0xFF) << 8) | (raw[pos++] & 0xFF));
        }

        visited = new boolean[raw[pos++] & 0xFF];

        fixedCount = raw[pos++] & 0xFF;
        rangeStart = fixedCount;
        rangeCount = raw[pos++] & 0xFF;
        rangeEnd = rangeStart + rangeCount;

        int extra = raw[pos++] & 0xFF;
        int total = fixedCount + rangeCount + extra;

        cursorStages = new byte[total];
        for (int i = 0; i < total; i++) {
            cursorStages[i] = raw[pos++];
        }

        rowOffsets = new short[total];
        for (int i = 0; i < total; i++) {
            rowOffsets[i] = (short) (((raw[pos++] & 0xFF) << 8) | (raw[pos++] & 0xFF));
        }

        // Initial target; pos is not advanced because the remaining rows are reached through
        // rowOffsets.
        cursor = raw[pos] & 0xFF;

        tiles = new ScrollMenu[fixedCount];
        slotLists = new short[fixedCount][];
        stepTable = new short[rangeCount][];
        branchTable = new short[extra][];
        focusIndexes = new byte[fixedCount];

        // Step lists are built eagerly here; case 4 of runPhases rebuilds one only if its slot is
        // null.
        int idx = fixedCount;
        for (int i = 0; i < rangeCount; i++, idx++) {
            buildSteps(idx);
        }

        for (int i = 0; i < extra; i++, idx++) {
            byte[] d = data;
            // idx starts at rangeEnd = fixedCount + rangeCount, so this index equals idx.
            int off = rowOffsets[fixedCount + rangeCount + (idx - rangeEnd)];
            short[] col;
            (col = new short[2])[0] = toShortValue(d[off++]);
            col[1] = toShortValue(d[off]);
            branchTable[idx - rangeEnd] = col;
        }

        extraCount = extra;
        history = new short[fixedCount + extra + rangeCount];
        historyDepth = 0;
        recordsCurrent = false;
    }

    /**
     * Advances phase from its current value, running case 1 (leave the previous screen) and case 4
     * (enter the target) as it passes them. With totalWork > 0 it stops at 3 and stores phase 3;
     * with no work it runs through to case 5, which sets phase 0. Called again in phase 3 it goes
     * on through 4 and 5. Example: phase 0 with totalWork 2 runs case 1 and stops with phase 3.
     */
    void runPhases() {
        int step = phase;
        boolean brk;
        do {
            switch (step) {
                case 1:
                    if (prevIndex != -1) {
                        int nextGroup = cursorStages[cursor];
                        int prevGroup = prevIndex != -1 ? cursorStages[prevIndex] : -1;

                        // An entry with no group frees only its own menu.
                        if (prevGroup == -1) {
                            if (isFixed(prevIndex)) {
                                releaseTile(prevIndex);
                            }
                        } else if (prevGroup != nextGroup && !eventSink.sharesGroup(prevGroup, nextGroup)) {
                            for (int s = visited.length; --s >= 0;) {
                                if (!visited[s] || s == nextGroup) {
                                    continue;
                                }
                                eventSink.unloadGroup(s);
                                int fi = cursorStages.length;
                                while (--fi >= 0) {
                                    if (cursorStages[fi] == s && isFixed(fi)) {
                                        releaseTile(fi);
                                    }
                                }
                                visited[s] = false;
                            }

                        }

                        eventSink.leaveScreen(prevIndex);
                        currentTile = null;
                        subSteps = null;
                        branches = null;
                        Display2.collectGarbage();
                    }
                    break;

                case 4:
                    int group = cursorStages[cursor];
                    if (group != -1) {
                        visited[group] = true;
                    }
                    decodeCache = null;
                    eventSink.setLoading(false);
                    int oldPrev = prevIndex;
                    prevIndex = cursor;
                    cursor = -1;

                    // If the entered screen is already on the stack, the stack is cut back below
                    // it: history [3,7,9] at depth 3, entering 7, leaves depth 1.
                    int si = historyDepth;
                    while (--si >= 0) {
                        if (history[si] == prevIndex) {
                            historyDepth = si;
                            break;
                        }
                    }

                    if (isFixed(prevIndex)) {
                        currentTile = tiles[prevIndex];
                        // Forward moves open at item 0; back moves restore the focus applyStep
                        // saved.
                        if (resetFocus) {
                            currentTile.focusItem(0);
                        } else {
                            currentTile.focusItem(focusIndexes[prevIndex] & 0xFF);
                        }
                        eventSink.onMenuEvent(prevIndex, currentTile, 2);
                        currentTile.reset();
                        eventSink.onMenuEvent(prevIndex, currentTile, 3);
                        recordsCurrent = eventSink.recordsHistory(prevIndex);
                    } else if (prevIndex >= rangeStart && prevIndex < rangeStart + rangeCount) {
                        if (stepTable[prevIndex - rangeStart] == null) {
                            buildSteps(prevIndex);
                        }
                        subSteps = stepTable[prevIndex - rangeStart];
                        recordsCurrent = eventSink.recordsHistory(prevIndex);
                    } else {
                        // Conditional entries never record history.
                        selectBranches(prevIndex);
                    }

                    eventSink.enterScreen(oldPrev, prevIndex, currentTile);
                    break;

                case 5:
                    phase = 0;
                    return;

                default:
                    break;
            }

            step++;
            // phase 3 is only entered when there is loading work to report
            brk = step == 3 && totalWork > 0;
        } while (!brk);

        // Only step 3 gets here, since the loop otherwise leaves only through the return in case
        // 5.
        switch (step) {
            case 3:
                eventSink.setLoading(true);
                doneWork = 0;
                queueLoading = false;
                Display2.collectGarbage();
                break;
            default:
                break;
        }
        phase = step;
    }

    /**
     * Resolves the pending cursor to a non-conditional target, works out which resources and menus
     * must load, sets totalWork and starts runPhases; cursor must already hold a target index.
     */
    void planMove() {
        savedIndex = prevIndex;

        // resolve conditional entries until the cursor lands on a real target
        while (cursor >= rangeEnd && cursor < rangeEnd + extraCount) {
            // prevIndex points at the conditional entry so applyStep reports onAction against it,
            // and selectBranches clears recordsCurrent so nothing is pushed on history; the saved
            // index is restored after the loop.
            prevIndex = cursor;
            selectBranches(cursor);
            if (eventSink.checkCondition(cursor)) {
                applyStep(branches[0]);
            } else {
                applyStep(branches[1]);
            }
        }

        prevIndex = savedIndex;
        targetIndex = cursor;
        resourceStepCount = 0;

        int dstSlot = cursorStages[cursor];
        int srcSlot = prevIndex != -1 ? cursorStages[prevIndex] : -1;

        // With no target group or the same group, at most the target's own unloaded menu needs
        // loading.
        if (dstSlot == -1 || dstSlot == srcSlot) {
            if (isFixed(cursor) && tiles[cursor] == null) {
                menuIds = new short[]{(short) cursor};
            } else {
                menuIds = new short[0];
            }
        } else {
            // Group resources count as work only when the two groups don't share.
            if (!eventSink.sharesGroup(dstSlot, srcSlot)) {
                resourceStepCount = eventSink.groupLoadCost(dstSlot);
            }
            Vector preload = new Vector();
            for (int i = 0; i < cursorStages.length; i++) {
                if (cursorStages[i] == dstSlot && isFixed(i) && tiles[i] == null
                        && eventSink.needsPreload(i)) {
                    preload.addElement(new Short((short) i));
                }
            }
            int n = preload.size();
            menuIds = new short[n];
            for (int i = 0; i < n; i++) {
                menuIds[i] = ((Short) preload.elementAt(i)).shortValue();
            }
        }

        cursorStepCount = eventSink.screenLoadCost(cursor);

        // Example: group cost 3, screen cost 2, one menu gives totalWork 6; a total of 0 makes
        // runPhases run through without stopping.
        totalWork = resourceStepCount + cursorStepCount + menuIds.length;
        queueShare = 75;

        runPhases();
    }

    private boolean isFixed(int i) {
        return i < fixedCount;
    }

    private void selectBranches(int i) {
        branches = branchTable[i - rangeEnd];
        recordsCurrent = false;
    }

    /**
     * Reads count records of a 4-byte id and one type byte from pos and returns the position after
     * them. dest and animDest are one-element out slots, both cleared first; if every id is -1
     * neither is filled. When any record has type 2 or 3, every id is loaded as a FrameSet into
     * one AnimationPlayer; otherwise type 0 and 1 ids become Images and other types stay null.
     * decodeCache must be non-null.
     */
    static int loadImages(byte[] raw, int pos, int count, Image[][] dest, AnimationPlayer[] animDest) {
        dest[0] = null;
        animDest[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean noId = true;
        boolean anyAnim = false;

        for (int i = 0; i < count; i++) {
            ids[i] = readInt(raw, pos);
            pos += 4;
            noId = noId && ids[i] == -1;
            types[i] = raw[pos++];
            anyAnim = anyAnim || types[i] == 2 || types[i] == 3;
        }

        if (noId) {
            return pos;
        }

        if (anyAnim) {
            FrameSet[] fs = new FrameSet[count];
            for (int i = 0; i < count; i++) {
                int id = ids[i];
                Integer key = new Integer(id);
                FrameSet f = (FrameSet) decodeCache.get(key);
                if (f == null) {
                    f = ImageCache.loadFrames(id);
                    decodeCache.put(key, f);
                }
                fs[i] = f;
            }
            animDest[0] = new AnimationPlayer(fs, true);
        } else {
            Image[] fullImages = new Image[count];
            for (int i = 0; i < count; i++) {
                int id = ids[i];
                Integer key = new Integer(id);
                Image img = (Image) decodeCache.get(key);
                if (img == null) {
                    if (types[i] == 0) {
                        img = Display2.getImage(id);
                    } else if (types[i] == 1) {
                        img = ImageCache.getImage(id);
                    }
                    // A null image is not cached, so it is looked up again next time.
                    if (img != null) {
                        decodeCache.put(key, img);
                    }
                }
                fullImages[i] = img;
            }
            dest[0] = fullImages;
        }

        return pos;
    }

    /**
     * Reads the row of step-list entry idx: a length byte followed by that many one-byte codes,
     * each passed through toShortValue; since rangeStart equals fixedCount, the offset index
     * equals idx.
     */
    private void buildSteps(int idx) {
        byte[] d = data;
        int off = rowOffsets[fixedCount + (idx - rangeStart)];
        short[] entry = new short[d[off++] & 0xFF];

        for (int i = 0; i < entry.length; i++) {
            entry[i] = toShortValue(d[off++]);
        }

        stepTable[idx - rangeStart] = entry;
    }

    // 0xFF encodes "none" (-1)
    static short toShortValue(byte b) {
        // Other bytes map to 0..254, so 0x80 gives 128 rather than -128.
        short v = (short) (b & 0xFF);
        return (short) (v == 0xFF ? -1 : v);
    }

    /**
     * Big-endian signed 32-bit read; the first byte is left unmasked so its sign fills the top
     * bits, e.g. FF FF FF FE gives -2.
     */
    public static int readInt(byte[] raw, int pos) {
        return (raw[pos++] << 24) | ((raw[pos++] & 0xFF) << 16)
                | ((raw[pos++] & 0xFF) << 8) | (raw[pos] & 0xFF);
    }

    // -1: no action, -2: follow the first sub-step, -3: step back, >= 0: remapped target
    void applyStep(int code) {
        // Top of history is read before any change, for a back step or a forward move onto it.
        short topHistory = -1;
        if (historyDepth > 0) {
            topHistory = history[historyDepth - 1];
        }

        if (code == -1) {
            return;
        }

        if (code == -2) {
            if (subSteps != null && subSteps.length > 0) {
                applyStep(subSteps[0]);
            }
            return;
        }

        // A back step pops the top entry into cursor and keeps the saved focus.
        if (code == -3) {
            resetFocus = false;
            cursor = topHistory;
            historyDepth--;
            return;
        }

        // Other negative codes return without calling onAction.
        if (code < 0) {
            return;
        }

        short target = remap[code];
        // A remapped -1 moves nothing, but onAction still fires.
        if (target != -1) {
            resetFocus = true;
            cursor = target;

            if (isFixed(prevIndex)) {
                focusIndexes[prevIndex] = (byte) currentTile.focusedIndex;
            }

            // A forward move to the screen on top of history counts as going back: history [4] at
            // depth 1, target 4, gives depth 0 and no push.
            if (topHistory == target) {
                resetFocus = false;
                historyDepth--;
            } else if (recordsCurrent) {
                history[historyDepth++] = (short) prevIndex;
            }
        }

        eventSink.onAction(prevIndex, code);
    }

    /**
     * Clears and drops a loaded menu; does nothing when none is loaded.
     */
    private void releaseTile(int fi) {
        if (tiles[fi] != null) {
            tiles[fi].clearAll();
            tiles[fi] = null;
        }
    }

    /**
     * Percent done in phase 3, -1 otherwise. Example with totalWork 4 and doneWork 2: before the
     * queue stage 2*25/4 = 12, during it 25 + 2*75/4 = 62. runPhases reaches phase 3 only when
     * totalWork > 0.
     */
    public final int progress() {
        if (phase == 3) {
            if (finished) {
                return 100;
            }
            int total = 100 - queueShare;
            return queueLoading ? total + doneWork * queueShare / totalWork
                    : doneWork * total / totalWork;
        }
        return -1;
    }

}
