/*
 * Keeps a menu of items in one of two layouts: fixed-height rows with item-by-item focus (layout
 * type 0), or wrapped text that scrolls by pixels (layout type 1). Callers run initialize, then
 * fill the title and item slots with setTitle and the setItem variants, then call layoutWithOffset
 * before update and paint. layout fills itemLayout, itemLines and the width arrays that every
 * paint method reads. On a real (non-sizing) layout, labels and title text move into itemLines and
 * titleLines. handleKeyEvent queues at most one command, and update returns it once while also
 * driving scrolling, animations and marquees. The title and the focused item share the three
 * working marquee fields, which update copies in and out around each scrollMarquee call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu
{
    /**
     * Vertical shift that paintAt recomputes for row layout when layoutFlags is exactly 0; it
     * centres the whole block of rows in the viewport and is never negative.
     */
    private int centerOffset = 0;
    /**
     * 0 means no scroll, 1 moves content up (scrollOffset grows) and 2 moves it down; only flow
     * layout key presses set it.
     */
    int scrollDirection;
    /**
     * Pixels the content is shifted upward. update clamps it to the range 0 to contentHeight minus
     * viewportHeight, and focusItem sets it to a whole number of rows.
     */
    private int scrollOffset;
    /**
     * Milliseconds not yet turned into scroll pixels, so short frame deltas still add up to
     * movement over time.
     */
    private int scrollAccumulator;
    /**
     * Bottom edge of the last item, measured from the top of the content area; layout sets it and
     * leaves it unchanged when there are no items.
     */
    private int contentHeight;
    /**
     * Arrow anchors, relative to the paint origin; only the second layout pass sets them.
     */
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * One image holds both scroll arrows: paintAt clips to its top half for the up arrow and to
     * its bottom half for the down arrow.
     */
    private static final Image arrowImage = Display2.getImage(65538);
    /**
     * 0 right after a scroll key press, 1 once update has scrolled while the key is held, 2 when
     * the key was released before any update. A quick tap therefore still gets one update's worth
     * of movement.
     */
    private int scrollPhase;
    // Working state of the marquee currently being advanced
    private int marqueeOffset;
    /**
     * 1 makes the working marquee offset grow and 0 makes it shrink.
     */
    private int marqueeDirection;
    /**
     * Milliseconds left before the next one-pixel marquee step; it can go negative, and
     * scrollMarquee then catches up by several steps.
     */
    private int marqueeTimer;

    /**
     * Shared defaults that initialize passes to setFonts; a null default leaves the instance font
     * unchanged.
     */
    static OutlinedFont defaultTitleFont;
    static OutlinedFont defaultItemFont;
    static OutlinedFont defaultHintFont;
    private OutlinedFont titleFont;
    /**
     * Heights are cached by setFonts so layout and paint do not ask the font each time.
     */
    private int titleFontHeight;
    private OutlinedFont itemFont;
    private int itemFontHeight;
    private OutlinedFont hintFont;
    private int hintFontHeight;
    /**
     * Static input for splitText: it is set just before each call and cleared when splitText
     * returns.
     */
    private static OutlinedFont wrapFont;
    /**
     * Per-item font overrides, allocated on the first setItemFont call; getItemFont falls back to
     * hintFont for null entries.
     */
    private OutlinedFont[] itemFonts;
    /**
     * Style value as stored after setStyle has changed any value other than -1 to 1.
     */
    int style;

    private boolean hasBackground;
    private boolean compact;
    private boolean fullWidthTitle;
    private boolean hasTitleGradient;

    private int backgroundTop;
    private int backgroundBottom;
    private int titleGradientTop;
    private int titleGradientBottom;
    private int highlightColor;
    /**
     * When true, layout switches to the scrolling viewport even for content that fits, as long as
     * at least three rows or text lines fit.
     */
    private boolean scrollable;
    /**
     * Padding around the content: 1 pixel each way in compact styles, 7 horizontally and 5
     * vertically otherwise.
     */
    private int horizontalMargin;
    private int verticalMargin;

    private int screenWidth;
    private int screenHeight;
    /**
     * Command bar height, subtracted from the screen height so content is not laid out beneath the
     * bar.
     */
    private int bottomReserve;
    /**
     * 0 is the fixed-row layout with focus and 1 is the wrapped text flow; most methods branch on
     * it.
     */
    private int layoutType;
    /**
     * Paint origin saved by layoutWithOffset and used by paint.
     */
    private int originX;
    private int originY;
    /**
     * Area size after the compact inset of 8 pixels has been removed.
     */
    private int areaWidth;
    private int areaHeight;
    private int itemCount;
    /**
     * Set by handleKeyEvent and cleared by update when the command is returned; while it is set,
     * further key events are ignored.
     */
    private boolean commandPending;
    /**
     * Slot 0 is 1 for activation or a value change, with the focused item's value in slot 1. Slot
     * 0 is 0 for a soft key or flow-layout key, with the key code in slot 1. The same array is
     * returned each time.
     */
    private final int[] commandResult = new int[2];
    /**
     * Key codes of the confirm key (slot 0) and the back key (slot 1); -1 means none is
     * registered.
     */
    final int[] softKeys = new int[2];
    boolean hasTitle;
    /**
     * Bit 1 centres the title and bit 4 right-aligns it; otherwise the title sits at the left.
     */
    private int titleFlags;
    private int titleMarqueeOffset;
    private int titleMarqueeDirection;
    private int titleMarqueeTimer;
    private String title;
    /**
     * Built by layout from title. A real layout then clears title, so later layouts reuse these
     * lines until setTitle is called again.
     */
    private String[] titleLines;
    private Image titleIcon;
    /**
     * When present, its size replaces titleIcon's size in layout, and it is painted after the
     * icon.
     */
    AnimationPlayer titleWidget;
    private int titleX;
    /**
     * Taller of the title font and the icon, plus 8 pixels.
     */
    private int titleBarHeight;
    /**
     * Includes 10 pixels of padding, 5 on each side, that drawItemText takes back.
     */
    private int titleTextWidth;
    private int titleIconWidth;

    private int contentX;
    private int contentY;
    private int contentWidth;
    private int viewportHeight;
    /**
     * Bit 1 centres items (and wrapped lines) horizontally, bit 2 centres short content vertically
     * and bit 8 bottom-aligns it. A value of exactly 0 enables centerOffset in row layout.
     */
    private int layoutFlags;
    /**
     * -1 marks an empty slot; 0 is a plain selectable item, 4 a range and 5 a choice. isSelectable
     * accepts only 0, 4 and 5.
     */
    private int[] itemTypes;
    // Four ints per item: x, y, width, height
    private int[] itemLayout;
    /**
     * Flow layout only: how many text lines sit beside the item's icon, derived from the icon
     * height.
     */
    private int[] itemRowCount;
    /**
     * Width of the text column including 10 pixels of padding.
     */
    private int[] itemTextWidths;
    /**
     * Filled only in flow layout; in row layout every entry stays 0, so text starts at the row's
     * x.
     */
    private int[] itemIconWidths;
    private Image[][] itemImages;
    AnimationPlayer[] itemWidgets;
    /**
     * Raw label text. A real layout wraps it into itemLines and sets it to null; sizing layouts
     * leave it so it can be wrapped again at the final width.
     */
    public String[] itemLabels;
    private String[][] itemLines;
    /**
     * -1 means nothing is focused; row layout keeps it on a selectable item.
     */
    int focusedIndex;
    /**
     * A value of 1 blocks activation and value changes; any nonzero value makes drawItemImage use
     * frame 2.
     */
    int[] itemLocked;
    /**
     * Reported in commandResult[1] when the item is activated or its value changes.
     */
    private int[] itemValues;
    /**
     * Whole rows that fit in the viewport in row layout, computed at the end of a real layout.
     */
    private int visibleRows;
    /**
     * Uniform height of every non-empty row in row layout.
     */
    private int rowHeight;
    /**
     * Marquee state of the focused item only; focusItem zeroes it so each new focus starts its
     * scroll again.
     */
    private int itemMarqueeOffsetSaved;
    private int itemMarqueeDirectionSaved;
    private int itemMarqueeTimer;
    /**
     * Allocated during layout only when a row layout contains a range or choice item.
     */
    private int[] actionLabelWidths;
    private int[] actionImageWidths;
    /**
     * Index of the shown option for choice items, or the current level for range items.
     */
    int[] optionSelection;
    /**
     * Number of options for a choice item, or maxLevel plus 1 for a range item.
     */
    int[] optionCounts;
    private String[][] optionLabels;
    private Image[][] optionImages;
    AnimationPlayer[] optionWidgets;
    /**
     * Running millisecond total, masked to 28 bits so it never turns negative.
     */
    private int tickCounter;

    /**
     * Must run before any item or title call: it resizes every per-item array to count, marks
     * every slot empty and removes focus. It reapplies the default fonts and style -1, which keeps
     * the current style flags, and reads the screen size used by layout.
     */
    public final void initialize(int layout, int count, int flags)
    {
        layoutType = layout;
        // -1 lets the next real layout start its focus search from item 0.
        focusedIndex = -1;
        scrollOffset = 0;
        scrollDirection = 0;
        layoutFlags = flags;
        scrollAccumulator = 0;
        // The title alignment starts out as the layout flags until setTitle sets its own flags.
        titleFlags = flags;
        itemTypes = new int[count];
        for (int i = 0; i < count; i++)
        {
            itemTypes[i] = -1;
        }
        itemLabels = new String[count];
        itemLines = new String[count][];
        itemValues = new int[count];
        itemLocked = new int[count];
        itemImages = new Image[count][];
        itemWidgets = new AnimationPlayer[count];
        itemCount = count;
        titleMarqueeDirection = 1;
        hasTitle = false;
        itemMarqueeDirectionSaved = 1;
        softKeys[0] = -1;
        softKeys[1] = -1;
        setFonts(defaultTitleFont, defaultItemFont, defaultHintFont);
        setStyle(-1);
        screenWidth = Display2.getScreenWidth();
        screenHeight = Display2.getScreenHeight();
        bottomReserve = Display2.getCommandBarHeight();
    }

    /**
     * Sets background, title, highlight and scroll flags, then margins. -1 hits the default branch
     * and leaves every flag as it was.
     */
    public final void setStyle(int style)
    {
        if (style != -1)
        {
            style = 1;
        }
        switch (style)
        {
            case 1:
                hasBackground = true;
                backgroundTop = 16777215;
                backgroundBottom = 16777215;
                fullWidthTitle = false;
                hasTitleGradient = false;
                highlightColor = 9486550;
                compact = false;
                scrollable = true;
                break;
            case 2:
                hasBackground = false;
                fullWidthTitle = true;
                highlightColor = 16776960;
                compact = false;
                scrollable = true;
                break;
            case 3:
                hasBackground = true;
                backgroundTop = 13434828;
                backgroundBottom = 10092441;
                fullWidthTitle = false;
                hasTitleGradient = true;
                titleGradientTop = 13421823;
                titleGradientBottom = 10066431;
                highlightColor = 16776960;
                compact = false;
                scrollable = true;
                break;
            case 4:
                hasBackground = true;
                backgroundTop = 13434828;
                backgroundBottom = 10092441;
                fullWidthTitle = true;
                hasTitleGradient = true;
                titleGradientTop = 13421823;
                titleGradientBottom = 10066431;
                highlightColor = 16776960;
                compact = true;
                scrollable = false;
                break;
            case 5:
                hasBackground = true;
                backgroundTop = 13434828;
                backgroundBottom = 10092441;
                fullWidthTitle = false;
                hasTitleGradient = true;
                highlightColor = 16776960;
                compact = true;
                scrollable = false;
                break;
            default:
                break;
        }
        // Compact styles also lose 8 pixels in layout and are drawn 4 pixels in from the offset in
        // paintAt.
        if (compact)
        {
            horizontalMargin = 1;
            verticalMargin = 1;
        }
        else
        {
            horizontalMargin = 7;
            verticalMargin = 5;
        }
        this.style = style;
    }

    /**
     * The title counts as present when either text or icon is given. titleLines is dropped so the
     * next layout rebuilds it from the new text.
     */
    public final void setTitle(String text, Image icon, int flags)
    {
        hasTitle = text != null || icon != null;
        title = text;
        titleLines = null;
        titleIcon = icon;
        titleFlags = flags;
    }

    /**
     * An occupied slot is cleared first, which releases its widgets and may move focus. The label
     * is only stored here; layout must run before it is wrapped or drawn.
     */
    public final void setItem(int index, int type, String label, Image[] images, int value)
    {
        if (itemTypes[index] != -1)
        {
            clearItem(index);
        }
        itemTypes[index] = type;
        itemValues[index] = value;
        itemImages[index] = images;
        itemLabels[index] = label;
    }

    /**
     * The widget is stored after the call with null images, because the clearItem inside that call
     * would otherwise release and drop it.
     */
    public final void setItem(int index, int type, String label, AnimationPlayer widget, int value)
    {
        setItem(index, type, label, (Image[]) null, value);
        itemWidgets[index] = widget;
    }

    /**
     * Option arrays are created the first time they are needed, sized by itemCount, and the
     * selection restarts at 0.
     */
    public final void setChoiceItem(int index, String label, Image[] images, String[] choiceLabels, Image[] choiceImages, int value)
    {
        setItem(index, 5, label, images, value);
        if (optionSelection == null)
        {
            optionSelection = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        optionSelection[index] = 0;
        optionCounts[index] = choiceLabels != null ? choiceLabels.length : 0;
        if (optionLabels == null)
        {
            optionLabels = new String[itemCount][];
        }
        optionLabels[index] = choiceLabels;
        // The option count is the longer of the label and image arrays. For example, 3 labels and
        // no images give 3 options, and key presses wrap modulo 3.
        optionCounts[index] = Math.max(optionCounts[index], choiceImages != null ? choiceImages.length : 0);
        if (optionImages == null)
        {
            optionImages = new Image[itemCount][];
        }
        optionImages[index] = choiceImages;
        if (optionWidgets == null)
        {
            optionWidgets = new AnimationPlayer[itemCount];
        }
    }

    /**
     * A range runs from 0 to maxLevel, so its count is maxLevel plus 1. For example, maxLevel 5
     * gives count 6, which drawItem shows as 5 bars.
     */
    public final void setRangeItem(int index, String label, Image[] images, int level, int maxLevel, int value)
    {
        setItem(index, 4, label, images, value);
        if (optionSelection == null)
        {
            optionSelection = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        optionSelection[index] = level;
        optionCounts[index] = maxLevel + 1;
    }

    /**
     * Empties one slot. The item keeps its type while the new focus is searched for, so if it is
     * the only selectable item, focus stays on its index.
     */
    private void clearItem(int index)
    {
        // Focus moves to the next selectable item. If that search wrapped round to a lower index,
        // the previous selectable item is used instead. For example, with focus on the last item 4
        // of 5, next returns 0, so prevSelectable(4) is taken, which is 3 if item 3 is selectable.
        if (itemTypes[index] != -1 && focusedIndex == index)
        {
            focusedIndex = nextSelectable(index);
            if (focusedIndex < index)
            {
                focusedIndex = prevSelectable(index);
            }
        }
        if (itemImages != null)
        {
            itemImages[index] = null;
        }
        if (optionImages != null)
        {
            optionImages[index] = null;
        }
        if (itemWidgets != null && itemWidgets[index] != null)
        {
            // Frames are released before the reference is dropped.
            itemWidgets[index].releaseFrames();
            itemWidgets[index] = null;
        }
        if (optionWidgets != null && optionWidgets[index] != null)
        {
            optionWidgets[index].releaseFrames();
            optionWidgets[index] = null;
        }
        itemLabels[index] = null;
        itemLines[index] = null;
        itemTypes[index] = -1;
        if (optionLabels != null)
        {
            optionLabels[index] = null;
        }
    }

    /**
     * A null argument keeps the current font and its cached height.
     */
    public final void setFonts(OutlinedFont titleF, OutlinedFont itemF, OutlinedFont hintF)
    {
        if (titleF != null)
        {
            titleFont = titleF;
            titleFontHeight = titleF.getHeight();
        }
        if (itemF != null)
        {
            itemFont = itemF;
            itemFontHeight = itemF.getHeight();
        }
        if (hintF != null)
        {
            hintFont = hintF;
            hintFontHeight = hintF.getHeight();
        }
    }

    /**
     * Runs a sizing layout with unbounded height, so labels stay available for the real layout.
     * The result is the larger of the title width and the area width minus the unused part of the
     * content column. For example, areaWidth 200, contentWidth 186 and a widest item of 120 give
     * 200 - 66 = 134.
     */
    public final int getPreferredWidth(int maxWidth)
    {
        layout(maxWidth, Integer.MAX_VALUE, true);

        int titleExtent = 0;
        if (!fullWidthTitle)
        {
            titleExtent = Math.max(0, titleTextWidth + titleIconWidth);
        }
        int largestTextExtent = 0;
        for (int i = 0; i < itemCount; i++)
        {
            largestTextExtent = Math.max(largestTextExtent, itemLayout[(i << 2) + 2]);
        }

        int preferredWidth = Math.max(titleExtent, areaWidth - (contentWidth - largestTextExtent));
        // Adds back the 8 pixels that layout took off compact styles.
        if (compact)
        {
            preferredWidth += 8;
        }
        return preferredWidth;
    }

    /**
     * Runs a sizing layout, then trims the visible content height to whole rows or whole text
     * lines and adds back the title and margins that surround the viewport.
     */
    public final int getPreferredHeight(int maxWidth, int maxHeight)
    {
        layout(maxWidth, maxHeight, true);

        int clippedContentHeight = Math.min(viewportHeight, contentHeight);
        if (layoutType == 1)
        {
            boolean hasHintLines = false;
            for (int i = itemCount; --i >= 0;)
            {
                hasHintLines = (hasHintLines || (itemLines[i] != null));
            }

            // Flow text rounds up to whole line advances. For example, 50 pixels with a 13-pixel
            // advance gives 39, which is below 50, so the result is 52.
            if (hasHintLines)
            {
                int blockSize = itemFontHeight + 1;
                int alignedHeight = clippedContentHeight / blockSize * blockSize;
                if (alignedHeight < clippedContentHeight)
                {
                    alignedHeight += blockSize;
                }
                clippedContentHeight = alignedHeight;
            }
        }
        else if (layoutType == 0)
        {
            // Row layout rounds down to whole rows. For example, a viewport of 100 with rowHeight
            // 24 keeps 96.
            clippedContentHeight = clippedContentHeight / rowHeight * rowHeight;
        }

        // The chrome is areaHeight minus viewportHeight, so the result is that amount plus the
        // trimmed content height.
        clippedContentHeight = areaHeight - (viewportHeight - clippedContentHeight);
        if (compact)
        {
            clippedContentHeight += 8;
        }
        return clippedContentHeight;
    }

    /**
     * Measures every item and sets positions, content height, viewport and title geometry. With
     * sizeOnly true it stops before touching focus and scrolling, and it leaves itemLabels and
     * title in place.
     */
    void layout(int totalWidth, int totalHeight, boolean sizeOnly)
    {
        // Compact styles keep a 4-pixel border on each side, which paintAt adds back as an offset.
        if (compact)
        {
            totalWidth -= 8;
            totalHeight -= 8;
        }
        areaWidth = totalWidth;
        areaHeight = totalHeight;
        contentX = horizontalMargin;
        contentWidth = totalWidth - (horizontalMargin << 1);
        // Once fonts are loaded, row layout uses a content column two thirds of the screen width,
        // centred in the area. For example, width 240 gives 160 at contentX 40.
        if (layoutType == 0 && GameScreen.fontsLoaded)
        {
            contentWidth = 160 * Display2.getScreenWidth() / 240;
            contentX = (totalWidth - contentWidth) >> 1;
        }

        if (hasTitle)
        {
            int titleChromeWidth = 0;
            int titleAreaHeight = 0;
            if (titleIcon != null)
            {
                titleChromeWidth = titleIcon.getWidth() + 10;
                titleAreaHeight = titleIcon.getHeight();
            }
            // A title widget's size replaces the icon's size; both get 10 pixels of padding
            // across.
            if (titleWidget != null)
            {
                titleChromeWidth = titleWidget.getWidth() + 10;
                titleAreaHeight = titleWidget.getHeight();
            }
            titleIconWidth = titleChromeWidth;
            titleBarHeight = Math.max(titleFontHeight, titleAreaHeight) + 8;

            int titleEndX = titleChromeWidth;
            int availableWidth = fullWidthTitle ? screenWidth : areaWidth;

            // On a real layout the text moves into titleLines and title is cleared, so later
            // layouts reuse titleLines.
            if (title != null)
            {
                titleLines = new String[]{title};
            }

            int titleInnerWidth = 0;
            boolean hasTitleLines = false;
            if (titleLines != null)
            {
                for (int lineIndex = 0; lineIndex < titleLines.length; lineIndex++)
                {
                    titleInnerWidth = Math.max(titleInnerWidth, titleFont.stringWidth(titleLines[lineIndex]));
                }
                hasTitleLines = true;
                if (!sizeOnly)
                {
                    title = null;
                }
            }
            if (hasTitleLines)
            {
                // The text width is capped to what is left after the icon and padding, then
                // padding is added. For example, available 176, icon 30 and text 200 give min(200,
                // 136) + 10 = 146.
                titleTextWidth = Math.min(titleInnerWidth, availableWidth - titleEndX - 10) + 10;
                titleEndX += titleTextWidth;
            }
            else
            {
                titleTextWidth = 0;
            }

            titleX = 0;
            // Alignment centres or right-aligns the icon and text pair within the title area.
            if ((titleFlags & 1) != 0)
            {
                titleX = (availableWidth - titleEndX) >> 1;
            }
            else if ((titleFlags & 4) != 0)
            {
                titleX = availableWidth - titleEndX;
            }
        }
        else
        {
            titleBarHeight = 0;
        }

        // Content starts under the title bar, with an extra margin only when the title spans the
        // full screen; without a title only the top margin applies.
        int topOffset;
        if (hasTitle)
        {
            topOffset = titleBarHeight;
            if (fullWidthTitle)
            {
                topOffset += verticalMargin;
            }
        }
        else
        {
            topOffset = verticalMargin;
        }
        contentY = topOffset;

        // Both heights are bounded by the area minus its bottom margin and by the screen above the
        // command bar.
        int visibleHeight = 0 + screenHeight - bottomReserve;
        int clippedContentHeight = Math.min(areaHeight - contentY - verticalMargin, visibleHeight - contentY);
        int scrollingHeight = Math.min(areaHeight - verticalMargin, visibleHeight) - contentY;

        int compactIconWidth = 0;
        int compactIconHeight = 0;

        boolean compactHasAction = false;
        // Row layout finds the largest icon, widget frame and choice image over all items, so
        // every row shares one icon column and height.
        if (layoutType == 0)
        {
            for (int i = 0; i < itemCount; i++)
            {
                Image[] imgs = itemImages[i];
                if (imgs != null)
                {
                    for (int frame = 0; frame < imgs.length; frame++)
                    {
                        if (imgs[frame] != null)
                        {
                            compactIconWidth = Math.max(compactIconWidth, imgs[frame].getWidth() + 10);
                            compactIconHeight = Math.max(compactIconHeight, imgs[frame].getHeight() + 8);
                        }
                    }
                }

                AnimationPlayer player = itemWidgets[i];
                if (player != null)
                {
                    for (int frame = 0; frame < player.getAnimationCount(); frame++)
                    {
                        // Each animation is selected in turn, so the widest and tallest one is
                        // measured.
                        player.setFrame(frame, -2, true);
                        compactIconWidth = Math.max(compactIconWidth, player.getWidth() + 10);
                        compactIconHeight = Math.max(compactIconHeight, player.getHeight() + 8);
                    }
                }

                compactHasAction = compactHasAction || (itemTypes[i] == 4) || (itemTypes[i] == 5);
                if (itemTypes[i] == 5)
                {
                    Image[] choiceImages = optionImages[i];
                    if (choiceImages != null)
                    {
                        for (int frame = 0; frame < choiceImages.length; frame++)
                        {
                            if (choiceImages[frame] != null)
                            {
                                compactIconHeight = Math.max(compactIconHeight, choiceImages[frame].getHeight() + 8);
                            }
                        }
                    }

                    AnimationPlayer choicePlayer = optionWidgets[i];
                    if (choicePlayer != null)
                    {
                        for (int frame = 0; frame < choicePlayer.getAnimationCount(); frame++)
                        {
                            choicePlayer.setFrame(frame, -2, true);
                            compactIconHeight = Math.max(compactIconHeight, choicePlayer.getHeight() + 8);
                        }
                    }
                }
            }
        }

        // Fresh arrays on every layout: positions from an earlier layout are discarded, and x
        // positions start at 0.
        itemLayout = new int[itemCount << 2];
        itemIconWidths = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (layoutType == 1)
        {
            itemRowCount = new int[itemCount];
        }
        if (compactHasAction)
        {
            actionImageWidths = new int[itemCount];
            actionLabelWidths = new int[itemCount];
        }
        if (layoutType == 0)
        {
            // Row height is the largest of the icon height (which already has 8 pixels added), the
            // hint font plus 8 and any per-item font plus 8.
            rowHeight = Math.max(compactIconHeight, hintFontHeight + 8);
            if (itemFonts != null)
            {
                for (int i = 0; i < itemCount; i++)
                {
                    if (itemFonts[i] != null)
                    {
                        rowHeight = Math.max(rowHeight, itemFonts[i].getHeight() + 8);
                    }
                }
            }
        }

        // Each pass sets the item's width in slot 2 and its height in slot 3 of itemLayout; x and
        // y are filled in later.
        for (int i = 0; i < itemCount; i++)
        {
            OutlinedFont rowFont = getItemFont(i);
            int rowFontHeight = rowFont.getHeight();

            int iconWidth = 0;
            int iconHeight = 0;
            if (layoutType == 0)
            {
                iconWidth = compactIconWidth;
                iconHeight = compactIconHeight;
            }
            else
            {
                if (itemImages[i] != null)
                {
                    iconWidth = itemImages[i][0].getWidth() + 10;
                    iconHeight = itemImages[i][0].getHeight();
                }
                if (itemWidgets[i] != null)
                {
                    iconWidth = itemWidgets[i].getWidth() + 10;
                    iconHeight = itemWidgets[i].getHeight();
                }
            }

            if (layoutType != 0)
            {
                itemIconWidths[i] = iconWidth;
            }

            int contentAreaWidth = 0;
            int rowAreaHeight = iconHeight;
            // A choice item reserves room for its widest option icon and widest option label; the
            // label gets 10 pixels of padding only when labels exist.
            if (itemTypes[i] == 5)
            {
                int maxOptionIconWidth = 0;

                Image[] choiceImages = optionImages[i];
                if (choiceImages != null)
                {
                    for (int itemImageIndex = 0; itemImageIndex < choiceImages.length; itemImageIndex++)
                    {
                        if (choiceImages[itemImageIndex] != null)
                        {
                            maxOptionIconWidth = Math.max(maxOptionIconWidth, choiceImages[itemImageIndex].getWidth() + 10);
                        }
                    }
                }

                AnimationPlayer optionWidget = optionWidgets[i];
                if (optionWidget != null)
                {
                    for (int itemWidgetIndex = 0; itemWidgetIndex < optionWidget.getAnimationCount(); itemWidgetIndex++)
                    {
                        optionWidget.setFrame(itemWidgetIndex, -2, true);
                        maxOptionIconWidth = Math.max(maxOptionIconWidth, optionWidget.getWidth() + 10);
                    }
                }
                actionImageWidths[i] = maxOptionIconWidth;

                int maxOptionLabelWidth = 0;
                if (optionLabels[i] != null)
                {
                    for (int labelIndex = 0; labelIndex < optionLabels[i].length; labelIndex++)
                    {
                        String optionLabel = optionLabels[i][labelIndex];
                        if (optionLabel != null)
                        {
                            maxOptionLabelWidth = Math.max(maxOptionLabelWidth, rowFont.stringWidth(optionLabel));
                        }
                    }
                    maxOptionLabelWidth += 10;
                }
                actionLabelWidths[i] = maxOptionLabelWidth;
                contentAreaWidth = 0 + (maxOptionIconWidth + maxOptionLabelWidth);
            }
            else if (itemTypes[i] == 4)
            {
                // A range item gets 10 pixels per bar plus margins. For example, count 6 gives 9 +
                // 40 + 10 = 59, which fits the 5 bars that drawItem places at a 10-pixel pitch.
                int rangeTrackWidth = 9 + ((optionCounts[i] - 2) * 10) + 10;
                actionImageWidths[i] = rangeTrackWidth;
                actionLabelWidths[i] = 0;
                contentAreaWidth = rangeTrackWidth + 0;
            }

            int inlineIconWidth = 0;
            int inlineIconRows = 0;
            // In flow layout the icon takes up the first few text lines. For example, an icon 30
            // high with font height 12 takes ((30 - 1) / 13) + 1 = 3 lines.
            if (layoutType == 1)
            {
                if (itemImages[i] != null)
                {
                    inlineIconWidth = itemImages[i][0].getWidth() + 10;
                    int firstItemIconHeight = itemImages[i][0].getHeight();
                    inlineIconRows = ((firstItemIconHeight - 1) / (itemFontHeight + 1)) + 1;
                }
                if (itemWidgets[i] != null)
                {
                    inlineIconWidth = itemWidgets[i].getWidth() + 10;
                    int firstItemWidgetHeight = itemWidgets[i].getHeight();
                    inlineIconRows = ((firstItemWidgetHeight - 1) / (itemFontHeight + 1)) + 1;
                }
                itemRowCount[i] = inlineIconRows;
            }

            String[] wrappedItemLines = itemLines[i];
            String itemLabel = itemLabels[i];
            if (itemLabel != null)
            {
                // Row layout keeps the label on one line, and the marquee shows any overflow. Flow
                // layout wraps the label to the content width minus the control area and padding,
                // with the icon lines narrowed.
                if (layoutType == 0)
                {
                    wrappedItemLines = new String[]{itemLabel};
                }
                else
                {
                    int labelAvailableWidth = contentWidth - 10 - contentAreaWidth;
                    // splitText reads wrapFont, so it must be set just before the call.
                    wrapFont = layoutType == 0 ? rowFont : itemFont;
                    wrappedItemLines = splitText(itemLabel, labelAvailableWidth, inlineIconWidth, inlineIconRows);
                }
            }

            // The widest line counts the icon width on icon lines, is capped to the space left
            // beside the controls, and then gets 10 pixels of padding.
            if (wrappedItemLines != null)
            {
                int maxWrappedWidth = 0;
                for (int j = 0; j < wrappedItemLines.length; j++)
                {
                    int currentLineWidth;
                    String wrappedLine = wrappedItemLines[j];
                    if (layoutType == 0)
                    {
                        currentLineWidth = rowFont.stringWidth(wrappedLine);
                    }
                    else
                    {
                        currentLineWidth = itemFont.stringWidth(wrappedLine);
                    }
                    if (j < inlineIconRows)
                    {
                        currentLineWidth += inlineIconWidth;
                    }
                    maxWrappedWidth = Math.max(maxWrappedWidth, currentLineWidth);
                }

                maxWrappedWidth = Math.min(maxWrappedWidth, contentWidth - contentAreaWidth - 10);
                itemTextWidths[i] = maxWrappedWidth + 10;
                contentAreaWidth += itemTextWidths[i];

                int wrappedLinesHeight;
                if (layoutType == 0)
                {
                    wrappedLinesHeight = rowFontHeight + 8;
                }
                else
                {
                    // Flow text height is one line advance (font height plus 1) per line.
                    wrappedLinesHeight = (itemFontHeight * wrappedItemLines.length) + (1 * wrappedItemLines.length);
                }
                rowAreaHeight = Math.max(rowAreaHeight, wrappedLinesHeight);

                if (layoutType == 0)
                {
                    rowAreaHeight += 8;
                }

                // Only a real layout consumes the label. A sizing layout keeps it so the final
                // width can wrap it again.
                if (!sizeOnly)
                {
                    itemLabels[i] = null;
                }
                itemLines[i] = wrappedItemLines;
            }
            else if (itemImages[i] == null && itemWidgets[i] == null)
            {
                rowAreaHeight = 0;
            }

            // A flow item that has only an image gets the icon width as its width.
            if (layoutType == 1 && wrappedItemLines == null)
            {
                contentAreaWidth += iconWidth;
            }

            // On a real layout, range and choice items span the full content width so drawItem can
            // right-align their controls.
            if (!sizeOnly && (itemTypes[i] == 5 || itemTypes[i] == 4))
            {
                contentAreaWidth = contentWidth;
            }

            // Every non-empty row takes the uniform row height, so row positions are multiples of
            // rowHeight.
            if (layoutType == 0 && rowAreaHeight > 0)
            {
                rowAreaHeight = rowHeight;
            }
            itemLayout[(i << 2) + 2] = contentAreaWidth;
            itemLayout[(i << 2) + 3] = rowAreaHeight;
        }

        for (int i = 0; i < itemCount; i++)
        {
            // Centred x is used for row layout, or when bit 1 is set; otherwise x stays at the 0
            // that the new array holds.
            if ((layoutType == 0) || (layoutFlags & 1) != 0)
            {
                itemLayout[i << 2] = (contentWidth - itemLayout[(i << 2) + 2]) >> 1;
            }
        }

        // A second pass switches to the scrolling viewport when the content does not fit
        boolean needsAnotherLayoutPass = false;
        // The first pass uses the clipped height. The loop runs a second pass, which sets the
        // arrow anchors, when the content overflows, or when scrollable is set and at least three
        // rows or lines fit. The second pass always ends the loop.
        do
        {
            if (needsAnotherLayoutPass)
            {
                contentY = topOffset;
                viewportHeight = scrollingHeight;
                arrowX = areaWidth >> 1;
                upArrowY = contentY;
                downArrowY = contentY + viewportHeight;
            }
            else
            {
                viewportHeight = clippedContentHeight;
            }

            // Flow layout insets the viewport by 4 pixels at top and bottom.
            if (layoutType == 1)
            {
                contentY += 4;
                viewportHeight -= 8;
                if (!sizeOnly)
                {
                    boolean alignedHint = false;
                    for (int i = itemCount; --i >= 0;)
                    {
                        alignedHint = (alignedHint || (itemLines[i] != null));
                    }

                    // When there is text, the viewport is cut to whole line advances and half the
                    // leftover goes above. For example, 100 pixels with a 13-pixel advance gives
                    // contentY += 4 and a viewport of 91.
                    if (alignedHint)
                    {
                        int hintBlockHeight = itemFontHeight + 1;
                        contentY += (viewportHeight % hintBlockHeight) >> 1;
                        viewportHeight = (viewportHeight / hintBlockHeight) * hintBlockHeight;
                    }
                }
            }

            // Items stack downward. In flow layout each running total rounds up to a whole line
            // advance; for example, 20 with advance 13 becomes 26.
            int currentY = 0;
            for (int i = 0; i < itemCount; i++)
            {
                itemLayout[(i << 2) + 1] = currentY;
                currentY += itemLayout[(i << 2) + 3];
                if (layoutType == 1 && currentY != 0)
                {
                    currentY = ((currentY - 1) / (itemFontHeight + 1) + 1) * (itemFontHeight + 1);
                }
            }

            if (itemCount > 0)
            {
                contentHeight = itemLayout[((itemCount - 1) << 2) + 1] + itemLayout[((itemCount - 1) << 2) + 3];
            }

            if (needsAnotherLayoutPass)
            {
                needsAnotherLayoutPass = false;
            }
            else if (contentHeight > viewportHeight)
            {
                needsAnotherLayoutPass = true;
            }
            else if (scrollable)
            {
                if (layoutType == 0 && scrollingHeight / rowHeight >= 3)
                {
                    needsAnotherLayoutPass = true;
                }
                else if (layoutType == 1 && scrollingHeight / (itemFontHeight + 1) >= 3)
                {
                    needsAnotherLayoutPass = true;
                }
            }
        }
        while (needsAnotherLayoutPass);

        if (sizeOnly)
        {
            return;
        }

        // When rows overflow, half the pixels below the last whole row are moved above, centring
        // the rows.
        if (layoutType == 0)
        {
            visibleRows = viewportHeight / rowHeight;
            if (viewportHeight < contentHeight)
            {
                contentY += (viewportHeight - (visibleRows * rowHeight)) >> 1;
            }
        }

        // For a selectable focusedIndex, next followed by prev returns the same index, because no
        // selectable item lies between them. For example, focus 0 and next 3 give
        // prevSelectable(3) = 0. Only -1 survives when nothing is selectable.
        if (focusedIndex == -1)
        {
            focusedIndex = 0;
        }
        focusedIndex = nextSelectable(focusedIndex);
        if (focusedIndex != -1)
        {
            focusedIndex = prevSelectable(focusedIndex);
        }

        // Scrolling restarts at the top, and focusItem then scrolls to show the focused row.
        scrollOffset = 0;
        if (focusedIndex != -1)
        {
            focusItem(focusedIndex);
        }
    }

    /**
     * Lays out at the given size, then records where paint should place it.
     */
    public final void layoutWithOffset(int offsetX, int offsetY, int maxWidth, int maxHeight)
    {
        originX = 0;
        originY = 0;
        layout(maxWidth, maxHeight, false);
        originX = offsetX;
        originY = offsetY;
    }

    /**
     * Re-registers soft keys, stops scrolling and makes the title marquee wait 2000 ms before it
     * moves.
     */
    public final void reset()
    {
        resetInput();
        scrollDirection = 0;
        titleMarqueeTimer = 2000;
        titleMarqueeOffset = 0;
        tickCounter = 0;
    }

    /**
     * Advances scrolling, widgets and marquees by deltaMillis. It returns the pending command
     * once, or null when there is none.
     */
    public final int[] update(int deltaMillis)
    {
        tickCounter += deltaMillis;
        tickCounter &= 0xFFFFFFF;

        // Scrolling runs only while a direction is set and the content overflows the viewport.
        if (scrollDirection != 0 && contentHeight > viewportHeight)
        {
            scrollAccumulator += deltaMillis;
            // The speed is one line advance per 300 ms, with the remainder kept. For example, font
            // height 12 and delta 50 give a step of 650 / 300 = 2, and 600 / 13 = 46 ms is used
            // up, leaving 4.
            int scrollStep = (scrollAccumulator * (itemFontHeight + 1)) / 300;
            scrollAccumulator -= (scrollStep * 300) / (itemFontHeight + 1);

            if (scrollDirection == 2)
            {
                scrollOffset -= scrollStep;
            }
            else if (scrollDirection == 1)
            {
                scrollOffset += scrollStep;
            }

            // A key released before any scrolling (phase 2) stops after this single step;
            // otherwise the scroll continues until release.
            if (scrollPhase == 2)
            {
                scrollDirection = 0;
            }
            else
            {
                scrollPhase = 1;
            }

            // Clamped to 0 first, so if the content were shorter than the viewport the upper bound
            // would win; this branch only runs when the content is taller.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
        }

        if (hasTitle)
        {
            if (titleWidget != null)
            {
                titleWidget.advance(deltaMillis);
            }
            String[] currentTitleLines = null;
            if (titleLines != null)
            {
                currentTitleLines = titleLines;
            }
            if (currentTitleLines != null)
            {
                // The title marquee state is copied into the shared working fields, advanced using
                // the width of the first line, then copied back.
                marqueeTimer = titleMarqueeTimer;
                marqueeOffset = titleMarqueeOffset;
                marqueeDirection = titleMarqueeDirection;
                scrollMarquee(deltaMillis, titleFont.stringWidth(currentTitleLines[0]), titleTextWidth - 10);
                titleMarqueeOffset = marqueeOffset;
                titleMarqueeDirection = marqueeDirection;
                titleMarqueeTimer = marqueeTimer;
            }
        }

        // Every item and option widget advances on every call, whether or not it is on screen.
        for (int animIndex = 0; animIndex < itemCount; animIndex++)
        {
            if (itemWidgets[animIndex] != null)
            {
                itemWidgets[animIndex].advance(deltaMillis);
            }
            if ((optionWidgets != null) && (optionWidgets[animIndex] != null))
            {
                optionWidgets[animIndex].advance(deltaMillis);
            }

            // Only the focused item's marquee moves; the other items keep their saved state
            // untouched.
            if (animIndex == focusedIndex && itemLines[animIndex] != null)
            {
                marqueeTimer = itemMarqueeTimer;
                String[] focusedItemLines = itemLines[animIndex];
                if (focusedItemLines != null)
                {
                    marqueeOffset = itemMarqueeOffsetSaved;
                    marqueeDirection = itemMarqueeDirectionSaved;
                    scrollMarquee(deltaMillis, getItemFont(animIndex).stringWidth(focusedItemLines[0]), itemTextWidths[animIndex] - 10);
                    itemMarqueeOffsetSaved = marqueeOffset;
                    itemMarqueeDirectionSaved = marqueeDirection;
                }
                itemMarqueeTimer = marqueeTimer;
            }
        }

        // The same commandResult array is returned every time, so its contents change with the
        // next command.
        if (commandPending)
        {
            commandPending = false;
            return commandResult;
        }
        return null;
    }

    /**
     * Draws the title, background, items and scroll arrows at the given offset, then restores the
     * caller's clip.
     */
    public final void paintAt(Graphics graphics, int paintOffsetX, int paintOffsetY)
    {
        if (compact)
        {
            paintOffsetX += 4;
            paintOffsetY += 4;
        }
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        int titleBgX = 0;
        int titleBgY = 0;
        int titleBgWidth = 0;
        int titleBgHeight = 0;
        int bgX = paintOffsetX;
        int bgY = paintOffsetY;
        int bgWidth = areaWidth;
        int bgHeight = areaHeight;

        // A full-width title is drawn from the screen's top-left corner, whatever the offset is.
        if (hasTitle)
        {
            if (fullWidthTitle)
            {
                titleBgX = 0;
                titleBgY = 0;
                titleBgWidth = screenWidth;
            }
            else
            {
                titleBgX = paintOffsetX;
                titleBgY = paintOffsetY;
                titleBgWidth = areaWidth;
            }
            titleBgHeight = titleBarHeight;
        }

        // The gradient title band is drawn first, and the background then starts below it.
        if (hasTitle && hasTitleGradient)
        {
            graphics.setClip(titleBgX, titleBgY, titleBgWidth, titleBgHeight);
            fillGradientRect(graphics, titleBgX, titleBgY, titleBgWidth, titleBgHeight, titleGradientTop, titleGradientBottom, 2);
            bgY += titleBgHeight;
            bgHeight -= titleBgHeight;
        }

        if (hasBackground)
        {
            graphics.setClip(bgX, bgY, bgWidth, bgHeight);
            // Once fonts are loaded, only flow layout gets a tiled frame; before that, the
            // background is a gradient drawn in 1-pixel bands.
            if (GameScreen.fontsLoaded)
            {
                if (isFlowLayout())
                {
                    GameUtils.drawTiledFrame(graphics, GameScreen.itemFrame, bgX, bgY, bgWidth, bgHeight);
                }
            }
            else
            {
                fillGradientRect(graphics, bgX, bgY, bgWidth, bgHeight, backgroundTop, backgroundBottom, 1);
            }
        }

        int contentOffsetY = paintOffsetY;
        if (hasTitle)
        {
            // The icon is drawn first and the text to its right; both are confined to the title
            // bar.
            int paintTitleX = titleBgX + titleX;
            graphics.setClip(paintTitleX, titleBgY, titleBgWidth, titleBarHeight);
            drawItemImage(graphics, -2, paintTitleX, titleBgY, titleIconWidth, titleBgHeight);
            drawItemText(graphics, -2, paintTitleX + titleIconWidth, titleBgY, titleTextWidth, titleBgHeight);
            contentOffsetY += titleBarHeight;
        }

        graphics.setClip(paintOffsetX, contentOffsetY, areaWidth, areaHeight - titleBarHeight);

        // Short content is centred with bit 2 or bottom-aligned with bit 8. The shift also moves
        // the arrow anchors.
        if (contentHeight < viewportHeight)
        {
            if ((layoutFlags & 2) != 0)
            {
                paintOffsetY += (viewportHeight - contentHeight) >> 1;
            }
            else if ((layoutFlags & 8) != 0)
            {
                paintOffsetY += viewportHeight - contentHeight;
            }
        }

        if (layoutType == 0)
        {
            int selectedContentX = 0;
            int selectedContentY = 0;
            int selectedContentHeight = 0;
            centerOffset = 0;
            // With no layout flags, rows are centred as a block. For example, a viewport of 120
            // with three rows of 24 gives (120 - 72) / 2 = 24.
            if (layoutFlags == 0)
            {
                for (int i = 0; i < itemCount; i++)
                {
                    centerOffset += itemLayout[(i << 2) + 3];
                }
                centerOffset = (viewportHeight - centerOffset) / 2;
                if (centerOffset < 0)
                {
                    centerOffset = 0;
                }
            }

            for (int i = 0; i < itemCount; i++)
            {
                int itemX = paintOffsetX + contentX + itemLayout[i << 2];
                int itemDrawY = itemLayout[(i << 2) + 1] - scrollOffset;
                int itemWidth = itemLayout[(i << 2) + 2];
                int itemHeight = itemLayout[(i << 2) + 3];

                // A row that is even partly outside the viewport is skipped instead of being
                // clipped.
                if (itemDrawY < 0 || itemDrawY + itemHeight > viewportHeight)
                {
                    continue;
                }

                itemDrawY += paintOffsetY + contentY;
                // Rows without text lines, such as image-only rows, are not drawn in row layout.
                if (itemLines[i] == null)
                {
                    continue;
                }

                String firstLine = itemLines[i][0];
                boolean itemSelected = (i == focusedIndex);
                if (firstLine != null)
                {
                    // The frame is inset 2 pixels at top and bottom; the focused row uses the
                    // focus frame.
                    if (GameScreen.itemFrame != null)
                    {
                        GameUtils.drawTiledFrame(graphics, itemSelected ? GameScreen.focusFrame : GameScreen.itemFrame, contentX, itemDrawY + centerOffset + 2, contentWidth, itemHeight - 4);
                    }
                    else if (GameScreen.introPlayed)
                    {
                        GameUtils.drawTiledFrame(graphics, null, contentX, itemDrawY + centerOffset + 2, contentWidth, itemHeight - 4);
                    }
                }

                graphics.setClip(paintOffsetX + contentX, paintOffsetY + contentY + centerOffset, contentWidth, viewportHeight);
                if (GameScreen.currentScreenId != 0 && GameScreen.currentScreenId != 1 && GameScreen.currentScreenId != 3 && GameScreen.currentScreenId != 9 && GameScreen.currentScreenId != 18)
                {
                    drawItem(graphics, i, itemX, itemDrawY + centerOffset, itemWidth, itemHeight, paintOffsetX);
                }
                else
                {
                    drawItem(graphics, i, itemX, itemDrawY + centerOffset, itemWidth, itemHeight, paintOffsetX);
                }

                // Remembers the centre and height of the focused frame, where the corner pieces
                // are placed.
                if (i == focusedIndex)
                {
                    selectedContentHeight = itemHeight - 4;
                    selectedContentX = contentX + (contentWidth >> 1);
                    selectedContentY = itemDrawY + (selectedContentHeight >> 1) + centerOffset + 2;
                }
            }

            // The four corner pieces go at the corners of the focused frame; the clip is widened
            // to the full screen so they can extend past the content.
            if (GameScreen.focusCorners != null)
            {
                graphics.setClip(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
                GameScreen.focusCorners[0].paintAt(graphics, selectedContentX - (contentWidth >> 1), selectedContentY - (selectedContentHeight >> 1));
                GameScreen.focusCorners[1].paintAt(graphics, selectedContentX + (contentWidth >> 1), selectedContentY - (selectedContentHeight >> 1));
                GameScreen.focusCorners[2].paintAt(graphics, selectedContentX - (contentWidth >> 1), selectedContentY + (selectedContentHeight >> 1));
                GameScreen.focusCorners[3].paintAt(graphics, selectedContentX + (contentWidth >> 1), selectedContentY + (selectedContentHeight >> 1));
            }
        }
        else if (layoutType == 1)
        {
            for (int i = 0; i < itemCount; i++)
            {
                int itemX = contentX + itemLayout[i << 2];
                int contentBlockY = contentY + itemLayout[(i << 2) + 1] - scrollOffset;
                int itemWidth = itemLayout[(i << 2) + 2];
                int itemHeight = itemLayout[(i << 2) + 3];
                // In flow layout any item that overlaps the viewport is drawn and clipped to the
                // viewport.
                if (contentBlockY + itemHeight < contentY || contentBlockY >= contentY + viewportHeight)
                {
                    continue;
                }

                graphics.setClip(paintOffsetX + contentX, paintOffsetY + contentY, contentWidth, viewportHeight);
                drawItem(graphics, i, paintOffsetX + itemX, paintOffsetY + contentBlockY, itemWidth, itemHeight, paintOffsetX);
            }
        }

        if (contentHeight > viewportHeight)
        {
            // The up arrow uses the image's top half, placed so that the half is centred on its
            // anchor.
            boolean canScrollUp = scrollOffset > 0;
            if (canScrollUp)
            {
                int arrowCenterX = paintOffsetX + arrowX;
                int arrowCenterY = paintOffsetY + upArrowY;
                Image upArrowImage = arrowImage;
                int arrowLeft = arrowCenterX - (upArrowImage.getWidth() >> 1);
                int arrowTop = arrowCenterY - (upArrowImage.getHeight() >> 2);
                graphics.setClip(arrowLeft, arrowTop, upArrowImage.getWidth(), upArrowImage.getHeight() >> 1);
                graphics.drawImage(upArrowImage, arrowLeft, arrowTop, Graphics.TOP | Graphics.LEFT);
            }
            boolean canScrollDown = scrollOffset + viewportHeight < contentHeight;
            if (canScrollDown)
            {
                int arrowCenterX = paintOffsetX + arrowX;
                int arrowCenterY = paintOffsetY + downArrowY;
                Image downArrowImage = arrowImage;
                int arrowLeft = arrowCenterX - (downArrowImage.getWidth() >> 1);
                int arrowTop = arrowCenterY - (downArrowImage.getHeight() >> 2);
                graphics.setClip(arrowLeft, arrowTop, downArrowImage.getWidth(), downArrowImage.getHeight() >> 1);
                // The image is drawn half its height higher, so its bottom half lands inside the
                // clip.
                graphics.drawImage(downArrowImage, arrowLeft, arrowTop - (downArrowImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    public final void paint(Graphics graphics)
    {
        paintAt(graphics, originX, originY);
    }

    /**
     * Turns key events into focus moves, value changes, scroll state or a queued command. Event
     * type 0 is a press, 1 a release and 3 a soft key.
     */
    public final void handleKeyEvent(int keyCode, int eventType)
    {
        int resultCommand = -1;
        if (!commandPending)
        {
            switch (eventType)
            {
                case 0:
                {
                    int action = Display2.mapKey(keyCode);
                    // In row layout, actions 52 and 54 step an unlocked range or choice item. A
                    // range clamps to 0 through count - 1. A choice wraps: count 3 and -1 gives
                    // (-1 + 3) % 3 = 2. Only an actual change queues command 1.
                    if (layoutType == 0 && focusedIndex != -1 && (itemTypes[focusedIndex] == 4 || itemTypes[focusedIndex] == 5) && itemLocked[focusedIndex] != 1)
                    {
                        int previousSelection = optionSelection[focusedIndex];
                        if (action == 52)
                        {
                            optionSelection[focusedIndex]--;
                        }
                        else if (action == 54)
                        {
                            optionSelection[focusedIndex]++;
                        }
                        if (itemTypes[focusedIndex] == 4)
                        {
                            optionSelection[focusedIndex] = Math.max(Math.min(optionSelection[focusedIndex], optionCounts[focusedIndex] - 1), 0);
                        }
                        else
                        {
                            optionSelection[focusedIndex] = (optionSelection[focusedIndex] + optionCounts[focusedIndex]) % optionCounts[focusedIndex];
                        }
                        if (optionSelection[focusedIndex] != previousSelection)
                        {
                            resultCommand = 1;
                        }
                    }
                    // Action 53 activates a plain item or advances a range or choice item,
                    // wrapping from the last value to 0. The break leaves out the soft key path.
                    // In flow layout it queues command 0 with the confirm soft key's code.
                    if (action == 53)
                    {
                        if (layoutType == 0)
                        {
                            if (focusedIndex != -1 && itemLocked[focusedIndex] != 1)
                            {
                                if (itemTypes[focusedIndex] == 0)
                                {
                                    resultCommand = 1;
                                }
                                else if (itemTypes[focusedIndex] == 5 || itemTypes[focusedIndex] == 4)
                                {
                                    optionSelection[focusedIndex] = (optionSelection[focusedIndex] + 1) % optionCounts[focusedIndex];
                                    resultCommand = 1;
                                }
                            }
                            break;
                        }
                        resultCommand = 0;
                        keyCode = softKeys[0];
                    }
                    else if (action == 50)
                    {
                        if (layoutType == 0)
                        {
                            // nextSelectable and prevSelectable wrap, so moving past either end
                            // lands on the other. resetInput re-registers soft keys for the new
                            // focus.
                            int prev = prevSelectable(focusedIndex);
                            if (prev != -1)
                            {
                                focusItem(prev);
                                resetInput();
                            }
                        }
                        else if (layoutType == 1)
                        {
                            scrollDirection = 2;
                            scrollPhase = 0;
                        }
                    }
                    else if (action == 56)
                    {
                        if (layoutType == 0)
                        {
                            int next = nextSelectable(focusedIndex);
                            if (next != -1)
                            {
                                focusItem(next);
                                resetInput();
                            }
                        }
                        else if (layoutType == 1)
                        {
                            scrollDirection = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                }
                case 1:
                {
                    // A release after scrolling has started stops it at once; a release before
                    // that lets update do one step and then stop.
                    if (scrollPhase == 1)
                    {
                        scrollDirection = 0;
                        break;
                    }
                    scrollPhase = 2;
                    break;
                }
                case 3:
                {
                    if (layoutType == 0)
                    {
                        // In row layout the back key queues command 0. The confirm key on an
                        // unlocked item queues command 1 and overrides it, after advancing any
                        // range or choice. Flow layout queues command 0 for any soft key.
                        if (keyCode == softKeys[1])
                        {
                            resultCommand = 0;
                        }
                        if (focusedIndex != -1 && itemLocked[focusedIndex] != 1 && keyCode == softKeys[0])
                        {
                            if ((itemTypes[focusedIndex] == 4) || (itemTypes[focusedIndex] == 5))
                            {
                                optionSelection[focusedIndex] = (optionSelection[focusedIndex] + 1) % optionCounts[focusedIndex];
                            }
                            resultCommand = 1;
                        }
                        break;
                    }
                    resultCommand = 0;
                    break;
                }
                default:
                    break;
            }
        }

        if (resultCommand != -1)
        {
            commandPending = true;
            commandResult[0] = resultCommand;
            if (resultCommand == 1)
            {
                // Needs a focused item; command 1 is only queued while focusedIndex is set.
                commandResult[1] = itemValues[focusedIndex];
            }
            else
            {
                commandResult[1] = keyCode;
            }
        }
    }

    /**
     * Focus goes to the first selectable item at or after index, wrapping round. The scroll
     * position is computed from the row of index.
     */
    public final void focusItem(int index)
    {
        focusedIndex = nextSelectable(index - 1);
        if (focusedIndex == -1)
        {
            return;
        }

        itemMarqueeTimer = 0;
        itemMarqueeOffsetSaved = 0;
        itemMarqueeDirectionSaved = 0;
        // The top row is kept between focusedRow - visibleRows/2 and focusedRow - (visibleRows -
        // 1)/2, then clamped to the content. For example, with visibleRows 4, focusedRow 7 and top
        // 0, the top becomes 5; with top 8 it becomes 6.
        if (contentHeight > viewportHeight)
        {
            int currentTopRow = scrollOffset / rowHeight;
            int maxTopRow = contentHeight / rowHeight;
            int focusedRow = itemLayout[(index << 2) + 1] / rowHeight;
            currentTopRow = Math.max(currentTopRow, focusedRow - (visibleRows >> 1));
            currentTopRow = Math.min(currentTopRow, focusedRow - ((visibleRows - 1) >> 1));
            currentTopRow = Math.max(currentTopRow, 0);
            currentTopRow = Math.min(currentTopRow, maxTopRow - visibleRows);
            scrollOffset = currentTopRow * rowHeight;
        }
        else
        {
            scrollOffset = 0;
        }
        itemMarqueeDirectionSaved = 0;
        itemMarqueeOffsetSaved = 0;
    }

    /**
     * For each band, every colour channel is interpolated linearly from startColor at row 0 to
     * endColor at row height - 1, using the band's top row. The last band is shortened to fit. For
     * example, red going from 0 to 100 over height 11 gives red 40 at row 4.
     */
    public static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int bandHeight)
    {
        if (startColor != endColor)
        {
            int startRed = (startColor >> 16) & 0xFF;
            int startGreen = (startColor >> 8) & 0xFF;
            int startBlue = startColor & 0xFF;
            int deltaRed = ((endColor >> 16) & 0xFF) - startRed;
            int deltaGreen = ((endColor >> 8) & 0xFF) - startGreen;
            int deltaBlue = (endColor & 0xFF) - startBlue;
            for (int j = 0; j < height; j += bandHeight)
            {
                if ((j + bandHeight) > height)
                {
                    bandHeight = height - j;
                }
                graphics.setColor(startRed + ((j * deltaRed) / (height - 1)), startGreen + ((j * deltaGreen) / (height - 1)), startBlue + ((j * deltaBlue) / (height - 1)));
                graphics.fillRect(x, y + j, width, bandHeight);
            }
        }
        else
        {
            graphics.setColor(startColor);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Wraps text with no icon indent, using the given font for measuring.
     */
    public static String[] wrapText(String text, OutlinedFont wrapFontArg, int maxWidth)
    {
        wrapFont = wrapFontArg;
        return splitText(text, maxWidth, 0, 0);
    }

    private OutlinedFont getItemFont(int index)
    {
        if (itemFonts != null && itemFonts[index] != null)
        {
            return itemFonts[index];
        }
        return hintFont;
    }

    public final void setItemFont(int index, OutlinedFont font)
    {
        if (itemFonts == null)
        {
            itemFonts = new OutlinedFont[itemCount];
        }
        itemFonts[index] = font;
    }

    /**
     * Moves the offset one pixel per 40 ms, back and forth between -25 and the overflow plus 25,
     * reversing at each end. drawItemText ignores negative offsets and caps the shift at the
     * overflow, so the text rests at each end. For example, an overflow of 50 rests for 2 s at
     * each end. If the text fits, the offset is reset to 0.
     */
    private void scrollMarquee(int deltaMillis, int textWidth, int containerWidth)
    {
        int overflowWidth = textWidth - containerWidth;
        if (overflowWidth <= 0)
        {
            marqueeOffset = 0;
            return;
        }

        int maxOffset = overflowWidth + 25;
        marqueeTimer -= deltaMillis;
        while (marqueeTimer < 0)
        {
            if (marqueeDirection == 1)
            {
                marqueeOffset++;
            }
            else
            {
                marqueeOffset--;
            }

            if (marqueeOffset > maxOffset)
            {
                marqueeOffset = maxOffset;
                marqueeDirection = 0;
            }
            else if (marqueeOffset < -25)
            {
                marqueeOffset = -25;
                marqueeDirection = 1;
            }
            marqueeTimer += 40;
        }
    }

    /**
     * Draws one item's icon (flow layout only), its text and its range or choice control at the
     * right edge of the given box.
     */
    private void drawItem(Graphics graphics, int index, int drawX, int drawY, int width, int height, int originX)
    {
        int labelWidth = itemTextWidths[index];
        int iconWidth = itemIconWidths[index];
        // Flow text already makes room for the icon on its icon lines, so the text box is not
        // shifted by the icon width.
        if (layoutType == 1 && labelWidth > 0)
        {
            iconWidth = 0;
        }
        else if (layoutType == 0 && index == focusedIndex && !GameScreen.fontsLoaded)
        {
            graphics.setColor(highlightColor);
            graphics.fillRect(originX + contentX, drawY, contentWidth, height);
        }
        if (layoutType != 0)
        {
            drawItemImage(graphics, index, drawX, drawY, itemIconWidths[index], height);
        }
        drawItemText(graphics, index, drawX + iconWidth, drawY, labelWidth, height);

        if (itemTypes[index] == 5)
        {
            int labelW = actionLabelWidths[index];
            int imgW = actionImageWidths[index];
            // The control area is right-aligned inside the item: the option image is centred in
            // its column and the label starts 5 pixels after it.
            int absX = drawX + width - labelW - imgW;
            int sel = optionSelection[index];

            Image img;
            if (optionImages[index] != null && (img = optionImages[index][sel]) != null)
            {
                graphics.drawImage(img, absX + (imgW >> 1), drawY + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (optionWidgets[index] != null)
            {
                AnimationPlayer wd = optionWidgets[index];
                // The option widget's frame is set to the selected option only when the two
                // differ.
                if (sel != wd.getFrameIndex())
                {
                    wd.setFrame(sel, -2, true);
                }
                wd.paintAt(graphics, absX + wd.getX() + ((imgW - wd.getWidth()) >> 1), drawY + wd.getY() + ((height - wd.getHeight()) >> 1));
            }
            if (optionLabels[index] != null)
            {
                OutlinedFont fnt = getItemFont(index);
                int fh = fnt.getHeight();
                String lbl = optionLabels[index][sel];
                if (lbl != null)
                {
                    fnt.drawText(graphics, lbl, absX + imgW + 5, drawY + ((height - fh) >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else if (itemTypes[index] == 4)
        {
            int leftEdge = drawX + width - actionLabelWidths[index] - actionImageWidths[index];
            int maxVal = optionCounts[index] - 1;
            int curVal = optionSelection[index];
            // Bar i is maxBarHeight * i / maxVal high, and all bars share one bottom line. For
            // example, maxVal 5 and maxBarHeight 10 give 2, 4, 6, 8 and 10; bars up to the current
            // value use one colour and the rest another.
            int maxBarHeight = getItemFont(index).getHeight() - 4;

            for (int i = 1; i <= maxVal; i++)
            {
                int segX = leftEdge + (i - 1) * 10 + 5;
                int segY = drawY + ((height + maxBarHeight) >> 1);
                int barHeight = maxBarHeight * i / maxVal;
                if (curVal >= i)
                {
                    graphics.setColor(16711680);
                }
                else
                {
                    graphics.setColor(0);
                }
                graphics.fillRect(segX, segY - barHeight, 9, barHeight);
            }
        }
    }

    private void drawItemImage(Graphics graphics, int index, int drawX, int drawY, int drawWidth, int drawHeight)
    {
        // index -2 stands for the title
        boolean isTitle = index == -2;
        int frame;
        // Row-layout items choose a frame: 0 normal, 1 focused, 2 locked, and 3 for a range or
        // choice at selection 0. The title and flow items always use frame 0, so image arrays need
        // that many frames.
        if (!isTitle && layoutType != 1)
        {
            if (itemLocked[index] == 0)
            {
                frame = focusedIndex == index ? 1 : 0;
            }
            else
            {
                frame = 2;
            }
            if ((itemTypes[index] == 5 || itemTypes[index] == 4) && optionSelection[index] == 0)
            {
                frame = 3;
            }
        }
        else
        {
            frame = 0;
        }

        Image img = null;
        if (isTitle)
        {
            img = titleIcon;
        }
        else if (itemImages[index] != null)
        {
            img = itemImages[index][frame];
        }
        if (img != null)
        {
            int imgX = drawX + ((drawWidth - img.getWidth()) >> 1);
            int imgY = drawY;
            // A flow icon whose text runs past its icon lines is centred on those lines; otherwise
            // it sits at the top. For example, 3 lines at font height 12 give 38 pixels, and a
            // 30-pixel icon moves down 4.
            if (!isTitle && layoutType != 0)
            {
                if (itemLines[index] != null && itemLines[index].length > itemRowCount[index])
                {
                    int rowsHeight = itemRowCount[index] * (itemFontHeight + 1) - 1;
                    if (img.getHeight() > rowsHeight)
                    {
                        rowsHeight++;
                    }
                    imgY += (rowsHeight - img.getHeight()) >> 1;
                }
            }
            else
            {
                imgY += (drawHeight - img.getHeight()) >> 1;
            }
            graphics.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        }

        AnimationPlayer widget;
        if (isTitle)
        {
            widget = titleWidget;
        }
        else
        {
            widget = itemWidgets[index];
        }
        if (widget != null)
        {
            // The widget follows the same frame choice, and its own x and y offsets are added when
            // it is painted.
            if (frame != widget.getFrameIndex())
            {
                widget.setFrame(frame, -2, true);
            }
            int widgetX = drawX + ((drawWidth - widget.getWidth()) >> 1);
            int widgetY = drawY;
            if (!isTitle && layoutType != 0)
            {
                if (itemLines[index] != null && itemLines[index].length > itemRowCount[index])
                {
                    int rowsHeight = itemRowCount[index] * (itemFontHeight + 1) - 1;
                    if (widget.getHeight() > rowsHeight)
                    {
                        rowsHeight++;
                    }
                    widgetY += (rowsHeight - widget.getHeight()) >> 1;
                }
            }
            else
            {
                widgetY += (drawHeight - widget.getHeight()) >> 1;
            }
            if ((GameScreen.currentScreenId == 0) || (GameScreen.currentScreenId == 1) || (GameScreen.currentScreenId == 3) || (GameScreen.currentScreenId == 9))
            {
                widget.paintAt(graphics, widgetX + widget.getX(), widgetY + widget.getY());
                return;
            }
            widget.paintAt(graphics, widgetX + widget.getX(), widgetY + widget.getY());
        }
    }

    /**
     * Draws the title (index -2) or an item's text lines, 5 pixels in from the left to match the
     * width padding.
     */
    private void drawItemText(Graphics graphics, int index, int drawX, int drawY, int width, int height)
    {
        String[] lines;
        if (index == -2)
        {
            lines = titleLines;
        }
        else
        {
            lines = itemLines[index];
        }
        if (lines == null)
        {
            return;
        }

        drawX += 5;
        boolean isTitle = false;
        int lineHeight = itemFontHeight;
        OutlinedFont font = itemFont;
        if (index == -2)
        {
            isTitle = true;
            lineHeight = titleFontHeight;
            font = titleFont;
        }
        else if (layoutType == 0)
        {
            font = getItemFont(index);
            lineHeight = font.getHeight();
        }

        // Single-line path for the title and row layout: the line is centred vertically. Text
        // wider than the box is clipped to the box inside the current clip and shifted left by the
        // marquee offset.
        if (isTitle || layoutType != 1)
        {
            int textY = drawY + ((height - lineHeight) >> 1);

            int stringWidth = font.stringWidth(lines[0]);
            boolean fitsInLine = stringWidth <= width - 10;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (!fitsInLine)
            {
                int orgClipRight = clipX + clipWidth;
                int orgClipBottom = clipY + clipHeight;
                int newClipX = Math.max(clipX, drawX);
                int newClipY = Math.max(clipY, drawY);
                graphics.setClip(newClipX, newClipY, Math.max(newClipX, Math.min(orgClipRight, drawX + (width - 10))) - newClipX,
                        Math.max(newClipY, Math.min(orgClipBottom, drawY + height)) - newClipY);
                if (isTitle)
                {
                    if (titleMarqueeOffset >= 0)
                    {
                        // The shift is capped at the overflow, so the offset's extra 25 pixels
                        // beyond the text hold it still.
                        drawX -= Math.min(stringWidth - (titleTextWidth - 10), titleMarqueeOffset);
                    }
                }
                else if ((index == focusedIndex) && (itemMarqueeOffsetSaved >= 0))
                {
                    drawX -= Math.min(stringWidth - (itemTextWidths[index] - 10), itemMarqueeOffsetSaved);
                }
            }

            font.drawText(graphics, lines[0], drawX, textY, Graphics.TOP | Graphics.LEFT);
            // Restores the clip that was saved before it was narrowed.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }

        // Flow path: only lines that meet the clip are drawn. For example, top 0, clip 30 to 70
        // and advance 13 give startLine 2 and 4 lines, so endLine is 6, capped at the line count.
        int lineAdvance = lineHeight + 1;
        int blockTop = drawY;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int startLine = 0;
        if (blockTop < clipY)
        {
            startLine = (clipY - blockTop) / lineAdvance;
        }
        int remainingHeight = (clipY + clipHeight) - (blockTop + (startLine * lineAdvance));
        int endLine = Math.min(startLine + ((remainingHeight == 0) ? 0 : (remainingHeight - 1) / lineAdvance + 1), itemLines[index].length);
        int iconExtraWidth = 0;
        int iconOnlyRows = 0;

        if (layoutType == 1)
        {
            iconExtraWidth = itemIconWidths[index];
            iconOnlyRows = itemRowCount[index];
        }
        for (int lineIndex = startLine; lineIndex < endLine; lineIndex++)
        {
            String line = itemLines[index][lineIndex];
            int lineX = drawX;
            int lineY = blockTop + (lineAdvance * lineIndex);
            // Lines next to the icon are pushed right by its width. With bit 1, the other lines
            // are centred, with 5 pixels taken off to undo the padding.
            if (lineIndex < iconOnlyRows)
            {
                lineX += iconExtraWidth;
            }
            else if ((layoutFlags & 1) != 0)
            {
                lineX += ((width - font.stringWidth(line)) >> 1) - 5;
            }
            font.drawText(graphics, line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears platform commands, then re-registers the confirm key (unless the focused item is
     * locked) and the back key. It also sends flow layout back to the top and lets the focused
     * marquee step at once.
     */
    private void resetInput()
    {
        Display2.clearCommands();
        int focusedLock = 0;
        if (itemLocked != null && focusedIndex < itemLocked.length && focusedIndex != -1)
        {
            focusedLock = itemLocked[focusedIndex];
        }
        if (softKeys[0] != -1 && focusedLock != 1)
        {
            Display2.setSoftKey(softKeys[0], 0);
        }
        if (softKeys[1] != -1)
        {
            Display2.setSoftKey(softKeys[1], 0);
        }
        if (layoutType == 1)
        {
            scrollOffset = 0;
        }
        itemMarqueeTimer = 0;
    }

    /**
     * The search starts after index, wraps, and checks itemCount slots, so index itself comes
     * last; -1 starts at 0. It returns -1 when there are no items or nothing is selectable.
     */
    private int nextSelectable(int index)
    {
        if (itemCount == 0)
        {
            return -1;
        }

        index = (index + 1) % itemCount;
        for (int remaining = itemCount; remaining > 0;)
        {
            if (isSelectable(index))
            {
                return index;
            }
            remaining--;
            index = (index + 1) % itemCount;
        }
        return -1;
    }

    /**
     * -1 is treated as 0, so the search then starts at the last item. For example, with count 5,
     * -1 gives start index 4.
     */
    private int prevSelectable(int index)
    {
        if (itemCount == 0)
        {
            return -1;
        }

        if (index == -1)
        {
            index = 0;
        }

        index = (index + itemCount - 1) % itemCount;
        for (int remaining = itemCount; remaining > 0;)
        {
            if (isSelectable(index))
            {
                return index;
            }
            remaining--;
            index = (index + itemCount - 1) % itemCount;
        }
        return -1;
    }

    private boolean isSelectable(int index)
    {
        return itemTypes[index] == 0 || (itemTypes[index] == 4 || itemTypes[index] == 5);
    }

    /**
     * Splits text at each two-character line-break marker, then fills lines up to the width. It
     * breaks at the last space (which is dropped), else after the last '.' or '/', else just
     * before the character that overflowed.
     */
    private static String[] splitText(String text, int maxWidth, int indentWidth, int indentedLines)
    {
        char[] breakChars = new char[]{'.', '/'};
        // A shadowed font takes 2 pixels from the width.
        int availableWidth = maxWidth - (wrapFont.hasShadow ? 2 : 0);
        int index = 0;
        int segmentEnd = 0;
        int length = text.length();
        Vector<String> lines = new Vector<String>();
        int lineCount = 0;
        // Empty text still gives one empty line.
        if (text.length() == 0)
        {
            lines.addElement(text);
        }
        while (segmentEnd < length)
        {
            segmentEnd = text.indexOf("\\n", index);
            if (segmentEnd == -1)
            {
                segmentEnd = length;
            }
            boolean segmentDone = false;
            while (!segmentDone)
            {
                int editIndex = index;
                int lineWidth = 0;
                int lastSpaceIndex = -1;
                int maxLineWidth = availableWidth;
                // The first indentedLines lines, counted across all segments, lose indentWidth for
                // the icon beside them.
                if (lineCount < indentedLines)
                {
                    maxLineWidth -= indentWidth;
                }
                while (lineWidth <= maxLineWidth && editIndex < segmentEnd)
                {
                    char ch = text.charAt(editIndex);
                    lineWidth += wrapFont.font.charWidth(ch);
                    editIndex++;
                    if (ch == ' ')
                    {
                        lastSpaceIndex = editIndex;
                    }
                }

                if (editIndex == segmentEnd && lineWidth <= maxLineWidth)
                {
                    segmentDone = true;
                }
                else if (lastSpaceIndex != -1)
                {
                    // The line stops at the space, and editIndex++ further down steps over it.
                    editIndex = lastSpaceIndex - 1;
                }
                else
                {
                    --editIndex;
                    boolean foundBreak = false;
                    for (int scanIndex = editIndex; scanIndex > index && !foundBreak; --scanIndex)
                    {
                        char rch = text.charAt(scanIndex);
                        for (int breakIndex = breakChars.length; --breakIndex >= 0 && !foundBreak;)
                        {
                            if (rch == breakChars[breakIndex])
                            {
                                editIndex = scanIndex + 1;
                                foundBreak = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(index, editIndex));
                lineCount++;
                if (segmentDone && editIndex < length)
                {
                    // skip the two-character line break marker
                    editIndex += 2;
                }
                else if (lastSpaceIndex != -1)
                {
                    editIndex++;
                }
                index = editIndex;
            }
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < result.length; j++)
        {
            result[j] = lines.elementAt(j);
        }
        // Clears the shared font so the next caller must set it.
        wrapFont = null;
        return result;
    }

    /**
     * Clears every slot, releasing item and option widgets; the title widget's frames are released
     * but its reference stays.
     */
    public final void clearAll()
    {
        if (itemTypes != null)
        {
            for (int i = 0; i < itemCount; i++)
            {
                clearItem(i);
            }
        }
        if (titleWidget != null)
        {
            titleWidget.releaseFrames();
        }
    }

    public final boolean isFlowLayout() {
        return layoutType == 1;
    }
}
