import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runs one game frame per run() call and queues itself again through callSerially. callPending
 * guards against queuing it twice.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
	/**
	 * MIDlet lifecycle flags.
	 */
	private boolean started, initialized;
	protected boolean destroyed;
	private boolean forcedDestroy;

	/**
	 * MIDlet pause flags.
	 */
	private boolean paused, resumePending;

	/**
	 * Frame timing.
	 */
	private long lastFrameTime;
	private int sampleIndex;
	private int[] frameTimes;
	private int frameTimeSum;

	static GameMidlet instance;

	static boolean skipTimerUpdate;	// If true, the controller's timeout won't be advanced on the next frame.

	private boolean ready = false;
	private boolean callPending;

	protected GameMidlet()
	{
		instance = this;

		// Registers the midlet within the engine.
		Display2.register(this);
	}

	/**
	 * The first call sets up timing and the display before any frame runs.
	 */
	public void run() {
        try {
        	if (!initialized) {
        		frameTimes = new int[8];
	            initTiming();
	            Display2.initialize();
	            setState(2);
	            initialized = true;
            }

			if (resumePending)
			{
				setState(1);
				Display2.onLifecycle(1);

				paused = false;
				resumePending = false;
				Display2.endFrame();
			}
			
			if (!paused && !destroyed) {
				// Calculates the frame duration as the average of the last 8 frame durations, which
				// reduces brisk variations due to momentary irregularities.
				int duration;
				{
					long time = System.currentTimeMillis();
					duration = (int)(time - lastFrameTime);
					lastFrameTime = time;
				}
				// Keeps an 8-sample moving average. Each sample counts as at most 500 in the sum,
				// and subtracting the clamped old value keeps the sum consistent. With all samples
				// at 40 the sum is 320. A single 2000 ms frame makes it 780, which averages to 97.
				frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
				frameTimeSum += Math.min(duration, 500);
				frameTimes[sampleIndex] = duration;
				// & 7 wraps the index because there are exactly 8 samples.
				sampleIndex = (sampleIndex + 1) & 7;

				duration = frameTimeSum >> 3;

				if (!skipTimerUpdate)
				{
					// Advances the controller's exit timeout by the last frame's duration.
					TrialController controller = Display2.getController();

					// Reads the sample just stored. The timeout uses the raw, unclamped duration.
					int index = sampleIndex - 1;
					if (index < 0) index = 7;
					int elapsed = frameTimes[index];
					if (controller.exitRequested && controller.timeout != 0)
					{
						controller.startTime += elapsed;
						if (controller.startTime > controller.timeout)
						{
							// The timeout has expired.
							controller.screenIndex = 1;
							controller.exitRequested = false;
							instance.setState(5);
						}
					}
				}
				// The skip lasts only one frame.
				skipTimerUpdate = false;

				if (Display2.beginFrame())
					update(duration);

				Display2.onLifecycle(2);
				Display2.endFrame();
			}

            Thread.sleep(1);
        } catch (Exception e) {
		}
		finally {
            if ( !destroyed && !paused )
            {
	            Display.getDisplay(this).callSerially(this);
    	    }
    	    else
    	    {
    	    	// Locks on the same monitor as startApp(), so a resume cannot slip between this
    	    	// check and clearing callPending.
    	    	synchronized (this)
    	    	{
	    	    	// a resume that came while this frame ran found the call pending: it goes on here
	    	    	if (resumePending && !destroyed)
	    	    		Display.getDisplay(this).callSerially(this);
	    	    	else
	    	    		callPending = false;
        	    }
            }
		}

		// A non-forced destroy is finished here, on the next pass of the loop.
		if (destroyed && !forcedDestroy)
		{
			Display2.releaseAll();
			Display2.closeDisplay();

			setState(3);

			notifyDestroyed();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		Display2.releaseAll();
		Display2.closeDisplay();

		forcedDestroy = unconditional;
		destroyed = true;
		if (unconditional)
		{
			setState(3);
		}
	}

	protected void pauseApp() {
        // Repeated pause calls do nothing.
        if (!paused) {
			Display2.suspend();
			Display2.releaseAll();

			setState(0);

			Display2.onLifecycle(0);

            paused = true;
        }
    }

    protected void startApp() {
		if (this.started && paused) {
			// The clock is reset so that paused time is not measured as one long frame.
			this.lastFrameTime = System.currentTimeMillis();

			// The resume itself is done by run().
			resumePending = true;

            synchronized (this)
            {
	            if (paused && !callPending)
    	        {
        	        callPending = true;
            		Display.getDisplay(this).callSerially(this);
                }
    	    }
    	}
    	else if ( !this.started ) {
			Display2.setVisible( true );

            synchronized (this)
            {
	            if (!callPending)
    	        {
        	        callPending = true;
            		Display.getDisplay(this).callSerially(this);
                }
    	    }
    	    this.started = true;
        }
    }


	//-----------------------------------------------------------------------------
	// Abstract methods

	public abstract void render(Graphics graphics);
	public abstract void update(int t);
	public abstract void handleInput(int keyCode, int eventType);
	public abstract void setState(int state);


	//-----------------------------------------------------------------------------

	protected final void initTiming()
	{
		lastFrameTime = System.currentTimeMillis();
		sampleIndex = 0;
		for (int i = 8; --i >= 0;)
			frameTimes[i] = 40;
		// 8 samples of 40 give a sum of 320. The sum must always match the samples.
		frameTimeSum = 320;
	}

	/**
	 * Restarts the frame timing (a match starts on a fresh clock).
	 */
	public void reset()
	{
		initTiming();
	}

	public static boolean launchUrl(String url)
	{
		boolean ret = true;

		try {
			// A true result means the platform wants the MIDlet to exit so the request can be
			// handled. Returns false only when the call throws.
			if (instance.platformRequest(url))
			{
				instance.destroyApp(false);	// Deactivates the midlet.
			}
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}
}
