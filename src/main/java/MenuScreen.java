/*
 * Runs a three-row selection screen in which each row holds a count from 0 to 5, copied from
 * RaceScreen's life count fields and written back to them. Setup has two steps: initSprites stages
 * 1 to 4 load the images, then init reads the texts and counts. update and render use both, so
 * both steps must run first, and release undoes them. onKey only records an action code in
 * pendingAction, which update consumes once per frame, while queueAction decides which action the
 * confirm key may trigger. Choosing a row (action 40) freezes the selection and blinks its next
 * icon; action 15 adds one to that row's count and may show a message before the screen returns
 * -2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MenuScreen
 * 选项菜单界面。3 个选项行，每行以图标显示当前计数（上限 5）。
 * 方向键 2/8 切换选中项；动作 40 选定当前项并进入闪烁确认态，动作 15 为其计数加一。
 * 计数累计到特定值时显示提示框。
 */
public final class MenuScreen
{
    private static String title;
    private static String message3;
    private static String message12;
    private static String messageDefault;
    private static AnimationPlayer cursorSprite;
    private static AnimationPlayer pipSprite;
    private static AnimationPlayer rowSprite;
    /**
     * Per-row artwork indexed by row 0 to 2, drawn over the shared row background.
     */
    private static AnimationPlayer[] rowSprites;
    private static AnimationPlayer[] cornerSprites;
    private static AnimationPlayer[] arrowSprites;
    /**
     * Scratch holder for the icon offset read from pipSprite during render.
     */
    private static Region pipPosition;
    private static TweenAnimator blinker;
    private static int selected;
    private static int lastSelected;
    /**
     * Count per row, from 0 to 5. Index 0 mirrors RaceScreen.lifeCountB, index 1 lifeCountC and
     * index 2 lifeCountA.
     */
    private static int[] levelCounts;
    /**
     * True while the player can move between rows; false once a row has been chosen.
     */
    private static boolean inMenu;
    private static boolean blinking;
    private static boolean showMessage;
    private static String[] options;
    /**
     * Index of the first visible row when fewer than three rows fit.
     */
    private static int scrollOffset;
    /**
     * Action code waiting for update, or -1 when there is none.
     */
    private static int pendingAction = -1;
    /**
     * Action that the mapped key 53 triggers, or -1 when queueAction had nothing to offer.
     */
    private static int nextAction = -1;
    /**
     * Position and size of each row as render last drew it; rows that were not drawn get a y of
     * -200.
     */
    private static int[] rowX = new int[3];
    private static int[] rowY = new int[3];
    private static int[] rowWidth = new int[3];
    private static int[] rowHeight = new int[3];
    /**
     * Every player created by loadSprite, kept so release can free its frames.
     */
    private static Vector loadedSprites;




    /** 分阶段加载素材：0-无操作，1-光标/点数/行底图，2-行图，3-角标，4-箭头。 */
    public static void initSprites(int stage)
    {
        // Any stage outside 1 to 4 does nothing. Stages can be called separately, but update and
        // render use every sprite, so all four must have run first. Repeating a stage loads and
        // registers new players again.
        if(stage != 0)
            if(stage == 1)
            {
                cursorSprite = loadSprite(65636, true);
                pipSprite = loadSprite(65635, true);
                rowSprite = loadSprite(65631, true);
            } else
            if(stage == 2)
            {
                rowSprites = new AnimationPlayer[3];
                rowSprites[0] = loadSprite(65632, true);
                rowSprites[1] = loadSprite(65634, true);
                rowSprites[2] = loadSprite(65633, true);
            } else
            if(stage == 3)
            {
                cornerSprites = new AnimationPlayer[4];
                cornerSprites[0] = loadSprite(65675, true);
                cornerSprites[1] = loadSprite(65674, true);
                cornerSprites[2] = loadSprite(65673, true);
                cornerSprites[3] = loadSprite(65676, true);
            } else
            if(stage == 4)
            {
                arrowSprites = new AnimationPlayer[2];
                arrowSprites[0] = loadSprite(65678, true);
                arrowSprites[1] = loadSprite(65679, true);
            }
    }

    /** 释放所有素材。 */
    public static void release()
    {
        // Frames are released before the references are dropped. levelCounts, the selection and
        // the action codes are kept, so initSprites and init must both run again before update or
        // render.
        if(loadedSprites != null)
        {
            for(int i = 0; i < loadedSprites.size(); ++i)
            {
                AnimationPlayer player = (AnimationPlayer)loadedSprites.elementAt(i);
                player.releaseFrames();            }
            loadedSprites = null;
        }
        title = null;
        message3 = null;
        message12 = null;
        messageDefault = null;
        cursorSprite = null;
        pipSprite = null;
        rowSprite = null;
        rowSprites = null;
        cornerSprites = null;
        arrowSprites = null;
        pipPosition = null;
        options = null;
        blinker = null;
    }

    /**
     * onKey 类型 3 直接记下动作；类型 0 时 5 键触发当前动作，菜单态下 2/8 键切换选中项。
     */
    public static void onKey(int keyCode, int eventType)
    {
        // Type 3 events carry an action code directly, so it is stored as is; update ignores any
        // code other than 40 and 15.
        if(eventType == 3)        {
            pendingAction = keyCode;
        }
        if(eventType == 0)
        {
            int key;            key = Display2.mapKey(keyCode);
            switch(key)
            {
            default:
                break;
            // Copies the offered action; if nextAction is -1, update does nothing with it.
            case 53:
                pendingAction = nextAction;
                break;
            case 50:
                // Movement is allowed only before a row is chosen and stays within rows 0 to 2.
                // update notices the change and refreshes the offered action.
                if(inMenu && selected > 0)
                    --selected;
                break;
            case 56:
                if(inMenu && selected < 2)
                    ++selected;
                break;
            }
        }
    }

    /** 重置动作并设置软键：菜单态且当前项未满 5 时为 40，结果态为 15。 */
    private static void queueAction()
    {
        // Clearing pendingAction here discards any action recorded before the offer changed.
        Display2.clearCommands();
        nextAction = -1;
        pendingAction = -1;
        if(inMenu)
        {
            // A full row leaves nextAction at -1 and sets no soft key, so it cannot be chosen.
            if(levelCounts[selected] < 5)
            {
                nextAction = 40;
                Display2.setSoftKey(40, 0);
                return;
            }
        } else
        {
            // After a row is chosen, the only offer is 15, which confirms the increment and later
            // leaves the screen.
            nextAction = 15;
            Display2.setSoftKey(15, 0);
        }
    }

    /** init 读取标题、4 条选项文案、各项计数、提示文案并创建 blinker。 */
    public static void init()
    {
        // options[0] to options[2] describe rows 0 to 2; options[3] is the hint that render shows
        // above the rows.
        title = Display2.getText(119);
        options = new String[4];
        options[0] = Display2.getText(123);
        options[1] = Display2.getText(125);
        options[2] = Display2.getText(127);
        options[3] = Display2.getText(121);
        levelCounts = new int[3];
        // This order must match the write-back in update.
        levelCounts[0] = RaceScreen.lifeCountB;
        levelCounts[1] = RaceScreen.lifeCountC;
        levelCounts[2] = RaceScreen.lifeCountA;
        message3 = Display2.getText(129);
        message12 = Display2.getText(128);
        messageDefault = Display2.getText(130);
        inMenu = true;
        blinking = false;
        showMessage = false;
        scrollOffset = 0;
        selected = 0;
        lastSelected = 0;
        blinker = new TweenAnimator();
        // Runs last so the first offer reflects row 0's count.
        queueAction();
    }

    /** 返回：-1=继续，-2=离开本界面。 */
    public static int update(int dt)
    {
        // 处理待执行的动作
        if(pendingAction != -1)
        {
            // Cleared before handling, so each action runs only once even when update returns
            // early.
            int action = pendingAction;
            pendingAction = -1;
            if(action == 40)
            {
                inMenu = false;
                blinking = true;
                // Starts the blink animation, which render reads through blinker.getOffset().
                blinker.start(20480, 500, false, 0);
                queueAction();
            } else if(action == 15)
            {
                // A second 15 while the message is shown leaves the screen.
                if(showMessage)
                {
                    return -2;
                }
                blinking = false;
                // The count is capped at 5, and pointsSpent grows with each increment. The message
                // appears at 3 points on level 0, 12 points on level 1, or 15 points on any level.
                if(levelCounts[selected] < 5)
                {
                    levelCounts[selected]++;
                    GameScreen.pointsSpent++;
                    if(GameScreen.level == 0 && GameScreen.pointsSpent == 3 || GameScreen.level == 1 && GameScreen.pointsSpent == 12 || GameScreen.pointsSpent == 15)
                        showMessage = true;
                }
                // Written back even when nothing changed, in the same order init read the fields.
                RaceScreen.lifeCountB = levelCounts[0];
                RaceScreen.lifeCountC = levelCounts[1];
                RaceScreen.lifeCountA = levelCounts[2];
                // Without a message the screen ends at once; with one, it stays until the next 15.
                if(!showMessage)
                {
                    return -2;
                }
            }
        }
        // A new selection needs a new offer, because the new row may already be full;
        // TextDraw.scrollTick is reset at the same time.
        if(lastSelected != selected)
        {
            lastSelected = selected;
            queueAction();
            TextDraw.scrollTick = 0;
        }
        // Only the highlight corners and arrows animate here; they need initSprites stages 3 and
        // 4.
        cornerSprites[0].advance(dt);
        cornerSprites[1].advance(dt);
        cornerSprites[2].advance(dt);
        cornerSprites[3].advance(dt);
        arrowSprites[0].advance(dt);
        arrowSprites[1].advance(dt);
        return -1;
    }

    /** 渲染：背景与标题、边框、选中项说明、选项行与计数图标、高亮角标与箭头、提示框。 */
    public static void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        TextDraw.drawTextAnchored(g, title, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, 17);
        int margin = GameScreen.rowPadding;
        // Scales a 20-pixel margin from a 240-pixel-wide layout, giving 14 on a 176-pixel screen.
        // The frame starts below one line of title text and ends above the command bar.
        int frameX = 20 * Display2.getScreenWidth() / 240;
        int frameY = RaceScreen.font.getHeight();
        int frameW = Display2.getScreenWidth() - (frameX << 1);
        int frameH = Display2.getScreenHeight() - Display2.getCommandBarHeight() - frameY;
        GameUtils.drawTiledFrame(g, GameScreen.itemFrame, frameX, frameY, frameW, frameH);
        int innerX = frameX + margin;
        int innerY = frameY + margin;
        int innerW = frameW - (margin << 1);
        int innerH = frameH - (margin << 1);
        // The selected option's text is wrapped into the bottom two label lines, and those two
        // lines are then taken out of the space left for rows.
        TextDraw.drawLinesAligned(g, ScrollMenu.wrapText(options[selected], RaceScreen.labelFont, innerW), RaceScreen.labelFont, innerX, innerY + innerH - (RaceScreen.labelFont.getHeight() << 1), innerW, RaceScreen.labelFont.getHeight() << 1, 3);
        innerH -= RaceScreen.labelFont.getHeight() << 1;
        int hintWidth = RaceScreen.labelFont.stringWidth(options[3]) + 8;
        int cursorWidth = cursorSprite.getWidth() + 8;
        
        // 菜单态：顶部绘制说明文字与光标图标
        if(inMenu)
        {
            // The hint and the cursor icon are centred together on the screen midline, each
            // shifted by half of the other's padded width.
            TextDraw.drawAlignedText(g, options[3], RaceScreen.labelFont, (Display2.getScreenWidth() >> 1) - (cursorWidth >> 1), innerY, 0, cursorSprite.getHeight(), 3);
            cursorSprite.paintAt(g, (Display2.getScreenWidth() >> 1) + (hintWidth >> 1), innerY + (cursorSprite.getHeight() >> 1));
        }

        // The hint strip is reserved even when it is not drawn, so rows keep their positions after
        // a row is chosen.
        innerY += cursorSprite.getHeight();
        innerH -= cursorSprite.getHeight();
        // As many as three rows fit by row height, with at least one even if none fits; distribute
        // then gives each row's vertical offset.
        int visibleRows = Math.min(3, innerH / rowSprite.getHeight());
        if(visibleRows <= 0)
        {
            visibleRows = 1;
        }
        int[] rowOffsets = GameUtils.distribute(visibleRows, innerH);
        // The width left after one row and one icon strip is split into three equal gaps: before
        // the row, between the row and the icons, and after the icons.
        int gap = (innerW - rowSprite.getWidth() - pipSprite.getWidth()) / 3;
        int rowCenterX = innerX + (rowSprite.getWidth() >> 1) + gap;
        int pipX = (innerX + innerW) - pipSprite.getWidth() - gap;
        // Clamps scrollOffset so the selected row lies in the visible window. For example, with 2
        // visible rows and row 2 selected, the offset becomes 1.
        if(scrollOffset > selected)
        {
            scrollOffset = selected;
        }
        if(scrollOffset < selected - visibleRows + 1)
        {
            scrollOffset = selected - visibleRows + 1;
        }        for(int row = 0; row < rowY.length; ++row)
        {
            // Every row is first marked with y -200, so rows not drawn this frame do not keep
            // stale positions.
            rowY[row] = -200;
        }
        for(int row = 0; row < visibleRows; ++row)
        {
            rowSprite.paintAt(g, rowCenterX, innerY + rowOffsets[row]);
            rowSprites[scrollOffset + row].paintAt(g, rowCenterX, innerY + rowOffsets[row]);
            pipSprite.paintAt(g, pipX, innerY + rowOffsets[row]);
            // Draws one cursor icon per point, placed at the offset of layer pip in pipSprite.
            for(int pip = 0; pip < levelCounts[scrollOffset + row]; ++pip)
            {
                pipPosition = pipSprite.getLayer(pip);
                cursorSprite.paintAt(g, pipX + pipPosition.left, innerY + rowOffsets[row] + pipPosition.top);
            }
            // The blinking icon is the next free slot, levelCounts[selected]. That slot exists
            // because a row can be chosen only while its count is below 5.
            if(blinking)
            {
                pipPosition = pipSprite.getLayer(levelCounts[selected]);
                cursorSprite.paint(g, pipX + pipPosition.left, innerY + rowOffsets[selected - scrollOffset] + pipPosition.top, -8355712, blinker.getOffset(), 1024 + (blinker.getOffset() >> 2));
            }
            rowX[scrollOffset + row] = rowCenterX;
            rowY[scrollOffset + row] = innerY + rowOffsets[row];
            rowWidth[scrollOffset + row] = rowSprite.getWidth();
            rowHeight[scrollOffset + row] = rowSprite.getHeight();
        }
        if(inMenu)
        {
            // The corner pieces sit at the four corners of the selected row, half its width and
            // half its height from its position.
            cornerSprites[0].paintAt(g, rowCenterX - (rowSprite.getWidth() >> 1), innerY + rowOffsets[selected - scrollOffset] - (rowSprite.getHeight() >> 1));
            cornerSprites[1].paintAt(g, rowCenterX + (rowSprite.getWidth() >> 1), innerY + rowOffsets[selected - scrollOffset] - (rowSprite.getHeight() >> 1));
            cornerSprites[2].paintAt(g, rowCenterX - (rowSprite.getWidth() >> 1), innerY + rowOffsets[selected - scrollOffset] + (rowSprite.getHeight() >> 1));
            cornerSprites[3].paintAt(g, rowCenterX + (rowSprite.getWidth() >> 1), innerY + rowOffsets[selected - scrollOffset] + (rowSprite.getHeight() >> 1));
            // An arrow appears only where another row exists above or below.
            if(selected > 0)
            {
                arrowSprites[0].paintAt(g, rowCenterX, innerY + rowOffsets[selected - scrollOffset] - (rowSprite.getHeight() >> 1));
            }
            if(selected < 2)
            {
                arrowSprites[1].paintAt(g, rowCenterX, innerY + rowOffsets[selected - scrollOffset] + (rowSprite.getHeight() >> 1));
            }
        }
        if(showMessage)
        {
            // Covers the whole screen with a translucent ARGB fill before the message box is
            // drawn.
            GameUtils.fillRectColor(g, -2013265920, 0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
            String message = messageDefault;
            // Picks the text by pointsSpent, matching the thresholds in update that set
            // showMessage; 15 falls through to the default text.
            if(GameScreen.pointsSpent == 3)
                message = message3;
            else if(GameScreen.pointsSpent == 12)
                message = message12;
            String[] lines;
            // The box height is the wrapped line count times the line height, plus two margins.
            // For example, 3 lines of 12 pixels with margin 4 give 44.
            int boxH = (lines = ScrollMenu.wrapText(message, RaceScreen.labelFont, innerW - (margin << 1))).length * RaceScreen.labelFont.getHeight() + (margin << 1);
            // The shift applies to innerH - boxH as a whole, which centres the box in the space
            // left for rows.
            int boxY = innerY + (innerH - boxH >> 1);
            GameUtils.drawTiledFrame(g, GameScreen.focusFrame, innerX, boxY, innerW, boxH);
            TextDraw.drawLinesAligned(g, lines, RaceScreen.labelFont, innerX, boxY, innerW, boxH, 3);
        }
    }

    /** 加载单个菜单素材并登记以便释放。 */
    private static AnimationPlayer loadSprite(int resourceId, boolean flag)
    {
        // The single id goes into an array because ImageCache.loadAllFrames takes a list of ids.
        int[] ids = new int[1];
        ids[0] = resourceId;        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAllFrames(ids), true);
        if(loadedSprites == null)
        {
            loadedSprites = new Vector();
        }
        loadedSprites.addElement(player);
        return player;
    }
}
