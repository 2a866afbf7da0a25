import javax.microedition.lcdui.Graphics;

public final class TextDraw {
    static int scrollTick;

    public static void drawText(Graphics g, String text, OutlinedFont font, int x, int y, int width, int height, boolean select) {
        int textW = font.stringWidth(text);
        if (textW <= width) {
            // Text fits, just draw it
            if (select)
                font.drawText(g, text, x + (width >> 1), y + (height - font.getHeight() >> 1), 17);
            else
                font.drawText(g, text, x, y + (height - font.getHeight() >> 1), 20);
        } else {
            // Text is too long, scroll it
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(x, y, width, Display2.getScreenHeight());
            
            int overflow = textW - width;
            int scrollSpeed = 2000 + overflow * 40;
            int cycle = scrollSpeed + 2000 + overflow * 40;
            
            int tick = scrollTick % cycle;
            int offset;
            
            if (tick < 2000) { // Delay at start
                offset = 0;
            } else if (tick < scrollSpeed) { // Scroll left
                offset = -(tick - 2000) / 40;
            } else if (tick < scrollSpeed + 2000) { // Delay at end
                offset = -overflow;
            } else { // Scroll back right
                offset = -overflow + (tick - (scrollSpeed + 2000)) / 40;
            }
            
            font.drawText(g, text, x + offset, y + (height - font.getHeight() >> 1), 20);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    public static void drawLines(Graphics g, String[] lines, OutlinedFont font, int x, int y, int align) {
        drawLinesAligned(g, lines, font, x, y, 0, 0, align);
    }

    public static void drawLinesAligned(Graphics g, String[] lines, OutlinedFont font, int x, int y, int boxW, int boxH, int align) {
        if ((align & 2) != 0) {
            y += boxH - font.getHeight() * lines.length >> 1;
            align = align & -3 | 16;
        } else if ((align & 32) != 0) {
            y += boxH - font.getHeight() * lines.length;
            align = align & -33 | 16;
        }

        for (int i = 0; i < lines.length; i++) {
            int curY = y + i * font.getHeight();
            drawAlignedText(g, lines[i], font, x, curY, boxW, boxH, align);
        }
    }

    public static void drawAlignedText(Graphics g, String text, OutlinedFont font, int x, int y, int boxW, int boxH, int align) {
        int tx = x;
        int ty = y;
        
        if ((align & 1) != 0) tx += boxW >> 1;
        else if ((align & 8) != 0) tx += boxW;
        
        int finalAlign = align;
        if ((align & 2) != 0) {
            finalAlign = align & -3 | 16;
            ty += boxH >> 1;
            ty -= font.getHeight() >> 1;
        } else if ((align & 32) != 0) {
            ty += boxH;
        }
        
        font.drawText(g, text, tx, ty, finalAlign);
    }

    public static void drawTextAnchored(Graphics g, String text, OutlinedFont font, int x, int y, int align) {
        int finalY = y;
        int finalAlign = align;
        
        if ((align & 2) != 0) {
            finalAlign = align & -3 | 16;
            finalY -= font.getHeight() >> 1;
        }
        
        font.drawText(g, text, x, finalY, finalAlign);
    }
}
