/*
 * Lets the player pick one of three levels, each shown with its race count; levels above
 * GameScreen.stage are drawn locked and cannot be confirmed. init fills the texts and starts the
 * selection on the current level. onCommand moves the selection at once but only records commands,
 * which update turns into either a level choice or a leave code. paint centres the three boxes,
 * marks the selected box with four corner buttons, and stores each box's rectangle in the hit
 * arrays; all three loadButtons modes must run before update or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SettingsMenu {
    private static String title;
    private static String[] labels;
    private static String[] values;
    private static int selectedIndex;
    private static AnimationPlayer[] buttons;
    private static AnimationPlayer[] altButtons;
    private static AnimationPlayer lockIcon;
    private static AnimationPlayer tickIcon;

    /**
     * Rectangles of the three boxes as last painted.
     */
    private static int[] hitX = new int[3];
    private static int[] hitY = new int[3];
    private static int[] hitWidth = new int[3];
    private static int[] hitHeight = new int[3];

    private static int pendingCommand = -1;
    private static Vector disposables;

    //loading
    public static void loadButtons(int mode) {
        if (mode == 0) {
            lockIcon = createButton(65623, true);
            tickIcon = createButton(65853, true);
        } else if (mode == 1) {
            buttons = new AnimationPlayer[4];
            buttons[0] = createButton(65675, true);
            buttons[1] = createButton(65674, true);
            buttons[2] = createButton(65673, true);
            buttons[3] = createButton(65676, true);
        } else if (mode == 2) {
            altButtons = new AnimationPlayer[2];
            altButtons[0] = createButton(65678, true);
            altButtons[1] = createButton(65679, true);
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
        labels = null;
        values = null;
        buttons = null;
        lockIcon = null;
        tickIcon = null;
    }

    //command
    public static void onCommand(int id, int type) {
        // Mapped key 53 raises the same command 0 as the soft key set in init.
        if (type == 3) pendingCommand = id;
        if (type == 0) {
            switch (Display2.mapKey(id)) {
                case 50:
                    if (selectedIndex > 0) selectedIndex--;
                    break;
                case 56:
                    // Bounded only by the three labels, so the selection can rest on a locked
                    // level.
                    if (selectedIndex < labels.length - 1) selectedIndex++;
                    break;
                case 53:
                    pendingCommand = 0;
                    break;
            }
        }
    }

    //setup
    public static void init() {
        title = Display2.getText(95);
        labels = new String[]{Display2.getText(96), Display2.getText(97), Display2.getText(98)};
        values = new String[]{
            Display2.format(Display2.getText(99), new String[]{String.valueOf(GameScreen.racesPerCup[0])}),
            Display2.format(Display2.getText(99), new String[]{String.valueOf(GameScreen.racesPerCup[1])}),
            Display2.format(Display2.getText(99), new String[]{String.valueOf(GameScreen.racesPerCup[2])})};
        selectedIndex = GameScreen.level;
        Display2.clearCommands();
        Display2.setSoftKey(0, 0);
        Display2.setSoftKey(5, 0);
        pendingCommand = -1;
    }

    //update
    public static int update(int dt) {
        if (pendingCommand != -1) {
            int cmd = pendingCommand;
            pendingCommand = -1;
            // Command 0 on a locked level is ignored: it falls through, the animations advance and
            // -1 is returned.
            if (cmd == 0 && selectedIndex <= GameScreen.stage) {
                GameScreen.level = selectedIndex;
                GameScreen.choiceIndex = selectedIndex;
                return -2;
            }
            if (cmd == 5) {
                // Leaving clamps level so that it never exceeds the unlocked stage.
                if (GameScreen.level > GameScreen.stage) GameScreen.level = GameScreen.stage;
                return 21;
            }
        }
        buttons[0].advance(dt);
        buttons[1].advance(dt);
        buttons[2].advance(dt);
        buttons[3].advance(dt);
        altButtons[0].advance(dt);
        altButtons[1].advance(dt);
        return -1;
    }

    //render
    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        TextDraw.drawTextAnchored(g, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 17);

        // The margin scales with width: 50 px on a 240 px screen, which leaves 140 px for the
        // boxes.
        int margin = 50 * Display2.getScreenWidth() / 240;
        int topY = RaceScreen.font.getHeight();
        int contentW = Display2.getScreenWidth() - (margin << 1);
        int areaH = Display2.getScreenHeight() - Display2.getCommandBarHeight() - topY;

        // Box width is at least contentW but grows to fit the widest text, so long text pushes the
        // box past the right margin.
        int textW = Math.max(contentW, Math.max(
            GameUtils.maxWidth(labels, RaceScreen.labelFont),
            GameUtils.maxWidth(values, RaceScreen.labelFont)));
        int pad = GameScreen.rowPadding >> 1;
        int boxH = (RaceScreen.labelFont.getHeight() << 1) + (pad << 1);
        
        int neededH = boxH * 5; 

        // Extra space is split evenly above and below. With areaH 260 and boxH 40, neededH is 200
        // and topY moves down 30.
        if (areaH > neededH) {
            int slack = areaH - neededH;
            topY += slack >> 1;
            areaH = neededH;
        }

        int[] positions = GameUtils.distribute(3, areaH);

        for (int i = 0; i < 3; i++) {
            // Each positions entry is used as a box's vertical centre.
            int boxY = topY + positions[i] - (boxH >> 1);

            if (i <= GameScreen.stage) {
                if (i == selectedIndex)
                    GameUtils.drawTiledFrame(g, GameScreen.focusFrame, margin, boxY, textW, boxH);
                else
                    GameUtils.drawTiledFrame(g, GameScreen.itemFrame, margin, boxY, textW, boxH);
            } else {
                GameUtils.drawTiledFrame(g, GameScreen.lockedFrame, margin, boxY, textW, boxH);
            }

            hitX[i] = margin;
            hitY[i] = boxY;
            hitWidth[i] = textW;
            hitHeight[i] = boxH;

            TextDraw.drawAlignedText(g, labels[i], RaceScreen.labelFont, margin, boxY + pad, textW, boxH, 17);
            // Anchor 33 is BOTTOM | HCENTER and the height passed is boxH - pad, so the value ends
            // pad above the box's bottom, while the label above starts pad below its top.
            TextDraw.drawAlignedText(g, values[i], RaceScreen.labelFont, margin, boxY, textW, boxH - pad, 33);

            if (i == selectedIndex) {
                // Centre plus or minus half of textW lands on the box's left and right edges, so
                // the buttons mark the corners: 0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right.
                buttons[0].paintAt(g, margin + (textW >> 1) - (textW >> 1), topY + positions[i] - (boxH >> 1));
                buttons[1].paintAt(g, margin + (textW >> 1) + (textW >> 1), topY + positions[i] - (boxH >> 1));
                buttons[2].paintAt(g, margin + (textW >> 1) - (textW >> 1), topY + positions[i] + (boxH >> 1));
                buttons[3].paintAt(g, margin + (textW >> 1) + (textW >> 1), topY + positions[i] + (boxH >> 1));
            }

            // Locked levels get the lock icon at the bottom-right corner; unlocked ones get a tick
            // at mid-right when GameScreen.unlocked marks them.
            if (i > GameScreen.stage) {
                lockIcon.renderAt(margin + textW, boxY + boxH);
            } else if (GameScreen.unlocked[i]) {
                tickIcon.paintAt(g, margin + textW, boxY + (boxH >> 1));
            }
        }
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
