import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real DCHook in MicroEmulator (Headless, 240x320) inside the test JVM. The game is loaded
 * by the test's class loader, so tests read its statics directly. One MIDlet per JVM: Surefire
 * forks one JVM per test class.
 */
public class Emu
{
	/**
	 * Starts the game; each argument is one JAD line of application properties
	 * (e.g. "DCHook-Trial-URL: nolink"). Returns once the MIDlet has a display.
	 */
	public static void start(String... properties) throws Exception
	{
		// The flags are joined by newlines and split again, so each flag and each value becomes
		// its own argv element. The MIDlet class name DCHook goes last.
		String args = "--usesystemclassloader\n--logCallLocation\nfalse\n--resizableDevice\n240\n320";
		if (properties.length > 0)
		{
			// A JAD file is written only when properties are given, and it is deleted when the JVM
			// exits.
			File jad = File.createTempFile("dchook", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			for (String line : properties)
			{
				out.write(line + "\n");
			}
			out.close();
			args += "\n--propertiesjad\n" + jad.getPath();
		}
		final String[] argv = (args + "\nDCHook").split("\n");
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				Headless.main(argv);
			}
		});
		// As a daemon, the emulator thread cannot keep the test JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		waitDisplay();
	}

	/** Starts the same MIDlet again in the same emulator (same RMS): a second launch. */
	public static void relaunch() throws Exception
	{
		GameMidlet old = GameMidlet.instance;
		final TrialController oldController = Display2.getController();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		if (GameMidlet.instance == old)
		{
			throw new IllegalStateException("no new MIDlet");
		}
		waitDisplay();
		// Waits for the new MIDlet to install its own controller, so callers don't read the old
		// one.
		waitFor(10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Display2.getController() != oldController;
			}
		});
	}

	private static void waitDisplay() throws Exception
	{
		boolean ok = waitFor(20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The instance is set before its display access exists, so the wait needs both.
				return GameMidlet.instance != null && display() != null;
			}
		});
		if (!ok)
		{
			throw new IllegalStateException("MicroEmulator did not start DCHook");
		}
	}

	public static DisplayAccess display()
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		return access == null ? null : access.getDisplayAccess();
	}

	/** Polls the condition every 20 ms until it holds or the time is up; exceptions count as false. */
	public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			try
			{
				if (condition.call())
				{
					return true;
				}
			}
			catch (Exception e)
			{
			}
			// The deadline is checked after the condition, so the condition is always evaluated at
			// least once, even with millis 0.
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key (queued to the Canvas on the event thread), then lets frames run. */
	public static void press(int keyCode) throws Exception
	{
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		// Key events are queued, not handled at once. The pause lets the event thread handle them
		// and lets frames run.
		Thread.sleep(150);
	}

	/** Runs the task on the event thread, between two frames, and waits for it. */
	public static void onEventThread(final Runnable task) throws Exception
	{
		final Object done = new Object();
		// The flag covers a task that finishes before this thread waits, which would otherwise
		// lose the notify. The wait gives up after 5 s without an error.
		final boolean[] finished = new boolean[1];
		Display.getDisplay(GameMidlet.instance).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					synchronized (done)
					{
						finished[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done)
		{
			if (!finished[0])
			{
				done.wait(5000);
			}
		}
	}

	/** The current screen as the Canvas paints it. */
	public static Image snapshot() throws Exception
	{
		final Image image = Image.createImage(Display2.getScreenWidth(), Display2.getScreenHeight());
		onEventThread(new Runnable()
		{
			public void run()
			{
				display().paint(image.getGraphics());
			}
		});
		return image;
	}

	/** A private field of the running DCHook (splash flags, loading, activeLayer ...). */
	public static Object field(String name) throws Exception
	{
		Field field = DCHook.class.getDeclaredField(name);
		field.setAccessible(true);
		// Reads from the current instance, so after relaunch it reads the new MIDlet.
		return field.get(GameMidlet.instance);
	}

	/** The menu flow DCHook runs (null until the game has booted). */
	public static TileMapDecoder layer() throws Exception
	{
		return (TileMapDecoder) field("activeLayer");
	}

	/** Waits until the flow stands still on a node (booted, nothing loading); false on timeout. */
	public static boolean waitIdle(long millis) throws Exception
	{
		return waitFor(millis, new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				TileMapDecoder layer = layer();
				return layer != null && layer.phase == 0 && layer.cursor == -1 && layer.prevIndex != -1;
			}
		});
	}

	/** True once the game's MIDlet has been destroyed and has told the emulator so. */
	public static boolean ended()
	{
		// Both must hold: the game's own destroyed flag, and the bridge no longer reporting it as
		// current.
		return GameMidlet.instance.destroyed && MIDletBridge.getCurrentMIDlet() != GameMidlet.instance;
	}

	/** The host pauses the MIDlet (pauseApp), as on an incoming call. */
	public static void pause() throws Exception
	{
		MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
		Thread.sleep(200);
	}

	/** The host resumes the MIDlet (startApp). */
	public static void resume() throws Exception
	{
		MIDletBridge.getMIDletAccess(GameMidlet.instance).startApp();
		Thread.sleep(200);
	}

	public static void destroy() throws Exception
	{
		MIDletBridge.getMIDletAccess(GameMidlet.instance).destroyApp(true);
	}
}
