import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with an optional one-pixel outline. Every size it reports includes that outline.
 */
public final class OutlinedFont
{
	Font font;
	private int normalColor;	// Normal color
	private int shadowColor;	// Outline color, -1 when there is none
	boolean hasShadow;

	// Creates an outlined font, or a normal one when shadowColor is -1.
	public OutlinedFont(Font font, int color, int shadowColor)
	{
		this.font = font;
		this.normalColor = color;
		this.shadowColor = shadowColor;
		hasShadow = shadowColor != -1;
	}

	// Returns the width of the specified string, including the outline.
	public final int stringWidth(String text) { return font.stringWidth(text) + (hasShadow ? 2 : 0); }

	// Returns the height of the font, including the outline.
	public final int getHeight() { return font.getHeight() + (hasShadow ? 2 : 0); }

	// Draws the specified string at the given coordinates, using the font's colors.
	// The anchor is the same as for Graphics.drawString().
	public final void drawText(Graphics g, String str, int x, int y, int anchor)
	{
		g.setFont(font);

		// The caller's color is restored at the end.
		int c = g.getColor();

		if (hasShadow)
		{
			// The text moves one pixel inward from left, right, top or bottom anchors so the
			// outline stays inside the reported size. Center and baseline anchors are not shifted.
			if ((anchor & Graphics.LEFT) != 0)
				x++;
			else if ((anchor & Graphics.RIGHT) != 0)
				x--;

			if ((anchor & Graphics.TOP) != 0)
				y++;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y--;

			// Outlines the text by drawing it in the outline color on all four sides.
			g.setColor(shadowColor);
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x - 1, y, anchor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
		}

		// Draws the string normally.
		g.setColor(normalColor);
		g.drawString(str, x, y, anchor);

		g.setColor(c);
	}
}
