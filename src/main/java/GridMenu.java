/*
 * Runs a 4-column by 7-row grid of 28 collectible slots. loadStage builds its images over
 * successive calls, and those calls must have covered stages 0 to 2 before update or paint, which
 * use the cursor frames made in stages 1 and 2. handleKey moves a clamped cursor or queues a key.
 * update consumes that key, returning -2 with selectedIndex set on a select, -3 for key 5, or -1
 * while animating the cursor pieces. paint scrolls so the cursor row stays visible and draws every
 * visible cell, collected or empty. Collection flags take queued unlocks through applyUnlocks and
 * are saved and loaded as 28 booleans.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridMenu {

    /**
     * Cursor column 0 to 3 and row 0 to 6; handleKey never moves them outside these ranges.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * First grid row drawn; paint adjusts it to follow the cursor.
     */
    private static int scrollTop;
    private static int originX;
    private static int topInset;
    private static int screenWidth;
    private static int gridHeight;
    private static String title;
    private static AnimationPlayer cellFrame;
    private static AnimationPlayer collectedFrame;
    public static AnimationPlayer emptyFrame;
    private static AnimationPlayer[] cursorCorners;
    private static AnimationPlayer[] cellIcons;
    public static AnimationPlayer[] cellLabels;
    private static AnimationPlayer[] cursorArrows;
    /**
     * -1 means no key waits; handleKey sets it and update consumes it once.
     */
    private static int pendingKey = -1;
    private static int selectedX;
    private static int selectedY;
    /**
     * Screen centre of each slot as of the last paint; slots not drawn get y = -1000.
     */
    private static int[] cellX = new int[28];
    private static int[] cellY = new int[28];
    /**
     * Maps a queueUnlock argument to a grid slot. The values are a permutation of 0 to 27, so each
     * argument unlocks a distinct slot; for example, argument 0 marks slot 7.
     */
    private static final int[] slotOrder = { 0x07, 0x15, 0x08, 0x11, 0x18, 0x09, 0x02, 0x00, 0x1A, 0x03, 0x01, 0x0E,
            0x17, 0x0D, 0x04, 0x13, 0x0F, 0x10, 0x0A, 0x12, 0x06, 0x05, 0x19, 0x16, 0x14, 0x0B, 0x0C, 0x1B };
    /**
     * Slot index row * 4 + column of the cursor.
     */
    public static int selectedIndex;
    public static boolean[] collected = new boolean[28];

    private static boolean[] pendingUnlocks = new boolean[28];
    /**
     * Text ids indexed by slot, one per slot in both tables.
     */
    public static final int[] nameIds = { 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206,
            207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219 };
    public static final int[] descriptionIds = { 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234,
            235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };
    /**
     * Icon and label frame ids indexed by slot; each loadStage call loads the pair for the slot
     * equal to its stage number.
     */
    private static int[] frameIds = { 0x10181, 0x10176, 0x1018E, 0x1017D, 0x1017E, 0x10185, 0x10188, 0x10182, 0x10187,
            0x1018A, 0x1017F, 0x101B2, 0x101AF, 0x1018D, 0x10183, 0x1017A, 0x10184, 0x1018C, 0x10179, 0x10180, 0x101B0,
            0x1018B, 0x101B1, 0x1017C, 0x10178, 0x10186, 0x1017B, 0x10189 };
    private static int[] labelFrameIds = { 0x101D1, 0x101C0, 0x101C5, 0x101D4, 0x101D3, 0x101BB, 0x101B9, 0x101C1, 0x101C3, 0x101C4, 0x101D0, 0x101CD, 0x101CB, 0x101BD, 0x101CA, 0x101CC, 
    0x101BA, 0x101C6, 0x101C7, 0x101C8, 0x101CF, 0x101BF, 0x101BE, 0x101C9, 0x101D2, 0x101BC, 0x101C2, 0x101CE };
    private static Vector loadedImages;

    /**
     * Stage 0 must come first because it allocates the arrays every stage writes into. Calling
     * stages 0 through 27 loads all icons and labels, and stages 1 and 2 also load the shared cell
     * and cursor frames.
     */
    public static void loadStage(int stage) {
        if (stage == 0) {
            cellIcons = new AnimationPlayer[28];
            cellLabels = new AnimationPlayer[28];
        } else if (stage == 1) {
            cellFrame = loadImage(0x101B4, true);
            collectedFrame = loadImage(0x101B5, true);
            emptyFrame = loadImage(0x10057, true);
            cursorCorners = new AnimationPlayer[4];
            cursorCorners[0] = loadImage(0x1008B, true);
            cursorCorners[1] = loadImage(0x1008A, true);
            cursorCorners[2] = loadImage(0x10089, true);
            cursorCorners[3] = loadImage(0x1008C, true);
        } else if (stage == 2) {
            cursorArrows = new AnimationPlayer[4];
            cursorArrows[0] = loadImage(0x10035, true);
            cursorArrows[1] = loadImage(0x10036, true);
            cursorArrows[2] = loadImage(0x1008E, true);
            cursorArrows[3] = loadImage(0x1008F, true);
        }
        cellIcons[stage] = loadImage(frameIds[stage], true);
        cellLabels[stage] = loadImage(labelFrameIds[stage], true);
    }

    /**
     * Releases every player created through loadImage and drops all references, so the stages must
     * be loaded again before the next paint.
     */
    public static void unloadImages() {
        if (loadedImages != null) {
            for (int i = 0; i < loadedImages.size(); i++) {
                AnimationPlayer image = (AnimationPlayer) loadedImages.elementAt(i);
                image.releaseFrames();
            }
            loadedImages = null;
        }
        cellFrame = null;
        collectedFrame = null;
        emptyFrame = null;
        cursorCorners = null;
        cursorArrows = null;
        cellIcons = null;
        cellLabels = null;
    }

    public static void handleKey(int key, int event) {
        // Event 3 stores the raw key for update, where 0 selects and 5 returns -3. Event 0 goes
        // through mapKey, whose codes move the cursor or queue a select.
        if (event == 3) {
            pendingKey = key;
        }
        if (event == 0) {
            int action = Display2.mapKey(key);
            switch (action) {
                case 54:
                    // Movement clamps at the grid edges; the cursor never wraps.
                    if (cursorCol < 3) {
                        cursorCol++;
                        break;
                    }
                    break;
                case 52:
                    if (cursorCol > 0) {
                        cursorCol--;
                        break;
                    }
                    break;
                case 56:
                    if (cursorRow < 6) {
                        cursorRow++;
                        break;
                    }
                    break;
                case 50:
                    if (cursorRow > 0) {
                        cursorRow--;
                        break;
                    }
                    break;
                case 53:
                    // Queues key 0, which update turns into a selection.
                    pendingKey = 0;
                    break;
            }
        }
    }

    /**
     * The layout comes from the font height and screen size. resetState true puts the cursor and
     * scroll at the top-left; false keeps the earlier position.
     */
    public static void enter(boolean resetState) {
        topInset = RaceScreen.font.getHeight();
        gridHeight = Display2.getScreenHeight() - Display2.getCommandBarHeight() - topInset;
        originX = 0;
        screenWidth = Display2.getScreenWidth();
        title = Display2.getText(90);
        if (resetState) {
            cursorCol = 0;
            cursorRow = 0;
            scrollTop = 0;
        }
        Display2.clearCommands();
        Display2.setSoftKey(0, 0);
        Display2.setSoftKey(5, 0);
        // Drops any key left over from an earlier screen.
        pendingKey = -1;
    }

    public static int update(int delta) {
        if (pendingKey != -1) {
            int key = pendingKey;
            pendingKey = -1;
            if (key == 0) {
                // For example, row 2 and column 3 give 2 * 4 + 3 = 11.
                selectedIndex = (cursorRow << 2) + cursorCol;
                return -2;
            }
            if (key == 5) {
                return -3;
            }
        }
        // Cursor animations advance only on frames that do not return a selection or -3.
        cursorCorners[0].advance(delta);
        cursorCorners[1].advance(delta);
        cursorCorners[2].advance(delta);
        cursorCorners[3].advance(delta);
        cursorArrows[0].advance(delta);
        cursorArrows[1].advance(delta);
        cursorArrows[2].advance(delta);
        cursorArrows[3].advance(delta);
        return -1;
    }

    public static void paint(Graphics graphics) {
        selectedIndex = (cursorRow << 2) + cursorCol;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(graphics);
        TextDraw.drawTextAnchored(graphics, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 0x11);
        int top = topInset;
        int screenW = screenWidth;
        int gridH = gridHeight;
        int frameWidth = cellFrame.getWidth();
        int frameHeight = cellFrame.getHeight();
        int columnCount = 4;
        int rowCount = 7;
        int rowSpacing = 0;
        int columnSpacing = 0;
        // The gap between the first two column positions serves as both column and row pitch, so
        // cells are laid out on a square pitch.
        int[] columnX = GameUtils.distribute(columnCount, screenW);
        int colWidth = columnX[1] - columnX[0];
        // With gridH 200 and colWidth 60, 3 rows fit and gridTop = top + (200 - 180) / 2 = top +
        // 10.
        int rowsVisible = gridH / colWidth;
        int gridTop = top + (gridH - rowsVisible * colWidth >> 1);
        int halfCell = colWidth >> 1;
        // Keeps the cursor inside the window: with 3 visible rows, cursorRow 4 and scrollTop 0,
        // the test 0 <= 1 holds and scrollTop becomes 2, showing rows 2 to 4.
        if (scrollTop > cursorRow) {
            scrollTop = cursorRow;
        } else if (scrollTop <= cursorRow - rowsVisible) {
            scrollTop = cursorRow - rowsVisible + 1;
        }
        // Every slot starts marked off-screen, and only drawn slots receive a real position below.
        for (int idx = 0; idx < 28; idx++) {
            cellY[idx] = -1000;
        }
        int visibleRow = 0;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (rowIndex >= scrollTop && rowIndex < scrollTop + rowsVisible) {
                for (int col = 0; col < columnCount; col++) {
                    int slot = (rowIndex << 2) + col;
                    // rowSpacing and columnSpacing are zero, so cells sit exactly on the
                    // distributed columns and row pitch.
                    cellFrame.paintAt(graphics,
                            originX + columnX[col] + columnSpacing, gridTop + halfCell + visibleRow * colWidth);
                    cellX[slot] = originX + columnX[col] + columnSpacing;
                    cellY[slot] = gridTop + halfCell + visibleRow * colWidth;
                    // A collected slot shows the collected backing plus its icon; any other slot
                    // shows the empty frame.
                    if (collected[slot]) {
                        collectedFrame.paintAt(graphics, originX + columnX[col] + columnSpacing,
                                gridTop + halfCell + visibleRow * colWidth);
                        cellIcons[slot].paintAt(graphics, originX + columnX[col] + columnSpacing,
                                gridTop + halfCell + visibleRow * colWidth);
                    } else {
                        emptyFrame.paintAt(graphics, originX + columnX[col] + columnSpacing,
                                gridTop + halfCell + visibleRow * colWidth);
                    }
                }
                visibleRow++;
            }
        }
        selectedX = originX + columnX[cursorCol] + columnSpacing;
        // The cursor row is measured from scrollTop, matching the cell centres drawn above.
        selectedY = gridTop + halfCell + rowSpacing + (cursorRow - scrollTop) * colWidth;
        // The corners sit at the cell frame's corners, offset by half its width and height.
        cursorCorners[0].paintAt(graphics, selectedX - (frameWidth >> 1), selectedY - (frameHeight >> 1));
        cursorCorners[1].paintAt(graphics, selectedX + (frameWidth >> 1), selectedY - (frameHeight >> 1));
        cursorCorners[2].paintAt(graphics, selectedX - (frameWidth >> 1), selectedY + (frameHeight >> 1));
        cursorCorners[3].paintAt(graphics, selectedX + (frameWidth >> 1), selectedY + (frameHeight >> 1));
        // Arrows appear only in directions where handleKey can still move the cursor.
        if (cursorCol > 0) {
            cursorArrows[0].paintAt(graphics, selectedX - (frameWidth >> 1), selectedY);
        }
        if (cursorCol < 3) {
            cursorArrows[1].paintAt(graphics, selectedX + (frameWidth >> 1), selectedY);
        }
        if (cursorRow > 0) {
            cursorArrows[2].paintAt(graphics, selectedX, selectedY - (frameHeight >> 1));
        }
        if (cursorRow < 6) {
            cursorArrows[3].paintAt(graphics, selectedX, selectedY + (frameHeight >> 1));
        }
    }

    public static void collectAll() {
        for (int i = 0; i < collected.length; i++) {
            collected[i] = true;
        }
    }

    public static int countCollected() {
        int count = 0;
        for (int i = 0; i < collected.length; i++) {
            if (collected[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * The unlock is deferred until applyUnlocks.
     */
    public static void queueUnlock(int slot) {
        pendingUnlocks[slotOrder[slot]] = true;
    }

    public static void applyUnlocks() {
        for (int i = 0; i < 28; i++) {
            // OR-ing means an unlock can set a slot but never clear it.
            collected[i] |= pendingUnlocks[i];
        }
    }

    public static void reset() {
        // Both arrays are replaced rather than cleared.
        collected = new boolean[28];
        pendingUnlocks = new boolean[28];
    }

    /**
     * The save format is exactly 28 booleans in slot order, the same count loadState reads back.
     */
    public static void saveState(DataOutputStream stream) throws IOException {
        for (int i = 0; i < 28; i++) {
            stream.writeBoolean(collected[i]);
        }
    }

    public static void loadState(DataInputStream stream) throws IOException {
        for (int i = 0; i < 28; i++) {
            collected[i] = stream.readBoolean();
        }
    }

    /**
     * Wraps a single frame id and records the player so unloadImages can release it.
     */
    private static AnimationPlayer loadImage(int frameId, boolean loop) {
        int[] ids = new int[1];
        ids[0] = frameId;
        AnimationPlayer image = new AnimationPlayer(ImageCache.loadAllFrames(ids), true);
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(image);
        return image;
    }
}
