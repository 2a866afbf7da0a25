/*
 * Shows the standings after a race: a status line with race progress, then one framed row per team
 * with rank, icon, name, wins and score. The list scrolls when not all rows fit. init builds the
 * row strings from GameScreen's ranking arrays. paint recomputes how many rows fit, draws rows
 * from topIndex onward and shows an arrow at each end only while more rows lie that way. onCommand
 * scrolls at once but only records soft-key commands for update; loadButtons stages 0, 1 and 2
 * must all have run before update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen {
    private static String title;
    private static String statusText;
    private static String weightUnit;
    /**
     * Column-major: rows[0] holds rank labels, rows[1] team names, rows[2] win counts and rows[3]
     * scores with the unit, each indexed by standing position.
     */
    private static String[][] rows;

    private static AnimationPlayer[] columnIcons;
    private static AnimationPlayer[] arrowButtons;
    private static AnimationPlayer[] itemIcons;

    private static int topIndex;
    /**
     * The number of rows that fit, set by paint on each frame, so scroll limits follow the last
     * painted layout; init starts it at 1.
     */
    private static int visibleCount;
    private static int itemCount;

    /**
     * Arrow anchor points stored by paint; a y of -200 marks an arrow as not drawn.
     */
    private static int[] arrowHitX = new int[2];
    private static int[] arrowHitY = new int[2];

    private static int pendingCommand = -1;
    private static Vector disposables;

    //loading
    public static void loadButtons(int stage) {
        if (stage == 0) {
            columnIcons = new AnimationPlayer[2];
            columnIcons[0] = createButton(65754, true);
            columnIcons[1] = createButton(65755, true);
        } else if (stage == 1) {
            itemIcons = new AnimationPlayer[GameScreen.teamIconIds.length];
            for (int i = 0; i < GameScreen.teamIconIds.length; i++) {
                itemIcons[i] = createButton(GameScreen.teamIconIds[i], false);
            }
        } else if (stage == 2) {
            arrowButtons = new AnimationPlayer[2];
            arrowButtons[0] = createButton(65678, true);
            arrowButtons[1] = createButton(65679, true);
        }
    }

    public static void releaseAll() {
        if (disposables != null) {
            for (int i = 0; i < disposables.size(); i++) {
                AnimationPlayer player = (AnimationPlayer)disposables.elementAt(i);
                player.releaseFrames();
            }
            disposables = null;
        }
        title = null;
        statusText = null;
        weightUnit = null;
        rows = null;
        columnIcons = null;
        itemIcons = null;
        arrowButtons = null;
    }

    //command
    public static void onCommand(int id, int type) {
        if (type == 3) {
            pendingCommand = id;
        }
        if (type == 0) {
            switch (Display2.mapKey(id)) {
                case 50:
                    if (topIndex > 0) topIndex--;
                    break;
                case 56:
                    // The upper bound keeps the last window full: with 8 items and 5 visible,
                    // topIndex stops at 3.
                    if (topIndex < itemCount - visibleCount) topIndex++;
                    break;
                case 53:
                    pendingCommand = 15;
                    break;
            }
        }
    }

    //setup
    public static void init() {
        title = Display2.getText(131);
        if (GameScreen.raceIndex + 1 == GameScreen.racesPerCup[GameScreen.level]) {
            statusText = Display2.getText(109);
        } else {
            // On the last race text 109 is used; otherwise the race number is shown as a fraction,
            // so raceIndex 2 of 5 gives "3/5".
            statusText = Display2.format(Display2.getText(108), new String[]{
                (GameScreen.raceIndex + 1) + "/" + GameScreen.racesPerCup[GameScreen.level]
            });
        }
        weightUnit = Display2.getText(10);
        topIndex = 0;
        visibleCount = 1;
        itemCount = GameScreen.rankOrder.length;
        rows = new String[4][GameScreen.rankOrder.length];
        for (int i = 0; i < GameScreen.rankOrder.length; i++) {
            rows[0][i] = (i + 1) + ".";
            // rankOrder maps a standing position to an entry index, and shuffleOrder maps that
            // entry to its name and icon slot.
            rows[1][i] = Display2.getText(GameScreen.teamNameIds[GameScreen.shuffleOrder[GameScreen.rankOrder[i]]]);
            rows[2][i] = String.valueOf(GameScreen.winCounts[GameScreen.rankOrder[i]]);
            rows[3][i] = GameScreen.formatNumber(GameScreen.scoreTotals[GameScreen.rankOrder[i]]) + " " + weightUnit;
        }
        Display2.clearCommands();
        Display2.setSoftKey(15, 0);
        Display2.setSoftKey(13, 0);
        pendingCommand = -1;
    }

    //update
    public static int update(int dt) {
        if (pendingCommand != -1) {
            int cmd = pendingCommand;
            pendingCommand = -1;
            if (cmd == 15) return -2;
            // Other pending ids are dropped; the arrows advance and -1 is returned.
            if (cmd == 13) return 19;
        }
        arrowButtons[0].advance(dt);
        arrowButtons[1].advance(dt);
        return -1;
    }

    //render
    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        TextDraw.drawTextAnchored(g, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 17);
        TextDraw.drawTextAnchored(g, statusText, RaceScreen.font, Display2.getScreenWidth() >> 1, RaceScreen.font.getHeight() << 1, 3);

        int pad = GameScreen.rowPadding >> 1;
        int margin = 8 * Display2.getScreenWidth() / 240;
        // Leaves room for the title, the status line centred at two font heights, and the up arrow
        // above the first row.
        int startY = RaceScreen.font.getHeight() * 3 + arrowButtons[0].getHeight();
        int contentW = Display2.getScreenWidth() - (margin << 1);
        // The down arrow's height is kept free below the rows, above the command bar.
        int areaH = Display2.getScreenHeight() - Display2.getCommandBarHeight() - arrowButtons[1].getHeight() - startY;
        int iconColW = itemIcons[0].getWidth() + (GameScreen.columnPadding << 1);
        int itemColH = itemIcons[0].getHeight();
        int rankColW = GameUtils.maxWidth(rows[0], RaceScreen.labelFont);
        int winsColW = GameUtils.maxWidth(rows[2], RaceScreen.font) + GameScreen.columnPadding;
        int weightColW = GameUtils.maxWidth(rows[3], RaceScreen.labelFont) + GameScreen.columnPadding;
        int x = margin;
        int rowH = Math.max(RaceScreen.font.getHeight(), itemColH) + (pad << 1);
        // For example, areaH 200 and rowH 36 give 5 rows, unless the stage size is smaller.
        visibleCount = Math.min(areaH / rowH, GameScreen.stageSizes[GameScreen.level]);
        int[] positions = GameUtils.distribute(visibleCount, areaH);

        // The header icons are drawn at the first row's top edge, over the centres of the score
        // and wins columns.
        columnIcons[1].paintAt(g, margin + contentW - (weightColW >> 1), startY + positions[0] - (rowH >> 1));
        columnIcons[0].paintAt(g, margin + contentW - weightColW - (winsColW >> 1), startY + positions[0] - (rowH >> 1));

        for (int i = 0; i < visibleCount; i++) {
            int idx = topIndex + i;
            int original = GameScreen.rankOrder[idx];
            int boxY = startY + positions[i] - (rowH >> 1);

            // The entry with index 0 gets the focus frame, wherever it ranks.
            if (original == 0)
                GameUtils.drawTiledFrame(g, GameScreen.focusFrame, x, boxY, contentW, rowH);
            else
                GameUtils.drawTiledFrame(g, GameScreen.itemFrame, x, boxY, contentW, rowH);

            int entryX = x + (GameScreen.rowPadding >> 1);
            int entryW = contentW - GameScreen.rowPadding;

            // Anchor 10 is RIGHT | VCENTER, so with a width of 0 the rank ends at the rank
            // column's right edge, vertically centred in the row.
            TextDraw.drawAlignedText(g, rows[0][idx], RaceScreen.labelFont, entryX + rankColW, boxY, 0, rowH, 10);
            itemIcons[GameScreen.shuffleOrder[original]].paintAt(g, entryX + rankColW + (iconColW >> 1), boxY + (rowH >> 1));
            // The name gets whatever width the other columns leave, and drawText scrolls it when
            // it is longer.
            TextDraw.drawText(g, rows[1][idx], RaceScreen.labelFont, entryX + rankColW + iconColW,
                boxY, entryW - (rankColW + iconColW + winsColW + weightColW), rowH, false);
            TextDraw.drawAlignedText(g, rows[2][idx], RaceScreen.font, entryX + entryW - weightColW - (winsColW >> 1),
                boxY, 0, rowH, 3);
            TextDraw.drawAlignedText(g, rows[3][idx], RaceScreen.labelFont, entryX + entryW, boxY, 0, rowH, 10);
        }

        arrowHitX[1] = margin + (contentW >> 1);
        arrowHitX[0] = margin + (contentW >> 1);
        // Reset on each frame so that a hidden arrow's point lies above the screen.
        arrowHitY[0] = -200;
        arrowHitY[1] = -200;

        if (topIndex > 0) {
            arrowButtons[0].paintAt(g, margin + (contentW >> 1), startY);
            arrowHitY[0] = startY;
        }
        // The down arrow shows while rows remain below the window, using the same limit that
        // onCommand checks.
        if (topIndex < itemCount - visibleCount) {
            arrowButtons[1].paintAt(g, margin + (contentW >> 1), startY + areaH);
            arrowHitY[1] = startY + areaH;
        }
    }

    //helpers
    private static AnimationPlayer createButton(int spriteId, boolean loop) {
        int[] ids = {spriteId};
        // Item icons are created with loop false; all the others pass true.
        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAllFrames(ids), loop);
        if (disposables == null) disposables = new Vector();
        disposables.addElement(player);
        return player;
    }
}
