/*
 * Shows one wrapped message over a background image and reveals it character by character.
 * loadStage(0) chooses a variant from GameScreen's stage and unlock state and loads the background
 * and the button. init builds the message, wraps it to the width of the background's layer 0, and
 * resets the reveal counts. update reveals one character every 110 ms and returns -2 when key 14
 * or 15 arrives. paint draws the revealed lines inside the layer area, then the button.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextListScreen {

    private static AnimationPlayer[] images;
    private static String[][] lines;
    private static int[] charCounts;
    private static OutlinedFont font;
    private static int pageIndex;
    private static int typeDelay;
    private static Region currentInfo;
    private static int variant;
    private static AnimationPlayer button;
    private static int[] buttonIds = { 0x10054, 0x10055, 0x10056 };
    private static int pendingKey = -1;
    private static Vector loadedImages;

    public static void loadStage(int stage) {
        if (stage == 0) {
            // The variant is stage - 1, or 2 once the last stage is unlocked; it indexes
            // buttonIds, so it must be 0 to 2.
            variant = GameScreen.stage - 1;
            if (GameScreen.unlocked[GameScreen.stageCount - 1]) {
                variant = 2;
            }
            images = new AnimationPlayer[1];
            images[0] = loadImage(0x10053, true);
            button = loadImage(buttonIds[variant], false);
        }
    }

    public static void unloadImages() {
        if (loadedImages != null) {
            for (int i = 0; i < loadedImages.size(); i++) {
                AnimationPlayer image = (AnimationPlayer) loadedImages.elementAt(i);
                image.releaseFrames();
            }
            loadedImages = null;
        }
        images = null;
        button = null;
        lines = null;
        font = null;
    }

    public static void handleKey(int key, int event) {
        if (event == 3) {
            pendingKey = key;
        }
        if (event == 0) {
            // Mapped code 53 acts like soft key 15.
            if (Display2.mapKey(key) == 53) {
                pendingKey = 15;
            }
        }
    }

    public static void init() {
        Display2.clearCommands();
        Display2.setSoftKey(15, 1);
        pendingKey = -1;
        pageIndex = 0;
        font = RaceScreen.labelFont;
        // The text width is capped at the width of the background's layer 0.
        Region info = images[0].getLayer(0);
        int maxWidth = info.width;
        String prevTitle = Display2.getText(GameScreen.titleKeys[GameScreen.stage - 1]);
        String nextTitle = Display2.getText(GameScreen.titleKeys[GameScreen.stage]);
        // The two stage titles fill the placeholders of text 0x98; variant 2 uses a different text
        // instead.
        String message = Display2.format(Display2.getText(0x98), new String[] { prevTitle, nextTitle });
        if (variant == 2) {
            message = Display2.getText(0xFF);
        }
        // The message forms a single page.
        lines = new String[][] { ScrollMenu.wrapText(message, font, maxWidth) };
        charCounts = new int[lines[pageIndex].length];
    }

    public static int update(int delta) {
        if (pendingKey != -1) {
            int key = pendingKey;
            pendingKey = -1;
            if (key == 14) {
                return -2;
            }
            if (key == 15) {
                // Since pageIndex starts at 0, key 15 returns -2 just as key 14 does.
                if (pageIndex >= 0) {
                    return -2;
                }
                pageIndex++;
                charCounts = new int[lines[pageIndex].length];
            }
        }

        button.advance(delta);
        // The first update reveals at once because typeDelay starts at 0. Later, with 50 ms
        // frames, the timer goes 110, 60, 10, then -40, at which point it reveals and resets to
        // 110, dropping the excess.
        typeDelay -= delta;
        if (typeDelay > 0) {
            return -1;
        }
        typeDelay = 110;

        // reveal one more character of the first unfinished line
        for (int index = 0; index < charCounts.length; index++) {
            if (charCounts[index] < lines[pageIndex][index].length()) {
                charCounts[index]++;
                break;
            }
        }
        return -1;
    }

    public static void paint(Graphics graphics) {
        graphics.setColor(0xAA00);
        graphics.fillRect(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
        GameScreen.drawBackground(graphics);
        int yShift = 0;
        int screenWidth = Display2.getScreenWidth();
        int areaHeight = Display2.getScreenHeight() - Display2.getCommandBarHeight();
        int centerX = 0 + (screenWidth >> 1);
        // An image taller than the area is shifted up so its bottom meets the area's bottom: area
        // 300 and image 340 give yShift -40 and a centre at y 130.
        if (images[pageIndex].getHeight() > areaHeight) {
            yShift = areaHeight - images[pageIndex].getHeight();
            areaHeight = images[pageIndex].getHeight();
        }
        images[pageIndex].paintAt(graphics, centerX, yShift + (areaHeight >> 1));
        currentInfo = images[pageIndex].getLayer(0);
        // The text starts at the layer's top, measured from the image centre.
        int textY = yShift + (areaHeight >> 1) + currentInfo.top;
        // The layer height is rounded down to whole lines.
        int bottomAligned = (currentInfo.height / font.getHeight()) * font.getHeight();
        int startY = textY;
        int activeLines = 0;
        for (int li = 0; li < charCounts.length; li++) {
            if (charCounts[li] != 0) {
                activeLines++;
            }
        }
        // This reduces to activeLines * lineHeight - bottomAligned. With 10-pixel lines, a
        // 40-pixel area and 6 active lines, overflow is 20 and the text moves up two lines,
        // keeping the newest line inside the layer.
        int overflow = textY + (activeLines * font.getHeight()) - (textY + bottomAligned);
        if (overflow > 0) {
            textY -= (overflow / font.getHeight()) * font.getHeight();
        }
        for (int lineIdx = 0; lineIdx < lines[pageIndex].length; lineIdx++) {
            // Lines pushed above the start position are skipped, advancing y until they reach it.
            if (textY < startY) {
                textY += font.getHeight();
                continue;
            }
            int charCount = charCounts[lineIdx];
            // Drawing stops at the first line with nothing revealed.
            if (charCount == 0) {
                break;
            }
            String line = lines[pageIndex][lineIdx];
            // The line is centred on its full width, so a partly typed line does not slide as it
            // grows.
            int lineX = centerX - (font.stringWidth(line) >> 1);
            if (charCount < line.length()) {
                line = line.substring(0, charCount);
                // A partly revealed line is the last one drawn; setting lineIdx past the end ends
                // the loop.
                lineIdx = lines[pageIndex].length;
            }
            font.drawText(graphics, line, lineX, textY, Graphics.TOP | Graphics.LEFT);
            textY += font.getHeight();
        }
        // The button is drawn at the image centre.
        button.paintAt(graphics, centerX, yShift + (areaHeight >> 1));
    }

    /**
     * Unlike GridMenu's version, the loop flag is passed through to the player.
     */
    private static AnimationPlayer loadImage(int frameId, boolean loop) {
        int[] ids = new int[1];
        ids[0] = frameId;
        AnimationPlayer image = new AnimationPlayer(ImageCache.loadAllFrames(ids), loop);
        if (loadedImages == null) {
            loadedImages = new Vector();
        }
        loadedImages.addElement(image);
        return image;
    }
}
