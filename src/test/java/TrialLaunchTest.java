/*
 * Runs the trial gate in the emulator with a buy URL and a launch limit of 1, each test picking up
 * the emulator where the previous one left it. The first launch shows screen 0 and counts itself
 * in record "pc". A relaunch past the limit shows screen 1, whose soft keys offer only buy and
 * exit, and which keys, pause and resume cannot get past. The last two tests end the midlet, once
 * through exit and once through buy, which prints the URL to standard output.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial gate with a launch limit of 1: launches are counted, the second one only offers buy or exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialLaunchTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start("DCHook-Trial-URL: http://example.com/buy", "DCHook-Trial-Launches: 1");
	}

	/**
	 * Polls the controller for up to 20 seconds until a screen with the given index is shown.
	 */
	static boolean showsScreen(final int index) throws Exception
	{
		return Emu.waitFor(20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				TrialController trial = Display2.getController();
				return trial.currentScreen != null && trial.screenIndex == index;
			}
		});
	}

	/** Keys of every kind reach only the trial screen: the game's menu flow never starts. */
	static void assertKeysDoNotPass(int... keys) throws Exception
	{
		for (int key : keys)
		{
			Emu.press(key);
		}
		// Gives the keys half a second to be handled, then checks that no flow layer was created.
		Thread.sleep(500);
		assertNull("the game started", Emu.layer());
	}

	@Test
	public void a_firstLaunchShowsTheTrialScreenBeforeTheGame() throws Exception
	{
		assertTrue(showsScreen(0));
		assertEquals(1, Display2.getController().currentScreen.softKeys[0]);
		assertKeysDoNotPass(-1, -2, -3, -4, '0', -7);
		assertEquals("launches counted", 1, Display2.loadRecord("pc")[0]);
	}

	@Test
	public void b_secondLaunchOffersOnlyBuyOrExitAndTheGameDoesNotStart() throws Exception
	{
		Emu.destroy();
		Emu.relaunch();
		// The second launch exceeds the limit of 1, so the count in "pc" reads 2 and screen 1 is
		// shown.
		assertTrue(showsScreen(1));
		ScrollMenu screen = Display2.getController().currentScreen;
		assertEquals("buy", 24, screen.softKeys[0]);
		assertEquals("exit", 6, screen.softKeys[1]);
		assertEquals("launches counted", 2, Display2.loadRecord("pc")[0]);
		assertKeysDoNotPass(-1, -2, '2', '8', '0', '*');
		Emu.pause();
		Emu.resume();
		assertKeysDoNotPass(-3, -4);
		// Pause and resume must keep the very same screen object.
		assertSame(screen, Display2.getController().currentScreen);
	}

	@Test
	public void c_exitEndsTheMidlet() throws Exception
	{
		Emu.press(-7);
		assertTrue(Emu.waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Emu.ended();
			}
		}));
	}

	@Test
	public void d_buyOpensTheLinkAndEndsTheMidlet() throws Exception
	{
		Emu.relaunch();
		assertTrue(showsScreen(1));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		// Standard output is captured and restored in finally, even when the wait fails, so the
		// test can check that buying printed the URL.
		System.setOut(new java.io.PrintStream(out, true));
		try
		{
			Emu.press(-6);
			assertTrue(Emu.waitFor(5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return Emu.ended();
				}
			}));
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains("http://example.com/buy"));
	}
}
