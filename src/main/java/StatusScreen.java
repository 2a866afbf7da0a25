/*
 * Shows the pairings of the current level as a scrollable list of rows, each pairing two teams
 * with icons and names around a versus mark, under a title and a race-progress subtitle.
 * loadImages builds the animation players in phases, init sets the texts and resets scrolling,
 * handleKeyEvent records a key or scrolls, update turns a recorded key into a result code, and
 * paint lays out and draws the visible rows. All state is static, so only one such screen exists
 * at a time, and release clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StatusScreen
{

    //< region:methods>
    public static void loadImages(int phase)
    {
        // paint uses icons, versusMark and arrows, and update uses arrows, so phases 1 and 2 must
        // both have run before either is called.
        switch (phase)
        {
            case 0:
                //. do nothing
                break;

            case 1:
                // One icon player is made per team id; these players are not added to disposables,
                // so release only drops the references to them.
                icons = new AnimationPlayer[GameScreen.teamIconIds.length];

                for (int i = 0 ; i < GameScreen.teamIconIds.length ; i++)
                {
                    icons[i] = new AnimationPlayer(ImageCache.loadFrames(GameScreen.teamIconIds[i]), false);
                }

                versusMark = createImage(65852, true);
                break;

            case 2:
                arrows = new AnimationPlayer[2];

                arrows[0] = createImage(65678, true);
                arrows[1] = createImage(65679, true);

                break;
        }
    }

    public static void release()
    {
        // Only players made by createImage have their frames released; the list is then dropped,
        // so a second call releases nothing again.
        if (disposables != null)
        {
            for (int i = 0 ; i < disposables.size() ; i++)
            {
                AnimationPlayer ap = ((AnimationPlayer)disposables.elementAt(i));
                ap.releaseFrames();
            }

            disposables = null;
        }

        icons = null;
        versusMark = null;
        titleText = null;
        subtitleText = null;
        versusText  = null;
    }

    public static void handleKeyEvent(int code, int eventType)
    {
        // Event type 3 stores the raw code for update; event type 0 maps the key, and mapped code
        // 53 becomes 32, which update turns into -2.
        switch (eventType)
        {
            case 3:
                pendingKey = code;
                break;

            case 0:
                switch (Display2.mapKey(code))
                {
                    case 53:
                        pendingKey = 32;
                        break;


                    case 50:
                        // scrollOffset counts entries of currentPairs, two per row, so it moves by
                        // 2; for example with maxScroll 6 and 2 visible rows, scrolling down stops
                        // once scrollOffset reaches 8.
                        if (scrollOffset > 0)
                        {
                            scrollOffset -= 2;
                        }
                        break;

                    case 56:
                        if ((scrollOffset >> 1) < (maxScroll - visibleRows))
                        {
                            scrollOffset += 2;
                        }
                        break;
                }
                break;
        }
    }

    public static void init()
    {
    	titleText = Display2.getText(GameScreen.titleKeys[GameScreen.level]);


    	// On the last race of the level text 109 is used; otherwise text 108 is filled with
    	// "n/total", so raceIndex 1 of 4 races gives "2/4".
    	if ((GameScreen.raceIndex + 1) == GameScreen.racesPerCup[GameScreen.level])
    	{
	        subtitleText = Display2.getText(109);
    	}
    	
    	else
    	{
	        subtitleText = Display2.format( 
	        						Display2.getText(108), 
	        						new String[]{ String.valueOf( GameScreen.raceIndex + 1 ) + '/' + GameScreen.racesPerCup[GameScreen.level]  } );
    	}    	
    	

        versusText = Display2.getText(110);

        //Resets scrolling
        scrollOffset = 0;
        // visibleRows starts at 1 and is recomputed on every paint; maxScroll is the row count,
        // half the level's entry count.
        visibleRows = 1;

        maxScroll = GameScreen.stageSizes[GameScreen.level] >> 1;

        Display2.clearCommands();
        Display2.setSoftKey(32, 0);

        // -1 means that no key is pending.
        pendingKey = -1;
    }

    public static int update(int time)
    {
        // A pending key is used once: 32 gives -2, 5 gives -3, and any other code is dropped,
        // after which the arrows are advanced and -1 is returned.
        if (pendingKey != -1)
        {
            int status = pendingKey;
            pendingKey = -1;

            if (status == 32)
            {
                return -2;
            }

            else if (status == 5)
            {
                return -3;
            }
        }

        arrows[0].advance(time);
        arrows[1].advance(time);

        return -1;
    }


    public static void paint(Graphics g)
    {
        // Clears the screen
        g.setColor(0);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());

         // Draws background
        GameScreen.drawBackground(g);

        // Draws title
        TextDraw.drawTextAnchored(g, titleText, RaceScreen.font, Display2.getScreenWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP);
        TextDraw.drawTextAnchored(g, subtitleText, RaceScreen.font, Display2.getScreenWidth() >> 1, RaceScreen.font.getHeight(), Graphics.HCENTER | Graphics.TOP);

        //Computes properties
        int hMargin = 20 * Display2.getScreenWidth() / 240;

        // The band starts below the title, the subtitle and the up arrow, and ends above the
        // command bar and the down arrow.
        int startY = (RaceScreen.font.getHeight() << 1) + arrows[0].getHeight();
        int bandWidth = Display2.getScreenWidth() - (hMargin << 1);
        int bandHeight = Display2.getScreenHeight() - Display2.getCommandBarHeight() - arrows[1].getHeight() - startY;
        // The icon slot is the icon width plus a third and the icon height plus a quarter; each
        // row box is three fifths of the band width, with one box left-aligned and the other
        // right-aligned.
        int iconWidth = icons[0].getWidth() + (icons[0].getWidth() / 3);
        int iconHeight = icons[0].getHeight() + ((icons[0].getHeight()) >> 2);
        int bW = (bandWidth / 5) * 3;

        // Computes a requested band height
        int bH = iconHeight + (RaceScreen.labelFont.getHeight() / 2);
        // One pair takes 1.75 box heights plus two thirds of the versus mark height.
        int itemSpace = (bH << 1) - (bH >> 2) + (versusMark.getHeight() - (versusMark.getHeight() / 3));

        // As many pairs are shown as fit, up to the total; when none fit, all rows are shown
        // anyway.
        visibleRows = Math.min(bandHeight / itemSpace, GameScreen.stageSizes[GameScreen.level] >> 1);

        if (visibleRows == 0)
        {
            visibleRows = GameScreen.stageSizes[GameScreen.level] >> 1;
        }

        // Computes the band height
        int requiredHeight = itemSpace * (visibleRows + 1);

        // Space is reserved for visibleRows + 1 items and any surplus is split evenly above and
        // below; for example bandHeight 300, itemSpace 80 and 2 rows give startY + 30 and
        // bandHeight 240.
        if (bandHeight > requiredHeight)
        {
            startY += (bandHeight - requiredHeight) >> 1;
            bandHeight = requiredHeight;
        }

        // Paints the options
        int[] yPositions = GameUtils.distribute(visibleRows, bandHeight);

        // i steps through pair entries two at a time, and i + 1 >> 1 equals i / 2, the row number
        // used to index yPositions.
        for (int i = 0, l = visibleRows << 1 ; i < l ; i += 2)
        {
            // Paints the answers
            int idx = scrollOffset + i;
            // The left box's top lies half an item above the row position and the right box's
            // bottom half an item below it, so the boxes are staggered vertically with the versus
            // mark between them.
            int y = startY + yPositions[i + 1 >> 1] - (itemSpace >> 1);
            int y2 = startY + yPositions[i + 1 >> 1] + (itemSpace >> 1) - bH;

            // Entry idx goes on the left and idx + 1 on the right; the right box is drawn first,
            // so the left box covers it where they overlap.
            drawRow(g, GameScreen.currentPairs[idx + 1], hMargin + bandWidth - bW, y2, bW, bH, false, iconWidth);
            drawRow(g, GameScreen.currentPairs[idx], hMargin, y, bW, bH, true, iconWidth);

            // Paints the vs mark
            versusMark.paintAt(g, hMargin + (bandWidth >> 1), y + (itemSpace >> 1) + (1));

            // Paints the label
            TextDraw.drawAlignedText(g, versusText, RaceScreen.labelFont, hMargin, y, bandWidth, itemSpace, Graphics.HCENTER | Graphics.VCENTER);
        }

        //Paints the scroll arrows
        touchX[0] = touchX[1] = hMargin + (bandWidth >> 1);
        // A y of -200 is kept for any arrow that is not drawn; x is always the band centre.
        touchY[0] = touchY[1] = -200;

        if (scrollOffset > 0)
        {
            arrows[0].paintAt(g, hMargin + (bandWidth >> 1), startY);
            touchY[0] = startY;
        }

        if ((scrollOffset >> 1) < (maxScroll - visibleRows))
        {
            arrows[1].paintAt(g, hMargin + (bandWidth >> 1), startY + bandHeight);
            touchY[1] = startY + bandHeight;
        }
    }

    private static void drawRow(Graphics g, int index, int pos, int y, int width, int height, boolean leftSide, int iconWidth)
    {
        //Gets the properties
        String text = Display2.getText(GameScreen.teamNameIds[GameScreen.shuffleOrder[index]]);
        int reqWidth = GameScreen.rowPadding + iconWidth + RaceScreen.labelFont.stringWidth(text);

        //Ensures that the text always fits in the image area
        if (width < reqWidth)
        {
            // A right-side box is moved left by the amount it grows, which keeps its right edge
            // fixed; for example width 100 and reqWidth 130 move pos 30 pixels left.
            if (!leftSide)
            {
                pos -= reqWidth - width;
            }

            width = reqWidth;
        }

        //Paints the background
        GameUtils.drawTiledFrame(g, ((index == 0) ? GameScreen.focusFrame : GameScreen.itemFrame), pos, y, width, height);

        ///Draws the text
        if (leftSide)
        {
            //Leaves room for the icon before the text
            TextDraw.drawAlignedText(g, text, RaceScreen.labelFont, pos + iconWidth, y, 0, height, Graphics.LEFT | Graphics.VCENTER);
            icons[GameScreen.shuffleOrder[index]].paintAt(g, pos + (iconWidth >> 1), y + (height >> 1));
        }

        else
        {
            TextDraw.drawAlignedText(g, text, RaceScreen.labelFont, pos + width - iconWidth, y, 0, height, Graphics.RIGHT | Graphics.VCENTER);
            icons[GameScreen.shuffleOrder[index]].paintAt(g, pos + width - (iconWidth >> 1), y + (height >> 1));
        }
    }
    //</region>


    private static AnimationPlayer createImage(int resID, boolean flag)
    {
        // Each player is recorded in disposables so that release can free its frames later.
        final int[] links = { resID };
        final AnimationPlayer img = new AnimationPlayer(ImageCache.loadAllFrames(links), true);

        if (disposables == null)
        {
            disposables = new Vector();
        }

        disposables.addElement(img);
        return img;
    }


    //< region:fields>
    //Labels
    private static String titleText;
    private static String subtitleText;
    private static String versusText;

    //Animation players
    private static AnimationPlayer versusMark;
    private static AnimationPlayer[] arrows;
    private static AnimationPlayer[] icons;

    //< region:choices>
    private static int scrollOffset;
    private static int visibleRows;
    private static int maxScroll;
    private static int[] touchX = new int[2];
    private static int[] touchY = new int[2];
    private static int pendingKey = -1;

    private static Vector disposables;
    //</region>
    //</region>

}
