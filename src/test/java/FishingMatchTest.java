/*
 * Plays one free-fishing match with raw key events in its own emulator: pick the second menu item,
 * wait out the countdown, then repeat cast, sink, bite and reel until a fish lands or 150 s pass.
 * It then runs the clock out on the event thread, checks the rounded score and the saved record,
 * and returns to the menu once the album counts the catch. Every check reads live game statics, so
 * each wait polls them instead of counting frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A free-fishing match played with keys, as the game joins RaceScreen and BattleScene: the countdown,
 * a cast, a bite, the fight, the landed fish, the time running out and the result.
 */
public class FishingMatchTest
{
	private static final int FIRE = -5;

	private static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception
	{
		return Emu.waitFor(millis, condition);
	}

	private static Rope player()
	{
		return BattleScene.players[0];
	}

	private static int hookX()
	{
		// The hook is the line's first mesh point; the mesh holds fixed-point positions, turned
		// into pixels here.
		return FixedPoint.toInt(BattleScene.physics.pointX[player().pointIds[0]]);
	}

	private static int hookY()
	{
		return FixedPoint.toInt(BattleScene.physics.pointY[player().pointIds[0]]);
	}

	private static boolean nibbling()
	{
		// State 5 with targetIndex 0 means some fish is nibbling at player 0's hook.
		Character[] fish = BattleScene.sprites;
		for (int i = 0; i < fish.length; i++)
		{
			if (fish[i].state == 5 && fish[i].targetIndex == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits for mode 0, then holds FIRE for holdMillis with a raw press and release, since
	 * Emu.press would release at once.
	 */
	private static void cast(int holdMillis) throws Exception
	{
		assertTrue("rod ready", waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return player().mode == 0;
			}
		}));
		Emu.display().keyPressed(FIRE);
		Thread.sleep(holdMillis);
		Emu.display().keyReleased(FIRE);
	}

	@Test
	public void freeFishingMatch() throws Exception
	{
		Emu.start();
		assertTrue(Emu.waitIdle(30000));
		// main menu: the second item is free fishing
		Emu.press(-2);
		Emu.press(FIRE);
		assertTrue("countdown over", waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RaceScreen.screenState == 3;
			}
		}));
		// Free fishing runs in mode 1 on the last level row.
		assertEquals(1, RaceScreen.mode);
		assertEquals(LevelData.levels.length - 1, GameHud.levelIndex);
		final int tipX = FixedPoint.toInt(BattleScene.physics.pointX[player().tipPoint]);

		int caught = 0;
		int maxTension = 0;
		boolean eased = false;
		long end = System.currentTimeMillis() + 150000;
		while (caught == 0 && System.currentTimeMillis() < end)
		{
			cast(700);
			assertTrue("line flies", waitFor(3000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					// Mode 2 with more than two line segments means the line is flying out.
					return player().mode == 2 && player().level > 2;
				}
			}));
			assertTrue("hook in the water", waitFor(5000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return player().mode == 3;
				}
			}));
			assertTrue("cast forward", hookX() > tipX + 30);
			final int entryY = hookY();
			assertTrue("hook sinks", waitFor(3000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return hookY() > entryY + 10;
				}
			}));
			// wait for a bite, then strike
			boolean bite = waitFor(25000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					return nibbling();
				}
			});
			boolean down = false;
			if (bite)
			{
				Emu.display().keyPressed(FIRE);
				down = true;
			}
			// reel: fire held while the tension is low, released when it is high; no bite: reel in
			long fight = System.currentTimeMillis() + 40000;
			while (player().mode == 3 && System.currentTimeMillis() < fight)
			{
				Rope p = player();
				int limit = LevelData.tensionLimits[p.arcSpan];
				// With a fish on (a bite and lastIndex not -1), FIRE is held only below 55% of the
				// level's tension limit; with a limit of 1000 it is held at 549 and let go at 550.
				// Without a bite, or with lastIndex -1, FIRE is held to reel in, yet still let go
				// above 75% while down.
				boolean want = !bite || p.lastIndex == -1 || p.tension < limit * 55 / 100;
				if (down && p.tension > limit * 75 / 100)
				{
					want = false;
				}
				if (p.tension > maxTension)
				{
					maxTension = p.tension;
				}
				// Records that the line was eased once tension had risen.
				if (!want && maxTension > 0)
				{
					eased = true;
				}
				// Key events go out only when the wanted state changes, so a held key is not
				// pressed again.
				if (want != down)
				{
					if (want)
					{
						Emu.display().keyPressed(FIRE);
					}
					else
					{
						Emu.display().keyReleased(FIRE);
					}
					down = want;
				}
				Thread.sleep(20);
			}
			if (down)
			{
				Emu.display().keyReleased(FIRE);
			}
			if (player().mode == 4 || player().mode == 7)
			{
				assertTrue("landed fish weighs", waitFor(5000, new Callable<Boolean>()
				{
					public Boolean call()
					{
						return GameHud.scores[0] > 0;
					}
				}));
				caught++;
			}
		}
		assertTrue("a fish landed", caught > 0);
		assertTrue("tension rose while reeling", maxTension > 0);
		// Either FIRE was let go at some point or the tension never reached the limit.
		assertTrue(eased || maxTension < LevelData.tensionLimits[player().arcSpan]);
		final int score = GameHud.scores[0];
		assertTrue(GameScreen.bestScore >= score);

		// time runs out
		Emu.onEventThread(new Runnable()
		{
			public void run()
			{
				// Set between frames, so the next timer update runs the clock out without racing a
				// frame.
				GameHud.remaining = 1;
			}
		});
		assertTrue("results", waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RaceScreen.screenState == 5 || RaceScreen.screenState == 7;
			}
		}));
		// The result drops the last digit: a live score of 1234 becomes 1230.
		assertEquals(score - score % 10, GameHud.scores[0]);
		// the record is kept as the live score raised it, before the result drops the last digit
		assertEquals(GameScreen.bestScore, GameScreen.savedProgress);
		assertTrue(GameScreen.savedProgress >= GameHud.scores[0]);
		Emu.press(FIRE); // skip the count-up
		Thread.sleep(500);
		Emu.press(-7); // back to the menu: the album gets the new fish
		assertTrue(waitFor(5000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GridMenu.countCollected() > 0;
			}
		}));
		Emu.press(FIRE);
		assertTrue("back in the menu", waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameScreen.currentScreenId == 0;
			}
		}));
	}
}
