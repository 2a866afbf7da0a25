/*
 * Loads a sprite from a binary stream into a list of frame regions and a list of drawing commands,
 * then replays those commands to draw it at a given position. load reads the size, then the
 * frames, then the commands, and byteCoords picks one-byte or two-byte fields throughout. Image
 * and link commands are resolved through ImageCache while loading, so paint only looks up the
 * stored references. paint saves the renderer's translation and clip, runs every command in order
 * and restores both afterwards. The scratch array and the cache table are static and shared by all
 * instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    //< region:constructors>
    public Sprite(boolean empty, FrameSet resources)
    {
        // When empty is true, the shared zero-length arrays are installed so paint, getFrame and
        // containsLinkCommand can run before load; otherwise frames and commands stay null until
        // load is called.
        if (empty)
        {
            this.commands = EMPTY_COMMANDS;
            this.frames = EMPTY_FRAMES;
        }

        this.resources = resources;
    }
    //</region>


    //< region:accessors>
    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }
    //</region>


    //< region:core methods>
    public final void load(DataInputStream stream, boolean byteCoords, boolean cache) throws IOException
    {
        // The shared table is created on the first load of any sprite and then kept for all later
        // ones.
        if (Sprite.cache == null)
        {
            Sprite.cache = new Hashtable();
        }

        int numCommands = 0;
        int frameCount;

        //<region:load frames>
        if (byteCoords)
        {
            // In byte mode the size is two unsigned bytes (0..255); otherwise it is two signed
            // shorts.
            width = stream.read();
            height = stream.read();
        }

        else
        {
            width = stream.readShort();
            height = stream.readShort();
        }

        // The frame count is one unsigned byte, so there are at most 255 frames; zero reuses the
        // shared empty array instead of allocating.
        if ((frameCount = stream.read()) == 0)
        {
            frames = EMPTY_FRAMES;
        }

        else
        {
            frames = new Region[frameCount];
        }


        for (int i = 0 ; i < frameCount ; i++)
        {
            // Each frame record starts with one byte, which is passed to Region as its last
            // argument, followed by the position and size.
            int extra = stream.read();

            //Coordinates and dimensions
            short x;
            short y;
            int w;
            int h;

            if (byteCoords)
            {
                // Positions are signed (readByte gives -128..127) while width and height are
                // unsigned (read gives 0..255), so a frame may start left of or above the origin.
                x = stream.readByte();
                y = stream.readByte();
                w = stream.read();
                h = stream.read();
            }

            else
            {
                x = stream.readShort();
                y = stream.readShort();
                w = stream.readShort();
                h = stream.readShort();
            }

            frames[i] = new Region(x, y, w, h, extra);
        }
        //</region>


        //<region:load commands>
        if ((numCommands = stream.readShort()) == 0)
        {
            // The count is a signed short, so it must be 0..32767; a negative count makes the
            // array allocation throw NegativeArraySizeException.
            commands = EMPTY_COMMANDS;
        }

        else
        {
            commands = new int[numCommands][];
        }

        for (int i = 0 ; i < numCommands ; i++)
        {
            // Each command becomes an int array whose element 0 holds the type, set after the
            // branches; the meaning of the other elements depends on the type.
            int[] cmd = null;
            int type = 0;

            // Type 1 is an image: x, y, a flags byte, a 4-byte node number and a resource-type
            // byte; requestImage writes two results into scratch, which paint later reads as the
            // image reference and the transform flags.
            if ((type = stream.read()) == 1)
            {
                cmd = new int[5];

                if (byteCoords)
                {
                    cmd[1] = stream.readByte();
                    cmd[2] = stream.readByte();
                }

                else
                {
                    cmd[1] = stream.readShort();    //x
                    cmd[2] = stream.readShort();    //y
                }

                int flags = stream.read();

                // The high nibble of flags plus one gives the zoom and the low nibble is passed on
                // its own; for example flags 0x23 gives zoom 3 and low value 3.
                int zoom = (flags >> 4) + 1;
                int nodeNum = stream.readInt();

                int resType = stream.read();

                ImageCache.requestImage(nodeNum, resType, flags & 0x0F, zoom, cache , Sprite.scratch);

                // scratch is static and overwritten by every request, so its two values must be
                // copied out before the next command is read.
                cmd[3] = Sprite.scratch[0];
                cmd[4] = Sprite.scratch[1];
            }

            else if (type == 9)
            {
                // Type 9 links another animation: x, y, one skipped byte and a 4-byte id; only the
                // slot returned by acquireSlot is kept, in element 4, and element 3 stays 0.
                cmd = new int[5];

                if (byteCoords)
                {
                    cmd[1] = stream.readByte();
                    cmd[2] = stream.readByte();
                }

                else
                {
                    cmd[1] = stream.readShort();
                    cmd[2] = stream.readShort();
                }

                stream.read(); //ignored

                int id = stream.readInt();
                cmd[4] = ImageCache.acquireSlot(id , cache);
            }

            else if (type == 7)
            {
                // Type 7 is a clip rectangle, stored as x, y, width and height in elements 1 to 4;
                // in byte mode the width and height are unsigned.
                cmd = new int[5];

                if (byteCoords)
                {
                    cmd[1] = stream.readByte();
                    cmd[2] = stream.readByte();
                    cmd[3] = stream.read();
                    cmd[4] = stream.read();
                }

                else
                {
                    cmd[1] = stream.readShort();
                    cmd[2] = stream.readShort();
                    cmd[3] = stream.readShort();
                    cmd[4] = stream.readShort();
                }
            }

            else
            {
                // Every other type is a filled shape whose RGB colour is read as three bytes, red
                // first, and ORed with an opaque alpha; for example bytes 0x10, 0x20, 0x30 give
                // 0xFF102030.
                final int color = 0xff000000 | (stream.read() << 16) | (stream.read() << 8) | stream.read();

                boolean poly = false;
                int coordsPerEdge = 2;

                // Types 6 and 8 carry a variable-length coordinate list. All other shape types get
                // a fixed six-element array: type, colour, x, y, width and height.
                if ((type == 8) || (type == 6))
                {
                    if (type == 8)
                    {
                        coordsPerEdge = 6; //six coordinates per entry
                    }

                    poly = true;
                }

                else
                {
                    cmd = new int[6];
                }

                if (byteCoords)
                {
                    if (poly)
                    {
                        final int numEdges = stream.read();
                        // A polygon array holds the type, the colour and the entry count, followed
                        // by the coordinates; for example type 8 with 2 entries gives 3 + 2 * 6 =
                        // 15 elements.
                        cmd = new int[3 + (numEdges * coordsPerEdge)];

                        cmd[2] = numEdges;

                        final int nCoords = numEdges * coordsPerEdge;

                        for (int j = 0 ; j < nCoords ; j++)
                        {
                            cmd[3 + j] = stream.readByte();
                        }
                    }

                    else
                    {
                        cmd[2] = stream.readByte();
                        cmd[3] = stream.readByte();
                        cmd[4] = stream.read();
                        cmd[5] = stream.read();
                    }
                }

                else
                {
                    // In short mode one loop fills either the four rectangle values from index 2
                    // or the polygon coordinates from index 3, so count and start are switched for
                    // polygons.
                    int count = 4;
                    int start = 2;

                    if (poly)
                    {
                        final int numEdges = stream.read();

                        count = numEdges * coordsPerEdge;
                        cmd = new int[3 + count];

                        cmd[2] = numEdges;

                        start = 3;
                    }

                    for (int j = 0 ; j < count ; j++)
                    {
                        cmd[start + j] = stream.readShort();
                    }
                }

                // The colour is stored last because a polygon array is only allocated after its
                // entry count has been read.
                cmd[1] = color;
            }

            cmd[0] = type;
            commands[i] = cmd;
        }
        //</region>
    }

    public final void paint(int x, int y, int time)
    {
        // activeClip records whether the caller's clip has been saved, so that clip is captured
        // once before the first clip command and restored once at the end.
        boolean activeClip = false;

        int cx = 0;
        int cy = 0;
        int cw = 0;
        int ch = 0;

        SpriteRenderer g = Display2.getRenderer();

        // The caller's translation is saved here and put back as the last step, after the sprite's
        // own x, y translation has been used by all commands.
        int x2 = g.getTranslationX();
        int y2 = g.getTranslationY();

        g.setTranslation(x, y);

        for (int index = 0, length = commands.length ; index < length ; index++)
        {
            //Gets the sprite command
            int[] cmd = commands[index];

            int type = cmd[0];

            if (type == 1)   //draw image
            {
                int drawX = cmd[1];  //x
                int drawY = cmd[2];  //y

                int ref = cmd[3];
                // The reference stored by load is resolved to an image only now, at paint time.
                OffscreenBuffer source = ImageCache.getLoadedImage(ref);

                int flags = cmd[4];

                //keeps only the two lowest flag bits
                int transFlags = 0;

                if ((flags & 1) != 0)
                {
                    transFlags = 1;
                }

                if ((flags & 2) != 0)
                {
                    transFlags |= 2;
                }

                g.draw(source, drawX, drawY, transFlags, Graphics.TOP | Graphics.LEFT);
            }
            else if (type == 7)  //clip rectangle
            {

                if (!activeClip)
                {
                    activeClip = true;


                    cx = g.getClipX();
                    cy = g.getClipY();
                    cw = g.getClipWidth();
                    ch = g.getClipHeight();
                }
                else
                {
                    // From the second clip command on, the saved clip is restored first, so every
                    // clip rectangle is intersected with the caller's clip and not with the
                    // previous clip command.
                    g.setClip(cx, cy, cw, ch);
                }

                int clipX = x + cmd[1];
                int clipY = y + cmd[2];
                int clipWidth = cmd[3];
                int clipHeight = cmd[4];

                g.clipRect(clipX, clipY, clipWidth, clipHeight);
            }
            else if (type == 9)
            {
                int drawX = x + cmd[1];  //x
                int drawY = y + cmd[2];  //y

                int cslot = cmd[4];

                // The slot gives a player whose current frame set bounds, offset by the frame
                // set's X and Y, are tested against the clip; the animation is drawn only when
                // they overlap.
                AnimationPlayer anim = ImageCache.getSlot(cslot);

                FrameSet frameSet = anim.getCurrentAnimation();

                //Skips the animation when it lies outside the clip area
                if (drawX - frameSet.getX() + frameSet.getWidth() <= g.getClipX()
                    || drawY - frameSet.getY() + frameSet.getHeight() <= g.getClipY()
                    || drawX - frameSet.getX() >= g.getClipX() + g.getClipWidth()
                    || drawY - frameSet.getY() >= g.getClipY() + g.getClipHeight())
                {

                }
                else
                {
                    // Rewinding to frame 0 and then seeking to time makes the linked animation's
                    // frame depend only on the time passed to paint.
                    anim.setFrame(0, -2, false);
                    anim.seek(time);
                    anim.renderAt(drawX, drawY);

                }
            }
            else    //filled shapes
            {
                g.setColor(cmd[1]);

                if (type == 2)   //RECTANGLE
                {
                    g.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]); //x,y,width,height
                }

                else if (type == 6)
                {
                    // Polygons read cmd[2] entries starting at offset 3, matching the layout built
                    // by load.
                    g.fillPolygon(cmd, 3, cmd[2]);
                }

                else
                {
                    // Any other shape type, such as 8, is passed to buildTriangles with the same
                    // offset-3 layout.
                    g.buildTriangles(cmd, 3, cmd[2]);

                }
            }
        }

        // The clip is restored only when a clip command changed it; the translation is always
        // restored.
        if (activeClip)
        {
            g.setClip(cx, cy, cw, ch);
        }

        g.setTranslation(x2, y2);
    }

    public final Region getFrame(int frameId)
    {
        // The search runs from the last frame to the first, so when ids repeat the last matching
        // frame wins; null is returned when no frame matches.
        int size = frames.length;

        //Searches frame
        while (--size >= 0)
        {
            Region f = frames[size];

            if (f.id == frameId)
            {
                return frames[size];
            }
        }

        return null;
    }

    public final int[][] getCommands()
    {
        return commands;
    }

    public final OffscreenBuffer getBitmap()
    {
        // The buffer is created on first use at the base size of resources and reused until
        // releaseBitmap drops it, so resources must not be null here.
        if (bitmap == null)
        {
            bitmap = new OffscreenBuffer(resources.getBaseWidth(), resources.getBaseHeight());
        }

        return bitmap;
    }
    
    /** 
     * Indicates whether the sprite contains
     * any command of type 9 or not
     * 
     * @return true if such a command exists
     */
    public final boolean containsLinkCommand()
    {
    	// commands must already be set, either by load or by the empty constructor.
    	for( int[] cmd : this.commands )
    	{
    		if (cmd[0] == 9)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }

    public final void releaseBitmap()
    {
        if (bitmap != null)
        {
            bitmap = null;
        }
    }
    //</region>


    //< region:fields>
    private static final Region[] EMPTY_FRAMES = {};
    private static final int[][] EMPTY_COMMANDS = {};
    /**
     * Shared two-slot output buffer filled by ImageCache.requestImage during load.
     */
    private static int[] scratch = new int[2];

    ///Dimensions
    private int width;
    private int height;

    private Region[] frames;
    private int[][] commands;

    //Cache
    private static Hashtable cache;

    private OffscreenBuffer bitmap;
    private FrameSet resources;
    //</region>

}
