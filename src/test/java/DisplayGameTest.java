/*
 * Runs one emulator session from start(), with methods sorted by name so a_ to d_ play in order on
 * the same game: boot to the first menu, move focus, pause and resume, then pick Exit until the
 * MIDlet ends. The Curve test sorts between c_ and d_, and the remaining checks run after the
 * MIDlet has ended, calling only static methods.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Display2 running DCHook with no trial attributes: the jobs of the issue in order, then its rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DisplayGameTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start();
	}

	/**
	 * Reads the private DCHook flag through Emu.field; Boolean.TRUE.equals turns null into false,
	 * and Emu.waitFor counts a failed lookup as false, so a wrong field name ends in a timeout
	 * rather than an error.
	 */
	static Callable<Boolean> isTrue(final String dcHookField)
	{
		return new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return Boolean.TRUE.equals(Emu.field(dcHookField));
			}
		};
	}

	@Test
	public void a_startsThroughSplashesAndLoadingToTheFirstMenu() throws Exception
	{
		assertTrue("splash 1", Emu.waitFor(5000, isTrue("showSplashOne")));
		assertTrue("splash 2", Emu.waitFor(5000, isTrue("showSplashTwo")));
		assertTrue("progress bar", Emu.waitFor(5000, isTrue("loading")));
		// Idle means the flow is booted with phase 0, cursor -1 and a previous node set; loading
		// may take up to 30 s.
		assertTrue("first screen", Emu.waitIdle(30000));
		assertNotNull("a menu", Emu.layer().currentTile);
		assertEquals(2, Display2.getController().update(0));
	}

	@Test
	public void b_keysReachTheScreen() throws Exception
	{
		ScrollMenu menu = Emu.layer().currentTile;
		int first = menu.focusedIndex;
		// Per keyMapping, -2 maps to '8' and -1 to '2'; Emu.press waits 150 ms so a frame handles
		// the key before focus is read.
		Emu.press(-2);
		assertNotEquals(first, menu.focusedIndex);
		Emu.press(-1);
		assertEquals(first, menu.focusedIndex);
	}

	@Test
	public void c_pauseAndResumeCarryOn() throws Exception
	{
		final int node = Emu.layer().prevIndex;
		Emu.pause();
		long clock = TweenAnimator.clock;
		// Emu.pause has already slept 200 ms; the animation clock must then stay fixed for 300 ms
		// more.
		Thread.sleep(300);
		assertEquals("paused", clock, TweenAnimator.clock);
		Emu.resume();
		assertTrue("runs again", Emu.waitFor(2000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TweenAnimator.clock > clock;
			}
		}));
		assertEquals(node, Emu.layer().prevIndex);
		// paused and resumed at once, while a frame runs: the frames go on
		MIDletAccess access = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		// Unlike Emu.pause and Emu.resume, these calls have no sleep between them, so they arrive
		// back to back; each of the 100 rounds must see the clock move within 2 s.
		for (int i = 0; i < 100; i++)
		{
			access.pauseApp();
			access.startApp();
			final long before = TweenAnimator.clock;
			assertTrue("runs again after quick pause " + i, Emu.waitFor(2000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return TweenAnimator.clock > before;
				}
			}));
		}
	}

	@Test
	public void d_softKeySelectsTheLastItemExitAndTheMidletEnds() throws Exception
	{
		ScrollMenu menu = Emu.layer().currentTile;
		assertNotEquals("select on the left soft key", -1, menu.softKeys[0]);
		// From the first item, up moves focus to the last one, which is Exit per the test name; -6
		// is the left soft key.
		Emu.press(-1);
		Emu.press(-6);
		assertTrue(Emu.waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Emu.ended();
			}
		}));
	}

	@Test
	public void curveHoldsItsFirstKeyBeforeItAndBlendsBetweenKeys() throws Exception
	{
		// two linear keys: 10 at 100 ms, 50 at 500 ms
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Layout fed to Curve.load: a key count byte, then per key an int time, a type byte (0 is
		// linear) and a short value.
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(2);
		out.writeInt(100);
		out.write(0);
		out.writeShort(10);
		out.writeInt(500);
		out.write(0);
		out.writeShort(50);
		Curve curve = new Curve(1, 1000);
		curve.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		assertEquals(10, curve.valueAt(0, false));
		assertEquals(10, curve.valueAt(100, false));
		// 300 ms is halfway between the keys: 10 + (50 - 10) * (300 - 100) / (500 - 100) = 30.
		assertEquals(30, curve.valueAt(300, false));
		assertEquals(50, curve.valueAt(700, false));
	}

	@Test
	public void keyMapping()
	{
		// Codes -1 to -5 map to the keypad digits 2, 8, 4, 6 and 5; keypad keys and the soft keys
		// -6 and -7 keep their codes.
		int[] codes = { -1, -2, -3, -4, -5, '2', '8', '4', '6', '5', '0', '*', '#', -6, -7 };
		int[] actions = { '2', '8', '4', '6', '5', '2', '8', '4', '6', '5', '0', '*', '#', -6, -7 };
		for (int i = 0; i < codes.length; i++)
		{
			assertEquals("key " + codes[i], actions[i], Display2.mapKey(codes[i]));
		}
	}

	@Test
	public void formatFillsPlaceholdersInOrder()
	{
		assertEquals("12 of 30 kg", Display2.format("%s of %s kg", new String[] { "12", "30" }));
		assertEquals("no args", Display2.format("no args", new String[] { "x" }));
	}

	@Test
	public void unknownTextIdsAreEmpty()
	{
		assertEquals("", Display2.getText(-2));
		assertEquals("", Display2.getText(-1));
		assertEquals("", Display2.getText(987654));
	}
}
