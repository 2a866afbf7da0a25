/*
 * Draws offscreen images, rectangles and polygons onto a MIDP Graphics target, applying a
 * per-renderer state of tint, flags, rotation, scale, translation, mask mode, blur radii and
 * color. When that state is neutral, draw hands the image straight to Graphics or the Nokia
 * DirectGraphics extension. Otherwise it reads the ARGB pixels and runs them through flip or
 * quarter-turn, tint, rotation or scaling, and box blur. The result goes to blitPixels, which
 * clips it and either draws it or adds it to, or subtracts it from, the target sprite's pixels.
 * Each stage's output is cached in the buffer's regions arrays, and a copy of the state
 * (stateSnapshot) lets later draws skip stages whose inputs did not change. pushState and popState
 * save and restore the state together with the Graphics and sprite, while fillPolygon
 * scan-converts polygons and buildTriangles flattens a closed cubic path into one.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    /**
     * Static scratch arrays shared by every renderer: slot 0 holds the quarter-turn copy, fillRect
     * corners and fill buffers, and the antialiased polygon buffer; slot 1 holds a cropped blit
     * source; slot 2 holds the mask target. Contents are only meaningful during the call that
     * filled them.
     */
    private static int[][] bufferPool = new int[4][];
    /**
     * Source size for the draw in progress; swapped after a quarter-turn transform so that later
     * stages see the turned dimensions.
     */
    private int width;
    private int height;
    // 0 mix color, 1 flags, 2 rotation, 3/4 scale, 5 sprite edits, 6 transform,
    // 7/8 translation, 9 mask mode, 10/11 blur radii, 12 color
    private int[] state;
    /**
     * Parallel stacks with one entry per pushState: the saved state array, its Graphics and its
     * sprite. statePool recycles state arrays returned by popState.
     */
    private Vector stateStack;
    private Vector graphicsStack;
    private Vector spriteStack;
    private Vector statePool;
    /**
     * Bounding box of the rotated, scaled sprite, in pixels: width, height and the top-left corner
     * relative to the sprite center, all filled by computeBounds.
     */
    private int boxWidth;
    private int boxHeight;
    private int originX;
    private int originY;
    /**
     * Rotated corner coordinates used by computeBounds, allocated on the first rotated draw that
     * has to resample.
     */
    private int[] xs;
    private int[] ys;
    /**
     * Buffer being drawn into after setSprite; mask modes 1 and 2 read its pixels back, and
     * setGraphics clears it.
     */
    private OffscreenBuffer sprite;
    /**
     * A 1x1 mutable image and its readback, used by getKeyColor to learn how the platform stores
     * the key color.
     */
    private static int[] probePixel;
    private static Graphics probeGraphics;
    private static Image probeImage;
    private Graphics graphics;
    /**
     * Edge tables for the scanline path of fillPolygon, grown to the vertex count and shared by
     * every renderer.
     */
    private static int[] activeEdges;
    private static int[] edgeYs;
    private static int[] edgeYEnds;
    private static int[] edgeXs;
    private static int[] edgeSlopes;
    private static int[] spanEdges;
    private static int[] edgeYList;
    /**
     * Flattened path vertices built by buildTriangles, as interleaved x,y pairs.
     */
    private static int[] strip;
    /**
     * Vertices after scale, rotation and translation, reused across fillPolygon calls and grown
     * when a polygon has more vertices.
     */
    private int[] screenX;
    private int[] screenY;

    /**
     * reset leaves translation, color and slots 5 and 6 at zero, so color starts with alpha 0 and
     * fillRect draws nothing until setColor is called.
     */
    public SpriteRenderer() {
        this.state = new int[13];
        this.reset();
    }

    /**
     * Replaces the slot only when it is empty or too small, so a smaller request reuses the larger
     * array and old contents stay in it. With slack, the new array is 20% larger (a request for
     * 1000 allocates 1200), which keeps slowly growing sizes from reallocating every time; no
     * contents are carried over.
     */
    private static void ensureBuffer(int slot, int size, boolean withSlack, int[][] buffers) {
        if (buffers[slot] == null || size > buffers[slot].length) {
            if (withSlack) {
                size = size * 120 / 100;
            }
            buffers[slot] = new int[size];
        }
    }

    public final void setRotation(int rotation) {
        this.state[2] = rotation;
    }

    /**
     * Picks the tinted copy in slot 1 whenever the mix color is not neutral, otherwise the
     * untinted pixels in slot 0.
     */
    private int[] selectBuffer(int[][] buffers) {
        if (this.state[0] != -8355712) {
            return buffers[1];
        }
        return buffers[0];
    }

    /**
     * Scales the sprite's half extents into doubled units (from -w to +w instead of -w/2 to +w/2)
     * and rotates the four corners. The extra factor of two is removed by the shift of 16 instead
     * of the 15 that fillPolygon uses for the same kind of sin/cos product. It then keeps the min
     * and max of the corners as the pixel box.
     */
    private void computeBounds(int angle, int scaleX, int scaleY) {
        int sin = FixedMath.sin(angle);
        int cos = FixedMath.cos(angle);
        int w = this.width;
        int h = this.height;
        int left = -w * scaleX >> 10;
        int right = left + ((w << 1) * scaleX >> 10);
        int top = -h * scaleY >> 10;
        int bottom = top + ((h << 1) * scaleY >> 10);
        this.xs[0] = left * cos - top * sin;
        this.ys[0] = top * cos + left * sin;
        this.xs[1] = right * cos - top * sin;
        this.ys[1] = top * cos + right * sin;
        this.xs[2] = right * cos - bottom * sin;
        this.ys[2] = bottom * cos + right * sin;
        this.xs[3] = left * cos - bottom * sin;
        this.ys[3] = bottom * cos + left * sin;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int corner = 4;
        while (--corner >= 0) {
            if (this.xs[corner] > maxX) {
                maxX = this.xs[corner];
            }
            if (this.xs[corner] < minX) {
                minX = this.xs[corner];
            }
            if (this.ys[corner] > maxY) {
                maxY = this.ys[corner];
            }
            if (this.ys[corner] < minY) {
                minY = this.ys[corner];
            }
        }
        minX >>= 16;
        minY >>= 16;
        maxX >>= 16;
        maxY >>= 16;
        // Max is made exclusive so that width equals max minus min. A zero width or height is
        // raised to 1, so the buffers sized from it are never empty.
        maxX = maxX + 1;
        maxY = maxY + 1;
        this.boxWidth = maxX - minX;
        if (this.boxWidth == 0) {
            this.boxWidth = 1;
        }
        this.boxHeight = maxY - minY;
        if (this.boxHeight == 0) {
            this.boxHeight = 1;
        }
        this.originX = minX;
        this.originY = minY;
    }

    public final int getBlurRadiusX() {
        return this.state[10];
    }

    public final int getBlurRadiusY() {
        return this.state[11];
    }

    /**
     * transform bits: 1 flips horizontally, 2 flips vertically, 4 and 0x10 turn a quarter in
     * opposite directions, and 8 turns a half. x and y are in untranslated coordinates; state[7]
     * and state[8] are added at the end.
     */
    public final void draw(OffscreenBuffer offscreenBuffer, int x, int y, int transform, int reserved) {
        // The fast path is taken only when no pixel work is needed: neutral tint, scale 1024 on
        // both axes, no rotation, mask mode 0 and blur radii of at most 1. Flags and color do not
        // affect this choice.
        boolean transformed = this.state[0] != -8355712 || this.state[3] != 1024 || this.state[4] != 1024 || this.state[2] != 0 || this.state[9] != 0 || this.state[10] > 1 || this.state[11] > 1;
        if (!transformed) {
            Image image = offscreenBuffer.image;
            int drawX = x + this.state[7];
            int drawY = y + this.state[8];
            // A clipped buffer shows only a sub-rectangle of its image. The current clip is
            // narrowed to that region, using swapped sizes for quarter turns, and restored after
            // drawing.
            boolean region = offscreenBuffer.isClipped();
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if (region) {
                clipX = this.graphics.getClipX();
                clipY = this.graphics.getClipY();
                clipWidth = this.graphics.getClipWidth();
                clipHeight = this.graphics.getClipHeight();
                int regionWidth;
                int regionHeight;
                if ((transform & 4) == 0 && (transform & 0x10) == 0) {
                    regionWidth = offscreenBuffer.clipWidth;
                    regionHeight = offscreenBuffer.clipHeight;
                } else {
                    regionWidth = offscreenBuffer.clipHeight;
                    regionHeight = offscreenBuffer.clipWidth;
                }
                // The region lies wholly outside the current clip, so there is nothing to draw and
                // the clip is left untouched.
                if (drawX + regionWidth <= clipX || drawY + regionHeight <= clipY || drawX >= clipX + clipWidth || drawY >= clipY + clipHeight) {
                    return;
                }
                this.graphics.clipRect(drawX, drawY, regionWidth, regionHeight);
            }
            if (transform == 0) {
                if (region) {
                    // Shifts the whole image so that the region's top-left, not the image's, lands
                    // on drawX and drawY.
                    drawX -= offscreenBuffer.clipOffsetX;
                    drawY -= offscreenBuffer.clipOffsetY;
                }
                this.graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                int manipulation = 0;
                if ((transform & 1) != 0) {
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                }
                if ((transform & 2) != 0) {
                    manipulation |= DirectGraphics.FLIP_VERTICAL;
                }
                // Only one rotation is honored: bit 4 wins over 8, and 8 over 0x10.
                if ((transform & 4) != 0) {
                    manipulation |= DirectGraphics.ROTATE_270;
                } else if ((transform & 8) != 0) {
                    manipulation |= DirectGraphics.ROTATE_180;
                } else if ((transform & 0x10) != 0) {
                    manipulation |= DirectGraphics.ROTATE_90;
                }
                if (region) {
                    // After a flip, the region's offset counts from the opposite edge. With image
                    // width 100, region offset 20 and width 30, the flipped region starts 100 - 50
                    // = 50 pixels from the left.
                    if ((transform & 1) != 0) {
                        drawX -= image.getWidth() - (offscreenBuffer.clipOffsetX + offscreenBuffer.clipWidth);
                    } else {
                        drawX -= offscreenBuffer.clipOffsetX;
                    }
                    if ((transform & 2) != 0) {
                        drawY -= image.getHeight() - (offscreenBuffer.clipOffsetY + offscreenBuffer.clipHeight);
                    } else {
                        drawY -= offscreenBuffer.clipOffsetY;
                    }
                }
                DirectUtils.getDirectGraphics(this.graphics).drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
            }
            if (region) {
                this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        // The cached stages stay valid only when every state slot except color matches the
        // snapshot taken at this buffer's last transformed draw.
        boolean dirty = true;
        int[] snapshot = offscreenBuffer.stateSnapshot;
        if (snapshot != null) {
            boolean changed = false;
            int slot = 13;
            while (--slot >= 0) {
                if (slot != 12 && snapshot[slot] != this.state[slot]) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                dirty = false;
            }
        }
        // Per-buffer caches: 0 is transformed source pixels, 1 is the tinted copy, 2 is rotated or
        // scaled output, 3 is blurred output and 4 is the summed-area table.
        int[][] regions = offscreenBuffer.regions;
        if (regions == null) {
            regions = new int[5][];
            offscreenBuffer.regions = regions;
        }
        this.width = offscreenBuffer.getWidth();
        this.height = offscreenBuffer.getHeight();
        // Pixels are reread when the buffer has no snapshot, when setSprite has counted edits to
        // it since (slot 5), or when the transform differs from the one cached.
        if (snapshot == null || snapshot[5] != 0 || transform != snapshot[6]) {
            ensureBuffer(0, this.width * this.height, false, regions);
            offscreenBuffer.getRGB(regions[0], 0, this.width, 0, 0, this.width, this.height);
            // Pixels of a mutable image that match the key color become fully transparent (0).
            // fillSurface paints that color, and the comparison uses the value the platform
            // actually stores.
            if (offscreenBuffer.image.isMutable()) {
                int[] source = regions[0];
                int keyColor = this.getKeyColor();
                int index = this.width * this.height;
                while (--index >= 0) {
                    if (source[index] == keyColor) {
                        source[index] = 0;
                    }
                }
            }
            int[] source = regions[0];
            int w = this.width;
            int h = this.height;
            if (transform != 0) {
                // Both flips together equal a half turn, done by reversing the whole array. With 4
                // pixels, middle is 2: index 3 swaps with 0 and index 2 with 1, then the loop
                // stops.
                if ((transform & 3) == 3) {
                    int front = 0;
                    int count = w * h;
                    int middle = count >> 1;
                    int back = count - 1;
                    while (back >= middle) {
                        int pixel = source[back];
                        source[back--] = source[front];
                        source[front++] = pixel;
                    }
                } else if ((transform & 1) != 0) {
                    // Mirrors each row by swapping its first half pixels with the last; afterwards
                    // pos is half pixels into the row, and adding w - half moves it to the next
                    // row start. With w = 5, half is 2 and pos steps on by 3.
                    int half = w >> 1;
                    int pos = 0;
                    int rows = h;
                    while (--rows >= 0) {
                        int mirror = pos + w - 1;
                        int end = pos + half;
                        while (pos < end) {
                            int pixel = source[pos];
                            source[pos++] = source[mirror];
                            source[mirror--] = pixel;
                        }
                        pos += w - half;
                    }
                } else if ((transform & 2) != 0) {
                    // Mirrors each column by swapping h/2 pairs, one from the top and one from the
                    // bottom, moving inward by a whole row each time.
                    int lastRow = (h - 1) * w;
                    int halfRows = (h >> 1) * w;
                    int column = w;
                    while (--column >= 0) {
                        int top = column;
                        int bottom = lastRow + column;
                        int end = top + halfRows;
                        while (top < end) {
                            int pixel = source[top];
                            source[top] = source[bottom];
                            source[bottom] = pixel;
                            top += w;
                            bottom -= w;
                        }
                    }
                }
                if ((transform & 8) != 0) {
                    int front = 0;
                    int count = w * h;
                    int middle = count >> 1;
                    int back = count - 1;
                    while (back >= middle) {
                        int pixel = source[back];
                        source[back--] = source[front];
                        source[front++] = pixel;
                    }
                } else if ((transform & 4) != 0 || (transform & 0x10) != 0) {
                    // A quarter turn changes the row length, so the pixels are first copied to
                    // shared scratch space and then written back in turned order.
                    ensureBuffer(0, w * h, true, bufferPool);
                    int[] copy = bufferPool[0];
                    int index = w * h;
                    while (--index >= 0) {
                        copy[index] = source[index];
                    }
                    int out = 0;
                    if ((transform & 4) != 0) {
                        // Output row r reads source column r from bottom to top, giving w rows of
                        // h pixels that form a clockwise quarter turn.
                        for (int column = 0; column < w; column++) {
                            int from = (h - 1) * w + column;
                            int rows = h;
                            while (--rows >= 0) {
                                source[out++] = copy[from];
                                from -= w;
                            }
                        }
                    } else {
                        // Output rows read source columns from the rightmost, top to bottom,
                        // giving the counter-clockwise quarter turn.
                        int column = w;
                        while (--column >= 0) {
                            int from = column;
                            int rows = h;
                            while (--rows >= 0) {
                                source[out++] = copy[from];
                                from += w;
                            }
                        }
                    }
                }
            }
            dirty = true;
        }
        // Swapped on every quarter-turn draw, including cached ones, because cached pixels are
        // already stored in turned layout.
        if ((transform & 4) != 0 || (transform & 0x10) != 0) {
            int swap = this.width;
            this.width = this.height;
            this.height = swap;
        }
        int imageWidth = this.width;
        int scaleX = this.state[3];
        int scaleY = this.state[4];
        // A scale that shrinks either side below one pixel draws nothing. For example, width 10 at
        // scale 51 gives 510 >> 10 = 0.
        int scaledWidth = imageWidth * scaleX >> 10;
        if (scaledWidth < 1) {
            return;
        }
        int imageHeight = this.height;
        int scaledHeight = imageHeight * scaleY >> 10;
        if (scaledHeight < 1) {
            return;
        }
        int rotation = this.state[2];
        int mixColor = this.state[0];
        // The tint is redone when earlier stages changed or the mix color differs from the one
        // cached.
        if (dirty || snapshot == null || mixColor != snapshot[0]) {
            if (mixColor != -8355712) {
                int[] source = regions[0];
                ensureBuffer(1, this.width * this.height, false, regions);
                int[] tinted = regions[1];
                int alpha = mixColor & 0xFF000000;
                // Each mix channel c maps to a shift of 2 * (c - 128), kept in place within the
                // packed int. Red 0xC0 adds 128, red 0x00 subtracts 256 and so forces 0, and 0xFF
                // gives 254, which is raised to 255 so that a full channel always saturates.
                int redShift = ((mixColor & 0xFF0000) - 0x800000) << 1;
                if (redShift == 0xFE0000) {
                    redShift = 0xFF0000;
                }
                int greenShift = ((mixColor & 0xFF00) - 0x8000) << 1;
                if (greenShift == 0xFE00) {
                    greenShift = 0xFF00;
                }
                int blueShift = ((mixColor & 0xFF) - 128) << 1;
                if (blueShift == 254) {
                    blueShift = 255;
                }
                // Fully transparent pixels stay 0; all others take the mix alpha in place of their
                // own.
                if (offscreenBuffer.image.isMutable()) {
                    int index = this.width * this.height;
                    while (--index >= 0) {
                        int pixel = source[index];
                        if ((pixel & 0xFF000000) == 0) {
                            tinted[index] = 0;
                            continue;
                        }
                        int red = (pixel & 0xFF0000) + redShift;
                        if (red > 0xFF0000) {
                            red = 0xFF0000;
                        } else if (red < 0) {
                            red = 0;
                        }
                        int green = (pixel & 0xFF00) + greenShift;
                        if (green > 0xFF00) {
                            green = 0xFF00;
                        } else if (green < 0) {
                            green = 0;
                        }
                        int blue = (pixel & 0xFF) + blueShift;
                        if (blue > 255) {
                            blue = 255;
                        } else if (blue < 0) {
                            blue = 0;
                        }
                        tinted[index] = alpha | red | green | blue;
                    }
                } else {
                    // Source alpha is scaled by the mix alpha over 256, with 255 treated as 256 so
                    // that an opaque mix leaves alpha unchanged. Source alpha 255 with mix alpha
                    // 128 gives 255 * 128 = 32640, whose high byte after the 16-bit shift is 127.
                    int alphaFactor = alpha >>> 24;
                    if (alphaFactor == 255) {
                        alphaFactor = 256;
                    }
                    int alphaScale = alphaFactor << 16;
                    int index = this.width * this.height;
                    while (--index >= 0) {
                        int pixel = source[index];
                        int red = (pixel & 0xFF0000) + redShift;
                        if (red > 0xFF0000) {
                            red = 0xFF0000;
                        } else if (red < 0) {
                            red = 0;
                        }
                        int green = (pixel & 0xFF00) + greenShift;
                        if (green > 0xFF00) {
                            green = 0xFF00;
                        } else if (green < 0) {
                            green = 0;
                        }
                        int blue = (pixel & 0xFF) + blueShift;
                        if (blue > 255) {
                            blue = 255;
                        } else if (blue < 0) {
                            blue = 0;
                        }
                        tinted[index] = (pixel >>> 24) * alphaScale & 0xFF000000 | red | green | blue;
                    }
                }
            }
            dirty = true;
        }
        int[] pixels = this.selectBuffer(regions);
        // A changed rotation or scale forces resampling even when the pixels themselves were
        // cached.
        if (snapshot == null || rotation != snapshot[2] || scaleX != snapshot[3] || scaleY != snapshot[4]) {
            dirty = true;
        }
        // Resamples by inverse mapping: each pixel of the box steps through source coordinates
        // using the negated angle. u and v carry 15 fraction bits and start from the source
        // center, (size << 14), so u >> 15 is a source column.
        if (rotation != 0) {
            if (dirty) {
                if (this.ys == null) {
                    this.xs = new int[4];
                    this.ys = new int[4];
                }
                int[] source = this.selectBuffer(regions);
                int sourceWidth = this.width;
                int sourceHeight = this.height;
                this.computeBounds(rotation, scaleX, scaleY);
                ensureBuffer(2, this.boxWidth * this.boxHeight, true, regions);
                int[] rotated = regions[2];
                int span = this.boxWidth;
                int sin = FixedMath.sin(-rotation);
                int cos = FixedMath.cos(-rotation);
                // Dividing by scale (in 1/1024 units) turns one destination pixel into the
                // matching source distance. At scale 2048, each destination step covers half a
                // source pixel.
                int rowStepX = (sin << 10) / scaleX;
                int columnStepY = (sin << 10) / scaleY;
                int columnStepX = (cos << 10) / scaleX;
                int rowStepY = (cos << 10) / scaleY;
                int rowU = this.originX * columnStepX - this.originY * rowStepX + (sourceWidth << 14);
                int rowV = this.originY * rowStepY + this.originX * columnStepY + (sourceHeight << 14);
                boolean filter = this.hasFlags(1);
                // With filtering, coordinates down to -1 pixel (-32768) are still sampled, because
                // sampleBilinear fades a column or row of -1 to transparent and so softens the
                // edge.
                int lowerBound = filter ? -32768 : 0;
                int out = 0;
                int rows = this.boxHeight;
                while (--rows >= 0) {
                    int u = rowU;
                    int v = rowV;
                    rowU -= rowStepX;
                    rowV += rowStepY;
                    int leading = 0;
                    int trailing = 0;
                    // count pixels at both ends of the row that map outside the source
                    for (int axis = 0; axis < 2; axis++) {
                        int skipStart = 0;
                        int skipEnd = 0;
                        int start = u;
                        int step = columnStepX;
                        int extent = sourceWidth;
                        if (axis == 1) {
                            start = v;
                            step = columnStepY;
                            extent = sourceHeight;
                        }
                        int upperBound = extent << 15;
                        if (start < lowerBound) {
                            skipStart = span;
                            if (step > 0) {
                                // Ceiling division gives how many steps it takes to reach the
                                // lower bound. Start -100 with step 30 gives 3, then -10 is still
                                // below, so 4. A start that is outside with a step moving away
                                // leaves the whole span out.
                                skipStart = -(start - lowerBound) / step;
                                if (start + skipStart * step < lowerBound) {
                                    skipStart++;
                                }
                            }
                        } else if (start >= upperBound) {
                            skipStart = span;
                            if (step < 0) {
                                skipStart = (start - upperBound) / -step;
                                if (start + skipStart * step >= upperBound) {
                                    skipStart++;
                                }
                            }
                        }
                        // Coordinate of the last pixel in the row, tested the same way from the
                        // other end.
                        int end = start + (span * step - step);
                        if (end < lowerBound) {
                            skipEnd = span;
                            if (step < 0) {
                                skipEnd = (end - lowerBound) / step;
                                if (end - skipEnd * step < lowerBound) {
                                    skipEnd++;
                                }
                            }
                        } else if (end >= upperBound) {
                            skipEnd = span;
                            if (step > 0) {
                                skipEnd = (end - upperBound) / step;
                                if (end - skipEnd * step >= upperBound) {
                                    skipEnd++;
                                }
                            }
                        }
                        // The larger count over the two axes wins. Once either count covers the
                        // whole row, the other axis cannot change the result, so the loop stops.
                        if (skipEnd > trailing) {
                            trailing = skipEnd;
                            if (skipEnd >= span) {
                                trailing = span;
                                break;
                            }
                        }
                        if (skipStart > leading) {
                            leading = skipStart;
                            if (skipStart >= span) {
                                leading = span;
                                break;
                            }
                        }
                    }
                    // If the outside pixels cover the row, the whole row is written as
                    // transparent; otherwise u and v skip ahead to the first inside pixel.
                    if (leading + trailing >= span) {
                        leading = 0;
                        trailing = span;
                    } else if (leading != 0) {
                        u += leading * columnStepX;
                        v += leading * columnStepY;
                    }
                    int rowEnd = out + span;
                    int spanStart = leading + out;
                    int spanEnd = rowEnd - trailing;
                    while (out < spanStart) {
                        rotated[out++] = 0;
                    }
                    if (!filter) {
                        while (out < spanEnd) {
                            // Nearest-neighbour sample: the integer parts of u and v index the
                            // row-major source.
                            rotated[out++] = source[(u >> 15) + (v >> 15) * sourceWidth];
                            u += columnStepX;
                            v += columnStepY;
                        }
                    } else {
                        while (out < spanEnd) {
                            // Dropping 7 of the 15 fraction bits leaves the 8 that sampleBilinear
                            // expects.
                            rotated[out++] = sampleBilinear(source, u >> 7, v >> 7, sourceWidth, sourceHeight);
                            u += columnStepX;
                            v += columnStepY;
                        }
                    }
                    while (out < rowEnd) {
                        rotated[out++] = 0;
                    }
                }
            } else {
                this.computeBounds(rotation, scaleX, scaleY);
            }
            // Places the box so that its center is the sprite center (x + w/2, y + h/2), scaled
            // and rotated about the origin, as fillPolygon does with vertices. The offsets are in
            // doubled units, which the shift by 16 halves, and half the box is subtracted.
            int sin = FixedMath.sin(rotation);
            int cos = FixedMath.cos(rotation);
            int offsetX = ((-x << 1) - this.width) * scaleX >> 10;
            int offsetY = ((-y << 1) - this.height) * scaleY >> 10;
            imageWidth = this.boxWidth;
            imageHeight = this.boxHeight;
            x = -(offsetX * cos - offsetY * sin + (imageWidth << 15) >> 16);
            y = -(offsetY * cos + offsetX * sin + (imageHeight << 15) >> 16);
            pixels = regions[2];
        } else if (scaleX != 1024 || scaleY != 1024) {
            ensureBuffer(2, scaledWidth * scaledHeight, true, regions);
            int[] scaled = regions[2];
            if (dirty) {
                // Source pixels per destination pixel, with 10 fraction bits. Scaling width 10 to
                // 20 gives 10240 / 20 = 512, half a pixel.
                int stepX = (imageWidth << 10) / scaledWidth;
                int stepY = (imageHeight << 10) / scaledHeight;
                int sourceY = 0;
                int out = 0;
                if (!this.hasFlags(1)) {
                    int rows = scaledHeight;
                    while (--rows >= 0) {
                        // Starts at the row's flat index in 10-bit fixed point, so sourceX >> 10
                        // indexes the pixel directly.
                        int sourceX = (sourceY >> 10) * imageWidth << 10;
                        int columns = scaledWidth;
                        while (--columns >= 0) {
                            scaled[out++] = pixels[sourceX >> 10];
                            sourceX += stepX;
                            // eight more pixels per pass while enough remain
                            if (columns > 8) {
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                scaled[out++] = pixels[sourceX >> 10];
                                sourceX += stepX;
                                columns -= 8;
                            }
                        }
                        sourceY += stepY;
                    }
                } else {
                    int rows = scaledHeight;
                    while (--rows >= 0) {
                        int sourceX = 0;
                        // The 10-bit positions become the 8 fraction bits that sampleBilinear
                        // expects.
                        int sampleY = sourceY >> 2;
                        int columns = scaledWidth;
                        while (--columns >= 0) {
                            scaled[out++] = sampleBilinear(pixels, sourceX >> 2, sampleY, imageWidth, imageHeight);
                            sourceX += stepX;
                        }
                        sourceY += stepY;
                    }
                }
            }
            pixels = scaled;
            imageWidth = scaledWidth;
            imageHeight = scaledHeight;
            // Scales the position about the origin, matching the placement used by the rotated
            // path.
            x = x * scaleX >> 10;
            y = y * scaleY >> 10;
        }
        if (this.state[10] > 1 || this.state[11] > 1) {
            if (dirty) {
                int radiusX = this.state[10];
                int radiusY = this.state[11];
                // Only one radius needs to exceed 1 to reach here; the other is raised to at least
                // 1. scale is 65536 divided by the window area, so rx 2 and ry 1 give a 5x3 window
                // and 65536 / 15 = 4369.
                if (radiusX < 1) {
                    radiusX = 1;
                }
                if (radiusY < 1) {
                    radiusY = 1;
                }
                int size = imageWidth * imageHeight;
                ensureBuffer(3, size, true, regions);
                ensureBuffer(4, size, true, regions);
                int[] blurred = regions[3];
                int[] sums = regions[4];
                int scale = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));
                // Cleared because each channel is ORed into place below.
                int index = size;
                while (--index >= 0) {
                    blurred[index] = 0;
                }
                // box blur per 8-bit channel using a summed-area table
                for (int shift = 0; shift <= 24; shift += 8) {
                    // Builds the table so that each entry is the channel total over the rectangle
                    // from (0,0) to that pixel. The first row is a running sum, each later row
                    // starts from the value above, and the other entries add left and above and
                    // subtract the diagonal.
                    sums[0] = pixels[0] >>> shift & 0xFF;
                    int pos = 1;
                    int rowEnd = imageWidth;
                    for (; pos < rowEnd; pos++) {
                        sums[pos] = (pixels[pos] >>> shift & 0xFF) + sums[pos - 1];
                    }
                    int rows = imageHeight;
                    while (--rows >= 1) {
                        sums[pos] = (pixels[pos] >>> shift & 0xFF) + sums[pos - imageWidth];
                        pos++;
                        rowEnd = pos + imageWidth - 1;
                        for (; pos < rowEnd; pos++) {
                            sums[pos] = (pixels[pos] >>> shift & 0xFF) + sums[pos - 1] - sums[pos - imageWidth - 1] + sums[pos - imageWidth];
                        }
                    }
                    int out = 0;
                    for (int row = 0; row < imageHeight; row++) {
                        int top = row - radiusY;
                        if (top < 0) {
                            top = 0;
                        }
                        int bottom = row + radiusY;
                        if (bottom >= imageHeight) {
                            bottom = imageHeight - 1;
                        }
                        int topOffset = top * imageWidth;
                        int bottomOffset = bottom * imageWidth;
                        for (int column = 0; column < imageWidth; column++) {
                            int left = column - radiusX;
                            if (left < 0) {
                                left = 0;
                            }
                            int right = column + radiusX;
                            if (right >= imageWidth) {
                                right = imageWidth - 1;
                            }
                            // The four-entry difference gives the channel total over columns
                            // left+1..right and rows top+1..bottom. Windows are clipped at the
                            // borders while scale stays at the full window area.
                            int sum = sums[right + bottomOffset] + sums[left + topOffset] - sums[left + bottomOffset] - sums[right + topOffset];
                            blurred[out++] |= sum * scale >> 16 << shift;
                        }
                    }
                }
                pixels = blurred;
            } else {
                pixels = regions[3];
            }
        }
        // Translation is added only here; every stage above works in untranslated coordinates.
        this.blitPixels(pixels, this.state[7] + x, this.state[8] + y, imageWidth, imageHeight);
        // The snapshot records an edit count of 0 and this transform, so later draws can compare
        // against it; the array is allocated once and then overwritten in place.
        this.state[5] = 0;
        this.state[6] = transform;
        int[] current = this.state;
        if (current != null) {
            int length = current.length;
            if (offscreenBuffer.stateSnapshot == null) {
                offscreenBuffer.stateSnapshot = new int[length];
            }
            int index = length;
            while (--index >= 0) {
                offscreenBuffer.stateSnapshot[index] = current[index];
            }
        } else {
            offscreenBuffer.stateSnapshot = null;
        }
    }

    /**
     * Clips to the current clip, with its origin clamped to 0 so negative screen coordinates are
     * never drawn. skipX and skipY then count the hidden pixels at the left and top of source.
     */
    private void blitPixels(int[] source, int x, int y, int areaWidth, int areaHeight) {
        if (areaWidth > 0 && areaHeight > 0) {
            int clipX = this.graphics.getClipX();
            int clipRight = clipX + this.graphics.getClipWidth();
            if (clipRight <= 0) {
                return;
            }
            int clipY = this.graphics.getClipY();
            int clipBottom = clipY + this.graphics.getClipHeight();
            if (clipBottom <= 0) {
                return;
            }
            if (clipY < 0) {
                clipY = 0;
            }
            if (clipX < 0) {
                clipX = 0;
            }
            if (x < clipRight && y < clipBottom && x + areaWidth > clipX && y + areaHeight > clipY) {
                int drawX = x;
                int drawY = y;
                int skipX = 0;
                int skipY = 0;
                int drawWidth = areaWidth;
                int drawHeight = areaHeight;
                if (drawX + areaWidth > clipRight) {
                    drawWidth -= drawX + areaWidth - clipRight;
                }
                if (drawX < clipX) {
                    skipX = 0 - (drawX - clipX);
                    drawWidth += drawX - clipX;
                    drawX = clipX;
                }
                if (drawY + areaHeight > clipBottom) {
                    drawHeight -= drawY + areaHeight - clipBottom;
                }
                if (drawY < clipY) {
                    skipY = 0 - (drawY - clipY);
                    drawHeight += drawY - clipY;
                    drawY = clipY;
                }
                // If drawRGB's reads would run past the end of source, the visible rectangle is
                // first packed into scratch slot 1 with row length drawWidth.
                if (skipX + skipY * areaWidth + drawHeight * areaWidth > source.length) {
                    ensureBuffer(1, drawWidth * drawHeight, true, bufferPool);
                    int[] cropped = bufferPool[1];
                    int from = skipX + skipY * areaWidth;
                    int gap = areaWidth - drawWidth;
                    int out = 0;
                    int rows = drawHeight;
                    while (--rows >= 0) {
                        int end = from + drawWidth;
                        while (from < end) {
                            cropped[out++] = source[from++];
                        }
                        from += gap;
                    }
                    skipX = 0;
                    skipY = 0;
                    areaWidth = drawWidth;
                    source = cropped;
                }
                int maskMode = this.state[9];
                // Mode 0 lets drawRGB blend using each pixel's alpha.
                if (maskMode == 0) {
                    this.graphics.drawRGB(source, skipY * areaWidth + skipX, areaWidth, drawX, drawY, drawWidth, drawHeight, true);
                    return;
                }
                // Modes 1 and 2 need the target's pixels, so nothing is drawn without a sprite.
                if (this.sprite == null) {
                    return;
                }
                ensureBuffer(2, areaWidth * areaHeight, true, bufferPool);
                int[] target = bufferPool[2];
                // Reads the destination under the draw rectangle into the same layout, offset and
                // row length as source, so matching indexes pair up.
                this.sprite.getRGB(target, skipY * areaWidth + skipX, areaWidth, drawX, drawY, drawWidth, drawHeight);
                // Mode 1 adds source color weighted by its alpha to the destination, clamping each
                // channel. Red and blue share one multiply: red 0x80 at alpha 0x80 adds 0x40.
                if (maskMode == 1) {
                    int index = areaWidth * areaHeight;
                    while (--index >= 0) {
                        int base = target[index];
                        int pixel = source[index];
                        int alpha = pixel >>> 24;
                        int redBlue = (pixel & 0xFF00FF) * alpha >> 8;
                        int red = (base & 0xFF0000) + (redBlue & 0xFF0000);
                        if (red > 0xFF0000) {
                            red = 0xFF0000;
                        }
                        int green = (base & 0xFF00) + ((pixel & 0xFF00) * alpha >> 8 & 0xFF00);
                        if (green > 0xFF00) {
                            green = 0xFF00;
                        }
                        int blue = (base & 0xFF) + (redBlue & 0xFF);
                        if (blue > 255) {
                            blue = 255;
                        }
                        target[index] = red | green | blue;
                    }
                } else {
                    // Other modes subtract the alpha-weighted source color instead, clamping each
                    // channel at 0.
                    int index = areaWidth * areaHeight;
                    while (--index >= 0) {
                        int base = target[index];
                        int pixel = source[index];
                        int alpha = pixel >>> 24;
                        int redBlue = (pixel & 0xFF00FF) * alpha >> 8;
                        int red = (base & 0xFF0000) - (redBlue & 0xFF0000);
                        if (red < 0) {
                            red = 0;
                        }
                        int green = (base & 0xFF00) - ((pixel & 0xFF00) * alpha >> 8 & 0xFF00);
                        if (green < 0) {
                            green = 0;
                        }
                        int blue = (base & 0xFF) - (redBlue & 0xFF);
                        if (blue < 0) {
                            blue = 0;
                        }
                        target[index] = red | green | blue;
                    }
                }
                // The combined pixels carry no alpha, so drawRGB is told to draw them opaque.
                this.graphics.drawRGB(target, skipY * areaWidth + skipX, areaWidth, drawX, drawY, drawWidth, drawHeight, false);
            }
        }
    }

    public final int getRotation() {
        return this.state[2];
    }

    public final int getMixColor() {
        return this.state[0];
    }

    public final int getScaleX() {
        return this.state[3];
    }

    public final int getScaleY() {
        return this.state[4];
    }

    public final void setScale(int scaleX, int scaleY) {
        this.state[3] = scaleX;
        this.state[4] = scaleY;
    }

    public final void setMaskMode(int mode) {
        this.state[9] = mode;
    }

    public final int getMaskMode() {
        return this.state[9];
    }

    /**
     * Restores neutral values; translation, color and slots 5 and 6 are kept.
     */
    public final void reset() {
        this.state[0] = -8355712;
        this.state[2] = 0;
        this.setScale(1024, 1024);
        this.setMaskMode(0);
        this.state[10] = 0;
        this.state[11] = 0;
        this.state[1] = 0;
    }

    /**
     * Color alpha 0 draws nothing. With rotation, the rectangle becomes a polygon whose corners
     * are inclusive (x + w - 1) and goes through fillPolygon, which applies scale, rotation and
     * translation. Otherwise the position and size are scaled about the origin (x 10 at scale 2048
     * gives 20) and translated. Opaque rectangles use Graphics directly; translucent ones are
     * blitted from a solid buffer, which also applies the mask mode.
     */
    public final void fillRect(int x, int y, int rectWidth, int rectHeight) {
        int color = this.state[12];
        int alpha = color >>> 24;
        if (alpha == 0) {
            return;
        }
        if (this.getRotation() != 0) {
            ensureBuffer(0, 8, false, bufferPool);
            int[] corners = bufferPool[0];
            corners[0] = x;
            corners[1] = y;
            corners[2] = x + rectWidth - 1;
            corners[3] = y;
            corners[4] = corners[2];
            corners[5] = y + rectHeight - 1;
            corners[6] = x;
            corners[7] = corners[5];
            this.fillPolygon(corners, 0, 4);
            return;
        }
        int scaleX = this.getScaleX();
        int scaleY = this.getScaleY();
        int left = (x * scaleX >> 10) + this.state[7];
        int top = (y * scaleY >> 10) + this.state[8];
        int scaledWidth = rectWidth * scaleX >> 10;
        int scaledHeight = rectHeight * scaleY >> 10;
        if (alpha == 255) {
            this.graphics.fillRect(left, top, scaledWidth, scaledHeight);
            return;
        }
        int size = scaledWidth * scaledHeight;
        ensureBuffer(0, size, true, bufferPool);
        int[] buffer = bufferPool[0];
        int index = size;
        while (--index >= 0) {
            buffer[index] = color;
        }
        this.blitPixels(buffer, left, top, scaledWidth, scaledHeight);
    }

    /**
     * Kept in state for the ARGB paths and also given to Graphics for the direct ones.
     */
    public final void setColor(int color) {
        this.state[12] = color;
        this.graphics.setColor(color);
    }

    public final void setMixColor(int color) {
        this.state[0] = color;
    }

    /**
     * Graphics is set first because setGraphics clears sprite. Bumping the buffer's edit count
     * makes its next transformed draw reread pixels that may now be drawn over.
     */
    public final void setSprite(OffscreenBuffer offscreenBuffer) {
        this.setGraphics(offscreenBuffer.graphics);
        this.sprite = offscreenBuffer;
        int[] snapshot = offscreenBuffer.stateSnapshot;
        if (snapshot != null) {
            snapshot[5] = snapshot[5] + 1;
        }
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        this.sprite = null;
    }

    /**
     * Paints the key color into a 1x1 mutable image and reads it back, so comparisons use the
     * stored value, which can differ from the constant on displays with fewer color bits. The
     * readback is kept in static fields after the first call.
     */
    private int getKeyColor() {
        if (probePixel == null) {
            int color = 16711935;
            color |= -16777216;
            if (probePixel == null) {
                probePixel = new int[1];
                probeImage = Image.createImage(1, 1);
                probeGraphics = probeImage.getGraphics();
            }
            probeGraphics.setColor(color);
            probeGraphics.fillRect(0, 0, 1, 1);
            probeImage.getRGB(probePixel, 0, 1, 0, 0, 1, 1);
        }
        return probePixel[0];
    }

    public final void setTranslation(int x, int y) {
        this.state[7] = x;
        this.state[8] = y;
    }

    public final int getTranslationX() {
        return this.state[7];
    }

    public final int getTranslationY() {
        return this.state[8];
    }

    /**
     * u and v are pixel positions with 8 fraction bits; x or y may be -1, which rotation allows
     * with filtering. A neighbour outside the image takes the nearest inside pixel's color with
     * alpha 0, so edges fade to transparent without darkening toward black.
     */
    private static int sampleBilinear(int[] pixels, int u, int v, int imageWidth, int imageHeight) {
        int x = u >> 8;
        int y = v >> 8;
        int index = y * imageWidth + x;
        int topLeft;
        int topRight;
        int bottomRight;
        int bottomLeft;
        if (x != -1 && y != -1) {
            topLeft = pixels[index];
            if (x < imageWidth - 1) {
                topRight = pixels[index + 1];
            } else {
                topRight = topLeft & 0xFFFFFF;
            }
            bottomRight = topRight & 0xFFFFFF;
            bottomLeft = topLeft & 0xFFFFFF;
            if (y < imageHeight - 1) {
                int below = index + imageWidth;
                if (x < imageWidth - 1) {
                    bottomRight = pixels[below + 1];
                }
                bottomLeft = pixels[below];
            }
        } else if (x == -1) {
            index++;
            if (y == -1) {
                bottomRight = pixels[index + imageWidth];
                int transparent = bottomRight & 0xFFFFFF;
                bottomLeft = transparent;
                topRight = transparent;
                topLeft = transparent;
            } else {
                topRight = pixels[index];
                bottomRight = topRight & 0xFFFFFF;
                topLeft = bottomRight;
                if (y < imageHeight - 1) {
                    bottomRight = pixels[index + imageWidth];
                }
                bottomLeft = bottomRight & 0xFFFFFF;
            }
        } else {
            // Row -1 with column 0 or more: only the row below is real.
            int below = index + imageWidth;
            bottomLeft = pixels[below];
            bottomRight = bottomLeft & 0xFFFFFF;
            topLeft = bottomRight;
            if (x < imageWidth - 1) {
                bottomRight = pixels[below + 1];
            }
            topRight = bottomRight & 0xFFFFFF;
        }
        // Interpolates down the left and right columns and then across. Red and blue share one
        // packed int masked to 0xFF00FF, and green and alpha are done separately. Halfway between
        // alpha 255 and 0 gives 127.
        int fractionY = v & 0xFF;
        int fractionX = u & 0xFF;
        int alphaTop = topLeft >>> 24;
        int alphaLeft = alphaTop + (((bottomLeft >>> 24) - alphaTop) * fractionY >> 8);
        int alphaTopRight = topRight >>> 24;
        int alpha = alphaLeft + ((alphaTopRight + (((bottomRight >>> 24) - alphaTopRight) * fractionY >> 8) - alphaLeft) * fractionX >> 8) << 24;
        int redBlueTop = topLeft & 0xFF00FF;
        int redBlueLeft = redBlueTop + (((bottomLeft & 0xFF00FF) - redBlueTop) * fractionY >> 8) & 0xFF00FF;
        int redBlueTopRight = topRight & 0xFF00FF;
        int redBlueRight = redBlueTopRight + (((bottomRight & 0xFF00FF) - redBlueTopRight) * fractionY >> 8) & 0xFF00FF;
        int result = alpha | (redBlueLeft + ((redBlueRight - redBlueLeft) * fractionX >> 8) & 0xFF00FF);
        int greenTop = topLeft & 0xFF00;
        int greenLeft = greenTop + (((bottomLeft & 0xFF00) - greenTop) * fractionY >> 8);
        int greenTopRight = topRight & 0xFF00;
        int greenRight = greenTopRight + (((bottomRight & 0xFF00) - greenTopRight) * fractionY >> 8);
        return result | (greenLeft + ((greenRight - greenLeft) * fractionX >> 8) & 0xFF00);
    }

    public final int getFlags() {
        return this.state[1];
    }

    /**
     * True only when every bit asked for is set. Bit 1 selects bilinear filtering in draw, and bit
     * 2 selects antialiasing in fillPolygon.
     */
    private boolean hasFlags(int flags) {
        if ((this.state[1] & flags) == flags) {
            return true;
        }
        return false;
    }

    public final void setFlags(int flags) {
        this.state[1] = flags;
    }

    /**
     * Needs a matching pushState. Values are copied into the live array and the saved array goes
     * back to the pool; sprite is restored after setGraphics clears it, and setColor reapplies the
     * color to the restored Graphics.
     */
    public final void popState() {
        int top = this.stateStack.size() - 1;
        int[] saved = (int[]) this.stateStack.elementAt(top);
        this.stateStack.removeElementAt(top);
        int slot = 13;
        while (--slot >= 0) {
            this.state[slot] = saved[slot];
        }
        this.statePool.addElement(saved);
        this.setGraphics((Graphics) this.graphicsStack.elementAt(top));
        this.graphicsStack.removeElementAt(top);
        this.sprite = (OffscreenBuffer) this.spriteStack.elementAt(top);
        this.spriteStack.removeElementAt(top);
        this.setColor(this.state[12]);
    }

    /**
     * The live array itself is pushed and work continues on a copy, so setters after this call
     * never touch the saved values. Recycled arrays come from statePool before any new one is
     * allocated.
     */
    public final void pushState() {
        if (this.stateStack == null) {
            this.stateStack = new Vector();
            this.statePool = new Vector();
            this.graphicsStack = new Vector();
            this.spriteStack = new Vector();
        }
        this.stateStack.addElement(this.state);
        this.graphicsStack.addElement(this.graphics);
        this.spriteStack.addElement(this.sprite);
        int[] copy;
        if (this.statePool.size() > 0) {
            copy = (int[]) this.statePool.elementAt(0);
            this.statePool.removeElementAt(0);
        } else {
            copy = new int[13];
        }
        int slot = 13;
        while (--slot >= 0) {
            copy[slot] = this.state[slot];
        }
        this.state = copy;
    }

    /**
     * Matches when the buffer has a snapshot and slots 0 to 6 agree (tint, flags, rotation, scale,
     * edit count, transform). Translation, mask mode, blur and color are ignored.
     */
    public final boolean isStateCompatible(OffscreenBuffer offscreenBuffer) {
        int[] snapshot = offscreenBuffer.stateSnapshot;
        if (snapshot == null) {
            return false;
        }
        int slot = 13;
        while (--slot >= 0) {
            switch (slot) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: {
                    continue;
                }
            }
            if (this.state[slot] == snapshot[slot]) continue;
            return false;
        }
        return true;
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final void setClip(int x, int y, int clipWidth, int clipHeight) {
        this.graphics.setClip(x, y, clipWidth, clipHeight);
    }

    /**
     * Intersects with the current clip. Rectangles that only touch or do not overlap leave an
     * empty clip at the old clip origin.
     */
    public final void clipRect(int x, int y, int rectWidth, int rectHeight) {
        int clipX = this.graphics.getClipX();
        int clipY = this.graphics.getClipY();
        int clipWidth = this.graphics.getClipWidth();
        int clipHeight = this.graphics.getClipHeight();
        if (x + rectWidth > clipX && y + rectHeight > clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
            int right = x + rectWidth;
            if (right > clipX + clipWidth) {
                right = clipX + clipWidth;
            }
            if (x < clipX) {
                x = clipX;
            }
            int bottom = y + rectHeight;
            if (bottom > clipY + clipHeight) {
                bottom = clipY + clipHeight;
            }
            if (y < clipY) {
                y = clipY;
            }
            this.graphics.setClip(x, y, right - x, bottom - y);
            return;
        }
        this.graphics.setClip(clipX, clipY, 0, 0);
    }

    /**
     * points holds count interleaved x,y pairs starting at offset. Each pair is scaled by 1/1024,
     * rotated about the origin with sin and cos as 15-bit fractions, and translated.
     */
    public final void fillPolygon(int[] points, int offset, int count) {
        int scaleX = this.getScaleX();
        int scaleY = this.getScaleY();
        int translateX = this.state[7];
        int translateY = this.state[8];
        if (this.screenX == null || this.screenX.length < count) {
            this.screenX = new int[count];
            this.screenY = new int[count];
        }
        int rotation = this.getRotation();
        int sin = FixedMath.sin(rotation);
        int cos = FixedMath.cos(rotation);
        int index = offset;
        for (int point = 0; point < count; point++) {
            int px = points[index++] * scaleX >> 10;
            int py = points[index++] * scaleY >> 10;
            this.screenX[point] = (px * cos - py * sin >> 15) + translateX;
            this.screenY[point] = (py * cos + px * sin >> 15) + translateY;
        }
        // With no tint, antialias flag, mask or blur, DirectGraphics fills the shape with the ARGB
        // color. Otherwise the shape is scan-converted below; without antialiasing the spans go
        // straight to Graphics, so tint, mask and blur do not apply to them.
        boolean direct = this.getMixColor() == -8355712 && !this.hasFlags(2) && this.state[9] == 0 && this.state[10] <= 1 && this.state[11] <= 1;
        if (direct) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
            if (count == 3) {
                directGraphics.fillTriangle(this.screenX[0], this.screenY[0], this.screenX[1], this.screenY[1], this.screenX[2], this.screenY[2], this.state[12]);
                return;
            }
            directGraphics.fillPolygon(this.screenX, 0, this.screenY, 0, count, this.state[12]);
            return;
        }
        boolean antialias = this.hasFlags(2);
        if (activeEdges == null || count > activeEdges.length) {
            activeEdges = new int[count];
            edgeYs = new int[count];
            edgeYEnds = new int[count];
            edgeXs = new int[count];
            edgeSlopes = new int[count];
            edgeYList = new int[count];
        }
        if (antialias && (spanEdges == null || count > spanEdges.length)) {
            spanEdges = new int[count];
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int bufferWidth = 0;
        int bufferHeight = 0;
        int color;
        if (antialias) {
            color = this.state[12] | 0xFF000000;
        } else {
            color = 0;
        }
        int[] buffer = null;
        // Antialiased fills draw into an ARGB buffer covering the vertex bounds, with coordinates
        // made relative to minX and minY, and blit it once at the end.
        if (antialias) {
            for (int point = 0; point < count; point++) {
                int px = this.screenX[point];
                if (px > maxX) {
                    maxX = px;
                }
                if (px < minX) {
                    minX = px;
                }
                int py = this.screenY[point];
                if (py > maxY) {
                    maxY = py;
                }
                if (py < minY) {
                    minY = py;
                }
            }
            bufferHeight = maxY - minY + 1;
            bufferWidth = maxX - minX + 1;
            ensureBuffer(0, bufferWidth * bufferHeight, true, bufferPool);
            buffer = bufferPool[0];
        }
        // Edge x positions use 16.16 fixed point. edgeSlopes briefly holds the next vertex's x
        // before becoming a slope.
        for (int edge = 0; edge < count; edge++) {
            if (antialias) {
                edgeXs[edge] = this.screenX[edge] - minX << 16;
                edgeYs[edge] = this.screenY[edge] - minY;
            } else {
                edgeXs[edge] = this.screenX[edge] << 16;
                edgeYs[edge] = this.screenY[edge];
            }
        }
        for (int edge = 0; edge < count; edge++) {
            int next = edge + 1;
            if (next == count) {
                next = 0;
            }
            edgeYEnds[edge] = edgeYs[next];
            edgeSlopes[edge] = edgeXs[next];
        }
        int yCount = 0;
        for (int edge = 0; edge < count; edge++) {
            int dy = edgeYEnds[edge] - edgeYs[edge];
            // Edges are turned to run top to bottom, and the slope becomes x change per scanline.
            // A horizontal edge keeps dy 0 and is never active, because its start and end rows are
            // equal.
            if (dy != 0) {
                if (dy < 0) {
                    int swap = edgeYs[edge];
                    edgeYs[edge] = edgeYEnds[edge];
                    edgeYEnds[edge] = swap;
                    swap = edgeXs[edge];
                    edgeXs[edge] = edgeSlopes[edge];
                    edgeSlopes[edge] = swap;
                    dy = -dy;
                }
                edgeSlopes[edge] -= edgeXs[edge];
                edgeSlopes[edge] /= dy;
            }
            // Collects the distinct vertex rows; between two neighbouring rows the set of active
            // edges stays the same.
            int startY = edgeYs[edge];
            int endY = edgeYEnds[edge];
            boolean hasStart = false;
            boolean hasEnd = false;
            int listed = yCount;
            while (--listed >= 0) {
                if (edgeYList[listed] == startY) {
                    hasStart = true;
                }
                if (edgeYList[listed] == endY) {
                    hasEnd = true;
                }
            }
            if (!hasStart) {
                edgeYList[yCount++] = startY;
            }
            if (!hasEnd) {
                edgeYList[yCount++] = endY;
            }
        }
        for (int first = 0; first < yCount; first++) {
            for (int second = first + 1; second < yCount; second++) {
                if (edgeYList[first] > edgeYList[second]) {
                    int swap = edgeYList[first];
                    edgeYList[first] = edgeYList[second];
                    edgeYList[second] = swap;
                }
            }
        }
        int y = edgeYList[0];
        int nextY = 1;
        int lastActive = -1;
        // Each pass handles one band. Edges are active from their top row up to, but not
        // including, their bottom row, and are ordered by x, with slope breaking ties, so they
        // pair up as left and right span edges.
        do {
            int active = 0;
            int edge = count;
            while (--edge >= 0) {
                if (edgeYs[edge] <= y && edgeYEnds[edge] > y) {
                    activeEdges[active++] = edge;
                }
            }
            // Saved span ends from the previous row only line up when the active count is
            // unchanged, so they are cleared when it changes.
            if (antialias && active != lastActive) {
                int slot = active;
                while (--slot >= 0) {
                    spanEdges[slot] = Integer.MAX_VALUE;
                }
                lastActive = active;
            }
            for (int first = 0; first < active; first++) {
                for (int second = first + 1; second < active; second++) {
                    int firstEdge = activeEdges[first];
                    int firstX = edgeXs[firstEdge];
                    int secondEdge = activeEdges[second];
                    int secondX = edgeXs[secondEdge];
                    if (firstX > secondX || firstX == secondX && edgeSlopes[firstEdge] > edgeSlopes[secondEdge]) {
                        activeEdges[second] = firstEdge;
                        activeEdges[first] = secondEdge;
                    }
                }
            }
            int endY = edgeYList[nextY++];
            // The last band runs one more row so the bottom vertex row is filled.
            if (nextY == yCount) {
                endY++;
            }
            for (; y < endY; y++) {
                int previousRight = Integer.MIN_VALUE;
                if (antialias) {
                    int pos = y * bufferWidth;
                    int end = pos + bufferWidth;
                    while (pos < end) {
                        buffer[pos++] = 0;
                    }
                }
                int slot = 0;
                while (slot < active) {
                    int leftEdge = activeEdges[slot++];
                    int leftX = edgeXs[leftEdge];
                    int rightEdge = activeEdges[slot++];
                    int rightX = edgeXs[rightEdge];
                    // Rounds x to the nearest pixel (5.5 gives 6); the right end is exclusive. A
                    // span never starts before the previous span's end, so pixels are not filled
                    // twice on one row.
                    int spanStart = (leftX >> 16) + ((leftX & 0xFFFF) >> 15);
                    int spanEnd = (rightX >> 16) + ((rightX & 0xFFFF) >> 15) + 1;
                    if (spanStart < previousRight) {
                        spanStart = previousRight;
                    }
                    previousRight = spanEnd;
                    if (antialias) {
                        int leftSlot = slot - 2;
                        int rightSlot = slot - 1;
                        int pos = y * bufferWidth + spanStart;
                        int end = pos + (spanEnd - spanStart);
                        while (pos < end) {
                            buffer[pos++] = color;
                        }
                        // fade the step between this row's span and the previous row's
                        if (spanEdges[leftSlot] != Integer.MAX_VALUE) {
                            int delta = spanStart - spanEdges[leftSlot];
                            if (delta < 0) {
                                fadeEdge(buffer, (y - 1) * bufferWidth + spanStart, -delta, color, true);
                            } else if (delta > 0) {
                                fadeEdge(buffer, y * bufferWidth + spanEdges[leftSlot], delta, color, true);
                            }
                        }
                        if (spanEdges[rightSlot] != Integer.MAX_VALUE) {
                            int delta = spanEnd - spanEdges[rightSlot];
                            if (delta < 0) {
                                fadeEdge(buffer, y * bufferWidth + spanEnd, -delta, color, false);
                            } else if (delta > 0) {
                                fadeEdge(buffer, (y - 1) * bufferWidth + spanEdges[rightSlot], delta, color, false);
                            }
                        }
                        spanEdges[leftSlot] = spanStart;
                        spanEdges[rightSlot] = spanEnd;
                    } else {
                        this.graphics.fillRect(spanStart, y, spanEnd - spanStart, 1);
                    }
                    edgeXs[leftEdge] += edgeSlopes[leftEdge];
                    edgeXs[rightEdge] += edgeSlopes[rightEdge];
                }
            }
        } while (nextY < yCount);
        if (antialias) {
            this.blitPixels(buffer, minX, minY, bufferWidth, bufferHeight);
        }
    }

    /**
     * A single pixel gets half alpha (0x80). Longer runs step in 65535 / (length + 1) increments
     * and never reach 0 or full, so length 3 gives alphas 63, 127 and 191. Values are ORed into
     * the pixels, so already filled pixels stay opaque.
     */
    private static void fadeEdge(int[] pixels, int index, int length, int color, boolean rising) {
        int rgb = color & 0xFFFFFF;
        if (length == 1) {
            pixels[index] |= 0x80000000 | rgb;
            return;
        }
        int step = 65535 / (length + 1);
        int start = 0;
        if (!rising) {
            start = 65535;
            step = -step;
        }
        int alpha = start + step;
        int end = length + index;
        while (index < end) {
            pixels[index++] |= alpha >> 8 << 24 | rgb;
            alpha += step;
        }
    }

    /**
     * Reads nodes of 6 ints from index 3: anchor x,y, incoming control and outgoing control. Each
     * segment runs from a node's anchor through its outgoing control and the next node's incoming
     * control, and the last wraps to the first to close the path. Pass 0 counts vertices and pass
     * 1 writes them, then the whole strip is filled as one polygon.
     */
    public final void buildTriangles(int[] path, int offset, int count) {
        int total = 0;
        int out = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1 && (strip == null || strip.length < total << 1)) {
                strip = new int[total << 1];
            }
            int pos = 3;
            for (int segment = 0; segment < count; segment++) {
                int startX = path[pos];
                int startY = path[pos + 1];
                int controlX1 = path[pos + 4];
                int controlY1 = path[pos + 5];
                int next = pos + 6;
                pos = next;
                if (segment == count - 1) {
                    next = 3;
                }
                int controlX2 = path[next + 2];
                int controlY2 = path[next + 3];
                int endX = path[next];
                int endY = path[next + 1];
                // Controls that coincide with the anchors make a straight edge, which needs only
                // its start vertex because the next segment supplies the end.
                if (startX == controlX1 && startY == controlY1 && controlX2 == endX && controlY2 == endY) {
                    if (pass == 0) {
                        total++;
                    } else {
                        // The short cast wraps coordinates outside the 16-bit range.
                        strip[out++] = (short) startX;
                        strip[out++] = (short) startY;
                    }
                } else {
                    int length = approxDistance(startX - controlX1, startY - controlY1) + approxDistance(controlX1 - controlX2, controlY1 - controlY2) + approxDistance(controlX2 - endX, controlY2 - endY);
                    // About one vertex per 8 units of control-polygon length, and at least one. t
                    // starts at 0 and steps by 32768 / steps, so the end point comes from the next
                    // segment.
                    int steps = length > 8 ? length / 8 : 1;
                    if (pass == 0) {
                        total += steps;
                    } else {
                        int delta = 32768 / steps;
                        int t = 0;
                        for (int step = 0; step < steps; step++) {
                            strip[out++] = (short) interpolateSpline(startX, controlX1, controlX2, endX, t);
                            strip[out++] = (short) interpolateSpline(startY, controlY1, controlY2, endY, t);
                            t += delta;
                        }
                    }
                }
            }
        }
        this.fillPolygon(strip, 0, total);
    }

    /**
     * Octagonal estimate: the larger side plus 106/256 of the smaller. dx 3, dy 4 gives 4 + (318
     * >> 8) = 5.
     */
    private static int approxDistance(int dx, int dy) {
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        if (absX > absY) {
            return absX + (absY * 106 >> 8);
        }
        return absY + (absX * 106 >> 8);
    }

    /**
     * Cubic Bernstein weights with t and 1 - t as 15-bit fractions. At t = 0 the weight of p0 is
     * 32768, which returns p0 exactly.
     */
    private static int interpolateSpline(int p0, int p1, int p2, int p3, int t) {
        int inverse = 32768 - t;
        int inverseSquared = inverse * inverse >> 15;
        int tSquared = t * t >> 15;
        return (inverseSquared * inverse >> 15) * p0 + (t * 3 * inverseSquared >> 15) * p1 + (tSquared * 3 * inverse >> 15) * p2 + (tSquared * t >> 15) * p3 >> 15;
    }

    /**
     * Fills the area with the key color, which draw later turns transparent for mutable images;
     * the Graphics color is put back afterwards.
     */
    public final void fillSurface(OffscreenBuffer offscreenBuffer, int surfaceWidth, int surfaceHeight) {
        Graphics graphics = offscreenBuffer.graphics;
        int previousColor = graphics.getColor();
        graphics.setColor(this.getKeyColor());
        graphics.fillRect(0, 0, surfaceWidth, surfaceHeight);
        graphics.setColor(previousColor);
    }
}
