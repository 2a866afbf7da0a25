package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia UI's DirectGraphics, which MicroEmulator does not hold.
 * Only the members SpriteRenderer calls: flipped and rotated images through
 * MIDP 2 drawRegion, and triangles and polygons filled with an ARGB colour.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	/** MIDP transforms by [mirrored][clockwise quarter turns]. */
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/** Flips first, then turns the image counter-clockwise by the manipulation's degrees. */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int mirrored = 0;
		int quarters = 0;
		if ((manipulation & FLIP_HORIZONTAL) != 0)
		{
			mirrored = 1;
		}
		if ((manipulation & FLIP_VERTICAL) != 0)
		{
			// a vertical flip is a horizontal one turned half a turn
			mirrored ^= 1;
			quarters = 2;
		}
		quarters = (quarters + 4 - (manipulation & 0x1FF) / 90) & 3;
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[mirrored][quarters], x, y, anchor);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
	}

	/** Even-odd scanline fill, blended through drawRGB so that the alpha is kept. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
		if ((argbColor >>> 24) == 0 || nPoints < 3)
		{
			return;
		}
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++)
		{
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		top = Math.max(top, g.getClipY());
		bottom = Math.min(bottom, g.getClipY() + g.getClipHeight() - 1);
		int[] crossings = new int[nPoints];
		int[] span = new int[0];
		for (int y = top; y <= bottom; y++)
		{
			int count = 0;
			for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
			{
				int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
				int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
				if ((yi <= y) != (yj <= y))
				{
					crossings[count++] = xi + (y - yi) * (xj - xi) / (yj - yi);
				}
			}
			java.util.Arrays.sort(crossings, 0, count);
			for (int k = 0; k + 1 < count; k += 2)
			{
				int width = crossings[k + 1] - crossings[k] + 1;
				if (span.length < width)
				{
					span = new int[width];
					java.util.Arrays.fill(span, argbColor);
				}
				g.drawRGB(span, 0, width, crossings[k], y, width, 1, true);
			}
		}
	}
}
