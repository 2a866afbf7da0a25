/*
 * Builds and caches decoded images and animation players for resource nodes, turning raw palette,
 * RGB or RGBA pixel resources into in-memory PNG files that the platform decodes. Images live in
 * numbered slots held in parallel arrays keyed by node number, resource type and a zoom/flip key.
 * requestImage either builds a slot's image at once or appends it to a load queue sorted by node
 * number, and loadNextQueued works through that queue one entry per call. adjustUsage counts
 * references from frame sets so releaseUnused can free zero-count slots for reuse, and it releases
 * animation players whose count falls to zero. initialize must run before any paletted image is
 * built.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Lookup table for crc32, built on the first checksum and null until then.
     */
    private static int[] crcTable;
    /**
     * Holds images from loadCachedImage under string keys; created on first use.
     */
    private static Hashtable imagesByKey;
    /**
     * Pending loads at five ints per entry: slot, node number, resource type, flip and integer
     * zoom. It is null when empty and is allocated with room for 608 entries.
     */
    private static int[] loadQueue;
    /**
     * Number of queued entries since the queue was last emptied.
     */
    private static int queueLength;
    /**
     * Index of the next entry loadNextQueued will load.
     */
    private static int queuePos;
    /**
     * Image per slot, indexed like the four parallel arrays below; a null entry means the slot is
     * not loaded yet or was released.
     */
    private static Vector images = new Vector(608, 608);
    /**
     * Reference counts per slot kept by adjustUsage; releaseUnused frees slots whose count is
     * zero.
     */
    private static short[] useCounts = new short[608];
    /**
     * Node number per slot; -1 marks a freed slot that requestImage may reuse.
     */
    private static int[] slotNodeNums = new int[608];
    /**
     * Resource type per slot, stored as a byte, so 253 to 255 read back negative unless masked.
     */
    private static byte[] slotResTypes = new byte[608];
    /**
     * Zoom/flip key per slot, built as (zoom - 1) << 8 | flip.
     */
    private static short[] slotKeys = new short[608];
    /**
     * ARGB colour tables indexed by resource type for paletted images, filled by initialize.
     */
    private static int[][] palettes;
    /**
     * Animation players per slot, with their reference counts and node numbers in the two arrays
     * below; all three are created by the first acquireSlot.
     */
    private static Vector players;
    private static short[] playerRefCounts;
    private static int[] playerNodeNums;

    public static void initialize() {
        // The index resource is a run of big-endian ints, each naming a palette resource, so its
        // byte length divided by four gives the palette count.
        byte[] pal = Display2.getResourceBytes(1441803);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pal));
        palettes = new int[pal.length >> 2][];

        for(int p = 0; p < palettes.length; ++p) {
            try {
                int id = dis.readInt();
                byte[] data = Display2.getResourceBytes(id);
                // Each palette resource is packed RGB triples; a trailing partial triple is
                // dropped by the division.
                palettes[p] = new int[data.length / 3];
                ByteArrayInputStream ba = new ByteArrayInputStream(data);

                for(int c = 0; c < palettes[p].length; ++c) {
                    int r = ba.read();
                    int g = ba.read();
                    int b = ba.read();
                    // Packs as opaque ARGB, e.g. bytes 0x12 0x34 0x56 give 0xFF123456.
                    palettes[p][c] = b | g << 8 | r << 16 | 0xff000000;
                }

                // the first palette entry is the transparent colour
                palettes[p][0] = 0;
            } catch (IOException e) {
                // A read failure leaves this palette null or partly filled and moves on to the
                // next one.
                ;
            }
        }

    }

    /**
     * Restarts the load queue from its first entry without discarding any entries.
     */
    public static void rewindQueue() {
        queuePos = 0;
    }

    /**
     * Builds a FrameSet for a node and returns null if its resource cannot be read. Unless
     * keepLoaded is set, the queue position is rewound first, so loadNextQueued starts over from
     * the first queued entry.
     */
    public static FrameSet loadFrames(int nodeNum, boolean keepLoaded) {
        if(!keepLoaded) {
            queuePos = 0;
        }

        FrameSet anim = null;

        try {
            anim = new FrameSet(nodeNum, keepLoaded);
        } catch (IOException e) {
            ;
        }

        return anim;
    }

    public static FrameSet loadFrames(int nodeNum) {
        return loadFrames(nodeNum, false);
    }

    /**
     * Loads one FrameSet per node number in order, each with keepLoaded false; entries whose load
     * failed are null.
     */
    public static FrameSet[] loadAllFrames(int[] nodeNums) {
        FrameSet[] anims = new FrameSet[nodeNums.length];

        for(int i = 0; i < nodeNums.length; ++i) {
            anims[i] = loadFrames(nodeNums[i], false);
        }

        return anims;
    }

    /**
     * Builds the image described by an image-descriptor resource at the scale stored in it and
     * returns the platform Image.
     */
    public static Image getImage(final int nodeNum) {
        return loadCachedImage(nodeNum, 0, 1024).image;
    }

    /**
     * The descriptor holds a byte whose high nibble plus one is the integer scale, then the pixel
     * resource's node number and its one-byte resource type; e.g. a first byte 0x10 gives scale 2,
     * built at zoom 2048.
     */
    private static OffscreenBuffer loadCachedImage(final int imgNum, final int flip, final int zoom) {
        OffscreenBuffer b = null;
        if(imgNum != -1) {
            DataInputStream dis = Display2.openResource(imgNum);

            try {
                int scale = (dis.read() >> 4) + 1;
                int nodeNum = dis.readInt();
                int resType = dis.read();
                dis.close();
                b = buildPngImage(nodeNum, resType, flip, scale << 10);
            } catch (IOException e) {
                ;
            }

            // Only the descriptor number varies in the key, e.g. 0.1024.1024.42 for descriptor 42.
            String key = 0 + "." + 1024 + "." + 1024 + "." + imgNum;
            if(imagesByKey == null) {
                imagesByKey = new Hashtable();
            }

            imagesByKey.put(key, b);
        }

        return b;
    }

    /**
     * Finds or creates the image slot for a node, type and zoom/flip combination and writes its
     * index to result[0]. Type 255 takes flipOrValue as the flip bits and sets result[1] to 0;
     * every other type uses no flip and passes flipOrValue back in result[1]. A new slot's image
     * is built now when loadNow is set, otherwise queued. zoom is an integer multiple here and is
     * shifted to 10-bit fixed point when building.
     */
    public static void requestImage(int nodeNum, int resType, int flipOrValue, int zoom, boolean loadNow, int[] result) {
        boolean resNotOriginal = true;
        int flip = 0;
        result[1] = 0;
        if(resType != 253) {
            if(resType == 255) {
                flip = flipOrValue;
                resNotOriginal = false;
            }
        }

        // E.g. zoom 2 with flip 3 gives key 259, while zoom 1 with no flip gives 0.
        int key = (zoom - 1) << 8 | flip;
        int imgNum = 0;
        if((imgNum = findSlot(nodeNum, resType, key)) == -1) {
            // With no exact match, take a slot freed by releaseUnused, or else append a new one.
            if((imgNum = findSlot(-1, 0, 0)) == -1) {
                imgNum = images.size();
                // When the parallel arrays are full, all four are doubled together so indices stay
                // aligned, e.g. 608 to 1216.
                if(imgNum == slotNodeNums.length) {
                    int[] newNodeNums = new int[imgNum << 1];
                    byte[] newResTypes = new byte[imgNum << 1];
                    short[] newUseCounts = new short[imgNum << 1];
                    short[] newKeys = new short[imgNum << 1];
                    System.arraycopy(slotNodeNums, 0, newNodeNums, 0, imgNum);
                    System.arraycopy(slotResTypes, 0, newResTypes, 0, imgNum);
                    System.arraycopy(useCounts, 0, newUseCounts, 0, imgNum);
                    System.arraycopy(slotKeys, 0, newKeys, 0, imgNum);
                    slotNodeNums = newNodeNums;
                    slotResTypes = newResTypes;
                    useCounts = newUseCounts;
                    slotKeys = newKeys;
                }

                // A reused free slot keeps its count, which releaseUnused only frees once it is
                // already zero.
                useCounts[imgNum] = 0;
            }

            slotNodeNums[imgNum] = nodeNum;
            slotResTypes[imgNum] = (byte)resType;
            slotKeys[imgNum] = (short)key;
            // Appending needs a placeholder so the Vector index exists for setElementAt.
            if(imgNum == images.size()) {
                images.addElement(null);
            }

            if(loadNow) {
                images.setElementAt(buildPngImage(nodeNum, resType, flip, zoom << 10), imgNum);
            } else {
                if(loadQueue == null) {
                    loadQueue = new int[3040];
                }

                // Entries are five ints, so the write offset is five times the entry count; the
                // array doubles when exactly full.
                int pos = queueLength * 5;
                if(pos == loadQueue.length) {
                    int[] newQueue = new int[loadQueue.length << 1];
                    System.arraycopy(loadQueue, 0, newQueue, 0, pos);
                    loadQueue = newQueue;
                }

                loadQueue[pos] = imgNum;
                loadQueue[pos + 1] = nodeNum;
                loadQueue[pos + 2] = resType;
                loadQueue[pos + 3] = flip;
                loadQueue[pos + 4] = zoom;
                ++queueLength;

                // keep the queue sorted by node number
                for(; pos > 0 && loadQueue[pos + 1] < loadQueue[pos + 1 - 5]; pos -= 5) {
                    // Moves the new entry one place toward the front by swapping its five ints
                    // with the previous entry, as in insertion sort; e.g. node numbers 3, 7, 5
                    // become 3, 5, 7 after one swap.
                    int[] list = loadQueue;
                    int count = 5;
                    int i = pos - 5;
                    int j = pos;

                    while(--count >= 0) {
                        int t = list[j];
                        list[j] = list[i];
                        list[i] = t;
                        ++j;
                        ++i;
                    }
                }
            }
        }

        result[0] = imgNum;
        if(resNotOriginal) {
            result[1] = flipOrValue;
        }

    }

    /**
     * Counts entries queued since the queue was last emptied, including those already loaded.
     */
    public static int getQueueSize() {
        return queueLength;
    }

    /**
     * Builds the image for the entry at queuePos unless its slot already holds one, then advances.
     * It needs an entry left to load; after the last one the queue is dropped and both counters
     * reset, so the next queued request starts a fresh queue.
     */
    public static void loadNextQueued() {
        int pos = queuePos * 5;
        int id = loadQueue[pos++];
        // Slots already filled with loadNow or by an earlier pass are not rebuilt.
        if(getLoadedImage(id) == null) {
            int nodeNum = loadQueue[pos++];
            int resType = loadQueue[pos++];
            int flip = loadQueue[pos++];
            int zoom = loadQueue[pos];
            images.setElementAt(buildPngImage(nodeNum, resType, flip, zoom << 10), id);
        }

        if(++queuePos == queueLength) {
            loadQueue = null;
            queuePos = 0;
            queueLength = 0;
        }

    }

    // Builds an uncompressed PNG (stored deflate blocks) from a raw image resource.
    private static OffscreenBuffer buildPngImage(final int nodeNum, final int resType, final int flip, final int zoom) {
        // Type 253 makes an OffscreenBuffer from the node number itself without reading pixel
        // data.
        if(resType == 253) {
            return new OffscreenBuffer(nodeNum);
        } else {
            byte[] res = Display2.getResourceBytes(nodeNum);
            // Width comes from the first two bytes, big-endian.
            int w = res[0] << 8 | res[1] & 255;
            int format = 0;
            int headerLen = 0;
            int h = 0;
            int[] palette = null;
            // Any other type indexes palettes, one byte per pixel after a ten-byte header. Type
            // 254 is RGB and 255 is RGBA, both after a two-byte header, so height is the pixel
            // byte count over width times 3 or 4.
            if(resType != 254 && resType != 255) {
                headerLen = 10;
                // E.g. 810 bytes at width 40 give height 20.
                h = (res.length - headerLen) / w;
                palette = palettes[resType];
                format = -1;
            } else {
                format = resType;
                headerLen = 2;
                h = (res.length - headerLen) / w;
                if(resType == 254) {
                    h /= 3;
                } else {
                    h >>= 2;
                }
            }

            boolean mirrorX = (flip & 1) != 0;
            boolean mirrorY = (flip & 2) != 0;
            // True for every palette type, since only they have a ten-byte header.
            boolean paletted = format == -1 && headerLen != 0;
            // Output is one index byte per pixel for paletted images and four RGBA bytes
            // otherwise, since RGB input is widened with an opaque alpha.
            int outUnitSize = 4;
            int unitSize = 4;
            int palLen = 0;
            if(format == -1) {
                outUnitSize = 1;
                unitSize = 1;
                // Room for the PLTE chunk (palette bytes plus length, type and CRC) and the
                // 13-byte tRNS chunk.
                palLen = palette.length * 3 + 4 + 4 + 4 + 1 + 4 + 4 + 4;
            } else if(format == 254) {
                unitSize = 3;
            }

            // zoom is 10-bit fixed point where 1024 is 1.0; e.g. width 40 at zoom 1536 gives 60,
            // and a result of 0 is raised to 1.
            int outWidth = w * zoom >> 10;
            outWidth = outWidth > 0?outWidth:1;
            int outHeight = h * zoom >> 10;
            outHeight = outHeight > 0?outHeight:1;
            // stored-block size rounded down to whole rows
            int blockLength = 65531 - 65531 % (outWidth * outUnitSize + 1);
            // Every scanline carries a leading filter byte. Since blocks hold whole rows, 101-byte
            // rows give 65448-byte blocks of 648 rows each.
            int pixelsDataLen = outWidth * outHeight * outUnitSize + outHeight;
            // Ceiling division, e.g. 130000 bytes in 65448-byte blocks need 2.
            int blockCount = (pixelsDataLen - 1) / blockLength + 1;
            // IDAT payload is the data plus the two-byte zlib header, the four-byte Adler-32 and a
            // five-byte header per stored block.
            int idatLength = pixelsDataLen + 6 + blockCount * 5;
            // The fixed 57 bytes cover the signature, the 25-byte IHDR chunk, the IDAT length,
            // type and CRC, and the 12-byte IEND chunk.
            byte[] png = new byte[idatLength + 57 + palLen];
            // Standard PNG signature, then the IHDR chunk with data length 13.
            png[0] = -119;
            png[1] = 80;
            png[2] = 78;
            png[3] = 71;
            png[4] = 13;
            png[5] = 10;
            png[6] = 26;
            png[7] = 10;
            png[8] = 0;
            png[9] = 0;
            png[10] = 0;
            png[11] = 13;
            png[12] = 73;
            png[13] = 72;
            png[14] = 68;
            png[15] = 82;
            png[16] = 0;
            png[17] = 0;
            // Only the low 16 bits of each dimension are written; the upper bytes stay zero.
            png[18] = (byte)(outWidth >> 8);
            png[19] = (byte)outWidth;
            png[20] = 0;
            png[21] = 0;
            png[22] = (byte)(outHeight >> 8);
            png[23] = (byte)outHeight;
            // Bit depth 8 with colour type 3 (indexed) or 6 (RGBA); compression, filter and
            // interlace methods are all 0.
            png[24] = 8;
            png[25] = (byte)(format == -1?3:6);
            png[26] = 0;
            png[27] = 0;
            png[28] = 0;
            // Chunk CRCs cover type and data but not length, here 4 + 13 bytes from offset 12.
            int crc32 = crc32(png, 12, 17);
            png[29] = (byte)(crc32 >> 24);
            png[30] = (byte)(crc32 >> 16);
            png[31] = (byte)(crc32 >> 8);
            png[32] = (byte)crc32;
            int pidx = 33;
            if(format == -1) {
                // PLTE holds three bytes per entry, dropping the alpha of the packed ARGB value.
                int cs = palette.length * 3;
                png[33] = 0;
                png[34] = 0;
                png[35] = (byte)(cs >> 8);
                png[36] = (byte)cs;
                png[37] = 80;
                png[38] = 76;
                png[39] = 84;
                png[40] = 69;
                pidx = 41;

                for(int p = 0; p < palette.length; ++p) {
                    int color = palette[p];
                    png[pidx++] = (byte)(color >> 16);
                    png[pidx++] = (byte)(color >> 8);
                    png[pidx++] = (byte)color;
                }

                // The CRC starts at the PLTE type, four bytes before the palette data.
                int crc = crc32(png, pidx - cs - 4, cs + 4);
                png[pidx++] = (byte)(crc >> 24);
                png[pidx++] = (byte)(crc >>> 16);
                png[pidx++] = (byte)(crc >>> 8);
                png[pidx++] = (byte)crc;
                // tRNS chunk: palette entry 0 is fully transparent
                png[pidx++] = 0;
                png[pidx++] = 0;
                png[pidx++] = 0;
                png[pidx++] = 1;
                png[pidx++] = 116;
                png[pidx++] = 82;
                png[pidx++] = 78;
                png[pidx++] = 83;
                // Skips the one tRNS data byte, leaving it at the array's default zero.
                ++pidx;
                crc = crc32(png, pidx - 5, 5);
                png[pidx++] = (byte)(crc >> 24);
                png[pidx++] = (byte)(crc >>> 16);
                png[pidx++] = (byte)(crc >>> 8);
                png[pidx++] = (byte)crc;
            }

            png[pidx++] = (byte)(idatLength >> 24);
            png[pidx++] = (byte)(idatLength >> 16);
            png[pidx++] = (byte)(idatLength >> 8);
            png[pidx++] = (byte)idatLength;
            // The IDAT CRC runs from here, the chunk type, to the end of the Adler-32.
            int idatStart = pidx;
            png[pidx++] = 73;
            png[pidx++] = 68;
            png[pidx++] = 65;
            png[pidx++] = 84;
            // zlib header
            png[pidx++] = 120;
            png[pidx++] = 1;
            int adler = 1;
            int blockLen = blockLength;
            int row = 0;
            // Unscaled, unflipped paletted rows are copied byte for byte, so checksums stored in
            // the resource header are used and none are computed.
            boolean rawCopy = zoom == 1024 && flip == 0 && paletted;
            int rowBytes = outUnitSize * outWidth;

            for(int j = 0; j < blockCount; ++j) {
                if(j == blockCount - 1) {
                    // final block flag
                    png[pidx] = 1;
                    // The last block takes the remainder, e.g. 130000 bytes over 65448-byte blocks
                    // leave 64552. Other blocks keep a header byte of 0, meaning not final and
                    // stored.
                    blockLen = (pixelsDataLen - 1) % blockLength + 1;
                }

                // The header byte is followed by LEN and its ones' complement NLEN, both
                // little-endian.
                ++pidx;
                png[pidx++] = (byte)blockLen;
                png[pidx++] = (byte)(blockLen >> 8);
                int inverted = blockLen ^ 65535;
                png[pidx++] = (byte)inverted;
                png[pidx++] = (byte)(inverted >> 8);

                // written counts the filter byte and the row bytes together; because blockLen is a
                // whole number of rows, a row never spans two blocks.
                for(int written = 0; row < outHeight && written < blockLen; written += rowBytes) {
                    ++written;
                    // Filter type 0, so rows are stored unfiltered.
                    png[pidx++] = 0;
                    int y = mirrorY?outHeight - row - 1:row;
                    if(zoom != 1024) {
                        // Nearest-neighbour sampling, e.g. output row 30 at zoom 1536 reads source
                        // row 20.
                        y = (y << 10) / zoom;
                    }

                    int rowStart = y * (w * unitSize) + headerLen;
                    // This path handles scaling, mirroring and RGB or RGBA input pixel by pixel;
                    // the two loops below copy unscaled paletted rows directly, reversed when
                    // mirrored.
                    if(format != -1 || zoom != 1024) {
                        for(int x = 0; x < outWidth; ++x) {
                            int k = mirrorX?outWidth - x - 1:x;
                            if(zoom != 1024) {
                                k = (k << 10) / zoom;
                            }

                            int src = rowStart + k * unitSize;
                            png[pidx++] = res[src];
                            if(format != -1) {
                                png[pidx++] = res[src + 1];
                                png[pidx++] = res[src + 2];
                                // RGB input gets alpha 255 (byte -1); RGBA keeps its own.
                                png[pidx++] = format == 255?res[src + 3]:-1;
                            }
                        }
                    } else if(mirrorX) {
                        int src = rowStart + outWidth - 1;

                        for(int k = outWidth; --k >= 0; png[pidx++] = res[src--]) {
                            ;
                        }
                    } else {
                        int src = rowStart;

                        for(int k = outWidth; --k >= 0; png[pidx++] = res[src++]) {
                            ;
                        }
                    }

                    ++row;
                }

                // Adler-32 carries across blocks and is updated with only this block's data bytes,
                // not its five-byte header.
                if(!rawCopy) {
                    // Adler-32 over the block just written
                    int s2 = adler >>> 16;
                    int s1 = adler & 65535;
                    int off = pidx - blockLen;

                    for(int end = off + blockLen; off < end; ++off) {
                        s1 = (s1 + (png[off] & 255)) % 65521;
                        s2 = (s2 + s1) % 65521;
                    }

                    adler = (s2 << 16) + s1;
                }
            }

            if(rawCopy) {
                // the resource carries the precomputed Adler-32 and IDAT CRC
                png[pidx++] = res[2];
                png[pidx++] = res[3];
                png[pidx++] = res[4];
                png[pidx++] = res[5];
                png[pidx++] = res[6];
                png[pidx++] = res[7];
                png[pidx++] = res[8];
                png[pidx] = res[9];
            } else {
                png[pidx++] = (byte)(adler >> 24);
                png[pidx++] = (byte)(adler >>> 16);
                png[pidx++] = (byte)(adler >>> 8);
                png[pidx++] = (byte)adler;
                int crc = crc32(png, idatStart, pidx - idatStart);
                png[pidx++] = (byte)(crc >> 24);
                png[pidx++] = (byte)(crc >>> 16);
                png[pidx++] = (byte)(crc >>> 8);
                png[pidx] = (byte)crc;
            }

            // Steps past the last CRC byte and the IEND length, which stays zero, then writes the
            // IEND type and its fixed CRC.
            pidx += 5;
            png[pidx++] = 73;
            png[pidx++] = 69;
            png[pidx++] = 78;
            png[pidx++] = 68;
            png[pidx++] = -82;
            png[pidx++] = 66;
            png[pidx++] = 96;
            png[pidx] = -126;
            // The platform decodes the assembled PNG into an Image.
            return new OffscreenBuffer(Image.createImage(png, 0, png.length));
        }
    }

    /**
     * Adds dir to the use count of every image slot and animation slot named by the commands of a
     * frame set's unshared parts. Image counts are clamped at zero and freed only later by
     * releaseUnused. An animation slot whose count reaches zero releases its frames and is emptied
     * at once. A null frame set does nothing.
     */
    public static void adjustUsage(FrameSet dm, int dir) {
        if(dm != null) {
            int i = dm.getPartCount();

            while(--i >= 0) {
                if(!dm.isSharedPart(i)) {
                    Sprite frm = dm.getPart(i);
                    int[][] cs = frm.getCommands();
                    int j = cs.length;

                    while(--j >= 0) {
                        int[] c = cs[j];
                        // type 1 refers to an image slot, type 9 to an animation slot
                        if(c[0] == 1) {
                            int slot = c[3];
                            int uses = useCounts[slot] + dir;
                            if(uses < 0) {
                                uses = 0;
                            }

                            useCounts[slot] = (short)uses;
                            continue;
                        }

                        if(c[0] == 9) {
                            int slot2 = c[4];
                            playerRefCounts[slot2] = (short)(playerRefCounts[slot2] + dir);
                            if(playerRefCounts[slot2] <= 0) {
                                playerRefCounts[slot2] = 0;
                                AnimationPlayer player = getSlot(slot2);
                                if(player != null) {
                                    player.releaseFrames();
                                    players.setElementAt(null, slot2);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the highest slot index matching node number, resource type and key, or -1. With
     * nodeNum -1 it matches any freed slot whatever its type and key. resType is compared unsigned
     * because it is stored as a byte, e.g. 255 is stored as -1.
     */
    private static int findSlot(final int nodeNum, final int resType, final int key) {
        int i = images.size();

        while(--i >= 0) {
            if(slotNodeNums[i] == nodeNum && (nodeNum == -1 || resType == (slotResTypes[i] & 255) && key == slotKeys[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Standard CRC-32 as used by PNG chunks, over len bytes from off.
     */
    private static int crc32(final byte[] b, int off, final int len) {
        if(crcTable == null) {
            crcTable = new int[256];

            for(int lim = 0; lim < 256; ++lim) {
                int c = lim;

                for(int j = 0; j < 8; ++j) {
                    if((c & 1) != 0) {
                        // Reflected polynomial 0xEDB88320; the table entry takes its final value
                        // after the eighth pass.
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }

                    crcTable[lim] = c;
                }
            }
        }

        // The register starts at all ones and is inverted at the end.
        int crc = -1;

        for(int end = off + len; off < end; ++off) {
            crc = crcTable[(crc ^ b[off]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Drops the image of every loaded slot with a zero use count and marks the slot free with -1
     * so requestImage can reuse it; unloaded slots are left as they are.
     */
    public static void releaseUnused() {
        int i = images.size();

        while(--i >= 0) {
            if(useCounts[i] == 0 && getLoadedImage(i) != null) {
                images.setElementAt(null, i);
                slotNodeNums[i] = -1;
            }
        }

    }

    public static final int sin(int theta) {
        return FixedMath.sin(theta);
    }

    /**
     * Returns the animation slot for a node. It shares a live player with the same node number, or
     * else fills the first empty slot or appends one. Tables start with room for 608 slots and
     * double when the chosen index reaches their length.
     */
    public static int acquireSlot(int nodeNum, boolean keepLoaded) {
        if(playerNodeNums == null) {
            playerNodeNums = new int[608];
            playerRefCounts = new short[608];
            players = new Vector(608);
        }

        int count = players.size();

        int i;
        for(i = 0; i < count; ++i) {
            if(nodeNum == playerNodeNums[i] && getSlot(i) != null) {
                return i;
            }
        }

        for(i = 0; i < count && getSlot(i) != null; ++i) {
            ;
        }

        if(i >= playerNodeNums.length) {
            int length = playerNodeNums.length;
            short[] newRefCounts = new short[length << 1];
            int[] newNodeNums = new int[length << 1];
            System.arraycopy(playerRefCounts, 0, newRefCounts, 0, length);
            System.arraycopy(playerNodeNums, 0, newNodeNums, 0, length);
            playerRefCounts = newRefCounts;
            playerNodeNums = newNodeNums;
        }

        if(i == count) {
            players.addElement(null);
        }

        // A placeholder holds the slot while the frames load, so any acquireSlot call made during
        // loading sees this index as taken.
        players.setElementAt(new AnimationPlayer(), i);
        playerNodeNums[i] = nodeNum;
        players.setElementAt(new AnimationPlayer(loadFrames(nodeNum, keepLoaded)), i);
        return i;
    }

    public static OffscreenBuffer getLoadedImage(int id) {
        return (OffscreenBuffer)images.elementAt(id);
    }

    public static AnimationPlayer getSlot(int slot) {
        return (AnimationPlayer)players.elementAt(slot);
    }

    /**
     * Interpolates each ARGB channel separately at elapsed/duration. Green is interpolated in
     * place and masked, while the others are shifted down first; e.g. blue from 0 to 255 halfway
     * gives 127.
     */
    public static int blendArgb(final int start, final int end, final int elapsed, final int duration) {
        return lerp(start >>> 24, end >>> 24, elapsed, duration) << 24 | lerp(start >> 16 & 255, end >> 16 & 255, elapsed, duration) << 16 | lerp(start & 0xff00, end & 0xff00, elapsed, duration) & 0xff00 | lerp(start & 255, end & 255, elapsed, duration);
    }

    /**
     * Integer linear interpolation truncating toward zero; duration must be nonzero, and elapsed
     * outside 0..duration extrapolates.
     */
    public static int lerp(final int low, final int high, final int elapsed, final int duration) {
        return low + (high - low) * elapsed / duration;
    }

}
