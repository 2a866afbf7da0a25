/*
 * Keeps a fixed pool of twenty particles in static arrays shared by every instance, with a free
 * slot marked by the sentinel X value. The constructor allocates and clears the arrays, and
 * loadAssets must supply the sprite before drawParticles runs. spawn fills slots, ageParticles
 * adds time to live ones, and drawParticles maps each age to a sprite frame, freeing slots whose
 * animation is over.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
	private static int emptySlot = -10000;
	private static int defMaxParticles = 20;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleAge;
	
	private static AnimationPlayer particleSprite;

	private Random random;
	
	private int accumulator = 0;

	public ParticleSystem(int particleTotal, int colorPalette)
	{
		if (particleX == null)
		{
			particleX = new int[defMaxParticles];
			particleY = new int[defMaxParticles];
			particleAge = new int[defMaxParticles];
		}
		
		if (random == null)
			random = new Random(System.currentTimeMillis());

		reset();
	}
	
	public static void loadAssets()
	{
		if (particleSprite == null)
			particleSprite = RaceScreen.createSprite(65849, false);
	}
	
	public static void releaseAssets()
	{
		particleSprite = null;
		particleX = null;
		particleY = null;
		System.gc();
	}

	private static void reset()
	{
		for (int i = 0; i < defMaxParticles; i++)
		{
			particleX[i] = emptySlot;
			particleY[i] = emptySlot;
			particleAge[i] = 0;
		}
	}
	
	// Add a new particle to the system's pool
	public static void spawn(int x, int y)
	{
		// Uses the first free slot; when all twenty are taken, the particle is dropped.
		for (int i = 0; i < defMaxParticles; i++)
		{
			if (particleX[i] == emptySlot)
			{
				particleX[i] = x;
				particleY[i] = y;
				
				particleAge[i] = 0;
				
				return;
			}
		}
	}

	public final void ageParticles(int ellapsedTime)
	{
		accumulator += ellapsedTime;
		
		// Time is applied in steps of at least 50 ms, e.g. three 20 ms calls add 60 ms to each
		// live particle on the third.
		if (accumulator < 50)
			return;
		
		for (int i = 0; i < defMaxParticles; i++)
		{
			if (particleX[i] != emptySlot)
				particleAge[i] += accumulator;
		}
		accumulator = 0;
	}
	
	public static void drawParticles(Graphics g, int offsetX, int offsetY)
	{
		for (int i = 0; i < defMaxParticles; i++)
		{
			if (particleX[i] != emptySlot)
			{
				final int x = particleX[i] + offsetX;
				final int y = particleY[i] + offsetY;
				
				if (x < -Display2.getScreenWidth() || x > 2 * Display2.getScreenWidth())
				{
					particleX[i] = emptySlot;
					
					continue;
				}
				
				int maxAge = particleSprite.getDuration();
				int age = particleAge[i];
				
				{
					int frameCount = particleSprite.getFrameCount();
					// E.g. age 300 ms, 6 frames, duration 600 ms gives frame 3.
					final int desiredFrame = (age * frameCount) / maxAge;
					
					if (desiredFrame >= frameCount)
					{
						particleX[i] = emptySlot;
						continue;
					}

					particleSprite.startAt(desiredFrame);
					particleSprite.paintAt(g, x, y);
				}
			}
		}
	}
}
