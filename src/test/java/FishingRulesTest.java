import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rules, on a live free-fishing match: each check runs on the event thread, between two frames.
 */
public class FishingRulesTest
{
	/**
	 * Carries a Throwable from the event thread back to the test thread. Cleared at each check.
	 */
	private static Throwable failure;

	@BeforeClass
	public static void startMatch() throws Exception
	{
		Emu.start();
		assertTrue(Emu.waitIdle(30000));
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(Emu.waitFor(30000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RaceScreen.screenState == 3 && BattleScene.players[0].mode == 0;
			}
		}));
	}

	/** Runs the check on the event thread and rethrows what it threw. */
	private static void check(final Runnable body) throws Throwable
	{
		failure = null;
		Emu.onEventThread(new Runnable()
		{
			public void run()
			{
				try
				{
					body.run();
				}
				catch (Throwable t)
				{
					failure = t;
				}
			}
		});
		if (failure != null)
		{
			throw failure;
		}
	}

	private static void step() throws Exception
	{
		// advanceTrack is private, so reflection runs one 60 ms step.
		Method m = RaceScreen.class.getDeclaredMethod("advanceTrack", new Class[] { int.class, boolean.class });
		m.setAccessible(true);
		m.invoke(null, new Object[] { new Integer(60), Boolean.TRUE });
	}

	@Test
	public void verletStepAndLinks() throws Throwable
	{
		check(new Runnable()
		{
			public void run()
			{
				Mesh m = BattleScene.physics;
				int points = m.pointCount;
				int edges = m.edgeCount;
				try
				{
					// a free point moving right: keeps its velocity, then gravity pulls it down
					int p = m.addPoint(FixedPoint.fromInt(2000), FixedPoint.fromInt(2000), 1 << 18);
					// prev is set 2 px behind, so the point carries 2 px a step: 2002, then 2004.
					m.setPrevFromDelta(p, FixedPoint.fromInt(2), 0);
					// a point tied to a pinned one, 30 px away on a 10 px link
					int pin = m.addPoint(FixedPoint.fromInt(3000), FixedPoint.fromInt(2000), 0);
					int tied = m.addPoint(FixedPoint.fromInt(3030), FixedPoint.fromInt(2000), 1 << 18);
					m.addEdge(pin, tied, FixedPoint.fromInt(10), 1 << 18);
					// two free points of equal mass on a 10 px link, 30 px apart
					int a = m.addPoint(FixedPoint.fromInt(4000), FixedPoint.fromInt(2000), 1 << 18);
					int b = m.addPoint(FixedPoint.fromInt(4030), FixedPoint.fromInt(2000), 1 << 18);
					m.addEdge(a, b, FixedPoint.fromInt(10), 1 << 18);
					step();
					assertEquals(FixedPoint.fromInt(2002), m.pointX[p]);
					assertEquals(FixedPoint.fromInt(2000), m.pointY[p]);
					// The pin does not move, so the tied point is pulled the whole way to 10 px
					// from it.
					assertEquals(FixedPoint.fromInt(3010), m.pointX[tied]);
					assertEquals(FixedPoint.fromInt(3000), m.pointX[pin]);
					int gap = m.pointX[b] - m.pointX[a];
					assertTrue(Math.abs(gap - FixedPoint.fromInt(10)) < FixedPoint.fromInt(1) / 2);
					// With equal masses both points move and the midpoint stays at 4015, to within
					// half a pixel.
					assertTrue(Math.abs((m.pointX[a] + m.pointX[b]) / 2 - FixedPoint.fromInt(4015)) < FixedPoint.fromInt(1) / 2);
					step();
					assertEquals(FixedPoint.fromInt(2004), m.pointX[p]);
					// 9.8 * 0.3^2 = 0.882 px in the second step
					int fall = m.pointY[p] - FixedPoint.fromInt(2000);
					// In raw units: one pixel is 262144 (the 0.1 px per ms below is 26214), so
					// 0.882 px is about 231200.
					assertTrue("" + fall, fall > 220000 && fall < 243000);
					assertEquals(FixedPoint.fromInt(2000), m.pointY[pin]);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				finally
				{
					// Frees the points and edges this test appended from the saved counts on, and
					// restores the counts so the live match keeps its own mesh.
					for (int i = points; i < m.pointCount; i++)
					{
						m.pointUsed[i] = false;
					}
					for (int i = edges; i < m.edgeCount; i++)
					{
						m.edgeUsed[i] = false;
					}
					m.pointCount = points;
					m.edgeCount = edges;
				}
			}
		});
	}

	@Test
	public void lineSegmentsFollowTheLength() throws Throwable
	{
		check(new Runnable()
		{
			public void run()
			{
				Rope r = BattleScene.players[0];
				Mesh m = BattleScene.physics;
				int saved = r.value;
				int segment = Rope.edgeLength;
				if (r.flagB)
				{
					// The flagB segment is 2.5 times as long; e.g. 10 becomes 10 + 15 = 25.
					segment += (segment * 15) / 10;
				}
				int level = r.level;
				// longer than the segments: one more point, hung from the rod tip
				r.setValue(segment * level + segment / 2);
				assertEquals(level + 1, r.level);
				assertTrue(m.pointUsed[r.pointIds[level]]);
				assertTrue(m.edgeUsed[r.pointSlots[level]]);
				assertEquals(r.tipPoint, m.edgeA[r.pointSlots[level]]);
				assertEquals(r.pointIds[level], m.edgeA[r.pointSlots[level - 1]]);
				// growing inside the last segment stretches it
				r.setValue(segment * level + segment / 4 * 3);
				assertEquals(level + 1, r.level);
				assertEquals(segment / 4 * 3, m.edgeRest[r.pointSlots[level]]);
				// shorter than the segments below: the last point goes, the one before hangs from the tip
				r.setValue(segment * level - segment / 2);
				assertEquals(level, r.level);
				assertFalse(m.pointUsed[r.pointIds[level]]);
				assertFalse(m.edgeUsed[r.pointSlots[level]]);
				assertEquals(r.tipPoint, m.edgeA[r.pointSlots[level - 1]]);
				assertEquals(segment / 2, m.edgeRest[r.pointSlots[level - 1]]);
				// the reel holds no more than its longest line
				r.setValue(FixedPoint.fromInt(5000));
				assertEquals(FixedPoint.fromInt(RopeSpecs.values[r.colorIndex][0]), r.value);
				// a landed fish: the line is wound in at 0.1 px a millisecond
				int mode = r.mode;
				r.mode = 4;
				r.setValue(FixedPoint.fromInt(100));
				RaceScreen.world.update(60, false);
				assertEquals(4, r.mode);
				// 60 ms at 26214 raw units a millisecond winds in 6 px.
				assertEquals(FixedPoint.fromInt(100) - 60 * 26214, r.value);
				r.mode = mode;
				// Steps down one level at a time; - 1 puts the length just under each boundary.
				// The level count is restored before the saved length.
				while (r.level > level)
				{
					r.setValue(segment * (r.level - 1) - 1);
				}
				r.setValue(saved);
			}
		});
	}

	private static Character fishAt(int x, int y)
	{
		// a nibbling fish holds the rod (paused) until the next frame
		BattleScene.players[0].paused = false;
		Character c = new Character();
		c.setKind(0);
		c.reset(0, 500, 50);
		c.setHome(x, y);
		c.setPath(x - 20, y, x + 20, y);
		return c;
	}

	private static int update(Character c, int hookX, int hookY, boolean fire, boolean inWater)
	{
		int[] x = { hookX };
		int[] y = { hookY };
		return c.update(60, x, y, new boolean[] { fire }, new boolean[] { true }, new boolean[] { false }, new boolean[] { inWater }, new int[] { 100 }, new int[] { -90 });
	}

	@Test
	public void fishBitesAndEscapes() throws Throwable
	{
		check(new Runnable()
		{
			public void run()
			{
				int y = BattleScene.minY + 40;
				// a hook within the bite radius: the fish goes to it and nibbles; fire hooks it
				Character c = fishAt(300, y);
				// -1 while it only nibbles, 0 once fire hooks it.
				assertEquals(-1, update(c, 300, y, false, true));
				assertEquals(5, c.state);
				assertEquals(0, update(c, 300, y, true, true));
				assertEquals(6, c.state);
				// a hook far away is not seen
				Character far = fishAt(300, y);
				update(far, 300 + 200, y, false, true);
				assertTrue(far.state != 2 && far.state != 5);
				// nibbling without a strike: the fish loses patience and swims off
				Character shy = fishAt(300, y);
				update(shy, 300, y, false, true);
				assertEquals(5, shy.state);
				int t = 0;
				while (shy.state == 5 && t < 10000)
				{
					assertEquals(-1, update(shy, 300, y, false, true));
					t += 60;
				}
				assertEquals(3, shy.state);
				int base = LevelData.stats[0][7];
				int range = LevelData.stats[0][8];
				// Patience lies within stats[0][7] plus or minus half of stats[0][8], with 120 ms
				// (two steps) of slack. E.g. with base 3000 and range 1000, 2500 < t <= 3620.
				assertTrue("" + t, t > base - range / 2 && t <= base + range / 2 + 120);
				// the hook is out of the water: the fish turns away
				Character late = fishAt(300, y);
				update(late, 310, y, false, false);
				assertEquals(3, late.state);
				// Clears the pause left on the rod by the last nibbling fish.
				BattleScene.players[0].paused = false;
			}
		});
	}

	@Test
	public void tooMuchTensionBreaksTheLine() throws Throwable
	{
		check(new Runnable()
		{
			public void run()
			{
				Rope r = BattleScene.players[0];
				Character fish = BattleScene.sprites[0];
				int mode = r.mode;
				int value = r.value;
				r.mode = 3;
				r.value = FixedPoint.fromInt(100);
				BattleScene.physics.setPositionAndPrev(r.pointIds[0], BattleScene.physics.pointX[r.tipPoint], FixedPoint.fromInt(BattleScene.tileMap.scrollY + 50));
				r.lastIndex = 0;
				fish.targetIndex = 0;
				fish.setState(6);
				r.tension = LevelData.tensionLimits[r.arcSpan] + 100;
				// One frame over the limit sets mode 5, the next sets 6: the line breaks, the fish
				// lets go, and state 3 follows.
				RaceScreen.world.update(60, false);
				assertEquals(5, r.mode);
				RaceScreen.world.update(60, false);
				assertEquals(6, r.mode);
				assertTrue(r.flagA);
				assertEquals(-1, r.lastIndex);
				assertEquals(3, fish.state);
				r.reset();
				r.value = value;
				r.mode = -1;
			}
		});
	}

	@Test
	public void scoreAndTimeRules() throws Throwable
	{
		check(new Runnable()
		{
			public void run()
			{
				int row = GameHud.levelIndex;
				// The row array is changed in place below, so finally puts type 3 back into the
				// same array.
				int[] saved = LevelData.levels[row];
				int remaining = GameHud.remaining;
				int score = GameHud.scores[0];
				int best = GameScreen.bestScore;
				boolean hints = GameScreen.hintsDone;
				try
				{
					// type 3: timed, each catch adds its weight
					assertEquals(3, saved[0]);
					GameHud.remaining = 5000;
					assertEquals(-1, GameHud.update(100, false));
					assertEquals(4900, GameHud.remaining);
					// With true the time does not count down.
					assertEquals(-1, GameHud.update(100, true));
					assertEquals(4900, GameHud.remaining);
					GameHud.addScore(0, 1234);
					assertEquals(score + 1234, GameHud.scores[0]);
					assertTrue(GameScreen.bestScore >= score + 1234);
					GameHud.remaining = 50;
					// 50 ms left with a 100 ms step clamps to 0 and returns 1.
					assertEquals(1, GameHud.update(100, false));
					assertEquals(0, GameHud.remaining);
					// free fishing: 10 kg caught gives 30 s more, up to the match length
					GameHud.remaining = 10000;
					GameHud.accumulated = 0;
					GameHud.addScore(0, 10000);
					for (int i = 0; i < 30; i++)
					{
						GameHud.update(100, true);
					}
					assertTrue("" + GameHud.remaining, GameHud.remaining >= 40000);
					// two seconds on, the bonus sparkles have burnt out: their slots are free again
					ParticleSystem2.update(2000);
					// Slot 0 comes back only if every earlier sparkle has expired.
					assertEquals(0, ParticleSystem2.spawn(null, 0, 0, 0, 0, 0, 0, 0, 0, 0));
					ParticleSystem2.clear();
					// types 0 and 1: untimed, the match ends at the n-th catch; weights do not count
					for (int type = 0; type < 2; type++)
					{
						int[] catches = new int[saved.length];
						System.arraycopy(saved, 0, catches, 0, saved.length);
						catches[0] = type;
						// n is 2, so the first advance returns -1 and the second ends the match
						// with 1.
						catches[1] = 2;
						LevelData.levels[row] = catches;
						GameHud.init();
						GameHud.remaining = 0;
						assertEquals(-1, GameHud.update(100, false));
						GameHud.addScore(0, 500);
						assertEquals(0, GameHud.scores[0]);
						GameHud.advance = true;
						assertEquals(-1, GameHud.update(100, false));
						GameHud.advance = true;
						assertEquals(1, GameHud.update(100, false));
					}
					// type 2: timed, weights do not count
					saved[0] = 2;
					LevelData.levels[row] = saved;
					GameHud.init();
					GameHud.addScore(0, 500);
					assertEquals(0, GameHud.scores[0]);
					assertEquals(1, GameHud.update(100, false));
				}
				finally
				{
					saved[0] = 3;
					LevelData.levels[row] = saved;
					GameHud.init();
					GameHud.finishSlide();
					GameHud.remaining = remaining;
					GameScreen.bestScore = best;
					GameScreen.hintsDone = hints;
				}
			}
		});
	}

	@Test
	public void ratings() throws Throwable
	{
		int[] t = LevelData.scoreThresholds;
		// Text ids 156 to 160 follow the thresholds: below t[0] is 156, from t[3] on is 160. Only
		// reads, so it runs off the event thread.
		assertEquals(156, RaceScreen.ratingText(0));
		assertEquals(156, RaceScreen.ratingText(t[0] - 1));
		assertEquals(157, RaceScreen.ratingText(t[0]));
		assertEquals(158, RaceScreen.ratingText(t[1]));
		assertEquals(159, RaceScreen.ratingText(t[3] - 1));
		assertEquals(160, RaceScreen.ratingText(t[3]));
		assertEquals(160, RaceScreen.ratingText(1000000));
	}
}
