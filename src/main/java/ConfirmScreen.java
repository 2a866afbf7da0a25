/*
 * Shows a cup result screen: one framed panel with a rank message, an animated award icon and a
 * hint, and a second panel below it with two labelled totals. init fills the texts from GameScreen
 * state and asks for a relayout. On the next frame paint wraps and measures the texts, and on
 * every frame it lays out both panels. onCommand only records a pending command, which update
 * consumes on its next call and turns into a return code. loadButtons must run stage 1 before
 * stage 2, and both before update or paint, because those methods index awardIcons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ConfirmScreen {
    private static String title;
    /**
     * details[0] holds the two labels and details[1] the matching values; paint draws them as a
     * left-aligned column and a right-aligned column.
     */
    private static String[][] details;
    private static String[] messageLines;
    private static String[] hintLines;
    private static int detailWidth;

    private static AnimationPlayer[] awardIcons;
    /**
     * Picks which of the two award animations is advanced and drawn: 0 for the top rank, 1
     * otherwise.
     */
    private static int awardIndex;

    private static int pendingCommand = -1;
    private static boolean needsLayout;
    private static Vector disposables;

    //loading
    public static void loadButtons(int stage) {
        // Stage 0 loads nothing here, and stage 2 writes into the array that stage 1 creates.
        if (stage == 0) return;
        if (stage == 1) {
            awardIcons = new AnimationPlayer[2];
            awardIcons[0] = createButton(65756, true);
        } else if (stage == 2) {
            awardIcons[1] = createButton(65757, true);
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
        awardIcons = null;
        title = null;
        details = null;
        messageLines = null;
        hintLines = null;
    }

    //command
    public static void onCommand(int id, int type) {
        // Type 3 delivers a command id directly. Type 0 delivers a key, and mapped key 53 raises
        // the same command 15 as the soft key set in init.
        if (type == 3) {
            pendingCommand = id;
        }
        if (type == 0) {
            switch (Display2.mapKey(id)) {
                case 53:
                    pendingCommand = 15;
                    break;
            }
        }
    }

    //setup
    public static void init() {
        title = Display2.getText(GameScreen.titleKeys[GameScreen.level]);
        int bestIndex = GameScreen.findLowestRank();
        // Text ids for the 16 rank names, so bestIndex must lie in 0..15.
        int[] ranks = {136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151};
        messageLines = new String[]{Display2.format(Display2.getText(132), new String[]{Display2.getText(ranks[bestIndex])})};
        
        // The hint depends on rank position. With a stage size of 8, index 0 gives text 5 and
        // index 7 gives 135. Indexes 1 to 4 satisfy bestIndex <= 8 >> 1 and give 133, and 5 or 6
        // give 134.
        if (bestIndex == 0) {
            hintLines = new String[]{Display2.getText(5)};
        } else if (bestIndex == GameScreen.stageSizes[GameScreen.level] - 1) {
            hintLines = new String[]{Display2.getText(135)};
        } else if (bestIndex <= GameScreen.stageSizes[GameScreen.level] >> 1) {
            hintLines = new String[]{Display2.getText(133)};
        } else {
            hintLines = new String[]{Display2.getText(134)};
        }
        
        details = new String[2][2];
        details[0][0] = Display2.getText(118);
        details[0][1] = Display2.getText(117);
        details[1][0] = String.valueOf(GameScreen.winCounts[0]);
        details[1][1] = GameScreen.formatNumber(GameScreen.scoreTotals[0]) + " " + Display2.getText(10);
        awardIndex = bestIndex == 0 ? 0 : 1;
        Display2.clearCommands();
        Display2.setSoftKey(15, 0);
        pendingCommand = -1;
        needsLayout = true;
    }

    //update
    public static int update(int dt) {
        if (pendingCommand != -1) {
            int cmd = pendingCommand;
            pendingCommand = -1;
            // Any other pending id is dropped; the icon still advances and -1 is returned.
            if (cmd == 15) return -2;
            if (cmd == 5) return -3;
        }
        awardIcons[awardIndex].advance(dt);
        return -1;
    }

    //render
    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        TextDraw.drawTextAnchored(g, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 17);
        int pad = GameScreen.rowPadding >> 1;
        int margin = 20 * Display2.getScreenWidth() / 240;
        int contentW = Display2.getScreenWidth() - (margin << 1);

        // Only element 0 is wrapped, so this may run once per init; wrapping an already wrapped
        // array would keep just its first line.
        if (needsLayout) {
            messageLines = ScrollMenu.wrapText(messageLines[0], RaceScreen.labelFont, contentW - (pad << 1));
            hintLines = ScrollMenu.wrapText(hintLines[0], RaceScreen.labelFont, contentW - (pad << 1));
        }

        int textW = Math.max(
            GameUtils.maxWidth(messageLines, RaceScreen.labelFont),
            GameUtils.maxWidth(hintLines, RaceScreen.labelFont)) + (pad << 1);
        
        int subtitleH = RaceScreen.font.getHeight();
        int limitY = Display2.getScreenHeight() - Display2.getCommandBarHeight() - subtitleH;

        if (needsLayout) {
            // Each label is measured with placeholder digits appended, so the panel width comes
            // from the labels and not from the current values.
            detailWidth = Math.max(
                RaceScreen.labelFont.stringWidth(details[0][0] + "88") + (pad << 1),
                RaceScreen.labelFont.stringWidth(details[0][1] + "8888.88 " + Display2.getText(10)) + (pad << 1));
        }

        detailWidth = Math.max(textW, detailWidth);
        textW = detailWidth;

        // Subtraction binds before the shift, so this is (screen width - panel width) / 2, which
        // centres both panels.
        int detailBoxX = Display2.getScreenWidth() - detailWidth >> 1;
        int detailBoxW = detailWidth;

        int detailBoxH = (RaceScreen.labelFont.getHeight() << 1) + (pad << 1);
        // limitY already subtracts subtitleH, so this puts the panel's bottom edge at screen
        // height minus command-bar height before gap2 lifts it.
        int detailBoxY = subtitleH + limitY - detailBoxH; // y for detail panel
        
        int listAreaH = limitY - (detailBoxH + pad); // Available area
        
        int lineCount = messageLines.length + hintLines.length;
        int awardAreaH = awardIcons[awardIndex].getHeight() + 5; // 5 is hardcoded gap
        int contentH = (lineCount * RaceScreen.labelFont.getHeight()) + awardAreaH + (pad << 1);
        
        int slack = listAreaH - contentH;
        // A third of the slack goes above the list panel and a third under the detail panel; the
        // remaining third plus pad separates the two. With slack 90, each gap is 30 and the list
        // ends 30 + pad above the detail panel.
        int gap1 = slack / 3;
        int gap2 = gap1;
        
        int listBoxH = contentH; // contentH contains pad, so no need to add it
        int actualListY = subtitleH + gap1;
        
        // Re-calculate detail box Y based on gap2
        detailBoxY -= gap2;

        GameUtils.drawTiledFrame(g, GameScreen.itemFrame, detailBoxX, actualListY, textW, listBoxH);
        
        awardIcons[awardIndex].paintAt(g, Display2.getScreenWidth() >> 1, actualListY + pad + (messageLines.length * RaceScreen.labelFont.getHeight()) + (awardIcons[awardIndex].getHeight() >> 1) + 2);

        TextDraw.drawLinesAligned(g, messageLines, RaceScreen.labelFont, detailBoxX, actualListY + pad, textW, 0, 17);
        TextDraw.drawLinesAligned(g, hintLines, RaceScreen.labelFont, detailBoxX, actualListY + listBoxH - pad, textW, 0, 33);
        GameUtils.drawTiledFrame(g, GameScreen.itemFrame, detailBoxX, detailBoxY, detailBoxW, detailBoxH);

        TextDraw.drawLinesAligned(g, details[0], RaceScreen.labelFont, detailBoxX + pad, detailBoxY + pad, 0, 0, 20);
        // With a width of 0, anchors 20 (TOP | LEFT) and 24 (TOP | RIGHT) pin the labels to the
        // panel's left inner edge and the values to its right inner edge.
        TextDraw.drawLinesAligned(g, details[1], RaceScreen.labelFont, (detailBoxX + detailBoxW) - pad, detailBoxY + pad, 0, 0, 24);
        needsLayout = false;
    }

    //helpers
    private static AnimationPlayer createButton(int spriteId, boolean loop) {
        int[] ids = {spriteId};
        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAllFrames(ids), true);
        if (disposables == null) disposables = new Vector();
        disposables.addElement(player);
        return player;
    }
}
