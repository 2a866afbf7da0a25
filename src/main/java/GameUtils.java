/*
 * Static helpers for layout arithmetic, frame drawing, translucent rectangles, a shared
 * pseudo-random generator, Base64 decoding, a repeating-key XOR and string splitting. The layout
 * helpers (scale, distribute, centerItems, maxWidth) only compute numbers, which screens then use
 * to place what they draw. drawTiledFrame and fillRectColor draw straight onto the Graphics they
 * are given. The static block fills the decode lookup table during class initialisation, before
 * base64Decode can read it. The random seed is the only mutable state, and every caller of
 * nextRandom shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GameUtils 游戏通用工具与坐标计算
 * 等比缩放、在区域内均匀排列元素、求最长行宽、九宫格平铺边框、
 * 用 drawRGB 绘制带 alpha 的色块、线性同余伪随机数（A=25214903917, C=11）、
 * Base64 解码、XOR 异或以及字符串分割。
 */
public final class GameUtils
{
    // LCG 伪随机数生成器：seed = seed * 25214903917 + 11
    private static long seed = System.currentTimeMillis();
    // 占位密钥
    private static final byte[] xorKey = {80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82};    private static final byte[] base64Table;
    /**
     * Builds the reverse lookup that base64Decode uses. Every entry starts at -1, meaning not a
     * Base64 symbol. The code ranges 65-90, 97-122 and 48-57 then get consecutive values starting
     * at 0, 26 and 52, and codes 43 and 47 get 62 and 63. The filtering pass in base64Decode drops
     * any byte whose entry is still -1.
     */
    static
    {
        byte[] alphabet = new byte[]
        {
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
            75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
            85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
            101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
            111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
            121, 122, 48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 43, 47
        };
        base64Table = new byte[255];
        for(int ch = 0; ch < 255; ++ch) { base64Table[ch] = -1; }
        for(int ch = 90; ch >= 65; --ch) { base64Table[ch] = (byte)(ch - 65); }
        for(int ch = 122; ch >= 97; --ch) { base64Table[ch] = (byte)(ch - 97 + 26); }
        for(int ch = 57; ch >= 48; --ch) { base64Table[ch] = (byte)(ch - 48 + 52); }
        base64Table[43] = 62;
        base64Table[47] = 63;
    }

    // 等比缩放：result = value * destSize / srcSize
    public static int scale(int value, int srcSize, int destSize) { return value * destSize / srcSize; }
    /** 把 count 个元素均匀分布在 total 区域内（首尾各留半格）。 */
    public static int[] distribute(int count, int total)
    {
        // One item, or none, sits in the middle. Returning early also avoids the division by count
        // - 1 below, which would be zero for a single item.
        if(count <= 1)
            return new int[] { total >> 1 };
        int[] result = new int[count];
        // Example: count 3 and total 90 give cell 30, start 15 and span 60, so the positions are
        // 15, 45 and 75. The first and last items sit half a cell in from each edge, and the rest
        // are spaced evenly between them.
        int cell = total / count;
        int start = (cell >> 1);
        int span = total - cell;
        for(int idx = 0; idx < count; ++idx)
        {
            // Multiplying before dividing keeps rounding from building up across the items.
            result[idx] = start + (idx * span / (count - 1));
        }
        return result;
    }

    /**
     * Returns the start offset of each item so that the leftover space splits into count + 1 equal
     * gaps: before, between and after the items. Example: sizes {10, 20} and total 60 give sum 30,
     * gap 30 / 3 = 10 and starts 10 and 30, leaving 10 after the last item. If the items are
     * larger than total, the gap is negative and the items overlap. An empty array returns an
     * empty result.
     */
    public static int[] centerItems(int[] sizes, int total)
    {
        int count = sizes.length;
        int[] result = new int[count];
        int sum = 0;
        for(int idx = 0; idx < count; ++idx)
            sum += sizes[idx];
        int free = total - sum;
        int gap;
        int pos = gap = free / (count + 1);
        for(int idx = 0; idx < count; ++idx)
        {
            // result starts at zero, so += simply stores pos.
            result[idx] += pos;
            pos += sizes[idx] + gap;
        }
        return result;
    }

    /**
     * Returns 0 for an empty array.
     */
    public static int maxWidth(String[] lines, OutlinedFont font)
    {
        int widest = 0;
        for(int idx = 0; idx < lines.length; ++idx)
        {
            int lineWidth = font.stringWidth(lines[idx]);
            if(widest < lineWidth)            {
                widest = lineWidth;
            }
        }
        return widest;
    }

    /**
     * Treats tiles as a 3x3 grid in row-major order. Index 4 is the centre tile, and its size sets
     * the grid step; 3 and 5 are the left and right edges, 1 and 7 the top and bottom, and 0, 2, 6
     * and 8 the corners. Columns and rows are rounded up so the frame covers all of w by h. The
     * last column and row are pinned to the right and bottom edges, so they may overlap the tile
     * before them.
     */
    public static void drawTiledFrame(Graphics g, AnimationPlayer[] tiles, int x, int y, int w, int h)
    {
        if(tiles == null)
            return;
        int tileW = tiles[4].getWidth();
        int tileH = tiles[4].getHeight();
        // Example: w 50 with 16-pixel tiles gives 3 full columns plus 1 for the remainder, 4 in
        // all; the last column is drawn at offset 34.
        int cols = w / tileW;
        if(w % tileW != 0)
            ++cols;
        int rows = h / tileH;
        if(h % tileH != 0)
            ++rows;
        for(int row = 0; row < rows; ++row)
        {
            for(int col = 0; col < cols; ++col)
            {
                int offX = col * tileW;
                int offY = row * tileH;
                // Inner tiles are clipped at the absolute coordinate where the right and bottom
                // edge tiles begin, so any overhang does not cover those edge pieces. Edge tiles
                // get the full screen extent instead.
                int clipW = x + w - tileW;
                int clipH = y + h - tileH;
                int tile = 4;
                // With only one column, column 0 takes the left edge tile and no right edge tile
                // is drawn; rows behave the same way.
                if(col == 0)
                    --tile;
                else if(col == cols - 1)
                {
                    ++tile;
                    offX = w - tileW;
                    clipW = Display2.getScreenWidth();
                }
                if(row == 0)                    tile -= 3;
                else if(row == rows - 1)
                {
                    tile += 3;
                    offY = h - tileH;
                    clipH = Display2.getScreenHeight();
                }
                g.setClip(0, 0, clipW, clipH);
                tiles[tile].paintAt(g, x + offX, y + offY);
            }
        }
        // Restores a full-screen clip, because the loop leaves the last tile's clip in place.
        g.setClip(0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
    }

    /**
     * Builds one row of w identical ARGB pixels. drawRGB is asked to process alpha, so the top
     * byte of color sets the translucency.
     */
    public static void fillRectColor(Graphics g, int color, int x, int y, int w, int h)
    {
        int[] row = new int[w];
        for(int idx = 0; idx < w; ++idx) { row[idx] = color; }
        // scanlength 为 0：每行复用同一行像素；绘制起点固定为 (0, 0)
        g.drawRGB(row, 0, 0, 0, 0, w, h, true);
    }

    /** 线性同余生成器：产出 [0, bound) 的伪随机整数。 */
    public static int nextRandom(int bound)
    {
        // A seed of zero is replaced by the current time before the step.
        if(seed == 0L)
        {
            seed = System.currentTimeMillis();
        }
        // The mask keeps the low 48 bits of the product, so the seed stays within 48 bits.
        seed = seed * 25214903917L + 11L & 281474976710655L;
        // Bits 16 to 47 of the seed become the int, and the remainder reduces it by bound. bound
        // must be non-zero, or % throws ArithmeticException.
        return Math.abs((int)(seed >>> 16)) % bound;
    }

    /** Base64 解码（过滤无效字符，处理 '=' 填充，四字符一组解码）。 */
    public static final byte[] base64Decode(byte[] input)
    {
        // The first pass copies into filtered only Base64 symbols and the padding byte 0x3D, so
        // line breaks and other separators in the input are skipped.
        byte[] source = input;
        byte[] filtered = new byte[input.length];
        int count = 0;
        for(int idx = 0; idx < source.length; ++idx)
        {
            boolean keep;
            byte ch;                        if((ch = source[idx]) != 0x3D)                  keep = base64Table[ch & 0xFF] != -1;
            else
                keep = true;
            if(keep)
            {
                filtered[count++] = source[idx];
            }
        }
        source = new byte[count];
        System.arraycopy(filtered, 0, source, 0, count);
        byte[] data = source;
        if(data.length == 0) { return new byte[0]; }
        // Groups are counted on the filtered length, padding included. A trailing partial group of
        // fewer than four symbols is not decoded.
        int groups = data.length / 4;
        int outPos = 0;
        int length;
        // Removes trailing padding from the count. If every byte is padding, the result is empty.
        for(length = data.length; data[length - 1] == 0x3D;)
        {
            if(--length == 0) { return new byte[0]; }
        }
        // Each full group of four symbols yields three bytes, and each stripped pad removes one.
        // That makes length - groups the decoded size. Example: 8 symbols with one pad give groups
        // 2, length 7, and 5 output bytes.
        byte[] output = new byte[length - groups];
        for(int group = 0; group < groups; ++group)
        {
            int pos = group << 2;
            byte third = data[pos + 2];
            byte fourth = data[pos + 3];
            int v0 = base64Table[data[pos]];
            int v1 = base64Table[data[pos + 1]];
            // Padding in the third slot leaves one byte, built from the first 12 bits. Padding
            // only in the fourth slot leaves two bytes.
            if(third == 0x3D || fourth == 0x3D)
            {
                if(third == 0x3D)
                {
                    output[outPos] = (byte)(v0 << 2 | v1 >> 4);
                }
                else if(fourth == 0x3D)
                {
                    int v2 = base64Table[third];
                    output[outPos] = (byte)(v0 << 2 | v1 >> 4);
                    output[outPos + 1] = (byte)((v1 & 0x0F) << 4 | v2 >> 2 & 0x0F);
                }
            }
            else
            {
                int v2 = base64Table[third];
                int v3 = base64Table[fourth];
                // The four 6-bit values are regrouped into three bytes: 6+2 bits, 4+4 bits and 2+6
                // bits. The (byte) casts drop everything above the low 8 bits.
                output[outPos] = (byte)(v0 << 2 | v1 >> 4);
                output[outPos + 1] = (byte)((v1 & 0x0F) << 4 | v2 >> 2 & 0x0F);
                output[outPos + 2] = (byte)(v2 << 6 | v3);
            }
            outPos += 3;
        }
        return output;
    }

    /** 用固定密钥逐字节异或（加解密对称）。 */
    public static final void xorBytes(byte[] data)
    {
        // Null is ignored and the array is changed in place. The key index restarts at 0 on each
        // call, so data must be XORed from its first byte for two passes to line up.
        if(data == null)
        {
            return;
        }
        for(int idx = 0; idx < data.length; ++idx)
        {
            data[idx] ^= xorKey[idx % xorKey.length];
        }
    }

    /** 手写字符串分割。 */
    public static String[] split(String text, String separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int found;
        // Example: split("a,,b", ",") gives "a", "" and "b". Text with no separator gives a
        // one-element array holding the whole text, and a trailing separator adds an empty last
        // element.
        for(found = text.indexOf(separator); found < text.length() && found != -1; found = text.indexOf(separator, found + separator.length()))
        {
            parts.addElement(text.substring(start, found));
            start = found + separator.length();
        }
        // The text after the last separator is always added, so the result always has at least one
        // element.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        for(int idx = 0; idx < parts.size(); ++idx)
        {
            result[idx] = (String)parts.elementAt(idx);
        }
        return result;
    }
}
