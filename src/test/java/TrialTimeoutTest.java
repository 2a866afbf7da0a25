/*
 * Runs the trial gate with 2 seconds of play and no buy link: play starts the game, and once the
 * time is used up screen 1 returns with only exit on offer.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trial gate with 2 seconds of play and no buy link: play, then the gate closes for good. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTimeoutTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emu.start("DCHook-Trial-URL: nolink", "DCHook-Trial-Seconds: 2");
	}

	@Test
	public void a_playOnTheTrialScreenStartsTheGame() throws Exception
	{
		assertTrue(Emu.waitFor(20000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Display2.getController().currentScreen != null;
			}
		}));
		// The game's flow layer does not exist until play (-6) is pressed on the trial screen.
		assertNull(Emu.layer());
		Emu.press(-6);
		assertTrue("the first menu", Emu.waitIdle(20000));
		assertTrue(Display2.getController().exitRequested);
	}

	@Test
	public void b_playStopsWhenThePlayTimeIsUsedUp() throws Exception
	{
		final TrialController trial = Display2.getController();
		assertTrue(Emu.waitFor(10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return trial.screenIndex == 1 && trial.currentScreen != null;
			}
		}));
		// 2 seconds give a timeout of 2000, and startTime has passed it.
		assertTrue("timeout reached", trial.startTime > trial.timeout);
		assertEquals(2000, trial.timeout);
		assertEquals("no buy link", -1, trial.currentScreen.softKeys[0]);
		assertEquals("exit", 6, trial.currentScreen.softKeys[1]);

		// Keys, a pause and a resume while screen 1 shows must leave the menu focus and
		// TweenAnimator.clock unchanged, which means the game is stopped.
		ScrollMenu menu = Emu.layer().currentTile;
		int focus = menu.focusedIndex;
		long clock = TweenAnimator.clock;
		Emu.press(-2);
		Emu.press('5');
		Emu.press(-6);
		Emu.pause();
		Emu.resume();
		Thread.sleep(500);
		assertEquals("keys reach the game", focus, menu.focusedIndex);
		assertEquals("the game runs", clock, TweenAnimator.clock);
		assertEquals(1, trial.screenIndex);
	}
}
