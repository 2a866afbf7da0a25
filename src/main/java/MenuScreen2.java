/*
 * Shows a 4x4 grid of team icons, lets the player move a cursor over it and reports the chosen
 * cell. loadSprites is called once per index in order: index 0 allocates the icon array, and
 * indices 1 and 2 also load the cursor corners and arrows. update therefore needs at least indices
 * 0 to 2, and paint needs all 16 icons. handleKey only records input. update consumes that input
 * and returns -2 after storing the selection in GameScreen.selectedValue, 23 for command 5, or -1
 * to stay. paint recomputes the layout every frame and scrolls rows to keep the cursor visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 {

    private static AnimationPlayer[] cursorCorners;
    private static AnimationPlayer[] cursorArrows;
    private static AnimationPlayer[] cellIcons;
    /**
     * Command waiting for update; -1 means none, and 0 is the confirm command.
     */
    private static int pendingKey = -1;
    private static int cursorCol;
    private static int cursorRow;
    private static int selectedIndex;
    private static int cursorX;
    private static int cursorY;
    /**
     * Screen position of each of the 16 cells as last drawn; only visible rows are refreshed.
     */
    private static int[] cellX = new int[16];
    private static int[] cellY = new int[16];
    private static int scrollRow;
    private static String title;
    private static String[] labels;
    private static Vector loadedImages;
    /**
     * Icon frame id per cell, read from GameScreen.teamIconIds when the class initialises.
     */
    private static int[] cellFrameIds = GameScreen.teamIconIds;

    public static void loadSprites(int index) {
        if (index == 0) {
            cellIcons = new AnimationPlayer[16];
        } else if (index == 1) {
            cursorCorners = new AnimationPlayer[4];
            cursorCorners[0] = loadSprite(65675, true);
            cursorCorners[1] = loadSprite(65674, true);
            cursorCorners[2] = loadSprite(65673, true);
            cursorCorners[3] = loadSprite(65676, true);
        } else if (index == 2) {
            cursorArrows = new AnimationPlayer[4];
            cursorArrows[0] = loadSprite(65589, true);
            cursorArrows[1] = loadSprite(65590, true);
            cursorArrows[2] = loadSprite(65678, true);
            cursorArrows[3] = loadSprite(65679, true);
        }
        // Every call, including indices 1 and 2, loads one cell icon, so index must be below 16
        // and 0 must come first.
        cellIcons[index] = loadSprite(cellFrameIds[index], true);
    }

    public static void dispose() {
        AnimationPlayer player;
        if (loadedImages != null) {
            for (int i = 0; i < loadedImages.size(); i++) {
                player = (AnimationPlayer) loadedImages.elementAt(i);
                player.releaseFrames();
            }
            loadedImages = null;
        }
        cursorCorners = null;
        cursorArrows = null;
        cellIcons = null;
    }

    public static void handleKey(int key, int event) {
        // Event 3 delivers a command id directly; event 0 is a key press, mapped with
        // Display2.mapKey.
        if (event == 3) {
            pendingKey = key;
        }
        if (event == 0) {
            switch (Display2.mapKey(key)) {
                // Mapped codes 50 and 56 move the row, 52 and 54 move the column, all clamped to
                // 0..3; 53 queues the confirm command.
                case 50:
                    if (cursorRow > 0) {
                        cursorRow--;
                    }
                    break;
                case 52:
                    if (cursorCol > 0) {
                        cursorCol--;
                    }
                    break;
                case 53:
                    pendingKey = 0;
                    break;
                case 54:
                    if (cursorCol < 3) {
                        cursorCol++;
                    }
                    break;
                case 56:
                    if (cursorRow < 3) {
                        cursorRow++;
                    }
                    break;
            }
        }
    }

    public static void reset(boolean z) {
        title = Display2.getText(171);
        // One label per team name, and paint indexes it by cell, so at least 16 names are needed.
        labels = new String[GameScreen.teamNameIds.length];
        for (int n = 0; n < labels.length; n++) {
            labels[n] = Display2.getText(GameScreen.teamNameIds[n]);
        }
        cursorCol = 0;
        cursorRow = 0;
        scrollRow = 0;
        Display2.clearCommands();
        Display2.setSoftKey(0, 0);
        Display2.setSoftKey(5, 0);
        pendingKey = -1;
    }

    public static int update(int dt) {
        if (pendingKey != -1) {
            int key = pendingKey;
            pendingKey = -1;
            if (key == 0) {
                // Cell index is row * 4 + col, so row 2, col 1 gives 9.
                selectedIndex = (cursorRow << 2) + cursorCol;
                GameScreen.selectedValue = selectedIndex;
                return -2;
            }
            if (key == 5) {
                return 23;
            }
        }
        cursorCorners[0].advance(dt);
        cursorCorners[1].advance(dt);
        cursorCorners[2].advance(dt);
        cursorCorners[3].advance(dt);
        cursorArrows[0].advance(dt);
        cursorArrows[1].advance(dt);
        cursorArrows[2].advance(dt);
        cursorArrows[3].advance(dt);
        return -1;
    }

    public static void paint(Graphics g) {
        // Recomputed here as well, so it follows cursor moves even before a confirm.
        selectedIndex = (cursorRow << 2) + cursorCol;
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        TextDraw.drawTextAnchored(g, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 17);
        TextDraw.drawTextAnchored(g, labels[(cursorRow << 2) + cursorCol], RaceScreen.labelFont, Display2.getScreenWidth() >> 1, RaceScreen.font.getHeight() + RaceScreen.labelFont.getHeight(), 3);
        int iconW = cellIcons[0].getWidth();
        int iconH = cellIcons[0].getHeight();
        // Shift binds after addition: (iconW + iconW/3) * 4 gives four cells, each a third wider
        // than the icon, so iconW 30 gives 160. offsetX centres that width.
        int totalW = iconW + iconW / 3 << 2;
        int offsetX = Display2.getScreenWidth() - totalW >> 1;
        int offsetY = RaceScreen.font.getHeight() + (RaceScreen.labelFont.getHeight() << 1);
        int gridH = Display2.getScreenHeight() - Display2.getCommandBarHeight() - offsetY;
        int[] starts = GameUtils.distribute(4, totalW);
        int rowHeight = GameUtils.scale(90, 100, starts[1] - starts[0]);
        // Counts the rows that fit below the title and label; half of the leftover height is added
        // to offsetY to centre the grid.
        int visibleRows = gridH / rowHeight;
        offsetY += gridH - visibleRows * rowHeight >> 1;
        int midY = rowHeight >> 1;
        // Keeps the cursor row inside the window of visibleRows rows. Example: with 2 visible
        // rows, cursorRow 3 and scrollRow 0, the test 0 <= 3 - 2 holds, so scrollRow becomes 2 and
        // rows 2 and 3 are drawn.
        if (scrollRow > cursorRow) {
            scrollRow = cursorRow;
        } else if (scrollRow <= cursorRow - visibleRows) {
            scrollRow = cursorRow - visibleRows + 1;
        }
        // Counts drawn rows, so the first visible row sits at offsetY + midY whatever scrollRow
        // is.
        int visRow = 0;
        for (int row = 0; row < 4; row++) {
            if (row >= scrollRow && row < scrollRow + visibleRows) {
                for (int col = 0; col < 4; col++) {
                    int idx = (row << 2) + col;
                    cellIcons[idx].paintAt(g, offsetX + starts[col], offsetY + midY + visRow * rowHeight);
                    cellX[idx] = offsetX + starts[col];
                    cellY[idx] = offsetY + midY + visRow * rowHeight;
                }
                visRow++;
            }
        }
        cursorX = offsetX + starts[cursorCol];
        cursorY = offsetY + midY + (cursorRow - scrollRow) * rowHeight;
        // Corners sit half an icon from the cursor centre; each arrow shows only when handleKey
        // would allow a move that way.
        cursorCorners[0].paintAt(g, cursorX - (iconW >> 1), cursorY - (iconH >> 1));
        cursorCorners[1].paintAt(g, cursorX + (iconW >> 1), cursorY - (iconH >> 1));
        cursorCorners[2].paintAt(g, cursorX - (iconW >> 1), cursorY + (iconH >> 1));
        cursorCorners[3].paintAt(g, cursorX + (iconW >> 1), cursorY + (iconH >> 1));
        if (cursorCol > 0) {
            cursorArrows[0].paintAt(g, cursorX - (iconW >> 1), cursorY);
        }
        if (cursorCol < 3) {
            cursorArrows[1].paintAt(g, cursorX + (iconW >> 1), cursorY);
        }
        if (cursorRow > 0) {
            cursorArrows[2].paintAt(g, cursorX, cursorY - (iconH >> 1));
        }
        if (cursorRow < 3) {
            cursorArrows[3].paintAt(g, cursorX, cursorY + (iconH >> 1));
        }
    }

    private static AnimationPlayer loadSprite(int id, boolean flag) {
        // Registers the player so dispose can release it; the flag argument is ignored and the
        // player always loops.
        int[] ids = {id};
        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAllFrames(ids), true);
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(player);
        return player;
    }
}
