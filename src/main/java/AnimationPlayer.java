import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one FrameSet at a time out of a list and tracks the current frame, the time spent in it
 * and the number of loops left. The list must hold at least one FrameSet, because setFrame(0)
 * reads the first element.
 */
public final class AnimationPlayer
{
	private FrameSet[] animations;			// List of animation sets, each of type FrameSet
	private FrameSet currentAnimation;	// Current animation
	private int frameIndex;				// Index of the current frame in the current animation
	private int elapsed;					// Current elapsed time in the current frame
	private boolean looping;				// When true, the elapsed time is reset on each frame change
	private int mode;							// Loop count: -1 plays forever, -2 takes the mode from the FrameSet
	/**
	 * Starts from mode. -1 is never decremented, so it never reaches 0 and the animation plays
	 * forever. 0 means finished.
	 */
	private int remainingLoops;			// When the animation is not looping, controls playing duration

	private static boolean cacheEnabled = true;


	// Private constructor. The loop mode is taken from the FrameSet itself.
	private AnimationPlayer(FrameSet[] frames)
	{
		// Mode -2 makes startAt() read the loop setting from FrameSet.isLooping().
		setFrames(frames, -2);
	}
	
	// Constructs a player for a single FrameSet, using the FrameSet's own loop mode.
	public AnimationPlayer(FrameSet frames)
	{
		this(new FrameSet[] { frames });
	}
	
	// Constructs a player with the specified set of animations, starting with the first one.
	// When loop is true, it keeps playing the animation indefinitely. When false, it is played once.
	public AnimationPlayer(FrameSet[] frames, boolean loop)
	{
		// true maps to -1 (forever), false maps to 1 (a single play).
		setFrames(frames, ( loop ? -1 : 1 ));
	}
	
	// Constructs a player for a single FrameSet.
	public AnimationPlayer(FrameSet frames, boolean loop)
	{
		this(new FrameSet[] { frames }, loop);
	}

	// Constructs an empty player. Further instructions are necessary to properly
	// configure the player before it's ready to use.
	public AnimationPlayer() {}


	// Sets a new set of animations to the player. The first animation becomes the current one,
	// played with the given loop mode.
	private void setFrames(FrameSet[] frames, int mode)
	{
		// The previous sets are disposed and unused images released before the new sets raise
		// their usage counts.
		if (animations != null)
			releaseFrames();

		animations = frames;
		for (int i = frames.length; --i >= 0;)
			ImageCache.adjustUsage(frames[i], 1);
		
		// The looping flag is set to true here, so any time left over when a frame ends is
		// dropped.
		setFrame(0, mode, true);
	}


	//-----------------------------------------------------------------------------
	// Animation control methods
	//-----------------------------------------------------------------------------

	// Returns the frame count for the current animation.
	public final int getFrameCount() { return currentAnimation.getPartCount(); }
	
	// Returns the animation duration.
	public final int getDuration() { return currentAnimation.getDuration(); }

	// Returns the current animation time.
	public final int getTime()
	{
		// The animation time is the current frame's start time plus the time spent in that frame.
		return currentAnimation.getStartTime(frameIndex) + elapsed;
	}

	public final FrameSet getCurrentAnimation() { return currentAnimation; }

	public final Region getLayer(int layer)
	{
		return currentAnimation.getPart(frameIndex).getFrame(layer);
	}

	/**
	 * Restarts from frame 0 and replays seekTime in one step. Looping is switched off so leftover
	 * time carries into the following frames. With 100 ms frames, seek(250) lands on frame 2 with
	 * 50 elapsed. With looping on it would stop at frame 1 with 0 elapsed.
	 */
	public final void seek(int seekTime)
	{
		startAt(0);
		boolean loop = this.looping;
		this.looping = false;
		advance(seekTime);
		this.looping = loop;
	}

	// Advances the animation for a given amount of time. The elapsed time may be zero, in which case
	// only the current frame will be picked. The actual frame rendering is left out, and should be done explicitly.
	// This allows the same animation to be rendered in different locations along multiple frames.
	public final void advance(int delta)
	{
		// Steps through as many frames as delta covers. Once remainingLoops is 0, each further
		// call lands back on the last frame, so a finished animation holds its final frame.
		int frameTime = currentAnimation.getPartDuration(frameIndex);
		// The cycle is needed to pass through animation frames with small time steps.
		for (elapsed += delta; elapsed >= frameTime; frameTime = currentAnimation.getPartDuration(frameIndex))
		{
			elapsed -= frameTime;
			if (looping)
				elapsed = 0;
	
			int count = currentAnimation.getPartCount();
			frameIndex++;
			if (frameIndex >= count)
			{
				// The > 0 check keeps -1 from being counted down.
				if (remainingLoops > 0)
					remainingLoops--;
	
				frameIndex = 0;
	
				if ( remainingLoops == 0 )
				{
					// It's an animation that doesn't loop and has ended. Resets to the last frame and stops.
					frameIndex = count - 1;
					// Here frameTime is the last frame's duration, so getTime() stays one unit
					// short of the end.
					elapsed = frameTime - 1;
					break;
				}
			}
		}
	}

	// Paints the current animation frame. This is a convenience method that just sets up the renderer
	// and calls renderAt() with the defined values for color, rotation and scale.
	public final void paint(Graphics graphics, int x, int y, int mixColor, int rotation, int scale)
	{
		SpriteRenderer renderer = Display2.getRenderer();

		renderer.pushState();
		renderer.setGraphics(graphics);
		renderer.setMixColor(mixColor);
		renderer.setRotation(rotation);
		renderer.setScale(scale, scale);
		renderer.setMaskMode(0);

		renderAt(x, y);

		renderer.popState();
	}

	/**
	 * This buffer pool is static and shared by every player. activeBuffers holds the buffers in
	 * use during a render, and freeBuffers holds the ones ready for reuse.
	 */
	static private Vector activeBuffers;
	static private Vector freeBuffers;

	public final void renderAt(int x, int y)
	{
		final SpriteRenderer renderer = Display2.getRenderer();
		final int rcol = renderer.getMixColor();
		final int rrot = renderer.getRotation();
		final int rsx = renderer.getScaleX();
		final int rsy = renderer.getScaleY();

		int col = rcol;
		int rot = rrot;
		int sx = rsx;
		int sy = rsy;

		final int time = getTime();
		// Channels read here are 0 color, 1 x, 2 y, 3 x scale, 4 y scale and 5 rotation. wrap is
		// false on the last frame of the final play.
		boolean setProperties = currentAnimation.hasChannelEvents();

		if (setProperties)
		{
			// Applies the channel values of the current animation time.
			x += currentAnimation.hasChannelEvents() ? currentAnimation.getChannelValue(1, getTime(), canAdvance()) : 0;
			y += currentAnimation.hasChannelEvents() ? currentAnimation.getChannelValue(2, getTime(), canAdvance()) : 0;
	
			boolean wrap = canAdvance();
			int r = currentAnimation.getChannelValue(5, time, wrap);
	
			if (col == 0xFF808080)
			{
				// Only overwrites the mix color when it is the neutral default.
				col = currentAnimation.getChannelValue(0, time, wrap);
			}
	
			int sxf = currentAnimation.getChannelValue(3, time, wrap);
			int syf = currentAnimation.getChannelValue(4, time, wrap);
	
			// Applies the rotation and scales via SpriteRenderer.
			rot += r;
			// Scales are fixed point with 1024 as 1.0. For example, 1024 * 512 >> 10 gives 512,
			// which is half size.
			sx = sx * sxf >> 10;
			sy = sy * syf >> 10;
		}

		// If transparent, no point in drawing anything...
		if ((col & 0xFF000000) == 0)
			return;

		// Paired with the popState at the end of the method.
		if (setProperties)
		{
			renderer.pushState();
			renderer.setMixColor(col);
			renderer.setRotation(rot);
			renderer.setScale(sx, sy);
		}

		// When any transformation is applied, the frame is first drawn into a surface which is then drawn
		// with the transformation. A frame made of a single image uses that image directly.

		boolean useSurface = false;
		boolean singleImage = false;

		Sprite part = currentAnimation.getPart(frameIndex);
		int offX = currentAnimation.getBaseX();
		int offY = currentAnimation.getBaseY();
		OffscreenBuffer image = null;
		int flipFlags = 0;

		// Checks the SpriteRenderer parameters to see if any transformation is applied.
		if (renderer.getMixColor() != 0xFF808080 || renderer.getScaleX() != 1024 || renderer.getScaleY() != 1024 || renderer.getRotation() != 0 || renderer.getMaskMode() != 0 || renderer.getBlurRadiusX() > 1 || renderer.getBlurRadiusY() > 1)
		{
			// Checks the build commands for the current frame.
			int[][] cmds = part.getCommands();
			final int len = cmds.length;
			useSurface = renderer.getBlurRadiusX() > 1 || renderer.getBlurRadiusY() > 1;

			for (int i = 0; i < len; i++)
			{
				int[] cmd = cmds[i];

				switch (cmd[0])
				{
				case 1:
				case 5:
					// A frame made of a single image is drawn from that image, with its flip flags.
					if (len == 1)
					{
						singleImage = true;
						// The offsets are negated because draw() uses -offX and -offY, so the
						// image lands at cmd[1], cmd[2].
						offX = -cmd[1];
						offY = -cmd[2];
						image = ImageCache.getLoadedImage(cmd[3]);
						int flags = cmd[4];
	
						// Bits 0 and 1 of the command flags are passed to draw() as flipFlags.
						if ((flags & 1) != 0) flipFlags = 1;
						if ((flags & 2) != 0) flipFlags |= 2;
					}
					break;

				case 7:
				case 9:
					break;

				default:
					// Any other command type does not force a surface.
					continue;
				}

				// Any of the commands above requires the frame to be drawn through a surface.
				useSurface = true;
				// The break above only leaves the switch, so setting i to len stops the loop after
				// the first command that matches.
				i = len;
			}
		}

		if (col != 0xFF808080)
			// A mix color always requires drawing through a surface.
			useSurface = true;

		if (useSurface)
		{
			// Pre-drawn frame bitmaps are used only when caching is enabled and the animation allows it.
			boolean usePrebuilt = cacheEnabled && currentAnimation.isActive();

			OffscreenBuffer surface = image;

			// A single-image frame draws its cached image directly, so it needs neither a buffer
			// nor a redraw.
			if (!singleImage)
			{
				// Defines the surface that holds the frame. It is either the pre-drawn bitmap of the frame or a
				// buffer taken from the pool.
				final int w = currentAnimation.getBaseWidth();
				final int h = currentAnimation.getBaseHeight();

				if (usePrebuilt)
					surface = part.getBitmap();
				else
				{
					if (activeBuffers == null)
					{
						activeBuffers = new Vector();
						freeBuffers = new Vector();
					}

					boolean found = false;

					// Finds a buffer that matches the requirements.
					for (int i = freeBuffers.size(); --i >= 0;)
					{
						surface = (OffscreenBuffer)freeBuffers.elementAt(i);
						// The clip is removed first so getWidth() and getHeight() report the full
						// image size for the fit test.
						surface.setClip(0, 0, 0, 0);

						if (w <= surface.getWidth() && h <= surface.getHeight())
						{
							freeBuffers.removeElementAt(i);
							found = true;
							break;
						}
					}

					// If no free buffer is found, creates one. Otherwise, the first free buffer found is reused.
					if (!found)
						surface = new OffscreenBuffer(w * 12 / 10, h * 12 / 10);	// Oversizes the frame buffer by 20%.

					// No need to clip if the image is as large as the buffer.
					if (w != surface.image.getWidth() || h != surface.getHeight())
						surface.setClip(0, 0, w, h);

					// Marks the buffer as being used, so the same buffer is not reused while in use.
					activeBuffers.addElement(surface);
				}

				boolean usePreset = false;

				// Frames containing a link command are always redrawn.
				if (!part.containsLinkCommand())
				{
					// Checks whether the surface already holds the frame for the current renderer state.
					usePreset = renderer.isStateCompatible(surface);
				}

				if (!usePreset)
				{
					// Draws the frame into the surface, keeping only the renderer flags of the current state.
					renderer.pushState();
					int flags = renderer.getFlags();
					renderer.reset();
					renderer.setFlags(flags);
					renderer.fillSurface(surface, w, h);
					renderer.setTranslation(0, 0);
					renderer.setSprite(surface);
	
					currentAnimation.drawAt(offX, offY, time);
	
					renderer.popState();
				}
			}

			// Draws the surface with the current rendering parameters.
			int cx = renderer.getTranslationX();
			int cy = renderer.getTranslationY();
			renderer.setTranslation(x, y);
			renderer.draw(surface, -offX, -offY, flipFlags, Graphics.TOP | Graphics.LEFT);
			renderer.setTranslation(cx, cy);

			// Returns pooled buffers to the free list.
			if (!usePrebuilt && !singleImage)
			{
				activeBuffers.removeElement(surface);
				freeBuffers.addElement(surface);
			}
		}
		else
		{
			// Otherwise, we leave it to the frame to draw itself.
			currentAnimation.drawAt(x, y, time);
		}

		if (setProperties)
			renderer.popState();
	}

	/**
	 * Sets the renderer's graphics without restoring it afterwards.
	 */
	public final void paintAt(Graphics graphics, int x, int y)
	{
		Display2.getRenderer().setGraphics(graphics);
		renderAt(x, y);
	}

	// Sets the current animation (FrameSet) and its playing parameters.
	public final void setFrame(int index, int mode, boolean looping)
	{
		// index selects a FrameSet from the list. startAt(0) recomputes the loop count from the
		// new mode.
		currentAnimation = animations[index];
		this.mode = mode;
		this.looping = looping;
		startAt(0);
	}

	// Returns the index of the current animation among the set of FrameSets stored in the player.
	public final int getFrameIndex()
	{
		int index;
		// Returns the position of the current FrameSet in the list. The current FrameSet must be
		// in the list, otherwise the search runs past the end.
		for (index = 0; currentAnimation != animations[index]; index++);
		return index;
	}
	
	public final int getAnimationCount()
	{
		return animations.length;
	}

	// Resets the playing parameters: current frame index, remaining loop count and elapsed time.
	// This method is called by setFrame() and can be called manually to reset an animation.
	public final void startAt(int index)
	{
		frameIndex = index;
		remainingLoops = mode;
		if (mode == -2)
		{
			// Takes default looping mode from the FrameSet itself.
			remainingLoops = 1;		// Just plays once at start
			if (currentAnimation.isLooping())
				remainingLoops = -1;	// If the animation is marked as looping, plays indefinitely
		}
		elapsed = 0;
	}

	// Returns true when the player has played all its loops.
	public final boolean isFinished() { return remainingLoops == 0; }


	//-----------------------------------------------------------------------------
	// Utility methods
	//-----------------------------------------------------------------------------

	// Returns the collision box for the current animation.
	public final int getX() { return currentAnimation.getX(); }
	public final int getY() { return currentAnimation.getY(); }
	/** Distance from the top of the animation's box down to its pivot. */
	public final int getPivotY() { return -currentAnimation.getY(); }
	public final int getWidth() { return currentAnimation.getWidth(); }
	public final int getHeight() { return currentAnimation.getHeight(); }
	
	// Returns the width of the current frame from the current animation.
	public final int getFrameWidth() { return currentAnimation.getPart(frameIndex).getWidth();	}
	
	// Returns the height of the current frame from the current animation.
	public final int getFrameHeight() { return currentAnimation.getPart(frameIndex).getHeight(); }


	//-----------------------------------------------------------------------------
	// Housekeeping methods
	//-----------------------------------------------------------------------------

	// Releases all animations held by the player.
	public final void releaseFrames()
	{
		if (animations != null)
		{
			// After disposal the list is set to null, so a second call does nothing.
			for (int i = animations.length; --i >= 0;)
			{
				animations[i].dispose();
			}
	
			ImageCache.releaseUnused();
			animations = null;
		}
	}

	// Releases the bitmaps of all frames of the current animation.
	public final void resetFrames()
	{
		if (currentAnimation != null)
		{
			for (int i = 0; i < currentAnimation.getPartCount(); i++)
			{
				Sprite part = currentAnimation.getPart(i);
				part.releaseBitmap();
			}
		}
	}

	// Sets the rotation of the global renderer.
	public static void setGlobalRotation(int rot)
	{
		SpriteRenderer renderer = Display2.getRenderer();
		renderer.setRotation(rot);
	}
	
	/**
	 * Returns false when finished, or on the last frame of the final play. For example, with
	 * remainingLoops 1 and 4 frames, frame 3 gives false.
	 */
	private boolean canAdvance()
	{
		if (remainingLoops != 0 &&
		   !(remainingLoops == 1 && frameIndex == currentAnimation.getPartCount() - 1))
			return true;

		return false;
	}
}
