/*
 * Unit checks of GameScreen's static rules, called directly without key presses. They cover the
 * draw and round-robin pairings, the simulated rounds, ranking and number format, cup unlocking,
 * upgrade points, save and load, and the layout of the flow resource. All of this state is static
 * and shared, so fresh runs before each test and resets the cups, stage, the chosen team (5),
 * points, stats, counters and the album. That reset keeps the tests independent of the order they
 * run in.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** GameScreen's rules: the tournament, the upgrade points, the save and the flow resource's wiring. */
public class GameScreenRulesTest
{
	@Before
	public void fresh()
	{
		GameScreen.level = 0;
		GameScreen.stage = 0;
		GameScreen.unlocked = new boolean[3];
		GameScreen.selectedValue = 5;
		GameScreen.pointsSpent = 0;
		RaceScreen.lifeCountA = RaceScreen.lifeCountB = RaceScreen.lifeCountC = 0;
		Counters.resetCounters();
		GridMenu.reset();
	}

	@Test
	public void pairingsAreARoundRobinWithThePlayerFirst()
	{
		for (int cup = 0; cup < 3; cup++)
		{
			GameScreen.level = cup;
			GameScreen.newTournament();
			// n slots give n-1 rounds, a full round robin: with 4 slots, 3 rounds of 2 pairs cover
			// all 6 pairings.
			int n = GameScreen.stageSizes[cup];
			assertEquals(n - 1, GameScreen.racesPerCup[cup]);
			assertEquals(5, GameScreen.shuffleOrder[0]);
			boolean[] team = new boolean[16];
			for (int slot = 0; slot < n; slot++)
			{
				assertFalse("teams drawn once", team[GameScreen.shuffleOrder[slot]]);
				team[GameScreen.shuffleOrder[slot]] = true;
			}
			boolean[][] met = new boolean[n][n];
			for (int round = 0; round < n - 1; round++)
			{
				// makePairs fills currentPairs with slot indices two at a time, with the player's
				// slot 0 first. Within a round no slot plays twice, and across the rounds no pair
				// repeats.
				GameScreen.makePairs(round);
				assertEquals("player", 0, GameScreen.currentPairs[0]);
				boolean[] plays = new boolean[n];
				for (int i = 0; i < n; i += 2)
				{
					int a = GameScreen.currentPairs[i], b = GameScreen.currentPairs[i + 1];
					assertFalse(plays[a] || plays[b] || met[a][b]);
					plays[a] = plays[b] = met[a][b] = met[b][a] = true;
				}
			}
			for (int a = 0; a < n; a++)
			{
				for (int b = 0; b < n; b++)
				{
					assertEquals("everyone meets everyone once", a != b, met[a][b]);
				}
			}
		}
	}

	@Test
	public void otherPairsAreSimulatedAroundTheRivalsCatch()
	{
		GameScreen.level = 2;
		GameScreen.newTournament();
		// With the rival's catch at 2000, every other pair gets weights from 1000 up to 2990 in
		// steps of 10. The pair in currentPairs[0] and [1], the player and the opponent, is left
		// to the real match.
		GameScreen.simulateRound(2000);
		assertEquals("the player's match is not simulated", 0, GameScreen.winCounts[0] + GameScreen.scoreTotals[0]);
		int opponent = GameScreen.currentPairs[1];
		assertEquals(0, GameScreen.winCounts[opponent] + GameScreen.scoreTotals[opponent]);
		for (int i = 2; i < 8; i += 2)
		{
			int a = GameScreen.currentPairs[i], b = GameScreen.currentPairs[i + 1];
			int wa = GameScreen.scoreTotals[a], wb = GameScreen.scoreTotals[b];
			assertTrue(wa >= 1000 && wa < 3000 && wa % 10 == 0);
			assertTrue(wb >= 1000 && wb < 3000 && wb % 10 == 0);
			// A simulated win goes only to the heavier side, and a tie gives neither side a win.
			assertEquals(wa > wb ? 1 : 0, GameScreen.winCounts[a]);
			assertEquals(wb > wa ? 1 : 0, GameScreen.winCounts[b]);
		}
	}

	@Test
	public void rankingByWinsThenWeight()
	{
		GameScreen.level = 0;
		GameScreen.newTournament();
		GameScreen.winCounts = new int[]{1, 2, 1, 0};
		GameScreen.scoreTotals = new int[]{3000, 1000, 4000, 9000};
		// Ranks by wins, then by weight. Team 1 leads with 2 wins, team 2 beats team 0 on weight
		// (4000 against 3000), and team 3 is last despite 9000.
		GameScreen.rankTeams();
		assertArrayEquals(new int[]{1, 2, 0, 3}, GameScreen.rankOrder);
		// findLowestRank returns the player's position, here index 2 of rankOrder.
		assertEquals(2, GameScreen.findLowestRank());
		// formatNumber shows thousandths with two decimals: 64990 gives 64.99 and 50 gives 0.05.
		assertEquals("1.00", GameScreen.formatNumber(1000));
		assertEquals("64.99", GameScreen.formatNumber(64990));
		assertEquals("0.05", GameScreen.formatNumber(50));
	}

	@Test
	public void aWinOpensTheNextCupOnce()
	{
		GameScreen.newTournament();
		GameScreen.rankOrder = new int[]{1, 0, 2, 3};
		// A cup not won (player ranked second) changes nothing. A win sets newCupOpened, marks the
		// cup unlocked and raises stage by one.
		GameScreen.finishCup();
		assertFalse(GameScreen.newCupOpened);
		assertEquals(0, GameScreen.stage);
		GameScreen.rankOrder = new int[]{0, 1, 2, 3};
		GameScreen.finishCup();
		assertTrue(GameScreen.newCupOpened && GameScreen.unlocked[0]);
		assertEquals(1, GameScreen.stage);
		// Winning the same cup again opens nothing new. Winning the last cup marks it unlocked but
		// leaves stage at 2.
		GameScreen.finishCup();
		assertFalse("won again: nothing new", GameScreen.newCupOpened);
		assertEquals(1, GameScreen.stage);
		GameScreen.level = 2;
		GameScreen.stage = 2;
		GameScreen.finishCup();
		assertTrue("the last cup won: all won", GameScreen.newCupOpened && GameScreen.unlocked[2]);
		assertEquals(2, GameScreen.stage);
	}

	@Test
	public void upgradePointsComeFromWinsUpToTheCupsCap()
	{
		// A point can be spent only while wins exceed the points spent, within the cup's cap, and
		// not once all three stats are at 5. Cup 0 stops at 3, cup 1 still allows a fourth point
		// with 5 wins, and cup 2 allows a fifteenth with 20.
		assertFalse(GameScreen.canUpgrade());
		Counters.matchesWon = 5;
		assertTrue(GameScreen.canUpgrade());
		GameScreen.pointsSpent = 3;
		assertFalse("cup 0 allows 3", GameScreen.canUpgrade());
		GameScreen.level = 1;
		assertTrue(GameScreen.canUpgrade());
		GameScreen.pointsSpent = 5;
		assertFalse("no more than the wins", GameScreen.canUpgrade());
		Counters.matchesWon = 20;
		GameScreen.level = 2;
		GameScreen.pointsSpent = 14;
		assertTrue(GameScreen.canUpgrade());
		RaceScreen.lifeCountA = RaceScreen.lifeCountB = RaceScreen.lifeCountC = 5;
		assertFalse("all stats at 5", GameScreen.canUpgrade());
	}

	@Test
	public void saveRoundTrip()
	{
		GameScreen.stage = 2;
		GameScreen.unlocked = new boolean[]{true, true, false};
		GameScreen.level = 1;
		GameScreen.savedProgress = 12340;
		GameScreen.introPlayed = true;
		GameScreen.hintsDone = true;
		RaceScreen.lifeCountA = 1;
		RaceScreen.lifeCountB = 2;
		RaceScreen.lifeCountC = 3;
		GameScreen.pointsSpent = 6;
		Counters.matchesWon = 7;
		Counters.secondsFishing = 600;
		Counters.heaviestFish = 4200;
		GridMenu.collected[3] = true;
		// Saves, wipes state through fresh and the two flags, then loads. savedProgress comes back
		// as bestScore, and only the lifeCount total and lifeCountC are checked.
		byte[] data = GameScreen.saveBytes();
		fresh();
		GameScreen.introPlayed = GameScreen.hintsDone = false;
		GameScreen.loadBytes(data);
		assertEquals(2, GameScreen.stage);
		assertArrayEquals(new boolean[]{true, true, false}, GameScreen.unlocked);
		assertEquals(1, GameScreen.level);
		assertEquals(12340, GameScreen.bestScore);
		assertTrue(GameScreen.introPlayed && GameScreen.hintsDone);
		assertEquals(6, RaceScreen.lifeCountA + RaceScreen.lifeCountB + RaceScreen.lifeCountC);
		assertEquals(3, RaceScreen.lifeCountC);
		assertEquals(6, GameScreen.pointsSpent);
		assertEquals(7, Counters.matchesWon);
		assertEquals(600, Counters.secondsFishing);
		assertEquals(4200, Counters.heaviestFish);
		assertTrue(GridMenu.collected[3]);
		// A null save leaves the counters fresh: matchesWon returns to 0 although 7 was loaded
		// just before.
		GameScreen.loadBytes(null);
		assertEquals("no save: fresh statistics", 0, Counters.matchesWon);
	}

	@Test
	public void flowResourceWiresTheScreensLinks() throws Exception
	{
		InputStream in = GameScreenRulesTest.class.getResourceAsStream("/res/65546");
		DataInputStream data = new DataInputStream(in);
		// Layout: an unsigned byte count, one skipped byte, then that many shorts mapping event
		// codes to nodes, to conditions, or to -1 for exit.
		int codes = data.readUnsignedByte();
		data.readByte();
		short[] remap = new short[codes];
		for (int i = 0; i < codes; i++)
		{
			remap[i] = data.readShort();
		}
		assertEquals("standings: quit", GameScreen.MAIN_MENU, remap[19]);
		assertEquals("cup select: back", GameScreen.TEAM_SELECT, remap[21]);
		assertEquals("team select: back", GameScreen.MAIN_MENU, remap[23]);
		// Event constants index the table directly. TOURNAMENT maps to the IF_INTRO_PLAYED
		// condition, which picks between the intro and team select.
		assertEquals(GameScreen.PAUSE_MENU, remap[GameScreen.PAUSE]);
		assertEquals(GameScreen.MATCH, remap[GameScreen.RESUME]);
		assertEquals(GameScreen.MATCH, remap[GameScreen.PLAY_AGAIN]);
		assertEquals(GameScreen.STANDINGS, remap[GameScreen.MATCH_OVER]);
		assertEquals(GameScreen.IF_INTRO_PLAYED, remap[GameScreen.TOURNAMENT]);
		assertEquals(-1, remap[GameScreen.EXIT]);
		assertEquals("one group", 1, data.readUnsignedByte());
		// After one group come three counts. Their running sums fall on INTRO, IF_INTRO_PLAYED and
		// one past IF_NEW_CUP, so every node numbered from 0 has one byte.
		int f = data.readUnsignedByte(), r = data.readUnsignedByte(), e = data.readUnsignedByte();
		assertEquals(GameScreen.INTRO, f);
		assertEquals(GameScreen.IF_INTRO_PLAYED, f + r);
		assertEquals(GameScreen.IF_NEW_CUP + 1, f + r + e);
		byte[] group = new byte[f + r + e];
		data.readFully(group);
		for (int node = 0; node < group.length; node++)
		{
			// Only MATCH and PAUSE_MENU belong to group 0, and every other node has -1.
			boolean match = node == GameScreen.MATCH || node == GameScreen.PAUSE_MENU;
			assertEquals(match ? 0 : -1, group[node]);
		}
	}
}
