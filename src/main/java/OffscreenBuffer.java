import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image, with a Graphics when the image is mutable, and an optional clip size anchored at
 * the top-left corner.
 */
public final class OffscreenBuffer
{
	Image image;
	Graphics graphics;
	int[] stateSnapshot;
	int[][] regions;

	// Offset and size of the clip region.
	int clipOffsetX;
	int clipOffsetY;
	int clipWidth;
	int clipHeight;

	public OffscreenBuffer(Image image)
	{
		this.image = image;
		// Immutable images get no Graphics, and setClip() then only records the size.
		if (image.isMutable())
		{
			graphics = image.getGraphics();
		}
	}
	
	public OffscreenBuffer(int width, int height)
	{
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}

	public OffscreenBuffer(int id)
	{
		this(Display2.getImage(id));
	}

	// Sets the clip region of the buffer, that is, the region that is actually used to draw to.
	// A width or height of zero removes the clip and uses the whole image.
	public final void setClip(int x, int y, int w, int h)
	{
		// The clip region always starts at the top-left corner of the image.
		clipOffsetX = 0;
		clipOffsetY = 0;
		clipWidth = w;
		clipHeight = h;

		if (image.isMutable())
		{
			if (isClipped())
				graphics.setClip(0, 0, w, h);
			else
				graphics.setClip(0, 0, image.getWidth(), image.getHeight());
		}
	}

	// Returns whether this buffer has a clip region.
	public final boolean isClipped() { return ! (clipWidth == 0 || clipHeight == 0); }

	// Returns height of clipping region of current backbuffer.
	public final int getHeight() { return this.clipHeight != 0 ? this.clipHeight : image.getHeight(); }

	public final void getRGB(int[] rgb, int offset, int scanLen, int x, int y, int w, int h)
	{
		// Changes coordinates by clipping offsets.
		if (isClipped())
		{
			x += clipOffsetX;
			y += clipOffsetY;
		}

		image.getRGB(rgb, offset, scanLen, x, y, w, h);
	}

	// Returns width of clipping region of current backbuffer.
	public final int getWidth() { return this.clipWidth != 0 ? this.clipWidth : image.getWidth(); }
}
