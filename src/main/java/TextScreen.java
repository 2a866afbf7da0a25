/*
 * Shows four pages of text inside a framed sprite, typing each page out one character at a time.
 * loadFrame must be called for indices 0 to 3 in order, since 0 allocates the array. init must
 * follow, as it wraps all four texts to the width of frame 0's first layer. handleKey queues a
 * command, and update consumes it to turn the page or leave with -2 while also driving the typing
 * timer. paint draws the current page and scrolls it once the revealed lines outgrow the frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextScreen {

    private static AnimationPlayer[] frameSprites;
    private static int pageIndex;
    private static String[][] lines;
    private static int[] visibleChars;
    private static OutlinedFont font;
    private static int typeTimer;
    /**
     * Command waiting for update: 15 turns the page, 14 leaves, and -1 means none.
     */
    private static int pendingKey = -1;
    private static Region currentFrame;
    private static Vector disposables;

    public static void loadFrame(int index) {
        if (index == 0) {
            frameSprites = new AnimationPlayer[4];
            frameSprites[0] = loadSprite(65616, true);
        } else if (index == 1) {
            frameSprites[1] = loadSprite(65617, true);
        } else if (index == 2) {
            frameSprites[2] = loadSprite(65618, true);
        } else if (index == 3) {
            frameSprites[3] = loadSprite(65619, true);
        }
    }

    public static void dispose() {
        AnimationPlayer player;
        if (disposables != null) {
            for (int i = 0; i < disposables.size(); i++) {
                player = (AnimationPlayer) disposables.elementAt(i);
                player.releaseFrames();
            }
            disposables = null;
        }
        frameSprites = null;
        lines = null;
        font = null;
    }

    public static void handleKey(int key, int event) {
        if (event == 3) {
            pendingKey = key;
        }
        // A press that maps to 53 acts like the page-turn command.
        if (event == 0 && Display2.mapKey(key) == 53) {
            pendingKey = 15;
        }
    }

    public static void init() {
        Display2.clearCommands();
        Display2.setSoftKey(15, 1);
        Display2.setSoftKey(14, 3);
        pendingKey = -1;
        pageIndex = 0;
        font = RaceScreen.labelFont;
        int wrapWidth = frameSprites[0].getLayer(0).width;
        String[] content = new String[4];
        content[0] = Display2.getText(251);
        content[1] = Display2.getText(252);
        content[2] = Display2.getText(253);
        content[3] = Display2.getText(254);
        lines = new String[4][];
        for (int i = 0; i < 4; i++) {
            lines[i] = ScrollMenu.wrapText(content[i], font, wrapWidth);
        }
        // Characters shown per line of the current page; reset whenever the page changes.
        visibleChars = new int[lines[pageIndex].length];
    }

    public static int update(int dt) {
        int key;
        if (pendingKey != -1) {
            key = pendingKey;
            pendingKey = -1;
            if (key == 14) {
                return -2;
            }
            if (key == 15) {
                // Turning past the last page, index 3, ends the screen just like command 14.
                if (pageIndex >= 3) {
                    return -2;
                }
                pageIndex++;
                visibleChars = new int[lines[pageIndex].length];
                // A page turn starts music 65539 unless it is already the current track.
                if (GameScreen.currentMusic != 65539) {
                    GameScreen.currentMusic = 65539;
                    Display2.playMusic(65539, -1);
                }
            }
        }
        // The timer resets to 110 instead of carrying the overshoot, so at most one character
        // appears per update call.
        typeTimer -= dt;
        if (typeTimer > 0) {
            return -1;
        }
        typeTimer = 110;
        // reveal one more character of the first incomplete line
        for (int i = 0; i < visibleChars.length; i++) {
            if (visibleChars[i] < lines[pageIndex][i].length()) {
                visibleChars[i]++;
                break;
            }
        }
        return -1;
    }

    public static void paint(Graphics g) {
        int yOffset = 0;
        g.setColor(0xAA00);
        g.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(g);
        int screenW = Display2.getScreenWidth();
        int screenH = Display2.getScreenHeight() - Display2.getCommandBarHeight();
        int centerX = 0 + (screenW >> 1);
        // A frame taller than the area above the command bar is shifted up by the overflow instead
        // of being centred.
        if (frameSprites[pageIndex].getHeight() > screenH) {
            yOffset = screenH - frameSprites[pageIndex].getHeight();
            screenH = frameSprites[pageIndex].getHeight();
        }
        frameSprites[pageIndex].paintAt(g, centerX, yOffset + (screenH >> 1));
        currentFrame = frameSprites[pageIndex].getLayer(0);
        int startY = yOffset + (screenH >> 1) + currentFrame.top;
        // Frame layer 0 gives the text box: its top offsets the first line, and its height sets
        // how many whole lines fit.
        int visibleLines = currentFrame.height / font.getHeight();
        int maxTextHeight = visibleLines * font.getHeight();
        int lineHeight = font.getHeight();
        int activeLines = 0;
        int topY = startY;
        // Lines are revealed in order, so the non-empty ones form a prefix of the page.
        for (int k = 0; k < visibleChars.length; k++) {
            if (visibleChars[k] != 0) {
                activeLines++;
            }
        }
        // excess is how far the revealed lines overrun the box, and startY moves up by whole
        // lines. Example: with 3 lines fitting, 5 shown and line height 12, excess is 24, so
        // startY drops 24 and the first two lines are skipped below.
        int excess = startY + activeLines * lineHeight - (startY + maxTextHeight);
        if (excess > 0) {
            startY -= excess / lineHeight * lineHeight;
        }
        for (int idx = 0; idx < lines[pageIndex].length; idx++) {
            // Lines scrolled above the box top are skipped by only advancing startY.
            if (startY < topY) {
                startY += font.getHeight();
            } else {
                int charCount = visibleChars[idx];
                if (charCount == 0) {
                    // The first unrevealed line ends drawing.
                    return;
                }
                String lineText = lines[pageIndex][idx];
                // x is centred on the full line width, so a line does not shift sideways while it
                // types.
                int lineX = centerX - (font.stringWidth(lineText) >> 1);
                if (charCount < lineText.length()) {
                    lineText = lineText.substring(0, charCount);
                    // A partly typed line is the last one drawn; setting idx to the length ends
                    // the loop.
                    idx = lines[pageIndex].length;
                }
                font.drawText(g, lineText, lineX, startY, Graphics.TOP | Graphics.LEFT);
                startY += font.getHeight();
            }
        }
    }

    private static AnimationPlayer loadSprite(int id, boolean flag) {
        int[] ids = {id};
        // Registers the player for dispose; the flag argument is ignored and the player always
        // loops.
        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAllFrames(ids), true);
        if (disposables == null) {
            disposables = new Vector();
        }
        disposables.addElement(player);
        return player;
    }
}
