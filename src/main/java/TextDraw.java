/*
 * Draws OutlinedFont text placed by MIDP Graphics anchor flags, turning VCENTER, and BOTTOM for
 * blocks of lines, into TOP-based y offsets before calling the font. drawText instead scrolls text
 * that is too wide for its column, timed by the shared scrollTick.
 */
import javax.microedition.lcdui.Graphics;

public final class TextDraw {
    /**
     * The shared scrolling clock, so every over-wide text scrolls in the same phase.
     */
    static int scrollTick;

    public static void drawText(Graphics g, String text, OutlinedFont font, int x, int y, int width, int height, boolean centered) {
        int textW = font.stringWidth(text);
        if (textW <= width) {
            // Text fits, just draw it
            if (centered)
                font.drawText(g, text, x + (width >> 1), y + (height - font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            else
                font.drawText(g, text, x, y + (height - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            // Text is too long, scroll it
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // The clip narrows drawing to the column's width, and the previous clip is restored
            // afterwards.
            g.setClip(x, y, width, Display2.getScreenHeight());
            
            // The text moves one pixel per 40 ticks, with 2000-tick pauses at both ends. An
            // overflow of 30 gives scrollEnd 3200 and cycle 6400, and tick 2600 draws at offset
            // -15.
            int overflow = textW - width;
            int scrollEnd = 2000 + overflow * 40;
            int cycle = scrollEnd + 2000 + overflow * 40;
            
            int tick = scrollTick % cycle;
            int offset;
            
            if (tick < 2000) { // Delay at start
                offset = 0;
            } else if (tick < scrollEnd) { // Scroll left
                offset = -(tick - 2000) / 40;
            } else if (tick < scrollEnd + 2000) { // Delay at end
                offset = -overflow;
            } else { // Scroll back right
                offset = -overflow + (tick - (scrollEnd + 2000)) / 40;
            }
            
            font.drawText(g, text, x + offset, y + (height - font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    public static void drawLines(Graphics g, String[] lines, OutlinedFont font, int x, int y, int align) {
        drawLinesAligned(g, lines, font, x, y, 0, 0, align);
    }

    public static void drawLinesAligned(Graphics g, String[] lines, OutlinedFont font, int x, int y, int boxW, int boxH, int align) {
        if ((align & Graphics.VCENTER) != 0) {
            // The shift binds after the subtraction, so the block is centred: boxH 60, font height
            // 15 and two lines add 15.
            y += boxH - font.getHeight() * lines.length >> 1;
            // Switching to TOP stops drawAlignedText from shifting each line again by boxH.
            align = align & ~Graphics.VCENTER | Graphics.TOP;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y += boxH - font.getHeight() * lines.length;
            align = align & ~Graphics.BOTTOM | Graphics.TOP;
        }

        for (int i = 0; i < lines.length; i++) {
            int curY = y + i * font.getHeight();
            drawAlignedText(g, lines[i], font, x, curY, boxW, boxH, align);
        }
    }

    public static void drawAlignedText(Graphics g, String text, OutlinedFont font, int x, int y, int boxW, int boxH, int align) {
        int tx = x;
        int ty = y;
        
        // HCENTER and RIGHT move x to the box centre or right edge; LEFT keeps x.
        if ((align & Graphics.HCENTER) != 0) tx += boxW >> 1;
        else if ((align & Graphics.RIGHT) != 0) tx += boxW;
        
        int finalAlign = align;
        if ((align & Graphics.VCENTER) != 0) {
            finalAlign = align & ~Graphics.VCENTER | Graphics.TOP;
            ty += boxH >> 1;
            ty -= font.getHeight() >> 1;
        } else if ((align & Graphics.BOTTOM) != 0) {
            // BOTTOM keeps its anchor, with y moved to the box's bottom edge.
            ty += boxH;
        }
        
        font.drawText(g, text, tx, ty, finalAlign);
    }

    public static void drawTextAnchored(Graphics g, String text, OutlinedFont font, int x, int y, int align) {
        int finalY = y;
        int finalAlign = align;
        
        if ((align & Graphics.VCENTER) != 0) {
            finalAlign = align & ~Graphics.VCENTER | Graphics.TOP;
            // Only VCENTER is adjusted here, by half the font height.
            finalY -= font.getHeight() >> 1;
        }
        
        font.drawText(g, text, x, finalY, finalAlign);
    }
}
